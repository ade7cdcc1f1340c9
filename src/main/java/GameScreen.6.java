/**
 * Battle screen state: camera and cursor, the unit table, pending map actions, and the save-record
 * layout used to persist them.
 */
public final class GameScreen {
    public static int scrollX;
    public static int scrollY;
    public static int viewWidth = 240;
    public static int cursorX;
    public static int cursorY;
    public static byte defeatReason;
    public MapData tileMap;
    public static ResourceStore resourceStore = new ResourceStore();
    public static boolean musicEnabled = false;
    public MapEntry[] mapRows;
    public Enemy[] events;
    public static int frameCounter = 0;
    public static boolean isBusy = false;
    public static int count;
    public int selectedUnit = -1;
    public int pageOffset;
    public static boolean confirmPending;
    public static boolean dialogOpen;
    public int drawX = 0;
    public int cursorX2 = 0;
    public int anchorIndex = 0;
    public int marginTop = 15;
    public int height = 75;
    public int listBottom = 0;
    public int anchorX = 0;
    public int anchorY = 0;
    public int phase = 0;
    private boolean inMenuMode = false;
    /**
     * Each action takes four ints: type at +0, unit index at +1, event index at +3. 40 ints hold
     * 10 actions.
     */
    public static int[] routeMap = new int[40];
    public static int actionCount = 0;
    public static int actionBase = 0;
    public int moveCount = 0;
    public static Animation dialog = null;
    private int[] listItems = new int[5];
    private int candidateCount = 0;
    public static int candidateCursor = 0;
    public int minRow = 0;
    public int listLimit = 0;
    private boolean confirmMode = false;
    private byte[] answerKeys = new byte[2];
    public int answerIndex = 0;
    public boolean pauseFlag = false;
    private byte[][] grid = (byte[][]) null;
    private byte[] pathBuffer = null;
    private int pathCursor = 0;
    private int pathLength = 0;
    private boolean canAttack = false;
    public byte gridSize = 0;
    public int level = 0;
    public Unit current = null;
    public static Unit[] units;
    public static int roleCount;
    private static final int[] kindBase;
    public static int lastX;
    public static int lastY;

    private void planRoute() {
        byte n = gridSize;

        byte[] reachable = new byte[n];
        byte[][] visit = new byte[n * 2 + 1][n * 2 + 1];
        int i;
        for (i = 0; i < n; ++i) {
            // (1 << i & 2) holds only for i == 1, so only ring 1 is marked; this matches the mask
            // 2 passed to countReachable.
            if ((1 << i & 2) != 0) {
                reachable[i] = 2;
            }
        }

        markBlocked(grid, n, n, n, reachable);
        // The scans below write one entry per damaged unit found, so that count must not exceed
        // the size countReachable returns.
        pathBuffer = new byte[countReachable(current, visit, n, 0, 2)];
        // Together the four loops visit every cell within distance n of the centre exactly once.
        // They never visit the centre itself, so the acting unit is not collected.
        int target = -1;
        int r;
        int c;
        // Scan the diamond around the unit one quadrant at a time, collecting damaged units.
        for (r = 0; r < n; ++r) {
            for (c = -(n - r); c < 0; ++c) {
                byte unitId;
                if ((unitId = visit[n + c][n + r]) > 0) {
                    // Grid cells hold kindBase[group] * 49 + unit index (see stepSelection), so
                    // mod 49 gives the index back: code 52 becomes (52 + 49) % 49 = 3.
                    unitId = (byte)((unitId + 48 + 1) % 49);
                    if (units[unitId].hp < units[unitId].maxHp) {
                        pathBuffer[++target] = unitId;
                    }
                }
            }
        }

        for (r = 0; r < n; ++r) {
            for (c = n - r; c > 0; --c) {
                byte unitId;
                if ((unitId = visit[n + r][n + c]) > 0) {
                    unitId = (byte)((unitId + 48 + 1) % 49);
                    if (units[unitId].hp < units[unitId].maxHp) {
                        pathBuffer[++target] = unitId;
                    }
                }
            }
        }

        for (r = 0; r > -n; --r) {
            for (c = n + r; c > 0; --c) {
                byte unitId;
                if ((unitId = visit[n + c][n + r]) > 0) {
                    unitId = (byte)((unitId + 48 + 1) % 49);
                    if (units[unitId].hp < units[unitId].maxHp) {
                        pathBuffer[++target] = unitId;
                    }
                }
            }
        }

        for (r = 0; r > -n; --r) {
            for (c = -(n + r); c < 0; ++c) {
                byte unitId;
                if ((unitId = visit[n + r][n + c]) > 0) {
                    unitId = (byte)((unitId + 48 + 1) % 49);
                    if (units[unitId].hp < units[unitId].maxHp) {
                        pathBuffer[++target] = unitId;
                    }
                }
            }
        }

        pathLength = target + 1;
        pathCursor = ImageDraw.nextInt(pathLength);
        r = pathBuffer[pathCursor];
        setCameraCenter(units[r].targetX, units[r].targetY);
        setMode(8);
    }

