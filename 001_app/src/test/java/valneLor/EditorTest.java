package valneLor;

import static org.junit.Assert.*;
import static valneLor.Behind.*;

import org.junit.Test;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import javax.swing.JTextField;

import app.codegen.BlockGenerator;
import app.dialogs2.BaseDialog;
import app.dialogs2.CommentDialog;
import app.dialogs2.DelayDialog;
import app.ui.TextLabel;
import melody.ToolButton;

public class EditorTest extends Behind.Started {

	/** Inserts the block of a tool entry on the wire above the end block, answering its dialog. */
	static void insert(ToolButton tool, int entry) throws Exception {
		int end = 2;
		while (program()[end] != -2) {
			end += ProgramCanvas.instructionLength(end);
		}
		insertAt(end, tool, entry);
	}

	/** Inserts the block of a tool entry on the wire above the block at index. */
	static void insertAt(int index, ToolButton tool, int entry) throws Exception {
		pick(tool, entry, index);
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

	/** Every tool entry inserts its block, with the closing blocks of compound ones. */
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
			if (e[0] == EditorLayout.actionTool && (Integer) e[1] == 0) {
				// the lights dialog's defaults change nothing: AND with every bit, XOR with none
				assertArrayEquals(new byte[] {1, -1, 0}, Arrays.copyOfRange(program(), 2, 5));
			}
		}
	}

	static File temp(String name) throws Exception {
		File dir = new File(System.getProperty("java.io.tmpdir"), "editortest");
		dir.mkdirs();
		File f = new File(dir, name);
		f.delete();
		return f;
	}

	/** Clicking a block opens its dialog with its values; OK replaces exactly that block and
	 * the diagram follows. */
	@Test
	public void editsABlockInItsDialog() throws Exception {
		insert(EditorLayout.actionTool, 3);
		insert(EditorLayout.actionTool, 0);
		click(block(2), 10, 10, MouseEvent.BUTTON1);
		DelayDialog dialog = window(DelayDialog.class);
		assertEquals("1.0", dialog.valueBox.getEditor().getItem());
		type(dialog.valueBox, "2.5");
		press(dialog, "acceptButton");
		assertArrayEquals(new byte[] {82, -3, 4, 9, (byte) 0xC4, 1, -1, 0, -2}, Arrays.copyOf(program(), 9));
		// a variable takes 2 bytes instead of 3: the block after it moves up and opens its own dialog
		click(block(2), 10, 10, MouseEvent.BUTTON1);
		type(window(DelayDialog.class).valueBox, "T");
		press(window(DelayDialog.class), "acceptButton");
		assertEquals(0x5A, program()[2]);
		click(block(4), 10, 10, MouseEvent.BUTTON1);
		press(window(app.dialogs2.LightsDialog.class), "cancelButton");
	}

	/** Inserts a formula block above the block at index through its dialog. */
	static void formula(int index, String target, String text) throws Exception {
		pick(EditorLayout.actionTool, 6, index);
		app.dialogs2.FormulaDialog dialog = window(app.dialogs2.FormulaDialog.class);
		type(dialog.targetCombo, target);
		type((javax.swing.text.JTextComponent) field(dialog, "formulaField"), text);
		press(dialog, "acceptButton");
	}

	/** A formula leaves the variables of earlier blocks their names. */
	@Test
	public void aFormulaKeepsTheVariablesOfEarlierBlocks() throws Exception {
		pick(EditorLayout.actionTool, 5, 2);
		final app.dialogs2.MathOperationDialog operation = window(app.dialogs2.MathOperationDialog.class);
		type(operation.targetCombo, "SUMA");
		type(operation.operand1Combo, "7");
		edt(() -> operation.operatorCombo.setSelectedIndex(3));
		type(operation.operand2Combo, "DIST");
		press(operation, "acceptButton");
		formula(2, "RES", "(A + 3) * B");
		assertEquals("SUMA", EditorLayout.getVariableName((byte) 0));
		assertEquals("DIST", EditorLayout.getVariableName((byte) 1));
	}

	/** A formula with brackets opens again as it was written. */
	@Test
	public void aFormulaWithBracketsReadsBack() throws Exception {
		formula(2, "RES", "(A + 3) * B");
		click(block(2), 10, 10, MouseEvent.BUTTON1);
		app.dialogs2.FormulaDialog dialog = window(app.dialogs2.FormulaDialog.class);
		assertEquals("(A+3)*B", ((JTextField) field(dialog, "formulaField")).getText());
		press(dialog, "cancelButton");
	}

	/** An edit in the first seconds, while the simulator is built, before its variable window. */
	@Test
	public void editsWhileTheSimulatorIsBuilt() throws Exception {
		insert(EditorLayout.actionTool, 3);
		app.robot.MemoryView view = app.robot.MemoryView.variables;
		app.robot.MemoryView.variables = null;
		try {
			click(block(2), 10, 10, MouseEvent.BUTTON1);
			press(window(DelayDialog.class), "acceptButton");
			// the diagram is laid out again: the block hangs under the start block
			assertSame(ProgramCanvas.getStartBlock(), block(2).topNeighbor);
		} finally {
			app.robot.MemoryView.variables = view;
		}
	}

	/** The block menu deletes; copy and cut take blocks that a click on a wire pastes. */
	@Test
	public void deletesCutsCopiesAndPastes() throws Exception {
		insert(EditorLayout.actionTool, 4);
		insert(EditorLayout.actionTool, 11);
		click(block(2), 10, 10, MouseEvent.BUTTON3);
		choose((melody.PopupMenu) field(ProgramCanvas.instance, "contextMenu"), 0);
		assertArrayEquals(new byte[] {82, -3, -120, 0, -2}, Arrays.copyOf(program(), 5));

		click(EditorLayout.copyButton);
		click(block(2), 10, 10, MouseEvent.BUTTON1);
		assertEquals(-124, EditorLayout.selectedToolMode);
		clickWire(4);
		assertArrayEquals(new byte[] {82, -3, -120, 0, -120, 0, -2}, Arrays.copyOf(program(), 7));

		click(EditorLayout.cutButton);
		click(block(2), 10, 10, MouseEvent.BUTTON1);
		assertArrayEquals(new byte[] {82, -3, -120, 0, -2}, Arrays.copyOf(program(), 5));
		clickWire(4);
		assertArrayEquals(new byte[] {82, -3, -120, 0, -120, 0, -2}, Arrays.copyOf(program(), 7));
	}

	/** The comment mode adds a comment where clicked; a click edits it, a right click deletes it. */
	@Test
	public void addsEditsAndDeletesComments() throws Exception {
		click(EditorLayout.commentButton);
		click(ProgramCanvas.instance, 300, 400, MouseEvent.BUTTON1);
		CommentDialog dialog = window(CommentDialog.class);
		type((javax.swing.text.JTextComponent) field(dialog, "textArea"), "Hola");
		press(dialog, "okButton");
		TextLabel comment = (TextLabel) ProgramCanvas.commentLabels.get(0);
		assertEquals("Hola", comment.getText());
		assertTrue(comment.isShowing());

		click(comment, 2, 2, MouseEvent.BUTTON1);
		type((javax.swing.text.JTextComponent) field(window(CommentDialog.class), "textArea"), "Adios");
		press(window(CommentDialog.class), "okButton");
		assertEquals("Adios", comment.getText());

		click(comment, 2, 2, MouseEvent.BUTTON3);
		assertFalse(ProgramCanvas.commentLabels.contains(comment));
	}

	/** Undo and redo step through the program's frames. */
	@Test
	public void undoesAndRedoes() throws Exception {
		insert(EditorLayout.actionTool, 4);
		assertTrue(EditorLayout.undoButton.isEnabled());
		click(EditorLayout.undoButton);
		assertEquals(-2, program()[2]);
		assertTrue(EditorLayout.redoButton.isEnabled());
		click(EditorLayout.redoButton);
		assertEquals(25, program()[2]);
		assertFalse(EditorLayout.redoButton.isEnabled());
	}

	/** The fold button of a compound block folds and unfolds it. */
	@Test
	public void foldsAndUnfoldsACompoundBlock() throws Exception {
		insert(EditorLayout.whileTool, 3);
		insertAt(3, EditorLayout.actionTool, 4);
		int unfolded = ProgramCanvas.instance.getComponentCount();
		click(block(2), 5, block(2).getHeight() - 5, MouseEvent.BUTTON1);
		assertTrue(ProgramCanvas.instance.getComponentCount() < unfolded);
		click(block(2), 5, block(2).getHeight() - 5, MouseEvent.BUTTON1);
		assertEquals(unfolded, ProgramCanvas.instance.getComponentCount());
	}

	/** The wheel zooms, a drag pans, the reset button restores the layout. */
	@Test
	public void zoomsPansAndResetsTheView() throws Exception {
		final ProgramCanvas canvas = ProgramCanvas.instance;
		edt(() -> canvas.dispatchEvent(new java.awt.event.MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL,
				System.currentTimeMillis(), 0, 400, 300, 0, false, java.awt.event.MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 3)));
		assertTrue(app.ui.DiagramBlock.scale < 1.0);
		int x = ProgramCanvas.getStartBlock().getX();
		edt(() -> {
			canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, 400, 300, 1, false, MouseEvent.BUTTON1));
			canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, 450, 300, 1, false, MouseEvent.BUTTON1));
			canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, 0, 0, 450, 300, 1, false, MouseEvent.BUTTON1));
		});
		assertEquals(x + 50, ProgramCanvas.getStartBlock().getX());
		click(EditorLayout.resetLayoutButton);
		assertEquals(1.0, app.ui.DiagramBlock.scale, 0.0);

		final app.ui.FlatImageButton zoom = canvas.zoomButton;
		edt(() -> {
			zoom.dispatchEvent(new MouseEvent(zoom, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, 205, 5, 1, false, MouseEvent.BUTTON1));
			zoom.dispatchEvent(new MouseEvent(zoom, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
		});
		assertEquals(0.5, app.ui.DiagramBlock.scale, 0.01);

		click(canvas.splitButton);
		java.awt.Rectangle screen = EditorLayout.maximumWindowBounds;
		assertEquals(screen.width / 2, Principal.instance.frame.getWidth());
		assertTrue(app.robot.Game.instance.frame.isShowing());
		assertEquals(screen.x + screen.width / 2, app.robot.Game.instance.frame.getX());
	}

	/** The diagram picture is written to the file the chooser names, in each format. */
	@Test
	public void exportsTheDiagramPicture() throws Exception {
		for (final String format : new String[] {"PNG", "JPG", "BMP"}) {
			final File file = temp("diagrama." + format.toLowerCase());
			click(EditorLayout.captureDiagramButton);
			final javax.swing.JFileChooser chooser = chooser();
			edt(() -> {
				for (javax.swing.filechooser.FileFilter f : chooser.getChoosableFileFilters()) {
					if (f.getDescription().endsWith(" " + format)) {
						chooser.setFileFilter(f);
					}
				}
			});
			chooseFile(file);
			java.awt.image.BufferedImage picture = javax.imageio.ImageIO.read(file);
			assertEquals(format, ProgramCanvas.getStartBlock().getWidth(), picture.getWidth());
		}
	}

	/** Save as names the file and clears the modified mark; open reads it back. */
	@Test
	public void savesAndOpensAProgram() throws Exception {
		File file = temp("prueba.robix");
		insert(EditorLayout.actionTool, 4);
		click(EditorLayout.commentButton);
		click(ProgramCanvas.instance, 300, 400, MouseEvent.BUTTON1);
		type((javax.swing.text.JTextComponent) field(window(CommentDialog.class), "textArea"), "Nota");
		press(window(CommentDialog.class), "okButton");
		assertTrue(Principal.instance.frame.getTitle().contains(")*"));
		click(EditorLayout.saveAsButton);
		chooseFile(new File(file.getParent(), "prueba"));
		assertTrue(file.isFile());
		assertTrue(Principal.instance.frame.getTitle().contains("prueba.robix"));
		assertFalse(Principal.instance.frame.getTitle().contains(")*"));

		newProgram();
		click(EditorLayout.openFileButton);
		chooseFile(file);
		assertArrayEquals(new byte[] {82, -3, 25, -2}, Arrays.copyOf(program(), 4));
		assertEquals("Nota", ((TextLabel) ProgramCanvas.commentLabels.get(0)).getText());
	}

	/** A 2.0 file is read with its conversion of operands and math operations. */
	@Test
	public void opensTheOldFormatWithItsConversion() throws Exception {
		File file = temp("viejo.robi");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		byte[] memory = new byte[980];
		byte[] old = {82, -3, 5, 1, 0x01, 9, 4, 3, 58, (byte) 0x80, 0, -2};
		System.arraycopy(old, 0, memory, 0, old.length);
		out.write(memory);
		for (int i = 0; i < 50; i++) {
			out.write(i == 2 ? new byte[] {'V', 0} : new byte[2]);
			out.write(new byte[38]);
		}
		out.write(new byte[980 * 80]);
		out.close();
		click(EditorLayout.openFileButton);
		chooseFile(file);
		assertArrayEquals(new byte[] {82, -3, 5, 1, 1, 0, 0x41, 9, 4, 3, 2, 0x40, 0, -2}, Arrays.copyOf(program(), 14));
		assertEquals("V", ProgramCanvas.variableNames[ProgramCanvas.currentProgram][2]);
	}

	/** New asks to save a modified program; back keeps it, no drops it. */
	@Test
	public void newAsksToSaveAModifiedProgram() throws Exception {
		insert(EditorLayout.actionTool, 4);
		click(EditorLayout.newFileButton);
		answer("backButton");
		assertEquals(25, program()[2]);
		click(EditorLayout.newFileButton);
		answer("noButton");
		assertEquals(-2, program()[2]);
	}

	/** Files dropped on the canvas open by kind: a program, and a track in the simulator. */
	@Test
	public void opensDroppedFilesByKind() throws Exception {
		File file = temp("soltado.robix");
		insert(EditorLayout.actionTool, 4);
		EditorLayout.filePath = file.getPath();
		edt(() -> BlockGenerator.saveProgram());
		newProgram();
		drop(file);
		assertEquals(25, program()[2]);

		File track = temp("soltada.pista");
		app.robot.Game.instance.scene.fileName = track.getPath();
		edt(() -> BlockGenerator.saveTrack());
		app.robot.Game.instance.scene.fileName = "";
		drop(track);
		assertTrue(app.robot.Game.instance.frame.isShowing());
		assertEquals(track.getPath(), app.robot.Game.instance.scene.fileName);
	}

	static void drop(File file) throws Exception {
		edt(() -> ProgramCanvas.instance.filesDropped(new File[] {file}));
	}

	/** A program file is refused, leaving a new program, without its header, end, or with a label twice. */
	@Test
	public void refusesInvalidPrograms() throws Exception {
		byte[][] programs = {{80, -3, -2}, {82, -3, 25, 0}, {82, -3, 50, 51, 50, -2}};
		for (byte[] bytes : programs) {
			File file = temp("malo.robix");
			DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
			out.write(Arrays.copyOf(bytes, 980));
			out.writeInt(50);
			for (int i = 0; i < 50; i++) {
				out.writeInt(0);
			}
			out.writeInt(980);
			for (int i = 0; i < 980; i++) {
				out.writeInt(0);
			}
			out.close();
			insert(EditorLayout.actionTool, 4);
			ProgramCanvas.modified[ProgramCanvas.currentProgram] = false;
			drop(file);
			assertArrayEquals(new byte[] {82, -3, -2}, Arrays.copyOf(program(), 3));
			assertEquals("ERROR: El programa está dañado.", ProgramCanvas.disconnectedLabel.getText());
		}
		File file = temp("vacio.robix");
		new FileOutputStream(file).close();
		drop(file);
		assertEquals("ERROR: No se pudo abrir el programa.", ProgramCanvas.disconnectedLabel.getText());
	}

	/** Invalid input keeps Accept disabled: an empty name, a number out of range, a reserved name. */
	@Test
	public void invalidInputKeepsAcceptDisabled() throws Exception {
		pick(EditorLayout.actionTool, 9, 2);
		BaseDialog read = window(app.dialogs2.ReadVariableDialog.class);
		javax.swing.JComboBox<?> name = (javax.swing.JComboBox<?>) field(read, "comboBox");
		type(name, "");
		assertFalse(read.acceptButton.isEnabled());
		type(name, "LUZ");
		assertFalse(read.acceptButton.isEnabled());
		type(name, "9A");
		assertFalse(read.acceptButton.isEnabled());
		type(name, "CUENTA");
		assertTrue(read.acceptButton.isEnabled());
		press(read, "cancelButton");

		pick(EditorLayout.actionTool, 3, 2);
		DelayDialog delay = window(DelayDialog.class);
		type(delay.valueBox, "40");
		assertFalse(delay.acceptButton.isEnabled());
		type(delay.valueBox, "");
		assertFalse(delay.acceptButton.isEnabled());
		press(delay, "cancelButton");
		assertEquals(-2, program()[2]);
	}

	/** Variable names: reserved readings, the same slot for the same name, and 50 slots at most. */
	@Test
	public void namesVariablesInFiftySlots() throws Exception {
		assertEquals(-56, EditorLayout.getVariableId("luz"));
		assertEquals(-1, EditorLayout.getVariableId("1X"));
		byte first = EditorLayout.getVariableId("A0");
		assertEquals(first, EditorLayout.getVariableId("a0"));
		for (int i = 1; i < 50; i++) {
			EditorLayout.getVariableId("A" + i);
		}
		assertEquals(-1, EditorLayout.getVariableId("OTRA"));
		assertEquals("A49", EditorLayout.getVariableName((byte) 49));
	}

	/** Cutting a compound block takes its closing blocks along, and paste puts them back whole. */
	@Test
	public void cutsACompoundBlockWithItsEnd() throws Exception {
		insert(EditorLayout.conditionTool, 3);
		insertAt(3, EditorLayout.actionTool, 4);
		insert(EditorLayout.actionTool, 11);
		click(EditorLayout.cutButton);
		click(block(2), 10, 10, MouseEvent.BUTTON1);
		assertArrayEquals(new byte[] {82, -3, -120, 0, -2}, Arrays.copyOf(program(), 5));
		clickWire(4);
		assertArrayEquals(new byte[] {82, -3, -120, 0, 9, 25, 10, 11, -2}, Arrays.copyOf(program(), 9));

		// a first branch that ends in a break still takes the second branch and the end along
		edt(() -> {
			System.arraycopy(new byte[] {82, -3, 15, 9, 24, 10, 25, 11, 17, -2}, 0, program(), 0, 10);
			assertTrue(ProgramCanvas.instance.loadProgram());
		});
		click(EditorLayout.cutButton);
		click(block(3), 10, 10, MouseEvent.BUTTON1);
		assertArrayEquals(new byte[] {82, -3, 15, 17, -2}, Arrays.copyOf(program(), 5));
	}

	/** In copy mode a rubber band drawn over blocks copies them. */
	@Test
	public void copiesTheBlocksInARubberBand() throws Exception {
		insert(EditorLayout.actionTool, 4);
		insert(EditorLayout.actionTool, 4);
		click(EditorLayout.copyButton);
		final ProgramCanvas canvas = ProgramCanvas.instance;
		final java.awt.Rectangle from = block(2).getBounds(), to = block(3).getBounds();
		edt(() -> {
			canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, from.x - 40, from.y + 5, 1, false, MouseEvent.BUTTON1));
			canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(), MouseEvent.BUTTON1_DOWN_MASK, to.x + to.width + 40, to.y + to.height - 5, 1, false, MouseEvent.BUTTON1));
			canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, to.x + to.width + 40, to.y + to.height - 5, 1, false, MouseEvent.BUTTON1));
		});
		assertEquals(-124, EditorLayout.selectedToolMode);
		clickWire(4);
		assertArrayEquals(new byte[] {82, -3, 25, 25, 25, 25, -2}, Arrays.copyOf(program(), 7));
	}
}
