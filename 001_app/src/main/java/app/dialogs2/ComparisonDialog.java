/*
 * Dialog for a comparison of two operands joined by one of six operators, where each operand is a
 * 16-bit number or a variable name. refreshPreview copies the combo box texts into leftValue,
 * rightValue and operatorIndex, and enables accept only when both operands are valid. onAccept
 * packs those values into the data bytes, and loadValues unpacks the bytes back into the controls.
 * One instance is created on first use by insertAt or editAt.
 */
package app.dialogs2;

import java.awt.Font;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import app.codegen.Language;
import valneLor.EditorLayout;

public final class ComparisonDialog extends BaseDialog
{
	// static attributes
	public static ComparisonDialog instance;
	
	// static methods
	public static boolean insertAt(int slot)
	{
		if(instance == null)
		{
			instance = new ComparisonDialog();
		}
		return instance.showForSlot(slot);
	}
	
	public static boolean editAt(int slot)
	{
		if(instance == null)
		{
			instance = new ComparisonDialog();
		}
		return instance.editSlot(slot);
	}
	
	// attributes
	public String leftValue, rightValue;
	private JComboBox leftOperand = addComboBox(8, 48, 173, 30);
	public JComboBox operator = addComboBox(200, 48, 73, 30);
	private JComboBox rightOperand = addComboBox(292, 48, 173, 30);
	/**
	 * Index into the operator combo box, 0 to 5, stored in the low four bits of data[3].
	 */
	public byte operatorIndex;
	
	public ComparisonDialog()
	{
		// GUI
		super(Language.translate("Comparacion aritmetica"), 477, 211, 6);
		operator.setEditable(false);
		operator.addItem("=");
		operator.addItem("<>");
		operator.addItem(">");
		operator.addItem("<");
		operator.addItem(">=");
		operator.addItem("<=");
		this.addLabel(Language.translate("Operando") + " 1", 8,
			15, 153,
			30, JLabel.CENTER);
		JLabel comparatorLabel = this.addLabel(
				Language.translate("Comparador"),
				180,
				15, 113,
				30, JLabel.CENTER);
		comparatorLabel.setFont(new Font(panel.getFont().getFontName(), Font.BOLD,EditorLayout.scaleToScreen(14)));
		this.addLabel(Language.translate("Operando") + " 2",
			292,
			15, 153,
			30, JLabel.CENTER);
		// attributes
		leftValue = "";
		rightValue = "";
	}
	
	@Override
	public final void onShow()
	{
		setTitle(Language.translate("Comparacion aritmetica"));
		helpPanel.loadHelp("Aritmetica");
		panel.setLabelText(Language.translate("Operando") + " 1", 0);
		panel.setLabelText(Language.translate("Comparador"), 1);
		panel.setLabelText(Language.translate("Operando") + " 2", 2);
	}
	
	@Override
	protected final void resetInputs()
	{
		fillCombo(leftOperand, "0", true);
		operator.setSelectedIndex(0);
		fillCombo(rightOperand, "0", true);
	}
	
	@Override
	public final void loadValues()
	{
		fillCombo(leftOperand, "0", true);
		fillCombo(rightOperand, "0", true);
		// The low nibble of data[3] is the operator index. Bits 7-6 flag the left operand as a
		// variable and bits 5-4 flag the right one; otherwise that operand is a number split
		// across two bytes.
		operator.setSelectedIndex(data[3] & 0b00001111);
		if((data[3] & 0b11000000) == 0)
		{
			leftOperand.setSelectedItem(Integer.toString(EditorLayout.combineBytes(data[1], data[2])));
		}
		else
		{
			leftOperand.setSelectedItem(EditorLayout.getVariableName(data[1]));
		}
		if((data[3] & 0b00110000) == 0)
		{
			rightOperand.setSelectedItem(Integer.toString(EditorLayout.combineBytes(data[4], data[5])));
		}
		else
		{
			rightOperand.setSelectedItem(EditorLayout.getVariableName(data[4]));
		}
	}
	
	@Override
	public final void onAccept()
	{
		// set left operand
		data[3] = 0;
		if(EditorLayout.isValidIdentifier(leftValue))
		{
			data[1] = EditorLayout.getVariableId(leftValue);
			data[2] = 0;
			data[3] |= 0b01000000;
		}
		else
		{
			// parseShort throws NumberFormatException for text that is neither an identifier nor a
			// short number; refreshPreview enables accept only while hasValidOperands holds.
			final short number = Short.parseShort(leftValue);
			data[1] = (byte)(number >> 8);
			data[2] = (byte)number;
		}
		// set right operand
		if(EditorLayout.isValidIdentifier(rightValue))
		{
			data[3] |= 0b00010000;
			data[4] = EditorLayout.getVariableId(rightValue);
			data[5] = 0;
		}
		else
		{
			final short number = Short.parseShort(rightValue);
			data[4] = (byte)(number >> 8);
			data[5] = (byte)number;
		}
		// set operator
		data[3] |= this.operatorIndex;
	}
	
	public final boolean hasValidOperands()
	{
		if(EditorLayout.isShortValue(leftValue)
			|| EditorLayout.isValidIdentifier(leftValue))
		{
			if(EditorLayout.isShortValue(rightValue)
				|| EditorLayout.isValidIdentifier(rightValue))
			{
				return true;
			}
		}
		return false;
	}
	
	@Override
	public final void refreshPreview()
	{
		// The editor text is read instead of the selected item, so values typed but not yet
		// committed are validated too.
		leftValue = leftOperand.getEditor().getItem().toString();
		rightValue = rightOperand.getEditor().getItem().toString();
		operatorIndex = (byte)operator.getSelectedIndex();
		acceptButton.setEnabled(hasValidOperands());
		this.repaint();
	}
}
