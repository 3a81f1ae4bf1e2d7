/*
 * A row that owns a child PopupMenu sharing its menu's listener, owner and font, opened beside the
 * row while the row is hovered.
 */
package melody;

import java.awt.Graphics2D;

import javax.swing.ImageIcon;

public final class SubMenuItem extends MenuItem {
	private PopupMenu subPopup;
	
	public SubMenuItem(String label, ImageIcon img, PopupMenu parent) {
		super(label, img, -1);
		
		this.parent = parent;
		
		this.subPopup = new PopupMenu(parent.listener, parent.dialog.getOwner());
		this.subPopup.parent = parent;
		this.subPopup.setItemHeight(parent.getItemHeight());
		this.subPopup.setFont(parent.getFont());
	}
	
	public SubMenuItem(String label, PopupMenu parent) {
		this(label, (ImageIcon)null, parent);
	}
	
	@Override
	public final void draw(Graphics2D g) {
		super.draw(g);
		
		// Because draw runs on every repaint, hovering this row shows the child at the menu's
		// right edge, and hovering another row closes it. When nothing is hovered, as after the
		// pointer leaves for the child, the child stays open.
		g.fillArc(this.parent.getWidth() - 40, this.top + (this.parent.getItemHeight() - 10) / 2, 30, 10, 270, 180);
		
		if (this.parent.hovered == this) {
			this.subPopup.show(this.parent, this.parent.getWidth(), this.top - 10);
		}
		else if (this.parent.hovered != null) {
			this.subPopup.close();
		}
	}
	
	public final void addItem(MenuItem item) {
		this.subPopup.addItem(item);
	}
}
