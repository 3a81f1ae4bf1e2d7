/*
 * Swing image button that precomputes disabled, hover and pressed variants of its icon and swaps
 * among them on mouse events. setImage scales the icon to the screen and derives the three
 * variants pixel by pixel; refreshImage then chooses which one ImagePanel paints. Enabling
 * requires both a separate enabled flag and Swing's own enabled state, and a non-interactive
 * button stays on the plain icon.
 */
package app.ui;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

import valneLor.EditorLayout;
import resources.ThemeDialog;

public class ImageButton extends ImagePanel implements MouseListener {

	/**
	 * The second switch that isEnabled combines with Swing's enabled state.
	 */
	private boolean enabledFlag;
	private boolean passive;
	
	protected boolean pressed, hovered;
	/**
	 * Variants derived by setImage; each matches the scaled icon's size.
	 */
	protected BufferedImage disabledImage, hoverImage, pressedImage;
	
	private ImageButton(Image image, int x, int y, boolean enabledFlag) {
		super(image, x, y);
		// ImagePanel's constructor has already run setImage and refreshImage while this flag was
		// still false; setting it true before setEnabled lets the refresh below choose the enabled
		// image.
		this.enabledFlag = true;
		this.setEnabled(enabledFlag);
		this.addMouseListener(this);
	}
	public ImageButton(Image image, int x, int y) {
		this(image, x, y, true);
	}
	public ImageButton(String resource, int x, int y, boolean enabledFlag) {
		this(new ImageIcon(ImageButton.class.getResource(resource)).getImage(), x, y, enabledFlag);
	}
	public ImageButton(String resource, int x, int y) {
		this(resource, x, y, true);
	}
	
	public final boolean isEnabledFlag() {return this.enabledFlag;}
	public final void setEnabledFlag(boolean enabledFlag) {this.enabledFlag = enabledFlag; this.refreshImage();}
	/**
	 * A button that is not interactive always shows its plain image; clicks still arrive.
	 */
	public final void setInteractive(boolean interactive) {this.passive = !interactive; this.refreshImage();}
	@Override
	public boolean isEnabled() {return this.enabledFlag & super.isEnabled();}
	@Override
	public void setEnabled(boolean enabled) {super.setEnabled(enabled); this.refreshImage();}
	
	@Override
	public void setImage(Image image) {
		this.disabledImage = null;
		this.hoverImage = null;
		this.pressedImage = null;
		this.icon.setImage(ThemeDialog.scaleImage(image, EditorLayout.screenScale));
		// A negative size means the scaled image has not reported its dimensions yet, so it is set
		// once more.
		if (icon.getIconWidth() < 0 || icon.getIconHeight() < 0) this.icon.setImage(ThemeDialog.scaleImage(image, EditorLayout.screenScale));
		if (this.autoSize) this.setSize(this.icon.getIconWidth(), this.icon.getIconHeight());
		int x, y;
		int rgb, gray;
		int r, g, b;
		this.disabledImage = EditorLayout.createCompatibleImage(this.icon.getIconWidth(), this.icon.getIconHeight());
		Graphics2D g2 = (Graphics2D)this.disabledImage.getGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(this.icon.getImage(), 0, 0, null);
		for (x = 0; x < this.icon.getIconWidth(); x++) {
			for (y = 0; y < this.icon.getIconHeight(); y++) {
				rgb = this.disabledImage.getRGB(x, y);
				// The three channels are summed and divided by 4, not 3, so white (765) becomes
				// 191 and disabled images come out darker than a plain gray.
				gray = (((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF)) / 4;
				// Halves the alpha, so 255 becomes 127; the mask removes the sign-extended bits.
				this.disabledImage.setRGB(x, y, ((rgb >> 1) & 0x7F000000) | (gray << 16) | (gray << 8) | gray);
			}
		}
		this.hoverImage = EditorLayout.createCompatibleImage(this.icon.getIconWidth(), this.icon.getIconHeight());
		g2 = (Graphics2D)this.hoverImage.getGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(this.icon.getImage(), 0, 0, null);
		for (x = 0; x < this.icon.getIconWidth(); x++) {
			for (y = 0; y < this.icon.getIconHeight(); y++) {
				rgb = this.hoverImage.getRGB(x, y);
				r = (rgb >> 16) & 0xFF;
				g = (rgb >> 8) & 0xFF;
				b = rgb & 0xFF;
				// Brightens each channel by 50 and clamps at 255, so 230 becomes 255.
				r += 50;
				g += 50;
				b += 50;
				if (r > 255) r = 255;
				if (g > 255) g = 255;
				if (b > 255) b = 255;
				this.hoverImage.setRGB(x, y, (rgb & (~0xFFFFFF)) | (r << 16) | (g << 8) | b);
			}
		}
		this.pressedImage = EditorLayout.createCompatibleImage(this.icon.getIconWidth(), this.icon.getIconHeight());
		g2 = (Graphics2D)this.pressedImage.getGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// Drawn inset 2 pixels on each side and shrunk by 4, so the pressed icon appears smaller
		// than the others.
		g2.drawImage(this.icon.getImage(), 2, 2, this.icon.getIconWidth() - 4, this.icon.getIconHeight() - 4, null);
		for (x = 0; x < this.icon.getIconWidth(); x++) {
			for (y = 0; y < this.icon.getIconHeight(); y++) {
				rgb = this.pressedImage.getRGB(x, y);
				r = (rgb >> 16) & 0xFF;
				g = (rgb >> 8) & 0xFF;
				b = rgb & 0xFF;
				r -= 50;
				g -= 50;
				b -= 50;
				if (r < 0) r = 0;
				if (g < 0) g = 0;
				if (b < 0) b = 0;
				this.pressedImage.setRGB(x, y, (rgb & (~0xFFFFFF)) | (r << 16) | (g << 8) | b);
			}
		}
		this.refreshImage();
	}
	/**
	 * Precedence is non-interactive, then disabled, then pressed, then hovered, then plain.
	 */
	protected void refreshImage() {
		if (this.passive) {
			this.image = this.icon.getImage();
		} else if (this.isEnabled()) {
			if (this.pressed) this.image = this.pressedImage;
			else if (this.hovered) this.image = this.hoverImage;
			else this.image = this.icon.getImage();
		} else {
			this.image = this.disabledImage;
		}
		this.repaint();
	}
	@Override
	public final void setImageResource(String resource) {
		this.setImage(new ImageIcon(ImageButton.class.getResource(resource)).getImage());
	}
	@Override
	public final int getImageWidth() {return this.icon.getIconWidth();}
	@Override
	public final int getImageHeight() {return this.icon.getIconHeight();}
	@Override
	public void mouseClicked(MouseEvent e) {}
	@Override
	public void mousePressed(MouseEvent e) {this.pressed = true; this.refreshImage();}
	@Override
	public void mouseReleased(MouseEvent e) {this.pressed = false; this.refreshImage();}
	@Override
	public void mouseEntered(MouseEvent e) {this.hovered = true; this.refreshImage();}
	/**
	 * Clearing pressed as well means that leaving the button while holding the mouse does not
	 * leave it looking pressed.
	 */
	@Override
	public void mouseExited(MouseEvent e) {this.pressed = false; this.hovered = false; this.refreshImage();}
	
}
