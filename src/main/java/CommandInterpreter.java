/**
 * Interprets scripts stored as byte[][], with one command per row: byte 0 is the opcode and the
 * later bytes are operands, with 16-bit values stored as big-endian byte pairs. runCommands passes
 * the current row to dispatchCommand, which switches on the opcode and calls a handler; the
 * handler applies the command and returns the index of the next row. Scripts compute with a static
 * file of byte registers, whose slot 0 acts as the accumulator for loads, tests and reads, and
 * with a 64-bit flag word, and both keep their values between runs. Conditional jumps run their
 * then-body or else-body through a nested runCommands call and then skip past both bodies. The
 * other handlers write their operands into game state held by GameScreen, GameResources, Actor,
 * GameCanvas and related classes.
 */
public final class CommandInterpreter {

    /**
     * Opcode values that dispatchCommand matches against byte 0 of each row; they run from 0 to 57
     * without gaps, and any byte outside that range reaches the default case.
     */
    private static final int CMD_PLAY_MUSIC = 0;
    private static final int CMD_NOP = 1;
    private static final int CMD_CREATE_ACTOR = 2;
    private static final int CMD_CENTER_CAMERA = 3;
    private static final int CMD_ADD_ACTION = 4;
    private static final int CMD_ALLOC_BUFFER = 5;
    private static final int CMD_WRITE_BUFFER = 6;
    private static final int CMD_QUEUE_DIALOGUE = 7;
    private static final int CMD_LOAD_REGISTER = 8;
    private static final int CMD_STORE_REGISTER = 9;
    private static final int CMD_ADD_IMMEDIATE = 10;
    private static final int CMD_MUL_ACCUMULATOR = 11;
    private static final int CMD_SET_IMMEDIATE = 12;
    private static final int CMD_SUB_REGISTERS = 13;
    private static final int CMD_CONDITIONAL_JUMP = 14;
    private static final int CMD_JUMP = 15;
    private static final int CMD_READ_BIT = 16;
    private static final int CMD_WRITE_BIT = 17;
    private static final int CMD_SUB_IMMEDIATE = 18;
    private static final int CMD_SET_EVENT_ACTIVE = 19;
    private static final int CMD_GIVE_ITEM = 20;
    private static final int CMD_JOIN_PARTY = 21;
    private static final int CMD_SET_OBJECT_VISIBLE = 22;
    private static final int CMD_SET_OBJECT_POSITION = 23;
    private static final int CMD_SET_OBJECT_PAIR = 24;
    private static final int CMD_SET_OBJECT_DATA = 25;
    private static final int CMD_READ_PROGRESS_SAVED = 26;
    private static final int CMD_GET_UNIT_FIELD = 27;
    private static final int CMD_SET_UNIT_FIELD = 28;
    private static final int CMD_SET_GOAL_TEXT = 29;
    private static final int CMD_END_LEVEL = 30;
    private static final int CMD_END = 31;
    private static final int CMD_SHOW_GOALS = 32;
    private static final int CMD_SET_UNIT_ORDERS = 33;
    private static final int CMD_SET_CAMERA_FOLLOW = 34;
    private static final int CMD_READ_INPUT = 35;
    private static final int CMD_FLUSH_INPUT = 36;
    private static final int CMD_SET_MENU_SELECTION = 37;
    private static final int CMD_READ_STATE = 38;
    private static final int CMD_SET_SCENE_STATE = 39;
    private static final int CMD_SET_EVENT_KIND = 40;
    private static final int CMD_SELECT_LEVEL = 41;
    private static final int CMD_SET_INPUT_LOCKED = 42;
    private static final int CMD_GIVE_GOLD = 43;
    private static final int CMD_RESET = 44;
    private static final int CMD_SHOW_STORY = 45;
    private static final int CMD_INIT_SCROLL_TEXT = 46;
    private static final int CMD_SET_PAUSED = 47;
    private static final int CMD_SHOW_BANNER = 48;
    private static final int CMD_SHOW_IMAGE_BANNER = 49;
    private static final int CMD_SHOW_IMAGE_BANNER_ALT = 50;
    private static final int CMD_SHOW_LOADING = 51;
    private static final int CMD_SHOW_JOIN_MESSAGE = 52;
    private static final int CMD_SHOW_LEAVE_MESSAGE = 53;
    private static final int CMD_SHOW_SAVED_MESSAGE = 54;
    private static final int CMD_CHECK_STATE = 55;
    private static final int CMD_SHOW_CLEARED_MESSAGE = 56;
    private static final int CMD_PADDING = 57;

    /**
     * Register indices come straight from signed byte operands, so the array built here holds
     * slots 0 to 64, and any other index throws ArrayIndexOutOfBoundsException. The array is sized
     * once, when the class loads, and assigning registerLimit afterwards does not resize it. Slot
     * 0 is the accumulator that loads, comparisons, reads and most arithmetic results go through.
     */
    public static int registerLimit = 64;
    public static byte[] registers = new byte[registerLimit + 1];

    /**
     * Holds sixty-four script flags, one per bit. opReadBit and opWriteBit mask the bit index with
     * 63, so index 64 addresses bit 0 and index 70 addresses bit 6. Like registers, the flags keep
     * their values across runCommands calls until a script overwrites them.
     */
    public static long bitFlags = 0;

    /**
     * Each handler receives the script and the index of its own row and returns the index of the
     * next row to run; every handler except the two jumps and opEnd returns pc + 1.
     */
    private static int opPlayMusic(final byte[][] bytecode, int pc) {
        // Passes operands 1 and 2 to playTrack as track and loop count, at priority 1.
        MusicPlayer.playTrack(bytecode[pc][1], 1, bytecode[pc][2]);
        return pc + 1;
    }

