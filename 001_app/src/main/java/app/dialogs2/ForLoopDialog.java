/*
 * Edits a counted loop step: a target variable, a start, an end and a step, each taken from an
 * editable combo box, plus a direction toggled by an arrow button. insertAt and editAt create one
 * shared instance on first use and pass it to the inherited showForSlot or editSlot, so field
 * values carry over between uses until resetInputs or loadValues refills them. refreshPreview
 * copies the combo editor texts into the four text fields and enables acceptButton from
 * isInputValid. onAccept packs those texts into data, and loadValues unpacks data back into the
 * combos. In data[8], mask 192 marks the start as a variable rather than a literal, 48 does the
 * same for the end, 12 for the step, and mask 3 marks ascending.
 */
package app.dialogs2;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import app.codegen.Language;
import app.ui.ImageButton;
import valneLor.EditorLayout;

public class ForLoopDialog extends BaseDialog {
   public static ForLoopDialog instance;
   public JComboBox targetCombo;
   public JComboBox fromCombo;
   public JComboBox toCombo;
   public JComboBox stepCombo;
   public String targetText;
   public String fromText;
   public String toText;
   public String stepText;
   private JLabel stepLabel;
   private ImageButton directionButton;
   public ImageIcon upIcon;
   public ImageIcon downIcon;
   public boolean ascending;

    /**
     * Creates the shared dialog on first use and reuses it afterwards; the result comes straight
     * from showForSlot.
     */
    public static boolean insertAt(int slot) {
        if (instance == null) {
            instance = new ForLoopDialog();
        }
        return instance.showForSlot(slot);
    }

    /**
     * Uses the same lazy creation as insertAt, but opens the existing step at slot through
     * editSlot.
     */
    public static boolean editAt(int slot) {
        if (instance == null) {
            instance = new ForLoopDialog();
        }
        return instance.editSlot(slot);
    }

