/*
 * Turns a typed melody of space-separated note tokens, together with a tempo, into notes added to
 * SoundDialog.instance. On OK those notes are finished and played, and the dialog closes. Presets
 * come from a bundled text file read in groups of three lines: name, tempo, and token text. They
 * appear in a popup grouped by the first character of the name, and choosing one fills the tempo
 * and text through onSelect. compose checks each token in turn. At the first bad token it selects
 * that token in the text area and returns false, which keeps the dialog open.
 */
package app.dialogs2;

import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;

import app.ui.ImageButton;
import melody.MenuItem;
import melody.PopupListener;
import melody.PopupMenu;
import melody.SubMenuItem;
import valneLor.EditorLayout;

public final class ComposerDialog extends JDialog implements PopupListener, MouseListener
{
	public static ComposerDialog instance;

	private FormPanel panel;

	private ImageButton okButton;
	private ImageButton cancelButton;
	private ImageButton openButton;

	private JTextArea textArea;

	private JSpinner tempoSpinner;
	
	private PopupMenu melodyTree;
	/**
	 * This is a flat list of file lines. Index i holds a name, i+1 its tempo and i+2 its token
	 * text, and each menu item's id is the name's index.
	 */
	private List melodies;

	public ComposerDialog()
	{
		panel = new FormPanel(500, 400);

// ----------------  Propiedades del dialogo  ------------------

		setModal(true);
		setResizable(false);
		setTitle("Compositor");
		add(panel);
		pack();
		setLocationRelativeTo(null);

// ----------------  Botones principales  ------------------

		okButton = panel.addImageButton(EditorLayout.acceptIcon.getImage(), 8, 344, this);
		cancelButton = panel.addImageButton(EditorLayout.cancelIcon.getImage(), 62, 344, this);
		panel.addImageButton(EditorLayout.helpIcon.getImage(), 116, 344, this);
		openButton = panel.addTextButton("/Recursos/DialogoCompositor/Abrir.png", 170, 344, this);

// ----------------  Menu que muestra las melodias ----------------
		
		melodyTree = new PopupMenu(this, this);
		melodyTree.setItemHeight(20);
		melodyTree.setFont(EditorLayout.loadFont("Comfortaa", Font.BOLD, 12));

		// Cargar la lista de melodias
		try
		{
			// The preset file is decoded as ISO-8859-1.
			InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream("/Recursos/DialogoCompositor/Melodias.txt"), "ISO-8859-1");
			BufferedReader bufferedReader = new BufferedReader(reader);
			String line;
			melodies = new ArrayList();
			
			while ((line = bufferedReader.readLine()) != null)
				melodies.add(line);

			// The loop steps by 3 so that i always lands on a name line.
			for (int i = 0; i < melodies.size(); i += 3)
			{
				String melodyName = (String) melodies.get(i);
			
				// Buscar la categoria
				SubMenuItem subMenu = null;
				
				// Categories are found by a linear search comparing each submenu label with the
				// name's first character. New categories are appended in order of first
				// appearance.
				for (int j = 0; j < melodyTree.getItemCount(); j++)
				{
					subMenu = (SubMenuItem) melodyTree.getItem(j);
					
					if (subMenu.label.equals(melodyName.substring(0, 1)))
						break;
					
					subMenu = null;
				}
				
				// Crear la categoria si es necesario
				if (subMenu == null)
					subMenu = (SubMenuItem) melodyTree.addItem(new SubMenuItem(melodyName.substring(0, 1), null, melodyTree));
				
				// Agregar la melodia
				subMenu.addItem(new MenuItem(melodyName, i));
			}
			
			reader.close();
		}
		catch (Exception e)
		{
			// A failure is only printed, and construction continues with whatever was loaded.
			e.printStackTrace();
		}

// ----------------  Area de texto que muestra el codigo  ------------------

		textArea = new JTextArea();
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);

		JScrollPane scrollPane = new JScrollPane(textArea);
		
		EditorLayout.setScaledBounds(scrollPane, 8, 8, 484, 328);
		panel.add(scrollPane);
		
