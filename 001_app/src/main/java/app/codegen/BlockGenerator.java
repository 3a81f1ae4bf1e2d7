package app.codegen;

import com.codeminders.hidapi.HIDDevice;
import com.codeminders.hidapi.HIDManager;
import app.dialogs2.MessageDialog;
import device.DeviceDatabase;
import app.robot.Game;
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
import valneLor.Principal;
import app.robot.Obstacle;
import app.robot.RobotListPanel;
import app.robot.SimulationPlayer;
import app.ui.DiagramBlock;
import valneLor.EditorLayout;
import valneLor.ProgramCanvas;
import resources.ThemeDialog;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Iterator;
import javax.imageio.ImageIO;
import app.dialogs.PasswordDialog;
import app.dialogs.ToolAccessDialog;
import app.dialogs2.LightsDialog;
import app.dialogs2.LineSensorDialog;
import app.dialogs2.ObstacleSensorDialog;
import app.highlight.CodeEditor;
import java.io.FileReader;
import java.io.FileWriter;
import app.dialogs2.ComparisonDialog;
import app.dialogs2.DelayDialog;
import app.dialogs2.ForLoopDialog;
import app.dialogs2.FormulaDialog;
import app.dialogs2.MemoryDialog;
import app.dialogs2.PrintTextDialog;
import app.dialogs2.ReadVariableDialog;
import app.dialogs2.SoundDialog;
import app.dialogs2.TractionDialog;
import app.dialogs2.LabelDialog;
import app.dialogs2.MathOperationDialog;
import app.dialogs2.PencilDialog;
import com.codeminders.hidapi.ClassPathLibraryLoader;
import com.codeminders.hidapi.HIDDeviceInfo;
import java.net.SocketException;
import java.util.Calendar;

/**
 * Instances only carry the instructionText and commentText pair set by the constructors; all other
 * state is static and shared by every caller.
 */
public class BlockGenerator {


  // Se actualiza el titulo de la ventana principal.
  public static void updateTitle() {
    // The title is built as name, then the path in parentheses, then '*' when the program is
    // modified, then ' -> used/980'; an edited, never-saved program with 40 code bytes ends with
    // ')* -> 40/980'.
    String title = "RobiSoft 6.0.5 (";
    
    // An empty filePath marks a program that has never been saved; saveProgram makes the same test
    // to send it to saveProgramAs.
    if (EditorLayout.filePath.equals("")) {
      title += Language.translate("Sin titulo") + ")";
    } else {
      title += EditorLayout.filePath + ")";
    }
    
    // The save button is enabled exactly when the current program has unsaved changes, so every
    // path that sets or clears modified must call updateTitle to keep the button in step.
    if (ProgramCanvas.modified[ProgramCanvas.currentProgram]) {
      EditorLayout.saveFileButton.setEnabled(true);
      title += "*";
    } else {
      EditorLayout.saveFileButton.setEnabled(false);
    }
    
    // 980 is the cell capacity used throughout this class (the conversion loops stop there and
    // readProgramBytes allocates that many bytes), so the suffix shows how much of it codeLength
    // fills.
    title += " -> " + Integer.toString(ProgramCanvas.codeLength) + "/"
             + Integer.toString(980);
    
    Principal.instance.frame.setTitle(title);
  }
  
  // Crea un programa nuevo, preguntando antes si se guardan los cambios.
  public static boolean newProgram() {
    byte result;
    
    // Se verifica si los cambios fueron guardados, si no se muestra la caja.
    if (ProgramCanvas.modified[ProgramCanvas.currentProgram]) {
      // Style 4 is a three-way save prompt: 5 means save first, 3 means cancel, and any other
      // answer throws the changes away and goes on.
      result = MessageDialog.showWithType(
          Language.translate("_Deseas guardar el programa antes de crear uno_"),
          (byte) 4);
      
      // El usuario acepto, por lo tanto se guardan los cambios del programa.
      if (result == 5) {
        // A failed save, or a cancelled Save As dialog inside saveProgram, stops before anything
        // is reset, and the false result tells the caller to stop too.
        if (!saveProgram()) {
          return false;
        }
      } else if (result == 3) {
        // Cancelling leaves the current program, its path and its modified flag exactly as they
        // were.
        return false;
      }
    }
    
    // Se vuelve al primer programa.
    ProgramCanvas.currentProgram = 0;
    
    // Se actualizan los datos del programa.
    ProgramCanvas.clearCollapsedBlocks();
    
    Principal.setMaxIndex(0);
    
    // Se restablecen los bytecode-s por defecto.
    ProgramCanvas.opcodes[0][0] = 82;
    // The empty program is the header 82, -3 followed by -2 in cell 2. compileCode writes the same
    // first two cells, and emitBlock returns when it meets the -2.
    ProgramCanvas.opcodes[0][1] = -3;
    ProgramCanvas.opcodes[0][2] = -2;
    
    // Se limpian las etiquetas.
    ProgramCanvas.commentLabels.clear();
    
    // Se agrega la etiqueta de titulo del programa nuevo.
    ProgramCanvas.commentLabels.add(new TextLabel(Language.translate("Programa nuevo"),
                        "Consolas", 30, 0, Color.RED, 110, 0));
    ((TextLabel) ProgramCanvas.commentLabels.get(0)).addMouseListener(ProgramCanvas.instance);
    ((TextLabel) ProgramCanvas.commentLabels.get(0)).addMouseMotionListener(ProgramCanvas.instance);
    ((TextLabel) ProgramCanvas.commentLabels.get(0)).refresh();
    // The canvas is rebuilt only after the cells and the label list are reset, so it shows the
    // empty program together with its one title label.
    ProgramCanvas.instance.loadProgram();
    
    // El programa nuevo no tiene archivo.
    EditorLayout.filePath = "";
    
    // El programa nuevo no tiene cambios sin guardar.
    ProgramCanvas.modified[0] = false;
    
    // Se actualiza el titulo.
    updateTitle();
    
    // Se manda un mensaje, indicando que se creo un nuevo programa para ROBI.
    EditorLayout.showStatusMessage(Language.translate("Nuevo programa"));
    ProgramCanvas.instance.repaint();
    // true means the old program was saved or discarded and the canvas now holds the empty one.
    return true;
  }

  // Se leen 4 bytes para formar un entero con signo (big-endian).
  private static int readInt(FileInputStream a) throws IOException {
    // Each read returns 0..255, so the shifts and ORs assemble a big-endian int: bytes 00 00 01 2C
    // give 300. A first byte of 0xFF gives a negative value, such as -1 for FF FF FF FF, which
    // readLabels accepts as its 'no labels' mark.
    return ((a.read() << 24) | (a.read() << 16) | (a.read() << 8) | (a.read()));
  }

  // Lee una lista de cadenas de longitud fija. Cada caracter ocupa 2 bytes y
  // un valor 0 marca el final de la cadena.
  private static void readFixedStrings(FileInputStream a, String[] b, int c) throws IOException {
    // Each string takes a fixed slot of 2*c bytes; with c = 20 every variable name uses 40 bytes,
    // whatever its length.
    for (int i = 0; i < b.length; ++i) {
      byte[] string = new byte[2 * c];
      // The whole slot is read even when the text ends early, which keeps the stream aligned on
      // the next slot.
      a.read(string);
      
      // Se toma el primer byte de cada par hasta encontrar un 0.
      int it;
      // The loop compacts in place: byte 2*it moves to index it, and since 2*it is never below it,
      // no unread byte is overwritten. A slot of 'A',0,'B',0,0,0 becomes 'AB' and stops at the
      // zero; a slot with no zero keeps all c characters.
      for (it = 0; it < (string.length / 2); ++it) {
        string[it] = string[2 * it];
        if (string[it] == 0) {
          break;
        }
      }
      
      // Only the first it bytes become the string, decoded with the platform default charset.
      b[i] = new String(string, 0, it);
    }
  }

  // Se lee una cadena donde el primer entero define la cantidad de bytes.
  private static String readString(FileInputStream a) {
    try {
      // The length prefix counts bytes, matching writeString, which writes the length of
      // getBytes().
      int size = readInt(a);
      
      if (size > 0) {
        byte[] bytes = new byte[size];
        a.read(bytes);
      
        return new String(bytes);
      } else if (size < 0) {
        throw new Exception("Tama\u00f1o negativo");
      } else {
        // A length of zero yields null, not an empty string. writeString stores null as 0, so null
        // survives a save and reload, but an empty string also comes back as null.
        return null;
      }
    } catch (Throwable t) {
      // rethrow lets checked exceptions such as IOException leave a method that declares none,
      // keeping the original exception object and type.
      throw rethrow(t);
    }
  }

