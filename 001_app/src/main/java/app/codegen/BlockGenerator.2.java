package app.codegen;

import app.dialogs2.MessageDialog;

import app.robot.Obstacle;
import app.robot.RobotListPanel;
import app.robot.RobotView;
import app.robot.SimulationPanel;
import app.robot.SimulationPlayer;

import app.ticker.TickListener;

import app.ui.DiagramBlock;

import net.PacketHandler;

import valneLor.EditorLayout;
import valneLor.ProgramCanvas;
import valneLor.Principal;

import resources.ThemeDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;

public class BlockGenerator {

	public static String trackDirectory;
	public static String imageDirectory;
	private static TickListener tickListener;
	public static boolean optionEnabled;
	private static boolean configLoaded;
	public static int serverPort;
	private static PacketHandler packetHandler;
	public static String configText;
	
	public static boolean newTrack() {
		EditorLayout.runGarbageCollection();
		if (SimulationPanel.instance.scene.savedState != SimulationPanel.instance.scene.currentState) {
			byte r;
			// A result of 5 saves first and aborts if saving fails. 3 aborts. Any other result
			// discards the changes.
			if ((r = MessageDialog.showWithType(Language.translate("_Deseas guardar la pista antes de crear una_"), (byte) 4)) == 5) {
				if (!saveTrack())
					return false;
			} else if (r == 3) {
				return false;
			}
		}
		EditorLayout.runGarbageCollection();
		// One run covering all 3000*3000 pixels in a single color, the same color used to fill the
		// image below.
		SimulationPanel.instance.scene.trackRuns = new int[2];
		SimulationPanel.instance.scene.trackRuns[0] = -328966;
		SimulationPanel.instance.scene.trackRuns[1] = 3000 * 3000;
		Graphics g;
		(g = SimulationPanel.instance.scene.trackImage.getGraphics()).setColor(new Color(SimulationPanel.instance.scene.trackRuns[0]));
		g.fillRect(0, 0, 3000, 3000);
		
		// The overlay is cleared separately because it is not part of the track image.
		SimulationPanel.instance.scene.overlayGraphics.clearRect(0, 0, SimulationPanel.instance.scene.overlayImage.getWidth(), SimulationPanel.instance.scene.overlayImage.getHeight());
		
		EditorLayout.runGarbageCollection();
		SimulationPanel.instance.scene.currentState = 0;
		SimulationPanel.instance.truncateHistory(0);
		SimulationPanel.instance.scene.resetScene();
		SimulationPanel.instance.scene.savedState = SimulationPanel.instance.scene.currentState;
		SimulationPanel.instance.scene.filePath = "";
		EditorLayout.runGarbageCollection();
		updateSimulationTitle();
		SimulationPanel.instance.workspace.repaint();
		EditorLayout.runGarbageCollection();
		return true;
	}
	
