public final class BattleScene
{
    public static int cameraX;
    public static int cameraY;
    public static int cursorX;
    public static int cursorY;
    public static byte levelNumber;
    public GridMetrics tileMap;
    public static boolean fastMove = false;
    public Animator[] stageScripts;
    public static int winTextTable = 0;
    public static int loseTextTable = 0;
    public static int loseTextEntry = 1;
    public static boolean stageWon = false;
    public static int victoryStep = 0;
    public static boolean[] slotFilled;
    public static byte[] cellOrder;
    public static byte rosterCount;
    public static byte activeCount;
    public static int cursorIndex;
    public static Sprite[] cellSprites;
    public static boolean pickingSlot = false;
    public int focusedUnitIndex = -1;
    public int scrollOffset;
    public static boolean dialogVisible;
    public int helpTitleId = 0;
    public int helpLineCount = 0;
    public int helpPage = 0;
    public int lastHelpPage = 15;
    public int helpTextY = 65;
    public int helpTextBottom = 0;
    public int helpScroll = 0;
    public int helpViewHeight = 0;
    private static int hotkeyA = -1;
    public int menuSelection = 0;
    public int state = 0;
    private boolean inMenu = false;
    /**
     * An entry of -1 marks an empty slot.
     */
    private int[] menuFlags = new int[10];
    public static int[] commands = new int[40];
    public static int commandOffset = 0;
    public static byte[] shopItems;
    public static int itemScroll;
    public static int itemCursor;
    public static boolean buying = true;
    public static int menuMode = 0;
    /**
     * 0 is the player side, 1 neutral and 2 enemy, as the turn transition uses them.
     */
    public int turnSide = 0;
    private boolean infoOpen = false;
    private int highlightIndex = -1;
    private Unit actingUnit = null;
    public boolean turnChanging = false;
    public int turnChangeStep = 0;
    public static Sprite bannerSprite = null;
    // opposite of each direction code (1 <-> 2, 3 <-> 4)
    public static final int[] reverseDirs = {0, 2, 1, 4, 3};
    private int bumpCount = 0;
    private int lastRow = 0;
    private int lastCol = 0;
    /**
     * Roster positions of the rows on the current page.
     */
    private int[] listSlots = new int[5];
    private int listSlotCount = 0;
    public static int rowIndex = 0;
    public int firstVisible = 0;
    public int lastVisible = 0;
    private boolean confirmMode = false;
    private int actionCount = 0;
    public int choice = 0;
    private final int[] directions = {-1, 0, 0, -1, 1, 0, 0, 1};
    public boolean confirmPending = false;
    /**
     * Indexed [gridOrigin + row][gridOrigin + column]; a value of 0 or less is unreachable.
     */
    public byte[][] grid = null;
    private byte[] candidates = null;
    private int candidateIndex = 0;
    private int candidateCount = 0;
    private int gridOrigin = 0;
    private int anchorX = 0;
    private int anchorY = 0;
    public byte[] moveLimits = new byte[4];
    public byte rangeRadius = 0;
    /**
     * Direction codes of the path being drawn; pathLength is its length.
     */
    public int[] moveDirs = null;
    public int pathLength = 0;
    private boolean routeBlocked = false;
    public Unit selectedUnit = null;
    public static Unit[] units;
    public static int characterCount;
    public static int s_markerX;
    public static int s_markerY;
    
    private void selectPreviousUnit() {
        if (this.focusedUnitIndex == -1) {
            return;
        }
        Unit unit = units[this.focusedUnitIndex];
        if (unit.type == 0) {
            unit.unhighlight();
        }
        Unit listEnd = null;
        Unit listHead = null;
        if (unit.type == 0) {
            listHead = Unit.playerList;
        }
        else if (unit.type == 2) {
            listHead = Unit.enemyList;
        }
        else if (unit.type == 1) {
            listHead = Unit.neutralList;
        }
        if (unit == listHead) {
            unit = null;
        }
        // Walks from the head of the unit's side list up to the current unit and keeps the last
        // entry that is neither typeId -1 nor state 5. When the current unit is the head, unit is
        // set to null, and when no eligible entry comes before it the walk goes on past it; either
        // way the walk covers the rest of the list and the selection wraps to the last eligible
        // unit.
        while (listHead != null && (unit != listHead || listEnd == null)) {
            if (listHead.typeId != -1 && listHead.state != 5) {
                listEnd = listHead;
            }
            listHead = listHead.next;
        }
        // Requires at least one eligible unit in the list, because listEnd is dereferenced
        // directly.
        if (listEnd.type == 0) {
            listEnd.highlight();
        }
        this.focusedUnitIndex = listEnd.index;
    }
    
