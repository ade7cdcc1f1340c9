/**
 * Keeps the battle screen's shared state, mostly in static fields (camera, cursor, units, the
 * commands records), and the menu handlers that act on it. handleActionMenu and handleSystemMenu
 * switch on menuSelection. The targeting paths fill a small grid through markTargets, gather unit
 * indexes from it into candidates, centre the view on the pick and move on with setMenuState.
 * saveBattleResults and saveRole write a per-role summary that loadRole reads back. saveState and
 * writeRole write a full snapshot at fixed offsets in record Profile.selectedSlot + 1. loadState
 * (units, camera, cursor) and readState (tables, clock, events, cells) read those offsets back, so
 * each write offset must keep matching its read.
 */
public final class BattleScene {
    /**
     * Added to cursorX in loadState to get the map tile whose unit becomes focused.
     */
    public static int cameraX;
    public static int cameraY;

    public static int screenWidth = 176;

    public static int cursorX;
    public static int cursorY;

    public static byte levelNumber;

    /**
     * Its width and height bound the unit lookup in loadState, and it is handed to strike when
     * attacking.
     */
    public GridMetrics tileMap;

    public static InfoPanel infoPanel = new InfoPanel();

    /**
     * Each item's id, value, locked flag and up to five subIds go into the snapshot by index, so
     * restoring needs the same array length.
     */
    public MenuItem[] cells;

    /**
     * Each event saves one value plus one bit of a 64-bit active mask, so only the first 64
     * indexes get separate bits.
     */
    public Block[] mapEvents;

    public static int loseTextTable = 0;

    public static boolean stageWon = false;

    public static int victoryStep = 0;

    public static boolean stageLost = false;

    public static int cursorIndex;

    /**
     * Holds the id of the unit under the cursor after loadState, or -1 when the tile is empty.
     */
    public int focusedUnitIndex = -1;

    public int scrollOffset;

    public static boolean dialogVisible;

    public static boolean choiceVisible;

    public int helpTitleId = 0;
    public int helpLineCount = 0;
    public int helpPage = 0;
    /**
     * Upper end of the wrap range used by scrollText, so pages run 0 to 15 by default.
     */
    public int lastHelpPage = 15;
    /**
     * Starting text position; scrollText puts it back to 65 whenever the page changes.
     */
    public int helpTextY = 65;
    public int helpTextBottom = 0;
    public int helpScroll = 0;
    public int helpViewHeight = 0;
    /**
     * Chosen row, read by both handleSystemMenu and handleActionMenu as their case number.
     */
    public int menuSelection = 0;
    private boolean inMenu = false;

    // event records, four ints each
    public static int[] commands = new int[40];

    /**
     * Number of live records in commands, as handleActionMenu reads it. Forty ints hold at most ten
     * records: field 0 is the type, field 1 a unit index, field 3 an index into mapEvents.
     */
    public static int commandCount = 0;
    /**
     * Start of the chosen record in commands, set by action 0 to index times four and read by
     * actions 2 and 3.
     */
    public static int commandOffset = 0;
    public int turnCount = 0;
    private static AnimSprite bannerSprite = null;
    /**
     * Filled by scanEntries and updateFormationSlots; castSelectedSkill reads the entry at
     * rowIndex.
     */
    private int[] listSlots = new int[5];
    private int listSlotCount = 0;
    public static int rowIndex = 0;
    public int firstVisible = 0;
    public int lastVisible = 0;
    private boolean confirmMode = false;
    /**
     * Indexed by choice; the dialog handlers treat the value 13 as the accepting answer.
     */
    private byte[] actionIds = new byte[2];
    public int choice = 0;
    public boolean confirmPending = false;
    /**
     * Used as the target that markRing marks with each selected ring.
     */
    private byte[][] rangeGrid = null;
    private byte[] candidates = null;
    private int candidateIndex = 0;
    private int candidateCount = 0;
    private boolean canAttack = false;
    /**
     * Set by action 7 to the bit length of the piece's range mask and reused as the half-width of
     * the target grids.
     */
    public byte rangeRadius = 0;
    public int pathLength = 0;
    public Unit selectedUnit = null;

    public static Unit[] units;

    public static int characterCount;

    /**
     * Indexed by a unit's zone; its value times 49 plus the unit index is the code markTargets
     * writes into target grids.
     */
    private static final int[] relations;

