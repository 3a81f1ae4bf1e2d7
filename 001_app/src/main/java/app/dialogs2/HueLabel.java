/*
 * Colored strip with a left-aligned caption. The fill uses the stored hue: pale with black text
 * normally, and fully saturated and darker with white text when highlighted. Each setter repaints,
 * so a change shows at once.
 */
package app.dialogs2;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

import valneLor.EditorLayout;

class HueLabel extends JComponent
{
	// attributes
	private String label;
	private float hue;
	private boolean highlighted;
	
	public HueLabel(String label, float hue)
	{
		this.label = label;
		repaint();
		setHue(hue);
		setFont(EditorLayout.loadScaledFont("Comfortaa", Font.BOLD, 18));
		repaint();
	}
	
	public final String getLabel()
	{
		return label;
	}
	
	public final void setHue(float hue)
	{
		this.hue = hue;
		repaint();
	}
	
	public final void setHighlighted(boolean value)
	{
		this.highlighted = value;
		repaint();
	}
	
	@Override
	public void paintComponent(Graphics canvas)
	{
		Graphics2D g2 = ((Graphics2D)canvas);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
			RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		if(this.highlighted)
		{
			g2.setColor(Color.getHSBColor(this.hue, 1f, 0.6f));
		}
		else
		{
			g2.setColor(Color.getHSBColor(this.hue, 0.2f, 1f));
		}
		g2.fillRect(0, 0, this.getWidth(), this.getHeight());
		g2.setFont(this.getFont());
		if(highlighted)
		{
			g2.setColor(Color.WHITE);
		}
		else
		{
			g2.setColor(Color.BLACK);
		}
		FontMetrics metrics = g2.getFontMetrics(g2.getFont());
		// Puts the baseline near the vertical middle. Example: height 30, font height 20 and
		// ascent 16 give y = (30 + 20 - 8) / 2 = 21.
		final int y = (getHeight() + metrics.getHeight() - metrics.getAscent() / 2) / 2;
		g2.drawString(this.label, EditorLayout.scaleToScreen(20), y);
	}
}
