package app.codegen;

import app.dialogs2.ComparisonDialog;
import app.dialogs2.DelayDialog;
import app.dialogs2.ForLoopDialog;
import app.dialogs2.FormulaDialog;
import app.dialogs2.LightsDialog;
import app.dialogs2.MemoryDialog;
import app.dialogs2.PrintTextDialog;
import app.dialogs2.ReadVariableDialog;
import app.dialogs2.SoundDialog;
import app.dialogs2.TractionDialog;
import valneLor.EditorLayout;
import valneLor.ProgramCanvas;

/**
 * Turns source text into instruction cells of ProgramCanvas.currentProgram. All parse state is
 * static, so only one parse can run at a time.
 */
public class BlockGenerator {

	public static String defaultLabel;
	private static String codeBuffer;
	private static String token;
	/**
	 * Index 0 is the cell written next. Index 1 remembers the cell of a condition so its line
	 * comment can be stored there after the closing parenthesis, with 0 meaning none.
	 */
	private static int cellIndex[];
	private static int charIndex;
	/**
	 * Start of the current token. Errors point here, and the if branch rewinds charIndex to it to
	 * un-read a lookahead token.
	 */
	private static int tokenStart;
	/**
	 * Light action code: 2 off, 1 on, 4 toggle; 5, 6 and 7 switch on the red, green and blue
	 * tricolor light.
	 */
	private static int lightAction;

	public static boolean flagEnabled;
	public static boolean accessAllowed;
	public static int count;
	public static String currentBlock;
	public static String lastPath;

