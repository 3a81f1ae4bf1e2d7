/*
 * Modal editor for the color theme that keeps each current tint, its default and the two
 * background paths in public static fields. The constructor loads or draws each diagram image,
 * crops it to its opaque pixels, takes its average color as current and default tint, and shows a
 * scaled preview. Releasing the mouse on a preview passes that tint and its default to ColorDialog
 * and stores the result, and then refreshImages redraws every preview from fresh images.
 * showDialog syncs the previews, blocks while the dialog is open, and then applyTheme pushes the
 * tints to the main window.
 */
package resources;

import app.codegen.Language;

import app.dialogs2.FormPanel;

import melody.PopupMenu;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;

import app.robot.Game;

import app.ui.CanvasHost;
import app.ui.ComponentPainter;
import app.ui.DiagramBlock;
import app.ui.ImageButton;

import valneLor.EditorLayout;
import valneLor.ProgramCanvas;
import valneLor.Principal;

public class ThemeDialog extends JDialog implements MouseListener, ComponentPainter
{
    public static ThemeDialog instance;
    /**
     * Fixed 512 by 390 form that holds every button and preview; backgroundOverlay is later
     * stretched to the same scaled size.
     */
    private FormPanel panel = new FormPanel(512, 390);
    private ImageButton backgroundOverlay;
    private ImageButton thumbnailOverlay;
    private CanvasHost sidebar;
    /**
     * Path of the image behind Principal's secondBackgroundImage; mouseReleased tries it as a
     * classpath resource, then as a file, then falls back to a bundled resource.
     */
    public static String backgroundPath;
    /**
     * Same as backgroundPath, but for Principal's backgroundImage, which the thumbnail preview
     * shows.
     */
    public static String foregroundPath;
    /**
     * Current tints; each has a default* partner that is passed with it to ColorDialog.
     */
    public static Color backgroundTint;
    public static Color sidebarTint;
    public static Color thumbnailTint;
    public static Color defaultBackgroundTint;
    public static Color defaultSidebarTint;
    public static Color defaultThumbnailTint;
    public final static Color paleWhite = new Color(245, 251, 253);
    public final static Color aqua = new Color(0, 255, 200);
    public final static Color blue = new Color(0, 0, 255);
    private ImageButton upperFlowBox;
    private ImageButton lowerFlowBox;
    private ImageButton cycleBox;
    private ImageButton cycleHighlightBox;
    private ImageButton actionBox;
    private ImageButton lineBox;
    private ImageButton curveBox;
    private ImageButton arrowBox;
    private ImageButton exitTextBox;
    public static Color flowBackgroundTint;
    public static Color cycleBackgroundTint;
    public static Color cycleHighlightTint;
    public static Color actionTint;
    public static Color lineTint;
    public static Color curveTint;
    public static Color arrowTint;
    public static Color exitTextTint;
    public static Color flowTint;
    public static Color defaultFlowBackgroundTint;
    public static Color defaultCycleBackgroundTint;
    public static Color defaultCycleHighlightTint;
    public static Color defaultActionTint;
    public static Color defaultLineTint;
    public static Color defaultCurveTint;
    public static Color defaultArrowTint;
    public static Color defaultExitTextTint;
    public static Color defaultFlowTint;
    /**
     * gray, lightGray and teal also seed lineTint, curveTint and arrowTint in the constructor,
     * because those images are drawn in code rather than loaded.
     */
    public final static Color crimson = new Color(192, 59, 59);
    public final static Color yellow = new Color(255, 255, 0);
    public final static Color brightRed = new Color(249, 1, 1);
    public final static Color green = new Color(0, 200, 0);
    public final static Color gray = new Color(128, 128, 128);
    public final static Color lightGray = new Color(217, 215, 209);
    public final static Color teal = new Color(68, 134, 129);
    public final static Color red = new Color(229, 27, 31);
    public final static Color white = new Color(255, 255, 255);
    private ImageButton restoreButton;
    private ImageButton acceptButton;
    private ImageButton flowStartBox;
    private ImageButton flowEndBox;