    /**
     * Moves the selection in a grid four cells wide that holds rosterCount entries. key is the
     * direction (1 up, 2 down, 3 left, anything else right), and firstIndex is the lowest
     * selectable index.
     */
    private void moveCursor(final int key, final int firstIndex) {
        final byte count = BattleScene.rosterCount;
        final int lastRowStart = BattleScene.rosterCount / 4 * 4;
        if (key == 1) {
            BattleScene.cursorIndex -= 4;
            // Going up past firstIndex wraps to the same column in the last row, stepping back one
            // row if that row is too short. Example: with 10 entries, firstIndex 0 and index 3,
            // 3 - 4 falls below 0; the last row starts at 8, 8 + 3 = 11 is past the end, so the
            // result is 7.
            if (BattleScene.cursorIndex < firstIndex) {
                BattleScene.cursorIndex += 4;
                BattleScene.cursorIndex = lastRowStart + BattleScene.cursorIndex % 4;
                while (BattleScene.cursorIndex >= count) {
                    BattleScene.cursorIndex -= 4;
                }
            }
        }
        else if (key == 2) {
            BattleScene.cursorIndex += 4;
            // Going down past the end wraps to the same column at the first row at or after
            // firstIndex. Example: with 10 entries, firstIndex 2 and index 9, 13 overflows; the
            // column is 1, which is below 2, so the result is 5.
            if (BattleScene.cursorIndex > count - 1) {
                BattleScene.cursorIndex -= 4;
                BattleScene.cursorIndex %= 4;
                while (BattleScene.cursorIndex < firstIndex) {
                    BattleScene.cursorIndex += 4;
                }
            }
        }
        else if (key == 3) {
            // Left and right wrap linearly between firstIndex and the last entry.
            if (--BattleScene.cursorIndex < firstIndex) {
                BattleScene.cursorIndex = count - 1;
            }
        }
        else {
            if (++BattleScene.cursorIndex > count - 1) {
                BattleScene.cursorIndex = firstIndex;
            }
        }
        final byte roleId = BattleScene.cellOrder[BattleScene.cursorIndex];
        this.selectedUnit.assign(roleId, true);
    }
    
    private static void retryLevel() {
        ShuiHuCanvas.levelNumber = BattleScene.levelNumber;
        shuiHuMIDlet.sound.enterScene(3, 2, 3);
        Chooser.openChooser(2, 0);
    }
    
    private static void exitToMenu() {
        shuiHuMIDlet.sound.enterScene(2, 2, 4);
        Chooser.openChooser(2, 0);
    }
    
    private void focusNextPlayerUnit() {
        if (this.state != 0) {
            return;
        }
        Unit currentUnit = null;
        if (this.focusedUnitIndex != -1) {
            currentUnit = units[this.focusedUnitIndex];
        }
        Unit unit;
        if (currentUnit != null && currentUnit.type == 0) {
            currentUnit.unhighlight();
            Unit start = currentUnit;
            Unit next;
            // Walks the player list in a circle, starting after the current unit and wrapping to
            // the head at null, and skips states 5 and 2. If no other unit qualifies, the walk
            // ends back on the current unit.
            for (next = currentUnit.next; next != start; next = next.next) {
                if (next == null) {
                    next = Unit.playerList;
                }
                if (next.state != 5 && next.state != 2) {
                    break;
                }
            }
            unit = next;
        }
        else {
            unit = Unit.playerList;
            while (unit != null && (unit.state == 5 || unit.state == 2)) {
                unit = unit.next;
            }
        }
        if (unit != null) {
            unit.highlight();
            this.centerView(unit.tileX, unit.tileY);
            // scrollOffset is reset to -80 only when focus moves to a different unit, so refocusing
            // the same unit leaves it unchanged.
            if (this.focusedUnitIndex != unit.index) {
                this.focusedUnitIndex = unit.index;
                this.scrollOffset = -80;
            }
        }
    }
    
    private void handleSelectPress() {
        // Hotkeys 57 and 56 are reset to (-1, 55) before the mode-specific handling.
        if (BattleScene.hotkeyA == 57 || BattleScene.hotkeyA == 56) {
            setHotkeys(-1, 55);
        }
        if (this.state == 0 || this.state == 19) {
            if (this.focusedUnitIndex != -1) {
                updateUnitButtons(this.focusedUnitIndex);
                this.infoOpen = true;
                ShuiHuCanvas.showInfoPanel();
                setHotkeys(57, 55);
            }
        }
        else if (this.state == 5) {
            this.infoOpen = true;
            this.highlightIndex = Unit.roster[this.listSlots[BattleScene.rowIndex]];
        }
        else if (this.state == 9 || this.state == 22) {
            if (!this.confirmMode) {
                this.infoOpen = true;
                this.highlightIndex = Unit.roster[this.listSlots[BattleScene.rowIndex]];
            }
        }
        else if (this.state == 13 && BattleScene.menuMode == 1) {
            this.infoOpen = true;
            if (BattleScene.buying) {
                this.highlightIndex = BattleScene.shopItems[BattleScene.itemScroll + BattleScene.itemCursor];
            }
            else {
                this.highlightIndex = Unit.roster[BattleScene.itemScroll + BattleScene.itemCursor];
            }
        }
        // highlightIndex is not cleared in this method, so a value set by an earlier press also
        // triggers the preview.
        if (this.highlightIndex != -1) {
            this.showDialogPreview();
        }
    }
    
