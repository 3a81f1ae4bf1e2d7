/*
 * Runs a robot's byte-coded program on its own thread while moving the robot it drives. run()
 * records label positions in one walk from byte 2, then loops: it decides from the block stack
 * whether the instruction at programCounter[0] is active, integrates physics at most every 10 ms,
 * dispatches on the opcode and moves the counter with step or a jump. Openers push a state and
 * their own PC; END, UNTIL, CONTINUE and BREAK read or rewrite those entries. Errors park the
 * thread in blinkError and the program end in waitForRestart, which leave only through an
 * interrupt that run catches.
 */
package app.robot;

import java.awt.Color;
import java.util.Iterator;
import app.dialogs2.FormulaDialog;
import valneLor.EditorLayout;
import valneLor.ProgramCanvas;

/**
 * Each runner holds all interpreter state for the RobotView passed in. The program bytes are read
 * through codeAt, while the code buffer here is only the scratch copy used by opcode 92.
 */
public final class ProgramRunner extends Thread {
    /**
     * Compared by identity with this.robot: only the matching runner sets SimulationClock.turbo to
     * true at start-up, adds to SimulationClock.elapsed in updatePhysics and sets
     * SimulationClock.disabled to false in waitForRestart.
     */
    public static RobotView mainRobot;
    private RobotView robot;
    /**
     * Held in a one-element array so that step can advance a counter passed by reference.
     * programCounter[0] indexes the program bytes read through codeAt, starts at 2, and the main
     * loop ends once it reaches 980.
     */
    private int[] programCounter = new int[1];
    /**
     * Slot n holds the position of the last label opcode 50 + n found by the start-up scan. Jump
     * opcodes 61 to 70 read slots 0 to 9, so opcode 63 jumps to the position of label 52. Slots
     * for labels that never appear keep Java's default of 0.
     */
    private int[] labels = new int[10];
    /**
     * Scratch buffer for opcode 92: the expression is copied in from the program and reduced in
     * place by executeArithmetic, validateBlocks and shiftCode, so the program bytes themselves
     * are never written.
     */
    private byte[] code;
    /**
     * One state byte per open block: 1 and 2 are an IF whose body runs or is skipped, 3 is a
     * running WHILE, 4 a running FOR, 5 a loop that is ending or skipped, 6 a DO, 7 a DO after
     * CONTINUE and 8 a DO after BREAK. States 2, 5, 7 and 8 make the instructions under them
     * inactive, with 7 excepting its own UNTIL.
     */
    private byte[] blockStack = new byte[40];
    /**
     * Parallel to blockStack: the position of the instruction that opened each entry. END and
     * UNTIL jump back to it, and FOR compares it with its own position to tell a repeat visit from
     * a first one.
     */
    private int[] stackPositions = new int[40];
    /**
     * Number of open entries in blockStack and stackPositions; pushBlock refuses to go past 40,
     * the length of both arrays.
     */
    private byte depth;
    /**
     * Program variables. readValue maps sources 0 to 49 onto these slots, and any arithmetic
     * stored here wraps to 16 bits because the slots are short.
     */
    public short[] registers = new short[50];
    /**
     * Position of the instruction now waiting in pauseFor or on an input or print dialog, and -1
     * otherwise; reset sets it back to -1.
     */
    public int callPc;
    /**
     * Real time at which the program started or last ran opcode 25; readValue for source -53
     * measures from it.
     */
    private long startTime;
    private long elapsed;
    /**
     * Static, so one flag serves every runner: it is set while a runner draws its pen segment, and
     * a runner that finds it set skips both the drawing and the lastX/lastY update for that
     * physics step.
     */
    private static boolean drawing = false;
    /**
     * Previous pen point in canvas pixels, a third of world coordinates. A value of -1 means there
     * is no point yet, so the next physics step records a point without drawing a line.
     */
    public int lastX;
    public int lastY;

    /**
     * Sizes the scratch buffer to FormulaDialog.maxSlots and clears the robot's marks through
     * reset, so the robot's mark arrays must already exist when a runner is built.
     */
    public ProgramRunner(RobotView robot) {
        this.robot = robot;
        this.code = new byte[FormulaDialog.maxSlots];
        this.reset();
    }

    private static void clearFlags(boolean[] flags) {
        for (int i = 0; i < flags.length; i++) {
            flags[i] = false;
        }
    }

    /**
     * Clears the waiting position here and in Game, and every flag in the robot's newMarks and
     * passMarks and in Game.shownMarks. pauseFor and a confirmed dialog call it once their wait is
     * over.
     */
    private void reset() {
        this.callPc = -1;
        Game.shownCallPc = -1;
        clearFlags(this.robot.newMarks);
        clearFlags(this.robot.passMarks);
        clearFlags(Game.shownMarks);
    }

    /**
     * All program reads go through here. A robot with its own program runs that copy; otherwise the
     * current canvas program runs.
     */
    private byte codeAt(int position) {
        return this.robot.program != null ? this.robot.program[position] : ProgramCanvas.opcodes[ProgramCanvas.currentProgram][position];
    }

    /**
     * Replaces whatever the channel had queued with one note and blocks the interpreter for the
     * note's length. Unlike pauseFor, it does not integrate physics during the sleep.
     */
    private void playNote(int frequency, int durationMs) throws InterruptedException {
        SoundPlayer.stopChannel(this.robot.soundChannel);
        SoundPlayer.queueSample(frequency, durationMs, this.robot.soundChannel);
        SoundPlayer.play(this.robot.soundChannel);
        sleep(durationMs);
    }

    /**
     * Waits durationMs of program time while physics keeps running. Each 10 ms real slice
     * integrates 10 ms of motion and uses up 10 × stepSize ms of the wait. At stepSize 1 a 1000 ms
     * wait runs 99 slices until 10 ms remain, then a final 10 ms slice. At stepSize 2 it runs 50
     * slices, leaving 0, so it takes about half a second of real time.
     */
    private void pauseFor(long durationMs) throws InterruptedException {
        // Shows which instruction is waiting; the reset at the end of the method clears it again.
        this.callPc = this.programCounter[0];
        // A negative time, as a register below zero gives, waits nothing.
        double remaining = Math.max(0L, durationMs);

        while (remaining > 10.0) {
            this.updatePhysics(10.0);
            sleep(10L);
            remaining -= 10.0 * SimulationClock.stepSize;
        }

        // This mark lasts only for the final slice, because the reset that follows clears every
        // passMark.
        this.robot.passMarks[this.programCounter[0]] = true;
        // The leftover program time is turned back into real milliseconds by dividing by stepSize,
        // the unit that both updatePhysics and sleep take.
        this.updatePhysics(remaining / SimulationClock.stepSize);
        sleep((long) (remaining / SimulationClock.stepSize));
        this.reset();
    }

    /**
     * Stops the robot and flashes a light forever. The loop has no exit, so the method leaves only
     * through the InterruptedException that sleep throws when the thread is interrupted. That
     * exception passes up through every caller to run's catch, so statements written after a
     * blinkError call are never reached.
     */
    public final void blinkError() throws InterruptedException {
        this.robot.signalState = 0;
        this.robot.velocityX = 0.0;
        this.robot.velocityY = 0.0;

        // Laço infinito: o robô fica parado piscando a luz até a thread ser interrompida
        while (true) {
            this.robot.lightFlags = 2;   // liga
            sleep(1000L);
            this.robot.lightFlags = 0;   // desliga
            sleep(1000L);
        }
    }

    /**
     * Records the state together with the current position, so callers push before step moves the
     * counter. Pushing a forty-first entry is an error.
     */
    private void pushBlock(byte value) throws InterruptedException {
        if (this.depth >= 40) {
            this.blinkError();
        }

        this.blockStack[this.depth] = value;
        this.stackPositions[this.depth] = this.programCounter[0];
        this.depth++;
    }

    // Avança o contador pelo tamanho da instrução atual; um tamanho desconhecido leva ao fim (980)
    private void step(int[] counter) {
        // Finds the length of the instruction at counter[0] from its opcode and, for opcodes 2 and
        // 92, from its operand bytes. run uses it in the label scan, to pass over inactive
        // instructions and to advance after executing, so an opcode without a size here stops both
        // walks at that point.
        int position = counter[0];
        int delta;
        switch (codeAt(position)) {
            case -123:
                delta = 2;
                break;
            case -122:
                delta = 1;
                break;
            case -120:
                delta = 2;
                break;
            case 1:
                delta = 3;
                break;
            case 2: {
                // This matches the note count that opcode 2 uses in run: bits 0 to 5, plus bit 7
                // moved to bit 6, while bit 6 itself is the loop flag. Byte 0x85 gives 5 | 64 = 69
                // notes and a length of 2 + 207 = 209 bytes; byte 0x05 gives 5 notes and 17 bytes.
                int noteCount = this.codeAt(position + 1) & 0x3F;
                if ((this.codeAt(position + 1) & 0x80) != 0) {
                    noteCount |= 0x40;
                }

                // A count above 120 gets size 0, which the end of step turns into the 980 end
                // marker.
                if (noteCount <= 120) {
                    delta = 2 + 3 * noteCount;
                } else {
                    delta = 0;
                }
                break;
            }
            case 3:
                delta = 4;
                break;
            case 4:
                delta = 3;
                break;
            case 5:
                delta = 7;
                break;
            case 6:
            case 12:
            case 19:
                delta = 6;
                break;
            case 7:
            case 13:
            case 20:
                delta = 2;
                break;
            case 8:
            case 14:
            case 21:
                delta = 2;
                break;
            case 9:
            case 15:
            case 22:
                delta = 1;
                break;
            case 10:
                delta = 1;
                break;
            case 11:
                delta = 1;
                break;
            case 16:
                delta = 9;
                break;
            case 17:
                delta = 1;
                break;
            case 18:
                delta = 1;
                break;
            case 23:
                delta = 1;
                break;
            case 24:
                delta = 1;
                break;
            case 25:
                delta = 1;
                break;
            case 90:
                delta = 2;
                break;
            case 91:
                delta = 3;
                break;
            // Opcode 92 carries its own length in bits 0 to 5 of its second operand byte, counted
            // from the byte after the opcode, so the total size is that length plus one: a length
            // of 10 gives 11 bytes.
            case 92:
                delta = (this.codeAt(position + 2) & 0x3F) + 1;
                break;
            case 110:
                delta = 5;
                break;
            default:
                // Label opcodes 50 to 59 and jumps 60 to 71 are one byte each; jump 91 has two
                // address bytes and is sized above.
                if (codeAt(position) >= 50 && codeAt(position) <= 59) {
                    delta = 1;
                    break;
                }
                if (codeAt(position) >= 60 && codeAt(position) <= 71) {
                    delta = 1;
                    break;
                }
                delta = 0;
                break;
        }

        if (delta == 0) {
            // 980 is the bound that both loops in run test, so an unknown opcode ends the label
            // scan and makes the main loop fall through to the error after it.
            counter[0] = 980;
        } else {
            counter[0] += delta;
        }
    }

