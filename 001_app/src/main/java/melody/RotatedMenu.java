/*
 * Paints the normal menu, then draws a title turned a quarter turn counter-clockwise so it reads
 * bottom to top.
 */
package melody;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import valneLor.EditorLayout;

public final class RotatedMenu extends PopupMenu {
	private String title;
	
	public RotatedMenu(String title, PopupListener parentListener) {
		super(parentListener);
		
		this.title = title;
	}
	
	@Override
	public final void paint(Graphics g) {
		super.paint(g);
		
		Graphics2D g2d = (Graphics2D)g;
		
		g2d.rotate(-Math.PI / 2);
		
		Font f = new Font(this.getFont().getFontName(), Font.BOLD, EditorLayout.scaleToScreen(36));
		g2d.setFont(f);
		
		// In rotated space, -(height + textWidth)/2 centres the title along the panel's height,
		// and y puts it in the left 60-pixel column.
		g2d.drawString(this.title,
			-(this.getHeight() + g2d.getFontMetrics(g2d.getFont()).stringWidth(this.title)) / 2,
			(EditorLayout.scaleToScreen(60) + g2d.getFontMetrics(g2d.getFont()).getHeight()) / 2);
	}
}
