package SoldaLin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FreePlaySaveTest {
    @Test
    public void leavingSavesTheRoundAndContinueRestoresIt() throws Exception {
        Phone.start();
        Phone.set("frameDelay", 10);
        ((byte[]) Phone.get("flagState"))[1] = 0;
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        Play.pick(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.idle();
        int[] cell = Phone.find(0xe0, 0);
        Phone.moveTo(cell);
        Phone.press(Phone.LEFT_SOFT);
        Phone.idle();
        Thread.sleep(1000);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("the pause menu is shown", "fadeDirection", 0);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.until("the round is left", "gameMode", -1);
        byte[][] board = (byte[][]) Phone.get("cellFlags");
        int seconds = Phone.num("elapsedSeconds");
        assertTrue(seconds >= 1);
        assertEquals(0x20, board[cell[0]][cell[1]] & 0x20);

        // Free play opens on Continue when a round is saved.
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        Play.pick();
        byte[][] restored = (byte[][]) Phone.get("cellFlags");
        for (int x = 0; x < board.length; x++) {
            assertArrayEquals(board[x], restored[x]);
        }
        assertEquals(1, ((int[]) Phone.get("bounds"))[0]);
        assertEquals(seconds, Phone.num("savedSeconds"));
        assertFalse(Phone.errors(), Phone.errors().contains("Exception"));
    }
}