    public ThemeDialog()
    {
        super();
        // Modal, so the setVisible(true) in showDialog blocks until the dialog is hidden, for
        // example by the accept button.
        setModal(true);
        setResizable(false);
        setTitle(Language.translate("Tema de colores"));
        add(panel);
        pack();
        
        restoreButton = panel.addTextButton("/Recursos/DialogoTema/RestaurarTodo.png", 456, 334, Language.translate("Restaurar todo"), this);
        acceptButton = panel.addImageButton(EditorLayout.acceptIcon.getImage(), 400, 334, Language.translate("Aceptar"), this);
        
        // Each preview follows one pattern: load, crop to the opaque pixels, record the average
        // color as current and default tint, and add a copy scaled by 0.75.
        BufferedImage startFlowImage = cropTransparentBorders(loadImage(Language.resourcePath("/Diagrama/FlujoInicio.png")));
        defaultFlowTint = flowTint = averageColor(startFlowImage);
        flowStartBox = addImageButton(startFlowImage, 180, 70, 0.75);
        BufferedImage endFlowImage = cropTransparentBorders(loadImage(Language.resourcePath("/Diagrama/FlujoFin.png")));
        // The x value centers the scaled image on x = 192: an image 200 wide becomes 150 wide and
        // starts at 192 - 150 / 2 = 117.
        flowEndBox = addImageButton(endFlowImage, (int)(192.0 - (endFlowImage.getWidth() * 0.75) / 2.0), 280, 0.75);

        BufferedImage flowBackgroundImage = cropTransparentBorders(loadImage("/Recursos/Diagrama/FondoFlujo.png"));
        defaultFlowBackgroundTint = flowBackgroundTint = averageColor(flowBackgroundImage);
        // Both flow backgrounds reuse one image and one tint, so the upper and lower previews
        // always change together.
        upperFlowBox = addImageButton(flowBackgroundImage, (int)(192.0 - (flowBackgroundImage.getWidth() * 0.75) / 2.0), 60, 0.75);
        lowerFlowBox = addImageButton(flowBackgroundImage, (int)(192.0 - (flowBackgroundImage.getWidth() * 0.75) / 2.0), 270, 0.75);

        BufferedImage cycleBackgroundImage = cropTransparentBorders(loadImage("/Recursos/Diagrama/FondoCiclo.png"));
        defaultCycleBackgroundTint = cycleBackgroundTint = averageColor(cycleBackgroundImage);
        // Centered on (192, 221) in both axes, the same center as the highlight below, so the two
        // cycle images overlap and mouseReleased must sort clicks between them.
        cycleBox = addImageButton(cycleBackgroundImage, (int)(192.0 - (cycleBackgroundImage.getWidth() * 0.75) / 2.0), (int)(221.0 - (cycleBackgroundImage.getHeight() * 0.75) / 2.0), 0.75);

        BufferedImage cycleHighlightImage = cropTransparentBorders(loadImage("/Recursos/Diagrama/ResalteFondoCiclo.png"));
        defaultCycleHighlightTint = cycleHighlightTint = averageColor(cycleHighlightImage);
        cycleHighlightBox = addImageButton(cycleHighlightImage, (int)(192.0 - (cycleHighlightImage.getWidth() * 0.75) / 2.0), (int)(221.0 - (cycleHighlightImage.getHeight() * 0.75) / 2.0), 0.75);

        BufferedImage actionImage = cropTransparentBorders(loadImage("/Recursos/Diagrama/Hacer.png"));
        defaultActionTint = actionTint = averageColor(actionImage);
        actionBox = addImageButton(actionImage, (int)(192.0 - (actionImage.getWidth() * 0.75) / 2.0), 135, 0.75);
        
        BufferedImage exitTextImage = cropTransparentBorders(loadImage(Language.resourcePath("/Diagrama/TextoSalir.png")));
        defaultExitTextTint = exitTextTint = averageColor(exitTextImage);
        exitTextBox = addImageButton(exitTextImage, 200, 250, 0.75);

        // createArrowImage paints with the static arrowTint, so the tint is set before the call,
        // and the default becomes that constant rather than an average. The line and curve below
        // work the same way.
        arrowTint = teal;
        BufferedImage arrowImage = cropTransparentBorders(createArrowImage());
        defaultArrowTint = arrowTint;
        arrowBox = addImageButton(arrowImage, (int)(192.0 - (arrowImage.getWidth() * 0.75) / 2.0), 140, 0.75);

        lineTint = gray;
        BufferedImage lineImage = cropTransparentBorders(createDividerImage());
        defaultLineTint = lineTint;
        lineBox = addImageButton(lineImage, (int)(192.0 - (lineImage.getWidth() * 0.75) / 2.0), 105, 0.75);

        curveTint = lightGray;
        BufferedImage curveImage = cropTransparentBorders(createCurveImage());
        defaultCurveTint = curveTint;
        curveBox = addImageButton(curveImage, 110, 144, 0.75);

        // The sidebar has no image; paint draws it in sidebarTint, and this dialog is passed to
        // CanvasHost as its ComponentPainter.
        defaultSidebarTint = sidebarTint = Color.BLUE;
        sidebar = new CanvasHost(this);
        sidebar.setBounds(0, 0, EditorLayout.scaleToScreen(64), EditorLayout.scaleToScreen(390));
        panel.add(sidebar);
        sidebar.addMouseListener(this);

        // Both background previews reuse images already held by Principal.instance, so that
        // instance must exist before this dialog is built.
        defaultBackgroundTint = backgroundTint = averageColor(Principal.instance.secondBackgroundImage);
        backgroundOverlay = addImageButton(Principal.instance.secondBackgroundImage, 0, 0, 0.5);
        backgroundOverlay.setInteractive(false);
        backgroundOverlay.setSize(EditorLayout.scaleToScreen(512), EditorLayout.scaleToScreen(390));
        defaultThumbnailTint = thumbnailTint = averageColor(Principal.instance.backgroundImage);
        thumbnailOverlay = addImageButton(Principal.instance.backgroundImage, 300, 50, 0.2);
        thumbnailOverlay.setInteractive(false);
        thumbnailOverlay.setSize(EditorLayout.scaleToScreen(128), EditorLayout.scaleToScreen(97));
        // Index 0 is the front of the z-order, so the thumbnail draws over the full-size
        // background overlay added just before it.
        panel.setComponentZOrder(thumbnailOverlay, 0);
    }

