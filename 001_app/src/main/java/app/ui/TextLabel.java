/*
 * Multi-line text component whose font size and position follow the diagram scale. Text, font
 * settings, colour and unscaled coordinates live in an ImageChooser model. refreshMetrics sizes
 * the component from the font metrics, and updateLocation places it at the canvas offset plus the
 * scaled coordinates.
 */
package app.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

import valneLor.ProgramCanvas;

public final class TextLabel extends JComponent {

	private ImageChooser model;
	private int lineHeight;
	private Font font;
	
	public TextLabel(String text, String fontName, int fontSize, int fontStyle, Color color, int x, int y) {
		super();
		this.model = new ImageChooser(text, fontName, fontSize, fontStyle, color, x, y);
		// These 100 by 100 bounds are a placeholder that refresh replaces at once.
		this.setBounds(x, y, 100, 100);
		this.refresh();
	}
	
	private void refreshMetrics() {
		// The 20 is replaced by deriveFont. The real size is fontSize times DiagramBlock.scale, so
		// 12 at scale 1.5 gives 18.
		this.font = new Font(this.model.fontName, this.model.fontStyle, 20).deriveFont((float) DiagramBlock.scale * this.model.fontSize);
		FontMetrics fontMetrics = this.getFontMetrics(this.font);
		// The width is that of the widest line; the height is the line height times the line count
		// plus the descent plus 1, so 3 lines with height 18 and descent 4 give 59.
		String[] lines = model.text.split("\n");
		int j = lines.length, i = 0, textWidth = 0;
		for (String line : lines) if ((i = fontMetrics.stringWidth(line)) > textWidth) textWidth = i;
		this.lineHeight = fontMetrics.getHeight();
		setSize(textWidth, this.lineHeight * j + fontMetrics.getDescent() + 1);
	}
	private void updateLocation() {
		// With offsetX 10, scale 1.5 and x 40, the left edge is 10 + 60 = 70.
		this.setLocation(ProgramCanvas.offsetX + (int)(DiagramBlock.scale * this.model.x), ProgramCanvas.offsetY + (int)(DiagramBlock.scale * this.model.y));
	}
	public final void refresh() {
		this.refreshMetrics();
		this.updateLocation();
		this.repaint();
	}
	public final String getText() {
		return model.text;
	}
	public final void setText(String text) {
		// Only repaints; the size measured for the previous text stays until refresh, setFontName
		// or setFontSize remeasures it.
		model.text = text;
		this.repaint();
	}
	public final String getFontName() {
		return model.fontName;
	}
	public final void setFontName(String fontName) {
		model.fontName = fontName;
		this.refreshMetrics();
		this.repaint();
	}
	public final int getFontSize() {
		return model.fontSize;
	}
	public final void setFontSize(int fontSize) {
		model.fontSize = fontSize;
		this.refreshMetrics();
	}
	public final int getFontStyle() {
		return model.fontStyle;
	}
	public final void setFontStyle(int style) {
		// Stored only; the font is rebuilt on the next remeasure.
		model.fontStyle = style;
	}
	public final Color getColor() {
		return model.color;
	}
	public final void setColor(Color color) {
		// Stored without a repaint.
		model.color = color;
	}
	public final int getLabelX() {
		return model.x;
	}
	public final void setLabelX(int labelX) {
		model.x = labelX;
		this.updateLocation();
	}
	public final int getLabelY() {
		return model.y;
	}
	public final void setLabelY(int labelY) {
		model.y = labelY;
		this.updateLocation();
	}
	
	@Override
	public final void paintComponent(Graphics g_) {
		Graphics2D g = (Graphics2D)g_;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setFont(this.font);
		g.setColor(this.model.color);
		String[] lines = this.model.text.split("\n");
		for (int i = 0; i < lines.length; i++) {
			// Each baseline sits one line height below the last, so the first baseline is at
			// lineHeight.
			g.drawString(lines[i], 0, this.lineHeight * (i + 1));
		}
	}
	
}
