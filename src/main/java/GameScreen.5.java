public final class GameScreen
{
	public static int scrollX;
	public static int scrollY;
	public static int viewWidth = 240;
	public static int cursorX;
	public static int cursorY;
	public static byte stage;
	public TileMap tileMap;
	public static boolean soundEnabled = true;
	public static boolean musicEnabled = false;
	public Figure[] figures;
	public MenuEntry[] menuItems;
	public MapEvent[] events;
	public static int chapter = 1;
	public static int turnCount = 0;
	public static int playerSide = 1;

	// level select
	public static boolean[] solved;
	public static boolean[] cleared;
	public static byte[] levelOrder;
	public static byte levelCount;
	public static byte moveDelay;
	public static int count;
	public static Animation[] buttons;

	// level select state
	public static boolean needsRedraw = false;
	public static boolean animating = false;
	public static byte heldId = 0;

	public int selectedLevel = -1;
	public static boolean confirmPending;
	public static boolean dialogOpen;

	// positions
	public int panelX = 0;
	public int height = 75;
	public int panelY = 0;
	public int maxScroll = 0;

	public int mode = 0;
	private boolean inMenuMode = false;
	private int[] slots = new int[10];
	public static int[] routeMap = new int[40];
	public static int routeCount = 0;
	public static int pageIndex = 0;
	public static int pageTotal = 0;
	public static byte[] entries;
	public static int pageStart;
	public static int pageOffset;
	public static boolean compactView = true;
	private static int mode2 = 0;
	public static int state = 0;
	public static int textCode = 0;
	public int cursorIndex = 0;
	public boolean confirmingQuit = false;
	public static Animation dialog = null;
	/**
	 * Indexed by direction code 1 to 4, this swaps 1 with 2 and 3 with 4, giving the opposite
	 * direction. Index 0 stays 0.
	 */
	public static final int[] directionMirror = { 0, 2, 1, 4, 3 };

	private int[] listItems = new int[5];
	private int listCount = 0;
	public static int listIndex = 0;
	public int minRow = 0;
	public int listLimit = 0;
	private boolean locked = false;

	private byte[] answerKeys = new byte[2];
	private int confirmCount = 0;

	public int answerIndex = 0;
	private final int[] moveOrder = { 1, 3, 2, 4 };
	/**
	 * These are row and column pairs, one pair per scan direction. moveOrder gives the direction
	 * code for each pair in the same order.
	 */
	private final int[] directionDeltas = { -1, 0, 0, -1, 1, 0, 0, 1 };
	public boolean pauseFlag = false;

	// pathing
	public byte[][] pathGrid = (byte[][]) null;
	private byte[] routeOrder = null;
	private int routePos = 0;
	private int dragStartX = 0;
	private int dragStartY = 0;

	private boolean canAttack = false;
	private boolean canUse = false;

	public byte[] maxTurns = new byte[4];
	public int[] moveHistory = null;
	public int historyDepth = 0;
	private boolean blocked = false;

	// selection
	public Unit current = null;
	private boolean requestActive = false;
	public static Unit[] units;
	public static String[] labels;

	// recruit selection
	public static int pendingX;
	private static int pendingDelay;
	private static int pickMode;
	private static boolean pickSelected;

	public static int markerX;
	public static int markerY;
	public static int markerFrame;

	public int portraitId = -1;

	// steps an index back (1) or forward (2) around a ring of the given size
	private static int wrapIndex(int direction, int count, int index)
	{
		// An empty ring has no valid index, and this return also keeps the modulo below from
		// dividing by zero.
		if (count == 0)
		{
			return 0;
		}

		// Direction 1 steps back and 2 steps forward; adding count first keeps the remainder
		// non-negative, so index 0 stepping back in a ring of 5 gives 4. Any other direction
		// returns the index unchanged.
		return direction == 1 ? (index - 1 + count) % count : direction == 2 ? (index + 1 + count) % count : index;
	}

	// update menu
	private void refreshMenu(int direction)
	{
		// On slot 4 the cursor does not move while pauseFlag is set.
		if (!pauseFlag || maxScroll != 4)
		{
			moveSlotCursor(direction);
		}

		// The highlight sits 24 units per row, so row 3 puts it at 72.
		Resources.menuEntries[1].setValue(0, maxScroll * 24);
	}

	// Handle slot management and cursor movement
	private void updateSlotStates(int direction)
	{
		moveSlotCursor(direction);

		int activeCount = 0;
		for (int i = 0; i < 10; i++)
		{
			if (slots[i] != -1) activeCount++;
		}

		int[] active = new int[activeCount];
		int idx = 0;
		for (int i = 0; i < 10; i++)
		{
			if (slots[i] != -1)
			{
				active[idx] = i;
				idx++;
			}
		}

		// The marker follows entry 4 + maxScroll, so entries 4 to 13 must exist, one for each of
		// the ten slots.
		Resources.menuEntries[3].setValue(0,
				Resources.menuEntries[4 + maxScroll].posY);
	}

	// move slot cursor to the next used slot
	private void moveSlotCursor(int direction)
	{
		int startIdx = 0;
		int slotCount = slots.length;

		if (direction == 1) // up
		{
			// The upward scan starts one slot before the current one and wraps around, so the
			// current slot is checked last. If every slot is -1, maxScroll stays as it was.
			for (int i = maxScroll + slotCount - 1; i >= maxScroll; i--)
			{
				int idx = i % slotCount;
				if (slots[idx] != -1)
				{
					maxScroll = idx;
					break;
				}
			}
		}
		else if (direction == 2) // down
		{
			// The downward scan starts one slot after the current one and ends on the current
			// slot, so a lone used slot keeps the cursor where it is.
			for (int i = maxScroll + 1; i <= maxScroll + slotCount; i++)
			{
				int idx = i % slotCount;
				if (slots[idx] != -1)
				{
					maxScroll = idx;
					break;
				}
			}
		}
	}

	// rebuilds the step directions from the distance grid
	public final void buildPath(int offset, int x, int y)
	{
		int row = offset + y;
		int col = offset + x;
		// The grid holds each cell's step distance from the origin, with the origin itself at 1.
		// The value at the target is therefore the path length that buildPath stores in
		// historyDepth.
		int dist = pathGrid[offset + y][offset + x];
		historyDepth = dist;

		for (int i = 0; i < moveHistory.length; i++)
		{
			moveHistory[i] = 0;
		}

		// backtrack from target to origin
		while (dist > 1)
		{
			// Each pass looks for a neighbour one step nearer the origin. If none matches, that
			// history slot stays 0 and the walk stays on the same cell for the next, smaller
			// distance.
			for (int dir = 0; dir < 4; dir++)
			{
				int nx = row + directionDeltas[dir * 2];
				int ny = col + directionDeltas[dir * 2 + 1];

				byte value = cellAt(pathGrid, nx, ny);
				if (value != dist - 1) continue;

				// The walk runs from target back to origin, so the neighbour's direction code is
				// mirrored to get the forward step. moveHistory must hold at least dist entries,
				// which handleTileSelect ensures by sizing it to maxTurns[0] + 1.
				moveHistory[dist - 1] = directionMirror[moveOrder[dir]];

				row += directionDeltas[dir * 2];
				col += directionDeltas[dir * 2 + 1];

				break;
			}

			dist--;
		}

		// Only slots 1 to dist - 1 are filled. For example, a target at distance 3 fills slots 2
		// and 1, and slot 0 then repeats the first real step.
		moveHistory[0] = moveHistory[1];
	}

	// mode update
	private void updateMode()
	{
		switch (mode)
		{

		case 0:
			inMenuMode = true;
			clearSelectionState();
			setMode(21);
			break;

		case 1:
			if (current != null && requestActive)
			{
				// Detaching and then attaching the unit puts it back into the unit list before the
				// camera centres on it.
				Unit.detach(current);
				Unit.attach(current);

				setCameraCenter(current.posX, current.posY);
				current = null;
				requestActive = false;
			}

			setMode(0);
			break;

		case 2:
			if (current.isReady())
			{
				// The unit goes back to the cell where it was selected before its phase is reset.
				current.posX = dragStartX;
				current.posY = dragStartY;

				inMenuMode = false;
				current.setPhase(0);
				current.commit();

				selectUnit(current);
				setMode(1);
				break;
			}
			break;

		case 3:
			if (!pauseFlag)
			{
				if (dialogOpen)
				{
					dialogOpen = false;
					confirmPending = false;
					Resources.menuEntries[0].setEnabled(true);
					break;
				}

				inMenuMode = false;
				setMode(0);
			}
			break;

		case 4:
			if (current != null && requestActive)
			{
				requestActive = false;
			}

			if (needsRedraw)
			{
				setMode(19);
				break;
			}

			setMode(0);
			break;

		case 5:
			setLocked(true);
			Unit.resetAll();
			setMode(2);
			break;

		case 6:
			setCameraCenter(current.posX, current.posY);
			setMode(2);
			break;

		case 8:
			setCameraCenter(current.posX, current.posY);
			setMode(2);
			break;

		case 9:
			if (locked)
			{
				locked = false;
				Resources.menuEntries[31].setEnabled(true);
				break;
			}

			setLocked(true);
			setMode(2);
			break;

		case 12:
			setCameraCenter(current.posX, current.posY);
			setMode(2);
			break;

		case 13:
			if (state == 0)
			{
				textCode = 9;
				confirmPending = false;
				state = 4;
				endTurn();
				break;
			}

			else if (state == 1)
			{
				textCode = 0;
				confirmPending = false;

				updateEntryButtons(answerKeys, answerKeys.length, false);
				answerKeys[0] = 15;
				answerKeys[1] = 16;

				confirmCount = 2;
				updatePickButtons(answerKeys, confirmCount);

				state = 0;
				setPendingKeys(-1, 55);
				compactView = true;
				break;
			}

			else if (state == 2)
			{
				textCode = (compactView ? 1 : 3);
				showMessage(
						Resources.getString(20, (compactView ? 0 : 1)),
						240);

				state = 1;
				setPendingKeys(56, 55);
				break;
			}

			else if (state == 3)
			{
				resetLevelSelect();
				break;
			}

			else if (state == 4)
			{
				endTurn();
				break;
			}

			break;

		case 15:
			break;

		case 17:
			OptionStore.writeOption(0, 0, GameSettings.getFlag());
			// Slot 1 stores the inverse of soundEnabled, so whatever reads it must negate it
			// again.
			OptionStore.writeOption(0, 1, !soundEnabled);
			OptionStore.writeOption(0, 2, musicEnabled);
			setMode(3);
			break;

		case 19:
			// Cancelling an open pick restores the unit's id from before the pick started.
			if ((animating) && (!confirmingQuit))
			{
				current.setOwner(heldId, true);
				animating = false;

				ShuiHuGameCanvas.setKeyHoldEnabled();
				setPendingKeys(70, -1);
				break;
			}

			if (confirmPending && dialogOpen && confirmingQuit)
			{
				confirmingQuit = false;
				confirmPending = false;
				dialogOpen = false;

				setPendingKeys(70, -1);
				break;
			}

			break;

		case 21:
			if (dialogOpen)
			{
				dialogOpen = false;
				confirmPending = false;
				Resources.menuEntries[90].setEnabled(true);
				break;
			}

			inMenuMode = false;
			setMode(0);
			break;

		case 22:
			setPendingKeys(56, 55);
			// A first cancel only closes the pending use confirmation. A later cancel leaves pick
			// mode or returns to mode 0.
			if (locked)
			{
				locked = false;
				confirmPending = false;
				dialogOpen = false;
				Resources.menuEntries[15].setEnabled(true);
				Resources.menuEntries[31].setEnabled(true);
				break;
			}

			if (pickMode == 3)
			{
				exitPickMode();
				break;
			}

			inMenuMode = false;
			setMode(0);
			break;

		case 26:
			if (confirmPending)
			{
				confirmPending = false;
				break;
			}

			setMode(3);
			break;

		case 27:
			Resources.playEffect(24);
			setMode(3);
			break;
		}
	}

	// mode input
	private void updateModeInput()
	{
		switch (mode)
		{
		case 0:
			startPreview();
			break;

		case 1:
			Unit next = Unit.findUnit(scrollX + cursorX, scrollY + cursorY,
					tileMap.width, tileMap.height);

			if (next == null)
			{
				if (historyDepth > 1)
				{
					current.setPath(moveHistory, historyDepth, tileMap.width, tileMap.height);
				}

				setMode(2);
			}

			else if (next == current)
			{
				setMode(2);
			}

			else
			{
				break;
			}
			break;

		case 2:
			if (inMenuMode)
			{
				finishMove();
				break;
			}
			break;

		case 3:
			updatePlacement();
			break;

		case 4:
			if (maxTurns[1] != 0 && maxTurns[2] != 0)
			{
				canAttack = (!canAttack);
				canUse = (!canUse);
			}
			break;

		case 5:
			cancelSelection();
			break;

		case 6:
			current.moveTo(units[routeOrder[routePos]]);
			setMode(0);
			break;

		case 8:
			current.attack(units[routeOrder[routePos]]);
			setMode(0);
			break;

		case 9:
			applyPick();
			break;

		case 12:
			setMode(14);
			runEvent(events[routeMap[pageIndex + 3]].flags);
			routeMap[pageIndex] = 0;
			break;

		case 13:
			updateLevelSelect();
			break;

		case 15:
			if (pickSelected)
			{
				boolean done = false;

				if (pickMode == 0)
				{
					// Picks step through 0, 1, 2 and 3. Step 3 opens the item list in mode 22.
					if (Unit.getFunds(0, 0) >= 100)
					{
						pickMode = 1;
						break;
					}

					// below 100 the pick ends at once
					done = true;
				}

				else if (pickMode == 1)
				{
					pickMode = 2;
					break;
				}

				else if (pickMode == 2)
				{
					pickMode = 3;
					locked = false;

					listIndex = 0;
					listCount = 0;
					minRow = 0;
					listLimit = Unit.countItems(0, 0);

					updateTileButtons(Unit.stageRef, minRow, true, 0, 0);
					updateRowButtons(listItems, listCount);
					Resources.menuEntries[99].setValue(0, 0);
					setMode(22);
					break;
				}

				if (done)
				{
					Unit.confirmSelect(pendingDelay);
					exitPickMode();
					break;
				}
			}

			else
			{
				Unit.refund(pendingDelay);
				break;
			}
			break;

		case 18:
			inMenuMode = false;
			setMode(0);
			break;

		case 19:
			if ((confirmPending) && (dialogOpen))
			{
				confirmingQuit = false;
				if (answerKeys[answerIndex] == 13)
				{
					setPendingKeys(54, 55);

					confirmPending = false;
					dialogOpen = false;
					resetState();
					break;
				}

				confirmPending = false;
				dialogOpen = false;
				setPendingKeys(70, -1);
				break;
			}

			handleTileSelect();
			break;

		case 20:
			beginPrep();
			break;

		case 21:
			updateMenuPage();
			break;

		case 22:
			updatePickList();
			break;

		case 26:
			if (confirmPending)
			{
				confirmPending = false;
				break;
			}

			if (answerIndex == 0)
			{
				ShuiHuGameCanvas.showScene(1);
			}

			else if (answerIndex == 1)
			{
				boolean canNext = true;
				// The next scene is allowed only when no unit has type 99. Otherwise a message is
				// shown instead.
				for (Unit unit = Unit.head; unit != null; unit = unit.next)
				{
					if (unit.type == 99)
					{
						canNext = false;
						break;
					}
				}

				if (canNext)
				{
					ShuiHuGameCanvas.showScene(5);
					break;
				}

				showMessage(Resources.getString(0, 80), 132);
			}

			break;
		}
	}

	// menus
	private void updateMenuPage()
	{
		switch (maxScroll)
		{
		case 0:
			setMode(18);
			break;

		case 1:
			inMenuMode = false;
			setMode(0);
			selectedLevel = (Unit.getSelectedEntry()).index;
			handleAction();
			break;

		case 2:
			locked = false;

			listIndex = 0;
			listCount = 0;
			minRow = 0;
			listLimit = Unit.countItems(0, 0);

			updateTileButtons(Unit.stageRef, minRow, true, 0, 0);
			updateRowButtons(listItems, listCount);
			Resources.menuEntries[99].setValue(0, 0);
			setMode(22);
			break;

		case 3:
			if (confirmPending)
			{
				if (dialogOpen)
				{
					if (answerKeys[answerIndex] == 13)
					{
						finishSequence();
						setMode(0);
						inMenuMode = false;
					}

					else
					{
						Resources.menuEntries[90].setEnabled(true);
					}

					confirmPending = false;
					dialogOpen = false;
					break;
				}
			}

			Resources.menuEntries[90].setEnabled(false);
			showMessage(Resources.getString(0, 60), 132);
			showMenu(84, 156);
			break;
		}
	}

	// assigns or releases an id on a unit and updates its button
	private static void setSolved(Unit unit, byte unitId, boolean selected)
	{
		// The unit's owner, the solved flag and the button frame change together. Frame 1 marks a
		// held id, and an owner of -1 means released.
		if (selected)
		{
			unit.setOwner(unitId, true);
			solved[unitId] = true;
			buttons[unitId].setFrame(1);
			return;
		}

		unit.setOwner((byte)-1, true);
		solved[unitId] = false;
		buttons[unitId].setFrame(0);
	}

	// handle tile select
	private void handleTileSelect()
	{
		if (animating)
		{
			byte newId = levelOrder[count];
			byte previous = heldId;

			// Choosing the id the unit already had releases that id instead of reassigning it.
			if (previous == newId)
			{
				if (solved[newId]) setSolved(current, newId, false);
			}
			else if (previous != newId)
			{
				if (solved[newId])
				{
					// swap ids with the unit that already holds it
					Unit other = Unit.head;
					// This finds the other unit that already holds newId. The four calls below
					// swap the ids between the two units. Each id is released before it is
					// reassigned, so its solved flag and button end up set.
					while ((other != null) && ((other == current) || (other.kind != newId)))
					{
						other = other.next;
					}
					if (previous != -1) setSolved(current, previous, false);
					setSolved(other, newId, false);
					setSolved(current, newId, true);
					if (previous != -1) setSolved(other, previous, true);
				}
				else
				{
					if (previous != -1) setSolved(current, previous, false);
					setSolved(current, newId, true);
				}
			}

			animating = false;

			setPendingKeys(70, -1);
			ShuiHuGameCanvas.setKeyHoldEnabled();

			// The quit confirmation is offered only once every unit holds an id, that is, once no
			// unit has kind -1.
			boolean canProceed = true;
			Unit scan = Unit.head;

			while (scan != null)
			{
				if (scan.kind == -1)
				{
					canProceed = false;
					break;
				}

				scan = scan.next;
			}

			if (canProceed)
			{
				confirmingQuit = true;
				showMessage(Resources.getString(0, 71), 132);
				showMenu(84, 156);
				setPendingKeys(54, 55);
			}

			return;
		}

		int cx = scrollX + cursorX;
		int cy = scrollY + cursorY;

		int width = (tileMap != null) ? tileMap.width : 0;
		int height = (tileMap != null) ? tileMap.height : 0;

		Unit unit = Unit.findUnit(cx, cy, width, height);

		if (unit != null)
		{
			current = unit;
			if (unit.status == 0)
			{
				boolean cleared = true;

				for (int i = 0; i < 15; i++)
				{
					if ((unit.kind == -1) || (this.cleared[unit.kind]))
					{
						continue;
					}
					cleared = false;
					break;
				}

				if (cleared)
				{
					heldId = unit.kind;
					animating = true;
					requestActive = false;

					// This picks the first unsolved level at or after moveDelay. If all of them
					// are solved, count stays at moveDelay.
					count = moveDelay;

					for (int i = moveDelay; i < levelCount; i++)
					{
						if (!solved[levelOrder[i]])
						{
							count = i;
							break;
						}
					}
					// The unit shows the candidate id while the pick is open. heldId keeps the old
					// id so that mode 19 can put it back on cancel.
					unit.setOwner(levelOrder[count], true);

					setPendingKeys(54, 55);

					ShuiHuGameCanvas.clearKeyHoldEnabled();
				}
			}
			else
			{
				requestActive = false;
				setMode(4);
				setPendingKeys(-1, 55);
			}

			if (mode == 4)
			{
				selectUnit(unit);
				dragStartX = unit.posX;
				dragStartY = unit.posY;

				// At most one of the two flags starts true. Mode 4 toggles both only when both are
				// available, which keeps them exclusive.
				canAttack = (maxTurns[1] != 0);
				canUse = ((!canAttack) && (maxTurns[2] != 0));

				// The array is grown only when it is too short for the longest path plus slot 0.
				// It is never shrunk.
				if ((moveHistory == null) || (moveHistory.length < maxTurns[0] + 1))
				{
					moveHistory = new int[maxTurns[0] + 1];
				}

				historyDepth = 0;
				blocked = false;
			}
		}
	}

	// level select
	private void updateLevelSelect()
	{
		MenuEntry[] menuEntries = Resources.menuEntries;

		if (state == 0)
		{
			pageStart = 0;
			pageOffset = 0;

			state = 1;
			setPendingKeys(56, 55);

			if (compactView)
			{
				textCode = 1;
				showMessage(Resources.getString(20, 0), 240);
				updateEntryButtons(entries, pageStart, true);
			}

			else
			{
				textCode = 3;
				showMessage(Resources.getString(20, 1), 240);
				updateEntryButtons(Unit.stageRef, pageStart, true);

				int funds = Unit.getFunds(0, 0);
				if (funds == 0)
				{
					textCode = 7;
					showMessage(Resources.getString(20, 6), 240);
					state = 3;
				}
			}

			menuEntries[43].setValue(0, 0);
			return;

		}

		else if (state == 1)
		{
			confirmCount = 2;
			answerKeys[0] = 13;
			answerKeys[1] = 14;

			updatePickButtons(answerKeys, confirmCount);
			answerIndex = 0;
			state = 2;

			if (compactView)
			{
				// In mode2 == 2 the base value rises by half and is truncated, so 41 becomes 61.
				int baseHp = Unit.unitStats[entries[pageStart + pageOffset]][2];
				if (mode2 == 2)
				{
					baseHp = baseHp * 3 / 2;
				}

				textCode = 2;

				if (Unit.isFull(entries[pageStart + pageOffset]))
				{
					labels[0] = Resources.getString(20, 9);
				}

				else
				{
					// fills labels[0]
					replaceStringSlot(0, 20, 2, "XXXX", (baseHp + ""));
				}

				showMessage(labels[0], 240);
			}

			else
			{
				if (Unit.isFull(Unit.stageRef[pageOffset]))
				{
					state = 3;
					textCode = 5;
					showMessage(Resources.getString(20, 8), 240);
				}

				else
				{
					textCode = 4;

					byte unitId = Unit.stageRef[pageOffset];
					int level = Unit.unitLevels[pageOffset];

					// The value is stats[2] times the level, divided by twice stats[5]. For
					// example, 30 * 2 / (2 * 5) gives 6.
					int unitCost = Unit.unitStats[unitId][2] * level;
					int divider = unitCost / (2 * Unit.unitStats[unitId][5]);

					// fills labels[1]
					replaceStringSlot(1, 20, 3, "XXXX", (divider + ""));

					showMessage(labels[1], 240);
				}
			}

			setPendingKeys(-1, 55);
			return;
		}

		else if (state == 2)
		{
			// Key 13 carries the choice out and key 14 returns to the list. These are the keys set
			// in state 1.
			if (answerKeys[answerIndex] == 13)
			{
				state = 3;

				if (textCode == 2)
				{
					int baseHp = Unit.unitStats[entries[pageStart + pageOffset]][2];
					if (mode2 == 2)
					{
						baseHp = baseHp * 3 / 2;
					}

					int result = Unit.tryRecruit(entries[pageStart + pageOffset], baseHp);

					// success
					if (result == 0)
					{
						textCode = 8;
						showMessage(Resources.getString(20, 7), 240);

						if (Unit.isFull(entries[pageStart + pageOffset]))
						{
							resetLevelSelect();
						}
					}

					else if (result == 1)
					{
						textCode = 5;
						showMessage(Resources.getString(20, 4), 240);
					}

					else if (result == 2)
					{
						textCode = 6;
						showMessage(Resources.getString(20, 5), 240);
					}
				}

				else
				{
					int level = Unit.unitLevels[pageStart + pageOffset];
					int cost = Unit.unitStats[Unit.stageRef[pageStart + pageOffset]][2] * level;
					int refund = cost / (2 * Unit.unitStats[Unit.stageRef[pageStart + pageOffset]][5]);

					// The cost is read before the item is taken, because taking it changes the
					// entries at that index.
					Unit.takeItem(pageStart + pageOffset);

					Unit.refund(refund);

					if (pageStart % 5 == 0)
					{
						pageStart = 0;
					}

					pageOffset = 0;
					updateEntryButtons(Unit.stageRef, pageOffset, true);

					menuEntries[43].setEnabled(true);
					menuEntries[43].setValue(0, 0);

					textCode = 8;
					showMessage(Resources.getString(20, 7), 240);
					return;
				}
			}

			else if (answerKeys[answerIndex] == 14)
			{
				textCode = (compactView ? 1 : 3);
				showMessage(Resources.getString(20, (compactView ? 0 : 1)), 240);

				state = (byte)1;
				setPendingKeys(56, 55);

				return;
			}
		}

		else if (state == 3)
		{
			resetLevelSelect();
			return;
		}

		else if (state == 4)
		{
			endTurn();
			return;
		}
	}

	/**
	 * This returns to the list prompt. In the non-compact view with no funds left, it falls back
	 * to state 0 and its 15/16 keys.
	 */
	private void resetLevelSelect()
	{
		state = 1;
		setPendingKeys(56, 55);

		if (compactView)
		{
			// A failed recruit (text code 5) shows scene 3 before the list comes back.
			if (textCode == 5)
			{
				ShuiHuGameCanvas.showScene(3);
			}

			textCode = 1;
			showMessage(Resources.getString(20, 0), 240);

			return;
		}

		textCode = 3;
		showMessage(Resources.getString(20, 1), 240);

		// out of funds
		if (Unit.getFunds(0, 0) == 0)
		{
			textCode = 0;
			confirmPending = false;
			state = 0;
			compactView = true;

			answerKeys[0] = 15;
			answerKeys[1] = 16;

			updatePickButtons(answerKeys, confirmCount);
			Resources.menuEntries[43].setEnabled(false);
		}
	}

	// end of turn
	private void endTurn()
	{
		resetTurnState();
		// When mode2 == 2, the unit's action is not ended and control goes straight back to mode
		// 0.
		if (mode2 != 2)
		{
			current.endAction();
			finishUnitTurn();
			return;
		}

		inMenuMode = false;
		setMode(0);
	}

	// update recruit
	private void updatePickList()
	{
		byte unitId = Unit.stageRef[listItems[listIndex]];
		if (locked)
		{
			if (confirmPending && dialogOpen)
			{
				setPendingKeys(56, 55);
				boolean scanMode = false;

				if (answerKeys[answerIndex] == 13)
				{
					Unit.takeItem(listItems[listIndex]);
					scanMode = true;
				}

				else
				{
					locked = false;
				}

				if (scanMode)
				{
					minRow = Unit.getPage(0, 0);
					listLimit = Unit.countItems(0, 0);
					// Once the page count reaches the item count, the list is closed instead of
					// being rebuilt.
					if (minRow == listLimit)
					{
						inMenuMode = false;
						setMode(0);
					}

					else
					{
						listCount = 0;
						updateTileButtons(Unit.stageRef, listItems[4] - 5, true, 0, 0);

						// This keeps the cursor inside the rebuilt list after an entry was
						// removed.
						if (listIndex >= listCount)
						{
							listIndex = listCount - 1;
						}

						updateRowButtons(listItems, listCount);
					}

					// Inside the pick flow, taking an item also clears the route entry and
					// confirms the pending pick.
					if (pickMode == 3)
					{
						routeMap[pageIndex] = 0;

						Unit.confirmSelect(pendingDelay);
						exitPickMode();
					}
				}

				locked = false;
				confirmPending = false;
				dialogOpen = false;

				Resources.menuEntries[15].setEnabled(true);
				Resources.menuEntries[31].setEnabled(true);
				return;
			}

			Resources.menuEntries[15].setEnabled(false);
			showMessage(Resources.getString(0, 63), 132);

			showMenu(84, 156);
			return;
		}

		if (unitId == -1)
		{
			return;
		}

		// The first press on an entry only locks the list and offers key 12. Using the item takes
		// two more passes: one shows the prompt and one handles the answer.
		setPendingKeys(-1, 55);
		locked = true;
		Resources.menuEntries[31].setEnabled(false);

		confirmCount = 1;
		answerKeys[0] = 12;
		answerKeys[1] = -1;

		updatePickButtons(answerKeys, confirmCount);
		answerIndex = 0;
	}

	// uses the picked item; an item whose count drops to zero is taken away
	private void applyPick()
	{
		current.useItem(listItems[listIndex]);

		if (Unit.unitLevels[listItems[listIndex]] == 0)
		{
			Unit.takeItem(listItems[listIndex]);
		}

		setMode(0);
		inMenuMode = false;
	}
}
