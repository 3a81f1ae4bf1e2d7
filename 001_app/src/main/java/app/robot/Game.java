/*
 * Builds and runs the robot simulation window, with one shared Game instance that owns the JFrame,
 * the DrawingCanvas scene, the two card toolbars, the sliding tool column, the side panel with
 * run, speed and brightness controls, and every popup menu. The instance is also the listener for
 * all of them. showSimulation builds everything on its first call, shows the frame when
 * requestShow asked for it, and opens any pendingFile. mouseReleased sends each click to file,
 * history, tool or robot actions by its event source, and menu choices come back through onSelect.
 * Pressing run starts a SimulationClock thread and the 50 ms clockTimer, whose ticks refresh
 * marks, memory views and the time label, and stopSimulation undoes each of those steps.
 */
package app.robot;

import app.codegen.BlockGenerator;
import app.codegen.ExtensionFileFilter;
import app.codegen.Language;
import app.dialogs.ToolAccessDialog;
import app.dialogs2.FormPanel;
import app.dialogs2.RobotMemoryDialog;
import app.ui.DiagramBlock;
import app.ui.FlatImageButton;
import app.ui.ImageButton;
import app.ui.Slider;
import app.ui.SliderListener;
import app.ui.TriangleArrow;
import melody.LayoutListener;
import melody.MenuItem;
import melody.PopupListener;
import melody.PopupMenu;
import melody.RotatedMenu;
import melody.PopupPanel;
import melody.Card;
import melody.SlidingPanel;
import melody.CardStrip;
import valneLor.EditorLayout;
import valneLor.Principal;
import valneLor.ProgramCanvas;
import resources.ThemeDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import net.iharder.dnd.FileDrop;

/**
 * One object is the listener for layout, popup, action, component, item, mouse, wheel, slider and
 * file-drop events. Each handler tells its widgets apart by comparing the event source against the
 * fields below, so a widget that is not stored in a field cannot be dispatched. Public static
 * fields hold the state of a run, such as the robots and the marks, and any code can reach them
 * without a reference to the instance.
 */
public class Game extends FormPanel implements LayoutListener, PopupListener, ActionListener, ComponentListener, ItemListener, MouseListener, MouseMotionListener, MouseWheelListener, SliderListener, FileDrop.Listener {

    /**
     * Assigned once, inside showSimulation. Later calls to showSimulation reuse the same window
     * and scene instead of rebuilding them.
     */
    public static Game instance;
    /**
     * Set by requestShow and cleared only after the frame has been made visible. A plain
     * showSimulation call therefore builds the window without showing it.
     */
    private static boolean showPending = false;
    /**
     * Set while showSimulation builds the window. A call that arrives in that time returns at once
     * but leaves showPending and pendingFile set, so the next call still handles them.
     */
    private static boolean busy = false;
    /**
     * Path that the next showSimulation call opens through BlockGenerator.openFile. It is cleared
     * afterwards so the same file is not opened twice.
     */
    public static String pendingFile = null;
    public CardStrip topToolbar;
    public CardStrip rightToolbar;
    public SlidingPanel layers;
    private PopupPanel sidePanel;
    private Card newButton;
    public Card openButton;
    private Card saveButton;
    private Card saveAsButton;
    private Card importButton;
    private Card undoButton;
    private Card redoButton;
    private ImageButton dragButton;
    private ImageButton whiteBrushButton;
    private ImageButton blackBrushButton;
    private ImageButton wallButton;
    private ImageButton addObjectButton;
    private ImageButton memoryButton;
    private ImageButton shapeButton;
    private ImageButton gridButton;
    public JComboBox speedCombo;
    private JLabel toolSizeLabel;
    private JLabel shapeLengthLabel;
    public FormPanel workspace;
    public PopupMenu shapeMenu;
    private RotatedMenu redSizeMenu;
    private RotatedMenu whiteSizeMenu;
    private RotatedMenu graySizeMenu;
    private RotatedMenu blackSizeMenu;
    private RotatedMenu greenSizeMenu;
    private TriangleArrow penPreview;
    public ImageButton runButton;
    public Slider brightnessSlider;
    private JLabel brightnessTitle;
    public JLabel timeLabel;
    public DrawingCanvas scene;
    public JFrame frame;
    /**
     * Brightness from 0 to 100, copied from brightnessSlider. It starts at 90. onValueChanged
     * turns it into the alpha of the dark overlay.
     */
    public byte brightness;
    /**
     * Index of the speedCombo entry, in the order the items are added: 0 is "1x", 1 is "x/10", and
     * so on up to 4, which is "x/5000".
     */
    public byte speedIndex;
    private Card robotListButton;
    public Card addRobotButton;
    private Card positionButton;
    private Card pencilButton;
    private Card clawButton;
    public Card variablesButton;
    public Card memoryStateButton;
    /**
     * The robot created by the constructor. robotMenu refuses to delete it or to load a file
     * program into it, and the clawButton toggle reads its hasGripper to set every robot's
     * gripper.
     */
    public static RobotView mainRobot;
    /**
     * Robot that every robotMenu action works on. It is not assigned in this class, so it must
     * already point to a robot in scene.robots when the menu reports a choice.
     */
    public static RobotView selectedRobot;
    /**
     * Swing timer with a 50 ms period, created stopped by the constructor. The run branch of
     * mouseReleased starts it and stopSimulation stops it. refreshTexts reads isRunning() to
     * choose the run button tooltip.
     */
    private static Timer clockTimer;
    /**
     * One flag per index from 0 to 979. During a run, actionPerformed copies these flags from the
     * main robot's newMarks or passMarks arrays.
     */
    public static boolean[] shownMarks;
    /**
     * The main robot's callPc, captured the first time it differs from -1. It decides whether
     * shownMarks is refreshed on every tick or only once.
     */
    public static int shownCallPc;
    /**
     * Counts clockTimer ticks from 0 to 9 and then wraps. Ticks 0 and 5 switch the blink state, so
     * one full blink cycle takes 10 × 50 ms = 500 ms.
     */
    private static int tickCounter;
    public FlatImageButton zoomButton;
    public FlatImageButton splitButton;
    /**
     * Zoom level when the press on zoomButton began. mouseDragged scales from this value and not
     * from the current zoom, so dragging back to the start point restores it exactly.
     */
    private double zoomStart;
    /**
     * X position of the press on zoomButton. mouseDragged measures the drag distance from here.
     */
    private int dragStartX;
    private PopupMenu pencilMenu;
    private PopupMenu positionMenu;
    protected PopupMenu robotMenu;

    /**
     * The order of steps matters. Game must exist before MemoryView and RobotListPanel are
     * created, and reloadCanvas and refreshTexts read MemoryView.variables and MemoryView.memory,
     * so they run only after both tables exist.
     */
    public static void showSimulation() {
        if (busy) {
            return;
        }
        if (instance == null) {
            // Raised before any construction, so a call that re-enters during the build, for
            // example from an event handler, leaves at the busy check.
            busy = true;
            EditorLayout.runGarbageCollection();
            Game.instance = new Game();
            // Starts an empty track once Game.instance is assigned, because BlockGenerator code
            // may refer to it.
            BlockGenerator.newTrack();
            MemoryView.variables = new MemoryView("Variables", "Nombre");
            MemoryView.variables.showRegisters();
            MemoryView.memory = new MemoryView("Memoria", "Posicion");
            MemoryView.memory.showMemory();
            RobotListPanel.instance = new RobotListPanel();
            RobotListPanel.instance.reload();
            Game.instance.reloadCanvas();
            Game.instance.refreshTexts();
            // Settings are loaded after the panels, buttons and texts they may change have been
            // created.
            ToolAccessDialog.loadSettings();
            EditorLayout.runGarbageCollection();
        }
        if (Game.showPending) {
            Game.instance.sidePanel.showDialog();
            Game.instance.layers.display();
            // Masking with 0x6 keeps only Frame.MAXIMIZED_HORIZ (2) and MAXIMIZED_VERT (4) and
            // clears ICONIFIED (1). A window that was minimised while maximised, state 7, comes
            // back as state 6, maximised and not iconified.
            Game.instance.frame.setExtendedState(Game.instance.frame.getExtendedState() & 0x6);
            Game.instance.frame.setVisible(true);
            // Called after the frame becomes visible. It is the last step before showPending is
            // cleared.
            Game.instance.shapeMenu.resetClosing();
            Game.showPending = false;
        }
        // Checked on every call, not only when the window is first built, so a file queued while
        // the window already exists is still opened.
        if (Game.pendingFile != null) {
            BlockGenerator.openFile(Game.pendingFile);
            Game.pendingFile = null;
        }
        // The early return at the top does not reach this line. Only the call that set busy clears
        // it.
        busy = false;
        return;
    }

    /**
     * Because showPending is set first, it survives a call that leaves at the busy check and is
     * acted on by the next call to showSimulation.
     */
    public static void requestShow() {
        Game.showPending = true;
        showSimulation();
    }

    /**
     * Creates and starts a SplashTimer and returns without waiting for it.
     */
    public static void startBackgroundTask() {
        SplashTimer splash = new SplashTimer();
        splash.start();
    }