    public static int spareCount;

    public static int charReveal;

    // picks a random wounded unit in range
    private void selectHealTarget() {
        byte radius;
        // One entry per ring; the grid spans radius cells on each side of the centre, so radius 2
        // gives a 5 by 5 grid.
        byte[] rings = new byte[radius = this.rangeRadius];
        byte[][] targetGrid = new byte[2 * radius + 1][2 * radius + 1];
        for (int i = 0; i < radius; i++) {
            // The fixed mask 2 has only bit 1 set, so only rings[1] is marked, and only when
            // radius is at least 2.
            if ((2 & 1 << i) != 0) {
                rings[i] = 2;
            }
        }
        markRing(rangeGrid, radius, radius, radius, rings);
        // candidates is sized by markTargets's count, but only wounded units are stored below.
        // Slots past candidateCount stay zero.
        candidates = new byte[markTargets(selectedUnit, targetGrid, radius, 0, 2)];
        // Starts at -1 because it is incremented before each store, putting the first wounded unit
        // in slot 0.
        int last = -1;
        // The four sweeps cover the cells with row offset below 0 and column at or above 0, then
        // row at or above 0 and column above 0, then row above 0 and column at or below 0, then
        // row at or below 0 and column below 0. Each cell within Manhattan distance 1 to radius is
        // read once and the centre never is. With radius 1 the order is [0][1], [1][2], [2][1],
        // [1][0].
        for (int i = 0; i < radius; i++) {
            for (int j = -(radius - i); j < 0; j++) {
                byte cell;
                if ((cell = targetGrid[radius + j][radius + i]) > 0) {
                    // Positive cells hold relations[zone] * 49 + unitIndex. Adding 49 before the
                    // modulo recovers the index, so cell 52 gives unit 3.
                    byte unitIndex = (byte) ((cell + 48 + 1) % 49);
                    // Only units below full health become candidates; a full unit on a friendly
                    // cell is skipped.
                    if (units[unitIndex].hp < units[unitIndex].maxHp) {
                        last++;
                        candidates[last] = unitIndex;
                    }
                }
            }
        }
        for (int i = 0; i < radius; i++) {
            for (int j = radius - i; j > 0; j--) {
                byte cell;
                if ((cell = targetGrid[radius + i][radius + j]) > 0) {
                    byte unitIndex = (byte) ((cell + 48 + 1) % 49);
                    if (units[unitIndex].hp < units[unitIndex].maxHp) {
                        last++;
                        candidates[last] = unitIndex;
                    }
                }
            }
        }
        for (int i = 0; i > -radius; i--) {
            for (int j = radius + i; j > 0; j--) {
                byte cell;
                if ((cell = targetGrid[radius + j][radius + i]) > 0) {
                    byte unitIndex = (byte) ((cell + 48 + 1) % 49);
                    if (units[unitIndex].hp < units[unitIndex].maxHp) {
                        last++;
                        candidates[last] = unitIndex;
                    }
                }
            }
        }
        for (int i = 0; i > -radius; i--) {
            for (int j = -(radius + i); j < 0; j++) {
                byte cell;
                if ((cell = targetGrid[radius + i][radius + j]) > 0) {
                    byte unitIndex = (byte) ((cell + 48 + 1) % 49);
                    if (units[unitIndex].hp < units[unitIndex].maxHp) {
                        last++;
                        candidates[last] = unitIndex;
                    }
                }
            }
        }
        // Counts only the wounded units actually stored, which can be fewer than the array length.
        candidateCount = last + 1;
        // The draw covers only the filled part of candidates, the wounded units found by the
        // sweeps.
        candidateIndex = Rand.next(candidateCount);
        byte target = candidates[candidateIndex];
        // The view centres on the drawn unit before the menu moves to state 8.
        centerView(units[target].tileX, units[target].tileY);
        setMenuState(8);
    }

    private void castSelectedSkill() {
        // rowIndex must stay below 5, the size of listSlots.
        int skill = listSlots[rowIndex];
        // The action menu is rebuilt after the cast and canAttack is set before entering state 2.
        selectedUnit.castSkill(skill);
        buildActionMenu(true);
        canAttack = true;
        setMenuState(2);
    }

