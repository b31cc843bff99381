/*
 * Starts a career on its first level and checks, on the live cellFlags array, that fire opens a
 * block, the left soft key cycles a mark and '#' opens the rest of a block. In the masks here 0x80
 * reads as opened, 0x20 as flagged and 0x10 as a mine. The static cells is set once the board is
 * up; count and find scan it after each key.
 */
package SoldaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class CareerBoardTest {
    /**
     * Null until the test fetches it, so count and find must not run before that.
     */
    private static byte[][] cells;

    /** How many cells of the 3x3 block around c on the 10x10 field have flags & mask == value. */
    private static int count(int[] c, int mask, int value) {
        // The block is clamped to 0..9 and includes c itself, so a corner has 4 cells, an edge 6
        // and an inside cell 9; for c = {0, 5} it scans x 0..1, y 4..6.
        int n = 0;
        for (int x = Math.max(0, c[0] - 1); x <= Math.min(9, c[0] + 1); x++) {
            for (int y = Math.max(0, c[1] - 1); y <= Math.min(9, c[1] + 1); y++) {
                if ((cells[x][y] & mask) == value) {
                    n++;
                }
            }
        }
        return n;
    }

    /** The first cell with flags & mask == value whose block has (some) or has no cell with flags & 0xb0 == blockValue. */
    private static int[] find(int mask, int value, int blockValue, boolean some) {
        // Scans column by column, so the match with the lowest x, then the lowest y, wins; null
        // when none does.
        for (int x = 0; x < 10; x++) {
            for (int y = 0; y < 10; y++) {
                int[] c = {x, y};
                // The comparison count(...) > 0 is done before == some, so the block test is true
                // exactly when having a match agrees with some.
                if ((cells[x][y] & mask) == value && count(c, 0xb0, blockValue) > 0 == some) {
                    return c;
                }
            }
        }
        return null;
    }

    @Test
    public void fireOpensAndFloodsGameAFlagsAndUnflagsAndPoundChords() throws Exception {
        Career.toShop();
        Career.toBoard();
        cells = (byte[][]) Phone.get("cellFlags");
        // An unopened, mine-free cell whose block holds no mine that is still closed and unflagged
        // (flags & 0xb0 == 0x10).
        int[] empty = find(0x90, 0, 0x10, false);
        Phone.moveTo(empty);
        Career.act(Phone.FIRE);
        // Zero cells with bit 0x80 clear means every cell of the block is open.
        assertEquals("an empty cell opens its block", 0, count(empty, 0x80, 0));

        int[] cell = Phone.find(0xf0, 0);
        Phone.moveTo(cell);
        Career.act(Phone.LEFT_SOFT);
        // The first press flags (0x20) and counts it in flagCounts[0]; the second swaps it for
        // 0x40, which is not counted; the third clears both.
        assertEquals(0x20, cells[cell[0]][cell[1]] & 0xe0);
        assertEquals(1, ((int[]) Phone.get("flagCounts"))[0]);
        Career.act(Phone.LEFT_SOFT);
        assertEquals(0x40, cells[cell[0]][cell[1]] & 0xe0);
        assertEquals(0, ((int[]) Phone.get("flagCounts"))[0]);
        Career.act(Phone.LEFT_SOFT);
        assertEquals(0, cells[cell[0]][cell[1]] & 0xe0);

        // An opened cell with at least one closed, unflagged, mine-free cell around it.
        int[] number = find(0x80, 0x80, 0, true);
        for (int x = Math.max(0, number[0] - 1); x <= Math.min(9, number[0] + 1); x++) {
            for (int y = Math.max(0, number[1] - 1); y <= Math.min(9, number[1] + 1); y++) {
                // Flags only mines that are neither flagged nor opened, so the flags in the block
                // match its mines before '#'.
                if ((cells[x][y] & 0x30) == 0x10) {
                    Phone.moveTo(new int[] {x, y});
                    Career.act(Phone.LEFT_SOFT);
                }
            }
        }
        Phone.moveTo(number);
        Phone.press(Phone.POUND);
        // Every block cell must now be opened or flagged.
        assertEquals("'#' opens the rest of the block", 0, count(number, 0xa0, 0));
        assertFalse(Phone.errors(), Phone.errors().contains("Exception"));
    }
}
