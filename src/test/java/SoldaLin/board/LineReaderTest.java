package SoldaLin.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class LineReaderTest {
    /**
     * One row, board[x][0], in the canvas encoding. 'o' opened (its count filled in), '.' covered,
     * '*' covered mine, 'F' mine flagged by side 1.
     */
    private static byte[][] row(String cells) {
        int w = cells.length();
        byte[][] board = new byte[w][1];
        for (int x = 0; x < w; x++) {
            char c = cells.charAt(x);
            if (c == '*' || c == 'F') {
                board[x][0] |= 0x10;
            }
            if (c == 'F') {
                board[x][0] |= 0x40;
            }
        }
        for (int x = 0; x < w; x++) {
            if (cells.charAt(x) == 'o') {
                open(board, x, 0);
            }
        }
        return board;
    }

    /** Opens a cell as the canvas does: count of the neighbouring mines in the low nibble, then 0x80. */
    private static void open(byte[][] board, int x, int y) {
        int count = 0;
        for (int nx = x - 1; nx <= x + 1; nx++) {
            for (int ny = y - 1; ny <= y + 1; ny++) {
                if (nx >= 0 && nx < board.length && ny >= 0 && ny < board[0].length && (board[nx][ny] & 0x10) != 0) {
                    count++;
                }
            }
        }
        board[x][y] = (byte) ((board[x][y] & 0xf0 | count) | 0x80);
    }

    @Test
    public void flagsACertainMineWhileFlagsAreLeft() {
        // The 1 at x=0 has one covered neighbour, so x=1 is a mine.
        LineReader reader = new LineReader(row("o*o..."), 6, 1);
        assertTrue(reader.chooseMove(2));
        assertEquals(1, reader.x);
        assertEquals(0, reader.y);
    }

    @Test
    public void opensACertainSafeCell() {
        // x=1 is a mine already flagged by the computer, which satisfies the 1 at x=2, so x=3 is
        // safe. The 1 at x=4 alone would give x=3 a one-in-two risk, above the cells further on.
        LineReader reader = new LineReader(row("oFo.oF....*...."), 15, 1);
        assertFalse(reader.chooseMove(1));
        assertEquals(3, reader.x);
    }

    @Test
    public void neverOpensAKnownMineWhenASafeCellIsCertain() {
        // No flag may be placed (minesLeft 0): the known mine x=1 must be left and x=3 opened.
        LineReader reader = new LineReader(row("o*o..."), 6, 1);
        assertFalse(reader.chooseMove(0));
        assertEquals(3, reader.x);
    }

    /**
     * Plays whole games on random 8x6 boards where side 0 has put a few flags, some of them wrong.
     * Every move must be legal for the canvas, and every flag the computer places must be a real
     * mine, since it flags only what the opened numbers prove.
     */
    @Test
    public void alwaysChoosesALegalCell() {
        Random rnd = new Random(7);
        for (int game = 0; game < 200; game++) {
            byte[][] board = new byte[8][6];
            int mineCount = 10;
            for (int placed = 0; placed < mineCount; ) {
                int x = rnd.nextInt(8);
                int y = rnd.nextInt(6);
                if ((board[x][y] & 0x10) == 0) {
                    board[x][y] |= 0x10;
                    placed++;
                }
            }
            int flags = 0;
            for (int i = 0; i < 3; i++) {
                int x = rnd.nextInt(8);
                int y = rnd.nextInt(6);
                if ((board[x][y] & 0x20) == 0) {
                    board[x][y] |= 0x20;
                    flags++;
                }
            }
            LineReader reader = new LineReader(board, 8, 6);
            while (true) {
                int covered = 0;
                for (int x = 0; x < 8; x++) {
                    for (int y = 0; y < 6; y++) {
                        if ((board[x][y] & 0xe0) == 0) {
                            covered++;
                        }
                    }
                }
                if (covered == 0) {
                    break;
                }
                boolean flag = reader.chooseMove(mineCount - flags);
                int x = reader.x;
                int y = reader.y;
                assertTrue(x >= 0 && x < 8 && y >= 0 && y < 6);
                assertEquals("cell already opened or flagged", 0, board[x][y] & 0xe0);
                if (flag) {
                    assertTrue("flag over the limit", flags < mineCount);
                    assertTrue("flag on a safe cell", (board[x][y] & 0x10) != 0);
                    board[x][y] |= 0x40;
                    flags++;
                } else if ((board[x][y] & 0x10) != 0) {
                    break;
                } else {
                    open(board, x, y);
                }
            }
        }
    }
}
