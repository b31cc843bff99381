/*
 * Pauses a free play round with the right soft key after about a second and checks that the menu
 * shows state 6. The clock value must not change over 2.5 s of pause. Resuming with fire returns
 * to gameState 0, and the clock may have moved on by at most one.
 */
package SoldaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import engine.core.ui.GameSettings;

import org.junit.Test;

public class PauseTest {
    /**
     * Calls the canvas's private tickTimer with argument 3 through reflection and unboxes the
     * Integer it returns; each call runs the method again.
     */
    private static int clock() throws Exception {
        return ((Integer) Phone.call("tickTimer", new Class[] {int.class}, 3)).intValue();
    }

    @Test
    public void theRightKeyPausesTheRoundAndResumeGoesOnWithTheClockHeld() throws Exception {
        Phone.start();
        Phone.set("frameDelay", 10);
        Phone.press(Phone.DOWN);
        SoundTest.freePlay();
        Phone.press(Phone.FIRE);
        Phone.idle();
        Thread.sleep(1200);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, MineCanvas.gameState);
        assertEquals(6, ((GameSettings) Phone.get("menu")).state);
        int held = clock();
        assertTrue(held >= 1);
        Thread.sleep(2500);
        // The value read after 2.5 s paused must equal the one read at the pause, so the clock
        // does not count while paused.
        assertEquals(held, clock());
        Phone.press(Phone.FIRE);
        assertEquals(0, MineCanvas.gameState);
        assertEquals(1, Phone.num("gameMode"));
        // Up to one tick is allowed because the frames right after resuming may already have
        // advanced the clock.
        assertTrue(clock() <= held + 1);
        assertFalse(Phone.errors(), Phone.errors().contains("Exception"));
    }
}