    private static int opNop(final byte[][] bytecode, int pc) {
        return pc + 1;
    }

    /**
     * Operands 1 to 3 go to Actor.create as single bytes, and operands 4-5 and 6-7 as big-endian
     * 16-bit values. The high byte keeps its sign through the shift, while the low byte is masked
     * with 255 so it is not sign-extended: bytes 0x01 and 0x2C give 300, and bytes 0x00 and 0xC8
     * give 200 rather than -56.
     */
    private static int opCreateActor(final byte[][] bytecode, int pc) {
        Actor.create(bytecode[pc][1], bytecode[pc][2], bytecode[pc][3], (short) ((bytecode[pc][4] << 8) | (bytecode[pc][5] & 255)), (short) ((bytecode[pc][6] << 8) | (bytecode[pc][7] & 255)));
        return pc + 1;
    }

    private static int opCenterCamera(final byte[][] bytecode, int pc) {
        // The operands are tile coordinates, decoded as big-endian shorts the same way as in
        // opCreateActor.
        final short x = (short) ((bytecode[pc][1] << 8) | (bytecode[pc][2] & 255));
        final short y = (short) ((bytecode[pc][3] << 8) | (bytecode[pc][4] & 255));
        // centerCamera is given the tile coordinates scaled by the cell size, so x 5 with
        // cellWidth 16 centers on 80.
        GameScreen gameScreen;
        (gameScreen = GameResources.getGameState()).centerCamera(x * gameScreen.tileMap.cellWidth, y * gameScreen.tileMap.cellHeight);
        Actor actor;
        // After scrolling, a different actor under the cursor becomes the selection and
        // unitCardX is set to -74. If the same actor is already selected, neither field
        // changes.
        if (gameScreen.state == 0
                && (actor = Actor.findActorAt(GameScreen.viewX + GameScreen.cursorX, GameScreen.viewY
                        + GameScreen.cursorY, gameScreen.tileMap != null ? gameScreen.tileMap.cellWidth : 0,
                        gameScreen.tileMap != null ? gameScreen.tileMap.cellHeight : 0)) != null
                && actor.id != gameScreen.selectedIndex) {
            gameScreen.selectedIndex = actor.id;
            gameScreen.unitCardX = -74;
        }
        return pc + 1;
    }

    private static int opAddAction(final byte[][] bytecode, int pc) {
        // In this row, operand 1 is the action kind, operands 2-3 and 4-5 are x and y as
        // big-endian shorts, and operand 6 is the event index.
        final byte kind = bytecode[pc][1];
        final short xPos = (short) ((bytecode[pc][2] << 8) | (bytecode[pc][3] & 255));
        final short yPos = (short) ((bytecode[pc][4] << 8) | (bytecode[pc][5] & 255));
        final byte eventIndex = bytecode[pc][6];
        // Each action takes four consecutive slots: kind, x, y and the event index. With
        // mapActionCount 3 it writes slots 12 to 15. Nothing here grows the array.
        int slot = GameScreen.mapActionCount * 4;
        GameScreen.mapActions[slot++] = kind;
        GameScreen.mapActions[slot++] = xPos;
        GameScreen.mapActions[slot++] = yPos;
        GameScreen.mapActions[slot] = eventIndex;
        // The count goes up only after all four slots are written, so the next opAddAction appends
        // directly after this entry.
        GameScreen.mapActionCount++;
        return pc + 1;
    }

    private static int opAllocBuffer(final byte[][] bytecode, int pc) {
        // size is a signed byte, so a table holds at most 127 entries, and a negative size throws
        // NegativeArraySizeException.
        final byte selector = bytecode[pc][1];
        final byte size = bytecode[pc][2];
        // Operand 0 selects shopItemsA and any other value selects shopItemsB. Both tables share
        // the shopFillIndex write index, so each must be allocated and filled before the other is
        // started.
        if (selector == 0) {
            GameScreen.shopItemsA = new byte[size];
            GameScreen.shopFillIndex = 0;
        } else {
            GameScreen.shopItemsB = new byte[size];
            GameScreen.shopFillIndex = 0;
        }
        GameScreen.shopFillIndex = 0;
        return pc + 1;
    }

    private static int opWriteBuffer(final byte[][] bytecode, int pc) {
        // The selector must name the table allocated most recently, because the shared
        // shopFillIndex counts only the entries written since the last allocation.
        final byte selector = bytecode[pc][1];
        final byte value = bytecode[pc][2];
        if (selector == 0) {
            // Appends at shopFillIndex. Writing past the size given to opAllocBuffer throws
            // ArrayIndexOutOfBoundsException.
            GameScreen.shopItemsA[GameScreen.shopFillIndex++] = value;
        } else {
            // Works the same as the append to shopItemsA, bounded by the size given for
            // shopItemsB.
            GameScreen.shopItemsB[GameScreen.shopFillIndex++] = value;
        }
        return pc + 1;
    }

    private static int opQueueDialogue(final byte[][] bytecode, int pc) {
        // The operands are read in row order but passed in a different order: the name icon from
        // operand 5 goes third, ahead of the text table and entry from operands 3 and 4.
        final byte boxStyle = bytecode[pc][1];
        final byte portrait = bytecode[pc][2];
        final byte textTable = bytecode[pc][3];
        final byte textEntry = bytecode[pc][4];
        final byte nameIcon = bytecode[pc][5];
        GameScreen.queueDialogue(boxStyle, portrait, nameIcon, textTable, textEntry);
        return pc + 1;
    }

