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
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.Timer;

import app.ui.CanvasHost;
import app.ui.ComponentPainter;
import app.ui.ImageButton;
import valneLor.EditorLayout;
import resources.ThemeDialog;

/**
 * Hosts its items in an undecorated, transparent dialog that follows the parent panel on screen.
 * Items slide horizontally between two positions, and the toggle button rides on the right edge of
 * the slide area.
 */
public final class SlidingPanel extends JPanel implements ActionListener, ComponentListener, MouseListener, ComponentPainter{
	//The animation speed of the sliding panel in pixels per loop of the timer
	private static int speed;
	/**
	 * Both speed and margin are static and are overwritten by every constructor, so the last
	 * SlidingPanel built sets them for all instances, including what getMargin returns to other
	 * classes.
	 */
	private static int margin;

	//The width of the inner panel
	private int contentWidth;
	private int contentHeight;

	//The timer that updates the contents of the panel, so that the components slide in and out
	private Timer slideTimer;

	//The timer that retries positioning the dialog over the parent panel
	private Timer hideTimer;

	//The inner panel whose only function is being painted by a ComponentPainter, to prevent having to override the paint method
	private CanvasHost slideArea;

	//The button that expands and collapses the slide area
	private ImageButton toggleButton;

	//true if the items are currently expanded, otherwise false
	private boolean expanded;

	//Notified on every step of the slide animation
	private LayoutListener callback;

	//The list of added items
	private List items;

	private JDialog dialog;		//The dialog that contains this panel and the surface behind this panel
	private JPanel parent;		//The panel from which this SlidingPanel will be displayed

	/**
	 * Time of the latest resize that did not come from the parent. It is used to act only on the
	 * first resize after a pause.
	 */
	private long lastResize;
	private Color background;

	public SlidingPanel(Window owner, JPanel parent){
		if(owner != null){
			dialog = new JDialog(owner);
			owner.addComponentListener(this);
		}else{
			dialog = new JDialog();
		}

		dialog.add(this);

		dialog.setUndecorated(true);
		// A transparent dialog background plus a non-opaque panel leave only the painted slide
		// area and the items visible.
		dialog.setBackground(new Color(0, 0, 0, 0));
		dialog.setVisible(false);	//Initially hide the dialog

		setOpaque(false);

		this.parent = parent;
		parent.addComponentListener(this);

		contentWidth = contentHeight = 0;

		callback = null;

		slideTimer = new Timer(30, this);
		toggleButton = new ImageButton("/Recursos/Principal/BotonFlechaEntrar.png", 0, 0);
		toggleButton.addMouseListener(this);
		slideArea = new CanvasHost(this);
		expanded = false;	//Initially collapsed

		items = new ArrayList();

		setLayout(null);
		// Items is still empty at this point, so this call adds only the toggle button and the
		// slide area. Items added later need another layoutItems call.
		layoutItems();

		hideTimer = new Timer(500, this);

		speed = EditorLayout.scaleToScreen(15);		//The speed in pixels per timer tick
		margin = EditorLayout.scaleToScreen(20);		//The margin between the borders of the contentpanel and the outermost slideItem

		background = new Color(0, 0, 0, 255);

		lastResize = System.currentTimeMillis();

		// This placeholder size lasts until layoutContents sizes the panel from the toggle button.
		setPreferredSize(new Dimension(100, 800));
		dialog.pack();
	}

	public static int getMargin(){return margin;}

	public final int getItemCount(){
		return items.size();
	}

	public final JComponent getItem(int index){
		return ((ItemSlot) items.get(index)).component;
	}

	public final void refresh(){
		updateToggleIcon();
		slideArea.repaint();
	}

	public final void setCallback(LayoutListener callback){
		this.callback = callback;
	}

	//Adds all components to this panel
	public final void layoutItems(){
		add(toggleButton);
		add(slideArea);
		for(int i = 0; i < items.size(); i++){
			add(((ItemSlot) items.get(i)).component);

			// Z order 0 keeps each item above slideArea, so the background is painted behind the
			// items.
			setComponentZOrder(((ItemSlot) items.get(i)).component, 0);
		}
	}

	//Starts the timer that makes the items slide out or in
	private void startSlide(){
		updateToggleIcon();

		// Items get delay = offsetY / 60 ticks. For example, offsetY 180 waits 3 ticks, about 90
		// ms at 30 ms per tick, before it starts moving.
		slideTimer.start();

		//Items further down start sliding later
		for(int i = 0; i < items.size(); i++) ((ItemSlot) items.get(i)).delay = (((ItemSlot) items.get(i)).offsetY) / 60;
	}

