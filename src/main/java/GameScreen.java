import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Play screen: holds the tile map, camera scroll and cursor, the unit table, pending map actions,
 * the input and dialog state, and the save-record layout used to persist them.
 */
public final class GameScreen {
    // Camera scroll position (top-left)
    public static int viewX;
    public static int viewY;
    // Viewport size in pixels
    public static int screenWidth = 320;
    public static int screenHeight = 240;
    // Cursor position (relative to camera scroll)
    public static int cursorX;
    public static int cursorY;
    // Row index into levelData
    public static byte levelNumber;
    public int mapId;
    public TileMap tileMap; // 当前关卡的地图数据
    public static PathFinder pathFinder = new PathFinder();
    public static boolean showBattleScenes = true;
    public static boolean fastMove = false;
    public CommandBuffer[] stageScripts;
    public SceneNode rootNode;
    public SceneNode[] mapNodes;
    public SlotData[] mapEvents; // 地图事件列表
    public static int winTextTable = 0;
    public static int winTextEntry = 1;
    public static int loseTextTable = 0;
    public static int loseTextEntry = 1;
    public static String stageTitle = "";
    public static boolean stageWon = false;
    // Reward step after the stage is won (0: start, 1: waiting for confirm, 2: confirmed)
    public static int victoryStep = 0;
    public static boolean stageLost = false;
    public static boolean isPaused = false;
    public static boolean inputLocked = false;
    // Set by a script: the camera follows each unit that acts on the computer's turn
    public static boolean cameraFollowsActor = false;
    public static boolean showBackdrop = false;
    // deployment: roles to place on the map
    public static boolean[] roleTaken;
    public static boolean[] available;
    public static byte[] roleOrder;
    public static byte roleCount;
    public static byte freeRoleStart;
    public static int roleCursor;
    public static MovingSprite[] roleSprites;
    // deployment state
    public static boolean deploying = false;
    public static boolean pickingRole = false;
    public static byte savedRole = 0;
    public int placedCount = 0;
    // Index into units of the selected unit (-1 = none)
    public int selectedIndex = -1;
    public int unitCardX;
    private static String messageText;
    private static int messageY;
    public static boolean messageVisible;
    public static boolean dialogVisible;
    private static int dialogX;
    private static int dialogY;
    // help screen
    public int topicTitleId = 0;
    public int topicLineCount = 0;
    /**
     * Each row is {title string index, body line count} in string group 24, read by
     * drawHelpPage.
     */
    public int[][] helpTopics = {{1, 6}, {8, 1}, {15, 1}, {19, 1}, {25, 3}, {40, 6}, {48, 4}, {58, 2}, {103, 1}, {66, 3}, {71, 2}, {76, 2}, {80, 2}, {84, 3}, {88, 1}, {95, 1}};
    public int topicIndex = 0;
    public int lastTopic = 15;
    public int helpTextY = 75;
    public int helpTextBottom = 0;
    public int scrolledPages = 0;
    public int pageHeight = 0;
    public int titleLength = 0;
    private static int leftSoftKey = -1;
    private static int rightSoftKey = -1;
    public int selectedItem = 0;
    private int menuTop = 0;
    // Lookup table: turnArrowFrames[(from-1)*4 + (to-1)] = arrow icon for that turn
    private static final int[] turnArrowFrames = {12, 20, 8, 9, 20, 18, 10, 11, 14, 15, 13, 20, 16, 17, 20, 19};
    public static MovingSprite cursorSprite;
    public int state = 0;
    private boolean inMenuMode = false;
    private int[] menuItems = new int[10];
    /**
     * Each action takes four ints: type at +0, unit index at +1, event index at +3. 40 ints hold
     * 10 actions.
     */
    public static int[] mapActions = new int[40];
    public static int mapActionCount = 0;
    public static int actionBase = 0;
    public static byte[] shopItemsA;
    public static byte[] shopItemsB;
    public static byte[] shopItemsC = {0, 1, 6, 12, 16, 22, 32, 33, 34, 35, 26, 27, 28, 29, 30, 31};
    public static int shopFillIndex = 0;
    public static byte[] shopItems;
    public static int itemScroll;
    public static int itemCursor;
    public static boolean buying = true;
    private static int shopKind = 0;
    public static int shopStep = 0;
    public static int shopMessage = 0;
    public static boolean dialogueBlocking = false;
    public int turnSide = 0;
    public boolean confirmingStart = false;
    private int submenuState = 0;
    private boolean infoOpen = false;
    private int infoItem = -1;
    private Actor actingUnit = null;
    public boolean turnChanging = false;
    public int turnChangeStep = 0;
    public static MovingSprite bannerSprite = null;
    /**
     * Swaps direction 1 with 2 and 3 with 4, leaving 0 unchanged. Index i holds the direction
     * opposite to direction i, so it is indexed by direction code 1 to 4.
     */
    public static final int[] oppositeDirs = {0, 2, 1, 4, 3};
    private int turnCount = 0;
    private int lastRow = 0;
    private int lastCol = 0;
    private int[] listItems = new int[5];
    private int listCount = 0;
    public static int entryCursor = 0;
    public int minRow = 0;
    public int listLimit = 0;
    private boolean confirmMode = false;
    // Values behind the confirm dialog's options
    private byte[] answerKeys = new byte[2];
    // Number of options in the confirm dialog
    private int confirmCount = 0;
    // Currently highlighted option in the confirm dialog
    public int keyPos = 0;
    private final int[] stepOrder = {1,3,2,4};
    /**
     * (dx, dy) pairs in order: left, up, right, down. tracePath adds them to (row, column), one
     * pair per scan direction, and stepOrder gives the direction code for each pair in the same
     * order.
     */
    private final int[] directionDeltas = {-1,0,0,-1,1,0,0,1};
    public boolean enterPending = false;
    public byte[][] rangeMap = null;
    // pathing
    public byte[][] grid = null;
    private byte[][] markGrid = null;
    private byte[] candidates = null;
    private int candidateIndex = 0;
    private int candidateCount = 0;
    private int reachRadius = 0;
    private int anchorX = 0;
    private int anchorY = 0;
    private boolean canAttack = false;
    private boolean canUse = false;
    public byte[] reachStats = new byte[4];
    public byte rangeRadius = 0;
    // Directions of the move path, drawn by drawPath
    public int[] moveDirs = null;
    public int pathLength = 0;
    private boolean routeBlocked = false;
    // selection
    public Actor selectedUnit = null;
    private boolean commanding = false;
    public static short[][] levelData;
    public static Actor[] units; // 单位数据数组
    public static int actorCount;
    private static final int[] sideRelations = {0,1,-1,1,0,-1,-1,-1,0}; // 阵营关系表，按 [甲方阵营*3+乙方阵营] 取值
    private static byte[] dialogueQueue; // 台词队列，每条占5字节
    private static int dialogueReadPos; // 台词队列读位置
    private static int dialogueWritePos; // 台词队列写位置
    public static boolean dialoguePending;
    public static boolean textRevealing;
    public static String[] messageTexts; // 带替换文字的台词槽
    private static int lineCount; // 当前台词的行数，为0时换下一条
    private static int firstShownLine; // 当前显示的首行
    private static boolean hasMorePages; // 台词超过两行，需要翻页
    private static String scrollText;
    private static int[] lineOffsets; // 各行起始字符位置
    public static int firstLineChars; // 首行已显示的字数
    public static int secondLineChars; // 次行已显示的字数
    // reward prompt and the unit joining the player
    private static int rewardValue;
    private static int rewardStep;
    private static boolean rewardIsItem;
    private static int joiningUnit;
    private static int joinSpriteId;
    public static int backgroundImage;
    public static int transitionId;
    public static int storyEventIndex;
    public static int doneEventIndex;
    public static boolean scrollDisabled;
    public static int scrollTop;
    public static int scrollHeight;
    public static int scrollPos;
    public static int scrollFirstLine;
    public static int scrollTextHeight;
    public int tipIndex = -1;
    public int loadingAnimSeq = -1;
    public int loadingSpriteId = -1;
    public int loadProgress = 0;
    public int loadTotal = 20;
    public int waitTicks = 0;
    public int tipCount = 6;
    public int blinkOffset = 0;
    public int blinkTimer = 0;
    public int blinkCycle = 1;
    public int blinkTotal = 1;
    public static MovingSprite bannerBox;
    public static MovingSprite loadingAnim;
    public boolean redrawPending = false;

    static {
        units = new Actor[49];
        actorCount = 1;
        dialogueQueue = new byte[150];
        dialogueReadPos = 0;
        dialogueWritePos = 0;
        dialoguePending = false;
        textRevealing = true;
        messageTexts = new String[4];
        lineCount = 0;
        firstShownLine = 0;
        hasMorePages = false;
        scrollText = null;
        lineOffsets = null;
        firstLineChars = 0;
        secondLineChars = 0;
        rewardStep = 0;
        rewardIsItem = false;
        backgroundImage = -1;
        transitionId = -1;
        storyEventIndex = -1;
        doneEventIndex = -1;
        scrollDisabled = false;
        scrollTop = 0;
        scrollHeight = 0;
        scrollPos = 0;
        scrollFirstLine = 0;
        scrollTextHeight = 0;
        bannerBox = null;
        loadingAnim = null;
    }

    public GameScreen() {
        turnSide = 0;
    }

    public final void startStage(boolean freshStart) {
        setScreenState(0);
        inMenuMode = false;
        clearDialogue();
        stageWon = false;
        victoryStep = 0;
        stageLost = false;
        isPaused = false;
        placedCount = 0;
        turnChanging = false;
        if (freshStart) {
            byte[] flags = CommandInterpreter.registers;
            for (int row = 0; row <= 15; row++) flags[row] = 0;
            flags[16] = 0;
            flags[17] = 0;
            flags[18] = 0;
            flags[19] = 0;
            // Save records are numbered from one per slot, so slot 0 reads record 1.
            // setupDeployment addresses the same record.
            int row = 1 + GameCanvas.saveSlot;
            byte slotMarker = SaveStorage.getByteAt(0, 3, GameCanvas.saveSlot);
            // Level 3 starts the bag and totalGold afresh instead of loading them. With no saved
            // byte for the slot, it switches to mode 3 and skips the rest.
            if (levelNumber == 3) {
                Actor.initInventory();
                Actor.totalGold = 0;
                if (slotMarker == 0) { setScreenState(3); return; }
            } else if (slotMarker > 0) {
                // Saved state sits at fixed offsets in the slot record: 100 bytes at 212, 100
                // bytes at 312, and totalGold as an int at 412.
                SaveStorage.readBytes(row, 212, Actor.itemIds, 0, 100);
                SaveStorage.readBytes(row, 312, Actor.itemCounts, 0, 100);
                Actor.totalGold = SaveStorage.getInt(row, 412);
            }
        }
    }

    public final void resetGame() {
        inMenuMode = false;
        setScreenState(0);
        turnSide = 1;
        finishSequence();
    }

    public final void clearState() {
        turnSide = 0;
        actingUnit = null;
        setScreenState(0);
        inMenuMode = false;
        selectedUnit = null;
        commanding = false;
        scrollText = null;
    }

    public final void release() {
        // stageScripts, rootNode and mapEvents must be non-null on entry. A second call without
        // reloading them throws NullPointerException.
        if (tileMap != null) { tileMap.release(); tileMap = null; }
        int row = 0;
        for (int col = 0; col < stageScripts.length; col++) { stageScripts[col].clear(); stageScripts[col] = null; }
        stageScripts = null;
        mapNodes = null;
        rootNode.clear(); rootNode = null;
        for (int col = 0; col < mapEvents.length; col++) mapEvents[col] = null;
        mapEvents = null;
        for (int col = 0; col < units.length; col++) units[col] = null;
        // actorCount goes back to 1, the same value the static initializer gives it.
        actorCount = 1;
        Actor.reset();
    }

    public final void setupDeployment() {
        if (roleTaken == null) roleTaken = new boolean[15];
        if (available == null) available = new boolean[15];
        if (roleOrder == null) roleOrder = new byte[15];
        for (int i = 0; i < 15; i++) { boolean[] solvedFlags = roleTaken; available[i] = false; solvedFlags[i] = false; }
        roleSprites = new MovingSprite[15];
        byte availableCount = 0;
        for (int i = 0; i < 15; i++) {
            if (SaveStorage.getFlagAt(1 + GameCanvas.saveSlot, 2, i)) {
                roleSprites[i] = GameResources.createSprite(Actor.unitTable[i][25]);
                roleSprites[i].setSequence(0);
                available[i] = true;
                availableCount++;
            }
        }
        // These two levels withdraw one specific role from the choice and lower the
        // count. The sprite already created for that role is left in place.
        if (levelNumber == 10) { available[9] = false; availableCount--; }
        if (levelNumber == 11) { available[5] = false; availableCount--; }
        Actor node = Actor.playerHead;
        int px = -1;
        int py = -1;
        // Walk the unit list once. The first node with a negative index supplies the start point
        // passed to centerCamera. Nodes with a saved record are moved to the front of
        // roleOrder in list order, marked taken and cleared from available, so the append loop
        // below cannot add them a second time.
        for (; node != null; node = node.nextInList) {
            if (node.rowIndex < 0) {
                if (px == -1 && py == -1) { px = node.posX; py = node.posY; }
            } else if (SaveStorage.getFlagAt(1 + GameCanvas.saveSlot, 2, node.rowIndex)) {
                roleOrder[this.placedCount] = node.rowIndex;
                roleTaken[node.rowIndex] = true;
                available[node.rowIndex] = false;
                this.placedCount++;
            }
        }
        centerCamera(px, py);
        // freeRoleStart marks where the unplaced part of roleOrder begins. drawDeployPanel animates
        // only the entries from this index up to roleCount, and the cursor returns here after
        // layout.
        freeRoleStart = (byte) this.placedCount;
        byte[] roleBytes = new byte[15];
        SaveStorage.readBytes(1 + GameCanvas.saveSlot, 17, roleBytes, 0, 15);
        int count = this.placedCount;
        // The other available roles follow the placed ones in ascending index order. Entries of
        // roleOrder past the last one filled keep whatever they held before.
        for (byte idx = 0; idx < 15; idx++) {
            if (available[idx]) { roleOrder[count] = idx; count++; }
        }
        for (int i = 0; i < 15; i++) { roleBytes[i] = roleOrder[i]; }
        deploying = true;
        roleCount = availableCount;
        // rest is the number of available roles that are not yet placed. rest / 4 picks the
        // layout: for example, rest 9 gives group 2, which enables controls[84] and starts the
        // rows at y 112. A group above 3 enables none of the three panels but still uses y 92.
        byte rest = (byte) (availableCount - this.placedCount);
        GameScreen.roleCursor = 0;
        roleSprites[roleOrder[GameScreen.roleCursor]].setSequence(0);
        SceneNode[] controls = GameResources.nodes;
        byte group = (byte) (rest / 4);
        controls[83].setVisible(group < 2);
        controls[84].setVisible(group == 2);
        controls[85].setVisible(group == 3);
        int rowY;
        if (group < 2) rowY = 132;
        else if (group == 2) rowY = 112;
        else rowY = 92;
        // Lay out the remaining buttons in rows of four
        byte slot = 0;
        for (int i = this.placedCount; i < roleCount; i++) {
            byte role = roleOrder[i];
            // Rows hold four buttons, 38 px apart across and 40 px apart down. For example, slot 5
            // lands at x 88, one row below rowY.
            roleSprites[role].x = 50 + (slot % 4) * 38;
            roleSprites[role].y = rowY + (slot / 4) * 40;
            slot++;
        }
        pickingRole = false;
        GameScreen.roleCursor = freeRoleStart;
        roleSprites[roleOrder[GameScreen.roleCursor]].setSequence(0);
        for (int i = 0; i < roleCount; i++) { if (roleTaken[roleOrder[i]]) roleSprites[roleOrder[i]].setSequence(1); }
        turnChanging = false;
        turnSide = 0;
    }

    public final void showMessage(String text, int y) {
        messageText = text;
        messageY = y;
        // The message stays drawn on every paint until messageVisible is cleared.
        messageVisible = true;
    }

    public final void setPosition(int x, int y) {
        confirmCount = 2;
        // Two answers are offered and keyPos 1 preselects the second one.
        answerKeys[0] = 13;
        answerKeys[1] = 14;
        updateChoiceButtons(answerKeys, confirmCount);
        keyPos = 1;
        GameResources.nodes[52].setPosition(0, 24);
        dialogX = x;
        dialogY = y;
        dialogVisible = true;
    }

    public final void draw(Graphics graphics) {
        // Layer order matters. The map is drawn first, then range highlights under the units, then
        // the path and cursor over them, and the message box and dialog last so they stay on top.
        if (mapId != -1) {
            if (tileMap != null) {
                tileMap.paint(graphics, viewX, viewY, screenWidth, screenHeight);
            }
        }
        GameScreen.drawButtonImage(graphics, rootNode, -viewX, -viewY);
        // Modes 1 and 4 shade reachable tiles from grid. Modes 5 and 6 shade rangeMap only
        // while selectedUnit has an equippedItem. Mode 8 shades rangeMap with the last flag set
        // instead.
        if (state == 1 || state == 4) {
            drawTileLayer(graphics, grid, reachRadius, anchorX, anchorY, canAttack, canUse);
        } else if (state == 5 || state == 6) {
            if (selectedUnit.equippedItem != -1) drawTileLayer(graphics, rangeMap, rangeRadius, selectedUnit.posX, selectedUnit.posY, true, false);
        } else if (state == 8) {
            drawTileLayer(graphics, rangeMap, rangeRadius, selectedUnit.posX, selectedUnit.posY, false, true);
        }
        Actor.drawAll(graphics, viewX, viewY, screenWidth, screenHeight);
        if (state == 1 && pathLength > 1) {
            drawPath(graphics);
            if (selectedUnit != null && commanding) selectedUnit.draw(graphics, selectedUnit.posX - viewX, selectedUnit.posY - viewY);
        }
        drawCursor(graphics, cursorX, cursorY);
        if (pickingRole) drawDeployPanel(graphics, true);
        if ((state == 0 || state == 19) && selectedIndex != -1) {
            Actor unit = units[selectedIndex];
            if (!infoOpen) {
                if (!dialogueBlocking && !turnChanging) {
                    // The unit card goes to the opposite half from the cursor so it never covers
                    // it. With screenHeight 240, a cursor below y 120 puts the card at the top.
                    int row = cursorY > screenHeight / 2 ? 7 : 184;
                    if (!Actor.battleActive) drawUnitSummary(graphics, unit, unitCardX, row, false);
                }
            } else {
                drawUnitDetail(graphics, unit, 32, 56);
                if (submenuState == 0) {
                    if (!pickingRole) {
                        GameCanvas.drawSprite(graphics, GameCanvas.arrowSprite, 111, 52, true);
                        GameCanvas.drawSprite(graphics, GameCanvas.arrowDownSprite, 111, 250, true);
                        GameCanvas.drawSprite(graphics, GameCanvas.arrowLeftSprite, 30, 149, true);
                        GameCanvas.drawSprite(graphics, GameCanvas.arrowRightSprite, 191, 149, true);
                    }
                } else if (submenuState == 1) {
                    GameScreen.drawButtonImage(graphics, GameResources.nodes[88], 60, 136);
                    graphics.setColor(15840097);
                    graphics.drawString(GameResources.getText(3, Actor.itemTable[infoItem][1]), 98, 150, 0);
                    GameCanvas.drawNumber(graphics, 1, unit.itemUses, 83, 158);
                } else if (submenuState == 2) {
                    drawItemInfo(graphics);
                } else if (submenuState == 3) {
                    graphics.drawImage(GameResources.getImage(248), 120, 160, 3);
                    graphics.setColor(15840097);
                    graphics.drawString(GameResources.getText(0, 58), 120, 152, 17);
                }
            }
        }
        if (state == 20) drawSelectPrompt(graphics);
        if (inMenuMode) {
            if (!infoOpen) {
                if (state == 2) { drawRowCursor(graphics); }
                else if (state == 3) { drawMainMenu(graphics); }
                else if (state == 21) { drawMapMenu(graphics); }
                if (state == 5) drawItemList(graphics);
                else if (state == 6) drawComparison(graphics, 32, units[candidates[candidateIndex]].posY - viewY > screenHeight / 2 ? 7 : 207);
                else if (state == 8) drawUnitSummary(graphics, units[candidates[candidateIndex]], 0, units[candidates[candidateIndex]].posY - viewY > screenHeight / 2 ? 0 : 191, false);
                else if (state == 9) drawRowPanel(graphics);
                else if (state == 22) paintBag(graphics);
                else if (state == 13) drawShopPanel(graphics);
                else if (state == 15) { if (!dialoguePending) drawRewardPanel(graphics); }
                else if (state == 12) drawUnitPanel(graphics);
                else if (state == 17) drawSettings(graphics);
                else if (state == 26) { if (!messageVisible) paintBonus(graphics); }
                else if (state == 27) drawHelpPage(graphics);
            } else if (infoItem != -1) drawItemInfo(graphics);
            else { graphics.drawImage(GameResources.getImage(248), 120, 160, 3); graphics.setColor(15840097); graphics.drawString(GameResources.getText(0, 44), 120, 152, 17); }
        }
        if (state == 18) drawGoals(graphics);
        Actor.drawBattleHud(graphics);
        Actor.drawPopup(graphics);
        if (showBackdrop) GameScreen.drawButtonImage(graphics, GameResources.nodes[65], 0, 0);
        if (state == 23) drawScrollPage(graphics);
        if (state == 24) drawTransitionScreen(graphics);
        if (state == 25) drawJoinMessage(graphics);
        drawDialogueBox(graphics, false, dialogueReadPos);
        // The banner shows here only in the first step of a turn change, and only once the
        // pending redraw has finished.
        if (!deploying && turnChanging && turnChangeStep == 1) bannerSprite.draw(graphics);
        if (stageWon) { if (bannerSprite.visible) bannerSprite.draw(graphics); }
        else if (stageLost) bannerSprite.draw(graphics);
        // Anchor 3 centres the box image on messageY. Anchor 17 centres the text horizontally with
        // its top 10 px above that point.
        if (messageVisible) { graphics.drawImage(GameResources.getImage(248), 120, messageY, 3); graphics.setColor(15840097); graphics.drawString(messageText, 120, messageY - 10, 17); }
        if (dialogVisible) GameScreen.drawButtonImage(graphics, GameResources.nodes[51], dialogX, dialogY);
        // Soft keys are hidden while paused, in a section, with input disabled or with the pointer
        // held. A busy screen still shows them.
        if (!isPaused && turnSide == 0 && GameCanvas.isInputEnabled() && !dialogueBlocking) paintSoftKeys(graphics);
        else if (stageWon) paintSoftKeys(graphics);
    }

    private void drawHelpPage(Graphics graphics) {
        // Each helpTopics row is {title string, body line count}. The title is string start and
        // the body is strings start+1 to start+count. For example, {25, 3} shows title 25 over
        // lines 26 to 28.
        topicTitleId = helpTopics[topicIndex][0];
        topicLineCount = helpTopics[topicIndex][1];
        int y = helpTextY;
        // Nothing, not even the background, is drawn while Draw reports state 0.
        if (Draw.getState() == 0) return;
        pageHeight = 126;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(7021604);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(15840097);
        graphics.fillRect(0, 0, screenWidth, 2);
        graphics.fillRect(0, screenHeight - 2, screenWidth, 2);
        graphics.fillRect(0, 0, 2, screenHeight);
        graphics.fillRect(screenWidth - 2, 0, 2, screenHeight);
        // Wrapped body text is clipped to a 280 x 126 window starting at y 75, so text shifted by
        // helpTextY stays inside the frame.
        graphics.setClip(20, 75, 280, pageHeight);
        for (int i = topicTitleId + 1; i < topicTitleId + 1 + topicLineCount; i++) {
            y += Draw.drawTextBox(graphics, GameResources.getText(24, i), 280, 20, y, 18, 20);
        }
        helpTextBottom = y;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawString(GameResources.getText(24, helpTopics[topicIndex][0]), screenWidth / 2, 25, 17);
        titleLength = GameResources.getText(24, helpTopics[topicIndex][0]).length();
        graphics.setColor(7021604);
        if (scrolledPages > 0) GameCanvas.drawSprite(graphics, GameCanvas.arrowSprite, screenWidth / 2 - 10, 55, true);
        // The down arrow appears only while the text runs past the clip bottom. For example, a
        // helpTextBottom of 210 gives 84, which is above 75.
        if (helpTextBottom - pageHeight > 75) GameCanvas.drawSprite(graphics, GameCanvas.arrowDownSprite, screenWidth / 2 - 10, 218, true);
        // The arrows flank the title at about 9 px per character. A 4 character title puts the
        // left arrow at x 89 and the right arrow at x 211.
        GameCanvas.drawSprite(graphics, GameCanvas.arrowLeftSprite, screenWidth / 2 - titleLength * 9 - 20 - 15, 24, true);
        GameCanvas.drawSprite(graphics, GameCanvas.arrowRightSprite, screenWidth / 2 + titleLength * 9 + 15, 24, true);
    }

    private void paintBonus(Graphics graphics) {
        GameScreen.drawButtonImage(graphics, GameResources.nodes[61], 32, 124);
        graphics.setColor(15840097);
        graphics.drawString(GameResources.getText(0, 77), 120, 140, 17);
        graphics.drawString(GameResources.getText(0, 78), 120, 164, 17);
        // The cursor steps 24 px per answer, matching the two option lines drawn at y 140 and y
        // 164.
        GameCanvas.drawSprite(graphics, GameCanvas.selectorSprite, 87, 149 + keyPos * 24, true);
    }

    private void paintBag(Graphics graphics) {
        GameScreen.drawButtonImage(graphics, GameResources.nodes[60], 60, 244);
        int width = GameCanvas.digitsWidth(0, Actor.totalGold);
        // totalGold is right aligned so that its last digit ends near x 147, whatever its length.
        GameCanvas.drawNumberDigits(graphics, 2, Actor.totalGold, 142 - width + 5, 252);
        GameScreen.drawButtonImage(graphics, GameResources.nodes[92], 60, 76);
        drawItemRows(graphics, listItems, listCount, 60, 76);
        int remaining = listLimit - minRow;
        if (confirmMode) {
            if (!messageVisible || !dialogVisible) GameScreen.drawButtonImage(graphics, GameResources.nodes[51], 144, 88 + entryCursor * 24);
        } else if (remaining > 5) {
            if (listItems[entryCursor] > minRow) GameCanvas.drawSprite(graphics, GameCanvas.arrowSprite, 106, 70, true);
            if (listItems[entryCursor] < listLimit - 1) GameCanvas.drawSprite(graphics, GameCanvas.arrowDownSprite, 106, 206, true);
        }
        // A three digit count is moved left by one digit width so it still ends before the
        // separator glyph at x 138.
        if (remaining < 100) GameCanvas.drawNumber(graphics, 1, listLimit - minRow, 124, 222);
        else GameCanvas.drawNumberDigits(graphics, 1, listLimit - minRow, 124 - DigitMetrics.sizes[2], 222);
        GameCanvas.drawSeparator(graphics, 1, 138, 222);
        GameCanvas.drawNumberDigits(graphics, 1, 100, 145, 222);
    }

    private static void drawMapMenu(Graphics graphics) {
        GameScreen.drawButtonImage(graphics, GameResources.nodes[90], 72, 100);
    }

    public static void showPrompt(int keyA, int keyB) {
        leftSoftKey = keyA;
        rightSoftKey = keyB;
    }

