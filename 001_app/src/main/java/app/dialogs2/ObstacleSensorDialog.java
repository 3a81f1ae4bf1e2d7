/*
 * Edits a condition on three obstacle sensors; clicking a sensor's picture opens a popup menu to
 * set it to one of three options. All choices live in one int, state, which is copied to and from
 * data[1]. onMouse records which sensor was clicked in sensorIndex and shows the popup. onSelect
 * then applies the chosen option to that sensor through applyOption, and refreshPreview writes
 * state to data and updates the three sensor images. insertAt and editAt reuse one lazily created
 * instance.
 */
package app.dialogs2;

import java.awt.event.MouseEvent;

import app.codegen.Language;
import app.ui.ImagePanel;
import app.ui.SensorPanel;
import melody.MenuItem;
import melody.PopupListener;
import melody.PopupMenu;
import valneLor.EditorLayout;
import resources.ThemeDialog;

public final class ObstacleSensorDialog extends BaseDialog implements PopupListener {
    public static ObstacleSensorDialog instance;
    private PopupMenu optionGroup;
    private SensorPanel leftSensor;
    private SensorPanel middleSensor;
    private SensorPanel rightSensor;
    // for sensor i, bits i + 4 and i together hold the selected option (1-3)
    private int state;
    /**
     * onMouse sets this and applyOption reads it, so a popup choice applies to the sensor clicked
     * last.
     */
    public int sensorIndex;   //0: right, 1: middle, 2: left

    public static boolean insertAt(int slot) {
        if (instance == null) {
            instance = new ObstacleSensorDialog();
        }
        return instance.showForSlot(slot);
    }

    public static boolean editAt(int slot) {
        if (instance == null) {
            instance = new ObstacleSensorDialog();
        }
        return instance.editSlot(slot);
    }

    public ObstacleSensorDialog() {
        super(Language.translate("Sensores de obstaculos"), 400, 487, 2);
        ImagePanel robotLabel = this.addImageLabel(EditorLayout.robiIcon.getImage(), 95, 200);
        robotLabel.setScale(0.525F);
        this.leftSensor = new SensorPanel(0);
        this.middleSensor = new SensorPanel(1);
        this.rightSensor = new SensorPanel(2);
        this.leftSensor.setBounds(0, EditorLayout.scaleToScreen(70), EditorLayout.scaleToScreen(180), EditorLayout.scaleToScreen(180));
        this.middleSensor.setBounds(EditorLayout.scaleToScreen(150), EditorLayout.scaleToScreen(10), EditorLayout.scaleToScreen(100), 
            EditorLayout.scaleToScreen(210));
        this.rightSensor.setBounds(EditorLayout.scaleToScreen(220), EditorLayout.scaleToScreen(70), EditorLayout.scaleToScreen(180), 
            EditorLayout.scaleToScreen(180));
        this.leftSensor.addMouseListener(this);
        this.middleSensor.addMouseListener(this);
        this.rightSensor.addMouseListener(this);
        this.panel.add(this.leftSensor);
        this.panel.add(this.middleSensor);
        this.panel.add(this.rightSensor);
        // Each call moves a sensor to index 0, the front, so the middle sensor ends on top, then
        // the right, then the left. The bounds overlap, so clicks in shared areas reach the one in
        // front.
        this.panel.setComponentZOrder(this.leftSensor, 0);
        this.panel.setComponentZOrder(this.rightSensor, 0);
        this.panel.setComponentZOrder(this.middleSensor, 0);
        byte AST = 1;
        byte HOR = 2;
        byte VERT = 3;
        this.optionGroup = new PopupMenu(this, this);
        MenuItem option1 = new MenuItem(Language.translate("Si hay obstaculo"), "/Recursos/DialogoObstaculos/SiHayObstaculo.png", 32, 32, VERT);
        this.optionGroup.addItem(option1);
        MenuItem option2 = new MenuItem(Language.translate("Si no hay obstaculo"), "/Recursos/DialogoObstaculos/NoHayObstaculo.png", 32, 32, HOR);
        this.optionGroup.addItem(option2);
        MenuItem option3 = new MenuItem(Language.translate("No importa"), "/Recursos/DialogoObstaculos/NoImporta.png", 32, 32, AST);
        this.optionGroup.addItem(option3);
    }

    @Override
    protected final void beforeShow() {
        this.optionGroup.resetClosing();
    }

