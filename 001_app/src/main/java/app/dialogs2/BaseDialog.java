/*
 * Provides the shared frame for modal instruction-editing dialogs: a FormPanel with accept, cancel
 * and help buttons and a label text field, to which subclasses add controls through the addX
 * helpers. showForSlot and editSlot run the flow: they call the subclass hooks, show the modal
 * dialog, and on accept write the data bytes and label back into the program at the slot. Key,
 * mouse, item and document events are routed into onInputChanged or refreshPreview, so subclasses
 * keep their preview and the accept button in step with the inputs.
 */
package app.dialogs2;

import java.awt.Font;
import java.awt.Image;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import app.ui.DiagramBlock;
import app.ui.ImageButton;
import app.ui.ImagePanel;
import valneLor.EditorLayout;
import valneLor.ProgramCanvas;

public abstract class BaseDialog extends JDialog implements ItemListener, KeyListener, MouseListener, DocumentListener{

	protected FormPanel		panel;
    public ImageButton	acceptButton;
    
	private ImageButton	cancelButton;
	private ImageButton	helpButton;
	private	JTextField	textField;
	/**
	 * Set true only by an accept from Enter or the accept button, and cleared before each show;
	 * showForSlot and editSlot read it after the modal setVisible returns to decide whether to
	 * save.
	 */
	private boolean		confirmed;
	
	protected int		dataLength;
	/**
	 * Instruction bytes being edited: loadSlot fills them, subclasses read them in loadValues and
	 * fill them in onAccept, and saveSlot writes them back.
	 */
	protected byte[]	data;
	
	protected	HelpPanel	helpPanel;
	
	/**
	 * Each instruction takes dataSize bytes. A value of 0 or less leaves data null, so loadSlot
	 * then fails on any slot with bytes.
	 */
	public BaseDialog(String title, int width, int height, int dataSize){
		if(dataSize>0)
			data=new byte[dataSize];
		else
		    data=null;
		dataLength=dataSize;
		    
		setModal(true);
		setResizable(false);
		setTitle(title);

		helpPanel=new HelpPanel(this);

		panel=new FormPanel(width, height);
		
		// The buttons sit 104 units above the bottom and the text field 50 units above it.
		acceptButton=addButton(EditorLayout.acceptIcon.getImage(), 8, height-104);
		cancelButton=addButton(EditorLayout.cancelIcon.getImage(), 62, height-104);
		helpButton=addButton(EditorLayout.helpIcon.getImage(), 116, height-104);
		
		textField=new JTextField();
		textField.setBounds(EditorLayout.scaleToScreen(8), EditorLayout.scaleToScreen(height-50), EditorLayout.scaleToScreen(300), EditorLayout.scaleToScreen(38));
		textField.setFont(EditorLayout.loadScaledFont("Comfortaa", Font.BOLD, 24));
		// Listening on the label field lets Enter and Escape accept or cancel while it has focus.
		textField.addKeyListener(this);
		panel.add(textField);
		
		add(panel);
		pack();
	}

	/**
	 * These helpers delegate to the panel and hand it this dialog as the listener for the new
	 * control; addImageLabel and addTextLabel pass none.
	 */
	protected final ImageButton 	addButton(Image image, int x, int y, String text){return panel.addImageButton(image, x, y, text, this);}
	protected final ImageButton 	addButton(Image image, int x, int y){return addButton(image, x, y, "");}
	protected final ImageButton		addButton(String resource, int x, int y, String text){return panel.addTextButton(resource, x, y, text, this);}
	protected final ImageButton 	addButton(String resource, int x, int y){return addButton(resource, x, y, "");}
	protected final ImagePanel		addImageLabel(Image img, int x, int y){return panel.addImagePanel(img, x, y, "");}
	protected final ImagePanel		addTextLabel(String resource, int x, int y){ImagePanel result=new ImagePanel(resource, x, y);result.setToolTipText("");panel.add(result);return result;}
	protected final JLabel 			addLabel(String text, int x, int y, int w, int h, int align){return panel.addLabel(text, x, y, w, h, align);}
	protected final JComboBox 		addComboBox(int x, int y, int w, int h){return panel.addComboBox(x, y, w, h, this, this);}
	protected final JTextField 		addTextField(int x, int y, int w, int h){return panel.addTextField(x, y, w, h, this, this, this);}
	 
	/**
	 * Lists three translated predefined entries first when showPredefined is set, then each used
	 * variable among ids 0 to 49 in id order. The final selection only takes effect if selectValue
	 * matches an item or the combo is editable.
	 */
	protected static void fillCombo(JComboBox combo, String selectValue, boolean showPredefined){
		 combo.removeAllItems();
		 if(showPredefined){
	        combo.addItem(app.codegen.Language.translate("LUZ"));
	        combo.addItem(app.codegen.Language.translate("CARGA"));
	        combo.addItem(app.codegen.Language.translate("TIEMPO"));
	     }for(byte i=0;i<50;i++){
	        if(ProgramCanvas.usedVariables[i])
	        	combo.addItem(EditorLayout.getVariableName(i));
		 }
		 combo.setSelectedItem(selectValue);
	}
	
	public final void setInputText(String text){
		textField.setText(text);
	}
	
