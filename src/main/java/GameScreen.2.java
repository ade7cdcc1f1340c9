import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws menu and unit panels and sets menu button state, mostly from static fields. Every method
 * that clips resets the clip to the full 240x320 screen before returning.
 */
public final class GameScreen {

    public static int mode;
    public static int viewHeight = 320;
    public static int cursorY;
    public static boolean soundEnabled = true;
    public static boolean musicEnabled = false;
    public MenuItem[] buttons2;
    public static int focusState = 0;
    public static int labelItem = 1;
    public static int frameCounter = 0;
    public static int listStep = 1;
    public static String statusText = "";
    public static boolean isBusy = false;
    public static int count;
    public int pageOffset2;
    public static boolean confirmPending;
    public static boolean dialogOpen;
    public int drawX = 0;
    public static int[] routeMap = new int[40];
    public static int pageIndex = 0;
    public static byte[] entries;
    public static int pageStart;
    public static boolean compactView = true;
    private static int mode2 = 0;
    public static int state = 0;
    private int actionTarget = -1;
    private int[] listItems = new int[5];
    private int listCount = 0;
    public static int listIndex = 0;
    public int minRow = 0;
    public int listLimit = 0;
    private boolean confirmMode = false;
    private byte[] routeOrder = null;
    private int routePos = 0;
    public Unit current = null;
    public static Unit[] units;
    private static int pendingDelay;
    private static int pickMode;
    private static boolean pickSelected;

    private static void drawHeader(Graphics g) {
        drawNode(g, Resources.menuEntries[77], 32, 56);
        g.setColor(15840097);
        g.drawString(statusText, 120, 80, 17);
        g.drawString(Resources.getString(0, 11),
                56, 110, 20);
        g.drawString(Resources.getString(0, 12),
                56, 164, 20);
        g.drawString(Resources.getString(focusState, labelItem),
                120, 134, 17);
        g.drawString(Resources.getString(frameCounter, listStep),
                120, 188, 17);
        g.setClip(0, 0, 240, 320);
    }

    public static void drawOptions(Graphics g) {
        drawNode(g, Resources.menuEntries[77], 32, 56);
        g.setColor(15840097);
        g.drawString(Resources.getString(0, 1), 120, 80, 17);
        g.setColor(musicEnabled ? 15840097 : 16711680);
        g.drawString(Resources.getString(0, 4), 98, 104, 17);
        g.setColor(musicEnabled ? 16711680 : 15840097);
        g.drawString(Resources.getString(0, 5), 142, 104, 17);
        byte diff = Settings.getDifficulty();
        g.setColor(15840097);
        g.drawString(Resources.getString(0, 2), 120, 128, 17);
        g.setColor((diff != 0) ? 15840097 : 16711680);
        g.drawString(Resources.getString(0, 7), 79, 152, 17);
        g.setColor((diff != 1) ? 15840097 : 16711680);
        g.drawString(Resources.getString(0, 8), 106, 152, 17);
        g.setColor((diff != 2) ? 15840097 : 16711680);
        g.drawString(Resources.getString(0, 9), 133, 152, 17);
        g.setColor((diff != 3) ? 15840097 : 16711680);
        g.drawString(Resources.getString(0, 10), 160, 152, 17);
        g.setColor(15840097);
        g.drawString(Resources.getString(0, 3), 120, 176, 17);
        g.setColor(soundEnabled ? 15840097 : 16711680);
        g.drawString(Resources.getString(0, 7), 106, 200, 17);
        g.setColor(soundEnabled ? 16711680 : 15840097);
        g.drawString(Resources.getString(0, 6), 134, 200, 17);
        // Each row is 48 px apart. listIndex 0, 1 and 2 give 104, 152 and 200, the y of the music,
        // difficulty and sound rows.
        int _yP = 56 + (listIndex + 1) * 24 * 2;
        // stays at the second sound option when no row below matches
        int _xP = 134;
        // The cursor follows the choice drawn in 16711680. Music sits at 98 or 142, difficulty at
        // 79, 106, 133 or 160 for diff 0 to 3, and sound at 106 or 134.
        if (listIndex == 0) {
            _xP = 98 + (musicEnabled ? 44 : 0);
        } else if (listIndex == 1) {
            _xP = 79 + (diff * 27);
        } else if (listIndex == 2) {
            _xP = 106 + (soundEnabled ? 28 : 0);
        }
        Hud.drawSprite(g, Hud.slotCursor, _xP - 12, _yP + 8, true);
    }