    /**
     * Operand source: 0–49 are registers, -56 the panel brightness, -55 robot.battery and -53 the
     * timer; anything else is an error.
     */
    public final short readValue(byte source) throws InterruptedException {
        // Source bytes come straight from program operands, so any byte outside the listed values,
        // including 50 to 127, goes to blinkError rather than to an out-of-range read.
        if (source >= 0 && source < 50) {
            return this.registers[source];
        } else if (source == -56) {
            return Game.instance.brightness;
        } else if (source == -55) {
            return (short) this.robot.battery;
        } else if (source == -53) {
            // Program time since startTime is real milliseconds times stepSize, so 2500 ms of real
            // time at stepSize 2 reads 5000. The cap of 30000 keeps the value below 32767, the
            // largest short.
            this.elapsed = (long) ((System.currentTimeMillis() - this.startTime) * SimulationClock.stepSize);
            if (this.elapsed > 30000L) {
                this.elapsed = 30000L;
            }

            return (short) this.elapsed;
        } else {
            // blinkError does not return normally, so the return 0 is never reached.
            this.blinkError();
            return 0;
        }
    }

    /**
     * Deletes count bytes at start by moving everything after them to the left; the last count
     * bytes of the buffer keep their old values. With start 5 and count 2, code[7] is copied into
     * code[5], code[8] into code[6], and so on.
     */
    private void shiftCode(int start, int count) {
        for (int i = start; i < FormulaDialog.maxSlots - count; i++) {
            this.code[i] = this.code[i + count];
        }

    }

    // Aplica um operador entre dois operandos do buffer e o compacta; retorna quantos bytes foram removidos
    private int executeArithmetic(int start) throws InterruptedException {
        // Buffer layout shared with validateBlocks: each operand is preceded by a byte whose bits
        // 4 and 5 say whether the operand is a one-byte readValue source (nonzero) or a two-byte
        // constant (zero), and whose other bits, masked with 0xCF, are the operator that joins it
        // to the operand before. This method folds the operand at start with the one after it into
        // a constant at start and start + 1, and returns how many bytes the buffer shrank by.
        int next;
        short left;
        if ((this.code[start - 1] & 48) != 0) {
            left = this.readValue(this.code[start]);
            next = start + 2;
        } else {
            left = EditorLayout.combineBytes(this.code[start], this.code[start + 1]);
            next = start + 3;
        }

        // The byte between the two operands carries both the operator and the right operand's mode
        // bits.
        byte operator = (byte) (this.code[next - 1] & 0xCF);
        short right;
        if ((this.code[next - 1] & 48) != 0) {
            right = this.readValue(this.code[next]);
        } else {
            right = EditorLayout.combineBytes(this.code[next], this.code[next + 1]);
            next++;
        }

        // Compound assignments on a short narrow the result, so results wrap: 30000 + 10000 stores
        // -25536.
        switch (operator) {
            case 1:
                left += right;
                break;
            case 2:
                left -= right;
                break;
            case 3:
                left *= right;
                break;
            case 4:
                // A zero right operand is a program error, signalled like any other.
                if (right == 0) {
                    this.blinkError();
                }
                left /= right;
                break;
            case 5:
                if (right == 0) {
                    this.blinkError();
                }
                left %= right;
                break;
            case 6:
                left >>>= right;
                break;
            case 7:
                left <<= right;
                break;
            case 8:
                left &= right;
                break;
            case 9:
                left |= right;
                break;
            case 10:
                left ^= right;
                break;
            default:
                this.blinkError();
        }

        // The result is written high byte first as a constant. Clearing the mode bits in the byte
        // before it keeps that byte's operator but marks the operand as two bytes long.
        this.code[start] = (byte) (left >> 8);
        this.code[start + 1] = (byte) left;
        this.code[start - 1] &= 0xCF;
        // The separating operator and the right operand are removed. Constant 5, operator 1 and
        // constant 3 occupy start to start + 4; next ends at start + 4, three bytes are removed
        // and constant 8 is left at start. With two one-byte sources, the result overwrites the
        // operator byte and only one byte is removed.
        this.shiftCode(start + 2, next - start - 1);
        return next - start - 1;
    }

    // Reduz a expressão por precedência: deslocamentos e bit-a-bit, depois * / %, depois + -
    private boolean validateBlocks(int start, int end) throws InterruptedException {
        // start is the first operand and end is the last byte of the sub-expression. Each of the
        // three passes walks from operand to operand; when the operator after the current operand
        // belongs to that pass, it folds the pair and looks at the same position again, so 2 * 3 *
        // 4 folds left to right into 24. With 2 + 3 * 4, the second pass turns 3 * 4 into 12 and
        // the third pass gives 14.
        int pos = start;

        int next;
        while (true) {
            // Walking past end means the operands and operators do not line up; the same holds for
            // a two-byte constant that would start on end, which is checked below.
            if (pos > end) {
                this.blinkError();
            }

            if ((this.code[pos - 1] & 0x30) != 0) {
                next = pos + 2;
            } else {
                if (pos == end) {
                    this.blinkError();
                }

                next = pos + 3;
            }

            // The current operand finishes exactly at end, so nothing is left to fold at this
            // level.
            if (next - 2 == end) {
                break;
            }

            // An operator as the final byte has no right operand.
            if (next - 1 == end) {
                this.blinkError();
            }

            switch (this.code[next - 1] & 0xCF) {
                case 6: case 7: case 8: case 9: case 10:
                    // end moves left by the number of bytes removed, and pos stays in place so the
                    // new constant can meet the next operator.
                    end -= this.executeArithmetic(pos);
                    continue;
                default:
                    pos = next;
            }
        }

        // Second pass: multiplication, division and remainder, over what the first pass left.
        pos = start;

        while (true) {
            if (pos > end) {
                this.blinkError();
            }

            if ((this.code[pos - 1] & 0x30) != 0) {
                next = pos + 2;
            } else {
                if (pos == end) {
                    this.blinkError();
                }

                next = pos + 3;
            }

            if (next - 2 == end) {
                break;
            }

            if (next - 1 == end) {
                this.blinkError();
            }

            switch (this.code[next - 1] & 0xCF) {
                case 3: case 4: case 5:
                    end -= this.executeArithmetic(pos);
                    continue;
                default:
                    pos = next;
            }
        }

        // Third pass: addition and subtraction. It returns true when the walk reaches the last
        // operand; every failure goes to blinkError instead.
        pos = start;

        while (true) {
            if (pos > end) {
                this.blinkError();
            }

            if ((this.code[pos - 1] & 0x30) != 0) {
                next = pos + 2;
            } else {
                if (pos == end) {
                    this.blinkError();
                }

                next = pos + 3;
            }

            if (next - 2 == end) {
                return true;
            }

            if (next - 1 == end) {
                this.blinkError();
            }

            switch (this.code[next - 1] & 0xCF) {
                case 1: case 2:
                    end -= this.executeArithmetic(pos);
                    continue;
                default:
                    pos = next;
            }
        }
    }

    /**
     * Decodes a six-byte comparison: the first operand is at +1 and the second at +4. Each is a
     * two-byte constant or a one-byte readValue source, chosen by bits 6–7 and bits 4–5 of the
     * flags byte at +3, whose low four bits pick comparison 0 to 5. Both values are compared as
     * signed 16-bit numbers.
     */
    private boolean evalCondition() throws InterruptedException {
        short a = 0;
        short b = 0;
        byte operator = (byte) (this.codeAt(this.programCounter[0] + 3) & 15);
        byte mode;
        // The byte is sign-extended before the shift, so a flags byte with bit 7 set gives a
        // negative mode and takes the error branch. Only 00 and 01 in bits 6–7 are accepted, and
        // 01 reads a source.
        if ((mode = (byte) (this.codeAt(this.programCounter[0] + 3) >>> 6)) == 0) {
            a = EditorLayout.combineBytes(this.codeAt(this.programCounter[0] + 1), this.codeAt(this.programCounter[0] + 2));
        } else if (mode == 1) {
            a = this.readValue(this.codeAt(this.programCounter[0] + 1));
        } else {
            this.blinkError();
        }

        // This mode is masked to two bits, so 2 or 3 in bits 4–5 is the error case.
        if ((mode = (byte) (this.codeAt(this.programCounter[0] + 3) >>> 4 & 3)) == 0) {
            b = EditorLayout.combineBytes(this.codeAt(this.programCounter[0] + 4), this.codeAt(this.programCounter[0] + 5));
        } else if (mode == 1) {
            b = this.readValue(this.codeAt(this.programCounter[0] + 4));
        } else {
            this.blinkError();
        }

        switch (operator) {
            case 0:
                return a == b;
            case 1:
                return a != b;
            case 2:
                return a > b;
            case 3:
                return a < b;
            case 4:
                return a >= b;
            case 5:
                return a <= b;
            default:
                this.blinkError();
                return false;
        }
    }

