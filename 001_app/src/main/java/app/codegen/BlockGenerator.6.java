package app.codegen;

import app.dialogs2.ComparisonDialog;
import app.dialogs2.DelayDialog;
import app.dialogs2.ForLoopDialog;
import app.dialogs2.FormulaDialog;
import app.dialogs2.LabelDialog;
import app.dialogs2.LightsDialog;
import app.dialogs2.LineSensorDialog;
import app.dialogs2.MathOperationDialog;
import app.dialogs2.MemoryDialog;
import app.dialogs2.ObstacleSensorDialog;
import app.dialogs2.PencilDialog;
import app.dialogs2.PrintTextDialog;
import app.dialogs2.ReadVariableDialog;
import app.dialogs2.SoundDialog;
import app.dialogs2.TractionDialog;

import valneLor.ProgramCanvas;

// Turns the blocks of the program canvas into the text of the generated source code.
public class BlockGenerator {

    public static String defaultLabel;
    private static String codeBuffer;      // generated source being built as one growing String
    /**
     * An array, so the index can be handed to ProgramCanvas.advance by reference and every
     * recursion level reads the same position. Only element 0 is used.
     */
    private static int[] cellIndex;        // shared index of the current cell, advanced in step with walking the blocks
    public static boolean labelTexts;
    public static boolean accessAllowed;

    public static int count;
    public static String currentBlock;
    public static String lastPath;

    // --- Code writing ---

