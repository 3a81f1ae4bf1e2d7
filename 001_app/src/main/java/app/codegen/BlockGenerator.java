package app.codegen;

import com.codeminders.hidapi.HIDDevice;
import com.codeminders.hidapi.HIDManager;
import app.dialogs2.MessageDialog;

import device.DeviceDatabase;

import app.robot.SimulationPanel;
import app.robot.RobotView;

import app.ticker.TickListener;
import app.ticker.TickThread;

import app.ui.TextLabel;

import net.PacketHandler;
import net.UdpListener;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import javax.swing.JFileChooser;

import valneLor.Editor;
import valneLor.Principal;
import valneLor.ProgramData;

/**
 * Static helpers for the program and simulator titles and for creating, opening and saving
 * programs. Integers in files are 4-byte big-endian, and .robix strings are a byte count followed
 * by the bytes.
 */
public class BlockGenerator {

  // Ultima carpeta usada en el dialogo de guardado.
  public static String lastDirectory;
  public static String trackDirectory;
  public String text;
  public String detail;
  private static String savedPath;
  private static String tempPath;
  private static int[] offsets;
  private static int position;
  private static int byteCount;
  private static int limit;
  public static boolean connected;
  public static boolean busy;
  private static byte state;
  private static TickListener tickListener;
  private static DeviceDatabase deviceDatabase;
  private static TickThread tickThread;
  public static int errorCount;
  public static boolean running;
  private static boolean waiting;
  private static boolean stopRequested;
  public static int index;
  private static HIDDevice hidDevice;
  private static HIDManager hidManager;
  private static UdpListener udpListener;
  public static PacketHandler packetHandler;
  public static String portName;
  public static String deviceName;
  public static byte[] outputBuffer;
  public static byte[] inputBuffer;

  // Se actualiza el titulo de la ventana principal.
  public static void updateTitle() {
    String title = new String("RobiSoft 6.0.5 (");
    
    if (Editor.filePath.equals("")) {
      title += Translator.translate("Sin titulo") + ")";
    } else {
      title += Editor.filePath + ")";
    }
    
    if (ProgramData.modified[ProgramData.currentProgram]) {
      // The save button is enabled only while the current program has unsaved changes.
      Editor.saveButton.setEnabled(true);
      title += "*";
    } else {
      Editor.saveButton.setEnabled(false);
    }
    
    // The used byte count is shown against the 980-byte memory, for example "(demo.robix)* ->
    // 120/980".
    title += " -> " + Integer.toString(ProgramData.usedBytes) + "/"
             + Integer.toString(980);
    
    Principal.instance.frame.setTitle(title);
  }
  
  // Crea un programa nuevo, preguntando antes si se guardan los cambios.
  public static boolean newProgram() {
    byte result;
    
    // Se verifica si los cambios fueron guardados, si no se muestra la caja.
    if (ProgramData.modified[ProgramData.currentProgram]) {
      // An answer of 5 saves first and 3 cancels. Any other answer continues and drops the
      // changes.
      result = MessageDialog.ask(
          Translator.translate("_Deseas guardar el programa antes de crear uno_"),
          (byte) 4);
      
      // El usuario acepto, por lo tanto se guardan los cambios del programa.
      if (result == 5) {
        // A failed or cancelled save keeps the current program untouched.
        if (!save()) {
          return false;
        }
      } else if (result == 3) {
        return false;
      }
    }
    
    // Se vuelve al primer programa.
    ProgramData.currentProgram = 0;
    
    // Se actualizan los datos del programa.
    ProgramData.refresh();
    
    Principal.setMaxIndex(0);
    
    // Se restablecen los bytecode-s por defecto.
    ProgramData.memory[0][0] = 82;
    ProgramData.memory[0][1] = -3;
    ProgramData.memory[0][2] = -2;
    
    // Se limpian las etiquetas.
    ProgramData.labels.clear();
    
    // Se agrega la etiqueta de titulo del programa nuevo.
    ProgramData.labels.add(new TextLabel(Translator.translate("Programa nuevo"),
                        "Consolas", 30, 0, Color.RED, 110, 0));
    ((TextLabel) ProgramData.labels.get(0)).addMouseListener(ProgramData.panel);
    ((TextLabel) ProgramData.labels.get(0)).addMouseMotionListener(ProgramData.panel);
    ((TextLabel) ProgramData.labels.get(0)).refresh();
    ProgramData.panel.rebuildBlocks();
    
    // El programa nuevo no tiene archivo.
    Editor.filePath = "";
    
    // El programa nuevo no tiene cambios sin guardar.
    ProgramData.modified[0] = false;
    
    // Se actualiza el titulo.
    updateTitle();
    
    // Se manda un mensaje, indicando que se creo un nuevo programa para ROBI.
    Editor.showMessage(Translator.translate("Nuevo programa"));
    ProgramData.panel.redraw();
    return true;
  }