    private static void paintSoftKeys(Graphics graphics) {
        graphics.setColor(0);
        // Map each key code to its row in the soft key icon strip
        int index = -1;
        if (leftSoftKey > -1) {
            // Key codes 52 to 57 select icon rows 0 to 5, 70 selects row 6 and 73 selects row 7.
            // Each row is 13 px high, so code 55 reads from y 39 of image 261. A pending key of -1
            // draws nothing.
            if (leftSoftKey == 52) index = 0;
            if (leftSoftKey == 53) index = 1;
            if (leftSoftKey == 54) index = 2;
            if (leftSoftKey == 55) index = 3;
            if (leftSoftKey == 56) index = 4;
            if (leftSoftKey == 57) index = 5;
            if (leftSoftKey == 70) index = 6;
            if (leftSoftKey == 73) index = 7;
            // The left soft key icon sits at x 2 and the right one at x 290, both on the bottom
            // line at y 225.
            Draw.drawRegion(graphics, GameResources.getImage(261), 0, index * 13, 28, 13, 0, 2, 225, 0);
        }
        if (rightSoftKey > -1) {
            if (rightSoftKey == 52) index = 0;
            if (rightSoftKey == 53) index = 1;
            if (rightSoftKey == 54) index = 2;
            if (rightSoftKey == 55) index = 3;
            if (rightSoftKey == 56) index = 4;
            if (rightSoftKey == 57) index = 5;
            if (rightSoftKey == 70) index = 6;
            if (rightSoftKey == 73) index = 7;
            Draw.drawRegion(graphics, GameResources.getImage(261), 0, index * 13, 28, 13, 0, 290, 225, 0);
        }
    }

    private void drawDeployPanel(Graphics graphics, boolean withMenu) {
        GameScreen.drawButtonImage(graphics, GameResources.nodes[82], 120, 160);
        int index = 0;
        // Only the entries from freeRoleStart on, the roles not placed from the save, are drawn
        // and advanced each frame.
        for (int c = freeRoleStart; c < roleCount; c++) { byte role = roleOrder[c]; roleSprites[role].draw(graphics); roleSprites[role].update(); }
        byte role = roleOrder[roleCursor];
        drawCursor(graphics, roleSprites[role].x, roleSprites[role].y);
        if (selectedIndex != -1) drawUnitSummary(graphics, units[selectedIndex], unitCardX, cursorY > screenHeight / 2 ? 7 : 184, false);
        if (withMenu && inMenuMode) GameScreen.drawButtonImage(graphics, GameResources.nodes[86], 120, 160);
    }

    /*
     * From drawGoals to updateChoiceButtons: these draw menu and unit panels and set menu button
     * state, mostly from static fields. Every one that clips resets the clip to the full 240x320
     * screen before returning.
     */
    private static void drawGoals(Graphics g) {
        drawButtonImage(g, GameResources.nodes[77], 32, 56);
        g.setColor(15840097);
        g.drawString(stageTitle, 120, 80, 17);
        g.drawString(GameResources.getText(0, 11),
                56, 110, 20);
        g.drawString(GameResources.getText(0, 12),
                56, 164, 20);
        g.drawString(GameResources.getText(winTextTable, winTextEntry),
                120, 134, 17);
        g.drawString(GameResources.getText(loseTextTable, loseTextEntry),
                120, 188, 17);
        g.setClip(0, 0, 240, 320);
    }

    public static void drawSettings(Graphics g) {
        drawButtonImage(g, GameResources.nodes[77], 32, 56);
        g.setColor(15840097);
        g.drawString(GameResources.getText(0, 1), 120, 80, 17);
        g.setColor(fastMove ? 15840097 : 16711680);
        g.drawString(GameResources.getText(0, 4), 98, 104, 17);
        g.setColor(fastMove ? 16711680 : 15840097);
        g.drawString(GameResources.getText(0, 5), 142, 104, 17);
        byte volume = MusicPlayer.getVolumeIndex();
        g.setColor(15840097);
        g.drawString(GameResources.getText(0, 2), 120, 128, 17);
        g.setColor((volume != 0) ? 15840097 : 16711680);
        g.drawString(GameResources.getText(0, 7), 79, 152, 17);
        g.setColor((volume != 1) ? 15840097 : 16711680);
        g.drawString(GameResources.getText(0, 8), 106, 152, 17);
        g.setColor((volume != 2) ? 15840097 : 16711680);
        g.drawString(GameResources.getText(0, 9), 133, 152, 17);
        g.setColor((volume != 3) ? 15840097 : 16711680);
        g.drawString(GameResources.getText(0, 10), 160, 152, 17);
        g.setColor(15840097);
        g.drawString(GameResources.getText(0, 3), 120, 176, 17);
        g.setColor(showBattleScenes ? 15840097 : 16711680);
        g.drawString(GameResources.getText(0, 7), 106, 200, 17);
        g.setColor(showBattleScenes ? 16711680 : 15840097);
        g.drawString(GameResources.getText(0, 6), 134, 200, 17);
        // Each row is 48 px apart. entryCursor 0, 1 and 2 give 104, 152 and 200, the y of the move
        // speed, volume and battle scene rows.
        int markerY = 56 + (entryCursor + 1) * 24 * 2;
        // stays at the second battle scene option when no row below matches
        int markerX = 134;
        // The cursor follows the choice drawn in 16711680. Move speed sits at 98 or 142, volume at
        // 79, 106, 133 or 160 for volume 0 to 3, and battle scenes at 106 or 134.
        if (entryCursor == 0) {
            markerX = 98 + (fastMove ? 44 : 0);
        } else if (entryCursor == 1) {
            markerX = 79 + (volume * 27);
        } else if (entryCursor == 2) {
            markerX = 106 + (showBattleScenes ? 28 : 0);
        }
        GameCanvas.drawSprite(g, GameCanvas.selectorSprite, markerX - 12, markerY + 8, true);
    }

    private static void drawUnitPanel(Graphics g) {
        // actionBase + 1 must stay below the 40 slots of mapActions.
        int idx = mapActions[actionBase + 1];
        // The card goes to the top (7) when the cursor is in the lower half, and to 184 otherwise.
        int cardY = (cursorY > screenHeight / 2) ? 7 : 184;
        drawUnitSummary(g, units[idx], 6, cardY, false);
    }

    public static void drawUnitSummary(Graphics g, Actor unit, int x, int y, boolean flipped) {
        // Flipped cards use anchor 24 (TOP|RIGHT), so x is their right edge; otherwise x is the
        // left edge.
        if (flipped) {
            g.drawImage(GameResources.getImage(27), x - 0, y + 0, 24);
            y += 2;
            drawNameImage(g, unit.nameIndex, x - 8 - 48, y + 0);
            y += 14;
            drawStatBar(g, x - 0, y + 5, unit.hp, unit.maxHp, true);
        } else {
            g.drawImage(GameResources.getImage(27), x - 0, y, 20);
            y += 2;
            drawNameImage(g, unit.nameIndex, x + 8, y);
            y += 14;
            drawStatBar(g, x + 0, y + 5, unit.hp, unit.maxHp, false);
        }
    }

    public static void drawUnitDetail(Graphics g, Actor unit, int x, int y) {
        drawButtonImage(g, GameResources.nodes[76], x, y);
        GameCanvas.drawNumber(g, 1, unit.level, x + 80, y + 18);
        drawUnitHeader(g, unit, x + 15, y + 148, false);
        GameCanvas.drawNumber(g, 1, unit.strength, x + 142, y + 42);
        GameCanvas.drawNumber(g, 1, unit.dexterity, x + 142, y + 62);
        GameCanvas.drawNumber(g, 1, unit.speed, x + 142, y + 82);
        GameCanvas.drawNumber(g, 1, unit.luck, x + 142, y + 102);
        GameCanvas.drawNumber(g, 1, unit.defence, x + 142, y + 122);
        GameCanvas.drawNumber(g, 1, unit.resistance, x + 142, y + 142);
        drawStatBar(g, x + 48, y + 154, unit.hp, unit.maxHp, false);
        drawExpBar(g, x + 48, y + 174, unit);
    }

    private void drawItemInfo(Graphics g) {
        short kind;
        // Type kinds above 5, except 9, get the short two-line panel; all others get full stats.
        // infoItem must index a row of Actor.itemTable before this runs.
        if ((kind = Actor.itemTable[infoItem][0]) > 5 && kind != 9) {
            drawShortStats(g, this.infoItem);
        } else {
            drawStatsPanel(g, this.infoItem);
        }
    }

    private static void drawStatsPanel(Graphics g, int typeIdx) {
        drawButtonImage(g, GameResources.nodes[63], 32, 100);
        short[] saleValue = Actor.itemTable[typeIdx];
        g.setColor(15840097);
        g.drawString(GameResources.getText(3, saleValue[1]), 69, 115, 0);
        g.drawString(GameResources.getText(3, saleValue[4]), 52, 188, 0);
        // lowest and highest set bit of the mask
        int minWeaponTier = -1;
        int i = -1;
        int bits = saleValue[11];
        // The shift is unsigned, so a negative mask sign-extended from its short still reaches
        // zero. A signed shift would leave it negative and never end.
        while (bits != 0) {
            ++i;
            if ((bits & 1) != 0 && minWeaponTier == -1) {
                minWeaponTier = i;
            }
            bits >>>= 1;
        }
        // A mask of 0b0110 gives a lowest of 1 and a highest of 2, drawn as a range. A single bit
        // draws one centred number, and so does an empty mask, where both stay -1.
        if (minWeaponTier != i) {
            GameCanvas.drawNumberDigits(g, 1, minWeaponTier, 90, 144);
            GameCanvas.drawSeparator(g, 1, 99, 144);
            GameCanvas.drawNumberDigits(g, 1, i, 108, 144);
        } else {
            GameCanvas.drawNumberDigits(g, 1, minWeaponTier, 99, 144);
        }
        GameCanvas.drawNumber(g, 1, saleValue[13], 166, 144);
        GameCanvas.drawNumber(g, 1, saleValue[3], 90, 168);
        GameCanvas.drawNumber(g, 1, saleValue[14], 166, 168);
    }

    private static void drawShortStats(Graphics g, int typeIdx) {
        drawButtonImage(g, GameResources.nodes[61], 32, 124);
        short[] saleValue = Actor.itemTable[typeIdx];
        g.setColor(15840097);
        g.drawString(GameResources.getText(3, saleValue[1]), 66, 140, 0);
        g.drawString(GameResources.getText(3, saleValue[4]), 52, 164, 0);
    }

    private static void drawRewardPanel(Graphics g) {
        SceneNode[] buttons = GameResources.nodes;
        int panelX = 0;
        int panelY = 0;
        g.setColor(15840097);
        drawButtonImage(g, buttons[57], 120, 160);

        // Steps 1 and 2 show only a message. Any other step shows the reward, placed from
        // button 58's offset.
        if (rewardStep == 2) {
            g.drawString(GameResources.getText(0, 67), 46, 151, 0);
        } else if (rewardStep == 1) {
            g.drawString(GameResources.getText(0, 66), 46, 151, 0);
        } else {
            g.drawString(GameResources.getText(0, 0), 46, 151, 0);
            panelX = 120 + buttons[58].posX;
            panelY = 160 + buttons[58].posY;
            panelX -= 11;
            panelY -= 24;

            // rewardValue is read as a type row when rewardIsItem is set, and drawn as a plain
            // number otherwise.
            if (rewardIsItem) {
                short nameId = Actor.itemTable[rewardValue][1];
                short hp = Actor.itemTable[rewardValue][5];
                g.drawString(GameResources.getText(3, nameId),
                        panelX + 37, panelY + 15, 0);
                GameCanvas.drawNumber(g, 1, hp, panelX + 22, panelY + 23);
            } else {
                GameCanvas.drawNumberDigits(g, 2, rewardValue, panelX + 37, panelY + 20);
            }
        }
    }

    private void drawShopPanel(Graphics g) {
        // State 4 draws neither the frame nor the list. States 0 and 4 skip the list, and states 0
        // and 2 add the marker.
        if (shopStep != 4) {
            drawButtonImage(g, GameResources.nodes[60], 112, 192);
            int width = GameCanvas.digitsWidth(0, Actor.totalGold);
            GameCanvas.drawNumberDigits(g, 2, Actor.totalGold, 194 - width, 200);
            drawButtonImage(g, GameResources.nodes[32], 32, 48);
        }

        if (shopStep != 0 && shopStep != 4) {
            if (buying) {
                drawEntryList(g, shopItems, itemScroll, 32, 48);
                // The down arrow shows while more than five rows lie from itemScroll on. With 8
                // entries that holds for itemScroll 0 to 2; at 3 the last five fit exactly.
                if (itemScroll < shopItems.length - 5) {
                    GameCanvas.drawSprite(g, GameCanvas.arrowDownSprite, 110, 185, true);
                }
                if (itemScroll > 0) {
                    GameCanvas.drawSprite(g, GameCanvas.arrowSprite, 110, 38, true);
                }
            } else {
                drawEntryList(g, Actor.itemIds, itemScroll, 32, 48);
                if (itemScroll < Actor.countItems(0, 0) - 5) {
                    GameCanvas.drawSprite(g, GameCanvas.arrowDownSprite, 110, 185, true);
                }
                if (itemScroll > 0) {
                    GameCanvas.drawSprite(g, GameCanvas.arrowSprite, 110, 38, true);
                }
            }
        }

        if (shopStep == 2 || shopStep == 0) {
            drawButtonImage(g, GameResources.nodes[51], 84, 96);
        }
    }

    private static void drawEntryList(Graphics g, byte[] table, int offset,
                                      int x, int y) {
        byte[] entries = Actor.itemCounts;
        short nameId = 0;
        short hp = 0;
        int cost = 0;

        g.setColor(15840097);

        for (int i = 0; i < 5; ++i) {
            if ((i + offset) >= table.length) {
                return;
            }

            if (table != null) {
                if (table[i + offset] == -1) {
                    // Skipping here also skips the y step, so rows after a -1 entry move up and
                    // leave no gap.
                    continue;
                }

                short[] type = Actor.itemTable[table[i + offset]];
                nameId = type[1];
                cost = type[2];

                if (buying) {
                    hp = type[5];
                    if (shopKind == 2) {
                        // Raised by half and truncated: 10 becomes 15, and 7 becomes 10.
                        cost = cost * 3 / 2;
                    }
                } else {
                    hp = entries[i + offset];
                    // The value scales with remaining hp and then halves. Cost 100 with hp 3 of
                    // max 10 gives 100*3/10/2 = 15. type[5] must not be zero.
                    cost = (cost * hp / type[5]) / 2;
                }
            }

            g.drawString(GameResources.getText(3, nameId), x + 67, y + 15, 0);
            GameCanvas.drawNumber(g, 1, hp, x + 51, y + 23);
            if (Actor.isStatusItem(table[i + offset])) {
                GameCanvas.drawPlaceholder(g, 2, x + 127, y + 23);
            } else {
                GameCanvas.drawNumberDigits(g, 2, cost, x + 127, y + 23);
            }
            y += 24;
        }
    }

    private void drawRowPanel(Graphics g) {
        drawButtonImage(g, GameResources.nodes[15], 60, 76);
        drawItemRows(g, this.listItems, this.listCount, 60, 76);
        // The marker is hidden only while messageVisible and dialogVisible are both set.
        if (this.confirmMode && (!messageVisible || !dialogVisible)) {
            drawButtonImage(g, GameResources.nodes[51], 144, 88 + entryCursor * 24);
        }
    }

    private static void updateCombatButtons() {
        SceneNode[] buttons = GameResources.nodes;
        Actor attacker = units[Actor.combatStats[0][6]];
        int winner = Actor.weaponAdvantage(units[Actor.combatStats[0][6]],
                units[Actor.combatStats[1][6]]);
        short iconFrame;
        iconFrame = Actor.itemTable[attacker.equippedItem][15];
        // Icon frames below 12 move up by 12 for the side Actor.weaponAdvantage favours: 1 for the first
        // combatStats row, -1 for the second. Frames of 12 or more stay as they are.
        if (iconFrame < 12 && winner == 1) {
            iconFrame = (short) (iconFrame + 12);
        }
        buttons[45].setData(new short[]{14, iconFrame});
        Actor defender = units[Actor.combatStats[1][6]];
        iconFrame = Actor.itemTable[defender.equippedItem][15];
        if (iconFrame < 12 && winner == -1) {
            iconFrame = (short) (iconFrame + 12);
        }
        buttons[46].setData(new short[]{14, iconFrame});
        // Each side's button needs a lead of at least 4 in column 5. The defender's button also
        // needs column 1 above zero.
        buttons[47].setVisible(
                Actor.combatStats[0][5] - Actor.combatStats[1][5] >= 4);
        boolean hasStat = Actor.combatStats[1][1] > 0;
        buttons[48].setVisible(
                hasStat && Actor.combatStats[1][5] - Actor.combatStats[0][5] >= 4);
    }

    private void drawComparison(Graphics g, int x, int y) {
        drawButtonImage(g, GameResources.nodes[44], x, y);
        int rowY = y + 20;
        int[] atk = Actor.combatStats[0];
        int[] def = Actor.combatStats[1];
        boolean hasDef = def[1] > 0;

        // Damage never drops below zero: 7 against 9 draws 0.
        int dmgToDef = atk[1] - def[2];
        if (dmgToDef < 0) {
            dmgToDef = 0;
        }
        // Subtracting half the digit width centres the number on x + 60, or on x + 118 for the
        // other side.
        GameCanvas.drawNumberDigits(g, 1, dmgToDef, x + 60 - GameCanvas.digitsWidth(1,
                dmgToDef) / 2, rowY);

        if (hasDef) {
            int dmgToAtk = def[1] - atk[2];
            if (dmgToAtk < 0) {
                dmgToAtk = 0;
            }
            GameCanvas.drawNumberDigits(g, 1, dmgToAtk, x + 118 - GameCanvas.digitsWidth(1, dmgToAtk) / 2, rowY);
        } else {
            GameCanvas.drawPlaceholder(g, 1, x + 118 - DigitMetrics.sizes[0], rowY);
        }

        rowY += 24;
        GameCanvas.drawNumberDigits(g, 1, atk[3], x + 60 - GameCanvas.digitsWidth(1, atk[3]) / 2, rowY);
        if (hasDef) {
            GameCanvas.drawNumberDigits(g, 1, def[3], x + 118 - GameCanvas.digitsWidth(1, def[3]) / 2, rowY);
        } else {
            GameCanvas.drawPlaceholder(g, 1, x + 118 - DigitMetrics.sizes[2], rowY);
        }

        rowY += 24;
        GameCanvas.drawNumberDigits(g, 1, atk[4], x + 60 - GameCanvas.digitsWidth(1, atk[4]) / 2, rowY);
        if (hasDef) {
            GameCanvas.drawNumberDigits(g, 1, def[4], x + 118 - GameCanvas.digitsWidth(1, def[4]) / 2, rowY);
        } else {
            GameCanvas.drawPlaceholder(g, 1, x + 118 - DigitMetrics.sizes[2], rowY);
        }

        int spriteY = y + 67;
        Actor mover = selectedUnit;
        Actor target = units[candidates[candidateIndex]];
        drawNameImage(g, mover.nameIndex, x - 24, spriteY);
        drawNameImage(g, target.nameIndex, x + 150, spriteY + 0);
        int portY = y + 85;
        drawStatBar(g, x - 32, portY, mover.hp, mover.maxHp, false);
        drawStatBar(g, x + 208, portY, target.hp, target.maxHp, true);
    }

    public static void drawExpBar(Graphics g, int x, int y, Actor unit) {
        // experience within the current level, at most 100
        int xpInLevel = unit.experience;
        // A positive experience ends in 1 to 100. Exactly 100 draws a full bar, 250 draws 50, and 0 or
        // less passes unchanged.
        while (xpInLevel > 100) {
            xpInLevel -= 100;
        }

        // bar background and proportional fill, 80px wide
        g.drawImage(GameResources.getImage(29), x, y, 0);
        // 50 xp gives a 40 px fill.
        g.setClip(x + 7, y + 8, xpInLevel * 80 / 100, 8);
        g.drawImage(GameResources.getImage(30), x + 7, y + 8, 0);
        g.setClip(0, 0, 240, 320);

        // labels
        if (unit.side != Actor.TYPE_PLAYER) {
            GameCanvas.drawPlaceholder(g, 1, x + 30, y + 0);
            GameCanvas.drawPlaceholder(g, 1, x + 30 + DigitMetrics.sizes[2], y + 0);
        } else {
            GameCanvas.drawNumber(g, 1, xpInLevel, x + 30, y + 0);
        }
        GameCanvas.drawSeparator(g, 1, x + 44, y + 0);
        if (unit.side != Actor.TYPE_PLAYER) {
            GameCanvas.drawPlaceholder(g, 1, x + 51, y + 0);
            GameCanvas.drawPlaceholder(g, 1, x + 51 + DigitMetrics.sizes[2], y + 0);
        } else {
            GameCanvas.drawNumberDigits(g, 1, 100, x + 51, y + 0);
        }
    }

    public static void drawStatBar(Graphics g, int x, int y,
                                       int current, int max, boolean mirrored) {

        if (mirrored) {

            Image frame = GameResources.getImage(31);
            Image fill = GameResources.getImage(32);

            // draw background frame
            Draw.drawRegion(g,
                    frame,
                    0, 0,
                    frame.getWidth(),
                    frame.getHeight(),
                    2,
                    x, y, 24);

            // The fill is proportional to 80 px: 30 of 120 gives 20 px. max must be nonzero.
            int fillWidth = current * 80 / max;

            // With the mirror transform and anchor 24 (TOP|RIGHT), x is the right edge. The clip
            // therefore opens leftward from x - 7 and the bar fills right to left.
            int clipX = x - 7 - fillWidth;

            g.setClip(clipX, y + 8, fillWidth, 8);

            Draw.drawRegion(g,
                    fill,
                    0, 0,
                    fill.getWidth(),
                    fill.getHeight(),
                    2,
                    x - 7, y + 8, 24);

            // The clip is reset to the full 240x320 screen so later drawing is not cut to the bar.
            g.setClip(0, 0, 240, 320);

            GameCanvas.drawNumber(g, 1, current, x - 65, y + 0);
            GameCanvas.drawSeparator(g, 1, x - 51, y + 0);
            GameCanvas.drawNumber(g, 1, max, x - 44, y + 0);
        } else {
            g.drawImage(GameResources.getImage(31), x, y, 0);

            int fillWidth = current * 80 / max;

            // When x + 7 is negative the image is drawn from 0 instead, while the clip still
            // starts at x + 7.
            g.setClip(x + 7, y + 8, fillWidth, 8);

            g.drawImage(GameResources.getImage(32),
                    x + 7 > 0 ? x + 7 : 0,
                    y + 8, 0);

            g.setClip(0, 0, 240, 320);

            GameCanvas.drawNumber(g, 1, current, x + 30, y + 0);
            GameCanvas.drawSeparator(g, 1, x + 44, y + 0);
            GameCanvas.drawNumber(g, 1, max, x + 51, y + 0);
        }
    }

    private static void drawNameImage(Graphics g, int nameIndex, int x, int y) {
        // Name images start at index 33, and nameIndex is an offset from there.
        g.drawImage(GameResources.getImage(33 + nameIndex), x, y, 0);
    }

    private static void drawPortrait(Graphics g, int portraitIndex, int x, int y,
                                     boolean mirrored) {
        Image img = GameResources.getImage(70 + portraitIndex);

        // A missing portrait image draws nothing.
        if (img != null) {

            // Anchor 40 is BOTTOM|RIGHT and 36 is BOTTOM|LEFT, so y is the bottom edge either way
            // and only x flips sides.
            if (mirrored) {
                Draw.drawRegion(g,
                        img,
                        0, 0,
                        img.getWidth(),
                        img.getHeight(),
                        2,
                        x, y, 40);
            } else {
                g.drawImage(img, x, y, 36);
            }
        }
    }

    private static void drawUnitHeader(Graphics g, Actor unit, int x, int y,
                                       boolean mirrored) {
        int portraitYOffset = -21;
        int badgeYOffset = 20;

        Image bg = GameResources.getImage(167);

        if (!mirrored) {
            g.drawImage(bg, x, y, 36);
            drawPortrait(g, unit.portraitIndex, x + 0,
                    y + portraitYOffset, false);
            drawNameImage(g, unit.nameIndex, x + 17,
                    y - badgeYOffset);
        } else {
            Draw.drawRegion(g,
                    bg,
                    0, 0,
                    bg.getWidth(),
                    bg.getHeight(),
                    2,
                    x, y, 40);
            drawPortrait(g, unit.portraitIndex, x + 0,
                    y + portraitYOffset, true);
            drawNameImage(g, unit.nameIndex, x - 65,
                    y - badgeYOffset);
        }
    }

    private static void drawMainMenu(Graphics g) {
        drawButtonImage(g, GameResources.nodes[0], 72, 68);
    }

    private void drawItemList(Graphics g) {
        drawButtonImage(g, GameResources.nodes[15], 60, 76);
        drawItemRows(g, this.listItems, this.listCount, 60, 76);
        int visibleCount = listLimit - minRow;
        if (visibleCount > 5) {
            // Arrows show only when more than five rows lie in [minRow, listLimit). Up shows while
            // the selected row is above minRow, down while it is before the last row.
            if (listItems[entryCursor] > minRow) {
                GameCanvas.drawSprite(g, GameCanvas.arrowSprite, 106, 70, true);
            }
            if (listItems[entryCursor] < listLimit - 1) {
                GameCanvas.drawSprite(g, GameCanvas.arrowDownSprite, 106, 206, true);
            }
        }
    }

    private static void updateRowButtons(int[] rows, int count) {
        SceneNode buttons[] = GameResources.nodes;
        byte col = 0;
        byte[] entries = Actor.itemIds;
        buttons[92].setVisible(true);
        // rows must hold five entries even when count is smaller, since every row is looked up. A
        // disabled button can still receive new attributes.
        for (int i = 0; i < 5; ++i) {
            buttons[93 + i * 1].setVisible(i < count);
            if ((col = entries[rows[i]]) != -1) {
                buttons[93 + i * 1].setData(
                        new short[]{14, Actor.itemTable[col][15]});
            }
        }
        buttons[98].setVisible(true);
        buttons[98].setPosition(0, entryCursor * 24);
        buttons[99].setPosition(0, 0);
    }

    private static void updateSlotButtons(int[] rows, int count) {
        SceneNode buttons[] = GameResources.nodes;
        byte col = 0;
        byte[] entries = Actor.itemIds;
        // count must be at least 1. The last row and each shown row must map to an entry other
        // than -1, since that entry indexes Actor.itemTable.
        int lastRow = rows[count - 1];
        buttons[15].setVisible(true);
        buttons[28].setPosition(0, (count - 1) * 24);
        buttons[29].setVisible(lastRow == Actor.scheduledIndex);
        col = entries[lastRow];
        buttons[30].setVisible(true);
        buttons[30].setData(new short[]{14, Actor.itemTable[col][15]});
        // Each row uses three buttons from 16: frame, empty-slot flag and icon, so row 2 uses 22,
        // 23 and 24. The last row is also mirrored in 28 to 30.
        for (int i = 0; i < 4; ++i) {
            buttons[16 + i * 3].setVisible(i < count);
            if (i < count) {
                buttons[18 + i * 3].setVisible(true);
                int row = rows[i];
                buttons[17 + i * 3].setVisible(row == Actor.scheduledIndex);
                col = entries[row];
                buttons[18 + i * 3].setData(
                        new short[]{14, Actor.itemTable[col][15]});
            }
        }
        buttons[31].setVisible(true);
        buttons[31].setPosition(0, 0);
    }

    private static void updateEntryButtons(byte[] entries, int scroll, boolean scrollable) {
        SceneNode buttons[] = GameResources.nodes;
        buttons[41].setPosition(0, 96);
        int len = entries.length;
        for (int i = 0; i < 5; ++i) {
            buttons[33 + i * 2].setVisible(true);
            // A slot past the end of entries, or holding -1, disables its icon. The frames at 33 +
            // 2i always stay enabled.
            boolean hasEntry = (i + scroll < len ? entries[i + scroll] != -1 : false);
            buttons[34 + i * 2].setVisible(hasEntry);
            if (hasEntry) {
                buttons[34 + i * 2].setData(
                        new short[]{14, Actor.itemTable[entries[i + scroll]][15]});
            }
        }
        buttons[43].setVisible(scrollable);
    }

