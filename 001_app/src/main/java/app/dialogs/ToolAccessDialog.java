package app.dialogs;

import app.codegen.Language;
import app.robot.Game;
import app.ui.ImageButton;
import melody.CardStrip;
import melody.MenuItem;
import melody.ToolButton;
import valneLor.EditorLayout;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Access settings: which toolbar buttons, tools and tool-menu entries of the main window and the
 * simulator are offered. settingsBits holds one character per widget, in the order of widgets();
 * '0' switches it off, and a missing character leaves it on.
 */
public final class ToolAccessDialog implements ActionListener {
   private JDialog dialog = new JDialog();
   public static String settingsBits;
   private JButton acceptButton;
   private JButton passwordButton;
   private List<JCheckBox> boxes = new ArrayList<JCheckBox>();

   private ToolAccessDialog(List<Object> widgets) {
      this.dialog.setModal(true);
      this.dialog.setTitle(Language.translate("Configurar acceso"));
      JPanel list = new JPanel(new GridLayout(0, 2));
      String tool = "";
      for (int i = 0; i < widgets.size(); i++) {
         Object widget = widgets.get(i);
         if (widget instanceof ToolButton) {
            tool = ((ToolButton) widget).getToolTipText() + ": ";
         }
         // A menu entry is named after its tool, since several tools have entries of the same name.
         String label = widget instanceof MenuItem ? tool + ((MenuItem) widget).label : ((ImageButton) widget).getToolTipText();
         JCheckBox box = new JCheckBox(label == null ? Integer.toString(i) : label, isOn(i));
         this.boxes.add(box);
         list.add(box);
      }
      JPanel buttons = new JPanel();
      this.passwordButton = new JButton(Language.translate("Cambiar contrasena"));
      this.acceptButton = new JButton(Language.translate("Aceptar"));
      buttons.add(this.passwordButton);
      buttons.add(this.acceptButton);
      this.passwordButton.addActionListener(this);
      this.acceptButton.addActionListener(this);
      this.dialog.add(new JScrollPane(list), BorderLayout.CENTER);
      this.dialog.add(buttons, BorderLayout.SOUTH);
      this.dialog.setSize(EditorLayout.scaleToScreen(700), EditorLayout.scaleToScreen(600));
      this.dialog.setLocationRelativeTo(null);
   }

   /**
    * Asks the password first, then offers the choice.
    */
   public static void show() {
      if (PasswordDialog.prompt()) {
         new ToolAccessDialog(widgets()).dialog.setVisible(true);
      }
   }

   public final void actionPerformed(ActionEvent event) {
      if (event.getSource() == this.passwordButton) {
         ChangePasswordDialog.showDialog();
      } else {
         StringBuilder bits = new StringBuilder();
         for (JCheckBox box : this.boxes) {
            bits.append(box.isSelected() ? '1' : '0');
         }
         settingsBits = bits.toString();
         loadSettings();
         this.dialog.dispose();
      }
   }

   private static boolean isOn(int index) {
      return settingsBits == null || index >= settingsBits.length() || settingsBits.charAt(index) != '0';
   }

   /**
    * Enables or disables every widget of widgets() from settingsBits.
    */
   public static void loadSettings() {
      List<Object> widgets = widgets();
      for (int i = 0; i < widgets.size(); i++) {
         if (widgets.get(i) instanceof MenuItem) {
            ((MenuItem) widgets.get(i)).setEnabled(isOn(i));
         } else {
            ((ImageButton) widgets.get(i)).setEnabledFlag(isOn(i));
         }
      }
   }

   /**
    * The main window's toolbar buttons (not the settings button), its two control buttons, its
    * tools each followed by its menu entries, then the simulator's toolbars and tools once it
    * exists.
    */
   private static List<Object> widgets() {
      List<Object> widgets = new ArrayList<Object>();
      addCards(widgets, EditorLayout.leftPanel);
      addCards(widgets, EditorLayout.rightPanel);
      widgets.remove(EditorLayout.settingsButton);
      widgets.add(EditorLayout.simulateButton);
      widgets.add(EditorLayout.programButton);
      ToolButton[] tools = {EditorLayout.actionTool, EditorLayout.conditionTool, EditorLayout.whileTool, EditorLayout.forTool, EditorLayout.doUntilTool, EditorLayout.flowTool};
      for (ToolButton tool : tools) {
         widgets.add(tool);
         for (int i = 0; i < tool.menu.getItemCount(); i++) {
            widgets.add(tool.menu.getItem(i));
         }
      }
      if (Game.instance != null) {
         addCards(widgets, Game.instance.topToolbar);
         addCards(widgets, Game.instance.rightToolbar);
         for (int i = 0; i < Game.instance.layers.getItemCount(); i++) {
            if (Game.instance.layers.getItem(i) instanceof ImageButton) {
               widgets.add(Game.instance.layers.getItem(i));
            }
         }
      }
      return widgets;
   }

   private static void addCards(List<Object> widgets, CardStrip strip) {
      for (int i = 0; i < strip.getCount(); i++) {
         widgets.add(strip.getCard(i));
      }
   }
}