    private void confirmSelection() {
        int tableSlot = listItems[candidateCursor];
        current.loadRoleRecord(tableSlot);
        updateSelection(true);
        canAttack = true;
        setMode(2);
    }

    private void planMove() {
        byte actionCode = current.actionCode;
        short moveMask = Unit.skillTable[actionCode][11];

        byte mapSize;
        byte[] reachable = new byte[mapSize = gridSize];

        // results covers offsets -mapSize..mapSize on both axes, with the unit at
        // [mapSize][mapSize].
        byte[][] results = new byte[mapSize * 2 + 1][mapSize * 2 + 1];

        for(int i = 0; i < mapSize; ++i) {
            if ((moveMask & 1 << i) != 0) {
                reachable[i] = 2;
            }
        }

        markBlocked(grid, mapSize, mapSize, mapSize, reachable);
        int maxCost = countReachable(current, results, mapSize, 1, moveMask);
        pathBuffer = new byte[maxCost];
        // The cursor is drawn from the size countReachable returned, before the scan. It lands on
        // a filled entry only when that size equals the number of negative cells found.
        pathCursor = ImageDraw.nextInt(maxCost);
        int counter = -1;

        byte unitId;
        int z;
        // Negative cells mark units that can be targeted; collect them quadrant by quadrant.
        for(z = 0; z < mapSize; ++z) {
            for(int x = -(mapSize - z); x < 0; ++x) {
                byte cost;
                if ((cost = results[mapSize + x][mapSize + z]) < 0) {
                    ++counter;
                    // Negative cells hold unit index minus 49, so 49 + cost recovers the index:
                    // -46 becomes 3.
                    pathBuffer[counter] = (byte)(49 + cost);
                }
            }
        }

        for(z = 0; z < mapSize; ++z) {
            for(int x = mapSize - z; x > 0; --x) {
                byte cost;
                if ((cost = results[mapSize + z][mapSize + x]) < 0) {
                    ++counter;
                    pathBuffer[counter] = (byte)(49 + cost);
                }
            }
        }

        for(z = 0; z > -mapSize; --z) {
            for(int x = mapSize + z; x > 0; --x) {
                byte cost;
                if ((cost = results[mapSize + x][mapSize + z]) < 0) {
                    ++counter;
                    pathBuffer[counter] = (byte)(49 + cost);
                }
            }
        }

        for(z = 0; z > -mapSize; --z) {
            for(int x = -(mapSize + z); x < 0; ++x) {
                byte cost;
                if ((cost = results[mapSize + z][mapSize + x]) < 0) {
                    ++counter;
                    pathBuffer[counter] = (byte)(49 + cost);
                }
            }
        }

        unitId = pathBuffer[pathCursor];
        pathLength = counter + 1;
        setCameraCenter(units[unitId].targetX, units[unitId].targetY);
        current.applyAction(units[unitId], tileMap);
        updateButtonStates();
        setMode(6);
    }