    public final void refreshTexts()
    {
        setTitle(Language.translate("Tema de colores"));
        restoreButton.setToolTipText(Language.translate("Restaurar todo"));
        acceptButton.setToolTipText(Language.translate("Aceptar"));
    }

    /**
     * Treats a color as light when its channel sum reaches 384: (128, 128, 128) sums to 384 and is
     * light, while (127, 128, 128) sums to 383 and is not. Alpha is ignored.
     */
    public static boolean isLightColor(Color color)
    {
        if (color.getRed() + color.getGreen() + color.getBlue() >= 384)
        {
            return true;
        }

        return false;
    }

    /**
     * Adding 0.5 before the int cast rounds each side to the nearest pixel: a width of 101 at
     * scale 0.75 gives 75.75 + 0.5 = 76.25, so 76.
     */
    public static Image scaleImage(Image source, double scale)
    {
        return source.getScaledInstance((int)(source.getWidth(null) * scale + 0.5), (int)(source.getHeight(null) * scale + 0.5), Image.SCALE_SMOOTH);
    }

    /**
     * Returns a copy trimmed to the smallest rectangle holding every pixel with non-zero alpha, or
     * null when no pixel has any alpha. The source is first drawn into a compatible image so
     * getRGB can read it.
     */
    private static BufferedImage cropTransparentBorders(Image source)
    {
        BufferedImage temp = EditorLayout.createCompatibleImage(source.getWidth(null), source.getHeight(null));
        Graphics g = temp.getGraphics();
        g.drawImage(source, 0, 0, null);
        int topLimit = 0;
        int bottomLimit = 0;
        int leftLimit = 0;
        int rightLimit = 0;
        int x = 0;
        int y = 0;

        // Each of the four scans breaks its inner loop at the first pixel with non-zero alpha; the
        // outer loop stops when the inner index stayed below its limit, leaving the first
        // non-empty row or column in y or x.
        for (y = 0; y < temp.getHeight(); y++)
        {
            for (x = 0; x < temp.getWidth(); x++)
            {
                if ((temp.getRGB(x, y) & 0xff000000) != 0)
                {
                    break;
                }
            }

            if (x < temp.getWidth())
            {
                break;
            }
        }

        // Every row was empty, so the image is fully transparent and there is nothing to keep.
        if (y == temp.getHeight())
        {
            return null;
        }

        topLimit = y;

        for (x = 0; x < temp.getWidth(); x++)
        {
            for (y = 0; y < temp.getHeight(); y++)
            {
                if ((temp.getRGB(x, y) & 0xff000000) != 0)
                {
                    break;
                }
            }

            if (y < temp.getHeight())
            {
                break;
            }
        }

        leftLimit = x;

        for (y = temp.getHeight() - 1; y >= 0; y--)
        {
            for (x = 0; x < temp.getWidth(); x++)
            {
                if ((temp.getRGB(x, y) & 0xff000000) != 0)
                {
                    break;
                }
            }

            if (x < temp.getWidth())
            {
                break;
            }
        }

        bottomLimit = y;

        for (x = temp.getWidth() - 1; x >= 0; x--)
        {
            for (y = 0; y < temp.getHeight(); y++)
            {
                if ((temp.getRGB(x, y) & 0xff000000) != 0)
                {
                    break;
                }
            }

            if (y < temp.getHeight())
            {
                break;
            }
        }

        rightLimit = x;
        // Limits are inclusive, hence the + 1: opaque pixels spanning x 2 to 5 and y 3 to 7 give a
        // 4 by 5 image, and drawing at (-2, -3) moves the first opaque pixel to the origin.
        temp = EditorLayout.createCompatibleImage(rightLimit - leftLimit + 1, bottomLimit - topLimit + 1);
        g = temp.getGraphics();
        g.drawImage(source, -leftLimit, -topLimit, null);
        return temp;
    }

