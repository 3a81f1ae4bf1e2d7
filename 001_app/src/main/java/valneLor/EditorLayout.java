/*
 * Builds the editor's main window at startup and then serves as a shared static toolkit for the
 * rest of the program. initializeWindow runs once: it detects the platform and screen scale,
 * creates the panels, tool buttons, toolbar cards, cursors, icons, theme dialog, control panel and
 * languages while advancing a splash screen, then lays out the panels and starts background
 * services. The editing helpers work on ProgramCanvas's parallel per-program arrays (opcodes,
 * labels, extras, variable names) through ProgramCanvas.currentProgram, shifting entries inside a
 * 980-slot buffer and snapshotting into up to ten program slots before deletions. The remaining
 * helpers resolve variable names to ids, validate numbers, load fonts and convert sizes with
 * screenScale, which initializeWindow must set before any scaling call.
 */
package valneLor;

import melody.PopupPanel;
import melody.SlidingPanel;
import melody.HelpButton;
import melody.PopupMenu;
import melody.CardStrip;
import melody.ToolButton;
import melody.Card;

import app.codegen.BlockGenerator;
import app.codegen.Language;
import app.dialogs.ToolAccessDialog;
import app.remote.RemoteFileClient;
import app.robot.Game;
import app.ui.ImageButton;
import app.ui.ImagePanel;
import resources.ThemeDialog;
import app.ticker.TickListener;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

// Central GUI setup for the editor.
// All static fields reference the visual components on the main window;
// the static methods handle startup, program editing helpers, variable
// lookup and screen scaling.
public class EditorLayout {

 //Heights

 private static final int STATUS_LABEL_HEIGHT=13;

 // Screen and window geometry
 public static Dimension screenSize;
 /**
  * Set by initializeWindow from the local graphics environment.
  */
 public static Rectangle maximumWindowBounds;
 /**
  * 1.0 on screens at least 900 pixels tall, otherwise height/900, so a 720-pixel screen gives 0.8;
  * every scaleToScreen call multiplies by this.
  */
 public static float screenScale;

 //Sensors

 public static CardStrip leftPanel,rightPanel;

 //PopupMenu

 public static PopupMenu languageSelector;

 //SlidingPanel

 public static SlidingPanel diagramPanel;

 /**
  * Holds the battery indicator, status label and the simulate and program buttons.
  */
 public static PopupPanel controlPanel;

 // Design tools
 public static ToolButton actionTool,conditionTool,whileTool,forTool,doUntilTool,flowTool;
 /**
  * Holds a HelpButton, unlike the other tool fields.
  */
 public static ToolButton functionTool;

 // Main toolbar buttons
 public static Card newFileButton,openFileButton,saveFileButton,saveAsButton,captureDiagramButton;
 public static Card cutButton,copyButton,pasteButton,undoButton,redoButton,commentButton,resetLayoutButton;
 public static Card themeButton,memoryButton,codeButton,flagButton,settingsButton;

 /**
  * Both report mouse events to Principal.instance; programButton starts disabled.
  */
 public static ImageButton programButton, simulateButton;

 /**
  * Starts hidden.
  */
 public static ImagePanel batteryIndicator;

 // Custom cursors
 public static Cursor[] cursors;

 /**
  * Reset to 0 by initializeWindow.
  */
 public static byte selectedToolMode;

 // Status label text
 public static JLabel statusLabel;
 /**
  * Starts as an empty string after initializeWindow.
  */
 public static String statusText;
 // Path of the open program file, "" while it has none
 public static String filePath = "";

 // Convenience image icons
 public static ImageIcon acceptIcon,cancelIcon,helpIcon,robiIcon;

 // 0/1 Windows, 2/3 Mac, 4/5 other systems; the odd value marks a 64-bit architecture
 public static int platform;

 /**
  * Matches substrings in a fixed order, so a name containing "win" counts as Windows before "mac"
  * is tested; missing properties fall back to "win" and "x86", giving 0. For example "Mac OS X"
  * with arch "aarch64" gives 3, because the arch contains "64".
  */
 public static void detectPlatform() {
  String osName=System.getProperty("os.name","win").toLowerCase();
  String arch=System.getProperty("os.arch","x86");
  boolean is64bit=arch.indexOf("64")!=-1;
  if(osName.indexOf("win")!=-1) platform=is64bit?1:0;
  else if(osName.indexOf("mac")!=-1) platform=is64bit?3:2;
  else platform=is64bit?5:4;
 }

