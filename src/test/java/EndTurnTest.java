/*
 * Ends the player's turn from the turn menu and checks that the turn passes to the enemy side and
 * back. The test starts a new game, opens the turn menu on an empty cell and confirms ending the
 * turn. It then waits for turnSide to reach 2 and to return to 0 with turnChanging false. Last, it
 * checks the bandit's position, the turns-begun register, the queued dialogue and that input is
 * enabled again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play job 6: ending the turn lets the enemy side move and attack, then the player's turn comes back. */
public class EndTurnTest {

    @Test
    public void enemiesActThenPlayerTurnReturnsWithItsDialogue() throws Exception {
        Object screen = Emu.newGame(false);
        Object bandit = Emu.unit(5);
        int banditX = Emu.getInt(bandit, "posX");
        // Fire on a cell without a unit opens the turn menu instead of selecting a unit.
        Emu.cursorTo(4, 12);                               // an empty cell
        Emu.press(Emu.FIRE);
        assertEquals("turn menu", 21, Emu.getInt(screen, "state"));
        // Three downs reach the end-turn row, and fire then asks for a yes/no confirmation.
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertEquals(true, Emu.get("GameScreen", "dialogVisible"));
        Emu.press(Emu.UP);                                 // yes, end the turn
        Emu.press(Emu.FIRE);
        assertTrue("the enemy side's turn", Emu.waitFor(5000, () -> Emu.getInt(screen, "turnSide") == 2));
        // The enemy phase plays its moves before control returns, so this wait is far longer than
        // the five seconds allowed for the switch to the enemy side.
        assertTrue("the player's turn comes back", Emu.waitFor(60000,
                () -> Emu.getInt(screen, "turnSide") == 0 && !(Boolean) Emu.get(screen, "turnChanging")));
        // banditX was read before the turn, so a smaller posX means the bandit moved left.
        assertTrue("the bandit walked toward the hero", Emu.getInt(bandit, "posX") < banditX);
        assertEquals("turns begun", 1, ((byte[]) Emu.get("CommandInterpreter", "registers"))[17]);
        assertEquals("the turn-2 line is queued", true, Emu.get("GameScreen", "dialoguePending"));
        assertEquals(true, Emu.call("GameCanvas", "isInputEnabled"));
    }
}
