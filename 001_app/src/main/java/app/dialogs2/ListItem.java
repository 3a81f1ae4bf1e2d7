/*
 * Draws one list row as a colored bar whose hue comes from SoundDialog.brightnessFor of the left
 * number, with the left number, a name from SoundDialog.noteName and the right number
 * right-aligned in three columns. Setting the left label reparses its number and recomputes the
 * middle name, and every setter repaints. Selection and highlight change only the fill, the shape
 * and the text color, plus the z-order when a selected row is highlighted.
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

final class ListItem extends JComponent
{
	private String leftLabel;
	private String rightLabel;
	private String midLabel;
	private int leftValue;
	private int rightValue;

	private boolean selected;
	private boolean highlighted;

	/**
	 * Both labels must parse as int, or Integer.parseInt throws; the public constructor meets this
	 * by passing Integer.toString of its arguments.
	 */
	private ListItem(String left,String right)
	{
		super();
		setLeftLabel(left);
		setRightLabel(right);
		setBounds(0,0,EditorLayout.scaleToScreen(300),EditorLayout.scaleToScreen(23));
		setFont(EditorLayout.loadScaledFont("Comfortaa",Font.BOLD,18));
		repaint();
	}
	/**
	 * @param left	numero con que inicia la fila
	 * @param right	numero con que termina la fila
	 */
	public ListItem(int left,int right)
	{
		this(Integer.toString(left),Integer.toString(right));
	}

	public final String getLeftLabel()		{return leftLabel;}
	public final int getLeftValue()			{return leftValue;}

	public final void setLeftLabel(String text)
	{
		leftLabel = text;
		leftValue = Integer.parseInt(text);
		midLabel = SoundDialog.noteName(leftValue);
		repaint();
	}

	public final String getRightLabel()		{return rightLabel;}
	public final int getRightValue()		{return rightValue;}

	public final void setRightLabel(String text)
	{
		rightLabel = text;
		rightValue = Integer.parseInt(text);
		repaint();
	}

	public final void setSelected(boolean yes)
	{
		selected = yes;
		repaint();
	}

	public final void setHighlighted(boolean yes)
	{
		highlighted = yes;
		// Needs a parent; a selected row moves to z-order position 1, just below the topmost child
		// of its container.
		if (selected) getParent().setComponentZOrder(this,1);
		repaint();
	}

	@Override public final void paintComponent(Graphics g)
	{
		Graphics2D g2d = (Graphics2D)g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);

		// Highlighted rows get full saturation and brightness, selected rows full saturation at
		// 0.6 brightness, and other rows a pale 0.2 saturation.
		if (highlighted) g2d.setColor(Color.getHSBColor(SoundDialog.brightnessFor(leftValue),1.0f,1.0f));
		else if (selected) g2d.setColor(Color.getHSBColor(SoundDialog.brightnessFor(leftValue),1.0f,0.6f));
		else g2d.setColor(Color.getHSBColor(SoundDialog.brightnessFor(leftValue),0.2f,1.0f));

		// An arc equal to the height turns both ends into full semicircles.
		if (highlighted)
		g2d.fillRoundRect(0,0,getWidth(),getHeight(),getHeight(),getHeight());
		else
		g2d.fillRect(0,0,getWidth(),getHeight());

		g2d.setFont(getFont());

		int y;
		if (selected) g2d.setColor(Color.WHITE); else g2d.setColor(Color.BLACK);
		FontMetrics fm = g2d.getFontMetrics(g2d.getFont());
		// Centers the text vertically: with a height of 23, font height 20 and ascent 16, y =
		// (23+20-8)/2 = 17.
		y = (getHeight()+fm.getHeight()-(fm.getAscent()/2))/2;
		// Each label starts at a scaled column edge minus its own width, so the three labels end
		// at 70, 170 and 270 before scaling.
		g2d.drawString(leftLabel,EditorLayout.scaleToScreen(70)-fm.stringWidth(leftLabel),y);
		g2d.drawString(midLabel,EditorLayout.scaleToScreen(170)-fm.stringWidth(midLabel),y);
		g2d.drawString(rightLabel,EditorLayout.scaleToScreen(270)-fm.stringWidth(rightLabel),y);
	}
}
