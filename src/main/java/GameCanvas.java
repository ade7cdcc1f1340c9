/*
 * Runs the whole game from one Canvas. The constructor starts a thread that calls repaint about
 * every 100 ms, and each paint first turns the key events gathered since the last frame into
 * per-frame key state. It then dispatches on Draw.getSceneId() to one scene handler, which both
 * updates and draws into a 320x240 back buffer that is copied to the screen at the end. Most
 * handlers treat Draw.getState() as a small state machine: state 0 is handled as entry, and
 * hideNotify and showNotify set states 3 and 4. Loading is staged: enterScene picks a script, and
 * the loading scene runs one script entry per frame before switching to the requested scene. The
 * DataSource methods at the end answer the prompt pages opened by openScene, reading
 * GameResources.byteTables and counters kept in save file 0.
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
 * Implements Runnable so the thread created in the field below can drive frames, and DataSource so
 * SendPage can ask for names, strings and counters by index.
 */
public final class GameCanvas extends Canvas implements Runnable, DataSource {
	/**
	 * Created with this canvas as its target and started at the end of the constructor, so run()
	 * only begins once Draw has been initialised.
	 */
	public Thread gameThread = new Thread(this);

	private boolean soundOn = false;

	/**
	 * Set by openScene and painted by scene 17. drawPromptScene sets it back to null once the
	 * page's updateState returns true.
	 */
	public static SendPromptCanvas currentScene = null;

	public static Font smallFont;

	/**
	 * Set by the constructor and used for application properties, platformRequest and destroyApp.
	 */
	public static shuiHuMIDlet midlet;

	public static String eqpId = null;

	public static String cId = null;

	/**
	 * Assigned in initGame only when the "url" attribute starts with "http".
	 */
	public static String moreGameUrl = null;

	public static String moreGamePrompt = null;

	/**
	 * True only when the "moregame" attribute is "1" or "true" and the url check passes. When
	 * false, menu entry 4 is skipped and confirming the exit box quits at once.
	 */
	public static boolean moreGameEnabled = false;

	/**
	 * Created by load step 0 and moved by the save menu. It must exist before scene 20 is drawn.
	 */
	public static MovingSprite selectorSprite = null;

	public static MovingSprite arrowSprite = null;

	public static MovingSprite arrowDownSprite = null;

	public static MovingSprite arrowLeftSprite = null;

	public static MovingSprite arrowRightSprite = null;

	public static MovingSprite confirmSprite = null;

	/**
	 * This and the next two are set to null by releaseAllAssets, so load step 58 creates only the
	 * ones that are missing.
	 */
	public static MovingSprite attackRangeSprite = null;

	public static MovingSprite moveRangeSprite = null;

	public static MovingSprite useRangeSprite = null;

	/**
	 * Scene passed to Draw.changeScene when the loading scene finishes.
	 */
	public int nextScene = 0;

	/**
	 * Row of loadScripts being run by the loading scene. drawPromptScene also reads it together
	 * with nextScene.
	 */
	public static int loadScript = -1;

	/**
	 * -1 means no tip text on the loading screen. Scripts 1 and 3 pick one of six tips from text
	 * group 21.
	 */
	public int tipIndex = -1;

	/**
	 * Sequence 0 to 2 of the loading animation. It is -1 together with loadingSpriteId when no
	 * animation is shown.
	 */
	public int loadingSequence = -1;

	public int loadingSpriteId = -1;

	/**
	 * Frames spent in the loading scene so far. It drives both the script position and the
	 * percentage.
	 */
	public int stepIndex = 0;

	/**
	 * Frames to wait before the first script entry runs. It starts at half the delay and grows by
	 * one for each extra frame that step 59 takes.
	 */
	public int stepOffset = 0;

	/**
	 * Number of preloadList pairs already run by step 59.
	 */
	public int preloadIndex = 0;

	/**
	 * Frame count of the whole load, set by enterScene. The scene changes when stepIndex reaches
	 * it.
	 */
	public int totalSteps = 0;

	/**
	 * Level to load. It is 3 for a new game and is taken from byte 5 of the slot when continuing.
	 * Steps 50 and the scene path read it.
	 */
	public static int levelNumber = 3;

	/**
	 * Pairs of values run one pair per frame by step 59.
	 */
	public short[] preloadList;

	public MovingSprite loadingSprite = null;

	public static boolean progressSaved = false;

	/**
	 * Loading scripts, one row per script index given to enterScene. drawStep runs one entry per frame
	 * through runLoadStep. Ids 300 to 302 release assets and the others load them, so the order
	 * within a row is the order in which resources exist.
	 */
	private static final int[][] loadScripts = new int[][] { { 4, 0, 56, 2 }, { 300, 55, 57, 50, 59, 51, 52, 53, 58, 54, 61 }, { 301, 2 }, { 302, 50, 59, 51, 52, 53, 58, 54, 61 } };

	/**
	 * 1 loads the logo image, 2 to 19 show it, 20 waits for the sound choice, and 21 leaves for
	 * the loading scene.
	 */
	public int logoState = 1;

	public Image logoImage = null;

	/**
	 * Six entries, indexed by MenuCursor.getSelected() for menu positions 0 to 5.
	 */
	public int[] menuLabelRows = new int[] { 0, 3, 1, 2, 5, 4 };

	/**
	 * Index into smsModeNames. Key 12 cycles it 0 to 3 when FeatureFlags.isDemo() holds, and it is
	 * passed to BackgroundTask.setPendingState.
	 */
	public int smsModeIndex = 0;

	public String[] smsModeNames = new String[] {
            "Normal",
            "BuildIn",
            "Skip",
            "Fail"
    };

	/**
	 * Top y of the credits text. It is reset to 50 whenever the credits are opened or the text has
	 * scrolled past.
	 */
	public int creditsY = 50;

	/**
	 * Height returned by drawTextBox for the credits text. It is used by updateCreditsScroll to
	 * decide whether to scroll and when to wrap.
	 */
	public int creditsHeight = 0;

	/**
	 * Frames waited before scrolling starts. Scrolling begins once it reaches 20.
	 */
	public int scrollPause = 0;

	public int topicTitleId = 0;

	public int topicLineCount = 0;

	public int[][] helpTopics = new int[][] { { 1, 6 }, { 8, 1 }, { 15, 1 }, { 19, 1 }, { 25, 3 }, { 40, 6 }, { 48, 4 }, { 58, 2 }, { 103, 1 }, { 66, 3 }, { 71, 2 }, { 76, 2 }, { 80, 2 }, { 84, 3 }, { 88, 1 }, { 95, 1 } };

	public int selectedIndex = 0;

	/**
	 * Last valid row of helpTopics. Left and right keys wrap selectedIndex inside 0 to 15.
	 */
	public int maxIndex = 15;

	/**
	 * Top y of the help text. It is moved by listStep per scroll and reset to 75 when the topic
	 * changes.
	 */
	public int listY = 75;

	/**
	 * y just below the last help line drawn in the previous frame. Down scrolling and the down
	 * arrow both test it against the clip window.
	 */
	public int listEndY = 0;

	/**
	 * Down scrolls done for this topic. Up scrolling is allowed only while it is above 0.
	 */
	public int listScrollSteps = 0;

	/**
	 * Scroll distance and clip height, set to 126 by drawHelpTopic, so the window spans y 75 to
	 * 201.
	 */
	public int listStep = 0;

	public int fontHeight = 0;

	public int titleLength = 0;

	public MovingSprite bgSprite = null;

	public Image bgImage = null;

	private boolean menuMusicStarted = false;

	/**
	 * Row 0 returns to the game. Rows 1 to 8 act on one actor, rows 9 to 11 on an item slot, and
	 * row 12 on gold.
	 */
	public String[] optionNames = new String[] {
            "resume",
            "actor Id",
            "HP",
            "Exp",
            "arm",
            "arm count",
            "aiStrategy",
            "kill",
            "up1grade",
            "itemIndex",
            "item",
            "itemCount",
            "get 10^5 money" };
	/**
	 * Sized from optionNames so every row has a value.
	 */
	public int[] optionValues = new int[this.optionNames.length];

	/**
	 * Selected row, wrapping over all 13 rows while browsing.
	 */
	public int optionCursor = 0;

	/**
	 * Toggled by key 0. The first press loads the row's value and limits, and the second press
	 * writes the value back.
	 */
	public boolean optionEditing = false;

	public int optionActorId = 0;

	/**
	 * Step, range and minimum set when editing starts. Values wrap inside optionMin to optionMin +
	 * optionRange - 1.
	 */
	public int optionStep = 1;

	public int optionRange = 1;

	public int optionMin = 0;

	/**
	 * Every scene draws here, and paint copies it to the screen once per frame. It is never
	 * cleared between frames, so a scene that draws nothing leaves the last picture.
	 */
	public Image backBuffer = Image.createImage(320, 240);

	public Graphics backGraphics = this.backBuffer.getGraphics();

	/**
	 * Byte 3 of save file 0 for each of the two slots. 0 marks an empty slot.
	 */
	public byte[] saveFlags = new byte[2];

	/**
	 * Byte 5 of save file 0 for each slot, the saved level used to label the slot and to continue.
	 */
	public byte[] saveLevels = new byte[2];

	/**
	 * True while the continue-or-clear submenu of a used slot is shown.
	 */
	public boolean saveMenuOpen;

	/**
	 * Slot 0 or 1. It selects save file 1 + saveSlot and the per-slot bytes and flags in file 0.
	 */
	public static int saveSlot = 0;

	/**
	 * Submenu choice: 0 loads the slot, and 1 asks to clear it.
	 */
	public int saveChoice = 0;

	/**
	 * Shared by the title exit box and the save clear box. Both set it on open and clear it on
	 * close.
	 */
	public boolean confirmOpen;

	/**
	 * 0 confirms and 1 cancels. Both boxes open on 1.
	 */
	private int confirmChoice = 1;

	public int saveWaitFrames = 0;

	/**
	 * While set, run() skips repaint, so no frames advance.
	 */
	public static boolean hidden = false;

	/**
	 * openScene clears it so that a hide and show while the prompt page is up do not push the
	 * scene to states 3 and 4. showNotify sets it back to true.
	 */
	public static boolean resumeOnShow = true;

	/**
	 * Starts at -1 so the first paint counts as frame 0.
	 */
	public static long frameCounter = -1;

	/**
	 * One entry per logical key 0 to 13. A value above 0 means the key counts as pressed in this
	 * frame.
	 */
	public static int[] keyHeld = new int[14];

	/**
	 * Set from the event thread by onKeyDown and consumed once per frame by updateKeys.
	 */
	public static boolean[] keyPressedFlags = new boolean[14];

	public static boolean[] keyReleasedFlags = new boolean[14];

	/**
	 * When false, isKeyPressed and getPressedKey report nothing unless GameScreen.dialoguePending
	 * is set.
	 */
	private static boolean inputEnabled = true;

	/**
	 * Holds inputEnabled while the prompt page or the pause screen forces input on, so it can be
	 * put back afterwards.
	 */
	private static boolean inputEnabledSaved = true;