    /**
     * Registers the dialog as mouse listener on each preview so mouseReleased can tell them apart
     * by event source; only the image is scaled, x and y are used as given.
     */
    private ImageButton addImageButton(Image source, int x, int y, double scale)
    {
        ImageButton temp = new ImageButton(scaleImage(source, scale), x, y);
        temp.addMouseListener(this);
        panel.add(temp);
        return temp;
    }

    /**
     * Averages only pixels with alpha of at least 128, so transparent margins don't count: (200,
     * 0, 0) and (100, 50, 0) give (150, 25, 0). Division truncates, the result is always opaque,
     * and an image with no such pixel yields black.
     */
    public static Color averageColor(BufferedImage image)
    {
        int red = 0;
        int green = 0;
        int blue = 0;
        int size = 0;
        int pixel;

        for (int y = 0; y < image.getHeight(null); y++)
        {
            for (int x = 0; x < image.getWidth(null); x++)
            {
                pixel = image.getRGB(x, y);
                int alpha = pixel >>> 24;
                int r = pixel >>> 16 & 0xff;
                int g = pixel >>> 8 & 0xff;
                int b = pixel & 0xff;

                if (alpha >= 0x80)
                {
                    red += r;
                    green += g;
                    blue += b;
                    size++;
                }
            }
        }

        if (size != 0)
        {
            red /= size;
            green /= size;
            blue /= size;
        }

        return new Color(red, green, blue, 255);
    }

    /**
     * Looks the path up on the classpath relative to this class and copies it into a compatible
     * image, so later setRGB calls change only the copy. mouseReleased catches a failure here and
     * then reads the same path as a file.
     */
    public static BufferedImage loadImage(String resourcePath)
    {
        ImageIcon resource = new ImageIcon(ThemeDialog.class.getResource(resourcePath));
        BufferedImage temp = EditorLayout.createCompatibleImage(resource.getIconWidth(), resource.getIconHeight());
        Graphics g = temp.getGraphics();
        g.drawImage(resource.getImage(), 0, 0, null);
        return temp;
    }

