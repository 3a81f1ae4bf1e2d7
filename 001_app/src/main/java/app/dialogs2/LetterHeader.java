/*
 * Labels a list section with one character, starting at hue 0.4, or 0.6 when the character code is
 * even.
 */
package app.dialogs2;

@SuppressWarnings("serial")
final class LetterHeader extends HueLabel {

	public LetterHeader(char c) {
		super(Character.toString(c),0.4F);
		if(c % 2 == 0) {
			setHue(0.6F);
		}
	}

}
