package app.robot;

import app.codegen.Language;
import app.dialogs2.FormPanel;
import app.ui.ImageButton;
import valneLor.EditorLayout;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class RobotListPanel extends FormPanel implements MouseListener {
    
    /**
     * robotButtons, nameLabels and runButtons are parallel lists whose index i matches
     * scene.robots index i; every change must keep all three in step.
     */
    private List robotButtons = new ArrayList();
    private List nameLabels = new ArrayList();
    public List runButtons = new ArrayList();
    
    private NameDialog namePrompt = new NameDialog();
    
    public static RobotListPanel instance;
    
    public JFrame frame;
    
    public RobotListPanel() {
        super(510, 425);
        
        // Create the window frame.
        frame = new JFrame(Language.translate("Lista de Robis"));
        frame.add(this);
        frame.setIconImage(new ImageIcon(RobotListPanel.class.getResource("/Recursos/Principal/Principal.png")).getImage());
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setResizable(false);
        
        frame.setVisible(false);
        frame.setAlwaysOnTop(true);
        frame.repaint();
    }
    
    // Add a robot to the list.
    public final void addRobot(RobotView robot) {
        // Add robot's icon button.
        int y = 10 + (105 * robotButtons.size());
        ImageButton button = addTextButton("/Recursos/Simulacion/BotonRobi" + robot.iconIndex + ".png", 5, y, this);
        robotButtons.add(button);
        
        // Add a label with the robot's current name.
        JLabel label = addLabel(robot.name, 110, y, 290, 100, JLabel.LEFT);
        // Clicks on the name are handled in mouseReleased, which opens the rename prompt.
        label.addMouseListener(this);
        
        nameLabels.add(label);
        
        button = addTextButton("/Recursos/Simulacion/BotonEjecutar.png", 405, y, this);
        runButtons.add(button);
        
        repaint();
    }
    // Remove a robot from the list.
    public final void removeRobot(int index) {
        // Remove from all three lists so indexes stay aligned with scene.robots.
        remove((Component)robotButtons.get(index));
        robotButtons.remove(index);
        
        remove((Component)nameLabels.get(index));
        nameLabels.remove(index);
        
        remove((Component) runButtons.get(index));
        runButtons.remove(index);
        
        // Shift the location of each robot icon.
        for (int i = index; i < robotButtons.size(); i++) {
            int y = 10 + (i * 105);
            EditorLayout.setScaledBounds((JComponent)robotButtons.get(i), 5, y, 74, 100);
            EditorLayout.setScaledBounds((JComponent)nameLabels.get(i), 110, y, 290, 100);
            EditorLayout.setScaledBounds((JComponent) runButtons.get(i), 405, y, 96, 96);
        }
        repaint();
    }
    
    // Clear the list and rebuild it from the scene's robots.
    public final void reload() {
        // Rebuilds from scratch; every shape is cast to RobotView, so scene.robots must hold only
        // robots.
        removeAll();
        
        while(robotButtons.size() > 0) {
            robotButtons.remove(0);
        }
        while(nameLabels.size() > 0) {
            nameLabels.remove(0);
        }
        while(runButtons.size() > 0) {
            runButtons.remove(0);
        }
        for (int i = 0; i < Game.instance.scene.robots.size(); i++) {
            addRobot(Game.instance.scene.robots.get(i));
        }
    }
    // Update the image used by a robot's button.
    public final void updateButtonImage(int index) {
        ((ImageButton)robotButtons.get(index)).setImageResource("/Recursos/Simulacion/BotonRobi" + Game.instance.scene.robots.get(index).iconIndex + ".png");
    }
    // Prompt user to enter a new name for the robot.
    public final void promptRename(int index) {
        // Always-on-top is dropped while the name dialog is open so the dialog can appear above
        // this frame, then restored.
        frame.setAlwaysOnTop(false);
        RobotView robot = Game.instance.scene.robots.get(index);
        robot.name = namePrompt.askName(robot.name);
        
        frame.setAlwaysOnTop(true);
        ((JLabel)nameLabels.get(index)).setText(robot.name);
    }
    // Set the given index's robot to the given name.
    public final void renameRobot(int index, String name) {
        RobotView robot = Game.instance.scene.robots.get(index);
        robot.name = name;
        ((JLabel)nameLabels.get(index)).setText(robot.name);
    }
    
    @Override
    public void mouseClicked(MouseEvent e) {
    }
    @Override
    public void mouseEntered(MouseEvent e) {
    }
    @Override
    public void mouseExited(MouseEvent e) {
    }
    @Override
    public void mousePressed(MouseEvent e) {
    }
    @Override
    public void mouseReleased(MouseEvent e) {
        int robot;
        
        // Check if an icon button has been pressed.
        if((robot = robotButtons.indexOf(e.getSource())) != -1) {
            frame.setAlwaysOnTop(false);
            Game.instance.scene.robots.get(robot).setIconIndex(Config.getIconIndex());
            frame.setAlwaysOnTop(true);
            updateButtonImage(robot);
        }
        // Check if a label has been pressed.
        else if((robot = nameLabels.indexOf(e.getSource())) != -1) {
            promptRename(robot);
        }
        // Check if run button has been pressed.
        else if(Game.instance.scene.clock != null && (robot = runButtons.indexOf(e.getSource())) != -1) {
            RobotView selectedRobot = Game.instance.scene.robots.get(robot);
            
            if (selectedRobot.isRunning()) {
                selectedRobot.reset();
                
                // If the stopped robot was the main one, the first still-running robot takes over;
                // if none is running, mainRobot is left unchanged.
                if (ProgramRunner.mainRobot == selectedRobot) { // Is the robot the main one
                    // Find a new main robot.
                    for (RobotView nextRobot : Game.instance.scene.robots) {
                        if(nextRobot.isRunning()) {
                            ProgramRunner.mainRobot = nextRobot;
                            break;
                        }
                    }
                }
                ((ImageButton) e.getSource()).setImageResource("/Recursos/Simulacion/BotonEjecutar.png");
            }
            else {
                selectedRobot.startSimulation();
                ((ImageButton)e.getSource()).setImageResource("/Recursos/Simulacion/BotonDetener.png");
            }
        }
    }
}