 /**
  * Order matters here: screenScale must be set before the scaleToScreen calls for the status
  * label, and ProgramCanvas.instance must exist before the card strips that receive it;
  * Principal.instance must already be created.
  */
 public static void initializeWindow() {

  detectPlatform();

  // Whole screen size, taskbar included; only its height feeds screenScale.
  screenSize=Toolkit.getDefaultToolkit().getScreenSize();

  screenScale=1.0f;
  // For example a height of 768 gives 768/900 = 0.853; screens of 900 pixels or more are never
  // scaled up.
  if(EditorLayout.screenSize.height<900)
   screenScale=EditorLayout.screenSize.height/900.0f;

  // Usable screen area (excludes taskbar etc.)
  maximumWindowBounds=GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();

  // Show splash screen early, while model/resources load
  SplashScreen splash=new SplashScreen();

  // Cleared so the language choice below falls back to Spanish unless loadAllSettings sets a name
  // first.
  Language.currentName=null;
  Language.current=null;

  // A failure here is only printed, and startup continues with the current look and feel.
  try {
   UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
  } catch(Exception e) {
   e.printStackTrace();
  }

  // Collection is requested between heavy loading steps throughout this method.
  EditorLayout.runGarbageCollection();

  Principal.instance.setLayout(null);

  Principal.instance.overlayImage=new ImageIcon(EditorLayout.class.getResource(
      Language.resourcePath("/Diagrama/LogoRobotica.png"))).getImage();

  // Created before the card strips, which take it as their first argument.
  ProgramCanvas.instance=new ProgramCanvas();
  Principal.instance.add(ProgramCanvas.instance);

  EditorLayout.runGarbageCollection();
  advanceSplash(splash,0.200);

  // The two strips start at x 140 and 800; side=1 marks the right one.
  EditorLayout.leftPanel=new CardStrip(ProgramCanvas.instance,140,0);
  EditorLayout.rightPanel=new CardStrip(ProgramCanvas.instance,800,0);
  EditorLayout.rightPanel.side=1;
  // Principal.instance is both the host and the callback of the sliding panel.
  EditorLayout.diagramPanel=new SlidingPanel(Principal.instance.frame,Principal.instance);
  EditorLayout.diagramPanel.setCallback(Principal.instance);

  advanceSplash(splash,0.246);

  // Tools are stacked 112 apart from y 6; the fourth argument groups them (the three loop tools
  // share 2), and forTool alone gets the extra byte 16.
  EditorLayout.actionTool=new ToolButton(Language.resourcePath("/Principal/HerramientaAccion.png"),10,6,0,new Color(246,132,31));
  EditorLayout.conditionTool=new ToolButton(Language.resourcePath("/Principal/HerramientaCondicion.png"),10,118,1,new Color(34,148,69));
  EditorLayout.whileTool=new ToolButton(Language.resourcePath("/Principal/HerramientaMientrasQue.png"),10,230,2,new Color(250,190,61));
  EditorLayout.forTool=new ToolButton(Language.resourcePath("/Principal/HerramientaPara.png"),10,342,2,new Color(118,43,144),(byte)16);
  EditorLayout.doUntilTool=new ToolButton(Language.resourcePath("/Principal/HerramientaHacerHastaQue.png"),10,454,2,new Color(7,122,192));
  EditorLayout.flowTool=new ToolButton(Language.resourcePath("/Principal/HerramientaFlujo.png"),10,566,3,new Color(193,32,45));
  EditorLayout.functionTool=new HelpButton(Language.resourcePath("/Principal/HerramientaFuncion.png"),10,678,4,new Color(2,132,127));

  advanceSplash(splash,0.318);

  // Cards are appended to their strip in call order; the ones passed false (save, paste, undo,
  // redo, memory) start disabled.
  EditorLayout.newFileButton=addToolbarButton(leftPanel,"/Recursos/MenuPrincipal/Nuevo.png",true);
  EditorLayout.openFileButton=addToolbarButton(leftPanel,"/Recursos/MenuPrincipal/Abrir.png",true);
  EditorLayout.saveFileButton=addToolbarButton(leftPanel,"/Recursos/MenuPrincipal/Guardar.png",false);
  EditorLayout.saveAsButton=addToolbarButton(leftPanel,"/Recursos/MenuPrincipal/Guardar como.png",true);
  EditorLayout.cutButton=addToolbarButton(leftPanel,"/Recursos/MenuPrincipal/Cortar.png",true);
  EditorLayout.copyButton=addToolbarButton(leftPanel,"/Recursos/MenuPrincipal/Copiar.png",true);
  EditorLayout.pasteButton=addToolbarButton(leftPanel,"/Recursos/MenuPrincipal/Pegar.png",false);
  EditorLayout.undoButton=addToolbarButton(leftPanel,"/Recursos/MenuPrincipal/EditDeshacer.png",false);
  EditorLayout.redoButton=addToolbarButton(leftPanel,"/Recursos/MenuPrincipal/EditRehacer.png",false);

  settingsButton=addToolbarButton(rightPanel,"/Recursos/MenuPrincipal/Configuracion.png",true);
  flagButton=addToolbarButton(rightPanel,"/Recursos/Idiomas/Espanol/Bandera.png",true);
  codeButton=addToolbarButton(rightPanel,"/Recursos/MenuPrincipal/Codigo.png",true);
  memoryButton=addToolbarButton(rightPanel,"/Recursos/MenuPrincipal/Memoria.png",false);
  themeButton=addToolbarButton(rightPanel,"/Recursos/MenuPrincipal/Tema.png",true);
  captureDiagramButton=addToolbarButton(rightPanel,"/Recursos/MenuPrincipal/CapturarDiagrama.png",true);
  commentButton=addToolbarButton(rightPanel,"/Recursos/MenuPrincipal/Comentario.png",true);
  resetLayoutButton=addToolbarButton(rightPanel,"/Recursos/MenuPrincipal/Reajustar.png",true);

  advanceSplash(splash,0.40);

  // Only these six tools go into the sliding panel, 110 apart vertically.
  diagramPanel.addItem(actionTool,0,0);
  diagramPanel.addItem(conditionTool,0,110);
  diagramPanel.addItem(whileTool,0,220);
  diagramPanel.addItem(forTool,0,330);
  diagramPanel.addItem(doUntilTool,0,440);
  diagramPanel.addItem(flowTool,0,550);

  advanceSplash(splash,0.50);

  selectedToolMode=0;

  // Cursors are looked up by position, so reordering these assignments changes which cursor each
  // index yields; the three at indexes 9 to 11 use hotspot (5,29), the rest (15,15).
  cursors=new Cursor[15];
  Toolkit toolkit=Toolkit.getDefaultToolkit();
  Image cursorImage;

  cursorImage=toolkit.createImage(EditorLayout.class.getResource("/Recursos/Cursores/Accion.png"));
  cursors[0]=toolkit.createCustomCursor(cursorImage,new Point(15,15),"AccionCur");
  cursorImage=toolkit.createImage(EditorLayout.class.getResource("/Recursos/Cursores/Comparacion.png"));
  cursors[1]=toolkit.createCustomCursor(cursorImage,new Point(15,15),"ComparacionCur");
  cursorImage=toolkit.createImage(EditorLayout.class.getResource("/Recursos/Cursores/Ciclo.png"));
  cursors[2]=toolkit.createCustomCursor(cursorImage,new Point(15,15),"CicloCur");
  cursorImage=toolkit.createImage(EditorLayout.class.getResource("/Recursos/Cursores/Flujo.png"));
  cursors[3]=toolkit.createCustomCursor(cursorImage,new Point(15,15),"FlujoCur");
  cursorImage=toolkit.createImage(EditorLayout.class.getResource("/Recursos/Cursores/Funcion.png"));
  cursors[4]=toolkit.createCustomCursor(cursorImage,new Point(15,15),"FuncionCur");
  cursorImage=toolkit.createImage(EditorLayout.class.getResource("/Recursos/Cursores/Cortar.png"));
  cursors[5]=toolkit.createCustomCursor(cursorImage,new Point(15,15),"CortarCur");
  cursorImage=toolkit.createImage(EditorLayout.class.getResource("/Recursos/Cursores/Copiar.png"));
  cursors[6]=toolkit.createCustomCursor(cursorImage,new Point(15,15),"CopiarCur");
  cursorImage=toolkit.createImage(EditorLayout.class.getResource("/Recursos/Cursores/PincelMano.png"));
  cursors[7]=toolkit.createCustomCursor(cursorImage,new Point(15,15),"PincelManoCur");
  cursorImage=toolkit.createImage(EditorLayout.class.getResource("/Recursos/Cursores/PincelManoCerrada.png"));
  cursors[8]=toolkit.createCustomCursor(cursorImage,new Point(15,15),"PincelManoCerradaCur");
  cursorImage=toolkit.createImage(EditorLayout.class.getResource("/Recursos/Cursores/PincelBlanco.png"));
  cursors[9]=toolkit.createCustomCursor(cursorImage,new Point(5,29),"PincelBlancoCur");
  cursorImage=toolkit.createImage(EditorLayout.class.getResource("/Recursos/Cursores/PincelNegro.png"));
  cursors[10]=toolkit.createCustomCursor(cursorImage,new Point(5,29),"PincelNegroCur");
  cursorImage=toolkit.createImage(EditorLayout.class.getResource("/Recursos/Cursores/PincelRojo.png"));
  cursors[11]=toolkit.createCustomCursor(cursorImage,new Point(5,29),"PincelRojoCur");
  cursorImage=toolkit.createImage(EditorLayout.class.getResource("/Recursos/Cursores/PincelObjeto.png"));
  cursors[12]=toolkit.createCustomCursor(cursorImage,new Point(15,15),"PincelObjetoCur");
  cursorImage=toolkit.createImage(EditorLayout.class.getResource("/Recursos/Cursores/Memoria.png"));
  cursors[13]=toolkit.createCustomCursor(cursorImage,new Point(15,15),"MemoriaCur");
  cursorImage=toolkit.createImage(EditorLayout.class.getResource("/Recursos/Cursores/Comentario.png"));
  cursors[14]=toolkit.createCustomCursor(cursorImage,new Point(15,15),"ComentarioCur");

  // Shared icons loaded once for use by dialogs elsewhere.
  acceptIcon=new ImageIcon(EditorLayout.class.getResource("/Recursos/Principal/BotonAceptar.png"));
  cancelIcon=new ImageIcon(EditorLayout.class.getResource("/Recursos/Principal/BotonCancelar.png"));
  helpIcon=new ImageIcon(EditorLayout.class.getResource("/Recursos/Principal/BotonAyuda.png"));
  robiIcon=new ImageIcon(EditorLayout.class.getResource("/Recursos/Principal/Robi.png"));

  statusText="";

  advanceSplash(splash,0.70);

  ThemeDialog.instance=new ThemeDialog();

  advanceSplash(splash,0.80);

  EditorLayout.runGarbageCollection();

  controlPanel=new PopupPanel(Principal.instance.frame,Principal.instance);

  // Hidden until something shows it.
  batteryIndicator=new ImagePanel("/Recursos/Bateria/Desconectado.png",912,14);
  batteryIndicator.setVisible(false);
  controlPanel.addItem(batteryIndicator,0,0);

  statusLabel=new JLabel("Desconectado");
  // Sits directly below the indicator with the same width; its height is scaled, so at scale 0.8
  // the 13 becomes (int)(10.4+0.5) = 10.
  statusLabel.setBounds(890,batteryIndicator.getHeight(),batteryIndicator.getWidth(),EditorLayout.scaleToScreen(STATUS_LABEL_HEIGHT));
  statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
  // The font size is scaled the same way as the bounds.
  statusLabel.setFont(new Font("Arial",Font.BOLD,EditorLayout.scaleToScreen(12)));
  controlPanel.addItem(statusLabel,0,44);

  simulateButton=new ImageButton("/Recursos/MenuPrincipal/Simular.png",0,0);
  simulateButton.addMouseListener(Principal.instance);
  controlPanel.addItem(simulateButton,9,78);

  programButton=new ImageButton("/Recursos/MenuPrincipal/Programar.png",0,0);
  programButton.setEnabled(false);
  programButton.addMouseListener(Principal.instance);
  controlPanel.addItem(programButton,9,161);

  // The cast throws ClassCastException if Principal.instance does not implement TickListener.
  BlockGenerator.initialize((TickListener)Principal.instance);

  advanceSplash(splash,0.91);

  // Runs after initialize; the language checks below read Language.currentName after this call.
  BlockGenerator.loadAllSettings();

  advanceSplash(splash,0.95);

  EditorLayout.languageSelector=new PopupMenu(Principal.instance);

  // Spanish is applied when no name was set or its tag matches; English only on an exact tag
  // match.
  Language spanish=new Language("Espanol",0);
  spanish.loadPhrases();
  if(Language.currentName==null || spanish.getTagName().equals(Language.currentName)) spanish.apply();
  languageSelector.addItem(spanish);

  EditorLayout.runGarbageCollection();

  Language english=new Language("English",1);
  english.loadPhrases();
  if(english.getTagName().equals(Language.currentName)) english.apply();
  languageSelector.addItem(english);

  advanceSplash(splash,1.0);

  EditorLayout.runGarbageCollection();

  // Close splash screen
  splash.setVisible(false);
  // dispose releases the splash window once the progress reaches 1.0.
  splash.dispose();

  EditorLayout.runGarbageCollection();

  // Layout runs only after every card and item has been added, so sizes account for all content.
  leftPanel.updateCards();
  rightPanel.updateCards();
  controlPanel.sizeToContent();
  diagramPanel.refresh();
  diagramPanel.layoutItems();
  diagramPanel.collapse();

  // Services start last, after the window content is complete.
  ToolAccessDialog.loadSettings();
  Game.startBackgroundTask();
  RemoteFileClient.disconnect();
 }

