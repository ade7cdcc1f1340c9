import javax.microedition.lcdui.Graphics;

public final class GameScreen {
    public static int scrollX;
    public static int scrollY;
    public static int viewWidth = 240;
    public static int viewHeight = 320;
    public static int cursorX;
    public static int cursorY;
    public static byte defeatReason;
    public int currentLevel;
    public MapData tileMap;
    public static ResourceStore resourceStore = new ResourceStore();
    public static boolean soundEnabled = true;
    public static boolean musicEnabled = false;
    public MenuButton[] buttons2;
    public Widget map;
    public Widget[] mapRows;
    public Enemy[] events;
    public static int focusState = 0;
    public static int labelItem = 1;
    public static int frameCounter = 0;
    public static int listStep = 1;
    public static String statusText = "";
    public static boolean isBusy = false;
    public static int transitionPhase = 0;
    public static boolean closing = false;
    public static boolean paused = false;
    public static boolean loading = false;
    public static boolean showBackdrop = false;
    public static boolean[] solved;
    public static boolean[] available;
    public static byte[] levelOrder;
    public static byte levelCount;
    public static byte moveDelay;
    public static int count;
    public static Animation[] buttons;
    public static boolean needsRedraw = false;
    public static boolean animating = false;
    public static byte animFrame = 0;
    public int selectedCount = 0;
    public int selectedLevel = -1;
    public int pageOffset2;
    private static String messageText;
    private static int messageY;
    public static boolean confirmPending;
    public static boolean dialogOpen;
    private static int dialogX;
    private static int dialogY;
    public int levelTextStart = 0;
    public int levelTextCount = 0;
    /**
     * Each row is {title string index, body line count} in string group 24, read by
     * paintLevelList.
     */
    public int[][] levelTable = {{1, 6}, {8, 1}, {15, 1}, {19, 1}, {25, 3}, {40, 6}, {48, 4}, {58, 2}, {103, 1}, {66, 3}, {71, 2}, {76, 2}, {80, 2}, {84, 3}, {88, 1}, {95, 1}};
    public int anchorIndex = 0;
    public int marginTop = 15;
    public int height = 75;
    public int listBottom = 0;
    public int scrollSteps = 0;
    public int scrollStep = 0;
    public int textLength = 0;
    private static int pendingKeyA = -1;
    private static int pendingKeyB = -1;
    public int phase = 0;
    private int listOffset = 0;
    private static final int[] slotIconIds = {12, 20, 8, 9, 20, 18, 10, 11, 14, 15, 13, 20, 16, 17, 20, 19};
    public static Animation hintAnim;
    public int mode = 0;
    private boolean inMenuMode = false;
    private int[] slots = new int[10];
    public static int[] actionQueue = new int[40];
    public static int actionCount = 0;
    public static int actionBase = 0;
    public static byte[] shapeTableA;
    public static byte[] shapeTableB;
    public static byte[] shapeTableC = {0, 1, 6, 12, 16, 22, 32, 33, 34, 35, 26, 27, 28, 29, 30, 31};
    public static int pressedKey = 0;
    public static byte[] activeShapeTable;
    public static int gridSize;
    public static int pageCursor;
    public static boolean ready = true;
    private static int tableIndex = 0;
    public static int scrollPosX = 0;
    public static int scrollPosY = 0;
    public static boolean pointerHeld = false;
    public int sectionIndex = 0;
    public boolean confirmingQuit = false;
    private int submenuState = 0;
    private boolean actionPending = false;
    private int actionTarget = -1;
    private Unit currentNode = null;
    public boolean queued = false;
    public int moveCount = 0;
    public static Animation dialog = null;
    /**
     * Swaps direction 1 with 2 and 3 with 4, leaving 0 unchanged.
     */
    public static final int[] directionMirror = {0, 2, 1, 4, 3};
    private int turnCount = 0;
    private int lastRow = 0;
    private int lastCol = 0;
    private int[] listItems = new int[5];
    private int listCount = 0;
    public static int listIndex = 0;
    public int minRow = 0;
    public int listLimit = 0;
    private boolean confirmMode = false;
    private byte[] answerKeys = new byte[2];
    private int confirmCount = 0;
    public int answerIndex = 0;
    private final int[] stepOrder = {1,3,2,4};
    /**
     * (dx, dy) pairs in order: left, up, right, down.
     */
    private final int[] directionDeltas = {-1,0,0,-1,1,0,0,1};
    public boolean pauseFlag = false;
    public byte[][] rangeMap = (byte[][])null;
    public byte[][] pathGrid = (byte[][])null;
    private byte[][] grid = (byte[][])null;
    private byte[] routeOrder = null;
    private int pathCursor = 0;
    private int pathLength = 0;
    private int reachRadius = 0;
    private int anchorX = 0;
    private int anchorY = 0;
    private boolean canAttack = false;
    private boolean canUse = false;
    public byte[] stats = new byte[4];
    public byte bitCount = 0;
    public int[] reachCosts = null;
    public int level = 0;
    private boolean blocked = false;
    public Unit board = null;
    private boolean confirming = false;
    public static short[][] stageTimes;
    public static Unit[] roles;
    public static int roleCount;
    private static final int[] kindBase = {0,1,-1,1,0,-1,-1,-1,0};
    private static byte[] patternBytes;
    private static int scriptReadPos;
    private static int scriptWritePos;
    public static boolean needsRefresh;
    public static boolean showHud;
    public static String[] labels;
    private static int pagesRemaining;
    private static int pageIndex2;
    private static boolean hintVisible;
    private static String scrollText;
    private static int[] lineOffsets;
    public static int lastX;
    public static int lastY;
    private static int pendingDelay;
    private static int pickMode;
    private static boolean pickSelected;
    private static int actionUnit;
    private static int actionValue;
    public static int backgroundImage;
    public static int transitionId;
    public static int cooldownTicks;
    public static int doneEventIndex;
    public static boolean scrollDisabled;
    public static int lastLevel;
    public static int savedIndex;
    public static int scrollPos;
    public static int scrollFirstLine;
    public static int focusIndex;
    public int portraitId = -1;
    public int blinkFrame = -1;
    public int effectId = -1;
    public int loadProgress = 0;
    public int loadTotal = 20;
    public int waitTicks = 0;
    public int prepSeed = 6;
    public int blinkOffset = 0;
    public int blinkTimer = 0;
    public int blinkCycle = 1;
    public int blinkTotal = 1;
    public static Animation titleSprite;
    public static Animation loadingAnim;
    public boolean redrawPending = false;

