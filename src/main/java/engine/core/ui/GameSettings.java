/*
 * Drives the menu pages: load() reads the saved settings string into static fields before any menu
 * exists, the constructor applies its language and tutorial digits, and open() switches pages
 * while refreshing whether saved career and free-play records exist. Each frame the canvas calls
 * update(), which turns key bits into moving the selection, going back, or act() on the selected
 * item's text id, and drawScreen(), which lays the items out. act() either changes a setting and
 * rewrites MS_Settings at once, or leaves the menu by calling a canvas method that starts or
 * continues a mode. drawScreen stores the screen size in static fields that the static title and
 * soft-key helpers then use.
 */
package engine.core.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import SoldaLin.MineCanvas;
import engine.core.media.audio.player.SoundPlayer;
import engine.core.util.GameUtil;

/**
 * The menu the canvas shows in gameState 1: a few pages of text items, the options, the pause page
 * and the result of a round. Each page is a list of text ids, and an item acts by its id.
 * MS_Settings is the string the canvas writes: quick moves, vibration, language, the four
 * tutorial flags and the key layout, one digit each; the menu adds the effects and music flags.
 */
public final class GameSettings {
    /**
     * A value of 1 means on for both flags; they are digits 8 and 9 of MS_Settings, so music stays
     * off until a saved string turns it on.
     */
    public static byte soundEnabled = 1;
    public static byte musicMode = 0;
    /**
     * Indexed by language; with a single entry the wrap in act always gives 0, e.g. (0 + 1 + 1) %
     * 1 = 0.
     */
    public static String[] languageFiles = {"en.txt"};
    public static Image cachedPanel;
    public byte language;
    /** The page shown: 0 main, 1 options, 2 classic board, 3 two players, 4 career, 5 free play, 6 pause, 7 result. */
    public int state;
    /**
     * Set by drawScreen for the selected item and read by drawFrame; a width of 0 draws no bar.
     */
    public int selectionY;
    public int selectionWidth;

    /**
     * Page numbers, used as indexes into TITLES and ITEMS.
     */
    private static final int MAIN = 0, OPTIONS = 1, CLASSIC = 2, TWO = 3, CAREER = 4, FREE = 5, PAUSE = 6, RESULT = 7;
    private static final int[] TITLES = {200, 204, 206, 23, 17, 18, 221, 0};
    /**
     * The text ids of each page in order; act dispatches on these ids, and shown() hides some of
     * them.
     */
    private static final int[][] ITEMS = {
        {17, 18, 23, 204, 205},
        {208, 209, 210, 211, 212, 213},
        {217, 218, 219, 220},
        {201, 203},
        {202, 203, 26, 27, 28},
        {202, 203, 206, 201, 24},
        {222, 223},
        {}
    };
    /**
     * Defaults until drawScreen stores the real size; the static drawing helpers measure against
     * these.
     */
    private static int screenWidth = 240;
    private static int screenHeight = 320;
    /** The MS_Settings string that load() found, or null. */
    private static String saved;
    private final MineCanvas canvas;
    private final String path;
    private String backgroundName;
    private Image background;
    private int selected;
    private boolean fullPause;
    private boolean careerSaved;
    /** The first byte of the MS_FreePlay record (0 for a classic board), or -1 when there is none. */
    private int freePlaySaved = -1;
    private int[] result;
    /**
     * Classic board choices kept between visits: each side 8 to 30, mines 1 to half the cells.
     */
    private int boardWidth = 10;
    private int boardHeight = 10;
    private int mines = 10;
    /**
     * Frames that left or right has been held on the classic page.
     */
    private int held;

    public GameSettings(MineCanvas canvas, String resourcePath, String background) {
        this.canvas = canvas;
        path = resourcePath;
        backgroundName = background;
        // saved is only set by load(), so load() must run before the menu is built for these
        // digits to apply.
        if (saved != null) {
            language = digit(saved, 2);
            // Digits 3 to 6 hold the tutorial flags of modes 0 to 3.
            for (int i = 0; i < 4; i++) {
                canvas.tutorialPending[i] = digit(saved, 3 + i);
            }
        }
        canvas.currentText = GameUtil.getText(232);
        open(MAIN, 0);
    }

    /**
     * The character's distance from '0', e.g. '7' gives 7.
     */
    private static byte digit(String s, int i) {
        return (byte) (s.charAt(i) - '0');
    }

