/*
 * Tests the launcher's version-folder search, which is called by reflection on a tree built under
 * %ProgramData%. It also tests the launcher's start-up: with the built program and updater copied
 * into a version folder, main runs on its own thread with exits trapped. The licence dialog is
 * then cancelled, and the exit status and captured output are checked.
 */
package cylaLix;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class LanzadorTest {

	private static String findFolder() throws Exception {
		Method m = Lanzador.class.getDeclaredMethod("BuscarDirectorio");
		m.setAccessible(true);
		return (String) m.invoke(null);
	}

	/**
	 * A folder counts as complete only with both files; with complete false only RobiSoft.ext is
	 * made.
	 */
	private static File version(File root, String name, boolean complete) throws Exception {
		File f = new File(root, name);
		f.mkdirs();
		new File(f, "RobiSoft.ext").createNewFile();
		if (complete) {
			new File(f, "Actualizador.ext").createNewFile();
		}
		return f;
	}

	/**
	 * Recursive delete: listFiles gives null for a plain file or a missing path, which ends the
	 * recursion.
	 */
	private static void delete(File f) {
		File[] list = f.listFiles();
		if (list != null) {
			for (File c : list) {
				delete(c);
			}
		}
		f.delete();
	}

	/** The newest complete numbered version folder, else the working folder. */
	@Test
	public void picksNewestCompleteVersionFolder() throws Exception {
		File root = new File(System.getenv("ProgramData"), "dagabot/RobiSoft");
		delete(root);
		String working = new File("").getAbsolutePath() + File.separator;
		assertEquals(working, findFolder());

		root.mkdirs();
		version(root, "7", false);
		new File(root, "abc").mkdirs();
		assertEquals(working, findFolder());

		File older = version(root, "3", true);
		File newer = version(root, "5", true);
		// The listFiles order is not fixed, so the test records it: if 3 comes first it is passed
		// over for 5 and removed; otherwise 5 is met first, 3 is never chosen, and it stays.
		boolean olderListedFirst = Arrays.asList(root.listFiles()).indexOf(older)
				< Arrays.asList(root.listFiles()).indexOf(newer);
		assertEquals(newer.getAbsolutePath() + File.separator, findFolder());
		// the code removes a version folder it has passed over for a newer one
		assertEquals(!olderListedFirst, older.exists());
		// Folder 7 is incomplete, so it is neither picked nor removed.
		assertEquals(true, new File(root, "7").exists());
	}

	/**
	 * Depth-first search for a button by its text; returns null when none matches.
	 */
	private static JButton button(Container root, String text) {
		for (Component c : root.getComponents()) {
			if (c instanceof JButton && text.equals(((JButton) c).getText())) {
				return (JButton) c;
			}
			if (c instanceof Container && button((Container) c, text) != null) {
				return button((Container) c, text);
			}
		}
		return null;
	}

	/** From a version folder the launcher starts the updater and the program, whose licence
	 * check is the first thing it shows. */
	@Test
	public void startsTheUpdaterAndTheProgram() throws Exception {
		File root = new File(System.getenv("ProgramData"), "dagabot/RobiSoft");
		delete(root);
		File folder = new File(root, "9");
		folder.mkdirs();
		Files.copy(new File("../001_app/target/RobiSoft.ext").toPath(), new File(folder, "RobiSoft.ext").toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(new File("../stubs/updater/target/Actualizador.ext").toPath(), new File(folder, "Actualizador.ext").toPath(), StandardCopyOption.REPLACE_EXISTING);

		final ByteArrayOutputStream said = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(said, true));
		// Starts at -1, so reading 0 shows checkExit was called with status 0.
		final int[] exit = {-1};
		// Every permission is granted except exit, which records its status and throws, so the
		// launcher cannot end the test JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				exit[0] = status;
				throw new SecurityException("exit");
			}
		});
		Thread launcher = new Thread(() -> {
			try {
				Lanzador.main(new String[0]);
			} catch (SecurityException e) {
			}
		});
		launcher.start();
		JDialog licence = null;
		// Polls for up to 20 seconds (200 × 100 ms) for the visible licence dialog.
		for (int i = 0; i < 200 && licence == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w.isVisible() && w instanceof JDialog && "Licencia".equals(((JDialog) w).getTitle())) {
					licence = (JDialog) w;
				}
			}
		}
		assertNotNull(licence);
		final JButton cancel = button(licence, "Cancelar");
		SwingUtilities.invokeAndWait(cancel::doClick);
		launcher.join(10000);
		System.setSecurityManager(null);
		System.setOut(out);
		assertEquals(0, exit[0]);
		assertTrue(said.toString().contains("Updater stand-in"));
	}
}
