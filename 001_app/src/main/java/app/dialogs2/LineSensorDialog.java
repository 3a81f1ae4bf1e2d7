/*
 * Lets the user choose one of three states for each of four line sensors and packs all four into
 * the single int bits. Clicking a sensor button stores its index in selectedSensor and opens the
 * popup. Choosing an item calls setSensorState for that index, then refreshPreview. refreshPreview
 * writes bits to data[1] and redraws every button from getSensorState. Buttons map to indices in
 * reverse: sensor1 is index 3 and sensor4 is index 0, both in onMouse and in refreshPreview.
 */
package app.dialogs2;

import java.awt.Image;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;

import app.codegen.Language;
import app.ui.ImageButton;
import melody.MenuItem;
import melody.PopupListener;
import melody.PopupMenu;
import valneLor.EditorLayout;
import resources.ThemeDialog;

public class LineSensorDialog extends BaseDialog implements PopupListener {
	
	private ImageButton sensor1;
	private ImageButton sensor2;
	private ImageButton sensor3;
	private ImageButton sensor4;
	private PopupMenu selector;
	
	private ImageIcon anyIcon;
	/**
	 * Loaded during field initialization, before the constructor body runs; the constructor then
	 * replaces it with a 50x300 scaled copy, like the other two icons.
	 */
	private ImageIcon blackIcon = new ImageIcon(LineSensorDialog.class.getResource("/Recursos/DialogoLinea/Negra.png"));
	private ImageIcon whiteIcon;
	
	/**
	 * Index 0 to 3 of the sensor whose popup is open. onMouse sets it and setSensorState reads it,
	 * so a popup choice applies to the button clicked last.
	 */
	public int selectedSensor;
	/**
	 * Bit i holds the low bit and bit i+4 the high bit of sensor i's state; only bits 0 to 7 are
	 * ever read.
	 */
	private int bits;
	
	public static LineSensorDialog instance;
	public static boolean insertAt(final int slot) {
		if(instance==null)instance=new LineSensorDialog();
		return instance.showForSlot(slot);
	}
	public static boolean editAt(final int slot) {
		if(instance==null)instance=new LineSensorDialog();
		return instance.editSlot(slot);
	}
	
