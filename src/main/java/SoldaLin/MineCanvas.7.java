package SoldaLin;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import mobile.engine.core.GameSettings;
import mobile.engine.core.MessageBox;
import mobile.engine.core.TextRenderer;
import mobile.engine.media.audio.player.SoundPlayer;
import mobile.engine.util.GameUtil;

public final class MineCanvas extends GameCanvas implements Runnable {
	private static int screenWidth = 240;
	private static int screenHeight = 320;
	public static Thread gameThread;
	public static SoundPlayer soundPlayer = null;
	public static final Random random = new Random();
	private static int defaultLimit = 100;
	public static byte ACTIVE = 1;
	public static JAmain midlet = null;
	private static long frameStart;
	private static int frameDelay = 66;
	private static boolean running = true;
	private static boolean paused = false;
	private static int cellSize = 40;
	public static boolean soundRequested = false;
	public static byte statusCode;
	public static byte subStatusCode;
	private Vector drawables = new Vector();
	private static String appTag;
	private static String resourcePath;
	public static TextRenderer fontMedium;
	public static TextRenderer font2;
	public byte blinkState = 0;
	private byte activeSide = 0;
	private byte[] animStates = new byte[2];
	private int[][] cursorPositions = new int[2][2];
	private int tileIndex;
	private byte drawOverlay = 0;
	private byte actionState = 0;
	private byte menuPage = 0;
	private byte menuOpen = 0;
	private static Image[] tileImages;
	private byte altPressed = 0;
	private int revealedCount;
	private static final int[] valueTable;
	private static GameSettings settings;
	private static MessageBox messageBox;
	private static String dialogText;
	private byte gameMode = -1;
	public static final int[] palette;
	// Cell bits: low nibble = neighbouring mines, 0x10 mine, 0x20/0x40 flag of side 0/1, 0x80 revealed
	private byte[][] mineField;
	private byte[][][] tileLayers;
	private byte overlayLayer = 1;
	private int mapWidth;
	private int mapHeight;
	private int scrollRange;
	private int[][] animFrames;
	private int[][] animSettings;
	private int[][] animInstances;
	private int fieldCols;
	private int fieldOffsetX;
	private int fieldRows;
	private int fieldOffsetY;
	private int mineCount = 0;
	private byte lastActionFlag = 0;
	private byte[] items;
	private byte dialogState = 0;
	private byte levelIndex = 0;
	private byte activeMode = MineCanvas.ACTIVE;
	public static String statusText;
	private int frameCount;
	private boolean explosionPending = false;
	private int[] bounds = {0, 0};
	private int cursorCol = 0;
	private int cursorRow = 0;
	private int cursorX = -1;
	private int cursorY = -1;
	private int moveCount = 0;
	private boolean pendingFlagMode = false;
	private boolean hasPending = false;
	private int explosionCol = 0;
	private int explosionRow = 0;
	private byte animCounter = 0;
	private boolean flagWarned = false;
	private String[] tileNames;
	private int tileCount;
	private int[] tileParams;
	private int[] tileOffsets;
	private int[] tileHeights;
	private Image hudImage;
	private Image digitsImage;
	private Image playerIcons;
	private int digitWidth;
	private int digitHeight;
	private byte explosionFrame = 0;

	public static void releaseSound() {
		if (soundPlayer != null) {
			SoundPlayer.shutdown();
			soundPlayer.close();
			soundPlayer = null;
		}
	}

	/**
	 * Repaints the whole canvas and waits for the paint to finish before counting the frame.
	 */
	public final void flushGraphics() {
		repaint(0, 0, getWidth(), getHeight());
		serviceRepaints();
		frameCount++;
	}

	public final void run() {
		GameSettings.load();
		while (running) {
			// Only the thread stored in gameThread renders, so a replaced thread stops drawing.
			if (!paused && Thread.currentThread() == gameThread) {
				frameStart = System.currentTimeMillis();
				flushGraphics();
				// Busy-waits with yield until frameDelay ms have passed: 66 ms gives about 15
				// frames per second.
				while (System.currentTimeMillis() - frameStart < frameDelay) {
					Thread.yield();
				}
				if (soundRequested) {
					// The sound player is created on the game thread once a request is seen, then
					// the request is cleared.
					soundPlayer = new SoundPlayer(new StringBuffer().append(appTag).append("snd/").toString(), this);
					SoundPlayer.configure(GameSettings.soundOn == 1, GameSettings.musicOn == 1);
					soundRequested = false;
				}
			}
		}
		// After the loop ends, resources are released before the MIDlet is destroyed.
		gameThread = null;
		JAmain.cleanUp();
		midlet.notifyDestroyed();
	}

