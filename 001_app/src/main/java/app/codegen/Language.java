/*
 * Each instance is a language menu item backed by the resource folder /Recursos/Idiomas/<code>,
 * which holds its flag image and a Texto.xml phrase list. loadPhrases reads that file into phrase
 * pairs and takes the root element's name as the language name. apply then makes the instance the
 * static current language and pushes translated texts, images and tool menus into the editor's
 * static widgets and into any open dialogs. translate and resourcePath read current, so what apply
 * builds depends on loadPhrases having filled this instance first. Before any apply they fall back
 * to the untranslated key and the Espanol folder.
 */
package app.codegen;

import app.dialogs.ToolAccessDialog;
import app.dialogs2.CalibrationDialog;
import app.dialogs2.MessageDialog;
import app.dialogs2.RobotMemoryDialog;
import app.robot.Game;
import melody.MenuItem;
import valneLor.EditorLayout;
import valneLor.Principal;
import valneLor.ProgramCanvas;
import resources.ColorDialog;
import resources.ThemeDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;

public class Language extends MenuItem {
   /**
    * Set only by apply. While null, translate returns its argument unchanged and resourcePath uses
    * the Espanol folder.
    */
   public static Language current = null;
   public static String currentName = null;
   /**
    * Root element name from Texto.xml; null until loadPhrases parses the second line.
    */
   private String tagName;
   private String code;
   /**
    * Phrase pairs in file order. loadPhrases only appends, so a second call adds duplicates and
    * translate keeps returning the first match.
    */
   private List phrases;

   /**
    * The flag image comes from the language's own folder, and the item's text stays empty until
    * loadPhrases sets it.
    */
   public Language(String code, int x) {
      super("", "/Recursos/Idiomas/" + code + "/Bandera.png", 32, 32, x);
      this.code = code;
      this.phrases = new ArrayList();
   }

   public final String getTagName() {
      return this.tagName;
   }

   /**
    * Scans the current language's phrases in order and returns the commentText of the first one
    * whose instructionText equals the argument. A miss prints the key to standard output and
    * returns the key itself, so an untranslated text shows as given.
    */
   public static String translate(String instruction) {
      if (current == null) {
         return instruction;
      } else {
         Iterator iterator = current.phrases.iterator();

         BlockGenerator phrase;
         do {
            if (!iterator.hasNext()) {
               System.out.println("Frase no encontrada: " + instruction);
               return instruction;
            }
         } while(!(phrase = (BlockGenerator)iterator.next()).instructionText.equals(instruction));

         return phrase.commentText;
      }
   }

   /**
    * The argument is appended straight after the folder name, so it must start with '/'. With no
    * current language, "/Principal/BotonAceptar.png" becomes
    * "/Recursos/Idiomas/Espanol/Principal/BotonAceptar.png".
    */
   public static String resourcePath(String resource) {
      return current != null ? "/Recursos/Idiomas/" + current.code + resource : "/Recursos/Idiomas/Espanol" + resource;
   }

   /**
    * Returns the text between the quotes of the first name="..." in the line, or null when the
    * attribute or its closing quote is absent. For <frase nombre="Abrir" texto="Open"/> and
    * "texto", the start lies just past texto=" and the result is Open, ending at the next quote.
    */
   private static String extractAttribute(String s, String name) {
      int i = s.indexOf(name + "=\"");
      if (i == -1) {
         return null;
      } else {
         int i1 = i + (name.length() + 2);
         i = s.indexOf("\"", i1);
         return i == -1 ? null : s.substring(i1, i);
      }
   }

