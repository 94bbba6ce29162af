/*
 * Draws an in-game overlay of two health bars, a timer, a counter and a segmented power track with
 * an animated icon and homing sparks, redrawing only parts flagged dirty. reset prepares digit and
 * sprite data, loads gauge images and calls layout; bindPlayers must supply both fighters before
 * update or paint. Each frame update advances particles and animations, compares game values with
 * cached ones and sets bits in dirtyFlags. paint draws only flagged parts and then clears
 * dirtyFlags, so unflagged parts keep their previous pixels.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudPainter {

	/**
	 * Mode values for the two strips in paint: shown always draws its background, auto only while
	 * GameWorld.state is not 5, and a mode matching neither disables it; drawTop also gates the
	 * timer erase and drawBottom the counter erase.
	 */
	public static byte barShown = 0;
	public static byte barAuto = 1;
	public static byte barOff = 2;
	public static final byte topBarMode = barAuto;
	public static final byte bottomBarMode = barOff;
	
	public static int counterWidth = 0;
	public static PhysicsStep leftPlayer;
	public static PhysicsStep rightPlayer;
	public static short lastLeft;
	public static short lastRight;
	public static short counterX;
	public static short counterY;
	public static int trackIndex;
	public static int displayedSeconds;
	public static short[] timerDigits = new short[5];
	public static short[] counterDigits = new short[5];
	/**
	 * Twelve particles of P_STRIDE ints each; positions and targets are in 1/1024 of the screen
	 * size, so 512 is the centre.
	 */
	public static final int[] particles = new int[12 * 10];
	/**
	 * update clears this and sets it again for each particle it steps, so it stays true only while
	 * a particle lives.
	 */
	public static boolean particlesActive = false;
	public static short[] sparkSprite;
	public static short dirtyFlags;
	
	/**
	 * Sum of the deltas given to update since start; bits 8 and 9 drive the label blink.
	 */
	public static int tick;
	public static boolean counterVisible;
	public static short topBarHeight;
	
	public static short bottomBarHeight;
	private static final byte PHASE_TRANSFORM = 1;
	private static final byte PHASE_HOLLOW = 2;
	private static final byte PHASE_FADE = 3;
	private static final short MAX_POWER = 100;
	private static final short POWER_HIDE = 33;
	public static short bottomStripHeight;
	/**
	 * Vertical scroll in 1/1024 pixels; every use shifts it right by 10.
	 */
	public static int scrollOffset;
	public static short gaugeWidth;
	public static short leftEdgeX;
	public static short leftBarX;
	public static short rightBarX;

	/**
	 * Set by layout: baseY is the bottom of the track icon, pivotY its top, and barStep a third of
	 * its height, the most the cap sprite rises.
	 */
	public static short baseY;
	public static short trackLength;
	public static short pivotY;
	public static short barStep;
	/**
	 * Track offsets where the start segment ends and where the middle one ends, measured like the
	 * power fill.
	 */
	public static short thresholdA;
	public static short thresholdB;
	public static short displayedPower;
	/**
	 * Remaining plays of the bodyBlocks animation; 0 shows the static icon pair instead.
	 */
	public static byte phase;
	public static short[] bodyBlocks = new short[9];
	public static short[] capBlocks = new short[9];
	private static final int SPARK_FRAMES = 8;
	public static int barWidth;
	public static int barThickness;
	public static int fillColor;
	public static int highlightColor;
	public static int shadowColor;
	public static int frameColor;
	/**
	 * Left x of the start, middle and end segments, recomputed by each drawTrack call.
	 */
	public static short[] segmentX = new short[3];
	private static final int PARTICLE_LIFETIME = 100;
	private static final int PARTICLE_STOP_AGE = 300;
	private static final int TRACK_OFFSET = 512;
	private static final int SMOKE_OFFSET = 256;
	private static final int P_X = 0;
	private static final int P_Y = 1;
	private static final int P_VX = 2;
	private static final int P_VY = 3;
	private static final int P_TYPE = 4;
	private static final int P_STOPPED = 5;
	
	private static final int P_STRIDE = 10;
	private static final byte STATE_LIFE = 6;	// particle age, negative when dead
	private static final byte STATE_TYPE = 7; // set to 4 once the particle heads for its target
	private static final byte STATE_X_OFFSET = 8;	// target x of the particle
	private static final byte STATE_Y_OFFSET = 9 ;	// target y of the particle

	// dirty flags
	private static final int FLAG_DIRTY_LEFT_GAUGE_LABEL = 0x1;
	private static final int FLAG_DIRTY_RIGHT_GAUGE_LABEL = 0x2;
	private static final int FLAG_DIRTY_LEFT_BAR = 0x4;
	private static final int FLAG_DIRTY_RIGHT_BAR = 0x8;
	private static final int FLAG_DIRTY_TIMER = 0x10;
	private static final int FLAG_DIRTY_SIDE_PATCH = 0x40;
	private static final int FLAG_DIRTY_TRACK_LABEL = 0x80;

	/**
	 * layout reads timerDigits[2], counterDigits[2] and [3] and capBlocks[3], so it runs after the
	 * calls that set those arrays up.
	 */
	public static final void reset() {
		leftPlayer = rightPlayer = null;
		
		trackLength = thresholdB = thresholdA = displayedPower = topBarHeight = bottomBarHeight = counterY = counterX = rightBarX = leftBarX = leftEdgeX = gaugeWidth = dirtyFlags = lastRight = lastLeft = phase = 0;	
		trackIndex = 0;

		// Both digit arrays have 5 entries, so one countdown loop clears both; the same holds for
		// the 9-entry sprite arrays below.
		for(int i = timerDigits.length; --i >= 0; timerDigits[i] = counterDigits[i] = 0){continue;}

		for(int i = bodyBlocks.length; --i >=0; bodyBlocks[i] = capBlocks[i] = 0){continue;}
		
		DigitDisplay.setFrame(counterDigits, 319, 0, false);
		
		GameState.midlet.waitAndRepaint(50);
		
		DigitDisplay.setFrame(timerDigits, 320, 0, true);

		GameState.midlet.waitAndRepaint(55);
		
		SpriteDrawer2.init(capBlocks, 321, 0, 3,100);
		SpriteDrawer2.init(bodyBlocks, 322, 0, 4,50);
		
		GameState.midlet.waitAndRepaint(60);

		sparkSprite = new short[9];
		SpriteDrawer2.init(sparkSprite, 328, 0, 8,100);
		
		GameState.midlet.waitAndRepaint(65);
		
		// load all gauge images
		ImageLoader.getImage(326, 0);
		ImageLoader.getImage(327, 0);
		ImageLoader.getImage(323, 0);
		ImageLoader.getImage(324, 0);
		ImageLoader.getImage(325, 0);
	    ImageLoader.getImage(328,0);
		
		layout();
		
		
	}

	// Updating /////////////

	public static final void update(int delta) {
		// leftPlayer and rightPlayer are read below without a null check, so bindPlayers must have
		// been called first.
		SpriteDrawer2.update(capBlocks, delta);
		// Slots are walked from last to first; a particle aged PARTICLE_STOP_AGE or more switches
		// to homing (type 4), and a homing particle sitting exactly on its target dies with life
		// -1 instead of being stepped.
		if (particlesActive) {
			particlesActive = false;
			
			int i = particles.length - P_STRIDE;
			int life;
			
			while (i > -1) {
				if ((life = particles[i + STATE_LIFE]) < 0)
					{i-=P_STRIDE;continue;} // don't have to process dead particles
				
				if (particles[i + STATE_TYPE] == 4) {
					final int x = particles[i + P_X];
					final int y = particles[i + P_Y];
					final int offsetX = particles[i + STATE_X_OFFSET];
					final int offsetY = particles[i + STATE_Y_OFFSET];
					if (x == offsetX && y == offsetY) {
						particles[i + STATE_LIFE] = -1;
						i-=P_STRIDE;continue;
					}
				}
				else if(life >= PARTICLE_STOP_AGE)
				{
					particles[i+STATE_TYPE]=4;
				}
				
				// not dead yet, continue doing physics
				MotionSolver.step(particles, i, delta);
				
				
				particlesActive = true;

				i-=P_STRIDE;
			}
			
			// Set even when the pass found every particle dead, so the frame after the last one
			// dies still redraws the track.
			dirtyFlags |= FLAG_DIRTY_SIDE_PATCH;
		}

		// Whenever bodyBlocks[8] is nonzero after an update one play is used up and the sprite
		// restarts; otherwise a change in bodyBlocks[6] alone still needs a redraw.
		if (phase > 0) {
			final short lastX = bodyBlocks[6];


			SpriteDrawer2.update(bodyBlocks, delta);

			final short currentX = (bodyBlocks[6]);

			if(bodyBlocks[8]!=0)
			{
				phase--;

				SpriteDrawer2.reset(bodyBlocks);
				if (phase < 0) {
					phase = 0;
				}
				dirtyFlags |= FLAG_DIRTY_SIDE_PATCH;
			}
			else if( lastX != currentX)
			{
				dirtyFlags |= FLAG_DIRTY_SIDE_PATCH;
			}

		}

		// This uses the old displayedPower, which is replaced below, so the checks at the end compare
		// the old fill with the new one. Example: displayedPower 50 and trackLength 200 give (50 <<
		// 10) / 100 = 512 and 512 * 200 >> 10 = 100.
		final int oldGaugePos = ((displayedPower << 10) / MAX_POWER);
		final int oldOffset = (oldGaugePos * trackLength) >> 10;
		
		tick += delta;

		final short power = Fighter.power;

		// Counter value is stepIndex when GameWorld.mode is 1 and score otherwise; the local
		// shadows the field, hence the HudPainter prefix below.
		final int trackIndex = ((GameWorld.mode == 1) ? GameWorld.stepIndex : GameWorld.score);

		short leftGaugeIndex, rightGaugeIndex; 
		leftGaugeIndex = leftPlayer.hp;
		rightGaugeIndex = rightPlayer.hp;

		if (HudPainter.trackIndex != trackIndex) {
			HudPainter.trackIndex = trackIndex;
			dirtyFlags |= FLAG_DIRTY_TRACK_LABEL;
		}
		
		// the label blinks from the threshold on, where paint shows the string
		if (displayedPower >= POWER_HIDE && ((tick & 768)  == 768)!= ((tick - delta & 768)  == 768)) {
			dirtyFlags |= FLAG_DIRTY_TRACK_LABEL;
		}
		
		if (displayedPower != power) {
			dirtyFlags |= FLAG_DIRTY_SIDE_PATCH;
			// Crossing POWER_HIDE swaps the label between the number and the string, so the
			// label must be redrawn.
			if ((displayedPower < POWER_HIDE) != (power < POWER_HIDE)) {
				dirtyFlags |= FLAG_DIRTY_TRACK_LABEL;
			}
			
			displayedPower = power;
		}
		
		if (lastLeft != leftGaugeIndex) {
			lastLeft = leftGaugeIndex;
			dirtyFlags |= FLAG_DIRTY_LEFT_BAR;
		}

		if (lastRight != rightGaugeIndex) {
			lastRight =  rightGaugeIndex;
			dirtyFlags |= FLAG_DIRTY_RIGHT_BAR;
		}

		// Rounds to the nearest second: 1499 gives 1, 1500 gives 2.
		final int seconds = (GameWorld.timeRemaining + 500) / 1000;
		
		if (displayedSeconds != seconds) {
			displayedSeconds = seconds;
			dirtyFlags |= FLAG_DIRTY_TIMER;
		}
		
		
		final int newOffset;
		final int newGaugePos;
		newGaugePos = ((displayedPower << 10) / MAX_POWER);
		newOffset = (newGaugePos * trackLength) >> 10;

		// Checks run in order and each setting returns, so a jump across both thresholds in one
		// frame only starts PHASE_HOLLOW; PHASE_TRANSFORM is set again on every frame the fill
		// stays at or past trackLength.
		if (oldOffset < thresholdA) {
			if (newOffset >= thresholdA) {
				phase = PHASE_HOLLOW;
				
				return;
			}
		}

		if (oldOffset < thresholdB) {
			if (newOffset >= thresholdB) {
				phase = PHASE_FADE;
				
				return;
			}
		}

		if (newOffset >= trackLength) {
			phase = PHASE_TRANSFORM;
		}
		
	}

	// setting /////////////
	public static final void bindPlayers(final PhysicsStep leftPlayer , final PhysicsStep rightPlayer)
	{
		HudPainter.leftPlayer = leftPlayer;
		HudPainter.rightPlayer = rightPlayer;
	}
	
	public static final void markDirty() {
		dirtyFlags |= FLAG_DIRTY_SIDE_PATCH;
	}
	
	public static final void markSideDirty(boolean isLeft) {
		if (isLeft) {
			dirtyFlags |= FLAG_DIRTY_LEFT_BAR;
			return;
		}

		dirtyFlags |= FLAG_DIRTY_RIGHT_BAR;
	}
	
	/**
	 * Starts all twelve particles at the screen centre with random velocities, horizontal between
	 * -768 and 768 and vertical between -768 and 256, biased upward, and gives each the centre of
	 * the track icon as target. Pixels become 1/1024 units, e.g. x 20 on a 240 wide screen gives
	 * 85. Needs layout first for baseY.
	 */
	public static final void initParticles() {
		Image smoke = ImageLoader.getImage(326, 0);

		final short spawnX = (segmentX[0] = (short) (5 + (smoke.getWidth() >> 1)));
		final int spawnY = (baseY+ (scrollOffset >> 10)) - (smoke.getHeight() >> 1);

		final int endX = (spawnX << 10) / GameScreen.screenWidth;
		final int endY = (spawnY << 10) / GameScreen.screenHeight;

		int i = particles.length - P_STRIDE;
		
		while (i > -1) {

			particles[i + P_Y] = 512;
			particles[i + P_X] = 512;

			particles[i + P_VX] = Random.randomRange(-3*TRACK_OFFSET/2,3*TRACK_OFFSET/2); 
			particles[i + P_VY] = Random.randomRange(-3*TRACK_OFFSET/2,  SMOKE_OFFSET); 

			particles[i + P_STOPPED] = particles[i + P_TYPE] = particles[i + STATE_LIFE] = particles[i + STATE_TYPE] = 0;

			particles[i + STATE_X_OFFSET] = endX;
			particles[i + STATE_Y_OFFSET] = endY;

			particlesActive = true;

			i-=P_STRIDE;
		}
	}
	
	
	public static final void setCounterVisible(final boolean b) {
		if (counterVisible != b) {
			counterVisible = b;
			dirtyFlags |= FLAG_DIRTY_TIMER;
		}
	}

	
	// Drawing /////////////

	public static final void paint(Graphics g) {
		
		// Text below is drawn with the normal font atlas.
		GameScreen.textRenderer.atlas = GameScreen.normalFontImage;

		g.setColor(0);

		// Resets the clip to the whole screen so one left by earlier drawing cannot cut the HUD.
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

		boolean drawTop = topBarMode == barShown || (topBarMode == barAuto && GameWorld.state != 5);
		boolean drawBottom = bottomBarMode == barShown || (bottomBarMode == barAuto && GameWorld.state != 5);
		final int hideState = 0x1f;
		// The top strip is blacked out only when all five flags 0x01 to 0x10 are set together;
		// otherwise just the flagged parts are repainted over the old pixels.
		if (drawTop && (dirtyFlags & hideState) == hideState) {
			g.fillRect(0, 0, GameScreen.screenWidth, topBarHeight);
		}

		if (drawBottom && ((dirtyFlags & 0xe0) == 0xe0)) {

			g.fillRect(0, GameScreen.screenHeight - bottomBarHeight, GameScreen.screenWidth, bottomBarHeight);
		}

		g.setColor(11983344); 

		if ((dirtyFlags & FLAG_DIRTY_LEFT_GAUGE_LABEL) != 0) {
			// The right label is anchored at its right end, the far edge of the right bar,
			// rightBarX + gaugeWidth.
			GameScreen.textRenderer.drawString(g, leftPlayer.label, leftBarX, 3, Graphics.TOP | Graphics.LEFT);
		}

		if ((dirtyFlags & FLAG_DIRTY_RIGHT_GAUGE_LABEL) != 0) {
			GameScreen.textRenderer.drawString(g, rightPlayer.levelData.label, rightBarX + gaugeWidth, 3, Graphics.TOP | Graphics.RIGHT);
		}

		if ((dirtyFlags & FLAG_DIRTY_LEFT_BAR) != 0) {

			// y is fixed at 24.
			drawGauge(g, leftPlayer.maxHp, lastLeft, leftBarX, 24, true);
		}

		if ((dirtyFlags & FLAG_DIRTY_RIGHT_BAR) != 0) {
			drawGauge(g, rightPlayer.maxHp, lastRight, rightBarX, 24, false);
		}

		if ((dirtyFlags & FLAG_DIRTY_SIDE_PATCH) != 0) {

			drawTrack(g);
		}

		g.setColor(0);
		
		if ((dirtyFlags & FLAG_DIRTY_TIMER) != 0) {
			// The erase width, four times timerDigits[2], is the same width that layout() centres at
			// leftEdgeX.
			final int baseline = 34 - timerDigits[3];

			if (drawTop) {
				final int w = timerDigits[2] << 2;
				// Erases from baseline down to the bottom of the top strip, 39 in layout.
				final int h = topBarHeight - baseline;
				
				g.fillRect(leftEdgeX, baseline, w, h);
			}
			// With the counter hidden the timer area is only erased, and only when the top strip
			// is drawn.
			if (counterVisible) {
				DigitDisplay.drawTimer(timerDigits, g, leftEdgeX, baseline, displayedSeconds, 0, 0);				
			}
		}

		if ((dirtyFlags & FLAG_DIRTY_TRACK_LABEL) != 0) {
			
			if (drawBottom) {
				// Erases one pixel wider than the seven cells, in the colour 0 set above.
				g.fillRect(counterX, counterY + (scrollOffset >> 10), counterWidth + 1, counterDigits[3]);
			}
			
			// Below POWER_HIDE the track index is drawn as a seven cell number. Otherwise a
			// blinking string from StringTable is shown.
			if (displayedPower < POWER_HIDE) {
				DigitDisplay.drawNumber(counterDigits, g, counterX, counterY + (scrollOffset >> 10), trackIndex, 7);
			} else {
				if ((tick & 768)  != 768	 ) {
					GameScreen.textRenderer.drawString(g, StringTable.getString(35), counterX + (counterWidth >> 1), counterY + (scrollOffset >> 10), Graphics.HCENTER | Graphics.TOP);
				}
			}
		}

	
		// Each live particle's 1/1024 position is scaled to pixels, e.g. 512 on a 240 wide screen
		// is 120, and its frame is age / PARTICLE_LIFETIME capped at the last of SPARK_FRAMES: age
		// 250 gives frame 2, age 900 gives 7. sparkSprite[4] and [3] centre the frame on that
		// point.
		if (particlesActive) {
			final short w = sparkSprite[4];
			final short h = sparkSprite[3];
			int i = particles.length - P_STRIDE;
			while (i > -1) {

				final int stopped = particles[i + STATE_LIFE];
				// skip dead particles
				if (stopped < 0) {
					i-=P_STRIDE;
					continue;
				}
				
				int x = (particles[i + P_X] * GameScreen.screenWidth) >> 10;
				int y = (particles[i + P_Y] * GameScreen.screenHeight) >> 10;

				int t;
				if ((t = (stopped / PARTICLE_LIFETIME)) >= SPARK_FRAMES) {
					t = SPARK_FRAMES - 1;
				}
				
				SpriteDrawer2.drawFrame(sparkSprite, g, t, (x)-( w>>1), (y)-(h>>1 ));

				i-=P_STRIDE;
			}
		}

	// Each flag triggers one redraw; update or the mark methods must set it again for the next.
	dirtyFlags=0;

	}

	