// ----------------  Spinner que muestra el tempo  --------------------

		tempoSpinner = new JSpinner(new SpinnerNumberModel(112, 10, 300, 1));
		EditorLayout.setScaledBounds(tempoSpinner, 392, 344, 100, 40);
		tempoSpinner.setFont(EditorLayout.loadScaledFont("Comfortaa", Font.PLAIN, EditorLayout.scaleToScreen(24)));
		tempoSpinner.getEditor().setDoubleBuffered(false);
		panel.add(tempoSpinner);

		// The label is placed 100 unscaled units left of the spinner, using coordinates recovered
		// from the spinner's scaled position. The value 4 is SwingConstants.RIGHT.
		panel.addLabel("Tempo", EditorLayout.unscaleFromScreen(tempoSpinner.getX()) - 100, EditorLayout.unscaleFromScreen(tempoSpinner.getY()), 92, 40, 4);

		// Preloads the preset whose name is at list index 267, as if it had been picked from the
		// menu.
		onSelect(melodyTree, 267);

		panel.updateUI();
	}
	
	public void showDialog()
	{
		melodyTree.resetClosing();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	// Convierte el texto en notas para el secuenciador.
	private boolean compose()
	{
		double duration;
		int note;
		int octave;
		int offset;

		// The text area itself is lowercased, so the index lookups used to select errors match the
		// displayed text.
		textArea.setText(textArea.getText().toLowerCase());

		// Line breaks and tabs become spaces. Runs of spaces produce empty tokens, which are
		// skipped below.
		String[] tokens = textArea.getText().replace('\n', ' ').replace('\r', ' ').replace('\t', ' ').split(" ");

		// Notes added before a bad token stay in SoundDialog, because compose returns without
		// undoing them.
		SoundDialog.instance.syncNoteCount();

		for (int i = 0; i < tokens.length; i++)
		{
			if (tokens[i].length() == 0)
				continue;

			// Obtener el valor de la duracion (formato musical).
			if (tokens[i].startsWith("32."))
			{
				duration = 47.0;
				offset = 3;
			}
			else if (tokens[i].startsWith("32"))
			{
				duration = 31.0;
				offset = 2;
			}
			else if (tokens[i].startsWith("16."))
			{
				duration = 94.0;
				offset = 3;
			}
			else if (tokens[i].startsWith("16"))
			{
				duration = 62.0;
				offset = 2;
			}
			else if (tokens[i].startsWith("8."))
			{
				duration = 187.0;
				offset = 2;
			}
			else if (tokens[i].startsWith("8"))
			{
				duration = 1000.0 / 8.0;
				offset = 1;
			}
			else if (tokens[i].startsWith("4."))
			{
				duration = 1000.0 * 3.0 / 8.0;
				offset = 2;
			}
			else if (tokens[i].startsWith("4"))
			{
				duration = 1000.0 / 4.0;
				offset = 1;
			}
			else if (tokens[i].startsWith("2."))
			{
				duration = 1000.0 * 3.0 / 4.0;
				offset = 2;
			}
			else if (tokens[i].startsWith("2"))
			{
				duration = 1000.0 / 2.0;
				offset = 1;
			}
			else if (tokens[i].startsWith("1."))
			{
				duration = 1000.0 * 3.0 / 2.0;
				offset = 2;
			}
			else if (tokens[i].startsWith("1"))
			{
				duration = 1000.0 / 1.0;
				offset = 1;
			}
			else
			{
				// indexOf finds the first occurrence of the token's text, so a repeated token is
				// highlighted at its earliest copy.
				int sizeError = textArea.getText().indexOf(tokens[i]);
				textArea.setSelectionStart(sizeError);
				textArea.setSelectionEnd(sizeError + tokens[i].length());
				textArea.requestFocus();
				return false;
			}

			// Obtener el valor de nota.
			if (tokens[i].startsWith("a", offset))
			{
				note = 9;
				offset++;
			}
			else if (tokens[i].startsWith("#a", offset))
			{
				note = 10;
				offset += 2;
			}
			else if (tokens[i].startsWith("b", offset))
			{
				note = 11;
				offset++;
			}
			else if (tokens[i].startsWith("c", offset))
			{
				note = 0;
				offset++;
			}
			else if (tokens[i].startsWith("#c", offset))
			{
				note = 1;
				offset += 2;
			}
			else if (tokens[i].startsWith("d", offset))
			{
				note = 2;
				offset++;
			}
			else if (tokens[i].startsWith("#d", offset))
			{
				note = 3;
				offset += 2;
			}
			else if (tokens[i].startsWith("e", offset))
			{
				note = 4;
				offset++;
			}
			else if (tokens[i].startsWith("f", offset))
			{
				note = 5;
				offset++;
			}
			else if (tokens[i].startsWith("#f", offset))
			{
				note = 6;
				offset += 2;
			}
			else if (tokens[i].startsWith("g", offset))
			{
				note = 7;
				offset++;
			}
			else if (tokens[i].startsWith("#g", offset))
			{
				note = 8;
				offset += 2;
			}
			// Pausa (silencio).
			else if (tokens[i].startsWith("-", offset))
			{
				note = -1;
				offset++;
			}
			else
			{
				int sizeError = textArea.getText().indexOf(tokens[i]);
				textArea.setSelectionStart(sizeError);
				textArea.setSelectionEnd(sizeError + tokens[i].length());
				textArea.requestFocus();
				return false;
			}

			// A rest must end the token. "4-" is accepted and "4-1" is rejected.
			if (note == -1)
			{
				octave = -1;

				if (offset != tokens[i].length())
				{
					int sizeError = textArea.getText().indexOf(tokens[i]);
					textArea.setSelectionStart(sizeError);
					textArea.setSelectionEnd(sizeError + tokens[i].length());
					textArea.requestFocus();
					return false;
				}
			}
			else
			{
				// An octave digit from 0 to 4 maps to octaves 4 to 8 and must be the last
				// character. For example, "8#c2" gives duration 125, note 1 and octave 6, with
				// offset ending at length 4.
				if (tokens[i].startsWith("0", offset))
					octave = 4;
				else if (tokens[i].startsWith("1", offset))
					octave = 5;
				else if (tokens[i].startsWith("2", offset))
					octave = 6;
				else if (tokens[i].startsWith("3", offset))
					octave = 7;
				else if (tokens[i].startsWith("4", offset))
					octave = 8;
				else
				{
					int sizeError = textArea.getText().indexOf(tokens[i]);
					textArea.setSelectionStart(sizeError);
					textArea.setSelectionEnd(sizeError + tokens[i].length());
					textArea.requestFocus();
					return false;
				}

				offset++;

				if (offset != tokens[i].length())
				{
					int sizeError = textArea.getText().indexOf(tokens[i]);
					textArea.setSelectionStart(sizeError);
					textArea.setSelectionEnd(sizeError + tokens[i].length());
					textArea.requestFocus();
					return false;
				}
			}

			try
			{
				JSpinner.DefaultEditor editor = (JSpinner.DefaultEditor) tempoSpinner.getEditor();
				// offset is reused here as the note length, round(225 / tempo × duration). With
				// tempo 112 and duration 250 that is 502. The tempo is read from the editor's
				// text, and unparsable text returns false without selecting anything.
				offset = (int) (225.0 / Integer.parseInt(editor.getTextField().getText()) * duration + 0.5);
			}
			catch (Exception e)
			{
				return false;
			}

			// A rest is sent with frequency "0". Notes look up the frequency table by note and
			// octave.
			if (note == -1 || octave == -1)
				SoundDialog.instance.addNote("0", Integer.toString(offset));
			else
				SoundDialog.instance.addNote(Integer.toString(SoundDialog.noteFrequencies[note][octave]), Integer.toString(offset));
		}

		// Playback happens only after every token has been converted.
		SoundDialog.instance.finish();
		SoundDialog.instance.playAll();

		return true;
	}

	@Override
	public void mouseClicked(MouseEvent event)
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
			if (compose())
				setVisible(false);
		}
		else if (event.getSource() == cancelButton)
		{
			setVisible(false);
		}
		else if (event.getSource() == openButton)
		{
			// The x offset of minus the button's x aligns the popup with the panel's left edge.
			melodyTree.show(openButton, -openButton.getX(), 0);
		}
	}

	@Override
	public void mouseEntered(MouseEvent event)
	{
	}

	@Override
	public void mouseExited(MouseEvent event)
	{
	}

	/**
	 * id is the index of the name line. The tempo at id + 1 and the text at id + 2 replace the
	 * current values.
	 */
	@Override
	public void onSelect(PopupMenu popupMenu, int id)
	{
		((SpinnerNumberModel) tempoSpinner.getModel()).setValue(Integer.parseInt((String) melodies.get(id + 1)));
		textArea.setText((String) melodies.get(id + 2));
	}

	@Override
	public void onShow(PopupMenu popupMenu){}
	@Override
	public void onClose(){}
	@Override
	public void onHidden(){}
}
