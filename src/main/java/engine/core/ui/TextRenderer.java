package engine.core.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's font. Text is drawn statically in one glyph set: white with a dark shadow, in the
 * phone's bold proportional font, as no glyph sheet ships with the game. Instances measure text.
 */
public final class TextRenderer {
    /** Where the text files are loaded from. */
    public static String resourcePath;
    private static final Font FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /** style 0 is the plain glyph set and 1 the bold one; both are the phone font here. */
    public TextRenderer(int style) {
    }

    public static int lineHeight() {
        return FONT.getHeight();
    }

    /** Draws s with its top-left corner at (x, y). */
    public static void drawString(Graphics g, String s, int x, int y) {
        int color = g.getColor();
        Font font = g.getFont();
        g.setFont(FONT);
        g.setColor(0x202020);
        g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(color);
        g.setFont(font);
    }

    public int stringWidth(String s) {
        return FONT.stringWidth(s);
    }
}