    /** Reads MS_Settings into the canvas settings and the sound flags, and loads the texts. */
    public static void load() {
        GameUtil.openStore("MS_Settings");
        String s = GameUtil.readString();
        GameUtil.closeStore();
        byte lang = 0;
        // Eight characters cover digits 0 to 7; the sound digits are read only from a
        // ten-character string, so a shorter one keeps the defaults 1 and 0.
        if (s != null && s.length() >= 8) {
            saved = s;
            MineCanvas.quickMoves = digit(s, 0);
            MineCanvas.vibration = digit(s, 1);
            lang = digit(s, 2);
            MineCanvas.keyLayout = digit(s, 7);
            if (s.length() >= 10) {
                soundEnabled = digit(s, 8);
                musicMode = digit(s, 9);
            }
        }
        GameUtil.loadText(TextRenderer.resourcePath + languageFiles[lang]);
        // Music plays only when musicMode is 1, effects only when soundEnabled is 1.
        SoundPlayer.configure(musicMode == 1, soundEnabled == 1);
    }

    private void save() {
        byte[] f = canvas.tutorialPending;
        GameUtil.openStore("MS_Settings");
        // The leading "" makes each byte append as decimal text; the order matches the indexes
        // load() reads, so each value must stay a single digit or later positions shift.
        GameUtil.writeString("" + MineCanvas.quickMoves + MineCanvas.vibration + language + f[0] + f[1] + f[2] + f[3]
                + MineCanvas.keyLayout + soundEnabled + musicMode);
        GameUtil.closeStore();
    }

    public static void drawTitle(Graphics g, String title) {
        drawTitle(g, title, 0, 2);
    }

    /** Draws the title centred, moved right by x, with its top at y. */
    public static void drawTitle(Graphics g, String title, int x, int y) {
        int w = MineCanvas.font.stringWidth(title);
        g.setColor(0xFFCC00);
        // The underline sits just below the text, 4 pixels wider on each side; with a screen 240
        // wide and w = 100 the text starts at 70 and the bar at 66, 108 wide.
        g.fillRect(x + (screenWidth - w >> 1) - 4, y + TextRenderer.lineHeight() + 1, w + 8, 2);
        TextRenderer.drawString(g, title, x + (screenWidth - w >> 1), y);
    }

    public static void drawLeftSoftKey(Graphics g, String label) {
        int w = MineCanvas.font.stringWidth(label);
        g.setColor(0x102040);
        // A dark box in the bottom-left corner behind the label, which starts 4 pixels in.
        g.fillRect(0, screenHeight - TextRenderer.lineHeight() - 1, w + 8, TextRenderer.lineHeight() + 1);
        TextRenderer.drawString(g, label, 4, screenHeight - TextRenderer.lineHeight() + 1);
    }

    public static void drawRightSoftKey(Graphics g, String label) {
        int w = MineCanvas.font.stringWidth(label);
        g.setColor(0x102040);
        // The same box flush with the right edge.
        g.fillRect(screenWidth - w - 8, screenHeight - TextRenderer.lineHeight() - 1, w + 8, TextRenderer.lineHeight() + 1);
        TextRenderer.drawString(g, label, screenWidth - w - 4, screenHeight - TextRenderer.lineHeight() + 1);
    }

    /**
     * Back to the menu on background bg. a, b, c of -1, -1, 0 is a plain return; otherwise they
     * are a round's result: free play (field, difficulty, seconds), or a finished career
     * (15 + difficulty; 1 a new detector, 0 the bonus, 2 nothing new; seconds).
     */
    public void showMenu(String bg, Image image, int a, int b, int c) {
        backgroundName = bg;
        // Only a marks a plain return; b and c are then not looked at.
        if (a == -1) {
            open(MAIN, 0);
        } else {
            // Kept for drawScreen until another page is opened.
            result = new int[] {a, b, c};
            open(RESULT, 0);
        }
    }

    /** Reopens a page with one of its items selected (the page a mode was started from). */
    public void showMenu(String path, Image image, int page, int item) {
        open(page, item);
    }

    public void showPauseMenu(boolean full) {
        // fullPause decides whether item 223 is shown on the pause page.
        fullPause = full;
        open(PAUSE, 0);
    }

