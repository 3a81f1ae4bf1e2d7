/*
 * Replays a recorded simulation file on a background thread. loadFile stops any running playback,
 * then reads a header line of counts and a line of robot names and rebuilds the scene to match. It
 * stores the remaining lines as frames and starts a new player, whose run applies one frame every
 * 50 ms to robots, obstacles and the time label. All of this lives in static fields, so only one
 * playback exists at a time, and isRunning reports whether instance is set.
 */
package app.robot;

import app.codegen.Language;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SimulationPlayer extends Thread {  // simulation playback thread
  
  private static SimulationPlayer instance;
  private static List lines;
  private static String[] fields;
  private static int bodyCount,obstacleCount,state;
  
  public static void loadFile(String filePath) {  // sets up a new player thread
    // Halting first joins the old thread, so it is not iterating over lines while they are cleared
    // below.
    halt();
    if (lines!=null) {
      lines.clear();
    }
    else {
      lines=new ArrayList();
    }
    FileReader fileReader=null;
    BufferedReader reader=null;
    try {  // load the recorded simulation file
      fileReader=new FileReader(filePath);
      reader=new BufferedReader(fileReader);
      String line=reader.readLine();
      // Header fields are the robot count, the obstacle count and a state value that isReady
      // compares with 8.
      fields=line.split(";");
      bodyCount=Integer.parseInt(fields[0]);
      while (Game.instance.scene.robots.size()>1) {  // clears the scene, but keeps the first robot
        RobotListPanel.instance.removeRobot(1);
        Game.instance.scene.removeRobot(Game.instance.scene.robots.get(1));
      }
      Game.instance.scene.robots.get(0).setIconIndex(0);
      RobotListPanel.instance.updateButtonImage(0);
      // New robots start at (4500, 4500) with zero as the third value until the first frame moves
      // them; with a robot count of 0 or 1, only the first robot remains.
      while (Game.instance.scene.robots.size()<bodyCount) {
        RobotView robot=Game.instance.scene.addRobot(4500.0,4500.0,0.0);
        robot.setIconIndex(Game.instance.scene.robots.size()-1);
        RobotListPanel.instance.addRobot(robot);
      }
      obstacleCount=Integer.parseInt(fields[1]);
      Game.instance.scene.clearObstacles();
      for (int counter=0;counter<obstacleCount;counter++) {
        Game.instance.scene.addObstacle(4500.0,4500.0,50.0);
      }
      state=Integer.parseInt(fields[2]);
      line=reader.readLine();
      fields=line.split(";");
      for (int index=0;index<Game.instance.scene.robots.size();index++) {  // rename bodies from player scene
        // The second line holds one name per robot, in scene order.
        RobotListPanel.instance.renameRobot(index,fields[index]);
      }
      while ((line=reader.readLine())!=null) {  // preload the remaining lines of the file
        if (line!="") {
          lines.add(line);
        }
      }
    }
    catch (Exception exc) {
      exc.printStackTrace();
    }
    try {
      reader.close();
    }
    catch (Exception exc) {
      exc.printStackTrace();
    }
    try {
      fileReader.close();
    }
    catch (Exception exc) {
      exc.printStackTrace();
    }
    Game.instance.runButton.setImageResource("/Recursos/Simulacion/BotonDetener.png");
    Game.instance.runButton.setToolTipText(Language.translate("Detener"));
    instance=new SimulationPlayer();
    instance.start();
  }
  
  /**
   * Waits for the interrupted thread to end, so a file loaded next does not share the lines,
   * counts or button with it. The thread also resets the button and instance when it exits.
   */
  public static void halt() {
    SimulationPlayer player=instance;
    if (player!=null) {
      player.interrupt();
      try {
        player.join();
      }
      catch (InterruptedException exc) {
        exc.printStackTrace();
      }
      instance=null;
      Game.instance.runButton.setImageResource("/Recursos/Simulacion/BotonEjecutar.png");
      Game.instance.runButton.setToolTipText(Language.translate("Ejecutar"));
    }
  }
  
  public static boolean isRunning() {
    if (instance!=null) {
      return true;
    }
    return false;
  }
  
  public static boolean isReady() {
    if (isRunning() && state==8) {
      return true;
    }
    return false;
  }
  
  @Override
  public final void run() {
    Iterator lineIterator=lines.iterator();
    while (!Thread.interrupted() && lineIterator.hasNext()) {
      String line=(String)lineIterator.next();
      if (line.equals("")) {  // empty line
        continue;
      }
      fields=line.split(";");
      try {
        // Each frame has five fields per robot, two per obstacle and a final time in seconds. For
        // example, with 2 robots and 1 obstacle, the obstacle uses fields 10 and 11 and the time
        // is field 12.
        for (int index=0;index<bodyCount;index++) {
          RobotView robot=Game.instance.scene.robots.get(index);
          robot.moveTo(Double.parseDouble(fields[index*5]),Double.parseDouble(fields[index*5+1]),Double.parseDouble(fields[index*5+2]));
          robot.displayValue=Integer.parseInt(fields[index*5+4]);
          robot.updateLocation();
        }
        for (int index=0;index<obstacleCount;index++) {
          Obstacle obstacle=Game.instance.scene.obstacles.get(index);
          obstacle.setPosition(Double.parseDouble(fields[bodyCount*5+(index<<1)]),Double.parseDouble(fields[bodyCount*5+(index<<1)+1]));
          obstacle.update();
        }
        Game.instance.timeLabel.setText(String.format("%.3f s",Double.parseDouble(fields[bodyCount*5+(obstacleCount<<1)])));
        // An interrupt during this sleep throws, and the catch below turns that into the end of
        // playback.
        sleep(50);
      }
      catch (Exception exc) {
        exc.printStackTrace();
        break;
      }
    }
    // Reached on normal end, on interrupt or on a bad frame; clearing instance makes isRunning
    // false.
    Game.instance.runButton.setImageResource("/Recursos/Simulacion/BotonEjecutar.png");
    Game.instance.runButton.setToolTipText(Language.translate("Ejecutar"));
    instance=null;
  }
  
}
