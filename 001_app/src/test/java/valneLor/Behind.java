package valneLor;

import static valneLor.EditorLayout.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import app.codegen.BlockGenerator;
import app.remote.CertificateWatcher;
import app.ui.DiagramBlock;

/**
 * Starts the program behind the licence check: the steps of Principal.main that follow it, in the
 * same order, calling the program's own code.
 */
public final class Behind {

	/** Exit codes the program asked for since trapExit. */
	public static final java.util.List<Integer> exits = new java.util.ArrayList<Integer>();

	/**
	 * Turns System.exit into a SecurityException, so a test sees the program end and goes on.
	 */
	public static void trapExit() {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				exits.add(status);
				throw new SecurityException("exit " + status);
			}
		});
	}

	/** The settings file under the user's home (the build points user.home at target/home). */
	public static File settings() {
		return new File(System.getProperty("user.home"), "makerlab/robisoft/6.xx/config.xml");
	}

	public static void start(String... args) throws Exception {
		JFrame frame = new JFrame();
		BlockGenerator.loadServerSettings();
		BlockGenerator.startServer(args);

		new CertificateWatcher().start();
		Principal.instance = new Principal();
		Principal.instance.frame = frame;
		Field field = Principal.class.getDeclaredField("animationFrame");
		field.setAccessible(true);
		field.setInt(Principal.instance, 1);
		initializeWindow();
		Principal.instance.setPreferredSize(new Dimension(scaleToScreen(1200), scaleToScreen(800)));
		frame.add(Principal.instance);
		frame.setIconImage(new ImageIcon(Principal.class.getResource("/Recursos/Principal/Principal.png")).getImage());
		frame.pack();
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addComponentListener(Principal.instance);
		frame.addWindowListener(Principal.instance);
		frame.setMinimumSize(new Dimension(screenSize.width / 3, scaleToScreen(700)));
		frame.setSize(Math.min(screenSize.width, frame.getWidth()), Math.min(screenSize.height, frame.getHeight()));
		frame.setLocationRelativeTo(null);
		ProgramCanvas.modified[ProgramCanvas.currentProgram] = false;
		BlockGenerator.newProgram();
		for (String s : args) {
			BlockGenerator.openFile(s);
		}
		BlockGenerator.setPacketHandler(Principal.instance);
		frame.setVisible(true);
		frame.repaint();
		diagramPanel.display();
		controlPanel.showDialog();
		// the simulator is built in the background 2 s later: tests go on once it is there
		for (int i = 0; i < 100 && (app.robot.Game.instance == null || (Boolean) field(app.robot.Game.class, "busy")); i++) {
			Thread.sleep(100);
		}
		idle();
	}

	public interface Step {
		void run() throws Exception;
	}

	/** Waits up to 15 s for a condition another thread brings about. */
	public static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 150 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		org.junit.Assert.assertTrue(condition.call());
	}

	/** Runs a step on the event thread and waits for it. */
	public static void edt(final Step step) throws Exception {
		final Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					step.run();
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	/** Closes the modal dialogs a failed test may have left open. */
	public static void closeDialogs() throws Exception {
		edt(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof javax.swing.JDialog && ((javax.swing.JDialog) w).isModal() && w.isVisible()) {
					w.setVisible(false);
				}
			}
		});
		idle();
	}

	/** Waits until the events queued so far have run, or a modal dialog they opened waits. */
	public static void idle() throws Exception {
		edt(new Step() {
			public void run() {
			}
		});
		edt(new Step() {
			public void run() {
			}
		});
	}

	/** A person's click (press and release, after a move) at x, y of a component. */
	public static void click(final Component c, final int x, final int y, final int button) throws Exception {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				long now = System.currentTimeMillis();
				int mask = button == MouseEvent.BUTTON1 ? MouseEvent.BUTTON1_DOWN_MASK : MouseEvent.BUTTON3_DOWN_MASK;
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, now, 0, x, y, 0, false, 0));
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, now, mask, x, y, 1, false, button));
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, now, 0, x, y, 1, button == MouseEvent.BUTTON3, button));
			}
		});
		idle();
	}

	public static void click(Component c) throws Exception {
		click(c, 1, 1, MouseEvent.BUTTON1);
	}

	/** Clicks a named button field of a dialog. */
	public static void press(Object dialog, String button) throws Exception {
		click((Component) field(dialog, button));
	}

	/** The block of the diagram that shows the instruction at index. */
	public static DiagramBlock block(int index) {
		for (Component c : ProgramCanvas.instance.getComponents()) {
			if (c instanceof DiagramBlock && ((DiagramBlock) c).index == index) {
				return (DiagramBlock) c;
			}
		}
		return null;
	}

	/** Left click on the wire above the block of the instruction at index. */
	public static void clickWire(int index) throws Exception {
		DiagramBlock b = block(index);
		click(b, b.getWidth() / 2, 2, MouseEvent.BUTTON1);
	}

	/** A tool's menu entry (none for a tool without menu, entry -1), then a click on the wire above
	 * the block at index: what opens a new block's dialog. */
	public static void pick(melody.ToolButton tool, int entry, int index) throws Exception {
		click(tool);
		if (entry >= 0) {
			choose(tool.menu, entry);
		}
		clickWire(index);
	}

	/** Picks an entry of a popup menu the way the pointer does. */
	public static void choose(melody.PopupMenu menu, int entry) throws Exception {
		click(menu, 10, menu.getItem(entry).getTop() + 2, MouseEvent.BUTTON1);
	}

	/** The visible window of a type, waiting up to 10 s for it. */
	public static <T extends Window> T window(Class<T> type) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isVisible()) {
					return type.cast(w);
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	/** Answers the shown file chooser with a file. */
	public static void chooseFile(final File file) throws Exception {
		final JFileChooser chooser = chooser();
		edt(new Step() {
			public void run() {
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
		});
		idle();
	}

	/** The file chooser of the shown dialog, waiting up to 10 s for it. */
	public static JFileChooser chooser() throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				JFileChooser chooser = w.isVisible() ? find(w, JFileChooser.class) : null;
				if (chooser != null) {
					return chooser;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no file chooser shown");
	}

	public static <T> T find(Container root, Class<T> type) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static Object field(Object owner, String name) throws Exception {
		Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		while (true) {
			try {
				Field f = type.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner instanceof Class ? null : owner);
			} catch (NoSuchFieldException e) {
				type = type.getSuperclass();
			}
		}
	}

	/** Types text into a field the way a person does: the text, then a key release. */
	public static void type(final javax.swing.text.JTextComponent field, final String text) throws Exception {
		edt(() -> {
			field.setText(text);
			field.dispatchEvent(new java.awt.event.KeyEvent(field, java.awt.event.KeyEvent.KEY_RELEASED,
					System.currentTimeMillis(), 0, java.awt.event.KeyEvent.VK_UNDEFINED, java.awt.event.KeyEvent.CHAR_UNDEFINED));
		});
	}

	public static void type(javax.swing.JComboBox<?> box, String text) throws Exception {
		type((javax.swing.text.JTextComponent) box.getEditor().getEditorComponent(), text);
	}

	/** Answers the shown message box with one of its buttons: yesButton, noButton, backButton... */
	public static void answer(String button) throws Exception {
		press(window(app.dialogs2.MessageDialog.class), button);
	}

	/** The bytes of the current program. */
	public static byte[] program() {
		return ProgramCanvas.opcodes[ProgramCanvas.currentProgram];
	}

	/** A new program, with no dialog a failed test left open. */
	public static void newProgram() throws Exception {
		closeDialogs();
		edt(() -> {
			ProgramCanvas.modified[ProgramCanvas.currentProgram] = false;
			BlockGenerator.newProgram();
		});
	}

	/** Test classes that start the program once with fresh settings and begin each test on a new
	 * program. */
	public abstract static class Started {
		@org.junit.BeforeClass
		public static void startProgram() throws Exception {
			settings().delete();
			start();
		}

		@org.junit.Before
		public void fresh() throws Exception {
			newProgram();
		}
	}
}
