import javax.microedition.lcdui.Graphics;

/**
 * Play screen: holds the tile map, camera scroll, cursor and the input/dialog state.
 */
public final class GameScreen {
    // Camera scroll position (top-left)
    public static int scrollX, scrollY;
    // Viewport size in pixels
    public static int viewWidth = 240, viewHeight = 320;
    // Cursor position (relative to camera scroll)
    public static int cursorX, cursorY;
    // Row index into stageTimes
    public static byte defeatReason;
    public int currentLevel;
    public MapData tileMap;
    public static boolean soundEnabled = true;
    public MenuItem[] buttons2;
    public static int focusState = 0;
    public static int frameCounter = 0;
    public static boolean isBusy = false;
    // Transition sub-state while busy (0: start, 1: waiting for confirm, 2: confirmed)
    public static int transitionPhase = 0;
    public static boolean closing = false;
    public static boolean paused = false;
    public static boolean loading = false;
    public static boolean[] solved;
    public static byte[] levelOrder;
    public static int count;
    public static Animation[] buttons;
    public static boolean needsRedraw = false;
    public static boolean animating = false;
    // Index into units of the selected unit (-1 = none)
    public int selectedLevel = -1;
    public int pageOffset2;
    public static boolean confirmPending, dialogOpen;
    public int drawX = 0, cursorX2 = 0;
    public int anchorIndex = 0;
    public int marginTop = 15;
    public int height = 75;
    public int anchorY = 0;
    private static int lastCommand = -1;
    private int selectedRow = 0;
    // Lookup table: edgeIconIndex[(from-1)*4 + (to-1)] = arrow icon for that turn
    private static final int[] edgeIconIndex = {12, 20, 8, 9, 20, 18, 10, 11, 14, 15, 13, 20, 16, 17, 20, 19};
    public static Animation backButton;
    public int mode = 0;
    private boolean inMenuMode = false;
    public static int pointerState = 0;
    public static int pressedKey = 0;
    public static boolean pointerHeld = false;
    public int sectionIndex = 0;
    public boolean confirmingQuit = false;
    private int submenuState = 0;
    private boolean actionPending = false;
    private int actionTarget = -1;
    public boolean queued = false;
    public static Animation dialog = null;
    // Values behind the confirm dialog's options
    private byte[] answerKeys = new byte[2];
    // Number of options in the confirm dialog
    private int confirmCount = 0;
    // Currently highlighted option in the confirm dialog
    public int answerIndex = 0;
    private int dragStartX = 0, dragStartY = 0;
    // Directions of the move path, drawn by drawPath
    public int[] moveHistory = null;
    public int historyDepth = 0;
    public Unit current = null;
    private boolean requestActive = false;
    public static short[][] stageTimes;
    public static Unit[] units;
    public static int pendingX;
    private static int pendingDelay;
    public static int cooldownTicks;
    public static int savedState;
    public static int focusIndex;
    public int blinkFrame = -1;

    /**
     * Draws count rows 24 px apart, each with a type name at x+37 and an icon at x+22. With a null
     * idxMap, row i shows item i; otherwise it shows item idxMap[i].
     */
    private static void drawItemRows(Graphics g, int[] idxMap, int count, int x, int y) {
        byte[] levels = Unit.itemTypes;
        byte[] cr = Unit.itemIcons;
        g.setColor(0xf1b361);
        for (int i = 0; i < count; i++) {
            int defIdx, typeId;
            if (idxMap != null) {
                typeId = Unit.typeData[levels[idxMap[i]]][1];
                // Masking with 0xFF reads the byte as 0..255, so icon indices above 127 do not
                // turn negative.
                defIdx = cr[idxMap[i]] & 0xFF;
            } else {
                typeId = Unit.typeData[levels[i]][1];
                defIdx = cr[i] & 0xFF;
            }
            g.drawString(Resources.getString(3, typeId), x + 37, y + 15, 0);
            GameCanvas.drawIcon(g, 1, (byte) defIdx, x + 22, y + 23);
            y += 24;
        }
    }

