/*
 * Starts with a PROMO_URL property and checks that the promo splash is shown, then dismissed by
 * the right soft key. It picks exit from the menu and checks that an exit prompt with a logo image
 * appears. The left soft key must then make the emulator print the promo URL and end the MIDlet,
 * leaving the sound player null and no exception logged.
 */
package SoldaLin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PromoExitTest {
    @Test
    public void thePromoSplashGoesOnToTheGameAndExitOffersThePageWhoseLeftKeyOpensItAndQuits() throws Exception {
        Phone.start("PROMO_URL: http://localhost/");
        assertTrue(MineCanvas.promoShown);
        // Phone.press does not wait for the menu fade-in while promoShown is true, so the key
        // reaches the splash at once.
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(MineCanvas.promoShown);
        Phone.press(Phone.UP, Phone.FIRE);
        assertTrue(((Boolean) Phone.get("exitPromptShown")).booleanValue());
        assertNotNull(Phone.get("logoImage"));
        // the emulator reports the page the MIDlet asks the phone to open
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Standard output is redirected into a local buffer only for the exit, so the wait can
        // search what the emulator prints.
        System.setOut(new PrintStream(log, true));
        // The key goes to the display directly because Phone.press waits for frames, which stop
        // once the MIDlet has ended.
        MIDletBridge.getMIDletAccess(MineCanvas.midlet).getDisplayAccess().keyPressed(Phone.LEFT_SOFT);
        Phone.waitUntil("the page is asked for and the game ends", new Phone.Condition() {
            public boolean holds() {
                return log.toString().contains("URL: http://localhost/") && MineCanvas.loopThread == null
                        && MIDletBridge.getCurrentMIDlet() != MineCanvas.midlet;
            }
        });
        // The original stream is put back, so later output is no longer held in the local buffer.
        System.setOut(out);
        assertNull(MineCanvas.soundPlayer);
        assertFalse(Phone.errors(), Phone.errors().contains("Exception"));
    }
}
