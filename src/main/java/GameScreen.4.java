public final class GameScreen {
    public static int scrollX;
    public static int scrollY;
    public static int cursorX;
    public static int cursorY;
    public static byte defeatReason;
    public MapData tileMap;
    public static boolean soundEnabled = true;
    public static boolean musicEnabled = false;
    public MenuItem[] buttons2;
    public static int focusState = 0;
    public static int labelItem = 1;
    public static int frameCounter = 0;
    public static int listStep = 1;
    public static boolean[] solved;
    public static byte[] levelOrder;
    public static byte levelCount;
    public static byte minListIndex;
    public static int levelCursor;
    public static Animation[] levelAnims;
    public static boolean inLevelList = false;
    public int selectedLevel = -1;
    public int pageOffset2;
    public static boolean confirmPending;
    public int panelX = 0;
    public int panelY = 0;
    public int panelShift = 0;
    public int panelStep = 15;
    public int panelWidth = 75;
    public int offsetX = 0;
    public int offsetY = 0;
    public int offsetShift = 0;
    private static int lastCommand = -1;
    public int anchorX = 0;
    public int mode = 0;
    private boolean inMenuMode = false;
    private int[] slots = new int[10];
    public static int[] routeData = new int[40];
    public static int routeDataIndex = 0;
    public static byte[] entries;
    public static int pageStart;
    public static int pageOffset;
    public static boolean compactView = true;
    public static int state = 0;
    public int sectionIndex = 0;
    private boolean actionPending = false;
    private int actionTarget = -1;
    private Unit currentNode = null;
    public boolean queued = false;
    public int transitionStep = 0;
    public static Animation dialog = null;
    // Index i holds the direction opposite to direction i.
    public static final int[] directionMirror = {0, 2, 1, 4, 3};
    private int turnCount = 0;
    private int lastRow = 0;
    private int lastCol = 0;
    private int[] listItems = new int[5];
    private int listCount = 0;
    public static int listIndex = 0;
    public int minRow = 0;
    public int listLimit = 0;
    private boolean locked = false;
    private int confirmCount = 0;
    public int answerIndex = 0;
    private final int[] directionDeltas = {-1, 0, 0, -1, 1, 0, 0, 1};
    public byte[][] pathGrid = null;
    private byte[] routeOrder = null;
    private int routePos = 0;
    private int routeLength = 0;
    private int gridOrigin = 0;
    private int dragStartX = 0;
    private int dragStartY = 0;
    public byte[] maxTurns = new byte[4];
    public byte bitCount = 0;
    public int[] moveHistory = null;
    public int historyDepth = 0;
    private boolean blocked = false;
    public Unit current = null;
    public static Unit[] units;
    public static int levelTotal;
    public static int timerFrames;
    public static int timerLimit;

    /**
     * Walks forward along next links to the first unit with typeId other than -1 and status other
     * than 5. At the chain's end it wraps to the root of the unit's kind. A full lap back to the
     * start keeps the current unit. Kind 0 units are expanded before the move, and the new one is
     * selected after it.
     */
    private void selectNextLevel() {
        if (selectedLevel == -1) {
            return;
        }

        Unit node = units[selectedLevel];
        if (node.kind == 0) {
            node.expand();
        }

        Unit start = node;
        Unit next;
        do {
            next = node.next;
            if (start == next) {
                break;
            }
            // Past the end of the chain: wrap to the root of this node's kind.
            if (next == null) {
                if (node.kind == 0) {
                    next = Unit.rootNode;
                } else if (node.kind == 2) {
                    next = Unit.secondRoot;
                } else if (node.kind == 1) {
                    next = Unit.thirdRoot;
                }
            }
            if (next.typeId != -1 && next.status != 5) {
                break;
            }
            node = next;
        } while (true);

        if (next.kind == 0) {
            next.select();
        }
        selectedLevel = next.id;
    }

    /**
     * Finds the last eligible unit (typeId other than -1, status other than 5) before the current
     * one in its kind's chain, scanning forward from the root.
     */
    private void selectPrevLevel() {
        if (selectedLevel == -1) {
            return;
        }

        Unit node = units[selectedLevel];
        if (node.kind == 0) {
            node.expand();
        }

        Unit found = null;
        Unit scan = null;
        if (node.kind == 0) {
            scan = Unit.rootNode;
        } else if (node.kind == 2) {
            scan = Unit.secondRoot;
        } else if (node.kind == 1) {
            scan = Unit.thirdRoot;
        }

        // With node null, the loop ends only at the chain's end. From the root, the search
        // therefore wraps to the last eligible unit.
        if (node == scan) {
            node = null;
        }

        // Last eligible node before the current one, or in the whole chain when the current one is the root.
        for (; node != scan; scan = scan.next) {
            if (scan.typeId != -1 && scan.status != 5) {
                found = scan;
            }
        }

        if (found.kind == 0) {
            found.select();
        }
        selectedLevel = found.id;
    }

    /**
     * Levels sit in rows of 4. Direction 1 moves back a row, 2 forward a row, 3 one left, and
     * anything else one right. Row moves keep the column when they wrap. Left and right wrap
     * between minIndex and the last level. Example with 10 levels and minIndex 0: back a row from
     * 3 gives -1, which returns to column 3; 3 plus 8 is 11, too big, so the result is 7. Forward
     * from 9 gives 13, which wraps to column 1.
     */
    private void moveLevelCursor(int dir, int minIndex) {
        int total = levelCount;
        int mod = total / 4;
        int modul = mod * 4;
        if (dir == 1) {
            levelCursor -= 4;
            if (levelCursor < minIndex) {
                levelCursor += 4;
                levelCursor %= 4;
                levelCursor += modul;

                while (levelCursor >= total) {
                    levelCursor -= 4;
                }
            }
        } else if (dir == 2) {
            levelCursor += 4;
            if (levelCursor > total - 1) {
                levelCursor -= 4;
                levelCursor %= 4;
                while (levelCursor < minIndex) {
                    levelCursor += 4;
                }
            }
        } else if (dir == 3) {
            levelCursor--;
            if (levelCursor < minIndex) {
                levelCursor = total - 1;
            }
        } else {
            levelCursor++;
            if (levelCursor > total - 1) {
                levelCursor = minIndex;
            }
        }
        // levelOrder maps a cursor position to a level id.
        byte levelId = levelOrder[levelCursor];
        current.focusLevel(levelId, true);
    }

    /**
     * Passes defeatReason to the map as its level before the state change.
     */
    private static void exitToMenu() {
        ShuiHuMap.level = defeatReason;
        shuiHuMIDlet.instance.changeState(3, 2, 3);
        ImageDraw.setup(2, 0);
    }

    private static void exitLevel() {
        shuiHuMIDlet.instance.changeState(2, 2, 4);
        ImageDraw.setup(2, 0);
    }

    /**
     * Runs only in mode 0. From a selected kind 0 unit, it searches forward for the next unit
     * whose status is neither 5 nor 2, wrapping to rootNode; a full lap lands back on the start.
     * Without a kind 0 selection, the search starts at rootNode.
     */
    private void focusCurrentLevel() {
        if (mode == 0) {
            Unit u = null;
            if (selectedLevel != -1) {
                u = units[selectedLevel];
            }

            Unit target;
            if (u != null && u.kind == 0) {
                u.expand();

                Unit end = u;
                Unit scan;
                for (scan = u.next; scan != end; scan = scan.next) {
                    if (scan == null) {
                        scan = Unit.rootNode;
                    }
                    if (scan.status != 5 && scan.status != 2) {
                        break;
                    }
                }
                target = scan;
            } else {
                for (target = Unit.rootNode; target.status == 5 || target.status == 2; target = target.next) {
                }
            }

            if (target != null) {
                target.select();
                setCameraCenter(target.x, target.y);
                if (selectedLevel != target.id) {
                    selectedLevel = target.id;
                    pageOffset2 = -74;
                }
            }
        }
    }

    /**
     * Chooses actionTarget by mode. Mode 13 acts only in state 1, reading entries in compact view
     * and Unit.itemIds otherwise.
     */
    private void handleAction() {
        if (lastCommand == 57 || lastCommand == 56) {
            setPendingKeys(-1, 55);
        }
        if (mode == 0 || mode == 19) {
            if (selectedLevel != -1) {
                updateSoftKeys(selectedLevel);
                actionPending = true;
                ShuiHuMap.resetSelection();
                setPendingKeys(57, 55);
            }
        } else if (mode == 5) {
            actionPending = true;
            actionTarget = Unit.itemIds[listItems[listIndex]];
        } else if (mode == 9 || mode == 22) {
            if (!locked) {
                actionPending = true;
                actionTarget = Unit.itemIds[listItems[listIndex]];
            }
        } else if (mode == 13) {
            if (state == 1) {
                actionPending = true;
                if (compactView) {
                    actionTarget = entries[pageStart + pageOffset];
                } else {
                    actionTarget = Unit.itemIds[pageOffset];
                }
            }
        }

        if (actionTarget != -1) {
            showActionInfo();
        }
    }

    private void showActionInfo() {
        Control[] buttons = Resources.buttons;
        buttons[64].setParams(new short[]{14, (short) Unit.actionTable[actionTarget][15]});

        buttons[62].setVisible(true);
        short[] params = new short[]{14, (short) Unit.actionTable[actionTarget][15]};
        buttons[62].setParams(params);
    }

    /**
     * Column 1 of the unit's kindTable row gives the level type, which sets the third parameter of
     * button 78; type 2, for example, gives 2*15+45 = 75. Types 5 and 6 show button 80, and all
     * other types show button 79.
     */
    public static void updateSoftKeys(int index) {
        Unit unit = units[index];
        int levelType = Unit.kindTable[unit.typeId][1];
        Control[] buttons = Resources.buttons;
        buttons[78].setParams(new short[]{168, 0, (short) (levelType * 15 + 45), 29, 15});
        if (levelType == 6 || levelType == 5) {
            buttons[80].setVisible(true);
            buttons[79].setVisible(false);
        } else {
            buttons[80].setVisible(false);
            buttons[79].setVisible(true);
        }
    }

    /**
     * Starts at the second root in section 2 and at the third root otherwise. selectedLevel
     * follows the walk and becomes -1 past the chain's end.
     */
    private void skipHiddenNodes() {
        if (currentNode == null) {
            currentNode = sectionIndex == 2 ? Unit.secondRoot : Unit.thirdRoot;
        }

        while (currentNode != null && isSkipped(currentNode)) {
            currentNode = currentNode.next;
            selectedLevel = (currentNode != null) ? currentNode.id : -1;
        }
    }

    /**
     * Called with currentNode, so status and rank come from the same unit. Null and status 2 are
     * always skipped; status 5 is skipped only above rank 12.
     */
    private boolean isSkipped(Unit node) {
        if (node == null) return true;

        if (currentNode.status == 2) {
            return true;
        }
        if (currentNode.status == 5 && node.rank > 12) {
            return true;
        }
        return false;
    }

    private void advanceOrFinish() {
        skipHiddenNodes();
        if (currentNode != null) {
            currentNode.act(this);
        } else {
            finishSequence();
        }
    }

    /**
     * Restarts the transition at step 0; updateTransition does the actual work.
     */
    private void finishSequence() {
        queued = true;
        transitionStep = 0;
    }

    /**
     * Steps: 0 starts the dialog, 1 waits for it to finish, 2 activates the current section's
     * chain and moves to the next section, 3 places the section 0 units, and 4 centres the camera
     * on the new section's root and clears queued. Section 2 goes to 1 when a third root exists
     * and to 0 otherwise; 1 goes to 0; 0 goes to 2. Section 2 with no third root skips the dialog.
     */
    private void updateTransition() {
        if (!queued) return;

        if (transitionStep == 0) {
            if (sectionIndex == 1) {
                dialog.start(0, 1);
                transitionStep = 1;
            } else if (sectionIndex == 2) {
                if (Unit.thirdRoot == null) {
                    dialog.start(0, 1);
                    transitionStep = 1;
                } else {
                    transitionStep = 2;
                }
            } else if (sectionIndex == 0) {
                dialog.start(1, 1);
                transitionStep = 1;
            }
        }

        // This is also a separate if, so the dialog gets its first update in the same call that
        // started it.
        if (transitionStep == 1) {
            dialog.update();
            if (!dialog.running) {
                transitionStep = 2;
            }
        } else if (transitionStep == 2) {
            if (sectionIndex == 1) {
                Unit.activateChain(Unit.thirdRoot);
                sectionIndex = 0;
            } else if (sectionIndex == 2) {
                Unit.activateChain(Unit.secondRoot);
                if (Unit.thirdRoot != null) {
                    sectionIndex = 1;
                } else {
                    sectionIndex = 0;
                }
            } else if (sectionIndex == 0) {
                Unit.activateChain(Unit.rootNode);
                sectionIndex = 2;
            }

            // Cleared so that step 3 begins from index 1.
            selectedLevel = -1;

            if (sectionIndex == 0) {
                transitionStep = 3;
            } else {
                transitionStep = 4;
            }
        } else if (transitionStep == 3) {
            Unit u;
            if (selectedLevel == -1) {
                selectedLevel = 1;
            }

            // Starts at index 1 and places kind 0 units while place returns true. A false return
            // leaves transitionStep at 3, so the next call retries the same unit.
            while ((u = units[selectedLevel]).kind == 0 && u.place(tileMap, true)) {
                selectedLevel++;
            }

            setCameraCenter(u.x, u.y);
            pageOffset2 = 6;

            if (u.kind != 0) {
                // The first unit of another kind ends the loop. That unit and every later one up
                // to levelTotal are placed with false, all in this one call.
                while (selectedLevel < levelTotal) {
                    units[selectedLevel].place(tileMap, false);
                    selectedLevel++;
                }
                transitionStep = 4;
            }
        }

        // This is a separate if, so when step 2 or 3 sets transitionStep to 4, step 4 runs in the
        // same call.
        if (transitionStep == 4) {
            pageOffset2 = 6;
            if (sectionIndex == 1) {
                setCameraCenter(Unit.thirdRoot.x, Unit.thirdRoot.y);
                selectedLevel = Unit.thirdRoot.id;
            } else if (sectionIndex == 2) {
                if (Unit.secondRoot != null) {
                    setCameraCenter(Unit.secondRoot.x, Unit.secondRoot.y);
                    selectedLevel = Unit.secondRoot.id;
                }
            } else if (sectionIndex == 0) {
                ShuiHuMap.setActive(true);
                updateSlotFlags();

                GameStats.counters[17]++;

                setCameraCenter(Unit.rootNode.x, Unit.rootNode.y);
                selectedLevel = Unit.rootNode.id;
                runEvents11();
                pageOffset2 = -74;
            }

            queued = false;
        }
    }

    private void handleDrag(int kind, int x, int y) {
        if (mode == 19) {
            moveOverviewCursor(kind, x, y);
            return;
        }

        if (!inMenuMode) {
            Unit u = null;

            // The unit under the cursor is looked up before the pan so it can be expanded. It is
            // looked up again after the pan to select it, and a changed selection resets
            // pageOffset2 to -74.
            if (mode == 0) {
                u = Unit.unitAt(scrollX + cursorX, scrollY + cursorY, tileMap != null ? tileMap.tileWidth : 0, tileMap != null ? tileMap.tileHeight : 0);

                if (u != null) {
                    if (u.kind == 0) {
                        u.expand();
                    }
                } else {
                    selectedLevel = -1;
                }
            }

            // Inside the !inMenuMode branch this is just mode != 2, so every mode here except 2
            // pans.
            if (mode != 2 || inMenuMode) {
                panCamera(kind, x, y);
            }

            if (mode == 0) {
                u = Unit.unitAt(scrollX + cursorX, scrollY + cursorY, tileMap != null ? tileMap.tileWidth : 0, tileMap != null ? tileMap.tileHeight : 0);

                if (u != null) {
                    if (selectedLevel != u.id) {
                        selectedLevel = u.id;
                        pageOffset2 = -74;
                    }
                    if (u.kind == 0) {
                        u.select();
                    }
                } else {
                    selectedLevel = -1;
                }
            }

            if (mode == 1) {
                // These are offsets from the drag start in whole tiles. gridOrigin shifts them
                // into pathGrid.
                int col = (scrollX + cursorX - dragStartX) / tileMap.tileWidth;
                int row = (scrollY + cursorY - dragStartY) / tileMap.tileHeight;

                // Not reachable: step back the opposite way and clear the map marks.
                if (countReachableAt(pathGrid, gridOrigin + row, gridOrigin + col) <= 0) {
                    panCamera(directionMirror[kind], x, y);
                    ShuiHuMap.markCount = 0;
                    ShuiHuMap.marks[0][0] = 0;
                    ShuiHuMap.marks[1][1] = 0;
                    return;
                }

                // A cursor on the outermost row or column of the map blocks the route.
                if (scrollX + cursorX == 0 || scrollY + cursorY == 0
                        || scrollX + cursorX == (tileMap.columns - 1) * tileMap.tileWidth
                        || scrollY + cursorY == (tileMap.rows - 1) * tileMap.tileHeight) {
                    blocked = true;
                }

                if (!blocked) {
                    // Moving back the way the route came drops its last step.
                    if (historyDepth > 1 && directionMirror[kind] == moveHistory[historyDepth - 1]) {
                        --historyDepth;
                        moveHistory[historyDepth] = 0;
                        lastRow = row;
                        lastCol = col;
                    } else if (historyDepth > 1 && historyDepth < maxTurns[0]) {
                        // Stepping onto a cell with a lower pathGrid value than the last cell
                        // counts as a turn. The second such turn blocks the route.
                        if (pathGrid[gridOrigin + lastRow][gridOrigin + lastCol] > pathGrid[gridOrigin + row][gridOrigin + col]) {
                            ++turnCount;
                            if (turnCount >= 2) {
                                blocked = true;
                            }
                        }
                        lastRow = row;
                        lastCol = col;
                        moveHistory[historyDepth++] = kind;
                    } else {
                        blocked = true;
                    }
                }

                if (blocked) {
                    // Once the route is blocked, only a cell with a positive pathGrid value
                    // triggers the move. turnCount then starts again from 0.
                    if (pathGrid[gridOrigin + row][gridOrigin + col] > 0) {
                        cycleRouteAndMove(gridOrigin, col, row);
                        turnCount = 0;
                    }
                }
            }
        } else if (mode == 2) {
            scrollListPaged(kind);
        } else if (mode == 5) {
            scrollActionList(kind);
        } else if (mode == 6) {
            cycleRouteAndAttach(kind, x, y);
        } else if (mode == 8) {
            cycleRoute(kind, x, y);
        } else if (mode == 3) {
            moveCursor(kind);
        } else if (mode == 21) {
            refreshSlots(kind);
        } else if (mode == 9) {
            scrollItemPage(kind, 1, 8);
        } else if (mode == 22) {
            scrollList(kind);
        } else if (mode == 13) {
            handleSubMode(kind);
        } else if (mode == 15) {
            ;
        } else if (mode == 12) {
            cycleRouteEntry(kind, x, y);
        } else if (mode == 17) {
            handleOption(kind);
        } else if (mode == 27) {
            handleLevelKey(kind);
        } else if (mode == 26) {
            // Mode 26 offers two answers and ignores input while a confirmation is pending.
            if (!confirmPending) {
                answerIndex = stepIndex(kind, 2, answerIndex);
            }
        }
    }

    private void scrollList(int kind) {
        Control[] buttons = Resources.buttons;
        // While locked, input moves the answer highlight over confirmCount choices instead of
        // moving through the list.
        if (locked) {
            this.answerIndex = stepIndex(kind, this.confirmCount, this.answerIndex);
            buttons[52].setOffset(0, this.answerIndex * 24);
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
                    loadEntryPage(Unit.itemIds, total, false, 0, 0);
                    updateRowButtons(listItems, listCount);
                    // Scrollbar position is the first item times 80 / 95, capped at 80. Example:
                    // item 50 gives 42; item 120 gives 101, which is capped to 80.
                    total = listItems[0] * 80 / 95;
                    if (total > 80) {
                        total = 80;
                    }
                    buttons[99].setOffset(0, total);
                } else {
                    if (listIndex > 0) {
                        listIndex--;
                    }
                }
            } else if (kind == 2) {
                // Kind 2 reloads the page one entry later while items remain past the page, and
                // resets the row to 0. At the end it moves the highlight down instead.
                if (listItems[listCount - 1] < listLimit - 1) {
                    listIndex = 0;
                    int total = listItems[0];
                    total++;
                    listCount = 0;
                    loadEntryPage(Unit.itemIds, total, true, 0, 0);
                    updateRowButtons(listItems, listCount);
                    total = listItems[0] * 80 / 95;
                    if (total > 80) {
                        total = 80;
                    }
                    buttons[99].setOffset(0, total);
                } else {
                    if (listIndex < listCount - 1) {
                        listIndex++;
                    }
                }
            }
        }

        // Highlight rows are 24 pixels apart.
        buttons[98].setOffset(0, listIndex * 24);
    }

    /**
     * Collects the indices of slots not equal to -1 into s, then puts the highlight on row
     * anchorX.
     */
    private void refreshSlots(int kind) {
        cycleRouteReverse(kind);

        int c = 0;

        for (int i = 0; i < 10; i++) {
            if (slots[i] != -1) {
                c++;
            }
        }

        int[] s = new int[c];
        c = 0;

        for (int i = 0; i < 10; i++) {
            if (slots[i] != -1) {
                s[c] = i;
                c++;
            }
        }

        Control[] buttons = Resources.buttons;
        buttons[91].setOffset(0, anchorX * 24);
    }

    /**
     * After a map move, landing on the already selected unit, or on one whose typeId is -1, clears
     * the selection. A second move onto a selected unit therefore deselects it.
     */
    private void moveOverviewCursor(int kind, int x, int y) {
        // Unsolved levels have their animation reset to frame 0, both where the cursor leaves and
        // where it lands.
        if (inLevelList) {
            if (!solved[levelOrder[levelCursor]]) {
                levelAnims[levelOrder[levelCursor]].setFrame(0);
            }
            moveLevelCursor(kind, minListIndex);
            if (!solved[levelOrder[levelCursor]]) {
                levelAnims[levelOrder[levelCursor]].setFrame(0);
            }
        } else {
            Unit before = Unit.unitAt(scrollX + cursorX, scrollY + cursorY, tileMap != null ? tileMap.tileWidth : 0, tileMap != null ? tileMap.tileHeight : 0);
            if (before == null) {
                selectedLevel = -1;
            }
            panCamera(kind, x, y);
            Unit after = Unit.unitAt(scrollX + cursorX, scrollY + cursorY, tileMap != null ? tileMap.tileWidth : 0, tileMap != null ? tileMap.tileHeight : 0);
            if (after != null) {
                if (selectedLevel != after.id && after.typeId != -1) {
                    selectedLevel = after.id;
                    pageOffset2 = -74;
                } else {
                    selectedLevel = -1;
                }
            } else {
                selectedLevel = -1;
            }
        }
        ShuiHuMap.needsRedraw = false;
    }

    /**
     * Only kinds 3 and 4 change a setting. Row 0 toggles music. Row 1 lowers the volume (kind 3)
     * or raises it (kind 4), then plays a sound when Sound.enabled is set. Row 2 toggles sound.
     */
    private void handleOption(int kind) {
        listIndex = stepIndex(kind, listCount, listIndex);
        if (kind == 3 || kind == 4) {
            if (listIndex == 0) {
                musicEnabled = !musicEnabled;
            }
            if (listIndex == 1) {
                if (kind == 3) {
                    Sound.volumeDown();
                } else {
                    Sound.volumeUp();
                }
                if (Sound.enabled) {
                    Sound.play(2, 0, -1);
                }
            }
            if (listIndex == 2) {
                soundEnabled = !soundEnabled;
            }
        }
    }

    /**
     * Kinds 2 and 4 step back through the route; other kinds step forward.
     */
    private void cycleRouteEntry(int kind, int x, int y) {
        int direction = 0;
        if (kind == 2 || kind == 4) {
            direction = 1;
        }

        int total = routeLength;
        if (direction != 0) {
            routePos--;
        } else {
            routePos++;
        }
        // Adding total before the modulo keeps the index non-negative: with 5 entries, stepping
        // back from 0 gives 4. routeLength must be positive.
        routePos = (routePos + total) % total;

        // routeData holds four ints per entry, and the second one is the unit index.
        routeDataIndex = routeOrder[routePos] * 4;
        int unitIndex = routeData[routeDataIndex + 1];
        setCameraCenter(units[unitIndex].x, units[unitIndex].y);
    }

    private void handleSubMode(int kind) {
        Control[] buttons = Resources.buttons;
        if (state == 0) {
            if (kind == 1 || kind == 2) {
                // Up or down toggles compact view. The highlight sits on row 0 for compact view
                // and on row 1 otherwise.
                compactView = !compactView;
                buttons[52].setOffset(0, compactView ? 0 : 24);
            }
        } else if (state == 1) {
            // Pages hold 5 rows, and the last page holds the remainder. Example: 12 entries at
            // pageStart 10 give 2 rows, so there are 4 positions.
            int end = pageStart + 5;

            int length = entries.length;
            if (!compactView) {
                length = Unit.countItems(0, 0);
            }

            int rows;
            if (end > length) {
                rows = length - pageStart;
            } else {
                rows = 5;
            }

            // Position 0 and position rows + 1 are the previous-page and next-page rows.
            int step = stepIndex(kind, rows + 2, pageOffset + 1);

            if (step == 0) {
                // On the first page, pageStart clamps to 0 and the row stays. Otherwise the cursor
                // lands on the last row of the previous page.
                pageStart -= 5;
                if (pageStart < 0) {
                    pageStart = 0;
                } else {
                    pageOffset = 4;
                }

                if (compactView) {
                    updateEntryButtons(entries, pageStart, true);
                } else {
                    updateEntryButtons(Unit.itemIds, pageStart, true);
                }
            } else if (step != rows + 1) {
                pageOffset = step - 1;
            } else {
                pageStart += 5;
                // Past the end, pageStart falls back to length - rows, which is the page it was
                // already on, and the row stays.
                if (pageStart >= length) {
                    pageStart = length - rows;
                } else {
                    pageOffset = 0;
                }

                if (compactView) {
                    updateEntryButtons(entries, pageStart, true);
                } else {
                    updateEntryButtons(Unit.itemIds, pageStart, true);
                }
            }
            buttons[43].setOffset(0, pageOffset * 24);
        } else if (state == 2) {
            answerIndex = stepIndex(kind, confirmCount, answerIndex);
            buttons[52].setOffset(0, answerIndex * 24);
        } else if (state == 3) {
            confirmSelection();
        } else if (state == 4) {
            cancelSelection();
        }
    }

    /**
     * Same stepping as cycleRouteEntry, but routeOrder holds unit indices directly. The x and y
     * arguments are overwritten.
     */
    private void cycleRoute(int kind, int x, int y) {
        int direction = 0;
        if (kind == 2 || kind == 4) {
            direction = 1;
        }

        int total = routeLength;
        if (direction != 0) {
            routePos--;
        } else {
            routePos++;
        }
        routePos = (routePos + total) % total;

        int levelId = routeOrder[routePos];
        x = units[levelId].x;
        y = units[levelId].y;

        setCameraCenter(x, y);
    }

    private void scrollItemPage(int kind, int x, int y) {
        if (locked) {
            answerIndex = stepIndex(kind, confirmCount, answerIndex);
            Control[] buttons = Resources.buttons;
            buttons[52].setOffset(0, answerIndex * 24);
            return;
        }

        int count = this.listCount;
        // Position 0 and position count + 1 are the previous-page and next-page rows.
        int step = stepIndex(kind, count + 2, listIndex + 1);
        if (step == 0) {
            // The previous page ends just before the first shown item, and the cursor goes to its
            // last row. Nothing happens at minRow.
            if (listItems[0] > minRow) {
                this.listCount = 0;
                loadEntryPage(Unit.itemIds, listItems[0] - 1, false, x, y);
                updateSlotButtons(listItems, this.listCount);
                listIndex = this.listCount - 1;
            }
        } else if (step == count + 1) {
            // The next page starts just after the last shown item. Nothing happens once listLimit
            // - 1 is shown.
            if (listItems[this.listCount - 1] < listLimit - 1) {
                listIndex = 0;
                int first = listItems[this.listCount - 1] + 1;
                this.listCount = 0;
                loadEntryPage(Unit.itemIds, first, true, x, y);
                updateSlotButtons(listItems, this.listCount);
            }
        } else {
            listIndex = step - 1;
        }

        Control[] buttons = Resources.buttons;
        buttons[31].setOffset(0, listIndex * 24);
    }

    /**
     * Same stepping as cycleRoute, then attaches current to the chosen unit.
     */
    private void cycleRouteAndAttach(int kind, int x, int y) {
        int direction = 0;
        if (kind == 2 || kind == 4) {
            direction = 1;
        }

        int total = routeLength;
        if (direction != 0) {
            routePos--;
        } else {
            routePos++;
        }
        routePos = (routePos + total) % total;

        byte levelId = routeOrder[routePos];
        setCameraCenter(units[levelId].x, units[levelId].y);
        current.attach(units[levelId], tileMap);
        updateButtonStates();
        ShuiHuMap.needsRedraw = false;
    }

    private void scrollActionList(int kind) {
        Control[] buttons = Resources.buttons;
        if (listCount != 0) {
            if (kind == 1) {
                if (listItems[0] > minRow) {
                    int total = listItems[listCount - 1];
                    total--;
                    listCount = 0;

                    loadEntryPage(Unit.itemIds, total, false, 0, 0);
                    updateSlotButtons(listItems, listCount);

                    total = listItems[0] * 80 / 95;
                    if (total > 80) {
                        total = 80;
                    }
                    buttons[99].setOffset(0, total);
                } else {
                    if (listIndex > 0) {
                        listIndex--;
                    }
                }
            } else if (kind == 2) {
                if (listItems[listCount - 1] < listLimit - 1) {
                    listIndex = 0;
                    int total = listItems[0];
                    total++;

                    listCount = 0;

                    loadEntryPage(Unit.itemIds, total, true, 0, 0);
                    updateSlotButtons(listItems, listCount);

                    total = listItems[0] * 80 / 95;
                    if (total > 80) {
                        total = 80;
                    }
                    buttons[99].setOffset(0, total);
                } else {
                    if (listIndex < listCount - 1) {
                        listIndex++;
                    }
                }
            }
        }

        buttons[31].setOffset(0, listIndex * 24);

        // One entry per bit up to the highest set bit of the action flags; set bits are marked 2.
        int levelId = Unit.itemIds[listItems[listIndex]];
        int flags = Unit.actionTable[levelId][11];
        bitCount = 0;
        // The unsigned shift makes a negative flags value end after 32 steps. Example: flags 10
        // (binary 1010) gives bitCount 4 and entries 0, 2, 0, 2. Flags 0 gives an empty array.
        for (int i = flags; i != 0; i >>>= 1) {
            bitCount++;
        }

        byte[] enableds = new byte[bitCount];
        for (int i = 0; i < bitCount; i++) {
            if (((1 << i) & flags) != 0) {
                enableds[i] = 2;
            }
        }

        applyEntryFlags(bitCount, enableds, bitCount);
    }
}
