/*
 * Plays the animated match intro: the two fighter bodies spiral in to their places, six text lines
 * appear one at a time, the screen flashes, the bodies spiral back out and a wipe closes the
 * screen. start must run first; it resets the counters, lays out positions and paints a six-band
 * gradient into GameScreen.background. Each update adds delta to progress and moves through phases
 * 0 to 4, with setPhase zeroing progress, while render draws the current state. finished is set
 * when the wipe reaches 716 or when key bit 0x10 is pressed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Scene
{
	public static final void setupBox()
	{
		StateBits.clearState(Scene.box);
		StateBits.setTemplate(Scene.box, (short) 0x5b);
		Scene.box[5]&= ~1;
	}

	public static final void render(Graphics g)
	{
		PhysicsStep player = Fighter.player;
		PhysicsStep opponent = GameWorld.player;

		drawBackground(g);

		// Offsets are shifted right by 10 bits before use; the player is placed from the top-left
		// panel point and the opponent from the bottom-right one.
		SpriteDrawer.drawBody(player, g, Scene.panelX+(Scene.offsetX >> 10), Scene.panelY+(Scene.offsetY >> 10), 8421601, 0);
		SpriteDrawer.drawBody(opponent, g, Scene.rightX+(Scene.offsetX2 >> 10), Scene.bottomY+(Scene.offsetY2 >> 10), 8421601, 0);

		int y = Scene.textY;

		if (Scene.visibleLines > 0)
		{
			GameScreen.textRenderer.drawString(g, player.label, Scene.textX, y, Graphics.TOP | Graphics.LEFT);
		}

		y+= GameScreen.fontHeight+3;

		if (Scene.visibleLines > 1)
		{
			GameScreen.textRenderer.drawString(g, StringTable.getString(82), Scene.textX, y, Graphics.TOP | Graphics.LEFT);
		}

		y+= GameScreen.fontHeight+3;

		if (Scene.visibleLines > 2)
		{
			GameScreen.textRenderer.drawString(g, Scene.message, Scene.textX, y, Graphics.TOP | Graphics.LEFT);
		}

		String[] levelStrings;
		int levelIndex;

		if (GameWorld.levelIndex >= 0)
		{
			levelStrings = TableLoader.stringTable[GameWorld.levelIndex];
			levelIndex = GameWorld.stepIndex*3;
		}
		else
		{
			int tableIndex = TableLoader.locate(GameWorld.stepIndex, true);
			int row = TableLoader.locate(GameWorld.stepIndex, false);
			levelStrings = TableLoader.stringTable[tableIndex];
			levelIndex = row*3;
		}

		y = Scene.itemY;

		if (Scene.visibleLines > 3)
		{
			GameScreen.textRenderer.drawString(g, opponent.levelData.label, Scene.itemX, y, Graphics.TOP | Graphics.RIGHT);
		}

		y+= GameScreen.fontHeight+3;

		if (Scene.visibleLines > 4)
		{
			GameScreen.textRenderer.drawString(g, levelStrings[levelIndex+1], Scene.itemX, y, Graphics.TOP | Graphics.RIGHT);
		}

		y+= GameScreen.fontHeight+3;

		if (Scene.visibleLines > 5)
		{
			GameScreen.textRenderer.drawString(g, levelStrings[levelIndex+2], Scene.itemX, y, Graphics.TOP | Graphics.RIGHT);
		}

		if (Scene.phase == 2 || Scene.phase == 1)
		{
			StateBits.drawBits(Scene.box, g, 0, 0);
		}

		GameWorld.drawWipe(g, true, Scene.targetX, Scene.targetY, 0);
	}

	// Each clamp below snaps to the target once the step overshoots it.
	public static final void update(int delta, int heldKeys, int pressedKeys)
	{
		// Pressing key bit 0x10 ends the scene at once, without moving any phase forward.
		if ((pressedKeys & 0x10) != 0)
		{
			Scene.finished = true;
			return;
		}

		Scene.progress+= delta;

		// From phase 1 on the box steps every update; phase 2 steps it a second time once progress
		// passes 750.
		if (Scene.phase != 0)
		{
			StateBits.stepBits(Scene.box, delta);
		}

		if (Scene.phase == 0)
		{
			int step = -delta*100;

			Scene.orbitRadius+= step;

			// With orbitRadius 1000 and delta 16, the step is -1600 and orbitRadius becomes -600.
			// The remaining distance, 600, now has the opposite sign to the step, so orbitRadius
			// becomes exactly 0.
			if ((step & 0x80000000) != (0-Scene.orbitRadius & 0x80000000))
			{
				Scene.orbitRadius = 0;
			}

			// At the start 153600 >> 10 gives radius 150, the same multiplier start uses for its
			// offsets.
			int radius = Scene.orbitRadius >> 10;
			int angle = TrigTable.toDegrees(Scene.progress*5);

			Scene.offsetX = TrigTable.cos(135+angle)*radius;
			Scene.offsetY = TrigTable.sin(135+angle)*radius;
			Scene.offsetX2 = TrigTable.cos(270+angle)*radius;
			Scene.offsetY2 = TrigTable.sin(270+angle)*radius;

			if (Scene.orbitRadius == 0)
			{
				Scene.setPhase(1);
			}
		}
		else if (Scene.phase == 1)
		{
			// One more line appears every 250 of progress: 251 shows one, 1501 shows all six, and
			// past 1750 phase 2 begins.
			if (Scene.progress > 1750)
			{
				Scene.setPhase(2);
			}
			else if (Scene.progress > 1500)
			{
				Scene.visibleLines = 6;
			}
			else if (Scene.progress > 1250)
			{
				Scene.visibleLines = 5;
			}
			else if (Scene.progress > 1000)
			{
				Scene.visibleLines = 4;
			}
			else if (Scene.progress > 750)
			{
				Scene.visibleLines = 3;
			}
			else if (Scene.progress > 500)
			{
				Scene.visibleLines = 2;
			}
			else if (Scene.progress > 250)
			{
				Scene.visibleLines = 1;
			}
		}
		else if (Scene.phase == 2)
		{
			if (Scene.progress > 750)
			{
				StateBits.stepBits(Scene.box, delta);
			}

			// Phase 3 is set here, but the flash counters below still run in this update.
			if (Scene.progress > 6000)
			{
				Scene.setPhase(3);
				Scene.visibleLines = 0;
			}

			// When delay reaches 0, timer restarts at 320 and delay at 1500; timer counts down
			// first, and delay counts only while timer is 0.
			if (Scene.delay == 0)
			{
				Scene.timer = 320;
				Scene.delay = 1500;
			}

			int step = -delta;

			if (Scene.timer != 0)
			{
				Scene.timer+= step;

				if ((step & 0x80000000) != (0-Scene.timer & 0x80000000))
				{
					Scene.timer = 0;
				}
			}

			if (Scene.timer == 0)
			{
				Scene.delay+= step;

				if ((step & 0x80000000) != (0-Scene.delay & 0x80000000))
				{
					Scene.delay = 0;
				}
			}
		}
		else if (Scene.phase == 3)
		{
			// Phase 3 spirals the bodies back out with negated offsets, up to 153600. With
			// orbitRadius 153000 and delta 16, the step of 2400 overshoots to 155400, so it snaps
			// to 153600.
			int step = delta*150;

			Scene.orbitRadius+= step;

			if ((step & 0x80000000) != (153600-Scene.orbitRadius & 0x80000000))
			{
				Scene.orbitRadius = 153600;
			}

			int radius = Scene.orbitRadius >> 10;
			int angle = TrigTable.toDegrees(Scene.progress*6);

			Scene.offsetX = -TrigTable.cos(135+angle)*radius;
			Scene.offsetY = -TrigTable.sin(135+angle)*radius;
			Scene.offsetX2 = -TrigTable.cos(270+angle)*radius;
			Scene.offsetY2 = -TrigTable.sin(270+angle)*radius;

			if (Scene.orbitRadius == 153600)
			{
				Scene.setPhase(4);
			}
		}
		else if (Scene.phase == 4)
		{
			// With delta 16 the step is 32/3 = 10; from 710 that gives 720, which snaps to 716,
			// and once both coordinates are there the scene is finished.
			int step = (delta << 1)/3;

			Scene.targetX+= step;

			if ((step & 0x80000000) != (716-Scene.targetX & 0x80000000))
			{
				Scene.targetX = 716;
			}

			Scene.targetY+= step;

			if ((step & 0x80000000) != (716-Scene.targetY & 0x80000000))
			{
				Scene.targetY = 716;
			}

			if (Scene.targetX == 716 && Scene.targetY == 716)
			{
				Scene.finished = true;
			}
		}
	}

	public static final void start()
	{
		Scene.finished = false;
		Scene.orbitRadius = 153600;
		Scene.progress = 0;
		Scene.visibleLines = 0;
		Scene.timer = Scene.delay = 0;

		StateBits.loadImages(Scene.box);
		StateBits.resetBits(Scene.box);

		Scene.box[4] = 8;

		layout();

		Scene.offsetX = TrigTable.cos(135)*150;
		Scene.offsetY = TrigTable.sin(135)*150;

		Scene.offsetX2 = TrigTable.cos(270)*150;
		Scene.offsetY2 = TrigTable.sin(270)*150;

		Scene.targetX = 0;
		Scene.targetY = 0;

		int width = GameScreen.screenWidth;
		int height = GameScreen.screenHeight;

		int y = 0;
		// Rounds up so that six bands cover the screen: height 320 gives 54, 324 rows in all.
		int bandHeight = (height+6-1)/6;

		Graphics graphics = GameScreen.background.getGraphics();

		GameWorld.drawGradient(graphics, 0xFF0000, 0xFF8000, 0, width, y, bandHeight);

		y+= bandHeight;

		GameWorld.drawGradient(graphics, 0xFF8000, 0xFFFF00, 0, width, y, bandHeight);

		y+= bandHeight;

		GameWorld.drawGradient(graphics, 0xFFFF00, 0xFFFFFF, 0, width, y, bandHeight);

		y+= bandHeight;

		GameWorld.drawGradient(graphics, 0xFFFFFF, 0xFFFF00, 0, width, y, bandHeight);

		y+= bandHeight;

		GameWorld.drawGradient(graphics, 0xFFFF00, 0xFF8000, 0, width, y, bandHeight);

		y+= bandHeight;

		GameWorld.drawGradient(graphics, 0xFF8000, 0xFF0000, 0, width, y, bandHeight);

		buildMessage();

		Scene.setPhase(0);
	}

	public static final void drawBackground(Graphics g)
	{
		int screenWidth = GameScreen.screenWidth;

		// While timer runs, frames with timer % 160 below 80 are white: 200 gives 40 and is white,
		// while 100 stays on the background.
		if (Scene.timer != 0 && Scene.timer%160 < 80)
		{
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, GameScreen.screenHeight);
		}
		else
		{
			int imageWidth = GameScreen.background.getWidth();
			int x = 0;

			while (x < GameScreen.screenWidth)
			{
				g.drawImage(GameScreen.background, x, 0, Graphics.TOP | Graphics.LEFT);
				x+= imageWidth;
			}
		}
	}

	public static final void layout()
	{
		PhysicsStep player = Fighter.player;
		PhysicsStep opponent = GameWorld.player;

		int playerExtent = PhysicsStep.getExtent(player);
		int opponentExtent = PhysicsStep.getExtent(opponent);

		// The margin is a quarter of the player's extent; both bodies sit that far from their
		// corners.
		short margin = (short) (playerExtent >> 2);

		Scene.padding = (byte) (GameScreen.fontHeight+3);
		// Padding is one and a half text lines: with fontHeight 13 it is 16, then 24.
		Scene.padding += Scene.padding >> 1;

		Scene.panelX = margin;
		Scene.panelY = margin;
		Scene.rightX = (short) (GameScreen.screenWidth-(margin+opponentExtent));
		Scene.bottomY = (short) (GameScreen.screenHeight-(margin+opponentExtent));

		Scene.textX = (short) (Scene.panelX+playerExtent+playerExtent/8);
		Scene.textY = Scene.panelY;

		// Right-aligned text ends an eighth of the opponent's extent left of it; the player's text
		// starts the same fraction past the player.
		Scene.itemX = (short) (Scene.rightX-opponentExtent/8);
		Scene.itemY = Scene.bottomY;
	}

	public static final void setPhase(int p)
	{
		Scene.phase = p;
		Scene.progress = 0;
	}

	public static final void buildMessage()
	{
		Scene.message = "";

		// Only in mode 0 with a level below zeroTypeCount does message get text: the step, the
		// retries left from startingRetries, and lives, formatted by string 83.
		if (GameWorld.mode == 0 && GameWorld.levelIndex < GameWorld.zeroTypeCount)
		{
			Scene.values[0] = Integer.toString(GameWorld.stepIndex);
			Scene.values[1] = Integer.toString(GameWorld.startingRetries[GameWorld.levelIndex]-GameState.retries);
			Scene.values[2] = Integer.toString(GameState.lives);

			Scene.message = StringTable.getFormatted(83, Scene.values);

			Scene.values[0] = null;
			Scene.values[1] = null;
			Scene.values[2] = null;
		}
	}

	/**
	 * Kept shifted left by 10 bits: 153600 gives 150. It counts down to 0 in phase 0 and back up
	 * in phase 3.
	 */
	public static int orbitRadius;

	public static int progress;

	public static int phase;

	public static int visibleLines;

	public static int delay;

	public static int timer;

	public static boolean finished;

	public static String message;

	public static byte padding;

	public static int offsetX;

	public static String[] values = new String[3];

	/**
	 * Wipe position passed to GameWorld.drawWipe, from 0 at start up to 716.
	 */
	public static int targetX;

	public static short[] box = new short[6];

	public static int offsetY2;

	public static int offsetY;

	public static int targetY;

	public static int offsetX2;

	public static short panelX;

	public static short textX;

	public static short panelY;

	public static short textY;

	public static short rightX;

	public static short itemX;

	public static short bottomY;

	public static short itemY;
}