    private static int opLoadRegister(final byte[][] bytecode, int pc) {
        // The operand is a register index from 0 to 64; index 0 reloads the accumulator from
        // itself and leaves it unchanged.
        final byte register = bytecode[pc][1];
        // Copies that register into the accumulator; opStoreRegister does the reverse.
        registers[0] = registers[register];
        return pc + 1;
    }

    private static int opStoreRegister(final byte[][] bytecode, int pc) {
        final byte register = bytecode[pc][1];
        // Copies the accumulator into the named register, the reverse of opLoadRegister; index 0
        // changes nothing.
        registers[register] = registers[0];
        return pc + 1;
    }

    private static int opAddImmediate(final byte[][] bytecode, int pc) {
        final byte register = bytecode[pc][1];
        final byte value = bytecode[pc][2];
        // The compound assignment narrows the result back to byte, so the sum wraps: a register
        // holding 120 plus 10 becomes -126. A negative immediate subtracts in place.
        registers[register] += value;
        return pc + 1;
    }

    private static int opMulAccumulator(final byte[][] bytecode, int pc) {
        final byte v = bytecode[pc][1];
        // Multiplies only the accumulator, with the same byte wrap: 20 times 10 gives 200, which
        // is stored as -56.
        registers[0] *= v;
        return pc + 1;
    }

    private static int opSetImmediate(final byte[][] bytecode, int pc) {
        final byte register = bytecode[pc][1];
        final byte value = bytecode[pc][2];
        // Overwrites any register with the signed immediate, including the accumulator at index 0.
        registers[register] = value;
        return pc + 1;
    }

    private static int opSubRegisters(final byte[][] bytecode, int pc) {
        final byte first = bytecode[pc][1];
        final byte second = bytecode[pc][2];
        // Both operands are register indices, and only the accumulator receives the difference,
        // narrowed to byte: 100 minus -100 gives 200, which is stored as -56.
        registers[0] = (byte) (registers[first] - registers[second]);
        return pc + 1;
    }

    /**
     * Offsets are relative to this row. The then-body is rows pc + 1 up to pc + thenOffset and the
     * else-body is rows pc + thenOffset up to pc + elseOffset, each end excluded. Example: at row
     * 10 with offsets 3 and 6, a true condition runs rows 11 and 12, a false one runs rows 13 to
     * 15, and both continue at row 16.
     */
    private static int opConditionalJump(final byte[][] bytecode, int pc) {
        final byte mode = bytecode[pc][1];
        final byte thenOffset = bytecode[pc][2];
        final byte elseOffset = bytecode[pc][3];

        // Modes 0, 1 and -1 test the accumulator for zero, positive and negative; any other mode
        // leaves this true, so the then-body always runs.
        boolean condition = true;

        if (mode == 0) {
            condition = registers[0] == 0;
        } else if (mode == 1) {
            condition = registers[0] > 0;
        } else if (mode == -1) {
            condition = registers[0] < 0;
        }

        if (condition) {
            // The branch runs through a nested runCommands call whose return value is dropped, so
            // a jump or opEnd inside a branch ends only that branch. A conditional nested inside a
            // branch works the same way, one level deeper.
            runCommands(bytecode, pc + 1, pc + thenOffset);
        } else {
            runCommands(bytecode, pc + thenOffset, pc + elseOffset);
        }

        // Whichever branch ran, execution resumes after the else-body, skipping both bodies at
        // this level.
        return pc + elseOffset;
    }

    private static int opJump(final byte[][] bytecode, int pc) {
        // The offset is a signed byte relative to this row, so a jump reaches at most 128 rows
        // back or 127 rows forward; -4 returns to the row four above. An offset of 0 returns this
        // same row, and runCommands then runs it again without end.
        final byte jumpOffset = bytecode[pc][1];
        return pc + jumpOffset;
    }

    private static int opReadBit(final byte[][] bytecode, int pc) {
        // Masking with 63 keeps the shift within the 64 bits of bitFlags, and the accumulator
        // receives exactly 0 or 1.
        final byte bitIndex = (byte) (bytecode[pc][1] & 63);
        registers[0] = (byte) (bitFlags >> bitIndex & 1);
        return pc + 1;
    }

    private static int opWriteBit(final byte[][] bytecode, int pc) {
        final byte bitIndex = bytecode[pc][1];
        final byte value = bytecode[pc][2];
        // -1L - (1L << idx) equals the complement of that single bit, so for idx 3 it clears bit 3
        // and keeps all others. Only a value of 1 sets the bit; 0 or any other value clears it.
        final byte idx = (byte) (bitIndex & 63);
        if (value == 1) {
            bitFlags |= (1L << idx);
        } else {
            bitFlags &= (-1L - (1L << idx));
        }
        return pc + 1;
    }

    private static int opSubImmediate(final byte[][] bytecode, int pc) {
        final byte register = bytecode[pc][1];
        final byte value = bytecode[pc][2];
        // The result goes to register 0, leaving that register unchanged.
        registers[0] = (byte) (registers[register] - value);
        return pc + 1;
    }

    private static int opSetEventActive(final byte[][] bytecode, int pc) {
        final byte eventIndex = bytecode[pc][1];
        final byte value = bytecode[pc][2];
        // The event becomes active only for a value of exactly 1, and any other value deactivates
        // it. A negative or too large eventIndex throws before anything changes.
        GameResources.getGameState().mapEvents[eventIndex].active = value == 1;
        return pc + 1;
    }

    private static int opGiveItem(final byte[][] bytecode, int pc) {
        final byte itemId = bytecode[pc][1];
        // The second argument of showReward is true here, for an item id, and false in opGiveGold,
        // for a gold amount.
        GameResources.getGameState().showReward(itemId, true);
        return pc + 1;
    }

