/*
 * Image button that on release either opens its popup menu beside itself or directly sets a tool
 * mode and cursor, and also listens to that menu. Menu entries set the mode to their index, and a
 * triangle badge sits in the diagram panel while the menu is shown.
 */
package melody;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;

import app.ui.ImageButton;
import app.ui.TriangleArrow;
import valneLor.EditorLayout;
import valneLor.Principal;

public class ToolButton extends ImageButton implements PopupListener{
	public PopupMenu menu;
	protected int cursorIndex;

	private byte cursorValue;
	private TriangleArrow badge;

	//cursorValue: the value for EditorLayout.selectedToolMode to be set to.
	//If the ToolButton has no menu entries, then the specified cursor will be activated
	public ToolButton(String resource, int x, int y, int cursorIndex, Color highlight, byte cursorValue){
		super(resource, x, y);

		// The menu always exists; whether it has entries from addMenuItem decides at release
		// whether the menu or cursorValue is used.
		menu = new PopupMenu(this);
		menu.setBorderColor(highlight);

		badge = new TriangleArrow(highlight, 1.0f, highlight);
		badge.setDirection(1);
		badge.setBounds(0, 0, EditorLayout.scaleToScreen(20), EditorLayout.scaleToScreen(20));
		badge.setVisible(true);

		this.cursorIndex = cursorIndex;

		this.cursorValue = cursorValue;
	}

	public ToolButton(String resource, int x, int y, int cursorIndex, Color highlight){
		this(resource, x, y, cursorIndex, highlight, (byte) 0);
	}

	//Adds an entry to the PopupMenu
	public final void addMenuItem(String resource, String text, byte iconColour){
		menu.addIconItem(resource, text, iconColour);
	}

	@Override
	public void mouseReleased(MouseEvent e){
		super.mouseReleased(e);
		// This reset runs before the enabled check, so even a disabled button clears the current
		// tool.
		EditorLayout.selectedToolMode = 0;
		Principal.instance.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		if(!isEnabled()) return;

		if(menu.getItemCount() > 0){
			menu.show(this, getWidth() + SlidingPanel.getMargin(), 0);
		}else{
			EditorLayout.selectedToolMode = cursorValue;
			Principal.instance.setCursor(EditorLayout.cursors[cursorIndex]);
		}
	}

	@Override
	public void onSelect(PopupMenu source, int index){
		// The entry index becomes the mode, e.g. the third entry gives mode 2.
		EditorLayout.selectedToolMode = (byte) index;
		Principal.instance.setCursor(EditorLayout.cursors[cursorIndex]);
	}

	@Override
	public final void onShow(PopupMenu source){
		int arrowY = this.getY() + this.getHeight() / 2 - EditorLayout.scaleToScreen(10);		//The arrow is 20 pixels high and centred on the button
		// The badge's right edge lands at the button's right edge plus the margin, the same offset
		// at which mouseReleased shows the menu.
		badge.setLocation(this.getX() + this.getWidth() + SlidingPanel.getMargin() - EditorLayout.scaleToScreen(20), arrowY);
		EditorLayout.diagramPanel.add(badge);
		EditorLayout.diagramPanel.setComponentZOrder(badge, 0);
		badge.repaint();
	}

	@Override
	public final void onClose(){}
	@Override
	public final void onHidden(){
		EditorLayout.diagramPanel.remove(badge);
		EditorLayout.diagramPanel.refresh();
	}
}