    private void open(int page, int item) {
        state = page;
        // Both stores are read on every page change so the continue item follows what has been
        // saved since.
        GameUtil.openStore("MS_Career");
        careerSaved = GameUtil.readBytes() != null;
        GameUtil.openStore("MS_FreePlay");
        byte[] data = GameUtil.readBytes();
        GameUtil.closeStore();
        // A first byte of 0 is a saved classic board; act then continues with continueClassic
        // instead of continueGame.
        freePlaySaved = data == null ? -1 : data[0];
        // the last item shown when item is past the end
        selected = -1;
        for (int i = 0; i < ITEMS[page].length; i++) {
            if (shown(ITEMS[page][i]) && (selected == -1 || i <= item)) {
                selected = i;
            }
        }
    }

    private boolean shown(int id) {
        // Continue depends on the career record on the career page and on the free-play record on
        // any other page.
        if (id == 202) {
            return state == CAREER ? careerSaved : freePlaySaved != -1;
        }
        return id != 223 || fullPause;
    }

    private String label(int id) {
        String s = GameUtil.getText(id);
        String value = null;
        // Option and board items get ": value" appended, e.g. item 217 with boardWidth 10 reads as
        // text 217 followed by ": 10".
        if (id == 208) {
            value = onOff(soundEnabled);
        } else if (id == 209) {
            value = onOff(musicMode);
        } else if (id == 210) {
            value = onOff(MineCanvas.vibration);
        } else if (id == 211) {
            value = onOff(MineCanvas.quickMoves);
        } else if (id == 212) {
            value = GameUtil.getText(216);
        } else if (id == 213) {
            value = MineCanvas.keyLayout == 0 ? "2 4 6 8" : "1 3 7 9";
        } else if (id == 217) {
            value = "" + boardWidth;
        } else if (id == 218) {
            value = "" + boardHeight;
        } else if (id == 219) {
            value = "" + mines;
        }
        return value == null ? s : s + ": " + value;
    }

    private static String onOff(byte b) {
        // Text 214 when the flag is 1, text 215 for any other value.
        return GameUtil.getText(b == 1 ? 214 : 215);
    }

    private static String time(int seconds) {
        // 125 seconds gives minutes "2" and seconds "5", each passed to padLeft with width 2.
        return MineCanvas.padLeft("" + seconds / 60, 2) + ":" + MineCanvas.padLeft("" + seconds % 60, 2);
    }

    public void drawScreen(Graphics g, int width, int height) {
        screenWidth = width;
        screenHeight = height;
        g.setClip(0, 0, width, height);
        g.setColor(0x003366);
        g.fillRect(0, 0, width, height);
        // Loaded on first draw, and again after leave() has dropped it.
        if (background == null) {
            background = GameUtil.loadImage(path + backgroundName);
        }
        if (background != null) {
            g.drawImage(background, width - background.getWidth() >> 1, height - background.getHeight() >> 1, 0);
        }
        int lh = TextRenderer.lineHeight();
        // The first item starts 20 pixels below the title line, whose top is at 10.
        int y = 10 + lh + 20;
        if (state == RESULT) {
            String[] lines;
            // Below 15 is a free-play result: the field shown counting from 1 and difficulty text
            // 26 + b; otherwise 15 is taken off to get the career difficulty, and b picks text
            // 230, 231 or an empty line.
            if (result[0] < 15) {
                drawTitle(g, GameUtil.getText(226), 0, 10);
                lines = new String[] {GameUtil.getText(227) + " " + (result[0] + 1), GameUtil.getText(26 + result[1]),
                        GameUtil.getText(228) + " " + time(result[2])};
            } else {
                drawTitle(g, GameUtil.getText(229), 0, 10);
                lines = new String[] {GameUtil.getText(26 + result[0] - 15), GameUtil.getText(228) + " " + time(result[2]),
                        result[1] == 2 ? "" : GameUtil.getText(result[1] == 1 ? 230 : 231)};
            }
            for (int i = 0; i < lines.length; i++) {
                TextRenderer.drawString(g, lines[i], width - MineCanvas.font.stringWidth(lines[i]) >> 1, y);
                y += lh + 6;
            }
            drawLeftSoftKey(g, GameUtil.getText(15));
            return;
        }
        drawTitle(g, GameUtil.getText(TITLES[state]), 0, 10);
        int[] items = ITEMS[state];
        // The first pass only finds where the selected item lands and its width, so the bar can be
        // drawn before, and under, the text of the second pass.
        resetSelection();
        int top = y;
        for (int i = 0; i < items.length; i++) {
            if (shown(items[i])) {
                if (i == selected) {
                    selectionY = y;
                    selectionWidth = MineCanvas.font.stringWidth(label(items[i])) + 5;
                }
                // Hidden items take no space; both passes must step alike or the bar misses its
                // text.
                y += lh + 6;
            }
        }
        drawFrame(g, true);
        y = top;
        for (int i = 0; i < items.length; i++) {
            if (shown(items[i])) {
                String s = label(items[i]);
                TextRenderer.drawString(g, s, width - MineCanvas.font.stringWidth(s) >> 1, y);
                y += lh + 6;
            }
        }
        drawLeftSoftKey(g, GameUtil.getText(224));
        // The main page has no way back, so it gets no right soft key.
        if (state != MAIN) {
            drawRightSoftKey(g, GameUtil.getText(225));
        }
    }