    private static int opJoinParty(final byte[][] bytecode, int pc) {
        // Operand 1 is the unit index and operand 2 is the animation id, both passed to whichever
        // join call runs.
        final byte unitIndex = bytecode[pc][1];
        final byte animId = bytecode[pc][2];
        final byte mode;
        // Operand 3 picks the call: 0 calls scheduleJoin, 1 calls joinParty, and other
        // values do nothing.
        if ((mode = bytecode[pc][3]) == 0) {
            GameResources.getGameState().scheduleJoin(unitIndex, animId);
        } else if (mode == 1) {
            GameScreen.joinParty(unitIndex, animId);
        }
        return pc + 1;
    }

    private static int opSetObjectVisible(final byte[][] bytecode, int pc) {
        final byte groupIndex = bytecode[pc][1];
        final byte visible = bytecode[pc][2];
        // The node is visible only for an operand value of 1; every other value hides it.
        GameResources.getGameState().mapNodes[groupIndex].setVisible(visible == 1);
        return pc + 1;
    }

    private static int opSetObjectPosition(final byte[][] bytecode, final int pc) {
        final byte groupIndex = bytecode[pc][1];
        // x and y are big-endian shorts from operands 2-3 and 4-5, passed to setPosition without
        // scaling.
        final short x = (short) ((bytecode[pc][2] << 8) | (bytecode[pc][3] & 255));
        final short y = (short) ((bytecode[pc][4] << 8) | (bytecode[pc][5] & 255));
        GameResources.getGameState().mapNodes[groupIndex].setPosition(x, y);
        return pc + 1;
    }

    private static int opSetObjectPair(final byte[][] bytecode, final int pc) {
        final byte groupIndex = bytecode[pc][1];
        final byte spriteRow = bytecode[pc][2];
        final byte sequence = bytecode[pc][3];
        // Both bytes are widened to short with their sign, so an operand of 0xFF becomes -1 in the
        // array.
        GameResources.getGameState().mapNodes[groupIndex].setData(new short[]{spriteRow, sequence});
        return pc + 1;
    }

    private static int opSetObjectData(final byte[][] bytecode, final int pc) {
        final byte groupIndex = bytecode[pc][1];
        final byte b2 = bytecode[pc][2];
        // The row holds one byte at operand 2 followed by four big-endian shorts in operands 3 to
        // 10, so it needs at least 11 bytes; the five values are stored in that order.
        final short n2 = (short) ((bytecode[pc][3] << 8) | (bytecode[pc][4] & 255));
        final short n3 = (short) ((bytecode[pc][5] << 8) | (bytecode[pc][6] & 255));
        final short n4 = (short) ((bytecode[pc][7] << 8) | (bytecode[pc][8] & 255));
        final short n5 = (short) ((bytecode[pc][9] << 8) | (bytecode[pc][10] & 255));
        GameResources.getGameState().mapNodes[groupIndex].setData(new short[]{b2, n2, n3, n4, n5});
        return pc + 1;
    }

    private static int opReadProgressSaved(final int pc) {
        // Reads one byte of the current save slot. The accumulator becomes 1 only when that byte
        // equals 2 and becomes 0 otherwise, ready for a conditional jump with mode 0 or 1.
        final byte marker = SaveStorage.getByteAt(0, 3, GameCanvas.saveSlot);
        registers[0] = (byte) ((marker == 2) ? 1 : 0);
        return pc + 1;
    }

    private static int opGetUnitField(final byte[][] bytecode, final int pc) {
        final byte unitIndex = bytecode[pc][1];
        final byte field = bytecode[pc][2];
        // An empty entry in GameScreen.units throws NullPointerException for every field code that
        // reads the actor.
        final Actor actor = GameScreen.units[unitIndex];
        // Fields 5, 7, 21 and 23 are cast to byte, keeping only their low 8 bits, so an experience
        // of 300 reads as 44. Codes 8 and 9 throw, and codes with no case, such as 12 to 15, leave
        // the accumulator as it was.
        switch (field) {
        case 0: {
            registers[0] = actor.side;
            break;
        }
        case 1: {
            registers[0] = actor.rowIndex;
            break;
        }
        case 2: {
            registers[0] = actor.level;
            break;
        }
        case 3: {
            registers[0] = actor.hp;
            break;
        }
        case 4: {
            registers[0] = actor.actionCount;
            break;
        }
        case 5: {
            registers[0] = (byte) actor.experience;
            break;
        }
        case 6: {
            registers[0] = actor.targetBias;
            break;
        }
        case 7: {
            registers[0] = (byte) actor.state;
            break;
        }
        case 8: {
            throw new IllegalArgumentException("not impelement.");
        }
        case 9: {
            throw new IllegalArgumentException("not impelement.");
        }
        case 10: {
            registers[0] = actor.animId;
            break;
        }
        case 11: {
            registers[0] = actor.equippedItem;
            break;
        }
        case 16: {
            registers[0] = actor.itemUses;
            break;
        }
        case 21: {
            registers[0] = (byte) actor.commandPhase;
            break;
        }
        case 22: {
            registers[0] = actor.hitMode;
            break;
        }
        case 23: {
            registers[0] = (byte) actor.aiType;
            break;
        }
        }
        return pc + 1;
    }

