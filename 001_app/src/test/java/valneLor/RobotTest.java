/*
 * Checks how the editor follows the robot link, with the robot's behaviour set through the static
 * fields of StandInRobot: attached, fault, battery, serial, program, memory and firmwareMinor.
 * attach flips the link and waits until the Program button agrees, so later steps see the new
 * state. The tests cover status texts, sending a program, refusal by an older firmware, loading
 * and saving the robot's memory, and the message for each kind of bad reply. Each test that
 * attaches the robot detaches it again before it ends.
 */
package valneLor;

import static org.junit.Assert.*;
import static valneLor.Behind.*;

import java.awt.TextField;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.codeminders.hidapi.StandInRobot;

import app.codegen.BlockGenerator;
import app.dialogs2.MessageDialog;
import app.dialogs2.RobotMemoryDialog;

public class RobotTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		// The settings file is deleted before start, so choices saved by other test classes do not
		// carry into this one.
		settings().delete();
		// The program must start with no robot, because the first test checks that the Program
		// button is off.
		StandInRobot.attached = false;
		Behind.start();
	}

	@Before
	public void fresh() throws Exception {
		// fault is reset before each test because the bad-reply test changes it.
		StandInRobot.fault = StandInRobot.WORKING;
		newProgram();
	}

	static void attach(boolean attached) throws Exception {
		StandInRobot.attached = attached;
		// The Program button is the sign that the link has been seen, so waiting on it orders the
		// change before the next checks.
		await(() -> EditorLayout.programButton.isEnabled() == attached);
		idle();
	}

	/** The poll thread reports the robot; battery, buttons and the serial number follow it. */
	@Test
	public void linkStatusFollowsTheRobot() throws Exception {
		StandInRobot.battery = 75;
		assertFalse(EditorLayout.programButton.isEnabled());
		attach(true);
		assertTrue(EditorLayout.memoryButton.isEnabled());
		assertTrue(app.robot.Game.instance.runButton.isEnabled());
		assertEquals("El robot está conectado", ProgramCanvas.disconnectedLabel.getText());
		await(() -> EditorLayout.statusLabel.getText().equals("Carga: 75%"));
		assertTrue(EditorLayout.batteryIndicator.isVisible());

		// The click lands 2 pixels below a top edge found from the canvas height minus the logo
		// height minus 20, which is where the serial number is shown.
		int top = ProgramCanvas.instance.getHeight() - Principal.instance.logo.getHeight(null) - 20;
		edt(() -> ProgramCanvas.instance.dispatchEvent(new MouseEvent(ProgramCanvas.instance, MouseEvent.MOUSE_CLICKED, 0, 0, 12, top + 2, 1, false, MouseEvent.BUTTON1)));
		assertTrue((Boolean) field(ProgramCanvas.instance, "showSerial"));
		// The serial number is read back as the 11 bytes at offset 3 of BlockGenerator's data
		// buffer.
		assertEquals(StandInRobot.serial, new String(BlockGenerator.dataBuffer, 3, 11));
		// a serial text longer than a report holds is cut to fit, and the link stays free
		BlockGenerator.sendText("001AJ4A1234" + String.join("", java.util.Collections.nCopies(50, " ")));
		assertEquals("001AJ4A1234", StandInRobot.serial);
		assertFalse((Boolean) field(BlockGenerator.class, "busy"));

		attach(false);
		assertFalse(EditorLayout.memoryButton.isEnabled());
		assertEquals("Desconectado", EditorLayout.statusLabel.getText());
		assertEquals("El robot está desconectado", ProgramCanvas.disconnectedLabel.getText());
	}

	/** The Program button sends the program, which the robot then holds; an old firmware
	 * refuses melodies over 20 notes. */
	@Test
	public void programsTheRobot() throws Exception {
		EditorTest.insert(EditorLayout.actionTool, 4);
		EditorTest.insert(EditorLayout.actionTool, 11);
		attach(true);
		click(EditorLayout.programButton);
		int length = ProgramCanvas.codeLength;
		// Only the first codeLength bytes are compared, so anything past the program's end does
		// not count.
		assertArrayEquals(Arrays.copyOf(ProgramCanvas.opcodes[ProgramCanvas.currentProgram], length), Arrays.copyOf(StandInRobot.program, length));
		assertEquals("El robot se ha programado correctamente", ProgramCanvas.disconnectedLabel.getText());

		attach(false);
		// The firmware value is changed while detached and then the robot is reattached, so the
		// new link reads it.
		StandInRobot.firmwareMinor = 3;
		attach(true);
		// The robot's program is emptied so that a refused send leaves its length at 0.
		StandInRobot.program = new byte[0];
		edt(() -> {
			// The melody is 2 + 3 × 21 = 65 bytes: a leading 2, the note count 21, then three
			// bytes per note. 21 notes is one over the 20 the older firmware takes.
			byte[] melody = new byte[2 + 3 * 21];
			melody[0] = 2;
			melody[1] = 21;
			for (int i = 0; i < 21; i++) {
				melody[2 + 3 * i] = (byte) 0xB8;
				melody[3 + 3 * i] = 1;
				melody[4 + 3 * i] = 20;
			}
			System.arraycopy(melody, 0, ProgramCanvas.opcodes[ProgramCanvas.currentProgram], 2, melody.length);
			// The program is closed with the same -2 that ends the other programs written in these
			// tests.
			ProgramCanvas.opcodes[ProgramCanvas.currentProgram][2 + melody.length] = -2;
			ProgramCanvas.instance.loadProgram();
		});
		click(EditorLayout.programButton);
		assertTrue(window(MessageDialog.class).isVisible());
		press(window(MessageDialog.class), "firstButton");
		assertEquals(0, StandInRobot.program.length);
		// The firmware value is set back so that later tests can send programs.
		StandInRobot.firmwareMinor = 4;

		attach(false);
		assertFalse(EditorLayout.programButton.isEnabled());
		edt(() -> assertFalse(BlockGenerator.programDevice()));
		assertEquals("El robot no está conectado", BlockGenerator.statusMessage);
	}

	private static TextField[] cells() throws Exception {
		return (TextField[]) field(RobotMemoryDialog.instance, "cells");
	}

	/** The memory window loads the robot's 100 values and saves edited ones; a cell that is
	 * not a 16-bit number is saved as 0. */
	@Test
	public void memoryWindowLoadsAndSavesTheRobot() throws Exception {
		// Memory is read big-endian: 0x04 and 0xD2 make 0x04D2, which is 1234, the value the first
		// cell must show.
		StandInRobot.memory[0] = 0x04;
		StandInRobot.memory[1] = (byte) 0xD2;
		attach(true);
		click(EditorLayout.memoryButton);
		press(window(RobotMemoryDialog.class), "loadButton");
		press(window(MessageDialog.class), "firstButton");
		assertEquals("1234", cells()[0].getText());
		edt(() -> {
			cells()[1].setText("-5");
			cells()[2].setText("70000");
		});
		press(RobotMemoryDialog.instance, "saveButton");
		press(window(MessageDialog.class), "firstButton");
		// -5 is saved as the bytes 0xFF and 0xFB (shown as -1 and -5). 70000 does not fit in 16
		// bits, so it is saved as 0, 0.
		assertArrayEquals(new byte[] {0x04, (byte) 0xD2, -1, -5, 0, 0}, Arrays.copyOf(StandInRobot.memory, 6));
		assertEquals("0", cells()[2].getText());
		edt(() -> RobotMemoryDialog.instance.setVisible(false));
		attach(false);
	}

	/** A robot that gives no reply, an error reply or a wrong echo: each has its message. */
	@Test
	public void badRepliesHaveTheirMessages() throws Exception {
		attach(true);
		int[] faults = {StandInRobot.SILENT, StandInRobot.ERROR, StandInRobot.WRONG};
		String[] messages = {"El robot no responde", "El robot ha indicado un error", "La respuesta del robot no es válida"};
		for (int i = 0; i < faults.length; i++) {
			StandInRobot.fault = faults[i];
			boolean loaded = true;
			// Each load is tried up to 20 times while it still reports success or leaves no
			// message, and the last message is then compared.
			for (int tries = 0; tries < 20 && loaded; tries++) {
				// the poll thread may hold the link a moment: try again
				loaded = BlockGenerator.loadData(new byte[200]) || BlockGenerator.statusMessage.isEmpty();
			}
			assertEquals(messages[i], BlockGenerator.statusMessage);
		}
		StandInRobot.fault = StandInRobot.WORKING;
		attach(false);
	}
}
