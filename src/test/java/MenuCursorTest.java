/*
 * Tests MenuCursor's selection rules on the title menu table, six entries numbered 0 to 5. move's
 * first two flags step backward and forward. With its third flag true it wraps around the ends;
 * with it false it stops there. Entries passed to markSkipped are never landed on.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuCursorTest {

    @Test
    public void titleMenuWrapsAndSkipsMarkedEntry() {
        MenuCursor.setMenu(0, MenuCursor.menuTable[0], 0, 5);
        MenuCursor.markSkipped(4);
        // Left from 0 wraps to the last entry, 5.
        MenuCursor.move(true, false, true);
        assertEquals(5, MenuCursor.getSelected());
        assertEquals(32, MenuCursor.getItem(MenuCursor.getSelected()) & 0xFFFF);
        MenuCursor.move(true, false, true);
        assertEquals("left from 5 jumps over the skipped 4", 3, MenuCursor.getSelected());
        // Right from 3 jumps over 4 to 5, and the next right wraps to 0.
        MenuCursor.move(false, true, true);
        assertEquals(5, MenuCursor.getSelected());
        MenuCursor.move(false, true, true);
        assertEquals(0, MenuCursor.getSelected());
        // Past the last entry getItem returns -1.
        assertEquals(-1, MenuCursor.getItem(6));
    }

    @Test
    public void steppedMovesJumpOverMarkedEntriesAndStopAtTheEnds() {
        MenuCursor.setMenu(0, MenuCursor.menuTable[0], 0, 5);
        MenuCursor.markSkipped(1);
        MenuCursor.move(false, true, false);
        assertEquals("down from 0 jumps over the skipped 1", 2, MenuCursor.getSelected());
        MenuCursor.move(true, false, false);
        assertEquals(0, MenuCursor.getSelected());
        MenuCursor.move(true, false, false);
        assertEquals("no wrap at the top", 0, MenuCursor.getSelected());
    }
}
