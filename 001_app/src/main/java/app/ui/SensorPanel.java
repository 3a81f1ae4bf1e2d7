package app.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * The area one obstacle sensor sees beside the robot picture, at position 0, 1 or 2 (left,
 * middle, right). State 1 is don't care, 2 no obstacle, 3 obstacle.
 */
@SuppressWarnings("serial")
public final class SensorPanel extends JComponent {

	private final int position;
	private int state = 1;

	public SensorPanel(int position) {
		this.position = position;
	}

	public final void setImageState(int state) {
		this.state = state;
		this.repaint();
	}

	@Override
	public final void paintComponent(Graphics g_) {
		Graphics2D g = (Graphics2D)g_;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// A beam that fans out from the robot: to the upper left, straight up or to the upper right.
		int w = getWidth(), h = getHeight();
		int[] xs = {w / 2, (position == 0) ? 0 : (position == 1) ? w / 4 : w / 2, (position == 0) ? w / 2 : (position == 1) ? 3 * w / 4 : w};
		int[] ys = {h, 0, 0};
		g.setColor(state == 3 ? new Color(220, 40, 40, 160) : state == 2 ? new Color(40, 180, 60, 160) : new Color(160, 160, 160, 100));
		g.fillPolygon(xs, ys, 3);
	}
}