    private void showDialogPreview() {
        final Menu[] menus = Resources.scr_menu;
        menus[64].setData(new short[] { 14, Unit.stats[this.highlightIndex][15] });
        menus[62].setVisible(true);
        menus[62].setData(new short[] { 14, Unit.stats[this.highlightIndex][15] });
    }
    
    public static void updateUnitButtons(final int unitIndex) {
        final Unit unit = units[unitIndex];
        final short category = Unit.typeTable[unit.typeId][1];
        final Menu[] menus = Resources.scr_menu;
        // The button x is 45 plus 15 per category, so category 3 gives 90. Categories 5 and 6 show
        // button 80, and every other category shows button 79.
        menus[78].setData(new short[] { 168, 0, (short)(45 + category * 15), 29, 15 });
        if (category == 6 || category == 5) {
            menus[80].setVisible(true);
            menus[79].setVisible(false);
        }
        else {
            menus[80].setVisible(false);
            menus[79].setVisible(true);
        }
    }
    
    // moves to the next unit of the current side that can still act
    private void advanceActingUnit() {
        // A null actingUnit restarts from the head of the acting side's list, which is enemies
        // for side 2 and neutrals otherwise. Running off the end leaves it null again for the next
        // AI side.
        if (this.actingUnit == null) {
            this.actingUnit = this.turnSide == 2 ? Unit.enemyList : Unit.neutralList;
        }
        // Skips units in state 2, and units in state 5 whose waitTicks exceed 12. focusedUnitIndex
        // follows the unit reached, or becomes -1 once the list runs out.
        while (this.actingUnit != null && this.shouldSkip(this.actingUnit)) {
            this.actingUnit = this.actingUnit.next;
            this.focusedUnitIndex = this.actingUnit != null ? (int)this.actingUnit.index : -1;
        }
    }
    
    private boolean shouldSkip(final Unit unit) {
        if (unit == null) {
            return true;
        }
        final int unitState;
        // The state is read from actingUnit, not from the argument. The only caller passes
        // actingUnit, so both name the same unit.
        if ((unitState = this.actingUnit.state) == 2) {
            return true;
        }
        if (unitState == 5 && unit.waitTicks > 12) {
            return true;
        }
        return false;
    }
    
    /**
     * One AI unit acts per call. When none is left, the turn transition begins.
     */
    private void runAiTurn() {
        this.advanceActingUnit();
        if (this.actingUnit != null) {
            this.actingUnit.act(this);
            return;
        }
        this.beginTurnTransition();
    }
    
    private void beginTurnTransition() {
        this.turnChanging = true;
        this.turnChangeStep = 0;
    }
    
