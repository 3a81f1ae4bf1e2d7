/*
 * Keeps one code window, created on first use, whose text pane fills a null-layout panel and
 * follows its size. show hands control to the diagram by clearing BlockGenerator.codeWindowActive
 * before it shows the frame and regenerates the code. Activating the window sets the flag again,
 * so edits made there take over.
 */
package app.highlight;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;

import app.codegen.BlockGenerator;
import app.codegen.Language;
import valneLor.EditorLayout;

/**
 * The code window: the program as text. While it is the active window, the code is in control
 * and edits are compiled back into the diagram.
 */
public final class CodeEditor {

	public static CodeEditor instance;
	public JFrame frame;
	public SyntaxTextPane textArea;

	private CodeEditor() {
		frame = new JFrame(Language.translate("Codigo"));
		final JPanel panel = new JPanel(null);
		frame.setContentPane(panel);
		frame.setSize(EditorLayout.scaleToScreen(600), EditorLayout.scaleToScreen(700));
		// The panel has not been laid out yet, so the pane starts at the panel's current size and
		// the resize listener below brings it to the real one.
		textArea = SyntaxTextPane.createInScrollPane(0, 0, panel.getWidth(), panel.getHeight(), panel);
		panel.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				textArea.resizeScrollPane(panel.getWidth(), panel.getHeight());
			}
		});
		frame.addWindowListener(new WindowAdapter() {
			public void windowActivated(WindowEvent e) {
				BlockGenerator.codeWindowActive = true;
			}
		});
	}

	public static void show() {
		if (instance == null) {
			instance = new CodeEditor();
			// Centred only when first created, so a later show keeps the place the user moved the
			// window to.
			instance.frame.setLocationRelativeTo(null);
		}
		// Cleared before the frame shows and the code is regenerated; windowActivated sets it back
		// once the frame really becomes the active window.
		BlockGenerator.codeWindowActive = false;
		instance.frame.setVisible(true);
		BlockGenerator.generateCode();
	}
}