    public void update(int keys) {
        int pressed = MineCanvas.takeKeyBits();
        // on the classic board page a held left or right keeps stepping after a few frames
        int sideways = GameCanvas.LEFT_PRESSED | GameCanvas.RIGHT_PRESSED;
        // keys is the held state; after five frames of holding, each further frame counts as a new
        // press, so the sixth frame on steps a value every frame.
        if (state == CLASSIC && (keys & sideways) != 0) {
            if (++held > 5) {
                pressed |= keys & sideways;
            }
        } else {
            held = 0;
        }
        // a key pressed while the canvas still fades in is dropped
        if (pressed == 0 || canvas.isFadingIn()) {
            return;
        }
        // The result page has no items; fire, A or B returns to the main page.
        if (state == RESULT) {
            if ((pressed & (GameCanvas.FIRE_PRESSED | GameCanvas.GAME_A_PRESSED | GameCanvas.GAME_B_PRESSED)) != 0) {
                open(MAIN, 0);
            }
            return;
        }
        int[] items = ITEMS[state];
        if ((pressed & GameCanvas.UP_PRESSED) != 0) {
            move(items, -1);
        } else if ((pressed & GameCanvas.DOWN_PRESSED) != 0) {
            move(items, 1);
        } else if ((pressed & GameCanvas.GAME_B_PRESSED) != 0) {
            back();
        } else if ((pressed & (GameCanvas.FIRE_PRESSED | GameCanvas.GAME_A_PRESSED)) != 0) {
            // selected points at a shown item, as open() and move() only ever choose shown ones.
            act(items[selected], 1);
        } else if ((pressed & GameCanvas.LEFT_PRESSED) != 0 && (state == OPTIONS || state == CLASSIC)) {
            act(items[selected], -1);
        } else if ((pressed & GameCanvas.RIGHT_PRESSED) != 0 && (state == OPTIONS || state == CLASSIC)) {
            act(items[selected], 1);
        }
    }

    private void move(int[] items, int step) {
        int i = selected;
        do {
            // Adding the length keeps a step of -1 non-negative, e.g. from index 0 of five items
            // to 4; the loop ends at the latest on the current item, which is shown.
            i = (i + step + items.length) % items.length;
        } while (!shown(items[i]));
        selected = i;
    }

    private void back() {
        // Going back from the pause page resumes the game.
        if (state == PAUSE) {
            leave();
            canvas.setPaused(false);
        } else if (state == CLASSIC) {
            // Back to free play with item 2, the classic board item, selected.
            open(FREE, 2);
        } else if (state != MAIN) {
            // The main page reopens on the item that led here: options 3, two players 2, career 0,
            // free play 1, matching the order of ITEMS[MAIN].
            open(MAIN, state == OPTIONS ? 3 : state == TWO ? 2 : state == CAREER ? 0 : 1);
        }
    }

    /** Leaves the menu for a mode: the background is dropped while the mode runs. */
    private void leave() {
        background = null;
    }

    /**
     * Opens the level select of a mode, after its tutorial when that is still pending; a career
     * keeps the difficulty it was started on.
     */
    private void start(int mode, int difficulty) {
        leave();
        // A value of 1 means the tutorial is still due and plays instead of the level select.
        if (canvas.tutorialPending[mode] == 1) {
            canvas.playTutorial((byte) mode);
        } else if (mode == 0) {
            canvas.openCareer((byte) 0, false, (byte) difficulty);
        } else {
            // Mode 1 gives (1, false), 2 gives (0, true) and 3 gives (1, true).
            canvas.openLevelSelect((byte) (mode & 1), mode >= 2, (byte) 0);
        }
    }

