/*
 * Edits an assignment step that stores into a target variable either a single operand or the
 * result of an operator applied to two operands. The operator list is fixed, and its selected
 * index is saved in the low four bits of data[4], where index 0 means no operator. Bits 64 and 16
 * of data[4] mark operand 1 and operand 2 as variables. refreshPreview reads the combo editors,
 * caches the operand texts for onAccept, disables operand 2 when no operator is chosen, and
 * enables acceptButton only when every needed field is valid. insertAt and editAt reuse one lazily
 * created instance.
 */
package app.dialogs2;

import javax.swing.JComboBox;

import app.codegen.Language;
import valneLor.EditorLayout;

public final class MathOperationDialog extends BaseDialog {
    public static MathOperationDialog instance;
    public JComboBox targetCombo;
    public JComboBox operatorCombo;
    public JComboBox operand1Combo;
    public JComboBox operand2Combo;
    private String operand1Value;
    private String operand2Value;

    public static boolean insertAt(int slot) {
        if (instance == null) {
            instance = new MathOperationDialog();
        }
        return instance.showForSlot(slot);
    }

    public static boolean editAt(int slot) {
        if (instance == null) {
            instance = new MathOperationDialog();
        }
        return instance.editSlot(slot);
    }

    public MathOperationDialog() {
        super(Language.translate("Operacion matematica"), 690, 211, 7);
        data[0] = 5;
        this.targetCombo = this.addComboBox(8, 48, 173, 30);
        this.operand1Combo = this.addComboBox(217, 48, 173, 30);
        this.operatorCombo = this.addComboBox(398, 48, 93, 30);
        this.operand2Combo = this.addComboBox(499, 48, 173, 30);
        // The combo is not editable, so the selected index stays between 0 and 10, which fits the
        // four-bit mask used in data[4].
        this.operatorCombo.setEditable(false);
        // The blank first entry, index 0, means the target gets operand 1 alone.
        this.operatorCombo.addItem(" ");
        this.operatorCombo.addItem("+");
        this.operatorCombo.addItem("-");
        this.operatorCombo.addItem("*");
        this.operatorCombo.addItem("/");
        this.operatorCombo.addItem("MOD");
        this.operatorCombo.addItem("SHR");
        this.operatorCombo.addItem("SHL");
        this.operatorCombo.addItem("AND");
        this.operatorCombo.addItem("OR");
        this.operatorCombo.addItem("XOR");
        this.addLabel(Language.translate("Destino"), 8, 15, 153, 30, 0);
        this.addLabel("", 170, 15, 113, 30, 0);
        this.addLabel(Language.translate("Operando") + " 1", 217, 15, 153, 30, 0);
        this.addLabel(Language.translate("Operando") + " 2", 499, 15, 153, 30, 0);
        this.addLabel("=", 189, 48, 20, 30, 0);
        this.operand1Value = "";
        this.operand2Value = "";
    }

    @Override
    public final void onShow() {
        this.setTitle(Language.translate("Operacion matematica"));
        helpPanel.loadHelp("Operacion");
        this.panel.setLabelText(Language.translate("Destino"), 0);
        this.panel.setLabelText(Language.translate("Operando") + " 1", 2);
        this.panel.setLabelText(Language.translate("Operando") + " 2", 3);
    }

    @Override
    protected final void resetInputs() {
        this.fillCombo(this.targetCombo, "Y", false);
        this.operatorCombo.setSelectedIndex(0);
        this.fillCombo(this.operand1Combo, "0", true);
        this.fillCombo(this.operand2Combo, "", true);
    }

