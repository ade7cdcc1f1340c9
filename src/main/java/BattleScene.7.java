// Battle map state: unit selection, the action menu and the move/attack range grids.
public final class BattleScene {
	public static int cameraX;
	public static int cameraY;
	public static int cursorX;
	public static int cursorY;
	public int mapIndex;
	public GridMetrics tileMap;
	public static EffectPool effectPool = new EffectPool();
	public Animator[] stageScripts;
	public Block[] mapEvents;
	public static int winTextTable=0;
	public static boolean stageWon = false;
	public static int cursorIndex;
	public int focusedUnitIndex=-1;
	public int scrollOffset;
	public static boolean dialogVisible;
	public int helpTitleId=0;
	public int helpTitleLength=0;
	public int menuSelection=0;
	private int menuTop=0;
	public int state=0;

	private boolean inMenu=false;
	private int[] menuFlags=new int[10];

	// entries of four ints: type, x, y, map event index
	public static int[] commands=new int[40];
	public static int commandCount = 0;
	public static int commandOffset=0;
	public static byte[] shopItemsA;
	public static byte[] shopItemsB;
	public static byte[] shopItemsC =
		{0,1,6,12,16,22,32,
		33,34,35,26,27,28,29,30,31};
	public static byte[] shopItems;
	public static boolean buying=true;
	private static int shopKind=0;
	public static int menuMode=0;
	public static int shopMessage=0;

	public int turnChangeStep = 0;
	private int[] listSlots = new int[5];
	private int listSlotCount = 0;
	private byte[] actionIds = new byte[2];
	private int actionCount=0;
	public int choice = 0;
	public byte[][] attackMap = null;
	public byte[][] grid = null;
	private byte[][] rangeGrid=null;
	private int gridOrigin = 0;
	private int
	anchorX = 0,
	anchorY = 0;
	private boolean canAttack = false,
	canUse = false;
	public byte[] moveLimits = new byte[4]; // move, attack range bits, fly range bits, range bonus
	public byte rangeRadius = 0;
	public int[] moveDirs = null;
	public int pathLength = 0;
	private boolean routeBlocked = false;
	public Unit selectedUnit = null;
	private boolean isTargetLocked=false;
	public static Unit[] units;

	public static int characterCount;
	private static int[] relations;
	public static boolean backdropNoText;
	public static int scrollTop;
	public static int scrollHeight;
	public static int scrollY;
	public static int scrollFirstLine;
	public static int scrollTextHeight;

	/**
	 * Collects indexes of matching inTable entries into listSlots until five slots are
	 * filled. It moves down the table when direction is false and up when true, and stops at a -1
	 * entry or either end of the table. With rangeMin 0 every entry before the -1 matches; with 1
	 * only entries whose targetStats type equals level match.
	 */
	private void scanEntries(byte[] inTable,int index,
		boolean direction,int rangeMin,int level)
	{
		int count = this.listSlotCount;
		// An out-of-range start is clamped to the nearest end. An empty table leaves index at -1,
		// so nothing is collected.
		if (index<0)
		{
			index=0;
		}
		if(index>=inTable.length)
		{
			index = inTable.length-1;
		}
		boolean found=false;

		while(count < 0x5)
		{
			found=false;
			while(!found &&
					index<inTable.length&&index>=0
					&& inTable[index]!=(byte)-1)
			{
				if(rangeMin==0)
				{
					found=inTable[index]!=-1;
				}
				else
					if(rangeMin==1)
					{
						found=Unit.targetStats[inTable[index]][0] == level;
					}

				if(!found)
				{
					if(!direction)
					{
						--index;
					}
					else
					{
						++index;
					}
				}
			}

			if(!found)
			{
				break;
			}

			listSlots[count]=index;
			count++;

			if(!direction)
			{
				--index;
			}
			else
			{
				++index;
			}
		}

		// slots were collected backwards, so restore ascending order
		if(direction==false)
		{
			for(int p=0; p<count/2; p++)
			{
				int slot=listSlots[p];
				listSlots[p]=listSlots[count-1-p];
				listSlots[count-1-p]=slot;
			}
		}

		this.listSlotCount+=count;
	}