    private void stepPhase() {
        switch(phase) {
            case 0:
                finishTurn();
                return;
            case 1:
                Hud.buttons[62].setEnabled(false);
                answerIndex = 0;
                setMode(26);
                break;
            case 2:
                candidateCursor = 0;
                candidateCount = 3;
                setMode(17);
                break;
            case 3:
                Hud.openPage(24);
                setMode(27);
                break;
            case 4:
                // Two-pass confirm: the first call shows the prompt and choices, and the next
                // call, with the flags set, acts on the chosen key.
                if (confirmPending && (dialogOpen || pauseFlag)) {
                    // Answer key 13 takes the proceed branch. Any other key re-enables button 0
                    // and closes the dialog.
                    if (answerKeys[answerIndex] == 13) {
                        // Accepting twice saves. The first accept opens a second prompt and sets
                        // pauseFlag. The next accept writes the state and leaves menu mode, and
                        // pauseFlag toggles back to false.
                        if (pauseFlag) {
                            writeState();
                            setMode(0);
                            inMenuMode = false;
                            confirmPending = false;
                            dialogOpen = false;
                        } else {
                            dialogOpen = false;
                            showMenu(Hud.getString(0, 74), 160);
                            setPendingKeys(54, -1);
                        }

                        pauseFlag = !pauseFlag;
                    } else {
                        Hud.buttons[0].setEnabled(true);
                        confirmPending = false;
                        dialogOpen = false;
                    }

                    return;
                }

                Hud.buttons[0].setEnabled(false);
                showMenu(Hud.getString(0, 64), 132);
                showChoices(84, 156);
                break;
            case 5:
                if (confirmPending && dialogOpen) {
                    if (answerKeys[answerIndex] == 13) {
                        exitToMenu();
                    } else {
                        Hud.buttons[0].setEnabled(true);
                    }

                    confirmPending = false;
                    dialogOpen = false;
                } else {
                    Hud.buttons[0].setEnabled(false);
                    showMenu(Hud.getString(0, 59), 132);
                    showChoices(84, 156);
                }
                break;
            case 6:
                if (confirmPending && dialogOpen) {
                    if (answerKeys[answerIndex] == 13) {
                        exitLevel();
                    } else {
                        Hud.buttons[0].setEnabled(true);
                    }

                    confirmPending = false;
                    dialogOpen = false;
                } else {
                    Hud.buttons[0].setEnabled(false);
                    showMenu(Hud.getString(0, 61), 132);
                    showChoices(84, 156);
                }
        }

    }

    private void moveListCursor(int key) {
        // Keys 4 and 3 step the anchor through 0..marginTop with wrap-around (16 entries at the
        // default 15) and reset scrolling. Keys 1 and 2 scroll by anchorY, and anchorX counts the
        // steps scrolled.
        if (key == 4) {
            ++anchorIndex;
            if (anchorIndex == marginTop + 1) {
                anchorIndex = 0;
            }
            height = 75;
            anchorX = 0;
        }

        if (key == 3) {
            --anchorIndex;
            if (anchorIndex == -1) {
                anchorIndex = marginTop;
            }
            height = 75;
            anchorX = 0;
        }

        // Scrolling back stops once anchorX returns to 0.
        if (key == 1 && anchorX > 0) {
            height += anchorY;
            --anchorX;
        }

        if (key == 2 && listBottom - anchorY > 75) {
            height -= anchorY;
            ++anchorX;
        }

    }

    /**
     * Record 0 is a header with one byte per slot: offset 5 holds the unit count and offset 3 a
     * state byte (1 here, 2 after writeState). The slot's own data lives in record 1 +
     * currentSlot.
     */
    public static void saveUnits(byte unitCount) {
        SaveStore.writeByteAt(0, 5, ShuiHuGameCanvas.currentSlot, unitCount);
        SaveStore.writeByteAt(0, 3, ShuiHuGameCanvas.currentSlot, (byte)1);
        int recordSlot = 1 + ShuiHuGameCanvas.currentSlot;
        int slotIndex = 0;

        int roleIndex;
        Unit u;
        // Index 0 is skipped. Only group 0 units are saved, with their roleIds packed from
        // position 0 at offset 17 in loop order.
        for(roleIndex = 1; roleIndex < roleCount; ++roleIndex) {
            if ((u = units[roleIndex]).group == 0) {
                SaveStore.writeByteAt(recordSlot, 17, slotIndex++, u.roleId);
                writeRoleSummary(recordSlot, u);
            }
        }

        // Items and counts take 100 bytes each. Money is an int at 412, just past the last role
        // table (197 + 15).
        SaveStore.writeBytes(recordSlot, 212, Unit.items, 0, 100);
        SaveStore.writeBytes(recordSlot, 312, Unit.itemCounts, 0, 100);
        SaveStore.writeInt(recordSlot, 412, Unit.money);
        SaveStore.commit(recordSlot, true);
    }