    /**
     * The order of construction matters. The scene and the main robot come first because
     * updateObstacleCountIcon and setZoom read scene. layers comes before createToolButton because
     * each tool button is added to it. The workspace is moved down only after topToolbar exists,
     * because its offset depends on the toolbar image height.
     */
    public Game() {
        super(800, 600);
        setFont(EditorLayout.loadScaledFont("Comfortaa", 1, 18));
        brightness = 90;
        speedIndex = 0;
        // The 100×100 size lasts only until setZoom(0.1) below, which resizes the scene to a
        // square of 0.1 × 9000 = 900 pixels.
        scene = new DrawingCanvas(100, 100);
        // 4500 is half of the 9000-unit side that setZoom scales, so the main robot starts in the
        // middle of the field facing angle 0.
        mainRobot = scene.addRobot(4500.0, 4500.0, 0.0);
        // The main robot takes icon 2, and the add-robot loop in mouseReleased skips any icon that
        // is already in use.
        mainRobot.setIconIndex(2);
        // shownMarks has 980 entries, all true while nothing is running. stopSimulation restores the
        // same state.
        shownMarks = new boolean[980];
        for (int i = 0; i < 980; ++i) {
            shownMarks[i] = true;
        }
        // -1 means no callPc has been captured yet. actionPerformed keys its one-time copy of
        // passMarks on this.
        Game.shownCallPc = -1;
        // A null layout means every child is placed by explicit setBounds or setLocation calls,
        // here and in componentResized.
        setLayout(null);
        workspace = new FormPanel(348, 102);
        workspace.setBounds(0, 0, 956, 510);
        add(workspace);
        frame = new JFrame("Simulacion");
        frame.add(this);
        frame.setIconImage(new ImageIcon(Game.class.getResource("/Recursos/Principal/Principal.png")).getImage());
        frame.setSize(800, 600);
        frame.setLocationRelativeTo(null);
        // The listener is added to the frame, not to the panel, so componentResized runs when the
        // window changes size.
        frame.addComponentListener(this);
        frame.setMinimumSize(new Dimension(EditorLayout.screenSize.width / 3, EditorLayout.scaleToScreen(700)));
        frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
        frame.setVisible(false);
        frame.repaint();
        layers = new SlidingPanel(frame, this);
        layers.setCallback(this);
        // The tool buttons form a column in layers with 85 units between rows: y 0, 85, 170, …
        // 595.
        dragButton = this.createToolButton("/Recursos/Simulacion/BotonArrastre.png", 0, 0, "Tomar y mover");
        // A disabled tool button marks the tool that is active now. The drag tool starts active,
        // and mouseReleased and onSelect enable or disable the buttons to follow the mode.
        dragButton.setEnabled(false);
        addObjectButton = this.createToolButton("/Recursos/Simulacion/BotonCilindro.png", 0, 85, "Agregar un objeto");
        this.updateObstacleCountIcon();
        memoryButton = this.createToolButton("/Recursos/Simulacion/BotonMemoria.png", 0, 170, "Gestionar la memoria...");
        wallButton = this.createToolButton("/Recursos/Simulacion/BotonPisoRojo.png", 0, 255, "Dibujar muro");
        whiteBrushButton = this.createToolButton("/Recursos/Simulacion/BotonPisoBlanco.png", 0, 340, "Pincel blanco");
        blackBrushButton = this.createToolButton("/Recursos/Simulacion/BotonPisoNegro.png", 0, 425, "Pincel negro");
        gridButton = this.createToolButton("/Recursos/Simulacion/BotonCuadricula.png", 0, 510, "Alinear a la cuadricula");
        shapeButton = this.createToolButton("/Recursos/Simulacion/BotonForma.png", 0, 595, "Forma");
        this.loadShapeIcon("/Recursos/Simulacion/FormaLibre.png");
        // Each shape item's value is stored as scene.tool when it is picked, and onSelect also
        // uses that value to pick the icon composed onto shapeButton.
        shapeMenu = new PopupMenu(this);
        shapeMenu.setBorderColor(Color.BLUE);
        // The item values are the shape codes stored in scene.tool by onSelect. The two items
        // built with MenuItem carry the values 7 and 8.
        shapeMenu.addIconItem("Libre", "/Recursos/Simulacion/FormaLibre.png", (byte) 0);
        shapeMenu.addIconItem("Liinea", "/Recursos/Simulacion/FormaLinea.png", (byte) 1);
        shapeMenu.addIconItem("Rectangulo", "/Recursos/Simulacion/FormaRectangulo.png", (byte) 2);
        shapeMenu.addIconItem("Cuadrado", "/Recursos/Simulacion/FormaCuadrado.png", (byte) 3);
        shapeMenu.addIconItem("Elipse", "/Recursos/Simulacion/FormaElipse.png", (byte) 4);
        shapeMenu.addIconItem("Circulo", "/Recursos/Simulacion/FormaCirculo.png", (byte) 5);
        shapeMenu.addItem(new MenuItem("Cinta abierta", new ImageIcon(this.getClass().getResource("/Recursos/Simulacion/FormaCintaAbierta.png")), 56, 32, 7));
        shapeMenu.addItem(new MenuItem("Cinta cerrada", new ImageIcon(this.getClass().getResource("/Recursos/Simulacion/FormaCintaCerrada.png")), 56, 32, 8));
        shapeMenu.addIconItem("Rellenar", "/Recursos/Simulacion/FormaRellenar.png", (byte) 9);
        // Size values are in millimetres. This loop adds 3 cm to 20 cm, so the first item shows "3
        // cm" with value 30 and the last shows "20 cm" with value 200.
        redSizeMenu = new RotatedMenu("TAMAÑO", this);
        redSizeMenu.setBorderColor(Color.RED);
        redSizeMenu.setItemHeight(30);
        for (int i = 3; i <= 20; ++i) {
            redSizeMenu.addTextItem(i + " cm", i * 10);
        }
        whiteSizeMenu = new RotatedMenu("TAMAÑO", this);
        whiteSizeMenu.setBorderColor(DrawingCanvas.markerColor);
        whiteSizeMenu.setItemHeight(30);
        // Three sizes below 2 cm come first: 5, 10 and 16 mm. Of all the menus, 16 is the only
        // value that onSelect formats with a decimal, as "1.6 cm".
        whiteSizeMenu.addTextItem("5 mm", 5);
        whiteSizeMenu.addTextItem("1 cm", 10);
        whiteSizeMenu.addTextItem("1.6 cm", 16);
        for (int i = 2; i <= 20; ++i) {
            whiteSizeMenu.addTextItem(i + " cm", i * 10);
        }
        graySizeMenu = new RotatedMenu("TAMAÑO", this);
        graySizeMenu.setBorderColor(new Color(180, 180, 180));
        graySizeMenu.setItemHeight(30);
        graySizeMenu.addTextItem("5 mm", 5);
        graySizeMenu.addTextItem("1 cm", 10);
        graySizeMenu.addTextItem("1.6 cm", 16);
        for (int i = 2; i <= 20; ++i) {
            graySizeMenu.addTextItem(i + " cm", i * 10);
        }
        blackSizeMenu = new RotatedMenu("TAMAÑO", this);
        blackSizeMenu.setBorderColor(Color.BLACK);
        blackSizeMenu.setItemHeight(30);
        blackSizeMenu.addTextItem("5 mm", 5);
        blackSizeMenu.addTextItem("1 cm", 10);
        blackSizeMenu.addTextItem("1.6 cm", 16);
        for (int i = 2; i <= 20; ++i) {
            blackSizeMenu.addTextItem(i + " cm", i * 10);
        }
        // Sizes from 1 cm to 20 cm, all whole centimetres. onSelect uses the chosen value as the
        // grid spacing, and its "%d cm" label is always exact because every value is a multiple of
        // 10.
        greenSizeMenu = new RotatedMenu("TAMAÑO", this);
        greenSizeMenu.setBorderColor(new Color(0, 128, 0));
        greenSizeMenu.setItemHeight(30);
        for (int i = 1; i <= 20; ++i) {
            greenSizeMenu.addTextItem(i + " cm", i * 10);
        }
        // A small arrow that onShow places beside the button that opened a menu and paints in that
        // menu's border colour. onClose hides it.
        penPreview = new TriangleArrow(Color.BLACK, 1.0f, Color.BLACK);
        penPreview.setDirection(1);
        penPreview.setBounds(0, 0, 20, 20);
        penPreview.setVisible(false);
        layers.add(penPreview);
        // Z-order 0 draws the arrow on top of the tool buttons it overlaps.
        layers.setComponentZOrder(penPreview, 0);
        // Shows the chosen stroke size. onSelect moves it next to the active tool with
        // setItemOffset, so its placement here is only a start.
        toolSizeLabel = new JLabel("3 cm", SwingConstants.CENTER);
        toolSizeLabel.setBounds(0, 0, EditorLayout.scaleToScreen(75), EditorLayout.scaleToScreen(20));
        toolSizeLabel.setFont(new Font(getFont().getFontName(), Font.BOLD, EditorLayout.scaleToScreen(16)));
        toolSizeLabel.setForeground(Color.BLUE);
        toolSizeLabel.setVisible(false);
        layers.addItem(toolSizeLabel, 0, 140);
        // Shows the grid spacing. It is placed by the grid button (y 510) and is made visible only
        // while the grid is on.
        shapeLengthLabel = new JLabel("3 cm", SwingConstants.CENTER);
        shapeLengthLabel.setBounds(0, 0, EditorLayout.scaleToScreen(75), EditorLayout.scaleToScreen(20));
        shapeLengthLabel.setFont(new Font(getFont().getFontName(), Font.BOLD, EditorLayout.scaleToScreen(16)));
        shapeLengthLabel.setForeground(Color.BLUE);
        shapeLengthLabel.setVisible(false);
        layers.addItem(shapeLengthLabel, 0, 565);
        sidePanel = new PopupPanel(frame, this);
        timeLabel = new JLabel("0.000 s", SwingConstants.CENTER);
        timeLabel.setBounds(EditorLayout.scaleToScreen(8), EditorLayout.scaleToScreen(8), EditorLayout.scaleToScreen(128), EditorLayout.scaleToScreen(30));
        timeLabel.setFont(new Font(getFont().getFontName(), Font.BOLD, EditorLayout.scaleToScreen(22)));
        sidePanel.addItem(timeLabel, 0, 0);
        runButton = new ImageButton("/Recursos/Simulacion/BotonEjecutar.png", 24, 46);
        runButton.setToolTipText("Ejecutar");
        runButton.addMouseListener(this);
        workspace.add(runButton);
        sidePanel.addItem(runButton, 26, 46);
        // The order in which items are added fixes the meaning of speedIndex, which
        // itemStateChanged copies from the selected index.
        speedCombo = new JComboBox();
        speedCombo.addItemListener(this);
        speedCombo.setBounds(EditorLayout.scaleToScreen(20), EditorLayout.scaleToScreen(150), EditorLayout.scaleToScreen(128), EditorLayout.scaleToScreen(30));
        speedCombo.setFont(this.getFont());
        speedCombo.setEditable(false);
        workspace.add(speedCombo);
        speedCombo.setToolTipText("Velocidad de simulacion");
        speedCombo.addItem("1x");
        speedCombo.addItem("x/10");
        speedCombo.addItem("x/50");
        speedCombo.addItem("x/1000");
        speedCombo.addItem("x/5000");
        sidePanel.addItem(speedCombo, 0, 150);
        // The slider covers 0 to 100, which matches the brightness scale used by onValueChanged.
        // It is then set to the starting brightness of 90.
        brightnessSlider = new Slider(true, 0, 100, 0);
        brightnessSlider.setBounds(EditorLayout.scaleToScreen(8), EditorLayout.scaleToScreen(198), EditorLayout.scaleToScreen(128), EditorLayout.scaleToScreen(30));
        brightnessSlider.setToolTipText("Luminosidad");
        brightnessSlider.setListener(this);
        brightnessSlider.setValue(brightness);
        sidePanel.addItem(brightnessSlider, 0, 198);
        brightnessTitle = new JLabel("Luminosidad");
        brightnessTitle.setBounds(EditorLayout.scaleToScreen(8), EditorLayout.scaleToScreen(148), EditorLayout.scaleToScreen(128), EditorLayout.scaleToScreen(13));
        brightnessTitle.setFont(new Font(getFont().getFontName(), Font.BOLD, EditorLayout.scaleToScreen(12)));
        brightnessTitle.setHorizontalAlignment(SwingConstants.CENTER);
        sidePanel.addItem(brightnessTitle, 0, 188);
        zoomButton = new FlatImageButton("/Recursos/Diagrama/BotonZoom.png", 8, 8);
        zoomButton.addMouseListener(this);
        zoomButton.addMouseMotionListener(this);
        zoomButton.setToolTipText("Zoom");
        workspace.add(zoomButton);
        splitButton = new FlatImageButton("/Recursos/Principal/BotonDividirPantalla.png", 0, 0);
        splitButton.addMouseListener(this);
        workspace.add(splitButton);
        workspace.add(scene);
        topToolbar = new CardStrip(this, 0, 0);
        newButton = EditorLayout.addToolbarButton(topToolbar, "/Recursos/Simulacion/BotonMenuNuevo.png", this);
        openButton = EditorLayout.addToolbarButton(topToolbar, "/Recursos/Simulacion/BotonMenuAbrir.png", this);
        saveButton = EditorLayout.addToolbarButton(topToolbar, "/Recursos/Simulacion/BotonMenuGuardar.png", this);
        saveAsButton = EditorLayout.addToolbarButton(topToolbar, "/Recursos/Simulacion/BotonMenuGuardarComo.png", this);
        importButton = EditorLayout.addToolbarButton(topToolbar, "/Recursos/Simulacion/BotonMenuImportar.png", this);
        undoButton = EditorLayout.addToolbarButton(topToolbar, "/Recursos/MenuPrincipal/EditDeshacer.png", this, false);
        redoButton = EditorLayout.addToolbarButton(topToolbar, "/Recursos/MenuPrincipal/EditRehacer.png", this, false);
        topToolbar.attachCards();
        topToolbar.updateCards();
        // Puts the workspace just below the top toolbar. For example, a button image 80 pixels
        // high gives a y of (int)(80 × 0.55 + 8) = 52.
        workspace.setBounds(0, (int)(newButton.getImageHeight() * 0.55f + 8.0f), 956, 510);
        // The x of 1000 is only a start. componentResized moves originX to the right edge once the
        // frame has a real width.
        rightToolbar = new CardStrip(this, 1000, 0);
        rightToolbar.side = 1;
        memoryStateButton = EditorLayout.addToolbarButton(rightToolbar, "/Recursos/Simulacion/BotonMenuMemoria.png", this);
        variablesButton = EditorLayout.addToolbarButton(rightToolbar, "/Recursos/Simulacion/BotonMenuVariables.png", this);
        clawButton = EditorLayout.addToolbarButton(rightToolbar, "/Recursos/Simulacion/BotonMenuPinza.png", this);
        pencilButton = EditorLayout.addToolbarButton(rightToolbar, "/Recursos/Simulacion/BotonMenuLapiz.png", this);
        positionButton = EditorLayout.addToolbarButton(rightToolbar, "/Recursos/Simulacion/BotonMenuPosicion.png", this);
        addRobotButton = EditorLayout.addToolbarButton(rightToolbar, "/Recursos/Simulacion/BotonMenuAgregarRobi.png", this);
        robotListButton = EditorLayout.addToolbarButton(rightToolbar, "/Recursos/Simulacion/BotonMenuRobis.png", this);
        rightToolbar.attachCards();
        rightToolbar.computeLayout();
        if (!SoundPlayer.isAvailable()) {
            SoundPlayer.init();
        }
        // Created but not started. The run branch of mouseReleased starts it, and stopSimulation
        // stops it.
        Game.clockTimer = new Timer(50, this);
        // periodic timer that refreshes the window title
        final Timer timer = new Timer(2000, this);
        timer.start();
        // 0.1 lies inside the 0.05–0.5 range that setZoom accepts, so this call sizes the scene at
        // 900×900 and places it.
        setZoom(0.1);
        addMouseWheelListener(this);
        sidePanel.sizeToContent();
        layers.layoutItems();
        layers.refresh();
        layers.collapse();
        // Item values are read by onSelect: 0 clears the pencil overlay, and 1 to 4 map to pen
        // colours 0 to 3.
        pencilMenu = new PopupMenu(this);
        pencilMenu.addTextItem(Language.translate("Borrar marcas del lapiz"), 0);
        pencilMenu.addTextItem(Language.translate("Ocultar el lapiz"), 1);
        pencilMenu.addTextItem(Language.translate("Mostrar el lapiz rojo"), 2);
        pencilMenu.addTextItem(Language.translate("Mostrar el lapiz verde"), 3);
        pencilMenu.addTextItem(Language.translate("Mostrar el lapiz azul"), 4);
        // Values 0 to 4 select the cases of the positionMenu switch in onSelect. mouseReleased
        // relabels item 2 each time the menu opens, so the label matches whether the default pose
        // is visible.
        positionMenu = new PopupMenu(this);
        positionMenu.addTextItem(Language.translate("Ir a la posicion por defecto"), 0);
        positionMenu.addTextItem(Language.translate("Guardar la posicion por defecto"), 1);
        positionMenu.addTextItem(Language.translate("Mostrar la posicion por defecto"), 2);
        positionMenu.addTextItem(Language.translate("Restaurar la posicion de los objetos"), 3);
        positionMenu.addTextItem(Language.translate("Guardar la posicion de los objetos"), 4);
        // Each value from 0 to 10 picks a case in onSelect, and every action applies to
        // selectedRobot.
        robotMenu = new PopupMenu(this);
        robotMenu.addTextItem(Language.translate("Simular la rutina actual"), 0);
        robotMenu.addTextItem(Language.translate("Simular una rutina desde archivo") + "...", 1);
        robotMenu.addTextItem(Language.translate("Cambiar color") + "...", 2);
        robotMenu.addTextItem(Language.translate("Cambiar nombre") + "...", 3);
        robotMenu.addTextItem(Language.translate("Gestionar la memoria") + "...", 4);
        robotMenu.addTextItem(Language.translate("Mostrar/ocultar pinza"), 5);
        robotMenu.addTextItem(Language.translate("Ocultar el lapiz"), 6);
        robotMenu.addTextItem(Language.translate("Mostrar el lapiz rojo"), 7);
        robotMenu.addTextItem(Language.translate("Mostrar el lapiz verde"), 8);
        robotMenu.addTextItem(Language.translate("Mostrar el lapiz azul"), 9);
        robotMenu.addTextItem(Language.translate("Eliminar este Robi"), 10);
        // Makes this panel a drop target, and files dropped on it arrive in filesDropped.
        new FileDrop(this, this);
    }

