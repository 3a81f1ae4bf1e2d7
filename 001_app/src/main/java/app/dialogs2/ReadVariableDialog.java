/*
 * Chooses a destination variable. loadValues fills the combo box and shows the name for the id in
 * data[1]. refreshPreview enables acceptButton only for acceptable names, and onAccept stores the
 * chosen name back as an id.
 */
package app.dialogs2;

import javax.swing.JComboBox;

import app.codegen.Language;
import valneLor.EditorLayout;

public final class ReadVariableDialog extends BaseDialog {
	
	public JComboBox comboBox;
	
	public static ReadVariableDialog instance;
	public static boolean insertAt(final int slot) {
		if(instance==null)instance=new ReadVariableDialog();
		return instance.showForSlot(slot);
	}
	public static boolean editAt(final int slot) {
		if(instance==null)instance=new ReadVariableDialog();
		return instance.editSlot(slot);
	}
	
	public ReadVariableDialog() {
		super(Language.translate("Leer una variable"),316,211,2);
		data[0]=-123;
		
		comboBox = addComboBox(8, 48, 173, 30);
		
		addLabel(Language.translate("Destino"), 8, 15, 153, 30, 0);
	}
	@Override
	public final void onShow() {
		setTitle(Language.translate("Leer una variable"));
		helpPanel.loadHelp("Leer");
		panel.setLabelText(Language.translate("Destino"), 0);
	}
	@Override
	public final void loadValues() {
		fillCombo(comboBox,"Y",false);
		
		comboBox.setSelectedItem(EditorLayout.getVariableName(data[1]));
	}
	@Override
	public final void refreshPreview() {
		// Checks the editor's current text rather than the selected item.
		final String text=comboBox.getEditor().getItem().toString();
		boolean validInput=EditorLayout.isValidIdentifier(text);
		// These three names, compared case-insensitively in the current language, are rejected
		// even when they are valid identifiers.
		if(text.equalsIgnoreCase(Language.translate("LUZ")) ||text.equalsIgnoreCase(Language.translate("CARGA")) ||
				text.equalsIgnoreCase(Language.translate("TIEMPO"))) validInput=false;
		acceptButton.setEnabled(validInput);
		repaint();
	}
	@Override
	public final void onAccept() {
		// Stores the id of the same editor text that refreshPreview checked.
		data[1]=EditorLayout.getVariableId(comboBox.getEditor().getItem().toString());
	}
	@Override
	protected final void resetInputs() {
		fillCombo(comboBox,"Y",false);
	}
}