 /**
  * Shortcut that routes mouse events to Principal.instance.
  */
 private static Card addToolbarButton(CardStrip panel,String resourceName,boolean enabled) {
  return addToolbarButton(panel,resourceName,Principal.instance,enabled);
 }

 /**
  * Adds an enabled card with the given listener.
  */
 public static Card addToolbarButton(CardStrip panel,String resourceName,MouseListener listener) {
  return addToolbarButton(panel,resourceName,listener,true);
 }

 /**
  * Creates the card at (0,0), appends it with addCard, then attaches the listener.
  */
 public static Card addToolbarButton(CardStrip panel,String resourceName,MouseListener listener,boolean enabled) {
  Card button=new Card(resourceName,0,0,enabled);
  panel.addCard(button);
  button.addMouseListener(listener);
  return button;
 }

 /**
  * Creates a translucent image in the default screen's configuration, which suits drawing onto
  * that screen.
  */
 public static BufferedImage createCompatibleImage(int width,int height) {
  GraphicsEnvironment ge=GraphicsEnvironment.getLocalGraphicsEnvironment();
  GraphicsDevice gd=ge.getDefaultScreenDevice();
  GraphicsConfiguration gc=gd.getDefaultConfiguration();
  return gc.createCompatibleImage(width,height,Transparency.TRANSLUCENT);
 }

