/*
 * Swing slider that draws a rounded-up track, a filled bar up to the current value, and a thumb
 * image, horizontally or vertically. Values map linearly onto a track inset 10 pixels from each
 * end. Pressing or dragging sets the value from the pointer position, clamps it to the min to max
 * range, and notifies the single listener.
 */
package app.ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

@SuppressWarnings("serial")
public class Slider extends JComponent implements MouseListener, MouseMotionListener {

	/**
	 * Shared by all sliders and loaded from a bundled resource by the first constructor call.
	 */
	private static ImageIcon sliderIcon;
	
	private boolean horizontal;
	private int min;
	private int max;
	private int value;
	/**
	 * At most one listener; setListener replaces the previous one.
	 */
	private SliderListener listener;
	
	public Slider(boolean horizontal, int min, int max, int value) {
		this.horizontal = horizontal;
		this.min = min;
		this.max = max;
		this.value = value;
		this.addMouseListener(this);
		this.addMouseMotionListener(this);
		if (Slider.sliderIcon == null) Slider.sliderIcon = new ImageIcon(Slider.class.getResource("/Recursos/Util/BotonDeslizador.png"));
	}
	
	public final int getMin() {return this.min;}
	public final int getMax() {return this.max;}
	public final int getValue() {return this.value;}
	/**
	 * No clamping is done here; the listener is notified even when the value is unchanged.
	 */
	public final void setValue(int value) {this.value = value; this.repaint(); if (this.listener != null) this.listener.onValueChanged(this);}
	public final void setListener(SliderListener listener) {this.listener = listener;}
	
	private int valueToPixel(int value, int length) {
		// Linear map from value to offset: with min 0, max 100, value 25 and length 200, the
		// result is 50.
		return (int)(((value - this.min) / (double)(this.max - this.min)) * length);
	}
	
	@Override
	public void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int x, y, w, h;
		if (this.horizontal) {
			// The track leaves 10 pixels at each end and is 9 pixels thick, centred across the
			// component.
			x = 10;
			y = (this.getHeight() / 2) - 4;
			w = this.getWidth() - 20;
			h = 9;
		} else {
			x = (this.getWidth() / 2) - 4;
			y = 10;
			w = 9;
			h = this.getHeight() - 20;
		}
		g2.setColor(new Color(64, 64, 255, 255));
		g2.drawRect(x, y, w, h);
		g2.setColor(new Color(32, 32, 128, 255));
		g2.drawRect(x - 1, y - 1, w + 2, h + 2);
		if (this.horizontal) {
			// The gradient runs from transparent to opaque across the track's thickness.
			g2.setPaint(new GradientPaint(0, 0, new Color(64, 64, 255, 0), 0, this.getHeight(), new Color(64, 64, 255, 255)));
		} else {
			g2.setPaint(new GradientPaint(0, 0, new Color(64, 64, 255, 0), this.getWidth(), 0, new Color(64, 64, 255, 255)));
		}
		g2.fillRect(x, y, w, h);
		for (int i = 0; i < 8; i++) {
			// Eight one-pixel lines shade from 127 to 255 in red and green, so i = 0 gives 127 and
			// i = 7 gives 255.
			g2.setColor(new Color(127 + 128*i/7, 127 + 128*i/7, 255, 255));
			if (this.horizontal) {
				g2.drawLine(x + this.valueToPixel(0, w), 1 + y + i, x + this.valueToPixel(this.value, w), 1 + y + i);
			} else {
				// Vertical offsets are subtracted from the bottom, so larger values sit higher.
				g2.drawLine(1 + x + i, y + h - this.valueToPixel(0, h), 1 + x + i, y + h - this.valueToPixel(this.value, h));
			}
		}
		if (this.horizontal) {
			x += this.valueToPixel(this.value, w);
			y = this.getHeight() / 2;
		} else {
			x = this.getWidth() / 2;
			y += h - this.valueToPixel(this.value, h);
		}
		// The thumb image is centred on the value point.
		g2.drawImage(Slider.sliderIcon.getImage(), x - Slider.sliderIcon.getIconWidth() / 2, y - Slider.sliderIcon.getIconHeight() / 2, null);
	}
	@Override
	public void mouseDragged(MouseEvent e) {
		if (!this.isEnabled()) return;
		if (this.horizontal) {
			// Inverse of valueToPixel: with width 220, min 0 and max 100, x = 110 gives (100 *
			// 100) / 200 = 50.
			this.value = (int)((e.getX() - 10) * (double)(this.max - this.min) / (this.getWidth() - 20) + this.min);
		} else {
			// The y value is measured up from the bottom: with height 220, y = 60 gives (150 *
			// 100) / 200 = 75.
			this.value = (int)((this.getHeight() - e.getY() - 10) * (double)(this.max - this.min) / (this.getHeight() - 20) + this.min);
		}
		// Clamping keeps pointer positions outside the track within min to max.
		if (this.value < this.min) this.value = this.min;
		else if (this.value > this.max) this.value = this.max;
		this.repaint();
		if (this.listener != null) this.listener.onValueChanged(this);
	}
	@Override
	public void mouseMoved(MouseEvent e) {}
	@Override
	public void mouseClicked(MouseEvent e) {}
	@Override
	public void mouseEntered(MouseEvent e) {}
	@Override
	public void mouseExited(MouseEvent e) {}
	@Override
	public void mousePressed(MouseEvent e) {this.mouseDragged(e);}
	@Override
	public void mouseReleased(MouseEvent e) {}

}
