/*
 * Holds the rows of a two-value list inside a scroll pane, and the items list alone sets their
 * order. A row's index in items decides its target y, and relayout plus the animation timer move
 * each row there. A press, five drag events and a release reorder a row; a right-button drag first
 * leaves a copy behind. A double click opens the shared text field over the left or right column,
 * and SoundDialog's frequency and duration checks validate the edit before it reaches the row.
 */
package app.dialogs2;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Timer;

import valneLor.EditorLayout;

/**
 * Scrollable list of ListItem rows on a null-layout canvas. Row i belongs at y = i *
 * scaleToScreen(23). Rows can be reordered by dragging, copied by right-dragging, and edited by
 * double-clicking.
 */
final class ItemListPane extends JScrollPane implements ActionListener, AdjustmentListener, FocusListener, KeyListener,
	MouseListener, MouseMotionListener
{
	// attributes
	private List items;
	private JPanel canvas;
	private JTextField editor;
	/**
	 * True while the editor edits the left column, false for the right one.
	 */
	private boolean numeric;
	private ListItem selected;
	private int selectedIndex;
	/**
	 * Drag events still to ignore before a drag counts as started. Reset to 5 on each press and
	 * after each drop.
	 */
	private int dragCountdown = 5;
	private boolean rightButtonDrag;
	private Timer animationTimer;
	
	public ItemListPane()
	{
		// initialize attributes
		this.canvas = new JPanel();
		this.canvas.setLayout(null);
		this.canvas.setDoubleBuffered(false);
		this.canvas.setPreferredSize(new Dimension(EditorLayout.scaleToScreen(300),
			EditorLayout.scaleToScreen(23)));
		this.setViewportView(this.canvas);
		this.editor = new JTextField();
		this.editor.setBounds(0, 0, EditorLayout.scaleToScreen(100) + 4,
			EditorLayout.scaleToScreen(23) + 4);
		this.editor.setFont(EditorLayout.loadScaledFont("Comfortaa", Font.BOLD, 18));
		this.editor.setVisible(false);
		this.editor.addFocusListener(this);
		this.editor.addKeyListener(this);
		this.canvas.add(this.editor);
		// Z-order 0 keeps the editor above the rows, which are added later and get higher indices.
		this.canvas.setComponentZOrder(this.editor, 0);
		this.items = new ArrayList();
		// Must run after editor and items exist, because selectItem reads both; index -1 leaves
		// nothing selected.
		selectItem(-1);
		this.getVerticalScrollBar().setUnitIncrement(5);
		this.getVerticalScrollBar().addAdjustmentListener(this);
		this.getHorizontalScrollBar().addAdjustmentListener(this);
		// Calls actionPerformed every 30 ms once relayout starts it; actionPerformed stops it when
		// every row is in place.
		this.animationTimer = new Timer(30, this);
	}
	
	protected final void relayout()
	{
		for(int i = 0; i < items.size(); i++)
		{
			ListItem row = (ListItem)items.get(i);
			// Adding a row that is already a child of canvas moves it to the end instead of adding
			// it twice.
			canvas.add(row);
		}
		// Canvas height grows with the row count, so the scroll bar reaches every row.
		canvas.setPreferredSize(new Dimension(EditorLayout.scaleToScreen(300),
			items.size() * EditorLayout.scaleToScreen(23)));
		updateUI();
		animationTimer.start();
	}
	
	public final void addItem(int leftValue, int rightValue)
	{
		int count = getItemCount();
		final int value = rightValue,
			number = leftValue,
			index = count;
		ListItem row = new ListItem(number, value);
		row.addMouseListener(this);
		row.addMouseMotionListener(this);
		try
		{
			items.add(index, row);
			row.setLocation(0, index * EditorLayout.scaleToScreen(23));
		}
		catch(Exception ex)
		{
			items.add(row);
			row.setLocation(0, (items.size() - 1) * EditorLayout.scaleToScreen(23));
		}
	}
	
	public final void removeItem(int index)
	{
		ListItem row = (ListItem)items.get(index);
		canvas.remove(row);
		// No relayout happens here; clearItems runs one after the last removal.
		items.remove(row);
	}
	
	public final void clearItems()
	{
		while(items.size() > 0)
		{
			removeItem(0);
		}
		relayout();
	}
	
	public final int getItemCount()
	{
		return items.size();
	}
	
	public final String getLeftText(int index)
	{
		return ((ListItem)items.get(index)).getLeftLabel();
	}
	
	public final int getLeftValue(int index)
	{
		return ((ListItem)items.get(index)).getLeftValue();
	}
	
	public final String getRightText(int index)
	{
		return ((ListItem)items.get(index)).getRightLabel();
	}
	
	public final int getRightValue(int index)
	{
		return ((ListItem)items.get(index)).getRightValue();
	}
	
	/**
	 * Sums the right values of all rows; for example 100, 200 and 50 give 350.
	 */
	public final int getTotalValue()
	{
		int total = 0;
		for(int i = 0; i < items.size(); i++)
		{
			total += ((ListItem)items.get(i)).getRightValue();
		}
		return total;
	}
	
	public final int getSelectedIndex()
	{
		return selectedIndex;
	}
	
	public final void selectItem(int index)
	{
		if(editor.isVisible())
		{
			editor.setVisible(false);
		}
		if(selected != null)
		{
			selected.setSelected(false);
		}
		// Any index outside the list, including -1, makes get throw, and the catch leaves nothing
		// selected.
		try
		{
			selectedIndex = index;
			selected = (ListItem)items.get(index);
			selected.setSelected(true);
		}
		catch(Exception ex)
		{
			selectedIndex = -1;
			selected = null;
		}
	}
	
	public final void clearSelection()
	{
		selectItem(-1);
	}
	
	@Override
	public final void adjustmentValueChanged(AdjustmentEvent event)
	{
		// Scrolling hides the editor without applying its text.
		if(editor.isVisible())
		{
			editor.setVisible(false);
		}
	}
	
	@Override
	public final void focusGained(FocusEvent event)
	{
	}
	
	@Override
	public final void focusLost(FocusEvent event)
	{
		if(event.getSource() == editor)
		{
			editor.setVisible(false);
		}
	}
	
	@Override
	public final void keyReleased(KeyEvent event)
	{
		if(event.getSource() == editor)
		{
			if(event.getKeyChar() == KeyEvent.VK_ENTER
				&& selected != null)
			{
				// Enter applies the text only if it passes the check for its column; invalid text
				// is dropped, and the editor hides either way.
				if(numeric
					&& SoundDialog.isValidFrequency(editor.getText()))
				{
					selected.setLeftLabel(editor.getText());
				}
				else if(!numeric
					&& SoundDialog.isValidDuration(editor.getText()))
				{
					selected.setRightLabel(editor.getText());
				}
				editor.setVisible(false);
			}
			else if(event.getKeyChar() == KeyEvent.VK_ESCAPE)
			{
				editor.setVisible(false);
			}
		}
	}
	
	@Override
	public final void keyTyped(KeyEvent event)
	{
	}
	
	@Override
	public final void keyPressed(KeyEvent event)
	{
	}
	
	@Override
	public final void mouseClicked(MouseEvent event)
	{
	}
	
	@Override
	public final void mousePressed(MouseEvent event)
	{
		// indexOf gives -1 for a component not in the list, which clears the selection.
		selectItem(items.indexOf(event.getComponent()));
		rightButtonDrag = (event.getButton() == MouseEvent.BUTTON3);
		dragCountdown = 5;
	}
	
	@Override
	public final void mouseReleased(MouseEvent event)
	{
		// Zero means a drag actually started. The drop slot is y / row height, e.g. y = 50 with a
		// row height of 23 gives slot 2. Above the first row it is slot 0; a slot past the end
		// throws, and the row is appended instead.
		if(dragCountdown == 0)
		{
			ListItem component = (ListItem)event.getComponent();
			component.setHighlighted(false);
			items.remove(component);
			try
			{
				items.add(Math.max(0, component.getY() / EditorLayout.scaleToScreen(23)), component);
			}
			catch(Exception ex)
			{
				items.add(component);
			}
			selectItem(items.indexOf(component));
			relayout();
			dragCountdown = 5;
		}
		else if(event.getClickCount() == 2)
		{
			// The column is x divided by the scaled column width of 100; for example x = 230 with
			// scaleToScreen(100) at 100 gives column 2, the right value.
			int column = event.getX() / EditorLayout.scaleToScreen(100);
			if(column == 1)
			{
				// the middle column cannot be edited
			}
			else
			{
				if(column == 0)
				{
					numeric = true;
				}
				else
				{
					numeric = false;
				}
				// The editor is 4 pixels taller than the 23-unit slot, so moving it up 2 centers
				// it on the slot. selected is the row chosen by the preceding press.
				editor.setLocation(column * EditorLayout.scaleToScreen(100), selected.getY() - 2);
				if(column == 0)
				{
					editor.setText(selected.getLeftLabel());
				}
				else
				{
					editor.setText(selected.getRightLabel());
				}
				editor.setVisible(true);
				editor.requestFocus();
				// Selecting all the text lets typing replace the old value.
				editor.setSelectionStart(0);
				editor.setSelectionEnd(editor.getText().length());
				editor.repaint();
			}
		}
	}
	
	@Override
	public final void mouseEntered(MouseEvent event)
	{
	}
	
	@Override
	public final void mouseExited(MouseEvent event)
	{
	}
	
	@Override
	public final void mouseDragged(MouseEvent event)
	{
		ListItem component = (ListItem)event.getComponent();
		if(dragCountdown > 0)
		{
			dragCountdown--;
			if(dragCountdown > 0)
			{
				return;
			}
			// A right-button drag leaves a copy at the original slot, while the melody holds fewer
			// than 120 notes. The copy is inserted before the dragged row, so the dragged row's
			// index rises by one.
			if(rightButtonDrag && items.size() < 120)
			{
				ListItem row = new ListItem(component.getLeftValue(),
					component.getRightValue());
				row.addMouseListener(this);
				row.addMouseMotionListener(this);
				row.setLocation(0, items.indexOf(component) * EditorLayout.scaleToScreen(23));
				items.add(items.indexOf(component), row);
				canvas.add(row);
				SoundDialog.instance.refreshPreview();
			}
			component.setHighlighted(true);
		}
		// The event y is relative to the row, so this keeps the row's middle under the pointer.
		// Example: a row at y = 46 with height 23 and the pointer at 20 moves to 46 + 20 - 11 =
		// 55.
		component.setLocation(0, component.getY() + event.getY() - component.getHeight() / 2);
	}
	
	@Override
	public final void mouseMoved(MouseEvent event)
	{
	}
	
	@Override
	public final void actionPerformed(ActionEvent event)
	{
		boolean settled = true;
		for(int j = 0; j < items.size(); j++)
		{
			ListItem row = (ListItem)items.get(j);
			int targetY = j * EditorLayout.scaleToScreen(23),
				currentY = row.getY();
			// Each tick moves a row 5 pixels toward its slot and snaps it there once it is closer
			// than 5. Example: from 60 toward 46 the row goes to 55, then 50, then 46.
			if(Math.abs(targetY - currentY) >= 5)
			{
				if(targetY > currentY)
				{
					row.setLocation(0, currentY + 5);
					settled = false;
				}
				else
				{
					row.setLocation(0, currentY - 5);
					settled = false;
				}
			}
			else
			{
				row.setLocation(0, targetY);
			}
		}
		// The timer stops on the first tick in which no row needed a 5-pixel step.
		if(settled)
		{
			animationTimer.stop();
		}
	}
}