    /**
     * Samples four canvas points at fixed offsets from the robot, at heading angles -0.73,
     * -0.068642, +0.068642 and +0.73 radians. It sets bits 8, 4, 2 and 1 in that order wherever
     * the pixel's lowest eight bits are below 128. The mask byte at +1 then decides the result:
     * its high nibble is ANDed with those bits and its low nibble XORed in, and the test passes
     * only when all four bits come out set.
     */
    private boolean senseLine() {
        byte result = 0;
        double leftX = Math.sin(this.robot.heading - 0.73) * 241.70250000000001;
        double leftY = Math.cos(this.robot.heading - 0.73) * 241.70250000000001;

        int color;
        try {
            // World coordinates are divided by 3 to index the canvas image. At heading 0 the sine
            // term is 0 and the cosine term is subtracted, so heading 0 samples toward smaller y.
            color = this.robot.world.canvasImage.getRGB((int) ((this.robot.posX + leftX) / 3.0), (int) ((this.robot.posY - leftY) / 3.0));
        } catch (ArrayIndexOutOfBoundsException e) {
            // A point off the image counts as colour 0, and therefore as dark.
            color = 0;
        }

        if ((color & 255) < 128) {
            result = 8;
        }

        double frontLeftX = Math.sin(this.robot.heading - 0.068642) * 279.4168;
        double frontLeftY = Math.cos(this.robot.heading - 0.068642) * 279.4168;

        try {
            color = this.robot.world.canvasImage.getRGB((int) ((this.robot.posX + frontLeftX) / 3.0), (int) ((this.robot.posY - frontLeftY) / 3.0));
        } catch (ArrayIndexOutOfBoundsException e) {
            color = 0;
        }

        if ((color & 255) < 128) {
            result = (byte) (result | 4);
        }

        double frontRightX = Math.sin(this.robot.heading + 0.068642) * 279.4168;
        double frontRightY = Math.cos(this.robot.heading + 0.068642) * 279.4168;

        try {
            color = this.robot.world.canvasImage.getRGB((int) ((this.robot.posX + frontRightX) / 3.0), (int) ((this.robot.posY - frontRightY) / 3.0));
        } catch (ArrayIndexOutOfBoundsException e) {
            color = 0;
        }

        if ((color & 255) < 128) {
            result = (byte) (result | 2);
        }

        double rightX = Math.sin(this.robot.heading + 0.73) * 241.70250000000001;
        double rightY = Math.cos(this.robot.heading + 0.73) * 241.70250000000001;

        try {
            color = this.robot.world.canvasImage.getRGB((int) ((this.robot.posX + rightX) / 3.0), (int) ((this.robot.posY - rightY) / 3.0));
        } catch (ArrayIndexOutOfBoundsException e) {
            color = 0;
        }

        if ((color & 255) < 128) {
            result = (byte) (result | 1);
        }

        // & binds tighter than ^, so this is (bits & high nibble) ^ low nibble. Byte 0xF0 passes
        // only when all four points are dark, 0x0F always passes, and 0x4B passes exactly when the
        // bit-4 point is dark, since 4 ^ 0xB is 15.
        byte masked = (byte) (result & this.codeAt(this.programCounter[0] + 1) >>> 4 ^ this.codeAt(this.programCounter[0] + 1) & 15);
        return (masked & 15) == 15;
    }

    /**
     * True when (x, y) lies within diameter / 2 × 4.355 of any entry in world.obstacles.
     */
    private boolean hitsObstacle(double x, double y) {
        // Walks the list with a raw iterator. If anything in the loop body throws, the walk
        // restarts from the first obstacle.
        Iterator iterator = this.robot.world.obstacles.iterator();

        while (iterator.hasNext()) {
            try {
                Obstacle obstacle = (Obstacle) iterator.next();
                double distance = Math.sqrt((x - obstacle.x) * (x - obstacle.x) + (y - obstacle.y) * (y - obstacle.y));
                // The reach is half the obstacle's size scaled by 4.355, so size 10 gives 21.775
                // world units.
                if (distance < obstacle.size / 2.0 * 4.355) {
                    return true;
                }
            } catch (Exception e) {
                iterator = this.robot.world.obstacles.iterator();
            }
        }

        return false;
    }

    /**
     * True when (x, y) is in reach of any robot in world.robots other than this one.
     */
    private boolean hitsRobot(double x, double y) {
        // Skips this runner's own robot and returns true at the first other robot whose isInReach
        // accepts the point; an empty or exhausted list gives false.
        Iterator iterator = this.robot.world.robots.iterator();

        RobotView other;
        do {
            if (!iterator.hasNext()) {
                return false;
            }
        } while ((other = (RobotView) iterator.next()) == this.robot || !other.isInReach(x, y));

        return true;
    }

    /**
     * Casts three rays from a point ahead of the robot, at the heading minus pi / 4, the heading
     * itself and the heading plus pi / 4. Each ray takes up to 19 samples at distances (50 + 5i) ×
     * 4.355 for i from 0 to 18, and stops at the first blocked sample: a point off the image, one
     * specific canvas colour, an obstacle or another robot. Blocked rays set bits 4, 2 and 1 in
     * that order. Up to 57 samples may each walk the obstacle and robot lists.
     */
    private boolean senseAhead() {
        byte result = 0;
        double cx = this.robot.posX + Math.sin(this.robot.heading) * 217.75000000000003;
        double cy = this.robot.posY - Math.cos(this.robot.heading) * 217.75000000000003;

        for (int i = 0; i <= 18; i++) {
            double dx = Math.sin(this.robot.heading - 0.7853981633974483) * ((50.0 + 5 * i) * 4.355);
            double dy = -(Math.cos(this.robot.heading - 0.7853981633974483) * ((50.0 + 5 * i) * 4.355));

            int rgb;
            try {
                rgb = this.robot.world.canvasImage.getRGB((int) ((cx + dx) / 3.0), (int) ((cy + dy) / 3.0));
            } catch (ArrayIndexOutOfBoundsException e) {
                // A point outside the image is given the same value that the blocked-colour test
                // accepts, so the canvas edge blocks a ray.
                rgb = -32768;
            }

            if (rgb == -32768 || rgb == -5292032) {
                result = 4;
                break;
            }

            if (this.hitsObstacle(cx + dx, cy + dy)) {
                result = 4;
                break;
            }

            if (this.hitsRobot(cx + dx, cy + dy)) {
                result = 4;
                break;
            }
        }

        for (int i = 0; i <= 18; i++) {
            double dx = Math.sin(this.robot.heading) * ((50.0 + 5 * i) * 4.355);
            double dy = -(Math.cos(this.robot.heading) * ((50.0 + 5 * i) * 4.355));

            int rgb;
            try {
                rgb = this.robot.world.canvasImage.getRGB((int) ((cx + dx) / 3.0), (int) ((cy + dy) / 3.0));
            } catch (ArrayIndexOutOfBoundsException e) {
                rgb = -32768;
            }

            if (rgb == -32768 || rgb == -5292032) {
                result = (byte) (result | 2);
                break;
            }

            if (this.hitsObstacle(cx + dx, cy + dy)) {
                result = (byte) (result | 2);
                break;
            }

            if (this.hitsRobot(cx + dx, cy + dy)) {
                result = (byte) (result | 2);
                break;
            }
        }

        for (int i = 0; i <= 18; i++) {
            double dx = Math.sin(this.robot.heading + 0.7853981633974483) * ((50.0 + 5 * i) * 4.355);
            double dy = -(Math.cos(this.robot.heading + 0.7853981633974483) * ((50.0 + 5 * i) * 4.355));

            int rgb;
            try {
                rgb = this.robot.world.canvasImage.getRGB((int) ((cx + dx) / 3.0), (int) ((cy + dy) / 3.0));
            } catch (ArrayIndexOutOfBoundsException e) {
                rgb = -32768;
            }

            if (rgb == -32768 || rgb == -5292032) {
                result = (byte) (result | 1);
                break;
            }

            if (this.hitsObstacle(cx + dx, cy + dy)) {
                result = (byte) (result | 1);
                break;
            }

            if (this.hitsRobot(cx + dx, cy + dy)) {
                result = (byte) (result | 1);
                break;
            }
        }

        // No ray sets bit 8, so after inversion that bit is always 1, and each ray that met
        // nothing becomes a 1 bit.
        byte inverted = (byte) (result ^ 15);
        // This uses the same AND/XOR byte as senseLine but passes on 7. For example, 0x25 passes
        // only when the centre ray is clear: (clear & 2) ^ 5 is 7 exactly when bit 2 is set.
        byte masked = (byte) (inverted & this.codeAt(this.programCounter[0] + 1) >>> 4 ^ this.codeAt(this.programCounter[0] + 1) & 15);
        return (masked & 15) == 7;
    }

    /**
     * Tests a FOR register against its limit: the register index is at +1 and the limit at +4, as
     * a constant or a source chosen by bits 4–5 of the flags byte at +8. With bit 0 set the loop
     * counts up and continues while register <= limit; otherwise it counts down and continues
     * while register >= limit.
     */
    private boolean evalRegister() throws InterruptedException {
        short b = 0;
        byte mode;
        if ((mode = (byte) (this.codeAt(this.programCounter[0] + 8) >>> 4 & 3)) == 0) {
            b = EditorLayout.combineBytes(this.codeAt(this.programCounter[0] + 4), this.codeAt(this.programCounter[0] + 5));
        } else if (mode == 1) {
            b = this.readValue(this.codeAt(this.programCounter[0] + 4));
        } else {
            this.blinkError();
        }

        if ((this.codeAt(this.programCounter[0] + 8) & 1) != 0) {
            return this.registers[this.codeAt(this.programCounter[0] + 1)] <= b;
        } else {
            return this.registers[this.codeAt(this.programCounter[0] + 1)] >= b;
        }
    }

    /**
     * Para o robô; depois de seis ciclos de pausa e bipes fica apenas em pausa.
     *
     * Só termina quando a thread é interrompida.
     */
    private void waitForRestart() throws InterruptedException {
        // Desliga o relógio da simulação se este for o robô principal
        if (this.robot == mainRobot) {
            // With disabled false, updatePhysics no longer adds to SimulationClock.elapsed, so the
            // clock stops once the main robot reaches this method.
            SimulationClock.disabled = false;
        }

        // Para qualquer movimento em curso
        this.robot.signalState = 0;
        // Zero targets do not stop the wheels at once: updatePhysics, still called from pauseFor
        // below, moves the wheel speeds toward zero over several steps.
        this.robot.lightFlags = 0;
        this.robot.velocityX = 0.0;
        this.robot.velocityY = 0.0;
        SoundPlayer.stopChannel(this.robot.soundChannel);

        // Six rounds of a 10 s pause followed by three short beeps take roughly 60 s of program
        // time before the endless pause below. Each pauseFor call also clears the marks and the
        // waiting position.
        for (int i = 0; i < 6; i++) {
            pauseFor(10000L);                                      // pausa por 10s
            this.robot.signalState = 3;                                 // ativa para sinalizar atenção
            playNote(2000, 150);     // bip agudo
            this.robot.signalState = 0;                                 // desativa novamente
            pauseFor(15L);                                           // pequena pausa

            this.robot.signalState = 3;
            playNote(2000, 150);
            this.robot.signalState = 0;
            pauseFor(15L);

            this.robot.signalState = 3;
            playNote(2000, 150);
            this.robot.signalState = 0;
        }

        // Depois disso apenas espera até ser interrompido
        while (true) {
            pauseFor(10000L);
        }
    }

