/*
 * Paints one row of the editable list with fill and text colours that show its state: a dark
 * rounded fill while it is being dragged, a medium fill with white text when selected, and a light
 * fill otherwise. When it is not being dragged, it also draws border lines and two dividers one
 * row height from each end. These mark square boxes at the left and right, and EditableList treats
 * clicks in the right box as delete requests.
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

@SuppressWarnings("serial")
final class ItemLabel extends JComponent {

	private String text;
	private boolean selected;
	private boolean editing;

	public ItemLabel(String text) {
		setText(text);
		setBounds(0,0,EditorLayout.scaleToScreen(400),EditorLayout.scaleToScreen(23));
		setFont(EditorLayout.loadScaledFont("Comfortaa",Font.BOLD,18));
		repaint();
	}

	public final String getText() {
		return text;
	}

	public final void setText(String text) {
		this.text = text;
		repaint();
	}

	public final void setSelected(boolean selected) {
		this.selected = selected;
		repaint();
	}

	/**
	 * A selected row moves to z order 1, above the other rows but below the edit field, which is
	 * kept at 0.
	 */
	public final void setEditing(boolean editing) {
		this.editing = editing;
		if(selected) {
			getParent().setComponentZOrder(this,1);
		}
		repaint();
	}

	public final void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		if(editing) {
			g2.setColor(new Color(50,50,255));
		} else if(selected) {
			g2.setColor(new Color(130,130,255));
		} else {
			g2.setColor(new Color(180,180,255));
		}
		if(editing) {
			g2.fillRoundRect(0,0,getWidth(),getHeight(),getHeight(),getHeight());
		} else {
			g2.fillRect(0,0,getWidth(),getHeight());
		}
		g2.setFont(getFont());
		if(selected) {
			g2.setColor(Color.WHITE);
		} else {
			g2.setColor(Color.BLACK);
		}
		FontMetrics fm;
		// Computes the baseline from the height, the font height and half the ascent: height 23,
		// font height 24 and ascent 19 give (23 + 24 - 9) / 2 = 19.
		int y = ((getHeight() + (fm = g2.getFontMetrics(g2.getFont())).getHeight()) - fm.getAscent() / 2) / 2;
		// Text starts one row height from the left, past the left box.
		g2.drawString(text,getHeight(),y);
		if(!editing) {
			g2.setColor(new Color(20,20,255));
			g2.drawLine(0,getHeight() - 1,getWidth() - 1,getHeight() - 1);
			g2.drawLine(getWidth() - 1,0,getWidth() - 1,getHeight() - 1);
			g2.drawLine(getHeight() - 1,0,getHeight() - 1,getHeight() - 1);
			g2.drawLine((getWidth() - getHeight()) - 1,0,(getWidth() - getHeight()) - 1,getHeight() - 1);
			g2.setColor(new Color(220,220,255));
			g2.drawLine(0,0,getWidth() - 1,0);
			g2.drawLine(0,0,0,getHeight() - 1);
			g2.drawLine(getHeight(),0,getHeight(),getHeight() - 1);
			g2.drawLine(getWidth() - getHeight(),0,getWidth() - getHeight(),getHeight() - 1);
		}
	}

}
