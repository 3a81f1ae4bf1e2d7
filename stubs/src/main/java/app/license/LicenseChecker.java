/*
 * Stand-in for the licence service, which cannot be had here. It always refuses: check() is
 * false, the dialog asks for a licence key and refuses every key, and valid stays false, so the
 * program exits at its licence check.
 */
package app.license;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class LicenseChecker extends JDialog implements ActionListener {

	public static boolean valid;

	private final JTextField keyField = new JTextField(24);
	private final JLabel message = new JLabel("Licencia / Licence:");
	private final JButton acceptButton = new JButton("Aceptar");
	private final JButton cancelButton = new JButton("Cancelar");

	public static boolean check() {
		return false;
	}

	/** Modal: returns when the user gives up. */
	public LicenseChecker() {
		setTitle("Licencia");
		setModal(true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JPanel buttons = new JPanel();
		buttons.add(acceptButton);
		buttons.add(cancelButton);
		add(message, BorderLayout.NORTH);
		add(keyField, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		acceptButton.addActionListener(this);
		cancelButton.addActionListener(this);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == acceptButton) {
			message.setText("Licencia no valida / Invalid licence: " + keyField.getText());
		} else {
			dispose();
		}
	}
}