 /**
  * Loads /Recursos/Fuentes/<name>.ttf; on a format or I/O error the trace is printed and null is
  * returned. The size goes through a float because deriveFont(int) sets the style, not the size.
  */
 public static Font loadFont(String name,int style,int size) {
  Font font=null;
  try {
   java.io.InputStream stream=EditorLayout.class.getResourceAsStream("/Recursos/Fuentes/"+name+".ttf");
   font=Font.createFont(Font.TRUETYPE_FONT,stream);
   stream.close();
   font=font.deriveFont(style);
   font=font.deriveFont((float)size);
  } catch(FontFormatException e) {
   e.printStackTrace();
  } catch(IOException e) {
   e.printStackTrace();
  }
  return font;
 }

 /**
  * For example a base size of 12 at scale 0.8 loads the font at size 10.
  */
 public static Font loadScaledFont(String name,int style,int baseSize) {
  return loadFont(name,style,scaleToScreen(baseSize));
 }

 /**
  * Stopping before starting restarts the hide timer, so the message stays for the full delay after
  * the latest call.
  */
 public static void showStatusMessage(String message) {
  ProgramCanvas.disconnectedLabel.setText(message);
  ProgramCanvas.messagePanel.setVisible(true);
  ProgramCanvas.hideTimer.stop();
  ProgramCanvas.hideTimer.start();
 }