    /**
     * Recolors source in place and returns it: each pixel takes fromColor's hue, its saturation is
     * scaled by fromColor's over toColor's saturation, and its brightness shifts by their
     * difference, so an image averaging toColor ends up averaging roughly fromColor.
     */
    private static BufferedImage recolorImage(BufferedImage source, Color fromColor, Color toColor)
    {
        float[] hsb = new float[3];
        float[] fromhsb = new float[3];
        float[] tohsb = new float[3];
        Color.RGBtoHSB(fromColor.getRed(), fromColor.getGreen(), fromColor.getBlue(), fromhsb);
        Color.RGBtoHSB(toColor.getRed(), toColor.getGreen(), toColor.getBlue(), tohsb);
        int pixel;

        for (int y = 0; y < source.getHeight(null); y++)
        {
            for (int x = 0; x < source.getWidth(null); x++)
            {
                pixel = source.getRGB(x, y);
                int alpha = pixel >>> 24;
                int r = pixel >>> 16 & 0xff;
                int g = pixel >>> 8 & 0xff;
                int b = pixel & 0xff;
                Color.RGBtoHSB(r, g, b, hsb);
                // Through tintImage, toColor comes from averageColor and is opaque, so alpha
                // becomes alpha * color alpha / 255, for example 200 * 128 / 255 = 100.
                int tempAlpha = (alpha * fromColor.getAlpha()) / toColor.getAlpha();

                hsb[0] = fromhsb[0];

                // A grey toColor has zero saturation; skipping the ratio then leaves saturation
                // unchanged instead of dividing by zero. Example: fromColor at 0.5 and toColor at
                // 0.25 double every pixel's saturation.
                if (tohsb[1] != 0)
                {
                    hsb[1] *= fromhsb[1] / tohsb[1];
                }

                // Brightness moves by a fixed offset: fromColor at 0.8 and toColor at 0.6 add 0.2
                // to every pixel, and the clamps below cap the sum at 1.
                hsb[2] += (fromhsb[2] - tohsb[2]);
                
                if (hsb[0] < 0)
                {
                    hsb[0] += 1.0;
                }
                
                if (hsb[0] > 1.0)
                {
                    hsb[0] -= 1.0;
                }
                
                if (hsb[1] < 0)
                {
                    hsb[1] = 0;
                }
                
                if (hsb[1] > 1.0)
                {
                    hsb[1] = 1.0f;
                }
                
                if (hsb[2] < 0)
                {
                    hsb[2] = 0;
                }
                
                if (hsb[2] > 1.0f)
                {
                    hsb[2] = 1.0f;
                }

                int tempColor = Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]);
                source.setRGB(x, y, (tempAlpha << 24) | (0x00FFFFFF & tempColor));
            }
        }

        return source;
    }

    /**
     * Uses the image's own average as toColor, so the result keeps its shading but averages close
     * to color; the source is changed in place.
     */
    public static BufferedImage tintImage(BufferedImage source, Color color)
    {
        return recolorImage(source, color, averageColor(source));
    }

    /**
     * Both overloads load a fresh copy on each call, so a tint never stacks on an image that was
     * already recolored.
     */
    public static BufferedImage loadTintedImage(String resourcePath, Color fromColor, Color toColor)
    {
        return recolorImage(loadImage(resourcePath), fromColor, toColor);
    }

    public static BufferedImage loadTintedImage(String resourcePath, Color toColor)
    {
        return tintImage(loadImage(resourcePath), toColor);
    }

    /**
     * Draws a 6 pixel vertical bar in the current lineTint on a 20 by 222 image. The line runs
     * from y = -1 to height + 1 because butt caps end exactly at the endpoints, so the overshoot
     * fills the first and last rows.
     */
    private static BufferedImage createDividerImage()
    {
        BufferedImage temp = EditorLayout.createCompatibleImage(20, 222);
        Graphics2D g2 = (Graphics2D)temp.getGraphics();
        g2.setStroke(new BasicStroke(6.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
        g2.setColor(lineTint);
        g2.drawLine(temp.getWidth() / 2, -1, temp.getWidth() / 2, temp.getHeight() + 1);
        return temp;
    }

    /**
     * Draws a bracket open to the right in curveTint: top, bottom and left strokes joined by two
     * quarter arcs of a 20 by 20 box at the left corners. The straight strokes start 10 pixels in
     * so they meet the arcs' ends.
     */
    private static BufferedImage createCurveImage()
    {
        BufferedImage temp = EditorLayout.createCompatibleImage(100, 105);
        Graphics2D g2 = (Graphics2D)temp.getGraphics();
        g2.setStroke(new BasicStroke(6.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
        g2.setColor(curveTint);
        g2.drawLine(13, 3, temp.getWidth(), 3);
        g2.drawLine(3, 13, 3, temp.getHeight() - 10);
        g2.drawLine(13, temp.getHeight() - 3, temp.getWidth(), temp.getHeight() - 3);
        g2.drawArc(3, 3, 20, 20, 90, 90);
        g2.drawArc(3, temp.getHeight() - 20 - 3, 20, 20, 180, 90);
        return temp;
    }

    /**
     * Same as createDividerImage but 111 high, with an 11 pixel stroke in arrowTint.
     */
    private static BufferedImage createArrowImage()
    {
        BufferedImage temp = EditorLayout.createCompatibleImage(20, 111);
        Graphics2D g2 = (Graphics2D)temp.getGraphics();
        g2.setStroke(new BasicStroke(11.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
        g2.setColor(arrowTint);
        g2.drawLine(temp.getWidth() / 2, -1, temp.getWidth() / 2, temp.getHeight() + 1);
        return temp;
    }

    /**
     * Pushes the current theme into the main window: repaints it, reloads the game canvas only
     * when one exists, refreshes the diagram block skins and the two panels, sets backgroundTint
     * as the diagram background, and rebuilds the image of each DiagramBlock on ProgramCanvas.
     */
    public static void applyTheme()
    {
        Principal.instance.repaint();
        
        if (Game.instance != null)
        {
            Game.instance.reloadCanvas();
        }
        
        DiagramBlock.updateTextColor();
        DiagramBlock.loadSkinImages();
        EditorLayout.diagramPanel.setBackgroundColor(backgroundTint);
        EditorLayout.diagramPanel.refresh();
        EditorLayout.controlPanel.refreshArea();
        ProgramCanvas canvas = ProgramCanvas.instance;

        for (int i = 0; i < canvas.getComponentCount(); i++)
        {
            Component component = canvas.getComponents()[i];

            if (component instanceof DiagramBlock)
            {
                ((DiagramBlock)component).updateImage();
            }
        }

        // Repaints only the canvas to the right of getSlideRight: with a slide of 200 on a canvas
        // 1000 wide, the region is x 200 to 1000.
        canvas.repaint(EditorLayout.diagramPanel.getSlideRight(), 0, canvas.getWidth() - EditorLayout.diagramPanel.getSlideRight(), canvas.getHeight());
        EditorLayout.applyThemeToStatus();
    }

    /**
     * Rebuilds every preview from a freshly loaded or freshly drawn image tinted with the current
     * static tint, so repeated edits never compound; the two background overlays only rescale
     * Principal's current images.
     */
    private void refreshImages()
    {
        backgroundOverlay.setImage(scaleImage(Principal.instance.secondBackgroundImage, 0.5));
        thumbnailOverlay.setImage(scaleImage(Principal.instance.backgroundImage, 0.2));
        sidebar.repaint();
        BufferedImage startFlowImage = cropTransparentBorders(loadTintedImage(Language.resourcePath("/Diagrama/FlujoInicio.png"), flowTint));
        flowStartBox.setImage(scaleImage(startFlowImage, 0.75));
        BufferedImage endFlowImage = cropTransparentBorders(loadTintedImage(Language.resourcePath("/Diagrama/FlujoFin.png"), flowTint));
        flowEndBox.setImage(scaleImage(endFlowImage, 0.75));
        // Centers each flow image inside its flow background box using the boxes' current bounds:
        // a start image 60 wide in a box 150 wide at x 117 lands at 117 + 45 = 162.
        flowStartBox.setLocation(upperFlowBox.getX() + (upperFlowBox.getWidth() - flowStartBox.getWidth()) / 2, upperFlowBox.getY() + (upperFlowBox.getHeight() - flowStartBox.getHeight()) / 2);
        flowEndBox.setLocation(lowerFlowBox.getX() + (lowerFlowBox.getWidth() - flowEndBox.getWidth()) / 2, lowerFlowBox.getY() + (lowerFlowBox.getHeight() - flowEndBox.getHeight()) / 2);
        BufferedImage flowBackgroundImage = cropTransparentBorders(loadTintedImage("/Recursos/Diagrama/FondoFlujo.png", flowBackgroundTint));
        upperFlowBox.setImage(scaleImage(flowBackgroundImage, 0.75));
        lowerFlowBox.setImage(scaleImage(flowBackgroundImage, 0.75));
        BufferedImage lineImage = cropTransparentBorders(tintImage(createDividerImage(), lineTint));
        lineBox.setImage(scaleImage(lineImage, 0.75));
        BufferedImage curveImage = cropTransparentBorders(tintImage(createCurveImage(), curveTint));
        curveBox.setImage(scaleImage(curveImage, 0.75));
        BufferedImage arrowImage = cropTransparentBorders(tintImage(createArrowImage(), arrowTint));
        arrowBox.setImage(scaleImage(arrowImage, 0.75));
        BufferedImage cycleBackgroundImage = cropTransparentBorders(loadTintedImage("/Recursos/Diagrama/FondoCiclo.png", cycleBackgroundTint));
        cycleBox.setImage(scaleImage(cycleBackgroundImage, 0.75));
        BufferedImage cycleHighlightImage = cropTransparentBorders(loadTintedImage("/Recursos/Diagrama/ResalteFondoCiclo.png", cycleHighlightTint));
        cycleHighlightBox.setImage(scaleImage(cycleHighlightImage, 0.75));
        BufferedImage actionImage = cropTransparentBorders(loadTintedImage("/Recursos/Diagrama/Hacer.png", actionTint));
        actionBox.setImage(scaleImage(actionImage, 0.75));
        BufferedImage exitTextImage = cropTransparentBorders(loadTintedImage(Language.resourcePath("/Diagrama/TextoSalir.png"), exitTextTint));
        exitTextBox.setImage(scaleImage(exitTextImage, 0.75));
        repaint();
    }

    /**
     * Centers the dialog on screen and syncs the previews with the current tints. setVisible then
     * blocks while the modal dialog is open, and applyTheme runs only after it is hidden.
     */
    public final void showDialog()
    {
        setLocationRelativeTo(null);
        refreshImages();
        setVisible(true);
        applyTheme();
    }

    @Override
    public void mouseClicked(MouseEvent e)
    {
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
    }

    /**
     * Dispatches on the event source: a preview opens ColorDialog with its tint and default and
     * stores the returned color, restore resets the palette, and accept hides the dialog.
     * refreshImages then redraws the previews whatever was hit.
     */
    @Override
    public void mouseReleased(MouseEvent e)
    {
        // Clicks near the corners of the cycle box belong to its highlight
        if (e.getSource() == cycleBox)
        {
            // Each test sums the distances to one corner in the box's own coordinates, cutting off
            // a triangle with 30 pixel legs: a release at (10, 15) sums to 25 and goes to the
            // highlight. The changed source makes the later cycleBox branch fail, so the
            // cycleHighlightBox branch runs.
            if ((e.getX() + e.getY()) < 30)
            {
                e.setSource(cycleHighlightBox);
            }

            if ((e.getX() + (cycleBox.getHeight() - e.getY())) < 30)
            {
                e.setSource(cycleHighlightBox);
            }

            if ((cycleBox.getWidth() - e.getX() + e.getY()) < 30)
            {
                e.setSource(cycleHighlightBox);
            }

            if ((cycleBox.getWidth() - e.getX() + (cycleBox.getHeight() - e.getY())) < 30)
            {
                e.setSource(cycleHighlightBox);
            }
        }

        if (e.getSource() == thumbnailOverlay)
        {
            ColorDialog.setBackgroundEnabled(true);
            ColorDialog.setSelectedPath(foregroundPath);
            thumbnailTint = ColorDialog.show(thumbnailTint, defaultThumbnailTint);

            // The image is reloaded from its path before tinting, because tintImage changes the
            // image in place and would otherwise stack tints.
            if (ColorDialog.isBackgroundChosen() || ColorDialog.isAccepted())
            {
                foregroundPath = ColorDialog.getSelectedPath();

                // The path is tried as a classpath resource, then as a file, and if both fail the
                // bundled default replaces it.
                try
                {
                    Principal.instance.backgroundImage = loadImage(foregroundPath);
                }
                catch(Exception error)
                {
                    try
                    {
                        Principal.instance.backgroundImage = ImageIO.read(new File(foregroundPath));
                    }
                    catch(IOException error2)
                    {
                        foregroundPath = "/Recursos/Fondos/Fondo1.png";
                        Principal.instance.backgroundImage = loadImage(foregroundPath);
                    }
                }

                // A newly chosen image resets both current and default tint to its own average, so
                // the tint applied next leaves it close to how it was loaded.
                if (ColorDialog.isBackgroundChosen())
                {
                    defaultThumbnailTint = thumbnailTint = averageColor(Principal.instance.backgroundImage);
                }

                Principal.instance.backgroundImage = tintImage(Principal.instance.backgroundImage, thumbnailTint);
            }

            ColorDialog.setBackgroundEnabled(false);
        }
        else if (e.getSource() == backgroundOverlay)
        {
            // Same flow as the thumbnail branch, but for secondBackgroundImage, backgroundPath and
            // backgroundTint, with a different bundled fallback.
            ColorDialog.setBackgroundEnabled(true);
            ColorDialog.setSelectedPath(backgroundPath);
            backgroundTint = ColorDialog.show(backgroundTint, defaultBackgroundTint);

            if (ColorDialog.isBackgroundChosen() || ColorDialog.isAccepted())
            {
                backgroundPath = ColorDialog.getSelectedPath();
                
                try
                {
                    Principal.instance.secondBackgroundImage = loadImage(backgroundPath);
                }
                catch(Exception error)
                {
                    try
                    {
                        Principal.instance.secondBackgroundImage = ImageIO.read(new File(backgroundPath));
                    }
                    catch(IOException error2)
                    {
                        backgroundPath = "/Recursos/Fondos/Fondo4.png";
                        Principal.instance.secondBackgroundImage = loadImage(backgroundPath);
                    }
                }
                
                if (ColorDialog.isBackgroundChosen())
                {
                    defaultBackgroundTint = backgroundTint = averageColor(Principal.instance.secondBackgroundImage);
                }
                
                Principal.instance.secondBackgroundImage = tintImage(Principal.instance.secondBackgroundImage, backgroundTint);
            }
            
            ColorDialog.setBackgroundEnabled(false);
        }
        else if (e.getSource() == sidebar)
        {
            sidebarTint = ColorDialog.show(sidebarTint, defaultSidebarTint);
            sidebar.repaint();
        }
        else if (e.getSource() == flowStartBox || e.getSource() == flowEndBox)
        {
            // The remaining previews only store the returned color; refreshImages at the end
            // redraws them with it.
            flowTint = ColorDialog.show(flowTint, defaultFlowTint);
        }
        else if (e.getSource() == upperFlowBox || e.getSource() == lowerFlowBox)
        {
            flowBackgroundTint = ColorDialog.show(flowBackgroundTint, defaultFlowBackgroundTint);
        }
        else if (e.getSource() == lineBox)
        {
            lineTint = ColorDialog.show(lineTint, defaultLineTint);
        }
        else if (e.getSource() == curveBox)
        {
            curveTint = ColorDialog.show(curveTint, defaultCurveTint);
        }
        else if (e.getSource() == arrowBox)
        {
            arrowTint = ColorDialog.show(arrowTint, defaultArrowTint);
        }
        else if (e.getSource() == cycleBox)
        {
            cycleBackgroundTint = ColorDialog.show(cycleBackgroundTint, defaultCycleBackgroundTint);
        }
        else if (e.getSource() == cycleHighlightBox)
        {
            cycleHighlightTint = ColorDialog.show(cycleHighlightTint, defaultCycleHighlightTint);
        }
        else if (e.getSource() == actionBox)
        {
            actionTint = ColorDialog.show(actionTint, defaultActionTint);
        }
        else if (e.getSource() == exitTextBox)
        {
            exitTextTint = ColorDialog.show(exitTextTint, defaultExitTextTint);
        }
        else if (e.getSource() == restoreButton)
        {
            // Restore writes the fixed palette into the current tints but leaves every default*
            // field as it was.
            thumbnailTint = blue;
            backgroundTint = paleWhite;
            sidebarTint = aqua;
            flowTint = white;
            flowBackgroundTint = crimson;
            lineTint = gray;
            curveTint = lightGray;
            arrowTint = teal;
            cycleBackgroundTint = yellow;
            cycleHighlightTint = brightRed;
            actionTint = green;
            exitTextTint = red;
            backgroundPath = "/Recursos/Fondos/Fondo4.png";
            foregroundPath = "/Recursos/Fondos/Fondo1.png";
            Principal.instance.backgroundImage = loadTintedImage(foregroundPath, thumbnailTint);
            Principal.instance.secondBackgroundImage = loadTintedImage(backgroundPath, backgroundTint);
        }
        else if (e.getSource() == acceptButton)
        {
            // Hiding the modal dialog lets setVisible in showDialog return and call applyTheme;
            // refreshImages below still runs once more.
            setVisible(false);
        }

        refreshImages();
    }

    @Override
    public void mouseEntered(MouseEvent e)
    {
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
    }

    /**
     * Paints the sidebar host as a white panel with both right corners rounded to radius r =
     * PopupMenu.getPopupWidth() / 2. With a popup width of 20, r is 10, so on a 64 by 390
     * component the left block is 54 wide, a strip at x 54 to 64 spans y 10 to 380, and quarter
     * pies fill the two corners.
     */
    @Override
    public final void paint(JComponent source, Graphics2D g2)
    {
        // Special rendering hints applied.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(Color.WHITE);
        g2.fillRect(0, 0, source.getWidth() - PopupMenu.getPopupWidth() / 2, source.getHeight());
        g2.fillRect(source.getWidth() - PopupMenu.getPopupWidth() / 2, PopupMenu.getPopupWidth() / 2, PopupMenu.getPopupWidth() / 2, source.getHeight() - 2 * (PopupMenu.getPopupWidth() / 2));
        g2.fillArc(source.getWidth() - 2 * (PopupMenu.getPopupWidth() / 2), 0, 2 * (PopupMenu.getPopupWidth() / 2), 2 * (PopupMenu.getPopupWidth() / 2), 0, 90);
        g2.fillArc(source.getWidth() - 2 * (PopupMenu.getPopupWidth() / 2), source.getHeight() - 2 * (PopupMenu.getPopupWidth() / 2), 2 * (PopupMenu.getPopupWidth() / 2), 2 * (PopupMenu.getPopupWidth() / 2), 270, 90);
        // The 3 pixel outline runs along the top, bottom and right edges, one or two pixels inside
        // them; the left edge gets no line, and the arcs are 2 pixels smaller to follow the
        // rounded corners.
        g2.setColor(sidebarTint);
        g2.setStroke(new BasicStroke(3));
        g2.drawLine(0, 1, source.getWidth() - PopupMenu.getPopupWidth() / 2, 1);
        g2.drawLine(0, source.getHeight() - 2, source.getWidth() - PopupMenu.getPopupWidth() / 2, source.getHeight() - 2);
        g2.drawLine(source.getWidth() - 2, PopupMenu.getPopupWidth() / 2, source.getWidth() - 2, source.getHeight() - PopupMenu.getPopupWidth() / 2);
        g2.drawArc(source.getWidth() - 2 * (PopupMenu.getPopupWidth() / 2), 1, 2 * (PopupMenu.getPopupWidth() / 2) - 2, 2 * (PopupMenu.getPopupWidth() / 2) - 2, 0, 90);
        g2.drawArc(source.getWidth() - 2 * (PopupMenu.getPopupWidth() / 2), source.getHeight() - 2 * (PopupMenu.getPopupWidth() / 2), 2 * (PopupMenu.getPopupWidth() / 2) - 2, 2 * (PopupMenu.getPopupWidth() / 2) - 2, 270, 90);
    }
}
