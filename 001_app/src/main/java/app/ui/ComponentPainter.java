package app.ui;

import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * Draws the contents of a CanvasHost.
 */
public interface ComponentPainter {
	void paint(JComponent c, Graphics2D g);
}
