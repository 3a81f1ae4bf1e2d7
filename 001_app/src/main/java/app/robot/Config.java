/*
 * Shows a modal, always-on-top dialog of nine image buttons whose action commands are their
 * indexes 0 to 8. getIconIndex makes a fresh instance for each call, waits in setVisible until the
 * dialog closes, and returns the index that actionPerformed stored.
 */
package app.robot;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;

import app.codegen.Language;

// Robot colour chooser: a small modal choice of the nine robot colours.
public final class Config implements ActionListener {
    private final JDialog dialog = new JDialog();
    /**
     * Stays -1 unless a button was pressed.
     */
    private int choice = -1;
    
    private Config() {
        dialog.setModal(true);
        dialog.setAlwaysOnTop(true);
        dialog.setTitle(Language.translate("Cambiar color..."));
        dialog.setLayout(new FlowLayout());
        for (int i = 0; i < 9; i++) {
            JButton button = new JButton(new ImageIcon(Config.class.getResource("/Recursos/Simulacion/BotonRobi" + i + ".png")));
            button.setActionCommand(Integer.toString(i));
            button.addActionListener(this);
            dialog.add(button);
        }
        dialog.pack();
        dialog.setLocationRelativeTo(null);
    }
    
    public final void actionPerformed(ActionEvent e) {
        // The command is the button's index as text, so the fourth button gives "3" and then 3.
        choice = Integer.parseInt(e.getActionCommand());
        dialog.dispose();
    }
    
    // Returns the chosen colour 0 to 8, or -1 when the window is closed.
    public static int getIconIndex() {
        Config config = new Config();
        // The dialog is modal, so this returns only after dispose or the close box, and choice is
        // read after that.
        config.dialog.setVisible(true);
        return config.choice;
    }
}
