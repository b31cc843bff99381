package SoldaLin;

import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import lib.core.app.BitmapFont;
import lib.core.app.Dialog;
import lib.core.app.Settings;
import lib.core.gfx.AnimatedSprite;
import lib.core.sound.player.midp.SoundPlayer;
import lib.core.util.GameUtil;

public final class MineCanvas extends GameCanvas implements Runnable {
	
	private static int screenWidth = 240, screenHeight = 320;
	public static SoundPlayer soundPlayer = null;
	
	private static final int[] hintStringIds;
	public static final Random random = new Random();
	private static int randomRange = 100;
	public static byte ACTIVE = 1;
	public static JAmain midlet = null;
	private static Graphics screenGraphics = null;
	private static int cellSize = 40, cellHeight = 20;
	public static boolean paused2 = false;
	public static byte currentMode;
	public static byte keyLayout;
	private static String resourcePath;
	public static BitmapFont fontLarge;
	public static BitmapFont font;
	private int centerY = canvasHeight / 2;
	public byte blinkState = 0;
	private byte activeSide = 0;
	private byte[] animStates = new byte[2];
	private int[][] cursorPos = new int[2][2];
	private int[][] lastPos = new int[2][2];
	private int[] lastPoint = new int[2];
	private byte bonusDirection = 0;
	private int tileIndex;
	private boolean hasDrawnHud = false;
	private int animTick = 0;
	private int animFrame = 0;
	private static int[] heightOffsets;
	private int heightOffset = 0;
	private byte cursorState = 0;
	private byte busyState = 0;
	private Image bannerImage = null;
	private static Image[] cachedImages;
	private byte altPressed = 0;
	private byte actionPhase = 0;
	private byte resetPending;
	private long startMillis;
	private byte[] boardData = null;
	private int[] cursorPos2 = new int[2];
	private byte flagRequested = 0;
	private long flashStartTime = -1;
	private static final byte[][] bonusConfig;
	private static final int[][][] bonusAnim;
	private static int[][] bonusOffsets;
	
	private byte bonusActive = 0;
	private AnimatedSprite bonusSprite = null;
	private int bonusTimer;
	private byte bonusState = 0;
	private int bonusSpeed = 0;
	private int[] bonusPos = {-1,-1};
	private int[] bonusVel = {0,0};
	private byte bonusBob = 0;
	private byte bobPhase = 0;
	private static String messageText;
	private static AnimatedSprite cursorSprite;
	private static Dialog dialog2;
	private byte gameMode = -1;
	public static final int[] lookupTable;
	private int lastLevelId = 50001;
	private boolean radarOn = false;
	private byte[][] cellFlags;
	private byte[][][] cellLayers;
	private int boardWidth, boardHeight;
	private int baseY;
	private int[][] animFrames, animDelays, animStates2;
	private int gridWidth, gridOffsetX, gridHeight, gridOffsetY;
	private int mineThreshold = 5, mineCount2 = 0, cellCount = 0;
	private byte cursorFrame = 4;
	private static final int[][][][] frameTable;
	private static final int[][] stateDurations;
	private static final int[] imageWidths;
	private static final int[][] imageOffsets;
	private static final int[] speedTable;
	
	private byte levelDone = 0;
	private static AnimatedSprite detectorSprite;
	private byte nextScreen = 0,needsRedraw = 0;
	private int stateTimer = 0;
	private byte facing = 1;
	private int cellsMoved = 0;
	private int idleTicks = 0;
	private static byte bannerShown;
	private int lastAt = 0;
	private Vector frames = new Vector();
	private byte dialogState = 0;
	private byte levelIndex2 = 0;
	boolean flashing = false;
	private int maxY = -1,minY = -1;
	private int[][] mineCoords = {{0, 9}, {1, 8}, {5, 9}, {8, 3}, {0, 3}, {4, 1}, {5, 5}, {7, 3}, {2, 6}, {4, 2}};
	private int cellX;
	private int cellY;
	private int offsetX3;
	private int offsetY3;
	private int shakeX = 0, shakeY = 0;
	private int visibleCols = (screenWidth << 16) / cellSize / 65535 + 3;
	private int tileScale = ((screenHeight << 16) / cellWidth << 1) / 65535;
	private int centerX = cellSize / 2, centerY2 = cellHeight / 2;
	private static byte cursorTarget;
	private int cameraDX = 0, cameraDY = 0, camX = 0, camY = 0;
	private byte frameCounter = 0;
	private static final int[] flashFrames;
	private byte chordLatch = 0;
	private byte reachedTarget = 0;
	private boolean hintShown = false;
	private int cursorCol = 0, cursorRow = 0, cursorX = -1, cursorY = -1;
	private int moveCount = 0;
	private boolean hitMine = false;
	private int hintCol = 0,hintRow = 0;
	private byte animCounter = 0;
	private int spriteCount;
	private int[] spriteWidths;
	private int[] ghostIds, spriteHeights;
	private int[] colorTable2 = new int[screenWidth];
	private byte fadeStage = -1;
	private Image fascioImage = null;
	private Image pointerImage = null;
	private Image hintImage = null;
	
  /**
   * Bit 0x10 of cellFlags marks a mine. The whole grid is cleared first, so cols and rows must not
   * exceed gridWidth and gridHeight.
   */
  private void placeMines(int cols, int rows) {
    int placed = 0;

    for ( int x = 0; x < gridWidth; x++ ) {
      for ( int y = 0; y < gridHeight; y++ ) {

        cellFlags[x][y] = 0;
      }
    }

    if ( busyState == ACTIVE ) {
      // The fixed layout indexes up to column 8 and row 9, so the grid must be at least 9 wide and
      // 10 high.
      for ( int k = 0; k < mineCoords.length; k++ ) {

        cellFlags[mineCoords[k][0]][mineCoords[k][1]] = (byte) ( cellFlags[mineCoords[k][0]][mineCoords[k][1]] | 0x10 );
      }
    }
    else {
      while ( placed <= mineCount2 ) {

        random.setSeed( System.currentTimeMillis() );
        for ( int x = 0; x < cols; x++ ) {
          for ( int y = 0; y < rows; y++ ) {
            // Placement stops as soon as mineCount2 is reached. With mineCount2 of 0 it returns on
            // the first cell.
            if ( placed >= mineCount2 ) {
              return;
            }

            // Math.abs of the remainder lies in 0..randomRange-1. Each free cell becomes a mine
            // with probability mineThreshold/randomRange, 5 in 100 by default. Cells already
            // holding a mine are skipped, so no cell is counted twice.
            if ( Math.abs( random.nextInt() % randomRange ) < mineThreshold && !isFlagSet( cellFlags[x][y], 16 ) ) {
              cellFlags[x][y] = (byte) ( cellFlags[x][y] | 0x10 );
              placed++;
            }
          }
        }
      }
    }
  }