 /**
  * Picks black or white text for the status label from the current theme tint.
  */
 public static void applyThemeToStatus() {
  EditorLayout.applyThemeColor(ProgramCanvas.disconnectedLabel);
 }

 /**
  * Works on the current program: slots startIndex to 978 move up one place, dropping slot 979,
  * then the new opcode goes in with an empty label and extra. For startIndex 5, slot 979 takes 978
  * and slot 6 takes 5, then slot 5 is written. A startIndex of 980 or more changes nothing.
  */
 public static void insertByte(int startIndex,byte opcode) {
  for(int i=979;i>=startIndex+1;i--) {
   ProgramCanvas.opcodes[ProgramCanvas.currentProgram][i]=ProgramCanvas.opcodes[ProgramCanvas.currentProgram][i-1];
   ProgramCanvas.labels[ProgramCanvas.currentProgram][i]=ProgramCanvas.labels[ProgramCanvas.currentProgram][i-1];
   ProgramCanvas.extras[ProgramCanvas.currentProgram][i]=ProgramCanvas.extras[ProgramCanvas.currentProgram][i-1];
  }
  if(startIndex<980) {
   ProgramCanvas.opcodes[ProgramCanvas.currentProgram][startIndex]=opcode;
   ProgramCanvas.labels[ProgramCanvas.currentProgram][startIndex]="";
   ProgramCanvas.extras[ProgramCanvas.currentProgram][startIndex]="";
  }
 }