    /**
     * Turn change runs as a state machine in turnChangeStep: 0 picks a banner, 1 waits for it to
     * end, 2 hands over to the next side, 3 refreshes player units over several frames, and 4
     * focuses the new side and ends the transition. Steps 0 to 1 and 2 to 4 can both finish in a
     * single call, because those checks are separate ifs.
     */
    private void updateTransition() {
        if (!this.turnChanging) {
            return;
        }
        if (this.turnChangeStep == 0) {
            // Banner 0 plays only when the player moves next, and banner 1 plays when the player's
            // turn ends. An enemy turn followed by a neutral turn plays no banner and goes
            // straight to step 2.
            if (this.turnSide == 1) {
                BattleScene.bannerSprite.play(0, 1);
                this.turnChangeStep = 1;
            }
            else if (this.turnSide == 2) {
                if (Unit.neutralList == null) {
                    BattleScene.bannerSprite.play(0, 1);
                    this.turnChangeStep = 1;
                }
                else {
                    this.turnChangeStep = 2;
                }
            }
            else if (this.turnSide == 0) {
                BattleScene.bannerSprite.play(1, 1);
                this.turnChangeStep = 1;
            }
        }
        if (this.turnChangeStep == 1) {
            BattleScene.bannerSprite.update();
            if (!BattleScene.bannerSprite.playing) {
                this.turnChangeStep = 2;
            }
        }
        else if (this.turnChangeStep == 2) {
            // Sides go player (0), enemy (2), then neutral (1) only when a neutral list exists,
            // then back to player. startTurn is applied to the list of the side whose turn has
            // just ended.
            if (this.turnSide == 1) {
                Unit.startTurn(Unit.neutralList);
                this.turnSide = 0;
            }
            else if (this.turnSide == 2) {
                Unit.startTurn(Unit.enemyList);
                if (Unit.neutralList != null) {
                    this.turnSide = 1;
                }
                else {
                    this.turnSide = 0;
                }
            }
            else if (this.turnSide == 0) {
                Unit.startTurn(Unit.playerList);
                this.turnSide = 2;
            }
            this.focusedUnitIndex = -1;
            if (this.turnSide == 0) {
                this.turnChangeStep = 3;
            }
            else {
                this.turnChangeStep = 4;
            }
        }
        else if (this.turnChangeStep == 3) {
            // The scan starts at index 1 and resumes each frame where it stopped. It stops on a
            // player unit whose refresh returns false, so that unit is centred and the step
            // repeats next frame. Player units must come before all others in units, because
            // the first non-player entry ends the scan.
            if (this.focusedUnitIndex == -1) {
                this.focusedUnitIndex = 1;
            }
            Unit unit;
            while ((unit = units[this.focusedUnitIndex]).type == 0 && unit.refresh(this.tileMap, true)) {
                ++this.focusedUnitIndex;
            }
            this.centerView(unit.tileX, unit.tileY);
            this.scrollOffset = 0;
            if (unit.type != 0) {
                // When the scan reaches a non-player entry, every remaining unit is refreshed with
                // false in one pass.
                while (this.focusedUnitIndex < BattleScene.characterCount) {
                    units[this.focusedUnitIndex].refresh(this.tileMap, false);
                    ++this.focusedUnitIndex;
                }
                this.turnChangeStep = 4;
            }
        }
        if (this.turnChangeStep == 4) {
            this.scrollOffset = 0;
            if (this.turnSide == 1) {
                this.centerView(Unit.neutralList.tileX, Unit.neutralList.tileY);
                this.focusedUnitIndex = Unit.neutralList.index;
            }
            else if (this.turnSide == 2) {
                if (Unit.enemyList != null) {
                    this.centerView(Unit.enemyList.tileX, Unit.enemyList.tileY);
                    this.focusedUnitIndex = Unit.enemyList.index;
                }
            }
            else if (this.turnSide == 0) {
                ShuiHuCanvas.unlockInput(true);
                this.onPlayerTurnStart();
                // GameClock.counters[17] goes up once at the start of each player turn.
                GameClock.counters[17]++;
                this.centerView(Unit.playerList.tileX, Unit.playerList.tileY);
                this.focusedUnitIndex = Unit.playerList.index;
                this.fireEventsType11();
                this.scrollOffset = -80;
            }
            this.turnChanging = false;
        }
    }
    
