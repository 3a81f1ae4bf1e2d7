package app.codegen;

import app.dialogs.PasswordDialog;
import app.dialogs.ToolAccessDialog;
import app.dialogs2.LightsDialog;
import app.dialogs2.LineSensorDialog;
import app.dialogs2.ObstacleSensorDialog;
import app.highlight.CodeEditor;
import app.ticker.TickListener;
import device.DeviceDatabase;
import valneLor.EditorLayout;
import valneLor.ProgramCanvas;
import resources.ThemeDialog;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.imageio.ImageIO;

import valneLor.Principal;

//Convierte un diagrama de bloques a código fuente y viceversa

public class BlockGenerator { 
	

    public static String defaultLabel;

    public static String imageDirectory;
    
    public String instructionText;
    
    public String commentText;

    private static String codeBuffer;
    
    private static String token;
  
    /**
     * Only element 0 is used here. It is the current program cell, and ProgramCanvas.advance moves
     * it.
     */
    private static int[] cellIndex;
    
    /**
     * Current parse offset into codeBuffer.
     */
    private static int charIndex;
    
    /**
     * Offset where the last token began, used to select it on error.
     */
    private static int tokenStart;
    
    public static boolean initialized = false;
    
    public static boolean flagEnabled;
    
    private static byte tokenType;
    
    /**
     * 0 when unset or when the settings could not be read.
     */
    public static int serverPort;
    
    public static boolean accessAllowed = false;
    
    private static TickListener board;
    
    public static byte[] dataBytes;
      