    private static void updateChoiceButtons(byte[] choices, int shown) {
        SceneNode[] buttons = GameResources.nodes;
        buttons[52].setPosition(0, 0);
        for (int i = 0; i < 2; ++i) {
            buttons[53 + i * 2].setVisible(i < shown);
            if (i < shown) {
                buttons[54 + i * 2].setVisible(true);
                buttons[54 + i * 2].setData(
                        new short[]{14, 0, (short) (choices[i] * 16), 54, 16});
            }
        }
    }

    /**
     * Draws count rows 24 px apart, each with an item name at x+37 and its amount at x+22. With a
     * null idxMap, row i shows item i; otherwise it shows item idxMap[i].
     */
    private static void drawItemRows(Graphics g, int[] idxMap, int count, int x, int y) {
        byte[] itemIds = Actor.itemIds;
        byte[] itemCounts = Actor.itemCounts;
        g.setColor(0xf1b361);
        for (int i = 0; i < count; i++) {
            int amount, nameId;
            if (idxMap != null) {
                nameId = Actor.itemTable[itemIds[idxMap[i]]][1];
                // Masking with 0xFF reads the byte as 0..255, so amounts above 127 do not turn
                // negative.
                amount = itemCounts[idxMap[i]] & 0xFF;
            } else {
                nameId = Actor.itemTable[itemIds[i]][1];
                amount = itemCounts[i] & 0xFF;
            }
            g.drawString(GameResources.getText(3, nameId), x + 37, y + 15, 0);
            GameCanvas.drawNumber(g, 1, (byte) amount, x + 22, y + 23);
            y += 24;
        }
    }

    private void drawRowCursor(Graphics g) {
        // Puts the row cursor on the half away from the map cursor: at x 48 when cursorX is 120 or
        // more, else at x 144.
        int x = cursorX >= 120 ? 48 : 144;
        drawButtonImage(g, GameResources.nodes[2], x, menuTop);
    }

    // Draws one path arrow and advances xy by half a tile in the arrow's direction
    private void drawArrow(Graphics g, int frame, int[] xy) {
        int x = xy[0];
        int y = xy[1];
        int hw = tileMap.cellWidth / 2;
        int hh = tileMap.cellHeight / 2;
        // Frame f is the 24x24 cell starting at x f*24 in image 20.
        Draw.drawRegion(g, GameResources.getImage(20), frame * 24, 0, 24, 24, 0, x, y, 0);
        g.setColor(0x26ffc8);
        // 2*hw equals the tile width when it is even and is one pixel less when it is odd (25
        // gives 24). Frames with no case, such as 4 to 7 and 20, are drawn without moving xy.
        switch (frame) {
            case 0:  // up
            case 12: y -= 2 * hh; break;
            case 1:  // down
            case 15:
            case 17: y += 2 * hh; break;
            case 2:  // left
            case 8:
            case 10:
            case 13: x -= 2 * hw; break;
            case 3:  // right
            case 9:
            case 11:
            case 19: x += 2 * hw; break;
            case 14:
            case 16: y -= 2 * hh; break;
            case 18: y += 2 * hh; break;
        }
        xy[0] = x;
        xy[1] = y;
    }

    /**
     * Needs pathLength >= 1 and moveDirs values 1..4. Frames 0..3 step up, down, left and
     * right, so value d starts with frame d-1.
     */
    private void drawPath(Graphics g) {
        int[] pos = new int[2];
        pos[0] = anchorX - viewX;
        pos[1] = anchorY - viewY;
        drawArrow(g, moveDirs[0] - 1, pos);
        // Each middle arrow joins two consecutive moves. For example, prev 1 and curr 3 give index
        // 2, which is frame 8 and steps left. Every table entry steps in curr's direction, except
        // direct reversals (1/2, 2/1, 3/4, 4/3), which give frame 20 and do not move.
        for (int i = 1; i < pathLength - 1; i++) {
            int prev = moveDirs[i];
            int curr = moveDirs[i + 1];
            drawArrow(g, turnArrowFrames[(prev - 1) * 4 + curr - 1], pos);
        }
        // End cap frames are 4..7, again one per direction.
        drawArrow(g, 4 + moveDirs[pathLength - 1] - 1, pos);
    }

    /**
     * gridData is a (2*halfCount+1)-square window centred on the tile under (centerX, centerY).
     * Only its part inside the visible tiles is drawn.
     */
    private void drawTileLayer(Graphics g, byte[][] gridData, int halfCount, int centerX, int centerY, boolean showAttack, boolean showUse) {
        byte tw = tileMap.cellWidth;
        byte th = tileMap.cellHeight;
        int scrollTileX = viewX / tw;
        int scrollTileY = viewY / th;
        // Partial tiles count as visible: a width of 250 with 24-px tiles gives 10 + 1 = 11
        // columns.
        int tilesVisX = screenWidth / tw;
        int tilesVisY = screenHeight / th;
        if (screenWidth % tw != 0) tilesVisX++;
        if (screenHeight % th != 0) tilesVisY++;
        int regionW = 2 * halfCount + 1;
        int regionH = 2 * halfCount + 1;
        // halfCount 2 gives a 5x5 window starting two tiles left of and above the centre tile.
        int startX = centerX / tw - (regionW - 1) / 2;
        int startY = centerY / th - (regionH - 1) / 2;
        // The unclipped start is kept so that gridData stays indexed from the window's own corner
        // after clipping.
        int rawStartX = startX;
        int rawStartY = startY;
        // For example, centre column 1 with scrollTileX 0 gives rawStartX -1, startX 0 and regionW
        // 4, and drawing begins at gridData[..][1].
        if (startX < scrollTileX) {
            startX = scrollTileX;
            regionW += rawStartX - scrollTileX;
        }
        if (startY < scrollTileY) {
            startY = scrollTileY;
            regionH += rawStartY - scrollTileY;
        }
        // If the window lies wholly off screen, the width drops to zero or below and the loops
        // draw nothing.
        if (startX + regionW > scrollTileX + tilesVisX)
            regionW = scrollTileX + tilesVisX - startX;
        if (startY + regionH > scrollTileY + tilesVisY)
            regionH = scrollTileY + tilesVisY - startY;
        // This is negative when the scroll is not tile-aligned, so the first row and column are
        // partly off screen.
        int drawX = startX * tw - viewX;
        int drawY = startY * th - viewY;
        int row = drawY;
        int col = drawX;
        MovingSprite marker = null;
        for (int ty = startY; ty < startY + regionH; ty++) {
            for (int tx = startX; tx < startX + regionW; tx++) {
                byte v = gridData[ty - rawStartY][tx - rawStartX];
                // Positive cells draw moveRangeSprite. Other cells are negated and drawn with
                // attackRangeSprite (bit 2, when showAttack) or useRangeSprite (bit 4, when
                // showUse), with attackRangeSprite winning. Zero draws nothing.
                if (v > 0) {
                    marker = GameCanvas.moveRangeSprite;
                } else {
                    v = (byte) (-v);
                    if (showAttack && (v & 2) != 0) {
                        marker = GameCanvas.attackRangeSprite;
                    } else if (showUse && (v & 4) != 0) {
                        marker = GameCanvas.useRangeSprite;
                    } else {
                        // A skipped cell must still advance col, or later tiles in the row would
                        // shift left.
                        col += tw;
                        continue;
                    }
                }
                marker.x = col;
                marker.y = row;
                marker.draw(g);
                col += tw;
            }
            row += th;
            col = drawX;
        }
        // The three animations advance once per call, after all tiles are drawn, so every tile of
        // one kind shows the same frame.
        GameCanvas.moveRangeSprite.update();
        GameCanvas.attackRangeSprite.update();
        GameCanvas.useRangeSprite.update();
    }

    /**
     * An invisible node hides its whole subtree. A node with data never draws its children.
     */
    public static void drawButtonImage(Graphics g, SceneNode node, int px, int py) {
        if (!node.visible)
            return;
        if (node.data != null) {
            if (node.data.length > 2) {
                // data of length over 2 is image, source x, source y, width and height.
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                Draw.drawRegion(g, GameResources.getImage(node.data[0]), node.data[1], node.data[2], node.data[3], node.data[4], 0, px + node.posX, py + node.posY, 20);
                return;
            }
            MovingSprite a = node.getSprite();
            a.x = px + node.posX;
            a.y = py + node.posY;
            a.draw(g);
            // The frame advances after drawing, so each call shows one frame and then steps.
            a.update();
            return;
        }
        if (node.child != null) {
            for (SceneNode child = node.child; child != null; child = child.sibling)
                drawButtonImage(g, child, px + node.posX, py + node.posY);
        }
    }

    public final void centerCamera(int cx, int cy) {
        setCameraCenter(cx, cy);
    }

    /**
     * The cursor is screen-relative, so it is recomputed after every scroll change. The view only
     * scrolls when the target leaves the band from 48 to 72 px before the screen's right and bottom
     * edges.
     */
    public final void setCameraCenter(int cx, int cy) {
        int mapW = tileMap != null ? tileMap.columns * tileMap.cellWidth : screenWidth;
        int mapH = tileMap != null ? tileMap.rows * tileMap.cellHeight : screenHeight;
        if (viewX + 48 <= cx && viewX + screenWidth - 72 >= cx) {
            cursorX = cx - viewX;
        } else if (viewX + 48 > cx) {
            viewX = cx - 48;
            if (viewX < 0) viewX = 0;
            cursorX = cx - viewX;
        } else {
            viewX = cx - 48;
            if (viewX > mapW - screenWidth) viewX = mapW - screenWidth;
            cursorX = cx - viewX;
        }
        if (viewY + 48 <= cy && viewY + screenHeight - 72 >= cy) {
            cursorY = cy - viewY;
        } else if (viewY + 48 > cy) {
            viewY = cy - 48;
            if (viewY < 0) viewY = 0;
            cursorY = cy - viewY;
        } else {
            viewY = cy - (screenHeight - 72);
            if (viewY > mapH - screenHeight) viewY = mapH - screenHeight;
            cursorY = cy - viewY;
        }
        // Covers maps smaller than the view, where the clamps above can push the scroll out of
        // range.
        clampViewport(mapW, mapH);
    }

    // dir: 0 = jump to (cx, cy), 1 = up, 2 = down, 3 = left, 4 = right
    private void panCamera(int dir, int cx, int cy) {
        // With no map, steps are one pixel and the view itself is taken as the map size.
        byte tw = tileMap != null ? tileMap.cellWidth : 1;
        byte th = tileMap != null ? tileMap.cellHeight : 1;
        int mapW = tileMap != null ? tileMap.columns * tileMap.cellWidth : screenWidth;
        int mapH = tileMap != null ? tileMap.rows * tileMap.cellHeight : screenHeight;

        if (isInputBlocked(dir, cx, cy)) return;
        if (state == 18 || state == 3) return;

        if (dir == 0) {
            // Snaps to a 24-px grid in screen space. For example, cx 100 and viewX 30 give 100 -
            // 4 - 6 = 90.
            cursorX = cx - cx % 24 - viewX % 24;
            // Positions under 12 are parked at -24.
            if (cursorX < 12) cursorX = -24;
            cursorY = cy - cy % 24 - viewY % 24;
            if (cursorY < 12) cursorY = -24;
            GameCanvas.touchState[GameCanvas.pointerSlot][0] = cursorX;
            GameCanvas.touchState[GameCanvas.pointerSlot][1] = cursorY;
        }

        // dir 0 falls into all four blocks, so away from the edges up/down and left/right cancel
        // out. Each block moves the cursor while inside the margin, otherwise scrolls one tile,
        // and at the map edge moves the cursor up to the edge.
        if (dir == 0 || dir == 1) {
            if (cursorY > 48) {
                cursorY -= th;
            } else if (viewY > 0) {
                viewY -= th;
            } else if (cursorY > 0) {
                cursorY -= th;
            }
        }
        if (dir == 0 || dir == 2) {
            if (cursorY < screenHeight - 72) {
                cursorY += th;
            } else if (viewY + screenHeight < mapH) {
                viewY += th;
            } else if (cursorY < mapH - viewY - th) {
                cursorY += th;
            }
        }
        if (dir == 0 || dir == 3) {
            if (cursorX > 48) {
                cursorX -= tw;
            } else if (viewX > 0) {
                viewX -= tw;
            } else if (cursorX > 0) {
                cursorX -= tw;
            }
        }
        if (dir == 0 || dir == 4) {
            if (cursorX < screenWidth - 72) {
                cursorX += tw;
            } else if (viewX + screenWidth < mapW) {
                viewX += tw;
            } else if (cursorX < mapW - viewX - tw) {
                cursorX += tw;
            }
        }
        clampViewport(mapW, mapH);
    }

    /**
     * Each correction keeps cursor + scroll, the cursor's map position, unchanged. For example,
     * viewX -40 with cursorX 100 becomes viewX 0 with cursorX 60.
     */
    private static void clampViewport(int mapW, int mapH) {
        if (viewX < 0) {
            cursorX += viewX;
            viewX = 0;
        } else if (viewX + screenWidth > mapW) {
            cursorX += (viewX + screenWidth) - mapW;
            viewX = mapW - screenWidth;
        }
        if (viewY >= 0) {
            if (viewY + screenHeight > mapH) {
                cursorY += (viewY + screenHeight) - mapH;
                viewY = mapH - screenHeight;
            }
        } else {
            cursorY += viewY;
            viewY = 0;
        }
    }

    /**
     * Sets the soft keys for the mode, where -1 appears for a key slot left empty.
     */
    public final void setScreenState(int mode) {
        this.state = mode;
        if (mode == 0)
            showPrompt(52, 53);
        else if (mode == 5)
            showPrompt(56, 55);
        else if (mode == 9 || mode == 22)
            showPrompt(56, 55);
        else if (mode == 13)
            showPrompt(-1, 55);
        else if (mode == 19)
            showPrompt(70, -1);
        else if (mode == 23)
            showPrompt(-1, -1);
        else if (mode == 17)
            showPrompt(-1, 73);
        else if (mode == 18)
            showPrompt(54, -1);
        else if (mode == 25)
            showPrompt(-1, -1);
        else if (mode == 15)
            showPrompt(54, -1);
        else if (mode == 27)
            showPrompt(-1, 73);
        else if (mode == 20)
            showPrompt(-1, -1);
        else
            showPrompt(54, 55);
        // Key hold repeat is on only in modes 0, 1, 4 and 19.
        if (mode == 0 || mode == 1 || mode == 4 || mode == 19)
            GameCanvas.enableKeyRepeat();
        else
            GameCanvas.disableKeyRepeat();
        // Clears key state so a press made under the old mode is not read by the new one.
        GameCanvas.clearKeys();
    }

    private static void drawCursor(Graphics g, int x, int y) {
        if (cursorSprite != null) {
            cursorSprite.x = x;
            cursorSprite.y = y;
            cursorSprite.draw(g);
            cursorSprite.update();
        }
    }

    public final void handleInput(int code, int x, int y) {
        // When input is blocked, nothing else runs for this event. With mapId -1, only the
        // active kind-7 events run.
        dialogueBlocking = isInputBlocked(code, x, y);
        if (!dialogueBlocking) {
            if (mapId != -1) {
                handleAction(code, x, y);
            }
            runEvents7();
        }
    }

    /**
     * bannerSprite must be non-null whenever stageWon or stageLost is set, because it is updated
     * unguarded below.
     */
    private void handleAction(int code, int x, int y) {
        if (!stageWon && !stageLost) {
            // A turn change in progress takes the whole event.
            if (turnChanging && !stageWon && !stageLost) {
                updateTransition();
                return;
            }
            if (turnSide == 0) {
                if (state == 14) {
                    updateSetup();
                }
                if (state == 16)
                    setScreenState(25);
                if (state == 23)
                    updateScroll(code);
                if (state == 24)
                    updateTransitionScreen(code);
                // After a reset to -74, the panel slides in 16 px per call (-58, -42, -26, -10, 6)
                // and then holds at 6.
                if (state == 0 || state == 19) {
                    updateBlink();
                    if (selectedIndex != -1) {
                        if (unitCardX < 6)
                            unitCardX += 16;
                        else
                            unitCardX = 6;
                    }
                }

                if (!infoOpen) {
                    // Code 0 with no flags set does nothing. Codes 5 to 8 go to their handlers,
                    // and 5 is handled even while paused. Lower codes move the dialog answer or,
                    // outside mode 20, drag.
                    if (inputLocked || isPaused || code != 0 || stageWon || stageLost) {
                        if (inputLocked || isPaused || code >= 5 || stageWon || stageLost) {
                            if (!inputLocked && code == 5 && !stageWon && !stageLost) {
                                handleConfirmKey();
                            } else if (!inputLocked && !isPaused && code == 6 && !stageWon && !stageLost) {
                                handleCancelKey();
                            } else if (!inputLocked && !isPaused && code == 7 && !stageWon && !stageLost) {
                                openInfo();
                            } else if (!inputLocked && !isPaused && code == 8 && !stageWon && !stageLost) {
                                focusNextPlayerUnit();
                            }
                        } else if (dialogVisible) {
                            keyPos = wrapIndex(code, confirmCount, keyPos);
                            {
                                SceneNode[] rows = GameResources.nodes;
                                rows[52].setPosition(0, keyPos * 24);
                            }
                        } else if (state != 20) {
                            handleDrag(code, x, y);
                        }
                    }
                } else if (!isPaused && code < 5) {
                    if ((state == 0 || state == 19) && submenuState == 0 && !pickingRole) {
                        handleInfoKey(code);
                    }
                } else if (code == 5) {
                    if (state == 0 || state == 19) {
                        if (submenuState == 0) {
                            // submenuState 0 is closed, 1 is open with an action, 2 follows code
                            // 7, and 3 means the unit's equippedItem is -1.
                            submenuState = 1;
                            infoItem = units[selectedIndex].equippedItem;
                            if (infoItem != -1) {
                                {
                                    SceneNode[] rows = GameResources.nodes;
                                    rows[89].setData(new short[]{14, Actor.itemTable[infoItem][15]});
                                }
                                showItemPanel();
                                showPrompt(56, 55);
                            } else {
                                submenuState = 3;
                                showPrompt(-1, 55);
                            }
                        } else {
                            infoItem = -1;
                            submenuState = 0;
                            showPrompt(57, 55);
                        }
                    }
                } else if (code == 6) {
                    if (state == 0 || state == 19) {
                        if (submenuState != 0) {
                            infoItem = -1;
                            submenuState = 0;
                            showPrompt(57, 55);
                        } else {
                            Actor unit = units[selectedIndex];
                            setCameraCenter(unit.posX, unit.posY);
                            // Restarts the panel slide.
                            unitCardX = -74;
                            infoOpen = false;
                            if (state == 0) {
                                GameCanvas.enableKeyRepeat();
                                showPrompt(52, 53);
                            } else {
                                GameCanvas.enableKeyRepeat();
                                showPrompt(70, -1);
                            }
                        }
                    } else {
                        infoItem = -1;
                        infoOpen = false;
                        showPrompt(56, 55);
                    }
                } else if (code == 8) {
                    if ((state == 0 || state == 19) && !pickingRole && submenuState == 0) {
                        selectNextUnit();
                    }
                } else if (code == 7 && (state == 0 || state == 19) && submenuState == 1) {
                    submenuState = 2;
                    showPrompt(-1, 55);
                }

                if (!isPaused && code == 10) {
                    handleEnterKey();
                }

                if (state == 25) {
                    updateJoin();
                }
                Actor.updateAll();

                if (selectedUnit != null && commanding) {
                    // inMenuMode makes buildMenu run only once per request. Animating state 2
                    // ends the request.
                    if (!inMenuMode && state == 2 && selectedUnit.state == Actor.STATE_READY) {
                        buildMenu(false);
                        inMenuMode = true;
                    }
                    if (commanding && selectedUnit != null && selectedUnit.state == Actor.STATE_DONE) {
                        selectedUnit = null;
                        commanding = false;
                        inMenuMode = false;
                    }
                }
            } else {
                if (!stageLost) {
                    advanceOrFinish();
                }
                Actor.updateAll();
            }
        }

        // victoryStep goes 0 to 1 to 2. Step 0 reads the reward for row levelNumber. A zero
        // or negative reward finishes at once; otherwise step 1 waits for code 5 or 10.
        if (stageWon || stageLost) {
            bannerSprite.update();
            if (!bannerSprite.visible) {
                if (stageWon) {
                    boolean consumed = false;
                    if (victoryStep == 1) {
                        showPrompt(54, -1);
                        if (code == 5 || code == 10) {
                            victoryStep = 2;
                            Actor.addGold(rewardValue);
                            consumed = true;
                        }
                    } else if (victoryStep == 0) {
                        victoryStep = 1;
                        rewardValue = levelData[levelNumber][1];
                        if (rewardValue > 0) {
                            showReward(rewardValue, false);
                            inMenuMode = true;
                        } else {
                            consumed = true;
                        }
                    }
                    if (consumed) {
                        runEvents6();
                    }
                    if (state == 23) {
                        updateScroll(code);
                    }
                    if (state == 24) {
                        updateTransitionScreen(code);
                    }
                }
                if (stageLost) {
                    dialogVisible = true;
                    showPrompt(-1, -1);
                    {
                        SceneNode[] rows = GameResources.nodes;
                        rows[52].setPosition(0, keyPos * 24);
                    }

                    // Codes 1 and 2 pick the option, and code 5 acts on it. Only an option value
                    // of 13 runs runEvents4; any other value exits the level.
                    if (messageVisible && dialogVisible) {
                        if (code == 1) keyPos = 0;
                        if (code == 2) keyPos = 1;
                        if (code == 5) {
                            if (answerKeys[keyPos] == 13) {
                                runEvents4();
                            } else {
                                exitToMenu();
                            }
                            messageVisible = false;
                            dialogVisible = false;
                        }
                    } else {
                        showMessage(GameResources.getText(0, 59), 132);
                        setPosition(84, 156);
                    }
                }
            }
        }

        // This runs whether or not anything above handled the event.
        if (code == 9 && FeatureFlags.isDemo()) {
            Draw.changeScene(9, 1);
        }
    }

    /**
     * With an action pending, this repeats code 5's submenu steps. Otherwise leftSoftKey decides
     * what happens.
     */
    private void handleEnterKey() {
        if (infoOpen) {
            if (state == 0 || state == 19) {
                if (submenuState == 0) {
                    submenuState = 1;
                    infoItem = units[selectedIndex].equippedItem;
                    if (infoItem != -1) {
                        {
                            SceneNode[] rows = GameResources.nodes;
                            rows[89].setData(new short[]{14, Actor.itemTable[infoItem][15]});
                        }
                        showItemPanel();
                        showPrompt(56, 55);
                    } else {
                        submenuState = 3;
                        showPrompt(-1, 55);
                    }
                } else if (submenuState == 1) {
                    submenuState = 2;
                    showPrompt(-1, 55);
                }
            }
        } else {
            if (state == 0) {
                inMenuMode = true;
                setDefaultChoices();
                setScreenState(3);
            } else if (state == 19) {
                // Starting the battle takes two presses. Command 70 asks the question, and command
                // 54 then acts on the chosen answer.
                if (!confirmingStart) {
                    if (leftSoftKey == 54) {
                        handleConfirmKey();
                    } else if (leftSoftKey == 70) {
                        confirmingStart = true;
                        showMessage(GameResources.getText(0, 71), 132);
                        setPosition(84, 156);
                        showPrompt(54, 55);
                    }
                } else if (leftSoftKey == 54) {
                    confirmingStart = false;
                    if (messageVisible && dialogVisible) {
                        if (answerKeys[keyPos] == 13) {
                            showPrompt(54, 55);
                            messageVisible = false;
                            dialogVisible = false;
                            startBattle();
                        } else {
                            messageVisible = false;
                            dialogVisible = false;
                            showPrompt(70, -1);
                        }
                    }
                }
            } else {
                if (leftSoftKey == 57 || leftSoftKey == 56) {
                    openInfo();
                } else if (leftSoftKey == 54 && !infoOpen) {
                    handleConfirmKey();
                }
            }
        }
    }

    /**
     * Mode 14 runs the event a unit started from its action menu. The first update after the
     * event's dialogue is over ends that unit's action.
     */
    private void updateSetup() {
        inMenuMode = false;
        setScreenState(0);
        finishAction();
    }

    /**
     * Shows the item panel (node 88) with the icon just set on node 89.
     */
    private static void showItemPanel() {
        GameResources.nodes[88].setVisible(true);
        GameResources.nodes[89].setVisible(true);
    }

    /**
     * Ends the deployment: its arrays are dropped and units without a role are killed before
     * startStage and resetGame start the battle.
     */
    private void startBattle() {
        deploying = false;
        pickingRole = false;
        roleTaken = null;
        roleOrder = null;
        roleSprites = null;
        for (Actor unit = Actor.playerHead; unit != null; unit = unit.nextInList) {
            // Only units with rowIndex -1 are killed.
            if (unit.rowIndex == -1) {
                unit.kill();
            }
        }
        startStage(false);
        resetGame();
    }

    // 1/2: previous/next unit, 3/4: switch to another unit group
    private void handleInfoKey(int key) {
        // With nothing selected, keys do nothing.
        if (selectedIndex != -1) {
            if (key == 1) {
                selectPrevUnit();
            } else if (key == 2) {
                selectNextUnit();
            } else if (key == 3) {
                // Keys 3 and 4 try the same lists in opposite order, each with one alternative. If
                // neither yields a unit, the old selection is kept.
                Actor current = units[selectedIndex];
                selectedIndex = -1;
                if (current.side == Actor.TYPE_PLAYER) {
                    if (Actor.enemyHead != null) {
                        selectUnit(Actor.enemyHead);
                    }
                    if (selectedIndex == -1 && Actor.friendHead != null) {
                        selectUnit(Actor.friendHead);
                    }
                    // The old unit gets setIdleAnim only when a side 0 unit was actually replaced.
                    if (selectedIndex != -1) {
                        current.setIdleAnim();
                    }
                } else if (current.side == Actor.TYPE_ENEMY) {
                    if (Actor.friendHead != null) {
                        selectUnit(Actor.friendHead);
                    }
                    if (selectedIndex == -1 && Actor.playerHead != null) {
                        selectUnit(Actor.playerHead);
                    }
                } else if (current.side == Actor.TYPE_FRIEND) {
                    if (Actor.playerHead != null) {
                        selectUnit(Actor.playerHead);
                    }
                    if (selectedIndex == -1) {
                        if (Actor.enemyHead != null) {
                            selectUnit(Actor.enemyHead);
                        }
                    }
                }
                if (selectedIndex == -1) {
                    selectedIndex = current.id;
                }
            } else if (key == 4) {
                Actor current = units[selectedIndex];
                selectedIndex = -1;
                if (current.side == Actor.TYPE_PLAYER) {
                    if (Actor.friendHead != null) {
                        selectUnit(Actor.friendHead);
                    }
                    if (selectedIndex == -1 && Actor.enemyHead != null) {
                        selectUnit(Actor.enemyHead);
                    }
                    if (selectedIndex != -1) {
                        current.setIdleAnim();
                    }
                } else if (current.side == Actor.TYPE_ENEMY) {
                    if (Actor.playerHead != null) {
                        selectUnit(Actor.playerHead);
                    }
                    if (selectedIndex == -1 && Actor.friendHead != null) {
                        selectUnit(Actor.friendHead);
                    }
                } else if (current.side == Actor.TYPE_FRIEND) {
                    if (Actor.enemyHead != null) {
                        selectUnit(Actor.enemyHead);
                    }
                    if (selectedIndex == -1) {
                        if (Actor.playerHead != null) {
                            selectUnit(Actor.playerHead);
                        }
                    }
                }
                if (selectedIndex == -1) {
                    selectedIndex = current.id;
                }
            }
            {
                showUnitClass(selectedIndex);
            }
        }
    }