    public ForLoopDialog() {
        super(Language.translate("Ciclo 'Para'"), 763, 211, 9);
        data[0] = 16;
        this.targetCombo = this.addComboBox(8, 48, 173, 30);
        this.fromCombo = this.addComboBox(190, 48, 173, 30);
        this.toCombo = this.addComboBox(372, 48, 173, 30);
        this.stepCombo = this.addComboBox(554, 48, 173, 30);
        this.addLabel(Language.translate("Destino"), 8, 15, 153, 30, 0);
        this.addLabel(Language.translate("Desde"), 190, 15, 153, 30, 0);
        this.addLabel(Language.translate("Hasta"), 372, 15, 153, 30, 0);
        this.stepLabel = this.addLabel(Language.translate("Incremento"), 554, 15, 153, 30, 0);
        this.targetText = "";
        this.fromText = "";
        this.toText = "";
        this.stepText = "";
        this.upIcon = new ImageIcon(ForLoopDialog.class.getResource("/Recursos/DialogoPara/FlechaArriba.png"));
        this.downIcon = new ImageIcon(ForLoopDialog.class.getResource("/Recursos/DialogoPara/FlechaAbajo.png"));
        // The button starts with the up arrow, which matches ascending being true after
        // resetInputs.
        this.directionButton = this.addButton(this.upIcon.getImage(), 733, 48);
        this.directionButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    @Override
    public final void onShow() {
        // The title and labels are translated again on every show, not only in the constructor.
        // The step label is not set here because refreshPreview picks its text from the direction.
        this.setTitle(Language.translate("Ciclo 'Para'"));
        helpPanel.loadHelp("Para");
        this.panel.setLabelText(Language.translate("Destino"), 0);
        this.panel.setLabelText(Language.translate("Desde"), 1);
        this.panel.setLabelText(Language.translate("Hasta"), 2);
    }

    @Override
    protected final void resetInputs() {
        this.fillCombo(this.targetCombo, "I", false);
        this.fillCombo(this.fromCombo, "1", true);
        this.fillCombo(this.toCombo, "10", true);
        this.fillCombo(this.stepCombo, "1", true);
        // A new step counts upward by default.
        this.ascending = true;
    }

    @Override
    public final void loadValues() {
        this.fillCombo(this.targetCombo, "I", false);
        this.fillCombo(this.fromCombo, "1", true);
        this.fillCombo(this.toCombo, "10", true);
        this.fillCombo(this.stepCombo, "1", true);
        // Each bound is shown either as a number rebuilt from two bytes or as a variable name from
        // its first byte; its flag bits in data[8] decide which.
        this.targetCombo.setSelectedItem(EditorLayout.getVariableName(data[1]));
        if ((data[8] & 192) == 0) {
            this.fromCombo.setSelectedItem(Integer.toString(EditorLayout.combineBytes(data[2], data[3])));
        } else {
            this.fromCombo.setSelectedItem(EditorLayout.getVariableName(data[2]));
        }
        if ((data[8] & 48) == 0) {
            this.toCombo.setSelectedItem(Integer.toString(EditorLayout.combineBytes(data[4], data[5])));
        } else {
            this.toCombo.setSelectedItem(EditorLayout.getVariableName(data[4]));
        }
        if ((data[8] & 12) == 0) {
            this.stepCombo.setSelectedItem(Integer.toString(EditorLayout.combineBytes(data[6], data[7])));
        } else {
            this.stepCombo.setSelectedItem(EditorLayout.getVariableName(data[6]));
        }
        // onAccept sets only bit 0 for ascending, but any bit in mask 3 reads back as ascending.
        if ((data[8] & 3) == 0) {
            this.ascending = false;
        } else {
            this.ascending = true;
        }
    }

    @Override
    public final void onAccept() {
        // data[8] is cleared first so that flags from an earlier accept cannot leak into this one;
        // every flag below is ORed in. The text fields read here are only as current as the last
        // refreshPreview call.
        data[8] = 0;
        data[1] = EditorLayout.getVariableId(this.targetText);
        if (EditorLayout.isValidIdentifier(this.fromText)) {
            data[8] |= 64;
            data[2] = EditorLayout.getVariableId(this.fromText);
            // For a variable only the id byte is used, so the second byte is zeroed.
            data[3] = 0;
        } else {
            // Literals are stored high byte first: "300" is 0x012C, which gives data[2] = 1 and
            // data[3] = 44, and "-1" gives -1 in both bytes. parseShort throws
            // NumberFormatException on text outside -32768 to 32767, so this path relies on the
            // text having passed isShortValue.
            short fromVal = Short.parseShort(this.fromText);
            data[2] = (byte) (fromVal >> 8);
            data[3] = (byte) fromVal;
        }
        if (EditorLayout.isValidIdentifier(this.toText)) {
            data[8] |= 16;
            data[4] = EditorLayout.getVariableId(this.toText);
            data[5] = 0;
        } else {
            short toVal = Short.parseShort(this.toText);
            data[4] = (byte) (toVal >> 8);
            data[5] = (byte) toVal;
        }
        if (EditorLayout.isValidIdentifier(this.stepText)) {
            data[8] |= 4;
            data[6] = EditorLayout.getVariableId(this.stepText);
            data[7] = 0;
        } else {
            short stepVal = Short.parseShort(this.stepText);
            data[6] = (byte) (stepVal >> 8);
            data[7] = (byte) stepVal;
        }
        // A descending loop leaves bit 0 clear, and loadValues reads that back as ascending =
        // false.
        if (this.ascending) {
            data[8] |= 1;
        }
    }

    @Override
    public final void onMouse(MouseEvent arg0) {
        if (arg0.getSource() == this.directionButton) {
            // Each click flips the direction; refreshPreview then swaps the arrow icon and the
            // step label.
            this.ascending = !this.ascending;
            this.refreshPreview();
        }
    }

    public final boolean isInputValid() {
        // The target must be an identifier and must not match, ignoring case, any of three
        // reserved names as translated for the current language. Each bound may be either a short
        // literal or an identifier.
        if (EditorLayout.isValidIdentifier(this.targetText) && !this.targetText.equalsIgnoreCase(Language.translate("LUZ"))
                && !this.targetText.equalsIgnoreCase(Language.translate("CARGA")) && !this.targetText.equalsIgnoreCase(Language.translate("TIEMPO"))) {
            if (!EditorLayout.isShortValue(this.fromText) && !EditorLayout.isValidIdentifier(this.fromText)) {
                return false;
            }
            if (!EditorLayout.isShortValue(this.toText) && !EditorLayout.isValidIdentifier(this.toText)) {
                return false;
            }
            if (!EditorLayout.isShortValue(this.stepText) && !EditorLayout.isValidIdentifier(this.stepText)) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public final void refreshPreview() {
        // The editor text is read instead of the selected item so that typed text counts too;
        // onAccept uses these copies.
        this.targetText = this.targetCombo.getEditor().getItem().toString();
        this.fromText = this.fromCombo.getEditor().getItem().toString();
        this.toText = this.toCombo.getEditor().getItem().toString();
        this.stepText = this.stepCombo.getEditor().getItem().toString();
        if (this.ascending) {
            this.directionButton.setImage(this.upIcon.getImage());
            this.stepLabel.setText(Language.translate("Incremento"));
        } else {
            this.directionButton.setImage(this.downIcon.getImage());
            this.stepLabel.setText(Language.translate("Decremento"));
        }
        // acceptButton is disabled whenever any field fails isInputValid.
        this.acceptButton.setEnabled(this.isInputValid());
        this.repaint();
    }
}