	private void openShop()
	{
		menuMode=0; buying=true;

		actionCount=2;
		actionIds[0]=15;
		actionIds[1]=16;
		updateEquipButtons(actionIds, actionCount);
		choice=0;
		updateItemButtons(actionIds,actionCount,false);
		BattleScene.shopMessage=0;
		BattleScene.dialogVisible=false;
		clearScript();

		// Only selections 4, 5 and 0 set a shop kind and item table; any other value keeps the
		// ones from the last shop opened.
		if (menuSelection==4) {
			shopKind=0;
			shopItems=shopItemsA;
		}
		else if (menuSelection==5) {
			shopKind=1;
			shopItems=shopItemsB;
		}
		else if (menuSelection==0)
		{
			shopKind=2;
			shopItems=shopItemsC;
		}
		backdropNoText=false;

		setMenuState(13);
	}

	private void advanceTurn()
	{
		selectedUnit.deselect();
		updateMoveTarget();
	}

	public final void updateMoveTarget()
	{
		if(selectedUnit!=null&&selectedUnit.
		kind==0)
		{
			// start keeps the starting unit even after selectedUnit is cleared below, so the walk
			// still stops there.
			Unit start=selectedUnit;
			Unit node=
				selectedUnit.next!=null?
				selectedUnit.next:Unit.sentinel;

			if(isTargetLocked)
			{
				if(selectedUnit!=null)
				selectedUnit = null;
				inMenu=false;
				isTargetLocked=false;
				setMenuState(0);
			}

			// walk the unit ring for the next unit that can still act
			while(node!=start)
			{
				// Units with status 2 or 5 are skipped. The walk starts after the selected unit,
				// so that unit itself is never chosen.
				if(node.status!=2
				&& node.status != 5
					)
				{
					centerView(node.posX, node.posY);
					focusedUnitIndex=node.index;
					scrollOffset=-80;
					break;
				}
				// A null next wraps to Unit.sentinel, closing the ring.
				if((node=node.next)==null)
				{
					node=Unit.sentinel;
				}
			}

			// Getting back to the start means no unit can still act.
			if(node==start)
			{
				beginTurnTransition();
			}
			else
			{
				ShuiHuCanvas.unlockInput(true);
			}
		}
	}

	private void reselectMove()
	{
		chooseBestMove();
	}

	private void selectTile()
	{
		// The cursor is relative to the screen, so the camera offset is added to get map
		// coordinates. Without a tileMap the lookup uses a zero cell size.
		Unit u = Unit.findUnitAt(cameraX + cursorX, cameraY + cursorY, tileMap!=null?tileMap.cellWidth:0, tileMap!=null?tileMap.cellHeight:0);

		if (u != null)
		{
			selectedUnit = u;
			if (u.kind == 0)
			{
				// An own unit with status 2 is handled like an empty tile unless the level is won.
				if(u.status==2 && !stageWon)
				{
					selectedUnit = null; isTargetLocked=false; inMenu=true; hideActionMenu();
					setMenuState(21);
				}else{
					u.select();
					isTargetLocked=true;
					setMenuState(1);
				}
			}
			else
			{
				isTargetLocked=false;
				setMenuState(4);
			}

			if (state != 21)
			{
				computeMoveRange(u);

				anchorX = u.posX;
				anchorY = u.posY;
				canAttack = moveLimits[1] != 0;
				// The vertical flip applies only when the unit has no attack range bits.
				canUse = !canAttack && moveLimits[2] != 0;
				// moveDirs needs one entry per step up to the move value, e.g. move 4 needs 5
				// entries. A larger array is reused.
				if (moveDirs == null || moveDirs.length < moveLimits[0] + 1)
				{
					moveDirs = new int[moveLimits[0] + 1];
				}
				this.pathLength = 0;
				this.routeBlocked = false;
			}
		}
		else
		{
			inMenu=true;
			hideActionMenu();
			setMenuState(21);
		}
	}

