/*
 * ImageButton variant whose resting look is a faded copy of the icon, with the full icon on hover
 * and a darkened copy on press. setImage builds the faded and darkened copies and then picks one
 * through refreshImage. The faded copy serves both as the disabled image and as the image shown
 * when not hovered.
 */
package app.ui;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;

import valneLor.EditorLayout;
import resources.ThemeDialog;

@SuppressWarnings("serial")
public class FlatImageButton extends ImageButton {
	
	public FlatImageButton(String resource, int x, int y, boolean enabledFlag) {
		super(resource, x, y, enabledFlag);
	}
	public FlatImageButton(String resource, int x, int y) {
		super(resource, x, y);
	}

	@Override
	public final void setImage(Image image) {
		// Cleared first so that the old images are not kept if building the new ones fails.
		this.disabledImage = null;
		this.hoverImage = null;
		this.pressedImage = null;
		this.icon.setImage(ThemeDialog.scaleImage(image, EditorLayout.screenScale));
		if (this.autoSize) this.setSize(this.icon.getIconWidth(), this.icon.getIconHeight());
		int x, y;
		int rgb;
		int r, g, b;
		this.disabledImage = EditorLayout.createCompatibleImage(this.icon.getIconWidth(), this.icon.getIconHeight());
		Graphics g2 = this.disabledImage.getGraphics();
		g2.drawImage(this.icon.getImage(), 0, 0, null);
		for (x = 0; x < this.icon.getIconWidth(); x++) {
			for (y = 0; y < this.icon.getIconHeight(); y++) {
				rgb = this.disabledImage.getRGB(x, y);
				// Keeps the colour and quarters the alpha; the mask drops the bits that the
				// sign-extending shift copies in, so alpha 255 becomes 63.
				rgb = (rgb & 0xFFFFFF) | ((rgb >> 2) & 0x3F000000);
				this.disabledImage.setRGB(x, y, rgb);
			}
		}
		// The same faded image is reused here, so the resting look and the disabled look are
		// identical.
		this.hoverImage = this.disabledImage;
		this.pressedImage = EditorLayout.createCompatibleImage(this.icon.getIconWidth(), this.icon.getIconHeight());
		g2 = this.pressedImage.getGraphics();
		g2.drawImage(this.icon.getImage(), 0, 0, null);
		for (x = 0; x < this.icon.getIconWidth(); x++) {
			for (y = 0; y < this.icon.getIconHeight(); y++) {
				rgb = this.pressedImage.getRGB(x, y);
				r = (rgb >> 16) & 0xFF;
				g = (rgb >> 8) & 0xFF;
				b = rgb & 0xFF;
				// Each channel is darkened by 50 and clamped at 0, so 200 becomes 150 and 30
				// becomes 0.
				r -= 50;
				g -= 50;
				b -= 50;
				if (r < 0) r = 0;
				if (g < 0) g = 0;
				if (b < 0) b = 0;
				// Masking with the complement of 0xFFFFFF keeps the original alpha byte.
				this.pressedImage.setRGB(x, y, (rgb & (~0xFFFFFF)) | (r << 16) | (g << 8) | b);
			}
		}
		this.refreshImage();
	}
	@Override
	protected void refreshImage() {
		if (this.isEnabled()) {
			// Unlike ImageButton, the non-interactive flag is not consulted, and hover shows the
			// plain icon while rest shows the faded copy.
			if (this.pressed) this.image = this.pressedImage;
			else if (this.hovered) this.image = this.icon.getImage();
			else this.image = this.hoverImage;
		} else {
			this.image = this.disabledImage;
		}
		this.repaint();
	}
	@Override
	public void mouseExited(MouseEvent e) {this.hovered = false; this.refreshImage();}

}