	/**
	 * Emits one comparison cell with the given opcode. When invert is set, the stored operator is
	 * the negation of the written one, e.g. "x > 5" is stored as index 5, "<=".
	 */
	private static void emitComparison(final byte opcode, final boolean invert) {
		// recibir operando izquierdo
		if (token.equals("") && parseArgument()) {
			failAt(charIndex);
		}

		if (ComparisonDialog.instance == null) {
			ComparisonDialog.instance = new ComparisonDialog();
		}

		// operandos derecho e izquierdo
		ComparisonDialog.instance.rightValue = "0";
		ComparisonDialog.instance.leftValue = token;

		// si operandos invalidos
		if (!ComparisonDialog.instance.hasValidOperands()) {
			failAt(tokenStart);
		}

		// recibir operador de comparacion (==, !=, >, <, >=, <=)
		parseOperator();

		// obtener si operador esta invertido
		if (invert) {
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
		// Written after saveSlot, so the opcode passed by the caller is what stays in the cell.
		ProgramCanvas.opcodes[ProgramCanvas.currentProgram][cellIndex[0]] = opcode;
		ProgramCanvas.advance(cellIndex);
	}

	/**
	 * Parses one statement at charIndex and writes its cells starting at cellIndex[0]; every
	 * syntax or value error goes through failAt.
	 */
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
				// The tricolor light may only be switched off as a whole, and a single color may
				// only be switched on, which turns lightAction into 5, 6 or 7. Toggling the
				// tricolor always fails.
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
			flagEnabled = true;

			// Fijar la accion y finalizar declaracion
			LightsDialog.instance.applyMode(lightAction);
			expect(')');
			expect(';');
			readLineComment();

			// Establecer comentario (si no esta vacio)
			if (!token.equals("")) {
				LightsDialog.instance.setComment(token);
			}
		}
		else {
			// emitir instrucciones pendientes
			emitPending();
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
				// Arguments come as frequency/duration pairs until ')'; a separator right before
				// ')' fails.
				while (codeBuffer.charAt(charIndex) != ')') {
					String f;
					String d;

					// leer nota (usando _ en vez de #)
					if (!parseArgument()) {
						failAt(charIndex);
					}

					// '_' stands for '#' in note names. Sharp names are tested before plain ones,
					// because each plain name is a prefix of its sharp name.
					token = token.replace('_', '#');
					if (token.equals(Language.translate("Silencio"))) {
						token = "0";
					} else {
						// convertir nombre de nota y octava a frecuencia
						int note = -1;
						int length = 0;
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

						char last;
						// Only an exact name plus octave 0 to 8 is converted; e.g. a
						// four-character token starting with the notaRe# name and ending in '3'
						// becomes noteFrequencies[3][3]. Anything else stays as written and must
						// pass the numeric check below.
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

					if (!SoundDialog.instance.addNote(f, d)) {
						failAt(tokenStart);
					}
				}

				expect(')');
				expect(';');

				// Establecer comentario
				SoundDialog.instance.setComment(readLineComment());
				SoundDialog.instance.onAccept();
				SoundDialog.instance.saveSlot(cellIndex[0]);

				ProgramCanvas.advance(cellIndex);
			}
			// Usado para declaraciones simples abstraidas que tienen relacion con
			// traccion
			else if (token.equals(Language.translate("Traccion"))) {

				// leer derecho e izquierdo
				expect('(');
				if (!parseArgument()) {
					failAt(charIndex);
				}

				if (TractionDialog.instance == null) {
					TractionDialog.instance = new TractionDialog();
				}
				// operandos derecho e izquierdo
				TractionDialog.instance.rightValue = "0";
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
				TractionDialog.instance.setComment(readLineComment());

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
				DelayDialog.instance.setComment(readLineComment());

				// crear instruccion con los parametros leidos
				DelayDialog.instance.onAccept();
				DelayDialog.instance.saveSlot(cellIndex[0]);

				ProgramCanvas.advance(cellIndex);
			} else if (token.equals(Language.translate("Temporizador"))) {
				// The timer takes no arguments; its line comment goes straight into the cell's
				// label.
				EditorLayout.insertInstruction(cellIndex[0], (byte) 25);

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
				// Taken from the keyword before parseArgument replaces token.
				MemoryDialog.instance.loading = token.equals(Language.translate("Cargar"));

				if (!parseArgument()) {
					failAt(charIndex);
				}
				MemoryDialog.instance.target = token;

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

				MemoryDialog.instance.setComment(readLineComment());

				// crear instruccion con los parametros leidos
				MemoryDialog.instance.onAccept();
				MemoryDialog.instance.saveSlot(cellIndex[0]);

				ProgramCanvas.advance(cellIndex);
			} else if (token.equals(Language.translate("Leer"))) {

				// leer variable
				expect('(');
				if (parseArgument()) {
					failAt(charIndex - 1);
				}

				if (ReadVariableDialog.instance == null) {
					ReadVariableDialog.instance = new ReadVariableDialog();
				}
				// verificar si la variable es invalida
				ReadVariableDialog.instance.comboBox.setSelectedItem(token);

				ReadVariableDialog.instance.refreshPreview();

				if (!ReadVariableDialog.instance.acceptButton.isEnabled()) {
					failAt(tokenStart);
				}

				expect(')');
				expect(';');

				ReadVariableDialog.instance.setComment(readLineComment());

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
				// Raw text up to the first ')', so printed text cannot contain ')'.
				if (!readUntil(')')) {
					failAt(tokenStart);
				}

				// verificar el texto
				PrintTextDialog.instance.text = token;
				if (!PrintTextDialog.instance.isValidExpression()) {
					failAt(tokenStart);
				}

				expect(')');
				expect(';');

				// Establecer comentario
				PrintTextDialog.instance.setComment(readLineComment());

				// crear instruccion con los parametros leidos
				PrintTextDialog.instance.onAccept();
				PrintTextDialog.instance.saveSlot(cellIndex[0]);
				// The text is also kept in extras beside the cell.
				ProgramCanvas.extras[ProgramCanvas.currentProgram][cellIndex[0]] = PrintTextDialog.instance.text;

				ProgramCanvas.advance(cellIndex);
			} else if (token.equals("if")) {

				expect('(');

				skipWhitespace();
				readIdentifier();

				// guardar condicional
				cellIndex[1] = cellIndex[0];

				// ver si condicional puede ser una funcion
				if (token.equals(Language.translate("Linea"))) {
					// Linea, Obstaculos and Sonido are condition functions; any other identifier
					// becomes the left operand of a comparison. Sonido clears cellIndex[1], so no
					// comment is stored for it.
					parseColorCall((byte) 7);
				} else if (token.equals(Language.translate("Obstaculos"))) {
					parseObjectCall((byte) 8);
				} else if (token.equals(Language.translate("Sonido"))) {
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
					ProgramCanvas.labels[ProgramCanvas.currentProgram][cellIndex[1]] = readLineComment();
				}

				// analizar bloque if
				parseBlock();

				// buscar siguiente token
				skipWhitespace();
				// Reads one identifier ahead to look for else. Opcode 10 is inserted whether or
				// not an else follows, and 11 closes the statement, so every if takes both cells.
				readIdentifier();

				// recibir else tras bloque if
				EditorLayout.insertInstruction(cellIndex[0], (byte) 10);
				ProgramCanvas.advance(cellIndex);
				cellIndex[1] = 0;

				if (token.equals("else")) {
					parseBlock();
				} else {
					// No else, so rewind and let the lookahead token be parsed as the next
					// statement.
					charIndex = tokenStart;
				}

				// recibir final del cuerpo
				EditorLayout.insertInstruction(cellIndex[0], (byte) 11);
				ProgramCanvas.advance(cellIndex);

			} else if (token.equals("while")) {

				expect('(');

				skipWhitespace();
				readIdentifier();

				// guardar condicional
				cellIndex[1] = cellIndex[0];

				if (token.equals(Language.translate("Linea"))) {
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
				ProgramCanvas.labels[ProgramCanvas.currentProgram][cellIndex[1]] = readLineComment();

				// analizar el bloque while
				parseBlock();

				// recibir salto atras a la condicion
				EditorLayout.insertInstruction(cellIndex[0], (byte) 17);
				ProgramCanvas.advance(cellIndex);
			}
			// do
			else if (token.equals("do")) {

				// recibir inicio de cuerpo
				skipWhitespace();
				// Only checked, not consumed; the '{' is left for parseBlock.
				if (codeBuffer.charAt(charIndex) != '{') {
					failAt(charIndex);
				}

				EditorLayout.insertInstruction(cellIndex[0], (byte) 18);
				ProgramCanvas.advance(cellIndex);
				cellIndex[1] = 0;

				parseBlock();

				// leer token while tras }
				expectWord("while");
				expect('(');

				skipWhitespace();

				// guardar condicional
				cellIndex[1] = cellIndex[0];

				// Condition functions are only accepted in the negated form; without '!' the
				// condition is a comparison, which emitComparison stores negated.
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
						failAt(charIndex);
					}
				} else {
					// por defecto es comparador
					emitComparison((byte) 19, true);
				}

				expect(')');
				expect(';');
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
				// The counter name is kept here because token is overwritten below, and the same
				// name must reappear in the test and step clauses.
				ForLoopDialog.instance.targetText = token;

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

				// "<=" counts up and ">=" counts down; any other operator fails.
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

						// stepText is relative to the loop direction: ascending with ++ or
						// descending with -- gives 1, while ascending with -- or descending with
						// ++ gives -1.
						ForLoopDialog.instance.stepText = "1";
					} else {
						ForLoopDialog.instance.stepText = "-1";
					}
				} else if (token.equals("+=") || token.equals("-=")) {

					// ver si valido
					if (ForLoopDialog.instance.ascending ^ token.equals(
							"+=")) {

						// += is only accepted when counting up and -= only when counting down; the
						// step value is then stored exactly as written.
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
				// The for cell is written before the body, and the opcode 17 cell after the body
				// closes the loop.
				ForLoopDialog.instance.saveSlot(cellIndex[0]);

				ProgramCanvas.advance(cellIndex);

				expect(')');
				ProgramCanvas.labels[ProgramCanvas.currentProgram][cellIndex[1]] = readLineComment();

				// analizar bloque for
				parseBlock();

				// recibir salto atras a la condicion
				EditorLayout.insertInstruction(cellIndex[0], (byte) 17);
				ProgramCanvas.advance(cellIndex);
			}
			// goto
			else if (token.equals("goto")) {
				skipWhitespace();
				readIdentifier();

				// Inicio gives opcode 60; E0 to E9 map to 61 to 70, e.g. goto E3 gives 64.
				if (token.equals(Language.translate("Inicio"))) {
					EditorLayout.insertInstruction(cellIndex[0], (byte) 60);
				} else {
					char i;
					if (token.length() == 2 && token.charAt(0) == 'E') {
						i = token.charAt(1);
						if (i < '0' || i > '9') {
							failAt(tokenStart);
						}
						EditorLayout.insertInstruction(cellIndex[0], (byte) (61 + (i - '0')));
					} else {
						failAt(tokenStart);
					}
				}
				expect(';');

				ProgramCanvas.labels[ProgramCanvas.currentProgram][cellIndex[0]] = readLineComment();

				ProgramCanvas.advance(cellIndex);
			}
			// return
			else if (token.equals("return")) {

				// recibir fin
				EditorLayout.insertInstruction(cellIndex[0], (byte) 71);
				expect(';');

				ProgramCanvas.labels[ProgramCanvas.currentProgram][cellIndex[0]] = readLineComment();

				ProgramCanvas.advance(cellIndex);
			}
			// etiqueta o formula
			else {

				// buscar el siguiente caracter que no sea espacio
				int i = charIndex;
				// Looks past spaces, tabs and newlines for ':' without moving charIndex. A name
				// followed by ':' is a label; otherwise the statement is a formula assignment.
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
						// Labels E0 to E9 map to 50 to 59, e.g. "E7:" gives 57.
						EditorLayout.insertInstruction(cellIndex[0], (byte) (50 + (f - '0')));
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
					// Placeholder formula, so encodeFormula checks the target alone first.
					FormulaDialog.instance.formula = "0";
					// Target and formula are both upper-cased, so they are checked in upper case
					// whatever the source case.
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

					FormulaDialog.instance.formula = token.toUpperCase();

					// si formula invalida
					if (!FormulaDialog.instance.encodeFormula()) {
						failAt(tokenStart);
					}

					expect(';');

					// Establecer comentario
					FormulaDialog.instance.setComment(readLineComment());

					// crear instruccion con los parametros leidos
					FormulaDialog.instance.onAccept();
					FormulaDialog.instance.saveSlot(cellIndex[0]);

					// saltar a siguiente celda
					ProgramCanvas.advance(cellIndex);
				}
			}
		}
	}
}