    // picks a random enemy in range and strikes it
    private void attackRandomTarget() {
        byte type = selectedUnit.pieceType;
        // Bit i of this mask selects ring i; for example mask 5 with radius 3 gives rings of 2, 0,
        // 2.
        short mask = Unit.pieceStats[type][11];
        byte radius;
        byte[] rings = new byte[radius = this.rangeRadius];
        byte[][] targetGrid = new byte[2 * radius + 1][2 * radius + 1];
        for (int i = 0; i < radius; i++) {
            if ((mask & 1 << i) != 0) {
                rings[i] = 2;
            }
        }
        markRing(rangeGrid, radius, radius, radius, rings);
        // Mode 1 with the piece's mask, where heal targeting passes mode 0 and mask 2.
        int total = markTargets(selectedUnit, targetGrid, radius, 1, mask);
        candidates = new byte[total];
        // The index is drawn from markTargets's total before the targetGrid is read. That total
        // must equal the number of negative cells stored below, or the pick reads an unfilled zero
        // slot.
        candidateIndex = Rand.next(total);
        int last = -1;
        for (int i = 0; i < radius; i++) {
            for (int j = -(radius - i); j < 0; j++) {
                byte cell;
                // Negative cells are the targets this sweep collects; adding 49 gives the index,
                // so cell -46 gives unit 3.
                if ((cell = targetGrid[radius + j][radius + i]) < 0) {
                    last++;
                    candidates[last] = (byte) (cell + 49);
                }
            }
        }
        for (int i = 0; i < radius; i++) {
            for (int j = radius - i; j > 0; j--) {
                byte cell;
                if ((cell = targetGrid[radius + i][radius + j]) < 0) {
                    last++;
                    candidates[last] = (byte) (cell + 49);
                }
            }
        }
        for (int i = 0; i > -radius; i--) {
            for (int j = radius + i; j > 0; j--) {
                byte cell;
                if ((cell = targetGrid[radius + j][radius + i]) < 0) {
                    last++;
                    candidates[last] = (byte) (cell + 49);
                }
            }
        }
        for (int i = 0; i > -radius; i--) {
            for (int j = -(radius + i); j < 0; j++) {
                byte cell;
                if ((cell = targetGrid[radius + i][radius + j]) < 0) {
                    last++;
                    candidates[last] = (byte) (cell + 49);
                }
            }
        }
        // The target is read from the drawn slot before candidateCount is set from the sweeps.
        byte target = candidates[candidateIndex];
        candidateCount = last + 1;
        centerView(units[target].tileX, units[target].tileY);
        // The strike gets tileMap; the menu buttons are then refreshed and state 6 shown.
        selectedUnit.strike(units[target], tileMap);
        updateMenuButtons();
        setMenuState(6);
    }

    private void handleSystemMenu() {
        switch (menuSelection) {
            case 0:
                openShop();
                return;
            case 1:
                // Control 62 is disabled and choice reset to its first answer before state 26
                // opens.
                Resources.controls[62].setEnabled(false);
                choice = 0;
                setMenuState(26);
                return;
            case 2:
                rowIndex = 0;
                // The list opens at the top with three slots in use.
                listSlotCount = 3;
                setMenuState(17);
                return;
            case 3:
                Resources.load(24);
                setMenuState(27);
                return;
            case 4:
                // Case 4 is a two-step save. The first press shows text 64 with a choice.
                // Accepting once hides the choice, shows text 74 and sets confirmPending.
                // Accepting again saves, returns to state 0 and clears every dialog flag. Each
                // accept flips confirmPending, so it ends the save back at false.
                if (dialogVisible && (choiceVisible || confirmPending)) {
                    if (actionIds[choice] == 13) {
                        if (confirmPending) {
                            saveState();
                            setMenuState(0);
                            inMenu = false;
                            dialogVisible = false;
                            choiceVisible = false;
                        } else {
                            choiceVisible = false;
                            showDialog(Resources.getText(0, 74), 104);
                            setHotkeys(54, -1);
                        }
                        confirmPending = !confirmPending;
                        return;
                    }
                    // Any answer other than 13 closes the dialog and gives control 0 back.
                    Resources.controls[0].setEnabled(true);
                    dialogVisible = false;
                    choiceVisible = false;
                    return;
                }
                // Control 0 stays disabled while the question is open and is re-enabled only when
                // the player declines.
                Resources.controls[0].setEnabled(false);
                showDialog(Resources.getText(0, 64), 76);
                showChoice(50, 100);
                return;
            case 5:
                // Same accept or decline flow as case 4 but one step: accepting retries the level.
                if (dialogVisible && choiceVisible) {
                    if (actionIds[choice] == 13) {
                        retryLevel();
                    } else {
                        Resources.controls[0].setEnabled(true);
                    }
                    dialogVisible = false;
                    choiceVisible = false;
                    return;
                }
                Resources.controls[0].setEnabled(false);
                showDialog(Resources.getText(0, 59), 76);
                showChoice(50, 100);
                return;
            case 6:
                // Accepting here leaves through exitToMenu; declining re-enables control 0.
                if (dialogVisible && choiceVisible) {
                    if (actionIds[choice] == 13) {
                        exitToMenu();
                    } else {
                        Resources.controls[0].setEnabled(true);
                    }
                    dialogVisible = false;
                    choiceVisible = false;
                    return;
                }
                Resources.controls[0].setEnabled(false);
                showDialog(Resources.getText(0, 61), 76);
                showChoice(50, 100);
                break;
            default:
                break;
        }
    }

