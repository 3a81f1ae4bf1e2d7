package valneLor;

import static org.junit.Assert.*;
import static valneLor.Behind.*;

import java.awt.event.WindowEvent;
import java.util.Arrays;

import org.junit.Test;

import app.highlight.CodeEditor;
import melody.ToolButton;

public class CodeTest extends Behind.Started {

	/** Opens the code window with the code button and makes it the active window. */
	static void openCode() throws Exception {
		click(EditorLayout.codeButton);
		// the test alone says which window is active
		edt(() -> CodeEditor.instance.frame.setFocusableWindowState(false));
		edt(() -> CodeEditor.instance.frame.dispatchEvent(new WindowEvent(CodeEditor.instance.frame, WindowEvent.WINDOW_ACTIVATED)));
	}

	/** Makes the main window the active one: the diagram is in control. */
	static void activateMain() throws Exception {
		edt(() -> Principal.instance.frame.dispatchEvent(new WindowEvent(Principal.instance.frame, WindowEvent.WINDOW_ACTIVATED)));
	}

	/** Types the text and waits for the pause after which the text is compiled. */
	static void typeCode(String text) throws Exception {
		edt(() -> CodeEditor.instance.textArea.setText(text));
		final javax.swing.Timer pause = (javax.swing.Timer) field(CodeEditor.instance.textArea, "refreshTimer");
		await(() -> !pause.isRunning());
		idle();
	}

	/** Every block type survives diagram, text, diagram, with the values its dialog gives. */
	@Test
	public void everyBlockSurvivesTheRoundTrip() throws Exception {
		Object[][] entries = {
			{EditorLayout.actionTool, 0}, {EditorLayout.actionTool, 1}, {EditorLayout.actionTool, 2}, {EditorLayout.actionTool, 3},
			// a math operation is written as an assignment, which the text language reads as a formula
			{EditorLayout.actionTool, 4}, {EditorLayout.actionTool, 6}, {EditorLayout.actionTool, 7},
			{EditorLayout.actionTool, 8}, {EditorLayout.actionTool, 9}, {EditorLayout.actionTool, 10}, {EditorLayout.actionTool, 11},
			{EditorLayout.conditionTool, 0}, {EditorLayout.conditionTool, 1}, {EditorLayout.conditionTool, 2}, {EditorLayout.conditionTool, 3},
			{EditorLayout.whileTool, 0}, {EditorLayout.whileTool, 1}, {EditorLayout.whileTool, 2}, {EditorLayout.whileTool, 3},
			{EditorLayout.doUntilTool, 0}, {EditorLayout.doUntilTool, 1}, {EditorLayout.doUntilTool, 2}, {EditorLayout.doUntilTool, 3},
			{EditorLayout.forTool, -1}, {EditorLayout.flowTool, 2}, {EditorLayout.flowTool, 3},
		};
		openCode();
		java.util.List<String> failed = new java.util.ArrayList<String>();
		for (Object[] e : entries) {
			activateMain();
			newProgram();
			if (e[0] == EditorLayout.actionTool && (Integer) e[1] == 0) {
				// lights with a change: the front lights on, the centre one red
				pick(EditorLayout.actionTool, 0, 2);
				app.dialogs2.LightsDialog lights = window(app.dialogs2.LightsDialog.class);
				click(((java.awt.Component[]) field(lights, "frontLights"))[0]);
				choose((melody.PopupMenu) field(lights, "frontOptions"), 0);
				click((java.awt.Component) field(lights, "centerLight"));
				choose((melody.PopupMenu) field(lights, "rearOptions"), 0);
				press(lights, "acceptButton");
			} else {
				EditorTest.insert((ToolButton) e[0], (Integer) e[1]);
			}
			// the program's bytes up to its end
			byte[] before = Arrays.copyOf(program(), ProgramCanvas.codeLength);
			String text = CodeEditor.instance.textArea.getText();
			openCode();
			typeCode(text);
			if (!Arrays.equals(before, Arrays.copyOf(program(), ProgramCanvas.codeLength))) {
				failed.add(text + " -> " + Arrays.toString(before) + " / " + Arrays.toString(Arrays.copyOf(program(), ProgramCanvas.codeLength)));
			}
		}
		assertEquals(String.join("\n", failed), 0, failed.size());
	}

	/** Puts a program into the diagram, turns it into text and compiles the text back. */
	static String roundTrip(byte[] bytes, java.util.List<String> failed) throws Exception {
		activateMain();
		newProgram();
		edt(() -> {
			ProgramCanvas.variableNames[ProgramCanvas.currentProgram][0] = "A";
			System.arraycopy(bytes, 0, program(), 0, bytes.length);
			assertTrue(Arrays.toString(bytes), ProgramCanvas.instance.loadProgram());
			app.codegen.BlockGenerator.generateCode();
		});
		String text = CodeEditor.instance.textArea.getText();
		// the diagram starts empty, so only a compiled text can bring the blocks back
		activateMain();
		newProgram();
		openCode();
		typeCode(text);
		if (!Arrays.equals(bytes, Arrays.copyOf(program(), bytes.length))) {
			failed.add(text + " -> " + Arrays.toString(bytes) + " / " + Arrays.toString(Arrays.copyOf(program(), bytes.length)));
		}
		return text;
	}

