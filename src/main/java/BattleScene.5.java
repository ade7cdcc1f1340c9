/**
 * Runs the battle map's input states: state picks what handleState does when the current state is
 * acted on and what updateState does when it is backed out of, and both move on through
 * setMenuState. Placing units before battle goes through handleDeploySelect and setSlotFilled,
 * which keep unit slots, slotFilled and the cell sprites in step. The same handler prepares a
 * chosen unit's move, and tracePath turns the distance grid into a list of steps. Shop trading
 * runs through updateShop, returnToShopList and closeShop, steered by the static menuMode, buying
 * and shopMessage. The piece list in state 22 and the reward steps in state 15 share listSlots,
 * rowIndex and rewardStep, and a yes/no dialog is answered on a later call through dialogVisible,
 * choiceVisible and actionIds[choice].
 */
public final class BattleScene {

    /**
     * Map position of the view; added to cursorX and cursorY it gives the tile passed to
     * Unit.findAt.
     */
    public static int cameraX;
    public static int cameraY;
    public static int screenWidth = 176;
    /**
     * Cursor position relative to cameraX and cameraY.
     */
    public static int cursorX;
    public static int cursorY;
    public static byte levelNumber;
    /**
     * Supplies offsetX and offsetY for Unit.findAt; handleDeploySelect passes 0 for both when it
     * is null.
     */
    public GridMetrics tileMap;
    public static boolean fastMove = false;
    public Cell[] stageScripts;
    public MenuItem[] cells;
    public Block[] mapEvents;
    public static int winTextTable = 0;
    public static int winTextEntry = 1;
    public static boolean stageWon = false;
    /**
     * Indexed by slot number: true while a unit holds that placement slot. In this class it is
     * changed only through setSlotFilled.
     */
    public static boolean[] slotFilled;
    /**
     * Indexed by a unit's slot; handleDeploySelect lets a side-0 unit be picked up when its slot
     * is -1 or marked true here.
     */
    public static boolean[] isAvailable;
    /**
     * Maps a picker position (cursorIndex) to a slot number; the picker scans positions from
     * activeCount up to rosterCount.
     */
    public static byte[] cellOrder;
    public static byte rosterCount;
    public static byte activeCount;
    public static int cursorIndex;
    /**
     * One sprite per slot, showing frame 1 while the slot is filled and frame 0 once it is
     * cleared.
     */
    public static Sprite[] cellSprites;
    /**
     * When true, backing out of state 4 returns to state 19 rather than state 0.
     */
    public static boolean isSetupDone = false;
    /**
     * True between picking up a unit for placement and choosing its cell; while set, a press in
     * state 19 commits the cell instead of selecting a unit.
     */
    public static boolean pickingSlot = false;
    /**
     * Slot the picked unit held before the preview, -1 if none; backing out of state 19 puts the
     * unit back on it.
     */
    public static byte savedSlot = 0;
    public int focusedUnitIndex = -1;
    /**
     * dialogVisible and choiceVisible together mean a question with choices is on screen, and the
     * next press reads actionIds[choice].
     */
    public static boolean dialogVisible;
    public static boolean choiceVisible;
    public int helpTitleId = 0;
    public int helpTextY = 65;
    public int helpTitleLength = 0;
    /**
     * Index into menuFlags; cycleMenuSlot moves it only onto entries that are not -1.
     */
    public int menuSelection = 0;
    /**
     * Current input state; selects the case run by handleState and updateState.
     */
    public int state = 0;
    private boolean inMenu = false;
    /**
     * Ten menu entries, -1 marking an entry that cycleMenuSlot skips.
     */
    private int[] menuFlags = new int[10];
    /**
     * Command buffer of 40 entries; commandOffset indexes the current command and commandOffset +
     * 3 names the map event to fire.
     */
    public static int[] commands = new int[40];
    public static int commandCount = 0;
    public static int commandOffset = 0;
    public static int battleCount = 0;
    /**
     * Item type ids offered when buying, indexed with itemScroll + itemCursor.
     */
    public static byte[] shopItems;
    /**
     * itemScroll + itemCursor is the index of the highlighted item in shopItems or Unit.inventory.
     */
    public static int itemScroll;
    public static int itemCursor;
    /**
     * True while the shop offers shopItems for purchase, false while it sells from Unit.inventory.
     */
    public static boolean buying = true;
    /**
     * Kind 2 raises buying prices by half, and closing the shop then keeps the unit's turn open.
     */
    private static int shopKind = 0;
    public static int menuMode = 0;
    public static int shopMessage = 0;
    public int turnSide = 0;
    public boolean awaitingAnswer = false;
    public static Sprite bannerSprite = null;
    /**
     * Indexed by a code from rotationOrder, it swaps 1 with 2 and 3 with 4; index 0 maps to 0.
     */
    public static final int[] reverseDirs = {0, 2, 1, 4, 3};
    /**
     * Inventory indices of up to five visible rows of the piece list, filled by scanEntries;
     * listSlotCount holds how many are in use.
     */
    private int listSlots[] = new int[5];
    private int listSlotCount = 0;
    public static int rowIndex = 0;
    public int firstVisible = 0;
    public int lastVisible = 0;
    /**
     * Set once a list row has been chosen for a second step; backing out clears it and re-enables
     * the menu items that were disabled.
     */
    private boolean confirmMode = false;
    /**
     * Ids of the up to two choice buttons. actionIds[choice] is read when a dialog is answered: id
     * 13 carries out the action in each shown handler, and in the shop 14 returns to the list.
     */
    private byte[] actionIds = new byte[2];
    private int actionCount = 0;
    public int choice = 0;
    /**
     * Direction code for each pair of directions, in the same order: row up, column left, row
     * down, column right.
     */
    private final int[] rotationOrder = {1, 3, 2, 4};
    /**
     * Four (row, column) offsets, read in pairs by tracePath.
     */
    private final int[] directions = new int[] { -1, 0, 0, -1, 1, 0, 0, 1 };
    public boolean confirmPending = false;
    /**
     * Distance grid read by tracePath, which expects the target cell to hold the path length and
     * each earlier cell on the route one less.
     */
    public byte[][] grid = null;
    /**
     * Indices into units for the targets that can be chosen; candidateIndex picks the one that
     * states 6 and 8 act on.
     */
    private byte candidates[] = null;
    private int candidateIndex = 0;
    /**
     * Tile the selected unit stood on when its move began; backing out of state 2 puts the unit
     * back there.
     */
    private int anchorX = 0;
    private int anchorY = 0;
    private boolean canAttack = false;
    private boolean canUse = false;
    /**
     * moveLimits[0] sizes moveDirs, and non-zero moveLimits[1] and moveLimits[2] enable canAttack
     * and canUse.
     */
    public byte moveLimits[] = new byte[4];
    /**
     * Direction codes from tracePath, one per step, passed to startPath together with pathLength.
     */
    public int[] moveDirs = null;
    public int pathLength = 0;
    private boolean routeBlocked = false;
    public Unit selectedUnit = null;
    private boolean isTargetLocked = false;
    public static Unit[] units;
    public static String[] labels;
    public static int pageLineCount;
    /**
     * rewardValue is either released as an item or added as funds in state 15; rewardIsItem picks
     * which, and rewardStep counts the item case over several calls.
     */
    private static int rewardValue;
    private static int rewardStep;
    private static boolean rewardIsItem;
    public static int joinUnit;
    public static int selectedColumn;
    public static int selectedPage;
    public int tipIndex = -1;