    /**
     * Per-role tables sit 15 bytes apart (32, 47, ... 197), so roleId must be 0..14. The flag
     * table at offset 2 marks the roles already written.
     */
    private static void writeRoleSummary(int recordSlot, Unit u) {
        byte roleId = u.roleId;
        boolean recorded;
        if (!(recorded = SaveStore.hasFlagAt(recordSlot, 2, roleId))) {
            SaveStore.writeFlagAt(recordSlot, 2, roleId, true);
        }

        // Once a role is recorded, kind 5 units no longer overwrite its stats. actionCode and
        // turnFlags are always rewritten.
        if (!recorded || u.kind != 5) {
            SaveStore.writeByteAt(recordSlot, 32, roleId, u.atk);
            SaveStore.writeByteAt(recordSlot, 47, roleId, u.maxHp);
            SaveStore.writeByteAt(recordSlot, 62, roleId, u.speed);
            SaveStore.writeByteAt(recordSlot, 77, roleId, u.range);
            SaveStore.writeByteAt(recordSlot, 92, roleId, u.move);
            SaveStore.writeByteAt(recordSlot, 107, roleId, u.mp);
            SaveStore.writeByteAt(recordSlot, 122, roleId, u.morale);
            SaveStore.writeByteAt(recordSlot, 137, roleId, u.luck);
            SaveStore.writeByteAt(recordSlot, 152, roleId, u.skill);
            SaveStore.writeByteAt(recordSlot, 167, roleId, (byte)u.defeatReason);
        }

        SaveStore.writeByteAt(recordSlot, 182, roleId, u.actionCode);
        SaveStore.writeByteAt(recordSlot, 197, roleId, u.turnFlags);
    }

    /**
     * Reads the tables writeRoleSummary writes, so the two sets of offsets must stay in step. hp
     * is set to maxHp, so a loaded role starts at full health.
     */
    public static void readRoleSummary(int recordSlot, Unit u, int roleSlot) {
        int roleId = roleSlot;
        (new StringBuffer()).append("Have not use this role before ").append(u.roleId).toString();
        u.roleId = (byte)roleSlot;
        u.atk = SaveStore.readByteAt(recordSlot, 32, roleId);
        u.maxHp = u.hp = SaveStore.readByteAt(recordSlot, 47, roleId);
        u.speed = SaveStore.readByteAt(recordSlot, 62, roleId);
        u.range = SaveStore.readByteAt(recordSlot, 77, roleId);
        u.move = SaveStore.readByteAt(recordSlot, 92, roleId);
        u.mp = SaveStore.readByteAt(recordSlot, 107, roleId);
        u.morale = SaveStore.readByteAt(recordSlot, 122, roleId);
        u.luck = SaveStore.readByteAt(recordSlot, 137, roleId);
        u.skill = SaveStore.readByteAt(recordSlot, 152, roleId);
        u.defeatReason = (short)SaveStore.readByteAt(recordSlot, 167, roleId);
        u.actionCode = SaveStore.readByteAt(recordSlot, 182, roleId);
        u.turnFlags = SaveStore.readByteAt(recordSlot, 197, roleId);
    }

