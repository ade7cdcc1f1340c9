/*
 * Draws and manages one battle map screen on a MIDP Graphics context. Camera, cursor,
 * roster-selection, shop, dialog and script state sit mostly in static fields, and the instance
 * field state picks which overlay render adds on top of the map. resetSession, startPlay and
 * clearState reset turn, menu and win/loss flags at different scopes, and release frees the map,
 * scripts, menu, events and unit slots. setupLevel builds the piece-selection roster from
 * save-slot flags and the units already on the map, and drawSelection shows that roster while
 * pickingSlot is set. render draws the layers in a fixed order: tile map, menu panel, range tiles,
 * units, path, cursor, state overlays, markers, script panel, banners, dialog, choice panel and
 * hotkeys.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleScene {

    // Camera / view
    public static int cameraX, cameraY;
    /**
     * Viewport in pixels; comparing cursorY with screenHeight / 2 (110) decides whether unit cards
     * go near the top (y 7) or the bottom (y 162).
     */
    public static int screenWidth = 176, screenHeight = 220;
    public static int cursorX, cursorY;
    /**
     * resetSession treats level 3 specially, and setupLevel treats levels 10 and 11 specially.
     */
    public static byte levelNumber;

    /**
     * A value of -1 makes render skip the tile map even when tileMap is set.
     */
    public int mapIndex;
    public GridMetrics tileMap;

    public static EffectPool effectPool = new EffectPool();

    public static boolean fastMove = false;
    public Animator[] stageScripts;
    public MenuPanel menu;
    public MenuPanel[] cells;
    public Block[] mapEvents;

    public static int winTextTable = 0;
    public static int winTextEntry = 1;
    public static int loseTextTable = 0;
    public static int loseTextEntry = 1;
    public static String headerTitle = "";
    public static boolean stageWon = false;
    public static int victoryStep = 0;
    public static boolean stageLost = false;
    public static boolean inputLocked = false;

    public static boolean isTutorial = false;
    public static boolean showOverlay = false;

    // Piece selection
    public static boolean[] slotFilled;
    public static boolean[] isAvailable;
    /**
     * Role ids in display order: the first activeCount entries are the placed roles and the
     * entries up to rosterCount are the free ones.
     */
    public static byte[] cellOrder;
    public static byte rosterCount;
    public static byte activeCount;
    /**
     * Position in cellOrder, not a role id; the piece under the cursor is cellOrder[cursorIndex].
     */
    public static int cursorIndex;
    public static Figure[] cellSprites;
    public static boolean isSetupDone = false;
    public static boolean pickingSlot = false;
    public static byte savedSlot = 0;
    public int placedCount = 0;

    /**
     * Index into units for the unit card; -1 hides the card in render and drawSelection.
     */
    public int focusedUnitIndex = -1;
    public int scrollOffset;
    private static String dialogText;
    private static int dialogY;
    public static boolean dialogVisible;
    public static boolean choiceVisible;
    private static int choiceX, choiceY;
    public int helpTitleId = 0;
    public int helpLineCount = 0;
    public int[][] pageLines = new int[][]{
            new int[]{1, 6}, new int[]{8, 1}, new int[]{15, 1}, new int[]{19, 1}, new int[]{25, 3},
            new int[]{40, 6}, new int[]{48, 4}, new int[]{58, 2}, new int[]{103, 1}, new int[]{66, 3},
            new int[]{71, 2}, new int[]{76, 2}, new int[]{80, 2}, new int[]{84, 3}, new int[]{88, 1},
            new int[]{95, 1}
    };
    /**
     * Valid pages are 0..15, one per row of pageLines, which is why lastHelpPage is 15.
     */
    public int helpPage = 0;
    public int lastHelpPage = 15;
    public int helpTextY = 65;

    public int helpTextBottom = 0;
    public int helpScroll = 0;
    public int helpViewHeight = 0;
    public int helpTitleLength = 0;

    // Hotkeys
    private static int hotkeyA = -1;
    private static int hotkeyB = -1;
    public int menuSelection = 0;
    private int menuTop = 0;
    private static final int[] directionTable = new int[]{12, 20, 8, 9, 20, 18, 10, 11, 14, 15, 13, 20, 16, 17, 20, 19};

    public static Figure cursorSprite;

    /**
     * Selects what render overlays: 1 and 4 draw the move grid, 5, 6 and 8 the attack range, and
     * other values pick menus, the shop, the help page and story screens.
     */
    public int state = 0;
    private boolean inMenu = false;
    private int[] menuFlags = new int[10];
    public static int[] commands = new int[40];

    public static int commandCount = 0;
    public static int commandOffset = 0;
    public static byte[] shopItemsA;
    public static byte[] shopItemsB;
    public static byte[] shopItemsC = new byte[]{0, 1, 6, 12, 16, 22, 32, 33, 34, 35, 26, 27, 28, 29, 30, 31};
    public static int battleCount = 0;
    public static byte[] shopItems;
    public static int itemScroll, itemCursor;
    public static boolean buying = true;
    private static int shopKind = 0;
    public static int menuMode = 0;
    public static int shopMessage = 0;
    public static boolean actionBlocked = false;

    public int turnSide = 0;
    public boolean awaitingAnswer = false;

    private int stepIndex = 0;
    private boolean infoOpen = false;
    private int highlightIndex = -1;
    private Unit actingUnit = null;

    public boolean turnChanging = false;
    public int turnChangeStep = 0;

    public static Figure bannerSprite = null;
    /**
     * Swaps 1 with 2 and 3 with 4 and leaves 0 as it is.
     */
    public static final int[] reverseDirs = new int[]{0, 2, 1, 4, 3};

    private int bumpCount = 0;
    private int lastRow = 0;
    private int lastCol = 0;
    private int[] listSlots = new int[5];
    private int listSlotCount = 0;
    public static int rowIndex = 0;
    public int firstVisible = 0;
    public int lastVisible = 0;
    private boolean confirmMode = false;
    private byte[] actionIds = new byte[2];
    private int actionCount = 0;
    public int choice = 0;
    private final int[] rotationOrder = new int[]{1, 3, 2, 4};
    /**
     * Four (dx, dy) pairs read in order: (-1, 0), (0, -1), (1, 0), (0, 1).
     */
    private final int[] directions = new int[]{-1, 0, 0, -1, 1, 0, 0, 1};

    public boolean confirmPending = false;
    /**
     * Range tiles drawn around selectedUnit with rangeRadius as origin in states 5, 6 and 8.
     */
    public byte[][] attackMap = null;
    /**
     * Tiles drawn in states 1 and 4 with gridOrigin and anchored at anchorX and anchorY; canAttack
     * and canUse are passed along to drawTiles.
     */
    public byte[][] grid = null;
    private byte[][] rangeGrid = null;
    /**
     * Indices into units; candidateIndex picks the one shown in states 6 and 8.
     */
    private byte[] candidates = null;
    private int candidateIndex = 0;
    private int candidateCount = 0;
    private int gridOrigin = 0;
    private int anchorX = 0;
    private int anchorY = 0;
    private boolean canAttack = false;
    private boolean canUse = false;
    public byte[] moveLimits = new byte[4];
    public byte rangeRadius = 0;
    public int[] moveDirs = null;
    public int pathLength = 0;

    private boolean routeBlocked = false;
    public Unit selectedUnit = null;
    private boolean isTargetLocked = false;
    public static short[][] levelData;
    /**
     * Unit slots addressed by focusedUnitIndex and candidates; release nulls every slot and sets
     * characterCount back to 1.
     */
    public static Unit[] units;
    public static int characterCount;
    /**
     * Nine entries that read as a 3x3 table with 0 on the diagonal.
     */
    private static final int[] relations;
    /**
     * A 150-byte buffer with separate read and write positions; render hands scriptReadPos to
     * drawScriptPanel on every frame.
     */
    private static byte[] scriptBuffer;
    private static int scriptReadPos;
    private static int scriptWritePos;
    public static boolean scriptActive;
    public static boolean typing;
    public static String[] labels;
    private static int pageLineCount;
    private static int pageLine;
    private static boolean multiPage;
    private static String currentText;
    private static int[] lineBreaks;
    public static int firstLineChars;
    public static int secondLineChars;
    private static int rewardValue;
    private static int rewardStep;
    private static boolean rewardIsItem;
    private static int joinUnit;
    private static int joinAction;
    public static int sceneImage;
    public static int sceneSound;
    public static int backdropBlock;
    public static int overlayBlock;
    public static boolean backdropNoText;
    public static int scrollTop;
    public static int scrollHeight;
    public static int scrollY;
    public static int scrollFirstLine;
    public static int scrollTextHeight;
    public int tipIndex = -1;
    public int loadingFrame = -1;
    public int loadingSound = -1;
    public int loadProgress = 0;
    public int loadDuration = 20;
    public int sceneTimer = 0;
    public static Figure sceneSprite;
    public static Figure loadingSprite;
    public int tipCount = 6;
    public int textScroll = 0;
    public int scrollDelay = 0;
    public int scrollPage = 1;
    public int scrollPageCount = 1;
    public boolean textSliding = false;

    static {
        int[] colors = {7829503, 16742263, 7864183};
        // 49 unit slots, with characterCount starting at 1.
        units = new Unit[49];
        characterCount = 1;
        relations = new int[]{0, 1, -1, 1, 0, -1, -1, -1, 0};
        scriptBuffer = new byte[150];
        scriptReadPos = 0;
        scriptWritePos = 0;
        scriptActive = false;
        typing = true;
        labels = new String[4];
        pageLineCount = 0;
        pageLine = 0;
        multiPage = false;
        currentText = null;
        lineBreaks = null;
        firstLineChars = 0;
        secondLineChars = 0;
        rewardStep = 0;
        rewardIsItem = false;
        sceneImage = -1;
        sceneSound = -1;
        backdropBlock = -1;
        overlayBlock = -1;
        backdropNoText = false;
        scrollTop = 0;
        scrollHeight = 0;
        scrollY = 0;
        scrollFirstLine = 0;
        scrollTextHeight = 0;
        sceneSprite = null;
        loadingSprite = null;
    }

    public BattleScene() {
        this.turnSide = 0;
    }

    /**
     * Clears the menu, script, win/loss, placement and turn-change state. With withSave it also
     * zeroes the first 20 entries of GameClock.mapTileId and reloads roster and money data for
     * ShuiHuCanvas.selectedSlot.
     */
    public final void resetSession(boolean withSave) {
        setMenuState(0);
        inMenu = false;
        clearScript();
        stageWon = false;
        victoryStep = 0;
        stageLost = false;
        inputLocked = false;
        placedCount = 0;
        turnChanging = false;
        if (withSave) {
            byte[] tiles = GameClock.mapTileId;

            // Entries 0..15 here plus 16..19 below, so 20 entries in total.
            for (int i = 0; i <= 15; ++i) {
                tiles[i] = 0;
            }

            tiles[16] = 0;
            tiles[17] = 0;
            tiles[18] = 0;
            tiles[19] = 0;
            // The slot's own record is 1 + selectedSlot, so slot 0 uses record 1 and slot 2 uses
            // record 3; the byte read next comes from record 0 instead.
            int record = 1 + ShuiHuCanvas.selectedSlot;
            byte saved = SaveData.readByte(0, 3, ShuiHuCanvas.selectedSlot);
            // On level 3 the roster and money always start empty. If nothing is saved for the slot,
            // roles are written out and the rest is skipped.
            if (levelNumber == 3) {
                Unit.resetAll();
                Unit.money = 0;
                if (saved == 0) {
                    saveRoles((byte) 3);
                    return;
                }
            } else if (saved > 0) {
                // Reads three blocks from the slot record: 100 inventory bytes at offset 212, 100
                // storage bytes at 312 and the money int at 412. When the byte is 0, nothing is
                // loaded and the current values stay.
                SaveData.readBytes(record, 212, Unit.inventory, 0, 100);
                SaveData.readBytes(record, 312, Unit.storage, 0, 100);
                Unit.money = SaveData.readInt(record, 412);
            }
        }
    }

    public final void startPlay() {
        inMenu = false;
        this.setMenuState(0);
        this.turnSide = 1;
        // Side 1 keeps the idle hotkey strip hidden; render draws it only on side 0's turn or
        // after a won level.
        this.loadState();
    }

    /**
     * Hands control back to side 0 and drops the acting unit, the selected unit, the target lock
     * and the current text. Unlike resetSession, it leaves the static win/loss and input flags
     * alone.
     */
    public final void clearState() {
        this.turnSide = 0;
        actingUnit = null;
        this.setMenuState(0);
        inMenu = false;
        selectedUnit = null;
        isTargetLocked = false;
        currentText = null;
    }

    /**
     * Frees what a loaded level holds. The tile map is released only if present, and units are
     * cleared through the static array, so the clearing reaches every scene that shares it.
     */
    public final void release() {
        if (this.tileMap != null) {
            this.tileMap.release();
            this.tileMap = null;
        }

        int i;
        // Assumes stageScripts, menu and mapEvents were all set up; if any of them is null, this
        // throws.
        for (i = 0; i < this.stageScripts.length; ++i) {
            this.stageScripts[i].release();
            this.stageScripts[i] = null;
        }

        this.stageScripts = null;
        this.cells = null;
        this.menu.dispose();
        this.menu = null;

        for (i = 0; i < this.mapEvents.length; ++i) {
            this.mapEvents[i] = null;
        }

        this.mapEvents = null;

        for (i = 0; i < units.length; ++i) {
            units[i] = null;
        }

        // Matches the value set in the static initializer, so slot 0 stays unused after a release
        // as well.
        characterCount = 1;
        Unit.clearAll();
    }

    /**
     * Builds the piece-selection roster. Owned roles get a sprite, roles already on the map as
     * units count as placed, and the free ones are laid out in a grid. Unit.first and
     * Resources.menuPanels must be ready before this is called.
     */
    public final void setupLevel() {
        // The three per-role arrays are allocated once and reused, while cellSprites gets a fresh
        // array on every call.
        if (slotFilled == null) {
            slotFilled = new boolean[15];
        }

        if (isAvailable == null) {
            isAvailable = new boolean[15];
        }

        if (cellOrder == null) {
            cellOrder = new byte[15];
        }

        for (int i = 0; i < 15; ++i) {
            slotFilled[i] = isAvailable[i] = false;
        }

        cellSprites = new Figure[15];
        byte available = 0;

        for (int i = 0; i < 15; ++i) {
            // Flag i in group 2 of the slot record marks role i as owned; cellSprites[i] is loaded
            // only for those roles, and each one counts toward available.
            if (SaveData.hasFlag(1 + ShuiHuCanvas.selectedSlot, 2, i)) {
                cellSprites[i] = Resources.loadFigure(Unit.roleData[i][25]);
                cellSprites[i].setAction(0);
                isAvailable[i] = true;
                ++available;
            }
        }

        // Levels 10 and 11 each take one fixed role out of the selectable set.
        if (levelNumber == 10) {
            isAvailable[9] = false;
            --available;
        }

        if (levelNumber == 11) {
            isAvailable[5] = false;
            --available;
        }

        int startX = -1;
        int startY = -1;

        // The first unit with a negative roleId gives the start cell. Owned roles already on the
        // map fill cellOrder from index 0 in list order and count as placed, so available still
        // includes them.
        for (Unit unit = Unit.first; unit != null; unit = unit.next) {
            if (unit.roleId < 0) {
                if (startX == -1 && startY == -1) {
                    startX = unit.x;
                    startY = unit.y;
                }
            } else if (SaveData.hasFlag(1 + ShuiHuCanvas.selectedSlot, 2, unit.roleId)) {
                cellOrder[this.placedCount] = unit.roleId;
                slotFilled[unit.roleId] = true;
                isAvailable[unit.roleId] = false;
                ++this.placedCount;
            }
        }

        // Receives (-1, -1) when no unit has a negative roleId.
        this.setStartCell(startX, startY);
        activeCount = (byte) this.placedCount;
        byte[] savedOrder = new byte[15];
        SaveData.readBytes(1 + ShuiHuCanvas.selectedSlot, 17, savedOrder, 0, 15);
        int next = this.placedCount;

        // Appends the free role ids after the placed ones, in id order. With placed roles 4 and 7
        // and free roles 0 and 2, cellOrder starts 4, 7, 0, 2.
        for (byte id = 0; id < 15; ++id) {
            if (isAvailable[id]) {
                cellOrder[next] = id;
                ++next;
            }
        }

        for (int i = 0; i < 15; ++i) {
            savedOrder[i] = cellOrder[i];
        }

        isSetupDone = true;
        rosterCount = available;
        // Owned roles minus the ones already on the map is the number of free pieces laid out
        // below.
        byte unplaced = (byte) (available - this.placedCount);
        cursorIndex = 0;
        cellSprites[cellOrder[cursorIndex]].setAction(0);
        MenuPanel[] panels = Resources.menuPanels;
        // Pieces are laid out four to a row.
        byte rows = (byte) (unplaced / 4);
        panels[83].setVisible(rows < 2);
        panels[84].setVisible(rows == 2);
        panels[85].setVisible(rows == 3);
        // The grid moves up 20 px for each extra row: 132, 112 or 92.
        int top = rows < 2 ? 132 : (rows == 2 ? 112 : 92);
        byte slot = 0;

        // Free piece number s goes to x = 50 + (s % 4) * 38 and y = top + (s / 4) * 40. Slot 5
        // with top 132 lands at (88, 172).
        for (int i = this.placedCount; i < rosterCount; ++i) {
            byte id = cellOrder[i];
            cellSprites[id].x = 50 + slot % 4 * 38;
            cellSprites[id].y = top + slot / 4 * 40;
            ++slot;
        }

        pickingSlot = false;
        // The cursor starts on the first free piece, right after the placed ones.
        cursorIndex = activeCount;
        cellSprites[cellOrder[cursorIndex]].setAction(0);

        // Placed pieces switch to action 1, and free ones stay on action 0.
        for (int i = 0; i < rosterCount; ++i) {
            if (slotFilled[cellOrder[i]]) {
                cellSprites[cellOrder[i]].setAction(1);
            }
        }

        this.turnChanging = false;
        this.turnSide = 0;
    }

    // Dialogs / prompts
    public final void showDialog(String text, int y) {
        dialogText = text;
        dialogY = y;
        dialogVisible = true;
    }

    /**
     * Offers two actions, ids 13 and 14, with choice starting at 1; panel 52 gets frames 0 and 24
     * before the panel is shown.
     */
    public final void showChoice(int x, int y) {
        actionCount = 2;
        actionIds[0] = 13;
        actionIds[1] = 14;
        updateEquipButtons(actionIds, actionCount);
        choice = 1;
        Resources.menuPanels[52].setFrames(0, 24);
        choiceX = x;
        choiceY = y;
        // choiceVisible makes render draw panel 51 at the given position.
        choiceVisible = true;
    }

    /**
     * Later draws cover earlier ones, so the dialog, the choice panel and the hotkeys always end
     * up above state overlays and banners.
     */
    public final void render(Graphics g) {
        if (this.mapIndex != -1 && this.tileMap != null) {
            this.tileMap.draw(g, cameraX, cameraY, screenWidth, screenHeight);
        }

        drawItem(g, this.menu, -cameraX, -cameraY);
        if (this.state == 1 || this.state == 4) {
            drawTiles(g, this.grid, this.gridOrigin, this.anchorX, this.anchorY, this.canAttack, this.canUse);
        } else if (this.state == 5 || this.state == 6) {
            // States 5, 6 and 8 read selectedUnit directly, so it must be set there; in 5 and 6
            // the range shows only once the unit has a target.
            if (selectedUnit.targetIndex != -1) {
                drawTiles(g, this.attackMap, this.rangeRadius, selectedUnit.x, selectedUnit.y, true, false);
            }
        } else if (this.state == 8) {
            drawTiles(g, this.attackMap, this.rangeRadius, selectedUnit.x, selectedUnit.y, false, true);
        }

        Unit.drawUnits(g, cameraX, cameraY, screenWidth, screenHeight);
        // A path is drawn only with at least two steps, and a locked target redraws the selected
        // unit on top of it.
        if (this.state == 1 && this.pathLength > 1) {
            this.drawPath(g);
            if (selectedUnit != null && this.isTargetLocked) {
                selectedUnit.draw(g, selectedUnit.x - cameraX, selectedUnit.y - cameraY);
            }
        }

        drawCursor(g, cursorX, cursorY);
        if (pickingSlot) {
            this.drawSelection(g, true);
        }

        int offset;
        Unit unit;
        // The card or the info panel for the focused unit shows only in states 0 and 19.
        if (this.state == 0 || this.state == 19) {
            if (this.focusedUnitIndex != -1) {
                unit = units[this.focusedUnitIndex];
                offset = this.scrollOffset;
                if (!this.infoOpen) {
                    if (!actionBlocked && !this.turnChanging && !Unit.cardHidden) {
                        // For example, cursorY 150 is past 110, so the card moves to y 7 and stays
                        // clear of the cursor.
                        drawUnitCard(g, unit, offset, cursorY > screenHeight / 2 ? 7 : 162, false);
                    }
                } else {
                    drawUnitPanel(g, unit, 0, 0);
                    // stepIndex picks the info-panel page: the arrows at 0, the name and level box
                    // at 1, piece info at 2, and a message over image 248 at 3.
                    if (this.stepIndex == 0) {
                        if (!pickingSlot) {
                            ShuiHuCanvas.drawSprite(g, ShuiHuCanvas.upArrow, 78, 0, true);
                            ShuiHuCanvas.drawSprite(g, ShuiHuCanvas.downArrow, 78, 190, true);
                            ShuiHuCanvas.drawSprite(g, ShuiHuCanvas.leftArrow, 0, 94, true);
                            ShuiHuCanvas.drawSprite(g, ShuiHuCanvas.rightArrow, 156, 94, true);
                        }
                    } else if (this.stepIndex == 1) {
                        drawItem(g, Resources.menuPanels[88], 28, 80);
                        g.setColor(15840097);
                        g.drawString(Resources.getText(3, Unit.nameTable[this.highlightIndex][1]), 65, 95, 0);
                        ShuiHuCanvas.drawNumber(g, 1, unit.level, 49, 101);
                    } else if (this.stepIndex == 2) {
                        this.drawPieceInfo(g);
                    } else if (this.stepIndex == 3) {
                        g.drawImage(Resources.getImage(248), 88, 104, 3);
                        g.setColor(15840097);
                        g.drawString(Resources.getText(0, 58), 88, 96, 17);
                    }
                }
            }
        }

        if (this.state == 20) {
            drawSelectPrompt(g);
        }

        // While infoOpen is set, it replaces every menu overlay with either piece info or a fixed
        // message.
        if (inMenu) {
            if (!this.infoOpen) {
                if (this.state == 2) {
                    drawTransitionScreen(g);
                } else if (this.state == 3) {
                    drawSystemMenu(g);
                } else if (this.state == 21) {
                    drawMapMenu(g);
                }

                if (this.state == 5) {
                    this.drawScrollable(g);
                } else if (this.state == 6) {
                    // States 6 and 8 read the unit picked from candidates by candidateIndex, so
                    // both must be valid while these states are active.
                    drawComparison(g, 0, units[this.candidates[this.candidateIndex]].y - cameraY > screenHeight / 2 ? 7 : 6);
                } else if (this.state == 8) {
                    drawUnitCard(g, units[this.candidates[this.candidateIndex]],
                            0, units[this.candidates[this.candidateIndex]].y - cameraY > screenHeight / 2 ? 0 : 150, false);
                } else if (this.state == 9) {
                    this.drawSkills(g);
                } else if (this.state == 22) {
                    this.drawInventory(g);
                } else if (this.state == 13) {
                    this.drawShop(g);
                } else if (this.state == 15) {
                    // The result banner stays hidden while scriptActive is set.
                    if (!scriptActive) {
                        drawReward(g);
                    }
                } else if (this.state == 12) {
                    drawCharacterSlot(g);
                } else if (this.state == 17) {
                    drawOptions(g);
                } else if (this.state == 26) {
                    if (!dialogVisible) {
                        this.drawSavePrompt(g);
                    }
                } else if (this.state == 27) {
                    this.drawHelpPage(g);
                }
            } else if (this.highlightIndex != -1) {
                this.drawPieceInfo(g);
            } else {
                g.drawImage(Resources.getImage(248), 88, 104, 3);
                g.setColor(15840097);
                g.drawString(Resources.getText(0, 44), 88, 96, 17);
            }
        }

        if (this.state == 18) {
            drawHeader(g);
        }

        Unit.drawMarkers(g);
        Unit.drawFloatingText(g);
        if (showOverlay) {
            drawItem(g, Resources.menuPanels[65], 0, 0);
        }

        if (this.state == 23) {
            drawStory(g);
        }

        if (this.state == 24) {
            drawTransitionScreen(g);
        }

        if (this.state == 25) {
            this.drawJoinMessage(g);
        }

        this.drawScriptPanel(g, false, scriptReadPos);
        // During setup, while a turn change waits on its banner (step 1), bannerSprite is drawn,
        // so it must exist by then.
        if (!isSetupDone && this.turnChanging && this.turnChangeStep == 1) {
            bannerSprite.draw(g);
        }

        // A won stage draws the banner only while it is visible, and a lost stage always draws it.
        if (stageWon) {
            if (bannerSprite.visible) {
                bannerSprite.draw(g);
            }
        } else if (stageLost) {
            bannerSprite.draw(g);
        }

        if (dialogVisible) {
            g.drawImage(Resources.getImage(248), 88, dialogY, 3);
            g.setColor(15840097);
            g.drawString(dialogText, 88, dialogY - 8, 17);
        }

        if (choiceVisible) {
            drawItem(g, Resources.menuPanels[51], choiceX, choiceY);
        }

        // Hotkeys show on side 0's turn with input open, and always after a won level.
        if (!inputLocked && this.turnSide == 0 && ShuiHuCanvas.isInputEnabled() && !actionBlocked) {
            drawHotkeys(g);
        } else if (stageWon) {
            drawHotkeys(g);
        }
    }

    /**
     * Lays out one help page inside a clipped 136 by 108 window at (20, 65). The wrapped line
     * heights are summed into helpTextBottom, which the arrow test uses, and arrows are placed
     * around the title.
     */
    private void drawHelpPage(Graphics g) {
        // helpTitleId and helpLineCount are refreshed from the page table even when the early
        // return below skips drawing.
        this.helpTitleId = this.pageLines[this.helpPage][0];
        this.helpLineCount = this.pageLines[this.helpPage][1];
        int textY = this.helpTextY;
        // When Chooser reports state 0, the page is not drawn, and helpViewHeight, helpTextBottom
        // and helpTitleLength keep their last values.
        if (Chooser.getState() == 0) {
            return;
        }

        // Panel background.
        this.helpViewHeight = 108;
        g.setClip(0, 0, 176, 220);
        g.setColor(7021604);
        g.fillRect(0, 0, 176, 220);
        g.setColor(15840097);
        g.fillRect(0, 0, 176, 2);
        g.fillRect(0, 218, 176, 2);
        g.fillRect(0, 0, 2, 220);
        g.fillRect(174, 0, 2, 220);
        g.setClip(20, 65, 136, this.helpViewHeight);

        int height = 0;
        // Each line starts where the previous one ended, because drawWrappedText returns the
        // height it used.
        for (int idx = this.helpTitleId + 1; idx < this.helpTitleId + 1 + this.helpLineCount; ++idx) {
            int h = Chooser.drawWrappedText(g, Resources.getText(24, idx), 136, 20, textY + height, 18, 20);
            height += h;
        }

        this.helpTextBottom = textY + height;
        g.setClip(0, 0, 176, 220);
        g.drawString(Resources.getText(24, this.pageLines[this.helpPage][0]), 88, 27, 17);
        this.helpTitleLength = Resources.getText(24, this.pageLines[this.helpPage][0]).length();
        g.setColor(7021604);

        // Scroll arrows.
        if (this.helpScroll > 0) {
            ShuiHuCanvas.drawSprite(g, ShuiHuCanvas.upArrow, 78, 45, true);
        }
        // Shows the down arrow while the laid-out text ends more than 65 px past the clip height.
        // helpTextBottom already includes the 65 px top offset taken from helpTextY.
        if (this.helpTextBottom - this.helpViewHeight > 65) {
            ShuiHuCanvas.drawSprite(g, ShuiHuCanvas.downArrow, 78, 185, true);
        }
        // Places the arrows as if each title character were 9 px wide on each side of centre. A
        // 4-character title gives x 17 on the left and 139 on the right.
        ShuiHuCanvas.drawSprite(g, ShuiHuCanvas.leftArrow, 88 - this.helpTitleLength * 9 - 20 - 15, 25, true);
        ShuiHuCanvas.drawSprite(g, ShuiHuCanvas.rightArrow, 88 + this.helpTitleLength * 9 + 15, 25, true);
    }

    private void drawSavePrompt(Graphics g) {
        drawItem(g, Resources.menuPanels[61], 0, 30);
        g.setColor(15840097);
        g.drawString(Resources.getText(0, 77), 88, 46, 17);
        g.drawString(Resources.getText(0, 78), 88, 70, 17);
        // The selector moves 24 px per choice: y 55 for choice 0 and 79 for choice 1.
        ShuiHuCanvas.drawSprite(g, ShuiHuCanvas.selector, 55, 55 + this.choice * 24, true);
    }

    private void drawInventory(Graphics g) {
        drawItem(g, Resources.menuPanels[60], 25, 174);
        // Right-aligns the money so its digits end at x 112 whatever their count.
        int moneyWidth = ShuiHuCanvas.sumDigitWidths(0, Unit.money);
        ShuiHuCanvas.drawDigits(g, 2, Unit.money, 107 - moneyWidth + 5, 180);

        drawItem(g, Resources.menuPanels[92], 25, 6);
        this.drawIconList(g, this.listSlots, this.listSlotCount, 25, 6);

        // Counts the entries from firstVisible to lastVisible; that count is drawn before the
        // fixed 100 behind the separator.
        int range = this.lastVisible - this.firstVisible;
        if (this.confirmMode) {
            if (!dialogVisible || !choiceVisible) {
                // In the confirm menu the pointer steps 24 px per row and hides only while a dialog
                // and a confirmation are both shown.
                drawItem(g, Resources.menuPanels[51], 89, 18 + rowIndex * 24);
            }
        } else if (range > 5) {
            if (this.listSlots[rowIndex] > this.firstVisible) {
                ShuiHuCanvas.drawSprite(g, ShuiHuCanvas.upArrow, 70, 10, true);
            }
            if (this.listSlots[rowIndex] < this.lastVisible - 1) {
                ShuiHuCanvas.drawSprite(g, ShuiHuCanvas.downArrow, 70, 176, true);
            }
        }
        // Counts of 100 or more shift left by one glyph width so the extra digit still fits before
        // the separator.
        if (range < 100) {
            ShuiHuCanvas.drawNumber(g, 1, this.lastVisible - this.firstVisible, 89, 152);
        } else {
            ShuiHuCanvas.drawDigits(g, 1, this.lastVisible - this.firstVisible, 89 - Config.glyphWidths[2], 152);
        }
        ShuiHuCanvas.drawSeparator(g, 1, 103, 152);
        ShuiHuCanvas.drawDigits(g, 1, 100, 110, 152);
    }

    private static void drawMapMenu(Graphics g) {
        drawItem(g, Resources.menuPanels[90], 40, 50);
    }

    public static void setHotkeys(int keyA, int keyB) {
        hotkeyA = keyA;
        hotkeyB = keyB;
    }

    /**
     * Each hotkey icon is a 28 by 13 strip of image 261, taken from row idx * 13; slot A is drawn
     * at x 2 and slot B at x 146, both at y 207.
     */
    private static void drawHotkeys(Graphics g) {
        g.setColor(0);
        // Map each key code to its row in the hotkey strip.
        int idx = -1;
        if (hotkeyA > -1) {
            if (hotkeyA == 52) idx = 0;
            if (hotkeyA == 53) idx = 1;
            if (hotkeyA == 54) idx = 2;
            if (hotkeyA == 55) idx = 3;
            if (hotkeyA == 56) idx = 4;
            if (hotkeyA == 57) idx = 5;
            if (hotkeyA == 70) idx = 6;
            if (hotkeyA == 73) idx = 7;
            Chooser.drawRegion(g, Resources.getImage(261), 0, idx * 13, 28, 13, 0, 2, 207, 0);
        }
        if (hotkeyB > -1) {
            if (hotkeyB == 52) idx = 0;
            if (hotkeyB == 53) idx = 1;
            if (hotkeyB == 54) idx = 2;
            if (hotkeyB == 55) idx = 3;
            if (hotkeyB == 56) idx = 4;
            if (hotkeyB == 57) idx = 5;
            if (hotkeyB == 70) idx = 6;
            if (hotkeyB == 73) idx = 7;
            Chooser.drawRegion(g, Resources.getImage(261), 0, idx * 13, 28, 13, 0, 146, 207, 0);
        }
    }

    /**
     * Draws the selection panel, the free pieces with the cursor on cellOrder[cursorIndex] and the
     * focused unit's card; panel 86 is added only when showPrompt and inMenu are both true.
     */
    private void drawSelection(Graphics g, boolean showPrompt) {
        drawItem(g, Resources.menuPanels[82], 88, 104);

        // Remaining pieces (not yet placed).
        for (int k = activeCount; k < rosterCount; ++k) {
            byte idx = cellOrder[k];
            cellSprites[idx].draw(g);
            cellSprites[idx].update();
        }

        // Cursor icon on the selected piece.
        byte active = cellOrder[cursorIndex];
        drawCursor(g, cellSprites[active].x, cellSprites[active].y);

        // Unit card for the unit under the cursor.
        if (this.focusedUnitIndex != -1) {
            drawUnitCard(g, units[this.focusedUnitIndex],
                    this.scrollOffset, cursorY > screenHeight / 2 ? 7 : 162, false);
        }

        // Confirm prompt.
        if (showPrompt && this.inMenu) {
            drawItem(g, Resources.menuPanels[86], 88, 104);
        }
    }

}
