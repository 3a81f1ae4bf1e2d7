/*
 * Modal prompt that asks for the password held in the static password field and reports whether it
 * was entered. prompt builds the single instance on first use, refreshes its texts for the current
 * language, clears the field and blocks until the dialog is hidden. It then returns accepted,
 * which only a matching entry sets. The buttons and the Enter and Escape keys share mouseReleased.
 */
package app.dialogs;

import app.codegen.Language;
import app.dialogs2.FormPanel;
import app.dialogs2.MessageDialog;
import app.ui.ImageButton;
import valneLor.EditorLayout;

import java.awt.TextField;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JDialog;

public final class PasswordDialog extends JDialog implements KeyListener, MouseListener {
   private static PasswordDialog instance = null;
   /**
    * Shared with ChangePasswordDialog. Empty until one is set.
    */
   public static String password = "";
   /**
    * Built in the field initializer, so it exists before the constructor adds it to the dialog.
    */
   private FormPanel panel = new FormPanel(500, 150);
   private ImageButton acceptButton;
   private ImageButton backButton;
   /**
    * Written by mouseReleased and read by prompt after the modal dialog closes.
    */
   private boolean accepted;
   private TextField passwordField;

   public PasswordDialog() {
      this.setModal(true);
      this.setResizable(false);
      this.setTitle("Contraseña");
      this.add(this.panel);
      this.pack();
      this.acceptButton = this.panel.addTextButton(Language.resourcePath("/Principal/BotonAceptar.png"), 8, 90, this);
      this.backButton = this.panel.addTextButton(Language.resourcePath("/Principal/BotonVolver.png"), 8, this.acceptButton.getY(), this);
      // Centres the two buttons with an 8 gap, using the same arithmetic as the change-password
      // dialog.
      this.acceptButton.setLocation((this.panel.getWidth() - this.acceptButton.getWidth() - this.backButton.getWidth() - 8) / 2, this.acceptButton.getY());
      this.backButton.setLocation(this.acceptButton.getX() + this.acceptButton.getWidth() + 8, this.acceptButton.getY());
      // This is label index 0; prompt replaces its text with the translation through setLabelText.
      this.panel.addLabel("Ingrese la contrasena", 0, 15, 500, 30, 0);
      this.passwordField = new TextField();
      this.passwordField.setBounds(EditorLayout.scaleToScreen(8), EditorLayout.scaleToScreen(50), EditorLayout.scaleToScreen(484), EditorLayout.scaleToScreen(30));
      this.passwordField.setFont(EditorLayout.loadScaledFont("Comfortaa", 1, 18));
      this.passwordField.setEchoChar('*');
      this.passwordField.addKeyListener(this);
      this.panel.add(this.passwordField);
   }

   public static boolean prompt() {
      if (instance == null) {
         instance = new PasswordDialog();
      }

      // The title, label and button images are reset on every call, so a language applied since
      // the last prompt is shown.
      instance.setTitle(Language.translate("Contrasena"));
      instance.panel.setLabelText(Language.translate("Ingrese la contrasena"), 0);
      instance.acceptButton.setImageResource(Language.resourcePath("/Principal/BotonAceptar.png"));
      instance.backButton.setImageResource(Language.resourcePath("/Principal/BotonVolver.png"));
      // A null password is reset to empty before comparing.
      if (password == null) {
         password = "";
      }

      instance.setLocationRelativeTo(null);
      instance.panel.refreshLabels();
      instance.passwordField.setText("");
      // Only an accepted password sets it again, so closing the window refuses.
      instance.accepted = false;
      // Blocks here until mouseReleased hides the dialog or the window is closed.
      instance.setVisible(true);
      return instance.accepted;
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
         // A wrong entry shows a message and leaves the dialog open with the typed text kept.
         if (this.passwordField.getText().equals(password)) {
            this.accepted = true;
            this.setVisible(false);
         } else {
            MessageDialog.show(Language.translate("Contrasena incorrecta"));
         }
      } else if (event.getSource() == this.backButton) {
         this.accepted = false;
         this.setVisible(false);
      }

   }

   public final void keyPressed(KeyEvent event) {
   }

   public final void keyReleased(KeyEvent event) {
      // Enter accepts and Escape goes back, through the same path as the buttons. Only the
      // event source is read.
      if (event.getKeyChar() == '\n') {
         this.mouseReleased(new MouseEvent(this.acceptButton, 0, 0L, 0, 0, 0, 0, true));
      } else if (event.getKeyChar() == KeyEvent.VK_ESCAPE) {
         this.mouseReleased(new MouseEvent(this.backButton, 0, 0L, 0, 0, 0, 0, true));
      }

   }

   public final void keyTyped(KeyEvent event) {
   }
}
