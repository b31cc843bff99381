package SoldaLin;

/** Plays the classic board through the phone's keys. */
final class Classic {
    private Classic() {
    }

    /** Waits until the classic board takes keys. */
    static void ready() throws Exception {
        Phone.waitUntil("the classic board is shown", new Phone.Condition() {
            public boolean holds() throws Exception {
                return MineCanvas.gameState == 0 && Phone.num("gameMode") == 1 && Phone.num("fadeDirection") == 0;
            }
        });
        Phone.frames(3);
    }

    /** The cell beside (x, y) towards the middle of a board 8 cells wide. */
    static int[] beside(int[] cell) {
        return new int[] {cell[0] < 4 ? cell[0] + 1 : cell[0] - 1, cell[1]};
    }
}