	private void updateToggleIcon(){
		if(expanded) toggleButton.setImage(ThemeDialog.loadTintedImage("/Recursos/Principal/BotonFlechaSalir.png", ThemeDialog.sidebarTint));
		else toggleButton.setImage(ThemeDialog.loadTintedImage("/Recursos/Principal/BotonFlechaEntrar.png", ThemeDialog.sidebarTint));
	}

	//Updates the size and position of the toggleButton based on the current size of the panel, and also positions all the added components
	public final void layoutContents(){
		//Calculate the size of the inner panel
		slideArea.setSize(contentWidth + 2 * margin, getHeight());

		//Position the toggle button
		toggleButton.setLocation(toggleButton.getX(), (getHeight() - toggleButton.getHeight()) / 2);
		// The preferred width ends at the toggle button's right edge, so pack shrinks the dialog
		// to the visible content.
		setPreferredSize(new Dimension(toggleButton.getX() + toggleButton.getWidth(), getHeight()));
		dialog.pack();

		//Vertical offset that centres the content in the slide area
		int offsetStart = (slideArea.getHeight() - contentHeight) / 2;

		//Adjust the items' vertical positions
		for(int i = 0; i < items.size(); i++){
			((ItemSlot) items.get(i)).component.setLocation(((ItemSlot) items.get(i)).component.getX(), ((ItemSlot) items.get(i)).offsetY + offsetStart);
		}
	}

	//Returns the x position of the rightmost edge of the SlidePanel graphic
	public final int getSlideRight(){return slideArea.getX() + slideArea.getWidth();}

	//Displays the dialog which hosts the panel
	public final void display(){
		dialog.setVisible(true);
		dialog.repaint();
	}

	/**
	 * This always restarts the slide, even when already collapsed. The timer then stops on the
	 * first tick in which every item is in place.
	 */
	public final void collapse(){
		expanded = false;
		startSlide();
	}

	//Background color of the foreground dialog
	public final void setBackgroundColor(Color background){this.background = background;}

	//Moves an Item vertically, starting from the top of the SlidingPanel and using Swing's conventions of positive Y meaning 'downwards'
	public final boolean setItemOffset(Component item, int offsetY){
		// Returns false for components that were not added through addItem. The y position uses
		// the same centring as layoutContents.
		boolean found = false;
		for(int i = 0; i < items.size(); i++){
			if(((ItemSlot) items.get(i)).component == item){
				found = true;
				(((ItemSlot) items.get(i))).offsetY = offsetY;

				((ItemSlot) items.get(i)).component.setLocation(((ItemSlot) items.get(i)).component.getX(), ((slideArea.getHeight() - contentHeight) / 2) + (((ItemSlot) items.get(i)).offsetY));
				break;
			}
		}

		return found;
	}

	//The given x and y are scaled to the screen
	public final Component addItem(JComponent item, int x, int y){
		// Scaling happens before the extents grow, so contentWidth and contentHeight are in screen
		// pixels. The extents only ever grow.
		x = EditorLayout.scaleToScreen(x);
		y = EditorLayout.scaleToScreen(y);

		if(x + item.getWidth() > contentWidth) contentWidth = x + item.getWidth();
		if(y + item.getHeight() > contentHeight) contentHeight = y + item.getHeight();

		// The item is only recorded here; layoutItems puts it on the panel.
		items.add(new ItemSlot(item, x, y));

		return item;
	}

	//Interface methods
	public final void mouseClicked(MouseEvent e){}
	public final void mousePressed(MouseEvent e){}
	public final void mouseReleased(MouseEvent e){
		if(e.getSource() == toggleButton){
			expanded = !expanded;
			startSlide();
		}
	}

	public final void mouseEntered(MouseEvent e){}
	public final void mouseExited(MouseEvent e){}

