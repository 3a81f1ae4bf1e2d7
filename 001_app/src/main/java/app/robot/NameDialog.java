/*
 * Shows a modal dialog that asks for a name, prefilled with the current one. askName clears the
 * confirmed flag and then blocks in setVisible until mouseReleased hides the dialog from either
 * button. The flag set there decides whether askName returns the edited text or the unchanged
 * current name.
 */
package app.robot;

import app.codegen.Language;
import app.dialogs2.FormPanel;
import app.ui.ImageButton;
import valneLor.EditorLayout;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JDialog;
import javax.swing.JTextField;

final class NameDialog extends JDialog implements MouseListener {
  
  private FormPanel panel=new FormPanel(416,150);
  private ImageButton acceptButton,cancelButton;
  private JTextField nameField;
  private boolean confirmed;
  
  public NameDialog() {
    super();
    setModal(true);
    setResizable(false);
    setTitle(Language.translate("Nombre"));
    add(panel);
    pack();
    acceptButton=panel.addImageButton(EditorLayout.acceptIcon.getImage(),8,94,this);
    cancelButton=panel.addImageButton(EditorLayout.cancelIcon.getImage(),64,94,this);
    panel.addLabel("Escribe el nombre",8,15,400,30,0);
    nameField=panel.addTextField(8,48,400,30,this,null,null);
  }
  
  public final String askName(String currentName) {
    setLocationRelativeTo(null);
    panel.refreshLabels();
    setTitle(Language.translate("Nombre"));
    nameField.setText(currentName);
    // Reset before showing, so that closing the window any other way counts as a cancel.
    confirmed=false;
    setVisible(true);
    if (!confirmed) {
      return currentName;
    }
    return nameField.getText();
  }
  
  @Override
  public final void mouseClicked(MouseEvent event) {  // ignored
  }
  
  @Override
  public final void mousePressed(MouseEvent event) {  // ignored
  }
  
  @Override
  public final void mouseReleased(MouseEvent event) {
    // A release outside the component, as when the pointer is dragged off a button, is not treated
    // as a click.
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
  
} // end of class
