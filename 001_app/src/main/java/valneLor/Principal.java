/*
 * Builds and runs the main editor window. main checks the server start and the license, creates
 * the single shared instance, sizes the frame to the screen, starts an empty program, opens any
 * files given as arguments and then shows the window. The instance is the listener for toolbar
 * mouse releases, window and resize events, popup selections, incoming packets and its own
 * animation timer, and it drives the static panels and buttons imported from EditorLayout and the
 * ProgramCanvas state. Connection callbacks enable the device buttons and update the status label
 * and battery icon, while undo and redo move currentProgram through the program history.
 */
package valneLor;

import static valneLor.EditorLayout.*;

import app.codegen.BlockGenerator;
import app.codegen.ExtensionFileFilter;
import app.codegen.Language;

import app.dialogs.ToolAccessDialog;

import app.dialogs2.MessageDialog;
import app.dialogs2.RobotMemoryDialog;

import app.highlight.CodeEditor;

import app.license.LicenseChecker;

import app.remote.CertificateWatcher;
import app.remote.RemoteFileClient;

import app.robot.Game;

import app.ticker.TickListener;

import device.DataPane;

import melody.LayoutListener;
import melody.PopupListener;
import melody.PopupMenu;

import net.PacketHandler;

import resources.ThemeDialog;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

public class Principal extends JPanel implements PacketHandler, LayoutListener, PopupListener, ActionListener, ComponentListener, MouseListener, WindowListener, TickListener
{
    /**
     * Set once in main and then used by the static and listener code to reach the panel; it is
     * null until main runs.
     */
    public static Principal instance;
    
    /**
     * Both images are loaded by field initializers, so the loading happens each time an instance
     * is constructed.
     */
    public BufferedImage
        backgroundImage       = ThemeDialog.loadImage("/Recursos/Fondos/Fondo1.png"),
        secondBackgroundImage = ThemeDialog.loadImage("/Recursos/Fondos/Fondo4.png");
    
    public Image
        logo = new ImageIcon(getClass().getResource("/Recursos/Fondos/Logo.png")).getImage(),
        overlayImage;
    
    /**
     * Assigned by main right after construction; windowClosing, onPacket and the open dialog use
     * it, so it must be set before those events arrive.
     */
    public JFrame frame;
    
    /**
     * Last level handled by onLevel, already reduced to 20 percent steps for non-negative values;
     * onLevel compares against it to skip updating an unchanged icon. main starts it at 0.
     */
    private byte
        batteryLevel;
    
    /**
     * Its ticks arrive in actionPerformed, which cycles the battery animation. It runs only while
     * onLevel sees level -3.
     */
    private Timer
        animationTimer = new Timer(200, this);
    
    /**
     * Current step of the battery animation, cycling from 1 to 8; main starts it at 1.
     */
    private int
        animationFrame;
    
