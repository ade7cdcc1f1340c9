/*
 * Checks BaseSprite animation and drawing on a sprite made from row 40 by
 * GameResources.createSprite. A sequence given a cycle count hides the sprite at the end of its
 * last cycle, while one without a count keeps looping. Drawing is checked pixel by pixel on
 * off-screen images, once normally and once with type 1, which places the image left of its point.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** BaseSprite under MovingSprite: sprites read from "/u" files through GameResources.createSprite. */
public class SpriteTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Emu.toTitle(Emu.SOFT2);
    }

    @Test
    public void countedSequenceHidesAfterItsCyclesUncountedLoops() throws Exception {
        Object s = Emu.call("GameResources", "createSprite", 40);
        // Sequence 3 with a count of 2 cycles.
        Emu.call(s, "setSequence", 3, 2);
        int ticks = (Integer) Emu.get(s, "sequenceLength");
        assertEquals(8, ticks);
        assertEquals(3, Emu.get(s, "currentSequence"));
        // With 8 ticks per cycle, 15 updates stay within the second cycle and the 16th ends it.
        for (int i = 0; i < 2 * ticks - 1; i++) {
            Emu.call(s, "update");
        }
        assertEquals(true, Emu.get(s, "visible"));
        Emu.call(s, "update");
        assertEquals("hidden at the end of the second cycle", false, Emu.get(s, "visible"));

        Emu.call(s, "setSequence", 1);
        assertEquals(true, Emu.get(s, "visible"));
        // Forty updates are five full cycles of 8, so the tick is back at 0 and the sprite is
        // still visible.
        for (int i = 0; i < 5 * ticks; i++) {
            Emu.call(s, "update");
        }
        assertEquals(true, Emu.get(s, "visible"));
        assertEquals(0, Emu.get(s, "sequenceTick"));
    }

    @Test
    public void drawsItsImageAndMirrorsForType1() throws Exception {
        Object s = Emu.call("GameResources", "createSprite", 40);     // row 40: image 110, 24x24
        Image canvas = Image.createImage(80, 40);
        Emu.set(s, "x", 30);
        Emu.set(s, "y", 8);
        Emu.call(s, "draw", canvas.getGraphics());
        // (31,9) lies inside the 24x24 image drawn at (30,8).
        int blue = pixel(canvas, 31, 9);
        assertTrue((blue & 0xFF) > 200 && ((blue >> 16) & 0xFF) < 100);
        // (53,31) is the image's last pixel, 30 + 23 and 8 + 23, and (29,9) is just left of it.
        assertEquals(blue, pixel(canvas, 53, 31));
        assertFalse(pixel(canvas, 29, 9) == blue);

        Image mirrored = Image.createImage(80, 40);
        Emu.set(s, "type", (byte) 1);
        Emu.call(s, "draw", mirrored.getGraphics());
        // Type 1 covers x 6 to 29, which is the 24 pixels ending at the point, so (6,9) matches
        // and (31,9) does not.
        assertEquals("type 1 draws left of its point", blue, pixel(mirrored, 6, 9));
        assertFalse(pixel(mirrored, 31, 9) == blue);
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        // Only the RGB bits are compared; the alpha bits are masked off.
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