    private void drawRowCursor(Graphics g) {
        // Puts the row cursor on the half away from the map cursor: at x 48 when cursorX is 120 or
        // more, else at x 144.
        int x = cursorX >= 120 ? 48 : 144;
        drawNode(g, Resources.menuEntries[2], x, selectedRow);
    }

    // Draws one path arrow and advances xy by half a tile in the arrow's direction
    private void drawArrow(Graphics g, int frame, int[] xy) {
        int x = xy[0];
        int y = xy[1];
        int hw = tileMap.tileWidth / 2;
        int hh = tileMap.tileHeight / 2;
        // Frame f is the 24x24 cell starting at x f*24 in image 20.
        ImageDraw.drawRegion(g, Resources.getImage(20), frame * 24, 0, 24, 24, 0, x, y, 0);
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
     * Needs historyDepth >= 1 and moveHistory values 1..4. Frames 0..3 step up, down, left and
     * right, so value d starts with frame d-1.
     */
    private void drawPath(Graphics g) {
        int[] pos = new int[2];
        pos[0] = dragStartX - scrollX;
        pos[1] = dragStartY - scrollY;
        drawArrow(g, moveHistory[0] - 1, pos);
        // Each middle arrow joins two consecutive moves. For example, prev 1 and curr 3 give index
        // 2, which is frame 8 and steps left. Every table entry steps in curr's direction, except
        // direct reversals (1/2, 2/1, 3/4, 4/3), which give frame 20 and do not move.
        for (int i = 1; i < historyDepth - 1; i++) {
            int prev = moveHistory[i];
            int curr = moveHistory[i + 1];
            drawArrow(g, edgeIconIndex[(prev - 1) * 4 + curr - 1], pos);
        }
        // End cap frames are 4..7, again one per direction.
        drawArrow(g, 4 + moveHistory[historyDepth - 1] - 1, pos);
    }

    /**
     * gridData is a (2*halfCount+1)-square window centred on the tile under (centerX, centerY).
     * Only its part inside the visible tiles is drawn.
     */
    private void drawTileLayer(Graphics g, byte[][] gridData, int halfCount, int centerX, int centerY, boolean showFlagA, boolean showFlagB) {
        byte tw = tileMap.tileWidth;
        byte th = tileMap.tileHeight;
        int scrollTileX = scrollX / tw;
        int scrollTileY = scrollY / th;
        // Partial tiles count as visible: a width of 250 with 24-px tiles gives 10 + 1 = 11
        // columns.
        int tilesVisX = viewWidth / tw;
        int tilesVisY = viewHeight / th;
        if (viewWidth % tw != 0) tilesVisX++;
        if (viewHeight % th != 0) tilesVisY++;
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
        int drawX = startX * tw - scrollX;
        int drawY = startY * th - scrollY;
        int row = drawY;
        int col = drawX;
        Animation a = null;
        for (int ty = startY; ty < startY + regionH; ty++) {
            for (int tx = startX; tx < startX + regionW; tx++) {
                byte v = gridData[ty - rawStartY][tx - rawStartX];
                // Positive cells draw plain. Other cells are negated and drawn flagged (bit 2,
                // when showFlagA) or special (bit 4, when showFlagB), with flagged winning. Zero
                // draws nothing.
                if (v > 0) {
                    a = GameCanvas.plain;
                } else {
                    v = (byte) (-v);
                    if (showFlagA && (v & 2) != 0) {
                        a = GameCanvas.flagged;
                    } else if (showFlagB && (v & 4) != 0) {
                        a = GameCanvas.special;
                    } else {
                        // A skipped cell must still advance col, or later tiles in the row would
                        // shift left.
                        col += tw;
                        continue;
                    }
                }
                a.posX = col;
                a.posY = row;
                a.draw(g);
                col += tw;
            }
            row += th;
            col = drawX;
        }
        // The three animations advance once per call, after all tiles are drawn, so every tile of
        // one kind shows the same frame.
        GameCanvas.plain.update();
        GameCanvas.flagged.update();
        GameCanvas.special.update();
    }

    /**
     * An invisible node hides its whole subtree. A node with spriteData never draws its children.
     */
    public static void drawNode(Graphics g, Control node, int px, int py) {
        if (!node.visible)
            return;
        if (node.spriteData != null) {
            if (node.spriteData.length > 2) {
                // spriteData of length over 2 is image, source x, source y, width and height.
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                ImageDraw.drawRegion(g, Resources.getImage(node.spriteData[0]), node.spriteData[1], node.spriteData[2], node.spriteData[3], node.spriteData[4], 0, px + node.offsetX, py + node.offsetY, 20);
                return;
            }
            Animation a = node.createAnimation();
            a.posX = px + node.offsetX;
            a.posY = py + node.offsetY;
            a.draw(g);
            // The frame advances after drawing, so each call shows one frame and then steps.
            a.update();
            return;
        }
        if (node.children != null) {
            for (Control child = node.children; child != null; child = child.nextSibling)
                drawNode(g, child, px + node.offsetX, py + node.offsetY);
        }
    }

    public final void centerCamera(int cx, int cy) {
        setCameraCenter(cx, cy);
    }

    /**
     * The cursor is screen-relative, so it is recomputed after every scroll change. The view only
     * scrolls when the target leaves the band 48..168 horizontally or 48..248 vertically.
     */
    public final void setCameraCenter(int cx, int cy) {
        int mapW = tileMap != null ? tileMap.columns * tileMap.tileWidth : viewWidth;
        int mapH = tileMap != null ? tileMap.rows * tileMap.tileHeight : viewHeight;
        if (scrollX + 48 <= cx && scrollX + 168 >= cx) {
            cursorX = cx - scrollX;
        } else if (scrollX + 48 > cx) {
            scrollX = cx - 48;
            if (scrollX < 0) scrollX = 0;
            cursorX = cx - scrollX;
        } else {
            scrollX = cx - 48;
            if (scrollX > mapW - viewWidth) scrollX = mapW - viewWidth;
            cursorX = cx - scrollX;
        }
        if (scrollY + 48 <= cy && scrollY + 248 >= cy) {
            cursorY = cy - scrollY;
        } else if (scrollY + 48 > cy) {
            scrollY = cy - 48;
            if (scrollY < 0) scrollY = 0;
            cursorY = cy - scrollY;
        } else {
            scrollY = cy - 248;
            if (scrollY > mapH - viewHeight) scrollY = mapH - viewHeight;
            cursorY = cy - scrollY;
        }
        // Covers maps smaller than the view, where the clamps above can push the scroll out of
        // range.
        clampViewport(mapW, mapH);
    }

    // dir: 0 = jump to (cx, cy), 1 = up, 2 = down, 3 = left, 4 = right
    private void panCamera(int dir, int cx, int cy) {
        // With no map, steps are one pixel and the view itself is taken as the map size.
        byte tw = tileMap != null ? tileMap.tileWidth : 1;
        byte th = tileMap != null ? tileMap.tileHeight : 1;
        int mapW = tileMap != null ? tileMap.columns * tileMap.tileWidth : viewWidth;
        int mapH = tileMap != null ? tileMap.rows * tileMap.tileHeight : viewHeight;

        if (isInputBlocked(dir, cx, cy)) return;
        if (mode == 18 || mode == 3) return;

        if (dir == 0) {
            // Snaps to a 24-px grid in screen space. For example, cx 100 and scrollX 30 give 100 -
            // 4 - 6 = 90.
            cursorX = cx - cx % 24 - scrollX % 24;
            // Positions under 12 are parked at -24.
            if (cursorX < 12) cursorX = -24;
            cursorY = cy - cy % 24 - scrollY % 24;
            if (cursorY < 12) cursorY = -24;
            GameCanvas.keyHistory[GameCanvas.keyIndex][0] = cursorX;
            GameCanvas.keyHistory[GameCanvas.keyIndex][1] = cursorY;
        }

        // dir 0 falls into all four blocks, so away from the edges up/down and left/right cancel
        // out. Each block moves the cursor while inside the margin, otherwise scrolls one tile,
        // and at the map edge moves the cursor up to the edge.
        if (dir == 0 || dir == 1) {
            if (cursorY > 48) {
                cursorY -= th;
            } else if (scrollY > 0) {
                scrollY -= th;
            } else if (cursorY > 0) {
                cursorY -= th;
            }
        }
        if (dir == 0 || dir == 2) {
            if (cursorY < 248) {
                cursorY += th;
            } else if (scrollY + viewHeight < mapH) {
                scrollY += th;
            } else if (cursorY < mapH - scrollY - th) {
                cursorY += th;
            }
        }
        if (dir == 0 || dir == 3) {
            if (cursorX > 48) {
                cursorX -= tw;
            } else if (scrollX > 0) {
                scrollX -= tw;
            } else if (cursorX > 0) {
                cursorX -= tw;
            }
        }
        if (dir == 0 || dir == 4) {
            if (cursorX < 168) {
                cursorX += tw;
            } else if (scrollX + viewWidth < mapW) {
                scrollX += tw;
            } else if (cursorX < mapW - scrollX - tw) {
                cursorX += tw;
            }
        }
        clampViewport(mapW, mapH);
    }

    /**
     * Each correction keeps cursor + scroll, the cursor's map position, unchanged. For example,
     * scrollX -40 with cursorX 100 becomes scrollX 0 with cursorX 60.
     */
    private static void clampViewport(int mapW, int mapH) {
        if (scrollX < 0) {
            cursorX += scrollX;
            scrollX = 0;
        } else if (scrollX + viewWidth > mapW) {
            cursorX += (scrollX + viewWidth) - mapW;
            scrollX = mapW - viewWidth;
        }
        if (scrollY >= 0) {
            if (scrollY + viewHeight > mapH) {
                cursorY += (scrollY + viewHeight) - mapH;
                scrollY = mapH - viewHeight;
            }
        } else {
            cursorY += scrollY;
            scrollY = 0;
        }
    }

    /**
     * Sets the soft keys for the mode, where -1 appears for a key slot left empty.
     */
    public final void setMode(int mode) {
        this.mode = mode;
        if (mode == 0)
            setSoftKeys(52, 53);
        else if (mode == 5)
            setSoftKeys(56, 55);
        else if (mode == 9 || mode == 22)
            setSoftKeys(56, 55);
        else if (mode == 13)
            setSoftKeys(-1, 55);
        else if (mode == 19)
            setSoftKeys(70, -1);
        else if (mode == 23)
            setSoftKeys(-1, -1);
        else if (mode == 17)
            setSoftKeys(-1, 73);
        else if (mode == 18)
            setSoftKeys(54, -1);
        else if (mode == 25)
            setSoftKeys(-1, -1);
        else if (mode == 15)
            setSoftKeys(54, -1);
        else if (mode == 27)
            setSoftKeys(-1, 73);
        else if (mode == 20)
            setSoftKeys(-1, -1);
        else
            setSoftKeys(54, 55);
        // Key hold repeat is on only in modes 0, 1, 4 and 19.
        if (mode == 0 || mode == 1 || mode == 4 || mode == 19)
            GameCanvas.setKeyHoldEnabled();
        else
            GameCanvas.clearKeyHoldEnabled();
        // Clears key state so a press made under the old mode is not read by the new one.
        GameCanvas.clearKeyStates();
    }

    private static void drawBackButton(Graphics g, int x, int y) {
        if (backButton != null) {
            backButton.posX = x;
            backButton.posY = y;
            backButton.draw(g);
            backButton.update();
        }
    }

    public final void handlePointer(int code, int x, int y) {
        // When input is blocked, nothing else runs for this event. With currentLevel -1, only
        // handleSelect runs.
        pointerHeld = isInputBlocked(code, x, y);
        if (!pointerHeld) {
            if (currentLevel != -1) {
                handleAction(code, x, y);
            }
            handleSelect();
        }
    }

    /**
     * dialog must be non-null whenever isBusy or closing is set, because it is updated unguarded
     * below.
     */
    private void handleAction(int code, int x, int y) {
        if (!isBusy && !closing) {
            // A queued advance takes the whole event.
            if (queued && !isBusy && !closing) {
                advanceOrFinish();
                return;
            }
            if (sectionIndex == 0) {
                if (mode == 14) {
                    updateSetup();
                }
                if (mode == 16)
                    setMode(25);
                if (mode == 23)
                    updateScroll(code);
                if (mode == 24)
                    updateWait(code);
                // After a reset to -74, the panel slides in 16 px per call (-58, -42, -26, -10, 6)
                // and then holds at 6.
                if (mode == 0 || mode == 19) {
                    updateBlink();
                    if (selectedLevel != -1) {
                        if (pageOffset2 < 6)
                            pageOffset2 += 16;
                        else
                            pageOffset2 = 6;
                    }
                }

                if (!actionPending) {
                    // Code 0 with no flags set does nothing. Codes 5 to 8 go to their handlers,
                    // and 5 is handled even while paused. Lower codes move the dialog answer or,
                    // outside mode 20, drag.
                    if (loading || paused || code != 0 || isBusy || closing) {
                        if (loading || paused || code >= 5 || isBusy || closing) {
                            if (!loading && code == 5 && !isBusy && !closing) {
                                handleKey5();
                            } else if (!loading && !paused && code == 6 && !isBusy && !closing) {
                                handleKey6();
                            } else if (!loading && !paused && code == 7 && !isBusy && !closing) {
                                handleKey7();
                            } else if (!loading && !paused && code == 8 && !isBusy && !closing) {
                                handleKey8();
                            }
                        } else if (dialogOpen) {
                            answerIndex = clampAnswer(code, confirmCount, answerIndex);
                            {
                                Control[] rows = Resources.menuEntries;
                                rows[52].setOffset(0, answerIndex * 24);
                            }
                        } else if (mode != 20) {
                            handleDrag(code, x, y);
                        }
                    }
                } else if (!paused && code < 5) {
                    if ((mode == 0 || mode == 19) && submenuState == 0 && !animating) {
                        handleMenuKey(code);
                    }
                } else if (code == 5) {
                    if (mode == 0 || mode == 19) {
                        if (submenuState == 0) {
                            // submenuState 0 is closed, 1 is open with an action, 2 follows code
                            // 7, and 3 means the unit's actionType is -1.
                            submenuState = 1;
                            actionTarget = units[selectedLevel].actionType;
                            if (actionTarget != -1) {
                                {
                                    Control[] rows = Resources.menuEntries;
                                    rows[89].setData(new short[]{14, Unit.typeData[actionTarget][15]});
                                }
                                drawActionIcon();
                                setSoftKeys(56, 55);
                            } else {
                                submenuState = 3;
                                setSoftKeys(-1, 55);
                            }
                        } else {
                            actionTarget = -1;
                            submenuState = 0;
                            setSoftKeys(57, 55);
                        }
                    }
                } else if (code == 6) {
                    if (mode == 0 || mode == 19) {
                        if (submenuState != 0) {
                            submenuState = 0;
                            setSoftKeys(57, 55);
                        } else {
                            Unit unit = units[selectedLevel];
                            setCameraCenter(unit.map, unit.mapY);
                            // Restarts the panel slide.
                            pageOffset2 = -74;
                            actionPending = false;
                            if (mode == 0) {
                                GameCanvas.setKeyHoldEnabled();
                                setSoftKeys(52, 53);
                            } else {
                                GameCanvas.setKeyHoldEnabled();
                                setSoftKeys(70, -1);
                            }
                        }
                    } else {
                        actionTarget = -1;
                        actionPending = false;
                        setSoftKeys(56, 55);
                    }
                } else if (code == 8) {
                    if ((mode == 0 || mode == 19) && !animating && submenuState == 0) {
                        selectNextLevel();
                    }
                } else if (code == 7 && (mode == 0 || mode == 19) && submenuState == 1) {
                    submenuState = 2;
                    setSoftKeys(-1, 55);
                }

                if (!paused && code == 10) {
                    handleEnterKey();
                }

                if (mode == 25) {
                    updateResult();
                }
                Unit.refreshUnits();

                if (current != null && requestActive) {
                    // inMenuMode makes releaseUnit run only once per request. Animating state 2
                    // ends the request.
                    if (!inMenuMode && mode == 2 && current.animating == 0) {
                        releaseUnit(false);
                        inMenuMode = true;
                    }
                    if (requestActive && current != null && current.animating == 2) {
                        current = null;
                        requestActive = false;
                        inMenuMode = false;
                    }
                }
            } else {
                if (!closing) {
                    updateSection();
                }
                Unit.refreshUnits();
            }
        }

        // transitionPhase goes 0 to 1 to 2. Phase 0 reads the delay for row defeatReason. A zero
        // or negative delay finishes at once; otherwise phase 1 waits for code 5 or 10.
        if (isBusy || closing) {
            dialog.update();
            if (!dialog.confirmed) {
                if (isBusy) {
                    boolean consumed = false;
                    if (transitionPhase == 1) {
                        setSoftKeys(54, -1);
                        if (code == 5 || code == 10) {
                            transitionPhase = 2;
                            Unit.refreshUnits(pendingDelay);
                            consumed = true;
                        }
                    } else if (transitionPhase == 0) {
                        transitionPhase = 1;
                        pendingDelay = stageTimes[defeatReason][1];
                        if (pendingDelay > 0) {
                            beginSelection(pendingDelay, false);
                            inMenuMode = true;
                        } else {
                            consumed = true;
                        }
                    }
                    if (consumed) {
                        runEvents6();
                    }
                    if (mode == 23) {
                        updateScroll(code);
                    }
                    if (mode == 24) {
                        updateWait(code);
                    }
                }
                if (closing) {
                    dialogOpen = true;
                    setSoftKeys(-1, -1);
                    {
                        Control[] rows = Resources.menuEntries;
                        rows[52].setOffset(0, answerIndex * 24);
                    }

                    // Codes 1 and 2 pick the option, and code 5 acts on it. Only an option value
                    // of 13 runs runEvents4; any other value exits the level.
                    if (confirmPending && dialogOpen) {
                        if (code == 1) answerIndex = 0;
                        if (code == 2) answerIndex = 1;
                        if (code == 5) {
                            if (answerKeys[answerIndex] == 13) {
                                runEvents4();
                            } else {
                                exitLevel();
                            }
                            confirmPending = false;
                            dialogOpen = false;
                        }
                    } else {
                        showMenu(Resources.getString(0, 59), 132);
                        showMessage(84, 156);
                    }
                }
            }
        }

        // This runs whether or not anything above handled the event.
        if (code == 9 && Device.isPressed()) {
            ImageDraw.flash(9, 1);
        }
    }

    /**
     * With an action pending, this repeats code 5's submenu steps. Otherwise lastCommand decides
     * what happens.
     */
    private void handleEnterKey() {
        if (actionPending) {
            if (mode == 0 || mode == 19) {
                if (submenuState == 0) {
                    submenuState = 1;
                    actionTarget = units[selectedLevel].actionType;
                    if (actionTarget != -1) {
                        {
                            Control[] rows = Resources.menuEntries;
                            rows[89].setData(new short[]{14, Unit.typeData[actionTarget][15]});
                        }
                        drawActionIcon();
                        setSoftKeys(56, 55);
                    } else {
                        submenuState = 3;
                        setSoftKeys(-1, 55);
                    }
                } else if (submenuState == 1) {
                    submenuState = 2;
                    setSoftKeys(-1, 55);
                }
            }
        } else {
            if (mode == 0) {
                inMenuMode = true;
                refreshFocus();
                setMode(3);
            } else if (mode == 19) {
                // Quitting takes two presses. Command 70 asks the question, and command 54 then
                // acts on the chosen answer.
                if (!confirmingQuit) {
                    if (lastCommand == 54) {
                        handleKey5Confirm();
                    } else if (lastCommand == 70) {
                        confirmingQuit = true;
                        showMenu(Resources.getString(0, 71), 132);
                        showMessage(84, 156);
                        setSoftKeys(54, 55);
                    }
                } else if (lastCommand == 54) {
                    confirmingQuit = false;
                    if (confirmPending && dialogOpen) {
                        if (answerKeys[answerIndex] == 13) {
                            setSoftKeys(54, 55);
                            confirmPending = false;
                            dialogOpen = false;
                            resetLevel();
                        } else {
                            confirmPending = false;
                            dialogOpen = false;
                            setSoftKeys(70, -1);
                        }
                    }
                }
            } else {
                if (lastCommand == 57 || lastCommand == 56) {
                    handleKey7();
                } else if (lastCommand == 54 && !actionPending) {
                    handleKey5();
                }
            }
        }
    }

    /**
     * Cached level arrays are dropped and units are reset before resetState and start rebuild the
     * level.
     */
    private void resetLevel() {
        needsRedraw = false;
        animating = false;
        solved = null;
        levelOrder = null;
        buttons = null;
        for (Unit city = Unit.unitList; city != null; city = city.nextUnit) {
            // Only units with parentId -1 are reset.
            if (city.parentId == -1) {
                city.reset();
            }
        }
        resetState(false);
        start();
    }

    // 1/2: previous/next unit, 3/4: switch to another unit group
    private void handleMenuKey(int key) {
        // With nothing selected, keys do nothing.
        if (selectedLevel != -1) {
            if (key == 1) {
                selectPrevLevel();
            } else if (key == 2) {
                selectNextLevel();
            } else if (key == 3) {
                // Keys 3 and 4 try the same lists in opposite order, each with one alternative. If
                // neither yields a unit, the old selection is kept.
                Unit enemy = units[selectedLevel];
                selectedLevel = -1;
                if (enemy.roleType == 0) {
                    if (Unit.helperUnits != null) {
                        activateSlot(Unit.helperUnits);
                    }
                    if (selectedLevel == -1 && Unit.fallbackUnits != null) {
                        activateSlot(Unit.fallbackUnits);
                    }
                    // The old unit is activated only when a roleType 0 unit was actually replaced.
                    if (selectedLevel != -1) {
                        enemy.activate();
                    }
                } else if (enemy.roleType == 2) {
                    if (Unit.fallbackUnits != null) {
                        activateSlot(Unit.fallbackUnits);
                    }
                    if (selectedLevel == -1 && Unit.unitList != null) {
                        activateSlot(Unit.unitList);
                    }
                } else if (enemy.roleType == 1) {
                    if (Unit.unitList != null) {
                        activateSlot(Unit.unitList);
                    }
                    if (selectedLevel == -1) {
                        if (Unit.helperUnits != null) {
                            activateSlot(Unit.helperUnits);
                        }
                    }
                }
                if (selectedLevel == -1) {
                    selectedLevel = enemy.unitId;
                }
            } else if (key == 4) {
                Unit enemy = units[selectedLevel];
                selectedLevel = -1;
                if (enemy.roleType == 0) {
                    if (Unit.fallbackUnits != null) {
                        activateSlot(Unit.fallbackUnits);
                    }
                    if (selectedLevel == -1 && Unit.helperUnits != null) {
                        activateSlot(Unit.helperUnits);
                    }
                    if (selectedLevel != -1) {
                        enemy.activate();
                    }
                } else if (enemy.roleType == 2) {
                    if (Unit.unitList != null) {
                        activateSlot(Unit.unitList);
                    }
                    if (selectedLevel == -1 && Unit.fallbackUnits != null) {
                        activateSlot(Unit.fallbackUnits);
                    }
                } else if (enemy.roleType == 1) {
                    if (Unit.helperUnits != null) {
                        activateSlot(Unit.helperUnits);
                    }
                    if (selectedLevel == -1) {
                        if (Unit.unitList != null) {
                            activateSlot(Unit.unitList);
                        }
                    }
                }
                if (selectedLevel == -1) {
                    selectedLevel = enemy.unitId;
                }
            }
            {
                focusUnit(selectedLevel);
            }
        }
    }

    /**
     * Selects the head of a list. A head in animating state 5 is skipped to the next unit. If that
     * wraps back to the head, the selection is cleared so the caller tries its alternative.
     */
    private void activateSlot(Unit enemy) {
        selectedLevel = enemy.unitId;
        if (enemy.animating == 5) {
            selectNextLevel();
            if (selectedLevel == enemy.unitId) {
                selectedLevel = -1;
            }
        } else if (enemy.roleType == 0) {
            enemy.complete();
        }
    }
}
