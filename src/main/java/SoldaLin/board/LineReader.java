package SoldaLin.board;

public final class LineReader {
    public int x;
    public int y;

    public LineReader(byte[][] board, int width, int height) {
    }

    public boolean chooseMove(int minesLeft) {
        return false;
    }

    public byte[] toBytes() {
        return null;
    }

    public void restore(byte[] state) {
    }
}