    /**
     * Requires the MemoryView tables and clockTimer to exist. The run tooltip follows whether
     * clockTimer is running.
     */
    public final void refreshTexts() {
        MemoryView.variables.frame.setTitle(Language.translate("Variables"));
        MemoryView.variables.setLabelText(Language.translate("Nombre"), 0);
        MemoryView.variables.setLabelText(Language.translate("Valor"), 1);
        MemoryView.memory.frame.setTitle(Language.translate("Memoria"));
        MemoryView.memory.setLabelText(Language.translate("Posicion"), 0);
        MemoryView.memory.setLabelText(Language.translate("Valor"), 1);
        // The window titles come from BlockGenerator, which is also called every 2 seconds by the
        // title timer in actionPerformed.
        BlockGenerator.updateSimulationTitle();
        newButton.setToolTipText(Language.translate("Nueva pista"));
        openButton.setToolTipText(Language.translate("Abrir una pista") + "...");
        saveButton.setToolTipText(Language.translate("Guardar la pista"));
        saveAsButton.setToolTipText(Language.translate("Guardar la pista como") + "...");
        importButton.setToolTipText(Language.translate("Importar imagen") + "...");
        dragButton.setToolTipText(Language.translate("Tomar y mover"));
        whiteBrushButton.setToolTipText(Language.translate("Lapiz blanco"));
        blackBrushButton.setToolTipText(Language.translate("Lapiz negro"));
        wallButton.setToolTipText(Language.translate("Dibujar muro"));
        addObjectButton.setToolTipText(Language.translate("Agregar un objeto"));
        gridButton.setToolTipText(Language.translate("Alinear a la cuadricula"));
        shapeButton.setToolTipText(Language.translate("Forma"));
        undoButton.setToolTipText(Language.translate("Deshacer"));
        redoButton.setToolTipText(Language.translate("Rehacer"));
        if (Game.clockTimer.isRunning()) {
            runButton.setToolTipText(Language.translate("Detener"));
        }
        else {
            runButton.setToolTipText(Language.translate("Ejecutar"));
        }
        memoryButton.setToolTipText(Language.translate("Gestionar la memoria") + "...");
        shapeMenu.setItemLabel(Language.translate("Libre"), 0);
        shapeMenu.setItemLabel(Language.translate("Liinea"), 1);
        shapeMenu.setItemLabel(Language.translate("Rectangulo"), 2);
        shapeMenu.setItemLabel(Language.translate("Cuadrado"), 3);
        shapeMenu.setItemLabel(Language.translate("Elipse"), 4);
        shapeMenu.setItemLabel(Language.translate("Circulo"), 5);
        shapeMenu.setItemLabel(Language.translate("Cinta abierta"), 6);
        shapeMenu.setItemLabel(Language.translate("Cinta cerrada"), 7);
        shapeMenu.setItemLabel(Language.translate("Rellenar"), 8);
        brightnessSlider.setToolTipText(Language.translate("Luminosidad"));
        brightnessTitle.setToolTipText(Language.translate("Luminosidad"));
        brightnessTitle.setText(Language.translate("Luminosidad"));
        memoryStateButton.setToolTipText(Language.translate("Ver el estado de la memoria"));
        variablesButton.setToolTipText(Language.translate("Ver el estado de las variables"));
        clawButton.setToolTipText(Language.translate("Mostrar/ocultar pinza"));
        pencilButton.setToolTipText(Language.translate("Lapiz"));
        positionButton.setToolTipText(Language.translate("Posicion por defecto"));
        addRobotButton.setToolTipText(Language.translate("Agregar Robi"));
        robotListButton.setToolTipText(Language.translate("Ver la lista de Robis"));
        splitButton.setToolTipText(Language.translate("Dividir pantalla"));
        pencilMenu.setItemLabel(Language.translate("Borrar marcas del lapiz"), 0);
        pencilMenu.setItemLabel(Language.translate("Ocultar el lapiz"), 1);
        pencilMenu.setItemLabel(Language.translate("Mostrar el lapiz rojo"), 2);
        pencilMenu.setItemLabel(Language.translate("Mostrar el lapiz verde"), 3);
        pencilMenu.setItemLabel(Language.translate("Mostrar el lapiz azul"), 4);
        positionMenu.setItemLabel(Language.translate("Ir a la posicion por defecto"), 0);
        positionMenu.setItemLabel(Language.translate("Guardar la posicion por defecto"), 1);
        positionMenu.setItemLabel(Language.translate("Restaurar la posicion de los objetos"), 3);
        positionMenu.setItemLabel(Language.translate("Guardar la posicion de los objetos"), 4);
    }

