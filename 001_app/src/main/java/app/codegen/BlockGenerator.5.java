package app.codegen;

import app.dialogs2.LabelDialog;
import app.dialogs2.FormulaDialog;
import app.dialogs2.PrintTextDialog;
import app.dialogs2.LineSensorDialog;
import app.dialogs2.LightsDialog;
import app.dialogs2.MathOperationDialog;
import app.dialogs2.ForLoopDialog;
import app.dialogs2.DelayDialog;
import app.dialogs2.SoundDialog;
import app.dialogs2.TractionDialog;
import app.dialogs2.ComparisonDialog;
import app.dialogs2.PencilDialog;
import app.dialogs2.ReadVariableDialog;
import app.dialogs2.ObstacleSensorDialog;
import app.dialogs2.MemoryDialog;

import valneLor.ProgramCanvas;

/**
 * All parser state is static and shared by every method, so only one parse can run at a time, and
 * each helper leaves token, tokenStart and charIndex for the next call.
 */
public class BlockGenerator {
    public static String text;
    private static String codeBuffer;
    private static String token;
    private static int[] cellIndex;
    private static int charIndex;
    private static int tokenStart;
    private static byte tokenType;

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
            if (cellIndex[1] > 0) {
                entry = ProgramCanvas.logic[ProgramCanvas.currentProgram][cellIndex[1]];
                if (entry != null && entry.equals("")) {
                    // Only a cell holding exactly "" takes the comment; a null cell or one already
                    // filled is left as it is.
                    ProgramCanvas.logic[ProgramCanvas.currentProgram][cellIndex[1]] = readLineComment();
                }
            }
            skipWhitespace();
        } else {
            label = false;
        }
        if (label) {
            while (codeBuffer.charAt(charIndex) != '}') {
                parseStatement();
                skipWhitespace();
            }
            charIndex++;
        } else {
            parseStatement();
        }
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
        // The char after charIndex is read first, so at least two chars must remain from charIndex
        // on.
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
            // "<<=" gives c1 '<', a '<' at charIndex and a '=' two chars on, so three chars are
            // consumed.
            if (codeBuffer.charAt(charIndex) == c1 && codeBuffer.charAt(charIndex + 2) == '=') {
                charIndex += 3;
                // "" + c1 + c1 is needed because c1 + c1 alone adds the two chars as ints ('<' +
                // '<' is 120), not as text.
                token += "" + c1 + c1 + "=";
                return;
            }
        } else if (c1 == '+' || c1 == '-') {
            if (codeBuffer.charAt(charIndex) == c1) {
                charIndex += 2;
                token += "" + c1 + c1;
                return;
            }
        } else {
            char c2;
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
                failAt(charIndex);
            } else {
                readIdentifier();
            }
        } else {
            token = "";
            tokenType = (byte) 0;
            tokenStart = charIndex;
            char c2;
            // A sign counts as part of the number only when a digit follows it directly; "-x" or
            // "- 5" leaves token as "-".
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

        // A comma after the argument is consumed, so the caller can loop while this returns true.
        skipWhitespace();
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
        // If the first char is neither a letter nor '_', token stays "", charIndex does not move
        // and tokenType stays 1.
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
        // readIdentifier sets tokenStart, so a mismatch points at the start of the word that was
        // read.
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
        // Only spaces and tabs are skipped, so a // comment on the next line is not taken as this
        // statement's comment.
        while (charIndex < codeBuffer.length() && (codeBuffer.charAt(charIndex) == ' ' || codeBuffer.charAt(charIndex) == '\t')) {
            charIndex++;
        }
        if (charIndex < codeBuffer.length() - 1 && codeBuffer.charAt(charIndex) == '/' && codeBuffer.charAt(charIndex + 1) == '/') {
            charIndex += 2;
            while (charIndex < codeBuffer.length() && (codeBuffer.charAt(charIndex) == ' ' || codeBuffer.charAt(charIndex) == '\t')) {
                charIndex++;
            }
            while (charIndex < codeBuffer.length()) {
                // The '\n' is left in the buffer for skipWhitespace. Without "//" the result is
                // "".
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
            // The two-char checks below need charIndex + 1 in range, so a single trailing char is
            // left unread.
            if (charIndex >= codeBuffer.length() - 1) {
                return;
            }
            if (codeBuffer.charAt(charIndex) == '/' && codeBuffer.charAt(charIndex + 1) == '*') {
                tokenStart = charIndex;
                charIndex += 2;
                if (!readUntil('*')) {
                    failAt(tokenStart);
                }
                if (charIndex < codeBuffer.length() - 1 && codeBuffer.charAt(charIndex + 1) == '/') {
                    charIndex += 2;
                    continue;
                }
                failAt(tokenStart);
                continue;
            }
            if (codeBuffer.charAt(charIndex) != '/' || codeBuffer.charAt(charIndex + 1) != '/') {
                return;
            }
            charIndex += 2;
            // This stops on the '\n', and the next pass of the loop consumes it.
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
        tokenStart = charIndex;
        token = "";
        // charIndex stays on the found char, not past it. On failure charIndex equals the buffer
        // length.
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
        switch (ProgramCanvas.opcodes[ProgramCanvas.currentProgram][entryIndex]) {
            case -123:
                if (ReadVariableDialog.instance == null) {
                    ReadVariableDialog.instance = new ReadVariableDialog();
                }
                // setEntry comes before loadValues so the values loaded belong to this entry. Each
                // dialog is created once and reused.
                ReadVariableDialog.instance.setEntry(entryIndex);
                ReadVariableDialog.instance.loadValues();
                ReadVariableDialog.instance.open();
                break;
            case -122:
                if (PrintTextDialog.instance == null) {
                    PrintTextDialog.instance = new PrintTextDialog();
                }
                PrintTextDialog.instance.setEntry(entryIndex);
                PrintTextDialog.instance.loadValues();
                PrintTextDialog.instance.open();
                break;
            case -120:
                if (PencilDialog.instance == null) {
                    PencilDialog.instance = new PencilDialog();
                }
                PencilDialog.instance.setEntry(entryIndex);
                PencilDialog.instance.loadValues();
                PencilDialog.instance.open();
                break;
            case 1:
                if (LightsDialog.instance == null) {
                    LightsDialog.instance = new LightsDialog();
                }
                LightsDialog.instance.setEntry(entryIndex);
                LightsDialog.instance.loadValues();
                LightsDialog.instance.open();
                break;
            case 2:
                if (SoundDialog.instance == null) {
                    SoundDialog.instance = new SoundDialog();
                }
                SoundDialog.instance.setEntry(entryIndex);
                SoundDialog.instance.loadValues();
                SoundDialog.instance.open();
                break;
            case 3:
                if (TractionDialog.instance == null) {
                    TractionDialog.instance = new TractionDialog();
                }
                TractionDialog.instance.setEntry(entryIndex);
                TractionDialog.instance.loadValues();
                TractionDialog.instance.open();
                break;
            case 4:
            case 90:
                if (DelayDialog.instance == null) {
                    DelayDialog.instance = new DelayDialog();
                }
                DelayDialog.instance.setEntry(entryIndex);
                DelayDialog.instance.loadValues();
                DelayDialog.instance.open();
                break;
            case 5:
                if (MathOperationDialog.instance == null) {
                    MathOperationDialog.instance = new MathOperationDialog();
                }
                MathOperationDialog.instance.setEntry(entryIndex);
                MathOperationDialog.instance.loadValues();
                MathOperationDialog.instance.open();
                break;
            case 6:
            case 12:
            case 19:
                if (LineSensorDialog.instance == null) {
                    LineSensorDialog.instance = new LineSensorDialog();
                }
                LineSensorDialog.instance.setEntry(entryIndex);
                LineSensorDialog.instance.loadValues();
                LineSensorDialog.instance.open();
                break;
            case 7:
            case 13:
            case 20:
                if (ObstacleSensorDialog.instance == null) {
                    ObstacleSensorDialog.instance = new ObstacleSensorDialog();
                }
                ObstacleSensorDialog.instance.setEntry(entryIndex);
                ObstacleSensorDialog.instance.loadValues();
                ObstacleSensorDialog.instance.open();
                break;
            case 8:
            case 14:
            case 21:
                if (ComparisonDialog.instance == null) {
                    ComparisonDialog.instance = new ComparisonDialog();
                }
                ComparisonDialog.instance.setEntry(entryIndex);
                ComparisonDialog.instance.loadValues();
                ComparisonDialog.instance.open();
                break;
            case 16:
                if (ForLoopDialog.instance == null) {
                    ForLoopDialog.instance = new ForLoopDialog();
                }
                ForLoopDialog.instance.setEntry(entryIndex);
                ForLoopDialog.instance.loadValues();
                ForLoopDialog.instance.open();
                break;
            case 23:
            case 24:
                // these blocks have no dialog
                break;
            case 92:
                if (FormulaDialog.instance == null) {
                    FormulaDialog.instance = new FormulaDialog();
                }
                FormulaDialog.instance.setEntry(entryIndex);
                FormulaDialog.instance.loadValues();
                FormulaDialog.instance.open();
                break;
            case 110:
                if (MemoryDialog.instance == null) {
                    MemoryDialog.instance = new MemoryDialog();
                }
                MemoryDialog.instance.setEntry(entryIndex);
                MemoryDialog.instance.loadValues();
                MemoryDialog.instance.open();
                break;
            default:
                // The label dialog is created here even when the opcode falls in neither range
                // below and nothing opens.
                if (LabelDialog.instance == null) {
                    LabelDialog.instance = new LabelDialog();
                }
                // opcodes 50-59 and 60-71 use the label dialog
                if (ProgramCanvas.opcodes[ProgramCanvas.currentProgram][entryIndex] >= 50 && ProgramCanvas.opcodes[ProgramCanvas.currentProgram][entryIndex] <= 59) {
                    LabelDialog.instance.setEntry(entryIndex);
                    LabelDialog.instance.loadValues();
                    LabelDialog.instance.open();
                } else if (ProgramCanvas.opcodes[ProgramCanvas.currentProgram][entryIndex] >= 60 && ProgramCanvas.opcodes[ProgramCanvas.currentProgram][entryIndex] <= 71) {
                    LabelDialog.instance.setEntry(entryIndex);
                    LabelDialog.instance.loadValues();
                    LabelDialog.instance.open();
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
        // Only the closing brace goes to the end of the buffer, so everything after pos becomes
        // the body. For "if (x)\n\tA;\n" with pos 6 and indentLevel 0 the result is "if (x)
        // {\n\tA;\n}\n".
        codeBuffer = codeBuffer.substring(0, pos) + " {" + codeBuffer.substring(pos);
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
        // id must be a decimal integer for parseInt. '#' becomes '_', and an empty label falls
        // back to id itself.
        if ((endResult = SoundDialog.labelFor(numID = Integer.parseInt(id)).replace('#', '_')).length() > 0) {
            return endResult;
        }
        return id;
    }
}
