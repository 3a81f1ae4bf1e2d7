/*
 * Callbacks a PopupMenu fires on show, close, hide and row selection.
 */
package melody;

public interface PopupListener {
	public void onShow(PopupMenu parent);
	public void onClose();
	public void onHidden();
	public void onSelect(PopupMenu parent, int item);
}
