package melody;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.Timer;

import app.ui.CanvasHost;
import app.ui.ComponentPainter;
import valneLor.EditorLayout;
import resources.ThemeDialog;

/**
 * Hosts its items in an undecorated, transparent dialog aligned to the parent's top-right corner.
 * Items sit at fixed positions inside a scaled 15-pixel padding.
 */
public final class PopupPanel extends JPanel implements ActionListener, ComponentListener, ComponentPainter{
	//The width of the inner panel
	private int contentWidth;
	private int contentHeight;

	//The timer that retries positioning the dialog next to the parent panel
	private Timer timer;

	//The inner panel whose only function is being painted by a ComponentPainter, to prevent having to override the paint method
	private CanvasHost canvas;

	//The JComponents added to this PopupPanel
	private List items;

	private JDialog dialog;		//The dialog that contains this panel and the surface behind this panel
	private JPanel parent;  	//The panel on which this PopupPanel will be displayed

	private long lastResize;

	public PopupPanel(Window owner, JPanel parent){
		if(owner != null){
			dialog = new JDialog(owner);
			owner.addComponentListener(this);
		}else{
			dialog = new JDialog();
		}

		dialog.add(this);

		dialog.setUndecorated(true);
		dialog.setBackground(new Color(0, 0, 0, 0));
		dialog.setVisible(false);	//Initially hide the dialog

		setOpaque(false);

		this.parent = parent;
		parent.addComponentListener(this);

		contentWidth = contentHeight = 0;

		canvas = new CanvasHost(this);

		items = new ArrayList();

		setLayout(null);
		add(canvas);

		// Repeats by default, but actionPerformed stops it on every firing, so each start gives a
		// single retry.
		timer = new Timer(500, this);

		Color background = new Color(0, 0, 0, 255);
		lastResize = System.currentTimeMillis();

		setPreferredSize(new Dimension(100, 200));
		dialog.pack();
	}

	//Repaints the area in which components can be added and where the theme border is painted
	public final void refreshArea(){
		canvas.repaint();
	}

	public final void sizeToContent(){
		// Adds the padding on both sides. For example, content of 100x50 at scale 1 gives a canvas
		// of 130x80.
		canvas.setSize(contentWidth + 2 * EditorLayout.scaleToScreen(15), contentHeight + 2 * EditorLayout.scaleToScreen(15));
		setPreferredSize(canvas.getSize());
		dialog.pack();
	}

	//Displays the dialog which hosts the panel
	public final void showDialog(){
		dialog.setVisible(true);
		dialog.repaint();
	}

	public final Component addItem(JComponent item, int x, int y){
		x = EditorLayout.scaleToScreen(x);
		y = EditorLayout.scaleToScreen(y);

		if(x + item.getWidth() > contentWidth) contentWidth = x + item.getWidth();
		if(y + item.getHeight() > contentHeight) contentHeight = y + item.getHeight();

		// The padding offset here matches the one added in sizeToContent.
		item.setLocation(x + EditorLayout.scaleToScreen(15), y + EditorLayout.scaleToScreen(15));
		add(item);

		// Z order 0 keeps the item above the canvas background.
		setComponentZOrder(item, 0);

		items.add(item);

		return item;
	}

	//Draws the background for a PopupPanel
	@Override
	public final void paint(JComponent c, Graphics2D g){
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		g.setColor(Color.WHITE);
		// The rectangle starts PopupMenu.getPopupWidth() above the canvas and ends as far past
		// its right side, the edges that meet the window's top and right (componentResized), so
		// only the bottom-left corner shows rounded.
		g.fillRoundRect(2, 2 - PopupMenu.getPopupWidth(), c.getWidth() - 5 + PopupMenu.getPopupWidth(), c.getHeight() - 5 + PopupMenu.getPopupWidth(), PopupMenu.getPopupWidth(), PopupMenu.getPopupWidth());

		g.setColor(ThemeDialog.sidebarTint);
		g.setStroke(new BasicStroke(5.0f));
		g.drawRoundRect(2, 2 - PopupMenu.getPopupWidth(), c.getWidth() - 5 + PopupMenu.getPopupWidth(), c.getHeight() - 5 + PopupMenu.getPopupWidth(), PopupMenu.getPopupWidth(), PopupMenu.getPopupWidth());
	}

	//Interface methods
	public final void componentResized(ComponentEvent e){
		if(e.getSource() == parent){
			try{
				// Aligns the dialog's right edge with the parent's right edge, using this panel's
				// current width.
				dialog.setLocation(parent.getLocationOnScreen().x + parent.getWidth() - this.getWidth(), parent.getLocationOnScreen().y);
			}catch(Exception ex){
				// The owner-based fallback applies here with no retry, unlike componentMoved.
				dialog.setLocation(dialog.getOwner().getLocation().x + dialog.getOwner().getWidth() - this.getWidth(), dialog.getOwner().getLocation().y);
			}
		}else{
			long currentTime = System.currentTimeMillis();

			if(currentTime - lastResize > 500){
				dialog.setBackground(ThemeDialog.backgroundTint);
				dialog.setBackground(new Color(0, 0, 0, 0));
			}

			lastResize = currentTime;
		}
	}

	public final void componentMoved(ComponentEvent e){
		if(e.getSource() == dialog.getOwner()){
			try{
				dialog.setLocation(parent.getLocationOnScreen().x + parent.getWidth() - this.getWidth(), parent.getLocationOnScreen().y);
			}catch(Exception ex){
				dialog.setLocation(dialog.getOwner().getLocation().x + dialog.getOwner().getWidth() - this.getWidth(), dialog.getOwner().getLocation().y);

				timer.stop();
				timer.start();
			}
		}
	}

	public final void componentShown(ComponentEvent e){}
	public final void componentHidden(ComponentEvent e){}

	/**
	 * Only the retry timer is registered on this panel, so every action is a retry.
	 */
	public final void actionPerformed(ActionEvent e){
		timer.stop();
		componentMoved(new ComponentEvent(dialog.getOwner(), ComponentEvent.COMPONENT_RESIZED));
	}
}