  // Se leen 4 bytes para formar un entero con signo (big-endian).
  private static int readInt(FileInputStream a) throws IOException {
    // Java evaluates the four reads left to right, so the first byte read is the most significant;
    // 00 00 01 02 gives 258. At end of file every read returns -1, so the result is -1. readLabels
    // takes that as "no labels" and readStrings rejects it as a wrong length.
    return ((a.read() << 24) | (a.read() << 16) | (a.read() << 8) | (a.read()));
  }

  // Lee una lista de cadenas de longitud fija. Cada caracter ocupa 2 bytes y
  // un valor 0 marca el final de la cadena.
  private static void readFixedStrings(FileInputStream a, String[] b, int c) throws IOException {
    for (int i = 0; i < b.length; ++i) {
      byte[] string = new byte[2 * c];
      // Bytes this read does not fill stay 0, so they end the string early.
      a.read(string);
      
      // Se toma el primer byte de cada par hasta encontrar un 0.
      int it;
      for (it = 0; it < (string.length / 2); ++it) {
        // Compacting in place works because the write index it never passes the read index 2*it.
        // Only the first byte of each pair is kept. With no 0, the string takes all c characters;
        // with c = 20, each name uses 40 bytes of the file.
        string[it] = string[2 * it];
        if (string[it] == 0) {
          break;
        }
      }
      
      b[i] = new String(string, 0, it);
    }
  }