   /**
    * Expects a declaration line containing "xml", a root line <Name url=...>, and then one
    * self-closing element per line up to </Name>. The first line that breaks this form ends
    * reading and keeps the phrases already added. Any exception is printed and likewise keeps what
    * was read.
    */
   public final void loadPhrases() {
      InputStreamReader in = null;

      try {
         in = new InputStreamReader(this.getClass().getResourceAsStream("/Recursos/Idiomas/" + this.code + "/Texto.xml"), "UTF-8");
         BufferedReader in1 = new BufferedReader(in);
         String s;
         // A null first line throws here and is caught below like any read error.
         if ((s = in1.readLine()).indexOf("xml") == -1) {
            in.close();
         } else if ((s = in1.readLine()) == null) {
            in.close();
         } else {
            int i;
            if ((i = s.indexOf("<")) == -1) {
               in.close();
            } else {
               int i1 = i + 1;
               // The root's name is whatever lies between '<' and " url=", so the attribute must
               // follow the name after one space: <Name url="x"> gives Name.
               if ((i = s.indexOf(" url=", i1)) == -1) {
                  in.close();
               } else if (s.indexOf(">") == -1) {
                  in.close();
               } else {
                  this.tagName = s.substring(i1, i);
                  // the language's name also becomes the menu item's text
                  this.label = this.tagName;

                  // Stops at end of file or at the first line containing the closing root tag.
                  while((s = in1.readLine()) != null && s.indexOf("</" + this.tagName + ">") == -1) {
                     if ((i1 = s.indexOf("<")) == -1) {
                        break;
                     }

                     ++i1;
                     // The element name ends at the first space after '<'. A line with no space or
                     // no "/>" ends the whole read rather than being skipped.
                     if ((i = s.indexOf(" ", i1)) == -1) {
                        break;
                     }

                     if (s.indexOf("/>") == -1) {
                        break;
                     }

                     String element = s.substring(i1, i);
                     // elements other than "frase" are skipped
                     if (element.equals("frase")) {
                        String key;
                        // A frase missing either attribute also ends the read, and the earlier
                        // phrases stay.
                        if ((key = extractAttribute(s, "nombre")) == null) {
                           break;
                        }

                        String value;
                        if ((value = extractAttribute(s, "texto")) == null) {
                           break;
                        }

                        this.phrases.add(new BlockGenerator(key, value));
                     }
                  }
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Closes the reader again even after the early returns above, where it was already closed; a
      // second close of a reader has no effect.
      try {
         if (in == null) {
            return;
         }

         in.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Sets current first, so every translate and resourcePath call that follows resolves in this
    * language. The steps then refresh the flag button, the right panel, the title, the open
    * dialogs, the tool images, tooltips and menus, the overlay logo and the canvas, and end with
    * BlockGenerator.notifyLevel.
    */
   public final void apply() {
      current = this;
      currentName = this.tagName;
      EditorLayout.flagButton.setImage((new ImageIcon(Language.class.getResource("/Recursos/Idiomas/" + this.code + "/Bandera.png"))).getImage());
      EditorLayout.rightPanel.updateCards();
      EditorLayout.flagButton.setToolTipText(this.tagName);
      BlockGenerator.updateTitle();
      // Dialogs are refreshed only when their static instance is set.
      if (RobotMemoryDialog.instance != null) {
         RobotMemoryDialog.instance.refresh();
      }

      if (MessageDialog.instance != null) {
         MessageDialog.instance.reloadImages();
      }

      if (ThemeDialog.instance != null) {
         ThemeDialog.instance.refreshTexts();
      }

      if (CalibrationDialog.instance != null) {
         CalibrationDialog.instance.refreshTexts();
      }

      if (ColorDialog.instance != null) {
         ColorDialog.instance.localize();
      }

      EditorLayout.actionTool.setImageResource(resourcePath("/Principal/HerramientaAccion.png"));
      EditorLayout.conditionTool.setImageResource(resourcePath("/Principal/HerramientaCondicion.png"));
      EditorLayout.whileTool.setImageResource(resourcePath("/Principal/HerramientaMientrasQue.png"));
      EditorLayout.forTool.setImageResource(resourcePath("/Principal/HerramientaPara.png"));
      EditorLayout.doUntilTool.setImageResource(resourcePath("/Principal/HerramientaHacerHastaQue.png"));
      EditorLayout.flowTool.setImageResource(resourcePath("/Principal/HerramientaFlujo.png"));
      EditorLayout.functionTool.setImageResource(resourcePath("/Principal/HerramientaFuncion.png"));
      EditorLayout.actionTool.setToolTipText(translate("Realizar una accion"));
      EditorLayout.conditionTool.setToolTipText(translate("Comprobar una condicion"));
      EditorLayout.whileTool.setToolTipText(translate("Ciclo 'Mientras que'"));
      EditorLayout.forTool.setToolTipText(translate("Ciclo 'Para'"));
      EditorLayout.doUntilTool.setToolTipText(translate("Ciclo 'Hacer hasta que'"));
      EditorLayout.flowTool.setToolTipText(translate("Controlar el flujo del programa"));
      EditorLayout.functionTool.setToolTipText(translate("Funciones"));
      EditorLayout.newFileButton.setToolTipText(translate("Nuevo"));
      EditorLayout.openFileButton.setToolTipText(translate("Abrir") + "...");
      EditorLayout.saveFileButton.setToolTipText(translate("Guardar"));
      EditorLayout.saveAsButton.setToolTipText(translate("Guardar como") + "...");
      EditorLayout.cutButton.setToolTipText(translate("Cortar"));
      EditorLayout.copyButton.setToolTipText(translate("Copiar"));
      EditorLayout.pasteButton.setToolTipText(translate("Pegar"));
      EditorLayout.undoButton.setToolTipText(translate("Deshacer"));
      EditorLayout.redoButton.setToolTipText(translate("Rehacer"));
      EditorLayout.resetLayoutButton.setToolTipText(translate("Ir a la posicion inicial"));
      EditorLayout.commentButton.setToolTipText(translate("Insertar comentario") + "...");
      EditorLayout.captureDiagramButton.setToolTipText(translate("Exportar diagrama") + "...");
      EditorLayout.themeButton.setToolTipText(translate("Cambiar el tema de colores") + "...");
      EditorLayout.memoryButton.setToolTipText(translate("Memoria") + "...");
      EditorLayout.programButton.setToolTipText(translate("Programar"));
      EditorLayout.simulateButton.setToolTipText(translate("Simular"));
      EditorLayout.codeButton.setToolTipText(translate("Codigo"));
      EditorLayout.settingsButton.setToolTipText(translate("Configurar acceso") + "...");
      // Each tool menu is emptied with removeAll before its entries are added, so applying a
      // language again does not keep the old entries. The byte passed with each entry differs per
      // tool even for the same label: Aritmetica is 6 under conditions, 12 under while and 19
      // under do-until.
      EditorLayout.actionTool.menu.removeAll();
      EditorLayout.actionTool.addMenuItem(translate("Luces"), "/Recursos/MenusHerramientas/AccionLuces.png", (byte)1);
      EditorLayout.actionTool.addMenuItem(translate("Sonido"), "/Recursos/MenusHerramientas/AccionSonido.png", (byte)2);
      EditorLayout.actionTool.addMenuItem(translate("Traccioon"), "/Recursos/MenusHerramientas/AccionTraccion.png", (byte)3);
      EditorLayout.actionTool.addMenuItem(translate("Demorar"), "/Recursos/MenusHerramientas/AccionPausa.png", (byte)4);
      EditorLayout.actionTool.addMenuItem(translate("Temporizador"), "/Recursos/MenusHerramientas/AccionTemporizador.png", (byte)25);
      EditorLayout.actionTool.addMenuItem(translate("Operacion"), "/Recursos/MenusHerramientas/AccionOperacion.png", (byte)5);
      EditorLayout.actionTool.addMenuItem(translate("Formula"), "/Recursos/MenusHerramientas/AccionFormula.png", (byte)92);
      EditorLayout.actionTool.addMenuItem(translate("Guardar"), "/Recursos/MenusHerramientas/AccionGuardarMemoria.png", (byte)110);
      EditorLayout.actionTool.addMenuItem(translate("Cargar"), "/Recursos/MenusHerramientas/AccionCargarMemoria.png", (byte)111);
      EditorLayout.actionTool.addMenuItem(translate("Leer"), "/Recursos/MenusHerramientas/AccionLeer.png", (byte)-123);
      EditorLayout.actionTool.addMenuItem(translate("Imprimir"), "/Recursos/MenusHerramientas/AccionImprimir.png", (byte)-122);
      EditorLayout.actionTool.addMenuItem(translate("Lapiz"), "/Recursos/MenusHerramientas/AccionLapiz.png", (byte)-120);
      EditorLayout.conditionTool.menu.removeAll();
      EditorLayout.conditionTool.addMenuItem(translate("Aritmetica"), "/Recursos/MenusHerramientas/ComparacionAritmetica.png", (byte)6);
      EditorLayout.conditionTool.addMenuItem(translate("Liinea"), "/Recursos/MenusHerramientas/ComparacionLinea.png", (byte)7);
      EditorLayout.conditionTool.addMenuItem(translate("Obstaaculos"), "/Recursos/MenusHerramientas/ComparacionObstaculos.png", (byte)8);
      EditorLayout.conditionTool.addMenuItem(translate("Sonido"), "/Recursos/MenusHerramientas/ComparacionSonido.png", (byte)9);
      EditorLayout.whileTool.menu.removeAll();
      EditorLayout.whileTool.addMenuItem(translate("Aritmetica"), "/Recursos/MenusHerramientas/ComparacionAritmetica.png", (byte)12);
      EditorLayout.whileTool.addMenuItem(translate("Liinea"), "/Recursos/MenusHerramientas/ComparacionLinea.png", (byte)13);
      EditorLayout.whileTool.addMenuItem(translate("Obstaaculos"), "/Recursos/MenusHerramientas/ComparacionObstaculos.png", (byte)14);
      EditorLayout.whileTool.addMenuItem(translate("Sonido"), "/Recursos/MenusHerramientas/ComparacionSonido.png", (byte)15);
      EditorLayout.doUntilTool.menu.removeAll();
      EditorLayout.doUntilTool.addMenuItem(translate("Aritmetica"), "/Recursos/MenusHerramientas/ComparacionAritmetica.png", (byte)19);
      EditorLayout.doUntilTool.addMenuItem(translate("Liinea"), "/Recursos/MenusHerramientas/ComparacionLinea.png", (byte)20);
      EditorLayout.doUntilTool.addMenuItem(translate("Obstaaculos"), "/Recursos/MenusHerramientas/ComparacionObstaculos.png", (byte)21);
      EditorLayout.doUntilTool.addMenuItem(translate("Sonido"), "/Recursos/MenusHerramientas/ComparacionSonido.png", (byte)22);
      EditorLayout.flowTool.menu.removeAll();
      EditorLayout.flowTool.addMenuItem(translate("Continuar"), "/Recursos/MenusHerramientas/FlujoContinuar.png", (byte)23);
      EditorLayout.flowTool.addMenuItem(translate("Salir"), "/Recursos/MenusHerramientas/FlujoSalir.png", (byte)24);
      EditorLayout.flowTool.addMenuItem(translate("Etiqueta"), "/Recursos/MenusHerramientas/FlujoEtiqueta.png", (byte)50);
      EditorLayout.flowTool.addMenuItem(translate("Ir a"), "/Recursos/MenusHerramientas/FlujoIrA.png", (byte)61);
      // The overlay logo is loaded from this language's folder through resourcePath.
      Principal.instance.overlayImage = (new ImageIcon(this.getClass().getResource(resourcePath("/Diagrama/LogoRobotica.png")))).getImage();
      EditorLayout.functionTool.menu.removeAll();
      // The new menu entries follow the access settings, as at start.
      ToolAccessDialog.loadSettings();
      // The canvas tooltip is set, then loadProgram and refreshBlocks run only after all the texts
      // and menus above are in place.
      ProgramCanvas.instance.splitButton.setToolTipText(translate("Dividir pantalla"));
      ProgramCanvas.instance.loadProgram();
      ProgramCanvas.instance.refreshBlocks();
      // Game is refreshed only when its instance exists.
      if (Game.instance != null) {
         Game.instance.refreshTexts();
      }

      BlockGenerator.notifyLevel();
   }
}
