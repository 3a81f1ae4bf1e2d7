/*
 * Edits the text, font family, size, style and colour of a TextLabel in a modal dialog, opened
 * through the static showComment. showComment builds one dialog the first time and reuses it. It
 * loads the given label into the controls, or for a new comment clears only the text, then blocks
 * while the dialog is shown. On OK it either creates a new TextLabel or writes the choices back
 * into the one passed in. Control changes go through applyFont and setColor, so the text area
 * previews the chosen look. The fontSize, fontStyle and color fields mirror the controls and are
 * the values copied out.
 */
package app.dialogs2;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import app.ui.ImageButton;
import app.ui.TextLabel;
import valneLor.EditorLayout;
import resources.ColorDialog;
import resources.ThemeDialog;

public final class CommentDialog extends JDialog implements ItemListener, MouseListener, ChangeListener
{
	/**
	 * This single dialog is shared across calls. For a new comment only the text is cleared, so
	 * font, size, style and colour carry over from the previous use.
	 */
	private static CommentDialog instance;

	private FormPanel panel;

	private JComboBox fontBox;
	private JSpinner sizeSpinner;

	private ImageButton okButton;
	private ImageButton cancelButton;
	private ImageButton colorButton;
	private ImageButton boldButton;
	private ImageButton italicButton;

	private BufferedImage colorImage;

	private JTextArea textArea;

	private Color color;
	private int fontSize;
	private int fontStyle;

	/**
	 * Only the OK button sets this flag. It is reset before each showing, so cancelling or closing
	 * the window returns the argument unchanged, which is null for a new comment.
	 */
	private boolean confirmed;
	
	public static TextLabel showComment(TextLabel comment)
	{
		if (instance == null)
			instance = new CommentDialog();

		CommentDialog dialog = instance;

		TextLabel newComment;

		if (comment == null)
		{
			dialog.textArea.setText("");
		}
		else
		{
			// For a non-editable combo box, a font name missing from this system's list leaves the
			// previous selection in place.
			dialog.fontBox.setSelectedItem(comment.getFontName());
			dialog.setColor(comment.getColor());
			// When the value actually changes, the spinner fires stateChanged, which updates
			// fontSize through updateSizeFromSpinner.
			dialog.sizeSpinner.getModel().setValue(comment.getFontSize());
			dialog.setFontStyle(comment.getFontStyle());

			dialog.textArea.setText(comment.getText());
		}

		// setFontStyle and the combo and spinner updates may not all reach the text area, so the
		// font is applied once more before showing.
		instance.applyFont();

		dialog.setLocationRelativeTo(null);
		dialog.confirmed = false;
		// The dialog is modal, so this call blocks until OK or cancel hides it.
		dialog.setVisible(true);

		if (dialog.confirmed)
		{
			if (comment == null)
				newComment = new TextLabel(dialog.textArea.getText(), dialog.fontBox.getSelectedItem().toString(), dialog.fontSize, dialog.fontStyle, dialog.color, 0, 0);
			else
			{
				newComment = comment;
				
				newComment.setText(dialog.textArea.getText());
				newComment.setFontName(dialog.fontBox.getSelectedItem().toString());
				newComment.setFontSize(dialog.fontSize);
				newComment.setFontStyle(dialog.fontStyle);
				newComment.setColor(dialog.color);
			}
			
			return newComment;
		}

		return comment;
	}

