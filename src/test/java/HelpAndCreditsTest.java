/*
 * Drives the help and credits scenes from the title and the help page reached from the play system
 * menu. Title help moves between topics with left/right and scrolls with down/up, checked through
 * selectedIndex, listScrollSteps and listY. The credits are checked by waiting for creditsY to go
 * negative and then return to 50. In play, one scroll step must not move the text past the lowest
 * line the first page showed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 5 and 6: help pages through its topics and scrolls long ones; the credits scroll and loop.
 * In play, the system menu's help scrolls no further than the screen showed.
 */
public class HelpAndCreditsTest {

    @Test
    public void helpPagesAndScrollsAndBackReturns() throws Exception {
        Emu.toTitle(Emu.SOFT2);
        Object canvas = Emu.get("shuiHuMIDlet", "canvas");
        // Two rights from the first entry reach help.
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        Emu.awaitScene(8, 1);
        assertEquals(0, ((Number) Emu.get(canvas, "selectedIndex")).intValue());
        Emu.press(Emu.DOWN);
        assertEquals("the first topic is long enough to scroll", 1, ((Number) Emu.get(canvas, "listScrollSteps")).intValue());
        // One scroll step moves the list up by 126 pixels from its start at y 75, and up restores
        // it.
        assertEquals(75 - 126, ((Number) Emu.get(canvas, "listY")).intValue());
        Emu.press(Emu.UP);
        assertEquals(75, ((Number) Emu.get(canvas, "listY")).intValue());
        Emu.press(Emu.LEFT);
        // The topics run 0 to 15, so left from 0 gives 15, and two rights then give 0 and 1.
        assertEquals("left from the first topic wraps to the last", 15, ((Number) Emu.get(canvas, "selectedIndex")).intValue());
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.RIGHT);
        assertEquals(1, ((Number) Emu.get(canvas, "selectedIndex")).intValue());
        Emu.press(Emu.DOWN);
        assertEquals("a one-line topic does not scroll", 0, ((Number) Emu.get(canvas, "listScrollSteps")).intValue());
        Emu.press(Emu.SOFT2);
        Emu.awaitScene(4, -1);

        // Three rights reach the credits entry.
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        Emu.awaitScene(7, -1);
        assertTrue("the text scrolls up", Emu.waitFor(8000, () -> ((Number) Emu.get(canvas, "creditsY")).intValue() < 0));
        // Returning to 50, the start position, shows the scroll loops instead of stopping.
        assertTrue("and starts over", Emu.waitFor(20000, () -> ((Number) Emu.get(canvas, "creditsY")).intValue() == 50));
        Emu.press(Emu.SOFT2);
        Emu.awaitScene(4, -1);
    }

    @Test
    public void inPlayHelpScrollsNoFurtherThanTheScreenShowed() throws Exception {
        Object screen = Emu.newGame(false);
        Emu.press(Emu.SOFT1);
        // Three downs in the system menu reach help, which is state 27.
        for (int i = 0; i < 3; i++) {
            Emu.press(Emu.DOWN);
        }
        Emu.press(Emu.FIRE);
        assertEquals("help", 27, Emu.getInt(screen, "state"));
        int top = Emu.getInt(screen, "helpTextY");
        Emu.press(Emu.DOWN);
        int step = top - Emu.getInt(screen, "helpTextY");
        assertTrue("topic 1 scrolls", step > 0);
        // The lowest y shown is the page bottom or the screen bottom, whichever is smaller. One
        // down step may move the text up by at most the distance from the top to that line.
        int shownBottom = Math.min(top + Emu.getInt(screen, "pageHeight"), Emu.getInt("GameScreen", "screenHeight"));
        assertTrue("the text below y " + shownBottom + " was never on screen", top + step <= shownBottom);
    }
}
