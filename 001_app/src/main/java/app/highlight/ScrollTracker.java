/*
 * Finds where the end of editor.pane's document appears on screen. When its y differs from
 * editor.lastY, it refreshes the layout, repaints and stores the new y, and it ignores
 * BadLocationException.
 */
package app.highlight;

import java.awt.Rectangle;

import javax.swing.text.BadLocationException;

final class ScrollTracker implements Runnable {
	
	private EditorPane editor;
	
	ScrollTracker(EditorPane editor) {
		this.editor = editor;
	}
	
	public final void run() {
		try {
			Rectangle caret;
			if(((caret = editor.pane.modelToView(editor.pane.getDocument().getLength())) != null) && (caret.y != editor.lastY)) {
				editor.refreshLayout();
				editor.repaint();
				editor.lastY = caret.y;
			}
		} catch (BadLocationException e) {
			
		}
	}

}