	public final void actionPerformed(ActionEvent e){
		if(e.getSource() == slideTimer){
			//The right edge of the expanded panel, in order to position the Toggle button immediately to its right, on the Y-centre
			int panelRight;
			boolean itemsReachedPosition = true;

			int xOffset = 0;
			// When expanded is true, the targets shift left by the slide area's width. With width
			// 200, baseX 10 and margin 20, the target is -170 when expanded and 30 when collapsed.
			if(expanded) xOffset = -slideArea.getWidth();

			// With no items, panelRight stays at xOffset, so the slide area lands at xOffset -
			// width + margin.
			panelRight = xOffset;	//Width of the panel so far

			for(int i = 0; i < items.size(); i++){
				int targetX;	//The target x-coordinate of the item
				targetX = xOffset + ((ItemSlot) items.get(i)).baseX + margin;

				if(((ItemSlot) items.get(i)).delay > 0){
					itemsReachedPosition = false;
					((ItemSlot) items.get(i)).delay--;
				}else{
					// A distance below one step snaps to the target. With speed 15 and a distance
					// of 40, the item moves 15, then 15, then snaps the last 10.
					if(Math.abs(targetX - ((ItemSlot) items.get(i)).component.getX()) >= speed){
						itemsReachedPosition = false;
						if(targetX < ((ItemSlot) items.get(i)).component.getX()) ((ItemSlot) items.get(i)).component.setLocation(((ItemSlot) items.get(i)).component.getX() - speed, ((ItemSlot) items.get(i)).component.getY());
						else if(targetX > ((ItemSlot) items.get(i)).component.getX()) ((ItemSlot) items.get(i)).component.setLocation(((ItemSlot) items.get(i)).component.getX() + speed, ((ItemSlot) items.get(i)).component.getY());
					}else{
						//If the distance to the target is less than one step, snap to it
						((ItemSlot) items.get(i)).component.setLocation(targetX, ((ItemSlot) items.get(i)).component.getY());
					}
				}

				// Tracks the rightmost current item edge, so the slide area and the button follow
				// the items during the animation.
				if(((ItemSlot) items.get(i)).component.getX() + ((ItemSlot) items.get(i)).component.getWidth() > panelRight) panelRight = ((ItemSlot) items.get(i)).component.getX() + ((ItemSlot) items.get(i)).component.getWidth(); 
			}

			slideArea.setLocation(panelRight - slideArea.getWidth() + margin, 0);
			toggleButton.setLocation(slideArea.getX() + slideArea.getWidth(), toggleButton.getY());
			setPreferredSize(new Dimension(toggleButton.getX() + toggleButton.getWidth(), getHeight()));

			dialog.pack();

			if(callback != null) callback.onLayoutChanged();

			// Stops only after a tick in which no delay was pending and every item snapped.
			if(itemsReachedPosition) slideTimer.stop();
		}else if(e.getSource() == hideTimer){
			hideTimer.stop();
			// The owner is passed as the source so the check in componentMoved passes. The event
			// id is not read.
			componentMoved(new ComponentEvent(dialog.getOwner(), ComponentEvent.COMPONENT_RESIZED));
		}
	}

	//Draws the background for a SlidingPanel
	@Override
	public final void paint(JComponent c, Graphics2D g){
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		g.setColor(Color.WHITE);
		// The rectangle starts PopupMenu.getPopupWidth() left of the canvas, so the left corners
		// fall outside it and only the right side shows rounded corners.
		g.fillRoundRect(2 - PopupMenu.getPopupWidth(), 2, c.getWidth() - 5 + PopupMenu.getPopupWidth(), c.getHeight() - 5, PopupMenu.getPopupWidth(), PopupMenu.getPopupWidth());

		g.setColor(ThemeDialog.sidebarTint);
		g.setStroke(new BasicStroke(5.0f));
		g.drawRoundRect(2 - PopupMenu.getPopupWidth(), 2, c.getWidth() - 5 + PopupMenu.getPopupWidth(), c.getHeight() - 5, PopupMenu.getPopupWidth(), PopupMenu.getPopupWidth());
	}

	//Interface methods
	/*
	 * Resizes of the parent panel relayout the contents; other resizes reset the dialog background
	 * when they follow a pause of more than 500 ms.
	 */
	public final void componentResized(ComponentEvent e){
		if(e.getSource() == parent){
			setSize(toggleButton.getX() + toggleButton.getWidth(), parent.getHeight());
			layoutContents();
		}else{
			long currentTime = System.currentTimeMillis();

			// The background flips to opaque and back only on the first resize after more than 500
			// ms of quiet. lastResize updates on every resize, so a continuous drag triggers this
			// once.
			if(currentTime - lastResize > 500){
				dialog.setBackground(background);
				dialog.setBackground(new Color(0, 0, 0, 0));
			}

			lastResize = currentTime;
		}
	}

	//Keeps the dialog over the parent panel; retries later if the panel is not on screen
	public final void componentMoved(ComponentEvent e){
		if(e.getSource() == dialog.getOwner()){
			try{
				// getLocationOnScreen throws while the parent is not showing. In that case the
				// dialog falls back to the owner's location and hideTimer retries after 500 ms;
				// stop followed by start restarts the countdown.
				dialog.setLocation(parent.getLocationOnScreen());
			}catch(Exception ex){
				dialog.setLocation(dialog.getOwner().getLocation());

				hideTimer.stop();
				hideTimer.start();
			}
		}
	}

	public final void componentShown(ComponentEvent e){}
	public final void componentHidden(ComponentEvent e){}
}