    /**
     * Selects the unit, mostly the head of a side's list. A unit in state 5 is skipped to the next
     * unit. If that wraps back to it, the selection is cleared so the caller tries its
     * alternative.
     */
    private void selectUnit(Actor unit) {
        selectedIndex = unit.id;
        if (unit.state == Actor.STATE_DEAD) {
            selectNextUnit();
            if (selectedIndex == unit.id) {
                selectedIndex = -1;
            }
        } else if (unit.side == Actor.TYPE_PLAYER) {
            unit.setWaitAnim();
        }
    }

    /**
     * Walks forward along nextInList links to the first unit with rowIndex other than -1 and state
     * other than 5. At the chain's end it wraps to the head of the unit's side. A full lap back to
     * the start keeps the current unit. Side 0 units get setIdleAnim before the move, and the new
     * one gets setWaitAnim after it.
     */
    private void selectNextUnit() {
        if (selectedIndex == -1) {
            return;
        }

        Actor node = units[selectedIndex];
        if (node.side == Actor.TYPE_PLAYER) {
            node.setIdleAnim();
        }

        Actor start = node;
        Actor next;
        do {
            next = node.nextInList;
            if (start == next) {
                break;
            }
            // Past the end of the chain: wrap to the head of this node's side.
            if (next == null) {
                if (node.side == Actor.TYPE_PLAYER) {
                    next = Actor.playerHead;
                } else if (node.side == Actor.TYPE_ENEMY) {
                    next = Actor.enemyHead;
                } else if (node.side == Actor.TYPE_FRIEND) {
                    next = Actor.friendHead;
                }
            }
            if (next.rowIndex != -1 && next.state != Actor.STATE_DEAD) {
                break;
            }
            node = next;
        } while (true);

        if (next.side == Actor.TYPE_PLAYER) {
            next.setWaitAnim();
        }
        selectedIndex = next.id;
    }

    /**
     * Finds the last eligible unit (rowIndex other than -1, state other than 5) before the current
     * one in its side's chain, scanning forward from the head.
     */
    private void selectPrevUnit() {
        if (selectedIndex == -1) {
            return;
        }

        Actor node = units[selectedIndex];
        if (node.side == Actor.TYPE_PLAYER) {
            node.setIdleAnim();
        }

        Actor found = null;
        Actor scan = null;
        if (node.side == Actor.TYPE_PLAYER) {
            scan = Actor.playerHead;
        } else if (node.side == Actor.TYPE_ENEMY) {
            scan = Actor.enemyHead;
        } else if (node.side == Actor.TYPE_FRIEND) {
            scan = Actor.friendHead;
        }

        // With node null, the loop ends only at the chain's end. From the root, the search
        // therefore wraps to the last eligible unit.
        if (node == scan) {
            node = null;
        }

        // Last eligible node before the current one or, when there is none or the current one is
        // the root, the last in the whole chain.
        for (; scan != null && (node != scan || found == null); scan = scan.nextInList) {
            if (scan.rowIndex != -1 && scan.state != Actor.STATE_DEAD) {
                found = scan;
            }
        }

        if (found.side == Actor.TYPE_PLAYER) {
            found.setWaitAnim();
        }
        selectedIndex = found.id;
    }

    /**
     * Roles sit in rows of 4. Direction 1 moves back a row, 2 forward a row, 3 one left, and
     * anything else one right. Row moves keep the column when they wrap. Left and right wrap
     * between minIndex and the last role. Example with 10 roles and minIndex 0: back a row from
     * 3 gives -1, which returns to column 3; 3 plus 8 is 11, too big, so the result is 7. Forward
     * from 9 gives 13, which wraps to column 1.
     */
    private void moveRoleCursor(int dir, int minIndex) {
        int total = roleCount;
        int mod = total / 4;
        int modul = mod * 4;
        if (dir == 1) {
            roleCursor -= 4;
            if (roleCursor < minIndex) {
                roleCursor += 4;
                roleCursor %= 4;
                roleCursor += modul;

                while (roleCursor >= total) {
                    roleCursor -= 4;
                }
            }
        } else if (dir == 2) {
            roleCursor += 4;
            if (roleCursor > total - 1) {
                roleCursor -= 4;
                roleCursor %= 4;
                while (roleCursor < minIndex) {
                    roleCursor += 4;
                }
            }
        } else if (dir == 3) {
            roleCursor--;
            if (roleCursor < minIndex) {
                roleCursor = total - 1;
            }
        } else {
            roleCursor++;
            if (roleCursor > total - 1) {
                roleCursor = minIndex;
            }
        }
        // roleOrder maps a cursor position to a role id.
        byte roleId = roleOrder[roleCursor];
        selectedUnit.loadRow(roleId, true);
    }

    /**
     * Passes levelNumber to the canvas as the level to load, then enters the loading scene that
     * starts it again.
     */
    private static void retryLevel() {
        GameCanvas.levelNumber = levelNumber;
        shuiHuMIDlet.canvas.enterScene(3, 2, 3);
        Draw.changeScene(2, 0);
    }

    private static void exitToMenu() {
        shuiHuMIDlet.canvas.enterScene(2, 2, 4);
        Draw.changeScene(2, 0);
    }

    /**
     * Runs only in mode 0. From a selected side 0 unit, it searches forward for the next unit
     * whose state is neither 5 nor 2, wrapping to Actor.playerHead; a full lap lands back on the
     * start. Without a side 0 selection, the search starts at Actor.playerHead.
     */
    private void focusNextPlayerUnit() {
        if (state == 0) {
            Actor u = null;
            if (selectedIndex != -1) {
                u = units[selectedIndex];
            }

            Actor target;
            if (u != null && u.side == Actor.TYPE_PLAYER) {
                u.setIdleAnim();

                Actor end = u;
                Actor scan;
                for (scan = u.nextInList; scan != end; scan = scan.nextInList) {
                    if (scan == null) {
                        scan = Actor.playerHead;
                    }
                    if (scan.state != Actor.STATE_DEAD && scan.state != Actor.STATE_DONE) {
                        break;
                    }
                }
                target = scan;
            } else {
                for (target = Actor.playerHead; target != null && (target.state == Actor.STATE_DEAD || target.state == Actor.STATE_DONE); target = target.nextInList) {
                }
            }

            if (target != null) {
                target.setWaitAnim();
                setCameraCenter(target.posX, target.posY);
                if (selectedIndex != target.id) {
                    selectedIndex = target.id;
                    unitCardX = -74;
                }
            }
        }
    }

    /**
     * Opens the info panel and chooses infoItem by mode. Mode 13 acts only in shop step 1, reading
     * shopItems while buying and Actor.itemIds otherwise.
     */
    private void openInfo() {
        if (leftSoftKey == 57 || leftSoftKey == 56) {
            showPrompt(-1, 55);
        }
        if (state == 0 || state == 19) {
            if (selectedIndex != -1) {
                showUnitClass(selectedIndex);
                infoOpen = true;
                GameCanvas.disableKeyRepeat();
                showPrompt(57, 55);
            }
        } else if (state == 5) {
            infoOpen = true;
            infoItem = Actor.itemIds[listItems[entryCursor]];
        } else if (state == 9 || state == 22) {
            if (!confirmMode) {
                infoOpen = true;
                infoItem = Actor.itemIds[listItems[entryCursor]];
            }
        } else if (state == 13) {
            if (shopStep == 1) {
                infoOpen = true;
                if (buying) {
                    infoItem = shopItems[itemScroll + itemCursor];
                } else {
                    infoItem = Actor.itemIds[itemScroll + itemCursor];
                }
            }
        }

        if (infoItem != -1) {
            showActionInfo();
        }
    }

    private void showActionInfo() {
        SceneNode[] buttons = GameResources.nodes;
        buttons[64].setData(new short[]{14, Actor.itemTable[infoItem][15]});

        buttons[62].setVisible(true);
        short[] params = new short[]{14, Actor.itemTable[infoItem][15]};
        buttons[62].setData(params);
    }

    /**
     * The player's turn starts on the free cursor with its soft keys.
     */
    private void startPlayerTurn() {
        inMenuMode = false;
        setScreenState(0);
    }

    /**
     * Column 1 of the unit's Actor.unitTable row gives the class, which sets the third parameter
     * of button 78; class 2, for example, gives 2*15+45 = 75. Classes 5 and 6 show button 80, and
     * all other classes show button 79.
     */
    public static void showUnitClass(int index) {
        Actor unit = units[index];
        int classId = Actor.unitTable[unit.rowIndex][1];
        SceneNode[] buttons = GameResources.nodes;
        buttons[78].setData(new short[]{168, 0, (short) (classId * 15 + 45), 29, 15});
        if (classId == 6 || classId == 5) {
            buttons[80].setVisible(true);
            buttons[79].setVisible(false);
        } else {
            buttons[80].setVisible(false);
            buttons[79].setVisible(true);
        }
    }

    /**
     * Starts at the second root in section 2 and at the third root otherwise. selectedIndex
     * follows the walk and becomes -1 past the chain's end.
     */
    private void skipInactiveUnits() {
        if (actingUnit == null) {
            actingUnit = turnSide == 2 ? Actor.enemyHead : Actor.friendHead;
        }

        while (actingUnit != null && isSkipped(actingUnit)) {
            actingUnit = actingUnit.nextInList;
            selectedIndex = (actingUnit != null) ? actingUnit.id : -1;
        }
    }

    /**
     * Called with actingUnit, so state and deathTimer come from the same unit. Null and state 2
     * are always skipped; state 5 is skipped only above deathTimer 12.
     */
    private boolean isSkipped(Actor node) {
        if (node == null) return true;

        if (actingUnit.state == Actor.STATE_DONE) {
            return true;
        }
        if (actingUnit.state == Actor.STATE_DEAD && node.deathTimer > 12) {
            return true;
        }
        return false;
    }

    private void advanceOrFinish() {
        skipInactiveUnits();
        if (actingUnit != null) {
            actingUnit.act(this);
        } else {
            finishSequence();
        }
    }

    /**
     * Restarts the transition at step 0; updateTransition does the actual work.
     */
    private void finishSequence() {
        turnChanging = true;
        turnChangeStep = 0;
    }

    /**
     * Steps: 0 starts the banner, 1 waits for it to finish, 2 activates the current section's
     * chain and moves to the next section, 3 places the section 0 units, and 4 centres the camera
     * on the new section's root and clears turnChanging. Section 2 goes to 1 when a third root
     * exists and to 0 otherwise; 1 goes to 0; 0 goes to 2. Section 2 with no third root skips the
     * banner.
     */
    private void updateTransition() {
        if (!turnChanging) return;

        if (turnChangeStep == 0) {
            if (turnSide == 1) {
                bannerSprite.setSequence(0, 1);
                turnChangeStep = 1;
            } else if (turnSide == 2) {
                if (Actor.friendHead == null) {
                    bannerSprite.setSequence(0, 1);
                    turnChangeStep = 1;
                } else {
                    turnChangeStep = 2;
                }
            } else if (turnSide == 0) {
                bannerSprite.setSequence(1, 1);
                turnChangeStep = 1;
            }
        }

        // This is also a separate if, so the banner gets its first update in the same call that
        // started it.
        if (turnChangeStep == 1) {
            bannerSprite.update();
            if (!bannerSprite.visible) {
                turnChangeStep = 2;
            }
        } else if (turnChangeStep == 2) {
            if (turnSide == 1) {
                Actor.resetTurns(Actor.friendHead);
                turnSide = 0;
            } else if (turnSide == 2) {
                Actor.resetTurns(Actor.enemyHead);
                if (Actor.friendHead != null) {
                    turnSide = 1;
                } else {
                    turnSide = 0;
                }
            } else if (turnSide == 0) {
                Actor.resetTurns(Actor.playerHead);
                turnSide = 2;
            }

            // Cleared so that step 3 begins from index 1.
            selectedIndex = -1;

            if (turnSide == 0) {
                turnChangeStep = 3;
            } else {
                turnChangeStep = 4;
            }
        } else if (turnChangeStep == 3) {
            Actor u;
            if (selectedIndex == -1) {
                selectedIndex = 1;
            }

            // Starts at index 1 and places side 0 units while stepTurnStart returns true. A false return
            // leaves turnChangeStep at 3, so the next call retries the same unit.
            while ((u = units[selectedIndex]).side == 0 && u.stepTurnStart(tileMap, true)) {
                selectedIndex++;
            }

            setCameraCenter(u.posX, u.posY);
            unitCardX = 6;

            if (u.side != Actor.TYPE_PLAYER) {
                // The first unit of another side ends the loop. That unit and every later one up
                // to actorCount are placed with false, all in this one call.
                while (selectedIndex < actorCount) {
                    units[selectedIndex].stepTurnStart(tileMap, false);
                    selectedIndex++;
                }
                turnChangeStep = 4;
            }
        }

        // This is a separate if, so when step 2 or 3 sets turnChangeStep to 4, step 4 runs in the
        // same call.
        if (turnChangeStep == 4) {
            unitCardX = 6;
            if (turnSide == 1) {
                setCameraCenter(Actor.friendHead.posX, Actor.friendHead.posY);
                selectedIndex = Actor.friendHead.id;
            } else if (turnSide == 2) {
                if (Actor.enemyHead != null) {
                    setCameraCenter(Actor.enemyHead.posX, Actor.enemyHead.posY);
                    selectedIndex = Actor.enemyHead.id;
                }
            } else if (turnSide == 0) {
                GameCanvas.enableInput(true);
                startPlayerTurn();

                CommandInterpreter.registers[17]++;

                setCameraCenter(Actor.playerHead.posX, Actor.playerHead.posY);
                selectedIndex = Actor.playerHead.id;
                runEvents11();
                unitCardX = -74;
            }

            turnChanging = false;
        }
    }

    private void handleDrag(int kind, int x, int y) {
        if (state == 19) {
            moveDeployCursor(kind, x, y);
            return;
        }

        if (!inMenuMode) {
            Actor u = null;

            // The unit under the cursor is looked up before the pan so it can be expanded. It is
            // looked up again after the pan to select it, and a changed selection resets
            // unitCardX to -74.
            if (state == 0) {
                u = Actor.findActorAt(viewX + cursorX, viewY + cursorY, tileMap != null ? tileMap.cellWidth : 0, tileMap != null ? tileMap.cellHeight : 0);

                if (u != null) {
                    if (u.side == Actor.TYPE_PLAYER) {
                        u.setIdleAnim();
                    }
                } else {
                    selectedIndex = -1;
                }
            }

            // Inside the !inMenuMode branch this is just mode != 2, so every mode here except 2
            // pans.
            if (state != 2 || inMenuMode) {
                panCamera(kind, x, y);
            }

            if (state == 0) {
                u = Actor.findActorAt(viewX + cursorX, viewY + cursorY, tileMap != null ? tileMap.cellWidth : 0, tileMap != null ? tileMap.cellHeight : 0);

                if (u != null) {
                    if (selectedIndex != u.id) {
                        selectedIndex = u.id;
                        unitCardX = -74;
                    }
                    if (u.side == Actor.TYPE_PLAYER) {
                        u.setWaitAnim();
                    }
                } else {
                    selectedIndex = -1;
                }
            }

            if (state == 1) {
                // These are offsets from the drag start in whole tiles. reachRadius shifts them
                // into grid.
                int col = (viewX + cursorX - anchorX) / tileMap.cellWidth;
                int row = (viewY + cursorY - anchorY) / tileMap.cellHeight;

                // Not reachable: step back the opposite way and clear the map marks.
                if (getCell(grid, reachRadius + row, reachRadius + col) <= 0) {
                    panCamera(oppositeDirs[kind], x, y);
                    GameCanvas.pointerSlot = 0;
                    GameCanvas.touchState[0][0] = 0;
                    GameCanvas.touchState[1][1] = 0;
                    return;
                }

                // A cursor on the outermost row or column of the map blocks the route.
                if (viewX + cursorX == 0 || viewY + cursorY == 0
                        || viewX + cursorX == (tileMap.columns - 1) * tileMap.cellWidth
                        || viewY + cursorY == (tileMap.rows - 1) * tileMap.cellHeight) {
                    routeBlocked = true;
                }

                if (!routeBlocked) {
                    // Moving back the way the route came drops its last step.
                    if (pathLength > 1 && oppositeDirs[kind] == moveDirs[pathLength - 1]) {
                        --pathLength;
                        moveDirs[pathLength] = 0;
                        lastRow = row;
                        lastCol = col;
                    } else if (pathLength > 1 && pathLength < reachStats[0]) {
                        // Stepping onto a cell with a lower grid value than the last cell
                        // counts as a turn. The second such turn blocks the route.
                        if (grid[reachRadius + lastRow][reachRadius + lastCol] > grid[reachRadius + row][reachRadius + col]) {
                            ++turnCount;
                            if (turnCount >= 2) {
                                routeBlocked = true;
                            }
                        }
                        lastRow = row;
                        lastCol = col;
                        moveDirs[pathLength++] = kind;
                    } else {
                        routeBlocked = true;
                    }
                }

                if (routeBlocked) {
                    // Once the route is blocked, only a cell with a positive grid value
                    // triggers the move. turnCount then starts again from 0.
                    if (grid[reachRadius + row][reachRadius + col] > 0) {
                        tracePath(reachRadius, col, row);
                        turnCount = 0;
                    }
                }
            }
        } else if (state == 2) {
            moveActionMenuCursor(kind);
        } else if (state == 5) {
            scrollItemList(kind);
        } else if (state == 6) {
            cycleAttackTarget(kind, x, y);
        } else if (state == 8) {
            cycleTarget(kind, x, y);
        } else if (state == 3) {
            moveMainMenuCursor(kind);
        } else if (state == 21) {
            moveMapMenuCursor(kind);
        } else if (state == 9) {
            scrollItemPage(kind, 1, 8);
        } else if (state == 22) {
            scrollBagList(kind);
        } else if (state == 13) {
            handleShopKey(kind);
        } else if (state == 15) {
            ;
        } else if (state == 12) {
            cycleActionTarget(kind, x, y);
        } else if (state == 17) {
            handleOption(kind);
        } else if (state == 27) {
            moveListCursor(kind);
        } else if (state == 26) {
            // Mode 26 offers two answers and ignores input while a confirmation is pending.
            if (!messageVisible) {
                keyPos = wrapIndex(kind, 2, keyPos);
            }
        }
    }

    private void scrollBagList(int kind) {
        SceneNode[] buttons = GameResources.nodes;
        // While confirmMode is set, input moves the answer highlight over confirmCount choices instead of
        // moving through the list.
        if (confirmMode) {
            this.keyPos = wrapIndex(kind, this.confirmCount, this.keyPos);
            buttons[52].setPosition(0, this.keyPos * 24);
            return;
        }

        if (listCount != 0) {
            if (kind == 1) {
                // Kind 1 reloads the page one entry earlier whenever earlier items exist, whatever
                // row is highlighted. Only at the start does it move the highlight up instead.
                if (listItems[0] > minRow) {
                    int total = listItems[listCount - 1];
                    total--;
                    listCount = 0;
                    scanEntries(Actor.itemIds, total, false, 0, 0);
                    updateRowButtons(listItems, listCount);
                    // Scrollbar position is the first item times 80 / 95, capped at 80. Example:
                    // item 50 gives 42; item 120 gives 101, which is capped to 80.
                    total = listItems[0] * 80 / 95;
                    if (total > 80) {
                        total = 80;
                    }
                    buttons[99].setPosition(0, total);
                } else {
                    if (entryCursor > 0) {
                        entryCursor--;
                    }
                }
            } else if (kind == 2) {
                // Kind 2 reloads the page one entry later while items remain past the page, and
                // resets the row to 0. At the end it moves the highlight down instead.
                if (listItems[listCount - 1] < listLimit - 1) {
                    entryCursor = 0;
                    int total = listItems[0];
                    total++;
                    listCount = 0;
                    scanEntries(Actor.itemIds, total, true, 0, 0);
                    updateRowButtons(listItems, listCount);
                    total = listItems[0] * 80 / 95;
                    if (total > 80) {
                        total = 80;
                    }
                    buttons[99].setPosition(0, total);
                } else {
                    if (entryCursor < listCount - 1) {
                        entryCursor++;
                    }
                }
            }
        }

        // Highlight rows are 24 pixels apart.
        buttons[98].setPosition(0, entryCursor * 24);
    }

    /**
     * Collects the indices of menuItems not equal to -1 into s, then puts the highlight on row
     * selectedItem.
     */
    private void moveMapMenuCursor(int kind) {
        moveMenuCursor(kind);

        int c = 0;

        for (int i = 0; i < 10; i++) {
            if (menuItems[i] != -1) {
                c++;
            }
        }

        int[] s = new int[c];
        c = 0;

        for (int i = 0; i < 10; i++) {
            if (menuItems[i] != -1) {
                s[c] = i;
                c++;
            }
        }

        SceneNode[] buttons = GameResources.nodes;
        buttons[91].setPosition(0, selectedItem * 24);
    }

    /**
     * After a map move, landing on the already selected unit, or on one whose rowIndex is -1, clears
     * the selection. A second move onto a selected unit therefore deselects it.
     */
    private void moveDeployCursor(int kind, int x, int y) {
        // Roles not taken have their animation reset to frame 0, both where the cursor leaves and
        // where it lands.
        if (pickingRole) {
            if (!roleTaken[roleOrder[roleCursor]]) {
                roleSprites[roleOrder[roleCursor]].setFrame(0);
            }
            moveRoleCursor(kind, freeRoleStart);
            if (!roleTaken[roleOrder[roleCursor]]) {
                roleSprites[roleOrder[roleCursor]].setFrame(0);
            }
        } else {
            Actor before = Actor.findActorAt(viewX + cursorX, viewY + cursorY, tileMap != null ? tileMap.cellWidth : 0, tileMap != null ? tileMap.cellHeight : 0);
            if (before == null) {
                selectedIndex = -1;
            }
            panCamera(kind, x, y);
            Actor after = Actor.findActorAt(viewX + cursorX, viewY + cursorY, tileMap != null ? tileMap.cellWidth : 0, tileMap != null ? tileMap.cellHeight : 0);
            if (after != null) {
                if (selectedIndex != after.id && after.rowIndex != -1) {
                    selectedIndex = after.id;
                    unitCardX = -74;
                } else {
                    selectedIndex = -1;
                }
            } else {
                selectedIndex = -1;
            }
        }
        GameCanvas.pointerDown = false;
    }

    /**
     * Only kinds 3 and 4 change a setting. Row 0 toggles fastMove. Row 1 lowers the volume (kind
     * 3) or raises it (kind 4), then plays a sound when MusicPlayer.soundEnabled is set. Row 2
     * toggles showBattleScenes.
     */
    private void handleOption(int kind) {
        entryCursor = wrapIndex(kind, listCount, entryCursor);
        if (kind == 3 || kind == 4) {
            if (entryCursor == 0) {
                fastMove = !fastMove;
            }
            if (entryCursor == 1) {
                if (kind == 3) {
                    MusicPlayer.volumeDown();
                } else {
                    MusicPlayer.volumeUp();
                }
                if (MusicPlayer.soundEnabled) {
                    MusicPlayer.playTrack(2, 0, -1);
                }
            }
            if (entryCursor == 2) {
                showBattleScenes = !showBattleScenes;
            }
        }
    }

    /**
     * Kinds 2 and 4 step back through the candidates; other kinds step forward.
     */
    private void cycleActionTarget(int kind, int x, int y) {
        int direction = 0;
        if (kind == 2 || kind == 4) {
            direction = 1;
        }

        int total = candidateCount;
        if (direction != 0) {
            candidateIndex--;
        } else {
            candidateIndex++;
        }
        // Adding total before the modulo keeps the index non-negative: with 5 entries, stepping
        // back from 0 gives 4. candidateCount must be positive.
        candidateIndex = (candidateIndex + total) % total;

        // mapActions holds four ints per entry, and the second one is the unit index.
        actionBase = candidates[candidateIndex] * 4;
        int unitIndex = mapActions[actionBase + 1];
        setCameraCenter(units[unitIndex].posX, units[unitIndex].posY);
    }

    private void handleShopKey(int kind) {
        SceneNode[] buttons = GameResources.nodes;
        if (shopStep == 0) {
            if (kind == 1 || kind == 2) {
                // Up or down toggles between buying and selling. The highlight sits on row 0 for
                // buying and on row 1 for selling.
                buying = !buying;
                buttons[52].setPosition(0, buying ? 0 : 24);
            }
        } else if (shopStep == 1) {
            // Pages hold 5 rows, and the last page holds the remainder. Example: 12 entries at
            // itemScroll 10 give 2 rows, so there are 4 positions.
            int end = itemScroll + 5;

            int length = shopItems.length;
            if (!buying) {
                length = Actor.countItems(0, 0);
            }

            int rows;
            if (end > length) {
                rows = length - itemScroll;
            } else {
                rows = 5;
            }

            // Position 0 and position rows + 1 are the previous-page and next-page rows.
            int step = wrapIndex(kind, rows + 2, itemCursor + 1);

            if (step == 0) {
                // On the first page, itemScroll clamps to 0 and the row stays. Otherwise the cursor
                // lands on the last row of the previous page.
                itemScroll -= 5;
                if (itemScroll < 0) {
                    itemScroll = 0;
                } else {
                    itemCursor = 4;
                }

                if (buying) {
                    updateEntryButtons(shopItems, itemScroll, true);
                } else {
                    updateEntryButtons(Actor.itemIds, itemScroll, true);
                }
            } else if (step != rows + 1) {
                itemCursor = step - 1;
            } else {
                itemScroll += 5;
                // Past the end, itemScroll falls back to length - rows, which is the page it was
                // already on, and the row stays.
                if (itemScroll >= length) {
                    itemScroll = length - rows;
                } else {
                    itemCursor = 0;
                }

                if (buying) {
                    updateEntryButtons(shopItems, itemScroll, true);
                } else {
                    updateEntryButtons(Actor.itemIds, itemScroll, true);
                }
            }
            buttons[43].setPosition(0, itemCursor * 24);
        } else if (shopStep == 2) {
            keyPos = wrapIndex(kind, confirmCount, keyPos);
            buttons[52].setPosition(0, keyPos * 24);
        } else if (shopStep == 3) {
            equipSelectedItem();
        } else if (shopStep == 4) {
            equipSelectedItem();
        }
    }

    /**
     * Same stepping as cycleActionTarget, but candidates holds unit indices directly. The x and
     * y arguments are overwritten.
     */
    private void cycleTarget(int kind, int x, int y) {
        int direction = 0;
        if (kind == 2 || kind == 4) {
            direction = 1;
        }

        int total = candidateCount;
        if (direction != 0) {
            candidateIndex--;
        } else {
            candidateIndex++;
        }
        candidateIndex = (candidateIndex + total) % total;

        int unitIndex = candidates[candidateIndex];
        x = units[unitIndex].posX;
        y = units[unitIndex].posY;

        setCameraCenter(x, y);
    }

    private void scrollItemPage(int kind, int x, int y) {
        if (confirmMode) {
            keyPos = wrapIndex(kind, confirmCount, keyPos);
            SceneNode[] buttons = GameResources.nodes;
            buttons[52].setPosition(0, keyPos * 24);
            return;
        }

        int count = this.listCount;
        // Position 0 and position count + 1 are the previous-page and next-page rows.
        int step = wrapIndex(kind, count + 2, entryCursor + 1);
        if (step == 0) {
            // The previous page ends just before the first shown item, and the cursor goes to its
            // last row. Nothing happens at minRow.
            if (listItems[0] > minRow) {
                this.listCount = 0;
                scanEntries(Actor.itemIds, listItems[0] - 1, false, x, y);
                updateSlotButtons(listItems, this.listCount);
                entryCursor = this.listCount - 1;
            }
        } else if (step == count + 1) {
            // The next page starts just after the last shown item. Nothing happens once listLimit
            // - 1 is shown.
            if (listItems[this.listCount - 1] < listLimit - 1) {
                entryCursor = 0;
                int first = listItems[this.listCount - 1] + 1;
                this.listCount = 0;
                scanEntries(Actor.itemIds, first, true, x, y);
                updateSlotButtons(listItems, this.listCount);
            }
        } else {
            entryCursor = step - 1;
        }

        SceneNode[] buttons = GameResources.nodes;
        buttons[31].setPosition(0, entryCursor * 24);
    }

