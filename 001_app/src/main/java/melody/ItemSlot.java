package melody;

import javax.swing.JComponent;

/**
 * One item of a SlidingPanel: the component, its x and y in the panel and the ticks it waits
 * before it starts to slide.
 */
final class ItemSlot {
	JComponent component;
	int baseX;
	int offsetY;
	int delay;

	ItemSlot(JComponent component, int x, int y) {
		this.component = component;
		this.baseX = x;
		this.offsetY = y;
	}
}