    @Override
    public final void loadValues() {
        this.fillCombo(this.targetCombo, "Y", false);
        this.fillCombo(this.operand1Combo, "0", true);
        this.fillCombo(this.operand2Combo, "", true);
        this.targetCombo.setSelectedItem(EditorLayout.getVariableName(data[1]));
        // The operator is selected before operand 2 is read because the branch below checks the
        // selected index.
        this.operatorCombo.setSelectedIndex(data[4] & 15);
        if ((data[4] & 192) == 0) {
            this.operand1Combo.setSelectedItem(Integer.toString(EditorLayout.combineBytes(data[2], data[3])));
        } else {
            this.operand1Combo.setSelectedItem(EditorLayout.getVariableName(data[2]));
        }
        // With no operator the operand 2 bytes are ignored, and its combo keeps the empty default.
        if (this.operatorCombo.getSelectedIndex() != 0) {
            if ((data[4] & 48) == 0) {
                this.operand2Combo.setSelectedItem(Integer.toString(EditorLayout.combineBytes(data[5], data[6])));
            } else {
                this.operand2Combo.setSelectedItem(EditorLayout.getVariableName(data[5]));
            }
        }
    }

    @Override
    public final void onAccept() {
        // data[4] is cleared first so that flags and the operator index from an earlier accept do
        // not survive; the index is ORed in last. Example: operand 1 is the literal 5, the
        // operator is *, and operand 2 is a variable. This gives data[2] = 0, data[3] = 5 and
        // data[4] = 16 | 3 = 19.
        data[4] = 0;
        // The target is read from its editor here, while the operands come from the values cached
        // by refreshPreview.
        data[1] = EditorLayout.getVariableId(this.targetCombo.getEditor().getItem().toString());
        if (EditorLayout.isValidIdentifier(this.operand1Value)) {
            data[4] |= 64;
            data[2] = EditorLayout.getVariableId(this.operand1Value);
            data[3] = 0;
        } else {
            short operandVal = Short.parseShort(this.operand1Value);
            // The literal is split high byte first, as in the loop dialog; parseShort relies on
            // isShortValue having passed.
            data[2] = (byte) (operandVal >> 8);
            data[3] = (byte) operandVal;
        }
        // Without an operator, data[5] and data[6] are not written and keep whatever they held.
        if (this.operatorCombo.getSelectedIndex() != 0) {
            if (EditorLayout.isValidIdentifier(this.operand2Value)) {
                data[4] |= 16;
                data[5] = EditorLayout.getVariableId(this.operand2Value);
                data[6] = 0;
            } else {
                short operandVal = Short.parseShort(this.operand2Value);
                data[5] = (byte) (operandVal >> 8);
                data[6] = (byte) operandVal;
            }
        }
        data[4] = (byte) (data[4] | this.operatorCombo.getSelectedIndex());
    }

    @Override
    public final void refreshPreview() {
        boolean enabled = true;
        String target = this.targetCombo.getEditor().getItem().toString();
        // The target must be an identifier and must not match, ignoring case, any of three
        // reserved names as translated.
        if (!EditorLayout.isValidIdentifier(target) || target.equalsIgnoreCase(Language.translate("LUZ")) 
        || target.equalsIgnoreCase(Language.translate("CARGA")) || target.equalsIgnoreCase(Language.translate("TIEMPO"))) {
            enabled = false;
        }

        this.operand1Value = this.operand1Combo.getEditor().getItem().toString();
        if (!EditorLayout.isShortValue(this.operand1Value) && !EditorLayout.isValidIdentifier(this.operand1Value)) {
            enabled = false;
        }

        this.operand2Value = this.operand2Combo.getEditor().getItem().toString();
        // Choosing no operator clears any operand 2 text and disables its combo; the check below
        // then skips operand 2.
        if (this.operatorCombo.getSelectedIndex() == 0) {
            if (!this.operand2Value.equals("")) {
                this.operand2Combo.getSelectedItem();
                this.operand2Combo.setSelectedItem("");
            }
            this.operand2Combo.setEnabled(false);
        } else {
            this.operand2Combo.setEnabled(true);
        }
        if (!EditorLayout.isShortValue(this.operand2Value) && !EditorLayout.isValidIdentifier(this.operand2Value) && this.operatorCombo.getSelectedIndex() != 0) {
            enabled = false;
        }
        
        this.acceptButton.setEnabled(enabled);
        this.repaint();
    }
}
