/*
 * Drives the editor's look and sound dialogs through the running interface and checks the static
 * state they leave behind. Each test opens a dialog by clicking a button or picking a tool entry,
 * reaches its private parts by field name, acts on them, and then checks the dialog's public
 * fields, the program bytes, or a save and reload through BlockGenerator.saveSettings and
 * loadAllSettings. Direct changes to components, such as setting a spinner, run inside edt. The
 * tests that change a saved choice set it back before they end.
 */
package valneLor;

import static org.junit.Assert.*;
import static valneLor.Behind.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JSpinner;

import org.junit.Test;

import app.codegen.BlockGenerator;
import app.codegen.Language;
import app.dialogs2.ComposerDialog;
import app.dialogs2.DelayDialog;
import app.dialogs2.MelodyDialog;
import app.dialogs2.MemoryDialog;
import app.dialogs2.SoundDialog;
import melody.PopupMenu;
import resources.ColorDialog;
import resources.ThemeDialog;

/**
 * Dialog parts are looked up by their field names as strings, so a renamed field in a dialog shows
 * up only when a test runs.
 */
public class LookTest extends Behind.Started {

	/** A preview opens the colour dialog, OK tints; backgrounds and colours go to the settings file. */
	@Test
	public void themeTintsAndIsKeptInTheSettings() throws Exception {
		click(EditorLayout.themeButton);
		ThemeDialog theme = window(ThemeDialog.class);
		Component cycle = (Component) field(theme, "cycleBox");
		// A left click in the middle of the cycle box is what opens the ColorDialog that the next
		// line waits for.
		click(cycle, cycle.getWidth() / 2, cycle.getHeight() / 2, MouseEvent.BUTTON1);
		ColorDialog colors = window(ColorDialog.class);
		edt(() -> {
			((JSpinner) field(colors, "redSpinner")).setValue(10);
			((JSpinner) field(colors, "greenSpinner")).setValue(200);
			((JSpinner) field(colors, "blueSpinner")).setValue(30);
		});
		press(colors, "okButton");
		// The tint is checked right after OK and before the theme dialog is accepted, so OK alone
		// must store the colour in the static field.
		assertEquals(new Color(10, 200, 30), ThemeDialog.cycleBackgroundTint);

		click((Component) field(theme, "backgroundOverlay"));
		press(window(ColorDialog.class), "backgroundButton");
		// The third entry of the background menu is expected to give the Fondo3 path, which is
		// again checked before accept.
		choose((PopupMenu) field(window(ColorDialog.class), "backgroundMenu"), 2);
		assertEquals("/Recursos/Fondos/Fondo3.png", ThemeDialog.backgroundPath);
		press(theme, "acceptButton");

		edt(() -> BlockGenerator.saveSettings());
		// Overwriting both statics before the reload means a load that read nothing would fail the
		// two checks below.
		ThemeDialog.cycleBackgroundTint = Color.BLACK;
		ThemeDialog.backgroundPath = null;
		edt(() -> BlockGenerator.loadAllSettings());
		assertEquals(new Color(10, 200, 30), ThemeDialog.cycleBackgroundTint);
		assertEquals("/Recursos/Fondos/Fondo3.png", ThemeDialog.backgroundPath);

		// Restore followed by accept must bring back the yellow tint and the Fondo4 path, which
		// leaves the theme in the state the other tests expect.
		click(EditorLayout.themeButton);
		press(window(ThemeDialog.class), "restoreButton");
		press(window(ThemeDialog.class), "acceptButton");
		assertEquals(ThemeDialog.yellow, ThemeDialog.cycleBackgroundTint);
		assertEquals("/Recursos/Fondos/Fondo4.png", ThemeDialog.backgroundPath);
	}

	/** The flag's menu changes the language of texts and tool menus; the choice is kept. */
	@Test
	public void languageChangesTextsAndIsKept() throws Exception {
		click(EditorLayout.flagButton);
		// Entry 1 of the language selector switches to the English texts, and all three checks
		// read labels that the switch must redraw.
		choose(EditorLayout.languageSelector, 1);
		assertEquals("Lights", EditorLayout.actionTool.menu.getItem(0).label);
		assertEquals("Language changed (English)", ProgramCanvas.disconnectedLabel.getText());
		assertEquals("Open...", EditorLayout.openFileButton.getToolTipText());
		edt(() -> BlockGenerator.saveSettings());
		// Clearing the name before the reload proves that the language comes back from the
		// settings file.
		Language.currentName = null;
		edt(() -> BlockGenerator.loadAllSettings());
		assertEquals("English", Language.currentName);

		click(EditorLayout.flagButton);
		// Entry 0 restores the Spanish labels that the other checks in this class compare against.
		choose(EditorLayout.languageSelector, 0);
		assertEquals("Luces", EditorLayout.actionTool.menu.getItem(0).label);
	}

