import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameScreen rules the play jobs rest on, on the first level's map. */
public class GameScreenRulesTest {

    private static Object screen;

    @BeforeClass
    public static void startLevel() throws Exception {
        screen = Emu.newGame(false);
    }

    private static int steps(int col, int row, int fromCol, int fromRow) throws Exception {
        byte[][] grid = (byte[][]) Emu.get(screen, "grid");
        int r = Emu.getInt(screen, "reachRadius");
        return grid[r + row - fromRow][r + col - fromCol];
    }

    @Test
    public void reachStopsAtRocksAndAtTheStepLimit() throws Exception {
        Object hero = Emu.unit(1);
        Emu.set(hero, "posX", 4 * 24);                     // next to the rocks at (5,8) and (6,8)
        Emu.set(hero, "posY", 8 * 24);
        Emu.call(screen, "computeReach", hero);
        assertEquals("four moves", 5, ((byte[]) Emu.get(screen, "cellFlags"))[0]);
        assertEquals(1, steps(4, 8, 4, 8));
        assertEquals(2, steps(4, 9, 4, 8));
        assertTrue("a rock is not a step", steps(5, 8, 4, 8) <= 0);
        assertEquals(4, steps(6, 9, 4, 8));
        assertTrue("three cells away, but five moves around the rocks", steps(7, 8, 4, 8) <= 0);
        assertEquals(5, steps(4, 4, 4, 8));

        Emu.set(screen, "path2", new int[5]);              // as selectUnitAt sizes it
        Emu.call(screen, "tracePath", Emu.getInt(screen, "reachRadius"), 2, 1);
        assertEquals(4, Emu.getInt(screen, "pathLength"));
        int[] path = (int[]) Emu.get(screen, "path2");
        int downs = 0, rights = 0;
        for (int i = 1; i < 4; i++) {
            downs += path[i] == 2 ? 1 : 0;
            rights += path[i] == 4 ? 1 : 0;
        }
        assertEquals("one step down", 1, downs);
        assertEquals("two steps right", 2, rights);
    }

    @Test
    public void savedUnitsComeBackFromTheSlot() throws Exception {
        Object lancer = Emu.unit(2);
        Emu.set(lancer, "hp", (byte) 7);
        Emu.set(lancer, "itemSlot", (byte) 1);
        Emu.call(screen, "writeState");
        Emu.set(lancer, "hp", (byte) 20);
        Emu.set(lancer, "itemSlot", (byte) 6);
        Emu.set(lancer, "posX", 0);
        Emu.call(screen, "loadState");
        assertEquals(7, Emu.getInt(lancer, "hp"));
        assertEquals(1, Emu.getInt(lancer, "itemSlot"));
        assertEquals(2 * 24, Emu.getInt(lancer, "posX"));
        assertEquals("a bandit too", 12, Emu.getInt(Emu.unit(5), "hp"));
    }
}
