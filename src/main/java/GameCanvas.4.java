/*
 * Holds the game's shared state in static fields and drives it frame by frame. gameLoop checks the
 * phase on each tick and applies any transition queued by setState through applyState. In phase 3
 * it advances the world while holding lock, then repaints the active canvas. Level loading runs
 * four steps that report progress and end by requesting phase 1. Saved progress goes to and from
 * "s.dat" as a fixed sequence behind a version marker, and the menu lock tables are rebuilt from
 * maxReached and unlockMask after each save or load. Sprites are short arrays drawn and timed
 * against actorTemplates, spriteSequences and entries.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas.
public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * startLevel paints a two-band gradient into this image, and drawBackground tiles it across
	 * the screen width.
	 */
	public static Image backBuffer;
	private GameMidlet engine;
	public static boolean hidden;

	// Current canvas dimensions and virtual screen origin.
	public static int screenWidth;
	public static int screenHeight;
	public static int baseY;
	public static int centerX;

	public Font font = null;
	public int state = 0;
	public static String appTitle;
	public static String statusText2;
	public static int difficulty = 2;
	public static int score = 0;
	public static int lives = 0;
	public static int bestScore;
	public int[] animData = new int[60];
	public static Image logoImage = null;
	private String[] hintLines;
	public static int lineHeight;
	public int speed = 20;
	public int anchorX;
	public static int maxLives = 3;
	public static final Font smallFont = Font.getFont(0, 0, Font.SIZE_SMALL);
	private Image backBuffer2;
	private String[] hintLines2;
	public boolean active;
	private Font currentFont;
	private static Random random = null;
	private static Object[][] src;
	/**
	 * Keyed by the Integer that removeEntry and hasEntry pack from a resource id and its two extra
	 * arguments.
	 */
	private static Hashtable cache;
	/**
	 * Only element 1 is read here, as the base offset of the resource ids within resourceFlags.
	 */
	public static int[] cache2;
	public static boolean inLevel;
	public static int elapsedMs2;
	public static long frameTime;
	public static int frameCounter;
	public static GameCanvas activeCanvas;

	// Saved game state.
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
	public static byte maxReached;

	public static int itemCount;
	public static GameMidlet currentMenu;
	/**
	 * gameLoop holds this monitor while it advances the world and clears the per-frame camera
	 * values.
	 */
	public static Object lock;
	public static long nowMillis;
	public static String message;
	/**
	 * setState stores the phase being replaced here.
	 */
	public static int pendingDamage;
	/**
	 * Phases used here: -1 leaves gameLoop idle, 1 means loading has finished, 2 runs a full load,
	 * 3 runs the game, and 20 and 23 tear the game down.
	 */
	public static int phase;
	public static boolean stateChanged;
	public static int animTick;
	public static int scrollX;
	public static int cameraX;
	public static int cameraY;
	public static int bestTime;
	public static int cameraZ;

	// Bounds that sprites are anchored to.
	public static int viewLeft;
	public static int viewRight;
	public static int viewTop;
	public static int viewBottom;

	public static boolean flipped;
	/**
	 * Holds one element's left, top, right and bottom during buildSpriteBoxes, and is reused by
	 * every call.
	 */
	private static final short[] scratchBox;
	public static int levelIndex;
	public static int stateTimer;
	public static boolean autoAdvance;
	/**
	 * Stage 0 moves the bars in, stages 1 to 5 show the text lines, and stage 6 moves the bars
	 * out.
	 */
	public static int fadeStage;
	/**
	 * Bar positions move from 614 toward 0 in stage 0 and toward 716 in stage 6.
	 */
	public static int fadeX;
	public static int fadeY;
	public static String subtitle;
	public static boolean hasNext;
	public static byte pageCount;
	/**
	 * addProgress and decayScore keep this value between 0 and 6000, and initLayoutMetrics starts
	 * it at 3000.
	 */
	public static int loadProgress;
	public static final byte[][] palettes;
	public static int horizonY;
	public static int clipLeft;
	public static int clipTop;
	public static int clipRight;
	public static int clipBottom;
	/**
	 * Bit 0x20 of a resource's flag routes it through cache instead of the record calls.
	 */
	public static final byte[] resourceFlags;
	public static StringBuffer stringBuffer;
	public static byte levelCount;
	public static short currentLevel;
	public static int selectedIndex;
	public static byte gameMode2;
	public static Character ball;
	public static byte keyA;
	public static byte keyB;
	public static final byte downMode;
	public static short bottomBarHeight;
	public static String[] formatArgs;
	public static int defaultA;
	public static int defaultB;
	/**
	 * The slots at defaultA and defaultB hold 0 for unlocked or 2 for locked, as set by
	 * buildItemTables.
	 */
	public static byte[] keyMapping;
	public static String[] fileNames;
	public static byte[] itemEnabled;
	public static String[] itemLabels;
	public static byte[] itemLocked;
	public static String footerText;
	public static String[] levelNames2;
	/**
	 * Element 1 of each row is the unlockMask bit that enables the group, and a negative value
	 * means the group is always enabled.
	 */
	public static short[][] groupDims;
	public static String[][] groupNames;
	/**
	 * Seven shorts per frame element: image index, image variant, clip x, clip y, width, height
	 * and orientation.
	 */
	public static short[] entries;
	/**
	 * Element 0 is the element count, followed by triples of entry id, x offset and y offset.
	 */
	public static short[][] spriteSequences;
	/**
	 * Element 0 is the frame count, followed by pairs of sequence id and duration, so element 2 is
	 * the first frame's duration.
	 */
	public static short[][] actorTemplates;
	public static int widthHeightRatio;

	/**
	 * The cache key packs r with decimas shifted by 16 and a_mode shifted by 24; for example, 5, 1
	 * and 2 give 0x02010005.
	 */
	public static final void removeEntry(int r, int decimas, int a_mode) 
	{
		// Only the low 16 bits of r index the flags and select the record.
		int id = r & 0xffff;

		if ((resourceFlags[cache2[1] + id] & 0x20) != 0)  {
			cache.remove(new Integer(r | decimas << 16 | a_mode << 24));
			return;
		}

		selectRecord(1, id);
	}
	
	// Whether a resource is cached or loaded
	public static final boolean hasEntry(int r, int decimas, int a_mode) 
	{
		int id = r & 0xffff;

		if ((resourceFlags[cache2[1] + (r & 0xffff)] & 0x20) != 0)  {
			
			Integer i = new Integer(r | decimas << 16 | a_mode << 24);
			
			Object o = null;
			
			if ((o = cache.get(i)) != null)
				return true;
			else
				return false;
		}
		return isLoaded(1, id);
		
	}

	public static final void storeEntry(Object[] v, int resourceTyp, int i, int a_mode)
	{
		loadResources(v, resourceTyp, i, a_mode, false);
	}
	
	public static final Object loadEntry(int key, int id) throws IOException
	{
		return getBytes(key, id);  
	}
	
	// Open an input stream on the requested resource
	public static final DataInputStream
	getResourceStream2(int resourceType, int resource) throws IOException
	{
		// Only type 5 is accepted, and any other type throws IOException.
		if(resourceType == 5)
			return openResourceStream(5, resource);
		else
			throw new IOException("getResourceStream: invalid type");
	}

	public static final void selectRecord(int type, int id) 
	{
		unload(type,id);
	}

	public static final void startGame( GameMidlet tldev )
	{
		message = footerText;
		currentMenu = tldev;
		// Saved progress is read only after the level data, and phase -1 then keeps gameLoop idle
		// until setState is called.
		loadLevel( 5 );

		loadState(false);

		phase = -1;
	}

	public static final void enterMode(int mode, int id)
	{
		inLevel = true;
		phase = 0;   
		
		GameMidlet.prepareMode();
				 
		// Progress 0 is shown before dispatch, so an unknown mode still gets the preparation and
		// the message.
		showProgress(0);
		
		switch (mode)
		{
			case 0:  startAnimation( id );      return;
			case 1:  startSpecial();    break;
			case 2:  beginWait(id);		return;
			default: break;
		}
	}
	
	// Advance the game by the elapsed time
	public static final void scrollAndDraw(int elapsed)
	{
		if (GameMidlet.paused)
		{
			// When the game is paused, bit 0x8000 of cameraX skips the whole update, including the
			// scrollX advance.
			if ((cameraX & 0x8000) != 0)
				return;
		}

		// scrollX advances by the full elapsedMs2, while tick receives the value clamped in
		// gameLoop.
		scrollX += elapsedMs2;

		tick(elapsed, cameraY, cameraX);
	}

	public static final void showMessage(String id, boolean backed, String image, boolean transparent)
	{
		// The only effect of transparent is to raise the flag value from 44 to 45.
		int titlePopUpFlags = 44;
		if (transparent)
			titlePopUpFlags = 45;
		currentMenu.showMessageScreen(titlePopUpFlags, id, backed, image);
	}
	
	// Main animation loop
	public static final void gameLoop() 
	{
		// The step is capped at maxElapsed so that one long frame cannot push the world too far,
		// but animTick still accumulates the raw time.
		int elapsed = Math.min(elapsedMs2, GameMidlet.maxElapsed);
		
		animTick += elapsedMs2;
		// Apply a pending state change first.
		if (stateChanged)	
		{
			stateChanged = false;
			applyState();
		}
		
		switch( phase ) {
		case 1:  
			// setState only queues phase 3; the next gameLoop call applies it, which clears the
			// camera values.
			setState(3);
		
			currentMenu.showScreen(24);
			
			return;
		case 3:
			nowMillis = System.currentTimeMillis();
			
			// Idle timeout expired: leave the game
			if (GameMidlet.idleCheck &&
				(GameMidlet.lastActivity > -1L && nowMillis - GameMidlet.lastActivity > GameMidlet.idleLimit
				|| GameMidlet.idleExpired)) {
					// The flag latches, so later checks quit at once; applyState runs immediately
					// instead of waiting for the next frame.
					GameMidlet.idleExpired = true;
					setState(23);
					applyState();
					return;
			}
			synchronized(lock) {
				scrollAndDraw(elapsed);	
				// cameraX goes to tick and is then cleared together with bestTime under the same
				// lock.
				cameraX = 0x0;
				bestTime = 0x0;
			} 

			((Canvas)activeCanvas).repaint();
			((Canvas)activeCanvas).serviceRepaints();
			// serviceRepaints blocks until the paint completes, so drawing finishes before the
			// next loop iteration.
			break;
		default:
			break;
		} 
	}

	private static void returnToMenu()
	{
		GameMidlet.exiting = true;
		// resumeAt is pushed 50 seconds past frameTime during teardown, then reset to 500 ms from
		// now after the screen switch and a 200 ms pause.
		GameMidlet.resumeAt = frameTime + 50000L;

		currentMenu.showMessageScreen(45, getString(472), false, null);
		phase = -1;
		activeCanvas.reset2();
		releaseLevel();
		GameMidlet.leaveGame();
		currentMenu.showScreen(1);
		
		try {								
			Thread.sleep(200L);
		} catch(Throwable t){
		}
		
		GameMidlet.resumeAt = System.currentTimeMillis() + 500L;
	}
	
	/**
	 * Follows the same teardown as returnToMenu but ends on screen 87.
	 */
	public static final void quitApplication()
	{
		GameMidlet.exiting = true;

		GameMidlet.resumeAt = frameTime + 50000L;

		currentMenu.showMessageScreen(45, getString(472), false, null);  
		phase = -1;
		activeCanvas.reset2();
		releaseLevel();
		GameMidlet.leaveGame();
		currentMenu.showScreen(87);
		
		try {
			Thread.sleep(200L);
		} catch (Throwable t) {
		}
		
		GameMidlet.resumeAt = System.currentTimeMillis() + 500L;
	}

	public static final int pollAction(int action)
	{
		// The action is ignored, and the result is always -1.
		applyState();

		return -1;
	}
	
	// Request a state transition
	public static final void setState( int state )
	{ 
		// With nothing pending, any state is accepted, even the current one; while a change is
		// pending, only a different state replaces it. For example, from phase 3, setState(20)
		// stores 3 in pendingDamage and sets phase to 20.
		if( !stateChanged | (state != phase) ) {
			pendingDamage = phase;
			phase = state;
			stateChanged = true;
		}  
	}
	
	public static final void  showProgress(int perc)
	{
		// The collector runs and the thread yields around the message, so that the display can
		// refresh between load steps; for example, 40 shows footerText followed by "  40%".
		System.gc();
		
		message = footerText+"  "+perc+"%";

		showMessage(message, true, null, true);

		Thread.yield();
	}

	public static final void applyState()
	{
		switch(phase)
		{
			case 2:
				loadAll2();
				return;
			case 3:
				cameraX = 0x0;
				cameraY = 0x0;
				bestTime = 0x0;
				return;
			case 20:
				returnToMenu();
				return;
			case 23:
				quitApplication();
				break;
			default:
				break;
		}
	}

	// Enable or disable menu items according to the unlock state.
	public static final void buildItemTables()
	{
		// The arrays are allocated once, sized by the counts at the first call.
		if (fileNames == null)
		{
			fileNames     = new String[levelCount];
			itemEnabled = new byte[levelCount];
			itemLabels   = new String[itemCount];
			itemLocked    = new byte[itemCount];
		}

		int r, next;

		for (r = 0; r < itemCount; r++) {
			next = resolveFrame(r, true);
			final int column = resolveFrame(r, false);
			itemLabels[r] = groupNames[next][0 + column * 3];

			int lock = 2;
			
			// For example, when maxReached is 3, items 0 to 2 get 0 (unlocked) and the rest get 2.
			if (r < maxReached)
				lock = 0;

			itemLocked[r] = (byte) lock;
		}
		
		{
			int lock = 2;
			
			// The first shortcut unlocks as soon as any progress exists.
			if (maxReached > 0)
				lock = 0;
				
			keyMapping[defaultA] =  (byte) lock;
		
			lock = 2;
			
			// The highest bit stands for the last level
			if ((unlockMask & (1 << levelCount - 1) ) != 0)
				lock = 0;
				
			keyMapping[defaultB] =  (byte) lock;
		}

		// next always equals r, so groupDims must not have more rows than levelCount.
		for (r = 0, next = 0; r < groupDims.length; r++)
		{
			short[] gi = groupDims[r];
			
			int itemIdx = gi[1];
			int lock = 1;

			if (itemIdx < 0 || (unlockMask & (1 << itemIdx)) != 0) {
				lock = 0;
			}
			
			itemEnabled[next] = (byte) lock;
			fileNames[next] = levelNames2[next];
			next++;
		}
	}
	
	// A reset save is written with marker 41; only marker 42 is read back.
	public static final boolean saveState(boolean cleanup)
	{
		boolean ok = false;
		ByteArrayOutputStream buffer = null;
		DataOutputStream stream = null;

		try
		{
			buffer = new ByteArrayOutputStream();
			stream  = new DataOutputStream(buffer);

			// A reset clears the in-memory fields before writing, so the file and memory both hold
			// the defaults, with currentSlot set to -1.
			if (cleanup) 
			{
				stream.writeInt(41);

				currentSlot = -1;
				bonusPoints    = 0;
				deaths  = 0;
				
				pendingAction2 = 0;
				currentFrame    = 0;
				
				lastLevel  = 0;
				lastTime   = 0 ;

				baseIndex2  = 0 ;
				hintFlag  = 0;
				flashTimer2   = 0 ;
	
				maxReached      = 0 ;
				unlockMask  = 0 ;
			}
			else
			{
				stream.writeInt(42);
			}
			
			// The record is 26 bytes: the marker int, four bytes, an int, a byte, a short, two
			// bytes, two ints and a byte. loadState reads them in the same order.
			stream.writeByte(currentSlot);
			stream.writeByte(lastLevel);
			stream.writeByte(currentFrame);
			stream.writeByte(pendingAction2);
			stream.writeInt (baseIndex2 );

			stream.writeByte(deaths);
			stream.writeShort(bonusPoints);
			
			stream.writeByte(flashTimer2);
			stream.writeByte(hintFlag);
			stream.writeInt (lastTime );
			stream.writeInt (unlockMask );
			stream.writeByte(maxReached);
			
			saveRecord("s.dat", 4, buffer.toByteArray());
			// ok stays true even if closing the streams fails later.
			ok = true;
		} catch (IOException t) {
			ok = false;
		}
		
		try {
			if (stream != null)
				stream.close();

			if (buffer != null)
				buffer.close();
		} catch (Exception t) {  }

		if (GameMidlet.menusReady)
			buildItemTables();

		return ok;
	}

	/**
	 * With fresh set, only the marker is checked and no fields change; ok is true only for marker
	 * 42.
	 */
	public static final boolean loadState(boolean fresh)
	{
		boolean ok = false;
		DataInputStream astore = null;

		try
		{
			astore = openDataStream("s.dat", 4);

			// Check the save version
			int ckp = 0;

			// An empty or short stream leaves ckp at 0, so it is treated like any unrecognised
			// marker.
			try   { ckp = astore.readInt(); } 
			catch (Exception ex) {
			}

			if( ckp == 42 )
			{
				if( !fresh )
				{
					currentSlot                  = astore.readByte();
					lastLevel    = astore.readByte();
					currentFrame       = astore.readByte();
					pendingAction2    = astore.readByte();
					baseIndex2     = astore.readInt ();

					deaths = astore.readByte();
					bonusPoints    = astore.readShort();
					
					flashTimer2      		= astore.readByte();
					hintFlag     			= astore.readByte();
					lastTime     = astore.readInt ();
					unlockMask = astore.readInt ();
					maxReached     = astore.readByte();
				}

				ok = true;
			} 
			else if( !fresh ) 
			{
				// Any marker other than 42 is replaced by a reset save, which also clears the
				// fields in memory; an IOException from opening skips this, and ok stays false.
				saveState(true); 
			}
		}
		catch (IOException t) 
		{
		}

		try {
		if (astore != null)
			astore.close();
		} catch (Exception t) {  }

		if (!fresh && GameMidlet.menusReady)
			buildItemTables();

		return ok;
	}
		
	public static final void startWorld(int level)
	{
		inLevel = true;

		// cameraZ carries the level into each setScreen step.
		cameraZ = level;

		loadAll2();
	}

	public static final void stepLoadA()
	{
		activeCanvas.state = 3;
		frameCounter = 0;
		cameraX = 0;
		cameraY = 0;
		bestTime = 0;
		
		// Stage indices 0 to 3 are passed in order by the four load steps.
		setScreen(cameraZ, 0);
	}

	public static final void stepLoadB() // loading 40%
	{
		showProgress(40);
		
		setScreen(cameraZ, 1);
	}
	
	public static final void stepLoadC() // loading 70%
	{
		showProgress(70);
	
		setScreen(cameraZ, 2);
	}
	
	public static final void stepLoadD() // loading 100%
	{
		showProgress(100);
		
		setScreen(cameraZ, 3);
		activeCanvas.state = 2 ;
		inLevel = false;
		// Requesting phase 1 makes the next gameLoop show screen 24 and move to phase 3.
		setState( 1 );
	}

	public static final void loadAll2()
	{
		// The phase is set before the load steps run, and the steps must stay in order A to D.
		setPhase( (byte)-1 );
		stepLoadA();
		stepLoadB();
		stepLoadC();
		stepLoadD();
	}
	
	public static final void setSpriteBounds(int left, int top, int right, int bottom)
	{
		viewLeft = left;
		viewRight = right;
		viewTop = top;
		viewBottom = bottom;
	}
	
	/**
	 * Slots 0 to 2 at -1 mean no template, flag 1 makes the animation loop, and anchor 0 places
	 * the sprite at the bottom centre.
	 */
	public static final void resetSprite(short r[])
	{
		r[2] = -1;
		r[1] = -1;
		r[0] = -1;
		r[5] = 1;
		r[4] = 0;
	}
	
	public static final void initSprite(short r[], short resourceId)
	{
		r[0] = resourceId;
		r[1] = 0;
		r[2] = actorTemplates[resourceId][2];
		
		// Bit 4 marks a frame change; r[3] is set to -1 so that getSpriteDuration computes the
		// total again.
		r[5] |= 4;
		r[3] = -1;
		getSpriteDuration(r);
	}

	public static final void drawSprite(short r[], Graphics g, int x, int y)
	{
		if (r[0] < 0)
			return;

		short sequence = actorTemplates[r[0]][1 + r[1] * 2 + 0];

		short[] frameData = spriteSequences[sequence];

		int ix, iy;
		int frameId;

		// Horizontal anchor: center, left or right of the view bounds
		int flags = r[4];
		switch(flags & 3)
		{
			case 0:
				// For example, with view bounds 0 and 240, flags 0 add 120; an anchor value of 3
				// leaves x unchanged.
				x += ((viewRight+viewLeft)>>1);
				break;
			case 1:
				x +=  (viewLeft);
				break;
			case 2:
				x +=  (viewRight);
				break;
			default:
				break;
		}

		// Vertical anchor: bottom, top or middle of the view bounds
		switch(flags & 0xc)
		{
			case 0:
				y +=  (viewBottom);
				break;
			case 4:
				y +=  (viewTop);
				break;
			case 8:
				y += (viewBottom+viewTop)>>1;
				break;
			default:
				break;
		}

		final int num_elements = frameData[0]; 
		
		int j = 1;
		for (int i = 0; i < num_elements; i++, j += 3)
		{
			ix = frameData[j+1];
			iy = frameData[j+2];

			frameId = frameData[j+0] * 7;
			
			short clip_x = entries[frameId+2];
			short clip_y = entries[frameId+3];
			short width = entries[frameId+4];
			short height = entries[frameId+5];
			
			short orientation = entries[frameId+6];

			// A variant of -1 maps to 0, and any other value shifts up by 1.
			int img = entries[frameId+1];

			img = ( img < 0 ? 0 : img + 1 );
			
			int img_idx = entries[frameId+0];
			img_idx = img_idx + 3;

			if( widthHeightRatio > 0 )
				img_idx = remapChar( img_idx, widthHeightRatio );

			if( flipped )
			{
				switch( orientation )
				{
					case 0: orientation = 2; break;
					case 2: orientation = 0; break;
					default: break;
				}

				// Mirrors the element about the anchor; for example, ix 10 with width 20 becomes
				// -30, so its right edge lands at -10.
				ix = -ix - width;
			}

			Image im = getCachedImage( img_idx, img, orientation );
			
			// Elements whose image is not available are skipped.
			if( im != null)
				drawRegion(g, im,
					clip_x, clip_y,
					width, height,
					orientation ,
					x + ix, y + iy,
					Graphics.TOP | Graphics.LEFT);
		}
	}
	
	public static final void advanceSprite(short r[], int elapsed)
	{
		if (r[0] < 0)
			return;
		
		short sid = (short) (r[2] - elapsed);
		// Bits 2 and 4 are cleared on every call, so they report only what happened in this call.
		short info = r[5] &= ~6;
		
		if (sid <= 0)
		{
			// Go to next frame
			short frame = (short) (r[1] + 1);
			info |= 4;

			short[] template = actorTemplates[r[0]];
			
			if (frame >= template[0])
			{
				// Bit 2 marks the end of the sequence; without the loop bit, the last frame
				// repeats.
				info |= 2;
				
				if ((info & 1) != 0)
					frame = 0;
				else
					frame--; //repeat last frame
			}

			r[5] = info;
			r[1] = frame;
			
			final short nextFrameid = template[1 + (frame * 2) + 1];
			// sid is at most zero here, so the result is always exactly the next frame's duration.
			// For example, 30 left with 50 elapsed gives -20, then +100 gives 80, which is raised
			// to 100. At most one frame advances per call.
			sid += nextFrameid;

			if (sid < nextFrameid)
				sid = nextFrameid;
		} 
		
		r[2] = sid;
	}
	
	/**
	 * Writes left, top, right and bottom at resultOffset; returns false and leaves result
	 * untouched when the sprite has no template.
	 */
	public static final boolean computeSpriteBox(short r[], short result[], int resultOffset)
	{
		if (r[0] < 0)
			return false;

		final short sequence = actorTemplates[r[0]] [1 + (r[1] * 2) + 0];
		buildSpriteBoxes(spriteSequences[sequence], result, resultOffset);
		
		// Mirror the box when flipped
		if (flipped)
		{
			// Flipping swaps and negates the horizontal edges; for example, left 5 and right 25
			// become -25 and -5.
			short temp = result[resultOffset + 0];
			result[resultOffset + 0] = (short) -result[resultOffset + 2];
			result[resultOffset + 2] = (short) -temp;
		}
		
		return true;
	}

	public static final int getSpriteDuration(short r[])
	{
		// A non-negative value counts as cached.
		if (r[3] > -1)
			return r[3];

		final int value = r[3] + sumDurations(actorTemplates[r[0]]);

		// The total is cached only when it fits in a short; otherwise it is computed again on
		// every call.
		if (value < 32768)
			r[3] = (short) value;

		return value;
	}

	/**
	 * Expects an odd length, with element 0 followed by pairs; for example, {2, s0, 100, s1, 200}
	 * sums 200 and then 100, giving 300.
	 */
	public static final int sumDurations(short r[])
	{
		int sum = 0;

		for (int i = r.length-2; i >= 1; i -= 2)
			sum += r[i+1];

		return sum;
	}

	public static final void buildSpriteBoxes(short r[], short box[], int boxOffset)
	{
		// Starts from reset bounds and grows the box by each element's rectangle, from its offset
		// to its offset plus the width and height in entries.
		resetBounds(box, boxOffset);
			
		final int num_elements = r[0];
		int j = 1;
		
		for (int i = 0; i < num_elements; i++, j += 3)
		{
			short fc = scratchBox[0] = r[j+1];
			short fd = scratchBox[1] = r[j+2];

			int frameId = r[j+0] * 7;
			scratchBox[2] = (short) (fc + entries[frameId+4]);
			scratchBox[3] = (short) (fd + entries[frameId+5]);

			mergeBox(box, boxOffset, scratchBox, 0);
		}
	}

	public static final void resetFade()
	{
		fadeStage = 0;
		levelIndex = 0;
		autoAdvance = false;
		subtitle = "";
	}	

	public static final void drawTitleOverlay(Graphics g)
	{
		drawBackground(g);

		// For example, lineHeight 14 gives a step of 15, with the name at baseY-22, string 462 at
		// baseY-7 and the group label at baseY+8.
		final int incrementY = lineHeight + 1;
		final int halfLine = incrementY >> 1;
		final int oneAndAHalf = incrementY * 3 >> 1;
		
		final int centerX = GameCanvas.centerX ;
		final int baseY = GameCanvas.baseY ;
		
		// Stages fall through: each one also draws the lines of the earlier stages.
		g.setColor(0x7f8000);
		switch (fadeStage)
		{
			case 5:
			case 6:
				g.drawString( subtitle, centerX, ((baseY + oneAndAHalf + screenHeight) >> 1) + 0, Graphics.HCENTER|Graphics.TOP);

			case 4:
				{
					int idx = selectedIndex;
					int grps = currentLevel;
					
					// A negative currentLevel means selectedIndex must be resolved into a group
					// and a column.
					if (grps < 0) {
						grps = resolveFrame(idx,true);
						idx = resolveFrame(idx,false);
					}
					g.drawString(groupNames[grps][3 * idx + 0], centerX, baseY - halfLine + incrementY, Graphics.HCENTER|Graphics.TOP);
				}

			case 3:
				g.drawString( getString( 462 ), centerX, baseY - halfLine, Graphics.HCENTER|Graphics.TOP );

			case 2:
				g.drawString( ball.name, centerX, baseY - halfLine - incrementY, Graphics.HCENTER|Graphics.TOP);	

			case 1:
				if( hasNext ) {
					g.drawString( getString( 523 ), centerX, (( baseY - oneAndAHalf ) >> 1) - incrementY, Graphics.HCENTER|Graphics.TOP );
				}
			case 0:	
				// The bars are drawn last, so they cover the text.
				drawSplitBar( g, true, fadeX, fadeY, 0);
				break;
			default:
				break;
		}
	}

	// Make fade progress every frame and move to the next stage when done.
	public static final void updateFade(int elapsed, int touchY, int actionCode)
	{
		// Bit 0x10 skips ahead: stages 1 to 4 jump to 5 and stage 5 jumps to 6, while stages 0 and
		// 6 are unaffected.
		if( (actionCode & 0x10) != 0 ) {
			int next = fadeStage;
			switch( fadeStage ) {
			case 0:
			case 6:
				break;
			case 5:
				next = 6;
				break;
			default:
				next = 5;
				break;
			}
			if( next != fadeStage ) {
				fadeStage = next;
				stateTimer = 0;
			}
		}

		// Once the bars have moved out, all updates stop, including stateTimer.
		if (autoAdvance) {
			return;
		}

		switch (fadeStage)
		{
			case 0: // bars move in
			case 6: // bars move out
				{
					// For example, 30 ms gives 20 and a speed of 2000, which passes the target at
					// once and is clamped; 1 ms gives 0, so the bars do not move.
					int step = (elapsed << 1) / 3;
					int speed = step * 100;

					int target = 0;
					if (fadeStage == 6)
						target = 716;

					if (target < fadeX)
						speed = -speed;

					// Stop at the target once it is passed
					fadeX += speed;
					// Different sign bits mean the move overshot the target.
					if ((speed & 0x80000000) != (target - fadeX & 0x80000000))
						fadeX = target;

					fadeY += speed;
					if ((speed & 0x80000000) != (target - fadeY & 0x80000000))
						fadeY = target;

					if (fadeX == target && fadeY == target) {
						if (fadeStage == 6) {
							autoAdvance = true;
							break;
						}
						stateTimer = 0;
						fadeStage = 2;
						if( hasNext )
							fadeStage = 1;
					}
					break;
				}

			// Show info for a given duration
			case 1:
			case 4:
			case 5:
				// Stages 1, 4 and 5 last over 2000 ms, and stages 2 and 3 last over 500 ms.
				// stateTimer is added afterwards, so each check sees the time of earlier frames.
				if (stateTimer > 2000) {
					fadeStage++;
					stateTimer = 0;
				}
				break;
			case 2:
			case 3:
				if (stateTimer > 500) {
					fadeStage++;
					stateTimer = 0;
				}
				break;
			default:
				break;
		}

		stateTimer += elapsed;
	}

	public static final void startLevel(int level, Character m)
	{
		levelIndex = level;
		autoAdvance = false;
		stateTimer = 0;
		fadeStage = 0;
		fadeY = 614;
		fadeX = 614;
		// The level number is shown from 1, so level 0 displays as "1"; the argument slot is
		// cleared afterwards.
		formatArgs[0] = ""+(level + 1); 
		subtitle = getFormattedString( 522, formatArgs );
		formatArgs[0] = null;
		// In mode 0, hasNext is true when this level is the last entry of its group.
		hasNext = gameMode2  == 0 && groupDims[currentLevel].length == levelIndex+1;
		
		// Redraw the gradient background
		Graphics graphics = backBuffer.getGraphics();
		graphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());

		final int width = backBuffer.getWidth();
		// Each band is half the height, rounded up; for example, 321 gives 161 per band.
		final int barHeight = (screenHeight + 1) / 2;

		drawGradient(graphics, 0x0000ff, 0x00ffff, 0, width, 0, barHeight);
		drawGradient(graphics, 0x00ffff, 0x0000ff, 0, width, 0 + barHeight, barHeight);
	}
	
	public static final void drawBackground(Graphics g) 
	{
		int width = backBuffer.getWidth();
		
		// For example, a width of 100 on a 240-wide screen draws at 0, 100 and 200.
		for( int x = 0; x < screenWidth; x += width )
			g.drawImage(backBuffer, x, 0, Graphics.LEFT | Graphics.TOP);
	}

	public static final void initLayout2() 
	{
		getImageAt(66, 0);
		
		horizonY = ( screenHeight >> 1 ) - 0;

		getImageAt(65, 0);
	}
	
	static public final void decayScore(int amount) 
	{
		// The shift drops the remainder, so 10 removes 2, and the result never drops below 0.
		loadProgress -= amount>>2;
		
		if(loadProgress<0) loadProgress = 0;
	}
	
	public static final void setClipFromSprite(Graphics g, int x, int y, short clip_r[], int s_id) 
	{
		clipTop = 0;
		clipBottom = screenHeight;
		clipLeft = 0;
		clipRight = screenWidth;
		
		if (clip_r != null) 
		{
			// clip_r is read as left, top, right and bottom; null keeps the full screen.
			clipLeft = clip_r[0];
			clipRight = clip_r[2];
			clipTop = clip_r[1];
			clipBottom = clip_r[3];
		}
		
		renderSky(g);
	}
	
	public static final void initLayoutMetrics(boolean keepLastPage) 
	{
		Image image = getImageAt(65, 0);
		horizonY = screenHeight - image.getHeight();

		// When either key slot equals downMode, the bottom bar height is taken from the horizon as
		// well.
		if(downMode == keyA || downMode == keyB)
			horizonY -= bottomBarHeight;

		pageCount = (byte) (palettes.length - 1);
		// Pick a random palette page unless the last one is wanted
		if(!keepLastPage) 
			pageCount = (byte)randomInt(pageCount+1);

		loadProgress = 3000;
	}
	
	public static final void addProgress(int amount) 
	{
		// The total is capped at 6000; for example, 5800 plus 500 adds only 200.
		if(loadProgress + amount > 6000)
		{
			amount = 6000-loadProgress;
		}

		loadProgress+=amount;
	}

}
