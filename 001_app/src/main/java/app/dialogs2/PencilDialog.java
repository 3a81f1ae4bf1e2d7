/*
 * Edits one value, data[1], as the index of a four-entry combo box. loadValues copies the stored
 * value into the selection and refreshPreview copies the selection back. The constructor sets
 * data[0] to a fixed -120.
 */
package app.dialogs2;

import javax.swing.JComboBox;

import app.codegen.Language;

public final class PencilDialog extends BaseDialog {
	public JComboBox comboBox;
	public static PencilDialog instance;
	public static boolean insertAt(final int slot) {
		if(instance==null)instance=new PencilDialog();
		return instance.showForSlot(slot);
	}
	public static boolean editAt(final int slot) {
		if(instance==null)instance=new PencilDialog();
		return instance.editSlot(slot);
	}
	public PencilDialog() {
		super(Language.translate("Lapiz"),316,196,2);
		data[0]=-120;
		
		comboBox = addComboBox(8, 24, 300, 30);
		comboBox.setEditable(false);
		comboBox.addItem(Language.translate("Ocultar el lapiz"));
		comboBox.addItem(Language.translate("Mostrar el lapiz rojo"));
		comboBox.addItem(Language.translate("Mostrar el lapiz verde"));
		comboBox.addItem(Language.translate("Mostrar el lapiz azul"));
	}
	@Override
	public final void onShow() {
		setTitle(Language.translate("Lapiz"));
		helpPanel.loadHelp("Lapiz");
		// Items are rebuilt in the current language each time; removing them clears the selection.
		comboBox.removeAllItems();
		comboBox.addItem(Language.translate("Ocultar el lapiz"));
		comboBox.addItem(Language.translate("Mostrar el lapiz rojo"));
		comboBox.addItem(Language.translate("Mostrar el lapiz verde"));
		comboBox.addItem(Language.translate("Mostrar el lapiz azul"));
	}
	@Override
	protected final void resetInputs() {
		comboBox.setSelectedIndex(0);
	}
	@Override
	public final void loadValues() {
		// Masking with 3 keeps any stored value within indices 0 to 3; for example, 6 selects
		// index 2.
		comboBox.setSelectedIndex(data[1]&3);
	}
	@Override
	public final void refreshPreview() {
		data[1]=(byte) comboBox.getSelectedIndex();
	}
}
