package engine.core.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers of the game: one open record store at a time holding one record, the text table
 * of the current language, images, 16.16 fixed point and the integer square root.
 */
public final class GameUtil {
    private static RecordStore store;
    private static String[] texts = new String[0];

    private GameUtil() {
    }

    /** Opens (creating it if missing) the record store, closing the one still open. */
    public static void openStore(String name) {
        closeStore();
        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (Exception ex) {
            store = null;
        }
    }

    public static void closeStore() {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {}
            store = null;
        }
    }

    /** Record 1 of the open store, or null when the store is empty. */
    public static byte[] readBytes() {
        try {
            if (store != null && store.getNumRecords() > 0) {
                return store.getRecord(1);
            }
        } catch (Exception ex) {}
        return null;
    }

    public static String readString() {
        byte[] data = readBytes();
        if (data == null) {
            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (Exception ex) {
            return new String(data);
        }
    }

    /** Replaces record 1 of the open store, or adds it to an empty store. */
    public static void writeBytes(byte[] data) {
        if (store == null) {
            return;
        }
        try {
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception ex) {}
    }

    public static void writeString(String s) {
        try {
            writeBytes(s.getBytes("UTF-8"));
        } catch (Exception ex) {
            writeBytes(s.getBytes());
        }
    }

    public static void deleteStore(String name) {
        closeStore();
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {}
    }

    /**
     * Loads a language file: UTF-8 lines of the form {@code id=text}; ids that no line names read
     * as the empty string.
     */
    public static void loadText(String path) {
        Vector lines = new Vector();
        try {
            InputStream in = GameUtil.class.getResourceAsStream(path);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            lines.addElement(line.toString());
            reader.close();
        } catch (Exception ex) {
            return;
        }
        int max = -1;
        for (int i = 0; i < lines.size(); i++) {
            String l = (String) lines.elementAt(i);
            int eq = l.indexOf('=');
            if (eq > 0) {
                max = Math.max(max, Integer.parseInt(l.substring(0, eq).trim()));
            }
        }
        String[] table = new String[max + 1];
        for (int i = 0; i < lines.size(); i++) {
            String l = (String) lines.elementAt(i);
            int eq = l.indexOf('=');
            if (eq > 0) {
                table[Integer.parseInt(l.substring(0, eq).trim())] = l.substring(eq + 1);
            }
        }
        texts = table;
    }

    public static String getText(int id) {
        if (id < 0 || id >= texts.length || texts[id] == null) {
            return "";
        }
        return texts[id];
    }

    /** Splits on a literal separator; empty fields are kept. */
    public static String[] split(String s, String sep) {
        Vector parts = new Vector();
        int from = 0;
        int at;
        while ((at = s.indexOf(sep, from)) >= 0) {
            parts.addElement(s.substring(from, at));
            from = at + sep.length();
        }
        parts.addElement(s.substring(from));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** The image at a resource path, or null when it cannot be loaded. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception ex) {
            return null;
        }
    }

    /** 16.16 fixed point to int, rounded down. */
    public static int fixedToInt(int fixed) {
        return fixed >> 16;
    }

    /** Integer square root, rounded down. */
    public static int isqrt(int v) {
        if (v <= 0) {
            return 0;
        }
        int r = (int) Math.sqrt(v);
        while (r * r > v) {
            r--;
        }
        while ((r + 1) * (r + 1) <= v) {
            r++;
        }
        return r;
    }
}
