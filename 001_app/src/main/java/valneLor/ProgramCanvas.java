/*
 * Edits and draws flowchart programs stored as byte code: ten programs of 980 bytes each in static
 * arrays, with a fixed two-byte header and instructions of varying length from byte 2 on.
 * loadProgram validates the current program with analyzeBlock, which also measures every nested
 * block in grid cells, and then rebuilds the diagram with layoutBlocks, which recycles
 * DiagramBlock components from a spare pool and links each one to its neighbours. The mouse
 * handlers turn clicks on blocks into inserts, edits, copies, cuts and pastes at a byte index, and
 * then previousProgram reloads the program and regenerates the code. The selection is two byte
 * indices kept in DiagramBlock, and computeProgramEnd widens it to whole compound blocks before
 * copying or cutting. Panning and zooming move every block and comment label through offsetX,
 * offsetY and the shared DiagramBlock scale.
 */
package valneLor;

import app.codegen.BlockGenerator;
import app.codegen.Language;

import app.dialogs2.CommentDialog;
import app.dialogs2.ComparisonDialog;
import app.dialogs2.DelayDialog;
import app.dialogs2.FormPanel;
import app.dialogs2.FormulaDialog;
import app.dialogs2.LabelDialog;
import app.dialogs2.LightsDialog;
import app.dialogs2.LineSensorDialog;
import app.dialogs2.MathOperationDialog;
import app.dialogs2.MemoryDialog;
import app.dialogs2.ObstacleSensorDialog;
import app.dialogs2.PencilDialog;
import app.dialogs2.PrintTextDialog;
import app.dialogs2.ForLoopDialog;
import app.dialogs2.ReadVariableDialog;
import app.dialogs2.SoundDialog;
import app.dialogs2.TractionDialog;

import app.robot.MemoryView;
import app.robot.Game;

import app.ui.DiagramBlock;
import app.ui.FlatImageButton;
import app.ui.ImageButton;
import app.ui.SelectionRectangle;
import app.ui.TextLabel;

import device.SerialDialog;

import melody.PopupListener;
import melody.PopupMenu;

import resources.ThemeDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import net.iharder.dnd.FileDrop;