    static {
        int[] colors = {7829503, 16742263, 7864183};
        roles = new Unit[49];
        roleCount = 1;
        patternBytes = new byte[150];
        scriptReadPos = 0;
        scriptWritePos = 0;
        needsRefresh = false;
        showHud = true;
        labels = new String[4];
        pagesRemaining = 0;
        pageIndex2 = 0;
        hintVisible = false;
        scrollText = null;
        lineOffsets = null;
        lastX = 0;
        lastY = 0;
        pickMode = 0;
        pickSelected = false;
        backgroundImage = -1;
        transitionId = -1;
        cooldownTicks = -1;
        doneEventIndex = -1;
        scrollDisabled = false;
        lastLevel = 0;
        savedIndex = 0;
        scrollPos = 0;
        scrollFirstLine = 0;
        focusIndex = 0;
        titleSprite = null;
        loadingAnim = null;
    }

    public GameScreen() {
        sectionIndex = 0;
    }

    public final void resetState(boolean flag) {
        setMode(0);
        inMenuMode = false;
        resetFlags();
        isBusy = false;
        transitionPhase = 0;
        closing = false;
        paused = false;
        selectedCount = 0;
        queued = false;
        if (flag) {
            byte[] flags = GameConfig.flags;
            for (int row = 0; row <= 15; row++) flags[row] = 0;
            flags[16] = 0;
            flags[17] = 0;
            flags[18] = 0;
            flags[19] = 0;
            // Save records are numbered from one per slot, so slot 0 reads record 1. initLevel
            // addresses the same record.
            int row = 1 + ShuiHuGameCanvas.currentSlot;
            byte flag2 = SaveData.readByte(0, 3, ShuiHuGameCanvas.currentSlot);
            // Defeat reason 3 wipes units and score instead of loading them. With no saved byte
            // for the slot, it switches to mode 3 and skips the rest.
            if (defeatReason == 3) {
                Unit.clearAll();
                Unit.score = 0;
                if (flag2 == 0) { setMode((byte) 3); return; }
            } else if (flag2 > 0) {
                // Saved state sits at fixed offsets in the slot record: 100 bytes at 212, 100
                // bytes at 312, and the score as an int at 412.
                SaveData.loadBytes(row, 212, Unit.bytesA, 0, 100);
                SaveData.loadBytes(row, 312, Unit.bytesB, 0, 100);
                Unit.score = SaveData.readInt(row, 412);
            }
        }
    }

