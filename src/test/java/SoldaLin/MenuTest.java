package SoldaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import engine.core.ui.GameSettings;

import org.junit.Test;

public class MenuTest {
    @Test
    public void aModeOpensItsLevelSelectAndBackReturnsToTheMenu() throws Exception {
        Phone.start();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
        Phone.waitUntil("the level select opens", new Phone.Condition() {
            public boolean holds() {
                return MineCanvas.gameState == 2;
            }
        });
        assertEquals(2, Phone.num("gameMode"));
        Phone.frames(30);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil("the menu is back", new Phone.Condition() {
            public boolean holds() {
                return MineCanvas.gameState == 1;
            }
        });
        assertEquals(3, ((GameSettings) Phone.get("dialog")).state);
        assertFalse(Phone.errors(), Phone.errors().contains("Exception"));
    }
}
