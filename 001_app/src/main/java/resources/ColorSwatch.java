/*
 * Small Swing component that shows one color as a filled square inside a one-pixel bevel. New
 * swatches start black, and setColor stores the color and repaints.
 */
package resources;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

public final class ColorSwatch extends JComponent
{
    private Color color;

    public final Color getColor()
    {
        return color;
    }

    public final void setColor(Color color)
    {
        this.color = color;
        repaint();
    }

    private ColorSwatch(Color color)
    {
        super();
        this.color = color;
    }

    public ColorSwatch()
    {
        this(Color.BLACK);
    }

    /**
     * Fills all but a one-pixel frame, then draws black along the bottom and right edges and white
     * along the top and left. White is drawn last, so the two shared corner pixels end up white.
     */
    @Override
    public final void paintComponent(Graphics g)
    {
        Graphics2D g2 = (Graphics2D)g;
        // Special rendering hints applied.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setBackground(color);
        g2.setColor(color);
        g2.fillRect(1, 1, getWidth() - 2, getHeight() - 2);
        g2.setStroke(new BasicStroke(1));
        g2.setBackground(Color.BLACK);
        g2.setColor(Color.BLACK);
        g2.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1);
        g2.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight() - 1);
        g2.setBackground(Color.WHITE);
        g2.setColor(Color.WHITE);
        g2.drawLine(0, 0, 0, getHeight() - 1);
        g2.drawLine(0, 0, getWidth() - 1, 0);
    }
}
