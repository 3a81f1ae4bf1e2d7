/*
 * Shows one simulated robot as an AWT component on a DrawingCanvas and moves it under wall,
 * obstacle and robot contact rules. Pose fields are in world units; setScale and updateLocation
 * turn them into component bounds through the shared static radius and the canvas zoom. moveTo is
 * the one place that commits a new pose: it samples 24 outline points and, with a gripper, 16 tip
 * points against the canvas image, lets isPathClear push obstacles, and only then writes posX,
 * posY and heading and sets dirty. Mouse drags, moveBy and resolveCollisions all end in moveTo,
 * and updateLocation must follow to place and repaint the component. One ProgramRunner thread per
 * robot is started by startSimulation and dropped by reset or release.
 */
package app.robot;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Iterator;

import javax.swing.ImageIcon;

import app.dialogs2.RobotMemoryDialog;

import valneLor.EditorLayout;

public final class RobotView extends Component
  implements MouseListener, MouseMotionListener
{   
  /**
   * Reach of each outline sensor on one side, multiplied by 4.355 to get world units; sensor k and
   * its mirror 23-k share entry k, so entry 0 is the pair beside the front and entry 11 the pair
   * beside the back. Example: 66 · 4.355 ≈ 287.4 world units.
   */
  private static double[] segmentLengths = {
    66, 63, 56, 48, 44, 42, 42, 45, 52.5, 58, 57, 55 // Longitudes (0-11)
  };
  /**
   * Lateral offsets of the gripper tip points, paired by index with tipOffsetY; the other side
   * uses the same point with X negated, and both are rotated by the heading and multiplied by
   * 4.355 around posX, posY.
   */
  private static double[] tipOffsetX = {
    // Posiciones de los bordes de la pinza (0-7):
    27, 31, 27, 34, 27, 36, 24, 33
  };
  /**
   * Forward offsets of the tip points; a larger value lies farther ahead, because world y is
   * reduced by the rotated value.
   */
  private static double[] tipOffsetY = {
    113, 114, 103, 104, 95, 94, 89, 84
  };

  // Iconos por defecto
  private static ImageIcon gripperIcon;
  /**
   * Shared by every instance and loaded once, by the first constructor call.
   */
  private static ImageIcon frontLightIcon;
  private static ImageIcon lowerLightIcon;
  private static ImageIcon redLightIcon;
  private static ImageIcon greenLightIcon;
  private static ImageIcon blueLightIcon;
  private static ImageIcon yellowLightIcon;
  /** Iconos de los robots */
  private static ImageIcon[] robotIcons;
  /** 
   * El indice que identifica el icono del robot
   */
  public int iconIndex;
  /** El nombre del robot */
  public String name;
  /** El id del sonido del robot para la clase SoundPlayer. */
  public int soundChannel;
  /** El icono del cuerpo del robot */
  protected ImageIcon bodyIcon;
  /** La posición horizontal del robot */
  public double posX;
  /**  La posición vertical del robot */
  public double posY;
  /** La dirección del robot en radianes */
  public double heading;
  public double velocityX;
  public double velocityY;
  public double angularVelocity;
  public double turnRate;
  /**
   * Starts at 100 in the constructor; reset leaves it unchanged.
   */
  public double battery;
  /**
   * 100 entries, created by the constructor; in world mode 5 a press passes this robot to
   * RobotMemoryDialog.showWithMemory.
   */
  public short[] memory;
  /**
  * La mitad del tamaño del componente; centro de giro al dibujar el robot
  */
  protected static double radius;
  /**
   * Hue of the sound arcs, recomputed on each paint while this robot's sound channel plays.
   */
  private float hue;
  /**
   * Scratch values for paint. For drawImage they are the opposite corners of the target rectangle,
   * not a width and height; for drawOval and drawArc rectW and rectH are sizes.
   */
  private int rectX;
  private int rectW;
  private int rectY;
  private int rectH;
  /**
   * Press point inside the component, stored by mousePressed so mouseDragged can move the robot by
   * the pointer's offset from it.
   */
  private int dragStartX;
  private int dragStartY;
  /** Controla el estado de las luces, dependiendo si están encendidas o apagadas 
   * El bit 0 representa la luz delantera, el bit 1 la luz inferior, el bit 2
   * la luz  roja izquierda, 3 la luz amarilla, 4 la luz roja derecha.
   */
  public byte lightFlags;
  /** 
   * El estado de la señal de color (apagado, rojo, verde ó azul). La declaración de estos valores se puede ver mejor al interpretar el metodo paint
   */
  public byte signalState;
  /** Una matriz booleana para identificar si estan tocando a una pared. */
  private boolean[] sensorHits;
  /**
   * Both 980-entry mark arrays are created by the constructor and set to null by release.
   */
  public boolean[] newMarks;
  public boolean[] passMarks;
  public byte[] program;
  /** El hilo que ejecuta la simulación del robot */
  public ProgramRunner simThread;
  /**  La referencia al panel actual de la mundo simulado que contiene todos los
   robots.*/
  public DrawingCanvas world;
  /**  Control para saber si hacer girar el robot o mandar a mover*/
  private boolean turnMode;
  /** Indica que la posición cambió y hay que recolocar el componente */
  private boolean dirty;
  /** Para saber si hay que mover el mundo o mover el robot*/
  private boolean movingWorld;
  /** Para saber si se esta arrastrando el robot para su nueva posisición */
  private boolean dragging;
  /** Para saber si el robot tiene pinza*/
  public boolean hasGripper;
  /** El color del indicador circular (1 rojo, 2 verde, 3 azul) */
  public byte penColor;
  /**
   * Companion sprite on the same canvas; updateTrail copies the pose into it, and setScale and
   * setIconIndex resize or repaint it.
   */
  public RobotSprite defaultPose;
  /** El número que se dibuja sobre el robot */
  public int displayValue;
  
  /**
   * Only the first construction loads the icons into the static fields; later robots reuse them.
   * Each robot starts with body icon 8, battery 100, heading 0 and dirty set, so its first
   * updateLocation places the component.
   */
  public RobotView(DrawingCanvas canvas)
  {
    if (robotIcons == null)
    {
      robotIcons = new ImageIcon[9];
      // Loads Robi0 to Robi8; setIconIndex accepts exactly these nine indices.
      for (int i = 0; i < robotIcons.length; i++)
        robotIcons[i] = new ImageIcon(getClass().
          getResource("/Recursos/Simulacion/Robi" + i + ".png"));
      // Guardar todos los iconos por defecto
      gripperIcon = new ImageIcon(getClass().
        getResource("/Recursos/Simulacion/Pinza.png"));
      frontLightIcon = new ImageIcon(getClass().
        getResource("/Recursos/Simulacion/Luz delantera.png"));
      lowerLightIcon = new ImageIcon(getClass().
        getResource("/Recursos/Simulacion/Luz inferior.png"));
      redLightIcon = new ImageIcon(getClass().
        getResource("/Recursos/Simulacion/Luz roja.png"));
      greenLightIcon = new ImageIcon(getClass().
        getResource("/Recursos/Simulacion/Luz verde.png"));
      blueLightIcon = new ImageIcon(getClass().
        getResource("/Recursos/Simulacion/Luz azul.png"));
      yellowLightIcon = new ImageIcon(getClass().
        getResource("/Recursos/Simulacion/Luz amarilla.png"));
    }
    bodyIcon = robotIcons[8];
    iconIndex = 8;
    name = "Sin nombre";
    defaultPose = new RobotSprite(canvas, this);
    heading = 0;
    velocityX = 0;
    velocityY = 0;
    angularVelocity = 0;
    turnRate = 0;
    battery = 100;
    addMouseListener(this);
    addMouseMotionListener(this);
    simThread = null;
    world = canvas;
    memory = new short[100];
    // One flag per outline sensor, indices 0-23 in the order moveTo fills them.
    sensorHits = new boolean[24];
    newMarks = new boolean[980];
    passMarks = new boolean[980];
    program = null;
    dirty = true;
    dragging = false;
  }
  /** Se detiene la simulación y se reinician todos los parametros */
  public final void reset()
  {
    // Interrupts the runner and drops the reference, so isRunning reports false at once.
    if (simThread != null)
    {
      simThread.interrupt();
      simThread = null;
    }
    // Only motion, lights and signal are cleared; position, heading, battery and memory keep their
    // values.
    velocityX = 0;
    velocityY = 0;
    angularVelocity = 0;
    turnRate = 0;
    lightFlags = 0;
    signalState = 0;
    repaint();
  }
  /**
   * Interrupts any previous runner before creating a new one, so at most one runner is referenced.
   */
  public final void startSimulation()
  {
    if (simThread != null)
    {
      simThread.interrupt();
      simThread = null;
    }
    simThread = new ProgramRunner(this);
    simThread.start();
  }
  
  public final boolean isRunning()
  {
    // True only while simThread is set; reset, release and startSimulation's replacement are the
    // only places shown that change it.
    if (simThread != null) {
      return true;
    }
    return false;
  }
  /**
   * Ajusta el tamaño y la posición del componente según un factor de escala.
   */
  public final void setScale(double k)
  {
    // radius is static, so this changes the frame every robot's paint and updateLocation use. With
    // k = 0.25 radius becomes 300, the component 600 by 600, and its top-left corner lands so the
    // center sits at posX·k, posY·k.
    radius = (int)(1200.0D * k);
    setSize((int)(2.0D * radius), (int)(2.0D * radius));
    setLocation((int)(posX * k - radius), (int)(posY * k - radius));
    defaultPose.resize();
  }
  
  /**
   * Out-of-range indices are ignored and leave the current body icon; valid ones also repaint the
   * sprite.
   */
  public final void setIconIndex(int i)
  {
    if ((i >= 0) && (i < robotIcons.length))
    {
      bodyIcon = robotIcons[i];
      iconIndex = i;
      repaint();
      defaultPose.repaint();
    }
  }
  
  /**
   * Stops the runner and drops links to the canvas, sprite and arrays; afterwards any call that
   * reads world, memory or sensorHits on this robot throws NullPointerException.
   */
  public final void release()
  {
    reset();
    // Clears both directions of the sprite link.
    defaultPose.world = null;
    defaultPose.robot = null;
    defaultPose = null;
    memory = null;
    sensorHits = null;
    newMarks = null;
    passMarks = null;
    world = null;
  }
  /**
   * Empuja los obstáculos y verifica si el robot puede ocupar la nueva posición.
   */
  private boolean isPathClear(double x, double y, double angle)
  {
    // For each obstacle the test is made around the sensor center 87.1 (20 · 4.355) world units
    // ahead of the proposed position; any exception in the loop rejects the move.
    Iterator<Obstacle> iterator = world.obstacles.iterator();
    while(iterator.hasNext())
    {
      try
      {
        Obstacle obstacle;
        double dx = (obstacle = iterator.next()).x - (x + 87.10000000000001D * Math.sin(angle));
        double dy = obstacle.y - (y - 87.10000000000001D * Math.cos(angle));
        // a becomes the obstacle's bearing from the sensor center, clockwise from straight up, in
        // [0, 2π), the same convention as heading; the branches restore the quadrant that atan
        // alone loses.
        double a = Math.PI / 2;
        if (dy != 0) {
          a = Math.atan(-dx / dy);
        }
        if (dy > 0) {
          a += Math.PI;
        }
        if (dx < 0) {
          if (dy == 0) a += Math.PI;
          else if (dy < 0) a += 2 * Math.PI;
        }
        // Cuts the bearing difference into 24 sectors of 15° and folds 12-23 onto 0-11 to index
        // segmentLengths. Example: a difference of 0.5 rad gives 0.5 · 12 / π ≈ 1.91, so i = 1; a
        // sector of 20 folds to 3.
        int i;
        if (a > angle) {
          i = (int)((a - angle) * 12 / Math.PI);
        } else {
          i = (int)((angle - a) * 12 / Math.PI);
        }
        if ((i %= 24) >= 12) {
          i = 23 - i;
        }
        double dist = Math.sqrt(dx * dx + dy * dy);
        // Allowed center distance: half the obstacle size plus that sector's reach, both
        // multiplied by 4.355.
        double limit = (obstacle.size / 2.0D + segmentLengths[i]) * 4.355;
        if (dist < limit)
        {
          // Pushes an overlapping obstacle outward along the same line so its center ends 4.355
          // beyond limit from the sensor center. Example: limit 200 and dist 100 scale the offset
          // by 204.355 / 100.
          obstacle.setPosition(x + 87.10000000000001D * Math.sin(angle) + dx * (limit + 4.355) / dist, y - 87.10000000000001D * Math.cos(angle) + dy * (limit + 4.355) / dist);
        }
        // Re-read after the push so the test uses wherever the obstacle actually ended up.
        dx = obstacle.x - (x + 87.10000000000001D * Math.sin(angle));
        dy = obstacle.y - (y - 87.10000000000001D * Math.cos(angle));
        if ((dist = Math.sqrt(dx * dx + dy * dy)) < limit)
        {
          // When still overlapping, the proposed point is moved halfway back toward the committed
          // pose and tested once more; only a second overlap rejects the move.
          x -= (x - posX) * 0.5D;
          y -= (y - posY) * 0.5D;
          dx = obstacle.x - (x + 87.10000000000001D * Math.sin(angle));
          dy = obstacle.y - (y - 87.10000000000001D * Math.cos(angle));
          if ((dist = Math.sqrt(dx * dx + dy * dy)) < limit) {
            return false;
          }
        }
        // With a gripper, all 16 tip points are checked; minDist starts at the obstacle's radius,
        // so only tips inside it are recorded and the nearest one wins.
        if (hasGripper) {
          double minDist = obstacle.size * 4.355 / 2;
          double tmpx = 0;
          double tmpy = 0;
          double tmpx2 = 0;
          double tmpy2 = 0;
          for (int j = 0; j < 8; j++) {
            double trotx = tipOffsetX[j] * Math.cos(-angle) - tipOffsetY[j] * Math.sin(-angle);
            double troty = tipOffsetX[j] * Math.sin(-angle) + tipOffsetY[j] * Math.cos(-angle);
            double tx = x + trotx * 4.355;
            double ty = y - troty * 4.355;
            double tdx = obstacle.x - tx;
            double tdy = obstacle.y - ty;
            double tdist = Math.sqrt(tdx * tdx + tdy * tdy);
            if (tdist < minDist) {
              minDist = tdist;
              tmpx = tdx;
              tmpy = tdy;
              tmpx2 = tx;
              tmpy2 = ty;
            }
            trotx = -tipOffsetX[j] * Math.cos(-angle) - tipOffsetY[j] * Math.sin(-angle);
            troty = -tipOffsetX[j] * Math.sin(-angle) + tipOffsetY[j] * Math.cos(-angle);
            tx = x + trotx * 4.355;
            ty = y - troty * 4.355;
            tdx = obstacle.x - tx;
            tdy = obstacle.y - ty;
            if ((tdist = Math.sqrt(tdx * tdx + tdy * tdy)) < minDist) {
              minDist = tdist;
              tmpx = tdx;
              tmpy = tdy;
              tmpx2 = tx;
              tmpy2 = ty;
            }
          }
          double b3 = obstacle.size * 4.355 / 2;
          if (minDist < b3) {
            // Moves the obstacle along the tip-to-center line until its distance is b3 + 1.
            // Example: b3 = 20 and minDist = 5 scale the offset by 3.2, giving 5 · 4.2 = 21.
            obstacle.moveBy(tmpx * ((b3 + 1) / minDist - 1), tmpy * ((b3 + 1) / minDist - 1));
            tmpx = obstacle.x - tmpx2;
            tmpy = obstacle.y - tmpy2;
            // Rejects the move if the obstacle is still inside that tip's reach after the push.
            if ((minDist = Math.sqrt(tmpx * tmpx + tmpy * tmpy)) < b3) {
              return false;
            }
          }
        }
      }
      catch (Exception ex)
      {        
        return false;
      }
    }
    return true;
  }
  
  /**
   * Returns the outline sensor, 0-23, nearest to (x, y) for the committed pose. Sensor k < 12 sits
   * at heading + π/24 · (2k + 1) on the right, index 23-k at heading − π/24 · (2k + 1) on the
   * left, each segmentLengths[k] · 4.355 from the sensor center. On equal distances the
   * earlier-checked sensor is kept.
   */
  private int findNearestSegment(double x, double y)
  {
    double tempX = posX + 87.10000000000001D * Math.sin(heading);
    double tempY = posY - 87.10000000000001D * Math.cos(heading);
    // Seeds the best distance with sensor 0, so the loop only needs strict improvements.
    double tempAngle = heading + 0.1308996938995747D;
    double tempX0 = tempX + Math.sin(tempAngle) * (segmentLengths[0] * 4.355);
    double tempY0 = tempY - Math.cos(tempAngle) * (segmentLengths[0] * 4.355);
    double tempDist = (tempX0 - x) * (tempX0 - x) + 
      (tempY0 - y) * (tempY0 - y);
    int index = 0;
    for (int i = 0; i < 12; i++)
    {
      tempAngle = heading + 0.1308996938995747D * (2 * i + 1);
      double tempX1 = 
        tempX + Math.sin(tempAngle) * (segmentLengths[i] * 4.355);
      double tempY1 = 
        tempY - Math.cos(tempAngle) * (segmentLengths[i] * 4.355);
      double tempDistA = (tempX1 - x) * (tempX1 - x) + 
        (tempY1 - y) * (tempY1 - y);
      if (tempDistA < tempDist)
      {
        tempDist = tempDistA;
        index = i;
      }
      tempAngle = heading - 0.1308996938995747D * (2 * i + 1);
      tempX1 = tempX + Math.sin(tempAngle) * (segmentLengths[i] * 4.355);
      tempY1 = tempY - Math.cos(tempAngle) * (segmentLengths[i] * 4.355);
      double tempDistB = 
        (tempX1 - x) * (tempX1 - x) + 
        (tempY1 - y) * (tempY1 - y);
      if (tempDistB < tempDist)
      {
        tempDist = tempDistB;
        index = 24 - i - 1;
      }
    }
    return index;
  }
  
  /**
   * True when (x, y) is closer to the sensor center than the reach of its nearest sensor, which
   * makes the outline a ring whose radius follows segmentLengths. Example: a point nearest sensor
   * 0 is in reach inside 66 · 4.355 ≈ 287.4 units.
   */
  public final boolean isInReach(double x, double y)
  {
    double tempX = posX + 87.10000000000001D * Math.sin(heading);
    double tempY = posY - 87.10000000000001D * Math.cos(heading);
    int index = findNearestSegment(x, y);
    // Folds a left-side index back onto its segmentLengths entry.
    if (index >= 12) {
      index = 24 - index - 1;
    }
    double  tempDist = (tempX - x) * (tempX - x) + 
      (tempY - y) * (tempY - y);
    if (tempDist < segmentLengths[index] * 4.355 * 
      segmentLengths[index] * 4.355) {
      return true;
    }
    return false;
  }
  
  /**
   * Nudges the robot away from a contact whose direction is angle, relative to heading. After
   * normalizing to [0, 2π], contacts ahead on the right turn it −0.3° or −1°, ahead on the left
   * +1° or +0.3°, others not at all. A 20% chance doubles the turn, then a 3-unit step opposite
   * the contact goes through moveBy and so through moveTo's checks.
   */
  private void turnRandomly(double angle)
  {
    while (angle < 0.0D) {
      angle += 2 * Math.PI;
    }
    while (angle > 2 * Math.PI) {
      angle -= 2 * Math.PI;
    }
    double tempDir;
    if ((angle > 0.0D) && (angle < 0.17453292519943295D)) {
      tempDir = -0.3D;
    } else if ((angle > 0.17453292519943295D) && (angle < Math.PI / 2)) {
      tempDir = -1.0D;
    } else if ((angle > 4.71238898038469D) && (angle < 6.108652381980153D)) {
      tempDir = 1.0D;
    } else if ((angle > 6.108652381980153D) && (angle < 2 * Math.PI)) {
      tempDir = 0.3D;
    } else {
      tempDir = 0.0D;
    }
    // Example: a contact at 0.5 rad picks −1°, which becomes −2° when Math.random() exceeds 0.8.
    if (Math.random() > 0.8D) {
      tempDir *= 2.0D;
    }
    // The turn is already chosen; here contacts within 15° of straight ahead are pulled halfway
    // toward it (0.2 rad becomes 0.1) so the step backs up closer to along the heading.
    if (angle < 0.2617993877991494D) {
      angle /= 2.0D;
    } else if (angle > 6.021385919380437D) {
      angle += (2 * Math.PI - angle) / 2.0D;
    }
    // Converts the relative direction back to a world direction for the step.
    double tempHeading = angle + heading;
    moveBy(-Math.sin(tempHeading) * 3.0D, Math.cos(tempHeading) * 3.0D, 
      tempDir * Math.PI / 180.0D);
  }
  
  /**
   * For every other robot, tests this robot's 24 outline points against it; break leaves only the
   * sensor loop, so a touching pair can be nudged up to 3 times per call. Every entry of
   * world.robots is cast to RobotView.
   */
  public final void resolveCollisions()
  {
    double tempX1 = posX + 87.10000000000001D * Math.sin(heading);
    double tempY1 = posY - 87.10000000000001D * Math.cos(heading);
    Iterator iterator = world.robots.iterator();
    while (iterator.hasNext())
    {
      RobotView tempRobot = (RobotView)iterator.next();
      if (tempRobot != this) {
        for (int i = 0; i < 3; i++)
        {
          for (int j = 0; j < 12; j++)
          {
            // The robot's own outline points are fed to the other robot's reach test, so both
            // poses take part.
            double tempAngle1 = heading + 0.1308996938995747D * (2 * j + 1);
            double tempX3 = 
              tempX1 + Math.sin(tempAngle1) * (segmentLengths[j] * 4.355);
            double tempY3 = 
              tempY1 - Math.cos(tempAngle1) * (segmentLengths[j] * 4.355);
            if (tempRobot.isInReach(tempX3, tempY3))
            {
              // Makes this robot's contact direction relative to its heading; the other robot's
              // direction comes from its own nearest sensor, which is already relative to its
              // heading.
              tempAngle1 -= heading;
              int tempIndex = tempRobot.findNearestSegment(tempX3, tempY3);
              double tempAngle2 = 
                0.1308996938995747D * (2 * tempIndex + 1);
              
              turnRandomly(tempAngle1);
              tempRobot.turnRandomly(tempAngle2);
              
              break;
            }
            double tempAngle3 = heading - 0.1308996938995747D * (2 * j + 1);
            double tempX2 = tempX1 + Math.sin(tempAngle3) * (segmentLengths[j] * 4.355);
            double tempY2 = tempY1 - Math.cos(tempAngle3) * (segmentLengths[j] * 4.355);
            if (tempRobot.isInReach(tempX2, tempY2))
            {
              tempAngle3 -= heading;
              int tempIndex = tempRobot.findNearestSegment(tempX2, tempY2);
              double tempAngle4 = 
                0.1308996938995747D * (2 * tempIndex + 1);
              
              turnRandomly(tempAngle3);
              tempRobot.turnRandomly(tempAngle4);
              
              break;
            }
          }
        }
      }
    }
  }
  
  /**
   * Tries to place the robot at (x, y) facing angle. It commits the pose only when a pass finds no
   * sensor on a wall, isPathClear succeeds and, with a gripper, no tip is on a wall within two
   * checks. A touching pass may shift the local x, y and angle and retry once; a move that still
   * fails leaves posX, posY and heading unchanged.
   */
  public final void moveTo(double x, double y, double angle)
  {
    while (angle < 0.0D) {
      angle += 2 * Math.PI;
    }
    while (angle >= 2 * Math.PI) {
      angle -= 2 * Math.PI;
    }
    // Two passes: the first may back the pose off a wall, the second retests the adjusted pose.
    for (int pass = 0; pass < 2; pass++)
    {
      for (int seg = 0; seg < 12; seg++)
      {
        double tempAngle = angle + 0.1308996938995747D * (2 * seg + 1);
        double tempX = 
          x + 87.10000000000001D * Math.sin(angle) + 
          Math.sin(tempAngle) * (segmentLengths[seg] * 4.355);
        double tempY = 
          y - 87.10000000000001D * Math.cos(angle) - 
          Math.cos(tempAngle) * (segmentLengths[seg] * 4.355);
        int tempRGB;
        try
        {
          // The canvas image is sampled at one third of world coordinates; points outside it raise
          // the exception and are treated as hits.
          tempRGB = world.canvasImage.getRGB((int)(tempX / 3.0D), 
            (int)(tempY / 3.0D));
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
          tempRGB = -32768;
        }
        // Only these two pixel values count as a hit.
        if ((tempRGB == -32768) || (tempRGB == -5292032)) {
          sensorHits[seg] = true;
        } else {
          sensorHits[seg] = false;
        }
      }
      // The left side is read from back to front into indices 12 to 23, so index k always sits at
      // angle + π/24 · (2k + 1): the flags run clockwise from just right of the front round to
      // just left of it, with 23 next to 0.
      for (int seg = 11; seg >= 0; seg--)
      {
        double tempAngle = angle - 0.1308996938995747D * (2 * seg + 1);
        double tempX = 
          x + 87.10000000000001D * Math.sin(angle) + 
          Math.sin(tempAngle) * (segmentLengths[seg] * 4.355);
        double tempY = 
          y - 87.10000000000001D * Math.cos(angle) - 
          Math.cos(tempAngle) * (segmentLengths[seg] * 4.355);
        int tempRGB;
        try
        {
          tempRGB = world.canvasImage.getRGB((int)(tempX / 3.0D), 
            (int)(tempY / 3.0D));
        }
        catch (ArrayIndexOutOfBoundsException ex)
        {
          tempRGB = -32768;
        }
        if ((tempRGB == -32768) || (tempRGB == -5292032)) {
          sensorHits[(24 - seg - 1)] = true;
        } else {
          sensorHits[(24 - seg - 1)] = false;
        }
      }
      // Primer tramo continuo de sensores que tocan una pared
      int first = -1;
      int last = -1;
      // Stops at the first gap after a hit, so only the lowest-numbered run is used. Example: hits
      // at 3, 4, 5 and 9 give first 3 and last 5.
      for (int seg = 0; seg < 24; seg++) {
        if (sensorHits[seg])
        {
          if (first == -1) {
            first = seg;
          }
          last = seg;
        }
        else if (first != -1)
        {
          break;
        }
      }
      if (first == -1)
      {
        // An obstacle that cannot be pushed aside aborts the whole move.
        if (!isPathClear(x, y, angle)) {
          return;
        }
        if (hasGripper)
        {
          int attempt = 0;
          while (true)
          {
            // After two checks that both found tips on a wall, the move is dropped; a check with
            // no touching tip breaks out and commits.
            if (attempt >= 2) {
              return;
            }
            double tempAngleSum = 0.0D;
            int tempHits = 0;
            for (int tip = 0; tip < 8; tip++)
            {
              double tempRotX = tipOffsetX[tip] * Math.cos(-angle) - 
                tipOffsetY[tip] * Math.sin(-angle);
              double tempRotY = tipOffsetX[tip] * Math.sin(-angle) + 
                tipOffsetY[tip] * Math.cos(-angle);
              double tempX = x + tempRotX * 4.355;
              double tempY = y - tempRotY * 4.355;
              int tempRGB;
              try
              {
                tempRGB = world.canvasImage.getRGB((int)(tempX / 3.0D), 
                  (int)(tempY / 3.0D));
              }
              catch (ArrayIndexOutOfBoundsException ex)
              {
                tempRGB = -32768;
              }
              if ((tempRGB == -32768) || (tempRGB == -5292032)) {
                // Each touching tip adds an angle computed from its offsets relative to (29, 83),
                // with the mirrored tip's X negated to match its side.
                tempAngleSum += Math.atan(-(tipOffsetX[tip] - 29.0D) / 
                  (-tipOffsetY[tip] + 83.0D));
                tempHits++;
              }
              tempRotX = -tipOffsetX[tip] * Math.cos(-angle) - 
                tipOffsetY[tip] * Math.sin(-angle);
              tempRotY = -tipOffsetX[tip] * Math.sin(-angle) + 
                tipOffsetY[tip] * Math.cos(-angle);
              tempX = x + tempRotX * 4.355;
              tempY = y - tempRotY * 4.355;
              try
              {
                tempRGB = world.canvasImage.getRGB((int)(tempX / 3.0D), 
                  (int)(tempY / 3.0D));
              }
              catch (ArrayIndexOutOfBoundsException ex)
              {
                tempRGB = -32768;
              }
              if ((tempRGB == -32768) || (tempRGB == -5292032)) {
                tempAngleSum += Math.atan(-(-tipOffsetX[tip] + 29.0D) / 
                  (-tipOffsetY[tip] + 83.0D));
                tempHits++;
              }
            }
            if (tempHits <= 0) {
              break;
            }
            double tempAverage = tempAngleSum / tempHits;
            // The sign of the average picks a 3° turn: positive turns counterclockwise, negative
            // clockwise, zero keeps the angle.
            if (tempAverage > 0.0D)
            {
              angle -= 0.05235987755982988D;
            }
            else if (tempAverage < 0.0D)
            {
              angle += 0.05235987755982988D;
            }
            while (angle < 0.0D) {
              angle += 2 * Math.PI;
            }
            while (angle >= 2 * Math.PI) {
              angle -= 2 * Math.PI;
            }
            attempt++;
          }
          posX = x;
          posY = y;
          heading = angle;
          dirty = true;
          return;
        }
        posX = x;
        posY = y;
        heading = angle;
        dirty = true;
        return;
      }
      // Every sensor touches, so there is no direction to back away from and the move is dropped.
      if ((first == 0) && (last == 23)) {
        return;
      }
      double tempAngle1;
      // Wrap case: the run crosses from 23 to 0, so first walks back from 23 while flags stay set.
      // Example: hits at 22, 23, 0, 1 give first 22, last 1 and tempAngle1 = angle + π/24 · (1 +
      // 22 − 24) = angle − π/24.
      if ((first == 0) && sensorHits[23])
      {
        for (int seg = 23; 
            (seg >= 0) && sensorHits[seg]; seg--) {
          first = seg;
        }
        tempAngle1 = angle + 0.1308996938995747D * (last + (first - 24));
        if (tempAngle1 < 0.0D) {
          tempAngle1 += 2 * Math.PI;
        }
        if (tempAngle1 > 2 * Math.PI) {
          tempAngle1 -= 2 * Math.PI;
        }
      }
      else
      {
        // Points tempAngle1 near the middle of the run, since sensor k sits at angle + π/24 · (2k
        // + 1). Example: run 3..5 gives angle + 8π/24, that is 60° clockwise of the heading.
        tempAngle1 = angle + 0.1308996938995747D * (last + first);
        if (tempAngle1 > 2 * Math.PI) {
          tempAngle1 -= 2 * Math.PI;
        }
      }
      // After the wrap case first is larger than last; the backing loop then counts on past 23 and
      // takes each sensor modulo 24, so it walks 22, 23, 0, 1 in the example above.
      if (first > last)
      {
        last += 24;
      }
      // Contact direction relative to the heading, in [0, 2π).
      double tempAngle2 = tempAngle1 - angle;
      if (tempAngle2 < 0.0D) {
        tempAngle2 += 2 * Math.PI;
      }
      // A contact on the right between 10° and 175° turns the robot 3° counterclockwise, one on
      // the left between 185° and 350° turns it 3° clockwise; contacts near the front or back keep
      // the angle.
      if ((tempAngle2 > 0.17453292519943295D) && (tempAngle2 < 3.0543261909900763D))
      {
        angle -= 0.05235987755982988D;
      }
      else if ((tempAngle2 > 3.2288591161895095D) && 
        (tempAngle2 < 6.108652381980153D))
      {
        angle += 0.05235987755982988D;
      }
      while (angle < 0.0D) {
        angle += 2 * Math.PI;
      }
      while (angle >= 2 * Math.PI) {
        angle -= 2 * Math.PI;
      }
      // Retroceder paso a paso hasta que los sensores dejen de tocar la pared
      for (int seg = first; seg <= last; seg++)
      {
        // For each sensor of the run the pose first moves one unit toward the contact, then steps
        // one unit away at a time, at most 20 times, until a probe 2 units beyond that sensor's
        // reach leaves the wall; shifts add up over the run. Example: three sensors needing 5
        // steps each move 3 · (5 − 1) = 12 units away.
        x += Math.sin(tempAngle1);
        y -= Math.cos(tempAngle1);
        double tempAngle3 = angle + 0.1308996938995747D * (2 * seg + 1);
        // In the wrap case seg passes 23; sensor is the real index, and tempAngle3 still points
        // the right way because 2 · 24 · π/24 is a full turn.
        int sensor = seg % 24;
        int step = 0;
        while (++step <= 20)
        {
          x -= Math.sin(tempAngle1);
          y += Math.cos(tempAngle1);
          double tempX;
          double tempY;
          // Left-side sensors take their reach from their mirrored entry.
          if (sensor < 12)
          {
            tempX = x + 87.10000000000001D * Math.sin(angle) + 
              Math.sin(tempAngle3) * ((segmentLengths[sensor] + 2.0D) * 4.355);
            tempY = y - 87.10000000000001D * Math.cos(angle) - 
              Math.cos(tempAngle3) * ((segmentLengths[sensor] + 2.0D) * 4.355);
          }
          else
          {
            tempX = x + 87.10000000000001D * Math.sin(angle) + 
              Math.sin(tempAngle3) * ((segmentLengths[24 - sensor - 1] + 2.0D) * 4.355);
            tempY = y - 87.10000000000001D * Math.cos(angle) - 
              Math.cos(tempAngle3) * ((segmentLengths[24 - sensor - 1] + 2.0D) * 4.355);
          }
          int tempRGB;
          try
          {
            tempRGB = world.canvasImage.getRGB((int)(tempX / 3.0D), 
              (int)(tempY / 3.0D));
          }
          catch (ArrayIndexOutOfBoundsException ex)
          {
            tempRGB = -32768;
          }
          // Stops stepping once the probe is off the wall.
          if ((tempRGB != -32768) && (tempRGB != -5292032)) {
            break;
          }
        }
      }
    }
  }
  
  /**
   * Offsets are applied to the committed pose, so a rejected move leaves the next call starting
   * from the same place.
   */
  public final void moveBy(double dx, double dy, double dAngle)
  {
    moveTo(posX + dx, posY + dy, heading + dAngle);
  }
  
  public final void updateTrail()
  {
    // Copies the committed pose into the sprite.
    defaultPose.setPosition(posX, posY, heading);
  }
  
  public final void updateLocation()
  {
    // dirty is set by the constructor and by each commit in moveTo; only then are obstacles
    // updated and the component moved, while the repaint below runs on every call.
    if (dirty)
    {
      Iterator<Obstacle> iterator = world.obstacles.iterator();
      while (iterator.hasNext())
      {
        Obstacle obstacle;
        try
        {
          obstacle = iterator.next();
          obstacle.update();
          continue;
        }
        catch (Exception ex)
        {
          
          // An exception while updating obstacles ends that loop but the robot is still placed.
          break;
        }
      }
      // Centers the component on the zoomed pose. Example: posX 4000, zoom 0.25 and radius 300
      // give x = 700.
      setLocation((int)(posX * world.zoom - radius), (int)(posY * world.zoom - radius));
      dirty = false;
    }
    repaint();
  }
  /**
   * Para dibujar el robot en su actual posición. 
   */
  @Override
  public final void paint(Graphics graphics)
  {
    // Everything after the rotation is drawn in a frame turned by heading about the component
    // center, with positions given in units that are multiplied by world.zoom.
    Graphics2D g2D = (Graphics2D)graphics;
    g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
      RenderingHints.VALUE_ANTIALIAS_ON);
    g2D.rotate(heading, radius, radius);
    // Bit 1 lower light; it, the other lights and the gripper are drawn before the body so the
    // body image covers their overlap.
    if ((lightFlags >>> 1 & 0x1) != 0)
    {
      rectX = ((int)(900.0D * world.zoom));
      rectW = rectX + (int)(600.0D * world.zoom);
      rectY = ((int)(800.0D * world.zoom));
      rectH = rectY + (int)(600.0D * world.zoom);
      g2D.drawImage(lowerLightIcon.getImage(), rectX, rectY, rectW, rectH, 0, 0, 100, 100, null);
    }
    // Bits 2 and 4 draw the same red icon at the left and right positions; bit 3 draws yellow
    // between them.
    if ((lightFlags >>> 2 & 0x1) != 0)
    {
      rectX = ((int)(1000.0D * world.zoom));
      rectW = rectX + (int)(150.0D * world.zoom);
      rectY = ((int)(1225.0D * world.zoom));
      rectH = rectY + (int)(300.0D * world.zoom);
      g2D.drawImage(redLightIcon.getImage(), rectX, rectY, rectW, rectH, 0, 0, 50, 50, null);
    }
    if ((lightFlags >>> 4 & 0x1) != 0)
    {
      rectX = ((int)(1250.0D * world.zoom));
      rectW = rectX + (int)(150.0D * world.zoom);
      rectY = ((int)(1225.0D * world.zoom));
      rectH = rectY + (int)(300.0D * world.zoom);
      g2D.drawImage(redLightIcon.getImage(), rectX, rectY, rectW, rectH, 0, 0, 50, 50, null);
    }
    if ((lightFlags >>> 3 & 0x1) != 0)
    {
      rectX = ((int)(1125.0D * world.zoom));
      rectW = rectX + (int)(150.0D * world.zoom);
      rectY = ((int)(1250.0D * world.zoom));
      rectH = rectY + (int)(300.0D * world.zoom);
      g2D.drawImage(yellowLightIcon.getImage(), rectX, rectY, rectW, rectH, 0, 0, 50, 50, null);
    }
    if (hasGripper)
    {
      rectX = ((int)(1040.0D * world.zoom));
      rectW = rectX + (int)(320.0D * world.zoom);
      rectY = ((int)(705.0D * world.zoom));
      rectH = rectY + (int)(180.0D * world.zoom);
      g2D.drawImage(gripperIcon.getImage(), rectX, rectY, rectW, rectH, 0, 0, 320, 180, null);
    }
    if ((lightFlags &  0x1) != 0)
    {
      rectX = ((int)(1050.0D * world.zoom));
      rectW = rectX + (int)(300.0D * world.zoom);
      rectY = ((int)(0.0D * world.zoom));
      rectH = rectY + (int)(900.0D * world.zoom);
      g2D.drawImage(frontLightIcon.getImage(), rectX, rectY, rectW, rectH, 0, 0, 100, 100, null);
    }
    // The pen ring outline is always drawn; it is filled only for penColor 1, 2 or 3, and drawOval
    // uses rectW for both sides.
    g2D.setStroke(new BasicStroke((float)(8.71D * world.zoom)));
    g2D.setColor(new Color(20, 40, 255));
    rectX = ((int)(1180.4025D * world.zoom));
    rectW = ((int)(39.19500000000001D * world.zoom));
    rectY = ((int)(1355.4025D * world.zoom));
    rectH = ((int)(39.19500000000001D * world.zoom));
    g2D.drawOval(rectX, rectY, rectW, rectW);
    if (penColor == 1)
    {
      g2D.setColor(Color.RED);
      g2D.fillOval(rectX, rectY, rectW, rectW);
    }
    else if (penColor == 2)
    {
      g2D.setColor(Color.GREEN);
      g2D.fillOval(rectX, rectY, rectW, rectW);
    }
    else if (penColor == 3)
    {
      g2D.setColor(Color.BLUE);
      g2D.fillOval(rectX, rectY, rectW, rectW);
    }
    rectX = ((int)(1000.0D * world.zoom));
    rectW = rectX + (int)(400.0D * world.zoom);
    rectY = ((int)(825.0D * world.zoom));
    rectH = rectY + (int)(540.0D * world.zoom);
    g2D.drawImage(bodyIcon.getImage(), rectX, rectY, rectW, rectH, 0, 0, 400, 540, null);
    rectX = ((int)(1100.0D * world.zoom));
    rectW = rectX + (int)(200.0D * world.zoom);
    rectY = ((int)(965.0D * world.zoom));
    rectH = rectY + (int)(200.0D * world.zoom);
    // Only signalState values 3, 9 and 11 show a signal icon; any other value leaves it blank.
    if (signalState == 3) {
      g2D.drawImage(redLightIcon.getImage(), rectX, rectY, rectW, rectH, 0, 0, 50, 50, null);
    } else if (signalState == 9) {
      g2D.drawImage(greenLightIcon.getImage(), rectX, rectY, rectW, rectH, 0, 0, 50, 50, null);
    } else if (signalState == 11) {
      g2D.drawImage(blueLightIcon.getImage(), rectX, rectY, rectW, rectH, 0, 0, 50, 50, null);
    }
    if (SoundPlayer.isPlaying(soundChannel))
    {
      // A sample of 2000 gives hue 0 (red) and 0 gives about 0.667 (blue); samples above 2000
      // would go negative and are clamped to 0. The three concentric arcs each span 120° starting
      // at 30°.
      hue = ((float)((2000 - SoundPlayer.nextSample(soundChannel)) * 0.666666D / 2000.0D));
      if (hue < 0.0F) {
        hue = 0.0F;
      }
      g2D.setColor(Color.getHSBColor(hue, 1.0F, 1.0F));
      rectX = ((int)(1125.0D * world.zoom));
      rectW = ((int)(150.0D * world.zoom));
      rectY = ((int)(890.0D * world.zoom));
      rectH = ((int)(150.0D * world.zoom));
      g2D.drawArc(rectX, rectY, rectW, rectH, 30, 120);
      rectX = ((int)(1050.0D * world.zoom));
      rectW = ((int)(300.0D * world.zoom));
      rectY = ((int)(815.0D * world.zoom));
      rectH = ((int)(300.0D * world.zoom));
      g2D.drawArc(rectX, rectY, rectW, rectH, 30, 120);
      rectX = ((int)(975.0D * world.zoom));
      rectW = ((int)(450.0D * world.zoom));
      rectY = ((int)(740.0D * world.zoom));
      rectH = ((int)(450.0D * world.zoom));
      g2D.drawArc(rectX, rectY, rectW, rectH, 30, 120);
    }
    if (SimulationPlayer.isReady())
    {
      // Undoes the heading rotation so the number is drawn upright, starting at the component
      // center.
      g2D.rotate(-heading, radius, radius);
      g2D.setColor(Color.WHITE);
      g2D.setFont(new Font(g2D.getFont().getFontName(), Font.PLAIN, 30));
      g2D.drawString(Integer.toString(displayValue), getWidth() / 2, getHeight() / 2);
    }
  }
  
  @Override
  public final void mouseClicked(MouseEvent event) {}
  
  @Override
  public final void mousePressed(MouseEvent event)
  {
    movingWorld = false;
    // In mode 5 a press only opens the memory dialog; any other mode besides 0 starts a canvas
    // stroke at the pointer's canvas coordinates, the component origin plus the event position.
    if (world.mode == 5)
    {
      RobotMemoryDialog.showWithMemory(this);
      return;
    }
    if (world.mode != 0)
    {
      movingWorld = true;
      world.beginStroke(getX() + event.getX(), 
        getY() + event.getY());
      return;
    }
    // Only the left button starts a drag of the robot.
    if (event.getButton() != 1)
    {
      dragging = false;
      return;
    }
    dragging = true;
    // Bearing of the pointer from the center, clockwise from up like heading; dy is flipped
    // because screen y grows downward.
    double tempDX = event.getX() - radius;
    double tempDY = radius - event.getY();
    double tempDir = Math.PI / 2;
    if (tempDY != 0.0D) {
      tempDir = Math.atan(tempDX / tempDY);
    }
    if (tempDY < 0.0D) {
      tempDir += Math.PI;
    }
    if (tempDX < 0.0D) {
      if (tempDY == 0.0D) {
        tempDir += Math.PI;
      } else if (tempDY > 0.0D) {
        tempDir += 2 * Math.PI;
      }
    }
    // Distance in world units. Example: zoom 0.25 and a pointer 100 px from the center give 400.
    double tempDriver = Math.sqrt(tempDX * tempDX + tempDY * tempDY) / 
      world.zoom;
    // Outside 0.3 rad of the heading (2π − 0.3 covers the wrap at 0) the press moves the robot if
    // within 200 units, else pans the canvas; inside that cone it turns the robot if within 600
    // units.
    if ((Math.abs(tempDir - heading) > 0.3D) && 
      (Math.abs(tempDir - heading) < 5.983185307179586D))
    {
      if (tempDriver > 200.0D)
      {
        movingWorld = true;
        world.beginStroke(getX() + event.getX(), 
          getY() + event.getY());
        return;
      }
      turnMode = false;
    }
    else
    {
      if (tempDriver > 600.0D)
      {
        movingWorld = true;
        world.beginStroke(getX() + event.getX(), 
          getY() + event.getY());
        return;
      }
      turnMode = true;
    }
    setCursor(EditorLayout.cursors[8]);
    // Kept so mouseDragged moves by the pointer's offset from this point rather than jumping the
    // center to the pointer.
    dragStartX = event.getX();
    dragStartY = event.getY();
  }
  
  @Override
  public final void mouseReleased(MouseEvent event)
  {
    if (world.mode == 5) {
      return;
    }
    // A press that started a canvas stroke ends it at the release point, whatever the button.
    if (movingWorld) {
      world.endStroke(getX() + event.getX(), 
        getY() + event.getY());
    } else {
      if (event.getButton() == MouseEvent.BUTTON3)
      {
        // Game.selectedRobot is set before the menu appears; the cursor is left unchanged on this
        // path.
        Game.selectedRobot = this;
        Game.instance.robotMenu.show(
          event.getComponent(), 
          event.getX(), 
          event.getY());
        return;
      }
      setCursor(null);
    }
  }
  
  @Override
  public final void mouseEntered(MouseEvent event) {}
  
  @Override
  public final void mouseExited(MouseEvent event) {}
  
  @Override
  public final void mouseDragged(MouseEvent event)
  {
    if (world.mode == 5) {
      return;
    }
    if (movingWorld)
    {
      world.continueStroke(getX() + event.getX(), 
        getY() + event.getY());
      return;
    }
    if (!dragging) {
      return;
    }
    // Turning keeps the position and takes the pointer's bearing, computed as in mousePressed, as
    // the new heading.
    if (turnMode)
    {
      double tempDX = event.getX() - radius;
      double tempDY = radius - event.getY();
      double tempDir = Math.PI / 2;
      if (tempDY != 0.0D) {
        tempDir = Math.atan(tempDX / tempDY);
      }
      if (tempDY < 0.0D) {
        tempDir += Math.PI;
      }
      if (tempDX < 0.0D) {
        if (tempDY == 0.0D) {
          tempDir += Math.PI;
        } else if (tempDY > 0.0D) {
          tempDir += 2 * Math.PI;
        }
      }
      moveTo(posX, posY, tempDir);
    }
    else
    {
      // New center in pixels is the component origin plus the pointer's movement since the press
      // plus radius, divided by zoom. Example: origin 700, 40 px of movement, radius 300 and zoom
      // 0.25 give (700 + 40 + 300) / 0.25 = 4160.
      moveTo((getX() + event.getX() - dragStartX + radius) / 
        world.zoom, (getY() + event.getY() - dragStartY + radius) / 
        world.zoom, heading);
    }
    // resolveCollisions can move other robots as well, so every robot is relocated after each drag
    // step.
    resolveCollisions();
    Iterator iterator = world.robots.iterator();
    while (iterator.hasNext())
    {
      RobotView tempRobot = (RobotView)iterator.next();
      tempRobot.updateLocation();
    }
  }
  
  @Override
  public final void mouseMoved(MouseEvent event) {}
}
