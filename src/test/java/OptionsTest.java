/*
 * Changes each options row from the title, checks that the settings are written to the "Option"
 * record when the MIDlet exits, and checks that they are read back. The three rows are fast move,
 * volume and battle scenes, each changed with left or right after down moves between them. To
 * prove the values come from the record, the test resets the settings in memory and then calls
 * loadSettings.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: each options row changes its setting; back returns; the settings are written at exit and read at start. */
public class OptionsTest {

    @Test
    public void rowsChangeSettingsWhichSurviveARestart() throws Exception {
        Emu.toTitle(Emu.SOFT2);
        assertEquals("sound off gives volume 0", 0, Emu.getInt("MusicPlayer", "volumeIndex"));
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        Emu.awaitScene(21, -1);
        // Right on row 0 turns fast move on.
        Emu.press(Emu.RIGHT);                                   // row 0: fast move
        assertEquals(true, Emu.get("GameScreen", "fastMove"));
        Emu.press(Emu.DOWN);
        Emu.press(Emu.RIGHT);                                   // row 1: volume up
        // Two rights raise the volume from 0 to 2.
        Emu.press(Emu.RIGHT);
        assertEquals(2, Emu.getInt("MusicPlayer", "volumeIndex"));
        Emu.press(Emu.DOWN);
        Emu.press(Emu.LEFT);                                    // row 2: battle scenes
        assertEquals(false, Emu.get("GameScreen", "showBattleScenes"));
        Emu.press(Emu.DOWN);
        // Down on the last row leaves the cursor at 2.
        assertEquals("rows stop at 2", 2, Emu.getInt("GameScreen", "entryCursor"));
        Emu.press(Emu.SOFT2);
        Emu.awaitScene(4, -1);

        Object canvas = Emu.get("shuiHuMIDlet", "canvas");
        Emu.call("GameCanvas", "exitMidlet");
        byte[] option = (byte[]) Emu.call("Draw", "readRecord", "Option", 1, 20);
        // The record holds volume in byte 0, battle scenes in byte 1 and fast move in byte 2.
        assertEquals(2, option[0]);
        assertEquals("battle scenes off is stored inverted", 1, option[1]);
        assertEquals(1, option[2]);

        // These values differ from the stored ones, so the checks after loadSettings only pass if
        // they are read from the record.
        Emu.set("GameScreen", "fastMove", false);
        Emu.set("GameScreen", "showBattleScenes", true);
        Emu.call("MusicPlayer", "setVolumeIndex", 0);
        Emu.call(canvas, "loadSettings");
        assertEquals(2, Emu.getInt("MusicPlayer", "volumeIndex"));
        assertEquals(true, Emu.get("GameScreen", "fastMove"));
        assertEquals(false, Emu.get("GameScreen", "showBattleScenes"));
    }
}
