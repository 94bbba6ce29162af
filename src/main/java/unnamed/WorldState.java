/*
 * Runs a timed round in which a gauge counts down on every tick and key presses inside gauge
 * windows release items, start particle bursts or call PhysicsStep.heal. initRound sets the mode,
 * difficulty and item count from the level data. update then advances the gauge, the item angles,
 * the release timers and the particles. render, renderObstacles and renderResult draw the gauge
 * sprite, the items on an ellipse and the level number as two offset copies. Each time the gauge
 * reaches 0, level goes up and the gauge restarts at 2200. The two panel images are built from one
 * PNG resource by rewriting pixel bytes in a copy of it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WorldState
{
	public static int					level;
	/**
	 * Windows inside 800..2200 gate input, blinking and the motion of the result panels.
	 */
	public static int					gauge;
	public static int					distance;
	public static short[]				gaugeSprite			= new short[9];
	public static short[]				carSprite			= new short[9];
	public static short[]				leftPanel			= new short[5];
	public static short[]				rightPanel			= new short[5];
	public static Image[]				panelImages			= new Image[2];
	/**
	 * warned and inputLatched each allow one action per gauge cycle, and update clears both when
	 * the gauge wraps.
	 */
	public static boolean				warned;
	public static boolean				inputLatched;
	/**
	 * itemsAvailable counts down as items are released and also serves as the index of the next
	 * item to release. initialItems keeps the count the round started with.
	 */
	public static short					itemsAvailable;
	public static short					initialItems;
	public static byte					mode;
	public static boolean				resultPending;
	public static byte					difficulty;
	// per item: angle, release progress, flags (1 = released, 2 = finished)
	public static int[][]				items				= new int[15][3];
	/**
	 * Sets the burst size by level, and the 11 entries cover levels 0 to 10. The largest, 12,
	 * times 8 fills particles exactly.
	 */
	public static byte[]				levelLimits			= {
														6,
														4,
														8,
														10,
														7,
														9,
														9,
														5,
														8,
														6,
														12,
														};
	// 8 ints per particle
	public static final int[]			particles			= new int[96];
	/**
	 * Counted in ints, so it is always 8 times the number of live particles.
	 */
	public static int					particleCount		= 0;

	public static final void startLevel(final int imageIndex)
	{
		level = 0;
		gauge = 0;
		distance = 0;
		itemsAvailable = initialItems = 0;
		mode = 0;
		inputLatched = false;
		SpriteDrawer2.init(carSprite, 318, 0, 2, 150);
		SpriteDrawer2.init(gaugeSprite, 316, 0, 2, 100);
		loadImages();
		DigitDisplay.initFromImage(leftPanel, panelImages[0], false);
		DigitDisplay.initFromImage(rightPanel, panelImages[1], false);
		ImageLoader.getImage(330, 0);
		resultPending = false;
		// Clears every item slot, flags included, whereas clearState keeps any flag bits above the
		// low two.
		for (int i = items.length - 1; i > -1; i--)
			for (int k = items[i].length - 1; k > -1; k--)
				items[i][k] = 0;
	}

	public static final void update(int dt, final int input)
	{
		// speed lowers the gauge, while dt drives distance and timers. Inside 800..1400,
		// difficulty 1 scales speed by 1.5 and difficulty 2 by 3.5, and difficulty 2 also scales
		// dt by 1.5. For example, at difficulty 2, dt 20 gives speed 70 and dt 30.
		int speed = dt;
		if (itemsAvailable > 0)
			if (mode == 0)
				tryAddItem(dt, input);
			else if (mode == 1)
				handleInput(dt, input);
		SpriteDrawer2.update(carSprite, dt);
		if (mode == 0 && gauge >= 800 && gauge <= 1400)
		{
			switch (difficulty)
			{
				case 1:
					speed = (speed * 1536) >> 10;
					break;
				case 2:
					speed = (speed * 3584) >> 10;
					break;
			}
			if (difficulty == 2)
				dt = (dt * 1536) >> 10;
		}
		final int was = gauge;
		gauge -= speed;
		// A step that would jump past 800 or 1400 stops on that value instead. For example, 810
		// minus 70 gives 800, not 740.
		if (was > 800 && gauge < 800)
			gauge = 800;
		if (was > 1400 && gauge < 1400)
			gauge = 1400;
		distance += dt;
		if (gauge <= 0)
		{
			level++;
			gauge = 2200;
			inputLatched = warned = false;
			resultPending = true;
		}
		for (int i = 0; i < initialItems; i++)
		{
			final int[] item = items[i];
			final int flags = item[2];
			final boolean locked = (flags & 2) != 0;
			// Released items add dt to their progress and are marked finished once it passes 2000.
			// Unreleased items take an angle that grows with distance, spaced by the number still
			// available.
			if (!locked)
				if ((flags & 1) != 0)
				{
					item[1] += dt;
					if (item[1] > 2000)
						item[2] |= 2;
				}
				else if (itemsAvailable > 0)
					item[0] = (distance << 1) % 6432 + i * (6432 / itemsAvailable);
		}
		for (int i = 0; i < particleCount; i += 8)
		{
			// Slot 6 is the particle's age. An age of 600 or more, including the marker written
			// into unused slots, ends all particles at once.
			final int s = particles[i + 6];
			if (s < 600)
				MotionSolver.step(particles, i, dt);
			else
				particleCount = 0;
		}
		if (itemsAvailable < 0)
			itemsAvailable = 0;
	}

	public static final void render(final Graphics graphics)
	{
		// Nothing is drawn until an update has advanced distance.
		if (distance == 0)
			return;
		final int left = StateBits.left;
		final int top = StateBits.top;
		final int width = StateBits.right - left;
		final int height = StateBits.bottom - top;
		if (itemsAvailable > 0 && level <= 10)
		{
			if (resultPending)
				renderResult(graphics);
			if (mode == 0)
			{
				// The shift binds looser than the minus, so this is (width - gaugeSprite[4]) / 2.
				int x = left + (width - gaugeSprite[4] >> 1);
				int y = top + (height + leftPanel[3] >> 1);
				y += 35;
				if (difficulty < 2)
				{
					boolean blink = false;
					// In the window, the frame switches every 75 units. For example, gauge 1000
					// gives 1000 % 150 = 100, so frame 0 is drawn.
					if (gauge >= 800 && gauge <= 1400)
						blink = gauge % 150 < 75;
					SpriteDrawer2.drawFrame(gaugeSprite, graphics, blink ? 1 : 0, x, y);
				}
			}
		}
		Image img = ImageLoader.getImage(330, 0);
		final int w = img.getWidth();
		final int h = img.getHeight() / 8;
		for (int i = 0; i < particleCount; i += 8)
		{
			final int p = particles[i + 6];
			if (p < 600)
			{
				final long px = particles[i + 0];
				final long py = particles[i + 1];
				// Positions are fixed point, with 1024 spanning the play area, so 512 maps to its
				// centre. The glyph row changes every 50 age units and is offset by the particle
				// number.
				final int row = (i / 8 + p / 50) % 8;
				final int drawX = (int) ((px * width >> 10) + left) - (w >> 1);
				final int drawY = (int) ((py * height >> 10) + top) - (h >> 1);
				ImageLoader.drawImageRegion(graphics, img, 0, row * h, w, h, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
			}
			else
				particleCount = 0;
		}
	}

	public static final void renderObstacles(final Graphics graphics, final boolean above)
	{
		final int left = StateBits.left;
		final int top = StateBits.top;
		final int width = StateBits.right - left;
		final int height = StateBits.bottom - top;
		int x = left + (width - carSprite[4] >> 1);
		final short[] frame;
		int py;
		int px;
		// Mode 1 follows GameWorld.player and subtracts a fifth of the camera offset. Other modes
		// follow Fighter.player and subtract half.
		if (mode == 1)
		{
			frame = GameWorld.player.attributes;
			py = GameWorld.player.posY;
			px = x + ((GameWorld.player.posX >> 10) - (ViewCamera.offsetX / 5));
		}
		else
		{
			frame = Fighter.player.attributes;
			py = Fighter.player.posY;
			px = x + ((Fighter.player.posX >> 10) - (ViewCamera.offsetX / 2));
		}
		py >>= 10;
		final short[] array = FrameDataLoader.pairTable[frame[0]];
		final int index = ShortTable.getEntry(array, frame[1], 0);
		// Takes the third short of the first triple of the looked-up frame and adds it to the base
		// line.
		final int f = FrameDataLoader.frames[index][3];
		py += f;
		final int botLimit = py + StateBits.bottom - 35;
		int cy = botLimit - (carSprite[3] >> 1);
		int cx = px;
		for (int i = 0; i < initialItems; i++)
		{
			final int[] item = items[i];
			if ((item[2] & 2) == 0)
			{
				final int angle = TrigTable.toDegrees(item[0]);
				int ix = TrigTable.cos(angle) * width / 3 >> 10;
				int iy = -(TrigTable.sin(angle) * height / 20 >> 10);
				if ((item[2] & 1) != 0)
				{
					// Released items move up and left by a quarter of their progress.
					final int s = item[1] >> 2;
					ix -= s;
					iy -= s;
				}
				// Items with a negative iy are drawn only in the above pass and the rest only in
				// the other pass, so each item is drawn in exactly one of the two calls.
				if ((iy < 0 && above || iy >= 0 && !above) != true)
					continue;
				SpriteDrawer2.draw(carSprite, graphics, cx + ix, cy + iy);
			}
		}
	}

	public static final void initRound(final byte newMode)
	{
		clearState();
		mode = newMode;
		difficulty = 0;
		// Difficulty becomes 1 or 2 only for levelIndex 1 or 2 in GameWorld mode 0, below
		// zeroTypeCount. Other levels in that range keep 0, and every other case gets 2.
		if (GameWorld.mode == 0 && GameWorld.levelIndex < GameWorld.zeroTypeCount)
			switch (GameWorld.levelIndex)
			{
				case 1:
					difficulty = 1;
					break;
				case 2:
					difficulty = 2;
					break;
			}
		else
			difficulty = 2;
		final LevelData data = GameWorld.player.levelData;
		// knockdowns - 1 is used as a table index, so knockdowns must be at least 1.
		if (mode == 0)
			itemsAvailable = data.limits[Fighter.player.knockdowns - 1];
		else
			itemsAvailable = data.rates[GameWorld.player.knockdowns - 1][0];
		initialItems = itemsAvailable;
		particleCount = 0;
	}

	public static final void clearState()
	{
		gauge = 0;
		level = 0;
		resultPending = false;
		// Mode 4 matches neither input branch in update, so presses are ignored until initRound
		// sets a mode.
		mode = 4;
		distance = 0;
		itemsAvailable = 0;
		inputLatched = warned = false;
		for (int i = items.length - 1; i > -1; i--)
		{
			items[i][0] = 0;
			items[i][1] = 0;
			// Clears the released and finished bits and keeps any higher bits.
			items[i][2] &= -4;
		}
		for (int i = particles.length - 8; i > -1; i -= 8)
			particles[i + 6] = 268435455;
	}

	public static final int computeSpeedFactor()
	{
		final int a = level;
		final int b = level - initialItems;
		// For example, level 0 with b 0 gives 100 * 1024 >> 10 = 100. Level 10 with initialItems
		// 10 gives (307200 / 399 = 769) * 100 >> 10 = 75, times 1024 >> 10, which is 75.
		return ((400 - a * a << 10) / 399 * 100 >> 10) * ((2000 - b * b * b << 10) / 2000) >> 10;
	}

	public static final void renderResult(final Graphics graphics)
	{
		final int left = StateBits.left;
		final int width = StateBits.right - left;
		final int panelWidth = leftPanel[2];
		final int panelHeight = leftPanel[3];
		final int areaHeight = StateBits.bottom - StateBits.top;
		int x;
		// At level 10, the copies start at halfWidth minus one panel width. Otherwise the panel is
		// centred.
		if (level == 10)
			x = GameScreen.halfWidth - panelWidth;
		else
			x = width - panelWidth >> 1;
		int y = StateBits.bottom + StateBits.top - panelHeight >> 1;
		int ox = 0;
		int oy = 0;
		// Offsets shrink to 0 as the gauge falls from 2200 to 1400, vary by angle in 1200..1400
		// and 800..1000, are 0 in between, and grow again below 800. The two copies use opposite
		// signs.
		int angle = (2200 - gauge) * 3216 >> 10;
		if (gauge <= 2200 && gauge >= 1400)
		{
			ox = (TrigTable.sin(TrigTable.toDegrees(angle)) * ((gauge - 1400) * width / 1000)) >> 10;
			oy = (TrigTable.cos(TrigTable.toDegrees(angle)) * ((gauge - 1400) * areaHeight / 1000)) >> 10;
		}
		if (gauge <= 1400 && gauge > 1200)
		{
			ox = TrigTable.cos(TrigTable.toDegrees(angle <<= 3)) >> 8;
			oy = TrigTable.sin(TrigTable.toDegrees(angle)) >> 8;
		}
		if (gauge <= 1000 && gauge > 800)
		{
			ox = TrigTable.cos(TrigTable.toDegrees(angle <<= 3)) >> 8;
			oy = TrigTable.sin(TrigTable.toDegrees(angle)) >> 8;
		}
		if (gauge <= 800 && gauge >= 0)
		{
			ox = (TrigTable.sin(TrigTable.toDegrees(angle)) * ((800 - gauge) * width / 1000)) >> 10;
			oy = (TrigTable.cos(TrigTable.toDegrees(angle)) * ((800 - gauge) * areaHeight / 1000)) >> 10;
		}
		DigitDisplay.drawNumber(leftPanel, graphics, panelImages[0], x - ox, y + oy, level);
		DigitDisplay.drawNumber(rightPanel, graphics, panelImages[1], x + ox, y - oy, level);
	}

	public static final void tryAddItem(final int dt, final int input)
	{
		final int keys = 1024 | 16;
		// The keys checked are bits 1024 and 16. A press outside 800..1500 still sets the latch
		// and uses up that cycle's release.
		if ((input & keys) != 0)
		{
			if (!inputLatched && gauge >= 800 && gauge <= 1500)
			{
				// The decrement comes first, so the highest unreleased slot is freed. For example,
				// with 3 left, slot 2 is released.
				itemsAvailable--;
				items[itemsAvailable][2] |= 1;
				initParticles();
				resultPending = false;
			}
			inputLatched = true;
		}
	}

	public static final void handleInput(final int dt, final int input)
	{
		final int keys = 1024 | 16;
		// Presses count only while bit 16 of GameWorld.inputFlags is clear. warned is set even
		// outside the window.
		if ((GameWorld.inputFlags & 16) == 0 && (input & keys) != 0)
		{
			if (!warned && gauge >= 800 && gauge <= 1400)
			{
				PhysicsStep.heal(Fighter.player, (byte) 2);
				HudPainter.markSideDirty(true);
			}
			warned = true;
		}
		// Once per cycle in 1000..1200, an item is released with a chance of rates[lv][1]*10 in
		// 1000, with lv capped at 5. For example, a rate of 30 gives 300 in 1000.
		if (gauge >= 1000 && gauge <= 1200 && !inputLatched)
		{
			final LevelData data = GameWorld.player.levelData;
			int lv = GameWorld.player.knockdowns - 1;
			if (lv > 5)
				lv = 5;
			if (Random.nextInt(1000) < data.rates[lv][1] * 10)
			{
				itemsAvailable--;
				items[itemsAvailable][2] |= 1;
			}
			inputLatched = true;
		}
	}

	public static final void loadImages()
	{
		byte[] origin = null;
		try
		{
			origin = (byte[]) ImageLoader.readResource(1, 329);
		}
		catch (final Throwable e)
		{
		}
		final int length = origin.length;
		final byte[] data = new byte[length];
		// two variants of the same PNG: pixel data is cleared in place and the checksums rewritten
		for (int i = 0; i < 2; i++)
		{
			System.arraycopy(origin, 0, data, 0, length);
			int width = 0;
			int height = 0;
			int depth = 0;
			// Chunks start after the 8-byte PNG signature. Each chunk is a length, a type, the
			// data and a CRC, so after the 8 header bytes the position skips len + 4.
			int position = 8;
			boolean running = true;
			while (running)
			{
				final int len = readInt(data, position);
				position += 4;
				final int kind = readInt(data, position);
				position += 4;
				switch (kind)
				{
					case 1229472850: // IHDR
						width = readInt(data, position);
						position += 4;
						height = readInt(data, position);
						position += 4;
						depth = data[position];
						// Rewinds the 8 bytes just read so that the common skip below lands on the
						// next chunk.
						position -= 8;
						break;
					case 1229209940: // IDAT
						// Holds the byte length of one row: width 10 at depth 4 gives 40 bits, or
						// 5 bytes. Each row also has a filter byte in front.
						final int bpp = width * depth + 7 >> 3;
						final int dp = position - 4;
						// The IDAT data is treated as zlib stored data. Seven bytes past the data
						// start skip the 2-byte zlib header and the 5-byte stored-block header,
						// landing on the first filter byte.
						final int idx = dp + 11;
						final int totalLength = (bpp + 1) * height;
						int writeOffset = idx + 1;
						for (int y = 0; y < height; y++)
						{
							if (depth == 8)
							{
								// One byte a pixel: pixels i, i+2, i+4 and so on of the row are
								// cleared, then the row's bpp bytes and the next filter byte skipped.
								for (int x = i; x < width; x += 2)
									data[writeOffset + x] = 0;
								writeOffset += bpp + 1;
							}
							else
							{
								// Depths below 8 clear every other pixel starting at pixel i,
								// masking from the high end of each byte. For example, at depth 4
								// with i 1, the first bits cleared are the low nibble of byte 0.
								final int mask = (1 << depth) - 1;
								final int maxX = width * depth;
								final int colorKeyIdx = i * depth;
								int dataIdx = colorKeyIdx;
								while (dataIdx < maxX)
								{
									data[writeOffset + (dataIdx >> 3)] &= ~((0xff & mask) << 8 - depth - (dataIdx & 0x7));
									dataIdx += depth << 1;
								}
								writeOffset += bpp + 1;
							}
						}
						position = idx + totalLength;
						// The Adler-32 covers the uncompressed rows from idx. The CRC-32 covers
						// the chunk type and data, which is len + 4 bytes from dp.
						writeInt(data, position, Checksums.adler32(data, idx, totalLength));
						position += 4;
						writeInt(data, position, Checksums.crc32(data, dp, len + 4));
						position += 4;
						// Parsing stops after the first IDAT chunk.
						running = false;
						break;
				}
				position += len + 4;
			}
			panelImages[i] = Image.createImage(data, 0, length);
		}
	}

	private static int readInt(final byte[] data, int pos)
	{
		// Reads four bytes as a big-endian int, the order PNG uses.
		return (data[pos++] & 255) << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos] & 255;
	}

	private static void writeInt(final byte[] dst, int pos, final int value)
	{
		dst[pos++] = (byte) (value >> 24);
		dst[pos++] = (byte) (value >> 16);
		dst[pos++] = (byte) (value >> 8);
		dst[pos] = (byte) value;
	}

	public static final void initParticles()
	{
		particleCount = levelLimits[level] * 8;
		for (int i = particles.length - 8; i > -1; i -= 8)
			if (i < particleCount)
			{
				// Each burst starts at the centre of the area with a random slot 2 in -512..512
				// and a random slot 3 that is always negative.
				particles[i + 1] = particles[i + 0] = 512;
				particles[i + 2] = Random.randomRange(-512, 512);
				particles[i + 3] = Random.randomRange(-1536, -256);
				particles[i + 5] = 4096;
				particles[i + 6] = particles[i + 7] = particles[i + 4] = 0;
			}
			else
				particles[i + 6] = 268435455;
	}
}