    @Override
    public final void onShow() {
        this.setTitle(Language.translate("Sensores de obstaculos"));
        helpPanel.loadHelp("Obstaculos");
        this.optionGroup.setItemLabel(Language.translate("Si hay obstaculo"), 0);
        this.optionGroup.setItemLabel(Language.translate("Si no hay obstaculo"), 1);
        this.optionGroup.setItemLabel(Language.translate("No importa"), 2);
    }

    @Override
    protected final void resetInputs() {
        // The value 7 sets bits 0 to 2 and clears bits 4 to 6, so every sensor reads as option 1.
        // For sensor 2: (7 >>> 6 & 1) << 1 | (7 >>> 2 & 1) = 1.
        this.state = 7;
        this.optionGroup.shiftHue(ThemeDialog.thumbnailTint);
    }

    public final int getSensorState(int sensor) {
        // Shifts bind tighter than & and |, so this is bit (sensor + 4) times 2 plus bit sensor.
        // With state 33, sensor 1 gives 1 << 1 | 0 = 2 and sensor 0 gives 0 | 1 = 1.
        return (this.state >>> sensor + 4 & 1) << 1 | this.state >>> sensor & 1;
    }
    
    @Override
    public final void loadValues() {
        // The byte from data is widened to an int; only bits 0 to 2 and 4 to 6 are ever read.
        this.state = data[1];
        this.optionGroup.shiftHue(ThemeDialog.thumbnailTint);
    }

    public final void storeState() {
        // This runs on every refresh, so data[1] already matches the preview before accept.
        data[1] = (byte) this.state;
    }
    
    @Override
    public final void refreshPreview() {
        this.storeState();
        // Sensor 2 is the left picture and sensor 0 the right. A value of 0, with both bits clear,
        // matches no case and leaves the picture unchanged.
        switch (this.getSensorState(2)) {
            default:
                break;
            case 1:
                this.leftSensor.setImageState(1);
                break;
            case 2:
                this.leftSensor.setImageState(2);
                break;
            case 3:
                this.leftSensor.setImageState(3);
        }
        switch (this.getSensorState(1)) {
            default:
                break;
            case 1:
                this.middleSensor.setImageState(1);
                break;
            case 2:
                this.middleSensor.setImageState(2);
                break;
            case 3:
                this.middleSensor.setImageState(3);
        }
        switch (this.getSensorState(0)) {
            default:
                break;
            case 1:
                this.rightSensor.setImageState(1);
                break;
            case 2:
                this.rightSensor.setImageState(2);
                break;
            case 3:
                this.rightSensor.setImageState(3);
        }
        this.repaint();
    }
    
    public final void applyOption(int option) {
        switch (option) {
            default:
                break;
            case 1:
                // Option 1 clears the high bit and sets the low one, giving 1. Option 2 does the
                // reverse, giving 2, and option 3 sets both, giving 3. Any other option leaves
                // state unchanged.
                this.state &= ~(16 << this.sensorIndex);
                this.state |= 1 << this.sensorIndex;
                break;
            case 2:
                this.state |= 16 << this.sensorIndex;
                this.state &= ~(1 << this.sensorIndex);
                break;
            case 3:
                this.state |= 16 << this.sensorIndex;
                this.state |= 1 << this.sensorIndex;
        }
    }

    @Override
    public final void onMouse(MouseEvent arg0) {
        if (arg0.getSource() == this.leftSensor) {
            this.sensorIndex = 2;
        } else if (arg0.getSource() == this.middleSensor) {
            this.sensorIndex = 1;
        } else if (arg0.getSource() == this.rightSensor) {
            this.sensorIndex = 0;
        } else {
            // Events from other components open no popup.
            return;
        }
        // The popup opens at the click point, relative to the clicked sensor.
        this.optionGroup.show(arg0.getComponent(), arg0.getX(), arg0.getY());
    }

    @Override
    public final void onSelect(PopupMenu group, int option) {
        // The option goes to the sensor stored in sensorIndex by the preceding onMouse;
        // refreshPreview then stores and redraws.
        this.applyOption(option);
        this.refreshPreview();
    }

    /**
     * The remaining PopupListener callbacks need no action here.
     */
    @Override
    public final void onShow(PopupMenu group) {
    }

    @Override
    public final void onClose() {
    }

    @Override
    public final void onHidden() {
    }
}