    public final void start() {
        inMenuMode = false;
        setMode(0);
        sectionIndex = 1;
        finishSequence();
    }

    public final void stop() {
        sectionIndex = 0;
        currentNode = null;
        setMode(0);
        inMenuMode = false;
        board = null;
        confirming = false;
        scrollText = null;
    }

    public final void release() {
        // buttons2, map and events must be non-null on entry. A second call without reloading them
        // throws NullPointerException.
        if (tileMap != null) { tileMap.release(); tileMap = null; }
        int row = 0;
        for (int col = 0; col < buttons2.length; col++) { buttons2[col].release(); buttons2[col] = null; }
        buttons2 = null;
        mapRows = null;
        map.dispose(); map = null;
        for (int col = 0; col < events.length; col++) events[col] = null;
        events = null;
        for (int col = 0; col < roles.length; col++) roles[col] = null;
        // roleCount goes back to 1, the same value the static initializer gives it.
        roleCount = 1;
        Unit.reset();
    }

    public final void initLevel() {
        if (solved == null) solved = new boolean[15];
        if (available == null) available = new boolean[15];
        if (levelOrder == null) levelOrder = new byte[15];
        for (int i = 0; i < 15; i++) { boolean[] solvedFlags = solved; available[i] = false; solvedFlags[i] = false; }
        buttons = new Animation[15];
        byte availableCount = 0;
        for (int i = 0; i < 15; i++) {
            if (SaveData.hasRecord(1 + ShuiHuGameCanvas.currentSlot, 2, i)) {
                buttons[i] = Resources.getAnimation(Unit.table[i][25]);
                buttons[i].setState(0);
                available[i] = true;
                availableCount++;
            }
        }
        // These two defeat reasons withdraw one specific level from the choice and lower the
        // count. The button already created for that level is left in place.
        if (defeatReason == 10) { available[9] = false; availableCount--; }
        if (defeatReason == 11) { available[5] = false; availableCount--; }
        Unit node = Unit.nodeHead;
        int px = -1;
        int py = -1;
        // Walk the unit list once. The first node with a negative index supplies the start point
        // passed to selectStartLevel. Nodes with a saved record are moved to the front of
        // levelOrder in list order, marked solved and cleared from available, so the append loop
        // below cannot add them a second time.
        for (; node != null; node = node.next) {
            if (node.index < 0) {
                if (px == -1 && py == -1) { px = node.x; py = node.y; }
            } else if (SaveData.hasRecord(1 + ShuiHuGameCanvas.currentSlot, 2, node.index)) {
                levelOrder[this.selectedCount] = node.index;
                solved[node.index] = true;
                available[node.index] = false;
                this.selectedCount++;
            }
        }
        selectStartLevel(px, py);
        // moveDelay marks where the unsolved part of levelOrder begins. drawTurnPanel animates
        // only the entries from this index up to levelCount, and the cursor returns here after
        // layout.
        moveDelay = (byte) this.selectedCount;
        byte[] levelBytes = new byte[15];
        SaveData.loadBytes(1 + ShuiHuGameCanvas.currentSlot, 17, levelBytes, 0, 15);
        int count = this.selectedCount;
        // Unsolved available levels follow the solved ones in ascending index order. Entries of
        // levelOrder past the last one filled keep whatever they held before.
        for (byte idx = 0; idx < 15; idx++) {
            if (available[idx]) { levelOrder[count] = idx; count++; }
        }
        for (int i = 0; i < 15; i++) { levelBytes[i] = levelOrder[i]; }
        needsRedraw = true;
        levelCount = availableCount;
        // rest is the number of available levels that are not yet solved. rest / 4 picks the
        // layout: for example, rest 9 gives group 2, which enables controls[84] and starts the
        // rows at y 112. A group above 3 enables none of the three panels but still uses y 92.
        byte rest = (byte) (availableCount - this.selectedCount);
        GameScreen.count = 0;
        buttons[levelOrder[GameScreen.count]].setState(0);
        Widget[] controls = Resources.controls;
        byte group = (byte) (rest / 4);
        controls[83].setEnabled(group < 2);
        controls[84].setEnabled(group == 2);
        controls[85].setEnabled(group == 3);
        int rowY;
        if (group < 2) rowY = 132;
        else if (group == 2) rowY = 112;
        else rowY = 92;
        // Lay out the remaining buttons in rows of four
        byte slot = 0;
        for (int i = this.selectedCount; i < levelCount; i++) {
            byte level = levelOrder[i];
            // Rows hold four buttons, 38 px apart across and 40 px apart down. For example, slot 5
            // lands at x 88, one row below rowY.
            buttons[level].x = 50 + (slot % 4) * 38;
            buttons[level].y = rowY + (slot / 4) * 40;
            slot++;
        }
        animating = false;
        GameScreen.count = moveDelay;
        buttons[levelOrder[GameScreen.count]].setState(0);
        for (int i = 0; i < levelCount; i++) { if (solved[levelOrder[i]]) buttons[levelOrder[i]].setState(1); }
        queued = false;
        sectionIndex = 0;
    }

