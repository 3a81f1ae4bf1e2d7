/*
 * Edits a delay step: a time kept in milliseconds in a short, typed as seconds, as milliseconds or
 * as a variable name. The static insertAt and editAt create one shared dialog on first use and
 * pass it a slot. loadValues decodes the slot's bytes into the inputs, refreshPreview re-parses
 * the typed text whenever it is called, and onAccept encodes the result back into data and
 * dataLength.
 */
package app.dialogs2;

import javax.swing.JComboBox;

import app.codegen.Language;
import valneLor.EditorLayout;

public final class DelayDialog extends BaseDialog {
	
	public static DelayDialog instance = null;
	public static boolean insertAt(int slot) {
		if(instance==null) instance = new DelayDialog();
		return instance.showForSlot(slot);
	}
	public static boolean editAt(int slot) {
		if(instance==null) instance = new DelayDialog();
		return instance.editSlot(slot);
	}
	
	public short delay;
	public JComboBox valueBox = addComboBox(8, 64, 173, 30);
	public JComboBox unitBox;
	public String text;
	private boolean valid;
	private boolean forced;
	/**
	 * While this is set, refreshPreview returns at once, so combo contents changed by code are not
	 * parsed as user input.
	 */
	private boolean updating;
	
	public DelayDialog() {
		super(Language.translate("Demorar"), 338, 226, 3);
		addLabel(Language.translate("Tiempo"), 8, 28, 153, 30, 0);
		unitBox = addComboBox(187, 64, 143, 30);
		unitBox.setEditable(false);
		unitBox.addItem(Language.translate("Segundos"));
		unitBox.addItem(Language.translate("Milisegundos"));
	}
	
	@Override
	public void onShow() {
		updating = true;
		// Saved because removing and re-adding the items below loses the selection; it is restored
		// only after updating is cleared.
		int selectedIndex = unitBox.getSelectedIndex();
		setTitle(Language.translate("Demorar"));
		
		helpPanel.loadHelp("Pausa");
		panel.setLabelText(Language.translate("Tiempo"), 0);
		
		unitBox.removeAllItems();
		unitBox.addItem(Language.translate("Segundos"));
		unitBox.addItem(Language.translate("Milisegundos"));
		updating = false;
		unitBox.setSelectedIndex(selectedIndex);
	}
	
	@Override
	protected void resetInputs() {
		updating = true;
		delay = 1000;
		valid = true;
		
		// Shows the default delay of 1000 ms in the current unit: "1" for seconds, "1000" for
		// milliseconds.
		if(unitBox.getSelectedIndex()==0) fillCombo(valueBox, "1", true);
		else fillCombo(valueBox, "1000", true);
		
		updating = false;
	}

	@Override
	public void loadValues() {
		updating = true;
		
		if(unitBox.getSelectedIndex()==0) fillCombo(valueBox, "1", true);
		else fillCombo(valueBox, "1000", true);
		
		// 0x5A marks the variable form, where data[1] is the variable id; otherwise data[1] and
		// data[2] hold the delay high byte first, as onAccept writes it, and 1500 ms shows as
		// "1.5" in seconds.
		if(data[0]==0x5A) valueBox.setSelectedItem(EditorLayout.getVariableName(data[1]));
		else {
			delay = EditorLayout.combineBytes(data[1], data[2]);
			if(unitBox.getSelectedIndex()==0) valueBox.setSelectedItem(Double.toString(delay/1000.0));
			else valueBox.setSelectedItem(Integer.toString(delay));
		}
		
		updating = false;
	}

	@Override
	public void onAccept() {
		// 0x5A: the delay comes from a variable
		if(EditorLayout.isValidIdentifier(text)) {
			data[0] = 0x5A;
			data[1] = EditorLayout.getVariableId(text);
			dataLength = 2;
		}
		else {
			// Fixed form, high byte first: 1500 ms (0x05DC) gives data[1]=0x05 and data[2]=0xDC.
			data[0] = 0x04;
			data[1] = (byte) (delay >> 8);
			data[2] = (byte) delay;
			dataLength = 3;
		}
	}
	
	@Override
	public void refreshPreview() {
		if(updating) return;
		valid = false;
		forced = false;
		
		text = valueBox.getEditor().getItem().toString();
		
		if(unitBox.getSelectedIndex()==0) {
			double seconds;
			try {
				seconds = Double.parseDouble(text);
				// The upper bound keeps the millisecond value within a short's maximum of 32767.
				if(seconds>=0 && seconds<=32.767) {
					unitBox.setEnabled(true);
					// Rounded to the nearest ms. For example, 1.5 s gives 1500 and 32.767 s 32767.
					delay = (short) Math.round(1000*seconds);
					valid = true;
				}
			} catch (NumberFormatException e) {
			}
		}
		else {
			if(EditorLayout.isIntInRange(text, 0, 32767)) {
				unitBox.setEnabled(true);	
				valid = true;
				delay = Short.parseShort(text);
			}	
		}
		
		// variables
		if(EditorLayout.isValidIdentifier(text)) {
			// A variable name switches to milliseconds, locks the unit box and lets the dialog be
			// accepted even though the text is not a number.
			forced = true;
			
			if(unitBox.getSelectedIndex()!=1) unitBox.setSelectedIndex(1);
			unitBox.setEnabled(false);
		}		
		
		acceptButton.setEnabled(valid || forced);
		repaint();
	}

	@Override
	protected void onInputChanged(Object source) {
		if(source==valueBox.getEditor().getEditorComponent()) {
		}
		else if(source==unitBox.getEditor().getEditorComponent()) {
			// Re-expresses the last valid delay in the newly chosen unit, for example 2500 ms
			// becomes "2.5" in seconds, before refreshPreview parses it again.
			if(valid) {
				if(unitBox.getSelectedIndex()==0) valueBox.setSelectedItem(Double.toString(delay/1000.0));
				else valueBox.setSelectedItem(Integer.toString(delay));
			}
		}
		else return;
		
		refreshPreview();
	}

}
