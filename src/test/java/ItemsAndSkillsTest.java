import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play job 5: the action menu's item (a healing item), skill (weapon change) and heal rows. */
public class ItemsAndSkillsTest {

    private static Object screen;

    /** Selects the unit on (col, row), leaves it where it stands and waits for its action menu. */
    private static void actionMenu(int col, int row) throws Exception {
        Emu.cursorTo(col, row);
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor(3000, () -> (Boolean) Emu.get(screen, "inMenuMode") && Emu.getInt(screen, "state") == 2));
    }

    @Test
    public void itemSkillAndHealEachDoTheirWork() throws Exception {
        screen = Emu.newGame(false);
        Object hero = Emu.unit(1);
        Object lancer = Emu.unit(2);
        byte[] counts = (byte[]) Emu.get("Actor", "itemCounts");

        actionMenu(2, 10);                                  // the wounded lancer
        assertEquals("use an item", 8, Emu.getInt(screen, "selectedItem"));
        Emu.press(Emu.FIRE);
        assertEquals(9, Emu.getInt(screen, "state"));
        Emu.press(Emu.FIRE);
        Emu.press(Emu.UP);                                  // yes
        Emu.press(Emu.FIRE);
        assertTrue("the vulnerary heals 10", Emu.waitFor(5000, () -> Emu.getInt(lancer, "hp") == 24));
        assertTrue("one vulnerary less", Emu.waitFor(5000, () -> counts[1] == 4));

        actionMenu(3, 11);                                  // the hero
        assertEquals("change weapon", 7, Emu.getInt(screen, "selectedItem"));
        Emu.press(Emu.FIRE);
        assertEquals(5, Emu.getInt(screen, "state"));
        Emu.press(Emu.DOWN);                                // below the iron sword put back in the bag
        Emu.press(Emu.FIRE);
        assertEquals("the hero sword from the bag", 28, Emu.getInt(hero, "equippedItem"));
        assertEquals("back in the action menu", 2, Emu.getInt(screen, "state"));
        Emu.press(Emu.SOFT2);
        Emu.press(Emu.SOFT2);

        Emu.set(lancer, "hp", (byte) 10);
        Emu.cursorTo(2, 12);                                // the healer steps next to the lancer
        Emu.press(Emu.FIRE);
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor(3000, () -> (Boolean) Emu.get(screen, "inMenuMode") && Emu.getInt(screen, "state") == 2));
        assertEquals("heal", 1, Emu.getInt(screen, "selectedItem"));
        Emu.press(Emu.FIRE);
        assertEquals(8, Emu.getInt(screen, "state"));
        Emu.press(Emu.FIRE);
        assertTrue("the healer heals the lancer", Emu.waitFor(8000, () -> Emu.getInt(lancer, "hp") > 10));
    }
}
