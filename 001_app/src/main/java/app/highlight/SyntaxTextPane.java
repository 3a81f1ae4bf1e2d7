/*
 * Colors the pane's source text by token class, highlights the bracket beside the caret together
 * with its match, and copies indentation when a new line is typed. Each insert or remove restarts
 * a 500 ms timer. When it fires, actionPerformed re-reads the whole text and lexes it line by
 * line, styling every token through styleRange, with lexState carrying an open string or block
 * comment into the next line. It then calls BlockGenerator.compileCode. Caret moves feed
 * caretUpdate, which matches brackets with findForwardMatch or findBackwardMatch on the text
 * snapshot that readText refreshes before each use.
 */
package app.highlight;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolTip;
import javax.swing.Timer;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Highlighter;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import app.codegen.BlockGenerator;

public final class SyntaxTextPane extends JTextPane implements
	ActionListener, KeyListener, CaretListener, DocumentListener {
    /**
     * Snapshot of the pane's text with carriage returns removed; every scan indexes into it, so
     * readText must refresh it before use.
     */
    private String                text;
    /**
     * Scratch buffer for the identifier being classified during recoloring.
     */
    private String                word;
    /**
     * Holds TEXTO or COMENTARIO across a line break while a string or block comment is still open;
     * INVALIDO means nothing is open.
     */
    private TokenType             lexState;
    /**
     * Single attribute set reused by styleRange; each case resets all four properties, so no style
     * leaks from the previous token.
     */
    private SimpleAttributeSet    attributes;
    private DefaultStyledDocument document;
    /**
     * Debounce timer: edits restart it, and the full recolor runs only after 500 ms with no
     * further edit.
     */
    private Timer                 refreshTimer;
    private Highlighter           highlighter;
    private JScrollPane           scrollPane;
    private JToolTip              toolTip;

    public SyntaxTextPane() {
	super(new DefaultStyledDocument(new StyleContext()));
	setSelectedTextColor(Color.DARK_GRAY);
	word = "";
	attributes = new SimpleAttributeSet();
	setFont(new Font("Consolas", Font.PLAIN, 14));
	addCaretListener(this);
	addKeyListener(this);
	document = (DefaultStyledDocument) getDocument();
	document.addDocumentListener(this);
	refreshTimer = new Timer(500, this);
	highlighter = getHighlighter();
	// The tooltip is a child of the pane, so keyTyped can position it in the pane's own
	// coordinates.
	toolTip = createToolTip();
	add(toolTip);
    }

    public static SyntaxTextPane createInScrollPane(final int x, final int y,
	    final int width, final int height, final JPanel panel) {
	SyntaxTextPane sourceCode = new SyntaxTextPane();
	// Kept on the instance so resizeScrollPane can resize it later.
	sourceCode.scrollPane = new JScrollPane(sourceCode);
	EditorPane numberLines = new EditorPane(sourceCode);
	numberLines.setDoubleBuffered(false);
	sourceCode.scrollPane.setRowHeaderView(numberLines);
	sourceCode.scrollPane.setBounds(0, 0, width, height);
	panel.add(sourceCode.scrollPane);
	return sourceCode;
    }

    public final void resizeScrollPane(final int width, final int height) {
	scrollPane.setSize(width, height);
    }

    private void readText() {
	// Strips carriage returns so that only \n ends a line in the lexer, bracket matcher and
	// indentation scans.
	this.text = getText().replaceAll("\r", "");
    }

    /**
     * Applies the style for type to the inclusive range start..end, replacing earlier attributes
     * there; an end of start - 1 gives a zero-length range, which the whitespace step relies on
     * when a token has no leading blanks.
     */
    private void styleRange(final int start, final int end,
	    final TokenType type) {
	// OPERADOR, ESPECIAL and FUNCION all come out bold black; VARIABLE, ESPACIO and the default
	// are plain black.
	switch (type) {
	case ESPACIO:
	    StyleConstants.setForeground(attributes, Color.BLACK);
	    StyleConstants.setBold(attributes, false);
	    StyleConstants.setItalic(attributes, false);
	    StyleConstants.setUnderline(attributes, false);
	    break;
	case TEXTO:
	    StyleConstants.setForeground(attributes, new Color(192, 0, 0));
	    StyleConstants.setBold(attributes, false);
	    StyleConstants.setItalic(attributes, true);
	    StyleConstants.setUnderline(attributes, false);
	    break;
	case OPERADOR:
	    StyleConstants.setForeground(attributes, Color.BLACK);
	    StyleConstants.setBold(attributes, true);
	    StyleConstants.setItalic(attributes, false);
	    StyleConstants.setUnderline(attributes, false);
	    break;
	case ESPECIAL:
	    StyleConstants.setForeground(attributes, Color.BLACK);
	    StyleConstants.setBold(attributes, true);
	    StyleConstants.setItalic(attributes, false);
	    StyleConstants.setUnderline(attributes, false);
	    break;
	case AGRUPACION:
	    StyleConstants.setForeground(attributes, new Color(130, 0, 60));
	    StyleConstants.setBold(attributes, true);
	    StyleConstants.setItalic(attributes, false);
	    StyleConstants.setUnderline(attributes, false);
	    break;
	case CLAVE:
	    StyleConstants.setForeground(attributes, Color.BLUE);
	    StyleConstants.setBold(attributes, false);
	    StyleConstants.setItalic(attributes, true);
	    StyleConstants.setUnderline(attributes, false);
	    break;
	case NUMERO:
	    StyleConstants.setForeground(attributes, new Color(0, 128, 0));
	    StyleConstants.setBold(attributes, false);
	    StyleConstants.setItalic(attributes, false);
	    StyleConstants.setUnderline(attributes, false);
	    break;
	case INVALIDO:
	    StyleConstants.setForeground(attributes, Color.RED);
	    StyleConstants.setBold(attributes, false);
	    StyleConstants.setItalic(attributes, false);
	    StyleConstants.setUnderline(attributes, true);
	    break;
	case FUNCION:
	    StyleConstants.setForeground(attributes, Color.BLACK);
	    StyleConstants.setBold(attributes, true);
	    StyleConstants.setItalic(attributes, false);
	    StyleConstants.setUnderline(attributes, false);
	    break;
	case VARIABLE:
	    StyleConstants.setForeground(attributes, Color.BLACK);
	    StyleConstants.setBold(attributes, false);
	    StyleConstants.setItalic(attributes, false);
	    StyleConstants.setUnderline(attributes, false);
	    break;
	case SENSOR:
	    StyleConstants.setForeground(attributes, Color.BLACK);
	    StyleConstants.setBold(attributes, false);
	    StyleConstants.setItalic(attributes, true);
	    StyleConstants.setUnderline(attributes, false);
	    break;
	case COMENTARIO:
	    StyleConstants.setForeground(attributes, Color.GRAY);
	    StyleConstants.setBold(attributes, false);
	    StyleConstants.setItalic(attributes, true);
	    StyleConstants.setUnderline(attributes, false);
	    break;
	case ERROR:
	    StyleConstants.setForeground(attributes, Color.RED);
	    StyleConstants.setBold(attributes, false);
	    StyleConstants.setItalic(attributes, true);
	    StyleConstants.setUnderline(attributes, true);
	    break;
	default:
	    StyleConstants.setForeground(attributes, Color.BLACK);
	    StyleConstants.setBold(attributes, false);
	    StyleConstants.setItalic(attributes, false);
	    StyleConstants.setUnderline(attributes, false);
	    break;
	}
	document.setCharacterAttributes(start, end - start + 1, attributes, true);
    }

    /**
     * Takes an exclusive end, so markError(4, 7) styles offsets 4 to 6 as ERROR.
     */
    public final void markError(final int start, final int end) {
	styleRange(start, end - 1, TokenType.ERROR);
    }

    /**
     * Starting on the opener at position, raises the nesting count on each opener and lowers it on
     * each closer, and returns the first index where the count is back to zero, or -1 if the text
     * ends first. For "(a(b))" from 0 the count goes 1, 2, 1, 0 and the result is 5.
     */
    private int findForwardMatch(final char opener, final char closer,
	    final int position) {
	int level = 0;

	for (int pos = position; pos < text.length(); pos++) {
	    char ch = text.charAt(pos);

	    if (ch == opener)
		level++;
	    if (ch == closer)
		level--;
	    if (level == 0)
		return pos;
	}
	return -1;
    }

    /**
     * Mirror of findForwardMatch walking left from a closer; position must hold a closer, since
     * any other character leaves the count at zero and is returned at once.
     */
    private int findBackwardMatch(final char opener, final char closer,
	    final int position) {
	int level = 0;

	for (int pos = position; pos >= 0; pos--) {
	    char ch = text.charAt(pos);

	    if (ch == opener)
		level--;
	    if (ch == closer)
		level++;
	    if (level == 0)
		return pos;
	}
	return -1;
    }

    @Override
    public final void changedUpdate(final DocumentEvent e) {
    }

    /**
     * Each edit restarts the countdown, so continuous typing keeps postponing the recolor.
     */
    @Override
    public final void insertUpdate(final DocumentEvent e) {
	refreshTimer.stop();
	refreshTimer.start();
    }

    @Override
    public final void removeUpdate(final DocumentEvent e) {
	refreshTimer.stop();
	refreshTimer.start();
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
	int linePos = 0;
	int lineEnd;
	char ch;

	refreshTimer.stop();
	readText();
	// recolorea todo el texto, línea por línea
	lexState = TokenType.INVALIDO;
	do {
	    // lineEnd is the index of the \n ending this line, or the text length on the last line.
	    if ((lineEnd = text.indexOf("\n", linePos)) == -1)
		lineEnd = text.length();
	    while (linePos < lineEnd) {
		// un texto o comentario abierto continúa desde la línea anterior
		if (lexState == TokenType.TEXTO)
		    ch = '"';
		else if (lexState == TokenType.COMENTARIO)
		    ch = '/';
		else {
		    // Blanks before each token are styled plain; if the rest of the line is blank, count
		    // is pushed to lineEnd so the line loop ends.
		    int count;

		    for (count = linePos; (text.charAt(count) == ' ')
			    || (text.charAt(count) == '\t'); count++)
			if (count + 1 == lineEnd) {
			    count++;
			    break;
			}
		    styleRange(linePos, count - 1, TokenType.ESPACIO);
		    linePos = count;
		    if (linePos < lineEnd)
			ch = text.charAt(linePos);
		    else
			ch = '\n';
		}
		if (linePos == lineEnd)
		    break;
		// A fresh string is scanned from after its opening quote, a continued one from the line
		// start; a backslash skips the next character, so an escaped quote does not close the
		// string.
		if (ch == '"') {
		    int count;

		    if (lexState == TokenType.TEXTO)
			count = linePos;
		    else
			count = linePos + 1;
		    lexState = TokenType.INVALIDO;
		    for (; count < lineEnd; count++) {
			if (text.charAt(count) == '\\')
			    count++;
			else if (text.charAt(count) == '"') {
			    styleRange(linePos, count, TokenType.TEXTO);
			    linePos = count + 1;
			    break;
			}
		    }
		    // count at lineEnd means no closing quote, so the rest of the line is INVALIDO and
		    // nothing carries over. count passes lineEnd only when a backslash is the last
		    // character of the line; then the string continues, so a line ending in "ab\ leaves
		    // lexState at TEXTO.
		    if (count == lineEnd) {
			styleRange(linePos, lineEnd - 1, TokenType.INVALIDO);
			linePos = lineEnd;
		    } else if (count > lineEnd) {
			styleRange(linePos, count, TokenType.TEXTO);
			linePos = lineEnd;
			lexState = TokenType.TEXTO;
		    }
		} else if (ch == '+' || ch == '-' || ch == '*' || ch == '/'
			|| ch == '%' || ch == '|' || ch == '&' || ch == '='
			|| ch == '>' || ch == '<' || ch == '^' || ch == '!') {
		    char nextChar;

		    if (lexState == TokenType.COMENTARIO) {
			int count;

			lexState = TokenType.INVALIDO;
			for (count = linePos; (count + 1) < lineEnd; count++)
			    if ((text.charAt(count) == '*')
				    && (text.charAt(count + 1) == '/')) {
				styleRange(linePos, count + 1,
					TokenType.COMENTARIO);
				linePos = count + 2;
				break;
			    }
			if ((count + 1) == lineEnd) {
			    styleRange(linePos, lineEnd - 1,
				    TokenType.COMENTARIO);
			    linePos = lineEnd;
			    lexState = TokenType.COMENTARIO;
			}
		    } else if ((linePos + 1 < lineEnd) && (ch == '/')) {
			if ((nextChar = text.charAt(linePos + 1)) == '/') {
			    styleRange(linePos, lineEnd - 1, TokenType.COMENTARIO);
			    linePos = lineEnd;
			} else if (nextChar == '*') {
			    int count = linePos + 2;

			    for (; (count + 1) < lineEnd; count++)
				if ((text.charAt(count) == '*')
					&& (text.charAt(count + 1) == '/')) {
				    styleRange(linePos, count + 1,
					    TokenType.COMENTARIO);
				    linePos = count + 2;
				    break;
				}
			    if ((count + 1) >= lineEnd) {
				styleRange(linePos, lineEnd - 1,
					TokenType.COMENTARIO);
				linePos = lineEnd;
				lexState = TokenType.COMENTARIO;
			    }
			} else {
			    styleRange(linePos, linePos, TokenType.OPERADOR);
			    linePos++;
			}
		    } else {
			// Multi-character operators such as == or && are styled one character at a time.
			styleRange(linePos, linePos, TokenType.OPERADOR);
			linePos++;
		    }
		} else if ((ch == ':') || (ch == ';') || (ch == ',')) {
		    styleRange(linePos, linePos, TokenType.ESPECIAL);
		    linePos++;
		} else if ((ch == '{') || (ch == '}') || (ch == '(')
			|| (ch == ')')) {
		    styleRange(linePos, linePos, TokenType.AGRUPACION);
		    linePos++;
		} else if (Character.isDigit(ch)) {
		    int count;
		    char nextChar;
		    boolean hasLetter = false;

		    for (count = linePos + 1; count < lineEnd; count++) {
			nextChar = text.charAt(count);
			if (Character.isLetter(nextChar) || (nextChar == '_')) {
			    hasLetter = true;
			}
			if (Character.isLetterOrDigit(nextChar)
				|| (nextChar == '_'))
			    continue;
			else
			    break;
		    }
		    if (hasLetter) {
			styleRange(linePos, count - 1, TokenType.INVALIDO);
		    } else {
			styleRange(linePos, count - 1, TokenType.NUMERO);
		    }
		    linePos = count;
		} else if (Character.isLetter(ch)) {
		    int count;
		    char nextChar;

		    word = String.valueOf(ch);
		    for (count = linePos + 1; count < lineEnd; count++) {
			if ((Character.isLetterOrDigit(nextChar = text.charAt(count))
				|| (nextChar == '_'))) {
			    word = word + nextChar;
			    continue;
			} else
			    break;
		    }
		    if (word.equals("void") || word.equals("int")
			    || word.equals("if") || word.equals("else")
			    || word.equals("while") || word.equals("for")
			    || word.equals("do") || word.equals("continue")
			    || word.equals("break") || word.equals("goto")) {
			styleRange(linePos, count - 1, TokenType.CLAVE);
		    } else if (word.equals("main")
			    || word.equals("EncenderLuz")
			    || word.equals("ApagarLuz")
			    || word.equals("CambiarLuz")
			    || word.equals("Melodia")
			    || word.equals("Traccion")
			    || word.equals("Demorar")
			    || word.equals("Operacion")
			    || word.equals("Formula") || word.equals("Guardar")
			    || word.equals("Cargar") || word.equals("Leer")
			    || word.equals("Imprimir") || word.equals("Linea")
			    || word.equals("Temporizador")) {
			styleRange(linePos, count - 1, TokenType.FUNCION);
		    } else if (word.equals("LUZ") || word.equals("CARGA")
			    || word.equals("TIEMPO")) {
			styleRange(linePos, count - 1, TokenType.SENSOR);
		    } else {
			styleRange(linePos, count - 1, TokenType.VARIABLE);
		    }
		    linePos = count;
		} else {
		    styleRange(linePos, linePos, TokenType.INVALIDO);
		    linePos++;
		}
	    }
	    // Steps past the \n; text ending in \n stops here at its length, and empty text runs the
	    // body once with no tokens.
	    linePos = lineEnd + 1;
	} while (linePos < text.length());
	// Compilation is triggered after each completed recolor.
	BlockGenerator.compileCode();
    }

    @Override
    public final void caretUpdate(final CaretEvent e) {
	// With a selection present this returns before removeAllHighlights, which would otherwise also
	// clear the highlight that paints the selection.
	if (getSelectionStart() != getSelectionEnd()) {
	    return;
	}
	int position;
	char ch;

	// resalta la llave o paréntesis junto al cursor y su pareja
	highlighter.removeAllHighlights();
	readText();
	if (text.length() != 0) {
	    // The character after the caret is checked first; at the end of the text ch becomes a
	    // space, which is no bracket, so the check moves to the character before the caret.
	    if ((position = getCaretPosition()) == text.length())
		ch = ' ';
	    else
		ch = text.charAt(position);
	    // Example: in "f(x)" with the caret at 4, the character before it is ')' at 3; the
	    // backward scan from 3 finds '(' at 1, and both get highlighted.
	    if ((ch != '{') && (ch != '}') && (ch != '(') && (ch != ')')) {
		if ((--position) < 0)
		    return;
		ch = text.charAt(position);
	    }
	    try {
		if ((ch == '{') || (ch == '(')) {
		    int matchPos;

		    if (ch == '{')
			matchPos = findForwardMatch('{', '}', position);
		    else
			matchPos = findForwardMatch('(', ')', position);
		    // An unmatched bracket is still highlighted on its own.
		    if (matchPos >= 0)
			highlighter.addHighlight(matchPos, matchPos + 1,
				DefaultHighlighter.DefaultPainter);
		    highlighter.addHighlight(position, position + 1,
			    DefaultHighlighter.DefaultPainter);
		} else if ((ch == '}') || (ch == ')')) {
		    int matchPos;

		    if (ch == '}')
			matchPos = findBackwardMatch('{', '}', position);
		    else
			matchPos = findBackwardMatch('(', ')', position);
		    if (matchPos >= 0)
			highlighter.addHighlight(matchPos, matchPos + 1,
				DefaultHighlighter.DefaultPainter);
		    highlighter.addHighlight(position, position + 1,
			    DefaultHighlighter.DefaultPainter);
		}
	    } catch (BadLocationException error) {
		error.printStackTrace();
	    }
	}
    }

    @Override
    public final void keyPressed(final KeyEvent e) {
    }

    @Override
    public final void keyReleased(final KeyEvent e) {
    }

    @Override
    public final void keyTyped(final KeyEvent e) {
	try {
	    int count;
	    int begin;
	    int end;
	    int lastPos;
	    char lastChar = ' ';

	    readText();
	    if (e.getKeyChar() == '\n') {
		// copia la sangría de la línea anterior en la nueva línea
		count = getCaretPosition();
		begin = count;
		// Walks back from the caret to the second \n: the first is taken as the line break just
		// entered, so begin ends at the start of the line above it, or at 0.
		for (int levels = 1; begin > 0; begin--)
		    if ((text.charAt(begin - 1) == '\n') && ((--levels) < 0))
			break;
		// begin..end spans that line's leading spaces and tabs.
		end = begin;
		for (; end < text.length(); end++)
		    if ((text.charAt(end) != ' ') && (text.charAt(end) != '\t'))
			break;
		// Finds the last non-blank character at or before the caret, starting at the character
		// under the caret, or the last character when the caret is at the end; if every one is
		// blank, lastChar becomes a space.
		for (lastPos = Math.min(getCaretPosition(), text.length() - 1); lastPos < text.length()
			&& lastPos >= 0; lastPos--) {
		    if (((lastChar = text.charAt(lastPos)) != '\n')
			    && (lastChar != '\t') && (lastChar != ' ')) {
			break;
		    }
		}
		if (lastPos < 0 || lastPos >= text.length()) {
		    lastChar = ' ';
		}
		document.insertString(getCaretPosition(),
			text.substring(begin, end), null);
		// Example: after "\tif (x) {" Enter inserts "\t" and then one more tab; after "\t}" it
		// inserts "\t" and removes it again, since begin != end.
		if (lastChar == '{') {
		    document.insertString(getCaretPosition(),
			    "\t", null);
		} else if ((lastChar == '}') && (begin != end)) {
		    document.remove(getCaretPosition() - 1, 1);
		}
		toolTip.setVisible(false);
	    } else if (e.getKeyChar() == '}') {
		toolTip.setVisible(false);
	    } else if (Character.isLetterOrDigit(e.getKeyChar())) {
		// Placed 10 pixels right of the caret's view rectangle, at a fixed 50 by 20 size.
		Rectangle r = modelToView(getCaretPosition());
		toolTip.setSize(new Dimension(50, 20));
		toolTip.setTipText("Hola");
		toolTip.setLocation(r.x + 10, r.y);
	    } else {
		toolTip.setVisible(false);
	    }
	} catch (Exception error) {
	    error.printStackTrace();
	}
    }
}
