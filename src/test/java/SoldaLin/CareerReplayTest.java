/*
 * Wins the first level and takes the second results option, which must replay level 0 with the won
 * points kept as coins.
 */
package SoldaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class CareerReplayTest {
    @Test
    public void theSecondOptionOfTheResultsPageReplaysTheLevelKeepingTheCoins() throws Exception {
        Career.toShop();
        Career.toBoard();
        Career.win();
        // The 100 starting coins plus the points of the round just won.
        int coins = 100 + Phone.num("roundPoints");
        // Down selects the second option.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Career.shop();
        assertEquals(coins, Phone.num("coins"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("the level intro", "gameState", 2);
        assertEquals(0, Phone.num("currentLevel"));
        assertEquals(coins, Phone.num("coins"));
        assertFalse(Phone.errors(), Phone.errors().contains("Exception"));
    }
}