    /**
     * Keys 3 and 4 move the selection with wrap-around in 0..lastHelpPage and reset the scroll;
     * with lastHelpPage 15, moving down from 15 gives 0. Keys 1 and 2 shift the text by one
     * helpViewHeight, and key 1 never scrolls back past the first line.
     */
    private void scrollText(int key) {
        if (key == 4) {
            helpPage++;
            if (helpPage == lastHelpPage + 1) {
                helpPage = 0;
            }
            helpTextY = 65;
            helpScroll = 0;
        }
        if (key == 3) {
            helpPage--;
            if (helpPage == -1) {
                helpPage = lastHelpPage;
            }
            helpTextY = 65;
            helpScroll = 0;
        }
        if (key == 1 && helpScroll > 0) {
            helpTextY += helpViewHeight;
            helpScroll--;
        }
        // Scrolling down is allowed only while the text bottom still lies more than one view
        // height below 65; for example bottom 200 and view 100 leave 100, so it scrolls.
        if (key == 2 && helpTextBottom - helpViewHeight > 65) {
            helpTextY -= helpViewHeight;
            helpScroll++;
        }
    }

    public static void saveBattleResults(byte selectedRole) {
        // Record 0 keeps per-slot header values: offset 5 the chosen role and offset 3 a status, 1
        // here and 2 in saveState.
        SaveStore.write(0, 5, Profile.selectedSlot, selectedRole);
        SaveStore.write(0, 3, Profile.selectedSlot, (byte) 1);
        int charData = Profile.selectedSlot + 1;
        Unit unit = null;
        int written = 0;
        // Starts at 1, so units[0] is never saved; only units in zone 0 are listed, packed in
        // order at offset 17.
        for (int i = 1; i < characterCount; i++) {
            unit = units[i];
            if (unit.zone == 0x0) {
                SaveStore.write(charData, 17, written++, unit.slotId);
                saveRole(charData, unit);
            }
        }
        // Both tables are copied as 100 entries, then isWon, and the record is committed once at
        // the end.
        SaveStore.writeArray(charData, 212, Unit.pieceTypes, 0, 100);
        SaveStore.writeArray(charData, 312, Unit.backgroundSprite, 0, 100);
        SaveStore.write(charData, 412, Unit.isWon);
        SaveStore.commit(charData, true);
    }

    private static void saveRole(int record, Unit unit) {
        byte slot = unit.slotId;
        boolean exists;
        // Offset 2 marks a slot as used; the flag is set on its first save.
        if (!(exists = SaveStore.isSet(record, 2, slot)))
            SaveStore.write(record, 2, slot, true);
        // Stats are written on a slot's first save, or when the unit's kind is not 5. A kind-5
        // unit on a used slot keeps the stats already stored, while piece type and moves are
        // written every time.
        if (!exists || unit.kind != 5) {
            SaveStore.write(record, 32, slot, unit.attack);
            SaveStore.write(record, 47, slot, unit.maxHp);
            SaveStore.write(record, 62, slot, unit.defense);
            SaveStore.write(record, 77, slot, unit.speed);
            SaveStore.write(record, 92, slot, unit.skill);
            SaveStore.write(record, 107, slot, unit.luck);
            SaveStore.write(record, 122, slot, unit.stamina);
            SaveStore.write(record, 137, slot, unit.mana);
            SaveStore.write(record, 152, slot, unit.focus);
            SaveStore.write(record, 167, slot, (byte) unit.rank);
        }
        SaveStore.write(record, 182, slot, unit.pieceType);
        SaveStore.write(record, 197, slot, unit.moves);
    }

