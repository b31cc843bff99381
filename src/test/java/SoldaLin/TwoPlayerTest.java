package SoldaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class TwoPlayerTest {
    /** Flags the first mine no side has flagged and waits until the turn has passed on. */
    private static int[] flagAMine(int side) throws Exception {
        Phone.idle();
        int[] mine = Phone.find(0xf0, 0x10);
        Phone.moveTo(mine);
        Phone.press(Phone.LEFT_SOFT);
        Play.message("Player " + (2 - side) + ", your turn");
        return mine;
    }

    @Test
    public void sidesTakeTurnsUntilTheBoardIsCovered() throws Exception {
        Phone.start("CHEAT: TRUE");
        Phone.set("frameDelay", 10);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        Play.pick(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(0, Phone.num("tool"));
        assertEquals(1, Phone.num("rivalTool"));

        Phone.press(Phone.FIRE);
        Play.message("Player 2, your turn");
        int[] flag = flagAMine(1);
        int[] flagCounts = (int[]) Phone.get("flagCounts");
        assertEquals(0, flagCounts[0]);
        assertEquals(1, flagCounts[1]);

        // Side 0 cannot take side 1's flag, and the turn stays with side 0.
        Phone.idle();
        Phone.press(Phone.LEFT_SOFT);
        Phone.walkPath(100);
        assertEquals(0x40, ((byte[][]) Phone.get("cellFlags"))[flag[0]][flag[1]] & 0x60);
        assertEquals(1, flagCounts[1]);
        assertEquals(0, Phone.num("activeSide"));

        // Every safe cell opened, the sides flag the ten mines in turn.
        Phone.press('2');
        for (int side = 0; Phone.find(0xf0, 0x10) != null; side = 1 - side) {
            flagAMine(side);
        }
        assertEquals(5, flagCounts[0]);
        assertEquals(5, flagCounts[1]);
        Play.message("It's a draw!");
        Phone.until("the menu is back", "gameMode", -1);
        assertFalse(Phone.errors(), Phone.errors().contains("Exception"));
    }
}
