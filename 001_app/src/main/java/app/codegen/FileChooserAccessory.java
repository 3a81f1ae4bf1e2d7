/*
 * Registers itself for the chooser's selected-file changes, loads each newly selected file as an
 * image and paints it centred and scaled to fit while keeping its proportions; with no selection,
 * or an image of unknown or zero width, it paints nothing.
 */
package app.codegen;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 * Preview beside an image file chooser: the selected picture, scaled to fit.
 */
@SuppressWarnings("serial")
final class FileChooserAccessory extends JComponent implements PropertyChangeListener {
   private Image image;

   FileChooserAccessory(JFileChooser chooser) {
      this.setPreferredSize(new Dimension(160, 120));
      chooser.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, this);
   }

   public final void propertyChange(PropertyChangeEvent event) {
      File file = (File) event.getNewValue();
      // A cleared selection drops the old picture, so the preview goes blank instead of showing
      // the previous file.
      this.image = file == null ? null : new ImageIcon(file.getPath()).getImage();
      this.repaint();
   }

   @Override
   protected final void paintComponent(Graphics g) {
      // A width of zero or less also covers an image whose size is not known yet, and it keeps the
      // scale below from dividing by zero.
      if (this.image == null || this.image.getWidth(null) <= 0) {
         return;
      }
      // Scales to fit while keeping the proportions.
      double scale = Math.min((double) this.getWidth() / this.image.getWidth(null), (double) this.getHeight() / this.image.getHeight(null));
      // Example: a 160x120 component and a 320x160 image give scale min(0.5, 0.75) = 0.5, so
      // 160x80, drawn at (0, 20).
      int width = (int) (this.image.getWidth(null) * scale);
      int height = (int) (this.image.getHeight(null) * scale);
      g.drawImage(this.image, (this.getWidth() - width) / 2, (this.getHeight() - height) / 2, width, height, null);
   }
}