    public static void main(String[] args)
    {
        JFrame frame = new JFrame("RobiSoft");
        
        BlockGenerator.loadServerSettings();
        
        // startServer receives the command-line arguments, and a false result ends the process
        // before the license check or any window.
        if(BlockGenerator.startServer(args) == false)
            System.exit(0);
        
        // When the first check fails, a LicenseChecker is constructed and the process exits unless
        // LicenseChecker.valid ends up true.
        if(LicenseChecker.check() == false)
        {
            new LicenseChecker();
            
            if(LicenseChecker.valid == false)
                System.exit(0);
        }
        
        // The check runs again afterwards, so startup continues only when check() itself now
        // passes, whatever valid says.
        if(LicenseChecker.check() == false)
            System.exit(0);
        
        new CertificateWatcher().start();
        
        // The static instance is assigned before the listeners and the packet handler are
        // registered with it below.
        instance = new Principal();
        instance.frame = frame;
        instance.batteryLevel = 0;
        instance.animationFrame = 1;
        
        // Must run before the size is set, because scaleToScreen() and screenSize are used right after.
        initializeWindow();
        // The 1200 by 800 preferred size is scaled to the screen, and pack below turns it into the
        // frame's initial size.
        instance.setPreferredSize(new Dimension(scaleToScreen(1200), scaleToScreen(800)));
        frame.add(instance);
        
        frame.setIconImage((new ImageIcon(Principal.class.getResource("/Recursos/Principal/Principal.png"))).getImage());
        
        frame.pack();
        // The window does not close on its own; windowClosing decides whether to save, abort, exit
        // or only dispose.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addComponentListener(instance);
        frame.addWindowListener(instance);
        // The minimum width is a third of the screen width.
        frame.setMinimumSize(new Dimension(screenSize.width / 3, scaleToScreen(700)));
        // Clamps the packed size to the screen: a packed width of 1300 on a 1280-wide screen
        // becomes 1280, while a height of 820 on a 1024-high screen stays 820.
        int width = frame.getSize().width;
        if(screenSize.width < frame.getSize().width)
            width = screenSize.width;
        int height = frame.getSize().height;
        if(screenSize.height < frame.getSize().height)
            height = screenSize.height;
        frame.setSize(width, height);
        frame.setLocationRelativeTo(null);
        
        runGarbageCollection();
        
        // The current history entry is marked unmodified before the first program is created.
        ProgramCanvas.modified[ProgramCanvas.currentProgram] = false;
        BlockGenerator.newProgram();
        
        runGarbageCollection();
        
        // Each command-line argument is passed to openFile after the empty program exists.
        for(String s: args)
            BlockGenerator.openFile(s);
        
        // Registered only after the startup files are opened and the frame field is set, both of
        // which onPacket relies on.
        BlockGenerator.setPacketHandler(instance);
        
        runGarbageCollection();
        
        frame.setVisible(true);
        frame.repaint();
        
        // Both panels are shown after the frame has been made visible.
        diagramPanel.display();
        controlPanel.showDialog();
    }
    
