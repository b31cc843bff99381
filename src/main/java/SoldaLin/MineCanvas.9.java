package SoldaLin;

import engine.lib.sound.audio.player.SoundPlayer;
import engine.lib.sprite.Sprite;
import engine.lib.ui.GameSettings;
import engine.lib.ui.MessageBox;
import engine.lib.ui.TextRenderer;
import engine.lib.util.GameUtil;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MineCanvas extends GameCanvas implements Runnable
{
	private static int screenWidth = 240;
	private static int screenHeight = 320;
	public static Thread gameThread2;
	private byte subState = 0;
	private GameThread gameThread;
	public static SoundPlayer soundPlayer = null;
	public static final Random random = new Random();
	public static byte ACTIVE = 1;
	public static JAmain midlet = null;
	private static byte flag = 0;
	public static boolean paused2 = false;
	public static byte musicOn2;
	public static byte settingsFlag;
	// one row of translucent black per fade step
	private int[][] fadeBuffer;
	/**
	 * 0 idle, 1 fading in, 2 fading out, 3 finish the fade in and then fade out, 4 finish the fade
	 * out and then fade in.
	 */
	private byte fadeDirection = 0;
	private byte fadeMax = 10;
	private byte fadeStep = 0;
	public String currentText = "";
	private static int keyState;
	public long keyHoldStart = -1L;
	private static String resourcePath;
	public static TextRenderer fontLarge;
	public static TextRenderer fontMedium;
	public static TextRenderer fontSmall;
	public byte blinkState = 0;
	/**
	 * -1 means nothing is selected. Paint then skips the name and the sprite.
	 */
	private byte selectedItem = -1;
	private byte selectedLevel = -1;

	/**
	 * Width and height for each level, shown as "W x H".
	 */
	private byte[][] mapSizes = new byte[][]{
			{10, 10},
			{10, 15},
			{15, 15},
			{15, 20},
			{15, 30},
	};

	/**
	 * Indexed [level][option]. Each value is a price and, times 20, a time in seconds. Values must
	 * fit in a byte.
	 */
	private byte[][] itemPrices = new byte[][]{
			{10, 12, 17},
			{17, 20, 24},
			{27, 32, 38},
			{39, 45, 54},
			{63, 72, 86},
	};

	public static byte gameState;
	private static MessageBox messageBox;
	private byte gameMode = -1;
	/**
	 * 19 item bar, 20 level bar, 21 option panel, 22 leaving for the game.
	 */
	private byte menuIndex = 19;
	private int type1 = 0;
	private int offsetY2 = 0;
	private int menuTop = 135;
	private int itemBarTargetWidth = 0;
	private int levelBarTargetWidth = 0;
	private int optionPanelTargetWidth = 0;
	private int cellWidth = 28;
	private int cellHeight = 19;
	private int margin = 2;
	private int cellInset = 7;
	private int minBarWidth = 23;
	private int itemsShown = 0;
	private int levelsShown = 0;
	private byte needsRepaint = 0;
	private int levelBarY;
	private int levelBarWidth = 0;
	private int optionPanelX = 0;
	private int optionPanelY = 0;
	private int optionPanelWidth = 0;
	private int optionPanelHeight = 0;
	private int barHeight = 0;
	private long lastTick = 0L;
	private byte continueMode = 0;
	private byte playerTurn = 0;
	private byte selectedItem2 = -1;
	private Image bgImage = null;
	private Image arrowImage = null;
	private Image[] isoImages = null;
	private Image backgroundImage2 = null;
	private Image iconSheet = null;
	private static String[] itemNames;
	// text ids of the level names
	public static final int[] palette;
	private static byte cellCountA;
	private static byte careerLevel;
	private int bgRed;
	private int bgGreen;
	private int bgBlue;
	private static Sprite detectorSprite;
	private byte[] cellBufB;
	private byte[] itemCounts;
	private int coins = 0;
	private int shopCoins = 0;
	public byte difficulty2 = 0;
	private byte levelIndex2 = 0;
	private byte bonusType = 0;
	private static byte firstRun;
	private int bonusScore = 0;
	private byte shopSelection = 0;
	private boolean playTick = false;
	private MessageBox shopMessageBox = null;
	private byte shopPage = 1;
	private byte initialTile = MineCanvas.ACTIVE;
	private Image shopBarImage = null;

	/**
	 * Draws one frame and advances every animation by one step per call, so animation speed
	 * follows the paint rate. Always returns 0.
	 */
	private byte paintScreen(Graphics graphics)
	{
		graphics.setColor(bgRed, bgGreen, bgBlue);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		int slotCount = MineCanvas.cellCountA;
		// In mode 2 at least two item slots are shown, even when cellCountA is 1.
		if(gameMode == 2 && slotCount == 1)
			slotCount++;
		// Mode 0 with playerTurn set goes to the shop, and nothing more is drawn this frame.
		if(gameMode == 0 && playerTurn == ACTIVE)
		{
			returnToShop();
			return 0;
		}
		if(gameMode == 0 && continueMode == ACTIVE)
		{
			// The thread is created only once. gameState 2 holds until the player continues.
			if(gameThread == null)
			{
				if(backgroundImage2 == null)
					backgroundImage2 = GameUtil.loadImage(new StringBuffer().append(resourcePath).append("bf").append(levelIndex2).append(".png").toString());
				gameThread = new GameThread(this, (byte)0, levelIndex2, bonusType, continueMode, (byte)2);
				gameThread.start();
				gameState = 2;
			}
			// Loaded here as well, because the image can be null while the thread already exists.
			if(backgroundImage2 == null)
				backgroundImage2 = GameUtil.loadImage(new StringBuffer().append(resourcePath).append("bf").append(levelIndex2).append(".png").toString());
			graphics.setColor(90);
			graphics.fillRect(0, 0, screenWidth, screenHeight);
			graphics.drawImage(backgroundImage2, (screenWidth - backgroundImage2.getWidth()) / 2, (screenHeight - backgroundImage2.getHeight()) / 2, 0);
			int y = margin;
			String title = new StringBuffer().append(GameUtil.getText(129)).append(" ").append(levelIndex2 + 1).toString();
			TextRenderer.drawString(graphics, title, screenWidth - fontLarge.stringWidth(title) >> 1, y);
			y += TextRenderer.getFontHeight();
			// The icon and level name are centred as one unit: icon width plus name width plus a 2
			// px gap. The icon is column levelIndex2 of iconSheet.
			graphics.drawRegion(iconSheet, cellWidth * levelIndex2, 0, cellWidth, cellHeight, 0,
					screenWidth - (cellWidth + fontSmall.stringWidth(GameUtil.getText(MineCanvas.palette[levelIndex2])) + 2) >> 1, y, 0);
			TextRenderer.drawString(graphics, GameUtil.getText(MineCanvas.palette[levelIndex2]),
					(screenWidth - (cellWidth + fontSmall.stringWidth(GameUtil.getText(MineCanvas.palette[levelIndex2])) + 2) >> 1) + cellWidth + 2, y);
			y += cellHeight + 5;
			// Built once and cached. It must be released and set to null before it can be rebuilt,
			// as the continue key does.
			if(messageBox == null)
			{
				// "#" in each text is replaced by the level's value
				String countText = GameUtil.getText(130);
				// Texts 130 to 132 must each contain "#". Otherwise indexOf returns -1 and
				// substring throws.
				String info = new StringBuffer().append(countText.substring(0, countText.indexOf("#"))).append(itemPrices[levelIndex2][bonusType])
						.append(countText.substring(countText.indexOf("#") + 1)).toString();
				info = new StringBuffer().append(info).append(" ")
						.append(GameUtil.getText(131).substring(0, GameUtil.getText(131).indexOf("#"))).append(mapSizes[levelIndex2][0])
						.append("x").append(mapSizes[levelIndex2][1])
						.append(GameUtil.getText(131).substring(GameUtil.getText(131).indexOf("#") + 1)).toString();
				// The same value times 20 is shown as minutes:seconds, with the seconds going
				// through padLeft at width 2. For example, 17 gives 340 s, shown as 5:40.
				info = new StringBuffer().append(info).append(" ")
						.append(GameUtil.getText(132).substring(0, GameUtil.getText(132).indexOf("#")))
						.append(itemPrices[levelIndex2][bonusType] * 20 / 60).append(":")
						.append(padLeft(new StringBuffer().append("").append(itemPrices[levelIndex2][bonusType] * 20 % 60).toString(), 2))
						.append(GameUtil.getText(132).substring(GameUtil.getText(132).indexOf("#") + 1)).toString();
				info = new StringBuffer().append(info).append(" ").append(GameUtil.getText(133)).append(" ")
						.append(GameUtil.getText(134)).toString();
				messageBox = new MessageBox(info, 0, y, screenWidth, screenHeight, 15, 10, 10, 1024, fontSmall);
			}
			messageBox.paint(graphics);
			y += messageBox.height;
			// Right-aligned 15 px from the edge, with its bottom lined up with isoImages[4].
			graphics.drawImage(isoImages[levelIndex2], screenWidth - isoImages[levelIndex2].getWidth() - 15,
					y + (isoImages[4].getHeight() - isoImages[levelIndex2].getHeight()), 0);
			byte difficulty = difficulty2;
			int srcX = 0;
			int srcWidth = 24;
			// The strip holds three regions side by side: difficulty 0 at x 0 width 24, 1 at x 24
			// width 19, 2 at x 43 width 56.
			if(difficulty >= 1)
			{
				srcX += 24;
				srcWidth = 19;
			}
			if(difficulty == 2)
			{
				srcX += 19;
				srcWidth = 56;
			}
			graphics.drawRegion(arrowImage, srcX, 0, srcWidth, arrowImage.getHeight(), 0, 15, y, 0);
			// The prompt shows only once 3 s have passed since lastTick and while the game thread
			// runs. Until then the loading progress is drawn.
			if(System.currentTimeMillis() - lastTick >= 3000L && gameThread != null && gameThread.running)
			{
				if(blinkState == ACTIVE)
					TextRenderer.drawString(graphics, GameUtil.getText(29), screenWidth - fontSmall.stringWidth(GameUtil.getText(29)) >> 1, screenHeight - TextRenderer.getFontHeight() - 2);
				if(firstRun == 0 && keyState == 256)
				{
					if(messageBox != null)
						messageBox.release();
					messageBox = null;
					firstRun = ACTIVE;
					// Starting from direction 0, these two calls leave direction 4: out, then in.
					startFadeOut();
					startFadeIn();
				}
				// isFadingOut is true only for direction 2, so after the pair of calls above this
				// block runs in the same paint. Music starts only when GameSettings.mode is 1.
				if(!isFadingOut() && firstRun == ACTIVE)
				{
					firstRun = 0;
					arrowImage = null;
					backgroundImage2 = null;
					if(isoImages != null)
					{
						for(int j1 = 0; j1 < isoImages.length; j1++)
							isoImages[j1] = null;
					}
					isoImages = null;
					iconSheet = null;
					gameState = 0;
					JAmain.releaseMemory();
					if(soundPlayer != null && GameSettings.mode == 1)
						soundPlayer.play(levelIndex2);
				}
			} else
			{
				drawLoadingProgress(graphics, screenHeight - TextRenderer.getFontHeight() - 2);
			}
			// Reached with the latch still set only when the timed branch above was skipped. It
			// fades back in and restarts the 3 s wait.
			if(!isFadingOut() && firstRun == ACTIVE)
			{
				startFadeIn();
				lastTick = System.currentTimeMillis();
				firstRun = 0;
			}
			return 0;
		}
		// lastTick is shared by this one-second blink, the 200 ms reveal steps and the 3 s wait,
		// so each one resets the others. blink is set only on the frame where a second has passed.
		long now = System.currentTimeMillis();
		byte blink = 0;
		if(now - lastTick >= 1000L)
		{
			lastTick = now;
			blink = ACTIVE;
		}
		drawMenuBackground(graphics);
		String s1 = "";
		if(menuIndex != 22)
		{
			if(gameMode == 0)
			{
				s1 = GameUtil.getText(17);
				drawItemBar(graphics, 20 + TextRenderer.getFontHeight(), fontLarge.stringWidth(GameUtil.getText(26 + bonusType)), 3, TextRenderer.getFontHeight() + 1, 17, null, 0, 0, 0, 0, (byte)1, true);
				TextRenderer.drawString(graphics, GameUtil.getText(26 + bonusType), 4, 20 + TextRenderer.getFontHeight());
			} else
			if(gameMode == 1)
				s1 = GameUtil.getText(18);
			else
			if(gameMode == 2)
				s1 = GameUtil.getText(23);
			else
			if(gameMode == 3)
				s1 = GameUtil.getText(24);
			GameSettings.drawTitle(graphics, s1, 0, 10);
		}
		if(gameMode != 0 && gameMode != 22 || gameMode == 0 && menuIndex == 19)
		{
			String s3 = "";
			// menuIndex values below 22 double as the text id of the heading.
			if(menuIndex < 22)
				s3 = GameUtil.getText(menuIndex);
			if(gameMode == 2 && menuIndex == 19 && playerTurn == 0)
				s3 = new StringBuffer().append(GameUtil.getText(175)).append(" 1 ").append(s3).toString();
			else
			if(gameMode == 2 && menuIndex == 19 && playerTurn == ACTIVE)
				s3 = new StringBuffer().append(GameUtil.getText(175)).append(" 2 ").append(s3).toString();
			if(menuIndex == 19 && gameMode == 0 && continueMode == 1)
				s3 = "";
			if(gameMode == 0)
				TextRenderer.drawString(graphics, s3, 2, TextRenderer.getFontHeight() + 26 + TextRenderer.getFontHeight());
			else
				TextRenderer.drawString(graphics, s3, (screenWidth - fontMedium.stringWidth(s3)) / 2, margin + TextRenderer.getFontHeight() + 16);
		}
		if(menuIndex == 19)
		{
			if(offsetY2 < itemBarTargetWidth)
			{
				// Moves a third of the remaining distance plus 1, so it always advances at least 1
				// px. From 0 toward 120 it goes 41, 68, 86, and so on, clamped at the end.
				offsetY2 += (itemBarTargetWidth - offsetY2) / 3 + 1;
				if(offsetY2 >= itemBarTargetWidth)
					offsetY2 = itemBarTargetWidth;
			} else
			if(itemsShown < itemNames.length && System.currentTimeMillis() - lastTick >= 200L)
			{
				itemsShown++;
				playTick = true;
				if(itemsShown == itemNames.length)
				{
					if(continueMode == ACTIVE)
						selectedItem = difficulty2;
					else
						selectedItem = 0;
					needsRepaint = ACTIVE;
				}
				lastTick = System.currentTimeMillis();
			}
			if(levelBarWidth > levelBarTargetWidth)
			{
				levelBarWidth -= (levelBarWidth - levelBarTargetWidth) / 3 + 1;
				if(levelBarWidth <= levelBarTargetWidth)
				{
					levelBarWidth = levelBarTargetWidth;
					// After collapsing, the target is reset to the full level bar: 21 * n + 4 * (n
					// + 1) for n levels with the current sizes. For example, 5 levels give 129.
					levelBarTargetWidth = (cellWidth - cellInset) * MineCanvas.palette.length + (margin << 1) * (MineCanvas.palette.length + 1);
					needsRepaint = ACTIVE;
				}
				drawItemBar(graphics, levelBarY, levelBarWidth, levelBarTargetWidth, barHeight, minBarWidth, iconSheet, selectedLevel, -1, levelsShown, careerLevel, (byte)20, false);
			}
		}
		if(menuIndex >= 19 && menuIndex != 22 && gameMode != 2 && selectedItem != -1 && detectorSprite != null)
		{
			detectorSprite.setVisible(true);
			if(gameMode == 0)
				detectorSprite.setPosition(screenWidth - 65 + (56 - detectorSprite.getWidth()) / 2, screenHeight - detectorSprite.getHeight() >> 1);
			else
				detectorSprite.setPosition((offsetY2 - detectorSprite.getWidth()) / 2, menuTop - detectorSprite.getHeight() - 15);
			detectorSprite.paint(graphics);
			// the sprite advances one frame every second paint
			if(initialTile == 1)
			{
				detectorSprite.nextFrame();
				initialTile = 0;
			} else
			{
				initialTile++;
			}
			// The sprite is visible only for its own paint.
			detectorSprite.setVisible(false);
		}
		if(menuIndex >= 19 && gameMode == 0)
		{
			drawItemBar(graphics, screenHeight - barHeight - 30, offsetY2, itemBarTargetWidth, barHeight, minBarWidth, bgImage, selectedItem, selectedItem2, itemsShown, slotCount, (byte)19, false);
			if(menuIndex == 19 && blink == ACTIVE)
			{
				int x;
				if(playerTurn == 0)
					x = margin + selectedItem * (cellWidth - cellInset + (margin << 1));
				else
					x = margin + selectedItem2 * (cellWidth - cellInset + (margin << 1));
				drawArrowButton(graphics, x, screenHeight - barHeight - 30 + margin, cellWidth, cellHeight, cellInset);
			}
		} else
		if(menuIndex >= 19)
		{
			drawItemBar(graphics, menuTop, offsetY2, itemBarTargetWidth, barHeight, minBarWidth, bgImage, selectedItem, selectedItem2, itemsShown, slotCount, (byte)19, false);
			if(menuIndex == 19 && blink == ACTIVE)
			{
				int x;
				if(playerTurn == 0)
					x = margin + selectedItem * (cellWidth - cellInset + (margin << 1));
				else
					x = margin + selectedItem2 * (cellWidth - cellInset + (margin << 1));
				drawArrowButton(graphics, x, menuTop + margin, cellWidth, cellHeight, cellInset);
			}
		}
		if(playerTurn == 0 && selectedItem != -1 && menuIndex != 22 && gameMode == 0)
			TextRenderer.drawString(graphics, itemNames[selectedItem], margin << 1, screenHeight - barHeight - 30 - TextRenderer.getFontHeight() - (margin >> 1));
		else
		if(playerTurn == 0 && selectedItem != -1 && menuIndex != 22)
			TextRenderer.drawString(graphics, itemNames[selectedItem], margin << 1, menuTop - TextRenderer.getFontHeight() - (margin >> 1));
		else
		if(playerTurn == ACTIVE && selectedItem2 != -1 && menuIndex != 22)
			TextRenderer.drawString(graphics, itemNames[selectedItem2], margin << 1, menuTop - TextRenderer.getFontHeight() - (margin >> 1));
		if(menuIndex == 20)
		{
			if(levelBarWidth < levelBarTargetWidth)
			{
				levelBarWidth += (levelBarTargetWidth - levelBarWidth) / 3 + 1;
				if(levelBarWidth >= levelBarTargetWidth)
					levelBarWidth = levelBarTargetWidth;
			} else
			if(levelsShown < MineCanvas.palette.length && System.currentTimeMillis() - lastTick >= 200L)
			{
				levelsShown++;
				playTick = true;
				if(levelsShown == MineCanvas.palette.length)
				{
					needsRepaint = ACTIVE;
					if(gameMode == 0)
						selectedLevel = levelIndex2;
					else
						selectedLevel = 0;
				}
				lastTick = System.currentTimeMillis();
			}
			if(optionPanelWidth > optionPanelTargetWidth)
			{
				optionPanelWidth -= (optionPanelWidth - optionPanelTargetWidth) / 3 + 1;
				optionPanelX = screenWidth - optionPanelWidth + 10;
				if(optionPanelWidth <= optionPanelTargetWidth)
				{
					optionPanelWidth = optionPanelTargetWidth;
					optionPanelX = screenWidth - optionPanelWidth + 10;
					needsRepaint = ACTIVE;
					lastTick = System.currentTimeMillis();
					// Once the panel has collapsed, its target becomes the widest of texts 26 to
					// 28 plus 6 * margin + 10.
					optionPanelTargetWidth = Math.max(fontMedium.stringWidth(GameUtil.getText(26)), fontMedium.stringWidth(GameUtil.getText(27)));
					optionPanelTargetWidth = Math.max(optionPanelTargetWidth, fontMedium.stringWidth(GameUtil.getText(28)));
					optionPanelTargetWidth += margin * 6 + 10;
				}
			}
		}
		if(menuIndex >= 20)
		{
			drawItemBar(graphics, levelBarY, levelBarWidth, levelBarTargetWidth, barHeight, minBarWidth, iconSheet, selectedLevel, -1, levelsShown, careerLevel, (byte)20, false);
			if(menuIndex == 20 && blink == ACTIVE && selectedLevel != -1)
				drawArrowButton(graphics, margin + selectedLevel * (cellWidth - cellInset + (margin << 1)), levelBarY + margin, cellWidth, cellHeight, cellInset);
		}
		if(selectedLevel != -1 && menuIndex != 22)
			TextRenderer.drawString(graphics, GameUtil.getText(MineCanvas.palette[selectedLevel]), margin << 1, levelBarY - TextRenderer.getFontHeight() - (margin >> 1));
		int imageX = 0;
		if(menuIndex >= 20 && menuIndex != 22 && selectedLevel != -1)
		{
			// Centred in the band from screenWidth / 3 to 47 px from the right edge. At 240 px
			// that band is 80 to 193.
			imageX = screenWidth / 3 + (screenWidth - 47 - screenWidth / 3 - isoImages[selectedLevel].getWidth()) / 2;
			graphics.drawImage(isoImages[selectedLevel], imageX, optionPanelY - margin * 3 + TextRenderer.getFontHeight() + 20, 0);
			String s4 = new StringBuffer().append("").append(mapSizes[selectedLevel][0]).append(" x ").append(mapSizes[selectedLevel][1]).toString();
			TextRenderer.drawString(graphics, s4, imageX + (isoImages[selectedLevel].getWidth() - fontMedium.stringWidth(s4) >> 1), optionPanelY - margin * 3 + 20);
		}
		if(menuIndex == 21)
		{
			if(optionPanelWidth < optionPanelTargetWidth)
			{
				optionPanelWidth += (optionPanelTargetWidth - optionPanelWidth) / 3 + 1;
				optionPanelX = screenWidth - optionPanelWidth + 10;
				if(optionPanelWidth >= optionPanelTargetWidth)
				{
					optionPanelWidth = optionPanelTargetWidth;
					optionPanelX = screenWidth - optionPanelWidth + 10;
					needsRepaint = ACTIVE;
					lastTick = System.currentTimeMillis();
				}
			} else
			{
				String s5 = new StringBuffer().append("").append(itemPrices[selectedLevel][type1]).append(" ").append(GameUtil.getText(25)).toString();
				TextRenderer.drawString(graphics, s5, imageX + (isoImages[selectedLevel].getWidth() - fontMedium.stringWidth(s5) >> 1), optionPanelY + optionPanelHeight - TextRenderer.getFontHeight() + margin * 3);
			}
		}
		graphics.setColor(16758132);
		graphics.fillRoundRect(optionPanelX - (margin << 1), optionPanelY - (margin << 1), screenWidth, 30, 10, 10);
		graphics.setColor(9585664);
		graphics.fillRoundRect(optionPanelX - (margin << 1), optionPanelY + optionPanelHeight - 30, screenWidth, (margin << 1) + 30, 10, 10);
		graphics.setColor(16762259);
		graphics.fillRect(optionPanelX + 1, optionPanelY - (margin << 1), screenWidth, (margin << 1) + 1);
		graphics.setColor(16678155);
		graphics.fillRect(optionPanelX - (margin << 1), optionPanelY + 1, (margin << 1) + 1, optionPanelHeight - 2);
		graphics.setColor(5646336);
		graphics.fillRect(optionPanelX + 1, optionPanelY + optionPanelHeight - 1, screenWidth, (margin << 1) + 1);
		graphics.setColor(12474624);
		graphics.fillRoundRect(optionPanelX, optionPanelY, screenWidth, optionPanelHeight, 4, 4);
		int textX = optionPanelX + margin;
		int textY = optionPanelY + (margin << 1);
		int textId = 26;
		// The options are texts 26 to 28. The one at type1 gets a blinking marker and is shifted
		// right by 3 * margin + 1.
		for(int option = 0; option < 3; option++)
		{
			if(option == type1)
			{
				int markerY = textY;
				// With an odd font height the marker moves down 1 px.
				if(TextRenderer.getFontHeight() % 2 != 0)
					markerY++;
				if(blink == ACTIVE)
					graphics.setColor(-1);
				else
					graphics.setColor(0);
				graphics.fillTriangle(textX, markerY + margin, textX + (margin << 1) + 1, markerY + TextRenderer.getFontHeight() / 2, textX,
						markerY + TextRenderer.getFontHeight() - margin);
				TextRenderer.drawString(graphics, GameUtil.getText(textId++), textX + margin * 3 + 1, textY);
			} else
			{
				TextRenderer.drawString(graphics, GameUtil.getText(textId++), textX, textY);
			}
			textY += margin + TextRenderer.getFontHeight();
		}

		if(menuIndex == 22)
		{
			// The thread starts only once every bar has shrunk to minBarWidth and the background
			// is black.
			if(gameThread == null && offsetY2 <= minBarWidth && levelBarWidth <= minBarWidth && optionPanelWidth <= minBarWidth && bgRed == 0 && bgGreen == 0 && bgBlue == 0)
			{
				startFadeOut();
				gameThread = new GameThread(this, gameMode, selectedLevel, (byte)type1, continueMode);
				gameThread.start();
			}
			// Per paint, the bars shrink by 19 and the panel slides 38 px right.
			offsetY2 -= 19;
			levelBarWidth -= 19;
			optionPanelX += 38;
			optionPanelWidth = screenWidth - optionPanelX;
			// Each channel drops 10 per paint, clamped at 0, so a channel at 255 takes 26 paints
			// to reach black.
			if(bgRed >= 10)
				bgRed -= 10;
			else
				bgRed = 0;
			if(bgGreen >= 10)
				bgGreen -= 10;
			else
				bgGreen = 0;
			if(bgBlue >= 10)
				bgBlue -= 10;
			else
				bgBlue = 0;
		}
		if(continueMode == 0)
			GameSettings.drawLeftSoftKey(graphics, GameUtil.getText(15));
		GameSettings.drawRightSoftKey(graphics, GameUtil.getText(75));
		return 0;
	}

	public static final boolean isFlagSet(byte flags, int mask)
	{
		return (flags & mask) != 0;
	}

	public static final int lowNibble(byte flags)
	{
		// The mask applies after widening to int, so the result is 0 to 15 even for negative
		// flags.
		return flags & 0xf;
	}

	private static byte withLowNibble(byte flags, int nibble)
	{
		// This clears the low four bits. The nibble itself is not masked, so it must be 0 to 15 or
		// it also sets high bits.
		flags = (byte)(flags & 0xfffffff0);
		return (byte)(flags | nibble);
	}

	public final boolean isFading()
	{
		return fadeDirection != 0;
	}

	public final boolean isFadingIn()
	{
		return fadeDirection == 1;
	}

	public final boolean isFadingOut()
	{
		return fadeDirection == 2;
	}

	private void initFadeBuffer()
	{
		// Must run before the first drawFade. There is one row per fade step.
		fadeBuffer = new int[fadeMax][screenWidth];
		for(int i = 0; i < fadeMax; i++)
		{
			// Alpha rises by 255 / fadeMax per row, so with fadeMax 10 row i has alpha 25 * i. The
			// darkest row, 9, has alpha 225 and is never fully opaque.
			int j = (255 / fadeMax) * i << 24 & 0xff000000;
			for(int k = 0; k < screenWidth; k++)
				fadeBuffer[i][k] = j;
		}
	}

	public final void startFadeIn()
	{
		if(fadeDirection == 0)
		{
			fadeStep = (byte)(fadeMax - 1);
			fadeDirection = 1;
			return;
		}
		// A fade in asked for during a fade out is queued behind it rather than cutting it short.
		// startFadeOut does the same for a fade in.
		if(fadeDirection == 2)
			fadeDirection = 4;
	}

	public final void startFadeOut()
	{
		if(fadeDirection == 0)
		{
			fadeStep = 0;
			fadeDirection = 2;
			return;
		}
		if(fadeDirection == 1)
			fadeDirection = 3;
	}

	private void drawFade(Graphics graphics)
	{
		if(fadeDirection == 0)
			return;
		// The clip is reset so the overlay covers the whole screen whatever clip the previous
		// drawing left.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// The same one-pixel-high row is drawn on every screen line, so each step keeps only
		// screenWidth ints instead of a full screen.
		for(int i = 0; i < screenHeight; i++)
			graphics.drawRGB(fadeBuffer[fadeStep], 0, screenWidth, 0, i, screenWidth, 1, true);

		if(fadeDirection == 1 || fadeDirection == 3)
		{
			// Fading in walks from the darkest row to the clear one. Going below 0 either ends the
			// fade or, for direction 3, turns it into a fade out from row 0.
			fadeStep--;
			if(fadeStep < 0)
				if(fadeDirection == 1)
					fadeDirection = 0;
				else
				if(fadeDirection == 3)
				{
					fadeDirection = 2;
					fadeStep = 0;
				}
		} else
		if(fadeDirection == 2 || fadeDirection == 4)
		{
			fadeStep++;
			// Fading out ends with fadeStep equal to fadeBuffer.length. drawFade returns before
			// indexing while the direction is 0, and both start methods reset the step.
			if(fadeStep == fadeBuffer.length)
				if(fadeDirection == 2)
					fadeDirection = 0;
				else
				if(fadeDirection == 4)
				{
					fadeDirection = 1;
					fadeStep = (byte)(fadeBuffer.length - 1);
				}
		}
	}

	private void returnToShop()
	{
		// Shop balances are copied from coins, and item counts from the first four cellBufB
		// entries. Both arrays need at least four entries.
		gameState = 3;
		shopSelection = 0;
		shopCoins = coins;
		for(int i = 0; i < 4; i++)
			itemCounts[i] = cellBufB[i];
		bonusScore = coins;
		if(shopMessageBox != null)
			shopMessageBox.release();
		shopMessageBox = null;
		flag = 0;
		// Restarts the detector sprite's frame counter.
		initialTile = ACTIVE;
		backgroundImage2 = null;
		// Memory is released after dropping the background and before the shop bar image loads.
		JAmain.releaseMemory();
		shopPage = 1;
		shopBarImage = GameUtil.loadImage(new StringBuffer().append(resourcePath).append("shopbar.png").toString());
		startFadeIn();
	}
}