    private static void drawUnitPanel(Graphics g) {
        // pageIndex + 1 must stay below the 40 slots of routeMap.
        int idx = routeMap[pageIndex + 1];
        // This value is passed as the card's y, not its x. The card goes to the top (7) when the
        // cursor is in the lower half, and to 264 otherwise.
        int x = (cursorY > viewHeight / 2) ? 7 : 264;
        drawUnitCard(g, units[idx], 6, x, false);
    }

    public static void drawUnitCard(Graphics g, Unit unit, int x, int y, boolean flipped) {
        // Flipped cards use anchor 24 (TOP|RIGHT), so x is their right edge; otherwise x is the
        // left edge.
        if (flipped) {
            g.drawImage(Resources.getImage(27), x - 0, y + 0, 24);
            y += 2;
            drawBadge(g, unit.sprite, x - 8 - 48, y + 0);
            y += 14;
            drawProgressBar(g, x - 0, y + 5, unit.hp, unit.maxHp, true);
        } else {
            g.drawImage(Resources.getImage(27), x - 0, y, 20);
            y += 2;
            drawBadge(g, unit.sprite, x + 8, y);
            y += 14;
            drawProgressBar(g, x + 0, y + 5, unit.hp, unit.maxHp, false);
        }
    }

    public static void drawUnitDetails(Graphics g, Unit unit, int x, int y) {
        drawNode(g, Resources.menuEntries[76], x, y);
        Hud.drawNumber(g, 1, unit.level, x + 80, y + 18);
        drawUnitHeader(g, unit, x + 15, y + 148, false);
        Hud.drawNumber(g, 1, unit.attack, x + 142, y + 42);
        Hud.drawNumber(g, 1, unit.defense, x + 142, y + 62);
        Hud.drawNumber(g, 1, unit.speed, x + 142, y + 82);
        Hud.drawNumber(g, 1, unit.range, x + 142, y + 102);
        Hud.drawNumber(g, 1, unit.morale, x + 142, y + 122);
        Hud.drawNumber(g, 1, unit.luck, x + 142, y + 142);
        drawProgressBar(g, x + 48, y + 154, unit.hp, unit.maxHp, false);
        drawLevelBar(g, x + 48, y + 174, unit);
    }

    private void drawFocused(Graphics g) {
        short kind;
        // Type kinds above 5, except 9, get the short two-line panel; all others get full stats.
        // actionTarget must index a row of Unit.dirty before this runs.
        if ((kind = Unit.dirty[actionTarget][0]) > 5 && kind != 9) {
            drawShortStats(g, this.actionTarget);
        } else {
            drawStatsPanel(g, this.actionTarget);
        }
    }

