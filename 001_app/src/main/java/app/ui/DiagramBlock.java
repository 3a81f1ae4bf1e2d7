/*
 * Draws one block of a program diagram as a Swing component and tracks which of its four
 * connecting sides are lit. updateImage reads the block's instruction bytes from ProgramCanvas,
 * paints background, icon and caption into an unscaled 105x74 buffer and scales it once, while
 * shapeCode records which sides carry connection lines. paint draws those lines, overlays the lit
 * sides from wires (or, while highlighted is set, the sides missing from pendingWires) and then
 * the block image and fold button. Mouse movement lights sides across neighbour links, with
 * junction blocks passing the state on, and the layout walks share the layoutDone mark, so
 * clearLayoutFlags has to run before each of them.
 */
package app.ui;

import app.dialogs2.DelayDialog;
import app.dialogs2.ForLoopDialog;
import app.dialogs2.FormulaDialog;
import app.robot.Game;
import app.codegen.Language;
import valneLor.EditorLayout;
import valneLor.ProgramCanvas;
import resources.ThemeDialog;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * Each block registers itself as its own mouse listener, so hover handling works on the block's
 * own coordinates and its neighbour links.
 */
public final class DiagramBlock extends JComponent implements MouseListener, MouseMotionListener {

    // =========================================================================
    // STATIC FIELDS
    // =========================================================================
    private static Image expandImage,expandHoverImage,collapseImage,collapseHoverImage;
    /**
     * Unscaled fold-button images; loadScaledImages derives the scaled ones above from these at
     * the current scale.
     */
    private static Image expandButtonIdle,expandButtonHover,collapseButtonIdle,collapseButtonHover;
    /**
     * Caption colour used by drawText, chosen by updateTextColor from the brightness of the cycle
     * background tint.
     */
    private static Color textColor;
    /**
     * Indexed by imageIndex (1 to 8, entry 0 null); the *Sources arrays hold unscaled images and
     * the other two their scaled copies. The arrays must already hold nine entries, since the
     * loaders here only fill them.
     */
    public static Image[] normalImages,highlightImages,normalSources,highlightSources;
    /**
     * Size of one block cell in pixels, derived from scale in setScale; at scale 1.0 it is 105x74.
     */
    public static int baseWidth,baseHeight;
    /**
     * Display scale kept within 0.2..1.0 by setScale; strokes, button positions and scaled images
     * all read it.
     */
    public static double scale;
    /** Exit labels applied to the next block created */
    public static boolean pendingShowYes,pendingShowNo,pendingShowExit;
    /**
     * selectionStart and selectionEnd bound the selected indices, as selectRegion finds them.
     * hoveredIndex is 980 when nothing is hovered.
     */
    public static int selectionStart,selectionEnd,hoveredIndex;
    /**
     * Switches paint to the pending-wire overlay: thick curve-tint lines on the sides that
     * pendingWires does not mark.
     */
    public static boolean highlighted;

    // =========================================================================
    // INSTANCE FIELDS
    // =========================================================================
    /** Neighbouring blocks in each direction; null when no block is connected */
    public DiagramBlock topNeighbor,rightNeighbor,bottomNeighbor,leftNeighbor;
    /** Index of this block in the program array */
    public int index;
    /**
     * widthFactor and heightFactor multiply the base cell size in moveTo; the constructor starts
     * both at 1.
     */
    public byte type,widthFactor,heightFactor;
    /** Shape code (low nibble = connected sides, 0x20 = junction passing highlighting to all neighbours) */
    private byte shapeCode,imageIndex;
    /** Lit sides (bit 0x1 left, 0x2 bottom, 0x4 right, 0x8 top); wires also holds 0x40/0x80 for the fold button */
    public byte wires,pendingWires;
    /**
     * Copy of pendingWires taken by saveWires; repaintChainIfChanged compares against it to
     * repaint only changed blocks.
     */
    private byte savedWires;
    /** Exit-label flags for Yes/No/Exit paths */
    public boolean showYes,showNo,showExit;
    /**
     * layoutDone is a visit mark shared by several walks with opposite meanings. moveTo,
     * invalidateChain, repaintChainIfChanged and selectRegion stop at blocks already true.
     * clearLayoutFlags stops at blocks already false. Each of the first four does nothing unless a
     * clearLayoutFlags pass ran before it.
     */
    private boolean propagatingFlag,layoutDone;
    /**
     * Set by types that show a fold button at the lower left; mouseMoved and paint handle the
     * button only when it is true.
     */
    private boolean hasCollapseZone;

    /**
     * Scaled copy of buffer at the current scale; rebuilt at the end of updateImage and in moveTo.
     */
    private Image scaledImage;
    /**
     * Unscaled 105x74 drawing surface; it stays null for types that draw nothing, and paint and
     * selectRegion treat such blocks as line-only.
     */
    private BufferedImage buffer;
    /**
     * Graphics of buffer, kept so drawText and the icon drawing after a background can draw on the
     * same surface.
     */
    private Graphics bufferGraphics;

    // strokes for painting the connection lines
    private static BasicStroke thinStroke,normalStroke,thickStroke;

    // -------------------------------------------------------------------------
    public DiagramBlock(int left,int top,byte type,int index,String tooltip){
        // type is stored before updateImage because it drives the whole drawing switch.
        this.index=index; this.type=type;
        // The pending exit-label flags are copied before updateImage reads them and reset
        // afterwards, so they apply to this block alone.
        showYes=pendingShowYes; showNo=pendingShowNo; showExit=pendingShowExit;
        // Size factors start at 1 and all wire bits cleared, so a new block shows no lit sides.
        widthFactor=1; heightFactor=1; wires=0; pendingWires=0;
        topNeighbor=null; rightNeighbor=null; bottomNeighbor=null; leftNeighbor=null;

        propagating=false; layoutDone=false; hasCollapseZone=false;
        // Bounds use the base size before updateImage, since drawing reads getWidth and getHeight
        // only later in paint.
        setBounds(left, top, baseWidth, baseHeight);
        // Builds the buffer, shapeCode and imageIndex; this must follow the flag copy above,
        // because the Yes/No/Exit labels are drawn here.
        updateImage();
        setToolTipText(tooltip);

        // Reset after updateImage so the next block created does not inherit these labels unless
        // they are set again.
        pendingShowYes=false; pendingShowNo=false; pendingShowExit=false;
        // Listeners are added last, so no hover event arrives before the image and shape exist.
        addMouseMotionListener(this);
        addMouseListener(this);
    }

