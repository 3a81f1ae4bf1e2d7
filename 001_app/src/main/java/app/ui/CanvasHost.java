/*
 * Swing component that hands all of its painting to a ComponentPainter, passing itself and the
 * paint context cast to Graphics2D.
 */
package app.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

@SuppressWarnings("serial")
public final class CanvasHost extends JComponent {

	private ComponentPainter painter;
	
	public CanvasHost(ComponentPainter painter) {
		super();
		this.painter = painter;
		// Starts as a 1 by 1 box at the origin until resized elsewhere.
		this.setBounds(0, 0, 1, 1);
	}

	@Override
	public final void paintComponent(Graphics g_) {
		Graphics2D g = (Graphics2D)g_;
		painter.paint((JComponent)this, g);
	}
	
}