	/**
	 * Flags or reveals a cell. actionType 1 stores a pending action, 2 carries it out, 0 acts at once.
	 */
	private boolean handleCellAction(int col, int row, boolean flag, int actionType) {
		this.flagWarned = flag;
		if (mineField == null) {
			return false;
		}
		// Revealing an already revealed cell does nothing, unless the action replays a stored one
		// (actionType 2).
		if (!flag && actionType != 2 && isFlagSet(mineField[col - fieldOffsetX][row - fieldOffsetY], 128)
				&& (mineField[col - fieldOffsetX][row - fieldOffsetY] & 0xf) >= 0) {
			return false;
		}
		// Mode 1 only records the target and returns. A flag request is accepted only on a hidden
		// tile, or on a flag tile that this side may change.
		if (actionType == 1) {
			if (flag && tileLayers[0][col][row] != 11 + tileOffsets[tileIndex]
					&& (gameMode > 1 || tileLayers[overlayLayer][col][row] != 12 + tileOffsets[tileIndex])
					&& (gameMode > 1 || tileLayers[overlayLayer][col][row] != 16 + tileOffsets[tileIndex])) {
				if (gameMode <= 1 || tileLayers[overlayLayer][col][row] != 12 + activeSide + tileOffsets[tileIndex]) {
					return false;
				}
				animCounter = ACTIVE;
			}
			hasPending = true;
			tickTimer(2);
			this.cursorCol = col;
			this.cursorRow = row;
			pendingFlagMode = flag;
			return true;
		}
		// A replay ignores the passed coordinates and uses the stored ones. Without a stored
		// action it returns false.
		if (actionType == 2) {
			if (!hasPending) {
				return false;
			}
			tickTimer(2);
			col = this.cursorCol;
			row = this.cursorRow;
			flag = pendingFlagMode;
			hasPending = false;
		}
		if (flag) {
			if (tileLayers[0][col][row] == 11 + tileOffsets[tileIndex]) {
				if (dialogState == 0 && GameSettings.musicOn == 1 && GameSettings.soundOn == 0) {
					soundPlayer.play(2);
				}
				// Both sides together may place at most mineCount flags.
				if (bounds[0] + bounds[1] >= mineCount) {
					return false;
				}
				bounds[activeSide]++;
				tileLayers[0][col][row] = (byte) (17 + tileOffsets[tileIndex]);
				tileLayers[overlayLayer][col][row] = (byte) (12 + activeSide + tileOffsets[tileIndex]);
				if (activeSide == 0) {
					mineField[col - fieldOffsetX][row - fieldOffsetY] |= 0x20;
				} else {
					mineField[col - fieldOffsetX][row - fieldOffsetY] |= 0x40;
				}
				return true;
			}
			// In modes 0 and 1, repeated flag actions cycle hidden (11), then flagged (12), then
			// 16, then hidden again. The flag count drops on the 12 to 16 step.
			if (gameMode <= 1 && tileLayers[overlayLayer][col][row] == 12 + tileOffsets[tileIndex]) {
				if (dialogState == 0 && GameSettings.musicOn == 1 && GameSettings.soundOn == 0) {
					soundPlayer.play(2);
				}
				bounds[activeSide]--;
				tileLayers[overlayLayer][col][row] = (byte) (16 + tileOffsets[tileIndex]);
				mineField[col - fieldOffsetX][row - fieldOffsetY] &= ~0x20;
				mineField[col - fieldOffsetX][row - fieldOffsetY] |= 0x40;
				return true;
			}
			if (gameMode <= 1 && tileLayers[overlayLayer][col][row] == 16 + tileOffsets[tileIndex]) {
				tileLayers[overlayLayer][col][row] = -1;
				tileLayers[0][col][row] = (byte) (11 + tileOffsets[tileIndex]);
				if (activeSide == 0) {
					mineField[col - fieldOffsetX][row - fieldOffsetY] &= ~0x20;
				} else {
					mineField[col - fieldOffsetX][row - fieldOffsetY] &= ~0x40;
				}
				if (gameMode != 3 || gameMode != 2) {
					mineField[col - fieldOffsetX][row - fieldOffsetY] &= ~0x20;
					mineField[col - fieldOffsetX][row - fieldOffsetY] &= ~0x40;
				}
				return true;
			}
			// In modes above 1, a side can remove only its own flag (12 + activeSide).
			if (gameMode > 1 && tileLayers[overlayLayer][col][row] == 12 + activeSide + tileOffsets[tileIndex]) {
				if (dialogState == 0 && GameSettings.musicOn == 1 && GameSettings.soundOn == 0) {
					soundPlayer.play(2);
				}
				bounds[activeSide]--;
				tileLayers[0][col][row] = (byte) (11 + tileOffsets[tileIndex]);
				tileLayers[overlayLayer][col][row] = -1;
				if (activeSide == 0) {
					mineField[col - fieldOffsetX][row - fieldOffsetY] &= ~0x20;
				} else {
					mineField[col - fieldOffsetX][row - fieldOffsetY] &= ~0x40;
				}
				animCounter = ACTIVE;
				return true;
			}
			return false;
		}
		if (isFlagSet(mineField[col - fieldOffsetX][row - fieldOffsetY], 16)) {
			// Hitting a mine after the first reveal either uses up items[1] in mode 0 or starts
			// the explosion sequence.
			if (revealedCount != 0) {
				if (gameMode == 0 && items[1] > 0) {
					items[1]--;
					useItemAt(col, row);
					cursorX = -1;
					cursorY = -1;
					showMessage(GameUtil.getString(83), -1, 3000, font2, 50001);
					return true;
				}
				explosionCol = col;
				explosionRow = row;
				explosionPending = true;
				actionState = 0;
				explosionFrame = 0;
				drawOverlay = 0;
				return true;
			}
			// The first revealed cell is never a mine: move the mine to a random free cell
			int skip = Math.abs(MineCanvas.random.nextInt() % (fieldCols * fieldRows - mineCount));
			relocate: for (int x = 0; x < fieldCols; x++) {
				for (int y = 0; y < fieldRows; y++) {
					if (!isFlagSet(mineField[x][y], 16)) {
						skip--;
					}
					// skip only goes negative right after a decrement, which happens only on a
					// non-mine cell, so the mine always lands on a cell that had none.
					if (skip < 0) {
						mineField[col - fieldOffsetX][row - fieldOffsetY] &= ~0x10;
						mineField[x][y] |= 0x10;
						break relocate;
					}
				}
			}
		}
		// The 3x3 scan includes the centre cell, but by now the centre holds no mine, so count is
		// neighbours only (0..8). That fits the low nibble.
		int count = 0;
		for (int x = col - 1 - fieldOffsetX; x <= col + 1 - fieldOffsetX; x++) {
			for (int y = row - 1 - fieldOffsetY; y <= row + 1 - fieldOffsetY; y++) {
				if (x >= 0 && x < mineField.length && y >= 0 && y < mineField[0].length && isFlagSet(mineField[x][y], 16)) {
					count++;
				}
			}
		}
		moveCount++;
		mineField[col - fieldOffsetX][row - fieldOffsetY] = withLowNibble(mineField[col - fieldOffsetX][row - fieldOffsetY], count);
		// The revealed bit must be set before the flood fill below. The recursion skips revealed
		// cells, and without this it would loop between neighbours forever.
		mineField[col - fieldOffsetX][row - fieldOffsetY] |= 0x80;
		revealedCount++;
		if (count == 0) {
			// No neighbouring mines: open the surrounding cells as well
			for (int x = col - 1 - fieldOffsetX; x <= col + 1 - fieldOffsetX; x++) {
				for (int y = row - 1 - fieldOffsetY; y <= row + 1 - fieldOffsetY; y++) {
					if (x >= 0 && x < mineField.length && y >= 0 && y < mineField[0].length && !isFlagSet(mineField[x][y], 16)
							&& !isFlagSet(mineField[x][y], 128)) {
						// Queued entry: field x, field y, integer distance from cursorX/cursorY,
						// and 1. A cell 3 across and 4 down from the cursor gets distance 5.
						drawables.addElement(new int[]{x, y,
								GameUtil.isqrt((x - cursorX) * (x - cursorX) + (y - cursorY) * (y - cursorY)), 1});
						// Recursive flood fill. The call depth can grow with the size of the empty
						// region.
						handleCellAction(x + fieldOffsetX, y + fieldOffsetY, false, 0);
					}
				}
			}
		}
		return true;
	}