    private void handleDrag(final int key, final int pointerX, final int pointerY) {
        if (this.state == 19) {
            this.handleTileAction(key, pointerX, pointerY);
            return;
        }
        if (!this.inMenu) {
            // The player unit under the cursor is unhighlighted before the move, and the unit at
            // the new position is highlighted afterwards. An empty tile clears focusedUnitIndex.
            if (this.state == 0) {
                final Unit unit;
                if ((unit = Unit.findAt(BattleScene.cameraX + BattleScene.cursorX, BattleScene.cameraY + BattleScene.cursorY, (this.tileMap != null) ? (int)this.tileMap.cellWidth : 0, (this.tileMap != null) ? (int)this.tileMap.cellHeight : 0)) != null) {
                    if (unit.type == 0) {
                        unit.unhighlight();
                    }
                }
                else {
                    this.focusedUnitIndex = -1;
                }
            }
            // In this branch inMenu is false, so the cursor scrolls in every mode except 2.
            if (this.state != 2 || this.inMenu) {
                this.moveCursor(key, pointerX, pointerY);
            }
            if (this.state == 0) {
                final Unit unit;
                if ((unit = Unit.findAt(BattleScene.cameraX + BattleScene.cursorX, BattleScene.cameraY + BattleScene.cursorY, (this.tileMap != null) ? (int)this.tileMap.cellWidth : 0, (this.tileMap != null) ? (int)this.tileMap.cellHeight : 0)) != null) {
                    if (this.focusedUnitIndex != unit.index) {
                        this.focusedUnitIndex = unit.index;
                        this.scrollOffset = -80;
                    }
                    if (unit.type == 0) {
                        unit.highlight();
                    }
                }
                else {
                    this.focusedUnitIndex = -1;
                }
            }
            if (this.state == 1) {
                // Converts the cursor to a tile relative to the map origin.
                final int col = (BattleScene.cameraX + BattleScene.cursorX - this.anchorX) / this.tileMap.cellWidth;
                final int row = (BattleScene.cameraY + BattleScene.cursorY - this.anchorY) / this.tileMap.cellHeight;
                // A cell of 0 or less is out of reach, so the cursor is moved back the opposite
                // way and the drag is cancelled.
                if (this.getCell(this.grid, this.gridOrigin + row, this.gridOrigin + col) <= 0) {
                    this.moveCursor(reverseDirs[key], pointerX, pointerY);
                    ShuiHuCanvas.pointerSlot = 0;
                    ShuiHuCanvas.pointerGrid[0][0] = ShuiHuCanvas.pointerGrid[1][1] = 0;
                    return;
                }
                // Reaching any border of the grid ends the path.
                if (BattleScene.cameraX + BattleScene.cursorX == 0 || BattleScene.cameraY + BattleScene.cursorY == 0 || BattleScene.cameraX + BattleScene.cursorX == (this.tileMap.columns - 1) * this.tileMap.cellWidth || BattleScene.cameraY + BattleScene.cursorY == (this.tileMap.rows - 1) * this.tileMap.cellHeight) {
                    this.routeBlocked = true;
                }
                if (!this.routeBlocked) {
                    // A step that reverses the last recorded direction pops it, so tracing back
                    // over the path shortens it. lastRow and lastCol hold the previous row and
                    // column.
                    if (this.pathLength > 1 && reverseDirs[key] == this.moveDirs[this.pathLength - 1]) {
                        this.moveDirs[--this.pathLength] = 0;
                        this.lastRow = row;
                        this.lastCol = col;
                    }
                    else if (this.pathLength > 1 && this.pathLength < this.moveLimits[0]) {
                        if (this.grid[this.gridOrigin + this.lastRow][this.gridOrigin + this.lastCol] > this.grid[this.gridOrigin + row][this.gridOrigin + col]) {
                            ++this.bumpCount;
                            if (this.bumpCount >= 2) {
                                this.routeBlocked = true;
                            }
                        }
                        this.lastRow = row;
                        this.lastCol = col;
                        this.moveDirs[this.pathLength++] = key;
                    }
                    else {
                        this.routeBlocked = true;
                    }
                }
                // A blocked route marks the target only when its cell is reachable. It then clears
                // the climb counter for the next path.
                if (this.routeBlocked) {
                    final int margin = this.gridOrigin;
                    if (this.grid[margin + row][margin + col] > 0) {
                        this.tracePath(margin, col, row);
                        this.bumpCount = 0;
                        return;
                    }
                }
            }
        }
        else {
            if (this.state == 2) {
                this.refreshMenuSlots(key);
                return;
            }
            if (this.state == 5) {
                this.handleListNav(key);
                return;
            }
            if (this.state == 6) {
                this.cycleTargetUnit(key, pointerX, pointerY);
                return;
            }
            if (this.state == 8) {
                this.cycleCell(key, pointerX, pointerY);
                return;
            }
            if (this.state == 3) {
                this.moveCursorByKey(key);
                return;
            }
            if (this.state == 21) {
                this.handleListKey(key);
                return;
            }
            if (this.state == 9) {
                this.handlePageKey(key, 1, 8);
                return;
            }
            if (this.state == 22) {
                this.handleScrollKey(key);
                return;
            }
            if (this.state == 13) {
                this.handleShopKey(key);
                return;
            }
            if (this.state == 15) {
                return;
            }
            if (this.state == 12) {
                this.stepAndSelect(key, pointerX, pointerY);
                return;
            }
            if (this.state == 17) {
                this.handleOptionsKey(key);
                return;
            }
            if (this.state == 27) {
                this.scrollText(key);
                return;
            }
            if (this.state == 26 && !BattleScene.dialogVisible) {
                this.choice = wrapIndex(key, 2, this.choice);
            }
        }
    }
    
