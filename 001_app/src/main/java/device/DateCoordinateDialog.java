/*
 * Edits the database record stored at a serial index. Serial arrows step the index by one or ten,
 * and on release reload the pickers, the comment and the column.row coordinates from
 * DeviceDatabase; coordinate arrows shift the column or row. A press takes one step at once,
 * stores its action in mode and starts repeatTimer, whose actionPerformed repeats that action
 * until release. Save packs the three pickers and the coordinates into the record array, writes it
 * with the comment and reloads; delete calls DeviceDatabase.clearHighBit for the index.
 */
package device;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.Timer;

import net.sourceforge.jdatepicker.impl.JDatePickerImpl;

/**
 * dialogo para editar las fechas, coordenadas y comentario de un registro
 */
public final class DateCoordinateDialog extends javax.swing.JDialog implements ActionListener,MouseListener
{
	/**
	 * Serial index, kept between 0 and 260000 by the step methods.
	 */
	private int value;
	private byte column;
	private byte row;
	/**
	 * Action repeated by the timer: 0 and 1 step the index by one, 2 and 3 by ten, 4 and 5 change
	 * the column, 6 and 7 change the row.
	 */
	private byte mode;

	private JTextField serialID;
	private JTextField coordinatesBox;
	private JTextField commentBox;
	private JDatePickerImpl pickADate;
	private JDatePickerImpl installDatePicker;
	private JDatePickerImpl lastRevisePicker;
	private Timer repeatTimer;
	private JButton nextSerial;
	private JButton prevSerial;
	private JButton nextset;
	private JButton prevset;
	private JButton nextpost;
	private JButton prevpost;
	private JButton nextrobot;
	private JButton prevrobot;
	private JButton deleteFullRecord;
	private JButton saveRecord;