    /**
     * Same stepping as cycleTarget, then prepares selectedUnit's combat with the chosen unit.
     */
    private void cycleAttackTarget(int kind, int x, int y) {
        int direction = 0;
        if (kind == 2 || kind == 4) {
            direction = 1;
        }

        int total = candidateCount;
        if (direction != 0) {
            candidateIndex--;
        } else {
            candidateIndex++;
        }
        candidateIndex = (candidateIndex + total) % total;

        byte unitIndex = candidates[candidateIndex];
        setCameraCenter(units[unitIndex].posX, units[unitIndex].posY);
        selectedUnit.prepareCombat(units[unitIndex], tileMap);
        updateCombatButtons();
        GameCanvas.pointerDown = false;
    }

    private void scrollItemList(int kind) {
        SceneNode[] buttons = GameResources.nodes;
        if (listCount != 0) {
            if (kind == 1) {
                if (listItems[0] > minRow) {
                    int total = listItems[listCount - 1];
                    total--;
                    listCount = 0;

                    scanEntries(Actor.itemIds, total, false, 0, 0);
                    updateSlotButtons(listItems, listCount);

                    total = listItems[0] * 80 / 95;
                    if (total > 80) {
                        total = 80;
                    }
                    buttons[99].setPosition(0, total);
                } else {
                    if (entryCursor > 0) {
                        entryCursor--;
                    }
                }
            } else if (kind == 2) {
                if (listItems[listCount - 1] < listLimit - 1) {
                    entryCursor = 0;
                    int total = listItems[0];
                    total++;

                    listCount = 0;

                    scanEntries(Actor.itemIds, total, true, 0, 0);
                    updateSlotButtons(listItems, listCount);

                    total = listItems[0] * 80 / 95;
                    if (total > 80) {
                        total = 80;
                    }
                    buttons[99].setPosition(0, total);
                } else {
                    if (entryCursor < listCount - 1) {
                        entryCursor++;
                    }
                }
            }
        }

        buttons[31].setPosition(0, entryCursor * 24);

        // One entry per bit up to the highest set bit of the action flags; set bits are marked 2.
        int itemId = Actor.itemIds[listItems[entryCursor]];
        int flags = Actor.itemTable[itemId][11];
        rangeRadius = 0;
        // The unsigned shift makes a negative flags value end after 32 steps. Example: flags 10
        // (binary 1010) gives rangeRadius 4 and entries 0, 2, 0, 2. Flags 0 gives an empty array.
        for (int i = flags; i != 0; i >>>= 1) {
            rangeRadius++;
        }

        byte[] enableds = new byte[rangeRadius];
        for (int i = 0; i < rangeRadius; i++) {
            if (((1 << i) & flags) != 0) {
                enableds[i] = 2;
            }
        }

        fillRangeMap(rangeRadius, enableds, rangeRadius);
    }


	// steps an index back (1) or forward (2) around a ring of the given size
	private static int wrapIndex(int direction, int count, int index)
	{
		// An empty ring has no valid index, and this return also keeps the modulo below from
		// dividing by zero.
		if (count == 0)
		{
			return 0;
		}

		// Direction 1 steps back and 2 steps forward; adding count first keeps the remainder
		// non-negative, so index 0 stepping back in a ring of 5 gives 4. Any other direction
		// returns the index unchanged.
		return direction == 1 ? (index - 1 + count) % count : direction == 2 ? (index + 1 + count) % count : index;
	}

	// main menu cursor
	private void moveMainMenuCursor(int direction)
	{
		// On slot 4 the cursor does not move while enterPending is set.
		if (!enterPending || selectedItem != 4)
		{
			moveMenuCursor(direction);
		}

		// The highlight sits 24 units per row, so row 3 puts it at 72.
		GameResources.nodes[1].setPosition(0, selectedItem * 24);
	}

	// action menu cursor
	private void moveActionMenuCursor(int direction)
	{
		moveMenuCursor(direction);

		int activeCount = 0;
		for (int i = 0; i < 10; i++)
		{
			if (menuItems[i] != -1) activeCount++;
		}

		int[] active = new int[activeCount];
		int idx = 0;
		for (int i = 0; i < 10; i++)
		{
			if (menuItems[i] != -1)
			{
				active[idx] = i;
				idx++;
			}
		}

		// The marker follows entry 4 + selectedItem, so entries 4 to 13 must exist, one for each of
		// the ten slots.
		GameResources.nodes[3].setPosition(0,
				GameResources.nodes[4 + selectedItem].posY);
	}

	// moves selectedItem to the next used entry of menuItems
	private void moveMenuCursor(int direction)
	{
		int startIdx = 0;
		int slotCount = menuItems.length;

		if (direction == 1) // up
		{
			// The upward scan starts one slot before the current one and wraps around, so the
			// current slot is checked last. If every slot is -1, selectedItem stays as it was.
			for (int i = selectedItem + slotCount - 1; i >= selectedItem; i--)
			{
				int idx = i % slotCount;
				if (menuItems[idx] != -1)
				{
					selectedItem = idx;
					break;
				}
			}
		}
		else if (direction == 2) // down
		{
			// The downward scan starts one slot after the current one and ends on the current
			// slot, so a lone used slot keeps the cursor where it is.
			for (int i = selectedItem + 1; i <= selectedItem + slotCount; i++)
			{
				int idx = i % slotCount;
				if (menuItems[idx] != -1)
				{
					selectedItem = idx;
					break;
				}
			}
		}
	}

	// rebuilds the step directions from the distance grid
	public final void tracePath(int offset, int x, int y)
	{
		int row = offset + y;
		int col = offset + x;
		// The grid holds each cell's step distance from the origin, with the origin itself at 1.
		// The value at the target is therefore the path length that tracePath stores in
		// pathLength.
		int dist = grid[offset + y][offset + x];
		pathLength = dist;

		for (int i = 0; i < moveDirs.length; i++)
		{
			moveDirs[i] = 0;
		}

		// backtrack from target to origin
		while (dist > 1)
		{
			// Each pass looks for a neighbour one step nearer the origin. If none matches, that
			// history slot stays 0 and the walk stays on the same cell for the next, smaller
			// distance.
			for (int dir = 0; dir < 4; dir++)
			{
				int nx = row + directionDeltas[dir * 2];
				int ny = col + directionDeltas[dir * 2 + 1];

				byte value = getCell(grid, nx, ny);
				if (value != dist - 1) continue;

				// The walk runs from target back to origin, so the neighbour's direction code is
				// mirrored to get the forward step. moveDirs must hold at least dist entries,
				// which handleDeploySelect ensures by sizing it to stats[0] + 1.
				moveDirs[dist - 1] = oppositeDirs[stepOrder[dir]];

				row += directionDeltas[dir * 2];
				col += directionDeltas[dir * 2 + 1];

				break;
			}

			dist--;
		}

		// Only slots 1 to dist - 1 are filled. For example, a target at distance 3 fills slots 2
		// and 1, and slot 0 then repeats the first real step.
		moveDirs[0] = moveDirs[1];
	}

	// mode update
	private void handleCancelKey()
	{
		switch (state)
		{

		case 0:
			inMenuMode = true;
			resetMapMenu();
			setScreenState(21);
			break;

		case 1:
			if (selectedUnit != null && commanding)
			{
				// Detaching and then attaching the unit puts it back into the unit list before the
				// camera centres on it.
				Actor.removeDisplay(selectedUnit);
				Actor.insertDisplay(selectedUnit);

				setCameraCenter(selectedUnit.posX, selectedUnit.posY);
				selectedUnit = null;
				commanding = false;
			}

			setScreenState(0);
			break;

		case 2:
			if (selectedUnit.isNotActed())
			{
				// The unit goes back to the cell where it was selected before its state is reset.
				selectedUnit.posX = anchorX;
				selectedUnit.posY = anchorY;

				inMenuMode = false;
				selectedUnit.setState(0);
				selectedUnit.setWaitAnim();

				selectUnit(selectedUnit);
				setScreenState(1);
				break;
			}
			break;

		case 3:
			if (!enterPending)
			{
				if (dialogVisible)
				{
					dialogVisible = false;
					messageVisible = false;
					GameResources.nodes[0].setVisible(true);
					break;
				}

				inMenuMode = false;
				setScreenState(0);
			}
			break;

		case 4:
			if (selectedUnit != null && commanding)
			{
				commanding = false;
			}

			if (deploying)
			{
				setScreenState(19);
				break;
			}

			setScreenState(0);
			break;

		case 5:
			buildMenu(true);
			Actor.applyScheduledRemoval();
			setScreenState(2);
			break;

		case 6:
			setCameraCenter(selectedUnit.posX, selectedUnit.posY);
			setScreenState(2);
			break;

		case 8:
			setCameraCenter(selectedUnit.posX, selectedUnit.posY);
			setScreenState(2);
			break;

		case 9:
			if (confirmMode)
			{
				confirmMode = false;
				GameResources.nodes[31].setVisible(true);
				break;
			}

			buildMenu(true);
			setScreenState(2);
			break;

		case 12:
			setCameraCenter(selectedUnit.posX, selectedUnit.posY);
			setScreenState(2);
			break;

		case 13:
			if (shopStep == 0)
			{
				shopMessage = 9;
				messageVisible = false;
				shopStep = 4;
				closeShop();
				break;
			}

			else if (shopStep == 1)
			{
				shopMessage = 0;
				messageVisible = false;

				updateEntryButtons(answerKeys, answerKeys.length, false);
				answerKeys[0] = 15;
				answerKeys[1] = 16;

				confirmCount = 2;
				updateChoiceButtons(answerKeys, confirmCount);

				shopStep = 0;
				showPrompt(-1, 55);
				buying = true;
				break;
			}

			else if (shopStep == 2)
			{
				shopMessage = (buying ? 1 : 3);
				showMessage(
						GameResources.getText(20, (buying ? 0 : 1)),
						160);

				shopStep = 1;
				showPrompt(56, 55);
				break;
			}

			else if (shopStep == 3)
			{
				returnToShopList();
				break;
			}

			else if (shopStep == 4)
			{
				closeShop();
				break;
			}

			break;

		case 15:
			break;

		case 17:
			SaveStorage.setByte(0, 0, MusicPlayer.getVolumeIndex());
			// Slot 1 stores the inverse of showBattleScenes, so whatever reads it must negate it
			// again.
			SaveStorage.setFlag(0, 1, !showBattleScenes);
			SaveStorage.setFlag(0, 2, fastMove);
			setScreenState(3);
			break;

		case 19:
			// Cancelling an open pick restores the unit's id from before the pick started.
			if ((pickingRole) && (!confirmingStart))
			{
				selectedUnit.loadRow(savedRole, true);
				pickingRole = false;

				GameCanvas.enableKeyRepeat();
				showPrompt(70, -1);
				break;
			}

			if (messageVisible && dialogVisible && confirmingStart)
			{
				confirmingStart = false;
				messageVisible = false;
				dialogVisible = false;

				showPrompt(70, -1);
				break;
			}

			break;

		case 21:
			if (dialogVisible)
			{
				dialogVisible = false;
				messageVisible = false;
				GameResources.nodes[90].setVisible(true);
				break;
			}

			inMenuMode = false;
			setScreenState(0);
			break;

		case 22:
			showPrompt(56, 55);
			// A first cancel only closes the pending use confirmation. A later cancel leaves pick
			// mode or returns to mode 0.
			if (confirmMode)
			{
				confirmMode = false;
				messageVisible = false;
				dialogVisible = false;
				GameResources.nodes[15].setVisible(true);
				GameResources.nodes[31].setVisible(true);
				break;
			}

			if (rewardStep == 3)
			{
				finishAction();
				break;
			}

			inMenuMode = false;
			setScreenState(0);
			break;

		case 26:
			if (messageVisible)
			{
				messageVisible = false;
				break;
			}

			setScreenState(3);
			break;

		case 27:
			GameResources.releaseTexts(24);
			setScreenState(3);
			break;
		}
	}

	// confirm key, handled by mode
	private void handleConfirmKey()
	{
		switch (state)
		{
		case 0:
			selectUnitAt();
			break;

		case 1:
			Actor target = Actor.findActorAt(viewX + cursorX, viewY + cursorY,
					tileMap.cellWidth, tileMap.cellHeight);

			if (target == null)
			{
				if (pathLength > 1)
				{
					selectedUnit.startPath(moveDirs, pathLength, tileMap.cellWidth, tileMap.cellHeight);
				}

				setScreenState(2);
			}

			else if (target == selectedUnit)
			{
				setScreenState(2);
			}

			else
			{
				break;
			}
			break;

		case 2:
			if (inMenuMode)
			{
				handleActionMenu();
				break;
			}
			break;

		case 3:
			handleSystemMenu();
			break;

		case 4:
			if (reachStats[1] != 0 && reachStats[2] != 0)
			{
				canAttack = (!canAttack);
				canUse = (!canUse);
			}
			break;

		case 5:
			equipSelectedItem();
			break;

		case 6:
			selectedUnit.attack(units[candidates[candidateIndex]]);
			setScreenState(0);
			break;

		case 8:
			selectedUnit.useSkillOn(units[candidates[candidateIndex]]);
			setScreenState(0);
			break;

		case 9:
			useSelectedItem();
			break;

		case 12:
			setScreenState(14);
			runEvent(mapEvents[mapActions[actionBase + 3]].index);
			mapActions[actionBase] = 0;
			break;

		case 13:
			updateShop();
			break;

		case 15:
			if (rewardIsItem)
			{
				boolean done = false;

				if (rewardStep == 0)
				{
					// Picks step through 0, 1, 2 and 3. Step 3 opens the item list in mode 22.
					if (Actor.countItems(0, 0) >= 100)
					{
						rewardStep = 1;
						break;
					}

					// below 100 the pick ends at once
					done = true;
				}

				else if (rewardStep == 1)
				{
					rewardStep = 2;
					break;
				}

				else if (rewardStep == 2)
				{
					rewardStep = 3;
					confirmMode = false;

					entryCursor = 0;
					listCount = 0;
					minRow = 0;
					listLimit = Actor.countItemsBelow(0, 0);

					scanEntries(Actor.itemIds, minRow, true, 0, 0);
					updateRowButtons(listItems, listCount);
					GameResources.nodes[99].setPosition(0, 0);
					setScreenState(22);
					break;
				}

				if (done)
				{
					Actor.refundItem(rewardValue);
					finishAction();
					break;
				}
			}

			else
			{
				Actor.addGold(rewardValue);
				break;
			}
			break;

		case 18:
			inMenuMode = false;
			setScreenState(0);
			break;

		case 19:
			if ((messageVisible) && (dialogVisible))
			{
				confirmingStart = false;
				if (answerKeys[keyPos] == 13)
				{
					showPrompt(54, 55);

					messageVisible = false;
					dialogVisible = false;
					startBattle();
					break;
				}

				messageVisible = false;
				dialogVisible = false;
				showPrompt(70, -1);
				break;
			}

			handleDeploySelect();
			break;

		case 20:
			beginPrep();
			break;

		case 21:
			handleMapMenu();
			break;

		case 22:
			handleItemList();
			break;

		case 26:
			if (messageVisible)
			{
				messageVisible = false;
				break;
			}

			if (keyPos == 0)
			{
				GameCanvas.openScene(1);
			}

			else if (keyPos == 1)
			{
				boolean canNext = true;
				// The next scene is allowed only when no unit has level 99. Otherwise a message is
				// shown instead.
				for (Actor unit = Actor.playerHead; unit != null; unit = unit.nextInList)
				{
					if (unit.level == 99)
					{
						canNext = false;
						break;
					}
				}

				if (canNext)
				{
					GameCanvas.openScene(5);
					break;
				}

				showMessage(GameResources.getText(0, 80), 132);
			}

			break;
		}
	}

	// menus
	private void handleMapMenu()
	{
		switch (selectedItem)
		{
		case 0:
			setScreenState(18);
			break;

		case 1:
			inMenuMode = false;
			setScreenState(0);
			selectedIndex = (Actor.getPlayerLeader()).id;
			openInfo();
			break;

		case 2:
			confirmMode = false;

			entryCursor = 0;
			listCount = 0;
			minRow = 0;
			listLimit = Actor.countItemsBelow(0, 0);

			scanEntries(Actor.itemIds, minRow, true, 0, 0);
			updateRowButtons(listItems, listCount);
			GameResources.nodes[99].setPosition(0, 0);
			setScreenState(22);
			break;

		case 3:
			if (messageVisible)
			{
				if (dialogVisible)
				{
					if (answerKeys[keyPos] == 13)
					{
						finishSequence();
						setScreenState(0);
						inMenuMode = false;
					}

					else
					{
						GameResources.nodes[90].setVisible(true);
					}

					messageVisible = false;
					dialogVisible = false;
					break;
				}
			}

			GameResources.nodes[90].setVisible(false);
			showMessage(GameResources.getText(0, 60), 132);
			setPosition(84, 156);
			break;
		}
	}

	// assigns or releases a role on a unit and updates its button
	private static void assignRole(Actor unit, byte roleId, boolean assign)
	{
		// The unit's role, the roleTaken flag and the sprite's sequence change together. Sequence 1
		// marks a taken role, and role -1 means released.
		if (assign)
		{
			unit.loadRow(roleId, true);
			roleTaken[roleId] = true;
			roleSprites[roleId].setSequence(1);
			return;
		}

		unit.loadRow((byte)-1, true);
		roleTaken[roleId] = false;
		roleSprites[roleId].setSequence(0);
	}

	// deployment: picks the role of the unit under the cursor
	private void handleDeploySelect()
	{
		if (pickingRole)
		{
			byte newRole = roleOrder[roleCursor];
			byte oldRole = savedRole;

			// Choosing the role the unit already had releases that role instead of reassigning it.
			if (oldRole == newRole)
			{
				if (roleTaken[newRole]) assignRole(selectedUnit, newRole, false);
			}
			else if (oldRole != newRole)
			{
				if (roleTaken[newRole])
				{
					// swap roles with the unit that already holds it
					Actor other = Actor.playerHead;
					// This finds the other unit that already holds newRole. The four calls below
					// swap the roles between the two units. Each role is released before it is
					// reassigned, so its roleTaken flag and sprite end up set.
					while ((other != null) && ((other == selectedUnit) || (other.rowIndex != newRole)))
					{
						other = other.nextInList;
					}
					if (oldRole != -1) assignRole(selectedUnit, oldRole, false);
					assignRole(other, newRole, false);
					assignRole(selectedUnit, newRole, true);
					if (oldRole != -1) assignRole(other, oldRole, true);
				}
				else
				{
					if (oldRole != -1) assignRole(selectedUnit, oldRole, false);
					assignRole(selectedUnit, newRole, true);
				}
			}

			pickingRole = false;

			showPrompt(70, -1);
			GameCanvas.enableKeyRepeat();

			// The quit confirmation is offered only once every unit holds an id, that is, once no
			// unit has rowIndex -1.
			boolean canProceed = true;
			Actor scan = Actor.playerHead;

			while (scan != null)
			{
				if (scan.rowIndex == -1)
				{
					canProceed = false;
					break;
				}

				scan = scan.nextInList;
			}

			if (canProceed)
			{
				confirmingStart = true;
				showMessage(GameResources.getText(0, 71), 132);
				setPosition(84, 156);
				showPrompt(54, 55);
			}

			return;
		}

		int cx = viewX + cursorX;
		int cy = viewY + cursorY;

		int width = (tileMap != null) ? tileMap.cellWidth : 0;
		int height = (tileMap != null) ? tileMap.cellHeight : 0;

		Actor unit = Actor.findActorAt(cx, cy, width, height);

		if (unit != null)
		{
			selectedUnit = unit;
			if (unit.side == Actor.TYPE_PLAYER)
			{
				boolean canPick = true;

				for (int i = 0; i < 15; i++)
				{
					if ((unit.rowIndex == -1) || (this.available[unit.rowIndex]))
					{
						continue;
					}
					canPick = false;
					break;
				}

				if (canPick)
				{
					savedRole = unit.rowIndex;
					pickingRole = true;
					commanding = false;

					// This picks the first role not taken at or after freeRoleStart. If all of them
					// are taken, roleCursor stays at freeRoleStart.
					roleCursor = freeRoleStart;

					for (int i = freeRoleStart; i < roleCount; i++)
					{
						if (!roleTaken[roleOrder[i]])
						{
							roleCursor = i;
							break;
						}
					}
					// The unit shows the candidate role while the pick is open. savedRole keeps the old
					// role so that mode 19 can put it back on cancel.
					unit.loadRow(roleOrder[roleCursor], true);

					showPrompt(54, 55);

					GameCanvas.disableKeyRepeat();
				}
			}
			else
			{
				commanding = false;
				setScreenState(4);
				showPrompt(-1, 55);
			}

			if (state == 4)
			{
				selectUnit(unit);
				anchorX = unit.posX;
				anchorY = unit.posY;

				// At most one of the two flags starts true. Mode 4 toggles both only when both are
				// available, which keeps them exclusive.
				canAttack = (reachStats[1] != 0);
				canUse = ((!canAttack) && (reachStats[2] != 0));

				// The array is grown only when it is too short for the longest path plus slot 0.
				// It is never shrunk.
				if ((moveDirs == null) || (moveDirs.length < reachStats[0] + 1))
				{
					moveDirs = new int[reachStats[0] + 1];
				}

				pathLength = 0;
				routeBlocked = false;
			}
		}
	}

	// shop: buying and selling items
	private void updateShop()
	{
		SceneNode[] menuEntries = GameResources.nodes;

		if (shopStep == 0)
		{
			itemScroll = 0;
			itemCursor = 0;

			shopStep = 1;
			showPrompt(56, 55);

			if (buying)
			{
				shopMessage = 1;
				showMessage(GameResources.getText(20, 0), 160);
				updateEntryButtons(shopItems, itemScroll, true);
			}

			else
			{
				shopMessage = 3;
				showMessage(GameResources.getText(20, 1), 160);
				updateEntryButtons(Actor.itemIds, itemScroll, true);

				int itemCount = Actor.countItems(0, 0);
				if (itemCount == 0)
				{
					shopMessage = 7;
					showMessage(GameResources.getText(20, 6), 160);
					shopStep = 3;
				}
			}

			menuEntries[43].setPosition(0, 0);
			return;

		}

		else if (shopStep == 1)
		{
			confirmCount = 2;
			answerKeys[0] = 13;
			answerKeys[1] = 14;

			updateChoiceButtons(answerKeys, confirmCount);
			keyPos = 0;
			shopStep = 2;

			if (buying)
			{
				// In shopKind == 2 the base value rises by half and is truncated, so 41 becomes 61.
				int baseHp = Actor.itemTable[shopItems[itemScroll + itemCursor]][2];
				if (shopKind == 2)
				{
					baseHp = baseHp * 3 / 2;
				}

				shopMessage = 2;

				if (Actor.isStatusItem(shopItems[itemScroll + itemCursor]))
				{
					messageTexts[0] = GameResources.getText(20, 9);
				}

				else
				{
					// fills messageTexts[0]
					formatMessage(0, 20, 2, "XXXX", (baseHp + ""));
				}

				showMessage(messageTexts[0], 160);
			}

			else
			{
				if (Actor.isStatusItem(Actor.itemIds[itemScroll + itemCursor]))
				{
					shopStep = 3;
					shopMessage = 5;
					showMessage(GameResources.getText(20, 8), 160);
				}

				else
				{
					shopMessage = 4;

					byte itemId = Actor.itemIds[itemScroll + itemCursor];
					int count = Actor.itemCounts[itemScroll + itemCursor];

					// The value is itemTable[..][2] times the count, divided by twice itemTable[..][5]. For
					// example, 30 * 2 / (2 * 5) gives 6.
					int value = Actor.itemTable[itemId][2] * count;
					int salePrice = value / (2 * Actor.itemTable[itemId][5]);

					// fills messageTexts[1]
					formatMessage(1, 20, 3, "XXXX", (salePrice + ""));

					showMessage(messageTexts[1], 160);
				}
			}

			showPrompt(-1, 55);
			return;
		}

		else if (shopStep == 2)
		{
			// Key 13 carries the choice out and key 14 returns to the list. These are the keys set
			// in state 1 (shopStep).
			if (answerKeys[keyPos] == 13)
			{
				shopStep = 3;

				if (shopMessage == 2)
				{
					int baseHp = Actor.itemTable[shopItems[itemScroll + itemCursor]][2];
					if (shopKind == 2)
					{
						baseHp = baseHp * 3 / 2;
					}

					int result = Actor.useItem(shopItems[itemScroll + itemCursor], baseHp);

					// success
					if (result == 0)
					{
						shopMessage = 8;
						showMessage(GameResources.getText(20, 7), 160);

						if (Actor.isStatusItem(shopItems[itemScroll + itemCursor]))
						{
							returnToShopList();
						}
					}

					else if (result == 1)
					{
						shopMessage = 5;
						showMessage(GameResources.getText(20, 4), 160);
					}

					else if (result == 2)
					{
						shopMessage = 6;
						showMessage(GameResources.getText(20, 5), 160);
					}
				}

				else
				{
					int count = Actor.itemCounts[itemScroll + itemCursor];
					int value = Actor.itemTable[Actor.itemIds[itemScroll + itemCursor]][2] * count;
					int refund = value / (2 * Actor.itemTable[Actor.itemIds[itemScroll + itemCursor]][5]);

					// The value is read before the item is taken, because taking it changes the
					// entries at that index.
					Actor.removeItemSlot(itemScroll + itemCursor);

					Actor.addGold(refund);

					if (itemScroll % 5 == 0)
					{
						itemScroll = 0;
					}

					itemCursor = 0;
					updateEntryButtons(Actor.itemIds, itemCursor, true);

					menuEntries[43].setVisible(true);
					menuEntries[43].setPosition(0, 0);

					shopMessage = 8;
					showMessage(GameResources.getText(20, 7), 160);
					return;
				}
			}

			else if (answerKeys[keyPos] == 14)
			{
				shopMessage = (buying ? 1 : 3);
				showMessage(GameResources.getText(20, (buying ? 0 : 1)), 160);

				shopStep = 1;
				showPrompt(56, 55);

				return;
			}
		}

		else if (shopStep == 3)
		{
			returnToShopList();
			return;
		}

		else if (shopStep == 4)
		{
			closeShop();
			return;
		}
	}

	/**
	 * This returns to the list prompt. When selling with an empty bag, it falls back
	 * to state 0 (shopStep) and its 15/16 keys.
	 */
	private void returnToShopList()
	{
		shopStep = 1;
		showPrompt(56, 55);

		if (buying)
		{
			// A failed recruit (text code 5) shows scene 3 before the list comes back.
			if (shopMessage == 5)
			{
				GameCanvas.openScene(3);
			}

			shopMessage = 1;
			showMessage(GameResources.getText(20, 0), 160);

			return;
		}

		shopMessage = 3;
		showMessage(GameResources.getText(20, 1), 160);

		// nothing left to sell
		if (Actor.countItems(0, 0) == 0)
		{
			shopMessage = 0;
			messageVisible = false;
			shopStep = 0;
			buying = true;

			answerKeys[0] = 15;
			answerKeys[1] = 16;

			updateChoiceButtons(answerKeys, confirmCount);
			GameResources.nodes[43].setVisible(false);
		}
	}