    /**
     * Mid-level save writes header state byte 2. The per-unit tables are 48 bytes apart from 418,
     * so unit index must be 0..47. loadState and restoreState read the same offsets.
     */
    private void writeState() {
        int recordSlot = 1 + ShuiHuGameCanvas.currentSlot;
        SaveStore.writeByteAt(0, 3, ShuiHuGameCanvas.currentSlot, (byte) 2);

        for(int i = 1; i < roleCount; ++i) {
            writeUnit(recordSlot, units[i]);
        }

        SaveStore.writeBytes(recordSlot, 2098, Unit.items, 0, 100);
        SaveStore.writeBytes(recordSlot, 2198, Unit.itemCounts, 0, 100);
        SaveStore.writeInt(recordSlot, 2298, Unit.money);
        // Camera and cursor are stored as shorts, so their values must fit in 16 bits.
        SaveStore.writeShort(recordSlot, 2302, (short)scrollX);
        SaveStore.writeShort(recordSlot, 2304, (short)scrollY);
        SaveStore.writeShort(recordSlot, 2306, (short)cursorX);
        SaveStore.writeShort(recordSlot, 2308, (short)cursorY);
        // Switches are copied from index 1 into 64 bytes (2310..2373), so switchCount must be at
        // most 64.
        SaveStore.writeBytes(recordSlot, 2310, GameConfig.switches, 1, GameConfig.switchCount);
        // The 64-bit mask is split into a high int and a low int. restoreState masks the low half
        // with 0xFFFFFFFFL so its sign does not spill into the high bits.
        SaveStore.writeInt(recordSlot, 2374, (int)(GameConfig.switchBits >> 32));
        SaveStore.writeInt(recordSlot, 2378, (int)(GameConfig.switchBits & -1L));
        SaveStore.writeByte(recordSlot, 2382, (byte)events.length);
        long triggeredBits = 0L;

        for(int i = 0; i < events.length; ++i) {
            // Event states fill 2384..2428, leaving room for 45 events. Bit i of triggeredBits is
            // event i.
            SaveStore.writeByteAt(recordSlot, 2384, i, events[i].state);
            triggeredBits |= events[i].triggered ? 1L << i : 0L;
        }

        SaveStore.writeInt(recordSlot, 2429, (int)(triggeredBits >>> 32 & -1L));
        SaveStore.writeInt(recordSlot, 2433, (int)(triggeredBits & -1L));
        // The layout fits at most 10 rows: posX and posY take 10 shorts each, the flag bytes take
        // 10, and params take 5 shorts per row.
        SaveStore.writeByte(recordSlot, 2437, (byte)mapRows.length);

        for(int i = 0; i < mapRows.length; ++i) {
            MapEntry entry = mapRows[i];
            SaveStore.writeShortAt(recordSlot, 2438, i, entry.posX);
            SaveStore.writeShortAt(recordSlot, 2458, i, entry.posY);
            // Only bit 64 of the row flag byte is used, for canAttack.
            SaveStore.writeByteAt(recordSlot, 2478, i, (byte)(entry.canAttack ? 64 : 0));
            if (entry.params != null) {
                short[] values = entry.params;

                for(int j = 0; j < values.length; ++j) {
                    // Params are indexed row * 5 + j, so each row keeps at most 5 values; row 2,
                    // value 3 is entry 13.
                    SaveStore.writeShortAt(recordSlot, 2488, i * 5 + j, values[j]);
                }
            }
        }

        SaveStore.commit(recordSlot, true);
    }

    /**
     * Reads units, camera and cursor only; restoreState restores the rest. The selection becomes
     * the unit at scroll plus cursor, shifted by the map offset, or -1 if none stands there.
     */
    public final void loadState() {
        int recordSlot = 1 + ShuiHuGameCanvas.currentSlot;

        for(int i = 1; i < roleCount; ++i) {
            readUnit(recordSlot, units[i]);
        }

        scrollX = SaveStore.readShort(recordSlot, 2302);
        scrollY = SaveStore.readShort(recordSlot, 2304);
        cursorX = SaveStore.readShort(recordSlot, 2306);
        cursorY = SaveStore.readShort(recordSlot, 2308);
        Unit u2;
        if ((u2 = Unit.findUnitAt(scrollX + cursorX, scrollY + cursorY, tileMap != null ? (int) tileMap.offsetX : 0, tileMap != null ? (int) tileMap.offsetY : 0)) != null) {
            selectedUnit = u2.index;
        } else {
            selectedUnit = -1;
        }

    }

