/*
 * Checks that fire pressed during the menu's fade-in is ignored. It then chooses Career and Hard
 * and waits for gameState 2 with gameMode 0 and difficulty 2. Last, it goes back with the right
 * soft key and expects gameState 1 with the menu in state 4.
 */
package SoldaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import engine.core.ui.GameSettings;

import org.junit.Test;

public class MenuTest {
    @Test
    public void aModeOpensItsLevelSelectAndBackReturnsToTheMenu() throws Exception {
        Phone.start();
        ((byte[]) Phone.get("tutorialPending"))[0] = 0;
        // a key pressed while the menu fades in is dropped
        Phone.call("startFadeIn", new Class[0]);
        // The key goes to the canvas directly because Phone.press would first wait for the fade-in
        // to end.
        Phone.canvas.keyPressed(Phone.FIRE);
        Phone.walkPath(2);
        Phone.canvas.keyReleased(Phone.FIRE);
        // The menu staying in state 0 after the two frames shows the fire press was dropped.
        assertEquals(0, ((GameSettings) Phone.get("menu")).state);
        // Career, then Hard
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitUntil("the level select opens", new Phone.Condition() {
            public boolean holds() {
                return MineCanvas.gameState == 2;
            }
        });
        assertEquals(0, Phone.num("gameMode"));
        assertEquals(2, Phone.num("difficulty"));
        // Thirty frames pass on the level select before the right soft key is sent.
        Phone.walkPath(30);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitUntil("the menu is back", new Phone.Condition() {
            public boolean holds() {
                return MineCanvas.gameState == 1;
            }
        });
        assertEquals(4, ((GameSettings) Phone.get("menu")).state);
        assertFalse(Phone.errors(), Phone.errors().contains("Exception"));
    }
}
