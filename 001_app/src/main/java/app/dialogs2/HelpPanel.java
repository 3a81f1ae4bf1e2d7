/*
 * Shows a help popup: an undecorated always-on-top JDialog holding a pale yellow panel with a
 * title label and a read-only body filled from a text resource. showHelp opens it and a 20 ms
 * Swing Timer grows its height step by step; losing focus, or a mouse release on the panel or
 * body, starts the same timer in closing mode to shrink and then hide it. The closing flag and
 * scrollHeight are the state shared between these entry points and actionPerformed.
 */
package app.dialogs2;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.Timer;

import valneLor.EditorLayout;

final class HelpPanel extends JPanel implements ActionListener,FocusListener,MouseListener{

	private JDialog	dialog;
	private	JLabel		title;
	private JTextPane	body;
	private	JScrollPane	scroll;
	/**
	 * Tells actionPerformed which way to animate; it is set before each timer start.
	 */
	private boolean		closing;
	private Timer		animTimer;
	private int				scrollHeight=0;
		
	public HelpPanel(Window parent){
		setBackground(new Color(255,255,200));
		setPreferredSize(new Dimension(EditorLayout.scaleToScreen(500), EditorLayout.scaleToScreen(500)));
		addMouseListener(this);
		setLayout(null);
	
		title=new JLabel();
		title.setFont(EditorLayout.loadScaledFont("Comfortaa", Font.BOLD, 20));
		title.setText("");
		EditorLayout.setScaledBounds(title, 10, 10, 480, 30);
		add(title);
		
		body=new JTextPane();
		body.setFont(EditorLayout.loadScaledFont("Comfortaa", Font.ITALIC, 18));
		body.setEditable(false);
		body.setBackground(getBackground());
		body.setFocusable(false);
		body.addMouseListener(this);
		
		body.setText("");
		scroll=new JScrollPane(body);
		EditorLayout.setScaledBounds(scroll, 10, 40, 480, 450);
		add(scroll);
		
		// Each tick changes the height by 30 units, so opening from 0 reaches the 500 cap on the
		// 17th tick, about 340 ms.
		animTimer=new Timer(20,this);
		
		dialog=new JDialog(parent);
		dialog.setUndecorated(true);
		dialog.setAlwaysOnTop(true);
		dialog.addFocusListener(this);
		dialog.add(this);
		dialog.setVisible(false);
	}
	
	public final void showHelp(){
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
		// The popup needs focus so that a later focusLost, such as a click elsewhere, can close
		// it.
		dialog.requestFocus();
		// scrollHeight is not reset, so reopening during a shrink resumes growing from the current
		// height.
		closing=false;
		animTimer.start();
	}

	private void hideHelp(){
		closing=true;
		animTimer.start();
	}

	/**
	 * The first line becomes the title and the remaining lines the body, joined with newlines. A
	 * missing resource or read error only prints a stack trace and leaves the previous text.
	 */
	public final void loadHelp(String fileName){
		InputStreamReader isr;
		BufferedReader br;
		String s;
		try{
			isr=new InputStreamReader(getClass().getResourceAsStream(app.codegen.Language.resourcePath("/Ayuda/"+fileName+".txt")),"ISO-8859-1");
			br=new BufferedReader(isr);
			title.setText(br.readLine());
				
			s=br.readLine();
			if(s!=null){
				body.setText(s);
				while((s=br.readLine())!=null){
					body.setText(body.getText()+"\n"+s);
				}
			}
			br.close();
		}catch(Exception e){
		   e.printStackTrace();
		}
	}
	
	// FocusListener
	public final void focusGained(FocusEvent e){}
	public final void focusLost(FocusEvent e){hideHelp();}
	
	// MouseListener
	public final void mouseClicked(MouseEvent e) {}
	public final void mousePressed(MouseEvent e) {}
	public final void mouseReleased(MouseEvent e) {hideHelp();}
	public final void mouseEntered(MouseEvent e) {}
	public final void mouseExited(MouseEvent e) {}
	 
	// ActionListener
	public final void actionPerformed(ActionEvent e){
		if(closing){
			scrollHeight-=30;
			
			if(scrollHeight<0) 
				scrollHeight=0;
			
			if(scrollHeight>0){
				setPreferredSize(new Dimension(EditorLayout.scaleToScreen(500), EditorLayout.scaleToScreen(scrollHeight)));
				dialog.pack();
				dialog.setLocationRelativeTo(null);
			}else{
				dialog.setVisible(false);
				animTimer.stop();
			}
		}else{
			scrollHeight+=30;
			
			if(scrollHeight>500)
				scrollHeight=500;
			
			setPreferredSize(new Dimension(EditorLayout.scaleToScreen(500), EditorLayout.scaleToScreen(scrollHeight)));
			dialog.pack();
			dialog.setLocationRelativeTo(null);
			
			if(scrollHeight==500){
				animTimer.stop();
				System.out.println();
			}
		}
	}
}
