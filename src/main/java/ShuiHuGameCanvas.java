/*
 * Runs the whole game loop on one canvas: the thread started in the constructor requests a repaint
 * about every 100 ms, and paint advances key state once, then dispatches on Engine.getState() to a
 * routine that both updates and draws one screen into a 240 by 320 back buffer before copying it
 * out. Key callbacks only set flags, which updateKeyStates folds into keyHeldCounts; every screen
 * reads those counts through isKeyPressed or getPressedKey, gated by inputEnabled. Screens move on
 * through Engine.setState. Entering and leaving the game goes through enterStage and state 2,
 * where updateStageScene runs one load or unload step per frame from stageSequences. As shop
 * listener it keeps purchase counts in record store 0 and applies their effects, while each of the
 * two save slots uses its own record store.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Implements Runnable so the thread made in the constructor can drive repaints, and ShopListener
 * for the purchase popup that showScene opens; the item methods at the end read
 * Resources.itemTable and keep bought counts in record store 0.
 */
public final class ShuiHuGameCanvas extends Canvas implements Runnable, ShopListener {

    /**
     * Started last in the constructor; runs run(), which requests a repaint roughly every 100 ms
     * while the canvas is not hidden.
     */
    public Thread gameThread;
    /**
     * Derived from the stored volume in loadSettings and from the sound prompt on the logo screen;
     * false also disables Selector.
     */
    private boolean soundOn;
    /**
     * Popup drawn and fed keys by state 17; showScene sets it and drawPopupScreen drops it once
     * the popup reports it is closed.
     */
    public static PopupScreen currentScreen;
    public static Font font;
    public static shuiHuMIDlet midlet;
    public static String eqpId;
    public static String channelId;
    public static String moreGameUrl;
    public static String moreGameUrlPrompt;
    public static boolean moreGameEnabled;
    public static Animation slotCursor;
    public static Animation upArrow;
    public static Animation downArrow;
    public static Animation leftArrow;
    public static Animation rightArrow;
    public static Animation confirmButton;
    public static Animation attackRangeSprite;
    public static Animation useRangeSprite;
    public static Animation moveRangeSprite;
    /**
     * State entered when a loading stage finishes; drawPopupScreen also reads it, with stageType,
     * to tell whether a popup choice already started a return to the menu.
     */
    public int nextState;
    /**
     * Row of stageSequences for the running loading stage, or -1 before the first enterStage.
     */
    public static int stageType;
    /**
     * Tip text id for the loading screen; it, animAction and spriteId use -1 to mean that part is
     * not shown.
     */
    public int tipIndex;
    public int animAction;
    public int spriteId;
    /**
     * Counts loading frames; updateStageScene runs a step only while stepCounter minus stepOffset
     * indexes the current sequence.
     */
    public int stepCounter;
    public int stepOffset;
    /**
     * Index of the next pair in preloadList, advanced by step 59; the list holds two entries per
     * preload call.
     */
    public int preloadIndex;
    public short[] preloadList;
    public Animation activeSprite;
    /**
     * Number of frames before the loading screen switches state; drawStage divides by stepTotal -
     * 1 for the percentage.
     */
    public int stepTotal;
    /**
     * Level loaded by loading kinds 1 and 3. It starts at 3, a new game sets it to 3 again and a
     * saved slot sets it from field 5 of record store 0.
     */
    public static int levelNumber;
    /**
     * True when the chosen slot holds saved progress, found by step 61 from field 3 of record
     * store 0 having the value 2.
     */
    public static boolean progressSaved;
    // Loading steps run by runStageStep for each stage kind
    private static final int[][] stageSequences;
    /**
     * Logo screen phase: 1 loads the image, 2 to 19 show it one frame each, 20 waits on the sound
     * question and 21 moves to loading.
     */
    public int logoStage;
    public Image logoImage;
    public int[] menuLabelRows;
    public int smsModeIndex;
    /**
     * Labels of the SMS test modes cycled with key 12 on the menu in debug builds, indexed by
     * smsModeIndex.
     */
    public String smsModeNames[];
    /**
     * Top of the scrolling credits text, starting at the box top of 50; creditsHeight is the text
     * height returned by the last draw.
     */
    public int creditsY;
    public int creditsHeight;
    /**
     * Frames waited before the credits scroll; scrolling starts once it reaches 20 and it resets
     * whenever the text restarts.
     */
    public int idleTicks;
    public int levelTextStart;
    public int levelTextCount;
    /**
     * One row per level page: the text id of the title in pack 24 and how many body texts follow
     * it. Row {40, 6} draws title 40 and bodies 41 to 46.
     */
    public int levelTextTable[][];
    public int levelIndex;
    /**
     * Highest index of levelTextTable; paging past it wraps to 0 and paging below 0 wraps to it.
     */
    public int levelMax;
    /**
     * Y of the first body line, 75 at the top of a page and moved by whole pages of
     * scrollPageHeight; scrollEnd is the y just past the last drawn line.
     */
    public int scrollY;
    public int scrollEnd;
    public int scrolledPages;
    public int scrollPageHeight;
    public int fontHeight;
    public int levelTextLength;
    public Animation menuBackground;
    public Animation subMenu;
    private boolean menuMusicStarted;
    /**
     * Row labels of the debug unit editor in state 9; statValues holds one value per label at the
     * same index.
     */
    public String statLabels[];
    public int statValues[];
    public int statCursor;
    /**
     * While true, up and down or left and right change the value of the row under statCursor
     * instead of moving the cursor.
     */
    public boolean editing;
    /**
     * Unit index being edited, taken from row 1.
     */
    public int editSlot;
    /**
     * Edit window of the value: up and down move it by editStep, left and right by 1, and it wraps
     * within editMin to editMin + editRange - 1.
     */
    public int editStep;
    public int editRange;
    public int editMin;
    /**
     * Off-screen image every screen draws into; paint copies it to the display once per frame.
     */
    public Image backBuffer;
    public Graphics backGraphics;
    /**
     * Status byte of each save slot, read from field 3 of record store 0; 0 marks an empty slot.
     */
    public byte slotSaved[];
    /**
     * Level stored for each slot, read from field 5 and used as a row of GameScreen.stageTimes for
     * the slot label.
     */
    public byte saveLevels[];
    /**
     * True while the continue-or-delete menu of a saved slot is open.
     */
    public boolean slotMenuOpen;
    /**
     * Chosen save slot, 0 or 1; its game data lives in record store 1 + currentSlot.
     */
    public static int currentSlot;
    public int slotMenuChoice;
    /**
     * Shared by the menu's exit question and the save screen's delete question; while true, up and
     * down toggle confirmChoice.
     */
    public boolean confirmMode;
    /**
     * Answer of the open question: 0 goes ahead with it and 1 declines; each question opens on 1.
     */
    private int confirmChoice;
    /**
     * When above 0, updateSaveSlots advances it each frame, resets the slot at 2 and restores the
     * empty label at 3 before dropping it to 0; drawing shows the wait text meanwhile.
     */
    public int loadingTimer;
    /**
     * Set between hideNotify and showNotify; run() skips repaints while it is true.
     */
    public static boolean hidden;
    /**
     * When true, returning to the canvas opens substate 4; showScene clears it for the popup and
     * showNotify sets it back.
     */
    public static boolean resumeOnShow;
    /**
     * Frames painted; starts at -1 so the first paint counts frame 0.
     */
    public static long frameCounter;
    /**
     * Per logical key, 14 in all: a value above 0 means pressed this frame. The pressed and
     * released flags collect key events between frames and updateKeyStates folds them in.
     */
    public static int keyHeldCounts[];
    public static boolean keyPressedFlags[];
    public static boolean keyReleasedFlags[];
    /**
     * When false, key queries report nothing unless GameScreen.scriptPending is set;
     * inputEnabledPrev keeps the value to restore after a popup or pause.
     */
    private static boolean inputEnabled;
    private static boolean inputEnabledPrev;
    /**
     * Number of lockInput calls not yet matched by unlockInput.
     */
    private static int inputLockDepth;
    /**
     * Lets updateKeyStates keep a held key alive instead of clearing it each frame.
     */
    private static boolean keyHoldEnabled;
    public static int pointerX;
    public static int pointerY;
    public static boolean pointerDownFlag;
    /**
     * Reset to 0, with parts of keyHistory and selectedItems, on every key release; the menu's
     * pointer check writes the confirm answer into selectedItems at this index.
     */
    public static int keyIndex;
    public static int keyHistory[][];
    public static int selectedItems[];
    /**
     * When true, paint shows only the wait text instead of the current state.
     */
    public static boolean showLoading;

    /**
     * Sets all instance defaults, then the shared font and midlet, full-screen mode and Engine
     * setup, and starts the thread last so the first repaint finds a finished canvas.
     */
    public ShuiHuGameCanvas(shuiHuMIDlet midlet) {
        soundOn = false;
        nextState = 0;
        stageType = -1;
        tipIndex = -1;
        animAction = -1;
        spriteId = -1;
        stepCounter = 0;
        stepOffset = 0;
        preloadIndex = 0;
        stepTotal = 0;
        activeSprite = null;
        logoStage = 1;
        logoImage = null;
        menuLabelRows = new int[] {
            0, 3, 1, 2, 5, 4
        };
        smsModeIndex = 0;
        smsModeNames = (new String[] {
            "Normal", "BuildIn", "Skip", "Fail"
        });
        creditsY = 50;
        creditsHeight = 0;
        idleTicks = 0;
        levelTextStart = 0;
        levelTextCount = 0;
        levelTextTable = (new int[][] {
            new int[] {
                1, 6
            }, new int[] {
                8, 1
            }, new int[] {
                15, 1
            }, new int[] {
                19, 1
            }, new int[] {
                25, 3
            }, new int[] {
                40, 6
            }, new int[] {
                48, 4
            }, new int[] {
                58, 2
            }, new int[] {
                103, 1
            }, new int[] {
                66, 3
            }, new int[] {
                71, 2
            }, new int[] {
                76, 2
            }, new int[] {
                80, 2
            }, new int[] {
                84, 3
            }, new int[] {
                88, 1
            }, new int[] {
                95, 1
            }
        });
        levelIndex = 0;
        levelMax = 15;
        scrollY = 75;
        scrollEnd = 0;
        scrolledPages = 0;
        scrollPageHeight = 0;
        fontHeight = 0;
        levelTextLength = 0;
        menuBackground = null;
        subMenu = null;
        menuMusicStarted = false;
        statLabels = (new String[] {
            "resume", "actor Id", "HP", "Exp", "arm", "arm count", "aiStrategy", "kill", "up1grade", "itemIndex", "item", "itemCount", 
            "get 10^5 money"
        });
        statValues = new int[statLabels.length];
        statCursor = 0;
        editing = false;
        editSlot = 0;
        editStep = 1;
        editRange = 1;
        editMin = 0;
        // 240 by 320 matches the fixed coordinates every screen draws at.
        backBuffer = Image.createImage(240, 320);
        backGraphics = backBuffer.getGraphics();
        slotSaved = new byte[2];
        saveLevels = new byte[2];
        slotMenuChoice = 0;
        confirmChoice = 1;
        loadingTimer = 0;
        resumeOnShow = true;
        pointerDownFlag = false;
        keyIndex = 0;
        selectedItems = (new int[] {
            0, 0
        });
        gameThread = new Thread(this);
        // System face, bold style, small size as MIDP Font constants; paint sets it on the back
        // buffer each frame and showScene passes it to the popup.
        font = Font.getFont(0, 1, 8);
        ShuiHuGameCanvas.midlet = midlet;
        setFullScreenMode(true);
        Engine.init();
        Engine.setUp();
        gameThread.start();
    }