    public static void loadRole(int record, Unit unit, int slot) {
        (new StringBuffer()).append("Have not use this role before ").append(unit.slotId).toString();
        // The slot argument replaces slotId before reading, and every field is read at the offsets
        // saveRole writes.
        unit.slotId = (byte) slot;
        unit.attack = SaveStore.readByte(record, 32, slot);
        // hp is set equal to the stored maxHp, so a loaded role starts at full health.
        unit.maxHp = unit.hp = SaveStore.readByte(record, 47, slot);
        unit.defense = SaveStore.readByte(record, 62, slot);
        unit.speed = SaveStore.readByte(record, 77, slot);
        unit.skill = SaveStore.readByte(record, 92, slot);
        unit.luck = SaveStore.readByte(record, 107, slot);
        unit.stamina = SaveStore.readByte(record, 122, slot);
        unit.mana = SaveStore.readByte(record, 137, slot);
        unit.focus = SaveStore.readByte(record, 152, slot);
        unit.rank = (short) SaveStore.readByte(record, 167, slot);
        unit.pieceType = SaveStore.readByte(record, 182, slot);
        unit.moves = SaveStore.readByte(record, 197, slot);
    }

    private void saveState() {
        int recordId = Profile.selectedSlot + 1;
        // Status 2 in the record 0 header, where saveBattleResults writes 1.
        SaveStore.write(0, 3, Profile.selectedSlot, (byte) 2);
        for (int i = 1; i < characterCount; i++) {
            writeRole(recordId, units[i]);
        }
        SaveStore.writeArray(recordId, 2098, Unit.pieceTypes, 0, 100);
        SaveStore.writeArray(recordId, 2198, Unit.backgroundSprite, 0, 100);
        SaveStore.write(recordId, 2298, Unit.isWon);
        SaveStore.write(recordId, 2302, (short) cameraX);
        SaveStore.write(recordId, 2304, (short) cameraY);
        SaveStore.write(recordId, 2306, (short) cursorX);
        SaveStore.write(recordId, 2308, (short) cursorY);

        // Copies the clock's tile ids starting at index 1, with GameClock.cursorX as the count
        // argument.
        SaveStore.writeArray(recordId, 2310, GameClock.mapTileId, 1, GameClock.cursorX);
        // The 64-bit value is split into a high and a low int; readState masks the low half with
        // 0xFFFFFFFFL so its sign does not spill into the high bits.
        SaveStore.write(recordId, 2374, (int) (GameClock.cursorTile >> 32));
        SaveStore.write(recordId, 2378, (int) (GameClock.cursorTile & ~0L));

        SaveStore.write(recordId, 2382, (byte) mapEvents.length);
        long activeMask = 0L;
        for (int b = 0; b < mapEvents.length; b++) {
            SaveStore.write(recordId, 2384, b, mapEvents[b].value);
            // Bit b records whether event b is active. Java uses only the low six bits of a long
            // shift count, so an index of 64 would land on bit 0 again.
            activeMask |= mapEvents[b].active ? 1L << b : 0L;
        }

        SaveStore.write(recordId, 2429, (int) (activeMask >>> 32 & ~0L));
        SaveStore.write(recordId, 2433, (int) (activeMask & ~0L));

        SaveStore.write(recordId, 2437, (byte) cells.length);
        for (int j = 0; j < cells.length; j++) {
            MenuItem item = cells[j];
            SaveStore.write(recordId, 2438, j, item.itemId);
            SaveStore.write(recordId, 2458, j, item.itemValue);
            // The locked flag is saved as a byte, 64 when set; readState tests bit 0x40.
            SaveStore.write(recordId, 2478, j, (byte) (item.locked ? 64 : 0));
            if (item.subIds != null) {
                short[] subIds = item.subIds;
                for (int s = 0; s < subIds.length; s++)
                    SaveStore.write(recordId, 2488, j * 5 + s, subIds[s]);
            }
        }
        SaveStore.commit(recordId, true);
    }

