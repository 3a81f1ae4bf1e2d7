/*
 * Drives the access settings through the running program started by Behind: the settings button,
 * the password prompt, the access window, the password change and what a switched-off tool then
 * does. The first test switches off a menu entry and a button, changes the password and checks
 * that the entry does nothing. It then saves and reloads the settings to see both choices return,
 * and finally checks that closing the prompt with its close box refuses access. The second test
 * checks that boxes carry their tool's name and that a switched-off entry stays off after a
 * language switch.
 */
package valneLor;

import static org.junit.Assert.*;
import static valneLor.Behind.*;

import java.awt.Component;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import app.codegen.BlockGenerator;
import app.dialogs.ChangePasswordDialog;
import app.dialogs.PasswordDialog;
import app.dialogs.ToolAccessDialog;
import app.dialogs2.LightsDialog;
import app.dialogs2.MessageDialog;

public class AccessTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		// Deleting the settings file first makes the run start with no saved password or access
		// choice.
		settings().delete();
		Behind.start();
	}

	private static void typePassword(String text) throws Exception {
		// The field is reached by reflection; its text is set on the event thread, then Accept
		// gets a simulated click.
		TextField field = (TextField) field(window(PasswordDialog.class), "passwordField");
		edt(() -> field.setText(text));
		press(window(PasswordDialog.class), "acceptButton");
	}

	/** The shown access settings window. */
	private static JDialog accessWindow() throws Exception {
		// Polls about 10 s; the window is found by its title because it is a plain JDialog with no
		// class of its own.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (w.isVisible() && w instanceof JDialog && "Configurar acceso".equals(((JDialog) w).getTitle())) {
					return (JDialog) w;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no access window");
	}

	/**
	 * Depth-first, by exact text; returns the first match in component order, or null.
	 */
	private static AbstractButton button(java.awt.Container root, String text) {
		for (Component c : root.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
				return (AbstractButton) c;
			}
			if (c instanceof java.awt.Container && button((java.awt.Container) c, text) != null) {
				return button((java.awt.Container) c, text);
			}
		}
		return null;
	}

	private static void push(AbstractButton b) throws Exception {
		// invokeLater rather than edt, since the click may open a modal dialog that would block
		// invokeAndWait; idle returns once that dialog waits.
		SwingUtilities.invokeLater(b::doClick);
		idle();
	}

	/** The password guards the access settings; a tool entry switched off inserts and edits
	 * nothing; the choice and the changed password survive a restart through the settings file. */
	@Test
	public void accessSettingsSwitchToolsOff() throws Exception {
		EditorTest.insert(EditorLayout.actionTool, 0);

		click(EditorLayout.settingsButton);
		// A wrong password brings a message box; once it is answered, the prompt must still be
		// open for another try.
		typePassword("mala");
		press(window(MessageDialog.class), "firstButton");
		assertTrue(window(PasswordDialog.class).isVisible());
		// The empty text is accepted, the starting password once the settings file is gone.
		typePassword("");
		JDialog access = accessWindow();
		edt(() -> {
			// A menu entry's box reads "tool: entry", while a toolbar button's box shows only its
			// tooltip.
			button(access, "Realizar una acción: Luces").setSelected(false);
			button(access, "Insertar comentario...").setSelected(false);
		});
		push(button(access, "Cambiar contraseña"));
		ChangePasswordDialog change = window(ChangePasswordDialog.class);
		edt(() -> {
			((TextField) field(change, "newField")).setText("clave");
			((TextField) field(change, "confirmField")).setText("clave");
		});
		press(change, "acceptButton");
		// The new password takes effect at once, before the access window is accepted.
		assertEquals("clave", PasswordDialog.password);
		push(button(access, "Aceptar"));

		// Accept wrote settingsBits and applied them, so both widgets are already disabled.
		assertFalse(EditorLayout.actionTool.menu.getItem(0).isEnabled());
		assertFalse(EditorLayout.commentButton.isEnabled());
		click(EditorLayout.actionTool);
		choose(EditorLayout.actionTool.menu, 0);
		// Picking the disabled entry leaves the tool mode at 0, so the click on the block must
		// open no lights dialog.
		assertEquals(0, EditorLayout.selectedToolMode);
		click(block(2));
		idle();
		for (Window w : Window.getWindows()) {
			assertFalse(w instanceof LightsDialog && w.isVisible());
		}

		edt(() -> BlockGenerator.saveSettings());
		assertTrue(new String(Files.readAllBytes(settings().toPath()), "UTF-8").contains("clave"));
		// With settingsBits null, loadSettings turns everything back on; loadAllSettings then
		// reads the file, and the second loadSettings applies the restored bits, which shows that
		// the state came from the file.
		ToolAccessDialog.settingsBits = null;
		PasswordDialog.password = "";
		edt(() -> {
			ToolAccessDialog.loadSettings();
			BlockGenerator.loadAllSettings();
			ToolAccessDialog.loadSettings();
		});
		assertEquals("clave", PasswordDialog.password);
		assertFalse(EditorLayout.actionTool.menu.getItem(0).isEnabled());

		// a right password once, then a later prompt closed by its close box refuses
		click(EditorLayout.settingsButton);
		typePassword("clave");
		push(button(accessWindow(), "Aceptar"));
		click(EditorLayout.settingsButton);
		final PasswordDialog prompt = window(PasswordDialog.class);
		// A WINDOW_CLOSING event stands for the close box; afterwards no access window may be
		// visible.
		edt(() -> prompt.dispatchEvent(new WindowEvent(prompt, WindowEvent.WINDOW_CLOSING)));
		idle();
		for (Window w : Window.getWindows()) {
			assertFalse(w instanceof JDialog && w.isVisible() && "Configurar acceso".equals(((JDialog) w).getTitle()));
		}
	}

	/** Each box names its tool, and the choice holds after a language switch. */
	@Test
	public void boxesNameTheirToolAndHoldAfterALanguageSwitch() throws Exception {
		// Reset first, because the other test can leave the password changed and JUnit fixes no
		// test order.
		PasswordDialog.password = "";
		click(EditorLayout.settingsButton);
		typePassword("");
		JDialog access = accessWindow();
		// Both the condition and action tools have a "Sonido" entry, and the tool prefix tells
		// their boxes apart.
		assertNotNull(button(access, "Comprobar una condición: Sonido"));
		edt(() -> button(access, "Realizar una acción: Sonido").setSelected(false));
		push(button(access, "Aceptar"));
		click(EditorLayout.flagButton);
		choose(EditorLayout.languageSelector, 1);
		try {
			assertEquals("Sound", EditorLayout.actionTool.menu.getItem(1).label);
			assertFalse(EditorLayout.actionTool.menu.getItem(1).isEnabled());
		} finally {
			click(EditorLayout.flagButton);
			choose(EditorLayout.languageSelector, 0);
		}
	}
}
