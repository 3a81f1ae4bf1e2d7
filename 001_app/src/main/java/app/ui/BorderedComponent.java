/*
 * Abstract Swing base that holds an outline colour, a fill colour and a stroke for subclasses to
 * paint with; the colour setters repaint at once.
 */
package app.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

import javax.swing.JComponent;

@SuppressWarnings("serial")
public abstract class BorderedComponent extends JComponent {
	
	protected Color outlineColor;
	protected Color fillColor;
	protected Stroke stroke;
	protected float strokeWidth;
	
	public BorderedComponent(Color outlineColor, float strokeWidth, Color fillColor) {
		super();
		this.outlineColor = outlineColor;
		this.strokeWidth = strokeWidth;
		this.fillColor = fillColor;
		// The stroke is built only here, from the width given to the constructor.
		this.stroke = new BasicStroke(strokeWidth);
	}
	public BorderedComponent() {
		// Defaults to a black outline one pixel wide with a white fill.
		this(Color.BLACK, 1.0f, Color.WHITE);
	}
	
	public final void setOutlineColor(Color color) {this.outlineColor = color; this.repaint();}
	public final void setFillColor(Color color) {this.fillColor = color; this.repaint();}
	
}