	private void hideActionMenu()
	{
		menuFlags[0]=10;
		menuFlags[1]=11;
		menuFlags[2]=12;
		menuFlags[3]=13;
		menuFlags[4]=-1;
		menuFlags[5]=-1;
		menuFlags[6]=-1;
		menuFlags[7]=-1;
		menuFlags[8]=-1;
		menuFlags[9]=-1;
		menuSelection=0;

		Resources.menuItems[90].setVisible(true);
		Resources.menuItems[91].setPosition(0, menuSelection * 24);
	}
	public final void showActionMenu()
	{
		menuFlags[0]=10;
		menuFlags[1]=11;
		menuFlags[2]=12;
		menuFlags[3]=13;
		menuFlags[4]=14;
		menuFlags[5]=15;
		menuFlags[6]=16;
		menuFlags[7]=-1;
		menuFlags[8]=-1;
		menuFlags[9]=-1;
		menuSelection=0;

		Resources.menuItems[0].setVisible(true);
		Resources.menuItems[1].setPosition(0, menuSelection * 24);
	}

	// works out which actions the selected unit may take and lays out the menu entries
	private void buildActionMenu(boolean computeRange)
	{
		MenuItem[] list = Resources.menuItems;
		int line = 0;

		for (int i = 0; i < menuFlags.length; i++)
		{
			menuFlags[i] = -1;
		}

		if (computeRange)
		{
			computeMoveRange(selectedUnit);
		}

		// rangeRadius is the ring count set by computeMoveRange. It is forced to at least 1 so rows
		// has room for ring 0.
		int range = this.rangeRadius;
		int attackBits = moveLimits[1];
		int flyBits = moveLimits[2];
		int ring = 0;

		if(range==0)
		{
			range=1;
		}

		byte[] rows=new byte[range];

		// per ring: bit 2 = attack range, bit 4 = fly range
		for (; attackBits != 0 || flyBits != 0; attackBits >>>= 1, flyBits >>>= 1)
		{
			if((attackBits&1)!=0)
			{
				rows[ring]|=0x02;
			}
			if((flyBits&1)!=0)
			{
				rows[ring]|=0x04;
			}

			ring++;
		}
		rangeGrid=new byte[range*2+1][range*2+1];
		byte[][] targetGrid=new byte[range*2+1][range*2+1];

		markRing(rangeGrid, range, range,
			range
			, rows);
		boolean canHeal = Unit.typeStats[selectedUnit.typeId][17] == 1;
		boolean hasWeapon = selectedUnit.targetId != -1;
		boolean symArmory = Unit.typeStats[selectedUnit.typeId][17] == 2;

		if (this.markTargets(selectedUnit, targetGrid, range,
			0, -1) != 0)
		{
			scan:
			for (int i = 0; i < range*2+1; i++)
			{
				for (int k = 0; k < range*2+1; k++)
				{
					if (targetGrid[i][k] < 0)
					{
						// rangeGrid keeps flags negated, so each value is negated before masking.
						if (hasWeapon && (-rangeGrid[i][k] & 2) != 0)
						{
							menuFlags[6] = 3;
						}
					}
					else if (canHeal
						&& targetGrid[i][k] > 0
						&& (-rangeGrid[i][k]&4)!=0)
					{
						int dist = Math.abs(range - i) + Math.abs(range - k);
						// Unit codes are kind code * 49 + slot, so the remainder gives the slot,
						// e.g. 52 gives slot 3. Adding 49 first maps codes from -48 to -1 onto
						// slots as well.
						int unitIndex=(targetGrid[i][k]+7*7)%(7*7);
						// Only a distance of 1 passes this bit test, so the unit must be adjacent
						// and below full hp.
						if ((2 & 1 << dist) != 0
							&&(units[unitIndex]).hp < units[unitIndex].maxHp)
						{
							menuFlags[1] = 1;
						}
					}

					// Stop once both entries are set, since nothing else in this scan changes the
					// menu.
					if(menuFlags[6] != -1 && menuFlags[1] != -1)
					{
						break scan;
					}
				}
			}
		}

		// commandCount is the number of four-int entries in commands, so it can be at most ten.
		// commandOffset records the matching entry's offset (i*4), and a later match overwrites an
		// earlier one.
		for (int i = 0; i < commandCount; i++)
		{
			int offset=i*4;
			int blockIndex=commands[offset+3];
			if (commands[offset] > 0 && commands[offset] < 5
				&& Chooser.overlaps(selectedUnit.posX, selectedUnit.posY,
					tileMap.cellWidth - 1, tileMap.cellHeight - 1,
					commands[offset+1], commands[offset+2], 2, 2))
			{
				switch (commands[offset])
				{
					case 1:
						// Map event index 0 is never accepted.
						if(blockIndex >= 1&&
							blockIndex < mapEvents.length&& mapEvents[blockIndex].active)
						{
							commandOffset=offset;
							menuFlags[3]=3;
						}
						break;
					case 2:
						if(symArmory && blockIndex >= 1&&
						blockIndex <mapEvents.length&&mapEvents[blockIndex].active)
						{
							commandOffset=offset;
							menuFlags[2]=2;
						}
						break;
					case 3:
						menuFlags[4] = 4;
						break;
					case 4:
						menuFlags[5] = 5;
						break;
					default:
						break;
				}
			}
			else if(commands[offset]==5)
			{
				int unitSlot=commands[offset+1];
				// targetGrid cells are bytes widened with their sign, so only codes up to 127 can
				// ever match.
				int targetCode=relations[units[unitSlot].kind]*49+unitSlot;
				// the target must stand on one of the four adjacent cells
				if(((targetGrid[range-1][range]==targetCode
				|| targetGrid[range+1][range]==targetCode
				|| targetGrid[range][range-1]==targetCode
				||targetGrid[range][range+1]==targetCode)
				) && blockIndex >= 1 && blockIndex <mapEvents.length&&mapEvents[blockIndex].active)
				{
					commandOffset=offset;
					menuFlags[0] = 0;
				}
			}
		}
		short classFlags = Unit.classStats[selectedUnit.classId][13];

		// Bits 0 to 10 of the class flags each name a skill; one owned skill is enough.
		for (int i = 0; i < 11; i++)
		{
			if ((classFlags & (1 << i)) != 0 && Unit.hasSkill(i))
			{
				menuFlags[7] = 8;
				break;
			}
		}
		if (selectedUnit.hp < selectedUnit.maxHp && Unit.countUnits(1, 8) > 0)
		{
			menuFlags[8] = 5;
		}
		// Entry 9 is always set, so at least one line shows and menuSelection points at a visible
		// item.
		menuFlags[9] = 7;

		line = 0;
		for (int i = 0; i < menuFlags.length; i++)
		{
			if (menuFlags[i] != -1)
			{
				if (line == 0)
				{
					menuSelection = i;
				}
				list[4 + i].setVisible(true);
				list[4 + i].setPosition(0, line * 24);
				line++;
			}
			else
			{
				list[4 + i].setVisible(false);
			}
		}
		list[3].setPosition(0, list[4 + menuSelection].posY);
		menuTop = line * 24;
		// Centres the menu in 220 pixels, e.g. 3 lines take 72 pixels, giving (220 - 72) / 2 = 74.
		menuTop = (220 - menuTop) / 2;
	}