    public final void showMessage(String text, int y) {
        messageText = text;
        messageY = y;
        // The message stays drawn on every paint until confirmPending is cleared.
        confirmPending = true;
    }

    public final void showMenu(int x, int y) {
        confirmCount = 2;
        // Two answers are offered and answerIndex 1 preselects the second one.
        answerKeys[0] = 13;
        answerKeys[1] = 14;
        updatePickButtons(answerKeys, confirmCount);
        answerIndex = 1;
        Resources.controls[52].setLayout(0, 24);
        dialogX = x;
        dialogY = y;
        dialogOpen = true;
    }

    public final void paint(Graphics graphics) {
        // Layer order matters. The map is drawn first, then range highlights under the units, then
        // the path and cursor over them, and the message box and dialog last so they stay on top.
        if (currentLevel != -1) {
            if (tileMap != null) {
                tileMap.paint(graphics, scrollX, scrollY, viewWidth, viewHeight);
            }
        }
        GameScreen.drawNode(graphics, map, -scrollX, -scrollY);
        // Modes 1 and 4 shade reachable tiles from pathGrid. Modes 5 and 6 shade rangeMap only
        // while the board unit has an action. Mode 8 shades rangeMap with the last flag set
        // instead.
        if (mode == 1 || mode == 4) {
            drawTileLayer(graphics, pathGrid, reachRadius, anchorX, anchorY, canAttack, canUse);
        } else if (mode == 5 || mode == 6) {
            if (board.action != -1) drawTileLayer(graphics, rangeMap, bitCount, board.x, board.y, true, false);
        } else if (mode == 8) {
            drawTileLayer(graphics, rangeMap, bitCount, board.x, board.y, false, true);
        }
        Unit.drawFrame(graphics, scrollX, scrollY, viewWidth, viewHeight);
        if (mode == 1 && level > 1) {
            drawPath(graphics);
            if (board != null && confirming) board.drawAt(graphics, board.x - scrollX, board.y - scrollY);
        }
        drawButton(graphics, cursorX, cursorY);
        if (animating) drawTurnPanel(graphics, true);
        if ((mode == 0 || mode == 19) && selectedLevel != -1) {
            Unit unit = roles[selectedLevel];
            if (!actionPending) {
                if (!pointerHeld && !queued) {
                    int pageOffset = pageOffset2;
                    // The unit card goes to the opposite half from the cursor so it never covers
                    // it. With a height of 320, a cursor below y 160 puts the card at the top.
                    int row = cursorY > viewHeight / 2 ? 7 : 264;
                    if (!Unit.hidden) drawUnitCard(graphics, unit, pageOffset, row, false);
                }
            } else {
                drawUnitDetails(graphics, unit, 32, 56);
                if (submenuState == 0) {
                    if (!animating) {
                        ShuiHuGameCanvas.drawSprite(graphics, ShuiHuGameCanvas.upArrow, 111, 52, true);
                        ShuiHuGameCanvas.drawSprite(graphics, ShuiHuGameCanvas.downArrow, 111, 250, true);
                        ShuiHuGameCanvas.drawSprite(graphics, ShuiHuGameCanvas.leftArrow, 30, 149, true);
                        ShuiHuGameCanvas.drawSprite(graphics, ShuiHuGameCanvas.rightArrow, 191, 149, true);
                    }
                } else if (submenuState == 1) {
                    GameScreen.drawNode(graphics, Resources.controls[88], 60, 136);
                    graphics.setColor(15840097);
                    graphics.drawString(Resources.getString(3, Unit.statTable[actionTarget][1]), 98, 150, 0);
                    ShuiHuGameCanvas.drawNumber(graphics, 1, unit.power, 83, 158);
                } else if (submenuState == 2) {
                    drawFocused(graphics);
                } else if (submenuState == 3) {
                    graphics.drawImage(Resources.getImage(248), 120, 160, 3);
                    graphics.setColor(15840097);
                    graphics.drawString(Resources.getString(0, 58), 120, 152, 17);
                }
            }
        }
        if (mode == 20) drawSelectPrompt(graphics);
        if (inMenuMode) {
            if (!actionPending) {
                if (mode == 2) { drawScrollPage(graphics); }
                else if (mode == 3) { drawBackground(graphics); }
                else if (mode == 21) { paintTitle(graphics); }
                if (mode == 5) drawScrollArrows(graphics);
                else if (mode == 6) drawComparison(graphics, 32, roles[routeOrder[pathCursor]].y - scrollY > viewHeight / 2 ? 7 : 207);
                else if (mode == 8) drawUnitCard(graphics, roles[routeOrder[pathCursor]], 0, roles[routeOrder[pathCursor]].y > viewHeight / 2 ? 0 : 271, false);
                else if (mode == 9) drawRowPanel(graphics);
                else if (mode == 22) paintScores(graphics);
                else if (mode == 13) drawListPanel(graphics);
                else if (mode == 15) { if (!needsRefresh) drawPickPanel(graphics); }
                else if (mode == 12) drawUnitPanel(graphics);
                else if (mode == 17) drawOptions(graphics);
                else if (mode == 26) { if (!confirmPending) paintBonus(graphics); }
                else if (mode == 27) paintLevelList(graphics);
            } else if (actionTarget != -1) drawFocused(graphics);
            else { graphics.drawImage(Resources.getImage(248), 120, 160, 3); graphics.setColor(15840097); graphics.drawString(Resources.getString(0, 44), 120, 152, 17); }
        }
        if (mode == 18) drawHeader(graphics);
        Unit.drawOverlay(graphics);
        Unit.drawHud(graphics);
        if (showBackdrop) GameScreen.drawNode(graphics, Resources.controls[65], 0, 0);
        if (mode == 23) drawSummary(graphics);
        if (mode == 24) drawStatsSupplement(graphics);
        if (mode == 25) drawDefeat(graphics);
        drawInfoPanel(graphics, false, scriptReadPos);
        // The dialog shows here only for the first move of a queued turn, and only once the
        // pending redraw has finished.
        if (!needsRedraw && queued && moveCount == 1) dialog.draw(graphics);
        if (isBusy) { if (dialog.visible) dialog.draw(graphics); }
        else if (closing) dialog.draw(graphics);
        // Anchor 3 centres the box image on messageY. Anchor 17 centres the text horizontally with
        // its top 10 px above that point.
        if (confirmPending) { graphics.drawImage(Resources.getImage(248), 120, messageY, 3); graphics.setColor(15840097); graphics.drawString(messageText, 120, messageY - 10, 17); }
        if (dialogOpen) GameScreen.drawNode(graphics, Resources.controls[51], dialogX, dialogY);
        // Soft keys are hidden while paused, in a section, with input disabled or with the pointer
        // held. A busy screen still shows them.
        if (!paused && sectionIndex == 0 && ShuiHuGameCanvas.isInputEnabled() && !pointerHeld) paintSoftKeys(graphics);
        else if (isBusy) paintSoftKeys(graphics);
    }

