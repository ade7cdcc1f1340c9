/*
 * Moves the hero, saves from the system menu, returns to the title and resumes the saved slot. The
 * hero walks two cells and waits. The save row is four downs into the system menu and the
 * return-to-title row is six downs. The slot byte must read 2 after saving, and after continuing
 * the seven actors come back with the hero at its saved position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play job 9: the system menu saves, returns to the title, and the slot then resumes the level. */
public class SaveResumeTest {

    @Test
    public void savedLevelResumesFromTheTitle() throws Exception {
        Object screen = Emu.newGame(false);
        // Fire selects the hero, two rights pick a cell two columns over, and fire moves it there.
        Emu.press(Emu.FIRE);                               // the hero walks two cells and waits
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor(5000, () -> (Boolean) Emu.get(screen, "inMenuMode")));
        // Up from the first action row reaches wait, item 9.
        Emu.press(Emu.UP);
        assertEquals("wait", 9, Emu.getInt(screen, "selectedItem"));
        Emu.press(Emu.FIRE);
        // The hero's state 2 shows it has finished its action.
        assertTrue(Emu.waitFor(3000, () -> Emu.getInt(Emu.unit(1), "state") == 2));

        Emu.press(Emu.SOFT1);
        assertEquals("system menu", 3, Emu.getInt(screen, "state"));
        for (int i = 0; i < 4; i++) {
            Emu.press(Emu.DOWN);
        }
        Emu.press(Emu.FIRE);
        Emu.press(Emu.UP);                                 // yes, save
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);                               // "game saved"
        assertEquals("the slot can be resumed", 2, ((Number) Emu.call("SaveStorage", "getByteAt", 0, 3, 0)).intValue());

        Emu.press(Emu.SOFT1);
        for (int i = 0; i < 6; i++) {
            Emu.press(Emu.DOWN);
        }
        Emu.press(Emu.FIRE);
        Emu.press(Emu.UP);                                 // yes, to the title
        Emu.press(Emu.FIRE);
        Emu.awaitScene(4, 1);

        // Fire on the title's first entry opens the save slots, where the first slot now shows
        // "Level 1".
        Emu.press(Emu.FIRE);
        Emu.awaitScene(20, 1);
        assertEquals("Level 1", ((String[]) Emu.get("GameScreen", "messageTexts"))[0]);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);                               // continue
        Emu.awaitScene(3, 1);
        assertTrue(Emu.waitFor(10000, () -> Emu.getInt("GameScreen", "actorCount") == 7));
        // The hero started on column 3, which is 72 pixels, and walked two cells of 24, giving 72
        // + 48.
        assertEquals("the hero is where it was saved", 72 + 48, Emu.getInt(Emu.unit(1), "posX"));
        assertEquals(0, Emu.getInt("GameScreen", "levelNumber"));
    }
}
