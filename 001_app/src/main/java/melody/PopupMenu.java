/*
 * Shows a rounded, fading menu in its own undecorated, transparent dialog and reports user actions
 * through a PopupListener. addItem stacks MenuItem rows and repacks the dialog. show places the
 * dialog and starts a 30 ms Swing timer, and close or loss of focus restarts that timer in closing
 * mode. On each tick the dialog moves toward its anchor and opacity steps between 0 and 10; paint
 * and MenuItem turn that value into alpha. Menus chain through parent: a child keeps its parent
 * visible while it is open and closes the parent when it closes.
 */
package melody;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.Timer;

import valneLor.EditorLayout;

public class PopupMenu extends JPanel implements ActionListener, FocusListener, MouseListener, MouseMotionListener {
	private List items;
	protected MenuItem hovered;
	protected PopupMenu parent;
	protected PopupListener listener;
	
	private boolean closing;
	protected int opacity;
	private Timer timer;
	
	private int anchorX;
	private int anchorY;
	
	private Color borderColor;
	
	private int itemHeight;
	
	protected JDialog dialog;
	
	public PopupMenu(PopupListener parentListener, Window owner) {
		if (owner != null) {
			this.dialog = new JDialog(owner);
		}
		else {
			this.dialog = new JDialog();
		}
		
		this.dialog.add(this);
		this.dialog.setUndecorated(true);
		this.dialog.setBackground(new Color(0, 0, 0, 0));
		
		this.dialog.setAlwaysOnTop(true);
		
		this.opacity = 0;
		// Starting as closing with opacity 0 makes a close before the first show return at once.
		this.closing = true;
		this.itemHeight = 38;
		
		this.dialog.addFocusListener(this);
		this.addMouseMotionListener(this);
		this.addMouseListener(this);
		
		this.dialog.setVisible(false);
		
		this.listener = parentListener;
		this.items = new ArrayList();
		this.parent = null;
		
		this.setSize(100, 500);
		this.setOpaque(false);
		this.borderColor = Color.RED;
		
		this.setFont(EditorLayout.loadScaledFont("Comfortaa", Font.BOLD, 16));
		
		timer = new Timer(30, this);
	}
	
	public PopupMenu(PopupListener parentListener) {
		this(parentListener, null);
	}
	
	public static int getPopupWidth() {
		return EditorLayout.scaleToScreen(40);
	}
	
	public final int getItemHeight() {
		return EditorLayout.scaleToScreen(this.itemHeight);
	}
	
	public final void setItemHeight(int height) {
		this.itemHeight = height;
	}
	
	public final MenuItem addItem(MenuItem item) {
		// Tops are unscaled and leave a 10-pixel margin at each end: with the default height of
		// 38, three rows sit at 10, 48 and 86, and the panel is 38*3+20 = 134 before scaling.
		int top = this.items.size() * this.itemHeight + 10;
		int itemWidth = 0;
		
		item.setTop(top);
		
		this.items.add(item);
		
		// getItemWidth reads this panel's font metrics, so the parent must be set first.
		item.parent = this;
		
		if ((itemWidth = item.getItemWidth()) > this.getWidth()) {
			this.setPreferredSize(new Dimension(itemWidth, EditorLayout.scaleToScreen(this.itemHeight * this.items.size() + 20)));
		}
		else {
			this.setPreferredSize(new Dimension(this.getWidth(), EditorLayout.scaleToScreen(this.itemHeight * this.items.size() + 20)));
		}
			
		this.dialog.pack();
		
		return item;
	}
	
	public final MenuItem addTextItem(String label, int index) {
		return this.addItem(new MenuItem(label, index));
	}
	
	public final MenuItem addIconItem(String label, String iconPath, byte index) {
		return this.addItem(new MenuItem(label, iconPath, index));
	}
	
	public final Color getBorderColor() {
		return this.borderColor;
	}
	
	public final void setBorderColor(Color color) {
		this.borderColor = color;
	}
	