    private void paintLevelList(Graphics graphics) {
        // Each levelTable row is {title string, body line count}. The title is string start and
        // the body is strings start+1 to start+count. For example, {25, 3} shows title 25 over
        // lines 26 to 28.
        levelTextStart = levelTable[anchorIndex][0];
        levelTextCount = levelTable[anchorIndex][1];
        int y = height;
        // Nothing, not even the background, is drawn while ImageDraw reports status 0.
        if (ImageDraw.getStatus() == 0) return;
        scrollStep = 216;
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(7021604);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(15840097);
        graphics.fillRect(0, 0, 240, 2);
        graphics.fillRect(0, 318, 240, 2);
        graphics.fillRect(0, 0, 2, 320);
        graphics.fillRect(238, 0, 2, 320);
        // Wrapped body text is clipped to a 200 x 216 window starting at y 75, so text shifted by
        // height stays inside the frame.
        graphics.setClip(20, 75, 200, scrollStep);
        for (int i = levelTextStart + 1; i < levelTextStart + 1 + levelTextCount; i++) {
            y += ImageDraw.drawWrapped(graphics, Resources.getString(24, i), 200, 20, y, 18, 20);
        }
        listBottom = y;
        graphics.setClip(0, 0, 240, 320);
        graphics.drawString(Resources.getString(24, levelTable[anchorIndex][0]), 120, 25, 17);
        textLength = Resources.getString(24, levelTable[anchorIndex][0]).length();
        graphics.setColor(7021604);
        if (scrollSteps > 0) ShuiHuGameCanvas.drawSprite(graphics, ShuiHuGameCanvas.upArrow, 110, 53, true);
        // The down arrow appears only while the text runs past the clip bottom. For example, a
        // listBottom of 300 gives 84, which is above 75.
        if (listBottom - scrollStep > 75) ShuiHuGameCanvas.drawSprite(graphics, ShuiHuGameCanvas.downArrow, 110, 295, true);
        // The arrows flank the title at about 9 px per character. A 4 character title puts the
        // left arrow at x 49 and the right arrow at x 171.
        ShuiHuGameCanvas.drawSprite(graphics, ShuiHuGameCanvas.leftArrow, 120 - textLength * 9 - 20 - 15, 24, true);
        ShuiHuGameCanvas.drawSprite(graphics, ShuiHuGameCanvas.rightArrow, 120 + textLength * 9 + 15, 24, true);
    }

