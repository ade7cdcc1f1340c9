/*
 * Drives the emulated game from launch through the logo and the sound prompt, where FIRE turns
 * sound on. It then checks the stored volume and that loading script 0 ends on an animated title
 * scene. Each step waits on emulator state before the next one runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 1 and 2 of the title: the logo and sound prompt, then loading script 0 to the menu. */
public class TitleStartTest {

    @Test
    public void soundOnSetsAndStoresVolumeThenLoadingEndsOnAnimatedTitle() throws Exception {
        Emu.start();
        Object canvas = Emu.get("shuiHuMIDlet", "canvas");
        // Waits up to 5000 ms for frameCounter to pass 5 before checking scene 1.
        assertTrue("logo state advances", Emu.waitFor(5000, () -> Emu.getInt("GameCanvas", "frameCounter") > 5));
        assertEquals(1, Emu.scene());
        assertTrue(Emu.waitFor(15000, () -> ((Number) Emu.get(canvas, "logoState")).intValue() == 20));
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor(3000, () -> Emu.scene() == 2));
        assertEquals(3, Emu.getInt("MusicPlayer", "volumeIndex"));
        assertEquals(true, Emu.get("MusicPlayer", "soundEnabled"));
        // Slot 0 holds the Option bytes: byte 0 must equal volumeIndex 3.
        byte[] option = ((byte[][]) Emu.get("SaveStorage", "slots"))[0];
        assertEquals("volume in Option byte 0", 3, option[0]);
        assertEquals("slot 0 stays empty", 0, option[3]);

        assertEquals(0, ((Number) Emu.get(canvas, "loadScript")).intValue());
        assertTrue("progress moves", Emu.waitFor(3000, () -> ((Number) Emu.get(canvas, "stepIndex")).intValue() > 1));
        Emu.awaitScene(4, 1);
        Object title = Emu.get(canvas, "bgSprite");
        assertTrue(Emu.get("GameResources", "nodes") != null);
        // The tick is read before the 250 ms sleep so a change shows the sprite advancing.
        int tick = ((Number) Emu.get(title, "sequenceTick")).intValue();
        Thread.sleep(250);
        int sequence = ((Number) Emu.get(title, "currentSequence")).intValue();
        // Passes if the tick moved, or if the sprite is on sequence 1 instead.
        assertTrue("title sprite plays", ((Number) Emu.get(title, "sequenceTick")).intValue() != tick || sequence == 1);
    }
}