    public final void loadState() {
        int recordId = Profile.selectedSlot + 1;
        // Starts at 1 to match saveState, and reads each unit through its own id slot.
        for (int i = 1; i < characterCount; i++)
            readRole(recordId, units[i]);
        cameraX = SaveStore.readShort(recordId, 2302);
        cameraY = SaveStore.readShort(recordId, 2304);
        cursorX = SaveStore.readShort(recordId, 2306);
        cursorY = SaveStore.readShort(recordId, 2308);

        // The unit under the cursor is looked up at camera plus cursor. focusedUnitIndex becomes
        // its id, or -1 on an empty tile. Width and height are passed as 0 when tileMap is unset.
        Unit unit = Unit.unitAt(cameraX + cursorX, cameraY + cursorY,
                (tileMap != null) ? tileMap.width : 0,
                (tileMap != null) ? tileMap.height : 0);
        if (unit != null)
            focusedUnitIndex = unit.id;
        else
            focusedUnitIndex = -1;
    }

    public final void readState() {
        int recordId = Profile.selectedSlot + 1;
        SaveStore.readArray(recordId, 2098, Unit.pieceTypes, 0, 100);
        SaveStore.readArray(recordId, 2198, Unit.backgroundSprite, 0, 100);
        Unit.isWon = SaveStore.readInt(recordId, 2298);
        cameraX = SaveStore.readShort(recordId, 2302);
        cameraY = SaveStore.readShort(recordId, 2304);
        cursorX = SaveStore.readShort(recordId, 2306);
        cursorY = SaveStore.readShort(recordId, 2308);
        SaveStore.readArray(recordId, 2310, GameClock.mapTileId, 1, GameClock.cursorX);

        // Rebuilds the 64-bit value from the two halves saveState wrote.
        GameClock.cursorTile = (long) SaveStore.readInt(recordId, 2374) << 32;
        GameClock.cursorTile |= SaveStore.readInt(recordId, 2378) & 0xFFFFFFFFL;

        long activeMask = 0L;
        // The active-event mask is rebuilt the same way; bit b sets mapEvents[b].active.
        long highBits = (long) SaveStore.readInt(recordId, 2429) << 32;
        long lowBits = SaveStore.readInt(recordId, 2433) & 0xFFFFFFFFL;
        activeMask = highBits | lowBits;

        // The event and cell counts saved at 2382 and 2437 are not read back. mapEvents and cells
        // must already have the lengths they had when saved.
        for (int b = 0; b < mapEvents.length; b++) {
            mapEvents[b].value = SaveStore.readByte(recordId, 2384, b);
            mapEvents[b].active = (activeMask & 1L << b) != 0L;
        }

        for (int j = 0; j < cells.length; j++) {
            MenuItem item = cells[j];
            item.itemId = SaveStore.readShort(recordId, 2438, j);
            item.itemValue = SaveStore.readShort(recordId, 2458, j);
            item.locked = (SaveStore.readByte(recordId, 2478, j) & 0x40) != 0;
            if (item.subIds != null) {
                short[] subIds = item.subIds;
                for (int s = 0; s < subIds.length; s++)
                    subIds[s] = SaveStore.readShort(recordId, 2488, j * 5 + s);
            }
        }
    }

