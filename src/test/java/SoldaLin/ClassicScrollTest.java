package SoldaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClassicScrollTest {
    @Test
    public void aWideBoardScrollsBackWithTheCursor() throws Exception {
        Phone.start();
        Phone.set("frameDelay", 10);
        Phone.call("startTransition", new Class[] {int.class, int.class, int.class}, 20, 8, 1);
        Classic.ready();
        int column = Phone.num("cursorColumn");
        Phone.moveTo(new int[] {19, 0});
        assertTrue(Phone.num("cursorColumn") > column);
        Phone.moveTo(new int[] {0, 0});
        assertEquals(column, Phone.num("cursorColumn"));
    }
}