    private void paintBonus(Graphics graphics) {
        GameScreen.drawNode(graphics, Resources.controls[61], 32, 124);
        graphics.setColor(15840097);
        graphics.drawString(Resources.getString(0, 77), 120, 140, 17);
        graphics.drawString(Resources.getString(0, 78), 120, 164, 17);
        // The cursor steps 24 px per answer, matching the two option lines drawn at y 140 and y
        // 164.
        ShuiHuGameCanvas.drawSprite(graphics, ShuiHuGameCanvas.slotCursor, 87, 149 + answerIndex * 24, true);
    }

    private void paintScores(Graphics graphics) {
        GameScreen.drawNode(graphics, Resources.controls[60], 60, 244);
        int width = ShuiHuGameCanvas.measureDigits(0, Unit.score);
        // The score is right aligned so that its last digit ends near x 147, whatever its length.
        ShuiHuGameCanvas.drawNumberAligned(graphics, 2, Unit.score, 142 - width + 5, 252);
        GameScreen.drawNode(graphics, Resources.controls[92], 60, 76);
        drawItemRows(graphics, listItems, listCount, 60, 76);
        int remaining = listLimit - minRow;
        if (confirmMode) {
            if (!confirmPending || !dialogOpen) GameScreen.drawNode(graphics, Resources.controls[51], 144, 88 + listIndex * 24);
        } else if (remaining > 5) {
            if (listItems[listIndex] > minRow) ShuiHuGameCanvas.drawSprite(graphics, ShuiHuGameCanvas.upArrow, 106, 70, true);
            if (listItems[listIndex] < listLimit - 1) ShuiHuGameCanvas.drawSprite(graphics, ShuiHuGameCanvas.downArrow, 106, 206, true);
        }
        // A three digit count is moved left by one digit width so it still ends before the
        // separator glyph at x 138.
        if (remaining < 100) ShuiHuGameCanvas.drawNumber(graphics, 1, listLimit - minRow, 124, 222);
        else ShuiHuGameCanvas.drawNumberAligned(graphics, 1, listLimit - minRow, 124 - Metrics.widths[2], 222);
        ShuiHuGameCanvas.drawGlyph(graphics, 1, 138, 222);
        ShuiHuGameCanvas.drawNumberAligned(graphics, 1, 100, 145, 222);
    }

