package app.dialogs2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import valneLor.EditorLayout;
import valneLor.ProgramCanvas;
import app.codegen.Language;
import melody.MenuItem;
import melody.PopupListener;
import melody.PopupMenu;
import melody.SubMenuItem;

/**
 * Builds a formula instruction: data[0] opcode, data[1] target variable id, data[2] a flag plus
 * the last used index in its low 6 bits, then tokens from data[3]. A constant takes two big-endian
 * bytes; a variable id, '(' (-54), an operator 1..10 or ')' (11) take one. Bits 0x30 on a byte
 * mark that the next token is a variable or '(' rather than a constant.
 */
public final class FormulaDialog
extends BaseDialog
implements PopupListener, ActionListener
{
	private JTextField formulaField;
	public JComboBox targetCombo;
	public static int maxSlots = 50;
	public String target;
	public String formula;
	private int slotIndex;
	private boolean savedFlags[];
	private PopupMenu menu;
	private SubMenuItem currentGroup;
	
	// referencia para llamar desde afuera
	public static FormulaDialog instance;
	
	/** Abrir el dialogo de la formula matematica para el slot dado. */
	public static boolean insertAt(int slot)
	{
		if(instance == null) {
			instance = new FormulaDialog();
		}

		return instance.showForSlot(slot);
	}
	
	/** Abrir el dialogo para editar el slot dado. */
	public static boolean editAt(int slot)
	{
		if(instance == null) {
			instance = new FormulaDialog();
		}

		return instance.editSlot(slot);
	}
	
	/** Inicializar los compnentes para la formula. */
	public FormulaDialog()
	{
		// One byte for the opcode plus maxSlots more, so valid indices run 0..maxSlots.
		super(Language.translate("Formula matematica"), 625, 211, maxSlots + 1);
		
		// establecer un opcode por defecto
		data[0] = 92;
		
		// Sized to the 50 usedVariables entries that resetInputs, onShow and encodeFormula copy.
		savedFlags = new boolean[50];
		
		// componentes del dialog
		targetCombo = addComboBox(8, 48, 173, 30);
		formulaField = addTextField(217, 48, 400, 30);
		
		addLabel(Language.translate("Destino"), 8, 15, 153, 30, 0);
		addLabel(Language.translate("Operacion"), 217, 15, 400, 30, 0);
		addLabel("=", 189, 48, 20, 30, 0);
		
		formula = "";
		
		// menu contextual
		menu = new PopupMenu(this, this);
	}

	@Override
	protected final void beforeShow()
	{
		menu.resetClosing();
	}
	
	/** Rellenar el menu con todas las opciones para formular la expresion. */
	private void buildMenu()
	{
		// limpiar todas las opciones previas
		menu.removeAll();
		
		// grupo de operadores
		currentGroup = new SubMenuItem(Language.translate("Operador"), menu);
		
		addItem("+  " + Language.translate("Suma"), 1);
		addItem("-  " + Language.translate("Resta"), 2);
		addItem("*  " + Language.translate("Multiplicacion"), 3);
		addItem("/  " + Language.translate("Division"), 4);
		addItem("MOD  " + Language.translate("Modulo"), 5);
		addItem("SHR  " + Language.translate("Acarreo a la derecha"), 6);
		addItem("SHL  " + Language.translate("Acarreo a la izquierda"), 7);
		addItem("AND  " + Language.translate("Y"), 8);
		addItem("OR  " + Language.translate("O inclusiva"), 9);
		addItem("XOR  " + Language.translate("O exclusiva"), 10);
		// Menu ids equal the bytes the parser writes, so -54 and 11 are the parenthesis codes.
		addItem("(  " + Language.translate("Abrir parentesis"), -54);
		addItem(")  " + Language.translate("Cerrar parentesis"), 11);
		
		// agregar la categoría
		menu.addItem(currentGroup);
		
		// grupo de funciones, variables
		currentGroup = new SubMenuItem(Language.translate("Variables"), menu);
		addItem(Language.translate("LUZ"), -56);
		addItem(Language.translate("CARGA"), -55);
		addItem(Language.translate("TIEMPO"), -53);
		
		// agregar las variables del usuario
		for(int index = 0; index < 50; index++)
		{
			// si no existe la variable, ignorarla
			if(!ProgramCanvas.usedVariables[index])
			{
				continue;
			}
			
			// obtener el nombre de la variable y agregarlo con su id
			String name = EditorLayout.getVariableName((byte)index);
			// User variables get ids 200..249 so they never collide with operator codes or the
			// negative built-in ids; onSelect subtracts 200 again.
			addItem(name, index + 200);
		}
		
		// agregar la categoría
		menu.addItem(currentGroup);
	}
	
	/** Agregar un nuevo item al menú contextual. */
	private void addItem(String name, int id)
	{
		MenuItem newItem = new MenuItem(name, id);
		currentGroup.addItem(newItem);
	}
	
	/** Establecer el título de la ventana y las etiquetas internas. */
	@Override
	public final void onShow()
	{
		// almacenar las variables conocidas antes
		for(int index = 0; index < 50; index++)
		{
			// Snapshot so every encodeFormula attempt starts from the variables known when the
			// dialog opened, for a new block or an edited one.
			savedFlags[index] = ProgramCanvas.usedVariables[index];
		}
		
		setTitle(Language.translate("Formula matematica"));
		helpPanel.loadHelp("Formula");
		panel.setLabelText(Language.translate("Destino"), 0);
		panel.setLabelText(Language.translate("Operacion"), 1);
	}

	@Override
	protected final void resetInputs()
	{
		// almacenar las variables conocidas antes, ya que el texto nuevo vuelve a codificar
		for(int index = 0; index < 50; index++)
		{
			savedFlags[index] = ProgramCanvas.usedVariables[index];
		}
		
		// rellenar el ComboBox y colocar el indice en 0
		fillCombo(targetCombo, "Y", false);
		
		// restablecer el texto de la caja
		String formula = formulaField.getText();
		// "0" is a valid expression on its own.
		formulaField.setText("0");
		
		// poblar el menu contextual
		buildMenu();
	}
	
	/** Saltar todos los espacios encontrados a partir del caracter actual.
	 * @param i Posición en el buffer del caracter a partir de donde empezar.
	 * @return Indice tras el espacio más lejano. */
	private int skipSpaces(int i)
	{
		while(i < formula.length() && formula.charAt(i) == ' ')
		{
			i++;
		}
		
		return i;
	}
	
	/** Buscar una constante desde el comienzo actual en la cadena de formula.
	 * @param i Caracter inicial.
	 * @param end Ultima posicion a explorar.
	 * @return Posicion tras la última posición del número o -1 si no se
	 * encontró. */
	private int parseNumber(int i, final int end)
	{
		// saltar todos los espacios
		i = skipSpaces(i);
		
		int start = i;
		
		// comprobar si hay un signo negativo o positive
		if(i > end)
		{
			return -1;
		}
		
		// A leading sign belongs to the constant, so "-5" is one token and not an operator.
		if(formula.charAt(i) == '+' || formula.charAt(i) == '-') { i++; }
		
		// buscar los dígitos
		if(i > end)
		{
			return -1;
		}
		if(formula.charAt(i) < '0' || formula.charAt(i) > '9')
		{
			return -1;
		}
		
		while(i <= end && (formula.charAt(i) >= '0' && formula.charAt(i) <= '9'))
		{
			i++;
		}
		
		// verificar si hay suficiente espacio aun
		short value;
		
		// A constant needs two bytes, slotIndex and slotIndex + 1, both at most maxSlots.
		if(slotIndex + 1 >= maxSlots + 1)
		{
			return -1;
		}
		
		// extraer el valor numerico de la cadena (con el signo)
		try
		{
			// Values outside -32768..32767 fail to parse and reject the formula.
			value = Short.parseShort(formula.substring(start, i));
		} catch (Exception e) { return -1; }
		
		// agregar el valor a la formula
		data[slotIndex] = (byte)(value >> 8);
		// High byte is stored first: 300 becomes 1 then 44.
		data[slotIndex + 1] = (byte)value;
		slotIndex += 2;
		
		return i;
	}
	
	/** Buscar el paréntesis de cierre correspondiente, considerando los
	 * paréntesis anidados.
	 * @param i Posición tras el paréntesis de apertura.
	 * @param end Ultima posicion a explorar.
	 * @return Posición del paréntesis de cierre o -1 si no se encontró. */
	private int findClosingParen(int i, final int end)
	{
		// depth counts nested '(' after the opening one; the first ')' at depth 0 is its match,
		// e.g. in "(A+(B))" starting at 1 the result is 6.
		int depth = 0;
		
		while(i <= end)
		{
			char symbol = formula.charAt(i);
			
			if(symbol == '(')
			{
				depth++;
			}
			else if(symbol == ')')
			{
				if(depth == 0)
				{
					return i;
				}
				depth--;
			}
			i++;
		}
		
		return -1;
	}
	
	/** Buscar el nombre de una variable y agregar su ID a la formula.
	 * @param i Caracter inicial.
	 * @param end Ultima posicion a explorar.
	 * @return Posicion tras el nombre o -1 si no hay una variable válida. */
	private int parseVariable(int i, final int end)
	{
		int start = skipSpaces(i);
		
		if(start > end)
		{
			return -1;
		}
		
		// Only uppercase letters are matched; refreshPreview uppercases the text first.
		i = start;
		
		// el nombre empieza con una letra o '_'
		if(!(formula.charAt(i) >= 'A' && formula.charAt(i) <= 'Z' || formula.charAt(i) == '_'))
		{
			return -1;
		}
		
		while(i <= end && (formula.charAt(i) >= '0' && formula.charAt(i) <= '9'
		|| formula.charAt(i) >= 'A' && formula.charAt(i) <= 'Z' || formula.charAt(i) == '_'))
		{
			i++;
		}
		
		// verificar si hay suficiente espacio aun
		if(slotIndex >= maxSlots + 1)
		{
			return -1;
		}
		
		// verificar si es el nombre de una variable válida
		if(!EditorLayout.isValidIdentifier(formula.substring(start, i)))
		{
			return -1;
		}
		
		// agregar el ID de la variable a la formula
		data[slotIndex] = EditorLayout.getVariableId(formula.substring(start, i));
		// Flags the preceding byte so decodeFormula reads this one as a variable id; for the first
		// token that byte is data[2], whose flag encodeFormula shifts to 0x40.
		data[slotIndex - 1] |= 0x10;
		slotIndex++;
		
		return i;
	}
	
	/** Buscar un operador y agregar su opcode a la formula.
	 * @param i Caracter inicial.
	 * @param end Ultima posicion a explorar.
	 * @return Posicion tras el operador o -1 si no hay un operador válido. */
	private int parseOperator(int i, final int end)
	{
		int start = skipSpaces(i);
		
		if(start > end)
		{
			return -1;
		}
		
		i = start;
		
		if(formula.charAt(i) == '+' || formula.charAt(i) == '-'
		|| formula.charAt(i) == '*' || formula.charAt(i) == '/')
		{
			// verificar si hay suficiente espacio aun
			if(slotIndex >= maxSlots + 1)
			{
				return -1;
			}
			
			// convertir el operador en opcode
			switch(formula.charAt(i))
			{
				case '*':	data[slotIndex] = 3;	break;
				case '+':	data[slotIndex] = 1;	break;
				case '-':	data[slotIndex] = 2;	break;
				case '/':	data[slotIndex] = 4;	break;
				default:	break;
			}
			
			i++;
			slotIndex++;
			
			return i;
		}
		
		// Keyword operators must not run into a name: "ORB" or "AND1" is rejected rather than
		// split.
		if(formula.startsWith("MOD", i) || formula.startsWith("SHR", i)
		|| formula.startsWith("SHL", i) || formula.startsWith("AND", i)
		|| formula.startsWith("XOR", i))
		{
			i += 3;
		}
		else if(formula.startsWith("OR", i))
		{
			i += 2;
		}
		else
		{
			// este caracter no es válido
			return -1;
		}
		
		// el operador no puede continuar con letras, dígitos o '_'
		if(i <= end && (formula.charAt(i) >= '0' && formula.charAt(i) <= '9'
		|| formula.charAt(i) >= 'A' && formula.charAt(i) <= 'Z' || formula.charAt(i) == '_'))
		{
			return -1;
		}
		
		// verificar si hay suficiente espacio aun
		if(slotIndex >= maxSlots + 1)
		{
			return -1;
		}
		
		String operator = formula.substring(start, i);
		
		if(operator.equals("MOD"))
		{
			data[slotIndex] = 5;
		}
		else if(operator.equals("SHR"))
		{
			data[slotIndex] = 6;
		}
		else if(operator.equals("SHL"))
		{
			data[slotIndex] = 7;
		}
		else if(operator.equals("AND"))
		{
			data[slotIndex] = 8;
		}
		else if(operator.equals("OR"))
		{
			data[slotIndex] = 9;
		}
		else if(operator.equals("XOR"))
		{
			data[slotIndex] = 10;
		}
		
		slotIndex++;
		
		return i;
	}
	
	/** Explorar una secuencia en el rango dado del string de formula.
	 * @param i Posicion de inicio del caracter.
	 * @param end Posicion final del caracter.
	 * @return Si se parseó correctamente o no la expresión. */
	private boolean parseExpression(int i, final int end)
	{
		// saltar todos los espacios
		i = skipSpaces(i);
		
		// An empty range, such as "()" or blank text, is a syntax error.
		if(i > end)
		{
			return false;
		}
		
		// Each pass reads an operand (group, variable or constant), then either reaches the end or
		// needs an operator followed by another operand.
		while(i <= end)
		{
			// buscar la siguiente variable o número
			if(formula.charAt(i) == '(')
			{
				// buscar el paréntesis de cierre correspondiente
				int parIndex = findClosingParen(i + 1, end);
				
				if(parIndex == -1)
				{
					// fuera de los limites, fallo de sintaxis
					return false;
				}
				else
				{
					// agregarlo a la cadena
					
					// verificar si hay suficiente espacio aun
					if(slotIndex >= maxSlots + 1)
					{
						return false;
					}
					
					// agregar paréntesis de apertura
					data[slotIndex] = (byte)-54;
					// '(' is flagged on the preceding byte like a variable, so decodeFormula reads
					// it as one byte.
					data[slotIndex - 1] |= 0x10;
					slotIndex++;
					
					// parsear el contenido, sin considerar los paréntesis
					if(!parseExpression(i + 1, parIndex - 1))
					{
						return false;
					}
					
					// agregar parentesis de cierre
					if(slotIndex >= maxSlots + 1)
					{
						return false;
					}
					
					data[slotIndex] = (byte)11;
					slotIndex++;
					
					// saltar la formula de adentro
					i = parIndex + 1;
				}
			}
			else
			{
				// buscar una ID de variable
				int next = parseVariable(i, end);
				
				if(next == -1)
				{
					// buscar un número constante
					next = parseNumber(i, end);
				}
				
				// fallo al parsear la cadena
				if(next == -1)
				{
					return false;
				}
				
				// colocar la siguiente posición
				i = next;
			}
			
			// saltar todos los espacios
			i = skipSpaces(i);
			
			if(i > end)
			{
				// se agotó la cadena a analizar, detenerse
				break;
			}
			
			// buscar el operador
			int next = parseOperator(i, end);
			
			if(next == -1)
			{
				// este caracter no es válido
				return false;
			}

			// omitir todos los espacios de nuevo
			i = skipSpaces(next);
			
			// Text ending right after an operator is rejected.
			if(i > end)
			{
				// cadena denegada
				return false;
			}
		}
		
		// llegó al final exitosamente
		return true;
	}
	
	/** Cargar una porción del programa en el buffer. */
	public final void loadBlock(int slot)
	{
		// copiar bloque aislado en el buffer
		for(int index = 0; index < ProgramCanvas.instructionLength(slot); index++)
		{
			data[index] = ProgramCanvas.opcodeAt(index + slot);
		}
	}
	
	/** Convertir la fórmula del programa en texto listo para el usuario. */
	public final String decodeFormula()
	{
		// convertir la formula en texto
		String formula = "";
		
		// longitud de la formula en los 6 bits bajos
		int length = data[2] & 0x3F;
		
		slotIndex = 3;
		
		// Moves the first token's flag from 0x40 back to 0x10 and drops the length, so data[2] can
		// be tested like any other preceding byte. Example: 0x44 gives length 4 and flag 0x10.
		data[2] >>>= 2;
		data[2] &= 0x30;
		
		// recorrer todo el buffer con datos a explorar
		while(slotIndex <= length)
		{
			// variables, paréntesis de apertura
			if((data[slotIndex - 1] & 0x30) != 0)
			{
				// Mask 0xCF drops the flag bits, so a flagged '(' still compares equal to -54.
				if((byte)(data[slotIndex] & 0xCF) == -54)
				{
					formula += "(";
					slotIndex++;
					// tras el paréntesis sigue otro operando, no un operador
					continue;
				}
				else
				{
					formula += EditorLayout.getVariableName(data[slotIndex]);
					slotIndex++;
				}
			}
			// leer la constante numérica
			else
			{
				// No flag on the preceding byte means a two-byte constant.
				formula += Integer.toString(
					EditorLayout.combineBytes(data[slotIndex], data[slotIndex + 1]));
				slotIndex += 2;
			}
			
			// buscar el nmero de un operador
			while(slotIndex <= length)
			{
				// leer el opcode del opeardor
				switch(data[slotIndex] & 0xCF)
				{
					case 1:  formula +=  '+';     break;
					case 2:  formula +=  '-';     break;
					case 3:  formula +=  '*';     break;        
					case 4:  formula +=  '/';     break;
					case 5:  formula += " MOD ";  break;
					case 6:  formula += " SHR ";  break;
					case 7:  formula += " SHL ";  break;
					case 8:  formula += " AND ";  break;
					case 9:  formula += " OR ";   break;
					case 10: formula += " XOR ";  break;
					case 11: formula += ')';      break;
				}
				
				slotIndex++;
				
				// los parentesis no tienen una constante ni variable detrás
				if(data[slotIndex - 1] != (byte)11)
				{
					break;
				}
			}
		}
		
		return formula;
	}

	/** Rellenar los ComboBox con los valores ya elegidos en el programa. */
	@Override
	public final void loadValues()
	{
		// establecer opciones del menu
		buildMenu();
		
		// decodificar la formula a algo entendible y pasarla al FormulaField
		String formula = formulaField.getText();
		formulaField.setText(decodeFormula());
		
		// rellenar ComboBox
		fillCombo(targetCombo, "Y", false);
		
		// seleccionar el destino
		targetCombo.setSelectedItem(EditorLayout.getVariableName(data[1]));
	}
	
	/** Interpretar la expresión en el texto y convertirla en bytecode.
	 * @return Si la expresión ingresada es correcta. */
	public final boolean encodeFormula()
	{
		slotIndex = 3;
		
		// preparar los primeros bytes antes de parsear la expresión
		data[2] = 0;
		
		// restaurar las variables conocidas antes
		for(int index = 0; index < 50; index++)
		{
			// Each attempt starts again from the snapshot taken in onShow.
			ProgramCanvas.usedVariables[index] = savedFlags[index];
		}
		
		// verificar si el destino es válido
		if(!EditorLayout.isValidIdentifier(target))
		{
			return false;
		}
		else if(target.equalsIgnoreCase(Language.translate("LUZ"))
		|| target.equalsIgnoreCase(Language.translate("CARGA"))
		|| target.equalsIgnoreCase(Language.translate("TIEMPO")))
		{
			// no poder escribir sobre estas variables
			return false;
		}
		
		// Parses the whole text; an empty formula gives end -1 and fails.
		if(!parseExpression(0, formula.length() - 1))
		{
			// al menos un fallo de sintaxis ocurrió
			return false;
		}
		
		// devolver el slot index como parte de la data size
		data[2] = (byte)((data[2] << 2) | (slotIndex - 1));
		
		// data[2] now holds the first token's flag shifted up two bits plus slotIndex - 1: a
		// variable first and slotIndex 5 give 0x44.
		return true;
	}
	
	/** Leer las entradas, verificarlas y redibujar. */
	@Override
	public final void refreshPreview()
	{
		target = targetCombo.getEditor().getItem().toString();
		formula = formulaField.getText().toUpperCase();
		
		// Accept is enabled only after a successful encode, so onAccept takes slotIndex from a
		// valid formula.
		acceptButton.setEnabled(encodeFormula());
		
		// forzar el dibujado de la vista previa
		repaint();
	}

	/**
	 * slotIndex counts the bytes in use, data[0] through data[slotIndex - 1].
	 */
	@Override
	public final void onAccept()
	{
		// devolver el tamaño actual del buffer
		dataLength = slotIndex;
		
		// colocar el destino de la formula
		data[1] = EditorLayout.getVariableId(target);
	}

	@Override
	public final void actionPerformed(ActionEvent event)
	{
		
	}

	/**
	 * getButton() & 2 is nonzero for BUTTON2 (2) and BUTTON3 (3), so the middle or right button
	 * opens the menu.
	 */
	@Override
	public final void onMouse(MouseEvent event)
	{
		// se hizo clic con el botón central o derecho sobre el area de texto
		if(event.getSource() == formulaField
		&& (event.getButton() & 2) != 0)
		{
			// mostrar el menu contextual
			menu.show(event.getComponent(), event.getX(), event.getY());
		}
	}

	@Override
	public final void onShow(PopupMenu popupMenu)
	{
		
	}
	
	/** Insertar el simbolo seleccionado. */
	@Override
	public final void onSelect(PopupMenu popupMenu, int value)
	{
		// insertar en la posición actual del cursor
		int caretPosition = formulaField.getCaretPosition();
		String text = formulaField.getText();
		String symbol = "";
		
		// convertir el valor en una cadena de texto
		switch(value)
		{
			case -54:  symbol += "(";         break;
			case 11:   symbol += ")";         break;
			case 1:    symbol += "+";         break;
			case 2:    symbol += "-";         break;
			case 3:    symbol += "*";         break;
			case 4:    symbol += "/";         break;
			// Keyword operators are padded with spaces so they don't join neighbouring names,
			// which the parser would reject.
			case 5:    symbol += " MOD ";     break;
			case 6:    symbol += " SHR ";     break;
			case 7:    symbol += " SHL ";     break;
			case 8:    symbol += " AND ";     break;
			case 9:    symbol += " OR ";      break;
			case 10:   symbol += " XOR ";     break;
			
			case -56:  symbol += Language.translate("LUZ"); break;
			default:  
				// agregar la variable con este id
				if(value >= 200)
				{
					// Reverses the +200 offset used in buildMenu.
					String name = EditorLayout.getVariableName((byte)(value - 200));
					symbol += name;
				}
				break;
			case -55:
				symbol += Language.translate("CARGA");
				break;
			case -53:
				symbol += Language.translate("TIEMPO");
				break;
		}
		
		// insertar el valor en la cadena de texto
		formulaField.setText(
			text.substring(0, caretPosition)
			+ symbol
			+ text.substring(caretPosition)
		);
		
		// The caret moves past the inserted text: inserting " MOD " at 3 leaves it at 8.
		formulaField.setCaretPosition(caretPosition + symbol.length());
		panel.updateUI();
	}
	
	@Override
	public final void onHidden()
	{
		
	}

	@Override
	public final void onClose()
	{
		
	}
}
