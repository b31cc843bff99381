/*
 * Starts the game and, ten frames later, checks that it sits in gameState 1 with a menu object and
 * has logged no exception.
 */
package SoldaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void theGameStartsToItsMenu() throws Exception {
        Phone.start();
        Phone.walkPath(10);
        assertEquals(1, MineCanvas.gameState);
        assertNotNull(Phone.get("menu"));
        assertFalse(Phone.errors(), Phone.errors().contains("Exception"));
    }
}
