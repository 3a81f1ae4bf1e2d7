/*
 * Edits a melody step of up to 120 notes, each a frequency in Hz (0 for a rest) and a duration in
 * ms, plus a play-once or repeat choice. Notes are added from a painted one-octave keyboard, a
 * rest key or the frequency and duration fields, and are kept in the ItemListPane melody;
 * noteCount is re-read from that list by addNote, syncNoteCount and refreshPreview. Pressing a key
 * sounds it on SoundPlayer channel 0 until release, while playAll queues the whole melody there
 * and a 50 ms timer highlights the note being played. loadValues and onAccept convert between the
 * list and data: data[1] packs count and repeat flag, then three bytes per note follow.
 */
package app.dialogs2;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.Timer;

import app.robot.SimulationClock;
import app.robot.SoundPlayer;
import app.ui.CanvasHost;
import app.ui.ComponentPainter;
import app.ui.ImageButton;
import app.codegen.ExtensionFileFilter;
import app.codegen.Language;
import valneLor.EditorLayout;

public class SoundDialog extends BaseDialog implements ActionListener, ComponentPainter {
	
	public static SoundDialog instance = null;
	/**
	 * Both entry points use one dialog created on first use, so its inputs carry over between uses
	 * until resetInputs or loadValues sets them.
	 */
	public static boolean insertAt(int slot) {
		if(instance==null) instance = new SoundDialog();
		return instance.showForSlot(slot);
	}
	public static boolean editAt(int slot) {
		if(instance==null) instance = new SoundDialog();
		return instance.editSlot(slot);
	}
	
	//DOC: frecuencias por nota (filas) y octava (columnas)
	public static final int noteFrequencies[][] = {
		{16,33,65,131,262,523,1046,2093,4186},
		{17,35,69,139,277,554,1109,2217,4435},
		{18,37,73,147,294,587,1175,2349,4699},
		{19,39,78,156,311,622,1245,2489,4978},
		{21,41,82,165,330,659,1319,2637,5274},
		{22,44,87,175,349,698,1397,2794,5588},
		{23,46,92,185,370,740,1480,2960,5920},
		{24,49,98,196,392,784,1568,3136,6272},
		{26,52,104,208,415,831,1661,3322,6645},
		{27,55,110,220,440,880,1760,3520,7040},
		{29,58,117,233,466,932,1865,3729,7459},
		{31,62,123,247,494,988,1976,3951,7902},
	};
	
	private static final String[] noteNames = {"notaDo","notaDo#","notaRe","notaRe#","notaMi","notaFa","notaFa#","notaSol","notaSol#","notaLa","notaLa#","notaSi"};
	private JTextField frequencyField;
	private JTextField durationField;
	private ImageButton listenButton;
	private ImageButton addButton;
	private ImageButton deleteButton;
	private ImageButton playAllButton;
	private ImageButton libraryButton;
	public JComboBox repeatBox;
	private JComboBox octaveBox;
	public ItemListPane melody;
	/**
	 * Indexed like the rows of noteFrequencies: 0, 2, 4, 5, 7, 9 and 11 are the wide white keys,
	 * the others the narrow black keys.
	 */
	private CanvasHost[] noteButtons;
	private CanvasHost restButton;
	
	/**
	 * The key or rest button held down by the mouse; paint uses it for the held look, and
	 * mouseReleased clears it.
	 */
	private CanvasHost pressedComponent;
	private ImageIcon playIcon;
	private ImageIcon pauseIcon;
	
	private Timer playTimer;

	public int noteCount;
	/**
	 * Holds the press time after mousePressed and is overwritten with the held duration on
	 * mouseReleased.
	 */
	private long pressStart;
	
