/*
 * Drives the whole game from one repaint loop: run() asks for a repaint about every 100 ms unless
 * the canvas is hidden, and paint advances the key state, then dispatches on
 * Chooser.getScreenState() to one routine per screen that both updates and draws into a 176x220
 * back buffer, which is then copied to the display. Screens switch with Chooser.changeState, and
 * most use Chooser.pollPending as a sub-step: 0 runs one-time setup and sets 1, 1 handles keys,
 * and hideNotify and showNotify set 3 and 4. Moving between screens goes through enterScene, which
 * picks a STEP_TABLE row, and state 2, where stepProgress runs one entry per frame and draws a
 * percentage. Key events only set flags; updateKeys turns them into keyHold once per frame, and
 * isKeyPressed and getPressedKey read it behind the inputEnabled gate and its lock depth. The item
 * methods at the end read and write record 0 of Store.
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

public final class ShuiHuCanvas extends Canvas implements Runnable, InputListener
{
	/**
	 * Runs run(), the fixed-delay repaint loop; it is started at the end of the constructor.
	 */
	public Thread gameThread = new Thread(this);
	/**
	 * Set from the stored sound mode in loadSettings (on when the mode is above 0), then replaced
	 * by the player's answer to the intro sound prompt.
	 */
	private boolean soundOn = false;
	/**
	 * Set by openScreen, then painted and updated each frame by runMessageScreen in state 17; set
	 * back to null once its isDone returns true.
	 */
	public static Screen currentScreen = null;
	public static Font font;
	public static shuiHuMIDlet midlet;
	/**
	 * eqpId, cId, url and urlPrompt are filled from Chooser.readParam by initGameData; url is kept
	 * only when it starts with "http".
	 */
	public static String eqpId = null;
	public static String cId = null;
	public static String url = null;
	public static String urlPrompt = null;
	/**
	 * True only when the "moregame" parameter is "1" or "true" and the "url" parameter starts with
	 * "http"; it decides whether the quit prompt leads to state 22 or quits directly.
	 */
	public static boolean moreGameEnabled = false;
	/**
	 * The arrow, selector and confirm sprites are shared by several screens and are created by
	 * load step 0; resetCursors restores their poses.
	 */
	public static Sprite selector = null;
	public static Sprite upArrow = null;
	public static Sprite downArrow = null;
	public static Sprite leftArrow = null;
	public static Sprite rightArrow = null;
	public static Sprite confirmSprite = null;
	/**
	 * Created by load step 58 only while null, and set to null by unloadStage, so the next battle
	 * load creates them again.
	 */
	public static Sprite attackRangeSprite = null;
	public static Sprite moveRangeSprite = null;
	public static Sprite useRangeSprite = null;
	/**
	 * State passed to Chooser.changeState when the load running in state 2 ends; runMessageScreen
	 * reads it too.
	 */
	public int nextScene = 0;
	/**
	 * Row of STEP_TABLE used by the current load; stays -1 until the first enterScene.
	 */
	public static int loadMode = -1;
	/**
	 * String index in group 21 drawn above the percentage, or -1 for none; only modes 1 and 3 pick
	 * one.
	 */
	public int tipIndex = -1;
	/**
	 * Value from pickRandomSpriteId, handed to Resources.selectItem when a mode 1 or 3 load ends;
	 * -1 skips that call.
	 */
	public int spriteId = -1;
	/**
	 * Frames spent in the current load; stepProgress compares it with stepCount to choose between
	 * running a step, an idle frame and finishing.
	 */
	public int stepIndex = 0;
	/**
	 * stepIndex minus stepOffset is the table entry run on a frame; step 59 raises stepOffset so
	 * the same entry runs again on the next frame.
	 */
	public int stepOffset = 0;
	/**
	 * Count of preloadList pairs already consumed by step 59; the next pair starts at preloadIndex
	 * * 2.
	 */
	public int preloadIndex = 0;
	public int stepCount = 0;
	/**
	 * Item set given to Resources.loadItemData and step 50: 3 for a new game, otherwise entry 5 of
	 * the chosen slot in record 0.
	 */
	public static int levelNumber = 3;
	/**
	 * Item data for a mode 1 or 3 load, consumed two values at a time by step 59.
	 */
	public short[] preloadList;
	/**
	 * Set by step 61: true when entry 3 of the selected slot in record 0 is 2, the case in which
	 * the battle state is reloaded.
	 */
	public static boolean progressSaved = false;
	/**
	 * Each row is the runStep sequence for one loadMode, picked by the mode passed to
	 * enterScene. A 59 entry repeats until all of preloadList is used (see stepProgress).
	 */
	private static final int[][] STEP_TABLE = {{4, 0, 56, 2}, {300, 55, 57, 50, 59, 51, 52, 53, 58, 54, 61}, {301, 2}, {302, 50, 59, 51, 52, 53, 58, 54, 61}};
	public static Image bgImage = null;
	/**
	 * Intro frame counter: 1 loads the logo, 2 to 19 show it, 20 waits for the sound answer and 21
	 * starts the first load.
	 */
	public int introStage = 1;
	public Image logoImage = null;
	/**
	 * Index into smsModeNames; on the title screen the # key slot cycles it while
	 * CheatCheck.cheatActive, and the new index is passed to SmsSettings.setSmsMode.
	 */
	public int smsModeIndex;
	public String[] smsModeNames;
	/**
	 * Top of the scrolling credits text; it starts at 30, the top of the credits clip, and goes
	 * back there once the text has scrolled past.
	 */
	public int creditsY;
	/**
	 * Height returned by the last credits drawTextBox call; scrolling starts only when it is above
	 * 136.
	 */
	public int creditsHeight;
	/**
	 * Frames waited before the credits scroll; 20 frames must pass after each reset.
	 */
	public int idleTicks;
	public int chapterTitle;
	public int chapterLineCount;
	/**
	 * One row per chapter: the index of its title string in group 24 and the count of text strings
	 * that follow the title, read by drawChapterDetail.
	 */
	public int chapterTable[][];
	/**
	 * Wraps between 0 and maxChapter, the last row index of chapterTable.
	 */
	public int selectedChapter;
	public int maxChapter;
	/**
	 * Top y of the chapter text; 65 is the top of its clip, and each scroll moves it by
	 * pageHeight.
	 */
	public int listY;
	/**
	 * y just past the last chapter line drawn, used to tell whether more text lies below the page.
	 */
	public int listEnd;
	/**
	 * Pages scrolled down; scrolling back up stops at 0.
	 */
	public int scrolledPages;
	public int pageHeight;
	public int fontHeight;
	public int titleLength;
	/**
	 * Set by the press-start screen after it starts track 1, so the title menu's setup skips
	 * playing it again; the menu then clears it.
	 */
	private boolean menuMusicStarted;
	public String[] optionLabels;
	/**
	 * One value per label; rows 2 to 8 mirror the unit chosen in row 1.
	 */
	public int[] optionValues;
	public int optionCursor;
	public boolean editing;
	/**
	 * Index into BattleScene.units that the cheat rows read and write.
	 */
	public int editUnitId;
	/**
	 * editMin, editStep and editRange keep an edited value inside editMin to editMin + editRange -
	 * 1 with wraparound; up and down move by editStep, left and right by 1.
	 */
	public int editStep;
	public int editRange;
	public int editMin;
	/**
	 * Every screen draws into this image and paint copies it to the display once per frame, so a
	 * screen that draws nothing leaves the previous frame on show.
	 */
	public Image backBuffer;
	public Graphics backGraphics;
	/**
	 * Entries 3 (used marker) and 5 (level row) of record 0 for the two save slots, read when the
	 * slot screen opens.
	 */
	public byte[] saveUsed;
	public byte[] saveLevels;
	/**
	 * True while the continue/delete sub-menu of a used slot is shown.
	 */
	public boolean slotMenuOpen;
	/**
	 * Save slot 0 or 1; its data lives in record 1 + selectedSlot, and per-slot entries of record
	 * 0 are indexed by it.
	 */
	public static int selectedSlot = 0;
	/**
	 * 0 is continue and 1 is delete in the slot sub-menu.
	 */
	public int slotMenuChoice;
	/**
	 * Shared by the title quit prompt and the slot delete prompt; both open with confirmChoice set
	 * to 1.
	 */
	public boolean confirmOpen;
	private int confirmChoice;
	/**
	 * Above 0 only while a slot is being cleared; updateSlots advances it once per frame.
	 */
	public int saveWaitFrames;
	/**
	 * Set by hideNotify; the run loop skips repaint while it is true.
	 */
	public static boolean hidden = false;
	/**
	 * Cleared by openScreen, so the next hide and show leave the pending value alone; showNotify
	 * sets it back to true.
	 */
	public static boolean resumeOnShow = true;
	/**
	 * Incremented at the start of each paint, so the first frame sees 0; drawBlinkText uses it for
	 * timing.
	 */
	public static long frameCounter = -1L;
	/**
	 * Fourteen key slots: keyHold is the state for the current frame, and the two flag arrays
	 * collect events until the next updateKeys.
	 */
	public static int[] keyHold = new int[14];
	public static boolean[] keyPressedFlags = new boolean[14];
	public static boolean[] keyReleasedFlags = new boolean[14];
	/**
	 * Input gate read by isKeyPressed and getPressedKey; lockInput and unlockInput change it, with
	 * lockDepth counting nested locks.
	 */
	private static boolean inputEnabled = true;
	/**
	 * Holds inputEnabled while a message screen or the battle pause forces input on, so the
	 * earlier value can be put back.
	 */
	private static boolean inputPrev = true;
	private static int lockDepth = 0;
	/**
	 * While true, updateKeys negates keyHold instead of clearing it; set by enableKeyRepeat and
	 * cleared by disableKeyRepeat.
	 */
	private static boolean keyRepeat = false;
	/**
	 * Tested against the two quit-prompt rows in updateMenu and passed to the battle scene's
	 * handleInput.
	 */
	public static int pointerX;
	public static int pointerY;
	public static boolean pointerDown = false;
	/**
	 * Index into slotChoices that the quit prompt writes; setKeyReleased resets it to 0.
	 */
	public static int pointerSlot = 0;
	public static int[][] pointerGrid = { { 0, 0 }, { 0, 0 } };
	public static int[] slotChoices = { 0, 0 };
	/**
	 * While true, paint draws only message 79 on white and runs no screen logic.
	 */
	public static boolean loading = false;

	public ShuiHuCanvas(shuiHuMIDlet midlet1)
	{
		smsModeIndex = 0;
		// The four SMS mode names cycled on the title screen.
		smsModeNames = new String[] { "Normal", "BuildIn", "Skip", "Fail" };
		creditsY = 30;
		creditsHeight = 0;
		idleTicks = 0;
		chapterTitle = 0;
		chapterLineCount = 0;
		chapterTable = (new int[][] {
			{
				1, 6
			}, {
				8, 1
			}, {
				15, 1
			}, {
				19, 1
			}, {
				25, 3
			}, {
				40, 6
			}, {
				48, 4
			}, {
				58, 2
			}, {
				103, 1
			}, {
				66, 3
			}, {
				71, 2
			}, {
				76, 2
			}, {
				80, 2
			}, {
				84, 3
			}, {
				88, 1
			}, {
				95, 1
			}
		});
		selectedChapter = 0;
		// Equals the last row index of the 16-row chapterTable.
		maxChapter = 15;
		listY = 65;
		listEnd = 0;
		scrolledPages = 0;
		pageHeight = 0;
		titleLength = 0;
		fontHeight = 0;
		menuMusicStarted = false;
		optionLabels = (new String[] {
			"resume", "actor Id", "HP", "Exp", "arm", "arm count", "aiStrategy", "kill", "up1grade", "itemIndex", 
			"item", "itemCount", "get 10^5 money"
		});
		optionValues = new int[optionLabels.length];
		optionCursor = 0;
		editing = false;
		editUnitId = 0;
		editStep = 1;
		editRange = 1;
		editMin = 0;
		// Fixed size matching the 176x220 coordinates used by every fillRect and setClip in this
		// class.
		backBuffer = Image.createImage(176, 220);
		backGraphics = backBuffer.getGraphics();
		saveUsed = new byte[2];
		saveLevels = new byte[2];
		slotMenuChoice = 0;
		confirmChoice = 1;
		saveWaitFrames = 0;
		// Face 0, style 1 and size 8 are Font.FACE_SYSTEM, STYLE_BOLD and SIZE_SMALL.
		font = Font.getFont(0, 1, 8);
		midlet = midlet1;
		setFullScreenMode(true);
		// Chooser is set up before the thread starts, because the first paint reads its screen
		// state.
		Chooser.init();
		Chooser.reset();
		// Started last, so the repaint loop cannot run before the fields above are set.
		gameThread.start();
	}

	/**
	 * animate true advances the sprite after painting; false pins it to frame 0.
	 */
	public static void drawSprite(Graphics g, Sprite sprite, int x, int y, boolean animate)
	{
		sprite.x = x;
		sprite.y = y;
		if(!animate)
			sprite.setFrame(0);
		sprite.paint(g);
		if(animate)
			sprite.update();
	}

	/**
	 * Draws soft-key labels from string group 0 at y 200; anchor 17 (HCENTER | TOP) makes x 10 and
	 * 166 the label centers, and -1 leaves that side empty.
	 */
	private static void drawLabels(Graphics g, int left, int right)
	{
		g.setColor(0xffffff);
		if(left != -1)
			g.drawString(Resources.getString(0, left), 10, 200, 17);
		if(right != -1)
			g.drawString(Resources.getString(0, right), 166, 200, 17);
	}

	/**
	 * Opens record 0, then reads its byte 0 as the sound mode and flag 2 as BattleScene.fastMove;
	 * sound counts as on when the mode is above 0.
	 */
	private void loadSettings()
	{
		Store.openRecord(0, true);
		byte soundMode = Store.readByte(0, 0);
		BattleScene.fastMove = Store.readFlag(0, 2);
		Audio.setSoundMode(soundMode);
		soundOn = soundMode > 0;
		Audio.setSoundOn(soundOn);
	}

	private void initGameData()
	{
		String version = midlet.getAppProperty("MIDlet-Version");
		loadSettings();
		Startup.prepare();
		Startup.start();
		Startup.run();
		Resources.preload(0);
		eqpId = Chooser.readParam("eqpId");
		String moreGameParam;
		// Either "1" or "true" turns the more-games entry on.
		moreGameEnabled = (moreGameParam = Chooser.readParam("moregame")).equals("1") || moreGameParam.equals("true");
		if(moreGameEnabled)
		{
			String urlParam;
			// A url that does not start with "http" turns moreGameEnabled back off and leaves url
			// null.
			if((urlParam = Chooser.readParam("url")).startsWith("http"))
			{
				url = urlParam;
				urlPrompt = Chooser.readParam("urlprompt");
			} else
			{
				moreGameEnabled = false;
			}
		}
		cId = Chooser.readParam("cId");
		// finishLoad runs after every parameter has been read.
		Chooser.finishLoad();
	}

	/**
	 * Used by state 6, which draws nothing: pending 0 and 4 both move to 1, and every other value
	 * is left as it is.
	 */
	private static void handleLoadingInput()
	{
		switch(Chooser.pollPending())
		{
		default:
			break;

		case 0:
			Chooser.setPending(1);
			break;

		case 4:
			Chooser.setPending(1);
			break;

		case 1:
			break;

		case 2:
			break;

		case 3:
			break;
		}
	}

	private void drawScene(Graphics g)
	{
		handleLoadingInput();
	}

	/**
	 * Runs in state 0 on the first paint: loads settings, startup data and parameters, then moves
	 * to state 1 for the intro.
	 */
	private void enterStartScreen()
	{
		initGameData();
		Chooser.changeState(1, 0);
	}

	/**
	 * Repeats until Chooser.readKey returns a value outside the listed set. The result becomes
	 * spriteId and is passed to Resources.selectItem when loading ends.
	 */
	private static int pickRandomSpriteId()
	{
		int id = 0;
		do
		{
			id = Chooser.readKey(0x45, 100);
		} while(id == 0x47 || id == 0x48 || id == 0x49 || id == 0x4a || id == 0x4b || id == 0x4e || id == 0x50 || id == 0x51 || id == 0x59 || id == 0x5b);
		return id;
	}

	/**
	 * Sets up a load; the caller then switches to state 2, where stepProgress runs the row for
	 * mode one entry per frame and finally changes to state next. delay adds idle frames, delay /
	 * 2 of them before the table.
	 */
	public final void enterScene(int mode, int delay, int next)
	{
		// Audio is stopped for the length of the load.
		Audio.stopAll();
		preloadIndex = 0;
		loadMode = mode;
		nextScene = next;
		stepIndex = 0;
		// The first delay / 2 frames run no table step; for delay = 2 the table starts on the
		// second frame.
		stepOffset = delay / 2;
		tipIndex = -1;
		spriteId = -1;
		// The frames cover the table row plus delay + 1 frames that run no step. Example: mode 0
		// with delay = 1 gives 4 + 1 + 1 = 6; mode 1 with delay = 2 gives 14 before items. The
		// preloadList.length / 2 added below matches the extra runs of step 59.
		stepCount = STEP_TABLE[mode].length + delay + 1;
		// Group 21 holds the tip strings drawn by drawProgress; stepProgress locks it again when
		// the load ends.
		Resources.preload(21);
		// Only the battle loads (modes 1 and 3) show a tip, pick spriteId and fetch the item list
		// that step 59 consumes.
		if(mode == 1 || mode == 3)
		{
			tipIndex = Chooser.randomInt(6);
			spriteId = pickRandomSpriteId();
			preloadList = Resources.loadItemData(levelNumber);
			stepCount += preloadList.length / 2;
		}
	}

	/**
	 * Clears to black and draws the tip and the percentage. Example: stepIndex 3 with stepCount 6
	 * shows 3 * 100 / 5 = 60%.
	 */
	private void drawProgress(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		g.setColor(0xffffff);
		if(tipIndex != -1)
			Chooser.drawTextBox(g, Resources.getString(21, tipIndex), 160, 8, 55, 18, 20);
		int percent;
		// stepIndex ends at stepCount, so the ratio can pass 100 and is capped. Every table row
		// has at least 2 entries, so with a non-negative enterScene delay the divisor is 2 or more.
		if((percent = (stepIndex * 100) / (stepCount - 1)) > 100)
			percent = 100;
		// Anchor 0 places the string by its top-left corner at (80, 180).
		g.drawString((new StringBuffer()).append(Resources.getString(0, 42)).append(percent).append("%").toString(), 80, 180, 0);
	}

	/**
	 * Step 300, the first entry of mode 1, frees title images 102 and 103 and background 228
	 * before battle assets load.
	 */
	private static void releaseMenuAssets()
	{
		Resources.unloadImage(102);
		Resources.unloadImage(103);
		Resources.releaseImage(228);
	}

	/**
	 * Step 301 (mode 2) frees everything releaseBaseAssets frees, then the battle-only images, and
	 * sets the range, cursor and banner sprites and bgImage to null so the next mode 1 load
	 * creates them again.
	 */
	private void unloadStage()
	{
		releaseBaseAssets();
		// These are the same ids that step 57 passes to Resources.preload.
		Resources.lockImage(1);
		Resources.lockImage(2);
		Resources.lockImage(3);
		Resources.lockImage(20);
		Resources.lockImage(23);
		Resources.lockImage(22);
		for(int j = 10; j <= 15; j++)
			Resources.unloadImage(j);

		for(int j = 66; j <= 68; j++)
			Resources.unloadImage(j);

		for(int j = 100; j <= 101; j++)
			Resources.unloadImage(j);

		for(int j = 16; j <= 32; j++)
			Resources.releaseImage(j);

		Resources.releaseImage(69);
		Resources.releaseImage(105);
		BattleScene.cursorSprite = null;
		attackRangeSprite = null;
		useRangeSprite = null;
		moveRangeSprite = null;
		BattleScene.bannerSprite = null;
		bgImage = null;
	}

	/**
	 * Releases the battle scene first, then fixed ranges of image ids; called by step 302 and by
	 * unloadStage.
	 */
	private static void releaseBaseAssets()
	{
		Resources.getBattle().release();
		for(int j = 4; j < 19; j++)
			Resources.lockImage(j);

		for(int j = 0; j <= 8; j++)
			Resources.unloadImage(j);

		for(int j = 17; j <= 65; j++)
			Resources.unloadImage(j);

		for(int j = 69; j <= 99; j++)
			Resources.unloadImage(j);

		for(int j = 0; j <= 13; j++)
			Resources.releaseImage(j);

		for(int j = 33; j <= 68; j++)
			Resources.releaseImage(j);

		for(int j = 70; j <= 103; j++)
			Resources.releaseImage(j);

		for(int j = 155; j <= 166; j++)
			Resources.releaseImage(j);

	}

	/**
	 * Runs one STEP_TABLE entry; ids without a case do nothing. Each step is followed by
	 * System.gc, and any exception is printed and swallowed, so the load moves on to the next
	 * entry either way.
	 */
	private void runStep(int stepId)
	{
		try
		{
			switch(stepId)
			{
			default:
				break;

			case 0:
				// All four arrows come from sprite 16, and the pose picks the direction;
				// resetCursors later restores exactly these poses.
				upArrow = Resources.loadSprite(16);
				upArrow.setPose(0);
				downArrow = Resources.loadSprite(16);
				downArrow.setPose(1);
				leftArrow = Resources.loadSprite(16);
				leftArrow.setPose(2);
				rightArrow = Resources.loadSprite(16);
				rightArrow.setPose(3);
				selector = Resources.loadSprite(9);
				selector.setPose(0);
				confirmSprite = Resources.loadSprite(107);
				confirmSprite.setPose(0);
				break;

			case 2:
				// Background 228 is the image drawBackground draws on the title, settings and slot
				// screens.
				Resources.loadBackground(228);
				break;

			case 4:
				Resources.clearSlots();
				// Column 0 of levelData rows is read by step 54 and by the slot labels.
				BattleScene.levelData = Resources.getItemTable(3);
				Resources.flushAll();
				break;

			case 50:
				// Loads the item set picked by levelNumber, which the slot screen sets before the
				// load starts.
				Resources.loadItemSet(levelNumber);
				break;

			case 51:
				Resources.clearCache();
				// Applies the level for the battle scene's current mapIndex after the cache is
				// cleared.
				Resources.applyLevel(Resources.getBattle().mapIndex);
				break;

			case 52:
				// Steps 52 and 53 split the player load across two frames; both rows that contain
				// them list 52 directly before 53.
				Resources.getPlayer().beginLoad();
				break;

			case 53:
				Resources.getPlayer().completeLoad();
				BattleScene.cursorSprite = Resources.loadSprite(11);
				BattleScene.cursorSprite.setPose(0);
				break;

			case 54:
				setupStage(Resources.getBattle());
				// Column 0 of the levelData row for BattleScene.levelNumber goes into
				// clockValues[20], and its decimal text replaces "XX" in message 45 for label 0,
				// which then becomes the header title.
				GameClock.clockValues[20] = (byte)BattleScene.levelData[BattleScene.levelNumber][0];
				BattleScene.replaceMessagePart(0, 0, 45, "XX", (new StringBuffer()).append("").append(GameClock.clockValues[20]).toString());
				BattleScene.headerTitle = BattleScene.labels[0];
				break;

			case 55:
				// Loads three item tables into Unit before their flags are combined.
				Unit.currentSlotId = Resources.getItemTable(1);
				Unit.pieceStats = Resources.getItemTable(2);
				Unit.pieceCollected = Resources.getItemTable(0);
				short stats[][] = Unit.pieceStats;
				int flags[] = Unit.slotFlags;
				// ORs column 11 of each pieceStats row into slotFlags at the index held in column
				// 0; two rows naming the same index combine their bits, so 1 and 4 give 5.
				for(int l = 0; l < stats.length; l++)
				{
					short flagIndex = stats[l][0];
					short pieceBits = stats[l][11];
					flags[flagIndex] |= pieceBits;
				}
				// With selectedSlot 0 this flushes record 2 and opens record 1; with 1 it flushes
				// record 1 and opens record 2.
				Store.flushRecord(1 + (1 - selectedSlot));
				Store.openRecord(1 + selectedSlot, true);
				break;

			case 56:
				// Releases everything before placing the fixed screen panels used by menus and
				// prompts.
				Resources.releaseAll();
				MenuItem panels[];
				(panels = Resources.screenPanels)[75].setPos(88, 104);
				panels[70].setPos(75, 148);
				panels[71].setPos(101, 148);
				panels[49].setPos(0, 92);
				panels[50].setPos(110, 107);
				break;

			case 57:
				Resources.preload(1);
				Resources.preload(2);
				Resources.preload(3);
				Resources.preload(20);
				Resources.preload(23);
				Resources.preload(22);
				// "/bl" is read from the application resources; an IOException here is caught by
				// the handler below and bgImage keeps its old value.
				bgImage = Image.createImage("/bl");
				break;

			case 58:
				// Range sprites are created only while null, so a mode 3 load, which does not
				// clear them, keeps them; the banner is reloaded if it exists, and is then
				// centered on the battle screen.
				if(attackRangeSprite == null)
				{
					attackRangeSprite = Resources.loadSprite(12);
					attackRangeSprite.setPose(1);
				}
				if(useRangeSprite == null)
				{
					useRangeSprite = Resources.loadSprite(12);
					useRangeSprite.setPose(2);
				}
				if(moveRangeSprite == null)
				{
					moveRangeSprite = Resources.loadSprite(12);
					moveRangeSprite.setPose(0);
				}
				if(BattleScene.bannerSprite == null)
				{
					BattleScene.bannerSprite = Resources.loadSprite(100);
				} else
				{
					BattleScene.bannerSprite.reload(100);
				}
				BattleScene.bannerSprite.x = BattleScene.screenWidth / 2;
				BattleScene.bannerSprite.y = BattleScene.screenHeight / 2;
				break;

			case 59:
				// Each run fills from offset preloadIndex * 2. While that offset is inside the
				// list both counters rise, so the same 59 entry repeats next frame. A 4-value list
				// runs at offsets 0, 2 and 4: two extra frames, matching the preloadList.length /
				// 2 added to stepCount.
				Resources.fillItems(preloadList, preloadIndex * 2);
				if(preloadIndex * 2 < preloadList.length)
				{
					preloadIndex++;
					stepOffset++;
				}
				break;

			case 61:
				// Entry 3 equal to 2 marks a slot with a stored battle: the scene is reset, type 5
				// events fire, then the state is loaded; otherwise only the events fire.
				if(progressSaved = Store.readEntryByte(0, 3, selectedSlot) == 2)
				{
					BattleScene scene;
					(scene = Resources.getBattle()).resetState();
					scene.fireEventsType5();
					scene.loadState();
				} else
				{
					Resources.getBattle().fireEventsType5();
				}
				break;

			case 300:
				// Steps 300, 301 and 302 open modes 1, 2 and 3, freeing the previous screen's
				// assets before anything new loads.
				releaseMenuAssets();
				break;

			case 301:
				unloadStage();
				break;

			case 302:
				releaseBaseAssets();
				break;
			}
			System.gc();
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Called by step 54: starts a new session, sets Unit.pathCosts to 2 when item 1 has status 2
	 * and to 1 otherwise, starts track 2, and forces input back on, dropping any nested locks.
	 */
	private void setupStage(BattleScene scene)
	{
		scene.resetSession(true);
		if(getItemStatus(1) == 2)
			Unit.pathCosts = 2;
		else
			Unit.pathCosts = 1;
		Audio.playTrack(2, 0, -1);
		unlockInput(true);
	}

	/**
	 * One frame of state 2. Trace for mode 0 with delay 1 (stepOffset 0, stepCount 6): stepIndex 0
	 * to 3 run steps 4, 0, 56 and 2; 4 runs nothing; 5 is the last counting frame; at 6 the load
	 * ends and the state changes to nextScene.
	 */
	private void stepProgress(Graphics g)
	{
		drawProgress(g);
		if(stepIndex < stepCount - 1)
		{
			if(stepIndex >= stepOffset && stepIndex - stepOffset < STEP_TABLE[loadMode].length)
				runStep(STEP_TABLE[loadMode][stepIndex - stepOffset]);
			stepIndex++;
		} else
		if(stepIndex == stepCount - 1)
			stepIndex++;
		else
		if(stepIndex == stepCount)
		{
			// Locks group 21, pairing with the preload in enterScene.
			Resources.lockImage(21);
			Resources.preload(3);
			// spriteId is set only by mode 1 and 3 loads.
			if(spriteId != -1)
				Resources.selectItem(spriteId);
			Chooser.changeState(nextScene, 0);
		}
	}

	/**
	 * Stages 2 to 19 show the logo centered (anchor 3 is HCENTER | VCENTER); stage 20 shows the
	 * sound question, message 38, with labels 6 and 7.
	 */
	private void drawIntro(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		if(introStage > 1 && introStage < 20)
		{
			g.drawImage(logoImage, 88, 110, 3);
			return;
		}
		if(introStage == 20)
		{
			g.setColor(0xffffff);
			Chooser.drawTextBox(g, Resources.getString(0, 38), 136, 20, 78, 18, 20);
			drawLabels(g, 6, 7);
		}
	}

	/**
	 * Advances one stage per frame, so the logo shows for 18 frames, about 1.8 s with the 100 ms
	 * loop.
	 */
	private void updateIntro()
	{
		if(introStage == 1)
			try
			{
				logoImage = Image.createImage("/logo.png");
			}
			catch(IOException ioexception)
			{
				ioexception.printStackTrace();
			}
		if(introStage > 0 && introStage < 20)
			introStage++;
		// Keys 0 and 1 answer yes and key 2 answers no.
		if(introStage == 20 && (isKeyPressed(0) || isKeyPressed(1) || isKeyPressed(2)))
		{
			if(soundOn = !isKeyPressed(2))
			{
				// Turning sound on keeps a stored non-zero mode and uses mode 3 when the mode was
				// 0.
				if(Audio.getSound() == 0)
					Audio.setSoundMode(3);
			} else
			{
				Audio.setSoundMode(0);
			}
			// Stored at entry 0 of record 0, where loadSettings reads the sound mode on the next
			// start.
			Store.writeInt(0, 0, Audio.getSound());
			Audio.setSoundOn(soundOn);
			introStage++;
		}
		if(introStage == 21)
		{
			// The logo image is dropped before the first load begins.
			logoImage = null;
			// Runs table row 0 with delay 1 (6 frames) in state 2, then enters state 4.
			enterScene(0, 1, 4);
			Chooser.changeState(2, 0);
		}
	}

	private void runIntro(Graphics g)
	{
		drawIntro(g);
		updateIntro();
	}

	private static void drawBackground(Graphics g)
	{
		// Image 228, loaded by step 2, drawn from the top-left corner.
		g.drawImage(Resources.loadImage2(228), 0, 0, 0);
	}

	/**
	 * Draws the title: the background, the selected menu entry between two animated arrows, the
	 * quit prompt when confirmOpen is set, and extra text while CheatCheck.cheatActive.
	 */
	private void drawTitle(Graphics g)
	{
		g.setColor(0xffffff);
		g.fillRect(0, 0, 176, 220);
		drawBackground(g);
		// Centered at x 121, between the left arrow at 60 and the right arrow at 156.
		g.drawString(Resources.getString(0, MenuItems.itemAt(MenuItems.selectedIndex())), 121, 190, 17);
		drawSprite(g, leftArrow, 60, 189, true);
		drawSprite(g, rightArrow, 156, 189, true);
		if(confirmOpen)
		{
			g.drawImage(Resources.loadImage2(248), 88, 76, 3);
			g.setColor(0xf1b361);
			g.drawString(Resources.getString(0, 62), 88, 68, 17);
			Chooser.drawImageRegion(g, Resources.loadImage2(261), 0, 91, 28, 13, 0, 146, 207, 0);
			Chooser.drawImageRegion(g, Resources.loadImage2(261), 0, 26, 28, 13, 0, 2, 207, 0);
			BattleScene.drawItem(g, Resources.screenPanels[51], 50, 100);
		}
		g.setColor(0);
		if(CheatCheck.cheatActive())
			g.drawString("All level unlocked.", 5, 10, 0);
		if(CheatCheck.cheatActive())
		{
			g.drawString("Press 0 to enter cheat menu when play game.", 5, 20, 0);
			g.drawString((new StringBuffer()).append("SMSMode: ").append(smsModeNames[smsModeIndex]).append(" (# to change)").toString(), 5, 30, 0);
		}
		if(CheatCheck.cheatActive())
			g.drawString("Load Game Save From r0", 5, 40, 0);
	}

	private static void quitGame()
	{
		try
		{
			// destroyApp(true) ends the MIDlet; a MIDletStateChangeException is only logged.
			midlet.destroyApp(true);
		}
		catch(MIDletStateChangeException midletstatechangeexception)
		{
			System.out.println("Error when try to quit the game!");
			midletstatechangeexception.printStackTrace();
		}
	}

	/**
	 * Hands the address to the platform, then quits the game whether or not the request succeeded.
	 */
	private void openUrl(String address)
	{
		try
		{
			midlet.platformRequest(address);
		}
		catch(ConnectionNotFoundException connectionnotfoundexception)
		{
			connectionnotfoundexception.printStackTrace();
		}
		quitGame();
	}

	/**
	 * Title menu logic for state 4. Pending 0 shows the menu, starts music unless the press-start
	 * screen already did, and resets the cursors; pending 1 handles keys.
	 */
	private void updateMenu()
	{
		int pressedKey = 0;
		switch(Chooser.pollPending())
		{
		case 0:
			MenuItems.show(0, MenuItems.entries[0], 0, 5);
			// menuMusicStarted is set by updatePressStart, which has already started track 1, so
			// the menu skips restarting it once.
			if(!menuMusicStarted)
				Audio.playTrack(1, 0, -1);
			if(!moreGameEnabled)
				MenuItems.setActive(4);
			menuMusicStarted = false;
			resetCursors();
			Chooser.setPending(1);
			break;

		case 4:
			Chooser.setPending(1);
			break;

		case 1:
			// When any key is pressed and CheatCheck.cheatUnlocked, the "/r0" resource is read
			// into Store's record arrays, then records 0 to 2 are closed and records 1 and 2
			// flushed.
			if((pressedKey = getPressedKey()) != -1 && CheatCheck.cheatUnlocked())
			{
				Store.openRecord(1, true);
				Store.openRecord(2, true);
				try
				{
					DataInputStream datainputstream = new DataInputStream("".getClass().getResourceAsStream("/r0"));
					byte records[][] = Store.getRecords();
					try
					{
						// readFully fills each record array completely, in record order; the
						// finally block closes the stream even if reading fails.
						for(int k = 0; k < records.length; k++)
							datainputstream.readFully(records[k]);
					}
					finally
					{
						datainputstream.close();
					}
				}
				catch(IOException ioexception)
				{
					ioexception.printStackTrace();
				}
				Store.closeRecord(0, true);
				Store.closeRecord(1, true);
				Store.closeRecord(2, true);
				Store.flushRecord(1);
				Store.flushRecord(2);
			}
			if(CheatCheck.cheatActive() && isKeyPressed(12))
			{
				// Four modes, so the index cycles 0, 1, 2, 3, 0.
				smsModeIndex = (smsModeIndex + 1) % 4;
				SmsSettings.setSmsMode(smsModeIndex);
			}
			if(confirmOpen)
			{
				// Two 24-pixel rows, y 100..124 and 124..148, inside x 50..120. This is the same
				// spacing as the highlight placed at confirmChoice * 24.
				if(pointerX > 50 && pointerX < 120 && pointerY > 100 && pointerY < 124)
				{
					confirmChoice = 0;
					slotChoices[pointerSlot] = confirmChoice;
				}
				if(pointerX > 50 && pointerX < 120 && pointerY > 124 && pointerY < 148)
				{
					confirmChoice = 1;
					slotChoices[pointerSlot] = confirmChoice;
				}
				Resources.screenPanels[52].setPos(0, confirmChoice * 24);
				// With the prompt open, up and down flip between its two rows; otherwise left and
				// right move the menu selection.
				if(isKeyPressed(3) || isKeyPressed(4))
				{
					confirmChoice = 1 - confirmChoice;
					Resources.screenPanels[52].setPos(0, confirmChoice * 24);
				}
			} else
			if(isKeyPressed(5) || isKeyPressed(6))
			{
				MenuItems.moveSelection(isKeyPressed(5), isKeyPressed(6), true);
			}
			// Menu item ids map to actions: 32 opens the quit prompt, 30 chapters (state 8), 31
			// credits (state 7, scroll reset), 29 settings (state 21), 27 opens url, 26 save slots
			// (state 20).
			if(isKeyPressed(0) || isKeyPressed(1))
				switch(MenuItems.itemAt(MenuItems.selectedIndex()))
				{
				default:
					break;

				case 32:
					// Choice 0 leaves: to the more-games screen when moreGameEnabled, otherwise
					// quit.
					// Choice 1 only closes the prompt.
					if(confirmOpen)
					{
						if(confirmChoice == 0)
							if(moreGameEnabled)
								Chooser.changeState(22, 0);
							else
								quitGame();
						confirmOpen = false;
						break;
					}
					MenuItem panels[] = Resources.screenPanels;
					confirmOpen = true;
					// Opening the prompt highlights row 1 and shows both of its rows through
					// panels 53 to 56.
					panels[52].setPos(0, (confirmChoice = 1) * 24);
					for(int j = 0; j < 2; j++)
					{
						panels[53 + j * 2].setVisible(true);
						panels[54 + j * 2].setVisible(true);
						panels[54 + j * 2].setData(new short[] {
							14, 0, (short)((13 + j) * 16), 54, 16
						});
					}

					break;

				case 30:
					Chooser.changeState(8, 0);
					break;

				case 31:
					creditsY = 30;
					idleTicks = 0;
					Chooser.changeState(7, 0);
					break;

				case 29:
					Chooser.changeState(21, 0);
					break;

				case 27:
					openUrl(url);
					break;

				case 26:
					Chooser.changeState(20, 0);
					break;
				}
			// Key 2 on the quit entry re-enters state 4 and closes any open prompt.
			if(isKeyPressed(2) && MenuItems.itemAt(MenuItems.selectedIndex()) == 32)
			{
				Chooser.changeState(4, 0);
				confirmOpen = false;
			}
			break;

		case 2:
			break;

		case 3:
			break;
		}
	}

	private void runMenuFrame(Graphics g)
	{
		updateMenu();
		drawTitle(g);
	}

	/**
	 * Battle logic for state 3. Pending 4, set by showNotify, holds the game paused until key 2,
	 * then restores the saved input state and music. Pending 1 passes the mapped input code and
	 * the pointer position to the battle scene.
	 */
	private void updateStage()
	{
		switch(Chooser.pollPending())
		{
		default:
			break;

		case 4:
			if(isKeyPressed(2))
			{
				inputEnabled = inputPrev;
				Chooser.setPending(1);
				Audio.resumeMusic();
			}
			break;

		case 0:
			Chooser.setPending(1);
			break;

		case 1:
			int code = getInputCode();
			Resources.getBattle().handleInput(code, pointerX, pointerY);
			break;
		}
	}

	/**
	 * While paused (pending 4) draws message 69 and label 34 at the bottom right (anchor 40 is
	 * BOTTOM | RIGHT); otherwise the battle renders with a full-screen clip.
	 */
	private static void drawPauseOrStage(Graphics g)
	{
		if(Chooser.pollPending() == 4)
		{
			g.setColor(0);
			g.fillRect(0, 0, 176, 220);
			g.setColor(0xffffff);
			Chooser.drawTextBox(g, Resources.getString(0, 69), 156, 88, 104, 18, 17);
			g.drawString(Resources.getString(0, 34), 172, 204, 40);
			return;
		} else
		{
			g.setClip(0, 0, 176, 220);
			Resources.getBattle().render(g);
			return;
		}
	}

	private void runStageFrame(Graphics g)
	{
		updateStage();
		drawPauseOrStage(g);
	}

	/**
	 * Waits 20 frames, then scrolls text taller than 136 pixels up by 2 pixels per frame. With
	 * creditsHeight 200 it takes 101 frames for creditsY to go from 30 to -172, where the bottom
	 * passes y 30 and the wait starts again.
	 */
	private void updateCreditsScroll()
	{
		if(idleTicks < 20)
			idleTicks++;
		else
		if(creditsHeight > 136)
		{
			creditsY -= 2;
			if(creditsY + creditsHeight < 30)
			{
				creditsY = 30;
				idleTicks = 0;
			}
		}
		// Key 2 returns to the title menu at any point, even during the wait.
		if(isKeyPressed(2))
			Chooser.changeState(4, 0);
	}

	private void drawCredits(Graphics g)
	{
		fontHeight = font.getHeight();
		g.setClip(0, 0, 176, 220);
		g.setColor(7021604);
		g.fillRect(0, 0, 176, 220);
		g.setColor(0xf1b361);
		g.fillRect(0, 0, 176, 2);
		g.fillRect(0, 218, 176, 2);
		g.fillRect(0, 0, 2, 220);
		g.fillRect(174, 0, 2, 220);
		// Text shows only between y 30 and 190.
		g.setClip(0, 30, 176, 160);
		// The height drawTextBox returns feeds the scroll test in updateCreditsScroll.
		creditsHeight = Chooser.drawTextBox(g, Resources.getString(0, 35), 136, 20, creditsY, fontHeight, 20);
		g.setClip(0, 30, 176, 220);
	}

	private void drawCreditsScreen(Graphics g)
	{
		drawCredits(g);
		updateCreditsScroll();
		// The soft-key region of image 261 is drawn at the bottom right, as on the chapter,
		// settings and slot screens.
		Chooser.drawImageRegion(g, Resources.loadImage2(261), 0, 91, 28, 13, 0, 146, 207, 0);
	}

	private void drawChapterScreen(Graphics g)
	{
		drawChapterDetail(g);
		updateChapterSelect();
		Chooser.drawImageRegion(g, Resources.loadImage2(261), 0, 91, 28, 13, 0, 146, 207, 0);
	}

	/**
	 * Settings update before drawing, so a change shows in the same frame.
	 */
	private void drawSettingsScreen(Graphics g)
	{
		updateSettings();
		drawBackground(g);
		BattleScene.drawOptions(g);
		Chooser.drawImageRegion(g, Resources.loadImage2(261), 0, 91, 28, 13, 0, 146, 207, 0);
	}

	/**
	 * rowIndex is clamped to 0..1. Row 0 toggles BattleScene.fastMove; row 1 changes the sound
	 * setting and replays track 1 when sound is on.
	 */
	private void updateSettings()
	{
		if(isKeyPressed(3))
		{
			BattleScene.rowIndex--;
			if(BattleScene.rowIndex < 0)
				BattleScene.rowIndex = 0;
		}
		if(isKeyPressed(4))
		{
			BattleScene.rowIndex++;
			if(BattleScene.rowIndex > 1)
				BattleScene.rowIndex = 1;
		}
		if(isKeyPressed(5) || isKeyPressed(6))
		{
			if(BattleScene.rowIndex == 0)
				BattleScene.fastMove = !BattleScene.fastMove;
			if(BattleScene.rowIndex == 1)
			{
				if(isKeyPressed(5))
					Audio.setSoundOnLeft();
				else
					Audio.setSoundOnRight();
				if(Audio.soundOn)
					Audio.playTrack(1, 0, -1);
			}
		}
		// Key 0 or key 2 returns to the title menu.
		if(isKeyPressed(0) || isKeyPressed(2))
			Chooser.changeState(4, 0);
	}

	/**
	 * Chapter list logic for state 8: pending 0 preloads string group 24 and falls through to set
	 * pending 1.
	 */
	private void updateChapterSelect()
	{
		switch(Chooser.pollPending())
		{
		case 0:
			Resources.preload(24);

		// fall through

		case 4:
			Chooser.setPending(1);
			break;

		case 1:
			if(isKeyPressed(2))
			{
				// Group 24 is locked again on leaving, pairing with the preload above.
				Resources.lockImage(24);
				Chooser.changeState(4, 0);
			}
			if(isKeyPressed(6))
			{
				// Changing chapter wraps at both ends and goes back to the first page.
				selectedChapter++;
				if(selectedChapter == maxChapter + 1)
					selectedChapter = 0;
				listY = 65;
				scrolledPages = 0;
			}
			if(isKeyPressed(5))
			{
				selectedChapter--;
				if(selectedChapter == -1)
					selectedChapter = maxChapter;
				listY = 65;
				scrolledPages = 0;
			}
			// scrolledPages counts pages scrolled down, so moving up is allowed only after moving
			// down.
			if(isKeyPressed(3) && scrolledPages > 0)
			{
				listY += pageHeight;
				scrolledPages--;
			}
			// Scrolling down is allowed only while listEnd - pageHeight > 65, the same test that
			// shows the down arrow in drawChapterDetail.
			if(isKeyPressed(4) && listEnd - pageHeight > 65)
			{
				listY -= pageHeight;
				scrolledPages++;
			}
			break;

		case 3:
			break;
		}
	}

	/**
	 * Restores the poses given in load step 0, because these sprites are shared across screens.
	 */
	private static void resetCursors()
	{
		upArrow.setPose(0);
		downArrow.setPose(1);
		leftArrow.setPose(2);
		rightArrow.setPose(3);
		confirmSprite.setPose(0);
	}

	/**
	 * Draws strings chapterTitle + 1 onward, chapterLineCount of them from group 24, each placed
	 * below the last by the height drawTextBox returns. Example: row {25, 3} draws strings 26, 27
	 * and 28 under title 25.
	 */
	private void drawChapterDetail(Graphics g)
	{
		chapterTitle = chapterTable[selectedChapter][0];
		chapterLineCount = chapterTable[selectedChapter][1];
		int textY = listY;
		// chapterTitle and chapterLineCount are set even on the setup frame, which draws nothing.
		if(Chooser.pollPending() == 0)
			return;
		pageHeight = 108;
		g.setClip(0, 0, 176, 220);
		g.setColor(7021604);
		g.fillRect(0, 0, 176, 220);
		g.setColor(0xf1b361);
		g.fillRect(0, 0, 176, 2);
		g.fillRect(0, 218, 176, 2);
		g.fillRect(0, 0, 2, 220);
		g.fillRect(174, 0, 2, 220);
		// Chapter text shows only between y 65 and 173.
		g.setClip(20, 65, 136, pageHeight);
		for(int j = chapterTitle + 1; j < chapterTitle + 1 + chapterLineCount; j++)
			textY += Chooser.drawTextBox(g, Resources.getString(24, j), 136, 20, textY, 18, 20);

		listEnd = textY;
		g.setClip(0, 0, 176, 220);
		g.drawString(Resources.getString(24, chapterTable[selectedChapter][0]), 88, 27, 17);
		titleLength = Resources.getString(24, chapterTable[selectedChapter][0]).length();
		g.setColor(7021604);
		// The up arrow shows after scrolling down, the down arrow while text reaches past the
		// page.
		if(scrolledPages > 0)
			drawSprite(g, upArrow, 78, 45, true);
		if(listEnd - pageHeight > 65)
			drawSprite(g, downArrow, 78, 185, true);
		// Arrows sit beside the title at 9 pixels per character: a 4-character title puts the left
		// arrow at 88 - 36 - 35 = 17 and the right one at 88 + 36 + 15 = 139.
		drawSprite(g, leftArrow, (88 - titleLength * 9) - 20 - 15, 25, true);
		drawSprite(g, rightArrow, 88 + titleLength * 9 + 15, 25, true);
	}

	/**
	 * Logic for state 18: only moves pending 0 and 4 to 1; nothing is drawn, so the last frame
	 * stays in the back buffer.
	 */
	private static void updateEmptyScene()
	{
		switch(Chooser.pollPending())
		{
		default:
			break;

		case 4:
			Chooser.setPending(1);
			break;

		case 0:
			Chooser.setPending(1);
			break;

		case 1:
			break;

		case 2:
			break;

		case 3:
			break;
		}
	}

	private void runEmptyScene(Graphics g)
	{
		updateEmptyScene();
	}

	/**
	 * Draws nothing on the setup frame; afterwards message 41 shows for 5 frames in every 10.
	 */
	private void drawBlinkText(Graphics g)
	{
		if(Chooser.pollPending() == 0)
			return;
		drawBackground(g);
		if(frameCounter % 10L < 5L)
			g.drawString(Resources.getString(0, 41), 88, 56, 17);
	}

	/**
	 * Press-start logic for state 19: setup starts track 1 and marks it for the menu; key 0 or 1
	 * opens the menu.
	 */
	private void updatePressStart()
	{
		switch(Chooser.pollPending())
		{
		case 0:
			Audio.playTrack(1, 0, -1);
			menuMusicStarted = true;

		// fall through

		case 4:
			Chooser.setPending(1);
			break;

		case 1:
			if(isKeyPressed(0) || isKeyPressed(1))
			{
				Chooser.changeState(4, 0);
				return;
			}
			break;

		case 2:
			break;

		case 3:
			break;
		}
	}

	private void drawPressStart(Graphics g)
	{
		drawBlinkText(g);
		updatePressStart();
	}

	/**
	 * Cheat editor for state 9, drawing and handling keys in one call: rows 0 and 1 always show,
	 * then six rows per page from row 2.
	 */
	private void drawCheatMenu(Graphics g)
	{
		g.setColor(0xffffff);
		g.fillRect(0, 0, 176, 130);
		// The color marks the row: red while editing, a second color when selected, black
		// otherwise.
		g.setColor(optionCursor == 0 ? (editing ? 0xff0000 : 65535) : 0);
		g.drawString((new StringBuffer()).append(optionLabels[0]).append("  ").append(optionValues[0]).toString(), 10, 10, 0);
		g.setColor(optionCursor == 1 ? (editing ? 0xff0000 : 65535) : 0);
		g.drawString((new StringBuffer()).append(optionLabels[1]).append("  ").append(optionValues[1]).toString(), 10, 30, 0);
		// The unit's faction picks "R", "F" or "E", drawn left of the actor id.
		if(optionValues[1] != 0 && BattleScene.units[optionValues[1]] != null)
			g.drawString((new String[] {
				"R", "F", "E"
			})[BattleScene.units[optionValues[1]].faction], 0, 30, 0);
		g.setColor(255);
		g.drawLine(0, 50, 176, 50);
		// first row of the six-line page that holds the cursor
		int pageStart = (optionCursor - 2) / 6 * 6;
		// Java division truncates toward zero, so cursor 0 to 7 gives page start 2 and cursor 8 to
		// 12 gives 8.
		pageStart += 2;
		int reloadUnit = 0;
		for(int k = 0; k < 6; k++)
		{
			if(pageStart + k >= optionLabels.length)
				break;
			g.setColor(optionCursor == pageStart + k ? (editing ? 0xff0000 : 65535) : 0);
			g.drawString((new StringBuffer()).append(optionLabels[pageStart + k]).append("  ").append(optionValues[pageStart + k]).toString(), 10, 52 + k * 20, 0);
		}

		// Actor 0 is skipped. Forcing 1 and setting reloadUnit reloads rows 2..8 from that unit.
		if(optionValues[1] == 0)
		{
			optionValues[1] = 1;
			reloadUnit = 1;
		}
		if(isKeyPressed(3))
		{
			if(!editing)
				optionCursor = (optionCursor - 1 + optionLabels.length) % optionLabels.length;
			else
			{
				// Steps down with wraparound. Example: editMin 1, editRange 50, editStep 5, value
				// 3: (3 - 1 - 5 + 50) % 50 = 47, so the value becomes 48.
				optionValues[optionCursor] = editMin + (optionValues[optionCursor] - editMin - editStep + editRange) % editRange;
				reloadUnit = optionCursor == 1 ? 1 : 0;
			}
		} else
		if(isKeyPressed(4))
		{
			if(!editing)
				optionCursor = (optionCursor + 1 + optionLabels.length) % optionLabels.length;
			else
			{
				optionValues[optionCursor] = editMin + (optionValues[optionCursor] - editMin + editStep + editRange) % editRange;
				reloadUnit = optionCursor == 1 ? 1 : 0;
			}
		}
		// Left and right step by 1, and only while editing.
		if(isKeyPressed(5))
		{
			if(editing)
			{
				optionValues[optionCursor] = editMin + (optionValues[optionCursor] - editMin - 1 + editRange) % editRange;
				reloadUnit = optionCursor == 1 ? 1 : 0;
			}
		} else
		if(isKeyPressed(6))
		{
			if(editing)
			{
				optionValues[optionCursor] = editMin + (optionValues[optionCursor] - editMin + 1 + editRange) % editRange;
				reloadUnit = optionCursor == 1 ? 1 : 0;
			}
		} else
		if(isKeyPressed(0))
		{
			if(!editing && optionValues[1] == 0)
				optionValues[1] = 1;
			Unit unit;
			// Key 0 alternates, because editing flips after this switch: the first press loads a
			// row's range and current value, the second writes the edited value back.
			switch(optionCursor)
			{
			// Row 0 leaves for state 3; the true set here is flipped to false below, and actor id
			// 0 forces a reload the next time the menu draws.
			case 0:
				editing = true;
				optionValues[1] = 0;
				Chooser.changeState(3, 1);
				break;

			case 1:
				if(editing)
				{
					editUnitId = optionValues[optionCursor];
					if(BattleScene.units[editUnitId] == null)
						editUnitId = 1;
				} else
				{
					reloadUnit = 1;
					editMin = 1;
					editStep = 1;
					// Actor ids run from 1 to characterCount - 1.
					editRange = BattleScene.characterCount - 1;
					optionValues[optionCursor] = editMin;
				}
				break;

			case 2:
				if(editing)
				{
					(unit = BattleScene.units[editUnitId]).hp = (byte)optionValues[2];
				} else
				{
					unit = BattleScene.units[editUnitId];
					editMin = 1;
					editStep = 5;
					// HP runs from 1 to maxHp in steps of 5.
					editRange = unit.maxHp;
					optionValues[optionCursor] = unit.hp;
				}
				break;

			case 3:
				if(editing)
				{
					(unit = BattleScene.units[editUnitId]).exp = (short)(byte)optionValues[3];
				} else
				{
					unit = BattleScene.units[editUnitId];
					editMin = 1;
					editStep = 10;
					editRange = 99;
					optionValues[optionCursor] = unit.exp;
				}
				break;

			case 4:
				if(editing)
				{
					(unit = BattleScene.units[editUnitId]).arm = (byte)optionValues[optionCursor];
				} else
				{
					unit = BattleScene.units[editUnitId];
					// Arm runs from -1 to pieceStats.length - 1.
					editMin = -1;
					editStep = 5;
					editRange = Unit.pieceStats.length + 1;
					optionValues[optionCursor] = unit.arm;
				}
				break;

			case 5:
				if(editing)
				{
					(unit = BattleScene.units[editUnitId]).armCount = (byte)optionValues[optionCursor];
				} else
				{
					unit = BattleScene.units[editUnitId];
					editMin = 0;
					editStep = 5;
					editRange = 100;
					optionValues[optionCursor] = unit.armCount;
				}
				break;

			case 6:
				if(editing)
				{
					(unit = BattleScene.units[editUnitId]).easyMode = optionValues[optionCursor];
				} else
				{
					unit = BattleScene.units[editUnitId];
					editMin = 0;
					editStep = 1;
					editRange = 4;
					optionValues[optionCursor] = unit.easyMode;
				}
				break;

			case 7:
				if(editing)
				{
					// A unit not yet at status 5 is set to it; during side 0's turn it also
					// becomes the selected unit.
					if((unit = BattleScene.units[editUnitId]).status != 5)
					{
						if(Resources.getBattle().turnSide == 0)
							Resources.getBattle().selectedUnit = unit;
						unit.setStatus(5);
						optionValues[optionCursor] = 1;
					}
				} else
				{
					unit = BattleScene.units[editUnitId];
					optionValues[optionCursor] = unit.status != 5 ? 0 : 1;
				}
				break;

			case 8:
				if(editing)
				{
					(unit = BattleScene.units[editUnitId]).refresh();
					optionValues[optionCursor] = unit.upgrade;
				} else
				{
					unit = BattleScene.units[editUnitId];
					optionValues[optionCursor] = unit.upgrade;
				}
				break;

			case 9:
				if(editing)
				{
					int itemIndex;
					// Only item indexes below 100 load or write rows 10 and 11.
					if((itemIndex = optionValues[optionCursor]) < 100)
					{
						optionValues[optionCursor + 1] = Unit.pieceTypes[itemIndex];
						optionValues[optionCursor + 2] = Unit.backgroundSprite[itemIndex];
					}
					break;
				}
				editMin = 0;
				editStep = 10;
				editRange = 100;
				break;

			case 10:
				if(editing)
				{
					int itemIndex;
					if((itemIndex = optionValues[optionCursor - 1]) < 100)
						Unit.pieceTypes[itemIndex] = (byte)optionValues[optionCursor];
					break;
				}
				editMin = 0;
				editStep = 5;
				editRange = Unit.pieceStats.length;
				break;

			case 11:
				if(editing)
				{
					int itemIndex;
					if((itemIndex = optionValues[optionCursor - 2]) < 100)
						Unit.backgroundSprite[itemIndex] = (byte)optionValues[optionCursor];
					break;
				}
				editMin = 0;
				editStep = 5;
				editRange = Unit.pieceStats.length;
				break;

			case 12:
				// Each confirm while editing adds 100000 money; the row then shows the current
				// total.
				if(editing)
					Unit.addMoney(100000);
				optionValues[optionCursor] = Unit.money;
				break;
			}
			editing = !editing;
		}
		// reloadUnit is set whenever the actor id may have changed; the unit's fields are then
		// copied into rows 2..8.
		if(reloadUnit != 0)
		{
			editUnitId = optionValues[1];
			Unit unit1;
			if((unit1 = BattleScene.units[editUnitId]) != null)
			{
				optionValues[2] = unit1.hp;
				optionValues[3] = unit1.exp;
				optionValues[4] = unit1.arm;
				optionValues[5] = unit1.armCount;
				optionValues[6] = unit1.easyMode;
				optionValues[7] = unit1.status != 5 ? 0 : 1;
				optionValues[8] = unit1.upgrade;
			}
		}
	}

	/**
	 * Width of value's decimal digits in strip, counting 0 as one digit. With w =
	 * glyphSizes[strip * 2], value 0 gives w and value 45 gives 2w.
	 */
	public static int sumDigitWidths(int strip, int value)
	{
		int width = 0;
		do
			width += Config.glyphSizes[strip * 2];
		while((value /= 10) != 0);
		return width;
	}

	/**
	 * Only strips 0, 1 and 2 have an image; any other strip returns null.
	 */
	private static Image getNumberImage(int strip)
	{
		Image image = null;
		if(strip == 0)
			image = Resources.loadImage2(24);
		else
		if(strip == 1)
			image = Resources.loadImage2(28);
		else
		if(strip == 2)
			image = Resources.loadImage2(250);
		return image;
	}

	/**
	 * Draws the separator glyph at column 10 of the strip, just past the ten digits, as between
	 * two numbers; drawPlaceholder draws column 11, which stands in for a digit.
	 */
	public static void drawSeparator(Graphics g, int strip, int x, int y)
	{
		Chooser.drawImageRegion(g, getNumberImage(strip), 10 * Config.glyphSizes[strip * 2], 0, Config.glyphSizes[strip * 2], Config.glyphSizes[strip * 2 + 1], 0, x, y, 0);
	}

	public static void drawPlaceholder(Graphics g, int strip, int x, int y)
	{
		Chooser.drawImageRegion(g, getNumberImage(strip), 11 * Config.glyphSizes[strip * 2], 0, Config.glyphSizes[strip * 2], Config.glyphSizes[strip * 2 + 1], 0, x, y, 0);
	}

	/**
	 * Right-aligns to two digits. A one-digit value moves right by one glyph width; a longer
	 * value keeps only its last two digits, so 123 draws as 23.
	 */
	public static void drawNumber(Graphics g, int strip, int value, int x, int y)
	{
		// Value 0 also takes this branch and draws a single 0 one glyph to the right.
		if(value / 10 == 0)
			drawDigits(g, strip, value, x + Config.glyphSizes[strip * 2], y);
		else
			drawDigits(g, strip, value % 100, x, y);
	}

	public static void drawDigits(Graphics g, int strip, int value, int x, int y)
	{
		Image image = getNumberImage(strip);
		int rest = value;
		// digits are drawn right to left, starting at the last digit's slot
		int digitX = x + (sumDigitWidths(strip, value) - Config.glyphSizes[strip * 2]);
		// A do-while, so value 0 still draws one 0 glyph.
		do
		{
			// For value 45 and glyph width w, digitX starts at x + w: 5 is drawn there, then 4 at
			// x. Digit d is cut from x = d * w in the strip image.
			Chooser.drawImageRegion(g, image, (rest % 10) * Config.glyphSizes[strip * 2], 0, Config.glyphSizes[strip * 2], Config.glyphSizes[strip * 2 + 1], 0, digitX, y, 0);
			digitX -= Config.glyphSizes[strip * 2];
		} while((rest /= 10) > 0);
	}

	/**
	 * One frame: frameCounter rises, keys advance once so every handler this frame sees the same
	 * keyHold, the clip is reset, and the current state draws into the back buffer.
	 */
	public final void paint(Graphics g)
	{
		Graphics g1 = backGraphics;
		g1.setFont(font);
		frameCounter++;
		// Must run once per frame before any handler reads keys; isKeyPressed only sees what this
		// call produced.
		updateKeys();
		g1.setClip(0, 0, 176, 220);
		if(loading)
		{
			g1.setColor(0xffffff);
			g1.fillRect(0, 0, 176, 220);
			g1.setColor(0);
			Chooser.drawTextBox(g1, Resources.getString(0, 79), 156, 88, 55, 18, 17);
		} else
		{
			// States without a case leave the back buffer unchanged.
			switch(Chooser.getScreenState())
			{
			case 0:
				enterStartScreen();
				break;

			case 1:
				runIntro(g1);
				break;

			case 2:
				stepProgress(g1);
				break;

			case 3:
				runStageFrame(g1);
				break;

			case 4:
				runMenuFrame(g1);
				break;

			case 6:
				drawScene(g1);
				break;

			case 7:
				drawCreditsScreen(g1);
				break;

			case 8:
				drawChapterScreen(g1);
				break;

			case 9:
				drawCheatMenu(g1);
				break;

			case 17:
				runMessageScreen(g1);
				break;

			case 18:
				runEmptyScene(g1);
				break;

			case 19:
				drawPressStart(g1);
				break;

			case 20:
				drawSlotScreen(g1);
				break;

			case 21:
				drawSettingsScreen(g1);
				break;

			case 22:
				drawMoreGameScreen(g1);
				break;
			}
		}
		// Anchor 20 is TOP | LEFT.
		g.drawImage(backBuffer, 0, 0, 20);
	}

	/**
	 * Message screen for state 17: setup saves inputEnabled and forces it on so the screen gets
	 * keys 1 to 4. When the screen is done the saved value returns and play goes back to state 3,
	 * unless the latest load was mode 2 heading to state 4.
	 */
	private void runMessageScreen(Graphics g)
	{
		currentScreen.paint(g);
		if(Chooser.pollPending() == 0)
		{
			inputPrev = inputEnabled;
			inputEnabled = true;
			Chooser.setPending(1);
		}
		currentScreen.update(isKeyPressed(1), isKeyPressed(2), isKeyPressed(3), isKeyPressed(4));
		if(currentScreen.isDone())
		{
			inputEnabled = inputPrev;
			if(nextScene != 4 || loadMode != 2)
				Chooser.changeState(3, 1);
			currentScreen = null;
		}
	}

	/**
	 * More-games screen for state 22: shows urlPrompt with labels 39 and 40; key 0 or 1 opens url,
	 * key 2 quits, so both choices end the application.
	 */
	private void drawMoreGameScreen(Graphics g)
	{
		g.setColor(7021604);
		g.fillRect(0, 0, 176, 220);
		g.setColor(0xf1b361);
		g.fillRect(0, 0, 176, 2);
		g.fillRect(0, 218, 176, 2);
		g.fillRect(0, 0, 2, 220);
		g.fillRect(174, 0, 2, 220);
		Chooser.drawTextBox(g, urlPrompt, 160, 8, 55, 18, 20);
		drawLabels(g, 39, 40);
		if(isKeyPressed(0) || isKeyPressed(1))
			openUrl(url);
		else
		if(isKeyPressed(2))
			quitGame();
	}

	private void drawSlotScreen(Graphics g)
	{
		updateSlots();
		drawSlots(g);
	}

	/**
	 * Draws two slots 54 pixels apart from y 64, each with title string 47 + index and its label;
	 * the selector sits at y 80 + slot * 54.
	 */
	private void drawSlots(Graphics g)
	{
		drawBackground(g);
		Chooser.drawImageRegion(g, Resources.loadImage2(261), 0, 91, 28, 13, 0, 146, 207, 0);
		Chooser.drawImageRegion(g, Resources.loadImage2(261), 0, 26, 28, 13, 0, 2, 207, 0);
		BattleScene.drawItem(g, Resources.screenPanels[77], 0, 0);
		g.setColor(0xf1b361);
		g.drawString(Resources.getString(0, 46), 88, 24, 17);
		int rowY = 64;
		for(int l = 0; l < 2; l++)
		{
			g.drawString(Resources.getString(0, 47 + l), 88, rowY + 0, 17);
			g.drawString(BattleScene.labels[l], 88, rowY + 24, 17);
			rowY += 54;
		}

		if(slotMenuOpen)
		{
			// The sub-menu cursor is at (52, 86), moved to (50, 100) for the delete prompt.
			int cursorX = 52;
			int cursorY = 86;
			if(confirmOpen)
			{
				cursorX = 50;
				cursorY = 100;
			}
			BattleScene.drawItem(g, Resources.screenPanels[51], cursorX, cursorY);
			if(confirmOpen)
			{
				g.drawImage(Resources.loadImage2(248), 88, 76, 3);
				g.setColor(0xf1b361);
				g.drawString(Resources.getString(0, 65), 88, 68, 17);
			} else
			{
				g.setColor(0xf1b361);
				// The sub-menu rows are strings 50 and 51 at y 90 and 114.
				int textY = 90;
				for(int k1 = 0; k1 < 2; k1++)
				{
					g.drawString(Resources.getString(0, 50 + k1), 88, textY, 17);
					textY += 24;
				}

			}
		} else
		if(saveWaitFrames > 0)
		{
			g.drawImage(Resources.loadImage2(248), 88, 76, 3);
			g.setColor(0xf1b361);
			g.drawString(Resources.getString(0, 79), 88, 68, 17);
		} else
		{
			selector.x = 60;
			selector.y = 80 + selectedSlot * 54;
			selector.paint(g);
		}
		// The soft-key regions are hidden while a slot is being cleared.
		if(saveWaitFrames == 0)
		{
			Chooser.drawImageRegion(g, Resources.loadImage2(261), 0, 91, 28, 13, 0, 146, 207, 0);
			Chooser.drawImageRegion(g, Resources.loadImage2(261), 0, 26, 28, 13, 0, 2, 207, 0);
		}
	}

	/**
	 * Each slot is stored in record 1 + slot; record 0 holds its entry 3 and flag 18. Entry 3 =
	 * 0 is what updateSlots reads as an empty slot.
	 */
	private static void createSaveSlot(int slot)
	{
		Store.writeByte(0, 3, slot, (byte)0);
		Store.writeFlag(0, 18, slot, false);
		int record = 1 + slot;
		Store.openRecord(record, true);
		// Sets flag 2 for 15 indexes in the slot's record before it is closed.
		for(int k = 0; k < 15; k++)
			Store.writeFlag(record, 2, k, true);

		Store.closeRecord(record, true);
	}

	/**
	 * Slot screen logic for state 20: setup reads both slots and builds their labels; pending 1
	 * handles the clearing stages, the sub-menu and slot choice.
	 */
	private void updateSlots()
	{
		switch(Chooser.pollPending())
		{
		default:
			break;

		case 0:
			// Entry 3 marks a slot as used (0 means empty). Entry 5 picks the levelData row shown
			// in its label.
			Store.readBytes(0, 3, saveUsed, 0, 2);
			Store.readBytes(0, 5, saveLevels, 0, 2);
			saveWaitFrames = 0;
			for(int i = 0; i < 2; i++)
				if(saveUsed[i] == 0)
					BattleScene.labels[i] = Resources.getString(0, 49);
				else
					BattleScene.replaceMessagePart(i, 0, 45, "XX", (new StringBuffer()).append("").append(BattleScene.levelData[saveLevels[i]][0]).toString());

			slotMenuOpen = false;
			confirmOpen = false;
			selectedSlot = 0;

		// fall through

		case 4:
			Chooser.setPending(1);
			break;

		case 1:
			MenuItem panels[] = Resources.screenPanels;
			int row = 0;
			if(saveWaitFrames > 0)
			{
				// saveWaitFrames moves one stage per frame. At 1 the frame shows message 79,
				// reaching 2 clears the slot, and reaching 3 relabels it and returns to 0.
				saveWaitFrames++;
				if(saveWaitFrames == 2)
				{
					createSaveSlot(selectedSlot);
					Store.closeRecord(0, true);
					saveUsed[selectedSlot] = 0;
					break;
				}
				if(saveWaitFrames == 3)
				{
					BattleScene.labels[selectedSlot] = Resources.getString(0, 49);
					saveWaitFrames = 0;
				}
				break;
			}
			if(slotMenuOpen)
			{
				// Up or down flips whichever two-row choice is showing and moves highlight panel
				// 52 to row * 24.
				if(isKeyPressed(3) || isKeyPressed(4))
				{
					if(confirmOpen)
					{
						confirmChoice = 1 - confirmChoice;
						row = confirmChoice;
					} else
					{
						slotMenuChoice = 1 - slotMenuChoice;
						row = slotMenuChoice;
					}
					panels[52].setPos(0, row * 24);
				}
				if(isKeyPressed(0) || isKeyPressed(1))
					if(slotMenuChoice == 0)
					{
						// A used slot continues with the item set stored in its entry 5; an empty
						// slot starts with levelNumber 3.
						levelNumber = Store.readEntryByte(0, 5, selectedSlot);
						enterScene(1, 2, 3);
						Chooser.changeState(2, 0);
					} else
					if(confirmOpen)
					{
						// confirmChoice 0 deletes. The prompt opens with confirmChoice 1, so
						// confirming at once keeps the save.
						if(confirmChoice == 0)
						{
							createSaveSlot(selectedSlot);
							Store.closeRecord(0, true);
							saveUsed[selectedSlot] = 0;
							BattleScene.labels[selectedSlot] = Resources.getString(0, 49);
						}
						slotMenuOpen = false;
						confirmOpen = false;
					} else
					{
						confirmOpen = true;
						panels[52].setPos(0, (confirmChoice = 1) * 24);
						for(int i1 = 0; i1 < 2; i1++)
						{
							panels[53 + i1 * 2].setVisible(true);
							panels[54 + i1 * 2].setVisible(true);
							panels[54 + i1 * 2].setData(new short[] {
								14, 0, (short)((13 + i1) * 16), 54, 16
							});
						}

					}
				// Key 2 closes the sub-menu and any prompt, back to slot choice.
				if(isKeyPressed(2))
				{
					slotMenuOpen = false;
					confirmOpen = false;
				}
				break;
			}
			selector.update();
			// There are two slots, so up or down swaps between them.
			if(isKeyPressed(3) || isKeyPressed(4))
				selectedSlot = 1 - selectedSlot;
			// An empty slot starts a new game at once with item set 3, loading mode 1 into state
			// 3; a used slot opens the sub-menu with continue highlighted and panels 54 and 56
			// hidden.
			if(isKeyPressed(0) || isKeyPressed(1))
				if(saveUsed[selectedSlot] == 0)
				{
					levelNumber = 3;
					enterScene(1, 2, 3);
					Chooser.changeState(2, 0);
				} else
				{
					row = 0;
					panels[52].setPos(0, 0);
					for(int l = 0; l < 2; l++)
					{
						panels[53 + l * 2].setVisible(true);
						panels[54 + l * 2].setVisible(false);
					}

					slotMenuOpen = true;
					slotMenuChoice = 0;
				}
			// Key 2 returns to the title menu.
			if(isKeyPressed(2))
				Chooser.changeState(4, 0);
			break;

		case 2:
			break;

		case 3:
			break;
		}
	}

	/**
	 * Clears keys so no press carries over the hide, pauses music, and sets pending 3 unless
	 * resumeOnShow is off.
	 */
	public final void hideNotify()
	{
		hidden = true;
		clearKeys();
		Audio.pauseMusic();
		if(resumeOnShow)
			Chooser.setPending(3);
	}

	/**
	 * After a normal hide, pending becomes 4; in battle, input is forced on so updateStage can
	 * read key 2, and music waits for that key; elsewhere music resumes at once.
	 */
	public final void showNotify()
	{
		hidden = false;
		if(resumeOnShow)
		{
			Chooser.setPending(4);
			if(Chooser.getScreenState() == 3)
			{
				inputPrev = inputEnabled;
				inputEnabled = true;
			} else
			{
				Audio.resumeMusic();
			}
		} else
		{
			Audio.resumeMusic();
		}
		// Reset here, so only one hide and show after openScreen is skipped.
		resumeOnShow = true;
	}

	/**
	 * Never ends: sleeps 100 ms, then asks for a repaint unless hidden, giving roughly ten frames
	 * per second.
	 */
	public final void run()
	{
		do
		{
			try
			{
				Thread.sleep(100L);
			}
			catch(InterruptedException interruptedexception)
			{
				interruptedexception.printStackTrace();
			}
			if(!hidden)
				repaint();
		} while(true);
	}

	/**
	 * Maps the lowest pressed key slot to a battle input code: slot 0 gives 5, 1 gives 10, 2 gives
	 * 6, 3 to 6 give 1 to 4, 11 to 13 give 7 to 9; other slots or no key give 0.
	 */
	public static int getInputCode()
	{
		int code = 0;
		switch(getPressedKey())
		{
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

	public static boolean isInputEnabled()
	{
		return inputEnabled;
	}

	/**
	 * Each lock turns input off and adds one depth.
	 */
	public static void lockInput()
	{
		inputEnabled = false;
		lockDepth++;
	}

	/**
	 * Each unlock removes one depth and turns input on only at 0; force drops all depth. Example:
	 * two locks, then one unlock leaves input off, and the second turns it on. When input is
	 * already on, nothing changes.
	 */
	public static void unlockInput(boolean force)
	{
		if(!inputEnabled)
		{
			if(lockDepth > 0)
				lockDepth--;
			if(force)
				lockDepth = 0;
			if(lockDepth == 0)
				inputEnabled = true;
		}
	}

	public static void enableKeyRepeat()
	{
		keyRepeat = true;
	}

	public static void disableKeyRepeat()
	{
		keyRepeat = false;
	}

	/**
	 * Returns the lowest key slot pressed this frame. Returns -1 when none is pressed, or when
	 * input is off without BattleScene.scriptActive.
	 */
	private static int getPressedKey()
	{
		if(inputEnabled || BattleScene.scriptActive)
		{
			for(int i = 0; i < keyHold.length; i++)
				if(keyHold[i] > 0)
					return i;

		}
		return -1;
	}

	/**
	 * True only on the frame after a press (see updateKeys). False for every key while input is
	 * off, unless BattleScene.scriptActive is set.
	 */
	private static boolean isKeyPressed(int key)
	{
		if(!inputEnabled && !BattleScene.scriptActive)
			return false;
		return keyHold[key] > 0;
	}

	/**
	 * Press flags are kept, so a press that arrives before the next updateKeys still counts.
	 */
	public static void clearKeys()
	{
		for(int i = 0; i < keyHold.length; i++)
		{
			keyHold[i] = 0;
			keyReleasedFlags[i] = false;
		}

	}

	/**
	 * Keys are edge-triggered: a press makes keyHold 1 for the next paint only, then it drops to
	 * 0. While keyRepeat is set the old value is negated instead, so an unreleased 1 reads -1 and
	 * 1 on alternate frames. A press and release that both arrive between two paints cancel, and
	 * the key is never seen.
	 */
	private static void updateKeys()
	{
		for(int i = 0; i < 14; i++)
		{
			if(keyRepeat)
				keyHold[i] = -keyHold[i];
			else
				keyHold[i] = 0;
			if(keyPressedFlags[i])
			{
				keyHold[i] = 1;
				keyPressedFlags[i] = false;
			}
			if(keyReleasedFlags[i])
			{
				keyHold[i] = 0;
				keyReleasedFlags[i] = false;
			}
		}

	}

	/**
	 * The platform key code is passed through shuiHuMIDlet.minisoyoKeyConvert first.
	 */
	public final void keyPressed(int keyCode)
	{
		setKeyPressed(shuiHuMIDlet.minisoyoKeyConvert(keyCode));
	}

	/**
	 * Maps a converted code to a slot; negative codes count as positive and unmatched codes are
	 * ignored. 53, 50, 56, 52, 54, 49, 51, 55, 57, 48, 42 and 35 are the Canvas KEY_NUM5, 2, 8, 4,
	 * 6, 1, 3, 7, 9, 0, KEY_STAR and KEY_POUND codes. Screens treat slots 3 and 4 as up and down,
	 * and 5 and 6 as left and right.
	 */
	private static void setKeyPressed(int keyCode)
	{
		if(keyCode < 0)
			keyCode = -keyCode;
		switch(keyCode)
		{
		case 5:
		case 53:
			keyPressedFlags[0] = true;
			return;

		case 6:
			keyPressedFlags[1] = true;
			return;

		case 7:
			keyPressedFlags[2] = true;
			return;

		case 1:
		case 50:
		case 116:
			keyPressedFlags[3] = true;
			return;

		case 2:
		case 56:
		case 98:
			keyPressedFlags[4] = true;
			return;

		case 3:
		case 52:
		case 102:
			keyPressedFlags[5] = true;
			return;

		case 4:
		case 54:
		case 104:
			keyPressedFlags[6] = true;
			return;

		case 49:
			keyPressedFlags[7] = true;
			return;

		case 51:
			keyPressedFlags[8] = true;
			return;

		case 55:
			keyPressedFlags[9] = true;
			return;

		case 57:
			keyPressedFlags[10] = true;
			return;

		case 42:
		case 117:
			keyPressedFlags[11] = true;
			return;

		case 35:
		case 106:
			keyPressedFlags[12] = true;
			return;

		case 48:
			keyPressedFlags[13] = true;
			return;
		}
	}

	public final void keyRepeated(int keyCode)
	{
		shuiHuMIDlet.minisoyoKeyConvert(keyCode);
	}

	public final void keyReleased(int keyCode)
	{
		setKeyReleased(shuiHuMIDlet.minisoyoKeyConvert(keyCode));
	}

	/**
	 * Same code-to-slot mapping as setKeyPressed, for releases.
	 */
	private static void setKeyReleased(int keyCode)
	{
		if(keyCode < 0)
			keyCode = -keyCode;
		switch(keyCode)
		{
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

		case 1:
		case 50:
		case 116:
			keyReleasedFlags[3] = true;
			break;

		case 2:
		case 56:
		case 98:
			keyReleasedFlags[4] = true;
			break;

		case 3:
		case 52:
		case 102:
			keyReleasedFlags[5] = true;
			break;

		case 4:
		case 54:
		case 104:
			keyReleasedFlags[6] = true;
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
		// Every release, whatever the key, also resets the pointer slot, the pointerGrid diagonal
		// and slotChoices[0].
		pointerSlot = 0;
		pointerGrid[0][0] = pointerGrid[1][1] = 0;
		slotChoices[0] = -1;
	}

	public final void pointerPressed(int x, int y)
	{
	}

	public final void pointerReleased(int x, int y)
	{
	}

	/**
	 * Replaces matches left to right, resuming after each one, so inserted replacement text is
	 * not searched again. With no match, text itself is returned.
	 */
	public static String replaceAll(String text, String target, String replacement)
	{
		int index;
		if((index = text.indexOf(target)) != -1)
		{
			StringBuffer buffer = new StringBuffer();
			int start = 0;
			// Example: replaceAll("a{x}b{x}", "{x}", "1") returns "a1b1".
			do
			{
				buffer.append(text.substring(start, index));
				buffer.append(replacement);
				start = index + target.length();
			} while((index = text.indexOf(target, start)) != -1);
			buffer.append(text.substring(start));
			text = buffer.toString();
		}
		return text;
	}

	/**
	 * Builds a 176x220 MessageScreen with the shared font, starts it with the given index and
	 * switches to state 17, where runMessageScreen drives it; resumeOnShow is cleared first.
	 */
	public static void openScreen(int i)
	{
		resumeOnShow = false;
		Object obj = null;
		Screen screen;
		(screen = new MessageScreen(Display.getDisplay(midlet), shuiHuMIDlet.AudioController, 176, 220, 6, 7, true, shuiHuMIDlet.optionStore)).setFont(font);
		screen.init(i);
		currentScreen = screen;
		Chooser.changeState(17, 0);
	}

	/**
	 * Fills an item text template from itemTable row i: {value} with column 0, {price} with
	 * priceUnit and {sendtimes} with their integer quotient, so 6 and 2 give 3.
	 */
	private static String formatItemDesc(String s, int i)
	{
		Object obj = null;
		byte abyte0[] = Resources.itemTable[i];
		String s1 = replaceAll(s, "{value}", (new StringBuffer()).append("").append(abyte0[0]).toString());
		String s2 = replaceAll(s1, "{price}", (new StringBuffer()).append("").append(Resources.priceUnit).toString());
		return replaceAll(s2, "{sendtimes}", (new StringBuffer()).append("").append(abyte0[0] / Resources.priceUnit).toString());
	}

	/**
	 * j above 0 adds j to item i's stored count; flag true applies the item's effect by id, and
	 * flag false acts only for items 0 and 2.
	 */
	public final void useItem(int i, boolean flag, int j)
	{
		byte byte0 = 0;
		if(j > 0)
		{
			byte0 = (byte)(Store.readEntryByte(0, 7, i) + j);
			int l = 0;
			// The cap is the largest multiple of column 0 not above 100, or 100 when column 0 is 0
			// or less. Example: column 0 of 30 gives a cap of 90, so a count of 80 plus 30 is not
			// written.
			if((l = Resources.itemTable[i][0]) > 0)
				l = (100 / l) * l;
			else
				l = 100;
			if(byte0 <= l)
				Store.writeByte(0, 7, i, byte0);
		}
		if(flag)
		{
			switch(i)
			{
			case 1:
				// Sets flag 18 for the slot, the flag getItemStatus checks, and sets
				// Unit.pathCosts to 2 right away, as setupStage does on later loads.
				Store.writeFlag(0, 18, selectedSlot, true);
				Unit.pathCosts = 2;
				break;

			case 0:
				// Item 0 adds money, closes record 0, and opens a battle menu dialog showing
				// message 74.
				Unit.addMoney(3000);
				Store.closeRecord(0, true);
				BattleScene scene = null;
				(scene = Resources.getBattle()).showActionMenu();
				scene.setMenuState(3);
				scene.menuSelection = 4;
				Resources.screenPanels[0].setVisible(false);
				scene.showChoice(50, 100);
				BattleScene.choiceVisible = false;
				scene.choice = 0;
				scene.showDialog(Resources.getString(0, 74), 104);
				BattleScene.setHotkeys(54, -1);
				scene.confirmPending = true;
				break;

			case 2:
				Unit.setEnabled(true);
				break;

			case 4:
				// Item 4 unlocks pieces 26 to 30 together; items 6 to 10 each unlock one of them.
				int k = 0;
				for(k = 0; k < 5; k++)
					Unit.unlockPiece(26 + k);

				break;

			case 5:
				Unit.reset();
				break;

			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				Unit.unlockPiece(26 + (i - 6));
				break;

			case 3:
				Unit.addMoney(8000);
				break;
			}
		} else
		if(i == 0)
		{
			// With enterScene as defined here, mode 2 and delay 2 give stepCount 2 + 2 + 1 = 5.
			shuiHuMIDlet.AudioController.enterScene(2, 2, 4);
			Chooser.changeState(2, 0);
		} else
		if(i == 2)
			Unit.setEnabled(false);
	}

	/**
	 * Column 4 picks the name: a non-negative value indexes itemStrings directly, and a negative
	 * one names a template filled by formatItemDesc, so -5 uses itemStrings[5].
	 */
	public final String getItemName(int i)
	{
		byte byte0 = 0;
		if((byte0 = Resources.itemTable[i][4]) >= 0)
			return Resources.itemStrings[byte0];
		else
			return formatItemDesc(Resources.itemStrings[-byte0], i);
	}

	public final int getItemCount(int i)
	{
		// The count stored at entry 7 of record 0, which useItem adds to.
		byte byte0 = Store.readEntryByte(0, 7, i);
		return byte0;
	}

	/**
	 * Same lookup as getItemName, using column 3.
	 */
	public final String getItemDesc(int i)
	{
		byte byte0 = 0;
		if((byte0 = Resources.itemTable[i][3]) >= 0)
			return Resources.itemStrings[byte0];
		else
			return formatItemDesc(Resources.itemStrings[-byte0], i);
	}

	/**
	 * Columns 1 and 2 give two strings, each resolved as in getItemName.
	 */
	public final String[] getItemDetails(int i)
	{
		byte byte0 = 0;
		String as[] = null;
		as = new String[2];
		if((byte0 = Resources.itemTable[i][1]) >= 0)
			as[0] = Resources.itemStrings[byte0];
		else
			as[0] = formatItemDesc(Resources.itemStrings[-byte0], i);
		if((byte0 = Resources.itemTable[i][2]) >= 0)
			as[1] = Resources.itemStrings[byte0];
		else
			as[1] = formatItemDesc(Resources.itemStrings[-byte0], i);
		return as;
	}

	/**
	 * Item 0 gives 2 once its count reaches column 0; item 1 gives 1 at that count and 2 when flag
	 * 18 is also set for selectedSlot; other items and lower counts give 0.
	 */
	public final int getItemStatus(int i)
	{
		byte byte0 = 0;
		int j = 0;
		if(i == 0)
		{
			if((byte0 = Store.readEntryByte(0, 7, i)) >= Resources.itemTable[i][0])
				j = 2;
		} else
		if(i == 1)
			if((byte0 = Store.readEntryByte(0, 7, i)) >= Resources.itemTable[i][0])
			{
				if(Store.readEntryFlag(0, 18, selectedSlot))
					j = 2;
				else
					j = 1;
			}
		return j;
	}

	/**
	 * Column 0 is also the count threshold in getItemStatus and the base of the cap in useItem.
	 */
	public final int getItemPrice(int i)
	{
		return Resources.itemTable[i][0];
	}

	public final int getSellPrice()
	{
		return Resources.priceUnit;
	}
}
