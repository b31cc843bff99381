/*
 * Starts a free play round, checks that no MIDI player is open, and keeps the effect Player
 * created when the first cell is opened. With GameSettings.soundEnabled at 0, placing a flag must
 * leave that same Player as the last effect. With sound on again and MineCanvas.vibration at 1,
 * opening the first cell whose 0xb0 bits equal 0x10 must produce a different effect before the
 * mine message appears. No exception may be logged.
 */
package SoldaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;

import engine.core.ui.GameSettings;

import org.junit.Test;

public class EffectsTest {
    @Test
    public void effectsPlayOnTheirEventsOnlyWhileTheyAreOn() throws Exception {
        Phone.start();
        Phone.set("frameDelay", 10);
        Phone.press(Phone.DOWN);
        SoundTest.freePlay();
        assertNull(SoundTest.player("audio/midi"));
        Phone.press(Phone.FIRE);
        Phone.idle();
        final Player open = SoundTest.effect();
        assertNotNull(open);

        // off, as the effects item of the options sets it: a flag is silent
        GameSettings.soundEnabled = 0;
        Phone.moveTo(Phone.find(0xe0, 0));
        Phone.press(Phone.LEFT_SOFT);
        Phone.idle();
        assertEquals(1, ((int[]) Phone.get("flagCounts"))[0]);
        // assertSame compares identity, so any effect created for the flag, even one of the same
        // type, fails here.
        assertSame(open, SoundTest.effect());

        // on again, with vibration: a mine explodes with its sound and shakes the phone
        GameSettings.soundEnabled = 1;
        MineCanvas.vibration = 1;
        Phone.moveTo(Phone.find(0xb0, 0x10));
        Phone.press(Phone.FIRE);
        // SoundTest.effect reads a static field that only changes when the game makes an effect,
        // so the wait asks for a non-null Player that differs from the opening one.
        Phone.waitUntil("the explosion sounds", new Phone.Condition() {
            public boolean holds() throws Exception {
                return SoundTest.effect() != null && SoundTest.effect() != open;
            }
        });
        Play.message("Boom! You hit a mine!");
        assertFalse(Phone.errors(), Phone.errors().contains("Exception"));
    }
}
