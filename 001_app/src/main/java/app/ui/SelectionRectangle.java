/*
 * Fills the whole component, then strokes an outline drawn inward by half the stroke width, with
 * the colours and stroke that BorderedComponent holds.
 */
package app.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

/**
 * Rubber band rectangle: filled, and outlined inside its bounds.
 */
@SuppressWarnings("serial")
public final class SelectionRectangle extends BorderedComponent {

	public SelectionRectangle(Color outlineColor, float strokeWidth, Color fillColor) {
		super(outlineColor, strokeWidth, fillColor);
	}

	@Override
	public final void paintComponent(Graphics g_) {
		Graphics2D g = (Graphics2D)g_;
		// Example: stroke 4 gives inset 2, so a 100x50 component gets a 95x45 outline from (2,2)
		// and the centred stroke stays inside the bounds.
		int inset = (int)(strokeWidth / 2);
		g.setColor(fillColor);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setStroke(stroke);
		g.setColor(outlineColor);
		g.drawRect(inset, inset, getWidth() - 2 * inset - 1, getHeight() - 2 * inset - 1);
	}
}
