import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleMap {

    public static int cursorX;
    public static int viewWidth = 240;
    public static int scrollY;
    public static byte defeatReason;
    public MapData tileMap; // 当前关卡的地图数据
    public static ResourceStore resourceStore = new ResourceStore();
    public static boolean soundEnabled = true;
    public MenuItem[] buttons;
    public Enemy[] events; // 地图事件列表
    public static int listStep = 1;
    public static int listScrollFlag = 0;
    public static int frameStep = 1;
    public static int frameCounter;
    public int cursorX2 = 0;
    public int anchorIndex = 0;
    public int marginTop = 15;
    public int height = 75;
    public int anchorX = 0;
    public int anchorY = 0;
    public static Unit[] units; // 单位数据数组
    public static int levelTotal;
    private static final int[] relationTable; // 阵营关系表，按 [甲方阵营*3+乙方阵营] 取值
    private static byte[] scriptBuffer; // 台词队列，每条占5字节
    private static int scriptReadPos; // 台词队列读位置
    private static int scriptWritePos; // 台词队列写位置
    public static boolean scriptPending;
    public static boolean scriptWaiting;
    public static String[] labels; // 带替换文字的台词槽
    private static int pagesRemaining; // 当前台词的行数，为0时换下一条
    private static int pageIndex2; // 当前显示的首行
    private static boolean hasMorePages; // 台词超过两行，需要翻页
    private static String scrollText;
    private static int[] lineOffsets; // 各行起始字符位置
    public static int pendingX; // 首行已显示的字数
    public static int pendingY; // 次行已显示的字数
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
    public static int savedState;
    public static int scrollPos;
    public static int scrollFirstLine;
    public static int focusIndex;
    public int portraitId = -1;
    public int blinkFrame = -1;
    public int effectId = -1;
    public int loadProgress = 0;
    public int loadTotal = 20;
    public int waitTicks = 0;
    public static Animation titleSprite;
    public static Animation loadingAnim;
    public int prepSeed = 6;
    public int blinkOffset = 0;
    public int blinkTimer = 0;
    public int blinkCycle = 1;
    public int blinkTotal = 1;
    public boolean blinkActive = false;

    /**
     * Counts other units within range tiles that pass the distance mask and the mode's relation
     * test. When tiles is given, each match's packed relation is stamped into it.
     */
    public final int countReachable(Unit unit, byte[][] tiles, int range, int mode, int mask) {
        Unit hitUnit = null;
        int count   = 0;
        int tileW   = tileMap.tileWidth;
        int tileH   = tileMap.tileHeight;
        int dx      = 0;
        int dy      = 0;
        int dist    = 0;
        int ux      = unit.posX;
        int uy      = unit.posY;
        int ox      = 0;
        int oy      = 0;
        int odx     = 0;
        int ody     = 0;
        // Slot 0 is not examined, and neither is the unit itself or any unit whose kindBase is 5.
        for (int i = 1; i < levelTotal; i++) {
            if ((hitUnit = units[i]) == unit) continue;
            if (hitUnit.kindBase == 5)         continue;
            ox  = hitUnit.posX;
            oy  = hitUnit.posY;
            // 阵营关系乘49再加单位序号
            byte relation = (byte) (relationTable[unit.roleIndex * 3 + hitUnit.roleIndex] * 49 + i);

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
                // tiles must be at least (2*range+1) square, with the unit at [range][range].
                if (tiles != null)
                    tiles[range + dy][range + dx] = relation;
            }
        }
        return count;
    }

    /**
     * Runs the active events of kind 5. The other runEvents methods differ only in the kind they
     * match.
     */
    public final void runEvents5() {
        if (events != null) {
            for (int i = 0; i < events.length; i++) {
                if (events[i].active && events[i].kind == 5)
                    runEvent(events[i].index);
            }
        }
    }

    private void runEvents6() {
        if (events != null) {
            for (int i = 0; i < events.length; i++) {
                if (events[i].active && events[i].kind == 6)
                    runEvent(events[i].index);
            }
        }
    }

    public final void runEvents8() {
        if (events != null) {
            for (int i = 0; i < events.length; i++) {
                if (events[i].active && events[i].kind == 8)
                    runEvent(events[i].index);
            }
        }
    }

    private void runEvents7() {
        if (events != null) {
            for (int i = 0; i < events.length; i++) {
                if (events[i].active && events[i].kind == 7)
                    runEvent(events[i].index);
            }
        }
    }

    private void runEvents11() {
        if (events != null) {
            for (int i = 0; i < events.length; i++) {
                if (events[i].active && events[i].kind == 11)
                    runEvent(events[i].index);
            }
        }
    }

    private void runEvents4() {
        if (events != null) {
            for (int i = 0; i < events.length; i++) {
                if (events[i].active && events[i].kind == 4)
                    runEvent(events[i].index);
            }
        }
    }

    public final void runEvents10() {
        if (events != null) {
            for (int i = 0; i < events.length; i++) {
                if (events[i].active && events[i].kind == 10)
                    runEvent(events[i].index);
            }
        }
    }

    public final void runEvents9() {
        if (events != null) {
            for (int i = 0; i < events.length; i++) {
                if (events[i].active && events[i].kind == 9)
                    runEvent(events[i].index);
            }
        }
    }
    private void runEvent(int index) {
        // Indices from 40000 up select Resources.storage, so 40002 stops entry 2. Lower indices
        // stop buttons.
        if (index >= 40000) { Resources.storage[index - 40000].stop(); return; }
        buttons[index].stop();
    }

    /**
     * Each entry takes 5 bytes and advances the write position. Pending and waiting are both set
     * so the new line starts revealing.
     */
    public static void queueScript(byte key, byte label, byte text, byte target, byte pos) {
        // Bytes are stored as key, label, target, pos, text, which is not the parameter order.
        // drawInfoPanel reads offsets 2 and 3 as the text key and mode, and offset 4 as the name
        // icon.
        scriptBuffer[scriptWritePos++] = key;
        scriptBuffer[scriptWritePos++] = label;
        scriptBuffer[scriptWritePos++] = target;
        scriptBuffer[scriptWritePos++] = pos;
        scriptBuffer[scriptWritePos++] = text;
        scriptPending = true;
        scriptWaiting = true;
    }
    private static void drawInfoPanel(Graphics g, boolean sub, int pos) {
        // 底部对话框：头像、名字与台词
        if (!scriptPending && !sub) return;
        g.drawImage(Resources.getImage(69), 0, 240, 0);
        // Key 2 shows only the text, with no portrait or name.
        if (scriptBuffer[pos + 0] != 2) {
            Image image = null, border = null;
            int keyIdx  = 0;

            Image frame;
            // Label -2 takes the unit at GameVars.flags[15] and -1 the current screen unit; any
            // other value is the image offset itself.
            if (scriptBuffer[pos + 1] == -2) {
                Unit u = units[GameVars.flags[15]];
                frame = Resources.getImage(70 + u.level);
            } else if (scriptBuffer[pos + 1] == -1) {
                frame = Resources.getImage(70 + Resources.getScreen().current.level);
            } else {
                frame = Resources.getImage(70 + scriptBuffer[pos + 1]);
            }

            byte flag;
            // The name icon follows the same -2 and -1 rule.
            if (scriptBuffer[pos + 4] == -2) {
                Unit u = units[GameVars.flags[15]];
                flag = u.iconIndex;
            } else if (scriptBuffer[pos + 4] == -1) {
                flag = Resources.getScreen().current.iconIndex;
            } else {
                flag = scriptBuffer[pos + 4];
            }

            image = Resources.getImage(33 + flag);

            // 没有头像时换用另一种边框
            Image box = Resources.getImage(105);
            if (frame == null) {
                box = Resources.getImage(262);
            }
            // Anchor 36 is BOTTOM|LEFT, so the y values here are bottom edges.
            g.drawImage(box, 0, 252, 36);

            if (frame != null) g.drawImage(frame, 5, 225, 36 - 0);

            if (image != null) {
                g.drawImage(image, 18, 248, 36);
            } else {
                // 没有名字图片时直接写出名字
                    int col = g.getColor();
                    // The previous color is restored afterwards, so the caller's color survives.
                    g.setColor(0x000000);
                    g.drawString(Resources.getString(2, flag), 48 - 6, 264 - 16, 32 + 1);
                    g.setColor(col);

            }
        }

        drawScrollText(g, scriptBuffer[pos + 2], scriptBuffer[pos + 3], 48, 264);

        // 确认键
        GameCanvas.drawSprite(g, GameCanvas.confirmButton, 226, 308, true);
    }


    private static void clearScript() {
        scriptPending  = false;
        scriptReadPos = 0;
        scriptWritePos = 0;
    }


    private static boolean handleInput(int selection, int key, int eventId) {
        // 点在右下角确认键上，视同按下确认键
        if (GameCanvas.pointerDownFlag && eventId > 295 && key > 225) {
            selection    = 5;
            GameCanvas.pointerDownFlag   = false;
        }

        // A first confirm while text is still revealing only ends waiting, so drawScrollText shows
        // the whole page on the next frame.
        if (selection == 5 && scriptWaiting) {
            scriptWaiting = false;
        } else if (!scriptWaiting) {
            if (hasMorePages && selection == 5) {
                GameCanvas.pointerDownFlag   = false;
                pendingX   = 0;
                pendingY = 0;
                scriptWaiting = true;
                // A page holds two lines. With 3 lines, the first press moves to line 2. The next
                // press makes 4 >= 3, clears hasMorePages and, in the same call, falls through to
                // the next entry.
                pageIndex2 += 2;
                if (pageIndex2 >= pagesRemaining) {
                    hasMorePages = false;
                    pagesRemaining  = 0;
                }
            }
            if (!hasMorePages && scriptPending && selection == 5) {
                GameCanvas.pointerDownFlag   = false;
                pendingX   = 0;
                pendingY = 0;
                scriptWaiting = true;
                // Resetting pagesRemaining lets drawScrollText wrap the next entry's text.
                pagesRemaining  = 0;
                scriptReadPos += 5;
                if (scriptReadPos == scriptWritePos) {
                    scriptPending  = false;
                    scriptWritePos = 0;
                    scriptReadPos = 0;
                    // Returns true on the press that empties the queue, although scriptPending is
                    // already false by then.
                    return true; // 台词队列已放完
                }
            }
        }
        // Otherwise true while a page or a queued entry remains.
        return hasMorePages || scriptPending;
    }


    public static void replaceStringSlot(int idx, int key, int mode, String text, String varName) {
        String s = Resources.getString(key, mode);
        // Only the first occurrence is replaced; without a match the raw string is stored.
        // drawScrollText reads a slot when key is negative, using mode as the slot.
        int pos = s.indexOf(text);
        if (pos != -1) {
            labels[idx] = new StringBuffer().append(s.substring(0, pos))
                    .append(varName)
                    .append(s.substring(pos + text.length()))
                    .toString();
        } else {
            labels[idx] = s;
        }
    }

    private static void drawScrollText(Graphics g, int key, int mode, int x, int y) {
        String text = key >= 0 ? Resources.getString(key, mode) : labels[mode];
        // Text is compared by reference, and a new text is taken only once pagesRemaining is 0, so
        // a page in progress is not rewrapped.
        if (scrollText != text && pagesRemaining == 0) {
            scrollText = text;
            lineOffsets = TextUtils.wrapLines(text, 160, g.getFont());
            // lineOffsets holds one more entry than there are lines. Offsets {0,10,18} give 2
            // lines, of 10 and 8 characters.
            pagesRemaining = lineOffsets.length - 1;
            pageIndex2 = 0;
            hasMorePages  = pagesRemaining > 2;
        }

        int lineHeight, startX = x, startY = y;
        lineHeight = GameCanvas.font.getHeight();
        g.setColor(0xFFF9AB);
        // Once waiting has ended, both lines are set to full length so the page appears at once.
        if (!scriptWaiting && pageIndex2 + 1 < lineOffsets.length) {
            pendingX = lineOffsets[pageIndex2 + 1] - lineOffsets[pageIndex2];
        }
        if (!scriptWaiting && pageIndex2 + 2 < lineOffsets.length) {
            pendingX   = lineOffsets[pageIndex2 + 1] - lineOffsets[pageIndex2];
            pendingY = lineOffsets[pageIndex2 + 2] - lineOffsets[pageIndex2 + 1];
        }

        if (pageIndex2 + 1 < lineOffsets.length) {
            g.drawSubstring(text, lineOffsets[pageIndex2], pendingX, startX, startY, 0);
            // Typewriter reveal: one more character each frame, clamped to the line length.
            pendingX++;
            if (pendingX >= lineOffsets[pageIndex2 + 1] - lineOffsets[pageIndex2])
                pendingX = lineOffsets[pageIndex2 + 1] - lineOffsets[pageIndex2];
        }

        // The second line starts only once the first is complete.
        if (pageIndex2 + 2 < lineOffsets.length
                && pendingX == lineOffsets[pageIndex2 + 1] - lineOffsets[pageIndex2]) {
            g.drawSubstring(text, lineOffsets[pageIndex2 + 1], pendingY, startX, startY + lineHeight + 2, 0);
            if (pendingX == lineOffsets[pageIndex2 + 1] - lineOffsets[pageIndex2])
                pendingY++;
            if (pendingY > lineOffsets[pageIndex2 + 2] - lineOffsets[pageIndex2 + 1] - 1)
                pendingY = lineOffsets[pageIndex2 + 2] - lineOffsets[pageIndex2 + 1];
        }

        // Waiting ends when both lines of the page are fully shown, or when the page's single line
        // is.
        if (lineOffsets.length > pageIndex2 + 2
                && pendingX == lineOffsets[pageIndex2 + 1] - lineOffsets[pageIndex2]
                && pendingY == lineOffsets[pageIndex2 + 2] - lineOffsets[pageIndex2 + 1]) {
            scriptWaiting = false;
        }

        if (lineOffsets.length == pageIndex2 + 2
                && pendingX == lineOffsets[pageIndex2 + 1] - lineOffsets[pageIndex2]) {
            scriptWaiting = false;
        }
    }

    public final void beginSelection(int savedKey, boolean removePool) {
        pendingDelay = savedKey;
        setMode(15);
        pickMode = 0;
        pickSelected     = removePool;
        if (pickSelected) {
            Resources.menuEntries[59].setParams(new short[]{14, Unit.stats[pendingDelay][15]});
            Resources.menuEntries[58].setOffset(-40, 0);
        } else {
            Resources.menuEntries[59].setParams(new short[]{14, 11});
            Resources.menuEntries[58].setOffset(-40, 0);
        }
    }


    public final void requestAction(int unitIndex, int index) {
        actionUnit  = unitIndex;
        actionValue = index;
        setMode(16);
    }

    public static void applyAction(int unitIndex, int index) {
        actionUnit   = unitIndex;
        actionValue  = index;
        units[actionUnit].apply(actionValue);
    }


    public final void showStory(int bgImage, boolean hideTitle, int limit) {
        backgroundImage = bgImage;
        scrollDisabled  = hideTitle;
        cooldownTicks = limit;
        setMode(23);
    }

    public final void startTransition(int mode, int index, int type) {
        backgroundImage = type;
        transitionId = mode;
        doneEventIndex   = index;
        setMode(24);
    }


    public static void initScrollText(int key, int language, int x, int y) {
        lastLevel    = x;
        scrollFirstLine    = 0;
        // Text starts at the bottom of the band that begins at x and is y pixels high.
        scrollPos  = x + y;
        savedState    = y;
        int lineHeight = GameCanvas.font.getHeight();
        scrollText = Resources.getString(key, language);
        // Lines wrap at width 200 as measured with the small bold system font, while spacing uses
        // the GameCanvas.font height plus 2. focusIndex is the total text height, e.g. 10 lines at
        // height 14 give 160.
        lineOffsets = TextUtils.wrapLines(scrollText, 200, Font.getFont(0, 1, 8));
        focusIndex = (lineOffsets.length - 1) * (lineHeight + 2);
    }


    private static void drawScrollPage(Graphics g) {
        if (backgroundImage != -1) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            Image image = Resources.getImage(backgroundImage);
            g.drawImage(image, 120 - (image.getWidth() >> 1), 160 - (image.getHeight() >> 1), 0);
        }
        if (!scrollDisabled) {
            g.setClip(0, lastLevel, 240, savedState);
            int tempY = scrollPos;
            g.setColor(0xFFFFFF);
            int lineHeight = GameCanvas.font.getHeight();
            for (int i = scrollFirstLine; i < lineOffsets.length - 1; i++) {
                g.drawSubstring(scrollText, lineOffsets[i],
                        lineOffsets[i + 1] - lineOffsets[i], 120, tempY, 17);
                tempY += lineHeight + 2;
            }
            g.setClip(0, 0, 240, 320);
        }
    }

    private void updateScroll(int keyCode) {
        boolean finished = false;
        if (scrollDisabled) {
            // With scrolling disabled, the step ends when the script queue runs dry.
            finished = !scriptPending;
        } else {
            // Scrolls up 2 pixels per tick until the last line sits 20 pixels above the band top.
            if (scrollPos > lastLevel - focusIndex - 20) {
                scrollPos -= 2;
            } else {
                finished = true;
            }
            // Key 5 can skip only after the bottom of the text has entered the band.
            if (!finished && keyCode == 5 && scrollPos < lastLevel + savedState - focusIndex) {
                finished = true;
            }
        }
        if (finished) {
            if (backgroundImage != -1) {
                Resources.releaseImage(backgroundImage);
                backgroundImage = -1;
            }
            // cooldownTicks holds the event index passed to showStory.
            events[cooldownTicks].active = true;
        }
    }

    private void updateWait(int keyCode) {
        waitTicks++;
        // Matching pairs -1 to -5 of transitionId and backgroundImage, set through
        // startTransition, select fixed screens. Any other values run a normal transition.
        if (transitionId == -1 && backgroundImage == -1) {
            updateLoading();
            // With loadTotal 20 this fires on tick 21, the same tick on which updateLoading
            // reaches loadTotal and resets loadProgress to 0.
            if (waitTicks > loadTotal) {
                events[doneEventIndex].active = true;
                waitTicks = 0;
            }
        } else if (transitionId == -2 && backgroundImage == -2) {
            if (waitTicks > 20) {
                events[doneEventIndex].active = true;
                waitTicks = 0;
            }
        } else if (transitionId == -3 && backgroundImage == -3) {
            if (waitTicks > 20) {
                events[doneEventIndex].active = true;
                waitTicks = 0;
            }
        } else if (transitionId == -4 && backgroundImage == -4) {
            if (waitTicks > 20) {
                events[doneEventIndex].active = true;
                waitTicks = 0;
            }
        } else if (transitionId == -5 && backgroundImage == -5) {
            // -5 waits for key 5 instead of a tick count.
            if (keyCode == 5) {
                events[doneEventIndex].active = true;
                waitTicks = 0;
            }
        } else {
            // Transition 105 ends after 5 ticks, all others after 21.
            if (waitTicks > 4 && transitionId == 105) {
                events[doneEventIndex].active = true;
                Resources.playEffect(transitionId);
                waitTicks = 0;
                if (backgroundImage != -1) {
                    Resources.releaseImage(backgroundImage);
                    backgroundImage = -1;
                }
                if (transitionId != -1) {
                    Resources.playEffect(transitionId);
                    transitionId = -1;
                }
            }
            if (waitTicks > 20 && transitionId != 105) {
                events[doneEventIndex].active = true;
                waitTicks = 0;
            }
        }
    }

    private void drawScreen(Graphics g) {
        // Pending keys are cleared every frame while this screen shows.
        setPendingKeys(-1, -1);
        if (transitionId == -1 && backgroundImage == -1) {
            drawLoading(g);
        } else if (transitionId == -2 && backgroundImage == -2) {
            drawDefeat(g);
        } else if (transitionId == -3 && backgroundImage == -3) {
            drawLoseMessage(g);
        } else if (transitionId == -4 && backgroundImage == -4) {
            drawEndMessage(g);
        } else if (transitionId == -5 && backgroundImage == -5) {
            drawEndMessage(g);
        } else {
            if (backgroundImage != -1) {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                Image image = Resources.getImage(backgroundImage);
                g.drawImage(image, 120 - (image.getWidth() >> 1), 160 - (image.getHeight() >> 1), 0);
            }
            // Transitions 108 and 109 black out any background.
            if (transitionId == 108 || transitionId == 109) {
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
            }
            GameCanvas.drawSprite(g, titleSprite, 120, 160, true);
        }
    }

    private void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        if (loadProgress > 0) {
            if (portraitId != -1) {
                TextUtils.drawText(g, Resources.getString(21, portraitId), 200, 20, 120, 18, 20);
            }
            if (effectId != -1) {
                GameCanvas.drawSprite(g, loadingAnim, 168, 288, true);
                if (!loadingAnim.finished) {
                    // Frames cycle 0, 1, 2 until the animation reports finished.
                    blinkFrame = (blinkFrame + 1) % 3;
                    loadingAnim.setFrame(blinkFrame, 1);
                }
            }
            // loadTotal must not be 1. With loadTotal 20, progress 19 gives 100 and progress 20
            // gives 105, which is clamped to 100.
            int pct = loadProgress * 100 / (loadTotal - 1);
            if (pct > 100) {
                pct = 100;
            }
            g.drawString(new StringBuffer().append(Resources.getString(0, 42)).append(pct).append("%").toString(), 120, 298, 0);
        }
    }

    private void updateLoading() {
        // Resources load again on the first tick of each cycle, because loadProgress returns to 0
        // once it reaches loadTotal.
        if (loadProgress == 0) {
            Resources.loadRoleRecord(21);
            portraitId = TextUtils.wrapId(prepSeed);
            effectId = GameCanvas.pickRandomKey();
            blinkFrame = 0;
            loadingAnim = Resources.loadAnimation(effectId);
            loadingAnim.setFrame(blinkFrame, 1);
            loadingAnim.priority = 1;
        }
        if (loadProgress < loadTotal) {
            loadProgress++;
        } else if (loadProgress == loadTotal) {
            Resources.stopEffect(21);
            if (effectId != -1) {
                Resources.playEffect(effectId);
            }
            loadProgress = 0;
        }
    }

    private void drawDefeat(Graphics g) {
        // Hidden on tick 20, the tick on which updateResult applies the action.
        if (waitTicks != 20) {
            g.drawImage(Resources.getImage(248), 120, 160, 3);
            g.setColor(0xF1B361);
            g.drawString(new StringBuffer().append(Resources.getString(2, units[actionUnit].level)).append(Resources.getString(0, 76)).toString(), 120, 150, 17);
        }
    }

    private static void drawLoseMessage(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(Resources.getImage(248), 120, 160, 3);
        g.setColor(0xF1B361);
        if (defeatReason == 9) {
            g.drawString("花荣离开队伍！", 120, 150, 17);
        }
        if (defeatReason == 11) {
            g.drawString("晁盖离开队伍！", 120, 150, 17);
        }
    }

    private static void drawEndMessage(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(Resources.getImage(248), 120, 160, 3);
        g.setColor(0xF1B361);
        g.drawString(transitionId == -4 ? "游戏已保存！" : "通关", 120, 150, 17);
        // Only the -5 screen waits for confirm, so only it shows the button.
        if (transitionId == -5) {
            GameCanvas.drawSprite(g, GameCanvas.confirmButton, 120, 308, true);
        }
    }

    private void updateResult() {
        waitTicks++;
        // The action is applied on tick 20 and finished on tick 21. requestAction reaches this
        // through mode 16, while applyAction applies at once.
        if (waitTicks == 20) {
            units[actionUnit].apply(actionValue);
        }
        if (waitTicks > 20) {
            waitTicks = 0;
            finishAction();
        }
    }

    private static void drawSelectPrompt(Graphics g) {
        g.drawImage(Resources.getImage(248), 120, 160, 17);
        g.setColor(0xF1B361);
        g.drawString("请选择出场人物", 120, 163, 17);
    }

    private void beginPrep() {
        setMode(19);
        initLevel();
    }

    private void updateBlink() {
        // Each cycle slides blinkOffset up to blinkCycle*18 by 2 per tick, then pauses 11 ticks.
        // With blinkTotal 3 it rests at 18, then 36, then jumps back to 0.
        if (blinkTotal == 1) {
            blinkOffset = 0;
        }
        if (blinkTotal > 1) {
            if (!blinkActive) {
                blinkTimer++;
            }
            if (blinkTimer > 10) {
                blinkActive = true;
                blinkTimer = 0;
                if (blinkCycle == blinkTotal) {
                    blinkCycle = 1;
                    blinkOffset = 0;
                    blinkActive = false;
                }
            }
            if (blinkActive) {
                if (blinkOffset < blinkCycle * 18) {
                    blinkOffset += 2;
                }
                if (blinkOffset >= blinkCycle * 18) {
                    blinkActive = false;
                    blinkCycle++;
                }
            }
        }
    }

}
