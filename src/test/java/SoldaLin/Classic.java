package SoldaLin;

/** Plays the classic board through the phone's keys. */
final class Classic {
    private Classic() {
    }

    /** Starts a phone and a classic board of the given size through the canvas, as the menu does. */
    static void start(int width, int height, int mines) throws Exception {
        Phone.start();
        Phone.set("frameDelay", 10);
        Phone.call("startClassic", new Class[] {int.class, int.class, int.class}, width, height, mines);
        ready();
    }

    /** Waits until the classic board takes keys. */
    static void ready() throws Exception {
        Phone.waitUntil("the classic board is shown", new Phone.Condition() {
            public boolean holds() throws Exception {
                return MineCanvas.gameState == 0 && Phone.num("gameMode") == 1 && Phone.num("fadeDirection") == 0;
            }
        });
        Phone.walkPath(3);
    }

    /** The cell beside (x, y) towards the middle of a board 8 cells wide. */
    static int[] beside(int[] cell) {
        return new int[] {cell[0] < 4 ? cell[0] + 1 : cell[0] - 1, cell[1]};
    }
}
