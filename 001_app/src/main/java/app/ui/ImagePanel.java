/*
 * Swing component that paints one image stretched to fill its bounds. The icon field holds a
 * screen-scaled copy used only for measuring, while the image field holds the unscaled image that
 * is actually drawn. With auto-size on, the bounds follow the icon size times a local scale,
 * rounded to the nearest pixel.
 */
package app.ui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import valneLor.EditorLayout;
import resources.ThemeDialog;

@SuppressWarnings("serial")
public class ImagePanel extends JComponent {
	
	protected ImageIcon icon;
	protected Image image;
	
	protected boolean autoSize;
	/**
	 * Written only in the constructor.
	 */
	private boolean flag;
	private float scale;
	
	public ImagePanel(Image image, int x, int y) {
		// Must exist before setImage runs, because subclasses' overrides of setImage use it during
		// this constructor.
		this.icon = new ImageIcon();
		// The position is converted to screen units, and the 2 by 2 size is a placeholder until
		// setImage sizes the panel.
		this.setBounds(EditorLayout.scaleToScreen(x), EditorLayout.scaleToScreen(y), 2, 2);
		this.autoSize = true;
		this.flag = false;
		this.scale = 1.0f;
		this.setImage(image);
	}
	public ImagePanel(String resource, int x, int y) {
		this(new ImageIcon(ImagePanel.class.getResource(resource)).getImage(), x, y);
	}
	
	public void setImage(Image image) {
		this.icon.setImage(ThemeDialog.scaleImage(image, EditorLayout.screenScale));
		// Adding 0.5 before truncating rounds the size: 33 pixels at scale 1.5 is 49.5, which
		// becomes 50.
		if (this.autoSize) this.setSize((int)(this.getImageWidth() * this.scale + 0.5), (int)(this.getImageHeight() * this.scale + 0.5));
		// The unscaled image is stored for painting; paintComponent stretches it to the component
		// size.
		this.image = image;
		this.repaint();
	}
	public void setImageResource(String resource) {
		this.setImage(new ImageIcon(ImagePanel.class.getResource(resource)).getImage());
	}
	
	/**
	 * Turning auto-size back on resizes the panel immediately.
	 */
	public final void disableAutoSize(boolean disabled) {this.autoSize = !disabled; if (this.autoSize) this.setSize((int)(this.getImageWidth() * this.scale + 0.5), (int)(this.getImageHeight() * this.scale + 0.5));}
	public int getImageWidth() {return this.icon.getIconWidth();}
	public int getImageHeight() {return this.icon.getIconHeight();}
	/**
	 * Resizes even when auto-size is off.
	 */
	public final void setScale(float scale) {this.scale = scale; this.setSize((int)(this.getImageWidth() * this.scale + 0.5), (int)(this.getImageHeight() * this.scale + 0.5));}
	
	@Override
	public void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(this.image, 0, 0, this.getWidth(), this.getHeight(), null);
	}
	
}