	private static String helpTitle(Object dialog) throws Exception {
		// The help title is two fields deep: the dialog's helpPanel, then that panel's title
		// label.
		return ((JLabel) field(field(dialog, "helpPanel"), "title")).getText();
	}

	/** The help button slides in the block's help sheet; an edited block's own mode chooses it. */
	@Test
	public void helpShowsTheSheetOfTheBlock() throws Exception {
		pick(EditorLayout.actionTool, 3, 2);
		DelayDialog delay = window(DelayDialog.class);
		press(delay, "helpButton");
		assertTrue(((Component) field(delay, "helpPanel")).isVisible());
		assertEquals("Demorar", helpTitle(delay));
		press(delay, "cancelButton");
		pick(EditorLayout.actionTool, 11, 2);
		assertEquals("Lápiz", helpTitle(window(app.dialogs2.PencilDialog.class)));
		press(window(app.dialogs2.PencilDialog.class), "cancelButton");

		// Two inserted blocks, then a click on block 2, must open a MemoryDialog, so an existing
		// block chooses its own dialog and help sheet.
		EditorTest.insert(EditorLayout.actionTool, 7);
		EditorTest.insert(EditorLayout.actionTool, 8);
		click(block(2), 10, 10, MouseEvent.BUTTON1);
		assertEquals("Guardar en la memoria", helpTitle(window(MemoryDialog.class)));
		press(window(MemoryDialog.class), "cancelButton");
	}

	/** Presses a row, drags it down through a few steps and releases it. */
	private static void drag(final Component row, final int button, final int dy) throws Exception {
		edt(() -> {
			// The pressed and dragged events carry the mask of the chosen button, so the same
			// helper can test left and right drags.
			int mask = button == MouseEvent.BUTTON1 ? MouseEvent.BUTTON1_DOWN_MASK : MouseEvent.BUTTON3_DOWN_MASK;
			row.dispatchEvent(new MouseEvent(row, MouseEvent.MOUSE_PRESSED, 0, mask, 5, 5, 1, false, button));
			for (int i = 1; i <= 6; i++) {
				// The move is split into six steps, so with dy 40 the row is dragged through y 11,
				// 18, 25, 31, 38 and 45.
				row.dispatchEvent(new MouseEvent(row, MouseEvent.MOUSE_DRAGGED, 0, mask, 5, 5 + dy * i / 6, 1, false, button));
			}
			// The release has no modifier mask, because no button is down once it has gone up.
			row.dispatchEvent(new MouseEvent(row, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5 + dy, 1, false, button));
		});
	}