	public CommentDialog()
	{
		panel = new FormPanel(520, 300);

// ----------------  Propiedades del dialogo  ------------------

		this.setModal(true);
		this.setResizable(false);
		this.setTitle("Comentario");
		this.add(panel);
		this.pack();
		this.setLocationRelativeTo(null);

// ----------------  Botones principales  ------------------

		okButton = panel.addImageButton(EditorLayout.acceptIcon.getImage(), 8, 244, this);
		cancelButton = panel.addImageButton(EditorLayout.cancelIcon.getImage(), 62, 244, this);
		panel.addImageButton(EditorLayout.helpIcon.getImage(), 116, 244, this);

// ----------------  Opciones de texto  ------------------

		fontBox = panel.addComboBox(8, 8, 258, 30, null, this);
		fontBox.setEditable(false);
		fontBox.removeAllItems();
		String[] availableFonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		for (String font : availableFonts)
			fontBox.addItem(font);

		fontSize = 24;
		// The spinner starts at 24, allows 8 to 100, and steps by 1.
		sizeSpinner = new JSpinner(new SpinnerNumberModel(fontSize, 8, 100, 1));
		EditorLayout.setScaledBounds(sizeSpinner, 274, 8, 70, 30);
		sizeSpinner.setFont(new Font(getFont().getFontName(), Font.ITALIC, EditorLayout.scaleToScreen(18)));
		sizeSpinner.addChangeListener(this);
		sizeSpinner.getEditor().setDoubleBuffered(false);
		panel.add(sizeSpinner);

		colorImage = ThemeDialog.loadImage("/Recursos/DialogoColor/Boton.png");
		colorButton = panel.addImageButton(colorImage, 352, 0, this);
		setColor(Color.BLACK);

		// Style 0 is Font.PLAIN. Bold and italic are combined as bit flags.
		fontStyle = 0;
		boldButton = panel.addTextButton("/Recursos/DialogoComentario/Negrita.png", 408, 0, "Negrita", this);
		italicButton = panel.addTextButton("/Recursos/DialogoComentario/Cursiva.png", 464, 0, "Cursiva", this);
		
// ----------------  Area de texto  ------------------
		
		textArea = new JTextArea();
		// Lines are not wrapped, so long lines scroll sideways inside the scroll pane.
		textArea.setLineWrap(false);
		textArea.setWrapStyleWord(true);

		JScrollPane scrollPane = new JScrollPane(textArea);
		
		scrollPane.setBounds(
			EditorLayout.scaleToScreen(8),
			EditorLayout.scaleToScreen(48),
			EditorLayout.scaleToScreen(504),
			EditorLayout.scaleToScreen(188));
		panel.add(scrollPane);
	}

	// Actualiza el tamaño de la fuente mediante el spinner.
	private int updateSizeFromSpinner()
	{
		try
		{
			// If the cast fails, the size falls back to the default of 24.
			fontSize = (Integer) ((SpinnerNumberModel) sizeSpinner.getModel()).getNumber();
		}
		catch (Exception e)
		{
			fontSize = 24;
		}

		applyFont();

		return fontSize;
	}

	/**
	 * A button is enabled only while its style bit is clear. For example, style 3 (bold and
	 * italic) disables both buttons.
	 */
	private void setFontStyle(int style)
	{
		fontStyle = style;

		boldButton.setEnabled((fontStyle & Font.BOLD) == 0);
		italicButton.setEnabled((fontStyle & Font.ITALIC) == 0);
	}

	// Pone el color color.
	private void setColor(Color color)
	{
		this.color = color;

		// Actualiza la imagen
		colorImage = ThemeDialog.loadImage("/Recursos/DialogoColor/Boton.png");
		Graphics g = colorImage.getGraphics();
		g.setColor(color);
		g.fillRect(12, 12, 24, 24);
		
		colorButton.setImage(colorImage);

		// setColor runs from the constructor before textArea is created.
		if (textArea != null)
			textArea.setForeground(color);
	}

	// Actualiza la fuente del area de texto
	private void applyFont()
	{
		// Any failure here, such as having no combo selection, is swallowed and the text area
		// keeps its previous font.
		try
		{
			textArea.setFont(new Font(fontBox.getSelectedItem().toString(), fontStyle, fontSize));
		}
		catch (Exception e)
		{
		}
	}

//---------------------------- Acciones -----------------------------

	@Override
	public void mouseClicked(MouseEvent event)
	{
	}

	@Override
	public void mouseEntered(MouseEvent event)
	{
	}

	@Override
	public void mouseExited(MouseEvent event)
	{
	}

	@Override
	public void mousePressed(MouseEvent event)
	{
	}

	@Override
	public void mouseReleased(MouseEvent event)
	{
		if (event.getSource() == okButton)
		{
			confirmed = true;
			
			this.setVisible(false);
		}
		else if (event.getSource() == cancelButton)
		{
			this.setVisible(false);
		}
		else if (event.getSource() == colorButton)
		{
			// The colour picker starts from the current colour, with black as its other argument.
			// Its result goes straight to setColor.
			setColor(ColorDialog.show(color, Color.BLACK));
		}
		else if (event.getSource() == boldButton)
		{
			// XOR toggles the bit. Plain (0) becomes bold (1), and bold pressed again becomes
			// plain.
			setFontStyle(fontStyle ^ Font.BOLD);
			applyFont();
		}
		else if (event.getSource() == italicButton)
		{
			setFontStyle(fontStyle ^ Font.ITALIC);
			applyFont();
		}
	}

	/**
	 * Si se cambia la fuente en el combo box, actualiza el area de texto.
	 */
	@Override
	public void itemStateChanged(ItemEvent event)
	{
		applyFont();
	}

	/**
	 * Si se cambia el tamaño de la fuente en el spinner, actualiza el area de texto.
	 */
	@Override
	public void stateChanged(ChangeEvent event)
	{
		if (event.getSource() == sizeSpinner)
			updateSizeFromSpinner();
	}
}
