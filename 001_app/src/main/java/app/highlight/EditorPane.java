/*
 * Paints one number per document line, each beside that line's on-screen position in the text
 * pane, over a light grey background. refreshLayout sizes the gutter to the digits of the highest
 * line number and to the pane's height. Each insert into or removal from the pane's document
 * queues a ScrollTracker for a later event.
 */
package app.highlight;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;

/**
 * Line-number gutter of the code window, the row header of the text pane's scroll pane.
 */
@SuppressWarnings("serial")
final class EditorPane extends JComponent implements DocumentListener {

	final SyntaxTextPane pane;
	int lastY = -1;

	EditorPane(SyntaxTextPane pane) {
		this.pane = pane;
		setFont(pane.getFont());
		pane.getDocument().addDocumentListener(this);
		refreshLayout();
	}

	/**
	 * Width for the digits of the last line number, height of the text pane.
	 */
	final void refreshLayout() {
		int lines = pane.getDocument().getDefaultRootElement().getElementCount();
		// Example: 250 lines measure "250" plus 12 pixels, which leaves 6 to the left, matching
		// the drawing x, and 6 to the right.
		int width = getFontMetrics(getFont()).stringWidth(Integer.toString(lines)) + 12;
		// Taking the pane's preferred height lets the row header scroll the same length as the
		// text.
		setPreferredSize(new Dimension(width, pane.getPreferredSize().height));
		revalidate();
	}

	@Override
	protected final void paintComponent(Graphics g) {
		g.setColor(new Color(230, 230, 230));
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(Color.GRAY);
		g.setFont(getFont());
		Element root = pane.getDocument().getDefaultRootElement();
		int ascent = g.getFontMetrics().getAscent();
		for (int i = 0; i < root.getElementCount(); i++) {
			try {
				// The rectangle of each line's first character; it is null while the pane has no
				// layout, and such lines get no number.
				Rectangle line = pane.modelToView(root.getElement(i).getStartOffset());
				if (line != null) {
					// line.y is the top of the line, so adding the ascent puts the number's
					// baseline on the text's baseline.
					g.drawString(Integer.toString(i + 1), 6, line.y + ascent);
				}
			} catch (BadLocationException e) {
			}
		}
	}

	public final void insertUpdate(DocumentEvent e) {
		// Deferred to a later event, so it runs after the pane has handled the same change.
		SwingUtilities.invokeLater(new ScrollTracker(this));
	}

	public final void removeUpdate(DocumentEvent e) {
		SwingUtilities.invokeLater(new ScrollTracker(this));
	}

	/**
	 * Attribute changes leave the line count alone, so the gutter has nothing to update.
	 */
	public final void changedUpdate(DocumentEvent e) {
	}
}
