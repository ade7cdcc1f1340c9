/*
 * Puts each of the three player units into state 5 in turn and declines each revive prompt with
 * SOFT2. Before moving on, it waits for register 18 to count the fallen unit, so the prompts never
 * overlap. After the third unit it waits for stageLost and the restart dialogue, accepts with UP
 * then FIRE, and checks the level as it reloads from scene 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play job 8, lose: each fallen unit offers the revive prompt; declining all of them ends in the defeat choice. */
public class DefeatTest {

    @Test
    public void losingAllUnitsOffersRestartWhichReloadsTheLevel() throws Exception {
        Object screen = Emu.newGame(false);
        for (int id = 1; id <= 3; id++) {
            // Emu.invoke matches setState by name and argument count only, and passes 5 boxed.
            Emu.call(Emu.unit(id), "setState", 5);
            Emu.awaitScene(17, -1);
            assertEquals("the revive prompt", 2, Emu.getInt(Emu.get("GameCanvas", "currentScene"), "itemIndex"));
            Emu.press(Emu.SOFT2);                          // decline: the unit falls
            Emu.awaitScene(3, -1);
            final int fallen = id;
            assertTrue(Emu.waitFor(3000, () -> ((byte[]) Emu.get("CommandInterpreter", "registers"))[18] == fallen));
            assertEquals("fallen", 5, Emu.getInt(Emu.unit(id), "state"));
        }
        assertTrue(Emu.waitFor(5000, () -> ((byte[]) Emu.get("CommandInterpreter", "registers"))[18] == 3));
        assertTrue("defeat", Emu.waitFor(5000, () -> (Boolean) Emu.get("GameScreen", "stageLost")));
        assertTrue("restart the level?", Emu.waitFor(10000, () -> (Boolean) Emu.get("GameScreen", "dialogVisible")));
        Emu.press(Emu.UP);                                 // yes
        Emu.press(Emu.FIRE);
        assertTrue("the level reloads", Emu.waitFor(10000, () -> Emu.scene() == 2));
        Emu.awaitScene(3, -1);
        // A count of 7 actors and the hero's hp of 22 are read as fresh level values; register 18
        // back at 0 means the fallen count was reset.
        assertTrue(Emu.waitFor(10000, () -> Emu.getInt("GameScreen", "actorCount") == 7));
        assertEquals(22, Emu.getInt(Emu.unit(1), "hp"));
        assertEquals(0, ((byte[]) Emu.get("CommandInterpreter", "registers"))[18]);
    }
}