 /**
  * Pushes a snapshot: below slot 9 the current program is copied into the next slot and becomes
  * current; at slot 9 every slot shifts down one, dropping slot 0 and keeping currentProgram at 9.
  * Either way the current and previous slots end up holding identical copies, and the current one
  * is marked modified.
  */
 public static void addFrame() {
  if(ProgramCanvas.currentProgram<9) {
   ProgramCanvas.currentProgram++;
   for(int j=0;j<980;j++) {
    ProgramCanvas.opcodes[ProgramCanvas.currentProgram][j]=ProgramCanvas.opcodes[ProgramCanvas.currentProgram-1][j];
    ProgramCanvas.labels[ProgramCanvas.currentProgram][j]=ProgramCanvas.labels[ProgramCanvas.currentProgram-1][j];
    ProgramCanvas.extras[ProgramCanvas.currentProgram][j]=ProgramCanvas.extras[ProgramCanvas.currentProgram-1][j];
   }
   for(int k=0;k<50;k++) {
    ProgramCanvas.variableNames[ProgramCanvas.currentProgram][k]=ProgramCanvas.variableNames[ProgramCanvas.currentProgram-1][k];
   }
  } else {
   for(int p=0;p<9;p++) {
    ProgramCanvas.modified[p]=ProgramCanvas.modified[p+1];
    for(int s=0;s<980;s++) {
     ProgramCanvas.opcodes[p][s]=ProgramCanvas.opcodes[p+1][s];
     ProgramCanvas.labels[p][s]=ProgramCanvas.labels[p+1][s];
     ProgramCanvas.extras[p][s]=ProgramCanvas.extras[p+1][s];
    }
    for(int s=0;s<50;s++) {
     ProgramCanvas.variableNames[p][s]=ProgramCanvas.variableNames[p+1][s];
    }
   }
  }
  Principal.setMaxIndex(ProgramCanvas.currentProgram);
  ProgramCanvas.modified[ProgramCanvas.currentProgram]=true;
  BlockGenerator.updateTitle();
 }

