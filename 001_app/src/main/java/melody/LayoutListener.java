package melody;

/**
 * Called on every step of a SlidingPanel's slide, so the owner can move its toolbars.
 */
public interface LayoutListener {
	void onLayoutChanged();
}
