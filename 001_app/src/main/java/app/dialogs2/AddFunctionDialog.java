/*
 * Modal prompt that asks for a function name and returns it, or null when the user cancels. One
 * lazily built instance is reused: askFunctionName resets its texts and default name, then blocks
 * in setVisible until mouseReleased hides the dialog and records in accepted which button closed
 * it. Enter and Escape go through the same mouseReleased path. Document edits keep the accept
 * button enabled only while the text passes EditorLayout.isValidIdentifier.
 */
package app.dialogs2;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import app.codegen.Language;
import app.ui.ImageButton;
import valneLor.EditorLayout;

public final class AddFunctionDialog extends JDialog implements KeyListener, MouseListener, DocumentListener
{
	// static attributes
	private static AddFunctionDialog instance;
	
	// static methods
	public static String askFunctionName()
	{
		if(instance == null)
		{
			instance = new AddFunctionDialog();
		}
		// GUI
		instance.setLocationRelativeTo(null);
		instance.form.refreshLabels();
		instance.setTitle(Language.translate("Agregar funcion"));
		instance.promptLabel.setText(Language.translate("Ingrese el nombre de la funcion"));
		// Setting the text fires the document listener, so the accept button state matches the
		// default name before the dialog appears.
		instance.nameField.setText("Funcion_1");
		// show
		instance.accepted = false;
		// The dialog is modal, so this call returns only after the dialog is hidden.
		instance.setVisible(true);
		if(!instance.accepted)
		{
			return null;
		}
		return instance.nameField.getText();
	}
	
	private FormPanel form;
	private ImageButton acceptButton, cancelButton;
	private boolean accepted;
	private JLabel promptLabel;
	private JTextField nameField;
	
	public AddFunctionDialog()
	{
		this.form = new FormPanel(516, 150);
		this.setModal(true);
		this.setResizable(false);
		this.setTitle(Language.translate("Agregar funcion"));
		this.add(form);
		// Packing sizes the dialog from the form's fixed preferred size; the components added
		// afterwards get absolute bounds and do not change it.
		this.pack();
		this.acceptButton = form.addImageButton(EditorLayout.acceptIcon.getImage(),
			8,
			94,
			this);
		this.cancelButton = form.addImageButton(EditorLayout.cancelIcon.getImage(),
			64,
			94,
			this);
		this.promptLabel = form.addLabel(Language.translate("Ingrese el nombre de la funcion"),
			8, 15,
			500,
			30, JLabel.CENTER);
		this.nameField = form.addTextField(8,
			48,
			500,
			30, this, this, this);
	}
	
	// MouseListener
	@Override
	public final void mouseClicked(MouseEvent event)
	{
	}
	
	@Override
	public final void mousePressed(MouseEvent event)
	{
	}
	
	@Override
	public final void mouseReleased(MouseEvent event)
	{
		// A disabled accept button, for example with an invalid name, cannot close the dialog, and
		// neither can Enter, which arrives here as a synthetic event.
		if(!event.getComponent().isEnabled())
		{
			return;
		}
		// Ignores a release that ends outside the component, so pressing a button and dragging off
		// it does nothing.
		if(!event.getComponent().contains(event.getX(), event.getY()))
		{
			return;
		}
		if(event.getSource() == acceptButton)
		{
			this.setVisible(false);
			accepted = true;
		}
		if(event.getSource() == cancelButton)
		{
			this.setVisible(false);
			accepted = false;
		}
	}
	
	@Override
	public final void mouseEntered(MouseEvent event)
	{
	}
	
	@Override
	public final void mouseExited(MouseEvent event)
	{
	}
	
	// DocumentListener
	@Override
	public final void changedUpdate(DocumentEvent event)
	{
		acceptButton.setEnabled(EditorLayout.isValidIdentifier(nameField.getText()));
	}
	
	@Override
	public final void insertUpdate(DocumentEvent event)
	{
		acceptButton.setEnabled(EditorLayout.isValidIdentifier(nameField.getText()));
	}
	
	@Override
	public final void removeUpdate(DocumentEvent event)
	{
		acceptButton.setEnabled(EditorLayout.isValidIdentifier(nameField.getText()));
	}
	
	// KeyListener
	@Override
	public final void keyPressed(KeyEvent event)
	{
	}
	
	@Override
	public final void keyReleased(KeyEvent event)
	{
		// Enter accepts and Escape cancels through a synthetic mouse release
		if(event.getKeyChar() == KeyEvent.VK_ENTER)
		{
			mouseReleased(new MouseEvent(acceptButton,
				0,
				0L, 0, 0, 0, 0, true));
		}
		else if(event.getKeyChar() == KeyEvent.VK_ESCAPE)
		{
			mouseReleased(new MouseEvent(cancelButton,
				0,
				0L, 0, 0, 0, 0, true));
		}
	}
	
	@Override
	public final void keyTyped(KeyEvent event)
	{
	}
}
