/*
 * Modal dialog with three masked fields (old, new and confirmation) that replaces the password
 * shared through PasswordDialog.password. The first showDialog builds one instance, which is then
 * reused, and the fields are not cleared between openings. Both buttons and the Enter and Escape
 * keys end in mouseReleased, which decides by the event source.
 */
package app.dialogs;

import app.codegen.Language;
import app.dialogs2.FormPanel;
import app.ui.ImageButton;
import valneLor.EditorLayout;

import java.awt.TextField;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JDialog;

public final class ChangePasswordDialog extends JDialog implements KeyListener, MouseListener {
   private static ChangePasswordDialog instance = null;
   private FormPanel panel;
   private ImageButton acceptButton;
   private ImageButton backButton;
   private TextField oldField;
   private TextField newField;
   private TextField confirmField;

   /**
    * pack runs before the buttons are placed, so the panel already has its width. The pair is then
    * centred with an 8 gap: on a 500-wide panel with two 150-wide buttons, accept goes to
    * (500-150-150-8)/2 = 96 and back goes to 96+150+8 = 254.
    */
   public ChangePasswordDialog() {
      this.panel = new FormPanel(500, 200);
      this.setModal(true);
      this.setResizable(false);
      this.setTitle("Contraseña");
      this.add(this.panel);
      this.pack();
      this.acceptButton = this.panel.addTextButton(Language.resourcePath("/Principal/BotonAceptar.png"), 8, 140, this);
      this.backButton = this.panel.addTextButton(Language.resourcePath("/Principal/BotonVolver.png"), 8, this.acceptButton.getY(), this);
      this.acceptButton.setLocation((this.panel.getWidth() - this.acceptButton.getWidth() - this.backButton.getWidth() - 8) / 2, this.acceptButton.getY());
      this.backButton.setLocation(this.acceptButton.getX() + this.acceptButton.getWidth() + 8, this.acceptButton.getY());
      // The label rows at y 10, 60 and 100 match the fields created below at the same heights.
      this.panel.addLabel("Anterior", 10, 10, 140, 30, 2);
      this.panel.addLabel("Nueva", 10, 60, 140, 30, 2);
      this.panel.addLabel("Confirmar", 10, 100, 140, 30, 2);
      this.oldField = this.createField(10);
      this.newField = this.createField(60);
      this.confirmField = this.createField(100);
   }

   /**
    * Because the dialog is modal, setVisible(true) blocks until it is hidden.
    */
   public static void showDialog() {
      if (instance == null) {
         instance = new ChangePasswordDialog();
      }

      instance.setTitle("Contraseña");
      instance.setLocationRelativeTo(null);
      instance.panel.refreshLabels();
      instance.setVisible(true);
   }

   /**
    * The unscaled bounds put the field at x 150, just right of the 140-wide labels that start at
    * 10, and make it 340 wide, ending at 490. Each value passes through scaleToScreen.
    */
   private TextField createField(int y) {
      TextField field = new TextField();
      field.setBounds(EditorLayout.scaleToScreen(150), EditorLayout.scaleToScreen(y), EditorLayout.scaleToScreen(340), EditorLayout.scaleToScreen(30));
      field.setFont(EditorLayout.loadScaledFont("Comfortaa", 1, 18));
      field.setEchoChar('*');
      field.addKeyListener(this);
      this.panel.add(field);
      return field;
   }

   public final void mouseClicked(MouseEvent event) {
   }

   public final void mouseEntered(MouseEvent event) {
   }

   public final void mouseExited(MouseEvent event) {
   }

   public final void mousePressed(MouseEvent event) {
   }

   public final void mouseReleased(MouseEvent event) {
      if (event.getSource() == this.acceptButton) {
         // The change is accepted only if the old text matches the current password and the new
         // text equals the confirmation. Otherwise the dialog stays open with no message.
         if (this.oldField.getText().equals(PasswordDialog.password) && this.newField.getText().equals(this.confirmField.getText())) {
            PasswordDialog.password = this.newField.getText();
            this.setVisible(false);
         }
      } else if (event.getSource() == this.backButton) {
         this.setVisible(false);
      }

   }

   public final void keyPressed(KeyEvent event) {
   }

   public final void keyReleased(KeyEvent event) {
      // Enter and Escape reuse the mouse handler through a synthetic event. The handler reads
      // only the source, so the other arguments are zero.
      if (event.getKeyChar() == '\n') {
         this.mouseReleased(new MouseEvent(this.acceptButton, 0, 0L, 0, 0, 0, 0, true));
      } else if (event.getKeyChar() == KeyEvent.VK_ESCAPE) {
         this.mouseReleased(new MouseEvent(this.backButton, 0, 0L, 0, 0, 0, 0, true));
      }

   }

   public final void keyTyped(KeyEvent event) {
   }
}