	/**
	 * Number of disableInput calls not yet undone.
	 */
	private static int inputLockDepth = 0;

	/**
	 * Chosen by enableKeyRepeat and disableKeyRepeat, and read by updateKeys.
	 */
	private static boolean keyRepeat = false;

	public static int pointerX;

	public static int pointerY;

	public static boolean pointerDown = false;

	public static int pointerSlot = 0;

	/**
	 * Two rows of two values. onKeyUp zeroes two of these cells on every key release.
	 */
	public static int[][] touchState = new int[][] { { 0, 0 }, { 0, 0 } };

	public static int[] touchSlot = new int[] { 0, 0 };

	/**
	 * While true, paint shows text 79 instead of running any scene.
	 */
	public static boolean loading = false;

	/**
	 * The order matters: the font and midlet reference are set and Draw is initialised before the
	 * thread starts painting.
	 */
	public GameCanvas(shuiHuMIDlet midlet) {
		smallFont = Font.getFont(0, 1, 8);
		GameCanvas.midlet = midlet;
		// Full-screen mode is what the fixed 320x240 layout assumes.
		super.setFullScreenMode(true);
		Draw.initSystem();
		Draw.initScreen();

		this.gameThread.start();
	}

	/**
	 * With animate set the sprite advances one frame after it is drawn. Without it, it is pinned to
	 * frame 0.
	 */
	public static void drawSprite(Graphics graphics, MovingSprite sprite, int x, int y,
                                  boolean animate) {
		sprite.x = x;
		sprite.y = y;
		if (!animate) {
			sprite.setFrame(0);
		}
		sprite.draw(graphics);
		if (animate) {
			sprite.update();
		}
	}

	/**
	 * An index of -1 skips that side. Labels are drawn top-centred (anchor 17) at x 10 and x 310,
	 * y 217.
	 */
	private static void drawSoftKeyLabels(Graphics graphics, int leftIndex,
                                    int rightIndex) {
		graphics.setColor(16777215);
		if (leftIndex != -1)
			graphics.drawString(GameResources.getText(0, leftIndex), 10,
					217, 17);
		if (rightIndex != -1)
			graphics.drawString(GameResources.getText(0, rightIndex), 310,
					217, 17);
	}

	/**
	 * Flag 1 is stored inverted in GameScreen.showBattleScenes, and sound is on whenever the stored
	 * volume is above 0.
	 */
	private void loadSettings() {
		// Loads file 0 before reading it: byte 0 is the volume index, and flags 1 and 2 hold the
		// battle scene and fast move settings.
		SaveStorage.loadSave(0, true);
		byte soundLevel = SaveStorage.getByte(0, 0);
		GameScreen.showBattleScenes = !SaveStorage.getFlag(0, 1);
		GameScreen.fastMove = SaveStorage.getFlag(0, 2);
		MusicPlayer.setVolumeIndex(soundLevel);

		this.soundOn = soundLevel > 0;
		MusicPlayer.setSoundEnabled(this.soundOn);
	}

	/**
	 * Runs once from scene 0. It reads settings, refreshes and stores the ChannelSelector state,
	 * loads text group 0 and then reads the application attributes before Draw.finishLoading.
	 */
	private void initGame() {
		String version = midlet.getAppProperty("MIDlet-Version");

		loadSettings();
		ChannelSelector.loadState();
		ChannelSelector.updateDate();
		ChannelSelector.saveState();
		GameResources.loadTexts(0);
		String moreGame = null;
		eqpId = Draw.getAttribute("eqpId");
		// The "moregame" attribute is read into moreGame, which is then reused for the url.
		moreGameEnabled = (moreGame = Draw.getAttribute("moregame")).equals("1")
				|| moreGame.equals("true");
		if (moreGameEnabled) {
			if ((moreGame = Draw.getAttribute("url")).startsWith("http")) {
				moreGameUrl = moreGame;
				moreGamePrompt = Draw.getAttribute("urlprompt");
			} else {
				moreGameEnabled = false;
			}
		}
		cId = Draw.getAttribute("cId");
		Draw.finishLoading();
	}

	/**
	 * Only states 0 and 4 change anything, and both move to state 1. Scene 6 draws nothing else.
	 */
	private static void handleEngineState() {
		switch (Draw.getState()) {
		case 0:
			Draw.setNextState(1);
			break;
		case 1:
			break;
		case 2:
			break;
		case 3:
			break;
		case 4:
			Draw.setNextState(1);
			break;
		}
	}

	private void drawStatic(Graphics graphics) {
		handleEngineState();
	}

	/**
	 * Scene 0 handler: after initGame it moves straight to the logo scene 1.
	 */
	private void startGame() {
		initGame();
		Draw.changeScene(1, 0);
	}

	/**
	 * Rejection loop: it keeps drawing from Draw.randomRange(69, 100) while the id is one of the
	 * ten excluded values, then returns the first id outside that list.
	 */
	public static int randomLoadingSprite() {
		int id;
		while ((id = Draw.randomRange(69, 100)) == 71 || id == 72 || id == 73
				|| id == 74 || id == 75 || id == 78 || id == 80
				|| id == 81 || id == 89 || id == 91) {
			;
		}
		return id;
	}
/*
 * 加载当前游戏场景
 */
	public final void enterScene(int script, int sceneDelay, int scene) {
		MusicPlayer.stopAll();
		preloadIndex = 0;
		loadScript = script;
		nextScene = scene;
		stepIndex = 0;
		// Integer half of the delay: a delay of 2 waits one frame before the script and one after
		// it.
		stepOffset = sceneDelay / 2;
		tipIndex = -1;
		loadingSequence = -1;
		loadingSpriteId = -1;
		totalSteps = loadScripts[script].length + sceneDelay + 1;
		// Tip texts come from group 21, which drawStep releases when the load ends.
		GameResources.loadTexts(21);
		// Scripts 1 and 3 are the level loads. Only they get a tip, an animation and the scene
		// path preload.
		if (script == 1 || script == 3) {
			tipIndex = Draw.randomInt(6);
			loadingSpriteId = randomLoadingSprite();
			loadingSequence = 0;
			loadingSprite = GameResources.createSprite(loadingSpriteId);
			loadingSprite.setSequence(loadingSequence, 1);
			loadingSprite.type = 1;
			preloadList = GameResources.loadScenePath(levelNumber);
			// Step 59 repeats once per script pair (see runLoadStep), so each pair in preloadList
			// adds one frame to the total.
			totalSteps += preloadList.length / 2;
		}
	}

