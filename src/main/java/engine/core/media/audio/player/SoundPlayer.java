package engine.core.media.audio.player;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import SoldaLin.MineCanvas;

/**
 * Sound effects (snd/&lt;id&gt;.wav) and level music (snd/m&lt;level&gt;.mid) through
 * javax.microedition.media. Where the phone cannot play a file the game goes on silently.
 */
public final class SoundPlayer {
    private static boolean musicOn = true;
    private static boolean effectsOn = true;
    private static Player music;
    private static Player effect;
    private final String soundDir;

    public SoundPlayer(String soundDir, MineCanvas canvas) {
        this.soundDir = soundDir;
    }

    /** Whether level music and sound effects may play. */
    public static void configure(boolean music, boolean effects) {
        musicOn = music;
        effectsOn = effects;
        if (!music) {
            stopAll();
        }
    }

    private Player open(String file, String type, int loops) {
        try {
            InputStream in = getClass().getResourceAsStream(soundDir + file);
            if (in == null) {
                return null;
            }
            Player p = Manager.createPlayer(in, type);
            p.realize();
            p.setLoopCount(loops);
            p.prefetch();
            return p;
        } catch (Throwable ex) {
            return null;
        }
    }

    /** Plays sound effect id once. */
    public void play(int id) {
        if (!effectsOn) {
            return;
        }
        close(effect);
        effect = open(id + ".wav", "audio/x-wav", 1);
        start(effect);
    }

    /** Loops the music of a level. */
    public void playMusic(int level) {
        if (!musicOn) {
            return;
        }
        close(music);
        music = open("m" + level + ".mid", "audio/midi", -1);
        start(music);
    }

    private static void start(Player p) {
        try {
            if (p != null) {
                p.start();
            }
        } catch (Throwable ex) {}
    }

    private static void stop(Player p) {
        try {
            if (p != null) {
                p.stop();
            }
        } catch (Throwable ex) {}
    }

    // The emulator's player also closes itself on the stop event, on another thread, and the two
    // closes can meet in the emulator's list of players; the game goes on as when a sound fails.
    private static void close(Player p) {
        try {
            if (p != null) {
                stop(p);
                p.close();
            }
        } catch (Throwable ex) {}
    }

    public void stop() {
        stop(music);
    }

    public void pause() {
        stop(music);
    }

    public void close() {
        releaseAll();
    }

    public static void stopAll() {
        stop(music);
        stop(effect);
    }

    /** Stops and frees every player. */
    public static void releaseAll() {
        close(music);
        close(effect);
        music = null;
        effect = null;
    }

    public static void shutdown() {
        releaseAll();
    }
}