	public SoundDialog() {
		super(Language.translate("Sonido"), 394, 555, 362);
		// onAccept writes only data[1] onwards, so data[0] keeps this value.
		data[0] = 2;
		
		setFont(EditorLayout.loadScaledFont("Comfortaa", Font.BOLD, 14));
		octaveBox = addComboBox(167, 17, 148, 28);
		octaveBox.setEditable(false);
		
		noteButtons = new CanvasHost[12];
		
		for(int i=0; i<12; i++) {
			noteButtons[i] = new CanvasHost(this);
			panel.add(noteButtons[i]);
			noteButtons[i].addMouseListener(this);
		}
		
		EditorLayout.setScaledBounds(noteButtons[0], 16, 46, 43, 70);
		EditorLayout.setScaledBounds(noteButtons[2], 59, 46, 43, 70);
		EditorLayout.setScaledBounds(noteButtons[4], 102, 46, 43, 70);
		EditorLayout.setScaledBounds(noteButtons[5], 145, 46, 43, 70);
		EditorLayout.setScaledBounds(noteButtons[7], 188, 46, 43, 70);
		EditorLayout.setScaledBounds(noteButtons[9], 231, 46, 43, 70);
		EditorLayout.setScaledBounds(noteButtons[11], 274, 46, 43, 70);
		
		// Black keys straddle the gap between two white keys; z-order 0 puts each in front, so it
		// paints over the white keys and gets the clicks where they overlap.
		EditorLayout.setScaledBounds(noteButtons[1], 44, 46, 28, 35);
		panel.setComponentZOrder(noteButtons[1], 0);
		EditorLayout.setScaledBounds(noteButtons[3], 87, 46, 28, 35);
		panel.setComponentZOrder(noteButtons[3], 0);
		EditorLayout.setScaledBounds(noteButtons[6], 173, 46, 28, 35);
		panel.setComponentZOrder(noteButtons[6], 0);
		EditorLayout.setScaledBounds(noteButtons[8], 216, 46, 28, 35);
		panel.setComponentZOrder(noteButtons[8], 0);
		EditorLayout.setScaledBounds(noteButtons[10], 259, 46, 28, 35);
		panel.setComponentZOrder(noteButtons[10], 0);
		
		restButton = new CanvasHost(this);
		EditorLayout.setScaledBounds(restButton, 16, 16, 150, 30);
		panel.add(restButton);
		restButton.addMouseListener(this);
		
		frequencyField = addTextField(16, 146, 100, 30);
		
		durationField = addTextField(216, 146, 100, 30);
		
		playIcon = new ImageIcon(SoundDialog.class.getResource("/Recursos/DialogoSonido/Reproducir.png"));
		pauseIcon = new ImageIcon(SoundDialog.class.getResource("/Recursos/DialogoSonido/Pausa.png"));
		
		melody = new ItemListPane();
		
		// Scroll bar width in unscaled units; adding it keeps the list's usable width at 300 and
		// moves the buttons and the panel edge right.
		int scrollWidth = EditorLayout.unscaleFromScreen(melody.getVerticalScrollBar().getMaximumSize().width+2);
		EditorLayout.setScaledBounds(melody, 16, 184, 300+scrollWidth, 216);
		panel.add(melody);
		
		listenButton = addButton("/Recursos/DialogoSonido/Prueba.png", 330+scrollWidth, 128, Language.translate("Escuchar la nota"));
		addButton = addButton("/Recursos/DialogoSonido/Agregar.png", 330+scrollWidth, 184, Language.translate("Agregar la nota a la melodia"));
		deleteButton = addButton("/Recursos/DialogoSonido/Borrar.png", 330+scrollWidth, 240, Language.translate("Borrar la nota seleccionada"));
		
		libraryButton = addButton("/Recursos/DialogoSonido/Compositor.png", 330+scrollWidth, 296, Language.translate("Biblioteca de melodias"));
		
		playAllButton = addButton(playIcon.getImage(), 330+scrollWidth, 352, Language.translate("Escuchar toda la melodia"));
		
		panel.setPreferredSize(new Dimension(EditorLayout.scaleToScreen(394)+scrollWidth, EditorLayout.scaleToScreen(555)));
		pack();
		
		addLabel(Language.translate("Frecuencia"), 16, 121, 100, 20, 0).setFont(new Font(getFont().getFontName(), Font.BOLD, EditorLayout.scaleToScreen(14)));
		addLabel(Language.translate("Nota"), 116, 121, 100, 20, 0).setFont(new Font(getFont().getFontName(), Font.BOLD, EditorLayout.scaleToScreen(14)));
		addLabel(Language.translate("Tiempo")+" (ms)", 216, 121, 100, 20, 0).setFont(new Font(getFont().getFontName(), Font.BOLD, EditorLayout.scaleToScreen(14)));
		repeatBox = addComboBox(16, 408, 300, 30);
		repeatBox.setEditable(false);
		repeatBox.addItem(Language.translate("Reproducir una vez"));
		repeatBox.addItem(Language.translate("Reproducir siempre"));
		
		if(!SoundPlayer.isAvailable()) SoundPlayer.init();
		
		playTimer = new Timer(50, this);
		playTimer.setRepeats(true);
	}

