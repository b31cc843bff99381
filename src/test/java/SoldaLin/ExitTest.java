/*
 * Quits from the main menu with up and then fire. It waits until MineCanvas.loopThread is cleared
 * and the emulator no longer has the game as its current MIDlet. Then it checks that no exit
 * prompt was shown, that the sound player field is null, and that nothing logged an exception.
 */
package SoldaLin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitWithoutAPromoPageQuitsTheGame() throws Exception {
        Phone.start();
        Phone.press(Phone.UP);
        // Fire goes straight to the emulator's display because Phone.press waits for frames after
        // each key, and frames stop once the game has ended.
        MIDletBridge.getMIDletAccess(MineCanvas.midlet).getDisplayAccess().keyPressed(Phone.FIRE);
        Phone.waitUntil("the MIDlet is destroyed", new Phone.Condition() {
            public boolean holds() {
                return MineCanvas.loopThread == null && MIDletBridge.getCurrentMIDlet() != MineCanvas.midlet;
            }
        });
        assertFalse(((Boolean) Phone.get("exitPromptShown")).booleanValue());
        assertNull(MineCanvas.soundPlayer);
        assertFalse(Phone.errors(), Phone.errors().contains("Exception"));
    }
}