	/**
	 * Fills the four moveLimits fields. Every value is cast to byte, so values over 127 wrap. The
	 * attack bits and range bonus are non-zero only when the target type is 5 or less and
	 * canAttack allows it. A type flag of 1 sets bit 1, one ring of fly range.
	 */
	private static void fillMoveLimits(byte[] limits, Unit u)
	{
		short maxAtk = Unit.typeStats[u.typeId][16];
		short atkBonus = 0;
		int rangeBonus = 0;
		int flyBits = 0;
		int attackKind = -1;

		if (u.targetId != -1)
		{
			short targetType;
			if((targetType=Unit.targetStats[u.targetId][0])<=5)
			{
				if (u.canAttack(u.targetId))
				{
					attackKind = 0;
				}
			}
			else if(targetType<=6)
			{
				attackKind = 1;
			}
			else
			{
				attackKind = 2;
			}
			short targetBonus = Unit.targetStats[u.targetId][11];

			if (attackKind == 0)
			{
				atkBonus = targetBonus;
				rangeBonus = Unit.rangeTable[targetType];
			}
		}

		if (Unit.typeStats[u.typeId][17] == 1)
		{
			flyBits = 2;
		}

		limits[0] = (byte) maxAtk;
		limits[1] = (byte) atkBonus;
		limits[2] = (byte) flyBits;
		limits[3] = (byte) rangeBonus;
	}

