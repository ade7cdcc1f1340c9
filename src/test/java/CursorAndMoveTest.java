/*
 * Drives one unit selection with key presses and checks the map and screen fields after each one.
 * Emu.press waits for a drawn frame after both the press and the release, so reads made right
 * after it see the key's effect. Positions are in pixels of 24 px cells.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play jobs 2 and 3: the cursor scrolls the map and shows the unit card; a unit's range, path and move. */
public class CursorAndMoveTest {

    @Test
    public void cursorScrollsAndSelectedUnitWalksItsPath() throws Exception {
        Object screen = Emu.newGame(false);
        Object hero = Emu.unit(1);
        int viewY = Emu.getInt("GameScreen", "viewY");
        Emu.press(Emu.DOWN);
        // At the margin, DOWN moves the view by one whole cell and leaves the cursor in place.
        assertEquals("the cursor at the margin scrolls the map", viewY + 24, Emu.getInt("GameScreen", "viewY"));
        assertEquals(-1, Emu.getInt(screen, "selectedIndex"));
        Emu.press(Emu.UP);
        assertEquals("the hero's card", 1, Emu.getInt(screen, "selectedIndex"));
        assertTrue("the card slides in", Emu.waitFor(2000, () -> Emu.getInt(screen, "unitCardX") == 6));

        Emu.press(Emu.FIRE);
        assertEquals(1, Emu.getInt(screen, "state"));
        byte[][] reach = (byte[][]) Emu.get(screen, "grid");
        int r = Emu.getInt(screen, "reachRadius");
        // grid is centred on the hero: index r, r is its own cell, with reachRadius cells on each
        // side.
        assertEquals("own cell is step 1", 1, reach[r][r]);
        Emu.press(Emu.UP);
        Emu.press(Emu.LEFT);
        Emu.press(Emu.FIRE);
        assertEquals("fire on the lancer's cell does nothing", 1, Emu.getInt(screen, "state"));
        Emu.press(Emu.DOWN);
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.RIGHT);
        // UP, LEFT, DOWN and RIGHT bring the cursor back to the start cell, so only the last two
        // RIGHT steps are left in the path.
        assertEquals("start cell plus two steps", 3, Emu.getInt(screen, "pathLength"));
        int[] path = (int[]) Emu.get(screen, "moveDirs");
        assertEquals(4, path[1]);
        assertEquals(4, path[2]);
        Emu.press(Emu.FIRE);
        // 72 + 48 is the start x plus two 24 px cells; posY 264 shows that the move stayed in its
        // row.
        assertTrue("the hero walks two cells right", Emu.waitFor(5000, () -> Emu.getInt(hero, "posX") == 72 + 48));
        assertTrue("then the action menu", Emu.waitFor(3000, () -> Emu.getInt(screen, "state") == 2));
        assertEquals(264, Emu.getInt(hero, "posY"));
    }
}
