/*
 * Whichever constructor is used, attaches a FileChooserAccessory bound to this chooser as its
 * accessory component.
 */
package app.codegen;

import javax.swing.JFileChooser;

public final class FileChooser extends JFileChooser {
   public FileChooser() {
      addAccessory();
   }

   public FileChooser(String dirpath) {
      super(dirpath);
      addAccessory();
   }

   private void addAccessory() {
      this.setAccessory(new FileChooserAccessory(this));
   }
}