	/**
	 * Out-of-bounds reads return -1, the same value as an off-map cell, so the edges never count
	 * as reachable.
	 */
	private static byte getCell(byte[][] matrix, int row, int column)
	{
		if (row >= 0 && column >= 0 && row < matrix.length
			&& column < matrix[row].length)
		{
			return matrix[row][column];
		}
		else
		{
			return -1;
		}
	}

	private static void setCell(byte[][] matrix, int row,
		int column, byte value)
	{
		if (row >= 0 && column >= 0 && row < matrix.length
			&& column < matrix[row].length)
		{
			matrix[row][column] = value;
		}
	}

	// ORs flag bits into a non-positive cell; values -8 and -16 count as empty, -1 is left alone
	private static void markCell(byte[][] matrix, int row,
		int column, byte value)
	{
		byte cellValue;
		if (row >= 0 && column >= 0 && row < matrix.length
			&& column < matrix[row].length && (cellValue = matrix[row][column]) <= 0)
		{
			cellValue = (byte) -cellValue;
			if (cellValue == 8 || cellValue == 16)
			{
				cellValue = 0;
			}
			if (cellValue != 1)
			{
				// The result is stored negated, so the cell stays non-positive and is never read
				// as a step count; e.g. -2 with value 4 becomes -6.
				cellValue = (byte) (cellValue | value);
				matrix[row][column] = (byte) -cellValue;
			}
		}
	}

	// true if any reachable cell lies exactly ring steps away
	private boolean isWithinRange(byte[][] matrix, int range, int row, int column, int ring)
	{
		int connected = 0;
		int myRow = range + row;
		int myColumn = range + column;
		for (int i = 0; i <= ring; i++)
		{
			int neighborColumn = ring - i;
			if (getCell(
				matrix, myRow - i, myColumn - neighborColumn) > connected
				|| getCell(
					matrix, myRow - i, myColumn + neighborColumn) > connected
				|| getCell(
					matrix, myRow + i, myColumn + neighborColumn) > connected
				|| getCell(
					matrix, myRow + i, myColumn - neighborColumn) > connected)
			{
				return true;
			}
		}
		return false;
	}

