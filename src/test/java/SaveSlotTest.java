/*
 * Checks the save-slot screen with slot 1 empty and slot 2 marked used through SaveStorage. The
 * two labels must read "Empty" and "Level 2". On the used slot, "clear" answered with "no" keeps
 * its byte at 2; answered with "yes" it sets the byte to 0. Choosing the empty slot then moves to
 * scene 2 with loadScript 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 8: the save-slot screen lists both slots; an empty one starts a new game, a used one offers continue/clear. */
public class SaveSlotTest {

    @Test
    public void emptySlotStartsNewGameUsedSlotCanBeCleared() throws Exception {
        Emu.toTitle(Emu.SOFT2);
        Object canvas = Emu.get("shuiHuMIDlet", "canvas");
        // Byte (0,3,1) is the used mark that the clear step later resets.
        Emu.call("SaveStorage", "setByteAt", 0, 3, 1, (byte) 2);    // slot 2 holds a game at level 4
        Emu.call("SaveStorage", "setByteAt", 0, 5, 1, (byte) 4);
        Emu.press(Emu.FIRE);
        Emu.awaitScene(20, 1);
        String[] labels = (String[]) Emu.get("GameScreen", "messageTexts");
        assertEquals("Empty", labels[0]);
        assertEquals("Level 2", labels[1]);

        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertEquals(true, Emu.get(canvas, "saveMenuOpen"));
        Emu.press(Emu.DOWN);                                // "clear"
        Emu.press(Emu.FIRE);
        assertEquals(true, Emu.get(canvas, "confirmOpen"));
        Emu.press(Emu.FIRE);                                // "no" is preselected
        assertEquals(false, Emu.get(canvas, "saveMenuOpen"));
        // "No" closes the save menu and leaves the slot marked.
        assertEquals(2, ((Number) Emu.call("SaveStorage", "getByteAt", 0, 3, 1)).intValue());
        Emu.press(Emu.FIRE);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.UP);                                  // "yes"
        Emu.press(Emu.FIRE);
        assertEquals(0, ((Number) Emu.call("SaveStorage", "getByteAt", 0, 3, 1)).intValue());
        // labels is the array read before clearing, so this shows the screen rewrites that array
        // in place.
        assertEquals("Empty", labels[1]);

        // Up moves to the empty first slot, and fire starts a new game there.
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        assertEquals(2, Emu.scene());
        assertEquals(1, ((Number) Emu.get(canvas, "loadScript")).intValue());
        assertEquals(3, Emu.getInt("GameCanvas", "levelNumber"));
    }
}