	@Override
	public void onShow() {
		setTitle(Language.translate("Sonido") + " " + noteCount + "/120");
		
		helpPanel.loadHelp("Sonido");
		listenButton.setToolTipText(Language.translate("Escuchar la nota"));
		addButton.setToolTipText(Language.translate("Agregar la nota a la melodia"));
		deleteButton.setToolTipText(Language.translate("Borrar la nota seleccionada"));
		libraryButton.setToolTipText(Language.translate("Biblioteca de melodias"));
		playAllButton.setToolTipText(Language.translate("Escuchar toda la melodia"));
		
		panel.setLabelText(Language.translate("Frecuencia"), 0);
		panel.setLabelText(Language.translate("Nota"), 1);
		panel.setLabelText(Language.translate("Tiempo")+" (ms)", 2);
		
		// Items are rebuilt so they follow the current language; octave 4 is selected each time
		// the dialog is shown.
		octaveBox.removeAllItems();
		for(int i=0; i<9; i++) octaveBox.addItem(Language.translate("Octava")+" "+i);
		octaveBox.setSelectedIndex(4);
		
		repeatBox.removeAllItems();
		repeatBox.addItem(Language.translate("Reproducir una vez"));
		repeatBox.addItem(Language.translate("Reproducir siempre"));
	}
	
	/**
	 * Needs an exact table match: 440 is row 9, column 4, giving the translated "notaLa" plus "4";
	 * 0 is a rest, and any frequency not in the table gives an empty string.
	 */
	public static String noteName(int frequency) {
		if(frequency==0) return Language.translate("Silencio");
		for(int i=0; i<12; i++) {
			for(int j=0; j<9; j++) {
				if(noteFrequencies[i][j]==frequency) return Language.translate(noteNames[i]) + Integer.toString(j);
			}
		}
		return "";
	}
	/**
	 * Clamps to 0..8000 and maps the frequency to the value paint uses as HSB hue: 0 Hz gives
	 * exp(8)*0.6667/2981, about 0.667, and 8000 Hz about 0.0002.
	 */
	public static float brightnessFor(int frequency) {
		if(frequency>8000) frequency = 8000;
		if(frequency<0) frequency = 0;
		return (float) (Math.exp((8000.0-frequency)/1000.0)*0.66666666666/2981.0);
	}
	
	public static boolean isValidFrequency(String value) {
		return EditorLayout.isIntInRange(value, 0, 20000);
	}
	/**
	 * 2550 is the most a note's single stored byte can hold, since onAccept stores (duration+5)/10
	 * and 2555/10 is 255.
	 */
	public static boolean isValidDuration(String value) {
		return EditorLayout.isIntInRange(value, 10, 2550);
	}
	
	public final boolean addNote(String frequencyText, String durationText) {
		// Nothing is added when 120 notes are already present or either text is out of range; on
		// success noteCount is re-read from the list rather than incremented.
		if(noteCount>=120 || !isValidFrequency(frequencyText)) return false;
		if(!isValidDuration(durationText)) return false;
		
		melody.addItem(Integer.parseInt(frequencyText), Integer.parseInt(durationText));
		noteCount = melody.getItemCount();
		return true;
	}
	
	/**
	 * After a melody is loaded: refreshes the count and lays out the list.
	 */
	public final void finish() {
		refreshPreview();
		melody.relayout();
	}
	