  // Se lee una cadena donde el primer entero define la cantidad de bytes.
  private static String readString(FileInputStream a) {
    try {
      int size = readInt(a);
      
      if (size > 0) {
        byte[] bytes = new byte[size];
        a.read(bytes);
      
        return new String(bytes);
      } else if (size < 0) {
        throw new Exception("Tama\u00f1o negativo");
      } else {
        // A zero length gives null, not "". writeString stores both null and "" as length 0, so
        // empty strings come back as null after a save and reopen.
        return null;
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // Se lee un arreglo de cadenas precedido por su longitud.
  private static void readStrings(FileInputStream a, String[] b) {
    try {
      // The stored count must equal the array size exactly. At end of file readInt gives -1, which
      // fails this check.
      if (readInt(a) == b.length) {
        for (int i = 0; i < b.length; ++i) {
          b[i] = readString(a);
        }
      } else {
        throw new Exception("Tama\u00f1o incorrecto");
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // Convierte la codificacion de los operandos de los archivos .robi al
  // formato actual.
  private static void convertOperands() {
    // Se recorren las instrucciones de la memoria.
    int[] offset = new int[1];
    
    for (offset[0] = 2; offset[0] < 980; ProgramData.nextInstruction(offset)) {
      if (ProgramData.byteAt(offset[0]) == 3) {
        // A two-bit field holding 2 (binary 10) is turned into 1 (binary 01) by the XOR with 3,
        // and its operand byte is lowered by 56. A field holding 0, 1 or 3 is left alone. The same
        // rule repeats below, with flag and operand offsets that differ per instruction.
        if (((ProgramData.byteAt(offset[0] + 2) >> 6) & 3) == 2) {
          ProgramData.memory[ProgramData.currentProgram][offset[0] + 2] ^= (3 << 6);
          ProgramData.memory[ProgramData.currentProgram][offset[0] + 1] -= 56;
        }
        
        if (((ProgramData.byteAt(offset[0] + 2) >> 4) & 3) == 2) {
          ProgramData.memory[ProgramData.currentProgram][offset[0] + 2] ^= (3 << 4);
          ProgramData.memory[ProgramData.currentProgram][offset[0] + 3] -= 56;
        }
        
      } else if (ProgramData.byteAt(offset[0]) == 110) {
        if (((ProgramData.byteAt(offset[0] + 2) >> 6) & 3) == 2) {
          ProgramData.memory[ProgramData.currentProgram][offset[0] + 2] ^= (3 << 6);
          ProgramData.memory[ProgramData.currentProgram][offset[0] + 1] -= 56;
        }
        
        if (((ProgramData.byteAt(offset[0] + 2) >> 4) & 3) == 2) {
          ProgramData.memory[ProgramData.currentProgram][offset[0] + 2] ^= (3 << 4);
          ProgramData.memory[ProgramData.currentProgram][offset[0] + 3] -= 56;
        }
        
      } else if (ProgramData.byteAt(offset[0]) == 5) {
        if (((ProgramData.byteAt(offset[0] + 4) >> 6) & 3) == 2) {
          ProgramData.memory[ProgramData.currentProgram][offset[0] + 4] ^= (3 << 6);
          ProgramData.memory[ProgramData.currentProgram][offset[0] + 2] -= 56;
        }
        
        if (((ProgramData.byteAt(offset[0] + 4) >> 4) & 3) == 2) {
          ProgramData.memory[ProgramData.currentProgram][offset[0] + 4] ^= (3 << 4);
          ProgramData.memory[ProgramData.currentProgram][offset[0] + 5] -= 56;
        }
        
      } else if ((ProgramData.byteAt(offset[0]) == 6) || (ProgramData.byteAt(offset[0]) == 12) ||
          (ProgramData.byteAt(offset[0]) == 19)) {
        if (((ProgramData.byteAt(offset[0] + 3) >> 6) & 3) == 2) {
          ProgramData.memory[ProgramData.currentProgram][offset[0] + 3] ^= (3 << 6);
          ProgramData.memory[ProgramData.currentProgram][offset[0] + 1] -= 56;
        }
        
        if (((ProgramData.byteAt(offset[0] + 3) >> 4) & 3) == 2) {
          ProgramData.memory[ProgramData.currentProgram][offset[0] + 3] ^= (3 << 4);
          ProgramData.memory[ProgramData.currentProgram][offset[0] + 4] -= 56;
        }
        
      } else if (ProgramData.byteAt(offset[0]) == 16) {
        if (((ProgramData.byteAt(offset[0] + 8) >> 6) & 3) == 2) {
          ProgramData.memory[ProgramData.currentProgram][offset[0] + 8] ^= (3 << 6);
          ProgramData.memory[ProgramData.currentProgram][offset[0] + 2] -= 56;
        }
        
        if (((ProgramData.byteAt(offset[0] + 8) >> 4) & 3) == 2) {
          ProgramData.memory[ProgramData.currentProgram][offset[0] + 8] ^= (3 << 4);
          ProgramData.memory[ProgramData.currentProgram][offset[0] + 4] -= 56;
        }
        
        if (((ProgramData.byteAt(offset[0] + 8) >> 2) & 3) == 2) {
          ProgramData.memory[ProgramData.currentProgram][offset[0] + 8] ^= (3 << 2);
          ProgramData.memory[ProgramData.currentProgram][offset[0] + 6] -= 56;
        }
      }
    }
  }

  // Convierte las instrucciones de tipo 5 de los archivos .robi al formato
  // actual, insertando los bytes que faltan.
  private static void convertWaitBlocks() {
    // Se recorren las instrucciones de la memoria.
    int[] offset = new int[1];
    
    for (offset[0] = 2; offset[0] < 980; ProgramData.nextInstruction(offset)) {
      if (ProgramData.byteAt(offset[0]) == 5) {
        // With nonzero low four bits, bit 6 is set and two bytes are inserted at +2: a zero and a
        // copy of the byte at +1. Both inserts use the same position.
        if ((ProgramData.byteAt(offset[0] + 2) & 15) != 0) {
          ProgramData.memory[ProgramData.currentProgram][offset[0] + 2] |= (1 << 6);
          Editor.insertByte(offset[0] + 2, (byte) 0);
          Editor.insertByte(offset[0] + 2,
                            ProgramData.byteAt(offset[0] + 1));
        } else {
          // Otherwise bits 4-5 are copied into bits 6-7, so 0x20 becomes 0xA0. The byte at +4 is
          // read again before each insert.
          ProgramData.memory[ProgramData.currentProgram][offset[0] + 2] |=
              ((ProgramData.byteAt(offset[0] + 2) & (3 << 4)) << 2);
          Editor.insertByte(offset[0] + 2,
                            ProgramData.byteAt(offset[0] + 4));
          Editor.insertByte(offset[0] + 2,
                            ProgramData.byteAt(offset[0] + 4));
        }
      }
    }
  }

  // Se leen las etiquetas del programa (texto, fuente, tamano, estilo, color
  // y posicion).
  private static void readLabels(FileInputStream a) {
    try {
      // Se eliminan las etiquetas previas.
      ProgramData.labels.clear();
      
      int count = readInt(a);
      // -1 is also what readInt yields at end of file, so a file that stops right after the notes
      // opens with no labels.
      if (count == -1) {
        // El programa no tiene etiquetas.
        return;
      } else if (count < -1) {
        // La cantidad de etiquetas no puede ser negativa.
        throw new Exception("Tama\u00f1o negativo");
      } else {
        // Se agregan las etiquetas a la vista de bloques de ROBI.
        for (int i = 0; i < count; ++i) {
          // Arguments are evaluated left to right, which matches the order writeLabels uses: text,
          // font, size, style, red, green, blue, x, y. A -1 colour byte at end of file makes the
          // Color constructor throw, and open then clears the labels.
          TextLabel textLabel =
              new TextLabel(readString(a), readString(a), a.read(), a.read(),
                            new Color(a.read(), a.read(), a.read()),
                            readInt(a), readInt(a));
          ProgramData.labels.add(textLabel);
          textLabel.addMouseListener(ProgramData.panel);
          textLabel.addMouseMotionListener(ProgramData.panel);
          
          // Se ignora un entero reservado.
          readInt(a);
        }
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // Esta funcion define como es que se lee un programa completo para ROBI.
  public static boolean open(String a) {
    try {
      // Se abre el programa indicado y se lee su contenido para meterlo en los
      // arreglos correspondientes.
      Editor.filePath = a;
      
      FileInputStream robi = new FileInputStream(Editor.filePath);
      // Both formats start with raw memory, as many bytes as the array holds, and the string
      // blocks follow directly after it.
      robi.read(ProgramData.memory[ProgramData.currentProgram]);
      
      // Se abre el programa dependiendo de su extension de archivo.
      // Formato antiguo (.robi).
      if (ExtensionFilter.hasExtension(Editor.filePath, "robi")) {
        readFixedStrings(robi, ProgramData.variableNames[ProgramData.currentProgram], 20);
        readFixedStrings(robi, ProgramData.comments[ProgramData.currentProgram], 40);
        // Wait blocks are widened before convertOperands runs, because that pass expects
        // instruction 5 to have its flag byte at +4 and an operand at +5, the layout after the two
        // inserted bytes.
        convertWaitBlocks();
        convertOperands();
        // El formato antiguo no tiene etiquetas.
        ProgramData.labels.clear();
      
      // Formato actual.
      } else {
        // After the memory, a .robix file holds variable names, comments, notes and labels, in the
        // order save writes them.
        readStrings(robi, ProgramData.variableNames[ProgramData.currentProgram]);
        readStrings(robi, ProgramData.comments[ProgramData.currentProgram]);
        // Las notas y las etiquetas son opcionales.
        try {
          // Notes and labels share one catch, so a failure in either leaves no labels, while the
          // names and comments already read stay.
          readStrings(robi, ProgramData.notes[ProgramData.currentProgram]);
          readLabels(robi);
        } catch (Exception e) {
          // Se borran las etiquetas por si acaso...
          ProgramData.labels.clear();
        }
      }
      
      robi.close();
    } catch (Exception e) {
      // Se imprime el stack trace en la consola.
      e.printStackTrace();
      
      // Ocurrio un error al momento de abrir el programa.
      newProgram();
      // newProgram clears filePath, so the path set for reading does not survive a failed open.
      Editor.showMessage(Translator.translate("ERROR: No se pudo abrir el programa."));
      return false;
    }
    
    // Se actualizan los datos del programa.
    ProgramData.refresh();
    
    // Se verifica que el programa sea valido.
    if (!ProgramData.panel.rebuildBlocks()) {
      // El programa esta danado, se crea uno nuevo.
      newProgram();
      // rebuildBlocks returning false means the memory just read is discarded and replaced by a
      // new program.
      Editor.showMessage(Translator.translate("ERROR: El programa esta danado."));
      return false;
    } else {
      // Hubo exito con la lectura del archivo, se modifica la barra de titulo
      // junto con el resto de los parametros.
      ProgramData.modified[ProgramData.currentProgram] = false;
      updateTitle();
      ProgramData.panel.redraw();
    
      Editor.showMessage(Translator.translate("El programa se abrio correctamente."));
      return true;
    }
  }

  // Se lee solo la memoria de un programa para el robot indicado.
  public static boolean loadProgram(RobotView robot,
                                    String a) {
    try {
      // Se inicializa el arreglo de bytes con 980 posiciones.
      if (robot.program == null) {
        // The buffer is allocated only once and reused for later loads. Only the memory block is
        // read; names, comments and labels are ignored.
        robot.program = new byte[980];
      }
      
      // Se lee el contenido de un programa y se guarda.
      FileInputStream robi = new FileInputStream(a);
      robi.read(robot.program);
      
      // Se cierra el archivo abierto.
      robi.close();
    
      return true;
    } catch (Exception e) {
      // No se pudo leer el archivo.
      e.printStackTrace();
      Editor.showMessage(Translator.translate("ERROR: No se pudo abrir el programa."));
      return false;
    }
  }

  // Antes de abrir otro programa se pregunta si se guarda el programa que se
  // esta usando.
  public static boolean askSaveBeforeOpen() {
    // Hay cambios sin guardar.
    if (ProgramData.modified[ProgramData.currentProgram]) {
      // Se pregunta al usuario si desea guardarlo antes de abrir otro.
      byte result = MessageDialog.ask(Translator.translate(
         "_Deseas guardar el programa antes de abrir otro_"), (byte) 4);
      
      // El usuario desea guardar el programa.
      if (result == 5) {
        // A failed or cancelled save stops the opening of the other program.
        if (!save()) {
          return false;
        }
      } else if (result == 3) {
        return false;
      }
    }
    
    // Se puede continuar con la apertura.
    return true;
  }

  // Se escribe un entero de 4 bytes (big-endian).
  private static void writeInt(FileOutputStream a, int b) throws IOException {
    // Unsigned shifts keep the sign out of the high bytes, and write keeps only the low 8 bits, so
    // 258 is written as 00 00 01 02, the reverse of readInt.
    a.write((byte) (b >>> 24));
    a.write((byte) (b >>> 16));
    a.write((byte) (b >>> 8));
    a.write((byte) b);
  }

  // Se guarda una cadena precedida por su cantidad de bytes.
  private static void writeString(FileOutputStream a, String b) throws IOException {
    if (b != null) {
      // The prefix counts bytes in the platform default charset, not characters; readString
      // decodes with the same default.
      byte[] bytes = b.getBytes();
      writeInt(a, bytes.length);
      a.write(bytes);
    } else {
      writeInt(a, 0);
    }
  }

  // Se guarda una lista de cadenas dentro de un archivo normal.
  private static void writeStrings(FileOutputStream a, String[] b) throws IOException {
    writeInt(a, b.length);
    for (int i = 0; i < b.length; ++i) {
      writeString(a, b[i]);
    }
  }

  // Se guardan todas las etiquetas del programa.
  private static void writeLabels(FileOutputStream a) throws IOException {
    // An empty list writes 0, not the -1 that readLabels also accepts.
    writeInt(a, ProgramData.labels.size());
    for (TextLabel label : (List<TextLabel>) ProgramData.labels) {
      writeString(a, label.getLabelText());
      writeString(a, label.getFontName());
      // Size, style and colour take one byte each, so values above 255 lose their high bits, and
      // readLabels reads them back as 0 to 255. A font size of 30 fits.
      a.write((byte) label.getFontSize());
      a.write((byte) label.getFontStyle());
      a.write((byte) label.getColor().getRed());
      a.write((byte) label.getColor().getGreen());
      a.write((byte) label.getColor().getBlue());
      writeInt(a, label.getLabelX());
      writeInt(a, label.getLabelY());
      // Entero reservado.
      writeInt(a, 0);
    }
  }

  // Se guarda el programa actual en su archivo.
  public static boolean save() {
    // An empty path goes through saveAs, which sets an absolute path before calling back here, so
    // the two never loop.
    if (Editor.filePath.equals("")) {
      // El programa actual no tiene nombre, por lo que se pide uno.
      return saveAs();
    } else {
      try {
        // Guarda los cambios hechos en la memoria temporal de ROBI en el
        // archivo de programa.
        FileOutputStream robi = new FileOutputStream(Editor.filePath);
        
        // Se guarda la memoria del programa.
        robi.write(ProgramData.memory[ProgramData.currentProgram]);
        
        // Se vacian los nombres de las variables sin usar.
        for (int i = 0; i < 50; ++i) {
          // Names of unused variables are blanked in the open program itself, not only in the
          // file. The loop covers 50 variables.
          if (ProgramData.variableUsed[i] == false) {
            ProgramData.variableNames[ProgramData.currentProgram][i] = "";
          }
        }
        
        // Se guardan las cadenas del programa actual.
        writeStrings(robi, ProgramData.variableNames[ProgramData.currentProgram]);
        // This block order must stay in step with open: memory, names, comments, notes, labels.
        writeStrings(robi, ProgramData.comments[ProgramData.currentProgram]);
        writeStrings(robi, ProgramData.notes[ProgramData.currentProgram]);
        
        // Se guardan las etiquetas de los bloques y se cierra el archivo.
        writeLabels(robi);
        robi.close();
      } catch (Exception e) {
        // Ocurrio un error al guardar las cosas.
        Editor.showMessage(Translator.translate("ERROR: No se pudo guardar el programa."));
        return false;
      }
      
      // Hubo exito con el guardado.
      ProgramData.modified[ProgramData.currentProgram] = false;
      // The modified flag is cleared only after every write succeeded, so the title drops the
      // asterisk and the save button is disabled.
      updateTitle();
      Editor.showMessage(Translator.translate("El programa se guardo correctamente."));
      return true;
    }
  }

  // Guarda el programa con un nombre elegido por el usuario.
  public static boolean saveAs() {
    JFileChooser chooser = new JFileChooser(lastDirectory);
    
    // Solo se permiten programas .robix.
    chooser.setFileFilter(new ExtensionFilter(
        Translator.translate("Programas de ROBI") + " 3.0", "robix"));
    
    // Se impide que el usuario elija la opcion "todos los archivos".
    chooser.setAcceptAllFileFilterUsed(false);
    
    // Se coloca el nombre del archivo en donde se guardaran los cambios, se usa
    // el mismo que esta en la barra de titulo.
    chooser.setSelectedFile(new File(Editor.filePath));
    
    // Se intenta guardar un archivo.
    if (chooser.showDialog(Principal.instance.frame, Translator.translate("Guardar"))
                                            == JFileChooser.APPROVE_OPTION) {
      // Se aprovecha y se salva la direccion de la carpeta...
      lastDirectory = chooser.getCurrentDirectory().
                                            getAbsolutePath();
      
      String file = chooser.getSelectedFile().getAbsolutePath();
      
      // Un nombre terminado en .robi se cambia a .robix.
      if (ExtensionFilter.hasExtension(file, "robi")) {
        // A name ending in .robi becomes .robix, so a save never overwrites a file in the old
        // format.
        file += "x";
      }
      
      // Se agrega la extension del filtro si falta.
      if (!ExtensionFilter.hasExtension(file, ((ExtensionFilter)
                                        chooser.getFileFilter()).extensions)) {
        // The extension is added only when missing, so "demo" becomes "demo.robix".
        file += "." + ((ExtensionFilter)
                                        chooser.getFileFilter()).extensions;
      }
      
      // Se pregunta si se reemplaza el archivo existente.
      if (new File(file).exists()) {
        int response = MessageDialog.ask(
               Translator.translate("El archivo ya existe. _Desea reemplazarlo_"), (byte) 3);
        
        // No quiere reemplazarlo.
        if (response == 4) {
          // An answer of 4 keeps the existing file and nothing is saved.
          return false;
        }
      }
      
      // Se guarda la direccion anterior por si falla el guardado.
      String name = Editor.filePath;
      
      // Si el guardado funciona, la nueva direccion se queda como la
      // direccion de guardado.
      Editor.filePath = file;
      
      // Se guarda el archivo.
      if (save()) {
        return true;
      } else {
        // The previous path is restored, so a failed save leaves the title and later saves
        // pointing at the old file.
        Editor.filePath = name;
        return false;
      }
    }
    
    // El usuario cancelo el guardado.
    return false;
  }

  // Se crea el titulo del simulador.
  public static void updateSimulationTitle() {
    String title = Translator.translate("Simulacion") + " (";
    
    // Se agrega el titulo de la pista.
    if (SimulationPanel.instance.scene.trackName.equals("")) {
      title += Translator.translate("Nueva pista");
    } else {
      title += SimulationPanel.instance.scene.trackName;
    }
    
    // Se marca si la pista tiene cambios.
    if (SimulationPanel.instance.scene.changeCount != SimulationPanel.instance.scene.savedChangeCount) {
      // The asterisk appears while changeCount differs from savedChangeCount.
      title += ")* -> ";
    } else {
      title += ") -> ";
    }
    
    if (SimulationPanel.instance.scene.timer != null) {
      // The frame rate is shown as half the timer rate, so a rate of 60 shows "30 fps)".
      title += Integer.toString(SimulationPanel.instance.scene.timer.getRate() / 2) + " fps)";
    } else {
      title += Translator.translate("detenido");
    }
    
    SimulationPanel.instance.window.setTitle(title);
  }

}