    private static void drawStatsPanel(Graphics g, int typeIdx) {
        drawNode(g, Resources.menuEntries[63], 32, 100);
        short[] saleValue = Unit.dirty[typeIdx];
        g.setColor(15840097);
        g.drawString(Resources.getString(3, saleValue[1]), 69, 115, 0);
        g.drawString(Resources.getString(3, saleValue[4]), 52, 188, 0);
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
            Hud.drawNumberAligned(g, 1, minWeaponTier, 90, 144);
            Hud.drawDivider(g, 1, 99, 144);
            Hud.drawNumberAligned(g, 1, i, 108, 144);
        } else {
            Hud.drawNumberAligned(g, 1, minWeaponTier, 99, 144);
        }
        Hud.drawNumber(g, 1, saleValue[13], 166, 144);
        Hud.drawNumber(g, 1, saleValue[3], 90, 168);
        Hud.drawNumber(g, 1, saleValue[14], 166, 168);
    }

    private static void drawShortStats(Graphics g, int typeIdx) {
        drawNode(g, Resources.menuEntries[61], 32, 124);
        short[] saleValue = Unit.dirty[typeIdx];
        g.setColor(15840097);
        g.drawString(Resources.getString(3, saleValue[1]), 66, 140, 0);
        g.drawString(Resources.getString(3, saleValue[4]), 52, 164, 0);
    }

    private static void drawPickPanel(Graphics g) {
        Control[] buttons = Resources.menuEntries;
        int panelX = 0;
        int panelY = 0;
        g.setColor(15840097);
        drawNode(g, buttons[57], 120, 160);

        // Modes 1 and 2 show only a message. Any other mode shows the pick panel, placed from
        // button 58's offset.
        if (pickMode == 2) {
            g.drawString(Resources.getString(0, 67), 46, 151, 0);
        } else if (pickMode == 1) {
            g.drawString(Resources.getString(0, 66), 46, 151, 0);
        } else {
            g.drawString(Resources.getString(0, 0), 46, 151, 0);
            panelX = 120 + buttons[58].offsetX;
            panelY = 160 + buttons[58].offsetY;
            panelX -= 11;
            panelY -= 24;

            // pendingDelay is read as a type row when pickSelected is set, and drawn as a plain
            // number otherwise.
            if (pickSelected) {
                short unitId = Unit.dirty[pendingDelay][1];
                short hp = Unit.dirty[pendingDelay][5];
                g.drawString(Resources.getString(3, unitId),
                        panelX + 37, panelY + 15, 0);
                Hud.drawNumber(g, 1, hp, panelX + 22, panelY + 23);
            } else {
                Hud.drawNumberAligned(g, 2, pendingDelay, panelX + 37, panelY + 20);
            }
        }
    }

    private void drawListPanel(Graphics g) {
        // State 4 draws neither the frame nor the list. States 0 and 4 skip the list, and states 0
        // and 2 add the marker.
        if (state != 4) {
            drawNode(g, Resources.menuEntries[60], 112, 192);
            int width = Hud.measureDigits(0, Unit.focusIndex);
            Hud.drawNumberAligned(g, 2, Unit.focusIndex, 194 - width, 200);
            drawNode(g, Resources.menuEntries[32], 32, 48);
        }

        if (state != 0 && state != 4) {
            if (compactView) {
                drawEntryList(g, entries, pageStart, 32, 48);
                // The down arrow shows while more than five rows lie from pageStart on. With 8
                // entries that holds for pageStart 0 to 2; at 3 the last five fit exactly.
                if (pageStart < entries.length - 5) {
                    Hud.drawSprite(g, Hud.downArrow, 110, 185, true);
                }
                if (pageStart > 0) {
                    Hud.drawSprite(g, Hud.upArrow, 110, 38, true);
                }
            } else {
                drawEntryList(g, Unit.unitIndexes, pageStart, 32, 48);
                if (pageStart < Unit.tableSize(0, 0) - 5) {
                    Hud.drawSprite(g, Hud.downArrow, 110, 185, true);
                }
                if (pageStart > 0) {
                    Hud.drawSprite(g, Hud.upArrow, 110, 38, true);
                }
            }
        }

        if (state == 2 || state == 0) {
            drawNode(g, Resources.menuEntries[51], 84, 96);
        }
    }

    private static void drawEntryList(Graphics g, byte[] table, int offset,
                                      int x, int y) {
        // This local entries holds Unit.hpLeft and hides the static field of the same name.
        byte[] entries = Unit.hpLeft;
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

                short[] type = Unit.dirty[table[i + offset]];
                nameId = type[1];
                cost = type[2];

                if (compactView) {
                    hp = type[5];
                    if (mode2 == 2) {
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

            g.drawString(Resources.getString(3, nameId), x + 67, y + 15, 0);
            Hud.drawNumber(g, 1, hp, x + 51, y + 23);
            if (Unit.isLocked(table[i + offset])) {
                Hud.drawDash(g, 2, x + 127, y + 23);
            } else {
                Hud.drawNumberAligned(g, 2, cost, x + 127, y + 23);
            }
            y += 24;
        }
    }

    private void drawRowPanel(Graphics g) {
        drawNode(g, Resources.menuEntries[15], 60, 76);
        drawItemRows(g, this.listItems, this.listCount, 60, 76);
        // The marker is hidden only while confirmPending and dialogOpen are both set.
        if (this.confirmMode && (!confirmPending || !dialogOpen)) {
            drawNode(g, Resources.menuEntries[51], 144, 88 + listIndex * 24);
        }
    }

    private static void updateButtonStates() {
        Control[] buttons = Resources.menuEntries;
        Unit attacker = units[Unit.ranking[0][6]];
        int winner = Unit.compare(units[Unit.ranking[0][6]],
                units[Unit.ranking[1][6]]);
        short iconFrame;
        iconFrame = Unit.dirty[attacker.typeId][15];
        // Icon frames below 12 move up by 12 for the side Unit.compare favours: 1 for the first
        // ranking row, -1 for the second. Frames of 12 or more stay as they are.
        if (iconFrame < 12 && winner == 1) {
            iconFrame = (short) (iconFrame + 12);
        }
        buttons[45].setAttributes(new short[]{14, iconFrame});
        Unit defender = units[Unit.ranking[1][6]];
        iconFrame = Unit.dirty[defender.typeId][15];
        if (iconFrame < 12 && winner == -1) {
            iconFrame = (short) (iconFrame + 12);
        }
        buttons[46].setAttributes(new short[]{14, iconFrame});
        // Each side's button needs a lead of at least 4 in column 5. The defender's button also
        // needs column 1 above zero.
        buttons[47].setEnabled(
                Unit.ranking[0][5] - Unit.ranking[1][5] >= 4);
        boolean hasStat = Unit.ranking[1][1] > 0;
        buttons[48].setEnabled(
                hasStat && Unit.ranking[1][5] - Unit.ranking[0][5] >= 4);
    }

    private void drawComparison(Graphics g, int x, int y) {
        drawNode(g, Resources.menuEntries[44], x, y);
        int rowY = y + 20;
        int[] atk = Unit.ranking[0];
        int[] def = Unit.ranking[1];
        boolean hasDef = def[1] > 0;

        // Damage never drops below zero: 7 against 9 draws 0.
        int dmgToDef = atk[1] - def[2];
        if (dmgToDef < 0) {
            dmgToDef = 0;
        }
        // Subtracting half the digit width centres the number on x + 60, or on x + 118 for the
        // other side.
        Hud.drawNumberAligned(g, 1, dmgToDef, x + 60 - Hud.measureDigits(1,
                dmgToDef) / 2, rowY);

        if (hasDef) {
            int dmgToAtk = def[1] - atk[2];
            if (dmgToAtk < 0) {
                dmgToAtk = 0;
            }
            Hud.drawNumberAligned(g, 1, dmgToAtk, x + 118 - Hud.measureDigits(1, dmgToAtk) / 2, rowY);
        } else {
            Hud.drawDash(g, 1, x + 118 - Metrics.offsets[0], rowY);
        }

        rowY += 24;
        Hud.drawNumberAligned(g, 1, atk[3], x + 60 - Hud.measureDigits(1, atk[3]) / 2, rowY);
        if (hasDef) {
            Hud.drawNumberAligned(g, 1, def[3], x + 118 - Hud.measureDigits(1, def[3]) / 2, rowY);
        } else {
            Hud.drawDash(g, 1, x + 118 - Metrics.offsets[2], rowY);
        }

        rowY += 24;
        Hud.drawNumberAligned(g, 1, atk[4], x + 60 - Hud.measureDigits(1, atk[4]) / 2, rowY);
        if (hasDef) {
            Hud.drawNumberAligned(g, 1, def[4], x + 118 - Hud.measureDigits(1, def[4]) / 2, rowY);
        } else {
            Hud.drawDash(g, 1, x + 118 - Metrics.offsets[2], rowY);
        }

        int spriteY = y + 67;
        Unit mover = current;
        Unit target = units[routeOrder[routePos]];
        drawBadge(g, mover.sprite, x - 24, spriteY);
        drawBadge(g, target.sprite, x + 150, spriteY + 0);
        int portY = y + 85;
        drawProgressBar(g, x - 32, portY, mover.hp, mover.maxHp, false);
        drawProgressBar(g, x + 208, portY, target.hp, target.maxHp, true);
    }

    public static void drawLevelBar(Graphics g, int x, int y, Unit unit) {
        // wrap into at most 100
        int xpInLevel = unit.exp;
        // A positive exp ends in 1 to 100. Exactly 100 draws a full bar, 250 draws 50, and 0 or
        // less passes unchanged.
        while (xpInLevel > 100) {
            xpInLevel -= 100;
        }

        // bar background and proportional fill, 80px wide
        g.drawImage(Resources.getImage(29), x, y, 0);
        // 50 xp gives a 40 px fill.
        g.setClip(x + 7, y + 8, xpInLevel * 80 / 100, 8);
        g.drawImage(Resources.getImage(30), x + 7, y + 8, 0);
        g.setClip(0, 0, 240, 320);

        // labels
        if (unit.rank != 0) {
            Hud.drawDash(g, 1, x + 30, y + 0);
            Hud.drawDash(g, 1, x + 30 + Metrics.offsets[2], y + 0);
        } else {
            Hud.drawNumber(g, 1, xpInLevel, x + 30, y + 0);
        }
        Hud.drawDivider(g, 1, x + 44, y + 0);
        if (unit.rank != 0) {
            Hud.drawDash(g, 1, x + 51, y + 0);
            Hud.drawDash(g, 1, x + 51 + Metrics.offsets[2], y + 0);
        } else {
            Hud.drawNumberAligned(g, 1, 100, x + 51, y + 0);
        }
    }

    public static void drawProgressBar(Graphics g, int x, int y,
                                       int current, int max, boolean mirrored) {

        if (mirrored) {

            Image frame = Resources.getImage(31);
            Image fill = Resources.getImage(32);

            // draw background frame
            ImageDraw.drawRegion(g,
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

            ImageDraw.drawRegion(g,
                    fill,
                    0, 0,
                    fill.getWidth(),
                    fill.getHeight(),
                    2,
                    x - 7, y + 8, 24);

            // The clip is reset to the full 240x320 screen so later drawing is not cut to the bar.
            g.setClip(0, 0, 240, 320);

            Hud.drawNumber(g, 1, current, x - 65, y + 0);
            Hud.drawDivider(g, 1, x - 51, y + 0);
            Hud.drawNumber(g, 1, max, x - 44, y + 0);
        } else {
            g.drawImage(Resources.getImage(31), x, y, 0);

            int fillWidth = current * 80 / max;

            // When x + 7 is negative the image is drawn from 0 instead, while the clip still
            // starts at x + 7.
            g.setClip(x + 7, y + 8, fillWidth, 8);

            g.drawImage(Resources.getImage(32),
                    x + 7 > 0 ? x + 7 : 0,
                    y + 8, 0);

            g.setClip(0, 0, 240, 320);

            Hud.drawNumber(g, 1, current, x + 30, y + 0);
            Hud.drawDivider(g, 1, x + 44, y + 0);
            Hud.drawNumber(g, 1, max, x + 51, y + 0);
        }
    }

    private static void drawBadge(Graphics g, int spriteId, int x, int y) {
        // Badge images start at index 33, and spriteId is an offset from there.
        g.drawImage(Resources.getImage(33 + spriteId), x, y, 0);
    }

    private static void drawPortrait(Graphics g, int slot, int x, int y,
                                     boolean mirrored) {
        Image img = Resources.getImage(70 + slot);

        // A missing portrait image draws nothing.
        if (img != null) {

            // Anchor 40 is BOTTOM|RIGHT and 36 is BOTTOM|LEFT, so y is the bottom edge either way
            // and only x flips sides.
            if (mirrored) {
                ImageDraw.drawRegion(g,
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

    private static void drawUnitHeader(Graphics g, Unit unit, int x, int y,
                                       boolean mirrored) {
        int portraitYOffset = -21;
        int badgeYOffset = 20;

        Image bg = Resources.getImage(167);

        if (!mirrored) {
            g.drawImage(bg, x, y, 36);
            drawPortrait(g, unit.portrait, x + 0,
                    y + portraitYOffset, false);
            drawBadge(g, unit.sprite, x + 17,
                    y - badgeYOffset);
        } else {
            ImageDraw.drawRegion(g,
                    bg,
                    0, 0,
                    bg.getWidth(),
                    bg.getHeight(),
                    2,
                    x, y, 40);
            drawPortrait(g, unit.portrait, x + 0,
                    y + portraitYOffset, true);
            drawBadge(g, unit.sprite, x - 65,
                    y - badgeYOffset);
        }
    }

    private static void drawBackground(Graphics g) {
        drawNode(g, Resources.menuEntries[0], 72, 68);
    }

    private void drawScrollArrows(Graphics g) {
        drawNode(g, Resources.menuEntries[15], 60, 76);
        drawItemRows(g, this.listItems, this.listCount, 60, 76);
        int visibleCount = listLimit - minRow;
        if (visibleCount > 5) {
            // Arrows show only when more than five rows lie in [minRow, listLimit). Up shows while
            // the selected row is above minRow, down while it is before the last row.
            if (listItems[listIndex] > minRow) {
                Hud.drawSprite(g, Hud.upArrow, 106, 70, true);
            }
            if (listItems[listIndex] < listLimit - 1) {
                Hud.drawSprite(g, Hud.downArrow, 106, 206, true);
            }
        }
    }

    private static void updateRowButtons(int[] rows, int count) {
        Control buttons[] = Resources.menuEntries;
        byte col = 0;
        byte[] entries = Unit.unitIndexes;
        buttons[92].setEnabled(true);
        // rows must hold five entries even when count is smaller, since every row is looked up. A
        // disabled button can still receive new attributes.
        for (int i = 0; i < 5; ++i) {
            buttons[93 + i * 1].setEnabled(i < count);
            if ((col = entries[rows[i]]) != -1) {
                buttons[93 + i * 1].setAttributes(
                        new short[]{14, Unit.dirty[col][15]});
            }
        }
        buttons[98].setEnabled(true);
        buttons[98].setPosition(0, listIndex * 24);
        buttons[99].setPosition(0, 0);
    }

    private static void updateSlotButtons(int[] rows, int count) {
        Control buttons[] = Resources.menuEntries;
        byte col = 0;
        byte[] entries = Unit.unitIndexes;
        // count must be at least 1. The last row and each shown row must map to an entry other
        // than -1, since that entry indexes Unit.dirty.
        int lastRow = rows[count - 1];
        buttons[15].setEnabled(true);
        buttons[28].setPosition(0, (count - 1) * 24);
        buttons[29].setEnabled(lastRow == Unit.emptySlot);
        col = entries[lastRow];
        buttons[30].setEnabled(true);
        buttons[30].setAttributes(new short[]{14, Unit.dirty[col][15]});
        // Each row uses three buttons from 16: frame, empty-slot flag and icon, so row 2 uses 22,
        // 23 and 24. The last row is also mirrored in 28 to 30.
        for (int i = 0; i < 4; ++i) {
            buttons[16 + i * 3].setEnabled(i < count);
            if (i < count) {
                buttons[18 + i * 3].setEnabled(true);
                int row = rows[i];
                buttons[17 + i * 3].setEnabled(row == Unit.emptySlot);
                col = entries[row];
                buttons[18 + i * 3].setAttributes(
                        new short[]{14, Unit.dirty[col][15]});
            }
        }
        buttons[31].setEnabled(true);
        buttons[31].setPosition(0, 0);
    }

    private static void updateEntryButtons(byte[] entries, int scroll, boolean scrollable) {
        Control buttons[] = Resources.menuEntries;
        buttons[41].setPosition(0, 96);
        int len = entries.length;
        for (int i = 0; i < 5; ++i) {
            buttons[33 + i * 2].setEnabled(true);
            // A slot past the end of entries, or holding -1, disables its icon. The frames at 33 +
            // 2i always stay enabled.
            boolean hasEntry = (i + scroll < len ? entries[i + scroll] != -1 : false);
            buttons[34 + i * 2].setEnabled(hasEntry);
            if (hasEntry) {
                buttons[34 + i * 2].setAttributes(
                        new short[]{14, Unit.dirty[entries[i + scroll]][15]});
            }
        }
        buttons[43].setEnabled(scrollable);
    }

    private static void updatePickButtons(byte[] unitRows, int shown) {
        Control[] buttons = Resources.menuEntries;
        buttons[52].setPosition(0, 0);
        for (int i = 0; i < 2; ++i) {
            buttons[53 + i * 2].setEnabled(i < shown);
            if (i < shown) {
                buttons[54 + i * 2].setEnabled(true);
                buttons[54 + i * 2].setAttributes(
                        new short[]{14, 0, (short) (unitRows[i] * 16), 54, 16});
            }
        }
    }
}