	private boolean handleCell(int col, int row, boolean flag) {
		if (!flag && (isFlagSet(mineField[col - fieldOffsetX][row - fieldOffsetY], 32)
				|| isFlagSet(mineField[col - fieldOffsetX][row - fieldOffsetY], 64))) {
			return false;
		}
		// Refuses a new flag once all mineCount flags are placed. Changing an existing flag is
		// still allowed.
		if (flag && bounds[0] + bounds[1] == mineCount && !isFlagSet(mineField[col - fieldOffsetX][row - fieldOffsetY], 32)
				&& !isFlagSet(mineField[col - fieldOffsetX][row - fieldOffsetY], 64)) {
			showMessage(GameUtil.getString(137), -1, 2000, font2, 0);
			return false;
		}
		lastActionFlag = flag ? ACTIVE : (byte) 0;
		boolean handled;
		// In ACTIVE mode the action is only stored and a path is computed to it. Otherwise it runs
		// at once and the reveal queue is processed.
		if (activeMode == ACTIVE) {
			handled = handleCellAction(col, row, flag, 1);
		} else {
			if (!flag) {
				cursorX = col - fieldOffsetX;
				cursorY = row - fieldOffsetY;
			}
			handled = handleCellAction(col, row, flag, 0);
			processRevealQueue();
		}
		if (handled && activeMode == ACTIVE) {
			if (!flag) {
				computePath(cursorPositions[activeSide][0], cursorPositions[activeSide][1], col, row, 0);
			} else {
				// A flag action's path ends one row above the target cell.
				computePath(cursorPositions[activeSide][0], cursorPositions[activeSide][1], col, row - 1, ACTIVE);
			}
		}
		return handled;
	}