    private void handleScrollKey(final int key) {
        final Menu[] menus = Resources.scr_menu;
        // In confirm mode the keys cycle through actionCount options instead of the list. Each row
        // is 24 offset units tall.
        if (this.confirmMode) {
            this.choice = wrapIndex(key, this.actionCount, this.choice);
            menus[52].setOffset(0, this.choice * 24);
            return;
        }
        if (this.listSlotCount != 0) {
            // Up pages back whenever listSlots[0] is past firstVisible, and moves the row only when
            // the first page is shown. Down pages forward while entries follow the last visible
            // slot, and otherwise moves the row.
            if (key == 1) {
                if (this.listSlots[0] > this.firstVisible) {
                    final int scanStart = this.listSlots[this.listSlotCount - 1] - 1;
                    this.listSlotCount = 0;
                    this.scanEntries(Unit.roster, scanStart, false, 0, 0);
                    this.updateSlots(this.listSlots, this.listSlotCount);
                    // The scroll marker is the first visible index scaled by 80/95 and capped at
                    // 80. Example: listSlots[0] of 50 gives 42, and 95 or more gives 80.
                    int menuClipY = this.listSlots[0] * 80 / 95;
                    if (menuClipY > 80) {
                        menuClipY = 80;
                    }
                    menus[99].setOffset(0, menuClipY);
                }
                else if (BattleScene.rowIndex > 0) {
                    --BattleScene.rowIndex;
                }
            }
            else if (key == 2) {
                if (this.listSlots[this.listSlotCount - 1] < this.lastVisible - 1) {
                    BattleScene.rowIndex = 0;
                    final int scanStart = this.listSlots[0] + 1;
                    this.listSlotCount = 0;
                    this.scanEntries(Unit.roster, scanStart, true, 0, 0);
                    this.updateSlots(this.listSlots, this.listSlotCount);
                    int menuClipY = this.listSlots[0] * 80 / 95;
                    if (menuClipY > 80) {
                        menuClipY = 80;
                    }
                    menus[99].setOffset(0, menuClipY);
                }
                else if (BattleScene.rowIndex < this.listSlotCount - 1) {
                    ++BattleScene.rowIndex;
                }
            }
        }
        menus[98].setOffset(0, BattleScene.rowIndex * 24);
    }
    
    private void handleListKey(final int key) {
        this.cycleMenuSlot(key);
        int usedCount = 0;
        for (int i = 0; i < 10; ++i) {
            if (this.menuFlags[i] != -1) {
                ++usedCount;
            }
        }
        final int[] usedSlots = new int[usedCount];
        int next = 0;
        for (int i = 0; i < 10; ++i) {
            if (this.menuFlags[i] != -1) {
                usedSlots[next] = i;
                ++next;
            }
        }
        Resources.scr_menu[91].setOffset(0, this.menuSelection * 24);
    }
    
    private void handleTileAction(final int key, final int pointerX, final int pointerY) {
        if (BattleScene.pickingSlot) {
            // While pickingSlot is set, the keys move the grid selection, and an unscored entry's
            // animation is reset to frame 0 both on the entry left and on the entry reached.
            if (!BattleScene.slotFilled[BattleScene.cellOrder[BattleScene.cursorIndex]]) {
                BattleScene.cellSprites[BattleScene.cellOrder[BattleScene.cursorIndex]].setFrame(0);
            }
            this.moveCursor(key, BattleScene.activeCount);
            if (!BattleScene.slotFilled[BattleScene.cellOrder[BattleScene.cursorIndex]]) {
                BattleScene.cellSprites[BattleScene.cellOrder[BattleScene.cursorIndex]].setFrame(0);
            }
        }
        else {
            final Unit unit;
            if ((unit = Unit.findAt(BattleScene.cameraX + BattleScene.cursorX, BattleScene.cameraY + BattleScene.cursorY, (this.tileMap != null) ? (int)this.tileMap.cellWidth : 0, (this.tileMap != null) ? (int)this.tileMap.cellHeight : 0)) == null) {
                this.focusedUnitIndex = -1;
            }
            this.moveCursor(key, pointerX, pointerY);
            final Unit target;
            if ((target = Unit.findAt(BattleScene.cameraX + BattleScene.cursorX, BattleScene.cameraY + BattleScene.cursorY, (this.tileMap != null) ? (int)this.tileMap.cellWidth : 0, (this.tileMap != null) ? (int)this.tileMap.cellHeight : 0)) != null) {
                // Landing on the unit that is already selected clears the selection. Entries with
                // typeId -1 are never selected.
                if (this.focusedUnitIndex != target.index && target.typeId != -1) {
                    this.focusedUnitIndex = target.index;
                    this.scrollOffset = -80;
                }
                else {
                    this.focusedUnitIndex = -1;
                }
            }
            else {
                this.focusedUnitIndex = -1;
            }
        }
        // Key repeat is switched off after each step.
        ShuiHuCanvas.keyRepeat = false;
    }
    
    private void handleOptionsKey(final int key) {
        // Uses the previous listSlotCount as the row count before forcing it to 2; a previous value
        // of 0 makes the row 0. On left or right, row 0 toggles fastMove and row 1 changes the
        // volume, playing a sample when sound is on.
        BattleScene.rowIndex = wrapIndex(key, this.listSlotCount, BattleScene.rowIndex);
        this.listSlotCount = 2;
        if (key == 3 || key == 4) {
            if (BattleScene.rowIndex == 0) {
                BattleScene.fastMove = !BattleScene.fastMove;
            }
            if (BattleScene.rowIndex == 1) {
                if (key == 3) {
                    Audio.volumeDown();
                }
                else {
                    Audio.volumeUp();
                }
                if (Audio.soundOn) {
                    Audio.play(2, 0, -1);
                }
            }
        }
    }
    
