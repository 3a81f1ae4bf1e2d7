/*
 * Shows a modal message box with one of four button layouts and returns a byte code for the button
 * the user released. One instance is created on first use and then reused. showDialog sets the
 * title and text, sizes the panel to the message, shows and places the buttons for the requested
 * type, presets a result for closing without a button, and calls setVisible(true). Because the
 * dialog is modal, that call blocks until mouseReleased stores a result and hides the dialog;
 * showDialog then returns that result. show, showWithTitle and showWithType only choose the title
 * and type.
 */
package app.dialogs2;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import app.codegen.Language;
import app.ui.ImageButton;
import valneLor.EditorLayout;

public final class MessageDialog extends JDialog implements MouseListener {
    public static MessageDialog instance;
    private FormPanel panel;
    private ImageButton firstButton;
    private ImageButton secondButton;
    private ImageButton yesButton;
    private ImageButton noButton;
    private ImageButton backButton;
    private JLabel messageLabel;
    /**
     * Holds the code that showDialog returns: 2 for the accept image button, 1 for the cancel
     * image button, 5 for yes, 4 for no, 3 for back, or else the preset default for the layout.
     */
    private byte result;
    
    public MessageDialog() {
        // The panel starts at 500 by 150, but showDialog resizes it for each message.
        panel = new FormPanel(500, 150);
        setModal(true);
        setResizable(false);
        setTitle(Language.translate("Mensaje"));
        add(panel);
        pack();
        // accept & cancel buttons
        this.firstButton = this.panel.addImageButton(EditorLayout.acceptIcon.getImage(), 8, 84, this);
        this.secondButton = this.panel.addImageButton(EditorLayout.cancelIcon.getImage(), 8, 84, this);
        // All five buttons start at the same spot; showDialog hides the unused ones and moves the
        // rest.
        this.yesButton = this.panel.addTextButton(Language.resourcePath("/Principal/BotonSi.png"), 8, 84, this);
        this.noButton = this.panel.addTextButton(Language.resourcePath("/Principal/BotonNo.png"), 8, 84, this);
        this.backButton = this.panel.addTextButton(Language.resourcePath("/Principal/BotonVolver.png"), 8, 84, this);
        this.messageLabel = new JLabel();
        // This width is reset after every pack in showDialog, because the panel width changes with
        // the message.
        this.messageLabel.setBounds(0, EditorLayout.scaleToScreen(24), this.panel.getWidth(), EditorLayout.scaleToScreen(30));
        this.messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.messageLabel.setFont(EditorLayout.loadScaledFont("Comfortaa", Font.BOLD, 20));
        this.panel.add(this.messageLabel);
    }

    /**
     * Reloads the text-button images through Language.resourcePath; showDialog calls it only right
     * after creating the instance.
     */
    public final void reloadImages() {
        this.yesButton.setImageResource(Language.resourcePath("/Principal/BotonSi.png"));
        this.noButton.setImageResource(Language.resourcePath("/Principal/BotonNo.png"));
        this.backButton.setImageResource(Language.resourcePath("/Principal/BotonVolver.png"));
    }
    
