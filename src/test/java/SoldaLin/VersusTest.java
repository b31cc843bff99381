/*
 * Plays one versus round against the computer player on a shared board. The player opens a cell
 * known to be free, and the computer player then takes a turn. The cell it chose, read from its x
 * and y, must end up opened or flagged, unless its turn ended the round on a mine. The round is
 * then finished, retry is declined, and the menu is checked for.
 */
package SoldaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import SoldaLin.board.LineReader;

public class VersusTest {
    /** Waits until side 0 may move, or the round has ended on a mine. */
    private static void yourTurn() throws Exception {
        Phone.waitUntil("the phone's turn ends", new Phone.Condition() {
            public boolean holds() throws Exception {
                // Since && binds tighter than ||, this reads: detectorState 3 alone, or side 0
                // active with detectorState 4 and no pending move.
                return Phone.num("detectorState") == 3 || Phone.num("activeSide") == 0 && Phone.num("detectorState") == 4
                        && !((Boolean) Phone.get("hasPending")).booleanValue();
            }
        });
    }

    @Test
    public void thePhonePlaysItsTurnOnTheSameBoardUntilAMineEndsTheRound() throws Exception {
        Phone.start();
        Phone.set("frameDelay", 10);
        ((byte[]) Phone.get("tutorialPending"))[3] = 0;
        Phone.press(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        Play.pick(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(3, Phone.num("gameMode"));
        assertEquals(0, Phone.num("tool"));
        assertTrue(Phone.num("rivalTool") != 0);
        yourTurn();

        LineReader rival = (LineReader) Phone.get("computerPlayer");
        // Asks for a cell whose top nibble is 0, which by the board encoding means no opened, flag
        // or mine bit is set.
        int[] safe = Phone.find(0xf0, 0);
        Phone.moveTo(safe);
        Phone.press(Phone.FIRE);
        Play.message("The phone's turn");
        yourTurn();
        // The phone opened or flagged the cell it chose, or dug up a mine there and lost.
        byte chosen = ((byte[][]) Phone.get("cellFlags"))[rival.x][rival.y];
        // The mask 0xc0 covers the opened bit 0x80 and the side-1 flag bit 0x40.
        assertTrue((chosen & 0xc0) != 0 || Phone.num("detectorState") == 3);
        if (Phone.num("detectorState") == 3) {
            Play.message("You win!");
        } else {
            // The round is still running, so the player opens a mine and must lose.
            int[] mine = Phone.find(0xf0, 0x10);
            Phone.moveTo(mine);
            Phone.press(Phone.FIRE);
            Play.message("You lose!");
        }
        Phone.until("retry or quit is asked", "gameOver", 1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("the menu is back", "gameMode", -1);
        assertFalse(Phone.errors(), Phone.errors().contains("Exception"));
    }
}
