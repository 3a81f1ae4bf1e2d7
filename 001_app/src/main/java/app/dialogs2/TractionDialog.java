/*
 * Edits a four-byte traction instruction for two wheels: each wheel takes an integer from -100 to
 * 100 or a variable name, set by a vertical slider or a combo box that are kept in sync. One
 * lazily created instance serves both insertAt and editAt. Changes from either control update
 * leftValue and rightValue, and refreshPreview redraws an off-screen image of the paths the two
 * wheels would trace. onAccept packs the values into data, with flag bits in byte 2 telling
 * numbers from variable ids, and BaseDialog writes them to the program.
 */
package app.dialogs2;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComboBox;
import javax.swing.JComponent;

import app.ui.CanvasHost;
import app.ui.ComponentPainter;
import app.ui.ImageButton;
import app.ui.Slider;
import app.ui.SliderListener;
import valneLor.EditorLayout;
import resources.ThemeDialog;

public final class TractionDialog extends BaseDialog implements SliderListener, ComponentPainter{

	/**
	 * Reused across shows, so resetInputs and loadValues must overwrite any state left from the
	 * previous use.
	 */
	public static TractionDialog instance;
	
	public static boolean insertAt(int slot){
		if(instance==null){
			instance=new TractionDialog();
		}
		return instance.showForSlot(slot);
	}
	
	public static boolean editAt(int slot){
		if(instance==null){
			instance=new TractionDialog();
		}
		return instance.editSlot(slot);			
	}

	private Slider		leftGauge, rightGauge;
	public JComboBox	leftCombo, rightCombo;
	private CanvasHost	leftWheelHandle, rightWheelHandle;
	private BufferedImage	graphImage;
	private Graphics2D	graphGraphics;
    private boolean updating;
	
	private double		arrowLength;
	
	private ImageButton	leftArrow,rightArrow;
	public String leftValue, rightValue;
	
