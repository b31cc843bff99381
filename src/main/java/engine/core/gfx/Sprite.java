package engine.core.gfx;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames side by side in one image, played in a frame sequence. The reference pixel is the
 * anchor that setPosition places; moveTo and getX/getY work on the top-left corner.
 */
public final class Sprite {
    /** Index into the current frame sequence. */
    public int frame;
    /** Calls of nextFrame since the last step; the frame steps every speed calls. */
    public int tick;
    public int speed = 1;
    /** 0 draws the frame as it is, 2 mirrors it (the lcdui transform values). */
    public int transform;
    private Image image;
    private int frameWidth;
    private int frameHeight;
    private int[] sequence;
    private int refX;
    private int refY;
    private int x;
    private int y;
    private boolean visible = true;
    private boolean animating;
    private int animation;

    public Sprite(Image image, int frameWidth, int frameHeight) {
        setImage(image, frameWidth, frameHeight);
    }

    /** Replaces the image and frame size; the sequence restarts on every frame of the new image. */
    public void setImage(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        int count = Math.max(1, image.getWidth() / Math.max(1, frameWidth));
        int[] all = new int[count];
        for (int i = 0; i < count; i++) {
            all[i] = i;
        }
        setFrameSequence(all);
    }

    public void setFrameSequence(int[] sequence) {
        this.sequence = sequence;
        frame = 0;
        tick = 0;
    }

    public int getFrameCount() {
        return sequence.length;
    }

    /** Steps to the next entry of the sequence, wrapping to 0. */
    public void nextFrame() {
        if (++tick < speed) {
            return;
        }
        tick = 0;
        frame = frame + 1 >= sequence.length ? 0 : frame + 1;
    }

    /** Marks the sprite busy with an action (true) or idle (false). */
    public void setAnimating(boolean animating) {
        this.animating = animating;
    }

    public boolean isAnimating() {
        return animating;
    }

    /** Chooses the row of a sheet with several rows of frames; the tick restarts when it changes. */
    public void setAnimation(int animation, int tick) {
        if (this.animation != animation) {
            this.animation = animation;
            this.tick = tick;
        }
    }

    public void setRefPixel(int x, int y) {
        refX = x;
        refY = y;
    }

    /** Puts the reference pixel at (x, y). */
    public void setPosition(int x, int y) {
        this.x = x - refX;
        this.y = y - refY;
    }

    /** Puts the top-left corner at (x, y). */
    public void moveTo(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return frameWidth;
    }

    public int getHeight() {
        return frameHeight;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void paint(Graphics g) {
        if (!visible || image == null) {
            return;
        }
        int columns = Math.max(1, image.getWidth() / Math.max(1, frameWidth));
        int index = sequence[Math.min(frame, sequence.length - 1)];
        int row = (animation + 1) * frameHeight <= image.getHeight() ? animation : 0;
        int fx = (index % columns) * frameWidth;
        if (fx + frameWidth > image.getWidth() || frameHeight > image.getHeight()) {
            return;
        }
        g.drawRegion(image, fx, row * frameHeight, frameWidth, frameHeight, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