    /**
     * Draws the size of scene.obstacles onto the add-object icon. Call it again whenever obstacles are
     * added or removed.
     */
    public final void updateObstacleCountIcon() {
        // The base button image is loaded again on each call, so the number is drawn on it once
        // per call.
        final BufferedImage image = ThemeDialog.loadImage("/Recursos/Simulacion/BotonCilindro.png");
        final Graphics g = image.getGraphics();
        g.setFont(new Font(this.getFont().getFontName(), Font.BOLD, 20));
        // object count drawn with a one-pixel black shadow
        g.setColor(Color.BLACK);
        // The black copy is drawn one pixel right of and below the red one, and the red copy is
        // drawn second so it sits on top as a shadowed count.
        g.drawString(Integer.toString(scene.obstacles.size()), 6, 26);
        g.setColor(Color.RED);
        g.drawString(Integer.toString(scene.obstacles.size()), 5, 25);
        addObjectButton.setImage(image);
    }

    /**
     * Centres the chosen shape icon on the base shape-button image. For example, a 64-pixel base
     * with a 32-pixel icon draws the icon at offset (64 − 32) / 2 = 16 on each axis.
     */
    private void loadShapeIcon(final String fileName) {
        final BufferedImage image = ThemeDialog.loadImage("/Recursos/Simulacion/BotonForma.png");
        final Graphics g = image.getGraphics();
        final Image icon = new ImageIcon(Game.class.getResource(fileName)).getImage();
        g.drawImage(icon, (image.getWidth() - icon.getWidth(null)) / 2, (image.getHeight() - icon.getHeight(null)) / 2, null);
        shapeButton.setImage(image);
    }

    /**
     * Reapplies the theme tint to layers and refreshes the memory tables, the side panel and this
     * panel. It needs the MemoryView tables, so showSimulation calls it only after creating them.
     */
    public final void reloadCanvas() {
        MemoryView.variables.refreshLabels();
        MemoryView.memory.refreshLabels();
        layers.setBackgroundColor(ThemeDialog.thumbnailTint);
        layers.refresh();
        sidePanel.refreshArea();
        repaint();
    }

    /**
     * Every tool button is placed at column 0 and at the given y in layers, and it reports clicks
     * to this object's mouse handlers.
     */
    private ImageButton createToolButton(final String imagePath, final int x, final int y, final String label) {
        final ImageButton button = new ImageButton(imagePath, 0, y);
        button.setToolTipText(label);
        button.addMouseListener(this);
        layers.addItem(button, 0, y);
        return button;
    }

    /**
     * Stops the clock thread before resetting the robots, then restores the idle look of every run
     * button. It also resets shownMarks and shownCallPc so the next run captures afresh. It is safe
     * to call when nothing runs, since only the clock step checks for null.
     */
    public final void stopSimulation() {
        // The clock thread is interrupted and the field set to null before the robots are reset.
        // The null field is what the run button and addRobotButton read as "no run in progress".
        if (scene.clock != null) {
            scene.clock.interrupt();
            scene.clock = null;
        }
        final Iterator<RobotView> it = scene.robots.iterator();
        while (it.hasNext()) {
            it.next().reset();
        }
        Game.clockTimer.stop();
        runButton.setImageResource("/Recursos/Simulacion/BotonEjecutar.png");
        runButton.setToolTipText(Language.translate("Ejecutar"));
        ProgramCanvas.instance.stopButton.setVisible(false);
        for (int i = 0; i < 980; ++i) {
            Game.shownMarks[i] = true;
        }
        Game.shownCallPc = -1;
        // Undoes the DiagramBlock.highlighted = true that is set when a run starts.
        DiagramBlock.highlighted = false;
        ProgramCanvas.instance.resetComponents();
        MemoryView.variables.showRegisters();
        MemoryView.memory.showMemory();
        // RobotListPanel holds one run button per robot. Each is set back to the play image, as
        // runButton was above.
        final Iterator<ImageButton> it2 = (Iterator<ImageButton>) RobotListPanel.instance.runButtons.iterator();
        while (it2.hasNext()) {
            it2.next().setImageResource("/Recursos/Simulacion/BotonEjecutar.png");
        }
        EditorLayout.runGarbageCollection();
    }

    /**
     * Values outside 0.05 to 0.5 are ignored and the zoom stays unchanged, so the wheel and drag
     * zoom stop at those limits. The scene is a square of value × 9000 pixels, and the robots and
     * obstacles are rescaled to match.
     */
    private void setZoom(final double value) {
        if (value < 0.05 || value > 0.5) {
            return;
        }
        scene.zoom = value;
        scene.setSize((int)(value * 9000.0), (int)(value * 9000.0));
        final Iterator<RobotView> it = scene.robots.iterator();
        while (it.hasNext()) {
            it.next().setScale(value);
        }
        final Iterator<Obstacle> it2 = scene.obstacles.iterator();
        while (it2.hasNext()) {
            it2.next().setScale(value);
        }
        // Centres the scene in the workspace, then shifts it by the offset scaled to the zoom. For
        // example, a workspace 956 pixels wide, a scene 900 pixels wide and offsetX 0 give x = 28.
        scene.setLocation((int)(scene.offsetX * value) + (workspace.getWidth() - scene.getWidth()) / 2, (int)(scene.offsetY * value) + (workspace.getHeight() - scene.getHeight()) / 2);
        this.repaint();
    }

