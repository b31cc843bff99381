package SoldaLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.List;

import javax.microedition.media.Player;

import engine.core.media.audio.player.SoundPlayer;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class SoundTest {
    /** The player of a content type that the emulator keeps open, or null. */
    static Player player(String type) throws Exception {
        Field f = MIDletBridge.class.getDeclaredField("players");
        f.setAccessible(true);
        List players = (List) f.get(null);
        for (int i = 0; i < players.size(); i++) {
            Player p = (Player) players.get(i);
            if (type.equals(p.getContentType())) {
                return p;
            }
        }
        return null;
    }

    /** The last effect the game's SoundPlayer created and started, or null. */
    static Player effect() throws Exception {
        Field f = SoundPlayer.class.getDeclaredField("effect");
        f.setAccessible(true);
        return (Player) f.get(null);
    }

    /** Starts a free play round from the main menu. */
    static void freePlay() throws Exception {
        ((byte[]) Phone.get("tutorialPending"))[1] = 0;
        Phone.press(Phone.FIRE, Phone.FIRE);
        Play.pick(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE);
    }

    @Test
    public void musicTurnedOnInTheOptionsPlaysWithTheRoundAndStopsWhileItIsPausedOrSuspended() throws Exception {
        Phone.start();
        Phone.set("frameDelay", 10);
        // Options, the music item, back to the menu and down to free play
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.RIGHT_SOFT, Phone.UP, Phone.UP);
        ((byte[]) Phone.get("tutorialPending"))[1] = 0;
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitUntil("the countdown of the round", new Phone.Condition() {
            public boolean holds() throws Exception {
                if (Phone.num("menuReady") == 1 && Phone.num("fadeDirection") == 0) {
                    Phone.press(Phone.FIRE);
                }
                return MineCanvas.gameState == 0 && Phone.num("fadeDirection") == 1;
            }
        });
        Player music = player("audio/midi");
        assertEquals(Player.STARTED, music.getState());
        // suspended while the round fades in, the music is started again when the game is shown
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(MineCanvas.midlet);
        midlet.pauseApp();
        assertFalse(Player.STARTED == music.getState());
        midlet.startApp();
        assertEquals(Player.STARTED, player("audio/midi").getState());

        Play.pick();
        Phone.press(Phone.FIRE);
        Phone.idle();
        // effects stay silent while the music plays
        assertNull(effect());
        music = player("audio/midi");
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, MineCanvas.gameState);
        assertFalse(Player.STARTED == music.getState());
        Phone.until("the pause page is shown", "fadeDirection", 0);
        Phone.press(Phone.FIRE);
        assertEquals(Player.STARTED, player("audio/midi").getState());
        assertFalse(Phone.errors(), Phone.errors().contains("Exception"));
    }
}