    private static byte showDialog(String title, String message, byte type) {
        if (instance == null) {
            instance = new MessageDialog();
            instance.reloadImages();
        }
        MessageDialog dialog = instance;
        dialog.setTitle(title);
        dialog.messageLabel.setText(message);
        // The panel is as wide as the rendered message plus 16 pixels, so a long message widens
        // the dialog and a short one narrows it.
        dialog.panel.setPreferredSize(new Dimension(dialog.messageLabel.getFontMetrics(dialog.messageLabel.getFont())
                .stringWidth(message) + 16, EditorLayout.scaleToScreen(150)));
        dialog.pack();
        // The label is resized after pack because only then is the new panel width known; the
        // button centering below also depends on it.
        dialog.messageLabel.setSize(dialog.panel.getWidth(), EditorLayout.scaleToScreen(30));
        EditorLayout.applyThemeColor(dialog.messageLabel);
        // Passing null centers the dialog on the screen.
        dialog.setLocationRelativeTo(null);
        // default results when the dialog is closed without pressing a button
        final byte CANCELED = 1;
        final byte OKAY = 2;
        final byte NO_BTN = 4;
        final byte CANCEL_BTN = 3;
        // Type 1 shows accept alone, 2 shows accept and cancel, 3 shows yes and no, and 4 shows
        // yes, no and back. Any other type leaves visibility, positions and result as the last
        // call set them.
        switch (type) {
            default:
                break;
            case 1:
                dialog.result = OKAY;
                dialog.firstButton.setVisible(true);
                dialog.firstButton.setLocation((dialog.panel.getWidth() - dialog.firstButton.getWidth()) / 2, dialog.firstButton.getY());
                dialog.secondButton.setVisible(false);
                dialog.yesButton.setVisible(false);
                dialog.noButton.setVisible(false);
                dialog.backButton.setVisible(false);
                break;
            case 2:
                dialog.result = CANCELED;
                dialog.firstButton.setVisible(true);
                // The buttons are centered as a group with an 8 pixel gap. For a 500 pixel panel
                // and two 100 pixel buttons, the first lands at (500 - 100 - 100 - 8) / 2 = 146
                // and the second at 146 + 100 + 8 = 254.
                dialog.firstButton.setLocation((dialog.panel.getWidth() - dialog.firstButton.getWidth() - dialog.secondButton.getWidth() - 8) / 2, dialog.firstButton.getY());
                dialog.secondButton.setVisible(true);
                dialog.secondButton.setLocation(dialog.firstButton.getX() + dialog.firstButton.getWidth() + 8, dialog.firstButton.getY());
                dialog.yesButton.setVisible(false);
                dialog.noButton.setVisible(false);
                dialog.backButton.setVisible(false);
                break;
            case 3:
                dialog.result = NO_BTN;
                dialog.firstButton.setVisible(false);
                dialog.secondButton.setVisible(false);
                dialog.yesButton.setVisible(true);
                // The y of firstButton is used for every layout, since all buttons were placed at
                // the same y.
                dialog.yesButton.setLocation((dialog.panel.getWidth() - dialog.yesButton.getWidth() - dialog.noButton.getWidth() - 8) / 2, dialog.firstButton.getY());
                dialog.noButton.setVisible(true);
                dialog.noButton.setLocation(dialog.yesButton.getX() + dialog.yesButton.getWidth() + 8, dialog.firstButton.getY());
                dialog.backButton.setVisible(false);
                break;
            case 4:
                dialog.result = CANCEL_BTN;
                dialog.firstButton.setVisible(false);
                dialog.secondButton.setVisible(false);
                dialog.yesButton.setVisible(true);
                // Three buttons with two 8 pixel gaps account for the 16 subtracted here.
                dialog.yesButton.setLocation((dialog.panel.getWidth() - dialog.yesButton.getWidth() - dialog.noButton.getWidth() - dialog.backButton.getWidth() - 16) / 2, dialog.firstButton.getY());
                dialog.noButton.setVisible(true);
                dialog.noButton.setLocation(dialog.yesButton.getX() + dialog.yesButton.getWidth() + 8, dialog.firstButton.getY());
                dialog.backButton.setVisible(true);
                dialog.backButton.setLocation(dialog.noButton.getX() + dialog.noButton.getWidth() + 8, dialog.firstButton.getY());
                break;
        }
        // Blocks until a button handler hides the dialog or the user closes it; result then holds
        // either the button code or the preset above.
        dialog.setVisible(true);
        return dialog.result;
    }
    
    public static byte showWithType(String message, byte type) {
        return showDialog(Language.translate("Mensaje"), message, type);
    }

    public static byte show(String message) {
        return showDialog(Language.translate("Mensaje"), message, (byte) 1);
    }

    public static byte showWithTitle(String title, String message) {
        return showDialog(title, message, (byte) 1);
    }

    public final void mouseClicked(MouseEvent arg0) {
    }

    public final void mouseEntered(MouseEvent arg0) {
    }

    public final void mouseExited(MouseEvent arg0) {
    }
    
    public final void mousePressed(MouseEvent arg0) {
    }

    /**
     * Button presses are handled on release, not on click. Each branch stores its code and hides
     * the dialog, which lets the blocked setVisible call in showDialog return.
     */
    public final void mouseReleased(MouseEvent arg0) {
        if (arg0.getSource() == this.firstButton) {
            this.result = 2;
            this.setVisible(false);
        } else if (arg0.getSource() == this.secondButton) {
            this.result = 1;
            this.setVisible(false);
        } else if (arg0.getSource() == this.yesButton) {
            this.result = 5;
            this.setVisible(false);
        } else if (arg0.getSource() == this.noButton) {
            this.result = 4;
            this.setVisible(false);
        } else if (arg0.getSource() == this.backButton) {
            this.result = 3;
            this.setVisible(false);
        }
    }
}