	public final void shiftHue(Color color) {
		float[] hsv = new float[3];
		
		Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), hsv);
		
		// Turns the hue half a turn and forces full saturation and brightness, so pure red (hue 0)
		// becomes hue 0.5, which is cyan.
		hsv[0] += 0.5;
		
		if (hsv[0] > 1) {
			hsv[0] -= 1;
		}
		
		hsv[1] = 1;
		hsv[2] = 1;
		
		this.borderColor = Color.getHSBColor(hsv[0], hsv[1], hsv[2]);
	}
	
	public final boolean setItemLabel(String label, int index) {
		if (index < 0 || index >= this.items.size()) {
			return false;
		}
		
		((MenuItem)this.items.get(index)).label = label;
		
		return true;
	}
	
	public final MenuItem getItem(int index) {
		return (MenuItem)this.items.get(index);
	}
	
	public final int getItemCount() {
		return this.items.size();
	}
	
	@Override
	public void removeAll() {
		while (this.items.size() > 0) {
			this.items.remove(0);
		}
	}
	
	public final void show(Component parent, int x, int y) {
		if (this.items.size() == 0) {
			return;
		}
		
		this.hovered = null;
		
		// x and y are relative to parent and become screen coordinates here, then are pulled back
		// to fit the screen: on a 1920-wide screen, a 150-wide menu asked for at 1850 moves to
		// 1770.
		if ((x += parent.getLocationOnScreen().getX()) + this.getWidth() >= EditorLayout.screenSize.width) {
			x = EditorLayout.screenSize.width - this.getWidth();
		}
		if ((y += parent.getLocationOnScreen().getY()) + this.getHeight() >= EditorLayout.screenSize.height) {
			y = EditorLayout.screenSize.height - this.getHeight();
		}
		
		// An already visible dialog keeps its place and glides to the new anchor on the timer
		// ticks.
		if (!this.dialog.isVisible()) {
			this.dialog.setLocation(x, y);
		}
		
		this.anchorX = x;
		this.anchorY = y;
		
		this.dialog.setVisible(true);
		this.timer.start();
		
		if (this.closing) {
			this.closing = false;
		}
		
		this.dialog.requestFocus();
		
		// The parent loses focus to this dialog, so its fade is cancelled and its opacity is held
		// at 9 or more; actionPerformed repeats this on every tick.
		if (this.parent != null) {
			this.parent.closing = false;
			
			if (this.parent.opacity < 9) {
				this.parent.opacity = 9;
			}
		}
		
		this.listener.onShow(this);
	}
	
	public final void close() {
		// Once closing has started, later calls such as focusLost after a selection do nothing;
		// onHidden comes when the fade reaches 0.
		if (this.closing) {
			return;
		}
		
		this.timer.start();
		
		this.closing = true;
		
		if (this.parent != null) {
			this.parent.close();
		}
		
		this.listener.onClose();
	}
	
	@Override
	public void paint(Graphics graph) {
		Graphics2D g = (Graphics2D)graph;
		
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		
		g.setColor(new Color(255, 255, 255, 255 * this.opacity / 10));
		g.fillRoundRect(2, 2, this.getWidth() - 5, this.getHeight() - 5, EditorLayout.scaleToScreen(40), EditorLayout.scaleToScreen(40));
		
		g.setFont(this.getFont());
		
		for (int i = 0; i < this.items.size(); i++) {
			((MenuItem)this.items.get(i)).draw(g);
		}
		
		g.setColor(this.borderColor);
		g.setStroke(new BasicStroke(5));
		
		g.drawRoundRect(2, 2, this.getWidth() - 5, this.getHeight() - 5, EditorLayout.scaleToScreen(40), EditorLayout.scaleToScreen(40));
	}

	@Override
	public void focusGained(FocusEvent e) {
		
	}

	@Override
	public void focusLost(FocusEvent e) {
		close();
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		
	}

	@Override
	public void mouseExited(MouseEvent e) {
		this.hovered = null;
		
		this.repaint();
	}

	@Override
	public void mousePressed(MouseEvent e) {

	}

	@Override
	public void mouseReleased(MouseEvent e) {
		// Disabled rows and submenu rows are ignored, so clicking a submenu row never reports its
		// -1 index.
		if (e.getSource() == this && this.hovered != null && this.hovered.isEnabled() && !(this.hovered instanceof SubMenuItem)) {
			this.close();
			
			if (this.parent != null) {
				this.parent.close();
			}
			
			this.listener.onSelect(this, this.hovered.index);
		}
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		int y = e.getY();
		MenuItem i;
		
		for (int n = 0; n < this.items.size(); n++) {
			i = (MenuItem)this.items.get(n);
			
			// Hit-tests using scaled tops and heights and repaints only when the hovered row
			// changes; a pointer in the margins leaves the last row hovered.
			if (y >= i.getTop() && y < i.getTop() + EditorLayout.scaleToScreen(this.itemHeight) && i != this.hovered) {
				this.hovered = i;
				
				this.repaint();
				
				return;
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) { //animación de apertura y cierre
		int x, y;
		
		// Moves at most 10 pixels per axis per tick and snaps once within 10: from 35 away the
		// steps go to 25, 15, 5, then 0.
		if (Math.abs(this.anchorX - this.dialog.getX()) >= 10) {
			if (this.anchorX < this.dialog.getX()) {
				x = this.dialog.getX() - 10;
			}
			else {
				x = this.dialog.getX() + 10;
			}
		}
		else {
			x = this.anchorX;
		}
		
		if (Math.abs(this.anchorY - this.dialog.getY()) >= 10) {
			if (this.anchorY < this.dialog.getY()) {
				y = this.dialog.getY() - 10;
			}
			else {
				y = this.dialog.getY() + 10;
			}
		}
		else {
			y = this.anchorY;
		}
		
		this.dialog.setLocation(x, y);
		
		// Closing drops opacity by one per tick and, at 0, stops the timer, hides the dialog and
		// fires onHidden; opening stops only at opacity 10 with the anchor reached.
		if (this.closing) {
			if (this.opacity > 0) {
				this.opacity--;
				
				this.repaint();
			}
			else {
				this.timer.stop();
				this.dialog.setVisible(false);
				
				this.listener.onHidden();
			}
		}
		else {
			if (this.parent != null) {
				this.parent.closing = false;
				
				if (this.parent.opacity < 9) {
					this.parent.opacity = 9;
				}
			}
			
			if (this.opacity < 10) {
				this.opacity++;
				
				this.repaint();
			}
			else if (x == anchorX && y == anchorY) {
				this.timer.stop();
			}
		}
	}

	/**
	 * Starts a fade-out without close's guard, parent cascade or onClose.
	 */
	public final void resetClosing() {
		this.timer.start();
		this.closing = true;
	}

}
