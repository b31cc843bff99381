package engine.core.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * A box of word-wrapped text. The style is a bit mask: 2048 centres the lines, 4096 lets fire or
 * a soft key page through the text and then finish the box, 512 marks a box that has more pages,
 * 1024 draws the text without a box. Up and down scroll in every style.
 */
public final class MessageBox {
    public boolean finished;
    /** The height the text actually takes, at most the height asked for. */
    public int height;
    private final int x;
    private final int y;
    private final int width;
    private final int margin;
    private final int top;
    private final int style;
    private final TextRenderer font;
    private final String[] lines;
    private final int visibleLines;
    private int firstLine;

    public MessageBox(String text, int x, int y, int width, int maxHeight, int margin, int top, int bottom, int style, TextRenderer font) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.margin = margin;
        this.top = top;
        this.style = style;
        this.font = font;
        int lineHeight = TextRenderer.lineHeight();
        lines = wrap(text == null ? "" : text, width - 2 * margin, font);
        visibleLines = Math.max(1, Math.min(lines.length, (maxHeight - top - bottom) / lineHeight));
        height = visibleLines * lineHeight + top + bottom;
    }

    private static String[] wrap(String text, int room, TextRenderer font) {
        Vector out = new Vector();
        int start = 0;
        while (start <= text.length()) {
            int nl = text.indexOf('\n', start);
            String para = text.substring(start, nl < 0 ? text.length() : nl);
            String line = "";
            int i = 0;
            while (i < para.length()) {
                int sp = para.indexOf(' ', i);
                String word = para.substring(i, sp < 0 ? para.length() : sp);
                String tried = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && width(font, tried) > room) {
                    out.addElement(line);
                    line = word;
                } else {
                    line = tried;
                }
                i = sp < 0 ? para.length() : sp + 1;
            }
            out.addElement(line);
            if (nl < 0) {
                break;
            }
            start = nl + 1;
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    private static int width(TextRenderer font, String s) {
        return font != null ? font.stringWidth(s) : s.length() * 6;
    }

    /** Draws the box; true once the player has finished it. */
    public boolean draw(Graphics g) {
        int lineHeight = TextRenderer.lineHeight();
        if ((style & 1024) == 0) {
            g.setColor(0x102040);
            g.fillRect(x, y, width, height);
            g.setColor(0xFFFFFF);
            g.drawRect(x, y, width - 1, height - 1);
        }
        for (int i = 0; i < visibleLines && firstLine + i < lines.length; i++) {
            String s = lines[firstLine + i];
            int lx = x + margin;
            if ((style & 2048) != 0) {
                lx = x + (width - width(font, s)) / 2;
            }
            TextRenderer.drawString(g, s, lx, y + top + i * lineHeight);
        }
        if ((style & 512) != 0 && firstLine + visibleLines < lines.length) {
            g.setColor(0xFFFFFF);
            int ax = x + width - 10;
            int ay = y + height - 8;
            g.fillTriangle(ax, ay, ax + 6, ay, ax + 3, ay + 4);
        }
        return finished;
    }

    /** Takes the canvas key bits: up and down scroll, fire and the soft keys page on. */
    public void handleKey(int keys) {
        if (keys == GameCanvas.UP_PRESSED && firstLine > 0) {
            firstLine--;
        } else if (keys == GameCanvas.DOWN_PRESSED && firstLine + visibleLines < lines.length) {
            firstLine++;
        } else if ((style & 4096) != 0 && (keys == GameCanvas.FIRE_PRESSED || keys == GameCanvas.GAME_A_PRESSED || keys == GameCanvas.GAME_B_PRESSED)) {
            if (firstLine + visibleLines < lines.length) {
                firstLine += visibleLines;
            } else {
                finished = true;
            }
        }
    }

    public void close() {
        finished = true;
    }
}