	private void loadLevel(String fileName) {
		// Image references are dropped before unloading so the old level's images can be freed
		// first.
		if (tileImages != null) {
			for (int i = 0; i < tileImages.length; i++) {
				tileImages[i] = null;
			}
		}
		tileImages = null;
		unloadLevel();
		Vector animations = new Vector(3);
		Vector animSettingList = new Vector(3);
		int animIndex = 0;
		Vector frames = null;
		try {
			InputStream stream;
			int layerCount = (stream = getClass()
					.getResourceAsStream(new StringBuffer().append(resourcePath).append(fileName).toString())).read();
			tileCount = stream.read();
			tileNames = new String[tileCount];
			tileOffsets = new int[tileCount];
			tileParams = new int[tileCount];
			tileHeights = new int[tileCount];
			for (int t = 0; t < tileCount; t++) {
				byte[] nameBytes = new byte[stream.read()];
				stream.read(nameBytes);
				String name = new String(nameBytes);
				tileNames[t] = name;
				tileParams[t] = stream.read();
				tileOffsets[t] = stream.read();
				// Animation records: A = animation id, S = start delay, F = random first frame, R = repeat count, E = end
				int token = stream.read();
				// Each record is a frame byte followed by optional A, S, F and R parts, in that
				// order. Parts out of that order are not recognised.
				while ((char) token != 'E') {
					int frame = token;
					if ((char) (token = stream.read()) == 'A') {
						int id;
						// A new animation is started only for an id at or beyond the current
						// count, so ids must first appear in order 0, 1, 2 and so on.
						if ((id = stream.read()) >= animations.size()) {
							animIndex = id;
							frames = new Vector();
							animations.addElement(frames);
							animSettingList.addElement(new int[2]);
						}
						token = stream.read();
					}
					if ((char) token == 'S') {
						int start;
						// 255 in the file means no start delay and is kept as -1.
						if ((start = stream.read()) == 255) {
							start = -1;
						}
						((int[]) animSettingList.elementAt(animIndex))[0] = start;
						token = stream.read();
					}
					if ((char) token == 'F') {
						((int[]) animSettingList.elementAt(animIndex))[1] = stream.read();
						token = stream.read();
					}
					if ((char) token == 'R') {
						int repeat = stream.read();
						for (int r = 0; r < repeat; r++) {
							// Frames are stored as absolute tile numbers, repeated R times. Offset
							// 20, frame 3 and R 2 add 23 and 23.
							frames.addElement(new Integer(tileOffsets[t] + frame));
						}
						token = stream.read();
					}
				}
			}
			// Two bytes, low then high, combined with a factor of 255, not 256. Bytes 10 and 1
			// give 265.
			mapWidth = stream.read() + stream.read() * 255;
			mapHeight = stream.read() + stream.read() * 255;
			// Fixed-point 16.16 arithmetic. With max side 20 and cellSize 40: (20<<16)/2*40 -
			// (40<<16)/2 = 24903680, and /65535 gives 380, that is 20*40/2 - 40/2. The int
			// overflows once max side * cellSize passes 65536.
			scrollRange = ((Math.max(mapWidth, mapHeight) << 16) / 2 * cellSize - (cellSize << 16) / 2) / 65535;
			// This byte is read and discarded so the layer data that follows stays aligned.
			stream.read();
			tileLayers = new byte[layerCount][mapWidth][mapHeight];
			for (int layer = 0; layer < layerCount; layer++) {
				for (int y = 0; y < mapHeight; y++) {
					for (int x = 0; x < mapWidth; x++) {
						// The file stores each layer row by row (y outer), while the array is
						// indexed [x][y].
						tileLayers[layer][x][y] = (byte) stream.read();
					}
				}
				// Five trailing bytes per layer are skipped to reach the next layer.
				stream.read();
				stream.read();
				stream.read();
				stream.read();
				stream.read();
			}
			stream.close();
			JAmain.cleanUp();
		} catch (Exception e) {
			// Any read failure leaves a 1x1 single-layer map.
			tileLayers = new byte[1][1][1];
		}
		if (tileImages == null) {
			tileImages = new Image[tileCount];
			for (int t = 0; t < tileImages.length; t++) {
				// If several names start with "tiles-num", the last one wins.
				if (tileNames[t].startsWith("tiles-num")) {
					tileIndex = t;
				}
				tileImages[t] = GameUtil.loadImage(new StringBuffer().append(resourcePath).append(levelIndex).append("/")
						.append(tileNames[t]).append(".png").toString());
				tileHeights[t] = tileImages[t].getHeight();
			}
		}
		animFrames = new int[animations.size()][1];
		animSettings = new int[animSettingList.size()][2];
		for (int a = 0; a < animFrames.length; a++) {
			animSettings[a][0] = ((int[]) animSettingList.elementAt(a))[0];
			animSettings[a][1] = ((int[]) animSettingList.elementAt(a))[1];
			animFrames[a] = new int[((Vector) animations.elementAt(a)).size()];
			for (int f = 0; f < animFrames[a].length; f++) {
				animFrames[a][f] = ((Integer) ((Vector) animations.elementAt(a)).elementAt(f)).intValue();
			}
		}
		// Each instance: animation, layer, x, y, current frame, remaining delay
		Vector instances = new Vector();
		for (int layer = 0; layer < 2; layer++) {
			for (int x = 0; x < mapWidth; x++) {
				for (int y = 0; y < mapHeight; y++) {
					byte tile = tileLayers[layer][x][y];
					for (int a = 0; a < animFrames.length; a++) {
						// A tile becomes an animation instance when it equals that animation's
						// first frame. One tile can start several instances.
						if (tile == animFrames[a][0]) {
							int[] instance;
							(instance = new int[6])[0] = a;
							instance[1] = layer;
							instance[2] = x;
							instance[3] = y;
							instance[4] = 0;
							if (animSettings[a][1] == 1) {
								instance[4] = Math.abs(random.nextInt() % animFrames[a].length);
							}
							if (animSettings[a][0] == -1) {
								instance[5] = -1;
							} else {
								// A random 0..19 is added to the start delay so equal tiles do not
								// animate in step.
								instance[5] = animSettings[a][0] + Math.abs(random.nextInt() % 20);
							}
							instances.addElement(instance);
						}
					}
				}
			}
		}
		animInstances = new int[instances.size()][6];
		for (int n = 0; n < animInstances.length; n++) {
			// The instances are copied into fixed arrays, and the vectors are emptied afterwards
			// to release memory.
			System.arraycopy((int[]) instances.elementAt(n), 0, animInstances[n], 0, 6);
		}
		instances.removeAllElements();
		instances.trimToSize();
		for (int a = 0; a < animations.size(); a++) {
			((Vector) animations.elementAt(a)).removeAllElements();
			animations.setElementAt(null, a);
		}
		animations.removeAllElements();
		animations.trimToSize();
		animSettingList.removeAllElements();
		animSettingList.trimToSize();
		JAmain.cleanUp();
	}

