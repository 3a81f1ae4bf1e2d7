/*
 * Loads a list of melodies from a bundled text file. When one is played, it parses the melody's
 * note text into frequency and length pairs and appends them to SoundDialog.instance. The file is
 * read in groups of three lines: name, integer and note text. Each group becomes a ValueLabel in
 * melodies, and a letter header is added to nameList. Selecting a header fills noteList with the
 * melodies whose label starts with that header's label. Activating one, or pressing playButton,
 * runs onActivated, and a full parse finishes SoundDialog and hides this dialog.
 */
package app.dialogs2;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JDialog;

import app.ui.ImageButton;
import valneLor.EditorLayout;

public final class MelodyDialog extends JDialog implements SelectionListener,MouseListener {
	public static MelodyDialog instance;
	private FormPanel panel=new FormPanel(500,500);
	private ImageButton closeButton;
	private ImageButton openButton;
	private ImageButton playButton;
	private ItemList nameList;
	private ItemList noteList;
	private List melodies;
	private List lines;
	
	public MelodyDialog() {
		setModal(true);
		setResizable(false);
		setTitle("Melodias");
		add(panel);pack();
		setLocationRelativeTo(null);
		
		noteList=new ItemList(300,this);
		
		int size;
		final Dimension d=noteList.getVerticalScrollBar().getMaximumSize();
		// Both lists are widened by the scroll bar's maximum width plus 2, converted back to
		// layout units, so the scroll bar is added on top of the 300 and 100 item widths.
		size=EditorLayout.unscaleFromScreen(d.width+2);
		
		EditorLayout.setScaledBounds(noteList,150,16,300+size,400);
		
		panel.add(noteList);
		
		nameList=new ItemList(100,this);
		EditorLayout.setScaledBounds(nameList,16,16,100+size,400);
		panel.add(nameList);
		
		playButton = panel.addImageButton(EditorLayout.acceptIcon.getImage(),8, 444,this);
		playButton.setEnabled(false);
		closeButton = panel.addImageButton(EditorLayout.cancelIcon.getImage(),62, 444,this);
		panel.addImageButton(EditorLayout.helpIcon.getImage(),116, 444,this);
		openButton = panel.addTextButton("/Recursos/DialogoCompositor/Abrir.png",170, 444,this);
		
		lines = new ArrayList();
		melodies = new ArrayList();
		
		try {
			InputStream stream=getClass().getResourceAsStream("/Recursos/DialogoCompositor/Melodias.txt");
			
			final InputStreamReader is=new InputStreamReader(stream, "ISO-8859-1");
			final BufferedReader reader=new BufferedReader(is);
			String line;
			
			while((line=reader.readLine())!=null) lines.add(line);
			
			// Assumes the line count is a multiple of three. A short last group or a non-numeric
			// second line throws, the catch below prints it, and melodies read before that point
			// stay loaded. A missing resource also ends in the catch.
			for(int a=0;a<lines.size();a+=3) {
				melodies.add(new ValueLabel((String) lines.get(a)
						,Integer.parseInt((String) lines.get(a+1)),
						(String) lines.get(a+2)));
				nameList.insertLetterHeader(nameList.getItemCount(), ((String) lines.get(a)).charAt(0));
			}
			
			while(lines.size()>0)lines.remove(0);
			
			is.close();
		}catch(final Exception e) {
			e.printStackTrace();
		}
		
		
		panel.updateUI();
	}
	@Override public final void mouseClicked(MouseEvent arg0) {  }
	@Override public final void mousePressed(MouseEvent arg0) {  }
	@Override public final void mouseReleased(MouseEvent evt) {
		if(evt.getSource()==playButton) {
			// Takes the same path as activating the selected item; a null selection returns
			// without any change.
			onActivated(noteList,noteList.getSelected());
		}
		else if(evt.getSource()==closeButton)setVisible(false);
		else if(evt.getSource()==openButton) {
			setVisible(false);
			// ComposerDialog is created on first use and shown after this dialog is hidden.
			if(ComposerDialog.instance==null)ComposerDialog.instance=new ComposerDialog();
			ComposerDialog.instance.showDialog();
		}
	}
	@Override public final void mouseEntered(MouseEvent arg0) {  }
	@Override public final void mouseExited(MouseEvent arg0) {  }
	@Override
	public final void onSelected(final ItemList list,final HueLabel label) {
		if(list==nameList) {
			noteList.clearItems();
			// A null label leaves noteList empty.
			if(label==null)return;
			Iterator i=melodies.iterator();
			ValueLabel a;
			while(i.hasNext()) {
				if((a=(ValueLabel) i.next()).getLabel().startsWith(label.getLabel()))
					noteList.insertItem(noteList.getItemCount(), a);
			}
			noteList.refresh();
		}
		else if(list==noteList) {
			playButton.setEnabled(!(label==null));
		}
	}
	@Override
	public final void onActivated(final ItemList list,final HueLabel label) {
		if(list==noteList) {
			if(label==null)return;
			boolean result=true;
			final String originalText=((ValueLabel)label).text;
			final int tempo=((ValueLabel)label).number;
			final String text=originalText.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
			final String notes[]=text.split(" ");
			
			// SoundDialog.instance must already exist; the parsed notes are appended after this
			// sync.
			SoundDialog.instance.syncNoteCount();
			
			String a;
			int number,nextStart,endTime;
			double startTime;
			// Each space-separated token is a duration, a pitch and then an octave digit. Example:
			// "4#c2" gives duration 4 (250), "#c" (value 1) and octave digit 2 (column 6), and
			// ends exactly at length 4. Empty tokens from repeated spaces are skipped.
			for(int b=0;b<notes.length;b++) {
				if(notes[b].length()==0)continue;
				// Dotted and two-digit prefixes are tested before their shorter forms because
				// startsWith("1") would also match "16" and "1.". A dot adds half again: 4 gives
				// 250 and 4. gives 375.
				if(notes[b].startsWith("32.")) {
					nextStart=3;
					startTime=47d;
				}else if(notes[b].startsWith("32")){
					nextStart=2;
					startTime=31d;
				}else if(notes[b].startsWith("16.")){
					nextStart=3;
					startTime=94d;
				}else if(notes[b].startsWith("16")) {
					nextStart=2;
					startTime=62d;
				}else if(notes[b].startsWith("8.")) {
					nextStart=2;
					startTime=187d;
				}else if(notes[b].startsWith("8")) {
					nextStart=1;
					startTime=125d;
				}else if(notes[b].startsWith("4.")) {
					nextStart=2;
					startTime=375d;
				}else if(notes[b].startsWith("4")) {
					nextStart=1;
					startTime=250d;
				}else if(notes[b].startsWith("2.")) {
					nextStart=2;
					startTime=750d;
				}else if(notes[b].startsWith("2")) {
					nextStart=1;
					startTime=500d;
				}else if(notes[b].startsWith("1.")) {
					nextStart=2;
					startTime=1500d;
				}else if(notes[b].startsWith("1")) {
					nextStart=1;
					startTime=1000d;
				}else {
					// On any parse failure the loop stops. Notes already added to SoundDialog stay
					// there, finish is skipped and this dialog stays open.
					result=false;
					break;
				}
				
				// Pitch letters map to row values counted from c (c is 0, b is 11). A '#' form
				// exists only for a, c, d, f and g. "-" marks a rest, which takes no octave digit.
				if(notes[b].startsWith("a",nextStart)) {
					a="9";
					nextStart++;
				}else if(notes[b].startsWith("#a",nextStart)) {
					a="10";
					nextStart+=2;
				}else if(notes[b].startsWith("b",nextStart)) {
					a="11";
					nextStart++;
				}else if(notes[b].startsWith("c",nextStart)) {
					a="0";
					nextStart++;
				}else if(notes[b].startsWith("#c",nextStart)) {
					a="1";
					nextStart+=2;
				}else if(notes[b].startsWith("d",nextStart)) {
					a="2";
					nextStart++;
				}else if(notes[b].startsWith("#d",nextStart)) {
					a="3";
					nextStart+=2;
				}else if(notes[b].startsWith("e",nextStart)) {
					a="4";
					nextStart++;
				}else if(notes[b].startsWith("f",nextStart)) {
					a="5";
					nextStart++;
				}else if(notes[b].startsWith("#f",nextStart)) {
					a="6";
					nextStart+=2;
				}else if(notes[b].startsWith("g",nextStart)) {
					a="7";
					nextStart++;
				}else if(notes[b].startsWith("#g",nextStart)) {
					a="8";
					nextStart+=2;
				}else if(notes[b].startsWith("-",nextStart)) {
					a="-1";
					nextStart++;
				}else {
					result=false;
					break;
				}
				if(a.compareTo("-1")!=0){
					// Octave digits 0 to 4 select noteFrequencies columns 4 to 8.
					if(notes[b].startsWith("0",nextStart)) {
						number=4;
					}else if(notes[b].startsWith("1",nextStart)) {
						number=5;
					}else if(notes[b].startsWith("2",nextStart)) {
						number=6;
					}else if(notes[b].startsWith("3",nextStart)) {
						number=7;
					}else if(notes[b].startsWith("4",nextStart)) {
						number=8;
					}else {
						result=false;
						break;
					}
					nextStart++;
				}
				else number=-1;
				
				// Any trailing characters, as in "4c2x", make the token fail.
				if(nextStart!=notes[b].length()) {
					result=false;
					break;
				}
				
				//add the frequency and value to the list
				if(a.compareTo("-1")!=0 && number!=-1) {
					// Length scales by 225/tempo and rounds. With tempo 100, "4c2" gives
					// 2.25*250=562.5, stored as 563, with frequency frequencies[0][6].
					SoundDialog.instance.addNote(Integer.toString(SoundDialog.noteFrequencies[Integer.parseInt(a)][number]),Integer.toString((int)(((225d/tempo)*startTime)+.5)));
				}
				else {
					// A rest is stored with frequency "0". Example: "8-" at tempo 150 gives
					// 1.5*125 = 187.5, stored as 188.
					SoundDialog.instance.addNote("0",Integer.toString((int)(((225d/tempo)*startTime)+.5)));
				}
			}
			//the input string ended, close the dialog
			if(result) {
				SoundDialog.instance.finish();
				SoundDialog.instance.melody.relayout();
				setVisible(false);
			}
		}
	}
}
