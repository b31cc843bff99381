/*
 * Checks on a 20-column, 8-row board that viewColumn grows when the cursor walks to column 19, and
 * returns to its first value when the cursor comes back to column 0.
 */
package SoldaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClassicScrollTest {
    @Test
    public void aWideBoardScrollsBackWithTheCursor() throws Exception {
        Classic.start(20, 8, 1);
        int column = Phone.num("viewColumn");
        Phone.moveTo(new int[] {19, 0});
        assertTrue(Phone.num("viewColumn") > column);
        Phone.moveTo(new int[] {0, 0});
        assertEquals(column, Phone.num("viewColumn"));
    }
}
