/*
 * Starts an 8x8 classic board with one mine, opens the cell Classic.beside gives for the mine,
 * flags a cell in that cell's column one row off the mine, and presses '#' on the opened cell,
 * expecting the mineHit field to be true. It then waits for the loss message and the retry prompt,
 * quits with the right soft key, and checks three things: gameMode is back at -1, readBytes on the
 * MS_FreePlay store returns null, and nothing logged an exception.
 */
package SoldaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import engine.core.util.GameUtil;

import org.junit.Test;

public class ClassicMineTest {
    @Test
    public void aChordOverAWrongFlagHitsTheMineAndQuitDropsTheBoard() throws Exception {
        Classic.start(8, 8, 1);
        int[] mine = Phone.find(0x10, 0x10);
        int[] number = Classic.beside(mine);
        // The row steps one away from the mine, downward unless the mine sits on row 7, the last
        // row of the 8-row board, so it stays in range: a mine on row 3 gives row 4, and one on
        // row 7 gives row 6.
        int[] wrong = {number[0], mine[1] < 7 ? mine[1] + 1 : mine[1] - 1};
        Phone.moveTo(number);
        Phone.press(Phone.FIRE);
        Phone.moveTo(wrong);
        Phone.press(Phone.LEFT_SOFT);
        Phone.moveTo(number);
        Phone.press(Phone.POUND);
        assertTrue(((Boolean) Phone.get("mineHit")).booleanValue());

        Play.message("You lose!");
        Phone.until("retry or quit is asked", "gameOver", 1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("the menu is back", "gameState", 1);
        assertEquals(-1, Phone.num("gameMode"));
        GameUtil.openStore("MS_FreePlay");
        assertNull(GameUtil.readBytes());
        GameUtil.closeStore();
        assertFalse(Phone.errors(), Phone.errors().contains("Exception"));
    }
}
