/*
 * Buys a shop item through the purchase prompt twice, first backing out and then confirming.
 * Backing out must leave the bag, the SaveStorage counter and the "channelInfo" charges unchanged.
 * Confirming sends the messages until the prompt closes, then expects item 26 in the bag and 4 on
 * both counters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Purchase jobs 1 and 2: a purchasable shop item opens the prompt; back grants nothing, confirming sends and grants. */
public class PurchaseTest {

    /**
     * Scans every bag slot for the item id.
     */
    private static boolean inBag(int item) throws Exception {
        for (byte id : (byte[]) Emu.get("Actor", "itemIds")) {
            if (id == item) return true;
        }
        return false;
    }

    /**
     * Adds bytes 6 to 9 of the channel record, where the charges are booked.
     */
    private static int channelCharges() throws Exception {
        byte[] info = (byte[]) Emu.call("Draw", "readRecord", "channelInfo", 1, 14);
        return info[6] + info[7] + info[8] + info[9];
    }

    @Test
    public void declineGrantsNothingConfirmSendsAndGrants() throws Exception {
        Object screen = Emu.newGame(false);
        Emu.press(Emu.SOFT1);                              // system menu, first row: the shop
        Emu.press(Emu.FIRE);
        assertEquals(13, Emu.getInt(screen, "state"));
        Emu.press(Emu.FIRE);                               // buy
        // Ten downs move to item 26 on the second page.
        for (int i = 0; i < 10; i++) {
            Emu.press(Emu.DOWN);                           // to item 26 on the second page
        }
        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);                               // yes, open the purchase screen
        Emu.awaitScene(17, -1);
        Object prompt = Emu.get("GameCanvas", "currentScene");
        assertEquals("purchase id 6 sells item 26", 6, Emu.getInt(prompt, "itemIndex"));
        String shown = java.util.Arrays.toString((String[]) Emu.get(prompt, "texts"));
        assertTrue(shown, shown.contains("Shop item") && shown.contains("Price 4: 2 messages of 2"));

        Emu.press(Emu.SOFT2);                              // back
        Emu.awaitScene(3, -1);
        assertTrue(!inBag(26));
        // Nothing is counted after backing out.
        assertEquals(0, ((Number) Emu.call("SaveStorage", "getByteAt", 0, 7, 6)).intValue());
        assertEquals(0, channelCharges());

        Emu.press(Emu.FIRE);
        Emu.press(Emu.FIRE);
        Emu.awaitScene(17, -1);
        // Soft1 is pressed until the prompt scene 17 closes, at most six times. The pause lets
        // each send finish before the scene is checked again.
        for (int i = 0; i < 6 && Emu.scene() == 17; i++) {
            Emu.press(Emu.SOFT1);                          // send each message, then close
            Thread.sleep(300);
        }
        Emu.awaitScene(3, -1);
        assertTrue("the gift lance is in the bag", inBag(26));
        assertEquals("the charge is counted", 4, ((Number) Emu.call("SaveStorage", "getByteAt", 0, 7, 6)).intValue());
        assertEquals("and booked on the channel", 4, channelCharges());
    }
}