    private static void writeRole(int recordId, Unit unit) {
        // Every field block is indexed by unit id, and most blocks lie 48 apart, so hp for unit 3
        // goes to 658 plus 3.
        byte slot = unit.id;
        SaveStore.write(recordId, 418, slot, unit.id);
        SaveStore.write(recordId, 466, slot, unit.slotId);
        SaveStore.write(recordId, 514, slot, unit.zone);
        SaveStore.write(recordId, 562, slot, unit.agility);
        SaveStore.write(recordId, 610, slot, unit.attack);
        SaveStore.write(recordId, 658, slot, unit.hp);
        SaveStore.write(recordId, 706, slot, unit.maxHp);

        SaveStore.write(recordId, 754, slot, unit.defense);
        SaveStore.write(recordId, 802, slot, unit.speed);
        SaveStore.write(recordId, 850, slot, unit.skill);
        SaveStore.write(recordId, 898, slot, unit.luck);
        SaveStore.write(recordId, 946, slot, unit.stamina);
        SaveStore.write(recordId, 994, slot, unit.mana);
        SaveStore.write(recordId, 1042, slot, unit.focus);
        SaveStore.write(recordId, 1090, slot, (byte) unit.rank);

        SaveStore.write(recordId, 1186, slot, unit.pieceType);
        SaveStore.write(recordId, 1234, slot, unit.moves);
        SaveStore.write(recordId, 1282, slot, unit.power);
        SaveStore.write(recordId, 1330, slot, unit.range);
        SaveStore.write(recordId, 1378, slot, unit.morale);
        SaveStore.write(recordId, 1426, slot, unit.exp);
        SaveStore.write(recordId, 1474, slot, unit.level);
        SaveStore.write(recordId, 1522, slot, unit.resist);
        SaveStore.write(recordId, 1570, slot, unit.gold);
        SaveStore.write(recordId, 1762, slot, (byte) unit.kind);
        SaveStore.write(recordId, 1810, slot, (byte) unit.tier);

        SaveStore.write(recordId, 1858, slot, (byte) unit.flags);
        // Tile coordinates are stored as shorts, in blocks 96 apart.
        SaveStore.write(recordId, 1906, slot, (short) unit.tileX);
        SaveStore.write(recordId, 2002, slot, (short) unit.tileY);
    }

    private static void readRole(int recordId, Unit unit) {
        // The slot is taken from the current id before that id is replaced by the stored one.
        byte slot = unit.id;
        unit.id = SaveStore.readByte(recordId, 418, slot);

        unit.slotId = SaveStore.readByte(recordId, 466, slot);
        // The stored slot is applied through setSlot before the stats are read, so the stats below
        // overwrite whatever setSlot sets.
        unit.setSlot(unit.slotId, false);

        // The stored zone is only compared with the unit's current zone and never assigned;
        // applyLevel runs only when they differ.
        byte zone = SaveStore.readByte(recordId, 514, slot);
        unit.agility = SaveStore.readByte(recordId, 562, slot);
        unit.attack = SaveStore.readByte(recordId, 610, slot);
        unit.hp = SaveStore.readByte(recordId, 658, slot);
        unit.maxHp = SaveStore.readByte(recordId, 706, slot);
        unit.defense = SaveStore.readByte(recordId, 754, slot);
        unit.speed = SaveStore.readByte(recordId, 802, slot);
        unit.skill = SaveStore.readByte(recordId, 850, slot);
        unit.luck = SaveStore.readByte(recordId, 898, slot);
        unit.stamina = SaveStore.readByte(recordId, 946, slot);
        unit.mana = SaveStore.readByte(recordId, 994, slot);
        unit.focus = SaveStore.readByte(recordId, 1042, slot);
        unit.rank = (short) SaveStore.readByte(recordId, 1090, slot);
        unit.pieceType = SaveStore.readByte(recordId, 1186, slot);
        unit.moves = SaveStore.readByte(recordId, 1234, slot);
        unit.power = SaveStore.readByte(recordId, 1282, slot);
        unit.range = SaveStore.readByte(recordId, 1330, slot);
        unit.morale = SaveStore.readByte(recordId, 1378, slot);
        unit.exp = SaveStore.readByte(recordId, 1426, slot);
        unit.level = SaveStore.readByte(recordId, 1474, slot);
        if (zone != unit.zone)
            unit.applyLevel(unit.level);

        unit.resist = SaveStore.readByte(recordId, 1522, slot);
        unit.gold = SaveStore.readByte(recordId, 1570, slot);
        unit.kind = SaveStore.readByte(recordId, 1762, slot);
        unit.tier = SaveStore.readByte(recordId, 1810, slot);
        unit.flags = SaveStore.readByte(recordId, 1858, slot);
        unit.tileX = SaveStore.readShort(recordId, 1906, slot);
        unit.tileY = SaveStore.readShort(recordId, 2002, slot);
        // A slot id of -1 skips applyRank.
        if (unit.slotId != -1) {
            unit.applyRank(unit.level);
        }

        // After indexing, kind 5 only gets turnsLeft 13. Other kinds are linked, and kind 2 is
        // also reset through resetStats.
        Unit.indexUnit(unit);
        if (unit.kind != 5) {
            Unit.linkUnit(unit);
            if (unit.kind == 2) {
                unit.resetStats();
                return;
            }
        } else {
            unit.turnsLeft = 13;
        }
    }

