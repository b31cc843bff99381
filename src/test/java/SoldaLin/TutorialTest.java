/*
 * Plays the scripted tutorial of the first career game by key presses. Each scripted step's
 * message box is checked for its step number and hint text id, then closed. The test reads the
 * game's fields through Phone by name and expects the level select to open with the script
 * released. It also expects a settings record in the store to be changed and no exception in the
 * error log.
 */
package SoldaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import engine.core.util.GameUtil;

import org.junit.Test;

public class TutorialTest {
    /** Waits for the message box of step (or hint) text and closes it with fire. */
    private static void box(final int step, int text) throws Exception {
        // The step check is needed as well as the box check, because boxes of neighbouring steps
        // can appear one right after another.
        Phone.waitUntil("the box of step " + step, new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.get("messageBox") != null && Phone.num("scriptStep") == step;
            }
        });
        assertEquals(text, Phone.num("hintTextId"));
        final Object box = Phone.get("messageBox");
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the box closes", new Phone.Condition() {
            public boolean holds() throws Exception {
                // Compared by reference, so a new box for the next step also ends the wait, not
                // only a null.
                return Phone.get("messageBox") != box;
            }
        });
    }

    @Test
    public void theFirstCareerGameRunsItsTutorialToTheLevelSelect() throws Exception {
        Phone.start();
        Phone.set("frameDelay", 10);
        Phone.press(Phone.FIRE, Phone.FIRE);
        box(0, -1);
        box(1, 187);
        // Fire is expected: the left soft key only brings the step's text back.
        Phone.press(Phone.LEFT_SOFT);
        // The same step and text id are expected again after the left soft key.
        box(1, 187);
        Phone.press(Phone.FIRE);
        box(2, 188);
        Phone.press(Phone.LEFT_SOFT);
        box(3, 192);
        assertEquals(3, MineCanvas.gameState);
        // Waits until fadeDirection is 0 so that the fire press goes to the fully shown shop.
        Phone.until("the shop has faded in", "fadeDirection", 0);
        Phone.press(Phone.FIRE);
        assertEquals(1, ((byte[]) Phone.get("itemCounts"))[0]);
        box(4, 193);
        Phone.press(Phone.LEFT_SOFT);
        box(5, 194);
        Phone.press(Phone.STAR, Phone.FIRE);
        box(6, -3);
        Phone.until("the level select opens", "gameState", 2);
        assertEquals(0, Phone.num("gameMode"));
        // A null scriptSteps means the tutorial script has been let go once play reaches the level
        // select.
        assertNull(Phone.get("scriptSteps"));
        GameUtil.openStore("MS_Settings");
        // After the tutorial, the stored settings string must hold '0' at index 3.
        assertEquals('0', GameUtil.readString().charAt(3));
        GameUtil.closeStore();
        // The error log is the failure message, so any exception text in it is shown when this
        // fails.
        assertFalse(Phone.errors(), Phone.errors().contains("Exception"));
    }
}
