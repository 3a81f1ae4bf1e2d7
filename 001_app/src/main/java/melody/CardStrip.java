package melody;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.Timer;

import valneLor.EditorLayout;

/**
 * Lays cards out along x from originX. Cards rest at 55% of their image size; a hovered card grows
 * to full size and pushes its neighbours aside.
 */
public final class CardStrip implements ActionListener, MouseListener{
	//The animation speed of the strip in pixels per loop of the timer
	private static int speed;
	/**
	 * Both speed values and spacing are static and are reset by every constructor.
	 */
	private static int moveSpeed;
	private static int spacing;

	private JPanel parent;
	private int extent; 	//Total width required by the cards
	private int maxSize; 	//The height of the largest card image
	//The cards added to this strip
	private List cards;
	private Card hovered;
	private Timer timer;

	public int originX;
	public int offset;
	/**
	 * The parity of side picks the direction. Even places cards to the right of originX; odd
	 * mirrors them to the left.
	 */
	public int side;

	public CardStrip(JPanel parent, int originX, int orientation){
		this.parent = parent;

		this.originX = originX;
		this.offset = 0;

		extent = 0;
		maxSize = 0;

		cards = new ArrayList();
		hovered = null;

		timer = new Timer(30, this);
		side = 0;

		speed = EditorLayout.scaleToScreen(4);
		moveSpeed = EditorLayout.scaleToScreen(10);
		spacing = EditorLayout.scaleToScreen(4);		//Spacing between cards
	}

	public final int getExtent(){return extent;}

	public final int getCount(){
		return cards.size();
	}

	public final Card getCard(int index){
		return (Card) cards.get(index);
	}

	public final Card addCard(Card c){
		//Cards that are not hovered are shown at 55% of their image size
		int cardSmall = (int) (c.getImageWidth() * 0.55f);

		// A first card 200 pixels wide is 110 small, so its center is 55 and extent becomes 110 +
		// spacing.
		c.center = extent + cardSmall / 2;

		cards.add(c);

		extent += cardSmall + spacing;

		if(c.getImageHeight() > maxSize) maxSize = c.getImageHeight();
		c.addMouseListener(this);

		return c;
	}

	//Adds the cards to the scene
	public final void attachCards(){
		for(int i = 0; i < cards.size(); i++){
			parent.add((Component) cards.get(i));
			parent.setComponentZOrder((Component) cards.get(i), 0);
		}
	}

	public final void computeLayout(){
		// A hovered card that is not in this strip gives -1 and is treated as no hover.
		int index = cards.indexOf(hovered);
		if(index == -1){
			hovered = null;
		}

		if(hovered == null){
			for(int i = 0; i < cards.size(); i++){
				Card c = ((Card) cards.get(i));

				c.targetWidth =  (int) (c.getImageWidth() * 0.55f);
				c.targetHeight = (int) (c.getImageHeight() * 0.55f);

				c.offset = c.center;
			}
		}else{
			//The hovered card gets displayed fully
			hovered.targetWidth = hovered.getImageWidth();
			hovered.targetHeight = hovered.getImageHeight();

			hovered.offset = hovered.center;

			//Cards to the left of the hovered card
			Card neighbour = hovered;
			// Each left card is pushed only as far as needed to clear its neighbour. With the
			// hovered card at offset 165 and width 200, a 110-wide card centred at 55 moves to 165
			// - 155 = 10.
			for(int i = index - 1; i >= 0; i--){
				Card c = ((Card) cards.get(i));

				c.targetWidth =  (int) (c.getImageWidth() * 0.55f);
				c.targetHeight = (int) (c.getImageHeight() * 0.55f);

				if(neighbour.offset - (neighbour.targetWidth + c.targetWidth) / 2 >= c.center) c.offset = c.center;	//If the neighbour leaves room, the card stays at its center
				else c.offset = neighbour.offset - (neighbour.targetWidth + c.targetWidth) / 2;

				neighbour = c;
			}

			//Cards to the right of the hovered card
			neighbour = hovered;
			for(int i = index + 1; i < cards.size(); i++){
				Card c = ((Card) cards.get(i));

				c.targetWidth = (int) (c.getImageWidth() * 0.55f);
				c.targetHeight = (int) (c.getImageHeight() * 0.55f);

				if(neighbour.offset + (neighbour.targetWidth + c.targetWidth) / 2 <= c.center) c.offset = c.center;
				else c.offset = neighbour.offset + (neighbour.targetWidth + c.targetWidth) / 2;

				neighbour = c;
			}
		}

		timer.start();
	}

