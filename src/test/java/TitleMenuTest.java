/*
 * Walks the title menu with left and right and opens each entry with fire. Each entry must reach
 * its scene, and soft2 must bring back the title, scene 4. A return to the title resets the
 * selection to 0, so every walk starts from the first entry. Last, it turns more-games off,
 * re-enters the title and checks that the walk skips that entry.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 3: left/right walk the title menu, skipping more-games when the descriptor disables it; fire opens each entry. */
public class TitleMenuTest {

    private static int selected() throws Exception {
        return ((Number) Emu.call("MenuCursor", "getSelected")).intValue();
    }

    /**
     * Opens the selected entry, waits for its scene, then backs out and waits for the title.
     */
    private static void openAndBack(int scene) throws Exception {
        Emu.press(Emu.FIRE);
        Emu.awaitScene(scene, -1);
        Emu.press(Emu.SOFT2);
        Emu.awaitScene(4, 1);
    }

    @Test
    public void arrowsMoveAndFireOpensEachEntry() throws Exception {
        Emu.toTitle(Emu.SOFT2);
        assertEquals(0, selected());
        openAndBack(20);                                 // start: save slots
        Emu.press(Emu.RIGHT);
        assertEquals(1, selected());
        openAndBack(21);                                 // options
        // Two rights from 0 after the return from options reach help, index 2.
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        Emu.awaitScene(8, -1);                           // help
        Emu.press(Emu.SOFT2);
        Emu.awaitScene(4, 1);
        // The return from help set the selection to 0 again, so three rights give 3.
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.RIGHT);
        assertEquals(3, selected());
        openAndBack(7);                                  // credits
        Emu.press(Emu.LEFT);
        assertEquals("left from start wraps to exit", 5, selected());
        Emu.press(Emu.LEFT);
        assertEquals("more games is offered", 4, selected());

        Emu.set("GameCanvas", "moreGameEnabled", false);
        // Re-entering the title rebuilds the menu with the new setting.
        Emu.call("Draw", "changeScene", 4, 0);
        Emu.awaitScene(4, 1);
        Emu.press(Emu.LEFT);
        Emu.press(Emu.LEFT);
        // Left from 0 wraps to 5, and the next left jumps over 4 to 3.
        assertEquals("more games skipped", 3, selected());
    }
}