    /**
     * historyCount is the number of history entries that are applied. Undo is possible while it is
     * above 0, and redo while it is below history.size(). With 3 entries and a count of 3, undo is
     * on and redo is off.
     */
    private void updateUndoRedo() {
        if (scene.historyCount == 0) {
            undoButton.setEnabled(false);
        }
        else {
            undoButton.setEnabled(true);
        }
        if (scene.historyCount == scene.history.size()) {
            redoButton.setEnabled(false);
        }
        else {
            redoButton.setEnabled(true);
        }
    }

    /**
     * There is no range check here. The undo and redo branches in mouseReleased check the bounds
     * before they call it.
     */
    public final void setHistoryPosition(final int value) {
        scene.historyCount = value;
        updateUndoRedo();
    }

    /**
     * Removes entries from the end until at most newSize remain. If newSize is at least the
     * current size, nothing is removed. The buttons are always refreshed afterwards.
     */
    public final void truncateHistory(final int newSize) {
        while (scene.history.size() > newSize) {
            scene.history.remove(scene.history.size() - 1);
        }
        updateUndoRedo();
    }

    @Override
    public void mouseClicked(final MouseEvent e) {
    }

    @Override
    public void mousePressed(final MouseEvent e) {
        // A press on any component this object listens to closes all six size and shape menus
        // first, so only the menu opened on release stays open.
        this.shapeMenu.close();
        this.redSizeMenu.close();
        this.whiteSizeMenu.close();
        this.graySizeMenu.close();
        this.blackSizeMenu.close();
        this.greenSizeMenu.close();
        // Stores the starting zoom and x of the drag so that mouseDragged can scale relative to
        // them.
        if (e.getSource() == this.zoomButton) {
            this.zoomStart = scene.zoom;
            dragStartX = e.getX();
        }
    }