    /**
     * Advances the robot by frameMs of real time. angularVelocity follows velocityX and turnRate
     * follows velocityY, each closing 16% of its gap per call scaled by stepSize, whatever frameMs
     * is: from 0 toward 100 a speed reaches 16, then 29.44. The forward distance comes from the
     * sum of the two speeds and the rotation from their difference, both scaled to the frame
     * length, and the pen trace is drawn after the move.
     */
    private void updatePhysics(double frameMs) {
        if (this.robot == mainRobot && SimulationClock.disabled) {
            // Adds the frame in seconds, scaled by stepSize: a 10 ms frame at stepSize 1 adds
            // 0.01.
            SimulationClock.elapsed += SimulationClock.stepSize * frameMs / 1000.0;
        }

        double leftDelta = 0.1600 * (this.robot.velocityX - this.robot.angularVelocity) * SimulationClock.stepSize;
        this.robot.angularVelocity += leftDelta;
        double rightDelta = 0.1600 * (this.robot.velocityY - this.robot.turnRate) * SimulationClock.stepSize;
        this.robot.turnRate += rightDelta;
        // Dividing by 1000 / frameMs scales a per-second rate to the frame. At frameMs 10 this
        // divides by 100, so speeds of 100 and 100 move 2 × 100 × 7.7519 / 100 ≈ 15.5 units with
        // no rotation.
        double distance = (this.robot.angularVelocity + this.robot.turnRate) * 7.751900000000001 / (1000.0 / frameMs);
        double rotation = (this.robot.angularVelocity - this.robot.turnRate) * 0.05426330000000001 / (1000.0 / frameMs);
        // The move follows the heading plus this frame's rotation, with both the distance and the
        // rotation multiplied by stepSize. x grows with the sine and y shrinks with the cosine,
        // the same axes that the sensors use.
        this.robot.moveBy(distance * Math.sin(this.robot.heading + rotation * SimulationClock.stepSize) * SimulationClock.stepSize, -distance * Math.cos(this.robot.heading + rotation * SimulationClock.stepSize) * SimulationClock.stepSize, rotation * SimulationClock.stepSize);
        this.robot.resolveCollisions();
        // penColor 1 draws red, 2 green and any other positive value blue; 0 means no trace.
        if (this.robot.penColor > 0 && !drawing) {
            drawing = true;
            // The pen point lies behind the robot, since its offset along the heading is negative.
            // Like the sensor points, it is divided by 3 to get canvas pixels.
            int penX = (int) ((this.robot.posX + Math.sin(this.robot.heading) * -174.20000000000002) / 3.0);
            int penY = (int) ((this.robot.posY - Math.cos(this.robot.heading) * -174.20000000000002) / 3.0);
            // The first point after lastX/lastY are set to -1 only seeds them, so no line is drawn
            // from an old position.
            if (this.lastX >= 0 && this.lastY >= 0) {
                if (this.robot.penColor == 1) {
                    this.robot.world.overlayGraphics.setColor(Color.RED);
                } else if (this.robot.penColor == 2) {
                    this.robot.world.overlayGraphics.setColor(Color.GREEN);
                } else {
                    this.robot.world.overlayGraphics.setColor(Color.BLUE);
                }

                this.robot.world.overlayGraphics.drawLine(this.lastX, this.lastY, penX, penY);
            }

            this.lastX = penX;
            this.lastY = penY;
            drawing = false;
        }
    }