    private static void paintTitle(Graphics graphics) {
        GameScreen.drawNode(graphics, Resources.controls[90], 72, 100);
    }

    public static void setPendingKeys(int keyA, int keyB) {
        pendingKeyA = keyA;
        pendingKeyB = keyB;
    }

    private static void paintSoftKeys(Graphics graphics) {
        graphics.setColor(0);
        // Map each key code to its row in the soft key icon strip
        int index = -1;
        if (pendingKeyA > -1) {
            // Key codes 52 to 57 select icon rows 0 to 5, 70 selects row 6 and 73 selects row 7.
            // Each row is 13 px high, so code 55 reads from y 39 of image 261. A pending key of -1
            // draws nothing.
            if (pendingKeyA == 52) index = 0;
            if (pendingKeyA == 53) index = 1;
            if (pendingKeyA == 54) index = 2;
            if (pendingKeyA == 55) index = 3;
            if (pendingKeyA == 56) index = 4;
            if (pendingKeyA == 57) index = 5;
            if (pendingKeyA == 70) index = 6;
            if (pendingKeyA == 73) index = 7;
            // The left soft key icon sits at x 2 and the right one at x 210, both on the bottom
            // line at y 305.
            ImageDraw.drawRegion(graphics, Resources.getImage(261), 0, index * 13, 28, 13, 0, 2, 305, 0);
        }
        if (pendingKeyB > -1) {
            if (pendingKeyB == 52) index = 0;
            if (pendingKeyB == 53) index = 1;
            if (pendingKeyB == 54) index = 2;
            if (pendingKeyB == 55) index = 3;
            if (pendingKeyB == 56) index = 4;
            if (pendingKeyB == 57) index = 5;
            if (pendingKeyB == 70) index = 6;
            if (pendingKeyB == 73) index = 7;
            ImageDraw.drawRegion(graphics, Resources.getImage(261), 0, index * 13, 28, 13, 0, 210, 305, 0);
        }
    }

    private void drawTurnPanel(Graphics graphics, boolean flag) {
        GameScreen.drawNode(graphics, Resources.controls[82], 120, 160);
        int index = 0;
        // Only unsolved entries, from moveDelay on, are drawn and advanced each frame. Solved
        // buttons stay still.
        for (int c = moveDelay; c < levelCount; c++) { byte level = levelOrder[c]; buttons[level].draw(graphics); buttons[level].update(); }
        byte level = levelOrder[count];
        drawButton(graphics, buttons[level].x, buttons[level].y);
        if (selectedLevel != -1) drawUnitCard(graphics, roles[selectedLevel], pageOffset2, cursorY > viewHeight / 2 ? 7 : 264, false);
        if (flag && inMenuMode) GameScreen.drawNode(graphics, Resources.controls[86], 120, 160);
    }
}