	public TractionDialog(){
		super(app.codegen.Language.translate("Traccioon"), 402, 630,4);
		// data[0] is set only here; loadSlot may overwrite it, and onAccept never touches it.
		data[0]=3;
		leftValue=""; rightValue="";
		
		// The preview image is 300 by 460; refreshPreview draws the left wheel's path from (30,
		// 230) and the right one's from (270, 230).
		graphImage=EditorLayout.createCompatibleImage(300,460);
		graphGraphics=(Graphics2D)graphImage.getGraphics();
		graphGraphics.setBackground(new Color(0,0,0,0));
		// Round caps and joins hide the seams between the short segments that make up each arc.
		graphGraphics.setStroke(new BasicStroke(10, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		graphGraphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		
		addImageLabel(EditorLayout.robiIcon.getImage(),135,185).setScale(0.3325F); 
		addImageLabel(graphImage, 51, 54);
		
		leftGauge=new Slider(false, -100, 100, 0);
		EditorLayout.setScaledBounds(leftGauge, 20, 45, 30, 471);
		leftGauge.setListener(this);
		panel.add(leftGauge);
		
		rightGauge=new Slider(false, -100, 100, 0);
		EditorLayout.setScaledBounds(rightGauge, 352, 45, 30, 471);
		rightGauge.setListener(this);
		panel.add(rightGauge);
		
		leftWheelHandle=new CanvasHost(this);
		// Each handle is a 20-unit strip as tall as its slider, just outside it, and is drawn by
		// this dialog's paint method.
		leftWheelHandle.setBounds(leftGauge.getX()-EditorLayout.scaleToScreen(20), leftGauge.getY(), EditorLayout.scaleToScreen(20), leftGauge.getHeight());
		panel.add(leftWheelHandle);
		rightWheelHandle=new CanvasHost(this);
		rightWheelHandle.setBounds(rightGauge.getX()+rightGauge.getWidth(), rightGauge.getY(), EditorLayout.scaleToScreen(20), rightGauge.getHeight());
		panel.add(rightWheelHandle);
	
		leftArrow=addButton("/Recursos/DialogoCalibrar/FlechaIzquierda.png", 45, 268);
		// Z-order 0 puts the arrow above the other panel components so it is drawn over the
		// preview image.
		panel.setComponentZOrder(leftArrow, 0);
		rightArrow=addButton("/Recursos/DialogoCalibrar/FlechaDerecha.png", 341, 268);
		panel.setComponentZOrder(rightArrow, 0);
		
		leftCombo=addComboBox(8, 8, 133, 30);	
		rightCombo=addComboBox(261, 8, 133, 30);
		updating=false;
	}
		
	@Override
	public final void onShow(){
		setTitle(app.codegen.Language.translate("Traccioon"));
		helpPanel.loadHelp("Traccion");
	}

	@Override
	protected final void resetInputs(){
		// Pintar Rueda:
    	if(ThemeDialog.isLightColor(ThemeDialog.thumbnailTint)){
    		setPenColor(new Color(0,64,127,255), 10);
    	}else{
    		setPenColor(new Color(127,192,255,255), 10);
    	}
    	
		fillCombo(leftCombo, "0", true);
		fillCombo(rightCombo, "0", true);
		
		leftGauge.setValue(0);
		rightGauge.setValue(0);
	}
	
	@Override
	public final void onInputChanged(Object source){
     	if(updating) return;
    	updating=true;
    	
    	if(source==leftCombo.getEditor().getEditorComponent()){
			leftValue=leftCombo.getEditor().getItem().toString();
		}else if(source==rightCombo.getEditor().getEditorComponent()){
			rightValue=rightCombo.getEditor().getItem().toString();
		}
    	// Gauges follow only when both values are numbers in range; if either is a variable name
    	// or invalid, both fall back to 0, e.g. left "50" with right set to a variable shows both
    	// sliders at 0.
    	if(EditorLayout.isIntInRange(leftValue, -100, 100) && EditorLayout.isIntInRange(rightValue, -100, 100)){
    		leftGauge.setValue(Integer.parseInt(leftValue));
    		rightGauge.setValue(Integer.parseInt(rightValue));
    	}else{
			leftGauge.setValue(0);
			rightGauge.setValue(0);
    	}
    	
    	refreshPreview();
    	
    	updating=false;
	}
	
	@Override
	public final void loadValues(){
    	// Pintar Rueda:
    	if(ThemeDialog.isLightColor(ThemeDialog.thumbnailTint)){
    		setPenColor(new Color(0,64,127,255), 10);
    	}else{
    		setPenColor(new Color(127,192,255,255), 10);
    	}
    
    	fillCombo(leftCombo, "0", true);
		fillCombo(rightCombo, "0", true);
		
		if((data[2]&0xC0)==0)
			leftCombo.setSelectedItem(Integer.toString(data[1]));
		else
			leftCombo.setSelectedItem(EditorLayout.getVariableName(data[1]));
		
		if((data[2]&0x30)==0)
			rightCombo.setSelectedItem(Integer.toString(data[3]));
		else
			rightCombo.setSelectedItem(EditorLayout.getVariableName(data[3]));
	}
	
	@Override
	public final void onAccept(){
		data[2]=0;
		if(EditorLayout.isValidIdentifier(leftValue)){
			data[1]=EditorLayout.getVariableId(leftValue);
			data[2]|=0x40;
		}else{
			data[1]=(byte)Integer.parseInt(leftValue);
		}
		
		if(EditorLayout.isValidIdentifier(rightValue)){
			data[3]=EditorLayout.getVariableId(rightValue);
			data[2]|=0x10;
		}else{
			data[3]=(byte)Integer.parseInt(rightValue);
		}
	}
	
	@Override
	public final void onMouse(MouseEvent e){
		// Each arrow button resets only its own wheel's slider to 0.
		if(e.getSource()==leftArrow){
			leftGauge.setValue(0);
		}else if(e.getSource()==rightArrow){
			rightGauge.setValue(0);
		}
		
	}
	private void setPenColor(Color color,int size){
        graphGraphics.setColor(color);
        graphGraphics.setStroke(new BasicStroke(10, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        arrowLength=14.0d;
    }
    
    private void drawLine(int xa, int ya, int xb, int yb){
    	graphGraphics.drawLine(xa, ya, xb, yb);
	}
    
	public final boolean isInputValid(){
		return ((EditorLayout.isIntInRange(leftValue, -100, 100) || EditorLayout. isValidIdentifier(leftValue)) &&
			    (EditorLayout.isIntInRange(rightValue, -100, 100) || EditorLayout. isValidIdentifier(rightValue)));
	}
	
	/**
	 * Number of straight segments used to approximate each arc.
	 */
	private static final int	STEPS=10;

	@Override
	public final void refreshPreview(){
        acceptButton.setEnabled(isInputValid());
		
        double		left, right, leftRadius, rightRadius,angle;
        int			x,y,xa,ya;
        
        left=2*leftGauge.getValue();
        right=2*rightGauge.getValue();
        
        leftRadius=rightRadius=0.0d;
        // E.g. gauges 50 and 0 give left 100 and right 0, so leftRadius = 100*240/100 = 240 and
        // rightRadius = 0: the turn pivots on the right wheel. Equal speeds leave both radii 0.
        if(left>right){
        	leftRadius=left*240.0d/(left-right);
        	rightRadius=leftRadius-240.0d;
        }else if(left<right){
        	rightRadius=-(right*240.0d)/(right-left);
        	leftRadius=rightRadius+240.0d;
        }
        
        // Clears to the transparent background set in the constructor so earlier paths disappear.
        graphGraphics.clearRect(0,0,graphImage.getWidth(),graphImage.getHeight());
        
        // Speeds within 4 units of each other are drawn straight, since their radius would be
        // huge, e.g. left 200 and right 196 give 12000.
        if(Math.abs(left-right)>4){		
        	// Orbit Movement
        	if(leftRadius>120){
        		angle=left/leftRadius;
        	}else{
        		angle=right/rightRadius;
        	}
        	
        	// Left Arc
        	xa=30;ya=230;
        	for(int i=1;i<=STEPS;i++){
        		// The arc centre is (leftRadius+30, 230), so i = 0 would give the wheel's own
        		// point (30, 230), and each step turns a further angle/STEPS about that centre.
        		x=(int)(leftRadius+30-leftRadius*Math.cos(angle*i/STEPS));
        		y=(int)(230-leftRadius*Math.sin(angle*i/STEPS));
        		drawLine(xa,ya,x,y);
        		xa=x; ya=y;
        	}
        	if(left>0){
        		// The arrowhead is two 14-unit strokes at angle+π/4 and angle+3π/4 from the arc's
        		// end; reverse speeds negate them so the head points the other way.
        		drawLine(xa,ya,(int)(xa+arrowLength*Math.cos(angle+Math.PI/4)),(int)(ya+arrowLength*Math.sin(angle+Math.PI/4)));
        		drawLine(xa,ya,(int)(xa+arrowLength*Math.cos(angle+3*Math.PI/4)),(int)(ya+arrowLength*Math.sin(angle+3*Math.PI/4)));
        	}else if(left<0){
        		drawLine(xa,ya,(int)(xa-arrowLength*Math.cos(angle+Math.PI/4)),(int)(ya-arrowLength*Math.sin(angle+Math.PI/4)));
        		drawLine(xa,ya,(int)(xa-arrowLength*Math.cos(angle+3*Math.PI/4)),(int)(ya-arrowLength*Math.sin(angle+3*Math.PI/4)));
        	}
        	
        	// Right Arc
        	xa=270;ya=230;
        	for(int i=1;i<=STEPS;i++){
        		x=(int)(rightRadius+270-rightRadius*Math.cos(angle*i/STEPS));
        		y=(int)(230-rightRadius*Math.sin(angle*i/STEPS));
        		drawLine(xa,ya,x,y);
        		xa=x; ya=y;
        	}
        	if(right>0){
        		drawLine(xa,ya,(int)(xa+arrowLength*Math.cos(angle+Math.PI/4)),(int)(ya+arrowLength*Math.sin(angle+Math.PI/4)));
        		drawLine(xa,ya,(int)(xa+arrowLength*Math.cos(angle+3*Math.PI/4)),(int)(ya+arrowLength*Math.sin(angle+3*Math.PI/4)));
        	}else if(right<0){
        		drawLine(xa,ya,(int)(xa-arrowLength*Math.cos(angle+Math.PI/4)),(int)(ya-arrowLength*Math.sin(angle+Math.PI/4)));
        		drawLine(xa,ya,(int)(xa-arrowLength*Math.cos(angle+3*Math.PI/4)),(int)(ya-arrowLength*Math.sin(angle+3*Math.PI/4)));
        	}
        }else{
        	// Forward Movement
        	y=(int)(230.0d-left);
        	drawLine(30,230,30,y);
        	if(left>0){
        		drawLine(30,y,(int)(30+arrowLength*Math.cos(Math.PI/4)),(int)(y+arrowLength*Math.sin(Math.PI/4)));
        		drawLine(30,y,(int)(30+arrowLength*Math.cos(3*Math.PI/4)),(int)(y+arrowLength*Math.sin(3*Math.PI/4)));
        	}else if(left<0){
        		drawLine(30,y,(int)(30-arrowLength*Math.cos(Math.PI/4)),(int)(y-arrowLength*Math.sin(Math.PI/4)));
        		drawLine(30,y,(int)(30-arrowLength*Math.cos(3*Math.PI/4)),(int)(y-arrowLength*Math.sin(3*Math.PI/4)));
        	}
        	y=(int)(230.0d-right);
        	drawLine(270,230,270,y);
        	if(right>0){
        		drawLine(270,y,(int)(270+arrowLength*Math.cos(Math.PI/4)),(int)(y+arrowLength*Math.sin(Math.PI/4)));
        		drawLine(270,y,(int)(270+arrowLength*Math.cos(3*Math.PI/4)),(int)(y+arrowLength*Math.sin(3*Math.PI/4)));
        	}else if(right<0){
        		drawLine(270,y,(int)(270-arrowLength*Math.cos(Math.PI/4)),(int)(y-arrowLength*Math.sin(Math.PI/4)));
        		drawLine(270,y,(int)(270-arrowLength*Math.cos(3*Math.PI/4)),(int)(y-arrowLength*Math.sin(3*Math.PI/4)));
        	}
        
        	
        }
        repaint();
	}

	@Override
	public final void onValueChanged(Slider source){
		if(updating) return;
    	updating=true;
    	 	
		if(source==leftGauge || source==rightGauge){
			leftValue=Integer.toString(leftGauge.getValue());
			leftCombo.setSelectedItem(leftValue);
			
			rightValue=Integer.toString(rightGauge.getValue());
			rightCombo.setSelectedItem(rightValue);
			
			refreshPreview();
		}
		
    	updating=false;
	}

	@Override
	public final void paint(JComponent component, Graphics2D graphics2D){
		String text="";
		graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		
		if(ThemeDialog.isLightColor(ThemeDialog.thumbnailTint)){
			graphics2D.setColor(Color.BLACK);
		}else{
			graphics2D.setColor(Color.WHITE);
		}

		
		if(component==leftWheelHandle){
			graphics2D.rotate(-Math.PI/2, component.getWidth()/2, component.getHeight()/2);
			text=app.codegen.Language.translate("Rueda izquierda");
		}else if(component==rightWheelHandle){
			graphics2D.rotate(Math.PI/2, component.getWidth()/2, component.getHeight()/2);
			text=app.codegen.Language.translate("Rueda derecha");
		}
		
		graphics2D.setFont(EditorLayout.loadScaledFont("Comfortaa", Font.BOLD, 14));
		graphics2D.drawString(text, (component.getWidth()-graphics2D.getFontMetrics(graphics2D.getFont()).stringWidth(text))/2,
				(component.getHeight()+graphics2D.getFontMetrics(graphics2D.getFont()).getHeight()-graphics2D.getFontMetrics(graphics2D.getFont()).getAscent()/2)/2);
	}
}
