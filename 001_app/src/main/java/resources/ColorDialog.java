package resources;

import app.codegen.BlockGenerator;
import app.codegen.ExtensionFileFilter;
import app.codegen.FileChooser;
import app.codegen.Language;

import app.dialogs2.FormPanel;

import melody.PopupListener;
import melody.PopupMenu;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import app.ui.ImageButton;
import app.ui.ImagePanel;

import valneLor.EditorLayout;

public final class ColorDialog extends JDialog implements PopupListener, MouseListener, MouseMotionListener, ChangeListener {
	// interfaz
	public static ColorDialog instance;
	private FormPanel panel;
	private ImageButton okButton,cancelButton;
	private ImageButton currentColorButton; // botón que muestra el color seleccionado y que se usa para volver a él
	private ImageButton backgroundButton; // botón que abre el menú de fondos predefinidos y de archivos de imagen a importar
	private ImagePanel brightnessIndicator; // indicador gráfico del valor de brillo actual
	private ImagePanel hueSatIndicator; // indicador gráfico del valor de matiz y saturación actual
	private ImagePanel hueSatArea; // área que permite interactuar con el matiz y la saturación
	private ImagePanel brightnessBar; // área que permite interactuar con el brillo
	private ColorSwatch previewSwatch; // vista previa del color actualmente seleccionado
	private ColorSwatch[] presetSwatches; // botones con colores predefinidos
	private Color color; // el color actualmente seleccionado
	// estado
	private boolean updating = false; // true = siendo cambiado internamente, no se deben recalcular los valores hsb
	// colores
	private float[] hsb = new float[3]; // valores hsb auxiliares
	// opciones
private static boolean backgroundEnabled; // si es true, el botón de fondo aparece en el diálogo
	// valores de salida
private static boolean accepted; // true si se seleccionó un color
private static boolean backgroundChosen; // true si se seleccionó uno de los fondos predeterminados o un archivo de imagen
	// menús
	private PopupMenu backgroundMenu; // menú que permite escoger un fondo predefinido o una imagen a importar
private static String selectedPath; // ruta de la imagen de fondo seleccionada por el usuario
	// misceláneos
	private BufferedImage hueSatImage,brightnessImage;
	private BufferedImage buttonImage; // imagen del botón del color
	private JSpinner redSpinner,greenSpinner,blueSpinner; // controles de los componentes rojo, verde y azul
	private JLabel redEditor,greenEditor,blueEditor; // editores de texto para los spinners
	
public static Color show(Color originalColor, Color selectedColor) {
	// comprobar si es la primera ejecución
	if(instance==null) {
		instance=new ColorDialog();
		instance.localize();
		}
	ColorDialog dialog=instance;
	// preparar el menú
	dialog.backgroundMenu.resetClosing();
	// posicionar el diálogo
	dialog.setLocationRelativeTo(null);
	// updatear la localización
	dialog.panel.refreshLabels();
	// reiniciar los valores de salida
	accepted=false;
	backgroundChosen=false;
	// mostrar u ocultar el botón de fondos
	dialog.backgroundButton.setVisible(backgroundEnabled);
	// cambiar al color original
	((SpinnerNumberModel)dialog.redSpinner.getModel()).setValue(originalColor.getRed());
	((SpinnerNumberModel)dialog.greenSpinner.getModel()).setValue(originalColor.getGreen());
	((SpinnerNumberModel)dialog.blueSpinner.getModel()).setValue(originalColor.getBlue());
	// se cambia el color del icono del brillo
	if(ThemeDialog.isLightColor(ThemeDialog.thumbnailTint)) dialog.brightnessIndicator.setImage(ThemeDialog.loadTintedImage("/Recursos/DialogoColor/IndicadorBrillo.png",new Color(50,50,50,255)));
	else dialog.brightnessIndicator.setImage(ThemeDialog.loadTintedImage("/Recursos/DialogoColor/IndicadorBrillo.png",new Color(205,205,205,255)));
	dialog.updateHueSatIndicator();
	// copiar el color seleccionado al botón
	dialog.color=selectedColor;
	dialog.buttonImage=ThemeDialog.loadImage("/Recursos/DialogoColor/Boton.png");
	Graphics g=dialog.buttonImage.getGraphics();
	g.setColor(selectedColor);
	g.fillRect(12,12,24,24);
	g.dispose();
	dialog.currentColorButton.setImage(dialog.buttonImage);
	// mostrar el diálogo
	dialog.setVisible(true);
	// anotar el color seleccionado en la paleta
	if(accepted) {
		// averiguar si el color coincide con alguno de los que ya están seleccionados
		int i=0;
		for(i=0;i<5;i++) if(dialog.presetSwatches[i].getColor().equals(dialog.previewSwatch.getColor())) break;
		// desplazar todos los demás
		for(int n=i;n>0;n--) dialog.presetSwatches[n].setColor(dialog.presetSwatches[n-1].getColor());
		// añadir el color a la paleta
		dialog.presetSwatches[0].setColor(dialog.previewSwatch.getColor());
		// notificar el color seleccionado
		return dialog.previewSwatch.getColor();
		}
	else return originalColor;
	}

public ColorDialog() {
	// crear el panel principal
	panel=new FormPanel(428,292);
	// preparar la ventana
	setModal(true);
	setResizable(false);
	// título del diálogo
	setTitle(Language.translate("Color"));
	add(panel);
	pack();
	// botones normales
	okButton=panel.addImageButton(EditorLayout.acceptIcon.getImage(),8,236,this);
	cancelButton=panel.addImageButton(EditorLayout.cancelIcon.getImage(),62,236,this);
	buttonImage=ThemeDialog.loadImage("/Recursos/DialogoColor/Boton.png");
	currentColorButton=panel.addImageButton(buttonImage,200,236,this);
		// imágenes de los indicadores
		hueSatImage=EditorLayout.createCompatibleImage(384,128);
	// botón de imagen de fondo
	backgroundButton=panel.addTextButton("/Recursos/DialogoColor/BotonFondo.png",256,236,this);
		// menú del botón de fondo
		backgroundMenu=new PopupMenu(this,this);
		for(int n=1;n<=6;n++) backgroundMenu.addTextItem("Fondo "+n,n);
		backgroundMenu.addTextItem("Archivo...",0);
	// indicadores e interfaz de entrada de color
	brightnessIndicator=panel.addImagePanel(ThemeDialog.loadImage("/Recursos/DialogoColor/IndicadorBrillo.png"),395,72);
	brightnessIndicator.addMouseMotionListener(this);
	brightnessIndicator.addMouseListener(this);
	hueSatIndicator=panel.addImagePanel(ThemeDialog.loadImage("/Recursos/DialogoColor/IndicadorMatizSaturacion.png"),200,72);
	hueSatIndicator.addMouseMotionListener(this);
	hueSatIndicator.addMouseListener(this);
	// crear la imagen con los colores
	for(int x=0;x<384;x++) for(int y=0;y<128;y++) {
		hueSatImage.setRGB(x,y,0xFF000000|Color.HSBtoRGB(((float)x)/383f,1f-((float)y)/127f,1f));
		}
	// área de matiz y saturación
	hueSatArea=panel.addImagePanel(hueSatImage,8,8);
	hueSatArea.addMouseMotionListener(this);
	hueSatArea.addMouseListener(this);
	// componentes del brillo
	brightnessImage=EditorLayout.createCompatibleImage(20,128);
	brightnessBar=panel.addImagePanel(brightnessImage,400,8);
	brightnessBar.addMouseMotionListener(this);
	brightnessBar.addMouseListener(this);
	redEditor=new JLabel("0");
	redSpinner=new JSpinner(new SpinnerNumberModel(0,0,255,1));
		EditorLayout.setScaledBounds(redSpinner,370,144,50,20);
		redSpinner.setToolTipText(Language.translate("Rojo"));
		redSpinner.setEditor(redEditor);
		redSpinner.addChangeListener(this);
		panel.add(redSpinner);
		JLabel redLabel=panel.addLabel(Language.translate("Rojo"),320,144,50,20,SwingConstants.LEFT);
		redLabel.setFont(new Font("Arial",Font.PLAIN,EditorLayout.scaleToScreen(16)));
	greenEditor=new JLabel("0");
	greenSpinner=new JSpinner(new SpinnerNumberModel(0,0,255,1));
		EditorLayout.setScaledBounds(greenSpinner,370,172,50,20);
		greenSpinner.setToolTipText(Language.translate("Verde"));
		greenSpinner.setEditor(greenEditor);
		greenSpinner.addChangeListener(this);
		panel.add(greenSpinner);
		JLabel greenLabel=panel.addLabel(Language.translate("Verde"),320,172,50,20,SwingConstants.LEFT);
		greenLabel.setFont(new Font("Arial",Font.PLAIN,EditorLayout.scaleToScreen(16)));
	blueEditor=new JLabel("0");
	blueSpinner=new JSpinner(new SpinnerNumberModel(0,0,255,1));
		EditorLayout.setScaledBounds(blueSpinner,370,200,50,20);
		blueSpinner.setToolTipText(Language.translate("Azul"));
		blueSpinner.setEditor(blueEditor);
		blueSpinner.addChangeListener(this);
		panel.add(blueSpinner);
		JLabel blueLabel=panel.addLabel(Language.translate("Azul"),320,200,50,20,SwingConstants.LEFT);
		blueLabel.setFont(new Font("Arial",Font.PLAIN,EditorLayout.scaleToScreen(16)));
	// vista previa rápida del color y paleta de colores
	previewSwatch=new ColorSwatch();
	EditorLayout.setScaledBounds(previewSwatch,200,144,104,76);
	panel.add(previewSwatch);
	// colores predeterminados
	presetSwatches=new ColorSwatch[18];
	for(int n=0;n<18;n++) {
		presetSwatches[n]=new ColorSwatch();
		EditorLayout.setScaledBounds(presetSwatches[n],8+n%6*27,144+n/6*27,22,22);
		presetSwatches[n].addMouseListener(this);
		panel.add(presetSwatches[n]);
		}
	presetSwatches[6].setColor(Color.BLACK);
	presetSwatches[7].setColor(Color.WHITE);
	presetSwatches[8].setColor(Color.BLUE);
	presetSwatches[9].setColor(Color.CYAN);
	presetSwatches[10].setColor(Color.GREEN);
	presetSwatches[11].setColor(Color.YELLOW);
	presetSwatches[12].setColor(Color.RED);
	presetSwatches[13].setColor(Color.MAGENTA);
	presetSwatches[14].setColor(Color.ORANGE);
	presetSwatches[15].setColor(Color.PINK);
	presetSwatches[16].setColor(Color.LIGHT_GRAY);
	presetSwatches[17].setColor(Color.DARK_GRAY);
	}

public static void setBackgroundEnabled(boolean b) {
	backgroundEnabled=b;
	}

public static boolean isAccepted() {
	return accepted;
	}

public static boolean isBackgroundChosen() {
	return backgroundChosen;
	}

public static String getSelectedPath() {
	return selectedPath;
	}

public static void setSelectedPath(String s) {
	selectedPath=s;
	}

public final void localize() {
	// títulos de la ventana y de los componentes
	setTitle(Language.translate("Color"));
	redSpinner.setToolTipText(Language.translate("Rojo"));
	greenSpinner.setToolTipText(Language.translate("Verde"));
	blueSpinner.setToolTipText(Language.translate("Azul"));
	panel.setLabelText(Language.translate("Rojo"),0);
	panel.setLabelText(Language.translate("Verde"),1);
	panel.setLabelText(Language.translate("Azul"),2);
	}

private void updateHueSatIndicator() {
	// validación
	if(hsb[0]<0) hsb[0]=0;
	if(hsb[0]>1) hsb[0]=1;
	if(hsb[1]<0) hsb[1]=0;
	if(hsb[1]>1) hsb[1]=1;
	// definir la posición del indicador
	int hue=(int)(hsb[0]*383);
	int sat=127-(int)(hsb[1]*127);
	hueSatIndicator.setLocation(hueSatArea.getX()+EditorLayout.scaleToScreen(hue-6),hueSatArea.getY()+EditorLayout.scaleToScreen(sat-6));
	}

private void updateBrightnessBar() {
	// validación
	if(hsb[0]<0) hsb[0]=0;
	if(hsb[0]>1) hsb[0]=1;
	if(hsb[1]<0) hsb[1]=0;
	if(hsb[1]>1) hsb[1]=1;
	if(hsb[2]<0) hsb[2]=0;
	if(hsb[2]>1) hsb[2]=1;
	// actualizar la barra de brillo
	for(int x=0;x<20;x++) for(int y=0;y<128;y++) {
		brightnessImage.setRGB(x,y,0xFF000000|Color.HSBtoRGB(hsb[0],hsb[1],1f-((float)y)/127f));
		}
	brightnessBar.setImage(brightnessImage);
	brightnessBar.repaint();
	// colocar el indicador
	int y=127-(int)(hsb[2]*127);
	brightnessIndicator.setLocation(EditorLayout.scaleToScreen(395),EditorLayout.scaleToScreen(y+2));
	}

private void updateRgbFromBrightness() {
	// validación
	if(hsb[2]<0) hsb[2]=0;
	if(hsb[2]>1) hsb[2]=1;
	// cambiar el indicador
	int y=127-(int)(hsb[2]*127);
	brightnessIndicator.setLocation(EditorLayout.scaleToScreen(395),EditorLayout.scaleToScreen(y+2));
	// extraer el color de la imagen
	int rgb=brightnessImage.getRGB(0,y);
	int r=(rgb>>>16)&0xFF;
	int g=(rgb>>>8)&0xFF;
	int b=rgb&0xFF;
	// modificar sin notificar
	updating=true;
	((SpinnerNumberModel)redSpinner.getModel()).setValue(r);
	((SpinnerNumberModel)greenSpinner.getModel()).setValue(g);
	((SpinnerNumberModel)blueSpinner.getModel()).setValue(b);
	updating=false;
	}

private boolean importImage() {
	// abrir el diálogo
	FileChooser dialog=new FileChooser(BlockGenerator.imageDirectory);
	String[] types=ImageIO.getReaderFileSuffixes();
	// crear una lista separada por barras que comprenda todos los tipos
	String formats=new String(types[0]);
	for(int n=1;n<types.length;n++) formats+="|"+types[n];
	dialog.setFileFilter(new ExtensionFileFilter("Todos los archivos de imagen",formats));
	for(int n=0;n<types.length;n++) dialog.addChoosableFileFilter(new ExtensionFileFilter(Language.translate("Imagen")+" "+types[n].toUpperCase(),types[n]));
	dialog.setAcceptAllFileFilterUsed(false);
	// mostrar el diálogo
	if(dialog.showDialog(this,Language.translate("Importar"))==FileChooser.APPROVE_OPTION) {
		// guardar la carpeta seleccionada
		BlockGenerator.imageDirectory=dialog.getCurrentDirectory().getAbsolutePath();
		selectedPath=dialog.getSelectedFile().getAbsolutePath();
		return true;
		}
	else return false;
	}

// implementación de MouseListener
@Override
public final void mouseClicked(MouseEvent e) {
	// no implementado
	}
@Override
public final void mousePressed(MouseEvent e) {
	mouseDragged(e);
	}
@Override
public final void mouseReleased(MouseEvent e) {
	if(!e.getComponent().isEnabled()) return;
	if(e.getSource()==okButton) {
		// aceptar el color
		accepted=true;
		setVisible(false);
		}
	else if(e.getSource()==cancelButton) setVisible(false);
	else if(e.getSource()==currentColorButton) {
		// calcular el matiz, saturación y brillo
		Color.RGBtoHSB(color.getRed(),color.getGreen(),color.getBlue(),hsb);
		// cambiar los indicadores
		updateHueSatIndicator();
		updateBrightnessBar();
		updateRgbFromBrightness();
		}
	else if(e.getSource()==backgroundButton) backgroundMenu.show(backgroundButton,e.getX(),e.getY());
	else for(int n=0;n<18;n++) if(e.getSource()==presetSwatches[n]) {
		// calcular el matiz, saturación y brillo
		Color.RGBtoHSB(presetSwatches[n].getColor().getRed(),presetSwatches[n].getColor().getGreen(),presetSwatches[n].getColor().getBlue(),hsb);
		// cambiar los indicadores
		updateHueSatIndicator();
		updateBrightnessBar();
		updateRgbFromBrightness();
		return;
		}
	}
@Override
public final void mouseEntered(MouseEvent e) {
	// no implementado
	}
@Override
public final void mouseExited(MouseEvent e) {
	// no implementado
	}

// implementación de ChangeListener
@Override
public final void stateChanged(ChangeEvent e) {
	int r=((Integer)((SpinnerNumberModel)redSpinner.getModel()).getNumber()).intValue();
	int g=((Integer)((SpinnerNumberModel)greenSpinner.getModel()).getNumber()).intValue();
	int b=((Integer)((SpinnerNumberModel)blueSpinner.getModel()).getNumber()).intValue();
	// cambiar los editores
	redEditor.setText(Integer.toString(r));
	greenEditor.setText(Integer.toString(g));
	blueEditor.setText(Integer.toString(b));
	// cambiar el color de la vista previa
	previewSwatch.setColor(new Color(r,g,b,255));
	if(!updating) {
		// calcular el matiz, saturación y brillo con los nuevos valores
		Color.RGBtoHSB(r,g,b,hsb);
		// cambiar los indicadores
		updateBrightnessBar();
		updateHueSatIndicator();
		}
	}

// implementación de MouseMotionListener
@Override
public final void mouseDragged(MouseEvent e) {
	if(e.getSource()==hueSatArea) {
		// no permitir salirse de la imagen
		int x=e.getX();
		int y=e.getY();
		if(x<0) x=0;
		if(x>EditorLayout.scaleToScreen(383)) x=EditorLayout.scaleToScreen(383);
		if(y<0) y=0;
		if(y>EditorLayout.scaleToScreen(127)) y=EditorLayout.scaleToScreen(127);
		// cambiar el matiz y la saturación
		hsb[0]=((float)x)/EditorLayout.scaleToScreen(383);
		hsb[1]=1f-((float)y)/EditorLayout.scaleToScreen(127);
		updateBrightnessBar();
		updateRgbFromBrightness();
		updateHueSatIndicator();
		}
	else if(e.getSource()==hueSatIndicator) {
		int eventX=e.getX();
		int eventY=e.getY();
		hsb[0]=((float)(hueSatIndicator.getX()-hueSatArea.getX()+eventX))/EditorLayout.scaleToScreen(383);
		hsb[1]=1f-((float)(hueSatIndicator.getY()-hueSatArea.getY()+eventY))/EditorLayout.scaleToScreen(127);
		updateBrightnessBar();
		updateRgbFromBrightness();
		updateHueSatIndicator();
		}
	else if(e.getSource()==brightnessBar) {
		// cambiar el brillo
		hsb[2]=1f-((float)e.getY())/EditorLayout.scaleToScreen(127);
		updateRgbFromBrightness();
		}
	else if(e.getSource()==brightnessIndicator) {
		hsb[2]=1f-((float)(brightnessIndicator.getY()-brightnessBar.getY()+e.getY()))/EditorLayout.scaleToScreen(127);
		updateRgbFromBrightness();
		}
	}
@Override
public final void mouseMoved(MouseEvent e) {
	// no implementado
	}

@Override
public final void onShow(PopupMenu menu) {
	// no implementado
	}

@Override
public final void onClose() {
	// no implementado
	}

@Override
public final void onHidden() {
	// no implementado
	}

@Override
public final void onSelect(PopupMenu menu,int index) {
	if(index>0) {
		selectedPath="/Recursos/Fondos/Fondo"+index+".png";
		backgroundChosen=true;
		setVisible(false);
		}
	else if(importImage()) {
		backgroundChosen=true;
		setVisible(false);
		}
	}

}
