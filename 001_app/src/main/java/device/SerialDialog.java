/*
 * Picks a free serial index in DeviceDatabase and sends the matching serial text to the connected
 * robot. showDialog starts at the first free record from 4000, marks it with setLowBit while it is
 * shown and clears that bit afterward. Each move clears the bit on the old index before setting it
 * on the new one. Arrow buttons move through free records one or ten at a time, once on press and
 * then on each repeatTimer tick until release. Sending stamps the record, sends the text from
 * buildSerial and moves on to the next free record.
 */
package device;

import app.codegen.BlockGenerator;
import app.dialogs2.MessageDialog;

import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * ventana emergente para asignar el serial al robot conectado
 */
public final class SerialDialog extends javax.swing.JDialog implements ActionListener,MouseListener
{
	private int serial;
	private boolean forward;
	private int step;

	private TextField serialID;
	private Timer repeatTimer;
	private JTextField commentText;
	private javax.swing.JDialog comentario;
	private DateCoordinateDialog mecanica;
	private javax.swing.JDialog markDialog;
	private JButton setRobiSerial;
	private JButton exportRecords;
	private JButton addComment;
	private JButton deleteFullRecord;
	private JButton mecanicaButton;
	private JButton markButton;
	private JButton nextSerial;
	private JButton prevSerial;
	private JButton nextset;
	private JButton prevset;

	/**
	 * muestra el dialogo
	 */
	public final void showDialog()
	{
		// A missing or vanished database file makes the user choose one before any record is read.
		if (DeviceDatabase.filePath==null) DeviceDatabase.chooseDatabase();
		else if (!new File(DeviceDatabase.filePath).exists()) DeviceDatabase.chooseDatabase();
		serial = DeviceDatabase.findFreeRecord(4000);
		DeviceDatabase.setLowBit(serial);
		serialID.setText(buildSerial(serial));
		setLocationRelativeTo(null);
		setVisible(true);
		DeviceDatabase.clearLowBit(serial);
	}

	/**
	 * construye el serial
	 * @param ind datos del serial del 0 al 260000
	 * @return serial para ver en pantalla y enviar al robot
	 */
	public static String buildSerial(int ind)
	{
		// The checksum uses the last four decimal digits: for 4123 the sum is 10, 10%7 is 3 and
		// 7-3 gives 4, producing 001AJ4A4123. For non-negative indices it is 1 to 7, and digits
		// above the thousands are not part of the text.
		int checksum = ind/1000%10+ind/100%10+ind/10%10+ind%10;
		checksum = 7 - checksum%7;
		return "001AJ"+Integer.toString(checksum)+"A"+Integer.toString(ind/1000%10)+Integer.toString(ind/100%10)+Integer.toString(ind/10%10)+Integer.toString(ind%10);
	}

	/**
	 * Advances by step free records, not step indices: each pass searches after the last record
	 * found, and a negative result from findFreeRecord keeps the previous one.
	 */
	private void moveForward()
	{
		int nextRecord = serial;
		for (int j=0;j<step;j++)
		{
			if (serial<260000)
			{
				int test = DeviceDatabase.findFreeRecord(nextRecord+1);
				if (test>=0) nextRecord = test;
			}
		}

		DeviceDatabase.clearLowBit(serial);
		serial = nextRecord;
		DeviceDatabase.setLowBit(serial);
		serialID.setText(buildSerial(serial));
	}

	private void moveBackward()
	{
		int nextRecord = serial;
		for (int j=0;j<step;j++)
		{
			if (serial>0)
			{
				// Same walk backward, using findPreviousFreeRecord.
				int test = DeviceDatabase.findPreviousFreeRecord(nextRecord-1);
				if (test>=0) nextRecord = test;
			}
		}

		DeviceDatabase.clearLowBit(serial);
		serial = nextRecord;
		DeviceDatabase.setLowBit(serial);
		serialID.setText(buildSerial(serial));
	}

	@Override public final void mouseClicked(MouseEvent e) {}

	@Override public final void mousePressed(MouseEvent e)
	{
		if (e.getSource()==nextSerial)
		{
			step = 1;
			forward = true;
			repeatTimer.start();
			moveForward();
		}
		else if (e.getSource()==prevSerial)
		{
			step = 1;
			forward = false;
			repeatTimer.start();
			moveBackward();
		}
		else if (e.getSource()==nextset)
		{
			step = 10;
			forward = true;
			repeatTimer.start();
			moveForward();
		}
		else if (e.getSource()==prevset)
		{
			step = 10;
			forward = false;
			repeatTimer.start();
			moveBackward();
		}
	}

	@Override public final void mouseReleased(MouseEvent e)
	{
		if (e.getSource()==setRobiSerial)
		{
			if (!app.codegen.BlockGenerator.connect())
			{
				app.dialogs2.MessageDialog.show("Robi no esta conectado");
				return;
			}

			// el robot ya tiene serial si todos estos caracteres son letras o digitos
			boolean autolisto = true;
			// Checks dataBuffer bytes 3 through 13, eleven characters, the same length as a
			// buildSerial result.
			for (int j=2;j<13;j++)
			if (!Character.isLetterOrDigit((char)BlockGenerator.dataBuffer[j+1])) autolisto = false;
			if (autolisto)
			{
				MessageDialog.show("Robi ya tiene serial");
				return;
			}

			// The database is stamped before sending, so a failed write leaves the robot
			// unchanged.
			if (!DeviceDatabase.stampRecord(serial))
			{
				MessageDialog.show("No se pudo guardar en la base de datos");
				return;
			}

			app.codegen.BlockGenerator.sendText(serialID.getText());
			valneLor.ProgramCanvas.instance.repaint();
			// Moves on by the step count set at the last arrow press.
			moveForward();
		}
		else if (e.getSource()==exportRecords) DeviceDatabase.exportWorkbook();
		else if (e.getSource()==addComment)
		{
			// The comment field is emptied each time before the comment dialog is shown.
			commentText.setText("");
			comentario.setLocationRelativeTo(null);
			comentario.setVisible(true);
		}
		else if (e.getSource()==deleteFullRecord) DeviceDatabase.clearHighBit(serial);
		else if (e.getSource()==nextSerial||e.getSource()==prevSerial||e.getSource()==nextset||e.getSource()==prevset) repeatTimer.stop();
		else if (e.getSource()==mecanicaButton)
		{
			mecanica.showDialog();
		}
		else if (e.getSource()==markButton)
		{
			markDialog.setLocationRelativeTo(null);
			markDialog.setVisible(true);
		}
	}

	@Override public final void mouseEntered(MouseEvent e) {}

	@Override public final void mouseExited(MouseEvent e) {}

	@Override public final void actionPerformed(ActionEvent e)
	{
		if (e.getSource()==repeatTimer)
		{
			// Each tick repeats the direction and step stored by mousePressed.
			if (forward) moveForward();
			else moveBackward();
		}
	}
}
