package SoldaLin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless phone (240x320, record stores in memory) inside the
 * test's JVM, presses its keys and reads the canvas. Surefire gives each test class its own JVM.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    public static final int STAR = '*', POUND = '#';
    private static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    public static MineCanvas canvas;

    private Phone() {
    }

    /** Starts the MIDlet; properties are application properties such as "CHEAT: TRUE". */
    public static MineCanvas start(String... properties) throws Exception {
        System.setProperty("java.awt.headless", "true");
        final PrintStream err = System.err;
        System.setErr(new PrintStream(log, true) {
            public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                err.write(b, off, len);
            }
        });
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-Name: Game\nMIDlet-Version: 1.0\nMIDlet-Vendor: Test\nMIDlet-1: Game,,SoldaLin.JAmain\n");
        for (int i = 0; i < properties.length; i++) {
            w.write(properties[i] + "\n");
        }
        w.close();
        Headless.main(new String[] {"--propertiesjad", jad.getPath(), "--resizableDevice", "240", "320",
                "--appclassloader", "system", "SoldaLin.JAmain"});
        waitUntil("the canvas is shown", new Condition() {
            public boolean holds() {
                return MineCanvas.midlet != null && Display.getDisplay(MineCanvas.midlet).getCurrent() instanceof MineCanvas;
            }
        });
        canvas = (MineCanvas) Display.getDisplay(MineCanvas.midlet).getCurrent();
        walkPath(3);
        return canvas;
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitUntil(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits for n frames of the game loop. */
    public static void walkPath(int n) throws Exception {
        final int target = ((Integer) get("frameCount")).intValue() + n;
        waitUntil(n + " frames pass", new Condition() {
            public boolean holds() throws Exception {
                return ((Integer) get("frameCount")).intValue() >= target;
            }
        });
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MineCanvas.midlet).getDisplayAccess();
    }

    /** Presses and releases each key, a few frames apart; on the menu, once it has faded in. */
    public static void press(int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            waitUntil("the menu has faded in", new Condition() {
                public boolean holds() {
                    return MineCanvas.gameState != 1 || MineCanvas.promoShown || !canvas.isFadingIn();
                }
            });
            display().keyPressed(keys[i]);
            walkPath(2);
            display().keyReleased(keys[i]);
            walkPath(2);
        }
    }

    /** Waits until a canvas field holds a value. */
    public static void until(String what, final String field, final int value) throws Exception {
        waitUntil(what, new Condition() {
            public boolean holds() throws Exception {
                return num(field) == value;
            }
        });
    }

    /** Waits until the detector has acted and stands idle. */
    public static void idle() throws Exception {
        waitUntil("the detector is idle", new Condition() {
            public boolean holds() throws Exception {
                return num("detectorState") == 4 && !((Boolean) get("hasPending")).booleanValue();
            }
        });
    }

    /** The first grid cell whose flags masked by mask equal value, or null. */
    public static int[] find(int mask, int value) throws Exception {
        byte[][] cells = (byte[][]) get("cellFlags");
        for (int x = 0; x < cells.length; x++) {
            for (int y = 0; y < cells[0].length; y++) {
                if ((cells[x][y] & mask) == value) {
                    return new int[] {x, y};
                }
            }
        }
        return null;
    }

    /** Walks the cursor to a grid cell. */
    public static void moveTo(int[] cell) throws Exception {
        int[] cursor = (int[]) get("cursorCell");
        int gx = num("gridOffsetX");
        int gy = num("gridOffsetY");
        while (cursor[0] != cell[0] + gx) {
            press(cursor[0] < cell[0] + gx ? RIGHT : LEFT);
        }
        while (cursor[1] != cell[1] + gy) {
            press(cursor[1] < cell[1] + gy ? DOWN : UP);
        }
    }

    /** The value of a canvas field, static or not. */
    public static Object get(String name) throws Exception {
        Field f = MineCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    public static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    public static void set(String name, Object value) throws Exception {
        Field f = MineCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(canvas, value);
    }

    /** Calls a canvas method by name on the game's own objects. */
    public static Object call(String name, Class[] types, Object... args) throws Exception {
        Method m = MineCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(canvas, args);
    }

    /** Everything written to System.err since the start, where the emulator reports exceptions. */
    public static String errors() {
        return log.toString();
    }
}
