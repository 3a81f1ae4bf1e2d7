package melody;

import app.ui.FlatImageButton;

public final class Card extends FlatImageButton{
	public int center, offset;						//center: resting position on the CardStrip; offset: position the card moves towards
	public int targetWidth, targetHeight; 			//The size the card animates towards

	public Card(String resource, int preferredWidth, int preferredHeight, boolean proportional){
		super(resource, 0, 0, proportional);
	}

	@Override
	protected final void refreshImage(){
		// A disabled card always shows disabledImage, even while pressed.
		if(isEnabled()){
			if(pressed) image = pressedImage;
			else image = icon.getImage();
		}else image = disabledImage;

		repaint();
	}
}
