/*
 * Opens an empty area of an 8x8 classic board with 3 mines and flags a mine, leaves the round
 * through the pause menu, continues it from free play, and checks that the cells, open count, flag
 * count and saved seconds come back.
 */
package SoldaLin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClassicContinueTest {
    @Test
    public void aLeftBoardIsContinuedFromTheMenu() throws Exception {
        Classic.start(8, 8, 3);
        // a cell with no mine around it opens its empty neighbourhood
        int[] empty = null;
        byte[][] cells = (byte[][]) Phone.get("cellFlags");
        // Scans cells in rows, x = i % 8 and y = i / 8, until a match is found.
        for (int i = 0; i < 64 && empty == null; i++) {
            int x = i % 8, y = i / 8, mines = 0;
            for (int nx = Math.max(0, x - 1); nx <= Math.min(7, x + 1); nx++) {
                for (int ny = Math.max(0, y - 1); ny <= Math.min(7, y + 1); ny++) {
                    // Adds 16 per mine bit; only whether the sum is zero matters, and the 3x3
                    // block includes the cell itself.
                    mines += cells[nx][ny] & 0x10;
                }
            }
            // Keeps empty null for a cell with a mine nearby, so the loop goes on.
            empty = mines == 0 ? new int[] {x, y} : null;
        }
        Phone.moveTo(empty);
        Phone.press(Phone.FIRE);
        // More than one open cell shows the empty area flooded.
        assertTrue(Phone.num("revealedCount") > 1);
        int[] mine = Phone.find(0x10, 0x10);
        Phone.moveTo(mine);
        Phone.press(Phone.LEFT_SOFT);
        // Lets over a second of play pass, so the saved time can reach the one second checked at
        // the end.
        Thread.sleep(1100);
        byte[][] before = (byte[][]) Phone.get("cellFlags");
        int revealed = Phone.num("revealedCount");

        // Pause, Leave round; then Free play, Continue.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("the pause menu has faded in", "fadeDirection", 0);
        // Down and fire take Leave round; gameMode -1 marks the round left.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.until("the round is left", "gameMode", -1);
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        Classic.ready();
        byte[][] after = (byte[][]) Phone.get("cellFlags");
        // The continued board is a new array, so equal rows show a restored board, not the same
        // array.
        assertNotSame(before, after);
        for (int x = 0; x < 8; x++) {
            assertArrayEquals(before[x], after[x]);
        }
        assertEquals(revealed, Phone.num("revealedCount"));
        assertEquals(1, ((int[]) Phone.get("flagCounts"))[0]);
        // At least the second slept before leaving was saved.
        assertTrue(Phone.num("savedSeconds") >= 1);
        assertFalse(Phone.errors(), Phone.errors().contains("Exception"));
    }
}
