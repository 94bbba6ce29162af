/*
 * Keeps the game's shared state in static fields and uses it to load levels, step rounds and paint
 * the playfield on a MIDP canvas. loadLevel reads actors and tables from a resource stream, then
 * startAnimation, startSpecial or beginWait choose a mode and world. setScreen is called with
 * steps 0 to 3 to set up one frame of a group. tick runs each frame, gated by pendingTime, and
 * sends input to a handler chosen by gameMode2. paintScreen2 redraws either the whole view or only
 * the box around actors that changed, then the HUD bands picked by dirtyFlags2.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	public static Image backBuffer;

	private GameMidlet engine;

	public static boolean hidden;

	public static int screenWidth;

	public static int screenHeight;

	public static int baseY;

	public static int centerX;

	public int state = 0;

	public static String statusText;

	public static int difficulty = 2;

	public static int score = 0;

	public static int lives = 0;

	public static int savedState;

	private String[] hintLines;

	public static int lineHeight;

	public int speed = 20;

	public int anchorX;

	public static int maxLives = 3;

	public static final Font smallFont = Font.getFont(0, 0, 8);

	private Image backBuffer3;

	private String[] hintLines2;

	private byte pendingByte;

	public boolean active;

	private static int[][] colorTable2;

	private static boolean initialized;

	public static int elapsedMs2;

	public static int frameCounter;

	public static byte currentSlot;

	public static byte lastLevel;

	public static byte currentFrame;

	public static byte pendingAction2;

	public static int baseIndex2;

	public static byte deaths;

	public static short bonusPoints;

	public static byte flashTimer2;

	public static byte hintFlag;

	public static int lastTime;

	public static int unlockMask;

	public static int itemCount;

	public static GameMidlet currentMenu;

	public static Object lock;

	public static int pendingDamage;

	public static int phase;

	public static int cameraX;

	public static int cameraY;

	public static int cameraZ;

	public static int viewLeft;

	public static int viewRight;

	public static int viewTop;

	public static int viewBottom;

	public static byte pageCount;

	/**
	 * Rows of colours; drawGradientBands picks one row per band through
	 * colorTable[pageCount][band].
	 */
	public static final int[][] palette;

	public static final byte[][] colorTable;

	public static int horizonY;

	public static int clipLeft;

	public static int clipMinY;

	public static int clipRight;

	public static int clipBottom;

	/**
	 * Scratch box laid out as left, top, right, bottom, reused by drawPlayfield on every
	 * incremental redraw.
	 */
	public static final short[] boundsBuffer;

	/**
	 * Shared by every readString call, so readString must not run on two threads at once.
	 */
	public static StringBuffer textBuffer;

	public static int currentTile;

	public static byte groupCount;

	public static byte levelCount;

	public static Actor[] sprites;

	public static int dragX;

	public static int dragY;

	public static int pendingTime;

	public static int barHeight;

	public static int labelOffset;

	public static String hudText;

	public static short animTimer;

	public static Actor playerSprite;

	public static int spriteId;

	public static int elapsedMs;

	public static int strikes;

	public static boolean gameOver;

	public static boolean gameOver2;

	public static boolean levelLost;

	public static short inputMask;

	public static int speedLimit;

	public static short currentLevel;

	public static int selectedIndex;

	public static int levelTick;

	public static byte gameMode2;

	public static int elapsedTime;

	public static byte mode;

	public static boolean needsRedraw;

	public static int bonusX;

	public static int bonusY;

	public static byte[] currentCollision;

	public static final byte[] codeTable;

	public static boolean prevShowing;

	public static boolean showingText;

	public static Actor ball;

	public static byte keyA;

	public static byte keyB;

	public static final byte leftKey;

	public static final byte downMode;

	/**
	 * Bitmask of HUD areas to repaint: bits 0 to 4 cover the top bar, bits 5 to 7 the bottom bar.
	 */
	public static short dirtyFlags2;

	public static short barHeight2;

	public static short bottomBarHeight;

	/**
	 * Each row holds two header shorts, then four shorts per frame (sprite id, one unread value,
	 * bonusX, bonusY), so a row of length 2 + 4n holds n frames.
	 */
	public static short[][] groupDims;

	public static byte[][][] frameData;

	public static short cameraX2;

	public static short cameraY2;

	/**
	 * Indexed by a frame's position counted across all groups in order, as setScreen computes it.
	 */
	public static final int[] tileIndexMap;

	/**
	 * Draws image 66 with its bottom-left corner on the horizon (anchor 36 is BOTTOM|LEFT) and
	 * fills black above it, then draws the colour bands, then tiles image 65 from the horizon
	 * down. Each part is skipped when the clip lies wholly on the other side of the horizon.
	 */
	public static final void renderSky(Graphics graphics) {
		int horizon = horizonY;
		if(clipMinY <= horizon) {
			Image image = getImageAt(66, 0);
			graphics.drawImage(image, 0, horizon, 36);
			// Top edge of the sky image; anything between the clip top and this edge would
			// otherwise keep stale pixels.
			int gapBottom = horizon - image.getHeight();
			if(gapBottom > 0) {
				graphics.setColor(0);
				graphics.fillRect(clipLeft, clipMinY, clipRight - clipLeft, gapBottom - clipMinY);
			}
		}

		drawGradientBands(graphics, 0, 0);
		if(clipBottom > horizon) {
			Image image = getImageAt(65, 0);
			drawTiledImage(graphics, image, 0, horizon);
		}

	}

	// Draws four colour bands above the horizon, one palette row per line.
	public static final void drawGradientBands(Graphics graphics, int x, int offsetY) {
		// All palette rows are taken to be as long as the first band's row.
		int bandLength = palette[colorTable[0][0]].length;
		// Bands are an eighth of the horizon height apart; with horizonY 80 and offsetY 0 they
		// start at rows 40, 50, 60 and 70.
		int bandSpacing = horizonY >> 3;
		int bandY = horizonY + offsetY / 6 - (bandSpacing << 2);
		// Nothing to draw when the clip starts below the top of the last band.
		if(clipMinY > horizonY + offsetY / 6 - bandSpacing) {
			return;
		} else {
			for(int band = 0; band < 4; bandY += bandSpacing) {
				int lineY = bandY;
				if(clipBottom < bandY) {
					break;
				}

				int[] colors = palette[colorTable[pageCount][band++]];

				// Each band draws one 1-pixel line per colour in its row, stopping at the clip
				// bottom; a row longer than the spacing runs into the next band, which then draws
				// over it.
				for(int colorIndex = 0; colorIndex < bandLength && clipBottom >= lineY; ++lineY) {
					graphics.setColor(colors[colorIndex++]);
					graphics.fillRect(0, lineY, screenWidth, 1);
				}
			}

		}
	}

	/**
	 * Repeats the image across the clip width at row y, with anchor 20 (TOP|LEFT).
	 */
	public static final void drawTiledImage(Graphics graphics, Image image, int x, int y) {
		int width = image.getWidth();
		if(y <= clipBottom && y + image.getHeight() >= clipMinY) {
			// Brings x into the range (-width, 0] so the first copy covers the left edge; for
			// width 64, x = 150 gives 22 and then -42, and x = -150 gives -22.
			if(x >= width) {
				x %= width;
			} else if(x <= -width) {
				x = -(-x % width);
			}

			if(x > 0) {
				x -= width;
			}

			for(; x < clipRight; x += width) {
				// Copies that end at or left of clipLeft are skipped.
				if(x + width > clipLeft) {
					graphics.drawImage(image, x, y, 20);
				}
			}

		}
	}

	/**
	 * Sets an inverted empty box so the first unionBounds call copies the other box in full.
	 */
	public static final void resetBounds(short[] bounds, int offset) {
		bounds[offset + 0] = 4096;
		bounds[offset + 1] = 4096;
		bounds[offset + 2] = -4096;
		bounds[offset + 3] = -4096;
	}

	/**
	 * Grows the left, top, right, bottom box at bounds[offset] so that it also covers the box at
	 * other[otherOffset].
	 */
	public static final void unionBounds(short[] bounds, int offset, short[] other, int otherOffset) {
		short left = bounds[offset + 0];
		short top = bounds[offset + 1];
		short right = bounds[offset + 2];
		short bottom = bounds[offset + 3];
		short otherLeft = other[otherOffset + 0];
		short otherTop = other[otherOffset + 1];
		short otherRight = other[otherOffset + 2];
		short otherBottom = other[otherOffset + 3];
		if(left > otherLeft) {
			bounds[offset + 0] = otherLeft;
		}

		if(top > otherTop) {
			bounds[offset + 1] = otherTop;
		}

		if(right < otherRight) {
			bounds[offset + 2] = otherRight;
		}

		if(bottom < otherBottom) {
			bounds[offset + 3] = otherBottom;
		}

	}

	/**
	 * Reads a length byte taken as unsigned (0 to 255), then that many bytes, one char each.
	 */
	public static final String readString(DataInputStream stream) throws IOException {
		int length;
		if((length = stream.readByte()) < 0) {
			length += 256;
		}

		// Clears the shared buffer; 256 is past the longest possible string, and delete stops at
		// the buffer's end.
		textBuffer.delete(0, 256);
		int index = 0;

		while(index < length) {
			textBuffer.append((char)stream.readByte());
			++index;
		}

		String text = textBuffer.toString();
		return text;
	}

	/**
	 * Indices 0 and 9, 1 and 10, and 2 and 11 share a string; any other index passes -1 to
	 * getString.
	 */
	public static final String getHelpText(int index) {
		int stringId = -1;
		switch(index) {
		case 0:
		case 9:
			stringId = 449;
			break;
		case 1:
		case 10:
			stringId = 450;
			break;
		case 2:
		case 11:
			stringId = 451;
		}

		String text = getString(stringId);
		return text;
	}

	/**
	 * Loads one level and reports loading progress. Errors while reading the stream are swallowed,
	 * so the steps after it still run on whatever was loaded.
	 */
	public static final void loadLevel(int level) {
		// -1 matches no case in updateScreen or paintScreen2, so ticks and paints do no
		// mode-specific work while the level is still loading.
		gameMode2 = -1;

		try {
			DataInputStream stream;
			// Actors and tables come from one stream, in this order.
			loadSprites(stream = getResourceStream2(5, level));
			loadTables(stream);
			stream.close();
			loadGroup(2);
		} catch (Throwable ignored) {
		}
		setOffset(0, 0);
		selectRecord(5, level);
		currentMenu.setLoadingProgress(30);
		System.gc();
		countSections();
		bindActor(sprites[0]);
		currentMenu.setLoadingProgress(40);
		resetState();
		currentMenu.setLoadingProgress(70);
		initLayout2();
		currentMenu.setLoadingProgress(80);
		resetWave(56);
		resetFade();
		currentMenu.setLoadingProgress(85);
		currentMenu.setLoadingProgress(90);
		currentMenu.setLoadingProgress(92);
		currentMenu.setLoadingProgress(95);

		// Adds the frame count of each level group to groupCount; length / 4 equals (length - 2) /
		// 4 for rows of length 2 + 4n, e.g. 14 gives 3.
		for(int group = 0; group < levelCount; ++group) {
			groupCount = (byte)(groupCount + groupDims[group].length / 4);
		}

		currentMenu.setLoadingProgress(96);
		System.gc();
	}

	/**
	 * A negative currentSlot starts a fresh run at the given level; otherwise it resumes the saved
	 * slot, world and tick.
	 */
	public static final void startAnimation(int level) {
		mode = 0;
		inputMask = 0;
		selectedIndex = -1;
		byte world;
		if(currentSlot < 0) {
			currentLevel = (short)level;
			levelTick = 0;
			baseIndex2 = 0;
			currentFrame = codeTable[currentLevel];
			pendingAction2 = 3;
			deaths = 0;
			world = 0;
		} else {
			currentLevel = (short)currentSlot;
			world = lastLevel;
			levelTick = baseIndex2;
			// Each resume spends one of the three set at a fresh start. The resume that takes the
			// count below zero still runs, but it clears the slot, so the next call starts fresh.
			--pendingAction2;
			if(pendingAction2 < 0) {
				currentSlot = -1;
			}

			saveState(false);
		}

		startWorld(world);
	}

	/**
	 * Mode 2 with currentLevel -1, so setScreen finds group and frame through resolveFrame.
	 */
	public static final void beginWait(int world) {
		currentLevel = -1;
		selectedIndex = -1;
		levelTick = 0;
		mode = 2;
		inputMask = 0;
		speedLimit = 0;
		startWorld(world);
	}

	/**
	 * Same resume pattern as startAnimation: bonusPoints holds the saved world and flashTimer2 the
	 * resumes left.
	 */
	public static final void startSpecial() {
		currentLevel = -1;
		mode = 1;
		inputMask = 8;
		selectedIndex = -1;
		short world;
		if(bonusPoints < 1) {
			world = 0;
			levelTick = 0;
			lastTime = 0;
			flashTimer2 = 3;
		} else {
			world = bonusPoints;
			levelTick = lastTime;
			--flashTimer2;
			if(flashTimer2 < 0) {
				bonusPoints = -1;
			}

			saveState(false);
		}

		startWorld(world);
	}

	/**
	 * Called with step 0 to reset the round, 2 to load the frame's data, 1 to compare the
	 * selection and 3 to commit it and start the round. Steps 0, 1 and 2 hand over to manageLevel
	 * when index differs from selectedIndex.
	 */
	public static final void setScreen(int index, int step) {
		int frame = index;
		int group = currentLevel;
		switch(step) {
		case 0:
			GameMidlet.resetInput();
			strikes = 0;
			gameOver2 = false;
			levelLost = false;
			gameOver = false;
			// The timer drains at twice the tick delta in updateTimer, so 180000 lasts 90000 ms of
			// delta.
			elapsedMs = 180000;
			needsRedraw = true;
			speedLimit = 0;
			if(selectedIndex != index) {
				manageLevel(step);
			}

			boolean lastScreen = false;
			if(mode == 0) {
				// True when the selected frame is the group's last; a row of length 14 holds 3
				// frames, so index 2.
				lastScreen = selectedIndex == (groupDims[currentLevel].length - 2) / 4 - 1;
			}

			initLayoutMetrics(lastScreen);
			return;
		case 2:
			short[] dims = null;
			// Only modes 0, 1 and 2 set dims; mode 0 uses currentLevel and index directly, the
			// others map index to a group and frame.
			switch(mode) {
			case 0:
				dims = groupDims[group];
				break;
			case 1:
			case 2:
				group = resolveFrame(index, true);
				dims = groupDims[group];
				frame = resolveFrame(index, false);
			}

			int offset = 2 + frame * 4;
			spriteId = dims[offset + 0];
			bonusX = dims[offset + 2];
			bonusY = dims[offset + 3];
			currentCollision = frameData[group][frame];
			playerSprite = sprites[spriteId];

			// Frames of all earlier groups come first in the tile index map.
			int tile = frame;
			for(int previous = 0; previous < group; previous++) {
				// With groups of 3 and 2 frames, frame 1 of group 1 maps to tile 3 + 1 = 4.
				tile += (groupDims[previous].length - 2) / 4;
			}

			currentTile = tileIndexMap[tile];
			// falls through
		case 1:
			if(selectedIndex != index) {
				manageLevel(step);
				return;
			}
			break;
		case 3:
			selectedIndex = index;
			prepareScene();
			Actor.reset(playerSprite);
			centerCamera();
			// inputMask bits 1, 2 and 4 turn off move, turn and action.
			setMoveEnabled((inputMask & 1) == 0);
			setTurnEnabled((inputMask & 2) == 0);
			setActionEnabled((inputMask & 4) == 0);
			setPhase((byte)3);
			beginRound();
			attachActor(ball, playerSprite);
			refreshScreen();
			break;
		default:
			break;
		}
	}

	public static final void setPendingTime(int time) {
		pendingTime = time;
	}

	/**
	 * Runs once per frame. At most one cheat key acts per call, tested in the order below.
	 */
	public static final void tick(int delta, int input, int keys) {
		if(GameMidlet.cheatsEnabled) {
			if((keys & 32768) != 0) {
				showStatus((byte)11);
			} else if((keys & 32) != 0) {
				if(elapsedMs > 1000) {
					elapsedMs = 1000;
				}
			} else if((keys & 4096) != 0) {
				Actor.die(playerSprite);
				setPhase((byte)5);
			} else if((keys & 16384) != 0) {
				showStatus((byte)0);
			} else if((keys & 256) != 0) {
				Actor.die(ball);
				setState2(11);
				setPhase((byte)4);
			}
		}

		elapsedTime += delta;
		pendingTime -= delta;
		// Clamped at zero so that the check below sees exactly 0. With pendingTime 50 and delta
		// 30, the first tick skips the update and the second runs it.
		if(pendingTime < 0) {
			pendingTime = 0;
		}

		if(pendingTime == 0) {
			updateScreen(delta, input, keys);
			chooseNextState();
		}

		// These run every tick, even while pendingTime holds off the screen update.
		decayScore(delta);
		updateGame(delta);
	}

	/**
	 * Sends the tick to the handler for gameMode2; 11, -1 and any unknown value do nothing.
	 */
	public static final void updateScreen(int delta, int input, int keys) {
		switch(gameMode2) {
		case 0:
			checkTimeout(delta, input, keys);
			return;
		case 1:
			checkFlags(delta, input, keys);
			return;
		case 2:
			updateSlide(delta, input, keys);
			return;
		case 3:
			handleStart(delta, input, keys);
			return;
		case 4:
			updateLoad(delta, input, keys);
			return;
		case 5:
			drawTransition(delta, input, keys);
			return;
		case 6:
			updateStep(delta, input, keys);
			return;
		case 7:
			updateCountdown(delta, input, keys);
			return;
		case 8:
			updateMove(delta, input, keys);
			return;
		case 9:
			updateSelect(delta, input, keys);
			return;
		case 10:
			updateEnd(delta, input, keys);
			return;
		case 11:
			return;
		case 12:
			advanceFrame(delta, input, keys);
		default:
		}
	}

	// Fills two bars from opposite edges; lengths are fractions of the screen in 1/1024 units.
	public static final void drawSplitBar(Graphics graphics, boolean vertical, int first, int second, int color) {
		// With width 240, first 512 fills 120 pixels from the left and second 256 fills 60 pixels
		// starting at x 180. At 716 each, the two bars add up to more than 1024, so together they
		// cover the whole width.
		int width = screenWidth;
		int height = screenHeight;
		int x = 0;
		int y = 0;
		int fillWidth = width;
		int fillHeight = height;
		graphics.setColor(color);
		if(vertical) {
			fillHeight = height * first >> 10;
		} else {
			fillWidth = width * first >> 10;
		}

		graphics.fillRect(0, 0, fillWidth, fillHeight);
		if(vertical) {
			fillHeight = height * second >> 10;
			y = height - fillHeight;
		} else {
			fillWidth = width * second >> 10;
			x = width - fillWidth;
		}

		graphics.fillRect(x, y, fillWidth, fillHeight);
	}

	public static final void paintScreen2(Graphics graphics) {
		graphics.setFont(smallFont);
		showingText = false;
		// The title overlay is drawn alone, with no playfield or HUD.
		if(gameMode2 == 3) {
			drawTitleOverlay(graphics);
			prevShowing = showingText;
		} else {
			short clipTop = 0;
			int clipHeight = screenHeight;
			// && binds tighter than ||, so the keyA match holds in every mode and only the keyB
			// match is dropped in mode 5.
			boolean topBar = leftKey == keyA || leftKey == keyB && gameMode2 != 5;
			boolean bottomBar = downMode == keyA || downMode == keyB && gameMode2 != 5;

			if(topBar) {
				clipTop = barHeight2;
				clipHeight -= barHeight2;
			}

			if(bottomBar) {
				clipHeight -= bottomBarHeight;
			}

			graphics.setClip(0, clipTop, screenWidth, clipHeight);
			switch(gameMode2) {
			case 4:
				// During the first 500 ms of mode 4, the view flashes white for 50 ms of every 100
				// ms.
				if(elapsedTime < 500 && elapsedTime % 100 < 50) {
					showingText = true;
					needsRedraw = true;
				}
				break;
			default:
			}

			// In modes 6 and 7 only the wave is repainted, unless a full redraw is due.
			if(!needsRedraw) {
				switch(gameMode2) {
				case 6:
				case 7:
					paintWave(graphics);
					prevShowing = showingText;
					return;
				}
			}

			// A flash that has just ended forces a full redraw, so the white fill is painted over.
			if(prevShowing && !showingText) {
				needsRedraw = true;
			}

			drawPlayfield(graphics);
			if(!showingText) {
				setVariant(currentTile);
				// The player is offset by a fifth of the camera and the other actors by a half,
				// the same divisors drawPlayfield passes to updateRect; the two must stay the
				// same.
				drawSprite(playerSprite, graphics, cameraX2 / 5, cameraY2 / 5);
				setVariant(0);
				drawActor(graphics, (short)(cameraX2 / 2), (short)(cameraY2 / 2));
				switch(gameMode2) {
				case 6:
				case 7:
				case 8:
					paintWave(graphics);
					break;
				case 12:
					drawHud(graphics);
				}
			} else {
				graphics.setClip(0, clipTop, screenWidth, clipHeight);
				graphics.setColor(16777215);
				graphics.fillRect(0, clipTop, screenWidth, clipHeight);
			}

			graphics.setClip(0, 0, screenWidth, screenHeight);
			if(!topBar) {
				dirtyFlags2 = (short)(dirtyFlags2 | 31);
			}

			if(!bottomBar) {
				dirtyFlags2 = (short)(dirtyFlags2 | 224);
			}

			if(needsRedraw) {
				// Sets every bit, so paintHud repaints all HUD areas.
				dirtyFlags2 = (short)(dirtyFlags2 | -1);
			}

			if(dirtyFlags2 != 0) {
				paintHud(graphics);
			}

			// Cleared after the HUD so that the next frame redraws only what changed.
			needsRedraw = false;
			switch(gameMode2) {
			case 2:
			case 3:
				drawSplitBar(graphics, false, dragX, dragY, 0);
				break;
			default:
				break;
			case 10:
				drawSplitBar(graphics, false, dragX, dragY, 0);
				if(dragX == 716 && dragY == 716) {
					graphics.setColor(16771840);
					graphics.drawString(getString(466), centerX, baseY, 17);
				}
			}

			prevShowing = showingText;
		}
	}

	public static final void advanceTime(int time) {
		levelTick += time;
		speedLimit += time;
	}

	public static final Actor getPlayerSprite() {
		return playerSprite;
	}

	/**
	 * Expects the stream at the sprite block: a count byte, one skipped byte, then each actor's
	 * data in order.
	 */
	public static final void loadSprites(DataInputStream stream) throws IOException {
		int count = stream.readByte();
		sprites = new Actor[count];
		stream.readByte();

		for (int index = 0; index < count; ++index) {
			sprites[index] = new Actor();
			loadActor(sprites[index], stream);
		}

		System.gc();
	}

	/**
	 * Counts groups whose first header short is 0. Those must be the first rows, since itemCount
	 * sums frames over the first levelCount rows; rows of length 14 and 10 give 3 + 2 = 5.
	 */
	public static final void countSections() {
		int groupTotal = groupDims.length;
		levelCount = 0;

		for(int index = 0; index < groupTotal; ++index) {
			switch(groupDims[index][0]) {
			case 0:
				levelCount = (byte)(levelCount + 1);
			default:
			}
		}

		itemCount = 0;

		for(int index = 0; index < levelCount; ++index) {
			itemCount += (groupDims[index].length - 2) / 4;
		}

	}

	/**
	 * processKeys returning 16 means no action to trigger; the sprite still advances and resolves
	 * collisions every call.
	 */
	public static final void placeSprite(int delta, int input, int keys) {
		int action;
		if((action = processKeys(delta, input, keys)) != 16) {
			Actor.trigger(playerSprite, action);
		}

		Actor.tick(playerSprite, delta);
		resolveCollision(playerSprite);
	}

	/**
	 * gameOver is true only for the call in which a strike happens. elapsedMs stays 0, so each
	 * later call adds another strike unless something refills it; the third strike sets gameOver2
	 * and holds strikes at 2.
	 */
	public static final void updateTimer(int delta) {
		gameOver = false;
		elapsedMs -= delta << 1;
		if(elapsedMs <= 0) {
			++strikes;
			elapsedMs = 0;
			if(strikes < 3) {
				gameOver = true;
				return;
			}

			strikes = 2;
			gameOver2 = true;
		}
	}

	// Draws a vertical gradient line by line; each channel steps with its own error term.
	public static final void drawGradient(Graphics graphics, int fromColor, int toColor, int x, int width, int y, int height) {
		if(height < 1) {
			return;
		} else {
			int red = fromColor >> 16 & 255;
			int green = fromColor >> 8 & 255;
			int blue = fromColor & 255;
			int redStep = 0;
			int greenStep = 0;
			int blueStep = 0;
			int redSign = 1;
			int greenSign = 1;
			int blueSign = 1;
			int redError = 0;
			int greenError = 0;
			int blueError = 0;
			int redRemainder = 0;
			int greenRemainder = 0;
			int blueRemainder = 0;
			if(height > 1) {
				int redDelta = (toColor >> 16 & 255) - red;
				int greenDelta = (toColor >> 8 & 255) - green;
				int blueDelta = (toColor & 255) - blue;
				redStep = redDelta / height;
				greenStep = greenDelta / height;
				blueStep = blueDelta / height;
				if(redDelta < 0) {
					redDelta = -redDelta;
					redSign = -1;
				}

				if(greenDelta < 0) {
					greenDelta = -greenDelta;
					greenSign = -1;
				}

				if(blueDelta < 0) {
					blueDelta = -blueDelta;
					blueSign = -1;
				}

				if(redDelta > 0) {
					redRemainder = redDelta % height;
					redError = height >> 1;
				}

				if(greenDelta > 0) {
					greenRemainder = greenDelta % height;
					greenError = height >> 1;
				}

				if(blueDelta > 0) {
					blueRemainder = blueDelta % height;
					blueError = height >> 1;
				}
			}

			int color = fromColor;
			// Differs from fromColor, so the first line always sets the colour.
			int lastColor = ~fromColor;

			for(int line = 0; line < height; ++line) {
				if(lastColor != color) {
					graphics.setColor(color);
					lastColor = color;
				}

				// drawLine includes both ends, so each line covers width + 1 pixels.
				graphics.drawLine(x, y, x + width, y);
				y++;
				red += redStep;
				redError += redRemainder;
				green += greenStep;
				greenError += greenRemainder;
				blue += blueStep;
				blueError += blueRemainder;
				if(redError >= height) {
					redError -= height;
					red += redSign;
				}

				if(greenError >= height) {
					greenError -= height;
					green += greenSign;
				}

				if(blueError >= height) {
					blueError -= height;
					blue += blueSign;
				}

				color = red << 16 | green << 8 | blue;
			}

		}
	}

	/**
	 * Paints the background under the actors, either fully or inside the box around actors that
	 * changed.
	 */
	public static final void drawPlayfield(Graphics graphics) {
		boolean bottomBar = downMode == keyA || downMode == keyB && gameMode2 != 5;
		int width = screenWidth;
		int viewHeight = viewBottom - viewTop;
		if(gameMode2 == 5) {
			// In mode 5 the view is white for the first 100 ms of every 200 while animTimer is
			// positive; otherwise backBuffer is tiled across it.
			if(animTimer > 0 && animTimer % 200 < 100) {
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, width, viewHeight);
			} else {
				int imageWidth = backBuffer.getWidth();
				for(int tileX = 0; tileX < screenWidth; tileX += imageWidth) {
					graphics.drawImage(backBuffer, tileX, 0, 20);
				}
			}

			return;
		} else {
			Actor ballActor = ball;
			boolean redraw = needsRedraw;
			short camX = cameraX2;
			short camY = cameraY2;
			if(redraw) {
				Actor.updateRect(playerSprite, (short)(camX / 5), (short)(camY / 5));
				Actor.updateRect(ball, (short)(camX / 2), (short)(camY / 2));
				// The rects are still refreshed during a flash, so the next incremental redraw
				// starts from current positions.
				if(showingText) {
					return;
				}

				graphics.setClip(viewLeft, viewTop, viewRight - viewLeft, viewBottom - viewTop);
				setClipFromSprite(graphics, camX, camY, (short[])null, 0);
			} else {
				// Only the area covered by actors that changed is redrawn.
				boolean playerChanged = playerSprite.dirty || (playerSprite.flags[5] & 4) != 0;
				boolean ballChanged = ballActor.dirty || (ballActor.flags[5] & 4) != 0;

				resetBounds(boundsBuffer, 0);
				if(playerChanged) {
					Actor.updateRect(playerSprite, (short)(camX / 5), (short)(camY / 5));
					unionBounds(boundsBuffer, 0, playerSprite.rect, 0);
					// Each actor's rect holds two boxes, at offsets 0 and 4, and both are added.
					unionBounds(boundsBuffer, 0, playerSprite.rect, 4);
				}

				if(ballChanged) {
					Actor.updateRect(ballActor, (short)(camX / 2), (short)(camY / 2));
					unionBounds(boundsBuffer, 0, ballActor.rect, 0);
					unionBounds(boundsBuffer, 0, ballActor.rect, 4);
				}

				if(boundsBuffer[3] > viewBottom) {
					boundsBuffer[3] = (short) viewBottom;
				}

				if(boundsBuffer[1] < viewTop) {
					boundsBuffer[1] = (short) viewTop;
				}

				if(boundsBuffer[2] > width) {
					boundsBuffer[2] = (short) width;
				}

				if(boundsBuffer[0] < 0) {
					boundsBuffer[0] = 0;
				}

				// Without a bottom bar the redraw box spans the full screen width.
				if(!bottomBar) {
					boundsBuffer[0] = 0;
					boundsBuffer[2] = (short)screenWidth;
				}

				graphics.setClip(boundsBuffer[0], boundsBuffer[1], boundsBuffer[2] - boundsBuffer[0], boundsBuffer[3] - boundsBuffer[1]);
				setClipFromSprite(graphics, camX, camY, boundsBuffer, 0);
			}

		}
	}

	/**
	 * barHeight and labelOffset carry 10 fraction bits. barHeight 20480 gives a 20-pixel black
	 * band from y + 15 to y + 35, with the text top-centred (anchor 17) at y + 25 minus half a
	 * line.
	 */
	public static final void drawHud(Graphics graphics) {
		int y = baseY;
		if(hudText != null) {
			int textHeight = lineHeight + 1;
			graphics.setColor(0);
			graphics.fillRect(0, y - (barHeight >> 11) + 25, screenWidth, barHeight >> 10);
			graphics.setColor(16771840);
			graphics.drawString(hudText, centerX + (labelOffset >> 10), y - (textHeight >> 1) + 25, 17);
		}

	}

}