    /**
     * Moves menuSelection with cycleMenuSlot, then places menu item 3 at the top of item 4 +
     * menuSelection. Example: menuSelection 2 puts item 3 level with item 6.
     */
    private void refreshMenuSlots(int i)
    {
        cycleMenuSlot(i);

        int num = 0;

        for (int j = 0; j < 10; j++) {
            if (menuFlags[j] != -1) {
                num++;
            }
        }

        int slot[] = new int[num];

        for (int k = 0, a = 0; k < 10; k++) {
            if (menuFlags[k] != -1) {
                slot[a] = k;
                a++;
            }
        }

        MenuItem[] menuItems = Resources.menuItems;

        menuItems[3].moveTo(0, menuItems[4 + menuSelection].top);
    }

    // 1 steps back, 2 steps forward to the next used slot
    private void cycleMenuSlot(int delta) {
        int i = 0;
        int n = menuFlags.length;

        if (delta == 1) {
            // Starts one entry back, since menuSelection + n - 1 wraps through % n, and ends on
            // menuSelection itself, so with a single used entry the selection stays put. Example:
            // n 10 and menuSelection 0 try 9, 8, down to 0.
            for (i = (menuSelection + n - 1); i >= menuSelection; i--) {
                if (menuFlags[i % n] != -1) {
                    menuSelection = i % n;

                    return;
                }
            }
        } else if (delta == 2) {
            // Tries menuSelection + 1 up to menuSelection + n, which wraps back to the current
            // entry last. If every entry is -1, or delta is neither 1 nor 2, menuSelection is left
            // unchanged.
            for (i = (menuSelection + 1); i <= (menuSelection + n); i++) {
                if (menuFlags[i % n] != -1) {
                    menuSelection = i % n;

                    return;
                }
            }
        }
    }

    /**
     * Rebuilds the route by walking the distance grid backwards from the target at
     * grid[origin+row][origin+col]. For each step k it looks for a neighbour holding k-1 and
     * stores, at moveDirs[k-1], the direction from that neighbour into the current cell. origin
     * offsets both coordinates into the grid, and moveDirs must hold at least pathLength entries.
     */
    public final void tracePath(int origin, int col, int row) { // walks the distance grid back to build the shortest path
        int i = origin + row;
        int j = origin + col;
        // The target cell's value is the step count; a value of 1 or less skips the walk below.
        this.pathLength = this.grid[origin + row][origin + col];
        int k;

        // Every entry is zeroed first, so steps left from a longer earlier path do not linger past
        // pathLength.
        for (k = 0; k < this.moveDirs.length; k++) {
            this.moveDirs[k] = 0;
        }

        for (k = this.pathLength; k > 1; k--) {
            for (int l = 0; l < 4; l++) {
                byte cell = 0;

                // Neighbours are tried in the order of directions, so when two of them hold k-1
                // the first one wins. If none does, moveDirs[k-1] stays 0 and i, j do not move.
                if ((cell = getCell(this.grid, (i + this.directions[l * 2]), (j + this.directions[(l * 2) + 1]))) == (k - 1)) {
                    // Example: when the neighbour holding k-1 is the row above (l = 0),
                    // rotationOrder gives 1 and reverseDirs[1] gives 2. Likewise a step in from
                    // the left column stores 4, from below 1 and from the right 3.
                    this.moveDirs[k - 1] = BattleScene.reverseDirs[this.rotationOrder[l]];
                    // i and j move onto that neighbour, which becomes the cell searched for k-2 on
                    // the next pass.
                    i += this.directions[l * 2];
                    j += this.directions[(l * 2) + 1];

                    break;
                }
            }
        }

        // Index 0 has no step of its own and repeats the first move. Example: pathLength 3 fills
        // moveDirs[2] and moveDirs[1], then moveDirs[0] copies moveDirs[1].
        this.moveDirs[0] = this.moveDirs[1];
    }

