/*
 * Turns the emulator's screen to 320x240 and checks that the canvas sets landscape to 1 and shows
 * a message box whose first line is text 184. It then turns the screen back to 240x320 and checks
 * that landscape is 0, the message box is gone, and gameState is 1, with no exception logged.
 */
package SoldaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import engine.core.util.GameUtil;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

public class LandscapeTest {
    /** Turns the emulator's screen as its Resize button does. */
    private static void turn(int width, int height) throws Exception {
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, width, height));
        // Changing the display rectangle alone does not reach the MIDlet; sizeChanged passes the
        // new size on to the shown canvas.
        MIDletBridge.getMIDletAccess(MineCanvas.midlet).getDisplayAccess().sizeChanged();
        // Three frames give the game loop time to act on the new size before the test reads its
        // fields.
        Phone.walkPath(3);
    }

    @Test
    public void aWideScreenShowsTheNoticeUntilItIsUprightAgain() throws Exception {
        Phone.start();
        turn(320, 240);
        assertEquals(1, Phone.num("landscape"));
        Object notice = Phone.get("messageBox");
        // lines is a private field of whatever class the message box has, so it is looked up on
        // the object's runtime class.
        Field lines = notice.getClass().getDeclaredField("lines");
        lines.setAccessible(true);
        assertEquals(GameUtil.getText(184), ((String[]) lines.get(notice))[0]);
        turn(240, 320);
        assertEquals(0, Phone.num("landscape"));
        assertNull(Phone.get("messageBox"));
        assertEquals(1, MineCanvas.gameState);
        assertFalse(Phone.errors(), Phone.errors().contains("Exception"));
    }
}
