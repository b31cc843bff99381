package SoldaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerItemsTest {
    @Test
    public void eachItemDoesItsJobOnTheBoard() throws Exception {
        Career.toShop();
        Career.toBoard();
        byte[] items = (byte[]) Phone.get("itemCounts");
        items[0] = items[1] = items[2] = items[3] = 1;
        byte[][] cells = (byte[][]) Phone.get("cellFlags");
        int[] cursor = (int[]) Phone.get("cursorCell");

        // bomb (slot 2): opens the 3x3 around the cursor and flags the mines in it
        Phone.press('0', Phone.STAR, Phone.RIGHT, Phone.FIRE);
        assertEquals(1, Phone.num("bombAiming"));
        Phone.moveTo(new int[] {4, 4});
        Phone.press(Phone.FIRE);
        for (int x = 3; x <= 5; x++) {
            for (int y = 3; y <= 5; y++) {
                assertTrue(x + "," + y, (cells[x][y] & 0xa0) != 0);
            }
        }
        assertEquals(0, items[2]);

        // finder (slot 0): the bonus creature flies to a hidden mine and flags it
        Phone.press(Phone.STAR, Phone.FIRE);
        Phone.until("the finder flies", "bonusActive", 1);
        Phone.until("the finder lands", "bonusActive", 0);
        Phone.walkPath(2);
        assertEquals(0x30, cells[cursor[0] - 11][cursor[1] - 11] & 0x30);
        assertEquals(0, items[0]);

        // radar (slot 3): shows the mines in a band widening from the cursor row, for 4 s
        long start = System.currentTimeMillis();
        Phone.press(Phone.STAR, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertTrue(((Boolean) Phone.get("radarOn")).booleanValue());
        assertTrue(Phone.num("minY") < cursor[1] && Phone.num("maxY") > cursor[1]);
        Phone.waitUntil("the radar goes off", new Phone.Condition() {
            public boolean holds() throws Exception {
                return !((Boolean) Phone.get("radarOn")).booleanValue();
            }
        });
        assertTrue(System.currentTimeMillis() - start >= 4000);
        assertEquals(0, items[3]);

        // shield: a mine hit is survived and the mine flagged
        int[] mine = Phone.find(0xb0, 0x10);
        Phone.moveTo(mine);
        Career.act(Phone.FIRE);
        assertEquals(0x30, cells[mine[0]][mine[1]] & 0x30);
        assertFalse(((Boolean) Phone.get("mineHit")).booleanValue());
        assertEquals(0, items[1]);
        assertFalse(Phone.errors(), Phone.errors().contains("Exception"));
    }
}
