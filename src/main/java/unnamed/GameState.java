/*
 * Drives the game's top-level phases and keeps the saved progress record. Each tick first applies
 * a change marked by setState through processState, then either advances the world in phase 3 or
 * moves phase 1 on to 3. restartThread runs resetLevel, loadPlayer, loadOpponent and onFinish in
 * order on a new thread, and onFinish hands control back to tick by setting phase 1. save and load
 * write and read one binary record with the same field order, and both rebuild the unlock tables
 * through syncTables, except when load only validates.
 */
package unnamed;

import com.ixvovio.game.GameMIDletPunch;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameState
{
	public GameState()
	{
	}

	public static final void init(GameMIDletPunch midletPunch)
	{
		GameState.statusText = StringTable.versionText;

		GameState.midlet = midletPunch;

		GameWorld.loadLevel(29);

		// A record whose version is not 42 is replaced here with a cleared one; if opening or
		// reading it fails with an IOException, the fields keep their defaults.
		GameState.load(false);

		// phase -1 matches no case in tick, so nothing runs until a state is set.
		GameState.phase = -1;
	}

	public static final void handleAction(int mode, int tableIndex)
	{
		GameState.running = true;

		// Every game started from a menu is one attempt toward the demo limit.
		GameWorld.attempts++;

		GameState.phase = 0;

		GameMIDletPunch.unloadTitleScene();

		GameState.showProgress(0);

		// Modes other than 0, 1 and 3 only do the setup above.
		switch (mode)
		{
			case 3:
				GameWorld.startCutscene(tableIndex);
				break;

			case 1:
				GameWorld.startNextStage();
				break;

			case 0:
				GameWorld.startLevel(tableIndex);
				break;
		}
	}

	public static final void advance(int dt)
	{
		// In debug mode, bit 0x8000 of keysPressed holds the world still.
		if (!GameMIDletPunch.debugMode || (GameState.keysPressed & 0x8000) == 0)
		{
			// playTime grows by the whole frameTime, while the world update gets the capped dt
			// that tick passes in.
			GameState.playTime+= GameState.frameTime;

			GameWorld.update(dt, GameState.keysHeld, GameState.keysPressed);
		}
	}

	public static final void showMessage(String message, boolean visible, String title, boolean isProgress)
	{
		int screenId = 44;

		if (isProgress)
		{
			screenId = 45;
		}

		GameState.midlet.showDialog(screenId, message, visible, title);
	}

	public static final void tick()
	{
		// Caps the step at maxStepTime so a long frame cannot make a huge update; elapsed still
		// adds the full frame time.
		int delta = Math.min(GameState.frameTime, GameMIDletPunch.maxStepTime);

		GameState.elapsed+= GameState.frameTime;

		// A pending state change is processed before phase is dispatched.
		if (GameState.stateChanged)
		{
			GameState.stateChanged = false;

			GameState.processState();
		}

		switch (GameState.phase)
		{
			case 3:
				GameState.advance(delta);
				// Pressed and released bits count for one advance only; held bits are left as they
				// are.
				GameState.keysPressed = 0;
				GameState.keysReleased = 0;
				GameState.displayable.repaint();
				break;
			case 1:
				// setState marks the change, so the next tick's processState clears the key bits
				// before state 3 runs.
				GameState.setState(3);
				GameState.midlet.showScreen(24);
				break;
		}
	}

	/**
	 * Reached through processState when phase is 20; phase -1 keeps tick from running the world
	 * while the game is torn down and screen 1 is shown.
	 */
	private static void exitGame()
	{
		GameMIDletPunch.inputLocked = true;
		// inputLockUntil is pushed 50 s past lastFrameTime during the switch, then set to 500 ms
		// from now.
		GameMIDletPunch.inputLockUntil = GameState.lastFrameTime+50000L;

		GameState.midlet.showDialog(45, StringTable.getString(107), false, null);

		GameState.phase = -1;

		GameState.displayable.resetToMenu();

		GameWorld.releasePlayer();
		GameMIDletPunch.loadTitleScene();

		GameState.midlet.showScreen(1);

		try
		{
			Thread.sleep(200L);
		}
		catch (Throwable ignored)
		{
		}

		GameMIDletPunch.inputLockUntil = System.currentTimeMillis()+500L;
	}

	public static final int tryLoad(int slot)
	{
		GameState.processState();

		return -1;
	}

	/**
	 * A call is dropped only when a change is already pending to the same phase. With phase 1,
	 * setState(3) stores prevState 1 and phase 3; a second setState(3) before the next tick
	 * changes nothing, so prevState stays 1.
	 */
	public static final void setState(int state)
	{
		if (!GameState.stateChanged || state != GameState.phase)
		{
			GameState.prevState = GameState.phase;
			GameState.phase = state;
			GameState.stateChanged = true;
		}
	}

	public static final void setRunning(boolean on)
	{
		GameState.active = on;
	}

	public static final void showProgress(int percent)
	{
		System.gc();

		GameState.statusText = new StringBuffer().append(StringTable.versionText).append("  ")
			.append(percent).append("%").toString();

		GameState.showMessage(GameState.statusText, true, null, true);

		Thread.yield();
	}

	public static final void processState()
	{
		// Tick calls this once after each setState, for the phase just set: 2 restarts the loading
		// thread, 3 clears all key bits, 20 exits to the menu, and any other phase does nothing.
		switch (GameState.phase)
		{
			case 2:
				GameState.restoring = false;
				GameState.restartThread();
				break;
			case 3:
				GameState.keysPressed = 0;
				GameState.keysHeld = 0;
				GameState.keysReleased = 0;
				break;
			case 20:
				GameState.exitGame();
				break;
		}
	}

	/**
	 * Fills the four per-type hint name and lock-flag arrays from TableLoader, where each
	 * shortTable item holds its type in [0] and the bit it needs in [1]. An item is unlocked when
	 * that value is negative or its bit is set in bits; its flag is then 0, otherwise 1.
	 */
	public static final void syncTables()
	{
		byte countB = GameWorld.oneTypeCount;
		byte countC = GameWorld.twoTypeCount;
		byte countD = GameWorld.threeTypeCount;

		if (StringTable.hintsA == null)
		{
			StringTable.hintsA = new String[GameWorld.zeroTypeCount];
			StringTable.hintFlagsA = new byte[GameWorld.zeroTypeCount];
			StringTable.hintsB = new String[countB];
			StringTable.hintFlagsB = new byte[countB];
			StringTable.hintsC = new String[countC];
			StringTable.hintFlagsC = new byte[countC];
			StringTable.hintsD = new String[countD];
			StringTable.hintFlagsD = new byte[countD];
		}

		int firstState = 2;

		// The minus binds before the shift, so with zeroTypeCount 4 this tests bit 3, mask 8.
		if ((GameState.bits & (1 << GameWorld.zeroTypeCount-1)) != 0)
		{
			firstState = 0;
		}

		StringTable.stateFlags[StringTable.stateTwo] = (byte) firstState;
		StringTable.stateFlags[StringTable.stateOne] = 2;

		// Each option flag starts at 1 and drops to 0 once any unlocked item of type 1, 2 or 3 is
		// found; type 1 also clears stateFlags[stateOne].
		StringTable.optionFlags[2] = 1;
		StringTable.optionFlags[1] = 1;
		StringTable.optionFlags[0] = 1;

		int length = TableLoader.shortTable.length;

		for (int i = 0; i < length; i++)
		{
			short[] item = TableLoader.shortTable[i];

			short levelReq = item[1];

			int lockedFlag = 1;
			int unlocked = 0;

			// No requirement, or the required bit is set
			if (levelReq < 0 || (GameState.bits & (1 << levelReq)) != 0)
			{
				unlocked = 1;
				lockedFlag = 0;
			}

			byte[] flags = StringTable.hintFlagsA;
			String[] names = StringTable.hintsA;

			// Slots count from the start of each type's group, so items must come ordered by type:
			// with zeroTypeCount 4, item 5 of type 1 lands in slot 1 of hintsB. Type 0 and any
			// unmatched type keep slot i in hintsA.
			int slot = i;

			int type = item[0];
			switch (type)
			{
				case 1:
					slot-= GameWorld.zeroTypeCount;
					flags = StringTable.hintFlagsB;
					names = StringTable.hintsB;

					if (unlocked != 0)
					{
						StringTable.stateFlags[StringTable.stateOne] = StringTable.optionFlags[0] = 0;
					}

					break;

				case 2:
					slot-= GameWorld.zeroTypeCount+GameWorld.oneTypeCount;
					flags = StringTable.hintFlagsC;
					names = StringTable.hintsC;

					if (unlocked != 0)
					{
						StringTable.optionFlags[1] = 0;
					}

					break;

				case 3:
					slot-= GameWorld.zeroTypeCount+GameWorld.oneTypeCount+GameWorld.twoTypeCount;
					flags = StringTable.hintFlagsD;
					names = StringTable.hintsD;

					if (unlocked != 0)
					{
						StringTable.optionFlags[2] = 0;
					}
			}

			names[slot] = TableLoader.names[i];
			flags[slot] = (byte) lockedFlag;
		}

		for (int i = StringTable.optionFlagsB.length-1; i > -1; i--)
		{
			StringTable.optionFlagsB[i] = StringTable.stateFlags[i];
		}
	}

	public static final boolean save(boolean clear)
	{
		boolean success = false;

		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;

		try
		{
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);

			// A cleared record is written with version 41, which load does not accept, so the next
			// load clears it and saves it again.
			if (clear)
			{
				dos.writeInt(41);

				GameState.level = -1;

				GameState.runStep = 0;
				GameState.lives = 0;
				GameState.levelResumes = 0;
				GameState.retries = 0;
				GameState.levelStep = 0;
				GameState.runScore = 0;
				GameState.score = 0;
				GameState.runHealth = 0;
				GameState.runResumes = 0;
				GameState.stepsReached = 0;
				GameState.bits = 0;

				int i2 = 0;

				for (i2 = 0; i2 < 5; i2++)
				{
					GameState.counters[i2] = 0;
				}

				for (int i = GameState.history.length-1; i > -1; i--)
				{
					for (i2 = 0; i2 < 5; i2++)
					{
						GameState.history[i][i2] = 0;
					}
				}

				for (int i = GameState.records.length-1; i > -1; i--)
				{
					for (i2 = 0; i2 < 5; i2++)
					{
						GameState.records[i][i2] = 0;
					}
				}
			}
			else
			{
				dos.writeInt(42);
			}

			// Layout shared with load: four bytes, int score, byte lives, short runStep, two
			// bytes, int runScore, int bits, byte stepsReached, then 5 counters, history and
			// records. With 32 and 25 rows of five ints, the record is 1186 bytes including the
			// version.
			dos.writeByte(GameState.level);
			dos.writeByte(GameState.levelStep);
			dos.writeByte(GameState.retries);
			dos.writeByte(GameState.levelResumes);
			dos.writeInt(GameState.score);
			dos.writeByte(GameState.lives);
			dos.writeShort(GameState.runStep);

			dos.writeByte(GameState.runResumes);
			dos.writeByte(GameState.runHealth);

			dos.writeInt(GameState.runScore);

			dos.writeInt(GameState.bits);
			dos.writeByte(GameState.stepsReached);

			for (int i2 = 0; i2 < 5; i2++)
			{
				dos.writeInt(GameState.counters[i2]);
			}

			for (int i = GameState.history.length-1; i > -1; i--)
			{
				for (int i2 = 0; i2 < 5; i2++)
				{
					dos.writeInt(GameState.history[i][i2]);
				}
			}

			for (int i = GameState.records.length-1; i > -1; i--)
			{
				for (int i2 = 0; i2 < 5; i2++)
				{
					dos.writeInt(GameState.records[i][i2]);
				}
			}

			// success is set only if writeRecord returns; an IOException skips it, and other
			// exceptions are not caught here.
			Random.writeRecord("s.dat", 4, baos.toByteArray());

			success = true;
		}
		catch (IOException ex)
		{
		}

		try
		{
			if (dos != null)
			{
				dos.close();
			}

			if (baos != null)
			{
				baos.close();
			}
		}
		catch (Exception ex)
		{
		}

		GameState.syncTables();

		return success;
	}

	public static final boolean load(boolean validateOnly)
	{
		boolean success = false;

		DataInputStream dis = null;

		try
		{
			dis = Random.openStream("s.dat", 4);

			int version = dis.readInt();

			// On any version but 42 nothing is read and false is returned; unless only validating,
			// the record is rewritten cleared.
			if (version != 42)
			{
				if (!validateOnly)
				{
					GameState.save(true);
				}
			}
			else
			{
				// With validateOnly set, a version of 42 is enough to return true; no field is
				// read and syncTables is skipped.
				if (!validateOnly)
				{
					GameState.level = dis.readByte();
					GameState.levelStep = dis.readByte();
					GameState.retries = dis.readByte();
					GameState.levelResumes = dis.readByte();
					GameState.score = dis.readInt();
					GameState.lives = dis.readByte();
					GameState.runStep = dis.readShort();

					GameState.runResumes = dis.readByte();
					GameState.runHealth = dis.readByte();

					GameState.runScore = dis.readInt();

					GameState.bits = dis.readInt();
					GameState.stepsReached = dis.readByte();

					int i2 = 0;

					for (i2 = 0; i2 < 5; i2++)
					{
						GameState.counters[i2] = dis.readInt();
					}

					for (int i = GameState.history.length-1; i > -1; i--)
					{
						for (i2 = 0; i2 < 5; i2++)
						{
							GameState.history[i][i2] = dis.readInt();
						}
					}

					for (int i = GameState.records.length-1; i > -1; i--)
					{
						for (i2 = 0; i2 < 5; i2++)
						{
							GameState.records[i][i2] = dis.readInt();
						}
					}
				}

				success = true;
			}
		}
		catch (IOException ex)
		{
		}

		try
		{
			if (dis != null)
			{
				dis.close();
			}
		}
		catch (Exception ex)
		{
		}

		if (!validateOnly)
		{
			GameState.syncTables();
		}

		return success;
	}

	public static final void continueFrom(int step)
	{
		GameState.running = true;

		GameState.startStep = step;

		GameState.restartThread();
	}

	public static final void resetLevel()
	{
		GameState.displayable.state = 3;
		GameState.frameCount = 0;
		GameState.keysPressed = 0;
		GameState.keysHeld = 0;
		GameState.keysReleased = 0;

		// enterState steps 0 to 3 run across resetLevel, loadPlayer, loadOpponent and onFinish,
		// the last three reporting 40, 60 and 70 percent.
		GameWorld.enterState(GameState.startStep, 0);
	}

	public static final void loadPlayer()
	{
		GameState.showProgress(40);

		GameWorld.enterState(GameState.startStep, 1);
	}

	public static final void loadOpponent()
	{
		GameState.showProgress(60);

		GameWorld.enterState(GameState.startStep, 2);
	}

	public static final void onFinish()
	{
		GameState.showProgress(70);

		GameWorld.enterState(GameState.startStep, 3);

		GameState.displayable.state = 2;

		GameState.restoring = true;
		GameState.running = false;

		// On the next tick processState has no case for phase 1, then tick's phase 1 case sets
		// phase 3 and shows screen 24; the tick after that clears the keys and starts advancing.
		GameState.setState(1);
	}

	public static final void restartThread()
	{
		GameWorld.setState((byte) -1);

		new Thread()
		{
			public final void run()
			{
				GameState.runSequence();
			}
		}.start();
	}

	public static final void runSequence()
	{
		GameState.resetLevel();
		GameState.loadPlayer();
		GameState.loadOpponent();
		GameState.onFinish();
	}

	public static boolean running = false;

	/**
	 * Cleared only when the demo limit runs out; GameScreen.run then stops calling tick.
	 */
	public static boolean active = true;

	public static GameMIDletPunch midlet;

	public static GameScreen displayable;

	public static String statusText;

	public static int zeroTypeSteps;

	public static byte levelStep;

	public static byte retries;

	public static byte levelResumes;

	public static int score;

	public static int runScore;

	public static short runStep = 0;

	public static byte runHealth;

	public static byte level = -1;

	public static byte lives;

	public static int frameTime;

	public static int frameCount;

	public static int prevState;

	public static byte runResumes;

	/**
	 * tick acts on 1 and 3, processState on 2, 3 and 20; -1 matches none.
	 */
	public static int phase;

	public static boolean restoring;

	/**
	 * Bit n set unlocks every shortTable item whose requirement is n; bit zeroTypeCount-1 also
	 * picks state 0 for stateTwo in syncTables.
	 */
	public static int bits;

	public static int elapsed;

	public static byte stepsReached;

	public static boolean stateChanged;

	public static int playTime;

	public static int keysPressed;

	public static int keysHeld;

	public static int startStep;

	public static int[] counters = new int[5];

	public static int keysReleased;

	/**
	 * history and records are saved and loaded row by row, last row first.
	 */
	public static int[][] history = new int[32][5];

	public static int[][] records = new int[25][5];

	public static long lastFrameTime;

	static
	{
		new Object();
		// startStep is -1 until continueFrom sets it.
		GameState.startStep = -1;
		GameState.restoring = false;
	}
}