    /**
     * Rebuilds the block picture from the program bytes at index in the current program and sets
     * shapeCode and imageIndex. Call it again after the instruction or the theme changes; it does
     * not rescale neighbours or move the block.
     */
    public final void updateImage(){
        // Clearing buffer first makes each call start from an empty surface; a type that draws
        // nothing ends with a null buffer and is painted as lines only.
        buffer=null;

        // For the flow and goto ranges and type -2, the type is re-read from the opcode at index
        // so the picture follows the current instruction: an opcode of 55 gives type 55, 63 gives
        // 63 and 71 gives -2. Other opcodes leave the type unchanged.
        if((type>=50&&type<=59)||(type>=60&&type<=70)||type==-2){
            if(ProgramCanvas.opcodeAt(index)>=50&&ProgramCanvas.opcodeAt(index)<=59){
                type=(byte)(ProgramCanvas.opcodeAt(index)-50+50);
            }else if(ProgramCanvas.opcodeAt(index)>=60&&ProgramCanvas.opcodeAt(index)<=70){
                type=(byte)(ProgramCanvas.opcodeAt(index)-60+60);
            }else if(ProgramCanvas.opcodeAt(index)==71){
                type=-2;
            }
        }

        // Caption text for the cases that write one; it is assigned per case before drawText.
        String s;

        // Each case draws its picture through one of the draw* helpers, which also set shapeCode
        // and imageIndex; a few cases then override the shape.
        switch (type) {
        // drawFlowBlock sets shape 8 (top only); this case replaces it with 0x02 so only the
        // bottom side carries a line.
        case -3:
            drawFlowBlock(Language.resourcePath("/Diagrama/FlujoInicio.png"));
            shapeCode = 0x02; break;
        case -2:
            // Keeps the top-only shape 8 from drawFlowBlock.
            drawFlowBlock(Language.resourcePath("/Diagrama/FlujoFin.png")); break;
        case -123:
            // The byte after the opcode is passed to getVariableName to get the caption.
            s=EditorLayout.getVariableName(ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index+1]);
            drawTintedImage("/Recursos/Diagrama/FondoLeer.png",ThemeDialog.cycleBackgroundTint,ThemeDialog.defaultCycleBackgroundTint); drawText(s);
            // Shape 10 connects top and bottom; imageIndex 2 selects the matching backdrop entry.
            shapeCode=10; imageIndex=2; break;
        case -122:
            // The caption comes from the extras table at the same index rather than from opcode
            // bytes.
            s=ProgramCanvas.extras[ProgramCanvas.currentProgram][index];
            drawTintedImage("/Recursos/Diagrama/FondoImprimir.png",ThemeDialog.cycleBackgroundTint,ThemeDialog.defaultCycleBackgroundTint); drawText(s);
            shapeCode=10; imageIndex=3; break;
        case -121:
            // Only the low two bits of the next byte choose the pen image; values 0, 1 and 2 have
            // their own picture, and 3 falls to the default.
            switch (ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index+1]&0x03) {
            case 0: drawActionBlock("/Recursos/Diagrama/AccionLapizOcultar.png"); break;
            case 1: drawActionBlock("/Recursos/Diagrama/AccionLapizRojo.png"); break;
            case 2: drawActionBlock("/Recursos/Diagrama/AccionLapizVerde.png"); break;
            default: drawActionBlock("/Recursos/Diagrama/AccionLapizAzul.png"); break;
            } break;
        // Action types share drawActionBlock, which gives shape 10 and imageIndex 1.
        case 1: drawActionBlock("/Recursos/Diagrama/AccionLuces.png"); break;
        case 2: drawActionBlock("/Recursos/Diagrama/AccionSonido.png"); break;
        case 3: drawActionBlock("/Recursos/Diagrama/AccionTraccion.png"); break;
        case 4:
            drawActionBlock("/Recursos/Diagrama/AccionPausa.png");
            // The delay unit follows the shared dialog's unit box; when no dialog exists yet, the
            // seconds branch is used.
            boolean seconds=DelayDialog.instance==null||DelayDialog.instance.unitBox.getSelectedIndex()==0;
            if(seconds){
                // Opcode 90 holds a variable in the next byte, so the caption is its name with "
                // (ms)". Otherwise the two following bytes are combined and, in the seconds
                // branch, divided by 1000: a combined 1500 is shown as "1.5 (s)".
                if(ProgramCanvas.opcodeAt(index)==90) drawText(EditorLayout.getVariableName(ProgramCanvas.opcodeAt(index+1))+" (ms)");
                else drawText(Double.toString(EditorLayout.combineBytes(ProgramCanvas.opcodeAt(index+1),ProgramCanvas.opcodeAt(index+2))/1000.0)+" (s)");
            } else {
                if(ProgramCanvas.opcodeAt(index)==90) drawText(EditorLayout.getVariableName(ProgramCanvas.opcodeAt(index+1))+" (ms)");
                else drawText(Integer.toString(EditorLayout.combineBytes(ProgramCanvas.opcodeAt(index+1),ProgramCanvas.opcodeAt(index+2)))+" (ms)");
            } break;
        // Builds "name=value[op value]". The next byte names the target; bits 6-7 of the byte at
        // index+4 decide whether the first operand is a variable (value 1) or a constant from the
        // bytes at index+2 and index+3.
        case 5: drawActionBlock(null); s=""; s=EditorLayout.getVariableName(ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index+1])+"=";
            // Example: a control byte of 0x51 has bits 6-7 equal to 1, so the first operand is a
            // variable; its low nibble 1 adds '+'; bits 4-5 equal to 1 make the second operand the
            // variable named at index+5.
            if(((ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index+4]>>6)&0x03)==1) s=s+EditorLayout.getVariableName(ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index+2]);
            else s=s+Integer.toString(EditorLayout.combineBytes(ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index+2],ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index+3]));
            // A low nibble of 0 means a plain assignment and the second operand is omitted;
            // nibbles above 10 add no operator symbol but still add the operand.
            if((ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index+4]&0x0f)!=0){
                switch (ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index+4]&0x0f) {
                case 1: s=s+'+'; break;
                case 2: s=s+'-'; break;
                case 3: s=s+'*'; break;
                case 4: s=s+'/'; break;
                case 5: s=s+" MOD "; break;
                case 6: s=s+" SHR "; break;
                case 7: s=s+" SHL "; break;
                case 8: s=s+" AND "; break;
                case 9: s=s+" OR "; break;
                case 10: s=s+" XOR "; break;
                } if(((ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index+4]>>4)&0x03)==1) s=s+EditorLayout.getVariableName(ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index+5]);
                else s=s+Integer.toString(EditorLayout.combineBytes(ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index+5],ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index+6]));
            }
            // The caption is drawn once over the action background, truncated by drawText if it is
            // too wide.
            drawText(s); break;
        // Comparison types share drawComparisonBlock and differ only in the icon; a null icon
        // shows the formatted condition instead.
        case 6: drawComparisonBlock(null); drawText(formatCondition(index)); break;
        case 7: drawComparisonBlock("/Recursos/Diagrama/ComparacionLinea.png"); break;
        case 8: drawComparisonBlock("/Recursos/Diagrama/ComparacionObstaculos.png"); break;
        case 9: drawComparisonBlock("/Recursos/Diagrama/ComparacionSonido.png"); break;
        case 10: drawActionBlock("/Recursos/Diagrama/AccionTemporizador.png"); break;
        case 12: drawCycleBlock(null); drawText(formatCondition(index)); break;
        case 13: drawCycleBlock("/Recursos/Diagrama/ComparacionLinea.png"); break;
        case 14: drawCycleBlock("/Recursos/Diagrama/ComparacionObstaculos.png"); break;
        case 15: drawCycleBlock("/Recursos/Diagrama/ComparacionSonido.png"); break;
        case 16:
            // The dialog is created only to reach its up and down icons below.
            if(ForLoopDialog.instance==null) ForLoopDialog.instance=new ForLoopDialog();
            drawCycleBlock(null); s=""; s=EditorLayout.getVariableName(ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index+1])+"=";
            // The byte at index+8 holds three two-bit selectors in bits 6-7, 4-5 and 2-3 for the
            // three fields; a selector of 1 takes a variable name, other values the combined
            // constant. The fields are joined with ';'.
            if(((ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index+8]>>>6)&0x03)==1) s=s+EditorLayout.getVariableName(ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index+2])+';';
            else s=s+Integer.toString(EditorLayout.combineBytes(ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index+2],ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index+3]))+';';
            if(((ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index+8]>>>4)&0x03)==1) s=s+EditorLayout.getVariableName(ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index+4])+';';
            else s=s+Integer.toString(EditorLayout.combineBytes(ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index+4],ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index+5]))+';';
            if(((ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index+8]>>>2)&0x03)==1) s=s+EditorLayout.getVariableName(ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index+6]);
            else s=s+Integer.toString(EditorLayout.combineBytes(ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index+6],ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index+7]));
            drawText(s);
            // Bits 0-1 of the same control byte pick the icon: any non-zero value draws the up
            // icon, zero the down icon, at 46,49 in the 105x74 buffer.
            if((ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index+8]&0x03)!=0) bufferGraphics.drawImage(ForLoopDialog.instance.upIcon.getImage(),46,49,13,13,null);
            else bufferGraphics.drawImage(ForLoopDialog.instance.downIcon.getImage(),46,49,13,13,null);
            break;
        case 18:
            // imageIndex 8 and the fold zone are set whether or not the block is collapsed; only
            // the shape depends on the collapse flag.
            drawTintedImage("/Recursos/Diagrama/Hacer.png",ThemeDialog.actionTint,ThemeDialog.defaultActionTint);
            // With the collapse flag set, the left side is dropped from the shape: 11 (0x0b)
            // becomes 10 (0x0a).
            if(ProgramCanvas.collapsedBlocks[ProgramCanvas.currentProgram][index]) shapeCode=10;
            else shapeCode=11; imageIndex=8; hasCollapseZone=true; break;
        case 19: drawLoopBlock(null); drawText(formatCondition(index)); break;
        case 20: drawLoopBlock("/Recursos/Diagrama/ComparacionLinea.png"); break;
        case 21: drawLoopBlock("/Recursos/Diagrama/ComparacionObstaculos.png"); break;
        case 22: drawLoopBlock("/Recursos/Diagrama/ComparacionSonido.png"); break;
        // Type 60 is the goto block with the start icon; types 61 to 70 are handled in the default
        // branch.
        case 60: drawGotoBlock(Language.resourcePath("/Diagrama/FlujoInicio.png")); break;
        case 23: drawFlowBlock("/Recursos/Diagrama/FlujoAtras.png"); break;
        case 24: drawFlowBlock("/Recursos/Diagrama/FlujoAdelante.png"); break;
        // The shared formula dialog is created on first use; loadBlock(index) runs before
        // decodeFormula, so the caption is what the dialog decodes after loading this block.
        case 92:
            if(FormulaDialog.instance==null) FormulaDialog.instance=new FormulaDialog();
            drawActionBlock(null); FormulaDialog.instance.loadBlock(index); drawText(EditorLayout.getVariableName(ProgramCanvas.opcodes[ProgramCanvas.currentProgram][index+1])+"="+FormulaDialog.instance.decodeFormula()); break;
        // Types 100 to 105 draw no image, so their buffer stays null. The 0x20 bit makes them
        // junctions that pass lit and pending state to every neighbour, and the low nibble picks
        // two sides: 0x2c top and right, 0x2a top and bottom, 0x29 top and left, 0x26 right and
        // bottom, 0x25 right and left, 0x23 bottom and left.
        case 100: shapeCode=0x2c; break;
        case 101: shapeCode=0x2a; break;
        case 102: shapeCode=0x29; break;
        case 103: shapeCode=0x26; break;
        case 104: shapeCode=0x25; break;
        case 105: shapeCode=0x23; break;
        // 0x07 connects left, bottom and right without the junction bit; emitPower gives this type
        // extra handling.
        case 109: shapeCode=0x07; break;
        case 110: drawActionBlock("/Recursos/Diagrama/AccionGuardarEEPROM.png"); break;
        case 111: drawActionBlock("/Recursos/Diagrama/AccionCargarEEPROM.png"); break;
        // Types matched by no case and outside both ranges keep the shape and image index they
        // already had.
        default:
            // Number icons are built from the type: type 53 loads "3.png" as a flow block, with
            // the shape forced to 10 (top and bottom).
            if (type >= 50 && type <= 59) {
                drawFlowBlock("/Recursos/Diagrama/" + (type - 50) + ".png");
                shapeCode = 10;
            } else if (type >= 61 && type <= 70) {
                drawGotoBlock("/Recursos/Diagrama/" + (type - 61) + ".png");
            }
            break;
        }
        // A buffer is created here too so a label can appear on types that drew nothing; the label
        // images are drawn over whatever is already there.
        if(showYes){
            if(buffer==null) {
                buffer=EditorLayout.createCompatibleImage(105,74);
                bufferGraphics=buffer.getGraphics();
                ((Graphics2D)bufferGraphics).setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
            }
    		drawTintedImage(Language.resourcePath("/Diagrama/TextoSi.png"),ThemeDialog.exitTextTint,ThemeDialog.defaultExitTextTint);
        }
        if(showNo){
            if(buffer==null) {
                buffer=EditorLayout.createCompatibleImage(105,74);
                bufferGraphics=buffer.getGraphics();
                ((Graphics2D)bufferGraphics).setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
            }
            drawTintedImage(Language.resourcePath("/Diagrama/TextoNo.png"),ThemeDialog.exitTextTint,ThemeDialog.defaultExitTextTint);
        }
        if(showExit){
            if(buffer==null) {
                buffer=EditorLayout.createCompatibleImage(105,74);
                bufferGraphics=buffer.getGraphics();
                ((Graphics2D)bufferGraphics).setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
            }
            drawTintedImage(Language.resourcePath("/Diagrama/TextoSalir.png"),ThemeDialog.exitTextTint,ThemeDialog.defaultExitTextTint);
        }
        // Scaling happens once, after all layers are drawn, so text and icons are scaled together
        // with the background.
        if(buffer!=null) scaledImage=ThemeDialog.scaleImage(buffer,scale);
   }

    /** Formats a comparison instruction's left operand + operator + right operand. */
    private static String formatCondition(int opcodeIndex){
        // The comparison bytes are: left operand at opcodeIndex+1 (and +2 for a constant), a
        // control byte at +3, right operand at +4 (and +5).
        String s="";
        // Bits 6-7 of the control byte equal to zero mean a constant left operand built from two
        // bytes; any other value means a variable named by one byte.
        if((ProgramCanvas.opcodes[ProgramCanvas.currentProgram][opcodeIndex+3]&0xc0)==0)
            s=Integer.toString(EditorLayout.combineBytes(ProgramCanvas.opcodes[ProgramCanvas.currentProgram][opcodeIndex+1],ProgramCanvas.opcodes[ProgramCanvas.currentProgram][opcodeIndex+2]));
        else
            s=EditorLayout.getVariableName(ProgramCanvas.opcodes[ProgramCanvas.currentProgram][opcodeIndex+1]);
        // The low nibble picks one of six operators; values above 5 add no operator text.
        switch (ProgramCanvas.opcodes[ProgramCanvas.currentProgram][opcodeIndex+3]&0x0f) {
            case 0: s=s+"="; break; case 1: s=s+"<>"; break;
            case 2: s=s+">"; break; case 3: s=s+"<"; break;
            case 4: s=s+">="; break; case 5: s=s+"<="; break;
        }
        // Bits 4-5 do the same for the right operand. Example: control byte 0x12 gives a constant
        // on the left, ">" and a variable on the right.
        if((ProgramCanvas.opcodes[ProgramCanvas.currentProgram][opcodeIndex+3]&0x30)==0)
            s=s+Integer.toString(EditorLayout.combineBytes(ProgramCanvas.opcodes[ProgramCanvas.currentProgram][opcodeIndex+4],ProgramCanvas.opcodes[ProgramCanvas.currentProgram][opcodeIndex+5]));
        else
            s=s+EditorLayout.getVariableName(ProgramCanvas.opcodes[ProgramCanvas.currentProgram][opcodeIndex+4]);
        // No bounds check is made here, so opcodeIndex+5 must lie inside the current program's
        // array.
        return s;
    }

    /** Draws text centered on the block, truncating with "..." when it overflows. */
    private void drawText(String text){
        // Text is drawn in the 105x74 unscaled buffer, so the 84-pixel limit and the centre are in
        // those units.
        int width; bufferGraphics.setColor(textColor);
        // The font is looked up on every call rather than cached.
        bufferGraphics.setFont(EditorLayout.loadFont("Comfortaa",Font.BOLD,16));
        width=bufferGraphics.getFontMetrics(bufferGraphics.getFont()).stringWidth(text);
        // Text at 84 pixels or wider is shortened; narrower text is centred as is.
        if(width>=84){
            // Walks the prefix length down from the full text and stops at the longest prefix
            // whose width with "..." is under 84; width then holds that shortened width, which
            // centres it.
            int i; for(i=text.length(); i>=0; i--){
                width=bufferGraphics.getFontMetrics(bufferGraphics.getFont()).stringWidth(text.substring(0,i)+"...");
                if(width<84) break;
            }
            // Baseline y 44 places the text slightly below the middle of the 74-pixel height; x is
            // (105-width)/2, so a 60-pixel string starts at 22.
            bufferGraphics.drawString(text.substring(0,i)+"...",(105-width)/2,44);
        } else
            bufferGraphics.drawString(text,(105-width)/2,44);
    }

    /**
     * Comparison blocks use 13 (left, top, right), cycle blocks 15 (all sides) and type 18 uses
     * 11. While the collapse flag is set, each of these becomes 10 (top and bottom only). Other
     * types keep their shape.
     */
    public final void refreshShape(){
        // Only shapeCode changes, so toggling collapsedBlocks needs this call (and a repaint) for
        // the lines to follow, without rebuilding the image.
        switch(type){
            case 6: case 7: case 8: case 9:
                if(ProgramCanvas.collapsedBlocks[ProgramCanvas.currentProgram][index]) shapeCode=10;
                else shapeCode=13; break;
            case 12: case 13: case 14: case 15: case 16:
                if(ProgramCanvas.collapsedBlocks[ProgramCanvas.currentProgram][index]) shapeCode=10;
                else shapeCode=15; break;
            case 18:
                if(ProgramCanvas.collapsedBlocks[ProgramCanvas.currentProgram][index]) shapeCode=10;
                else shapeCode=11; break;
        }
    }

    /**
     * A null icon still gets the background, so the buffer exists for a caption drawn afterwards.
     */
    private void drawActionBlock(String iconPath){
        drawTintedImage("/Recursos/Diagrama/FondoAccion.png",ThemeDialog.cycleBackgroundTint,ThemeDialog.defaultCycleBackgroundTint);
        drawBackground(iconPath);
        shapeCode=10; imageIndex=1;
    }

    /**
     * The shape comes from refreshShape, so the collapse state is respected; the fold zone lets
     * the user toggle it.
     */
    private void drawComparisonBlock(String iconPath){
        drawTintedImage("/Recursos/Diagrama/FondoComparacion.png",ThemeDialog.cycleBackgroundTint,ThemeDialog.defaultCycleBackgroundTint);
        drawBackground(iconPath);
        hasCollapseZone=true; refreshShape(); imageIndex=4;
    }

    /**
     * Same as the comparison block but with imageIndex 5; refreshShape gives 15 (all four sides)
     * or 10 when collapsed.
     */
    private void drawCycleBlock(String iconPath){
        drawTintedImage("/Recursos/Diagrama/FondoCiclo.png",ThemeDialog.cycleBackgroundTint,ThemeDialog.defaultCycleBackgroundTint);
        drawBackground(iconPath);
        hasCollapseZone=true; refreshShape(); imageIndex=5;
    }

    /**
     * Shares the cycle background, but the shape is fixed at 11 (top, bottom, left) and no fold
     * zone is set.
     */
    private void drawLoopBlock(String iconPath){
        drawTintedImage("/Recursos/Diagrama/FondoCiclo.png",ThemeDialog.cycleBackgroundTint,ThemeDialog.defaultCycleBackgroundTint);
        drawBackground(iconPath);
        shapeCode=11; imageIndex=5;
    }

    /**
     * Both layers are tinted with the flow tints; shape 8 (top only) may be replaced by the
     * caller.
     */
    private void drawFlowBlock(String iconPath){
        drawTintedImage("/Recursos/Diagrama/FondoFlujo.png",ThemeDialog.flowBackgroundTint,ThemeDialog.defaultFlowBackgroundTint);
    	drawTintedImage(iconPath,ThemeDialog.flowTint,ThemeDialog.defaultFlowTint);
        shapeCode=8; imageIndex=6;
    }

    /**
     * Like drawFlowBlock, but with imageIndex 7 so the goto backdrop entry is used.
     */
    private void drawGotoBlock(String iconPath){
        drawTintedImage("/Recursos/Diagrama/FondoIrA.png",ThemeDialog.flowBackgroundTint,ThemeDialog.defaultFlowBackgroundTint);
    	drawTintedImage(iconPath,ThemeDialog.flowTint,ThemeDialog.defaultFlowTint);
        shapeCode=8; imageIndex=7;
    }

    /**
     * Every layer drawn through here is tinted with mainTint, with defaultTint passed alongside to
     * loadTintedImage.
     */
    private void drawTintedImage(String path,Color mainTint,Color defaultTint){
    	// With a null path nothing is drawn and no buffer is created.
    	if(path!=null){
	        // A null path draws nothing. Drawing happens at the unscaled 105x74 size that setScale
	        // uses for the base size, and the result is scaled once at the end of
	        // updateImage.
	        if (buffer == null) {
	            // The buffer is created lazily, so whichever helper draws first creates it with
	            // the same rendering hints.
	            buffer = EditorLayout.createCompatibleImage(105, 74);
	            bufferGraphics = buffer.getGraphics();
	            ((Graphics2D) bufferGraphics).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	            ((Graphics2D) bufferGraphics).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	        }
	        // Images are drawn at 0,0 at natural size and are expected to fill the 105x74 cell.
	        bufferGraphics.drawImage(ThemeDialog.loadTintedImage(path,mainTint,defaultTint), 0, 0, null);
    	}
    }
    
    /**
     * Draws an icon over the background without tinting, unlike drawTintedImage.
     */
    private void drawBackground(String iconPath) {
    	if(iconPath!=null){
	    	if (buffer == null) {
	            buffer = EditorLayout.createCompatibleImage(105, 74);
	            bufferGraphics = buffer.getGraphics();
	            ((Graphics2D) bufferGraphics).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	            ((Graphics2D) bufferGraphics).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	        }
	        // The untinted icon is layered at 0,0 over the tinted background.
	        bufferGraphics.drawImage(ThemeDialog.loadImage(iconPath), 0, 0, null);
	    }
    }

    /**
     * Also sets the back-link on the new neighbour, so right and left links stay mutual; the old
     * neighbour's link is left as it was.
     */
    public final void setRight(DiagramBlock neighbor){
        rightNeighbor=neighbor;
        if(rightNeighbor!=null) rightNeighbor.leftNeighbor=this;
    }

    /**
     * Mirror of setRight: the new left neighbour's rightNeighbor points back here.
     */
    public final void setLeft(DiagramBlock neighbor){
        leftNeighbor=neighbor;
        if(leftNeighbor!=null) leftNeighbor.rightNeighbor=this;
    }

    // =========================================================================
    // WIRE STATE PROPAGATION
    // =========================================================================

    private boolean propagating;

    /** Lights or clears a side; junction blocks (0x20) pass the state on to all neighbours. */
    private void propagateState(byte flag, boolean state) {
        // Junctions (bit 0x20) ignore which side the request came from and switch all four sides
        // together.
        if ((shapeCode & 0x20) != 0) {
            // The flag is held while this junction calls its neighbours, so a loop of junctions
            // stops when it comes back here.
            if (propagating) return;

            // Lighting adds all four side bits; clearing sets wires to 0, which also drops the
            // fold-button bits 0x40 and 0x80.
            if (state) wires |= 0x0f;
            else wires = 0;

            // Each neighbour gets the side that faces this block: the top neighbour its bottom
            // (0x02), the right neighbour its left (0x01), the bottom one its top (0x08), the left
            // one its right (0x04).
            propagating = true;
            if (topNeighbor != null) topNeighbor.propagateState((byte) 0x02, state);
            if (rightNeighbor != null) rightNeighbor.propagateState((byte) 0x01, state);
            if (bottomNeighbor != null) bottomNeighbor.propagateState((byte) 0x08, state);
            if (leftNeighbor != null) leftNeighbor.propagateState((byte) 0x04, state);
            propagating = false;
        } else {
            // A plain block only changes the one side named and does not pass it on. Clearing also
            // masks off the upper bits: wires 0x4a with flag 0x08 becomes 0x02.
            if (state) wires |= flag;
            else wires &= (byte) ~flag & 0x0f;
        }
        repaint();
    }

    /** Marks a side as pending; junction blocks (0x20) mark all sides and pass it to all neighbours. */
    private void propagateFlag(byte flag) {
        // Same spreading rules as propagateState, but it only adds pending bits, never clears
        // them, and does not repaint.
        if ((shapeCode & 0x20) != 0) {
            if (propagatingFlag) return;
            // A junction marks all four sides, then passes the facing side to each neighbour under
            // the propagatingFlag guard.
            pendingWires |= 0x0f;

            propagatingFlag = true;
            if (topNeighbor != null) topNeighbor.propagateFlag((byte) 0x02);
            if (rightNeighbor != null) rightNeighbor.propagateFlag((byte) 0x01);
            if (bottomNeighbor != null) bottomNeighbor.propagateFlag((byte) 0x08);
            if (leftNeighbor != null) leftNeighbor.propagateFlag((byte) 0x04);
            propagatingFlag = false;
        } else {
            pendingWires |= flag;
        }
    }

    /**
     * Marks all sides of this block as pending unless the simulation has already marked it;
     * a type-109 block with only its left and right sides pending also passes the mark downward.
     */
    public final void emitPower() {
        // Blocks with index 980 or above are skipped here, in mouse handling and in visible-range
        // tracking; hoveredIndex also uses 980 for no block. A block already marked in shownMarks
        // keeps its pendingWires.
        if (index < 980 && !Game.shownMarks[index]) {
            // All sides of this block become pending and each neighbour gets its side facing this
            // block, junctions spreading it further.
            pendingWires = 0x0f;
            if (topNeighbor != null) topNeighbor.propagateFlag((byte) 0x02);
            if (rightNeighbor != null) rightNeighbor.propagateFlag((byte) 0x01);
            if (bottomNeighbor != null) bottomNeighbor.propagateFlag((byte) 0x08);
            if (leftNeighbor != null) leftNeighbor.propagateFlag((byte) 0x04);
        }
        // This condition can hold only when the branch above was skipped, since that branch leaves
        // 0x0f. A type-109 block with left and right pending (0x05) then also marks its bottom and
        // the bottom neighbour's top.
        if (type == 109 && pendingWires == 0x05 && bottomNeighbor != null) {
            bottomNeighbor.propagateFlag((byte) 0x08);
            pendingWires |= 0x02;
        }
    }

    /** Saves pendingWires and clears it. */
    public final void saveWires() {
        // Keeping the old value lets repaintChainIfChanged repaint only blocks whose pending sides
        // differ after the next simulation step.
        savedWires = pendingWires;
        pendingWires = 0;
    }

    // =========================================================================
    // LAYOUT
    // =========================================================================

    /**
     * Clears layoutDone flags recursively into the right and bottom neighbours and
     * iteratively along the left neighbours, stopping at a block whose flag is already cleared.
     */
    public final void clearLayoutFlags() {
        // Right and bottom neighbours are cleared by recursion while leftward runs are followed in
        // this loop, which limits recursion depth along long left chains. Top links are never
        // followed, here or in the other walks.
        DiagramBlock tmp = this;
        while (true) {
            // A block already cleared ends the walk, which stops cycles in the neighbour graph.
            if (!tmp.layoutDone) return;
            tmp.layoutDone = false;
            // The right neighbour's own walk clears its left links as well, reaching back to this
            // block, which the check above then stops.
            if (tmp.rightNeighbor != null) tmp.rightNeighbor.clearLayoutFlags();
            if (tmp.bottomNeighbor != null) tmp.bottomNeighbor.clearLayoutFlags();
            // The loop ends when there is no left neighbour.
            if (tmp.leftNeighbor == null) break;
            tmp = tmp.leftNeighbor;
        }
    }

    /** Places the block at newX,newY and lays out its right, bottom and left neighbours relative to it. */
    public final void moveTo(int newX, int newY) {
        // layoutDone prevents placing a block twice when several links reach it; clearLayoutFlags
        // must reset the flags before a new layout pass.
        if (layoutDone) return;
        layoutDone = true;

        // Size is the base cell times the block's factors; at scale 1.0 a block with widthFactor 2
        // is 210 wide.
        setBounds(newX, newY, baseWidth * widthFactor, baseHeight * heightFactor);
        // The image is rescaled here, so a layout pass after setScale also refreshes each block's
        // picture.
        if (buffer != null) scaledImage = ThemeDialog.scaleImage(buffer, scale);

        // The right neighbour starts at this block's right edge and the bottom neighbour at its
        // bottom edge.
        if (rightNeighbor != null) rightNeighbor.moveTo(newX + baseWidth * widthFactor, newY);
        if (bottomNeighbor != null) bottomNeighbor.moveTo(newX, newY + baseHeight * heightFactor);
        // The left neighbour is placed by its own width so its right edge meets this block: with
        // baseWidth 105, newX 300 and widthFactor 1 it goes to x 195.
        if (leftNeighbor != null) leftNeighbor.moveTo(newX - baseWidth * leftNeighbor.widthFactor, newY);

        repaint();
    }

    /**
     * Records in selectionStart and selectionEnd the smallest and largest indices of blocks whose
     * bounds overlap the given view area, visiting the right, bottom and left neighbours.
     */
    public final void selectRegion(int viewX, int viewY, int right, int bottom) {
        // Uses the same walk pattern as clearLayoutFlags: recursion to the right and bottom, a
        // loop to the left.
        DiagramBlock tmp = this;
        while (true) {
            // Already visited blocks end the walk; this relies on layoutDone having been cleared
            // beforehand.
            if(tmp.layoutDone) return;
            tmp.layoutDone = true;

            // right and bottom are compared with the block's left and top edges. Blocks without a
            // buffer, such as junctions, never count. selectionStart and selectionEnd only widen
            // here, so they must be preset to a high and a low value.
            if(tmp.index<980&&tmp.buffer!=null&&tmp.getX()+tmp.getWidth()>=viewX&&tmp.getX()<=right&&tmp.getY()+tmp.getHeight()>=viewY&&tmp.getY()<=bottom){
                if(tmp.index<selectionStart) selectionStart=tmp.index;
                if(tmp.index>selectionEnd) selectionEnd=tmp.index;
            }
            // Example: if blocks 3, 7 and 5 overlap the view, selectionStart ends at 3 and
            // selectionEnd at 7 after all recursion returns.
            if(tmp.rightNeighbor!=null) tmp.rightNeighbor.selectRegion(viewX,viewY,right,bottom);
            if(tmp.bottomNeighbor!=null) tmp.bottomNeighbor.selectRegion(viewX,viewY,right,bottom);
            // With no left neighbour the loop ends.
            if(tmp.leftNeighbor==null) break;
            tmp=tmp.leftNeighbor;
        }
    }

    /** Sets layoutDone on this block and every block reachable through its neighbours, repainting each. */
    public final void invalidateChain() {
        // Visits every block reachable through right, bottom and left links once, repainting each
        // on the way back out.
        if (layoutDone) return;
        layoutDone = true;

        if (rightNeighbor != null) rightNeighbor.invalidateChain();
        if (bottomNeighbor != null) bottomNeighbor.invalidateChain();
        if (leftNeighbor != null) leftNeighbor.invalidateChain();

        repaint();
    }

    /**
     * Sets layoutDone on every reachable block, repainting those whose pending wires
     * differ from the saved ones.
     */
    public final void repaintChainIfChanged() {
        // Neighbours are handled first, so repaints are requested after the whole reachable part
        // has been visited.
        if (layoutDone) return;
        layoutDone = true;

        if (rightNeighbor != null) rightNeighbor.repaintChainIfChanged();
        if (bottomNeighbor != null) bottomNeighbor.repaintChainIfChanged();
        if (leftNeighbor != null) leftNeighbor.repaintChainIfChanged();

        // Only blocks whose pendingWires changed since saveWires are repainted.
        if (savedWires != pendingWires) repaint();
    }

    // =========================================================================
    // STATIC UTILITIES
    // =========================================================================

    public static void loadSkinImages(){
        // Holds the gray level computed for each tint group.
        int gray;
        // Entries 1 to 8 follow the imageIndex values set in updateImage, and entry 0 stays
        // null. This must run before loadScaledImages.
        normalSources[0]=null;
        // The gray is half of the tint's average channel value: a tint of (200,100,60) gives 360/6
        // = 60. These gray copies are drawn for blocks that are not the current step during a
        // simulation.
        gray=(ThemeDialog.cycleBackgroundTint.getRed()+ThemeDialog.cycleBackgroundTint.getGreen()+ThemeDialog.cycleBackgroundTint.getBlue())/6;
        normalSources[1]=ThemeDialog.loadTintedImage("/Recursos/Diagrama/FondoAccion.png",new Color(gray,gray,gray,255), ThemeDialog.defaultCycleBackgroundTint);
        normalSources[2]=ThemeDialog.loadTintedImage("/Recursos/Diagrama/FondoLeer.png",new Color(gray,gray,gray,255), ThemeDialog.defaultCycleBackgroundTint);
        normalSources[3]=ThemeDialog.loadTintedImage("/Recursos/Diagrama/FondoImprimir.png",new Color(gray,gray,gray,255), ThemeDialog.defaultCycleBackgroundTint);
        normalSources[4]=ThemeDialog.loadTintedImage("/Recursos/Diagrama/FondoComparacion.png",new Color(gray,gray,gray,255), ThemeDialog.defaultCycleBackgroundTint);
        normalSources[5]=ThemeDialog.loadTintedImage("/Recursos/Diagrama/FondoCiclo.png",new Color(gray,gray,gray,255), ThemeDialog.defaultCycleBackgroundTint);
        gray=(ThemeDialog.flowBackgroundTint.getRed()+ThemeDialog.flowBackgroundTint.getGreen()+ThemeDialog.flowBackgroundTint.getBlue())/6;
        normalSources[6]=ThemeDialog.loadTintedImage("/Recursos/Diagrama/FondoFlujo.png",new Color(gray,gray,gray,255), ThemeDialog.defaultFlowBackgroundTint);
        normalSources[7]=ThemeDialog.loadTintedImage("/Recursos/Diagrama/FondoIrA.png",new Color(gray,gray,gray,255), ThemeDialog.defaultFlowBackgroundTint);
        gray=(ThemeDialog.actionTint.getRed()+ThemeDialog.actionTint.getGreen()+ThemeDialog.actionTint.getBlue())/6;
        normalSources[8]=ThemeDialog.loadTintedImage("/Recursos/Diagrama/Hacer.png",new Color(gray,gray,gray,255), ThemeDialog.defaultActionTint);

        // Every highlight backdrop uses the cycle highlight tint, whatever the block's group.
        highlightSources[0]=null;
        highlightSources[1]=ThemeDialog.loadTintedImage("/Recursos/Diagrama/ResalteFondoAccion.png",ThemeDialog.cycleHighlightTint,ThemeDialog.defaultCycleHighlightTint);
        highlightSources[2]=ThemeDialog.loadTintedImage("/Recursos/Diagrama/ResalteFondoLeer.png",ThemeDialog.cycleHighlightTint,ThemeDialog.defaultCycleHighlightTint);
        highlightSources[3]=ThemeDialog.loadTintedImage("/Recursos/Diagrama/ResalteFondoImprimir.png",ThemeDialog.cycleHighlightTint,ThemeDialog.defaultCycleHighlightTint);
        highlightSources[4]=ThemeDialog.loadTintedImage("/Recursos/Diagrama/ResalteFondoComparacion.png",ThemeDialog.cycleHighlightTint,ThemeDialog.defaultCycleHighlightTint);
        highlightSources[5]=ThemeDialog.loadTintedImage("/Recursos/Diagrama/ResalteFondoCiclo.png",ThemeDialog.cycleHighlightTint,ThemeDialog.defaultCycleHighlightTint);
        highlightSources[6]=ThemeDialog.loadTintedImage("/Recursos/Diagrama/ResalteFondoFlujo.png",ThemeDialog.cycleHighlightTint,ThemeDialog.defaultCycleHighlightTint);
        highlightSources[7]=ThemeDialog.loadTintedImage("/Recursos/Diagrama/ResalteFondoIrA.png",ThemeDialog.cycleHighlightTint,ThemeDialog.defaultCycleHighlightTint);
        highlightSources[8]=ThemeDialog.loadTintedImage("/Recursos/Diagrama/ResalteHacer.png",ThemeDialog.cycleHighlightTint,ThemeDialog.defaultCycleHighlightTint);

        // Fold-button images are loaded untinted.
        expandButtonIdle  =ThemeDialog.loadImage("/Recursos/Diagrama/BotonDesplegarTransparente.png");
        expandButtonHover =ThemeDialog.loadImage("/Recursos/Diagrama/BotonDesplegarResaltado.png");
        collapseButtonIdle=ThemeDialog.loadImage("/Recursos/Diagrama/BotonPlegarTransparente.png");
        collapseButtonHover=ThemeDialog.loadImage("/Recursos/Diagrama/BotonPlegarResaltado.png");
        // The scaled copies and the strokes are rebuilt from the new sources.
        loadScaledImages();

    }

    /**
     * Reads scale, so setScale must run first; strokes and images are rebuilt together.
     */
    public static void loadScaledImages(){
        // Stroke widths scale with the block: 6 pixels at scale 1.0 and 3 at 0.5; butt caps let
        // lines end exactly at the cell edges.
        thinStroke=new BasicStroke((float)(6.0*scale),BasicStroke.CAP_BUTT,BasicStroke.JOIN_ROUND);
        normalStroke=new BasicStroke((float)(6.0*scale),BasicStroke.CAP_BUTT,BasicStroke.JOIN_ROUND);
        thickStroke=new BasicStroke((float)(11.0*scale),BasicStroke.CAP_BUTT,BasicStroke.JOIN_ROUND);
        // Entry 0 stays null to match imageIndex 0, which no drawn block type uses.
        normalImages[0]=null;
        normalImages[1]=ThemeDialog.scaleImage(normalSources[1],scale);
        normalImages[2]=ThemeDialog.scaleImage(normalSources[2],scale);
        normalImages[3]=ThemeDialog.scaleImage(normalSources[3],scale);
        normalImages[4]=ThemeDialog.scaleImage(normalSources[4],scale);
        normalImages[5]=ThemeDialog.scaleImage(normalSources[5],scale);
        normalImages[6]=ThemeDialog.scaleImage(normalSources[6],scale);
        normalImages[7]=ThemeDialog.scaleImage(normalSources[7],scale);
        normalImages[8]=ThemeDialog.scaleImage(normalSources[8],scale);
        highlightImages[0]=null;
        highlightImages[1]=ThemeDialog.scaleImage(highlightSources[1],scale);
        highlightImages[2]=ThemeDialog.scaleImage(highlightSources[2],scale);
        highlightImages[3]=ThemeDialog.scaleImage(highlightSources[3],scale);
        highlightImages[4]=ThemeDialog.scaleImage(highlightSources[4],scale);
        highlightImages[5]=ThemeDialog.scaleImage(highlightSources[5],scale);
        highlightImages[6]=ThemeDialog.scaleImage(highlightSources[6],scale);
        highlightImages[7]=ThemeDialog.scaleImage(highlightSources[7],scale);
        highlightImages[8]=ThemeDialog.scaleImage(highlightSources[8],scale);
        expandImage      =ThemeDialog.scaleImage(expandButtonIdle,scale);
        expandHoverImage =ThemeDialog.scaleImage(expandButtonHover,scale);
        collapseImage    =ThemeDialog.scaleImage(collapseButtonIdle,scale);
        collapseHoverImage=ThemeDialog.scaleImage(collapseButtonHover,scale);
    }

    /**
     * drawText reads textColor, so this must run before images are rebuilt after a theme change;
     * light backgrounds get black text, dark ones white.
     */
    public static void updateTextColor(){
        if(ThemeDialog.isLightColor(ThemeDialog.cycleBackgroundTint)) textColor=Color.BLACK;
        else textColor=Color.WHITE;
    }

    /**
     * Sets the scale, clamped to 0.2..1.0, and updates the base block size;
     * returns false when the value had to be clamped.
     */
    public static boolean setScale(double newScale){
        // The value is stored first and clamped afterwards, so an out-of-range request still
        // leaves a valid scale.
        boolean result=true;
        scale=newScale;
        // Example: 1.5 gives 1.0 and false, 0.1 gives 0.2 and false, 0.5 is kept and returns true.
        if(newScale>1.0){ scale=1.0; result=false; }
        else if(scale<0.2){ scale=0.2; result=false; }
        // Base sizes are truncated: at scale 0.5 the cell is 52x37, at 0.2 it is 21x14. Existing
        // blocks keep their bounds until the next moveTo.
        baseWidth=(int)(105.0*scale);
        baseHeight=(int)(74.0*scale);
        return result;
    }

    /**
     * Paints the connection lines and the scaled image at an offset on another Graphics, without
     * the lit overlay, backdrops or fold button that paint adds.
     */
    public final void paintAt(Graphics g,int offsetX,int offsetY){
        Graphics2D g2=(Graphics2D)g;
        int radius;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Corner arcs use a radius of a quarter of the height: 18 pixels for a 74-pixel block.
        radius=getHeight()/4;
        // Only the low nibble counts for drawing, so junction blocks draw the same lines as their
        // plain sides.
        byte shape=(byte)(shapeCode&0x0f);
        g2.setStroke(thinStroke);
        g2.setColor(ThemeDialog.lineTint);
        // Lines run one pixel past the cell edge so they meet the neighbour's lines without a gap.
        // Two-sided corner shapes (0x09, 0x03, 0x0c, 0x06) stop short of the centre and join with
        // a quarter arc; 0x07 draws a T with two arcs.
        if(shape==0x0f){ g2.drawLine(offsetX-1,offsetY+getHeight()/2,offsetX+getWidth()+1,offsetY+getHeight()/2); g2.drawLine(offsetX+getWidth()/2,offsetY-1,offsetX+getWidth()/2,offsetY+getHeight()+1); }
        else if(shape==0x0d){ g2.drawLine(offsetX-1,offsetY+getHeight()/2,offsetX+getWidth()+1,offsetY+getHeight()/2); g2.drawLine(offsetX+getWidth()/2,offsetY-1,offsetX+getWidth()/2,offsetY+getHeight()/2); }
        else if(shape==0x0b){ g2.drawLine(offsetX-1,offsetY+getHeight()/2,offsetX+getWidth()/2,offsetY+getHeight()/2); g2.drawLine(offsetX+getWidth()/2,offsetY-1,offsetX+getWidth()/2,offsetY+getHeight()+1); }
        else if(shape==0x07){ g2.drawLine(offsetX-1,offsetY+getHeight()/2,offsetX+getWidth()/2-radius+1,offsetY+getHeight()/2); g2.drawLine(offsetX+getWidth()/2+radius-1,offsetY+getHeight()/2,offsetX+getWidth()+1,offsetY+getHeight()/2); g2.drawLine(offsetX+getWidth()/2,offsetY+getHeight()/2+radius-1,offsetX+getWidth()/2,offsetY+getHeight()+1); g2.drawArc(offsetX+getWidth()/2,offsetY+getHeight()/2,2*radius,2*radius,90,90); g2.drawArc(offsetX+getWidth()/2-2*radius,offsetY+getHeight()/2,2*radius,2*radius,0,90); }
        else if(shape==0x09){ g2.drawLine(offsetX-1,offsetY+getHeight()/2,offsetX+getWidth()/2-radius+1,offsetY+getHeight()/2); g2.drawLine(offsetX+getWidth()/2,offsetY-1,offsetX+getWidth()/2,offsetY+getHeight()/2-radius+1); g2.drawArc(offsetX+getWidth()/2-2*radius,offsetY+getHeight()/2-2*radius,2*radius,2*radius,270,90); }
        else if(shape==0x03){ g2.drawLine(offsetX-1,offsetY+getHeight()/2,offsetX+getWidth()/2-radius+1,offsetY+getHeight()/2); g2.drawLine(offsetX+getWidth()/2,offsetY+getHeight()/2+radius-1,offsetX+getWidth()/2,offsetY+getHeight()+1); g2.drawArc(offsetX+getWidth()/2-2*radius,offsetY+getHeight()/2,2*radius,2*radius,0,90); }
        else if(shape==0x0c){ g2.drawLine(offsetX+getWidth()/2+radius-1,offsetY+getHeight()/2,offsetX+getWidth()+1,offsetY+getHeight()/2); g2.drawLine(offsetX+getWidth()/2,offsetY-1,offsetX+getWidth()/2,offsetY+getHeight()/2-radius+1); g2.drawArc(offsetX+getWidth()/2,offsetY+getHeight()/2-2*radius,2*radius,2*radius,180,90); }
        else if(shape==0x06){ g2.drawLine(offsetX+getWidth()/2+radius-1,offsetY+getHeight()/2,offsetX+getWidth()+1,offsetY+getHeight()/2); g2.drawLine(offsetX+getWidth()/2,offsetY+getHeight()/2+radius-1,offsetX+getWidth()/2,offsetY+getHeight()+1); g2.drawArc(offsetX+getWidth()/2,offsetY+getHeight()/2,2*radius,2*radius,90,90); }
        else if(shape==0x05){ g2.drawLine(offsetX-1,offsetY+getHeight()/2,offsetX+getWidth()+1,offsetY+getHeight()/2); }
        else if(shape==0x0a){ g2.drawLine(offsetX+getWidth()/2,offsetY-1,offsetX+getWidth()/2,offsetY+getHeight()+1); }
        else if(shape==0x08){ g2.drawLine(offsetX+getWidth()/2,offsetY-1,offsetX+getWidth()/2,offsetY+getHeight()/2); }
        else if(shape==0x02){ g2.drawLine(offsetX+getWidth()/2,offsetY+getHeight()/2,offsetX+getWidth()/2,offsetY+getHeight()+1); }
        else if(shape==0x04){ g2.drawLine(offsetX+getWidth()/2,offsetY+getHeight()/2,offsetX+getWidth()+1,offsetY+getHeight()/2); }
        else if(shape==0x01){ g2.drawLine(offsetX-1,offsetY+getHeight()/2,offsetX+getWidth()/2,offsetY+getHeight()/2); }
        // Blocks without a buffer show only their lines.
        if(buffer!=null) g2.drawImage(scaledImage,offsetX,offsetY,null);
    }

    /**
     * Paints in three layers: base lines, the lit or pending overlay, then the block image and
     * fold button on top.
     */
    @Override
    public final void paint(Graphics g){
        Graphics2D g2=(Graphics2D)g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        // gap records the arc radius for curved shapes so a single lit side can stop before the
        // arc instead of covering it.
        int gap=0,radius=getHeight()/4;
        // Junction and fold bits above the low nibble are ignored for the line shape.
        byte shape=(byte)(shapeCode&0x0f);
        g2.setStroke(thinStroke);
        g2.setColor(ThemeDialog.lineTint);
        // The same line set as paintAt, drawn in component coordinates; the curved branches also
        // set gap.
        if(shape==0x0f){ g2.drawLine(-1,getHeight()/2,getWidth()+1,getHeight()/2); g2.drawLine(getWidth()/2,-1,getWidth()/2,getHeight()+1); }
        else if(shape==0x0d){ g2.drawLine(-1,getHeight()/2,getWidth()+1,getHeight()/2); g2.drawLine(getWidth()/2,-1,getWidth()/2,getHeight()/2); }
        else if(shape==0x0b){ g2.drawLine(-1,getHeight()/2,getWidth()/2,getHeight()/2); g2.drawLine(getWidth()/2,-1,getWidth()/2,getHeight()+1); }
        else if(shape==0x07){ g2.drawLine(-1,getHeight()/2,getWidth()/2-radius+1,getHeight()/2); g2.drawLine(getWidth()/2+radius-1,getHeight()/2,getWidth()+1,getHeight()/2); g2.drawLine(getWidth()/2,getHeight()/2+radius-1,getWidth()/2,getHeight()+1); g2.drawArc(getWidth()/2,getHeight()/2,2*radius,2*radius,90,90); g2.drawArc(getWidth()/2-2*radius,getHeight()/2,2*radius,2*radius,0,90); gap=radius; }
        else if(shape==0x09){ g2.drawLine(-1,getHeight()/2,getWidth()/2-radius+1,getHeight()/2); g2.drawLine(getWidth()/2,-1,getWidth()/2,getHeight()/2-radius+1); g2.drawArc(getWidth()/2-2*radius,getHeight()/2-2*radius,2*radius,2*radius,270,90); gap=radius; }
        else if(shape==0x03){ g2.drawLine(-1,getHeight()/2,getWidth()/2-radius+1,getHeight()/2); g2.drawLine(getWidth()/2,getHeight()/2+radius-1,getWidth()/2,getHeight()+1); g2.drawArc(getWidth()/2-2*radius,getHeight()/2,2*radius,2*radius,0,90); gap=radius; }
        else if(shape==0x0c){ g2.drawLine(getWidth()/2+radius-1,getHeight()/2,getWidth()+1,getHeight()/2); g2.drawLine(getWidth()/2,-1,getWidth()/2,getHeight()/2-radius+1); g2.drawArc(getWidth()/2,getHeight()/2-2*radius,2*radius,2*radius,180,90); gap=radius; }
        else if(shape==0x06){ g2.drawLine(getWidth()/2+radius-1,getHeight()/2,getWidth()+1,getHeight()/2); g2.drawLine(getWidth()/2,getHeight()/2+radius-1,getWidth()/2,getHeight()+1); g2.drawArc(getWidth()/2,getHeight()/2,2*radius,2*radius,90,90); gap=radius; }
        else if(shape==0x05){ g2.drawLine(-1,getHeight()/2,getWidth()+1,getHeight()/2); }
        else if(shape==0x0a){ g2.drawLine(getWidth()/2,-1,getWidth()/2,getHeight()+1); }
        else if(shape==0x08){ g2.drawLine(getWidth()/2,-1,getWidth()/2,getHeight()/2); }
        else if(shape==0x02){ g2.drawLine(getWidth()/2,getHeight()/2,getWidth()/2,getHeight()+1); }
        else if(shape==0x04){ g2.drawLine(getWidth()/2,getHeight()/2,getWidth()+1,getHeight()/2); }
        else if(shape==0x01){ g2.drawLine(-1,getHeight()/2,getWidth()/2,getHeight()/2); }
        // active holds the sides to draw over the base lines in the overlay colour.
        byte active;
        // Highlight mode inverts pendingWires: pending 0x05 (left and right) gives an overlay on
        // top and bottom, 0x0a.
        if(highlighted){
            active=(byte)((pendingWires&0x0f)^0x0f);
            g2.setStroke(thickStroke);
            g2.setColor(ThemeDialog.curveTint);

        } else {
            // Normal mode shows the hover-lit sides; masking with 0x0f drops the fold-button bits.
            active=(byte)(wires&0x0f);
            g2.setStroke(normalStroke);
            g2.setColor(ThemeDialog.arrowTint);
        }
        byte lit;
        // Masking with the shape keeps the overlay to sides that have a base line. For a single
        // lit side on a curved shape, gap shortens the line: on shape 0x09 with only the left lit,
        // the line ends at width/2 minus the radius.
        if((lit=(byte)(active&(byte)(shapeCode&0xf)))==0x0f){ g2.drawLine(-1,getHeight()/2,getWidth()+1,getHeight()/2); g2.drawLine(getWidth()/2,-1,getWidth()/2,getHeight()+1); }
        else if(lit==0x0d){ g2.drawLine(-1,getHeight()/2,getWidth()+1,getHeight()/2); g2.drawLine(getWidth()/2,-1,getWidth()/2,getHeight()/2); }
        else if(lit==0x0b){ g2.drawLine(-1,getHeight()/2,getWidth()/2,getHeight()/2); g2.drawLine(getWidth()/2,-1,getWidth()/2,getHeight()+1); }
        else if(lit==0x07){ g2.drawLine(-1,getHeight()/2,getWidth()/2-radius+1,getHeight()/2); g2.drawLine(getWidth()/2+radius-1,getHeight()/2,getWidth()+1,getHeight()/2); g2.drawLine(getWidth()/2,getHeight()/2+radius-1,getWidth()/2,getHeight()+1); g2.drawArc(getWidth()/2,getHeight()/2,2*radius,2*radius,90,90); g2.drawArc(getWidth()/2-2*radius,getHeight()/2,2*radius,2*radius,0,90); }
        else if(lit==0x09){ g2.drawLine(-1,getHeight()/2,getWidth()/2-radius+1,getHeight()/2); g2.drawLine(getWidth()/2,-1,getWidth()/2,getHeight()/2-radius+1); g2.drawArc(getWidth()/2-2*radius,getHeight()/2-2*radius,2*radius,2*radius,270,90); }
        else if(lit==0x03){ g2.drawLine(-1,getHeight()/2,getWidth()/2-radius+1,getHeight()/2); g2.drawLine(getWidth()/2,getHeight()/2+radius-1,getWidth()/2,getHeight()+1); g2.drawArc(getWidth()/2-2*radius,getHeight()/2,2*radius,2*radius,0,90); }
        else if(lit==0x0c){ g2.drawLine(getWidth()/2+radius-1,getHeight()/2,getWidth()+1,getHeight()/2); g2.drawLine(getWidth()/2,-1,getWidth()/2,getHeight()/2-radius+1); g2.drawArc(getWidth()/2,getHeight()/2-2*radius,2*radius,2*radius,180,90); }
        else if(lit==0x06){ g2.drawLine(getWidth()/2+radius-1,getHeight()/2,getWidth()+1,getHeight()/2); g2.drawLine(getWidth()/2,getHeight()/2+radius-1,getWidth()/2,getHeight()+1); g2.drawArc(getWidth()/2,getHeight()/2,2*radius,2*radius,90,90); }
        else if(lit==0x05){ g2.drawLine(-1,getHeight()/2,getWidth()+1,getHeight()/2); }
        else if(lit==0x0a){ g2.drawLine(getWidth()/2,-1,getWidth()/2,getHeight()+1); }
        else if(lit==0x08){ g2.drawLine(getWidth()/2,-1,getWidth()/2,getHeight()/2-gap); }
        else if(lit==0x02){ g2.drawLine(getWidth()/2,getHeight()/2+gap,getWidth()/2,getHeight()+1); }
        else if(lit==0x04){ g2.drawLine(getWidth()/2+gap,getHeight()/2,getWidth()+1,getHeight()/2); }
        else if(lit==0x01){ g2.drawLine(-1,getHeight()/2,getWidth()/2-gap,getHeight()/2); }
        // Blocks without a buffer, such as junctions, skip the image layers.
        if(buffer!=null){
            // Without a simulation, the highlight backdrop is drawn for blocks inside
            // selectionStart..selectionEnd. During a simulation, only blocks marked in shownMarks whose
            // index equals shownCallPc get the full image; any marked block qualifies when
            // shownCallPc is -1. The rest get the gray copy. Blocks at 980 or above show their
            // image only while pendingWires is 0.
            if(index<980){
	            // Game.instance being null means no simulation is running, so the plain image is
	            // shown, with the highlight backdrop first for blocks inside the selection range.
	            if(Game.instance==null){
	                if(index>=selectionStart && index<=selectionEnd) g2.drawImage(highlightImages[imageIndex], 0, 0, null);
	                g2.drawImage(scaledImage,0,0,null);
	            } else {
	                // During a simulation the full image is reserved for marked blocks at the
	                // current call position, or every marked block when shownCallPc is -1.
	                if(Game.shownMarks[index]&&(index==Game.shownCallPc||Game.shownCallPc==-1)){
	                    if(index>=selectionStart && index<=selectionEnd) g2.drawImage(highlightImages[imageIndex], 0, 0, null);
	                    g2.drawImage(scaledImage,0,0,null);
	                } else {
	                    g2.drawImage(normalImages[imageIndex], 0, 0, null);
	                }
	            }
            } else {
            	// Blocks at 980 or above show their image only while no side is pending.
            	if(pendingWires==0) g2.drawImage(scaledImage,0,0,null);
            }
        }
        // The fold button is drawn at x 0, y 42*scale rounded; scale 0.3 gives 12.6, drawn at 13.
        // This matches the hit area in mouseMoved. The expand image is used when the collapsedBlocks
        // flag is set and the collapse image otherwise. Hover images need wires bit 0x40. The idle
        // collapse image needs bit 0x80, so it shows only under the pointer.
        if(hasCollapseZone){
            if(ProgramCanvas.collapsedBlocks[ProgramCanvas.currentProgram][index]){
                if((wires&0x40)!=0){ g2.drawImage(expandHoverImage,0,(int)(42.0*scale+0.5),null); }
                else{ g2.drawImage(expandImage,0,(int)(42.0*scale+0.5),null); }
            } else if((wires&0x40)!=0){ g2.drawImage(collapseHoverImage,0,(int)(42.0*scale+0.5),null); }
            else if((wires&(0xff<<7))!=0){ g2.drawImage(collapseImage,0,(int)(42.0*scale+0.5),null); }
        }
    }

    /**
     * Dragging is ignored; hover state comes from mouseMoved alone.
     */
    @Override
    public final void mouseDragged(MouseEvent e){}

    /**
     * Recomputes which sides are lit from the pointer position on each move, clearing what the
     * previous move lit, and sets hoveredIndex to the block the pointer's position refers to.
     */
    @Override
    public final void mouseMoved(MouseEvent e){
        // Blocks at index 980 or above never react to hover.
        if(index>=980) return;
        if(hasCollapseZone){
            // The fold-button hit area is the lower-left part of the cell: at scale 0.5, x below
            // 16 and y at 21 or more.
            if(e.getX()<32.0*scale&&e.getY()>=42.0*scale){
                // propagating is set on this block while it calls its neighbours, so if this block
                // is a junction a propagation that comes back through neighbouring junctions stops
                // here.
                propagating=true;
                if(bottomNeighbor!=null&&(wires&0x02)!=0) bottomNeighbor.propagateState((byte)0x08,false);
                if(topNeighbor!=null&&(wires&0x08)!=0) topNeighbor.propagateState((byte)0x02,false);
                propagating=false;
                // Over the button only the hover bit remains, so all lit sides on this block go
                // out and paint picks the hover image.
                wires=0x40;
                hoveredIndex=index;
                repaint();
                return;
            }
            // The cast keeps only bit 0x80, which makes paint show the idle collapse image while
            // the pointer is elsewhere on the block.
            wires=(byte)(0xff<<7);
        } else wires=0;

        // In these tool modes the pointer only sets the hovered block; no sides are lit.
        if(EditorLayout.selectedToolMode==0||EditorLayout.selectedToolMode==-125||EditorLayout.selectedToolMode==-126||EditorLayout.selectedToolMode==-121){
            hoveredIndex=index;
            repaint();
            return;
        }
        // A junction lights all its sides and passes the state through every neighbour.
        if((shapeCode&0x20)!=0){
            propagateState((byte)0x0f,true);
            hoveredIndex=index;
        } else {
            // With only a top neighbour, the top side and the neighbour's bottom light up and the
            // hover stays on this block.
            if(topNeighbor!=null&&bottomNeighbor==null){
                wires|=0x08;
                propagating=true;
                topNeighbor.propagateState((byte)0x02,true);
                propagating=false;
                hoveredIndex=index;
            } else if(topNeighbor==null&&bottomNeighbor!=null){
                // With only a bottom neighbour, the link below lights up and hoveredIndex names
                // the bottom neighbour instead of this block.
                wires|=0x02;
                propagating=true;
                bottomNeighbor.propagateState((byte)0x08,true);
                propagating=false;
                hoveredIndex=bottomNeighbor.index;
            } else if(topNeighbor!=null&&bottomNeighbor!=null){
                // With both neighbours the half under the pointer chooses: on a 74-pixel block y
                // 30 lights the upward link and clears the downward one, y 40 does the reverse.
                propagating=true;
                if(e.getY()<getHeight()/2){
                    wires|=0x08;
                    topNeighbor.propagateState((byte)0x02,true);
                    bottomNeighbor.propagateState((byte)0x08,false);
                    hoveredIndex=index;
                } else {
                    wires|=0x02;
                    bottomNeighbor.propagateState((byte)0x08,true);
                    topNeighbor.propagateState((byte)0x02,false);
                    hoveredIndex=bottomNeighbor.index;
                }
                propagating=false;
            }
        }
        // A block with neither a top nor a bottom neighbour lights nothing and leaves hoveredIndex
        // unchanged, but is still repainted.
        repaint();
    }

    /**
     * Clicks and presses are not handled by this component.
     */
    @Override
    public final void mouseClicked(MouseEvent e){}
    @Override
    public final void mousePressed(MouseEvent e){}
    @Override
    public final void mouseReleased(MouseEvent e){}
    @Override
    public final void mouseEntered(MouseEvent e){}

    /**
     * Leaving the block removes every lit side, here and on the facing side of each neighbour.
     */
    @Override
    public final void mouseExited(MouseEvent e){
        // Setting wires to 0 also clears the fold-button bits, so no button image stays visible
        // after the pointer leaves.
        wires=0;
        // Held on this block while the neighbours are cleared, so a junction loop returning here
        // stops.
        propagating=true;
        if(topNeighbor!=null) topNeighbor.propagateState((byte)0x02,false);
        if(rightNeighbor!=null) rightNeighbor.propagateState((byte)0x01,false);
        if(bottomNeighbor!=null) bottomNeighbor.propagateState((byte)0x08,false);
        if(leftNeighbor!=null) leftNeighbor.propagateState((byte)0x04,false);
        propagating=false;
        // 980 is the value meaning that no block is hovered.
        hoveredIndex=980;
        repaint();
    }
}
