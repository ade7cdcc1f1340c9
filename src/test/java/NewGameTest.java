/*
 * Starts a new game and follows it from the first level's opening dialogue to the player's free
 * cursor. It first checks the level number, the actor count, each side's units and the
 * enemies-alive register. It then presses fire until the dialogue queue empties, counts the lines
 * read, and expects the objectives state 18 to give way to state 0 on the player's turn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play jobs 1 and 7: a new game plays the prologue into the first level, whose opening dialogue advances with the key, then the player's turn. */
public class NewGameTest {

    @Test
    public void newGameRunsOpeningDialogueThenPlayerTurn() throws Exception {
        Object screen = Emu.newGame(true);
        assertEquals("the first level", 0, Emu.getInt("GameScreen", "levelNumber"));
        assertEquals("the prologue's units, read back from the save", 1, Emu.getInt(Emu.unit(1), "level"));
        assertEquals("hero, lancer, healer, chief, two bandits", 7, Emu.getInt("GameScreen", "actorCount"));
        assertEquals(0, Emu.getInt(Emu.unit(1), "side"));
        assertEquals(2, Emu.getInt(Emu.unit(4), "side"));
        assertEquals("enemies alive", 3, ((byte[]) Emu.get("CommandInterpreter", "registers"))[16]);

        assertEquals(true, Emu.get("GameScreen", "dialoguePending"));
        int lines = 0;
        // A press that only finishes showing a line leaves dialogueReadPos unchanged, so only
        // presses that move to the next line are counted. The cap of 20 presses ends the loop if
        // the queue never empties.
        for (int i = 0; i < 20 && (Boolean) Emu.get("GameScreen", "dialoguePending"); i++) {
            int read = Emu.getInt("GameScreen", "dialogueReadPos");
            Emu.press(Emu.FIRE);
            if (Emu.getInt("GameScreen", "dialogueReadPos") != read) {
                lines++;
            }
        }
        assertEquals("the three queued lines, one per key once shown", 3, lines);
        assertEquals(false, Emu.get("GameScreen", "dialoguePending"));
        assertTrue(Emu.waitFor(2000, () -> Emu.getInt(screen, "state") == 18));
        // Fire closes the objectives box.
        Emu.press(Emu.FIRE);
        assertTrue("objectives closed: free cursor", Emu.waitFor(2000, () -> Emu.getInt(screen, "state") == 0));
        assertEquals("player's turn", 0, Emu.getInt(screen, "turnSide"));
        assertEquals(true, Emu.call("GameCanvas", "isInputEnabled"));
    }
}
