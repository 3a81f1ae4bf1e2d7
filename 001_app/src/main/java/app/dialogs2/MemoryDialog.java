package app.dialogs2;

import javax.swing.JComboBox;
import javax.swing.JLabel;

import valneLor.EditorLayout;
import app.codegen.Language;

/**
 * Edits a five-byte memory instruction: data[0] opcode, data[1] address, data[2] mode flags,
 * data[3] and data[4] target. One shared instance serves every open, so its fields keep the
 * previous edit's state.
 */
public final class MemoryDialog
extends BaseDialog
{
	private JLabel targetLabel;
	private JLabel sourceLabel;
	public JComboBox targetCombo;
	public JComboBox addressCombo;

	/** Abrir el dialog de memoria para el slot dado. */
	public static boolean editAt(int slot)
	{
		if(instance == null)
		{
			instance = new MemoryDialog();
		}
		return instance.editSlot(slot);
	}

	/** Abrir el dialog en modo de carga o de guardado. */
	public static boolean insertAt(int slot, boolean loading) {
		if(instance == null)
		{
			instance = new MemoryDialog();
		}
		
		// Set before showing because onShow and resetInputs choose labels and combo contents from
		// this flag.
		instance.loading = loading;
		return instance.showForSlot(slot);
	}
	
	// referencia para llamar este dialog desde afuera
	public static MemoryDialog instance;
	
	public String target;
	public String value;
	public boolean loading;

	/** Inicializar dialog para guardar o cargar memoria. */
	public MemoryDialog()
	{
		super(Language.translate("Memoria"), 473, 211, 5);
		
		// establecer un opcode por defecto
		data[0] = 110;
		
		targetCombo = addComboBox(8, 48, 173, 30);
		addressCombo = addComboBox(292, 48, 173, 30);

		targetLabel = addLabel(Language.translate("Destino"), 8, 15, 153, 30, 0);
		sourceLabel = addLabel(Language.translate("Desde"), 181, 48, 111, 30, 0);
		addLabel(Language.translate("Direccion"), 292, 15, 153, 30, 0);
		
		target = "";
		value = "";
	}

	/** Establecer el título de la ventana y las etiquetas internas. */
	@Override
	public final void onShow()
	{
		setTitle(Language.translate("Memoria"));
		
		if(loading)
		{
			panel.setLabelText(Language.translate("Destino"), 0);
			panel.setLabelText(Language.translate("Desde"), 1);
			helpPanel.loadHelp("CargarMemoria");
		}
		else
		{
			panel.setLabelText(Language.translate("Valor"), 0);
			panel.setLabelText(Language.translate("En"), 1);
			helpPanel.loadHelp("GuardarMemoria");
		}
		panel.setLabelText(Language.translate("Direccion"), 2);
	}

	/** Rellenar los ComboBox con los valores por defecto. */
	@Override
	protected final void resetInputs()
	{
		// rellenar ComboBox
		if(loading)
		{
			fillCombo(targetCombo, "Y", false);
			targetLabel.setText(Language.translate("Destino"));
			sourceLabel.setText(Language.translate("Desde"));
		}
		else
		{
			fillCombo(targetCombo, "Y", true);
			targetLabel.setText(Language.translate("Valor"));
			sourceLabel.setText(Language.translate("En"));
		}
		fillCombo(addressCombo, "0", true);
	}

	/** Rellenar los ComboBox con los valores ya elegidos en el programa. */
	@Override
	public final void loadValues()
	{
		// elegir modo segun el opcode
		if((data[2] & 0xf) == 0x0)
		{
			// The mode comes from the stored opcode, so it replaces any loading value set by
			// insertAt.
			loading = false;
		}
		else
		{
			loading = true;
		}
		// The help page and labels follow the mode of the block being loaded.
		onShow();
		
		// rellenar con nombres de destino/fuente
		if(loading)
		{
			fillCombo(targetCombo, "Y", false);
			targetLabel.setText(Language.translate("Destino"));
			sourceLabel.setText(Language.translate("Desde"));
		}
		else
		{
			fillCombo(targetCombo, "Y", true);
			targetLabel.setText(Language.translate("Valor"));
			sourceLabel.setText(Language.translate("En"));
		}
		fillCombo(addressCombo, "0", true);
		
		// elegir value o register segun el modo, AA
		if((data[2] & 0x40) == 0x0) {
			// Bit 0x40 clear means the address is a plain number kept in one byte; set means
			// data[1] is a variable id.
			addressCombo.setSelectedItem(Integer.toString(data[1]));
		}
		else {
			addressCombo.setSelectedItem(EditorLayout.getVariableName((data[1])));
		}
		
		// elegir value o register segun el modo, REG16
		if((data[2] & 0x10) == 0x0) 
		{
			// elegir el valor en el selector
			int value = EditorLayout.combineBytes(data[3], data[4]);
			// Bit 0x10 clear means the target is a constant split big-endian over data[3] and
			// data[4].
			targetCombo.setSelectedItem(Integer.toString(value));
		}
		else
		{
			targetCombo.setSelectedItem(EditorLayout.getVariableName(data[3]));
		}
	}

	/** Escribir los cambios en el buffer de datos. */
	@Override
	public final void onAccept()
	{
		// establecer el modo de este comando
		if(loading) { data[2] = 1; }
		else { data[2] = 0; }
		
		// establecer el valor o la variable en operando de direccion
		if(EditorLayout.isValidIdentifier(value))
		{
			// data[2] was just reset to 1 or 0, so only the flags of this accept end up set.
			data[2] |= 0x40;
			data[1] = EditorLayout.getVariableId(value);
		}
		else
		{
			// inputsValid limits a numeric address to 0..99, so it fits the single byte.
			short addr = Short.parseShort(value);
			data[1] = (byte)addr;
		}
		
		// establecer el target, modo en segunda posicion
		if(EditorLayout.isValidIdentifier(target))
		{
			data[2] |= 0x10;
			data[3] = EditorLayout.getVariableId(target);
		}
		else
		{
			// High byte first: 300 gives data[3] = 1 and data[4] = 44.
			short dataValue = Short.parseShort(target);
			data[3] = (byte)(dataValue >> 8);
			data[4] = (byte)dataValue;
		}
	}

	/** Vereficar si todos los campos ingresados son válidos.
	 * @return Si los valores ingresados son correctos. */
	public final boolean inputsValid()
	{
		// comprobar el destino
		if(loading)
		{
			// Load mode writes into the target, so it must be a variable other than LUZ, CARGA and
			// TIEMPO, which cannot be written.
			if(!EditorLayout.isValidIdentifier(target)
			|| target.equalsIgnoreCase(Language.translate("LUZ"))
			|| target.equalsIgnoreCase(Language.translate("CARGA"))
			|| target.equalsIgnoreCase(Language.translate("TIEMPO")))
			{
				return false;
			}
		}
		else
		{
			if(!EditorLayout.isShortValue(target)
			&& !EditorLayout.isValidIdentifier(target))
			{
				return false;
			}
		}
		
		// comprobar la dirección
		if(!EditorLayout.isIntInRange(value, 0, 99)
		&& !EditorLayout.isValidIdentifier(value))
		{
			return false;
		}
		
		return true;
	}

	/** Leer las entradas, verificarlas y redibujar. */
	@Override
	public final void refreshPreview()
	{
		// The editor text is read instead of the selected item, so typed values are checked too.
		// Accept is enabled only while inputsValid holds, which onAccept relies on before calling
		// parseShort.
		target = targetCombo.getEditor().getItem().toString();
		value = addressCombo.getEditor().getItem().toString();
		
		acceptButton.setEnabled(inputsValid());
		
		// forzar el dibujado de la vista previa
		repaint();
	}
}