    private void stepAndSelect(final int key, final int pointerX, final int pointerY) {
        final boolean backward = key == 2 || key == 4;
        final int count = this.candidateCount;
        // Keys 2 and 4 step backward through the candidates and the others step forward,
        // wrapping at both ends. Example: with count 3 and index 0, key 2
        // gives 2.
        this.candidateIndex = ((backward ? (this.candidateIndex - 1) : (this.candidateIndex + 1)) + count) % count;
        // commands holds four ints per entry, and the second is a units index.
        BattleScene.commandOffset = this.candidates[this.candidateIndex] * 4;
        final int unitIndex = BattleScene.commands[BattleScene.commandOffset + 1];
        this.centerView(units[unitIndex].tileX, units[unitIndex].tileY);
    }
    
    private void handleShopKey(final int key) {
        final Menu[] menus = Resources.scr_menu;
        if (BattleScene.menuMode == 0) {
            if (key == 1 || key == 2) {
                BattleScene.buying = !BattleScene.buying;
                menus[52].setOffset(0, BattleScene.buying ? 0 : 24);
            }
        }
        else if (BattleScene.menuMode == 1) {
            // Pages hold five rows, and rowsOnPage is how many of them are filled on this page.
            // wrapIndex runs over rowsOnPage + 2 positions with the cursor shifted by one, so
            // position 0 means leaving above the first row and rowsOnPage + 1 means leaving below
            // the last.
            final int pageEnd = BattleScene.itemScroll + 5;
            int itemTotal = BattleScene.shopItems.length;
            if (!BattleScene.buying) {
                itemTotal = Unit.rosterSize(0, 0);
            }
            int rowsOnPage;
            if (pageEnd > itemTotal) {
                rowsOnPage = itemTotal - BattleScene.itemScroll;
            }
            else {
                rowsOnPage = 5;
            }
            final int position;
            if ((position = wrapIndex(key, rowsOnPage + 2, BattleScene.itemCursor + 1)) != 0) {
                if (position != rowsOnPage + 1) {
                    BattleScene.itemCursor = position - 1;
                }
                else {
                    // Paging forward past the end keeps the last page and the cursor. Example:
                    // with 12 entries and top 10, top becomes 15 and is clamped back to 12 - 2 =
                    // 10.
                    BattleScene.itemScroll += 5;
                    if (BattleScene.itemScroll >= itemTotal) {
                        BattleScene.itemScroll = itemTotal - rowsOnPage;
                    }
                    else {
                        BattleScene.itemCursor = 0;
                    }
                    if (BattleScene.buying) {
                        this.updateItemButtons(BattleScene.shopItems, BattleScene.itemScroll, true);
                    }
                    else {
                        this.updateItemButtons(Unit.roster, BattleScene.itemScroll, true);
                    }
                }
            }
            else {
                // Paging back from the first page stays at top 0 and keeps the cursor; otherwise
                // the cursor lands on the last row.
                BattleScene.itemScroll -= 5;
                if (BattleScene.itemScroll < 0) {
                    BattleScene.itemScroll = 0;
                }
                else {
                    BattleScene.itemCursor = 4;
                }
                if (BattleScene.buying) {
                    this.updateItemButtons(BattleScene.shopItems, BattleScene.itemScroll, true);
                }
                else {
                    this.updateItemButtons(Unit.roster, BattleScene.itemScroll, true);
                }
            }
            menus[43].setOffset(0, BattleScene.itemCursor * 24);
        }
        else if (BattleScene.menuMode == 2) {
            this.choice = wrapIndex(key, this.actionCount, this.choice);
            menus[52].setOffset(0, this.choice * 24);
        }
        else if (BattleScene.menuMode == 3) {
            this.updateMenuButtons();
        }
        else if (BattleScene.menuMode == 4) {
            this.handleConfirmKey();
        }
    }
    
    private void cycleCell(final int key, final int pointerX, final int pointerY) {
        final boolean backward = key == 2 || key == 4;
        final int count = this.candidateCount;
        this.candidateIndex = ((backward ? (this.candidateIndex - 1) : (this.candidateIndex + 1)) + count) % count;
        final byte unitIndex = this.candidates[this.candidateIndex];
        this.centerView(units[unitIndex].tileX, units[unitIndex].tileY);
    }
    
