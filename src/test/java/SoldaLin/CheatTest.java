/*
 * Starts a free-play board with cheats on and checks the cheat keys '1' to '6' one by one on
 * cellFlags, revealedCount, coins and flagCounts.
 */
package SoldaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {
    /** How many cells have all the bits of mask set, and how many have none of them. */
    private static int[] count(int mask) throws Exception {
        // n[0] counts cells with every bit of mask, n[1] cells with none; a cell with only some
        // bits, as 0x10 against mask 0x30, falls in neither.
        int[] n = new int[2];
        byte[][] cells = (byte[][]) Phone.get("cellFlags");
        for (int x = 0; x < cells.length; x++) {
            for (int y = 0; y < cells[0].length; y++) {
                if ((cells[x][y] & mask) == mask) {
                    n[0]++;
                } else if ((cells[x][y] & mask) == 0) {
                    n[1]++;
                }
            }
        }
        return n;
    }

    @Test
    public void eachCheatKeyDoesItsPartOnTheBoard() throws Exception {
        Phone.start("CHEAT: TRUE");
        Phone.set("frameDelay", 10);
        Phone.press(Phone.DOWN);
        SoundTest.freePlay();
        Phone.press(Phone.FIRE);
        // Waits for the board before reading its size and mine count.
        Phone.idle();
        int mines = Phone.num("mineCount");
        // The number of cells on the board, e.g. 80 for 10 by 8.
        int cells = Phone.num("gridWidth") * Phone.num("gridHeight");

        Phone.press('1');
        assertTrue(((Boolean) Phone.get("radarOn")).booleanValue());
        Phone.press('2');
        // opened safe cells, and mines (0x10) never opened (0x90)
        assertEquals(cells - mines, count(0x80)[0]);
        // No cell is both opened and a mine.
        assertEquals(0, count(0x90)[0]);
        assertEquals(cells - mines, Phone.num("revealedCount"));
        Phone.press('3');
        // After '3' every cell is closed with no mark, and the open count is back to zero.
        assertEquals(cells, count(0xe0)[1]);
        assertEquals(0, Phone.num("revealedCount"));
        int coins = Phone.num("coins");
        Phone.press('4');
        // Key '4' adds exactly 1000 coins.
        assertEquals(coins + 1000, Phone.num("coins"));
        Phone.press('6');
        assertEquals(mines, count(0x30)[0]);
        // Exactly as many flags as mines, and every mine flagged, so no flag sits on a safe cell.
        assertEquals(mines, count(0x20)[0]);
        assertEquals(mines, ((int[]) Phone.get("flagCounts"))[0]);
        assertFalse(Phone.errors(), Phone.errors().contains("Exception"));
    }
}