    private static int opSetUnitField(final byte[][] bytecode, final int pc) {
        final byte unitIndex = bytecode[pc][1];
        final byte field = bytecode[pc][2];
        final byte value = bytecode[pc][3];
        final Actor actor = GameScreen.units[unitIndex];
        // Uses the same field codes as opGetUnitField. Code 10 goes through setAnimId rather
        // than a direct store, and unknown codes are ignored.
        switch (field) {
        case 0: {
            actor.side = value;
            break;
        }
        case 1: {
            actor.rowIndex = value;
            break;
        }
        case 2: {
            actor.level = value;
            break;
        }
        case 3: {
            actor.hp = value;
            break;
        }
        case 4: {
            actor.actionCount = value;
            break;
        }
        case 5: {
            actor.experience = value;
            break;
        }
        case 6: {
            actor.targetBias = value;
            break;
        }
        case 7: {
            actor.state = value;
            break;
        }
        case 8: {
            throw new IllegalArgumentException("not impelement.");
        }
        case 9: {
            throw new IllegalArgumentException("not impelement.");
        }
        case 10: {
            actor.setAnimId(value);
            break;
        }
        case 11: {
            actor.equippedItem = value;
            break;
        }
        case 16: {
            actor.itemUses = value;
            break;
        }
        case 21: {
            actor.commandPhase = value;
            // falls through: the hitMode field is set as well
        }
        case 22: {
            actor.hitMode = value;
            break;
        }
        case 23: {
            actor.aiType = value;
            break;
        }
        default:
            break;
        }
        return pc + 1;
    }

    private static int opSetGoalText(final byte[][] bytecode, final int pc) {
        final byte table = bytecode[pc][1];
        final byte entry = bytecode[pc][2];
        final byte line;
        // The goals screen (drawGoals) shows the win and the lose condition, each given as table
        // and entry. Operand 3 equal to 1 writes the win text (winTextTable and winTextEntry); any
        // other value writes the lose text (loseTextTable and loseTextEntry).
        if ((line = bytecode[pc][3]) == 1) {
            GameScreen.winTextTable = table;
            GameScreen.winTextEntry = entry;
        } else {
            GameScreen.loseTextTable = table;
            GameScreen.loseTextEntry = entry;
        }
        return pc + 1;
    }

    private static int opEndLevel(final byte[][] bytecode, int pc) {
        // Both branches refresh the player list first and re-enable input last. Operand 1 equal to
        // 1 sets stageWon and parameter 0; anything else sets stageLost and parameter 1.
        Actor.resetTurns(Actor.playerHead);
        if (bytecode[pc][1] == 1) {
            GameScreen.stageWon = true;
            GameScreen.bannerSprite.setSpriteId(101);
            GameScreen.bannerSprite.setSequence(0, 1);
        } else {
            GameScreen.stageLost = true;
            GameScreen.bannerSprite.setSpriteId(101);
            GameScreen.bannerSprite.setSequence(1, 1);
        }
        GameCanvas.enableInput(true);
        return pc + 1;
    }

    private static int opEnd(final byte[][] bytecode) {
        return bytecode.length;
    }

    private static int opShowGoals(final int pc) {
        GameResources.getGameState().setScreenState(18);
        return pc + 1;
    }

    private static int opSetUnitOrders(final byte[][] bytecode, final int pc) {
        // Operand 2 picks the order, and operands 3 and 4 are its arguments. For codes 65, 82 and
        // 83, b4 equal to 1 appends the new entry to the existing commandQueue, and any other
        // value replaces the queue. Example: code 65 with b3 7 and b4 1 turns a queue of S() into
        // S()A(7).
        final byte unitIndex = bytecode[pc][1];
        
        final byte order = bytecode[pc][2];
        final byte b3 = bytecode[pc][3];
        final byte b4 = bytecode[pc][4];
        final Actor actor = GameScreen.units[unitIndex];
        switch (order) {
        // Code 73 takes no arguments and only clears the queue; the phase and state below are
        // still reset.
        case 73: {
            actor.commandQueue = null;
            break;
        }
        case 65: {
            if (b4 == 1) {
                // Appended entries are joined with no separator, so repeated appends build strings
                // such as A(1)A(2).
                actor.commandQueue = new StringBuffer().append(actor.commandQueue).append("A(").append(b3).append(")")
                        .toString();
                break;
            }
            actor.commandQueue = new StringBuffer().append("A(").append(b3).append(")").toString();
            break;
        }
        case 82: {
            if (b4 == 1) {
                actor.commandQueue = new StringBuffer().append(actor.commandQueue).append("R(0,").append(b3).append(")")
                        .toString();
                break;
            }
            actor.commandQueue = new StringBuffer().append("R(0,").append(b3).append(")").toString();
            break;
        }
        case 71: {
            final GameScreen gameScreen;
            (gameScreen = GameResources.getGameState()).computeReach(actor);
            // computeReach must run first, because reachStats[0] and rangeRadius are read after it.
            final int bitCount = gameScreen.reachStats[0] + gameScreen.rangeRadius;
            // moveDirs is kept when it already holds at least reachStats[0] + 1 entries; otherwise
            // it is replaced by a larger array.
            if (gameScreen.moveDirs == null || gameScreen.moveDirs.length < gameScreen.reachStats[0] + 1) {
                gameScreen.moveDirs = new int[gameScreen.reachStats[0] + 1];
            }
            // Under this code, b3 and b4 are passed through to tracePath rather than choosing
            // append mode, and the queue is always replaced with G().
            gameScreen.tracePath(bitCount, b3, b4);
            actor.commandQueue = "G()";
            break;
        }
        case 83: {
            if (b4 == 1) {
                actor.commandQueue = new StringBuffer().append(actor.commandQueue).append("S()").toString();
                break;
            }
            actor.commandQueue = "S()";
            break;
        }
        }
        // These two assignments run after every order code, including codes with no case, so the
        // unit always ends with command phase 2 and state 0.
        actor.commandPhase = 2;
        actor.state = 0;
        return pc + 1;
    }