    /**
     * Reads the non-unit part of writeState's record. The counts stored at 2382 and 2437 are not
     * read, so events and mapRows must have the same lengths as when saved.
     */
    public final void restoreState() {
        int recordSlot = 1 + ShuiHuGameCanvas.currentSlot;
        SaveStore.readBytes(recordSlot, 2098, Unit.items, 0, 100);
        SaveStore.readBytes(recordSlot, 2198, Unit.itemCounts, 0, 100);
        Unit.money = SaveStore.readInt(recordSlot, 2298);
        scrollX = SaveStore.readShort(recordSlot, 2302);
        scrollY = SaveStore.readShort(recordSlot, 2304);
        cursorX = SaveStore.readShort(recordSlot, 2306);
        cursorY = SaveStore.readShort(recordSlot, 2308);
        SaveStore.readBytes(recordSlot, 2310, GameConfig.switches, 1, GameConfig.switchCount);
        GameConfig.switchBits = (long)SaveStore.readInt(recordSlot, 2374) << 32;
        GameConfig.switchBits |= SaveStore.readInt(recordSlot, 2378) & 0xFFFFFFFFL;
        long high = ((long)SaveStore.readInt(recordSlot, 2429) & 0xFFFFFFFFL) << 32;
        long joined = high | SaveStore.readInt(recordSlot, 2433) & 0xFFFFFFFFL;

        int u;
        for(u = 0; u < events.length; ++u) {
            events[u].state = SaveStore.readByteAt(recordSlot, 2384, u);
            events[u].triggered = (joined & 1L << u) != 0L;
        }

        for(u = 0; u < mapRows.length; ++u) {
            MapEntry mt = mapRows[u];
            mt.posX = SaveStore.readShortAt(recordSlot, 2438, u);
            mt.posY = SaveStore.readShortAt(recordSlot, 2458, u);
            mt.canAttack = (SaveStore.readByteAt(recordSlot, 2478, u) & 64) != 0;
            if (mt.params != null) {
                short[] values = mt.params;

                for(int i = 0; i < values.length; ++i) {
                    values[i] = SaveStore.readShortAt(recordSlot, 2488, u * 5 + i);
                }
            }
        }

    }

    private static void writeUnit(int recordSlot, Unit u) {
        byte unitIndex = u.index;
        SaveStore.writeByteAt(recordSlot, 418, unitIndex, u.index);
        SaveStore.writeByteAt(recordSlot, 466, unitIndex, u.roleId);
        SaveStore.writeByteAt(recordSlot, 514, unitIndex, u.group);
        SaveStore.writeByteAt(recordSlot, 562, unitIndex, u.level);
        SaveStore.writeByteAt(recordSlot, 610, unitIndex, u.atk);
        SaveStore.writeByteAt(recordSlot, 658, unitIndex, u.hp);
        SaveStore.writeByteAt(recordSlot, 706, unitIndex, u.maxHp);
        SaveStore.writeByteAt(recordSlot, 754, unitIndex, u.speed);
        SaveStore.writeByteAt(recordSlot, 802, unitIndex, u.range);
        SaveStore.writeByteAt(recordSlot, 850, unitIndex, u.move);
        SaveStore.writeByteAt(recordSlot, 898, unitIndex, u.mp);
        SaveStore.writeByteAt(recordSlot, 946, unitIndex, u.morale);
        SaveStore.writeByteAt(recordSlot, 994, unitIndex, u.luck);
        SaveStore.writeByteAt(recordSlot, 1042, unitIndex, u.skill);
        SaveStore.writeByteAt(recordSlot, 1090, unitIndex, (byte)u.defeatReason);
        SaveStore.writeByteAt(recordSlot, 1186, unitIndex, u.actionCode);
        SaveStore.writeByteAt(recordSlot, 1234, unitIndex, u.turnFlags);
        SaveStore.writeByteAt(recordSlot, 1282, unitIndex, u.exp);
        SaveStore.writeByteAt(recordSlot, 1330, unitIndex, u.attackBuff);
        SaveStore.writeByteAt(recordSlot, 1378, unitIndex, u.defenseBuff);
        SaveStore.writeByteAt(recordSlot, 1426, unitIndex, u.speedBuff);
        SaveStore.writeByteAt(recordSlot, 1474, unitIndex, u.stat1);
        SaveStore.writeByteAt(recordSlot, 1522, unitIndex, u.buffTurns);
        SaveStore.writeByteAt(recordSlot, 1570, unitIndex, u.statusTurns);
        SaveStore.writeByteAt(recordSlot, 1762, unitIndex, (byte)u.kind);
        SaveStore.writeByteAt(recordSlot, 1810, unitIndex, (byte)u.alive);
        SaveStore.writeByteAt(recordSlot, 1858, unitIndex, (byte)u.stunned);
        SaveStore.writeShortAt(recordSlot, 1906, unitIndex, (short)u.targetX);
        SaveStore.writeShortAt(recordSlot, 2002, unitIndex, (short)u.targetY);
    }

