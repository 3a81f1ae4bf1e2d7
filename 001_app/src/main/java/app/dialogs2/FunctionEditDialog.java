package app.dialogs2;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JDialog;

import valneLor.EditorLayout;
import app.codegen.Language;
import app.ui.ImageButton;

/** Dialogo para editar y renombrar todas las funciones de un programa. */
public final class FunctionEditDialog
extends JDialog implements MouseListener
{
	/**
	 * One shared dialog, created by showDialog on first use.
	 */
	private static FunctionEditDialog instance;
	
	private FormPanel panel;
	private ImageButton acceptButton;
	private ImageButton addButton;
	
	private EditableList functionTable;

	/** Inicializar el dialog. */
	public FunctionEditDialog()
	{
		panel = new FormPanel(500, 400);
		
		// Modal, so setVisible(true) in showDialog blocks until the dialog is hidden.
		this.setModal(true);
		this.setResizable(false);
		this.setTitle(Language.translate("Editar funciones"));
		
		this.add(panel);
		this.pack();
		
		// dimensionar y agregar componentes
		acceptButton = panel.addImageButton(EditorLayout.acceptIcon.getImage(), 8, 344,
		Language.translate("Aceptar"), this);
		addButton = panel.addTextButton("/Recursos/DialogoEditarFunciones/BotonAgregar.png", 8, 8,
		Language.translate("Agregar funcion"), this);
		
		functionTable = new EditableList();
		
		// dimensionar la tabla, agregarla al layout
		int tableWidth = functionTable.getVerticalScrollBar().getMaximumSize().width + 2;
		// The scrollbar width is in screen pixels; unscaling it first keeps setScaledBounds from
		// scaling it twice.
		tableWidth = EditorLayout.unscaleFromScreen(tableWidth);
		EditorLayout.setScaledBounds(functionTable, 64, 8, 400 + tableWidth, 384);
		
		panel.add(functionTable);
		
		// rellenar la tabla con las funciones existentes
		functionTable.refresh();
	}
	
	/** Mostrar el dialog de edición de funciones.*/
	public static void showDialog()
	{
		// crear un dialog si no existe
		if(instance == null)
		{
			instance = new FunctionEditDialog();
			instance.setTitle(Language.translate("Editar funciones"));
			instance.acceptButton.setToolTipText(Language.translate("Aceptar"));
			instance.addButton.setToolTipText(Language.translate("Agregar funcion"));
		}
		// mostrarlo
		instance.setLocationRelativeTo(null);
		instance.setVisible(true);
	}

	@Override
	public final void mouseClicked(MouseEvent event) {}

	@Override
	public final void mouseEntered(MouseEvent event) {}

	@Override
	public final void mouseExited(MouseEvent event) {}

	@Override
	public final void mousePressed(MouseEvent event) {}

	/**
	 * Both buttons act on release; the other mouse callbacks do nothing.
	 */
	@Override
	public final void mouseReleased(MouseEvent event)
	{
		// aceptar el dialog
		if(event.getSource() == acceptButton)
		{
			this.setVisible(false);
		}
		// agregar nueva función
		else if(event.getSource() == addButton)
		{
			// A null name adds nothing; otherwise the new function is appended after the last row.
			String name = AddFunctionDialog.askFunctionName();
			
			if(name != null)
			{
				// insertar al final de las funciones
				functionTable.insertItem(functionTable.getItemCount(), name);
				functionTable.refresh();
			}
		}
	}
}
