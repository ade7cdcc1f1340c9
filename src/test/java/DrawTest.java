/*
 * Calls Draw's static methods by reflection inside the running MIDlet, because its classes come
 * from the emulator's loader. BeforeClass brings the game to the title once for every test in the
 * class. The tests cover scene changes seen by the frame loop, the resource stream, wrapped text
 * heights, record stores and random ranges.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Draw's rules that every job rests on, run inside MicroEmulator with the game at its title. */
public class DrawTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Emu.toTitle(Emu.SOFT2);
    }

    @Test
    public void sceneChangeIsSeenByTheNextFrame() throws Exception {
        // changeScene writes the volatile fields directly, so getSceneId returns 6 with no wait;
        // the move to state 1 takes a frame.
        Emu.call("Draw", "changeScene", 6, 0);
        assertEquals(6, Emu.scene());
        assertTrue("scene 6 moves itself from state 0 to 1", Emu.waitFor(1000, () -> Emu.state() == 1));
        // A forced state 4 is expected to be set back to 1 by the scene's next frame.
        Emu.call("Draw", "setNextState", 4);
        assertTrue(Emu.waitFor(1000, () -> Emu.state() == 1));
        // Leaves the title scene running for whichever test comes next.
        Emu.call("Draw", "changeScene", 4, 0);
        Emu.awaitScene(4, 1);
    }

    @Test
    public void streamReadsTextTableAndRefusesMissingFile() throws Exception {
        Emu.call("Draw", "open", "/t0");
        // All the reads share one stream, so each value depends on the earlier reads having used
        // up exactly their bytes.
        assertEquals(81, Emu.call("Draw", "readCount"));
        assertEquals("Received:", Emu.call("Draw", "readString"));
        Emu.call("Draw", "skip", 2);                       // the length of "Move speed"
        assertEquals((byte) 'M', Emu.call("Draw", "readByte"));
        Emu.call("Draw", "close");
        try {
            // open throws IOException; reflection wraps it in InvocationTargetException, so the
            // test checks the cause.
            Emu.call("Draw", "open", "/no-such-file");
            fail();
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof IOException);
        }
    }

    @Test
    public void textBoxReturnsHeightOfWrappedLines() throws Exception {
        Graphics g = Image.createImage(100, 100).getGraphics();
        // The height is the number of lines times lineHeight: empty text returns 0 early, "one
        // line" gives offsets 0, 8 and so 10, and a newline makes two lines and 20.
        assertEquals(0, Emu.call("Draw", "drawTextBox", g, "", 100, 0, 0, 10, 20));
        assertEquals(10, Emu.call("Draw", "drawTextBox", g, "one line", 300, 0, 0, 10, 20));
        assertEquals(20, Emu.call("Draw", "drawTextBox", g, "one\nline", 300, 0, 0, 10, 20));
        int w = g.getFont().stringWidth("word");
        // Width w + 2 holds one word but not two; whether the space fits or not, each line ends
        // right after it, giving starts 0, 5 and 10 for three lines, or 30 px.
        assertEquals("breaks at spaces", 30, Emu.call("Draw", "drawTextBox", g, "word word word", w + 2, 0, 0, 10, 20));
        int[] lines = (int[]) Emu.call("Draw", "wrapLines", "wordword", w, g.getFont());
        // With no space to fall back on, the line breaks where the next character no longer fits,
        // at 4, and the last offset is the length, 8.
        assertArrayEquals("a word wider than the box breaks inside", new int[] {0, 4, 8}, lines);
    }

    @Test
    public void recordsRoundTripAndNewStoresReadAsZeros() throws Exception {
        // A store that does not exist yet reads as zeros of the asked size; the two-byte write
        // then reads back padded to three bytes.
        assertArrayEquals(new byte[3], (byte[]) Emu.call("Draw", "readRecord", "Fresh", 1, 3));
        Emu.call("Draw", "writeRecord", "Fresh", 1, new byte[] {7, 8});
        assertArrayEquals(new byte[] {7, 8, 0}, (byte[]) Emu.call("Draw", "readRecord", "Fresh", 1, 3));

        // The int is expected to survive clearSlot and a reload of slot 1, and the GameSave record
        // is read back at its full 2588 bytes.
        Emu.call("SaveStorage", "loadSave", 1, true);
        Emu.call("SaveStorage", "setInt", 1, 412, 123456);
        Emu.call("SaveStorage", "saveSave", 1, true);
        Emu.call("SaveStorage", "clearSlot", 1);
        Emu.call("SaveStorage", "loadSave", 1, true);
        assertEquals(123456, Emu.call("SaveStorage", "getInt", 1, 412));
        assertEquals(2588, ((byte[]) Emu.call("Draw", "readRecord", "GameSave", 1, 2588)).length);
    }

    @Test
    public void randomStaysInRangeAndRectsTouchInclusively() throws Exception {
        // A bound of 0 returns 0, and an empty range returns lo without drawing a number.
        assertEquals(0, Emu.call("Draw", "randomInt", 0));
        assertEquals(5, Emu.call("Draw", "randomRange", 5, 5));
        for (int i = 0; i < 50; i++) {
            int v = (Integer) Emu.call("Draw", "randomRange", 69, 100);
            assertTrue(v >= 69 && v < 100);
        }
        // Edges are inclusive: the first box spans 0 to 23, so a box at 23 touches it while one at
        // 24 does not.
        assertTrue((Boolean) Emu.call("Draw", "rectsOverlap", 0, 0, 23, 23, 23, 23, 2, 2));
        assertFalse((Boolean) Emu.call("Draw", "rectsOverlap", 0, 0, 23, 23, 24, 0, 2, 2));
    }
}