  private void updateViewport(int tx,int ty) {
		
		// Half the view size in cells, as 16.16 fixed point. Example: 240 px wide with 40 px cells
		// gives (240<<16)/2/40 = 3.0.
		int halfW = (screenWidth << 16) / 2 / cellSize;
		int halfH = (centerY << 16) / cellHeight;
		int offX = GameUtil.fixedToInt(halfW);
		int offY = GameUtil.fixedToInt(halfH);
	
		// Nothing to do when the view origin already equals the cell that centres (tx, ty).
		// Example: with offX 3 and offY 8, target (10, 10) needs origin (-1, 5).
		if (cellX == tx - offY - offX && cellY == ty - offY + offX) {
		
			return;
		}
	
		cameraDX = 0;
		cameraDY = 0;
		// Pixel position of the current origin cell in the isometric projection: x moves by
		// centerX per cell of (cellX - cellY), y by centerY2 per cell of (cellX + cellY).
		camX = baseY - cellY * centerX + cellX * centerX;
		camY = cellY * centerY2 + cellX * centerY2;
		// The fractional parts of halfW and halfH become pixel offsets, so the target can sit
		// between cell centres.
		offsetX3 = ((halfW - (offX << 16)) * cellSize + (halfW - (offX << 16)) * cursorSprite.getWidth() / 2) / 65535;
		offsetY3 = (halfH - (offY << 16)) * cellHeight / 65535;
		
		if (screenWidth <= 240) {
			offsetX3 = cellSize / 2;
		}
		
		// cursorTarget picks who the pan in render follows. If (tx, ty) matches neither the player
		// nor the cursor, it keeps its previous value.
		if (tx == cursorPos[activeSide][0] && ty == cursorPos[activeSide][1]) {

			cursorTarget = 1;
		}
		else if (tx == cursorPos2[0] && ty == cursorPos2[1]) {
			cursorTarget = 2;
		}
	}

	
	/**
	 * Runs once per frame. While no dialog is open it first advances the player state machine held
	 * in cursorFrame, then draws ground, objects, overlays and the flash, and finally steps the
	 * tile animations.
	 */
	private void render(Graphics graphics) {
		
		if ( dialog2 == null ) {
			updateGame();
			
			if (cursorFrame == 6) {
				facing = 1;
				updateFrame(0,facing);
			}
			
			if (cursorFrame == 0 && frames.size() == cellsMoved) {
				
				if (levelDone == 0) {
				cursorFrame = 1;
				}
				else {
					cursorFrame = 7;
				}
				
				// Facing comes from where the cursor lies relative to the player: 0 when the
				// player is left of it in the same row, 3 when right, 2 when below, 1 when above.
				// A diagonal leaves facing unchanged.
				if (cursorPos[activeSide][0] < cursorPos2[0] && cursorPos[activeSide][1] == cursorPos2[1]) {
					facing = 0;
				}
				else if (cursorPos[activeSide][0] == cursorPos2[0] && cursorPos[activeSide][1] > cursorPos2[1]) {
					facing = 2;
				}
				else if (cursorPos[activeSide][0] == cursorPos2[0] && cursorPos[activeSide][1] < cursorPos2[1]) {
					facing = 1;
				}
				else if (cursorPos[activeSide][0] > cursorPos2[0] && cursorPos[activeSide][1] == cursorPos2[1]) {
					facing = 3;
				}
				
				updateViewport(cursorPos2[0], cursorPos2[1]);
				
				nextScreen = ACTIVE;
			}
			
			if (cursorFrame == 0 && frames.size() > cellsMoved) {
				
				// A flag request skips the rest of the path. The player jumps to the last frame
				// and its sub-cell offset is cleared.
				if (flagRequested == ACTIVE) {
					cellsMoved = frames.size();
					flagRequested = 0;
					lastPos[activeSide][0] = lastPos[activeSide][1] = 0;
					cursorPos[activeSide][0] = ((int[])frames.elementAt(frames.size()-1))[0];
					cursorPos[activeSide][1] = ((int[])frames.elementAt(frames.size()-1))[1];
					lastPoint = (int[])frames.elementAt(frames.size()-1);
				}
				
				byte[] mover = computePath(cursorPos[activeSide],lastPos[activeSide],facing,(byte)0,speedTable[animStates[activeSide]]);
				facing = mover[0];  
				updateFrame(1,facing);
			}
			
			if (nextScreen == ACTIVE && cursorFrame == 1) {
				nextScreen = 0;
				stateTimer = 0;
				updateFrame(2,facing);
			}
			
			if (nextScreen == ACTIVE && cursorFrame == 7) {
				reachedTarget = 0;
				nextScreen = 0;
				stateTimer = 0;
				updateFrame(3,facing);
				// reachedTarget records that the action already ran here, so the timeout in state
				// 7 does not run it a second time.
				if (!isFlagSet(cellFlags[cursorCol - gridOffsetX][cursorRow - gridOffsetY], 32)
            && !isFlagSet(cellFlags[cursorCol - gridOffsetX][cursorRow - gridOffsetY], 64)) {
          handleCellAction(0, 0, true, 2);
          reachedTarget = ACTIVE;
        }
			}
			
			if (cursorFrame == 2) {
				stateTimer++;
				
				if (stateTimer >= stateDurations[animStates[activeSide]][5]) {
					cursorFrame = 4;
					nextScreen = ACTIVE;
					updateFrame(4,facing);
					stateTimer = 0;
				}
			}
			
			if (cursorFrame == 7)  {
			stateTimer++;
				
				if (stateTimer >= stateDurations[animStates[activeSide]][3]) {
					stateTimer = 0;
					if (reachedTarget == 0) {
            handleCellAction( 0, 0, true, 2 );
          }
					cursorFrame = 4;
					nextScreen = ACTIVE;
				}
			}
			
			if (cursorFrame == 1) {

				stateTimer++;
				// Only for animation state 0 does the player position snap to the cursor cell on
				// tick 7.
				if (stateTimer == 7 && animStates[activeSide] == 0) {
					cursorPos[activeSide][0] = (short) cursorCol;
					cursorPos[activeSide][1] = (short) cursorRow;
				}
				if (stateTimer >= stateDurations[animStates[activeSide]][2]) {
					
					stateTimer = 0;
					hitMine = false;
					moveCount = 0;
					
					cursorX = cursorCol - gridOffsetX;
					cursorY = cursorRow - gridOffsetY;
					
					moveCount = 0;
					handleCellAction(0, 0, false, 2);
					
					if (moveCount >= cellCount) {
						
						if( Settings.soundMode == 1 && Settings.vibrateMode == 0  )
            soundPlayer.play(3);
						
						hitMine = true;
						if (gameMode == 0) {
							showMessage(GameUtil.getString(163), -1, 3000, font, 50001);
							// Moves startMillis 20 seconds later.
							startMillis+=20000;
						}
					}
					
					sortDrawables();
					
					// Only the frame change depends on hintShown; nextScreen is raised either way.
					if (!hintShown)
					cursorFrame = 2;
					nextScreen = ACTIVE;
				}
			}
			
			if (nextScreen == ACTIVE && cursorFrame == 4) {
				nextScreen = 0;
				
				// A nonzero animCounter swallows one turn handover and is then cleared.
				if (animCounter == 0)
				needsRedraw = ACTIVE;
				else 
				animCounter = 0;
				
				updateFrame(4,facing);
			}
			
			if (nextScreen == ACTIVE && cursorFrame == 2) {
				stateTimer = 0;
				
				if (facing == 2)
				facing = 0;
				else if (facing == 3)
				facing =1;
				
				nextScreen = 0;
				
				if (animCounter == 0)
				needsRedraw = ACTIVE;
				else 
				animCounter = 0;
				
				updateFrame(5,facing);
			}
			
			// hands the turn over to the other player
			if (gameMode > 1 && (needsRedraw == ACTIVE && cursorFrame == 4)) {
					
				// Modes above 1 have two sides. In mode 3 the message index is 3 when side 1 takes
				// over and 1 when side 0 does; other modes use index 0.
				cursorFrame = 4;
				updateFrame(4,facing);
				
				needsRedraw = 0;
				int hintIndex = 0;
				
				if (activeSide == 0) {
					activeSide = 1;
					if (gameMode == 3)
					hintIndex = 3;
				}
				else {
					activeSide = 0;
					if (gameMode == 3)
					hintIndex = 1;
				}
				
				String text = GameUtil.getString(hintStringIds[hintIndex]);
				detectorSprite.setActive(false);
				
				if (gameMode == 2) {
					// The string must contain '#', which is replaced by the 1-based side number.
					// Without it indexOf returns -1 and substring throws.
					text = text.substring(0,text.indexOf('#')) + (activeSide+1) + text.substring(text.indexOf('#')+1);
				}
				
				showMessage(text,0,2000,fontLarge,50001);
				
				// The detector image is reloaded only when the side differs from the one last
				// loaded.
				if (lastAt != activeSide) {
					Image image = GameUtil.loadImage(resourcePath + "c" + (animStates[activeSide] + 1) + ".png");
					detectorSprite.setImage(image,imageWidths[animStates[activeSide]],image.getHeight());
					detectorSprite.setRefPixel(imageOffsets[animStates[activeSide]][0], imageOffsets[animStates[activeSide]][1]);
					detectorSprite.speed = 2;
					detectorSprite.setFrameSequence(frameTable[animStates[activeSide]][4][0]);
					lastAt = activeSide;
				}
			}
		
			if (nextScreen == ACTIVE && cursorFrame == 8) {
				nextScreen = 0;
				updateFrame(7,facing);
				
				if (detectorSprite !=null) 
				detectorSprite.setActive(true);
			}
		}	
		
		// The state updates above still run when any of these arrays is missing; only drawing is
		// skipped.
		if (cellFlags == null || cellLayers == null || cachedImages == null) {
			return;
		}
		
		
		if (flashStartTime !=-1) {
						
			// The radar lasts 4000 ms from flashStartTime. A value of -1 means it is off.
			if ((System.currentTimeMillis() - flashStartTime) >= 4000) {
				
				if( Settings.soundMode == 1 && Settings.vibrateMode == 0  )
					soundPlayer.play(5);					
				
				flashStartTime = -1;
				radarOn = false;
				pointerImage = null;
				hintImage = null;
			}
			
			frameCounter++;
			
			// Every second frame the visible mine band grows by one row at each end until it
			// reaches the grid edges. The byte counter keeps its parity when it wraps, because 256
			// is even.
			if (frameCounter % 2 == 0) {
				if (minY >= gridOffsetY) 
				minY--;
				if (maxY < gridOffsetY + gridHeight) 
				maxY++;
			}
		}
		
		//defineBonus & movement
		if (bonusActive == ACTIVE) {
			// The bonus sprite is built lazily. The sheet width is split into bonusConfig[..][0]
			// frames. It starts 5 cells from the cursor on the side given by column 5, and the
			// path is reset to the cursor cell alone.
			if (bonusSprite == null) {
				Image image = GameUtil.loadImage(resourcePath + 
					"bonus" + levelIndex2 + ".png");
					bonusSprite = new AnimatedSprite(image,image.getWidth()/bonusConfig[levelIndex2][0],image.getHeight());
					bonusSprite.setRefPixel(bonusConfig[levelIndex2][1],bonusConfig[levelIndex2][2]);
					bonusSprite.setFrameSequence(bonusAnim[levelIndex2][0]);
					bonusPos[0] = cursorPos2[0];
					bonusPos[1] = cursorPos2[1];
					bonusDirection = bonusConfig[levelIndex2][5];
			
					if (bonusDirection == 1) {
						bonusPos[1]-=5;
					}
					else if (bonusDirection == 2) {
						bonusPos[1]+=5;
					}
					else if (bonusDirection == 0) {
						bonusPos[0]-=5;
					}
					else if (bonusDirection == 3) {
						bonusPos[0]+=5;
					}
					
					frames.removeAllElements();
					frames.addElement(new int[]{cursorPos2[0],cursorPos2[1]});
					cellsMoved = 0;
					lastPoint[0] = lastPoint[1] = -1;
					
					bonusTimer = bonusConfig[levelIndex2][6];
					bonusState = 0;
					bonusBob = bonusConfig[levelIndex2][3];
					bonusVel[0] = bonusVel[1] = 0;
					bonusSpeed = speedTable[bonusConfig[levelIndex2][7]];
			}
			
			// In bob mode 3 the offset swings up to 4 and back down to -4, one step per frame.
			if (bonusConfig[levelIndex2][4] == 3) {
			
				if (bobPhase == 0) {
					bonusBob++;
					
					if (bonusBob >= 4) {
						bobPhase = 1;
					}
				}
				else if (bobPhase == 1) {
					bonusBob--;
					
					if (bonusBob <= -4) {
						bobPhase = 0;
					}
				}
			}	
			
			byte[] result = computePath(bonusPos,bonusVel,bobPhase,bonusBob,bonusSpeed);
			bonusBob = result[1];
			
			// Arrival means the bonus is on the cursor cell with a 16.16 velocity whose integer
			// part is 0.
			if (bonusPos[0] == cursorPos2[0] 
				&& bonusPos[1] == cursorPos2[1]
				&& bonusVel[0]>>16 == 0 && bonusVel[1]>>16 == 0) {
				
				if (bonusState !=1) {
					
					if (levelIndex2 == 1) {
						
						// On level 1 the explosion sheet (7 frames) replaces the sprite only after
						// the approach animation reaches its last frame. fadeStage 0 then starts
						// the screen flash.
						if (bonusSprite.frame == (bonusSprite.getFrameCount()-1)) {
							
							if( Settings.soundMode == 1 && Settings.vibrateMode == 0  )
								soundPlayer.play(0);
						
							Image image = GameUtil.loadImage(resourcePath + "explo_l.png");
							bonusSprite.setImage(image,image.getWidth()/7,image.getHeight());
							bonusSprite.setRefPixel(25,28);
							bonusBob = 0;
							bonusSprite.setFrameSequence(bonusAnim[levelIndex2][1]);
							bonusState = 1;
							
							fadeStage = 0;
							
							if (messageText == null ||( messageText !=null && lastLevelId!=50002)) {
								showMessage(GameUtil.getString(136),-4,2,font, 50002);
							}
						}
					}
					else {
						bonusSprite.setFrameSequence(bonusAnim[levelIndex2][1]);
						bonusState = 1;
					}
				}
				
				// bonusTimer is decremented each frame on arrival. The bonus ends only once it is
				// negative and the sprite is back on frame 0, and then the cursor cell is flagged.
				// Example: a timer of 6 needs at least 7 waiting frames.
				if (bonusTimer < 0 && bonusSprite.frame == 0) {
					bonusActive = 0;
					bonusPos[0] = bonusPos[1] = -1;
					bonusVel[0] = 0;
					flagCell(cursorPos2[0],cursorPos2[1]);
					bonusSprite = null;
				}
				else {
					//wait
					bonusTimer--;
				}
			}
		}
		
		
		animTick++;
		
		// animFrame advances every 13 frames and cycles 0..3.
		if (animTick>12) {
			animFrame++;
			animTick = 0;
		}
		
		if (animFrame >3) {
			animFrame = 0;
		}
		
		// The board is rebuilt here on the drawing thread, and boardData is released after use.
		if (resetPending == ACTIVE) {
			buildBoard();
			boardData = null;
			resetPending = 0;
		}
		
		if (dialog2 == null) {
			
			if (cursorTarget !=0) {
				
				int tx = 0,ty = 0;
				
				// Shake is cancelled while the camera pans.
				shakeY = shakeX = 0;
				
				if (cursorTarget == 1) {
				tx = cursorPos[activeSide][0];
				ty = cursorPos[activeSide][1];
				}
				else if (cursorTarget == 2) {
				tx = cursorPos2[0];
				ty = cursorPos2[1];
				}
				
				int halfW = (screenWidth << 16) / 2 / cellSize;
				int halfH = (centerY << 16) / cellHeight;
				int offX = GameUtil.fixedToInt(halfW);
				int offY = GameUtil.fixedToInt(halfH);
				int dxCell = tx - offY - offX;
				int dyCell = ty - offY + offX;
				int targetX = baseY - dyCell * centerX + dxCell * centerX;
				int targetY = dyCell * centerY2 + dxCell * centerY2;

				if (camX != targetX) {
					
					// The pan covers a quarter of the remaining distance per frame toward the
					// cursor (target 2) and half toward the player (target 1).
					int stepX = targetX - camX;
				if (cursorTarget == 2) {
					stepX /= 4;
					}
					else if (cursorTarget == 1) {  
				stepX /= 2;
					}
					
					// The extra pixel keeps the pan moving even when the divided step is 0. The
					// clamp stops it overshooting. Example: 10 px from the cursor target gives
					// 10/4 + 1 = 3, then 7/4 + 1 = 2.
					if (targetX > camX) {
						stepX++;
						camX += stepX;
				if (camX > targetX) {
						camX = targetX;
					}
					}
					else {
						stepX--;
						camX += stepX;
				if (camX < targetX) {
						camX = targetX;
					}
					}
				}
				
				if (camY != targetY) {
					
					int stepY = targetY - camY;
					
					if (cursorTarget == 2) {
						stepY /= 4;
					}
					else if (cursorTarget == 1) {
						stepY /= 2;
					}
					
					if (targetY > camY) {
						stepY++;
						camY += stepY;
						
						if (camY > targetY) {
							camY = targetY;
						}
					}
					else {
						stepY--;
						camY += stepY;
						
						if (camY < targetY) {
							camY = targetY;
						}
					}
				}
				
				// Inverse of the isometric projection. Half the x distance from baseY is added to
				// or taken from camY, divided by cellHeight, and the integer parts give the origin
				// cell. What is left becomes the sub-cell pixel offset in cameraDX and cameraDY.
				int fixedDiff = camX - baseY << 16;
				int fixedEs;
				int hiY = (fixedEs=camY << 16) + fixedDiff/2;
				int loY = fixedEs - fixedDiff/2;
				cellX = GameUtil.fixedToInt(hiY / cellHeight);
				cellY = GameUtil.fixedToInt(loY / cellHeight);
				cameraDX = ((camX << 16) - ((baseY << 16)- (cellY << 16) * centerX + (cellX << 16) * centerX))/65535;
				cameraDY = ((camY << 16) - ((cellY  << 16) * centerY2 + (cellX << 16) * centerY2))/65535;
			
				if (camX ==  targetX && camY == targetY) {
								
					cursorTarget =0;
					camY = 0;
					camX = 0;
					cameraDX = 0;
					cameraDY = 0;
				}
				
			}
			else {
				
				if (shakeX !=0) {
					
					// Shake decays by a third of its size plus one pixel per frame, clamped at 0.
					// Example: 9, 5, 3, 1, 0.
					int i = (0 - shakeX)/3;
					
					if (shakeX<0) {
						i++;
						shakeX +=i;
						
						if (shakeX > 0)
						shakeX = 0;
					}
					else {
						i--;
						shakeX+=i;
						
						if (shakeX < 0)
						shakeX = 0;
					}
				}			
									
				if (shakeY !=0) {
					
					int i = (0 - shakeY)/3;
					
					if (shakeY<0) {
						i++;
						shakeY +=i;
						
						if (shakeY > 0)
						shakeY = 0;
					}
					else {
						i--;
						shakeY +=i;
						
						if (shakeY < 0)
						shakeY = 0;
					}
				}			
			}
		}
	
		
		int x4 = cellX - 2;
		int y4 = cellY - 1;
		int stepXBase = -centerX;
		int baseYpx = -(cellHeight + centerY2);
		
		int[] ghostArr = ghostIds;
		byte[][][] layers = cellLayers;
		
		int rowCount = tileScale + 8;
		int by = baseYpx;
		int offX2 = -1;
		int offY2 = -1;
		int hx = -1;
		int hy = -1;
		int viewX = shakeX - offsetX3 - cameraDX;
		int viewY = shakeY - offsetY3 - cameraDY;
		int shiftX = viewX - (lastPos[activeSide][0] >> 16);
		int shiftY = viewY - (lastPos[activeSide][1] >> 16);		
		graphics.setClip(0,0,screenWidth,screenHeight);
		
		int j2 = x4;
		int fx = y4;
		byte bl3 = 0;
		// Rows are walked in isometric order from two columns left of and one row above the origin
		// cell. Each row steps diagonally (x+1, y-1) across visibleCols tiles. Odd rows start half
		// a cell further left, and rows alternately advance the start x or y.
		int i2 = rowCount;
				
		// ground layer, row by row in isometric order
		for (int k17 = 0; --i2 >= 0; k17++) {
			
			int k2 = j2;
			int k4 = fx;
			int k5 = stepXBase;
			
			if ((k17 & 1) == 1) {
				k5 -= centerX;
			}
			
			int k6 = visibleCols;		
			
			for (; --k6 >= 0 && k2 < boardWidth && k4 >= 0; k2++, k4--) {
					
				if (k4 < boardHeight && k2 >= 0) {
					
					groundTile: {
						int cur;
						
						if ((cur = layers[0][k2][k4]) != -1) {
							
							// Layer bytes are signed. Values from -99 to -2 stand for tile ids
							// above 127 and get 256 added. -1 is empty, and values of -100 and
							// below are per-cell animation counters.
							if (cur < -1 && cur > -100) {
								cur += 256;
							}
							
							int k14 = spriteCount;
							int startGhost;
							
							// The tile id is matched against the sprite sheets from the last one
							// down. An id outside every sheet is not drawn.
							do {
								
								if (--k14 < 0) {
									break groundTile;
								}
								
								startGhost = ghostArr[k14];
								
							} while (cur < startGhost || cur >= startGhost + spriteWidths[k14]);
									
							int i26;
							
							// Tiles taller than a cell are lifted by the extra height so they grow
							// upward from the cell base.
							if ((i26 = spriteHeights[k14] - cellHeight) < 0) {
								i26 = 0;
							}
							
							int cpX = cursorPos[activeSide][0];
							int cpY = cursorPos[activeSide][1];
							
							if (levelIndex2 == 2 && k2 == cpX && k4 == cpY && detectorSprite.isVisible() 
							&& cur - ghostArr[tileIndex] == 11) {
								
								i26 -= 2;
								
								if (animStates[activeSide] == 2 && 
									((facing == 1 || facing == 2) 
									&& k4 == cpY && (k2 == cpX-1||k2==cpX+1)
									|| (facing == 0 || facing == 3) 
									&& k2 == cpX && (k4==cpY-1||k4==cpY+1)) ) {
									i26 -= 2;
								}										
							}
							else if (levelIndex2 == 2 && layers[1][k2][k4] <= -100) {
								
								// A counter of -100 - n draws frame n of flashFrames, then moves
								// to the next frame. After the last frame the cell goes back to
								// -1.
								int k26 = -layers[1][k2][k4]-100;
								i26+=flashFrames[k26];
								
								if (k26+1 == flashFrames.length) {
									layers[1][k2][k4] = -1;
								}
								else {
									layers[1][k2][k4]--;
								}
							}
							
							// the cursor cell and, while chording or probing, its neighbours get a highlight tile
							bl3 = (cursorPos2[0] == k2 && cursorPos2[1] == k4 && bonusActive == 0
									|| dialogState == ACTIVE && k2 - gridOffsetX >= 0 && k4 - gridOffsetY >= 0
									&& k2 - gridOffsetX < gridWidth && k4 - gridOffsetY < gridHeight
									&& GameUtil.isqrt((k2 - cursorPos2[0]) * (k2 - cursorPos2[0])
									+ (k4 - cursorPos2[1]) * (k4 - cursorPos2[1])) <= 1
									|| chordLatch == ACTIVE && k2 - gridOffsetX >= 0 && k4 - gridOffsetY >= 0
									&& k2 - gridOffsetX < gridWidth && k4 - gridOffsetY < gridHeight
									&& !isFlagSet(cellFlags[k2 - gridOffsetX][k4 - gridOffsetY], 128)
									&& !isFlagSet(cellFlags[k2 - gridOffsetX][k4 - gridOffsetY], 32)
									&& !isFlagSet(cellFlags[k2 - gridOffsetX][k4 - gridOffsetY], 64)
									&& GameUtil.isqrt((k2 - cursorPos2[0]) * (k2 - cursorPos2[0])
									+ (k4 - cursorPos2[1]) * (k4 - cursorPos2[1])) == 1) && cursorState == 0 ? ACTIVE : (byte) 0;
							
							// A highlighted cell is drawn with frame 9 or 10 of the tileIndex
							// sheet, chosen by blinkState, instead of its ground tile.
							if (bl3 == 0) 
							{
								graphics.drawRegion(cachedImages[k14], (cur - startGhost) * cellSize, 
										0, cellSize, spriteHeights[k14], 0, k5 + shiftX, 
										by - i26 + shiftY, 0);
							}
						}
					}
					
					if (bl3 == ACTIVE) {
					
						if (blinkState == ACTIVE) {
							graphics.drawRegion(cachedImages[tileIndex], cellSize * 9, 0, cellSize, 
										spriteHeights[tileIndex], 0,k5 + shiftX, 
										by - (spriteHeights[tileIndex] - cellHeight) + shiftY, 0);
						}
						else {
				graphics.drawRegion(cachedImages[tileIndex], cellSize*10, 0, cellSize, 
												spriteHeights[tileIndex], 0,k5 + shiftX, 
												by - (spriteHeights[tileIndex] - cellHeight) + shiftY, 0);
						}
					}
				}
				
				k5 += cellSize;					
			}
			
			by += centerY2;
			
			if ((k17 & 1) == 1) {
				j2++;
			}
			else {
				fx++;
			}
		}
		
		j2 = x4;
		fx = y4;
		by = baseYpx;
		// The object pass covers six more rows than the ground, so tall objects whose base lies
		// below the drawn ground still appear.
		rowCount += 6;
		i2 = rowCount;
		
		// object layer with cursor, player, bonus and markers
		for (int k21 = 0; --i2 >= 0; k21++) {
			
			int k23 = j2;
			int k25 = fx;
			int k22 = stepXBase;
			
			if ((k21 & 1) == 1) {
				k22 -= centerX;
			}
			
			int i32 = visibleCols;
		
			for (; --i32 >= 0 && k23 < boardWidth && k25 >= 0; k23++, k25--) {
				
				if (k25 < boardHeight && k23 >= 0) {
					
					// The cursor is drawn in two parts, one before and one after the cell's
					// object, so the object sits between them.
					if (cursorFrame != 1 && layers[0][k23][k25] != 8 + ghostArr[tileIndex] && dialog2 == null 
						&& cursorPos2[0] == k23 && cursorPos2[1] == k25 
						&& cursorSprite != null && bonusActive == 0) {
						drawButton(graphics,k22 + shiftX, by + shiftY + 3, (byte) 2);
					}
					
					int cur;
					
					objectTile: {
						if ((cur = layers[1][k23][k25]) != -1) {
							
							if (cur < -1) {
								cur += 256;
							}
							
							int k14 = spriteCount;
							int startGhost;
							
							do {
								
								if (--k14 < 0) {
									break objectTile;
								}
									
								startGhost = ghostArr[k14];
								
							} while (cur < startGhost || cur >= startGhost + spriteWidths[k14]);
							
							int i26;
							
							if ((i26 = spriteHeights[k14] - cellHeight) < 0) {
								i26 = 0;
							}
							
							if (bonusActive == ACTIVE) {
							
								// While the bonus is active, the object on its cell inside the
								// grid is not drawn. Otherwise the object under the visible player
								// is skipped and the player is drawn in its place.
								if (k23 != bonusPos[0] || k25 != bonusPos[1]
								|| k23 < gridOffsetX || k23 >= gridWidth + gridOffsetX 
								|| k25 < gridOffsetY || k25 >= gridOffsetY + gridHeight) {
									graphics.drawRegion(cachedImages[k14], (cur - startGhost) * cellSize, 
										0, cellSize, spriteHeights[k14], 0, k22 + shiftX, by - i26 + shiftY, 0);
								}
							}
							else if (k23 != cursorPos[activeSide][0] || k25 != cursorPos[activeSide][1]
							|| (k23 == cursorPos[activeSide][0] && k25 == cursorPos[activeSide][1] 
								&& !detectorSprite.isVisible())) {
								if (k23 == cursorPos2[0] && k25 == cursorPos2[1]) {
									// The object on the cursor cell is raised 3 px.
									i26 += 3;
								}
			
								graphics.drawRegion(cachedImages[k14], (cur - startGhost) * cellSize, 
								0, cellSize, spriteHeights[k14], 0, k22 + shiftX, by - i26 + shiftY, 0);
							}
						}
					}
					
					if (k23 == cursorPos[activeSide][0] && k25 == cursorPos[activeSide][1] 
					&& detectorSprite.isVisible()) {
												
						if ((cur = layers[0][k23][k25]) >= ghostArr[tileIndex] 
						&& cur < ghostArr[tileIndex] + spriteWidths[tileIndex]) {
							heightOffset = heightOffsets[cur - ghostArr[tileIndex]];
						}
						else {
							heightOffset = 0;
						}
												
						if (levelIndex2 == 2 && k23 == cursorPos[activeSide][0] && k25 == cursorPos[activeSide][1] 
						&& (cur - ghostArr[tileIndex] == 11)) {
							heightOffset -= 2;
						}
												
						int pxA, pyA;
												
						// While walking, the player uses the camera offsets directly instead of
						// the lastPos sub-cell shift.
						if (cursorFrame == 0) {
							pxA = k22 - offsetX3 - cameraDX + shakeX;
							pyA = by - offsetY3 - cameraDY + shakeY - heightOffset;
						}
						else {
							pxA = k22 + shiftX;
							pyA = by + shiftY - heightOffset;
						}
						
						drawPlayer(graphics, pxA, pyA);
					}					
					
					// Mines are shown only strictly between minY and maxY, so the radar reveals a
					// band that widens over time. The marker alternates between two frames in each
					// half of the 13-frame animTick cycle.
					if ((hintShown || radarOn) && k23 >= gridOffsetX && k25 >= gridOffsetY
						&& (k23 - gridOffsetX) < cellFlags.length && (k25 - gridOffsetY) < cellFlags[0].length
						&& isFlagSet(cellFlags[k23 - gridOffsetX][k25 - gridOffsetY], 16) && (k25 > minY) && (k25 < maxY)) {
						
						if (!hintShown && hintImage !=null) {							
							
							int fltxm = 0;
							
							if (animTick>6) {
								fltxm++;
							}
							
							graphics.drawRegion(hintImage,fltxm * 18, 0, 
								18, 19, 0, k22 + shiftX + 11, by + shiftY - heightOffsets[layers[0][k23][k25] - ghostArr[tileIndex]]-2, 0);
						}
						else {
							
							int fltxm2 = 14;
							if (animTick>6) {
								fltxm2++;
							}
							
							graphics.drawRegion(cachedImages[tileIndex],cellSize *fltxm2, 0, 
								cellSize, spriteHeights[tileIndex], 0,k22 + shiftX, 
							by + shiftY - (spriteHeights[tileIndex] - cellHeight), 0);
						}
					}					

					if (hintShown && hintCol == k23 && hintRow == k25) {
						hx = k22 + shiftX;
						hy = by + shiftY;
						// Hitting the hint cell sets state 3 on every frame it is drawn.
						cursorFrame = 3;
						detectorSprite.setActive(true);
						
						updateFrame(6,facing);
					}
					
					if (bonusActive == ACTIVE && k23 == bonusPos[0] && k25 == bonusPos[1]) {
						int flt = 0;
						
						if (cur >= ghostArr[tileIndex] && cur < ghostArr[tileIndex] + spriteWidths[tileIndex]) {
							flt = heightOffsets[cur - ghostArr[tileIndex]];
						}								
						offX2 = k22 - offsetX3 - cameraDX + shakeX + centerX + (bonusVel[0] >> 16);
						offY2 = by - offsetY3 - cameraDY + flt + shakeY + centerY2 + (bonusVel[1] >> 16) - bonusBob;
					}	
						
					// Layer values -2..-5 draw the four 40x86 frames (p = 0..3), one per frame.
					// The value then becomes -6 and is cleared below.
					if (hitMine && layers[1][k23][k25] < -1 && layers[1][k23][k25] >= -5 && flashing) {
						int p = -layers[1][k23][k25] - 2;
						graphics.drawRegion(fascioImage, p*40, 0, 40, 86, 0, k22 + shiftX, by + shiftY - (86 - cellHeight), 0);								
						layers[1][k23][k25]--;
					}
					
					if (moveCount >= cellCount && (layers[1][k23][k25] < -5)) {
						layers[1][k23][k25] = -1;
					}
					
					boolean onTrapZone;
					
					if (gameMode == 0 && radarOn && (k23 >= gridOffsetX && k23 < (gridOffsetX + gridWidth))) {
						onTrapZone = true; 
					}
					else onTrapZone = false;
					
					if (onTrapZone && minY>=gridOffsetY && k25 == minY) {
							graphics.drawImage(pointerImage, k22 + shiftX - 1, by + shiftY - 5,0);
					}
					else if (onTrapZone && maxY<(gridOffsetY + gridHeight) && k25 == maxY) {
							// Transform 3 is Sprite.TRANS_ROT180, so the lower edge shows the
							// pointer upside down.
							graphics.drawRegion(pointerImage, 0, 0,42,21,3, k22 + shiftX - 1, by + shiftY - 5,0);
					}					
											
					if (cursorFrame != 1 && layers[0][k23][k25] != 8 + ghostArr[tileIndex] && dialog2 == null 
						&& cursorPos2[0] == k23 && cursorPos2[1]==k25 
						&& cursorSprite != null && bonusActive == 0) {
						drawButton(graphics, k22 + shiftX, by + shiftY + 3, (byte) 1);
					}					
				}
				
				k22 += cellSize;
			}
			
			// The bonus is painted after its whole row, so it overlaps the tiles of that row.
			if (offX2 != -1 && offY2 != -1) {

				bonusSprite.setPosition(offX2, offY2);

				if (levelIndex2 == 1 && bonusState == 0) {
					bonusSprite.moveTo(bonusSprite.getX() + bonusOffsets[0][0], bonusSprite.getY() + bonusOffsets[0][1]);	
				}
				else if (levelIndex2 == 1 && bonusState == 2) {
					
					// Level 1 takes per-frame offsets and speeds from bonusOffsets, starting at
					// frame 6.
					int h = bonusSprite.frame - 6;
								
					if (h >= 0) {
						bonusSprite.moveTo(bonusSprite.getX() + bonusOffsets[h][0], bonusSprite.getY() + bonusOffsets[h][1] - 5);
						bonusSprite.speed = bonusOffsets[h][2];
					}
				}

				bonusSprite.paint(graphics);

				if (levelIndex2 == 3 && bonusState == 2 && bonusSprite.frame == (bonusSprite.getFrameCount() - 1)) {
					bonusSprite.setFrameSequence(bonusAnim[3][1]);
				}
				else { 
					bonusSprite.nextFrame();
				}
				
				offY2 = -1;
				offX2 = -1;
			}
			
			if (hx != -1 && hy != -1) {
				
				// Drawing repeats until drawExplosion reports true.
				if (!hasDrawnHud)
				hasDrawnHud = drawExplosion(graphics,hx,hy);

				hy = -1;
				hx = -1;
			}
			
			by += centerY2;
			
			if ((k21 & 1) == 1) {
				j2++;
			}
			else {
				fx++;
			}		
		}
		
		if (gameMode != 0 && bannerShown == ACTIVE) {
			drawTimerScreen(graphics);
		}

		
		if (bannerImage !=null && cursorState == 0 && dialog2 == null) {
			
			int bx1 = (screenWidth - bannerImage.getWidth()) >> 1;
			int by1 = centerY - (bannerImage.getHeight() >> 1) + (cursorSprite.getHeight() >> 1) + 1;
			graphics.drawImage(bannerImage, bx1, by1, 0);
			
			// The corner digits follow the key layout: 4, 2, 8, 6 for layout 0, and 1, 3, 7, 9
			// otherwise.
			if (MineCanvas.keyLayout == 0) {
				
					BitmapFont.drawString(graphics, "4", 
							bx1 - font.stringWidth("4"), by1-BitmapFont.lineHeight());
					BitmapFont.drawString(graphics, "2", 
							bx1 + bannerImage.getWidth(), by1 -BitmapFont.lineHeight());
					BitmapFont.drawString(graphics, "8", 
							bx1 - font.stringWidth("8"), by1 + bannerImage.getHeight());
					BitmapFont.drawString(graphics, "6", 
							bx1 + bannerImage.getWidth(), by1 + bannerImage.getHeight());
			}
			else {
				
				BitmapFont.drawString(graphics, "1", 
					bx1 - font.stringWidth("4"), by1 - BitmapFont.lineHeight());
				BitmapFont.drawString(graphics, "3", 
					bx1 + bannerImage.getWidth(), by1 - BitmapFont.lineHeight());
				BitmapFont.drawString(graphics, "7", 
					bx1 - font.stringWidth("8")	, by1 + bannerImage.getHeight());
				BitmapFont.drawString(graphics, "9", 
					bx1 + bannerImage.getWidth(), by1 + bannerImage.getHeight());
			}
		}

		if (altPressed == ACTIVE) {
				
				String gs = GameUtil.getString(88);
				// String 88 must contain '|', which splits it into two centred lines.
				gs = gs.substring(0, gs.indexOf("|"));
				
				int t = font.stringWidth(gs) >> 1;
				BitmapFont.drawString(graphics, gs, (screenWidth >> 1) - t, screenHeight >> 2);
				gs = GameUtil.getString(88);
				gs = gs.substring(gs.indexOf("|")+1);
				t = font.stringWidth(gs) >> 1;
				BitmapFont.drawString(graphics, gs, (screenWidth >> 1) - t, (screenHeight >> 2)+BitmapFont.lineHeight()+1);
		}
		
		// The idle prompt appears after 80 idle ticks and blinks with blinkState.
		if (idleTicks >= 80 && actionPhase == ACTIVE && gameMode !=0 && blinkState == ACTIVE) {
			String text = GameUtil.getString(29);
			BitmapFont.drawString(graphics, text, (screenWidth - font.stringWidth(text)) >> 1, 
					(screenHeight - BitmapFont.lineHeight()) >> 1);
		}
		
		// explosion flash over three frames, shaking the view
		if (fadeStage == 0) {
			
			// colorTable2 holds one screen row and is drawn with alpha once per line. The white
			// frame follows, then a second overlay. The random shake shrinks from within ±11 to ±7
			// to ±5 px.
			for (int i = 0; i < screenHeight; i++) {
				graphics.drawRGB(colorTable2,0,screenWidth,0,i,screenWidth,1,true);
			}
			
			fadeStage++;
			
			if (!hintShown) {
				shakeX = (random.nextInt()%12);
				shakeY = (random.nextInt()%12);
			}
		}				
		else if (fadeStage == 1) {
			graphics.setColor(16777215); 
			graphics.fillRect(0,0,screenWidth, screenHeight);
			fadeStage++;
			
			if (!hintShown) {
				shakeX = (random.nextInt()%8);
				shakeY = (random.nextInt()%8);
			}
		}		
		else if (fadeStage == 2) {
			for (int i = 0; i < screenHeight; i++) {
				graphics.drawRGB(colorTable2,0,screenWidth,0,i,screenWidth,1,true);
			}
			
			fadeStage =-1;
			
			if (!hintShown) {
				shakeX = (random.nextInt()%6);
				shakeY = (random.nextInt()%6);
			}
		}
		
		// advances the animated tiles
		int flt2;
		
		// Each animStates2 entry holds the animation id, layer, x, y, frame index and delay. A
		// delay of -1 loops without pause. A delay of 0 advances the frames and sets a new pause
		// of animDelays[id][0] plus 0..19 when the loop ends. A positive delay holds the frame and
		// counts down. The current frame is written into the layer cell every frame.
		for (int i = 0; i < animStates2.length; i++) {
			flt2 = animStates2[i][0];
			
			if (animStates2[i][5] == 0 || animStates2[i][5] == -1)
			animStates2[i][4]++;
			
			if (animStates2[i][4] == animFrames[flt2].length) {
				animStates2[i][4] = 0;
				
				if (animStates2[i][5] == 0) {
					animStates2[i][5] = animDelays[flt2][0] + Math.abs(random.nextInt() % 20);
				}
			}
			else if (animStates2[i][5] > 0 && animStates2[i][5] != -1) {
				animStates2[i][5]--;
			}
			
			cellLayers[animStates2[i][1]][animStates2[i][2]][animStates2[i][3]] = (byte) animFrames[flt2][animStates2[i][4]];
		}
	}
}
