/*
 * Holds one map unit's stats, pixel position, sprite and turn state, alongside static tables,
 * faction lists, battle figures, popup state and the shared item bag. create loads a unit from
 * unitTable and links it into its side list (nextInList) and the draw-order list (displayHead).
 * updateAll then calls updateState once per frame, which dispatches on state to path walking, the
 * battle state machine, skill or item actions, or the death sequence. A fight is prepareCombat,
 * then attack, then updateBattle playing back the rolled results through startPopup and
 * runPopupStep. AI units run act, which plans a command string once and then executes it command
 * by command.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {
	/** 路径方向：上 */
	public static final int PATH_UP = 1;
	/** 路径方向：下 */
	public static final int PATH_DOWN = 2;
	/** 路径方向：左 */
	public static final int PATH_LEFT = 3;
	/** 路径方向：右 */
	public static final int PATH_RIGHT = 4;

	/** 阵营：己方 */
	public static final byte TYPE_PLAYER = 0;
	/** 阵营：中立友方 */
	public static final byte TYPE_FRIEND = 1;
	/** 阵营：敌方 */
	public static final byte TYPE_ENEMY = 2;

	/** 状态：待命 */
	public static final int STATE_READY = 0;
	/** 状态：沿路径移动 */
	public static final int STATE_MOVING = 1;
	/** 状态：本回合行动结束 */
	public static final int STATE_DONE = 2;
	/** 状态：战斗演出 */
	public static final int STATE_BATTLING = 3;
	/** 状态：死亡 */
	public static final int STATE_DEAD = 5;
	/** 状态：技能演出 */
	public static final int STATE_SKILL = 6;
	/** 状态：使用道具 */
	public static final int STATE_ITEM = 7;

	/** 动作步骤：检查所在地形 */
	private static final int STEP_CHECK_TERRAIN = 0;

	// =====================================================================
	// 实例字段
	// =====================================================================
	public byte id;
	/** 角色数据表行号 */
	public byte rowIndex;
	/** 己方 0，中立 1，敌方 2 */
	public byte side;
	/** 兵种表行号 */
	public byte classId;
	/**
	 * Level and the seven stats below are bytes. Level-up growth stops at the per-class caps read
	 * from classTable, and grow and the battle level-up path both stop raising level at 99.
	 */
	public byte level;
	public byte hp;
	public byte maxHp;
	public byte strength;
	public byte dexterity;
	public byte speed;
	public byte luck;
	public byte defence;
	public byte resistance;
	public byte bonus;
	/** 累计经验，满 100 升一级。 */
	public short experience;
	public byte actionCount;
	/** 装备的道具编号，-1 表示无。 */
	public byte equippedItem;
	/** 装备道具的剩余次数。 */
	public byte itemUses;
	/** 战斗画面用的精灵编号。 */
	public byte battleSpriteId;
	/**
	 * portraitIndex and nameIndex select images in setupBattleScene at offsets 70 and 33, and are
	 * passed on to the defeat dialogue. A negative defeatLine makes queueDefeatLine queue nothing.
	 */
	public byte portraitIndex;
	public byte nameIndex;
	public byte defeatLine;
	/** 地图上使用的精灵编号。 */
	public byte animId;
	/** AI 选择目标时的倾向值。 */
	public byte targetBias;
	/** 本回合已行动 */
	private boolean turnDone = false;
	/** 强制命中模式：1=必中不暴击 2=必中必暴击 3=必中 4=命中即暴击 5=不暴击 6=必不中 */
	public byte hitMode = 0;

	/** 像素坐标 */
	public int posX;
	/**
	 * The pair (posY, posX) also sets the unit's place in the displayHead list, so code that moves
	 * a unit must re-link it with removeDisplay then insertDisplay, as stepPath does after every
	 * cell.
	 */
	public int posY;

	/** 角色数据表 */
	public static short[][] unitTable;
	/** 兵种表 */
	public static short[][] classTable;
	/** 道具表 */
	public static short[][] itemTable;

	/** Per item category (itemTable column 0), the union of the range masks in column 11. */
	public static int[] kindRangeMasks = new int[11];

	// =====================================================================
	// 阵营链表（nextInList 串联）与绘制顺序链表（displayNext 串联）
	// =====================================================================
	public Actor nextInList;

	/**
	 * Each side list is appended at its tail in creation order. updateAll walks the player, enemy
	 * and friend lists in that order each frame.
	 */
	public static Actor playerHead;  // 己方
	public static Actor enemyHead;   // 敌方
	public static Actor friendHead;  // 中立
	public static Actor displayHead; // 绘制顺序

	/**
	 * Next unit in draw order, or null for the last unit and for a unit that has been unlinked.
	 */
	private Actor displayNext;

	/** 每次创建 Actor 时递增，作为实例 id。 */
	private static byte idCounter = 0;

	/** 待显示的升级增量：0=等级, 1=力量, 2=技巧, 3=速度, 4=幸运, 5=防御, 6=抗性, 7=最大HP。 */
	public static byte[] pendingGains = new byte[8];

	/**
	 * Map sprite, created once by loadRow and afterwards only given a new sprite id. setWaitAnim,
	 * endAction and the battle code use it without a null check, so loadRow must have run with a
	 * row of 0 or above.
	 */
	private MovingSprite sprite = null;
	/** 战斗画面中进攻方的精灵 */
	private static MovingSprite attackSpriteA = null;
	/** 战斗画面中防守方的精灵 */
	private static MovingSprite attackSpriteB = null;
	/** 飞字/数值条精灵 */
	public static MovingSprite popupSprite = null;
	/** 目标标记精灵 */
	private static MovingSprite leaderMarker = null;

	/**
	 * Only one popup runs at a time, because these fields are static. popupActor is an index into
	 * GameScreen.units; popupKind selects a row of four values in popupLayout (kind 0 damage, 1
	 * heal, 2 exp bar, 3 level-up, 4 to 9 plain animations).
	 */
	private static int popupActor;
	private static int popupKind;
	/** 飞字正在播放时为 true */
	public static boolean popupShown = false;
	/** 战斗 HUD 是否显示。 */
	public static boolean battleActive = false;
	/** 战斗画面中是否绘制双方 HP 条。 */
	private static boolean hpBarsShown = false;

	/** 按 popupKind 索引的飞字配置：{ 精灵编号, 序列, x, y }。 */
	public static final int[] popupLayout = new int[] {
		67, 1, 0, 0,
		67, 0, 0, 0,
		67, 3, 0, 0,
		66, 0, 161, 38,
		68, 4, 0, 0,
		68, 3, 0, 0,
		68, 2, 0, 0,
		68, 5, 0, 0,
		68, 0, 0, 0,
		68, 1, 0, 0,
		68, 2, 0, 0,
	};

	/** 当前路径（方向序列） */
	private int[] pathSteps;
	/**
	 * Path progress is static and so is shared by every unit. Only one unit can walk at a time; a
	 * second startPath resets the progress of the first.
	 */
	private static int pathProgressX = 0, pathProgressY = 0;
	private static int pathStepX = 0, pathStepY = 0;
	private static boolean pathHorizontal = false;
	private int pathCursor = 0;

	/**
	 * 战斗数据：行 0=进攻方, 1=防守方；列 0=hp, 1=攻击, 2=防御, 3=命中, 4=暴击, 5=速度, 6=id。
	 */
	public static int[][] combatStats = new int[2][7];
	/** 本次战斗是否追击 */
	public boolean doubleAttack = false;
	/** 经验倍率 */
	public static int speedScale = 1;
	/** 本次战斗获得的经验 */
	public int pendingExp = 0;
	/** 0=进攻方受伤, 1=防守方受伤, 2=追击伤害, 3=首击结果, 4=追击结果, 5=反击结果（结果 0未中 1命中 2暴击） */
	public static int[] combatResults = new int[6];
	/**
	 * savedX and savedY hold the pixel position taken by attack before the map-mode lunge and
	 * dodge offsets, so restorePosition can put both fighters back exactly.
	 */
	private int savedX = 0;
	private int savedY = 0;
	/**
	 * The first enemy and the first player unit created after reset. They are used for the kill
	 * bonus, the target marker and AI goals.
	 */
	private static Actor enemyLeader = null;
	private static Actor playerLeader = null;

	/** 当前动作子步骤 */
	public int actionState = 0;
	/** 动作子步骤内的阶段 */
	public static int subState = 0;

	/** 死亡动画计时 */
	public int deathTimer = 0;
	/** 是否在死亡动画中 */
	public boolean dying = false;

	/**
	 * One of the STATE_ constants; change it through setState so actionState and idleCounter
	 * restart at 0.
	 */
	public int state = STATE_READY;
	/** 等待复活选择的己方单位 */
	public static Actor selectedActor = null;
	/** AI 开始规划前的等待帧数 */
	private int idleCounter = 0;
	/** AI 阶段：0=等待, 1=规划, 2=执行命令 */
	public int commandPhase = 0;
	/** AI 命令串，如 "G()A(3)" */
	public String commandQueue = null;
	/**
	 * planAction reads this: 3 tries healing first, 2 attacks only without moving, 0 walks toward
	 * the opposing leader when no attack is found, and other values attack with movement but
	 * otherwise end the turn.
	 */
	public int aiType;

	/** 道具损坏提示计时 */
	public static int itemTimer = 0;
	/** 持有金钱 */
	public static int totalGold = 0;
	/** 背包道具编号，-1 表示空 */
	public static byte[] itemIds = new byte[101];
	/** 背包道具数量 */
	public static byte[] itemCounts = new byte[101];
	/** 装备道具放回背包后的位置，-1 表示无 */
	public static int scheduledIndex = -1;

	/** 飞字每帧步长与剩余量 */
	private static int popupStep = 0, popupRemaining = 0;

	/**
	 * 重置所有静态状态：清空 idCounter、当前/目标单位和各链表。
	 */
	public static void reset() {
		// Call before building a new map so the next unit gets id 1 again. The popup state, the
		// battle figures and the item bag are left as they are.
		idCounter = 0;
		playerLeader = null;
		enemyLeader = null;
		playerHead = null;
		friendHead = null;
		enemyHead = null;
		displayHead = null;
	}

	/**
	 * Ids start at 1 and count up; idCounter is a byte, so it wraps after 127 units.
	 */
	private Actor() {
		this.id = ++idCounter;
	}

	/**
	 * rate is a percentage that may exceed 100. Each whole 100 is a sure point and the remainder
	 * is the chance of one more. For example, rate 130 gives 1, plus 1 more 30% of the time. The
	 * gain is then cut so stat plus gain does not exceed cap: at stat 19 with cap 20, a roll of 2
	 * becomes 1. A stat already at or above cap gains 0.
	 */
	private static byte rollGrowth(byte stat, int rate, int cap) {
		byte gain = 0;
		if (stat < cap) {
			// Integer division keeps the whole hundreds and % keeps the part that is left for the
			// random roll below.
			gain = (byte) (rate / 100);
			int remainder = rate % 100;
			if (Draw.randomInt(100) < remainder) {
				gain++;
			}
			// The test is >= so a stat that lands exactly on the cap is also set through cap -
			// stat, which gives the same value.
			if (stat + gain >= cap) {
				gain = (byte) (cap - stat);
			}
		}
		return gain;
	}

	/**
	 * Turns each full 100 of experience into one level's worth of gains in pendingGains without
	 * touching the stats. runPopupStep applies them one at a time. The rolls compare against the
	 * stats as they stand.
	 */
	private void applyPendingGrowth() {
		// Callers check level < 99 and experience >= 100 before calling. This loop itself does not
		// look at the level.
		int index = rowIndex;
		// All eight slots are cleared first, because runPopupStep shows and applies every nonzero
		// slot.
		for (int i = 0; i < pendingGains.length; i++) pendingGains[i] = 0;
		// Example: experience 230 runs the loop twice, leaves 30, and sets pendingGains[0] to 2.
		while (experience >= 100) {
			pendingGains[0]++;
			pendingGains[7] += rollGrowth(maxHp, unitTable[index][14],
				classTable[classId][1]);
			pendingGains[1] += rollGrowth(strength, unitTable[index][15],
				classTable[classId][3]);
			pendingGains[2] += rollGrowth(dexterity, unitTable[index][16],
				classTable[classId][5]);
			pendingGains[3] += rollGrowth(speed, unitTable[index][17],
				classTable[classId][7]);
			pendingGains[4] += rollGrowth(luck, unitTable[index][18],
				classTable[classId][9]);
			pendingGains[5] += rollGrowth(defence, unitTable[index][19],
				classTable[classId][11]);
			pendingGains[6] += rollGrowth(resistance, unitTable[index][20],
				classTable[classId][13]);
			experience -= 100;
		}
	}

	/**
	 * Instant level-up with no popups; it refills HP and does nothing from level 99 on. At level
	 * 99 experience is cleared so no exp stays banked.
	 */
	public final void grow() {
		// Table columns 14 to 20 of the unit row are growth rates, and the odd classTable columns
		// 1 to 13 are the matching caps. The order of the stats matches applyPendingGrowth.
		byte index = rowIndex;
		if (level < 99) {
			maxHp += rollGrowth(maxHp, unitTable[index][14],
				classTable[classId][1]);
			strength += rollGrowth(strength, unitTable[index][15],
				classTable[classId][3]);
			dexterity += rollGrowth(dexterity, unitTable[index][16],
				classTable[classId][5]);
			speed += rollGrowth(speed, unitTable[index][17],
				classTable[classId][7]);
			luck += rollGrowth(luck, unitTable[index][18],
				classTable[classId][9]);
			defence += rollGrowth(defence, unitTable[index][19],
				classTable[classId][11]);
			resistance += rollGrowth(resistance, unitTable[index][20],
				classTable[classId][13]);
			// HP is refilled after every level, so loadRow's catch-up leveling leaves the unit at
			// full HP.
			hp = maxHp;
			level++;
		}
		// This also runs when level was already 99 before the call, so a capped unit never carries
		// experience.
		if (level == 99) experience = 0;
	}

	/**
	 * Gives one instant level to every player unit that is not dead, in list order.
	 */
	public static void growAll() {
		for (Actor a = playerHead; a != null; a = a.nextInList) {
			if (a.state != STATE_DEAD) a.grow();
		}
	}

	/**
	 * A negative row only sets rowIndex. Such a unit keeps its other fields, draw uses
	 * GameCanvas.moveRangeSprite for it, and no sprite is made.
	 */
	public final void loadRow(byte row, boolean fromSave) {
		this.rowIndex = row;
		if (row >= 0) {
			battleSpriteId = (byte) unitTable[row][23];
			portraitIndex = (byte) unitTable[row][24];
			nameIndex = (byte) unitTable[row][28];
			defeatLine = (byte) unitTable[row][29];
			animId = (byte) unitTable[row][25];
			classId = (byte) unitTable[row][1];
			actionCount = 0;
			// level holds the value passed to create before the table overwrites it. A table level
			// lower than this is leveled up with grow; a higher table level is kept as it is.
			byte oldLevel = level;
			// A negative level, or fromSave, reads the unit from the save slot instead of
			// the table.
			if (oldLevel >= 0 && !fromSave) {
				// 按数据表装配初始能力，再补足到指定等级。
				this.level = (byte) unitTable[row][2];
				maxHp = hp = (byte) unitTable[row][3];
				strength = (byte) unitTable[row][4];
				dexterity = (byte) unitTable[row][5];
				speed = (byte) unitTable[row][6];
				luck = (byte) unitTable[row][7];
				defence = (byte) unitTable[row][8];
				resistance = (byte) unitTable[row][9];
				bonus = (byte) unitTable[row][21];
				experience = (byte) unitTable[row][10];
				aiType = (byte) unitTable[row][27];
				targetBias = (byte) unitTable[row][26];
				equippedItem = (byte) unitTable[row][12];
				itemUses = (byte) unitTable[row][11];
				// A table use count of 0 on an armed unit means full uses, read from itemTable
				// column 5.
				if (itemUses == 0 && equippedItem >= 0) itemUses = (byte) itemTable[equippedItem][5];
				// Example: table level 3 with requested level 6 calls grow three times, giving
				// level 6 at full HP.
				if (this.level < oldLevel) {
					for (int i = this.level; i < oldLevel; i++) {
						grow();
					}
				}
			} else {
				// 从存档读取角色数据。
				GameScreen.readRoleSummary(1 + GameCanvas.saveSlot, this, row);
			}
			// An existing sprite is reused with a new id instead of being created again.
			if (sprite == null) {
				sprite = GameResources.createSprite(animId);
			} else {
				sprite.setSpriteId(animId);
			}
			sprite.setSequence(0);
		}
	}

	/**
	 * 新建单位，分配递增 id 并加入阵营链表与绘制链表。
	 * side: 0=己方, 1=中立, 2=敌方；posX/posY: 像素坐标。
	 */
	public static Actor create(byte row, byte side, byte level, int posX, int posY) {
		// The constructor assigns the id before loadRow, so the id is set before any table data is
		// read.
		Actor n = new Actor();
		n.side = side;
		n.level = level;
		n.posX = posX;
		n.posY = posY;
		n.loadRow(row, false);
		// The first player unit created becomes playerLeader and the first enemy becomes
		// enemyLeader. Killing enemyLeader gives 40 extra exp, and the AI uses these two units as
		// goals and leaders.
		if (playerLeader == null && n.side == Actor.TYPE_PLAYER) {
			setPlayerLeader(n);
		}
		if (enemyLeader == null && n.side == Actor.TYPE_ENEMY) {
			setEnemyLeader(n);
		}
		// These fields are set explicitly because loadRow does not touch them.
		n.state = STATE_READY;
		n.commandPhase = 0;
		n.actionState = STEP_CHECK_TERRAIN;
		n.dying = false;
		n.deathTimer = 0;
		n.nextInList = null;
		n.displayNext = null;
		if (side == Actor.TYPE_PLAYER) {
			Actor p = playerHead;
			if (p != null) { while (p.nextInList != null) p = p.nextInList; p.nextInList = n; }
			else playerHead = n;
		} else if (side == Actor.TYPE_FRIEND) {
			Actor p = friendHead;
			if (p != null) { while (p.nextInList != null) p = p.nextInList; p.nextInList = n; }
			else friendHead = n;
		} else if (side == Actor.TYPE_ENEMY) {
			// registers[16] counts the enemies on the field. kill() and the death step in
			// updateState decrement it. The count is skipped while GameCanvas.progressSaved is set.
			if (!GameCanvas.progressSaved) CommandInterpreter.registers[16]++;
			Actor p = enemyHead;
			if (p != null) { while (p.nextInList != null) p = p.nextInList; p.nextInList = n; }
			else enemyHead = n;
		}
		// The unit joins the draw list at its position and is then registered with GameScreen.
		// Other code looks units up as GameScreen.units[id].
		insertDisplay(n);
		GameScreen.addUnit(n);
		return n;
	}

	/**
	 * 将单位插入 displayHead 链表，按 posY 升序，同行按 posX 升序。
	 */
	public static void insertDisplay(Actor n) {
		// The sort key is posY * 320 + posX, so rows come first as long as posX stays below 320.
		// For example, (10, 40) gives 12810 and sorts before (0, 48), which gives 15360. Using <=
		// puts a new unit after existing ones with the same key.
		Actor prev = null, cur = displayHead;
		while (cur != null && cur.posY * 320 + cur.posX <=
			n.posY * 320 + n.posX) {
			prev = cur;
			cur = cur.displayNext;
		}
		// prev is null when the new unit sorts before every other, including when the list is
		// empty, and then it becomes the head.
		if (prev != null) {
			n.displayNext = prev.displayNext;
			prev.displayNext = n;
		} else {
			n.displayNext = displayHead;
			displayHead = n;
		}
	}

	/**
	 * displayHead must not be null when this is called. A unit that is not in the list is left
	 * untouched, and its displayNext is not cleared.
	 */
	public static void removeDisplay(Actor target) {
		Actor c = displayHead;
		if (c == target) {
			displayHead = displayHead.displayNext;
			target.displayNext = null;
			return;
		}
		// The walk looks one link ahead so the predecessor's link can be spliced past target.
		while (c.displayNext != null) {
			if (c.displayNext == target) {
				c.displayNext = target.displayNext;
				target.displayNext = null;
				return;
			}
			c = c.displayNext;
		}
		new StringBuffer().append("Caution, can not find actor in DisplayList: ")
			.append(target).toString();
	}

	/**
	 * Tests the cell rectangle starting at (px, py) against a 2 by 2 box at each unit's position,
	 * using Draw.rectsOverlap. The first match in draw order is returned, and null if there is
	 * none.
	 */
	public static Actor findActorAt(int px, int py, int cellW, int cellH) {
		Actor p = displayHead;
		while (p != null) {
			if (Draw.rectsOverlap(px, py, cellW - 1, cellH - 1,
				p.posX, p.posY, 2, 2)) { return p; }
			p = p.displayNext;
		}
		return null;
	}

	// =====================================================================
	// 逐帧 更新 / 绘制
	// =====================================================================
	public static void drawAll(Graphics g, int viewX, int viewY, int viewW, int viewH) {
		// The marker shows while enemyLeader is alive and for the first 11 frames of its death
		// blink. It is drawn before the units so they cover it, and it is skipped when its offset
		// lies outside the view with a 48-pixel allowance on the left and top.
		if (enemyLeader != null && (!enemyLeader.dying || enemyLeader.deathTimer < 11)) {
			int tx = enemyLeader.posX - viewX;
			int ty = enemyLeader.posY - viewY;
			if (tx > -48 && tx < viewW && ty > -48 && ty < viewH) {
				leaderMarker.x = tx;
				leaderMarker.y = ty;
				leaderMarker.draw(g);
				leaderMarker.update();
			}
		}
		// Drawing follows the draw list, so units lower on the screen are painted over those above
		// them.
		Actor a = displayHead;
		while (a != null) {
			a.draw(g, a.posX - viewX, a.posY - viewY);
			a = a.displayNext;
		}
	}

	/**
	 * Units whose deathTimer has passed 12 are skipped. Both the death step in updateState and
	 * kill set it to 13, so removed units stop updating.
	 */
	public static void updateAll() {
		Actor p = playerHead;
		while (p != null) {
			// The test is deathTimer <= 12 so the frame holding 12 still runs the one-time removal
			// step.
			if (p.state != STATE_DEAD || p.deathTimer <= 12) {
				p.updateState();
			}
			p = p.nextInList;
		}
		Actor e = enemyHead;
		while (e != null) {
			if (e.state != STATE_DEAD || e.deathTimer <= 12) {
				e.updateState();
			}
			e = e.nextInList;
		}
		Actor f = friendHead;
		while (f != null) {
			if (f.state != STATE_DEAD || f.deathTimer <= 12) {
				f.updateState();
			}
			f = f.nextInList;
		}
	}

	/**
	 * 在屏幕坐标处绘制单位，超出视口不绘制；死亡动画中隔帧闪烁。
	 */
	public final void draw(Graphics g, int absX, int absY) {
		// The fixed bounds are -24 to 344 across and -24 to 264 down.
		if (absX < -24 || absX > 344 || absY < -24 || absY > 264) {
			return;
		}
		if (rowIndex >= 0) {
			sprite.x = absX;
			sprite.y = absY;
			// Read as !dying || (deathTimer even and below 11): a dying unit is drawn on frames 0,
			// 2, 4, 6, 8 and 10, which makes it blink, and is hidden from 11 on.
			if (!dying || deathTimer % 2 == 0 && deathTimer < 11) {
				sprite.draw(g);
			}
		} else {
			// A unit loaded with a negative row has no sprite of its own, so the move-range sprite
			// is drawn at its place.
			MovingSprite page = GameCanvas.moveRangeSprite;
			page.x = absX;
			page.y = absY;
			page.draw(g);
		}
	}

	/** 切换到序列 1（行动结束状态除外）。 */
	public final void setWaitAnim() {
		// STATE_DONE means the turn is done; the finished pose is not replaced.
		if (state != STATE_DONE) {
			if (sprite.currentSequence != 1) {
				sprite.setSequence(1);
			}
		}
	}

	/** 切换回待机序列 0（行动结束状态除外）。 */
	public final void setIdleAnim() {
		if (state != STATE_DONE) {
			if (sprite.currentSequence != 0) {
				sprite.setSequence(0);
			}
		}
	}

	/** 结束本回合行动并切到序列 6。 */
	public final void endAction() {
		// setState also resets actionState and idleCounter. Sequence 6 is the done pose that
		// setWaitAnim and setIdleAnim leave in place.
		setState(STATE_DONE);
		sprite.setSequence(6);
	}

	/** 遍历链表，为每个单位开始新回合。 */
	public static void resetTurns(Actor head) {
		Actor p = head;
		while (p != null) {
			p.resetTurn();
			p = p.nextInList;
		}
	}

	/**
	 * Dead units keep their state and pose. The others return to READY, may act again, restart the
	 * AI at phase 0 and show sequence 0.
	 */
	private void resetTurn() {
		if (state == STATE_DEAD) {
			return;
		}
		setState(STATE_READY);
		turnDone = false;
		commandPhase = 0;
		sprite.setSequence(0);
	}

	/**
	 * 回合开始时的地形处理：站在属性 6 的格子上回复 1/5 最大 HP。
	 * 返回 true 表示处理完毕。
	 */
	public final boolean stepTurnStart(TileMap map, boolean showPopup) {
		// The caller keeps calling this every frame until it returns true. Dead units return true
		// at once.
		if (state == STATE_DEAD) {
			return true;
		}
		// attributeAt is given the row first and the column second.
		if (actionState == 0) {
			int ax = posX / map.cellWidth;
			int ay = posY / map.cellHeight;
			int cell = map.attributeAt(ay, ax);
			if (cell == 6) {
				if (showPopup) {
					// The heal is maxHp/5 rounded down, e.g. 23 gives 4. With showPopup the popup
					// raises HP; otherwise HP is raised here at once, capped at maxHp.
					startPopup(id, 1, maxHp / 5);
					actionState = 1;
				} else {
					// Example: hp 20, maxHp 23 gives 20 + 4 = 24, which is clamped to 23.
					hp += maxHp / 5;
					if (hp >= maxHp) { hp = maxHp; }
					actionState = 2;
				}
			} else {
				actionState = 2;
			}
		}
		// With a popup the path goes 0 to 1. When runPopupStep reports done, the state becomes 2
		// and this call returns false; the next call turns 2 into 8 and returns true.
		if (actionState == 2) {
			actionState = 8;
		}
		if (actionState == 1 || actionState == 5 || actionState == 3 ||
			actionState == 7) {
			if (runPopupStep()) {
				actionState++;
			}
		}
		if (actionState == 8) { return true; }
		return false;
	}

	/**
	 * path[0] is skipped and each later entry is a PATH_ direction, so length must be at least 2.
	 */
	public final void startPath(int[] path, int length, int cellWidth, int cellHeight) {
		pathProgressX = 0;
		pathProgressY = 0;
		pathStepX = cellWidth;
		pathStepY = cellHeight;
		// The cursor starts at 1, matching the skipped first entry.
		pathCursor = 1;
		pathSteps = new int[length];
		System.arraycopy(path, 0, pathSteps, 0, length);
		// PATH_LEFT and PATH_RIGHT are 3 and 4, so a value above 2 means a horizontal step.
		pathHorizontal = (pathSteps[1] > 2);
		setState(STATE_MOVING);
		// Walk sequences are direction + 1: 2 up, 3 down, 4 left, 5 right. faceTarget uses the
		// same mapping.
		sprite.setSequence(pathSteps[1] + 1);
		if (commandPhase == 2) {
			// 预先算出路径终点，让镜头对准终点。
			int finalX = posX, finalY = posY;
			for (int s = pathCursor; s < pathSteps.length; s++) {
				if (pathSteps[s] == PATH_LEFT) {
					finalX -= pathStepX;
				} else if (pathSteps[s] == PATH_RIGHT) {
					finalX += pathStepX;
				} else if (pathSteps[s] == PATH_UP) {
					finalY -= pathStepY;
				} else if (pathSteps[s] == PATH_DOWN) {
					finalY += pathStepY;
				}
			}
			GameResources.getGameState().centerCamera(finalX, finalY);
			pathCursor = 1;
		}
	}

	/**
	 * Moves the unit moveSpeed pixels per frame. A cell is finished when the progress equals the
	 * cell size exactly, so the cell size must be a multiple of the speed: a 24-pixel cell takes 3
	 * frames at 8 and 2 frames at 12.
	 */
	private void stepPath() {
		if (pathCursor <= pathSteps.length - 1) {
			// GameScreen.fastMove raises the speed from 8 to 12 pixels per frame.
			int moveSpeed = GameScreen.fastMove ? 12 : 8;
			if (pathHorizontal) {
				pathProgressX += moveSpeed;
				if (pathSteps[pathCursor] == PATH_RIGHT) {
					posX += moveSpeed;
				} else {
					posX -= moveSpeed;
				}
				// Each finished cell resets both progress counters and advances the cursor; the
				// sprite sequence is changed only when the direction differs.
				if (pathProgressX == pathStepX) {
					pathProgressX = 0;
					pathProgressY = 0;
					pathCursor++;
					if (pathCursor < pathSteps.length) {
						pathHorizontal =
							(pathSteps[pathCursor] > 2);
						if (sprite.currentSequence !=
							pathSteps[pathCursor] + 1) {
							sprite.setSequence(pathSteps[pathCursor] + 1);
						}
					} else {
						// At the path end the shared step sizes are zeroed and the unit returns to
						// READY. Player units show sequence 1 and others sequence 0.
						pathStepX = 0;
						pathStepY = 0;
						pathCursor = 0;
						pathSteps = null;
						setState(STATE_READY);
						// READY is what act waits for before running the next AI command.
						sprite.setSequence(side ==
							Actor.TYPE_PLAYER ? 1 : 0);
					}
					// The display list is re-sorted after every finished cell, because the draw
					// key depends on the new position.
					removeDisplay(this);
					insertDisplay(this);
					return;
				}
			} else {
				pathProgressY += moveSpeed;
				if (pathSteps[pathCursor] == PATH_DOWN) {
					posY += moveSpeed;
				} else {
					posY -= moveSpeed;
				}
				if (pathProgressY == pathStepY) {
					pathProgressX = 0;
					pathProgressY = 0;
					pathCursor++;
					if (pathCursor < pathSteps.length) {
						pathHorizontal =
							(pathSteps[pathCursor] > 2);
						if (sprite.currentSequence !=
							pathSteps[pathCursor] + 1) {
							sprite.setSequence(pathSteps[pathCursor] + 1);
						}
					} else {
						pathStepX = 0;
						pathStepY = 0;
						pathCursor = 0;
						pathSteps = null;
						setState(STATE_READY);
						sprite.setSequence(side ==
							Actor.TYPE_PLAYER ? 1 : 0);
					}
					removeDisplay(this);
					insertDisplay(this);
				}
			}
		}
	}

	// =====================================================================
	// 战前数据准备 — 读取双方属性、道具与地形，填入 combatStats
	// =====================================================================
	public final void prepareCombat(Actor target, TileMap map) {
		// Fills row 0 for this unit and row 1 for target. attack and the AI scoring in planAttack
		// read the result, and each call overwrites the previous figures.
		byte cellW = map.cellWidth;
		byte cellH = map.cellHeight;
		// Column 0 holds the HP at the start of the fight, which planAttack compares with attack
		// power.
		combatStats[0][0] = hp;
		combatStats[1][0] = target.hp;
		combatStats[0][6] = id;
		combatStats[1][6] = target.id;
		// The attacker must hold an item (equippedItem 0 or above), because the item id indexes
		// itemTable directly.
		byte ownItem = equippedItem;
		short ownCat = itemTable[ownItem][0];
		short ownPower = itemTable[ownItem][13];
		byte targetItem = target.equippedItem;
		short targetCat = -1;
		// advantage is +1, 0 or -1 from compareWeapons. It adds to this unit's power and hit, and
		// is subtracted from the counter's.
		int advantage = 0;
		if (targetItem != -1) {
			targetCat = itemTable[targetItem][0];
			advantage = compareWeapons(ownCat, targetCat);
		}
		// Example: item power 7 with advantage +1 gives 8, and strength 6 makes the attack 14.
		int attackPower = ownPower + advantage;
		// 特效武器对兵种 2 伤害三倍。
		if (target.classId == 2 && (itemTable[ownItem][6] == 20 || itemTable[ownItem][8] == 20)) {
			attackPower *= 3;
		}
		combatStats[0][1] = strength + attackPower;
		// The distance is the sum of whole-cell differences in each axis, so it is Manhattan
		// distance in cells.
		int distance = Math.abs((posX - target.posX) / cellW) + Math.abs((posY - target.posY) / cellH);
		// 防守方武器射程覆盖该距离时才能反击。
		if (targetItem != -1 && (itemTable[targetItem][11] & 1 << distance) != 0) {
			// The counter uses the same tripling rule as the attack, with the roles of the two
			// units swapped.
			int counterPower = itemTable[targetItem][13] - advantage;
			if (classId == 2 && (itemTable[targetItem][6] == 20 || itemTable[targetItem][8] == 20)) {
				counterPower *= 3;
			}
			combatStats[1][1] = target.strength + counterPower;
		} else {
			combatStats[1][1] = 0;
		}
		// Defence counts against item categories up to 3 and resistance against the others. An
		// unarmed target has category -1, so the attacker's defence applies.
		if (targetCat <= 3) {
			combatStats[0][2] = defence;
		} else {
			combatStats[0][2] = resistance;
		}
		combatStats[0][2] += terrainDefense(map, posX, posY);
		if (ownCat <= 3) {
			combatStats[1][2] = target.defence;
		} else {
			combatStats[1][2] = target.resistance;
		}
		combatStats[1][2] += terrainDefense(map, target.posX, target.posY);
		// A unit weaker than its item's column 10 loses the difference from speed. Example: speed
		// 7, strength 5 and column 10 equal to 8 give 7 - 3 = 4.
		combatStats[0][5] = speed;
		if (strength < itemTable[ownItem][10]) {
			combatStats[0][5] += strength - itemTable[ownItem][10];
		}
		combatStats[1][5] = target.speed;
		if (targetItem != -1 && target.strength < itemTable[targetItem][10]) {
			combatStats[1][5] += target.strength - itemTable[targetItem][10];
		}
		// Example: item hit 80, dexterity 6, luck 5 gives 80+12+2 = 94. Against speed 7, luck 3
		// and avoid 10 this becomes 94-27 = 67, then it is clamped to 0..100.
		combatStats[0][3] = itemTable[ownItem][3] + dexterity * 2 + luck / 2 + advantage * 10;
		combatStats[0][3] -= combatStats[1][5] * 2 + target.luck + terrainAvoid(map, target.posX, target.posY);
		if (combatStats[0][3] > 100) {
			combatStats[0][3] = 100;
		} else if (combatStats[0][3] < 0) {
			combatStats[0][3] = 0;
		}
		// An unarmed target gets 0 hit, even though attack still rolls against it.
		if (targetItem != -1) {
			combatStats[1][3] = itemTable[targetItem][3] + target.dexterity * 2 + target.luck / 2 - advantage * 10;
			combatStats[1][3] -= combatStats[0][5] * 2 + luck + terrainAvoid(map, posX, posY);
			if (combatStats[1][3] > 100) {
				combatStats[1][3] = 100;
			} else if (combatStats[1][3] < 0) {
				combatStats[1][3] = 0;
			}
		} else {
			combatStats[1][3] = 0;
		}
		// Critical rate is item column 14 plus half dexterity minus the other side's luck, floored
		// at 0. Example: 5 + 6/2 - 3 = 5.
		combatStats[0][4] = itemTable[ownItem][14] + dexterity / 2 - target.luck;
		if (classId == 0 || classId == 3) {
			combatStats[0][4] += 0;
		}
		if (combatStats[0][4] < 0) {
			combatStats[0][4] = 0;
		}
		if (targetItem != -1) {
			combatStats[1][4] = itemTable[targetItem][14] + target.dexterity / 2 - luck;
			if (target.classId == 0 || target.classId == 3) {
				combatStats[1][4] += 0;
			}
			if (combatStats[1][4] < 0) {
				combatStats[1][4] = 0;
			}
		} else {
			combatStats[1][4] = 0;
		}
	}

	/** 地形防御加成。 */
	private static int terrainDefense(TileMap map, int x, int y) {
		// The attribute is the low attributeBits bits of the tile value. A position outside the
		// map counts as attribute 0.
		int row = y / map.cellHeight;
		int col = x / map.cellWidth;
		int attr = 0;
		// The tile array is row-major, so the index is row * columns + col.
		if (row >= 0 && col >= 0 && row < map.rows && col < map.columns) {
			attr = map.tiles[row * map.columns + col] & (1 << map.attributeBits) - 1;
		}
		// Attribute 4 gives +1 defence and 6 gives +2. Attribute 6 is also the healing tile in
		// stepTurnStart.
		switch (attr) {
			case 4:
				return 1;
			case 6:
				return 2;
			default:
				return 0;
		}
	}

	/** 地形回避加成。 */
	private static int terrainAvoid(TileMap map, int x, int y) {
		// Reads the attribute the same way as terrainDefense. Attributes 3 and 5 give 10 avoid,
		// and 4 and 6 give 20.
		int row = y / map.cellHeight;
		int col = x / map.cellWidth;
		int attr = 0;
		if (row >= 0 && col >= 0 && row < map.rows && col < map.columns) {
			attr = map.tiles[row * map.columns + col] & (1 << map.attributeBits) - 1;
		}
		switch (attr) {
			case 3:
			case 5:
				return 10;
			case 4:
			case 6:
				return 20;
			default:
				return 0;
		}
	}

	/** 双方武器相克：1=前者有利，-1=前者不利，0=无。 */
	public static int weaponAdvantage(Actor first, Actor second) {
		// An unarmed side counts as category -1, and then the result is 0.
		short firstCat = -1;
		if (first.equippedItem != -1) {
			firstCat = itemTable[first.equippedItem][0];
		}
		short secondCat = -1;
		if (second.equippedItem != -1) {
			secondCat = itemTable[second.equippedItem][0];
		}
		if (firstCat != -1 && secondCat != -1) {
			return compareWeapons(firstCat, secondCat);
		}
		return 0;
	}

	/** 武器类别 0~2 之间的三角相克。 */
	private static int compareWeapons(int own, int other) {
		// Categories 0 to 2 form a cycle: 1 beats 0, 2 beats 1 and 0 beats 2. Equal categories, or
		// any category above 2, give 0.
		if (own != other && own <= 2 && other <= 2) {
			// Example: own 0 against other 2 gives (2 + 3 - 0) % 3 = 2, so it returns 1. Own 2
			// against other 0 gives 1, so it returns -1.
			if ((other + 3 - own) % 3 == 2) {
				return 1;
			}
			return -1;
		}
		return 0;
	}

	/**
	 * Restored by restorePosition after map-mode lunges, and again when the battle ends.
	 */
	private void savePosition() {
		savedX = posX;
		savedY = posY;
	}

	private void restorePosition() {
		posX = savedX;
		posY = savedY;
	}

	/** 结算一次战斗（首击、反击、追击）并进入战斗演出。 */
	public final void attack(Actor target) {
		// Call prepareCombat with the same target before this. Every outcome is rolled here and
		// updateBattle only plays it back. Slots: the first strike writes 1 and 3, the counter writes
		// 0 and 5, and a follow-up from either side writes 2 and 4. The doubleAttack flags say
		// whose follow-up it is.
		combatResults[0] = 0;
		// Both pendingExp values start at 0 because rollAttack keeps the larger of the old and new
		// exp instead of adding them.
		pendingExp = 0;
		combatResults[1] = 0;
		combatResults[2] = 0;
		target.pendingExp = 0;
		// The damage passed in is attack minus the defender's defence. A negative value becomes 0
		// in rollAttack, and only a hit applies it.
		rollAttack(this, target, 1, 3, combatStats[0][3], combatStats[0][4], combatStats[0][1] - combatStats[1][2]);
		// combatResults[1] is the first strike's damage. The counter happens only when that damage
		// leaves the target alive.
		if (combatResults[1] < target.hp) {
			// A counter attack power of 0 means the target is unarmed or out of range.
			if (combatStats[1][1] > 0) {
				rollAttack(target, this, 0, 5, combatStats[1][3], combatStats[1][4], combatStats[1][1] - combatStats[0][2]);
			}
			// Both flags are cleared before a possible follow-up, so an old value from an earlier
			// fight is not replayed.
			doubleAttack = false;
			target.doubleAttack = false;
			// A follow-up needs both fighters alive after the first two blows. The attacker is
			// checked first, so at most one side gets a follow-up.
			if (combatResults[0] < hp && combatResults[1] < target.hp) {
				// 速度领先 4 点以上可追击。
				if (itemUses > 1 && combatStats[0][5] - combatStats[1][5] >= 4) {
					doubleAttack = true;
					// HP is lowered for the roll so rollAttack's kill test sees what is left after
					// the first strike, then restored. The real HP change happens later, when the
					// popup plays.
					target.hp -= combatResults[1];
					rollAttack(this, target, 2, 4, combatStats[0][3], combatStats[0][4], combatStats[0][1] - combatStats[1][2]);
					target.hp += combatResults[1];
				} else if (target.equippedItem != -1 && combatStats[1][1] > 0 && target.itemUses > 1
					&& combatStats[1][5] - combatStats[0][5] >= 4) {
					target.doubleAttack = true;
					// Same trick for the defender's follow-up: the attacker's HP is lowered by the
					// counter's damage during the roll, then restored.
					hp -= combatResults[0];
					rollAttack(target, this, 2, 4, combatStats[1][3], combatStats[1][4], combatStats[1][1] - combatStats[0][2]);
					hp += combatResults[0];
				}
			}
		}
		// Each exp total is scaled by speedScale after all the rolls.
		pendingExp *= speedScale;
		target.pendingExp *= speedScale;
		faceTarget(target);
		target.faceTarget(this);
		// Positions are saved before any lunge, because stepMapAttack moves the units by pixels.
		savePosition();
		target.savePosition();
		// This marks the attacker as having acted, so isNotActed now returns false.
		turnDone = true;
		battleActive = true;
		if (GameScreen.showBattleScenes) {
			setupBattleScene(this, target);
		}
		// Registers 14 and 15 hold the attacker's and defender's ids for CommandInterpreter
		// scripts.
		CommandInterpreter.registers[14] = id;
		CommandInterpreter.registers[15] = target.id;
		GameCanvas.disableInput();
		// setState resets actionState to 0 and subState is cleared, so updateBattle starts at its
		// intro phase.
		setState(STATE_BATTLING);
		subState = 0;
	}

	/** 准备战斗画面的精灵、背景与武器图标。 */
	private static void setupBattleScene(Actor attacker, Actor defender) {
		// The two battle sprites are reused between fights. updateBattle sets them to null when a
		// battle ends, so the next battle creates them again.
		SceneNode[] nodes = GameResources.nodes;
		if (attackSpriteA == null) {
			attackSpriteA = GameResources.createSprite(attacker.battleSpriteId);
		} else {
			attackSpriteA.setSpriteId(attacker.battleSpriteId);
		}
		attackSpriteA.setSequence(0, 1);
		if (attackSpriteB == null) {
			attackSpriteB = GameResources.createSprite(defender.battleSpriteId);
		} else {
			attackSpriteB.setSpriteId(defender.battleSpriteId);
		}
		attackSpriteB.setSequence(0, 1);
		// 己方总在左侧。
		Actor left = attacker;
		Actor right = defender;
		MovingSprite leftSprite = attackSpriteA;
		MovingSprite rightSprite = attackSpriteB;
		// Only an enemy attacker is swapped, so a player or friend attacker stays on the left.
		if (attacker.side == Actor.TYPE_ENEMY) {
			left = defender;
			right = attacker;
			leftSprite = attackSpriteB;
			rightSprite = attackSpriteA;
		}
		// type 0 marks the left fighter and type 1 the right. startAttackAnim places the damage
		// number at x 213 when the defender has type 1.
		leftSprite.type = 0;
		leftSprite.setSequence(0);
		rightSprite.type = 1;
		rightSprite.setSequence(0);
		TileMap map = GameResources.getGameState().tileMap;
		int backFrame;
		int groundFrame;
		// The map color at the left fighter's position picks the backdrop and ground frames; any
		// other color falls back to 160 and 163.
		switch (map.colorAt(left.posX, left.posY)) {
			case 65280:
				backFrame = 159;
				groundFrame = 164;
				break;
			case 9338111:
				backFrame = 161;
				groundFrame = 163;
				break;
			case 10221823:
				backFrame = 157;
				groundFrame = 165;
				break;
			case 10616711:
				backFrame = 160;
				groundFrame = 163;
				break;
			case 16711680:
				backFrame = 158;
				groundFrame = 165;
				break;
			default:
				backFrame = 160;
				groundFrame = 163;
				break;
		}
		// Sprite 104 is the battle frame. Sequence 0 holds the backdrop, 4 the ground, 7 and 8 the
		// portraits, and 9 and 10 the names, left then right.
		GameResources.setSequenceImage(104, 0, backFrame);
		GameResources.setSequenceImage(104, 1, 155);
		GameResources.setSequenceImage(104, 4, groundFrame);
		GameResources.setSequenceImage(104, 7, 70 + left.portraitIndex);
		GameResources.setSequenceImage(104, 8, 70 + right.portraitIndex);
		GameResources.setSequenceImage(104, 9, 33 + left.nameIndex);
		GameResources.setSequenceImage(104, 10, 33 + right.nameIndex);
		// Nodes 67 and 69 restart their intro animations. updateBattle waits for node 69 to end
		// before showing the fighters.
		SceneNode node = nodes[67];
		node.setVisible(true);
		node.getSprite().setSequence(node.data[1], 1);
		SceneNode node2 = nodes[69];
		node2.setVisible(true);
		node2.getSprite().setSequence(node2.data[1], 1);
		nodes[68].setVisible(false);
		// Nodes 70 and 71 hold the left and right fighters. They stay hidden until the intro
		// reaches tick 5.
		SceneNode leftNode = nodes[70];
		leftNode.setVisible(false);
		leftNode.setSprite(leftSprite);
		SceneNode rightNode = nodes[71];
		rightNode.setVisible(false);
		rightNode.setSprite(rightSprite);
		// The advantage is taken left against right, so +1 emphasizes the left icon and -1 the
		// right one.
		int advantage = weaponAdvantage(left, right);
		short leftIcon = -1;
		if (left.equippedItem != -1) {
			leftIcon = itemTable[left.equippedItem][15];
		}
		short rightIcon = -1;
		if (right.equippedItem != -1) {
			rightIcon = itemTable[right.equippedItem][15];
		}
		// 有利一方显示强调图标。
		if (advantage == 1) {
			// Adding 12 selects the emphasis version of an icon. It is done only for icons
			// numbered below 12.
			if (leftIcon < 12) {
				leftIcon += 12;
			}
		} else if (advantage == -1 && rightIcon < 12) {
			rightIcon += 12;
		}
		// Nodes 72 and 73 show the weapon icons, and stay hidden for an unarmed fighter.
		nodes[72].setVisible(leftIcon != -1);
		if (leftIcon != -1) {
			nodes[72].setData(new short[]{14, leftIcon});
		}
		nodes[73].setVisible(rightIcon != -1);
		if (rightIcon != -1) {
			nodes[73].setData(new short[]{14, rightIcon});
		}
		// Node 74 shows the damage number, placed later by startAttackAnim.
		SceneNode numberNode = nodes[74];
		numberNode.setPosition(0, 0);
		numberNode.setVisible(false);
		nodes[66].setVisible(false);
		// The curtain plays sequence 0 first. updateBattle waits for it to finish before switching
		// to the black background.
		SceneNode curtain = nodes[75];
		curtain.setVisible(true);
		curtain.getSprite().setSequence(0, 1);
		hpBarsShown = false;
	}

	private void faceTarget(Actor target) {
		// Units in the same column face up (2) or down (3); otherwise they face left (4) or right
		// (5). These are the walk sequences, so currentSequence - 1 later gives back the PATH_
		// direction.
		if (posX == target.posX) {
			sprite.setSequence(posY > target.posY ? 2 : 3, 1);
			return;
		}
		sprite.setSequence(posX > target.posX ? 4 : 5, 1);
	}

	/** 掷一次攻击，写入伤害与结果，并更新双方经验。 */
	private static void rollAttack(Actor attacker, Actor defender, int damageSlot, int resultSlot,
		int hitRate, int critRate, int damage) {
		// hitMode replaces the rolled rates before any roll, so a scripted unit can be made to
		// always hit, always miss or always crit.
		int dealt = 0;
		int defenderExp = 0;
		if (attacker.hitMode == 1) {
			hitRate = 100;
			critRate = 0;
		} else if (attacker.hitMode == 2) {
			hitRate = 100;
			critRate = 100;
		} else if (attacker.hitMode == 3) {
			hitRate = 100;
		} else if (attacker.hitMode == 4) {
			critRate = 100;
		} else if (attacker.hitMode == 5) {
			critRate = 0;
		} else if (attacker.hitMode == 6) {
			hitRate = 0;
			critRate = 0;
		}
		int attackerExp;
		// The hit test compares the sum of two 0 to 99 rolls with twice hitRate. This smooths the
		// odds: at hitRate 70 a hit needs a sum below 140.
		if (Draw.randomInt(100) + Draw.randomInt(100) < hitRate * 2) {
			combatResults[resultSlot] = 1;
			if (damage < 0) {
				damage = 0;
			}
			dealt = damage;
			// A critical hit triples the damage.
			if (Draw.randomInt(100) < critRate) {
				combatResults[resultSlot] = 2;
				dealt *= 3;
			}
			// A killing blow is cut to the defender's remaining HP. The killer gets the kill exp,
			// and the victim's exp is zeroed.
			if (dealt >= defender.hp) {
				dealt = defender.hp;
				attackerExp = computeExp(attacker, defender, true);
				defenderExp = 0;
				defender.pendingExp = 0;
			} else {
				attackerExp = computeExp(attacker, defender, false);
				defenderExp = 1;
			}
		} else {
			// On a miss both units get 1 exp. defenderExp was 0 here, so it becomes 1.
			combatResults[resultSlot] = 0;
			attackerExp = 1;
			defenderExp++;
		}
		// Only player units (side 0) keep exp. Each unit keeps the largest amount earned in this
		// battle, not the sum. Example: 16 from the first strike and 1 from a later miss keep 16.
		if (attacker.side != 0) {
			attacker.pendingExp = 0;
		} else if (attacker.pendingExp < attackerExp) {
			attacker.pendingExp = attackerExp;
		}
		if (defender.side != 0) {
			defender.pendingExp = 0;
		} else if (defender.pendingExp < defenderExp) {
			defender.pendingExp = defenderExp;
		}
		// The final damage goes to the given slot, and is 0 on a miss.
		combatResults[damageSlot] = dealt;
	}

	/**
	 * The base exp in computeExp is divided by this value.
	 */
	private static int expDivisor() {
		return 2;
	}

	private static int computeExp(Actor attacker, Actor defender, boolean killed) {
		// Example: level 5 against level 7 gives (31+2)/2 = 16. A kill adds 20+2 for 38, or 78 if
		// the victim is enemyLeader. The result is never below 1.
		int exp = (31 - (attacker.level - defender.level)) / expDivisor();
		if (killed) {
			exp += 20 - (attacker.level - defender.level);
			if (isEnemyLeader(defender)) {
				exp += 40;
			}
		}
		if (exp <= 0) {
			exp = 1;
		}
		return exp;
	}

	/** 设定目标单位并准备目标标记精灵。 */
	private static void setEnemyLeader(Actor target) {
		// The marker uses sprite 68 sequence 5 and is shared; drawAll places it on enemyLeader
		// every frame.
		enemyLeader = target;
		if (leaderMarker == null) {
			leaderMarker = GameResources.createSprite(68);
		} else {
			leaderMarker.setSpriteId(68);
		}
		leaderMarker.setSequence(5);
	}

	private static void setPlayerLeader(Actor actor) {
		playerLeader = actor;
	}

	private static boolean isEnemyLeader(Actor actor) {
		if (actor == enemyLeader) { return true; }
		return false;
	}

	public static Actor getPlayerLeader() { return playerLeader; }

	private static boolean isPlayerLeader(Actor actor) {
		if (actor == playerLeader) { return true; }
		return false;
	}

	/** 单位被击倒时排入对应的事件命令。 */
	private static void queueDefeatLine(Actor actor) {
		// The first argument is 1 for an enemy and 0 for any other side.
		if (actor.defeatLine >= 0) {
			GameScreen.queueDialogue(
				(byte) (actor.side == Actor.TYPE_ENEMY ? 1 : 0),
				actor.portraitIndex, actor.nameIndex,
				(byte) 22, actor.defeatLine);
		}
	}

	/** 战斗演出状态机。 */
	private void updateBattle() {
		// Runs one frame of the battle per call. actionState goes through 0 intro, 1 first strike,
		// 2 counter, 3 follow-up, 4 wrap-up, 5 level-up popup, 6 broken item notice and finish, 7
		// wait for death pose. The static subState counts steps inside each phase and is reset to
		// 0 between phases.
		Actor target = GameScreen.units[combatStats[1][6]];
		// The target is looked up through the id that prepareCombat stored, so GameScreen.units
		// must still hold it at that index.
		switch (actionState) {
			case 0:
				if (GameScreen.showBattleScenes) {
					SceneNode[] nodes = GameResources.nodes;
					// In subState 0, once the closing curtain has finished, it plays again with
					// sequence 1, the black background (node 66) turns on and music track 0
					// starts.
					if (subState == 0) {
						MovingSprite curtain = nodes[75].getSprite();
						if (!curtain.visible) {
							curtain.setSequence(1, 1);
							nodes[66].setVisible(true);
							MusicPlayer.playTrack(0, 0, -1);
							subState = 1;
							return;
						}
						break;
					}
					// The fighters appear at tick 5 of the intro and again when the intro ends.
					// Only the end moves on to subState 2 and calls onBattleStart.
					if (subState == 1) {
						MovingSprite curtain = nodes[75].getSprite();
						if (!curtain.visible) {
							nodes[75].setVisible(false);
						}
						MovingSprite intro = nodes[69].getSprite();
						if (intro.sequenceTick == 5) {
							nodes[70].setVisible(true);
							nodes[71].setVisible(true);
							return;
						}
						if (!intro.visible) {
							nodes[70].setVisible(true);
							nodes[71].setVisible(true);
							subState = 2;
							GameResources.getGameState().onBattleStart();
							return;
						}
						break;
					}
					// The first strike animation starts with the rolled result (slot 3) and damage
					// (slot 1), and the HP bars become visible.
					if (subState == 2) {
						startAttackAnim(attackSpriteA, attackSpriteB, combatResults[3], combatResults[1]);
						subState = 0;
						actionState = 1;
						hpBarsShown = true;
						return;
					}
					break;
				}
				// Map mode has no intro. It waits for the facing sequence set by faceTarget to
				// end, replays both facing sequences and goes straight to the first strike.
				if (!sprite.visible) {
					sprite.setSequence(sprite.currentSequence, 1);
					target.sprite.setSequence(target.sprite.currentSequence, 1);
					subState = 0;
					actionState = 1;
					GameResources.getGameState().onBattleStart();
					return;
				}
				break;
			case 1: {
				// 首击
				boolean done;
				if (GameScreen.showBattleScenes) {
					done = stepSceneAttack(target, combatResults[1]);
				} else {
					// Subtracting 1 from the facing sequence (2 to 5) gives the PATH_ direction of
					// the lunge.
					done = stepMapAttack(this, target, sprite.currentSequence - 1, combatResults[3], combatResults[1]);
				}
				// Each completed strike uses one item use, taken from whoever struck.
				if (done) {
					decrementUses();
					subState = 0;
					// The popup has already applied the damage, so HP here is the value after the
					// strike.
					if (GameScreen.units[combatStats[1][6]].hp <= 0) {
						if (GameScreen.showBattleScenes) {
							attackSpriteA.setSequence(0, 1);
							attackSpriteB.setSequence(6, 1);
							actionState = 7;
							queueDefeatLine(target);
							return;
						}
						actionState = 4;
						queueDefeatLine(target);
						return;
					}
					// The counter is played only when the target had attack power. Its rolls are
					// in slots 5 and 0.
					if (combatStats[1][1] > 0) {
						if (GameScreen.showBattleScenes) {
							startAttackAnim(attackSpriteB, attackSpriteA, combatResults[5], combatResults[0]);
						} else {
							sprite.setSequence(sprite.currentSequence, 1);
							target.sprite.setSequence(target.sprite.currentSequence, 1);
						}
						actionState = 2;
						return;
					}
					// The attacker's follow-up uses slots 4 and 2. A defender follow-up needs a
					// counter, so it is handled in phase 2.
					if (doubleAttack) {
						if (GameScreen.showBattleScenes) {
							startAttackAnim(attackSpriteA, attackSpriteB, combatResults[4], combatResults[2]);
						} else {
							sprite.setSequence(sprite.currentSequence, 1);
							target.sprite.setSequence(target.sprite.currentSequence, 1);
						}
						actionState = 3;
						return;
					}
					// With no further blows, both fighters go back to sequence 0 and the battle
					// moves to wrap-up.
					if (GameScreen.showBattleScenes) {
						attackSpriteB.setSequence(0, 1);
						attackSpriteA.setSequence(0, 1);
					} else {
						sprite.setSequence(sprite.currentSequence, 1);
						target.sprite.setSequence(target.sprite.currentSequence, 1);
					}
					actionState = 4;
					return;
				}
				break;
			}
			case 2: {
				// 反击
				boolean done;
				if (GameScreen.showBattleScenes) {
					done = stepSceneAttack(this, combatResults[0]);
				} else {
					// This time the target strikes, facing the direction its own facing sequence
					// gives.
					done = stepMapAttack(target, this, target.sprite.currentSequence - 1, combatResults[5], combatResults[0]);
				}
				if (done) {
					target.decrementUses();
					subState = 0;
					// combatStats[0][6] is this unit's id, so this checks whether the counter
					// killed the attacker.
					if (GameScreen.units[combatStats[0][6]].hp <= 0) {
						if (GameScreen.showBattleScenes) {
							attackSpriteA.setSequence(6, 1);
							attackSpriteB.setSequence(0, 1);
							actionState = 7;
							queueDefeatLine(this);
							return;
						}
						sprite.setSequence(sprite.currentSequence);
						target.sprite.setSequence(target.sprite.currentSequence);
						actionState = 4;
						queueDefeatLine(this);
						return;
					}
					if (doubleAttack) {
						if (GameScreen.showBattleScenes) {
							startAttackAnim(attackSpriteA, attackSpriteB, combatResults[4], combatResults[2]);
						} else {
							sprite.setSequence(sprite.currentSequence, 1);
							target.sprite.setSequence(target.sprite.currentSequence, 1);
						}
						actionState = 3;
						return;
					}
					// The defender's follow-up reuses slots 4 and 2, which attack filled for
					// whichever side had the speed lead.
					if (target.doubleAttack) {
						if (GameScreen.showBattleScenes) {
							startAttackAnim(attackSpriteB, attackSpriteA, combatResults[4], combatResults[2]);
						} else {
							sprite.setSequence(sprite.currentSequence, 1);
							target.sprite.setSequence(target.sprite.currentSequence, 1);
						}
						actionState = 3;
						return;
					}
					// Only the attacker's sequence is replayed here, unlike the other ends of a
					// strike.
					sprite.setSequence(sprite.currentSequence);
					actionState = 4;
					return;
				}
				break;
			}
			case 3: {
				// 追击
				boolean done = false;
				// doubleAttack is tested first, matching attack, where at most one of the two
				// flags is set.
				if (GameScreen.showBattleScenes) {
					if (doubleAttack) {
						done = stepSceneAttack(target, combatResults[2]);
					} else if (target.doubleAttack) {
						done = stepSceneAttack(this, combatResults[2]);
					}
				} else if (doubleAttack) {
					done = stepMapAttack(this, target, sprite.currentSequence - 1, combatResults[4], combatResults[2]);
				} else if (target.doubleAttack) {
					done = stepMapAttack(target, this, target.sprite.currentSequence - 1, combatResults[4], combatResults[2]);
				}
				if (done) {
					// The item use is taken from whichever side made the follow-up.
					if (doubleAttack) {
						decrementUses();
					} else if (target.doubleAttack) {
						target.decrementUses();
					}
					subState = 0;
					// A kill is checked only for the unit that was struck in the follow-up.
					if (doubleAttack && GameScreen.units[combatStats[1][6]].hp <= 0) {
						if (GameScreen.showBattleScenes) {
							attackSpriteA.setSequence(0, 1);
							attackSpriteB.setSequence(6, 1);
							actionState = 7;
							queueDefeatLine(target);
							return;
						}
						actionState = 4;
						queueDefeatLine(target);
						return;
					}
					if (target.doubleAttack && GameScreen.units[combatStats[0][6]].hp <= 0) {
						if (GameScreen.showBattleScenes) {
							attackSpriteA.setSequence(6, 1);
							attackSpriteB.setSequence(0, 1);
							actionState = 7;
							queueDefeatLine(this);
							return;
						}
						actionState = 4;
						queueDefeatLine(this);
						return;
					}
					actionState = 4;
					return;
				}
				break;
			}
			case 4: {
				// 收尾：关闭战斗画面、死亡动画、经验与升级
				if (GameScreen.showBattleScenes) {
					// Scene mode closes and reopens the curtain: subState 0 starts closing, 1
					// hides the black background when closed, and 2 waits for the reopen before
					// moving to 5. Map mode goes straight from 0 to 5.
					SceneNode[] nodes = GameResources.nodes;
					SceneNode curtainNode = nodes[75];
					MovingSprite curtain = curtainNode.getSprite();
					if (subState == 0) {
						curtainNode.setVisible(true);
						curtain.setSequence(0, 1);
						hpBarsShown = false;
						subState = 1;
					} else if (subState == 1) {
						if (!curtain.visible) {
							curtain.setSequence(1, 1);
							nodes[66].setVisible(false);
							subState = 2;
						}
					} else if (subState == 2 && !curtain.visible) {
						subState = 5;
					}
				} else if (subState == 0) {
					// Map mode has no curtain to wait for, so it jumps to the cleanup step at
					// once.
					subState = 5;
				}
				// Battle sprites and their images (104 frame, 106 digits) are released, and the
				// map music returns in scene mode.
				if (subState == 5) {
					battleActive = false;
					attackSpriteA = null;
					attackSpriteB = null;
					GameResources.releaseSprite(battleSpriteId);
					GameResources.releaseSprite(target.battleSpriteId);
					GameResources.releaseSprite(104);
					GameResources.releaseSprite(106);
					System.gc();
					if (GameScreen.showBattleScenes) {
						MusicPlayer.playTrack(2, 0, -1);
					}
					subState = 6;
				}
				// The target's death blink runs first, then the attacker's. Each waits until its
				// deathTimer reaches 11, when the blink ends.
				if (subState == 6) {
					if (target.hp <= 0 && !target.dying) {
						target.dying = true;
						target.deathTimer = 0;
					} else if (!target.dying || target.deathTimer >= 11) {
						if (hp <= 0 && !dying) {
							dying = true;
							deathTimer = 0;
						} else if (!dying || deathTimer >= 11) {
							subState = 7;
						}
					}
				}
				// The exp bar is shown for whichever fighter is a living player unit, the attacker
				// first. capPendingExp stops the bar past level 99. When neither qualifies, it
				// skips to phase 6.
				if (subState == 7) {
					sprite.setSequence(sprite.currentSequence);
					target.sprite.setSequence(target.sprite.currentSequence);
					subState = 8;
					if (side == Actor.TYPE_PLAYER) {
						if (hp > 0) {
							capPendingExp();
							startPopup(id, 2, pendingExp);
							return;
						}
						subState = 0;
						actionState = 6;
						return;
					}
					// This covers an enemy attacking a player unit that survived.
					if (target.side == Actor.TYPE_PLAYER && target.hp > 0) {
						target.capPendingExp();
						startPopup(target.id, 2, target.pendingExp);
						return;
					}
					subState = 0;
					actionState = 6;
					return;
				}
				if (subState == 8) {
					if (runPopupStep()) {
						subState = 9;
						return;
					}
					break;
				}
				// Only one level-up is shown per battle, and the attacker is checked first.
				// applyPendingGrowth rolls the gains and the kind 3 popup applies them one by one.
				if (subState == 9) {
					if (side == Actor.TYPE_PLAYER && level < 99 && experience >= 100) {
						actionState = 5;
						applyPendingGrowth();
						startPopup(id, 3, 1);
						return;
					}
					// The defender is checked only when the attacker did not level up.
					if (target.side == Actor.TYPE_PLAYER && target.level < 99 && target.experience >= 100) {
						actionState = 5;
						target.applyPendingGrowth();
						startPopup(target.id, 3, 1);
						return;
					}
					subState = 0;
					actionState = 6;
					return;
				}
				break;
			}
			// Waits for the level-up popup to show every gain before the finishing phase.
			case 5:
				if (runPopupStep()) {
					subState = 0;
					actionState = 6;
					return;
				}
				break;
			case 6:
				// 己方道具用尽时显示提示，然后结束战斗。
				if (subState == 0) {
					// Node 58 slides the broken-item notice and node 59 shows the item's icon.
					// Setting battleActive keeps drawBattleHud drawing the notice while itemTimer
					// counts.
					SceneNode[] nodes = GameResources.nodes;
					// The notice is shown for the player side's unit whose uses reached 0, the
					// attacker first.
					if (side == Actor.TYPE_PLAYER && itemUses == 0 && equippedItem != -1) {
						nodes[59].setData(new short[]{14, itemTable[equippedItem][15]});
						nodes[58].setPosition(-60, 0);
						battleActive = true;
						itemTimer = 0;
						subState = 1;
					} else if (target.side == Actor.TYPE_PLAYER && target.itemUses == 0 && target.equippedItem != -1) {
						nodes[59].setData(new short[]{14, itemTable[target.equippedItem][15]});
						nodes[58].setPosition(-60, 0);
						battleActive = true;
						itemTimer = 0;
						subState = 1;
					} else {
						subState = 2;
					}
				}
				if (subState == 1) {
					// After 20 frames the empty item is unequipped from the same unit the notice
					// was about.
					itemTimer++;
					if (itemTimer > 20) {
						subState = 2;
						if (side == Actor.TYPE_PLAYER && itemUses == 0) {
							equippedItem = -1;
						} else if (target.side == Actor.TYPE_PLAYER && target.itemUses == 0) {
							target.equippedItem = -1;
						}
					}
				}
				// The HUD is turned off, both fighters go back to their saved cells and poses, and
				// a dead fighter is marked STATE_DEAD.
				if (subState == 2) {
					battleActive = false;
					itemTimer = 0;
					restorePosition();
					target.restorePosition();
					sprite.setSequence(0);
					target.sprite.setSequence(0);
					// A dead target moves on to subState 3, which waits for its removal before
					// ending the action.
					if (target.hp <= 0 && target.state != STATE_DEAD) {
						target.setState(STATE_DEAD);
						subState = 3;
					} else if (hp <= 0 && state != STATE_DEAD) {
						setState(STATE_DEAD);
					} else {
						subState = 3;
					}
				}
				// The battle stays open until the target's death step has run (deathTimer 12 or
				// later). For a player target, that waits for finishSelected; a revived target has
				// full HP and passes at once.
				if (subState == 3) {
					if (target.hp <= 0 && target.deathTimer < 12) {
						return;
					}
					GameCanvas.enableInput(false);
					endAction();
					// A player attacker during turnSide 0 hands control back through advanceTurn.
					if (side == Actor.TYPE_PLAYER && GameResources.getGameState().turnSide == 0) {
						GameResources.getGameState().advanceTurn();
					}
					GameResources.getGameState().onBattleEnd();
					subState = 0;
					return;
				}
				break;
			case 7:
				// Phase 7 waits for both battle sprites to finish the death pose set in the strike
				// phases.
				if (!attackSpriteA.visible && !attackSpriteB.visible) {
					actionState = 4;
				}
				break;
			default:
				break;
		}
	}

	/** 经验不超过升到 99 级所需。 */
	private void capPendingExp() {
		// Units at 99 earn nothing, so no exp bar moves.
		if (level >= 99) {
			pendingExp = 0;
			return;
		}
		// Integer division makes (experience + pendingExp) / 100 the number of levels the exp
		// would bring.
		if ((experience + pendingExp) / 100 + level >= 99) {
			// Example: level 97 with experience 60 and pendingExp 150 would reach 99, so
			// pendingExp becomes 2*100-60 = 140.
			pendingExp = (99 - level) * 100 - experience;
		}
	}

	/** 战斗画面中播放一次攻击动作并显示伤害数字。 */
	private static void startAttackAnim(MovingSprite attackerSprite, MovingSprite defenderSprite, int result, int damage) {
		SceneNode[] nodes = GameResources.nodes;
		// The damage is shown as two digit images from sprite 106. A tens digit of 0 uses image
		// 233 + 10 instead, so damage 7 gives images 243 and 240.
		int ones = damage % 10;
		int tens = damage / 10;
		if (tens == 0) {
			tens = 10;
		}
		GameResources.setSequenceImage(106, 0, 233 + tens);
		GameResources.setSequenceImage(106, 1, 233 + ones);
		// The number sits at x 106 over a left defender and at 213 over a right one.
		int numberX = 106;
		if (defenderSprite.type == 1) {
			numberX = 213;
		}
		// Result 2 (critical) also shows the flash node 68. Digit sequences 2, 1 and 0 are used
		// for a critical, a hit and a miss.
		if (result == 2) {
			attackerSprite.setSequence(2, 1);
			defenderSprite.setSequence(5, 1);
			SceneNode flash = nodes[68];
			flash.setVisible(true);
			flash.getSprite().setSequence(3, 1);
			SceneNode number = nodes[74];
			number.setPosition(numberX, defenderSprite.y);
			number.setVisible(true);
			MovingSprite digits = number.getSprite();
			digits.setSpriteId(106);
			digits.setSequence(2, 1);
			return;
		}
		// On a plain hit the defender plays sequence 4, and on a miss sequence 3.
		if (result == 1) {
			attackerSprite.setSequence(1, 1);
			defenderSprite.setSequence(4, 1);
			SceneNode number = nodes[74];
			number.setPosition(numberX, defenderSprite.y);
			number.setVisible(true);
			MovingSprite digits = number.getSprite();
			digits.setSpriteId(106);
			digits.setSequence(1, 1);
			return;
		}
		if (result == 0) {
			attackerSprite.setSequence(1, 1);
			defenderSprite.setSequence(3, 1);
			SceneNode number = nodes[74];
			number.setPosition(numberX, defenderSprite.y);
			number.setVisible(true);
			MovingSprite digits = number.getSprite();
			digits.setSpriteId(106);
			digits.setSequence(0, 1);
		}
	}

	/** 战斗画面：等攻击动作播完后扣减受击方 HP。 */
	private static boolean stepSceneAttack(Actor hitActor, int damage) {
		// The number and the flash are hidden once their animations end. When both fighters have
		// also finished, the HP popup starts on hitActor, and later calls return runPopupStep
		// until it reports done.
		SceneNode[] nodes = GameResources.nodes;
		if (subState == 0) {
			SceneNode flash = nodes[68];
			if (flash.visible && !flash.getSprite().visible) {
				flash.setVisible(false);
			}
			SceneNode number = nodes[74];
			if (number.visible) {
				if (!number.getSprite().visible) {
					number.setVisible(false);
				}
			} else if (!attackSpriteA.visible && !attackSpriteB.visible) {
				// Both fighters go back to sequence 0 before the HP bar starts moving. A miss
				// still runs a popup, with damage 0.
				attackSpriteA.setSequence(0);
				attackSpriteB.setSequence(0);
				startPopup(hitActor.id, 0, damage);
				nodes[74].setVisible(false);
				subState = 1;
			}
		}
		// subState 1 is kept until the HP popup ends, and then the strike is done.
		if (subState == 1) {
			return runPopupStep();
		}
		return false;
	}

	/** 地图上的攻击：进攻方前冲，未命中时防守方后闪，然后扣减 HP。 */
	private static boolean stepMapAttack(Actor attacker, Actor defender, int direction, int result, int damage) {
		// subState 0 is the lunge: the attacker moves 4 pixels per frame toward direction and, on
		// a miss, the defender moves 5 pixels the same way. subState 1 plays the same motion
		// reversed through oppositeDirs. subState 2 runs the damage popup.
		if (subState < 2) {
			if (subState == 1) {
				// On the second pass, the direction is mapped through GameScreen.oppositeDirs.
				direction = GameScreen.oppositeDirs[direction];
				runPopupStep();
			}
			// The motion lasts while the attacker's sequence plays; when it ends, the next
			// subState begins.
			if (attacker.sprite.visible) {
				if (direction == PATH_UP) {
					attacker.posY -= 4;
				}
				if (direction == PATH_DOWN) {
					attacker.posY += 4;
				}
				if (direction == PATH_LEFT) {
					attacker.posX -= 4;
				}
				if (direction == PATH_RIGHT) {
					attacker.posX += 4;
				}
				// Only a miss moves the defender, which shows as a dodge.
				if (result == 0) {
					if (direction == PATH_UP) {
						defender.posY -= 5;
					}
					if (direction == PATH_DOWN) {
						defender.posY += 5;
					}
					if (direction == PATH_LEFT) {
						defender.posX -= 5;
					}
					if (direction == PATH_RIGHT) {
						defender.posX += 5;
					}
				}
			} else {
				// Both sequences are replayed for the return motion. On a hit, the kind 6 effect
				// starts on the defender.
				subState++;
				attacker.sprite.setSequence(attacker.sprite.currentSequence, 1);
				defender.sprite.setSequence(defender.sprite.currentSequence, 1);
				if (subState == 1 && result != 0) {
					startPopup(defender.id, 6, 0);
				} else if (subState == 2) {
					// At subState 2 both units are put back at their saved positions, removing the
					// pixel offsets before the damage popup starts.
					attacker.restorePosition();
					defender.restorePosition();
					attacker.sprite.setSequence(attacker.sprite.currentSequence);
					defender.sprite.setSequence(defender.sprite.currentSequence);
					startPopup(defender.id, 0, damage);
				}
			}
			return false;
		}
		// Returns true once the damage popup has finished.
		return runPopupStep();
	}

	public final void setState(int newstate) {
		// actionState is reset because every state's step machine starts at 0. A dead unit also
		// loses its pending AI commands.
		this.state = newstate;
		if (newstate == STATE_DEAD) {
			commandQueue = null;
		}
		actionState = 0;
		idleCounter = 0;
	}

	public final void kill() {
		// Removes the unit at once, without a death blink. deathTimer 13 makes updateAll skip it,
		// and the same counters are kept as in updateState's removal step.
		removeDisplay(this);
		this.dying = true;
		this.state = STATE_DEAD;
		// 13 is past the removal step at 12, so that step does not run again.
		this.deathTimer = 13;
		if (side == Actor.TYPE_PLAYER) {
			CommandInterpreter.registers[18]++;
		} else if (side == Actor.TYPE_FRIEND) {
			CommandInterpreter.registers[19]++;
		} else if (side == Actor.TYPE_ENEMY) {
			CommandInterpreter.registers[16]--;
		}
	}

	/**
	 * 处理阵亡己方单位的选择结果：ok 时复活并按兵种发放道具，否则确认死亡。
	 */
	public static void finishSelected(boolean ok) {
		// Called with the choice made in the scene that updateState opens for a dying player unit.
		if (selectedActor != null) {
			if (ok) {
				byte unitClass = selectedActor.classId;
				// rank is classId-1 kept within 0..4, and the item given is 26+rank. E.g.
				// classId 3 gives item 28; classId 0 or 1 gives 26.
				int rank = unitClass > 1 ? unitClass - 1 : 0;
				if (rank > 4)
					rank = 4;
				// The revived unit gets a new item with full uses from itemTable column 5, and
				// full HP.
				byte award = (byte) (26 + rank);
				selectedActor.equippedItem = award;
				selectedActor.itemUses = (byte) itemTable[award][5];
				selectedActor.hp = selectedActor.maxHp;
				selectedActor.setState(Actor.STATE_READY);
				selectedActor.dying = false;
				selectedActor.deathTimer = 0;
				// Input returns and, during turnSide 0, the turn advances as after any finished
				// action.
				GameCanvas.enableInput(false);
				if (GameResources.getGameState().turnSide == 0)
					GameResources.getGameState().advanceTurn();
			} else {
				// deathTimer 12 makes the next updateState run the removal step.
				selectedActor.setState(Actor.STATE_DEAD);
				selectedActor.deathTimer = 12;
			}
		}
		selectedActor = null;
	}

	private void updateState() {
		// The sprite animation advances every frame, whatever the state.
		if (sprite != null) {
			sprite.update();
		}

		// States with no per-frame work (READY, DONE) only animate the sprite.
		switch (state) {
			case STATE_MOVING: stepPath(); break;
			case STATE_BATTLING: updateBattle(); break;
			case STATE_DEAD:
				// A unit set to STATE_DEAD by setState starts its blink here.
				if (!dying) {
					dying = true;
					deathTimer = 0;
				}
				// At frame 11 a player unit opens scene 2 and waits there, because deathTimer
				// stops rising at 11. Other units go straight to removal.
				if (deathTimer == 11) {
					if (side == Actor.TYPE_PLAYER) {
						selectedActor = this;
						GameCanvas.openScene(2);
					} else {
						deathTimer = 12;
					}
				}
				// The removal step runs once: the unit leaves the draw list, the side counter
				// changes, and an input lock left by the battle is released.
				if (deathTimer == 12) {
					deathTimer = 13;
					removeDisplay(this);
					if (side == Actor.TYPE_PLAYER) {
						CommandInterpreter.registers[18]++;
						GameCanvas.enableInput(false);
						// Any exception from advanceTurn is caught and ignored.
						try {
							if (GameResources.getGameState().turnSide == 0)
								GameResources.getGameState().advanceTurn();
						} catch (Exception cmdE) {}
					} else if (side == Actor.TYPE_FRIEND) {
						CommandInterpreter.registers[19]++;
					} else if (side == Actor.TYPE_ENEMY) {
						CommandInterpreter.registers[16]--;
					}
					// A selection that still points at the removed unit is cleared.
					if (GameResources.getGameState().selectedIndex == this.id)
						GameResources.getGameState().selectedIndex = -1;
					GameResources.getGameState().runEvents8();
				}
				break;
			case STATE_SKILL: updateSkillAction(); break;
			case STATE_ITEM: updateItemAction(); break;
			default:
				break;
		}
		// The timer counts up only while the blink runs; reaching 11 ends the blink and starts the
		// steps above.
		if (dying && deathTimer < 11) deathTimer++;
	}

	/** 使用道具：播放效果、应用属性变化并消耗一个。 */
	private void updateItemAction() {
		// Steps: 0 starts effect kind 9, 1 applies the item once that ends, 2 waits for a heal
		// bar, and 3 ends the action and uses up the item.
		switch (actionState) {
			case 0:
				startPopup(id, 9, 0);
				actionState = 1;
				return;
			case 1:
				if (runPopupStep()) {
					// combatStats[0][1] holds the bag slot set by useBagItem. The slot is read
					// here, before decrementStock in state 3.
					short[] item = itemTable[itemIds[combatStats[0][1]]];
					// An item has two effect slots, with types in columns 6 and 8 and values in 7
					// and 9.
					int[] effectTypes = new int[2];
					int[] effectValues = new int[2];
					effectTypes[0] = item[6];
					effectTypes[1] = item[8];
					effectValues[0] = item[7];
					effectValues[1] = item[9];
					// The state is set to 3 first and changed to 2 only when a heal popup is
					// started, so items without one end at once.
					actionState = 3;
					for (int i = 0; i < 2; i++) {
						switch (effectTypes[i]) {
							case 1: // 回血
								startPopup(id, 1, effectValues[i]);
								actionState = 2;
								break;
							// Effect 2 raises maxHp only. Effects in the other pairs add their
							// value to one stat, and the changes take hold immediately.
							case 2: maxHp += effectValues[i]; break;
							case 5: case 6: dexterity += effectValues[i]; break;
							case 7: case 8: speed += effectValues[i]; break;
							case 9: case 10: luck += effectValues[i]; break;
							case 11: case 12: defence += effectValues[i]; break;
							case 13: case 14: resistance += effectValues[i]; break;
							case 15: case 16: bonus += effectValues[i]; break;
							case 17: case 18:
								// Effects 17 and 18 heal a percentage of maxHp, capped at maxHp.
								// Example: 50 with maxHp 30 heals 15.
								hp += effectValues[i] * maxHp / 100;
								if (hp > maxHp) hp = maxHp;
								break;
							default:
								break;
						}
					}
				}
				return;
			case 2:
				if (runPopupStep()) { actionState = 3; }
				return;
			case 3:
				// endAction comes first, then the bag slot saved by useBagItem loses one use.
				endAction();
				decrementStock(combatStats[0][1]);
				GameCanvas.enableInput(false);
				if (side == Actor.TYPE_PLAYER)
					GameResources.getGameState().advanceTurn();
				return;
			default:
				return;
		}
	}

	/** 技能：为目标回复 15+力量 的 HP，己方获得经验后结束行动。 */
	private void updateSkillAction() {
		// Steps: 0 plays effect kind 8 on the caster, 1 plays kind 9 on the target, 2 heals the
		// target by 15 plus strength, 3 waits for the bar, 6 gives exp, and 7 ends the action.
		switch (actionState) {
			case 0:
				startPopup(id, 8, 0);
				actionState = 1;
				return;
			case 1:
				if (runPopupStep()) {
					// combatStats[1][6] is the target id that useSkillOn stored.
					GameResources.getGameState().selectedIndex = combatStats[1][6];
					startPopup(combatStats[1][6], 9, 0);
					actionState = 2;
				}
				return;
			case 2:
				if (runPopupStep()) {
					GameResources.getGameState().selectedIndex = combatStats[1][6];
					// Example: strength 6 heals 21, which the heal bar caps at the target's maxHp.
					startPopup(combatStats[1][6], 1, 15 + strength);
					actionState = 3;
				}
				return;
			case 3:
				if (runPopupStep()) {
					subState = 0;
					actionState = 6;
				}
				return;
			case 6:
				if (subState == 0) {
					if (side == Actor.TYPE_PLAYER) {
						GameResources.getGameState().selectedIndex = -1;
						// A skill gives 11 exp scaled by speedScale, capped at level 99. Only
						// player units get it.
						pendingExp = 11 * speedScale;
						capPendingExp();
						startPopup(id, 2, pendingExp);
						subState = 1;
					} else {
						actionState = 7;
					}
					return;
				}
				if (subState == 1) {
					if (runPopupStep()) {
						// As in a battle, 100 or more experience starts the level-up popup.
						if (level < 99 && experience >= 100) {
							applyPendingGrowth();
							startPopup(id, 3, 1);
							subState = 2;
						} else {
							actionState = 7;
						}
					}
					return;
				}
				if (subState == 2 && runPopupStep()) {
					actionState = 7;
				}
				return;
			case 7:
				// The caster's own id is selected again before control returns.
				endAction();
				GameCanvas.enableInput(false);
				GameResources.getGameState().selectedIndex = this.id;
				if (side == Actor.TYPE_PLAYER)
					GameResources.getGameState().advanceTurn();
				return;
			default:
				return;
		}
	}

	/** AI 每帧入口：等待、规划、逐条执行命令。 */
	public final void act(GameScreen map) {
		// Called every frame while this AI unit is the one acting.
		switch (commandPhase) {
			case 0:
				map.centerCamera(posX, posY);
				idleCounter++;
				// The camera stays on the unit for six calls, and planning starts once idleCounter
				// is above 5.
				if (idleCounter > 5) { commandPhase = 1; }
				break;
			case 1:
				planAction(map);
				commandPhase = 2;
				break;
			case 2:
				// Commands run only from READY. G and A leave READY, so each command waits for the
				// one before it to finish.
				if (state == STATE_READY) {
					if (GameScreen.cameraFollowsActor) {
						map.centerCamera(posX, posY);
					}
					executeCommand(map);
				}
				break;
			default:
				break;
		}
	}

	/** 执行命令串中的第一条命令：G=移动, A=攻击, R=技能, S=结束。 */
	private void executeCommand(GameScreen map) {
		// Runs the first command of the queue and keeps the text after its closing ')'. Example
		// "G()A(3)": G walks, the queue becomes "A(3)", and the next call attacks unit 3 and
		// leaves null.
		if (commandQueue != null) {
			// p0 and p1 bracket the argument text of the first command.
			int p0 = commandQueue.indexOf('(') + 1;
			int p1 = commandQueue.indexOf(')');
			switch (commandQueue.charAt(0)) {
				case 'A': {
					int attackTarget = Integer.parseInt(commandQueue.substring(p0, p1));
					prepareCombat(GameScreen.units[attackTarget], map.tileMap);
					attack(GameScreen.units[attackTarget]);
					break;
				}
				case 'G':
					// G walks map.moveDirs, which the planner traced.
					startPath(map.moveDirs, map.pathLength, map.tileMap.cellWidth, map.tileMap.cellHeight);
					break;
				case 'I':
					break;
				case 'R': {
					int comma = commandQueue.indexOf(',');
					Integer.parseInt(commandQueue.substring(p0, comma));
					p0 = comma + 1;
					p1 = commandQueue.indexOf(')');
					int skillTarget = Integer.parseInt(commandQueue.substring(p0, p1));
					useSkillOn(GameScreen.units[skillTarget]);
					break;
				}
				case 'S':
					endAction();
					break;
				default:
					System.out.println(new StringBuffer().append("Illeagl ai command: ").append(commandQueue).toString());
					break;
			}
			// A command that ends the string leaves the queue null, and the next call ends the
			// action.
			if (p1 + 1 < commandQueue.length()) {
				commandQueue = commandQueue.substring(p1 + 1);
			} else {
				commandQueue = null;
			}
			return;
		}
		// An empty queue ends the turn for this unit.
		endAction();
	}

	private void planAction(GameScreen map) {
		// computeReach fills map.reachStats (0 is move range, 1 and 2 are range bit masks) and
		// map.grid, a reach grid centred on the unit.
		map.computeReach(this);
		// The local grids are 2 * radius + 1 cells across, with the unit at (radius, radius).
		int radius = map.reachStats[0] + map.rangeRadius;
		// In this grid, negative entries are hostile units stored as id - 49, and positive entries
		// are allied units stored as their id.
		byte[][] occupied = new byte[radius * 2 + 1][radius * 2 + 1];
		// The count sizes the candidate arrays in planAttack and planHeal.
		int targetCount = map.markReachableTargets(this, occupied, radius, 0, -1);

		boolean planned = false;
		// Planners are tried in order: heal, attack, walk toward the leader, and finally "S()" to
		// wait.
		if (aiType == 3) {
			planned = planHeal(map, occupied, targetCount);
		}
		if (!planned) {
			// aiType 2 passes mayMove false, so it attacks only targets in range from where it
			// stands.
			planned = planAttack(map, occupied, targetCount, aiType != 2);
		}
		if (!planned && aiType == 0) {
			// Enemies head for playerLeader; other sides head for enemyLeader.
			Actor goal = (side == Actor.TYPE_ENEMY) ? Actor.playerLeader : Actor.enemyLeader;
			planned = moveToCell(map, occupied, goal.posX, goal.posY);
		}
		// Any planner that succeeds has set commandQueue; otherwise the unit just ends its turn.
		if (!planned) {
			commandQueue = "S()";
		}
	}

	/** 沿寻路结果向目标坐标移动，停在本回合能到达的最远空格。 */
	private boolean moveToCell(GameScreen map, byte[][] flagArr, int targetAbsX, int targetAbsY) {
		// The path is searched from the goal toward this unit; dirs holds PATH_ values with entry
		// 0 skipped, as startPath expects.
		GameScreen.pathFinder.setGoal(posX, posY);
		int[] dirs = GameScreen.pathFinder.findPath(targetAbsX, targetAbsY);
		if (dirs == null) { return false; }

		// moveDirs must hold move range + 1 entries for tracePath.
		if (map.moveDirs == null || map.moveDirs.length < map.reachStats[0] + 1) {
			map.moveDirs = new int[map.reachStats[0] + 1];
		}
		// In the local grids the first index follows y and the second follows x, so up and down
		// change gridX.
		int origin = map.reachStats[0] + map.rangeRadius;
		int gridX = origin, gridY = origin;
		// Only the first reachStats[0] - 1 steps are walked. When the path is shorter than the
		// move range, the search below starts at the unit's own cell.
		if (map.reachStats[0] <= dirs.length) {
			for (int s = 1; s < map.reachStats[0]; s++) {
				switch (dirs[s]) {
					case PATH_UP: gridX--; break;
					case PATH_DOWN: gridX++; break;
					case PATH_LEFT: gridY--; break;
					case PATH_RIGHT: gridY++; break;
					default: break;
				}
			}
		}
		byte[][] reach = map.grid;
		// A cell is usable when nothing stands on it and it is reachable this turn.
		boolean find = flagArr[gridX][gridY] == 0 && reach[gridX][gridY] > 0;
		if (!find) {
			// 终点被占时向四周寻找最近的可达空格。
			found:
			for (int l = 1; l < map.reachStats[0]; l++) {
				for (int k = 0; k < l; k++) {
					int m = l - k;
					if (tileAt(flagArr, gridX - k, gridY - m) == 0
						&& tileAt(reach, gridX - k, gridY - m) > 0) {
						gridX -= k;
						gridY -= m;
						find = true;
						break found;
					}
					if (tileAt(flagArr, gridX - k, gridY + m) == 0
						&& tileAt(reach, gridX - k, gridY + m) > 0) {
						gridX -= k;
						gridY += m;
						find = true;
						break found;
					}
					if (tileAt(flagArr, gridX + k, gridY - m) == 0
						&& tileAt(reach, gridX + k, gridY - m) > 0) {
						gridX += k;
						gridY -= m;
						find = true;
						break found;
					}
					if (tileAt(flagArr, gridX + k, gridY + m) == 0
						&& tileAt(reach, gridX + k, gridY + m) > 0) {
						gridX += k;
						gridY += m;
						find = true;
						break found;
					}
				}
			}
		}
		// Ending on the unit's own cell counts as no move, and the caller falls back to "S()".
		if (find && (gridX != origin || gridY != origin)) {
			// tracePath receives the column offset before the row offset and fills map.moveDirs
			// for the G command.
			map.tracePath(origin, gridY - origin, gridX - origin);
			commandQueue = "G()S()";
			return true;
		}
		return false;
	}

	/**
	 * 选择攻击目标并规划移动。候选目标按评分排序，targetBias 越高越偏向高分目标。
	 * mayMove 为 false 时只攻击不移动即可打到的目标。
	 */
	private boolean planAttack(GameScreen map, byte[][] flagArr, int targetCount, boolean mayMove) {
		// Same local grid layout as planAction, centred at (radius, radius).
		int radius = map.reachStats[0] + map.rangeRadius;
		byte[] candidates = new byte[targetCount];
		byte[] scores = new byte[targetCount];
		int n = 0;
		byte rangeInCells = map.rangeRadius;
		// rangeFlags[d] gets bit 2 when the weapon reaches distance d (reachStats[1]) and bit 4
		// for reachStats[2].
		byte[] rangeFlags = new byte[rangeInCells];
		int mask1 = map.reachStats[1];
		int mask2 = map.reachStats[2];
		int bitIndex = 0;
		// 按距离展开射程位：2=可攻击距离，4=第二组距离位。
		for (; mask1 != 0 || mask2 != 0; mask1 >>>= 1, mask2 >>>= 1) {
			// Bit d of reachStats[1] sets flag 2 on rangeFlags[d], and bit d of reachStats[2] sets
			// flag 4.
			if ((mask1 & 1) != 0) rangeFlags[bitIndex] |= 2;
			if ((mask2 & 1) != 0) rangeFlags[bitIndex] |= 4;
			bitIndex++;
		}
		int standX = 0;
		int standY = 0;
		byte[][] reach = map.grid;
		// Without movement the scan covers only the window of rangeInCells around the unit.
		int lowerLimit = 0;
		int upperLimit = 2 * radius + 1;
		if (!mayMove) {
			lowerLimit = radius - rangeInCells;
			upperLimit = radius + rangeInCells;
		}
		// Each hostile cell is tested once. The first stand cell found in range records that
		// target with a score, and the rest of the search for it stops.
		for (int gx = lowerLimit; gx < upperLimit; gx++) {
			for (int gy = lowerLimit; gy < upperLimit; gy++) {
				// 负值格子上站着敌对单位。
				if (flagArr[gx][gy] < 0 && reach[gx][gy] != 0) {
					coverCheck:
					for (int dist = 1; dist < rangeInCells; dist++) {
						// With mayMove the distances come from the weapon mask. Without it, every
						// distance is tried, and the test below checks the unit's current distance
						// instead.
						if ((rangeFlags[dist] & 2) != 0 || !mayMove) {
							for (int i = 0; i <= dist; i++) {
								// The four mirrored offsets i and dist - i cover the cells at
								// Manhattan distance dist from the target.
								boolean canStand = false;
								if (mayMove) {
									if (tileAt(reach, gx - (i - dist), gy - i) != 0
										&& tileAt(flagArr, gx - (i - dist), gy - i) == 0) {
										canStand = true;
										standX = gx - (i - dist);
										standY = gy - i;
									} else if (tileAt(reach, gx - (i - dist), gy + i) != 0
										&& tileAt(flagArr, gx - (i - dist), gy + i) == 0) {
										canStand = true;
										standX = gx - (i - dist);
										standY = gy + i;
									} else if (tileAt(reach, gx + (i - dist), gy + i) != 0
										&& tileAt(flagArr, gx + (i - dist), gy + i) == 0) {
										canStand = true;
										standX = gx + (i - dist);
										standY = gy + i;
									} else if (tileAt(reach, gx + (i - dist), gy - i) != 0
										&& tileAt(flagArr, gx + (i - dist), gy - i) == 0) {
										canStand = true;
										standX = gx + (i - dist);
										standY = gy - i;
									}
								} else {
									// d is the unit's own distance to the target cell, and the
									// target is kept only when the weapon mask has bit d.
									int d = Math.abs(radius - gx) + Math.abs(radius - gy);
									canStand = (map.reachStats[1] & 1 << d) != 0;
									standX = radius;
									standY = radius;
									if (!canStand) {
										break coverCheck;
									}
								}
								if (canStand) {
									// Hostile entries are id - 49, so adding 49 gives the unit id
									// back.
									byte targetId = (byte) (flagArr[gx][gy] + 49);
									scores[n] = 1;
									// 假设站到该格后评估这次战斗。
									int safeX = posX;
									// The unit is moved for a moment to the stand cell so
									// prepareCombat sees that distance and terrain; the position
									// is restored after scoring.
									int safeY = posY;
									// standX is the row offset and so moves posY, and standY moves
									// posX.
									this.posY += (standX - radius) * map.tileMap.cellWidth;
									this.posX += (standY - radius) * map.tileMap.cellHeight;
									prepareCombat(GameScreen.units[targetId], map.tileMap);
									if (combatStats[1][0] < combatStats[0][1]) {
										// Score: base 1. If the target's HP is below raw attack,
										// add 60 - hp*10/attack, e.g. 12 and 20 give 54. Add 16 if
										// it cannot counter, 14 for weapon advantage, and 12 if it
										// is playerLeader.
										scores[n] += 60 - combatStats[1][0] * 10 / combatStats[0][1];
									}
									// A target with no counter power cannot hit back, which adds
									// 16.
									if (combatStats[1][1] == 0) {
										scores[n] += 16;
									}
									// Advantage is checked from this unit's weapon against the
									// target's, so an unarmed target gets no bonus. The highest
									// possible score is 1 + 60 + 16 + 14 + 12 = 103, which fits a
									// byte.
									if (GameScreen.units[targetId].equippedItem != -1) {
										byte otherItem = GameScreen.units[targetId].equippedItem;
										if (compareWeapons(itemTable[this.equippedItem][0], itemTable[otherItem][0]) == 1) {
											scores[n] += 14;
										}
									}
									if (isPlayerLeader(GameScreen.units[targetId])) {
										scores[n] += 12;
									}
									// The restore must come before the next prepareCombat call or
									// before executing A, which reads posX and posY.
									this.posX = safeX;
									this.posY = safeY;
									candidates[n++] = targetId;
									break coverCheck;
								}
							}
						}
					}
				}
			}
		}
		// A simple exchange sort puts the highest score first and moves the ids along with the
		// scores.
		if (n > 0) {
			// 按评分降序排序。
			for (int i = 0; i < n; i++) {
				for (int j = i + 1; j < n; j++) {
					if (scores[i] < scores[j]) {
						byte t = scores[i];
						scores[i] = scores[j];
						scores[j] = t;
						byte t2 = candidates[i];
						candidates[i] = candidates[j];
						candidates[j] = t2;
					}
				}
			}
			// half splits the sorted list for the random picks below; for example n = 5 gives half
			// = 2.
			byte half = (byte) (n / 2);
			int choice;
			// targetBias above 90 picks the best target and below 30 the worst. From 61 to 90 it
			// picks at random in the top half; otherwise it picks from the half mark up to n.
			if (targetBias > 90) {
				choice = 0;
			} else if (targetBias < 30) {
				choice = n - 1;
			} else if (targetBias > 60) {
				choice = Draw.randomInt(half);
			} else {
				choice = Draw.randomRange(half, n);
			}
			// Each distance ring has at most 4 * dist cells, and these arrays hold the cells
			// beside the chosen target.
			int[][] nearCells = new int[4 * rangeInCells][2];
			int[][] farCells = new int[8 * rangeInCells][2];
			int tries = 0;
			// 最多尝试 3 个目标，找不到攻击位置就换下一个。
			while (tries < 3) {
				// choice can change between tries, as targets without a free cell are dropped.
				Actor targetUnit = GameScreen.units[candidates[choice]];
				int nearCount = 0;
				int farCount = 0;
				// counterMask is the target's weapon range mask, and 0 for an unarmed target.
				short counterMask = targetUnit.equippedItem == -1 ? 0 : itemTable[targetUnit.equippedItem][11];
				// stX is the target's row and stY its column in the local grid.
				int stX = radius + (targetUnit.posY - this.posY) / map.tileMap.cellHeight;
				int stY = radius + (targetUnit.posX - this.posX) / map.tileMap.cellWidth;
				if (mayMove) {
					// Only distances that this unit's weapon reaches are tried.
					for (int dist = 1; dist < rangeInCells; dist++) {
						if ((rangeFlags[dist] & 2) != 0) {
							// For each k, four mirrored cells at offsets (k, dist - k) are tried.
							// The dist != k and k != 0 tests skip cells already listed, so
							// distance 1 gives exactly the four neighbours.
							for (int k = 0; k <= dist; k++) {
								// 对方反击射程外的格子放入 nearCells，其余放入 farCells。
								if (tileAt(reach, stX + k, stY + (dist - k)) > 0
									&& tileAt(flagArr, stX + k, stY + (dist - k)) == 0) {
									// Cells the target's weapon (column 11) cannot reach go in
									// nearCells; targetBias above 50 prefers them.
									if ((counterMask & 1 << dist) == 0) {
										if (nearCount < 4 * rangeInCells) {
											nearCells[nearCount][0] = stX + k;
											nearCells[nearCount++][1] = stY + (dist - k);
										}
									} else if (farCount < 8 * rangeInCells) {
										farCells[farCount][0] = stX + k;
										farCells[farCount++][1] = stY + (dist - k);
									}
								}
								// The guard dist != k skips the cell already added by the first
								// test when the column offset is 0.
								if (dist != k && tileAt(reach, stX + k, stY - (dist - k)) > 0
									&& tileAt(flagArr, stX + k, stY - (dist - k)) == 0) {
									if ((counterMask & 1 << dist) == 0) {
										if (nearCount < 4 * rangeInCells) {
											nearCells[nearCount][0] = stX + k;
											nearCells[nearCount++][1] = stY - (dist - k);
										}
									} else if (farCount < 8 * rangeInCells) {
										farCells[farCount][0] = stX + k;
										farCells[farCount++][1] = stY - (dist - k);
									}
								}
								// Both guards are needed here, because k = 0 and k = dist would
								// give cells already covered.
								if (k != 0 && dist != k && tileAt(reach, stX - k, stY - (dist - k)) > 0
									&& tileAt(flagArr, stX - k, stY - (dist - k)) == 0) {
									if ((counterMask & 1 << dist) == 0) {
										if (nearCount < 4 * rangeInCells) {
											nearCells[nearCount][0] = stX - k;
											nearCells[nearCount++][1] = stY - (dist - k);
										}
									} else if (farCount < 8 * rangeInCells) {
										farCells[farCount][0] = stX - k;
										farCells[farCount++][1] = stY - (dist - k);
									}
								}
								if (k != 0 && tileAt(reach, stX - k, stY + (dist - k)) > 0
									&& tileAt(flagArr, stX - k, stY + (dist - k)) == 0) {
									if ((counterMask & 1 << dist) == 0) {
										if (nearCount < 4 * rangeInCells) {
											nearCells[nearCount][0] = stX - k;
											nearCells[nearCount++][1] = stY + (dist - k);
										}
									} else if (farCount < 8 * rangeInCells) {
										farCells[farCount][0] = stX - k;
										farCells[farCount++][1] = stY + (dist - k);
									}
								}
							}
						}
					}
					// A bias above 50 picks from the cells outside the target's counter range when
					// there are any. Otherwise any cell may be picked.
					int loc;
					if (targetBias > 50) {
						if (nearCount > 0) {
							loc = Draw.randomInt(nearCount);
						} else {
							loc = Draw.randomInt(nearCount + farCount);
						}
					} else {
						loc = Draw.randomInt(nearCount + farCount);
					}
					if (nearCount == 0 && farCount == 0) {
						// 该目标没有可站的攻击位置，移除后重新挑选。
						tries++;
						// The failed candidate is removed by shifting later ids down, and the pick
						// rule runs again on the shorter list.
						for (; choice < n - 1; choice++) {
							candidates[choice] = candidates[choice + 1];
						}
						// When no candidates are left, planning falls through to the other
						// planners.
						if (--n > 0) {
							byte half2 = (byte) (n / 2);
							if (targetBias > 90) {
								choice = 0;
								continue;
							}
							if (targetBias < 30) {
								choice = n - 1;
								continue;
							}
							if (targetBias > 60) {
								choice = Draw.randomInt(half2);
								continue;
							}
							choice = Draw.randomRange(half2, n);
							continue;
						}
						return false;
					}
					// loc counts near cells first, then far cells.
					int destX;
					int destY;
					if (loc < nearCount) {
						destX = nearCells[loc][0];
						destY = nearCells[loc][1];
					} else {
						destX = farCells[loc - nearCount][0];
						destY = farCells[loc - nearCount][1];
					}
					// tracePath needs room for move range + 1 directions.
					if (map.moveDirs == null || map.moveDirs.length < map.reachStats[0] + 1) {
						map.moveDirs = new int[map.reachStats[0] + 1];
					}
					// As in moveToCell, the column offset is passed before the row offset.
					map.tracePath(radius, destY - radius, destX - radius);
				}
				// A traced path with more than one entry means the unit moves before attacking.
				if (map.pathLength > 1 && mayMove) {
					commandQueue = new StringBuffer().append("G()A(").
						append(candidates[choice]).append(")").toString();
				} else {
					commandQueue = new StringBuffer().append("A(").
						append(candidates[choice]).append(")").toString();
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * 可在移动后使用技能的兵种：优先治疗相邻且受伤的领队，否则选受伤程度高的友军，
	 * 移动到其相邻格并生成 R 命令。
	 */
	private boolean planHeal(GameScreen map, byte[][] flagArr, int targetCount) {
		// Healing is planned only for classes whose classTable column 17 is 1, and only on units
		// at distance 1 from the stand cell.
		int radius = map.reachStats[0] + map.rangeRadius;
		byte[][] reach = map.grid;
		byte rangeInCells = map.rangeRadius;
		byte[] rangeFlags = new byte[rangeInCells];
		// healMask only decides whether healing is planned at all.
		int healMask = 0;
		if (Actor.classTable[classId][17] == 1) {
			healMask = 2;
		}
		byte targetID = -1;
		if (healMask != 0) {
			// This sets bit 4 in rangeFlags[1], marking distance 1 for the cell search below.
			// rangeFlags must then have at least two entries, so rangeRadius must be 2 or more.
			for (int tt = 2; tt != 0; tt >>>= 1) {
				if ((tt & 1) != 0) rangeFlags[1] |= 4;
			}
			// Enemies guard enemyLeader; players and friends guard playerLeader.
			Actor leader = (side == Actor.TYPE_ENEMY) ? Actor.enemyLeader : Actor.playerLeader;
			int dx = (leader.posX - posX) / map.tileMap.cellWidth;
			int dy = (leader.posY - posY) / map.tileMap.cellHeight;
			int distance = Math.abs(dx) + Math.abs(dy);
			// (2 & 1 << distance) is nonzero only at distance 1, so the leader is chosen only when
			// adjacent and hurt.
			if (tileAt(reach, radius + dx, radius + dy) != 0
				&& (2 & 1 << distance) != 0 && leader.hp < leader.maxHp) {
				targetID = leader.id;
			}
			if (targetID == -1) {
				byte[] scores = new byte[targetCount];
				byte[] ids = new byte[targetCount];
				int n = 0;
				// Every reachable ally cell is scored by the share of HP it is missing.
				for (int hh = 0; hh < 2 * radius + 1; hh++) {
					for (int ll = 0; ll < 2 * radius + 1; ll++) {
						// Positive flags are ally ids, and the % 49 leaves ids below 49 as they
						// are.
						if (tileAt(reach, hh, ll) != 0 && tileAt(flagArr, hh, ll) > 0) {
							ids[n] = (byte) ((flagArr[hh][ll] + 49) % 49);
							Actor ally = GameScreen.units[ids[n]];
							if (ally.hp < ally.maxHp) {
								// 失血比例越高评分越高。
								scores[n++] = (byte) (100 - ally.hp * 100 / ally.maxHp);
							}
						}
					}
				}
				// The same exchange sort as planAttack puts the most hurt first.
				if (n > 0) {
					for (int i = 0; i < n; i++) {
						for (int jj = i + 1; jj < n; jj++) {
							if (scores[i] < scores[jj]) {
								byte t = scores[i];
								scores[i] = scores[jj];
								scores[jj] = t;
								byte t2 = ids[i];
								ids[i] = ids[jj];
								ids[jj] = t2;
							}
						}
					}
					byte pickLimit;
					// pickLimit bounds the random pick: the top 2 for targetBias above 80 (0
					// when there are fewer than 4 candidates), the top half for 61 to 80, and any
					// candidate otherwise.
					if (targetBias > 80) {
						pickLimit = 2;
						if (2 > n / 2) {
							pickLimit = 0;
						}
					} else if (targetBias > 60) {
						pickLimit = (byte) (n / 2);
					} else {
						pickLimit = (byte) n;
					}
					// The pick draws from Draw.randomRange(0, pickLimit), and ids[0] is the most
					// hurt ally.
					targetID = ids[(byte) Draw.randomRange(0, pickLimit)];
				}
			}
			if (targetID != -1) {
				Actor tar = GameScreen.units[targetID];
				// Only distance 1 is searched, so at most four cells are found; the cap of 16 is
				// not reached.
				int[][] cells = new int[16][2];
				int j = 0;
				int stX = radius + (tar.posX - posX) / map.tileMap.cellWidth;
				int stY = radius + (tar.posY - posY) / map.tileMap.cellHeight;
				// The loop runs only for dist 1, the distance marked in rangeFlags above.
				for (int dist = 1; dist < 2; dist++) {
					if ((rangeFlags[dist] & 4) != 0) {
						for (int m = 0; m <= dist; m++) {
							if (tileAt(reach, stX + m, stY + (dist - m)) > 0
								&& tileAt(flagArr, stX + m, stY + (dist - m)) == 0
								&& j < 16) {
								cells[j][0] = stX + m;
								cells[j++][1] = stY + (dist - m);
							}
							if (tileAt(reach, stX + m, stY - (dist - m)) > 0
								&& tileAt(flagArr, stX + m, stY - (dist - m)) == 0
								&& j < 16) {
								cells[j][0] = stX + m;
								cells[j++][1] = stY - (dist - m);
							}
							if (tileAt(reach, stX - m, stY - (dist - m)) > 0
								&& tileAt(flagArr, stX - m, stY - (dist - m)) == 0
								&& j < 16) {
								cells[j][0] = stX - m;
								cells[j++][1] = stY - (dist - m);
							}
							if (tileAt(reach, stX - m, stY + (dist - m)) > 0
								&& tileAt(flagArr, stX - m, stY + (dist - m)) == 0
								&& j < 16) {
								cells[j][0] = stX - m;
								cells[j++][1] = stY + (dist - m);
							}
						}
					}
				}
				// A random free cell beside the target is chosen.
				if (j > 0) {
					int loc = Draw.randomInt(j);
					int destX = cells[loc][0];
					int destY = cells[loc][1];
					// cost is the distance from the unit's own cell.
					int cost = Math.abs(destX - radius) + Math.abs(destY - radius);
					// Standing on the chosen cell already needs no G command, only the R command.
					if (cost >= 1) {
						if (map.moveDirs == null || map.moveDirs.length < map.reachStats[0] + 1) {
							map.moveDirs = new int[map.reachStats[0] + 1];
						}
						map.tracePath(radius, destY - radius, destX - radius);
						commandQueue = new StringBuffer().append("G()R(0,").
							append(tar.id).append(")").toString();
					} else {
						commandQueue = new StringBuffer().append("R(0,").
							append(tar.id).append(")").toString();
					}
					return true;
				}
			}
		}
		return false;
	}

	private static int tileAt(byte[][] grid, int x, int y) {
		// Cells outside the grid read as 0, which counts both as unreachable and as empty.
		if (x >= 0 && y >= 0 && x < grid.length && y < grid[x].length) {
			return grid[x][y];
		}
		return 0;
	}

	public static void removeItemSlot(int index) {
		byte[] ids = itemIds;
		byte[] counts = itemCounts;
		// Later entries shift down one slot until the -1 end marker. The marker is copied too, so
		// [5, 7, -1] with index 0 becomes [7, -1, -1].
		for (int i = index; i < ids.length - 1 && ids[i] != -1; i++) {
			ids[i] = ids[i + 1];
			counts[i] = counts[i + 1];
		}
	}

	/** 该角色能否装备此道具（道具类别 0~5 且在角色的可用类别掩码内）。 */
	public final boolean canUseItem(int itemId) {
		if (itemId >= 0) {
			// unitTable column 13 is a bit mask of usable categories. For example, mask 5 allows
			// categories 0 and 2, and categories above 5 are refused.
			short cat = itemTable[itemId][0];
			short mask = unitTable[rowIndex][13];
			if (cat <= 5 && (mask & (1 << cat)) != 0) {
				return true;
			}
		}
		return false;
	}

	/** 对指定单位发动技能。 */
	public final void useSkillOn(Actor actor) {
		// The ids are stored where updateSkillAction and startPopup read them.
		combatStats[0][6] = id;
		combatStats[1][6] = actor.id;
		GameCanvas.disableInput();
		setState(STATE_SKILL);
		GameResources.getGameState().selectedIndex = -1;
		// Marks the unit as having acted, as attack and useBagItem do.
		turnDone = true;
	}

	public final boolean isNotActed() {
		// True until attack, useSkillOn, useBagItem or markActed runs this turn, and resetTurn
		// makes it true again.
		if (!turnDone) {
			return true;
		}
		return false;
	}

	public static void initInventory() {
		int i = 0;
		// Starting bag: 5 of item 28 and 5 of item 32. totalGold is not changed.
		itemIds[i] = 28; itemCounts[i] = 5; i++;
		itemIds[i] = 32; itemCounts[i] = 5; i++;
		// Every other slot, including the last, is set to -1, which ends all bag scans.
		while (i < itemIds.length) {
			itemIds[i++] = -1;
		}
	}

	public static int findItemSlot(int mode, int category) {
		byte[] ids = itemIds;
		short[][] it = itemTable;
		int idx = 0;
		boolean found = false;
		// In mode 1 this returns the first slot holding the category. With no match it returns the
		// index of the first -1, which is the number of items.
		while (!found && idx < ids.length && idx >= 0 && ids[idx] != -1) {
			if (mode == 0) {
				found = (ids[idx] != -1);
			} else if (mode == 1) {
				found = (it[ids[idx]][0] == category);
			}
			if (!found) idx++;
		}
		return idx;
	}

	public static int countItemsBelow(int mode, int category) {
		byte[] ids = itemIds;
		short[][] it = itemTable;
		int idx = 0;
		boolean found = false;
		// In mode 1 this returns the index of the first item of a higher category. On the sorted
		// bag that equals the number of items with a category up to the given one.
		while (!found && idx < ids.length && idx >= 0 && ids[idx] != -1) {
			// In mode 0 the loop stops at the end marker, so it returns the number of items.
			if (mode == 0) {
				found = (ids[idx] == -1);
			} else if (mode == 1) {
				found = (it[ids[idx]][0] > category);
			}
			if (!found) idx++;
		}
		return idx;
	}

	public static int countItems(int mode, int category) {
		byte[] ids = itemIds;
		short[][] it = itemTable;
		int count = 0;
		// Counting stops at the end marker or after 100 slots. In mode 1 the sorted order lets it
		// stop at the first higher category.
		for (int i = 0; i < 100 && ids[i] != -1; i++) {
			if (mode == 0) {
				count++;
			} else if (mode == 1) {
				short cat = it[ids[i]][0];
				if (cat == category) {
					count++;
				} else if (cat > category) {
					return count;
				}
			}
		}
		return count;
	}

	/** 把装备的道具放回背包，记下放回的位置。 */
	public final void scheduleItemRemoval() {
		// The equipped item goes back into the bag in sorted order, but stays equipped.
		// applyScheduledRemoval takes it out again, and equipFromBag cancels it.
		if (equippedItem != -1) { scheduledIndex = insertItem(equippedItem, itemUses); }
	}

	/** 从背包移除 scheduledIndex 处的道具。 */
	public static void applyScheduledRemoval() {
		// The saved index stays valid only while nothing is inserted or removed before it.
		if (scheduledIndex >= 0) {
			removeItemSlot(scheduledIndex);
			scheduledIndex = -1;
		}
	}

	/** 按排序位置插入道具，返回插入位置。 */
	private static int insertItem(int id, int count) {
		byte[] ids = itemIds;
		byte[] cnt = itemCounts;
		// Entries from pos on shift up one slot. Whatever was in the last slot is overwritten.
		int pos = findInsertIndex(id, count);
		for (int i = ids.length - 1; i > pos; i--) {
			ids[i] = ids[i - 1];
			cnt[i] = cnt[i - 1];
		}
		ids[pos] = (byte) id;
		cnt[pos] = (byte) count;
		return pos;
	}

	private void decrementUses() {
		// Uses stop at 0, so extra strikes with an empty item do not go negative.
		if (itemUses > 0) {
			itemUses--;
		}
	}

	/** 从背包装备 index 处的道具。 */
	public final void equipFromBag(int index) {
		// An empty slot (-1) fails canUseItem, so nothing changes. The previous equipped item is
		// overwritten.
		if (index < itemIds.length && canUseItem(itemIds[index])) {
			equippedItem = itemIds[index];
			itemUses = itemCounts[index];
			scheduledIndex = -1;
			removeItemSlot(index);
		}
	}

	/** 道具在背包中的位置，没有时返回 -1。 */
	private static int indexOfItem(int itemId) {
		int n = -1;
		byte[] ids = itemIds;
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == itemId) { n = i; break; }
		}
		return n;
	}

	/** 背包按类别、编号、数量排序，返回新道具应插入的位置。 */
	private static int findInsertIndex(int itemId, int count) {
		// The bag is ordered by category, then by id, then by larger count first for equal ids.
		// Example: categories [0, 0, 2] with a new category 1 item inserts at index 2.
		int insertPos = 0;
		byte[] ids = itemIds;
		short newCat = itemTable[itemId][0];
		for (int i = 0; i < ids.length; i++) {
			byte existingId = ids[i];
			if (existingId == -1) {
				insertPos = i;
				break;
			}
			short existingCat = itemTable[existingId][0];
			if (existingCat > newCat) {
				insertPos = i;
				break;
			}
			// Within the same category, the new item goes before the first larger id.
			if (existingCat == newCat) {
				if (existingId > itemId) {
					return i;
				}
				// With the same id, the new item goes before a stack with fewer uses.
				if (existingId == itemId && itemCounts[i] < count) {
					return i;
				}
			}
		}
		return insertPos;
	}

	/** 背包中是否有该类别的道具。 */
	public static boolean containsItem(int category) {
		byte[] ids = itemIds;
		for (int i = 0; i < ids.length; i++) {
			// The scan stops at the end marker, so slots after it are never read.
			if (ids[i] == -1) { return false; }
			if (itemTable[ids[i]][0] == category) { return true; }
		}
		return false;
	}

	public static void addGold(int amount) {
		totalGold += amount;
		if (totalGold > 999999) { totalGold = 999999; }
	}

	public final void markActed() { turnDone = true; }

	/** 编号 26~31 的道具。 */
	public static boolean isStatusItem(int itemId) {
		if (itemId >= 26 && itemId <= 31) { return true; }
		return false;
	}

	/** 购买道具。返回 0=成功, 1=金钱不足, 2=背包已满。 */
	public static int useItem(int itemId, int price) {
		// Items 26 to 31 skip the gold check. The other items need price to be no more than
		// totalGold.
		if (itemId >= 26 && itemId <= 31 || price <= totalGold) {
			byte[] cnt = itemCounts;
			short maxCnt = itemTable[itemId][5];
			short cat = itemTable[itemId][0];
			// The number of items in the bag, used for the capacity checks below.
			int existing = countItems(0, 0);
			// Item 31 needs at least six free places. It opens scene 4 and then falls through to
			// the price deduction.
			if (itemId == 31) {
				if (existing >= 95) return 2;
				GameCanvas.openScene(4);
			} else if (itemId >= 26 && itemId <= 30) {
				// Items 26 to 30 open scenes 6 to 10 and return before any gold is taken.
				if (existing < 100) {
					GameCanvas.openScene(6 + (itemId - 26));
					return 0;
				}
				return 2;
			} else if (cat == 8) {
				// 类别 8 可叠加数量。
				if (itemId > 33 && itemId < 36) { itemId -= 2; }
				// Category 8 stacks: items 34 and 35 are stored as 32 and 33. A stack that would
				// reach 100 counts as a full bag.
				int slot = indexOfItem(itemId);
				if (slot != -1) {
					// The stack grows by the item's full count from column 5.
					int newCnt = maxCnt + cnt[slot];
					if (newCnt >= 100) {
						return 2;
					}
					cnt[slot] = (byte) newCnt;
				} else {
					if (existing >= 100) {
						return 2;
					}
					insertItem(itemId, maxCnt);
				}
			} else {
				if (existing >= 100) {
					return 2;
				}
				insertItem(itemId, maxCnt);
			}
			// Gold is taken only on the paths that reach this line.
			totalGold -= price;
			return 0;
		}
		return 1;
	}

	/** 选择背包 slot 处的道具并使用。 */
	public final void useBagItem(int slot) {
		if (itemCounts[slot] > 0) {
			// The bag slot is kept in combatStats[0][1] for updateItemAction, which reads it in
			// step 1 and uses it up in step 3.
			combatStats[0][1] = slot;
			GameCanvas.disableInput();
			setState(STATE_ITEM);
			turnDone = true;
		}
	}

	/** 把道具加回背包，背包满时不加。 */
	public static void refundItem(int itemId) {
		byte[] cnt = itemCounts;
		short maxCnt = itemTable[itemId][5];
		short cat = itemTable[itemId][0];
		int existing = countItems(0, 0);
		// Item 31 is never refunded.
		if (itemId == 31) return;
		// Same stacking and capacity rules as useItem. When the bag is full, the item is silently
		// dropped.
		if (cat == 8) {
			if (itemId > 33 && itemId < 36) { itemId -= 2; }
			int slot = indexOfItem(itemId);
			if (slot != -1) {
				int newCnt = maxCnt + cnt[slot];
				if (newCnt < 100) {
					cnt[slot] = (byte) newCnt;
				}
			} else if (existing < 100) {
				insertItem(itemId, maxCnt);
			}
		} else if (existing < 100) {
			insertItem(itemId, maxCnt);
		}
	}

	/** 背包 index 处的道具数量减一，用完则移除。 */
	private static void decrementStock(int index) {
		byte[] cnt = itemCounts;
		// A slot that reaches 0 is removed, and later slots move down.
		cnt[index]--;
		if (cnt[index] <= 0) removeItemSlot(index);
	}

	/** 把中立或敌方单位转入己方链表，并换用新精灵。 */
	public final void joinPlayerSide(int animId) {
		Actor target = null;
		// An enemy leaving its list lowers the enemy count in register 16.
		if (side == TYPE_ENEMY) {
			CommandInterpreter.registers[16]--;
			target = enemyHead;
		} else if (side == TYPE_FRIEND) {
			target = friendHead;
		}
		// A head unit is unlinked by moving the head; any other unit is found by walking to its
		// predecessor.
		if (target == this) {
			if (side == Actor.TYPE_ENEMY) {
				enemyHead = target.nextInList;
			} else if (side == Actor.TYPE_FRIEND) {
				friendHead = target.nextInList;
			}
		} else {
			while (target.nextInList != this) {
				target = target.nextInList;
			}
			target.nextInList = this.nextInList;
		}
		this.nextInList = null;
		// The unit is added at the end of the player list, so playerHead must not be null. Its
		// display list position is unchanged.
		Actor last = playerHead;
		while (last.nextInList != null) { last = last.nextInList; }
		last.nextInList = this;
		// Side is set after unlinking, since the tests above read the old side.
		this.side = Actor.TYPE_PLAYER;
		setAnimId(animId);
	}

	public final void setAnimId(int spriteId) {
		animId = (byte) spriteId;
		sprite.setSpriteId(spriteId);
	}

	/** 开始播放一个飞字/数值条动画。 */
	private static void startPopup(int actorIndex, int kind, int amount) {
		// Sets up the shared popup for one of the kinds described at popupLayout. Each kind uses
		// its four popupLayout values, and runPopupStep then advances it every frame.
		popupShown = true;
		popupKind = kind;
		popupActor = actorIndex;

		// The popup sprite is created once and reused for every kind.
		if (popupSprite == null) {
			popupSprite = GameResources.createSprite(popupLayout[kind * 4]);
		} else {
			popupSprite.setSpriteId(popupLayout[kind * 4]);
		}
		popupSprite.setSequence(popupLayout[kind * 4 + 1], 1);
		popupSprite.x = popupLayout[kind * 4 + 2];
		popupSprite.y = popupLayout[kind * 4 + 3];
		popupSprite.type = 0;
		// Kinds 0 and 1 animate an HP bar, and the bar pointer starts at the unit's current HP.
		if (popupKind < 2) {
			// kind 0 扣血，kind 1 回血；每帧变化 popupStep，剩余 popupRemaining。
			popupStep = amount / popupSprite.sequenceLength +
				(amount % popupSprite.sequenceLength != 0 ? 1 : 0);
			// The per-frame step is rounded up, e.g. amount 13 with sequenceLength 4 gives 4. Kind 0
			// (damage) makes the step negative and keeps the remaining amount positive.
			popupRemaining = -amount;
			// Kind 1 keeps the negative remaining amount from the line above.
			if (popupKind == 0) {
				popupRemaining = amount;
				popupStep = -popupStep;
			}
			// A zero amount switches to sequence 2.
			if (popupStep == 0) {
				popupSprite.setSequence(2, 1);
			}
			// The bar goes at the top (7) or bottom (184) depending on which half of the screen
			// the cursor is in. For a heal, the unit's own screen position decides instead.
			int barY = GameScreen.cursorY > GameScreen.screenHeight / 2 ? 7 : 184;
			if (popupKind == 1) {
				barY = GameScreen.units[popupActor].posY - GameScreen.viewY > GameScreen.screenHeight / 2 ? 7 : 184;
			}
			// The bar is 80 pixels for full HP. Example: hp 15 of 20 gives 60.
			int hpRatio = GameScreen.units[actorIndex].hp * 80 / GameScreen.units[actorIndex].maxHp;
			barY += 16;
			// A popup counts as a battle popup when either fighter stored in combatStats is in
			// STATE_BATTLING.
			Actor battleSourceActor = GameScreen.units[combatStats[0][6]];
			boolean sourceBattling = battleSourceActor != null && battleSourceActor.state == STATE_BATTLING;
			Actor battleTargetActor = GameScreen.units[combatStats[1][6]];
			boolean isBattlePopup = sourceBattling
				|| battleTargetActor != null && battleTargetActor.state == STATE_BATTLING;
			int barX;
			// In a battle scene, a player bar ends at 82 + 60 + 3 = 145 for the example above, and
			// an enemy bar at 238 - 60 - 3 = 175. The enemy bar is 24 pixels lower and type 1.
			if (GameScreen.showBattleScenes && isBattlePopup) {
				barY = 196;
				if (GameScreen.units[actorIndex].side == Actor.TYPE_ENEMY) {
					barY += 24;
					barX = 238 - hpRatio - 3;
					popupSprite.type = 1;
				} else {
					barX = 82 + hpRatio + 3;
				}
			} else if (GameScreen.units[actorIndex].side == Actor.TYPE_ENEMY && isBattlePopup) {
				barX = 314 - hpRatio - 3;
				popupSprite.type = 1;
			} else {
				barX = 6 + hpRatio + 3;
			}
			popupSprite.x = barX;
			popupSprite.y = barY + 12;
			return;
		}
		if (popupKind == 2) {
			// 经验条
			Actor unit = GameScreen.units[actorIndex];
			// The step is pendingExp divided by the sequence length, rounded up, so the bar fills
			// in about one play of the sequence.
			popupStep = unit.pendingExp / popupSprite.sequenceLength
				+ (unit.pendingExp % popupSprite.sequenceLength != 0 ? 1 : 0);
			// The exp pointer starts at 112 + experience*80/100; experience 50 gives 152, drawn
			// at 161.
			int expX = 112 + unit.experience * 80 / 100;
			popupSprite.x = expX + 9;
			popupSprite.y = 126;
			return;
		}
		if (popupKind == 3) {
			// Kind 3 shows the class screen, and runPopupStep then plays the gains one by one.
			GameScreen.showUnitClass(actorIndex);
			return;
		}
		// Kinds 4 to 9 are offset from their layout position by the unit's screen position.
		if (popupKind >= 4 && popupKind <= 9) {
			popupSprite.move(GameScreen.units[popupActor].posX - GameScreen.viewX,
				GameScreen.units[popupActor].posY - GameScreen.viewY);
		}
	}

	/** 每帧推进飞字动画，播完返回 true。 */
	private static boolean runPopupStep() {
		// Returns true on the frame the popup ends and clears popupShown; it returns false while
		// it is still running.
		boolean result = true;
		// Kinds 0 and 1 run until the sprite's sequence ends. HP moves while the popup still has
		// an amount left.
		if (popupKind < 2 && popupSprite != null) {
			if (popupSprite.visible) {
				Actor a;
				// HP outside 0 to maxHp stops the bar from moving, though the popup still waits
				// for the sequence to end.
				if (popupRemaining != 0 && (a = GameScreen.units[popupActor]).hp >= 0 && a.hp <= a.maxHp) {
					// Each frame moves HP by popupStep, while popupRemaining holds what remains
					// with the opposite sign. An overshoot on the last frame is taken back.
					// Example: damage 13 with sequenceLength 4 gives -4 for three frames and -1 on the
					// fourth.
					int step = popupStep;
					a.hp += popupStep;
					popupRemaining += popupStep;
					if (popupStep < 0 && popupRemaining < 0) {
						a.hp += -popupRemaining;
						step += -popupRemaining;
						popupRemaining = 0;
					}
					if (popupStep > 0 && popupRemaining > 0) {
						a.hp += -popupRemaining;
						step += -popupRemaining;
						popupRemaining = 0;
					}
					// HP is kept between 0 and maxHp, and the step is shortened by the same
					// amount, so the bar does not move past its ends.
					if (a.hp < 0) {
						step += 0 - a.hp;
						a.hp = 0;
					} else if (a.hp > a.maxHp) {
						step += a.maxHp - a.hp;
						a.hp = a.maxHp;
					}
					// The bar moves 80 pixels for maxHp. Example: step -4 with maxHp 20 moves -16.
					int delta = step * 80 / a.maxHp;
					Actor sourceActor = GameScreen.units[combatStats[0][6]];
					boolean sourceBattling = sourceActor != null && sourceActor.state == STATE_BATTLING;
					boolean battleTarget = sourceBattling || a != null && a.state == STATE_BATTLING;
					if (a.side == Actor.TYPE_ENEMY && battleTarget) {
						// 敌方 HP 条方向相反。
						delta = -delta;
					}
					// move shifts the pointer by the change since the last frame.
					popupSprite.move(delta, 0);
				}
			} else {
				// The popup ends when the sequence has finished.
				result = false;
			}
		} else if (popupKind == 2) {
			if (popupSprite.visible) {
				// Experience moves popupStep per frame and pendingExp falls by the same amount.
				Actor a = GameScreen.units[popupActor];
				if (a.pendingExp > 0) {
					int expStep = popupStep;
					a.pendingExp -= popupStep;
					a.experience += popupStep;
					// 经验满 100 时指针回到起点。
					if (a.experience >= 100 && a.experience < 100 + popupStep) {
						// When experience crosses 100 on this frame, the pointer moves back by
						// 100 exp (80 pixels) to wrap the bar. applyPendingGrowth later removes
						// the 100 from experience.
						expStep -= 100;
					}
					// An overshoot on the last frame is taken back out of experience and the step.
					if (a.pendingExp < 0) {
						a.experience += a.pendingExp;
						expStep += a.pendingExp;
						a.pendingExp = 0;
					}
					// The bar is 80 pixels for 100 exp. Example: a step of 10 moves 8 pixels.
					int delta = expStep * 80 / 100;
					popupSprite.move(delta, 0);
				}
			} else {
				result = false;
			}
		} else if (popupKind == 3) {
			if (!popupSprite.visible) {
				// 逐项显示尚未应用的升级增量。
				int i = 0;
				// When the sprite has finished, the next nonzero gain is played again at its row;
				// when none are left, the popup ends.
				while (i < pendingGains.length) {
					if (pendingGains[i] == 0) {
						i++;
						continue;
					}
					popupSprite.setSequence(popupSprite.currentSequence, 1);
					int x, y;
					// Level sits at (89, 22), maxHp at (98, 154) and the stats at (144, 24 + i *
					// 20), e.g. speed (i = 3) at y 84. The move adds the panel offset (72, 16)
					// used by drawPopup.
					if (i == 0) {
						x = 89;
						y = 22;
					} else if (i == 7) {
						x = 98;
						y = 154;
					} else {
						x = 144;
						y = 24 + i * 20;
					}
					popupSprite.x = x;
					popupSprite.y = y;
					// The offset matches the panel origin that drawPopup draws at.
					popupSprite.move(72, 16);
					break;
				}
				// i reaches the array length only when every gain has been applied, and then the
				// popup ends.
				if (i == pendingGains.length) {
					result = false;
				}
			} else if (popupSprite.sequenceTick == 1) {
				// On tick 1 the earliest nonzero gain (level first, maxHp last) is added to
				// the unit and cleared.
				Actor target = GameScreen.units[popupActor];
				// Each gain is added to the unit on tick 1 of its sequence, in slot order, so the
				// shown value changes while its animation plays.
				if (pendingGains[0] != 0) {
					target.level += pendingGains[0];
					pendingGains[0] = 0;
				} else if (pendingGains[1] != 0) {
					target.strength += pendingGains[1];
					pendingGains[1] = 0;
				} else if (pendingGains[2] != 0) {
					target.dexterity += pendingGains[2];
					pendingGains[2] = 0;
				} else if (pendingGains[3] != 0) {
					target.speed += pendingGains[3];
					pendingGains[3] = 0;
				} else if (pendingGains[4] != 0) {
					target.luck += pendingGains[4];
					pendingGains[4] = 0;
				} else if (pendingGains[5] != 0) {
					target.defence += pendingGains[5];
					pendingGains[5] = 0;
				} else if (pendingGains[6] != 0) {
					target.resistance += pendingGains[6];
					pendingGains[6] = 0;
				} else if (pendingGains[7] != 0) {
					target.maxHp += pendingGains[7];
					pendingGains[7] = 0;
				}
			}
		} else if (popupKind == 4) {
			// Kinds 4 to 9 are plain animations and end when their sequence ends.
			result = popupSprite.visible;
		} else if (popupKind == 5) {
			result = popupSprite.visible;
		} else if (popupKind == 6) {
			result = popupSprite.visible;
		} else if (popupKind == 7) {
			result = popupSprite.visible;
		} else if (popupKind == 8) {
			result = popupSprite.visible;
		} else if (popupKind == 9) {
			result = popupSprite.visible;
		}
		// Sprite animation advances here, so the caller must call this once per frame.
		if (popupSprite != null) popupSprite.update();
		// On the finishing frame the popup is hidden and true is returned, once.
		if (!result) {
			popupShown = false;
			return true;
		}
		return false;
	}

	/** 绘制当前飞字及其背景面板。 */
	public static void drawPopup(Graphics g) {
		if (!popupShown) { return; }
		// Kinds 2 and 3 draw their panel first, so the moving sprite is drawn on top of it.
		if (popupKind != 0 && popupKind != 1) {
			if (popupKind == 2) {
				GameScreen.drawExpBar(g, 112, 114, GameScreen.units[popupActor]);
			} else if (popupKind == 3) {
				GameScreen.drawButtonImage(g, GameResources.nodes[76], 72, 16);
				GameScreen.drawUnitDetail(g, GameScreen.units[popupActor], 72, 16);
			}
		}
		// popupShown is only set by startPopup, which also creates popupSprite, so the sprite
		// exists here.
		popupSprite.draw(g);
	}

	public final String toString() {
		// side indexes this array, so it must be 0, 1 or 2.
		String[] types = {"Player", "Friend", "Enemy"};
		return new StringBuffer().append("Actor Id: ").append(id).
			append(" ").append(types[side]).
			append(" (").append(posX).append(", ").append(posY).
			append(") HP:").append(hp).append("/").append(maxHp).toString();
	}

	/**
	 * 绘制战斗 HUD：道具用尽提示、战斗画面的 HP 条，或地图上的双方信息栏。
	 */
	public static void drawBattleHud(Graphics g) {
		if (!battleActive) return;
		// pi and ei are swapped when needed so pi is the non-enemy fighter, drawn on the left.
		int pi = combatStats[0][6];
		int ei = combatStats[1][6];
		// The attacker's side decides the swap, matching the left and right layout in
		// setupBattleScene.
		if (GameScreen.units[pi].side == Actor.TYPE_ENEMY) {
			pi = combatStats[1][6];
			ei = combatStats[0][6];
		}
		// While itemTimer counts, only the broken-item notice for the left fighter is drawn.
		if (GameScreen.units[pi].itemUses == 0 && itemTimer > 0) {
			SceneNode[] nodes = GameResources.nodes;
			g.setColor(0xF1B361);
			GameScreen.drawButtonImage(g, nodes[57], 160, 120);
			int drawX = 160 + nodes[58].posX;
			int drawY = 120 + nodes[58].posY;
			// The item name is the text at index column 1 of the equipped item, followed by text
			// 68 from group 0.
			short[] item = itemTable[GameScreen.units[pi].equippedItem];
			short name = item[1];
			g.drawString(new StringBuffer().append(GameResources.getText(3, name))
				.append(GameResources.getText(0, 68)).toString(),
				drawX + 25, drawY - 10, 0);
			return;
		}
		// The battle scene draws a black screen while node 66 is visible, then the frame (node
		// 65), and the HP bars once hpBarsShown is set.
		if (GameScreen.showBattleScenes) {
			SceneNode[] nodes = GameResources.nodes;
			if (nodes[66].visible) {
				g.setColor(0x000000);
				g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			}
			GameScreen.drawButtonImage(g, nodes[65], 0, 0);
			// The bars are drawn from live HP, so they follow the popups that change it.
			if (hpBarsShown) {
				GameScreen.drawStatBar(g, 82, 196, GameScreen.units[pi].hp, GameScreen.units[pi].maxHp, false);
				GameScreen.drawStatBar(g, 238, 218, GameScreen.units[ei].hp, GameScreen.units[ei].maxHp, true);
			}
		} else {
			// On the map, the two summary panels sit at the top or bottom edge, on the opposite
			// half from the cursor, as the HP popups do.
			int statTop = GameScreen.cursorY > GameScreen.screenHeight / 2 ? 7 : 184;
			GameScreen.drawUnitSummary(g, GameScreen.units[pi], 6, statTop, false);
			GameScreen.drawUnitSummary(g, GameScreen.units[ei], 314, statTop, true);
		}
	}
}