    /**
     * Backs out of the current state: each case undoes what handleState set up or closes an open
     * dialog, then picks the state to return to with setMenuState. Cases that return early leave
     * state unchanged and only close a dialog or re-enable a menu item.
     */
    private void updateState()
    {
        switch (this.state)
        {
	        case 0:
	            inMenu = true;
	            hideActionMenu();
	            setMenuState(21);

	            break;
            case 1:
                if ((this.selectedUnit != null) && this.isTargetLocked) {
                    Unit.detach(this.selectedUnit);
                    Unit.attach(this.selectedUnit);
                    this.centerView(this.selectedUnit.tileX, this.selectedUnit.tileY);

                    this.selectedUnit = null;
                    this.isTargetLocked = false;
                }

                setMenuState(0);

                break;

            case 2: //  choices after move
                // A unit that has moved is put back: tileX and tileY return to anchorX and
                // anchorY, its action and move are reset and enterNode runs again before the scene
                // returns to state 1.
                if (this.selectedUnit.hasMoved()) {
                    this.selectedUnit.tileX = this.anchorX;
                    this.selectedUnit.tileY = this.anchorY;
                    inMenu = false;
                    this.selectedUnit.setAction(0);
                    this.selectedUnit.resetMove();
                    this.enterNode(this.selectedUnit);
                    setMenuState(1);
                }

                break;
            case 3:
                // While confirmPending is set, backing out of state 3 does nothing.
                if (this.confirmPending) {
                    break;
                }

                if (this.choiceVisible) {
                    this.choiceVisible = false;
                    this.dialogVisible = false;
                    Resources.menuItems[0].setEnabled(true);

                    return;
                }

                inMenu = false;
                setMenuState(0);

                break;
            case 4: //   move
                if ((this.selectedUnit != null) && this.isTargetLocked) {
                    this.isTargetLocked = false;
                }

                if (this.isSetupDone) {
                    setMenuState(19);
                } else {
                    setMenuState(0);
                }

                break;
            case 5:
                this.buildActionMenu(true);
                Unit.clearHighlights();
                setMenuState(2);
                break;
            case 6:
                this.centerView(this.selectedUnit.tileX, this.selectedUnit.tileY);
                setMenuState(2);
                break;
            case 8:
                this.centerView(this.selectedUnit.tileX, this.selectedUnit.tileY);
                setMenuState(2);
                break;
            case 9:
                if (confirmMode) {
                    confirmMode = false;
                    Resources.menuItems[31].setEnabled(true);

                    return;
                }

                buildActionMenu(true);
                setMenuState(2);
                break;
            case 12:
                this.centerView(this.selectedUnit.tileX, this.selectedUnit.tileY);
                setMenuState(2);
                break;
            case 13:
                // Backing out of the shop walks menuMode one level up: mode 0 closes the shop,
                // mode 1 leaves the list and offers actions 15 and 16 again in mode 0, and mode 2
                // drops the offer and shows the list prompt in mode 1.
                if (menuMode == 0) {
                    shopMessage = 9;
                    this.dialogVisible = false;
                    menuMode = 4;
                    this.closeShop();
                } else if (menuMode == 1) {
                    shopMessage = 0;
                    this.dialogVisible = false;
                    this.updateItemButtons(actionIds, this.actionIds.length, false);
                    actionIds[0] = 15;
                    actionIds[1] = 16;
                    actionCount = 2;

                    this.updateEquipButtons(this.actionIds, actionCount);
                    menuMode = 0;
                    this.setHotkeys(-1, 55);
                    buying = true;
                } else if (menuMode == 2) {
                    shopMessage = buying ? 1 : 3;

                    if (buying) {
                        this.showDialog(Resources.getString(20, 0), 14);
                    } else {
                        this.showDialog(Resources.getString(20, 1), 14);
                    }

                    menuMode = 1;
                    this.setHotkeys(56, 55);
                } else if (menuMode == 3) {
                    this.returnToShopList();
                } else if (menuMode == 4) {
                    this.closeShop();
                }
                break;
            case 15:

                break;

            case 17: //  in-game sound settings, return
                // Volume and the fastMove flag are saved before returning to state 3.
                Settings.save(0, 0, Audio.getVolume());
                Settings.save(0, 2, fastMove);
                this.setMenuState(3);

                break;

            case 19:
                // Backing out while a unit is being placed returns it to savedSlot. slotFilled is
                // untouched, since the preview never changed it.
                if (pickingSlot && !awaitingAnswer) {
                    selectedUnit.setSlot(savedSlot, true);
                    pickingSlot = false;
                    ShuiHuCanvas.closePanel();
                    setHotkeys(70, -1);

                    break;
                }

                // With the final placement question open, backing out dismisses it and placing
                // goes on.
                if (dialogVisible && choiceVisible && awaitingAnswer) {
                	awaitingAnswer = false;

                    dialogVisible = false;
                    choiceVisible = false;
                    setHotkeys(70, -1);
                }

                break;

            case 21:
                if (choiceVisible) {
                    choiceVisible = false;
                    dialogVisible = false;
                    Resources.menuItems[90].setEnabled(true);

                    return;
                }

                inMenu = false;
                setMenuState(0);

                break;
            case 22:
                setHotkeys(56, 55);

                if (confirmMode) {
                    confirmMode = false;
                    dialogVisible = false;
                    choiceVisible = false;
                    Resources.menuItems[15].setEnabled(true);
                    Resources.menuItems[31].setEnabled(true);

                    return;
                }

                // rewardStep 3 is set only when state 15 opened the piece list, so leaving the
                // list ends that turn step.
                if (rewardStep == 3) {
                    advanceTurn();

                    return;
                }

                inMenu = false;
                setMenuState(0);

                break;
            case 26:
                // A dialog open in state 26 is closed first; a second back-out returns to state 3.
                if (dialogVisible) {
                    dialogVisible = false;

                    break;
                }

                setMenuState(3);

                break;
            case 27:
                Resources.showScreen(24);
                setMenuState(3);

                break;
            default:

                break;
        }

        return;
    }

