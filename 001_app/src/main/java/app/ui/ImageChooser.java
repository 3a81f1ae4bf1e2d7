package app.ui;

import java.awt.Color;

/**
 * Model of a TextLabel: its text, font, colour and unscaled position.
 */
final class ImageChooser {
	String text;
	String fontName;
	int fontSize;
	int fontStyle;
	Color color;
	int x;
	int y;

	ImageChooser(String text, String fontName, int fontSize, int fontStyle, Color color, int x, int y) {
		this.text = text;
		this.fontName = fontName;
		this.fontSize = fontSize;
		this.fontStyle = fontStyle;
		this.color = color;
		this.x = x;
		this.y = y;
	}
}