 /**
  * Shifts the later slots of the current program left by one; the last opcode becomes 0.
  */
 public static void removeByte(int startIndex) {
  for(int i=startIndex;i<979;i++) {
   ProgramCanvas.opcodes[ProgramCanvas.currentProgram][i]=ProgramCanvas.opcodes[ProgramCanvas.currentProgram][i+1];
   ProgramCanvas.labels[ProgramCanvas.currentProgram][i]=ProgramCanvas.labels[ProgramCanvas.currentProgram][i+1];
   ProgramCanvas.extras[ProgramCanvas.currentProgram][i]=ProgramCanvas.extras[ProgramCanvas.currentProgram][i+1];
  }
  ProgramCanvas.opcodes[ProgramCanvas.currentProgram][979]=0;
 }

 /**
  * Removes as many slots as instructionLength reports, always at the same index, since each
  * removal pulls the next slot into place.
  */
 public static void deleteInstruction(int startIndex) {
  int size=ProgramCanvas.instructionLength(startIndex);
  for(int i=1;i<=size;i++) removeByte(startIndex);
 }

 // Deletes the blocks at index, recursing into nested ones, until a closing opcode has been deleted
 private static void deleteNestedBlocks(int index) {
  // The index never advances. Each deleteInstruction pulls the following instruction into the same
  // slot, so the loop walks forward through the program by deleting. Opcodes in the second group
  // open a nested block, which the recursive call removes before the loop continues. The third
  // group closes the current block and ends the call.
  for(;;) {
   // Opcodes from 50 to 71 are deleted here as single instructions.
   switch(ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index]) {
   case -123:
   case -122:
   case -120:
   case 1:
   case 2:
   case 3:
   case 4:
   case 5:
   case 10:
   case 23:
   case 24:
   case 25:
   case 90:
   case 92:
   case 110:
    deleteInstruction(index); break;
   case 6:
   case 7:
   case 8:
   case 9:
   case 12:
   case 13:
   case 14:
   case 15:
   case 16:
   case 18:
    deleteInstruction(index); deleteNestedBlocks(index); break;
   case 11:
   case 17:
   case 19:
   case 20:
   case 21:
   case 22:
    deleteInstruction(index); return;
   default:
    if(ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index]>=60 && ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index]<=71) deleteInstruction(index);
    else if(ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index]>=50 && ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index]<=59) deleteInstruction(index);
    break;
   }
  }
 }

 /**
  * Rejects -3 and -2 outright; any opcode that matches no case also returns without a snapshot.
  * addFrame runs before the deletion, so the edit lands in the fresh copy and the previous slot
  * still holds the program as it was. Opening opcodes also delete everything up to their closing
  * opcode through deleteNestedBlocks.
  */
 public static void deleteBlock(int index) {
  if(ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index]==-3 || ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index]==-2) return;
  switch(ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index]) {
  case -123:
  case -122:
  case -120:
  case 1:
  case 2:
  case 3:
  case 4:
  case 5:
  case 23:
  case 24:
  case 25:
  case 90:
  case 92:
  case 110:
   addFrame(); deleteInstruction(index); break;
  case 6:
  case 7:
  case 8:
  case 9:
  case 12:
  case 13:
  case 14:
  case 15:
  case 16:
  case 18:
   addFrame(); deleteInstruction(index); deleteNestedBlocks(index); break;
  default:
   if(ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index]>=60 && ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index]<=71) { addFrame(); deleteInstruction(index); }
   else if(ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index]>=50 && ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index]<=59) { addFrame(); deleteInstruction(index); }
   else return;
  }
  // Reached only after a snapshot and a deletion.
  ProgramCanvas.instance.previousProgram();
 }

 /**
  * Accepts 1 to 30 characters: a letter or underscore first, then letters, digits or underscores,
  * in either case. "x1" passes, while "1x" and "" fail; a null name throws.
  */
 public static boolean isValidIdentifier(String name) {
  if(name.length()==0 || name.length()>30) return false;
  name=name.toUpperCase();
  if(!(name.charAt(0)>='A' && name.charAt(0)<='Z') && name.charAt(0)!='_') return false;
  for(int j=1;j<name.length();j++)
   if(!(name.charAt(j)>='A' && name.charAt(j)<='Z') && !(name.charAt(j)>='0' && name.charAt(j)<='9') && name.charAt(j)!='_') return false;
  return true;
 }

 /**
  * Returns -1 when the name is invalid or all 50 slots are in use. The three reserved names map to
  * fixed negative ids. A known name marks its slot used and returns it; otherwise the first free
  * slot takes the upper-cased name. With slots 0 and 1 used, "count" is stored as "COUNT" in slot
  * 2 and 2 is returned. usedVariables has one index per slot, with no program index.
  */
 public static byte getVariableId(String name) {
  if(!isValidIdentifier(name)) return -1;
  name=name.toUpperCase();

  if(name.equals(Language.translate("LUZ"))) return -56;
  if(name.equals(Language.translate("CARGA"))) return -55;
  if(name.equals(Language.translate("TIEMPO"))) return -53;

  // Search existing variable names first
  for(byte i=0;i<50;i++) {
   if(name.equals(ProgramCanvas.variableNames[ProgramCanvas.currentProgram][i])) {
    ProgramCanvas.usedVariables[i]=true; return i;
   }
  }

  // Find first unused slot
  byte freeSlot=-1;
  for(byte i=0;i<50;i++) {
   if(!ProgramCanvas.usedVariables[i]) { freeSlot=i; break; }
  }
  if(freeSlot!=-1) {
   ProgramCanvas.variableNames[ProgramCanvas.currentProgram][freeSlot]=name;
   ProgramCanvas.usedVariables[freeSlot]=true;
  }
  return freeSlot;
 }

 /**
  * Reverses getVariableId for the current program; ids outside the reserved ones and 0 to 49 give
  * "".
  */
 public static String getVariableName(byte id) {
  String result;
  if(id==-56) result=Language.translate("LUZ");
  else if(id==-55) result=Language.translate("CARGA");
  else if(id==-53) result=Language.translate("TIEMPO");
  else if(id>=0 && id<50) result=ProgramCanvas.variableNames[ProgramCanvas.currentProgram][id];
  else result="";

  // A slot that was never named gives "Y" instead of null.
  if(result==null) result="Y";
  return result;
 }

 /**
  * Bounds are inclusive; text that is not a decimal int, overflows int, or is null gives false.
  */
 public static boolean isIntInRange(String value,int min,int max) {
  try {
   int n=Integer.parseInt(value);
   return n<min || n>max ? false : true;
  } catch(NumberFormatException e) {
   return false;
  }
 }

 /**
  * For example "40000" fails, because it exceeds 32767.
  */
 public static boolean isShortValue(String value) {
  return EditorLayout.isIntInRange(value,Short.MIN_VALUE,Short.MAX_VALUE);
 }

 /**
  * Masking the low byte stops sign extension: high 0x01 with low (byte)0xF4 gives 0x01F4 = 500,
  * whereas without the mask the OR would give -12.
  */
 public static short combineBytes(byte high,byte low) {
  return (short)((high<<8)|(low&0xFF));
 }

 /**
  * Light tints get black text and all others white.
  */
 public static void applyThemeColor(JLabel label) {
  if(ThemeDialog.isLightColor(ThemeDialog.thumbnailTint)) label.setForeground(Color.BLACK);
  else label.setForeground(Color.WHITE);
 }

 /**
  * Adding 0.5 before truncating rounds positive values to the nearest integer, and
  * unscaleFromScreen truncates, so a round trip can lose one: 13 at 0.8 gives 10, and 10 back
  * gives 12. setScaledBounds scales all four values.
  */
 public static int scaleToScreen(int baseValue) { return (int)((float)baseValue*screenScale+0.5f); }
 public static int unscaleFromScreen(int screenValue) { return (int)((float)screenValue/screenScale); }
 public static void setScaledBounds(JComponent component,int x,int y,int w,int h) { component.setBounds(scaleToScreen(x),scaleToScreen(y),scaleToScreen(w),scaleToScreen(h)); }
 /**
  * System.gc only requests a collection.
  */
 public static void runGarbageCollection() { System.gc(); }
 /**
  * Each splash step also requests a collection.
  */
 private static void advanceSplash(SplashScreen splash,double progress) { splash.setProgress(progress); System.gc(); }
}
