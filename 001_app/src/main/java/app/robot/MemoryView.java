/*
 * A floating, always-on-top window lists name and value pairs in a two-column list. It can show
 * either the program's used variables with the main robot's register values, or the main robot's
 * 100 memory slots. Both show methods clear one shared model, append entries as name then value,
 * and size the rows so each row holds one pair. Resizing the frame re-derives the list and header
 * sizes from the panel size.
 */
package app.robot;

import app.codegen.Language;
import app.dialogs2.FormPanel;
import valneLor.EditorLayout;
import valneLor.ProgramCanvas;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

public class MemoryView extends FormPanel implements ComponentListener {
    
    private JList list;
    /**
     * Holds entries in name, value order; every add must come in pairs or the two columns fall out
     * of step.
     */
    private DefaultListModel model = new DefaultListModel();
    
    private JScrollPane scrollPane;
    private JLabel titleLabel, valueLabel;
    
    public static MemoryView variables;
    public static MemoryView memory;
    
    public JFrame frame;
    
    public MemoryView(String title, String headText) {
        super(300, 500);
        
        // Set variable list.
        list = new JList(model);
        list.setFont(EditorLayout.loadFont("Comfortaa", Font.BOLD, 16));
        list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        list.setFixedCellWidth(EditorLayout.scaleToScreen(100));
        
        scrollPane = new JScrollPane(list);
        // This small initial size is overwritten by componentResized on each frame resize; until
        // then, the header labels below take their widths from it.
        scrollPane.setBounds(EditorLayout.scaleToScreen(10), EditorLayout.scaleToScreen(40), 20, 40);
        add(scrollPane);
        
        // Set labels.
        titleLabel = addLabel(headText, 10, 5, (scrollPane.getWidth() / 2), 30, JLabel.CENTER);
        valueLabel = addLabel(Language.translate("Valor"), 10 + titleLabel.getWidth(), 5, titleLabel.getWidth(), 30, JLabel.CENTER);
        
        // Create window frame.
        frame = new JFrame(title);
        frame.add(this);
        frame.setIconImage(new ImageIcon(MemoryView.class.getResource("/Recursos/Principal/Principal.png")).getImage());
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setMinimumSize(new Dimension(200, 200));
        
        frame.addComponentListener(this);
        frame.setVisible(false);
        frame.setAlwaysOnTop(true);
        frame.repaint();
    }
    
    // Show a list of the program's variables and their current value.
    public final void showRegisters() {
        model.clear();
        
        // Only indexes flagged in usedVariables appear; with no simulation thread each value reads
        // n/a, still one value per name.
        for (int i = 0; i < 50; i++) {
            if(ProgramCanvas.usedVariables[i]) {
                model.addElement(EditorLayout.getVariableName((byte)i));
                if(Game.mainRobot.simThread != null) {
                    model.addElement(Integer.toString(Game.mainRobot.simThread.registers[i]));
                }
                else {
                    model.addElement("n/a");
                }
            }
        }
        
        // With HORIZONTAL_WRAP, a row count of half the entries yields two columns; e.g. 3 used
        // variables make 6 entries, laid out as 3 rows of name then value.
        list.setVisibleRowCount(model.getSize() / 2);
    }
    
    // Show a list of memory positions and their current value.
    public final void showMemory() {
        model.clear();
        
        // Add all memory slots.
        for (int i = 0; i < 100; i++) {
            model.addElement(Integer.toString(i));
            model.addElement(Integer.toString(Game.mainRobot.memory[i]));
        }
        
        list.setVisibleRowCount(model.getSize() / 2);
    }
    
    @Override
    public void componentResized(ComponentEvent e) {
        scrollPane.setSize(getWidth() - EditorLayout.scaleToScreen(20), getHeight() - EditorLayout.scaleToScreen(50));
        // Half the pane width minus 2 lets two cells fit side by side: a 280-pixel pane gives
        // 138-pixel cells, 276 in total.
        list.setFixedCellWidth((scrollPane.getWidth() / 2) - 2);
        
        titleLabel.setSize((scrollPane.getWidth() / 2), EditorLayout.scaleToScreen(30));
        
        // The value header starts right after the title header, each half the list width, so they
        // sit above the two columns.
        valueLabel.setBounds(EditorLayout.scaleToScreen(10) + titleLabel.getWidth(), EditorLayout.scaleToScreen(5), titleLabel.getWidth(), EditorLayout.scaleToScreen(30));
    }
    @Override
    public void componentMoved(ComponentEvent e) {
    }
    @Override
    public void componentShown(ComponentEvent e) {
    }
    @Override
    public void componentHidden(ComponentEvent e) {
    }
}