	// marks one cell as reachable (positive step count), attackable/usable (negative flags) or
	// blocked
	private boolean expandReach(byte[][] matrix, int range, int row, int column,
		int originRow, int originColumn, byte[] limits, byte[][] targetGrid)
	{
		// -8 marks a cell already queued. It is cleared so it is not read as flags.
		if ((matrix[range + row][range + column]) == -8)
		{
			(matrix[range + row][range + column]) = 0;
		}

		// Cells off the map become -1, which markCell never changes.
		if (originRow + row >= 0 && originColumn + column >= 0
			&& originRow + row < tileMap.rows
			&& originColumn + column < tileMap.cols)
		{
			int ring = Math.abs(row) + Math.abs(column);

			boolean tileOpen = getTileValue(originRow + row, originColumn + column) != 1;
			boolean isUnit = targetGrid[range + row][range + column] < 0;

			if (ring <= limits[0] && tileOpen && !isUnit)
			{
				int leftValue = getCell(
					matrix, range + row, range + column - 1);
				int rightValue = getCell(
					matrix, range + row, range + column + 1);
				int upValue = getCell(
					matrix, range + row - 1, range + column);
				int downValue = getCell(
					matrix, range + row + 1, range + column);

				// smallest step count among the reachable neighbours
				int mini = 255;
				if (leftValue > 0)
				{
					mini = mini < leftValue ? mini : leftValue;
				}
				if (rightValue > 0)
				{
					mini = mini < rightValue ? mini : rightValue;
				}
				if (upValue > 0)
				{
					mini = mini < upValue ? mini : upValue;
				}
				if (downValue > 0)
				{
					mini = mini < downValue ? mini : downValue;
				}

				int cost = mini + 1;

				// The centre holds 1, so a step count is one more than the path length. Requiring
				// mini below the move value caps step counts at limits[0], e.g. move 3 reaches
				// two steps out.
				if (mini > 0 && mini < limits[0])
				{
					matrix[range + row][range + column] = (byte) cost;
					return true;
				}
			}

			int mask = limits[1] | limits[2];
			int attackBits = limits[1];
			int flyBits = limits[2];
			int length = 0;
			// Shifting before testing skips bit 0, so bit n of the masks stands for ring n.
			while (mask != 0)
			{
				length++;
				mask >>>= 1;
				attackBits >>>= 1;
				flyBits >>>= 1;
				if ((mask & 1) != 0 && isWithinRange(
					matrix, range, row, column, length))
				{
					int flags= -(matrix[range + row][range + column]);

					if ((attackBits & 1) != 0)
					{
						flags |= 0x2;
					}
					if ((flyBits & 1) != 0)
					{
						flags |= 0x4;
					}
					matrix[range + row][range + column] = (byte) -flags;
					return true;
				}
			}
			new StringBuffer().append(
				"cannot reach, attack or use cane ").append(
				range).append(" ").append(row).append(" ").append(column).toString();
			// -16 marks a cell that is neither reachable nor in any ring.
			matrix[range + row][range + column] = (byte) -16;
			return false;
		}

		matrix[range + row][range + column] = -1;
		return true;
	}

