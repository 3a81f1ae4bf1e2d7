package app.remote;

import java.io.File;

import javax.swing.SwingUtilities;

import valneLor.Principal;

/**
 * Watches for the close marker that the closer (JCerrar) writes under %ProgramData%, and closes
 * the program the way closing its window does.
 */
public final class CertificateWatcher extends Thread {

	private final File marker = new File(System.getenv("ProgramData") + File.separator + "dagabot"
			+ File.separator + "RobiSoft" + File.separator + "RobiSoft.cer");

	public CertificateWatcher() {
		setDaemon(true);
		// A marker left from before this start does not close it.
		marker.delete();
	}

	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			if (marker.exists() && Principal.instance != null) {
				marker.delete();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						Principal.instance.windowClosing(null);
					}
				});
			}
		}
	}
}
