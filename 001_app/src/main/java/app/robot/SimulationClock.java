package app.robot;

public final class SimulationClock extends Thread {  // runs updateLocation method for each robot every 10 ms
  
  private DrawingCanvas world;  // reference to the "world" whose robots are updated
  private volatile int tick;    // internal counter for keeping time (correction for roundoff errors)
  private volatile boolean resetRequested;
  protected static double elapsed;
  public static double stepSize;      // length of the simulation steps, set by the selected simulation speed
  public static boolean turbo;        // forces the full step length
  public static boolean disabled;
  
  public SimulationClock(DrawingCanvas world) {  // clock associated to the given world
    super();
    this.world=world;
    this.tick=0;
    resetRequested=false;
    SimulationClock.elapsed=0;
  }
  
  /**
   * The reset is applied by the clock thread at the start of its next iteration.
   */
  public final int takeTick() {  // returns the current tick value and requests a timer reset
    int tick=this.tick;
    resetRequested=true;
    return tick;
  }
  
  public static double getElapsed() {
    return elapsed;
  }
  
  @Override
  public final void run() {
    
    long startTime=System.currentTimeMillis();
    
    resetRequested=true;  // forces the timer reset in the first iteration
    
    while (true) {
      if (resetRequested) {
        startTime=System.currentTimeMillis();
        tick=0;
        resetRequested=false;
      }
      try {
        if (!turbo) {
          switch (Game.instance.speedIndex) {
            case 0: default: stepSize=1; break;
            case 1: stepSize=0.1; break;
            case 2: stepSize=0.02; break;
            case 3: stepSize=0.001; break;
            case 4: stepSize=0.0002; break;
          }
        }
        else {
          stepSize=1;
        }
        // Every robot is advanced once per tick using the current stepSize.
        for (RobotView robot:world.robots) {  // the list does not change during a run: Game adds and removes no robot then
          robot.updateLocation();
        }
        tick++;
        // Each tick's deadline is counted from startTime, so delays don't accumulate. At tick 5
        // with 47 ms elapsed it sleeps 3 ms. When late it doesn't sleep, and later ticks catch up.
        long preserve=(tick*10)-(System.currentTimeMillis()-startTime);
        if (preserve>0) {
          sleep(preserve);
        }
      }
      catch (InterruptedException exc) {
        // An interrupt ends the clock for good; a new thread is needed to resume.
        return;
      }
    }
  }
  
}
