/*
 * Asks for a value that fits in a short, through a single shared modal dialog. Document events on
 * the text field enable the accept button only while isShortValue accepts the text, so a confirmed
 * reply is parsed with no further check. readShort returns 0 on cancel, and isConfirmed tells
 * callers afterwards whether that 0 was typed or came from a cancel.
 */
package app.robot;

import app.codegen.Language;
import app.dialogs2.FormPanel;
import app.ui.ImageButton;
import valneLor.EditorLayout;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class ShortInputDialog extends JDialog implements MouseListener,DocumentListener {
  
  private static ShortInputDialog instance=null;      // singleton pattern
  private FormPanel panel=new FormPanel(416,150);
  private ImageButton acceptButton,cancelButton;
  private JTextField valueField;
  private boolean confirmed;
  private JLabel promptLabel;
  
  public ShortInputDialog() {
    super();
    setModal(true);
    setResizable(false);
    setTitle(Language.translate("Leer"));
    add(panel);
    pack();
    acceptButton=panel.addImageButton(EditorLayout.acceptIcon.getImage(),8,94,this);
    cancelButton=panel.addImageButton(EditorLayout.cancelIcon.getImage(),64,94,this);
    promptLabel=panel.addLabel("",8,15,400,30,0);
    valueField=panel.addTextField(8,48,153,30,this,null,this);
  }
  
  // (uses singleton pattern)
  
  public static short readShort(String prompt,short defaultValue) {
    // Created lazily on first use and reused afterwards, which is why labels, title and prompt are
    // refreshed on every call.
    if (instance==null) {
      instance=new ShortInputDialog();
    }
    instance.setLocationRelativeTo(null);
    instance.panel.refreshLabels();
    instance.setTitle(Language.translate("Leer"));
    instance.promptLabel.setText(Language.translate("Ingrese valor de")+": "+prompt);
    // Replacing the text fires the document listener, so the accept button already matches the
    // default value when the dialog opens.
    instance.valueField.setText(Short.toString(defaultValue));
    instance.confirmed=false;
    instance.setVisible(true);
    // Cancel yields 0, not defaultValue.
    if (!instance.confirmed) {
      return 0;
    }
    return Short.parseShort(instance.valueField.getText());
  }
  
  public static boolean isConfirmed() {  // for external boolean reply
    if (instance==null) {
      instance=new ShortInputDialog();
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
    // Releases on a disabled button are ignored, such as the accept button while the text is not a
    // valid short.
    if (!event.getComponent().isEnabled()) {
      return;
    }
    if (!event.getComponent().contains(event.getX(),event.getY())) {
      return;
    }
    if (event.getSource()==acceptButton) {  // accept button clicked
      this.setVisible(false);  // hide the dialog
      confirmed=true;
    }
    if (event.getSource()==cancelButton) {  // cancel button clicked
      this.setVisible(false);  // hide the dialog
      confirmed=false;
    }
  }
  
  @Override
  public final void mouseEntered(MouseEvent event) {  // ignored
  }
  
  @Override
  public final void mouseExited(MouseEvent event) {  // ignored
  }

  /**
   * All three document callbacks recheck the whole text, so typing, deleting and pasting each keep
   * the accept button in step with it.
   */
  @Override
  public final void changedUpdate(DocumentEvent event) {
    acceptButton.setEnabled(EditorLayout.isShortValue(valueField.getText()));
  }

  @Override
  public final void insertUpdate(DocumentEvent event) {
    acceptButton.setEnabled(EditorLayout.isShortValue(valueField.getText()));
  }

  @Override
  public final void removeUpdate(DocumentEvent event) {
    acceptButton.setEnabled(EditorLayout.isShortValue(valueField.getText()));
  }
  
} // end of class
