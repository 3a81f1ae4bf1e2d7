/*
 * Represents one row of a PopupMenu: a label, an optional icon and an index that the menu passes
 * to its listener when the row is chosen. PopupMenu.addItem sets the parent and vertical position.
 * The row then paints itself using the parent's opacity, hovered row, width and row height, so it
 * must belong to a menu before it is measured or drawn.
 */
package melody;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;

import javax.swing.ImageIcon;

import valneLor.EditorLayout;

public class MenuItem {
	public String label;
	private Image image;
	public int index;
	
	protected PopupMenu parent;
	protected int top;
	private boolean enabled;
	
	public MenuItem(String label, ImageIcon img, int index) {
		this.label = label;
		
		// An icon with a width that is not positive, such as one reporting -1 after a failed load,
		// is treated as no icon.
		if (img != null && img.getIconWidth() > 0) {
			image = img.getImage().getScaledInstance(EditorLayout.scaleToScreen(img.getIconWidth()), EditorLayout.scaleToScreen(img.getIconHeight()), Image.SCALE_SMOOTH);
		}
		else {
			image = null;
		}
		
		this.index = index;
		this.enabled = true;
	}
	
	public MenuItem(String label, int index) {
		this(label, (ImageIcon)null, index);
	}
	
	public MenuItem(String label, String imagePath, int index) {
		this(label, new ImageIcon(MenuItem.class.getResource(imagePath)), index);
	}
	
	public MenuItem(String label, ImageIcon img, int parentHeight, int parentWidth, int index) {
		this(label, new ImageIcon(img.getImage().getScaledInstance(parentHeight, 32, Image.SCALE_SMOOTH)), index);
	}
	
	public MenuItem(String label, String imagePath, int parentHeight, int parentWidth, int index) {
		this(label, new ImageIcon(new ImageIcon(MenuItem.class.getResource(imagePath)).getImage().getScaledInstance(32, 32, Image.SCALE_SMOOTH)), index);
	}
	
	public final int getTop() {
		return this.top;
	}
	
	/**
	 * Takes an unscaled layout value and stores it scaled, so getTop can be compared directly with
	 * mouse coordinates.
	 */
	public final void setTop(int top) {
		this.top = EditorLayout.scaleToScreen(top);
	}
	
	public final int getItemWidth() {
		FontMetrics f = parent.getFontMetrics(parent.getFont());
		
		// The extra 100 covers the 60-pixel text column on the left and the 40-pixel right margin
		// used by the hover lines and the submenu arrow.
		return f.stringWidth(this.label) + EditorLayout.scaleToScreen(100);
	}
	
	public final boolean isEnabled() {
		return this.enabled;
	}
	
	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public void draw(Graphics2D g) {
		if (image != null) {
			// The icon is centred in the left column at full opacity and shifted left ten pixels
			// per missing opacity step, so at opacity 7 it sits 30 pixels left of centre and
			// slides in as the menu fades in.
			g.drawImage(this.image, (EditorLayout.scaleToScreen(60) - image.getWidth(null)) / 2 - (10 - this.parent.opacity) * 10, this.top + (this.parent.getItemHeight() - this.image.getHeight(null)) / 2, null);
		}
		
		int textX = EditorLayout.scaleToScreen(60);
		int textY = this.top + (this.parent.getItemHeight() + g.getFontMetrics(g.getFont()).getHeight() - g.getFontMetrics(g.getFont()).getAscent() / 2) / 2;
		
		if (!this.enabled) {
			// Alpha follows the parent's 0 to 10 opacity scale: opacity 5 gives 255*5/10 = 127.
			g.setColor(new Color(128, 128, 128, 255 * this.parent.opacity / 10));
		}
		else {
			if (this.parent.hovered == this) {
				g.setColor(Color.RED);
				
				g.drawLine(EditorLayout.scaleToScreen(60), this.top + EditorLayout.scaleToScreen(5), this.parent.getWidth() - EditorLayout.scaleToScreen(40), this.top + EditorLayout.scaleToScreen(5));
				g.drawLine(EditorLayout.scaleToScreen(60), this.top + this.parent.getItemHeight() - EditorLayout.scaleToScreen(5) - 1, this.parent.getWidth() - EditorLayout.scaleToScreen(40), this.top + this.parent.getItemHeight() - EditorLayout.scaleToScreen(5) - 1);
			}
			else {
				g.setColor(new Color(0, 0, 0, 255 * this.parent.opacity / 10));
			}
		}
		
		g.drawString(this.label, textX, textY);
	}
}