	private void drawHud(Graphics g) {
		if (hudImage == null) {
			return;
		}
		int time;
		int seconds = (time = tickTimer(3)) % 60;
		int minutes = time / 60;
		int percentX = 169;
		if (activeMode == 0) {
			percentX -= 35;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		// Screens wider than 240 put the HUD at the top right, and the rest put it at the bottom
		// left.
		if (screenWidth > 240) {
			g.drawImage(hudImage, screenWidth - hudImage.getWidth(), 0, 0);
		} else {
			g.drawImage(hudImage, 0, screenHeight - hudImage.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
		if (gameMode <= 1 && digitsImage != null) {
			// Timer digits are cut out of one strip image
			if (seconds >= 0 || blinkState == ACTIVE) {
				// Each digit is drawn by shifting the strip left by digit*digitWidth inside a
				// one-digit clip. With digitWidth 10, digit 1 is drawn at x = -2, so the clip at
				// 8..18 shows strip pixels 10..20.
				g.setClip(8, screenHeight - digitsImage.getHeight() - 29, digitWidth, digitHeight);
				g.drawImage(digitsImage, 8 - minutes / 10 * digitWidth, screenHeight - digitsImage.getHeight() - 29,
						Graphics.TOP | Graphics.LEFT);
				g.setClip(8 + digitWidth, screenHeight - digitsImage.getHeight() - 29, digitWidth, digitHeight);
				g.drawImage(digitsImage, 8 - minutes % 10 * digitWidth + digitWidth,
						screenHeight - digitsImage.getHeight() - 29, Graphics.TOP | Graphics.LEFT);
			}
			// When seconds is negative, the seconds digits and the strip-cell-10 glyph appear only
			// on the blink phase.
			if (seconds >= 0 && blinkState == ACTIVE || seconds <= 0) {
				g.setClip(8 + digitWidth + digitWidth / 4 * 3, screenHeight - digitsImage.getHeight() - 29, digitWidth,
						digitHeight);
				// Shows strip cell 10, the one after the digits 0..9.
				g.drawImage(digitsImage, 8 - 10 * digitWidth + digitWidth + digitWidth / 4 * 3,
						screenHeight - digitsImage.getHeight() - 29, Graphics.TOP | Graphics.LEFT);
			}
			if (seconds >= 0) {
				g.setClip(8 + (digitWidth << 1) + (digitWidth >> 1), screenHeight - digitsImage.getHeight() - 29,
						digitWidth, digitHeight);
				g.drawImage(digitsImage, 8 - seconds / 10 * digitWidth + (digitWidth << 1) + (digitWidth >> 1),
						screenHeight - digitsImage.getHeight() - 29, Graphics.TOP | Graphics.LEFT);
				g.setClip(8 + digitWidth * 3 + (digitWidth >> 1), screenHeight - digitsImage.getHeight() - 29, digitWidth,
						digitHeight);
				g.drawImage(digitsImage, 8 - seconds % 10 * digitWidth + digitWidth * 3 + (digitWidth >> 1),
						screenHeight - digitsImage.getHeight() - 29, Graphics.TOP | Graphics.LEFT);
			} else if (blinkState == ACTIVE) {
				g.setClip(8 + (digitWidth << 1) + (digitWidth >> 1), screenHeight - digitsImage.getHeight() - 29,
						digitWidth, digitHeight);
				g.drawImage(digitsImage, 8 + (digitWidth << 1) + (digitWidth >> 1),
						screenHeight - digitsImage.getHeight() - 29, Graphics.TOP | Graphics.LEFT);
				g.setClip(8 + digitWidth * 3 + (digitWidth >> 1), screenHeight - digitsImage.getHeight() - 29, digitWidth,
						digitHeight);
				g.drawImage(digitsImage, 8 + digitWidth * 3 + (digitWidth >> 1),
						screenHeight - digitsImage.getHeight() - 29, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			String flagsText = padLeft(String.valueOf(bounds[activeSide]), 2);
			g.setColor(0xFFFFFF);
			g.drawString(flagsText, 73, screenHeight - 22, Graphics.LEFT | Graphics.BOTTOM);
		} else {
			TextRenderer.drawText(g, padLeft(String.valueOf(bounds[0]), 2), 21,
					screenHeight - 32 - TextRenderer.lineHeight() - 5);
			TextRenderer.drawText(g, padLeft(String.valueOf(bounds[1]), 2), 21,
					screenHeight - 16 - TextRenderer.lineHeight() - 5);
			// playerIcons holds three equal frames side by side, and animStates picks one.
			g.drawRegion(playerIcons, playerIcons.getWidth() / 3 * animStates[activeSide], 0, playerIcons.getWidth() / 3,
					playerIcons.getHeight(), 0, 54, screenHeight - 16 - playerIcons.getHeight(), 0);
		}
		String minesText = padLeft(String.valueOf(mineCount), 2);
		g.setColor(0xFFFFFF);
		g.drawString(minesText, 213, screenHeight - 22, Graphics.LEFT | Graphics.BOTTOM);
		// Progress is revealed cells plus all flags, over the total cell count. With 81 cells, 30
		// revealed and 5 flags this gives 43.
		String percentText = padLeft(String.valueOf(100 * (revealedCount + bounds[0] + bounds[1]) / (fieldCols * fieldRows)), 2);
		g.setColor(0xFFFFFF);
		g.drawString(new StringBuffer().append(percentText).append("%").toString(), percentX, screenHeight - 22,
				Graphics.LEFT | Graphics.BOTTOM);
		// Soft key labels
		if (dialogText == null && messageBox == null) {
			if (menuOpen == ACTIVE) {
				if (menuPage == 0) {
					TextRenderer.drawText(g, GameUtil.getString(176).toUpperCase(), 4,
							screenHeight - TextRenderer.lineHeight() + 1);
					TextRenderer.drawText(g, GameUtil.getString(71).toUpperCase(),
							screenWidth - fontMedium.measure(GameUtil.getString(71).toUpperCase()) - 4,
							screenHeight - TextRenderer.lineHeight() + 1);
				} else if (settings.state == 3) {
					TextRenderer.drawText(g, GameUtil.getString(33), 4, screenHeight - TextRenderer.lineHeight() + 1);
					TextRenderer.drawText(g, GameUtil.getString(34),
							screenWidth - fontMedium.measure(GameUtil.getString(34).toUpperCase()) - 4,
							screenHeight - TextRenderer.lineHeight() + 1);
				} else {
					TextRenderer.drawText(g, GameUtil.getString(33).toUpperCase(), 4,
							screenHeight - TextRenderer.lineHeight() + 1);
					TextRenderer.drawText(g, GameUtil.getString(34).toUpperCase(),
							screenWidth - fontMedium.measure(GameUtil.getString(34).toUpperCase()) - 4,
							screenHeight - TextRenderer.lineHeight() + 1);
				}
			} else if (dialogState == ACTIVE) {
				TextRenderer.drawText(g, GameUtil.getString(15).toUpperCase(),
						screenWidth - fontMedium.measure(GameUtil.getString(15).toUpperCase()) - 4,
						screenHeight - TextRenderer.lineHeight() + 1);
			} else if (altPressed == 0 && actionState == 0) {
				TextRenderer.drawText(g, GameUtil.getString(176).toUpperCase(), 4,
						screenHeight - TextRenderer.lineHeight() + 1);
				TextRenderer.drawText(g, GameUtil.getString(178).toUpperCase(),
						screenWidth - fontMedium.measure(GameUtil.getString(178).toUpperCase()) - 4,
						screenHeight - TextRenderer.lineHeight() + 1);
			} else if (altPressed == 0 && actionState >= ACTIVE) {
				TextRenderer.drawText(g, GameUtil.getString(177).toUpperCase(), 4,
						screenHeight - TextRenderer.lineHeight() + 1);
				TextRenderer.drawText(g, GameUtil.getString(15).toUpperCase(),
						screenWidth - fontMedium.measure(GameUtil.getString(15).toUpperCase()) - 4,
						screenHeight - TextRenderer.lineHeight() + 1);
			} else {
				TextRenderer.drawText(g, GameUtil.getString(70).toUpperCase(), 4,
						screenHeight - TextRenderer.lineHeight() + 1);
				TextRenderer.drawText(g, GameUtil.getString(8).toUpperCase(),
						screenWidth - fontMedium.measure(GameUtil.getString(8).toUpperCase()) - 4,
						screenHeight - TextRenderer.lineHeight() + 1);
			}
		}
		if (drawOverlay == ACTIVE) {
			drawInventoryBar(g);
		}
	}
}
