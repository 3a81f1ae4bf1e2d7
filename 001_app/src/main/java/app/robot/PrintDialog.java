package app.robot;

import app.codegen.Language;
import app.dialogs2.FormPanel;
import app.ui.ImageButton;
import valneLor.EditorLayout;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JDialog;
import javax.swing.JLabel;

/**
 * Modal dialog that checks a print statement, shows the text it would print, and blocks until
 * accepted or cancelled. The caller reads the reply through isConfirmed.
 */
public final class PrintDialog extends JDialog implements MouseListener {
  
  private static PrintDialog instance=null;    // singleton pattern
  private FormPanel panel=new FormPanel(516,150);
  private ImageButton printButton,cancelButton;
  private boolean confirmed;
  private JLabel messageLabel;
  private String source;    // source string
  private String output;    // output string
  private ProgramRunner callback;
  
  public PrintDialog() {
    super();
    setModal(true);
    setResizable(false);
    setTitle(Language.translate("Imprimir"));
    add(panel);
    pack();
    printButton=panel.addImageButton(EditorLayout.acceptIcon.getImage(),8,94,this);
    cancelButton=panel.addImageButton(EditorLayout.cancelIcon.getImage(),64,94,this);
    messageLabel=panel.addLabel("",8,15,500,60,0);
    source="";
    output="";
  }
  
  private int skipSpaces(int index) {
    while (index<source.length() && source.charAt(index)==' ') {
      index++;
    }
    return index;
  }
  
  private int skipSpacesBackward(int index) {
    while (index>=0 && source.charAt(index)==' ') {
      index--;
    }
    return index;
  }
  
  // (uses singleton pattern)
  
  public static void show(String text,ProgramRunner callback) throws InterruptedException {
    int cursor;
    boolean ok;
    // One shared instance is reused across calls, so every field is reset here before use.
    if (instance==null) {
      instance=new PrintDialog();
    }
    instance.callback=callback;
    instance.setLocationRelativeTo(null);
    instance.setTitle(Language.translate("Imprimir"));
    instance.source=text;
    instance.output="";
    // Grammar: string literals and single variable names joined by '+', with spaces allowed around
    // them. Empty or all-blank text is rejected.
    if ((cursor=instance.skipSpaces(0))<instance.source.length()) {  // not an empty print command
      ok=true;
      loop1:while (true) {
        if (cursor>instance.source.length()-1) {
          break;
        }
        if (instance.source.charAt(cursor)=='\"') {  // string literal
          int readPos=cursor;
          // Finds the closing quote, skipping quotes preceded by a backslash. The backslash stays
          // in the output, so "a\"b" prints as a\"b.
          do {
            readPos=instance.source.indexOf('\"',readPos+1);
            if (readPos==-1) {
              ok=false;
              break loop1;
            }
          } while (instance.source.charAt(readPos-1)=='\\');
          instance.output+=instance.source.substring(cursor+1,readPos);
          // After a literal, only the end of the text or a '+' followed by more text is accepted.
          // A trailing '+' fails.
          if ((cursor=instance.skipSpaces(readPos+1))<instance.source.length()) {  // (more code following)
            if (instance.source.charAt(cursor)=='+') {  // concatenation operator
              if ((cursor=instance.skipSpaces(cursor+1))>=instance.source.length()) {
                ok=false;
                break;
              }
            }
            else {
              ok=false;
              break;
            }
          }
          else {
            break;
          }
        }
        else {  // expression (only a single variable name is admitted)
          if ((cursor=instance.skipSpaces(cursor))>=instance.source.length()) {
            ok=false;
            break;
          }
          // With no quote ahead, the whole trimmed rest must be one identifier, looked up in upper
          // case.
          if (instance.source.indexOf('\"',cursor+1)<0) {  // no string literal ahead
            int endOfVariableName=instance.skipSpacesBackward(instance.source.length()-1);  // trim spaces backward
            if (EditorLayout.isValidIdentifier(instance.source.substring(cursor,endOfVariableName+1).toUpperCase())) {  // identifiers are not case-sensitive
              instance.output+=instance.callback.readValue(EditorLayout.getVariableId(instance.source.substring(cursor,endOfVariableName+1).toUpperCase()));
              break;  // it's OK
            }
            else {
              ok=false;
              break;
            }
          }
          else {  // a string literal is next somewhere, so let's get that expression ahead of it
            int endOfVariableName=instance.skipSpacesBackward(instance.source.indexOf('\"',cursor+1)-1);  // trim spaces backward
            // Before the next literal, the trimmed text must be a name ending in '+'. For example,
            // x + "a" yields the name x, and a '+' with no name before it fails.
            if (instance.source.charAt(endOfVariableName)=='+' && endOfVariableName>cursor) {  // a plus symbol ahead
              if (EditorLayout.isValidIdentifier(instance.source.substring(cursor,endOfVariableName=instance.skipSpacesBackward(endOfVariableName-1)+1).toUpperCase())) {  // identifiers are not case-sensitive, endOfVariableName is now exclusive
                instance.output+=instance.callback.readValue(EditorLayout.getVariableId(instance.source.substring(cursor,endOfVariableName).toUpperCase()));
                // Puts the cursor on the opening quote so the next pass takes the literal branch.
                cursor=instance.source.indexOf('\"',cursor+1);  // move cursor to the beginning of the string literal to evaluate it in the next iteration
                continue;  // it's OK
              }
              else {  // an invalid identifier
                ok=false;
                break;
              }
            }
            else {  // no concatenation operator
              ok=false;
              break;
            }
          }
        }
      }
    }
    else {  // empty print command
      ok=false;
    }
    if (ok) {  // valid statement
      instance.messageLabel.setText(instance.output);  // show string to print
    }
    else {  // invalid statement
      // blinkError does not return (it ends by throwing when the run stops), so the dialog does
      // not open.
      callback.blinkError();
    }
    // Cleared before the blocking setVisible, so closing the window without a button reads as not
    // confirmed.
    instance.confirmed=false;
    instance.setVisible(true);
    // References are dropped only after the modal dialog has closed.
    instance.callback=null;
    instance.source=null;
  }
  
  public static boolean isConfirmed() {  // for external boolean reply
    if (instance==null) {
      instance=new PrintDialog();
    }
    return instance.confirmed;
  }
  
  @Override
  public final void mouseClicked(MouseEvent event) {  // ignored
  }
  
  @Override
  public final void mousePressed(MouseEvent event) {  // ignored
  }
  
  @Override
  public final void mouseReleased(MouseEvent event) {
    // A release outside the pressed button is ignored, so dragging off a button cancels the click.
    if (!event.getComponent().contains(event.getX(),event.getY())) {
      return;
    }
    if (event.getSource()==printButton) {  // accept button clicked
      this.setVisible(false);
      confirmed=true;
    }
    if (event.getSource()==cancelButton) {  // cancel button clicked
      this.setVisible(false);
      confirmed=false;
    }
  }
  
  @Override
  public final void mouseEntered(MouseEvent event) {  // ignored
  }
  
  @Override
  public final void mouseExited(MouseEvent event) {  // ignored
  }
  
} // end of class