	public final void playAll() {
		SoundPlayer.stopChannel(0);
		// Durations are rounded to the nearest 10 ms as onAccept stores them: 1234 ms plays as
		// 1230, 1235 ms as 1240.
		for(int i=0; i<noteCount; i++) SoundPlayer.queueSample(frequencyAt(i), 10*((durationAt(i)+5)/10), 0);
		SoundPlayer.play(0);
		// Stopping first restarts the poll if it was already running; the button shows pause until
		// actionPerformed sees the channel finish.
		playTimer.stop();
		playTimer.start();
		playAllButton.setImage(pauseIcon.getImage());
	}
	
	public final void syncNoteCount() {
		// Empties the melody and re-reads noteCount; resetInputs, loadValues and the delete button
		// with nothing selected use it to clear the melody.
		melody.clearItems();
		noteCount = melody.getItemCount();
	}
	
	private int frequencyAt(int index) {
		return melody.getLeftValue(index);
	}
	private int durationAt(int index) {
		return melody.getRightValue(index);
	}
	
	public final String labelAt(int index) {
		return melody.getLeftText(index);
	}
	public final String timeLabelAt(int index) {
		return melody.getRightText(index);
	}
	
	@Override
	public void mousePressed(MouseEvent e) {
		super.mousePressed(e);
		int index = -1;
		for(int i=0; i<12; i++) {
			if(e.getSource()==noteButtons[i]) index = i;
		}
		if(e.getComponent()==restButton) {
			pressStart = System.currentTimeMillis();
			pressedComponent = restButton;
			pressedComponent.repaint();
		}
		if(index>=0) {
			pressStart = System.currentTimeMillis();
			pressedComponent = noteButtons[index];
			pressedComponent.repaint();
			
			// The key's note in the selected octave loops on channel 0 until mouseReleased stops
			// it.
			SoundPlayer.stopChannel(0);
			SoundPlayer.queueSample(noteFrequencies[index][octaveBox.getSelectedIndex()], 1000, 0);
			SoundPlayer.setLooping(true, 0);
			SoundPlayer.play(0);
		}
	}
	
	@Override
	public void mouseReleased(MouseEvent e) {
		super.mouseReleased(e);
		int index = -1;
		for(int i=0; i<12; i++) {
			if(e.getSource()==noteButtons[i]) index = i;
		}
		pressedComponent = null;
		// pressStart now holds how long the button was held, capped at the longest valid duration.
		pressStart = System.currentTimeMillis()-pressStart;
		if(pressStart>2550) pressStart = 2550;
		
		if(e.getComponent()==restButton) {
			restButton.repaint();
		}
		if(index>=0) {
			noteButtons[index].repaint();
			SoundPlayer.stopChannel(0);
		}
	}

	@Override
	protected final void resetInputs() {
		SimulationClock.turbo = true;
		
		frequencyField.setText("1000");
		durationField.setText("1000");
		
		syncNoteCount();
		repeatBox.setSelectedIndex(0);
		noteCount = 0;
	}

	@Override
	public final void loadValues() {
		SimulationClock.turbo = true;
		
		frequencyField.setText("1000");
		durationField.setText("1000");
		
		// Bit 0x40 of data[1] is the repeat flag.
		if((data[1]&0x40)==0) repeatBox.setSelectedIndex(0);
		else repeatBox.setSelectedIndex(1);
		
		syncNoteCount();
		// The count is split: its low six bits in data[1] and its bit 0x40 in bit 0x80. For 100
		// notes (0x64) data[1] is 0xA4 plus the repeat bit, and 0xA4 decodes to 0x24 | 0x40 = 100.
		// This local shadows the field noteCount, which refreshPreview later reads from the list.
		int k,duration,noteCount = (data[1]&0x3F);
		if((data[1]&0x80)!=0) noteCount |= 0x40;
		
		for(k=0; k<noteCount; k++) {
			// Bytes are signed, so a stored 200 reads as -56 and is turned back into 200, giving
			// 2000 ms.
			if((duration = data[3*k+4])<0) duration += 256;
			// Note k starts at data[3k+2]: frequency low byte, frequency high byte, then duration
			// in tens of ms.
			melody.addItem(EditorLayout.combineBytes(data[3*k+3], data[3*k+2]), duration*10);
		}
		melody.relayout();
	}

