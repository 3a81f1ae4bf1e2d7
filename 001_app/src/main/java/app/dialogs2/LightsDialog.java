/*
 * Lets the user pick one of four two-bit states for each of six groups of lights drawn over two
 * robot images, and stores those states as two masks in data[1] and data[2], using seven bit
 * positions. Clicking a light canvas (onMouse) records the bit it controls in selectedMode and
 * opens one of two popup menus. The chosen item reaches applyMode through onSelect, which rewrites
 * the masks, and refreshPreview then copies them into data and repaints. Each CanvasHost calls
 * back into paint, which reads a state with getBitState and draws the matching glow, marker or
 * icon, with green corner brackets on the hovered group. The static insertAt and editAt entry
 * points reuse one lazily created instance for every call.
 */
package app.dialogs2;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import app.codegen.Language;
import app.ui.CanvasHost;
import app.ui.ComponentPainter;
import app.ui.ImageButton;
import app.ui.ImagePanel;
import melody.MenuItem;
import melody.PopupListener;
import melody.PopupMenu;
import valneLor.EditorLayout;
import resources.ThemeDialog;

public class LightsDialog extends BaseDialog
        implements PopupListener, MouseListener, ComponentPainter {
    /**
     * Created on first use by insertAt or editAt and reused afterwards, so the masks and menus
     * persist in this one object between calls.
     */
    public static LightsDialog instance;
    /**
     * Four items with ids 1 to 4. Every clickable target except the centre light opens this menu,
     * including the all-lights button.
     */
    private PopupMenu frontOptions;
    /**
     * Opened only by the centre light. Ids 5 to 7 pick a colour, and ids 2 and 3 repeat the front
     * menu's values so they reach the same applyMode cases.
     */
    private PopupMenu rearOptions;
    private ImageButton allButton;
    private ImageIcon encenderIcon;
    private ImageIcon apagarIcon;
    private ImageIcon noCambiarIcon;
    private ImageIcon invertirIcon;
    private ImageIcon rojaIcon;
    private ImageIcon verdeIcon;
    private ImageIcon azulIcon;
    private Paint centerRedPaint;
    private Paint centerGreenPaint;
    private Paint centerBluePaint;
    private Paint rearBluePaint;
    private Paint frontWhitePaint;
    private Paint sideRedPaint;
    private Paint topYellowPaint;
    /**
     * All four use bit 0. Indices 0 and 1 sit on the lower robot image and 2 and 3 on the upper
     * one.
     */
    private CanvasHost[] frontLights;
    /**
     * Share bit 1 and are painted with rearBluePaint when that bit's state is 1.
     */
    private CanvasHost[] sideLights;
    /**
     * Tall canvases that share bit 3, one on each robot image.
     */
    private CanvasHost[] topLights;
    /**
     * Split across two bits: indices 0 and 3 use bit 4, and indices 1 and 2 use bit 2, although
     * both pairs glow with the same red paint.
     */
    private CanvasHost[] bottomLights;
    /**
     * Uses bit 5 for its on/off state and bit 6 for its colour (1 red, 2 green, 3 blue).
     */
    private CanvasHost centerLight;
    private ImagePanel robiBottomImage;
    private ImagePanel robiTopImage;
    /**
     * High bit of every light's two-bit state, one bit per position 0 to 6. Bit 7 is never read.
     */
    private int firstBits;
    /**
     * Low bit of every light's two-bit state, paired position by position with firstBits.
     */
    private int secondBits;
    /**
     * Bit position 0 to 5 of the group last clicked, or 6 for the all-lights button. applyMode
     * treats 6 as "every light" and never uses it as a bit index.
     */
    public int selectedMode;
    /**
     * The canvas under the pointer, or null. paint compares it against a whole group, so hovering
     * one canvas highlights all canvases in its group.
     */
    private Object hoveredSource;

    public static boolean insertAt(int slot) {
        // Creates the shared instance on first use, so these entry points work before the dialog
        // has ever been shown.
        if (LightsDialog.instance == null) LightsDialog.instance = new LightsDialog();
        return LightsDialog.instance.showForSlot(slot);
    }

    /**
     * Same lazy creation as insertAt, then delegates to editSlot on the shared instance.
     */
    public static boolean editAt(int slot) {
        if (LightsDialog.instance == null) LightsDialog.instance = new LightsDialog();
        return LightsDialog.instance.editSlot(slot);
    }

    public LightsDialog() {
        super(Language.translate("Luces"), 550, 520, 3);
        // Slot 0 of data is fixed at 1 here and is never written again by this class. The light
        // masks live in slots 1 and 2.
        data[0] = 1;
        hoveredSource = null;
        encenderIcon = new ImageIcon(LightsDialog.class.getResource("/Recursos/DialogoLuces/Encender.png"));
        apagarIcon = new ImageIcon(LightsDialog.class.getResource("/Recursos/DialogoLuces/Apagar.png"));
        noCambiarIcon = new ImageIcon(LightsDialog.class.getResource("/Recursos/DialogoLuces/NoCambiar.png"));
        invertirIcon = new ImageIcon(LightsDialog.class.getResource("/Recursos/DialogoLuces/Invertir.png"));
        rojaIcon = new ImageIcon(LightsDialog.class.getResource("/Recursos/DialogoLuces/Roja.png"));
        verdeIcon = new ImageIcon(LightsDialog.class.getResource("/Recursos/DialogoLuces/Verde.png"));
        azulIcon = new ImageIcon(LightsDialog.class.getResource("/Recursos/DialogoLuces/Azul.png"));
        frontOptions = new PopupMenu(this, this);
        rearOptions = new PopupMenu(this, this);
        // The last MenuItem argument is the number that applyMode's switch cases test (1 on, 2
        // off, 3 no change, 4 toggle, 5 to 7 colours).
        MenuItem menuItem = new MenuItem(Language.translate("Encender"), encenderIcon, 32, 32, 1);
        frontOptions.addItem(menuItem);
        menuItem = new MenuItem(Language.translate("Apagar"), apagarIcon, 32, 32, 2);
        frontOptions.addItem(menuItem);
        menuItem = new MenuItem(Language.translate("No cambiar"), noCambiarIcon, 32, 32, 3);
        frontOptions.addItem(menuItem);
        menuItem = new MenuItem(Language.translate("Cambiar"), invertirIcon, 32, 32, 4);
        frontOptions.addItem(menuItem);
        menuItem = new MenuItem(Language.translate("Rojo"), rojaIcon, 32, 32, 5);
        rearOptions.addItem(menuItem);
        menuItem = new MenuItem(Language.translate("Verde"), verdeIcon, 32, 32, 6);
        rearOptions.addItem(menuItem);
        menuItem = new MenuItem(Language.translate("Azul"), azulIcon, 32, 32, 7);
        rearOptions.addItem(menuItem);
        menuItem = new MenuItem(Language.translate("Apagar"), apagarIcon, 32, 32, 2);
        rearOptions.addItem(menuItem);
        menuItem = new MenuItem(Language.translate("No cambiar"), noCambiarIcon, 32, 32, 3);
        rearOptions.addItem(menuItem);
        // Labels are created in the order 0 to 4, and onShow relies on those indices when it
        // re-translates them.
        addLabel(Language.translate("Frontales"), 8, 25, 120, 30, 2);
        addLabel(Language.translate("Inferiores"), 8, 135, 120, 30, 2);
        addLabel(Language.translate("Tricolor"), 8, 165, 120, 30, 2);
        addLabel(Language.translate("Traseras"), 8, 300, 120, 30, 2);
        // The "Todas" label is first placed like the others, then moved next to the all-lights
        // button.
        addLabel(Language.translate("Todas"), 8, 400, 120, 30, 0).setLocation(EditorLayout.scaleToScreen(290), EditorLayout.scaleToScreen(400));
        // These two images are the anchors that every light canvas is positioned against through
        // positionRelative. They must be created and scaled before the loops below, otherwise the
        // anchor sizes would be wrong.
        robiBottomImage = addTextLabel("/Recursos/DialogoLuces/RobiInferior.png", 350, 50);
        robiBottomImage.setScale(0.5f);
        robiTopImage = addImageLabel(EditorLayout.robiIcon.getImage(), 150, 50);
        robiTopImage.setScale(0.5f);
        allButton = addButton("/Recursos/DialogoLuces/Todas.png", 237, 350);
        // Centres the button horizontally on scaled x 350 while keeping the y position that
        // addButton gave it. Z-order 0 keeps it above the images.
        allButton.setLocation(EditorLayout.scaleToScreen(350) - allButton.getWidth() / 2, allButton.getY());
        allButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        panel.setComponentZOrder(allButton, 0);
        // Each canvas is a scaled 100x100 square that paints through this dialog's paint method
        // and reports enter and exit events to this dialog.
        frontLights = new CanvasHost[4];
        for (int i = 0; i < 4; ++i) {
            frontLights[i] = new CanvasHost(this);
            frontLights[i].setSize(EditorLayout.scaleToScreen(100), EditorLayout.scaleToScreen(100));
            panel.add(frontLights[i]);
            frontLights[i].addMouseListener(this);
            frontLights[i].setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
        // Ratios place each canvas centre at a fraction of the image, here 45% and 55% across and
        // 14.5% above the top edge.
        positionRelative(robiBottomImage, frontLights[0], 0.45, -0.145);
        positionRelative(robiBottomImage, frontLights[1], 0.55, -0.145);
        positionRelative(robiTopImage, frontLights[2], 0.45, -0.145);
        positionRelative(robiTopImage, frontLights[3], 0.55, -0.145);
        // Moves the upper pair to the front so it draws over the images it overlaps.
        panel.setComponentZOrder(frontLights[2], 0);
        panel.setComponentZOrder(frontLights[3], 0);
        sideLights = new CanvasHost[4];
        for (int i = 0; i < 4; ++i) {
            sideLights[i] = new CanvasHost(this);
            sideLights[i].setSize(EditorLayout.scaleToScreen(100), EditorLayout.scaleToScreen(100));
            panel.add(sideLights[i]);
            sideLights[i].addMouseListener(this);
            sideLights[i].setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
        positionRelative(robiBottomImage, sideLights[0], 0.315, 0.463);
        positionRelative(robiBottomImage, sideLights[1], 0.685, 0.463);
        positionRelative(robiTopImage, sideLights[2], 0.315, 0.463);
        positionRelative(robiTopImage, sideLights[3], 0.685, 0.463);
        // Only the lower-image pair of side lights is moved to the front.
        panel.setComponentZOrder(sideLights[0], 0);
        panel.setComponentZOrder(sideLights[1], 0);
        centerLight = new CanvasHost(this);
        centerLight.setSize(EditorLayout.scaleToScreen(100), EditorLayout.scaleToScreen(100));
        panel.add(centerLight);
        centerLight.addMouseListener(this);
        centerLight.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The centre light sits at 50% across and 48% down on the upper robot image only.
        positionRelative(robiTopImage, centerLight, 0.5, 0.48);
        panel.setComponentZOrder(centerLight, 0);
        // Top and bottom lights are tall 50x150 scaled strips centred almost on the images' bottom
        // edge (ratios 0.99 and 0.98).
        topLights = new CanvasHost[2];
        for (int i = 0; i < 2; ++i) {
            topLights[i] = new CanvasHost(this);
            topLights[i].setSize(EditorLayout.scaleToScreen(50), EditorLayout.scaleToScreen(150));
            panel.add(topLights[i]);
            topLights[i].addMouseListener(this);
            topLights[i].setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
        positionRelative(robiBottomImage, topLights[0], 0.5, 0.99);
        positionRelative(robiTopImage, topLights[1], 0.5, 0.99);
        bottomLights = new CanvasHost[4];
        for (int i = 0; i < 4; ++i) {
            bottomLights[i] = new CanvasHost(this);
            bottomLights[i].setSize(EditorLayout.scaleToScreen(50), EditorLayout.scaleToScreen(150));
            panel.add(bottomLights[i]);
            bottomLights[i].addMouseListener(this);
            bottomLights[i].setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
        positionRelative(robiBottomImage, bottomLights[0], 0.35, 0.98);
        positionRelative(robiBottomImage, bottomLights[1], 0.65, 0.98);
        positionRelative(robiTopImage, bottomLights[2], 0.35, 0.98);
        positionRelative(robiTopImage, bottomLights[3], 0.65, 0.98);
        // The paints are built after every canvas has its size, because their geometry comes from
        // getWidth and getHeight. Each paint is in the canvas's own coordinates and shared by
        // every canvas of the same size. This one is centred in the square with its focus on the
        // bottom edge, so the white glow is brightest at the bottom centre.
        frontWhitePaint = new RadialGradientPaint(new Point2D.Float(frontLights[0].getWidth() / 2, frontLights[0].getHeight() / 2), frontLights[0].getWidth() / 2, new Point2D.Float(frontLights[0].getWidth() / 2, frontLights[0].getHeight()), new float[]{0.0f, 0.1f, 1.0f}, new Color[]{new Color(255, 255, 255, 255), new Color(255, 255, 255, 200), new Color(255, 255, 255, 0)}, MultipleGradientPaint.CycleMethod.NO_CYCLE);
        // The three centre paints fade from an opaque tint at the middle to fully transparent at
        // radius width/2, so the square's corners stay clear.
        centerRedPaint = new RadialGradientPaint(new Point2D.Float(centerLight.getWidth() / 2, centerLight.getHeight() / 2), centerLight.getWidth() / 2, new float[]{0.0f, 1.0f}, new Color[]{new Color(255, 100, 100, 255), new Color(255, 0, 0, 0)});
        centerGreenPaint = new RadialGradientPaint(new Point2D.Float(centerLight.getWidth() / 2, centerLight.getHeight() / 2), centerLight.getWidth() / 2, new float[]{0.0f, 1.0f}, new Color[]{new Color(100, 255, 100, 255), new Color(0, 255, 0, 0)});
        centerBluePaint = new RadialGradientPaint(new Point2D.Float(centerLight.getWidth() / 2, centerLight.getHeight() / 2), centerLight.getWidth() / 2, new float[]{0.0f, 1.0f}, new Color[]{new Color(100, 100, 255, 255), new Color(0, 0, 255, 0)});
        // The ten-percent stop keeps a nearly opaque core before the blue fades out over the rest
        // of the radius.
        rearBluePaint = new RadialGradientPaint(new Point2D.Float(sideLights[0].getWidth() / 2, sideLights[0].getHeight() / 2), sideLights[0].getWidth() / 2, new float[]{0.0f, 0.1f, 1.0f}, new Color[]{new Color(100, 100, 255, 255), new Color(0, 0, 255, 200), new Color(0, 0, 255, 0)});
        // This constructor fits the gradient to the rectangle's bounds, so on the 50x150 strips
        // the yellow glow stretches into a tall ellipse rather than a circle.
        topYellowPaint = new RadialGradientPaint(new Rectangle2D.Float(0.0f, 0.0f, topLights[0].getWidth(), topLights[0].getHeight()), new float[]{0.0f, 0.1f, 1.0f}, new Color[]{new Color(255, 255, 0, 255), new Color(255, 255, 0, 200), new Color(255, 255, 0, 0)}, MultipleGradientPaint.CycleMethod.NO_CYCLE);
        // Built from bottomLights[0] but also used for bottomLights[1] and [2], which have the
        // same size.
        sideRedPaint = new RadialGradientPaint(new Rectangle2D.Float(0.0f, 0.0f, bottomLights[0].getWidth(), bottomLights[0].getHeight()), new float[]{0.0f, 0.1f, 1.0f}, new Color[]{new Color(255, 0, 0, 255), new Color(255, 0, 0, 200), new Color(255, 0, 0, 0)}, MultipleGradientPaint.CycleMethod.NO_CYCLE);
    }

    /**
     * Centres component on the point that lies ratioX and ratioY of the way across the anchor,
     * rounding with +0.5 before truncation. For example, an anchor at x=100 with width 200 and
     * ratioX 0.45 gives 100+90=190, so a 100-wide component is placed at x=140.
     */
    private static void positionRelative(ImagePanel anchor, JComponent component, double ratioX, double ratioY) {
        component.setLocation(anchor.getX() + (int) (anchor.getWidth() * ratioX + 0.5) - component.getWidth() / 2, anchor.getY() + (int) (anchor.getHeight() * ratioY + 0.5) - component.getHeight() / 2);
    }

    @Override
    protected final void beforeShow() {
        // Called before the dialog opens, so a menu left closing from the last use does not carry
        // that flag over.
        frontOptions.resetClosing();
        rearOptions.resetClosing();
    }

    @Override
    public final void onShow() {
        // Re-reads every translated string on each show, so a language change applies to the
        // title, labels and menu items. The indices follow creation order in the constructor.
        setTitle(Language.translate("Luces"));
        helpPanel.loadHelp("Luces");
        panel.setLabelText(Language.translate("Frontales"), 0);
        panel.setLabelText(Language.translate("Inferiores"), 1);
        panel.setLabelText(Language.translate("Tricolor"), 2);
        panel.setLabelText(Language.translate("Traseras"), 3);
        panel.setLabelText(Language.translate("Todas"), 4);
        frontOptions.setItemLabel(Language.translate("Encender"), 0);
        frontOptions.setItemLabel(Language.translate("Apagar"), 1);
        frontOptions.setItemLabel(Language.translate("No cambiar"), 2);
        frontOptions.setItemLabel(Language.translate("Cambiar"), 3);
        rearOptions.setItemLabel(Language.translate("Rojo"), 0);
        rearOptions.setItemLabel(Language.translate("Verde"), 1);
        rearOptions.setItemLabel(Language.translate("Azul"), 2);
        rearOptions.setItemLabel(Language.translate("Apagar"), 3);
        rearOptions.setItemLabel(Language.translate("No cambiar"), 4);
    }

    @Override
    public final void resetInputs() {
        // Defaults every position to state 2, the value that menu item 3 ("No cambiar") sets.
        firstBits = 255;
        secondBits = 0;
        // Both menus are re-tinted here and in loadValues, so a new or loaded block shows the
        // current theme.
        frontOptions.shiftHue(ThemeDialog.thumbnailTint);
        rearOptions.shiftHue(ThemeDialog.thumbnailTint);
    }

    // Two-bit state of a light: bit from firstBits is the high bit, bit from secondBits the low bit.
    public final int getBitState(int bitPos) {
        // For example, with firstBits 223 and secondBits 255, bit 5 gives (0<<1)+1 = 1 and bit 0
        // gives (1<<1)+1 = 3.
        return ((firstBits >>> bitPos & 1) << 1) + (secondBits >>> bitPos & 1);
    }

    @Override
    public final void loadValues() {
        // Only bits 0 to 6 are ever read, so any bits above 7 in the stored values have no effect
        // on a state.
        firstBits = data[1];
        secondBits = data[2];
        frontOptions.shiftHue(ThemeDialog.thumbnailTint);
        rearOptions.shiftHue(ThemeDialog.thumbnailTint);
    }

    public final void saveState() {
        // Narrowed to one byte each, which keeps bits 0 to 7, all the bits this dialog uses.
        data[1] = (byte) firstBits;
        data[2] = (byte) secondBits;
    }

    @Override
    public final void refreshPreview() {
        // Runs after every edit and every hover change, so data always mirrors the current masks
        // before the canvases repaint.
        saveState();
        repaint();
    }

    /**
     * Writes state op for the bit in selectedMode by setting the high bit (firstBits) and the low
     * bit (secondBits) separately. Ops 5 to 7 also write bit selectedMode+1. Any op without a case
     * leaves both masks unchanged.
     */
    public final void applyMode(int op) {
        // The all-lights branch overwrites whole masks and only reached through frontOptions, so
        // only ops 1 to 4 occur. Op 4 uses 223 (binary 11011111): every bit gets state 3 except
        // bit 5, which gets state 1 with bit 6 still at 3, so the centre light paints blue.
        if (selectedMode == 6) {
            switch (op) {
                case 1: {
                    firstBits = 0;
                    secondBits = 255;
                    break;
                }
                case 2: {
                    firstBits = 0;
                    secondBits = 0;
                    break;
                }
                case 3: {
                    firstBits = 255;
                    secondBits = 0;
                    break;
                }
                case 4: {
                    firstBits = 223;
                    secondBits = 255;
                    break;
                }

            }
        } else {
            switch (op) {
                case 1: {
                    // State 1: high bit cleared, low bit set.
                    firstBits &= ~(1 << selectedMode);
                    secondBits |= 1 << selectedMode;
                    break;
                }
                case 2: {
                    firstBits &= ~(1 << selectedMode);
                    secondBits &= ~(1 << selectedMode);
                    // Turning the centre light off also zeroes its colour bit, so a later state 1
                    // on bit 5 without a colour choice draws the dark dot.
                    if (selectedMode == 5) {
                        firstBits &= ~(1 << selectedMode + 1);
                        secondBits &= ~(1 << selectedMode + 1);
                    }
                    break;
                }
                case 3: {
                    // State 2: high bit set, low bit cleared. For the centre light this leaves the
                    // colour in bit 6 untouched.
                    firstBits |= 1 << selectedMode;
                    secondBits &= ~(1 << selectedMode);
                    break;
                }
                case 4: {
                    firstBits |= 1 << selectedMode;
                    secondBits |= 1 << selectedMode;
                    break;
                }
                // Cases 5 to 7 come only from rearOptions, where selectedMode is 5. Each turns bit
                // 5 on and writes colour state 1, 2 or 3 into bit 6.
                case 5: {
                    firstBits &= ~(1 << selectedMode);
                    secondBits |= 1 << selectedMode;
                    firstBits &= ~(1 << selectedMode + 1);
                    secondBits |= 1 << selectedMode + 1;
                    break;
                }
                case 6: {
                    firstBits &= ~(1 << selectedMode);
                    secondBits |= 1 << selectedMode;
                    firstBits |= 1 << selectedMode + 1;
                    secondBits &= ~(1 << selectedMode + 1);
                    break;
                }
                case 7: {
                    firstBits &= ~(1 << selectedMode);
                    secondBits |= 1 << selectedMode;
                    firstBits |= 1 << selectedMode + 1;
                    secondBits |= 1 << selectedMode + 1;
                    break;
                }

            }
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        // Entering or leaving a canvas only changes the hover highlight, but it still goes through
        // refreshPreview, so data is rewritten from the masks each time.
        hoveredSource = e.getSource();
        refreshPreview();
    }

    @Override
    public void mouseExited(MouseEvent e) {
        hoveredSource = null;
        refreshPreview();
    }

    @Override
    public final void onMouse(MouseEvent e) {
        // Maps the clicked canvas to its bit position and opens the matching menu at the click
        // point. The bottom lights are split by index, 1 and 2 to bit 2 and 0 and 3 to bit 4. A
        // source that matches no branch opens nothing.
        Object source;
        if ((source = e.getSource()) == frontLights[0] || source == frontLights[1] || source == frontLights[2] || source == frontLights[3]) {
            selectedMode = 0;
            frontOptions.show(e.getComponent(), e.getX(), e.getY());
        } else if (source == sideLights[0] || source == sideLights[1] || source == sideLights[2] || source == sideLights[3]) {
            selectedMode = 1;
            frontOptions.show(e.getComponent(), e.getX(), e.getY());
        } else if (source == centerLight) {
            // Only the centre light uses the colour menu, because bit 5 and bit 6 are edited
            // together.
            selectedMode = 5;
            rearOptions.show(e.getComponent(), e.getX(), e.getY());
        } else if (source == bottomLights[1] || source == bottomLights[2]) {
            selectedMode = 2;
            frontOptions.show(e.getComponent(), e.getX(), e.getY());
        } else if (source == topLights[0] || source == topLights[1]) {
            selectedMode = 3;
            frontOptions.show(e.getComponent(), e.getX(), e.getY());
        } else if (source == bottomLights[0] || source == bottomLights[3]) {
            selectedMode = 4;
            frontOptions.show(e.getComponent(), e.getX(), e.getY());
        } else if (source == allButton) {
            // 6 is the all-lights value, so applyMode rewrites every bit at once.
            selectedMode = 6;
            frontOptions.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    @Override
    public final void onSelect(PopupMenu menu, int m) {
        // m is passed to applyMode unchanged, and the same handling runs for both menus because
        // their item numbers do not clash in meaning.
        applyMode(m);
        refreshPreview();
    }

    /**
     * The remaining popup and dialog callbacks need no work here.
     */
    @Override
    public final void onShow(PopupMenu menu) {
    }

    @Override
    public final void onClose() {
    }

    @Override
    public final void onHidden() {
    }

    @Override
    public final void paint(JComponent component, Graphics2D g2d) {
        // Dispatches on which canvas is painting. Each group reads its own bit and draws state 0
        // as a faint dark disc with a dark dot, 1 as its glow paint, 2 as a faint white disc, and
        // 3 as the toggle icon.
        if (component == frontLights[0] || component == frontLights[1] || component == frontLights[2] || component == frontLights[3]) {
            switch (getBitState(0)) {
                case 0: {
                    g2d.setColor(new Color(0, 0, 0, 20));
                    g2d.fillOval(0, 0, component.getWidth() - 1, component.getHeight() - 1);
                    g2d.setColor(new Color(0, 0, 0, 192));
                    // Here the dot and the icon in state 3 are anchored to the bottom edge rather
                    // than the centre, matching frontWhitePaint's focus on that edge.
                    g2d.fillOval(component.getWidth() / 2 - 6, component.getHeight() - 6, 12, 12);
                    break;
                }
                case 1: {
                    g2d.setPaint(frontWhitePaint);
                    g2d.fillRect(0, 0, component.getWidth(), component.getHeight());
                    break;
                }
                case 2: {
                    g2d.setColor(new Color(255, 255, 255, 20));
                    g2d.fillOval(0, 0, component.getWidth() - 1, component.getHeight() - 1);
                    g2d.setColor(new Color(255, 255, 255, 192));
                    g2d.fillOval(component.getWidth() / 2 - 6, component.getHeight() - 6, 12, 12);
                    break;
                }
                case 3: {
                    g2d.drawImage(invertirIcon.getImage(), (component.getWidth() - invertirIcon.getIconWidth()) / 2, component.getHeight() - invertirIcon.getIconHeight(), null);
                    break;
                }
            }
            // The brackets appear on all four front canvases together, because the test checks the
            // hovered canvas against the whole group.
            if (hoveredSource == frontLights[0] || hoveredSource == frontLights[1] || hoveredSource == frontLights[2] || hoveredSource == frontLights[3]) {
                g2d.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2d.setColor(Color.GREEN);
                // Canvases 0 and 2 draw brackets on their left corners and 1 and 3 on their right
                // corners, so each pair is framed from its outer sides.
                if (component == frontLights[0] || component == frontLights[2]) {
                    g2d.drawLine(0, 0, 0, component.getHeight() / 3);
                    g2d.drawLine(0, 0, component.getHeight() / 3, 0);
                    g2d.drawLine(0, component.getHeight() - 1, 0, 2 * component.getHeight() / 3);
                    g2d.drawLine(0, component.getHeight() - 1, component.getHeight() / 3, component.getHeight() - 1);
                } else if (component == frontLights[1] || component == frontLights[3]) {
                    g2d.drawLine(component.getWidth() - 1, 0, component.getWidth() - 1, component.getHeight() / 3);
                    g2d.drawLine(component.getWidth() - 1, 0, 2 * component.getHeight() / 3, 0);
                    g2d.drawLine(component.getWidth() - 1, component.getHeight() - 1, component.getWidth() - 1, 2 * component.getHeight() / 3);
                    g2d.drawLine(component.getWidth() - 1, component.getHeight() - 1, 2 * component.getHeight() / 3, component.getHeight() - 1);
                }
            }
        } else if (component == sideLights[0] || component == sideLights[1] || component == sideLights[2] || component == sideLights[3]) {
            // Unlike the front lights, state 2 here draws only the faint white disc, without a
            // dot.
            switch (getBitState(1)) {
                case 0: {
                    g2d.setColor(new Color(0, 0, 0, 20));
                    g2d.fillOval(0, 0, component.getWidth() - 1, component.getHeight() - 1);
                    g2d.setColor(new Color(0, 0, 0, 192));
                    g2d.fillOval(component.getWidth() / 2 - 6, component.getHeight() / 2 - 6, 12, 12);
                    break;
                }
                case 1: {
                    g2d.setPaint(rearBluePaint);
                    g2d.fillRect(0, 0, component.getWidth(), component.getHeight());
                    break;
                }
                case 2: {
                    g2d.setColor(new Color(255, 255, 255, 20));
                    g2d.fillOval(0, 0, component.getWidth() - 1, component.getHeight() - 1);
                    break;
                }
                case 3: {
                    g2d.drawImage(invertirIcon.getImage(), (component.getWidth() - invertirIcon.getIconWidth()) / 2, (component.getHeight() - invertirIcon.getIconHeight()) / 2, null);
                    break;
                }
            }
            if (hoveredSource == sideLights[0] || hoveredSource == sideLights[1] || hoveredSource == sideLights[2] || hoveredSource == sideLights[3]) {
                g2d.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2d.setColor(Color.GREEN);
                // Only sideLights[0] and [1] get brackets. Hovering index 2 or 3 also qualifies
                // above, but draws nothing on those two canvases.
                if (component == sideLights[0]) {
                    g2d.drawLine(0, 0, 0, component.getHeight() / 3);
                    g2d.drawLine(0, 0, component.getHeight() / 3, 0);
                    g2d.drawLine(0, component.getHeight() - 1, 0, 2 * component.getHeight() / 3);
                    g2d.drawLine(0, component.getHeight() - 1, component.getHeight() / 3, component.getHeight() - 1);
                } else if (component == sideLights[1]) {
                    g2d.drawLine(component.getWidth() - 1, 0, component.getWidth() - 1, component.getHeight() / 3);
                    g2d.drawLine(component.getWidth() - 1, 0, 2 * component.getHeight() / 3, 0);
                    g2d.drawLine(component.getWidth() - 1, component.getHeight() - 1, component.getWidth() - 1, 2 * component.getHeight() / 3);
                    g2d.drawLine(component.getWidth() - 1, component.getHeight() - 1, 2 * component.getHeight() / 3, component.getHeight() - 1);
                }
            }
        } else if (component == centerLight) {
            // State 1 of bit 5 draws nothing of its own; the inner switch on bit 6 decides what
            // appears.
            switch (getBitState(5)) {
                case 0: {
                    g2d.setColor(new Color(0, 0, 0, 20));
                    g2d.fillOval(0, 0, component.getWidth() - 1, component.getHeight() - 1);
                    g2d.setColor(new Color(0, 0, 0, 192));
                    g2d.fillOval(component.getWidth() / 2 - 6, component.getHeight() / 2 - 6, 12, 12);
                    break;
                }
                case 1: {
                    switch (getBitState(6)) {
                        // Colour state 0 means on without a chosen colour (reachable when bit 5 is
                        // set to 1 by op 1), shown only as the dark dot with no halo.
                        case 0: {
                            g2d.setColor(new Color(0, 0, 0, 192));
                            g2d.fillOval(component.getWidth() / 2 - 6, component.getHeight() / 2 - 6, 12, 12);
                            break;
                        }
                        case 1: {
                            g2d.setPaint(centerRedPaint);
                            g2d.fillRect(0, 0, component.getWidth(), component.getHeight());
                            break;
                        }
                        case 2: {
                            g2d.setPaint(centerGreenPaint);
                            g2d.fillRect(0, 0, component.getWidth(), component.getHeight());
                            break;
                        }
                        case 3: {
                            g2d.setPaint(centerBluePaint);
                            g2d.fillRect(0, 0, component.getWidth(), component.getHeight());
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    g2d.setColor(new Color(255, 255, 255, 20));
                    g2d.fillOval(0, 0, component.getWidth() - 1, component.getHeight() - 1);
                    break;
                }
                case 3: {
                    g2d.drawImage(invertirIcon.getImage(), (component.getWidth() - invertirIcon.getIconWidth()) / 2, (component.getHeight() - invertirIcon.getIconHeight()) / 2, null);
                    break;
                }
            }
            // A single canvas, so brackets go on all four corners.
            if (hoveredSource == centerLight) {
                g2d.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2d.setColor(Color.GREEN);
                g2d.drawLine(0, 0, 0, component.getHeight() / 3);
                g2d.drawLine(0, 0, component.getHeight() / 3, 0);
                g2d.drawLine(0, component.getHeight() - 1, 0, 2 * component.getHeight() / 3);
                g2d.drawLine(0, component.getHeight() - 1, component.getHeight() / 3, component.getHeight() - 1);
                g2d.drawLine(component.getWidth() - 1, 0, component.getWidth() - 1, component.getHeight() / 3);
                g2d.drawLine(component.getWidth() - 1, 0, 2 * component.getHeight() / 3, 0);
                g2d.drawLine(component.getWidth() - 1, component.getHeight() - 1, component.getWidth() - 1, 2 * component.getHeight() / 3);
                g2d.drawLine(component.getWidth() - 1, component.getHeight() - 1, 2 * component.getHeight() / 3, component.getHeight() - 1);
            }
        } else if (component == topLights[0] || component == topLights[1]) {
            // States 0 and 2 both draw a centre dot, dark when off and light grey when unchanged.
            switch (getBitState(3)) {
                case 0: {
                    g2d.setColor(new Color(0, 0, 0, 20));
                    g2d.fillOval(0, 0, component.getWidth() - 1, component.getHeight() - 1);
                    g2d.setColor(new Color(0, 0, 0, 192));
                    g2d.fillOval(component.getWidth() / 2 - 6, component.getHeight() / 2 - 6, 12, 12);
                    break;
                }
                case 1: {
                    g2d.setPaint(topYellowPaint);
                    g2d.fillRect(0, 0, component.getWidth(), component.getHeight());
                    break;
                }
                case 2: {
                    g2d.setColor(new Color(255, 255, 255, 20));
                    g2d.fillOval(0, 0, component.getWidth() - 1, component.getHeight() - 1);
                    g2d.setColor(new Color(200, 200, 200, 192));
                    g2d.fillOval(component.getWidth() / 2 - 6, component.getHeight() / 2 - 6, 12, 12);
                    break;
                }
                case 3: {
                    g2d.drawImage(invertirIcon.getImage(), (component.getWidth() - invertirIcon.getIconWidth()) / 2, (component.getHeight() - invertirIcon.getIconHeight()) / 2, null);
                    break;
                }
            }
            if (hoveredSource == topLights[0] || hoveredSource == topLights[1]) {
                g2d.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2d.setColor(Color.GREEN);
                g2d.drawLine(0, 0, 0, component.getHeight() / 3);
                g2d.drawLine(0, 0, component.getHeight() / 3, 0);
                g2d.drawLine(0, component.getHeight() - 1, 0, 2 * component.getHeight() / 3);
                g2d.drawLine(0, component.getHeight() - 1, component.getHeight() / 3, component.getHeight() - 1);
                g2d.drawLine(component.getWidth() - 1, 0, component.getWidth() - 1, component.getHeight() / 3);
                g2d.drawLine(component.getWidth() - 1, 0, 2 * component.getHeight() / 3, 0);
                g2d.drawLine(component.getWidth() - 1, component.getHeight() - 1, component.getWidth() - 1, 2 * component.getHeight() / 3);
                g2d.drawLine(component.getWidth() - 1, component.getHeight() - 1, 2 * component.getHeight() / 3, component.getHeight() - 1);
            }
        } else if (component == bottomLights[0] || component == bottomLights[3]) {
            // Shares sideRedPaint and drawing with the next branch, but reads bit 4 instead of bit
            // 2, so the two bottom pairs can differ.
            switch (getBitState(4)) {
                case 0: {
                    g2d.setColor(new Color(0, 0, 0, 20));
                    g2d.fillOval(0, 0, component.getWidth() - 1, component.getHeight() - 1);
                    g2d.setColor(new Color(0, 0, 0, 192));
                    g2d.fillOval(component.getWidth() / 2 - 6, component.getHeight() / 2 - 6, 12, 12);
                    break;
                }
                case 1: {
                    g2d.setPaint(sideRedPaint);
                    g2d.fillRect(0, 0, component.getWidth(), component.getHeight());
                    break;
                }
                case 2: {
                    g2d.setColor(new Color(255, 255, 255, 20));
                    g2d.fillOval(0, 0, component.getWidth() - 1, component.getHeight() - 1);
                    g2d.setColor(new Color(200, 200, 200, 192));
                    g2d.fillOval(component.getWidth() / 2 - 6, component.getHeight() / 2 - 6, 12, 12);
                    break;
                }
                case 3: {
                    g2d.drawImage(invertirIcon.getImage(), (component.getWidth() - invertirIcon.getIconWidth()) / 2, (component.getHeight() - invertirIcon.getIconHeight()) / 2, null);
                    break;
                }
            }
            if (hoveredSource == bottomLights[0] || hoveredSource == bottomLights[3]) {
                g2d.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2d.setColor(Color.GREEN);
                g2d.drawLine(0, 0, 0, component.getHeight() / 3);
                g2d.drawLine(0, 0, component.getHeight() / 3, 0);
                g2d.drawLine(0, component.getHeight() - 1, 0, 2 * component.getHeight() / 3);
                g2d.drawLine(0, component.getHeight() - 1, component.getHeight() / 3, component.getHeight() - 1);
                g2d.drawLine(component.getWidth() - 1, 0, component.getWidth() - 1, component.getHeight() / 3);
                g2d.drawLine(component.getWidth() - 1, 0, 2 * component.getHeight() / 3, 0);
                g2d.drawLine(component.getWidth() - 1, component.getHeight() - 1, component.getWidth() - 1, 2 * component.getHeight() / 3);
                g2d.drawLine(component.getWidth() - 1, component.getHeight() - 1, 2 * component.getHeight() / 3, component.getHeight() - 1);
            }
        } else if (component == bottomLights[1] || component == bottomLights[2]) {
            // The inner pair of bottom lights on each image, edited when selectedMode is 2.
            switch (getBitState(2)) {
                case 0: {
                    g2d.setColor(new Color(0, 0, 0, 20));
                    g2d.fillOval(0, 0, component.getWidth() - 1, component.getHeight() - 1);
                    g2d.setColor(new Color(0, 0, 0, 192));
                    g2d.fillOval(component.getWidth() / 2 - 6, component.getHeight() / 2 - 6, 12, 12);
                    break;
                }
                case 1: {
                    g2d.setPaint(sideRedPaint);
                    g2d.fillRect(0, 0, component.getWidth(), component.getHeight());
                    break;
                }
                case 2: {
                    g2d.setColor(new Color(255, 255, 255, 20));
                    g2d.fillOval(0, 0, component.getWidth() - 1, component.getHeight() - 1);
                    g2d.setColor(new Color(200, 200, 200, 192));
                    g2d.fillOval(component.getWidth() / 2 - 6, component.getHeight() / 2 - 6, 12, 12);
                    break;
                }
                case 3: {
                    g2d.drawImage(invertirIcon.getImage(), (component.getWidth() - invertirIcon.getIconWidth()) / 2, (component.getHeight() - invertirIcon.getIconHeight()) / 2, null);
                    break;
                }
            }
            if (hoveredSource == bottomLights[1] || hoveredSource == bottomLights[2]) {
                g2d.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g2d.setColor(Color.GREEN);
                g2d.drawLine(0, 0, 0, component.getHeight() / 3);
                g2d.drawLine(0, 0, component.getHeight() / 3, 0);
                g2d.drawLine(0, component.getHeight() - 1, 0, 2 * component.getHeight() / 3);
                g2d.drawLine(0, component.getHeight() - 1, component.getHeight() / 3, component.getHeight() - 1);
                g2d.drawLine(component.getWidth() - 1, 0, component.getWidth() - 1, component.getHeight() / 3);
                g2d.drawLine(component.getWidth() - 1, 0, 2 * component.getHeight() / 3, 0);
                g2d.drawLine(component.getWidth() - 1, component.getHeight() - 1, component.getWidth() - 1, 2 * component.getHeight() / 3);
                g2d.drawLine(component.getWidth() - 1, component.getHeight() - 1, 2 * component.getHeight() / 3, component.getHeight() - 1);
            }
        }
    }
}
