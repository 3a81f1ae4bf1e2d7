/*
 * Shows a scrollable column of text rows that can be reordered by dragging, copied by dragging
 * with the right button, renamed by double-clicking, and deleted by clicking their right end after
 * a confirmation. Each row is an ItemLabel placed by hand in a panel with no layout manager. The
 * items list holds the logical order, and row i belongs at y = i times the scaled row height of
 * 23. insertItem only records a row, so refresh must follow to add it to the panel, resize the
 * panel and start the timer that slides labels into their slots. One shared text field handles
 * renaming.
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

import app.codegen.Language;
import valneLor.EditorLayout;

@SuppressWarnings("serial")
final class EditableList extends JScrollPane implements ActionListener,AdjustmentListener,FocusListener,KeyListener,MouseListener,MouseMotionListener {

	private List items;
	private JPanel panel;
	private JTextField editField;
	private ItemLabel selectedItem;
	private int selectedIndex;
	/**
	 * Counts the drag events still to ignore after a press before the row starts moving; 0 means a
	 * drag is under way. It is reset to 5 on each press and after a drop.
	 */
	private int dragCountdown = 5;
	private boolean rightButton;
	/**
	 * Fires actionPerformed every 30 ms while rows are sliding; actionPerformed stops it once
	 * every row is in place.
	 */
	private Timer scrollTimer;

	public EditableList() {
		super();
		panel = new JPanel();
		panel.setLayout(null);
		panel.setDoubleBuffered(false);
		panel.setPreferredSize(new Dimension(EditorLayout.scaleToScreen(400),EditorLayout.scaleToScreen(23)));
		setViewportView(panel);
		editField = new JTextField();
		// When the field is placed one row height in from the left, its 377 width reaches the
		// right edge of a 400-wide row. The extra 4 pixels let it sit 2 above and 2 below the row
		// it edits.
		editField.setBounds(0,0,EditorLayout.scaleToScreen(377),EditorLayout.scaleToScreen(23) + 4);
		editField.setFont(EditorLayout.loadScaledFont("Comfortaa",Font.BOLD,18));
		editField.setVisible(false);
		editField.addFocusListener(this);
		editField.addKeyListener(this);
		panel.add(editField);
		// Z order 0 keeps the field painted above every row label.
		panel.setComponentZOrder(editField,0);
		items = new ArrayList();
		// Index -1 makes items.get throw, so the list starts with no selection.
		selectItem(-1);
		getVerticalScrollBar().setUnitIncrement(5);
		getVerticalScrollBar().addAdjustmentListener(this);
		getHorizontalScrollBar().addAdjustmentListener(this);
		scrollTimer = new Timer(30,this);
	}

	protected final void refresh() {
		for(int i = 0;i < items.size();i++) {
			panel.add((ItemLabel) items.get(i));
		}
		panel.setPreferredSize(new Dimension(EditorLayout.scaleToScreen(400),items.size() * EditorLayout.scaleToScreen(23)));
		updateUI();
		scrollTimer.start();
	}

	/**
	 * An out-of-range index such as -1 throws, and the row is appended instead.
	 */
	public final void insertItem(int i,String text) {
		ItemLabel item = new ItemLabel(text);
		item.addMouseListener(this);
		item.addMouseMotionListener(this);
		try {
			items.add(i,item);
			item.setLocation(0,i * EditorLayout.scaleToScreen(23));
		} catch(Exception e) {
			items.add(item);
			item.setLocation(0,(items.size() - 1) * EditorLayout.scaleToScreen(23));
		}
	}

	public final int getItemCount() {
		return items.size();
	}

	private void selectItem(int i) {
		if(editField.isVisible()) {
			editField.setVisible(false);
		}
		if(selectedItem != null) {
			selectedItem.setSelected(false);
		}
		try {
			selectedIndex = i;
			selectedItem = (ItemLabel) items.get(i);
			selectedItem.setSelected(true);
		} catch(Exception ex) {
			selectedIndex = -1;
			selectedItem = null;
		}
	}

	/**
	 * Any scroll bar movement closes the edit field without saving its text.
	 */
	public final void adjustmentValueChanged(AdjustmentEvent e) {
		if(editField.isVisible()) {
			editField.setVisible(false);
		}
	}

	public final void focusGained(FocusEvent e) {

	}

	public final void focusLost(FocusEvent e) {
		if(e.getSource() == editField) {
			editField.setVisible(false);
		}
	}

	/**
	 * Enter saves the text only when isValidIdentifier accepts it; otherwise the edit is dropped.
	 * Enter and Escape both close the field.
	 */
	public final void keyReleased(KeyEvent e) {
		if(e.getSource() == editField) {
			if((e.getKeyChar() == KeyEvent.VK_ENTER) && (selectedItem != null)) {
				if(EditorLayout.isValidIdentifier(editField.getText())) {
					selectedItem.setText(editField.getText());
				}
				editField.setVisible(false);
			} else if(e.getKeyChar() == KeyEvent.VK_ESCAPE) {
				editField.setVisible(false);
			}
		}
	}

	public final void keyTyped(KeyEvent e) {

	}

	public final void keyPressed(KeyEvent e) {

	}

	public final void mouseClicked(MouseEvent e) {

	}

	public final void mousePressed(MouseEvent e) {
		// indexOf gives -1 for a component not in the list, which clears the selection.
		selectItem(items.indexOf(e.getComponent()));
		rightButton = e.getButton() == MouseEvent.BUTTON3;
		dragCountdown = 5;
	}

	public final void mouseReleased(MouseEvent e) {
		// A countdown of 0 means the press turned into a drag, so this release drops the row.
		if(dragCountdown == 0) {
			ItemLabel l = (ItemLabel) e.getComponent();
			l.setEditing(false);
			items.remove(l);
			try {
				// The drop index is the row under the label's top: with 23-pixel rows, y 50 gives
				// 2. Above the first row it is 0; past the last it throws and appends the row.
				items.add(Math.max(0, l.getY() / EditorLayout.scaleToScreen(23)),l);
			} catch(Exception ex) {
				items.add(l);
			}
			selectItem(items.indexOf(l));
			refresh();
			dragCountdown = 5;
		} else {
			// A click in the right-hand square, for example x above 377 on a 400 by 23 row, asks
			// for confirmation and deletes the row only when the dialog returns 5.
			if((e.getX() > selectedItem.getWidth() - selectedItem.getHeight()) && (MessageDialog.showWithType(Language.translate("_Estas seguro de eliminar esta funcion_"),(byte) 3) == 5)) {
				panel.remove((ItemLabel) items.get(selectedIndex));
				items.remove(items.get(selectedIndex));
				refresh();
			}
			if(e.getClickCount() == 2) {
				editField.setLocation(EditorLayout.scaleToScreen(23),selectedItem.getY() - 2);
				editField.setText(selectedItem.getText());
				editField.setVisible(true);
				editField.requestFocus();
				// Selecting all the text lets typing replace the old name at once.
				editField.setSelectionStart(0);
				editField.setSelectionEnd(editField.getText().length());
				editField.repaint();
			}
		}
	}

	public final void mouseEntered(MouseEvent e) {

	}

	public final void mouseExited(MouseEvent e) {

	}

	public final void mouseDragged(MouseEvent e) {
		ItemLabel item = (ItemLabel) e.getComponent();
		// The first four drag events only count down, and the fifth starts the drag. A
		// right-button drag first inserts a copy at the row's own slot, so the copy stays put
		// while the original moves.
		if(dragCountdown > 0) {
			dragCountdown--;
			if(dragCountdown > 0) {
				return;
			}
			if(rightButton) {
				ItemLabel item2 = new ItemLabel(item.getText());
				item2.addMouseListener(this);
				item2.addMouseMotionListener(this);
				item2.setLocation(0,items.indexOf(item) * EditorLayout.scaleToScreen(23));
				items.add(items.indexOf(item),item2);
				panel.add(item2);
				refresh();
			}
			item.setEditing(true);
		}
		// Keeps the label centred on the pointer: a label at y 46 with the pointer 20 pixels into
		// its 23-pixel height moves to 46 + 20 - 11 = 55.
		item.setLocation(0,item.getY() + e.getY() - item.getHeight() / 2);
	}

	public final void mouseMoved(MouseEvent e) {

	}

	/**
	 * Moves each label 5 pixels toward its slot and snaps it there when it is closer than 5; a
	 * label at 60 aiming for 46 goes to 55, then 50, then 46. The timer stops on the first pass in
	 * which every label snapped.
	 */
	public final void actionPerformed(ActionEvent e) {
		boolean end = true;
		for(int i = 0;i < items.size();i++) {
			ItemLabel item = (ItemLabel) items.get(i);
			int y = i * EditorLayout.scaleToScreen(23);
			if(Math.abs(y - item.getY()) >= 5) {
				if(y > item.getY()) {
					item.setLocation(0,item.getY() + 5);
					end = false;
				} else {
					item.setLocation(0,item.getY() - 5);
					end = false;
				}
			} else {
				item.setLocation(0,y);
			}
		}
		if(end) {
			scrollTimer.stop();
		}
	}

}