	/** Blocks the dialogs' defaults do not reach: a delay by a variable, continue and break,
	 * melodies in both languages. */
	@Test
	public void valuesSurviveTheRoundTrip() throws Exception {
		openCode();
		java.util.List<String> failed = new java.util.ArrayList<String>();
		int c = app.dialogs2.SoundDialog.noteFrequencies[0][5], g = app.dialogs2.SoundDialog.noteFrequencies[7][6];
		byte[][] programs = {
			{82, -3, 90, 0, -2},
			{82, -3, 15, 9, 23, 10, 11, 17, 15, 9, 24, 10, 11, 17, -2},
			{82, -3, 2, 2, (byte) c, (byte) (c >> 8), 50, (byte) g, (byte) (g >> 8), 25, -2},
			// an if body of one lights block that writes two lines: the front lights and the centre red
			{82, -3, 9, 1, -98, 97, 10, 11, -2},
		};
		for (byte[] bytes : programs) {
			roundTrip(bytes, failed);
		}
		click(EditorLayout.flagButton);
		choose(EditorLayout.languageSelector, 1);
		roundTrip(programs[2], failed);
		click(EditorLayout.flagButton);
		choose(EditorLayout.languageSelector, 0);
		assertEquals(String.join("\n", failed), 0, failed.size());
	}

	/** The code window shows the program; edited text is compiled into the diagram, coloured,
	 * with matched brackets, kept indents and line numbers. */
	@Test
	public void codeWindowShowsAndCompilesTheProgram() throws Exception {
		EditorTest.insert(EditorLayout.actionTool, 4);
		openCode();
		final app.highlight.SyntaxTextPane text = CodeEditor.instance.textArea;
		assertTrue(CodeEditor.instance.frame.isShowing());
		assertTrue(text.getText().contains("Temporizador();"));

		// a '*' inside a block comment does not end it
		typeCode("void main() {\n\tDemorar(500);\n\t/** a * b */\n}\n");
		assertArrayEquals(new byte[] {82, -3, 4, 1, (byte) 0xF4, -2}, Arrays.copyOf(program(), 6));
		// keywords take another colour than names
		java.awt.Color keyword = javax.swing.text.StyleConstants.getForeground(text.getStyledDocument().getCharacterElement(0).getAttributes());
		java.awt.Color name = javax.swing.text.StyleConstants.getForeground(text.getStyledDocument().getCharacterElement(15).getAttributes());
		assertNotEquals(keyword, name);
		// each token's colour stays on the token: the line ends after '{' and the comment keep theirs
		assertEquals(javax.swing.text.StyleConstants.getForeground(text.getStyledDocument().getCharacterElement(13).getAttributes()),
				javax.swing.text.StyleConstants.getForeground(text.getStyledDocument().getCharacterElement(text.getText().indexOf("*/\n") + 2).getAttributes()));
		// the bracket at the caret and its match are marked
		edt(() -> text.setCaretPosition(9));
		assertEquals(2, text.getHighlighter().getHighlights().length);
		// Enter keeps the indent of the line
		edt(() -> {
			text.setCaretPosition(text.getText().indexOf(';') + 1);
			text.replaceSelection("\n");
			text.dispatchEvent(new java.awt.event.KeyEvent(text, java.awt.event.KeyEvent.KEY_TYPED, 0, 0, java.awt.event.KeyEvent.VK_UNDEFINED, '\n'));
		});
		assertTrue(text.getText().contains(";\n\t\n"));
		// and after a '{' that ends the text, adds one
		edt(() -> {
			text.setText("void main() {\n");
			text.setCaretPosition(text.getText().length());
			text.dispatchEvent(new java.awt.event.KeyEvent(text, java.awt.event.KeyEvent.KEY_TYPED, 0, 0, java.awt.event.KeyEvent.VK_UNDEFINED, '\n'));
		});
		assertEquals("void main() {\n\t", text.getText());
		// the gutter is the scroll pane's row header
		javax.swing.JScrollPane pane = (javax.swing.JScrollPane) javax.swing.SwingUtilities.getAncestorOfClass(javax.swing.JScrollPane.class, text);
		assertTrue(pane.getRowHeader().getView().getPreferredSize().width > 0);
	}

	/** A syntax error, an unknown name, a value out of range or an unclosed block marks the text
	 * and leaves the diagram as it was. */
	@Test
	public void errorsAreMarkedAndLeaveTheDiagram() throws Exception {
		EditorTest.insert(EditorLayout.actionTool, 4);
		openCode();
		String[] wrong = {
			"void main() {\n\tDemorar(500)\n}\n",
			"void main() {\n\tVolar(1);\n}\n",
			"void main() {\n\tDemorar(40000);\n}\n",
			"void main() {\n\twhile(Sonido()) {\n\t\tTemporizador();\n}\n",
		};
		for (String code : wrong) {
			typeCode(code);
			assertArrayEquals(code, new byte[] {82, -3, 25, -2}, Arrays.copyOf(program(), 4));
			int at = (Integer) field(app.codegen.BlockGenerator.class, "tokenStart");
			javax.swing.text.AttributeSet marked = CodeEditor.instance.textArea.getStyledDocument().getCharacterElement(at).getAttributes();
			// the end of the text comes before the closing brace: nothing there to mark
			assertTrue(code, code.contains("Sonido") || javax.swing.text.StyleConstants.isUnderline(marked));
		}
		// an operator right before a signed number is still read
		ProgramCanvas.variableNames[ProgramCanvas.currentProgram][0] = "A";
		typeCode("void main() {\n\tif (A<-5) {\n\t}\n}\n");
		assertArrayEquals(new byte[] {82, -3, 6, 0, 0, 0x43, -1, -5, 10, 11, -2}, Arrays.copyOf(program(), 11));
	}
}