    private static int opSetCameraFollow(final byte[][] bytecode, final int pc) {
        // Following is on only for an operand value of 1; every other value turns it off.
        GameScreen.cameraFollowsActor = (bytecode[pc][1] == 1);
        return pc + 1;
    }

    private static int opReadInput(final int pc) {
        // The input code is narrowed to byte, so only its low 8 bits reach the accumulator.
        registers[0] = (byte) GameCanvas.getInputCode();
        return pc + 1;
    }

    private static int opFlushInput(final int pc) {
        GameCanvas.clearKeys();
        return pc + 1;
    }

    private static int opSetMenuSelection(final byte[][] bytecode, int pc) {
        final byte menu = bytecode[pc][1];
        final byte selection = bytecode[pc][2];
        // Each branch first stores the selection in game state and then moves the matching
        // highlight node, whose x is always 0.
        final SceneNode[] nodes = GameResources.nodes;
        // Menu 0 moves node 3 to the posY of node 4 + selection. Menus 1 and 2 place nodes 31 and 52
        // at selection * 24, so 3 gives y 72. Other menus do nothing.
        if (menu == 0) {
            GameResources.getGameState().selectedItem = selection;
            nodes[3].setPosition(0, nodes[4 + selection].posY);
        } else if (menu == 1) {
            GameScreen.entryCursor = selection;
            nodes[31].setPosition(0, selection * 24);
        } else if (menu == 2) {
            GameResources.getGameState().keyPos = selection;
            nodes[52].setPosition(0, selection * 24);
        }
        return pc + 1;
    }

    private static int opReadState(final byte[][] bytecode, final int pc) {
        final byte selector;
        // Selectors 0, 2 and 3 copy game state, narrowed to byte, while selector 1 copies register
        // 17 into the accumulator; any other selector leaves the accumulator unchanged.
        if ((selector = bytecode[pc][1]) == 0) {
            registers[0] = (byte) GameResources.getGameState().state;
        } else if (selector == 1) {
            registers[0] = registers[17];
        } else if (selector == 2) {
            registers[0] = (byte) GameResources.getGameState().turnSide;
        } else if (selector == 3) {
            registers[0] = (byte) GameResources.getGameState().selectedIndex;
        }
        return pc + 1;
    }

    private static int opSetSceneState(final byte[][] bytecode, int pc) {
        final byte kind = bytecode[pc][1];
        final byte value = bytecode[pc][2];
        final GameScreen gameState = GameResources.getGameState();
        // Only kinds 0 and 3 do anything; other kinds return without changing anything.
        if (kind == 0) {
            gameState.setScreenState(value);
            // Setting screen state 19 is followed by setupDeployment.
            if (value == 19) {
                gameState.setupDeployment();
            }
        } else {
            // kind 3 selects a unit and centers the camera on it
            if (kind == 3) {
                // An empty unit slot is skipped, leaving the selection and the camera as they
                // were. Unlike opCenterCamera, this passes posX and posY to centerCamera without
                // scaling them by cell size.
                Actor unit = GameScreen.units[value];
                if (unit != null) {
                    gameState.selectedIndex = value;
                    gameState.centerCamera(unit.posX, unit.posY);
                }
            }
        }
        return pc + 1;
    }

    private static int opSetEventKind(final byte[][] bytecode, final int pc) {
        final byte eventIndex = bytecode[pc][1];
        final byte kind = bytecode[pc][2];
        // The kind byte is stored as given, and a negative or too large eventIndex throws.
        GameResources.getGameState().mapEvents[eventIndex].kind = kind;
        return pc + 1;
    }

    private static int opSelectLevel(final byte[][] bytecode, final int pc) {
        final byte level;
        // A non-negative operand saves progress with that level as the next one and stores it in
        // levelNumber before entering the loading scene. A negative one enters a different scene
        // without saving. Draw.changeScene runs on both paths.
        if ((level = bytecode[pc][1]) >= 0) {
            GameScreen.saveProgress(level);
            GameCanvas.levelNumber = level;
            shuiHuMIDlet.canvas.enterScene(3, 2, 3);
        } else {
            shuiHuMIDlet.canvas.enterScene(2, 2, 4);
        }
        Draw.changeScene(2, 0);
        return pc + 1;
    }

    private static int opSetInputLocked(final byte[][] bytecode, final int pc) {
        // Input is locked only for an operand of 1; any other value unlocks it.
        GameScreen.inputLocked = (bytecode[pc][1] == 1);
        return pc + 1;
    }

    private static int opGiveGold(final byte[][] bytecode, final int pc) {
        // Unlike opGiveItem, which reads one byte, the amount is a two-byte short.
        final short amount = (short) ((bytecode[pc][1] << 8) | (bytecode[pc][2] & 255));
        GameResources.getGameState().showReward(amount, false);
        return pc + 1;
    }

    private static int opReset(final int pc) {
        // Hands off to resetGame and then continues with the next row of the same script.
        GameResources.getGameState().resetGame();
        return pc + 1;
    }

    private static int opShowStory(final byte[][] bytecode, final int pc) {
        // Operands 1-2 give the image as a big-endian short, operand 3 equal to 1 sets noText, and
        // operand 4 is the event index.
        final short image = (short) ((bytecode[pc][1] << 8) | (bytecode[pc][2] & 255));
        final boolean noText = bytecode[pc][3] == 1;
        final byte eventIndex = bytecode[pc][4];
        GameResources.getGameState().showStory(image, noText, eventIndex);
        return pc + 1;
    }

