/*
 * Draws and drives a paged confirmation screen for turning on a paid feature by sending a number
 * of messages through BackgroundTask. setState rebuilds a list of text and image items for one of
 * four pages, layoutItems measures them with splitText, and paintScreen draws them in a scrolling
 * band above two softkey labels. Key, pointer and setInput calls only set pending flags;
 * updateState consumes them once per tick, scrolls, moves between pages, writes the outcome to the
 * DataSource and ends the loop through restoreScreen. In full-screen mode open shows the canvas
 * and starts run; otherwise the caller must tick and paint it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SendPromptCanvas extends Canvas implements Runnable {

    /**
     * Used only when fullScreen is set, to show this canvas and later to switch back to
     * returnScreen.
     */
    private Display display = null;
    private Displayable returnScreen;

    public int width;
    public int height;

    /**
     * Stored as positive values so that keyPressed can match them after taking the absolute value
     * of the incoming key code.
     */
    private int keyCodeFirst;
    private int keyCodeSecond;

    //color definitions
    public int[] colors = {0x000000, 0xffffff, 0x45bc02, 0xff0000, 0xffffff};

    /**
     * Selects which DataSource entry every page reads and every setState call writes back.
     */
    public int itemIndex;

    /**
     * Current page: 0 initial, 1 sending, 2 activated, 3 retry; updateState branches on it.
     */
    public int state;

    //operation status
    private boolean scrollUp = false;
    private boolean scrollDown = false;
    private boolean leftPressed = false; //left softkey
    private boolean rightPressed = false; //right softkey

    //screen status
    private boolean running = false;
    private boolean leftIsPrimary = true;
    private boolean scrollable = false;
    /**
     * Starts as the inverse of scrollable and becomes true once scrolling down has shown the end
     * of the content; until then the left softkey scrolls instead of acting.
     */
    private boolean fitsScreen = false;
    private boolean fullScreen = false;

    /**
     * Static, so every canvas instance drives the same background sender and shares the DataSource
     * reference set by the last constructor.
     */
    public static BackgroundTask promptBox = new BackgroundTask();
    public static DataSource dataStore;

    //font definitions
    public Font font = Font.getDefaultFont();
    /**
     * Two pixels of spacing are added to the font height; setFont keeps the same rule.
     */
    public int lineHeight = font.getHeight() + 2;

    //text settings
    public int bgColorIndex = 0; //background color
    public int fgColorIndex = 1; //default text color
    public int highlightColorIndex = 2; //highlight text color
    public int buttonColorIndex = 3;
    public int textColorIndex = 4; //button label color
    /**
     * Scratch list reused by every splitText call and cleared at its start.
     */
    public static Vector lineBreaks = new Vector();

    //layout
    public int scrollOffset = 0;
    public int contentHeight = 0;

    //items
    public Image images[] = null;
    public String texts[] = null;
    /**
     * One int array per item: [0] type (1 image, 2 text), [1] index into images or texts, [2] x,
     * [3] y offset from layout, [4] anchor, then color and width for text or source x, y, width
     * and height for images.
     */
    public int items[][] = null;

    private int itemCount = 0;
    private int imageCount = 0;
    private int textCount = 0;

    /**
     * Index 0 is an empty label; the others read as pay-to-activate, open, confirm and back.
     */
    private static final String buttonLabels[] = {"", "付费激活", "开启", "确定", "返回"};

    public int leftLabelIndex = 0;
    public int rightLabelIndex = 0;

    /**
     * set display font
     */
    public final void setFont(Font font) {
        this.font = font;
        lineHeight = font.getHeight() + 2;
    }

    /**
     * set color values
     */
    public final void setColors(int bgColor, int fgColor, int highlightColor, int buttonColor, int labelColor) {
        colors[bgColorIndex] = bgColor;
        colors[fgColorIndex] = fgColor;
        colors[highlightColorIndex] = highlightColor;
        colors[buttonColorIndex] = buttonColor;
        colors[textColorIndex] = labelColor;
    }

    /**
     * int width, int height: width and height of this screen; int kp1, int kp2:
     * key codes of left and right soft key; leftIsPrimary: whether left is
     * primary key; fullScreen: whether to show this canvas and run its own thread
     */
    public SendPromptCanvas(Display display, Displayable returnScreen, int width, int height,
            int kp1, int kp2, boolean leftIsPrimary, DataSource dataStore, boolean fullScreen) {
        this.display = display;
        this.returnScreen = returnScreen;

        this.width = width;
        this.height = height;

        // Negative key codes are made positive here and in keyPressed, so -6 and 6 count as the
        // same softkey.
        if (kp1 < 0) {
            kp1 = -kp1;
        }
        if (kp2 < 0) {
            kp2 = -kp2;
        }
        // When the right key is primary, the codes are swapped so that keyCodeFirst always maps to
        // the primary action flag leftPressed.
        if (leftIsPrimary) {
            keyCodeFirst = kp1;
            keyCodeSecond = kp2;
        } else {
            keyCodeFirst = kp2;
            keyCodeSecond = kp1;
        }
        this.leftIsPrimary = leftIsPrimary;
        this.dataStore = dataStore;
        this.fullScreen = fullScreen;
    }

    /**
     * The DataSource index picks the page text: 0 not yet activated, 1 activated but not opened, 2
     * already opened, anything else an error message with only a back label.
     */
    public void showInitialState() {
        addTextItem(dataStore.getString(itemIndex), colors[fgColorIndex], 20, 10, width - 20);

        int index = dataStore.getIndex(itemIndex);

        if (index == 0) {
            int count = dataStore.getCount();
            // Each message counts for count units, so with value 60, count 10 and id 130: total is
            // 6, sent is 13 % 6 = 1, and the line reports 1 sent and 5 still to send. A count of
            // zero would throw on the division.
            int total = (dataStore.getValue(itemIndex) / count);
            int send = dataStore.getId(itemIndex) / count;
            send %= total;

            addTextItem("您已发送" + send + "条，还需发送" + (total - send) + "条",
                    colors[highlightColorIndex], 20, 10, width - 20);
            addTextItem(dataStore.getName(itemIndex), colors[buttonColorIndex], 20, 10, width - 20);
            setLabelIndexes(1, 4);
        } else if (index == 1) {
            addTextItem("您已经付费激活此功能，是否现在开启？", colors[highlightColorIndex], 20, 10, width - 20);
            setLabelIndexes(2, 4);
        } else if (index == 2) {
            addTextItem("您已经付费并开启此功能。", colors[highlightColorIndex], 20, 10, width - 20);
            setLabelIndexes(0, 4);
        } else {
            addTextItem("系统发生异常，该功能暂不可用。", colors[highlightColorIndex], 20, 10, width - 20);
            setLabelIndexes(0, 4);
        }
    }

    /**
     * Builds three text items in a fixed order; updateState later overwrites texts[1] and texts[2]
     * in place, so that order must stay.
     */
    public void showSendingState() {
        addTextItem(dataStore.getString(itemIndex), colors[fgColorIndex], 20, 10, width - 20);

        addTextItem("发送中，请稍后...", colors[highlightColorIndex], 20, 10, width - 20);

        int count = dataStore.getCount();
        int total = (dataStore.getValue(itemIndex) / count);

        // Progress comes from the running sender rather than the stored id, so the line reflects
        // messages sent in this session.
        int send = BackgroundTask.getProgress();
        addTextItem("您已发送" + send + "条，还需发送" + (total - send) + "条",
                colors[highlightColorIndex], 20, 10, width - 20);
        setLabelIndexes(0, 0);
    }

    public void showActivatedState() {
        addTextItem(dataStore.getString(itemIndex), colors[fgColorIndex], 20, 10, width - 20);
        addTextItem("您已成功激活并开启此功能,请及时存档！", colors[highlightColorIndex], 20, 10, width - 20);
        setLabelIndexes(3, 0);
    }

    /**
     * Offers resend on the left and back on the right after the sender reported a failure.
     */
    public void showRetryState() {
        addTextItem(dataStore.getString(itemIndex), colors[fgColorIndex], 20, 10, width - 20);
        int count = dataStore.getCount();
        int total = (dataStore.getValue(itemIndex) / count);
        int send = BackgroundTask.getProgress();

        addTextItem("发送过程中出现错误，是否重新发送？", colors[highlightColorIndex], 20, 10, width - 20);
        addTextItem("成功发送" + send + "条", colors[highlightColorIndex], 20, 10, width - 20);
        addTextItem("仍需发送" + (total - send) + "条", colors[highlightColorIndex], 20, 10, width - 20);
        setLabelIndexes(1, 4);
    }

    /**
     * Clears the items and rebuilds them for the page before layout; an unknown page index leaves
     * the item list empty but is still stored in state.
     */
    public final void setState(int pageIndex) {
        resetItems();

        switch (pageIndex) {
            case 0:
                showInitialState();
                break;

            case 1:
                showSendingState();
                break;

            case 2:
                showActivatedState();
                break;

            case 3:
                showRetryState();
                break;
        }

        // Layout must run after the items are added, because it fills each item's y offset and
        // decides whether scrolling is needed.
        layoutItems();
        state = pageIndex;
    }

    /**
     * Clears any pending input first so a key press from the previous screen cannot trigger an
     * action on the new page.
     */
    public final void open(int ai) {
        itemIndex = ai;

        leftPressed = rightPressed = false;
        scrollUp = scrollDown = false;

        running = true;
        setState(0);

        // Without fullScreen no thread is started, and the caller must call updateState and paint
        // itself.
        if (fullScreen) {
            display.setCurrent(this);
            this.setFullScreenMode(true);

            Thread t = new Thread(this);
            t.start();
        }
    }

    /**
     * Clearing running makes run exit after the current tick and makes updateState return true.
     */
    private void restoreScreen() {
        if (fullScreen) {
            display.setCurrent(returnScreen);
        }
        running = false;
    }

    /**
     * Starts the sender with the two strings from the DataSource, the count already sent and that
     * count plus one.
     */
    private void showPromptBox() {
        String texts[] = dataStore.getStrings(itemIndex);

        //get data for prompt box
        int count = dataStore.getCount();
        int total = (dataStore.getValue(itemIndex) / count);
        int send = dataStore.getId(itemIndex) / count;
        send %= total;

        // On the sending and retry pages the live sender progress replaces the value derived from
        // the stored id.
        if (state == 3 || state == 1) {
            send = BackgroundTask.getProgress();
        }

        //call send prompt box
        promptBox.start2(texts[0], texts[1], send, send + 1);
    }

    /**
     * Splits a string into lines that fit the given width.
     *
     * @param content: string to arrange
     * @param width: line width in this paragraph
     * @param current_font: current proportional font
     *
     * @return offsets of the line breaks, starting with 0
     */
    public static int[] splitText(String content, int width, Font current_font) {
        int text_len = content.length();
        int char_width = current_font.charWidth('爱');

        // Starts from how many wide CJK glyphs fit the width, for example 200 / 12 = 16
        // characters, and refines that guess per line.
        int int_step = width / char_width;
        int total_part = text_len;
        int disposed_pos = 0;
        int next_enter = content.indexOf('\n');
        int label_width;
        char char_text[] = content.toCharArray();

        if (int_step > total_part) {
            int_step = total_part;
        }

        // A width narrower than one glyph only prints a warning; splitting still goes on.
        if (width < char_width) {
            System.out.println("Error GameUtils.String_SplitString: param with is smaller than font width. " + width);
        }

        lineBreaks.removeAllElements();
        lineBreaks.addElement(new Integer(0));

        // Each outer pass emits one line break and advances disposed_pos past that line.
        while (disposed_pos < total_part) {
            // Grows or shrinks int_step until the run fits the width while one more glyph would
            // not, or until the run reaches the end of the text and fits.
            do {
                if ((disposed_pos + int_step) >= total_part) {
                    int_step = total_part - disposed_pos;
                }

                label_width = current_font.charsWidth(char_text, disposed_pos, int_step);

                if (((label_width <= width) && (label_width + char_width) >= width)
                        || ((disposed_pos + int_step >= total_part) && label_width <= width)) {
                    break;
                } else {
                    if (label_width >= width) {
                        int_step--;
                    } else if (label_width + char_width > width) {
                        System.out.println("Error String_SplitString: wrong in calculate string width");
                        break;
                    } else {
                        int_step++;
                    }
                }
            } while (true);

            // If a newline falls inside this line, the break is placed just before it and the next
            // line starts right after it.
            if (disposed_pos <= next_enter && disposed_pos + int_step >= next_enter) {
                if (next_enter > disposed_pos) {
                    lineBreaks.addElement(new Integer(next_enter - 1));
                }

                // Subtracting int_step here cancels the addition below, so disposed_pos ends at
                // next_enter + 1.
                disposed_pos = next_enter + 1 - int_step;
                next_enter = content.indexOf('\n', next_enter + 1);
            } else {
                lineBreaks.addElement(new Integer(disposed_pos + int_step));
            }

            disposed_pos += int_step;
        }

        // Copies the shared vector into a fresh array so callers keep their result after the next
        // split clears it.
        int poss[] = new int[ lineBreaks.size()];

        for (int i = 0; i < lineBreaks.size(); i++) {
            poss[i] = ((Integer) lineBreaks.elementAt(i)).intValue();
        }

        return poss;
    }

    /**
     * hook for subclasses to paint over the background
     */
    public void paintExtra(Graphics g) {
    }

    /**
     * Replaces all item arrays; hasCapacity calls this with 0 images and 5 texts if nothing was
     * set up, which caps a page at five text items.
     */
    public final void initItems(int iCount, int tCount) {
        images = new Image[iCount];
        texts = new String[tCount];
        items = new int[iCount + tCount][];

        itemCount = imageCount = textCount = 0;
    }

    /**
     * Only resets the counters; old entries stay in the arrays and are overwritten by the next
     * adds.
     */
    public final void resetItems() {
        itemCount = imageCount = textCount = 0;
    }

    /**
     * Stacks items top to bottom: an image takes its height, a text takes lineHeight times the
     * number of wrapped lines, and each item gets 2 pixels of spacing.
     */
    public final void layoutItems() {
        int start = 0;
        int total = 0;
        int len = 0;

        for (int i = 0; i < itemCount; i++) {
            int item[] = items[i];

            if (item[0] == 1) {
                len = item[8];
            } else if (item[0] == 2) {
                String text = texts[item[1]];
                int sub[] = splitText(text, item[6], font);

                if (sub.length > 1) {
                    len = lineHeight * (sub.length - 1);
                }
            }

            //spacing between items
            len += 2;

            // The item's y offset is relative to scrollOffset; paintItem adds them when drawing.
            item[3] = start;
            start += len;
            total += len;
        }

        //layout
        contentHeight = total - 2;

        // Content must end above the two lines reserved for softkey labels; with height 320 and
        // lineHeight 18 the limit is 284, so content taller than 260 pixels makes the page
        // scrollable.
        int bottom = (height - lineHeight * 2);

        scrollOffset = 24;
        scrollable = scrollOffset + contentHeight > bottom;
        fitsScreen = !scrollable;

    }

    /**
     * Returns false when the item table or the array for the given type is full; the add methods
     * then drop the item silently.
     */
    private boolean hasCapacity(int type) {
        if (images == null || texts == null || items == null) {
            initItems(0, 5);
        }

        boolean rt = itemCount < items.length;

        if (rt) {
            if (type == 1) {
                rt = imageCount < images.length;
            } else if (type == 2) {
                rt = textCount < texts.length;
            }
        }

        return rt;
    }

    public final void addImageItem(Image image, int srcX, int srcY, int width, int height, int anchor, int x) {
        if (hasCapacity(1)) {
            images[imageCount] = image;

            // Image items use nine slots because they also carry the source region.
            int item[] = new int[9];
            item[0] = 1;
            item[1] = imageCount;
            item[2] = x;
            item[3] = 0;
            item[4] = anchor;
            item[5] = srcX;

            item[6] = srcY;
            item[7] = width;
            item[8] = height;

            items[itemCount] = item;

            imageCount++;
            itemCount++;
        }
    }

    public final void addTextItem(String text, int color, int anchor, int x, int width) {
        if (hasCapacity(2)) {
            texts[textCount] = text;

            // Text items use seven slots; slot 6 is the wrap width passed to splitText and
            // drawTextBox.
            int item[] = new int[7];
            item[0] = 2;
            item[1] = textCount;
            item[2] = x;
            item[3] = 0;
            item[4] = anchor;
            item[5] = color;
            item[6] = width;
            items[itemCount] = item;

            textCount++;
            itemCount++;
        }
    }

    public final void paintItem(Graphics g, int ii, int scrollOffset) {
        int item[] = items[ii];
        int type = item[0];
        int index = item[1];
        int x = item[2];
        int controlOffset = item[3];
        // Adding the current scroll offset turns the stored layout position into a screen y
        // coordinate.
        int offset = controlOffset + scrollOffset;
        int align = item[4];

        if (type == 1) {
            Draw.drawRegion(g, images[index], item[5], item[6], item[7], item[8], 0, x, offset, align);
        } else if (type == 2) {
            String text = texts[index];
            int rgb = item[5];

            g.setColor(rgb);
            Draw.drawTextBox(g, text, item[6], x, offset, lineHeight, align);
        }
    }

    /**
     * Draws in three clip regions: the full screen for the background, a band from y = 24 down to
     * the softkey area for items, and the full screen again for scroll hints.
     */
    public final void paintScreen(Graphics g) {
        int bottom = height - lineHeight * 2;

        g.setClip(0, 0, width, height);

        //background
        g.setColor(colors[0]);
        g.fillRect(0, 0, width, height);

        paintExtra(g);

        //paint items visible
        g.setFont(font);
        g.setClip(0, 24, width, height - lineHeight * 2 - 24);

        for (int i = 0; i < itemCount; i++) {
            paintItem(g, i, scrollOffset);
        }

        // Hints are drawn only on scrollable pages: down while content still extends past the
        // bottom limit, up while the content has moved above its starting offset 24.
        if (scrollable) {
            g.setClip(0, 0, width, height);

            //more content below
            if (scrollOffset + contentHeight > bottom) {
                paintScrollHint(g, false);
            }

            //more content above
            if (scrollOffset < 24) {
                paintScrollHint(g, true);
            }
        }

        paintButtons(g);
    }

    public abstract void paintScrollHint(Graphics g, boolean up);

    /**
     * Out-of-range indexes fall back to 0, which shows an empty label.
     */
    public final void setLabelIndexes(int leftIndex, int rightIndex) {
        if (leftIndex < 0 || leftIndex >= buttonLabels.length) {
            leftIndex = 0;
        }

        if (rightIndex < 0 || rightIndex >= buttonLabels.length) {
            rightIndex = 0;
        }

        leftLabelIndex = leftIndex;
        rightLabelIndex = rightIndex;
    }

    private void paintButtons(Graphics g) {
        g.setColor(colors[4]);

        int index1, index2;
        // The label band is one and a half lines high, the same height pointerPressed tests for
        // softkey taps.
        int dy = (lineHeight * 3) / 2;

        g.setClip(0, height - dy, width, dy);

        // Labels are swapped when the right key is primary, so the label drawn on the left is
        // rightLabelIndex.
        if (leftIsPrimary) {
            index1 = leftLabelIndex;
            index2 = rightLabelIndex;
        } else {
            index1 = rightLabelIndex;
            index2 = leftLabelIndex;
        }

        paintLabel(g, index1, true);
        paintLabel(g, index2, false);
    }

    public void paintLabel(Graphics g, int index, boolean left) {
        String text = buttonLabels[index];

        g.setColor(colors[textColorIndex]);

        if (left) {
            g.drawString(text, 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            g.drawString(text, width - 2, height - 2, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public void paint(Graphics g) {
        paintScreen(g);
    }

    /**
     * Runs one tick: applies scrolling, then acts on the softkey flags for the current page, and
     * returns true once the screen has closed.
     */
    public final boolean updateState() {
        if (scrollable) {
            int changed = lineHeight;
            int offset = 0;

            int bottom = (height - lineHeight * 2);

            // While the end of the content has not been shown, a left softkey press scrolls down
            // by one line and is consumed, so the page action below does not fire on that tick.
            if (!fitsScreen && leftPressed) {
                scrollDown = true;
                leftPressed = false;
            }

            if (scrollDown) {
                if (scrollOffset + contentHeight > bottom) {
                    scrollOffset -= changed;
                    fitsScreen |= (scrollOffset + contentHeight <= bottom);
                } else {
                    fitsScreen = true;
                }
            } else if (scrollUp) {
                // Scrolling up stops once scrollOffset would pass 24, the top position set by
                // layoutItems.
                if (scrollOffset + changed <= 24) //do not scroll up too much
                {
                    scrollOffset += changed;
                }
            }
        }

        //operate buttons
        switch (state) {
            // On the initial page the left key starts sending or opens an already activated
            // feature; the right key stores a not-opened state with no progress and closes.
            case 0: {
                if (leftPressed) {
                    int index = dataStore.getIndex(itemIndex);

                    if (index == 0) // not activated yet
                    {
                        showPromptBox();
                        setState(1);
                    } else if (index == 1) //not opened yet
                    {
                        setState(2);
                    }
                } else if (rightPressed) {
                    int index = dataStore.getIndex(itemIndex);

                    if (index == 0 || index == 1) {
                        dataStore.setState(itemIndex, false, 0);
                    }

                    restoreScreen();
                }
                break;
            }
            // Right on the retry page stores progress made in units: with count 10, 1 previously
            // sent and progress 4, delta is (4 - 1) * 10 = 30; a negative result is clamped to 0.
            case 3: {
                if (leftPressed) {
                    showPromptBox();
                    setState(1);
                } else if (rightPressed) {
                    int count = dataStore.getCount();
                    int total = (dataStore.getValue(itemIndex) / count);
                    int send = dataStore.getId(itemIndex) / count;
                    send %= total;

                    int delta = BackgroundTask.getProgress() - send;
                    delta *= count;

                    if (delta < 0) {
                        delta = 0;
                    }

                    dataStore.setState(itemIndex, false, delta);
                    restoreScreen();
                }
                break;
            }
            // A status of -1 leaves the page unchanged; 1 means a send succeeded and 0 means it
            // failed, which moves to the retry page.
            case 1: {
                int status = BackgroundTask.getStatus();

                if (status != -1) {
                    int count = dataStore.getCount();
                    int total = (dataStore.getValue(itemIndex) / count);
                    int sent = dataStore.getId(itemIndex) / count;
                    sent %= total;

                    int progress = BackgroundTask.getProgress();
                    int delta = progress - sent;
                    delta *= count;

                    if (delta < 0) {
                        delta = 0;
                    }

                    if (status == 1) {
                        // When the last message has been sent the page switches to activated;
                        // otherwise the texts are patched in place to show progress and offer to
                        // send the next one.
                        if (progress == total) {
                            setState(2); //activated, display the new state
                        } else {
                            //not all sent yet, show the progress
                            setLabelIndexes(3, 4);
                            // Writes directly into the texts built by showSendingState, changing
                            // the shown lines without a new layout.
                            texts[1] = "";
                            texts[2] = "您已发送" + progress + "条，还需发送" + (total - progress) + "条";

                            if (leftPressed) { //send again
                                setLabelIndexes(0, 0);
                                showPromptBox();
                                texts[1] = "发送中，请稍后...";
                            }

                            if (rightPressed) {
                                dataStore.setState(itemIndex, false, delta);
                                restoreScreen();
                            }
                        }
                    } else if (status == 0) {
                        setState(3);
                    }
                }
                break;
            }
            // Confirming the activated page stores the feature as opened; a feature that was not
            // yet activated also records the units sent in this session.
            case 2: {
                if (leftPressed) {
                    int index = dataStore.getIndex(itemIndex);

                    if (index == 0) {
                        int count = dataStore.getCount();
                        int total = (dataStore.getValue(itemIndex) / count);
                        int send = dataStore.getId(itemIndex) / count;
                        send %= total;

                        int delta = BackgroundTask.getProgress() - send;
                        delta *= count;

                        if (delta < 0) {
                            delta = 0;
                        }

                        dataStore.setState(itemIndex, true, delta);
                    } else {
                        dataStore.setState(itemIndex, true, 0);
                    }

                    restoreScreen();  //back to the previous screen
                }
                break;
            }
        }

        // All input flags are consumed each tick, so a press is handled at most once.
        leftPressed = rightPressed = scrollUp = scrollDown = false;

        return !running;
    }

    /**
     * Ticks about every 100 ms on its own thread until restoreScreen clears running, then stops.
     */
    public void run() {
        while (running)
        {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            updateState();
            repaint();
            serviceRepaints();
        }
    }

    /**
     * sets the pending input flags
     */
    public final void setInput(boolean lp, boolean rp, boolean up, boolean down) {
        this.leftPressed = lp;
        this.rightPressed = rp;
        this.scrollUp= up;
        this.scrollDown= down;
     }

    /**
     * key events
     */
    public void keyPressed(int keyCode) {
        // Both the UP and DOWN game actions and the 2 and 8 number keys set the scroll flags.
        if (getGameAction(keyCode) == UP) {
            scrollUp = true;
        } else if (getGameAction(keyCode) == DOWN) {
            scrollDown = true;
        }

        if (keyCode == KEY_NUM2) {
            scrollUp = true;
        } else if (keyCode == KEY_NUM8) {
            scrollDown = true;
        }

        if (keyCode < 0) {
            keyCode = -keyCode;
        }

        if (keyCode == keyCodeFirst) {
            leftPressed = true;
        } else if (keyCode == keyCodeSecond) {
            rightPressed = true;
        }
    }

    public void keyReleased(int keyCode) {
    }

    /**
     * Taps in the bottom label band act as softkeys: the left third maps to the left side and the
     * right third to the right side, for example 0 to 80 and 160 to 240 on a 240-pixel screen,
     * with leftIsPrimary deciding which flag each side sets.
     */
    public void pointerPressed(int x, int y) {
        int uh = width / 3;
        int keyHeight = (lineHeight * 3) / 2;

        if (y >= height - keyHeight && y <= height) {
            if (x >= 0 && x <= uh) {
                leftPressed = leftIsPrimary;
                rightPressed = !leftIsPrimary;
            } else if (x >= width - uh && x <= width) {
                leftPressed = !leftIsPrimary;
                rightPressed = leftIsPrimary;
            } else {
                leftPressed = rightPressed = false;
            }
        } else {
            leftPressed = rightPressed = false;
        }
    }

    public void pointerReleased(int x, int y) {
    }
}
