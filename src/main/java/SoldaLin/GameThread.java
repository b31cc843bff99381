package SoldaLin;

/**
 * Loads a board off the drawing thread. Each constructor shape runs the canvas loader its
 * arguments belong to; running is set when the load begins and finished when it has ended.
 */
public final class GameThread extends Thread {
    public volatile boolean running;
    public volatile boolean finished;
    private final MineCanvas canvas;
    private int kind;
    private int width;
    private int height;
    private int mines;
    private byte mode;
    private byte level;
    private byte difficulty;
    private byte startMode;
    private byte nextState;

    /** Continues the saved classic board. */
    public GameThread(MineCanvas canvas) {
        this.canvas = canvas;
        kind = 0;
    }

    /** Starts the tutorial of a mode. */
    public GameThread(MineCanvas canvas, byte mode) {
        this(canvas);
        this.mode = mode;
        kind = 1;
    }

    /** Builds a classic board. */
    public GameThread(MineCanvas canvas, int width, int height, int mines, byte mode) {
        this(canvas);
        this.width = width;
        this.height = height;
        this.mines = mines;
        this.mode = mode;
        kind = 2;
    }

    /** Loads an isometric level and then plays it. */
    public GameThread(MineCanvas canvas, byte mode, byte level, byte difficulty, byte startMode) {
        this(canvas, mode, level, difficulty, startMode, (byte) 0);
    }

    /** Loads an isometric level and then leaves the canvas in gameState nextState. */
    public GameThread(MineCanvas canvas, byte mode, byte level, byte difficulty, byte startMode, byte nextState) {
        this(canvas);
        this.mode = mode;
        this.level = level;
        this.difficulty = difficulty;
        this.startMode = startMode;
        this.nextState = nextState;
        kind = 3;
    }

    public void run() {
        running = true;
        MineCanvas.resetTextCursor(canvas);
        try {
            if (kind == 0) {
                canvas.restoreClassic();
            } else if (kind == 1) {
                canvas.startTutorial(mode);
            } else if (kind == 2) {
                canvas.setupClassic(width, height, mines, mode);
            } else {
                canvas.setupBoard(mode, level, difficulty, startMode);
                // a career continued from a checkpoint has gone on to the shop (gameState 3)
                if (MineCanvas.gameState != 3) {
                    MineCanvas.gameState = nextState;
                    if (nextState == 0) {
                        canvas.startFadeIn();
                    }
                }
            }
        } finally {
            finished = true;
        }
    }
}