public final class ProgramCanvas extends JPanel implements PopupListener,
		ActionListener, MouseListener, MouseMotionListener,
		MouseWheelListener, FileDrop.Listener {

	public static ProgramCanvas instance;

	/**
	 * Byte code of the ten programs, indexed first by program and then by byte position;
	 * currentProgram selects the row that opcodeAt and every walk below read.
	 */
	public static byte[][] opcodes;

	/**
	 * Bytes filled by copySelection; only the first clipboardLength entries are meaningful, and a
	 * paste inserts them in order at the clicked index.
	 */
	public static byte[] clipboardOpcodes;

	/**
	 * Tooltip text for each byte position; layoutBlocks passes the entry at an instruction's first
	 * byte as the tooltip of its block.
	 */
	public static String[][] labels;

	/**
	 * Ten rows of 50 names, matching the 50 variable slots that operand bytes 0 to 49 address.
	 */
	public static String[][] variableNames;

	private static String[] clipboardLabels;

	/**
	 * Extra string per byte position, copied and pasted together with the labels.
	 */
	public static String[][] extras;

	private static String[] clipboardExtras;

	/**
	 * One flag per variable slot. markUsedVariables and the validation pass of loadProgram refill
	 * it from every operand byte in 0 to 49 that the program uses.
	 */
	public static boolean[] usedVariables;

	public static boolean[] modified;


	/**
	 * Collapse flag per byte position. Only the entry at a compound head's first byte is read, and
	 * a set flag makes analyzeBlock and layoutBlocks treat the whole block as a single row.
	 */
	public static boolean[][] collapsedBlocks;

	/**
	 * Number of valid bytes in the clipboard arrays; while it is zero the paste branch of
	 * mouseReleased inserts nothing.
	 */
	public static int clipboardLength;

	/**
	 * Index of the program row being shown and edited, from 0 to 9.
	 */
	public static int currentProgram;

	public static int lastProgram;


	/**
	 * Canvas position of the start block. moveContent moves every block and comment label by the
	 * same amount whenever it changes, and zooming rescales it around a fixed point.
	 */
	public static int offsetX;

	public static int offsetY;

	/**
	 * Canvas point where the current press started. For a press on a block, mousePressed adds the
	 * block's position so the point is in canvas coordinates.
	 */
	private static int dragX;

	private static int dragY;
	/**
	 * Offsets at press time. A zoom-button drag scales from these, so the zoom is not compounded
	 * across drag events.
	 */
	private static int startOffsetX;
	private static int startOffsetY;

	/**
	 * Block placed most recently. Each place method links the new block to it and then replaces
	 * it, so pointing it back at a head block makes the next block hang off that head.
	 */
	private static DiagramBlock lastBlock;
	private static DiagramBlock startBlock;

	/**
	 * Set by loadProgram to one past the index of the last instruction its final walk visits,
	 * which for a valid program is the -2 end marker whose zero length stops the walk.
	 */
	public static int codeLength;

	/**
	 * Start index of the instruction that the latest advance call stepped over; computeProgramEnd
	 * reads it right after skipBlock to find where a block's closing instruction begins.
	 */
	private static int nextIndex;

	public static FormPanel messagePanel;
	public static JLabel disconnectedLabel;

	/**
	 * One-shot three-second timer; actionPerformed hides messagePanel when it fires.
	 */
	public static Timer hideTimer;

	/**
	 * Press time and the number of drag events since the press; mouseReleased counts a release as
	 * a click only within 300 ms and after fewer than 10 drag events.
	 */
	private long pressTime;
	private int dragCount;

	public JLabel websiteLabel;

	private PopupMenu contextMenu;

	private boolean showSerial;

	public FlatImageButton zoomButton;

	public ImageButton stopButton;

	public FlatImageButton splitButton;
	private double startZoom;


	/**
	 * One-element cursor shared by markUsedVariables, computeProgramEnd, copySelection and
	 * findEndMark. Each of them resets it before walking, so none of them can run nested inside
	 * another.
	 */
	private int[] cursorIndex;

	/**
	 * TextLabel comments. loadProgram removes every label from the panel and adds them back from
	 * this list, so the list, not the panel, is what keeps them.
	 */
	public static List commentLabels;

	private static List[] lanes;

	/**
	 * Blocks from the previous layout, waiting for placeBlock to reuse them. loadProgram fills it
	 * and removes from the panel any block still left in it after layout.
	 */
	private List spareBlocks;

	/**
	 * Repeating 20-second timer; actionPerformed calls EditorLayout.runGarbageCollection on each
	 * tick.
	 */
	private Timer autosaveTimer;

	/**
	 * Factor applied to the overlay image drawn in the lower right corner.
	 */
	private float imageScale;

	private SelectionRectangle selectionRect;

	/**
	 * Sets up ten program buffers of 980 bytes, with matching labels, extras and modified flags, plus 50
	 * variable slots. setBounds comes first because the offsets and label positions below read
	 * getWidth and getHeight.
	 */
	public ProgramCanvas() {
		setBounds(0, 0, 750, 662);
		setLayout(null);

		opcodes = new byte[10][980];

		clipboardOpcodes = new byte[980];

		labels = new String[10][980];

		collapsedBlocks = new boolean[10][980];

		clipboardLabels = new String[980];

		variableNames = new String[10][50];

		usedVariables = new boolean[50];

		modified = new boolean[10];

		extras = new String[10][980];

		clipboardExtras = new String[980];

		cursorIndex = new int[1];

		commentLabels = new ArrayList();

		lanes = new List[10];
		for (int n = 0; n < 10; n++) {
			lanes[n] = new ArrayList();
		}

		spareBlocks = new ArrayList();

		// Centres the start block horizontally: at width 750 this gives 375 - 52 = 323. relayout
		// uses the same formula.
		offsetX = getWidth() / 2 - 52;
		offsetY = 0;

		// Nine slots each for the normal and highlighted block images and their source images; the
		// zoom starts at scale 1.
		DiagramBlock.normalImages = new Image[9];

		DiagramBlock.highlightImages = new Image[9];

		DiagramBlock.normalSources = new Image[9];

		DiagramBlock.highlightSources = new Image[9];
		DiagramBlock.setScale(1.0D);

		// No pending branch or exit marks yet; layoutBlocks raises these before it places the
		// blocks of an if or a loop.
		DiagramBlock.pendingShowYes = false;
		DiagramBlock.pendingShowNo = false;
		DiagramBlock.pendingShowExit = false;

		DiagramBlock.selectionStart = 980;
		DiagramBlock.selectionEnd = -1;

		// The canvas listens to itself and to every child it creates, so each handler has to check
		// event.getSource().
		addMouseListener(this);
		addMouseMotionListener(this);
		addMouseWheelListener(this);

		websiteLabel = new JLabel("www.robotlab.example", SwingConstants.CENTER);
		websiteLabel.setForeground(new Color(100, 100, 255));
		websiteLabel.setFont(EditorLayout.loadFont("Comfortaa",
				Font.BOLD, 14));
		websiteLabel.setBounds(10, getHeight() - 25, 200, 20);
		websiteLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
		websiteLabel.addMouseListener(this);
		add(websiteLabel);

		messagePanel = new FormPanel(730, 40);
		messagePanel.setBounds(10, 321, 730, 20);
		messagePanel.setVisible(false);
		disconnectedLabel = new JLabel("Robi esta desconectado");
		disconnectedLabel.setBounds(0, 10, 730, 20);
		disconnectedLabel.setHorizontalAlignment(SwingConstants.CENTER);
		disconnectedLabel.setVerticalAlignment(SwingConstants.CENTER);
		disconnectedLabel.setFont(EditorLayout.loadFont("Comfortaa",
				Font.BOLD, 18));
		messagePanel.add(disconnectedLabel);
		add(messagePanel);

		hideTimer = new Timer(3000, this);
		hideTimer.setRepeats(false);

		zoomButton = new FlatImageButton("/Recursos/Diagrama/BotonZoom.png",
				8, 8);
		zoomButton.addMouseListener(this);
		zoomButton.addMouseMotionListener(this);
		zoomButton.setToolTipText("Zoom");
		add(zoomButton);

		stopButton = new ImageButton(
				"/Recursos/Simulacion/BotonDetener.png", 142, 64);
		stopButton.addMouseListener(this);
		stopButton.setVisible(false);
		add(stopButton);

		// Item indices 0, 1 and 2 are the values onSelect dispatches on: delete, cut and copy.
		contextMenu = new PopupMenu(this);
		contextMenu.addTextItem(Language.translate("Eliminar"), 0);
		contextMenu.addTextItem(Language.translate("Cortar"), 1);
		contextMenu.addTextItem(Language.translate("Copiar"), 2);

		splitButton = new FlatImageButton(
				"/Recursos/Principal/BotonDividirPantalla.png", 0, 0);
		splitButton.addMouseListener(this);
		add(splitButton);

		selectionRect = new SelectionRectangle(Color.RED, 2.0F, new Color(
				0, 0, 0, 0));
		imageScale = 1.0F;
		// Registers the canvas as a drop target; dropped files arrive in filesDropped.
		new FileDrop(this, this);
		autosaveTimer = new Timer(20000, this);
		autosaveTimer.start();
	}

	public static DiagramBlock getStartBlock() {
		return startBlock;
	}

	public static byte opcodeAt(int index) {
		return opcodes[currentProgram][index];
	}

	/**
	 * Clears the collapse flags of the current program only.
	 */
	public static void clearCollapsedBlocks() {
		for (int n = 0; n < 980; n++) {
			collapsedBlocks[currentProgram][n] = false;
		}
	}

	/**
	 * Places the whole block chain so that the start block sits at (left, top). The layout flags
	 * are cleared first, as before every chain walk that starts from startBlock.
	 */
	private static void refreshAt(int left, int top) {
		startBlock.clearLayoutFlags();
		startBlock.moveTo(left, top);
	}

	/**
	 * Clears the chain's layout flags and invalidates every block in it. This class calls it after
	 * each change to the selection.
	 */
	private static void resetLayout() {
		startBlock.clearLayoutFlags();
		startBlock.invalidateChain();
	}

	/**
	 * Shifts every block and comment label by the change from the old offset to (left, top), then
	 * stores the new offset; the buttons and the message panel stay put. Example: moving offsetX
	 * from 323 to 300 shifts each block 23 pixels to the left.
	 */
	private void moveContent(int left, int top) {
		for (int n = 0; n < getComponentCount(); n++) {
			Component comp;
			if (((comp = getComponents()[n]) instanceof DiagramBlock)
					|| ((comp instanceof TextLabel))) {
				comp.setLocation(comp.getX() + left - offsetX,
						comp.getY() + top - offsetY);
			}
		}

		offsetX = left;
		offsetY = top;
	}

	/**
	 * Returns to scale 1 and recentres. Content moves so the start block is at (width/2 - 52, 50),
	 * the images are reloaded at the new scale, the chain is placed there, and each comment label
	 * recomputes its position.
	 */
	public final void relayout() {
		DiagramBlock.setScale(1.0D);
		moveContent(getWidth() / 2 - 52, 50);
		DiagramBlock.loadScaledImages();
		refreshAt(getWidth() / 2 - 52, 50);
		for (TextLabel label : (List<TextLabel>) commentLabels) {
			label.refresh();
		}
	}

	/**
	 * Byte length of the instruction that starts at index, or 0 for an unknown or malformed
	 * opcode; advance turns a 0 into a jump to 980, which ends every walk. Each opcode has a fixed
	 * length except 2 and 92, whose length comes from an operand byte.
	 */
	public static int instructionLength(int index) {
		switch (opcodeAt(index)) {
		case -123:
			return 2;
		case -122:
			return 1;
		case -120:
			return 2;
		case 1:
			return 3;
		case 2: {
			// Seven-bit count: the low six bits plus bit 7 moved to bit 6. Example: operand byte
			// 0x83 gives 3 | 64 = 67, so the instruction is 2 + 3 * 67 = 203 bytes long; any count
			// above 120 makes it invalid.
			int operand = opcodeAt(index + 1) & 0x3F;
			if ((opcodeAt(index + 1) & 0x80) != 0) {
				operand |= 0x40;
			}
			if (operand > 120) {
				return 0;
			}

			return 2 + 3 * operand;
		}

		case 3:
			return 4;
		case 4:
			return 3;
		case 5:
			return 7;
		case 10:
			return 1;
		case 11:
			return 1;
		case 16:
			return 9;
		case 17:
			return 1;
		case 18:
			return 1;
		case 23:
			return 1;
		case 24:
			return 1;
		case 25:
			return 1;
		case 90:
			return 2;
		case 6:
		case 12:
		case 19:
			return 6;
		case 8:
		case 14:
		case 21:
			return 2;
		case 9:
		case 15:
		case 22:
			return 1;
		case 92:
			// Length is the low six bits of the third byte plus one, so a count of 5 gives 6
			// bytes.
			return (opcodeAt(index + 2) & 0x3F) + 1;
		case 110:
			return 5;
		case 7:
		case 13:
		case 20:
			return 2;
		}
		// Opcodes 50 to 59 and 60 to 71 are single bytes; every other opcode not listed above has
		// no known length.
		if ((opcodeAt(index) < 50) || (opcodeAt(index) > 59)) {
			if ((opcodeAt(index) < 60) || (opcodeAt(index) > 71))
				return 0;
		}
		return 1;
	}

	/**
	 * Moves pos[0] to the next instruction and keeps the start of the one it stepped over in
	 * nextIndex. A zero length sets pos[0] to 980, so callers that stop at 980 end there.
	 */
	public static void advance(int[] pos) {
		nextIndex = pos[0];

		int length;
		if ((length = instructionLength(pos[0])) == 0) {
			pos[0] = 980;
			return;
		}
		pos[0] += length;
	}

	/**
	 * Maps a raw opcode to the block type that layoutBlocks shows for it. Several opcodes share a
	 * type (-120 becomes -121, 71 and -2 become -2, 25 becomes 10, 90 becomes 4). Opcode 110
	 * splits by the low four bits of its third byte into 110 or 111, and any unlisted opcode
	 * becomes -1.
	 */
	private static byte normalizedOpcode(int index) {
		switch (opcodeAt(index)) {
		case -123:
			return -123;
		case -122:
			return -122;
		case -120:
			return -121;
		case -3:
			return -3;
		case 71:
		case -2:
			return -2;
		case 1:
			return 1;
		case 2:
			return 2;
		case 3:
			return 3;
		case 4:
			return 4;
		case 5:
			return 5;
		case 25:
			return 10;
		case 90:
			return 4;
		case 92:
			return 92;
		case 110:
			if ((opcodeAt(index + 2) & 0xF) == 0) {
				return 110;
			}
			if ((opcodeAt(index + 2) & 0xF) == 1) {
				return 111;
			}
			return -1;
		case 6:
			return 6;
		case 12:
			return 12;
		case 19:
			return 19;
		case 7:
			return 7;
		case 13:
			return 13;
		case 20:
			return 20;
		case 9:
			return 9;
		case 15:
			return 15;
		case 22:
			return 22;
		case 8:
			return 8;
		case 14:
			return 14;
		case 21:
			return 21;
		case 16:
			return 16;
		case 18:
			return 18;
		case 23:
			return 23;
		case 24:
			return 24;
		}
		if ((opcodeAt(index) >= 50) && (opcodeAt(index) <= 59)) {
			return opcodeAt(index);
		}
		if ((opcodeAt(index) >= 60) && (opcodeAt(index) <= 70)) {
			return opcodeAt(index);
		}
		return -1;
	}

	/**
	 * Returns a block of the given type at grid cell (levelX, levelY), counted from pixel origin
	 * (left, top). The first spare block of the same type is reused before a new one is made.
	 * Example: if baseWidth were 50, left 323 with levelX 2 would put the block at x = 423. A new
	 * block gets this canvas as its mouse listener; a reused one is moved, re-indexed and has its
	 * wire state reset.
	 */
	private DiagramBlock placeBlock(int left, int levelX, int top, int levelY,
			int programIndex, byte opcode, String tooltip) {
		byte wantedType = opcode;


		Iterator iterator = spareBlocks.iterator();

		DiagramBlock found;
		while (true) {
			if (!iterator.hasNext()) {
				found = null;
				break;
			}
			DiagramBlock candidate;
			if ((candidate = (DiagramBlock) iterator.next()).type == wantedType) {
				spareBlocks.remove(candidate);
				found = candidate;
				break;
			}
		}
		DiagramBlock block = found;

		if (found == null) {
			block = new DiagramBlock(left + levelX * DiagramBlock.baseWidth, top
					+ levelY * DiagramBlock.baseHeight, opcode, programIndex,
					tooltip);
			block.addMouseListener(this);
			block.addMouseMotionListener(this);
			add(block);
		} else {
			int changed = 0;

			block.setLocation(left + levelX * DiagramBlock.baseWidth, top
					+ levelY * DiagramBlock.baseHeight);
			block.index = programIndex;
			block.setToolTipText(tooltip);

			block.wires = 0;
			block.pendingWires = 0;
			block.refreshShape();

			// The pending flags set by layoutBlocks decide whether a reused block shows its branch
			// or exit marks, and its image is rebuilt only when they differ from what it shows
			// now.
			if ((block.showYes != DiagramBlock.pendingShowYes)
					|| (block.showNo != DiagramBlock.pendingShowNo)
					|| (block.showExit != DiagramBlock.pendingShowExit)) {
				block.showYes = DiagramBlock.pendingShowYes;
				block.showNo = DiagramBlock.pendingShowNo;
				block.showExit = DiagramBlock.pendingShowExit;
				block.updateImage();
				changed = 1;
			}

			// These types get their image rebuilt on every reuse. changed keeps updateImage from
			// running twice in one call.
			switch (opcode) {
			case -123:
			case -122:
			case -121:
			case 4:
			case 5:
			case 6:
			case 12:
			case 16:
			case 18:
			case 19:
			case 92:
				if (changed == 0) {
					block.updateImage();
					changed = 1;
				}
				break;
			}

			if (changed == 0) {
				block.repaint();
			}

			// On the reuse path the pending flags are used up here, so each one applies to a
			// single placed block.
			DiagramBlock.pendingShowYes = false;
			DiagramBlock.pendingShowNo = false;
			DiagramBlock.pendingShowExit = false;
		}

		return block;
	}

	private DiagramBlock placeBelow(int left, int levelX, int top, int levelY,
			int programIndex, byte opcode, String tooltip) {
		DiagramBlock block = placeBlock(left, levelX, top, levelY,
				programIndex, opcode, tooltip);
		block.topNeighbor = lastBlock;
		if (block.topNeighbor != null) {
			block.topNeighbor.bottomNeighbor = block;
		}
		lastBlock = block;
		return block;
	}

	/**
	 * Makes lastBlock the right neighbour of the new block, for rows built leftward, and then
	 * makes the new block lastBlock.
	 */
	private DiagramBlock placeLeft(int left, int levelX, int top, int levelY,
			int programIndex, byte opcode, String tooltip) {
		DiagramBlock block = placeBlock(left, levelX, top, levelY, programIndex,
				opcode, tooltip);
		block.setRight(lastBlock);
		lastBlock = block;
		return block;
	}

	/**
	 * Like placeBelow, but the new block is linked above lastBlock. It always gets index
	 * 980, one past the last byte of a program.
	 */
	private DiagramBlock placeAbove(int left, int levelX, int top, int levelY,
			int programIndex, byte opcode, String tooltip) {
		DiagramBlock block = placeBlock(left, levelX, top, levelY, 980,
				opcode, tooltip);
		block.bottomNeighbor = lastBlock;
		if (block.bottomNeighbor != null) {
			block.bottomNeighbor.topNeighbor = block;
		}
		lastBlock = block;
		return block;
	}

	/**
	 * Makes lastBlock the left neighbour of the new block, for rows built rightward.
	 */
	private DiagramBlock placeRight(int left, int levelX, int top, int levelY,
			int programIndex, byte opcode, String tooltip) {
		DiagramBlock block = placeBlock(left, levelX, top, levelY, programIndex,
				opcode, tooltip);
		block.setLeft(lastBlock);
		lastBlock = block;
		return block;
	}

	/**
	 * Rebuilds usedVariables by walking the current program from byte 2 to the -2 marker. For each
	 * instruction with operands, a two-bit mode field (bits 7-6, 5-4 or 3-2 of a mode byte) equal
	 * to 1 marks the matching operand byte, and only a non-negative operand is counted. The first
	 * operand of opcodes 5, 16 and -123 is always a slot. Example: opcode 3 with mode byte 0x50
	 * has 1 in bits 7-6 and in bits 5-4, so bytes +1 and +3 are both marked.
	 */
	private void markUsedVariables() {
		for (byte n = 0; n < 50; n = (byte) (n + 1))
			usedVariables[n] = false;
		cursorIndex[0] = 2;
		while (opcodeAt(cursorIndex[0]) != -2) {
			switch (opcodeAt(cursorIndex[0])) {
			case 6:
			case 12:
			case 19:
				if (((opcodeAt(cursorIndex[0] + 3) >> 6 & 0x3) == 1)
						&& (opcodeAt(cursorIndex[0] + 1) >= 0)) {
					usedVariables[opcodeAt(cursorIndex[0] + 1)] = true;
				}

				if (((opcodeAt(cursorIndex[0] + 3) >> 4 & 0x3) == 1)
						&& (opcodeAt(cursorIndex[0] + 4) >= 0)) {
					usedVariables[opcodeAt(cursorIndex[0] + 4)] = true;
				}

				break;
			case 5:
				usedVariables[opcodeAt(cursorIndex[0] + 1)] = true;
				if (((opcodeAt(cursorIndex[0] + 4) >> 6 & 0x3) == 1)
						&& (opcodeAt(cursorIndex[0] + 2) >= 0)) {
					usedVariables[opcodeAt(cursorIndex[0] + 2)] = true;
				}

				if (((opcodeAt(cursorIndex[0] + 4) >> 4 & 0x3) == 1)
						&& (opcodeAt(cursorIndex[0] + 5) >= 0)) {
					usedVariables[opcodeAt(cursorIndex[0] + 5)] = true;
				}

				break;
			case 3:
				if (((opcodeAt(cursorIndex[0] + 2) >> 6 & 0x3) == 1)
						&& (opcodeAt(cursorIndex[0] + 1) >= 0)) {
					usedVariables[opcodeAt(cursorIndex[0] + 1)] = true;
				}

				if (((opcodeAt(cursorIndex[0] + 2) >> 4 & 0x3) == 1)
						&& (opcodeAt(cursorIndex[0] + 3) >= 0)) {
					usedVariables[opcodeAt(cursorIndex[0] + 3)] = true;
				}

				break;
			case 90:
				if (opcodeAt(cursorIndex[0] + 1) >= 0) {
					usedVariables[opcodeAt(cursorIndex[0] + 1)] = true;
				}

				break;
			case 16:
				usedVariables[opcodeAt(cursorIndex[0] + 1)] = true;
				if (((opcodeAt(cursorIndex[0] + 8) >> 6 & 0x3) == 1)
						&& (opcodeAt(cursorIndex[0] + 2) >= 0)) {
					usedVariables[opcodeAt(cursorIndex[0] + 2)] = true;
				}

				if (((opcodeAt(cursorIndex[0] + 8) >> 4 & 0x3) == 1)
						&& (opcodeAt(cursorIndex[0] + 4) >= 0)) {
					usedVariables[opcodeAt(cursorIndex[0] + 4)] = true;
				}

				if (((opcodeAt(cursorIndex[0] + 8) >> 2 & 0x3) == 1)
						&& (opcodeAt(cursorIndex[0] + 6) >= 0)) {
					usedVariables[opcodeAt(cursorIndex[0] + 6)] = true;
				}

				break;
			case -123:
				usedVariables[opcodeAt(cursorIndex[0] + 1)] = true;
				break;
			case 110:
				if (((opcodeAt(cursorIndex[0] + 2) >> 6 & 0x3) == 1)
						&& (opcodeAt(cursorIndex[0] + 1) >= 0)) {
					usedVariables[opcodeAt(cursorIndex[0] + 1)] = true;
				}

				if (((opcodeAt(cursorIndex[0] + 2) >> 4 & 0x3) == 1)
						&& (opcodeAt(cursorIndex[0] + 3) >= 0)) {
					usedVariables[opcodeAt(cursorIndex[0] + 3)] = true;
				}

			}

			advance(cursorIndex);
		}
	}

	// Validates the instructions from pos[0] up to the end of the current
	// block; extent receives left width, right width, height and shift, and
	// the terminating opcode is returned (-1 when the program is invalid).
	private byte analyzeBlock(int[] pos, int[] extent, int depth) {
		// Extent slots: [0] is the columns needed left of the entry column, [1] the columns to its
		// right, [2] the rows, and [3] how many columns right of the entry the exit path sits
		// (negative means left). maxA, maxB, count and shift collect these as the sequence is
		// walked.
		int[] firstExtent = new int[4];
		int[] secondExtent = new int[4];
		int[] cursor;
		(cursor = new int[1])[0] = pos[0];

		int maxA = 0;
		int maxB = 0;
		int count = 0;
		int shift = 0;
		// Each pass handles one instruction; reaching 980 before a closing opcode makes the
		// program invalid.
		while (true) {
			if (cursor[0] >= 980) {
				return -1;
			}

			switch (opcodeAt(cursor[0])) {
			case -123:
			case -122:
			case -120:
			case 1:
			case 2:
			case 3:
			case 4:
			case 25:
			case 90:
			case 110:
				// Operand rule used throughout: when a two-bit mode field is 1, the operand byte
				// must be a slot below 50 or one of the three allowed negative codes, and
				// non-negative ones are recorded in usedVariables. Any mode other than 0 or 1 is
				// invalid.
				if (opcodeAt(cursor[0]) == 3) {
					if (((opcodeAt(cursor[0] + 2) >> 6 & 0x3) == 1)) {
						if (opcodeAt(cursor[0] + 1) >= 50) {
							return -1;
						}
						if (opcodeAt(cursor[0] + 1) >= 0)
							usedVariables[opcodeAt(cursor[0] + 1)] = true;
						else if ((opcodeAt(cursor[0] + 1) != -56)
								&& (opcodeAt(cursor[0] + 1) != -55)
								&& (opcodeAt(cursor[0] + 1) != -53)) {
							return -1;
						}
					} else if (((opcodeAt(cursor[0] + 2) >> 6 & 0x3) != 0)) {
						return -1;
					}

					if (((opcodeAt(cursor[0] + 2) >> 4 & 0x3) == 1)) {
						if (opcodeAt(cursor[0] + 3) >= 50) {
							return -1;
						}
						if (opcodeAt(cursor[0] + 3) >= 0)
							usedVariables[opcodeAt(cursor[0] + 3)] = true;
						else if ((opcodeAt(cursor[0] + 3) != -56)
								&& (opcodeAt(cursor[0] + 3) != -55)
								&& (opcodeAt(cursor[0] + 3) != -53)) {
							return -1;
						}
					} else if (((opcodeAt(cursor[0] + 2) >> 4 & 0x3) != 0)) {
						return -1;
					}

				}

				// For opcode 110, a low nibble of 1 requires the second operand in mode 1, and a
				// first operand in mode 0 must be below 100.
				if (opcodeAt(cursor[0]) == 110) {
					if (((opcodeAt(cursor[0] + 2) & 0xF) == 1)
							&& ((opcodeAt(cursor[0] + 2) >> 4 & 0x3) != 1)) {
						return -1;
					}

					if (((opcodeAt(cursor[0] + 2) >> 6 & 0x3) == 1)) {
						if (opcodeAt(cursor[0] + 1) >= 50) {
							return -1;
						}
						if (opcodeAt(cursor[0] + 1) >= 0)
							usedVariables[opcodeAt(cursor[0] + 1)] = true;
						else if ((opcodeAt(cursor[0] + 1) != -56)
								&& (opcodeAt(cursor[0] + 1) != -55)
								&& (opcodeAt(cursor[0] + 1) != -53)) {
							return -1;
						}
					} else {
						if (((opcodeAt(cursor[0] + 2) >> 6 & 0x3) != 0))
							return -1;
						if (opcodeAt(cursor[0] + 1) >= 100) {
							return -1;
						}
					}
					if (((opcodeAt(cursor[0] + 2) >> 4 & 0x3) == 1)) {
						if (opcodeAt(cursor[0] + 3) >= 50) {
							return -1;
						}
						if (opcodeAt(cursor[0] + 3) >= 0)
							usedVariables[opcodeAt(cursor[0] + 3)] = true;
						else if ((opcodeAt(cursor[0] + 3) != -56)
								&& (opcodeAt(cursor[0] + 3) != -55)
								&& (opcodeAt(cursor[0] + 3) != -53)) {
							return -1;
						}
					} else if (((opcodeAt(cursor[0] + 2) >> 4 & 0x3) != 0)) {
						return -1;
					}

				}

				if (opcodeAt(cursor[0]) == 90) {
					if (opcodeAt(cursor[0] + 1) >= 50) {
						return -1;
					}
					if (opcodeAt(cursor[0] + 1) >= 0)
						usedVariables[opcodeAt(cursor[0] + 1)] = true;
					else if ((opcodeAt(cursor[0] + 1) != -56)
							&& (opcodeAt(cursor[0] + 1) != -55)
							&& (opcodeAt(cursor[0] + 1) != -53)) {
						return -1;
					}
				}

				// The operand of opcode -123 must be a plain slot from 0 to 49.
				if (opcodeAt(cursor[0]) == -123) {
					if ((opcodeAt(cursor[0] + 1) >= 50)
							|| (opcodeAt(cursor[0] + 1) < 0)) {
						return -1;
					}
					usedVariables[opcodeAt(cursor[0] + 1)] = true;
				}

				advance(cursor);
				count++;
				break;
			// The first operand of opcode 5 is always a slot; its two optional operands are at +2
			// and +5, with their modes in byte +4.
			case 5:
				if ((opcodeAt(cursor[0] + 1) >= 50)
						|| (opcodeAt(cursor[0] + 1) < 0)) {
					return -1;
				}
				usedVariables[opcodeAt(cursor[0] + 1)] = true;
				if (((opcodeAt(cursor[0] + 4) >> 6 & 0x3) == 1)) {
					if (opcodeAt(cursor[0] + 2) >= 50) {
						return -1;
					}
					if (opcodeAt(cursor[0] + 2) >= 0)
						usedVariables[opcodeAt(cursor[0] + 2)] = true;
					else if ((opcodeAt(cursor[0] + 2) != -56)
							&& (opcodeAt(cursor[0] + 2) != -55)
							&& (opcodeAt(cursor[0] + 2) != -53)) {
						return -1;
					}
				} else if (((opcodeAt(cursor[0] + 4) >> 6 & 0x3) != 0)) {
					return -1;
				}

				if (((opcodeAt(cursor[0] + 4) >> 4 & 0x3) == 1)) {
					if (opcodeAt(cursor[0] + 5) >= 50) {
						return -1;
					}
					if (opcodeAt(cursor[0] + 5) >= 0)
						usedVariables[opcodeAt(cursor[0] + 5)] = true;
					else if ((opcodeAt(cursor[0] + 5) != -56)
							&& (opcodeAt(cursor[0] + 5) != -55)
							&& (opcodeAt(cursor[0] + 5) != -53)) {
						return -1;
					}
				} else if (((opcodeAt(cursor[0] + 4) >> 4 & 0x3) != 0)) {
					return -1;
				}

				advance(cursor);
				count++;
				break;
			case 6:
			case 7:
			case 8:
			case 9: {
				if (opcodes[this.currentProgram][cursor[0]] == 6) {
					if (((opcodes[this.currentProgram][cursor[0] + 3] >> 6 & 0x3) == 1)) {
						if (opcodes[this.currentProgram][(cursor[0] + 1)] >= 50) {
							return -1;
						}
						if (opcodes[this.currentProgram][(cursor[0] + 1)] >= 0) {
							usedVariables[opcodes[this.currentProgram][(cursor[0] + 1)]] = true;
						} else if ((opcodes[this.currentProgram][(cursor[0] + 1)] != -56)
								&& (opcodes[this.currentProgram][(cursor[0] + 1)] != -55)
								&& (opcodes[this.currentProgram][(cursor[0] + 1)] != -53)) {
							return -1;
						}
					} else if (((opcodes[this.currentProgram][cursor[0] + 3] >> 6 & 0x3) != 0)) {
						return -1;
					}

					if (((opcodes[this.currentProgram][cursor[0] + 3] >> 4 & 0x3) == 1)) {
						if (opcodes[this.currentProgram][(cursor[0] + 4)] >= 50) {
							return -1;
						}
						if (opcodes[this.currentProgram][(cursor[0] + 4)] >= 0) {
							usedVariables[opcodes[this.currentProgram][(cursor[0] + 4)]] = true;
						} else if ((opcodes[this.currentProgram][(cursor[0] + 4)] != -56)
								&& (opcodes[this.currentProgram][(cursor[0] + 4)] != -55)
								&& (opcodes[this.currentProgram][(cursor[0] + 4)] != -53)) {
							return -1;
						}
					} else if (((opcodes[this.currentProgram][cursor[0] + 3] >> 4 & 0x3) != 0)) {
						return -1;
					}

				}

				// A collapsed compound block is still validated, but it takes a single row and adds
				// nothing to the widths.
				boolean collapsed = collapsedBlocks[this.currentProgram][cursor[0]];
				advance(cursor);

				// Either branch may end in a terminal instruction (result 61), which is stepped
				// over so the cursor rests on the branch's closing byte: 10 after the first
				// branch, 11 after the second.
				byte first;
				if ((first = analyzeBlock(cursor, firstExtent, depth)) == 61) {
					advance(cursor);
				}
				if (opcodes[this.currentProgram][cursor[0]] != 10) {
					return -1;
				}
				advance(cursor);

				byte second;
				if ((second = analyzeBlock(cursor, secondExtent, depth)) == 61) {
					advance(cursor);
				}
				if (opcodes[this.currentProgram][cursor[0]] != 11) {
					return -1;
				}

				if (collapsed) {
					++count;
				} else {
					// Height is the taller branch plus two rows, one for the head and one for the
					// join. Example: branches of 3 and 1 rows add 5. The second branch sits left
					// of the head and sets the left width, the first sits right and sets the right
					// width, both measured from the current shift.
					if (firstExtent[2] > secondExtent[2]) {
						count += firstExtent[2] + 2;
					}
					else {
						count += secondExtent[2] + 2;
					}

					if (secondExtent[0] + secondExtent[1] + 1 - shift > maxA) {
						maxA = secondExtent[0] + secondExtent[1] + 1
								- shift;
					}
					if (firstExtent[0] + firstExtent[1] + 1 + shift > maxB) {
						maxB = firstExtent[0] + firstExtent[1] + 1 + shift;
					}

					// When exactly one branch terminates, the flow continues down the other one:
					// no join row is drawn (count--), and shift moves to that branch's exit
					// column. When both branches terminate, the whole block is terminal and the
					// walk returns 61 with pos on the second closing byte.
					if ((second == 11) && (first == 61)) {
						count--;
						shift = shift - 1 - secondExtent[1] + secondExtent[3];
					} else if ((second == 61) && (first == 10)) {
						count--;
						shift = shift + 1 + firstExtent[0] + firstExtent[3];
					} else {
						if ((second == 61) && (first == 61)) {
							pos[0] = cursor[0];
							extent[0] = maxA;
							extent[1] = maxB;
							extent[2] = count;
							extent[3] = shift;
							return 61;
						}
					}
				}
				advance(cursor);
				break;
			}
			case 12:
			case 13:
			case 14:
			case 15:
			case 16: {
				if (opcodes[this.currentProgram][cursor[0]] == 16) {
					if ((opcodes[this.currentProgram][(cursor[0] + 1)] >= 50)
							|| (opcodes[this.currentProgram][(cursor[0] + 1)] < 0)) {
						return -1;
					}
					usedVariables[opcodes[this.currentProgram][(cursor[0] + 1)]] = true;
					if (((opcodes[this.currentProgram][cursor[0] + 8] >> 6 & 0x3) == 1)) {
						if (opcodes[this.currentProgram][(cursor[0] + 2)] >= 50) {
							return -1;
						}
						if (opcodes[this.currentProgram][(cursor[0] + 2)] >= 0) {
							usedVariables[opcodes[this.currentProgram][(cursor[0] + 2)]] = true;
						} else if ((opcodes[this.currentProgram][(cursor[0] + 2)] != -56)
								&& (opcodes[this.currentProgram][(cursor[0] + 2)] != -55)
								&& (opcodes[this.currentProgram][(cursor[0] + 2)] != -53)) {
							return -1;
						}
					} else if (((opcodes[this.currentProgram][cursor[0] + 8] >> 6 & 0x3) != 0)) {
						return -1;
					}

					if (((opcodes[this.currentProgram][cursor[0] + 8] >> 4 & 0x3) == 1)) {
						if (opcodes[this.currentProgram][(cursor[0] + 4)] >= 50) {
							return -1;
						}
						if (opcodes[this.currentProgram][(cursor[0] + 4)] >= 0) {
							usedVariables[opcodes[this.currentProgram][(cursor[0] + 4)]] = true;
						} else if ((opcodes[this.currentProgram][(cursor[0] + 4)] != -56)
								&& (opcodes[this.currentProgram][(cursor[0] + 4)] != -55)
								&& (opcodes[this.currentProgram][(cursor[0] + 4)] != -53)) {
							return -1;
						}
					} else if (((opcodes[this.currentProgram][cursor[0] + 8] >> 4 & 0x3) != 0)) {
						return -1;
					}

					if (((opcodes[this.currentProgram][cursor[0] + 8] >> 2 & 0x3) == 1)) {
						if (opcodes[this.currentProgram][(cursor[0] + 6)] >= 50) {
							return -1;
						}
						if (opcodes[this.currentProgram][(cursor[0] + 6)] >= 0) {
							usedVariables[opcodes[this.currentProgram][(cursor[0] + 6)]] = true;
						} else if ((opcodes[this.currentProgram][(cursor[0] + 6)] != -56)
								&& (opcodes[this.currentProgram][(cursor[0] + 6)] != -55)
								&& (opcodes[this.currentProgram][(cursor[0] + 6)] != -53)) {
							return -1;
						}
					} else if (((opcodes[this.currentProgram][cursor[0] + 8] >> 2 & 0x3) != 0)) {
						return -1;
					}
				}
				if (opcodes[this.currentProgram][cursor[0]] == 12) {
					if (((opcodes[this.currentProgram][cursor[0] + 3] >> 6 & 0x3) == 1)) {
						if (opcodes[this.currentProgram][(cursor[0] + 1)] >= 50) {
							return -1;
						}
						if (opcodes[this.currentProgram][(cursor[0] + 1)] >= 0) {
							usedVariables[opcodes[this.currentProgram][(cursor[0] + 1)]] = true;
						} else if ((opcodes[this.currentProgram][(cursor[0] + 1)] != -56)
								&& (opcodes[this.currentProgram][(cursor[0] + 1)] != -55)
								&& (opcodes[this.currentProgram][(cursor[0] + 1)] != -53)) {
							return -1;
						}
					} else if (((opcodes[this.currentProgram][cursor[0] + 3] >> 6 & 0x3) != 0)) {
						return -1;
					}

					if (((opcodes[this.currentProgram][cursor[0] + 3] >> 4 & 0x3) == 1)) {
						if (opcodes[this.currentProgram][(cursor[0] + 4)] >= 50) {
							return -1;
						}
						if (opcodes[this.currentProgram][(cursor[0] + 4)] >= 0) {
							usedVariables[opcodes[this.currentProgram][(cursor[0] + 4)]] = true;
						} else if ((opcodes[this.currentProgram][(cursor[0] + 4)] != -56)
								&& (opcodes[this.currentProgram][(cursor[0] + 4)] != -55)
								&& (opcodes[this.currentProgram][(cursor[0] + 4)] != -53)) {
							return -1;
						}
					} else if (((opcodes[this.currentProgram][cursor[0] + 3] >> 4 & 0x3) != 0)) {
						return -1;
					}
				}

				// The body is measured one level deeper, so an if inside it may end a branch with
				// 23 or 24; the body itself must close with 17.
				boolean collapsed = collapsedBlocks[this.currentProgram][cursor[0]];
				advance(cursor);
				if (analyzeBlock(cursor, firstExtent, depth + 1) != 17) {
					return -1;
				}
				if (collapsed) {
					++count;
				} else {
					// A loop needs one extra column on each side for its return path and its exit.
					// The exit lies one column right of the body's right edge, and the next
					// instruction continues there; a body with right width 0 moves shift by 1.
					if (firstExtent[0] + 1 - shift > maxA) {
						maxA = firstExtent[0] + 1 - shift;
					}
					if (firstExtent[1] + 1 + shift > maxB) {
						maxB = firstExtent[1] + 1 + shift;
					}
					count = count + firstExtent[2] + 2;
					shift = shift + firstExtent[1] + 1;
				}
				advance(cursor);
				break;
			}
			// Do-until: the body runs up to a closing opcode from 19 to 22, which carries the
			// condition; the operands of 19 are checked like those of 6.
			case 18: {
				boolean collapsed = collapsedBlocks[this.currentProgram][cursor[0]];
				advance(cursor);

				byte next;
				if (((next = analyzeBlock(cursor, firstExtent, depth + 1)) != 19)
						&& (next != 20) && (next != 21)
						&& (next != 22)) {
					return -1;
				}

				if (opcodes[this.currentProgram][cursor[0]] == 19) {
					if (((opcodes[this.currentProgram][cursor[0] + 3] >> 6 & 0x3) == 1)) {
						if (opcodes[this.currentProgram][(cursor[0] + 1)] >= 50) {
							return -1;
						}
						if (opcodes[this.currentProgram][(cursor[0] + 1)] >= 0) {
							usedVariables[opcodes[this.currentProgram][(cursor[0] + 1)]] = true;
						} else if ((opcodes[this.currentProgram][(cursor[0] + 1)] != -56)
								&& (opcodes[this.currentProgram][(cursor[0] + 1)] != -55)
								&& (opcodes[this.currentProgram][(cursor[0] + 1)] != -53)) {
							return -1;
						}
					} else if (((opcodes[this.currentProgram][cursor[0] + 3] >> 6 & 0x3) != 0)) {
						return -1;
					}
					if (((opcodes[this.currentProgram][cursor[0] + 3] >> 4 & 0x3) == 1)) {
						if (opcodes[this.currentProgram][(cursor[0] + 4)] >= 50) {
							return -1;
						}
						if (opcodes[this.currentProgram][(cursor[0] + 4)] >= 0) {
							usedVariables[opcodes[this.currentProgram][(cursor[0] + 4)]] = true;
						} else if ((opcodes[this.currentProgram][(cursor[0] + 4)] != -56)
								&& (opcodes[this.currentProgram][(cursor[0] + 4)] != -55)
								&& (opcodes[this.currentProgram][(cursor[0] + 4)] != -53)) {
							return -1;
						}
					} else if (((opcodes[this.currentProgram][cursor[0] + 3] >> 4 & 0x3) != 0)) {
						return -1;
					}
				}

				if (collapsed) {
					count++;
				} else {
					if (firstExtent[0] + 1 - shift > maxA) {
						maxA = firstExtent[0] + 1 - shift;
					}
					// Unlike a loop, only the left side gets an extra column, and the flow
					// continues under the body's own exit shift.
					if (firstExtent[1] + shift > maxB) {
						maxB = firstExtent[1] + shift;
					}
					count += firstExtent[2] + 2;
					shift += firstExtent[3];
				}

				advance(cursor);
				break;
			}
			// Formula: byte +1 is the target slot, and the low six bits of byte +2 count the bytes
			// that follow, up to FormulaDialog.maxSlots.
			case 92:
				if ((opcodes[this.currentProgram][cursor[0] + 1] >= 50)
						|| (opcodes[this.currentProgram][cursor[0] + 1] < 0)) {
					return -1;
				}
				usedVariables[opcodes[this.currentProgram][(cursor[0] + 1)]] = true;

				int argCount;
				if ((argCount = opcodes[this.currentProgram][(cursor[0] + 2)] & 0x3F) > FormulaDialog.maxSlots) {
					return -1;
				}
				int argIndex = 3;
				// the header byte is rewritten while scanning and restored afterwards
				byte savedArg = opcodes[this.currentProgram][(cursor[0] + 2)];
				// Moves bits 7-6 of the header into bits 5-4, so the scan can test the header
				// exactly like any later predecessor byte.
				opcodes[this.currentProgram][(cursor[0] + 2)] = ((byte) (opcodes[this.currentProgram][(cursor[0] + 2)] >>> 2 & 0x30));
				// An operand whose predecessor has bits 5-4 set is one byte: a slot or an allowed
				// negative code, and a byte equal to -54 under mask 0xCF is skipped. Any other
				// operand takes two bytes. After an operand the inner loop reads operator bytes,
				// whose value under mask 0xCF must be 1 to 11; it returns to the operand step
				// after any operator other than 11.
				scan: while (argIndex <= argCount) {
					if ((opcodes[this.currentProgram][(cursor[0] + argIndex - 1)] & 0x30) != 0) {
						if ((byte) (opcodes[this.currentProgram][(cursor[0]
								+ argIndex)] & 0xCF) == -54) {
							argIndex++;
							continue; }
						if (opcodes[this.currentProgram][(cursor[0] + argIndex)] >= 50) {
							opcodes[this.currentProgram][(cursor[0] + 2)] = savedArg;
							return -1;
						}
						if (opcodes[this.currentProgram][(cursor[0] + argIndex)] >= 0) {
							usedVariables[opcodes[this.currentProgram][(cursor[0] + argIndex)]] = true;
						} else if ((opcodes[this.currentProgram][(cursor[0] + argIndex)] != -56)
								&& (opcodes[this.currentProgram][(cursor[0] + argIndex)] != -55)
								&& (opcodes[this.currentProgram][(cursor[0] + argIndex)] != -53)) {
							opcodes[this.currentProgram][(cursor[0] + 2)] = savedArg;
							return -1;
						}

						argIndex++;
					}
					else {
						argIndex += 2;
					}
					while (argIndex <= argCount) {
						switch (opcodes[this.currentProgram][(cursor[0] + argIndex)] & 0xCF) {
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
						case 11:
							argIndex++;
							if (opcodes[this.currentProgram][(cursor[0]
									+ argIndex - 1)] != 11)
								continue scan;
							continue;
						default:
							opcodes[this.currentProgram][(cursor[0] + 2)] = savedArg;
							return -1;
						}
					}
				}

				opcodes[this.currentProgram][(cursor[0] + 2)] = savedArg;

				advance(cursor);
				count++;
				break;
			// Closing opcodes end the sequence. pos[0] is left on them and their value is
			// returned, so the caller can check that it matches the head.
			case 10:
			case 11:
			case -2:
			case 17:
			case 19:
			case 20:
			case 21:
			case 22:
				pos[0] = cursor[0];
				extent[0] = maxA;
				extent[1] = maxB;
				extent[2] = count;
				extent[3] = shift;

				return opcodeAt(cursor[0]);
			// 23 and 24 end a path and take a row themselves. At depth 0 they are invalid; deeper
			// down the walk reports a terminal with 61.
			case 23:
			case 24:
				pos[0] = cursor[0];
				extent[0] = maxA;
				extent[1] = maxB;
				extent[2] = (count + 1);
				extent[3] = shift;
				if (depth == 0) {
					return -1;
				}
				return 61;
			// 60 to 71 end a path at any depth, and 50 to 59 take one row and the walk goes on.
			// Any other byte returns 0, which every caller in this class treats as invalid.
			default:
				if ((this.opcodes[this.currentProgram][cursor[0]] >= 60)
						&& (this.opcodes[this.currentProgram][cursor[0]] <= 71)) {
					pos[0] = cursor[0];
					extent[0] = maxA;
					extent[1] = maxB;
					extent[2] = (count + 1);
					extent[3] = shift;
					return 61;
				}
				if ((this.opcodes[this.currentProgram][cursor[0]] < 50)
						|| (this.opcodes[this.currentProgram][cursor[0]] > 59)) {
					return 0;
				}
				advance(cursor);
				++count;
			}
		}
	}

	/**
	 * Moves pos past the rest of the current block, including the closing or terminal instruction
	 * that ends it; compound heads recurse once per branch or body. Unlike analyzeBlock it checks
	 * nothing, and 23 and 24 are stepped over instead of ending the walk.
	 */
	private void skipBlock(int[] pos) {
		while (true) {
			if (pos[0] >= 980) {
				return;
			}
			switch (opcodeAt(pos[0])) {
			case -123:
			case -122:
			case -120:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 23:
			case 24:
			case 25:
			case 90:
			case 92:
			case 110:
				advance(pos);
				break;
			case 6:
			case 7:
			case 8:
			case 9:
				advance(pos);
				skipBlock(pos);
				skipBlock(pos);
				break;
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 18:
				advance(pos);
				skipBlock(pos);
				break;
			case 10:
			case 11:
			case -2:
			case 17:
			case 19:
			case 20:
			case 21:
			case 22:
				advance(pos);
				return;
			default:
				if ((this.opcodes[this.currentProgram][pos[0]] >= 60)
						&& (this.opcodes[this.currentProgram][pos[0]] <= 71)) {
					advance(pos);
					return;
				}
				if ((this.opcodes[this.currentProgram][pos[0]] >= 50)
						&& (this.opcodes[this.currentProgram][pos[0]] <= 59)) {
					advance(pos);
				}
				break;
			}
		}
	}

	/**
	 * Grows the selection so that it never ends inside a compound block. Each compound head inside
	 * selectionStart..selectionEnd pushes selectionEnd to the start of its closing instruction. An opcode
	 * outside the handled set stops the walk.
	 */
	private void computeProgramEnd() {
		cursorIndex[0] = DiagramBlock.selectionStart;
		while (true) {
			if (cursorIndex[0] > DiagramBlock.selectionEnd) {
				return;
			}
			switch (this.opcodes[this.currentProgram][cursorIndex[0]]) {
			case -123:
			case -122:
			case -120:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 23:
			case 24:
			case 25:
			case 90:
			case 92:
			case 110:
				advance(cursorIndex);
				break;
			case 6:
			case 7:
			case 8:
			case 9:
				advance(cursorIndex);
				skipBlock(cursorIndex);
				skipBlock(cursorIndex);
				// After both skips, nextIndex is the start of the closing 11 just passed, so the
				// selection grows to cover the whole if block. Example: an if at 10 whose 11 is at
				// 20 turns selectionEnd 10 into 20.
				if (DiagramBlock.selectionEnd < cursorIndex[0]) {
					DiagramBlock.selectionEnd = nextIndex;
				}
				break;
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 18:
				advance(cursorIndex);
				skipBlock(cursorIndex);
				if (DiagramBlock.selectionEnd < cursorIndex[0]) {
					DiagramBlock.selectionEnd = nextIndex;
				}
				break;
			default:
				if ((this.opcodes[this.currentProgram][cursorIndex[0]] >= 60)
						&& (this.opcodes[this.currentProgram][cursorIndex[0]] <= 71)) {
					advance(cursorIndex);
				}
				else if ((this.opcodes[this.currentProgram][cursorIndex[0]] >= 50)
						&& (this.opcodes[this.currentProgram][cursorIndex[0]] <= 59)) {
					advance(cursorIndex);
				} else {
					// Any other opcode, including the -2 marker, ends the walk with selectionEnd
					// on the last instruction stepped over.
					DiagramBlock.selectionEnd = nextIndex;
					return;
				}
			}
		}
	}

	/**
	 * Copies whole instructions, from selectionStart through the one that starts at selectionEnd.
	 * Example: with selectionStart 10 and a 2-byte instruction at selectionEnd 16, bytes 10 to 17 are
	 * copied and clipboardLength is 8. An empty span disables paste.
	 */
	private void copySelection() {
		cursorIndex[0] = DiagramBlock.selectionEnd;
		advance(cursorIndex);

		if ((clipboardLength = cursorIndex[0] - DiagramBlock.selectionStart) == 0) {
			EditorLayout.pasteButton.setEnabled(false);
			return;
		}
		// The clipboard arrays are reused without clearing; entries past clipboardLength keep old
		// contents that paste never reads.
		for (int n = 0; n <= clipboardLength - 1; n++) {
			clipboardOpcodes[n] = opcodes[this.currentProgram][(DiagramBlock.selectionStart + n)];
			clipboardLabels[n] = labels[this.currentProgram][(DiagramBlock.selectionStart + n)];
			clipboardExtras[n] = extras[this.currentProgram][(DiagramBlock.selectionStart + n)];
		}

		EditorLayout.pasteButton.setEnabled(true);
	}

	/**
	 * Places blocks for the sequence that starts at pos[0], top to bottom from pixel (left, top),
	 * until it meets a closing or terminal instruction; pos[0] is left on that instruction or on
	 * the last simple one placed. Compound blocks call this recursively for their branches or body
	 * and use analyzeBlock's extents, in grid cells, to size the filler blocks around them. Blocks
	 * take the byte index they stand for, and most pure fillers take 980.
	 */
	private void layoutBlocks(int left, int top, int[] pos) {
		DiagramBlock topLink = null;
		DiagramBlock bottomLink = null;

		int[] firstExtent = new int[4];
		int[] secondExtent = new int[4];
		int[] cursor = new int[1];
		int[] innerCursor = new int[1];

		cursor[0] = pos[0];
		while (true) {
			switch (this.opcodes[this.currentProgram][cursor[0]]) {
			case -123:
			case -122:
			case -120:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 25:
			case 90:
			case 92:
			case 110:
				// Simple instructions take one row each.
				placeBelow(left, 0, top, 0, cursor[0], normalizedOpcode(cursor[0]),
						this.labels[this.currentProgram][cursor[0]]);
				pos[0] = cursor[0];
				top += DiagramBlock.baseHeight;
				advance(cursor);
				break;
			case 10:
			case 11:
			case -2:
			case 17:
			case 19:
			case 20:
			case 21:
			case 22:
				pos[0] = cursor[0];
				return;
			case 6:
			case 7:
			case 8:
			case 9:
				DiagramBlock head = placeBelow(left, 0, top, 0, cursor[0], normalizedOpcode(cursor[0]),
						this.labels[this.currentProgram][cursor[0]]);
				// A collapsed if is drawn as its head alone. analyzeBlock steps over each branch,
				// then any terminal, then the closing byte.
				if (collapsedBlocks[this.currentProgram][cursor[0]]) {
					advance(cursor);
					if (analyzeBlock(cursor, firstExtent, 1) == 61) {
						advance(cursor);
					}
					advance(cursor);
					if (analyzeBlock(cursor, secondExtent, 1) == 61) {
						advance(cursor);
					}
					advance(cursor);
					top += DiagramBlock.baseHeight;
				} else {
					// innerCursor measures both branches before they are drawn, while cursor stays
					// on the first branch for the recursive call.
					advance(cursor);
					innerCursor[0] = cursor[0];
					byte firstEnd;
					if ((firstEnd = analyzeBlock(innerCursor, firstExtent, 1)) == 61) {
						advance(innerCursor);
					}
					advance(innerCursor);

					byte secondEnd = analyzeBlock(innerCursor, secondExtent, 1);
					// maxExtent is the taller branch in rows; the shorter branch gets a vertical
					// filler so both reach the same bottom row.
					int maxExtent;
					if (secondExtent[2] > firstExtent[2]) {
						maxExtent = secondExtent[2];
					}
					else {
						maxExtent = firstExtent[2];
					}

					// Right side first: a filler firstExtent[0] columns wide, then a type-105
					// block one column past the first branch's left width, so the branch drawn
					// below it has room on its left.
					DiagramBlock.pendingShowYes = true;
					if (firstExtent[0] > 0) {
						DiagramBlock spacer = placeRight(left, 1, top, 0,
								980, (byte) 104, "");
						spacer.widthFactor = ((byte) firstExtent[0]);
						spacer.setSize(spacer.widthFactor * DiagramBlock.baseWidth,
								spacer.getHeight());
					}

					placeRight(left, firstExtent[0] + 1, top, 0,
							cursor[0], (byte) 105, "");

					layoutBlocks(left + (firstExtent[0] + 1) * DiagramBlock.baseWidth, top
							+ DiagramBlock.baseHeight, cursor);
					// A first branch that ends in a terminal draws nothing towards the join.
					// Otherwise a filler pads it down to maxExtent rows, and if the second branch
					// also reaches its 11, a type-102 block and a leftward filler lead back
					// towards the head's column.
					if (firstEnd == 61) {
						advance(cursor);
					} else {
						topLink = lastBlock;
						if (maxExtent - firstExtent[2] > 0) {
							topLink = placeBelow(left, 1 + firstExtent[0]
									+ firstExtent[3], top, firstExtent[2] + 1,
									cursor[0], (byte) 101, "");
							topLink.heightFactor = ((byte) (maxExtent - firstExtent[2]));
							topLink.setSize(topLink.getWidth(),
									topLink.heightFactor
											* DiagramBlock.baseHeight);
						}

						if (secondEnd == 11) {
							topLink = placeBelow(left, 1 + firstExtent[0]
									+ firstExtent[3], top, maxExtent + 1,
									cursor[0], (byte) 102, "");

							if (firstExtent[0] + firstExtent[3] > 0) {
								topLink = placeLeft(left, 1, top,
										maxExtent + 1, 980, (byte) 104,
										"");
								topLink.widthFactor = ((byte) (firstExtent[0] + firstExtent[3]));

								topLink.setSize(topLink.widthFactor
										* DiagramBlock.baseWidth,
										topLink.getHeight());
							}
						}
					}

					// In both cases the cursor is on the 10 that closes the first branch; this
					// steps over it.
					advance(cursor);

					DiagramBlock.pendingShowNo = true;

					// Left side: lastBlock goes back to the head, so the filler and the type-103
					// block chain leftward from it; the second branch is then drawn one column
					// left of its own right width.
					lastBlock = head;
					if (secondExtent[1] > 0) {
						DiagramBlock spacer2 = placeLeft(left, -secondExtent[1], top,
								0, 980, (byte) 104, "");
						spacer2.widthFactor = ((byte) secondExtent[1]);

						spacer2.setSize(spacer2.widthFactor
								* DiagramBlock.baseWidth,
								spacer2.getHeight());
					}

					placeLeft(left, -1 - secondExtent[1], top, 0,
							cursor[0], (byte) 103, "");
					layoutBlocks(left - (secondExtent[1] + 1) * DiagramBlock.baseWidth, top
							+ DiagramBlock.baseHeight, cursor);
					if (secondEnd == 61) {
						advance(cursor);
					} else {
						if (maxExtent - secondExtent[2] > 0) {
							DiagramBlock spacer3 = placeBelow(left, -1 - secondExtent[1] + secondExtent[3],
									top, secondExtent[2] + 1, cursor[0],
									(byte) 101,
									"");
							spacer3.heightFactor = ((byte) (maxExtent - secondExtent[2]));

							spacer3.setSize(spacer3.getWidth(),
									spacer3.heightFactor
											* DiagramBlock.baseHeight);
						}

						if (firstEnd == 10) {
							bottomLink = placeBelow(left, -1 - secondExtent[1] + secondExtent[3],
									top, maxExtent + 1, cursor[0],
									(byte) 100, "");
							if (secondExtent[1] - secondExtent[3] > 0) {
								bottomLink = placeRight(left, -secondExtent[1] + secondExtent[3], top,
										maxExtent + 1, 980, (byte) 104,
										"");
								bottomLink.widthFactor = ((byte) (secondExtent[1] - secondExtent[3]));
								bottomLink.setSize(
										bottomLink.widthFactor
												* DiagramBlock.baseWidth,
										bottomLink.getHeight());
							}
						}
					}

					// Both branches are drawn. The rows below the head are the taller branch plus
					// one for the bottom links.
					top += (maxExtent + 1) * DiagramBlock.baseHeight;
					// Both branches reach their joins. A type-109 block under the head links
					// topLink on its right and bottomLink on its left, and it becomes the block
					// the next instruction hangs from.
					if ((secondEnd == 11) && (firstEnd == 10)) {
						advance(cursor);
						lastBlock = placeBlock(left, 0, top, 0,
								cursor[0], (byte) 109, "");
						lastBlock.setRight(topLink);
						lastBlock.setLeft(bottomLink);
						top += DiagramBlock.baseHeight;
					}
					else
					{
						// Only the second branch continues, so the following instructions go in
						// its column and left moves there; lastBlock is already on that path.
						if ((secondEnd == 11) && (firstEnd == 61)) {
							left -= (1 + secondExtent[1] - secondExtent[3])
									* DiagramBlock.baseWidth;
							advance(cursor);
						} else if ((secondEnd == 61) && (firstEnd == 10)) {
							advance(cursor);
							lastBlock = topLink;
							left += (1 + firstExtent[0] + firstExtent[3])
									* DiagramBlock.baseWidth;
						}
						else {
							// Both branches terminate, so this sequence ends here with pos[0] on
							// the second branch's 11.
							pos[0] = cursor[0];
							return;
						}
					}
				}
				break;
			// Loops 12 to 16: the body is drawn in the head's column, then a ring of links runs
			// round its left side back to the head, and an exit runs down its right side.
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
				head = placeBelow(left, 0, top, 0, cursor[0], normalizedOpcode(cursor[0]),
						this.labels[this.currentProgram][cursor[0]]);

				if (collapsedBlocks[this.currentProgram][cursor[0]]) {
					advance(cursor);
					analyzeBlock(cursor, firstExtent, 1);
					advance(cursor);
					top += DiagramBlock.baseHeight;
				} else {
					advance(cursor);
					innerCursor[0] = cursor[0];
					analyzeBlock(innerCursor, firstExtent, 1);
					// The body is drawn one row down in the same column; the cursor comes back on
					// its closing 17.
					layoutBlocks(left, top + DiagramBlock.baseHeight, cursor);
					// The return ring: a type-102 block under the body's exit column, a leftward
					// filler, the type-100 corner one column left of the body, a vertical filler
					// going up, the type-103 top corner, then a filler back to the head, whose
					// setLeft closes the ring.
					placeBelow(left, firstExtent[3], top, firstExtent[2] + 1,
							cursor[0], (byte) 102, "");
					if (firstExtent[3] + firstExtent[0] > 0) {
						DiagramBlock spacer = placeLeft(left, -firstExtent[0],
								top, firstExtent[2] + 1, 980,
								(byte) 104, "");
						spacer.widthFactor = ((byte) (firstExtent[3] + firstExtent[0]));
						spacer.setSize(spacer.widthFactor
								* DiagramBlock.baseWidth, spacer.getHeight());
					}
					placeLeft(left, -firstExtent[0] - 1, top, firstExtent[2]
							+ 1, 980, (byte) 100, "");
					if (firstExtent[2] > 0) {
						DiagramBlock spacer2 = placeAbove(left, -firstExtent[0]
								- 1, top, 1, 980, (byte) 101, "");
						spacer2.heightFactor = ((byte) firstExtent[2]);
						spacer2.setSize(spacer2.getWidth(),
								spacer2.heightFactor
										* DiagramBlock.baseHeight);
					}
					placeAbove(left, -firstExtent[0] - 1, top, 0, 980, (byte) 103, "");

					if (firstExtent[0] > 0) {
						DiagramBlock spacer3 = placeRight(left,
								-firstExtent[0], top, 0, 980,
								(byte) 104, "");
						spacer3.widthFactor = ((byte) firstExtent[0]);
						spacer3.setSize(spacer3.widthFactor
								* DiagramBlock.baseWidth, spacer3.getHeight());
					}

					head.setLeft(lastBlock);

					advance(cursor);

					// Exit path, with pendingShowExit raised for the next reused block: a row to
					// the right of the head leads to a type-105 block one column past the body's
					// right width, indexed at the instruction after the 17, and a vertical filler
					// drops from it to the row below the loop.
					DiagramBlock.pendingShowExit = true;

					lastBlock = head;
					if (firstExtent[1] > 0) {
						DiagramBlock spacer4 = placeRight(left,
								1, top, 0, 980,
								(byte) 104, "");
						spacer4.widthFactor = ((byte) firstExtent[1]);
						spacer4.setSize(spacer4.widthFactor
								* DiagramBlock.baseWidth, spacer4.getHeight());
					}

					placeRight(left, firstExtent[1] + 1, top, 0,
							cursor[0], (byte) 105, "");

					if (firstExtent[2] + 1 > 0) {
						DiagramBlock spacer5 = placeBelow(left, firstExtent[1] + 1, top, 1,
								cursor[0], (byte) 101,
								"");
						spacer5.heightFactor = ((byte) (firstExtent[2] + 1));

						spacer5.setSize(spacer5.getWidth(),
								spacer5.heightFactor
										* DiagramBlock.baseHeight);
					}

					// The following instructions continue under the exit column, two rows below
					// the body. Example: a body of 3 rows with right width 1 moves top down 5 rows
					// and left 2 columns.
					left += (firstExtent[1] + 1) * DiagramBlock.baseWidth;
					top += (firstExtent[2] + 2) * DiagramBlock.baseHeight;
				}

				break;
			// Do-until 18: the body comes first under the head, and the closing condition is drawn
			// below it, labelled only for 19 to 21. A return ring on the left links it back to the
			// head, and the flow continues under the condition.
			case 18:
				head = placeBelow(left, 0, top, 0, cursor[0], normalizedOpcode(cursor[0]), "");
				if (collapsedBlocks[this.currentProgram][cursor[0]]) {
					advance(cursor);
					analyzeBlock(cursor, firstExtent, 1);
					advance(cursor);
					top += DiagramBlock.baseHeight;
				} else {
					advance(cursor);
					innerCursor[0] = cursor[0];
					analyzeBlock(innerCursor, firstExtent, 1);

					layoutBlocks(left, top + DiagramBlock.baseHeight, cursor);

					if ((this.opcodes[this.currentProgram][cursor[0]] != 19)
							&& (this.opcodes[this.currentProgram][cursor[0]] != 20)
							&& (this.opcodes[this.currentProgram][cursor[0]] != 21))
					{
						topLink = placeBelow(left, firstExtent[3], top,
								firstExtent[2] + 1, cursor[0], normalizedOpcode(cursor[0]),
								"");
					}
					else {
						topLink = placeBelow(left, firstExtent[3], top,
								firstExtent[2] + 1, cursor[0], normalizedOpcode(cursor[0]),
								this.labels[this.currentProgram][cursor[0]]);
					}

					if (firstExtent[3] + firstExtent[0] > 0) {
						DiagramBlock spacer = placeLeft(left, -firstExtent[0],
								top, firstExtent[2] + 1, 980,
								(byte) 104, "");
						spacer.widthFactor = ((byte) (firstExtent[3] + firstExtent[0]));
						spacer.setSize(spacer.widthFactor
								* DiagramBlock.baseWidth, spacer.getHeight());
					}

					placeLeft(left, -firstExtent[0] - 1, top, firstExtent[2] + 1,
							980, (byte) 100, "");

					if (firstExtent[2] > 0) {
						DiagramBlock spacer2 = placeAbove(left, -firstExtent[0] - 1,
								top, 1, 980, (byte) 101, "");
						spacer2.heightFactor = ((byte) firstExtent[2]);
						spacer2.setSize(spacer2.getWidth(),
								spacer2.heightFactor
										* DiagramBlock.baseHeight);
					}

					placeAbove(left, -firstExtent[0] - 1, top, 0, 980, (byte) 103, "");

					if (firstExtent[0] > 0) {
						DiagramBlock spacer3 = placeRight(left, -firstExtent[0], top, 0,
								980, (byte) 104, "");
						spacer3.widthFactor = ((byte) firstExtent[0]);
						spacer3.setSize(spacer3.widthFactor
								* DiagramBlock.baseWidth, spacer3.getHeight());
					}

					head.setLeft(lastBlock);

					// The closing condition becomes the block the next instruction hangs from,
					// shifted by the body's exit offset.
					lastBlock = topLink;

					left += firstExtent[3] * DiagramBlock.baseWidth;
					top += (firstExtent[2] + 2) * DiagramBlock.baseHeight;

					advance(cursor);
				}

				break;
			// 23 and 24 end a path: the block is placed, and nothing after it in this sequence is
			// drawn.
			case 23:
			case 24:
				placeBelow(left, 0, top, 0, cursor[0], normalizedOpcode(cursor[0]), "");
				pos[0] = cursor[0];
				return;
			// 60 to 71 end a path too, and 50 to 59 are drawn and the walk goes on. Any other
			// opcode ends the walk without moving pos[0].
			default:
				if ((this.opcodes[this.currentProgram][cursor[0]] >= 60)
						&& (this.opcodes[this.currentProgram][cursor[0]] <= 71)) {
					placeBelow(left, 0, top, 0, cursor[0], normalizedOpcode(cursor[0]),
							this.labels[this.currentProgram][cursor[0]]);
					pos[0] = cursor[0];
					return;
				}
				if ((this.opcodes[this.currentProgram][cursor[0]] < 50)
						|| (this.opcodes[this.currentProgram][cursor[0]] > 59)) {
					return;
				}
				placeBelow(left, 0, top, 0, cursor[0], normalizedOpcode(cursor[0]),
						this.labels[this.currentProgram][cursor[0]]);
				pos[0] = cursor[0];
				top += DiagramBlock.baseHeight;
				advance(cursor);
			}
		}
	}

	/**
	 * Validates the current program and, only if it passes, rebuilds the whole diagram; otherwise
	 * it returns false and leaves the panel unchanged. Bytes 0 and 1 must hold 82 and -3, the walk
	 * from byte 2 must end on the -2 marker or a terminal, and the 50 to 59 and 61 to 70 opcodes
	 * must match up.
	 */
	public final boolean loadProgram() {
		int[] extent = new int[4];
		int[] cursor = new int[1];

		if ((this.opcodes[this.currentProgram][0] != 82)
				|| (this.opcodes[this.currentProgram][1] != -3)) {
			return false;
		}

		for (int n = 0; n < 50; n++) {
			usedVariables[n] = false;
		}
		cursor[0] = 2;
		byte end;
		if (((end = analyzeBlock(cursor, extent, 0)) != -2)
				&& (end != 61)) {
			return false;
		}
		// Each opcode 50 + n may appear at most once, and if it is absent no opcode 61 + n may
		// appear. For n = 3 that means at most one 53, and no 64 without a 53.
		for (int n = 0; n <= 9; n++) {
			cursor[0] = 2;
			int count = 0;
			while (cursor[0] < 980) {
				if (this.opcodes[this.currentProgram][cursor[0]] == 50 + n) {
					count++;
				}
				advance(cursor);
			}
			if (count > 1) {
				return false;
			}
			if (count == 0) {
				cursor[0] = 2;
				while (cursor[0] < 980) {
					if (this.opcodes[this.currentProgram][cursor[0]] == n + 61) {
						return false;
					}
					advance(cursor);
				}
			}
		}

		// Every current block goes to the spare pool with its neighbour links cleared, so
		// placeBlock can reuse it. Labels are removed, and decrementing n keeps the loop on the
		// component that moved into the freed slot.
		for (int n = 0; n < getComponentCount(); n++) {
			Component comp;
			if ((comp = getComponents()[n]) instanceof DiagramBlock) {
				this.spareBlocks.add((DiagramBlock) comp);

				((DiagramBlock) comp).topNeighbor = null;
				((DiagramBlock) comp).rightNeighbor = null;
				((DiagramBlock) comp).bottomNeighbor = null;
				((DiagramBlock) comp).leftNeighbor = null;
			} else if ((comp instanceof TextLabel)) {
				remove(comp);
				n--;
			}
		}

		for (TextLabel label : (List<TextLabel>) commentLabels) {
			add(label);
		}

		if (MemoryView.variables != null) {
			MemoryView.variables.showRegisters();
		}

		cursor[0] = 2;
		// The start block takes index 1 and type -3, the header's second byte, and layout starts
		// one row below it at byte 2.
		this.lastBlock = (this.startBlock = placeBlock(offsetX, 0, offsetY, 0, 1, (byte) -3,
				Language.translate("Inicio")));
		layoutBlocks(offsetX, offsetY + DiagramBlock.baseHeight, cursor);
		// Only a program that ends on -2 gets an end block, placed below the last row in the
		// column of the final exit shift; a program that ends in a terminal gets none.
		if (end == -2) {
			placeBelow(offsetX, extent[3], offsetY, 1 + extent[2],
					cursor[0], (byte) -2,
					Language.translate("Fin"));
		}

		// Spare blocks that were not reused stand for instructions no longer in the program and
		// are removed from the panel.
		while (this.spareBlocks.size() > 0) {
			Component comp = (Component) this.spareBlocks.get(0);
			this.spareBlocks.remove(comp);
			remove(comp);
		}
		while (cursor[0] < 980) {
			this.codeLength = (cursor[0] + 1);
			advance(cursor);
		}
		repaint();

		BlockGenerator.updateTitle();

		return true;
	}

	/**
	 * Walks from byte 2 to the -2 marker and stops at the first opcode 2 whose seven-bit count,
	 * read as in instructionLength, is above 20. That instruction becomes the only selection and
	 * true is returned; if there is no such instruction it returns false and changes nothing.
	 */
	public final boolean findEndMark(int index) {
		cursorIndex[0] = 2;
		while (opcodeAt(cursorIndex[0]) != -2) {
			if (opcodeAt(cursorIndex[0]) == 2) {
				int operand = opcodeAt(cursorIndex[0] + 1) & 0x3F;
				if ((opcodeAt(cursorIndex[0] + 1) & 0x80) != 0) {
					operand |= 64;
				}
				if (operand > 20) {
					DiagramBlock.selectionStart = cursorIndex[0];
					DiagramBlock.selectionEnd = cursorIndex[0];
					resetLayout();
					return true;
				}
			}
			advance(cursorIndex);
		}

		return false;
	}

	/**
	 * Reports whether the toolbar allows the opcode. 16 depends on forTool alone. Other opcodes
	 * are folded (90 to 4, 50-59 to 50, 60-71 to 61) and looked up in five tool menus in order;
	 * the first menu item with that index decides, and both it and its tool must be enabled. An
	 * opcode found in no menu is allowed.
	 */
	private static boolean isOpcodeEnabled(byte opcode) {
		if (opcode == 16)
			return EditorLayout.forTool.isEnabled();
		if (opcode == 90) {
			opcode = 4;
		}
		if ((opcode >= 50) && (opcode <= 59)) {
			opcode = 50;
		} else if ((opcode >= 60) && (opcode <= 71)) {
			opcode = 61;
		}
		for (int n = 0; n < EditorLayout.actionTool.menu
				.getItemCount(); n++)
			if (EditorLayout.actionTool.menu
					.getItem(n).index == opcode) {
				if ((EditorLayout.actionTool.menu
						.getItem(n).isEnabled())
						&& (EditorLayout.actionTool.isEnabled()))
					return true;
				return false;
			}
		for (int n = 0; n < EditorLayout.conditionTool.menu
				.getItemCount(); n++)
			if (EditorLayout.conditionTool.menu
					.getItem(n).index == opcode) {
				if ((EditorLayout.conditionTool.menu
						.getItem(n).isEnabled())
						&& (EditorLayout.conditionTool.isEnabled()))
					return true;
				return false;
			}
		for (int n = 0; n < EditorLayout.whileTool.menu
				.getItemCount(); n++)
			if (EditorLayout.whileTool.menu.getItem(n).index == opcode) {
				if ((EditorLayout.whileTool.menu.getItem(n).isEnabled())
						&& (EditorLayout.whileTool.isEnabled()))
					return true;
				return false;
			}
		for (int n = 0; n < EditorLayout.doUntilTool.menu
				.getItemCount(); n++)
			if (EditorLayout.doUntilTool.menu
					.getItem(n).index == opcode) {
				if ((EditorLayout.doUntilTool.menu
						.getItem(n).isEnabled())
						&& (EditorLayout.doUntilTool.isEnabled()))
					return true;
				return false;
			}
		for (int n = 0; n < EditorLayout.flowTool.menu
				.getItemCount(); n++)
			if (EditorLayout.flowTool.menu.getItem(n).index == opcode) {
				if ((EditorLayout.flowTool.menu.getItem(n).isEnabled())
						&& (EditorLayout.flowTool.isEnabled()))
					return true;
				return false;
			}
		return true;
	}

	/**
	 * Opens the edit dialog for the instruction at index, if its tool is enabled; opcode 110 with
	 * a nonzero low nibble in its third byte is checked as 111. The instruction becomes the only
	 * selection before the dialog opens. Opcodes with no case below, such as 9, 15, 18 and 22,
	 * open nothing.
	 */
	private void configureAt(int index) {

		if ((opcodeAt(index) == 110) && ((opcodeAt(index + 2) & 0xF) != 0)) {
			if (!isOpcodeEnabled((byte) 111)) {
				return;
			}
		}
		else if (!isOpcodeEnabled(opcodeAt(index))) {
			return;
		}

		DiagramBlock.selectionStart = index;
		DiagramBlock.selectionEnd = index;
		resetLayout();

		switch (opcodeAt(index)) {
		case -123:
			ReadVariableDialog.editAt(index);
			break;
		case -120:
			PencilDialog.editAt(index);
			break;
		case -122:
			PrintTextDialog.editAt(index);
			break;
		case 1:
			LightsDialog.editAt(index);
			break;
		case 2:
			SoundDialog.editAt(index);
			break;
		case 3:
			TractionDialog.editAt(index);
			break;
		case 5:
			MathOperationDialog.editAt(index);
			break;
		case 4:
		case 90:
			DelayDialog.editAt(index);
			break;
		case 12:
		case 19:
		case 6:
			ComparisonDialog.editAt(index);
			break;
		case 13:
		case 20:
		case 7:
			LineSensorDialog.editAt(index);
			break;
		case 14:
		case 21:
		case 8:
			ObstacleSensorDialog.editAt(index);
			break;
		case 16:
			ForLoopDialog.editAt(index);
			break;
		case 110:
			MemoryDialog.editAt(index);
			break;
		case 92:
			FormulaDialog.editAt(index);
			break;
		default:
			if ((opcodeAt(index) >= 50) && (opcodeAt(index) <= 59)) {
				LabelDialog.editAt(index);
			} else if ((opcodeAt(index) >= 60) && (opcodeAt(index) <= 71))
				LabelDialog.editAt(index);
		}
	}

	/**
	 * Recomputes wire state for the whole diagram. Every block saves its wires in one pass before
	 * any block emits in a second pass, and then the chain repaints the blocks whose state
	 * changed.
	 */
	public final void refreshAll() {
		for (int n = 0; n < getComponentCount(); n++) {
			Component comp;
			if ((comp = getComponents()[n]) instanceof DiagramBlock) {
				((DiagramBlock) comp).saveWires();
			}

		}

		for (int n = 0; n < getComponentCount(); n++) {
			Component comp;
			if ((comp = getComponents()[n]) instanceof DiagramBlock) {
				((DiagramBlock) comp).emitPower();
			}

		}

		startBlock.clearLayoutFlags();
		this.startBlock.repaintChainIfChanged();
	}

	/**
	 * Runs the same saving pass as refreshAll, without the emit pass, and then invalidates the
	 * chain.
	 */
	public final void resetComponents() {
		for (int n = 0; n < getComponentCount(); n++) {
			Component comp;
			if ((comp = getComponents()[n]) instanceof DiagramBlock) {
				((DiagramBlock) comp).saveWires();
			}
		}

		resetLayout();
	}

	public final void refreshBlocks() {
		for (int n = 0; n < getComponentCount(); n++) {
			Component comp;
			if ((comp = getComponents()[n]) instanceof DiagramBlock) {
				((DiagramBlock) comp).updateImage();
			}
		}
	}

	/**
	 * Reloads the current program. If it fails validation, this steps back one program slot (never
	 * below 0), reports the new index to Principal, clears the selection and loads that program.
	 * The code is regenerated in both cases, and every edit in mouseReleased ends here.
	 */
	public final void previousProgram() {
		if (!loadProgram()) {
			if (currentProgram > 0) {
				currentProgram--;
			}
			Principal.setMaxIndex(currentProgram);
			DiagramBlock.selectionStart = -1;
			DiagramBlock.selectionEnd = -1;
			loadProgram();
		}
		BlockGenerator.generateCode();
	}

	/**
	 * Draws, in order: the background scaled to cover the canvas and centred, the logo in the
	 * lower left, the overlay image in the lower right, a centred translucent text, and the serial
	 * line when it is switched on. Child components are painted last, so the blocks sit above
	 * everything else.
	 */
	@Override
	public final void paint(Graphics graphics) {
		Graphics2D g2 = (Graphics2D) graphics;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		int bgWidth;
		int bgHeight;
		float scale;
		// Keeps the larger of the two ratios so the image covers both dimensions. Example: a
		// 1000x500 image on the 750x662 canvas gives ratios 0.75 and 1.324, so the image is drawn
		// 1324x662 starting at x = -287.
		if ((float) getHeight() / Principal.instance.secondBackgroundImage
				.getHeight() < (float) getWidth()
				/ Principal.instance.secondBackgroundImage
				.getWidth())
			scale = (float) getWidth()
			/ Principal.instance.secondBackgroundImage
			.getWidth();
		else {
			scale = (float) getHeight()
					/ Principal.instance.secondBackgroundImage
					.getHeight();
		}
		// Adding 0.5 rounds to the nearest pixel before truncation.
		bgWidth = (int) (Principal.instance.secondBackgroundImage
				.getWidth() * scale + 0.5D);
		bgHeight = (int) (Principal.instance.secondBackgroundImage
				.getHeight() * scale + 0.5D);

		g2.drawImage(Principal.instance.secondBackgroundImage,
				(getWidth() - bgWidth) / 2,
				(getHeight() - bgHeight) / 2, bgWidth, bgHeight, this);

		g2.drawImage(Principal.instance.logo, 10, getHeight()
				- Principal.instance.logo.getHeight(null) - 20,
				this);

		int overlayWidth = (int) (Principal.instance.overlayImage
				.getWidth(null) * this.imageScale);
		int overlayHeight = (int) (Principal.instance.overlayImage
				.getHeight(null) * this.imageScale);

		g2.drawImage(Principal.instance.overlayImage, getWidth()
				- overlayWidth, getHeight() - overlayHeight,
				overlayWidth, overlayHeight, this);

		// The font size starts at 120 and drops until the text fits within the width minus 10
		// pixels, and it stops at 8 regardless of width.
		String text = "";
		int size = 121;
		FontMetrics fontMetrics;
		do {
			size--;
			g2.setFont(new Font("Tahoma Bold", Font.BOLD, size));
			fontMetrics = g2.getFontMetrics(g2.getFont());
		} while ((size != 8) && (fontMetrics.stringWidth(text) >= getWidth() - 10));

		// A light background tint gets dark text and a dark tint gets light text, both at alpha 32
		// out of 255.
		if (ThemeDialog.isLightColor(ThemeDialog.backgroundTint))
		g2.setColor(new Color(0, 0, 0, 32));
		else {
			g2.setColor(new Color(255, 255, 255, 32));
		}
		g2.drawString(text, (getWidth() - fontMetrics.stringWidth(text))
				/ 2, (getHeight() + fontMetrics.getHeight()) / 2);
		if (this.showSerial) {
			if (ThemeDialog.isLightColor(ThemeDialog.backgroundTint))
			g2.setColor(Color.BLACK);
			else {
				g2.setColor(Color.WHITE);
			}
			g2.setFont(new Font(g2.getFont().getFontName(), Font.BOLD, 16));

			String serial = "S/N: ";
			// Collects the letters and digits among bytes 3 to 13 of BlockGenerator.dataBuffer and
			// skips every other byte.
			for (int n = 2; n < 13; n++) {
				if (Character.isLetterOrDigit((char) BlockGenerator.dataBuffer[(n + 1)])) {
					serial = new StringBuilder(String.valueOf(serial)).append((char) BlockGenerator.dataBuffer[(n + 1)]).toString();
				}
			}
			g2.drawString(serial, 20 + Principal.instance.logo
					.getWidth(null), getHeight() - 20);
		}

		paintComponents(g2);
	}

	/**
	 * Toggles the serial line when the click lands inside the logo's rectangle, which paint draws
	 * at x 10 with its bottom edge 20 pixels above the canvas bottom.
	 */
	@Override
	public final void mouseClicked(MouseEvent event) {
		int top = getHeight() - Principal.instance.logo.getHeight(null)
				- 20;
		if ((event.getX() >= 10) && (event.getY() >= top)
				&& (event.getX() <= 10
				+ Principal.instance.logo.getWidth(null))
				&& (event.getY() <= getHeight() - 20)) {
			this.showSerial = (!this.showSerial);
			repaint();
		}
	}

	@Override
	public final void mouseEntered(MouseEvent event) {
	}

	@Override
	public final void mouseExited(MouseEvent event) {
	}

	/**
	 * Records what a following drag or release needs: the zoom and offsets for the zoom button,
	 * the press point, the press time and the drag count. In copy or cut mode a press on a block
	 * selects it and widens the selection to whole compound blocks; a press on a comment label
	 * calls EditorLayout.addFrame before the label can change.
	 */
	@Override
	public final void mousePressed(MouseEvent event) {
		startZoom = DiagramBlock.scale;
		startOffsetX = offsetX;
		startOffsetY = offsetY;

		dragX = event.getX();
		dragY = event.getY();
		this.pressTime = System.currentTimeMillis();
		this.dragCount = 0;

		// 980 and -1 mark an empty selection, since selectionStart is then above selectionEnd.
		DiagramBlock.selectionStart = 980;
		DiagramBlock.selectionEnd = -1;

		if (((EditorLayout.selectedToolMode == -125) || (EditorLayout.selectedToolMode == -126))
				&& ((event.getSource() instanceof DiagramBlock))) {
			// Event coordinates are relative to the block, so its position is added to get canvas
			// coordinates for the selection rectangle.
			dragX += ((DiagramBlock) event.getSource()).getX();
			dragY += ((DiagramBlock) event.getSource()).getY();

			DiagramBlock.selectionStart = ((DiagramBlock) event.getSource()).index;
			DiagramBlock.selectionEnd = ((DiagramBlock) event.getSource()).index;
			computeProgramEnd();
			resetLayout();
		} else if ((event.getSource() instanceof TextLabel)) {
			EditorLayout.addFrame();
		}
	}

	/**
	 * Finishes a gesture. In copy or cut mode a non-empty selection is copied, and cut also
	 * deletes it and reloads. Otherwise a short release counts as a click and is handled by tool
	 * mode and source: placing a comment, editing or deleting a comment label, websiteLabel, the
	 * stop and split buttons, and on blocks collapsing, the context menu, inserting, copying,
	 * cutting, pasting or editing.
	 */
	@Override
	public final void mouseReleased(MouseEvent event) {
		remove(selectionRect);
		if (((EditorLayout.selectedToolMode == -125) || (EditorLayout.selectedToolMode == -126))
				&& (DiagramBlock.selectionEnd != -1)) {
			if (EditorLayout.selectedToolMode == -125) {
				copySelection();
				Principal.instance.updateCursor();
			} else {
				EditorLayout.addFrame();
				copySelection();
				// Removes bytes one at a time at selectionStart. Each removal shifts the rest
				// down, so selectionEnd is decremented to keep pointing at the last instruction's
				// first byte, which deleteInstruction then removes whole. Example: start 10 and
				// end 16 remove six bytes, then the instruction now at 10.
				while (DiagramBlock.selectionStart < DiagramBlock.selectionEnd) {
					EditorLayout.removeByte(DiagramBlock.selectionStart);
					DiagramBlock.selectionEnd -= 1;
				}
				EditorLayout.deleteInstruction(DiagramBlock.selectionStart);
				Principal.instance.updateCursor();

				DiagramBlock.selectionStart = -1;
				DiagramBlock.selectionEnd = -1;

				previousProgram();
				BlockGenerator.updateTitle();
			}
		} else {
			long elapsed;
			// A click must be released within 300 ms and after fewer than 10 drag events; longer
			// gestures were pans, zooms or label moves and only get the final repaint.
			if (((elapsed = System.currentTimeMillis() - this.pressTime) < 300L)
					&& (this.dragCount < 10)) {
				int handled = 0;
				int failed = 0;
				if (EditorLayout.selectedToolMode == -121) {
					TextLabel label;
					if ((label = CommentDialog.showComment(null)) != null) {
						if (!(event.getSource() instanceof TextLabel)) {
							EditorLayout.addFrame();
						}
						// The label goes first in the list, and its position is stored in unscaled
						// diagram units relative to the offsets. Example: a click at canvas x 423
						// with offsetX 323 at scale 2 gives labelX 50.
						commentLabels.add(0, label);
						if (event.getSource() != this) {
							label.setLabelX((int) ((((JComponent) event.getSource()).getX()
									+ event.getX() - offsetX) / DiagramBlock.scale));
							label.setLabelY((int) ((((JComponent) event.getSource()).getY()
									+ event.getY() - offsetY) / DiagramBlock.scale));
						} else {
							label.setLabelX((int) ((event.getX() - offsetX) / DiagramBlock.scale));
							label.setLabelY((int) ((event.getY() - offsetY) / DiagramBlock.scale));
						}

						label.addMouseListener(this);
						label.addMouseMotionListener(this);
						this.add(label);

						// Z-order 0 puts the label in front of every block.
						this.setComponentZOrder(label, 0);
						this.repaint();
					}
					EditorLayout.selectedToolMode = 0;
					Principal.instance
							.setCursor(Cursor
									.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				} else if ((event.getSource() instanceof TextLabel)) {
					if (EditorLayout.commentButton.isEnabled()) {
						// getButton returns 1, 2 or 3, so & 2 matches the middle and right buttons
						// and & 1 the left and right ones; because & 2 is tested first, right
						// clicks take the delete or menu branch.
						if ((event.getButton() & 2) != 0) {
							((TextLabel) event.getSource())
							.setVisible(false);
							commentLabels.remove(event.getSource());
							this.remove((TextLabel) event
									.getSource());
						} else {
							CommentDialog.showComment(
									(TextLabel) event
									.getSource())
									.refresh();
						}
						this.repaint();
					}
				} else {
					if (event.getSource() == this.websiteLabel) {
						Desktop desktop = Desktop.getDesktop();
						try {
							desktop.browse(new URI(
									"http://www.robotlab.example"));
						} catch (Exception ex) {
						}
					}
					if (event.getSource() == null) {
						((SerialDialog) null).showDialog();

					}

					if (event.getSource() == this.stopButton) {
						Game.instance.stopSimulation();
					}
					if (event.getSource() == this.splitButton) {
						if (!this.splitButton.isEnabled()) {
							repaint();
							return;
						}
						Principal.instance.frame
								.setBounds(
										EditorLayout.maximumWindowBounds.x,
										EditorLayout.maximumWindowBounds.y,
										EditorLayout.maximumWindowBounds.width / 2,
										EditorLayout.maximumWindowBounds.height);
						Game.requestShow();
						Game.instance.frame
								.setBounds(
										EditorLayout.maximumWindowBounds.x
										+ EditorLayout.maximumWindowBounds.width
										/ 2,
										EditorLayout.maximumWindowBounds.y,
										EditorLayout.maximumWindowBounds.width / 2,
										EditorLayout.maximumWindowBounds.height);
					}

					// Block clicks act only while no simulation thread is running.
					if ((Game.mainRobot == null)
							|| (Game.mainRobot.simThread == null)) {
						if ((event.getSource() instanceof DiagramBlock)) {
							int hovered = DiagramBlock.hoveredIndex;

							boolean isHover;
							// When bit 0x40 of the block's wires is set, the click flips the
							// collapse flag of the hovered index and reloads at once, skipping the
							// tool handling.
							if ((isHover = (((DiagramBlock) event.getSource()).wires & 0x40) != 0)) {
								collapsedBlocks[this.currentProgram][hovered] = (!collapsedBlocks[this.currentProgram][hovered]);
								this.loadProgram();
								repaint();
								return;
							}
							// A right click with no tool selects the block and its compound
							// extent, then opens the context menu at the click, with its cut and
							// copy items enabled as the toolbar buttons are.
							if ((event.getButton() & 2) != 0) {
								if (EditorLayout.selectedToolMode == 0) {
									DiagramBlock.selectionStart = ((DiagramBlock) event
											.getSource()).index;
									DiagramBlock.selectionEnd = ((DiagramBlock) event
											.getSource()).index;
									this.computeProgramEnd();
									resetLayout();

									this.contextMenu
									.setItemLabel(
											Language.translate("Eliminar"),
											0);
									this.contextMenu
									.setItemLabel(
											Language.translate("Cortar"),
											1);
									this.contextMenu
									.setItemLabel(
											Language.translate("Copiar"),
											2);
									this.contextMenu
									.setBorderColor(ThemeDialog.thumbnailTint);

									this.contextMenu
									.getItem(1)
									.setEnabled(
											EditorLayout.cutButton
											.isEnabled());

									this.contextMenu
									.getItem(2)
									.setEnabled(
											EditorLayout.copyButton
											.isEnabled());
									this.contextMenu
									.show(event
											.getComponent(),
											event.getX(),
											event.getY());

									repaint();
									return;
								}
							} else if (((event.getButton() & 1) != 0) && (hovered < 980)) {
								if (EditorLayout.selectedToolMode == 1) {
									LightsDialog.insertAt(hovered);
								} else if (EditorLayout.selectedToolMode == 2) {
									SoundDialog.insertAt(hovered);
								} else if (EditorLayout.selectedToolMode == 3) {
									TractionDialog
									.insertAt(hovered);
								} else if (EditorLayout.selectedToolMode == 5) {
									MathOperationDialog
									.insertAt(hovered);
								} else if (EditorLayout.selectedToolMode == 92) {
									FormulaDialog.insertAt(hovered);
								} else if (EditorLayout.selectedToolMode == 4) {
									DelayDialog.insertAt(hovered);
								} else if (EditorLayout.selectedToolMode == 25) {
									EditorLayout.addFrame();
									EditorLayout.insertByte(
											hovered, (byte) 25);

									labels[this.currentProgram][hovered] = "";

									DiagramBlock.selectionStart = hovered;
									DiagramBlock.selectionEnd = hovered;
								} else if (EditorLayout.selectedToolMode == 110) {
									MemoryDialog.insertAt(hovered,
											false);
								} else if (EditorLayout.selectedToolMode == 111) {
									MemoryDialog.insertAt(hovered,
											true);
								} else if (EditorLayout.selectedToolMode == -123) {
									ReadVariableDialog
									.insertAt(hovered);
								} else if (EditorLayout.selectedToolMode == -122) {
									PrintTextDialog
									.insertAt(hovered);
								} else if (EditorLayout.selectedToolMode == -120) {
									PencilDialog
									.insertAt(hovered);
								} else if (EditorLayout.selectedToolMode == 6) {
									// The dialog inserts a comparison at hovered, which is then
									// retyped as an if head. Inserting 11 and then 10 at the same
									// spot six bytes on, where the head ends, leaves the empty
									// branches' closing bytes in the order 10, 11.
									if (ComparisonDialog
											.insertAt(hovered)) {
										opcodes[this.currentProgram][hovered] = 6;

										EditorLayout
										.insertByte(
												hovered + 6,
												(byte) 11);

										EditorLayout
										.insertByte(
												hovered + 6,
												(byte) 10);
									}
								} else if (EditorLayout.selectedToolMode == 7) {
									// Same pattern for the line sensor, whose head is two bytes
									// long.
									if (LineSensorDialog
											.insertAt(hovered)) {
										opcodes[this.currentProgram][hovered] = 7;

										EditorLayout
										.insertByte(
												hovered + 2,
												(byte) 11);

										EditorLayout
										.insertByte(
												hovered + 2,
												(byte) 10);
									}
								} else if (EditorLayout.selectedToolMode == 8) {
									// Same pattern for the obstacle sensor, also with a two-byte
									// head.
									if (ObstacleSensorDialog
											.insertAt(hovered)) {
										opcodes[this.currentProgram][hovered] = 8;

										EditorLayout
										.insertByte(
												hovered + 2,
												(byte) 11);

										EditorLayout
										.insertByte(
												hovered + 2,
												(byte) 10);
									}
								} else if (EditorLayout.selectedToolMode == 9) {
									// The plain if needs no dialog: inserting 11, 10 and 9 at the
									// same spot yields 9, 10, 11, a one-byte head with two empty
									// branches.
									EditorLayout.addFrame();
									EditorLayout.insertByte(
											hovered, (byte) 11);

									EditorLayout.insertByte(
											hovered, (byte) 10);

									EditorLayout.insertByte(
											hovered, (byte) 9);

									labels[this.currentProgram][hovered] = "";

									DiagramBlock.selectionStart = hovered;
									DiagramBlock.selectionEnd = hovered;
								} else if (EditorLayout.selectedToolMode == 12) {
									// Loop heads get their closing 17 right after the head; the
									// comparison head is six bytes long.
									if (ComparisonDialog
											.insertAt(hovered)) {
										opcodes[this.currentProgram][hovered] = 12;

										EditorLayout
										.insertByte(
												hovered + 6,
												(byte) 17);
									}
								} else if (EditorLayout.selectedToolMode == 13) {
									if (LineSensorDialog
											.insertAt(hovered)) {
										opcodes[this.currentProgram][hovered] = 13;

										EditorLayout
										.insertByte(
												hovered + 2,
												(byte) 17);
									}
								} else if (EditorLayout.selectedToolMode == 14) {
									if (ObstacleSensorDialog
											.insertAt(hovered)) {
										opcodes[this.currentProgram][hovered] = 14;

										EditorLayout
										.insertByte(
												hovered + 2,
												(byte) 17);
									}
								} else if (EditorLayout.selectedToolMode == 15) {
									EditorLayout.addFrame();
									EditorLayout.insertByte(
											hovered, (byte) 17);

									EditorLayout.insertByte(
											hovered, (byte) 15);

									labels[this.currentProgram][hovered] = "";

									DiagramBlock.selectionStart = hovered;
									DiagramBlock.selectionEnd = hovered;
								} else if (EditorLayout.selectedToolMode == 16) {
									// The head inserted by ForLoopDialog is nine bytes long, so
									// its 17 goes at hovered + 9.
									if (ForLoopDialog
											.insertAt(hovered)) {
										EditorLayout
										.insertByte(
												hovered + 9,
												(byte) 17);
									}
								} else if (EditorLayout.selectedToolMode == 19) {
									// For do-until the dialog inserts the condition, which is
									// retyped as 19 to 21, and an 18 is inserted in front of it,
									// so the body between them starts empty.
									if (ComparisonDialog
											.insertAt(hovered)) {
										opcodes[this.currentProgram][hovered] = 19;

										EditorLayout
										.insertByte(
												hovered,
												(byte) 18);
									}
								} else if (EditorLayout.selectedToolMode == 20) {
									if (LineSensorDialog
											.insertAt(hovered)) {
										opcodes[this.currentProgram][hovered] = 20;

										EditorLayout
										.insertByte(
												hovered,
												(byte) 18);
									}
								} else if (EditorLayout.selectedToolMode == 21) {
									if (ObstacleSensorDialog
											.insertAt(hovered)) {
										opcodes[this.currentProgram][hovered] = 21;

										EditorLayout
										.insertByte(
												hovered,
												(byte) 18);
									}
								} else if (EditorLayout.selectedToolMode == 22) {
									// Inserting 22 and then 18 at the same spot yields 18, 22.
									EditorLayout.addFrame();
									EditorLayout.insertByte(
											hovered, (byte) 22);

									labels[this.currentProgram][hovered] = "";

									EditorLayout.insertByte(
											hovered, (byte) 18);

									DiagramBlock.selectionStart = hovered;
									DiagramBlock.selectionEnd = hovered;
								} else if (EditorLayout.selectedToolMode == 23) {
									EditorLayout.addFrame();
									EditorLayout.insertByte(
											hovered, (byte) 23);

									labels[this.currentProgram][hovered] = "";

									DiagramBlock.selectionStart = hovered;
									DiagramBlock.selectionEnd = hovered;
								} else if (EditorLayout.selectedToolMode == 24) {
									EditorLayout.addFrame();
									EditorLayout.insertByte(
											hovered, (byte) 24);

									labels[this.currentProgram][hovered] = "";

									DiagramBlock.selectionStart = hovered;
									DiagramBlock.selectionEnd = hovered;
								} else if (EditorLayout.selectedToolMode == 50) {
									LabelDialog.insertAt(
											hovered, (byte) 50);
								} else if (EditorLayout.selectedToolMode == 61) {
									LabelDialog.insertAt(
											hovered, (byte) 61);
								} else {
									// Copy and cut by click select the block and everything in its
									// compound extent; handled is set to 1 so the tool stays
									// active for further clicks.
									if (EditorLayout.selectedToolMode == -125) {
										DiagramBlock.selectionStart = hovered;
										DiagramBlock.selectionEnd = hovered;
										this.computeProgramEnd();
										resetLayout();
										this.copySelection();

										Principal.instance.updateCursor();

										handled = 1;
									} else if (EditorLayout.selectedToolMode == -126) {
										DiagramBlock.selectionStart = hovered;
										DiagramBlock.selectionEnd = hovered;
										this.computeProgramEnd();
										resetLayout();
										this.copySelection();

										EditorLayout
										.deleteBlock(hovered);
										Principal.instance.updateCursor();

										handled = 1;

										DiagramBlock.selectionStart = -1;
										DiagramBlock.selectionEnd = -1;
									} else if (EditorLayout.selectedToolMode == -124) {
										// Paste inserts the clipboard bytes from last to first at
										// the same index, so each one pushes the earlier ones
										// right and the original order comes back; each byte's
										// label and extra are written at the insertion index.
										if (clipboardLength > 0) {
											EditorLayout.addFrame();
											for (int n = clipboardLength - 1; n >= 0; n--) {
												EditorLayout
												.insertByte(
														hovered,
														clipboardOpcodes[n]);

												labels[this.currentProgram][hovered] = clipboardLabels[n];

												extras[this.currentProgram][hovered] = clipboardExtras[n];
											}

											DiagramBlock.selectionStart = hovered;
											DiagramBlock.selectionEnd = hovered;
										}
									} else if (EditorLayout.selectedToolMode == 0) {
										// With no tool, a click edits the block; afterwards its
										// image and tooltip are refreshed and the used-variable
										// flags recomputed, since the dialog may have changed
										// operands.
										this.configureAt(hovered);

										((DiagramBlock) event
												.getSource())
												.updateImage();
										((DiagramBlock) event
												.getSource())
												.repaint();

										((DiagramBlock) event
												.getSource())
												.setToolTipText(labels[this.currentProgram][hovered]);

										this.markUsedVariables();
										if (MemoryView.variables != null) {
											MemoryView.variables
											.showRegisters();
										}
									}
								}
							}
							// Every block click ends with a reload, which redraws the diagram and
							// regenerates the code.
							if (failed == 0) {
								this.previousProgram();
							}
							BlockGenerator.updateTitle();
						}

						// Except after a copy or cut by click, the tool mode drops back to 0 and
						// the cursor to the default.
						if (handled == 0) {
							EditorLayout.selectedToolMode = 0;
							Principal.instance
							.setCursor(Cursor
									.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						}
					}
				}
			}
		}
		repaint();
	}

	/**
	 * Three drag modes: on the zoom button the scale follows the horizontal distance, in copy or
	 * cut mode a rubber-band rectangle reselects blocks, and otherwise a comment label moves or
	 * the whole diagram pans.
	 */
	@Override
	public final void mouseDragged(MouseEvent event) {
		if ((event.getSource() == this.zoomButton)) {
			if (!this.zoomButton.isEnabled()) {
				return;
			}
			// The scale doubles for every 200 pixels dragged right and halves for every 200 pixels
			// left, always measured from the zoom at press time.
			double power = Math.pow(2.0D, (event.getX() - dragX) / 200.0D);

			if (DiagramBlock.setScale(startZoom
					* power)) {
				// The offsets scale about the canvas centre so the point there stays fixed.
				// Example: width 750, start offset 100 and power 2 give (100 - 375) * 2 + 375 =
				// -175.
				offsetX = (int) ((this.startOffsetX - getWidth() / 2.0D) * power + getWidth() / 2);
				offsetY = (int) ((this.startOffsetY - getHeight() / 2.0D) * power + getHeight() / 2);
			}

			DiagramBlock.loadScaledImages();
			refreshAt(offsetX, offsetY);

			for (TextLabel label : (List<TextLabel>) commentLabels) {
				label.refresh();
			}
		} else if (((EditorLayout.selectedToolMode == -125) || (EditorLayout.selectedToolMode == -126))) {
			int rightEdge;
			int bottomEdge;
			int leftEdge;
			int topEdge;

			int x = event.getX();
			int y = event.getY();
			if ((event.getSource() instanceof DiagramBlock)) {
				x += ((DiagramBlock) event.getSource()).getX();
				y += ((DiagramBlock) event.getSource()).getY();
			}

			if (dragX < x) {
				leftEdge = dragX;
				rightEdge = x;
			} else {
				rightEdge = dragX;
				leftEdge = x;
			}
			if (dragY < y) {
				topEdge = dragY;
				bottomEdge = y;
			} else {
				bottomEdge = dragY;
				topEdge = y;
			}

			// The selection is rebuilt from empty on every drag event: selectRegion picks the
			// blocks inside the rectangle, and computeProgramEnd widens the selection to whole
			// compound blocks.
			DiagramBlock.selectionStart = 980;
			DiagramBlock.selectionEnd = -1;

			startBlock.clearLayoutFlags();
			this.startBlock.selectRegion(leftEdge,
					topEdge,
					rightEdge,
					bottomEdge);
			computeProgramEnd();
			resetLayout();

			// The rectangle is added on each drag and removed again on release.
			add(selectionRect);
			selectionRect.setBounds(leftEdge,
					topEdge, rightEdge - leftEdge,
					bottomEdge - topEdge);
			selectionRect.repaint();
		} else {
			if ((event.getSource() instanceof TextLabel)) {
				// The label's movement is divided by the scale so its stored position stays in
				// unscaled units.
				TextLabel source;
				(source = (TextLabel) event.getSource())
				.setLabelX(source.getLabelX()
						+ (int) ((event.getX() - dragX) / DiagramBlock.scale));

				source.setLabelY(source.getLabelY()
						+ (int) ((event.getY() - dragY) / DiagramBlock.scale));

				source.refresh();
			} else {
				moveContent(offsetX + event.getX() - dragX, offsetY
						+ event.getY() - dragY);
				// Events from a block or label are relative to a component that moves with each
				// update, so the difference from the press point is already a step; only the
				// canvas's own coordinates are fixed, so its press point has to move along.
				if (event.getSource() == this) {
					this.dragX = event.getX();
					this.dragY = event.getY();
				}
			}
		}
		this.dragCount += 1;
	}

	@Override
	public final void mouseMoved(MouseEvent event) {
	}

	/**
	 * Zooms by 5% per wheel notch, out for positive rotation and in for negative, around the mouse
	 * pointer: the offset's distance from the pointer scales with the diagram, so the point under
	 * it stays put. Example: offset 100 with the pointer at 300, zooming out, gives (100 - 300) *
	 * 0.95 + 300 = 110. The offsets change only when setScale accepts the new scale.
	 */
	@Override
	public final void mouseWheelMoved(MouseWheelEvent event) {
		if (!this.zoomButton.isEnabled()) {
			return;
		}
		if (event.getWheelRotation() > 0) {
			if (DiagramBlock.setScale(DiagramBlock.scale * 0.95D)) {
				offsetX = (int) ((offsetX - event.getX()) * 0.95D + event
						.getX());
				offsetY = (int) ((offsetY - event.getY()) * 0.95D + event
						.getY());
			}
		} else if (DiagramBlock
				.setScale(DiagramBlock.scale / 0.95D))
		{
			offsetX = (int) ((offsetX - event.getX()) / 0.95D + event.getX());
			offsetY = (int) ((offsetY - event.getY()) / 0.95D + event.getY());
		}

		DiagramBlock.loadScaledImages();
		refreshAt(offsetX, offsetY);

		for (TextLabel label : (List<TextLabel>) commentLabels) {
			label.refresh();
		}
	}

	@Override
	public final void actionPerformed(ActionEvent event) {
		if (event.getSource() == hideTimer) {
			messagePanel.setVisible(false);
		}
		else if (event.getSource() == this.autosaveTimer)
			EditorLayout.runGarbageCollection();
	}

	/**
	 * Context menu choices: 0 deletes the block at selectionStart, while 1 and 2 set the cut or
	 * copy tool mode and reuse mouseReleased's cut and copy branch on the selection made when the
	 * menu opened.
	 */
	@Override
	public final void onSelect(PopupMenu menu, int index) {
		if (index == 0) {
			EditorLayout.deleteBlock(DiagramBlock.selectionStart);
		}
		else if (index == 1) {
			EditorLayout.selectedToolMode = -126;
			mouseReleased(null);
		}
		else if (index == 2) {
			EditorLayout.selectedToolMode = -125;
			mouseReleased(null);
		}
	}

	@Override
	public final void onShow(PopupMenu menu) {
	}

	@Override
	public final void onClose() {
	}

	@Override
	public final void onHidden() {
	}

	/**
	 * Opens each dropped file through BlockGenerator.openFile by absolute path, in drop order.
	 */
	public final void filesDropped(File[] files) {
		for (File file : files) {
			BlockGenerator.openFile(file.getAbsolutePath());
		}
	}
}