	/**
	 * Draws the black screen, the optional tip and animation, and the text-0 label 42 followed by
	 * the percentage.
	 */
	private void drawLoadingScreen(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 320, 240);
		graphics.setColor(16777215);
		if (this.tipIndex != -1) {
			Draw
					.drawTextBox(graphics, GameResources.getText(21,
							tipIndex), 280, 20, 80, 18, 20);
		}
		if (this.loadingSpriteId != -1) {
			drawSprite(graphics, this.loadingSprite, 208, 208, true);
			if (!this.loadingSprite.visible) {
				// When the loading animation ends, the next of its three sequences is started.
				this.loadingSequence = ((this.loadingSequence + 1) % 3);
				this.loadingSprite.setSequence(this.loadingSequence, 1);
			}
		}
		int percent;
		// Uses totalSteps - 1 as 100%. stepIndex reaches totalSteps on the final frame, so the cap
		// keeps it at 100. Example: totalSteps 6 and stepIndex 6 give 120, which is shown as 100.
		if ((percent = this.stepIndex * 100 / (this.totalSteps - 1)) > 100)
			percent = 100;
		graphics.drawString(new StringBuffer().append(
				GameResources.getText(0, 42)).append(percent).append("%")
				.toString(), 180, 218, 0);
	}

	/**
	 * Undoes load step 2 and also releases sprite 102. It runs as id 300 at the start of script 1.
	 */
	private void releaseMenuAssets() {
		GameResources.releaseSprite(102);
		GameResources.releaseSprite(103);
		this.bgSprite = null;
		this.bgImage = null;
	}

	/**
	 * Id 301, run by script 2 on the way back to the menu. It releases the base assets plus the
	 * text groups of step 57 and the id ranges of steps 58 and 0. Nulling the static sprites lets
	 * step 58 recreate them on the next level load.
	 */
	private void releaseAllAssets() {
		releaseBaseAssets();
		GameResources.releaseTexts(1);
		GameResources.releaseTexts(2);
		GameResources.releaseTexts(3);
		GameResources.releaseTexts(20);
		GameResources.releaseTexts(23);
		GameResources.releaseTexts(22);
		for (int i = 10; i <= 15; i++) {
			GameResources.releaseSprite(i);
		}
		for (int i = 66; i <= 68; i++) {
			GameResources.releaseSprite(i);
		}
		for (int i = 100; i <= 101; i++) {
			GameResources.releaseSprite(i);
		}
		for (int i = 16; i <= 32; i++) {
			GameResources.releaseImage(i);
		}
		GameResources.releaseImage(69);
		GameResources.releaseImage(105);
		GameScreen.cursorSprite = null;
		attackRangeSprite = null;
		useRangeSprite = null;
		moveRangeSprite = null;
		GameScreen.bannerSprite = null;
	}

	/**
	 * Id 302, which starts script 3. It releases the game state, text groups 4 to 18 and several
	 * sprite and image id ranges, but keeps the tables and texts of steps 55 and 57, so script 3
	 * reloads from step 50 without them.
	 */
	private static void releaseBaseAssets() {
		GameResources.getGameState().release();
		for (int i = 4; i < 19; i++)
			GameResources.releaseTexts(i);
		for (int i = 0; i <= 8; i++) {
			GameResources.releaseSprite(i);
		}
		for (int i = 17; i <= 65; i++) {
			GameResources.releaseSprite(i);
		}
		for (int i = 69; i <= 99; i++) {
			GameResources.releaseSprite(i);
		}
		for (int i = 0; i <= 13; i++) {
			GameResources.releaseImage(i);
		}
		for (int i = 33; i <= 68; i++) {
			GameResources.releaseImage(i);
		}
		for (int i = 70; i <= 103; i++) {
			GameResources.releaseImage(i);
		}
		for (int i = 155; i <= 166; i++) {
			GameResources.releaseImage(i);
		}
	}

	/**
	 * Runs one loading script id. System.gc() follows each step, and any exception is printed and
	 * swallowed, so the loading scene still moves on to the next entry.
	 */
	private void runLoadStep(int step) {
		try {
			switch (step) {
			case 0:
				// The four arrow sprites share sprite 16 and differ only by sequence 0 to 3, which
				// resetMenuSprites restores.
				arrowSprite = GameResources.createSprite(16);
				arrowSprite.setSequence(0);
				arrowDownSprite = GameResources.createSprite(16);
				arrowDownSprite.setSequence(1);
				arrowLeftSprite = GameResources.createSprite(16);
				arrowLeftSprite.setSequence(2);
				arrowRightSprite = GameResources.createSprite(16);
				arrowRightSprite.setSequence(3);
				selectorSprite = GameResources.createSprite(9);
				selectorSprite.setSequence(0);
				confirmSprite = GameResources.createSprite(107);
				confirmSprite.setSequence(0);
				break;
			case 2:
				// Title background image and animated sprite 103 at 180, 70, used by the title,
				// settings and save screens.
				this.bgImage = Image.createImage("/index.png");
				this.bgSprite = GameResources.createSprite(103);
				this.bgSprite.setSequence(0);
				this.bgSprite.x = 180;
				this.bgSprite.y = 70;
				break;
			case 4:
				GameResources.loadSequences();
				// Level table 3 is read by step 54 and by the save menu to turn a level index into
				// its shown number.
				GameScreen.levelData = GameResources.loadTable(3);
				GameResources.loadStrings();
				break;
			case 50:
				// Must run before step 51, which reads mapId from the game state created here.
				GameResources.loadGameState(levelNumber);
				break;
			case 51:
				GameResources.loadGroups();
				GameResources.loadMapData(GameResources.getGameState().mapId);
				break;
			case 52:
				// Depends on the map data loaded by step 51, and step 53 then adds its sprites.
				GameResources.getMapData().loadImages();
				break;
			case 53:
				GameResources.getMapData().loadSprites();
				GameScreen.cursorSprite = GameResources.createSprite(11);
				GameScreen.cursorSprite.setSequence(0);
				break;
			case 54:
				setupStage(GameResources.getGameState());
				// Register 20 gets column 0 of the level's row, and formatMessage replaces "XX" in
				// text 45 with it into messageTexts[0], which becomes the stage title.
				CommandInterpreter.registers[20] = (byte) GameScreen.levelData[GameScreen.levelNumber][0];
				GameScreen.formatMessage(0, 0, 45, "XX",
						new StringBuffer().append("").append(
								CommandInterpreter.registers[20]).toString());
				GameScreen.stageTitle = GameScreen.messageTexts[0];
				break;
			case 55:
				Actor.unitTable = GameResources.loadTable(1);
				Actor.itemTable = GameResources.loadTable(2);
				Actor.classTable = GameResources.loadTable(0);
				short[][] items = Actor.itemTable;
				int[] kindCounts = Actor.kindRangeMasks;
				// ORs each item's column 11 mask into the entry of its kind in column 0, so
				// kindRangeMasks holds the union of masks per kind.
				for (int i = 0; i < items.length; i++) {
					short kind = items[i][0];
					short mask = items[i][11];
					kindCounts[kind] |= mask;
				}
				// Clears the other slot's file and loads this one. Example: saveSlot 0 clears file
				// 2 and loads file 1.
				SaveStorage.clearSlot(1 + (1 - saveSlot));
				SaveStorage.loadSave(1 + saveSlot, true);
				break;
			case 56:
				// Positions six nodes of the freshly loaded scene tree. Nodes 51 to 56 are used
				// later by the menu and save confirm boxes.
				GameResources.loadSceneTree();
				SceneNode[] nodes = GameResources.nodes;
				nodes[75].setPosition(160, 120);
				nodes[68].setPosition(40, -40);
				nodes[72].setPosition(100, 220);
				nodes[73].setPosition(200, 200);
				nodes[70].setPosition(147, 160);
				nodes[71].setPosition(173, 160);
				break;
			case 57:
				GameResources.loadTexts(1);
				GameResources.loadTexts(2);
				GameResources.loadTexts(3);
				GameResources.loadTexts(20);
				GameResources.loadTexts(23);
				GameResources.loadTexts(22);
				break;
			case 58:
				if (attackRangeSprite == null) {
					attackRangeSprite = GameResources.createSprite(12);
					attackRangeSprite.setSequence(1);
				}
				if (useRangeSprite == null) {
					useRangeSprite = GameResources.createSprite(12);
					useRangeSprite.setSequence(2);
				}
				if (moveRangeSprite == null) {
					moveRangeSprite = GameResources.createSprite(12);
					moveRangeSprite.setSequence(0);
				}
				if (GameScreen.bannerSprite == null) {
					GameScreen.bannerSprite = GameResources.createSprite(100);
				} else {
					GameScreen.bannerSprite.setSpriteId(100);
				}
				GameScreen.bannerSprite.x = GameScreen.screenWidth / 2;
				GameScreen.bannerSprite.y = GameScreen.screenHeight / 2;
				break;
			case 59:
				// Runs one pair of preloadList per frame. Raising stepOffset together with stepIndex
				// makes drawStep pick step 59 again next frame, until preloadIndex * 2 reaches the
				// script length.
				GameResources.runScript(this.preloadList, this.preloadIndex * 2);
				// A list of n pairs keeps this step for n + 1 frames. The last call gets an offset
				// equal to the list length and does not advance.
				if (this.preloadIndex * 2 < this.preloadList.length) {
					this.preloadIndex++;
					this.stepOffset++;
				}
				break;
			case 61:
				// Byte 3 equal to 2 for this slot means the saved game is loaded before the kind-5
				// events run (runEvents5). Otherwise only the events run.
				progressSaved = SaveStorage.getByteAt(0, 3, saveSlot) == 2;
				if (progressSaved) {
					GameScreen lm = GameResources.getGameState();
					lm.loadGame();
					lm.runEvents5();
					lm.loadState();
				} else {
					GameResources.getGameState().runEvents5();
				}
				break;
			case 300:
				releaseMenuAssets();
				break;
			case 301:
				releaseAllAssets();
				break;
			case 302:
				releaseBaseAssets();
				break;

			}
			System.gc();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Step 54 helper: starts the stage, picks speedScale 2 when getIndex(1) reports 2 (counter 1
	 * at its threshold and flag 18 set for this slot), starts track 2 and drops every input lock.
	 */
	private void setupStage(GameScreen lm) {
		lm.startStage(true);
		if (getIndex(1) == 2) {
			Actor.speedScale = 2;
		} else {
			Actor.speedScale = 1;
		}
		MusicPlayer.playTrack(2, 0, -1);
		enableInput(true);
	}

	/**
	 * The screen is drawn before the step runs, so each frame shows the progress of earlier steps.
	 * Frames whose position falls in the delay run no step.
	 */
	private void drawStep(Graphics graphics) {
		this.drawLoadingScreen(graphics);
		if (this.stepIndex < this.totalSteps - 1) {
			if (this.stepIndex >= this.stepOffset
					&& this.stepIndex
							- this.stepOffset < loadScripts[loadScript].length) {

				this.runLoadStep(loadScripts[loadScript][this.stepIndex
						- this.stepOffset]);
			}
			this.stepIndex++;
		} else if (this.stepIndex == this.totalSteps - 1) {
			this.stepIndex++;
		} else if (this.stepIndex == this.totalSteps) {
			// Reached one frame after the last step, so the 100% bar is drawn once before the
			// scene changes to nextScene.
			GameResources.releaseTexts(21);
			GameResources.loadTexts(3);
			if (this.loadingSpriteId != -1) {
				GameResources.releaseSprite(this.loadingSpriteId);
			}
			Draw.changeScene(this.nextScene, 0);
		}
	}

	/**
	 * The logo is drawn centred (anchor 3) for states 2 to 19. State 20 shows text 38 with soft
	 * key labels 6 and 7, and state 1 shows only black.
	 */
	private void drawLogo(Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, 320, 240);
		if (this.logoState > 1 && this.logoState < 20) {
			graphics.drawImage(this.logoImage, 160, 120, 3);
		} else if (this.logoState == 20) {
			graphics.setColor(16777215);
			Draw.drawTextBox(graphics, GameResources.getText(0, 38), 280, 20,
					110, 18, 20);
			drawSoftKeyLabels(graphics, 6, 7);
		}
	}

	/**
	 * drawLogoScreen draws before this runs, so the image loaded in state 1 first appears in state
	 * 2. A failed load leaves logoImage null.
	 */
	private void updateLogo() {
		if (this.logoState == 1) {
			try {
				this.logoImage = Image.createImage("/logo.png");
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		if (this.logoState > 0 && this.logoState < 20) {
			this.logoState++;
		}
		if (this.logoState == 20
				&& (isKeyPressed(0) || isKeyPressed(1) || isKeyPressed(2))) {
			// Key 2 turns sound off and sets the volume to 0. Keys 0 or 1 turn it on, raising a
			// zero volume to index 3. The choice goes into byte 0 of file 0.
			this.soundOn = !isKeyPressed(2);
			if (this.soundOn) {
				if (MusicPlayer.getVolumeIndex() == 0) {
					MusicPlayer.setVolumeIndex(3);
				}
			} else {
				MusicPlayer.setVolumeIndex(0);
			}
			SaveStorage.setByte(0, 0, MusicPlayer.getVolumeIndex());
			MusicPlayer.setSoundEnabled(this.soundOn);
			this.logoState++;
		}
		if (this.logoState == 21) {
			this.logoImage = null;
			// Script 0 loads shared sprites, sequences, tables and the title assets, then lands on
			// scene 19, which starts the menu music and opens the menu.
			this.enterScene(0, 1, 19);
			Draw.changeScene(2, 0);
		}
	}

	private void drawLogoScreen(Graphics graphics) {
		this.drawLogo(graphics);
		this.updateLogo();
	}

	private void drawBackground(Graphics graphics) {
		graphics.drawImage(this.bgImage, 0, 0, 0);
	}

	/**
	 * White fill, background image and sprite, then the highlighted label once the sprite has left
	 * sequence 0. After that come the exit box when open and the FeatureFlags.isDemo() lines.
	 */
	private void drawTitle(Graphics graphics) {
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 320, 240);
		this.drawBackground(graphics);
		this.bgSprite.draw(graphics);
		if (this.bgSprite.currentSequence != 0) {
			// menuLabelRows turns the menu position into a row of the 19 px tall label strip in image
			// 226. Position 1 uses row 3, at source y 57.
			int row = this.menuLabelRows[MenuCursor.getSelected()];
			Draw.drawRegion(graphics, GameResources.getImage(226), 0,
					row * 19, 87, 19, 0, 183, 194, 0);
		}
		if (this.confirmOpen) {
			graphics.drawImage(GameResources.getImage(248), 160, 112, 3);
			graphics.setColor(15840097);
			graphics.drawString(GameResources.getText(0, 62), 160, 102, 17);
			// Two 28x13 regions of image 261 are drawn at the bottom corners, the same pair used
			// by the other menu screens.
			Draw.drawRegion(graphics, GameResources.getImage(261), 0,
					91, 28, 13, 0, 290, 225, 0);
			Draw.drawRegion(graphics, GameResources.getImage(261), 0,
					26, 28, 13, 0, 2, 225, 0);
			GameScreen.drawButtonImage(graphics,
					GameResources.nodes[51], 124, 136);
		}
		graphics.setColor(0);
		if (FeatureFlags.isDemo()) {
			graphics.drawString("All level unlocked.", 5, 10, 0);
		}
		if (FeatureFlags.isDemo())
			graphics.drawString("Press 0 to enter cheat menu when play game.",
					5, 20, 0);
		if (FeatureFlags.isDemo()) {
			graphics.drawString(new StringBuffer().append("SMSMode: ").append(
					this.smsModeNames[this.smsModeIndex]).append(" (# to change)").toString(),
					5, 30, 0);
		}
		if (FeatureFlags.isDemo()) {
			graphics.drawString("Load Game Save From r0", 5, 40, 0);
		}
	}

	/**
	 * The failure is only printed, so the caller goes on afterwards.
	 */
	private static void exitMidlet() {
		try {
			midlet.destroyApp(true);
		} catch (MIDletStateChangeException e1) {
			System.out.println("Error when try to quit the game!");
			e1.printStackTrace();
		}
	}

	/**
	 * The MIDlet is destroyed whether or not platformRequest succeeded.
	 */
	private void openUrl(String url) {
		try {
			midlet.platformRequest(url);
		} catch (ConnectionNotFoundException e1) {
			e1.printStackTrace();
		}
		exitMidlet();
	}

	private void updateMenuState() {
		switch (Draw.getState()) {
		case 0:
			// State 0 rebuilds the menu, plays track 1 unless the intro just started it, and hides
			// entry 4 when there is no more-game link. It then clears menuMusicStarted so a later
			// return does play the track.
			MenuCursor.setMenu(0, MenuCursor.menuTable[0], 0, 5);
			if (!this.menuMusicStarted)
				MusicPlayer.playTrack(1, 0, -1);
			if (!moreGameEnabled) {
				MenuCursor.markSkipped(4);
			}
			this.menuMusicStarted = false;
			resetMenuSprites();
			this.bgSprite.setSequence(0, 1);
			Draw.setNextState(1);
			break;
		case 1:
			int d1;
			// In this mode any key copies every save slot from the /r0 resource and writes save
			// files 0 to 2. A short resource ends the copy early with an IOException, but the
			// stream is closed and the saves still run.
			if ((d1 = getPressedKey()) != -1 && FeatureFlags.isBlocked()) {
				SaveStorage.loadSave(1, true);
				SaveStorage.loadSave(2, true);
				try {
					DataInputStream dis=new DataInputStream("".getClass().getResourceAsStream("/r0"));
					byte[][] bs=SaveStorage.getAllSlots();
					try {
						for(int i=0; i<bs.length; i++){
							dis.readFully(bs[i]);
						}
					} finally {
						dis.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				SaveStorage.saveSave(0, true);
				SaveStorage.saveSave(1, true);
				SaveStorage.saveSave(2, true);
				SaveStorage.clearSlot(1);
				SaveStorage.clearSlot(2);
			}
			if (FeatureFlags.isDemo() && isKeyPressed(12)) {
				this.smsModeIndex = ((this.smsModeIndex + 1) % 4);
				BackgroundTask.setPendingState(this.smsModeIndex);
			}
			// The title sprite plays sequence 0, 2 or 3 once and then settles into sequence 1 when
			// the played sequence ends.
			this.bgSprite.update();
			if (this.bgSprite.currentSequence != 1 && !this.bgSprite.visible) {
				this.bgSprite.setSequence(1);
			}

			if (this.confirmOpen) {
				// Pointer hit boxes over the two choices: x 125 to 193, with y 137 to 159 for
				// choice 0 and y 161 to 183 for choice 1. Node 52 marks the choice 24 px apart.
				if (pointerX > 124 && pointerX < 194 && pointerY > 136
						&& pointerY < 160) {
					this.confirmChoice = 0;
					touchSlot[pointerSlot] = this.confirmChoice;
				}
				if (pointerX > 124 && pointerX < 194 && pointerY > 160
						&& pointerY < 184) {
					this.confirmChoice = 1;
					touchSlot[pointerSlot] = this.confirmChoice;
				}

				GameResources.nodes[52].setPosition(0, this.confirmChoice * 24);
				if (isKeyPressed(3) || isKeyPressed(4)) {
					this.confirmChoice = (1 - this.confirmChoice);
					GameResources.nodes[52].setPosition(0, this.confirmChoice
							* 24);
				}
			} else if (isKeyPressed(5) || isKeyPressed(6)) {
				// Keys 5 and 6 move the menu cursor and play sequence 3 or 2 of the title sprite
				// as the move animation.
				MenuCursor
						.move(isKeyPressed(5), isKeyPressed(6), true);
				if (isKeyPressed(5)) {
					this.bgSprite.setSequence(3, 1);
				} else {
					this.bgSprite.setSequence(2, 1);
				}
			}
			if (isKeyPressed(0) || isKeyPressed(1)) {
				// Dispatches on the selected item id: 26 opens the save screen, 27 the URL, 29
				// settings, 30 help, 31 credits and 32 the exit box.
				switch (MenuCursor.getItem(MenuCursor.getSelected())) {
				case 26:
					Draw.changeScene(20, 0);
					break;
				case 27:
					this.openUrl(moreGameUrl);
					break;
				case 29:
					Draw.changeScene(21, 0);
					break;
				case 30:
					Draw.changeScene(8, 0);
					break;
				case 31:
					this.creditsY = 50;
					this.scrollPause = 0;
					Draw.changeScene(7, 0);
					break;
				case 32:
					// The second OK closes the box. Choice 0 first leaves for the more-game page
					// when enabled, otherwise the MIDlet is destroyed.
					if (this.confirmOpen) {
						if (this.confirmChoice == 0) {
							if (moreGameEnabled)
								Draw.changeScene(22, 0);
							else
								exitMidlet();
						}
						this.confirmOpen = false;
					} else {
						SceneNode[] nodes = GameResources.nodes;
						this.confirmOpen = true;
						// Opens on choice 1, so an immediate OK does not quit.
						this.confirmChoice = 1;
						nodes[52].setPosition(0,
								this.confirmChoice * 24);
						// Nodes 53 to 56 are shown, and nodes 54 and 56 get data rows built from
						// 13 * 16 and 14 * 16. The save menu sets up its confirm box the same way.
						for (int i = 0; i < 2; i++) {
							nodes[53 + i * 2].setVisible(true);
							nodes[54 + i * 2].setVisible(true);
							nodes[54 + i * 2]
									.setData(new short[] { 14, 0,
											(short) ((13 + i) * 16), 54, 16 });
						}
					}
					break;
				}
			}
			// Key 2 on the exit item re-enters scene 4 and closes the box.
			if (isKeyPressed(2) && MenuCursor.getItem(MenuCursor.getSelected()) == 32) {
				Draw.changeScene(4, 0);
				this.confirmOpen = false;
			}
			break;
		case 2:
			break;
		case 3:
			break;
		case 4:
			Draw.setNextState(1);
			break;
		}
	}

	private void drawMenuScreen(Graphics graphics) {
		this.updateMenuState();
		this.drawTitle(graphics);
	}

	/**
	 * State 1 passes the logical input code and pointer position to the game state each frame.
	 * State 4 is the pause after showNotify: key 2 puts back the input flag saved there, returns
	 * to state 1 and resumes music.
	 */
	private void updateGameScreen() {
		switch (Draw.getState()) {
		case 0:
			Draw.setNextState(1);
			break;
		case 1:
			int code = getInputCode();

			GameResources.getGameState()
					.handleInput(code, pointerX, pointerY);
			break;
		case 4:
			if (isKeyPressed(2)) {
				inputEnabled = inputEnabledSaved;
				Draw.setNextState(1);
				MusicPlayer.resume();
			}
			break;
		}
	}

	private static void drawGame(Graphics graphics) {
		// Pause screen: text 69 in a box and text 34 anchored bottom-right (anchor 40) at 316,
		// 236.
		if (Draw.getState() == 4) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 320, 240);
			graphics.setColor(16777215);
			Draw.drawTextBox(graphics, GameResources.getText(0, 69),
					280, 160, 120, 18, 17);
			graphics.drawString(GameResources.getText(0, 34), 316, 236, 40);
		} else {
			graphics.setClip(0, 0, 320, 240);
			GameResources.getGameState().draw(graphics);
		}
	}

	private void drawGameScreen(Graphics graphics) {
		this.updateGameScreen();
		drawGame(graphics);
	}

	private void updateCreditsScroll() {
		// After a 20-frame pause, creditsY drops by 2 per frame while the drawn text extends
		// past 136. When creditsY + creditsHeight falls below 50, it resets to 50 and the pause
		// starts over, so the text loops.
		if (this.scrollPause < 20) {
			this.scrollPause++;
		} else if (this.creditsHeight > 136) {
			this.creditsY -= 2;
			if (this.creditsY + this.creditsHeight < 50) {
				this.creditsY = 50;
				this.scrollPause = 0;
			}
		}
		// Key 2 leaves the credits for the menu at any point of the scroll.
		if (isKeyPressed(2)) {
			Draw.changeScene(4, 0);
		}
	}

	/**
	 * Fills the background, draws a 2 px border and clips the text to y 50 to 189. It records
	 * creditsHeight for the scroll logic.
	 */
	private void drawCredits(Graphics graphics) {
		this.fontHeight = smallFont.getHeight();
		graphics.setClip(0, 0, 320, 240);
		graphics.setColor(7021604);
		graphics.fillRect(0, 0, 320, 240);
		graphics.setColor(15840097);
		graphics.fillRect(0, 0, 320, 2);
		graphics.fillRect(0, 238, 320, 2);
		graphics.fillRect(0, 0, 2, 240);
		graphics.fillRect(318, 0, 2, 240);
		graphics.setClip(0, 50, 320, 140);
		this.creditsHeight = Draw.drawTextBox(graphics, GameResources
				.getText(0, 35), 200, 60, this.creditsY, this.fontHeight, 20);
		graphics.setClip(0, 50, 320, 240);
	}

	/**
	 * Drawn with the current creditsY before updateCreditsScroll moves it, so a change shows one
	 * frame later.
	 */
	private void drawCreditsScreen(Graphics graphics) {
		this.drawCredits(graphics);
		this.updateCreditsScroll();
		Draw.drawRegion(graphics, GameResources.getImage(261), 0,
				91, 28, 13, 0, 290, 225, 0);
	}

	/**
	 * drawHelpTopic returns early in state 0, so group 24 is not read before updateHelpScreen
	 * loads it in that same frame.
	 */
	private void drawHelpScreen(Graphics graphics) {
		this.drawHelpTopic(graphics);
		this.updateHelpScreen();
		Draw.drawRegion(graphics, GameResources.getImage(261), 0,
				91, 28, 13, 0, 290, 225, 0);
	}

	private void drawSettingsScreen(Graphics graphics) {
		this.updateSettingsScreen();
		this.drawBackground(graphics);
		GameScreen.drawSettings(graphics);
		Draw.drawRegion(graphics, GameResources.getImage(261), 0,
				91, 28, 13, 0, 290, 225, 0);
	}

	/**
	 * Keys 3 and 4 move entryCursor within 0 to 2. Keys 5 and 6 toggle fast move on row 0, change
	 * the volume on row 1 and toggle battle scenes on row 2.
	 */
	private void updateSettingsScreen() {
		if (isKeyPressed(3)) {
			GameScreen.entryCursor--;
			if (GameScreen.entryCursor < 0) {
				GameScreen.entryCursor = 0;
			}
		}
		if (isKeyPressed(4)) {
			GameScreen.entryCursor++;
			if (GameScreen.entryCursor > 2) {
				GameScreen.entryCursor = 2;
			}
		}
		if (isKeyPressed(5) || isKeyPressed(6)) {
			if (GameScreen.entryCursor == 0) {
				GameScreen.fastMove = !GameScreen.fastMove;
			}
			if (GameScreen.entryCursor == 1) {
				if (isKeyPressed(5)) {
					MusicPlayer.volumeDown();
				} else {
					MusicPlayer.volumeUp();
				}
				if (MusicPlayer.soundEnabled) {
					// Replays track 1 after a volume change so the new level is heard, unless
					// sound is off.
					MusicPlayer.playTrack(1, 0, -1);
				}
			}
			if (GameScreen.entryCursor == 2) {
				GameScreen.showBattleScenes = !GameScreen.showBattleScenes;
			}
		}
		if (isKeyPressed(0) || isKeyPressed(2)) {
			// Stored as the in-game settings screen stores them; destroyApp writes the record.
			SaveStorage.setByte(0, 0, MusicPlayer.getVolumeIndex());
			SaveStorage.setFlag(0, 1, !GameScreen.showBattleScenes);
			SaveStorage.setFlag(0, 2, GameScreen.fastMove);
			Draw.changeScene(4, 0);
		}
	}

	/**
	 * State 0 loads text group 24 and falls through into case 4 to reach state 1. Key 2 releases
	 * the group before returning to the menu.
	 */
	private void updateHelpScreen() {
		switch (Draw.getState()) {
		case 0:
			GameResources.loadTexts(24);
		case 4:
			Draw.setNextState(1);
			break;
		case 1:
			if (isKeyPressed(2)) {
				GameResources.releaseTexts(24);
				Draw.changeScene(4, 0);
			}
			if (isKeyPressed(6)) {
				this.selectedIndex++;
				// Left and right wrap over 0..maxIndex, which must stay in step with the 16
				// rows of helpTopics.
				if (this.selectedIndex == this.maxIndex + 1) {
					this.selectedIndex = 0;
				}
				this.listY = 75;
				this.listScrollSteps = 0;
			}
			if (isKeyPressed(5)) {
				this.selectedIndex--;
				if (this.selectedIndex == -1) {
					this.selectedIndex = this.maxIndex;
				}
				this.listY = 75;
				this.listScrollSteps = 0;
			}
			// Example with listStep 126: one down press moves listY from 75 to -51, and one up
			// press brings it back, so listScrollSteps counts how far it can go back.
			if (isKeyPressed(3) && this.listScrollSteps > 0) {
				this.listY += this.listStep;
				this.listScrollSteps--;
			}
			// Down is allowed while the text ends more than one window height below 75, that is
			// below y 201.
			if (isKeyPressed(4)
					&& this.listEndY - this.listStep > 75) {
				this.listY -= this.listStep;
				this.listScrollSteps++;
			}
			break;
		case 3:
			break;
		}
	}

	/**
	 * Puts the shared sprites back to the sequences set by load step 0. It needs that step to have
	 * run, since the sprites are dereferenced directly.
	 */
	private static void resetMenuSprites() {
		arrowSprite.setSequence(0);
		arrowDownSprite.setSequence(1);
		arrowLeftSprite.setSequence(2);
		arrowRightSprite.setSequence(3);
		confirmSprite.setSequence(0);
	}

	private void drawHelpTopic(Graphics graphics) {
		// helpTopics rows are {title text id, line count}. The lines use the following ids, so
		// {25, 3} shows title 25 and lines 26 to 28.
		this.topicTitleId = this.helpTopics[this.selectedIndex][0];
		this.topicLineCount = this.helpTopics[this.selectedIndex][1];
		int y = this.listY;
		if (Draw.getState() == 0) {
			return;
		}
		// Set each frame, and used both as the clip height and as the scroll distance in
		// updateHelpScreen.
		this.listStep = 126;
		graphics.setClip(0, 0, 320, 240);
		graphics.setColor(7021604);
		graphics.fillRect(0, 0, 320, 240);
		graphics.setColor(15840097);
		graphics.fillRect(0, 0, 320, 2);
		graphics.fillRect(0, 238, 320, 2);
		graphics.fillRect(0, 0, 2, 240);
		graphics.fillRect(318, 0, 2, 240);
		graphics.setClip(20, 75, 280, this.listStep);
		// Each line's height from drawTextBox is added, so y ends just below the last line and
		// becomes listEndY.
		for (int i = this.topicTitleId + 1; i < this.topicTitleId + 1 + this.topicLineCount; i++) {
			y += Draw.drawTextBox(graphics, GameResources
					.getText(24, i), 280, 20, y, 18, 20);
		}
		this.listEndY = y;
		graphics.setClip(0, 0, 320, 240);
		graphics.drawString(GameResources.getText(24,
				this.helpTopics[this.selectedIndex][0]), 160, 25, 17);
		this.titleLength = GameResources
				.getText(24,
						this.helpTopics[this.selectedIndex][0]).length();
		graphics.setColor(7021604);
		if (this.listScrollSteps > 0) {
			drawSprite(graphics, arrowSprite, 150, 55, true);
		}
		if (this.listEndY - this.listStep > 75) {
			drawSprite(graphics, arrowDownSprite, 150, 218, true);
		}
		// The arrows sit about titleLength * 9 px either side of centre. Example: a 4-character
		// title puts the left arrow at x 89 and the right arrow at x 211.
		drawSprite(graphics, arrowLeftSprite, 160 - this.titleLength * 9
				- 20 - 15, 24, true);
		drawSprite(graphics, arrowRightSprite, 160 + this.titleLength * 9
				+ 15, 24, true);
	}

	/**
	 * Only states 0 and 4 act, moving to state 1. Scene 18 draws nothing, so the back buffer keeps
	 * its previous contents.
	 */
	private static void updateEmptyScene() {
		switch (Draw.getState()) {
		case 0:
			Draw.setNextState(1);
			break;
		case 1:
			break;
		case 2:
			break;
		case 3:
			break;
		case 4:
			Draw.setNextState(1);
			break;
		}
	}

	private void drawEmptyScene(Graphics graphics) {
		updateEmptyScene();
	}

	private void updateMenuIntro() {
		switch (Draw.getState()) {
		case 0:
			MusicPlayer.playTrack(1, 0, -1);
			this.menuMusicStarted = true;
		// Case 0 falls through into case 4. menuMusicStarted stops the menu from restarting track 1
		// on return.
		case 4:
			Draw.setNextState(1);
			break;
		case 1:
			// In state 1 the intro hands over to the menu scene on the next frame.
			Draw.changeScene(4, 0);
			break;
		case 2:
			break;
		case 3:
			break;
		}
	}

	/**
	 * Scene 19 handler, the target of the load started from the logo screen.
	 */
	private void updateTransition() {
		this.updateMenuIntro();
	}

	/**
	 * 生成选项菜单项
	 */
	private void drawCheatMenu(Graphics graphics) {
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 320, 200);
		// The cursor row is drawn in one colour while browsing and another while editing, and
		// other rows are black.
		graphics.setColor(this.optionCursor == 0 ? this.optionEditing ? 16711680
				: 65535
				: 0);
		graphics.drawString(new StringBuffer().append(this.optionNames[0])
				.append("  ").append(this.optionValues[0]).toString(), 10, 10,
				0);

		graphics.setColor(this.optionCursor == 1 ? this.optionEditing ? 16711680
				: 65535
				: 0);
		graphics.drawString(new StringBuffer().append(this.optionNames[1])
				.append("  ").append(this.optionValues[1]).toString(), 10, 30,
				0);

		// Shows one of the letters R, F or E at x 0, indexed by the actor's side, when that unit
		// slot is filled.
		if (this.optionValues[1] != 0 && GameScreen.units[this.optionValues[1]] != null) {
			graphics.drawString(new String[] { "R", "F", "E" }
			[GameScreen.units[this.optionValues[1]].side], 0, 30, 0);
		}
		graphics.setColor(255);
		graphics.drawLine(0, 50, 320, 50);
		// Rows 0 and 1 stay fixed, and later rows are paged six at a time. Example: cursor 9 gives
		// (7 / 6) * 6 + 2 = 8, so rows 8 to 12 are shown. Cursor 0 or 1 gives rows 2 to 7 because
		// Java division truncates toward zero.
		int firstRow = (this.optionCursor - 2) / 6 * 6;
		firstRow += 2;
		for (int i = 0; i < 6; i++) {
			if (firstRow + i < this.optionNames.length) {
				graphics.setColor(this.optionCursor == firstRow + i ? this.optionEditing ? 16711680
						: 65535
						: 0);
				graphics.drawString(
						new StringBuffer().append(this.optionNames[firstRow + i])
								.append("  ").append(this.optionValues[firstRow + i])
								.toString(), 10, 52 + i * 20, 0);
			}
		}

		// reload asks for rows 2 to 8 to be refilled from the actor chosen in row 1. Row 1 is never
		// left at 0 while browsing.
		int reload = 0;
		if (this.optionValues[1] == 0) {
			this.optionValues[1] = 1;
			reload = 1;
		}

		if (isKeyPressed(3)) {
			if (!this.optionEditing) {
				this.optionCursor = ((this.optionCursor - 1 + this.optionNames.length) % this.optionNames.length);
			} else {
				// Wraps the value inside the row's range. Example: HP with min 1, range 30, value
				// 3 and step 5 gives 1 + (3 - 1 - 5 + 30) % 30 = 28.
				this.optionValues[this.optionCursor] = (this.optionMin + (this.optionValues[this.optionCursor]
						- this.optionMin - this.optionStep + this.optionRange)
						% this.optionRange);
				reload = this.optionCursor == 1 ? 1 : 0;
			}
		} else if (isKeyPressed(4)) {
			if (!this.optionEditing) {
				this.optionCursor = ((this.optionCursor + 1 + this.optionNames.length) % this.optionNames.length);
			} else {
				this.optionValues[this.optionCursor] = (this.optionMin + (this.optionValues[this.optionCursor]
						- this.optionMin + this.optionStep + this.optionRange)
						% this.optionRange);
				reload = this.optionCursor == 1 ? 1 : 0;
			}
		}
		if (isKeyPressed(5)) {
			if (this.optionEditing) {
				// Keys 5 and 6 change the value by 1 with the same wrap, and only while editing.
				this.optionValues[this.optionCursor] = (this.optionMin + (this.optionValues[this.optionCursor]
						- this.optionMin - 1 + this.optionRange)
						% this.optionRange);
				reload = this.optionCursor == 1 ? 1 : 0;
			}
		} else if (isKeyPressed(6)) {
			if (this.optionEditing) {
				this.optionValues[this.optionCursor] = (this.optionMin + (this.optionValues[this.optionCursor]
						- this.optionMin + 1 + this.optionRange)
						% this.optionRange);
				reload = this.optionCursor == 1 ? 1 : 0;
			}
		} else if (isKeyPressed(0)) {
			if (!this.optionEditing && this.optionValues[1] == 0) {
				this.optionValues[1] = 1;
			}
			switch (this.optionCursor) {
			case 0:
				// Editing is set here so the flip below leaves the menu in browsing. Row 1 is
				// cleared so the next visit reloads the actor, and the game scene resumes with
				// state 1.
				this.optionEditing = true;
				this.optionValues[1] = 0;
				Draw.changeScene(3, 1);
				break;
			case 1:
				if (this.optionEditing) {
					this.optionActorId = this.optionValues[this.optionCursor];
					if (GameScreen.units[this.optionActorId] == null) {
						this.optionActorId = 1;
					}
				} else {
					reload = 1;

					this.optionMin = 1;
					this.optionStep = 1;
					// Actor ids run from 1 to actorCount - 1.
					this.optionRange = GameScreen.actorCount - 1;
					this.optionValues[this.optionCursor] = this.optionMin;
				}
				break;

			case 2:
				if (this.optionEditing) {
					GameScreen.units[this.optionActorId].hp = (byte) this.optionValues[2];
				} else {
					Actor actor = GameScreen.units[this.optionActorId];
					this.optionMin = 1;
					this.optionStep = 5;
					this.optionRange = actor.maxHp;
					this.optionValues[this.optionCursor] = actor.hp;
				}
				break;

			case 3:
				if (this.optionEditing) {
					GameScreen.units[this.optionActorId].experience = (short) (byte) this.optionValues[3];
				} else {
					Actor actor = GameScreen.units[this.optionActorId];
					this.optionMin = 1;
					this.optionStep = 10;
					this.optionRange = 99;
					this.optionValues[this.optionCursor] = actor.experience;
				}
				break;

			case 4:
				if (this.optionEditing) {
					GameScreen.units[this.optionActorId].equippedItem = (byte) this.optionValues[this.optionCursor];
				} else {
					Actor actor = GameScreen.units[this.optionActorId];
					this.optionMin = -1;
					this.optionStep = 5;
					this.optionRange = Actor.itemTable.length + 1;
					this.optionValues[this.optionCursor] = actor.equippedItem;
				}
				break;

			case 5:
				if (this.optionEditing) {
					GameScreen.units[this.optionActorId].itemUses = (byte) this.optionValues[this.optionCursor];
				} else {
					Actor actor = GameScreen.units[this.optionActorId];
					this.optionMin = 0;
					this.optionStep = 5;
					this.optionRange = 100;
					this.optionValues[this.optionCursor] = actor.itemUses;
				}
				break;

			case 6:
				if (this.optionEditing) {
					GameScreen.units[this.optionActorId].aiType = this.optionValues[this.optionCursor];
				} else {
					Actor actor = GameScreen.units[this.optionActorId];
					this.optionMin = 0;
					this.optionStep = 1;
					this.optionRange = 4;
					this.optionValues[this.optionCursor] = actor.aiType;
				}
				break;

			case 7:
				if (this.optionEditing) {
					Actor actor = GameScreen.units[this.optionActorId];
					if (actor.state != Actor.STATE_DEAD) {
						if (GameResources.getGameState().turnSide == 0) {
							GameResources.getGameState().selectedUnit = actor;
						}
						actor.setState(Actor.STATE_DEAD);
						this.optionValues[this.optionCursor] = 1;
					}
				} else {
					Actor actor = GameScreen.units[this.optionActorId];
					this.optionValues[this.optionCursor] = actor.state == Actor.STATE_DEAD ? 1
							: 0;
				}
				break;

			case 8:
				if (this.optionEditing) {
					Actor actor = GameScreen.units[this.optionActorId];
					actor.grow();
					this.optionValues[this.optionCursor] = actor.level;
				} else {
					Actor actor = GameScreen.units[this.optionActorId];
					this.optionValues[this.optionCursor] = actor.level;
				}
				break;

			case 9:
				if (this.optionEditing) {
					int slot = this.optionValues[this.optionCursor];
					// A slot below 100 copies that slot's item id and count into rows 10 and 11,
					// so they can be edited next.
					if (slot < 100) {
						this.optionValues[this.optionCursor + 1] = Actor.itemIds[slot];
						this.optionValues[this.optionCursor + 2] = Actor.itemCounts[slot];
					}
				} else {
					this.optionMin = 0;
					this.optionStep = 10;
					this.optionRange = 100;
				}
				break;

			case 10:
				if (this.optionEditing) {
					int slot = this.optionValues[this.optionCursor - 1];
					if (slot < 100) {
						Actor.itemIds[slot] = (byte) this.optionValues[this.optionCursor];
					}
				} else {
					this.optionMin = 0;
					this.optionStep = 5;
					this.optionRange = Actor.itemTable.length;
				}
				break;

			case 11:
				if (this.optionEditing) {
					int slot = this.optionValues[this.optionCursor - 2];
					if (slot < 100) {
						Actor.itemCounts[slot] = (byte) this.optionValues[this.optionCursor];
					}
				} else {
					this.optionMin = 0;
					this.optionStep = 5;
					this.optionRange = Actor.itemTable.length;
				}
				break;

			case 12:
				if (this.optionEditing) {
					Actor.addGold(100000);
				}
				this.optionValues[this.optionCursor] = Actor.totalGold;

				break;

			}

			this.optionEditing = !this.optionEditing;
		}
		// Refills rows 2 to 8 from the actor in row 1 when it changed, skipping empty unit slots.
		if (reload != 0) {
			this.optionActorId = this.optionValues[1];
			Actor actor = GameScreen.units[this.optionActorId];
			if (actor != null) {
				this.optionValues[2] = actor.hp;
				this.optionValues[3] = actor.experience;
				this.optionValues[4] = actor.equippedItem;
				this.optionValues[5] = actor.itemUses;
				this.optionValues[6] = actor.aiType;
				this.optionValues[7] = actor.state == Actor.STATE_DEAD ? 1 : 0;
				this.optionValues[8] = actor.level;
			}
		}
	}

	/**
	 * Adds one cell width per decimal digit. The do-while counts 0 as one digit. Example: 305
	 * gives three cells.
	 */
	public static int digitsWidth(int index, int value) {
		int width = 0;
		do {
			width += DigitMetrics.sizes[index * 2];
		} while ((value /= 10) != 0);
		return width;
	}

	/**
	 * Digit sets 0, 1 and 2 use images 24, 28 and 250. Any other index gives null.
	 */
	private static Image getDigitImage(int index) {
		Image image = null;
		if (index == 0) {
			image = GameResources.getImage(24);
		} else if (index == 1) {
			image = GameResources.getImage(28);
		} else if (index == 2) {
			image = GameResources.getImage(250);
		}
		return image;
	}

	public static void drawSeparator(Graphics graphics, int index, int x, int y) {
		// Cells 10 and 11 of the digit strip follow digits 0 to 9. Cell 10 goes between two
		// numbers, and cell 11 stands in for a value that is not shown.
		Draw.drawRegion(graphics, getDigitImage(index), 10
				* DigitMetrics.sizes[index * 2], 0,
				DigitMetrics.sizes[index * 2], DigitMetrics.sizes[index * 2 + 1], 0, x, y, 0);
	}

	public static void drawPlaceholder(Graphics graphics, int index, int x, int y) {
		Draw.drawRegion(graphics, getDigitImage(index), 11
				* DigitMetrics.sizes[index * 2], 0,
				DigitMetrics.sizes[index * 2], DigitMetrics.sizes[index * 2 + 1], 0, x, y, 0);
	}

	/**
	 * Draws into a two-cell field. A single digit is shifted right by one cell, and larger values
	 * keep only their last two digits. Example: 7 is drawn at x + w, and 123 is drawn as 23 at x.
	 */
	public static void drawNumber(Graphics graphics, int index, int value,
                                  int x, int y) {
		if (value / 10 == 0) {
			drawNumberDigits(graphics, index, value, x + DigitMetrics.sizes[index * 2], y);
		} else
			drawNumberDigits(graphics, index, value % 100, x, y);
	}

	public static void drawNumberDigits(Graphics graphics, int index, int value,
                                        int x, int y) {
		Image image = getDigitImage(index);
		int rest = value;
		// Starts at the rightmost cell and steps left one cell per digit. Example: cell width 8
		// and value 42 put the 2 at x + 8 and the 4 at x.
		int digitX = x + (digitsWidth(index, value) - DigitMetrics.sizes[index * 2]);
		do {
			Draw.drawRegion(graphics, image, rest
					% 10 * DigitMetrics.sizes[index * 2], 0,
					DigitMetrics.sizes[index * 2], DigitMetrics.sizes[index * 2 + 1],
					0, digitX, y, 0);
			digitX -= DigitMetrics.sizes[index * 2];
		} while ((rest /= 10) > 0);
	}

	/**
	 * updateKeys runs once per paint, so every handler sees the same key state for the whole
	 * frame. Scene ids without a case draw nothing, leaving the previous picture. The buffer is
	 * copied top-left (anchor 20).
	 */
	public final void paint(Graphics graphics) {
		Graphics backGraphics = this.backGraphics;
		backGraphics.setFont(smallFont);
		frameCounter++;
		updateKeys();
		backGraphics.setClip(0, 0, 320, 240);

		if (GameCanvas.loading) {
			backGraphics.setColor(16777215);
			backGraphics.fillRect(0, 0, 320, 240);
			backGraphics.setColor(0);
			Draw.drawTextBox(backGraphics, GameResources.getText(0, 79),
					280, 160, 80, 18, 17);
		} else {
			switch (Draw.getSceneId()) {
			case 0:
				startGame();
				break;
			case 1:
				drawLogoScreen(backGraphics);
				break;
			case 2:
				drawStep(backGraphics);
				break;
			case 3:
				drawGameScreen(backGraphics);
				break;
			case 4:
				drawMenuScreen(backGraphics);
				break;
			case 6:
				drawStatic(backGraphics);
				break;
			case 7:
				drawCreditsScreen(backGraphics);
				break;
			case 8:
				drawHelpScreen(backGraphics);
				break;
			case 9:
				drawCheatMenu(backGraphics); // cheat module
				break;
			case 17:
				drawPromptScene(backGraphics);
				break;
			case 18:
				drawEmptyScene(backGraphics);
				break;
			case 19:
				updateTransition();
				break;
			case 20:
				drawSaveScene(backGraphics);
				break;
			case 21:
				drawSettingsScreen(backGraphics);
				break;
			case 22:
				drawMoreGamePrompt(backGraphics);
				break;
			}
		}
		graphics.drawImage(this.backBuffer, 0, 0, 20);
	}

	/**
	 * State 0 saves the input flag and forces input on so the page receives keys 1 to 4 each
	 * frame. When updateState returns true, the flag is restored, the game scene resumes with
	 * state 1 unless the exception below applies, and the page is dropped.
	 */
	private void drawPromptScene(Graphics graphics) {
		currentScene.paint(graphics);
		if (Draw.getState() == 0) {
			inputEnabledSaved = inputEnabled;
			inputEnabled = true;
			Draw.setNextState(1);
		}
		currentScene.setInput(isKeyPressed(1), isKeyPressed(2),
				isKeyPressed(3), isKeyPressed(4));
		if (currentScene.updateState()) {
			inputEnabled = inputEnabledSaved;
			// enterScene(2, 2, 4), as run by setState for id 0 without the flag, has
			// already switched to the loading scene. Here the scene is left as it is, not sent
			// back to scene 3.
			if (this.nextScene != 4 || loadScript != 2) {
				Draw.changeScene(3, 1);
			}
			currentScene = null;
		}
	}

	/**
	 * Shows the more-game prompt text with soft key labels 39 and 40. Keys 0 or 1 open the URL and
	 * key 2 exits, so both paths end the MIDlet.
	 */
	private void drawMoreGamePrompt(Graphics graphics) {
		graphics.setColor(7021604);
		graphics.fillRect(0, 0, 320, 240);
		graphics.setColor(15840097);
		graphics.fillRect(0, 0, 320, 2);
		graphics.fillRect(0, 238, 320, 2);
		graphics.fillRect(0, 0, 2, 240);
		graphics.fillRect(318, 0, 2, 240);
		Draw.drawTextBox(graphics, moreGamePrompt, 280, 20, 80, 18,
				20);
		drawSoftKeyLabels(graphics, 39, 40);
		if (isKeyPressed(0) || isKeyPressed(1)) {
			this.openUrl(moreGameUrl);
		} else if (isKeyPressed(2)) {
			exitMidlet();
		}
	}

	private void drawSaveScene(Graphics graphics) {
		this.updateSaveScene();
		this.drawSaveMenu(graphics);
	}

	private void drawSaveMenu(Graphics graphics) {
		this.drawBackground(graphics);
		Draw.drawRegion(graphics, GameResources.getImage(261), 0,
				91, 28, 13, 0, 290, 225, 0);
		Draw.drawRegion(graphics, GameResources.getImage(261), 0,
				26, 28, 13, 0, 2, 225, 0);
		GameScreen.drawButtonImage(graphics, GameResources.nodes[77], 72, 16);
		graphics.setColor(15840097);
		graphics
				.drawString(GameResources.getText(0, 46), 160, 40, 17);
		int y = 80;
		for (int i = 0; i < 2; i++) {
			graphics.drawString(GameResources.getText(
					0, 47 + i), 160, y, 17);
			graphics.drawString(GameScreen.messageTexts[i], 160, y + 24,
					17);
			y += 54;
		}
		if (this.saveMenuOpen) {
			int cursorY = 96;
			if (this.confirmOpen) {
				cursorY = 136;
			}

			GameScreen.drawButtonImage(graphics, GameResources.nodes[51], 124, cursorY);
			if (this.confirmOpen) {
				graphics.drawImage(GameResources.getImage(248), 160, 112, 3);
				graphics.setColor(15840097);
				graphics.drawString(GameResources.getText(0, 65), 160, 102, 17);
			} else {
				graphics.setColor(15840097);
				int textY = 98;
				for (int i = 0; i < 2; i++) {
					graphics.drawString(GameResources.getText(
							0, 50 + i), 160, textY, 17);
					textY += 24;
				}
			}
		} else if (this.saveWaitFrames > 0) {
			graphics.drawImage(GameResources.getImage(248), 160, 112, 3);
			graphics.setColor(15840097);
			graphics.drawString(GameResources.getText(0, 79), 160, 102, 17);
		} else {
			selectorSprite.x = 120;
			selectorSprite.y = (100 + saveSlot * 54);
			selectorSprite.draw(graphics);
		}
		if (this.saveWaitFrames == 0) {
			Draw.drawRegion(graphics, GameResources.getImage(261), 0,
					91, 28, 13, 0, 290, 225, 0);
			Draw.drawRegion(graphics, GameResources.getImage(261), 0,
					26, 28, 13, 0, 2, 225, 0);
		}
	}

	/**
	 * Marks the slot empty in file 0 (byte 3 and flag 18), then sets flags 0 to 14 at offset 2 of
	 * file 1 + slot and writes that file. Callers then write file 0.
	 */
	private static void initSaveSlot(int slot) {
		SaveStorage.setByteAt(0, 3, slot, (byte) 0);
		SaveStorage.setFlagAt(0, 18, slot, false);
		int file = 1 + slot;
		SaveStorage.loadSave(file, true);
		for (int i = 0; i < 15; i++) {
			SaveStorage.setFlagAt(file, 2, i, true);
		}
		SaveStorage.saveSave(file, true);
	}

	private void updateSaveScene() {
		switch (Draw.getState()) {
		case 0:
			// Reads both slots' used markers and levels at once, and labels each slot with text 49
			// when empty or text 45 with the level number in place of "XX".
			SaveStorage.readBytes(0, 3, this.saveFlags, 0, 2);
			SaveStorage.readBytes(0, 5, this.saveLevels, 0, 2);
			this.saveWaitFrames = 0;
			for (int i = 0; i < 2; i++) {
				if (this.saveFlags[i] == 0) {
					GameScreen.messageTexts[i] = GameResources
							.getText(0, 49);
				} else {
					GameScreen
							.formatMessage(
									i,
									0,
									45,
									"XX",
									new StringBuffer()
											.append("")
											.append(
													GameScreen.levelData[this.saveLevels[i]][0])
											.toString());
				}
			}
			this.saveMenuOpen = false;
			this.confirmOpen = false;
			saveSlot = 0;
		// Case 0 falls through, so entry lands in state 1 in the same frame.
		case 4:
			Draw.setNextState(1);
			break;
		case 1:
			SceneNode[] nodes = GameResources.nodes;
			if (this.saveWaitFrames > 0) {
				this.saveWaitFrames++;
				if (this.saveWaitFrames == 2) {
					initSaveSlot(saveSlot);
					SaveStorage.saveSave(0, true);
					this.saveFlags[saveSlot] = 0;
				} else if (this.saveWaitFrames == 3) {
					GameScreen.messageTexts[saveSlot] = GameResources
							.getText(0, 49);
					this.saveWaitFrames = 0;
				}
				return;
			}
			if (this.saveMenuOpen) {
				if (isKeyPressed(3) || isKeyPressed(4)) {
					int choice;
					if (this.confirmOpen) {
						this.confirmChoice = (1 - this.confirmChoice);
						choice = this.confirmChoice;
					} else {
						this.saveChoice = (1 - this.saveChoice);
						choice = this.saveChoice;
					}
					nodes[52].setPosition(0, choice * 24);
				}
				if (isKeyPressed(0) || isKeyPressed(1)) {
					// Continue uses the slot's stored level and level load script 1, ending in the
					// game scene 3. Choice 1 opens the confirm box on choice 1, and confirming
					// with 0 clears the slot and relabels it.
					if (this.saveChoice == 0) {
						levelNumber = SaveStorage.getByteAt(0, 5,
								saveSlot);
						enterScene(1, 2, 3);
						Draw.changeScene(2, 0);
					} else if (this.confirmOpen) {
						if (this.confirmChoice == 0) {
							initSaveSlot(saveSlot);
							SaveStorage.saveSave(0, true);
							this.saveFlags[saveSlot] = 0;
							GameScreen.messageTexts[saveSlot] = GameResources.getText(0, 49);
						}
						this.saveMenuOpen = false;
						this.confirmOpen = false;
					} else {
						this.confirmOpen = true;
						this.confirmChoice = 1;
						nodes[52]
								.setPosition(0, this.confirmChoice * 24);
						for (int i = 0; i < 2; i++) {
							nodes[53 + i * 2].setVisible(true);
							nodes[54 + i * 2].setVisible(true);
							nodes[54 + i * 2]
									.setData(new short[] { 14, 0,
											(short) ((13 + i) * 16), 54, 16 });
						}
					}
				}
				if (isKeyPressed(2)) {
					this.saveMenuOpen = false;
					this.confirmOpen = false;
				}
			} else {
				selectorSprite.update();
				if (isKeyPressed(3) || isKeyPressed(4)) {
					// Up and down toggle between the two slots.
					saveSlot = (1 - saveSlot);
				}
				if (isKeyPressed(0) || isKeyPressed(1)) {
					// A slot with saveFlags 0 is empty and starts a new game with levelNumber 3.
					// A used slot opens the submenu instead.
					if (this.saveFlags[saveSlot] == 0) {
						levelNumber = 3;
						enterScene(1, 2, 3);
						Draw.changeScene(2, 0);
					} else {
						nodes[52].setPosition(0, 0);
						for (int i = 0; i < 2; i++) {
							nodes[53 + i * 2].setVisible(true);
							nodes[54 + i * 2].setVisible(false);
						}
						this.saveMenuOpen = true;
						this.saveChoice = 0;
					}
				}
				if (isKeyPressed(2)) {
					Draw.changeScene(4, 0);
				}
			}
			break;
		case 2:
			break;
		case 3:
			break;
		}
	}

	/**
	 * Clears held keys so none stays pressed across the hide, suspends music, and moves to state 3
	 * unless the prompt page is up.
	 */
	public final void hideNotify() {
		hidden = true;
		clearKeys();
		MusicPlayer.suspend();
		if (resumeOnShow) {
			Draw.setNextState(3);
		}
	}

	public final void showNotify() {
		hidden = false;
		if (resumeOnShow) {
			Draw.setNextState(4);
			// The pause scene shows its state 4 message and waits for key 2, so input is forced on
			// here. updateGameScreen restores it and resumes the music.
			if (Draw.getSceneId() == 3) {
				inputEnabledSaved = inputEnabled;
				inputEnabled = true;
			} else {
				MusicPlayer.resume();
			}
		} else {
			MusicPlayer.resume();
		}
		resumeOnShow = true;
	}

	/**
	 * Loops forever at roughly ten frames per second. An interrupt is only printed, and repaint is
	 * skipped while hidden.
	 */
	public final void run() {
		while (true) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			if (!hidden) {
				this.repaint();
			}
		}
	}

	/**
	 * Maps the lowest held logical key to the code given to GameScreen.handleInput. Example: key 3
	 * gives 1. No key, or keys 7 to 10, give 0.
	 */
	public static int getInputCode() {
		int key = getPressedKey();
		int code = 0;
		switch (key) {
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

	public static boolean isInputEnabled() {
		return inputEnabled;
	}

	/**
	 * Each call adds one level that enableInput must undo.
	 */
	public static void disableInput() {
		inputEnabled = false;
		inputLockDepth++;
	}

	/**
	 * Each call undoes one disableInput, and passing true drops all of them. Input comes back only
	 * when the depth reaches 0. Example: two disableInput, then enableInput(false), leaves
	 * depth 1 and input still off. The call does nothing while input is already on.
	 */
	public static void enableInput(boolean all) {
		if (!inputEnabled) {
			if (inputLockDepth > 0) {
				inputLockDepth--;
			}
			if (all) {
				inputLockDepth = 0;
			}
			if (inputLockDepth == 0) {
				inputEnabled = true;
			}
		}
	}

	public static void enableKeyRepeat() {
		keyRepeat = true;
	}

	public static void disableKeyRepeat() {
		keyRepeat = false;
	}

	/**
	 * When several keys are held, the lowest index wins.
	 */
	private static int getPressedKey() {
		if (inputEnabled || GameScreen.dialoguePending) {
			for (int i1 = 0; i1 < keyHeld.length; i1++) {
				if (keyHeld[i1] > 0) {
					return i1;
				}
			}
		}
		return -1;
	}

	private static boolean isKeyPressed(int key) {
		// While GameScreen.dialoguePending is set, keys are reported even with input disabled.
		if (!inputEnabled && !GameScreen.dialoguePending) {
			return false;
		}
		if (keyHeld[key] > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Pending presses in keyPressedFlags are left in place, so a press that arrived just before
	 * the clear still shows on the next frame.
	 */
	public static void clearKeys() {
		for (int i1 = 0; i1 < keyHeld.length; i1++) {
			keyHeld[i1] = 0;
			keyReleasedFlags[i1] = false;
		}
	}

	/**
	 * Runs once per frame from paint: press flags set the key after the repeat handling, and
	 * release flags clear it last.
	 */
	private static void updateKeys() {
		for (int i1 = 0; i1 < 14; i1++) {
			if (keyRepeat) {
				// With keyRepeat, a held key's value flips sign every frame, so isKeyPressed sees
				// it on alternate frames. Without it the value is cleared, so a press counts for
				// exactly one frame.
				keyHeld[i1] = (-keyHeld[i1]);
			} else {
				keyHeld[i1] = 0;
			}
			if (keyPressedFlags[i1]) {
				keyHeld[i1] = 1;
				keyPressedFlags[i1] = false;
			}
			if (keyReleasedFlags[i1]) {
				keyHeld[i1] = 0;
				keyReleasedFlags[i1] = false;
			}
		}
	}

	public final void keyPressed(int keyCode) {
/*
 * 按键按下
 */
		onKeyDown(keyCode);
	}

	/**
	 * Negative key codes are folded to positive. Keypad codes 48 to 57 (KEY_NUM0 to KEY_NUM9), 35
	 * (#) and 42 (*) are mapped with other device codes onto logical keys 0 to 13. Codes not
	 * listed are ignored.
	 */
	private static void onKeyDown(int keyCode) {
		if (keyCode < 0) {
			keyCode = -keyCode;
		}
		switch (keyCode) {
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
		case 35:
		case 106:
			keyPressedFlags[12] = true;
			break;
		case 42:
		case 117:
			keyPressedFlags[11] = true;
			return;
		case 48:
			keyPressedFlags[13] = true;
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
		}

	}

	/**
	 * Left empty. Held-key repeat comes only from keyRepeat in updateKeys.
	 */
	public final void keyRepeated(int keyCode) {
	}

	public final void keyReleased(int keyCode) {
		onKeyUp(keyCode);
	}

	/**
	 * Mirrors onKeyDown's mapping into release flags, and on every release also resets pointerSlot
	 * and part of the touch state.
	 */
	private static void onKeyUp(int keyCode) {
		if (keyCode < 0) {
			keyCode = -keyCode;
		}
		switch (keyCode) {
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
		case 35:
		case 106:
			keyReleasedFlags[12] = true;
			break;
		case 42:
		case 117:
			keyReleasedFlags[11] = true;
			break;
		case 48:
			keyReleasedFlags[13] = true;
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
		}
		pointerSlot = 0;
		touchState[1][1] = 0;
		touchState[0][0] = 0;
		touchSlot[0] = -1;
	}

	public final void pointerPressed(int x, int y) {
	}

	public final void pointerReleased(int x, int y) {
	}

	/**
	 * Replaces every occurrence from left to right. Example: replaceAll("a{v}b{v}", "{v}", "1")
	 * gives "a1b1". When the target is absent, the same string is returned.
	 */
	public static String replaceAll(String text, String target, String replacement) {
		int indexOf;
		if ((indexOf = text.indexOf(target)) != -1) {
			StringBuffer buffer = new StringBuffer();
			int start = 0;
			do {
				buffer.append(text.substring(start, indexOf));
				buffer.append(replacement);
				start = indexOf + target.length();
			} while ((indexOf = text.indexOf(target, start)) != -1);
			buffer.append(text.substring(start));
			return buffer.toString();
		}
		return text;
	}

	/**
	 * Builds a 320x240 SendPage on the MIDlet's display, opens the given page id and switches to
	 * scene 17, where drawPromptScene drives it.
	 */
	public static void openScene(int sceneId) {
		resumeOnShow = false;
		Object o1 = null;
		SendPromptCanvas lc;
		(lc = new SendPage(Display.getDisplay(midlet), shuiHuMIDlet.canvas, 320, 240, 6, 7, true, shuiHuMIDlet.page)).setFont(smallFont);
		lc.open(sceneId);
		currentScene = lc;
		Draw.changeScene(17, 0);
	}

	/**
	 * Fills placeholders from row value of byteTables and GameResources.version: {value} becomes
	 * bs[0], {price} becomes version, and {sendtimes} becomes bs[0] / version. Example: bs[0] 6
	 * and version 2 give sendtimes 3.
	 */
	private static String formatText(String text, int value) {
		Object o1 = null;
		byte[] bs = GameResources.byteTables[value];
		String s2;
		String s3;
		String s4;
		return (s4 = replaceAll(s3 = replaceAll(s2 = replaceAll(text,
				"{value}", new StringBuffer().append("").append(bs[0]).toString()),
				"{price}", new StringBuffer().append("").append(GameResources.version).toString()),
				"{sendtimes}",
				new StringBuffer().append("").append(bs[0] / GameResources.version).toString()));
	}

	/**
	 * A positive arg adds to the per-id counter at offset 7 of file 0. The new count is stored
	 * only if it stays within the largest multiple of byteTables[id][0] not above 100. Example:
	 * with 6 the limit is 96. A true flag then applies the id's effect. Otherwise id 0 starts
	 * script 2 back to the menu and id 2 calls finishSelected(false).
	 */
	public final void setState(int sceneId, boolean flag, int arg) {
		if (arg > 0) {
			byte current = SaveStorage.getByteAt(0, 7, sceneId);
			byte next = (byte) (current + arg);
			byte max;
			int limit;
			// A zero or negative value in column 0 falls back to a limit of 100, avoiding a
			// division by zero.
			if ((max = GameResources.byteTables[sceneId][0]) > 0) {
				limit = 100 / max * max;
			} else {
				limit = 100;
			}
			if (next <= limit) {
				SaveStorage.setByteAt(0, 7, sceneId, next);
			}
		}
		if (flag) {
			switch (sceneId) {
			case 0:
				Actor.addGold(3000);
				SaveStorage.saveSave(0, true);
				GameScreen lm;
				(lm = GameResources.getGameState()).setDefaultChoices();
				// Sets up the game screen's dialog state and message for text 74, shows prompt 54,
				// and marks enterPending.
				lm.setScreenState(3);
				lm.selectedItem = 4;
				GameResources.nodes[0].setVisible(false);
				lm.setPosition(124, 136);
				GameScreen.dialogVisible = false;
				lm.keyPos = 0;
				lm.showMessage(GameResources.getText(
						0, 74), 120);

				GameScreen.showPrompt(54, -1);
				lm.enterPending = true;
				break;
			case 1:
				SaveStorage.setFlagAt(0, 18, saveSlot, true);
				Actor.speedScale = 2;
				break;
			case 2:
				Actor.finishSelected(true);
				break;
			case 3:
				Actor.addGold(8000);
				break;
			case 4:
				for (int i3 = 0; i3 < 5; i3++) {
					Actor.refundItem(26 + i3);
				}
				break;
			case 5:
				Actor.growAll();
				break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
				// Ids 6 to 10 each refund one of items 26 to 30, while id 4 refunds all five.
				Actor.refundItem(26 + (sceneId - 6));
				break;
			}
		} else if (sceneId == 0) {
			shuiHuMIDlet.canvas.enterScene(2, 2, 4);
			Draw.changeScene(2, 0);
		} else if (sceneId == 2) {
			Actor.finishSelected(false);
		}
	}

	/**
	 * Column 4 holds a strings index when non-negative. A negative value -n means strings[n] with
	 * its placeholders filled by formatText. getString and getStrings use columns 3, 1 and 2 the
	 * same way.
	 */
	public final String getName(int index) {
		byte id;
		if ((id = GameResources.byteTables[index][4]) >= 0) {
			return GameResources.strings[id];
		}
		return formatText(GameResources.strings[-id], index);
	}

	/**
	 * The counter that setState raises for this id.
	 */
	public final int getId(int index) {
		byte current;
		return current = SaveStorage.getByteAt(0, 7, index);
	}

	public final String getString(int index) {
		byte id;
		if ((id = GameResources.byteTables[index][3]) >= 0) {
			return GameResources.strings[id];
		}
		return formatText(GameResources.strings[-id], index);
	}

	public final String[] getStrings(int index) {
		String[] ss = new String[2];
		byte id;
		if ((id = GameResources.byteTables[index][1]) >= 0) {
			ss[0] = GameResources.strings[id];
		} else {
			ss[0] = formatText(GameResources.strings[-id], index);
		}
		byte id2;
		if ((id2 = GameResources.byteTables[index][2]) >= 0) {
			ss[1] = GameResources.strings[id2];
		} else {
			ss[1] = formatText(GameResources.strings[-id2], index);
		}
		return ss;
	}

	/**
	 * Returns 0 below the threshold in byteTables[index][0]. At or above it, id 0 gives 2 and id 1
	 * gives 2 or 1 depending on flag 18 of the current slot. Every other id gives 0.
	 */
	public final int getIndex(int index) {
		int result = 0;
		int count = 0;
		if (index == 0) {
			byte current;
			if ((current = SaveStorage.getByteAt(0, 7, index)) >= GameResources.byteTables[index][0]) {
				result = 2;
			}
		} else {
			byte current;
			if (index == 1 && (current = SaveStorage.getByteAt(0, 7, index)) >= GameResources.byteTables[index][0]) {
				if (SaveStorage.getFlagAt(0, 18, saveSlot)) {
					result = 2;
				} else {
					result = 1;
				}
			}
		}
		return result;
	}

	/**
	 * Threshold compared against the counter by getIndex.
	 */
	public final int getValue(int index) {
		return GameResources.byteTables[index][0];
	}

	public final int getCount() {
		return GameResources.version;
	}
}