    private static void readUnit(int recordSlot, Unit u) {
        // The save slot comes from the unit's current index, so units must keep the same indices
        // between save and load.
        byte slot = u.index;
        u.index = SaveStore.readByteAt(recordSlot, 418, slot);
        u.roleId = SaveStore.readByteAt(recordSlot, 466, slot);
        // setRole runs first so the saved values read below overwrite the role defaults.
        u.setRole(u.roleId, false);
        // The saved group is only compared, never stored. When it differs from the group setRole
        // gave, stat1 is applied.
        byte savedGroup = SaveStore.readByteAt(recordSlot, 514, slot);
        u.level = SaveStore.readByteAt(recordSlot, 562, slot);
        u.atk = SaveStore.readByteAt(recordSlot, 610, slot);
        u.hp = SaveStore.readByteAt(recordSlot, 658, slot);
        u.maxHp = SaveStore.readByteAt(recordSlot, 706, slot);
        u.speed = SaveStore.readByteAt(recordSlot, 754, slot);
        u.range = SaveStore.readByteAt(recordSlot, 802, slot);
        u.move = SaveStore.readByteAt(recordSlot, 850, slot);
        u.mp = SaveStore.readByteAt(recordSlot, 898, slot);
        u.morale = SaveStore.readByteAt(recordSlot, 946, slot);
        u.luck = SaveStore.readByteAt(recordSlot, 994, slot);
        u.skill = SaveStore.readByteAt(recordSlot, 1042, slot);
        u.defeatReason = (short)SaveStore.readByteAt(recordSlot, 1090, slot);
        u.actionCode = SaveStore.readByteAt(recordSlot, 1186, slot);
        u.turnFlags = SaveStore.readByteAt(recordSlot, 1234, slot);
        u.exp = SaveStore.readByteAt(recordSlot, 1282, slot);
        u.attackBuff = SaveStore.readByteAt(recordSlot, 1330, slot);
        u.defenseBuff = SaveStore.readByteAt(recordSlot, 1378, slot);
        u.speedBuff = SaveStore.readByteAt(recordSlot, 1426, slot);
        u.stat1 = SaveStore.readByteAt(recordSlot, 1474, slot);
        if (savedGroup != u.group) {
            u.applyStat(u.stat1);
        }

        u.buffTurns = SaveStore.readByteAt(recordSlot, 1522, slot);
        u.statusTurns = SaveStore.readByteAt(recordSlot, 1570, slot);
        u.kind = SaveStore.readByteAt(recordSlot, 1762, slot);
        u.alive = SaveStore.readByteAt(recordSlot, 1810, slot);
        u.stunned = SaveStore.readByteAt(recordSlot, 1858, slot);
        u.targetX = SaveStore.readShortAt(recordSlot, 1906, slot);
        u.targetY = SaveStore.readShortAt(recordSlot, 2002, slot);
        if (u.roleId != -1) {
            u.applyBonus(u.stat1);
        }

        Unit.updateTile(u);
        // Kind 5 units stay off the field with animState 13. Kind 2 units are placed and then
        // reset.
        if (u.kind != 5) {
            Unit.addToField(u);
            if (u.kind == 2) {
                u.reset();
                return;
            }
        } else {
            u.animState = 13;
        }

    }

