/*
 * Runs the battle screen's overlays and scripted flow on a 176x220 display. It counts and marks
 * targets around a unit, and fires map event blocks by type. It queues dialogue entries that are
 * drawn as a portrait panel with typewriter text and advanced by key 5. It also drives story
 * scrolls, loading and transition screens, and join and reward prompts. showStory,
 * startTransition, scheduleJoin and showReward store their arguments in static fields before
 * switching menu state; the matching update methods later set mapEvents[block].active once the
 * screen finishes.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene {

	public static int cameraY;
	public static int screenWidth = 176;
	public static int cursorX;
	public static byte levelNumber;
	public GridMetrics tileMap;
	public static GameState gameState = new GameState();
	public static boolean fastMove = false;
	public Animator[] stageScripts;
	public Block[] mapEvents;
	public static int loseTextTable = 0;
	public static int loseTextEntry = 1;
	public static int victoryStep = 0;
	public static int cursorIndex;
	public int helpLineCount = 0;
	public int helpPage = 0;
	public int lastHelpPage = 15;
	public int helpTextY = 65;
	public int helpScroll = 0;
	public int helpViewHeight = 0;
	public static Unit[] units;
	public static int characterCount;
	/**
	 * Indexed as team * 3 + otherTeam, so it holds a 3x3 table; markTargets multiplies each entry
	 * by 49 to encode the relation into a byte.
	 */
	private static final int[] relations;
	// Queued dialogue entries, five bytes each.
	private static byte[] scriptBuffer;
	/**
	 * Both positions count bytes and step by 5; the queue is empty when they are equal.
	 */
	private static int scriptReadPos;
	private static int scriptWritePos;
	public static boolean scriptActive;
	public static boolean typing;
	public static String[] labels;
	private static int pageLineCount;
	private static int pageLine;
	private static boolean multiPage;
	private static String currentText;
	/**
	 * Start offsets of each wrapped line plus one final end offset, so line k spans lineBreaks[k]
	 * to lineBreaks[k + 1] and there are length - 1 lines.
	 */
	private static int[] lineBreaks;
	/**
	 * Characters of the first and second visible lines typed so far on the current page.
	 */
	public static int firstLineChars;
	public static int secondLineChars;
	private static int rewardValue;
	private static int rewardStep;
	private static boolean rewardIsItem;
	private static int joinUnit;
	private static int joinAction;
	public static int sceneImage;
	public static int sceneSound;
	public static int backdropBlock;
	public static int overlayBlock;
	public static boolean backdropNoText;
	public static int scrollTop;
	public static int scrollHeight;
	public static int scrollY;
	public static int scrollFirstLine;
	public static int scrollTextHeight;
	public int tipIndex = -1;
	public int loadingFrame = -1;
	public int loadingSound = -1;
	public int loadProgress = 0;
	public int loadDuration = 20;
	public int sceneTimer = 0;
	public static Sprite sceneSprite;
	public static Sprite loadingSprite;
	public int tipCount = 6;
	public int textScroll = 0;
	public int scrollDelay = 0;
	public int scrollPage = 1;
	public int scrollPageCount = 1;
	public boolean textSliding = false;

	/**
	 * Counts units other than u, index 0 and kind 5 that lie within range tiles and pass the
	 * distance mask and mode filter. If targetGrid is non-null, each match is written into a (2 *
	 * range + 1) square grid centred on u. Returns the count either way.
	 */
	public final int markTargets(Unit u, byte[][] targetGrid, int range, int mode,
								 int distanceMask) {
		int count = 0;
		int unitW = tileMap.cellWidth;
		int unitH = tileMap.cellHeight;
		int ux = u.x;
		int uy = u.y;

		for (int i = 1; i < characterCount; i++) {
			Unit t;
			if ((t = units[i]) == u || t.kind == 5) {
				continue;
			}

			int tx = t.x;
			int ty = t.y;
			// Encodes the relation and the unit index in one byte. With i = 3, relation 0 gives 3
			// (modes 0, 2, 4), relation 1 gives 52 (modes 0, 3, 4) and relation -1 gives -46
			// (modes 0, 1).
			byte val = (byte) (relations[u.team * 3 + t.team] * 49 + i);
			int distX;
			int distY;

			// Pixel offsets are divided by the cell size, so this is a Manhattan distance in
			// tiles; integer division truncates toward zero.
			int dist = (Math.abs(distX = (tx - ux) / unitW) + Math.abs(distY = (ty - uy) / unitH));
			// Bit dist of distanceMask must be set, so distanceMask = 0b110 accepts only distances
			// 1 and 2; checking range first keeps the shift small.
			if (dist > range || (distanceMask & (1 << dist)) == 0) {
				continue;
			}

			boolean ok = false;
			switch (mode) {
				case 0:
					ok = val != 0;
					break;
				case 1:
					ok = val < 0;
					break;
				case 2:
					ok = val > 0 && val < 49;
					break;
				case 3:
					ok = val > 49;
					break;
				case 4:
					ok = val > 0;
					break;
			}

			if (ok) {
				count++;
				if (targetGrid != null) {
					// Offsetting by range puts u at [range][range]; rows are Y and columns are X,
					// and a unit range tiles left lands in column 0.
					targetGrid[range + distY][range + distX] = val;
				}
			}
		}

		return count;
	}

	/**
	 * Each fireEventsTypeN method scans mapEvents in array order and triggers every active block
	 * whose type is N. A null mapEvents makes the call a no-op, but each entry in the array must
	 * be non-null.
	 */
	public final void fireEventsType5() {
		if (mapEvents != null) {
			for (int i = 0; i < mapEvents.length; i++) {
				if (mapEvents[i].active && mapEvents[i].type == 5) {
					fireEvent(mapEvents[i].index);
				}
			}
		}
	}

	private void fireEventsType6() {
		if (mapEvents == null) return;
		for (int i = 0; i < mapEvents.length; i++) {
			if (mapEvents[i].active && mapEvents[i].type == 6) {
				fireEvent(mapEvents[i].index);
			}
		}
	}

	public final void fireEventsType8() {
		if (mapEvents != null) {
			for (int i = 0; i < mapEvents.length; i++) {
				if (mapEvents[i].active && mapEvents[i].type == 8) {
					fireEvent(mapEvents[i].index);
				}
			}
		}
	}

	private void fireEventsType7() {
		if (mapEvents == null) return;
		for (int i = 0; i < mapEvents.length; i++) {
			if (mapEvents[i].active && mapEvents[i].type == 7) {
				fireEvent(mapEvents[i].index);
			}
		}
	}

	private void fireEventsType11() {
		if (mapEvents == null) return;
		for (int i = 0; i < mapEvents.length; i++) {
			if (mapEvents[i].active && mapEvents[i].type == 11) {
				fireEvent(mapEvents[i].index);
			}
		}
	}

	private void fireEventsType4() {
		if (mapEvents == null) return;
		for (int i = 0; i < mapEvents.length; i++) {
			if (mapEvents[i].active && mapEvents[i].type == 4) {
				fireEvent(mapEvents[i].index);
			}
		}
	}

	public final void fireEventsType10() {
		if (mapEvents != null) {
			for (int i = 0; i < mapEvents.length; i++) {
				if (mapEvents[i].active && mapEvents[i].type == 10) {
					fireEvent(mapEvents[i].index);
				}
			}
		}
	}

	public final void fireEventsType9() {
		if (mapEvents != null) {
			for (int i = 0; i < mapEvents.length; i++) {
				if (mapEvents[i].active && mapEvents[i].type == 9) {
					fireEvent(mapEvents[i].index);
				}
			}
		}
	}

	// Indices from 40000 up refer to the shared effects list.
	private void fireEvent(int idx) {
		if (idx >= 40000) {
			Resources.effects[idx - 40000].trigger();
		} else {
			// Lower indices select this stage's own script list.
			stageScripts[idx].trigger();
		}
	}

	/**
	 * Stored order is style, portrait, textGroup, textId, name. No bounds check, so the buffer
	 * must hold every queued entry.
	 */
	public static void queueScript(byte style, byte portrait, byte name, byte textGroup, byte textId) {
		scriptBuffer[scriptWritePos++] = style;
		scriptBuffer[scriptWritePos++] = portrait;
		scriptBuffer[scriptWritePos++] = textGroup;
		scriptBuffer[scriptWritePos++] = textId;
		scriptBuffer[scriptWritePos++] = name;

		// Starting in typing mode makes drawPagedText type the new entry from its first character.
		scriptActive = true;
		typing = true;
	}

	/**
	 * Draws the queued entry that begins at byte offset off. The show flag forces drawing even
	 * when no script is active. Style 2 draws only the text, with no portrait or name.
	 */
	private static void drawScriptPanel(Graphics g, boolean show, int off) {
		if (!scriptActive && !show) {
			return;
		}

		g.drawImage(Resources.getImage(69), 0, 140, 0);

		if (scriptBuffer[off + 0] != 2) {
			int nameId;
			Image portraitImg;

			// -2 takes the portrait of the unit at Team.unitIds[15], -1 takes the battle scene's
			// active piece, and any other value is an image offset from 70; the name byte uses the
			// same codes.
			if (scriptBuffer[off + 1] == -2) {
				portraitImg = Resources.getImage(70 + units[Team.unitIds[15]].imageIndex);
			} else if (scriptBuffer[off + 1] == -1) {
				portraitImg = Resources.getImage(70 + Resources.getBattleScene().activePiece.imageIndex);
			} else {
				portraitImg = Resources.getImage(70 + scriptBuffer[off + 1]);
			}

			if (scriptBuffer[off + 4] == -2) {
				nameId = units[Team.unitIds[15]].nameIndex;
			} else if (scriptBuffer[off + 4] == -1) {
				nameId = Resources.getBattleScene().activePiece.nameIndex;
			} else {
				nameId = scriptBuffer[off + 4];
			}

			Image dialogImg = Resources.getImage(105);
			// With no portrait image, a different dialog frame is used in place of 105.
			if (portraitImg == null) {
				dialogImg = Resources.getImage(262);
			}

			g.drawImage(dialogImg, 0, 152, Graphics.BOTTOM | Graphics.LEFT);

			if (portraitImg != null) {
				g.drawImage(portraitImg, 9, 125, Graphics.BOTTOM | Graphics.LEFT);
			}

			int oldColor;
			// Saving the colour lets the name be drawn in black without changing the colour the
			// caller left set.
			oldColor = g.getColor();
			g.setColor(0);
			g.drawString(Resources.getString(2, nameId), 42, 148, Graphics.BOTTOM | Graphics.HCENTER);
			g.setColor(oldColor);
		}

		// Bytes 2 and 3 are the text group and id; a negative group makes drawPagedText read
		// labels[id].
		drawPagedText(g, scriptBuffer[off + 2], scriptBuffer[off + 3], 12, 159);
		ShuiHuCanvas.drawSprite(g, ShuiHuCanvas.confirmSprite, 162, 200, true);
	}

	/**
	 * Discards every queued entry by resetting both positions, whatever was still unread.
	 */
	private static void clearScript() {
		scriptActive = false;
		scriptWritePos = 0;
		scriptReadPos = 0;
	}

	/**
	 * Returns true while dialogue should consume input. Key 5 during typing only completes the
	 * page. Otherwise it turns two lines, or after the last page it moves to the next entry.
	 * Example: five lines give pages at pageLine 0, 2 and 4; the press at 4 sets pageLine to 6,
	 * clears multiPage, and the second block then advances the entry in the same call.
	 */
	private static boolean isInputBlocked(int key, int touchX, int touchY) {
		// A touch in the bottom-right corner while pointerDown is set acts as key 5.
		if (ShuiHuCanvas.pointerDown && touchY > 195 && touchX > 161) {
			key = 5;
			ShuiHuCanvas.pointerDown = false;
		}

		if (key == 5 && typing) {
			typing = false;
		} else if (!typing) {
			if (multiPage && key == 5) {
				ShuiHuCanvas.pointerDown = false;
				firstLineChars = 0;
				secondLineChars = 0;
				typing = true;
				pageLine += 2;
				if (pageLine >= pageLineCount) {
					multiPage = false;
					pageLineCount = 0;
				}
			}
			if (!multiPage && scriptActive && key == 5) {
				ShuiHuCanvas.pointerDown = false;
				firstLineChars = 0;
				secondLineChars = 0;
				typing = true;
				// Zeroing pageLineCount lets drawPagedText wrap the next entry's text.
				pageLineCount = 0;
				scriptReadPos += 5;

				// When the read position catches the write position the queue is emptied, and true
				// is still returned so the closing press is not handled again.
				if (scriptReadPos == scriptWritePos) {
					scriptActive = false;
					scriptWritePos = 0;
					scriptReadPos = 0;

					return true;
				}
			}
		}

		return multiPage || scriptActive;
	}

	public static void replaceMessagePart(int slot, int group, int textId, String placeholder, String replacement) {
		String text = Resources.getString(group, textId);
		int at = text.indexOf(placeholder);
		if (at != -1) {
			// Only the first occurrence of placeholder is replaced; if absent the string is stored
			// unchanged.
			labels[slot] = text.substring(0, at) + replacement + text.substring(at + placeholder.length());
		} else {
			labels[slot] = text;
		}
	}

	// Types out up to two lines of the current page, one character per call.
	private static void drawPagedText(Graphics g, int idx, int id, int x, int y) {
		// Uses a reference comparison; a new string is wrapped only once pageLineCount is 0, so
		// the page being shown is never rewrapped mid-page.
		String src;
		if (idx >= 0) {
			src = Resources.getString(idx, id);
		} else {
			src = labels[id];
		}

		if (currentText != src) {
			if (pageLineCount == 0) {
				currentText = src;
				lineBreaks = Chooser.wrapText(src, 160, g.getFont());
				pageLineCount = lineBreaks.length - 1;
				pageLine = 0;
				// More than two lines means the text needs several pages of two lines each.
				multiPage = pageLineCount > 2;
			}
		}

		int lineY = y;

		// Despite the name this is the full font height; the second line sits that height plus 2
		// pixels below the first.
		int halfHeight = ShuiHuCanvas.font.getHeight();
		g.setColor(16775595);

		// Once typing stops, both visible lines are shown at full length, which is how key 5 skips
		// the typing.
		if (!typing) {
			if (pageLine + 1 < lineBreaks.length) {
				firstLineChars = lineBreaks[pageLine + 1] - lineBreaks[pageLine];
			}
		}

		if (!typing) {
			if (pageLine + 2 < lineBreaks.length) {
				firstLineChars = lineBreaks[pageLine + 1] - lineBreaks[pageLine];
				secondLineChars = lineBreaks[pageLine + 2] - lineBreaks[pageLine + 1];
			}
		}

		if (pageLine + 1 < lineBreaks.length) {
			g.drawSubstring(src, lineBreaks[pageLine],
					firstLineChars, x, lineY, 0);
			firstLineChars += 1;
			if (firstLineChars >= lineBreaks[pageLine + 1] - lineBreaks[pageLine]) {
				firstLineChars = lineBreaks[pageLine + 1] - lineBreaks[pageLine];
			}
		}

		// The second line starts only after the first is complete. With lengths 10 and 6, the
		// first line fills over 10 calls, and the second then grows from 0 until the clamp below
		// sets it to 6.
		if (pageLine + 2 < lineBreaks.length && firstLineChars == lineBreaks[pageLine + 1] - lineBreaks[pageLine]) {
			g.drawSubstring(src,
					lineBreaks[pageLine + 1], secondLineChars,
					x, lineY + halfHeight + 2, 0);

			if (firstLineChars == lineBreaks[pageLine + 1] - lineBreaks[pageLine]) {
				secondLineChars += 1;
			}

			if (secondLineChars > lineBreaks[pageLine + 2] - lineBreaks[pageLine + 1] - 1) {
				secondLineChars = lineBreaks[pageLine + 2] - lineBreaks[pageLine + 1];
			}
		}

		// Typing ends when every line on the page is full; a page with one line left ends on the
		// first line alone.
		if (lineBreaks.length > pageLine + 2) {
			if (firstLineChars == lineBreaks[pageLine + 1] - lineBreaks[pageLine]
					&& secondLineChars == lineBreaks[pageLine + 2] - lineBreaks[pageLine + 1]) {
				typing = false;
			}
		} else {
			if (lineBreaks.length == pageLine + 2) {
				if (firstLineChars == lineBreaks[pageLine + 1] - lineBreaks[pageLine]) {
					typing = false;
				}
			}
		}
	}

	/**
	 * Enters menu state 15 and resets the step counter. An item shows skillData[value][15] in
	 * panel 59, any other reward shows the fixed pair 14, 11, and both shift panel 58 left by 40.
	 */
	public final void showReward(int value, boolean isItem) {
		rewardValue = value;

		setMenuState(15);
		rewardStep = 0;
		rewardIsItem = isItem;

		if (isItem) {
			Resources.screenPanels[59].setData(new short[]{14, Unit.skillData[rewardValue][15]});
			Resources.screenPanels[58].setOffset(-40, 0);
		} else {
			Resources.screenPanels[59].setData(new short[]{14, 11});
			Resources.screenPanels[58].setOffset(-40, 0);
		}
	}

	/**
	 * Only records the unit and action; updateJoin performs the action when sceneTimer reaches 20.
	 */
	public final void scheduleJoin(int unitIndex, int action) {
		joinUnit = unitIndex;
		joinAction = action;

		setMenuState(16);
	}

	public static void joinParty(int unitIndex, int action) {
		// Unlike scheduleJoin, which only records the target, this performs the action at once.
		joinUnit = unitIndex;
		joinAction = action;
		units[joinUnit].perform(joinAction);
	}

	/**
	 * block indexes mapEvents and is activated by updateStory when the story ends; image -1 means
	 * a plain black backdrop.
	 */
	public final void showStory(int image, boolean noText, int block) {
		sceneImage = image;
		backdropNoText = noText;
		backdropBlock = block;

		setMenuState(23);
	}

	/**
	 * Equal negative sound and image values pick fixed screens: -1 loading progress, -2 join, -3
	 * leave, -4 and -5 save messages.
	 */
	public final void startTransition(int sound, int block, int image) {
		sceneImage = image;
		sceneSound = sound;
		overlayBlock = block;

		setMenuState(24);
	}

	/**
	 * Text starts at y 200, the bottom edge of the 20..200 clip window, and scrolls up from there.
	 * Height example: six wrap offsets give five lines, so with a 12-pixel font the height is 5 *
	 * 14 = 70. Wrapping uses a separate small bold system font at width 136.
	 */
	public static void initScrollText(int group, int textId, int lines, int idx_3_copy) {
		scrollTop = 20;
		scrollFirstLine = 0;
		scrollY = 200;
		scrollHeight = 180;

		int height = ShuiHuCanvas.font.getHeight();
		currentText = Resources.getString(group, textId);
		lineBreaks = Chooser.wrapText(currentText, 136, Font.getFont(0, 1, 8));
		// Each line advances by font height plus 2, matching the step used in drawStory.
		scrollTextHeight = (lineBreaks.length - 1) * (height + 2);
	}

	/**
	 * The clip confines text to the scroll window and is restored to the full screen afterwards,
	 * so later drawing is not cut off.
	 */
	private static void drawStory(Graphics g) {
		if (sceneImage != -1) {
			g.setColor(0);
			g.fillRect(0, 0, 176, 220);

			Image image = Resources.getImage(sceneImage);
			g.drawImage(image,
					   88 - image.getWidth() / 2,
					   104 - image.getHeight() / 2,
					   0);
		} else {
			g.setColor(0);
			g.fillRect(0, 0, 176, 220);
		}

		if (!backdropNoText) {
			g.setClip(0, scrollTop, 176, scrollHeight);
			int startY = scrollY;
			g.setColor(0xffffff);

			int halfHeight = ShuiHuCanvas.font.getHeight();
			for (int i = scrollFirstLine; i < lineBreaks.length - 1;
				 i++) {
				g.drawSubstring(currentText, lineBreaks[i],
						 lineBreaks[i + 1] - lineBreaks[i],
						 88, startY, Graphics.TOP | Graphics.HCENTER);

				startY += halfHeight + 2;
			}
			g.setClip(0, 0, 176, 220);
		}
	}

	/**
	 * Without text, the story ends once the dialogue queue is empty. With text, it rises 2 pixels
	 * per call until it is 20 pixels past the top; for height 70 that is scrollY -70, reached
	 * after 135 calls from 200. Key 5 ends it early only once scrollY is below 130, when the
	 * text's bottom is inside the window.
	 */
	private void updateStory(int key) {
		boolean done = false;
		if (backdropNoText) {
			if (!scriptActive) {
				done = true;
			}
		} else {
			if (scrollY > scrollTop - scrollTextHeight - 20) {
				scrollY -= 2;
			} else {
				done = true;
			}
			if (!done) {
				if (key == 5) {
					if (scrollY < scrollTop + scrollHeight - scrollTextHeight) {
						done = true;
					}
				}
			}
		}

		if (done) {
			if (sceneImage != -1) {
				Resources.unloadImage(sceneImage);
				sceneImage = -1;
			}
			mapEvents[backdropBlock].active = true;
		}
	}

	/**
	 * sceneTimer counts calls. The loading, join, leave and -4 save screens finish after
	 * loadDuration or 20 ticks, while -5 waits for key 5. For other values, sound 105 finishes
	 * after 5 ticks, unloading the image and resetting sceneSound to -1; any other sound finishes
	 * after 21 ticks.
	 */
	private void updateTransitionScreen(int key) {
		this.sceneTimer++;

		if (sceneSound == -1 && sceneImage == -1) {
			updateProgress();

			if (this.sceneTimer > this.loadDuration) {
				mapEvents[overlayBlock].active = true;
				this.sceneTimer = 0;
			}
		} else if (sceneSound == -2 && sceneImage == -2) {
			if (this.sceneTimer > 20) {
				mapEvents[overlayBlock].active = true;
				this.sceneTimer = 0;
			}
		} else if (sceneSound == -3 && sceneImage == -3) {
			if (this.sceneTimer > 20) {
				mapEvents[overlayBlock].active = true;
				this.sceneTimer = 0;
			}
		} else if (sceneSound == -4 && sceneImage == -4) {
			if (this.sceneTimer > 20) {
				mapEvents[overlayBlock].active = true;
				this.sceneTimer = 0;
			}
		} else if (sceneSound == -5 && sceneImage == -5) {
			if (key == 5) {
				mapEvents[overlayBlock].active = true;
				this.sceneTimer = 0;
			}
		} else {
			if (this.sceneTimer > 4) {
				if (sceneSound == 105) {
					mapEvents[overlayBlock].active = true;
					Resources.playSound(sceneSound);
					this.sceneTimer = 0;
					if (sceneImage != -1) {
						Resources.unloadImage(sceneImage);
						sceneImage = -1;
					}
					if (sceneSound != -1) {
						Resources.playSound(sceneSound);
						sceneSound = -1;
					}
				}
			}

			if (this.sceneTimer > 20) {
				if (sceneSound != 105) {
					mapEvents[overlayBlock].active = true;
					this.sceneTimer = 0;
				}
			}
		}
	}

	/**
	 * The same sentinel pairs as updateTransitionScreen choose the screen, so both methods must
	 * change together.
	 */
	private void drawTransitionScreen(Graphics g) {
		setHotkeys(-1, -1);

		if (sceneSound == -1 && sceneImage == -1) {
			drawProgressScreen(g);
			return;
		}
		if (sceneSound == -2 && sceneImage == -2) {
			drawJoinMessage(g);
			return;
		}
		if (sceneSound == -3 && sceneImage == -3) {
			drawLeaveMessage(g);
			return;
		}
		if (sceneSound == -4 && sceneImage == -4) {
			drawSaveMessage(g);
			return;
		}

		if (sceneSound == -5 && sceneImage == -5) {
			drawSaveMessage(g);
			return;
		}

		if (sceneImage != -1) {
			g.setColor(0);
			g.fillRect(0, 0, 176, 220);

			Image img_g = Resources.getImage(sceneImage);
			g.drawImage(img_g,
					   88 - img_g.getWidth() / 2,
					   104 - img_g.getHeight() / 2,
					   0);
		} else {
			g.setColor(0);
			g.fillRect(0, 0, 176, 220);
		}

		// Sounds 108 and 109 hide the image under a black fill.
		if (sceneSound == 108 || sceneSound == 109) {
			g.setColor(0);
			g.fillRect(0, 0, 176, 220);
		}

		ShuiHuCanvas.drawSprite(g, sceneSprite,
						   88, 104, true);
	}

	private void drawProgressScreen(Graphics g) {
		int drawW;

		g.setColor(0);
		g.fillRect(0, 0, 176, 220);

		g.setColor(0xffffff);

		if (this.loadProgress > 0) {
			if (this.tipIndex != -1) {
				Chooser.drawText(g, Resources.getString(21, this.tipIndex), 160, 8, 55, 18, 20);
			}

			if (this.loadingSound != -1) {
				ShuiHuCanvas.drawSprite(g, loadingSprite,
								   104, 168, true);
				if (!loadingSprite.isFinished) {
					this.loadingFrame = (this.loadingFrame + 1) % 3;
					loadingSprite.setFrame(this.loadingFrame, 1);
				}
			}

			// Example: with loadDuration 20, progress 10 shows 1000 / 19 = 52%, and progress 20
			// computes 105, which is capped at 100.
			if ((drawW = this.loadProgress * 100 / (this.loadDuration - 1)) > 100) {
				drawW = 100;
			}

			g.drawString(Resources.getString(0, 42) + drawW + "%",
						80, 180, 0);
		}
	}

	/**
	 * At progress 0 it starts music 21 and picks a tip; it counts up to loadDuration, then stops
	 * the music and wraps to 0, so the cycle restarts if calls continue.
	 */
	private void updateProgress() {
		if (this.loadProgress == 0) {
			Resources.startMusic(21);
			this.tipIndex = Chooser.pickRandom(this.tipCount);
			this.loadingSound = -1;
			this.loadingFrame = 0;
			loadingSprite = null;
		}

		if (this.loadProgress < this.loadDuration) {
			this.loadProgress++;
		} else if (this.loadProgress == this.loadDuration) {
			Resources.stopMusic(21);

			if (this.loadingSound != -1) {
				Resources.playSound(this.loadingSound);
			}
			this.loadProgress = 0;
		}
	}

	private void drawJoinMessage(Graphics g) {
		// Nothing is drawn on tick 20, the tick when updateJoin performs the join action.
		if (this.sceneTimer != 20) {
			g.drawImage(Resources.getImage(248),
						88, 104,
						Graphics.HCENTER | Graphics.VCENTER);
			g.setColor(15840097);

			g.drawString(Resources.getString(2, units[joinUnit].nameIndex) +
						  Resources.getString(0, 76),
						  88, 96,
						  Graphics.TOP | Graphics.HCENTER);
		}
	}

	private static void drawLeaveMessage(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);

		g.drawImage(Resources.getImage(248),
					88, 104,
					Graphics.HCENTER | Graphics.VCENTER);
		g.setColor(15840097);

		// Only levels 9 and 11 show a line of text.
		if (levelNumber == 9) {
			g.drawString("\u82b1\u8363\u79bb\u5f00\u961f\u4f0d\uff01"
						  , 88, 96, Graphics.TOP | Graphics.HCENTER);
		}

		if (levelNumber == 11) {
			g.drawString("\u6641\u76d6\u79bb\u5f00\u961f\u4f0d\uff01"
						  , 88, 96, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private static void drawSaveMessage(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);

		g.drawImage(Resources.getImage(248),
					88, 104,
					Graphics.HCENTER | Graphics.VCENTER);

		g.setColor(15840097);

		// -4 selects one fixed message and -5 the other; only -5 shows the confirm sprite because
		// that screen waits for key 5.
		if (sceneSound == -4) {
			g.drawString("\u6e38\u620f\u5df2\u4fdd\u5b58\uff01"
						   , 88, 96, Graphics.TOP | Graphics.HCENTER);
		} else {
			g.drawString("\u901a\u5173"
						   , 88, 96, Graphics.TOP | Graphics.HCENTER);
		}

		if (sceneSound == -5) {
			ShuiHuCanvas.drawSprite(g, ShuiHuCanvas.confirmSprite,
							   88, 208, true);
		}
	}

	/**
	 * The action runs on tick 20, and on tick 21 the timer resets and advanceTurn is called.
	 */
	private void updateJoin() {
		this.sceneTimer++;

		if (this.sceneTimer == 20) {
			units[joinUnit].perform(joinAction);
		}

		if (this.sceneTimer > 20) {
			this.sceneTimer = 0;
			advanceTurn();
		}
	}

	private static void drawSelectPrompt(Graphics g) {
		// Unlike the other message screens, the image is anchored by its top edge at y 104.
		g.drawImage(Resources.getImage(248),
			88,
			104,
			Graphics.TOP | Graphics.HCENTER);

		g.setColor(15840097);
		g.drawString("\u8bf7\u9009\u62e9\u51fa\u573a\u4eba\u7269",
			88,
			107,
			Graphics.TOP | Graphics.HCENTER);
	}

	private void startSelection() {
		// The menu state is set before setupLevel runs.
		setMenuState(19);
		setupLevel();
	}

	/**
	 * Pages are 18 pixels tall. After 11 idle ticks the text slides 2 pixels per tick until
	 * textScroll reaches scrollPage * 18, then the page advances. With three pages it slides to 18
	 * and then 36. After the next pause it jumps back to page 1 and offset 0.
	 */
	private void updateScroll() {
		if (this.scrollPageCount == 1) {
			this.textScroll = 0;
		}
		if (this.scrollPageCount > 1) {
			if (!this.textSliding) {
				this.scrollDelay++;
			}
			if (this.scrollDelay > 10) {
				this.textSliding = true;
				this.scrollDelay = 0;
				if (this.scrollPage == this.scrollPageCount) {
					this.scrollPage = 1;
					this.textScroll = 0;
					this.textSliding = false;
				}
			}
			if (this.textSliding) {
				if (this.textScroll < this.scrollPage * 18) {
					this.textScroll += 2;
				}
				if (this.textScroll >= this.scrollPage * 18) {
					this.textSliding = false;
					this.scrollPage++;
				}
			}
		}
	}
}
