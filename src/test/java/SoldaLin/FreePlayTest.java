/*
 * Starts with the CHEAT property, skips the free play tutorial, and picks a free play level. It
 * opens the bottom-left cell, then opens the topmost mine. While the detector walks there, it
 * polls that the detector's horizontal offset never drops below -10, until the mine message
 * appears. The test then retries with the left soft key, checks the new board starts with nothing
 * revealed, and wins it. Last, it reads the private result array of the menu that returns.
 */
package SoldaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import engine.core.ui.GameSettings;

import org.junit.Test;

public class FreePlayTest {
    @Test
    public void aLostRoundIsRetriedAndTheWonRoundReachesTheMenu() throws Exception {
        Phone.start("CHEAT: TRUE");
        Phone.set("frameDelay", 10);
        ((byte[]) Phone.get("tutorialPending"))[1] = 0;
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        Play.pick(Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(1, Phone.num("gameMode"));

        // the first cell opened, at the bottom, is never a mine; then the detector walks up to the top mine
        byte[][] cells = (byte[][]) Phone.get("cellFlags");
        // cellFlags is indexed [x][y], so cells[0].length is the board's height and this is column
        // 0 on the last row.
        Phone.moveTo(new int[] {0, cells[0].length - 1});
        Phone.press(Phone.FIRE);
        Phone.idle();
        int[] mine = null;
        // Rows are scanned from y = 0, and columns inside each row, so mine ends as the topmost
        // matching cell, leftmost in its row.
        for (int y = 0; mine == null; y++) {
            for (int x = 0; x < cells.length && mine == null; x++) {
                // Of the 0x90 bits, only 0x10 may be set: a cell holding 0x10 matches, and one
                // holding 0x90 does not.
                mine = (cells[x][y] & 0x90) == 0x10 ? new int[] {x, y} : null;
            }
        }
        Phone.moveTo(mine);
        Phone.set("frameDelay", 40);
        Phone.press(Phone.FIRE);
        // The array is fetched once and read again on every poll, so the condition sees the
        // detector's live offset.
        final int[] offset = ((int[][]) Phone.get("detectorOffsets"))[0];
        Phone.waitUntil("the detector reaches the mine", new Phone.Condition() {
            public boolean holds() throws Exception {
                // in every direction the detector steps into the next cell half way across
                assertTrue("offset " + (offset[0] >> 16), offset[0] >> 16 >= -10);
                return "Boom! You hit a mine!".equals(Phone.get("messageText"));
            }
        });
        Phone.set("frameDelay", 10);
        Phone.until("retry or quit is asked", "gameOver", 1);
        Phone.press(Phone.LEFT_SOFT);
        // gameOver falling back to 0 marks the retried board as loaded, before Play.pick waits for
        // it to take keys.
        Phone.until("a new board is loaded", "gameOver", 0);
        Play.pick();
        assertEquals(0, Phone.num("revealedCount"));

        Phone.press(Phone.FIRE);
        Phone.idle();
        Thread.sleep(1000);
        Phone.press('6', '2');
        Play.message("Field cleared!");
        Phone.until("the menu is back", "gameState", 1);
        GameSettings menu = (GameSettings) Phone.get("menu");
        assertEquals(7, menu.state);
        // result is private in GameSettings, so it is read through reflection from the menu
        // instance taken off the canvas.
        Field result = GameSettings.class.getDeclaredField("result");
        result.setAccessible(true);
        int[] r = (int[]) result.get(menu);
        assertEquals(0, r[0]);
        assertEquals(2, r[1]);
        assertTrue(r[2] >= 1);
        assertFalse(Phone.errors(), Phone.errors().contains("Exception"));
    }
}