    private static int opInitScrollText(final byte[][] bytecode, final int pc) {
        // Operands 1 and 2 are passed as bytes, followed by two big-endian shorts from operands
        // 3-4 and 5-6.
        GameScreen.initScrollText(bytecode[pc][1], bytecode[pc][2], (short) ((bytecode[pc][3] << 8) | (bytecode[pc][4] & 255)),
                (short) ((bytecode[pc][5] << 8) | (bytecode[pc][6] & 255)));
        return pc + 1;
    }

    private static int opSetPaused(final byte[][] bytecode, final int pc) {
        // Pauses only for an operand of 1; any other value resumes.
        GameScreen.isPaused = (bytecode[pc][1] == 1);
        return pc + 1;
    }

    private static int opShowBanner(final byte[][] bytecode, final int pc) {
        final short spriteRow = (short) ((bytecode[pc][1] << 8) | (bytecode[pc][2] & 255));
        final byte eventIndex = bytecode[pc][3];
        // bannerBox is replaced before startTransition runs. This variant uses the operand as the
        // sprite id and passes -1 as the third argument.
        GameScreen.bannerBox = GameResources.createSprite(spriteRow);
        GameResources.getGameState().startTransition(spriteRow, eventIndex, -1);
        GameScreen.bannerBox.setSequence(0);
        return pc + 1;
    }

    private static int opShowImageBanner(final byte[][] bytecode, final int pc) {
        final short image = (short) ((bytecode[pc][1] << 8) | (bytecode[pc][2] & 255));
        final byte eventIndex = bytecode[pc][3];
        // The image variants always use sprite 105, pass the operand as startTransition's third
        // argument, the background image, and differ only in setSequence.
        GameScreen.bannerBox = GameResources.createSprite(105);
        GameResources.getGameState().startTransition(105, eventIndex, image);
        GameScreen.bannerBox.setSequence(0, 1);
        return pc + 1;
    }

    private static int opShowImageBannerAlt(final byte[][] bytecode, final int pc) {
        final short image = (short) ((bytecode[pc][1] << 8) | (bytecode[pc][2] & 255));
        final byte eventIndex = bytecode[pc][3];
        GameScreen.bannerBox = GameResources.createSprite(105);
        GameResources.getGameState().startTransition(105, eventIndex, image);
        GameScreen.bannerBox.setSequence(1, 1);
        return pc + 1;
    }

    private static int opShowLoading(final byte[][] bytecode, final int pc) {
        final byte eventIndex = bytecode[pc][1];
        // The five fixed-screen opcodes pass the same code, -1 to -5, as first and third argument,
        // with operand 1 between.
        GameResources.getGameState().startTransition(-1, eventIndex, -1);
        return pc + 1;
    }

    private static int opShowJoinMessage(final byte[][] bytecode, final int pc) {
        final byte eventIndex = bytecode[pc][1];
        GameResources.getGameState().startTransition(-2, eventIndex, -2);
        return pc + 1;
    }

    private static int opShowLeaveMessage(final byte[][] bytecode, final int pc) {
        final byte eventIndex = bytecode[pc][1];
        GameResources.getGameState().startTransition(-3, eventIndex, -3);
        return pc + 1;
    }

    private static int opShowSavedMessage(final byte[][] bytecode, final int pc) {
        final byte eventIndex = bytecode[pc][1];
        GameResources.getGameState().startTransition(-4, eventIndex, -4);
        return pc + 1;
    }

    /**
     * The parameter is the current row index, which is returned plus one. Scene 0 opens only when
     * the canvas reports 0 for index 0; otherwise the row does nothing.
     */
    private static int opCheckState(final int n) {
        if (shuiHuMIDlet.canvas.getIndex(0) == 0) {
            GameCanvas.openScene(0);
        }
        return n + 1;
    }

    private static int opShowClearedMessage(final byte[][] bytecode, final int pc) {
        final byte eventIndex = bytecode[pc][1];
        GameResources.getGameState().startTransition(-5, eventIndex, -5);
        return pc + 1;
    }

    /**
     * Ignores its operands and advances, the same as opNop.
     */
    private static int opPadding(final byte[][] bytecode, final int pc) {
        return pc + 1;
    }

