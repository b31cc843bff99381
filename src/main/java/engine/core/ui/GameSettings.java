package engine.core.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import SoldaLin.MineCanvas;

public final class GameSettings {
    public static byte soundEnabled = 1;
    public static byte musicMode = 0;
    public static String[] languageFiles = {"en.txt"};
    public static Image cachedPanel;
    public byte language;
    public int state;
    public int selectionY;
    public int selectionWidth;

    public GameSettings(MineCanvas canvas, String resourcePath, String background) {
    }

    public static void load() {
    }

    public static void drawTitle(Graphics g, String title) {
    }

    public static void drawTitle(Graphics g, String title, int x, int y) {
    }

    public static void drawLeftSoftKey(Graphics g, String label) {
    }

    public static void drawRightSoftKey(Graphics g, String label) {
    }

    public void showMenu(String background, Image image, int a, int b, int c) {
    }

    public void showMenu(String path, Image image, int page, int item) {
    }

    public void showPauseMenu(boolean full) {
    }

    public void drawScreen(Graphics g, int width, int height) {
    }

    public void update(int keys) {
    }

    public void drawFrame(Graphics g, boolean selection) {
    }

    public void resetSelection() {
    }
}