	// flood-fills the move grid around the unit, then marks its attack rings
	public final void computeMoveRange(Unit u)
	{
		fillMoveLimits(moveLimits, u);
		int ringCount = 0;

		int bonusBits = moveLimits[3];
		int flyBits = moveLimits[2];
		while (bonusBits != 0 || flyBits != 0)
		{
			ringCount++;
			bonusBits >>>= 1;
			flyBits >>>= 1;
		}
		rangeRadius = (byte) ringCount;

		// The grid covers the move plus the rings on each side, e.g. move 3 and 2 rings give size
		// 5 and an 11x11 grid with the unit at [5][5].
		int size=(moveLimits[0] + ringCount);
		int gridSize=2*size+1;
		grid = new byte[gridSize][gridSize];
		attackMap = new byte[ringCount*2+1][ringCount*2+1];
		gridOrigin = size;

		// y holds the tile column and x the tile row, matching the originRow and originColumn
		// arguments of expandReach.
		int y = u.posX / tileMap.cellWidth;
		int x = u.posY / tileMap.cellHeight;
		byte[] rows = new byte[ringCount];
		int attackBits = moveLimits[1];
		int flyRingBits = moveLimits[2];
		int ring = 0;
		for (; attackBits != 0 || flyRingBits != 0; attackBits >>>= 1, flyRingBits >>>= 1)
		{
			if((attackBits&1)!=0)
			{
				rows[ring]|=0x02;
			}
			if((flyRingBits&1)!=0)
			{
				rows[ring]|=0x04;
			}

			ring++;
		}

		fillDistances(ringCount, rows, ringCount);

		byte[][] targetGrid=new byte[gridSize][gridSize];
		markTargets(u, targetGrid, size,
			1
			, -1);

		// The centre is set after markTargets so the unit's own cell counts as step 1.
		grid[size][size] = 1;

		// queue holds row/column pairs; seed it with the four neighbours of the centre
		Chooser.reset((size * size) * 8);
		Chooser.push(size - 1);
		Chooser.push(size + 0);
		Chooser.push(size + 0);
		Chooser.push(size - 1);

		Chooser.push(size + 1);
		Chooser.push(size + 0);

		Chooser.push(size + 0);
		Chooser.push(size + 1);

		byte cell;
		// Only reachable cells enqueue neighbours, and only neighbours still at 0. Marking them -8
		// keeps any cell from being queued twice.
		while (Chooser.size() != 0)
		{
			int row = Chooser.pop();
			int column = Chooser.pop();
			expandReach(grid, size, row - size, column - size, x, y, moveLimits, targetGrid);
			{
				if ((cell = getCell(
					grid, row, column)) > 0)
				{
					if (getCell(
						grid, row - 1, column) == 0)
					{
						Chooser.push(row - 1);
						Chooser.push(column);
						setCell(
							grid, row - 1, column, (byte) -8);
					}
					if (getCell(
						grid, row, column - 1) == 0)
					{
						Chooser.push(row);
						Chooser.push(column - 1);
						setCell(
							grid, row, column - 1, (byte) -8);
					}
					if (getCell(
						grid, row + 1, column) == 0)
					{
						Chooser.push(row + 1);
						Chooser.push(column);
						setCell(
							grid, row + 1, column, (byte) -8);
					}
					if (getCell(
						grid, row, column + 1) == 0)
					{
						Chooser.push(row);
						Chooser.push(column + 1);
						setCell(
							grid, row, column + 1, (byte) -8);
					}
				}
			}
		}
		// Attack rings are added around every reachable cell. markCell leaves positive cells as
		// they are.
		for(int j=0; j<gridSize; j++)
		{
			for(int i=0; i<gridSize; i++)
			{
				if (grid[j][i] > 0)
				{
					markRing(grid, j, i, ringCount, rows);
				}
			}
		}
		Chooser.close();
	}

	private void fillDistances(int radius, byte[] rowBits, int ringCount)
	{
		for (int j = 0; j < attackMap.length; j++)
		{
			for (int i = 0; i < attackMap[j].length; i++)
			{
				int dist = Math.abs(radius - j) + Math.abs(radius - i);
				if (dist < ringCount)
				{
					attackMap[j][i] = (byte) -rowBits[dist];
				}
				else
				{
					attackMap[j][i] = 0;
				}
			}
		}
	}

	// applies each ring's flag bits to the diamond of that radius around (row, column)
	private void markRing(byte[][] matrix, int row, int column, int ringCount, byte[] rowBits)
	{
		byte flags;
		int leftColumn=0;
		int rightColumn=0;
		int cellRow=0;

		for (int j = 1; j < ringCount; j++)
		{
			if ((flags = rowBits[j]) != 0)
			{
				for (int k = 0; k <= j; k++)
				{
					int lx = j - k;
					cellRow=row-k;leftColumn=column-lx;
					markCell(matrix, cellRow, leftColumn, flags);
					rightColumn=column+lx;
					markCell(matrix, cellRow, rightColumn, flags);
					cellRow=row+k;
					markCell(matrix, cellRow, rightColumn, flags);
					leftColumn=column-lx;
					markCell(matrix, cellRow, leftColumn, flags);
				}
			}
		}
	}

	private int getTileValue(int row,int column)
	{
		// With mapIndex -1 every tile reads 0, so no tile blocks movement.
		return mapIndex!=-1 ? tileMap.tileAt(row, column) : 0;
	}

	public static void addUnit(Unit unit)
	{
		// characterCount is the next free slot and grows by one per call.
		units[characterCount++]=unit;
	}

}
