/*
 * Changes the effects, vibration and keys items in the options, then reads the MS_Settings store
 * string. It compares that string, minus its third character, with an expected pattern. Afterwards
 * it sets the three fields to the opposite values and calls GameSettings.load, which must restore
 * the saved values.
 */
package SoldaLin;

import static org.junit.Assert.assertEquals;

import engine.core.ui.GameSettings;
import engine.core.util.GameUtil;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void optionsAreSavedAndReadBackAtTheNextStart() throws Exception {
        Phone.start();
        // Options: effects (on -> off), then vibration and keys
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN,
                Phone.DOWN, Phone.FIRE);
        GameUtil.openStore("MS_Settings");
        String saved = GameUtil.readString();
        GameUtil.closeStore();
        // The character at index 2 is left out of the comparison: a saved "0101100100" becomes
        // "01" + "1100100" = "011100100".
        assertEquals("011100100", saved.substring(0, 2) + saved.substring(3));
        // Each field is set away from its saved value, so the asserts pass only if load actually
        // read the store.
        GameSettings.soundEnabled = 1;
        MineCanvas.vibration = 0;
        MineCanvas.keyLayout = 0;
        GameSettings.load();
        assertEquals(0, GameSettings.soundEnabled);
        assertEquals(1, MineCanvas.vibration);
        assertEquals(1, MineCanvas.keyLayout);
    }
}
