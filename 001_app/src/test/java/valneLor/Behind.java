package valneLor;

import static valneLor.EditorLayout.*;

import java.awt.Dimension;
import java.lang.reflect.Field;
import java.security.Permission;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

import app.codegen.BlockGenerator;
import app.remote.CertificateWatcher;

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

	public static void start(String... args) throws Exception {
		JFrame frame = new JFrame("RobiSoft");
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
		ProgramCanvas.flags[ProgramCanvas.currentProgram] = false;
		BlockGenerator.newProgram();
		for (String s : args) {
			BlockGenerator.openFile(s);
		}
		BlockGenerator.setPacketHandler(Principal.instance);
		frame.setVisible(true);
		frame.repaint();
		diagramPanel.display();
		controlPanel.showDialog();
	}
}
