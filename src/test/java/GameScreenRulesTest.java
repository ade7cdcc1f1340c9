/*
 * Checks GameScreen's map rules on the first level: reach and path tracing on the step grid,
 * shortest enemy paths, selling from the shop's second page, stepping to the previous unit past a
 * fallen one, and saving and loading units. One game is started for the whole class and screen is
 * shared. The hero's move, the killed chief and the sold elixir therefore stay in place for
 * whichever tests run afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameScreen rules the play jobs rest on, on the first level's map. */
public class GameScreenRulesTest {

    /**
     * Set once in startLevel and read by every test.
     */
    private static Object screen;

    @BeforeClass
    public static void startLevel() throws Exception {
        screen = Emu.newGame(false);
    }

    /**
     * The step grid is centred on the unit, offset by reachRadius r, so the unit's own cell is
     * grid[r][r]. The unit's cell holds 1 and a cell n moves away holds n+1; 0 or below means
     * unreachable. For example, (4,9) from (4,8) reads grid[r+1][r] and gives 2.
     */
    private static int steps(int col, int row, int fromCol, int fromRow) throws Exception {
        byte[][] grid = (byte[][]) Emu.get(screen, "grid");
        int r = Emu.getInt(screen, "reachRadius");
        return grid[r + row - fromRow][r + col - fromCol];
    }

    @Test
    public void reachStopsAtRocksAndAtTheStepLimit() throws Exception {
        Object hero = Emu.unit(1);
        // Positions are in pixels at 24 per cell, so 4 * 24 puts the hero on column 4.
        Emu.set(hero, "posX", 4 * 24);                     // next to the rocks at (5,8) and (6,8)
        Emu.set(hero, "posY", 8 * 24);
        Emu.call(screen, "computeReach", hero);
        assertEquals("four moves", 5, ((byte[]) Emu.get(screen, "reachStats"))[0]);
        assertEquals(1, steps(4, 8, 4, 8));
        assertEquals(2, steps(4, 9, 4, 8));
        assertTrue("a rock is not a step", steps(5, 8, 4, 8) <= 0);
        // (6,9) is three moves away, (4,9), (5,9), (6,9), because the rock at (5,8) blocks the
        // straight line, so it holds 4.
        assertEquals(4, steps(6, 9, 4, 8));
        // Going around the rocks takes (4,9), (5,9), (6,9), (7,9), (7,8), which is five moves, one
        // more than the limit, so the cell stays unreachable.
        assertTrue("three cells away, but five moves around the rocks", steps(7, 8, 4, 8) <= 0);
        assertEquals(5, steps(4, 4, 4, 8));

        Emu.set(screen, "moveDirs", new int[5]);              // as selectUnitAt sizes it
        // The target is offset (2,1) from the unit, which is cell (6,9) with step value 4, so four
        // entries are traced. Entries 1 to 3 are the moves, coded 2 for down and 4 for right.
        Emu.call(screen, "tracePath", Emu.getInt(screen, "reachRadius"), 2, 1);
        assertEquals(4, Emu.getInt(screen, "pathLength"));
        int[] path = (int[]) Emu.get(screen, "moveDirs");
        int downs = 0, rights = 0;
        for (int i = 1; i < 4; i++) {
            downs += path[i] == 2 ? 1 : 0;
            rights += path[i] == 4 ? 1 : 0;
        }
        assertEquals("one step down", 1, downs);
        assertEquals("two steps right", 2, rights);
    }

    @Test
    public void enemyPathsAreShortest() throws Exception {
        Object engine = Emu.get("GameScreen", "pathFinder");
        // Swaps in the second level's map for this test only; the finally block reloads the first
        // level's map so the other tests see it.
        Emu.call("GameResources", "loadMapData", 2);       // the second level's two ridges
        try {
            Emu.call(engine, "setGoal", 5 * 24, 1 * 24);
            int[] path = (int[]) Emu.call(engine, "findPath", 5 * 24, 9 * 24);
            // Going straight from row 9 to row 1 takes eight steps, so twelve means four sideways
            // steps through the gaps. The path array also holds the start cell, which the
            // one-entry result below confirms.
            assertEquals("twelve steps through both gaps", 13, path.length);
            Emu.call(engine, "setGoal", 5 * 24, 9 * 24);
            assertEquals("a start in the goal cell", 1, ((int[]) Emu.call(engine, "findPath", 5 * 24, 9 * 24)).length);
        } finally {
            Emu.call("GameResources", "loadMapData", 1);
        }
    }

    @Test
    public void sellingOnTheSecondPageOffersAndSellsTheItemShown() throws Exception {
        byte[] ids = (byte[]) Emu.get("Actor", "itemIds");
        byte[] counts = (byte[]) Emu.get("Actor", "itemCounts");
        // Filling slots 2 to 4 pushes slot 5 to the top of the second page.
        for (int i = 2; i < 5; i++) {                      // after the hero sword and vulneraries
            ids[i] = 32;
            counts[i] = 1;
        }
        ids[5] = 33;                                       // an elixir, first on the second page
        counts[5] = 3;
        int gold = Emu.getInt("Actor", "totalGold");
        Emu.press(Emu.SOFT1);                              // system menu: the shop
        Emu.press(Emu.FIRE);
        Emu.press(Emu.DOWN);                               // sell
        Emu.press(Emu.FIRE);
        // Five downs from the first row land on slot 5, the elixir.
        for (int i = 0; i < 5; i++) {
            Emu.press(Emu.DOWN);
        }
        Emu.press(Emu.FIRE);
        assertEquals("Sell for 150 gold?", ((String[]) Emu.get("GameScreen", "messageTexts"))[1]);
        Emu.press(Emu.FIRE);                               // yes
        assertEquals(gold + 150, Emu.getInt("Actor", "totalGold"));
        // -1 marks an emptied bag slot.
        assertEquals("the elixir is gone", -1, ids[5]);
        for (int i = 0; i < 3; i++) {
            Emu.press(Emu.SOFT2);                          // back to the map
        }
        assertEquals(0, Emu.getInt(screen, "state"));
    }

    @Test
    public void previousUnitWrapsPastFallenUnits() throws Exception {
        // Killing the chief, first in the enemies' list, leaves nothing standing before the
        // bandit, so stepping back has to wrap.
        Emu.call(Emu.unit(4), "kill");                     // the chief, first in the enemies' list
        Emu.cursorTo(7, 11);                               // a bandit
        Emu.press(42);                                     // *: its details
        Emu.press(Emu.UP);                                 // the previous unit
        assertEquals("none before it stands, so the last one", 6, Emu.getInt(screen, "selectedIndex"));
        Emu.press(Emu.SOFT2);
    }

    @Test
    public void savedUnitsComeBackFromTheSlot() throws Exception {
        Object lancer = Emu.unit(2);
        Emu.set(lancer, "hp", (byte) 7);
        Emu.set(lancer, "equippedItem", (byte) 1);
        // The lancer's hp and equipped item are saved here, then changed and moved to column 0, so
        // that loadState has something to restore.
        Emu.call(screen, "writeState");
        Emu.set(lancer, "hp", (byte) 20);
        Emu.set(lancer, "equippedItem", (byte) 6);
        Emu.set(lancer, "posX", 0);
        Emu.call(screen, "loadState");
        assertEquals(7, Emu.getInt(lancer, "hp"));
        assertEquals(1, Emu.getInt(lancer, "equippedItem"));
        // The position comes back as the lancer's saved column 2.
        assertEquals(2 * 24, Emu.getInt(lancer, "posX"));
        assertEquals("a bandit too", 12, Emu.getInt(Emu.unit(5), "hp"));
    }
}