    // Appends the code of the blocks from the current cell on, indented by {depth} tabs,
    // until the block that closes this level (or cell 980). Nested blocks recurse one level
    // deeper. When flag2 is set and the level did not hold exactly one statement,
    // openBlock is called with the position where the level began.
    private static void emitBlock(int depth, boolean flag2) {

        // Index of the last character written before this level's first line. When called from a
        // header block, that is the newline ending the header. It is taken before anything is
        // appended, and openBlock later receives it as the point where the current branch began.
        int blockPos = codeBuffer.length() - 1;
        int statementCount = 0;

        while (true) {

            // Stops at cell 980 at any nesting depth. It writes no closing line for levels still
            // open and does not call openBlock.
            if (cellIndex[0] >= 980) {
                return;
            }

            // Called for each cell before its block is written. Every dialog field read below is
            // read after this call.
            dispatchEntry(cellIndex[0]);

            String s = "";
            int i=0;

            // One tab per nesting level. The else line and the do closing lines cut one tab from
            // this string.
            for(i=0; i<depth; i++) s += '\t';

            switch (ProgramCanvas.blocks[ProgramCanvas.currentProgram][cellIndex[0]]) {

                case -123:	// read variable
                    ++statementCount;
                    codeBuffer += s + Language.translate("Leer") + "(" + ReadVariableDialog.instance.comboBox.getSelectedItem() + ");";
                    // The " // " tail is added only when the dialog's input text is not empty. The
                    // other blocks that read getInputText follow the same rule.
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

                // Block -2 ends the current level without calling openBlock and without checking
                // the statement count.
                case -2:
                    ProgramCanvas.advance(cellIndex);
                    return;

                case 1:	// lights
                    // Starts at six, the number of light lines that can be written: five lights
                    // plus the tricolor. Each light whose state writes nothing takes one back.
                    statementCount += 6;
                    // States 0, 1 and 3 each write one line, with the key ApagarLuz, EncenderLuz
                    // or CambiarLuz. Any other state, 2 included, writes nothing.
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
                    // Only bit 5 state 0 leaves the label through break tricolor, which skips the
                    // decrement at its end. Every other path through this label reaches that
                    // decrement.
                    tricolor: {
                        switch(LightsDialog.instance.getBitState(5)) {
                            case 0:
                                codeBuffer += s + Language.translate("ApagarLuz") + "(" + Language.translate("TRICOLOR") + ");\n";
                                break tricolor;
                            case 1:
                                // With bit 5 in state 1, bit 6 chooses which TRICOLOR key is
                                // written. Its state 0 writes the same line as bit 5 state 0.
                                switch(LightsDialog.instance.getBitState(6)) {
                                    case 0: codeBuffer += s + Language.translate("ApagarLuz") + "(" + Language.translate("TRICOLOR") + ");\n"; break;
                                    case 1: codeBuffer += s + Language.translate("EncenderLuz") + "(" + Language.translate("TRICOLOR_ROJA") + ");\n"; break;
                                    case 2: codeBuffer += s + Language.translate("EncenderLuz") + "(" + Language.translate("TRICOLOR_VERDE") + ");\n"; break;
                                    case 3: codeBuffer += s + Language.translate("EncenderLuz") + "(" + Language.translate("TRICOLOR_AZUL") + ");\n"; break;
                                    default: statementCount--; break;
                                }
                                break;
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

                    // Every note but the last is followed by ",   ". The loop leaves i at
                    // noteCount - 1, so the next line writes the last note without a separator.
                    // Example: with three notes, notes 0 and 1 get the separator and note 2 closes
                    // the list. With zero notes the call is written with empty parentheses.
                    for(i=0; i<SoundDialog.instance.noteCount-1; i++) codeBuffer += toLabel(SoundDialog.instance.labelAt(i)) + ", " + SoundDialog.instance.timeLabelAt(i) + ",   ";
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
                    codeBuffer += s + Language.translate("Demorar") + "(" + DelayDialog.instance.text + ");";
                    if(!DelayDialog.instance.getInputText().equals("")) codeBuffer += " // " + DelayDialog.instance.getInputText();
                    codeBuffer += "\n";
                    ProgramCanvas.advance(cellIndex);
                    continue;

                case 5:	// math operation
                    ++statementCount;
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

                    // Operator index 0 writes only the first operand, giving a plain assignment
                    // such as "a = b;".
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
                    codeBuffer += s + "if(" + ComparisonDialog.instance.leftValue + ' ';
                    // The block's "=" and "<>" are written as == and !=. Any other operator item
                    // is copied as it is.
                    if(ComparisonDialog.instance.operator.getSelectedItem().equals("="))       codeBuffer += "==";
                    else if(ComparisonDialog.instance.operator.getSelectedItem().equals("<>")) codeBuffer += "!=";
                    else                                                                codeBuffer += ComparisonDialog.instance.operator.getSelectedItem();
                    codeBuffer += " " + ComparisonDialog.instance.rightValue + ")\n";

                    ProgramCanvas.advance(cellIndex);
                    // The body is written one level deeper. That call returns once it has passed
                    // the block that closes the body, and the loop then carries on at this level.
                    emitBlock(depth + 1, true);
                    continue;

                case 7:	// if line

                    ++statementCount;
                    codeBuffer += s + "if(" + Language.translate("Linea") + "(";
                    // Arguments are written from sensor 3 down to sensor 0. State 2 writes NEGRO,
                    // state 3 BLANCO, and any other state NO_IMPORTA. The last argument also
                    // closes both parentheses.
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
                    // Obstacle sensors are written from 2 down to 0. State 2 writes NO_OBJETO,
                    // state 3 OBJETO, and any other state NO_IMPORTA.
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
                    ProgramCanvas.advance(cellIndex);
                    // An else followed directly by an end-of-if block (11) writes no else line at
                    // all. The loop then meets the 11 and closes the if branch in the usual way.
                    if (ProgramCanvas.blocks[ProgramCanvas.currentProgram][cellIndex[0]] != 11) {
                        if (statementCount != 1 && flag2) {
                            // Closes the if branch before the else line is written, using that
                            // branch's start position and statement count, at the indent of the if
                            // itself.
                            openBlock(blockPos, depth - 1);
                        }
                        // This line sits one tab less than the body, so the else lines up with its
                        // if. Depth must be at least 1 here: with depth 0, s is empty and
                        // substring(0, -1) throws StringIndexOutOfBoundsException. The same holds
                        // for blocks 19 to 22.
                        codeBuffer += s.substring(0, s.length() - 1) + "else\n";
                        // From here the else body is treated as a fresh branch. Its start is the
                        // newline ending the "else" line, and its statement count begins again at
                        // zero.
                        blockPos = codeBuffer.length() - 1;
                        statementCount = 0;
                    }
                    continue;

                case 11:	// end of if
                    // Advances past the end of the if and returns, so the caller's loop resumes
                    // with the block after it.
                    ProgramCanvas.advance(cellIndex);
                    // A branch holding exactly one statement skips openBlock. Zero statements, or
                    // two or more, call it. A lights block can add more than one to the count on
                    // its own.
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

                    codeBuffer += s + "for(" + ForLoopDialog.instance.targetCombo.getSelectedItem() + "=" + ForLoopDialog.instance.fromCombo.getSelectedItem() + ";" + ForLoopDialog.instance.targetCombo.getSelectedItem();
                    if(ForLoopDialog.instance.ascending) codeBuffer += "<=";
                    else                          codeBuffer += ">=";
                    codeBuffer += ForLoopDialog.instance.toCombo.getSelectedItem() + ";" + ForLoopDialog.instance.targetCombo.getSelectedItem();
                    // A step of exactly "1" is written as ++ or --, and any other step as += or
                    // -=. The bound is inclusive in both directions. Example: counting up over i
                    // from 0 to 10 with step 2 writes "for(i=0;i<=10;i+=2)".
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
                    // Same rule as the end of an if: a loop body with exactly one statement skips
                    // openBlock.
                    if (statementCount != 1 && flag2) {
                        openBlock(blockPos, depth - 1);
                    }
                    return;

                case 18:	// do
                    ++statementCount;
                    codeBuffer += s + "do {\n";
                    ProgramCanvas.advance(cellIndex);
                    // The do body is passed flag2 false, so openBlock is never called for it. Its
                    // braces come only from the "do {" written here and the "} while" written by
                    // blocks 19 to 22.
                    emitBlock(depth + 1, false);
                    continue;

                case 19:	// do ... while comparison, written with the negated operator
                    // Blocks 19 to 22 close a do body. They write the closing line one tab out, at
                    // the do's own indent, and return to the level holding the do. They add
                    // nothing to the statement count, since the do block already counted itself.
                    codeBuffer += s.substring(0, s.length() - 1) + "} while(" + ComparisonDialog.instance.leftValue + ' ';
                    // Each operator is replaced by its opposite. Example: a block comparing x < 5
                    // writes "} while(x >= 5);". The last branch writes '>' for every operator not
                    // matched above.
                    if(ComparisonDialog.instance.operator.getSelectedItem().equals("="))       codeBuffer += "!=";
                    else if(ComparisonDialog.instance.operator.getSelectedItem().equals("<>")) codeBuffer += "==";
                    else if(ComparisonDialog.instance.operator.getSelectedItem().equals(">"))  codeBuffer += "<=";
                    else if(ComparisonDialog.instance.operator.getSelectedItem().equals("<"))  codeBuffer += ">=";
                    else if(ComparisonDialog.instance.operator.getSelectedItem().equals(">=")) codeBuffer += "<";
                    else                                                                codeBuffer += '>';
                    codeBuffer += " " + ComparisonDialog.instance.rightValue + ");\n";
                    ProgramCanvas.advance(cellIndex);

                    return;

                case 20:	// do ... while line
                    // The sensor call is negated with "!", in the same way block 19 negates its
                    // comparison.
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
                    codeBuffer += s + Language.translate("Demorar") + "(" + DelayDialog.instance.variable + ");";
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
                    if (ProgramCanvas.blocks[ProgramCanvas.currentProgram][cellIndex[0]] >= 50
                            && ProgramCanvas.blocks[ProgramCanvas.currentProgram][cellIndex[0]] <= 59) {
                        ++statementCount;
                        // Labels are written at column zero with no indent, as E followed by the
                        // selected label item.
                        codeBuffer += "E" + LabelDialog.instance.labelCombo.getSelectedItem() + ":\n";
                        ProgramCanvas.advance(cellIndex);
                        continue;
                    }
                    // jumps and return
                    if (ProgramCanvas.blocks[ProgramCanvas.currentProgram][cellIndex[0]] >= 60
                            && ProgramCanvas.blocks[ProgramCanvas.currentProgram][cellIndex[0]] <= 71) {
                        ++statementCount;
                        // Block 71 writes return, 60 writes a goto to the Inicio key, and 61 to 70
                        // write a goto to the selected E label.
                        if(ProgramCanvas.blocks[ProgramCanvas.currentProgram][cellIndex[0]] == 71)
                            codeBuffer += s + "return;\n";
                        else if(ProgramCanvas.blocks[ProgramCanvas.currentProgram][cellIndex[0]] == 60)
                            codeBuffer += s + "goto " + Language.translate("Inicio") + ";\n";
                        else
                            codeBuffer += s + "goto E" + LabelDialog.instance.labelCombo.getSelectedItem() + ";\n";
                        ProgramCanvas.advance(cellIndex);
                        continue;
                    }
                    // Any other block value ends the level without advancing, so the calling level
                    // meets the same cell next.
                    return;
            }
        }
    }

}
