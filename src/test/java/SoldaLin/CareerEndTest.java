/*
 * Moves a new career to its fifth level, wins it with the cheat keys and checks the menu state and
 * the two record stores left behind.
 */
package SoldaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import engine.core.ui.GameSettings;
import engine.core.util.GameUtil;

import org.junit.Test;

public class CareerEndTest {
    @Test
    public void theFifthLevelWonEndsTheCareerAndRecordsTheUnlock() throws Exception {
        Career.toShop();
        // Index 4 is the fifth level; set in the shop so the board built next is that level, with
        // 63 mines.
        Phone.set("currentLevel", (byte) 4);
        Career.toBoard();
        assertEquals(63, Phone.num("mineCount"));
        Phone.press('2', '6');
        Phone.until("the menu", "gameState", 1);
        assertEquals(7, ((GameSettings) Phone.get("menu")).state);
        GameUtil.openStore("MS_Unlocked");
        // Record 1 of the unlock store, read as UTF-8 text.
        assertEquals("1,1,1,1,0,0", GameUtil.readString());
        GameUtil.openStore("MS_Career");
        // Null means the career store holds no record.
        assertNull(GameUtil.readBytes());
        GameUtil.closeStore();
        assertFalse(Phone.errors(), Phone.errors().contains("Exception"));
    }
}