	/**
	 * muestra el dialogo
	 */
	public final void showDialog()
	{
		refreshFields();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	private void increment()
	{
		if (value<260000) value++;
		else return;
		serialID.setText(SerialDialog.buildSerial(value));
	}

	private void decrement()
	{
		if (value>0x0) value--;
		else return;
		serialID.setText(SerialDialog.buildSerial(value));
	}

	/**
	 * Steps only when the result stays in range, so at 259995 nothing happens rather than stopping
	 * at 260000; the fields are reloaded on release, not here.
	 */
	private void incrementByTen()
	{
		if (value+10<=260000) value+=10;
		else return;
		serialID.setText(SerialDialog.buildSerial(value));
	}

	private void decrementByTen()
	{
		if (value-10>=0x0) value-=10;
		else return;
		serialID.setText(SerialDialog.buildSerial(value));
	}

	/**
	 * The bytes hold the day, a 1-based month and the year minus 2000; the model takes a 0-based
	 * month, and the text is written as dd/mm/yyyy with a two-digit day and month.
	 */
	private static void setPickerDate(JDatePickerImpl picker,byte day,byte month,byte year)
	{
		picker.getModel().setDate(2000+year,month-1,day);
		picker.getJFormattedTextField().setText(String.format("%02d",day)+"/"+String.format("%02d",month)+"/"+(2000+year));
	}

	/**
	 * Leaves the model on today's date with an empty text field, so saving without picking a date
	 * stores today.
	 */
	private static void clearPicker(JDatePickerImpl picker)
	{
		Calendar date = Calendar.getInstance();
		picker.getModel().setDate(date.get(Calendar.YEAR),date.get(Calendar.MONTH),date.get(Calendar.DATE));
		picker.getJFormattedTextField().setText("");
	}

	private void setCoordinates(int x,int y)
	{
		// The check runs after the byte cast, so only 0 to 127 are accepted: moving left from 0
		// gives -1, and moving right from 127 gives 128, which casts to -128; both leave the
		// coordinates unchanged.
		if ((byte)x<0||(byte)y<0) return;

		column = (byte)x;
		row = (byte)y;
		coordinatesBox.setText(column+"."+row);
	}

	private void refreshFields()
	{
		// With the 2 bit set in the status the stored record is loaded; otherwise every field is
		// reset.
		if ((DeviceDatabase.readStatus(value)&2)!=0)
		{
			DeviceDatabase.readRecord(value,record);
			// An all-zero first date counts as no date and leaves that picker empty.
			if (record[0]==0&&record[1]==0&&record[2]==0) clearPicker(pickADate);
			else setPickerDate(pickADate,record[0],record[1],record[2]);
			commentBox.setText(DeviceDatabase.readComment(value));
			setCoordinates(record[3],record[4]);
			coordinatesBox.setText(record[3]+"."+record[4]);
			setPickerDate(installDatePicker,record[5],record[6],record[7]);
			setPickerDate(lastRevisePicker,record[8],record[9],record[10]);
		}
		else
		{
			clearPicker(pickADate);
			commentBox.setText("");
			setCoordinates(0,0);
			clearPicker(installDatePicker);
			clearPicker(lastRevisePicker);
		}
	}

	@Override public final void mouseClicked(MouseEvent e) {}

	@Override public final void mousePressed(MouseEvent e)
	{
		if (!e.getComponent().isEnabled()) return;
		if (!e.getComponent().contains(e.getX(),e.getY())) return;

		// One step is taken at once so a short click moves exactly once; the timer repeats the
		// same step for as long as the button is held.
		if (e.getSource()==nextSerial)
		{
			mode = 0;
			repeatTimer.start();
			increment();
		}
		else if (e.getSource()==prevSerial)
		{
			mode = 1;
			repeatTimer.start();
			decrement();
		}

		if (e.getSource()==nextset)
		{
			mode = 2;
			repeatTimer.start();
			incrementByTen();
		}
		else if (e.getSource()==prevset)
		{
			mode = 3;
			repeatTimer.start();
			decrementByTen();
		}
		else if (e.getSource()==nextpost)
		{
			mode = 4;
			repeatTimer.start();
			setCoordinates(column+1,row);
		}
		else if (e.getSource()==prevpost)
		{
			mode = 5;
			repeatTimer.start();
			setCoordinates(column-1,row);
		}
		else if (e.getSource()==nextrobot)
		{
			mode = 6;
			repeatTimer.start();
			setCoordinates(column,row+1);
		}
		else if (e.getSource()==prevrobot)
		{
			mode = 7;
			repeatTimer.start();
			setCoordinates(column,row-1);
		}
	}

	@Override public final void mouseReleased(MouseEvent e)
	{
		if (!e.getComponent().isEnabled()) return;
		// A held step button stops repeating also when it is released outside.
		if (!e.getComponent().contains(e.getX(),e.getY()))
		{
			repeatTimer.stop();
			return;
		}

		// Releasing the serial buttons stops the repeat and reloads every field from the database
		// for the current value; the coordinate buttons keep the fields being edited.
		if (e.getSource()==nextSerial||e.getSource()==prevSerial||e.getSource()==nextset||e.getSource()==prevset)
		{
			repeatTimer.stop();
			refreshFields();
		}

		if (e.getSource()==nextpost||e.getSource()==prevpost||e.getSource()==nextrobot||e.getSource()==prevrobot) repeatTimer.stop();
		else
		{
			if (e.getSource()==deleteFullRecord) DeviceDatabase.clearHighBit(value);
			else if (e.getSource()==saveRecord)
			{
				// Pickers give a 0-based month and a full year, so the month is stored plus one
				// and the year minus 2000 in a byte; refreshFields then shows what was written.
				record[0] = (byte)pickADate.getModel().getDay();
				record[1] = (byte)(pickADate.getModel().getMonth()+1);
				record[2] = (byte)(pickADate.getModel().getYear()-2000);
				record[3] = column;
				record[4] = row;
				record[5] = (byte)installDatePicker.getModel().getDay();
				record[6] = (byte)(installDatePicker.getModel().getMonth()+1);
				record[7] = (byte)(installDatePicker.getModel().getYear()-2000);
				record[8] = (byte)lastRevisePicker.getModel().getDay();
				record[9] = (byte)(lastRevisePicker.getModel().getMonth()+1);
				record[10] = (byte)(lastRevisePicker.getModel().getYear()-2000);
				DeviceDatabase.writeRecord(value,record,commentBox.getText());
				refreshFields();
			}
		}
	}

	@Override public final void mouseEntered(MouseEvent e) {}

	@Override public final void mouseExited(MouseEvent e) {}

	private byte[] record;

	@Override public final void actionPerformed(ActionEvent e)
	{
		if (e.getSource()==repeatTimer)
		{
			// Repeats the action chosen by the last press; coordinate moves go through
			// setCoordinates, so its range check stops them at 0 and 127.
			if (mode==0) increment();
			else if (mode==1) decrement();
			else if (mode==2) incrementByTen();
			else if (mode==3) decrementByTen();
			else if (mode==4) setCoordinates(column+1,row);
			else if (mode==5) setCoordinates(column-1,row);
			else if (mode==6) setCoordinates(column,row+1);
			else if (mode==7) setCoordinates(column,row-1);
		}
	}
}
