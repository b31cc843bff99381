/*
 * Holds two resource checks. The first loads every level map through the canvas's private loadMap,
 * plus the rain variant of level 1, and checks that each tile sheet loaded and the first layer's
 * width matches boardWidth. The second loads the first language's text file and collects every
 * text id it can find: getText calls with literal numbers in two source files, five int tables on
 * MineCanvas, and the pages of GameSettings.ITEMS. Each id must give a non-empty text.
 */
package SoldaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import engine.core.ui.GameSettings;
import engine.core.util.GameUtil;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ResourcesTest {
    /**
     * This is the parameter-type list for finding loadMap(String) by reflection.
     */
    private static final Class[] STRING = {String.class};

    @Test
    public void everyLevelMapLoadsWithAllItsSheets() throws Exception {
        Phone.start();
        String[] maps = (String[]) Phone.get("mapFiles");
        // The bound runs one more round than there are maps: with three maps, levels 0 to 2 load
        // maps[0] to maps[2], and round 3 loads the extra file.
        for (int level = 0; level <= maps.length; level++) {
            // the last round loads the rain variant of level 1
            String map = level < maps.length ? maps[level] : "2l_10_15_r.mim";
            // currentLevel is set through reflection as a Byte; reflection unboxes only to a
            // matching or wider primitive, so an Integer would be rejected here.
            Phone.set("currentLevel", new Byte((byte) (level < maps.length ? level : 1)));
            Phone.call("loadMap", STRING, map);
            Image[] sheets = (Image[]) Phone.get("tileSheets");
            for (int i = 0; i < sheets.length; i++) {
                assertNotNull(map + " sheet " + i, sheets[i]);
            }
            byte[][][] layers = (byte[][][]) Phone.get("cellLayers");
            // The length of the first index of layer 0 is the width being checked, and the map
            // name labels any failure.
            assertEquals(map, Phone.num("boardWidth"), layers[0].length);
        }
    }

    @Test
    public void everyTextIdTheCodeAsksForHasAText() throws Exception {
        GameUtil.loadText("/res/" + GameSettings.languageFiles[0]);
        StringBuffer ids = new StringBuffer();
        // The paths are relative, so they resolve against the JVM's working directory.
        String[] sources = {"src/main/java/SoldaLin/MineCanvas.java", "src/main/java/engine/core/ui/GameSettings.java"};
        for (int s = 0; s < sources.length; s++) {
            // Only calls with a decimal literal argument match; getText with a variable or
            // expression is not collected.
            Matcher m = Pattern.compile("getText\\((\\d+)\\)").matcher(read(sources[s]));
            while (m.find()) {
                ids.append(m.group(1)).append(',');
            }
        }
        String[] tables = {"RESULT_TEXT_IDS", "hintStringIds", "levelNameIds", "shopNameIds", "shopDescriptionIds"};
        for (int t = 0; t < tables.length; t++) {
            Field f = MineCanvas.class.getDeclaredField(tables[t]);
            f.setAccessible(true);
            // The tables are static, so the field is read with a null instance.
            int[] table = (int[]) f.get(null);
            for (int i = 0; i < table.length; i++) {
                ids.append(table[i]).append(',');
            }
        }
        Field items = GameSettings.class.getDeclaredField("ITEMS");
        items.setAccessible(true);
        int[][] pages = (int[][]) items.get(null);
        for (int p = 0; p < pages.length; p++) {
            for (int i = 0; i < pages[p].length; i++) {
                ids.append(pages[p][i]).append(',');
            }
        }
        String[] all = GameUtil.split(ids.toString(), ",");
        // Every id was written with a comma after it, so the loop stops before the last piece of
        // the split.
        for (int i = 0; i < all.length - 1; i++) {
            // parseInt rejects a piece that is not a number, and length() needs getText to return
            // a string.
            assertTrue("text " + all[i], GameUtil.getText(Integer.parseInt(all[i])).length() > 0);
        }
    }

    /**
     * Reads the whole file into an array sized by File.length and decodes it as UTF-8.
     */
    private static String read(String path) throws Exception {
        byte[] data = new byte[(int) new File(path).length()];
        FileInputStream in = new FileInputStream(path);
        in.read(data);
        in.close();
        return new String(data, "UTF-8");
    }
}
