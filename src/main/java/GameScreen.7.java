public final class GameScreen {
   public static int scrollX;
   public static int scrollY;
   public static int cursorX;
   public static int cursorY;
   public int currentLevel;
   public TileMap tileMap;
   public static Overlay overlay = new Overlay();
   public Layer[] layers;
   public GameEvent[] events;
   public static int tickCount = 0;
   public static boolean isBusy = false;
   public static int stageNumber;
   public int selectedLevel = -1;
   public int pageOffset2;
   public static boolean confirmPending;
   public int menuOffset = 0;
   public int menuScroll = 0;
   public int maxScroll = 0;
   private int selectedRow = 0;
   public int mode = 0;
   private boolean inMenuMode = false;
   private int[] slots = new int[10];
   public static int[] routeMap = new int[40];
   public static int pointerState = 0;
   public static int actionBase = 0;
   public static byte[] shapeTableA;
   public static byte[] shapeTableB;
   public static byte[] shapeTableC = {0, 1, 6, 12, 16, 22, 32, 33, 34, 35, 26, 27, 28, 29, 30, 31};
   public static byte[] activeShapeTable;
   public static boolean compactView = true;
   private static int tableIndex = 0;
   public static int listSelection = 0;
   public static int scrollPosY = 0;
   public int turnCount = 0;
   private int[] listItems = new int[5];
   private int listCount = 0;
   private byte[] answerKeys = new byte[2];
   private int confirmCount = 0;
   public int answerIndex = 0;
   public byte[][] rangeMap = null;
   public byte[][] pathGrid = null;
   private byte[][] grid = null;
   private int gridOrigin = 0;
   private int dragStartX = 0;
   private int dragStartY = 0;
   private boolean canAttack = false;
   private boolean canUse = false;
   public byte[] stats = new byte[4];
   public byte bitCount = 0;
   public int[] moveHistory = null;
   public int historyDepth = 0;
   private boolean blocked = false;
   public Unit current = null;
   private boolean requestActive = false;
   public static Unit[] units;
   public static int levelTotal;
   private static final int[] relationTable;
   public static boolean scriptPending;
   public static int viewLeft;
   public static int viewTop;
   public static int viewWidth;
   public static int viewHeight;
   public static int viewSpeed;

   /**
    * Collects up to five indices into listItems, walking forward or backward from start clamped
    * into the array. A -1 entry or either end stops the walk. Mode 0 matches every other entry,
    * mode 1 only entries whose unitInfo type equals matchValue, and any other mode matches
    * nothing. An empty array yields nothing.
    */
   private void scanEntries(byte[] entries, int start, boolean forward, int matchMode, int matchValue) {
      int found = this.listCount;
      int pos = start;
      if(pos < 0) {
         pos = 0;
      }

      if(pos >= entries.length) {
         pos = entries.length - 1;
      }

      int skipped = 0;
      short[][] unitInfo = Unit.unitInfo;

      while(found < 5) {
         int ok = 0;

         while(ok == 0 && pos < entries.length && pos >= 0 && entries[pos] != -1) {
            if(matchMode == 0) {
               ok = entries[pos] != -1?1:0;
            } else if(matchMode == 1) {
               ok = unitInfo[entries[pos]][0] == matchValue?1:0;
            }

            if(ok == 0) {
               if(forward) {
                  ++pos;
               } else {
                  --pos;
               }
            }
         }

         if(ok == 0) {
            break;
         }

         this.listItems[found] = pos;
         ++found;
         if(forward) {
            ++pos;
         } else {
            --pos;
         }
      }

      // entries collected backwards are put back into ascending order
      if(!forward) {
         for(int k = 0; k < found / 2; ++k) {
            int swap = this.listItems[k];
            this.listItems[k] = this.listItems[found - 1 - k];
            this.listItems[found - 1 - k] = swap;
         }
      }

      this.listCount += found;
   }

   private void prepareLevel() {
      listSelection = 0;
      compactView = true;
      this.confirmCount = 2;
      this.answerKeys[0] = 15;
      this.answerKeys[1] = 16;
      this.updatePickButtons(this.answerKeys, this.confirmCount);
      this.answerIndex = 0;
      this.updateEntryButtons(this.answerKeys, this.confirmCount, false);
      scrollPosY = 0;
      confirmPending = false;
      clearScript();
      // The scroll value picks the shape table. Values other than 4, 5 and 0 keep the table
      // already active.
      if(this.maxScroll == 4) {
         tableIndex = 0;
         activeShapeTable = shapeTableA;
      } else if(this.maxScroll == 5) {
         tableIndex = 1;
         activeShapeTable = shapeTableB;
      } else if(this.maxScroll == 0) {
         tableIndex = 2;
         activeShapeTable = shapeTableC;
      }

      scriptPending = false;
      this.setMode(13);
   }

   private void endTurn() {
      this.current.endAction();
      this.advanceRoute();
   }

   /**
    * Acts only while the current unit's state is 0. The walk starts after it, wraps from the end
    * of the chain to rootUnit and skips kinds 2 and 5. Getting back to the starting unit means no
    * one is left, and the sequence ends.
    */
   public final void advanceRoute() {
      if(this.current != null && this.current.state == 0) {
         Unit target = this.current;
         Unit parent = this.current.nextUnit;
         Unit head = parent;
         Unit walker = parent;
         if(parent == null) {
            walker = Unit.rootUnit;
         }

         // target was captured above, so clearing current here does not stop the walk.
         if(requestActive && this.current != null) {
            this.current = null;
            inMenuMode = false;
            requestActive = false;
            this.setMode(0);
         }

         // walk the unit ring to the next unit that can still act
         while(walker != target) {
            if(walker.kind != 2 && walker.kind != 5) {
               setCameraCenter(walker.posX, walker.posY);
               this.selectedLevel = walker.id;
               this.pageOffset2 = -74;
               break;
            }

            if((walker = walker.nextUnit) == null) {
               walker = Unit.rootUnit;
            }
         }

         if(walker == target) {
            this.finishSequence();
         } else {
            ShuiHuGameCanvas.unlockInput(true);
         }
      }
   }

   private void deselect() {
      this.clearSelection();
   }

   private void selectUnitAt() {
      Unit found;
      // Picking uses map coordinates (scroll plus cursor). Without a tile map the tile size is
      // passed as 0.
      if((found = Unit.findUnitAt(scrollX + cursorX, scrollY + cursorY, this.tileMap != null?(int)this.tileMap.tileWidth:0, this.tileMap != null?(int)this.tileMap.tileHeight:0)) != null) {
         this.current = found;
         if(found.state == 0) {
            // A kind-2 unit that can still act opens the edit menu instead, unless isBusy is set.
            // Other acting units enter mode 1, and spent ones enter mode 4.
            if(found.kind == 2 && !isBusy) {
               this.current = null;
               requestActive = false;
               inMenuMode = true;
               this.resetEditSlots();
               this.setMode(21);
            } else {
               found.prepare();
               requestActive = true;
               this.setMode(1);
            }
         } else {
            requestActive = false;
            this.setMode(4);
         }

         if(this.mode != 21) {
            this.computeRanges(found);
            this.dragStartX = found.posX;
            this.dragStartY = found.posY;
            this.canAttack = this.stats[1] != 0;
            // Attack takes precedence, so use is offered only when the unit cannot attack.
            this.canUse = !this.canAttack && this.stats[2] != 0;
            // One history entry per step plus the start cell; the array is reused when it is large
            // enough.
            if(this.moveHistory == null || this.moveHistory.length < this.stats[0] + 1) {
               this.moveHistory = new int[this.stats[0] + 1];
            }

            this.historyDepth = 0;
            this.blocked = false;
         }
      } else {
         inMenuMode = true;
         this.resetEditSlots();
         this.setMode(21);
      }
   }

   private void resetEditSlots() {
      this.slots[0] = 10;
      this.slots[1] = 11;
      this.slots[2] = 12;
      this.slots[3] = 13;
      this.slots[4] = -1;
      this.slots[5] = -1;
      this.slots[6] = -1;
      this.slots[7] = -1;
      this.slots[8] = -1;
      this.slots[9] = -1;
      this.maxScroll = 0;
      Control[] controls;
      (controls = Resources.controls)[90].setEnabled(true);
      // maxScroll was just set to 0, so the cursor control goes to the top row.
      controls[91].setPosition(0, this.maxScroll * 24);
   }

   public final void resetAllSlots() {
      this.slots[0] = 10;
      this.slots[1] = 11;
      this.slots[2] = 12;
      this.slots[3] = 13;
      this.slots[4] = 14;
      this.slots[5] = 15;
      this.slots[6] = 16;
      this.slots[7] = -1;
      this.slots[8] = -1;
      this.slots[9] = -1;
      this.maxScroll = 0;
      Control[] controls;
      (controls = Resources.controls)[0].setEnabled(true);
      controls[1].setPosition(0, this.maxScroll * 24);
   }

   private void buildMenu(boolean refresh) {
      int unusedA = 0;
      int unusedB = 0;

      for(int i = 0; i < this.slots.length; ++i) {
         this.slots[i] = -1;
      }

      if(refresh) {
         this.computeRanges(this.current);
      }

      byte bits = this.bitCount;
      int mask1 = this.stats[1];
      int mask2 = this.stats[2];
      // A unit with no reach still needs a 1x1 grid, so bits is never 0.
      if(bits == 0) {
         bits = 1;
      }

      byte[] bitFlags = new byte[bits];
      int idx = 0;

      while(mask1 != 0 || mask2 != 0) {
         if((mask1 & 1) != 0) {
            bitFlags[idx] |= 2;
         }

         if((mask2 & 1) != 0) {
            bitFlags[idx] |= 4;
         }

         ++idx;
         mask1 >>>= 1;
         mask2 >>>= 1;
      }

      this.grid = new byte[2 * bits + 1][2 * bits + 1];
      byte[][] ring = new byte[2 * bits + 1][2 * bits + 1];
      applyRings(this.grid, bits, bits, bits, bitFlags);
      int hasSpecialA = Unit.unitStats[this.current.typeIndex][17] == 1?1:0;
      int hasItem = this.current.actionCode != -1?1:0;
      int hasSpecialB = Unit.unitStats[this.current.typeIndex][17] == 2?1:0;
      if(countReachable(this.current, ring, bits, 0, -1) != 0) {
         search:
         for(int row = 0; row < 2 * bits + 1; ++row) {
            for(int col = 0; col < 2 * bits + 1; ++col) {
               if(ring[row][col] < 0) {
                  if(hasItem != 0 && (-this.grid[row][col] & 2) != 0) {
                     this.slots[6] = 3;
                  }
               } else if(hasSpecialA != 0 && ring[row][col] > 0 && (-this.grid[row][col] & 4) != 0) {
                  int dist = Math.abs(bits - row) + Math.abs(bits - col);
                  int unitIndex;
                  // A ring value holds a unit index plus a multiple of 49, so adding 49 and taking
                  // the remainder gives the index back. For example, 2*49+3 = 101 gives 150 % 49 =
                  // 3. The bit test passes only for dist 1, so healing needs a unit on an
                  // orthogonal neighbour.
                  if((2 & 1 << dist) != 0 && units[(unitIndex = (ring[row][col] + 49) % 49)].hp < units[unitIndex].maxHp) {
                     this.slots[1] = 1;
                  }
               }

               // Once both the item slot and the heal slot are set, later cells cannot change the
               // menu.
               if(this.slots[6] != -1 && this.slots[1] != -1) {
                  break search;
               }
            }
         }
      }

      // each route entry takes four ints: type, x or unit index, y, event index
      for(int k = 0; k < pointerState; ++k) {
         int base = k * 4;
         int unitId = routeMap[base + 3];
         // Types 1 to 4 need the unit's tile rectangle to overlap a 2x2 box at the entry's x and
         // y. Types 1, 2 and 5 also need an active event with an index from 1 to events.length -
         // 1. A later matching entry overwrites actionBase.
         if(routeMap[base] > 0 && routeMap[base] < 5 && ImageDraw.rectOverlaps(this.current.posX, this.current.posY, this.tileMap.tileWidth - 1, this.tileMap.tileHeight - 1, routeMap[base + 1], routeMap[base + 2], 2, 2)) {
            switch(routeMap[base]) {
            case 1:
               if(unitId >= 1 && unitId < events.length && events[unitId].active) {
                  actionBase = base;
                  this.slots[3] = 3;
               }
               break;
            case 2:
               if(hasSpecialB != 0 && unitId >= 1 && unitId < events.length && events[unitId].active) {
                  actionBase = base;
                  this.slots[2] = 2;
               }
               break;
            case 3:
               this.slots[4] = 4;
               break;
            case 4:
               this.slots[5] = 5;
               break;
            default:
               break;
            }
         } else if(routeMap[base] == 5) {
            int unitType;
            // This builds the same encoding as ring cells (relation times 49, plus unit index).
            // The entry counts only when that unit sits on one of the four cells next to the
            // centre.
            int target = relationTable[units[unitType = routeMap[base + 1]].state] * 49 + unitType;
            if((ring[bits - 1][bits] == target || ring[bits + 1][bits] == target || ring[bits][bits - 1] == target || ring[bits][bits + 1] == target) && unitId >= 1 && unitId < events.length && events[unitId].active) {
               actionBase = base;
               this.slots[0] = 0;
            }
         }
      }

      short tileFlags = Unit.levelData[this.current.levelIndex][13];

      // Bits 0 to 10 of the level's flags name items, and holding any one of them shows slot 7.
      for(int k = 0; k < 11; ++k) {
         if((tileFlags & 1 << k) != 0 && Unit.hasItem(k)) {
            this.slots[7] = 8;
            break;
         }
      }

      if(this.current.hp < this.current.maxHp && Unit.countItems(1, 8) > 0) {
         this.slots[8] = 5;
      }

      // Slot 9 is always filled, so at least one row is shown and maxScroll is always set.
      this.slots[9] = 7;
      int shown = 0;
      Control[] controls = Resources.controls;

      // Slots 0 to 9 drive controls 4 to 13. Visible rows are stacked 24 pixels apart, and
      // maxScroll becomes the first visible slot, where control 3 is placed.
      for(int i = 0; i < this.slots.length; ++i) {
         if(this.slots[i] != -1) {
            if(shown == 0) {
               this.maxScroll = i;
            }

            controls[4 + i].setEnabled(true);
            controls[4 + i].setPosition(0, shown * 24);
            ++shown;
         } else {
            controls[4 + i].setEnabled(false);
         }
      }

      (controls = Resources.controls)[3].setPosition(0, controls[4 + this.maxScroll].posY);
      this.selectedRow = shown * 24;
      // This centres the menu in 320 pixels. For example, four rows take 96, giving (320 - 96) / 2
      // = 112.
      this.selectedRow = (320 - this.selectedRow) / 2;
   }

   /**
    * bytes[0] is the step limit. bytes[1] and bytes[2] are the masks whose bits become reach flags
    * 2 and 4. bytes[3] only widens the bit count in computeRanges. Extra and tier values are kept
    * only when the action's tier is at most 5 and the unit has that action; otherwise they stay 0.
    * Every value is cut to a byte.
    */
   private static void fillSlotInfo(byte[] bytes, Unit unit) {
      short baseValue = Unit.unitStats[unit.typeIndex][16];
      short extra = 0;
      int tierValue = 0;
      int flagValue = 0;
      int kind = -1;
      if(unit.actionCode != -1) {
         short tier;
         if((tier = Unit.unitInfo[unit.actionCode][0]) <= 5) {
            if(unit.hasAction(unit.actionCode)) {
               kind = 0;
            }
         } else if(tier <= 6) {
            kind = 1;
         } else {
            kind = 2;
         }

         short extraCandidate = Unit.unitInfo[unit.actionCode][11];
         if(kind == 0) {
            extra = extraCandidate;
            tierValue = Unit.tierValues[tier];
         }
      }

      if(Unit.unitStats[unit.typeIndex][17] == 1) {
         flagValue = 2;
      }

      bytes[0] = (byte)baseValue;
      bytes[1] = (byte)extra;
      bytes[2] = (byte)flagValue;
      bytes[3] = (byte)tierValue;
   }

   private static byte getCell(byte[][] array, int row, int col) {
      // A read outside the grid returns -1, which is neither a step count nor a free cell, so the
      // flood never leaves the array.
      return row >= 0 && col >= 0 && row < array.length && col < array[row].length?array[row][col]:-1;
   }

   private static void setCell(byte[][] array, int row, int col, byte value) {
      if(row >= 0 && col >= 0 && row < array.length && col < array[row].length) {
         array[row][col] = value;
      }

   }

   // ORs a ring flag into a non-positive cell; cells marked 1 are left alone
   private static void markCell(byte[][] array, int row, int col, byte value) {
      if(row >= 0 && col >= 0 && row < array.length && col < array[row].length) {
         byte cell;
         // Positive cells hold step counts and are never overwritten. -8 and -16 count as empty
         // before the new flag is ORed in.
         if((cell = array[row][col]) <= 0) {
            int kind;
            if((kind = -cell) == 8 || kind == 16) {
               kind = 0;
            }

            if(kind != 1) {
               array[row][col] = (byte)(-(kind | value));
            }

         }
      }
   }

   private boolean isNearTarget(byte[][] cells, int center, int rowOffset, int colOffset, int radius) {
      int unused = 0;
      int row = center + rowOffset;
      int col = center + colOffset;

      for(int step = 0; step <= radius; ++step) {
         int other = radius - step;
         // Together the four reads cover the whole diamond of Manhattan radius `radius` around the
         // offset cell. At step 0 both pairs hit the same two cells.
         if(getCell(cells, row - step, col - other) > 0 || getCell(cells, row - step, col + other) > 0 || getCell(cells, row + step, col + other) > 0 || getCell(cells, row + step, col - other) > 0) {
            return true;
         }
      }

      return false;
   }

   // positive cells hold the step count from the unit; negative cells hold reach flags
   private boolean expandCell(byte[][] cells, int center, int rowOffset, int colOffset, int tileRow, int tileCol, byte[] bitFlags, byte[][] visited) {
      // A queued cell goes back to 0 first, so the flag bits ORed in below start clean.
      if(cells[center + rowOffset][center + colOffset] == -8) {
         cells[center + rowOffset][center + colOffset] = 0;
      }

      if(tileRow + rowOffset >= 0 && tileCol + colOffset >= 0 && tileRow + rowOffset < this.tileMap.width && tileCol + colOffset < this.tileMap.height) {
         int dist = Math.abs(rowOffset) + Math.abs(colOffset);
         // Tile value 1 blocks entry, and so does a negative cell in the reachability ring.
         boolean passable = this.tileValue(tileRow + rowOffset, tileCol + colOffset) != 1;
         int occupied = visited[center + rowOffset][center + colOffset] < 0?1:0;
         int step;
         if(dist <= bitFlags[0] && passable && occupied == 0) {
            int neighbourLeft;
            int neighbourRight;
            int neighbourUp;
            int neighbourDown;
            int n1 = (neighbourLeft = getCell(cells, center + rowOffset, center + colOffset - 1)) > 0?neighbourLeft:255;
            n1 = (neighbourRight = getCell(cells, center + rowOffset, center + colOffset + 1)) > 0?(n1 < neighbourRight?n1:neighbourRight):n1;
            n1 = (neighbourUp = getCell(cells, center + rowOffset - 1, center + colOffset)) > 0?(n1 < neighbourUp?n1:neighbourUp):n1;
            n1 = (neighbourDown = getCell(cells, center + rowOffset + 1, center + colOffset)) > 0?(n1 < neighbourDown?n1:neighbourDown):n1;
            // The cell takes the smallest positive neighbour plus one. The 255 default stands for
            // "no neighbour" and can never pass a byte limit. With the start cell at 1 and a limit
            // of 3, cells get 2 and 3 and nothing further.
            if(n1 > 0 && n1 < bitFlags[0]) {
               cells[center + rowOffset][center + colOffset] = (byte)(n1 + 1);
               return true;
            }
         }

         int mask = bitFlags[1] | bitFlags[2];
         int flagsA = bitFlags[1];
         int flagsB = bitFlags[2];
         step = 0;

         // The shift comes before the test, so bit 0 is never used and bit k looks for a reachable
         // cell at exactly distance k. The first distance that matches decides the flags. The cell
         // stays negative, so the flood does not grow from it.
         while(mask != 0) {
            ++step;
            mask >>>= 1;
            flagsA >>>= 1;
            flagsB >>>= 1;
            if((mask & 1) != 0 && this.isNearTarget(cells, center, rowOffset, colOffset, step)) {
               int flags = -cells[center + rowOffset][center + colOffset];
               if((flagsA & 1) != 0) {
                  flags |= 2;
               }

               if((flagsB & 1) != 0) {
                  flags |= 4;
               }

               cells[center + rowOffset][center + colOffset] = (byte)(-flags);
               return true;
            }
         }

         (new StringBuffer()).append("cannot reach, attack or use cane ").append(center).append(" ").append(rowOffset).append(" ").append(colOffset).toString();
         // -16 marks a cell the unit can neither enter nor reach. markCell treats it, like -8, as
         // empty.
         cells[center + rowOffset][center + colOffset] = -16;
         return false;
      } else {
         // Cells off the map get -1. markCell never flags them, and the flood never spreads from
         // them.
         cells[center + rowOffset][center + colOffset] = -1;
         return true;
      }
   }

   public final void computeRanges(Unit unit) {
      byte[] rangeStats;
      fillSlotInfo(rangeStats = this.stats, unit);
      int bitTotal = 0;
      int mask = rangeStats[3];
      int mask2 = rangeStats[2];

      // bitTotal ends as one more than the highest set bit of stats[3] or stats[2].
      while(mask != 0 || mask2 != 0) {
         ++bitTotal;
         mask >>>= 1;
         mask2 >>>= 1;
      }

      this.bitCount = (byte)bitTotal;
      // The grid must hold the farthest step plus the farthest reach ring. For example, a step
      // limit of 3 and masks up to bit 1 give radius 5, an 11x11 grid and origin (5,5).
      int radius = rangeStats[0] + bitTotal;
      this.pathGrid = new byte[2 * radius + 1][2 * radius + 1];
      this.rangeMap = new byte[2 * bitTotal + 1][2 * bitTotal + 1];
      this.gridOrigin = radius;
      int index = 0;
      int unusedB = 0;
      int tileCol = unit.posX / this.tileMap.tileWidth;
      int tileRow = unit.posY / this.tileMap.tileHeight;
      byte[] bitFlags = new byte[bitTotal];
      int mask1 = rangeStats[1];
      int mask3 = rangeStats[2];

      while(mask1 != 0 || mask3 != 0) {
         if((mask1 & 1) != 0) {
            bitFlags[index] |= 2;
         }

         if((mask3 & 1) != 0) {
            bitFlags[index] |= 4;
         }

         ++index;
         mask1 >>>= 1;
         mask3 >>>= 1;
      }

      this.fillRangeMap(bitTotal, bitFlags, bitTotal);
      byte[][] ring = new byte[2 * radius + 1][2 * radius + 1];
      countReachable(unit, ring, radius, 1, -1);
      // The unit's own cell counts as step 1, so a step limit of n allows n-1 moves.
      this.pathGrid[radius][radius] = 1;
      // breadth-first flood from the unit's own cell; queued cells are marked -8
      ImageDraw.allocQueue(radius * radius * 8);
      ImageDraw.enqueue(radius - 1);
      ImageDraw.enqueue(radius + 0);
      ImageDraw.enqueue(radius + 0);
      ImageDraw.enqueue(radius - 1);
      ImageDraw.enqueue(radius + 1);
      ImageDraw.enqueue(radius + 0);
      ImageDraw.enqueue(radius + 0);
      ImageDraw.enqueue(radius + 1);

      while(ImageDraw.queueSize() != 0) {
         int row = ImageDraw.dequeue();
         int col = ImageDraw.dequeue();
         // rangeStats is passed as bitFlags. Index 0 is the step limit, and indices 1 and 2 are
         // the reach masks.
         this.expandCell(this.pathGrid, radius, row - radius, col - radius, tileRow, tileCol, rangeStats, ring);
         // Only cells that got a step count spread further. Each neighbour is queued once, because
         // it turns -8 as soon as it is enqueued and only cells at 0 qualify.
         if(getCell(this.pathGrid, row, col) > 0) {
            if(getCell(this.pathGrid, row - 1, col) == 0) {
               ImageDraw.enqueue(row - 1);
               ImageDraw.enqueue(col);
               setCell(this.pathGrid, row - 1, col, (byte)(-8));
            }

            if(getCell(this.pathGrid, row, col - 1) == 0) {
               ImageDraw.enqueue(row);
               ImageDraw.enqueue(col - 1);
               setCell(this.pathGrid, row, col - 1, (byte)(-8));
            }

            if(getCell(this.pathGrid, row + 1, col) == 0) {
               ImageDraw.enqueue(row + 1);
               ImageDraw.enqueue(col);
               setCell(this.pathGrid, row + 1, col, (byte)(-8));
            }

            if(getCell(this.pathGrid, row, col + 1) == 0) {
               ImageDraw.enqueue(row);
               ImageDraw.enqueue(col + 1);
               setCell(this.pathGrid, row, col + 1, (byte)(-8));
            }
         }
      }

      for(int r = 0; r < 2 * radius + 1; ++r) {
         for(int c = 0; c < 2 * radius + 1; ++c) {
            if(this.pathGrid[r][c] > 0) {
               applyRings(this.pathGrid, r, c, bitTotal, bitFlags);
            }
         }
      }

      ImageDraw.releaseQueue();
   }

   private void fillRangeMap(int center, byte[] bitFlags, int limit) {
      int unused = 0;

      for(int r = 0; r < this.rangeMap.length; ++r) {
         for(int c = 0; c < this.rangeMap[r].length; ++c) {
            int dist;
            // Only distances below limit are flagged. With center equal to limit, the outer part
            // of the square stays 0.
            if((dist = Math.abs(center - r) + Math.abs(center - c)) < limit) {
               this.rangeMap[r][c] = (byte)(-bitFlags[dist]);
            } else {
               this.rangeMap[r][c] = 0;
            }
         }
      }

   }

   // marks every diamond ring around (row, col) with that distance's flags
   private void applyRings(byte[][] cells, int row, int col, int maxDist, byte[] bitFlags) {
      int unusedA = 0;
      int unusedB = 0;
      int unusedC = 0;
      int unusedD = 0;

      for(int dist = 1; dist < maxDist; ++dist) {
         byte flag;
         if((flag = bitFlags[dist]) != 0) {
            // k = 0 and k = dist touch the same corner cells twice, and ORing the same flag again
            // changes nothing. Distances start at 1, so the centre is never marked.
            for(int k = 0; k <= dist; ++k) {
               int other = dist - k;
               markCell(cells, row - k, col - other, flag);
               markCell(cells, row - k, col + other, flag);
               markCell(cells, row + k, col + other, flag);
               markCell(cells, row + k, col - other, flag);
            }
         }
      }

   }

   private int tileValue(int row, int col) {
      // With no level loaded, every tile reads as 0, so nothing counts as impassable.
      return this.currentLevel != -1?this.tileMap.tileAt(row, col):0;
   }

   public static void addUnit(Unit unit) {
      // levelTotal must stay below units.length. The slot is filled and the counter moved in one
      // step.
      units[levelTotal++] = unit;
   }
}
