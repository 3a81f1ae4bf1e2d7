/*
 * Starts the program from a prepared settings file and checks the main window, canvas, tool menus,
 * panels and status it builds. It then closes the program twice: cancelling the save prompt keeps
 * it open, and declining it exits with status 0 and writes the settings back.
 */
package valneLor;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

import app.codegen.BlockGenerator;
import app.robot.Game;
import app.ui.DiagramBlock;
import melody.ToolButton;

public class StartTest {

	/** Behind the licence check the main window starts with its parts, and closes. */
	@Test
	public void startsTheMainWindowAndClosesIt() throws Exception {
		// The settings are written before the start so that the stored folder can be checked as
		// the last directory.
		File config = Behind.settings();
		config.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(config);
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<robi url=\"\">\n<texto nombre=\"Directorio\">\n<t>\"/tmp/carpeta\"</t>\n</texto>\n</robi>\n");
		writer.close();

		// With attached false the HID manager lists no devices, and the status label is later
		// expected to read disconnected.
		com.codeminders.hidapi.StandInRobot.attached = false;
		Behind.start();

		assertTrue(Principal.instance.frame.isShowing());
		assertEquals("/tmp/carpeta", BlockGenerator.lastDirectory);
		int blocks = 0;
		for (java.awt.Component c : ProgramCanvas.instance.getComponents()) {
			if (c instanceof DiagramBlock) {
				blocks++;
			}
		}
		assertEquals(2, blocks);
		assertTrue(EditorLayout.diagramPanel.isShowing());
		assertEquals(6, EditorLayout.diagramPanel.getItemCount());
		ToolButton[] tools = {EditorLayout.actionTool, EditorLayout.conditionTool, EditorLayout.whileTool, EditorLayout.doUntilTool, EditorLayout.flowTool};
		// Expected menu sizes, in the same order as the tools above.
		int[] entries = {12, 4, 4, 4, 4};
		for (int i = 0; i < tools.length; i++) {
			assertEquals(entries[i], tools[i].menu.getItemCount());
		}
		assertEquals("Luces", EditorLayout.actionTool.menu.getItem(0).label);
		assertEquals(9, EditorLayout.leftPanel.getCount());
		assertEquals(8, EditorLayout.rightPanel.getCount());
		assertTrue(EditorLayout.leftPanel.getCard(0).isShowing());
		assertEquals("Desconectado", EditorLayout.statusLabel.getText());

		assertNotNull(Game.instance);

		Behind.trapExit();
		// Deleting the settings here means the final read passes only if closing writes them
		// again.
		config.delete();
		// A modified program asks to save; back cancels the close, no closes
		EditorTest.insert(EditorLayout.actionTool, 4);
		final JFrame frame = Principal.instance.frame;
		SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		Behind.answer("backButton");
		assertTrue(frame.isShowing());
		assertTrue(Behind.exits.isEmpty());
		SwingUtilities.invokeLater(() -> {
			try {
				frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			} catch (SecurityException e) {
			}
		});
		Behind.answer("noButton");
		// Clears any security manager before the assertions so that later code is not blocked by
		// it.
		System.setSecurityManager(null);
		assertEquals(java.util.Arrays.asList(0), Behind.exits);
		assertTrue(new String(Files.readAllBytes(config.toPath()), "UTF-8").contains("/tmp/carpeta"));
	}
}
