import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play job 8, win: the last enemy's death runs the level's check, the reward follows, then the next level. */
public class VictoryTest {

    @Test
    public void defeatingTheEnemiesRewardsAndLoadsTheNextLevel() throws Exception {
        Object screen = Emu.newGame(false);
        for (int id = 4; id <= 6; id++) {
            Emu.call(Emu.unit(id), "setState", 5);          // the death steps run as in a fight
        }
        assertTrue("victory", Emu.waitFor(5000, () -> (Boolean) Emu.get("GameScreen", "stageWon")));
        assertEquals(0, ((byte[]) Emu.get("CommandInterpreter", "registers"))[16]);
        assertTrue("the reward panel", Emu.waitFor(10000, () -> Emu.getInt(screen, "state") == 15));
        Emu.press(Emu.FIRE);
        assertTrue("500 gold from the level table", Emu.waitFor(3000, () -> Emu.getInt("Actor", "totalGold") == 500));
        assertTrue("the next level loads", Emu.waitFor(10000, () -> Emu.scene() == 2));
        assertEquals(4, Emu.getInt("GameCanvas", "levelNumber"));
        assertEquals("the slot now holds level 4", 4, ((Number) Emu.call("SaveStorage", "getByteAt", 0, 5, 0)).intValue());
        assertTrue("level 4 starts behind the purchase check", Emu.waitFor(20000, () -> Emu.scene() == 17));
        assertEquals(4, Emu.getInt("GameScreen", "levelNumber"));
    }
}
