/*
 * Buys an item, loses the first level on a mine, quits to the menu and continues the career,
 * checking that level, coins and items are back to their values before the purchase.
 */
package SoldaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class CareerLoseTest {
    @Test
    public void aMineHitLosesAndTheCareerContinuesFromTheShopOfThatLevel() throws Exception {
        Career.toShop();
        // Buys the item in slot 2, which costs 40 of the 100 starting coins.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        Career.toBoard();
        int[] first = Phone.find(0x10, 0x10);
        Phone.moveTo(first);
        Career.act(Phone.FIRE);
        byte[][] cells = (byte[][]) Phone.get("cellFlags");
        // The opened first cell must show bit 0x80 and no mine bit 0x10.
        assertEquals("the first cell is never a mine", 0x80, cells[first[0]][first[1]] & 0x90);

        // A mine that is still closed.
        Phone.moveTo(Phone.find(0x90, 0x10));
        Phone.press(Phone.FIRE);
        Phone.until("the mine goes off", "detectorState", 3);
        Phone.waitUntil("the view shakes", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.num("shakeX") != 0 || Phone.num("shakeY") != 0;
            }
        });
        Phone.until("retry or quit is offered", "gameOver", 1);
        // The right soft key takes the quit option.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("the menu", "gameState", 1);
        // The same keys that start the career in toShop, now continuing it.
        Phone.press(Phone.FIRE, Phone.FIRE);
        Career.shop();
        assertEquals(0, Phone.num("currentLevel"));
        assertEquals(100, Phone.num("coins"));
        // 100 coins and no slot 2 item: the purchase made before the lost round is gone.
        assertEquals(0, ((byte[]) Phone.get("itemCounts"))[2]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("the level intro", "gameState", 2);
        assertEquals(0, Phone.num("currentLevel"));
        assertEquals(0, Phone.num("introFlag"));
        assertFalse(Phone.errors(), Phone.errors().contains("Exception"));
    }
}
