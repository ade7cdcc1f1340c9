import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 7: the exit confirm box; "no" closes it, "yes" shows the more-games prompt whose choice ends the MIDlet. */
public class ExitTest {

    @Test
    public void noClosesYesLeadsThroughMoreGamesToTheEnd() throws Exception {
        Emu.toTitle(Emu.SOFT2);
        Object canvas = Emu.get("shuiHuMIDlet", "canvas");
        Emu.press(Emu.LEFT);
        Emu.press(Emu.FIRE);
        assertEquals(true, Emu.get(canvas, "confirmOpen"));
        Emu.press(Emu.FIRE);                                // "no" is preselected
        assertEquals(false, Emu.get(canvas, "confirmOpen"));
        assertEquals(4, Emu.scene());
        Emu.press(Emu.FIRE);
        Emu.press(Emu.UP);
        Emu.press(Emu.SOFT2);                               // backs out on "yes"
        Emu.press(Emu.LEFT);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);                                // "no" is preselected again
        assertEquals(false, Emu.get(canvas, "confirmOpen"));
        assertEquals(4, Emu.scene());
        Emu.press(Emu.FIRE);
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);                                // "yes"
        Emu.awaitScene(22, -1);
        Emu.press(Emu.SOFT2);                               // more-games prompt: exit
        Thread.sleep(300);
        assertNull("the MIDlet is destroyed", Emu.get("shuiHuMIDlet", "canvas"));
    }
}