    @Override
    public final void run() {
        // physicsTick throttles the physics gate and yieldTick the 1 ms yield; both count
        // main-loop iterations.
        int physicsTick = 0;
        int yieldTick = 0;

        try {
            // Clearing the pen point in these public fields keeps the first trace from joining a
            // point that was left there earlier.
            this.lastX = -1;
            this.lastY = -1;
            // Only the main robot turns turbo on for the start-up phase; every runner sets it off
            // again, and sets disabled on, just before the main loop.
            if (this.robot == mainRobot) {
                SimulationClock.turbo = true;
            }

            // ── Inicialização ──────────────────────────────────────────────
            this.robot.lightFlags = 0;        // apaga todas as luzes
            this.robot.signalState = 0;
            this.robot.velocityX = 0.0;      // roda esquerda: parada
            this.robot.velocityY = 0.0;      // roda direita: parada
            this.depth = 0;             // zera a pilha de escopos do programa

            // ── Sinal de início ────────────────────────────────────────────
            // Acende todas as luzes (lightFlags = 31) e toca 4 notas: 700 → 1000 → 900 → 1200
            this.robot.lightFlags = 31;
            SoundPlayer.stopChannel(this.robot.soundChannel);
            SoundPlayer.queueSample(700,  50, this.robot.soundChannel);
            SoundPlayer.queueSample(1000, 50, this.robot.soundChannel);
            SoundPlayer.queueSample(900,  50, this.robot.soundChannel);
            SoundPlayer.queueSample(1200, 50, this.robot.soundChannel);
            SoundPlayer.play(this.robot.soundChannel);
            sleep(200L);

            // ── Estado inicial conforme o nível ────────────────────────────
            // >= 50 → 11, >= 30 → 9, 20–29 → 3; abaixo de 20 o programa não é executado
            int battery = (int) this.robot.battery;
            if (battery >= 50) {
                this.robot.signalState = 11;
            } else if (battery >= 30) {
                this.robot.signalState = 9;
            } else if (battery < 20) {
                if (battery < 20) {
                    while (true) sleep(10000L);  // fica esperando para sempre em silêncio
                }
                for (int i = 0; i < 3; i++) {
                    this.robot.signalState = 3;
                    playNote(500, 200);
                    this.robot.signalState = 0;
                    sleep(200L);
                }
                this.waitForRestart();
            } else {
                this.robot.signalState = 3;
            }

            // ── Fase 1 — escaneia todo o programa registrando labels ───────
            // Varre o array de opcodes procurando opcodes de label (50–59) e
            // armazena suas posições na tabela labels[0..9].
            this.robot.lightFlags = 0;
            this.programCounter[0] = 2;       // começa após os 2 bytes iniciais
            // The scan stops at the -2 terminator, or at 980 where an unknown opcode sends it. A
            // label number used twice keeps its later position.
            while (this.programCounter[0] < 980 && this.codeAt(this.programCounter[0]) != -2) {  // -2 = fim do programa
                if (this.codeAt(this.programCounter[0]) >= 50
                        && this.codeAt(this.programCounter[0]) <= 59) {
                    // Registra a posição deste label
                    this.labels[this.codeAt(this.programCounter[0]) - 50] = this.programCounter[0];
                }
                this.step(this.programCounter);  // avança para o próximo opcode
            }
            this.robot.signalState = 0;

            // ── Fase 2 — execução principal ────────────────────────────────
            this.robot.newMarks[1]    = true;
            this.robot.passMarks[1] = true;
            this.programCounter[0] = 2;       // volta para o início do código

            // Tempos da última atualização de física e do último passo executado
            long lastPhysics;
            // lastPhysics records the last physics step and lastStep the last gated instruction.
            // Both start at the same moment, so the first physics step comes 10 ms in.
            long lastStep = lastPhysics = System.currentTimeMillis();
            SimulationClock.turbo    = false;
            // From here on, updatePhysics adds to SimulationClock.elapsed for the main robot,
            // until waitForRestart turns this off.
            SimulationClock.disabled = true;
            this.startTime = System.currentTimeMillis(); // marca o início (lido por readValue(-53))

            // ── Loop principal de execução ─────────────────────────────────
            while (this.programCounter[0] < 980) {  // 980 = fim do código
                // interrupted() also clears the interrupt flag. run returns here without passing
                // through the catch, so the sound has to be stopped explicitly.
                if (interrupted()) {
                    SoundPlayer.stopChannel(this.robot.soundChannel);
                    return;
                }

                // true quando nenhum bloco aberto está num estado que pula o corpo (2, 5, 7 ou 8);
                // the UNTIL (19–22) of a DO in state 7 is active itself, so it tests again
                boolean skipBlock = true;
                // Openers push even when inactive and closers pop regardless, so the stack stays
                // balanced across skipped regions. For example, a false IF pushes 2, every
                // instruction up to its END IF sees skipBlock false and is only stepped over, and
                // an IF nested inside it is still pushed and popped along the way.
                for (int i = 0; i < this.depth; i++) {
                    if (this.blockStack[i] == 2 || this.blockStack[i] == 5 || this.blockStack[i] == 8
                            || this.blockStack[i] == 7 && (i < this.depth - 1 || this.codeAt(this.programCounter[0]) < 19 || this.codeAt(this.programCounter[0]) > 22)) {
                        skipBlock = false;
                        break;
                    }
                }
                if (skipBlock) {
                    // Only active instructions are flagged in the two mark arrays.
                    this.robot.newMarks[this.programCounter[0]]    = true;
                    this.robot.passMarks[this.programCounter[0]] = true;
                }

                // Na velocidade normal, cede 1 ms a cada 30 iterações
                if (SimulationClock.stepSize == 1.0 && ++yieldTick >= 30) {
                    sleep(1L);
                    yieldTick = 0;
                }

                // ── Gate de física ─────────────────────────────────────────
                // Atualiza a física no máximo a cada 10 ms. Fora dos opcodes 10, 11 e 17,
                // uma instrução ativa só executa se já passou o intervalo mínimo desde o último passo.
                if (++physicsTick >= 20 || SimulationClock.stepSize != 1.0) {
                    // now is read only inside this gate. Physics runs once 10 ms have passed since
                    // the last physics step, however many iterations that took.
                    long now;
                    if ((now = System.currentTimeMillis()) - lastPhysics >= 10L) {
                        this.updatePhysics(10.0);  // integra movimento e atualiza posição
                        lastPhysics = now;
                    }

                    physicsTick = 0;

                    if (this.codeAt(this.programCounter[0]) != 10
                            && this.codeAt(this.programCounter[0]) != 11
                            && this.codeAt(this.programCounter[0]) != 17
                            && skipBlock) {
                        // continue retries the same instruction on the next iteration without
                        // stepping, so the instruction simply waits. The threshold is 0.1 /
                        // stepSize ms: at stepSize 1 only a second gated attempt in the same
                        // millisecond waits, while at stepSize 0.01 gated instructions are spaced
                        // at least 10 ms apart.
                        if (now - lastStep < 0.1 / SimulationClock.stepSize) {
                            continue;
                        }
                        lastStep = now;  // registra o tempo do último passo executado
                    }
                }

                // ── Despachador de opcodes ─────────────────────────────────
                switch (this.codeAt(this.programCounter[0])) {

                    // ----------------------------------------------------------
                    // FIM (-2): com blocos abertos pisca erro; senão espera reinicialização
                    // ----------------------------------------------------------
                    case -2:
                        // Reaching the end with blocks still open is an error; otherwise the
                        // runner stops and waits.
                        if (this.depth > 0) {
                            this.blinkError();
                        }
                        this.waitForRestart();
                        break;

                    // ----------------------------------------------------------
                    // LIGHT (opcode 1): altera as luzes
                    // Byte 1 = máscara AND, byte 2 = máscara XOR
                    // ----------------------------------------------------------
                    case 1:
                        if (skipBlock) {
                            // Byte 1 is ANDed with the lights and byte 2 XORed in, since & binds
                            // tighter than ^. The same two bytes also carry the state bits that
                            // are read next.
                            this.robot.lightFlags = (byte) (this.robot.lightFlags
                                    & this.codeAt(this.programCounter[0] + 1)
                                    ^ this.codeAt(this.programCounter[0] + 2));

                            // Os bits altos dos dois bytes formam o novo signalState, se for um valor aceito
                            byte newState;
                            // Bits 5 and 6 of byte 1 become bits 2 and 3 of the state, and bits 5
                            // and 6 of byte 2 become its bits 0 and 1, so 0x40 and 0x20 give 8 + 1
                            // = 9. Any sum other than 0, 3, 9 or 11 leaves signalState unchanged.
                            if ((newState = (byte) ((this.codeAt(this.programCounter[0] + 1) >>> 3 & 0xC)
                                    + (this.codeAt(this.programCounter[0] + 2) >>> 5 & 3))) == 11
                                    || newState == 3 || newState == 9 || newState == 0) {
                                this.robot.signalState = newState;
                            }
                        }
                        this.step(this.programCounter);
                        break;

                    // ----------------------------------------------------------
                    // SOUND (opcode 2): enfileira notas e toca em loop ou uma vez
                    // Byte 1: bits 5-0 = quantidade de notas; bit 6 (0x40) = tocar em loop; bit 7 (0x80) = bit alto da quantidade
                    // Cada nota ocupa 3 bytes: frequência (2 bytes) e duração em unidades de 10 ms
                    // ----------------------------------------------------------
                    case 2:
                        if (skipBlock) {
                            int noteCount = this.codeAt(this.programCounter[0] + 1) & 63;
                            if ((this.codeAt(this.programCounter[0] + 1) & 128) != 0) {
                                noteCount |= 64;  // bit 0x80 → bit 6 da quantidade
                            }
                            // Stopping the channel first makes the new notes replace any queue
                            // rather than follow it; looping is switched on only when bit 6 is
                            // set.
                            SoundPlayer.stopChannel(this.robot.soundChannel);
                            if ((this.codeAt(this.programCounter[0] + 1) & 64) != 0) {
                                SoundPlayer.setLooping(true, this.robot.soundChannel);
                            }
                            for (int note = 0; note < noteCount; note++) {
                                // Each note's frequency is stored low byte first, so the byte at
                                // +3 is passed as the high byte.
                                short freq = EditorLayout.combineBytes(
                                        this.codeAt(this.programCounter[0] + 3 * note + 3),  // alto
                                        this.codeAt(this.programCounter[0] + 3 * note + 2)); // baixo
                                int ticks;  // duração em ciclos de 10 ms
                                // A duration byte of 0xC8 reads as -56, becomes 200 and queues
                                // 2000 ms.
                                if ((ticks = this.codeAt(this.programCounter[0] + 3 * note + 4)) < 0) {
                                    ticks += 256;  // corrige conversão signed→unsigned do byte
                                }
                                SoundPlayer.queueSample(freq, ticks * 10, this.robot.soundChannel);
                            }
                            SoundPlayer.play(this.robot.soundChannel);  // dispara a fila de sons
                        }
                        this.step(this.programCounter);
                        break;

                    // ----------------------------------------------------------
                    // MOVE (opcode 3): define velocidades das rodas esquerda e direita
                    // Byte 2: bits 7-6 → modo da roda esquerda; bits 5-4 → modo da roda direita
                    // Modos: 0=constante (byte do operando), 1=variável (via readValue, saturada em ±100)
                    // ----------------------------------------------------------
                    case 3:
                        if (skipBlock) {
                            short leftVel  = 0;
                            short rightVel = 0;
                            int leftMode;
                            // The shift is arithmetic on a sign-extended byte, so a mode byte with
                            // bit 7 set gives a negative mode and takes the error branch. A
                            // constant is the signed operand byte itself, -128 to 127, and is not
                            // clamped; only a source value is limited, so a register holding 250
                            // gives 100.
                            if ((leftMode = this.codeAt(this.programCounter[0] + 2) >> 6) == 0) {
                                leftVel = this.codeAt(this.programCounter[0] + 1);  // constante imediata
                            } else if (leftMode == 1) {
                                leftVel = this.readValue(this.codeAt(this.programCounter[0] + 1));
                                if (leftVel > 100) leftVel = 100;
                                else if (leftVel < -100) leftVel = -100;  // satura em ±100
                            } else {
                                this.blinkError();  // modo desconhecido → erro
                            }
                            int rightMode;
                            if ((rightMode = this.codeAt(this.programCounter[0] + 2) >> 4 & 3) == 0) {
                                rightVel = this.codeAt(this.programCounter[0] + 3);  // constante imediata
                            } else if (rightMode == 1) {
                                rightVel = this.readValue(this.codeAt(this.programCounter[0] + 3));
                                if (rightVel > 100) rightVel = 100;
                                else if (rightVel < -100) rightVel = -100;  // satura em ±100
                            } else {
                                this.blinkError();  // modo desconhecido → erro
                            }
                            this.robot.velocityX = leftVel;   // velocidade alvo da roda esquerda
                            this.robot.velocityY = rightVel;  // velocidade alvo da roda direita
                        }
                        this.step(this.programCounter);
                        break;

                    // ----------------------------------------------------------
                    // WAIT (opcode 4): pausa a execução por um tempo fixo em ms
                    // pauseFor() continua integrando a física do robô durante a espera
                    // ----------------------------------------------------------
                    case 4:
                        if (skipBlock) {
                            this.pauseFor((long) EditorLayout.combineBytes(
                                    this.codeAt(this.programCounter[0] + 1),
                                    this.codeAt(this.programCounter[0] + 2)));
                        }
                        this.step(this.programCounter);
                        break;

                    // ----------------------------------------------------------
                    // VAR (opcode 5): grava num registrador o resultado de uma operação
                    // Byte 1: índice do registrador de destino (0–49)
                    // Byte 4: bits 7-6 = modo esq, 5-4 = modo dir, 3-0 = operador (0=atrib,1=+,2=-,3=*,4=/,5=%,6=>>>,7=<<,8=&,9=|,10=^)
                    // ----------------------------------------------------------
                    case 5: {
                        // Seven bytes: the destination register at +1, the left operand at +2 and
                        // +3, the flags at +4 and the right operand at +5 and +6. The right
                        // operand is decoded even for operator 0, so an invalid right mode is an
                        // error although its value is not used.
                        if (skipBlock) {
                            short left = 0;
                            short right = 0;

                            // The destination is checked before anything is written, since this
                            // byte indexes registers directly.
                            if (this.codeAt(this.programCounter[0] + 1) < 0
                                    || this.codeAt(this.programCounter[0] + 1) >= 50) {
                                this.blinkError();
                            }

                            byte mode;
                            if ((mode = (byte) (this.codeAt(this.programCounter[0] + 4) >>> 6)) == 0) {
                                left = EditorLayout.combineBytes(
                                        this.codeAt(this.programCounter[0] + 2),
                                        this.codeAt(this.programCounter[0] + 3));
                            } else if (mode == 1) {
                                left = this.readValue(this.codeAt(this.programCounter[0] + 2));
                            } else {
                                this.blinkError();
                            }

                            if ((mode = (byte) (this.codeAt(this.programCounter[0] + 4) >>> 4 & 3)) == 0) {
                                right = EditorLayout.combineBytes(
                                        this.codeAt(this.programCounter[0] + 5),
                                        this.codeAt(this.programCounter[0] + 6));
                            } else if (mode == 1) {
                                right = this.readValue(this.codeAt(this.programCounter[0] + 5));
                            } else {
                                this.blinkError();
                            }

                            // Results are cast back to short and wrap, so 200 * 200 stores -25536.
                            switch ((byte) (this.codeAt(this.programCounter[0] + 4) & 15)) {
                                case 0:  this.registers[this.codeAt(this.programCounter[0] + 1)] = left;               break; // atribuição direta
                                case 1:  this.registers[this.codeAt(this.programCounter[0] + 1)] = (short) (left + right); break; // adição
                                case 2:  this.registers[this.codeAt(this.programCounter[0] + 1)] = (short) (left - right); break; // subtração
                                case 3:  this.registers[this.codeAt(this.programCounter[0] + 1)] = (short) (left * right); break; // multiplicação
                                // A zero right operand for / and % is a program error, signalled
                                // like any other.
                                case 4:  if (right == 0) this.blinkError(); this.registers[this.codeAt(this.programCounter[0] + 1)] = (short) (left / right); break; // divisão
                                case 5:  if (right == 0) this.blinkError(); this.registers[this.codeAt(this.programCounter[0] + 1)] = (short) (left % right); break; // módulo
                                case 6:  this.registers[this.codeAt(this.programCounter[0] + 1)] = (short) (left >>> right); break; // shift lógico à direita
                                case 7:  this.registers[this.codeAt(this.programCounter[0] + 1)] = (short) (left << right); break; // shift à esquerda
                                case 8:  this.registers[this.codeAt(this.programCounter[0] + 1)] = (short) (left & right);  break; // E bit-a-bit
                                case 9:  this.registers[this.codeAt(this.programCounter[0] + 1)] = (short) (left | right);  break; // OU bit-a-bit
                                case 10: this.registers[this.codeAt(this.programCounter[0] + 1)] = (short) (left ^ right); break; // XOR bit-a-bit
                                default: this.blinkError();                                           break;
                            }
                        }
                        this.step(this.programCounter);
                        break;
                    }

                    // ----------------------------------------------------------
                    // IF por comparação (opcode 6): empilha 1 (verdadeiro) ou 2 (falso)
                    // Fechado pelo opcode 11; o opcode 10 alterna o estado
                    // ----------------------------------------------------------
                    case 6:
                        // IF openers evaluate and push whether or not skipBlock is true. The push
                        // keeps the stack balanced, and an outer skipping entry still keeps the
                        // body inactive.
                        if (this.evalCondition()) {
                            this.pushBlock((byte) 1);
                        } else {
                            this.pushBlock((byte) 2);  // corpo ignorado
                        }
                        this.step(this.programCounter);
                        break;

                    // ----------------------------------------------------------
                    // IF por senseLine() (opcode 7)
                    // ----------------------------------------------------------
                    case 7:
                        if (this.senseLine()) {
                            this.pushBlock((byte) 1);
                        } else {
                            this.pushBlock((byte) 2);
                        }
                        this.step(this.programCounter);
                        break;

                    // ----------------------------------------------------------
                    // IF por senseAhead() (opcode 8): raios em três direções à frente
                    // ----------------------------------------------------------
                    case 8:
                        if (this.senseAhead()) {
                            this.pushBlock((byte) 1);
                        } else {
                            this.pushBlock((byte) 2);
                        }
                        this.step(this.programCounter);
                        break;

                    // ----------------------------------------------------------
                    // IF por som (opcode 9): empilha 1 se o canal de áudio ainda está tocando, 2 se não
                    // ----------------------------------------------------------
                    case 9:
                        if (SoundPlayer.isPlaying(this.robot.soundChannel)) {
                            this.pushBlock((byte) 1);
                        } else {
                            this.pushBlock((byte) 2);
                        }
                        this.step(this.programCounter);
                        break;

                    // ----------------------------------------------------------
                    // ELSE (opcode 10): alterna o estado 1↔2 do bloco condicional do topo
                    // ----------------------------------------------------------
                    case 10:
                        // ELSE runs even when inactive; toggling an IF nested in a skipped region
                        // leaves that region skipped, because the outer entry does not change.
                        if (this.depth == 0) {
                            this.blinkError();  // ELSE sem bloco aberto → erro
                        }
                        if (this.blockStack[this.depth - 1] == 1) {
                            this.blockStack[this.depth - 1] = 2;
                        } else if (this.blockStack[this.depth - 1] == 2) {
                            this.blockStack[this.depth - 1] = 1;
                        } else {
                            this.blinkError();  // tipo desconhecido de bloco → erro
                        }
                        this.step(this.programCounter);
                        break;

                    // ----------------------------------------------------------
                    // END IF (opcode 11): fecha bloco condicional aberto por IF
                    // ----------------------------------------------------------
                    case 11:
                        // END IF pops whether or not it is active, which closes the IFs met while
                        // walking a skipped region.
                        if (this.depth == 0) {
                            this.blinkError();  // END sem bloco aberto → erro
                        }
                        if (this.blockStack[this.depth - 1] != 1 && this.blockStack[this.depth - 1] != 2) {
                            this.blinkError();  // bloco não é condicional → erro
                        } else {
                            this.depth--;
                        }
                        this.step(this.programCounter);
                        break;

                    // ----------------------------------------------------------
                    // WHILE por comparação (opcode 12): empilha 3 (executa) ou 5 (pula)
                    // Fechado pelo opcode 17, que volta para reavaliar a condição
                    // ----------------------------------------------------------
                    case 12:
                        // A WHILE pushes a fresh entry on every visit. END pops the old entry
                        // after sending the position back here, so repeated iterations do not grow
                        // the stack.
                        if (this.evalCondition()) {
                            this.pushBlock((byte) 3);
                        } else {
                            this.pushBlock((byte) 5);
                        }
                        this.step(this.programCounter);
                        break;

                    // ----------------------------------------------------------
                    // WHILE por senseLine() (opcode 13)
                    // ----------------------------------------------------------
                    case 13:
                        if (this.senseLine()) {
                            this.pushBlock((byte) 3);
                        } else {
                            this.pushBlock((byte) 5);
                        }
                        this.step(this.programCounter);
                        break;

                    // ----------------------------------------------------------
                    // WHILE por senseAhead() (opcode 14)
                    // ----------------------------------------------------------
                    case 14:
                        if (this.senseAhead()) {
                            this.pushBlock((byte) 3);
                        } else {
                            this.pushBlock((byte) 5);
                        }
                        this.step(this.programCounter);
                        break;

                    // ----------------------------------------------------------
                    // WHILE por som (opcode 15): empilha 3 se o canal de áudio está tocando, 5 se não
                    // ----------------------------------------------------------
                    case 15:
                        if (SoundPlayer.isPlaying(this.robot.soundChannel)) {
                            this.pushBlock((byte) 3);
                        } else {
                            this.pushBlock((byte) 5);
                        }
                        this.step(this.programCounter);
                        break;

                    // ----------------------------------------------------------
                    // FOR (opcode 16): inicializa e avalia um laço com contador
                    // 1ª visita (pilha vazia ou topo não é este bloco): grava o valor inicial no registrador,
                    //   empilha 4 (continua) ou 5 (termina) conforme evalRegister()
                    // Visitas seguintes (topo já é este bloco): incrementa/decrementa o registrador
                    //   e reavalia a condição no próprio topo da pilha
                    // ----------------------------------------------------------
                    case 16:
                        // A repeat visit is recognised because END leaves this FOR's entry on top
                        // with this very position recorded. For example, FOR register 0 from 1 to
                        // 3, step 1, counting up: the first visit stores 1 and pushes 4; each END
                        // sends the counter back here, which adds 1 and tests again, giving passes
                        // with 1, 2 and 3. At 4 the state becomes 5, the body is walked once more
                        // while inactive, and the END then pops the entry.
                        if (this.depth > 0 && this.stackPositions[this.depth - 1] == this.programCounter[0]) {
                            short increment = 0;
                            byte incrementMode;
                            if ((incrementMode = (byte) (this.codeAt(this.programCounter[0] + 8) >>> 2 & 3)) == 0) {
                                increment = EditorLayout.combineBytes(
                                        this.codeAt(this.programCounter[0] + 6),   // valor absoluto do incremento
                                        this.codeAt(this.programCounter[0] + 7));
                            } else if (incrementMode == 1) {
                                increment = this.readValue(this.codeAt(this.programCounter[0] + 6)); // incremento via registrador
                            } else {
                                this.blinkError();
                            }
                            // Compound assignment on a short wraps, so counting up past 32767
                            // continues at -32768.
                            if ((this.codeAt(this.programCounter[0] + 8) & 1) != 0) {
                                this.registers[this.codeAt(this.programCounter[0] + 1)] += increment; // bit 0 do byte 8: incrementa
                            } else {
                                this.registers[this.codeAt(this.programCounter[0] + 1)] -= increment; // senão: decrementa
                            }
                            if (this.evalRegister()) {
                                this.blockStack[this.depth - 1] = 4;  // continua o laço
                            } else {
                                this.blockStack[this.depth - 1] = 5;  // termina o laço
                            }
                            this.step(this.programCounter);
                        } else {
                            // Layout: the register at +1, the start value at +2 and +3, the limit
                            // at +4 and +5, the step at +6 and +7, and flags at +8, with modes in
                            // bits 6–7, 4–5 and 2–3 and the direction in bit 0.
                            short initial = 0;
                            byte initialMode;
                            if ((initialMode = (byte) (this.codeAt(this.programCounter[0] + 8) >>> 6)) == 0) {
                                initial = EditorLayout.combineBytes(
                                        this.codeAt(this.programCounter[0] + 2),   // valor absoluto do início
                                        this.codeAt(this.programCounter[0] + 3));
                            } else if (initialMode == 1) {
                                initial = this.readValue(this.codeAt(this.programCounter[0] + 2)); // início via registrador
                            } else {
                                this.blinkError();
                            }
                            this.registers[this.codeAt(this.programCounter[0] + 1)] = initial;
                            if (this.evalRegister()) {
                                this.pushBlock((byte) 4);  // 1ª iteração executa
                            } else {
                                this.pushBlock((byte) 5);  // laço pula
                            }
                            this.step(this.programCounter);
                        }
                        break;

                    // ----------------------------------------------------------
                    // END (opcode 17): fecha bloco aberto por WHILE ou FOR
                    // Estado 3 ou 4: volta o PC ao início do laço para reavaliar
                    // Estado 5: desempilha o bloco e avança normalmente
                    // ----------------------------------------------------------
                    case 17:
                        // The decrement at the end pops in every case. State 3 sends the position
                        // back to the WHILE, which pushes again; state 4 is kept by the extra
                        // increment, so the FOR sees its own entry on top; an inactive END only
                        // steps past.
                        if (this.depth == 0) {
                            this.blinkError();  // END sem bloco aberto → erro
                        }
                        if (skipBlock) {
                            if (this.blockStack[this.depth - 1] == 3) {
                                this.programCounter[0] = this.stackPositions[this.depth - 1];  // volta ao início do laço
                                clearFlags(this.robot.passMarks);
                            } else if (this.blockStack[this.depth - 1] == 4) {
                                this.programCounter[0] = this.stackPositions[this.depth - 1];  // volta ao início do laço
                                this.depth++;  // mantém o bloco no topo (pois o decremento abaixo o removeria)
                                clearFlags(this.robot.passMarks);
                            } else if (this.blockStack[this.depth - 1] != 5) {
                                this.blinkError();  // tipo desconhecido → erro
                            } else {
                                this.step(this.programCounter);  // estado 5: avança normalmente
                            }
                        } else {
                            this.step(this.programCounter);
                        }
                        this.depth--;
                        break;

                    // ----------------------------------------------------------
                    // DO (opcode 18): abre um bloco cuja condição é avaliada no final
                    // Empilha o estado 6; a avaliação vem nos opcodes 19–22
                    // ----------------------------------------------------------
                    case 18:
                        // A DO tests nothing itself; the test happens at its UNTIL, after the body
                        // has run.
                        this.pushBlock((byte) 6);
                        this.step(this.programCounter);
                        break;

                    // ----------------------------------------------------------
                    // UNTIL por comparação (opcode 19): fecha o bloco DO
                    // Se a condição é falsa, o estado não é 8 e a instrução está ativa, volta ao início do bloco
                    // ----------------------------------------------------------
                    case 19:
                        if (this.depth == 0) {
                            this.blinkError();
                        }
                        if (this.blockStack[this.depth - 1] != 6 && this.blockStack[this.depth - 1] != 7
                                && this.blockStack[this.depth - 1] != 8) {
                            this.blinkError();  // bloco não é DO → erro
                        }
                        // The entry is popped before the test, yet blockStack[depth] and
                        // stackPositions[depth] still hold the DO's state and position. Jumping to
                        // the DO pushes a new entry, so each open DO keeps exactly one.
                        this.depth--;
                        // Repeats, by returning to the DO, which pushes a new entry, only when the
                        // condition is false, no BREAK set state 8, and skipBlock is true.
                        // skipBlock still includes the popped entry, save a CONTINUE's state 7.
                        if (!this.evalCondition() && this.blockStack[this.depth] != 8 && skipBlock) {
                            this.programCounter[0] = this.stackPositions[this.depth];
                            clearFlags(this.robot.passMarks);
                        } else {
                            this.step(this.programCounter);
                        }
                        break;

                    // ----------------------------------------------------------
                    // UNTIL por senseLine() (opcode 20)
                    // ----------------------------------------------------------
                    case 20:
                        // Same pop-then-test as opcode 19, with senseLine as the condition; the
                        // block repeats while the test fails.
                        if (this.depth == 0) {
                            this.blinkError();
                        }
                        if (this.blockStack[this.depth - 1] != 6 && this.blockStack[this.depth - 1] != 7
                                && this.blockStack[this.depth - 1] != 8) {
                            this.blinkError();
                        }
                        this.depth--;
                        if (!this.senseLine() && this.blockStack[this.depth] != 8 && skipBlock) {
                            this.programCounter[0] = this.stackPositions[this.depth];
                            clearFlags(this.robot.passMarks);
                        } else {
                            this.step(this.programCounter);
                        }
                        break;

                    // ----------------------------------------------------------
                    // UNTIL por senseAhead() (opcode 21)
                    // ----------------------------------------------------------
                    case 21:
                        // Same pop-then-test as opcode 19, with senseAhead as the condition.
                        if (this.depth == 0) {
                            this.blinkError();
                        }
                        if (this.blockStack[this.depth - 1] != 6 && this.blockStack[this.depth - 1] != 7
                                && this.blockStack[this.depth - 1] != 8) {
                            this.blinkError();
                        }
                        this.depth--;
                        if (!this.senseAhead() && this.blockStack[this.depth] != 8 && skipBlock) {
                            this.programCounter[0] = this.stackPositions[this.depth];
                            clearFlags(this.robot.passMarks);
                        } else {
                            this.step(this.programCounter);
                        }
                        break;

                    // ----------------------------------------------------------
                    // UNTIL por som (opcode 22)
                    // ----------------------------------------------------------
                    case 22:
                        // Same pop-then-test as opcode 19; the block repeats once the channel has
                        // stopped playing.
                        if (this.depth == 0) {
                            this.blinkError();
                        }
                        if (this.blockStack[this.depth - 1] != 6 && this.blockStack[this.depth - 1] != 7
                                && this.blockStack[this.depth - 1] != 8) {
                            this.blinkError();
                        }
                        this.depth--;
                        if (!SoundPlayer.isPlaying(this.robot.soundChannel) && this.blockStack[this.depth] != 8
                                && skipBlock) {
                            this.programCounter[0] = this.stackPositions[this.depth];
                            clearFlags(this.robot.passMarks);
                        } else {
                            this.step(this.programCounter);
                        }
                        break;

                    // ----------------------------------------------------------
                    // CONTINUE (opcode 23): próxima iteração do laço mais interno
                    // Laços 3/4 voltam ao início; um bloco DO (6) passa a 7 e pula o resto do corpo
                    // ----------------------------------------------------------
                    case 23: {
                        if (this.depth == 0) {
                            this.blinkError();
                        }
                        if (skipBlock) {
                            // Procura o laço mais interno
                            int index;
                            // The search stops at index 0 without testing the loop condition
                            // there, so the bottom entry is examined below whatever its state. The
                            // first match from the top is the innermost WHILE, FOR or DO.
                            for (index = this.depth - 1; index > 0
                                    && this.blockStack[index] != 3 && this.blockStack[index] != 4
                                    && this.blockStack[index] != 6; index--) { }

                            // For a WHILE, depth drops to index, so this entry and everything
                            // above it are removed, and the WHILE tests again and pushes anew.
                            if (this.blockStack[index] == 3) {
                                this.programCounter[0] = this.stackPositions[index];
                                this.depth = (byte) index;
                                clearFlags(this.robot.passMarks);
                            } else if (this.blockStack[index] == 4) {
                                this.programCounter[0] = this.stackPositions[index];
                                this.depth = (byte) (index + 1);
                                clearFlags(this.robot.passMarks);
                            } else if (this.blockStack[index] == 6) {
                                this.blockStack[index] = 7;
                                this.step(this.programCounter);
                                continue;
                            } else {
                                this.blinkError();  // nenhum laço encontrado → erro
                            }
                        } else {
                            this.step(this.programCounter);
                        }
                        break;
                    }

                    // ----------------------------------------------------------
                    // BREAK (opcode 24): sai do laço mais interno
                    // Laços 3/4 passam a 5; um bloco DO (6) passa a 8, que não repete
                    // ----------------------------------------------------------
                    case 24: {
                        if (this.depth == 0) {
                            this.blinkError();
                        }
                        if (skipBlock) {
                            // Procura o laço mais interno
                            int index;
                            // Same innermost-loop search as CONTINUE. Entries above the loop, such
                            // as IFs, stay on the stack and are closed by their own END IF as the
                            // rest of the body is walked.
                            for (index = this.depth - 1; index > 0
                                    && this.blockStack[index] != 3 && this.blockStack[index] != 4
                                    && this.blockStack[index] != 6; index--) { }

                            // A DO becomes 8: the rest of its body and its UNTIL run inactive, and
                            // that UNTIL pops the entry without repeating.
                            if (this.blockStack[index] != 3 && this.blockStack[index] != 4) {
                                if (this.blockStack[index] == 6) {
                                    this.blockStack[index] = 8;
                                } else {
                                    this.blinkError();  // nenhum laço encontrado → erro
                                }
                            } else {
                                // State 5 makes the rest of the body inactive; the loop's END then
                                // steps past and pops the entry.
                                this.blockStack[index] = 5;
                            }
                        }
                        this.step(this.programCounter);
                        break;
                    }

                    // ----------------------------------------------------------
                    // Reinicia o cronômetro (opcode 25)
                    // readValue(-53) retorna o tempo decorrido desde então, com máximo de 30.000
                    // ----------------------------------------------------------
                    case 25:
                        if (skipBlock) {
                            this.startTime = System.currentTimeMillis();
                        }
                        this.step(this.programCounter);
                        break;

                    // ----------------------------------------------------------
                    // INPUT_VAR (opcode -123): pede ao usuário o valor de uma variável
                    // Mostra o nome da variável e o valor atual
                    // ----------------------------------------------------------
                    case -123:
                        if (skipBlock) {
                            // callPc marks the waiting instruction while the dialog is open.
                            this.callPc = this.programCounter[0];
                            // The dialog shows the variable's name and its current value, read
                            // through the same operand byte, and returns the new short value.
                            this.registers[this.codeAt(this.programCounter[0] + 1)] = ShortInputDialog.readShort(
                                    EditorLayout.getVariableName(this.codeAt(this.programCounter[0] + 1)),
                                    this.readValue(this.codeAt(this.programCounter[0] + 1)));

                            if (ShortInputDialog.isConfirmed()) {
                                this.reset();
                            } else {
                                Game.instance.stopSimulation();  // cancelado: aborta execução
                                // Interrupting its own thread makes the interrupted() check at the
                                // top of the loop, or the next sleep, end the run; the step below
                                // still runs first.
                                this.interrupt();
                            }
                        }
                        this.step(this.programCounter);
                        break;

                    // ----------------------------------------------------------
                    // PRINT (opcode -122): mostra o diálogo com o texto associado a esta instrução
                    // ----------------------------------------------------------
                    case -122:
                        if (skipBlock) {
                            this.callPc = this.programCounter[0];
                            // The text is looked up in ProgramCanvas.extras for the current canvas
                            // program at this position, not through codeAt.
                            PrintDialog.show(ProgramCanvas.extras[ProgramCanvas.currentProgram][this.programCounter[0]], this);
                            if (PrintDialog.isConfirmed()) {
                                this.reset();
                            } else {
                                Game.instance.stopSimulation(); // cancelado: aborta execução
                                this.interrupt();
                            }
                        }
                        this.step(this.programCounter);
                        break;

                    // ----------------------------------------------------------
                    // PEN (opcode -120): define a cor do traço (0 = sem traço)
                    // O traço é desenhado em updatePhysics()
                    // ----------------------------------------------------------
                    case -120:
                        if (skipBlock) {
                            // Turning the pen on from 0 forgets the last point, so the new trace
                            // does not join an old one; changing colour while drawing keeps the
                            // line continuous.
                            if (this.robot.penColor == 0) {
                                this.lastX = -1;
                                this.lastY = -1;
                            }
                            this.robot.penColor = this.codeAt(this.programCounter[0] + 1);
                        }
                        this.step(this.programCounter);
                        break;

                    // ----------------------------------------------------------
                    // WAIT por valor (opcode 90): espera o tempo em ms lido via readValue
                    // ----------------------------------------------------------
                    case 90:
                        if (skipBlock) {
                            // The wait length comes from a source through readValue; a negative
                            // value waits nothing.
                            this.pauseFor((long) this.readValue(this.codeAt(this.programCounter[0] + 1)));
                        }
                        this.step(this.programCounter);
                        break;

                    // ----------------------------------------------------------
                    // EVAL (opcode 92): avalia uma expressão com parênteses e grava num registrador
                    // ----------------------------------------------------------
                    case 92:
                        if (skipBlock) {
                            // The destination register is the byte at +1; it is copied to code[0]
                            // below and written at the end.
                            if (this.codeAt(this.programCounter[0] + 1) < 0
                                    || this.codeAt(this.programCounter[0] + 1) >= 50) {
                                this.blinkError();
                            }

                            int length;
                            // The length field has six bits, so it is at most 63, and it must fit
                            // within the scratch buffer.
                            if ((length = this.codeAt(this.programCounter[0] + 2) & 63)
                                    > FormulaDialog.maxSlots) {
                                this.blinkError();
                            }

                            // After the copy, code[0] holds the destination byte, code[1] the
                            // length and mode byte, and the expression starts at code[2].
                            for (int k = 0; k < length; k++) {
                                this.code[k] = this.codeAt(this.programCounter[0] + k + 1);
                            }

                            // end is exclusive. code[1] keeps only its bits 6–7, moved down to
                            // bits 4–5, so it serves as the mode byte of the first operand: 0x4A
                            // gives end 10 and mode bits 0x10, a one-byte source.
                            int end = this.code[1] & 63;
                            this.code[1] = (byte) (this.code[1] >>> 2 & 48);

                            // pos alternates between operand slots and operator bytes; open
                            // remembers the last opening parenthesis met since the scan last
                            // restarted.
                            int pos = 2;
                            int open = -1;
                            while (pos < end) {
                                // In an operand slot, mode bits in the preceding byte mean a
                                // one-byte source or a parenthesis; otherwise the operand is a
                                // two-byte constant.
                                if ((this.code[pos - 1] & 48) != 0) {
                                    // An opening parenthesis sits in an operand slot as a one-byte
                                    // source whose masked value is -54. Its own mode bits then
                                    // describe the first operand inside it, which starts right
                                    // after it.
                                    if ((byte) (this.code[pos] & 207) == -54) {
                                        open = pos;  // abre parêntese
                                        pos++;
                                        continue;
                                    }

                                    pos++;
                                } else {
                                    pos += 2;
                                }

                                if (pos >= end) {
                                    break;
                                }

                                // In an operator slot, 1 to 10 are operators to be folded later
                                // and 11 closes a group; anything else is malformed.
                                switch (this.code[pos] & 207) {
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 10:
                                        pos++;
                                        continue;
                                    case 11:
                                        // fecha parêntese: reduz o trecho interno e recomeça a varredura
                                        if (open == -1) {
                                            this.blinkError();
                                        }

                                        // The group becomes a two-byte constant, so the mode bits
                                        // in the byte before the parenthesis are cleared.
                                        this.code[open - 1] &= 207;

                                        // A single one-byte source between the parentheses is read
                                        // and written over the parenthesis and the source, and the
                                        // closing byte is removed.
                                        if (pos - open == 2) {
                                            short value = this.readValue(this.code[open + 1]);
                                            this.code[open] = (byte) (value >> 8);
                                            this.code[open + 1] = (byte) value;
                                            this.shiftCode(open + 2, 1);
                                        } else {
                                            // Otherwise the inside is folded to one constant at
                                            // open + 1. The closing byte, now at open + 3, is
                                            // removed first and then the parenthesis at open,
                                            // leaving the constant at open.
                                            this.validateBlocks(open + 1, pos - 1);
                                            this.shiftCode(open + 3, 1);
                                            this.shiftCode(open, 1);
                                        }

                                        // The group of pos - open + 1 bytes now takes 2, so end
                                        // shrinks by pos - open - 1. For (a + b) with one-byte
                                        // sources, open is 2 and pos is 6, so end shrinks by 3.
                                        end -= pos - open - 1;
                                        // Scanning restarts from the beginning. Because open is
                                        // overwritten by every later parenthesis, the first
                                        // closing one always pairs with the innermost group, so
                                        // nested groups reduce from the inside out.
                                        pos = 2;
                                        open = -1;
                                        continue;
                                    default:
                                        this.blinkError();
                                        continue;
                                }
                            }

                            // An opening parenthesis with no closing one is an error.
                            if (open != -1) {
                                this.blinkError();
                            }

                            // Folds the whole remaining expression, code[2] to end - 1, by
                            // precedence.
                            this.validateBlocks(2, end - 1);
                            // Mode bits left on code[1] mean the expression is a single one-byte
                            // source that no fold turned into a constant, so it is read now.
                            if ((this.code[1] & 48) != 0) {
                                short value = this.readValue(this.code[2]);
                                this.code[2] = (byte) (value >> 8);
                                this.code[3] = (byte) value;
                            }

                            this.registers[this.code[0]] = EditorLayout.combineBytes(this.code[2], this.code[3]);
                        }

                        this.step(this.programCounter);
                        break;

                    // ----------------------------------------------------------
                    // MEMORY (opcode 110): lê ou escreve memory[0..99] do robô
                    // Operação 0 = escreve o valor; 1 = copia para o registrador do segundo operando
                    // ----------------------------------------------------------
                    case 110:
                        if (skipBlock) {
                            short index = 0;
                            short value = 0;
                            // Five bytes: the index at +1; flags at +2, with the index mode in
                            // bits 6–7, the value mode in bits 4–5 and the operation in bits 0–3;
                            // and the value at +3 and +4. A constant index is the signed byte
                            // itself.
                            byte operation = (byte) (this.codeAt(this.programCounter[0] + 2) & 0xf);
                            byte indexMode = (byte) (this.codeAt(this.programCounter[0] + 2) >>> 6);
                            byte valueMode = (byte) (this.codeAt(this.programCounter[0] + 2) >>> 4 & 3);

                            if (indexMode == 0) {
                                index = this.codeAt(this.programCounter[0] + 1);  // índice como 1 byte
                            } else if (indexMode == 1) {
                                index = this.readValue(this.codeAt(this.programCounter[0] + 1));
                            } else {
                                this.blinkError();
                            }

                            if (valueMode == 0) {
                                value = EditorLayout.combineBytes(
                                        this.codeAt(this.programCounter[0] + 3),
                                        this.codeAt(this.programCounter[0] + 4));
                            } else if (valueMode == 1) {
                                value = this.readValue(this.codeAt(this.programCounter[0] + 3));
                            } else {
                                this.blinkError();
                            }

                            // An index outside 0 to 99 skips the operation without an error.
                            if (index >= 0 && index < 100) {
                                switch (operation) {
                                    case 0:
                                        this.robot.memory[index] = value;
                                        sleep(10L);
                                        break;
                                    case 1:
                                        // A read needs the value operand to be a register source
                                        // from 0 to 49, because that byte names the destination;
                                        // the value read through it above is not used.
                                        if (valueMode != 1 || this.codeAt(this.programCounter[0] + 3) < 0
                                                || this.codeAt(this.programCounter[0] + 3) >= 50) {
                                            this.blinkError();
                                        }
                                        this.registers[this.codeAt(this.programCounter[0] + 3)] =
                                                this.robot.memory[index];
                                        break;
                                    default:
                                        this.blinkError();
                                        break;
                                }
                            }
                        }
                        this.step(this.programCounter);
                        break;

                    // ----------------------------------------------------------
                    // Labels (50–59) e saltos (60–91)
                    // 60 reinicia do byte 2, 71 espera reinicialização, 91 salta para um endereço,
                    // os demais saltam para labels[opcode - 61]; depois a pilha de blocos é recalculada
                    // ----------------------------------------------------------
                    default:
                        // Labels were recorded by the start-up scan and do nothing when reached.
                        if (this.codeAt(this.programCounter[0]) >= 50
                                && this.codeAt(this.programCounter[0]) <= 59) {
                            this.step(this.programCounter);  // label: apenas avança
                            break;
                        }
                        if (this.codeAt(this.programCounter[0]) >= 60 && this.codeAt(this.programCounter[0]) <= 71
                                || this.codeAt(this.programCounter[0]) == 91) {
                            if (skipBlock) {
                                // Opcode 60 restarts at position 2 and sets the same marks as at
                                // start-up; the rebuild below then finds nothing before the target
                                // and leaves the stack empty.
                                if (this.codeAt(this.programCounter[0]) == 60) {
                                    this.programCounter[0] = 2;
                                    clearFlags(this.robot.passMarks);
                                    this.robot.newMarks[1]    = true;
                                    this.robot.passMarks[1] = true;
                                } else if (this.codeAt(this.programCounter[0]) == 71) {
                                    this.waitForRestart();
                                } else if (this.codeAt(this.programCounter[0]) == 91) {
                                    // The address is the two bytes after the opcode, combined into
                                    // a 16-bit value and used directly as the new position.
                                    this.programCounter[0] = EditorLayout.combineBytes(
                                            this.codeAt(this.programCounter[0] + 1),
                                            this.codeAt(this.programCounter[0] + 2));
                                    clearFlags(this.robot.passMarks);
                                } else {
                                    // Opcodes 61 to 70 use slots 0 to 9, which the start-up scan
                                    // filled.
                                    this.programCounter[0] = this.labels[
                                            this.codeAt(this.programCounter[0]) - 61];
                                    clearFlags(this.robot.passMarks);
                                }

                                // Varre do início do código até o alvo para recalcular o estado da pilha
                                int target = this.programCounter[0];
                                this.programCounter[0] = 2;
                                this.depth = 0;

                                // Instructions that open or close nothing are only stepped over.
                                while (this.programCounter[0] < target) {
                                    switch (this.codeAt(this.programCounter[0])) {
                                        case -123:
                                        case -122:
                                        case -120:
                                        case 1:
                                        case 2:
                                        case 3:
                                        case 4:
                                        case 5:
                                        case 10:
                                        case 23:
                                        case 24:
                                        case 25:
                                        case 90:
                                        case 91:
                                        case 92:
                                        case 100:
                                        case 101:
                                        case 102:
                                        case 103:
                                        case 104:
                                        case 105:
                                        case 110:
                                            break;

                                        case 6:
                                        case 7:
                                        case 8:
                                        case 9:
                                        case 109:
                                            this.pushBlock((byte) 1);  // IFs
                                            break;

                                        // A closer that does not match what the walk has pushed is
                                        // an error, as it would be during execution.
                                        case 11:
                                            if (this.depth == 0) {
                                                this.blinkError();
                                            }
                                            if (this.blockStack[this.depth - 1] == 1) {
                                                this.depth--;  // fecha o IF
                                            } else {
                                                this.blinkError();
                                            }
                                            break;

                                        case 12:
                                        case 13:
                                        case 14:
                                        case 15:
                                            this.pushBlock((byte) 3);  // WHILE
                                            break;

                                        case 16:
                                            this.pushBlock((byte) 4);  // FOR
                                            break;

                                        case 17:
                                            if (this.depth == 0) {
                                                this.blinkError();
                                            }
                                            if (this.blockStack[this.depth - 1] == 3
                                                    || this.blockStack[this.depth - 1] == 4) {
                                                this.depth--;  // fecha o laço
                                            } else {
                                                this.blinkError();
                                            }
                                            break;

                                        case 18:
                                            this.pushBlock((byte) 6);  // DO
                                            break;

                                        // An UNTIL needs a DO on top; the walk pushes only state 6
                                        // for a DO.
                                        case 19:
                                        case 20:
                                        case 21:
                                        case 22:
                                            if (this.depth == 0) {
                                                this.blinkError();
                                            }
                                            if (this.blockStack[this.depth - 1] != 6) {
                                                this.blinkError();
                                            }
                                            this.depth--;  // fecha o DO
                                            break;

                                        default:
                                            if (this.codeAt(this.programCounter[0]) >= 50
                                                    && this.codeAt(this.programCounter[0]) <= 59
                                                    || this.codeAt(this.programCounter[0]) < 60) {
                                                break;
                                            }
                                            this.codeAt(this.programCounter[0]);
                                            break;
                                    }

                                    // The rebuild walks this robot's own program, and
                                    // pushBlock records each opener at the PC reached here.
                                    this.step(this.programCounter);
                                }

                                // Restaura o PC para o alvo após recalcular a pilha
                                this.programCounter[0] = target;
                            } else {
                                this.step(this.programCounter);
                            }
                            break;
                        }
                        // Any opcode not handled above is an error.
                        this.blinkError();
                        break;
                }
            }

            // Saiu do código sem encontrar o fim → erro
            this.blinkError();
        } catch (InterruptedException e) {
            // Interrupção via interrupt() — para o som e sai
            SoundPlayer.stopChannel(this.robot.soundChannel);
        }
    }
}