    /** Runs the tutorial of a mode and comes back to the menu after it. */
    private void tutorial(int mode) {
        leave();
        // 2 differs from the pending value 1 that start() checks, so the mode will not replay it
        // on its own.
        canvas.tutorialPending[mode] = 2;
        canvas.playTutorial((byte) mode);
    }

    private void act(int id, int step) {
        switch (id) {
            case 17:
                // Without a saved record the selection starts on the first start item instead of
                // the hidden continue item.
                open(CAREER, careerSaved ? 0 : 2);
                break;
            case 18:
                open(FREE, freePlaySaved != -1 ? 0 : 3);
                break;
            case 23:
                open(TWO, 0);
                break;
            case 204:
                open(OPTIONS, 0);
                break;
            case 205:
                canvas.requestExit();
                break;
            case 201:
                start(state == FREE ? 1 : 2, 0);
                break;
            case 26:
            case 27:
            case 28:
                // Items 26 to 28 start a career at difficulty 0 to 2.
                start(0, id - 26);
                break;
            case 24:
                start(3, 0);
                break;
            case 203:
                // The tutorial of the page's mode: career 0, free play 1, two players 2.
                tutorial(state == CAREER ? 0 : state == FREE ? 1 : 2);
                break;
            case 202:
                leave();
                if (state == CAREER) {
                    canvas.continueGame((byte) 0);
                } else if (freePlaySaved == 0) {
                    canvas.continueClassic();
                } else {
                    canvas.continueGame((byte) 1);
                }
                break;
            case 206:
                open(CLASSIC, 0);
                break;
            case 208:
                // 1 - x flips between 0 and 1; the sound change takes effect before the string is
                // saved.
                soundEnabled = (byte) (1 - soundEnabled);
                SoundPlayer.configure(musicMode == 1, soundEnabled == 1);
                save();
                break;
            case 209:
                musicMode = (byte) (1 - musicMode);
                SoundPlayer.configure(musicMode == 1, soundEnabled == 1);
                save();
                break;
            case 210:
                MineCanvas.toggleVibrate();
                save();
                break;
            case 211:
                MineCanvas.toggleQuickMoves();
                save();
                break;
            case 212:
                // Adding the length keeps a left step from going negative before the wrap.
                language = (byte) ((language + step + languageFiles.length) % languageFiles.length);
                GameUtil.loadText(path + languageFiles[language]);
                canvas.currentText = GameUtil.getText(232);
                save();
                break;
            case 213:
                MineCanvas.keyLayout = (byte) (1 - MineCanvas.keyLayout);
                save();
                break;
            case 217:
                boardWidth = Math.max(8, Math.min(30, boardWidth + step));
                // Shrinking a side can lower the cap, e.g. an 8 by 8 board allows at most 32
                // mines.
                mines = Math.min(mines, boardWidth * boardHeight / 2);
                break;
            case 218:
                boardHeight = Math.max(8, Math.min(30, boardHeight + step));
                mines = Math.min(mines, boardWidth * boardHeight / 2);
                break;
            case 219:
                // On a 10 by 10 board mines stay between 1 and 50.
                mines = Math.max(1, Math.min(boardWidth * boardHeight / 2, mines + step));
                break;
            case 220:
                leave();
                canvas.startClassic(boardWidth, boardHeight, mines);
                break;
            case 222:
                leave();
                canvas.setPaused(false);
                break;
            case 223:
                // Reached only from the full pause page, the one place item 223 is shown.
                canvas.endRound();
                break;
        }
    }

    /** The selection bar at selectionY, selectionWidth wide and centred, under the item's text. */
    public void drawFrame(Graphics g, boolean selection) {
        if (selection && selectionWidth > 0) {
            // The filled bar is 4 pixels wider than the item and one line high plus 2; the white
            // outline sits just inside its edge.
            int x = screenWidth - selectionWidth >> 1;
            g.setColor(0x3070B0);
            g.fillRect(x - 2, selectionY - 1, selectionWidth + 4, TextRenderer.lineHeight() + 2);
            g.setColor(0xFFFFFF);
            g.drawRect(x - 2, selectionY - 1, selectionWidth + 3, TextRenderer.lineHeight() + 1);
        }
    }

    public void resetSelection() {
        // With no width the bar stays hidden until drawScreen finds the selected item again.
        selectionY = 0;
        selectionWidth = 0;
    }
}