	@Override
	public final void onAccept() {
		SoundPlayer.stopChannel(0);
		
		for(int i=0; i<noteCount; i++) {
			// Frequency is stored low byte first; the 20000 Hz maximum fits in two bytes.
			data[3*i+2] = (byte)frequencyAt(i);
			data[3*i+3] = (byte)(frequencyAt(i)>>8);
			// Rounds to the nearest 10 ms: 1234 stores 123, 1235 stores 124.
			data[3*i+4] = (byte) ((durationAt(i)+5)/10);
		}
		dataLength = 2+3*noteCount; 
		
		// cantidad de notas y bandera de repetición
		data[1] = (byte)(noteCount&0x3F);
		// Count bit 0x40 is moved to bit 0x80 so bit 0x40 is free for the repeat flag; six bits
		// plus this one cover up to 127, enough for 120.
		if((noteCount&0x40)!=0) data[1] |= 0x80;
		
		if(repeatBox.getSelectedIndex()==1) data[1] |= 0x40;
	}
	
	@Override
	public final void onCancel() {
		SoundPlayer.stopChannel(0);
	}

	@Override
	public final void onMouse(MouseEvent e) {
		int index = -1;
		for(int i=0; i<12; i++) {
			if(e.getSource()==noteButtons[i]) index = i;
		}
		
		if(e.getSource()==restButton) {
			// The rest key adds a 0 Hz note with the duration field's value.
			addNote("0", durationField.getText());
			refreshPreview();
			melody.relayout();
		}
		else if(index>=0) {
			frequencyField.setText(Integer.toString(noteFrequencies[index][octaveBox.getSelectedIndex()]));
			addNote(frequencyField.getText(), durationField.getText());
			refreshPreview();
			melody.relayout();
		}
		else if(e.getSource()==listenButton) {
			SoundPlayer.stopChannel(0);
			// The fields are parsed without checks; refreshPreview disables this button while
			// either is out of range.
			SoundPlayer.queueSample(Integer.parseInt(frequencyField.getText()), Integer.parseInt(durationField.getText()), 0);
			SoundPlayer.play(0);
		}
		else if(e.getSource()==addButton) {
			addNote(frequencyField.getText(), durationField.getText());
			refreshPreview();
			melody.relayout();
		}
		else if(e.getSource()==deleteButton) {
			// With no note selected, delete clears the whole melody.
			if(melody.getSelectedIndex()==-1) syncNoteCount();
			else {
				melody.removeItem(melody.getSelectedIndex());
				melody.relayout();
				melody.clearSelection();
			}
			refreshPreview();
		}
		else if(e.getSource()==playAllButton) {
			// Works as play and pause: stopping the channel lets actionPerformed restore the play
			// icon on its next tick.
			if(SoundPlayer.isPlaying(0)) {
				SoundPlayer.stopChannel(0);
			}
			else playAll();
		}
		else if(e.getSource()==libraryButton) {
			if(MelodyDialog.instance==null) MelodyDialog.instance = new MelodyDialog();
			MelodyDialog dialog = MelodyDialog.instance;
			dialog.setTitle(Language.translate("Melodias"));
			// A null argument centres the melody library dialog on the screen.
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);
		}
		else if(e.getSource()==null) {
			JFileChooser fileChooser = new JFileChooser();
			fileChooser.setFileFilter(new ExtensionFileFilter("Archivo WAV", "wav"));
			fileChooser.setAcceptAllFileFilterUsed(false);
			
			if(fileChooser.showDialog(this,Language.translate("Guardar"))!=JFileChooser.APPROVE_OPTION) return;
			
			String name = fileChooser.getSelectedFile().getAbsolutePath();
			
			if(!ExtensionFileFilter.hasExtension(name, ((ExtensionFileFilter)fileChooser.getFileFilter()).getExtensions()))
				name += "."+((ExtensionFileFilter)fileChooser.getFileFilter()).getExtensions();
			
			File file = new File(name);
			if(file.exists()) {
				if(MessageDialog.showWithType(Language.translate("El archivo ya existe. _Desea reemplazarlo_"), (byte) 3)==4) return;
			}
			
			for(int i=0; i<noteCount; i++) {
				SoundPlayer.queueSample(frequencyAt(i), 10*((durationAt(i)+5)/10),0);
			}
		}
	}
	
	@Override
	public final void refreshPreview() {
		noteCount = melody.getItemCount();
		// The title shows count and total length in seconds; notes totalling 2500 ms show as 2.5.
		setTitle(Language.translate("Sonido") + " " + noteCount + "/120" + " (" + melody.getTotalValue()/1000f + " " + Language.translate("segundos") + ")");
		
		// Same ranges as isValidFrequency and isValidDuration; add is also blocked once 120 notes
		// are present.
		if(!EditorLayout.isIntInRange(frequencyField.getText(), 0, 20000) || !EditorLayout.isIntInRange(durationField.getText(), 10, 2550)) {
			addButton.setEnabled(false);
			listenButton.setEnabled(false);
		}
		else {
			if(noteCount<120) addButton.setEnabled(true);
			else addButton.setEnabled(false);
			listenButton.setEnabled(true);
		}
		if(noteCount>0) deleteButton.setEnabled(true);
		else deleteButton.setEnabled(false);
		
		if(noteCount>0) playAllButton.setEnabled(true);
		else playAllButton.setEnabled(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getSource()!=playTimer) return;
		
		// Once the channel has finished, the poll stops and the selection and play icon are reset;
		// until then the item at the player's position is selected.
		if(!SoundPlayer.isPlaying(0)) {
			playTimer.stop();
			melody.clearSelection();
			playAllButton.setImage(playIcon.getImage());
		}
		else {
			melody.selectItem(SoundPlayer.getPosition(0));
		}
	}

	@Override
	public final void paint(JComponent comp, Graphics2D g) {
		int index = -1;
		for(int i=0; i<12; i++) {
			if(comp==noteButtons[i]) index = i;
		}
		
		// White keys and the rest key are tinted by frequency with saturation 0.2 and full
		// brightness; black keys are black, or dark grey while held.
		if(index==0 || index==2 || index==4 || index==5 || index==7 || index==9 || index==11 || comp==restButton) {
			float brightness;
			if(comp==restButton) brightness = brightnessFor(0);
			else brightness = brightnessFor(noteFrequencies[index][octaveBox.getSelectedIndex()]);
			
			g.setColor(Color.getHSBColor(brightness, 0.2f, 1.0f));
		}
		else {
			if(pressedComponent==comp) g.setColor(new Color(35, 35, 35));
			else g.setColor(Color.BLACK);
		}
		
		g.fillRect(0, 0, comp.getWidth()-1, comp.getHeight()-1);
		g.setColor(Color.BLACK);
		g.drawRect(0, 0, comp.getWidth()-1, comp.getHeight()-1);
		
		// Label colour is red while held, black on the light keys and white on the black keys.
		if(pressedComponent==comp) g.setColor(Color.RED);
		else if(index==0 || index==2 || index==4 || index==5 || index==7 || index==9 || index==11 || comp==restButton) g.setColor(Color.BLACK);
		else g.setColor(Color.WHITE);
		
		String text;
		if(comp==restButton) text = Language.translate("Silencio");
		else text = Language.translate(noteNames[index]);
		
		if(comp==restButton) g.setFont(EditorLayout.loadScaledFont("Comfortaa", Font.BOLD, 18));
		else g.setFont(EditorLayout.loadScaledFont("Comfortaa", Font.BOLD, 10));
		
		int width = g.getFontMetrics(g.getFont()).stringWidth(text);
		int height = g.getFontMetrics(g.getFont()).getHeight()-g.getFontMetrics(g.getFont()).getAscent()/2;
		
		// White-key labels sit two thirds down, below the black keys that cover the top half;
		// black-key labels are centred.
		if(index==0 || index==2 || index==4 || index==5 || index==7 || index==9 || index==11) {
			g.drawString(text, (comp.getWidth()-width)/2, (2*(comp.getHeight()+height))/3);
		}
		else {
			g.drawString(text, (comp.getWidth()-width)/2, (comp.getHeight()+height)/2);
		}
	}

}