  // Se relanza la excepcion sin cambios, aunque sea comprobada.
  private static RuntimeException rethrow(Throwable t) {
    // Calling throwAs with T bound to RuntimeException makes the compiler accept throwing any
    // Throwable as unchecked; the cast is erased at run time, so the original object is thrown
    // unchanged.
    BlockGenerator.<RuntimeException>throwAs(t);
    // Never reached. The RuntimeException return type only lets callers write 'throw rethrow(t)',
    // so the compiler sees that the path ends.
    return null;
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> void throwAs(Throwable t) throws T {
    throw (T) t;
  }

  // Se lee un arreglo de cadenas precedido por su longitud.
  private static void readStrings(FileInputStream a, String[] b) {
    try {
      // The stored count must equal the destination array's length. A different count raises
      // 'Tamaño incorrecto', which openProgram treats as a failed open for the name and label
      // sections, or as missing extras, which only drops the floating labels.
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
    
    // Scanning starts at cell 2, just past the two header cells. offset is a one-element array so
    // that ProgramCanvas.advance can move the position in place past each instruction.
    for (offset[0] = 2; offset[0] < 980; ProgramCanvas.advance(offset)) {
      // For opcodes 3 and 110 the flag byte sits at +2: bits 7-6 govern the operand at +1 and bits
      // 5-4 the one at +3.
      if (ProgramCanvas.opcodeAt(offset[0]) == 3) {
        // A 2-bit field equal to 2 (binary 10) is turned into 01 by XOR with 11, and its operand
        // is lowered by 56. For example, flag 0x80 with operand 60 becomes flag 0x40 with operand
        // 4.
        if (((ProgramCanvas.opcodeAt(offset[0] + 2) >> 6) & 3) == 2) {
          ProgramCanvas.opcodes[ProgramCanvas.currentProgram][offset[0] + 2] ^= (3 << 6);
          ProgramCanvas.opcodes[ProgramCanvas.currentProgram][offset[0] + 1] -= 56;
        }
        
        if (((ProgramCanvas.opcodeAt(offset[0] + 2) >> 4) & 3) == 2) {
          // Same rewrite for the second field, using mask 3<<4 = 0x30: a field value of 0x20
          // becomes 0x10.
          ProgramCanvas.opcodes[ProgramCanvas.currentProgram][offset[0] + 2] ^= (3 << 4);
          ProgramCanvas.opcodes[ProgramCanvas.currentProgram][offset[0] + 3] -= 56;
        }
        
      } else if (ProgramCanvas.opcodeAt(offset[0]) == 110) {
        if (((ProgramCanvas.opcodeAt(offset[0] + 2) >> 6) & 3) == 2) {
          ProgramCanvas.opcodes[ProgramCanvas.currentProgram][offset[0] + 2] ^= (3 << 6);
          ProgramCanvas.opcodes[ProgramCanvas.currentProgram][offset[0] + 1] -= 56;
        }
        
        if (((ProgramCanvas.opcodeAt(offset[0] + 2) >> 4) & 3) == 2) {
          ProgramCanvas.opcodes[ProgramCanvas.currentProgram][offset[0] + 2] ^= (3 << 4);
          ProgramCanvas.opcodes[ProgramCanvas.currentProgram][offset[0] + 3] -= 56;
        }
        
      } else if (ProgramCanvas.opcodeAt(offset[0]) == 5) {
        // For opcode 5 the flag byte is at +4; bits 7-6 now govern the operand at +2, while bits
        // 5-4 govern the one at +5.
        if (((ProgramCanvas.opcodeAt(offset[0] + 4) >> 6) & 3) == 2) {
          ProgramCanvas.opcodes[ProgramCanvas.currentProgram][offset[0] + 4] ^= (3 << 6);
          ProgramCanvas.opcodes[ProgramCanvas.currentProgram][offset[0] + 2] -= 56;
        }
        
        if (((ProgramCanvas.opcodeAt(offset[0] + 4) >> 4) & 3) == 2) {
          ProgramCanvas.opcodes[ProgramCanvas.currentProgram][offset[0] + 4] ^= (3 << 4);
          ProgramCanvas.opcodes[ProgramCanvas.currentProgram][offset[0] + 5] -= 56;
        }
        
      } else if ((ProgramCanvas.opcodeAt(offset[0]) == 6) || (ProgramCanvas.opcodeAt(offset[0]) == 12) ||
          (ProgramCanvas.opcodeAt(offset[0]) == 19)) {
        // Opcodes 6, 12 and 19, which emitBlock writes as if, while and do-while comparisons, keep
        // their flags at +3 for the operands at +1 and +4.
        if (((ProgramCanvas.opcodeAt(offset[0] + 3) >> 6) & 3) == 2) {
          ProgramCanvas.opcodes[ProgramCanvas.currentProgram][offset[0] + 3] ^= (3 << 6);
          ProgramCanvas.opcodes[ProgramCanvas.currentProgram][offset[0] + 1] -= 56;
        }
        
        if (((ProgramCanvas.opcodeAt(offset[0] + 3) >> 4) & 3) == 2) {
          ProgramCanvas.opcodes[ProgramCanvas.currentProgram][offset[0] + 3] ^= (3 << 4);
          ProgramCanvas.opcodes[ProgramCanvas.currentProgram][offset[0] + 4] -= 56;
        }
        
      } else if (ProgramCanvas.opcodeAt(offset[0]) == 16) {
        // Opcode 16 has three converted operands, at +2, +4 and +6. Their fields are bits 7-6, 5-4
        // and 3-2 of the flag byte at +8.
        if (((ProgramCanvas.opcodeAt(offset[0] + 8) >> 6) & 3) == 2) {
          ProgramCanvas.opcodes[ProgramCanvas.currentProgram][offset[0] + 8] ^= (3 << 6);
          ProgramCanvas.opcodes[ProgramCanvas.currentProgram][offset[0] + 2] -= 56;
        }
        
        if (((ProgramCanvas.opcodeAt(offset[0] + 8) >> 4) & 3) == 2) {
          ProgramCanvas.opcodes[ProgramCanvas.currentProgram][offset[0] + 8] ^= (3 << 4);
          ProgramCanvas.opcodes[ProgramCanvas.currentProgram][offset[0] + 4] -= 56;
        }
        
        if (((ProgramCanvas.opcodeAt(offset[0] + 8) >> 2) & 3) == 2) {
          // Mask 3<<2 = 0x0C, so a field of 0x08 becomes 0x04.
          ProgramCanvas.opcodes[ProgramCanvas.currentProgram][offset[0] + 8] ^= (3 << 2);
          ProgramCanvas.opcodes[ProgramCanvas.currentProgram][offset[0] + 6] -= 56;
        }
      }
    }
  }

  // Convierte las instrucciones de tipo 5 de los archivos .robi al formato
  // actual, insertando los bytes que faltan.
  private static void convertMathBlocks() {
    // Se recorren las instrucciones de la memoria.
    int[] offset = new int[1];
    
    // insertByte shifts the rest of the program, so each instruction is widened before
    // ProgramCanvas.advance measures it and moves offset past it.
    for (offset[0] = 2; offset[0] < 980; ProgramCanvas.advance(offset)) {
      if (ProgramCanvas.opcodeAt(offset[0]) == 5) {
        // A nonzero low nibble in the byte at +2 picks the first layout. That byte gets bit 6 set,
        // then 0 is inserted at +2, and then a copy of the operand at +1 is inserted at +2 ahead
        // of the 0. The result is operand, operand, 0 at +1..+3, with the flag byte moved to +4.
        if ((ProgramCanvas.opcodeAt(offset[0] + 2) & 15) != 0) {
          ProgramCanvas.opcodes[ProgramCanvas.currentProgram][offset[0] + 2] |= (1 << 6);
          EditorLayout.insertByte(offset[0] + 2, (byte) 0);
          EditorLayout.insertByte(offset[0] + 2,
                            ProgramCanvas.opcodeAt(offset[0] + 1));
        } else {
          // The other layout copies bits 5-4 of the byte at +2 into bits 7-6, so 0x20 becomes 0xA0
          // before convertOperands reads it.
          ProgramCanvas.opcodes[ProgramCanvas.currentProgram][offset[0] + 2] |=
              ((ProgramCanvas.opcodeAt(offset[0] + 2) & (3 << 4)) << 2);
          // The second insert reads +4 after the first has shifted the bytes, so it copies a
          // different byte. With a, f, x, y at +1..+4, the first insert puts y at +2, the second
          // finds x at +4 and puts it at +2, giving a, x, y, f, x, y with the flag byte at +4.
          EditorLayout.insertByte(offset[0] + 2,
                            ProgramCanvas.opcodeAt(offset[0] + 4));
          EditorLayout.insertByte(offset[0] + 2,
                            ProgramCanvas.opcodeAt(offset[0] + 4));
        }
      }
    }
  }

  // Se leen las etiquetas del programa (texto, fuente, tamano, estilo, color
  // y posicion).
  private static void readLabels(FileInputStream a) {
    try {
      // Se eliminan las etiquetas previas.
      ProgramCanvas.commentLabels.clear();
      
      int count = readInt(a);
      // writeLabels stores the list size, so an empty list comes back as 0 and the loop does
      // nothing; -1 is a separate mark for a program with no labels.
      if (count == -1) {
        // El programa no tiene etiquetas.
        return;
      } else if (count < -1) {
        // La cantidad de etiquetas no puede ser negativa.
        throw new Exception("Tama\u00f1o negativo");
      } else {
        // Se agregan las etiquetas a la vista de bloques de ROBI.
        for (int i = 0; i < count; ++i) {
          // Java evaluates arguments left to right, so the reads happen in the order writeLabels
          // writes: text, font name, size byte, style byte, red, green, blue, x, y. Reordering the
          // arguments would shift every field that follows.
          TextLabel textLabel =
              new TextLabel(readString(a), readString(a), a.read(), a.read(),
                            new Color(a.read(), a.read(), a.read()),
                            readInt(a), readInt(a));
          ProgramCanvas.commentLabels.add(textLabel);
          // Listeners are attached as each label is created so the canvas receives its mouse
          // events like those of the title label in newProgram.
          textLabel.addMouseListener(ProgramCanvas.instance);
          textLabel.addMouseMotionListener(ProgramCanvas.instance);
          
          // Se ignora un entero reservado.
          readInt(a);
        }
      }
    } catch (Throwable t) {
      throw rethrow(t);
    }
  }

  // Esta funcion define como es que se lee un programa completo para ROBI.
  public static boolean openProgram(String a) {
    try {
      // Se abre el programa indicado y se lee su contenido para meterlo en los
      // arreglos correspondientes.
      EditorLayout.filePath = a;
      
      // filePath takes the new path before anything is read, so once the load succeeds the title
      // and later saves use it.
      FileInputStream robi = new FileInputStream(EditorLayout.filePath);
      // The first read fills the current cell array straight from the file start; the string
      // sections follow directly after those bytes.
      robi.read(ProgramCanvas.opcodes[ProgramCanvas.currentProgram]);
      
      // Se abre el programa dependiendo de su extension de archivo.
      // Formato antiguo (.robi).
      if (ExtensionFileFilter.hasExtension(EditorLayout.filePath, "robi")) {
        // Variable names use 20-character slots (40 bytes each) and labels 40-character slots (80
        // bytes each); the number of slots read comes from each destination array's length.
        readFixedStrings(robi, ProgramCanvas.variableNames[ProgramCanvas.currentProgram], 20);
        readFixedStrings(robi, ProgramCanvas.labels[ProgramCanvas.currentProgram], 40);
        // Math blocks are widened before convertOperands runs, because that pass expects
        // instruction 5 to have its flag byte at +4 and an operand at +5, the layout after the two
        // inserted bytes.
        convertMathBlocks();
        // Only the old layout needs converting; files in the new layout are stored with the
        // operand encoding used everywhere else here.
        convertOperands();
        // El formato antiguo no tiene etiquetas.
        ProgramCanvas.commentLabels.clear();
      
      // Formato actual.
      } else {
        // These two sections are required: a short or mismatched one reaches the outer catch and
        // replaces the program with an empty one.
        readStrings(robi, ProgramCanvas.variableNames[ProgramCanvas.currentProgram]);
        readStrings(robi, ProgramCanvas.labels[ProgramCanvas.currentProgram]);
        // Las notas y las etiquetas son opcionales.
        try {
          // A file that ends after the label strings still opens; a failure reading extras or the
          // floating labels only clears the label list and keeps the program.
          readStrings(robi, ProgramCanvas.extras[ProgramCanvas.currentProgram]);
          readLabels(robi);
        } catch (Exception e) {
          // Se borran las etiquetas por si acaso...
          ProgramCanvas.commentLabels.clear();
        }
      }
      
      robi.close();
    } catch (Exception e) {
      // Se imprime el stack trace en la consola.
      e.printStackTrace();
      
      // Ocurrio un error al momento de abrir el programa.
      newProgram();
      // The error is shown after newProgram, whose own 'Nuevo programa' status message would
      // otherwise replace it.
      EditorLayout.showStatusMessage(Language.translate("ERROR: No se pudo abrir el programa."));
      return false;
    }
    
    // Se actualizan los datos del programa.
    ProgramCanvas.clearCollapsedBlocks();
    
    // Se verifica que el programa sea valido.
    if (!ProgramCanvas.instance.loadProgram()) {
      // El programa esta danado, se crea uno nuevo.
      newProgram();
      // A file that reads but fails loadProgram's check is likewise replaced by the empty program,
      // and the message again comes after newProgram so it stays visible.
      EditorLayout.showStatusMessage(Language.translate("ERROR: El programa esta danado."));
      return false;
    } else {
      // Hubo exito con la lectura del archivo, se modifica la barra de titulo
      // junto con el resto de los parametros.
      ProgramCanvas.modified[ProgramCanvas.currentProgram] = false;
      // modified is cleared before updateTitle, so the '*' disappears and the save button is
      // disabled.
      updateTitle();
      ProgramCanvas.instance.repaint();
    
      EditorLayout.showStatusMessage(Language.translate("El programa se abrio correctamente."));
      return true;
    }
  }

  // Se lee solo la memoria de un programa para el robot indicado.
  public static boolean readProgramBytes(RobotView robot,
                                    String a) {
    try {
      // Se inicializa el arreglo de bytes con 980 posiciones.
      if (robot.program == null) {
        // An existing array is reused, so a shorter file overwrites only its first bytes, and the
        // rest keep the robot's previous program.
        robot.program = new byte[980];
      }
      
      // Se lee el contenido de un programa y se guarda.
      FileInputStream robi = new FileInputStream(a);
      // Only the cell bytes are read; the name, label and string sections that follow them in the
      // file are ignored for the robot.
      robi.read(robot.program);
      
      // Se cierra el archivo abierto.
      robi.close();
    
      return true;
    } catch (Exception e) {
      // No se pudo leer el archivo.
      e.printStackTrace();
      EditorLayout.showStatusMessage(Language.translate("ERROR: No se pudo abrir el programa."));
      return false;
    }
  }

  // Antes de abrir otro programa se pregunta si se guarda el programa que se
  // esta usando.
  public static boolean confirmOpen() {
    // Hay cambios sin guardar.
    if (ProgramCanvas.modified[ProgramCanvas.currentProgram]) {
      // Se pregunta al usuario si desea guardarlo antes de abrir otro.
      byte result = MessageDialog.showWithType(Language.translate(
         "_Deseas guardar el programa antes de abrir otro_"), (byte) 4);
      
      // El usuario desea guardar el programa.
      if (result == 5) {
        // A failed save, or a cancelled Save As dialog inside saveProgram, also stops the open.
        if (!saveProgram()) {
          return false;
        }
      } else if (result == 3) {
        // Answer 3 cancels the open; any other answer except 5 throws the changes away and lets it
        // go on.
        return false;
      }
    }
    
    // Se puede continuar con la apertura.
    return true;
  }

  // Se escribe un entero de 4 bytes (big-endian).
  private static void writeInt(FileOutputStream a, int b) throws IOException {
    // Unsigned shifts take the bytes from most to least significant, and write(int) keeps only the
    // low 8 bits, so 300 goes out as 00 00 01 2C, the order readInt reassembles.
    a.write((byte) (b >>> 24));
    a.write((byte) (b >>> 16));
    a.write((byte) (b >>> 8));
    a.write((byte) b);
  }

  // Se guarda una cadena precedida por su cantidad de bytes.
  private static void writeString(FileOutputStream a, String b) throws IOException {
    if (b != null) {
      // The prefix counts encoded bytes, not characters, so a name with an accented letter can
      // take more bytes than it has characters.
      byte[] bytes = b.getBytes();
      writeInt(a, bytes.length);
      a.write(bytes);
    } else {
      // null is stored as length 0, which readString turns back into null.
      writeInt(a, 0);
    }
  }

  // Se guarda una lista de cadenas dentro de un archivo normal.
  private static void writeStrings(FileOutputStream a, String[] b) throws IOException {
    // The array length goes first because readStrings refuses a section whose count differs from
    // the array it fills.
    writeInt(a, b.length);
    for (int i = 0; i < b.length; ++i) {
      writeString(a, b[i]);
    }
  }

  // Se guardan todas las etiquetas del programa.
  private static void writeLabels(FileOutputStream a) throws IOException {
    // The count written is never negative, so readLabels' -1 'no labels' mark never comes from
    // this writer; an empty list is written as 0.
    writeInt(a, ProgramCanvas.commentLabels.size());
    for (TextLabel label : (List<TextLabel>) ProgramCanvas.commentLabels) {
      writeString(a, label.getText());
      writeString(a, label.getFontName());
      // Size, style and each color part are cut to one byte. readLabels reads them back as 0..255,
      // so a font size above 255 wraps: 300 comes back as 44.
      a.write((byte) label.getFontSize());
      a.write((byte) label.getFontStyle());
      a.write((byte) label.getColor().getRed());
      a.write((byte) label.getColor().getGreen());
      a.write((byte) label.getColor().getBlue());
      // Positions are stored as full ints, so negative or large coordinates survive the round
      // trip.
      writeInt(a, label.getLabelX());
      writeInt(a, label.getLabelY());
      // Entero reservado.
      writeInt(a, 0);
    }
  }

  // Se guarda el programa actual en su archivo.
  public static boolean saveProgram() {
    // An unnamed program is routed to saveProgramAs, which sets filePath and then calls back into
    // this method.
    if (EditorLayout.filePath.equals("")) {
      // El programa actual no tiene nombre, por lo que se pide uno.
      return saveProgramAs();
    } else {
      try {
        // Guarda los cambios hechos en la memoria temporal de ROBI en el
        // archivo de programa.
        FileOutputStream robi = new FileOutputStream(EditorLayout.filePath);
        
        // Se guarda la memoria del programa.
        robi.write(ProgramCanvas.opcodes[ProgramCanvas.currentProgram]);
        
        // Se vacian los nombres de las variables sin usar.
        for (int i = 0; i < 50; ++i) {
          // Names of variables no block uses are blanked before writing. This also changes
          // variableNames in memory, not only in the file; the loop covers 50 variable slots.
          if (ProgramCanvas.usedVariables[i] == false) {
            ProgramCanvas.variableNames[ProgramCanvas.currentProgram][i] = "";
          }
        }
        
        // Se guardan las cadenas del programa actual.
        writeStrings(robi, ProgramCanvas.variableNames[ProgramCanvas.currentProgram]);
        writeStrings(robi, ProgramCanvas.labels[ProgramCanvas.currentProgram]);
        // The order cells, variable names, labels, extras, floating labels matches what
        // openProgram reads for the new layout.
        writeStrings(robi, ProgramCanvas.extras[ProgramCanvas.currentProgram]);
        
        // Se guardan las etiquetas de los bloques y se cierra el archivo.
        writeLabels(robi);
        robi.close();
      } catch (Exception e) {
        // Ocurrio un error al guardar las cosas.
        EditorLayout.showStatusMessage(Language.translate("ERROR: No se pudo guardar el programa."));
        // On failure modified stays true, so the title keeps its '*', and saveProgramAs sees false
        // and restores the previous path.
        return false;
      }
      
      // Hubo exito con el guardado.
      ProgramCanvas.modified[ProgramCanvas.currentProgram] = false;
      // modified is cleared before updateTitle so the title and save button reflect the saved
      // state.
      updateTitle();
      EditorLayout.showStatusMessage(Language.translate("El programa se guardo correctamente."));
      return true;
    }
  }

  // Guarda el programa con un nombre elegido por el usuario.
  public static boolean saveProgramAs() {
    // The chooser opens in lastDirectory, which loadAllSettings reads and saveSettings stores, so
    // the folder carries over between sessions.
    JFileChooser chooser = new JFileChooser(lastDirectory);
    
    // Solo se permiten programas .robix.
    chooser.setFileFilter(new ExtensionFileFilter(
        Language.translate("Programas de ROBI") + " 3.0", "robix"));
    
    // Se impide que el usuario elija la opcion "todos los archivos".
    chooser.setAcceptAllFileFilterUsed(false);
    
    // Se coloca el nombre del archivo en donde se guardaran los cambios, se usa
    // el mismo que esta en la barra de titulo.
    chooser.setSelectedFile(new File(EditorLayout.filePath));
    
    // Se intenta guardar un archivo.
    if (chooser.showDialog(Principal.instance.frame, Language.translate("Guardar"))
                                            == JFileChooser.APPROVE_OPTION) {
      // Se aprovecha y se salva la direccion de la carpeta...
      lastDirectory = chooser.getCurrentDirectory().
                                            getAbsolutePath();
      
      String file = chooser.getSelectedFile().getAbsolutePath();
      
      // Un nombre terminado en .robi se cambia a .robix.
      if (ExtensionFileFilter.hasExtension(file, "robi")) {
        // A chosen name ending in .robi becomes .robix, so a file saved in the new layout is never
        // named with the old extension, which openProgram would read with fixed slots.
        file += "x";
      }
      
      // Se agrega la extension del filtro si falta.
      if (!ExtensionFileFilter.hasExtension(file, ((ExtensionFileFilter)
                                        chooser.getFileFilter()).extensions)) {
        // After that step only names without the .robix extension get the suffix: 'prog' becomes
        // 'prog.robix'.
        file += "." + ((ExtensionFileFilter)
                                        chooser.getFileFilter()).extensions;
      }
      
      // Se pregunta si se reemplaza el archivo existente.
      if (new File(file).exists()) {
        // Style 3 is a yes/no prompt; the answer 4 refuses to replace the existing file.
        int response = MessageDialog.showWithType(
               Language.translate("El archivo ya existe. _Desea reemplazarlo_"), (byte) 3);
        
        // No quiere reemplazarlo.
        if (response == 4) {
          return false;
        }
      }
      
      // Se guarda la direccion anterior por si falla el guardado.
      String name = EditorLayout.filePath;
      
      // Si el guardado funciona, la nueva direccion se queda como la
      // direccion de guardado.
      EditorLayout.filePath = file;
      
      // Se guarda el archivo.
      if (saveProgram()) {
        return true;
      } else {
        // The previous path is restored after a failed save, leaving the title as it was.
        EditorLayout.filePath = name;
        return false;
      }
    }
    
    // El usuario cancelo el guardado.
    return false;
  }

  // Se crea el titulo del simulador.
  public static void updateSimulationTitle() {
    // The result reads 'Simulacion (name) -> ' followed by a frame count with ' fps)' while a
    // clock exists, or by 'detenido' when it is null; a '*' after the closing parenthesis of the
    // name marks unsaved changes.
    String title = Language.translate("Simulacion") + " (";
    
    // Se agrega el titulo de la pista.
    if (Game.instance.scene.fileName.equals("")) {
      title += Language.translate("Nueva pista");
    } else {
      title += Game.instance.scene.fileName;
    }
    
    // Se marca si la pista tiene cambios.
    if (Game.instance.scene.historyCount != Game.instance.scene.savedState) {
      // historyCount differing from savedState marks unsaved track edits; newTrack, loadTrack and
      // saveTrack set the two equal.
      title += ")* -> ";
    } else {
      title += ") -> ";
    }
    
    if (Game.instance.scene.clock != null) {
      // Half of the clock's takeTick value is shown as the frame figure.
      title += Integer.toString(Game.instance.scene.clock.takeTick() / 2) + " fps)";
    } else {
      title += Language.translate("detenido");
    }
    
    Game.instance.frame.setTitle(title);
  }



	
	/**
	 * Returns false when the user cancels or the save fails, leaving the track untouched.
	 * Otherwise it clears the obstacles, paints the 3000x3000 canvas one color, empties the
	 * overlay and history, and marks the result as saved.
	 */
	public static boolean newTrack() {
		EditorLayout.runGarbageCollection();
		if (Game.instance.scene.savedState != Game.instance.scene.historyCount) {
			byte r;
			// Answer 5 saves first, 3 cancels, and any other answer throws the changes away.
			if ((r = MessageDialog.showWithType(Language.translate("_Deseas guardar la pista antes de crear una_"), (byte) 4)) == 5) {
				if (!saveTrack())
					return false;
			} else if (r == 3) {
				return false;
			}
		}
		// The objects go only once the new track is really made.
		Game.instance.scene.clearObstacles();
		Game.instance.updateObstacleCountIcon();
		EditorLayout.runGarbageCollection();
		// runs gets a single color and count pair, the same pairing saveTrack writes: the fill
		// color and 3000*3000 = 9,000,000 pixels, one run covering the whole blank canvas.
		Game.instance.scene.runs = new int[2];
		Game.instance.scene.runs[0] = -328966;
		Game.instance.scene.runs[1] = 3000 * 3000;
		Graphics g = Game.instance.scene.canvasImage.getGraphics();
		g.setColor(new Color(Game.instance.scene.runs[0]));
		// The canvas is filled with the same color stored in runs[0], so the image and the run
		// list agree.
		g.fillRect(0, 0, 3000, 3000);
		
		// The overlay is cleared over its own full size, which may differ from the 3000x3000
		// canvas.
		Game.instance.scene.overlayGraphics.clearRect(0, 0, Game.instance.scene.overlayImage.getWidth(), Game.instance.scene.overlayImage.getHeight());
		
		EditorLayout.runGarbageCollection();
		// History is reset, then savedState is copied from historyCount, so the fresh track counts
		// as saved and the title shows no '*'.
		Game.instance.scene.historyCount = 0;
		Game.instance.truncateHistory(0);
		Game.instance.scene.redrawAll();
		Game.instance.scene.savedState = Game.instance.scene.historyCount;
		// An empty fileName sends the next saveTrack through saveTrackAs.
		Game.instance.scene.fileName = "";
		EditorLayout.runGarbageCollection();
		updateSimulationTitle();
		Game.instance.workspace.repaint();
		EditorLayout.runGarbageCollection();
		return true;
	}
	
	public static boolean loadTrack(String path) {
		int i, j, t, w, c;
		try {
			//Pista
			Game.instance.scene.fileName = path;
			FileInputStream fis = new FileInputStream(Game.instance.scene.fileName);
			DataInputStream dis = new DataInputStream(fis);
			// The first byte must be the 'P' marker that saveTrack writes; anything else aborts
			// into the outer catch, which starts a new track.
			if (dis.readByte() != 'P') {
				fis.close();
				throw new Exception();
			}
			// The int after the marker is read and ignored; saveTrack writes 100 there.
			dis.readInt(); //Version
			// i counts pixels in row-major order, so pixel i is column i%3000, row i/3000: i =
			// 6001 is column 1 of row 2.
			i = 0; //Pixel numero i+1
			while (i < 3000 * 3000) {
				c = dis.readInt();
				j = dis.readInt();
				// A count of -1 ends the image early, leaving the remaining pixels with their
				// previous colors. saveTrack never writes it, since each of its groups holds at
				// least one pixel.
				if (j == -1) {
					break;
				}
				// Each pair paints j consecutive pixels in color c, wrapping from the end of a row
				// to the start of the next. A run that overshoots the last pixel makes setRGB
				// throw, and the whole load falls to the catch that starts a new track.
				for (;j > 0; i++, j--) {
					Game.instance.scene.canvasImage.setRGB((i%3000), i/3000, c);
				}
			}
			//Robots
			try {
				// Robots and obstacles sit in their own try, so a file that ends after the pixels
				// still opens with whatever robots and obstacles were read before the end.
				t = dis.readInt(); //Cantidad de robots
				// All robots but the first are removed from both the scene and the list panel;
				// index 0 stays and is reused for the first robot in the file.
				while (Game.instance.scene.robots.size() > 1) {
					Game.instance.scene.removeRobot(Game.instance.scene.robots.get(1));
					RobotListPanel.instance.removeRobot(1);
				}
				for (i = 0; i < t; i++) {
					RobotView robot;
					if (i < Game.instance.scene.robots.size()) {
						robot = Game.instance.scene.robots.get(i);
						// Existing robots are moved; robots beyond them are added to the scene and
						// the panel. Each record starts with x, y and heading doubles, in
						// saveTrack's order.
						robot.moveTo(dis.readDouble(), dis.readDouble(), dis.readDouble());
						robot.updateTrail();
					} else {
						robot = Game.instance.scene.addRobot(dis.readDouble(), dis.readDouble(), dis.readDouble());
						RobotListPanel.instance.addRobot(robot);
					}
					// The packed byte holds the icon index in bits 7-4, the pen color in bits 2-1
					// and the gripper flag in bit 0; for example, 0x35 gives icon 3, pen 2,
					// gripper on.
					final byte val = dis.readByte();
					robot.setIconIndex((val&0xF0)>>>4);
					robot.penColor = (byte)((val&6)>>>1);
					robot.hasGripper = (val&1) != 0;
					robot.updateLocation();
					
					// Reaching four robots disables the add-robot button.
					if (Game.instance.scene.robots.size() >= 4) {
						Game.instance.addRobotButton.setEnabled(false);
					}
				}
				//Obstaculos
				w = dis.readInt(); //Cantidad de obstaculos
				// Obstacles are cleared only after the robots are read, then rebuilt from x, y,
				// size triples.
				Game.instance.scene.clearObstacles();
				for (i = 0; i < w; i++) {
					Game.instance.scene.addObstacle(dis.readDouble(), dis.readDouble(), dis.readDouble());
				}
			} catch (Exception e) {
				// A short or broken robot or obstacle section is only logged; the painted pixels
				// and anything read so far are kept.
				e.printStackTrace();
			}
			Game.instance.updateObstacleCountIcon();
			Game.instance.scene.repaint();
			//Cerrar archivo
			dis.close();
			fis.close();
		} catch (Exception e) {
			// Any earlier failure, including a missing 'P' marker, resets to a blank track;
			// newTrack may first ask to save a modified track.
			newTrack();
			MessageDialog.showWithTitle(Language.translate("Error"), Language.translate("ERROR: No se pudo abrir la pista."));
			return false;
		}
		// The scene's run data is recomputed from the canvas once all pixels are painted.
		Game.instance.scene.computeRunLength();
		Game.instance.scene.historyCount = 0;
		// History is emptied and then marked saved, so the loaded track starts with no '*' in the
		// title.
		Game.instance.truncateHistory(0);
		Game.instance.scene.savedState = Game.instance.scene.historyCount;
		updateSimulationTitle();
		// Drawings on the overlay from the previous track are cleared over its full size.
		Game.instance.scene.overlayGraphics.clearRect(0, 0, Game.instance.scene.overlayImage.getWidth(), Game.instance.scene.overlayImage.getHeight());
		Game.instance.workspace.repaint();
		return true;
	}
	
	/**
	 * Returns true when nothing is unsaved, or when the user saved successfully or chose to
	 * discard; returns false on cancel or a failed save.
	 */
	public static boolean confirmDiscard() {
		if (Game.instance.scene.savedState != Game.instance.scene.historyCount) {
			byte r;
			if ((r = MessageDialog.showWithType(Language.translate("_Deseas guardar la pista antes de abrir otra_"), (byte) 4)) == 5) {
				if (!saveTrack())
					return false;
			} else if (r == 3) {
				return false;
			}
		}
		return true;
	}
	
	public static boolean saveTrack() {
		// An unnamed track is sent to saveTrackAs, which sets fileName and calls back here.
		if (Game.instance.scene.fileName.equals("")) {
			return saveTrackAs();
		} else {
			try {
				//Guardar pista
				FileOutputStream fos = new FileOutputStream(Game.instance.scene.fileName);
				DataOutputStream dos = new DataOutputStream(fos);
				// c starts as the color of pixel (0,0) and i at 0, so the first comparison counts
				// that pixel itself and no empty group is ever written.
				int c = Game.instance.scene.canvasImage.getRGB(0, 0);
				int i = 0;
				// The layout is 'P', the int 100, color and count pairs for the pixels in
				// row-major order, the robot count and records, then the obstacle count and
				// records; loadTrack reads them in the same order.
				dos.writeByte('P');
				dos.writeInt(100);
				for (int y = 0; y < 3000; y++) {
					for (int x = 0; x < 3000; x++) {
						int rgb = Game.instance.scene.canvasImage.getRGB(x, y);
						// A new group begins whenever the color changes. A row of 2999 white
						// pixels followed by one black pixel writes (white, 2999) and starts black
						// with count 1; groups also run across row ends.
						if (rgb == c) {
							i++;
						} else {
							dos.writeInt(c);
							dos.writeInt(i);
							i = 1;
							c = rgb;
						}
					}
				}
				//Guardar ultimo grupo
				dos.writeInt(c);
				// The last group is flushed after the loop. Since every group holds at least one
				// pixel, the counts always add up to 9,000,000.
				dos.writeInt(i);
				
				//Guardar robots
				Iterator<RobotView> it = Game.instance.scene.robots.iterator();
				// The count precedes the records so loadTrack knows how many records of three
				// doubles and a packed byte to read.
				dos.writeInt(Game.instance.scene.robots.size());
				while (it.hasNext()) {
					final RobotView robot = it.next();
					dos.writeDouble(robot.posX);
					dos.writeDouble(robot.posY);
					dos.writeDouble(robot.heading);
					final int s = robot.iconIndex, l = robot.penColor;
					// iconIndex goes into the high nibble and penColor into bits 2-1; an icon
					// above 15 or a pen above 3 would spill into the neighboring bits.
					dos.writeByte((s<<4)|(l<<1)|(robot.hasGripper?1:0));
				}
				
				//Guardar obstaculos
				Iterator<Obstacle> it2 = Game.instance.scene.obstacles.iterator();
				// Obstacles follow as a count and x, y, size triples, matching loadTrack's loop.
				dos.writeInt(Game.instance.scene.obstacles.size());
				while(it2.hasNext()) {
					final Obstacle o = it2.next();
					dos.writeDouble(o.x);
					dos.writeDouble(o.y);
					dos.writeDouble(o.size);
				}
				
				//Cerrar archivo
				dos.close();
				fos.close();
			} catch (Exception e) {
				// On failure savedState is not updated, so the track stays marked as modified.
				MessageDialog.showWithTitle(Language.translate("Error"), Language.translate("ERROR: No se pudo guardar la pista."));
				return false;
			}
		}
		// Only after a successful write does savedState catch up with historyCount, clearing the
		// '*'.
		Game.instance.scene.savedState = Game.instance.scene.historyCount;
		updateSimulationTitle();
		return true;
	}
	
	public static boolean saveTrackAs() {
		JFileChooser fileChooser = new JFileChooser(lastDirectory);
		// Only the .pista filter is offered, and the all-files filter is turned off below.
		fileChooser.setFileFilter(new ExtensionFileFilter("Pistas para ROBI", "pista"));
		fileChooser.setAcceptAllFileFilterUsed(false);
		fileChooser.setSelectedFile(new File(Game.instance.scene.fileName));
		if (fileChooser.showDialog(Game.instance.frame, Language.translate("Guardar")) == JFileChooser.APPROVE_OPTION) {
			lastDirectory = fileChooser.getCurrentDirectory().getAbsolutePath();
			String sel = fileChooser.getSelectedFile().getAbsolutePath();
			//Comprobar extensión
			if (!ExtensionFileFilter.hasExtension(sel, ((ExtensionFileFilter)fileChooser.getFileFilter()).extensions)) {
				sel += "." + ((ExtensionFileFilter)fileChooser.getFileFilter()).extensions;
			}
			File f = new File(sel);
			//Preguntar si el archivo ya existe
			if (f.exists()) {
				// Style 3 is a yes/no prompt; the answer 4 leaves the existing file alone.
				if (MessageDialog.showWithType(Language.translate("El archivo ya existe. _Desea reemplazarlo_"), (byte) 3) == 4) {
					return false;
				}
			}
			
			// The old name is restored if saveTrack fails, so a failed Save As does not rename the
			// track.
			String tmp = Game.instance.scene.fileName;
			Game.instance.scene.fileName = sel;
			if (saveTrack()) {
				return true;
			} else {
				Game.instance.scene.fileName = tmp;
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * 
	 * @param fn > Ruta al archivo
	 * @return true si se cargó correctamente el archivo
	 */
	public static boolean openFile(String fn) {
		File file = new File(fn);
		// Folders and paths that do not exist are rejected before any extension test.
		if (file.isDirectory() || !file.exists())
			return false;
		// Programs open only while the open button is enabled, and not while the main robot has a
		// simulation thread.
		if ((new ExtensionFileFilter("", "robix|robi")).accept(file) && EditorLayout.openFileButton.isEnabled()) {
			if (Game.mainRobot != null && Game.mainRobot.simThread != null) {
				return false;
			}
			// confirmOpen may save the current program first; a cancel returns false with nothing
			// changed.
			if (confirmOpen()) {
				if (openProgram(fn)) {
					// After a successful open the text view is regenerated; generateCode returns
					// early while codeWindowActive is set or the code editor is hidden.
					generateCode();
					return true;
				}
			}
		} else
		if ((new ExtensionFileFilter("", "pista")).accept(file)) {
			if (Game.instance == null) {
				// With no simulator window yet, the path is handed over in Game.pendingFile, the
				// window is requested, and this call returns false.
				Game.pendingFile = fn;
				Game.requestShow();
			} else if (Game.instance.openButton.isEnabled()) {
				if (confirmDiscard()) {
					if (loadTrack(fn)) {
						// The track is already loaded here, so pendingFile is cleared before the
						// window is shown.
						Game.pendingFile = null;
						Game.requestShow();
						return true;
					}
				}
			}
		} else
		if ((new ExtensionFileFilter("", "robi_rep")).accept(file)) {
			// Replay files go to SimulationPlayer only when the simulator exists; this branch
			// always returns false.
			if (Game.instance != null)
				SimulationPlayer.loadFile(fn);
		}
		return false;
	}
	
	public static boolean importImage() {
		FileChooser fileChooser = new FileChooser(imageDirectory);
		// Suffixes come from the installed ImageIO readers, and the first one seeds the combined
		// pattern: jpg, png and gif give 'jpg|png|gif'.
		String exts[] = ImageIO.getReaderFileSuffixes();
		String allExts = new String(exts[0]);
		for (int i = 1; i < exts.length; i++) {
			allExts += "|" + exts[i];
		}
		fileChooser.setFileFilter(new ExtensionFileFilter("Todos los archivos de imagen", allExts));
		for (int i = 0; i < exts.length; i++) {
			// One more filter per suffix lets the user narrow the list to a single format.
			fileChooser.addChoosableFileFilter(new ExtensionFileFilter(Language.translate("Imagen") + " " + exts[i].toUpperCase(), exts[i]));
		}
		fileChooser.setAcceptAllFileFilterUsed(false);
		if (fileChooser.showDialog(Game.instance.frame, Language.translate("Importar")) == JFileChooser.APPROVE_OPTION) {
			imageDirectory = fileChooser.getCurrentDirectory().getAbsolutePath();
			try {
				// The image is drawn onto the current canvas without clearing it, so areas it does
				// not cover keep the previous track.
				BufferedImage pista = Game.instance.scene.canvasImage;
				Graphics g = pista.getGraphics();
				String sel = fileChooser.getSelectedFile().getAbsolutePath();
				BufferedImage img = ImageIO.read(new File(sel));
				if (img == null) {
					throw new IOException();
				}
				float zoom;
				// zoom is the smaller of the width and height ratios, so the image fits inside the
				// canvas and keeps its aspect. A 1500x1000 image on 3000x3000 has ratios 2 and 3,
				// takes zoom 2, and becomes 3000x2000.
				if (pista.getHeight() / (float)img.getHeight() > pista.getWidth() / (float)img.getWidth()) {
					zoom = pista.getWidth() / (float)img.getWidth();
				} else {
					zoom = pista.getHeight() / (float)img.getHeight();
				}
				// Adding 0.5 before the int cast rounds to the nearest pixel.
				int width  = (int)(img.getWidth() *zoom + 0.5);
				int height = (int)(img.getHeight()*zoom + 0.5);
				// The scaled image is centered; at 3000x2000 it starts at (0, 500).
				g.drawImage(img, (pista.getWidth()-width)/2, (pista.getHeight()-height)/2, width, height, null);
			} catch (IOException e) {
				// ImageIO.read returns null for a file it cannot decode, which is handled like a
				// read error; newTrack may ask to save, then the track is cleared.
				newTrack();
				MessageDialog.showWithTitle(Language.translate("Error"), Language.translate("ERROR: No se pudo abrir el archivo."));
				return false;
			}
		} else {
			return false;
		}
		// The scene's run data is recomputed from the changed canvas before the repaint.
		Game.instance.scene.computeRunLength();
		updateSimulationTitle();
		Game.instance.workspace.repaint();
		return true;
	}
	
	public static boolean exportImage() {
		FileChooser fileChooser = new FileChooser(imageDirectory);
		String exts[] = ImageIO.getReaderFileSuffixes();
		for (String ext : exts) {
			fileChooser.addChoosableFileFilter(new ExtensionFileFilter(Language.translate("Imagen") + " " + ext.toUpperCase(), ext));
		}
		fileChooser.setAcceptAllFileFilterUsed(false);
		// The export covers the program diagram rather than the track, so the chooser opens over
		// the main editor frame.
		if (fileChooser.showDialog(Principal.instance.frame, Language.translate("Guardar")) == JFileChooser.APPROVE_OPTION) {
			imageDirectory = fileChooser.getCurrentDirectory().getAbsolutePath();
			String sel = fileChooser.getSelectedFile().getAbsolutePath();
			//Comprobar extensión
			if (!ExtensionFileFilter.hasExtension(sel, ((ExtensionFileFilter)fileChooser.getFileFilter()).extensions)) {
				sel += "." + ((ExtensionFileFilter)fileChooser.getFileFilter()).extensions;
			}
			File f = new File(sel);
			//Preguntar si el archivo ya existe
			if (f.exists()) {
				if (MessageDialog.showWithType(Language.translate("El archivo ya existe. _Desea reemplazarlo_"), (byte) 3) == 4) {
					return false;
				}
			}
			
			//Determinar los límites del diagrama
			int minX = ProgramCanvas.getStartBlock().getX();
			// The bounding box starts at the start block and grows to cover every DiagramBlock on
			// the canvas; other components are skipped.
			int maxX = ProgramCanvas.getStartBlock().getX()+ProgramCanvas.getStartBlock().getWidth();
			int minY = ProgramCanvas.getStartBlock().getY();
			int maxY = ProgramCanvas.getStartBlock().getY()+ProgramCanvas.getStartBlock().getHeight();
			for (Component c : ProgramCanvas.instance.getComponents()) {
				if (!(c instanceof DiagramBlock)) continue;
				if (c.getX() < minX) minX = c.getX();
				if (c.getX() + c.getWidth() > maxX) maxX = c.getX() + c.getWidth();
				if (c.getY() < minY) minY = c.getY();
				if (c.getY() + c.getHeight() > maxY) maxY = c.getY() + c.getHeight();
			}
			
			//Dibujar la imagen
			Graphics g;
			// Opaque, so every writer (JPG and BMP too) takes it.
			BufferedImage img = new BufferedImage(maxX-minX, maxY-minY, BufferedImage.TYPE_INT_RGB);
			g = img.getGraphics();
			// The background is filled with the current diagram tint before the blocks are painted
			// over it.
			g.setColor(ThemeDialog.backgroundTint);
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			// Each block is painted shifted by (minX, minY), so the leftmost and topmost blocks
			// land on the image edges.
			for (Component c : ProgramCanvas.instance.getComponents()) {
				if (!(c instanceof DiagramBlock)) continue;
				((DiagramBlock)c).paintAt(img.getGraphics(), c.getX() - minX, c.getY() - minY);
			}
			try {
				// ImageIO.write returns false when no writer handles the format name; that case is
				// turned into an IOException so both failures take one path.
				if (!ImageIO.write(img, ((ExtensionFileFilter)fileChooser.getFileFilter()).extensions, new File(sel))) {
					throw new IOException("no writer for " + sel);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Export failures are only logged; the caller gets false.
				return false;
			}
		} else {
			return false;
		}
		return true;
	}
	
	private static String getConfigPath() {
		// The path is a fixed folder under user.home, created on each call (mkdirs does nothing
		// when it already exists), so writers can create config.xml without a missing-folder
		// error.
		String path =
			System.getProperty("user.home") + File.separator + "makerlab" + File.separator + "robisoft" +
			File.separator + Integer.toString(6) + ".xx" + File.separator;
		(new File(path)).mkdirs();
		return path + "config.xml";
	}
	
	/**
	 * Returns the raw text after 'attr=' up to the next space, or failing that the next '>', with
	 * its quotes kept. For a line like <texto nombre="Idioma"> it returns "Idioma" with quotes,
	 * which is why callers compare against quoted literals.
	 */
	private static String readAttribute(String tag, String attr) {
		int att, pos1, pos2;
		if ((att = tag.indexOf(attr + "=")) == -1) //Atributo
			return null;
		pos1 = att + (attr.length() + 1);
		// A space ends the value first, so a quoted value containing a space is cut at the space.
		if ((pos2 = tag.indexOf(" ", pos1)) == -1)
			pos2 = tag.indexOf(">", pos1);
		if (pos2 == -1) //Fin del valor
			return null;
		return tag.substring(pos1, pos2);
	}
	
	/**
	 * Returns the text between <tag> and </tag> on one line: '    <r>12</r>' with tag r gives
	 * '12'. It returns null when the opening tag is absent, and throws when the opening tag has no
	 * closing tag after it.
	 */
	private static String readElement(String line, String initialTag) {
		try {
			int init, pos1, pos2;
			String s = null;
			if ((init = line.indexOf("<" + initialTag + ">")) != -1) {
				pos1 = init + initialTag.length() + 2;
				// The >= test also accepts an empty element, which yields the empty string.
				if ((pos2 = line.indexOf("</" + initialTag + ">", pos1)) >= pos1) {
					s = line.substring(pos1, pos2);
				} else {
					throw new Exception("Formato no válido");
				}
			}
			return s;
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}
	
	@SuppressWarnings("unused")
	private static String readText(BufferedReader br) {
		try {
			String line, s;
			String text = null;
			// Reads lines until </texto> and keeps the last <t> value with its surrounding quotes
			// removed, so <t>"abc"</t> yields abc.
			while ((line = br.readLine()) != null) {
				if (line.indexOf("</texto>") != -1) {
					// A texto block with no <t> line returns null.
					return text;
				}
				if ((s = BlockGenerator.readElement(line, "t")) != null) {
					// The value must start and end with a double quote; the empty pair "" that
					// writeText uses for null passes and yields the empty string.
					if (s.charAt(0) != '"') {
						throw new Exception("Formato no válido");
					}
					if (s.charAt(s.length() - 1) != '"') {
						throw new Exception("Formato no válido");
					}
					text = s.substring(1, s.length() - 1);
				}
			}
			// Running out of lines before </texto> counts as a format error.
			throw new Exception("Formato no válido");
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}
	
	@SuppressWarnings("unused")
	private static int readPort(BufferedReader br) {
		try {
			String line, s;
			// port starts at 0, so a puerto block without a <p> line fails the range check at its
			// end.
			int port = 0;
			while ((line = br.readLine()) != null) {
				if (line.indexOf("</puerto>") != -1) {
					// Both the element text and the final value must lie in 10000..20000.
					if (port < 10000 || port > 20000) {
						throw new Exception("Valor no válido");
					}
					return port;
				}
				if ((s = BlockGenerator.readElement(line, "p")) != null) {
					if (!EditorLayout.isIntInRange(s, 10000, 20000)) {
						throw new Exception("Valor no válido");
					}
					port = Integer.parseInt(s);
				}
			}
			throw new Exception("Formato no válido");
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}
	
	/**
	 * Starts from the given default color and replaces only the channels present, so a block
	 * holding just <r>255</r> keeps the default green, blue and alpha.
	 */
	private static Color readColor(BufferedReader br, Color color) {
		try {
			int r = color.getRed();
			int g = color.getGreen();
			int b = color.getBlue();
			int a = color.getAlpha();
			String line, s;
			while ((line = br.readLine()) != null) {
				if (line.indexOf("</color>") != -1) {
					return new Color(r, g, b, a);
				}
				if ((s = BlockGenerator.readElement(line, "r")) != null) {
					// Each channel must be an integer in 0..255; any other value aborts the whole
					// settings load.
					if (!EditorLayout.isIntInRange(s, 0, 255)) {
						throw new Exception("Valor no válido");
					}
					r = Integer.parseInt(s);
				} else if ((s = BlockGenerator.readElement(line, "g")) != null) {
					if (!EditorLayout.isIntInRange(s, 0, 255)) {
						throw new Exception("Valor no válido");
					}
					g = Integer.parseInt(s);
				} else if ((s = BlockGenerator.readElement(line, "b")) != null) {
					if (!EditorLayout.isIntInRange(s, 0, 255)) {
						throw new Exception("Valor no válido");
					}
					b = Integer.parseInt(s);
				} else if ((s = BlockGenerator.readElement(line, "a")) != null) {
					if (!EditorLayout.isIntInRange(s, 0, 255)) {
						throw new Exception("Valor no válido");
					}
					a = Integer.parseInt(s);
				}
			}
			// End of file without </color> still returns the color built so far instead of
			// failing.
			return new Color(r, g, b, a);
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}
	
	/**
	 * Skips an element it does not read by consuming lines until one contains </tag>; reaching end
	 * of file first is a format error.
	 */
	private static void skipToEndTag(BufferedReader br, String tag) {
		try {
			String line;
			while ((line = br.readLine()) != null) {
				if (line.indexOf("</" + tag + ">") != -1) {
					return;
				}
			}
			throw new Exception("Formato no válido");
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}
	

	//Convierte un diagrama de bloques a código fuente y viceversa
	

    public static String lastDirectory;

    /**
     * Last folder used for image import and export, saved as DirectorioImagen.
     */
    public static String imageDirectory;
    
    public String instructionText;
    
    public String commentText;

    /**
     * Holds the whole program text: built up by generateCode and emitBlock, or taken from the
     * editor by compileCode with every carriage return removed.
     */
    private static String codeBuffer;
    
    /**
     * Holds the last scanned lexeme. Many statement branches compare against it after
     * readIdentifier or parseArgument, and every scanning call overwrites it, so its value must be
     * used before the next scan.
     */
    private static String token;
  
    
    /**
     * The parser's position in codeBuffer; failAt and readUntil move it as well as the scanners.
     */
    private static int charIndex;
    
    /**
     * Where the current token began: failAt uses it to select the offending text, and the if
     * statement uses it to rewind after peeking at the word following the body.
     */
    private static int tokenStart;
    
    /**
     * True while a light command has been merged into LightsDialog but not yet written to a cell;
     * emitPending writes it and clears the flag.
     */
    public static boolean lightsPending;
    
    /**
     * 0 for a number, 1 for an identifier, 2 for one of the built-in reading names.
     */
    private static byte tokenType;
    
    /**
     * Read from settings, written back by saveSettings, and set by startServer before it listens.
     */
    public static int serverPort;
    
    /**
     * Set only by loadServerSettings, from character 53 of the Acceso text.
     */
    public static boolean accessAllowed = false;
    
    public static void loadServerSettings() {
    	FileReader fileReader = null;
    	BufferedReader reader = null;
    	// Both values are reset first, so a missing or broken file leaves access off and the port
    	// at 0.
    	accessAllowed = false;
    	serverPort = 0;
    	try {
    		fileReader = new FileReader(getConfigPath());
    		reader = new BufferedReader(fileReader);
    		String line = reader.readLine();
    		// The first line must mention xml and the second robi, or the file is ignored. An
    		// empty file makes readLine return null, and the resulting NullPointerException lands
    		// in the catch.
    		if (line.indexOf("xml") == -1) {
    			reader.close();
    			fileReader.close();
    			return;
    		}
    		line = reader.readLine();
    		if (line.indexOf("robi") == -1) {
    			reader.close();
    			fileReader.close();
    			return;
    		}
    		while ((line = reader.readLine()) != null) {
    			if (line.indexOf("</robi>") != -1) {
    				reader.close();
    				fileReader.close();
    				return;
    			}
    			else {
    				// Each element line is expected as '<name ' followed by attributes. A line
    				// without '<', or without a space after the name, ends the scan.
    				int openIndex = line.indexOf("<");
    				if (openIndex == -1) {
    					break;
    				}
    				int closeIndex = line.indexOf(" ", openIndex + 1);
    				if (closeIndex == -1) {
    					break;
    				}
    				String tagName = line.substring(openIndex + 1, closeIndex);
    				// Only texto and puerto elements are read here; any other element, colors
    				// included, is skipped up to its closing tag.
    				if (!tagName.equals("texto")) {
    					if (!tagName.equals("puerto")) {
    						skipToEndTag(reader, tagName);
    						continue;
    					}
    					String attr = readAttribute(line, "nombre");
    					if (attr == null) {
    						break;
    					}
    					// readAttribute keeps the quotes, so the comparison is against the quoted
    					// name.
    					if (attr.equals("\"PuertoServidor\"")) {
    						serverPort = readPort(reader);
    					}
    				}
    				else {
    					String attr = readAttribute(line, "nombre");
    					if (attr == null) {
    						break;
    					}
    					if (attr.equals("\"Acceso\"")) {
    						ToolAccessDialog.settingsBits = readText(reader);
    						// Access is allowed unless character 53 is '0'; a text of 53
    						// characters or fewer leaves it off.
    						if (ToolAccessDialog.settingsBits.length() > 53) {
    							accessAllowed = ToolAccessDialog.settingsBits.charAt(53) != '0';
    						}
    					}
    					else {
    						// Other texto values are still read through, so the scan resumes after
    						// their </texto>.
    						readText(reader);
    					}
    				}
    			}
    		}
    	}
    	catch (Exception e) {
    		// A failure drops the port to 0 but keeps an access flag that was already set.
    		serverPort = 0;
    	}
    	try {
    		// Both readers are closed again here; closing a reader a second time has no further
    		// effect.
    		if (fileReader != null) {
    			fileReader.close();
    		}
    		if (reader != null) {
    			reader.close();
    		}
    	}
    	catch (Exception ex) {
    	}
    }
    
    public static void loadAllSettings() {
    	FileReader fileReader = null;
    	BufferedReader reader = null;
    	
    	try {
    		fileReader = new FileReader(getConfigPath());
    		reader = new BufferedReader(fileReader);
    		String line = reader.readLine();
    		if (line.indexOf("xml") == -1) {
    			reader.close();
    			fileReader.close();
    			return;
    		}
    		line = reader.readLine();
    		if (line.indexOf("robi") == -1) {
    			reader.close();
    			fileReader.close();
    			return;
    		}
    		while ((line = reader.readLine()) != null) {
    			if (line.indexOf("</robi>") != -1) {
    				// At </robi> the two background images are loaded, first through
    				// ThemeDialog.loadImage and, if that throws, straight from the file system.
    				// Their average colors become the default tints, and then the images are
    				// tinted with the configured colors.
    				try {
    					Principal.instance.backgroundImage = ThemeDialog.loadImage(ThemeDialog.foregroundPath);
    				}
    				catch (Exception e) {
    					Principal.instance.backgroundImage = ImageIO.read(new File(ThemeDialog.foregroundPath));	
    				}
    				try {
    					Principal.instance.secondBackgroundImage = ThemeDialog.loadImage(ThemeDialog.backgroundPath);
    				}
    				catch (Exception e) {
    					Principal.instance.secondBackgroundImage = ImageIO.read(new File(ThemeDialog.backgroundPath));	
    				}
    				// Defaults are taken from the untinted images, before tinting replaces them.
    				ThemeDialog.defaultThumbnailTint = ThemeDialog.averageColor(Principal.instance.backgroundImage);
    				ThemeDialog.defaultBackgroundTint = ThemeDialog.averageColor(Principal.instance.secondBackgroundImage);
    				Principal.instance.backgroundImage = ThemeDialog.tintImage(Principal.instance.backgroundImage, ThemeDialog.thumbnailTint);
    				Principal.instance.secondBackgroundImage = ThemeDialog.tintImage(Principal.instance.secondBackgroundImage, ThemeDialog.backgroundTint);
    				ThemeDialog.applyTheme();
    				reader.close();
    				fileReader.close();
    				return;
    			}
    			
    			// A line without '<', such as a blank one, or without a space after the tag name
    			// ends the scan. The loop then exits without reaching the </robi> branch, so the
    			// images are not reloaded.
    			int openIndex = line.indexOf("<");
    			if (openIndex == -1) {
    				break;
    			}
    			int closeIndex = line.indexOf(" ", openIndex + 1);
    			if (closeIndex == -1) {
    				break;
    			}
    			String tagName = line.substring(openIndex + 1, closeIndex);
    			if (tagName.equals("texto")) {
    				String attr = readAttribute(line, "nombre");
        			if (attr == null) {
        				break;
        			}
        			// Recognized names fill static fields: the two folders, the language name, the
        			// database path, the two background files, the password and the access bits.
        			if (attr.equals("\"Directorio\"")) {
                		lastDirectory = readText(reader);
                	}
                	else if (attr.equals("\"DirectorioImagen\"")) {
                		imageDirectory = readText(reader);
                	}
                	else if (attr.equals("\"Idioma\"")) {
                		Language.currentName = readText(reader);
                	}
                	else if (attr.equals("\"BaseDeDatos\"")) {
                		DeviceDatabase.filePath = readText(reader);
                	}
                	else if (attr.equals("\"ArchivoDiagrama\"")) {
                		ThemeDialog.backgroundPath = readText(reader);
                	}
                	else if (attr.equals("\"ArchivoVentana\"")) {
                		ThemeDialog.foregroundPath = readText(reader);
                	}
                	else if (attr.equals("\"Contrase\u00f1a\"")) {
                		PasswordDialog.password = readText(reader);
                	}
                	else if (attr.equals("\"Acceso\"")) {
                		ToolAccessDialog.settingsBits = readText(reader);
                	}
    			}
    			else if (tagName.equals("color")) {
    				String attr = readAttribute(line, "nombre");
    				if (attr == null) {
    					break;
    				}
    				if (attr.equals("\"ColorDiagrama\"")) {
    					// Each color is read over its default, so channels missing from the file
    					// keep the default. defaultBackgroundTint and defaultThumbnailTint are
    					// recomputed only at </robi>, so here they still hold their earlier
    					// values.
    					ThemeDialog.backgroundTint  = readColor(reader, ThemeDialog.defaultBackgroundTint);
    				}
    				else if (attr.equals("\"ColorHerramientas\"")) {
    					ThemeDialog.sidebarTint = readColor(reader, ThemeDialog.defaultSidebarTint);
                	}
                	else if (attr.equals("\"ColorVentana\"")) {
                		ThemeDialog.thumbnailTint = readColor(reader, ThemeDialog.defaultThumbnailTint);
                	}
                	else if (attr.equals("\"ColorTextoFlujo\"")) {
                		ThemeDialog.flowTint = readColor(reader, ThemeDialog.defaultFlowTint);
                	}
                	else if (attr.equals("\"ColorFlujo\"")) {
                		ThemeDialog.flowBackgroundTint = readColor(reader, ThemeDialog.defaultFlowBackgroundTint);
                	}
                	else if (attr.equals("\"ColorInstruccion\"")) {
                		ThemeDialog.cycleBackgroundTint = readColor(reader, ThemeDialog.defaultCycleBackgroundTint);
                	}
                	else if (attr.equals("\"ColorResalte\"")) {
                		ThemeDialog.cycleHighlightTint = readColor(reader, ThemeDialog.defaultCycleHighlightTint);
                	}
                	else if (attr.equals("\"ColorHacer\"")) {
                		ThemeDialog.actionTint = readColor(reader, ThemeDialog.defaultActionTint);
                	}
                	else if (attr.equals("\"ColorLinea\"")) {
                		ThemeDialog.lineTint = readColor(reader, ThemeDialog.defaultLineTint);
                	}
                	else if (attr.equals("\"ColorLineaResaltada\"")) {
                		ThemeDialog.curveTint = readColor(reader, ThemeDialog.defaultCurveTint);
                	}
                	else if (attr.equals("\"ColorLineaActivada\"")) {
                		ThemeDialog.arrowTint = readColor(reader, ThemeDialog.defaultArrowTint);
                	}
                	else if (attr.equals("\"ColorTexto\"")) {
                		ThemeDialog.exitTextTint = readColor(reader, ThemeDialog.defaultExitTextTint);
                	}
    			}
    			else if (tagName.equals("puerto")) {
    				String attr = readAttribute(line, "nombre");
        			if (attr == null) {
        				break;
        			}
        			if (attr.equals("\"PuertoServidor\"")) {
        				// The port must lie in 10000..20000, or readPort aborts the load.
        				serverPort = readPort(reader);
        			}
    			}
    			else {
    				// Unknown elements are skipped whole, up to their closing tag.
    				skipToEndTag(reader, tagName);
    			}
    		}
    	}
    	catch (Exception e) {
    		// Any failure restores the built-in colors and background files and rebuilds the
    		// images from them. The port stays the one the running server listens on, so the
    		// file saved at close can be read again.
    		accessAllowed = false;
			ThemeDialog.backgroundTint = ThemeDialog.paleWhite;
			ThemeDialog.sidebarTint = ThemeDialog.aqua;
			ThemeDialog.thumbnailTint = ThemeDialog.blue;
			ThemeDialog.flowTint = ThemeDialog.white;
			ThemeDialog.flowBackgroundTint = ThemeDialog.crimson;
			ThemeDialog.cycleBackgroundTint = ThemeDialog.yellow;
			ThemeDialog.cycleHighlightTint = ThemeDialog.brightRed;
			ThemeDialog.actionTint = ThemeDialog.green;
			ThemeDialog.lineTint = ThemeDialog.gray;
			ThemeDialog.curveTint = ThemeDialog.lightGray;
			ThemeDialog.arrowTint = ThemeDialog.teal;
			ThemeDialog.exitTextTint = ThemeDialog.red;
			ThemeDialog.backgroundPath = "/Recursos/Fondos/Fondo4.png";
    		ThemeDialog.foregroundPath = "/Recursos/Fondos/Fondo1.png";
    		// Both images are rebuilt from the built-in files with the restored tints before
    		// applyTheme runs.
    		Principal.instance.backgroundImage = ThemeDialog.loadTintedImage(ThemeDialog.foregroundPath, ThemeDialog.thumbnailTint);
    		Principal.instance.secondBackgroundImage = ThemeDialog.loadTintedImage(ThemeDialog.backgroundPath, ThemeDialog.backgroundTint);
    		ThemeDialog.applyTheme();
    	}
    	
    	try {
    		if (fileReader != null) {
    			fileReader.close();
    		}
    		if (reader != null) {
    			reader.close();
    		}
    	}
    	catch (Exception ex) {
    	}
    }
    
    /**
     * Writes the three-line puerto element readPort expects, with CRLF line ends, which readLine
     * accepts.
     */
    private static void writePort(FileWriter writer, String name, int port) throws IOException {
    	writer.write("  <puerto nombre=\"" + name + "\">\r\n");
		writer.write("    <p>" + Integer.toString(port) + "</p>\r\n");
		writer.write("  </puerto>\r\n");
    }
    
    /**
     * One line per channel, alpha included, in the shape readColor parses.
     */
    private static void writeColor(FileWriter writer, String name, Color color) throws IOException {
    	writer.write("  <color nombre=\"" + name + "\">\r\n");
		writer.write("    <r>" + Integer.toString(color.getRed()) + "</r>\r\n");
		writer.write("    <g>" + Integer.toString(color.getGreen()) + "</g>\r\n");
		writer.write("    <b>" + Integer.toString(color.getBlue()) + "</b>\r\n");
		writer.write("    <a>" + Integer.toString(color.getAlpha()) + "</a>\r\n");
		writer.write("  </color>\r\n");
    }
    
    /**
     * The value is written as is between double quotes, and readText strips exactly one quote from
     * each end; null is written as an empty pair.
     */
    private static void writeText(FileWriter writer, String name, String text) throws IOException {
    	writer.write("  <texto nombre=\"" + name + "\">\r\n");
    	if (text == null) {
        	writer.write("    <t>\"\"</t>\r\n");
        }
        else {
        	writer.write("    <t>\"" + text + "\"</t>\r\n");
        }
		writer.write("  </texto>\r\n");
    }
    
    public static void saveSettings() {
    	FileWriter writer = null;
    	
    	try {
    		// false truncates the file, so each save rewrites it whole.
    		writer = new FileWriter(getConfigPath(), false);
    		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
    		writer.write("<robi url=\"http://www.vendor.example\">\r\n");
    		
    		if (DeviceDatabase.filePath != null) {
    			writeText(writer, "BaseDeDatos", DeviceDatabase.filePath);
    		}
    		else {
    			writeText(writer, "BaseDeDatos", "");
    		}
    		// A null lastDirectory or imageDirectory is written as an empty quoted value, which
    		// readText later returns as the empty string.
    		writeText(writer, "Directorio", lastDirectory);
    		writeText(writer, "DirectorioImagen", imageDirectory);
    		writeText(writer, "Idioma", Language.currentName);
    		
    		writeText(writer, "ArchivoVentana", ThemeDialog.foregroundPath);
    		writeText(writer, "ArchivoDiagrama", ThemeDialog.backgroundPath);
    		
    		writeText(writer, "Contrase\u00f1a", PasswordDialog.password);
    		writeText(writer, "Acceso", ToolAccessDialog.settingsBits);
    		
    		// The port written is the current serverPort, so the next loadServerSettings reads the
    		// same value.
    		writePort(writer, "PuertoServidor", serverPort);
    		
    		// Colors are written after the text and port elements; loadAllSettings reads them in
    		// any order.
    		writeColor(writer, "ColorDiagrama", ThemeDialog.backgroundTint);
    		writeColor(writer, "ColorHerramientas", ThemeDialog.sidebarTint);
    		writeColor(writer, "ColorVentana", ThemeDialog.thumbnailTint);
    		writeColor(writer, "ColorTextoFlujo", ThemeDialog.flowTint);
    		writeColor(writer, "ColorFlujo", ThemeDialog.flowBackgroundTint);
    		writeColor(writer, "ColorInstruccion", ThemeDialog.cycleBackgroundTint);
    		writeColor(writer, "ColorResalte", ThemeDialog.cycleHighlightTint);
    		writeColor(writer, "ColorHacer", ThemeDialog.actionTint);
    		writeColor(writer, "ColorLinea", ThemeDialog.lineTint);
    		writeColor(writer, "ColorLineaResaltada", ThemeDialog.curveTint);
    		writeColor(writer, "ColorLineaActivada", ThemeDialog.arrowTint);
    		writeColor(writer, "ColorTexto", ThemeDialog.exitTextTint);
    		
    		// The closing </robi> line is what triggers the image reload when loadAllSettings
    		// reads the file.
    		writer.write("</robi>\r\n");
    	}
    	catch (Exception e) {
    	}
    	
    	try {
    		// The writer is closed even when writing failed partway, leaving whatever was written.
    		if (writer != null) {
    			writer.close();
    		}
    	}
    	catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    public BlockGenerator(String instructionText, String commentText) {
    	this.instructionText = instructionText;
    	this.commentText = commentText;
    }
       
    public BlockGenerator() {
    	instructionText = null;
    	commentText = null;
    }
    
    public static void generateCode() {
    	// The diagram is converted to text only when codeWindowActive is off and the editor window
    	// is visible.
    	if (codeWindowActive) {
    		return;
    	}
    	if (CodeEditor.instance == null) {
    		return;
    	}
    	if (!CodeEditor.instance.frame.isVisible()) {
    		return;
    	}
    	// cellIndex is created when first needed, since generateCode or compileCode may run first.
    	// Index 0 is the cell cursor; index 1 is the condition cell the parser uses.
    	if (cellIndex == null) {
    		cellIndex = new int[2];
    	}
		codeBuffer = "";
		// A declaration line is written for each of the 50 variable slots marked as used.
		for (int i = 0; i < 50; i++) {
			if (ProgramCanvas.usedVariables[i]) {
				codeBuffer += "int " + EditorLayout.getVariableName((byte) i) + ";\n";
			}
		}
		// Code starts at cell 2, after the two header cells.
		cellIndex[0] = 2;
		codeBuffer += "\nvoid main() {\n";
		// Depth 1 indents the body one tab, and false means openBlock never adds braces at the top
		// level, since main writes its own.
		emitBlock(1, false);
		codeBuffer += "}\n";
		// The generated text replaces the whole editor content.
		CodeEditor.instance.textArea.setText(codeBuffer);
    }
    
    public static void compileCode() { 	
    	// The text is compiled only while codeWindowActive is set, the reverse of generateCode's
    	// guard.
    	if (!codeWindowActive) {
    		return;
    	}
    	
    	if (cellIndex == null) {
    		cellIndex = new int [2];
    	}
    	
    	// Removing carriage returns makes CRLF line ends plain '\n', which is the only line break
    	// the scanner skips.
    	codeBuffer = CodeEditor.instance.textArea.getText().replaceAll("\r", "");
    	EditorLayout.addFrame();
    	
    	ProgramCanvas.clearCollapsedBlocks();
    	
    	try {
    		// Cells 0 and 1 get the same header newProgram writes, and cell 2 holds -1 until
    		// parsing has placed the code.
    		ProgramCanvas.opcodes[ProgramCanvas.currentProgram][0] = 82;
        	ProgramCanvas.opcodes[ProgramCanvas.currentProgram][1] = -3;
        	ProgramCanvas.opcodes[ProgramCanvas.currentProgram][2] = -1;
        	cellIndex[0] = 2;
        	charIndex = 0;
        	lightsPending = false;
        	if (LightsDialog.instance != null) {
        		LightsDialog.instance.resetInputs();
        	}
        	
        	// Used-variable flags are cleared so only the variables declared in this text count.
        	for (int index = 0; index < 50; index++) {
        		ProgramCanvas.usedVariables[index] = false;
        	}
        	
        	skipWhitespace();
        	// Each 'int' line declares a comma-separated list. parseArgument returns true while a
        	// comma follows, so the inner loop handles every name but the last, and the block
        	// after it handles the last one.
        	while (readIdentifier().equals("int")) {
        		while (parseArgument()) {
        			// Names must be identifiers (tokenType 1); a number or a built-in reading name
        			// fails at its start.
        			if (tokenType == 1) {
        				// Names are upper-cased, so 'int a;' and 'int A;' declare the same
        				// variable.
        				EditorLayout.getVariableId(token.toUpperCase());
        			}
        			else {
        				failAt(tokenStart);
        			}
        		}
            	if (tokenType == 1) {
            		EditorLayout.getVariableId(token.toUpperCase());
            	}
            	else {
            		failAt(tokenStart);
            	}
        		expect(';');
        		skipWhitespace();
        	}
        	// The readIdentifier call in the loop test leaves the first non-int word in token, and
        	// that word must be void.
        	if (!token.equals("void")) {
    			failAt(tokenStart);
    		}
        	expectWord("main");
    		expect('(');
    		expect(')');
    		skipWhitespace();
    		// main's body must open with '{'.
    		if (codeBuffer.charAt(charIndex) != '{') {
    			failAt(charIndex);
    		}
    		// parseBlock parses statements up to the matching '}' and then writes any pending
    		// light command.
    		parseBlock();
			skipWhitespace();
			// Anything but spacing and comments after main's closing brace is an error.
			if (charIndex != codeBuffer.length()) {
				failAt(charIndex);
			}
			// -2 ends the code in the cell after the last statement; emitBlock stops there on the
			// next generation.
			ProgramCanvas.opcodes[ProgramCanvas.currentProgram][cellIndex[0]] = -2;
    	}
    	catch (Exception ex) {
    		// A text that does not parse is discarded whole: with its header broken the frame is
    		// refused, and previousProgram goes back to the diagram as it was.
    		ProgramCanvas.opcodes[ProgramCanvas.currentProgram][0] = 0;
    	}
    	// previousProgram runs after both the successful and the failed parse.
    	ProgramCanvas.instance.previousProgram();
    }
    
    // Selects the offending token in the editor and aborts parsing
    private static void failAt(int index) {
    	charIndex = index;
    	char currentChar = codeBuffer.charAt(charIndex);
    	// At a letter, digit or '_' the whole word is scanned so the highlight covers it; at any
    	// other character a one-character token is used, so a stray ';' highlights just itself.
    	if ((Character.isLetterOrDigit(currentChar)) || (currentChar == '_')) {
    		int len  = codeBuffer.length();
    		token = "";
    		tokenStart = charIndex;
    		while (charIndex < len) {
    			currentChar = codeBuffer.charAt(charIndex);
    			if ((Character.isLetterOrDigit(currentChar)) || (currentChar == '_')) {
    				token += currentChar;
    			}
    			else {
    				break;
    			}
    			charIndex++;
    		}
    	}
    	else {
    		tokenStart = charIndex;
    		token = " ";
    	}
    	CodeEditor.instance.textArea.markError(tokenStart, tokenStart + token.length());
    	// The bare RuntimeException unwinds all parsing at once to compileCode's catch.
    	throw new RuntimeException();
    }
    
    private static void emitPending() {
    	// With nothing merged, no cell is written and the cursor does not move.
    	if (!lightsPending) {
    		return;
    	}
    	// The merged light states are stored into the current cell, the dialog inputs are reset so
    	// the next group starts empty, and the cursor moves on.
    	LightsDialog.instance.saveState();
    	LightsDialog.instance.saveSlot(cellIndex[0]);
    	LightsDialog.instance.resetInputs();
    	ProgramCanvas.advance(cellIndex);
    	lightsPending =  false;
    }
    
    private static void parseColorArg(int sensorIndex, boolean isLast) {
    	boolean argPresent = parseArgument();
    	// argPresent tells whether a comma followed. Only the last argument must lack one, so
    	// Linea(A, B, C, D) needs commas after exactly the first three.
    	if (argPresent == isLast) {
    		failAt(charIndex);
    	}
    	LineSensorDialog.instance.selectedSensor = sensorIndex;
    	// State codes are 1 no matter, 2 black, 3 white; emitBlock's line cases write 2 and 3 back
    	// as NEGRO and BLANCO and anything else as NO_IMPORTA.
    	if (token.equals(Language.translate("NO_IMPORTA"))) {
    		LineSensorDialog.instance.setSensorState(1);
    	}
    	else if (token.equals(Language.translate("BLANCO"))) {
    		LineSensorDialog.instance.setSensorState(3);
    	}
    	else if (token.equals(Language.translate("NEGRO"))) {
    		LineSensorDialog.instance.setSensorState(2);
    	}
    	else {
    		failAt(tokenStart);
    	}
    }
    
    private static void parseColorCall(byte opcode) {
    	expect('(');
    	if (LineSensorDialog.instance == null) {
    		LineSensorDialog.instance = new LineSensorDialog();
    	}
    	// Sensors are read from index 3 down to 0, the order emitBlock writes them, so the text
    	// round-trips.
    	parseColorArg(3, false);
		parseColorArg(2, false);
		parseColorArg(1, false);
		parseColorArg(0, true);
		LineSensorDialog.instance.saveState();
    	LineSensorDialog.instance.saveSlot(cellIndex[0]);
    	// The dialog saves into the current cell first, then the opcode byte is written over it,
    	// choosing the if, while or do-while form (7, 13 or 20).
    	ProgramCanvas.opcodes[ProgramCanvas.currentProgram][cellIndex[0]] = opcode;
		ProgramCanvas.advance(cellIndex);
		expect(')');
    }
    
    private static void parseObjectArg(int sensorIndex, boolean isLast) {
    	boolean argPresent = parseArgument();
    	// Same pattern with three sensors: 1 no matter, 3 object, 2 no object.
    	if (argPresent == isLast) {
    		failAt(charIndex);
    	}
    	ObstacleSensorDialog.instance.sensorIndex = sensorIndex;
    	if (token.equals(Language.translate("NO_IMPORTA"))) {
    		ObstacleSensorDialog.instance.applyOption(1);
    	}
    	else if (token.equals(Language.translate("OBJETO"))) {
    		ObstacleSensorDialog.instance.applyOption(3);
    	}
    	else if (token.equals(Language.translate("NO_OBJETO"))) {
    		ObstacleSensorDialog.instance.applyOption(2);
    	}
    	else {
    		failAt(tokenStart);
    	}
    }
    
    private static void parseObjectCall(byte opcode) {
    	expect('(');
    	if (ObstacleSensorDialog.instance == null) {
    		ObstacleSensorDialog.instance = new ObstacleSensorDialog();
    	}
    	// Sensors are read as 2, 1, 0, matching emitBlock's order.
    	parseObjectArg(2, false);
		parseObjectArg(1, false);
		parseObjectArg(0, true);
		ObstacleSensorDialog.instance.storeState();
    	ObstacleSensorDialog.instance.saveSlot(cellIndex[0]);
    	ProgramCanvas.opcodes[ProgramCanvas.currentProgram][cellIndex[0]] = opcode;
		ProgramCanvas.advance(cellIndex);
		expect(')');
    }
    
    private static void parseSimpleCall(byte opcode) {
    	expect('(');
		expect(')');
		// Used for Sonido(): there are no arguments, only the opcode stored in the current cell.
		ProgramCanvas.opcodes[ProgramCanvas.currentProgram][cellIndex[0]] = opcode;
		ProgramCanvas.advance(cellIndex);
    }


	/**
	 * cellIndex[0] is the cell being written or read; cellIndex[1] remembers the cell of a
	 * condition so its line comment can be stored after the closing ')', with 0 meaning none.
	 */
	private static int cellIndex[];
	/**
	 * The action passed to applyMode: 2 off, 1 on, 4 toggle, and 5, 6, 7 for switching the
	 * tricolor on in red, green or blue.
	 */
	private static int lightAction;


	private static void emitComparison(final byte opcode, final boolean invert) {
		// recibir operando izquierdo
		if (token.equals("") && parseArgument()) {
			// A numeric left operand leaves readIdentifier's token empty, so it is scanned here; a
			// comma after it is an error.
			failAt(charIndex);
		}

		if (ComparisonDialog.instance == null) {
			ComparisonDialog.instance = new ComparisonDialog();
		}

		// operandos derecho e izquierdo
		ComparisonDialog.instance.rightValue = "0";
		// The right side is set to '0' first so hasValidOperands checks the left operand on its
		// own.
		ComparisonDialog.instance.leftValue = token;

		// si operandos invalidos
		if (!ComparisonDialog.instance.hasValidOperands()) {
			failAt(tokenStart);
		}

		// recibir operador de comparacion (==, !=, >, <, >=, <=)
		parseOperator();

		// obtener si operador esta invertido
		if (invert) {
			// With invert, used for do-while, the stored operator is the opposite test: '=='
			// stores index 1 and '>' stores 5. emitBlock's opcode 19 case negates again when
			// writing, so 'while(A > 3)' round-trips.
			if (token.equals("==")) {
				ComparisonDialog.instance.operatorIndex = 1;
			} else if (token.equals("!=")) {
				ComparisonDialog.instance.operatorIndex = 0;
			} else if (token.equals(">")) {
				ComparisonDialog.instance.operatorIndex = 5;
			} else if (token.equals("<")) {
				ComparisonDialog.instance.operatorIndex = 4;
			} else if (token.equals(">=")) {
				ComparisonDialog.instance.operatorIndex = 3;
			} else if (token.equals("<=")) {
				ComparisonDialog.instance.operatorIndex = 2;
			} else {
				failAt(tokenStart);
			}
		} else {
			// obtener debido al operador
			if (token.equals("==")) {
				// Without invert the index follows the order ==, !=, >, <, >=, <= as 0 to 5.
				ComparisonDialog.instance.operatorIndex = 0;
			} else if (token.equals("!=")) {
				ComparisonDialog.instance.operatorIndex = 1;
			} else if (token.equals(">")) {
				ComparisonDialog.instance.operatorIndex = 2;
			} else if (token.equals("<")) {
				ComparisonDialog.instance.operatorIndex = 3;
			} else if (token.equals(">=")) {
				ComparisonDialog.instance.operatorIndex = 4;
			} else if (token.equals("<=")) {
				ComparisonDialog.instance.operatorIndex = 5;
			} else {
				failAt(tokenStart);
			}
		}

		// recibir operando derecho (numero, variable o funcion)
		if (parseArgument()) {
			// A comma after the right operand is an error; the operand must be followed directly
			// by ')'.
			failAt(charIndex);
		}

		ComparisonDialog.instance.rightValue = token;

		// verificar si operando derecho invalido
		if (!ComparisonDialog.instance.hasValidOperands()) {
			failAt(tokenStart);
		}

		// crear instruccion con los parametros leidos
		ComparisonDialog.instance.onAccept();
		ComparisonDialog.instance.saveSlot(cellIndex[0]);
		ProgramCanvas.opcodes[ProgramCanvas.currentProgram][cellIndex[0]] = opcode;
		ProgramCanvas.advance(cellIndex);
	}

	private static void parseStatement() {
		// saltar espacio
		skipWhitespace();

		// scannear el token
		readIdentifier();

		// ver que tipo de declaracion es
		if (token.equals(Language.translate("ApagarLuz")) || token.equals(
				Language.translate("EncenderLuz")) || token.equals(
				Language.translate("CambiarLuz"))) {

			// recibir estado
			if (LightsDialog.instance == null) {
				// The dialog is reset only when it is first created; afterwards its inputs hold
				// the lights merged since the last emitPending.
				LightsDialog.instance = new LightsDialog();
				LightsDialog.instance.resetInputs();
			}
			LightsDialog.instance.selectedMode = 0;

			if (token.equals(Language.translate("ApagarLuz"))) {
				lightAction = 2;
			} else if (token.equals(Language.translate("EncenderLuz"))) {
				lightAction = 1;
			} else {
				lightAction = 4;
			}
			// leer argumento de estado
			expect('(');
			if (parseArgument()) {
				// parseArgument has already stepped past the comma, so the error is reported one
				// character back, at the comma itself.
				failAt(charIndex - 1);
			}

			// verificar las luces classicas (no-tricolor)
			if (token.equals(Language.translate("FRONTALES"))) {
				LightsDialog.instance.selectedMode = 0;
			} else if (token.equals(Language.translate("INFERIORES"))) {
				LightsDialog.instance.selectedMode = 1;
			} else if (token.equals(Language.translate(
					"TRASERA_IZQUIERDA"))) {

				LightsDialog.instance.selectedMode = 2;
			} else if (token.equals(Language.translate(
					"TRASERA_CENTRAL"))) {

				LightsDialog.instance.selectedMode = 3;
			} else if (token.equals(Language.translate(
					"TRASERA_DERECHA"))) {

				LightsDialog.instance.selectedMode = 4;
			}

			// verificar las luces tricolor (no-classicas)
			else if (token.equals(Language.translate("TRICOLOR"))) {
				// Plain TRICOLOR is accepted only with ApagarLuz, and the colored names only with
				// EncenderLuz; the colored names then replace lightAction with 5, 6 or 7.
				LightsDialog.instance.selectedMode = 5;

				if (lightAction != 2) {
					failAt(tokenStart);
				}
			} else if (token.equals(Language.translate("TRICOLOR_ROJA"))) {
				LightsDialog.instance.selectedMode = 5;

				if (lightAction != 1) {
					failAt(tokenStart);
				}
				lightAction = 5;
			} else if (token.equals(Language.translate("TRICOLOR_VERDE"))) {
				LightsDialog.instance.selectedMode = 5;

				if (lightAction != 1) {
					failAt(tokenStart);
				}
				lightAction = 6;
			} else if (token.equals(Language.translate("TRICOLOR_AZUL"))) {
				LightsDialog.instance.selectedMode = 5;

				if (lightAction != 1) {
					failAt(tokenStart);
				}
				lightAction = 7;
			} else {
				failAt(tokenStart);
			}

			// emitir instrucciones pendientes segun el estado de la luz elegida
			if (LightsDialog.instance.getBitState(LightsDialog.instance.selectedMode) != 2) {
				emitPending();
			}
			lightsPending = true;

			// Fijar la accion y finalizar declaracion
			LightsDialog.instance.applyMode(lightAction);
			expect(')');
			expect(';');
			readLineComment();

			// Establecer comentario (si no esta vacio)
			if (!token.equals("")) {
				// Only a non-empty comment replaces the dialog text, so among merged commands the
				// last comment given wins.
				LightsDialog.instance.setInputText(token);
			}
		}
		else {
			// emitir instrucciones pendientes
			emitPending();
			// Every other statement has already flushed a pending light, so the light cell
			// precedes it.
			if (token.equals(Language.translate("Melodia")) || token.equals(
					Language.translate("RepetirMelodia"))) {

				// leer argumento de repeticion
				expect('(');
				if (SoundDialog.instance == null) {
					SoundDialog.instance = new SoundDialog();
				}
				SoundDialog.instance.syncNoteCount();

				if (token.equals(Language.translate("Melodia"))) {
					SoundDialog.instance.repeatBox.setSelectedIndex(0);
				} else {
					SoundDialog.instance.repeatBox.setSelectedIndex(1);
				}

				// para cada nota leida obtener los argumentos ...
				skipWhitespace();
				// Notes are read as pairs of a name or frequency followed by a duration until ')';
				// the comma rules require a comma after every duration except the last.
				while (codeBuffer.charAt(charIndex) != ')') {
					String f;
					String d;

					// leer nota (usando _ en vez de #)
					if (!parseArgument()) {
						failAt(charIndex);
					}

					// '#' cannot appear in an identifier, so sharps are written with '_' in the
					// text (toLabel does the reverse) and converted back here.
					token = token.replace('_', '#');
					if (token.equals(Language.translate("Silencio"))) {
						// A rest is stored as frequency 0.
						token = "0";
					} else {
						// convertir nombre de nota y octava a frecuencia
						int note = -1;
						int length = 0;
						// Sharp names are tested before their plain forms because the plain prefix
						// would also match them; note is the index 0..11 into noteFrequencies.
						if (token.startsWith(Language.translate("notaDo#"))) {
							note = 1;
							length = 4;
						} else if (token.startsWith(Language.translate("notaDo"))) {
							note = 0;
							length = 3;
						} else if (token.startsWith(Language.translate("notaRe#"))) {
							note = 3;
							length = 4;
						} else if (token.startsWith(Language.translate("notaRe"))) {
							note = 2;
							length = 3;
						} else if (token.startsWith(Language.translate("notaMi"))) {
							note = 4;
							length = 3;
						} else if (token.startsWith(Language.translate("notaFa#"))) {
							note = 6;
							length = 4;
						} else if (token.startsWith(Language.translate("notaFa"))) {
							note = 5;
							length = 3;
						} else if (token.startsWith(Language.translate("notaSol#"))) {
							note = 8;
							length = 5;
						} else if (token.startsWith(Language.translate("notaSol"))) {
							note = 7;
							length = 4;
						} else if (token.startsWith(Language.translate("notaLa#"))) {
							note = 10;
							length = 4;
						} else if (token.startsWith(Language.translate("notaLa"))) {
							note = 9;
							length = 3;
						} else if (token.startsWith(Language.translate("notaSi"))) {
							note = 11;
							length = 3;
						}

						// The name's length in the current language, plus the octave digit.
						if (note >= 0) {
							length = SoundDialog.noteName(SoundDialog.noteFrequencies[note][0]).length();
						}
						char last;
						// Conversion happens only when the token is exactly the name plus one
						// digit 0..8. The digit selects the octave column, so the translated La
						// name followed by 4 becomes noteFrequencies[9][4]; any other token is
						// kept and must be a plain number.
						if (note >= 0 && token.length() == length
								&& (last = token.charAt(length - 1)) >= '0' && last <= '8') {
							token = Integer.toString(SoundDialog.noteFrequencies[note][last - '0']);
						}
					}

					// leer frecuencia (valor de nota)
					if (!EditorLayout.isIntInRange(token, 0, 20000)) {
						failAt(charIndex);
					}
					f = token;

					// leer duracion (argumento de nota)
					if (parseArgument()) {
						skipWhitespace();
						if (codeBuffer.charAt(charIndex) == ')') {
							failAt(charIndex);
						}
					} else {
						if (codeBuffer.charAt(charIndex) != ')') {
							failAt(charIndex);
						}
					}
					d = token;

					// addNote rejects a note or duration the dialog cannot hold, failing at the
					// duration.
					if (!SoundDialog.instance.addNote(f, d)) {
						failAt(tokenStart);
					}
				}

				expect(')');
				expect(';');

				// Establecer comentario
				SoundDialog.instance.setInputText(readLineComment());
				// The comment is set before onAccept and saveSlot write the melody into the
				// current cell.
				SoundDialog.instance.onAccept();
				SoundDialog.instance.saveSlot(cellIndex[0]);

				ProgramCanvas.advance(cellIndex);
			}
			// Usado para declaraciones simples abstraidas que tienen relacion con
			// traccion
			else if (token.equals(Language.translate("Traccion"))) {

				// leer derecho e izquierdo
				expect('(');
				// Traccion takes exactly two arguments: a comma is required after the left one and
				// forbidden after the right one.
				if (!parseArgument()) {
					failAt(charIndex);
				}

				if (TractionDialog.instance == null) {
					TractionDialog.instance = new TractionDialog();
				}
				// operandos derecho e izquierdo
				TractionDialog.instance.rightValue = "0";
				// The right value is '0' while the left one is checked alone.
				TractionDialog.instance.leftValue = token;

				// si operandos invalidos
				if (!TractionDialog.instance.isInputValid()) {
					failAt(tokenStart);
				}

				// leer operando derecho (numero, variable o funcion)
				if (parseArgument()) {
					failAt(charIndex);
				}

				TractionDialog.instance.rightValue = token;

				// verificar si operando derecho invalido
				if (!TractionDialog.instance.isInputValid()) {
					failAt(tokenStart);
				}

				expect(')');
				expect(';');

				// Establecer comentario
				TractionDialog.instance.setInputText(readLineComment());

				// crear instruccion con los parametros leidos
				TractionDialog.instance.onAccept();
				TractionDialog.instance.saveSlot(cellIndex[0]);

				ProgramCanvas.advance(cellIndex);
			}
			// usado para declaraciones simples abstraidas que tienen algo con tiempo
			else if (token.equals(Language.translate("Demorar"))) {

				// leer tiempo
				expect('(');
				if (parseArgument()) {
					// The error is reported one character back, at the comma parseArgument has
					// already passed.
					failAt(charIndex - 1);
				}

				if (DelayDialog.instance == null) {
					DelayDialog.instance = new DelayDialog();
				}
				// valor de tiempo
				DelayDialog.instance.unitBox.setSelectedIndex(1);
				DelayDialog.instance.valueBox.setSelectedItem(token);

				DelayDialog.instance.refreshPreview();

				// si operador de tiempo invalido
				if (!DelayDialog.instance.acceptButton.isEnabled()) {
					failAt(tokenStart);
				}

				expect(')');
				expect(';');

				// Establecer comentario
				DelayDialog.instance.setInputText(readLineComment());

				// crear instruccion con los parametros leidos
				DelayDialog.instance.onAccept();
				DelayDialog.instance.saveSlot(cellIndex[0]);

				ProgramCanvas.advance(cellIndex);
			} else if (token.equals(Language.translate("Temporizador"))) {
				// Temporizador has no dialog: opcode 25 is inserted straight into the cells and
				// only its comment is kept in labels.
				EditorLayout.insertByte(cellIndex[0], (byte) 25);

				expect('(');
				expect(')');
				expect(';');

				// Establecer comentario
				ProgramCanvas.labels[ProgramCanvas.currentProgram][cellIndex[0]] = readLineComment();

				ProgramCanvas.advance(cellIndex);
			}
			// usado para declaraciones simples abstraidas que tienen algo con memoria
			else if (token.equals(Language.translate("Cargar")) || token.equals(
					Language.translate("Guardar"))) {

				// leer memoria destino
				expect('(');
				if (MemoryDialog.instance == null) {
					MemoryDialog.instance = new MemoryDialog();
				}
				// loading tells Cargar from Guardar; emitBlock's case 110 picks the keyword back
				// from the same flag.
				MemoryDialog.instance.loading = token.equals(Language.translate("Cargar"));

				if (!parseArgument()) {
					failAt(charIndex);
				}
				MemoryDialog.instance.target = token;

				// The value is '0' while the target is checked alone, as with the other
				// two-operand commands.
				MemoryDialog.instance.value = "0";

				if (!MemoryDialog.instance.inputsValid()) {
					failAt(tokenStart);
				}

				// leer valor (numero, variable o funcion)
				if (parseArgument()) {
					failAt(charIndex);
				}

				MemoryDialog.instance.value = token;

				// verificar si el valor es invalido
				if (!MemoryDialog.instance.inputsValid()) {
					failAt(tokenStart);
				}

				expect(')');
				expect(';');

				MemoryDialog.instance.setInputText(readLineComment());

				// crear instruccion con los parametros leidos
				MemoryDialog.instance.onAccept();
				MemoryDialog.instance.saveSlot(cellIndex[0]);

				ProgramCanvas.advance(cellIndex);
			} else if (token.equals(Language.translate("Leer"))) {

				// leer variable
				expect('(');
				if (parseArgument()) {
					// Leer takes one variable; a comma after it is reported at the comma.
					failAt(charIndex - 1);
				}

				if (ReadVariableDialog.instance == null) {
					ReadVariableDialog.instance = new ReadVariableDialog();
				}
				// verificar si la variable es invalida
				ReadVariableDialog.instance.comboBox.setSelectedItem(token);

				ReadVariableDialog.instance.refreshPreview();

				// An unknown variable name leaves the accept button disabled, which fails at the
				// name.
				if (!ReadVariableDialog.instance.acceptButton.isEnabled()) {
					failAt(tokenStart);
				}

				expect(')');
				expect(';');

				ReadVariableDialog.instance.setInputText(readLineComment());

				// crear instruccion con los parametros leidos
				ReadVariableDialog.instance.onAccept();
				ReadVariableDialog.instance.saveSlot(cellIndex[0]);

				ProgramCanvas.advance(cellIndex);
			} else if (token.equals(Language.translate("Imprimir"))) {

				// leer argumento hasta ver parentesis
				expect('(');
				if (PrintTextDialog.instance == null) {
					PrintTextDialog.instance = new PrintTextDialog();
				}
				// Imprimir takes everything up to the first ')' as raw text, so the text itself
				// cannot contain ')'.
				if (!readUntil(')')) {
					failAt(tokenStart);
				}

				// verificar el texto
				PrintTextDialog.instance.text = token;
				// The used-variable snapshot is taken from the variables declared so far.
				PrintTextDialog.instance.onShow();
				if (!PrintTextDialog.instance.isValidExpression()) {
					failAt(tokenStart);
				}

				expect(')');
				expect(';');

				// Establecer comentario
				PrintTextDialog.instance.setInputText(readLineComment());

				// crear instruccion con los parametros leidos
				PrintTextDialog.instance.onAccept();
				PrintTextDialog.instance.saveSlot(cellIndex[0]);
				// The text is also stored in extras at this cell, which saveProgram writes as its
				// third string section.
				ProgramCanvas.extras[ProgramCanvas.currentProgram][cellIndex[0]] = PrintTextDialog.instance.text;

				ProgramCanvas.advance(cellIndex);
			} else if (token.equals(Language.translate("Lapiz"))) {

				// pen: 0 hides it, 1 red, 2 green, 3 blue
				expect('(');
				// The pen value must be a lone integer in 0..3; a comma or any other value fails
				// at its start.
				if (parseArgument() || !EditorLayout.isIntInRange(token, 0, 3)) {
					failAt(tokenStart);
				}
				if (PencilDialog.instance == null) {
					PencilDialog.instance = new PencilDialog();
				}
				PencilDialog.instance.comboBox.setSelectedIndex(Integer.parseInt(token));
				PencilDialog.instance.refreshPreview();
				expect(')');
				expect(';');

				PencilDialog.instance.setInputText(readLineComment());
				PencilDialog.instance.onAccept();
				PencilDialog.instance.saveSlot(cellIndex[0]);

				ProgramCanvas.advance(cellIndex);
			} else if (token.equals("if")) {

				expect('(');

				skipWhitespace();
				// The word after '(' either names a sensor call or is the comparison's left
				// operand; emitComparison then takes it from token instead of scanning it again.
				readIdentifier();

				// guardar condicional
				cellIndex[1] = cellIndex[0];

				// ver si condicional puede ser una funcion
				if (token.equals(Language.translate("Linea"))) {
					parseColorCall((byte) 7);
				} else if (token.equals(Language.translate("Obstaculos"))) {
					parseObjectCall((byte) 8);
				} else if (token.equals(Language.translate("Sonido"))) {
					// Sonido() gets no comment cell, so cellIndex[1] is cleared after the call.
					parseSimpleCall((byte) 9);

					// sin comentario para la condicion
					cellIndex[1] = 0;
				} else {
					// por defecto es un comparador
					emitComparison((byte) 6, false);
				}

				expect(')');

				// Establecer comentario si diferente a cero
				if (cellIndex[1] > 0) {
					// The comment after the closing ')' belongs to the condition cell saved in
					// cellIndex[1].
					ProgramCanvas.labels[ProgramCanvas.currentProgram][cellIndex[1]] = readLineComment();
				}

				// analizar bloque if
				parseBlock();

				// buscar siguiente token
				skipWhitespace();
				// Peeks at the word after the if body; when it is not else, charIndex rewinds to
				// tokenStart so the word is parsed again as the next statement.
				readIdentifier();

				// recibir else tras bloque if
				EditorLayout.insertByte(cellIndex[0], (byte) 10);
				// Opcode 10 is stored even without an else, followed directly by 11; emitBlock
				// sees the 11 and writes no 'else'.
				ProgramCanvas.advance(cellIndex);
				// Clearing the condition cell keeps parseBlock from attaching a comment after the
				// else's '{' to it.
				cellIndex[1] = 0;

				if (token.equals("else")) {
					parseBlock();
				} else {
					charIndex = tokenStart;
				}

				// recibir final del cuerpo
				EditorLayout.insertByte(cellIndex[0], (byte) 11);
				// Opcode 11 closes the whole if, after the else body when there is one.
				ProgramCanvas.advance(cellIndex);

			} else if (token.equals("while")) {

				expect('(');

				skipWhitespace();
				readIdentifier();

				// guardar condicional
				cellIndex[1] = cellIndex[0];

				if (token.equals(Language.translate("Linea"))) {
					// The while forms use the same calls as if with opcodes 13, 14, 15 and
					// comparison 12.
					parseColorCall((byte) 13);
				} else if (token.equals(Language.translate("Obstaculos"))) {
					parseObjectCall((byte) 14);
				} else if (token.equals(Language.translate("Sonido"))) {
					parseSimpleCall((byte) 15);

					// sin celda propia para la condicion
					cellIndex[1] = 0;
				} else {
					// por defecto es comparador
					emitComparison((byte) 12, false);
				}

				expect(')');
				if (cellIndex[1] > 0) {
					ProgramCanvas.labels[ProgramCanvas.currentProgram][cellIndex[1]] = readLineComment();
				}

				// analizar el bloque while
				parseBlock();

				// recibir salto atras a la condicion
				EditorLayout.insertByte(cellIndex[0], (byte) 17);
				// Opcode 17 closes the loop body; emitBlock returns from the nested level when it
				// meets it.
				ProgramCanvas.advance(cellIndex);
			}
			// do
			else if (token.equals("do")) {

				// recibir inicio de cuerpo
				skipWhitespace();
				// do must be followed directly by '{'; opcode 18 opens the body and the closing
				// while condition ends it.
				if (codeBuffer.charAt(charIndex) != '{') {
					failAt(charIndex);
				}

				EditorLayout.insertByte(cellIndex[0], (byte) 18);
				ProgramCanvas.advance(cellIndex);
				// cellIndex[1] = 0 keeps parseBlock from storing a comment for the do itself.
				cellIndex[1] = 0;

				parseBlock();

				// leer token while tras }
				expectWord("while");
				expect('(');

				skipWhitespace();

				// guardar condicional
				cellIndex[1] = cellIndex[0];

				// A '!' marks a negated sensor call, the form emitBlock writes for opcodes 20-22;
				// without it the condition is a comparison that emitComparison stores inverted.
				if (codeBuffer.charAt(charIndex) == '!') {
					// condicion negada: solo se permiten funciones
					++charIndex;

					// leer condicional
					readIdentifier();

					// ver si funcion valida
					if (token.equals(Language.translate("Linea"))) {
						parseColorCall((byte) 20);
					} else if (token.equals(Language.translate("Obstaculos"))) {
						parseObjectCall((byte) 21);
					} else if (token.equals(Language.translate("Sonido"))) {
						parseSimpleCall((byte) 22);
					} else {
						// Only Linea, Obstaculos and Sonido may follow '!'.
						failAt(charIndex);
					}
				} else {
					// por defecto es comparador; its left operand is read first, as in if and while
					readIdentifier();
					emitComparison((byte) 19, true);
				}

				expect(')');
				expect(';');
				// The comment after 'while(...);' goes to the condition cell, whose index was
				// saved before the condition was parsed.
				ProgramCanvas.labels[ProgramCanvas.currentProgram][cellIndex[1]] = readLineComment();
			}
			// for
			else if (token.equals("for")) {

				// leer primer token
				expect('(');

				skipWhitespace();

				// leer variable de contador
				readIdentifier();

				// guardar celda de la condicion
				cellIndex[1] = cellIndex[0];

				// empezar leyendo para nuevo cuadro for loop
				if (ForLoopDialog.instance == null) {
					ForLoopDialog.instance = new ForLoopDialog();
				}
				ForLoopDialog.instance.targetText = token;

				// from, to and step are set to '0' so isInputValid checks each part alone as it is
				// filled in.
				ForLoopDialog.instance.fromText = "0";
				ForLoopDialog.instance.toText = "0";
				ForLoopDialog.instance.stepText = "0";

				// ver si valido
				if (!ForLoopDialog.instance.isInputValid()) {
					failAt(tokenStart);
				}

				expect('=');

				// leer operando derecho
				if (parseArgument()) {
					failAt(charIndex);
				}

				ForLoopDialog.instance.fromText = token;

				// ver si operando derecho invalido
				if (!ForLoopDialog.instance.isInputValid()) {
					failAt(tokenStart);
				}

				expect(';');

				// leer var contador
				expectWord(ForLoopDialog.instance.targetText);

				// leer operador
				parseOperator();

				// '<=' counts up and '>=' counts down; any other comparison is rejected.
				if (token.equals("<=")) {
					ForLoopDialog.instance.ascending = true;
				} else if (token.equals(">=")) {
					ForLoopDialog.instance.ascending = false;
				} else {
					failAt(tokenStart);
				}

				// leer operando derecho
				if (parseArgument()) {
					failAt(charIndex);
				}

				ForLoopDialog.instance.toText = token;

				// ver si operando derecho invalido
				if (!ForLoopDialog.instance.isInputValid()) {
					failAt(tokenStart);
				}

				expect(';');

				// leer var contador
				expectWord(ForLoopDialog.instance.targetText);

				// recibir operador de paso (++, --, +=, -=)
				parseOperator();

				if (token.equals("++") || token.equals("--")) {

					// ver si valido
					if (ForLoopDialog.instance.ascending ^ token.equals(
							"--")) {

						// '++' on an ascending loop or '--' on a descending one gives step 1, and
						// the mismatched pair gives -1, so for(i=0;i<=9;i--) stores -1.
						ForLoopDialog.instance.stepText = "1";
					} else {
						ForLoopDialog.instance.stepText = "-1";
					}
				} else if (token.equals("+=") || token.equals("-=")) {

					// ver si valido
					if (ForLoopDialog.instance.ascending ^ token.equals(
							"+=")) {

						// '+=' must go with an ascending loop and '-=' with a descending one; the
						// step is the bare operand, with its sign implied by the direction.
						failAt(tokenStart);
					}

					// ver si operando derecho
					if (parseArgument()) {
						failAt(charIndex);
					}

					ForLoopDialog.instance.stepText = token;
				} else {
					failAt(charIndex);
				}

				// ver si valido
				if (!ForLoopDialog.instance.isInputValid()) {
					failAt(tokenStart);
				}

				// crear instruccion con los parametros leidos
				ForLoopDialog.instance.onAccept();
				ForLoopDialog.instance.saveSlot(cellIndex[0]);

				// The cursor moves past the for cell before the body, whose cells follow it.
				ProgramCanvas.advance(cellIndex);

				expect(')');
				// The comment after ')' goes to the for cell, whose index was saved in
				// cellIndex[1] before advancing.
				ProgramCanvas.labels[ProgramCanvas.currentProgram][cellIndex[1]] = readLineComment();

				// analizar bloque for
				parseBlock();

				// recibir salto atras a la condicion
				EditorLayout.insertByte(cellIndex[0], (byte) 17);
				ProgramCanvas.advance(cellIndex);
			}
			// goto
			else if (token.equals("goto")) {
				skipWhitespace();
				readIdentifier();

				if (token.equals(Language.translate("Inicio"))) {
					// goto Inicio is opcode 60, and goto E0..E9 map to 61..70, so goto E3 inserts
					// 64.
					EditorLayout.insertByte(cellIndex[0], (byte) 60);
				} else {
					char i;
					if (token.length() == 2 && token.charAt(0) == 'E') {
						i = token.charAt(1);
						if (i < '0' || i > '9') {
							failAt(tokenStart);
						}
						EditorLayout.insertByte(cellIndex[0], (byte) (61 + (i - '0')));
					} else {
						failAt(tokenStart);
					}
				}
				expect(';');

				ProgramCanvas.labels[ProgramCanvas.currentProgram][cellIndex[0]] = readLineComment();

				ProgramCanvas.advance(cellIndex);
			}
			// continue (23) and break (24) of a loop
			else if (token.equals("continue") || token.equals("break")) {

				EditorLayout.insertByte(cellIndex[0], (byte) (token.equals("continue") ? 23 : 24));
				expect(';');

				ProgramCanvas.labels[ProgramCanvas.currentProgram][cellIndex[0]] = readLineComment();

				ProgramCanvas.advance(cellIndex);
			}
			// return
			else if (token.equals("return")) {

				// recibir fin
				EditorLayout.insertByte(cellIndex[0], (byte) 71);
				expect(';');

				ProgramCanvas.labels[ProgramCanvas.currentProgram][cellIndex[0]] = readLineComment();

				ProgramCanvas.advance(cellIndex);
			}
			// etiqueta o formula
			else {

				// buscar el siguiente caracter que no sea espacio
				int i = charIndex;
				// Looks ahead past spacing for ':' without moving charIndex, to tell a label such
				// as E3: from a formula.
				while (i < codeBuffer.length() && (codeBuffer.charAt(
						i) == ' ' || codeBuffer.charAt(i) == '\t' || codeBuffer.charAt(
						i) == '\n')) {

					++i;
				}

				// ver si el siguiente caracter es ':'
				if (i < codeBuffer.length() && codeBuffer.charAt(i) == ':') {
					if (token.length() == 2 && token.charAt(0) == 'E') {
						char f = token.charAt(1);
						if (f < '0' || f > '9') {
							failAt(tokenStart);
						}
						// Label E0..E9 is opcode 50..59, so E7: inserts 57; the matching goto
						// codes are 11 higher.
						EditorLayout.insertByte(cellIndex[0], (byte) (50 + (f - '0')));
					} else {
						failAt(tokenStart);
					}

					expect(':');

					// Establecer comentario
					ProgramCanvas.labels[ProgramCanvas.currentProgram][cellIndex[0]] = readLineComment();

					ProgramCanvas.advance(cellIndex);
				} else {

					// destino de la formula en mayusculas
					if (FormulaDialog.instance == null) {
						FormulaDialog.instance = new FormulaDialog();
					}
					// The formula is set to '0' and the dialog shown, so encodeFormula first
					// validates only the target name.
					FormulaDialog.instance.formula = "0";
					FormulaDialog.instance.onShow();
					FormulaDialog.instance.target = token.toUpperCase();

					// verificar el destino
					if (!FormulaDialog.instance.encodeFormula()) {
						failAt(tokenStart);
					}

					expect('=');

					// leer formula y pasarla a mayusculas
					if (!readUntil(';')) {
						failAt(tokenStart);
					}

					// Both target and formula are upper-cased, matching how declared variable
					// names are stored.
					FormulaDialog.instance.formula = token.toUpperCase();

					// si formula invalida
					if (!FormulaDialog.instance.encodeFormula()) {
						failAt(tokenStart);
					}

					expect(';');

					// Establecer comentario
					FormulaDialog.instance.setInputText(readLineComment());

					// crear instruccion con los parametros leidos
					FormulaDialog.instance.onAccept();
					FormulaDialog.instance.saveSlot(cellIndex[0]);

					// saltar a siguiente celda
					ProgramCanvas.advance(cellIndex);
				}
			}
		}
	}


    /**
     * Parses a block enclosed in braces, or a single statement, and then
     * emits the pending statements.
     */
    private static void parseBlock() {
        boolean label;
        String entry;
        skipWhitespace();
        if (codeBuffer.charAt(charIndex) == '{') {
            label = true;
            charIndex++;
            // A comment right after '{' goes to the condition cell, but only when that cell's
            // comment is non-null and still empty.
            if (cellIndex[1] > 0) {
                entry = ProgramCanvas.labels[ProgramCanvas.currentProgram][cellIndex[1]];
                if (entry != null && entry.equals("")) {
                    ProgramCanvas.labels[ProgramCanvas.currentProgram][cellIndex[1]] = readLineComment();
                }
            }
            skipWhitespace();
        } else {
            label = false;
        }
        if (label) {
            // Statements are parsed until the matching '}'. An unclosed block eventually makes
            // charAt run past the end, and that exception also lands in compileCode's catch.
            while (codeBuffer.charAt(charIndex) != '}') {
                parseStatement();
                skipWhitespace();
            }
            charIndex++;
        } else {
            parseStatement();
        }
        // Each block end writes a pending light, so lights in a nested body stay inside it.
        emitPending();
    }

    /**
     * Parses an operator: a two-char operator ending in '=' (==, <=, >=, !=,
     * +=, -=, *=, /=, %=, &=, |=, ^=), <<=, >>=, ++, --, or a single =, < or >.
     */
    private static void parseOperator() {
        skipWhitespace();
        tokenStart = charIndex;
        token = "";
        char c1;
        // The second character is checked first: '=' there makes a two-character operator such as
        // '<=' or '+='.
        if ((c1 = codeBuffer.charAt(charIndex + 1)) == '=') {
            char c2;
            if (((c2 = codeBuffer.charAt(charIndex)) == '='
                    || (c2 == '<' || c2 == '>')
                    || (c2 == '!'
                    || c2 == '+' || c2 == '-')
                    || (c2 == '*' || c2 == '/')
                    || (c2 == '%' || c2 == '&'
                    || c2 == '|' || c2 == '^')
                    )) {
                charIndex += 2;
                token += c2 + "=";
                return;
            }
        } else if (c1 == '<' || c1 == '>') {
            // '<<=' and '>>=' need the same character twice followed by '='.
            if (codeBuffer.charAt(charIndex) == c1 && codeBuffer.charAt(charIndex + 2) == '=') {
                charIndex += 3;
                token += "" + c1 + c1 + "=";
                return;
            }
        } else if ((c1 == '+' || c1 == '-') && codeBuffer.charAt(charIndex) == c1) {
            charIndex += 2;
            token += "" + c1 + c1;
            return;
        } else {
            // This also takes a single operator before a signed number, as in A<-5; the sign
            // belongs to the number.
            char c2;
            // Otherwise a single '=', '<' or '>' is taken. Any other character leaves token empty
            // without moving, and every caller rejects an empty token.
            if (((c2 = codeBuffer.charAt(charIndex)) == '=' || c2 == '<')
                    || c2 == '>') {
                charIndex++;
                token += c2;
            }
        }
    }

    /**
     * Parses an argument, either a signed integer or an identifier, and
     * tells whether a comma follows it.
     *
     * @return true if argument is comma-separated, false otherwise
     */
    private static boolean parseArgument() {
        skipWhitespace();
        char c;
        if (!Character.isDigit(c = codeBuffer.charAt(charIndex)) && c != '+' && c != '-') {
            if (!Character.isLetter(c) && c != '_') {
                // A character that is neither digit, sign, letter nor '_' fails at once.
                failAt(charIndex);
            } else {
                readIdentifier();
            }
        } else {
            token = "";
            tokenType = (byte) 0;
            tokenStart = charIndex;
            char c2;
            // A leading sign stays in the token, so '-5' is stored as '-5'; a sign not followed by
            // a digit leaves the token as just the sign.
            if ((c2 = codeBuffer.charAt(charIndex)) == '+' || c2 == '-') {
                token += c2;
                charIndex++;
                c2 = codeBuffer.charAt(charIndex);
            }
            if (Character.isDigit(c2)) {
                int i = codeBuffer.length();
                char c3;
                while (charIndex < i) {
                    // a number running into a letter is an error
                    if (Character.isLetter(c3 = codeBuffer.charAt(charIndex)) || c3 == '_') {
                        // A number running straight into a letter, as in '12ab', fails at the
                        // number's start.
                        failAt(tokenStart);
                    }
                    if (!Character.isDigit(c3)) {
                        break;
                    }
                    token += c3;
                    charIndex++;
                }
            }
        }

        skipWhitespace();
        // Trailing spacing is skipped, then a comma is consumed and reported.
        if (codeBuffer.charAt(charIndex) == ',') {
            charIndex++;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Parses an identifier.
     *
     * @return the identifier read
     */
    private static String readIdentifier() {
        token = "";
        tokenType = 1;
        tokenStart = charIndex;
        char c;
        // When the current character cannot start an identifier, token stays empty, charIndex
        // stays put and tokenType remains 1.
        if (Character.isLetter(c = codeBuffer.charAt(charIndex)) || c == '_') {
            int i;
            for (i = codeBuffer.length(); charIndex < i && (Character.isLetterOrDigit(c = codeBuffer.charAt(charIndex)) || c == '_');) {
                token += c;
                charIndex++;
            }

        }
        // built-in readings get their own token type
        if (token.equals(Language.translate("LUZ")) || token.equals(Language.translate("CARGA")) || token.equals(Language.translate("TIEMPO")))
        {
            tokenType = 2;
        }
        return token;
    }

    /**
     * Matches the next char in the buffer
     *
     * @param c char to match
     */
    private static void expect(char c) {
        skipWhitespace();
        if (codeBuffer.charAt(charIndex) != c) {
            failAt(charIndex);
        }
        charIndex++;
    }

    /**
     * Matches the next string in the buffer
     *
     * @param s str to match
     */
    private static void expectWord(String s) {
        skipWhitespace();
        // The next word must match the whole string s; a longer word such as 'mains' does not
        // match 'main'.
        if (!readIdentifier().equals(s)) {
            failAt(tokenStart);
        }
    }

    /**
     * Parses a comment placed on the right of the statement.
     *
     * @return comment to add to logic tables
     */
    private static String readLineComment() {
        token = "";
        // Only spaces and tabs are skipped, not newlines, so a '//' comment counts only when it
        // sits on the same line as the statement.
        while (charIndex < codeBuffer.length() && (codeBuffer.charAt(charIndex) == ' ' || codeBuffer.charAt(charIndex) == '\t')) {
            charIndex++;
        }
        // Two characters must remain for the '//' test; the text then runs to the end of the line,
        // without the newline.
        if (charIndex < codeBuffer.length() - 1 && codeBuffer.charAt(charIndex) == '/' && codeBuffer.charAt(charIndex + 1) == '/') {
            charIndex += 2;
            while (charIndex < codeBuffer.length() && (codeBuffer.charAt(charIndex) == ' ' || codeBuffer.charAt(charIndex) == '\t')) {
                charIndex++;
            }
            while (charIndex < codeBuffer.length()) {
                if (codeBuffer.charAt(charIndex) != '\n') {
                    token += codeBuffer.charAt(charIndex);
                    charIndex++;
                } else {
                    break;
                }
            }
        }
        return token;
    }

    /**
     * Skips spaces, tabs, line breaks and comments in the buffer.
     */
    private static void skipWhitespace() {
        while (true) {
            if (charIndex < codeBuffer.length() && (codeBuffer.charAt(charIndex) == ' ' || codeBuffer.charAt(charIndex) == '\t' || codeBuffer.charAt(charIndex) == '\n')) {
                charIndex++;
                continue;
            }
            // With one character or none left, no comment can start.
            if (charIndex >= codeBuffer.length() - 1) {
                return;
            }
            if (codeBuffer.charAt(charIndex) == '/' && codeBuffer.charAt(charIndex + 1) == '*') {
                tokenStart = charIndex;
                charIndex += 2;
                if (!readUntil('*')) {
                    failAt(tokenStart);
                }
                // A '*' that no '/' follows belongs to the comment, as in /** or a * b, so the
                // search goes on after it.
                while (charIndex < codeBuffer.length() - 1 && codeBuffer.charAt(charIndex + 1) != '/') {
                    charIndex++;
                    if (!readUntil('*')) {
                        failAt(tokenStart);
                    }
                }
                if (charIndex < codeBuffer.length() - 1 && codeBuffer.charAt(charIndex + 1) == '/') {
                    charIndex += 2;
                    continue;
                }
                failAt(tokenStart);
                continue;
            }
            // A line comment runs up to the newline, which the next pass of the loop skips as
            // spacing.
            if (codeBuffer.charAt(charIndex) != '/' || codeBuffer.charAt(charIndex + 1) != '/') {
                return;
            }
            charIndex += 2;
            while (charIndex < codeBuffer.length() && codeBuffer.charAt(charIndex) != '\n') {
                charIndex++;
            }
        }
    }

    /**
     * Parses text until some char is found.
     *
     * @param ch char to find
     * @return true if found, false if failed
     */
    private static boolean readUntil(char ch) {
        // The collected text excludes ch, and charIndex is left on ch so the caller's expect
        // consumes it; false means the end came first.
        tokenStart = charIndex;
        token = "";
        while (charIndex < codeBuffer.length()) {
            if (codeBuffer.charAt(charIndex) == ch) {
                return true;
            }
            token += codeBuffer.charAt(charIndex);
            charIndex++;
        }
        return false;
    }

    /**
     * Opens the dialog of a given block to show its properties values set in
     * the code dialog.
     *
     * @param entryIndex index of the block
     */
    private static void dispatchEntry(int entryIndex) {
        // Loads the cell at entryIndex into the matching dialog. emitBlock then reads that
        // dialog's fields to write the text, so each opcode emitBlock writes from a dialog must be
        // loaded here.
        switch (ProgramCanvas.opcodes[ProgramCanvas.currentProgram][entryIndex]) {
            case -123:
                if (ReadVariableDialog.instance == null) {
                    ReadVariableDialog.instance = new ReadVariableDialog();
                }
                ReadVariableDialog.instance.loadSlot(entryIndex);
                ReadVariableDialog.instance.loadValues();
                ReadVariableDialog.instance.refreshPreview();
                break;
            case -122:
                if (PrintTextDialog.instance == null) {
                    PrintTextDialog.instance = new PrintTextDialog();
                }
                PrintTextDialog.instance.loadSlot(entryIndex);
                PrintTextDialog.instance.loadValues();
                PrintTextDialog.instance.refreshPreview();
                break;
            case -120:
                if (PencilDialog.instance == null) {
                    PencilDialog.instance = new PencilDialog();
                }
                PencilDialog.instance.loadSlot(entryIndex);
                PencilDialog.instance.loadValues();
                PencilDialog.instance.refreshPreview();
                break;
            case 1:
                if (LightsDialog.instance == null) {
                    LightsDialog.instance = new LightsDialog();
                }
                LightsDialog.instance.loadSlot(entryIndex);
                LightsDialog.instance.loadValues();
                LightsDialog.instance.refreshPreview();
                break;
            case 2:
                if (SoundDialog.instance == null) {
                    SoundDialog.instance = new SoundDialog();
                }
                SoundDialog.instance.loadSlot(entryIndex);
                SoundDialog.instance.loadValues();
                SoundDialog.instance.refreshPreview();
                break;
            case 3:
                if (TractionDialog.instance == null) {
                    TractionDialog.instance = new TractionDialog();
                }
                TractionDialog.instance.loadSlot(entryIndex);
                TractionDialog.instance.loadValues();
                TractionDialog.instance.refreshPreview();
                break;
            case 4:
            // Opcodes 4 and 90 share the delay dialog; emitBlock writes the delay value for 4 and
            // the text for 90.
            case 90:
                if (DelayDialog.instance == null) {
                    DelayDialog.instance = new DelayDialog();
                }
                DelayDialog.instance.loadSlot(entryIndex);
                DelayDialog.instance.loadValues();
                DelayDialog.instance.refreshPreview();
                break;
            case 5:
                if (MathOperationDialog.instance == null) {
                    MathOperationDialog.instance = new MathOperationDialog();
                }
                MathOperationDialog.instance.loadSlot(entryIndex);
                MathOperationDialog.instance.loadValues();
                MathOperationDialog.instance.refreshPreview();
                break;
            case 7:
            case 13:
            // 7, 13 and 20 are the if, while and do-while forms of the line test and share one
            // dialog; 8/14/21 and 6/12/19 pair up the same way.
            case 20:
                if (LineSensorDialog.instance == null) {
                    LineSensorDialog.instance = new LineSensorDialog();
                }
                LineSensorDialog.instance.loadSlot(entryIndex);
                LineSensorDialog.instance.loadValues();
                LineSensorDialog.instance.refreshPreview();
                break;
            case 8:
            case 14:
            case 21:
                if (ObstacleSensorDialog.instance == null) {
                    ObstacleSensorDialog.instance = new ObstacleSensorDialog();
                }
                ObstacleSensorDialog.instance.loadSlot(entryIndex);
                ObstacleSensorDialog.instance.loadValues();
                ObstacleSensorDialog.instance.refreshPreview();
                break;
            case 6:
            case 12:
            case 19:
                if (ComparisonDialog.instance == null) {
                    ComparisonDialog.instance = new ComparisonDialog();
                }
                ComparisonDialog.instance.loadSlot(entryIndex);
                ComparisonDialog.instance.loadValues();
                ComparisonDialog.instance.refreshPreview();
                break;
            case 16:
                if (ForLoopDialog.instance == null) {
                    ForLoopDialog.instance = new ForLoopDialog();
                }
                ForLoopDialog.instance.loadSlot(entryIndex);
                ForLoopDialog.instance.loadValues();
                ForLoopDialog.instance.refreshPreview();
                break;
            case 23:
            case 24:
                // these blocks have no dialog
                break;
            case 92:
                if (FormulaDialog.instance == null) {
                    FormulaDialog.instance = new FormulaDialog();
                }
                FormulaDialog.instance.loadSlot(entryIndex);
                FormulaDialog.instance.loadValues();
                FormulaDialog.instance.refreshPreview();
                break;
            case 110:
                if (MemoryDialog.instance == null) {
                    MemoryDialog.instance = new MemoryDialog();
                }
                MemoryDialog.instance.loadSlot(entryIndex);
                MemoryDialog.instance.loadValues();
                MemoryDialog.instance.refreshPreview();
                break;
            default:
                // Opcodes outside both ranges below still create the dialog but load nothing.
                if (LabelDialog.instance == null) {
                    LabelDialog.instance = new LabelDialog();
                }
                // opcodes 50-59 and 60-71 use the label dialog
                if (ProgramCanvas.opcodes[ProgramCanvas.currentProgram][entryIndex] >= 50 && ProgramCanvas.opcodes[ProgramCanvas.currentProgram][entryIndex] <= 59) {
                    LabelDialog.instance.loadSlot(entryIndex);
                    LabelDialog.instance.loadValues();
                    LabelDialog.instance.refreshPreview();
                } else if (ProgramCanvas.opcodes[ProgramCanvas.currentProgram][entryIndex] >= 60 && ProgramCanvas.opcodes[ProgramCanvas.currentProgram][entryIndex] <= 71) {
                    LabelDialog.instance.loadSlot(entryIndex);
                    LabelDialog.instance.loadValues();
                    LabelDialog.instance.refreshPreview();
                }
                break;
        }
    }

    /**
     * Inserts an opening brace at a position of the buffer and appends the
     * closing brace, indented with the given number of tabs.
     *
     * @param pos position where the opening brace goes
     * @param indentLevel number of tabs before the closing brace
     */
    private static void openBlock(int pos, int indentLevel) {
        // pos is the index of the header line's final newline, so ' {' lands at the end of that
        // line, before its newline; the closing brace is appended at the current end.
        codeBuffer = codeBuffer.substring(0, pos) + " {" + codeBuffer.substring(pos);
        // indentLevel tabs put the '}' at the header's own indent: a body at depth 3 closes with 2
        // tabs.
        for (int i = 0; i < indentLevel; i++) {
            codeBuffer += '\t';
        }
        codeBuffer += "}\n";
    }

    /**
     * Gets the label for a given identifier, suppressing invalid chars.
     *
     * @param id to get label from
     * @return label for id
     */
    private static String toLabel(String id) {
        int numID;
        String endResult;
        // Turns a stored frequency string into a note name with '#' replaced by '_', the form
        // parseStatement accepts; a frequency noteName does not name gives an empty string, and
        // the number is kept.
        if ((endResult = SoundDialog.noteName(numID = Integer.parseInt(id)).replace('#', '_')).length() > 0) {
            return endResult;
        }
        return id;
    }

	// Turns the blocks of the program canvas into the text of the generated source code.

    public static boolean codeWindowActive;


    // --- Code writing ---

    // Appends the code of the blocks from the current cell on, indented by {depth} tabs,
    // until the block that closes this level (or cell 980). Nested blocks recurse one level
    // deeper. When flag2 is set and the level did not hold exactly one statement,
    // openBlock is called with the position where the level began.
    private static void emitBlock(int depth, boolean flag2) {

        // Index of the last character written so far, the newline ending this level's header,
        // where openBlock inserts ' {'.
        int blockPos = codeBuffer.length() - 1;
        // Decides braces: exactly one statement leaves the body unbraced, and any other count, 0
        // included, gets braces when flag2 is set.
        int statementCount = 0;

        while (true) {

            // Reaching cell 980 ends every level, as does an unknown opcode in the default case.
            if (cellIndex[0] >= 980) {
                return;
            }

            // The cell's dialog is loaded first so the switch below reads this block's values.
            dispatchEntry(cellIndex[0]);

            String s = "";
            int i=0;

            // s is depth tabs of indent for each line written at this level.
            for(i=0; i<depth; i++) s += '\t';

            switch (ProgramCanvas.opcodes[ProgramCanvas.currentProgram][cellIndex[0]]) {

                case -123:	// read variable
                    ++statementCount;
                    codeBuffer += s + Language.translate("Leer") + "(" + ReadVariableDialog.instance.comboBox.getSelectedItem() + ");";
                    if(!ReadVariableDialog.instance.getInputText().equals("")) codeBuffer += " // " + ReadVariableDialog.instance.getInputText();
                    codeBuffer += "\n";
                    ProgramCanvas.advance(cellIndex);
                    continue;

                case -122:	// print
                    ++statementCount;
                    codeBuffer += s + Language.translate("Imprimir") + "(" + PrintTextDialog.instance.text + ");";
                    if(!PrintTextDialog.instance.getInputText().equals("")) codeBuffer += " // " + PrintTextDialog.instance.getInputText();
                    codeBuffer += "\n";
                    ProgramCanvas.advance(cellIndex);
                    continue;

                case -120:	// pencil
                    ++statementCount;
                    codeBuffer += s + Language.translate("Lapiz") + "(" + PencilDialog.instance.comboBox.getSelectedIndex() + ");";
                    if(!PencilDialog.instance.getInputText().equals("")) codeBuffer += " // " + PencilDialog.instance.getInputText();
                    codeBuffer += "\n";
                    ProgramCanvas.advance(cellIndex);
                    continue;

                // The -2 end mark moves the cursor past itself and returns from this level without
                // adding braces.
                case -2:
                    ProgramCanvas.advance(cellIndex);
                    return;

                case 1:	// lights
                    // The light block counts as six statements up front, and each light that
                    // writes nothing takes one off, so statementCount ends equal to the lines
                    // written. One light set and the rest unset leaves 1, so a body holding only
                    // it stays unbraced.
                    statementCount += 6;
                    switch(LightsDialog.instance.getBitState(0)) {
                        case 0: codeBuffer += s + Language.translate("ApagarLuz") + "(" + Language.translate("FRONTALES") + ");\n"; break;
                        case 1: codeBuffer += s + Language.translate("EncenderLuz") + "(" + Language.translate("FRONTALES") + ");\n"; break;
                        case 3: codeBuffer += s + Language.translate("CambiarLuz") + "(" + Language.translate("FRONTALES") + ");\n"; break;
                        default: statementCount--; break;
                    }
                    switch(LightsDialog.instance.getBitState(1)) {
                        case 0: codeBuffer += s + Language.translate("ApagarLuz") + "(" + Language.translate("INFERIORES") + ");\n"; break;
                        case 1: codeBuffer += s + Language.translate("EncenderLuz") + "(" + Language.translate("INFERIORES") + ");\n"; break;
                        case 3: codeBuffer += s + Language.translate("CambiarLuz") + "(" + Language.translate("INFERIORES") + ");\n"; break;
                        default: statementCount--; break;
                    }
                    switch(LightsDialog.instance.getBitState(2)) {
                        case 0: codeBuffer += s + Language.translate("ApagarLuz") + "(" + Language.translate("TRASERA_IZQUIERDA") + ");\n"; break;
                        case 1: codeBuffer += s + Language.translate("EncenderLuz") + "(" + Language.translate("TRASERA_IZQUIERDA") + ");\n"; break;
                        case 3: codeBuffer += s + Language.translate("CambiarLuz") + "(" + Language.translate("TRASERA_IZQUIERDA") + ");\n"; break;
                        default: statementCount--; break;
                    }
                    switch(LightsDialog.instance.getBitState(3)) {
                        case 0: codeBuffer += s + Language.translate("ApagarLuz") + "(" + Language.translate("TRASERA_CENTRAL") + ");\n"; break;
                        case 1: codeBuffer += s + Language.translate("EncenderLuz") + "(" + Language.translate("TRASERA_CENTRAL") + ");\n"; break;
                        case 3: codeBuffer += s + Language.translate("CambiarLuz") + "(" + Language.translate("TRASERA_CENTRAL") + ");\n"; break;
                        default: statementCount--; break;
                    }
                    switch(LightsDialog.instance.getBitState(4)) {
                        case 0: codeBuffer += s + Language.translate("ApagarLuz") + "(" + Language.translate("TRASERA_DERECHA") + ");\n"; break;
                        case 1: codeBuffer += s + Language.translate("EncenderLuz") + "(" + Language.translate("TRASERA_DERECHA") + ");\n"; break;
                        case 3: codeBuffer += s + Language.translate("CambiarLuz") + "(" + Language.translate("TRASERA_DERECHA") + ");\n"; break;
                        default: statementCount--; break;
                    }
                    // Bit 5 states 0 and 1 leave the label through break tricolor, which skips the
                    // decrement at its end (state 1 takes its own when bit 6 writes nothing). Any
                    // other state of bit 5 writes nothing and reaches that decrement.
                    tricolor: {
                        switch(LightsDialog.instance.getBitState(5)) {
                            case 0:
                                codeBuffer += s + Language.translate("ApagarLuz") + "(" + Language.translate("TRICOLOR") + ");\n";
                                break tricolor;
                            case 1:
                                switch(LightsDialog.instance.getBitState(6)) {
                                    case 0: codeBuffer += s + Language.translate("ApagarLuz") + "(" + Language.translate("TRICOLOR") + ");\n"; break;
                                    case 1: codeBuffer += s + Language.translate("EncenderLuz") + "(" + Language.translate("TRICOLOR_ROJA") + ");\n"; break;
                                    case 2: codeBuffer += s + Language.translate("EncenderLuz") + "(" + Language.translate("TRICOLOR_VERDE") + ");\n"; break;
                                    case 3: codeBuffer += s + Language.translate("EncenderLuz") + "(" + Language.translate("TRICOLOR_AZUL") + ");\n"; break;
                                    default: statementCount--; break;
                                }
                                break tricolor;
                            default:
                                break;
                        }
                        statementCount--;
                    }
                    ProgramCanvas.advance(cellIndex);
                    continue;

                case 2:	// melody
                    ++statementCount;

                    if(SoundDialog.instance.repeatBox.getSelectedIndex() == 0) codeBuffer += s + Language.translate("Melodia") + "(";
                    else codeBuffer += s + Language.translate("RepetirMelodia") + "(";

                    // Every note but the last ends with ',   ', and the last is written without a
                    // separator, using i as the loop left it (noteCount-1).
                    for(i=0; i<SoundDialog.instance.noteCount-1; i++) codeBuffer += toLabel(SoundDialog.instance.labelAt(i)) + ", " + SoundDialog.instance.timeLabelAt(i) + ",   ";
                    // An empty melody writes the call with empty parentheses.
                    if(SoundDialog.instance.noteCount > 0) codeBuffer += toLabel(SoundDialog.instance.labelAt(i)) + ", " + SoundDialog.instance.timeLabelAt(i);
                    codeBuffer += ");";
                    if(SoundDialog.instance.getInputText().equals("")) codeBuffer += "";
                    else codeBuffer += " // " + SoundDialog.instance.getInputText();
                    codeBuffer += "\n";

                    ProgramCanvas.advance(cellIndex);
                    continue;

                case 3:	// traction
                    ++statementCount;
                    codeBuffer += s + Language.translate("Traccion") + "(" + TractionDialog.instance.leftCombo.getSelectedItem() + ", " + TractionDialog.instance.rightCombo.getSelectedItem() + ");";
                    if(TractionDialog.instance.getInputText().equals("")) codeBuffer += "";
                    else codeBuffer += " // " + TractionDialog.instance.getInputText();
                    codeBuffer += "\n";

                    ProgramCanvas.advance(cellIndex);
                    continue;

                case 4:	// delay
                    ++statementCount;
                    // The text language takes the delay in milliseconds, whatever unit the dialog shows.
                    codeBuffer += s + Language.translate("Demorar") + "(" + DelayDialog.instance.delay + ");";
                    if(!DelayDialog.instance.getInputText().equals("")) codeBuffer += " // " + DelayDialog.instance.getInputText();
                    codeBuffer += "\n";
                    ProgramCanvas.advance(cellIndex);
                    continue;

                case 5:	// math operation
                    ++statementCount;
                    // Operator index 0 is plain assignment, so neither an operator nor a second
                    // operand is written.
                    codeBuffer += s + MathOperationDialog.instance.targetCombo.getSelectedItem() + " = " + MathOperationDialog.instance.operand1Combo.getSelectedItem();

                    switch (MathOperationDialog.instance.operatorCombo.getSelectedIndex()) {
                        case 1: codeBuffer += " + "; break;
                        case 2: codeBuffer += " - "; break;
                        case 3: codeBuffer += " * "; break;
                        case 4: codeBuffer += " / "; break;
                        case 5: codeBuffer += " % "; break;
                        case 6: codeBuffer += " >> "; break;
                        case 7: codeBuffer += " << "; break;
                        case 8: codeBuffer += " & "; break;
                        case 9: codeBuffer += " | "; break;
                        case 10: codeBuffer += " ^ "; break;
                        default: break;
                    }

                    if (((MathOperationDialog.instance.operatorCombo.getSelectedIndex() != 0)))
                        codeBuffer += MathOperationDialog.instance.operand2Combo.getSelectedItem();

                    codeBuffer += ";";
                    if (MathOperationDialog.instance.getInputText().equals("")) codeBuffer += "";
                    else codeBuffer += " // " + MathOperationDialog.instance.getInputText();
                    codeBuffer += "\n";

                    ProgramCanvas.advance(cellIndex);
                    continue;

                case 6:	// if comparison

                    ++statementCount;
                    // The dialog shows '=' and '<>', which are written as '==' and '!='; other
                    // operators are copied as shown.
                    codeBuffer += s + "if(" + ComparisonDialog.instance.leftValue + ' ';
                    if(ComparisonDialog.instance.operator.getSelectedItem().equals("="))       codeBuffer += "==";
                    else if(ComparisonDialog.instance.operator.getSelectedItem().equals("<>")) codeBuffer += "!=";
                    else                                                                codeBuffer += ComparisonDialog.instance.operator.getSelectedItem();
                    codeBuffer += " " + ComparisonDialog.instance.rightValue + ")\n";

                    ProgramCanvas.advance(cellIndex);
                    // The body is emitted one level deeper with braces enabled; the nested call
                    // returns once it meets the block's closing opcode.
                    emitBlock(depth + 1, true);
                    continue;

                case 7:	// if line

                    ++statementCount;
                    codeBuffer += s + "if(" + Language.translate("Linea") + "(";
                    // Sensors are written from index 3 down to 0, the order parseColorCall reads
                    // them.
                    switch (LineSensorDialog.instance.getSensorState(3)) {
                        case 2: codeBuffer += Language.translate("NEGRO") + ", "; break;
                        case 3: codeBuffer += Language.translate("BLANCO") + ", "; break;
                        default: codeBuffer += Language.translate("NO_IMPORTA") + ", "; break;
                    }
                    switch (LineSensorDialog.instance.getSensorState(2)) {
                        case 2: codeBuffer += Language.translate("NEGRO") + ", "; break;
                        case 3: codeBuffer += Language.translate("BLANCO") + ", "; break;
                        default: codeBuffer += Language.translate("NO_IMPORTA") + ", "; break;
                    }
                    switch (LineSensorDialog.instance.getSensorState(1)) {
                        case 2: codeBuffer += Language.translate("NEGRO") + ", "; break;
                        case 3: codeBuffer += Language.translate("BLANCO") + ", "; break;
                        default: codeBuffer += Language.translate("NO_IMPORTA") + ", "; break;
                    }
                    switch (LineSensorDialog.instance.getSensorState(0)) {
                        case 2: codeBuffer += Language.translate("NEGRO") + "))\n"; break;
                        case 3: codeBuffer += Language.translate("BLANCO") + "))\n"; break;
                        default: codeBuffer += Language.translate("NO_IMPORTA") + "))\n"; break;
                    }
                    ProgramCanvas.advance(cellIndex);

                    emitBlock(depth + 1, true);
                    continue;

                case 8:	// if obstacles

                    ++statementCount;
                    codeBuffer += s + "if(" + Language.translate("Obstaculos") + "(";
                    switch (ObstacleSensorDialog.instance.getSensorState(2)) {
                        case 2: codeBuffer += Language.translate("NO_OBJETO") + ", "; break;
                        case 3: codeBuffer += Language.translate("OBJETO") + ", "; break;
                        default: codeBuffer += Language.translate("NO_IMPORTA") + ", "; break;
                    }
                    switch (ObstacleSensorDialog.instance.getSensorState(1)) {
                        case 2: codeBuffer += Language.translate("NO_OBJETO") + ", "; break;
                        case 3: codeBuffer += Language.translate("OBJETO") + ", "; break;
                        default: codeBuffer += Language.translate("NO_IMPORTA") + ", "; break;
                    }
                    switch (ObstacleSensorDialog.instance.getSensorState(0)) {
                        case 2: codeBuffer += Language.translate("NO_OBJETO") + "))\n"; break;
                        case 3: codeBuffer += Language.translate("OBJETO") + "))\n"; break;
                        default: codeBuffer += Language.translate("NO_IMPORTA") + "))\n"; break;
                    }
                    ProgramCanvas.advance(cellIndex);

                    emitBlock(depth + 1, true);
                    continue;

                case 9:	// if sound
                    ++statementCount;
                    codeBuffer += s + "if(" + Language.translate("Sonido") + "())\n";
                    ProgramCanvas.advance(cellIndex);
                    emitBlock(depth + 1, true);
                    continue;

                case 10:	// else
                    // The if body and its else body are emitted by the same call: case 10 resets
                    // the counters and carries on, and case 11 ends both.
                    ProgramCanvas.advance(cellIndex);
                    // When the next cell is 11 the else branch is empty and nothing is written.
                    if (ProgramCanvas.opcodes[ProgramCanvas.currentProgram][cellIndex[0]] != 11) {
                        if (statementCount != 1 && flag2) {
                            openBlock(blockPos, depth - 1);
                        }
                        // s minus one tab puts 'else' at the if's own indent; blockPos then points
                        // at its newline for a later ' {'.
                        codeBuffer += s.substring(0, s.length() - 1) + "else\n";
                        blockPos = codeBuffer.length() - 1;
                        statementCount = 0;
                    }
                    continue;

                case 11:	// end of if
                    ProgramCanvas.advance(cellIndex);
                    // The if body, or the else body when there is one, gets braces unless it held
                    // exactly one statement.
                    if (statementCount != 1 && flag2) {
                        openBlock(blockPos, depth - 1);
                    }
                    return;

                case 12:	// while comparison

                    ++statementCount;
                    codeBuffer += s + "while(" + ComparisonDialog.instance.leftValue + ' ';
                    if(ComparisonDialog.instance.operator.getSelectedItem().equals("="))       codeBuffer += "==";
                    else if(ComparisonDialog.instance.operator.getSelectedItem().equals("<>")) codeBuffer += "!=";
                    else                                                                codeBuffer += ComparisonDialog.instance.operator.getSelectedItem();
                    codeBuffer += " " + ComparisonDialog.instance.rightValue + ")\n";

                    ProgramCanvas.advance(cellIndex);
                    emitBlock(depth + 1, true);
                    continue;

                case 13:	// while line

                    ++statementCount;
                    codeBuffer += s + "while(" + Language.translate("Linea") + "(";
                    switch (LineSensorDialog.instance.getSensorState(3)) {
                        case 2: codeBuffer += Language.translate("NEGRO") + ", "; break;
                        case 3: codeBuffer += Language.translate("BLANCO") + ", "; break;
                        default: codeBuffer += Language.translate("NO_IMPORTA") + ", "; break;
                    }
                    switch (LineSensorDialog.instance.getSensorState(2)) {
                        case 2: codeBuffer += Language.translate("NEGRO") + ", "; break;
                        case 3: codeBuffer += Language.translate("BLANCO") + ", "; break;
                        default: codeBuffer += Language.translate("NO_IMPORTA") + ", "; break;
                    }
                    switch (LineSensorDialog.instance.getSensorState(1)) {
                        case 2: codeBuffer += Language.translate("NEGRO") + ", "; break;
                        case 3: codeBuffer += Language.translate("BLANCO") + ", "; break;
                        default: codeBuffer += Language.translate("NO_IMPORTA") + ", "; break;
                    }
                    switch (LineSensorDialog.instance.getSensorState(0)) {
                        case 2: codeBuffer += Language.translate("NEGRO") + "))\n"; break;
                        case 3: codeBuffer += Language.translate("BLANCO") + "))\n"; break;
                        default: codeBuffer += Language.translate("NO_IMPORTA") + "))\n"; break;
                    }

                    ProgramCanvas.advance(cellIndex);
                    emitBlock(depth + 1, true);
                    continue;

                case 14:	// while obstacles

                    ++statementCount;
                    codeBuffer += s + "while(" + Language.translate("Obstaculos") + "(";
                    switch (ObstacleSensorDialog.instance.getSensorState(2)) {
                        case 2: codeBuffer += Language.translate("NO_OBJETO") + ", "; break;
                        case 3: codeBuffer += Language.translate("OBJETO") + ", "; break;
                        default: codeBuffer += Language.translate("NO_IMPORTA") + ", "; break;
                    }
                    switch (ObstacleSensorDialog.instance.getSensorState(1)) {
                        case 2: codeBuffer += Language.translate("NO_OBJETO") + ", "; break;
                        case 3: codeBuffer += Language.translate("OBJETO") + ", "; break;
                        default: codeBuffer += Language.translate("NO_IMPORTA") + ", "; break;
                    }
                    switch (ObstacleSensorDialog.instance.getSensorState(0)) {
                        case 2: codeBuffer += Language.translate("NO_OBJETO") + "))\n"; break;
                        case 3: codeBuffer += Language.translate("OBJETO") + "))\n"; break;
                        default: codeBuffer += Language.translate("NO_IMPORTA") + "))\n"; break;
                    }

                    ProgramCanvas.advance(cellIndex);
                    emitBlock(depth + 1, true);
                    continue;

                case 15:	// while sound
                    ++statementCount;
                    codeBuffer += s + "while(" + Language.translate("Sonido") + "())\n";
                    ProgramCanvas.advance(cellIndex);
                    emitBlock(depth + 1, true);
                    continue;

                case 16:	// For loop

                    ++statementCount;

                    // Step '1' prints as ++ or --; any other step prints as += or -= according to
                    // the direction.
                    codeBuffer += s + "for(" + ForLoopDialog.instance.targetCombo.getSelectedItem() + "=" + ForLoopDialog.instance.fromCombo.getSelectedItem() + ";" + ForLoopDialog.instance.targetCombo.getSelectedItem();
                    if(ForLoopDialog.instance.ascending) codeBuffer += "<=";
                    else                          codeBuffer += ">=";
                    codeBuffer += ForLoopDialog.instance.toCombo.getSelectedItem() + ";" + ForLoopDialog.instance.targetCombo.getSelectedItem();
                    if(ForLoopDialog.instance.stepCombo.getSelectedItem().equals("1"))
                    {
                        if(ForLoopDialog.instance.ascending) codeBuffer += "++)\n";
                        else                          codeBuffer += "--)\n";
                    }
                    else
                    {
                        if(ForLoopDialog.instance.ascending) codeBuffer += "+=";
                        else                          codeBuffer += "-=";
                        codeBuffer += ForLoopDialog.instance.stepCombo.getSelectedItem() + ")\n";
                    }

                    ProgramCanvas.advance(cellIndex);
                    emitBlock(depth + 1, true);
                    continue;

                case 17:	// end of loop
                    ProgramCanvas.advance(cellIndex);
                    // The loop body gets braces unless it held exactly one statement.
                    if (statementCount != 1 && flag2) {
                        openBlock(blockPos, depth - 1);
                    }
                    return;

                case 18:	// do
                    ++statementCount;
                    // do writes its own '{', so the body is emitted with flag2 false and never
                    // gets a second brace from openBlock.
                    codeBuffer += s + "do {\n";
                    ProgramCanvas.advance(cellIndex);
                    emitBlock(depth + 1, false);
                    continue;

                case 19:	// do ... while comparison, written with the negated operator
                    // The closing '}' goes at the do's indent and the comparison is printed with
                    // the opposite operator, undoing the inversion emitComparison stored.
                    codeBuffer += s.substring(0, s.length() - 1) + "} while(" + ComparisonDialog.instance.leftValue + ' ';
                    if(ComparisonDialog.instance.operator.getSelectedItem().equals("="))       codeBuffer += "!=";
                    else if(ComparisonDialog.instance.operator.getSelectedItem().equals("<>")) codeBuffer += "==";
                    else if(ComparisonDialog.instance.operator.getSelectedItem().equals(">"))  codeBuffer += "<=";
                    else if(ComparisonDialog.instance.operator.getSelectedItem().equals("<"))  codeBuffer += ">=";
                    else if(ComparisonDialog.instance.operator.getSelectedItem().equals(">=")) codeBuffer += "<";
                    else                                                                codeBuffer += '>';
                    codeBuffer += " " + ComparisonDialog.instance.rightValue + ");\n";
                    ProgramCanvas.advance(cellIndex);

                    // Returning ends the body level and hands control back to the level that wrote
                    // 'do {'.
                    return;

                case 20:	// do ... while line
                    // Sensor conditions of do-while are written with '!', which parseStatement
                    // reads back as the negated call.
                    codeBuffer += s.substring(0, s.length() - 1) + "} while(!" + Language.translate("Linea") + "(";
                    switch (LineSensorDialog.instance.getSensorState(3)) {
                        case 2: codeBuffer += Language.translate("NEGRO") + ", "; break;
                        case 3: codeBuffer += Language.translate("BLANCO") + ", "; break;
                        default: codeBuffer += Language.translate("NO_IMPORTA") + ", "; break;
                    }
                    switch (LineSensorDialog.instance.getSensorState(2)) {
                        case 2: codeBuffer += Language.translate("NEGRO") + ", "; break;
                        case 3: codeBuffer += Language.translate("BLANCO") + ", "; break;
                        default: codeBuffer += Language.translate("NO_IMPORTA") + ", "; break;
                    }
                    switch (LineSensorDialog.instance.getSensorState(1)) {
                        case 2: codeBuffer += Language.translate("NEGRO") + ", "; break;
                        case 3: codeBuffer += Language.translate("BLANCO") + ", "; break;
                        default: codeBuffer += Language.translate("NO_IMPORTA") + ", "; break;
                    }
                    switch (LineSensorDialog.instance.getSensorState(0)) {
                        case 2: codeBuffer += Language.translate("NEGRO") + "));\n"; break;
                        case 3: codeBuffer += Language.translate("BLANCO") + "));\n"; break;
                        default: codeBuffer += Language.translate("NO_IMPORTA") + "));\n"; break;
                    }
                    ProgramCanvas.advance(cellIndex);
                    return;

                case 21:	// do ... while obstacles
                    codeBuffer += s.substring(0, s.length() - 1) + "} while(!" + Language.translate("Obstaculos") + "(";
                    switch (ObstacleSensorDialog.instance.getSensorState(2)) {
                        case 2: codeBuffer += Language.translate("NO_OBJETO") + ", "; break;
                        case 3: codeBuffer += Language.translate("OBJETO") + ", "; break;
                        default: codeBuffer += Language.translate("NO_IMPORTA") + ", "; break;
                    }
                    switch (ObstacleSensorDialog.instance.getSensorState(1)) {
                        case 2: codeBuffer += Language.translate("NO_OBJETO") + ", "; break;
                        case 3: codeBuffer += Language.translate("OBJETO") + ", "; break;
                        default: codeBuffer += Language.translate("NO_IMPORTA") + ", "; break;
                    }
                    switch (ObstacleSensorDialog.instance.getSensorState(0)) {
                        case 2: codeBuffer += Language.translate("NO_OBJETO") + "));\n"; break;
                        case 3: codeBuffer += Language.translate("OBJETO") + "));\n"; break;
                        default: codeBuffer += Language.translate("NO_IMPORTA") + "));\n"; break;
                    }
                    ProgramCanvas.advance(cellIndex);
                    return;

                case 22:	// do ... while sound
                    codeBuffer += s.substring(0, s.length() - 1) + "} while(!" + Language.translate("Sonido") + "());\n";
                    ProgramCanvas.advance(cellIndex);
                    return;

                case 23:
                    ++statementCount;
                    codeBuffer += s + "continue;\n";
                    ProgramCanvas.advance(cellIndex);
                    continue;

                case 24:
                    ++statementCount;
                    codeBuffer += s + "break;\n";
                    ProgramCanvas.advance(cellIndex);
                    continue;

                case 25:	// timer
                    ++statementCount;
                    codeBuffer += s + Language.translate("Temporizador") + "();\n";
                    ProgramCanvas.advance(cellIndex);
                    continue;

                case 90:	// delay given by a variable
                    ++statementCount;
                    codeBuffer += s + Language.translate("Demorar") + "(" + DelayDialog.instance.text + ");";
                    if(!DelayDialog.instance.getInputText().equals("")) codeBuffer += " // " + DelayDialog.instance.getInputText();
                    codeBuffer += "\n";
                    ProgramCanvas.advance(cellIndex);
                    continue;

                case 92:	// formula
                    ++statementCount;
                    codeBuffer += s + FormulaDialog.instance.targetCombo.getSelectedItem() + " = " + FormulaDialog.instance.decodeFormula() + ";\n";
                    ProgramCanvas.advance(cellIndex);
                    continue;

                case 110:	// load or save memory
                    ++statementCount;
                    codeBuffer += s;
                    if(MemoryDialog.instance.loading) codeBuffer += Language.translate("Cargar") + "(" + MemoryDialog.instance.targetCombo.getSelectedItem() + ", " + MemoryDialog.instance.addressCombo.getSelectedItem() + ");";
                    else                      codeBuffer += Language.translate("Guardar") + "(" + MemoryDialog.instance.targetCombo.getSelectedItem() + ", " + MemoryDialog.instance.addressCombo.getSelectedItem() + ");";
                    if(MemoryDialog.instance.getInputText().equals("")) codeBuffer += "";
                    else codeBuffer += " // " + MemoryDialog.instance.getInputText();
                    codeBuffer += "\n";
                    ProgramCanvas.advance(cellIndex);
                    continue;

                default:
                    // labels
                    if (ProgramCanvas.opcodes[ProgramCanvas.currentProgram][cellIndex[0]] >= 50
                            && ProgramCanvas.opcodes[ProgramCanvas.currentProgram][cellIndex[0]] <= 59) {
                        ++statementCount;
                        // Labels are written without indent, at column 0.
                        codeBuffer += "E" + LabelDialog.instance.labelCombo.getSelectedItem() + ":\n";
                        ProgramCanvas.advance(cellIndex);
                        continue;
                    }
                    // jumps and return
                    if (ProgramCanvas.opcodes[ProgramCanvas.currentProgram][cellIndex[0]] >= 60
                            && ProgramCanvas.opcodes[ProgramCanvas.currentProgram][cellIndex[0]] <= 71) {
                        ++statementCount;
                        // 71 prints as return and 60 as goto Inicio; the rest print as goto with
                        // the label from the dialog.
                        if(ProgramCanvas.opcodes[ProgramCanvas.currentProgram][cellIndex[0]] == 71)
                            codeBuffer += s + "return;\n";
                        else if(ProgramCanvas.opcodes[ProgramCanvas.currentProgram][cellIndex[0]] == 60)
                            codeBuffer += s + "goto " + Language.translate("Inicio") + ";\n";
                        else
                            codeBuffer += s + "goto E" + LabelDialog.instance.labelCombo.getSelectedItem() + ";\n";
                        ProgramCanvas.advance(cellIndex);
                        continue;
                    }
                    // Any other opcode ends this level without writing anything or moving the
                    // cursor.
                    return;
            }
        }
    }


	/**
	 * Created once by startServer and reused; null means no server here, either not started yet or
	 * the bind failed.
	 */
	private static UdpListener listener;
	private static DeviceDatabase sender;
	/**
	 * Can be set before the server starts; startServer hands it to the new listener, and
	 * setPacketHandler also swaps it on a running one.
	 */
	private static PacketHandler packetHandler;
	
	/**
	 * True from the first successful connect with a listener until the device is lost; it gates
	 * both the handshake and the onEnd notice.
	 */
	private static boolean initialized;
	/**
	 * Each device operation returns early while busy is set, sets it for its own work, and clears
	 * it on every exit path.
	 */
	private static boolean busy;
	
	private static HIDDevice device;
	private static HIDManager hidManager;
	private static TickListener linkListener;
	public static TickThread pollThread;
	/**
	 * The last level passed to the listener: -1 before any reading, -3 right after a connection.
	 */
	public static int lastLevel;
	/**
	 * Cleared at the start of each transfer and set to a translated result text before the method
	 * returns.
	 */
	public static String statusMessage;
	/**
	 * Shared 64-byte reports used by ping (buffer) and checkStatus (dataBuffer).
	 */
	public static byte[] buffer;
	public static byte[] dataBuffer;
	
	public static boolean startServer(String[] driver) {
		// The server always starts on this fixed port, replacing whatever loadAllSettings or
		// loadServerSettings read.
		serverPort = 15324;
		if(serverPort < 10000 || serverPort > 20000) {
			// Generate a random port between 10000 and 20000
			{
				do {
					serverPort = 10000 + (int)(Math.random() * 10000);					
				} while(!UdpListener.isPortFree(serverPort) || !DeviceDatabase.isPortAvailable(serverPort));
			}

			// Save the port to the config file
			FileReader conf = null;
			BufferedReader buf = null;
			FileWriter tmp = null;
			String line;

			try {
				conf = new FileReader(getConfigPath());
				buf = new BufferedReader(conf);
				tmp = new FileWriter(getConfigPath() + ".tmp", false);

				while((line = buf.readLine()) != null) {
					if(line.indexOf("</robi>") != -1) {
						writePort(tmp, "PuertoServidor", serverPort);
					}

					tmp.write(line + "\r\n");
				}
			} catch(Exception e) {
				// Recrear el archivo
				try {
					if(tmp != null) {
						tmp.close();
					}
					
					tmp = new FileWriter(getConfigPath() + ".tmp", false);
					tmp.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
					tmp.write("<robi url=\"http://www.dagabot.com\">\r\n");
					writePort(tmp, "PuertoServidor", serverPort);
					tmp.write("</robi>\r\n");
				} catch(Exception e2) {
				}
			}

			try {
				if(conf != null) conf.close();
				if(buf != null) buf.close();
			} catch(Exception e) { }

			try {
				tmp.close();
			} catch (IOException e) { }

			File tmpFile = new File(getConfigPath());
			tmpFile.delete();
			tmpFile = new File(getConfigPath() + ".tmp");
			tmpFile.renameTo(new File(getConfigPath()));
		}

		try {
			// The listener is started only once; later calls return true at once.
			if(listener == null) {
				// Start the server
				listener = UdpListener.listen(serverPort, packetHandler);
			}

			return true;
		} catch(SocketException err) {
			// Port already in use: pass the arguments on through it
			try {
				// The marker '-tf' goes out first, then each argument as its own datagram, in
				// order; send failures are ignored.
				sender = new DeviceDatabase(serverPort);

				byte[] msg="-tf".getBytes();
				sender.send(msg);
				for(String arg:driver) {
					msg = arg.getBytes();
					sender.send(msg);
				}
				
				sender.close();
			} catch(Exception e) { }

			listener = null;
			// false tells the caller this process did not bind the port.
			return false;
		}
	}

	// Change the packet-listener
	public static void setPacketHandler(PacketHandler handler) {
		packetHandler = handler;
		
		if(listener != null) {
			// A running listener switches handlers at once; otherwise the handler waits for
			// startServer.
			listener.setHandler(handler);
		}
	}

	// Stop the network server
	public static void stopServer() {
		if(listener != null) {
			// Only interrupts the listener; the listener field keeps its object.
			listener.interrupt();
		}
	}
	
	public static void initialize(final TickListener linkListener) {
		// Resets link state and clears lastDirectory, so a folder read from settings before this
		// call is lost.
		initialized = false;
		busy = false;
		lastLevel = -1;
		BlockGenerator.linkListener = linkListener;
		statusMessage = "";
		lastDirectory = null;

		// The native HID library is loaded from the class path before HIDManager is asked for its
		// instance.
		ClassPathLibraryLoader.loadNativeHIDLibrary();

		try {
			hidManager = HIDManager.getInstance();
		} catch (IOException e) {
			e.printStackTrace();
			// When the manager cannot be created, initialize stops before the buffers and the poll
			// thread exist.
			return;
		}
		
		// The buffers exist before the poll thread's first connect, which may ping at once.
		buffer = new byte[64];
		dataBuffer = new byte[64];
		
		pollThread = new TickThread();
		// The poll thread starts last, after all state it uses is set.
		pollThread.start();
	}
	
	public static boolean ping() {
		if(busy) return false;
		if(!connect()) return false;
		// busy is set only after connect, which itself sets and clears the flag.
		busy = true;		
		buffer[0] = 0x00;
		// Report byte 0 is 0 and byte 1 is command 6; a valid reply starts with 6.
		buffer[1] = 0x06;
		
		try {
			// A 5 ms read first takes any stale report off the device, so the reply read next
			// answers this command.
			device.readTimeout(buffer, 5);
			device.write(buffer);
			
			// The reply is awaited for up to 500 ms; no data falls through to return false.
			if(device.readTimeout(buffer, 500) > 0) {
				busy = false;
				if(buffer[0] != 6) {
					return false;
				}
				
				return true;
			}
		} catch (Exception e) {
			busy = false;
			return false;
		}
		
		busy = false;
		return false;
	}
	
	public static boolean checkStatus() {
		if(busy) return false;
		if(!connect()) return false;
		busy = true;		
		dataBuffer[0] = 0x00;
		// Command 'R' with subcommand 0; the reply must echo 'R'.
		dataBuffer[1] = (byte)'R';
		dataBuffer[2] = 0x00;
		
		try {
			device.readTimeout(dataBuffer, 5);
			device.write(dataBuffer);
			
			if(device.readTimeout(dataBuffer, 500) > 0) {
				busy = false;
				if(dataBuffer[0] != 'R') {
					return false;
				}
				
				return true;
			}
		} catch (Exception e) {
			busy = false;
			return false;
		}
		
		busy = false;
		return false;
	}
	
	public static void sendText(String text) {
		if(busy) return;
		if(!connect()) return;
		busy = true;		
		byte[] data;
		data = new byte[64];
		data[0] = 0x00;
		data[1] = (byte)'R';
		// 'R' with subcommand 1 carries text: bytes 3 and 4 hold the characters '0', '0', and the
		// text starts at index 5.
		data[2] = 0x01;
		data[3] = (byte)'0';
		data[4] = (byte)'0';
		
		for(int i = 0; i < text.length() && 5 + i < data.length; ++i) {
			// Each char keeps only its low 8 bits, and the payload starts at index 5, so text past
			// 59 characters is cut off to fit the 64-byte report.
			data[5 + i] = (byte)text.charAt(i);
		}
		
		try {
			device.write(data);
		} catch (Exception e) {
		
		}
		
		busy = false;
		// checkStatus runs after busy is cleared, since it returns at once while the flag is set.
		checkStatus();
	}
	
	public static void setLevel(int level) {
		if(busy) return;
		if(!connect()) return;
		busy = true;		
		byte[] data;
		data = new byte[64];
		data[0] = 0x00;
		data[1] = 0x02;
		// Command 2 carries the level cut to its low byte, so 300 is sent as 44; no reply is read.
		data[2] = (byte)level;
		
		try {
			device.write(data);
		} catch (Exception e) {
		
		}
		
		busy = false;
	}
	
	public static byte readLevel() {
		// Returns -2 while busy or on a wrong reply, and -1 with no device, a timeout or an error;
		// otherwise reply byte 1 as a signed byte.
		if(busy) return -2;
		if(!connect()) return -1;
		busy = true;		
		// A local array is used here, not the shared buffer field.
		byte[] buffer = new byte[64];
		buffer[0] = 0x00;
		buffer[1] = 0x06;
		
		try {
			device.readTimeout(buffer, 5);
			device.write(buffer);
			
			if(device.readTimeout(buffer, 500) > 0) {
				busy = false;
				if(buffer[0] != 6) {
					return -2;
				}
				
				return buffer[1];
			}
		} catch (Exception e) {
			busy = false;
			return -1;
		}
		
		busy = false;
		return -1;
	}
	
	public static void updateLevel() {
		if(linkListener != null) {
			final byte reading = readLevel();
			// -2 readings are dropped, so a busy device or a wrong reply reports no change.
			if(reading == -2) return;
			byte level;
			// Readings above 100 are capped at 100; -1 passes through as the no-device level.
			if(reading > 100) {
				level = 100;
			} else {
				level = reading;
			}
			
			// linkListener.onLevel fires only when the level changes; lastLevel starts at -1 and is
			// set to -3 after a new connection, so the next real reading always differs.
			if(level != lastLevel) {
				lastLevel = level;
				linkListener.onLevel(level);
			}
		}
	}
	
	public static void notifyLevel() {
		if(linkListener != null) {
			// Re-sends the stored level without reading the device.
			linkListener.onLevel((byte) lastLevel);
		}
	}

	/**
	 * Opens the first attached HID device that has the fixed vendor and product ids; a listing
	 * error yields null.
	 */
	public static HIDDevice findDevice() {
		HIDDevice dev;
		HIDDeviceInfo[] info;
		
		try {
			HIDDeviceInfo[] attached = hidManager.listDevices();
			info = attached;

			for (HIDDeviceInfo element : info) {
				if (element.getVendor_id() == 0x4d8 && element.getProduct_id() == 0x1947) {
					dev = element.open();
					if(dev != null) {
						return dev;
					}
				}
			}

			return null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static boolean connect() {
		if(busy) return false;
		busy = true;
		
		HIDDevice dev;
		
		try {
			// Every call closes and reopens the device, so each operation works on a freshly
			// opened handle.
			if(device != null) device.close();
			dev = findDevice();
			device = dev;
			if(dev == null) {
				// linkListener.onEnd fires once per lost connection, because initialized is cleared
				// with it.
				if(initialized) {
					if(linkListener != null) {
						linkListener.onEnd();
						initialized = false;
					}
				}
				
				busy = false;
				return false;
			}
		} catch(Exception e) {
			device = null;
			if(initialized) {
				if(linkListener != null) {
					linkListener.onEnd();
					initialized = false;
				}
			}
			
			busy = false;
			return false;
		}

		// When already initialized the reopened device is ready; the handshake below runs only on
		// the first successful connect.
		if(initialized) {
			busy = false;
			return true;
		}

		// Without a linkListener the device opens but initialized stays false, so each connect
		// skips the handshake and returns true.
		if(linkListener != null) {
			// busy is cleared so ping and checkStatus can run, and initialized is set first so the
			// nested connect below returns at once instead of repeating the handshake.
			busy = false;
			initialized = true;
			ping();
			checkStatus();
			// The nested connect reopens the device before the date packet is sent.
			if(!busy && connect()) {
				busy = true;
				// Send the current date to the device
				Calendar now = Calendar.getInstance();
				byte[] packet = new byte[64];
				
				packet[0] = 0x00;
				packet[1] = 'R';
				packet[2] = 0x02;
				
				final int dia = now.get(Calendar.DATE);
				// Each two-digit field goes out with its ones digit first: day 27 is sent as '7'
				// then '2'; the year uses its last two digits in the same way.
				packet[3] = (byte) ((dia % 10) + 48);
				packet[4] = (byte) ((dia / 10) + 48);

				int mes;
				switch(now.get(Calendar.MONTH)) {
					// Each month is two letters packed into high and low bytes, and byte 5 gets
					// the high one, so March sends 'Z' then 'M'.
					case Calendar.JANUARY: mes=('A' << 8) | 'J'; break;
					case Calendar.FEBRUARY: mes=('E' << 8) | 'F'; break;
					case Calendar.MARCH: mes=('Z' << 8) | 'M'; break;
					case Calendar.APRIL: mes=('P' << 8) | 'A'; break;
					case Calendar.MAY: mes=('Y' << 8) | 'M'; break;
					case Calendar.JUNE: mes=('N' << 8) | 'J'; break;
					case Calendar.JULY: mes=('Y' << 8) | 'J'; break;
					case Calendar.AUGUST: mes=('G' << 8) | 'A'; break;
					case Calendar.SEPTEMBER: mes=('P' << 8) | 'S'; break;
					case Calendar.OCTOBER: mes=('T' << 8) | 'O'; break;
					case Calendar.NOVEMBER: mes=('O' << 8) | 'N'; break;
					case Calendar.DECEMBER: mes=('E' << 8) | 'D'; break;
					default: mes=0; break;
				}
				
				packet[5] = (byte) ((mes >> 8) & 0xFF);
				packet[6] = (byte) (mes & 0xFF);

				final int ano = now.get(Calendar.YEAR) % 100;
				packet[7] = (byte) ((ano % 10) + 48);
				packet[8] = (byte) ((ano / 10) + 48);

				try {
					device.write(packet);
				} catch (Exception e) {
				
				}
		
				busy = false;
			}
		
			// onBegin fires after the handshake, then the placeholder -3 is passed to the listener
			// through notifyLevel.
			linkListener.onBegin();
			lastLevel = -3;
			notifyLevel();
		}

		busy = false;
		return true;
	}

	public static boolean programDevice() {
		statusMessage = "";
		if(busy) {
			return false;
		}
		if(!connect()) {
			statusMessage = Language.translate("Robi no está conectado");
			return false;
		}
		busy = true;
		// The first report carries cells 0..61 (62 bytes after the two header bytes) with
		// subcommand 0; later reports start at pos 62 and carry 62 cells each.
		int pos = 62;
		byte[] data = new byte[64];
		try {
			// A 5 ms read first takes any stale report off the device before the transfer starts.
			device.readTimeout(data, 5);
			data[0]=0;
			data[1] = 0;
			for(int i=0;i<=61;i++) {
				data[2 + i] = ProgramCanvas.opcodes[ProgramCanvas.currentProgram][i];		
			}
			device.write(data);
			while(true) {
				if(device.readTimeout(data, 500) == 0) {
					statusMessage=Language.translate("Robi no responde");
					busy=false;
					return false;
				} else {
					// Reply -3 asks for the next chunk; once pos reaches codeLength the end report
					// 0xFE is sent instead and the transfer counts as done.
					if(data[0]==-3) {
						if(pos >= ProgramCanvas.codeLength) {
							data[0]=0;
							data[1]=(byte) 0xFE;
							device.write(data);
							statusMessage=Language.translate("Robi se ha programado correctamente");
							busy=false;
							return true;
						}						
						data[0]=0;
						data[1]=1;
						for(int i=0;i<=61;i++) {
							// 783+196 = 979 is the last cell index, so chunks are padded with
							// zeros past it: the chunk at pos 930 copies cells 930..979 and then
							// twelve zeros.
							if(i+pos<=(783+196)) {
								data[2 + i] = ProgramCanvas.opcodes[ProgramCanvas.currentProgram][i + pos];								
							} else {
								data[2 + i] = 0;
							}
						}
						pos+=62;
						device.write(data);
					} else if (data[0]==-2) {
						statusMessage=Language.translate("Robi se ha programado correctamente");
						busy=false;
						return true;
					} else if (data[0]==-1) {
						statusMessage=Language.translate("Robi ha indicado un error");
						busy=false;
						return false;
					} else {
						statusMessage=Language.translate("La respuesta de Robi no es valida");
						busy=false;
						return false;
					}
				}
			}
		} catch (Exception e) {
			statusMessage=Language.translate("Error interno");
			busy=false;
			return false;
		}
	}
	
	public static boolean saveData(byte[] data) {
		statusMessage = "";
		if(busy) {
			return false;
		}
		if(!connect()) {
			statusMessage=Language.translate("Robi no está conectado");
			return false;
		}
		busy = true;
		byte[] buffer = new byte[64];
		try {
			device.readTimeout(buffer, 5);
			// data is sent as four reports of 50 bytes (indices i*50 to i*50+49) with command 'n',
			// subcommand 0 and the block number, so it must hold at least 200 bytes.
			for(int i = 0; i < 4; ++i) {
				buffer[0] = 0;
				buffer[1] = 'n';
				buffer[2] = 0;
				buffer[3] = (byte)i;
				
				for(int j = 0; j < 50; ++j) {
					buffer[4 + j] = data[i * 50 + j];
				}
				
				device.write(buffer);
				
				if(device.readTimeout(buffer, 500) == 0) {
					statusMessage=Language.translate("Robi no responde");
					busy=false;
					return false;
				} else {
					// Each block must be acknowledged with 'n' before the next goes out; -1 or any
					// other byte stops the transfer.
					if(buffer[0]==-1) {
						statusMessage=Language.translate("Robi ha indicado un error");
						busy=false;
						return false;
					} else if(buffer[0] != 'n') {
						statusMessage=Language.translate("La respuesta de Robi no es valida");
						busy=false;
						return false;
					}
				}
			}
		} catch (Exception e) {
			statusMessage=Language.translate("Error interno");
			busy=false;
			return false;
		}

		statusMessage=Language.translate("Los datos se han guardado correctamente");
		busy=false;
		return true;
	}
	
	public static boolean loadData(byte[] data) {
		statusMessage = "";
		if(busy) {
			return false;
		}
		if(!connect()) {
			statusMessage=Language.translate("Robi no está conectado");
			return false;
		}
		busy = true;
		byte[] buffer = new byte[64];
		try {
			device.readTimeout(buffer, 5);
			for(int i = 0; i < 4; ++i) {
				buffer[0] = 0;
				buffer[1] = 'n';
				// Subcommand 1 requests block i; reply bytes 2..51 are copied into data[i*50] to
				// data[i*50+49], so data must hold 200 bytes.
				buffer[2] = 1;
				buffer[3] = (byte)i;
				device.write(buffer);
				
				if(device.readTimeout(buffer, 500) == 0) {
					statusMessage=Language.translate("Robi no responde");
					busy=false;
					return false;
				} else {
					if(buffer[0]==-1) {
						statusMessage=Language.translate("Robi ha indicado un error");
						busy=false;
						return false;
					} else if(buffer[0] != 'n') {
						statusMessage=Language.translate("La respuesta de Robi no es valida");
						busy=false;
						return false;
					}
				}
				
				for(int j = 0; j < 50; ++j) {
					data[i * 50 + j] = buffer[2 + j];
				}
			}
		} catch (Exception e) {
			statusMessage=Language.translate("Error interno");
			busy=false;
			return false;
		}

		statusMessage=Language.translate("Los datos se han cargado correctamente");
		busy=false;
		return true;
	}
	
	public static boolean saveSettings(byte[] data) {
		statusMessage = "";
		if(busy) {
			return false;
		}
		if(!connect()) {
			statusMessage=Language.translate("Robi no está conectado");
			return false;
		}
		busy = true;
		byte[] buffer = new byte[64];
		
		try {
			buffer[0] = 0;
			buffer[1] = 0x03;
			// The first four bytes of data go out with command 3; no reply is read, so success
			// only means the write did not throw.
			buffer[2] = data[0];
			buffer[3] = data[1];
			buffer[4] = data[2];
			buffer[5] = data[3];
			device.write(buffer);
		} catch (Exception e) {
			statusMessage=Language.translate("Error interno");
			busy=false;
			return false;
		}

		statusMessage=Language.translate("Los datos se han guardado correctamente");
		busy=false;
		return true;
	}
	
	public static boolean loadSettings(byte[] data) {
		statusMessage = "";
		if(busy) {
			return false;
		}
		if(!connect()) {
			statusMessage=Language.translate("Robi no está conectado");
			return false;
		}
		busy = true;
		byte[] buffer = new byte[64];
		
		try {
			device.readTimeout(buffer, 5);
			buffer[0] = 0;
			buffer[1] = 0x07;
			device.write(buffer);
			// Command 7's reply must echo 7 in byte 0, and bytes 1..4 are copied into data[0..3].
			if(device.readTimeout(buffer, 500) == 0) {
				statusMessage=Language.translate("Robi no responde");
				busy=false;
				return false;
			} else {
				if(buffer[0]==-1) {
					statusMessage=Language.translate("Robi ha indicado un error");
					busy=false;
					return false;
				} else if(buffer[0] != 0x07) {
					statusMessage=Language.translate("La respuesta de Robi no es valida");
					busy=false;
					return false;
				}
			}
			
			data[0] = buffer[1];
			data[1] = buffer[2];
			data[2] = buffer[3];
			data[3] = buffer[4];
		} catch (Exception e) {
			statusMessage=Language.translate("Error interno");
			busy=false;
			return false;
		}

		statusMessage=Language.translate("Los datos se han cargado correctamente");
		busy=false;
		return true;
	}

}
