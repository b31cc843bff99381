package SoldaLin;

import toolkit.engine.ui.MessageBox;
import toolkit.engine.ui.TextRenderer;
import toolkit.engine.gfx.Sprite;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MineCanvas extends GameCanvas implements Runnable{

     private static int screenWidth=240;
     public static byte ACTIVE=1;
     private static byte flag=0;
     public static byte difficulty,musicOn2;

     private byte activeSide=0;

    private byte[] animStates = new byte[2];
    private static int detectorIndex;
    private static MessageBox dialog2;
    private static String dialogText;
    private byte cursorFrame=4;
    private             int[][] spriteOffsets = { {6, 39},{6, 39},{7, 37},{7, 37} };
    private static final int[] imageWidths,
                               levelFlags;
    private static Sprite detectorSprite, bonusSprite2;
    
    private int stateTimer=0;
    private byte facing=1;
    
    private static int[] detectorIds;

    public static TextRenderer font;
    public static Font font2;

    private int centerX = MINE_SIZE /2,
        centerY2 = CELL_HEIGHT /2;
    
    Image backImage=null;
    
   

    private byte drawPlayer(Graphics g, int i, int i1) {
        // Returns 0 without drawing anything when there is no detector sprite.
        if (detectorSprite == null) {
            return 0;
        }
        
        detectorSprite.setPosition(i + centerX, i1 + centerY2);
        if (cursorFrame == 1 && animStates[activeSide] == 0) {
            
            // offset index follows the state timer, clamped to the table
            int stateTimer2;
            // For example, a stateTimer of 0 gives index -1, which the next check clamps to 0;
            // values past the table end reuse the last row.
            if ((stateTimer2 = stateTimer - 1) >= frameOffsets[0].length) {
                stateTimer2 =frameOffsets[0].length - 1;
            }
            if (stateTimer2 < 0) {
                stateTimer2 = 0;
            }
            // Facings 1 and 3 subtract the x offset to mirror 0 and 2. Row 0 of frameOffsets
            // serves facings 0 and 1, and row 1 serves 2 and 3.
            if (facing == 1) {
                detectorSprite.moveTo(
                    detectorSprite.getX() - frameOffsets[0][stateTimer2][0],
                    detectorSprite.getY() + frameOffsets[0][stateTimer2][1]);
            } else if (facing == 0) {
                detectorSprite.moveTo(
                    detectorSprite.getX() + frameOffsets[0][stateTimer2][0],
                    detectorSprite.getY() + frameOffsets[0][stateTimer2][1]);
            } else if (facing == 2) {
                detectorSprite.moveTo(
                    detectorSprite.getX() + frameOffsets[1][stateTimer2][0],
                    detectorSprite.getY() + frameOffsets[1][stateTimer2][1]);
            } else if (facing == 3) {
                detectorSprite.moveTo(
                    detectorSprite.getX() - frameOffsets[1][stateTimer2][0],
                    detectorSprite.getY() + frameOffsets[1][stateTimer2][1]);
            }
        } else if (cursorFrame == 1 && animStates[activeSide] == 1) {
            // Animation 3 is chosen only when the bonus frame is 2 or 3 and the facing is 0 or 1.
            if ((bonusSprite2.frame != 2 && bonusSprite2.frame != 3)
                || (facing != 0 && facing != 1)) {
                bonusSprite2.setAnimation(0, 0);
            } else {
                bonusSprite2.setAnimation(3, 0);
            }
            if (facing == 1) {
                bonusSprite2.transform = 2;
                bonusSprite2.setPosition(
                    detectorSprite.getX() + 5, detectorSprite.getY() + 42);
            } else if (facing == 0) {
                bonusSprite2.transform = 0;
                bonusSprite2.setPosition(
                    detectorSprite.getX() + imageWidths[1] - 5,
                    detectorSprite.getY() + 42);
            } else if (facing == 2) {
                bonusSprite2.transform = 0;
                // spriteOffsets has four rows indexed by bonusSprite2.frame, so this needs that
                // frame to be between 0 and 3.
                bonusSprite2.setPosition(
                    detectorSprite.getX() + imageWidths[1]
                        - spriteOffsets[bonusSprite2.frame][0],
                    detectorSprite.getY() + spriteOffsets[bonusSprite2.frame][1]);
            } else if (facing == 3) {
                bonusSprite2.transform = 2;
                bonusSprite2.setPosition(
                    detectorSprite.getX() + spriteOffsets[bonusSprite2.frame][0],
                    detectorSprite.getY() + spriteOffsets[bonusSprite2.frame][1]);
            }
            bonusSprite2.paint(g);
            bonusSprite2.nextFrame();
        }
        // Painting here puts the detector above the bonus sprite from the cursorFrame 1 branch and
        // below the one from the cursorFrame 8 branch.
        detectorSprite.paint(g);
        if (cursorFrame == 8 && animStates[activeSide] == 0) {
            if (facing == 0 || facing == 2) {
                bonusSprite2.transform = 0;
                bonusSprite2.moveTo((detectorSprite.getX() + 22), (detectorSprite
                    .getY() - 8));
            } else if (facing == 3 || facing == 1) {
                bonusSprite2.transform = 2;
                bonusSprite2.moveTo((detectorSprite.getX() - 6), (detectorSprite
                    .getY() - 8));
            }
            bonusSprite2.paint(g);
            // The bonus sprite stays on its frame until the detector reaches frame 5.
            if (detectorSprite.frame >= 5) {
                bonusSprite2.nextFrame();
            }
        }
        // the last frame only advances when the current level's flag allows it
        if ((detectorSprite.frame == detectorSprite.getFrameCount() - 1
            && levelFlags[detectorIds[detectorIndex]] == 1)
            || detectorSprite.frame < detectorSprite.getFrameCount() - 1) {
            // Every frame before the last always advances.
            detectorSprite.nextFrame();
        }
        return facing;
    }

    
    private static int animFrame2, missCount, lastKeyCode, keyState;
    
    public static void resetCounters() {
        animFrame2 = 0;
        missCount = 0;
        keyState = 0;
        lastKeyCode = 0;
    }

    private static void showDialog() {
        if (dialogText != null) {
            // With a screenWidth of 240, the width is 215, so x centres the box at 12.
            final int width = screenWidth  - 25;
            int totalHeight;
            // room for four lines of text
            if (font !=null){
            totalHeight = 4 * (TextRenderer.getHeight() + 3);
            }else{
            totalHeight = 4 * (font2.getHeight() + 3);
            }
            
            final int x = (screenWidth - width) / 2;
            resetCounters();
            // The style argument is 2048 + 2048 + 512 = 4608.
            dialog2 = new MessageBox(dialogText, x, 23, width, totalHeight, 2, 2, 2, 2048 + 2048 + 512, font);
            // Clearing the text means further calls do nothing until new text is set.
            dialogText = null;
            MineCanvas.flag = ACTIVE;
        }
    }
    
}