    /**
     * With animate false the sprite is reset to its first frame and held. With true it advances after
     * drawing, so the next draw shows the following frame.
     */
    public static void drawSprite(Graphics g, Animation animation, int x, int y, boolean animate) {
        animation.x = x;
        animation.y = y;
        if(!animate)
            animation.setFrame(0);
        animation.draw(g);
        if(animate)
            animation.update();
    }

    /**
     * Draws soft key captions from text pack 0 in the bottom corners; -1 leaves that side empty.
     * Anchor 17 centres each caption on x 10 or 230 with its top at y 297.
     */
    private static void drawButtonLabels(Graphics g, int leftText, int rightText) {
        g.setColor(0xffffff);
        if(leftText != -1)
            g.drawString(Resources.getText(0, leftText), 10, 297, 17);
        if(rightText != -1)
            g.drawString(Resources.getText(0, rightText), 230, 297, 17);
    }

    /**
     * Reads record store 0: byte 0 is the volume, flag 1 stored inverted is sound effects and flag
     * 2 is music. Sound plays only when the volume is above 0.
     */
    private void loadSettings() {
        RecordStore.open(0, true);
        byte volume = RecordStore.getByte(0, 0);
        GameScreen.soundEnabled = !RecordStore.getFlag(0, 1);
        GameScreen.musicEnabled = RecordStore.getFlag(0, 2);
        Selector.setVolume(volume);
        soundOn = volume > 0;
        Selector.setEnabled(soundOn);
    }

    /**
     * Runs once from state 0: settings, role, equipment and skill data, text pack 0, then
     * application properties.
     */
    private void loadAppProperties() {
        String version = midlet.getAppProperty("MIDlet-Version");
        loadSettings();
        refreshCurrentRole.loadRoles();
        refreshCurrentRole.loadEquipment();
        refreshCurrentRole.loadSkills();
        Resources.loadPack(0);
        eqpId = Engine.getAppProperty("eqpId");
        String moreGame = Engine.getAppProperty("moregame");
        // More games stay enabled only when the property is 1 or true and the url property starts
        // with http; otherwise updateMenuScreen removes menu entry 4.
        moreGameEnabled = moreGame.equals("1") || moreGame.equals("true");
        if(moreGameEnabled) {
            moreGame = Engine.getAppProperty("url");
            if(moreGame.startsWith("http")) {
                moreGameUrl = moreGame;
                moreGameUrlPrompt = Engine.getAppProperty("urlprompt");
            } else {
                moreGameEnabled = false;
            }
        }
        channelId = Engine.getAppProperty("cId");
        Engine.finishLoading();
    }

    /**
     * Substates 0 and 4 move to 1; 1, 2 and 3 stay as they are, so after entry this state changes
     * nothing.
     */
    private static void updateSplashState() {
        int splashState = Engine.getSubState();
        switch(splashState) {
        case 0: 
            Engine.setSubState(1);
            break;

        case 1: 
            break;

        case 2: 
            break;

        case 3: 
            break;

        case 4: 
            Engine.setSubState(1);
            break;
        }
    }

    private void updateSplashScreen(Graphics g) {
        updateSplashState();
    }

    /**
     * Called from paint in state 0; the switch to state 1 right after makes the loading run only
     * once.
     */
    private void startGame() {
        loadAppProperties();
        Engine.setState(1, 0);
    }

    /**
     * Draws from Engine.randomRange(69, 100) and retries while the id is in the excluded set, so
     * the loading animation uses only the remaining ids.
     */
    public static int pickRandomSpriteId() {
        int i;
        do
            i = Engine.randomRange(69, 100);
        while(i == 71 || i == 72 || i == 73 || i == 74 || i == 75 || i == 78 || i == 80 || i == 81 || i == 89 || i == 91);
        return i;
    }

    /**
     * Starts a loading stage of the given kind that switches to state nextState when done.
     * Kinds 1 and 3 also show a random tip and animation and preload the list for levelNumber.
     */
    public final void enterStage(int stageKind, int steps, int nextState) {
        Selector.stop();
        preloadIndex = 0;
        stageType = stageKind;
        this.nextState = nextState;
        stepCounter = 0;
        // Half the padding frames come before the first step and the rest after it. With steps 2,
        // stepOffset is 1, so frame 0 is idle and the sequence starts at frame 1.
        stepOffset = steps / 2;
        tipIndex = -1;
        animAction = -1;
        spriteId = -1;
        stepTotal = stageSequences[stageKind].length + steps + 1;
        // Pack 21 supplies the tip text and is freed by updateStageScene when the stage ends.
        Resources.loadPack(21);
        // Only the game-entering kinds show a tip and animation, and only they preload level data.
        if(stageKind == 1 || stageKind == 3) {
            tipIndex = Engine.random(6);
            spriteId = pickRandomSpriteId();
            animAction = 0;
            activeSprite = Resources.createAnimation(spriteId);
            activeSprite.setAction(animAction, 1);
            activeSprite.playMode = 1;
            preloadList = Resources.getPreloadList(levelNumber);
            stepTotal += preloadList.length / 2;
        }
    }

