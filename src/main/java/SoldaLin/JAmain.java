package SoldaLin;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas and runs its loop thread. The application property
 * PROMO_URL, when set, is the page the promo splash and the exit prompt offer.
 */
public class JAmain extends MIDlet {
    /** requestExit shows the promo prompt instead of quitting. */
    public static boolean promptOnExit;
    private static JAmain instance;
    private MineCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            instance = this;
            MineCanvas.promoUrl = getAppProperty("PROMO_URL");
            promptOnExit = MineCanvas.promoUrl != null;
            // the promo page opens first; its right soft key goes on to the game
            MineCanvas.promoShown = promptOnExit;
            MineCanvas.soundRequested = true;
            canvas = new MineCanvas(this, "/res/", "/");
            Display.getDisplay(this).setCurrent(canvas);
            MineCanvas.loopThread = new Thread(canvas);
            MineCanvas.loopThread.start();
        } else {
            // The canvas is still current; setting it again makes MicroEmulator call hideNotify
            // after showNotify, which would suspend the game again.
            canvas.showNotify();
        }
    }

    protected void pauseApp() {
        canvas.suspendGame();
    }

    protected void destroyApp(boolean unconditional) {
        MineCanvas.releaseSound();
    }

    public static void collectGarbage() {
        System.gc();
    }

    public static void vibrate(int ms) {
        Display.getDisplay(instance).vibrate(ms);
    }
}