    // Picks the paste cursor that matches the first instruction on the clipboard
    public final void updateCursor()
    {
        // With an empty clipboard nothing changes, not even the tool mode.
        if(ProgramCanvas.clipboardLength == 0)
            return;
        
        // Switches to the paste tool mode before picking a cursor.
        selectedToolMode = -124;
        
        switch(ProgramCanvas.clipboardOpcodes[0])
        {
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
                setCursor(cursors[0]);
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                setCursor(cursors[1]);
                break;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 18:
                setCursor(cursors[2]);
                break;
            case 23:
            case 24:
                setCursor(cursors[3]);
                break;
            default:
                // Opcodes 50 to 71 share the fourth cursor with 23 and 24; an opcode in no listed
                // group disables the paste button and restores the default cursor, while the tool
                // mode stays -124.
                if(ProgramCanvas.clipboardOpcodes[0] >= 60 && ProgramCanvas.clipboardOpcodes[0] <= 71)
                    setCursor(cursors[3]);
                else if(ProgramCanvas.clipboardOpcodes[0] >= 50 && ProgramCanvas.clipboardOpcodes[0] <= 59)
                    setCursor(cursors[3]);
                else
                {
                    pasteButton.setEnabled(false);
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
                break;
        }
    }
    
    /**
     * currentProgram is the position in the undo history, from 0 to lastProgram. Undo is off at the
     * oldest entry and redo is off at the newest.
     */
    private static void updateNavigationButtons()
    {
        if(ProgramCanvas.currentProgram == 0)
            undoButton.setEnabled(false);
        else
            undoButton.setEnabled(true);
        
        if(ProgramCanvas.currentProgram == ProgramCanvas.lastProgram)
        {
            redoButton.setEnabled(false);
            return;
        }
        
        redoButton.setEnabled(true);
    }
    
    /**
     * Records the newest history index and refreshes undo and redo; for example, with
     * currentProgram 3 and maxIndex 3, redo turns off and undo stays on.
     */
    public static void setMaxIndex(int maxIndex)
    {
        ProgramCanvas.lastProgram = maxIndex;
        updateNavigationButtons();
    }
    
    @Override
    public void mouseClicked(MouseEvent me)
    {
        
    }
    
    @Override
    public void mouseEntered(MouseEvent me)
    {
        
    }
    
    @Override
    public void mouseExited(MouseEvent me)
    {
        
    }
    
    @Override
    public void mousePressed(MouseEvent me)
    {
        
    }
    
    /**
     * Serves as the toolbar's click handler: releases on disabled components or outside the
     * component's bounds are ignored, so dragging off a button cancels it.
     */
    @Override
    public void mouseReleased(MouseEvent me)
    {
        if(me.getComponent().isEnabled() == false)
            return;
        
        if(me.getComponent().contains(me.getX(), me.getY()) == false)
            return;
        
        // Every accepted release first clears any pending tool mode and cursor; cut, copy, paste
        // and comment then set a new one.
        selectedToolMode = 0;
        instance.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        
        if(me.getSource() == newFileButton)
        {
            // New, open, undo and redo are refused while the main robot has a simulation thread,
            // leaving the program untouched.
            if(Game.mainRobot != null && Game.mainRobot.simThread != null)
                return;
            
            BlockGenerator.newProgram();
            BlockGenerator.generateCode();
        }
        else if(me.getSource() == openFileButton)
        {
            if(Game.mainRobot != null && Game.mainRobot.simThread != null)
                return;
            
            if(BlockGenerator.confirmOpen())
            {
                JFileChooser fileChooser;
                
                fileChooser = new JFileChooser(BlockGenerator.lastDirectory);
                // The default filter accepts both extensions, each added filter narrows the list
                // to one of them, and the catch-all filter is removed.
                fileChooser.setFileFilter(new ExtensionFileFilter("Todos los programas de ROBI", "robix|robi"));
                fileChooser.addChoosableFileFilter(new ExtensionFileFilter(Language.translate("Programas de ROBI") + " 2.0", "robi"));
                fileChooser.addChoosableFileFilter(new ExtensionFileFilter(Language.translate("Programas de ROBI") + " 3.0", "robix"));
                fileChooser.setAcceptAllFileFilterUsed(false);
                
                if(fileChooser.showDialog(instance.frame, Language.translate("Abrir")) == JFileChooser.APPROVE_OPTION)
                {
                    // The chosen folder is kept so that the next dialog opens there.
                    BlockGenerator.lastDirectory = fileChooser.getCurrentDirectory().getAbsolutePath();
                    BlockGenerator.openProgram(fileChooser.getSelectedFile().getAbsolutePath());
                }
            }
            
            // Code is regenerated even when confirmOpen refuses or the dialog is cancelled.
            BlockGenerator.generateCode();
        }
        else if(me.getSource() == saveFileButton)
            BlockGenerator.saveProgram();
        else if(me.getSource() == saveAsButton)
            BlockGenerator.saveProgramAs();
        else if(me.getSource() == cutButton)
        {
            // Cut and copy here only set a mode and a cursor; nothing is cut or copied in this
            // method.
            selectedToolMode = -126;
            setCursor(cursors[5]);
        }
        else if(me.getSource() == copyButton)
        {
            selectedToolMode = -125;
            setCursor(cursors[6]);
        }
        else if(me.getSource() == pasteButton)
            updateCursor();
        else if(me.getSource() == commentButton)
        {
            selectedToolMode = -121;
            setCursor(cursors[14]);
        }
        else if(me.getSource() == undoButton)
        {
            if(Game.mainRobot != null && Game.mainRobot.simThread != null)
                return;
            
            // Undo steps currentProgram back one entry, refreshes the buttons, reloads that entry
            // into the canvas and regenerates code; redo mirrors this, moving up to lastProgram.
            if(ProgramCanvas.currentProgram > 0)
            {
                ProgramCanvas.currentProgram--;
                updateNavigationButtons();
                
                ProgramCanvas.instance.loadProgram();
                BlockGenerator.generateCode();
            }
        }
        else if(me.getSource() == redoButton)
        {
            if(Game.mainRobot != null && Game.mainRobot.simThread != null)
                return;
            
            if(ProgramCanvas.currentProgram < ProgramCanvas.lastProgram)
            {
                ProgramCanvas.currentProgram++;
                updateNavigationButtons();
                
                ProgramCanvas.instance.loadProgram();
                BlockGenerator.generateCode();
            }
        }
        else if(me.getSource() == resetLayoutButton)
            ProgramCanvas.instance.relayout();
        else if(me.getSource() == themeButton)
            ThemeDialog.instance.showDialog();
        else if(me.getSource() == memoryButton)
            RobotMemoryDialog.showWithMemory(null);
        else if(me.getSource() == programButton)
        {
            // After a successful connect, the reply in BlockGenerator.buffer is checked: when byte
            // 2 is at least 0x32, at most 0, or equal to 1 with byte 3 at most 3, and
            // findEndMark(20) returns true, the melody warning is shown and programming is
            // skipped.
            if(BlockGenerator.connect())
            {
                if((BlockGenerator.buffer[2] >= 0x32 || BlockGenerator.buffer[2] <= 0x00 || (BlockGenerator.buffer[2] == 0x01 && BlockGenerator.buffer[3] <= 0x03)) && ProgramCanvas.instance.findEndMark(20) == true)
                {
                    MessageDialog.show(Language.translate("Esta version de Robi solo soporta melodias de 20 notas o menos"));
                    return;
                }
            }
            
            // Programming still runs when connect fails. On success statusMessage is shown as it
            // is; on failure it is shown with an error prefix, unless it is empty.
            if(BlockGenerator.programDevice())
                showStatusMessage(BlockGenerator.statusMessage);
            else if(BlockGenerator.statusMessage.equals("") == false)
                showStatusMessage(Language.translate("ERROR") + ": " + BlockGenerator.statusMessage);
        }
        else if(me.getSource() == simulateButton)
            Game.requestShow();
        else if(me.getSource() == codeButton)
            CodeEditor.show();
        else if(me.getSource() == flagButton)
        {
            // The language popup opens directly under the flag button, bordered in the theme's
            // thumbnail tint.
            languageSelector.setBorderColor(ThemeDialog.thumbnailTint);
            languageSelector.show(flagButton, 0, flagButton.getHeight());
        }
        else if(me.getSource() == captureDiagramButton)
            BlockGenerator.exportImage();
        else if(me.getSource() == settingsButton)
            ToolAccessDialog.show();
        else if(me.getSource() == statusLabel)
            ((DataPane)null).setVisible(!((DataPane)null).isVisible());
        else if(me.getSource() == batteryIndicator)
            ((JFrame)null).setVisible(true);
    }
    
    @Override
    public final void onEnd()
    {
        // Device-only buttons are turned off first.
        memoryButton.setEnabled(false);
        programButton.setEnabled(false);
        
        // -1 goes through onLevel as a disconnected value, which shows the disconnected icon and
        // stops the animation.
        BlockGenerator.lastLevel = -1;
        onLevel((byte)BlockGenerator.lastLevel);
        
        showStatusMessage(Language.translate("Robi esta desconectado"));
    }
    
    @Override
    public final void onBegin()
    {
        memoryButton.setEnabled(true);
        programButton.setEnabled(true);
        
        // The simulator's run button is reached only when Game.instance exists, hence the null
        // check.
        if(Game.instance != null)
            Game.instance.runButton.setEnabled(true);
        
        showStatusMessage(Language.translate("Robi esta conectado"));
        
        ProgramCanvas.instance.repaint();
    }
    
    // Non-negative values are a charge percentage shown in steps of 20; -3 means connected
    @Override
    public final void onLevel(byte value)
    {
        byte level;
        
        // Rounds a percentage to the nearest 20 percent step: 0 to 9 give 0 and 10 to 29 give 1;
        // for example, 47 becomes (47 + 10) / 20 = 2.
        if(value >= 0)
            level = (byte)((value + 10) / 20);
        else
            level = value;
        
        // The label text is refreshed on every call, even when the step is unchanged.
        if(value == -3)
            statusLabel.setText(Language.translate("Conectado"));
        else if(value < 0)
            statusLabel.setText(Language.translate("Desconectado"));
        else
            statusLabel.setText(Language.translate("Carga") + ": " + Integer.toString(value) + '%');
        
        // The icon and the timer change only when the step changes, so repeated -3 reports do not
        // restart the animation.
        if(level == batteryLevel)
            return;
        
        batteryLevel = level;
        
        // -3 starts the animation, other negative values show the disconnected icon, step 0 hides
        // the indicator, and positive steps pick the matching charge image, for example carga2.png
        // for 47 percent.
        if(level == -3)
        {
            animationTimer.start();
            batteryIndicator.setVisible(true);
        }
        else if(level < 0)
        {
            animationTimer.stop();
            
            batteryIndicator.setVisible(true);
            batteryIndicator.setImageResource("/Recursos/Bateria/Desconectado.png");
        }
        else if(level == 0)
        {
            animationTimer.stop();
            batteryIndicator.setVisible(false);
        }
        else
        {
            animationTimer.stop();
            
            batteryIndicator.setVisible(true);
            batteryIndicator.setImageResource("/Recursos/Bateria/carga" + level + ".png");
        }
    }
    
    @Override
    public void componentResized(ComponentEvent e)
    {
        // The canvas follows this panel's size, and the overlays below are placed from the
        // canvas's new size, so it has to be resized first.
        ProgramCanvas.instance.setSize(getWidth(), getHeight());
        
        languageSelector.setLocation(flagButton.getX() - 8, 52);
        
        // The right panel is anchored 20 pixels left of the control panel's width, measured from
        // the right edge.
        rightPanel.originX = getWidth() - controlPanel.getWidth() - 20;
        
        // If the right panel's extent would reach into the left panel's, it gets offset 48,
        // otherwise 0; for example, originX 900 with extent 300 against a left origin of 20 with
        // extent 600 gives 600 < 620, so the offset is 48.
        if(rightPanel.originX - rightPanel.getExtent() < leftPanel.originX + leftPanel.getExtent())
            rightPanel.offset = 48;
        else
            rightPanel.offset = 0;
        
        rightPanel.computeLayout();
        
        // The message panel is a 40-pixel strip centred vertically, with 5 pixels of margin on
        // each side.
        ProgramCanvas.messagePanel.setBounds(5, ProgramCanvas.instance.getHeight() / 2 - 20, ProgramCanvas.instance.getWidth() - 10, 40);
        ProgramCanvas.disconnectedLabel.setBounds(0, 10, ProgramCanvas.messagePanel.getWidth(), 20);
        ProgramCanvas.instance.websiteLabel.setLocation(10, ProgramCanvas.instance.getHeight() - 20);
        ProgramCanvas.instance.zoomButton.setLocation((ProgramCanvas.instance.getWidth() - ProgramCanvas.instance.zoomButton.getWidth()) / 2, ProgramCanvas.instance.getHeight() - scaleToScreen(44));
        ProgramCanvas.instance.splitButton.setLocation(ProgramCanvas.instance.getWidth() - ProgramCanvas.instance.splitButton.getWidth(), (ProgramCanvas.instance.getHeight() - ProgramCanvas.instance.splitButton.getHeight()) / 2);
        
        repaint();
    }
    
    @Override
    public void componentMoved(ComponentEvent ce)
    {
    }
    
    @Override
    public void componentShown(ComponentEvent ce)
    {
        
    }
    
    @Override
    public void componentHidden(ComponentEvent ce)
    {
        
    }
    
    @Override
    public void windowOpened(WindowEvent we)
    {
        
    }
    
    @Override
    public void windowClosing(WindowEvent we)
    {
        byte answer;
        
        // Only a modified current entry brings up the save prompt. Answer 5 saves and aborts
        // closing if saving fails, answer 3 aborts closing, and any other answer goes on without
        // saving.
        if(ProgramCanvas.modified[ProgramCanvas.currentProgram] == true)
        {
            answer = MessageDialog.showWithType(Language.translate("_Deseas guardar el programa antes de salir_"), (byte)4);
            
            if(answer == 5)
            {
                if(BlockGenerator.saveProgram() == false)
                    return;
            }
            else if(answer == 3)
                return;
        }
        
        // Shutdown then saves the settings, stops the server and the simulation, and interrupts
        // the polling thread.
        BlockGenerator.saveSettings();
        BlockGenerator.stopServer();
        
        if(Game.instance != null)
            Game.instance.stopSimulation();
        
        if(BlockGenerator.pollThread != null)
            BlockGenerator.pollThread.interrupt();
        
        // While the remote client is connected, only the windows are disposed and the process
        // keeps running; otherwise the client is prepared and the process exits.
        if(RemoteFileClient.connected)
        {
            if(Game.instance != null)
                Game.instance.frame.dispose();
            
            frame.dispose();
            System.gc();
        }
        else
        {
            RemoteFileClient.prepare();
            System.exit(0);
        }
    }
    
    @Override
    public void windowClosed(WindowEvent we)
    {
        
    }
    
    @Override
    public void windowIconified(WindowEvent we)
    {
        
    }
    
    @Override
    public void windowDeiconified(WindowEvent we)
    {
        
    }
    
    @Override
    public void windowActivated(WindowEvent we)
    {
        // Activating the main window clears the code window's active flag.
        BlockGenerator.codeWindowActive = false;
    }
    
    @Override
    public void windowDeactivated(WindowEvent we)
    {
        
    }
    
    @Override
    public final void onLayoutChanged()
    {
        // The left panel starts 20 pixels in plus however far the diagram panel has slid, then the
        // right panel's offset is recomputed with the same overlap rule as in componentResized.
        leftPanel.originX = 20 + diagramPanel.getSlideRight();
        leftPanel.computeLayout();
        
        if(rightPanel.originX - rightPanel.getExtent() < leftPanel.originX + leftPanel.getExtent())
            rightPanel.offset = 48;
        else
            rightPanel.offset = 0;
        
        rightPanel.computeLayout();
    }
    
    @Override
    public final void onSelect(PopupMenu popupMenu, int index)
    {
        if(popupMenu == languageSelector)
        {
            // Items in the language popup are Language objects; applying one switches the
            // language, and the status line reports its tag.
            Language language = (Language)popupMenu.getItem(index);
            
            language.apply();
            showStatusMessage(Language.translate("Idioma cambiado") + " (" + language.getTagName() + ")");
        }
    }
    
    @Override
    public final void onShow(PopupMenu popupMenu)
    {
        
    }
    
    @Override
    public final void onClose()
    {
        
    }
    
    @Override
    public final void onHidden()
    {
        
    }
    
    @Override
    public final void onPacket(byte[] buffer, int length)
    {
        // Builds a string from the raw bytes, one char per byte; positive bytes are kept and
        // negative ones become 256 plus their value, so -61 gives char 195.
        String string = "";
        for(int i = 0; i < length; i++)
        {
            if(buffer[i] > 0)
                string += (char)buffer[i];
            else
                string += (char)(256 + buffer[i]);
        }
        
        // The exact text -tf minimizes the frame and restores it at once; any other text goes to
        // openFile as a path.
        if(string.equals("-tf"))
        {
            frame.setExtendedState(JFrame.ICONIFIED);
            frame.setExtendedState(JFrame.NORMAL);
        }
        else
            BlockGenerator.openFile(string);
    }
    
    @Override
    public void actionPerformed(ActionEvent ae)
    {
        // Only timer ticks are handled. Frames 1 to 8 map to images 1, 2, 3, 4, 5, 4, 3, 2 (frame
        // 6 gives 10 - 6 = 4), so the animation runs up and back down before wrapping to 1.
        if(ae.getSource() == animationTimer)
        {
            animationFrame++;
            if(animationFrame > 8)
                animationFrame = 1;
            
            if(animationFrame <= 5)
                batteryIndicator.setImageResource("/Recursos/Bateria/animacion" + animationFrame + ".png");
            else
                batteryIndicator.setImageResource("/Recursos/Bateria/animacion" + (10 - animationFrame) + ".png");
        }
    }
}
