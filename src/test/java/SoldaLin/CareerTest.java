/*
 * Buys and undoes a purchase, buys again, wins level 0 and checks the coins paid and the move to
 * level 1 with the item kept.
 */
package SoldaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerTest {
    @Test
    public void aWonLevelPaysCoinsAndGoesThroughTheShopToTheNextLevel() throws Exception {
        Career.toShop();
        byte[] items = (byte[]) Phone.get("itemCounts");
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        // 100 coins less the 40 of the slot 2 item.
        assertEquals(60, Phone.num("coins"));
        assertEquals(1, items[2]);
        // The left soft key undoes the purchase and returns the coins.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(100, Phone.num("coins"));
        assertEquals(0, items[2]);
        Phone.press(Phone.FIRE);
        Career.toBoard();
        assertEquals(0, Phone.num("currentLevel"));

        Career.win();
        int points = Phone.num("roundPoints");
        assertTrue(points > 0);
        Phone.press(Phone.FIRE);
        Career.shop();
        // The winnings add to the 60 left after the purchase.
        assertEquals(60 + points, Phone.num("coins"));
        Career.toBoard();
        assertEquals(1, Phone.num("currentLevel"));
        assertEquals(17, Phone.num("mineCount"));
        // The item bought before level 0 was not used, so it is still held.
        assertEquals(1, items[2]);
        assertFalse(Phone.errors(), Phone.errors().contains("Exception"));
    }
}
