package valneLor;

import static org.junit.Assert.*;
import static valneLor.Behind.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.awt.Window;

import javax.swing.JTextField;

import app.codegen.BlockGenerator;
import app.dialogs2.BaseDialog;
import app.dialogs2.LightsDialog;
import melody.ToolButton;

public class EditorTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		Behind.start();
	}

	@Before
	public void newProgram() throws Exception {
		edt(new Step() {
			public void run() {
				ProgramCanvas.flags[ProgramCanvas.currentProgram] = false;
				BlockGenerator.newProgram();
			}
		});
	}

	private static byte[] program() {
		return ProgramCanvas.opcodes[ProgramCanvas.currentProgram];
	}

	/** J7: a tool menu entry and a click on a wire open the block's dialog; OK inserts it. */
	@Test
	public void insertsABlockFromAToolMenuEntry() throws Exception {
		click(EditorLayout.actionTool);
		choose(EditorLayout.actionTool.menu, 0);
		assertEquals(1, EditorLayout.selectedToolMode);
		clickWire(2);
		press(window(LightsDialog.class), "acceptButton");
		assertArrayEquals(new byte[] {82, -3, 1, -1, 0, -2}, java.util.Arrays.copyOf(program(), 6));
	}

	/** Inserts the block of a tool entry on the wire above the end block, answering its dialog. */
	static void insert(ToolButton tool, int entry) throws Exception {
		click(tool);
		if (entry >= 0) {
			choose(tool.menu, entry);
		}
		clickWire(2);
		for (Window w : Window.getWindows()) {
			if (w instanceof BaseDialog && w.isVisible()) {
				BaseDialog dialog = (BaseDialog) w;
				fill(dialog);
				assertTrue(dialog.acceptButton.isEnabled());
				press(dialog, "acceptButton");
			}
		}
	}

	/** Types "A" into every empty field of a dialog, a valid name or operand everywhere. */
	static void fill(java.awt.Container c) throws Exception {
		for (final java.awt.Component f : c.getComponents()) {
			if (f instanceof JTextField && ((JTextField) f).isEditable() && ((JTextField) f).getText().isEmpty()) {
				edt(new Step() {
					public void run() {
						((JTextField) f).setText("A");
					}
				});
			} else if (f instanceof java.awt.Container) {
				fill((java.awt.Container) f);
			}
		}
	}

	/** J7: every tool entry inserts its block, with the closing blocks of compound ones. */
	@Test
	public void everyToolEntryInsertsItsBlock() throws Exception {
		Object[][] entries = {
			{EditorLayout.actionTool, 0, new byte[] {1}}, {EditorLayout.actionTool, 1, new byte[] {2}},
			{EditorLayout.actionTool, 2, new byte[] {3}}, {EditorLayout.actionTool, 3, new byte[] {4}},
			{EditorLayout.actionTool, 4, new byte[] {25}}, {EditorLayout.actionTool, 5, new byte[] {5}},
			{EditorLayout.actionTool, 6, new byte[] {92}}, {EditorLayout.actionTool, 7, new byte[] {110}},
			{EditorLayout.actionTool, 8, new byte[] {110}}, {EditorLayout.actionTool, 9, new byte[] {-123}},
			{EditorLayout.actionTool, 10, new byte[] {-122}}, {EditorLayout.actionTool, 11, new byte[] {-120}},
			{EditorLayout.conditionTool, 0, new byte[] {6, 10, 11}}, {EditorLayout.conditionTool, 1, new byte[] {7, 10, 11}},
			{EditorLayout.conditionTool, 2, new byte[] {8, 10, 11}}, {EditorLayout.conditionTool, 3, new byte[] {9, 10, 11}},
			{EditorLayout.whileTool, 0, new byte[] {12, 17}}, {EditorLayout.whileTool, 1, new byte[] {13, 17}},
			{EditorLayout.whileTool, 2, new byte[] {14, 17}}, {EditorLayout.whileTool, 3, new byte[] {15, 17}},
			{EditorLayout.doUntilTool, 0, new byte[] {18, 19}}, {EditorLayout.doUntilTool, 1, new byte[] {18, 20}},
			{EditorLayout.doUntilTool, 2, new byte[] {18, 21}}, {EditorLayout.doUntilTool, 3, new byte[] {18, 22}},
			{EditorLayout.forTool, -1, new byte[] {16, 17}},
			{EditorLayout.flowTool, 2, new byte[] {50}}, {EditorLayout.flowTool, 3, new byte[] {60}},
		};
		for (Object[] e : entries) {
			newProgram();
			insert((ToolButton) e[0], (Integer) e[1]);
			byte[] expected = (byte[]) e[2];
			// the blocks follow one another, each as long as the program's rule says
			int at = 2;
			for (byte opcode : expected) {
				assertEquals("entry " + e[1] + " of " + ((ToolButton) e[0]).getToolTipText(), opcode, program()[at]);
				at += ProgramCanvas.instructionLength(at);
			}
			assertEquals(-2, program()[at]);
		}
	}
}