// Activation and layout /////////

	public static final void start() {
		// Kills every particle by setting its age to -1, and syncs displayedPower so the first update
		// sees no speed change. dirtyFlags is left untouched.
		tick = 0;

		counterVisible = true;

		// Seeded from score, so in mode 1 the first update flags the label when stepIndex differs.
		HudPainter.trackIndex = GameWorld.score;
		displayedPower = Fighter.power;
		scrollOffset = 0;
		// Zeroed caches make the first update flag any bar whose hp is nonzero.
		lastLeft = lastRight = 0;

		int i = particles.length - P_STRIDE;
		while (i > -1) {
			particles[i + STATE_LIFE] = -1;
			i-=P_STRIDE;
		}

		particlesActive = false;

	}

	/**
	 * Example with a width of 240 and timerDigits[2] of 8: the timer is 32 wide, gaugeWidth is 100 and
	 * rightBarX is 137. The left bar spans 2 to 102 and the right bar 137 to 237.
	 */
	public static final void layout() {
		final int w = GameScreen.screenWidth;
		final int centerX = (GameScreen.halfWidth);
		final int h = GameScreen.screenHeight;

		
		leftEdgeX = (short) (centerX - ((timerDigits[2] << 2) >> 1));
		
		final int timerWidth = timerDigits[2] << 2;

		gaugeWidth = (short) (((w - timerWidth) >> 1) - 4);

		leftBarX = 2 ;

		rightBarX = (short) (gaugeWidth + timerWidth + 6 - 1);

		// The counter is seven cells of counterDigits[2], inset from the bottom right by a quarter
		// of counterDigits[3]; cells 8 by 16 on a 240 by 320 screen give width 56, inset 4,
		// counterX 180 and counterY 300.
		counterWidth = counterDigits[2] * 7;

		final int offset = (counterDigits[3] >> 2);

		counterX = (short) (w - (counterWidth + offset));
		counterY = (short) (h - (counterDigits[3] + offset));

		
		final Image start = ImageLoader.getImage(323, 0);
		final Image middle = ImageLoader.getImage(324, 0);
		final Image end = ImageLoader.getImage(325, 0);
		// Thresholds are cumulative segment widths from the start segment's left edge; trackLength
		// leaves out the last 3 pixels of the end image, matching the end fill width in drawTrack.
		thresholdA = (short) (start.getWidth());
		thresholdB = (short) (thresholdA + middle.getWidth());
		trackLength = (short) (thresholdB + end.getWidth() - 3);

		final Image trash = ImageLoader.getImage(326, 0);

		final int iconHeight = trash.getHeight();

		// Bottom-aligns the icon with the counter cells: its bottom, baseY, equals counterY +
		// counterDigits[3].
		pivotY = (short) (counterY + (counterDigits[3] - iconHeight));
		baseY = (short) (pivotY + iconHeight);

		barStep = (short) (iconHeight / 3);

		// The bottom strip runs from the highest point the cap sprite reaches, baseY minus barStep
		// and capBlocks[3], down to the screen bottom.
		bottomStripHeight = (short) (h - ((baseY - (barStep + capBlocks[3]))));
		bottomBarHeight = bottomStripHeight;
		
		topBarHeight = 39;

		scrollOffset = 0;

	}

	/**
	 * Stores the colours and size drawGaugeBar reads, so it must run before that call; drawGauge
	 * does this each time.
	 */
	public static final void setBarColors(final int fillColor, final int highlightColor, final int shadowCol, final int frameCol, final int width, final int thickness) {
		barWidth = width;
		barThickness = thickness;
		HudPainter.fillColor = fillColor;
		HudPainter.highlightColor = highlightColor;
		shadowColor = shadowCol;
		frameColor = frameCol;
	}
	
	/**
	 * max is the maximum and value the current value. The bar is gaugeWidth wide and 10 high.
	 */
	public static final void drawGauge(Graphics g, int max, int value, int left, final int top, final boolean isLeft) {
		int grad = 0;
		final int col = 0xFFC200;
		grad = 0xFF7900;
		final int col3 = 0xCB0000;
		final int col4 = 0x820000;
		
		final short w = gaugeWidth;
		final short h = 10;
	
		// 0xFFC200 is the fill, 0xFF7900 a one-pixel line on its top, 0xCB0000 the empty interior
		// and 0x820000 a line along that interior's top and right.
		setBarColors(col, grad, col3, col4, w, h);
		
		drawGaugeBar(g, max, value,  left  , top, isLeft);
	}
	
	/**
	 * Draws in layers: outline, white and black borders, frame, shadow, then the fill. max must not
	 * be 0.
	 */
	public static final void drawGaugeBar(Graphics g, int max, int value, int left, final int top, final boolean isLeft)
	{
		
		g.setColor(0x8A0000);

		g.fillRect(left , top+2 , 2 , 8);
		g.fillRect(left+1 , top+10 , barWidth-3 , 1);
		
		g.setColor(0xffffff);

		g.fillRect(left+1 , top+1 , barWidth-1, barThickness-2);
		g.fillRect(left+2 , top , barWidth-3, barThickness);

		g.setColor(0);
		
		g.fillRect(left + 3, top + 1, barWidth - 5, barThickness - 2);
		
		g.setColor(frameColor);

		g.fillRect(left + 4, top + 2, barWidth - 7, barThickness - 4);

		g.setColor(shadowColor);

		g.fillRect(left + 4, top + 3, barWidth - 8, barThickness - 5);

		int x = left + 4;
		// Scales the inner width barWidth - 7 by value / max in 1/1024 steps. Example: value 50,
		// max 100 and barWidth 100 give 512 * 93 >> 10 = 46.
		final int w = ((value <<  10) / max) * (barWidth - 7) >> 10;

		// The right bar fills from its inner right edge: w 46 with barWidth 100 starts the fill at
		// left + 51 and ends it at left + 97.
		if (!isLeft) {
			x += barWidth - 7 - w;
		}

		g.setColor(fillColor);
		g.fillRect(x, top + 2, w, barThickness - 4);
		g.setColor(highlightColor);

		g.fillRect(x, top + 2, w, 1);
		
	}
	
	/**
	 * Fills three segments in turn from one power length, then draws the segment images after the
	 * fills and the icon at the left.
	 */
	public static final void drawTrack(Graphics g) {
		int h = 0;
		int spare1 = 0;
		int baseHeight = 0;
		int scrollHeight = 0;

		short progress;
		// Same scaling as update: power 100 gives the full trackLength, and the clamp covers power
		// above MAX_POWER.
		progress = (short) (((displayedPower << 10) / MAX_POWER) * (trackLength) >> 10);

		if (progress > trackLength) {
			progress = trackLength;
		}

		final Image top = ImageLoader.getImage(326, 0);
		final Image midTop = ImageLoader.getImage(327, 0);
		final Image start = ImageLoader.getImage(323, 0);
		final Image middle = ImageLoader.getImage(324, 0);
		final Image end = ImageLoader.getImage(325, 0);
		final int topW = top.getWidth();
		final int topH = top.getHeight();
		final short topX = 5;
		final short topY = (short) (baseY + (scrollOffset >> 10));

		final int startW = start.getWidth();
		final int startH = start.getHeight();
		segmentX[0] = (short) (topX + midTop.getWidth());
		segmentX[1] = (short) (segmentX[0] + startW);
		segmentX[2] = (short) (segmentX[1] + middle.getWidth());

		// Once the fill passes the start segment the cap sprite rises by up to barStep: progress
		// 100, trackLength 200, startW 50 and barStep 10 give (102400 / 150) * 10 >> 10 = 6.
		if (progress > startW) {

			int t = (int) ((((long) (progress)) << 10) / (trackLength - startW) * barStep >> 10);

			int x = topX + (topW - capBlocks[4]);
			if (t > barStep) {
				t = barStep;
			}
			SpriteDrawer2.draw(capBlocks, g, x, topY - capBlocks[3] - t);
		}
		
		
		final int gaugeColor = 0x00CB00;
		{
			int x = segmentX[0];
			int y = topY - (startH - 2);
			int w = startW;

			g.setColor(0x005B00);
			g.fillRect(x, y, w, startH - 4);

			// Each segment takes the remaining progress up to its own width and passes the rest
			// on; once progress reaches 0 or below, later segments show only background.
			if (progress > 0) {
				h = progress;
				if (progress > startW) {
					h = startW;
				}

				g.setColor(gaugeColor);
				g.fillRect(x, y, h, startH - 4);

				progress -= startW;
			}
		}

		{
			int x = segmentX[1];
			int y = (topY - (middle.getHeight() - 2));
			int w = middle.getWidth();

			// first just draw the background
			g.setColor(0x005B00);
			g.fillRect(x, y, w, (middle.getHeight() - 4));

			if (progress > 0) {
				h = progress;
				if (progress > w) {
					h = w;
				}

				// foreground
				g.setColor(gaugeColor);
				g.fillRect(x, y, h, (middle.getHeight() - 4));

				progress -= w;
			}
		}

		{
			int x = segmentX[2];
			int y = (topY - (end.getHeight() - 2));
			int w = end.getWidth() - 3;

			g.setColor(0x005B00);
			g.fillRect(x, y, w, (end.getHeight() - 4));

			if (progress > 0) {
				h = progress;
				if (progress > w) {
					h = w;
				}

				g.setColor(gaugeColor);
				g.fillRect(x, y, h, (end.getHeight() - 4));
			}
		}
		
		// Drawn after the fills so the images lie over them.
		g.drawImage(start, segmentX[0], topY - startH, Graphics.TOP | Graphics.LEFT);
		g.drawImage(middle, segmentX[1], topY - middle.getHeight(), Graphics.TOP | Graphics.LEFT);
		g.drawImage(end, segmentX[2], topY - end.getHeight(), Graphics.TOP | Graphics.LEFT);

		spare1 = 0;
		baseHeight = 0;
		scrollHeight = 0;

		int iconY;

		iconY = (short) (pivotY + (scrollOffset >> 10));

		
		// phase 0 shows the static icon pair; while plays remain the bodyBlocks sprite replaces
		// it.
		if (phase == 0) {
			
			g.drawImage(top, topX, iconY - spare1, Graphics.TOP | Graphics.LEFT);
			g.drawImage(midTop, topX, (short)(iconY + topH), Graphics.TOP | Graphics.LEFT);

		} else {
			SpriteDrawer2.draw(bodyBlocks, g, topX, iconY - baseHeight);
		}

		
	}

}