	// leaves the shop
	private void closeShop()
	{
		clearDialogue();
		// When shopKind == 2, the unit's action is not ended and control goes straight back to mode
		// 0.
		if (shopKind != 2)
		{
			selectedUnit.endAction();
			advanceTurn();
			return;
		}

		inMenuMode = false;
		setScreenState(0);
	}

	// item list
	private void handleItemList()
	{
		byte itemId = Actor.itemIds[listItems[entryCursor]];
		if (confirmMode)
		{
			if (messageVisible && dialogVisible)
			{
				showPrompt(56, 55);
				boolean removed = false;

				if (answerKeys[keyPos] == 13)
				{
					Actor.removeItemSlot(listItems[entryCursor]);
					removed = true;
				}

				else
				{
					confirmMode = false;
				}

				if (removed)
				{
					minRow = Actor.findItemSlot(0, 0);
					listLimit = Actor.countItemsBelow(0, 0);
					// Once the bag is empty, the first item index equals the item count, and the list is
					// closed instead of being rebuilt.
					if (minRow == listLimit)
					{
						inMenuMode = false;
						setScreenState(0);
					}

					else
					{
						listCount = 0;
						scanEntries(Actor.itemIds, listItems[4] - 5, true, 0, 0);

						// This keeps the cursor inside the rebuilt list after an entry was
						// removed.
						if (entryCursor >= listCount)
						{
							entryCursor = listCount - 1;
						}

						updateRowButtons(listItems, listCount);
					}

					// Inside the reward flow, dropping an item also clears the action entry and
					// takes the pending reward.
					if (rewardStep == 3)
					{
						mapActions[actionBase] = 0;

						Actor.refundItem(rewardValue);
						finishAction();
					}
				}

				confirmMode = false;
				messageVisible = false;
				dialogVisible = false;

				GameResources.nodes[15].setVisible(true);
				GameResources.nodes[31].setVisible(true);
				return;
			}

			GameResources.nodes[15].setVisible(false);
			showMessage(GameResources.getText(0, 63), 132);

			setPosition(84, 156);
			return;
		}

		if (itemId == -1)
		{
			return;
		}

		// The first press on an entry only locks the list and offers key 12. Using the item takes
		// two more passes: one shows the prompt and one handles the answer.
		showPrompt(-1, 55);
		confirmMode = true;
		GameResources.nodes[31].setVisible(false);

		confirmCount = 1;
		answerKeys[0] = 12;
		answerKeys[1] = -1;

		updateChoiceButtons(answerKeys, confirmCount);
		keyPos = 0;
	}

	// uses the picked item; an item whose count drops to zero is taken away
	private void useSelectedItem()
	{
		selectedUnit.useBagItem(listItems[entryCursor]);

		if (Actor.itemCounts[listItems[entryCursor]] == 0)
		{
			Actor.removeItemSlot(listItems[entryCursor]);
		}

		setScreenState(0);
		inMenuMode = false;
	}

    private void selectHealTarget() {
        byte n = rangeRadius;

        byte[] ringFlags = new byte[n];
        byte[][] unitGrid = new byte[n * 2 + 1][n * 2 + 1];
        int i;
        for (i = 0; i < n; ++i) {
            // (1 << i & 2) holds only for i == 1, so only ring 1 is marked; this matches the mask
            // 2 passed to markReachableTargets.
            if ((1 << i & 2) != 0) {
                ringFlags[i] = 2;
            }
        }

        applyRings(markGrid, n, n, n, ringFlags);
        // The scans below write one entry per damaged unit found, so that count must not exceed
        // the size markReachableTargets returns.
        candidates = new byte[markReachableTargets(selectedUnit, unitGrid, n, 0, 2)];
        // Together the four loops visit every cell within distance n of the centre exactly once.
        // They never visit the centre itself, so the acting unit is not collected.
        int last = -1;
        int r;
        int c;
        // Scan the diamond around the unit one quadrant at a time, collecting damaged units.
        for (r = 0; r < n; ++r) {
            for (c = -(n - r); c < 0; ++c) {
                byte unitId;
                if ((unitId = unitGrid[n + c][n + r]) > 0) {
                    // Grid cells hold sideRelations[side] * 49 + unit index (see handleActionMenu),
                    // so mod 49 gives the index back: code 52 becomes (52 + 49) % 49 = 3.
                    unitId = (byte)((unitId + 48 + 1) % 49);
                    if (units[unitId].hp < units[unitId].maxHp) {
                        candidates[++last] = unitId;
                    }
                }
            }
        }

        for (r = 0; r < n; ++r) {
            for (c = n - r; c > 0; --c) {
                byte unitId;
                if ((unitId = unitGrid[n + r][n + c]) > 0) {
                    unitId = (byte)((unitId + 48 + 1) % 49);
                    if (units[unitId].hp < units[unitId].maxHp) {
                        candidates[++last] = unitId;
                    }
                }
            }
        }

        for (r = 0; r > -n; --r) {
            for (c = n + r; c > 0; --c) {
                byte unitId;
                if ((unitId = unitGrid[n + c][n + r]) > 0) {
                    unitId = (byte)((unitId + 48 + 1) % 49);
                    if (units[unitId].hp < units[unitId].maxHp) {
                        candidates[++last] = unitId;
                    }
                }
            }
        }

        for (r = 0; r > -n; --r) {
            for (c = -(n + r); c < 0; ++c) {
                byte unitId;
                if ((unitId = unitGrid[n + r][n + c]) > 0) {
                    unitId = (byte)((unitId + 48 + 1) % 49);
                    if (units[unitId].hp < units[unitId].maxHp) {
                        candidates[++last] = unitId;
                    }
                }
            }
        }

        candidateCount = last + 1;
        candidateIndex = Draw.randomInt(candidateCount);
        r = candidates[candidateIndex];
        setCameraCenter(units[r].posX, units[r].posY);
        setScreenState(8);
    }

    private void equipSelectedItem() {
        selectedUnit.equipFromBag(listItems[entryCursor]);
        buildMenu(true);
        canAttack = true;
        setScreenState(2);
    }

    private void selectAttackTarget() {
        byte weaponId = selectedUnit.equippedItem;
        short rangeMask = Actor.itemTable[weaponId][11];

        byte radius;
        byte[] ringFlags = new byte[radius = rangeRadius];

        // unitGrid covers offsets -radius..radius on both axes, with the unit at
        // [radius][radius].
        byte[][] unitGrid = new byte[radius * 2 + 1][radius * 2 + 1];

        for(int i = 0; i < radius; ++i) {
            if ((rangeMask & 1 << i) != 0) {
                ringFlags[i] = 2;
            }
        }

        applyRings(markGrid, radius, radius, radius, ringFlags);
        int targetCount = markReachableTargets(selectedUnit, unitGrid, radius, 1, rangeMask);
        candidates = new byte[targetCount];
        // The cursor is drawn from the size markReachableTargets returned, before the scan. It lands on
        // a filled entry only when that size equals the number of negative cells found.
        candidateIndex = Draw.randomInt(targetCount);
        int last = -1;

        byte unitId;
        int z;
        // Negative cells mark units that can be targeted; collect them quadrant by quadrant.
        for(z = 0; z < radius; ++z) {
            for(int x = -(radius - z); x < 0; ++x) {
                byte cell;
                if ((cell = unitGrid[radius + x][radius + z]) < 0) {
                    ++last;
                    // Negative cells hold unit index minus 49, so 49 + cell recovers the index:
                    // -46 becomes 3.
                    candidates[last] = (byte)(49 + cell);
                }
            }
        }

        for(z = 0; z < radius; ++z) {
            for(int x = radius - z; x > 0; --x) {
                byte cell;
                if ((cell = unitGrid[radius + z][radius + x]) < 0) {
                    ++last;
                    candidates[last] = (byte)(49 + cell);
                }
            }
        }

        for(z = 0; z > -radius; --z) {
            for(int x = radius + z; x > 0; --x) {
                byte cell;
                if ((cell = unitGrid[radius + x][radius + z]) < 0) {
                    ++last;
                    candidates[last] = (byte)(49 + cell);
                }
            }
        }

        for(z = 0; z > -radius; --z) {
            for(int x = -(radius + z); x < 0; ++x) {
                byte cell;
                if ((cell = unitGrid[radius + z][radius + x]) < 0) {
                    ++last;
                    candidates[last] = (byte)(49 + cell);
                }
            }
        }

        unitId = candidates[candidateIndex];
        candidateCount = last + 1;
        setCameraCenter(units[unitId].posX, units[unitId].posY);
        selectedUnit.prepareCombat(units[unitId], tileMap);
        updateCombatButtons();
        setScreenState(6);
    }

    private void handleSystemMenu() {
        switch(selectedItem) {
            case 0:
                openShop();
                return;
            case 1:
                GameResources.nodes[62].setVisible(false);
                keyPos = 0;
                setScreenState(26);
                break;
            case 2:
                entryCursor = 0;
                listCount = 3;
                setScreenState(17);
                break;
            case 3:
                GameResources.loadTexts(24);
                setScreenState(27);
                break;
            case 4:
                // Two-pass confirm: the first call shows the prompt and choices, and the next
                // call, with the flags set, acts on the chosen key.
                if (messageVisible && (dialogVisible || enterPending)) {
                    // Answer key 13 takes the proceed branch. Any other key re-enables button 0
                    // and closes the dialog.
                    if (answerKeys[keyPos] == 13) {
                        // Accepting twice saves. The first accept opens a second prompt and sets
                        // enterPending. The next accept writes the state and leaves menu mode, and
                        // enterPending toggles back to false.
                        if (enterPending) {
                            writeState();
                            setScreenState(0);
                            inMenuMode = false;
                            messageVisible = false;
                            dialogVisible = false;
                        } else {
                            dialogVisible = false;
                            showMessage(GameResources.getText(0, 74), 160);
                            showPrompt(54, -1);
                        }

                        enterPending = !enterPending;
                    } else {
                        GameResources.nodes[0].setVisible(true);
                        messageVisible = false;
                        dialogVisible = false;
                    }

                    return;
                }

                GameResources.nodes[0].setVisible(false);
                showMessage(GameResources.getText(0, 64), 132);
                setPosition(84, 156);
                break;
            case 5:
                if (messageVisible && dialogVisible) {
                    if (answerKeys[keyPos] == 13) {
                        retryLevel();
                    } else {
                        GameResources.nodes[0].setVisible(true);
                    }

                    messageVisible = false;
                    dialogVisible = false;
                } else {
                    GameResources.nodes[0].setVisible(false);
                    showMessage(GameResources.getText(0, 59), 132);
                    setPosition(84, 156);
                }
                break;
            case 6:
                if (messageVisible && dialogVisible) {
                    if (answerKeys[keyPos] == 13) {
                        exitToMenu();
                    } else {
                        GameResources.nodes[0].setVisible(true);
                    }

                    messageVisible = false;
                    dialogVisible = false;
                } else {
                    GameResources.nodes[0].setVisible(false);
                    showMessage(GameResources.getText(0, 61), 132);
                    setPosition(84, 156);
                }
        }

    }

    private void moveListCursor(int key) {
        // Keys 4 and 3 step the topic through 0..lastTopic with wrap-around (16 entries at the
        // default 15) and reset scrolling. Keys 1 and 2 scroll by pageHeight, and scrolledPages
        // counts the steps scrolled.
        if (key == 4) {
            ++topicIndex;
            if (topicIndex == lastTopic + 1) {
                topicIndex = 0;
            }
            helpTextY = 75;
            scrolledPages = 0;
        }

        if (key == 3) {
            --topicIndex;
            if (topicIndex == -1) {
                topicIndex = lastTopic;
            }
            helpTextY = 75;
            scrolledPages = 0;
        }

        // Scrolling back stops once scrolledPages returns to 0.
        if (key == 1 && scrolledPages > 0) {
            helpTextY += pageHeight;
            --scrolledPages;
        }

        if (key == 2 && helpTextBottom - pageHeight > 75) {
            helpTextY -= pageHeight;
            ++scrolledPages;
        }

    }

    /**
     * Record 0 is a header with one byte per slot: offset 5 holds the next level and offset 3 a
     * state byte (1 here, 2 after writeState). The slot's own data lives in record 1 +
     * GameCanvas.saveSlot.
     */
    public static void saveProgress(byte nextLevel) {
        SaveStorage.setByteAt(0, 5, GameCanvas.saveSlot, nextLevel);
        SaveStorage.setByteAt(0, 3, GameCanvas.saveSlot, (byte)1);
        int recordSlot = 1 + GameCanvas.saveSlot;
        int slotIndex = 0;

        int unitIndex;
        Actor u;
        // Index 0 is skipped. Only side 0 units are saved, with their rowIndex values packed from
        // position 0 at offset 17 in loop order.
        for(unitIndex = 1; unitIndex < actorCount; ++unitIndex) {
            if ((u = units[unitIndex]).side == Actor.TYPE_PLAYER) {
                SaveStorage.setByteAt(recordSlot, 17, slotIndex++, u.rowIndex);
                writeRoleSummary(recordSlot, u);
            }
        }

        // Items and counts take 100 bytes each. Money is an int at 412, just past the last role
        // table (197 + 15).
        SaveStorage.writeBytes(recordSlot, 212, Actor.itemIds, 0, 100);
        SaveStorage.writeBytes(recordSlot, 312, Actor.itemCounts, 0, 100);
        SaveStorage.setInt(recordSlot, 412, Actor.totalGold);
        SaveStorage.saveSave(recordSlot, true);
    }

    /**
     * Per-role tables sit 15 bytes apart (32, 47, ... 197), so roleId must be 0..14. The flag
     * table at offset 2 marks the roles already written.
     */
    private static void writeRoleSummary(int recordSlot, Actor u) {
        byte roleId = u.rowIndex;
        boolean recorded;
        if (!(recorded = SaveStorage.getFlagAt(recordSlot, 2, roleId))) {
            SaveStorage.setFlagAt(recordSlot, 2, roleId, true);
        }

        // Once a role is recorded, state 5 units no longer overwrite its stats. equippedItem and
        // itemUses are always rewritten.
        if (!recorded || u.state != Actor.STATE_DEAD) {
            SaveStorage.setByteAt(recordSlot, 32, roleId, u.level);
            SaveStorage.setByteAt(recordSlot, 47, roleId, u.maxHp);
            SaveStorage.setByteAt(recordSlot, 62, roleId, u.strength);
            SaveStorage.setByteAt(recordSlot, 77, roleId, u.dexterity);
            SaveStorage.setByteAt(recordSlot, 92, roleId, u.speed);
            SaveStorage.setByteAt(recordSlot, 107, roleId, u.luck);
            SaveStorage.setByteAt(recordSlot, 122, roleId, u.defence);
            SaveStorage.setByteAt(recordSlot, 137, roleId, u.resistance);
            SaveStorage.setByteAt(recordSlot, 152, roleId, u.bonus);
            SaveStorage.setByteAt(recordSlot, 167, roleId, (byte)u.experience);
        }

        SaveStorage.setByteAt(recordSlot, 182, roleId, u.equippedItem);
        SaveStorage.setByteAt(recordSlot, 197, roleId, u.itemUses);
    }

    /**
     * Reads the tables writeRoleSummary writes, so the two sets of offsets must stay in step. hp
     * is set to maxHp, so a loaded role starts at full health.
     */
    public static void readRoleSummary(int recordSlot, Actor u, int roleSlot) {
        int roleId = roleSlot;
        u.rowIndex = (byte)roleSlot;
        u.level = SaveStorage.getByteAt(recordSlot, 32, roleId);
        u.maxHp = u.hp = SaveStorage.getByteAt(recordSlot, 47, roleId);
        u.strength = SaveStorage.getByteAt(recordSlot, 62, roleId);
        u.dexterity = SaveStorage.getByteAt(recordSlot, 77, roleId);
        u.speed = SaveStorage.getByteAt(recordSlot, 92, roleId);
        u.luck = SaveStorage.getByteAt(recordSlot, 107, roleId);
        u.defence = SaveStorage.getByteAt(recordSlot, 122, roleId);
        u.resistance = SaveStorage.getByteAt(recordSlot, 137, roleId);
        u.bonus = SaveStorage.getByteAt(recordSlot, 152, roleId);
        u.experience = SaveStorage.getByteAt(recordSlot, 167, roleId);
        u.equippedItem = SaveStorage.getByteAt(recordSlot, 182, roleId);
        u.itemUses = SaveStorage.getByteAt(recordSlot, 197, roleId);
    }

    /**
     * Mid-level save writes header state byte 2. The per-unit tables are 48 bytes apart from 418,
     * so unit index must be 0..47. loadState and loadGame read the same offsets.
     */
    private void writeState() {
        int recordSlot = 1 + GameCanvas.saveSlot;
        SaveStorage.setByteAt(0, 3, GameCanvas.saveSlot, (byte) 2);

        for(int i = 1; i < actorCount; ++i) {
            writeUnit(recordSlot, units[i]);
        }

        SaveStorage.writeBytes(recordSlot, 2098, Actor.itemIds, 0, 100);
        SaveStorage.writeBytes(recordSlot, 2198, Actor.itemCounts, 0, 100);
        SaveStorage.setInt(recordSlot, 2298, Actor.totalGold);
        // Camera and cursor are stored as shorts, so their values must fit in 16 bits.
        SaveStorage.setShort(recordSlot, 2302, (short)viewX);
        SaveStorage.setShort(recordSlot, 2304, (short)viewY);
        SaveStorage.setShort(recordSlot, 2306, (short)cursorX);
        SaveStorage.setShort(recordSlot, 2308, (short)cursorY);
        // Registers are copied from index 1 into 64 bytes (2310..2373), so registerLimit must be
        // at most 64.
        SaveStorage.writeBytes(recordSlot, 2310, CommandInterpreter.registers, 1, CommandInterpreter.registerLimit);
        // The 64-bit mask is split into a high int and a low int. loadGame masks the low half
        // with 0xFFFFFFFFL so its sign does not spill into the high bits.
        SaveStorage.setInt(recordSlot, 2374, (int)(CommandInterpreter.bitFlags >> 32));
        SaveStorage.setInt(recordSlot, 2378, (int)(CommandInterpreter.bitFlags & -1L));
        SaveStorage.setByte(recordSlot, 2382, (byte)mapEvents.length);
        long triggeredBits = 0L;

        for(int i = 0; i < mapEvents.length; ++i) {
            // Event states fill 2384..2428, leaving room for 45 events. Bit i of triggeredBits is
            // event i.
            SaveStorage.setByteAt(recordSlot, 2384, i, mapEvents[i].kind);
            triggeredBits |= mapEvents[i].active ? 1L << i : 0L;
        }

        SaveStorage.setInt(recordSlot, 2429, (int)(triggeredBits >>> 32 & -1L));
        SaveStorage.setInt(recordSlot, 2433, (int)(triggeredBits & -1L));
        // The layout fits at most 10 rows: posX and posY take 10 shorts each, the flag bytes take
        // 10, and data take 5 shorts per row.
        SaveStorage.setByte(recordSlot, 2437, (byte)mapNodes.length);

        for(int i = 0; i < mapNodes.length; ++i) {
            SceneNode group = mapNodes[i];
            SaveStorage.setShortAt(recordSlot, 2438, i, group.posX);
            SaveStorage.setShortAt(recordSlot, 2458, i, group.posY);
            // Only bit 64 of the row flag byte is used, for visible.
            SaveStorage.setByteAt(recordSlot, 2478, i, (byte)(group.visible ? 64 : 0));
            if (group.data != null) {
                short[] values = group.data;

                for(int j = 0; j < values.length; ++j) {
                    // Params are indexed row * 5 + j, so each row keeps at most 5 values; row 2,
                    // value 3 is entry 13.
                    SaveStorage.setShortAt(recordSlot, 2488, i * 5 + j, values[j]);
                }
            }
        }

        SaveStorage.saveSave(recordSlot, true);
    }

    /**
     * Reads units, camera and cursor only; loadGame restores the rest. The selection becomes
     * the unit at scroll plus cursor, shifted by the map offset, or -1 if none stands there.
     */
    public final void loadState() {
        int recordSlot = 1 + GameCanvas.saveSlot;

        for(int i = 1; i < actorCount; ++i) {
            readUnit(recordSlot, units[i]);
        }

        viewX = SaveStorage.getShort(recordSlot, 2302);
        viewY = SaveStorage.getShort(recordSlot, 2304);
        cursorX = SaveStorage.getShort(recordSlot, 2306);
        cursorY = SaveStorage.getShort(recordSlot, 2308);
        Actor unit;
        if ((unit = Actor.findActorAt(viewX + cursorX, viewY + cursorY, tileMap != null ? tileMap.cellWidth : 0, tileMap != null ? tileMap.cellHeight : 0)) != null) {
            selectedIndex = unit.id;
        } else {
            selectedIndex = -1;
        }

    }

    /**
     * Reads the non-unit part of writeState's record. The counts stored at 2382 and 2437 are not
     * read, so mapEvents and mapNodes must have the same lengths as when saved.
     */
    public final void loadGame() {
        int recordSlot = 1 + GameCanvas.saveSlot;
        SaveStorage.readBytes(recordSlot, 2098, Actor.itemIds, 0, 100);
        SaveStorage.readBytes(recordSlot, 2198, Actor.itemCounts, 0, 100);
        Actor.totalGold = SaveStorage.getInt(recordSlot, 2298);
        viewX = SaveStorage.getShort(recordSlot, 2302);
        viewY = SaveStorage.getShort(recordSlot, 2304);
        cursorX = SaveStorage.getShort(recordSlot, 2306);
        cursorY = SaveStorage.getShort(recordSlot, 2308);
        SaveStorage.readBytes(recordSlot, 2310, CommandInterpreter.registers, 1, CommandInterpreter.registerLimit);
        CommandInterpreter.bitFlags = (long)SaveStorage.getInt(recordSlot, 2374) << 32;
        CommandInterpreter.bitFlags |= SaveStorage.getInt(recordSlot, 2378) & 0xFFFFFFFFL;
        long high = ((long)SaveStorage.getInt(recordSlot, 2429) & 0xFFFFFFFFL) << 32;
        long triggeredBits = high | SaveStorage.getInt(recordSlot, 2433) & 0xFFFFFFFFL;

        int u;
        for(u = 0; u < mapEvents.length; ++u) {
            mapEvents[u].kind = SaveStorage.getByteAt(recordSlot, 2384, u);
            mapEvents[u].active = (triggeredBits & 1L << u) != 0L;
        }

        for(u = 0; u < mapNodes.length; ++u) {
            SceneNode group = mapNodes[u];
            group.posX = SaveStorage.getShortAt(recordSlot, 2438, u);
            group.posY = SaveStorage.getShortAt(recordSlot, 2458, u);
            group.visible = (SaveStorage.getByteAt(recordSlot, 2478, u) & 64) != 0;
            if (group.data != null) {
                short[] values = group.data;

                for(int i = 0; i < values.length; ++i) {
                    values[i] = SaveStorage.getShortAt(recordSlot, 2488, u * 5 + i);
                }
            }
        }

    }

    private static void writeUnit(int recordSlot, Actor u) {
        byte unitIndex = u.id;
        SaveStorage.setByteAt(recordSlot, 418, unitIndex, u.id);
        SaveStorage.setByteAt(recordSlot, 466, unitIndex, u.rowIndex);
        SaveStorage.setByteAt(recordSlot, 514, unitIndex, u.side);
        SaveStorage.setByteAt(recordSlot, 562, unitIndex, u.classId);
        SaveStorage.setByteAt(recordSlot, 610, unitIndex, u.level);
        SaveStorage.setByteAt(recordSlot, 658, unitIndex, u.hp);
        SaveStorage.setByteAt(recordSlot, 706, unitIndex, u.maxHp);
        SaveStorage.setByteAt(recordSlot, 754, unitIndex, u.strength);
        SaveStorage.setByteAt(recordSlot, 802, unitIndex, u.dexterity);
        SaveStorage.setByteAt(recordSlot, 850, unitIndex, u.speed);
        SaveStorage.setByteAt(recordSlot, 898, unitIndex, u.luck);
        SaveStorage.setByteAt(recordSlot, 946, unitIndex, u.defence);
        SaveStorage.setByteAt(recordSlot, 994, unitIndex, u.resistance);
        SaveStorage.setByteAt(recordSlot, 1042, unitIndex, u.bonus);
        SaveStorage.setByteAt(recordSlot, 1090, unitIndex, (byte)u.experience);
        SaveStorage.setByteAt(recordSlot, 1186, unitIndex, u.equippedItem);
        SaveStorage.setByteAt(recordSlot, 1234, unitIndex, u.itemUses);
        SaveStorage.setByteAt(recordSlot, 1282, unitIndex, u.battleSpriteId);
        SaveStorage.setByteAt(recordSlot, 1330, unitIndex, u.portraitIndex);
        SaveStorage.setByteAt(recordSlot, 1378, unitIndex, u.nameIndex);
        SaveStorage.setByteAt(recordSlot, 1426, unitIndex, u.defeatLine);
        SaveStorage.setByteAt(recordSlot, 1474, unitIndex, u.animId);
        SaveStorage.setByteAt(recordSlot, 1522, unitIndex, u.targetBias);
        SaveStorage.setByteAt(recordSlot, 1570, unitIndex, u.hitMode);
        SaveStorage.setByteAt(recordSlot, 1762, unitIndex, (byte)u.state);
        SaveStorage.setByteAt(recordSlot, 1810, unitIndex, (byte)u.commandPhase);
        SaveStorage.setByteAt(recordSlot, 1858, unitIndex, (byte)u.aiType);
        SaveStorage.setShortAt(recordSlot, 1906, unitIndex, (short)u.posX);
        SaveStorage.setShortAt(recordSlot, 2002, unitIndex, (short)u.posY);
    }

    private static void readUnit(int recordSlot, Actor u) {
        // The save slot comes from the unit's current index, so units must keep the same indices
        // between save and load.
        byte slot = u.id;
        u.id = SaveStorage.getByteAt(recordSlot, 418, slot);
        u.rowIndex = SaveStorage.getByteAt(recordSlot, 466, slot);
        // loadRow runs first so the saved values read below overwrite the role defaults.
        u.loadRow(u.rowIndex, false);
        // The saved side is only compared, never stored. When it differs from the side loadRow
        // gave, joinPlayerSide is applied with animId.
        byte savedSide = SaveStorage.getByteAt(recordSlot, 514, slot);
        u.classId = SaveStorage.getByteAt(recordSlot, 562, slot);
        u.level = SaveStorage.getByteAt(recordSlot, 610, slot);
        u.hp = SaveStorage.getByteAt(recordSlot, 658, slot);
        u.maxHp = SaveStorage.getByteAt(recordSlot, 706, slot);
        u.strength = SaveStorage.getByteAt(recordSlot, 754, slot);
        u.dexterity = SaveStorage.getByteAt(recordSlot, 802, slot);
        u.speed = SaveStorage.getByteAt(recordSlot, 850, slot);
        u.luck = SaveStorage.getByteAt(recordSlot, 898, slot);
        u.defence = SaveStorage.getByteAt(recordSlot, 946, slot);
        u.resistance = SaveStorage.getByteAt(recordSlot, 994, slot);
        u.bonus = SaveStorage.getByteAt(recordSlot, 1042, slot);
        u.experience = SaveStorage.getByteAt(recordSlot, 1090, slot);
        u.equippedItem = SaveStorage.getByteAt(recordSlot, 1186, slot);
        u.itemUses = SaveStorage.getByteAt(recordSlot, 1234, slot);
        u.battleSpriteId = SaveStorage.getByteAt(recordSlot, 1282, slot);
        u.portraitIndex = SaveStorage.getByteAt(recordSlot, 1330, slot);
        u.nameIndex = SaveStorage.getByteAt(recordSlot, 1378, slot);
        u.defeatLine = SaveStorage.getByteAt(recordSlot, 1426, slot);
        u.animId = SaveStorage.getByteAt(recordSlot, 1474, slot);
        if (savedSide != u.side) {
            u.joinPlayerSide(u.animId);
        }

        u.targetBias = SaveStorage.getByteAt(recordSlot, 1522, slot);
        u.hitMode = SaveStorage.getByteAt(recordSlot, 1570, slot);
        u.state = SaveStorage.getByteAt(recordSlot, 1762, slot);
        u.commandPhase = SaveStorage.getByteAt(recordSlot, 1810, slot);
        u.aiType = SaveStorage.getByteAt(recordSlot, 1858, slot);
        u.posX = SaveStorage.getShortAt(recordSlot, 1906, slot);
        u.posY = SaveStorage.getShortAt(recordSlot, 2002, slot);
        if (u.rowIndex != -1) {
            u.setAnimId(u.animId);
        }

        Actor.removeDisplay(u);
        // State 5 units stay off the field with deathTimer 13. State 2 units are placed and then
        // get endAction.
        if (u.state != Actor.STATE_DEAD) {
            Actor.insertDisplay(u);
            if (u.state == Actor.STATE_DONE) {
                u.endAction();
                return;
            }
        } else {
            u.deathTimer = 13;
        }

    }