    private void handleActionMenu() {
        switch (menuSelection) {
            case 0:
                {
                    // A 3 by 3 grid with radius 1 and mask -1 (every bit set) marks the units
                    // standing next to the selected unit.
                    byte[][] targetGrid = new byte[3][3];
                    candidates = new byte[4];
                    candidateCount = 0;
                    candidateIndex = 0;
                    markTargets(selectedUnit, targetGrid, 1, 0, -1);
                    for (int i = 0; i < commandCount; i++) {
                        int base = i * 4;
                        // Only type-5 records are tested, and candidates stores record numbers,
                        // not unit indexes.
                        if (commands[base + 0] == 5) {
                            int unitIndex = commands[base + 1];
                            // This is the same encoding markTargets writes into the grid, so a
                            // match means this record's unit stands beside the active unit.
                            int code = relations[units[unitIndex].zone] * 49 + unitIndex;
                            // only the four orthogonal neighbours count
                            if (targetGrid[0][1] == code || targetGrid[2][1] == code || targetGrid[1][0] == code || targetGrid[1][2] == code) {
                                candidates[candidateCount++] = (byte) i;
                            }
                        }
                    }
                    // candidateIndex is 0, so the first matching record in commands order is
                    // chosen.
                    commandOffset = candidates[candidateIndex] * 4;
                    int eventUnit = commands[commandOffset + 1];
                    centerView(units[eventUnit].tileX, units[eventUnit].tileY);
                    setMenuState(12);
                    return;
                }
            case 1:
                selectHealTarget();
                return;
            case 2:
                setMenuState(14);
                // The event fires before the record is cleared, because the event index is read
                // from field 3. Setting field 0 to 0 stops the record matching type 5 again.
                fireEvent(mapEvents[commands[commandOffset + 3]].eventId);
                commands[commandOffset] = 0;
                return;
            case 3:
                setMenuState(14);
                fireEvent(mapEvents[commands[commandOffset + 3]].eventId);
                commands[commandOffset] = 0;
                return;
            case 4:
            case 5:
                // Actions 4 and 5 both end the unit's action and then open the shop.
                selectedUnit.finishAction();
                openShop();
                return;
            case 6:
                attackRandomTarget();
                return;
            case 7:
                {
                    confirmMode = false;
                    rowIndex = 0;
                    listSlotCount = 0;
                    selectedUnit.beginSkillSelect();
                    // The lowest set bit below 11 of the role's skill mask picks the group; for
                    // example 12 (binary 1100) gives group 2, and no set bit gives 11.
                    short skills = Unit.roleStats[selectedUnit.slotId][13];
                    int group;
                    for (group = 0; group < 11 && (skills & 1 << group) == 0; group++) {}
                    firstVisible = Unit.firstIndex(1, group);
                    lastVisible = Unit.lastIndex(1, group);
                    scanEntries(Unit.pieceTypes, firstVisible, true, 1, group);
                    updateFormationSlots(listSlots, listSlotCount);
                    byte type = Unit.pieceTypes[listSlots[rowIndex]];
                    short mask = Unit.pieceStats[type][11];
                    int radius = 0;
                    // Counts bits up to the highest set one, so mask 6 (binary 110) gives radius 3
                    // and mask 0 gives 0.
                    for (int bits = mask; bits != 0; bits >>>= 1) {
                        radius++;
                    }
                    rangeRadius = (byte) radius;
                    byte[] rings = new byte[radius];
                    for (int i = 0; i < radius; i++) {
                        if ((mask & 1 << i) != 0) {
                            rings[i] = 2;
                        }
                    }
                    // The distance fill runs only after rangeRadius and the rings come from the
                    // first listed piece.
                    fillDistances(radius, rings, radius);
                    setMenuState(5);
                    return;
                }
            case 8:
                confirmMode = false;
                rowIndex = 0;
                listSlotCount = 0;
                // Action 8 lists group 8 directly instead of deriving a group from the role's
                // mask.
                firstVisible = Unit.firstIndex(1, 8);
                lastVisible = Unit.lastIndex(1, 8);
                scanEntries(Unit.pieceTypes, firstVisible, true, 1, 8);
                updateFormationSlots(listSlots, listSlotCount);
                setMenuState(9);
                return;
            case 9:
                advanceTurn();
                break;
            default:
                break;
        }
    }
}
