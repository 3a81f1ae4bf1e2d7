/*
 * Background loop that calls BlockGenerator.connect once per second and BlockGenerator.updateLevel
 * on every tenth pass; an interrupt that reaches the sleep ends the thread.
 */
package app.ticker;

import app.codegen.BlockGenerator;

public final class TickThread extends Thread {

	/**
	 * Static, so every TickThread instance shares one count.
	 */
	private static int tickCount = 0;

	@Override
	public final void run() {
		while (true) {
			BlockGenerator.connect();
			// every tenth tick
			if (++TickThread.tickCount >= 10) {
				TickThread.tickCount = 0;
				BlockGenerator.updateLevel();
			}
			try {
				sleep(1000);
			} catch (InterruptedException ignored) {
				// Leaving the loop here is the only way the thread stops.
				break;
			}
		}
	}

}