    @Override
    public void mouseReleased(final MouseEvent e) {
        // A release on an ImageButton whose enabled flag is off does nothing.
        if (e.getComponent() instanceof ImageButton && !((ImageButton)e.getComponent()).isEnabledFlag()) {
            return;
        }
        // Releasing the mouse outside the component cancels the click, as an ordinary button does.
        if (!e.getComponent().contains(e.getX(), e.getY())) {
            return;
        }
        if (e.getSource() == variablesButton) {
            MemoryView.variables.frame.setVisible(true);
            return;
        }
        if (e.getSource() == memoryStateButton) {
            MemoryView.memory.frame.setVisible(true);
            return;
        }
        if (e.getSource() == this.clawButton) {
            final Iterator<RobotView> iterator = scene.robots.iterator();
            // Toggles the main robot's gripper, then copies that value to every robot so that all
            // of them show the same state.
            Game.mainRobot.hasGripper = !Game.mainRobot.hasGripper;
            while (iterator.hasNext()) {
                final RobotView robot = iterator.next();
                robot.hasGripper = Game.mainRobot.hasGripper;
                robot.repaint();
            }
            return;
        }
        if (e.getSource() == this.pencilButton) {
            pencilMenu.show(pencilButton, 0, pencilButton.getHeight());
            return;
        }
        if (e.getSource() == this.positionButton) {
            // Relabels item 2 so that it offers the opposite of the main robot's current
            // default-pose visibility.
            if (Game.mainRobot.defaultPose.isVisible()) {
                this.positionMenu.setItemLabel(Language.translate("Ocultar la posicion por defecto"), 2);
            }
            else {
                this.positionMenu.setItemLabel(Language.translate("Mostrar la posicion por defecto"), 2);
            }
            this.positionMenu.show(this.positionButton, 0, this.positionButton.getHeight());
            return;
        }
        if (e.getSource() == this.addRobotButton) {
            // No robot joins a run that goes on: the clock thread walks the robot list.
            if (!this.addRobotButton.isEnabled() || scene.clock != null) {
                return;
            }
            // Places the robot at random within 1000 units of the centre point (4500, 4500) on
            // each axis. For example, a random value of 0.25 gives a coordinate of 4000.
            final RobotView newRobot = this.scene.addRobot(3500.0 + Math.random() * 2000.0, 3500.0 + Math.random() * 2000.0, 0.0);
            int id;
            // pick a random icon that no robot is using yet
            do {
                // Draws an icon index from 0 to 8. The do loop tries again whenever a robot, the
                // new one included, already uses that index.
                id = (int)(Math.random() * 9.0);
                final Iterator<RobotView> iterator2 = this.scene.robots.iterator();
                while (iterator2.hasNext()) {
                    if (iterator2.next().iconIndex == id) {
                        id = -1;
                    }
                }
            } while (id == -1);
            newRobot.setIconIndex(id);
            // A new robot copies the main robot's default-pose visibility, pen colour and gripper
            // state.
            newRobot.defaultPose.setVisible(Game.mainRobot.defaultPose.isVisible());
            newRobot.penColor = Game.mainRobot.penColor;
            newRobot.hasGripper = Game.mainRobot.hasGripper;
            // Collisions are resolved first, and then every robot's screen position is refreshed.
            newRobot.resolveCollisions();
            final Iterator<RobotView> iterator3 = this.scene.robots.iterator();
            while (iterator3.hasNext()) {
                iterator3.next().updateLocation();
            }
            newRobot.repaint();
            RobotListPanel.instance.addRobot(newRobot);
            // With four robots the add button is disabled. Deleting a robot through robotMenu item
            // 10 enables it again.
            if (this.scene.robots.size() >= 4) {
                this.addRobotButton.setEnabled(false);
            }
            return;
        }
        else {
            if (e.getSource() == this.robotListButton) {
                RobotListPanel.instance.frame.setVisible(true);
                return;
            }
            if (e.getSource() == this.runButton) {
                // A running SimulationPlayer takes priority, and the button only halts it.
                if (SimulationPlayer.isRunning()) {
                    SimulationPlayer.halt();
                    return;
                }
                if (!this.runButton.isEnabled()) {
                    return;
                }
                // A press during a run stops it, so the same button starts and stops a run.
                if (scene.clock != null) {
                    this.stopSimulation();
                    return;
                }
                // ProgramRunner is pointed at the main robot before the clock and the robots are
                // started.
                ProgramRunner.mainRobot = Game.mainRobot;
                this.runButton.setImageResource("/Recursos/Simulacion/BotonDetener.png");
                this.runButton.setToolTipText(Language.translate("Detener"));
                ProgramCanvas.instance.stopButton.setVisible(true);
                if (this.scene.clock != null) {
                    this.scene.clock.interrupt();
                    this.scene.clock = null;
                }
                // The clock is started before any robot's startSimulation, so it is already
                // running when the robots begin.
                this.scene.clock = new SimulationClock(this.scene);
                this.scene.clock.start();
                // Sound channels are numbered from 1 in list order, so three robots get channels
                // 1, 2 and 3.
                int n = 1;
                final Iterator<RobotView> iterator4 = this.scene.robots.iterator();
                while (iterator4.hasNext()) {
                    final RobotView robot2 = iterator4.next();
                    robot2.soundChannel = n;
                    ++n;
                    robot2.startSimulation();
                }
                // The UI timer starts last. Its ticks then find the clock and the robots already
                // running.
                Game.clockTimer.start();
                DiagramBlock.highlighted = true;
                final Iterator<ImageButton> iterator5 = (Iterator<ImageButton>) RobotListPanel.instance.runButtons.iterator();
                while (iterator5.hasNext()) {
                    iterator5.next().setImageResource("/Recursos/Simulacion/BotonDetener.png");
                }
                return;
            }
            else {
                if (e.getSource() == this.newButton) {
                    BlockGenerator.newTrack();
                    return;
                }
                if (e.getSource() == this.openButton) {
                    // The file chooser opens only if confirmDiscard returns true.
                    if (BlockGenerator.confirmDiscard()) {
                        final JFileChooser selector = new JFileChooser(BlockGenerator.lastDirectory);
                        selector.setFileFilter(new ExtensionFileFilter("Pistas para ROBI", "pista"));
                        selector.setAcceptAllFileFilterUsed(false);
                        // A result of 0 is JFileChooser.APPROVE_OPTION. On approval the chosen
                        // folder is remembered before the track is loaded.
                        if (selector.showDialog(Game.instance.frame, Language.translate("Abrir")) == 0) {
                            BlockGenerator.lastDirectory = selector.getCurrentDirectory().getAbsolutePath();
                            BlockGenerator.loadTrack(selector.getSelectedFile().getAbsolutePath());
                        }
                    }
                    return;
                }
                if (e.getSource() == this.saveButton) {
                    BlockGenerator.saveTrack();
                    return;
                }
                if (e.getSource() == this.saveAsButton) {
                    BlockGenerator.saveTrackAs();
                    return;
                }
                if (e.getSource() == this.importButton) {
                    BlockGenerator.importImage();
                    return;
                }
                if (e.getSource() == this.undoButton) {
                    if (!this.undoButton.isEnabled()) {
                        return;
                    }
                    // With historyCount at 0 this does nothing, so undo never sets a position
                    // below 0.
                    if (scene.historyCount > 0) {
                        this.setHistoryPosition(scene.historyCount - 1);
                        scene.redrawAll();
                        BlockGenerator.updateSimulationTitle();
                    }
                    return;
                }
                else if (e.getSource() == this.redoButton) {
                    if (!this.redoButton.isEnabled()) {
                        return;
                    }
                    // Redo moves forward only while applied entries are fewer than the recorded
                    // ones, and then redraws the scene from the history.
                    if (scene.historyCount < scene.history.size()) {
                        this.setHistoryPosition(scene.historyCount + 1);
                        scene.redrawAll();
                        BlockGenerator.updateSimulationTitle();
                    }
                    return;
                }
                else {
                    if (e.getSource() == this.splitButton) {
                        // main window on the left half, simulation on the right half
                        Principal.instance.frame.setExtendedState(Principal.instance.frame.getExtendedState() & 0x6);
                        Principal.instance.frame.setBounds(EditorLayout.maximumWindowBounds.x, EditorLayout.maximumWindowBounds.y, EditorLayout.maximumWindowBounds.width / 2, EditorLayout.maximumWindowBounds.height);
                        this.frame.setBounds(EditorLayout.maximumWindowBounds.x + EditorLayout.maximumWindowBounds.width / 2, EditorLayout.maximumWindowBounds.y, EditorLayout.maximumWindowBounds.width / 2, EditorLayout.maximumWindowBounds.height);
                        return;
                    }
                    if (e.getSource() == this.shapeButton) {
                        // The x offset is the distance from the button's left edge to the right
                        // edge of the sliding panel, so the menu opens just outside the tool
                        // column.
                        this.shapeMenu.show(e.getComponent(), this.layers.getSlideRight() - e.getComponent().getX(), 0);
                        return;
                    }
                    if (e.getSource() == this.addObjectButton) {
                        this.redSizeMenu.show(e.getComponent(), this.layers.getSlideRight() - e.getComponent().getX(), 0);
                        return;
                    }
                    if (e.getSource() == this.wallButton) {
                        this.whiteSizeMenu.show(e.getComponent(), this.layers.getSlideRight() - e.getComponent().getX(), 0);
                        return;
                    }
                    if (e.getSource() == this.whiteBrushButton) {
                        this.graySizeMenu.show(e.getComponent(), this.layers.getSlideRight() - e.getComponent().getX(), 0);
                        return;
                    }
                    if (e.getSource() == this.blackBrushButton) {
                        this.blackSizeMenu.show(e.getComponent(), this.layers.getSlideRight() - e.getComponent().getX(), 0);
                        return;
                    }
                    if (e.getSource() == this.gridButton) {
                        // A disabled grid button means the grid is on, and pressing it turns the
                        // grid off. Otherwise the green menu opens, and choosing a spacing in
                        // onSelect turns the grid on and disables the button.
                        if (!this.gridButton.isEnabled()) {
                            this.gridButton.setEnabled(true);
                            scene.gridVisible = false;
                            this.shapeLengthLabel.setVisible(false);
                            this.workspace.repaint();
                            return;
                        }
                        this.greenSizeMenu.show(e.getComponent(), this.layers.getSlideRight() - e.getComponent().getX(), 0);
                        return;
                    }
                    else {
                        // The remaining sources are the drag and memory buttons and any other
                        // component this object listens to, such as the zoom button. Each enables
                        // all tool buttons again, so the matching one can be disabled to mark the
                        // current mode.
                        this.dragButton.setEnabled(true);
                        this.whiteBrushButton.setEnabled(true);
                        this.blackBrushButton.setEnabled(true);
                        this.wallButton.setEnabled(true);
                        this.addObjectButton.setEnabled(true);
                        this.memoryButton.setEnabled(true);
                        if (e.getSource() == this.dragButton) {
                            scene.setMode((byte)0);
                        }
                        else if (e.getSource() == this.memoryButton) {
                            scene.setMode((byte)5);
                        }
                        // Only modes 0 (drag) and 5 (memory) are set in this method. Modes 1 to 4
                        // are set in onSelect, which also decides which button stays disabled for
                        // them.
                        if (scene.mode == 0) {
                            this.dragButton.setEnabled(false);
                            this.toolSizeLabel.setVisible(false);
                        }
                        else if (scene.mode == 5) {
                            this.memoryButton.setEnabled(false);
                            this.toolSizeLabel.setVisible(false);
                        }
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void mouseEntered(final MouseEvent e) {
    }

    @Override
    public void mouseExited(final MouseEvent e) {
    }

    @Override
    public void mouseWheelMoved(final MouseWheelEvent e) {
        // While the zoom button is disabled, wheel zoom is off as well.
        if (!this.zoomButton.isEnabled()) {
            return;
        }
        // Each wheel notch multiplies the zoom by 0.9 or divides it by 0.9. For example, 0.1
        // becomes 0.09 going down or about 0.111 going up, until setZoom refuses a value outside
        // its range.
        if (e.getWheelRotation() > 0) {
            this.setZoom(scene.zoom * 0.9);
        }
        else {
            this.setZoom(scene.zoom / 0.9);
        }
    }

    @Override
    public void componentResized(final ComponentEvent e) {
        try {
            // The workspace fills the panel from its own y downwards, below the top toolbar.
            this.workspace.setSize(this.getWidth(), this.getHeight() - this.workspace.getY());
            // Anchors the right toolbar 20 pixels to the left of a strip as wide as the side
            // panel, measured from this panel's right edge.
            this.rightToolbar.originX = this.getWidth() - this.sidePanel.getWidth() - 20;
            // move the right toolbar to a second row when it would overlap the top toolbar
            if (this.rightToolbar.originX - this.rightToolbar.getExtent() < this.topToolbar.originX + this.topToolbar.getExtent()) {
                // An offset of 48 moves the right toolbar down to a second row. Once there is room
                // again, the offset goes back to 0.
                this.rightToolbar.offset = 48;
            }
            else {
                this.rightToolbar.offset = 0;
            }
            this.rightToolbar.updateCards();
            // Uses the same centring formula as setZoom, so the scene stays centred after a resize
            // without any change of zoom.
            scene.setLocation((int)(scene.offsetX * scene.zoom) + (this.workspace.getWidth() - scene.getWidth()) / 2, (int)(scene.offsetY * scene.zoom) + (this.workspace.getHeight() - scene.getHeight()) / 2);
            // Keeps the zoom button centred near the bottom of the workspace and the split button
            // at the middle of its right edge.
            this.zoomButton.setLocation((this.workspace.getWidth() - this.zoomButton.getWidth()) / 2, this.workspace.getHeight() - EditorLayout.scaleToScreen(44));
            this.splitButton.setLocation(this.workspace.getWidth() - this.splitButton.getWidth(), (this.workspace.getHeight() - this.splitButton.getHeight()) / 2);
        }
        catch (Exception ex) {}
    }

    @Override
    public void componentMoved(final ComponentEvent e) {
    }

    @Override
    public void componentShown(final ComponentEvent e) {
    }

    @Override
    public void componentHidden(final ComponentEvent e) {
    }

    @Override
    public void itemStateChanged(final ItemEvent e) {
        // Every item event from the combo, both select and deselect, copies the current index, so
        // speedIndex always matches the visible choice.
        if (e.getSource() == speedCombo) {
            this.speedIndex = (byte)speedCombo.getSelectedIndex();
        }
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // Two timers call this method: clockTimer, every 50 ms during a run, and the title timer,
        // every 2 seconds. Any event that is not from clockTimer only updates the window title.
        if (e.getSource() == Game.clockTimer) {
            // blink the run buttons every ten ticks
            if (++Game.tickCounter >= 10) {
                Game.tickCounter = 0;
            }
            if (Game.tickCounter == 0) {
                // The buttons' own mouseEntered and mouseExited handlers are called with a null
                // event to switch their look, and this makes them blink while a run goes on.
                runButton.mouseEntered(null);
                ProgramCanvas.instance.stopButton.mouseEntered(null);
                for (int j = 0; j < scene.robots.size(); ++j) {
                    // RobotListPanel.runButtons must stay in the same order as scene.robots,
                    // because a robot's run button is looked up by the robot's index.
                    if (scene.robots.get(j).isRunning()) {
                        ((ImageButton) RobotListPanel.instance.runButtons.get(j)).mouseEntered(null);
                    }
                }
            }
            else if (Game.tickCounter == 5) {
                runButton.mouseExited(null);
                ProgramCanvas.instance.stopButton.mouseExited(null);
                for (int j = 0; j < scene.robots.size(); ++j) {
                    if (scene.robots.get(j).isRunning()) {
                        ((ImageButton) RobotListPanel.instance.runButtons.get(j)).mouseExited(null);
                    }
                }
            }
            // Marks and memory views are refreshed only while the main robot runs. Other robots do
            // not change shownMarks.
            if (Game.mainRobot.isRunning()) {
                // A callPc of -1 makes every tick copy newMarks into shownMarks and then clear
                // newMarks, so each cell is picked up once.
                if (Game.mainRobot.simThread.callPc == -1) {
                    for (int k = 0; k < 980; ++k) {
                        Game.shownMarks[k] = Game.mainRobot.newMarks[k];
                        Game.mainRobot.newMarks[k] = false;
                    }
                }
                else if (Game.shownCallPc == -1) {
                    Game.shownCallPc = Game.mainRobot.simThread.callPc;
                    for (int k = 0; k < 980; ++k) {
                        Game.shownMarks[k] = Game.mainRobot.passMarks[k];
                    }
                }
                ProgramCanvas.instance.refreshAll();
                MemoryView.variables.showRegisters();
                MemoryView.memory.showMemory();
            }
            // Shows the clock's elapsed time to three decimals, for example 1.5 as "1.500 s". With
            // no clock running it shows zero.
            if (scene.clock != null) {
                timeLabel.setText(String.format("%.3f s", SimulationClock.getElapsed()));
            }
            else {
                timeLabel.setText("0.000 s");
            }
        }
        else {
            BlockGenerator.updateSimulationTitle();
        }
    }

    @Override
    public void mouseDragged(final MouseEvent e) {
        if (e.getSource() == this.zoomButton) {
            if (!this.zoomButton.isEnabled()) {
                return;
            }
            // The zoom doubles for every 200 pixels dragged right and halves for every 200 pixels
            // dragged left. From 0.1, a drag of +200 gives 0.2 and −200 gives 0.05. Beyond the
            // limits setZoom refuses the value and the last zoom it accepted stays.
            final double multiplier = Math.pow(2.0, (e.getX() - dragStartX) / 200.0);
            this.setZoom(zoomStart * multiplier);
        }
    }

    @Override
    public void mouseMoved(final MouseEvent e) {
    }

    @Override
    public final void onLayoutChanged() {
        topToolbar.originX = 20 + layers.getSlideRight();
        topToolbar.updateCards();
    }

    @Override
    public final void onValueChanged(final Slider control) {
        // Alpha is (100 − brightness) × 2.55, truncated. A brightness of 90 gives 25 and a
        // brightness of 0 gives 255, a fully opaque overlay.
        brightness = (byte)brightnessSlider.getValue();
        // lower brightness means a more opaque dark overlay
        final int alpha = (int)((100 - brightness) * 2.55);
        for (int i = 0; i < scene.cursorImage.getWidth(); ++i) {
            for (int j = 0; j < scene.cursorImage.getHeight(); ++j) {
                // Every pixel becomes black with only the alpha byte set, since the colour bits
                // are 0, so the whole overlay darkens the scene evenly.
                scene.cursorImage.setRGB(i, j, alpha << 24);
            }
        }
        this.workspace.repaint();
    }

    @Override
    public final void onShow(final PopupMenu menu) {
        // The arrow is placed just right of the button that opened the menu, with 20 scaled pixels
        // of overlap, and centred on the button's height. For the pencil, position and robot menus
        // the method returns before the arrow is shown.
        if (menu == this.shapeMenu) {
            this.penPreview.setLocation(this.shapeButton.getX() + this.shapeButton.getWidth() + SlidingPanel.getMargin() - EditorLayout.scaleToScreen(20), this.shapeButton.getY() + this.shapeButton.getHeight() / 2 - EditorLayout.scaleToScreen(10));
        }
        else if (menu == this.redSizeMenu) {
            this.penPreview.setLocation(this.addObjectButton.getX() + this.addObjectButton.getWidth() + SlidingPanel.getMargin() - EditorLayout.scaleToScreen(20), this.addObjectButton.getY() + this.addObjectButton.getHeight() / 2 - EditorLayout.scaleToScreen(10));
        }
        else if (menu == this.whiteSizeMenu) {
            this.penPreview.setLocation(this.wallButton.getX() + this.wallButton.getWidth() + SlidingPanel.getMargin() - EditorLayout.scaleToScreen(20), this.wallButton.getY() + this.wallButton.getHeight() / 2 - EditorLayout.scaleToScreen(10));
        }
        else if (menu == this.graySizeMenu) {
            this.penPreview.setLocation(this.whiteBrushButton.getX() + this.whiteBrushButton.getWidth() + SlidingPanel.getMargin() - EditorLayout.scaleToScreen(20), this.whiteBrushButton.getY() + this.whiteBrushButton.getHeight() / 2 - EditorLayout.scaleToScreen(10));
        }
        else if (menu == this.blackSizeMenu) {
            this.penPreview.setLocation(this.blackBrushButton.getX() + this.blackBrushButton.getWidth() + SlidingPanel.getMargin() - EditorLayout.scaleToScreen(20), this.blackBrushButton.getY() + this.blackBrushButton.getHeight() / 2 - EditorLayout.scaleToScreen(10));
        }
        else {
            if (menu != this.greenSizeMenu) {
                return;
            }
            this.penPreview.setLocation(this.gridButton.getX() + this.gridButton.getWidth() + SlidingPanel.getMargin() - EditorLayout.scaleToScreen(20), this.gridButton.getY() + this.gridButton.getHeight() / 2 - EditorLayout.scaleToScreen(10));
        }
        // Colouring the arrow with the menu's border colour makes it match the size menu that is
        // open.
        this.penPreview.setOutlineColor(menu.getBorderColor());
        this.penPreview.setFillColor(menu.getBorderColor());
        this.penPreview.setVisible(true);
        // The arrow is raised to the top again each time, because other layers may have been
        // placed over it since it was created.
        this.layers.setComponentZOrder(this.penPreview, 0);
        this.penPreview.repaint();
    }

    @Override
    public final void onClose() {
        // Called when a menu closes. Hiding the arrow here means it is only visible while a menu
        // is open.
        this.penPreview.setVisible(false);
    }

    @Override
    public final void onHidden() {
    }

    @Override
    public final void onSelect(final PopupMenu menu, final int value) {
        if (menu == this.shapeMenu) {
            // The selected value is stored as the shape code, and applyTool puts it into effect
            // before the button icon is updated.
            scene.tool = (byte)value;
            scene.applyTool();
            switch (value) {
                case 0: {
                    this.loadShapeIcon("/Recursos/Simulacion/FormaLibre.png");
                    break;
                }
                case 1: {
                    this.loadShapeIcon("/Recursos/Simulacion/FormaLinea.png");
                    break;
                }
                case 2: {
                    this.loadShapeIcon("/Recursos/Simulacion/FormaRectangulo.png");
                    break;
                }
                case 3: {
                    this.loadShapeIcon("/Recursos/Simulacion/FormaCuadrado.png");
                    break;
                }
                case 4: {
                    this.loadShapeIcon("/Recursos/Simulacion/FormaElipse.png");
                    break;
                }
                case 5: {
                    this.loadShapeIcon("/Recursos/Simulacion/FormaCirculo.png");
                    break;
                }
                case 6: {
                    this.loadShapeIcon("/Recursos/Simulacion/FormaArco.png");
                    break;
                }
                case 7: {
                    this.loadShapeIcon("/Recursos/Simulacion/FormaCintaAbierta.png");
                    break;
                }
                case 8: {
                    this.loadShapeIcon("/Recursos/Simulacion/FormaCintaCerrada.png");
                    break;
                }
                case 9: {
                    this.loadShapeIcon("/Recursos/Simulacion/FormaRellenar.png");
                    break;
                }
            }
            return;
        }
        if (menu == this.redSizeMenu) {
            // Each size menu sets its own mode: red gives 4 (objects), white gives 3 (wall), gray
            // gives 1 (white brush) and black gives 2 (black brush). The value becomes the stroke
            // size in millimetres.
            scene.setMode((byte)4);
            scene.setStrokeSize(value);
            // Each size menu moves the label to its own offset: 140, 310, 395 or 480 scaled units.
            layers.setItemOffset(toolSizeLabel, EditorLayout.scaleToScreen(140));
            // Formats the size in millimetres: 5 gives "5 mm", a multiple of ten such as 30 gives
            // "3 cm", and any other value such as 16 gives "1.6 cm".
            if (value == 5) {
                toolSizeLabel.setText("5 mm");
            }
            else if (value % 10 == 0) {
                toolSizeLabel.setText(String.format("%d cm", value / 10));
            }
            else {
                toolSizeLabel.setText(String.format("%.1f cm", (float)value / 10.0f));
            }
            toolSizeLabel.setVisible(true);
            dragButton.setEnabled(true);
            whiteBrushButton.setEnabled(true);
            blackBrushButton.setEnabled(true);
            wallButton.setEnabled(true);
            // Disabling the button that opened the menu marks it as the active tool, and all the
            // other tool buttons are enabled.
            addObjectButton.setEnabled(false);
            memoryButton.setEnabled(true);
            return;
        }
        if (menu == this.whiteSizeMenu) {
            scene.setMode((byte)3);
            scene.setStrokeSize(value);
            layers.setItemOffset(toolSizeLabel, EditorLayout.scaleToScreen(310));
            if (value == 5) {
                toolSizeLabel.setText("5 mm");
            }
            else if (value % 10 == 0) {
                toolSizeLabel.setText(String.format("%d cm", value / 10));
            }
            else {
                toolSizeLabel.setText(String.format("%.1f cm", (float)value / 10.0f));
            }
            toolSizeLabel.setVisible(true);
            dragButton.setEnabled(true);
            whiteBrushButton.setEnabled(true);
            blackBrushButton.setEnabled(true);
            wallButton.setEnabled(false);
            addObjectButton.setEnabled(true);
            memoryButton.setEnabled(true);
            return;
        }
        if (menu == this.graySizeMenu) {
            scene.setMode((byte)1);
            scene.setStrokeSize(value);
            layers.setItemOffset(toolSizeLabel, EditorLayout.scaleToScreen(395));
            if (value == 5) {
                toolSizeLabel.setText("5 mm");
            }
            else if (value % 10 == 0) {
                toolSizeLabel.setText(String.format("%d cm", value / 10));
            }
            else {
                toolSizeLabel.setText(String.format("%.1f cm", (float)value / 10.0f));
            }
            toolSizeLabel.setVisible(true);
            dragButton.setEnabled(true);
            whiteBrushButton.setEnabled(false);
            blackBrushButton.setEnabled(true);
            wallButton.setEnabled(true);
            addObjectButton.setEnabled(true);
            memoryButton.setEnabled(true);
            return;
        }
        if (menu == this.blackSizeMenu) {
            scene.setMode((byte)2);
            scene.setStrokeSize(value);
            layers.setItemOffset(toolSizeLabel, EditorLayout.scaleToScreen(480));
            if (value == 5) {
                toolSizeLabel.setText("5 mm");
            }
            else if (value % 10 == 0) {
                toolSizeLabel.setText(String.format("%d cm", value / 10));
            }
            else {
                toolSizeLabel.setText(String.format("%.1f cm", (float)value / 10.0f));
            }
            toolSizeLabel.setVisible(true);
            dragButton.setEnabled(true);
            whiteBrushButton.setEnabled(true);
            blackBrushButton.setEnabled(false);
            wallButton.setEnabled(true);
            addObjectButton.setEnabled(true);
            memoryButton.setEnabled(true);
            return;
        }
        if (menu == this.greenSizeMenu) {
            // Disabling the grid button marks the grid as on, so the next release on that button
            // turns it off.
            this.gridButton.setEnabled(false);
            scene.gridVisible = true;
            scene.gridSpacing = value;
            // The spacing is in millimetres and the label uses integer division, so a value of 10
            // shows "1 cm" and 200 shows "20 cm".
            shapeLengthLabel.setText(String.format("%d cm", value / 10));
            shapeLengthLabel.setVisible(true);
            this.workspace.repaint();
            return;
        }
        if (menu == this.pencilMenu) {
            if (value == 0) {
                // Clears the whole pencil overlay image and then repaints the workspace so the
                // cleared marks disappear.
                scene.overlayGraphics.clearRect(0, 0, scene.overlayImage.getWidth(), scene.overlayImage.getHeight());
                this.workspace.repaint();
                return;
            }
            if (value == 1) {
                // Items 1 to 4 set pen colours 0 to 3 through the scene.
                scene.setPenColor((byte)0);
                return;
            }
            if (value == 2) {
                scene.setPenColor((byte)1);
                return;
            }
            if (value == 3) {
                scene.setPenColor((byte)2);
                return;
            }
            if (value == 4) {
                scene.setPenColor((byte)3);
                return;
            }
        }
        else {
            if (menu == this.positionMenu) {
                // The iterator is created before the switch, but only cases 0, 1 and 2 use it.
                final Iterator<RobotView> iterator = scene.robots.iterator();
                switch (value) {
                    case 3: {
                        // Makes the obstacle count equal the saved count. Extra obstacles start at
                        // the centre and extras are taken from the front, both as components and
                        // from the list.
                        while (scene.obstacles.size() < scene.savedObstacles.size()) {
                            scene.addObstacle(4500.0, 4500.0, 10.0);
                        }
                        while (scene.obstacles.size() > scene.savedObstacles.size()) {
                            scene.remove((Component) scene.obstacles.get(0));
                            scene.obstacles.remove(0);
                        }
                        for (int i = 0; i < scene.obstacles.size(); ++i) {
                            scene.obstacles.get(i).setPosition(((Obstacle) scene.savedObstacles.get(i)).x, ((Obstacle) scene.savedObstacles.get(i)).y);
                            scene.obstacles.get(i).setAngle(((Obstacle) scene.savedObstacles.get(i)).angle);
                            scene.obstacles.get(i).setDiameter(((Obstacle) scene.savedObstacles.get(i)).size);
                            scene.obstacles.get(i).repaint();
                        }
                        this.updateObstacleCountIcon();
                        scene.repaint();
                        break;
                    }
                    case 1: {
                        while (iterator.hasNext()) {
                            iterator.next().updateTrail();
                        }
                        break;
                    }
                    case 0: {
                        while (iterator.hasNext()) {
                            final RobotView robot = iterator.next();
                            // Moves each robot to its stored default position and angle, then
                            // refreshes its screen position.
                            robot.moveTo(robot.defaultPose.posX, robot.defaultPose.posY, robot.defaultPose.angle);
                            robot.updateLocation();
                        }
                        break;
                    }
                    case 2: {
                        while (iterator.hasNext()) {
                            final RobotView robot = iterator.next();
                            robot.defaultPose.setVisible(!robot.defaultPose.isVisible());
                        }
                        break;
                    }
                    case 4: {
                        // Makes the saved count equal the obstacle count, dropping from the front.
                        // Then it copies each obstacle's pose into the saved one at the same index.
                        while (scene.savedObstacles.size() < scene.obstacles.size()) {
                            // A new Obstacle is only a holder here. The loop below overwrites its
                            // fields.
                            scene.savedObstacles.add(new Obstacle(scene));
                        }
                        while (scene.savedObstacles.size() > scene.obstacles.size()) {
                            scene.savedObstacles.remove(0);
                        }
                        for (int i = 0; i < scene.obstacles.size(); ++i) {
                            ((Obstacle) scene.savedObstacles.get(i)).angle = scene.obstacles.get(i).angle;
                            ((Obstacle) scene.savedObstacles.get(i)).x = scene.obstacles.get(i).x;
                            ((Obstacle) scene.savedObstacles.get(i)).y = scene.obstacles.get(i).y;
                            ((Obstacle) scene.savedObstacles.get(i)).size = scene.obstacles.get(i).size;
                        }
                        break;
                    }
                }
                return;
            }
            if (menu == this.robotMenu) {
                switch (value) {
                    case 0: {
                        Game.selectedRobot.program = null;
                        EditorLayout.runGarbageCollection();
                        return;
                    }
                    case 1: {
                        // The main robot cannot take a program from a file through this item.
                        if (Game.selectedRobot == Game.mainRobot) {
                            return;
                        }
                        final RobotView robot2 = Game.selectedRobot;
                        final JFileChooser selector = new JFileChooser(BlockGenerator.lastDirectory);
                        // The first filter accepts both extensions, and the two filters added
                        // after it narrow the choice to one extension each.
                        selector.setFileFilter(new ExtensionFileFilter("Todos los programas de ROBI", "robix|robi"));
                        selector.addChoosableFileFilter(new ExtensionFileFilter(String.valueOf(Language.translate("Programas de ROBI")) + " 2.0", "robi"));
                        selector.addChoosableFileFilter(new ExtensionFileFilter(String.valueOf(Language.translate("Programas de ROBI")) + " 3.0", "robix"));
                        selector.setAcceptAllFileFilterUsed(false);
                        // A result of 0 is JFileChooser.APPROVE_OPTION. The dialog is parented to
                        // the Principal frame and not to this window.
                        if (selector.showDialog(Principal.instance.frame, Language.translate("Abrir")) == 0) {
                            BlockGenerator.lastDirectory = selector.getCurrentDirectory().getAbsolutePath();
                            BlockGenerator.readProgramBytes(robot2, selector.getSelectedFile().getAbsolutePath());
                        }
                        EditorLayout.runGarbageCollection();
                        return;
                    }
                    case 2: {
                        // The icon comes from Config, and the robot's entry in the list is
                        // refreshed at its index in scene.robots.
                        Game.selectedRobot.setIconIndex(Config.getIconIndex());
                        // Robot list entries are looked up by the robot's index in scene.robots.
                        RobotListPanel.instance.updateButtonImage(this.scene.robots.indexOf(Game.selectedRobot));
                        return;
                    }
                    case 3: {
                        RobotListPanel.instance.promptRename(this.scene.robots.indexOf(Game.selectedRobot));
                        return;
                    }
                    case 4: {
                        RobotMemoryDialog.showWithMemory(Game.selectedRobot);
                        return;
                    }
                    case 5: {
                        Game.selectedRobot.hasGripper = !Game.selectedRobot.hasGripper;
                        Game.selectedRobot.repaint();
                        return;
                    }
                    case 6:
                    case 7:
                    case 8:
                    case 9: {
                        // Items 6 to 9 map to penColor 0 to 3. The recorded last position is
                        // reset to -1 as well.
                        Game.selectedRobot.penColor = (byte)(value - 6);
                        // simThread is read only when it is not null. Setting lastX and lastY to
                        // -1 marks the last recorded position as unset.
                        if (Game.selectedRobot.simThread != null) {
                            Game.selectedRobot.simThread.lastX = -1;
                            Game.selectedRobot.simThread.lastY = -1;
                        }
                        Game.selectedRobot.repaint();
                        return;
                    }
                    case 10: {
                        if (Game.selectedRobot == Game.mainRobot) {
                            return;
                        }
                        // The index is taken before removal, because afterwards indexOf would
                        // return -1. For example, deleting the robot at index 2 tells
                        // RobotListPanel to drop entry 2.
                        final int id = this.scene.robots.indexOf(Game.selectedRobot);
                        // If removeRobot returns false, nothing else changes and the add button
                        // keeps its state.
                        if (this.scene.removeRobot(Game.selectedRobot)) {
                            this.addRobotButton.setEnabled(true);
                            RobotListPanel.instance.removeRobot(id);
                            return;
                        }
                        break;
                    }
                }
            }
        }
    }

    public void filesDropped(final File[] files) {
        // Opens the files in the order the drop delivers them, with one BlockGenerator.openFile
        // call each.
        for (final File file : files) {
            BlockGenerator.openFile(file.getAbsolutePath());
        }
    }
}
