package valneLor;

import static org.junit.Assert.*;
import static valneLor.Behind.*;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.codegen.BlockGenerator;
import app.robot.DrawingCanvas;
import app.robot.Game;
import app.robot.MemoryView;
import app.robot.Obstacle;
import app.robot.ProgramRunner;
import app.robot.RobotView;
import melody.PopupMenu;

public class SimTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		settings().delete();
		Behind.start();
		click(EditorLayout.simulateButton);
	}

	@Before
	public void reset() throws Exception {
		closeDialogs();
		edt(() -> {
			Game.instance.stopSimulation();
			Game.instance.scene.savedState = Game.instance.scene.historyCount;
			Game.mainRobot.moveTo(4500, 4500, 0);
		});
		click((Component) field(Game.instance, "newButton"));
		newProgram();
	}

	static DrawingCanvas scene() {
		return Game.instance.scene;
	}

	/** Puts a program into the diagram, as the editor leaves it. */
	static void program(byte... bytes) throws Exception {
		edt(() -> {
			System.arraycopy(bytes, 0, ProgramCanvas.opcodes[ProgramCanvas.currentProgram], 0, bytes.length);
			assertTrue(ProgramCanvas.instance.loadProgram());
		});
	}

	/** A drag with the pointer over the track, from one bitmap point to another. */
	static void drag(int x1, int y1, int x2, int y2) throws Exception {
		final DrawingCanvas scene = scene();
		final double k = 3 * scene.zoom;
		edt(() -> {
			scene.dispatchEvent(new MouseEvent(scene, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, (int) (x1 * k), (int) (y1 * k), 1, false, MouseEvent.BUTTON1));
			for (int i = 1; i <= 10; i++) {
				scene.dispatchEvent(new MouseEvent(scene, MouseEvent.MOUSE_DRAGGED, 0, MouseEvent.BUTTON1_DOWN_MASK, (int) ((x1 + (x2 - x1) * i / 10) * k), (int) ((y1 + (y2 - y1) * i / 10) * k), 1, false, MouseEvent.BUTTON1));
			}
			scene.dispatchEvent(new MouseEvent(scene, MouseEvent.MOUSE_RELEASED, 0, 0, (int) (x2 * k), (int) (y2 * k), 1, false, MouseEvent.BUTTON1));
		});
	}

	/** A block drawn lit during a run, by the rule its painting follows. */
	static boolean lit(int index) {
		return Game.shownMarks[index] && (index == Game.shownCallPc || Game.shownCallPc == -1);
	}

	/** Where the main robot's program is. */
	static int pc() throws Exception {
		ProgramRunner runner = Game.mainRobot.simThread;
		return runner == null ? -1 : ((int[]) field(runner, "programCounter"))[0];
	}

	static int pixel(int x, int y) {
		return scene().canvasImage.getRGB(x, y);
	}

	static void tool(String button, int entry) throws Exception {
		click((Component) field(Game.instance, button));
		choose((PopupMenu) field(Game.instance, button.equals("addObjectButton") ? "redSizeMenu"
				: button.equals("wallButton") ? "whiteSizeMenu" : button.equals("blackBrushButton") ? "blackSizeMenu" : "graySizeMenu"), entry);
	}

	/** The run button runs the diagram on the robot: 100, 100 for 1 s moves it forward about
	 * 356 mm; the time counts and the executing blocks are lit; run again stops. */
	@Test
	public void runsTheDiagramOnTheRobot() throws Exception {
		program((byte) 82, (byte) -3, (byte) 3, (byte) 100, (byte) 0, (byte) 100, (byte) 4, (byte) 3, (byte) 0xE8, (byte) -2);
		assertTrue(Game.instance.frame.isShowing());
		click(Game.instance.runButton);
		assertNotNull(scene().clock);
		// the delay block is lit while it runs, the traction block before it no longer
		await(() -> lit(6) && !lit(2));
		await(() -> pc() == 9);
		double moved = 4500 - Game.mainRobot.posY;
		// 356 mm is 1550 world units; the wheels take a moment to reach their speed
		assertTrue("moved " + moved, moved > 1100 && moved < 1700);
		assertEquals(4500, Game.mainRobot.posX, 5);
		assertNotEquals("0.000 s", Game.instance.timeLabel.getText());
		click(Game.instance.runButton);
		assertNull(scene().clock);
		assertNull(Game.mainRobot.simThread);
	}

	/** Pens draw on the track; undo and redo step through the strokes. */
	@Test
	public void drawsOnTheTrackWithUndo() throws Exception {
		tool("blackBrushButton", 3);
		drag(1000, 1000, 1200, 1000);
		assertEquals(0xff000000, pixel(1100, 1000));
		tool("wallButton", 3);
		drag(1000, 1200, 1200, 1200);
		assertEquals(DrawingCanvas.markerColor.getRGB(), pixel(1100, 1200));
		click((Component) field(Game.instance, "undoButton"));
		assertNotEquals(DrawingCanvas.markerColor.getRGB(), pixel(1100, 1200));
		assertEquals(0xff000000, pixel(1100, 1000));
		click((Component) field(Game.instance, "redoButton"));
		assertEquals(DrawingCanvas.markerColor.getRGB(), pixel(1100, 1200));
	}

	/** A track saved as a file comes back with its floor, robots and objects; a picture
	 * imports as the floor. */
	@Test
	public void savesOpensAndImportsTracks() throws Exception {
		File file = EditorTest.temp("pista.pista");
		tool("blackBrushButton", 3);
		drag(1000, 1000, 1200, 1000);
		edt(() -> {
			Game.mainRobot.moveTo(4000, 3000, 1.5);
			Game.mainRobot.setIconIndex(5);
			scene().addObstacle(5000, 5000, 70);
		});
		click((Component) field(Game.instance, "saveAsButton"));
		chooseFile(file);
		assertTrue(file.isFile());
		click((Component) field(Game.instance, "newButton"));
		assertNotEquals(0xff000000, pixel(1100, 1000));
		assertEquals(0, scene().obstacles.size());

		click(Game.instance.openButton);
		chooseFile(file);
		assertEquals(0xff000000, pixel(1100, 1000));
		assertEquals(4000, Game.mainRobot.posX, 0.5);
		assertEquals(1.5, Game.mainRobot.heading, 0.01);
		assertEquals(5, Game.mainRobot.iconIndex);
		assertEquals(70, scene().obstacles.get(0).size, 0.0);

		File picture = EditorTest.temp("suelo.png");
		java.awt.image.BufferedImage floor = new java.awt.image.BufferedImage(300, 300, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = floor.getGraphics();
		g.setColor(java.awt.Color.BLACK);
		g.fillRect(0, 0, 300, 300);
		javax.imageio.ImageIO.write(floor, "png", picture);
		click((Component) field(Game.instance, "importButton"));
		chooseFile(picture);
		assertEquals(0xff000000, pixel(1500, 1500));
	}

	/** New asks first and takes the objects only with the track it really makes. */
	@Test
	public void newTrackKeepsTheObjectsUntilItIsMade() throws Exception {
		tool("blackBrushButton", 3);
		drag(1000, 1000, 1200, 1000);
		edt(() -> scene().addObstacle(5000, 5000, 70));
		click((Component) field(Game.instance, "newButton"));
		answer("backButton");
		assertEquals(1, scene().obstacles.size());
		click((Component) field(Game.instance, "newButton"));
		answer("noButton");
		assertEquals(0, scene().obstacles.size());
	}

	/** Robots are added up to four and removed from their menu; objects of the chosen size are
	 * placed; default positions keep the objects' sizes. */
	@Test
	public void addsRobotsAndObjects() throws Exception {
		Component add = (Component) field(Game.instance, "addRobotButton");
		for (int i = 0; i < 3; i++) {
			click(add);
		}
		assertEquals(4, scene().robots.size());
		assertFalse(add.isEnabled());
		click((Component) field(Game.instance, "robotListButton"));
		assertTrue(app.robot.RobotListPanel.instance.frame.isShowing());
		edt(() -> app.robot.RobotListPanel.instance.frame.setVisible(false));
		click((Component) field(Game.instance, "dragButton"));
		for (int i = 0; i < 3; i++) {
			RobotView other = scene().robots.get(1);
			click(other, 5, 5, MouseEvent.BUTTON3);
			choose((PopupMenu) field(Game.instance, "robotMenu"), 10);
		}
		assertEquals(1, scene().robots.size());
		assertTrue(add.isEnabled());

		tool("addObjectButton", 2);
		click(scene(), 300, 300, MouseEvent.BUTTON1);
		assertEquals(1, scene().obstacles.size());
		assertEquals(50, scene().obstacles.get(0).size, 0.0);
		PopupMenu positions = (PopupMenu) field(Game.instance, "positionMenu");
		click((Component) field(Game.instance, "positionButton"));
		choose(positions, 4);
		edt(() -> scene().clearObstacles());
		click((Component) field(Game.instance, "positionButton"));
		choose(positions, 3);
		assertEquals(1, scene().obstacles.size());
		assertEquals(50, scene().obstacles.get(0).size, 0.0);
	}

	/** The variables and memory windows show the main robot's values after a run,
	 * and the memory window edits a simulated robot's memory. */
	@Test
	public void windowsShowVariablesAndMemory() throws Exception {
		ProgramCanvas.variableNames[ProgramCanvas.currentProgram][0] = "A";
		// A = 7 (a formula), then memory cell 3 = A
		program((byte) 82, (byte) -3, (byte) 92, (byte) 0, (byte) 4, (byte) 0, (byte) 7, (byte) 110, (byte) 3, (byte) 0x10, (byte) 0, (byte) 0, (byte) -2);
		click(Game.instance.runButton);
		await(() -> Game.mainRobot.memory[3] == 7);
		// the windows list name and value in turn: A, 7; and memory cell 3, 7
		final javax.swing.ListModel<?> variables = find(MemoryView.variables, javax.swing.JList.class).getModel();
		final javax.swing.ListModel<?> memoryCells = find(MemoryView.memory, javax.swing.JList.class).getModel();
		await(() -> "A".equals(variables.getElementAt(0)) && "7".equals(variables.getElementAt(1)) && "7".equals(memoryCells.getElementAt(7)));
		click(Game.instance.runButton);

		click((Component) field(Game.instance, "dragButton"));
		click(Game.mainRobot, 5, 5, MouseEvent.BUTTON3);
		choose((PopupMenu) field(Game.instance, "robotMenu"), 4);
		app.dialogs2.RobotMemoryDialog memory = window(app.dialogs2.RobotMemoryDialog.class);
		press(memory, "loadButton");
		press(window(app.dialogs2.MessageDialog.class), "firstButton");
		java.awt.TextField[] cells = (java.awt.TextField[]) field(memory, "cells");
		assertEquals("7", cells[3].getText());
		edt(() -> cells[4].setText("12"));
		press(memory, "saveButton");
		press(window(app.dialogs2.MessageDialog.class), "firstButton");
		assertEquals(12, Game.mainRobot.memory[4]);
		edt(() -> memory.setVisible(false));
	}

	/** A recorded run file moves the robots frame by frame; run stops it. */
	@Test
	public void replaysARecordedRun() throws Exception {
		File file = EditorTest.temp("vuelta.robi_rep");
		FileWriter out = new FileWriter(file);
		out.write("1;0;0\nR1\n");
		for (int i = 0; i <= 40; i++) {
			out.write((4500 + i * 10) + ";4500;0;0;0;" + (i * 0.05) + "\n");
		}
		out.close();
		edt(() -> BlockGenerator.openFile(file.getPath()));
		assertTrue(app.robot.SimulationPlayer.isRunning());
		await(() -> Math.abs(Game.mainRobot.posX - 4900) <= 1);
		click(Game.instance.runButton);
		assertFalse(app.robot.SimulationPlayer.isRunning());
	}

	/** A wall stops the robot; a robot cannot join a run that goes on. */
	@Test
	public void wallsStopRobotsAndRunsKeepTheirRobots() throws Exception {
		tool("wallButton", 10);
		drag(1400, 1200, 1600, 1200);
		program((byte) 82, (byte) -3, (byte) 3, (byte) 100, (byte) 0, (byte) 100, (byte) 4, (byte) 7, (byte) 0xD0, (byte) -2);
		click(Game.instance.runButton);
		click((Component) field(Game.instance, "addRobotButton"));
		assertEquals(1, scene().robots.size());
		// the program ends after 2 s: without the wall the robot would be far beyond it
		await(() -> pc() == 9);
		// the wall's near edge is at world y 3600; the robot's front stays behind it
		assertTrue("at " + Game.mainRobot.posY, Game.mainRobot.posY > 3600);
		click(Game.instance.runButton);
	}

	/** A robot runs a program loaded from a file through its menu; an unknown opcode there
	 * makes it blink its error instead of jumping. */
	@Test
	public void robotRunsItsOwnProgramFile() throws Exception {
		File file = EditorTest.temp("propio.robix");
		// a file from elsewhere: the robot reads its first 980 bytes as they are; an address jump
		// in a branch not taken is passed over, then the blue pen is set
		java.nio.file.Files.write(file.toPath(), Arrays.copyOf(new byte[] {82, -3, 7, (byte) 0xF0, 91, 0, 9, 10, 11, -120, 3, 30, -2}, 980));
		program((byte) 82, (byte) -3, (byte) 25, (byte) -2);
		click((Component) field(Game.instance, "addRobotButton"));
		RobotView other = scene().robots.get(1);
		click((Component) field(Game.instance, "dragButton"));
		click(other, 5, 5, MouseEvent.BUTTON3);
		choose((PopupMenu) field(Game.instance, "robotMenu"), 1);
		chooseFile(file);
		assertEquals(30, other.program[11]);
		try {
			click(Game.instance.runButton);
			// it blinks its error light and goes on
			await(() -> other.lightFlags == 2);
			assertEquals(3, other.penColor);
			assertTrue(other.simThread.isAlive());
			click(Game.instance.runButton);
		} finally {
			edt(() -> {
				Game.instance.stopSimulation();
				scene().removeRobot(other);
			});
		}
	}

	/** Runs one program on the main robot and waits for what it leaves. */
	static void run(java.util.concurrent.Callable<Boolean> left, byte... bytes) throws Exception {
		program(bytes);
		edt(() -> Game.mainRobot.lightFlags = 0);
		click(Game.instance.runButton);
		try {
			await(left);
		} finally {
			click(Game.instance.runButton);
		}
	}

	/** A negative wait passes; continue in a do loop tests its until; division by zero and a
	 * print that is no statement are program errors, which blink. */
	@Test
	public void oddValuesKeepTheRulesOfTheRun() throws Exception {
		// A = -5, wait A ms, blue pen
		run(() -> Game.mainRobot.penColor == 3, (byte) 82, (byte) -3, (byte) 5, (byte) 0, (byte) -1, (byte) -5, (byte) 0, (byte) 0, (byte) 0,
				(byte) 90, (byte) 0, (byte) -120, (byte) 3, (byte) -2);
		// A = 0; do { A = A + 1; if (0 == 0) continue; } until (A == 3); memory cell 3 = A
		run(() -> Game.mainRobot.memory[3] == 3, (byte) 82, (byte) -3, (byte) 5, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
				(byte) 18, (byte) 5, (byte) 0, (byte) 0, (byte) 0, (byte) 0x41, (byte) 0, (byte) 1,
				(byte) 6, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 23, (byte) 10, (byte) 11,
				(byte) 19, (byte) 0, (byte) 0, (byte) 0x40, (byte) 0, (byte) 3, (byte) 110, (byte) 3, (byte) 0x10, (byte) 0, (byte) 0, (byte) -2);
		// A = 7 / 0
		run(() -> Game.mainRobot.lightFlags == 2, (byte) 82, (byte) -3, (byte) 5, (byte) 0, (byte) 0, (byte) 7, (byte) 0x04, (byte) 0, (byte) 0, (byte) -2);
		ProgramCanvas.extras[ProgramCanvas.currentProgram][2] = "\"a\" + + \"b\"";
		run(() -> Game.mainRobot.lightFlags == 2, (byte) 82, (byte) -3, (byte) -122, (byte) -2);
	}

	/** Line sensors see a black floor, obstacle sensors an object ahead: each condition sets a pen. */
	@Test
	public void sensorsSeeLinesAndObstacles() throws Exception {
		tool("blackBrushButton", 21);
		drag(1400, 1500, 1600, 1500);
		// if all four line sensors see black: red pen
		program((byte) 82, (byte) -3, (byte) 7, (byte) 0xF0, (byte) -120, (byte) 1, (byte) 10, (byte) 11, (byte) -2);
		click(Game.instance.runButton);
		await(() -> Game.mainRobot.penColor == 1);
		click(Game.instance.runButton);

		click((Component) field(Game.instance, "newButton"));
		edt(() -> scene().addObstacle(4500, 4050, 50));
		// if the middle obstacle sensor sees an object, the others not minded: green pen
		program((byte) 82, (byte) -3, (byte) 8, (byte) 0x27, (byte) -120, (byte) 2, (byte) 10, (byte) 11, (byte) -2);
		click(Game.instance.runButton);
		await(() -> Game.mainRobot.penColor == 2);
		click(Game.instance.runButton);
	}

	/** A file that is not a track is refused with its message, and a new track takes the place of
	 * the partly read one. */
	@Test
	public void refusesFilesThatAreNoTracks() throws Exception {
		File file = EditorTest.temp("mala.pista");
		java.nio.file.Files.write(file.toPath(), "X no es una pista".getBytes());
		tool("blackBrushButton", 3);
		drag(1000, 1000, 1200, 1000);
		edt(() -> scene().savedState = scene().historyCount);
		click(Game.instance.openButton);
		chooseFile(file);
		app.dialogs2.MessageDialog message = window(app.dialogs2.MessageDialog.class);
		assertEquals("ERROR: No se pudo abrir la pista.", ((javax.swing.JLabel) field(message, "messageLabel")).getText());
		press(message, "firstButton");
		assertNotEquals(0xff000000, pixel(1100, 1000));
		assertEquals("", scene().fileName);
	}
}