    /**
     * An index at or past array.length comes back unchanged and nothing runs, which is why
     * runCommands needs end to stay within the script.
     */
    private static int dispatchCommand(final byte[][] array, int n) {
        if (n < array.length) {
            // Byte 0 of the row is the opcode; a negative byte or one above 57 falls to the
            // default case.
            switch (array[n][0]) {
            case CMD_PLAY_MUSIC: {
                n = opPlayMusic(array, n);
                break;
            }
            case CMD_NOP: {
                n = opNop(array, n);
                break;
            }
            case CMD_CREATE_ACTOR: {
                n = opCreateActor(array, n);
                break;
            }
            case CMD_CENTER_CAMERA: {
                n = opCenterCamera(array, n);
                break;
            }
            case CMD_ADD_ACTION: {
                n = opAddAction(array, n);
                break;
            }
            case CMD_ALLOC_BUFFER: {
                n = opAllocBuffer(array, n);
                break;
            }
            case CMD_WRITE_BUFFER: {
                n = opWriteBuffer(array, n);
                break;
            }
            case CMD_QUEUE_DIALOGUE: {
                n = opQueueDialogue(array, n);
                break;
            }
            case CMD_LOAD_REGISTER: {
                n = opLoadRegister(array, n);
                break;
            }
            case CMD_STORE_REGISTER: {
                n = opStoreRegister(array, n);
                break;
            }
            case CMD_ADD_IMMEDIATE: {
                n = opAddImmediate(array, n);
                break;
            }
            case CMD_MUL_ACCUMULATOR: {
                n = opMulAccumulator(array, n);
                break;
            }
            case CMD_SET_IMMEDIATE: {
                n = opSetImmediate(array, n);
                break;
            }
            case CMD_SUB_REGISTERS: {
                n = opSubRegisters(array, n);
                break;
            }
            case CMD_CONDITIONAL_JUMP: {
                n = opConditionalJump(array, n);
                break;
            }
            case CMD_JUMP: {
                n = opJump(array, n);
                break;
            }
            case CMD_READ_BIT: {
                n = opReadBit(array, n);
                break;
            }
            case CMD_WRITE_BIT: {
                n = opWriteBit(array, n);
                break;
            }
            case CMD_SUB_IMMEDIATE: {
                n = opSubImmediate(array, n);
                break;
            }
            case CMD_SET_EVENT_ACTIVE: {
                n = opSetEventActive(array, n);
                break;
            }
            case CMD_GIVE_ITEM: {
                n = opGiveItem(array, n);
                break;
            }
            case CMD_JOIN_PARTY: {
                n = opJoinParty(array, n);
                break;
            }
            case CMD_SET_OBJECT_VISIBLE: {
                n = opSetObjectVisible(array, n);
                break;
            }
            case CMD_SET_OBJECT_POSITION: {
                n = opSetObjectPosition(array, n);
                break;
            }
            case CMD_SET_OBJECT_PAIR: {
                n = opSetObjectPair(array, n);
                break;
            }
            case CMD_SET_OBJECT_DATA: {
                n = opSetObjectData(array, n);
                break;
            }
            case CMD_READ_PROGRESS_SAVED: {
                n = opReadProgressSaved(n);
                break;
            }
            case CMD_GET_UNIT_FIELD: {
                n = opGetUnitField(array, n);
                break;
            }
            case CMD_SET_UNIT_FIELD: {
                n = opSetUnitField(array, n);
                break;
            }
            case CMD_SET_GOAL_TEXT: {
                n = opSetGoalText(array, n);
                break;
            }
            case CMD_END_LEVEL: {
                n = opEndLevel(array, n);
                break;
            }
            case CMD_END: {
                n = opEnd(array);
                break;
            }
            case CMD_SHOW_GOALS: {
                n = opShowGoals(n);
                break;
            }
            case CMD_SET_UNIT_ORDERS: {
                n = opSetUnitOrders(array, n);
                break;
            }
            case CMD_SET_CAMERA_FOLLOW: {
                n = opSetCameraFollow(array, n);
                break;
            }
            case CMD_READ_INPUT: {
                n = opReadInput(n);
                break;
            }
            case CMD_FLUSH_INPUT: {
                n = opFlushInput(n);
                break;
            }
            case CMD_SET_MENU_SELECTION: {
                n = opSetMenuSelection(array, n);
                break;
            }
            case CMD_READ_STATE: {
                n = opReadState(array, n);
                break;
            }
            case CMD_SET_SCENE_STATE: {
                n = opSetSceneState(array, n);
                break;
            }
            case CMD_SET_EVENT_KIND: {
                n = opSetEventKind(array, n);
                break;
            }
            case CMD_SELECT_LEVEL: {
                n = opSelectLevel(array, n);
                break;
            }
            case CMD_SET_INPUT_LOCKED: {
                n = opSetInputLocked(array, n);
                break;
            }
            case CMD_GIVE_GOLD: {
                n = opGiveGold(array, n);
                break;
            }
            case CMD_RESET: {
                n = opReset(n);
                break;
            }
            case CMD_SHOW_STORY: {
                n = opShowStory(array, n);
                break;
            }
            case CMD_INIT_SCROLL_TEXT: {
                n = opInitScrollText(array, n);
                break;
            }
            case CMD_SET_PAUSED: {
                n = opSetPaused(array, n);
                break;
            }
            case CMD_SHOW_BANNER: {
                n = opShowBanner(array, n);
                break;
            }
            case CMD_SHOW_IMAGE_BANNER: {
                n = opShowImageBanner(array, n);
                break;
            }
            case CMD_SHOW_IMAGE_BANNER_ALT: {
                n = opShowImageBannerAlt(array, n);
                break;
            }
            case CMD_SHOW_LOADING: {
                n = opShowLoading(array, n);
                break;
            }
            case CMD_SHOW_JOIN_MESSAGE: {
                n = opShowJoinMessage(array, n);
                break;
            }
            case CMD_SHOW_LEAVE_MESSAGE: {
                n = opShowLeaveMessage(array, n);
                break;
            }
            case CMD_SHOW_SAVED_MESSAGE: {
                n = opShowSavedMessage(array, n);
                break;
            }
            case CMD_CHECK_STATE: {
                n = opCheckState(n);
                break;
            }
            case CMD_SHOW_CLEARED_MESSAGE: {
                n = opShowClearedMessage(array, n);
                break;
            }
            case CMD_PADDING: {
                n = opPadding(array, n);
                break;
            }
            default: {
                // An unknown opcode only prints a message and leaves n unchanged, so runCommands
                // dispatches the same row again on every pass and never reaches end.
                System.out.println(new StringBuffer().append("CMD_ID: ").append(array[n][0]).append("Not implemented.")
                        .toString());
                break;
            }
            }
        }
        return n;
    }

    /**
     * Runs rows from pc up to, but not including, end, and returns the index where it stopped.
     * That index can pass end after a jump or a halt opcode. end must be at most commands.length.
     */
    public static int runCommands(final byte[][] commands, int pc, final int end) {
        // Each pass runs one row, and the loop ends only when a handler returns an index at or
        // past end.
        while (pc < end) {
            pc = dispatchCommand(commands, pc);
        }
        return pc;
    }
}
