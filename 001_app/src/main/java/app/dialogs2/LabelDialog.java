package app.dialogs2;

import javax.swing.JComboBox;

import app.codegen.Language;

/** Define un dialog para saltar o establecerle el nombre a una etiqueta. */
public final class LabelDialog
extends BaseDialog
{
	/**
	 * Not editable, so the selected index alone decides the opcode.
	 */
	public JComboBox labelCombo;
	private boolean jumpMode;
	
	/** Abrir el dialog de etiquetas para el slot dado. */
	public static boolean editAt(int slot)
	{
		if(instance == null)
		{
			instance = new LabelDialog();
		}
		return instance.editSlot(slot);
	}
	
	/** Abrir el dialog de etiquetas con el opcode dado. */
	public static boolean insertAt(int slot, byte label)
	{
		if(instance == null)
		{
			instance = new LabelDialog();
		}
		instance.data[0] = label;
		return instance.showForSlot(slot);
	}
	
	// referencia para llamar este dialog desde afuera
	public static LabelDialog instance;
	
	/** Inicializar el dialog de seleccion de etiquetas. */
	public LabelDialog()
	{
		super(Language.translate("Etiqueta"), 316, 196, 1);
		
		labelCombo = addComboBox(102, 24, 113, 30);
		
		// desactivar la edición
		labelCombo.setEditable(false);
	}

	@Override
	public final void onShow()
	{
		// cambiar título, vista previa
		setTitle(Language.translate("Etiqueta"));
		if(jumpMode)
		{
			// ir a etiqueta
			helpPanel.loadHelp("IrA");
		}
		else
		{
			// guardar en etiqueta
			helpPanel.loadHelp("Etiqueta");
		}
	}

	/** Rellenar el selector con las etiquetas disponibles. */
	private void fillItems()
	{
		// limpiar el combo box
		labelCombo.removeAllItems();
		
		// rellenar el selector con las etiquetas activas
		if(jumpMode)
		{
			// Jump mode lists Inicio, 0..9, Fin, twelve entries for opcodes 60..71; otherwise only
			// 0..9, for opcodes 50..59.
			labelCombo.addItem(Language.translate("Inicio"));
		}
		
		for(int i = 0; i <= 9; i++)
		{
			labelCombo.addItem(Integer.toString(i));
		}
		
		if(jumpMode)
		{
			labelCombo.addItem(Language.translate("Fin"));
		}
	}

	@Override
	protected final void resetInputs()
	{
		// A reset enters jump mode only for opcode 61; any other value shows the plain label list.
		if(data[0] == 61)
		{
			jumpMode = true;
		}
		else
		{
			jumpMode = false;
		}
		// rellenar el ComboBox y colocar el indice en 0
		fillItems();
		labelCombo.setSelectedIndex(0);
	}

	/** Rellenar el selector con las etiquetas disponibles y por cada elección
	 * cambiar el tipo de la instrucción. */
	@Override
	public final void loadValues()
	{
		byte opcode = data[0];
		// si el opcode está en el intervalo, cambiar al modo correcto
		if(opcode >= 60 && opcode <= 71)
		{
			jumpMode = true;
			
			// rellenar con todas las etiquetas y agregar items exclusivos
			fillItems();
			// Opcodes 60..71 index Inicio, 0..9 and Fin in order, so label 3 is opcode 64.
			labelCombo.setSelectedIndex(opcode - 60);
		}
		else
		{
			jumpMode = false;
			
			// rellenar con todas las etiquetas
			fillItems();
			labelCombo.setSelectedIndex(opcode - 50);
		}
		// The help page follows the mode of the block being loaded.
		onShow();
	}

	/** Poner en el data buffer el valor seleccionado.*/
	@Override
	public final void refreshPreview()
	{
		// actualizar el valor
		if(jumpMode)
		{
			// Selecting "3" is index 4 in jump mode, giving 64; in label mode it is index 3,
			// giving 53.
			data[0] = (byte)(60
				  + labelCombo.getSelectedIndex());
		}
		else
		{
			data[0] = (byte)(50
				  + labelCombo.getSelectedIndex());
		}
	}
}