    public static void loadServerSettings() {
    	FileReader fileReader = null;
    	BufferedReader reader = null;
    	// Both values are reset first, so a missing or malformed file yields port 0 and no access.
    	accessAllowed = false;
    	serverPort = 0;
    	try {
    		fileReader = new FileReader(getConfigPath());
    		reader = new BufferedReader(fileReader);
    		String line = reader.readLine();
    		// The first line must contain xml and the second robi. Otherwise nothing is read.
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
    				int openIndex = line.indexOf("<");
    				if (openIndex == -1) {
    					break;
    				}
    				// The tag name runs from '<' to the first space after it. A line without both
    				// ends the scan.
    				int closeIndex = line.indexOf(" ", openIndex + 1);
    				if (closeIndex == -1) {
    					break;
    				}
    				String tagName = line.substring(openIndex + 1, closeIndex);
    				if (!tagName.equals("texto")) {
    					if (!tagName.equals("puerto")) {
    						// Tags other than texto and puerto are skipped through their end tag.
    						skipToEndTag(reader, tagName);
    						continue;
    					}
    					String attr = readAttribute(line, "nombre");
    					if (attr == null) {
    						break;
    					}
    					// readAttribute's result keeps its surrounding quotes, hence the quoted
    					// comparison strings.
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
    						if (ToolAccessDialog.settingsBits.length() > 53) {
    							// Access is granted by character 53 of the bits string. Any value
    							// other than '0' allows it, and a shorter string leaves access
    							// denied.
    							accessAllowed = ToolAccessDialog.settingsBits.charAt(53) != '0';
    						}
    					}
    					else {
    						readText(reader);
    					}
    				}
    			}
    		}
    	}
    	catch (Exception e) {
    		serverPort = 0;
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
    
    public static void loadAllSettings() {
    	FileReader fileReader = null;
    	BufferedReader reader = null;
    	
    	try {
    		fileReader = new FileReader(getConfigPath());
    		reader = new BufferedReader(fileReader);
    		String line;
    		line = reader.readLine();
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
    				// Images and theme are only reloaded when </robi> is reached. Ending the file
    				// or breaking on a malformed line leaves them as they were.
    				try {
    					Principal.instance.backgroundImage = ThemeDialog.loadImage(ThemeDialog.foregroundPath);
    				}
    				catch (Exception e) {
    					// If the resource loader fails, the path is tried as a plain file.
    					Principal.instance.backgroundImage = ImageIO.read(new File(ThemeDialog.foregroundPath));	
    				}
    				try {
    					Principal.instance.secondBackgroundImage = ThemeDialog.loadImage(ThemeDialog.backgroundPath);
    				}
    				catch (Exception e) {
    					Principal.instance.secondBackgroundImage = ImageIO.read(new File(ThemeDialog.backgroundPath));	
    				}
    				// Default tints are taken from the untinted images, so these must run before
    				// the tinting below overwrites them.
    				ThemeDialog.defaultThumbnailTint = ThemeDialog.cropTransparentBorders(Principal.instance.backgroundImage);
    				ThemeDialog.defaultBackgroundTint = ThemeDialog.cropTransparentBorders(Principal.instance.secondBackgroundImage);
    				Principal.instance.backgroundImage = ThemeDialog.tintImage(Principal.instance.backgroundImage, ThemeDialog.thumbnailTint);
    				Principal.instance.secondBackgroundImage = ThemeDialog.tintImage(Principal.instance.secondBackgroundImage, ThemeDialog.backgroundTint);
    				ThemeDialog.applyTheme();
    				reader.close();
    				fileReader.close();
    				return;
    			}
    			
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
        			if (attr.equals("\"Directorio\"")) {
                		defaultLabel = readText(reader);
                	}
                	else if (attr.equals("\"DirectorioImagen\"")) {
                		imageDirectory = readText(reader);
                	}
                	else if (attr.equals("\"Idioma\"")) {
                		Language.languageName = readText(reader);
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
    					// Each color falls back to the default tint current at the time it is
    					// read.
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
        				serverPort = readPort(reader);
        			}
    			}
    			else {
    				skipToEndTag(reader, tagName);
    			}
    		}
    	}
    	catch (Exception e) {
    		// Any failure restores the built-in colors and background files and rebuilds the
    		// images from them.
    		serverPort = 0;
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
    
    private static void writePort(FileWriter writer, String name, int port) throws IOException {
    	writer.write("  <puerto nombre=\"" + name + "\">\r\n");
		writer.write("    <p>" + Integer.toString(port) + "</p>\r\n");
		writer.write("  </puerto>\r\n");
    }
    
    private static void writeColor(FileWriter writer, String name, Color color) throws IOException {
    	writer.write("  <color nombre=\"" + name + "\">\r\n");
		writer.write("    <r>" + Integer.toString(color.getRed()) + "</r>\r\n");
		writer.write("    <g>" + Integer.toString(color.getGreen()) + "</g>\r\n");
		writer.write("    <b>" + Integer.toString(color.getBlue()) + "</b>\r\n");
		writer.write("    <a>" + Integer.toString(color.getAlpha()) + "</a>\r\n");
		writer.write("  </color>\r\n");
    }
    
    private static void writeText(FileWriter writer, String name, String text) throws IOException {
    	writer.write("  <texto nombre=\"" + name + "\">\r\n");
    	// A null value is written as an empty quoted string. Every value is wrapped in double
    	// quotes.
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
    		// The file is overwritten, not appended.
    		writer = new FileWriter(getConfigPath(), false);
    		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
    		writer.write("<robi url=\"http://www.vendor.example\">\r\n");
    		
    		// A null database path is written as an empty string.
    		if (DeviceDatabase.filePath != null) {
    			writeText(writer, "BaseDeDatos", DeviceDatabase.filePath);
    		}
    		else {
    			writeText(writer, "BaseDeDatos", "");
    		}
    		writeText(writer, "Directorio", defaultLabel);
    		writeText(writer, "DirectorioImagen", imageDirectory);
    		writeText(writer, "Idioma", Language.languageName);
    		
    		writeText(writer, "ArchivoVentana", ThemeDialog.foregroundPath);
    		writeText(writer, "ArchivoDiagrama", ThemeDialog.backgroundPath);
    		
    		writeText(writer, "Contrase\u00f1a", PasswordDialog.password);
    		writeText(writer, "Acceso", ToolAccessDialog.settingsBits);
    		
    		writePort(writer, "PuertoServidor", serverPort);
    		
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
    		
    		writer.write("</robi>\r\n");
    	}
    	catch (Exception e) {
    	}
    	
    	try {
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
    	// The diagram is converted to text only when not initialized and the editor window is
    	// visible.
    	if (initialized) {
    		return;
    	}
    	if (CodeEditor.instance == null) {
    		return;
    	}
    	if (!CodeEditor.instance.frame.isVisible()) {
    		return;
    	}
    	if (cellIndex == null) {
    		cellIndex = new int[2];
    	}
		codeBuffer = "";
		// Only the 50 variable slots marked as used get a declaration.
		for (int i = 0; i < 50; i++) {
			if (ProgramCanvas.usedVariables[i]) {
				codeBuffer += "int " + EditorLayout.getVariableName((byte) i) + ";\n";
			}
		}
		// Blocks are emitted starting from cell 2, matching where compileCode places the first
		// instruction.
		cellIndex[0] = 2;
		codeBuffer += "\nvoid main() {\n";
		emitBlock(1, false);
		codeBuffer += "}\n";
		CodeEditor.instance.textArea.setText(codeBuffer);
    }
    
    public static void compileCode() { 	
    	if (!initialized) {
    		return;
    	}
    	
    	if (cellIndex == null) {
    		cellIndex = new int [2];
    	}
    	
    	// Carriage returns are removed before parsing, so line ends are plain newline characters.
    	codeBuffer = CodeEditor.instance.textArea.getText().replaceAll("\r", "");
    	EditorLayout.addFrame();
    	
    	ProgramCanvas.clearBreakpoints();
    	
    	try {
    		// Cells 0 and 1 hold a fixed header. Cell 2 is preset to -1 and is the first cell an
    		// instruction is written into, because cellIndex[0] starts at 2.
    		ProgramCanvas.opcodes[ProgramCanvas.currentProgram][0] = 82;
        	ProgramCanvas.opcodes[ProgramCanvas.currentProgram][1] = -3;
        	ProgramCanvas.opcodes[ProgramCanvas.currentProgram][2] = -1;
        	cellIndex[0] = 2;
        	charIndex = 0;
        	flagEnabled = false;
        	if (LightsDialog.instance != null) {
        		LightsDialog.instance.resetInputs();
        	}
        	
        	// Variable usage is rebuilt only from the declarations in the text.
        	for (int index = 0; index < 50; index++) {
        		ProgramCanvas.usedVariables[index] = false;
        	}
        	
        	skipWhitespace();
        	while (readIdentifier().equals("int")) {
        		// Each name followed by another argument is registered inside the loop. The final
        		// name, with no separator after it, is registered just below.
        		while (parseArgument()) {
        			if (tokenType == 1) {
        				// Names are upper-cased before registering, so declarations are
        				// case-insensitive.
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
        	// After the declaration loop, token still holds the word that ended it, and that word
        	// must be void.
        	if (!token.equals("void")) {
    			failAt(tokenStart);
    		}
        	expectWord("main");
    		expect('(');
    		expect(')');
    		skipWhitespace();
    		// Running past the end of the text makes charAt throw. The catch below ends parsing
    		// the same way failAt does.
    		if (codeBuffer.charAt(charIndex) != '{') {
    			failAt(charIndex);
    		}
    		parseBlock();
			skipWhitespace();
			// Any text left after the closing brace of main is an error.
			if (charIndex != codeBuffer.length()) {
				failAt(charIndex);
			}
			// Terminates the program with -2 in the cell after the last instruction written.
			ProgramCanvas.opcodes[ProgramCanvas.currentProgram][cellIndex[0]] = -2;
    	}
    	catch (Exception ex) {
    		
    	}
    	// This runs whether parsing finished or was aborted.
    	ProgramCanvas.instance.previousProgram();
    }
    
    // Selects the offending token in the editor and aborts parsing
    private static void failAt(int index) throws Exception {
    	charIndex = index;
    	char currentChar = codeBuffer.charAt(charIndex);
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
    	CodeEditor.instance.textArea.selectRange(tokenStart, token.length());
    	throw new Exception();
    }
    
    private static void emitPending() {
    	// This commits the pending lights state to the current cell at most once. The flag is
    	// cleared afterwards and reset by compileCode.
    	if (!flagEnabled) {
    		return;
    	}
    	LightsDialog.instance.saveState();
    	LightsDialog.instance.selectSensor(cellIndex[0]);
    	LightsDialog.instance.resetInputs();
    	ProgramCanvas.advance(cellIndex);
    	flagEnabled =  false;
    }
    
    private static void parseColorArg(int sensorIndex, boolean isLast) throws Exception {
    	boolean argPresent = parseArgument();
    	// parseArgument must report a following argument for every position but the last, and none
    	// for the last, so a missing or extra argument is rejected here.
    	if (argPresent == isLast) {
    		failAt(charIndex);
    	}
    	LineSensorDialog.instance.selectedSensor = sensorIndex;
    	// Values are matched against translated words, so source text only parses in the language
    	// currently loaded. The mapping is NO_IMPORTA to 1, NEGRO to 2 and BLANCO to 3.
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
    
    private static void parseColorCall(byte opcode) throws Exception {
    	expect('(');
    	if (LineSensorDialog.instance == null) {
    		LineSensorDialog.instance = new LineSensorDialog();
    	}
    	// Arguments are written from sensor 3 down to sensor 0, so the first argument in the
    	// source sets the highest sensor index.
    	parseColorArg(3, false);
		parseColorArg(2, false);
		parseColorArg(1, false);
		parseColorArg(0, true);
		// Dialog state is saved and bound to the current cell before the opcode is written and the
		// cell advances. The closing parenthesis is checked only afterwards.
		LineSensorDialog.instance.saveState();
    	LineSensorDialog.instance.selectSensor(cellIndex[0]);
    	ProgramCanvas.opcodes[ProgramCanvas.currentProgram][cellIndex[0]] = opcode;
		ProgramCanvas.advance(cellIndex);
		expect(')');
    }
    
    private static void parseObjectArg(int sensorIndex, boolean isLast) throws Exception {
    	boolean argPresent = parseArgument();
    	if (argPresent == isLast) {
    		failAt(charIndex);
    	}
    	ObstacleSensorDialog.instance.sensorIndex = sensorIndex;
    	// The mapping is NO_IMPORTA to 1, NO_OBJETO to 2 and OBJETO to 3. The argument order runs
    	// from sensor 2 down to sensor 0.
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
    
    private static void parseObjectCall(byte opcode) throws Exception {
    	expect('(');
    	// The dialog is created on first use so sensor state can be stored even if it was never
    	// opened.
    	if (ObstacleSensorDialog.instance == null) {
    		ObstacleSensorDialog.instance = new ObstacleSensorDialog();
    	}
    	parseObjectArg(2, false);
		parseObjectArg(1, false);
		parseObjectArg(0, true);
		ObstacleSensorDialog.instance.storeState();
    	ObstacleSensorDialog.instance.selectSensor(cellIndex[0]);
    	ProgramCanvas.opcodes[ProgramCanvas.currentProgram][cellIndex[0]] = opcode;
		ProgramCanvas.advance(cellIndex);
		expect(')');
    }
    
    private static void parseSimpleCall(byte opcode) throws Exception {
    	expect('(');
		expect(')');
		ProgramCanvas.opcodes[ProgramCanvas.currentProgram][cellIndex[0]] = opcode;
		ProgramCanvas.advance(cellIndex);
    }
}