    /**
     * Acts on the current state: selects a tile, starts a move, runs the chosen action, steps the
     * shop or the reward, or answers an open question. Each case either does its work and moves on
     * with setMenuState, or returns early while a dialog still needs an answer.
     */
    private void handleState()
    {
        switch (this.state) {
            case 0:
                selectTile();

                break;

            case 1:
                // The unit under the cursor decides the step: an empty tile starts the traced
                // route and goes to state 2, the selected unit's own tile goes to state 2 without
                // moving, and any other unit leaves state 1 unchanged.
                Unit unit = Unit.findAt(this.cameraX + this.cursorX, this.cameraY + this.cursorY, this.tileMap.offsetX, this.tileMap.offsetY);

                if (unit == null) {
                    // A pathLength of 0 or 1 means no step was traced, so the unit is not started
                    // on a path.
                    if (this.pathLength > 1) {
                        this.selectedUnit.startPath(this.moveDirs, this.pathLength, this.tileMap.offsetX, this.tileMap.offsetY);
                    }

                    this.setMenuState(2);

                    return;
                }

                if (unit == this.selectedUnit) {
                    this.setMenuState(2);

                    break;
                }

                break;

            case 2:     //  choices after move
                if (this.inMenu) {
                    handleActionMenu();

                    break;
                }

                break;
            case 3:
                handleSystemMenu();

                break;
            case 4: //   move
                // When both limits are non-zero, each press swaps which of attack and use is
                // active. handleDeploySelect starts the pair as opposites, so they stay opposites.
                if ((this.moveLimits[1] != 0) && (this.moveLimits[2] != 0)) {
                    this.canAttack = !this.canAttack;
                    this.canUse = !this.canUse;

                }

                break;
            case 5:
                castSelectedSkill();

                break;
            case 6:
                this.selectedUnit.attack(units[this.candidates[candidateIndex]]);
                this.setMenuState(0);
                break;
            case 8:
                this.selectedUnit.useSkillOn(units[this.candidates[candidateIndex]]);
                this.setMenuState(0);
                break;
            case 9:
                this.useSelectedPiece();

                break;
            case 12:
                setMenuState(14);
        		// commands[commandOffset + 3] picks the map event that fires, and
        		// commands[commandOffset] is then cleared. commandOffset + 3 must stay below 40.
        		fireEvent(mapEvents[commands[(commandOffset + 3)]].eventId);
        		commands[commandOffset] = 0;

                break;
            case 13:
                updateShop();

                break;
            case 15:
                if (rewardIsItem) {
                    boolean end = false;
                    // With fewer than 100 items the piece is released and the turn advances at
                    // once. Otherwise rewardStep counts 1, then 2 over the next calls, and then
                    // the piece list opens in state 22 with rewardStep 3. There the turn advances
                    // after a piece is removed or when the list is left.
                    if (rewardStep == 0) {
                    	end = Unit.itemCount(0, 0) < 100;
                        if(end == false) {
                        	rewardStep = 1;
                        }
                    }else if (rewardStep == 1) {
                        rewardStep = 2;
                    }else if (rewardStep == 2) {
                        rewardStep = 3;
                        confirmMode = false;
                        rowIndex = 0;
                        listSlotCount = 0;
                        firstVisible = 0;
                        lastVisible = Unit.lastIndex(0, 0);
                        scanEntries(Unit.inventory, firstVisible, true, 0, 0);
                        this.updateSlots(listSlots, listSlotCount);

                        Resources.menuItems[99].moveTo(0, 0);
                        this.setMenuState(22);
                    }

                    if (end) {
                    	Unit.release(rewardValue);
                        this.advanceTurn();

                        return;
                    }

                    break;
                }
                // A reward that is not an item is added to funds, and state 15 is left as it is.
                Unit.addFunds(rewardValue);
                break;
            case 18:
                this.inMenu = false;
                this.setMenuState(0);

                break;
            case 19:
            	// awaitingAnswer was set by a finished placement. Action 13 resets the scene; any
            	// other answer goes back to picking.
            	if (dialogVisible && choiceVisible) {

            		awaitingAnswer = false;
                    if (actionIds[choice] == 13) {
                        this.setHotkeys(54, 55);
                        dialogVisible = false;
                        choiceVisible = false;
                        resetState();
                    } else {
                        dialogVisible = false;
                        choiceVisible = false;
                        setHotkeys(70, -1);
                    }

                    return;
                }

                this.handleDeploySelect();

                break;
            case 20:
                this.startSelection();
                break;
            case 21:
                handleMenuSelection();

                break;
            case 22:
                handlePieceMenu();

                break;
            case 26:
                if (dialogVisible) {
                    dialogVisible = false;

                    return;
                }

                // choice 0 changes to screen 1. choice 1 changes to screen 5 unless some unit in
                // the list has typeId 99, in which case message 80 is shown instead.
                if (choice == 0) {
                	ShuiHuCanvas.changeScreen(1);

                } else if (choice == 1) {
                	boolean pass = true;
                    for(Unit node = Unit.first; node != null; node = node.next) {
                    	if(node.typeId == 99) {
                    		pass = false;

                    		break;
                    	}
                    }

                	if (pass) {
                        ShuiHuCanvas.changeScreen(5);
                    } else {
                        this.showDialog(Resources.getString(0, 80), 76);
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * Runs the state-21 menu entry at menuSelection: 0 goes to state 18, 1 returns to state 0 and
     * calls handleSelectPress with focusedUnitIndex set to the leader's id, 2 opens the piece list
     * in state 22 at its first row, and 3 asks a yes/no question that leads to
     * beginTurnTransition.
     */
    private void handleMenuSelection() {
        switch (menuSelection) {
            case 0:
                setMenuState(18);

                break;
            case 1:
                inMenu = false;
                this.setMenuState(0);

                focusedUnitIndex = Unit.getLeader().id;
                handleSelectPress();

                break;
            case 2:
                this.confirmMode = false;
                rowIndex = 0;
                listSlotCount = 0;
                firstVisible = 0;
                // lastVisible is the last used inventory index, and scanEntries fills listSlots
                // starting from firstVisible 0.
                lastVisible = Unit.lastIndex(0, 0);
                scanEntries(Unit.inventory, firstVisible, true, 0, 0);
                this.updateSlots(listSlots, listSlotCount);

                Resources.menuItems[99].moveTo(0, 0);
                this.setMenuState(22);

                return;
            // The first pass shows a yes/no dialog and disables item 90. The next call with
            // dialogVisible and choiceVisible acts on the answer, and action 13 leads to
            // beginTurnTransition.
            case 3:
                if ((this.dialogVisible) && (this.choiceVisible)) {
                    if (this.actionIds[this.choice] == 13) {
                        beginTurnTransition();
                        this.setMenuState(0);
                        this.inMenu = false;
                    } else {
                        Resources.menuItems[90].setEnabled(true);
                    }


                    this.dialogVisible = false;
                    this.choiceVisible = false;

                    return;
                }

                Resources.menuItems[90].setEnabled(false);
                this.showDialog(Resources.getString(0, 60), 76);
                this.showChoice(50, 100);
                break;
            default:
                break;
        }
    }

    /**
     * Keeps unit.slot, slotFilled[slot] and the cell sprite frame in step. Filling shows frame 1;
     * clearing sets the unit's slot to -1 and shows frame 0.
     */
    private static void setSlotFilled(Unit unit, byte slot, boolean filled) {
        if (filled) {
            unit.setSlot(slot, true);
            slotFilled[slot] = true;

            cellSprites[slot].setFrame(1);
        } else {
            unit.setSlot((byte) -1, true);
            slotFilled[slot] = false;

            cellSprites[slot].setFrame(0);
        }
    }

    /**
     * Handles a press during placement. With no unit picked, it selects the unit under the cursor:
     * a side-0 unit whose slot allows it is picked and previewed in a free cell, and a unit of any
     * other side moves the scene to state 4. With a unit picked, it commits the chosen cell and
     * asks for confirmation once every unit has a slot.
     */
    private void handleDeploySelect() {
		if (pickingSlot) {
			// pickedSlot is the cell under the picker cursor; previousSlot is the slot the unit
			// held when picking began, -1 if it had none.
			byte pickedSlot = cellOrder[cursorIndex];
            byte previousSlot = savedSlot;

            // Choosing the cell the unit already held frees it, leaving the unit with slot -1.
            if(previousSlot == pickedSlot) {
                if(slotFilled[pickedSlot]) {
                    setSlotFilled(selectedUnit, pickedSlot, false);
                }
            }else if(previousSlot != pickedSlot) { //PICKED
                if(slotFilled[pickedSlot]) { // slot taken: swap with the unit holding it
                	Unit unit;

                    // Finds the other unit whose slot equals pickedSlot.
                    for(unit = Unit.first; unit != null; unit = unit.next) {
                    	if(unit == selectedUnit) {
                        	continue;
                        }

                    	if(unit.slot == pickedSlot) {
			                break;
                        }
                    }

                    // Order matters here: each clear resets slotFilled for its slot, so both slots
                    // are cleared before either is reassigned. Clearing after assigning would leave
                    // slotFilled false for a slot that is in use.
                    if(previousSlot != -1) {
                        setSlotFilled(selectedUnit, previousSlot, false);
                    }

                    // Example: the unit moves from slot 2 to slot 5 held by another unit; slots 2
                    // and 5 are cleared, the picked unit takes 5 and the other unit takes 2. With
                    // previousSlot -1 the other unit is left with slot -1.
                    setSlotFilled(unit, pickedSlot, false);
                    setSlotFilled(selectedUnit, pickedSlot, true);

                    if(previousSlot != -1) {
                        setSlotFilled(unit, previousSlot, true);
                    }
                } else { //EMPTY
                	// For an empty cell, the old slot, if any, is freed before the new one is
                	// filled.
                	if(previousSlot != -1) {
                        setSlotFilled(selectedUnit, previousSlot, false);
                	}

                    setSlotFilled(selectedUnit, pickedSlot, true);
                }
            }

            pickingSlot = false;
            setHotkeys(70, -1);
            ShuiHuCanvas.closePanel();

            // Once no unit is left with slot -1, the placement is complete and a confirmation
            // dialog opens. awaitingAnswer makes state 19 treat the answer as final.
            boolean allPlaced = true;

			for(Unit node = Unit.first; node != null; node = node.next){
                if(node.slot == -1) {
                    allPlaced = false;

                    break;
                }
            }

			if(allPlaced) { // every unit has a slot
				awaitingAnswer = true;
			    showDialog(Resources.getString(0, 71), 76);
                showChoice(50, 100);
                setHotkeys(54, 55);
			}

			return;
		}

		// Offsets default to 0 when no tileMap is set.
		Unit unit = Unit.findAt(this.cameraX + this.cursorX, this.cameraY + this.cursorY, (this.tileMap != null) ? this.tileMap.offsetX : 0, (this.tileMap != null) ? this.tileMap.offsetY : 0);

        if (unit != null) {
            this.selectedUnit = unit;

            if (unit.side == 0) {
                boolean done = true;

                for (int i = 0; i < 15; i++) {
                    if ((unit.slot != -1) && !isAvailable[unit.slot]) {
                        done = false;

                        break;
                    }
                }

                if(done) {
                    // savedSlot keeps the unit's current slot so that cancelling in state 19 can
                    // put it back.
                    savedSlot = unit.slot;
                    pickingSlot = true;
                    this.isTargetLocked = false;

                    // The cursor starts on the first cell of cellOrder, from activeCount on, that
                    // is not flagged. If every cell up to rosterCount is taken, it stays at
                    // activeCount.
                    cursorIndex = activeCount;

                    for(int i = activeCount; i < rosterCount; i++) {
                        if(!slotFilled[cellOrder[i]]) {
                            cursorIndex = i;

                            break;
                        }
                    }

                    // The unit is moved to the cursor cell as a preview only. slotFilled changes
                    // only when a cell is confirmed through setSlotFilled.
                    unit.setSlot(cellOrder[cursorIndex], true);
                    setHotkeys(54, 55);
                    ShuiHuCanvas.openPanel();
                }
            } else {
                this.isTargetLocked = false;
                this.setMenuState(4);
                this.setHotkeys(-1, 55);
            }

            if (this.state == 4) //   move
            {
                // Move setup runs whenever the scene is in state 4 after the selection above, and
                // records the unit's starting tile for backing out of state 2.
                enterNode(unit);
                this.anchorX = unit.tileX;
                this.anchorY = unit.tileY;
                // At most one of canAttack and canUse starts true, and canAttack wins when both
                // limits are non-zero.
                this.canAttack = (this.moveLimits[1] != 0);
                this.canUse = !this.canAttack && (this.moveLimits[2] != 0);

                // tracePath writes moveDirs[0] through moveDirs[pathLength-1], so the buffer is
                // sized for moveLimits[0]+1 entries. An array from an earlier move is reused when
                // it is large enough.
                if ((this.moveDirs == null) || (this.moveDirs.length < (this.moveLimits[0] + 1)))
                {
                    this.moveDirs = new int[this.moveLimits[0] + 1];
                }

                // pathLength 0 means no route yet, so state 1 starts no path until tracePath sets
                // one.
                this.pathLength = 0;
                this.routeBlocked = false;
            }
        }
    }

    /**
     * menuMode runs 0 (open list), 1 (item chosen, price shown), 2 (answer to the offer), 3 (back
     * to list), 4 (finish). buying works on shopItems through purchase; otherwise it works on
     * Unit.inventory and sells. shopMessage holds the code of the message on screen, and
     * returnToShopList reads it back.
     */
    private void updateShop()
    {
        MenuItem[] menuItems = Resources.menuItems;

        if (menuMode == 0) {
            itemScroll = 0;
            itemCursor = 0;
            menuMode = 1;
            this.setHotkeys(56, 55);

            if (buying) {
                shopMessage = 1;
                this.showDialog(Resources.getString(20, 0), 14);
                this.updateItemButtons(shopItems, itemScroll, true);
            } else {
                shopMessage = 3;
                this.showDialog(Resources.getString(20, 1), 14);
                this.updateItemButtons(Unit.inventory, itemScroll, true);

                if(Unit.itemCount(0, 0) == 0) {
                	shopMessage = 7;
                    this.showDialog(Resources.getString(20, 6), 14);
                	menuMode = 3;
                }
            }

            menuItems[43].moveTo(0, 0);
        } else if (menuMode == 1) {
            actionCount = 2;
            actionIds[0] = 13;
            actionIds[1] = 14;
            this.updateEquipButtons(this.actionIds, actionCount);
            this.choice = 0;
            menuMode = 2;

            if (buying) {
                // Buying price is column 2 of the item type's stats, raised by half in shop kind 2
                // with integer division. Example: 25 becomes 75 / 2 = 37.
                int score = Unit.typeStats[shopItems[(itemScroll + itemCursor)]][2];

                shopMessage = 2;

                if(shopKind == 2) {
                	score = (score * 3) / 2;
                }

                // An owned type gets message 9 instead of a price; otherwise the XXXX placeholder
                // of message 2 is replaced by the price, and the result is put in labels[0].
                if(Unit.isOwnedType(shopItems[(itemScroll + itemCursor)])) {
                	labels[0] = Resources.getString(20, 9);
                } else {
                	replaceMessagePart(0, 20, 2, "XXXX", (new StringBuffer()).append("").append(score).toString());
                }

                this.showDialog(labels[0], 14);
            } else {
                byte itemType = Unit.inventory[itemScroll + itemCursor];

                // An owned type is not offered for sale: message 8 is shown, and mode 3 then
                // returns to the list.
                if(Unit.isOwnedType(itemType)) {
                    menuMode = 3;
                    shopMessage = 5;
                    this.showDialog(Resources.getString(20, 8), 14);
                }else {
                    shopMessage = 4;

                    byte num = Unit.inventoryCounts[itemScroll + itemCursor];

                    int cost = Unit.typeStats[Unit.inventory[itemScroll + itemCursor]][2];

                    // Selling price is cost times count, divided by twice column 5 of the type's
                    // stats. Example: cost 40, count 3 and a column 5 value of 2 give 120 / 4 =
                    // 30.
                    int maxPrice = cost * num;

                    int finalPrice = maxPrice / (2 * Unit.typeStats[Unit.inventory[itemScroll + itemCursor]][5]);

                    replaceMessagePart(1, 20, 3, "XXXX", (new StringBuffer()).append("").append(finalPrice).toString());

                    this.showDialog(labels[1], 14);
                }
            }

            this.setHotkeys(-1, 55);
        } else if (menuMode == 2) {
            // Action 13 takes the offer; action 14 returns to the list without trading.
            if (actionIds[choice] == 13)
            {
                menuMode = 3;

                // shopMessage is 2 only after a buying offer, so any other code here means a sale
                // is being answered.
                if(shopMessage != 2) { // selling an owned item
                    byte num = Unit.inventoryCounts[itemScroll + itemCursor];

                    int cost = Unit.typeStats[Unit.inventory[itemScroll + itemCursor]][2];

                    int maxPrice = cost * num;

                    int finalPrice = maxPrice / (2 * Unit.typeStats[Unit.inventory[itemScroll + itemCursor]][5]);

                    Unit.removeItem(itemScroll + itemCursor);
                    Unit.addFunds(finalPrice);

                    // itemScroll values that are multiples of 5 go back to 0 and others are kept,
                    // and the cursor returns to the top row. Example: 10 becomes 0, 3 stays 3.
                    if((itemScroll % 5) == 0) {
                    	itemScroll = 0;
                    }

                    itemCursor = 0;
                    this.updateItemButtons(Unit.inventory, itemCursor, true);

                    menuItems = Resources.menuItems;
                    menuItems[43].setEnabled(true);
                    menuItems[43].moveTo(0, 0);

                    shopMessage = 8;
                    this.showDialog(Resources.getString(20, 7), 14);

                    return;
                }

                int score = Unit.typeStats[shopItems[(itemScroll + itemCursor)]][2];

                if(shopKind == 2) {
                	score = (score * 3) / 2;
                }

                // purchase returns 0, 1 or 2, each shown with its own message and shopMessage code.
                // Other values leave the dialog unchanged.
                int soldSuccess = Unit.purchase(shopItems[(itemScroll + itemCursor)], score);

                if (soldSuccess == 0) {
                    shopMessage = 8;
                    this.showDialog(Resources.getString(20, 7), 14);

                    // When the bought type is now owned, the scene returns to the list at once,
                    // and the list prompt replaces the success message.
                    if(Unit.isOwnedType(shopItems[(itemScroll + itemCursor)])) {
                    	returnToShopList();
                    }
                } else if (soldSuccess == 1) {
                    shopMessage = 5;
                    this.showDialog(Resources.getString(20, 4), 14);
                } else if (soldSuccess == 2) {
                    shopMessage = 6;
                    this.showDialog(Resources.getString(20, 5), 14);
                }
            } else if (actionIds[choice] == 14)
            {
                shopMessage = buying ? 1 : 3;

                if (buying) {
                    this.showDialog(Resources.getString(20, 0), 14);
                } else {
                    this.showDialog(Resources.getString(20, 1), 14);
                }

                menuMode = 1;
                this.setHotkeys(56, 55);
            }
        } else if (menuMode == 3) {
            returnToShopList();
        } else if (menuMode == 4) {
            this.closeShop();
        }
    }

    /**
     * Puts the shop back in mode 1 with the buy or sell prompt; modes 2 and 3 return here.
     */
    private void returnToShopList() {
        menuMode = 1;
        this.setHotkeys(56, 55);

        if (buying) {
            // Code 5 is the message for purchase result 1; while buying it leads to screen 3.
            if (shopMessage == 5) {
            	ShuiHuCanvas.changeScreen(3);
            }

            shopMessage = 1;
            this.showDialog(Resources.getString(20, 0), 14);
        } else {
            shopMessage = 3;
            this.showDialog(Resources.getString(20, 1), 14);

            // With the inventory empty the list closes: back to mode 0, buying set and actions 15
            // and 16, with item 43 disabled.
            if(Unit.itemCount(0, 0) == 0) {
                shopMessage = 0;
                dialogVisible = false;
                menuMode = 0;
                buying = true;
                actionIds[0] = 15;
                actionIds[1] = 16;
                this.updateEquipButtons(this.actionIds, actionCount);
                Resources.menuItems[43].setEnabled(false);
            }
        }
    }

    /**
     * clearScript runs first; then the unit's turn is ended and the move target updated, except in
     * shop kind 2.
     */
    private void closeShop() {
        clearScript();

        // In shop kind 2 the unit's turn is not ended; the scene only returns to state 0.
        if(shopKind != 2) {
        	selectedUnit.endTurn();
        	this.updateMoveTarget();
        } else {
            this.inMenu = false;
        	this.setMenuState(0);
        }
    }

    /**
     * Works the piece list over three calls. A press on a filled row sets confirmMode and shows
     * action 12. The next call disables item 15 and shows the removal question. The call after
     * that reads the answer and removes the piece on action 13.
     */
    private void handlePieceMenu() {
        // slot is the item type in the highlighted row; -1 marks an empty row, which ignores the
        // press.
        byte slot = Unit.inventory[listSlots[rowIndex]];

        if (confirmMode) {
            if (this.dialogVisible && this.choiceVisible) {
                this.setHotkeys(56, 55);

                boolean done = false;

                if(actionIds[choice] == 13) {
                    Unit.removeItem(listSlots[rowIndex]);
                    done = true;
                } else {
                	confirmMode = false;
                }

                if (done) {
                	firstVisible = Unit.firstIndex(0, 0);
                	lastVisible = Unit.lastIndex(0, 0);

                	// If firstVisible equals lastVisible after the removal, the list closes and
                	// the scene returns to state 0.
                	if(firstVisible == lastVisible) {
                		this.inMenu = false;
                        this.setMenuState(0);
                	} else {
                		listSlotCount = 0;
                		scanEntries(Unit.inventory, listSlots[4] - 5, true, 0, 0);

                		// rowIndex is kept below listSlotCount after the list is rebuilt.
                		if(rowIndex >= listSlotCount) {
                			rowIndex = listSlotCount - 1;
                		}

                		this.updateSlots(listSlots, listSlotCount);
                	}

                	// In reward mode (rewardStep 3), removing a piece clears the current command,
                	// releases the reward and calls advanceTurn.
                	if(rewardStep == 3) {
                		commands[commandOffset] = 0;
                		Unit.release(rewardValue);
                		advanceTurn();
                	}
                }

                confirmMode = false;
                dialogVisible = false;
                choiceVisible = false;
                Resources.menuItems[15].setEnabled(true);
                Resources.menuItems[31].setEnabled(true);

                return;
            }

            Resources.menuItems[15].setEnabled(false);
            this.showDialog(Resources.getString(0, 63), 76);
            this.showChoice(50, 100);
        } else {
            if(slot != -1) {
            	this.setHotkeys(-1, 55);
                this.confirmMode = true;
                Resources.menuItems[31].setEnabled(false);
                actionCount = 1;
                this.actionIds[0] = 12;
                this.actionIds[1] = -1;

                this.updateEquipButtons(this.actionIds, actionCount);
                choice = 0;
            }
        }
    }

    /**
     * Uses the highlighted piece on the selected unit; when its count reaches 0 the inventory
     * entry is removed, and the scene returns to state 0 with the menu closed.
     */
    private void useSelectedPiece() {
        this.selectedUnit.useItem(listSlots[rowIndex]);

        if(Unit.inventoryCounts[listSlots[rowIndex]] == 0) {
            Unit.removeItem(listSlots[rowIndex]);
        }

        this.setMenuState(0);
        inMenu = false;
    }
}