	public final void updateCards(){
		//Calculate the widths first, and re-position based on that
		computeLayout();

		// Re-adding cards that are already on parent moves them back to Z order 0.
		attachCards();

		for(int i = 0; i < cards.size(); i++){
			Card c = ((Card) cards.get(i));

			// The size jumps to the target here, so the timer then mostly moves the cards.
			c.setSize(c.targetWidth, c.targetHeight);

			int parity = side & 1;
			c.setLocation(originX, offset + spacing);

			c.repaint();
		}
	}

	public final void mouseClicked(MouseEvent e){}

	public final void mouseEntered(MouseEvent e){
		hovered = (Card) e.getSource();
		computeLayout();
	}

	public final void mouseExited(MouseEvent e){
		if(hovered == e.getSource()){
			hovered = null;
			computeLayout();
		}
	}

	public final void mousePressed(MouseEvent e){}
	public final void mouseReleased(MouseEvent e){}

	public final void actionPerformed(ActionEvent evt){
		boolean destinationReached = true;

		for(int i = 0; i < cards.size(); i++){
			//Update the card sizes
			Card card = ((Card) cards.get(i));

			//Step the card size towards its target
			int newWidth = card.targetWidth;
			// Below one step, the size is set exactly to the target.
			if(Math.abs(newWidth - card.getWidth()) >= speed){
				destinationReached = false;

				if(newWidth > card.getWidth()) newWidth = card.getWidth() + speed;		//Add the speed
				else if(newWidth < card.getWidth()) newWidth = card.getWidth() - speed;
			}

			int newHeight = card.targetHeight;
			if(Math.abs(newHeight - card.getHeight()) >= speed){
				destinationReached = false;

				if(newHeight > card.getHeight()) newHeight = card.getHeight() + speed;		//Add the speed
				else if(newHeight < card.getHeight()) newHeight = card.getHeight() - speed;
			}

			card.setSize(newWidth, newHeight);

			//Center around center
			int targetX = Integer.MIN_VALUE, targetY = Integer.MIN_VALUE;
			// Puts the card's middle at card.offset past originX + spacing.
			if((side & 1) == 0){
				targetX = originX + spacing + card.offset - newWidth / 2;
			}else{
				//An odd side mirrors the strip around originX
				targetX = originX - spacing - card.offset - newWidth / 2;
			}

			if(Math.abs(targetX - card.getX()) >= moveSpeed){
				destinationReached = false;

				if(targetX > card.getX()) targetX = card.getX() + moveSpeed;		//Add the speed
				else if(targetX < card.getX()) targetX = card.getX() - moveSpeed;
			}

			//Same procedure for Y
			targetY = offset + spacing;
			if(Math.abs(targetY - card.getY()) >= moveSpeed){
				destinationReached = false;

				if(targetY > card.getY()) targetY = card.getY() + moveSpeed;		//Add the speed
				else if(targetY < card.getY()) targetY = card.getY() - moveSpeed;
			}

			//Also move the Card
			card.setLocation(targetX, targetY);

			card.repaint();
		}

		// Stops only when size and position are within one step for every card.
		if(destinationReached){
			if(hovered == null) for(int i = 0; i < cards.size(); i++) cards.get(i);

			timer.stop();
		}
	}
}
