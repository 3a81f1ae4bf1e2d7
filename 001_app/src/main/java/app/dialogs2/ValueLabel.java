/*
 * HueLabel fixed at hue 0.7 that also carries a public number and text.
 */
package app.dialogs2;

final class ValueLabel extends HueLabel
{
	public int number;
	public String text;
	
	public ValueLabel(String label, int number, String text)
	{
		super(label, 0.7f);
		this.number = number;
		this.text = text;
	}
}