    private void handleActionMenu() {
        switch(selectedItem) {
            case 0: {
                byte[][] around = new byte[3][3];
                // Up to four matching actions fit here. candidateIndex stays 0, so the first match
                // in mapActions order is used.
                candidates = new byte[4];
                candidateCount = 0;
                candidateIndex = 0;
                // Radius 1 fills a 3x3 grid centred at [1][1].
                markReachableTargets(selectedUnit, around, 1, 0, -1);

                // Collect the type-5 actions whose unit stands right next to the current one.
                for(int i = 0; i < mapActionCount; ++i) {
                    int base = i * 4;
                    if (mapActions[base + 0] == 5) {
                        int target = mapActions[base + 1];
                        // This is the same code the grid holds: sideRelations[side] * 49 + index.
                        int code = sideRelations[units[target].side] * 49 + target;
                        // Only the four orthogonal neighbours count; diagonals do not.
                        if (around[0][1] == code || around[2][1] == code || around[1][0] == code || around[1][2] == code) {
                            candidates[candidateCount++] = (byte) i;
                        }
                    }
                }

                actionBase = candidates[candidateIndex] * 4;
                int unitId = mapActions[actionBase + 1];
                setCameraCenter(units[unitId].posX, units[unitId].posY);
                setScreenState(12);
                break;
            }
            case 1:
                selectHealTarget();
                break;
            case 2:
                setScreenState(14);
                runEvent(mapEvents[mapActions[actionBase + 3]].index);
                // Setting the type to 0 marks the action as used, so it is not matched again.
                mapActions[actionBase] = 0;
                break;
            case 3:
                setScreenState(14);
                runEvent(mapEvents[mapActions[actionBase + 3]].index);
                mapActions[actionBase] = 0;
                break;
            case 4:
            case 5:
                // The map shop ends the unit's action when it is left (closeShop).
                openShop();
                break;
            case 6:
                selectAttackTarget();
                break;
            case 7: {
                confirmMode = false;
                entryCursor = 0;
                listCount = 0;
                selectedUnit.scheduleItemRemoval();
                short roleMask = Actor.unitTable[selectedUnit.rowIndex][13];
                int category;
                // Lowest set bit of the role mask selects the category.
                for(category = 0; category < 11 && (roleMask & 1 << category) == 0; ++category) {
                }

                // If the role mask has no bit set, the loop above ends with category 11.
                minRow = Actor.findItemSlot(1, category);
                listLimit = Actor.countItemsBelow(1, category);
                scanEntries(Actor.itemIds, minRow, true, 1, category);
                updateSlotButtons(listItems, listCount);
                byte itemId = Actor.itemIds[listItems[entryCursor]];
                short rangeMask = Actor.itemTable[itemId][11];
                int size = 0;

                // size is the position of the highest set bit plus one. Mask 0b101 gives size 3
                // and ringFlags {2, 0, 2}. A negative mask sign-extends, so it counts 32.
                for(int bits = rangeMask; bits != 0; bits >>>= 1) {
                    ++size;
                }

                // selectAttackTarget later reuses this rangeRadius as its grid radius.
                rangeRadius = (byte)size;
                byte[] ringFlags = new byte[size];

                for(int i = 0; i < size; ++i) {
                    if ((rangeMask & 1 << i) != 0) {
                        ringFlags[i] = 2;
                    }
                }

                fillRangeMap(size, ringFlags, size);
                setScreenState(5);
                break;
            }
            case 8:
                confirmMode = false;
                entryCursor = 0;
                listCount = 0;
                minRow = Actor.findItemSlot(1, 8);
                listLimit = Actor.countItemsBelow(1, 8);
                scanEntries(Actor.itemIds, minRow, true, 1, 8);
                updateSlotButtons(listItems, listCount);
                setScreenState(9);
                break;
            case 9:
                finishAction();
                break;
            default:
                return;
        }

    }

   /**
    * Collects up to five indices into listItems, walking forward or backward from start clamped
    * into the array. A -1 entry or either end stops the walk. Mode 0 matches every other entry,
    * mode 1 only entries whose unitInfo type equals matchValue, and any other mode matches
    * nothing. An empty array yields nothing.
    */
   private void scanEntries(byte[] entries, int start, boolean forward, int matchMode, int matchValue) {
      int found = this.listCount;
      int pos = start;
      if(pos < 0) {
         pos = 0;
      }

      if(pos >= entries.length) {
         pos = entries.length - 1;
      }

      short[][] itemTable = Actor.itemTable;

      while(found < 5) {
         int ok = 0;

         while(ok == 0 && pos < entries.length && pos >= 0 && entries[pos] != -1) {
            if(matchMode == 0) {
               ok = entries[pos] != -1?1:0;
            } else if(matchMode == 1) {
               ok = itemTable[entries[pos]][0] == matchValue?1:0;
            }

            if(ok == 0) {
               if(forward) {
                  ++pos;
               } else {
                  --pos;
               }
            }
         }

         if(ok == 0) {
            break;
         }

         this.listItems[found] = pos;
         ++found;
         if(forward) {
            ++pos;
         } else {
            --pos;
         }
      }

      // entries collected backwards are put back into ascending order
      if(!forward) {
         for(int k = 0; k < found / 2; ++k) {
            int swap = this.listItems[k];
            this.listItems[k] = this.listItems[found - 1 - k];
            this.listItems[found - 1 - k] = swap;
         }
      }

      this.listCount += found;
   }

   private void openShop() {
      shopStep = 0;
      buying = true;
      this.confirmCount = 2;
      this.answerKeys[0] = 15;
      this.answerKeys[1] = 16;
      this.updateChoiceButtons(this.answerKeys, this.confirmCount);
      this.keyPos = 0;
      this.updateEntryButtons(this.answerKeys, this.confirmCount, false);
      shopMessage = 0;
      messageVisible = false;
      clearDialogue();
      // The menu choice picks the shop's item table. Values other than 4, 5 and 0 keep the table
      // already active.
      if(this.selectedItem == 4) {
         shopKind = 0;
         shopItems = shopItemsA;
      } else if(this.selectedItem == 5) {
         shopKind = 1;
         shopItems = shopItemsB;
      } else if(this.selectedItem == 0) {
         shopKind = 2;
         shopItems = shopItemsC;
      }

      scrollDisabled = false;
      this.setScreenState(13);
   }

   private void finishAction() {
      this.selectedUnit.endAction();
      this.advanceTurn();
   }

   /**
    * Acts only while the current unit's side is 0. The walk starts after it, wraps from the end
    * of the chain to Actor.playerHead and skips states 2 and 5. Getting back to the starting unit means no
    * one is left, and the sequence ends.
    */
   public final void advanceTurn() {
      if(this.selectedUnit != null && this.selectedUnit.side == Actor.TYPE_PLAYER) {
         Actor start = this.selectedUnit;
         Actor next = this.selectedUnit.nextInList;
         Actor walker = next;
         if(next == null) {
            walker = Actor.playerHead;
         }

         // start was captured above, so clearing selectedUnit here does not stop the walk.
         if(commanding && this.selectedUnit != null) {
            this.selectedUnit = null;
            inMenuMode = false;
            commanding = false;
            this.setScreenState(0);
         }

         // walk the unit ring to the next unit that can still act
         while(walker != start) {
            if(walker.state != Actor.STATE_DONE && walker.state != Actor.STATE_DEAD) {
               setCameraCenter(walker.posX, walker.posY);
               this.selectedIndex = walker.id;
               this.unitCardX = -74;
               break;
            }

            if((walker = walker.nextInList) == null) {
               walker = Actor.playerHead;
            }
         }

         if(walker == start) {
            this.finishSequence();
         } else {
            GameCanvas.enableInput(true);
         }
      }
   }

   private void deselect() {
      this.clearSelection();
   }

   // drops the selected unit and its card
   private void clearSelection() {
      this.selectedIndex = -1;
      this.selectedUnit = null;
      commanding = false;
   }

   private void selectUnitAt() {
      Actor found;
      // Picking uses map coordinates (scroll plus cursor). Without a tile map the tile size is
      // passed as 0.
      if((found = Actor.findActorAt(viewX + cursorX, viewY + cursorY, this.tileMap != null?this.tileMap.cellWidth:0, this.tileMap != null?this.tileMap.cellHeight:0)) != null) {
         this.selectedUnit = found;
         if(found.side == Actor.TYPE_PLAYER) {
            // A state-2 unit that can still act opens the map menu instead, unless stageWon is set.
            // Other acting units enter mode 1, and spent ones enter mode 4.
            if(found.state == Actor.STATE_DONE && !stageWon) {
               this.selectedUnit = null;
               commanding = false;
               inMenuMode = true;
               this.resetMapMenu();
               this.setScreenState(21);
            } else {
               found.setWaitAnim();
               commanding = true;
               this.setScreenState(1);
            }
         } else {
            commanding = false;
            this.setScreenState(4);
         }

         if(this.state != 21) {
            this.computeReach(found);
            this.anchorX = found.posX;
            this.anchorY = found.posY;
            this.canAttack = this.reachStats[1] != 0;
            // Attack takes precedence, so use is offered only when the unit cannot attack.
            this.canUse = !this.canAttack && this.reachStats[2] != 0;
            // One history entry per step plus the start cell; the array is reused when it is large
            // enough.
            if(this.moveDirs == null || this.moveDirs.length < this.reachStats[0] + 1) {
               this.moveDirs = new int[this.reachStats[0] + 1];
            }

            this.pathLength = 0;
            this.routeBlocked = false;
         }
      } else {
         inMenuMode = true;
         this.resetMapMenu();
         this.setScreenState(21);
      }
   }

   private void resetMapMenu() {
      this.menuItems[0] = 10;
      this.menuItems[1] = 11;
      this.menuItems[2] = 12;
      this.menuItems[3] = 13;
      this.menuItems[4] = -1;
      this.menuItems[5] = -1;
      this.menuItems[6] = -1;
      this.menuItems[7] = -1;
      this.menuItems[8] = -1;
      this.menuItems[9] = -1;
      this.selectedItem = 0;
      SceneNode[] controls = GameResources.nodes;
      controls[90].setVisible(true);
      // selectedItem was just set to 0, so the cursor control goes to the top row.
      controls[91].setPosition(0, this.selectedItem * 24);
   }

   public final void setDefaultChoices() {
      this.menuItems[0] = 10;
      this.menuItems[1] = 11;
      this.menuItems[2] = 12;
      this.menuItems[3] = 13;
      this.menuItems[4] = 14;
      this.menuItems[5] = 15;
      this.menuItems[6] = 16;
      this.menuItems[7] = -1;
      this.menuItems[8] = -1;
      this.menuItems[9] = -1;
      this.selectedItem = 0;
      SceneNode[] controls;
      (controls = GameResources.nodes)[0].setVisible(true);
      controls[1].setPosition(0, this.selectedItem * 24);
   }

   private void buildMenu(boolean refresh) {

      for(int i = 0; i < this.menuItems.length; ++i) {
         this.menuItems[i] = -1;
      }

      if(refresh) {
         this.computeReach(this.selectedUnit);
      }

      byte bits = this.rangeRadius;
      int attackMask = this.reachStats[1];
      int healMask = this.reachStats[2];
      // A unit with no reach still needs a 1x1 grid, so bits is never 0.
      if(bits == 0) {
         bits = 1;
      }

      byte[] bitFlags = new byte[bits];
      int idx = 0;

      while(attackMask != 0 || healMask != 0) {
         if((attackMask & 1) != 0) {
            bitFlags[idx] |= 2;
         }

         if((healMask & 1) != 0) {
            bitFlags[idx] |= 4;
         }

         ++idx;
         attackMask >>>= 1;
         healMask >>>= 1;
      }

      this.markGrid = new byte[2 * bits + 1][2 * bits + 1];
      byte[][] unitGrid = new byte[2 * bits + 1][2 * bits + 1];
      applyRings(this.markGrid, bits, bits, bits, bitFlags);
      int canHeal = Actor.classTable[this.selectedUnit.classId][17] == 1?1:0;
      int hasWeapon = this.selectedUnit.equippedItem != -1?1:0;
      int hasSpecialB = Actor.classTable[this.selectedUnit.classId][17] == 2?1:0;
      if(markReachableTargets(this.selectedUnit, unitGrid, bits, 0, -1) != 0) {
         search:
         for(int row = 0; row < 2 * bits + 1; ++row) {
            for(int col = 0; col < 2 * bits + 1; ++col) {
               if(unitGrid[row][col] < 0) {
                  if(hasWeapon != 0 && (-this.markGrid[row][col] & 2) != 0) {
                     this.menuItems[6] = 3;
                  }
               } else if(canHeal != 0 && unitGrid[row][col] > 0 && (-this.markGrid[row][col] & 4) != 0) {
                  int dist = Math.abs(bits - row) + Math.abs(bits - col);
                  int unitIndex;
                  // A unitGrid value holds a unit index plus a multiple of 49, so adding 49 and taking
                  // the remainder gives the index back. For example, 2*49+3 = 101 gives 150 % 49 =
                  // 3. The bit test passes only for dist 1, so healing needs a unit on an
                  // orthogonal neighbour.
                  if((2 & 1 << dist) != 0 && units[(unitIndex = (unitGrid[row][col] + 49) % 49)].hp < units[unitIndex].maxHp) {
                     this.menuItems[1] = 1;
                  }
               }

               // Once both the item slot and the heal slot are set, later cells cannot change the
               // menu.
               if(this.menuItems[6] != -1 && this.menuItems[1] != -1) {
                  break search;
               }
            }
         }
      }

      // each action in mapActions takes four ints: type, x or unit index, y, event index
      for(int k = 0; k < mapActionCount; ++k) {
         int base = k * 4;
         int eventIndex = mapActions[base + 3];
         // Types 1 to 4 need the unit's tile rectangle to overlap a 2x2 box at the entry's x and
         // y. Types 1, 2 and 5 also need an active event with an index from 1 to mapEvents.length -
         // 1. A later matching entry overwrites actionBase.
         if(mapActions[base] > 0 && mapActions[base] < 5 && Draw.rectsOverlap(this.selectedUnit.posX, this.selectedUnit.posY, this.tileMap.cellWidth - 1, this.tileMap.cellHeight - 1, mapActions[base + 1], mapActions[base + 2], 2, 2)) {
            switch(mapActions[base]) {
            case 1:
               if(eventIndex >= 1 && eventIndex < mapEvents.length && mapEvents[eventIndex].active) {
                  actionBase = base;
                  this.menuItems[3] = 3;
               }
               break;
            case 2:
               if(hasSpecialB != 0 && eventIndex >= 1 && eventIndex < mapEvents.length && mapEvents[eventIndex].active) {
                  actionBase = base;
                  this.menuItems[2] = 2;
               }
               break;
            case 3:
               this.menuItems[4] = 4;
               break;
            case 4:
               this.menuItems[5] = 5;
               break;
            default:
               break;
            }
         } else if(mapActions[base] == 5) {
            int unitIndex;
            // This builds the same encoding as unitGrid cells (relation times 49, plus unit index).
            // The entry counts only when that unit sits on one of the four cells next to the
            // centre.
            int target = sideRelations[units[unitIndex = mapActions[base + 1]].side] * 49 + unitIndex;
            if((unitGrid[bits - 1][bits] == target || unitGrid[bits + 1][bits] == target || unitGrid[bits][bits - 1] == target || unitGrid[bits][bits + 1] == target) && eventIndex >= 1 && eventIndex < mapEvents.length && mapEvents[eventIndex].active) {
               actionBase = base;
               this.menuItems[0] = 0;
            }
         }
      }

      short roleMask = Actor.unitTable[this.selectedUnit.rowIndex][13];

      // Bits 0 to 10 of the unitTable row's flags name items, and holding any one of them shows slot 7.
      for(int k = 0; k < 11; ++k) {
         if((roleMask & 1 << k) != 0 && Actor.containsItem(k)) {
            this.menuItems[7] = 8;
            break;
         }
      }

      if(this.selectedUnit.hp < this.selectedUnit.maxHp && Actor.countItems(1, 8) > 0) {
         this.menuItems[8] = 5;
      }

      // Slot 9 is always filled, so at least one row is shown and selectedItem is always set.
      this.menuItems[9] = 7;
      int shown = 0;
      SceneNode[] controls = GameResources.nodes;

      // Slots 0 to 9 drive controls 4 to 13. Visible rows are stacked 24 pixels apart, and
      // selectedItem becomes the first visible slot, where control 3 is placed.
      for(int i = 0; i < this.menuItems.length; ++i) {
         if(this.menuItems[i] != -1) {
            if(shown == 0) {
               this.selectedItem = i;
            }

            controls[4 + i].setVisible(true);
            controls[4 + i].setPosition(0, shown * 24);
            ++shown;
         } else {
            controls[4 + i].setVisible(false);
         }
      }

      controls[3].setPosition(0, controls[4 + this.selectedItem].posY);
      this.menuTop = shown * 24;
      // This centres the menu on the screen. For example, four rows take 96, giving (240 - 96) / 2
      // = 72.
      this.menuTop = (screenHeight - this.menuTop) / 2;
   }

   /**
    * bytes[0] is the step limit. bytes[1] and bytes[2] are the masks whose bits become reach flags
    * 2 and 4. bytes[3] only widens the bit count in computeReach. The attack mask and tier are kept
    * only when the item's tier is at most 5 and the unit can use that item; otherwise they stay 0.
    * Every value is cut to a byte.
    */
   private static void fillReachStats(byte[] bytes, Actor unit) {
      short stepLimit = Actor.classTable[unit.classId][16];
      short attackMask = 0;
      int tierValue = 0;
      int healMask = 0;
      int kind = -1;
      if(unit.equippedItem != -1) {
         short tier;
         if((tier = Actor.itemTable[unit.equippedItem][0]) <= 5) {
            if(unit.canUseItem(unit.equippedItem)) {
               kind = 0;
            }
         } else if(tier <= 6) {
            kind = 1;
         } else {
            kind = 2;
         }

         short weaponRange = Actor.itemTable[unit.equippedItem][11];
         if(kind == 0) {
            attackMask = weaponRange;
            tierValue = Actor.kindRangeMasks[tier];
         }
      }

      if(Actor.classTable[unit.classId][17] == 1) {
         healMask = 2;
      }

      bytes[0] = (byte)stepLimit;
      bytes[1] = (byte)attackMask;
      bytes[2] = (byte)healMask;
      bytes[3] = (byte)tierValue;
   }

   private static byte getCell(byte[][] array, int row, int col) {
      // A read outside the grid returns -1, which is neither a step count nor a free cell, so the
      // flood never leaves the array.
      return row >= 0 && col >= 0 && row < array.length && col < array[row].length?array[row][col]:-1;
   }

   private static void setCell(byte[][] array, int row, int col, byte value) {
      if(row >= 0 && col >= 0 && row < array.length && col < array[row].length) {
         array[row][col] = value;
      }

   }

   // ORs a ring flag into a non-positive cell; cells marked 1 are left alone
   private static void markCell(byte[][] array, int row, int col, byte value) {
      if(row >= 0 && col >= 0 && row < array.length && col < array[row].length) {
         byte cell;
         // Positive cells hold step counts and are never overwritten. -8 and -16 count as empty
         // before the new flag is ORed in.
         if((cell = array[row][col]) <= 0) {
            int flags;
            if((flags = -cell) == 8 || flags == 16) {
               flags = 0;
            }

            if(flags != 1) {
               array[row][col] = (byte)(-(flags | value));
            }

         }
      }
   }

   private boolean hasReachedCellAt(byte[][] cells, int center, int rowOffset, int colOffset, int radius) {
      int row = center + rowOffset;
      int col = center + colOffset;

      for(int step = 0; step <= radius; ++step) {
         int other = radius - step;
         // Together the four reads cover the whole diamond of Manhattan radius `radius` around the
         // offset cell. At step 0 both pairs hit the same two cells.
         if(getCell(cells, row - step, col - other) > 0 || getCell(cells, row - step, col + other) > 0 || getCell(cells, row + step, col + other) > 0 || getCell(cells, row + step, col - other) > 0) {
            return true;
         }
      }

      return false;
   }

   // positive cells hold the step count from the unit; negative cells hold reach flags
   private boolean expandCell(byte[][] cells, int center, int rowOffset, int colOffset, int tileRow, int tileCol, byte[] bitFlags, byte[][] unitGrid) {
      // A queued cell goes back to 0 first, so the flag bits ORed in below start clean.
      if(cells[center + rowOffset][center + colOffset] == -8) {
         cells[center + rowOffset][center + colOffset] = 0;
      }

      if(tileRow + rowOffset >= 0 && tileCol + colOffset >= 0 && tileRow + rowOffset < this.tileMap.rows && tileCol + colOffset < this.tileMap.columns) {
         int dist = Math.abs(rowOffset) + Math.abs(colOffset);
         // Tile value 1 blocks entry, and so does a negative cell in the reachability ring.
         boolean passable = this.tileValue(tileRow + rowOffset, tileCol + colOffset) != 1;
         int occupied = unitGrid[center + rowOffset][center + colOffset] < 0?1:0;
         int step;
         if(dist <= bitFlags[0] && passable && occupied == 0) {
            int neighbourLeft;
            int neighbourRight;
            int neighbourUp;
            int neighbourDown;
            int nearest = (neighbourLeft = getCell(cells, center + rowOffset, center + colOffset - 1)) > 0?neighbourLeft:255;
            nearest = (neighbourRight = getCell(cells, center + rowOffset, center + colOffset + 1)) > 0?(nearest < neighbourRight?nearest:neighbourRight):nearest;
            nearest = (neighbourUp = getCell(cells, center + rowOffset - 1, center + colOffset)) > 0?(nearest < neighbourUp?nearest:neighbourUp):nearest;
            nearest = (neighbourDown = getCell(cells, center + rowOffset + 1, center + colOffset)) > 0?(nearest < neighbourDown?nearest:neighbourDown):nearest;
            // The cell takes the smallest positive neighbour plus one. The 255 default stands for
            // "no neighbour" and can never pass a byte limit. With the start cell at 1 and a limit
            // of 3, cells get 2 and 3 and nothing further.
            if(nearest > 0 && nearest < bitFlags[0]) {
               cells[center + rowOffset][center + colOffset] = (byte)(nearest + 1);
               return true;
            }
         }

         int mask = bitFlags[1] | bitFlags[2];
         int attackBits = bitFlags[1];
         int healBits = bitFlags[2];
         step = 0;

         // The shift comes before the test, so bit 0 is never used and bit k looks for a reachable
         // cell at exactly distance k. The first distance that matches decides the flags. The cell
         // stays negative, so the flood does not grow from it.
         while(mask != 0) {
            ++step;
            mask >>>= 1;
            attackBits >>>= 1;
            healBits >>>= 1;
            if((mask & 1) != 0 && this.hasReachedCellAt(cells, center, rowOffset, colOffset, step)) {
               int flags = -cells[center + rowOffset][center + colOffset];
               if((attackBits & 1) != 0) {
                  flags |= 2;
               }

               if((healBits & 1) != 0) {
                  flags |= 4;
               }

               cells[center + rowOffset][center + colOffset] = (byte)(-flags);
               return true;
            }
         }

         // -16 marks a cell the unit can neither enter nor reach. markCell treats it, like -8, as
         // empty.
         cells[center + rowOffset][center + colOffset] = -16;
         return false;
      } else {
         // Cells off the map get -1. markCell never flags them, and the flood never spreads from
         // them.
         cells[center + rowOffset][center + colOffset] = -1;
         return true;
      }
   }

   public final void computeReach(Actor unit) {
      byte[] rangeStats;
      fillReachStats(rangeStats = this.reachStats, unit);
      int bitTotal = 0;
      int mask = rangeStats[3];
      int mask2 = rangeStats[2];

      // bitTotal ends as one more than the highest set bit of rangeStats[3] or rangeStats[2].
      while(mask != 0 || mask2 != 0) {
         ++bitTotal;
         mask >>>= 1;
         mask2 >>>= 1;
      }

      this.rangeRadius = (byte)bitTotal;
      // The grid must hold the farthest step plus the farthest reach ring. For example, a step
      // limit of 3 and masks up to bit 1 give radius 5, an 11x11 grid and origin (5,5).
      int radius = rangeStats[0] + bitTotal;
      this.grid = new byte[2 * radius + 1][2 * radius + 1];
      this.rangeMap = new byte[2 * bitTotal + 1][2 * bitTotal + 1];
      this.reachRadius = radius;
      int index = 0;
      int tileCol = unit.posX / this.tileMap.cellWidth;
      int tileRow = unit.posY / this.tileMap.cellHeight;
      byte[] bitFlags = new byte[bitTotal];
      int attackMask = rangeStats[1];
      int healMask = rangeStats[2];

      while(attackMask != 0 || healMask != 0) {
         if((attackMask & 1) != 0) {
            bitFlags[index] |= 2;
         }

         if((healMask & 1) != 0) {
            bitFlags[index] |= 4;
         }

         ++index;
         attackMask >>>= 1;
         healMask >>>= 1;
      }

      this.fillRangeMap(bitTotal, bitFlags, bitTotal);
      byte[][] unitGrid = new byte[2 * radius + 1][2 * radius + 1];
      markReachableTargets(unit, unitGrid, radius, 1, -1);
      // The unit's own cell counts as step 1, so a step limit of n allows n-1 moves.
      this.grid[radius][radius] = 1;
      // breadth-first flood from the unit's own cell; queued cells are marked -8
      Draw.allocQueue(radius * radius * 8);
      Draw.enqueue(radius - 1);
      Draw.enqueue(radius + 0);
      Draw.enqueue(radius + 0);
      Draw.enqueue(radius - 1);
      Draw.enqueue(radius + 1);
      Draw.enqueue(radius + 0);
      Draw.enqueue(radius + 0);
      Draw.enqueue(radius + 1);

      while(Draw.queueSize() != 0) {
         int row = Draw.dequeue();
         int col = Draw.dequeue();
         // rangeStats is passed as bitFlags. Index 0 is the step limit, and indices 1 and 2 are
         // the reach masks.
         this.expandCell(this.grid, radius, row - radius, col - radius, tileRow, tileCol, rangeStats, unitGrid);
         // Only cells that got a step count spread further. Each neighbour is queued once, because
         // it turns -8 as soon as it is enqueued and only cells at 0 qualify.
         if(getCell(this.grid, row, col) > 0) {
            if(getCell(this.grid, row - 1, col) == 0) {
               Draw.enqueue(row - 1);
               Draw.enqueue(col);
               setCell(this.grid, row - 1, col, (byte)(-8));
            }

            if(getCell(this.grid, row, col - 1) == 0) {
               Draw.enqueue(row);
               Draw.enqueue(col - 1);
               setCell(this.grid, row, col - 1, (byte)(-8));
            }

            if(getCell(this.grid, row + 1, col) == 0) {
               Draw.enqueue(row + 1);
               Draw.enqueue(col);
               setCell(this.grid, row + 1, col, (byte)(-8));
            }

            if(getCell(this.grid, row, col + 1) == 0) {
               Draw.enqueue(row);
               Draw.enqueue(col + 1);
               setCell(this.grid, row, col + 1, (byte)(-8));
            }
         }
      }

      for(int r = 0; r < 2 * radius + 1; ++r) {
         for(int c = 0; c < 2 * radius + 1; ++c) {
            if(this.grid[r][c] > 0) {
               applyRings(this.grid, r, c, bitTotal, bitFlags);
            }
         }
      }

      Draw.releaseQueue();
   }

