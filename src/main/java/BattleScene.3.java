/*
 * Runs the battle map screen of a tile-based turn game on the MIDP Graphics API, covering camera
 * and cursor movement, range and path overlays, and key dispatch. handleInput passes each key to
 * processKeys, which routes it by the shared state value, the infoOpen and stepIndex sub-steps and
 * the win and lose flags. setMenuState changes state and, with it, the hotkey pair and key repeat.
 * The camera and cursor fields are static, and centerView, moveCursor and clampView all update
 * them together. Focus moves across three unit lists, and the list chosen next depends on each
 * unit's kind.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleScene {

    /**
     * World pixel position of the view's top-left corner. cursorX and cursorY below are relative
     * to the screen, so the cursor's world position is cameraX + cursorX.
     */
    public static int cameraX;
    public static int cameraY;

    /**
     * Default view size in pixels. Scrolling and clamping use these fields, and drawSelector uses
     * half the width (88) to pick a side.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 220;

    public static int cursorX;
    public static int cursorY;

    /**
     * Row of levelData that is read for the win reward.
     */
    public static byte levelNumber;
    public int mapIndex;
    public TileMap tileMap;
    public static boolean fastMove = false;
    public Actor[] stageScripts;
    public static int winTextTable = 0;
    public static int loseTextEntry = 1;
    /**
     * stageWon and stageLost stop normal turn handling in processKeys and start the end-of-level
     * banner and prompts.
     */
    public static boolean stageWon = false;
    public static int victoryStep = 0;
    public static boolean stageLost = false;
    /**
     * While inputLocked is set, processKeys ignores every command key except 5.
     */
    public static boolean inputLocked = false;
    public static boolean isTutorial = false;
    /**
     * resetState nulls these setup fields and clears isSetupDone so the next startPlay builds them
     * again.
     */
    public static boolean[] slotFilled;
    public static byte[] cellOrder;
    public static int cursorIndex;
    public static Sprite[] cellSprites;
    public static boolean isSetupDone = false;
    public static boolean pickingSlot = false;
    /**
     * Index into units, or -1 when nothing is focused. The code assigns unit.id to it, so each
     * unit's id is also its index in units.
     */
    public int focusedUnitIndex = -1;

    /**
     * Vertical offset that processKeys eases back to 0 in steps of 16 in states 0 and 19. Key 6
     * sets it to -80.
     */
    public int scrollOffset;
    public static boolean dialogVisible;
    public static boolean choiceVisible;

    public int helpTitleId = 0;
    public int helpLineCount = 0;
    public int helpPage = 0;
    public int lastHelpPage = 15;
    public int helpTextY = 65;
    public int helpViewHeight = 0;
    /**
     * The first hotkey value, compared against 54, 56, 57 and 70 to decide what handleSelect does.
     */
    private static int hotkeyA = -1;

    /**
     * Y offset at which drawSelector draws its panel.
     */
    private int menuTop = 0;
    // Arrow frame for a path segment, indexed by (incoming direction - 1) * 4 + (outgoing direction - 1)
    private static final int[] directionTable = {
            12, 20, 8, 9, 20, 18, 10, 11, 14, 15, 13, 20, 16, 17, 20, 19
    };
    public static Sprite cursorSprite;


    /**
     * Current screen mode. Write it through setMenuState so the hotkeys and key repeat change
     * along with it.
     */
    public int state = 0;
    private boolean inMenu = false;
    public static int commandCount = 0;
    public static int idleTicks = 0;

    public static boolean actionBlocked = false;
    /**
     * At 0, processKeys reads keys for the current state. Any other value runs runAiTurn instead.
     */
    public int turnSide = 0;
    public boolean awaitingAnswer = false;
    /**
     * Sub-step of the info view in states 0 and 19. At 0 the unit list can be browsed, 1 shows the
     * action preview, 2 follows key 7 or a select press, and 3 is used when the unit has no
     * action.
     */
    private int stepIndex = 0;
    private boolean infoOpen = false;
    private int highlightIndex = -1;
    public boolean turnChanging = false;
    public static Sprite bannerSprite = null;
    /**
     * Action codes for the two entries of the yes/no choice. The value 13 picks the retry or reset
     * path.
     */
    private byte[] actionIds = new byte[2];
    private int actionCount = 0;
    public int choice = 0;
    /**
     * World pixel point where the move path starts. drawPath subtracts the camera to get screen
     * coordinates.
     */
    private int anchorX = 0;
    private int anchorY = 0;
    /**
     * Step directions of the move path, holding pathLength entries. The values are 1 up, 2 down, 3
     * left and 4 right, which follows from how drawArrow moves for frames 0 to 3.
     */
    public int[] moveDirs = null;

    public int pathLength = 0;
    public Unit selectedUnit = null;
    private boolean isTargetLocked = false;
    /**
     * Per-level table indexed by levelNumber. Column 1 is read as the reward value when a stage is
     * won.
     */
    public static short[][] levelData;
    public static Unit[] units;
    public static int characterCount;
    private static int rewardValue;
    public static int dpadLeft;
    public static int green;
    public static int flash;
    public int lastNode = -1;

    private void drawSelector(Graphics g) {
        // Puts the panel on the half of the screen away from the cursor. A cursor left of x 88
        // sends it to x 100, and any other cursor sends it to x 24.
        int x = (cursorX < 88) ? 100 : 24;
        drawItem(g, Resources.screenPanels[2], x, menuTop);
    }

    /**
     * Draws one 24-pixel frame from image 20 at xy. It then moves xy one tile in the direction the
     * frame points, so the next arrow lands on the next path cell.
     */
    private void drawArrow(Graphics g, int frame, int[] xy) {
        int x = xy[0];
        int y = xy[1];
        int hw = tileMap.tileWidth / 2;
        int hh = tileMap.tileHeight / 2;

        // The source x is frame * 24, so each frame is a 24-pixel column of the strip image.
        Painter.drawRegion(g, Resources.getImage(20), frame * 24, 0, 24, 24, 0, x, y, 0);
        g.setColor(2555848);
        // Frames 4 to 7 (path ends) and 20 (a reversal in directionTable) have no case, so xy
        // stays where it is. Because hw * 2 rounds down, an odd tile width moves one pixel short.
        switch (frame) {
            case 0:
                y -= hh * 2;
                break;
            case 1:
                y += hh * 2;
                break;
            case 2:
                x -= hw * 2;
                break;
            case 3:
                x += hw * 2;
                break;
            case 8:
                x -= hw * 2;
                break;
            case 9:
                x += hw * 2;
                break;
            case 10:
                x -= hw * 2;
                break;
            case 11:
                x += hw * 2;
                break;
            case 12:
                y -= hh * 2;
                break;
            case 13:
                x -= hw * 2;
                break;
            case 14:
                y -= hh * 2;
                break;
            case 15:
                y += hh * 2;
                break;
            case 16:
                y -= hh * 2;
                break;
            case 17:
                y += hh * 2;
                break;
            case 18:
                y += hh * 2;
                break;
            case 19:
                x += hw * 2;
                break;
        }
        xy[0] = x;
        xy[1] = y;
    }

    private void drawPath(Graphics g) {
        int[] xy = new int[2];
        // Converts the stored world anchor to screen coordinates once. drawArrow then moves xy
        // step by step from here.
        xy[0] = anchorX - cameraX;
        xy[1] = anchorY - cameraY;

        // xy is shared by every drawArrow call, so each segment starts where the previous one
        // moved it. The first segment uses frames 0 to 3 and the last uses frames 4 to 7.
        // pathLength must be at least 1, or moveDirs[pathLength - 1] is out of range.
        drawArrow(g, moveDirs[0] - 1, xy);

        for (int i = 1; i < pathLength - 1; ++i) {
            // Pairs each step with the one after it. For example, up (1) followed by right (4)
            // gives index 0 * 4 + 3 = 3, which maps to frame 9, so drawArrow draws the corner and
            // moves xy one tile right.
            int nextIndex = (moveDirs[i] - 1) * 4 + moveDirs[i + 1] - 1;
            drawArrow(g, directionTable[nextIndex], xy);
        }

        drawArrow(g, 4 + moveDirs[pathLength - 1] - 1, xy);
    }

    /**
     * Overlays range markers on the (2 * range + 1)-square grid map, centred on the tile under
     * pixel (sx, sy). Only the part of the grid that overlaps the visible tiles is drawn.
     */
    private void drawTiles(Graphics g, byte[][] map, int sx, int sy, int range, boolean showAttack, boolean showUse) {
        byte tw = tileMap.tileWidth;
        byte th = tileMap.tileHeight;

        int firstCol = cameraX / tw;
        int firstRow = cameraY / th;
        // A partial tile at the right or bottom edge counts as one more column or row. With
        // 24-pixel tiles, 176 / 24 gives 7 plus a remainder of 8, so 8 columns are checked.
        int colCount = screenWidth / tw;
        int rowCount = screenHeight / th;

        if (screenWidth % tw != 0) {
            ++colCount;
        }

        if (screenHeight % th != 0) {
            ++rowCount;
        }

        int width = range * 2 + 1;
        int height = range * 2 + 1;
        // Leftmost and top grid cells in tile units. xStart and yStart stay fixed so that map
        // indexes remain relative to the grid, even after x and y are clipped.
        int xStart = sx / tw - (width - 1) / 2;
        int yStart = sy / th - (height - 1) / 2;
        int x = xStart;
        int y = yStart;
        // Clipping example: firstCol 2, xStart -2 and range 3 give width 7 + (-2 - 2) = 3, so
        // columns 2 to 4 are drawn. If the grid lies wholly off screen the width goes to 0 or
        // below and the loop does nothing.
        if (x < firstCol) {
            width += x - firstCol;
            x = firstCol;
        }

        if (y < firstRow) {
            height += y - firstRow;
            y = firstRow;
        }

        if (x + width > firstCol + colCount) {
            width = firstCol + colCount - x;
        }

        if (y + height > firstRow + rowCount) {
            height = firstRow + rowCount - y;
        }

        int cx = x * tw - cameraX;
        int cy = y * th - cameraY;
        int drawX = cx;
        int drawY = cy;

        Sprite marker = null;
        for (int row = y; row < y + height; ++row) {
            for (int col = x; col < x + width; ++col) {
                byte value;
                // A positive cell is in move range. Attack marking is checked before use marking,
                // so a cell with both flag bits shows as attack when showAttack is set.
                if ((value = map[row - yStart][col - xStart]) > 0) {
                    marker = Hud.moveRangeSprite;
                } else {
                    // Non-positive cells carry flag bits in their negated value
                    int mask = -value;
                    if (showAttack && (mask & 2) != 0) {
                        marker = Hud.attackRangeSprite;
                    } else {
                        if (!showUse || (mask & 4) == 0) {
                            // A skipped cell must still advance drawX, or later cells on the row
                            // would be drawn one tile to the left.
                            drawX += tw;
                            continue;
                        }

                        marker = Hud.useRangeSprite;
                    }
                }

                marker.x = drawX;
                marker.y = drawY;
                marker.paint(g);
                drawX += tw;
            }

            drawX = cx;
            drawY += th;
        }

        // Each marker sprite advances once per call, however many cells it painted, so all cells
        // of a kind stay on the same animation frame.
        Hud.moveRangeSprite.advance();
        Hud.attackRangeSprite.advance();
        Hud.useRangeSprite.advance();
    }

    /**
     * Paints a widget tree. An invisible widget hides its whole subtree, and child offsets add up
     * along the path from the root.
     */
    public static void drawItem(Graphics g, Widget item, int xoff, int yoff) {
        if (item.visible) {
            if (item.spec != null) {
                // A spec with more than two entries is an image region: image id, source x, source
                // y, width and height, drawn with anchor 20, which is TOP | LEFT in MIDP. A
                // shorter spec builds a sprite that advances once per paint.
                if (item.spec.length > 2) {
                    Painter.drawRegion(g, Resources.getImage(item.spec[0]), item.spec[1], item.spec[2], item.spec[3], item.spec[4], 0, xoff + item.x, yoff + item.y, 20);
                } else {
                    Sprite sprite = item.buildSprite();
                    sprite.x = xoff + item.x;
                    sprite.y = yoff + item.y;
                    sprite.paint(g);
                    sprite.advance();
                }
            } else {
                if (item.child != null) {
                    // Children form a linked list through sibling. Each is drawn relative to this
                    // widget's position.
                    for (Widget child = item.child; child != null; child = child.sibling) {
                        drawItem(g, child, xoff + item.x, yoff + item.y);
                    }
                }

            }
        }
    }

    public final void scrollTo(int targetX, int targetY) {
        centerView(targetX, targetY);
    }

    /**
     * Scrolls the camera only as much as needed to bring world pixel (worldX, worldY) inside a
     * comfort band: screen x 48 to 104 and screen y 48 to 160. The cursor is then placed on that
     * point.
     */
    public final void centerView(int worldX, int worldY) {
        int mapPixelW = (tileMap != null) ? (tileMap.columns * tileMap.tileWidth) : screenWidth;
        int mapPixelH = (tileMap != null) ? (tileMap.rows * tileMap.tileHeight) : screenHeight;

        int offsetX = 48;
        int offsetY = 160;
        // Horizontally, a target past either side of the band is placed at x 48. Example: cameraX
        // 0 and worldX 200 give cameraX 152, which is capped at mapPixelW - 176, and cursorX
        // becomes worldX - cameraX.
        if (cameraX + offsetX <= worldX && cameraX + 104 >= worldX) {
            cursorX = worldX - cameraX;
        } else {
            if (cameraX + offsetX > worldX) {
                cameraX = worldX - offsetX;
                if (cameraX < 0) {
                    cameraX = 0;
                }

                cursorX = worldX - cameraX;
            } else {
                cameraX = worldX - offsetX;
                if (cameraX > mapPixelW - screenWidth) {
                    cameraX = mapPixelW - screenWidth;
                }

                cursorX = worldX - cameraX;
            }
        }

        // Vertically, a target above the band lands at y 48 and one below it lands at y 160.
        // Example: cameraY 0 and worldY 200 give cameraY 40 and cursorY 160, as long as the map is
        // at least 260 pixels tall.
        if (cameraY + offsetX <= worldY && cameraY + offsetY >= worldY) {
            cursorY = worldY - cameraY;
        } else {
            if (cameraY + offsetX > worldY) {
                cameraY = worldY - offsetX;
                if (cameraY < 0) {
                    cameraY = 0;
                }

                cursorY = worldY - cameraY;
            } else {
                cameraY = worldY - offsetY;
                if (cameraY > mapPixelH - screenHeight) {
                    cameraY = mapPixelH - screenHeight;
                }

                cursorY = worldY - cameraY;
            }
        }

        clampView(mapPixelW, mapPixelH);
    }

    /**
     * Moves the cursor one tile in direction 1 to 4 (up, down, left, right). Inside the comfort
     * band only the cursor moves. At the band edge the camera scrolls, and once the camera reaches
     * the map edge the cursor moves on toward the edge.
     */
    private void moveCursor(int direction, int pointerX, int pointerY) {
        byte moveX = tileMap != null ? tileMap.tileWidth : 1;
        byte moveY = tileMap != null ? tileMap.tileHeight : 1;

        int mapPixelW = (tileMap != null) ? (tileMap.columns * tileMap.tileWidth) : screenWidth;
        int mapPixelH = (tileMap != null) ? (tileMap.rows * tileMap.tileHeight) : screenHeight;
        // Nothing moves when isInputBlocked reports a block or while state is 18 or 3.
        if (!isInputBlocked(direction, pointerX, pointerY) && state != 18 && state != 3) {
            if (direction == 0) {
                // Pointer input: snap the cursor to the 24-pixel grid
                cursorX = pointerX - pointerX % 24 - cameraX % 24;
                if (cursorX < 12) {
                    cursorX = -24;
                }

                cursorY = pointerY - pointerY % 24 - cameraY % 24;
                if (cursorY < 12) {
                    cursorY = -24;
                }

                Hud.pointerGrid[Hud.pointerSlot][0] = cursorX;
                Hud.pointerGrid[Hud.pointerSlot][1] = cursorY;
            }

            // Direction 0 also satisfies each of the four tests below, so after the snap, every
            // block runs in turn.
            if (direction == 0 || direction == 1) {
                if (cursorY > 48) {
                    cursorY -= moveY;
                } else if (cameraY > 0) {
                    cameraY -= moveY;
                } else if (cursorY > 0) {
                    cursorY -= moveY;
                }
            }

            if (direction == 0 || direction == 2) {
                if (cursorY < 160) {
                    cursorY += moveY;
                } else if (cameraY + screenHeight < mapPixelH) {
                    cameraY += moveY;
                } else if (cursorY < mapPixelH - cameraY - moveY) {
                    cursorY += moveY;
                }
            }

            if (direction == 0 || direction == 3) {
                if (cursorX > 48) {
                    cursorX -= moveX;
                } else if (cameraX > 0) {
                    cameraX -= moveX;
                } else if (cursorX > 0) {
                    cursorX -= moveX;
                }
            }

            if (direction == 0 || direction == 4) {
                if (cursorX < 104) {
                    cursorX += moveX;
                } else if (cameraX + screenWidth < mapPixelW) {
                    cameraX += moveX;
                } else if (cursorX < mapPixelW - cameraX - moveX) {
                    cursorX += moveX;
                }
            }

            clampView(mapPixelW, mapPixelH);
        }
    }

    /**
     * Keeps the camera inside the map. The cursor is shifted by the same amount, so cameraX +
     * cursorX and cameraY + cursorY, the world point under the cursor, do not change. Example:
     * cameraX -10 and cursorX 60 become 0 and 50, and the world x stays 50.
     */
    private static void clampView(int mapPixelW, int mapPixelH) {
        if (cameraX < 0) {
            cursorX += cameraX;
            cameraX = 0;
        } else if (cameraX + screenWidth > mapPixelW) {
            cursorX += cameraX + screenWidth - mapPixelW;
            cameraX = mapPixelW - screenWidth;
        }

        if (cameraY < 0) {
            cursorY += cameraY;
            cameraY = 0;
        } else if (cameraY + screenHeight > mapPixelH) {
            cursorY += cameraY + screenHeight - mapPixelH;
            cameraY = mapPixelH - screenHeight;
        }

    }

    /**
     * The parameter shadows the field. Each state maps to a hotkey pair: states 5, 9 and 22 use 56
     * and 55, some states use none, and any state not listed uses 54 and 55.
     */
    public final void setMenuState(int state) {
        this.state = state;
        if (state == 0) {
            setHotkeys(52, 53);
        } else if (state == 5) {
            setHotkeys(56, 55);
        } else if (state != 9 && state != 22) {
            if (state == 13) {
                setHotkeys(-1, 55);
            } else if (state == 19) {
                setHotkeys(70, -1);
            } else if (state == 23) {
                setHotkeys(-1, -1);
            } else if (state == 17) {
                setHotkeys(-1, 73);
            } else if (state == 18) {
                setHotkeys(54, -1);
            } else if (state == 25) {
                setHotkeys(-1, -1);
            } else if (state == 15) {
                setHotkeys(54, -1);
            } else if (state == 27) {
                setHotkeys(-1, 73);
            } else if (state == 20) {
                setHotkeys(-1, -1);
            } else {
                setHotkeys(54, 55);
            }
        } else {
            setHotkeys(56, 55);
        }

        // States 0, 1, 4 and 19 turn key repeat on and every other state turns it off. Keys are
        // cleared in both cases so a press from the previous state is not carried over.
        if (state != 0 && state != 1 && state != 4 && state != 19) {
            Hud.disableKeyRepeat();
        } else {
            Hud.enableKeyRepeat();
        }

        Hud.clearKeys();
    }

    private static void drawCursor(Graphics g, int x, int y) {
        if (cursorSprite != null) {
            cursorSprite.x = x;
            cursorSprite.y = y;
            cursorSprite.paint(g);
            cursorSprite.advance();
        }

    }

    public final void handleInput(int key, int pointerX, int pointerY) {
        // The result is stored in the static actionBlocked field so the rest of the frame can read
        // it.
        actionBlocked = isInputBlocked(key, pointerX, pointerY);
        // fireEventsType7 runs even when mapIndex is -1, but only when isInputBlocked has not
        // blocked the input.
        if (!actionBlocked) {
            if (mapIndex != -1) {
                processKeys(key, pointerX, pointerY);
            }

            fireEventsType7();
        }
    }

    private void processKeys(int key, int pointerX, int pointerY) {
        if (!stageWon && !stageLost) {
            // A pending turn change takes the whole call. The return also skips the end-of-level
            // block and the key 9 check below.
            if (turnChanging && !stageWon && !stageLost) {
                updateTransition();
                return;
            } else {
                if (turnSide == 0) {
                    if (state == 14) {
                        processStatusInput();
                    }

                    // State 16 becomes 25 right away, so the state 25 check further down runs
                    // updateJoin in the same call.
                    if (state == 16) {
                        setMenuState(25);
                    }

                    if (state == 23) {
                        updateStory(key);
                    }

                    if (state == 24) {
                        updateTransitionScreen(key);
                    }

                    if (state == 0 || state == 19) {
                        updateScroll();
                        // Eases scrollOffset toward 0. From -80 it takes five calls: -64, -48,
                        // -32, -16, 0.
                        if (focusedUnitIndex != -1) {
                            if (scrollOffset < 0) {
                                scrollOffset += 16;
                            } else {
                                scrollOffset = 0;
                            }
                        }
                    }

                    if (!infoOpen) {
                        // With nothing locked, key 0 does nothing. Keys 1 to 4 either cycle the
                        // choice when choiceVisible is set or drag the cursor, except in state 20.
                        if (isTutorial || inputLocked || key != 0 || stageWon || stageLost) {
                            if (isTutorial || inputLocked || key >= 5 || stageWon || stageLost) {
                                // Key 5 is the only key here that still works while inputLocked
                                // is set.
                                if (isTutorial || key != 5 || stageWon || stageLost) {
                                    if (isTutorial || inputLocked || key != 6 || stageWon || stageLost) {
                                        if (isTutorial || inputLocked || key != 7 || stageWon || stageLost) {
                                            // Key 8 (focusNextPlayerUnit), key 7
                                            // (handleSelectPress), key 6 (updateState) and key 5
                                            // (handleState) are each ignored during a tutorial and
                                            // once the stage has ended.
                                            if (!isTutorial && !inputLocked && key == 8 && !stageWon && !stageLost) {
                                                focusNextPlayerUnit();
                                            }
                                        } else {
                                            handleSelectPress();
                                        }
                                    } else {
                                        updateState();
                                    }
                                } else {
                                    handleState();
                                }
                            } else if (choiceVisible) {
                                // wrapIndex cycles choice within actionCount entries. Panel 52
                                // moves 24 pixels per entry to show which one is picked.
                                choice = wrapIndex(key, actionCount, choice);
                                Resources.screenPanels[52].setOffset(0, choice * 24);
                            } else if (state != 20) {
                                handleDrag(key, pointerX, pointerY);
                            }
                        }
                    } else if (!inputLocked && key < 5) {
                        if ((state == 0 || state == 19) && stepIndex == 0 && !pickingSlot) {
                            handleCommand(key);
                        }
                    } else if (key == 5) {
                        // Slot 5 opens the preview from step 0 and cancels back to step 0 from any
                        // later step. Advancing from step 1 to 2 is done by key 7 or by
                        // handleSelect.
                        if (state == 0 || state == 19) {
                            if (stepIndex == 0) {
                                stepIndex = 1;
                                // A unit whose actionId is -1 has nothing to preview, so the view
                                // jumps straight to step 3.
                                highlightIndex = units[focusedUnitIndex].actionId;
                                if (highlightIndex != -1) {
                                    Resources.screenPanels[89].setParams(new short[]{14, Unit.pieceStats[highlightIndex][15]});
                                    showLevelPreview();
                                    setHotkeys(56, 55);
                                } else {
                                    stepIndex = 3;
                                    setHotkeys(-1, 55);
                                }
                            } else {
                                highlightIndex = -1;
                                stepIndex = 0;
                                setHotkeys(57, 55);
                            }
                        }
                    } else if (key == 6) {
                        if (state == 0 || state == 19) {
                            // Closing from step 0 re-centres the view on the focused unit and
                            // starts the scrollOffset easing from -80. The hotkeys are restored
                            // for state 0 or 19.
                            if (stepIndex == 0) {
                                Unit unit = units[focusedUnitIndex];
                                centerView(unit.tileX, unit.tileY);
                                scrollOffset = -80;
                                infoOpen = false;
                                if (state == 0) {
                                    Hud.enableKeyRepeat();
                                    setHotkeys(52, 53);
                                } else {
                                    Hud.enableKeyRepeat();
                                    setHotkeys(70, -1);
                                }
                            } else {
                                highlightIndex = -1;
                                stepIndex = 0;
                                setHotkeys(57, 55);
                            }
                        } else {
                            highlightIndex = -1;
                            infoOpen = false;
                            setHotkeys(56, 55);
                        }
                    } else if (key == 8) {
                        if ((state == 0 || state == 19) && !pickingSlot && stepIndex == 0) {
                            selectNextUnit();
                        }
                    } else if (key == 7 && (state == 0 || state == 19) && stepIndex == 1) {
                        stepIndex = 2;
                        setHotkeys(-1, 55);
                    }

                    // Key 10 goes to handleSelect whether or not the info view is open, as long as
                    // input is not locked.
                    if (!inputLocked && key == 10) {
                        handleSelect();
                    }

                    if (state == 25) {
                        updateJoin();
                    }

                    Unit.updateAll();
                    // inMenu makes sure the action menu is built once per locked target.
                    // Both flags are cleared when the unit reaches stage 2.
                    if (selectedUnit != null && isTargetLocked) {
                        if (!inMenu && state == 2 && selectedUnit.stage == 0) {
                            buildActionMenu(false);
                            inMenu = true;
                        }

                        if (isTargetLocked && selectedUnit != null && selectedUnit.stage == 2) {
                            selectedUnit = null;
                            isTargetLocked = false;
                            inMenu = false;
                        }
                    }
                } else {
                    // Keys are not read on this side's turn. runAiTurn is skipped once the stage
                    // is lost, while units still update.
                    if (!stageLost) {
                        runAiTurn();
                    }

                    Unit.updateAll();
                }
            }
        }

        if (stageWon || stageLost) {
            bannerSprite.advance();
            // End-of-level input is handled only after bannerSprite has finished its animation.
            if (!bannerSprite.animating) {
                if (stageWon) {
                    boolean fireType6 = false;
                    // victoryStep 0 becomes 1 on the first frame after the banner and reads the
                    // reward. At step 1 it waits for key 5 or 10, then runs the reward event and
                    // moves to step 2, where neither branch fires again.
                    if (victoryStep == 1) {
                        setHotkeys(54, -1);
                        if (key == 5 || key == 10) {
                            victoryStep = 2;
                            Unit.runEvent(rewardValue);
                            fireType6 = true;
                        }
                    } else if (victoryStep == 0) {
                        victoryStep = 1;
                        rewardValue = levelData[levelNumber][1];
                        // A positive reward is shown and waits for a key before fireEventsType6.
                        // Any other reward fires it right away.
                        if (rewardValue > 0) {
                            showReward(rewardValue, false);
                            inMenu = true;
                        } else {
                            fireType6 = true;
                        }
                    }

                    if (fireType6) {
                        fireEventsType6();
                    }

                    if (state == 23) {
                        updateStory(key);
                    }

                    if (state == 24) {
                        updateTransitionScreen(key);
                    }
                }

                if (stageLost) {
                    // choiceVisible is forced true here, so the branch below depends only on
                    // dialogVisible.
                    choiceVisible = true;
                    setHotkeys(-1, -1);
                    Resources.screenPanels[52].setOffset(0, choice * 24);
                    if (dialogVisible && choiceVisible) {
                        // actionIds holds two entries, so choice must stay 0 or 1.
                        if (key == 1) {
                            choice = 0;
                        }

                        if (key == 2) {
                            choice = 1;
                        }

                        if (key == 5) {
                            // Action 13 retries the level, and any other action exits to the menu.
                            // Both then close the dialog, so the next frame builds it again
                            // through the else branch.
                            if (actionIds[choice] == 13) {
                                retryLevel();
                            } else {
                                exitToMenu();
                            }

                            dialogVisible = false;
                            choiceVisible = false;
                        }
                    } else {
                        // The first frame after defeat only builds the text and choice. Keys are
                        // read from the next frame on, once dialogVisible is set.
                        showDialog(Resources.getText(0, 59), 76);
                        showChoice(50, 100);
                    }
                }
            }
        }

        // The menu screen opens from key 9 in any state once Options allows it.
        if (key == 9 && Options.isMenuEnabled()) {
            Painter.openScreen(9, 1);
        }

    }

    /**
     * Handles a select press (key 10). What it does depends on infoOpen, state, stepIndex and the
     * hotkeyA value last set by setHotkeys.
     */
    private void handleSelect() {
        if (infoOpen) {
            if (state == 0 || state == 19) {
                // Same step 0 to 1 transition as key 5 in processKeys: the action preview is
                // shown, or the view jumps to step 3 when the unit has no action.
                if (stepIndex == 0) {
                    stepIndex = 1;
                    highlightIndex = units[focusedUnitIndex].actionId;
                    if (highlightIndex != -1) {
                        Resources.screenPanels[89].setParams(new short[]{14, Unit.pieceStats[highlightIndex][15]});
                        showLevelPreview();
                        setHotkeys(56, 55);
                    } else {
                        stepIndex = 3;
                        setHotkeys(-1, 55);
                    }

                    return;
                }

                if (stepIndex == 1) {
                    stepIndex = 2;
                    setHotkeys(-1, 55);
                    return;
                }
            }
        } else {
            // In state 0 the press opens the action menu and switches to state 3.
            if (state == 0) {
                inMenu = true;
                showActionMenu();
                setMenuState(3);
                return;
            }

            if (state == 19) {
                // The first press shows the dialog and sets awaitingAnswer. A later press with
                // awaitingAnswer set resolves the choice.
                if (!awaitingAnswer) {
                    if (hotkeyA == 54) {
                        handleState();
                        return;
                    }

                    if (hotkeyA == 70) {
                        awaitingAnswer = true;
                        String dialog = null;
                        dialog = Resources.getText(0, 71);
                        showDialog(dialog, 76);
                        showChoice(50, 100);
                        setHotkeys(54, 55);
                        return;
                    }
                } else if (hotkeyA == 54) {
                    awaitingAnswer = false;
                    if (dialogVisible && choiceVisible) {
                        // Choosing action 13 restarts the session through resetState. Any other
                        // answer closes the dialog and restores the 70 hotkey.
                        if (actionIds[choice] == 13) {
                            setHotkeys(54, 55);
                            dialogVisible = false;
                            choiceVisible = false;
                            resetState();
                            return;
                        }

                        dialogVisible = false;
                        choiceVisible = false;
                        setHotkeys(70, -1);
                        return;
                    }
                }
            } else {
                // In other states the press follows the hotkey: 57 or 56 confirms the highlighted
                // action, and 54 runs handleState.
                if (hotkeyA == 57 || hotkeyA == 56) {
                    handleSelectPress();
                    return;
                }

                if (hotkeyA == 54 && !infoOpen) {
                    handleState();
                    return;
                }
            }
        }

    }

    private void resetState() {
        // Static setup data is cleared before the session restarts so that startPlay builds it
        // again. Units with no parent are disposed first.
        isSetupDone = false;
        pickingSlot = false;
        slotFilled = null;
        cellOrder = null;
        cellSprites = null;

        Unit node = Unit.mainList;
        // Only mainList is walked here. Units on it with parentId -1 are disposed.
        for (; node != null; node = node.nextUnit) {
            if (node.parentId == -1) {
                node.dispose();
            }
        }

        // resetSession(false) runs before startPlay, so play starts again from the cleared setup
        // fields.
        resetSession(false);
        startPlay();
    }

    /**
     * Keys 1 and 2 step within the unit order, and keys 3 and 4 jump to a different unit list.
     * updateUnitButtons is then called with whichever index ends up focused.
     */
    private void handleCommand(int key) {
        if (focusedUnitIndex != -1) {
            if (key == 1) {
                selectPreviousUnit();
            } else if (key == 2) {
                selectNextUnit();
            } else if (key == 3) {
                Unit unit = units[focusedUnitIndex];
                // focusedUnitIndex is cleared so a successful focusUnit can be detected. If no
                // other list yields a unit, the original id is restored below.
                focusedUnitIndex = -1;
                // The list tried first depends on the current unit's kind: kind 0 tries altList
                // then tailList, kind 2 tries tailList then mainList, and kind 1 tries mainList
                // then altList. A kind 0 unit is deselected only if focus actually moved.
                if (unit.kind == 0) {
                    if (Unit.altList != null) {
                        focusUnit(Unit.altList);
                    }

                    if (focusedUnitIndex == -1 && Unit.tailList != null) {
                        focusUnit(Unit.tailList);
                    }

                    if (focusedUnitIndex != -1) {
                        unit.deselect();
                    }
                } else if (unit.kind == 2) {
                    if (Unit.tailList != null) {
                        focusUnit(Unit.tailList);
                    }

                    if (focusedUnitIndex == -1 && Unit.mainList != null) {
                        focusUnit(Unit.mainList);
                    }
                } else if (unit.kind == 1) {
                    if (Unit.mainList != null) {
                        focusUnit(Unit.mainList);
                    }

                    if (focusedUnitIndex == -1 && Unit.altList != null) {
                        focusUnit(Unit.altList);
                    }
                }

                if (focusedUnitIndex == -1) {
                    focusedUnitIndex = unit.id;
                }
            } else if (key == 4) {
                Unit unit = units[focusedUnitIndex];
                focusedUnitIndex = -1;
                // Slot 4 tries the lists in the reverse order of key 3.
                if (unit.kind == 0) {
                    if (Unit.tailList != null) {
                        focusUnit(Unit.tailList);
                    }

                    if (focusedUnitIndex == -1 && Unit.altList != null) {
                        focusUnit(Unit.altList);
                    }

                    if (focusedUnitIndex != -1) {
                        unit.deselect();
                    }
                } else if (unit.kind == 2) {
                    if (Unit.mainList != null) {
                        focusUnit(Unit.mainList);
                    }

                    if (focusedUnitIndex == -1 && Unit.tailList != null) {
                        focusUnit(Unit.tailList);
                    }
                } else if (unit.kind == 1) {
                    if (Unit.altList != null) {
                        focusUnit(Unit.altList);
                    }

                    if (focusedUnitIndex == -1 && Unit.mainList != null) {
                        focusUnit(Unit.mainList);
                    }
                }

                if (focusedUnitIndex == -1) {
                    focusedUnitIndex = unit.id;
                }
            }

            updateUnitButtons(focusedUnitIndex);
        }
    }

    /**
     * Focuses the head of a list. A head at stage 5 is skipped with selectNextUnit, and if that
     * comes back to the head, focus is cleared to -1 so the caller tries another list.
     */
    private void focusUnit(Unit unit) {
        focusedUnitIndex = unit.id;
        if (unit.stage == 5) {
            selectNextUnit();
            if (focusedUnitIndex == unit.id) {
                focusedUnitIndex = -1;
            }
        } else if (unit.kind == 0) {
            // Only kind 0 units are selected here. selectNextUnit applies the same rule.
            unit.select();
        }

    }

    /**
     * Moves focus to the next usable unit, one with a parent and not at stage 5. At the end of a
     * list it wraps to the list chosen by the current unit's kind.
     */
    private void selectNextUnit() {
        if (focusedUnitIndex == -1) {
            return;
        }

        Unit unit;
        if ((unit = units[focusedUnitIndex]).kind == 0) {
            unit.deselect();
        }

        Unit target = unit;
        Unit next;
        // Walk the unit lists, wrapping to the next list at each end, until a usable unit is found
        while ((next = unit.nextUnit) != target) {
            if (next == null) {
                if (unit.kind == 0) {
                    // End-of-list order: kind 0 continues in mainList, kind 2 in altList and kind
                    // 1 in tailList.
                    next = Unit.mainList;
                } else if (unit.kind == 2) {
                    next = Unit.altList;
                } else if (unit.kind == 1) {
                    next = Unit.tailList;
                }
            }

            if (next.parentId != -1 && next.stage != 5) {
                break;
            }

            unit = next;
        }

        // Only kind 0 units get select, matching the deselect done for them at the start.
        if (next.kind == 0) {
            next.select();
        }

        focusedUnitIndex = next.id;
    }


}
