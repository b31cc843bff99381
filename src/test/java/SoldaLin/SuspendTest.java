/*
 * Plays a career round to one flag with an elapsed second, 345 coins and two item counts set, then
 * pauses the MIDlet as the emulator does. It checks the pause page and the MS_Career record's
 * coins, seconds and board bytes. After resuming, it leaves the round to the menu, continues it
 * from the career page, and checks that the board, flag count, coins, items and saved seconds come
 * back. toBoard gets from a menu to a playable board, and copy keeps a board snapshot that later
 * play cannot change.
 */
package SoldaLin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import engine.core.ui.GameSettings;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class SuspendTest {
    /**
     * Polls until the round is on; a key is pressed on each poll while gameState is 2 or 3, so
     * several screens in a row are passed.
     */
    private static void toBoard() throws Exception {
        Phone.waitUntil("the round is on", new Phone.Condition() {
            public boolean holds() throws Exception {
                // fire takes the detector and the level intro, the right key leaves the shop
                if (MineCanvas.gameState == 2) {
                    Phone.press(Phone.FIRE);
                } else if (MineCanvas.gameState == 3) {
                    Phone.press(Phone.RIGHT_SOFT);
                }
                // The board is ready only with gameState 0, no fade running and the countdown at
                // -1.
                return MineCanvas.gameState == 0 && Phone.num("fadeDirection") == 0 && Phone.num("countdown") == -1;
            }
        });
    }

    /**
     * Each row is cloned, so the snapshot keeps its own byte arrays and later changes to cellFlags
     * do not reach it.
     */
    private static byte[][] copy(byte[][] board) {
        byte[][] c = new byte[board.length][];
        for (int i = 0; i < board.length; i++) {
            c[i] = (byte[]) board[i].clone();
        }
        return c;
    }

    @Test
    public void aSuspendedCareerRoundIsSavedPausedAndContinuedAsItWas() throws Exception {
        Phone.start();
        Phone.set("frameDelay", 10);
        ((byte[]) Phone.get("tutorialPending"))[0] = 0;
        Phone.press(Phone.FIRE, Phone.FIRE);
        toBoard();
        Phone.press(Phone.FIRE);
        Phone.idle();
        // The flag goes on the first cell whose 0xe0 bits are all clear, scanning columns, then
        // rows.
        Phone.moveTo(Phone.find(0xe0, 0));
        Phone.press(Phone.LEFT_SOFT);
        Phone.idle();
        // a big find takes 20 s off the clock, so the round is made two seconds old
        Phone.set("timerStart", Long.valueOf(System.currentTimeMillis() - 2000));
        Phone.waitUntil("a second has passed", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.num("elapsedSeconds") >= 1;
            }
        });
        Phone.set("coins", Integer.valueOf(345));
        // The canvas's own array is changed in place, so the game sees the new counts without a
        // set call.
        byte[] items = (byte[]) Phone.get("itemCounts");
        items[1] = 2;
        items[3] = 1;

        // the emulator pauses the MIDlet as when the phone takes the screen
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(MineCanvas.midlet);
        // Pausing saves the round, so the record store is read straight after.
        midlet.pauseApp();
        assertTrue(((Boolean) Phone.get("paused")).booleanValue());
        assertEquals(1, MineCanvas.gameState);
        assertEquals(6, ((GameSettings) Phone.get("menu")).state);
        byte[][] board = copy((byte[][]) Phone.get("cellFlags"));
        int flags = ((int[]) Phone.get("flagCounts"))[0];
        int seconds = Phone.num("elapsedSeconds");
        assertEquals(1, flags);
        assertTrue(seconds >= 1);
        // Record 1 of MS_Career is opened without creating the store, so a missing store throws
        // instead of passing.
        RecordStore rs = RecordStore.openRecordStore("MS_Career", false);
        byte[] saved = rs.getRecord(1);
        rs.closeRecordStore();
        // Two bytes make a little-endian 16-bit value, and the 0xff masks stop sign extension: 345
        // is stored as 89 at index 11 and 1 at index 12.
        assertEquals(345, saved[11] & 0xff | (saved[12] & 0xff) << 8);
        assertEquals(seconds, saved[27] & 0xff | (saved[28] & 0xff) << 8);
        assertEquals(0, saved[43]);
        for (int x = 0; x < board.length; x++) {
            for (int y = 0; y < board[0].length; y++) {
                // The board is saved column by column from byte 44: on an 8-row board, cell (2, 3)
                // is at 44 + 2 * 8 + 3 = 63.
                assertEquals(board[x][y], saved[44 + x * board[0].length + y]);
            }
        }

        // Resuming shows the pause page again, so the test waits for its fade to end before fire
        // continues the round.
        midlet.startApp();
        Phone.until("the pause page is shown", "fadeDirection", 0);
        Phone.press(Phone.FIRE);
        assertEquals(0, MineCanvas.gameState);

        // leave the round, then continue it from the career page
        Phone.until("the board is shown", "fadeDirection", 0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("the pause page is shown", "fadeDirection", 0);
        // The seconds are read again at this pause, because this is the value the continued round
        // must restore as savedSeconds.
        seconds = Phone.num("elapsedSeconds");
        Phone.press(Phone.DOWN, Phone.FIRE);
        // gameMode returning to -1 marks the main menu, where fire twice opens the career round
        // again.
        Phone.until("the menu is back", "gameMode", -1);
        Phone.press(Phone.FIRE, Phone.FIRE);
        toBoard();
        // assertArrayEquals compares the nested rows element by element, so the continued board
        // must match the snapshot cell for cell.
        assertArrayEquals(board, (byte[][]) Phone.get("cellFlags"));
        assertEquals(flags, ((int[]) Phone.get("flagCounts"))[0]);
        assertEquals(345, Phone.num("coins"));
        assertArrayEquals(new byte[] {0, 2, 0, 1}, (byte[]) Phone.get("itemCounts"));
        assertEquals(seconds, Phone.num("savedSeconds"));
        assertFalse(Phone.errors(), Phone.errors().contains("Exception"));
    }
}
