/*
 * Holds a 3000 by 3000 drawing bitmap, shown at three times that size inside a movable panel that
 * also holds robot and obstacle child components. Mouse press, drag and release go to beginStroke,
 * continueStroke and endStroke. These act by mode (pan, paint in paper, black or marker color,
 * place an obstacle) and by tool (freehand, line, rectangle, ellipse, smoothed curve, flood fill).
 * Paint is written into the bitmap on release and recorded as a ShapeData in history. redrawAll
 * rebuilds the bitmap from the run-length snapshot made by computeRunLength and then replays the
 * first historyCount shapes, so a lowered historyCount leaves later shapes out. A 500 ms Swing
 * timer brings the robot nearest the pointer forward among the children.
 */
package app.robot;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.Timer;

import app.codegen.BlockGenerator;
import valneLor.EditorLayout;

/**
 * Registers itself in the constructor as its own mouse, motion and timer listener, so every
 * pointer event on the panel and every timer tick comes back into this instance.
 */
public final class DrawingCanvas
extends JPanel
implements ActionListener, MouseListener, MouseMotionListener {

   // Colors
   private static Color paperColor = new Color(230 + 20, 230 + 20, 230 + 20, 255);
   /**
    * Same RGB as the 0xffff8000 marker entry that classifyPixel and the fill code compare against,
    * so pixels painted with it match exactly.
    */
   public  static final Color markerColor = new Color(255, 128, 0, 255);

   /**
    * All painting lands here; paint stretches it to the panel, and the fill and run-length code
    * read and write it pixel by pixel, assuming the 3000 by 3000 size made in the constructor.
    */
   public  BufferedImage  canvasImage; // 0xfffafafa: paper, 0xff000000: ink, 0xffff8000: marker, 0xffaf4000: dark marker, 0xff00ff00: fill in progress
   public  BufferedImage  cursorImage;
   public  BufferedImage  overlayImage;
   /**
    * Run-length snapshot of canvasImage as color, count pairs in row-major order, written by
    * computeRunLength and read by redrawAll; it is null until computeRunLength runs.
    */
   public  int[]          runs;
   /**
    * Staging area of 100 rows of 3000 pixels that redrawAll fills and copies into canvasImage with
    * one setRGB call per 100 rows.
    */
   private int[]          rowBuffer;
   /**
    * Entries at index historyCount and above are skipped by redrawAll and removed by commitStroke
    * before it appends.
    */
   public  List           history; // ArrayList<ShapeData>

   /**
    * Graphics of canvasImage; applyTool sets its color and stroke, floodFillAt and redrawAll
    * change them, and both then restore them through applyTool.
    */
   private Graphics2D     layerGraphics;
   public  Graphics2D     overlayGraphics;

   /**
    * Values handled in this class: 0 freehand, 1 line, 2 and 3 rectangle, 4 and 5 ellipse, 7 open
    * curve, 8 closed curve, 9 flood fill; 3 and 5 are held to equal width and height by
    * constrainToAxis.
    */
   public  byte           tool; // 0, 1, 2, 3, 4, 5, 7, 8, 9
   /**
    * 0 pans the panel, 1 to 3 paint in paper, black and marker color, 4 places an obstacle and 5
    * draws nothing; applyTool picks the cursor and color from it.
    */
   public  byte           mode; // 0, 1, 2, 3, 4, 5
   /**
    * Width that applyTool scales into a BasicStroke; it is also the obstacle diameter in mode 4
    * and is stored with each committed ShapeData.
    */
   private double         strokeSize;

   /**
    * Pan distance divided by zoom, changed only by mode 0 drags in continueStroke.
    */
   public  double         offsetX;
   public  double         offsetY;
   public  double         zoom;       // display zoom factor
   public  boolean        gridVisible;

   public  int            historyIndex;
   /**
    * Number of history entries currently applied; redrawAll replays exactly this many and
    * commitStroke raises it by one.
    */
   public  int            historyCount;
   public  int            savedState; // historyCount at the last save or load

   /**
    * RobotView children in insertion order; actionPerformed scans this list for its z-order swap.
    */
   public  List<RobotView> robots;
   /**
    * addObstacle caps this list at 30 entries.
    */
   public  List<Obstacle>  obstacles;

   public  List           savedObstacles;

   public SimulationClock clock; // active simulation, if any

   // Temporary data while drawing individual shapes
   private int lastX, lastY;
   /**
    * Press and drag positions are panel pixels, not bitmap pixels; endStroke divides them by 3 *
    * zoom to reach bitmap coordinates.
    */
   private int pressX, pressY;
   private int dragX, dragY;
   /**
    * True only between a drawing press and its release, which is when paint shows the translucent
    * preview.
    */
   private boolean dragging;
   /**
    * Points of the stroke in progress: bitmap pixels for freehand, panel pixels for curves until
    * endStroke rescales them, and the corners or fill point after endStroke; commitStroke passes
    * this list to the new ShapeData.
    */
   private List points;
   /**
    * Drag events left before a curve gets its next sampled point.
    */
   private int pointsUntilSample;
   /**
    * Rebuilt from points by rebuildSmoothPath; both the curve preview and the committed curve draw
    * it.
    */
   private GeneralPath smoothPath;

   /**
    * Only one renderer is tracked; starting a new one interrupts the one held here.
    */
   private OutlineRenderer saveWorker;

   public String fileName;
   public double gridSpacing;

   /**
    * Fires actionPerformed every 500 ms for the life of the panel.
    */
   private Timer pollTimer;

   public DrawingCanvas (int w, int h) {
      mode = 0;
      tool = 0;
      strokeSize = 5.0;

      // With zoom 1 and the divisor 3 used on pointer positions, three panel pixels cover one
      // bitmap pixel.
      zoom = 1.0;
      clock = null;

      dragging = false;

      historyCount = 0;
      history      = new ArrayList<ShapeData>();

      // Create canvas bitmap
      canvasImage = EditorLayout.createCompatibleImage(3000, 3000);

      // Antialiasing stays on except while floodFillAt runs.
      layerGraphics = (Graphics2D) canvasImage.getGraphics();
      layerGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      layerGraphics.setStroke(new BasicStroke(7.258333F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

      // The panel is three times the bitmap on each side, so at these bounds paint scales each
      // bitmap pixel to a 3 by 3 block.
      setBounds(100, 100, 3000 * 3, 3000 * 3);

      // Create cursor
      cursorImage = EditorLayout.createCompatibleImage(2, 2);

      // Create overlay bitmap
      overlayImage = EditorLayout.createCompatibleImage(3000, 3000);

      overlayGraphics = (Graphics2D) overlayImage.getGraphics();
      overlayGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      overlayGraphics.setStroke(new BasicStroke(2.9033334F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      overlayGraphics.setColor(Color.RED);
      // A fully transparent background makes clearRect on the overlay erase to see-through rather
      // than to a color.
      overlayGraphics.setBackground(new Color(0, 0, 0, 0));

      // Add listeners
      setLayout(null);
      // With the null layout set just above, robots and obstacles keep whatever bounds they set
      // for themselves.
      addMouseMotionListener(this);
      addMouseListener(this);

      setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

      // Create simulation robots list
      robots = new ArrayList();

      // Create the obstacles list
      obstacles = new ArrayList();

      // Create the saved obstacles list
      savedObstacles = new ArrayList();

      // Create point list
      points = new ArrayList();
      smoothPath = new GeneralPath();

      // Save path
      fileName = "";

      // Exactly 100 rows of 3000 pixels; the modulo and flush arithmetic in redrawAll depends on
      // this size.
      rowBuffer = new int[100 * 3000];

      // Create poll timer
      pollTimer = new Timer(500, this);
      // The timer runs from construction on; actionPerformed checks the event source before
      // acting.
      pollTimer.start();
   }

   // Returns the palette color closest to the pixel
   public static int classifyPixel (final BufferedImage img, final int x, final int y) {
      // Alpha is ignored; each distance is the sum of absolute channel differences to paper
      // (250,250,250), ink (0,0,0), marker (255,128,0) and dark marker (175,64,0).
      final int pixel = img.getRGB(x, y);
      final int whiteDist  = (StrictMath.abs(((pixel >>> 16) & 255) - 250)) + (StrictMath.abs(((pixel >>> 8) & 255) - 250)) + (StrictMath.abs((pixel & 255) - 250));
      final int blackDist  = (StrictMath.abs(((pixel >>> 16) & 255))) + (StrictMath.abs(((pixel >>> 8) & 255))) + (StrictMath.abs((pixel & 255)));
      final int orangeDist = (StrictMath.abs(((pixel >>> 16) & 255) - 255)) + (StrictMath.abs(((pixel >>> 8) & 255) - 128)) + (StrictMath.abs((pixel & 255)));
      final int brownDist = (StrictMath.abs(((pixel >>> 16) & 255) - 175)) + (StrictMath.abs(((pixel >>> 8) & 255) - 64)) + (StrictMath.abs((pixel & 255)));
      // Ties go to the earlier entry in the order paper, ink, marker, dark marker. Example: pixel
      // (200,100,20) is 430 from paper, 320 from ink, 103 from marker and 81 from dark marker, so
      // 0xffaf4000 is returned.
      return (whiteDist <= blackDist && whiteDist <= orangeDist && whiteDist <= brownDist) ? 0xfffafafa : // paperColor
             (blackDist <= orangeDist && blackDist <= brownDist) ? 0xff000000 : // Color.BLACK
             (orangeDist <= brownDist) ? 0xffff8000 : // markerColor
             0xffaf4000; // darker marker shade
   }

   /**
    * Places the robot, records the same pose as its default, matches its scale to the current
    * zoom, and adds it both as a child component and to robots; unlike addObstacle, no count limit
    * applies.
    */
   public final RobotView addRobot (final double insertX, final double insertY, final double insertAngle) {
      RobotView newRobot = new RobotView(this);
            newRobot.moveTo(insertX, insertY, insertAngle);
            newRobot.updateLocation();
            newRobot.defaultPose.setPosition(insertX, insertY, insertAngle);
            newRobot.setScale(zoom);
       add(newRobot);
       newRobot.repaint();

       robots.add(newRobot);
       return newRobot;
   }

   /**
    * Returns false and changes nothing while a clock is set or for the main robot; otherwise the
    * robot is released before it leaves the panel and the list.
    */
   public final boolean removeRobot (final RobotView robotToRemove) {
      // Do not remove if sim is running, or if the robot is self
      if ((clock != null) || (robotToRemove == Game.mainRobot)) return false;

      robotToRemove.release();
      remove(robotToRemove);

      robots.remove(robotToRemove);
      repaint();
      System.gc();
      return true;
   }

   /**
    * Position and diameter are used as given; beginStroke passes the pointer position divided by
    * zoom.
    */
   public final Obstacle addObstacle (final double insertX, final double insertY, final double insertSize) {
       // At most 30 obstacles. A 31st request returns null and changes nothing.
       if (obstacles.size() >= 30) return null;

       Obstacle obstacle = new Obstacle(this);
                obstacle.setPosition(insertX, insertY);
                obstacle.setDiameter(insertSize);

       add(obstacle);
       // Z-order index 0 paints the obstacle above every other child, robots included.
       setComponentZOrder(obstacle, 0);

       obstacles.add(obstacle);
       // The icon update comes after the list add, so it sees the new count.
       Game.instance.updateObstacleCountIcon();
       obstacle.refresh();
       return obstacle;
   }

   /**
    * Removes from the front, taking each obstacle out of both the component tree and the list.
    */
   public final void clearObstacles () {
      while (obstacles.isEmpty() == false) {
             remove((Component)obstacles.get(0));
             obstacles.remove(0);
      }
   }

   /**
    * Writes the color to the main robot, then copies it to each robot in the list, setting the
    * last-position pair of any existing sim thread to -1 and repainting the robot.
    */
   public final void setPenColor (final byte penColor) {
      RobotView robot;
      Iterator i = robots.iterator();
      Game.mainRobot.penColor = penColor;
      while (i.hasNext()) {
         robot = (RobotView) i.next();
         robot.penColor = Game.mainRobot.penColor;
         if (robot.simThread != null) {
             robot.simThread.lastX = -1;
             robot.simThread.lastY = -1;
         }
         robot.repaint();
      }
   }

   /**
    * Modes 0, 4 and 5 only change the cursor and keep whatever color the layer last had; modes 1
    * to 3 set paper, black or marker. The stroke is rebuilt on every call, so this also restores
    * the width after floodFillAt's 1 pixel stroke.
    */
   public final void applyTool () {
      if (mode == 0) setCursor(EditorLayout.cursors[7]);
      else if (mode == 1) {
         setCursor(EditorLayout.cursors[9]);
         layerGraphics.setColor(paperColor);
      }
      else if (mode == 2) {
         setCursor(EditorLayout.cursors[10]);
         layerGraphics.setColor(Color.BLACK);
      }
      else if (mode == 3) {
         setCursor(EditorLayout.cursors[11]);
         layerGraphics.setColor(markerColor);
      }
      else if (mode == 4) setCursor(EditorLayout.cursors[12]);
      else if (mode == 5) setCursor(EditorLayout.cursors[13]);

      // In BasicStroke(width, cap, join), tool 0 gets CAP_ROUND (1) and every other tool CAP_BUTT
      // (0), both with JOIN_ROUND (1).
      if (tool == 0) layerGraphics.setStroke(new BasicStroke((float) (strokeSize * 4.355 / 3.0), 1, 1));
                    else layerGraphics.setStroke(new BasicStroke((float) (strokeSize * 4.355 / 3.0), 0, 1));
   }

   /**
    * Going through applyTool keeps cursor, color and stroke in step with the new mode.
    */
   public final void setMode (final byte newMode) {
      mode = newMode;
      applyTool();
   }

   /**
    * applyTool rebuilds the layer stroke right away at the new width.
    */
   public final void setStrokeSize (final double newStrokeSize) {
      strokeSize = newStrokeSize;
      applyTool();
   }
   
   /**
    * Builds a smoothed path through the midpoints between consecutive points, each point pulling
    * the cubic segment that joins its two neighbouring midpoints, so the curve passes near the
    * interior points rather than through them. Tool 7 gives an open curve; any other tool closes
    * the loop.
    */
   private void rebuildSmoothPath () {
      smoothPath.reset();
      // With fewer than two points the path stays empty, so drawing it paints nothing.
      if (points.size() < 2) return;
      // Open curves (tool 7) start at the first point
      final byte drawMode = tool;
      float midPointX;
      float midPointY;
      if ((drawMode == 7)) {
         smoothPath.moveTo(((Point) points.get(0)).x, ((Point) points.get(0)).y);
         // Point coordinates are ints, so each midpoint is an integer division before it becomes a
         // float: (0,0) and (3,1) give (1,0), not (1.5,0.5).
         midPointX = (((Point) points.get(0)).x + ((Point) points.get(1)).x) / 2;
         midPointY = (((Point) points.get(0)).y + ((Point) points.get(1)).y) / 2;
         smoothPath.lineTo(midPointX, midPointY);
      }
      else {
         midPointX = (((Point) points.get(0)).x + ((Point) points.get(1)).x) / 2;
         midPointY = (((Point) points.get(0)).y + ((Point) points.get(1)).y) / 2;
         smoothPath.moveTo(midPointX, midPointY);
      }
      float midPointX2 = midPointX;
      float midPointY2 = midPointY;
      // Each pass runs from the previous midpoint to the midpoint of points i and i+1, with its
      // two control points halfway between point i and each of those midpoints.
      for (int i = 1; i < points.size() - 1; i++) {
          // An exact repeat of the next point adds no segment; the previous midpoint carries over
          // to the next pass.
          if ((((Point) points.get(i)).x == ((Point) points.get(i + 1)).x) &&
              (((Point) points.get(i)).y == ((Point) points.get(i + 1)).y)) {
              continue;
          }
          midPointX = (((Point) points.get(i)).x + ((Point) points.get(i + 1)).x) / 2;
          midPointY = (((Point) points.get(i)).y + ((Point) points.get(i + 1)).y) / 2;
          // Example: previous midpoint (10,0), point i (20,0) and next point (20,10) give midpoint
          // (20,5) and control points (15,0) and (20,2.5).
          float controlPointX = (((Point) points.get(i)).x + midPointX2) / 2.0f;
          float controlPointY = (((Point) points.get(i)).y + midPointY2) / 2.0f;
          float controlPointX2 = (((Point) points.get(i)).x + midPointX) / 2.0f;
          float controlPointY2 = (((Point) points.get(i)).y + midPointY) / 2.0f;
          smoothPath.curveTo(controlPointX, controlPointY, controlPointX2, controlPointY2, midPointX, midPointY);
          midPointX2 = midPointX;
          midPointY2 = midPointY;
      }
      if ((drawMode == 7)) {
         // A straight piece reaches the exact last point, matching the straight piece from the
         // first point at the start.
         smoothPath.lineTo(((Point) points.get(points.size() - 1)).x, ((Point) points.get(points.size() - 1)).y);
      }
      else {
         // Closed curve: wrap from the last point back to the start
         float midPointX3 = (((Point) points.get(points.size() - 1)).x + ((Point) points.get(0)).x) / 2;
         // One segment bends around the last point to the midpoint of last and first, and a second
         // bends around the first point back to the starting midpoint, so the path ends where
         // moveTo began.
         float midPointY3 = (((Point) points.get(points.size() - 1)).y + ((Point) points.get(0)).y) / 2;
         float controlPointX = (((Point) points.get(points.size() - 1)).x + midPointX2) / 2.0f;
         float controlPointY = (((Point) points.get(points.size() - 1)).y + midPointY2) / 2.0f;
         float controlPointX2 = (((Point) points.get(points.size() - 1)).x + midPointX3) / 2.0f;
         float controlPointY2 = (((Point) points.get(points.size() - 1)).y + midPointY3) / 2.0f;
         smoothPath.curveTo(controlPointX, controlPointY, controlPointX2, controlPointY2, midPointX3, midPointY3);
         midPointX2 = midPointX3;
         midPointY2 = midPointY3;
         // Close back to the first midpoint
         midPointX3 = (((Point) points.get(0)).x + ((Point) points.get(1)).x) / 2;
         midPointY3 = (((Point) points.get(0)).y + ((Point) points.get(1)).y) / 2;
         controlPointX = (((Point) points.get(0)).x + midPointX2) / 2.0f;
         controlPointY = (((Point) points.get(0)).y + midPointY2) / 2.0f;
         controlPointX2 = (((Point) points.get(0)).x + midPointX3) / 2.0f;
         controlPointY2 = (((Point) points.get(0)).y + midPointY3) / 2.0f;
         smoothPath.curveTo(controlPointX, controlPointY, controlPointX2, controlPointY2, midPointX3, midPointY3);
      }
   }

   /**
    * One half of a mutually recursive fill: scans left and right of (xIn, yIn) while pixels
    * classify as target, traces every column of that span green, and then turns each green column
    * into the fill color. Column xIn is skipped because the caller is already working on it.
    */
   private void traceHorizontalEdge (final int xIn, final int yIn, final int prev, final int target) {
      // Trace outline
                  {
                      int xLeft  = xIn - 1;
                      int xRight = xIn + 1;

                      // Find breach in wall
                      for (; xLeft >= 0; xLeft--) {
                             // Exact palette colors and in-progress green are taken as they are;
                             // any other value, such as an antialiased edge, is classified to the
                             // nearest palette color.
                             int cur = canvasImage.getRGB(xLeft, yIn);
                             if ((cur != 0xfffafafa) && (cur != 0xff000000) && (cur != 0xffaf4000) && (cur != 0xffff8000) && (cur != 0xff00ff00)) cur = classifyPixel(canvasImage, xLeft, yIn);
                             // Dark marker counts as marker, so both shades fill together as one
                             // region.
                             if (cur == 0xffaf4000) cur = 0xffff8000;
                             // target is paper, ink or marker, never green, so an already traced
                             // pixel ends the scan like a wall and the recursion does not re-enter
                             // traced spans.
                             if (cur != target) break;
                      }
                      for (; xRight <= 3000-1; xRight++) {
                             int cur = canvasImage.getRGB(xRight, yIn);
                             if ((cur != 0xfffafafa) && (cur != 0xff000000) && (cur != 0xffaf4000) && (cur != 0xffff8000) && (cur != 0xff00ff00)) cur = classifyPixel(canvasImage, xRight, yIn);
                             if (cur == 0xffaf4000) cur = 0xffff8000;
                             if (cur != target) break;
                      }

                      // The span holds xRight - xLeft - 1 pixels, so work happens only for two or
                      // more. Example: xIn 10 with walls at 9 and 11 gives 2 and is skipped; a
                      // wall at 12 instead gives 3 and covers columns 10 and 11.
                      if ((xRight - xLeft) > 2) {
                          // Trace outline
                          layerGraphics.setColor(Color.GREEN);
                          // All columns are traced green before any is filled, so fillVerticalSpan
                          // finds complete green runs.
                          for (int xTemp = (xLeft + 1); xTemp <= (xRight - 1); xTemp++) {
                                   if (xTemp != xIn) traceVerticalEdge(xTemp, yIn, target);
                          }

                          // Fill column
                          for (int xTemp = (xLeft + 1); xTemp <= (xRight - 1); xTemp++) {
                                   if (xTemp != xIn) fillVerticalSpan(xTemp, yIn, prev, target);
                          }
                      }
                  }
   }

   private void traceVerticalEdge (final int xIn, final int yIn, final int target) {
                  {
                      int yHigh = yIn - 1;
                      int yLow  = yIn + 1;

                      // Find breach in wall
                      for (; yHigh >= 0; yHigh--) {
                             int cur = canvasImage.getRGB(xIn, yHigh);
                             if ((cur != 0xfffafafa) && (cur != 0xff000000) && (cur != 0xffaf4000) && (cur != 0xffff8000) && (cur != 0xff00ff00)) cur = classifyPixel(canvasImage, xIn, yHigh);
                             if (cur == 0xffaf4000) cur = 0xffff8000;
                             if (cur != target) break;
                      }

                      for (; yLow <= 3000-1; yLow++) {
                             int cur = canvasImage.getRGB(xIn, yLow);
                             if ((cur != 0xfffafafa) && (cur != 0xff000000) && (cur != 0xffaf4000) && (cur != 0xffff8000) && (cur != 0xff00ff00)) cur = classifyPixel(canvasImage, xIn, yLow);
                             if (cur == 0xffaf4000) cur = 0xffff8000;
                             if (cur != target) break;
                      }

                      // A run taller than one pixel is drawn green from end to end; a single pixel
                      // is set directly instead, and only if it classifies as target.
                      if ((yLow - yHigh) > 2) layerGraphics.drawLine(xIn, yHigh + 1, xIn, yLow - 1); // Trace outline
                      // Set one pixel because its color is invalid and is on the edge
                      else if (classifyPixel(canvasImage, xIn, yIn) == target) canvasImage.setRGB(xIn, yIn, 0xff00ff00);
                  }
   }

   /**
    * Second half of the pair: finds the vertical run of green through (xIn, yIn), spreads sideways
    * from every row of it except yIn, and then repaints the run in the fill color prev.
    */
   private void fillVerticalSpan (final int xIn, final int yIn, final int prev, final int target) {
                  {
                      int yHigh = yIn - 1;
                      int yLow  = yIn + 1;

                      // Find breach in wall
                      for (; yHigh >= 0; yHigh--) {
                             int cur = canvasImage.getRGB(xIn, yHigh);
                             if ((cur != 0xfffafafa) && (cur != 0xff000000) && (cur != 0xffaf4000) && (cur != 0xffff8000) && (cur != 0xff00ff00)) cur = classifyPixel(canvasImage, xIn, yHigh);
                             if (cur == 0xffaf4000) cur = 0xffff8000;
                             // Only green continues this scan, so the run is exactly what the
                             // trace step marked.
                             if (cur != 0xff00ff00) break;
                      }
                      for (; yLow <= 3000-1; yLow++) {
                             int cur = canvasImage.getRGB(xIn, yLow);
                             if ((cur != 0xfffafafa) && (cur != 0xff000000) && (cur != 0xffaf4000) && (cur != 0xffff8000) && (cur != 0xff00ff00)) cur = classifyPixel(canvasImage, xIn, yLow);
                             if (cur == 0xffaf4000) cur = 0xffff8000;
                             if (cur != 0xff00ff00) break;
                      }

                      if ((yLow - yHigh) > 2) {
                          for (int yTemp = (yHigh + 1); yTemp <= (yLow - 1); yTemp++) {
                                   // Row yIn is skipped because the caller is already spreading
                                   // from it.
                                   if (yTemp != yIn) traceHorizontalEdge(xIn, yTemp, prev, target);
                          }
                          // traceHorizontalEdge switches the layer back to green before tracing,
                          // so the fill color is set again right before each fill line.
                          layerGraphics.setColor(new Color(prev)); // Fill line
                          layerGraphics.drawLine(xIn, yHigh + 1, xIn, yLow - 1);
                      }
                      else {
                         // A single green pixel is replaced by prev directly.
                         if (canvasImage.getRGB(xIn, yIn) == 0xff00ff00) canvasImage.setRGB(xIn, yIn, prev);
                      }
                  }
   }

   /**
    * Fills the region around (xIn, yIn), given in bitmap pixels, with the current layer color: the
    * trace methods first mark the region green, then fillVerticalSpan repaints it. Example: in
    * mode 2, clicking a paper area gives prev black and target paper.
    */
   private void floodFillAt (final int xIn, final int yIn) {
      final int prev     = layerGraphics.getColor().getRGB();
      int target   = classifyPixel(canvasImage, xIn, yIn);
      if (target == 0xffaf4000) target = 0xffff8000;

      // No work is needed when the region already classifies as the fill color.
      if (target == prev) return;

      // Antialiasing off and a 1 pixel butt stroke make drawLine set exactly the scanned pixels to
      // pure green or pure prev, so the exact comparisons against 0xff00ff00 keep matching.
      layerGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
      layerGraphics.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
      layerGraphics.setColor(Color.GREEN);

      // Trace the boundary of the whole outline and fill it

      traceVerticalEdge(xIn, yIn, target);
      // The start column is traced green first, so the sideways spread and the final fill find it
      // marked.
      traceHorizontalEdge(xIn, yIn, prev, target);
      fillVerticalSpan(xIn, yIn, prev, target);

      // Restores antialiasing, and through applyTool the mode color and the stroke width.
      layerGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      applyTool();
   }

   /**
    * Snapshots canvasImage as color, count pairs in two passes: the first counts color changes to
    * size the array, the second fills it. Rows are read in order as one continuous sequence, so a
    * run can cross a row end. Example on the sequence A A B B B: one change gives count 2, plus 2
    * for the final run, and runs becomes [A, 2, B, 3].
    */
   public final void computeRunLength () {
      // Count chunks
      int last  = canvasImage.getRGB(0, 0);
      int count = 0;
      for (int y = 0; y < 3000; y++) {
           for (int x = 0; x < 3000; x++) {
                int cur;
                // Every change starts another pair, which takes two ints.
                if ((cur = canvasImage.getRGB(x, y)) != last) {
                    count += 2;
                    last = cur;
                }
           }
      }
      // Add each chunk
      count += 2;

      // Init
      runs = new int[count];
      int head = 0;
      int prev = canvasImage.getRGB(0, 0);
      int total = 0;

      // Fill
      for (int y = 0; y < 3000; y++) {
           for (int x = 0; x < 3000; x++) {
                int cur;
                if ((cur = canvasImage.getRGB(x, y)) == prev) {
                    total++;
                }
                else {
                    // A run is written when the next color appears; the last run has no change
                    // after it, so it is written once the loops end.
                    runs[head + 0] = prev;
                    runs[head + 1] = total;
                    head += 2;
                    prev = cur;
                    total = 1;
                }
           }
      }
      runs[head + 0] = prev; // Final color
      runs[head + 1] = total;
   }

   /**
    * Needs runs from computeRunLength: it restores the bitmap from that snapshot, replays the
    * first historyCount shapes over it, restores the tool state and starts a new outline renderer.
    */
   public final void redrawAll () {
      // Restore canvas from the run-length data, 100 rows at a time
      int cursor = 0;
      int head = 0;
      while (head < runs.length) {
             int color = runs[head + 0];
             int count = runs[head + 1];
             head += 2;
             while (count > 0) {
                    // cursor is the pixel index in row-major order; its remainder picks the slot
                    // in the 100-row buffer.
                    rowBuffer[cursor % (100 * 3000)] = color;

                    // Flushes whenever the buffer is full. Example: at cursor 299999, (cursor + 1)
                    // / 3000 - 100 is 0, so rows 0 to 99 are written; at 599999, rows 100 to 199.
                    // The bitmap's 9000000 pixels fill exactly 30 buffers, so no partial flush
                    // remains.
                    if (((cursor+1) % (100 * 3000)) == 0) canvasImage.setRGB(0, (cursor+1) / 3000 - 100, 3000, 100, rowBuffer, 0, 3000);

                    count--;
                    cursor++;
             }
      }

      // Draw all shapes in list in order
      ShapeData s;
      List polylist;
      // Shape fields are read like the live drawing state: kind picks the color as modes 1 to 3
      // do, size picks the shape and cap as tool does, and scale sets the width as strokeSize
      // does.
      for (int i = 0; i < historyCount; i++) {

           EditorLayout.runGarbageCollection();

          // Set brush thickness
          if ((s = ((ShapeData) history.get(i))).size == 0) layerGraphics.setStroke(new BasicStroke((float) (s.scale * 4.355 / 3.0), 1, 1));
                                                                               else layerGraphics.setStroke(new BasicStroke((float) (s.scale * 4.355 / 3.0), 0, 1));

          // Set brush color
          if (s.kind == 1) layerGraphics.setColor(paperColor);
          else if (s.kind == 2) layerGraphics.setColor(Color.BLACK);
          else if (s.kind == 3) layerGraphics.setColor(markerColor);

          // Get an array of x, y values for the points
          polylist = s.points;

          // Draw line based on type of shape
          if (s.size == 0) {
              // Draw freehand line
              int midX = ((Point) polylist.get(0)).x;
              int midY = ((Point) polylist.get(0)).y;
              int lastX = midX;
              int lastY = midY;
              // A zero-length line paints the first point as a dot, as beginStroke does, and each
              // later point is joined to the one before it.
              layerGraphics.drawLine(midX, midY, midX, midY);
              for (int j = 1; j < polylist.size(); j++) {
                     midX = lastX;
                     midY = lastY;
                     lastX = ((Point) polylist.get(j)).x;
                     lastY = ((Point) polylist.get(j)).y;
                   layerGraphics.drawLine(midX, midY, lastX, lastY);
              }
          }
          else if (s.size == 1) {
              // Draw line
              layerGraphics.drawLine(((Point) polylist.get(0)).x, ((Point) polylist.get(0)).y, ((Point) polylist.get(1)).x, ((Point) polylist.get(1)).y);
          }
          else if ((s.size == 2) ||
                   (s.size == 3)) {
              // Draw rectangle
              layerGraphics.drawRect(Math.min(((Point) polylist.get(0)).x, ((Point) polylist.get(1)).x),
                           Math.min(((Point) polylist.get(0)).y, ((Point) polylist.get(1)).y),
                           Math.abs(((Point) polylist.get(1)).x - ((Point) polylist.get(0)).x),
                           Math.abs(((Point) polylist.get(1)).y - ((Point) polylist.get(0)).y));
          }
          else if ((s.size == 4) ||
                   (s.size == 5)) {
              // Draw circle
              layerGraphics.drawOval(Math.min(((Point) polylist.get(0)).x, ((Point) polylist.get(1)).x),
                           Math.min(((Point) polylist.get(0)).y, ((Point) polylist.get(1)).y),
                           Math.abs(((Point) polylist.get(1)).x - ((Point) polylist.get(0)).x),
                           Math.abs(((Point) polylist.get(1)).y - ((Point) polylist.get(0)).y));
          }
          else if (s.size == 9) floodFillAt(((Point)polylist.get(0)).x, ((Point)polylist.get(0)).y);
          else {
              // Draw smoothed curve
              final byte keepType = tool;
              // rebuildSmoothPath reads tool and points, so tool is set to the stored size for the
              // call and put back afterwards, while points keeps the replayed curve's points.
              tool = s.size;
              points.clear();
              for (int j = 0; j < s.points.size(); j++) points.add((Point) s.points.get(j));
              rebuildSmoothPath();
              layerGraphics.draw(smoothPath);
              tool = keepType;
          }
      }

      // Restore tool type
      applyTool();

      // Recalculate outlines
      startSaveWorker();
   }

   /**
    * Interrupts the renderer held in saveWorker, if any, and starts a new one on canvasImage.
    */
   private void startSaveWorker () {
      if (saveWorker != null) saveWorker.interrupt();
      saveWorker = new OutlineRenderer(canvasImage);
      saveWorker.start();
   }

   /**
    * Appends the finished stroke at historyCount after dropping entries beyond it. Example: with 5
    * entries and historyCount 3, entries 3 and 4 are removed, the new shape becomes entry 3 and
    * historyCount becomes 4.
    */
   private void commitStroke () {
      // Interrupt outline calculation if was working on it
      if (saveWorker != null) {
          saveWorker.interrupt();
          saveWorker = null;
      }

      // Drop undone entries beyond the current position
      while (history.size() > historyCount) {
             history.remove(history.size()-1);
      }

      // Add ShapeData
      ShapeData shape = new ShapeData(mode, tool, strokeSize, points);
      history.add(shape);
      historyCount++;

      // Notify the editor of the new history count
      Game.instance.setHistoryPosition(historyCount);

      BlockGenerator.updateSimulationTitle();
   }

   /**
    * Rounds a panel coordinate to the nearest multiple of the grid step in panel pixels. Example:
    * if the step works out to 20.0, 31 gives (int)(1.55 + 0.5) = 2 and returns 40, while 29 gives
    * 1 and returns 20.
    */
   private int snapToGrid (final int axisLocation) {
      double gridSpace = gridSpacing * zoom * 4.355;
      return (int) (((int) ((axisLocation / gridSpace) + 0.5)) * gridSpace);
   }

   /**
    * Makes width and height equal for tools 3 and 5 by moving the shorter side's drag coordinate
    * out to the longer side's length in the same direction. Example: press (10,10) and drag
    * (40,20): the x distance 30 wins and dragY becomes 40.
    */
   private void constrainToAxis () {
      if (StrictMath.abs(dragX - pressX) > StrictMath.abs(dragY - pressY)) {
         if (dragY > pressY) {
             dragY = pressY + StrictMath.abs(dragX - pressX);
         }
         else {
             dragY = pressY - StrictMath.abs(dragX - pressX);
         }
      }
      else {
         if (dragX > pressX) {
             dragX = pressX + StrictMath.abs(dragY - pressY);
         }
         else {
             dragX = pressX - StrictMath.abs(dragY - pressY);
         }
      }
   }

   /**
    * Starts a stroke at a panel-pixel position; mode is checked before tool, so modes 0, 4 and 5
    * never touch the bitmap or points here.
    */
   public final void beginStroke (int newPoint_x, int newPoint_y) {

      // Select mode does not draw
      if (mode == 0) {
         // Mode 0 keeps the press point as the pan anchor that continueStroke measures from.
         pressX = newPoint_x;
         pressY = newPoint_y;
         setCursor(EditorLayout.cursors[8]);
         return;
      }

      // Place mode does not draw
      if (mode == 5) return;

      // Obstacle mode just places an obstacle
      if (mode == 4) {
          // The position is divided by zoom, and strokeSize is passed as the obstacle size.
          addObstacle(newPoint_x / zoom, newPoint_y / zoom, strokeSize);
          return;
      }

      dragging = true;

      // Snapping only comes after the mode checks, so selection, obstacle and place clicks keep the
      // raw pointer position.
      if (gridVisible) {
          newPoint_x = snapToGrid(newPoint_x);
          newPoint_y = snapToGrid(newPoint_y);
      }

      // Begin drawing
      if (tool == 0) {
          // Freehand works directly in bitmap pixels: with zoom 1, panel point (300, 150) becomes
          // (100, 50).
          lastX = (int) (newPoint_x / (3 * zoom));
          lastY = (int) (newPoint_y / (3 * zoom));
          // A dot is painted at once, so a click with no drag still leaves a mark.
          layerGraphics.drawLine(lastX, lastY, lastX, lastY);

          // Reset point list
          points.clear();
          points.add(new Point(lastX, lastY));

          // Draw a line on screen for preview
          repaint();
      }
      // Line, rectangle, ellipse
      else if ((tool == 1) || (tool == 2) || (tool == 3) || (tool == 4) || (tool == 5)) {
          // These tools keep panel coordinates for the preview; conversion to bitmap pixels waits
          // for endStroke.
          pressX = newPoint_x;
          pressY = newPoint_y;
          dragX = newPoint_x;
          dragY = newPoint_y;
      }
      else if ((tool == 7) || (tool == 8)) {
          points.clear();
          points.add(new Point(newPoint_x, newPoint_y));
          // Zero makes the first drag event add a sampled point right away.
          pointsUntilSample = 0;
      }
   }

   public final void continueStroke (int newPoint_x, int newPoint_y) {
      // Scroll background
      if (mode == 0) {
          // The pan is stored divided by zoom. pressX stays fixed because the panel moves by the
          // same delta, which brings the pointer's panel-relative position back to the press
          // point.
          offsetX += ((newPoint_x - pressX) / zoom);
          offsetY += ((newPoint_y - pressY) / zoom);
          setLocation(getX() + newPoint_x - pressX, getY() + newPoint_y - pressY);
          return;
      }

      // Do not do anything in obstacle or place mode
      if ((mode == 4) || (mode == 5)) return;

      if (gridVisible) {
          newPoint_x = snapToGrid(newPoint_x);
          newPoint_y = snapToGrid(newPoint_y);
      }

      if (tool == 0) {
          // Each move draws straight into the bitmap and adds a point only when the bitmap
          // position changed, so events within one bitmap pixel add no duplicates.
          final int closeX2 = (int) (newPoint_x / (3 * zoom));
          final int closeY2 = (int) (newPoint_y / (3 * zoom));
          layerGraphics.drawLine(lastX, lastY, closeX2, closeY2);
          if ((closeX2 != lastX) || (closeY2 != lastY)) points.add(new Point(closeX2, closeY2));
          lastX = closeX2;
          lastY = closeY2;
      }
      else if ((tool == 7) || (tool == 8)) {
          // Update last point; the press point alone stays where the user pressed
          if (points.size() > 1) {
              ((Point) points.get(points.size() - 1)).x = newPoint_x;
              ((Point) points.get(points.size() - 1)).y = newPoint_y;
          }

          // Add a new point every 21 drag events
          pointsUntilSample--;
          // The first drag takes the counter from 0 to -1 and adds a point; 20 more events count
          // down to 0 and the 21st adds the next. Between samples the newest point follows the
          // pointer, and a new sample freezes it at that event's position.
          if (pointsUntilSample < 0) {
              points.add(new Point(newPoint_x, newPoint_y));
              pointsUntilSample = 20;
          }

          // Rebuilt in panel coordinates, which is what the preview in paint draws.
          rebuildSmoothPath();
      }

      dragX = newPoint_x;
      dragY = newPoint_y;
      // Constraining right after storing the drag keeps the preview square or circular.
      if ((tool == 3) || (tool == 5)) constrainToAxis();

      repaint();
   }

   /**
    * Converts press and drag to bitmap pixels, draws the final shape into canvasImage, leaves in
    * points what commitStroke stores, then records the stroke and restarts the outline renderer.
    */
   public final void endStroke (final int newPoint_x, final int newPoint_y) {
      dragX = newPoint_x;
      dragY = newPoint_y;

      if (mode == 0) {
          setCursor(EditorLayout.cursors[7]);
          return;
      }

      // Do not do anything in obstacle or place mode
      if ((mode == 4) || (mode == 5)) return;

      // Stop the preview
      dragging = false;
      if ((tool == 3) || (tool == 5)) constrainToAxis();

      // Constrain lines to the grid
      if (gridVisible) {
          dragX = snapToGrid(dragX);
          dragY = snapToGrid(dragY);
      }

      // Example: with zoom 2, panel x 600 maps to bitmap x 100, since 600 / 6 is 100.
      int scaledPressX = (int) (pressX / (3 * zoom));
      int scaledPressY = (int) (pressY / (3 * zoom));
      int scaledDragX = (int) (dragX / (3 * zoom));
      int scaledDragY = (int) (dragY / (3 * zoom));
      if (tool == 1) // Line
      {
          // Draw line on screen
          layerGraphics.drawLine(scaledPressX, scaledPressY, scaledDragX, scaledDragY);

          // The two corners are what redrawAll uses to repeat the shape; rectangles and ellipses
          // store the same pair.
          points.clear();
          points.add(new Point(scaledPressX, scaledPressY));
          points.add(new Point(scaledDragX, scaledDragY));
      }
      else if ((tool == 2) ||
               (tool == 3)) {
          // Draw rectangle on screen
          layerGraphics.drawRect(Math.min(scaledPressX, scaledDragX), Math.min(scaledPressY, scaledDragY), Math.abs(scaledDragX - scaledPressX), Math.abs(scaledDragY - scaledPressY));

          points.clear();
          points.add(new Point(scaledPressX, scaledPressY));
          points.add(new Point(scaledDragX, scaledDragY));
      }
      else if ((tool == 4) ||
               (tool == 5)) {
          // Draw ellipse on screen
          layerGraphics.drawOval(Math.min(scaledPressX, scaledDragX), Math.min(scaledPressY, scaledDragY), Math.abs(scaledDragX - scaledPressX), Math.abs(scaledDragY - scaledPressY));

          points.clear();
          points.add(new Point(scaledPressX, scaledPressY));
          points.add(new Point(scaledDragX, scaledDragY));
      }
      else if ((tool == 7) ||
               (tool == 8)) {
          // Scale points to regular bitmap
          for (int i = 0; i < points.size(); i++) {
               ((Point) points.get(i)).x = (int) (((Point) points.get(i)).x / (3 * zoom));
               ((Point) points.get(i)).y = (int) (((Point) points.get(i)).y / (3 * zoom));
          }

          // Draw points list on screen
          rebuildSmoothPath();
          // The points were rescaled in place just above, so smoothPath and the stored shape are
          // both in bitmap pixels.
          layerGraphics.draw(smoothPath);
      }
      else if (tool == 9) {
          // Floodfill at this point
          floodFillAt(scaledDragX, scaledDragY);

          points.clear();
          points.add(new Point(scaledDragX, scaledDragY));
      }

      // Freehand (tool 0) reaches this point with the points gathered during the drag.
      commitStroke();

      // Recalculate outlines
      startSaveWorker();
      repaint();
   }

   /**
    * Stretches the 3000 by 3000 canvas and overlay, then the cursor image, over the whole panel,
    * then draws any live preview, the grid dots and finally the child components, so robots and
    * obstacles appear above the drawing.
    */
   public final void paint (final Graphics g) {
      Graphics2D g2 = (Graphics2D) g;
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      // Draw image
      g2.drawImage(canvasImage, 0, 0, getWidth(), getHeight(), 0, 0, 3000, 3000, this);
      g2.drawImage(overlayImage, 0, 0, getWidth(), getHeight(), 0, 0, 3000, 3000, this);
      g2.drawImage(cursorImage, 0, 0, getWidth(), getHeight(), 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), this);

      // Draw preview over unrendered canvas
      if (dragging && ((tool == 1) || (tool == 2) || (tool == 3) || (tool == 4) || (tool == 5) || (tool == 7) || (tool == 8))) {
          g2.setColor(new Color(128, 128, 255, 128));
          // Unlike applyTool, the width is multiplied by zoom, because the preview is drawn in
          // panel pixels.
          g2.setStroke(new BasicStroke((float) (strokeSize * 4.355 * zoom), 0, 1));
          if (tool == 1) g2.drawLine(pressX, pressY, dragX, dragY);
          else if ((tool == 2) ||
                      (tool == 3)) g2.drawRect(Math.min(pressX, dragX), Math.min(pressY, dragY), Math.abs(dragX - pressX), Math.abs(dragY - pressY));
          else if ((tool == 4) ||
                      (tool == 5)) g2.drawOval(Math.min(pressX, dragX), Math.min(pressY, dragY), Math.abs(dragX - pressX), Math.abs(dragY - pressY));
          else if ((tool == 7) ||
                      (tool == 8)) g2.draw(smoothPath);
      }

      // Draw the grid
      if (gridVisible) {
          g2.setColor(new Color(0, 128, 0, 128));
          // x and y step in bitmap units and are scaled only when drawn; the compound += truncates
          // back to int each step, so a spacing of 2.5 walks 0, 2, 4.
          for (int x = 0; x < (canvasImage.getWidth()); x += gridSpacing) {
               for (int y = 0; y < (canvasImage.getHeight()); y += gridSpacing) {
                    // Each dot is 3 by 3, centred on its grid point.
                    g2.fillRect((int)((x * 4.355) * zoom) - 1, (int)((y * 4.355) * zoom) - 1, 3, 3);
               }
          }
      }

      // Paint components last
      paintComponents(g2);
   }

   // MouseMotionListener interfaces
   public final void mouseDragged (final MouseEvent e) {
       // Drag, press and release map one to one onto continueStroke, beginStroke and endStroke
       // with panel-relative coordinates.
       continueStroke(e.getX(), e.getY());
   }
   public final void mouseMoved   (final MouseEvent e) {
   }

   // MouseListener interfaces
   public final void mouseClicked  (final MouseEvent e) {
   }
   public final void mousePressed  (final MouseEvent e) {
       beginStroke(e.getX(), e.getY());
   }
   public final void mouseReleased (final MouseEvent e) {
       endStroke(e.getX(), e.getY());
   }
   public final void mouseEntered  (final MouseEvent e) {
   }
   public final void mouseExited   (final MouseEvent e) {
   }

   // ActionEvent interfaces
   public final void actionPerformed (final ActionEvent e) {
      // On each tick, among robots whose screen rectangle contains the pointer, finds the one
      // whose centre is nearest and moves it forward.
      if (e.getSource() == pollTimer) {

         // Perform z-order swap if need be
         int bestDist = 10000000;
         RobotView closest = null;
         int distX;
         int distY;
         int dist;
         Point mouse = MouseInfo.getPointerInfo().getLocation();
         
         RobotView temp;
         Point upperLeft;
         for (Iterator i = robots.iterator(); i.hasNext();) {
         	 temp = (RobotView) i.next();
         	 try {
         		// getLocationOnScreen throws when the robot is not showing; the empty catch below
         		// skips such robots.
         		upperLeft = temp.getLocationOnScreen();
         		if ((mouse.x - upperLeft.x) >= 0 && (mouse.x - upperLeft.x) < temp.getWidth()) {
         		    if ((mouse.y - upperLeft.y) >= 0 && (mouse.y - upperLeft.y) < temp.getHeight()) {
         		         distX = mouse.x - (upperLeft.x + temp.getWidth() / 2);
         		         distY = mouse.y - (upperLeft.y + temp.getHeight() / 2);
         		         // Squared distance avoids a square root. Example: a 40 by 40 robot at
         		         // screen (100, 100) with the pointer at (110, 125) gives distX -10, distY
         		         // 5 and dist 125.
         		         dist = distX * distX + distY * distY;
         		         if (dist < bestDist) {
         		   	         closest = temp;
         		   	         bestDist = dist;
         		        }
         		    }
         		}
         	 }
         	 catch (Exception ex) {}
         }
         // Lower indices are painted on top. Index obstacles.size() places the robot right behind the
         // obstacles, which addObstacle puts at the front.
         if (closest != null) setComponentZOrder(closest, this.obstacles.size());
	  }
   }
}