	public static boolean loadTrack(String path) {
		int i, j, t, w, c;
		try {
			//Pista
			SimulationPanel.instance.scene.filePath = path;
			FileInputStream fis = new FileInputStream(SimulationPanel.instance.scene.filePath);
			DataInputStream dis = new DataInputStream(fis);
			if (dis.readByte() != 'P') {
				fis.close();
				throw new Exception();
			}
			dis.readInt(); //Version
			i = 0; //Pixel numero i+1
			// Track file layout: byte 'P', an int version that is read but ignored, then (color,
			// count) run pairs over the 3000x3000 image in row-major order. Reading stops once
			// 9,000,000 pixels are filled or a count of -1 appears.
			while (i < 3000 * 3000) {
				c = dis.readInt();
				j = dis.readInt();
				if (j == -1) {
					break;
				}
				for (;j > 0; i++, j--) {
					SimulationPanel.instance.scene.trackImage.setRGB((i%3000), i/3000, c);
				}
			}
			//Robots
			try {
				t = dis.readInt(); //Cantidad de robots
				// Keeps robot 0 and removes the rest from both the scene and the list panel, so
				// both stay aligned by index.
				while (SimulationPanel.instance.scene.robots.size() > 1) {
					SimulationPanel.instance.scene.removeRobot(SimulationPanel.instance.scene.robots.get(1));
					RobotListPanel.instance.removeRobot(1);
				}
				for (i = 0; i < t; i++) {
					RobotView robot;
					if (i < SimulationPanel.instance.scene.robots.size()) {
						robot = SimulationPanel.instance.scene.robots.get(i);
						// Java evaluates arguments left to right, so the three reads take x, y and
						// heading in file order; reordering them here or in createRobot would swap
						// the fields.
						robot.moveTo(dis.readDouble(), dis.readDouble(), dis.readDouble());
						robot.updateTrail();
					} else {
						robot = SimulationPanel.instance.scene.createRobot(dis.readDouble(), dis.readDouble(), dis.readDouble());
						RobotListPanel.instance.addRobot(robot);
					}
					// Packed byte: high nibble is the icon index, bits 1-2 the status light, bit 0
					// the gripper flag. This must mirror the writer in saveTrack.
					final byte val = dis.readByte();
					robot.setIconIndex((val&0xF0)>>>4);
					robot.statusLight = (byte)((val&6)>>>1);
					robot.hasGripper = (val&1) != 0;
					robot.updateLocation();
					
					// The add button is disabled once four robots exist.
					if (SimulationPanel.instance.scene.robots.size() >= 4) {
						SimulationPanel.instance.addRobotButton.setEnabled(false);
					}
				}
				//Obstaculos
				w = dis.readInt(); //Cantidad de obstaculos
				SimulationPanel.instance.scene.clearObstacles();
				for (i = 0; i < w; i++) {
					SimulationPanel.instance.scene.addObstacle(dis.readDouble(), dis.readDouble(), dis.readDouble());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			SimulationPanel.instance.updateRobotCountIcon();
			SimulationPanel.instance.scene.repaint();
			//Cerrar archivo
			dis.close();
			fis.close();
		} catch (Exception e) {
			// Any failure leaves the image partly overwritten, so the track is reset to empty.
			// This also clears filePath, which was set before the file was opened.
			newTrack();
			MessageDialog.showWithTitle(Language.translate("Error"), Language.translate("ERROR: No se pudo abrir la pista."));
			return false;
		}
		// The loaded track becomes the only history entry and counts as saved, so undo cannot go
		// back past it.
		SimulationPanel.instance.scene.pushHistory();
		SimulationPanel.instance.scene.currentState = 0;
		SimulationPanel.instance.truncateHistory(0);
		SimulationPanel.instance.scene.savedState = SimulationPanel.instance.scene.currentState;
		updateSimulationTitle();
		SimulationPanel.instance.scene.overlayGraphics.clearRect(0, 0, SimulationPanel.instance.scene.overlayImage.getWidth(), SimulationPanel.instance.scene.overlayImage.getHeight());
		SimulationPanel.instance.workspace.repaint();
		return true;
	}
	
	public static boolean confirmDiscard() {
		if (SimulationPanel.instance.scene.savedState != SimulationPanel.instance.scene.currentState) {
			byte r;
			if ((r = MessageDialog.showWithType(Language.translate("_Deseas guardar la pista antes de abrir otra_"), (byte) 4)) == 5) {
				if (!saveTrack())
					return false;
			} else if (r == 3) {
				return false;
			}
		}
		return true;
	}
	
	public static boolean saveTrack() {
		if (SimulationPanel.instance.scene.filePath.equals("")) {
			return saveTrackAs();
		} else {
			try {
				//Guardar pista
				FileOutputStream fos = new FileOutputStream(SimulationPanel.instance.scene.filePath);
				DataOutputStream dos = new DataOutputStream(fos);
				int c = SimulationPanel.instance.scene.trackImage.getRGB(0, 0);
				int i = 0;
				dos.writeByte('P');
				dos.writeInt(100);
				// Run-length encoding: c starts as pixel (0,0) with count 0, so that pixel counts
				// itself. Rows A A B write (A,2) here and (B,1) after the loop. No -1 terminator
				// is written, so the reader stops on the pixel total.
				for (int y = 0; y < 3000; y++) {
					for (int x = 0; x < 3000; x++) {
						int rgb = SimulationPanel.instance.scene.trackImage.getRGB(x, y);
						if (rgb == c) {
							i++;
						} else {
							dos.writeInt(c);
							dos.writeInt(i);
							i = 1;
							c = rgb;
						}
					}
				}
				//Guardar ultimo grupo
				dos.writeInt(c);
				dos.writeInt(i);
				
				//Guardar robots
				Iterator<RobotView> it = SimulationPanel.instance.scene.robots.iterator();
				dos.writeInt(SimulationPanel.instance.scene.robots.size());
				while (it.hasNext()) {
					final RobotView robot = it.next();
					dos.writeDouble(robot.posX);
					dos.writeDouble(robot.posY);
					dos.writeDouble(robot.heading);
					final int s = robot.iconIndex, l = robot.statusLight;
					dos.writeByte((s<<4)|(l<<1)|(robot.hasGripper?1:0));
				}
				
				//Guardar obstaculos
				Iterator<Obstacle> it2 = SimulationPanel.instance.scene.obstacles.iterator();
				dos.writeInt(SimulationPanel.instance.scene.obstacles.size());
				while(it2.hasNext()) {
					final Obstacle o = it2.next();
					dos.writeDouble(o.posX);
					dos.writeDouble(o.posY);
					dos.writeDouble(o.radius);
				}
				
				//Cerrar archivo
				dos.close();
				fos.close();
			} catch (Exception e) {
				MessageDialog.showWithTitle(Language.translate("Error"), Language.translate("ERROR: No se pudo guardar la pista."));
				return false;
			}
		}
		// Reached only after a successful write. A failed save leaves the track marked as changed.
		SimulationPanel.instance.scene.savedState = SimulationPanel.instance.scene.currentState;
		updateSimulationTitle();
		return true;
	}
	
	public static boolean saveTrackAs() {
		JFileChooser fileChooser = new JFileChooser(trackDirectory);
		fileChooser.setFileFilter(new ExtensionFileFilter("Pistas para ROBI", "pista"));
		fileChooser.setAcceptAllFileFilterUsed(false);
		fileChooser.setSelectedFile(new File(SimulationPanel.instance.scene.filePath));
		if (fileChooser.showDialog(SimulationPanel.instance.frame, Language.translate("Guardar")) == JFileChooser.APPROVE_OPTION) {
			trackDirectory = fileChooser.getCurrentDirectory().getAbsolutePath();
			String sel = fileChooser.getSelectedFile().getAbsolutePath();
			//Comprobar extensión
			if (!ExtensionFileFilter.hasExtension(sel, ((ExtensionFileFilter)fileChooser.getFileFilter()).extensions)) {
				sel += "." + ((ExtensionFileFilter)fileChooser.getFileFilter()).extensions;
			}
			File f = new File(sel);
			//Preguntar si el archivo ya existe
			if (f.exists()) {
				// A result of 4 keeps the existing file and cancels the save.
				if (MessageDialog.showWithType(Language.translate("El archivo ya existe. _Desea reemplazarlo_"), (byte) 3) == 4) {
					return false;
				}
			}
			
			// The old path is restored if saving fails, so a failed save-as does not retarget
			// later plain saves.
			String tmp = SimulationPanel.instance.scene.filePath;
			SimulationPanel.instance.scene.filePath = sel;
			if (saveTrack()) {
				return true;
			} else {
				SimulationPanel.instance.scene.filePath = tmp;
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * 
	 * @param fn > Ruta al archivo
	 * @return true si se cargó correctamente el archivo
	 */
	public static boolean openFile(String fn) {
		File file = new File(fn);
		if (file.isDirectory() || !file.exists())
			return false;
		if ((new ExtensionFileFilter("", "robix|robi")).accept(file) && EditorLayout.openFileButton.isEnabled()) {
			// Program files are refused while the main robot has a simThread.
			if (SimulationPanel.mainRobot != null && SimulationPanel.mainRobot.simThread != null) {
				return false;
			}
			if (confirmOpen()) {
				if (openProgram(fn)) {
					generateCode();
					return true;
				}
			}
		} else
		if ((new ExtensionFileFilter("", "pista")).accept(file)) {
			// With no simulation panel yet, the file is stored as pending and the panel is shown.
			// This path returns false.
			if (SimulationPanel.instance == null) {
				SimulationPanel.pendingFile = fn;
				SimulationPanel.requestShow();
			} else if (SimulationPanel.instance.openButton.isEnabled()) {
				if (confirmDiscard()) {
					if (loadTrack(fn)) {
						SimulationPanel.pendingFile = null;
						SimulationPanel.requestShow();
						return true;
					}
				}
			}
		} else
		if ((new ExtensionFileFilter("", "robi_rep")).accept(file)) {
			if (SimulationPanel.instance != null)
				SimulationPlayer.loadFile(fn);
		}
		return false;
	}
	
	public static boolean importImage() {
		FileChooser fileChooser = new FileChooser(imageDirectory);
		String exts[] = ImageIO.getReaderFileSuffixes();
		String allExts = new String(exts[0]);
		for (int i = 1; i < exts.length; i++) {
			allExts += "|" + exts[i];
		}
		fileChooser.setFileFilter(new ExtensionFileFilter("Todos los archivos de imagen", allExts));
		for (int i = 0; i < exts.length; i++) {
			fileChooser.addChoosableFileFilter(new ExtensionFileFilter(Language.translate("Imagen") + " " + exts[i].toUpperCase(), exts[i]));
		}
		fileChooser.setAcceptAllFileFilterUsed(false);
		if (fileChooser.showDialog(SimulationPanel.instance.frame, Language.translate("Importar")) == JFileChooser.APPROVE_OPTION) {
			imageDirectory = fileChooser.getCurrentDirectory().getAbsolutePath();
			try {
				BufferedImage pista = SimulationPanel.instance.scene.trackImage;
				Graphics g = pista.getGraphics();
				String sel = fileChooser.getSelectedFile().getAbsolutePath();
				BufferedImage img = ImageIO.read(new File(sel));
				// ImageIO.read returns null when no reader accepts the file. Throwing here sends
				// that case to the same error path as a read failure.
				if (img == null) {
					throw new IOException();
				}
				float zoom;
				// Uses the smaller of the two scale ratios, so the whole image fits and is
				// centered. A 1500x1000 image gives ratios 2.0 (width) and 3.0 (height), so zoom
				// is 2.0. It is drawn 3000x2000 at y offset 500.
				if (pista.getHeight() / (float)img.getHeight() > pista.getWidth() / (float)img.getWidth()) {
					zoom = pista.getWidth() / (float)img.getWidth();
				} else {
					zoom = pista.getHeight() / (float)img.getHeight();
				}
				int width  = (int)(img.getWidth() *zoom + 0.5);
				int height = (int)(img.getHeight()*zoom + 0.5);
				g.drawImage(img, (pista.getWidth()-width)/2, (pista.getHeight()-height)/2, width, height, null);
			} catch (IOException e) {
				newTrack();
				MessageDialog.showWithTitle(Language.translate("Error"), Language.translate("ERROR: No se pudo abrir el archivo."));
				return false;
			}
		} else {
			return false;
		}
		SimulationPanel.instance.scene.pushHistory();
		updateSimulationTitle();
		SimulationPanel.instance.workspace.repaint();
		return true;
	}
	
	public static boolean exportImage() {
		FileChooser fileChooser = new FileChooser(imageDirectory);
		String exts[] = ImageIO.getReaderFileSuffixes();
		for (String ext : exts) {
			fileChooser.addChoosableFileFilter(new ExtensionFileFilter(Language.translate("Imagen") + " " + ext.toUpperCase(), ext));
		}
		fileChooser.setAcceptAllFileFilterUsed(false);
		if (fileChooser.showDialog(Principal.instance.frame, Language.translate("Guardar")) == JFileChooser.APPROVE_OPTION) {
			imageDirectory = fileChooser.getCurrentDirectory().getAbsolutePath();
			String sel = fileChooser.getSelectedFile().getAbsolutePath();
			//Comprobar extensión
			if (!ExtensionFileFilter.hasExtension(sel, ((ExtensionFileFilter)fileChooser.getFileFilter()).extensions)) {
				sel += "." + ((ExtensionFileFilter)fileChooser.getFileFilter()).extensions;
			}
			File f = new File(sel);
			//Preguntar si el archivo ya existe
			if (f.exists()) {
				if (MessageDialog.showWithType(Language.translate("El archivo ya existe. _Desea reemplazarlo_"), (byte) 3) == 4) {
					return false;
				}
			}
			
			//Determinar los límites del diagrama
			int minX = ProgramCanvas.getStartBlock().getX();
			int maxX = ProgramCanvas.getStartBlock().getX()+ProgramCanvas.getStartBlock().getWidth();
			int minY = ProgramCanvas.getStartBlock().getY();
			int maxY = ProgramCanvas.getStartBlock().getY()+ProgramCanvas.getStartBlock().getHeight();
			for (Component c : ProgramCanvas.instance.getComponents()) {
				if (!(c instanceof DiagramBlock)) continue;
				if (c.getX() < minX) minX = c.getX();
				if (c.getX() + c.getWidth() > maxX) maxX = c.getX() + c.getWidth();
				if (c.getY() < minY) minY = c.getY();
				if (c.getY() + c.getHeight() > maxY) maxY = c.getY() + c.getHeight();
			}
			
			//Dibujar la imagen
			Graphics g;
			BufferedImage img = EditorLayout.createCompatibleImage2(maxX-minX, maxY-minY);
			(g = img.getGraphics()).setColor(ThemeDialog.backgroundTint);
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			for (Component c : ProgramCanvas.instance.getComponents()) {
				if (!(c instanceof DiagramBlock)) continue;
				((DiagramBlock)c).paintBaseWires(img.getGraphics(), c.getX() - minX, c.getY() - minY);
			}
			try {
				ImageIO.write(img, ((ExtensionFileFilter)fileChooser.getFileFilter()).extensions, new File(sel));
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
		return true;
	}
	
	private static String getConfigPath() {
		String path;
		path =
			System.getProperty("user.home") + File.separator + "makerlab" + File.separator + "robisoft" +
			File.separator + Integer.toString(6) + ".xx" + File.separator;
		(new File(path)).mkdirs();
		return path + "config.xml";
	}
	
	private static String readAttribute(String tag, String attr) {
		int att, pos1, pos2;
		// Matches the first "attr=" anywhere in the tag. The value ends at the next space or '>',
		// with no quote handling. For "<x a=5 b=6>" and "a" this returns "5".
		if ((att = tag.indexOf(attr + "=")) == -1) //Atributo
			return null;
		pos1 = att + (attr.length() + 1);
		if ((pos2 = tag.indexOf(" ", pos1)) == -1)
			pos2 = tag.indexOf(">", pos1);
		if (pos2 == -1) //Fin del valor
			return null;
		return tag.substring(pos1, pos2);
	}
	
	private static String readElement(String line, String initialTag) {
		try {
			int init, pos1, pos2;
			String s = null;
			// Returns null when the opening tag is absent. The closing tag must be on the same
			// line, or this throws. For "<r>12</r>" and tag "r", pos1 skips "<r>" and the result
			// is "12".
			if ((init = line.indexOf("<" + initialTag + ">")) != -1) {
				pos1 = init + initialTag.length() + 2;
				if ((pos2 = line.indexOf("</" + initialTag + ">", pos1)) >= pos1) {
					s = line.substring(pos1, pos2);
				} else {
					throw new Exception("Formato no válido");
				}
			}
			return s;
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}
	
	@SuppressWarnings("unused")
	private static String readText(BufferedReader br) {
		try {
			String line, s;
			String text = null;
			while ((line = br.readLine()) != null) {
				if (line.indexOf("</texto>") != -1) {
					// Returns null if no <t> came before the closing tag.
					return text;
				}
				if ((s = BlockGenerator.readElement(line, "t")) != null) {
					// The value must be wrapped in double quotes, which are stripped. An empty
					// element makes charAt throw. A later <t> line overrides an earlier one.
					if (s.charAt(0) != '"') {
						throw new Exception("Formato no válido");
					}
					if (s.charAt(s.length() - 1) != '"') {
						throw new Exception("Formato no válido");
					}
					text = s.substring(1, s.length() - 1);
				}
			}
			throw new Exception("Formato no válido");
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}
	
	@SuppressWarnings("unused")
	private static int readPort(BufferedReader br) {
		try {
			String line, s;
			int port = 0;
			while ((line = br.readLine()) != null) {
				if (line.indexOf("</puerto>") != -1) {
					// Checked again at the closing tag, so a block with no <p> keeps 0 and fails.
					if (port < 10000 || port > 20000) {
						throw new Exception("Valor no válido");
					}
					return port;
				}
				if ((s = BlockGenerator.readElement(line, "p")) != null) {
					if (!EditorLayout.isIntInRange(s, 10000, 20000)) {
						throw new Exception("Valor no válido");
					}
					port = Integer.parseInt(s);
				}
			}
			throw new Exception("Formato no válido");
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}
	
	private static Color readColor(BufferedReader br, Color color) {
		try {
			// Channels missing from the block keep the given color's values. Each channel present
			// must be 0-255.
			int r = color.getRed();
			int g = color.getGreen();
			int b = color.getBlue();
			int a = color.getAlpha();
			String line, s;
			while ((line = br.readLine()) != null) {
				if (line.indexOf("</color>") != -1) {
					return new Color(r, g, b, a);
				}
				if ((s = BlockGenerator.readElement(line, "r")) != null) {
					if (!EditorLayout.isIntInRange(s, 0, 255)) {
						throw new Exception("Valor no válido");
					}
					r = Integer.parseInt(s);
				} else if ((s = BlockGenerator.readElement(line, "g")) != null) {
					if (!EditorLayout.isIntInRange(s, 0, 255)) {
						throw new Exception("Valor no válido");
					}
					g = Integer.parseInt(s);
				} else if ((s = BlockGenerator.readElement(line, "b")) != null) {
					if (!EditorLayout.isIntInRange(s, 0, 255)) {
						throw new Exception("Valor no válido");
					}
					b = Integer.parseInt(s);
				} else if ((s = BlockGenerator.readElement(line, "a")) != null) {
					if (!EditorLayout.isIntInRange(s, 0, 255)) {
						throw new Exception("Valor no válido");
					}
					a = Integer.parseInt(s);
				}
			}
			// Unlike the other readers, reaching the end of input returns the color instead of
			// throwing.
			return new Color(r, g, b, a);
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}
	
	private static void skipToEndTag(BufferedReader br, String tag) {
		try {
			String line;
			while ((line = br.readLine()) != null) {
				// Consumes lines up to and including the one holding the closing tag. Throws if
				// input ends first.
				if (line.indexOf("</" + tag + ">") != -1) {
					return;
				}
			}
			throw new Exception("Formato no válido");
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}
	
}
