/*
 * Swing component that paints a filled, outlined triangle pointing right, left, up or down for
 * directions 0 to 3. Vertices are inset by half the stroke width so the outline stays inside the
 * bounds. The point arrays are reused on every paint.
 */
package app.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

@SuppressWarnings("serial")
public final class TriangleArrow extends BorderedComponent {

	/**
	 * Defaults to 0, which points right.
	 */
	private int direction;
	private int[] xPoints;
	private int[] yPoints;
	
	public TriangleArrow() {
		super();
		this.xPoints = new int[3];
		this.yPoints = new int[3];
	}
	public TriangleArrow(Color outlineColor, float strokeWidth, Color fillColor) {
		super(outlineColor, strokeWidth, fillColor);
		this.xPoints = new int[3];
		this.yPoints = new int[3];
	}
	
	/**
	 * Does not repaint; the new direction appears on the next paint.
	 */
	public final void setDirection(int direction) {this.direction = direction;}
	
	@Override
	public final void paintComponent(Graphics g_) {
		Graphics2D g = (Graphics2D)g_;
		switch (direction) {
		case 0:
			// Half the stroke is truncated, so a width of 3 insets by 1 pixel.
			this.xPoints[0] = (int)(this.strokeWidth / 2);
			this.yPoints[0] = (int)(this.strokeWidth / 2);
			this.xPoints[1] = (int)(this.strokeWidth / 2);
			this.yPoints[1] = (int)(this.getHeight() - this.strokeWidth / 2);
			this.xPoints[2] = (int)(this.getWidth() - this.strokeWidth / 2);
			// Apex at the right edge, vertically centred; case 1 mirrors this with the apex at the
			// left.
			this.yPoints[2] = this.getHeight() / 2;
			break;
		case 1:
			this.xPoints[0] = (int)(this.getWidth() - this.strokeWidth / 2);
			this.yPoints[0] = (int)(this.strokeWidth / 2);
			this.xPoints[1] = (int)(this.getWidth() - this.strokeWidth / 2);
			this.yPoints[1] = (int)(this.getHeight() - this.strokeWidth / 2);
			this.xPoints[2] = (int)(this.strokeWidth / 2);
			this.yPoints[2] = this.getHeight() / 2;
			break;
		case 2:
			this.xPoints[0] = (int)(this.strokeWidth / 2);
			this.yPoints[0] = (int)(this.getHeight() - this.strokeWidth / 2);
			this.xPoints[1] = (int)(this.getWidth() - this.strokeWidth / 2);
			this.yPoints[1] = (int)(this.getHeight() - this.strokeWidth / 2);
			this.xPoints[2] = this.getWidth() / 2;
			// Apex at the top centre, so the triangle points up; case 3 puts the apex at the
			// bottom.
			this.yPoints[2] = (int)(this.strokeWidth / 2);
			break;
		case 3:
			this.xPoints[0] = (int)(this.strokeWidth / 2);
			this.yPoints[0] = (int)(this.strokeWidth / 2);
			this.xPoints[1] = (int)(this.getWidth() - this.strokeWidth / 2);
			this.yPoints[1] = (int)(this.strokeWidth / 2);
			this.xPoints[2] = this.getWidth() / 2;
			this.yPoints[2] = (int)(this.getHeight() - this.strokeWidth / 2);
			break;
		}
		// The fill is drawn before the outline so the stroke stays visible on top.
		g.setColor(this.fillColor);
		g.fillPolygon(this.xPoints, this.yPoints, 3);
		g.setStroke(this.stroke);
		g.setColor(this.outlineColor);
		g.drawPolygon(this.xPoints, this.yPoints, 3);
	}
	
}