	public LineSensorDialog() {
		super(Language.translate("Sensores de linea"),315,443,2);
		
		blackIcon=new ImageIcon(blackIcon.getImage().getScaledInstance(50,300, Image.SCALE_SMOOTH));
		whiteIcon = new ImageIcon(LineSensorDialog.class.getResource("/Recursos/DialogoLinea/Blanca.png"));
		whiteIcon=new ImageIcon(whiteIcon.getImage().getScaledInstance(50, 300, Image.SCALE_SMOOTH));
		anyIcon=new ImageIcon(LineSensorDialog.class.getResource("/Recursos/DialogoLinea/NoImporta.png"));
		anyIcon=new ImageIcon(anyIcon.getImage().getScaledInstance(50,300, Image.SCALE_SMOOTH));
		
		addImageLabel(EditorLayout.robiIcon.getImage(), -42, 200);
		
		sensor1=addButton(anyIcon.getImage(), 34,24);
		sensor2=addButton(anyIcon.getImage(), 106,24);
		sensor3=addButton(anyIcon.getImage(), 162,24);
		sensor4=addButton(anyIcon.getImage(), 234,24);
		
		selector = new PopupMenu(this,this);
		
		// The numbers 2, 3 and 1 given to these items equal the state codes that refreshPreview
		// draws as blackIcon, whiteIcon and anyIcon.
		MenuItem item = new MenuItem(Language.translate("Negro"),blackIcon,32,32, 2);
		selector.addItem(item);
		item = new MenuItem(Language.translate("Blanco"),whiteIcon,32,32, 3);
		selector.addItem(item);
		item = new MenuItem(Language.translate("No importa"),anyIcon,32,32, 1);
		selector.addItem(item);
	}
	@Override protected final void beforeShow() { selector.resetClosing(); }
	@Override public final void onShow() {
		setTitle(Language.translate("Sensores de linea"));
		helpPanel.loadHelp("Linea");
		selector.setItemLabel(Language.translate("Negro"), 0);
		selector.setItemLabel(Language.translate("Blanco"),1);
		selector.setItemLabel(Language.translate("No importa"), 2);
		
	}
	@Override
	public final void onHidden() {  }
	@Override
	public final void onClose() {  }
	@Override
	protected final void resetInputs() {
		// Traced through getSensorState, 105 (binary 01101001) gives state 1 for index 0, state 2
		// for index 1, state 2 for index 2 and state 1 for index 3. So sensor1 and sensor4 start
		// as anyIcon, and sensor2 and sensor3 start as blackIcon.
		bits=105;
		selector.shiftHue(ThemeDialog.thumbnailTint);
	}
	//low bit at id, high bit at id+4
	public final int getSensorState(final int id) {
		// Example: with bits 105 and id 1, bit 1 is 0 and bit 5 is 1, so the result is 0 + 2 = 2.
		int state=(bits>>>id)&1;
		state+=((bits>>>(id+4))&1)<<1;
		return state;
	}
	@Override
	public final void loadValues() {
		bits=data[1];
		selector.shiftHue(ThemeDialog.thumbnailTint);
	}
	public final void saveState() {
		data[1]=(byte) bits;
	}
	@Override
	public final void refreshPreview() {
		// Writing bits back first keeps data[1] in step with every change drawn on screen.
		saveState();
		switch(getSensorState(3)) {
		// State 0 (both bits clear) leaves that button's current image as it is.
		case 0: break;
		case 1: sensor1.setImage(anyIcon.getImage());break;
		case 2: sensor1.setImage(blackIcon.getImage());break;
		case 3: sensor1.setImage(whiteIcon.getImage());break;
		}
		switch(getSensorState(2)) {
		case 0: break;
		case 1: sensor2.setImage(anyIcon.getImage());break;
		case 2: sensor2.setImage(blackIcon.getImage());break;
		case 3: sensor2.setImage(whiteIcon.getImage());break;
		}
		switch(getSensorState(1)) {
		case 0: break;
		case 1: sensor3.setImage(anyIcon.getImage());break;
		case 2: sensor3.setImage(blackIcon.getImage());break;
		case 3: sensor3.setImage(whiteIcon.getImage());break;
		}
		switch(getSensorState(0)) {
		case 0: break;
		case 1: sensor4.setImage(anyIcon.getImage());break;
		case 2: sensor4.setImage(blackIcon.getImage());break;
		case 3: sensor4.setImage(whiteIcon.getImage());break;
		}
		repaint();
	}
	public final void setSensorState(final int state) {
		// 16<<selectedSensor is the high bit at selectedSensor+4. Example: selectedSensor 1 with
		// state 2 sets bit 5 and clears bit 1. A state other than 1 to 3 leaves bits unchanged.
		switch(state) {
		case 1: bits&=~(16<<selectedSensor);bits|=(1<<selectedSensor);break;
		case 2: bits|=(16<<selectedSensor);bits&=~(1<<selectedSensor);break;
		case 3: bits|=(16<<selectedSensor);bits|=(1<<selectedSensor);break;
		}
	}
	@Override public final void onMouse(final MouseEvent evt) {
		if(evt.getSource() == sensor1 ) {
			selectedSensor=3;
		}
		else if(evt.getSource()==sensor2) {
			selectedSensor=2;
		}
		else if(evt.getSource()==sensor3) {
			selectedSensor=1;
		}
		else if(evt.getSource()== sensor4) {
			selectedSensor=0;
		}
		else return;
		
		// Clicks from any other component returned above, so the popup opens only after
		// selectedSensor has been set.
		selector.show(evt.getComponent(),evt.getX(),evt.getY());
	}
	@Override
	public final void onShow(final PopupMenu menu) {  }
	@Override
	public final void onSelect(final PopupMenu menu,final int item) {
		setSensorState(item);
		refreshPreview();
	}
}
