package SoldaLin.board;

import SoldaLin.MineCanvas;
import java.util.Random;

/**
 * The computer opponent of gameMode 3 (side 1). It works on the live board of the canvas,
 * board[x][y], and reads only what a player can see there: the opened bit 0x80 with the count of
 * neighbouring mines in the low nibble, and the flags 0x20 (side 0) and 0x40 (side 1). It never
 * reads the mine bit 0x10. What it has worked out is kept one byte per cell, column by column
 * like the board in MS_FreePlay.
 */
public final class LineReader {
    private static final byte UNKNOWN = 0;
    private static final byte SAFE = 1;
    private static final byte MINE = 2;

    /** The chosen cell in grid coordinates; the canvas adds its grid offsets. */
    public int x;
    public int y;

    private final byte[][] board;
    private final int width;
    private final int height;
    private final byte[] known;
    private final Random random = new Random();
    // Results of count(): known mines and undecided covered cells around a cell.
    private int mines;
    private int unknown;

    public LineReader(byte[][] board, int width, int height) {
        this.board = board;
        this.width = width;
        this.height = height;
        known = new byte[width * height];
    }

    /**
     * Chooses the next move into x, y. Returns true to flag the cell and false to open it.
     * minesLeft is the number of mines no side has flagged yet; a new flag is refused by the canvas
     * once it is 0. Flags score (the side with more flags wins) and opening a mine loses, so a
     * certain mine is flagged first, then a certain safe cell is opened, and only then is the
     * least likely covered cell opened. When no covered cell is left unflagged, x and y stay on the
     * last move, which the canvas refuses.
     */
    public boolean chooseMove(int minesLeft) {
        deduce();
        int safe = -1;
        int free = 0;
        for (int i = 0; i < known.length; i++) {
            // Opened cells and flagged cells of either side cannot be opened or flagged.
            if (MineCanvas.isFlagSet(board[i / height][i % height], 0xe0)) {
                continue;
            }
            if (known[i] == MINE) {
                if (minesLeft > 0) {
                    pick(i);
                    return true;
                }
            } else if (known[i] == SAFE) {
                safe = i;
            } else {
                free++;
            }
        }
        if (safe >= 0) {
            pick(safe);
            return false;
        }
        // Risk is in 1/256ths. Cells with no opened neighbour get the share of mines left per
        // undecided cell. A known mine that cannot be flagged is opened only when nothing else is
        // left.
        int density = free == 0 ? 0 : (minesLeft << 8) / free;
        int best = Integer.MAX_VALUE;
        int ties = 0;
        for (int i = 0; i < known.length; i++) {
            int cx = i / height;
            int cy = i % height;
            if (MineCanvas.isFlagSet(board[cx][cy], 0xe0)) {
                continue;
            }
            int risk = known[i] == MINE ? Integer.MAX_VALUE - 1 : risk(cx, cy, density);
            if (risk < best) {
                best = risk;
                ties = 0;
            }
            // Each of the cells tied at the lowest risk ends up picked with the same chance.
            if (risk == best && Math.abs(random.nextInt() % ++ties) == 0) {
                pick(i);
            }
        }
        return false;
    }

    /** Exactly width * height bytes, the knowledge of each cell. */
    public byte[] toBytes() {
        return known;
    }

    public void restore(byte[] state) {
        System.arraycopy(state, 0, known, 0, known.length);
    }

    private void pick(int i) {
        x = i / height;
        y = i % height;
    }

    /**
     * Applies the two single-cell rules to every opened cell until nothing changes: when its
     * count equals the known mines around it the undecided neighbours are safe, and when the count
     * minus the known mines equals the undecided neighbours they are all mines.
     */
    private void deduce() {
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int cx = 0; cx < width; cx++) {
                for (int cy = 0; cy < height; cy++) {
                    if (!MineCanvas.isFlagSet(board[cx][cy], 0x80)) {
                        continue;
                    }
                    count(cx, cy);
                    int left = MineCanvas.lowNibble(board[cx][cy]) - mines;
                    if (unknown > 0 && (left == 0 || left == unknown)) {
                        byte mark = left == 0 ? SAFE : MINE;
                        for (int nx = cx - 1; nx <= cx + 1; nx++) {
                            for (int ny = cy - 1; ny <= cy + 1; ny++) {
                                if (nx >= 0 && nx < width && ny >= 0 && ny < height && !MineCanvas.isFlagSet(board[nx][ny], 0x80)
                                        && known[nx * height + ny] == UNKNOWN) {
                                    known[nx * height + ny] = mark;
                                }
                            }
                        }
                        changed = true;
                    }
                }
            }
        }
    }

    /** Counts into mines and unknown the covered neighbours of cx, cy that are known mines or undecided. */
    private void count(int cx, int cy) {
        mines = 0;
        unknown = 0;
        for (int nx = cx - 1; nx <= cx + 1; nx++) {
            for (int ny = cy - 1; ny <= cy + 1; ny++) {
                if (nx >= 0 && nx < width && ny >= 0 && ny < height && !MineCanvas.isFlagSet(board[nx][ny], 0x80)) {
                    if (known[nx * height + ny] == MINE) {
                        mines++;
                    } else if (known[nx * height + ny] == UNKNOWN) {
                        unknown++;
                    }
                }
            }
        }
    }

    /** The highest share of missing mines per undecided cell among the opened neighbours of cx, cy. */
    private int risk(int cx, int cy, int density) {
        int risk = -1;
        for (int nx = cx - 1; nx <= cx + 1; nx++) {
            for (int ny = cy - 1; ny <= cy + 1; ny++) {
                if (nx >= 0 && nx < width && ny >= 0 && ny < height && MineCanvas.isFlagSet(board[nx][ny], 0x80)) {
                    count(nx, ny);
                    int share = ((MineCanvas.lowNibble(board[nx][ny]) - mines) << 8) / unknown;
                    if (share > risk) {
                        risk = share;
                    }
                }
            }
        }
        return risk < 0 ? density : risk;
    }
}