	/** Keys, the note list, the melody library and the composer fill the sound block. */
	@Test
	public void soundDialogBuildsAMelody() throws Exception {
		pick(EditorLayout.actionTool, 1, 2);
		SoundDialog sound = window(SoundDialog.class);
		Component[] keys = (Component[]) field(sound, "noteButtons");
		click(keys[9]);
		type((javax.swing.text.JTextComponent) field(sound, "frequencyField"), "523");
		type((javax.swing.text.JTextComponent) field(sound, "durationField"), "250");
		press(sound, "addButton");
		// The click on key 9 already added one note and the add button added the typed 523, which
		// gives two notes.
		assertEquals(2, sound.noteCount);
		Object list = sound.melody;
		assertEquals(Integer.toString(SoundDialog.noteFrequencies[9][((javax.swing.JComboBox<?>) field(sound, "octaveBox")).getSelectedIndex()]), sound.labelAt(0));
		// A left drag of 40 pixels on the first row moves it below the second, so 523 becomes the
		// first label.
		drag((Component) ((List<?>) field(list, "items")).get(0), MouseEvent.BUTTON1, 40);
		assertEquals("523", sound.labelAt(0));
		drag((Component) ((List<?>) field(list, "items")).get(0), MouseEvent.BUTTON3, 40);
		// The right-button drag leaves the melody with one note more than before, three in all.
		assertEquals(3, sound.noteCount);
		// a row dropped above the first one becomes the first
		String second = sound.labelAt(1);
		drag((Component) ((List<?>) field(list, "items")).get(1), MouseEvent.BUTTON1, -100);
		assertEquals(second, sound.labelAt(0));
		// A sharp of octave 3 is 233 Hz
		edt(() -> ((javax.swing.JComboBox<?>) field(sound, "octaveBox")).setSelectedIndex(3));
		click(keys[10]);
		assertEquals("233", ((javax.swing.text.JTextComponent) field(sound, "frequencyField")).getText());

		press(sound, "libraryButton");
		MelodyDialog library = window(MelodyDialog.class);
		Object names = field(library, "nameList"), melodies = field(library, "noteList");
		// The name list is clicked first so that the note list shows that entry's melodies. The
		// double click that follows (click count 2) on the first of them leaves 42 notes.
		click((Component) ((List<?>) field(names, "items")).get(0), 5, 5, MouseEvent.BUTTON1);
		final Component twinkle = (Component) ((List<?>) field(melodies, "items")).get(0);
		edt(() -> {
			twinkle.dispatchEvent(new MouseEvent(twinkle, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, 5, 5, 2, false, MouseEvent.BUTTON1));
			twinkle.dispatchEvent(new MouseEvent(twinkle, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1));
		});
		assertEquals(42, sound.noteCount);

		press(sound, "libraryButton");
		press(window(MelodyDialog.class), "openButton");
		ComposerDialog composer = window(ComposerDialog.class);
		javax.swing.text.JTextComponent text = (javax.swing.text.JTextComponent) field(composer, "textArea");
		// The token 4x1 is expected to be rejected: OK keeps the composer open and selects that
		// token in the text.
		type(text, "4c1 4x1");
		press(composer, "okButton");
		assertTrue(composer.isVisible());
		assertEquals("4x1", text.getSelectedText());
		edt(() -> ((JSpinner) field(composer, "tempoSpinner")).setValue(112));
		// With the tempo at 112, these three tokens must give exactly three notes and close the
		// composer.
		type(text, "4c1 8- 2.#f2");
		press(composer, "okButton");
		assertFalse(composer.isVisible());
		assertEquals(3, sound.noteCount);
		press(sound, "acceptButton");
		// the count, then per note the frequency's low and high byte and the duration in tenths
		int c1 = SoundDialog.noteFrequencies[0][5];
		assertArrayEquals(new byte[] {2, 3, (byte) c1, (byte) (c1 >> 8), 50}, java.util.Arrays.copyOfRange(program(), 2, 7));
		// 11 bytes is the two leading bytes plus three bytes for each of the three notes: 2 + 3 ×
		// 3.
		assertEquals(11, ProgramCanvas.instructionLength(2));
	}

	/** Notes take a frequency 0..20000 and a duration 10..2550, and a melody holds 120 at most. */
	@Test
	public void soundNotesKeepTheirLimits() throws Exception {
		pick(EditorLayout.actionTool, 1, 2);
		SoundDialog sound = window(SoundDialog.class);
		Component add = (Component) field(sound, "addButton");
		javax.swing.text.JTextComponent frequency = (javax.swing.text.JTextComponent) field(sound, "frequencyField");
		javax.swing.text.JTextComponent duration = (javax.swing.text.JTextComponent) field(sound, "durationField");
		// 20001 is one over the frequency limit and 9 is one under the duration limit, so each
		// alone disables add.
		type(frequency, "20001");
		assertFalse(add.isEnabled());
		type(frequency, "440");
		type(duration, "9");
		assertFalse(add.isEnabled());
		type(duration, "2550");
		assertTrue(add.isEnabled());
		// 120 adds fill the melody to its limit, after which the add button turns off.
		for (int i = 0; i < 120; i++) {
			click(add);
		}
		assertEquals(120, sound.noteCount);
		assertFalse(add.isEnabled());
		// At the limit, the right-button drag that otherwise adds a note leaves the count at 120.
		drag((Component) ((List<?>) field(sound.melody, "items")).get(0), MouseEvent.BUTTON3, 40);
		assertEquals(120, sound.noteCount);
		press(sound, "acceptButton");
		// A full melody is 2 + 3 × 120 = 362 bytes long.
		assertEquals(2 + 3 * 120, ProgramCanvas.instructionLength(2));
	}
}
