/*
 * Shows a scrollable, selectable column of HueLabel rows, mixing value labels with one-letter
 * headers, stacked at the scaled row height of 23 in a panel with no layout manager. refresh adds
 * every row to the panel, widens all rows to fit the longest label and recolours value rows in
 * alternating hues. insertLetterHeader calls refresh itself, but insertItem does not. Pressing a
 * row selects it and reports the change to the SelectionListener, and releasing a double click
 * reports the selection as activated.
 */
package app.dialogs2;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import valneLor.EditorLayout;

@SuppressWarnings({
    "unchecked",
    "serial"
})
final class ItemList extends JScrollPane implements MouseListener {

	private List items;
	private JPanel panel;
	private HueLabel selected;
	// Minimum row width in unscaled units; refresh goes wider when a label needs more room.
	private int columnWidth;
	private SelectionListener listener;

	public ItemList(int columnWidth,SelectionListener l) {
		this.columnWidth = columnWidth;
		this.listener = l;
		panel = new JPanel();
		panel.setLayout(null);
		panel.setDoubleBuffered(false);
		panel.setPreferredSize(new Dimension(EditorLayout.scaleToScreen(this.columnWidth),EditorLayout.scaleToScreen(23)));
		setViewportView(panel);
		items = new ArrayList<>();
		selectItem(-1);
		getVerticalScrollBar().setUnitIncrement(5);
	}

	protected final void refresh() {
		int w = columnWidth;
		for(int i = 0;i < items.size();i++) {
			HueLabel item;
			int itemWidth;
			// Each row needs its unscaled text width plus 40. Text 150 wide gives 190, which beats
			// a column width of 120 and becomes the width of every row.
			if((itemWidth = EditorLayout.unscaleFromScreen((item = (HueLabel) items.get(i)).getFontMetrics(item.getFont()).stringWidth(item.getLabel())) + 40) > w) {
				w = itemWidth;
			}
		}
		for(int i = 0;i < items.size();i++) {
			HueLabel item;
			panel.add(item = (HueLabel) items.get(i));
			item.setBounds(0,EditorLayout.scaleToScreen(i * 23),EditorLayout.scaleToScreen(w),EditorLayout.scaleToScreen(23));
			// Value rows alternate between hue 0.7 and 0.9 by list position, with headers counted.
			if(item instanceof ValueLabel) {
				((ValueLabel) items.get(i)).setHue(i % 2 == 0 ? 0.7F : 0.9F);
			}
		}
		panel.setPreferredSize(new Dimension(EditorLayout.scaleToScreen(w),items.size() * EditorLayout.scaleToScreen(23)));
		updateUI();
	}

	// Removes every mouse listener already on the label so that presses reach only this list; an
	// out-of-range index appends the row.
	public final void insertItem(int x,ValueLabel item) {
		for(MouseListener l : item.getMouseListeners()) {
			item.removeMouseListener(l);
		}
		item.addMouseListener(this);
		try {
			items.add(x,item);
			item.setLocation(0,x * EditorLayout.scaleToScreen(23));
		} catch(Exception e2) {
			items.add(item);
			item.setLocation(0,(items.size() - 1) * EditorLayout.scaleToScreen(23));
		}
	}

	public final void insertLetterHeader(int i,char c) {
		// A header whose first character is already present is not added again.
		for(HueLabel l : (List<HueLabel>) items) {
			if((l instanceof LetterHeader) && (l.getLabel().charAt(0) == c)) {
				return;
			}
		}
		LetterHeader header = new LetterHeader(c);
		header.addMouseListener(this);
		try {
			items.add(i,header);
			header.setLocation(0,i * EditorLayout.scaleToScreen(23));
		} catch(Exception e2) {
			items.add(header);
			header.setLocation(0,(items.size() - 1) * EditorLayout.scaleToScreen(23));
		}
		// Headers are recoloured 0.4 or 0.6 by their list index, replacing the hue LetterHeader
		// chose from its character.
		for(int i2 = 0;i2 < items.size();i2++) {
			if(items.get(i2) instanceof LetterHeader) {
				((LetterHeader) items.get(i2)).setHue(i2 % 2 == 0 ? 0.4F : 0.6F);
			}
		}
		refresh();
	}

	public final void clearItems() {
		// Clearing the selection first sends the listener a null selection before the rows are
		// removed.
		selectItem(-1);
		while(items.size() > 0) {
			panel.remove((HueLabel) items.get(0));
			items.remove((HueLabel) items.get(0));
		}
		refresh();
	}

	public final int getItemCount() {
		return items.size();
	}

	public final HueLabel getSelected() {
		return selected;
	}

	// The listener hears every call, including null for an invalid index, so the constructor's
	// call already reports null.
	private void selectItem(int i) {
		if(selected != null) {
			selected.setHighlighted(false);
		}
		try {
			selected = (HueLabel) items.get(i);
			selected.setHighlighted(true);
		} catch(Exception ex) {
			selected = null;
		}
		if(listener != null) {
			listener.onSelected(this,selected);
		}
	}

	public final void mouseClicked(MouseEvent e) {

	}

	public final void mousePressed(MouseEvent e) {
		selectItem(items.indexOf(e.getComponent()));
	}

	public final void mouseReleased(MouseEvent e) {
		if(e.getClickCount() == 2) {
			listener.onActivated(this,selected);
		}
	}

	public final void mouseEntered(MouseEvent e) {

	}

	public final void mouseExited(MouseEvent e) {

	}

}