    private void stepSelection() {
        switch(phase) {
            case 0: {
                byte[][] around = new byte[3][3];
                // Up to four matching actions fit here. pathCursor stays 0, so the first match in
                // routeMap order is used.
                pathBuffer = new byte[4];
                pathLength = 0;
                pathCursor = 0;
                // Radius 1 fills a 3x3 grid centred at [1][1].
                countReachable(current, around, 1, 0, -1);

                // Collect the type-5 actions whose unit stands right next to the current one.
                for(int i = 0; i < actionCount; ++i) {
                    int base = i * 4;
                    if (routeMap[base + 0] == 5) {
                        int target = routeMap[base + 1];
                        // This is the same code the grid holds: kindBase[group] * 49 + index.
                        int code = kindBase[units[target].group] * 49 + target;
                        // Only the four orthogonal neighbours count; diagonals do not.
                        if (around[0][1] == code || around[2][1] == code || around[1][0] == code || around[1][2] == code) {
                            pathBuffer[pathLength++] = (byte) i;
                        }
                    }
                }

                actionBase = pathBuffer[pathCursor] * 4;
                int unitId = routeMap[actionBase + 1];
                setCameraCenter(units[unitId].targetX, units[unitId].targetY);
                setMode(12);
                break;
            }
            case 1:
                resetSelection();
                break;
            case 2:
                setMode(14);
                runEvent(events[routeMap[actionBase + 3]].level);
                // Setting the type to 0 marks the action as used, so it is not matched again.
                routeMap[actionBase] = 0;
                break;
            case 3:
                setMode(14);
                runEvent(events[routeMap[actionBase + 3]].level);
                routeMap[actionBase] = 0;
                break;
            case 4:
            case 5:
                current.finishAction();
                finishTurn();
                break;
            case 6:
                planMove();
                break;
            case 7: {
                confirmMode = false;
                candidateCursor = 0;
                candidateCount = 0;
                current.prepareAction();
                short roleMask = Unit.roleTable[current.roleId][13];
                int category;
                // Lowest set bit of the role mask selects the category.
                for(category = 0; category < 11 && (roleMask & 1 << category) == 0; ++category) {
                }

                // If the role mask has no bit set, the loop above ends with category 11.
                minRow = Unit.startOf(1, category);
                listLimit = Unit.endOf(1, category);
                fillCandidates(Unit.items, minRow, true, 1, category);
                refreshCandidates(listItems, candidateCount);
                byte skillId = Unit.items[listItems[candidateCursor]];
                short rangeMask = Unit.skillTable[skillId][11];
                int size = 0;

                // size is the position of the highest set bit plus one. Mask 0b101 gives size 3
                // and reachable {2, 0, 2}. A negative mask sign-extends, so it counts 32.
                for(int bits = rangeMask; bits != 0; bits >>>= 1) {
                    ++size;
                }

                // planMove later reuses this gridSize as its grid radius.
                gridSize = (byte)size;
                byte[] reachable = new byte[size];

                for(int i = 0; i < size; ++i) {
                    if ((rangeMask & 1 << i) != 0) {
                        reachable[i] = 2;
                    }
                }

                prepareRoute(size, reachable, size);
                setMode(5);
                break;
            }
            case 8:
                confirmMode = false;
                candidateCursor = 0;
                candidateCount = 0;
                minRow = Unit.startOf(1, 8);
                listLimit = Unit.endOf(1, 8);
                fillCandidates(Unit.items, minRow, true, 1, 8);
                refreshCandidates(listItems, candidateCount);
                setMode(9);
                break;
            case 9:
                advanceSelection();
                break;
            default:
                return;
        }

    }
}