   private void fillRangeMap(int center, byte[] bitFlags, int limit) {

      for(int r = 0; r < this.rangeMap.length; ++r) {
         for(int c = 0; c < this.rangeMap[r].length; ++c) {
            int dist;
            // Only distances below limit are flagged. With center equal to limit, the outer part
            // of the square stays 0.
            if((dist = Math.abs(center - r) + Math.abs(center - c)) < limit) {
               this.rangeMap[r][c] = (byte)(-bitFlags[dist]);
            } else {
               this.rangeMap[r][c] = 0;
            }
         }
      }

   }

   // marks every diamond ring around (row, col) with that distance's flags
   private void applyRings(byte[][] cells, int row, int col, int maxDist, byte[] bitFlags) {

      for(int dist = 1; dist < maxDist; ++dist) {
         byte flag;
         if((flag = bitFlags[dist]) != 0) {
            // k = 0 and k = dist touch the same corner cells twice, and ORing the same flag again
            // changes nothing. Distances start at 1, so the centre is never marked.
            for(int k = 0; k <= dist; ++k) {
               int other = dist - k;
               markCell(cells, row - k, col - other, flag);
               markCell(cells, row - k, col + other, flag);
               markCell(cells, row + k, col + other, flag);
               markCell(cells, row + k, col - other, flag);
            }
         }
      }

   }

   private int tileValue(int row, int col) {
      // With no level loaded, every tile reads as 0, so nothing counts as impassable.
      return this.mapId != -1?this.tileMap.attributeAt(row, col):0;
   }

   public static void addUnit(Actor unit) {
      // actorCount must stay below units.length. The slot is filled and the counter moved in one
      // step.
      units[actorCount++] = unit;
   }


    /**
     * Counts other units within range tiles that pass the distance mask and the mode's relation
     * test. When unitGrid is given, each match's packed relation is stamped into it.
     */
    public final int markReachableTargets(Actor unit, byte[][] unitGrid, int range, int mode, int mask) {
        Actor other = null;
        int count   = 0;
        int tileW   = tileMap.cellWidth;
        int tileH   = tileMap.cellHeight;
        int dx      = 0;
        int dy      = 0;
        int dist    = 0;
        int ux      = unit.posX;
        int uy      = unit.posY;
        int ox      = 0;
        int oy      = 0;
        // Slot 0 is not examined, and neither is the unit itself or any unit whose state is 5.
        for (int i = 1; i < actorCount; i++) {
            if ((other = units[i]) == unit) continue;
            if (other.state == Actor.STATE_DEAD)         continue;
            ox  = other.posX;
            oy  = other.posY;
            // 阵营关系乘49再加单位序号
            byte relation = (byte) (sideRelations[unit.side * 3 + other.side] * 49 + i);

            // Distance is counted in whole tiles by truncating division, then taken as Manhattan
            // steps.
            dx  = (ox - ux) / tileW;
            dy  = (oy - uy) / tileH;
            dist = Math.abs(dx) + Math.abs(dy);
            if (dist > range)        continue;
            // Bit n of mask admits distance n, so mask 6 keeps distances 1 and 2 and drops a unit
            // on the same tile.
            if ((mask & 1 << dist) == 0)    continue;

            // The relation packs two facts: table value times 49 plus the unit's slot. Value 1
            // with slot 3 gives 52, value 0 gives 3, and value -1 gives -46. The byte cast wraps
            // past 127, so 2*49+30 = 128 becomes -128.
            boolean matched = false;
            // Modes test the packed value: 0 accepts any nonzero, 1 negative, 2 table value 0 with
            // slots 1 to 48, 3 table value 1 (always above 49, since slots start at 1), and 4 any
            // positive.
            switch (mode) {
                case 0:  matched = relation     != 0;                    break;
                case 1:  matched = relation     <  0;                    break;
                case 2:  matched = relation  >  0 && relation < 49;    break;
                case 3:  matched = relation > 49;                       break;
                case 4:  matched = relation  >  0;                       break;
                default: break;
            }
            if (matched) {
                count++;
                // unitGrid must be at least (2*range+1) square, with the unit at [range][range].
                if (unitGrid != null)
                    unitGrid[range + dy][range + dx] = relation;
            }
        }
        return count;
    }

    /**
     * Runs the active events of kind 5. The other runEvents methods differ only in the kind they
     * match.
     */
    public final void runEvents5() {
        if (mapEvents != null) {
            for (int i = 0; i < mapEvents.length; i++) {
                if (mapEvents[i].active && mapEvents[i].kind == 5)
                    runEvent(mapEvents[i].index);
            }
        }
    }

    private void runEvents6() {
        if (mapEvents != null) {
            for (int i = 0; i < mapEvents.length; i++) {
                if (mapEvents[i].active && mapEvents[i].kind == 6)
                    runEvent(mapEvents[i].index);
            }
        }
    }

    public final void runEvents8() {
        if (mapEvents != null) {
            for (int i = 0; i < mapEvents.length; i++) {
                if (mapEvents[i].active && mapEvents[i].kind == 8)
                    runEvent(mapEvents[i].index);
            }
        }
    }

    private void runEvents7() {
        if (mapEvents != null) {
            for (int i = 0; i < mapEvents.length; i++) {
                if (mapEvents[i].active && mapEvents[i].kind == 7)
                    runEvent(mapEvents[i].index);
            }
        }
    }

    private void runEvents11() {
        if (mapEvents != null) {
            for (int i = 0; i < mapEvents.length; i++) {
                if (mapEvents[i].active && mapEvents[i].kind == 11)
                    runEvent(mapEvents[i].index);
            }
        }
    }

    private void runEvents4() {
        if (mapEvents != null) {
            for (int i = 0; i < mapEvents.length; i++) {
                if (mapEvents[i].active && mapEvents[i].kind == 4)
                    runEvent(mapEvents[i].index);
            }
        }
    }

    public final void onBattleEnd() {
        if (mapEvents != null) {
            for (int i = 0; i < mapEvents.length; i++) {
                if (mapEvents[i].active && mapEvents[i].kind == 10)
                    runEvent(mapEvents[i].index);
            }
        }
    }

    public final void onBattleStart() {
        if (mapEvents != null) {
            for (int i = 0; i < mapEvents.length; i++) {
                if (mapEvents[i].active && mapEvents[i].kind == 9)
                    runEvent(mapEvents[i].index);
            }
        }
    }
    private void runEvent(int index) {
        // Indices from 40000 up select GameResources.commonScripts, so 40002 executes entry 2.
        // Lower indices execute stageScripts.
        if (index >= 40000) { GameResources.commonScripts[index - 40000].execute(); return; }
        stageScripts[index].execute();
    }

    /**
     * Each entry takes 5 bytes and advances the write position. dialoguePending and textRevealing
     * are both set so the new line starts revealing.
     */
    public static void queueDialogue(byte boxStyle, byte portrait, byte nameIcon, byte textTable, byte textEntry) {
        // Bytes are stored as boxStyle, portrait, textTable, textEntry, nameIcon, which is not the
        // parameter order. drawDialogueBox reads offsets 2 and 3 as the text table and entry, and
        // offset 4 as the name icon.
        dialogueQueue[dialogueWritePos++] = boxStyle;
        dialogueQueue[dialogueWritePos++] = portrait;
        dialogueQueue[dialogueWritePos++] = textTable;
        dialogueQueue[dialogueWritePos++] = textEntry;
        dialogueQueue[dialogueWritePos++] = nameIcon;
        dialoguePending = true;
        textRevealing = true;
    }
    private static void drawDialogueBox(Graphics g, boolean force, int entryPos) {
        // 底部对话框：头像、名字与台词
        if (!dialoguePending && !force) return;
        g.drawImage(GameResources.getImage(69), 0, 160, 0);
        // Box style 2 shows only the text, with no portrait or name.
        if (dialogueQueue[entryPos + 0] != 2) {
            Image nameImage = null;

            Image portrait;
            // Portrait -2 takes the unit at CommandInterpreter.registers[15] and -1 the current screen unit; any
            // other value is the image offset itself.
            if (dialogueQueue[entryPos + 1] == -2) {
                Actor u = units[CommandInterpreter.registers[15]];
                portrait = GameResources.getImage(70 + u.portraitIndex);
            } else if (dialogueQueue[entryPos + 1] == -1) {
                portrait = GameResources.getImage(70 + GameResources.getGameState().selectedUnit.portraitIndex);
            } else {
                portrait = GameResources.getImage(70 + dialogueQueue[entryPos + 1]);
            }

            byte nameId;
            // The name icon follows the same -2 and -1 rule.
            if (dialogueQueue[entryPos + 4] == -2) {
                Actor u = units[CommandInterpreter.registers[15]];
                nameId = u.nameIndex;
            } else if (dialogueQueue[entryPos + 4] == -1) {
                nameId = GameResources.getGameState().selectedUnit.nameIndex;
            } else {
                nameId = dialogueQueue[entryPos + 4];
            }

            nameImage = GameResources.getImage(33 + nameId);

            // 没有头像时换用另一种边框
            Image box = GameResources.getImage(105);
            if (portrait == null) {
                box = GameResources.getImage(262);
            }
            // Anchor 36 is BOTTOM|LEFT, so the y values here are bottom edges.
            g.drawImage(box, 0, 172, 36);

            if (portrait != null) g.drawImage(portrait, 5, 145, 36);

            if (nameImage != null) {
                g.drawImage(nameImage, 18, 168, 36);
            } else {
                // 没有名字图片时直接写出名字
                    int color = g.getColor();
                    // The previous color is restored afterwards, so the caller's color survives.
                    g.setColor(0x000000);
                    g.drawString(GameResources.getText(2, nameId), 48 - 6, 184 - 16, 32 + 1);
                    g.setColor(color);

            }
        }

        drawScrollText(g, dialogueQueue[entryPos + 2], dialogueQueue[entryPos + 3], 48, 184);

        // 确认键
        GameCanvas.drawSprite(g, GameCanvas.confirmSprite, 306, 228, true);
    }


    private static void clearDialogue() {
        dialoguePending  = false;
        dialogueReadPos = 0;
        dialogueWritePos = 0;
    }


    private static boolean isInputBlocked(int code, int x, int y) {
        // 点在右下角确认键上，视同按下确认键
        if (GameCanvas.pointerDown && y > 295 && x > 225) {
            code    = 5;
            GameCanvas.pointerDown   = false;
        }

        // A first confirm while text is still revealing only clears textRevealing, so
        // drawScrollText shows the whole page on the next frame.
        if (code == 5 && textRevealing) {
            textRevealing = false;
        } else if (!textRevealing) {
            if (hasMorePages && code == 5) {
                GameCanvas.pointerDown   = false;
                firstLineChars   = 0;
                secondLineChars = 0;
                textRevealing = true;
                // A page holds two lines. With 3 lines, the first press moves to line 2. The next
                // press makes 4 >= 3, clears hasMorePages and, in the same call, falls through to
                // the next entry.
                firstShownLine += 2;
                if (firstShownLine >= lineCount) {
                    hasMorePages = false;
                    lineCount  = 0;
                }
            }
            if (!hasMorePages && dialoguePending && code == 5) {
                GameCanvas.pointerDown   = false;
                firstLineChars   = 0;
                secondLineChars = 0;
                textRevealing = true;
                // Resetting lineCount lets drawScrollText wrap the next entry's text.
                lineCount  = 0;
                dialogueReadPos += 5;
                if (dialogueReadPos == dialogueWritePos) {
                    dialoguePending  = false;
                    dialogueWritePos = 0;
                    dialogueReadPos = 0;
                    // Returns true on the press that empties the queue, although dialoguePending is
                    // already false by then.
                    return true; // 台词队列已放完
                }
            }
        }
        // Otherwise true while a page or a queued entry remains.
        return hasMorePages || dialoguePending;
    }


    public static void formatMessage(int slot, int table, int entry, String token, String value) {
        String s = GameResources.getText(table, entry);
        // Only the first occurrence is replaced; without a match the raw string is stored.
        // drawScrollText reads a slot when table is negative, using entry as the slot.
        int pos = s.indexOf(token);
        if (pos != -1) {
            messageTexts[slot] = new StringBuffer().append(s.substring(0, pos))
                    .append(value)
                    .append(s.substring(pos + token.length()))
                    .toString();
        } else {
            messageTexts[slot] = s;
        }
    }

    private static void drawScrollText(Graphics g, int table, int entry, int x, int y) {
        String text = table >= 0 ? GameResources.getText(table, entry) : messageTexts[entry];
        // Text is compared by reference, and a new text is taken only once lineCount is 0, so
        // a page in progress is not rewrapped.
        if (scrollText != text && lineCount == 0) {
            scrollText = text;
            lineOffsets = Draw.wrapLines(text, 160, g.getFont());
            // lineOffsets holds one more entry than there are lines. Offsets {0,10,18} give 2
            // lines, of 10 and 8 characters.
            lineCount = lineOffsets.length - 1;
            firstShownLine = 0;
            hasMorePages  = lineCount > 2;
        }

        int lineHeight, startX = x, startY = y;
        lineHeight = GameCanvas.smallFont.getHeight();
        g.setColor(0xFFF9AB);
        // Once textRevealing is cleared, both lines are set to full length so the page appears at
        // once.
        if (!textRevealing && firstShownLine + 1 < lineOffsets.length) {
            firstLineChars = lineOffsets[firstShownLine + 1] - lineOffsets[firstShownLine];
        }
        if (!textRevealing && firstShownLine + 2 < lineOffsets.length) {
            firstLineChars   = lineOffsets[firstShownLine + 1] - lineOffsets[firstShownLine];
            secondLineChars = lineOffsets[firstShownLine + 2] - lineOffsets[firstShownLine + 1];
        }

        if (firstShownLine + 1 < lineOffsets.length) {
            g.drawSubstring(text, lineOffsets[firstShownLine], firstLineChars, startX, startY, 0);
            // Typewriter reveal: one more character each frame, clamped to the line length.
            firstLineChars++;
            if (firstLineChars >= lineOffsets[firstShownLine + 1] - lineOffsets[firstShownLine])
                firstLineChars = lineOffsets[firstShownLine + 1] - lineOffsets[firstShownLine];
        }

        // The second line starts only once the first is complete.
        if (firstShownLine + 2 < lineOffsets.length
                && firstLineChars == lineOffsets[firstShownLine + 1] - lineOffsets[firstShownLine]) {
            g.drawSubstring(text, lineOffsets[firstShownLine + 1], secondLineChars, startX, startY + lineHeight + 2, 0);
            if (firstLineChars == lineOffsets[firstShownLine + 1] - lineOffsets[firstShownLine])
                secondLineChars++;
            if (secondLineChars > lineOffsets[firstShownLine + 2] - lineOffsets[firstShownLine + 1] - 1)
                secondLineChars = lineOffsets[firstShownLine + 2] - lineOffsets[firstShownLine + 1];
        }

        // textRevealing is cleared when both lines of the page are fully shown, or when the page's
        // single line is.
        if (lineOffsets.length > firstShownLine + 2
                && firstLineChars == lineOffsets[firstShownLine + 1] - lineOffsets[firstShownLine]
                && secondLineChars == lineOffsets[firstShownLine + 2] - lineOffsets[firstShownLine + 1]) {
            textRevealing = false;
        }

        if (lineOffsets.length == firstShownLine + 2
                && firstLineChars == lineOffsets[firstShownLine + 1] - lineOffsets[firstShownLine]) {
            textRevealing = false;
        }
    }

    public final void showReward(int value, boolean isItem) {
        rewardValue = value;
        setScreenState(15);
        rewardStep = 0;
        rewardIsItem     = isItem;
        if (rewardIsItem) {
            GameResources.nodes[59].setData(new short[]{14, Actor.itemTable[rewardValue][15]});
            GameResources.nodes[58].setPosition(-40, 0);
        } else {
            GameResources.nodes[59].setData(new short[]{14, 11});
            GameResources.nodes[58].setPosition(-40, 0);
        }
    }


    public final void scheduleJoin(int unitIndex, int animId) {
        joiningUnit  = unitIndex;
        joinSpriteId = animId;
        setScreenState(16);
    }

    public static void joinParty(int unitIndex, int animId) {
        joiningUnit   = unitIndex;
        joinSpriteId  = animId;
        units[joiningUnit].joinPlayerSide(joinSpriteId);
    }


    public final void showStory(int bgImage, boolean noText, int eventIndex) {
        backgroundImage = bgImage;
        scrollDisabled  = noText;
        storyEventIndex = eventIndex;
        setScreenState(23);
    }

    public final void startTransition(int transition, int eventIndex, int background) {
        backgroundImage = background;
        transitionId = transition;
        doneEventIndex   = eventIndex;
        setScreenState(24);
    }


    public static void initScrollText(int table, int entry, int top, int height) {
        scrollTop    = top;
        scrollFirstLine    = 0;
        // Text starts at the bottom of the band that begins at top and is height pixels high.
        scrollPos  = top + height;
        scrollHeight    = height;
        int lineHeight = GameCanvas.smallFont.getHeight();
        scrollText = GameResources.getText(table, entry);
        // Lines wrap at width 200 as measured with the small bold system font, while spacing uses
        // the GameCanvas.smallFont height plus 2. scrollTextHeight is the total text height, e.g.
        // 10 lines at height 14 give 160.
        lineOffsets = Draw.wrapLines(scrollText, 200, Font.getFont(0, 1, 8));
        scrollTextHeight = (lineOffsets.length - 1) * (lineHeight + 2);
    }


    private static void drawScrollPage(Graphics g) {
        if (backgroundImage != -1) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            Image image = GameResources.getImage(backgroundImage);
            g.drawImage(image, screenWidth / 2 - (image.getWidth() >> 1), screenHeight / 2 - (image.getHeight() >> 1), 0);
        }
        if (!scrollDisabled) {
            g.setClip(0, scrollTop, screenWidth, scrollHeight);
            int lineY = scrollPos;
            g.setColor(0xFFFFFF);
            int lineHeight = GameCanvas.smallFont.getHeight();
            for (int i = scrollFirstLine; i < lineOffsets.length - 1; i++) {
                g.drawSubstring(scrollText, lineOffsets[i],
                        lineOffsets[i + 1] - lineOffsets[i], screenWidth / 2, lineY, 17);
                lineY += lineHeight + 2;
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    private void updateScroll(int keyCode) {
        boolean finished = false;
        if (scrollDisabled) {
            // With scrolling disabled, the step ends when the script queue runs dry.
            finished = !dialoguePending;
        } else {
            // Scrolls up 2 pixels per tick until the last line sits 20 pixels above the band top.
            if (scrollPos > scrollTop - scrollTextHeight - 20) {
                scrollPos -= 2;
            } else {
                finished = true;
            }
            // Key 5 can skip only after the bottom of the text has entered the band.
            if (!finished && keyCode == 5 && scrollPos < scrollTop + scrollHeight - scrollTextHeight) {
                finished = true;
            }
        }
        if (finished) {
            if (backgroundImage != -1) {
                GameResources.releaseImage(backgroundImage);
                backgroundImage = -1;
            }
            mapEvents[storyEventIndex].active = true;
        }
    }

    private void updateTransitionScreen(int keyCode) {
        waitTicks++;
        // Matching pairs -1 to -5 of transitionId and backgroundImage, set through
        // startTransition, select fixed screens. Any other values run a normal transition.
        if (transitionId == -1 && backgroundImage == -1) {
            updateLoading();
            // With loadTotal 20 this fires on tick 21, the same tick on which updateLoading
            // reaches loadTotal and resets loadProgress to 0.
            if (waitTicks > loadTotal) {
                mapEvents[doneEventIndex].active = true;
                waitTicks = 0;
            }
        } else if (transitionId == -2 && backgroundImage == -2) {
            if (waitTicks > 20) {
                mapEvents[doneEventIndex].active = true;
                waitTicks = 0;
            }
        } else if (transitionId == -3 && backgroundImage == -3) {
            if (waitTicks > 20) {
                mapEvents[doneEventIndex].active = true;
                waitTicks = 0;
            }
        } else if (transitionId == -4 && backgroundImage == -4) {
            if (waitTicks > 20) {
                mapEvents[doneEventIndex].active = true;
                waitTicks = 0;
            }
        } else if (transitionId == -5 && backgroundImage == -5) {
            // -5 waits for key 5 instead of a tick count.
            if (keyCode == 5) {
                mapEvents[doneEventIndex].active = true;
                waitTicks = 0;
            }
        } else {
            // Transition 105 ends after 5 ticks, all others after 21.
            if (waitTicks > 4 && transitionId == 105) {
                mapEvents[doneEventIndex].active = true;
                GameResources.releaseSprite(transitionId);
                waitTicks = 0;
                if (backgroundImage != -1) {
                    GameResources.releaseImage(backgroundImage);
                    backgroundImage = -1;
                }
                if (transitionId != -1) {
                    GameResources.releaseSprite(transitionId);
                    transitionId = -1;
                }
            }
            if (waitTicks > 20 && transitionId != 105) {
                mapEvents[doneEventIndex].active = true;
                waitTicks = 0;
            }
        }
    }

    private void drawTransitionScreen(Graphics g) {
        // Pending keys are cleared every frame while this screen shows.
        showPrompt(-1, -1);
        if (transitionId == -1 && backgroundImage == -1) {
            drawLoading(g);
        } else if (transitionId == -2 && backgroundImage == -2) {
            drawJoinMessage(g);
        } else if (transitionId == -3 && backgroundImage == -3) {
            drawLeaveMessage(g);
        } else if (transitionId == -4 && backgroundImage == -4) {
            drawEndMessage(g);
        } else if (transitionId == -5 && backgroundImage == -5) {
            drawEndMessage(g);
        } else {
            if (backgroundImage != -1) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                Image image = GameResources.getImage(backgroundImage);
                g.drawImage(image, screenWidth / 2 - (image.getWidth() >> 1), screenHeight / 2 - (image.getHeight() >> 1), 0);
            }
            // Transitions 108 and 109 black out any background.
            if (transitionId == 108 || transitionId == 109) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
            }
            GameCanvas.drawSprite(g, bannerBox, screenWidth / 2, screenHeight / 2, true);
        }
    }

    private void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        if (loadProgress > 0) {
            if (tipIndex != -1) {
                Draw.drawTextBox(g, GameResources.getText(21, tipIndex), 280, 20, 80, 18, 20);
            }
            if (loadingSpriteId != -1) {
                GameCanvas.drawSprite(g, loadingAnim, 208, 208, true);
                if (!loadingAnim.visible) {
                    // Frames cycle 0, 1, 2, one step each time the animation's visible flag is clear.
                    loadingAnimSeq = (loadingAnimSeq + 1) % 3;
                    loadingAnim.setSequence(loadingAnimSeq, 1);
                }
            }
            // loadTotal must not be 1. With loadTotal 20, progress 19 gives 100 and progress 20
            // gives 105, which is clamped to 100.
            int pct = loadProgress * 100 / (loadTotal - 1);
            if (pct > 100) {
                pct = 100;
            }
            g.drawString(new StringBuffer().append(GameResources.getText(0, 42)).append(pct).append("%").toString(), 180, 218, 0);
        }
    }

    private void updateLoading() {
        // Resources load again on the first tick of each cycle, because loadProgress returns to 0
        // once it reaches loadTotal.
        if (loadProgress == 0) {
            GameResources.loadTexts(21);
            tipIndex = Draw.randomInt(tipCount);
            loadingSpriteId = GameCanvas.randomLoadingSprite();
            loadingAnimSeq = 0;
            loadingAnim = GameResources.createSprite(loadingSpriteId);
            loadingAnim.setSequence(loadingAnimSeq, 1);
            loadingAnim.type = 1;
        }
        if (loadProgress < loadTotal) {
            loadProgress++;
        } else if (loadProgress == loadTotal) {
            GameResources.releaseTexts(21);
            if (loadingSpriteId != -1) {
                GameResources.releaseSprite(loadingSpriteId);
            }
            loadProgress = 0;
        }
    }

    private void drawJoinMessage(Graphics g) {
        // Hidden on tick 20, the tick on which updateJoin applies the action.
        if (waitTicks != 20) {
            g.drawImage(GameResources.getImage(248), screenWidth / 2, screenHeight / 2, 3);
            g.setColor(0xF1B361);
            g.drawString(new StringBuffer().append(GameResources.getText(2, units[joiningUnit].nameIndex)).append(GameResources.getText(0, 76)).toString(), screenWidth / 2, screenHeight / 2 - 10, 17);
        }
    }

    private static void drawLeaveMessage(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(GameResources.getImage(248), screenWidth / 2, screenHeight / 2, 3);
        g.setColor(0xF1B361);
        if (levelNumber == 9) {
            g.drawString("花荣离开队伍！", screenWidth / 2, screenHeight / 2 - 10, 17);
        }
        if (levelNumber == 11) {
            g.drawString("晁盖离开队伍！", screenWidth / 2, screenHeight / 2 - 10, 17);
        }
    }

    private static void drawEndMessage(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(GameResources.getImage(248), screenWidth / 2, screenHeight / 2, 3);
        g.setColor(0xF1B361);
        g.drawString(transitionId == -4 ? "游戏已保存！" : "通关", screenWidth / 2, screenHeight / 2 - 10, 17);
        // Only the -5 screen waits for confirm, so only it shows the button.
        if (transitionId == -5) {
            GameCanvas.drawSprite(g, GameCanvas.confirmSprite, screenWidth / 2, screenHeight - 12, true);
        }
    }

    private void updateJoin() {
        waitTicks++;
        // The action is applied on tick 20 and finished on tick 21. scheduleJoin reaches this
        // through mode 16, while joinParty applies at once.
        if (waitTicks == 20) {
            units[joiningUnit].joinPlayerSide(joinSpriteId);
        }
        if (waitTicks > 20) {
            waitTicks = 0;
            finishAction();
        }
    }

    private static void drawSelectPrompt(Graphics g) {
        g.drawImage(GameResources.getImage(248), 120, 160, 17);
        g.setColor(0xF1B361);
        g.drawString("请选择出场人物", 120, 163, 17);
    }

    private void beginPrep() {
        setScreenState(19);
        setupDeployment();
    }

    private void updateBlink() {
        // Each cycle slides blinkOffset up to blinkCycle*18 by 2 per tick, then pauses 11 ticks.
        // With blinkTotal 3 it rests at 18, then 36, then jumps back to 0.
        if (blinkTotal == 1) {
            blinkOffset = 0;
        }
        if (blinkTotal > 1) {
            if (!redrawPending) {
                blinkTimer++;
            }
            if (blinkTimer > 10) {
                redrawPending = true;
                blinkTimer = 0;
                if (blinkCycle == blinkTotal) {
                    blinkCycle = 1;
                    blinkOffset = 0;
                    redrawPending = false;
                }
            }
            if (redrawPending) {
                if (blinkOffset < blinkCycle * 18) {
                    blinkOffset += 2;
                }
                if (blinkOffset >= blinkCycle * 18) {
                    redrawPending = false;
                    blinkCycle++;
                }
            }
        }
    }
}
