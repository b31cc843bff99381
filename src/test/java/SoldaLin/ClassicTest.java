package SoldaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import engine.core.util.GameUtil;

import org.junit.Test;

public class ClassicTest {
    @Test
    public void aSmallBoardFromTheMenuIsPlayedToAWin() throws Exception {
        Phone.start();
        Phone.set("frameDelay", 10);
        // Free play, Classic: width and height 8, one mine, Start.
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE, Phone.LEFT, Phone.LEFT, Phone.DOWN, Phone.LEFT, Phone.LEFT,
                Phone.DOWN);
        for (int i = 0; i < 9; i++) {
            Phone.press(Phone.LEFT);
        }
        Phone.press(Phone.DOWN, Phone.FIRE);
        Classic.ready();
        assertEquals(8, Phone.num("gridWidth"));
        assertEquals(1, Phone.num("mineCount"));

        int[] mine = Phone.find(0x10, 0x10);
        int[] number = Classic.beside(mine);
        Phone.moveTo(number);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.num("revealedCount"));
        Phone.moveTo(mine);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, ((int[]) Phone.get("flagCounts"))[0]);
        // The number has its flag, so '#' opens the cells around it and the empty ones spread.
        Phone.moveTo(number);
        Phone.press(Phone.POUND);
        assertTrue(Phone.num("revealedCount") >= 60);
        // a cell at the edge shut in by numbers is opened by hand
        for (int[] cell; (cell = Phone.find(0x90, 0)) != null;) {
            Phone.moveTo(cell);
            Phone.press(Phone.FIRE);
        }

        Play.message("Field cleared!");
        Phone.until("the menu is back", "gameState", 1);
        GameUtil.openStore("MS_FreePlay");
        assertNull(GameUtil.readBytes());
        GameUtil.closeStore();
        assertFalse(Phone.errors(), Phone.errors().contains("Exception"));
    }
}
