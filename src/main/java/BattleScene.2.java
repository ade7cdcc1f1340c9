/*
 * Draws the battle, options, shop and unit-info screens onto the 176x220 Graphics surface, and
 * sets the visibility, position and frame data of entries in Resources.menuItems. The drawing
 * methods read shared static tables: Unit.pieceStats, Unit.sideStats, Unit.slotUnitIds and
 * Unit.slotValues, plus the units array. They also read the cursor, mode and list fields declared
 * here, so callers must fill those before drawing. The larger screens are built from a few shared
 * helpers: drawName, drawXpBar, drawPortrait and drawStatusBar. drawUnitCard,
 * drawCharacterPortrait, drawPortrait and drawXpBar each have a mirrored layout drawn through
 * Chooser.drawRegion with transform 2. Every method that narrows the clip resets it to the full
 * 176x220 screen afterwards, so later drawing is not cut off.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Drawing helpers and menu item updaters.
public final class BattleScene {
    public static int cameraY;
    /**
     * drawCharacterSlot compares cursorY against half of this value to choose the top or bottom
     * half of the screen.
     */
    public static int screenHeight = 220;
    public static int cursorY;
    public static boolean fastMove = false;
    public Actor[] stageScripts;
    /**
     * Each of these group and entry pairs is passed to Resources.getString by drawHeader for the
     * win and lose condition texts.
     */
    public static int winTextTable = 0;
    public static int winTextEntry = 1;
    public static int loseTextTable = 0;
    public static int loseTextEntry = 1;
    public static String headerTitle = "";
    public static int victoryStep = 0;
    public static boolean dirty = false;
    public static int cursorIndex;
    public int scrollOffset;
    public static boolean dialogVisible;
    public static boolean choiceVisible;
    public int helpTitleId = 0;
    public static int[] commands = new int[40];
    public static int commandOffset = 0;
    /**
     * Piece indices listed while buying. An entry of -1 leaves no row in drawItemList.
     */
    public static byte[] shopItems;
    public static int itemScroll;           // scroll position in item lists
    /**
     * Selects the shop list (shopItems) or the owned slots (Unit.slotUnitIds). It also switches
     * between the buy price and the sell price.
     */
    public static boolean buying = true;
    /**
     * Value 2 raises buy prices by half in drawItemList.
     */
    private static int shopKind = 0;
    /**
     * drawShop handles modes 0, 2 and 4 specially. Mode 4 draws nothing there, and modes 0 and 2
     * add the pointer item.
     */
    public static int menuMode = 0;
    /**
     * Starts at -1, which cannot index pieceStats, so it must be set before drawPieceInfo runs.
     */
    private int highlightIndex = -1;
    /**
     * Slot indices shown by drawSkills and drawScrollable. Only the first listSlotCount entries
     * are drawn.
     */
    private int[] listSlots = new int[5];
    private int listSlotCount = 0;
    public static int rowIndex = 0;         // selected menu row
    public int firstVisible = 0;
    public int lastVisible = 0;
    private boolean confirmMode = false;
    /**
     * Unit indices. The entry at candidateIndex is the right-hand target in drawComparison.
     */
    private byte[] candidates = null;
    private int candidateIndex = 0;
    /**
     * Left-hand unit of drawComparison. It must be non-null there.
     */
    public Unit selectedUnit = null;
    public static Unit[] units;
    /**
     * The reward popup reads these three. rewardStep picks a fixed message, and rewardIsItem says
     * whether rewardValue is a piece index or a plain number.
     */
    private static int rewardValue;
    private static int rewardStep;
    private static boolean rewardIsItem;

    /**
     * Conditions screen. Anchor 17 (TOP|HCENTER) centres the title and both condition texts on x
     * 88, and anchor 20 (TOP|LEFT) places the two labels at x 24.
     */
    private static void drawHeader(Graphics g) {
        drawItem(g, Resources.menuItems[77], 0, 0);
        g.setColor(15840097);
        g.drawString(headerTitle, 88, 24, 17);
        g.drawString(Resources.getString(0, 11), 24, 54, 20);
        g.drawString(Resources.getString(0, 12), 24, 108, 20);
        g.drawString(Resources.getString(winTextTable, winTextEntry), 88, 78, 17);
        g.drawString(Resources.getString(loseTextTable, loseTextEntry), 88, 132, 17);
        g.setClip(0, 0, 176, 220);
    }

    // Options menu; the selected choice of each row is drawn in red
    public static void drawOptions(Graphics g) {
        drawItem(g, Resources.menuItems[77], 0, 0);
        g.setColor(15840097);
        g.drawString(Resources.getString(0, 1), 88, 24, 17);
        // 16711680 is 0xFF0000. The first choice is red when fastMove is false, the second when it
        // is true.
        g.setColor(fastMove ? 15840097 : 16711680);
        g.drawString(Resources.getString(0, 4), 66, 48, 17);
        g.setColor(!fastMove ? 15840097 : 16711680);
        g.drawString(Resources.getString(0, 5), 110, 48, 17);
        byte sIndex = Audio.getOption();
        g.setColor(15840097);
        g.drawString(Resources.getString(0, 2), 88, 72, 17);
        int drawX = 50;
        g.setColor(sIndex != 0 ? 15840097 : 16711680);
        g.drawString(Resources.getString(0, 7), 50, 96, 17);
        drawX += 27;
        g.setColor(sIndex != 1 ? 15840097 : 16711680);
        g.drawString(Resources.getString(0, 8), 77, 96, 17);
        drawX += 27;
        g.setColor(sIndex != 2 ? 15840097 : 16711680);
        g.drawString(Resources.getString(0, 9), 104, 96, 17);
        drawX += 27;
        g.setColor(sIndex != 3 ? 15840097 : 16711680);
        g.drawString(Resources.getString(0, 10), 131, 96, 17);
        // Rows are 48 pixels apart: rowIndex 0 gives y 48 (the speed row) and rowIndex 1 gives y
        // 96 (the sound row).
        int drawY = (rowIndex + 1) * 24 * 2;
        if (rowIndex == 0) {
            // fastMove true moves the selector to x 110, the second choice.
            drawX = 66 + (fastMove ? 44 : 0);
        } else if (rowIndex == 1) {
            // Sound choices sit 27 pixels apart from x 50, so sIndex 2 gives x 104.
            drawX = 50 + sIndex * 27;
        }
        // The selector is drawn 12 pixels left of the chosen text and 8 pixels below the row.
        ShuiHuCanvas.drawSprite(g, ShuiHuCanvas.selector, drawX - 12, drawY + 8, true);
    }

    // Unit card at the top or bottom, away from the cursor
    private static void drawCharacterSlot(Graphics g) {
        // commands holds 40 entries, so commandOffset must stay below 39.
        int unitId = commands[commandOffset + 1];
        // With the default height of 220 the split is at 110: cursorY 150 puts the card at y 7,
        // and cursorY 80 puts it at y 162.
        int panY = cursorY > screenHeight / 2 ? 7 : 162;
        drawUnitCard(g, units[unitId], 0, panY, false);
    }

    /**
     * Frame image 27 plus the unit's name and XP bar. When mirrored, anchor 24 (TOP|RIGHT) makes
     * posX the right edge, and the name is centred at posX-33 instead of posX+33.
     */
    public static void drawUnitCard(Graphics g, Unit unit, int posX, int posY, boolean mirrored) {
        if (mirrored) {
            g.drawImage(Resources.getImage(27), posX, posY + 15, 24);
            posY += 3;
            drawName(g, unit.nameId, posX - 9 - 48, posY + 15);
            posY += 11;
            drawXpBar(g, posX, posY + 5, unit.xp, unit.maxXp, true);
            return;
        }
        g.drawImage(Resources.getImage(27), posX, posY, 20);
        posY += 3;
        drawName(g, unit.nameId, posX + 9, posY);
        posY += 11;
        drawXpBar(g, posX, posY + 5, unit.xp, unit.maxXp, false);
    }

    /**
     * Full stat panel. Six stats are drawn in a column at x+142, 20 pixels apart from y+42, with
     * the XP and status bars below them.
     */
    public static void drawUnitPanel(Graphics g, Unit unit, int x, int y) {
        drawItem(g, Resources.menuItems[76], x, y);
        ShuiHuCanvas.drawNumber(g, 1, unit.portraitId, x + 80, y + 18);
        drawCharacterPortrait(g, unit, x + 15, y + 148, false);
        ShuiHuCanvas.drawNumber(g, 1, unit.attack, x + 142, y + 42);
        ShuiHuCanvas.drawNumber(g, 1, unit.defense, x + 142, y + 62);
        ShuiHuCanvas.drawNumber(g, 1, unit.speed, x + 142, y + 82);
        ShuiHuCanvas.drawNumber(g, 1, unit.magic, x + 142, y + 102);
        ShuiHuCanvas.drawNumber(g, 1, unit.intellect, x + 142, y + 122);
        ShuiHuCanvas.drawNumber(g, 1, unit.morale, x + 142, y + 142);
        drawXpBar(g, x + 48, y + 154, unit.xp, unit.maxXp, false);
        drawStatusBar(g, x + 48, y + 174, unit);
    }

    /**
     * pieceStats[i][0] picks the layout. Types above 5, except 9, get the short summary, so type 7
     * gives the summary. Types 0 to 5 and type 9 get the detailed panel.
     */
    private void drawPieceInfo(Graphics g) {
        short type = Unit.pieceStats[highlightIndex][0];
        if (type > 5 && type != 9) {
            drawUnitSummary(g, highlightIndex);
            return;
        }
        drawUnitDetail(g, highlightIndex);
    }

    private static void drawUnitDetail(Graphics g, int index) {
        drawItem(g, Resources.menuItems[63], 0, 30);
        short[] stats = Unit.pieceStats[index];
        g.setColor(15840097);
        g.drawString(Resources.getString(3, stats[1]), 38, 49, 0);
        g.drawString(Resources.getString(3, stats[4]), 20, 118, 0);
        // lowest and highest set bit of the range mask
        int low = -1;
        int high = -1;
        // The loop shifts until the mask is empty, so high ends on the highest set bit and low
        // keeps the first set bit met. Mask 6 (binary 110) gives low 1 and high 2; mask 0 leaves
        // both at -1. A negative short sign-extends to int, so high would end at 31.
        for (int bits = stats[11]; bits != 0; bits >>>= 1) {
            high++;
            if ((bits & 1) != 0 && low == -1) {
                low = high;
            }
        }
        // A single set bit gives low equal to high: mask 4 draws one value, 2, centred at x 67. A
        // mask of 0 also reaches the single-value branch, with -1.
        if (low != high) {
            ShuiHuCanvas.drawDigits(g, 1, low, 58, 74);
            ShuiHuCanvas.drawSeparator(g, 1, 67, 74);
            ShuiHuCanvas.drawDigits(g, 1, high, 76, 74);
        } else {
            ShuiHuCanvas.drawDigits(g, 1, low, 67, 74);
        }
        ShuiHuCanvas.drawNumber(g, 1, stats[13], 134, 74);
        ShuiHuCanvas.drawNumber(g, 1, stats[3], 58, 98);
        ShuiHuCanvas.drawNumber(g, 1, stats[14], 134, 98);
    }

    /**
     * Short layout: only the name (stats[1]) and description text (stats[4]) are drawn on panel
     * item 61.
     */
    private static void drawUnitSummary(Graphics g, int index) {
        drawItem(g, Resources.menuItems[61], 0, 30);
        short[] stats = Unit.pieceStats[index];
        g.setColor(15840097);
        g.drawString(Resources.getString(3, stats[1]), 34, 46, 0);
        g.drawString(Resources.getString(3, stats[4]), 20, 70, 0);
    }

    private static void drawReward(Graphics g) {
        MenuItem[] menuItems = Resources.menuItems;
        g.setColor(15840097);
        drawItem(g, menuItems[57], 88, 104);
        // rewardStep values 2 and 1 show only a fixed message. Any other value shows the piece or
        // number below it.
        if (rewardStep == 2) {
            g.drawString(Resources.getString(0, 67), 14, 95, 0);
            return;
        }
        if (rewardStep == 1) {
            g.drawString(Resources.getString(0, 66), 14, 95, 0);
            return;
        }
        g.drawString(Resources.getString(0, 0), 14, 95, 0);
        // The content area is placed from item 58's offsets relative to the popup drawn at 88,104.
        int drawX = 88 + menuItems[58].offsetX - 11;
        int drawY = 104 + menuItems[58].offsetY - 24;
        // With rewardIsItem set, rewardValue is a piece index whose name and cost are shown.
        // Otherwise it is drawn as a plain number.
        if (rewardIsItem) {
            short[] stats = Unit.pieceStats[rewardValue];
            short name = stats[1];
            short cost = stats[5];
            g.drawString(Resources.getString(3, name), drawX + 38, drawY + 17, 0);
            ShuiHuCanvas.drawNumber(g, 1, cost, drawX + 22, drawY + 23);
            return;
        }
        ShuiHuCanvas.drawDigits(g, 2, rewardValue, drawX + 37, drawY + 20);
    }

    /**
     * Mode 0 draws the count bar, the list frame and the pointer but no rows. Mode 2 draws the
     * rows as well as the pointer. Other modes below 4 draw the rows without the pointer.
     */
    private void drawShop(Graphics g) {
        if (menuMode != 4) {
            drawItem(g, Resources.menuItems[60], 80, 170);
            // Subtracting the digit width right-aligns Unit.slotCount so that it ends at x 162.
            int digitWidth = ShuiHuCanvas.sumDigitWidths(0, Unit.slotCount);
            ShuiHuCanvas.drawDigits(g, 2, Unit.slotCount, 162 - digitWidth, 176);
            drawItem(g, Resources.menuItems[32], 0, 26);
        }
        if (menuMode != 0 && menuMode != 4) {
            if (buying) {
                drawItemList(g, shopItems, itemScroll, 0, 26);
                // The down arrow shows while rows remain past the five visible: 8 items at scroll
                // 2 gives 2 < 3, so it is drawn.
                if (itemScroll < shopItems.length - 5) {
                    ShuiHuCanvas.drawSprite(g, ShuiHuCanvas.downArrow, 158, 123, true);
                }
                if (itemScroll > 0) {
                    ShuiHuCanvas.drawSprite(g, ShuiHuCanvas.upArrow, 158, 57, true);
                }
            } else {
                drawItemList(g, Unit.slotUnitIds, itemScroll, 0, 26);
                // When selling, the row total comes from Unit.count(0, 0) and not from the array
                // length.
                if (itemScroll < Unit.count(0, 0) - 5) {
                    ShuiHuCanvas.drawSprite(g, ShuiHuCanvas.downArrow, 158, 123, true);
                }
                if (itemScroll > 0) {
                    ShuiHuCanvas.drawSprite(g, ShuiHuCanvas.upArrow, 158, 57, true);
                }
            }
        }
        if (menuMode == 2 || menuMode == 0) {
            drawItem(g, Resources.menuItems[51], 50, 72);
        }
    }

    // Up to five rows of item name, count and price; -1 entries are skipped
    private static void drawItemList(Graphics g, byte[] itemIds, int firstIndex, int posX, int posY) {
        byte[] values = Unit.slotValues;
        short name = 0;
        short count = 0;
        int price = 0;
        g.setColor(15840097);

        for (int i = 0; i < 5; i++) {
            int idx = i + firstIndex;
            // Stops at the end of the array, so a short list draws fewer than five rows.
            if (idx >= itemIds.length) {
                return;
            }

            if (itemIds != null) {
                // continue also skips the posY step below, so the next item takes this row and no
                // gap is left.
                if (itemIds[idx] == -1) {
                    continue;
                }

                short[] itemStats = Unit.pieceStats[itemIds[idx]];
                name = itemStats[1];
                price = itemStats[2];

                if (buying) {
                    // The buy row shows itemStats[5] as its count and charges the full
                    // itemStats[2] price.
                    count = itemStats[5];

                    if (shopKind == 2) {
                        // Shop kind 2 charges one and a half times the price, so 10 becomes 15.
                        price = price * 3 / 2;
                    }
                } else {
                    count = values[idx];
                    // Multiplying before dividing keeps integer precision. Price 40 with a count
                    // of 3 out of 4 gives 40*3/4/2 = 15. A zero in itemStats[5] throws
                    // ArithmeticException.
                    price = price * count / itemStats[5] / 2;
                }
            }

            g.drawString(Resources.getString(3, name), posX + 67, posY + 15, 0);
            ShuiHuCanvas.drawNumber(g, 1, count, posX + 51, posY + 23);

            // A piece for which Unit.isFull holds shows placeholder glyphs instead of a price.
            if (Unit.isFull(itemIds[idx])) {
                ShuiHuCanvas.drawPlaceholder(g, 2, posX + 127, posY + 23);
            } else {
                ShuiHuCanvas.drawDigits(g, 2, price, posX + 127, posY + 23);
            }

            posY += 24;
        }
    }

    /**
     * Pointer item 51 is drawn on row rowIndex, 24 pixels per row from y 42, only while
     * confirmMode is set.
     */
    private void drawSkills(Graphics g) {
        drawItem(g, Resources.menuItems[15], 30, 30);
        drawIconList(g, listSlots, listSlotCount, 30, 30);
        // The pointer is hidden only while dialogVisible and choiceVisible are both set.
        if (confirmMode && (!dialogVisible || !choiceVisible)) {
            drawItem(g, Resources.menuItems[51], 94, 42 + rowIndex * 24);
        }
    }

    /**
     * sideStats[side][6] is an index into units for each side's lead unit. The frame number for
     * each of menu items 45 and 46 comes from pieceStats[pieceId][15].
     */
    private static void updateMenuButtons() {
        MenuItem[] menuItems = Resources.menuItems;
        Unit leftUnit = units[Unit.sideStats[0][6]];
        int advantage = Unit.advantage(units[Unit.sideStats[0][6]],
                units[Unit.sideStats[1][6]]);
        short leftFrame = Unit.pieceStats[leftUnit.pieceId][15];
        // Frames below 12 shift up by 12 for the side that has the advantage: frame 3 with
        // advantage 1 becomes 15 on the left. Advantage -1 shifts the right frame instead.
        if (leftFrame < 12 && advantage == 1) {
            leftFrame = (short) (leftFrame + 12);
        }
        menuItems[45].setData(new short[] { 14, leftFrame });

        Unit rightUnit = units[Unit.sideStats[1][6]];
        short rightFrame = Unit.pieceStats[rightUnit.pieceId][15];
        if (rightFrame < 12 && advantage == -1) {
            rightFrame = (short) (rightFrame + 12);
        }
        menuItems[46].setData(new short[] { 14, rightFrame });

        // Item 47 shows when the left side's sideStats[5] exceeds the right's by 4 or more. For
        // example, 9 against 5 shows it.
        menuItems[47].setVisible(Unit.sideStats[0][5]
                - Unit.sideStats[1][5] >= 4);

        // Item 48 is the mirror case, but it also needs the right side's sideStats[1] to be
        // positive.
        boolean rightShown = (Unit.sideStats[1][1] > 0);
        menuItems[48].setVisible(rightShown
                && Unit.sideStats[1][5]
                - Unit.sideStats[0][5] >= 4);
    }

    // Side-by-side comparison of both sides' stats
    private void drawComparison(Graphics g, int x, int y) {
        drawItem(g, Resources.menuItems[44], x, y);
        int rowY = y + 20;
        int[] leftStats = Unit.sideStats[0];
        int[] rightStats = Unit.sideStats[1];
        boolean rightShown = rightStats[1] > 0;

        // Each side's value is its own sideStats[1] minus the other side's sideStats[2], floored
        // at 0, so 10 against 14 shows 0.
        int leftDamage = leftStats[1] - rightStats[2];
        if (leftDamage < 0) {
            leftDamage = 0;
        }
        // Subtracting half the digit width centres each value on x+60 for the left column and
        // x+118 for the right.
        ShuiHuCanvas.drawDigits(g, 1, leftDamage,
                x + 60 - ShuiHuCanvas.sumDigitWidths(1, leftDamage) / 2, rowY);

        // When the right side's sideStats[1] is not positive, its column shows drawPlaceholder
        // glyphs offset by Config.offsets instead of values.
        if (rightShown) {
            int rightDamage = rightStats[1] - leftStats[2];
            if (rightDamage < 0) {
                rightDamage = 0;
            }
            ShuiHuCanvas.drawDigits(g, 1, rightDamage,
                    x + 118 - ShuiHuCanvas.sumDigitWidths(1, rightDamage) / 2, rowY);
        } else {
            // Unlike the two rows below, this placeholder is offset by Config.offsets[0].
            ShuiHuCanvas.drawPlaceholder(g, 1, x + 118
                    - Config.offsets[0], rowY);
        }
        rowY += 24;

        int leftStat3 = leftStats[3];
        ShuiHuCanvas.drawDigits(g, 1, leftStat3,
                x + 60 - ShuiHuCanvas.sumDigitWidths(1, leftStat3) / 2, rowY);

        if (rightShown) {
            int rightStat3 = rightStats[3];
            ShuiHuCanvas.drawDigits(g, 1, rightStat3,
                    x + 118 - ShuiHuCanvas.sumDigitWidths(1, rightStat3) / 2, rowY);
        } else {
            ShuiHuCanvas.drawPlaceholder(g, 1, x + 118
                    - Config.offsets[2], rowY);
        }
        rowY += 24;

        int leftStat4 = leftStats[4];
        ShuiHuCanvas.drawDigits(g, 1, leftStat4,
                x + 60 - ShuiHuCanvas.sumDigitWidths(1, leftStat4) / 2, rowY);

        if (rightShown) {
            int rightStat4 = rightStats[4];
            ShuiHuCanvas.drawDigits(g, 1, rightStat4,
                    x + 118 - ShuiHuCanvas.sumDigitWidths(1, rightStat4) / 2, rowY);
        } else {
            ShuiHuCanvas.drawPlaceholder(g, 1, x + 118
                    - Config.offsets[2], rowY);
        }

        int nameY = y + 94;
        // candidates must be set and candidateIndex must index into it before this draws.
        Unit target = units[candidates[candidateIndex]];
        drawName(g, selectedUnit.nameId, x + 8, nameY);
        drawName(g, target.nameId, x + 120, nameY + 14);

        // Both XP bars share y+113. The left bar grows rightward from x.
        int barY = y + 113;
        drawXpBar(g, x, barY, selectedUnit.xp,
                selectedUnit.maxXp, false);
        // The right-hand bar uses the mirrored layout, ending at x+176.
        drawXpBar(g, x + 176, barY, target.xp, target.maxXp,
                true);
    }

    /**
     * Gauge bar with its number, a separator and a fixed 100.
     */
    public static void drawStatusBar(Graphics g, int baseX, int baseY2, Unit unit) {
        int gauge = unit.gauge;
        // Values above 100 are reduced by whole hundreds into the range 1 to 100: 250 becomes 50
        // and 200 becomes 100. Values of 100 or less pass unchanged.
        while (gauge > 100) {
            gauge -= 100;
        }
        g.drawImage(Resources.getImage(29), baseX, baseY2, 0);
        // The fill is clipped to gauge*80/100 pixels, so a gauge of 50 shows 40 of the 80.
        g.setClip(baseX + 7, baseY + 8, gauge * 80 / 100, 8);
        g.drawImage(Resources.getImage(30), baseX + 7, baseY + 8, 0);
        g.setClip(0, 0, 176, 220);
        // A unit with promoted set shows two placeholder glyphs instead of the gauge number, and
        // again instead of the 100.
        if (unit.promoted != 0) {
            ShuiHuCanvas.drawPlaceholder(g, 1, baseX + 30, baseY);
            ShuiHuCanvas.drawPlaceholder(g, 1, baseX + 30
                    + Config.offsets[2], baseY);
        } else {
            ShuiHuCanvas.drawNumber(g, 1, gauge, baseX + 30, baseY);
        }
        ShuiHuCanvas.drawSeparator(g, 1, baseX + 44, baseY);
        if (unit.promoted != 0) {
            ShuiHuCanvas.drawPlaceholder(g, 1, baseX + 51, baseY);
            ShuiHuCanvas.drawPlaceholder(g, 1, baseX + 51
                    + Config.offsets[2], baseY);
            return;
        }
        // The right-hand number is always the constant 100, not a unit value.
        ShuiHuCanvas.drawDigits(g, 1, 100, baseX + 51, baseY);
    }

    /**
     * Frame image 31 with fill image 32 clipped to the XP fraction, followed by "xp / maxXp". Both
     * layouts reset the clip to the full screen before drawing the numbers.
     */
    private static void drawXpBar(Graphics g, int x, int y, int xp, int maxXp, boolean mirrored) {
        if (mirrored) {
            // Mirrored layout: drawn 25px higher and extending left of x
            int yy = y - 25;
            Image marker = Resources.getImage(31);
            Image fill = Resources.getImage(32);
            // Anchor 24 (TOP|RIGHT) ends the mirrored frame at x.
            Chooser.drawRegion(g, marker, 0, 0, marker.getWidth(), marker.getHeight(), 2, x, yy, 24);
            // Bar width is xp*80/maxXp: 30 of 120 gives 20 pixels. A maxXp of 0 throws
            // ArithmeticException. The clip starts width pixels left of x-7, so the fill grows
            // leftward.
            int width = xp * 80 / maxXp;
            g.setClip(x - 7 - width, yy + 8, width, 8);
            Chooser.drawRegion(g, fill, 0, 0, fill.getWidth(), fill.getHeight(), 2, x - 7, yy + 8, 24);
            g.setClip(0, 0, 176, 220);
            yy += 11;
            // The mirrored numbers sit at x-65, x-51 and x-44, mirroring the x+30, x+44 and x+51
            // offsets of the normal layout.
            ShuiHuCanvas.drawNumber(g, 1, xp, x - 65, yy);
            ShuiHuCanvas.drawSeparator(g, 1, x - 51, yy);
            ShuiHuCanvas.drawNumber(g, 1, maxXp, x - 44, yy);
            return;
        }
        g.drawImage(Resources.getImage(31), x, y, 0);
        // Same width rule as the mirrored layout, here growing rightward from x+7.
        g.setClip(x + 7, y + 8, xp * 80 / maxXp, 8);
        // The fill image is drawn at x 0 or further right, while the clip still starts at x+7.
        g.drawImage(Resources.getImage(32), x + 7 > 0 ? x + 7 : 0, y + 8, 0);
        g.setClip(0, 0, 176, 220);
        ShuiHuCanvas.drawNumber(g, 1, xp, x + 30, y);
        ShuiHuCanvas.drawSeparator(g, 1, x + 44, y);
        ShuiHuCanvas.drawNumber(g, 1, maxXp, x + 51, y);
    }

    // Name text (group 2) centred around x + 24
    private static void drawName(Graphics g, int nameId, int x, int y) {
        // Saves and restores the caller's colour, so drawing a name changes no colour state.
        int old = g.getColor();
        g.setColor(15840097);
        String str = Resources.getString(2, nameId);
        // A 30-pixel-wide name at x 10 starts at 10+24-15 = 19.
        g.drawString(str, x + 24 - g.getFont().stringWidth(str) / 2, y, 0);
        g.setColor(old);
    }

    /**
     * Loads image 70+imageId and falls back to ShuiHuCanvas.bgImage when that is null. If both are
     * null, nothing is drawn.
     */
    private static void drawPortrait(Graphics g, int imageId, int x, int y, boolean mirrored) {
        Image img = Resources.getImage(70 + imageId);
        if (img == null) {
            img = ShuiHuCanvas.bgImage;
        }

        if (img != null) {
            if (mirrored) {
                // Anchor 40 is BOTTOM|RIGHT, so the mirrored portrait ends at x with its bottom
                // edge at y.
                Chooser.drawRegion(g, img, 0, 0, img.getWidth(), img.getHeight(),
                        2, x, y, 40);
                return;
            }
            // Anchor 36 is BOTTOM|LEFT, so y is the portrait's bottom edge.
            g.drawImage(img, x, y, 36);
        }
    }

    /**
     * Frame image 167 is bottom-anchored at baseY. The portrait's bottom edge and the name's top
     * edge both sit at baseY-20.
     */
    private static void drawCharacterPortrait(Graphics g, Unit unit, int posX, int baseY, boolean mirrored) {
        Image image = Resources.getImage(167);
        if (!mirrored) {
            g.drawImage(image, posX, baseY, 36);
            drawPortrait(g, unit.roleId, posX + 1, baseY - 20, false);
            drawName(g, unit.nameId, posX + 17, baseY - 20);
            return;
        }
        // The mirrored frame extends left of posX, and the name is centred at posX-41.
        Chooser.drawRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), 2, posX, baseY, 40);
        drawPortrait(g, unit.roleId, posX + 1, baseY - 20, true);
        drawName(g, unit.nameId, posX - 65, baseY - 20);
    }

    private static void drawSystemMenu(Graphics g) {
        drawItem(g, Resources.menuItems[0], 40, 20);
    }

    /**
     * Up and down arrows are shown only when the visible range spans more than five entries. With
     * firstVisible 0, lastVisible 8 and a selected slot of 3, both arrows are drawn.
     */
    private void drawScrollable(Graphics g) {
        drawItem(g, Resources.menuItems[15], 30, 30);
        drawIconList(g, listSlots, listSlotCount, 30, 30);
        int numberLastVisible = lastVisible - firstVisible;
        if (numberLastVisible > 5) {
            if (listSlots[rowIndex] > firstVisible) {
                ShuiHuCanvas.drawSprite(g, ShuiHuCanvas.upArrow, 70, 10, true);
            }
            if (listSlots[rowIndex] < lastVisible - 1) {
                ShuiHuCanvas.drawSprite(g, ShuiHuCanvas.downArrow, 70, 176, true);
            }
        }
    }

    /**
     * Rows use menu items 93 to 97. Each of the five slots[id] entries is read even past count, so
     * slots needs five entries that index slotUnitIds.
     */
    private static void updateSlots(int[] slots, int count) {
        MenuItem[] menuItems = Resources.menuItems;
        byte[] slotUnitIds = Unit.slotUnitIds;

        menuItems[92].setVisible(true);
        for (int id = 0; id < 5; id++) {
            menuItems[93 + id].setVisible(id < count);
            byte unitId = slotUnitIds[slots[id]];
            // An empty slot (-1) keeps the item's previous frame data.
            if (unitId != -1) {
                menuItems[93 + id].setData(new short[] { 14,
                        Unit.pieceStats[unitId][15] });
            }
        }

        menuItems[98].setVisible(true);
        // Item 98 is the row pointer, 24 pixels per row.
        menuItems[98].setPosition(0, rowIndex * 24);
        menuItems[99].setPosition(0, 0);
    }

    /**
     * count must be at least 1 because slots[count-1] is read. The last slot must hold a unit,
     * since its frame is looked up in pieceStats.
     */
    private static void updateFormationSlots(int[] slots, int count) {
        MenuItem[] menuItems = Resources.menuItems;
        byte[] slotUnitIds = Unit.slotUnitIds;
        int lastSlot = slots[count - 1];

        menuItems[15].setVisible(true);
        // Item 28 moves to the last row: count 3 gives y 48. Item 29 marks that row when it holds
        // Unit.selectedSlot.
        menuItems[28].setPosition(0, (count - 1) * 24);
        menuItems[29].setVisible(lastSlot == Unit.selectedSlot);

        byte lastUnitId = slotUnitIds[lastSlot];
        menuItems[30].setVisible(true);
        menuItems[30].setData(new short[] { 14,
                Unit.pieceStats[lastUnitId][15] });

        // Each row uses three items: 16+3id is the row, 17+3id marks the selected slot, and 18+3id
        // shows the unit's pieceStats[][15] frame. Up to four rows are drawn.
        for (int id = 0; id < 4; id++) {
            menuItems[16 + id * 3].setVisible(id < count);

            if (id < count) {
                menuItems[18 + id * 3].setVisible(true);

                int slot = slots[id];
                menuItems[17 + id * 3].setVisible(slot == Unit.selectedSlot);

                byte unitId = slotUnitIds[slot];
                menuItems[18 + id * 3].setData(new short[] { 14,
                        Unit.pieceStats[unitId][15] });
            }
        }

        menuItems[31].setVisible(true);
        menuItems[31].setPosition(0, 0);
    }

    /**
     * Five rows starting at list index maxItem. Items 33+2id are always shown, and items 34+2id
     * only when the index is inside list and not -1. slotIndex sets item 43's visibility.
     */
    private static void updateItemButtons(byte[] list, int maxItem,
            boolean slotIndex) {
        MenuItem[] menuItems = Resources.menuItems;

        menuItems[41].setPosition(0, 96);

        int length = list.length;
        for (int id = 0; id < 5; id++) {
            menuItems[33 + id * 2].setVisible(true);
            int itemIdx = maxItem + id;

            boolean value = itemIdx < length ? list[itemIdx] != -1 : false;
            menuItems[34 + id * 2].setVisible(value);

            if (value) {
                menuItems[34 + id * 2].setData(new short[] { 14,
                        Unit.pieceStats[list[itemIdx]][15] });
            }
        }

        menuItems[43].setVisible(slotIndex);
    }

    /**
     * Up to two rows, shown while id < maxItem. The third data value steps by 16 per list entry,
     * so an entry of 2 gives 32.
     */
    private static void updateEquipButtons(byte[] list, int maxItem) {
        MenuItem[] menuItems = Resources.menuItems;

        menuItems[52].setPosition(0, 0);

        for (int id = 0; id < 2; id++) {
            menuItems[53 + id * 2].setVisible(id < maxItem);
            if (id < maxItem) {
                menuItems[54 + id * 2].setVisible(true);
                menuItems[54 + id * 2].setData(new short[] { 14,
                        0,
                        (short) (list[id] * 16),
                        54,
                        16 });
            }
        }
    }

    // Rows of item name and value; indices == null lists the slots in order
    private static void drawIconList(Graphics g, int[] indices, int count, int posX, int posY) {
        byte[] slotUnitIds = Unit.slotUnitIds;
        byte[] slotValues = Unit.slotValues;
        g.setColor(15840097);
        // Each row draws the piece name at posX+38 and the slot value at posX+22, then moves 24
        // pixels down.
        for (int i = 0; i < count; i++) {
            short nameX;
            byte typeValueX;
            if (indices != null) {
                short[] stats = Unit.pieceStats[slotUnitIds[indices[i]]];
                nameX = stats[1];
                typeValueX = slotValues[indices[i]];
            } else {
                short[] stats = Unit.pieceStats[slotUnitIds[i]];
                nameX = stats[1];
                typeValueX = slotValues[i];
            }
            g.drawString(Resources.getString(3, nameX), posX + 38, posY + 17, 0);
            ShuiHuCanvas.drawNumber(g, 1, typeValueX, posX + 22, posY + 23);
            posY += 24;
        }
    }
}
