/*
 * Edits 100 memory values in a 10 by 10 grid of text fields. The values are read from and written
 * to either a RobotView's memory array or, through a 200-byte buffer, BlockGenerator. loadButton
 * fills the cells from the chosen source and saveButton writes them back. Before saving, any cell
 * that fails isShortValue is first reset to 0. Each showWithMemory call replaces the target view
 * before showing the modal dialog.
 */
package app.dialogs2;

import java.awt.Font;
import java.awt.TextField;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JDialog;

import app.codegen.BlockGenerator;
import app.codegen.Language;
import app.robot.MemoryView;
import app.robot.RobotView;
import app.ui.ImageButton;
import valneLor.EditorLayout;

/**
 * Shows 100 signed 16-bit values. With a RobotView it edits that view's memory. With none, it
 * reads and writes the robot through BlockGenerator.
 */
public final class RobotMemoryDialog extends JDialog implements MouseListener {
	public static RobotMemoryDialog instance;
	private FormPanel panel=new FormPanel(888,444);
	private TextField[] cells;
	/**
	 * These initializers use panel, so panel must stay declared above them; fields initialize in
	 * textual order.
	 */
	private ImageButton loadButton = panel.addTextButton(Language.resourcePath("/Principal/BotonCargar.png"), 8, 388,Language.translate("Leer datos desde la memoria de Robi"),this);
	private ImageButton saveButton = panel.addTextButton(Language.resourcePath("/Principal/BotonGuardar.png"), 95, 388,Language.translate("Escribir datos en la memoria de Robi"),this);
	/**
	 * Two bytes per cell, high byte first, for the 100 cells.
	 */
	private byte[] buffer;
	private RobotView robot;
	
	/**
	 * A null view selects robot mode. refresh runs only when the instance is first created.
	 */
	public static void showWithMemory(final RobotView robot) {
		if(RobotMemoryDialog.instance==null) {
			RobotMemoryDialog.instance=new RobotMemoryDialog();
			RobotMemoryDialog.instance.refresh();
		}
		RobotMemoryDialog.instance.robot=robot;
		RobotMemoryDialog.instance.setLocationRelativeTo(null);
		RobotMemoryDialog.instance.setVisible(true);
	}
	
	public RobotMemoryDialog() {
		setModal(true);
		setResizable(false);
		setTitle(Language.translate("Memoria de Robi"));
		add(panel);pack();
		setLocationRelativeTo(null);
		
		robot=null;
		
		buffer=new byte[200];
		
		cells=new TextField[100];
		for(int a=0;a<100;a++) {
			cells[a] = new TextField();
			// Cell a sits in column a%10 and row a/10. For example, cell 23 is at x 8+88*3 = 272
			// and y 8+38*2 = 84 before scaling.
			cells[a].setBounds(EditorLayout.scaleToScreen(8+(88*(a%10))),EditorLayout.scaleToScreen(8+(38*(a/10))),EditorLayout.scaleToScreen(80),EditorLayout.scaleToScreen(30));
			cells[a].setFont(new Font(getFont().getFontName(),Font.ITALIC,EditorLayout.scaleToScreen(18)));
			cells[a].setText("0");
			panel.add(cells[a]);
		}
	}
	/**
	 * Reapplies the language-dependent title, button images and tooltips.
	 */
	public final void refresh() {
		setTitle(Language.translate("Memoria de Robi"));
		loadButton.setImageResource(Language.resourcePath("/Principal/BotonCargar.png"));
		loadButton.setToolTipText(Language.translate("Leer datos desde la memoria de Robi"));
		saveButton.setImageResource(Language.resourcePath("/Principal/BotonGuardar.png"));
		saveButton.setToolTipText(Language.translate("Escribir datos en la memoria de Robi"));
	}
	
	@Override public final void mouseClicked(MouseEvent e) {  }
	@Override public final void mousePressed(MouseEvent e) {  }
	@Override public final void mouseReleased(MouseEvent e) {
		if(e.getSource()==loadButton) {
			if(robot!=null) {//loading the saved buffer
				for(int a=0;a<100;a++) {
					cells[a].getText();
					// memory needs at least 100 entries.
					cells[a].setText(Integer.toString(robot.memory[a]));
				}
				MessageDialog.show(Language.translate("Los datos han sido cargados"));
			}
			else {
				// On success the cells are decoded from buffer, two bytes each. On failure an
				// error is shown only when statusMessage is not empty.
				if(BlockGenerator.loadData(buffer)) {
					MessageDialog.show(BlockGenerator.statusMessage);
					for(int a=0;a<100;a++) {
						cells[a].getText();
						cells[a].setText(Integer.toString(EditorLayout.combineBytes(buffer[2*a],buffer[(2*a)+1])));
					}
				}
				else if(!BlockGenerator.statusMessage.equals(""))
					MessageDialog.showWithTitle(Language.translate("Error"),Language.translate("ERROR")+": "+BlockGenerator.statusMessage);
			}
		}
		else if(e.getSource()==saveButton) {
			if(robot!=null) {
				for(int a=0;a<100;a++) {
					if(!EditorLayout.isShortValue(cells[a].getText())) {
						cells[a].getText();
						cells[a].setText("0");
					}
					// Invalid cells were reset to "0" just above before being parsed.
					robot.memory[a]=Short.parseShort(cells[a].getText());
				}
				MessageDialog.show(Language.translate("Los datos han sido guardados"));
				// Refreshes the memory view after memory changes.
				MemoryView.memory.showMemory();
			}
			else {
				for(int a=0;a<100;a++) {
					if(!EditorLayout.isShortValue(cells[a].getText())) {
						cells[a].getText();
						cells[a].setText("0");
					}
					int temp=Integer.parseInt(cells[a].getText());
					// Splits each value high byte first: 300 gives 1 and 44, and -2 gives
					// (byte)0xFF and (byte)0xFE.
					buffer[2*a]=(byte)(temp>>8);
					buffer[(2*a)+1]=(byte)temp;
				}
				// As with loading, a failed save shows an error only when statusMessage is not
				// empty.
				if(BlockGenerator.saveData(buffer)) {
					MessageDialog.show(BlockGenerator.statusMessage);
				}
				else if(!BlockGenerator.statusMessage.equals(""))
					MessageDialog.showWithTitle(Language.translate("Error"),Language.translate("ERROR")+": "+BlockGenerator.statusMessage);
			}
		}
	}
	@Override public final void mouseEntered(MouseEvent e) {  }
	@Override public final void mouseExited(MouseEvent e) {  }
}
