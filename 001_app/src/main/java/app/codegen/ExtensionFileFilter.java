/*
 * Lists files in a Swing file chooser whose extension, ignoring case, is in a '|'-separated list,
 * and always lists directories. The description is the translated key, or the key itself when no
 * translation is returned.
 */
package app.codegen;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public final class ExtensionFileFilter extends FileFilter {
   String extensions;
   private String descriptionKey;

   /**
    * Returns the lower-cased text after the last dot, or "" when that dot is first, last, or
    * before the last separator: "a.TXT" gives "txt", while ".cfg" and "a." give "".
    */
   private static String extractExtension(String path) {
      int dot = path.lastIndexOf(46);
      String ext = "";
      if (dot > path.lastIndexOf(File.separatorChar) && dot > 0 && dot < path.length() - 1) {
         ext = path.substring(dot + 1).toLowerCase();
      }

      return ext;
   }

   public static boolean hasExtension(String path, String extension) {
      return extractExtension(path).equalsIgnoreCase(extension);
   }

   public ExtensionFileFilter(String description, String extensions) {
      this.descriptionKey = description;
      this.extensions = extensions;
   }

   public final boolean accept(File file) {
      if (file.isDirectory()) {
         return true;
      } else {
         int i = -1;

         // Splits on '|': "txt|xml" tries "txt" then "xml". An empty list still makes one pass
         // with "", which matches names with no extension.
         do {
            int k = this.extensions.indexOf(124, i + 1);
            if (k == -1) {
               k = this.extensions.length();
            }

            String s = this.extensions.substring(i + 1, k);
            if (extractExtension(file.getName()).equalsIgnoreCase(s)) {
               return true;
            }

            i = k;
         } while(i < this.extensions.length());

         return false;
      }
   }

   public final String getDescription() {
      String description = Language.translate(this.descriptionKey);
      return description == null ? this.descriptionKey : description;
   }

   public final String getExtensions() {
      return this.extensions;
   }
}