    /**
     * Draws the tip, the looping animation and a percentage. stepCounter reaches stepTotal on the
     * last frame, so the percentage is capped at 100; with stepTotal 6, frame 3 shows 60%.
     */
    private void drawStage(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xffffff);
        if(tipIndex != -1)
            Engine.drawWrappedText(g, Resources.getText(21, tipIndex), 200, 20, 120, 18, 20);
        if(spriteId != -1) {
            drawSprite(g, activeSprite, 168, 288, true);
            if(!activeSprite.playing) {
                // The sprite plays each action once; when one stops, the next of actions 0, 1 and
                // 2 starts, wrapping after 2.
                animAction = (animAction + 1) % 3;
                activeSprite.setAction(animAction, 1);
            }
        }
        int percent = (stepCounter * 100) / (stepTotal - 1);
        if(percent > 100)
            percent = 100;
        g.drawString((new StringBuffer()).append(Resources.getText(0, 42)).append(percent).append("%").toString(), 120, 298, 0);
    }

    /**
     * Step 300: frees the two menu animations that step 2 created.
     */
    private void unloadMenuResources() {
        Resources.freeAnimationData(102);
        Resources.freeAnimationData(103);
        menuBackground = null;
        subMenu = null;
    }

    /**
     * Step 301: frees the level as well as the packs of step 57 and the range and dialog sprites
     * of step 58, nulling them so step 58 creates them again next time.
     */
    private void unloadGameResources() {
        unloadLevelResources();
        Resources.freePack(1);
        Resources.freePack(2);
        Resources.freePack(3);
        Resources.freePack(20);
        Resources.freePack(23);
        Resources.freePack(22);
        for(int j = 10; j <= 15; j++)
            Resources.freeAnimationData(j);

        for(int k = 66; k <= 68; k++)
            Resources.freeAnimationData(k);

        for(int l = 100; l <= 101; l++)
            Resources.freeAnimationData(l);

        for(int i1 = 16; i1 <= 32; i1++)
            Resources.freeImage(i1);

        Resources.freeImage(69);
        Resources.freeImage(105);
        GameScreen.backButton = null;
        attackRangeSprite = null;
        useRangeSprite = null;
        moveRangeSprite = null;
        GameScreen.dialog = null;
    }

    /**
     * Step 302, used by kind 3: frees the game screen's resources and packs 4 to 18 with their
     * animations and images, but keeps what steps 57 and 58 loaded.
     */
    private static void unloadLevelResources() {
        Resources.getGameScreen().releaseResources();
        for(int j = 4; j < 19; j++)
            Resources.freePack(j);

        for(int k = 0; k <= 8; k++)
            Resources.freeAnimationData(k);

        for(int l = 17; l <= 65; l++)
            Resources.freeAnimationData(l);

        for(int i1 = 69; i1 <= 99; i1++)
            Resources.freeAnimationData(i1);

        for(int j1 = 0; j1 <= 13; j1++)
            Resources.freeImage(j1);

        for(int k1 = 33; k1 <= 68; k1++)
            Resources.freeImage(k1);

        for(int l1 = 70; l1 <= 103; l1++)
            Resources.freeImage(l1);

        for(int i2 = 155; i2 <= 166; i2++)
            Resources.freeImage(i2);

    }

    /**
     * Runs one step id from stageSequences; ids without a case do nothing. Every step ends with a
     * garbage collection, and an exception is only printed, so loading carries on with the next
     * step.
     */
    private void runStageStep(int step) {
        try {
            switch(step) {
            case 0:
                // Four arrow sprites share animation 16, one action each; resetButtonStates sets
                // these actions again.
                upArrow = Resources.createAnimation(16);
                upArrow.setAction(0);
                downArrow = Resources.createAnimation(16);
                downArrow.setAction(1);
                leftArrow = Resources.createAnimation(16);
                leftArrow.setAction(2);
                rightArrow = Resources.createAnimation(16);
                rightArrow.setAction(3);
                slotCursor = Resources.createAnimation(9);
                slotCursor.setAction(0);
                confirmButton = Resources.createAnimation(107);
                confirmButton.setAction(0);
                break;

            case 2:
                menuBackground = Resources.createAnimation(102);
                subMenu = Resources.createAnimation(103);
                menuBackground.setAction(0);
                menuBackground.x = 120;
                menuBackground.y = 160;
                subMenu.setAction(0);
                subMenu.x = 120;
                subMenu.y = 160;
                break;

            case 4:
                // Column 0 of each stageTimes row is shown as the level value in slot labels and
                // the status text; kind 0 loads it before the menu, so the save screen can already
                // use it.
                Resources.openTables();
                GameScreen.stageTimes = Resources.loadTable(3);
                Resources.closeTables();
                break;

            case 50:
                Resources.loadLevel(levelNumber);
                break;

            case 51:
                Resources.loadStage();
                Resources.loadStageData(Resources.getGameScreen().stageId);
                break;

            case 52:
                Resources.getStageLoader().loadTiles();
                break;

            case 53:
                Resources.getStageLoader().loadObjects();
                GameScreen.backButton = Resources.createAnimation(11);
                GameScreen.backButton.setAction(0);
                break;

            case 56:
                Resources.loadControls();
                Resources.controls[75].setPosition(120, 160);
                break;

            case 57:
                Resources.loadPack(1);
                Resources.loadPack(2);
                Resources.loadPack(3);
                Resources.loadPack(20);
                Resources.loadPack(23);
                Resources.loadPack(22);
                break;

            case 54:
                openGameScene(Resources.getGameScreen());
                // Writes stageTimes[defeatReason][0] into script variable 20 and into label 0 in
                // place of XX, then shows that label as the status text.
                ScriptVars.values[20] = (byte)GameScreen.stageTimes[GameScreen.defeatReason][0];
                GameScreen.replaceStringSlot(0, 0, 45, "XX", (new StringBuffer()).append("").append(ScriptVars.values[20]).toString());
                GameScreen.statusText = GameScreen.labels[0];
                break;

            case 55:
                Unit.roleTable = Resources.loadTable(1);
                Unit.equipTable = Resources.loadTable(2);
                Unit.levelTable = Resources.loadTable(0);
                short equipRows[][] = Unit.equipTable;
                int flags[] = Unit.equipFlags;
                // Each equipment row ORs its column 11 into equipFlags at the index in column 0,
                // so rows sharing an id combine their flags.
                for(int row = 0; row < equipRows.length; row++)
                    flags[equipRows[row][0]] |= equipRows[row][11];

                // Closes the other slot's store and opens the chosen one: for slot 0, store 2
                // closes and store 1 opens.
                RecordStore.close(1 + (1 - currentSlot));
                RecordStore.open(1 + currentSlot, true);
                break;

            case 58:
                // Created only when missing, so kind 3, which frees level resources but not these,
                // reuses them; the dialog is reloaded instead of recreated.
                if(attackRangeSprite == null) {
                    attackRangeSprite = Resources.createAnimation(12);
                    attackRangeSprite.setAction(1);
                }
                if(useRangeSprite == null) {
                    useRangeSprite = Resources.createAnimation(12);
                    useRangeSprite.setAction(2);
                }
                if(moveRangeSprite == null) {
                    moveRangeSprite = Resources.createAnimation(12);
                    moveRangeSprite.setAction(0);
                }
                if(GameScreen.dialog == null)
                    GameScreen.dialog = Resources.createAnimation(100);
                else
                    GameScreen.dialog.reload(100);
                GameScreen.dialog.x = GameScreen.viewWidth / 2;
                GameScreen.dialog.y = GameScreen.viewHeight / 2;
                break;

            // Each preload call covers one pair of entries. Raising stepOffset along with
            // preloadIndex keeps stepCounter - stepOffset on this step, so it repeats on the next
            // frame until the list is used up. enterStage added length / 2 frames to stepTotal for
            // these repeats.
            case 59:
                Resources.preload(preloadList, preloadIndex * 2);
                if(preloadIndex * 2 < preloadList.length) {
                    preloadIndex++;
                    stepOffset++;
                }
                break;

            case 61:
                // Value 2 in field 3 marks saved progress; the saved state is then read before the
                // stage is prepared and applied after it.
                progressSaved = RecordStore.getByteAt(0, 3, currentSlot) == 2;
                if(progressSaved) {
                    GameScreen gamescreen = Resources.getGameScreen();
                    gamescreen.loadProgress();
                    gamescreen.prepareStage();
                    gamescreen.applyProgress();
                } else {
                    Resources.getGameScreen().prepareStage();
                }
                break;

            case 300:
                unloadMenuResources();
                break;

            case 301:
                unloadGameResources();
                break;

            case 302:
                unloadLevelResources();
                break;
            }
            // Runs after every step so freed resources can be collected before the next frame
            // loads more.
            System.gc();
        }catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Resets the game screen, picks the bonus level from the shop state, starts music track 2 and
     * clears all input locks.
     */
    private void openGameScene(GameScreen gamescreen) {
        gamescreen.resetState(true);
        // Item 1 reports state 2 only when bought and flagged for the current slot, see
        // getItemState.
        if(getItemState(1) == 2)
            Unit.bonusLevel = 2;
        else
            Unit.bonusLevel = 1;
        Selector.play(2, 0, -1);
        unlockInput(true);
    }

    /**
     * Loading runs one step per frame. Steps from stageSequences run while stepCounter is in
     * [stepOffset, stepOffset + length). Frames before stepOffset and after the last step are
     * padding, so the loading screen stays visible. Example: stage 0 with steps 1 has stepTotal 6
     * and stepOffset 0. Frames 0-3 run steps, frame 4 is idle, frame 5 only counts, and frame 6
     * switches to nextState.
     */
    private void updateStageScene(Graphics g) {
        drawStage(g);
        if(stepCounter < stepTotal-1) {
            if(stepCounter >= stepOffset && (stepCounter - stepOffset) < stageSequences[stageType].length)
                runStageStep(stageSequences[stageType][stepCounter - stepOffset]);
            stepCounter++;
        } else if(stepCounter == stepTotal-1) {
            stepCounter++;
        } else if(stepCounter == stepTotal) {
            // Swaps tip pack 21 for pack 3 and releases the tip sprite before changing state.
            Resources.freePack(21);
            Resources.loadPack(3);
            if(spriteId != -1)
                Resources.releaseAnimation(spriteId);
            Engine.setState(nextState, 0);
        }
    }

    /**
     * Phases 2 to 19 show the logo centred (anchor 3); phase 20 shows the sound question with
     * captions 6 and 7; phases 1 and 21 leave the screen black.
     */
    private void drawLogoScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if(logoStage > 1 && logoStage < 20) {
            g.drawImage(logoImage, 120, 160, 3);
            return;
        }
        if(logoStage == 20) {
            g.setColor(0xffffff);
            Engine.drawWrappedText(g, Resources.getText(0, 38), 200, 20, 130, 18, 20);
            drawButtonLabels(g, 6, 7);
        }
    }

    /**
     * Advances one phase per frame. At phase 20, keys 0 and 1 turn sound on and key 2 turns it
     * off; the resulting volume is stored in record store 0 before phase 21 starts loading kind 0
     * toward the menu intro.
     */
    private void updateLogoScreen() {
        if(logoStage == 1)
            try {
                logoImage = Image.createImage("/logo.png");
            }catch(IOException ioexception) {
                ioexception.printStackTrace();
            }
        if(logoStage > 0 && logoStage < 20)
            logoStage++;
        if(logoStage == 20 && (isKeyPressed(0) || isKeyPressed(1) || isKeyPressed(2))) {
            soundOn = !isKeyPressed(2);
            if(soundOn) {
                // Sound on with a stored volume of 0 would stay silent, so volume 3 is set.
                if(Selector.getVolume() == 0)
                    Selector.setVolume(3);
            } else {
                Selector.setVolume(0);
            }
            RecordStore.setValue(0, 0, Selector.getVolume());
            Selector.setEnabled(soundOn);
            logoStage++;
        }
        // Drops the logo image and runs loading kind 0, which ends in state 19.
        if(logoStage == 21) {
            logoImage = null;
            enterStage(0, 1, 19);
            Engine.setState(2, 0);
        }
    }

    private void drawAndUpdateLogo(Graphics g) {
        drawLogoScreen(g);
        updateLogoScreen();
    }

    private void drawMenuBackground(Graphics g) {
        menuBackground.draw(g);
    }

    /**
     * Draws the menu art, the label of the current entry once the sub-menu has left action 0, the
     * exit question when confirmMode is set, and debug notes.
     */
    private void drawMenuScreen(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 320);
        drawMenuBackground(g);
        subMenu.draw(g);
        if(subMenu.action != 0) {
            // menuLabelRows turns the menu position into a row of the 19-pixel label strip;
            // position 1 uses row 3, at y 57.
            int labelRow = menuLabelRows[MenuList.getIndex()];
            Engine.drawRegion(g, Resources.getImage(226), 0, labelRow * 19, 87, 19, 0, 123, 284, 0);
        }
        if(confirmMode) {
            g.drawImage(Resources.getImage(248), 120, 132, 3);
            g.setColor(15840097);
            g.drawString(Resources.getText(0, 62), 120, 122, 17);
            Engine.drawRegion(g, Resources.getImage(261), 0, 91, 28, 13, 0, 210, 305, 0);
            Engine.drawRegion(g, Resources.getImage(261), 0, 26, 28, 13, 0, 2, 305, 0);
            GameScreen.drawNode(g, Resources.controls[51], 84, 156);
        }
        g.setColor(0);
        if(DebugFlags.unlockAllEnabled())
            g.drawString("All level unlocked.", 5, 10, 0);
        if(DebugFlags.unlockAllEnabled()) {
            g.drawString("Press 0 to enter cheat menu when play game.", 5, 20, 0);
            g.drawString((new StringBuffer()).append("SMSMode: ").append(smsModeNames[smsModeIndex]).append(" (# to change)").toString(), 5, 30, 0);
        }
        if(DebugFlags.unlockAllEnabled())
            g.drawString("Load Game Save From r0", 5, 40, 0);
    }

    /**
     * Asks the MIDlet to destroy itself unconditionally; a refusal is only printed.
     */
    private static void quitGame() {
        try {
            midlet.destroyApp(true);
        }catch(MIDletStateChangeException midletstatechangeexception) {
            System.out.println("Error when try to quit the game!");
            midletstatechangeexception.printStackTrace();
        }
    }

    /**
     * Requests the url from the platform and then quits, whether or not the request succeeded.
     */
    private void openPlatformUrl(String url) {
        try {
            midlet.platformRequest(url);
        }catch(ConnectionNotFoundException connectionnotfoundexception) {
            connectionnotfoundexception.printStackTrace();
        }
        quitGame();
    }

    /**
     * Substate 0 builds the menu and moves to 1, which reads keys each frame; substate 4, set by
     * showNotify, goes straight back to 1.
     */
    private void updateMenuScreen() {
        switch(Engine.getSubState()) {
        case 0:
            MenuList.init(0, MenuList.entries[0], 0, 5);
            // Avoids restarting music that updateMenuIntro has just started.
            if(!menuMusicStarted)
                Selector.play(1, 0, -1);
            if(!moreGameEnabled)
                MenuList.removeEntry(4);
            // Cleared so the next visit to substate 0 plays the music again unless the intro has
            // just started it.
            menuMusicStarted = false;
            resetButtonStates();
            menuBackground.setAction(1);
            subMenu.setAction(0, 1);
            Engine.setSubState(1);
            break;

        case 1:
            int k = getPressedKey();
            if(k != -1 && DebugFlags.saveImportEnabled()) {
                // Debug import: stores 1 and 2 are opened so getRecords covers them, each record
                // is filled in order from the /r0 resource, then all three stores are saved and
                // the slot stores closed.
                RecordStore.open(1, true);
                RecordStore.open(2, true);
                try {
                    // Debug build: import a bundled save image
                    DataInputStream datainputstream = new DataInputStream("".getClass().getResourceAsStream("/r0"));
                    byte abyte0[][] = RecordStore.getRecords();
                    try {
                        for(int k1 = 0; k1 < abyte0.length; k1++)
                            datainputstream.readFully(abyte0[k1]);
                    } finally {
                        datainputstream.close();
                    }
                }catch(IOException ioexception) {
                    ioexception.printStackTrace();
                }
                RecordStore.save(0, true);
                RecordStore.save(1, true);
                RecordStore.save(2, true);
                RecordStore.close(1);
                RecordStore.close(2);
            }
            // Debug: key 12 cycles the SMS test mode through the four modes.
            if(DebugFlags.unlockAllEnabled() && isKeyPressed(12)) {
                smsModeIndex = (smsModeIndex + 1) % 4;
                SmsManager.setTestMode(smsModeIndex);
            }
            subMenu.update();
            // Once a one-shot sub-menu action ends, it falls back to action 1.
            if(subMenu.action != 1 && !subMenu.playing)
                subMenu.setAction(1);
            if(confirmMode) {
                // Pointer rows: y 156 to 180 picks answer 0 and 180 to 204 picks answer 1, both
                // between x 84 and 154; the highlight moves 24 pixels per answer.
                if(pointerX > 84 && pointerX < 154 && pointerY > 156 && pointerY < 180) {
                    confirmChoice = 0;
                    selectedItems[keyIndex] = confirmChoice;
                }
                if(pointerX > 84 && pointerX < 154 && pointerY > 180 && pointerY < 204) {
                    confirmChoice = 1;
                    selectedItems[keyIndex] = confirmChoice;
                }
                Resources.controls[52].setPosition(0, confirmChoice * 24);
                // Up or down toggles the answer between 0 and 1.
                if(isKeyPressed(3) || isKeyPressed(4)) {
                    confirmChoice = 1 - confirmChoice;
                    Resources.controls[52].setPosition(0, confirmChoice * 24);
                }
            } else
            if(isKeyPressed(5) || isKeyPressed(6)) {
                // Left plays sub-menu action 3 and right action 2 as the list moves.
                MenuList.move(isKeyPressed(5), isKeyPressed(6), true);
                if(isKeyPressed(5))
                    subMenu.setAction(3, 1);
                else
                    subMenu.setAction(2, 1);
            }
            // Confirm keys act on the entry id: 26 opens the save screen, 29 settings, 27 the
            // more-games url, 31 the credits from the top and 30 the level texts.
            if(isKeyPressed(0) || isKeyPressed(1))
                switch(MenuList.getEntryId(MenuList.getIndex())) {
                case 26:
                    Engine.setState(20, 0);
                    break;

                case 29:
                    Engine.setState(21, 0);
                    break;

                case 27:
                    openPlatformUrl(moreGameUrl);
                    break;

                // The first confirm opens the exit question on choice 1. The second
                // confirm acts on it: choice 0 leads to the more-games screen when enabled or
                // quits, and any other choice just closes it.
                case 32:
                    if(confirmMode) {
                        if(confirmChoice == 0)
                            if(moreGameEnabled)
                                Engine.setState(22, 0);
                            else
                                quitGame();
                        confirmMode = false;
                    } else {
                        // Shows controls 53 to 56 for the two answers; updateSaveSlots builds the
                        // delete question the same way.
                        Control controls[] = Resources.controls;
                        confirmMode = true;
                        confirmChoice = 1;
                        controls[52].setPosition(0, confirmChoice * 24);
                        for(int l1 = 0; l1 < 2; l1++) {
                            controls[53 + l1 * 2].setVisible(true);
                            controls[54 + l1 * 2].setVisible(true);
                            controls[54 + l1 * 2].setFrame(new short[] {
                                14, 0, (short)((13 + l1) * 16), 54, 16
                            });
                        }

                    }
                    break;

                case 31:
                    creditsY = 50;
                    idleTicks = 0;
                    Engine.setState(7, 0);
                    break;

                case 30:
                    Engine.setState(8, 0);
                    break;
                }
            // Back on the exit entry reloads the menu screen and closes the question.
            if(isKeyPressed(2) && MenuList.getEntryId(MenuList.getIndex()) == 32) {
                Engine.setState(4, 0);
                confirmMode = false;
            }
            break;

        case 2:
            break;

        case 3:
            break;

        case 4:
            Engine.setSubState(1);
            break;
        }
    }

    private void updateAndDrawMenu(Graphics g) {
        updateMenuScreen();
        drawMenuScreen(g);
    }

    /**
     * Substate 1 hands the mapped input code, 0 with no key, and the pointer position to the game
     * screen every frame. Substate 4 is the pause set by showNotify; key 2 restores the input flag
     * saved there and resumes music.
     */
    private void updateGameScreen() {
        switch(Engine.getSubState()) {
        case 0:
            Engine.setSubState(1);
            break;

        case 1:
            int inputCode = getInputCode();
            Resources.getGameScreen().handleInput(inputCode, pointerX, pointerY);
            break;

        case 4:
            if(isKeyPressed(2)) {
                inputEnabled = inputEnabledPrev;
                Engine.setSubState(1);
                Selector.resume();
            }
            break;
        }
    }

    /**
     * Substate 4 draws the pause text with caption 34 in the bottom-right corner (anchor 40); any
     * other substate draws the game screen.
     */
    private static void drawPlayingScreen(Graphics g) {
        int subState = Engine.getSubState();
        if(subState == 4) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xffffff);
            Engine.drawWrappedText(g, Resources.getText(0, 69), 200, 120, 160, 18, 17);
            g.drawString(Resources.getText(0, 34), 236, 316, 40);
        } else {
            g.setClip(0, 0, 240, 320);
            Resources.getGameScreen().draw(g);
        }
    }

    private void drawGameScreen(Graphics g) {
        updateGameScreen();
        drawPlayingScreen(g);
    }

    /**
     * Waits 20 frames, then scrolls 2 pixels per frame only when the text is taller than 216. When
     * its bottom rises above y 50 it restarts at 50 with a new wait; a text 300 pixels tall
     * restarts after 151 scrolled frames.
     */
    private void updateCreditsScroll() {
        if(idleTicks < 20) {
            idleTicks++;
        } else
        if(creditsHeight > 216) {
            creditsY -= 2;
            if(creditsY + creditsHeight < 50) {
                creditsY = 50;
                idleTicks = 0;
            }
        }
        if(isKeyPressed(2))
            Engine.setState(4, 0);
    }

    private void drawCreditsBackground(Graphics g) {
        fontHeight = font.getHeight();
        g.setClip(0, 0, 240, 320);
        g.setColor(7021604);
        g.fillRect(0, 0, 240, 320);
        g.setColor(15840097);
        g.fillRect(0, 0, 240, 2);
        g.fillRect(0, 318, 240, 2);
        g.fillRect(0, 0, 2, 320);
        g.fillRect(238, 0, 2, 320);
        // The body is clipped to y 50 to 270 so scrolled text stays inside the border.
        g.setClip(0, 50, 240, 220);
        // creditsY is passed as the text's y. The returned height is used by
        // updateCreditsScroll.
        creditsHeight = Engine.drawWrappedText(g, Resources.getText(0, 35), 200, 20, creditsY, fontHeight, 20);
        g.setClip(0, 50, 240, 320);
    }

    private void drawCreditsScreen(Graphics g) {
        drawCreditsBackground(g);
        updateCreditsScroll();
        // This 28 by 13 region of image 261 is drawn at the bottom right on the screens that key 2
        // leaves.
        Engine.drawRegion(g, Resources.getImage(261), 0, 91, 28, 13, 0, 210, 305, 0);
    }

    private void drawLevelTextScreen(Graphics g) {
        drawLevelText(g);
        updateLevelText();
        Engine.drawRegion(g, Resources.getImage(261), 0, 91, 28, 13, 0, 210, 305, 0);
    }

    /**
     * Input runs before drawing, so a changed option shows in the same frame.
     */
    private void drawSettingsScreen(Graphics g) {
        updateSettingsInput();
        drawMenuBackground(g);
        GameScreen.drawOptions(g);
        Engine.drawRegion(g, Resources.getImage(261), 0, 91, 28, 13, 0, 210, 305, 0);
    }

    /**
     * Up and down pick one of three rows, clamped to 0..2. Left or right toggles music on row 0,
     * steps the volume on row 1 and replays menu music when sound is enabled, and toggles sound
     * effects on row 2. Key 0 or 2 returns to the menu.
     */
    private void updateSettingsInput() {
        if(isKeyPressed(3)) {
            GameScreen.listIndex--;
            if(GameScreen.listIndex < 0)
                GameScreen.listIndex = 0;
        }
        if(isKeyPressed(4)) {
            GameScreen.listIndex++;
            if(GameScreen.listIndex > 2)
                GameScreen.listIndex = 2;
        }
        if(isKeyPressed(5) || isKeyPressed(6)) {
            if(GameScreen.listIndex == 0)
                GameScreen.musicEnabled = !GameScreen.musicEnabled;
            if(GameScreen.listIndex == 1) {
                if(isKeyPressed(5))
                    Selector.volumeDown();
                else
                    Selector.volumeUp();
                if(Selector.enabled)
                    Selector.play(1, 0, -1);
            }
            if(GameScreen.listIndex == 2)
                GameScreen.soundEnabled = !GameScreen.soundEnabled;
        }
        if(isKeyPressed(0) || isKeyPressed(2))
            Engine.setState(4, 0);
    }

    /**
     * Substate 0 loads text pack 24 and falls into case 4 to reach substate 1. Left and right page
     * through levels with wrap and reset the scroll; key 2 frees the pack and returns to the menu.
     */
    private void updateLevelText() {
        switch(Engine.getSubState()) {
        case 0:
            Resources.loadPack(24);

        case 4:
            Engine.setSubState(1);
            break;

        case 1:
            if(isKeyPressed(2)) {
                Resources.freePack(24);
                Engine.setState(4, 0);
            }
            if(isKeyPressed(6)) {
                levelIndex++;
                if(levelIndex == levelMax + 1)
                    levelIndex = 0;
                scrollY = 75;
                scrolledPages = 0;
            }
            if(isKeyPressed(5)) {
                levelIndex--;
                if(levelIndex == -1)
                    levelIndex = levelMax;
                scrollY = 75;
                scrolledPages = 0;
            }
            // scrolledPages counts pages scrolled, each scrollPageHeight (216) pixels. Down is
            // allowed while the text still runs past the box.
            if(isKeyPressed(3) && scrolledPages > 0) {
                scrollY = scrollY + scrollPageHeight;
                scrolledPages = scrolledPages - 1;
            }
            if(isKeyPressed(4) && scrollEnd - scrollPageHeight > 75) {
                scrollY = scrollY - scrollPageHeight;
                scrolledPages = scrolledPages + 1;
            }
            break;

        case 2:
            break;

        case 3:
            break;
        }
    }

    private static void resetButtonStates() {
        upArrow.setAction(0);
        downArrow.setAction(1);
        leftArrow.setAction(2);
        rightArrow.setAction(3);
        confirmButton.setAction(0);
    }

    /**
     * Reads the title id and body count for levelIndex, then draws each body text below the
     * previous one from scrollY, clipped to the 216-pixel box from y 75.
     */
    private void drawLevelText(Graphics g) {
        levelTextStart = levelTextTable[levelIndex][0];
        levelTextCount = levelTextTable[levelIndex][1];
        int y = scrollY;
        // Returns in substate 0 because drawLevelTextScreen draws before updateLevelText has
        // loaded pack 24.
        if(Engine.getSubState() == 0)
            return;
        scrollPageHeight = 216;
        g.setClip(0, 0, 240, 320);
        g.setColor(7021604);
        g.fillRect(0, 0, 240, 320);
        g.setColor(15840097);
        g.fillRect(0, 0, 240, 2);
        g.fillRect(0, 318, 240, 2);
        g.fillRect(0, 0, 2, 320);
        g.fillRect(238, 0, 2, 320);
        g.setClip(20, 75, 200, scrollPageHeight);
        for(int k = levelTextStart + 1; k < levelTextStart + 1 + levelTextCount; k++)
            y += Engine.drawWrappedText(g, Resources.getText(24, k), 200, 20, y, 18, 20);

        // scrollEnd minus scrollPageHeight above 75 means text still lies below the box bottom at
        // 291. With scrollEnd 400, one page down moves it to 184, which stops further paging.
        scrollEnd = y;
        g.setClip(0, 0, 240, 320);
        g.drawString(Resources.getText(24, levelTextTable[levelIndex][0]), 120, 25, 17);
        levelTextLength = Resources.getText(24, levelTextTable[levelIndex][0]).length();
        g.setColor(7021604);
        if(scrolledPages > 0)
            drawSprite(g, upArrow, 110, 53, true);
        if(scrollEnd - scrollPageHeight > 75)
            drawSprite(g, downArrow, 110, 295, true);
        // Each title character is taken as 9 pixels wide: a 4-character title puts the left arrow
        // at x 49 and the right one at 171.
        drawSprite(g, leftArrow, (120 - levelTextLength * 9) - 20 - 15, 24, true);
        drawSprite(g, rightArrow, 120 + levelTextLength * 9 + 15, 24, true);
    }

    /**
     * Like updateSplashState, substates 0 and 4 move to 1 and the rest hold.
     */
    private static void updateSaveSelect() {
        switch(Engine.getSubState()) {
        case 0:
            Engine.setSubState(1);
            break;

        case 1:
            break;

        case 2:
            break;

        case 3:
            break;

        case 4:
            Engine.setSubState(1);
            break;
        }
    }

    private void updateResultScreen(Graphics g) {
        updateSaveSelect();
    }

    /**
     * Nothing is drawn in substate 0, before updateMenuIntro has started the intro animation.
     */
    private void drawMenuIntro(Graphics g) {
        if(Engine.getSubState() == 0)
            return;
        drawMenuBackground(g);
    }

    /**
     * Case 0 falls through to case 4 to reach substate 1. menuMusicStarted tells the menu screen
     * the menu music is already playing.
     */
    private void updateMenuIntro() {
        switch(Engine.getSubState()) {
        case 0:
            menuBackground.setAction(0, 1);
            Selector.play(1, 0, -1);
            menuMusicStarted = true;

        case 4:
            Engine.setSubState(1);
            break;

        case 1:
            menuBackground.update();
            if(!menuBackground.playing || isKeyPressed(0) || isKeyPressed(1))
                Engine.setState(4, 0);
            break;

        case 2:
            break;

        case 3:
            break;
        }
    }

    private void drawAndUpdateMenuIntro(Graphics g) {
        drawMenuIntro(g);
        updateMenuIntro();
    }

    /**
     * Debug unit editor in state 9, updated and drawn in one pass. Rows 0 and 1 are fixed; the
     * rest show in pages of six.
     */
    private void drawStatsScreen(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, 240, 200);
        // The selected row is cyan, red while being edited; other rows are black.
        g.setColor(statCursor != 0 ? 0 : editing ? 0xff0000 : 65535);
        g.drawString((new StringBuffer()).append(statLabels[0]).append("  ").append(statValues[0]).toString(), 10, 10, 0);
        g.setColor(statCursor != 1 ? 0 : editing ? 0xff0000 : 65535);
        g.drawString((new StringBuffer()).append(statLabels[1]).append("  ").append(statValues[1]).toString(), 10, 30, 0);
        if(statValues[1] != 0 && GameScreen.units[statValues[1]] != null)
            g.drawString((new String[] {"R", "F", "E"})[GameScreen.units[statValues[1]].faction], 0, 30, 0);
        g.setColor(255);
        g.drawLine(0, 50, 240, 50);
        // Page start for rows from 2: cursor 9 gives (7 / 6) * 6 + 2 = 8, showing rows 8 to 12.
        // Cursor 0 or 1 divides toward zero and gives row 2.
        int firstRow = (statCursor - 2) / 6 * 6;
        firstRow += 2;
        for(int k = 0; k < 6; k++)
            if(firstRow + k < statLabels.length) {
                g.setColor(statCursor != firstRow + k ? 0 : editing ? 0xff0000 : 65535);
                g.drawString((new StringBuffer()).append(statLabels[firstRow + k]).append("  ").append(statValues[firstRow + k]).toString(), 10, 52 + k * 20, 0);
            }

        boolean unitChanged = false;
        // Row 1 holds a unit index and 0 is taken as none, so it is forced to 1 and the other rows
        // are refreshed.
        if(statValues[1] == 0) {
            statValues[1] = 1;
            unitChanged = true;
        }
        if(isKeyPressed(3)) {
            if(!editing) {
                statCursor = (statCursor - 1 + statLabels.length) % statLabels.length;
            } else {
                // Wraps within the edit window: editMin 1, editRange 99 and step 10 turn 95 into 1
                // + (95 - 1 + 10 + 99) % 99 = 6. Adding editRange keeps the dividend positive
                // while the value lies in the window and the step is at most editRange.
                statValues[statCursor] = editMin + (statValues[statCursor] - editMin - editStep + editRange) % editRange;
                unitChanged = statCursor == 1;
            }
        } else
        if(isKeyPressed(4)) {
            if(!editing) {
                statCursor = (statCursor + 1 + statLabels.length) % statLabels.length;
            } else {
                statValues[statCursor] = editMin + (statValues[statCursor] - editMin + editStep + editRange) % editRange;
                unitChanged = statCursor == 1;
            }
        }
        // Left and right step the edited value by 1 with the same wrap.
        if(isKeyPressed(5)) {
            if(editing) {
                statValues[statCursor] = editMin + (statValues[statCursor] - editMin - 1 + editRange) % editRange;
                unitChanged = statCursor == 1;
            }
        } else
        if(isKeyPressed(6)) {
            if(editing) {
                statValues[statCursor] = editMin + (statValues[statCursor] - editMin + 1 + editRange) % editRange;
                unitChanged = statCursor == 1;
            }
        } else
        if(isKeyPressed(0)) {
            // Key 0 toggles editing for the row. Each case reads editing before the toggle at the
            // end: false sets up the window and loads the current value, true writes the value
            // back.
            if(!editing && statValues[1] == 0)
                statValues[1] = 1;
            switch(statCursor) {
            // Row 0 sets editing so the toggle below clears it, then returns to the game in
            // substate 1.
            case 0:
                editing = true;
                statValues[1] = 0;
                Engine.setState(3, 1);
                break;

            case 1:
                if(editing) {
                    editSlot = statValues[statCursor];
                    if(GameScreen.units[editSlot] == null)
                        editSlot = 1;
                } else {
                    unitChanged = true;
                    editMin = 1;
                    editStep = 1;
                    // Unit indexes run from 1 to levelTotal - 1; an empty unit slot falls back to
                    // 1 on commit.
                    editRange = GameScreen.levelTotal - 1;
                    statValues[statCursor] = editMin;
                }
                break;

            case 2:
                if(editing) {
                    Unit unit = GameScreen.units[editSlot];
                    unit.hp = (byte)statValues[2];
                } else {
                    Unit unit = GameScreen.units[editSlot];
                    editMin = 1;
                    editStep = 5;
                    editRange = unit.maxHp;
                    statValues[statCursor] = unit.hp;
                }
                break;

            case 3:
                if(editing) {
                    Unit unit = GameScreen.units[editSlot];
                    unit.exp = (byte)statValues[3];
                } else {
                    Unit unit = GameScreen.units[editSlot];
                    editMin = 1;
                    editStep = 10;
                    editRange = 99;
                    statValues[statCursor] = unit.exp;
                }
                break;

            // Equipment ids range from -1 to the table length - 1.
            case 4:
                if(editing) {
                    Unit unit = GameScreen.units[editSlot];
                    unit.arm = (byte)statValues[statCursor];
                } else {
                    Unit unit = GameScreen.units[editSlot];
                    editMin = -1;
                    editStep = 5;
                    editRange = Unit.equipTable.length + 1;
                    statValues[statCursor] = unit.arm;
                }
                break;

            case 5:
                if(editing) {
                    Unit unit = GameScreen.units[editSlot];
                    unit.armCount = (byte)statValues[statCursor];
                } else {
                    Unit unit = GameScreen.units[editSlot];
                    editMin = 0;
                    editStep = 5;
                    editRange = 100;
                    statValues[statCursor] = unit.armCount;
                }
                break;

            case 6:
                if(editing) {
                    Unit unit = GameScreen.units[editSlot];
                    unit.aiStrategy = statValues[statCursor];
                } else {
                    Unit unit = GameScreen.units[editSlot];
                    editMin = 0;
                    editStep = 1;
                    editRange = 4;
                    statValues[statCursor] = unit.aiStrategy;
                }
                break;

            // Committing sets the unit to state 5, shown here as 1, and makes it the current unit
            // when sectionIndex is 0; a unit already in state 5 is left as it is.
            case 7:
                if(editing) {
                    Unit unit = GameScreen.units[editSlot];
                    if(unit.state != 5) {
                        if(Resources.getGameScreen().sectionIndex == 0)
                            Resources.getGameScreen().current = unit;
                        unit.setState(5);
                        statValues[statCursor] = 1;
                    }
                } else {
                    Unit unit = GameScreen.units[editSlot];
                    statValues[statCursor] = unit.state != 5 ? 0 : 1;
                }
                break;

            case 8:
                if(editing) {
                    Unit unit = GameScreen.units[editSlot];
                    unit.upgrade();
                    statValues[statCursor] = unit.level;
                } else {
                    Unit unit = GameScreen.units[editSlot];
                    statValues[statCursor] = unit.level;
                }
                break;

            // Rows 9 to 11 address a bag slot: committing row 9 below 100 loads that slot's item
            // and count into rows 10 and 11, and committing either of those writes it back to the
            // slot named in row 9. Opening them keeps the value already shown.
            case 9:
                if(editing) {
                    int slot;
                    if((slot = statValues[statCursor]) < 100) {
                        statValues[statCursor + 1] = Unit.bagItems[slot];
                        statValues[statCursor + 2] = Unit.bagCounts[slot];
                    }
                    break;
                }
                editMin = 0;
                editStep = 10;
                editRange = 100;
                break;

            case 10:
                int itemSlot;
                if(editing) {
                    if((itemSlot = statValues[statCursor - 1]) < 100)
                        Unit.bagItems[itemSlot] = (byte)statValues[statCursor];
                    break;
                }
                editMin = 0;
                editStep = 5;
                editRange = Unit.equipTable.length;
                break;

            case 11:
                int countSlot;
                if(editing) {
                    if((countSlot = statValues[statCursor - 2]) < 100)
                        Unit.bagCounts[countSlot] = (byte)statValues[statCursor];
                    break;
                }
                editMin = 0;
                editStep = 5;
                editRange = Unit.equipTable.length;
                break;

            // Committing adds 100000 money; both branches then show the current money.
            case 12:
                if(editing)
                    Unit.addMoney(100000);
                statValues[statCursor] = Unit.money;
                break;
            }
            editing = !editing;
        }
        // Reloads rows 2 to 8 from the selected unit; with no unit at that index they keep their
        // old values.
        if(unitChanged) {
            editSlot = statValues[1];
            Unit unit;
            if((unit = GameScreen.units[editSlot]) != null) {
                statValues[2] = unit.hp;
                statValues[3] = unit.exp;
                statValues[4] = unit.arm;
                statValues[5] = unit.armCount;
                statValues[6] = unit.aiStrategy;
                statValues[7] = unit.state != 5 ? 0 : 1;
                statValues[8] = unit.level;
            }
        }
    }

    /**
     * Width of value drawn with digit set id: the digit cell width from DigitMetrics times the
     * digit count. Zero counts as one digit, 345 as three.
     */
    public static int measureDigits(int id, int value) {
        int width = 0;
        do
            width += DigitMetrics.sizes[id * 2];
        while((value /= 10) != 0);
        return width;
    }

    /**
     * Digit strip image for kinds 0 to 2; any other kind gives null.
     */
    private static Image getIconImage(int kind) {
        Image image = null;
        if(kind == 0)
            image = Resources.getImage(24);
        else
        if(kind == 1)
            image = Resources.getImage(28);
        else
        if(kind == 2)
            image = Resources.getImage(250);
        return image;
    }

    /**
     * Strips hold digits 0 to 9 in cells of the kind's width and height; this draws cell 10 and
     * drawIconRight draws cell 11.
     */
    public static void drawIcon(Graphics g, int kind, int x, int y) {
        Engine.drawRegion(g, getIconImage(kind), 10 * DigitMetrics.sizes[kind * 2], 0, DigitMetrics.sizes[kind * 2], DigitMetrics.sizes[kind * 2 + 1], 0, x, y, 0);
    }

    public static void drawIconRight(Graphics g, int kind, int x, int y) {
        Engine.drawRegion(g, getIconImage(kind), 11 * DigitMetrics.sizes[kind * 2], 0, DigitMetrics.sizes[kind * 2], DigitMetrics.sizes[kind * 2 + 1], 0, x, y, 0);
    }

    /**
     * A single digit moves one cell right so it lines up with two-digit numbers; larger values
     * show only their last two digits. With cell width 8, 7 is drawn at x + 8 and 123 as 23 at x.
     */
    public static void drawNumber(Graphics g, int kind, int value, int x, int y) {
        if(value / 10 == 0)
            drawNumberAligned(g, kind, value, x + DigitMetrics.sizes[kind * 2], y);
        else
            drawNumberAligned(g, kind, value % 100, x, y);
    }

    /**
     * Draws from the rightmost digit leftward, starting one cell right of x per extra digit. With
     * cell width 8, 345 puts 5 at x + 16, 4 at x + 8 and 3 at x.
     */
    public static void drawNumberAligned(Graphics g, int kind, int value, int x, int y) {
        Image image = getIconImage(kind);
        int val = value;
        int digitX = x + (measureDigits(kind, value) - DigitMetrics.sizes[kind * 2]);
        do {
            Engine.drawRegion(g, image, (val % 10) * DigitMetrics.sizes[kind * 2], 0, DigitMetrics.sizes[kind * 2], DigitMetrics.sizes[kind * 2 + 1], 0, digitX, y, 0);
            digitX -= DigitMetrics.sizes[kind * 2];
        } while((val /= 10) > 0);
    }

    /**
     * One frame: key states advance exactly once before any screen reads them, the clip is reset
     * because screens narrow it, then the state's routine updates and draws into the back buffer,
     * which is copied to the display top-left.
     */
    public final void paint(Graphics g) {
        Graphics graphics = backGraphics;
        graphics.setFont(font);
        frameCounter++;
        updateKeyStates();
        graphics.setClip(0, 0, 240, 320);
        if(showLoading) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(0);
            Engine.drawWrappedText(graphics, Resources.getText(0, 79), 200, 120, 120, 18, 17);
        } else {
            int screenState = Engine.getState();
            // States: 0 startup, 1 logo, 19 menu intro, 2 loading, 6 splash, 4 main menu, 18
            // result, 3 game, 21 settings, 7 credits, 8 level texts, 9 debug editor, 22 more
            // games, 20 save slots, 17 popup. Others draw nothing.
            switch(screenState) {
            case 0:
                startGame();
                break;

            case 1:
                drawAndUpdateLogo(graphics);
                break;

            case 19:
                drawAndUpdateMenuIntro(graphics);
                break;

            case 2:
                updateStageScene(graphics);
                break;

            case 6:
                updateSplashScreen(graphics);
                break;

            case 4:
                updateAndDrawMenu(graphics);
                break;

            case 18:
                updateResultScreen(graphics);
                break;

            case 3:
                drawGameScreen(graphics);
                break;

            case 21:
                drawSettingsScreen(graphics);
                break;

            case 7:
                drawCreditsScreen(graphics);
                break;

            case 8:
                drawLevelTextScreen(graphics);
                break;

            case 9:
                drawStatsScreen(graphics);
                break;

            case 22:
                drawMoreGameScreen(graphics);
                break;

            case 20:
                drawSaveScreen(graphics);
                break;

            case 17:
                drawPopupScreen(graphics);
                break;
            }
        }
        g.drawImage(backBuffer, 0, 0, 20);
    }

    /**
     * Substate 0 saves the input flag and forces input on so the popup can read keys even while
     * the game has locked them. On close the flag is restored and play resumes in substate 1,
     * unless a kind 2 stage toward the menu is set, as onMenuSelect does when item 0 is declined.
     */
    private void drawPopupScreen(Graphics g) {
        currentScreen.paint(g);
        if(Engine.getSubState() == 0) {
            inputEnabledPrev = inputEnabled;
            inputEnabled = true;
            Engine.setSubState(1);
        }
        currentScreen.handleKeys(isKeyPressed(1), isKeyPressed(2), isKeyPressed(3), isKeyPressed(4));
        if(currentScreen.isClosed()) {
            inputEnabled = inputEnabledPrev;
            if(nextState != 4 || stageType != 2)
                Engine.setState(3, 1);
            currentScreen = null;
        }
    }

    /**
     * Keys 0 and 1 open the more-games url and key 2 quits; both end the application.
     */
    private void drawMoreGameScreen(Graphics g) {
        g.setColor(7021604);
        g.fillRect(0, 0, 240, 320);
        g.setColor(15840097);
        g.fillRect(0, 0, 240, 2);
        g.fillRect(0, 318, 240, 2);
        g.fillRect(0, 0, 2, 320);
        g.fillRect(238, 0, 2, 320);
        Engine.drawWrappedText(g, moreGameUrlPrompt, 200, 20, 120, 18, 20);
        drawButtonLabels(g, 39, 40);
        if(isKeyPressed(0) || isKeyPressed(1))
            openPlatformUrl(moreGameUrl);
        else
        if(isKeyPressed(2))
            quitGame();
    }

    private void drawSaveScreen(Graphics g) {
        updateSaveSlots();
        drawSaveSlotGraphics(g);
    }

    /**
     * Shows both slot labels, the slot menu or delete question when open, the wait text while
     * loadingTimer runs, and otherwise the cursor on the chosen slot at y 140 or 194.
     */
    private void drawSaveSlotGraphics(Graphics g) {
        drawMenuBackground(g);
        Engine.drawRegion(g, Resources.getImage(261), 0, 91, 28, 13, 0, 210, 305, 0);
        Engine.drawRegion(g, Resources.getImage(261), 0, 26, 28, 13, 0, 2, 305, 0);
        GameScreen.drawNode(g, Resources.controls[77], 32, 56);
        g.setColor(15840097);
        g.drawString(Resources.getText(0, 46), 120, 80, 17);
        g.drawString(Resources.getText(0, 47), 120, 120, 17);
        g.drawString(GameScreen.labels[0], 120, 144, 17);
        g.drawString(Resources.getText(0, 48), 120, 174, 17);
        g.drawString(GameScreen.labels[1], 120, 198, 17);
        if(slotMenuOpen) {
            int k = 136;
            if(confirmMode)
                k = 156;
            GameScreen.drawNode(g, Resources.controls[51], 84, k);
            if(confirmMode) {
                g.drawImage(Resources.getImage(248), 120, 132, 3);
                g.setColor(15840097);
                g.drawString(Resources.getText(0, 65), 120, 122, 17);
            } else {
                g.setColor(15840097);
                g.drawString(Resources.getText(0, 50), 120, 138, 17);
                g.drawString(Resources.getText(0, 51), 120, 162, 17);
            }
        } else
        if(loadingTimer > 0) {
            g.drawImage(Resources.getImage(248), 120, 132, 3);
            g.setColor(15840097);
            g.drawString(Resources.getText(0, 79), 120, 122, 17);
        } else {
            slotCursor.x = 80;
            slotCursor.y = 140 + currentSlot * 54;
            slotCursor.draw(g);
        }
        if(loadingTimer == 0) {
            Engine.drawRegion(g, Resources.getImage(261), 0, 91, 28, 13, 0, 210, 305, 0);
            Engine.drawRegion(g, Resources.getImage(261), 0, 26, 28, 13, 0, 2, 305, 0);
        }
    }

    /**
     * Marks the slot empty in record store 0, with field 3 set to 0 and flag 18 cleared, and in
     * the slot's own store sets flags 0 to 14 of field 2, then saves that store. Callers save
     * store 0 themselves.
     */
    private static void initSaveSlot(int slot) {
        RecordStore.setByteAt(0, 3, slot, (byte)0);
        RecordStore.setFlagAt(0, 18, slot, false);
        int store = 1 + slot;
        RecordStore.open(store, true);
        for(int k = 0; k < 15; k++)
            RecordStore.setFlagAt(store, 2, k, true);

        RecordStore.save(store, true);
    }

    /**
     * Substate 0 reads both slots, sets their labels and closes any menu, then falls through case
     * 4 to substate 1.
     */
    private void updateSaveSlots() {
        switch(Engine.getSubState()) {
        case 0:
            RecordStore.readBytes(0, 3, slotSaved, 0, 2);
            RecordStore.readBytes(0, 5, saveLevels, 0, 2);
            loadingTimer = 0;
            // Empty slots get text 49; saved ones get their level's stageTimes value in place of
            // XX.
            for(int l = 0; l < 2; l++)
                if(slotSaved[l] == 0)
                    GameScreen.labels[l] = Resources.getText(0, 49);
                else
                    GameScreen.replaceStringSlot(l, 0, 45, "XX", (new StringBuffer()).append("").append(GameScreen.stageTimes[saveLevels[l]][0]).toString());

            slotMenuOpen = false;
            confirmMode = false;
            currentSlot = 0;

        case 4:
            Engine.setSubState(1);
            break;

        case 1:
            Control controls[] = Resources.controls;
            // While loadingTimer runs, input is ignored.
            if(loadingTimer > 0) {
                loadingTimer++;
                if(loadingTimer == 2) {
                    initSaveSlot(currentSlot);
                    RecordStore.save(0, true);
                    slotSaved[currentSlot] = 0;
                } else
                if(loadingTimer == 3) {
                    GameScreen.labels[currentSlot] = Resources.getText(0, 49);
                    loadingTimer = 0;
                }
                break;
            }
            if(slotMenuOpen) {
                if(isKeyPressed(3) || isKeyPressed(4)) {
                    int choice;
                    // With the question open, up and down change confirmChoice and leave
                    // slotMenuChoice at 1, so the confirm branch below is reached again.
                    if(confirmMode) {
                        confirmChoice = 1 - confirmChoice;
                        choice = confirmChoice;
                    } else {
                        slotMenuChoice = 1 - slotMenuChoice;
                        choice = slotMenuChoice;
                    }
                    controls[52].setPosition(0, choice * 24);
                }
                // Choice 0 continues the saved game: the level comes from field 5 and loading kind
                // 1 leads into the game. Choice 1 first opens the delete question; a second
                // confirm deletes on answer 0 and closes the menu either way.
                if(isKeyPressed(0) || isKeyPressed(1))
                    if(slotMenuChoice == 0) {
                        levelNumber = RecordStore.getByteAt(0, 5, currentSlot);
                        enterStage(1, 2, 3);
                        Engine.setState(2, 0);
                    } else
                    if(confirmMode) {
                        if(confirmChoice == 0) {
                            initSaveSlot(currentSlot);
                            RecordStore.save(0, true);
                            slotSaved[currentSlot] = 0;
                            GameScreen.labels[currentSlot] = Resources.getText(0, 49);
                        }
                        slotMenuOpen = false;
                        confirmMode = false;
                    } else {
                        confirmMode = true;
                        confirmChoice = 1;
                        controls[52].setPosition(0, confirmChoice * 24);
                        for(int i1 = 0; i1 < 2; i1++) {
                            controls[53 + i1 * 2].setVisible(true);
                            controls[54 + i1 * 2].setVisible(true);
                            controls[54 + i1 * 2].setFrame(new short[] {
                                14, 0, (short)((13 + i1) * 16), 54, 16
                            });
                        }

                    }
                if(isKeyPressed(2)) {
                    slotMenuOpen = false;
                    confirmMode = false;
                }
            } else {
                slotCursor.update();
                // Up or down switches between the two slots.
                if(isKeyPressed(3) || isKeyPressed(4))
                    currentSlot = 1 - currentSlot;
                // An empty slot starts a new game with levelNumber 3. A saved slot opens the
                // continue/delete menu.
                if(isKeyPressed(0) || isKeyPressed(1))
                    if(slotSaved[currentSlot] == 0) {
                        levelNumber = 3;
                        enterStage(1, 2, 3);
                        Engine.setState(2, 0);
                    } else {
                        // Opens the slot menu on choice 0 with controls 53 and 55 shown and 54 and
                        // 56 hidden.
                        int j1 = 0;
                        controls[52].setPosition(0, 0);
                        for(j1 = 0; j1 < 2; j1++) {
                            controls[53 + j1 * 2].setVisible(true);
                            controls[54 + j1 * 2].setVisible(false);
                        }

                        slotMenuOpen = true;
                        slotMenuChoice = 0;
                    }
                if(isKeyPressed(2))
                    Engine.setState(4, 0);
            }
            break;

        case 2:
            break;

        case 3:
            break;
        }
    }

    /**
     * Called when the canvas leaves the screen: clears key state so no press survives the switch,
     * pauses music and, unless showScene cleared resumeOnShow, moves the current state to substate
     * 3.
     */
    public final void hideNotify() {
        hidden = true;
        clearKeyStates();
        Selector.pause();
        if(resumeOnShow)
            Engine.setSubState(3);
    }

    /**
     * resumeOnShow is cleared only by showScene, so returning from a popup skips the pause
     * substate. In the game state (3) input is turned on so the pause screen can read the key that
     * ends it, and the music stays paused until updateGameScreen resumes it. The flag is set
     * back to true afterwards.
     */
    public final void showNotify() {
        hidden = false;
        if(resumeOnShow) {
            Engine.setSubState(4);
            if(Engine.getState() == 3) {
                inputEnabledPrev = inputEnabled;
                inputEnabled = true;
            } else {
                Selector.resume();
            }
        } else {
            Selector.resume();
        }
        resumeOnShow = true;
    }

    /**
     * Loops for the thread's life: sleeps 100 ms, then asks for a repaint unless hidden, so paint
     * runs at most about ten times a second.
     */
    public final void run() {
        do {
            try {
                Thread.sleep(100L);
            }catch(InterruptedException interruptedexception) {
                interruptedexception.printStackTrace();
            }
            if(!hidden)
                repaint();
        } while(true);
    }

    /**
     * Maps the lowest-index pressed key to a game-screen command code; no key and keys 7 to 10
     * give 0.
     */
    public static int getInputCode() {
        int key = getPressedKey();
        int code = 0;
        switch(key) {
        case 0:
            code = 5;
            break;

        case 1:
            code = 10;
            break;

        case 2:
            code = 6;
            break;

        case 3:
            code = 1;
            break;

        case 4:
            code = 2;
            break;

        case 5:
            code = 3;
            break;

        case 6:
            code = 4;
            break;

        case 7:
        case 8:
        case 9:
        case 10:
            break;

        case 11:
            code = 7;
            break;

        case 12:
            code = 8;
            break;

        case 13:
            code = 9;
            break;
        }
        return code;
    }

    public static boolean isInputEnabled() {
        return inputEnabled;
    }

    /**
     * Locks nest: two lockInput calls need two unlockInput(false) calls before input returns,
     * while unlockInput(true) clears every lock at once. Unlocking does nothing while input is
     * already enabled.
     */
    public static void lockInput() {
        inputEnabled = false;
        inputLockDepth++;
    }

    public static void unlockInput(boolean force) {
        if(!inputEnabled) {
            if(inputLockDepth > 0)
                inputLockDepth--;
            if(force)
                inputLockDepth = 0;
            if(inputLockDepth == 0)
                inputEnabled = true;
        }
    }

    public static void setKeyHoldEnabled() {
        keyHoldEnabled = true;
    }

    public static void clearKeyHoldEnabled() {
        keyHoldEnabled = false;
    }

    /**
     * Scans from index 0, so with several keys pressed the lowest index wins.
     */
    private static int getPressedKey() {
        if(!inputEnabled && !GameScreen.scriptPending)
            return -1;
        for(int j = 0; j < keyHeldCounts.length; j++) {
            if(keyHeldCounts[j] > 0)
                return j;
        }

        return -1;
    }

    private static boolean isKeyPressed(int key) {
        if(!inputEnabled && !GameScreen.scriptPending)
            return false;
        return keyHeldCounts[key] > 0;
    }

    public static void clearKeyStates() {
        for(int j = 0; j < keyHeldCounts.length; j++) {
            keyHeldCounts[j] = 0;
            keyReleasedFlags[j] = false;
        }

    }

    /**
     * Without hold mode every count drops to 0 each frame, so a press is seen in one frame only.
     * With hold mode the count flips sign, so a held key reads pressed every other frame (1, -1, 1
     * ...) until released. A release flagged in the same frame as a press leaves 0.
     */
    private static void updateKeyStates() {
        for(int j = 0; j < 14; j++) {
            if(keyHoldEnabled)
                keyHeldCounts[j] = -keyHeldCounts[j];
            else
                keyHeldCounts[j] = 0;
            if(keyPressedFlags[j]) {
                keyHeldCounts[j] = 1;
                keyPressedFlags[j] = false;
            }
            if(keyReleasedFlags[j]) {
                keyHeldCounts[j] = 0;
                keyReleasedFlags[j] = false;
            }
        }

    }

    /**
     * Records the converted key as a flag; updateKeyStates picks it up in the next paint.
     */
    public final void keyPressed(int keyCode) {
        markKeyPressed(shuiHuMIDlet.minisoyoKeyConvert(keyCode));
    }

    /**
     * Negative codes are treated as positive. Logical indexes: 0 the 5 key, 3 the 2 key, 4 the 8
     * key, 5 the 4 key, 6 the 6 key, 7 to 10 the 1, 3, 7 and 9 keys, 11 star, 12 pound, 13 the 0
     * key, plus the other converted codes per case. Unknown codes are ignored.
     */
    private static void markKeyPressed(int keyCode) {
        if(keyCode < 0)
            keyCode = -keyCode;
        switch(keyCode) {
        default:
            break;

        case 5:
        case 53:
            keyPressedFlags[0] = true;
            break;

        case 6:
            keyPressedFlags[1] = true;
            break;

        case 7:
            keyPressedFlags[2] = true;
            break;

        case 2:
        case 56:
        case 98:
            keyPressedFlags[4] = true;
            break;

        case 1:
        case 50:
        case 116:
            keyPressedFlags[3] = true;
            break;

        case 4:
        case 54:
        case 104:
            keyPressedFlags[6] = true;
            break;

        case 3:
        case 52:
        case 102:
            keyPressedFlags[5] = true;
            break;

        case 49:
            keyPressedFlags[7] = true;
            break;

        case 51:
            keyPressedFlags[8] = true;
            break;

        case 55:
            keyPressedFlags[9] = true;
            break;

        case 57:
            keyPressedFlags[10] = true;
            break;

        case 42:
        case 117:
            keyPressedFlags[11] = true;
            break;

        case 35:
        case 106:
            keyPressedFlags[12] = true;
            break;

        case 48:
            keyPressedFlags[13] = true;
            break;
        }
    }

    /**
     * Converts the code but records nothing, so auto-repeat adds no extra presses.
     */
    public final void keyRepeated(int keyCode) {
        shuiHuMIDlet.minisoyoKeyConvert(keyCode);
    }

    public final void keyReleased(int keyCode) {
        markKeyReleased(shuiHuMIDlet.minisoyoKeyConvert(keyCode));
    }

    /**
     * Mirror of markKeyPressed with the same key indexes.
     */
    private static void markKeyReleased(int keyCode) {
        if(keyCode < 0)
            keyCode = -keyCode;
        switch(keyCode) {
        default:
            break;

        case 5:
        case 53:
            keyReleasedFlags[0] = true;
            break;

        case 6:
            keyReleasedFlags[1] = true;
            break;

        case 7:
            keyReleasedFlags[2] = true;
            break;

        case 2:
        case 56:
        case 98:
            keyReleasedFlags[4] = true;
            break;

        case 1:
        case 50:
        case 116:
            keyReleasedFlags[3] = true;
            break;

        case 4:
        case 54:
        case 104:
            keyReleasedFlags[6] = true;
            break;

        case 3:
        case 52:
        case 102:
            keyReleasedFlags[5] = true;
            break;

        case 49:
            keyReleasedFlags[7] = true;
            break;

        case 51:
            keyReleasedFlags[8] = true;
            break;

        case 55:
            keyReleasedFlags[9] = true;
            break;

        case 57:
            keyReleasedFlags[10] = true;
            break;

        case 42:
        case 117:
            keyReleasedFlags[11] = true;
            break;

        case 35:
        case 106:
            keyReleasedFlags[12] = true;
            break;

        case 48:
            keyReleasedFlags[13] = true;
            break;
        }
        // Any release also resets the key index, two keyHistory entries and the first selected
        // item.
        keyIndex = 0;
        keyHistory[1][1] = 0;
        keyHistory[0][0] = 0;
        selectedItems[0] = -1;
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    /**
     * Replaces every non-overlapping occurrence, scanning left to right. When target is absent,
     * text itself is returned.
     */
    public static String replaceText(String text, String target, String replacement) {
        // Example: replaceText("a{x}b{x}", "{x}", "1") gives "a1b1".
        String result = null;
        int index = 0;
        if((index = text.indexOf(target)) == -1) {
            result = text;
        } else {
            StringBuffer stringbuffer = new StringBuffer();
            int start = 0;
            do {
                stringbuffer.append(text.substring(start, index));
                stringbuffer.append(replacement);
                start = index + target.length();
            } while((index = text.indexOf(target, start)) != -1);
            stringbuffer.append(text.substring(start));
            result = stringbuffer.toString();
        }
        return result;
    }

    /**
     * Opens the SMS purchase popup for scene and switches to state 17. resumeOnShow is cleared
     * first so a hide and show while the popup is open skip the pause substate.
     */
    public static void showScene(int scene) {
        resumeOnShow = false;
        PopupScreen screen = new SmsPopupScreen(Display.getDisplay(midlet), shuiHuMIDlet.canvas, 240, 320, 6, 7, true, shuiHuMIDlet.smsSettings);
        screen.setFont(font);
        screen.show(scene);
        currentScreen = screen;
        Engine.setState(17, 0);
    }

    /**
     * Fills an item template: {value} with the item's price in column 0, {price} with the SMS
     * price and {sendtimes} with their integer quotient, so a value of 6 at price 2 reads 3.
     */
    private static String formatItemText(String text, int id) {
        String result = null;
        byte item[] = Resources.itemTable[id];
        result = replaceText(text, "{value}", (new StringBuffer()).append("").append(item[0]).toString());
        result = replaceText(result, "{price}", (new StringBuffer()).append("").append(Resources.smsPrice).toString());
        result = replaceText(result, "{sendtimes}", (new StringBuffer()).append("").append(item[0] / Resources.smsPrice).toString());
        return result;
    }

    /**
     * Adds a purchase to the stored count in field 7 of record store 0, capped at the largest
     * multiple of the item price up to 100: price 30 caps at 90, and an addition that would pass
     * the cap is dropped. A confirmed purchase then applies its effect; a declined item 0 returns
     * to the menu through loading kind 2, and a declined item 2 turns the boost off.
     */
    public final void onMenuSelect(int index, boolean confirmed, int amount) {
        if(amount > 0)
        {
            byte current = RecordStore.getByteAt(0, 7, index);
            byte next = (byte)(current + amount);
            byte unitStep;
            int cap;
            if((unitStep = Resources.itemTable[index][0]) > 0)
                cap = (100 / unitStep) * unitStep;
            else
                cap = 100;
            if(next <= cap)
                RecordStore.setByteAt(0, 7, index, next);
        }
        if(confirmed)
            switch(index)
            {
            // Item 0 grants 3000 money, saves store 0 and resets the battle into phase 3 with a
            // message and a pending key.
            case 0:
                Unit.addMoney(3000);
                RecordStore.save(0, true);
                GameScreen gs = Resources.getGameScreen();
                gs.resetBattle();
                gs.setPhase(3);
                gs.nextPhase = 4;
                Resources.controls[0].setVisible(false);
                gs.setCursor(84, 156);
                GameScreen.dialogOpen = false;
                gs.answerIndex = 0;
                gs.showMessage(Resources.getText(0, 74), 160);
                GameScreen.setPendingKeys(54, -1);
                gs.messageActive = true;
                break;

            // Flags the current slot so getItemState reports 2 for item 1, and applies the bonus
            // level at once; initSaveSlot clears the flag.
            case 1:
                RecordStore.setFlagAt(0, 18, currentSlot, true);
                Unit.bonusLevel = 2;
                break;

            case 2:
                Unit.setBoost(true);
                break;

            case 3:
                Unit.addMoney(8000);
                break;

            // Item 4 gives items 26 to 30 together; items 6 to 10 give one of them each.
            case 4:
                for(int i = 0; i < 5; i++)
                    Unit.addItem(26 + i);

                break;

            case 5:
                Unit.restoreAll();
                break;

            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                Unit.addItem(26 + (index - 6));
                break;
            }
        else
        if(index == 0) {
            shuiHuMIDlet.canvas.enterStage(2, 2, 4);
            Engine.setState(2, 0);
        } else
        if(index == 2)
            Unit.setBoost(false);
    }

    public final String getItemName(int index) {
        String name = null;
        byte textId;
        // A non-negative index names a text directly. A negative one names a template, read at the
        // negated index and filled by formatItemText. getItemDesc and getItemLabels follow
        // the same rule.
        if((textId = Resources.itemTable[index][4]) >= 0)
            name = Resources.itemTexts[textId];
        else
            name = formatItemText(Resources.itemTexts[-textId], index);
        return name;
    }

    /**
     * Stored count of the item from field 7 of record store 0.
     */
    public final int getItemCount(int index) {
        byte byte0 = RecordStore.getByteAt(0, 7, index);
        return byte0;
    }

    public final String getItemDesc(int index) {
        String desc = null;
        byte textId;
        if((textId = Resources.itemTable[index][3]) >= 0)
            desc = Resources.itemTexts[textId];
        else
            desc = formatItemText(Resources.itemTexts[-textId], index);
        return desc;
    }

    public final String[] getItemLabels(int index) {
        String labels[] = new String[2];
        byte textId;
        if((textId = Resources.itemTable[index][1]) >= 0)
            labels[0] = Resources.itemTexts[textId];
        else
            labels[0] = formatItemText(Resources.itemTexts[-textId], index);
        if((textId = Resources.itemTable[index][2]) >= 0)
            labels[1] = Resources.itemTexts[textId];
        else
            labels[1] = formatItemText(Resources.itemTexts[-textId], index);
        return labels;
    }

    /**
     * Item 0 gives 2 once its stored count reaches its price, else 0. Item 1 with enough count
     * gives 2 when the current slot's flag 18 is set and 1 otherwise. Every other case gives 0.
     */
    public final int getItemState(int index) {
        byte byte0 = 0;
        boolean flag = false;
        if(index == 0) {
            if((byte0 = RecordStore.getByteAt(0, 7, index)) >= Resources.itemTable[index][0])
                byte0 = 2;
            else
                byte0 = 0;
        } else
        if(index == 1 && (byte0 = RecordStore.getByteAt(0, 7, index)) >= Resources.itemTable[index][0]) {
            if(RecordStore.getFlagAt(0, 18, currentSlot))
                byte0 = 2;
            else
                byte0 = 1;
        } else
            byte0 = 0;
        return byte0;
    }

    public final int getItemPrice(int index) {
        return Resources.itemTable[index][0];
    }

    public final int getPrice() {
        return Resources.smsPrice;
    }

    static {
        // New games start at level 3, the same value updateSaveSlots assigns.
        levelNumber = 3;
        progressSaved = false;
        // Kind 0 loads shared menu and control resources. Kind 1 frees the menu art first, kind 3
        // frees the level resources first, and kind 2 frees game resources and reloads the menus.
        stageSequences = (new int[][] {
            new int[] {
                4, 0, 56, 2
            }, new int[] {
                300, 55, 57, 50, 59, 51, 52, 53, 58, 54, 61
            }, new int[] {
                301, 2
            }, new int[] {
                302, 50, 59, 51, 52, 53, 58, 54, 61
            }
        });
        hidden = false;
        frameCounter = -1L;
        // Fourteen logical keys, matching the indexes set by markKeyPressed and the loop bound in
        // updateKeyStates.
        keyHeldCounts = new int[14];
        keyPressedFlags = new boolean[14];
        keyReleasedFlags = new boolean[14];
        inputEnabled = true;
        inputEnabledPrev = true;
        inputLockDepth = 0;
        keyHoldEnabled = false;
        keyHistory = (new int[][] {
            new int[] {
                0, 0
            }, new int[] {
                0, 0
            }
        });
        showLoading = false;
    }

}
