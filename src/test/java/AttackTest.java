/*
 * Plays one attack through Emu. newGame leaves the free cursor, and a fixed key sequence then
 * selects the hero, moves it and opens the action menu. After that the test polls game fields by
 * reflection for each stage in turn: the battle scene, the bandit's death, the enemy counter and
 * the level-up. Each stage has its own timeout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play job 4: attack an enemy in range; the battle scene, damage, death and the level-up follow Actor's rules. */
public class AttackTest {

    @Test
    public void heroAttacksKillsAndLevelsUp() throws Exception {
        Object screen = Emu.newGame(false);
        Object hero = Emu.unit(1);
        Object bandit = Emu.unit(5);
        Emu.set(hero, "hitMode", (byte) 1);                 // this fight always hits, never crits
        // hp is lowered before the fight so that a single hit ends it; the later check expects 0.
        Emu.set(bandit, "hp", (byte) 5);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.RIGHT);
        Emu.press(Emu.FIRE);
        // The move plays over several frames, so the menu is polled for up to 5 s.
        assertTrue(Emu.waitFor(5000, () -> (Boolean) Emu.get(screen, "inMenuMode")));
        assertEquals("attack is the first row", 6, Emu.getInt(screen, "selectedItem"));
        Emu.press(Emu.FIRE);
        assertEquals("target and forecast", 6, Emu.getInt(screen, "state"));
        Emu.press(Emu.FIRE);
        assertTrue("the battle scene plays", Emu.waitFor(3000, () -> (Boolean) Emu.get("Actor", "battleActive")));
        assertTrue(Emu.waitFor(15000, () -> Emu.getInt(bandit, "state") == 5));
        assertEquals(0, Emu.getInt(bandit, "hp"));
        assertEquals("enemies left", 2, ((byte[]) Emu.get("CommandInterpreter", "registers"))[16]);
        assertTrue("90 exp plus the kill makes level 2", Emu.waitFor(10000, () -> Emu.getInt(hero, "level") == 2));
        assertTrue(Emu.getInt(hero, "experience") < 100);
        // At most ten presses, with the hero's state checked before each one, so no extra presses
        // are left queued.
        for (int i = 0; i < 10 && Emu.getInt(hero, "state") != 2; i++) {
            Emu.press(Emu.FIRE);                            // close the level-up popup
        }
        assertEquals("the hero's action is over", 2, Emu.getInt(hero, "state"));
    }
}