	public final String getInputText(){
		return textField.getText();
	}
	
	protected void onInputChanged(Object source){
		refreshPreview();
	}
	public void onShow(){}
	public abstract void refreshPreview();
	protected abstract void resetInputs();
	public abstract void loadValues();
	
	/**
	 * Copies instructionLength(slot) bytes from the program, so data must be at least that long,
	 * then shows the label stored for this slot.
	 */
	public void loadSlot(int slot){
		for(int i=0;i<ProgramCanvas.instructionLength(slot);i++){
			data[i]=ProgramCanvas.opcodeAt(i+slot);
		}
		setInputText(ProgramCanvas.labels[ProgramCanvas.currentProgram][slot]);
	}
	
	/**
	 * Inserts from the last byte back to the first, each at the same slot, so an insert that
	 * shifts later bytes back leaves data[0] at the slot and the rest after it in order; e.g.
	 * {3,a,b,c} goes in as c, b, a, then 3.
	 */
	public void saveSlot(int slot){
		for(int i=dataLength-1;i>=0;i--){
			EditorLayout.insertByte(slot, data[i]);
		}
        ProgramCanvas.labels[ProgramCanvas.currentProgram][slot]=textField.getText();
	}
	
	protected void beforeShow(){}
	
	/**
	 * Inserts a new instruction and returns whether the user accepted. A slot at 980 or beyond, or
	 * whose opcode reads -3, returns false before anything is shown; inputs are reset and the
	 * label cleared on every call.
	 */
	public final boolean showForSlot(int slot){
		if(slot>=980 || ProgramCanvas.opcodeAt(slot)==-3){
			return false;
		}
		resetInputs();
		onShow();
		panel.refreshLabels();
		beforeShow();
		setLocationRelativeTo(null);
    	setInputText("");
    	refreshPreview();
    	confirmed=false;
        // The dialog is modal, so this blocks until an accept or cancel handler hides it.
        setVisible(true);

        if(confirmed){
    		DiagramBlock.selectionStart=DiagramBlock.selectionEnd=slot;
		EditorLayout.addFrame();
            saveSlot(slot);
		}
    	
    	return confirmed;
	}
	
	public boolean editSlot(int slot){
	   	if(slot>=980 || ProgramCanvas.opcodeAt(slot)==-3)
    	   return false;
		onShow();
		panel.refreshLabels();
		beforeShow();
		setLocationRelativeTo(null);
    	loadSlot(slot);
    	loadValues();
    	refreshPreview();
    	confirmed=false;
        setVisible(true);
        
        if(confirmed){
   			EditorLayout.addFrame();
			// The old instruction is removed first so saveSlot's inserts replace it instead of
			// adding a second copy.
			EditorLayout.deleteInstruction(slot);
            saveSlot(slot);
		}
    	
    	return confirmed;
	}
	
	public void onAccept(){}
	public void onCancel(){}
	public void onMouse(MouseEvent e){}
	
	// KeyListener
	public void keyTyped(KeyEvent e){}
    public void keyPressed(KeyEvent e){}
    
    /**
     * Enter and Escape are ignored while their button is disabled, so the keyboard cannot accept
     * input the preview rejected. Other keys, and Enter or Escape once handled, still reach
     * onInputChanged.
     */
    public void keyReleased(KeyEvent e){
    	if(e.getKeyChar()=='\n'){
    		if(!acceptButton.isEnabled()) return;
    		onAccept();
    		confirmed=true;
    		setVisible(false);
    	}else if(e.getKeyChar()=='\033'){ // ESC
    		if(!cancelButton.isEnabled()) return;
    		onCancel();
    		confirmed=false;
    		setVisible(false);
    	}
    	
    	if(e.getSource().getClass()==TextField.class) return;
    	onInputChanged(e.getSource());
    }
    
    // ItemListener
    public void itemStateChanged(ItemEvent e){
    	panel.updateUI();
    	if(e.getSource().getClass()==JComboBox.class) onInputChanged(((JComboBox)e.getSource()).getEditor().getEditorComponent());
    }
 
    // MouseListener
    public void mouseClicked (MouseEvent e){}
    public void mousePressed (MouseEvent e){}
    /**
     * Acts only when the release lands inside an enabled component, so dragging off a button
     * before letting go cancels the click; components other than the three built-in buttons go to
     * onMouse.
     */
    public void mouseReleased(MouseEvent e){
    	if(!e.getComponent().isEnabled()) return;
    	if(!e.getComponent().contains(e.getX(), e.getY())) return;
    	if(e.getSource()==acceptButton){
    		onAccept();
    		confirmed=true;
    		setVisible(false);
    		return;
    	}else if(e.getSource()==cancelButton){
    		onCancel();
    		confirmed=false;
    		setVisible(false);
    		return;
    	}else if(e.getSource()==helpButton){
    		helpPanel.showHelp();
    		return;
    	}
    	onMouse(e);
	}
    public void mouseEntered(MouseEvent e){}
    public void mouseExited (MouseEvent e){}

	// DocumentListener
	public void changedUpdate (DocumentEvent e){refreshPreview();}
	public void insertUpdate  (DocumentEvent e){refreshPreview();}
	public void removeUpdate  (DocumentEvent e){refreshPreview();}
}
