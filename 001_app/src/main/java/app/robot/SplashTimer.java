/*
 * Waits two seconds, then calls Game.showSimulation; an interrupt only cuts the wait short.
 */
package app.robot;

final class SplashTimer extends Thread {
  
  @Override
  public final void run() {
    try {
      sleep(2000);
    }
    catch (InterruptedException exc) {
    }
    Game.showSimulation();
  }
  
}
