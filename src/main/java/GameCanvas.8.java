/*
 * Runs a game HUD of two panels and a circular "wave" view, all held in static fields and drawn
 * onto a lcdui Canvas. The upper panel holds two names, two health bars and a timer; the lower
 * panel holds a row of three icons, a progress bar and a status line. updateGame copies values
 * from enemySprite, itemSprite, pendingLevel and playTime into cached fields and sets a bit in
 * frontChangedFlag for each part that changed. paintHud then redraws only those parts and clears
 * the bits. setSprites and loadStrings must run before updateGame, paintHud or getString, because
 * those read the sprites and the string table without checks. updateWave moves scrollPos, angle
 * and the cell states, and paintWave and drawWaveLanes draw them.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	private GameMidlet engine;

	public static int screenWidth;
	public static int screenHeight;

	// for centering stuff in x-axis.
	public static int centerX;

	public static int difficulty = 2;

	/**
	 * Sized from difficulty when the class is initialised, so it holds 2 entries, and a later
	 * change to difficulty does not resize it.
	 */
	public static int[] TIME_CHUNK = new int[difficulty];
	public static int score = 0;

	public static int lives = 0;

	public static int lineHeight;

	public int speed = 20;

	public int anchorX;

	public static int maxLives = 3;

	private boolean paused;

	public static final String[] levelList;

	public static int stageNumber;
	public static int stageCount;

	public static GameMidlet midlet;

	public static int layoutX;
	public static int layoutY;
	public static int layoutMode;

	// visible area of the wave view.
	public static int viewLeft;
	public static int viewRight;
	public static int viewTop;
	public static int viewBottom;

	public static boolean flip;

	public static int playTime;

	public static byte gamemode2;

	public static short pendingLevel;

	public static byte activeLayer;
	public static byte overlayLayer;
	public static final byte UPPER_HUD_LAYER;
	public static final byte LOWER_HUD_LAYER;

	public static Character enemySprite;
	public static Character itemSprite;

	public static short liveHP;
	public static short themeHP;

	public static int displayedTime;

	public static short[] barSprites;

	// bits of HUD parts that need to be repainted.
	public static short frontChangedFlag;

	public static int timer;

	public static boolean timerVisible;

	public static short upperHUDHeight;
	public static short lowerHUDHeight;
	public static short lowerHUDBaseHeight;

	public static int frontImageCache;

	public static short rectBarSize;
	public static short barX;
	public static short spriteNameXEp;
	public static short levelNameXEp;
	public static short liftBarXEnd;

	public static short level;

	public static byte liftsToLose;

	public static int blinkCounter;

	public static int rectBarSizeH;
	public static int rectBarSizeV;
	public static int barColor1;
	public static int barColor2;
	public static int barColor3;
	public static int barColor4;

	public static String[] formatArgs;
	public static String tempString;
	public static String[] unlockMenuLabels;
	public static String[] unlockMenuLabelsAlt;
	public static String[] labels;
	public static int sv;
	public static int s0v1;
	public static int s1v1;
	public static byte[] flagBytes;
	public static String[] ingameLabels;
	public static byte[] ingameFlags;
	public static String[] promptLabels;
	public static String[] answerLabels;
	public static String headerText;
	public static String emptyString;
	public static String footerText;
	public static String noticeText;
	public static String[] strings;

	public static int angle;
	public static int scrollPos;
	public static int levelTimer;

	public static short[] frameOffsets;
	public static short[] enemySprite2;
	public static short[] bulletSprite;
	public static short[] rightLayer;

	public static Image[] images;

	public static int markerHeight;
	public static int markerOffset;

	public static boolean lapPending;
	public static boolean fireHeld;

	public static short cursor;
	public static short activeCount;

	public static byte direction2;

	public static boolean dirty;

	public static byte difficulty2;

	public static int[][] cellFlags;

	public static final void resetState()
	{
		// Clears the cached HUD values before the resources are loaded and layoutHud runs, because
		// layoutHud reads the bar sprite widths and the image sizes from those resources.
		itemSprite = enemySprite = null;
		liftBarXEnd = 0;
		level = 0;
		upperHUDHeight = 0;
		lowerHUDHeight = 0;
		levelNameXEp = 0;
		spriteNameXEp = 0;
		barX = 0;
		rectBarSize = 0;
		frontChangedFlag = 0;
		themeHP = 0;
		liveHP = 0;
		blinkCounter = 0;
		liftsToLose = 0;
		midlet.loadResource(50);
		loadSprite(barSprites, 56, 0, true);
		midlet.loadResource(55);
		midlet.loadResource(60);
		midlet.loadResource(65);
		getImageAt(51, 17);
		getImageAt(51, 16);
		getImageAt(62, 0);
		getImageAt(63, 0);
		getImageAt(59, 0);
		getImageAt(60, 0);
		getImageAt(61, 0);

		layoutHud();
	}

	public static final void updateGame(int newtimer)
	{
		// blinking of the lives row.
		if (liftsToLose > 0)
		{
			// The lives row is flagged twice per 500 ms blink: once when blinkCounter drops below
			// 250, where drawLives switches icon images, and again when it reaches zero.
			blinkCounter -= newtimer;
			if (blinkCounter < 250 && blinkCounter + newtimer >= 250)
			{
				frontChangedFlag |= 0x40;
			}

			if (blinkCounter <= 0)
			{
				liftsToLose--;
				frontChangedFlag |= 0x40;
				if (liftsToLose > 0)
				{
					blinkCounter = 500;
				}
				else
				{
					liftsToLose = 0;
				}
			}
		}

		// Keeps the level from before this update, so the threshold checks at the end can tell
		// which boundary was crossed.
		int temp2 = level;
		timer += newtimer;

		final short newLevel = pendingLevel;
		final short oldLiveHP = enemySprite.hp;
		final short oldThemeHP = itemSprite.hp;

		// the warning text blinks with bits 8 and 9 of the timer.
		if (level > 33 && ((timer & 0x300) != 0x300) != ((timer - newtimer & 0x300) != 0x300))
		{
			frontChangedFlag |= 0x80;
		}

		if (level != newLevel)
		{
			frontChangedFlag |= 0x40;
			// The bottom text changes kind at 33, so it is repainted only when the old and new
			// levels lie on different sides of it.
			if ((level < 33) != (newLevel < 33))
			{
				frontChangedFlag |= 0x80;
			}
			level = newLevel;
		}

		if (liveHP != oldLiveHP)
		{
			liveHP = oldLiveHP;
			frontChangedFlag |= 4;
		}

		if (themeHP != oldThemeHP)
		{
			themeHP = oldThemeHP;
			frontChangedFlag |= 8;
		}

		// Rounds milliseconds to the nearest second, e.g. 1499 gives 1 and 1500 gives 2.
		final int newTime = (playTime + 500) / 1000;
		if (newTime != displayedTime)
		{
			displayedTime = newTime;
			frontChangedFlag |= 0x10;
		}

		// crossing a threshold starts the lives row blinking.
		if (temp2 < 100 && level == 100)
		{
			liftsToLose = 3;
			blinkCounter = 500;
			return;
		}
		if (temp2 < 67 && level >= 67)
		{
			liftsToLose = 3;
			blinkCounter = 500;
			return;
		}
		if (temp2 < 33 && level >= 33)
		{
			liftsToLose = 3;
			blinkCounter = 500;
		}
	}

	public static final void setSprites(Character live, Character theme)
	{
		enemySprite = live;
		itemSprite = theme;
	}

	public static final void markLivesChanged()
	{
		frontChangedFlag |= 0x40;
	}

	public static final void changeBar(boolean lifeBar)
	{
		if (lifeBar)
		{
			frontChangedFlag |= 4;
		}
		else
		{
			frontChangedFlag |= 8;
		}
	}

	public static final void setVisible(boolean newTimerVisible)
	{
		if (timerVisible != newTimerVisible)
		{
			timerVisible = newTimerVisible;
			frontChangedFlag |= 0x10;
		}
	}

	public static final void paintHud(Graphics g)
	{
		g.setColor(0);
		g.setClip(0, 0, screenWidth, screenHeight);

		// A panel counts as on screen when its layer is the active one, or the overlay one unless
		// gamemode2 is 5; off screen, its black clear-fills are skipped.
		final boolean isUpper = UPPER_HUD_LAYER == activeLayer || (UPPER_HUD_LAYER == overlayLayer && gamemode2 != 5);
		final boolean isUnder = LOWER_HUD_LAYER == activeLayer || (LOWER_HUD_LAYER == overlayLayer && gamemode2 != 5);

		// clear whole panels only when all of their parts get repainted.
		if (isUpper && (frontChangedFlag & 0x1f) == 0x1f)
		{
			g.fillRect(0, 0, screenWidth, upperHUDHeight);
		}
		if (isUnder && (frontChangedFlag & 0xe0) == 0xe0)
		{
			g.fillRect(0, screenHeight - lowerHUDHeight, screenWidth, lowerHUDHeight);
		}

		g.setColor(0xB6D9F0);

		//sprite/level name
		if ((frontChangedFlag & 1) != 0)
		{
			g.drawString(enemySprite.name, spriteNameXEp, 1, Graphics.TOP | Graphics.LEFT);
		}

		if ((frontChangedFlag & 2) != 0)
		{
			g.drawString(itemSprite.script.title, levelNameXEp + rectBarSize, 1, Graphics.TOP | Graphics.RIGHT);
		}

		//left/right health bar.
		if ((frontChangedFlag & 4) != 0)
		{
			drawBar(g, enemySprite.maxHp, liveHP, spriteNameXEp, 15, true);
		}

		if ((frontChangedFlag & 8) != 0)
		{
			drawBar(g, itemSprite.maxHp, themeHP, levelNameXEp, 15, false);
		}

		if ((frontChangedFlag & 0x40) != 0)
		{
			drawLives(g);
		}

		g.setColor(0);

		//timer
		if ((frontChangedFlag & 0x10) != 0)
		{
			// The timer sits on a baseline 24 pixels from the top, less the glyph height in
			// barSprites[3]; the blanked area is four glyph widths, matching the w that layoutHud
			// centres.
			final int yb = 21 - barSprites[3] + 3;

			if (isUpper)
			{
				final int wa = 4 * barSprites[2];
				g.fillRect(barX, yb, wa, upperHUDHeight - yb);
			}

			if (timerVisible)
			{
				drawFrame(barSprites, g, barX, yb, displayedTime, 0, 0);
			}
		}
		//bottom status text
		if ((frontChangedFlag & 0x80) != 0)
		{
			final int height = getImageAt(51, 0).getHeight();
			// Places the text below the lives row: panel top, plus the fixed-point offset in
			// frontImageCache (10 fraction bits), plus the icon height and a 4 pixel gap.
			final int y = screenHeight - lowerHUDHeight + (frontImageCache >> 10) + height + 4;

			if (isUnder)
			{
				g.setColor(0);
				g.fillRect(0, y, screenWidth, screenHeight - y);
			}

			String str = null;

			// At level 33 and above in gamemode2 1, string 396 blinks with the same timer bits
			// that updateGame watches; at 33 and above in other modes, str stays null and only the
			// blank area is left.
			if (level >= 33 && gamemode2 == 1)
			{
				if ((timer & 0x300) != 0x300 && gamemode2 == 1)
				{
					str = getString(396);
				}
			}
			else
			{
				str = getString(395);
			}

			if (str != null)
			{
				g.setColor(0xB6D9F0);
				g.drawString(str, centerX, y, Graphics.TOP | Graphics.HCENTER);
			}
		}

		// Clears every bit at once, so parts flagged while painting wait for the next update.
		frontChangedFlag = 0;
	}

	public static final void resetLevel()
	{
		timer = 0;
		timerVisible = true;
		// Starting liveHP and themeHP at zero makes the next updateGame flag both bars whenever
		// the sprites' hp is nonzero.
		level = pendingLevel;
		frontImageCache = 0;
		liveHP = themeHP = 0;
	}

	public static final void layoutHud()
	{
		final int screenWidth = GameCanvas.screenWidth;

		// w is four timer glyph widths; e.g. on a 240 wide screen with centerX 120 and glyphs 10
		// wide, w is 40, barX is 100, rectBarSize is (200 >> 1) - 4 = 96 and levelNameXEp is 141.
		final int w = barSprites[2] << 2;

		barX = (short) (centerX - (w >> 1));

		// The shift binds looser than the minus, so this is half of (screenWidth - w), minus 4.
		rectBarSize = (short) ((screenWidth - w >> 1) - 4);

		spriteNameXEp = 2;
		levelNameXEp = (short) (6 + rectBarSize + w - 1);

		final Image fm = getImageAt(51, 0);

		// Used as the width of the progress bar drawn after the three icons in drawLives.
		liftBarXEnd = (short) (screenWidth - fm.getWidth() * 3 - 20);

		lowerHUDBaseHeight = lowerHUDHeight = (short) (lineHeight + fm.getHeight() + 4 + 2);
		upperHUDHeight = 30;
		frontImageCache = 0;
	}

	public static final void setBarColors(int fillColor, int highlightColor, int backColor, int shadeColor, int w, int h)
	{
		rectBarSizeH = w;
		rectBarSizeV = h;
		barColor1 = fillColor;
		barColor2 = highlightColor;
		barColor3 = backColor;
		barColor4 = shadeColor;
	}

	public static final void drawBar(Graphics gr, int maxHP, int hp, final int x, int y,
			final boolean isLeftImpl)
	{
		// The bar is rectBarSize wide and 6 high, so both health bars fit beside the centred
		// timer.
		setBarColors(0xFFC200, 0xFF7900, 0xCB0000, 0x820000, rectBarSize, 6);
		fillBar(gr, maxHP, hp, x, y, isLeftImpl);
	}

	// draws a bar with the colors and size set by setBarColors().
	public static final void fillBar(Graphics gr, int maxHP, int hp, int x, int y,
			boolean isLeftImpl)
	{
		// Draws outline, black inset, shade and back layers from the outside in, each smaller than
		// the last, so the fill drawn last sits on top.
		gr.setColor(0x8A0000);
		gr.fillRect(x, y + 2, 2, 4);
		gr.fillRect(x + 1, y + 6, rectBarSizeH - 3, 1);

		gr.setColor(0xFFFFFF);
		gr.fillRect(x + 1, y + 1, rectBarSizeH - 1, rectBarSizeV - 2);
		gr.fillRect(x + 2, y, rectBarSizeH - 3, rectBarSizeV);
		gr.setColor(0x0);
		gr.fillRect(x + 3, y + 1, rectBarSizeH - 5, rectBarSizeV - 2);
		gr.setColor(barColor4);
		gr.fillRect(x + 4, y + 2, rectBarSizeH - 7, rectBarSizeV - 4);

		gr.setColor(barColor3);
		gr.fillRect(x + 4, y + 3, rectBarSizeH - 8, rectBarSizeV - 5);

		// filled part; a right bar grows from its right end.
		int fillx = (x + 4);
		// Width in 10-bit fixed point: e.g. hp 50, maxHP 100 and width 96 give (51200 / 100) * 89
		// >> 10 = 44 pixels; a right bar then starts 45 pixels in, so it stays flush with its
		// right edge; maxHP 0 throws ArithmeticException.
		final int lastw = (hp << 10) / maxHP * (rectBarSizeH - 7) >> 10;
		if(!isLeftImpl) fillx += (rectBarSizeH - 7) - lastw;
		gr.setColor(barColor1);
		gr.fillRect(fillx, y + 2, lastw, rectBarSizeV - 4);
		gr.setColor(barColor2);
		gr.fillRect(fillx, y + 2, lastw, 1);
	}

	public static final void drawLives(Graphics gr)
	{
		final int top = screenHeight - lowerHUDHeight + (frontImageCache >> 10);

		Image image = null;

		// Between 250 and 500 of each blink period the icon at index 16 is shown, below 250 the
		// one at index 0; updateGame flags both switches.
		if (blinkCounter >= 250)
			image = getImageAt(51, 16);
		else
			image = getImageAt(51, 0);

		final int imageHeight = image.getHeight();
		final int se = image.getWidth();

		int y = top + 2;

		// Levels 33, 66 and 99 each turn one more icon from the index 17 image to the current
		// image; the image variable is reused, so a replaced icon stays replaced for the icons
		// after it.
		if (level < 33)
			image = getImageAt(51, 17);

		gr.drawImage(image, 4, y, Graphics.TOP | Graphics.LEFT);

		int x = 4 + (se + 4);

		if (level < 66)
			image = getImageAt(51, 17);

		gr.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		x += se + 4;

		if (level < 99)
			image = getImageAt(51, 17);

		gr.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		x += se + 4;

		y += (imageHeight >> 3);
		{
			// Green fill 0xCB00; ANDing it with 0xAFAFAF gives the darker 0x8B00 for the top
			// highlight line.
			final int c = 0xcb << 8;

			setBarColors(c, c & 0xafafaf, 0x005b00, 0x004b00, liftBarXEnd, imageHeight - (imageHeight >> 2));
		}

		{
			int per = 100;
			// The bar fills over each third of the levels, e.g. level 40 gives 120 % 100 = 20
			// percent; from level 99 it stays full.
			if (level < 99) per = level * 3 % 100;
			fillBar(gr, 100, per, x, y, true);
		}
	}

	public static final void drawSprite(Character ld, Graphics gr, int xp, int yp)
	{
		// Positions are in 10-bit fixed point; timerState is added to x as a whole-pixel offset.
		int sx = xp + (ld.xPos >> 10) + ld.timerState;
		int sy = yp + (ld.yPos >> 10);

		// flip is a static passed to the inner draw call, so it is reset at once to keep later
		// draws unmirrored.
		flip = ld.mirrored;
		drawSprite(ld.flags, gr, sx, sy);
		flip = false;
		ld.dirty = false;
	}

	public static final void loadStrings(final DataInputStream strIn) throws Exception
	{
		strings = new String[strIn.readInt()];

		// All entries are read, even skipped ones, because readUTF must consume each string to
		// reach the next.
		for (int i = 0; i < strings.length; ++i)
		{
			// the first strings are skipped.
			if (i <= 360)
			{
				strings[i] = null;
				strIn.readUTF();
				continue;
			}
			strings[i] = strIn.readUTF();
		}
		// Points these entries at their neighbours; where an index is assigned twice, as 375 and
		// 410 are, the later assignment wins.
		strings[445] = strings[447];
		strings[446] = strings[448];
		strings[387] = strings[388];
		strings[373] = strings[374];
		strings[375] = strings[376];
		strings[403] = strings[406];

		strings[405] = strings[407];
		strings[408] = strings[409];
		strings[410] = strings[411];
		strings[422] = strings[423];
		strings[426] = strings[427];
		strings[428] = strings[429];
		strings[430] = strings[431];
		strings[473] = strings[474];
		strings[478] = strings[479];
		strings[375] = strings[377];
		strings[410] = strings[412];
		final String[] oi = {"2", "5", "4", "6", "8", "*", "1", "", "5"};
		// formatArgs must already hold at least 9 entries; getFormattedString fills each %U in
		// order from these values.
		for (int i = 0; i < oi.length; ++i) formatArgs[i] = oi[i];

		// emptyString is only set near the end of this method, so until then getString returns
		// null for a null entry.
		tempString = getString(468);
		formatArgs[7] = tempString;
		strings[473] = getFormattedString(473, formatArgs);
		strings[486] = getFormattedString(486, formatArgs);
		strings[494] = getFormattedString(494, formatArgs);
		tempString = null;
		formatArgs[0] = null;

		final String labels2[] = new String[]
		{
			getString(378)
			, getString(379)
			, getString(381)
			, getString(383)
			, getString(384)
			, getString(385)
			, " " //blank
			, getString(489)
		};

		{
			int j = 0;

			s0v1 = 1;
			s1v1 = 2;
			sv = 6;

			labels = new String[labels2.length];

			// an extra label is put at index sv, replacing the blank one.
			for (int i = 0; i < labels.length; ++i)
			{
				boolean instricted = true;
				if (GameMidlet.extraMode != 0 && i == sv)
				{
					labels[i] = getString(546);
					instricted = false;
					++j;
				}
				if (instricted)
				{
					 labels[i] = labels2[j++];
				}
			}
		}

		final byte allEnemies[] = new byte[] {0, 2, 2, 0, 0, 0, 2, 0};

		flagBytes = new byte[allEnemies.length];

		{
			int j = 0;
			// Keeps flagBytes aligned with labels: the same slot sv is replaced by 0 and the
			// source entry is skipped.
			for (int i = 0; i < flagBytes.length; ++i)
			{
				boolean instricted = true;
				if (i == sv)
				{
					if (GameMidlet.extraMode != 0)
					{
						flagBytes[i] = 0;
						instricted = false;
						++j;
					}
				}
				if (instricted)
				{
					flagBytes[i] = allEnemies[j++];
				}
			}
		}

		unlockMenuLabels = new String[] {getString(511), "unlock", "reset"};
		unlockMenuLabelsAlt = new String[] {getString(510), "unlock", "reset"};
		ingameLabels = new String[] {getString(505), getString(504), getString(384), getString(383), getString(491)};
		ingameFlags = new byte[] {0, 0, 0, 0, 0};
		promptLabels = new String[] {getString(499), getString(516)};
		answerLabels = new String[] {getString(387), getString(386)};
		headerText = getString(367);
		final String[] extraLabels = {getString(494), getString(495)};
		emptyString = "";
		footerText = getString(472);
		// Only strings that contain a %U change; the first %U takes formatArgs[0], which is the
		// display value.
		formatArgs[0] = "" + GameMidlet.displayValue;
		strings[478] = getFormattedString(478, formatArgs);
		formatArgs[0] = formatArgs[1] = formatArgs[2] = null;
		noticeText = getString(520);
	}

	public final static String getString(final int i)
	{
		// Returns emptyString for entries that were skipped when loaded or never set.
		return (strings[i] == null)? emptyString: strings[i];
	}

	public final static String getFormattedString(final int stringId, String[] values)
	{
		String x = getString(stringId);
		for (int i = 0; i < values.length; ++i)
		{
			// Each value replaces the next remaining %U; with fewer %U marks than values, the
			// extra values are ignored.
			x = replaceFirst(x, "%U", values[i]);
		}
		return x;
	}

	public final static String getFormattedStringArg(final int sid, final String arg)
	{
		String args[] = new String[1];
		args[0] = arg;
		return getFormattedString(sid, args);
	}

	public final static String replaceFirst(final String input, final String oldSubString, final String newSubString)
	{
		String result = input;
		// A plain substring search, not a regular expression; only the first match is replaced.
		int patternIndexBegin = input.indexOf(oldSubString);
		if (patternIndexBegin != -1)
		{
			result = input.substring(0, patternIndexBegin) + newSubString + input.substring(patternIndexBegin + oldSubString.length());
		}
		return result;
	}

	public final static byte[] newSpriteBuffer(int spriteCount, int hieracyCount)
	{
		final int unit = 29;
		final int metadata = 3;
		// Three header bytes, one byte per sprite, then a 29-byte record per hierarchy entry; e.g.
		// 4 sprites and 2 entries give 3 + 4 + 58 = 65 bytes.
		int size = metadata + spriteCount + hieracyCount * unit;
		return new byte[size];
	}

	public final static int getHeaderSize(byte[] raw)
	{
		return 3;
	}

	public final static int getSpriteValue(byte[] raw, int spriteId)
	{
		return raw[3 + spriteId];
	}

	public final static int getSpriteOffset(byte[] raw, int spriteId)
	{
		final int unit = 29;
		final int metadata = 3;
		// raw[1] is read as a signed byte, and it must hold the number of per-sprite bytes to land
		// on the first record.
		return raw[1] + metadata + spriteId * unit;
	}

	public final static int getSpriteField(byte[] raw, int spriteId, int spriteField)
	{
		return raw[getSpriteOffset(raw, spriteId) + spriteField];
	}

	public final static void resetWave(int difficulty)
	{
		levelTimer = 0;
		scrollPos = 0;
		angle = 0;
		activeCount = 0;
		cursor = 0;
		direction2 = 0;
		fireHeld  = false;
		initAnimation(enemySprite2, 54, 0, 2, 150);
		initAnimation(frameOffsets, 53, 0, 2, 100);
		loadSpriteImages();
		setFrameImage(bulletSprite, images[0], true);
		setFrameImage(rightLayer, images[1], true);
		getImageAt(64, 0);
		dirty = false;
		// Clears the cell arrays in place, so any other reference to them sees the reset.
		for (int i = cellFlags.length - 1; i > -1; --i)
		{
			int[] seg = cellFlags[i];
			for (int j = seg.length - 1; j > -1; --j)
			{
				seg[j] = 0;
			}
		}
	}

	public final static void updateWave(int realDelta, final int moveDelta)
	{
		int newDelta = realDelta;

		// Input is handled only while there are cells; direction2 picks the action or the
		// direction handler.
		if (cursor > 0)
		{
			if (direction2 == 0)
			{
				handleActionKey(realDelta, moveDelta);
			}
			else if (direction2 == 1)
			{
				handleDirectionKey(realDelta, moveDelta);
			}
		}

		advanceAnimation(enemySprite2, realDelta);

		// inside the marker window the scroll speeds up with difficulty2.
		if (direction2 == 0 && scrollPos >= 800 && scrollPos <= 1400)
		{
			switch (difficulty2)
			{
				case 1:
					newDelta = (newDelta * 1536) >> 10;
					break;
				case 2:
					newDelta = (newDelta * 3584) >> 10;
					break;
				default:
					break;
			}
			if (difficulty2 == 2)
			{
				realDelta = (realDelta * 1536) >> 10;
			}
		}
		//applies the result.
		final int tempo = scrollPos;
		scrollPos -= newDelta;

		// the scroll stops at the window borders instead of skipping them.
		if (tempo > 800 && scrollPos < 800) scrollPos = 800;
		if (tempo > 1400 && scrollPos < 1400) scrollPos =  1400;

		angle += realDelta;

		// A lap resets the scroll and sets dirty, which makes paintWave draw the parallax layer.
		if (scrollPos <= 0) //made a lap.
		{
			++levelTimer;
			scrollPos = 2200;
			fireHeld = false;
			lapPending = false;
			dirty = true;
		}

		//updates all cell states.
		for (int i = 0; i < activeCount; ++i)
		{
			int[] cell = cellFlags[i];
			// cell[0] holds the position on the circle, cell[1] the ms since it was shot, and
			// cell[2] the flags: 1 when shot, 2 when removed.
			final int flags = cell[2];
			final boolean deadly = ((flags & 2) != 0);
			if (deadly == false)
			{
				final boolean shooted = (flags & 1) != 0;
				if (shooted)
				{
					cell[1] += realDelta;
					final int time = cell[1];
					// A shot cell is kept for 2000 ms of realDelta, then marked 2 and no longer
					// updated or drawn.
					if (time > 2000)
					{
						cell[2] |= 2;
					}
				}
				else if (cursor > 0)
				{
					// cells are spread evenly around the circle.
					cell[0] = (angle << 1) % 6432 + i * (6432 / cursor);
				}
			}
		}

		if (cursor < 0)
		{
			cursor = 0;
		}
	}

	public final static void paintWave(Graphics gr)
	{
		// angle stays 0 until the first updateWave, so nothing is drawn before then.
		if (angle == 0)
		{
			return;
		}

		final int x = viewLeft, y = viewTop;
		final int w = viewRight - x;
		final int h = viewBottom - y;

		// The band is drawn only while there are cells and for the first 11 laps.
		if (cursor > 0 && levelTimer <= 10)
		{
			//bars.
			final int topy = y + ((h - markerHeight) >> 1);

			gr.setColor(0xFFAA00);
			// The clip keeps the fills, which start at x 0, inside the view and band.
			gr.setClip(x, topy, w, markerHeight);
			gr.fillRect(0, topy, w, 1);
			gr.fillRect(0, topy + (markerHeight - 1), w, 1);
			gr.setColor(0x0676C2);
			gr.fillRect(0, topy + 1, w, markerHeight - 2);

			// Drawing the back cells, then the parallax layer, then the front cells puts the layer
			// between them.
			drawWaveLanes(gr, true);
			if (dirty) paintParallax(gr);
			drawWaveLanes(gr, false);

			if (direction2 == 0)
			{
				final int lx = x + ((w - frameOffsets[4]) >> 1);
				final int ay = y + markerOffset + ((h - markerHeight) >> 1) + bulletSprite[3];
				if (difficulty2 < 2)
				{
					// blinks while the scroll is inside the marker window.
					int move = 0;
					// Within the 800–1400 window the marker alternates every 75 scroll units.
					if (scrollPos >= 800 && scrollPos <= 1400 && scrollPos % 150 < 75)
					{
						move = 1;
					}
					drawFrame(frameOffsets, gr, move, lx, ay);
				}
			}
		}
	}

	// draws the cells behind (front == true) or in front of the centre line.
	public final static void drawWaveLanes(Graphics gr, boolean front)
	{
		final int x = viewLeft, y = viewTop;
		final int w = viewRight - x;
		final int h = viewBottom - y;

		final int lx = x + ((w - enemySprite2[4]) >> 1);

		final int aty = y + markerOffset + ((h - markerHeight + bulletSprite[3]) >> 1);

		final int halfHeight = enemySprite2[3] >> 1;

		final int baseX = lx;
		final int baseY = aty - halfHeight;

		for (int i = 0; i < activeCount; ++i)
		{
			int[] cell = cellFlags[i];
			final int flags = cell[2];
			final boolean deadly = ((flags & 2) != 0);

			if (deadly)
			{
				continue;
			}

			int rr = (cell[0]);
			int tri = toDegrees(rr);
			int dpx, dpy;

			// Cosine sets the horizontal offset from the centre and sine the vertical one, scaled
			// by the bullet sprite size; dpy is negated so that a positive sine is drawn upward.
			dpx = (cosine(tri)*bulletSprite[2]<<1)>>10;
			dpy = -((sine(tri)*(bulletSprite[3]-(halfHeight<<1)))>>11);

			if ((flags & 1) != 0)
			{
				// A shot cell drifts left by a quarter of its shot time, e.g. 500 pixels after
				// 2000 ms.
				dpx -= cell[1]>>2;
			}

			final int nx = baseX + dpx;
			final int ny = baseY + dpy;
			if (dpy < 0 && front || dpy >= 0 && !front)
			{
				drawAnimation(enemySprite2, gr, nx, ny);
			}
		}
	}
}
