/*
 * Leaves a versus round against the computer player and then continues it, checking that the whole
 * round comes back as it was. That means the board, both flag counts, the active side, the rival's
 * tool, the computer player's knowledge bytes and the elapsed seconds. state() takes the snapshots
 * before and after, and toMenu() leaves through the pause page. The round is then won with cheat
 * keys, and the free-play record store must hold no record.
 */
package SoldaLin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import SoldaLin.board.LineReader;

import org.junit.Test;

public class VersusSaveTest {
    /**
     * Copies each row with clone(), because clone() on byte[][] alone would share the rows with
     * the live board. The copied knowledge bytes then stay fixed while play goes on.
     */
    private static Object[] state() throws Exception {
        byte[][] cells = (byte[][]) Phone.get("cellFlags");
        byte[][] board = new byte[cells.length][];
        for (int i = 0; i < cells.length; i++) {
            board[i] = (byte[]) cells[i].clone();
        }
        return new Object[] {board, ((int[]) Phone.get("flagCounts")).clone(), Phone.get("activeSide"), Phone.get("rivalTool"),
                ((LineReader) Phone.get("computerPlayer")).toBytes().clone()};
    }

    private static void toMenu() throws Exception {
        // Each key press waits for fadeDirection 0 first, so it reaches a screen that is fully
        // shown.
        Phone.until("the board is shown", "fadeDirection", 0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("the pause page is shown", "fadeDirection", 0);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.until("the menu is back", "gameMode", -1);
    }

    @Test
    public void aLeftRoundAgainstThePhoneContinuesAsItWasAndAWonOneIsForgotten() throws Exception {
        Phone.start("CHEAT: TRUE");
        Phone.set("frameDelay", 10);
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        Play.pick(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(3, Phone.num("gameMode"));
        Thread.sleep(1500);
        // a mine the phone is told of makes sure its knowledge has something to keep
        int[] mine = Phone.find(0x10, 0x10);
        ((LineReader) Phone.get("computerPlayer")).toBytes()[mine[0] * Phone.num("gridHeight") + mine[1]] = 2;
        // Taken after the write to the knowledge bytes, so the saved copy must carry that written
        // value.
        Object[] before = state();
        int seconds = Phone.num("elapsedSeconds");
        toMenu();

        Phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE);
        Play.pick();
        assertEquals(3, Phone.num("gameMode"));
        Object[] after = state();
        // Unlike assertEquals, assertArrayEquals on byte[][] compares the rows element by element.
        assertArrayEquals((byte[][]) before[0], (byte[][]) after[0]);
        assertArrayEquals((int[]) before[1], (int[]) after[1]);
        assertEquals(before[2], after[2]);
        assertEquals(before[3], after[3]);
        assertArrayEquals((byte[]) before[4], (byte[]) after[4]);
        // The seconds counted before leaving must come back as savedSeconds.
        assertEquals(seconds, Phone.num("savedSeconds"));

        // the cheat keys flag the mines and open the rest: the won round leaves no save behind
        Phone.until("the player's turn", "activeSide", 0);
        Phone.idle();
        Phone.press('6', '2');
        Phone.until("the menu is back", "gameMode", -1);
        // Passing true creates the store if it is missing, so a store that was never written also
        // counts zero records.
        RecordStore rs = RecordStore.openRecordStore("MS_FreePlay", true);
        assertEquals(0, rs.getNumRecords());
        rs.closeRecordStore();
        assertFalse(Phone.errors(), Phone.errors().contains("Exception"));
    }
}
