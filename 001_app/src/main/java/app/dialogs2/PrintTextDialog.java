/*
 * Edits a text expression stored per slot in ProgramCanvas.extras for the current program.
 * acceptButton is enabled only while isValidExpression accepts the text. refreshPreview copies the
 * field into text, which both isValidExpression and saveSlot read. Every check first resets
 * ProgramCanvas.usedVariables to the backup snapshot.
 */
package app.dialogs2;

import javax.swing.JTextField;

import app.codegen.Language;
import valneLor.EditorLayout;
import valneLor.ProgramCanvas;

public final class PrintTextDialog extends BaseDialog {
	private JTextField textField ;
	private boolean[] backup;
	public String text;
	
	public static PrintTextDialog instance;
	public static boolean insertAt(final int slot) {
		if(instance==null)instance=new PrintTextDialog();
		return instance.showForSlot(slot);
	}
	public static boolean editAt(final int slot) {
		if(instance==null)instance=new PrintTextDialog();
		return instance.editSlot(slot);
	}
	
	public PrintTextDialog() {
		super(Language.translate("Imprimir texto"),416,211,1);
		data[0]=-122;
		textField = addTextField(8, 48, 400, 30);
		addLabel(Language.translate("Texto"), 8, 15, 400, 30,0);
		// Holds a snapshot of the 50 usedVariables flags, taken in resetInputs and onShow.
		backup=new boolean[50];
		text="";
	}
	@Override
	public final void onShow() {
		for(int a=0;a<50;a++)backup[a]=ProgramCanvas.usedVariables[a];
		setTitle(Language.translate("Imprimir texto"));
		helpPanel.loadHelp("Imprimir");
		panel.setLabelText(Language.translate("Texto"), 0);
	}
	@Override
	public final void loadValues() {  }
	private int skipSpacesForward(int start) {
		while(start<text.length() && text.charAt(start)==' ')start++;
		return start;
	}
	private int skipSpacesBackward(int start) {
		while(start>=0 && text.charAt(start)==' ')start--;
		return start;
	}
	@Override
	public final boolean editSlot(final int slot) {
		return super.editSlot(slot);
	}
	//accepts quoted strings and variable names joined with '+'
	public final boolean isValidExpression() {
		for(int a=0;a<50;a++)ProgramCanvas.usedVariables[a]=backup[a];//restore the variables
		int start=skipSpacesForward(0);
		while(true) {
			// Empty or all-space text fails here.
			if(start>=text.length())return false;//end of line found, finish
			if(text.charAt(start)=='"') {
				int a=start;
				// A quote preceded by a backslash is skipped, so \" stays inside the string.
				// Example: the text "" closes at index 1 and then reaches the end, so it is valid.
				do {a=text.indexOf('"',a+1);if(a==-1)return false;}
				while(text.charAt(a-1)=='\\');
				a=skipSpacesForward(a+1);
				if(a>=text.length()) return true;
				if(text.charAt(a)=='+') {
					start=skipSpacesForward(a+1);
					if(start>=text.length()) return false;
				}
				else return false;
			}
			else {
				start=skipSpacesForward(start);
				if(start>=text.length()) return false;
				final int end;
				// An unquoted term runs up to the last '+' before the next quote, and the text
				// before that '+' must be an identifier. With no later quote, everything to the
				// last non-space is checked as one identifier. Example: X + "a" checks X, then
				// continues at the quote.
				if((end=text.indexOf('"',start+1))>=0) {
					int a=skipSpacesBackward(end-1);
					if(text.charAt(a)!='+')return false;
					a=skipSpacesBackward(a-1);
					if(!EditorLayout.isValidIdentifier(text.substring(start, a+1).toUpperCase() ))return false;
					start=text.indexOf('"',start+1);
				}
				else {
					final int a=skipSpacesBackward(text.length()-1);
					return EditorLayout.isValidIdentifier(text.substring(start, a+1).toUpperCase() );
				}
			}
		}
	}
	
	@Override public final void refreshPreview() {
		text=textField.getText();
		acceptButton.setEnabled(isValidExpression());
		repaint();
	}
	@Override
	public final void loadSlot(final int slot) {
		super.loadSlot(slot);
		
		textField.setText(ProgramCanvas.extras[ProgramCanvas.currentProgram][slot]);
	}
	@Override
	public final void saveSlot(final int slot) {
		super.saveSlot(slot);
		// Saves text as refreshPreview last set it, not the field's current contents.
		ProgramCanvas.extras[ProgramCanvas.currentProgram][slot]=text;
	}
	@Override
	protected final void resetInputs() {
		// taken before the new text is checked against it
		for(int a=0;a<50;a++)backup[a]=ProgramCanvas.usedVariables[a];
		textField.getText();
		// A new entry starts as an empty quoted string, which passes isValidExpression.
		textField.setText("\"\"");
	}
}