    private void handlePageKey(final int key, final int rangeMin, final int level) {
        if (this.confirmMode) {
            this.choice = wrapIndex(key, this.actionCount, this.choice);
            Resources.scr_menu[52].setOffset(0, this.choice * 24);
            return;
        }
        final int rowCount = this.listSlotCount;
        final int position;
        // Uses the same scheme as the item list: rowCount rows plus one virtual row above
        // and one below. The top virtual row pages back and selects the last row of the new page;
        // the bottom one pages forward and selects row 0.
        if ((position = wrapIndex(key, rowCount + 2, BattleScene.rowIndex + 1)) == 0) {
            if (this.listSlots[0] > this.firstVisible) {
                this.listSlotCount = 0;
                this.scanEntries(Unit.roster, this.listSlots[0] - 1, false, rangeMin, level);
                this.updateSlots(this.listSlots, this.listSlotCount);
                BattleScene.rowIndex = this.listSlotCount - 1;
            }
        }
        else if (position == rowCount + 1) {
            if (this.listSlots[this.listSlotCount - 1] < this.lastVisible - 1) {
                BattleScene.rowIndex = 0;
                final int scanStart = this.listSlots[this.listSlotCount - 1] + 1;
                this.listSlotCount = 0;
                this.scanEntries(Unit.roster, scanStart, true, rangeMin, level);
                this.updateSlots(this.listSlots, this.listSlotCount);
            }
        }
        else {
            BattleScene.rowIndex = position - 1;
        }
        Resources.scr_menu[31].setOffset(0, BattleScene.rowIndex * 24);
    }
    
    private void cycleTargetUnit(final int key, final int pointerX, final int pointerY) {
        final boolean backward = key == 2 || key == 4;
        final int count = this.candidateCount;
        this.candidateIndex = ((backward ? (this.candidateIndex - 1) : (this.candidateIndex + 1)) + count) % count;
        final byte unitIndex = this.candidates[this.candidateIndex];
        this.centerView(units[unitIndex].tileX, units[unitIndex].tileY);
        this.selectedUnit.copyFrom(units[unitIndex], this.tileMap);
        updateMenuButtons();
        ShuiHuCanvas.keyRepeat = false;
    }
    
    private void handleListNav(final int key) {
        final Menu[] menus = Resources.scr_menu;
        if (this.listSlotCount != 0) {
            if (key == 1) {
                if (this.listSlots[0] > this.firstVisible) {
                    final int scanStart = this.listSlots[this.listSlotCount - 1] - 1;
                    this.listSlotCount = 0;
                    this.scanEntries(Unit.roster, scanStart, false, 0, 0);
                    this.updateSlots(this.listSlots, this.listSlotCount);
                    int menuClipY = this.listSlots[0] * 80 / 95;
                    if (menuClipY > 80) {
                        menuClipY = 80;
                    }
                    menus[99].setOffset(0, menuClipY);
                }
                else if (BattleScene.rowIndex > 0) {
                    --BattleScene.rowIndex;
                }
            }
            else if (key == 2) {
                if (this.listSlots[this.listSlotCount - 1] < this.lastVisible - 1) {
                    BattleScene.rowIndex = 0;
                    final int scanStart = this.listSlots[0] + 1;
                    this.listSlotCount = 0;
                    this.scanEntries(Unit.roster, scanStart, true, 0, 0);
                    this.updateSlots(this.listSlots, this.listSlotCount);
                    int menuClipY = this.listSlots[0] * 80 / 95;
                    if (menuClipY > 80) {
                        menuClipY = 80;
                    }
                    menus[99].setOffset(0, menuClipY);
                }
                else if (BattleScene.rowIndex < this.listSlotCount - 1) {
                    ++BattleScene.rowIndex;
                }
            }
        }
        menus[31].setOffset(0, BattleScene.rowIndex * 24);
        final byte unitId = Unit.roster[this.listSlots[BattleScene.rowIndex]];
        final short rangeBits = Unit.stats[unitId][11];
        int ringCount = 0;
        // ringCount is the bit length of stats column 11, and each set bit becomes a 2 in the array
        // passed to fillDistances. Example: 0b1010 gives length 4 and {0, 2, 0, 2}.
        for (int bits = rangeBits; bits != 0; bits >>>= 1) {
            ++ringCount;
        }
        this.rangeRadius = (byte)ringCount;
        final byte[] rings = new byte[ringCount];
        for (int i = 0; i < ringCount; ++i) {
            if ((rangeBits & 1 << i) != 0x0) {
                rings[i] = 2;
            }
        }
        this.fillDistances(ringCount, rings, ringCount);
    }
    
    // steps an index up (1) or down (2) inside [0, count) with wrap-around
    private static int wrapIndex(final int key, final int count, final int index) {
        // An empty range returns 0, which also keeps the modulo from dividing by zero. Directions
        // other than 1 and 2 leave the index unchanged.
        if (count == 0) {
            return 0;
        }
        if (key == 1) {
            return (index - 1 + count) % count;
        }
        if (key == 2) {
            return (index + 1 + count) % count;
        }
        return index;
    }
    
    private void moveCursorByKey(final int key) {
        // While a confirmation is pending, the cursor is held on row 4.
        if (!this.confirmPending || this.menuSelection != 4) {
            this.cycleMenuSlot(key);
        }
        Resources.scr_menu[1].setOffset(0, this.menuSelection * 24);
    }
}
