/*
 * Runs a full-screen MIDP game screen whose behaviour is chosen by the integer state, with most
 * shared values held in static fields read by both this canvas and GameMidlet. start() creates the
 * thread that runs run(). Each pass of that loop calls updateLoading, which advances a loading
 * counter in state 1, runs gameLoop in state 2 or updateTimers in state 3. It then repaints
 * synchronously, sleeps, and stores the frame time in frameDelta, capped at 200. paint() goes
 * through drawScreen, which draws per state and then a bottom soft-key bar, with a wrapped message
 * overlay in state 8.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that run() serves as the body of the game thread; the same loop drives
 * both the per-frame logic and the synchronous repaints.
 */
public final class GameCanvas extends Canvas implements Runnable {
   /**
    * Background image, tiled from the left edge across the whole screen width by paintMenu.
    */
   /**
    * startLevel paints a two-band gradient into this image, and drawBackground tiles it across
    * the screen width.
    */
   /**
    * Off-screen image that updateSlide paints its gradient bands into, after setting the clip to
    * the whole image.
    */
   public static Image backBuffer;
   /**
    * Repaint bits read by paintMenu: 2 redraws the background or dimmed scene, 4 redraws the box
    * when boxed is set; paintMenu resets the value to 0 after each paint. The start value 14
    * is 2|4|8.
    */
   /**
    * Bit mask of areas to redraw: 14 sets bits 2, 4 and 8. run() ORs 14 back in every frame and
    * updateTimers ORs in 2 or 4, and nothing in this class clears it.
    */
   public int dirtyFlags = 14;
   private GameMidlet engine;
   /**
    * The run loop continues only while the running thread equals this field, so replacing or
    * nulling it from another thread ends the loop; volatile makes that write visible to the game
    * thread.
    */
   private volatile Thread gameThread = null;
   /**
    * While set, keyPressed drops every key in state 2; reset2 clears it.
    */
   /**
    * When true, run() returns at once if the thread starts while paused; during the loop it only
    * skips updateLoading, so repainting and frame timing keep going.
    */
   public boolean paused;
   /**
    * Polled by the run loop each frame; handleReset clears it before it does anything else, so one
    * raise gives one reset.
    */
   public static boolean hidden;
   // Current canvas dimensions and virtual screen origin.
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Half of screenHeight, and so half of the fixed 160 returned by getHeight.
    */
   public static int baseY;
   // for centering stuff in x-axis.
   public static int centerX;
   public Font font = null;
   /**
    * Input state. 1 ignores list keys, 2 records key bits, 3 routes keys to the option list, 4
    * and 7 ignore keys, and in 8 any key restores savedState.
    */
   /**
    * Selects behaviour in both update and paint: 1 loading steps, 2 game, 3 timers and paintAll, 4
    * and 7 logo with progress bar, 8 message overlay.
    */
   public int state = 0;
   public boolean dirty2;
   public static String appTitle;
   public static String statusText;
   /**
    * The constructor fills the two rows with the opposite screen corners, (0,0) and (screenWidth,
    * screenHeight).
    */
   public static int[][] rotationMatrix = new int[2][2];
   public static int difficulty = 2;
   /**
    * One entry per difficulty level, filled by initSession.
    */
   /**
    * Sized from difficulty when the class initialises, so it has 2 entries by default; a later
    * change to difficulty does not resize it. updateLoading reads each entry as the tick count for
    * one loading step.
    */
   public static int[] frameDurations = new int[difficulty];
   /**
    * updateLoading uses this as the index of the current loading step into frameDurations.
    */
   public static int loadStep = 0;
   /**
    * updateLoading uses this as the tick counter within the current loading step; it resets to 0
    * each time the step advances.
    */
   public static int loadTicks = 0;
   /**
    * Holds the state that was active before handleReset switched to the message state 8.
    */
   public static int savedState;
   /**
    * Filled lazily by drawMessage from hintText; while it stays non-null, the same wrapped lines
    * are reused.
    */
   public static String[] messageLines;
   // Three ints per option: animation time, velocity and acceleration.
   /**
    * Read in strides of 3, giving 20 triples; updateTimers counts down the first int of each
    * triple by frameDelta and stops it at 0.
    */
   public int[] animData = new int[60];
   public static Image logoImage = null;
   /**
    * Title of the current list, already wrapped to the box width; null when the list has no
    * title.
    */
   private String[] titleLines;
   public static int lineHeight;
   /**
    * When set, the list is drawn as a box over a dimmed scene in the middle of the screen;
    * otherwise it covers nearly the full screen over the tiled background.
    */
   public boolean boxed = true;
   /**
    * Layout bits used by paintOptions. 1 centres each entry, 2 centres the rows vertically, and 4
    * shifts the selected entry right by a sixteenth of the screen width. The start value 20 has
    * bit 4 set and bits 1 and 2 clear.
    */
   public int alignFlags = 20;
   /**
    * Top y of the list area.
    */
   public int areaTop;
   private int marginX;
   /**
    * Width of the list area; setTopAligned always sets it to the full screen width.
    */
   private int areaWidth;
   /**
    * Height of the list area, in pixels.
    */
   private int areaHeight;
   /**
    * Number of entry rows that fit on one page under the title.
    */
   private int pageRows;
   /**
    * Height of the wrapped title block plus one pixel, or 0 when there is no title.
    */
   private int titleHeight;
   /**
    * Rows per page, mirrored from pageRows; paintOptions and the downward scroll use it as the
    * page size.
    */
   public static int visibleItems = 3;
   public static int pageSize = 3;
   /**
    * System face, plain style, small size, by the MIDP Font constants; used for the message
    * overlay.
    */
   public static final Font smallFont = Font.getFont(0, 0, 8);
   /**
    * Arrow images loaded by initLayout. The first is drawn left of centre while the page is
    * scrolled past the top, the second right of centre while more entries lie below.
    */
   private Image arrowUpImage;
   private Image arrowDownImage;
   /**
    * Entries of the current list.
    */
   private String[] optionTexts;
   // Per-option flags: bit 2 hides the entry, bit 1 greys it out.
   public byte[] optionFlags;
   /**
    * Count of entries hidden by their flag, so the shown count is optionTexts.length minus this.
    */
   private byte hiddenCount;
   public boolean active;
   /**
    * Set for scroll-only lists such as showMessage pages: up and down then move the page, not the
    * selection.
    */
   private boolean scrollOnly;
   /**
    * Index of the first entry on the current page, that is, the scroll position.
    */
   private int scrollOffset;
   public int selected;
   private int slideCounter = 0;
   private Font currentFont;
   private static Random random = null;
   private static byte[] dataBuffer;
   private static int dataOffset;
   public static int[] valueTable;
   // Quarter-wave table, values read as unsigned bytes
   public static final byte[] sineTable = {0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79,
         83, 87, 91, 95, 100, 104, 108, 112, 116, 120, 124, -128, -125, -121, -117, -113, -110, -106, -102, -99, -95,
         -92, -89, -85, -82, -79, -75, -72, -69, -66, -63, -60, -58, -55, -52, -49, -47, -44, -42, -39, -37, -35, -33,
         -30, -28, -26, -24, -23, -21, -19, -18, -16, -14, -13, -12, -10, -9, -8, -7, -6, -5, -4, -4, -3, -2, -2, -1,
         -1, -1, -1, -1};
   /**
    * Indexed by a resource type number; a null entry gives that type no extension.
    */
   public static final String[] fileExtensions = new String[]{null, ".png", ".mid", null, null, ".dat", ".plt",
         ".gtf", ".mmf", ".mp3", ".wav", ".qcp", ".ott"};
   private static Object[][] resourceCache;
   private static int[] resourceOffsets;
   /**
    * Bit 0x20 of a resource's flag routes it through cache instead of the record calls.
    */
   private static byte[] resourceFlags;
   private static int[][] resourceIndex = null;
   private static byte[][] resourceBlocks = null;
   private static InputStream resourceStream;
   private static DataInputStream resourceDataStream;
   private static int streamMode = 2;
   private static int streamPosition = 0;
   private static boolean firstLoad = true;
   private static int[] soundIds;
   private static int soundCount = 0;
   private static Object soundLock = new Object();
   private static boolean soundPlaying = false;
   private static GameMidlet owner;
   private static Class resourceClass;
   private static Hashtable imageCache = null;
   public static int[] tempValues;
   public static final byte[] readBuffer = new byte[1024];
   public static boolean dataLoaded = false;
   public static int frameDelta;
   public static long lastFrameTime;
   public static int frameCounter;
   public static GameCanvas activeCanvas;
   public static byte currentLevel = -1;
   public static byte nextLevel;
   public static byte levelType;
   public static byte levelStage;
   public static int levelTime;
   public static byte playerState;
   public static short playerFrame = 0;
   public static byte playerDir;
   public static byte playerAction;
   public static int playerX;
   public static int playerY;
   public static byte playerLives;
   public static int playerScore;
   public static GameMidlet midletInstance;
   public static Object paintLock = new Object();
   public static long startTime = -1L;
   public static String messageText;
   public static int menuIndex;
   /**
    * Phases used here: -1 leaves gameLoop idle, 1 means loading has finished, 2 runs a full load,
    * 3 runs the game, and 20 and 23 tear the game down.
    */
   /**
    * Changed only through setPhase, so phaseTime, phaseChanged and the viewport are updated
    * together with it.
    */
   public static int phase;
   public static boolean menuChanged;
   public static int menuOffset;
   public static int menuCount;
   // Key bits: pressed since last check, currently held, released since last check.
   public static int keysPressed;
   public static int keysHeld;
   public static int keysReleased;
   public static int selectedItem = -1;
   public static int scrollX;
   public static int scrollY;
   public static int targetX;
   public static int targetY;
   public static boolean scrolling = false;
   private static final short[] bounds = new short[4];
   public static int viewWidth;
   public static int viewHeight;
   public static boolean showHud;
   public static int timerValue;
   public static int timerLimit;
   public static int timerStep;
   public static String hudText;
   public static boolean hudVisible;
   public static byte hudMode;
   public static int hudColor;
   public static final int[][] colorPairs = new int[][]{{2998271, 1599625}, {16448250, 7895160},
         {16771842, 13466114}, {16534604, 7603204}};
   public static final byte[][] directionTable = new byte[][]{{3, 1, 0, 3}, {0, 1, 0, 1}, {0, 1, 0, 1},
         {3, 1, 3, 1}, {3, 0, 3, 0}, {3, 3, 3, 3}, {0, 0, 0, 0}, {1, 1, 1, 1}, {2, 2, 2, 2}};
   public static int tileX;
   public static int tileY;
   public static int tileWidth;
   public static int tileHeight;
   public static int tileCount;
   public static final int[] objectSizes = new int[]{0, 67, 4, 0, 0, 13, 20, 0, 0, 0, 0, 0, 0};
   public static final byte[] objectFlags = new byte[]{0, 2, 6, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34,
         34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34, 34,
         34, 34, 34, 34, 34, 34, 6, 6, 38, 38, 2, 2, 34, 34, 64, 64, 64, 64, 64, 64, 64, 64, 64, 68, 0, 2, 2, 2, 0,
         64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 64, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 6, 2, 2, 2, 2};
   public static final short[] rectBuffer = new short[4];
   /**
    * Shared by every readString call, so readString must not run on two threads at once.
    */
   public static StringBuffer textBuffer = new StringBuffer(256);
   public static int textLength = 0;
   public static byte inputMode;
   public static byte inputIndex;
   public static Sprite[] sprites;
   public static boolean spritesReady;
   public static int worldX;
   public static int worldY;
   public static int worldWidth;
   public static int worldHeight;
   public static int spawnX;
   public static int spawnY;
   public static String levelName;
   public static byte effectType;
   public static boolean effectActive;
   public static short effectTimer;
   public static short effectDuration;
   public static Sprite player;
   public static int playerSpeed;
   public static int playerJump;
   public static int playerHealth;
   public static boolean onGround;
   public static boolean jumping;
   public static boolean falling;
   public static short jumpTimer;
   public static byte jumpCount;
   public static int comboCount;
   public static short comboTimer;
   public static int bonusPoints;
   public static int bonusTime;
   public static byte bonusType;
   public static int collectedItems;
   public static byte itemType;
   public static boolean levelComplete;
   public static boolean gameOver;
   public static int totalScore;
   public static int highScore;
   public static byte[] saveData;
   public static final byte[] rewardValues = new byte[]{2, 3, 5};
   public static boolean soundOn = false;
   public static boolean vibrationOn = false;
   public static boolean musicOn;
   public static byte volume;
   public static boolean showIntro;
   public static boolean showHelp;
   public static boolean showCredits;
   public static Sprite enemy;
   public static byte enemyType;
   public static boolean bossActive;
   public static boolean bossDefeated;
   public static boolean warningShown;
   public static boolean pauseRequested;
   public static boolean exitRequested;
   public static short bossHealth;
   public static int bossTimer;
   public static byte stateOff = 0;
   public static byte stateOn = 1;
   public static byte stateBlink = 2;
   /**
    * Copied from stateOn when the class initialises, so a later change to the static stateOn byte
    * does not change this constant.
    */
   public static final byte defaultOn = stateOn;
   public static final byte defaultOff = stateOff;
   public static Sprite focusObject;
   public static Sprite lastObject;
   public static short focusX;
   public static short focusY;
   public static int objectCount;
   public static short[] counters = new short[5];
   /**
    * Bitmask of HUD areas to repaint: bits 0 to 4 cover the top bar, bits 5 to 7 the bottom bar.
    */
   public static short dirtyFlags2;
   public static int frameIndex;
   public static boolean frameChanged;
   public static short animFrame;
   public static short animTimer;
   public static short animSpeed;
   public static int animCount;
   public static short panelX;
   public static short panelY;
   public static short panelWidth;
   public static short panelHeight;
   public static short panelTargetX;
   public static short panelTargetY;
   public static byte panelState;
   public static int menuX;
   public static int menuY;
   public static int menuWidth;
   public static int menuHeight;
   public static int menuItemHeight;
   public static int menuScroll;
   public static int menuSelection;
   /**
    * Nine entries, matching the nine positions held in itemX and itemY.
    */
   public static String[] menuItems = new String[9];
   public static String menuTitle = null;
   public static String[] helpLines;
   public static String[] aboutLines;
   public static String[] optionLabels;
   public static String[] languageNames = new String[]{"ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO",
         "ESPA\u00d1OL", "PORTUGU\u00caS"};
   public static int languageIndex;
   public static int textIndex;
   public static int textCount;
   public static byte[] languageData;
   public static String[] stringTable = null;
   public static byte[] stringFlags = null;
   public static String[] dialogTexts = null;
   public static byte[] dialogFlags = null;
   public static String[] itemNames;
   public static byte[] itemFlags;
   public static String[] levelNames;
   public static String[] tipTexts;
   public static String yesText;
   public static String noText;
   public static String backText;
   public static String hintText;
   public static String[] creditLines = null;
   public static int textX;
   public static int textY;
   public static int textWidth;
   public static short[] itemX = new short[9];
   public static short[] itemY = new short[9];
   public static short[] buttonX = new short[5];
   public static short[] buttonY = new short[5];
   public static Image[] arrowImages = new Image[2];
   public static int arrowFrame;
   public static int arrowTimer;
   public static boolean leftArrow;
   public static boolean rightArrow;
   public static short cursorX;
   public static short cursorY;
   public static byte cursorType;
   public static boolean cursorVisible;
   public static byte popupType;
   public static int[][] particles = new int[15][3];
   public static String[] popupLines;
   public static short[][] pathPoints;
   public static String[][] pageTexts;
   public static byte[][][] mapLayers;
   public static short mapX;
   public static short mapY;
   public static short mapWidth;
   public static short mapHeight;
   public static short[] mapRow;
   public static short[][] collisionMap;
   public static short[][] objectMap;
   public static short[] triggerList;
   public static final int[] specialKeys = new int[]{41, 45};
   public static final int[] cycleOrder = new int[]{0, 1, 2, 0, 1, 2, 0};
   public static int cycleIndex = 0;

   static {
      int[] angleSteps = {0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 15, 16, 17, 18, 19, 21, 22, 23, 24, 26, 27, 28,
            30, 31, 32, 34, 35, 36, 38, 39, 41, 42, 44, 46, 47, 49, 51, 53, 55, 57, 59, 61, 64, 66, 70, 73, 78, 90};
      int[] angleTable = {180, 167, 162, 158, 155, 152, 150, 147, 145, 143, 141, 139, 137, 135, 133, 131, 130, 128,
            126, 125, 123, 122, 120, 119, 117, 116, 114, 113, 112, 110, 109, 108, 106, 105, 104, 102, 101, 100, 98,
            97, 96, 95, 93, 92, 91, 89, 88, 87, 86, 84, 83, 82, 81, 79, 78, 77, 75, 74, 73, 71, 70, 69, 67, 66, 65,
            63, 62, 60, 59, 57, 56, 54, 53, 51, 49, 48, 46, 44, 42, 40, 38, 36, 34, 32, 29, 27, 24, 21, 17, 12, 0};
      byte[] rootTable = {0, 16, 22, 27, 32, 35, 39, 42, 45, 48, 50, 53, 55, 57, 59, 61, 64, 65, 67, 69, 71, 73, 75,
            76, 78, 80, 81, 83, 84, 86, 87, 89, 90, 91, 93, 94, 96, 97, 98, 99, 101, 102, 103, 104, 106, 107, 108,
            109, 110, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126, -128, -128, -127,
            -126, -125, -124, -123, -122, -121, -120, -119, -118, -117, -116, -115, -114, -113, -112, -112, -111,
            -110, -109, -108, -107, -106, -106, -105, -104, -103, -102, -101, -101, -100, -99, -98, -97, -96, -96,
            -95, -94, -93, -93, -92, -91, -90, -89, -89, -88, -87, -86, -86, -85, -84, -83, -83, -82, -81, -80, -80,
            -79, -78, -78, -77, -76, -75, -75, -74, -73, -73, -72, -71, -71, -70, -69, -69, -68, -67, -67, -66, -65,
            -64, -64, -63, -63, -62, -61, -61, -60, -59, -59, -58, -57, -57, -56, -55, -55, -54, -53, -53, -52, -52,
            -51, -50, -50, -49, -48, -48, -47, -47, -46, -45, -45, -44, -44, -43, -42, -42, -41, -41, -40, -39, -39,
            -38, -38, -37, -37, -36, -35, -35, -34, -34, -33, -32, -32, -31, -31, -30, -30, -29, -29, -28, -27, -27,
            -26, -26, -25, -25, -24, -24, -23, -22, -22, -21, -21, -20, -20, -19, -19, -18, -18, -17, -16, -16, -15,
            -15, -14, -14, -13, -13, -12, -12, -11, -11, -10, -10, -9, -9, -8, -8, -7, -7, -6, -6, -5, -5, -4, -4, -3,
            -3, -2, -2, -1};
      int startIndex = 0;
      (new byte[1])[0] = 0;
      int[] offsetPair = {27, 15};
      int[] originPair = {0, 10};
   }

   /**
    * Full-screen mode is set before the size is read, so getWidth reports the full-screen width.
    * Height comes from the getHeight override, so with a 128-pixel-wide display centerX is 64 and
    * baseY is 80.
    */
   public GameCanvas(GameMidlet midlet) {
      this.engine = midlet;
      this.setFullScreenMode(true);
      screenWidth = this.getWidth();
      screenHeight = this.getHeight() + 0;
      centerX = screenWidth >> 1;
      baseY = screenHeight >> 1;
      rotationMatrix[0][0] = 0;
      rotationMatrix[0][1] = 0;
      rotationMatrix[1][0] = screenWidth;
      rotationMatrix[1][1] = screenHeight;
   }

   // Fixed logical screen height
   public final int getHeight() {
      // Because this overrides Canvas.getHeight, every layout value derived from screenHeight
      // assumes 160 pixels, whatever the display reports.
      return 160;
   }

   /**
    * drawScreen calls this only while font is null, so it runs once on the first paint; it sets a
    * bold, medium-size system font.
    */
   private void loadFonts(Graphics graphics) {
      this.font = Font.getFont(0, 1, 0);
      Font.getFont(0, 1, 16);
   }

   /**
    * Loop body of the game thread: update, synchronous repaint, sleep, then frame timing.
    */
   public final void run() {
      if (this.paused) {
         return;
      }

      // Seeds the timer so that the first frame's elapsed time is measured from thread start, not
      // from an earlier run.
      lastFrameTime = System.currentTimeMillis();
      Thread current = Thread.currentThread();
      long totalTime = 0L;

      try {
         while(current == this.gameThread) {
            // Once the clock passes GameMidlet.limitTime, limitActive is cleared on every later
            // frame.
            if (lastFrameTime > GameMidlet.limitTime) {
               GameMidlet.limitActive = false;
            }

            ++frameCounter;
            // Sampled before update and paint, so the elapsed value measures from the previous
            // frame's sample and includes that frame's work and sleeps.
            long now = System.currentTimeMillis();
            if (hidden) {
               this.handleReset();
            }

            if (!this.paused) {
               this.updateLoading();
            }

            this.repaint();
            this.serviceRepaints();
            int sleepCount = 0;

            try {
               // A fixed 5 ms yield each frame, even in states without a minimum frame time.
               Thread.sleep(5);
            } catch (Exception ignored) {
            }

            long elapsed = now - lastFrameTime;
            // Enforces at least 10 ms per frame in states 2 and 3; for example, an elapsed time of
            // 4 ms sleeps 6 ms more and is measured again.
            if ((state == 2 || state == 3) && elapsed < 10L) {
               try {
                  Thread.sleep(10L - elapsed);
                  now = System.currentTimeMillis();
                  elapsed = now - lastFrameTime;
               } catch (InterruptedException ignored) {
               }
            }

            frameDelta = (int)elapsed;
            lastFrameTime = now;
            // In state 2, updateLoading also calls checkTimeout, but that call sees the previous
            // frame's stored value; this call sees the newly measured time.
            if (state == 2 && phase == 3) {
               this.checkTimeout();
            }

            // The cap comes after the timeout check, so a 350 ms stall can still trigger
            // checkTimeout while game logic on the next frame sees only 200.
            if (frameDelta > 200) {
               frameDelta = 200;
            }

            // Marks areas 2, 4 and 8 for redraw again before the next pass.
            this.dirtyFlags |= 14;
         }
      } catch (Exception ignored) {
      }

   }

   /**
    * Per-frame update chosen by state; in states other than 1, 2 and 3 it does nothing.
    */
   private void updateLoading() {
      if (state == 1) {
         // Loading advances only while loadStep is below the last index. With 2 entries and
         // frameDurations[0] equal to 3, four calls push loadTicks to 4, loadStep becomes 1, and
         // onLoadingDone fires once; after that the guard stops further steps.
         if (loadStep < frameDurations.length - 1) {
            try {
               // Each loading tick takes at least 50 ms, so a step lasts roughly
               // (frameDurations[loadStep] + 1) times 50 ms.
               Thread.sleep(50L);
            } catch (Exception ignored) {
            }

            ++loadTicks;
            if (loadTicks > frameDurations[loadStep]) {
               loadTicks = 0;
               if (loadStep < frameDurations.length - 1) {
                  ++loadStep;
                  if (loadStep >= frameDurations.length - 1) {
                     // Repaints synchronously at once so the screen reflects the finished load
                     // before the next frame.
                     this.engine.onLoadingDone();
                     this.repaint();
                     this.serviceRepaints();
                     return;
                  }
               }
            }
         }
      } else if (state == 2 || state == 3) {
         // State 2 runs gameLoop and then the frame-time check; state 3 only counts down animation
         // timers.
         if (state == 2) {
            gameLoop();
            this.checkTimeout();
            return;
         }

         this.updateTimers();
         return;
      }

   }

   /**
    * Reacts to the hidden flag: it clears the key masks, then either leaves the
    * game for screen 25 or saves the state and switches to the message overlay.
    */
   private void handleReset() {
      hidden = false;
      keysPressed = 0;
      keysHeld = 0;
      keysReleased = 0;
      // Already showing the message; returning here keeps savedState from being overwritten with
      // 8.
      if (state == 8) {
         return;
      } else {
         // Suspends everything before changing screens, in both the state 2 path and the other
         // states.
         GameMidlet.suspendAll();
         if (state == 2) {
            this.engine.showScreen(25);
            return;
         } else if (hintText != null) {
            keysPressed = 0;
            keysHeld = 0;
            keysReleased = 0;
            savedState = state;
            state = 8;
         }

      }
   }

   /**
    * Posts the event only while key slot 0 is held during loading state 1.
    */
   private void handleFire() {
      if (GameMidlet.keyStates[0] && state == 1) {
         GameMidlet.postEvent(131074);
      }

   }

   /**
    * A maxFrameTime of 0 or less turns the check off; with a limit of 1000, a 1500 ms frame clears
    * hidden and shows screen 25.
    */
   private void checkTimeout() {
      if (GameMidlet.maxFrameTime > 0 && frameDelta > GameMidlet.maxFrameTime) {
         hidden = false;
         this.engine.showScreen(25);
      }

   }

   /**
    * On the call that finds messageLines null, it only fills the background and wraps the text, so
    * the lines first appear on the next paint.
    */
   private static void drawMessage(Graphics graphics) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(423618);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setFont(smallFont);
      graphics.setColor(11983344);
      if (messageLines == null) {
         messageLines = wrapText(hintText, screenWidth - 4, smallFont);
      } else {
         // Starts above the centre line by (n - 1) line heights: with 3 lines, lineHeight 12 and
         // height 160, the lines are drawn at y 56, 68 and 80. Anchor 17 centres each line
         // horizontally from its top.
         int y = (screenHeight >> 1) - lineHeight * (messageLines.length - 1);

         for(int line = 0; line < messageLines.length; y += lineHeight) {
            graphics.drawString(messageLines[line], centerX, y, 17);
            ++line;
         }

      }
   }

   /**
    * Counts down the animation timers and ticks the active sprite by the frame time, setting dirty
    * bit 4 when boxed is set and bit 2 otherwise.
    */
   public final void updateTimers() {
      int flag = 2;
      int noFlags = 0;
      if (this.boxed) {
         flag = 4;
      }

      // Walks the triples from index 57 down to 0; for example, a remaining value of 30 with
      // frameDelta at 45 becomes 0, not -15.
      for(int index = this.animData.length - 3; index > -1; index -= 3) {
         int remaining;
         if ((remaining = this.animData[index + 0]) > 0) {
            this.dirtyFlags |= flag;
            int next;
            if ((next = remaining - frameDelta) < 0) {
               next = 0;
            }

            this.animData[index + 0] = next;
         }
      }

      // Sprite ticking needs canScroll, full-screen mode and a non-null active sprite; in box mode
      // only the countdowns run.
      if (this.canScroll() && !this.boxed && GameMidlet.activeSprite != null) {
         this.dirtyFlags |= flag;
         Sprite.tick(GameMidlet.activeSprite, frameDelta);
      }

      if (this.dirtyFlags != noFlags) {
         this.repaint();
      }

   }

   /**
    * The thread keeps looping and repainting; only updateLoading is skipped until resume.
    */
   public final void pause() {
      keysPressed = 0;
      keysHeld = 0;
      keysReleased = 0;
      this.paused = true;
   }

   public final void resume() {
      this.paused = false;
   }

   /**
    * Resetting lastFrameTime keeps the pause from counting as one long frame. A thread is created
    * only when gameThread is null, and it runs activeCanvas.
    */
   public final void start() {
      this.paused = false;
      lastFrameTime = System.currentTimeMillis();
      if (this.gameThread == null) {
         this.paused = false;
         this.gameThread = new Thread(activeCanvas);
         this.gameThread.start();
      }

   }

   /**
    * Exceptions are caught here so that a failed frame is not passed to the system painter; the
    * message overlay is drawn last so it covers the screen.
    */
   public final void paint(Graphics graphics) {
      try {
         this.drawScreen(graphics);
         if (state == 8) {
            drawMessage(graphics);
         }
      } catch (Exception ignored) {
      }

   }

   /**
    * States 1, 4 and 7 return before the soft-key bar; states 2 and 3, and any other state, fall
    * through to draw it.
    */
   public final void drawScreen(Graphics graphics) {
      try {
         if (font == null) {
            this.loadFonts(graphics);
         }

         if (state == 2) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            this.paintScreen(graphics);
         } else {
            if (state == 1) {
               this.paintMenu(graphics);
               return;
            }

            if (state == 7) {
               graphics.setColor(0);
               graphics.fillRect(0, 0, screenWidth, screenHeight);
               if (logoImage == null) {
                  logoImage = getImageVariant(2, 0);
               }

               if (logoImage != null) {
                  logoImage.getWidth();
                  int logoHeight = logoImage.getHeight();
                  // Addition binds before the shift: with height 160 and a 40-pixel logo, barY is
                  // 101 and the logo is centred (anchor 3) at y 50.
                  int barY = (screenHeight + logoHeight >> 1) + 1;
                  graphics.drawImage(logoImage, centerX, barY >> 1, 3);
                  graphics.setColor(0);
                  // Fill width scales progress to the bar: width 128, progress 50 and total 100
                  // give (50 × 108) / 100 = 54 pixels.
                  GameMidlet.drawProgressBar(graphics, 10, barY, screenWidth - 20, 3,
                        GameMidlet.loadProgress * (screenWidth - 20) / GameMidlet.loadTotal,
                        "" + GameMidlet.loadProgress + "%");
               }

               // Drops the cached logo once loading reaches 100, so the next state that needs it
               // loads it again.
               if (GameMidlet.loadProgress == 100) {
                  logoImage = null;
               }
               return;
            }

            if (state == 4) {
               graphics.setColor(0);
               graphics.fillRect(0, 0, screenWidth, screenHeight);
               if (logoImage == null) {
                  logoImage = getImageVariant(2, 0);
               }

               if (logoImage != null) {
                  logoImage.getWidth();
                  int logoHeight = logoImage.getHeight();
                  int barY = (screenHeight + logoHeight >> 1) + 1;
                  graphics.drawImage(logoImage, centerX, barY >> 1, 3);
                  GameMidlet.drawProgressBar(graphics, 10, barY, screenWidth - 20, 3,
                        GameMidlet.initProgress * (screenWidth - 20) / GameMidlet.initTotal, "");
               }
               return;
            }

            if (state == 3) {
               this.paintAll(graphics);
            }
         }

         // Soft key bar along the bottom edge; slides out while screen 24 is shown
         graphics.setClip(0, 0, screenWidth, screenHeight);
         int barX = 0 + 0;
         int barWidth = screenWidth - 0;
         // The bar is 18 pixels tall, flush with the bottom of the 160-pixel logical screen.
         int barTop = screenHeight - 18 - 0;
         if (this.engine.currentScreen == 24) {
            barTop = screenHeight - 18 - 0;
            // slideCounter counts paints while screen 24 is shown; after 5 paints the bar drops
            // one pixel per paint, so at 10 barTop is 160 - 18 + 5 = 147.
            if (this.slideCounter > 5) {
               barTop += this.slideCounter - 5;
            }

            // Counting stops once the bar is fully below the screen, which ends the slide.
            if (barTop <= screenHeight) {
               ++this.slideCounter;
               dirtyFlags2 |= 0xe0;
            }
         }

         // The clip limits drawing to the visible part of the bar.
         if (barTop < screenHeight) {
            graphics.setClip(barX, barTop, barWidth, 18);
            Object leftExtra = null;
            Object rightExtra = null;
            String leftLabel = appTitle;
            String rightLabel = statusText;
            // The background strip is drawn only when at least one label is non-empty, but
            // null-checked labels are still drawn over the screen beneath.
            if (leftLabel != null && !leftLabel.equals("") || rightLabel != null && !rightLabel.equals("")) {
               graphics.setColor(16755200);
               graphics.fillRect(barX, barTop + 1, barWidth, 18);
            }

            if (leftLabel != null) {
               graphics.setFont(this.currentFont);
               graphics.setColor(0);
               // A black copy one pixel right and down, then white on top, gives a drop shadow.
               // The subtraction binds before the shift, so with lineHeight 12 the text sits 3
               // pixels below the bar's top line; anchor 20 is top-left.
               graphics.drawString(leftLabel, 3 + 1, barTop + 1 + (18 - lineHeight >> 1) + 1, 20);
               graphics.setColor(16777215);
               graphics.drawString(leftLabel, 3, barTop + 1 + (18 - lineHeight >> 1), 20);
            }

            if (rightLabel != null) {
               graphics.setFont(this.currentFont);
               graphics.setColor(0);
               // Anchor 24 right-aligns the label 3 pixels in from the right edge, with the same
               // shadow offset.
               graphics.drawString(rightLabel, barX + barWidth - 3 - 0 + 1, barTop + 1 + (18 - lineHeight >> 1) + 1, 24);
               graphics.setColor(16777215);
               graphics.drawString(rightLabel, barX + barWidth - 3 - 0, barTop + 1 + (18 - lineHeight >> 1), 24);
            }
         }
      } catch (NullPointerException e) {
         // Only a NullPointerException is handled here; other exceptions reach paint's catch.
         e.printStackTrace();
      }

   }

   // menus, keys, soft keys
   /*
    * Draws a game screen and an option list on a MIDP canvas, turns key events into bit masks, and
    * reads and writes byte records in record stores. In state 2, key presses set pressed and held
    * bits and releases set released bits, always under the shared lock; moveSelection clears the
    * pressed and released bits as it moves through the list. setTopAligned fixes the list area, then
    * showOptions or showMessage fill it and work out how many rows fit. paintAll draws the background
    * or box through paintMenu and then the entries through paintOptions, and all of these share the
    * list state held in instance fields.
    */
   /**
    * Canvas that paints the menu and option list and collects key input into static bit masks that
    * the rest of the game can poll.
    */

   public static boolean inLevel;
   /**
    * gameLoop holds this monitor while it advances the world and clears the per-frame key
    * masks.
    */
   /**
    * Monitor held by the key handlers while they change the key bit masks.
    */
   public static Object lock;
   /**
    * Bar positions move from 614 toward 0 in stage 0 and toward 716 in stage 6.
    */
   public static int fadeX;
   public static byte gameMode2;

   /**
    * Set when the box is drawn over the game scene, so that the scene beneath is painted again.
    */
   public static boolean needsRedraw;

   /**
    * Paints a black screen while a level is running or phase is -1 or 20, and otherwise hands off
    * to paintScreen2. Any exception thrown while painting is dropped.
    */
   public final void paintScreen(Graphics graphics) {
      try {
         if (!inLevel && phase != -1 && phase != 20) {
            paintScreen2(graphics);
            return;
         }
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
      }
      catch (Exception e) {
      }
   }

   /**
    * Returns to list input (state 3), so keyPressed sends keys to handleKey, and marks the
    * background and box for repaint.
    */
   public final void reset2() {
      this.paused = false;
      phase = -1;
      this.state = 3;
      this.dirtyFlags = 14;
   }

   public final void hideNotify() {
      hidden = true;
      this.pause();
   }

   public final void showNotify() {
      this.resume();
   }

   /**
    * Tests the pressed bits against mask. On a match, all pressed bits are cleared, not only
    * those in mask, so one press answers at most one query.
    */
   public static final boolean consumeKey(int mask) {
      if ((keysPressed & mask) != 0) {
         keysPressed = 0;
         return true;
      }
      return false;
   }

   /**
    * Records key presses as bits in state 2 and otherwise forwards them by state. While a level
    * runs, while loading, or in states 4 and 7, keys are dropped.
    */
   public final void keyPressed(int keyCode) {
      if (inLevel) {
         return;
      }
      if (this.state == 2 && gameMode2 == 12) {
         return;
      }
      if (GameMidlet.loading) {
         return;
      }
      if (this.state == 4 || this.state == 7) {
         return;
      }
      if (this.state == 2) {
         if (this.paused) {
            return;
         }
         Object object = lock;
         synchronized (object) {
            int action = keyCode;
            try {
               // getGameAction can throw for a key code with no game action; action then
               // keeps the raw key code and matches no case below.
               action = this.getGameAction(keyCode);
            }
            catch (Exception e) {}
            switch (action) {
               // Game actions UP, LEFT, DOWN, RIGHT and FIRE map to bits 1, 4, 2, 8 and 16.
               // Each press sets both the pressed and held masks.
               case 1: {
                  keysPressed = keysPressed | 1;
                  keysHeld = keysHeld | 1;
                  break;
               }
               case 2: {
                  keysPressed = keysPressed | 4;
                  keysHeld = keysHeld | 4;
                  break;
               }
               case 6: {
                  keysPressed = keysPressed | 2;
                  keysHeld = keysHeld | 2;
                  break;
               }
               case 5: {
                  keysPressed = keysPressed | 8;
                  keysHeld = keysHeld | 8;
                  break;
               }
               case 8: {
                  keysPressed = keysPressed | 16;
                  keysHeld = keysHeld | 16;
               }
            }
            // Digit keys 0-9 map to bits 5..14.
            if (keyCode >= 48 && keyCode <= 57) {
               // The shift binds after the addition: key '3' (51) gives 1 << 8 = 256. The
               // early return means a digit never reaches the '*', '#' or -6/-7 handling.
               int bit = 1 << 5 + (keyCode - 48);
               keysPressed = keysPressed | bit;
               keysHeld = keysHeld | bit;
               return;
            }
            switch (keyCode) {
               // '*' (42) sets bit 65536 and '#' (35) sets bit 32768, both just above the
               // digit bits.
               case 42: {
                  keysPressed = keysPressed | 65536;
                  keysHeld = keysHeld | 65536;
                  break;
               }
               case 35: {
                  keysPressed = keysPressed | 32768;
                  keysHeld = keysHeld | 32768;
                  break;
               }
               // Key codes -6 and -7 bypass the bit masks and go to the option list even
               // during play.
               case -6: 
               case -7: {
                  this.handleKey(keyCode);
                  break;
               }
            }
            return;
         }
      }
      if (this.state == 3) {
         this.handleKey(keyCode);
         return;
      }
      // Any key in state 8 restores the saved state, resumes, and then calls handleFire.
      if (this.state == 8) {
         this.state = savedState;
         this.resume();
         this.handleFire();
      }
   }

   /**
    * Mirrors keyPressed for releases, only in state 2: the released bit is set and the held bit
    * cleared. Each negative constant is the complement of the bit, e.g. -5 is ~4.
    */
   public final void keyReleased(int keyCode) {
      if (this.state != 2) {
         return;
      }
      Object object = lock;
      synchronized (object) {
         int action = keyCode;
         try {
            action = this.getGameAction(keyCode);
         }
         catch (Exception e) {}
         switch (action) {
            case 1: {
               keysReleased = keysReleased | 1;
               keysHeld = keysHeld & -2;
               break;
            }
            case 2: {
               keysReleased = keysReleased | 4;
               keysHeld = keysHeld & -5;
               break;
            }
            case 6: {
               keysReleased = keysReleased | 2;
               keysHeld = keysHeld & -3;
               break;
            }
            case 5: {
               keysReleased = keysReleased | 8;
               keysHeld = keysHeld & -9;
               break;
            }
            case 8: {
               keysReleased = keysReleased | 16;
               keysHeld = keysHeld & -17;
            }
         }
         // Same digit mapping as keyPressed, so a press and its release touch the same bit.
         if (keyCode >= 48 && keyCode <= 57) {
            int bit = 1 << 5 + (keyCode - 48);
            keysReleased = keysReleased | bit;
            keysHeld = keysHeld & ~bit;
            return;
         }
         switch (keyCode) {
            case 42: {
               keysReleased = keysReleased | 65536;
               keysHeld = keysHeld & -65537;
               break;
            }
            case 35: {
               keysReleased = keysReleased | 32768;
               keysHeld = keysHeld & -32769;
            }
         }
         return;
      }
   }

   public final void keyRepeated(int keyCode) {
   }

   /**
    * Clears both labels, fills frameDurations and enters state 1. Normally level i gets 35 / (i +
    * 1), giving 35 and 17 for the two levels; in fastMode every level gets 1.
    */
   public final void initSession() {
      this.clearSoftKeys();
      int i = 0;
      while (i < difficulty) {
         if (GameMidlet.fastMode) {
            frameDurations[i] = 1;
         } else {
            frameDurations[i] = 35 / (i + 1);
         }
         ++i;
      }
      if (GameMidlet.keyHeld[0]) {
         GameMidlet.sendKey(131074);
      }
      this.state = 1;
   }

   /**
    * In state 1, tiles the background at the top and centres image 52/0 at (centerX, baseY).
    * Otherwise it repaints only the parts named by dirtyFlags and then clears them.
    */
   public final void paintMenu(Graphics graphics) {
      if (this.state == 1) {
         int tileWidth = backBuffer.getWidth();
         int x = 0;
         while (x < screenWidth) {
            graphics.drawImage(backBuffer, x, 0, 20);
            x += tileWidth;
         }
         graphics.drawImage(GameCanvas.getImageAt(52, 0), centerX, baseY + 0, 3);
         return;
      }
      if ((this.dirtyFlags & 2) != 0) {
         // Box mode paints the scene first and sets bit 4, so the box is always drawn over the
         // fresh scene in the same pass.
         if (this.boxed) {
            this.dirtyFlags |= 4;
            needsRedraw = true;
            this.paintScreen(graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            // Darken the scene behind the box with every other line.
            int y = 1;
            while (y < screenHeight) {
               graphics.drawLine(0, y, screenWidth, y);
               y += 2;
            }
         } else {
            // Full-screen mode tiles the background at the list top and centres image 52/15
            // vertically in the list area, at areaTop plus half its height.
            int tileWidth = backBuffer.getWidth();
            int x = 0;
            while (x < screenWidth) {
               graphics.drawImage(backBuffer, x, this.areaTop, 20);
               x += tileWidth;
            }
            graphics.drawImage(GameCanvas.getImageAt(52, 15), centerX, this.areaTop + (this.areaHeight >> 1), 3);
         }
      }
      // Fills the box and draws 2-pixel bars just above and just below it, all spanning the list
      // width.
      if ((this.dirtyFlags & 4) != 0 && this.boxed) {
         graphics.setColor(78943);
         graphics.fillRect(0, this.areaTop, this.areaWidth, this.areaHeight);
         graphics.setColor(16755200);
         graphics.fillRect(0, this.areaTop - 2, this.areaWidth, 2);
         graphics.fillRect(0, this.areaTop + this.areaHeight, this.areaWidth, 2);
      }
      this.dirtyFlags = 0;
   }

   /**
    * Resets the clip to the full screen, because paintOptions leaves its own clip set, and then
    * draws the list only while one is active.
    */
   public final void paintAll(Graphics graphics) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      this.paintMenu(graphics);
      if (this.active && this.dirtyFlags != 8) {
         this.paintOptions(graphics);
      }
   }

   /**
    * Passes a key to the option list and repaints when the list changed.
    */
   public final void handleKey(int keyCode) {
      // Keys are dropped while dirty2 is set or in state 1. Bit 4 redraws only the box; bit 2
      // redraws the whole background.
      if (this.dirty2) {
         return;
      }
      if (this.state == 1) {
         return;
      }
      int action = keyCode;
      try {
         action = this.getGameAction(keyCode);
      }
      catch (Exception e) {
      }
      boolean changed = this.moveSelection(keyCode, action);
      if (changed) {
         this.dirtyFlags |= this.boxed ? 4 : 2;
         this.repaint();
      }
   }

   /**
    * True for a list whose entries can be selected, that is, active and not scroll-only;
    * paintOptions picks its drawing branch on this.
    */
   public final boolean canScroll() {
      if (this.active && !this.scrollOnly) {
         return true;
      }
      return false;
   }

   /**
    * Shows a text page: the text is wrapped to the page width and listed
    * under the title as a scroll-only list.
    */
   public final void showMessage(String title, String text) {
      // The shift binds after the addition, so the width is screenWidth - 2*(marginX + 1) - 15.
      // With marginX 1 on a 176-pixel screen that is 157. Clearing the flags afterwards makes
      // every line count as shown.
      this.showOptions(title, GameCanvas.wrapText(text, screenWidth - (this.marginX + 1 << 1) - 15, smallFont), true, false);
      this.active = true;
      this.scrollOnly = true;
      this.optionFlags = null;
   }

   /**
    * Same as showOptionsWithFlags with no per-entry flags.
    */
   public final void showOptions(String title, String[] options, boolean scrollOnly, boolean animate) {
      this.showOptionsWithFlags(title, options, null, scrollOnly, animate);
   }

   /**
    * Installs the entries and works out rows per page from areaHeight, the height set by the
    * latest setTopAligned. A flags array, when given, must be at least as long as options.
    */
   public final void showOptionsWithFlags(String title, String[] options, byte[] flags, boolean scrollOnly, boolean animate) {
      int rowHeight = lineHeight + 1;
      this.titleHeight = 0;
      this.titleLines = null;
      if (title != null) {
         int width;
         // The title is wrapped to the screen width less an eighth and 2 pixels: 176 - (2 + 22)
         // = 152 on a 176-pixel screen.
         this.titleLines = GameCanvas.wrapText(title, (width = screenWidth) - (2 + (width >> 3)), smallFont);
         this.titleHeight = this.titleLines.length * rowHeight;
         if (0 > this.titleHeight) {
            this.titleHeight = 0;
         }
         ++this.titleHeight;
      }
      this.optionTexts = options;
      this.optionFlags = flags;
      this.active = true;
      this.scrollOnly = scrollOnly;
      // Space for rows is the area height less 2, less the title block and a 1-pixel gap when
      // there is a title.
      int listHeight = this.areaHeight - 2;
      if (this.titleHeight > 0) {
         listHeight -= this.titleHeight + 1;
      }
      this.pageRows = listHeight / rowHeight + 0;
      int count = this.optionTexts.length;
      int visible = 0;
      if (this.optionFlags == null) {
         visible = count;
      } else {
         // Counts entries whose hide bit is clear; hiddenCount then holds the hidden count.
         for (int i = count - 1; i >= 0; --i) {
            if ((this.optionFlags[i] & 2) != 0) continue;
            ++visible;
         }
      }
      this.hiddenCount = (byte)(count - visible);
      // Leave room for the scroll arrow when not all entries fit.
      if (this.pageRows < count - this.hiddenCount) {
         // The page shrinks by the arrow image height plus one, so arrowUpImage must already be
         // loaded by initLayout.
         this.pageRows = (listHeight - (this.arrowUpImage.getHeight() + 1)) / rowHeight + 0;
      }
      pageSize = visibleItems = this.pageRows;
      // Sets each entry's slide-in in 10-bit fixed point: velocity -screenWidth<<10 with no
      // acceleration. The time is chosen so that the offset equals about a third of the text
      // width plus centerX. Example: width 176, centerX 88, text 60 wide gives 108, then time
      // (108<<20)/(176<<10) = 628, and paintOptions offsets the text by about -111 pixels.
      // animData holds room for 20 entries.
      if (animate) {
         long span = screenWidth << 10;
         for (int i = options.length - 1; i > -1; --i) {
            this.animData[i * 3 + 2] = 0;
            long offset = smallFont.stringWidth(options[i]) / 3 + centerX;
            long duration = (offset << 20) / span;
            this.animData[i * 3 + 1] = (int)(-span);
            this.animData[i * 3 + 0] = (int)duration;
         }
      }
   }

   /**
    * Lays out the option page, as a box in the middle of the screen when
    * boxed is set, and selects the first shown entry.
    */
   public final void setTopAligned(boolean boxed) {
      // Selection starts on the first entry whose hide bit is clear, using the flags from the
      // latest showOptions, and the page starts there too. At least one entry must be shown, or
      // the scan runs past the array.
      this.boxed = boxed;
      this.selected = 0;
      this.scrollOffset = 0;
      if (this.optionFlags != null) {
         while ((this.optionFlags[this.selected] & 2) != 0) {
            this.scrollOffset = ++this.selected;
         }
      }
      this.marginX = 1;
      this.areaTop = 1;
      this.areaWidth = screenWidth;
      // Box mode takes the middle half of the screen: on a 208-pixel screen the top is 52 and
      // the height 104. Otherwise the area starts at y 1 and is 18 pixels shorter than the rest
      // of the screen.
      if (boxed) {
         this.areaTop = (screenHeight >> 2) - 0;
         this.areaHeight = (screenHeight >> 1) + 0;
      } else {
         this.areaHeight = screenHeight - this.areaTop - 18;
      }
      this.dirtyFlags |= 2;
   }

   /**
    * Returns the text of the selected entry, taken from the list passed to showOptions.
    */
   public final String getSelectedOption() {
      return this.optionTexts[this.selected];
   }

   /**
    * Moves the selection or the scroll position for a key. Returns whether
    * the list has to be repainted.
    */
   public final boolean moveSelection(int keyCode, int action) {
      // Both the pressed and released masks are cleared first, so keys handled here are not seen
      // again by polling code.
      boolean changed = true;
      int confirm = 0;
      int visibleRows = this.pageRows;
      int oldSelected = this.selected;
      int newSelected = this.selected;
      keysPressed = 0;
      keysReleased = 0;
      switch (keyCode) {
         case -6: 
         case -7: {
            confirm = 1;
         }
      }
      switch (action) {
         case 1: {
            // In a scroll-only list, UP moves the page up by one row, stopping at 0.
            if (this.scrollOnly) {
               --this.scrollOffset;
               if (this.scrollOffset < 0) {
                  this.scrollOffset = 0;
               }
               break;
            }
            // Steps back over hidden entries. The loop stops at index 0 without testing it, so
            // the check below rejects a hidden first entry and keeps the old selection.
            while (--newSelected > 0 && this.optionFlags != null && (this.optionFlags[newSelected] & 2) != 0) {
            }
            if (newSelected >= 0 && (this.optionFlags == null || (this.optionFlags[newSelected] & 2) == 0)) {
               this.selected = newSelected;
            } else {
               newSelected = this.selected;
            }
            // Scrolls up so the new selection is not above the page.
            if (this.scrollOffset > this.selected) {
               this.scrollOffset = this.selected;
            }
            break;
         }
         case 6: {
            if (this.scrollOnly) {
               ++this.scrollOffset;
               if (this.scrollOffset >= this.optionTexts.length - visibleRows + 1) {
                  --this.scrollOffset;
               }
               break;
            }
            int count = this.optionTexts.length;
            do {
               ++newSelected;
            } while (newSelected < count - 1 && this.optionFlags != null && (this.optionFlags[newSelected] & 2) != 0);
            if (newSelected < count && (this.optionFlags == null || (this.optionFlags[newSelected] & 2) == 0)) {
               this.selected = newSelected;
            } else {
               newSelected = this.selected;
            }
            // Scroll down until the selected entry is on the page.
            int end;
            // Counts up to visibleItems shown entries from the page top to find where the page
            // ends, and advances the page by one until the selection falls before that end.
            do {
               int shown = 0;
               for (end = this.scrollOffset; end < count && shown < visibleItems; ++end) {
                  if (this.optionFlags == null || (this.optionFlags[end] & 2) == 0) {
                     ++shown;
                  }
               }
               if (end <= this.selected) {
                  ++this.scrollOffset;
               }
            } while (end <= this.selected);
            break;
         }
         case 8: {
            // FIRE confirms, like key codes -6 and -7, and sets bit 131072 in the pressed and
            // held masks.
            confirm = 1;
            keysPressed = keysPressed | 131072;
            keysHeld = keysHeld | 131072;
            changed = false;
            break;
         }
         default: {
            changed = false;
         }
      }
      if (oldSelected != newSelected) {
         long time;
         // The old entry's current offset is t*(t*a/1000)/2000 + t*v/1000. It is then replaced
         // by a constant speed of ±screenWidth<<10 and the time needed to cover that offset, so
         // the entry slides back from where it is.
         if ((time = (long)this.animData[oldSelected * 3 + 0]) > 0L) {
            long velocity = this.animData[oldSelected * 3 + 1];
            long travel = time * (time * this.animData[oldSelected * 3 + 2] / 1000L) / 2000L + time * velocity / 1000L;
            long newVelocity = screenWidth << 10;
            if (travel < 0L) {
               newVelocity = -(screenWidth << 10);
            }
            this.animData[oldSelected * 3 + 1] = (int)newVelocity;
            this.animData[oldSelected * 3 + 0] = (int)((travel << 10) / newVelocity);
            this.animData[oldSelected * 3 + 2] = 0;
         }
         // The new selection bounces right: v = w<<11 and a = -(w<<13) give a peak of w/4 at
         // time 250 and offset 0 at 500 and 0. For w 176 the peak is 44 pixels.
         this.animData[newSelected * 3 + 0] = 500;
         this.animData[newSelected * 3 + 1] = screenWidth << 11;
         this.animData[newSelected * 3 + 2] = -(screenWidth << 11 << 2);
         int flags = 2;
         if (this.boxed) {
            flags = 4;
         }
         this.dirtyFlags |= flags;
      }
      // A confirmed key is handed to cosine and never asks for a repaint here.
      if (confirm != 0) {
         GameCanvas.cosine(keyCode);
         changed = false;
      }
      return changed;
   }

   /**
    * Must run before any list is shown. It sets the row height and a full-screen layout, and
    * loads the two arrow images that showOptions and paintOptions measure.
    */
   public final void initLayout() {
      lineHeight = smallFont.getHeight() - 0;
      this.setTopAligned(false);
      this.currentFont = smallFont;
      this.arrowUpImage = GameCanvas.getImageByCode(49);
      GameCanvas.unload(1, 49);
      this.arrowDownImage = GameCanvas.getImageByCode(50);
      GameCanvas.unload(1, 50);
   }

   /**
    * Draws the title and then the visible page of entries inside the list area. The selectable
    * branch handles hidden and greyed entries, the marker and the animations; the scroll-only
    * branch draws plain lines from the page top.
    */
   private void paintOptions(Graphics graphics) {
      graphics.setFont(smallFont);
      graphics.setClip(this.marginX, this.areaTop, this.areaWidth, this.areaHeight);
      int top = this.areaTop;
      int scroll = this.scrollOffset;
      int left = this.marginX;
      if (this.boxed) {
         top += 0;
      }
      int rowHeight = lineHeight + 1;
      if (this.titleLines != null) {
         graphics.setColor(16771840);
         int count = this.titleLines.length;
         // Centres the title lines vertically inside the title block.
         int y = top + 1 + (this.titleHeight - count * lineHeight >> 1) + 0;
         for (int i = 0; i < count; ++i) {
            smallFont.stringWidth(this.titleLines[i]);
         }
         for (int i = 0; i < count; ++i) {
            graphics.drawString(this.titleLines[i], screenWidth >> 1, y, 17);
            y += rowHeight;
         }
         top += this.titleHeight + 1;
      }
      int y = top + 0;
      int shownCount = this.optionTexts.length - this.hiddenCount;
      // Pixels left for entries below the title, inside the list area.
      int space = this.areaHeight - (y - this.areaTop);
      if (this.canScroll()) {
         int rows = shownCount;
         if (shownCount > visibleItems) {
            rows = visibleItems;
            space -= this.arrowUpImage.getHeight() + 1;
         }
         if (this.scrollOffset > 0) {
            graphics.drawImage(this.arrowUpImage, screenWidth >> 1, this.areaTop + this.areaHeight - 2, 40);
         }
         graphics.setColor(11983344);
         int first;
         // drawn starts as the number of shown entries before the page. After the loop it
         // counts every shown entry up to the page end, so drawn < shownCount means more
         // entries lie below.
         int drawn = first = this.scrollOffset;
         int x = screenWidth >> 2;
         if ((this.alignFlags & 2) == 2) {
            int free = space;
            if (shownCount > visibleItems) {
               free -= this.arrowDownImage.getHeight() + 1;
            }
            // With layout bit 2, the rows are centred vertically in the free space, which
            // excludes the arrow height when the list overflows.
            y += free - rows * rowHeight >> 1;
         }
         if (this.optionFlags != null) {
            for (int i = 0; i < first; ++i) {
               if ((this.optionFlags[i] & 2) != 0) {
                  --drawn;
               }
            }
         }
         int row = 0;
         while (row < visibleItems && first + row <= this.optionTexts.length - 1) {
            boolean greyed = false;
            drawRow: {
               if (this.optionFlags != null) {
                  if ((this.optionFlags[first + row] & 2) != 0) {
                     // Skip hidden entries without using up a row.
                     while (first + row < this.optionTexts.length && (this.optionFlags[first + row] & 2) != 0) {
                        ++first;
                     }
                     --row;
                     --drawn;
                     break drawRow;
                  }
                  if ((this.optionFlags[first + row] & 1) != 0) {
                     greyed = true;
                  }
               }
               long time = this.animData[(first + row) * 3 + 0];
               x = screenWidth >> 2;
               if ((this.alignFlags & 1) == 1) {
                  x = screenWidth - smallFont.stringWidth(this.optionTexts[first + row]) >> 1;
               }
               if (first + row == this.selected) {
                  // The marker image is drawn right-aligned a sixteenth of the screen width
                  // left of the text and vertically centred on the row.
                  int markerX = x - (screenWidth >> 4);
                  if ((this.alignFlags & 4) == 4) {
                     x += screenWidth >> 4;
                  }
                  if (!greyed) {
                     graphics.setColor(16771840);
                  }
                  long velocity;
                  long elapsed;
                  // Only during the first half of a positive-speed animation does the marker
                  // move. With w 176 at time 500, elapsed is 250 and the marker sits 10
                  // pixels right, returning to 0 by time 250.
                  if ((velocity = this.animData[(first + row) * 3 + 1]) > 0L && (elapsed = time - 250L) > 0L) {
                     int markerSpeed = (screenWidth >> 1) * 1000;
                     long accel = elapsed * (markerSpeed << 2) / 1000L;
                     markerX += (int)(-(accel * elapsed / 2000L) + markerSpeed * elapsed / 1000L >> 10);
                  }
                  graphics.drawImage(GameCanvas.getImageAt(51, 0), markerX, y + 0 + (lineHeight >> 1), 10);
               } else if (!greyed) {
                  graphics.setColor(11983344);
               }
               if (greyed) {
                  graphics.setColor(8355584);
               }
               // Adds the entry's animation offset, in the same fixed-point formula that
               // moveSelection uses.
               if (time > 0L) {
                  long velocity = this.animData[(first + row) * 3 + 1];
                  x += (int)(time * (time * this.animData[(first + row) * 3 + 2] / 1000L) / 2000L + time * velocity / 1000L >> 10);
               }
               graphics.drawString(this.optionTexts[first + row], x, y + 0, 20);
               y += lineHeight + 1;
            }
            ++row;
            ++drawn;
         }
         // Widens the clip to the full list area so the lower arrow can be drawn over the
         // border region.
         graphics.setClip(0, this.areaTop + 0, this.areaWidth, this.areaHeight);
         if (drawn < shownCount) {
            graphics.drawImage(this.arrowDownImage, screenWidth >> 1, this.areaTop + this.areaHeight - 2, 36);
         }
         return;
      }
      int end;
      // Scroll-only pages show entries scroll to min(length, scroll + pageSize) and ignore the
      // hide and grey flags.
      if ((end = this.optionTexts.length) > pageSize + scroll) {
         end = pageSize + scroll;
      }
      int rows = this.optionTexts.length;
      if (rows > pageSize) {
         rows = pageSize;
      }
      if ((this.alignFlags & 2) == 2) {
         int free = space;
         if (shownCount > visibleItems) {
            free -= this.arrowDownImage.getHeight() + 1;
         }
         y += free - rows * rowHeight >> 1;
      }
      graphics.setColor(11983344);
      int index = scroll;
      while (index < end) {
         int x = left;
         int anchor = 20;
         // With layout bit 1, lines are centred on the screen; otherwise they are drawn from
         // the left margin.
         if ((this.alignFlags & 1) == 1) {
            anchor = 17;
            x = (screenWidth >> 1) - 0;
         }
         graphics.drawString(this.optionTexts[index], x, y, anchor);
         ++index;
         y += rowHeight;
      }
      if (this.optionTexts.length > pageSize) {
         if (scroll > 0) {
            graphics.drawImage(this.arrowUpImage, screenWidth >> 1, this.areaTop + this.areaHeight - 2, 40);
         }
         if (end < this.optionTexts.length) {
            graphics.drawImage(this.arrowDownImage, screenWidth >> 1, this.areaTop + this.areaHeight - 2, 36);
         }
      }
   }

   /**
    * Splits text into lines no wider than maxWidth in the given font,
    * breaking at newlines and, where possible, at the last space.
    */
   public static final String[] wrapText(String text, int maxWidth, Font font) {
      // Example with 6-pixel characters and maxWidth 20: "ab cd" gives "ab" and "cd". Empty text
      // gives no lines, and a trailing newline adds no empty line.
      int lineWidth = 0;
      int lineStart = 0;
      int pos = 0;
      int length = text.length();
      // The capacity guess divides by maxWidth, so a width of 0 throws ArithmeticException.
      Vector vector = new Vector(font.stringWidth(text) / maxWidth, 4);
      while (pos < length) {
         // Characters are added while the width is still below maxWidth, so the last one may
         // overflow; the step below backs off.
         while (lineWidth < maxWidth && pos < length && text.charAt(pos) != '\n') {
            lineWidth += font.charWidth(text.charAt(pos));
            ++pos;
         }
         int next = pos;
         if (pos < length) {
            // Unless the line ended at a newline without overflowing, the scan goes back to
            // the last space. The newline or space is then skipped by next.
            if (lineWidth > maxWidth || text.charAt(pos) != '\n') {
               --pos;
               while (pos >= lineStart && text.charAt(pos) != ' ') {
                  --pos;
               }
            }
            if (pos >= lineStart) {
               next = pos + 1;
            } else {
               // With no space in the line, the word is split before the character that
               // overflowed, unless that character is alone on the line.
               pos = next = lineWidth > maxWidth && next - 1 > lineStart ? next - 1 : next;
            }
         }
         vector.addElement(lineStart == pos ? "" : text.substring(lineStart, pos));
         pos = next;
         lineStart = next;
         lineWidth = 0;
      }
      String[] lines = new String[vector.size()];
      vector.copyInto(lines);
      return lines;
   }

   /**
    * Sets both labels to empty strings.
    */
   public final void clearSoftKeys() {
      appTitle = "";
      statusText = "";
   }

   /**
    * labels needs at least two entries. With GameMidlet.swapKeys set, the two labels trade
    * places.
    */
   public final void setSoftKeys(String[] labels) {
      this.slideCounter = 0;
      if (GameMidlet.swapKeys) {
         appTitle = labels[1];
         statusText = labels[0];
         return;
      }
      appTitle = labels[0];
      statusText = labels[1];
   }

   // PNG flip and CRC, image regions, variants and tints
   /*
    * Loads, caches and hands out game resources addressed by a type number and an index, and adds
    * fixed-point trigonometry and PNG checksum helpers. init must run first: it sizes frameTable and
    * works out each type's starting slot in the per-entry flag bytes. Every getter then loads on
    * demand. loadResource reads a standalone file, and loadPackedResource reads a byte range of an
    * .rpk file through one shared stream. Images kept as raw PNG bytes can be recoloured with a
    * type-6 resource, or flipped in place with flipPng and then restored. getCachedImage also needs
    * initOffsets to have run, because it stores each variant in classCache.
    */

   private GameMidlet midlet;

   // Flips the pixel rows of a PNG in place (bit 2: mirror each row, bit 1: reverse row order)
   // and rewrites the IDAT checksums so the data can be decoded again.
   public static final void flipPng(byte[] pngData, int offset, int flipMode) {
      // A flipMode of 0 leaves the bytes untouched. Bit 2 mirrors each row and bit 1 reverses
      // the row order, so 3 does both.
      if (0 != flipMode) {
         int width    = 0;
         int height   = 0;
         byte bitDepth = 0;
         data    = pngData;
         // The chunk walk starts 8 bytes past offset, skipping the PNG signature. readInt and
         // writeInt work through the shared data and dataPos fields.
         dataPos = offset + 8;
         while (true) {
            int chunkLen = readInt();
            int chunkType = readInt();
            switch (chunkType) {
            case 1229472850:  // IHDR
               width    = readInt();
               height   = readInt();
               bitDepth = pngData[dataPos];
               // After width and height dataPos is 8 bytes into the IHDR data; stepping back
               // lets the common skip below pass over the whole data and its CRC.
               dataPos -= 8;
               break;

            case 1229209940:  // IDAT
               // Bytes per row, rounded up: for example, bitDepth 4 and width 3 give (12 + 7)
               // >> 3 = 2. Each stored row is a filter byte plus these, so rowStride is 3.
               int lineBytes    = (bitDepth * width + 7 >> 3);
               int pixelStart   = dataPos;
               // Rows are read directly from 7 bytes into the IDAT data. Each row's first
               // byte is its filter byte, which is why every row pointer starts one byte
               // further on.
               int bufStart     = 7 + pixelStart;
               int rowStride    = 1 + lineBytes;
               int totalData    = rowStride * height;
               byte[] tempRow   = new byte[lineBytes];
               if ((flipMode & 2) != 0) {
                  // At depth 8 a pixel is one byte, so mirroring a row just writes the saved
                  // copy back in reverse order. The extra increment steps over the next
                  // row's filter byte.
                  if (bitDepth == 8) {
                     int rowStart = bufStart + 1;
                     for (int y = 0; y < height; y++) {
                        int x = lineBytes;
                        System.arraycopy(pngData, rowStart, tempRow, 0, lineBytes);
                        for (int i = 0; i < width; i++) {
                           pngData[rowStart++] = tempRow[--x];
                        }
                        rowStart++;
                     }
                  } else {
                     int rowStart      = bufStart + 1;
                     // For depths below 8, pixels are packed most-significant first. srcBit
                     // walks backward from the last pixel while dstBit walks forward, and
                     // mask picks out one pixel.
                     int mask          = (1 << bitDepth) - 1;
                     int pixelBitsTotal = width * bitDepth;
                     for (int y = 0; y < height; y++) {
                        System.arraycopy(pngData, rowStart, tempRow, 0, lineBytes);
                        if (pixelBitsTotal > 0) {
                           pngData[rowStart] = 0;
                        }
                        // With bitDepth 4 and width 3, srcBit starts at 8, so pixel 2
                        // lands at bit 0, pixel 1 at bit 4 and pixel 0 at bit 8.
                        int srcBit  = pixelBitsTotal - 0 - bitDepth;
                        int dstBit  = 0;
                        while (dstBit < pixelBitsTotal) {
                           int dstShift = 8 - bitDepth - (dstBit & 7);
                           int dstByte  = dstBit >> 3;
                           int srcShift = 8 - bitDepth - (srcBit & 7);
                           // A destination byte is cleared when the first pixel enters
                           // it, so the OR below never mixes in the old row contents.
                           if ((dstBit & 7) == 0) {
                              pngData[rowStart + dstByte] = 0;
                           }
                           int pixel = tempRow[srcBit >> 3] >> srcShift & mask;
                           pngData[rowStart + dstByte] |= (pixel << dstShift);
                           dstBit += bitDepth;
                           srcBit -= bitDepth;
                        }
                        rowStart += rowStride;
                     }
                  }
               }
               if ((flipMode & 1) != 0) {
                  int rowStart = bufStart + 1;
                  int rowEnd   = rowStart + height * rowStride;
                  // Swaps row y with row height-1-y, copying only the pixel bytes so filter
                  // bytes stay in place. With an odd height the middle row is left alone.
                  for (int y = 0; y < height >> 1; y++) {
                     rowEnd -= rowStride;
                     System.arraycopy(pngData, rowEnd, tempRow, 0, lineBytes);
                     System.arraycopy(pngData, rowStart, pngData, rowEnd, lineBytes);
                     System.arraycopy(tempRow, 0, pngData, rowStart, lineBytes);
                     rowStart += rowStride;
                  }
               }
               // The last 4 bytes of the chunk data take the Adler-32 of the rewritten rows.
               // The CRC that follows covers the chunk type (4 bytes before pixelStart) plus
               // the data, so the edited image still decodes.
               dataPos = pixelStart + chunkLen - 4;
               writeInt(adler32(pngData, bufStart, totalData));
               writeInt(crc32(pngData, pixelStart - 4, 4 + chunkLen));
               return;
            }
            // Any other chunk is skipped: its data plus its 4-byte CRC.
            dataPos += chunkLen + 4;
         }
      }
   }

   private static int readInt() {
      return ((255 & data[dataPos++]) << 24) | ((255 & data[dataPos++]) << 16) | ((255 & data[dataPos++]) << 8) | (255 & data[dataPos++]);
   }

   private static void writeInt(int i) {
      data[dataPos++] = (byte) (i >> 24);
      data[dataPos++] = (byte) (i >> 16);
      data[dataPos++] = (byte) (i >> 8);
      data[dataPos++] = (byte) i;
   }

   private static byte[] data;

   private static int     dataPos;
   public static int[]    crcTable;
   /**
    * Standard CRC-32 as used by PNG. The 256-entry table is built on the first call and reused,
    * and the register starts at -1 with a final inversion.
    */
   public static final int crc32(byte[] data, int offset, int length) {
      if (crcTable == null) {
         int entry = 0;
         for (crcTable = new int[256]; entry < 256; entry++) {
            int crc = entry;
            for (int bit = 8; --bit >= 0;) {
               if ((1 & crc) != 0) {
                  crc = -306674912 ^ (crc >>> 1);
               } else {
                  crc >>>= 1;
               }
            }
            crcTable[entry] = crc;
         }
      }
      int crc = -1;
      while (--length >= 0) {
         crc = crcTable[255 & (crc ^ data[offset++])] ^ (crc >>> 8);
      }
      return crc ^ -1;
   }

   /**
    * Standard Adler-32 sums starting at 1 and 0. Reducing modulo 65521 only every 5552 bytes
    * keeps the running sums from overflowing an int.
    */
   public static final int adler32(byte[] data, int offset, int length) {
      int i = 1;
      int sum = 0;
      while (length > 0) {
         int block = length < 5552 ? length : 5552;
         length -= block;
         while (block-- > 0) {
            i += (255 & data[offset++]);
            sum += i;
         }
         i %= 65521;
         sum %= 65521;
      }
      return (sum << 16) | i;
   }

   /**
    * Prefix sums over rangeTable including slot 0: {0,3,2} gives {0,0,3}. It also creates the
    * variant cache that getCachedImage needs.
    */
   public static final void initOffsets() {
      int offset = 0;
      indexOffsets = new int[rangeTable.length];
      for (int i = 0; i < rangeTable.length; i++) {
         indexOffsets[i] = offset;
         offset += rangeTable[i];
      }
      classCache = new Hashtable(100);
   }

   /**
    * Draws only the region (xSrc, ySrc, width, height) of img by moving the whole image and
    * clipping to the region.
    */
   public static final void drawRegion(Graphics g, Image img, int xSrc, int ySrc, int width, int height, int transform, int x, int y, int anchor) {
      int srcX = xSrc;
      int srcY = ySrc;
      int srcW = width;
      int srcH = height;
      int clipX = g.getClipX(), clipY = g.getClipY();
      int clipR = clipX + g.getClipWidth(), clipB = clipY + g.getClipHeight();
      int imgW  = img.getWidth(),
         imgH  = img.getHeight();
      // Transforms 1, 2 and 3 mirror the source rectangle vertically, horizontally or both. This
      // matches an image that has already been flipped the same way.
      switch (transform) {
      case 1:
         srcY = imgH - (ySrc + height);
         break;

      case 2:
         srcX = imgW - (xSrc + width);
         break;

      case 3:
         srcX = imgW - (xSrc + width);
         srcY = imgH - (ySrc + height);
         break;
      }
      // When the region is the whole image no clip is needed, so the clip is never changed.
      boolean fullMode = imgW != width
                     || imgH != height;
      // Anchor bits follow the MIDP Graphics values: 1 centres horizontally, 8 right-aligns, 2
      // centres vertically and 32 bottom-aligns. For example, width 16 at x 50 centred gives x
      // 42.
      if ((anchor & 1) != 0) {
         x -= srcW >> 1;
      } else if ((anchor & 8) != 0) {
         x -= srcW;
      }
      if ((anchor & 2) != 0) {
         y -= srcH >> 1;
      } else if ((anchor & 32) != 0) {
         y -= srcH;
      }

      int dx1 = x, dy1 = y, dx2 =
            x + srcW, dy2 = y + srcH;
      // The clip is the intersection of the destination rectangle and the current clip. An empty
      // intersection draws nothing.
      if (fullMode) {
         if (dx1 < clipX) {
            dx1 = clipX;
         }
         if (dy1 < clipY) {
            dy1 = clipY;
         }
         if (dx2 > clipR) {
            dx2 = clipR;
         }
         if (dy2 > clipB) {
            dy2 = clipB;
         }
         if (dy2 <= dy1) {
            return;
         }
         if (dx2 <= dx1) {
            return;
         }
         g.setClip(dx1, dy1, dx2 - dx1, dy2 - dy1);
      }
      // 20 is TOP|LEFT, so the region's corner lands at (x, y).
      g.drawImage(img, x - srcX, y - srcY, 20);
      // Restores the caller's clip after the draw.
      if (fullMode) {
         g.setClip(clipX, clipY, clipR - clipX, clipB - clipY);
      }
   }

   public static final Image getImageAt(int index, int pal) {
      return getCachedImage(index, pal, 0);
   }

   /**
    * Images kept as bytes (flag 0x20) are built once per palette and transform combination and
    * then cached. Other images come straight from the shared cache without palette or transform.
    * Any exception gives null.
    */
   public static final Image getCachedImage(int index, int pal, int transform) {
      try {
         Image img = null;
         if ((defaultFlags[indexOffsets[1] + (index & 65535)] & 0x20) != 0) {
            // Packs the variant into one key: index 5, palette 2 and transform 1 give
            // 0x01020005. This holds only while the index fits in 16 bits and the palette in
            // 8.
            Integer key = new Integer(index | pal << 16 | transform << 24);
            Image   val = null;
            img = (val = (Image) classCache.get(key));
            if (val == null) {
               img = transform == 0 ? getImageVariant(index, pal) : createTintedImage(index, pal, transform);
               if (img != null) {
                  classCache.put(key, img);
               }
            }
         } else {
            img = getImageVariant(index, 0);
         }
         return img;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Builds a recoloured, flipped image from the cached PNG bytes and then restores those bytes,
    * so later calls see the unmodified data.
    */
   private static Image createTintedImage(int index, int pal, int transform) {
      byte[]   origPal = null;
      byte[]   imgData = (byte[]) getBytes(1, index);
      int palSize = 0;
      if (pal != 0) {
         origPal = (byte[]) getBytes(6, pal);
         palSize    = origPal.length;
         // The original bytes from offset 41 are kept in savedBytes, which must be at least as
         // long as the type-6 resource.
         System.arraycopy(imgData, 41, savedBytes, 0, palSize);
         System.arraycopy(origPal, 0, imgData, 41, palSize);
      }
      int type = 0;
      switch (transform) {
      case 1:
         type = 1;
         break;

      case 2:
         type = 2;
         break;

      case 3:
         type = 3;
         break;
      }
      // Transform 1 gives flipPng mode 1 (row order reversed), 2 mirrors each row, and 3 does
      // both.
      flipPng(imgData, 0, type);
      Image img = Image.createImage(imgData, 0, imgData.length);
      // Each flip undoes itself, so a second identical pass puts the pixel bytes and checksums
      // back as they were.
      flipPng(imgData, 0, type);
      if (pal != 0) {
         System.arraycopy(savedBytes, 0, imgData, 41, palSize);
      }
      return img;
   }

   public static final void preload(int table, int index) {
      removeEntry(table, index, 0);
   }

   // game state and save, ImageLoader wrappers, title overlay, backdrop metrics
   /*
    * Holds the game's shared state in static fields and drives it frame by frame. gameLoop checks the
    * phase on each tick and applies any transition queued by setState through applyState. In phase 3
    * it advances the world while holding lock, then repaints the active canvas. Level loading runs
    * four steps that report progress and end by requesting phase 1. Saved progress goes to and from
    * "s.dat" as a fixed sequence behind a version marker, and the menu lock tables are rebuilt from
    * maxReached and unlockMask after each save or load. Sprites are short arrays drawn and timed
    * against actorTemplates, spriteSequences and entries.
    */
   // Main game canvas.

   public static String statusText2;
   public static int bestScore;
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
   public static long frameTime;

   // Saved game state.
   public static byte currentSlot;
   public static byte lastLevel;
   public static byte currentFrame;
   public static byte pendingAction2;
   public static int baseIndex2;
   public static byte deaths;
   public static byte flashTimer2;
   public static byte hintFlag;
   public static int lastTime;
   public static int unlockMask;
   /**
    * One more than the highest overall step won, counted across stages by updateResult.
    */
   public static byte maxReached;

   public static int itemCount;
   public static GameMidlet currentMenu;
   public static long nowMillis;
   public static String message;
   /**
    * setState stores the phase being replaced here.
    */
   public static int prevState;
   public static boolean stateChanged;
   public static int animTick;
   public static int loadingLevel;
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
   public static StringBuffer stringBuffer;
   public static byte levelCount;
   public static int selectedIndex;
   public static Character fighter;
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
    * Each row holds two header shorts, then four shorts per frame (sprite id, one unread value,
    * bonusX, bonusY), so a row of length 2 + 4n holds n frames.
    */
   /**
    * Per group: two header values, then four shorts per entry. resolveFrame derives a group's
    * entry count as (length - 2) / 4.
    */
   /**
    * Element 1 of each row is the unlockMask bit that enables the group, and a negative value
    * means the group is always enabled.
    */
   public static short[][] groupDims;
   public static String[][] groupNames;
   /**
    * Seven shorts per record, indexed from record * 7.
    */
   /**
    * Seven shorts per frame element: image index, image variant, clip x, clip y, width, height
    * and orientation.
    */
   public static short[] entries;
   /**
    * Each sequence is [count, then count triples]. Slots of groups that are not loaded stay null.
    */
   /**
    * Element 0 is the element count, followed by triples of entry id, x offset and y offset.
    */
   public static short[][] spriteSequences;
   /**
    * Each template is [pairCount, then pairCount pairs of shorts].
    */
   /**
    * Element 0 is the frame count, followed by pairs of sequence id and duration, so element 2 is
    * the first frame's duration.
    */
   public static short[][] actorTemplates;
   public static int widthHeightRatio;

   /**
    * The cache key packs index with pal shifted by 16 and transform shifted by 24; for example, 5, 1
    * and 2 give 0x02010005.
    */
   public static final void removeEntry(int index, int pal, int transform) 
   {
      // Only the low 16 bits of index are used to look up the flags and select the record.
      int id = index & 0xffff;

      if ((resourceFlags[cache2[1] + id] & 0x20) != 0)  {
         cache.remove(new Integer(index | pal << 16 | transform << 24));
         return;
      }

      selectRecord(1, id);
   }

   // Whether a resource is cached or loaded
   public static final boolean hasEntry(int index, int pal, int transform) 
   {
      int id = index & 0xffff;

      if ((resourceFlags[cache2[1] + (index & 0xffff)] & 0x20) != 0)  {

         Integer i = new Integer(index | pal << 16 | transform << 24);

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

   public static final void startGame( GameMidlet game )
   {
      message = footerText;
      currentMenu = game;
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
         // When the game is paused, bit 0x8000 of keysPressed skips the whole update, including the
         // scrollX advance.
         if ((keysPressed & 0x8000) != 0)
            return;
      }

      // scrollX advances by the full frameDelta, while tick receives the value clamped in
      // gameLoop.
      scrollX += frameDelta;

      tick(elapsed, keysHeld, keysPressed);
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
      int elapsed = Math.min(frameDelta, GameMidlet.maxElapsed);

      animTick += frameDelta;
      // Apply a pending state change first.
      if (stateChanged)	
      {
         stateChanged = false;
         applyState();
      }

      switch( phase ) {
      case 1:  
         // setState only queues phase 3; the next gameLoop call applies it, which clears the
         // key masks.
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
            // keysPressed goes to tick and is then cleared together with keysReleased under the same
            // lock.
            keysPressed = 0x0;
            keysReleased = 0x0;
         } 

         activeCanvas.repaint();
         activeCanvas.serviceRepaints();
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
      // stores 3 in prevState and sets phase to 20.
      if( !stateChanged | (state != phase) ) {
         prevState = phase;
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
            keysPressed = 0x0;
            keysHeld = 0x0;
            keysReleased = 0x0;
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
      DataInputStream stream = null;

      try
      {
         stream = openDataStream("s.dat", 4);

         // Check the save version
         int marker = 0;

         // An empty or short stream leaves marker at 0, so it is treated like any unrecognised
         // marker.
         try   { marker = stream.readInt(); } 
         catch (Exception ex) {
         }

         if( marker == 42 )
         {
            if( !fresh )
            {
               currentSlot                  = stream.readByte();
               lastLevel    = stream.readByte();
               currentFrame       = stream.readByte();
               pendingAction2    = stream.readByte();
               baseIndex2     = stream.readInt ();

               deaths = stream.readByte();
               bonusPoints    = stream.readShort();

               flashTimer2      		= stream.readByte();
               hintFlag     			= stream.readByte();
               lastTime     = stream.readInt ();
               unlockMask = stream.readInt ();
               maxReached     = stream.readByte();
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
      if (stream != null)
         stream.close();
      } catch (Exception t) {  }

      if (!fresh && GameMidlet.menusReady)
         buildItemTables();

      return ok;
   }

   public static final void startWorld(int level)
   {
      inLevel = true;

      // loadingLevel carries the level into each setScreen step.
      loadingLevel = level;

      loadAll2();
   }

   public static final void stepLoadA()
   {
      activeCanvas.state = 3;
      frameCounter = 0;
      keysPressed = 0;
      keysHeld = 0;
      keysReleased = 0;

      // Stage indices 0 to 3 are passed in order by the four load steps.
      setScreen(loadingLevel, 0);
   }

   public static final void stepLoadB() // loading 40%
   {
      showProgress(40);

      setScreen(loadingLevel, 1);
   }

   public static final void stepLoadC() // loading 70%
   {
      showProgress(70);

      setScreen(loadingLevel, 2);
   }

   public static final void stepLoadD() // loading 100%
   {
      showProgress(100);

      setScreen(loadingLevel, 3);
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
            g.drawString( fighter.name, centerX, baseY - halfLine - incrementY, Graphics.HCENTER|Graphics.TOP);	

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
   public static final void updateFade(int elapsed, int keys, int actionCode)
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

   // world core: level load, modes, tick, dispatch, paint, sky, bounds
   /*
    * Keeps the game's shared state in static fields and uses it to load levels, step rounds and paint
    * the playfield on a MIDP canvas. loadLevel reads actors and tables from a resource stream, then
    * startAnimation, startSpecial or beginWait choose a mode and world. setScreen is called with
    * steps 0 to 3 to set up one frame of a group. tick runs each frame, gated by pendingTime, and
    * sends input to a handler chosen by gameMode2. paintScreen2 redraws either the whole view or only
    * the box around actors that changed, then the HUD bands picked by dirtyFlags2.
    */

   private byte pendingByte;

   private static int[][] colorTable2;

   private static boolean initialized;

   // visible area of the wave view.
   public static int viewLeft;

   public static int viewRight;

   public static int viewTop;

   public static int viewBottom;

   /**
    * Rows of colours; drawGradientBands picks one row per band through
    * colorTable[pageCount][band].
    */
   public static final int[][] palette;

   public static final byte[][] colorTable;

   public static int clipMinY;

   /**
    * Scratch box laid out as left, top, right, bottom, reused by drawPlayfield on every
    * incremental redraw.
    */
   public static final short[] boundsBuffer;

   public static int currentTile;

   public static byte groupCount;

   public static int dragX;

   public static int dragY;

   public static int pendingTime;

   public static int barHeight;

   public static int labelOffset;

   public static Actor playerSprite;

   public static int spriteId;

   public static int elapsedMs;

   public static int strikes;

   public static boolean gameOver2;

   public static boolean levelLost;

   public static short inputMask;

   public static int speedLimit;

   public static int levelTick;

   public static int elapsedTime;

   public static byte mode;

   public static int bonusX;

   public static int bonusY;

   public static byte[] currentCollision;

   public static final byte[] codeTable;

   public static boolean prevShowing;

   public static boolean showingText;

   public static final byte leftKey;

   public static short barHeight2;

   /**
    * Five raw bytes per entry of each group, in stream order.
    */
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
         attachActor(fighter, playerSprite);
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
            Actor.die(fighter);
            setAction(11);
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
               graphics.drawString(getString(466), centerX, baseY, Graphics.TOP | Graphics.HCENTER);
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
               graphics.drawImage(backBuffer, tileX, 0, Graphics.TOP | Graphics.LEFT);
            }
         }

         return;
      } else {
         Actor fighterActor = fighter;
         boolean redraw = needsRedraw;
         short camX = cameraX2;
         short camY = cameraY2;
         if(redraw) {
            Actor.updateRect(playerSprite, (short)(camX / 5), (short)(camY / 5));
            Actor.updateRect(fighter, (short)(camX / 2), (short)(camY / 2));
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
            boolean fighterChanged = fighterActor.dirty || (fighterActor.flags[5] & 4) != 0;

            resetBounds(boundsBuffer, 0);
            if(playerChanged) {
               Actor.updateRect(playerSprite, (short)(camX / 5), (short)(camY / 5));
               unionBounds(boundsBuffer, 0, playerSprite.rect, 0);
               // Each actor's rect holds two boxes, at offsets 0 and 4, and both are added.
               unionBounds(boundsBuffer, 0, playerSprite.rect, 4);
            }

            if(fighterChanged) {
               Actor.updateRect(fighterActor, (short)(camX / 2), (short)(camY / 2));
               unionBounds(boundsBuffer, 0, fighterActor.rect, 0);
               unionBounds(boundsBuffer, 0, fighterActor.rect, 4);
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
    * band from y + 15 to y + 35, with the text top-centred at y + 25 minus half a
    * line.
    */
   public static final void drawHud(Graphics graphics) {
      int y = baseY;
      if(hudText != null) {
         int textHeight = lineHeight + 1;
         graphics.setColor(0);
         graphics.fillRect(0, y - (barHeight >> 11) + 25, screenWidth, barHeight >> 10);
         graphics.setColor(16771840);
         graphics.drawString(hudText, centerX + (labelOffset >> 10), y - (textHeight >> 1) + 25, Graphics.TOP | Graphics.HCENTER);
      }

   }

   // match phase handlers
   /*
    * Runs a match as a sequence of numbered phases held in static fields. The updateX methods each
    * take a frame delta plus key masks, mostly treat a zero delta as a setup call, and move on
    * through setPhase, which resets phaseTime and fits the viewport around the status bars. Outcomes
    * go through checkPhaseEnd and endMatch, which store endReason, set won and the HUD text, and
    * switch to phase 12. updateResult and updateDefeat then save resume, progress or endless data
    * according to gameMode and change screen. manageLevel and releaseLevel attach and detach player
    * and fighter resources under setVariant(currentTile).
    */
   /**
    * Nearly all match state is static, so the static update methods read and write it without an
    * instance; only fields such as font, state, alignFlags and the list arrays belong to the canvas
    * object.
    */

   public int lineSpacing = 14;

   public boolean suspended;

   public static int keyState;

   public static int repeatKey;

   private String[] extraLines;

   private byte drawMode;

   public boolean needsRepaint;

   private static byte[][] fileIds;

   /**
    * Stage to resume from in mode 0; set from currentStage after a won step, and set to -1 once
    * the stage is fully cleared or when continues drop below zero.
    */
   public static byte resumeStage;

   public static byte resumeStep;

   /**
    * Spent by one on each defeat in mode 0; going below zero clears resumeStage.
    */
   public static byte continues;

   public static byte resumeState;

   public static int resumeTime;

   public static byte bonusWins;

   /**
    * Next endless step, stored as a short; updateResult wraps a negative value back into 0 to
    * endlessLength - 1, and a defeat resets it to 0.
    */
   public static short endlessStep;

   public static byte endlessState;

   public static byte endlessHealth;

   public static int endlessTime;

   /**
    * Bitmask with bit n set once stage n has been cleared, so only the first 32 stages get a bit.
    */
   public static int clearedStages;

   public static boolean ready;

   public static byte endlessLength;

   public static byte stageCount;

   /**
    * Curtain positions advanced in the transition and defeat phases and clamped so they stop at
    * 716; both at 716 ends the transition.
    */
   public static int curtainLeft;

   public static int curtainRight;

   public static byte messageType;

   public static boolean messageWait;

   /**
    * Set to 7000 or 500 at slide setup, then reduced by delta each frame and held at zero.
    */
   public static short countdown;

   /**
    * Either +1 or -1, taken from arenaType; the rival accelerates along it and the fighter against
    * it.
    */
   public static short direction;

   /**
    * Set to 180000 when a round is launched; updateRecovery keeps messageWait only if it still
    * holds that value.
    */
   public static int timeLeft;

   /**
    * Round number that the round-limit flags test against 0, 1 and 2; endMatch steps it back by
    * one for reasons 4 to 6.
    */
   public static int roundIndex;

   public static boolean interrupted;

   public static boolean matchOver;

   public static boolean won;

   /**
    * Bit flags read by the phase logic; for example 0x10 gives the fighter 1 health at round start,
    * spares it recovery damage and ends phase 7 with reason 3.
    */
   public static short stageFlags;

   /**
    * endMatch counts reasons 9, 10 and 11 as wins and every other value as a loss.
    */
   public static byte endReason;

   /**
    * Taken off the score after a defeat; in phase 11 a stake below the player's stakeLimit ends
    * the match with reason 2.
    */
   public static int stake;

   public static short currentStage;

   public static int stageStep;

   public static int stageTime;

   /**
    * Reset to 0 by setPhase and compared against thresholds such as 250, 500, 1000 and 2500, in
    * the same units as delta.
    */
   public static int phaseTime;

   public static byte gameMode;

   public static boolean phaseChanged;

   /**
    * One-shot flag reused by several phases so that a step runs only once per phase.
    */
   public static boolean phaseFlag;

   public static byte[] attachData;

   public static boolean waitAnimation;

   public static byte startAnimation;

   public static boolean rewardPending;

   public static boolean firstProgress;

   public static boolean finalStageCleared;

   public static byte arenaType;

   public static short hitCounter;

   public static int hitTimer;

   /**
    * Placement values compared with topBarPosition and bottomBarPosition to decide which status
    * bars take space in the viewport.
    */
   public static byte barPosition;

   public static byte autoPosition;

   public static final byte topBarPosition;

   public static final byte bottomBarPosition;

   public static short flashTimer;

   public static short topBarHeight;

   /**
    * More than 10 faults ends phase 6 as a win with reason 9, but ends phase 7 as a loss with
    * reason 0.
    */
   public static int faultCount;

   /**
    * One row per stage; a row of length n holds (n - 2) / 4 steps for the last-step test in
    * updateResult.
    */
   public static short[][] stageData;

   /**
    * Runs resource work on the player and fighter by operation code: 0 detaches a loaded player, 1
    * reloads the fighter with no override data, and 2 attaches the player at bonusX, bonusY with
    * attachData and then resets it. Any Throwable, errors included, is printed and swallowed, so
    * callers never receive a failure.
    */
   public static final void manageLevel(int i) {
      try {
         switch (i) {
            case 0:
               if (playerSprite != null) {
                  // Detach and attach run with variant currentTile selected, and the variant
                  // is switched back to 0 once the call returns normally.
                  setVariant(currentTile);
                  Character.detach(playerSprite);
                  setVariant(0);
                  System.gc();
               }
               break;

            case 1:
               Character.loadWithOverride(fighter, (byte[]) null);
               break;

            case 2:
               setVariant(currentTile);
               Character.attach(playerSprite, bonusX, bonusY, attachData);
               setVariant(0);
               Character.reset(playerSprite);
               break;

            default:
               break;
         }
      } catch (Throwable _ex) {
         _ex.printStackTrace();
      }
   }

   /**
    * Same detach sequence as manageLevel(0), but without its null test or exception handling, and
    * it drops the playerSprite reference afterwards.
    */
   public static final void releaseLevel() {
      setVariant(currentTile);

      Character.detach(playerSprite);

      setVariant(0);

      playerSprite = null;
   }

   /**
    * A bar takes space when its position equals barPosition, or equals autoPosition in any phase
    * except 5; phase 3 ignores the bars. Example: if only the top bar matches barPosition, the
    * viewport starts at y = topBarHeight with height screenHeight. The method then zeroes
    * phaseTime and raises phaseChanged.
    */
   public static final void setPhase(byte newPhase) {
      int topVisible = topBarPosition != barPosition && (topBarPosition != autoPosition || newPhase == 5) ? 0 : 1;
      int bottomVisible = bottomBarPosition != barPosition && (bottomBarPosition != autoPosition || newPhase == 5) ? 0 : 1;
      short top = 0;
      int height = screenHeight;

      switch (newPhase) {
         case 3:
            break;

         default:
            if (topVisible != 0) {
               top = topBarHeight;
            }
            if (bottomVisible != 0) {
               height -= bottomBarHeight;
            }
            break;
      }

      setViewport(0, top, screenWidth, height);
      phase = newPhase;
      phaseTime = 0;
      phaseChanged = true;
      clearInput(0, 0, 0);
   }

   /**
    * Records the outcome and shows a message in phase 12. Reasons 9 and 10 add 10000 points and
    * reason 11 adds 3000, all with messageType 9. Every other reason is a loss with messageType
    * 10, and reasons 4 to 6 also step roundIndex back.
    */
   public static final void endMatch(byte reason) {
      matchOver = true;
      endReason = reason;
      messageWait = true;
      hudText = null;

      if (reason != 9 && reason != 10 && reason != 11) {
         won = false;

         if (reason == 4 || reason == 5 || reason == 6) {
            roundIndex--;
         }

         switch (reason) {
            case 0:
            case 3:
            case 7:
               hudText = getText(463);
               break;

            case 1:
               hudText = getText(464);
               break;

            case 2:
               // Text 446 is formatted with the player's name through the shared formatArgs
               // slot, which is set back to null right afterwards.
               formatArgs[0] = playerSprite.name;
               hudText = formatText(446, formatArgs);
               formatArgs[0] = null;
               break;

            default:
               hudText = getText(452);
               break;
         }

         messageType = 10;
         setPhase((byte) 12);
      } else {
         if (reason == 11) {
            addScore(3000);
         } else {
            addScore(10000);
         }

         won = true;

         if (reason == 11) {
            hudText = getText(445);
         } else {
            int textId = 464;
            if (reason == 9) {
               textId = 463;
            }
            hudText = getText(textId);
         }

         messageType = 9;
         setPhase((byte) 12);

         if (gameMode == 0 && stageStep + 1 == (stageData[currentStage].length - 2) / 4) {
            return;
         }
      }
   }

   /**
    * Decides whether the current phase ends the match and passes the reason to endMatch; phases
    * other than 6, 7 and 11 never end it here. Checks run in order, so the first matching
    * condition decides.
    */
   public static final void checkPhaseEnd() {
      switch (phase) {
         case 6:
            {
               // 13 means the match goes on
               int reason = 13;

               // Phase 6: more than 10 faults gives reason 9; the player running out of
               // rounds without flag 0x20 gives reason 10.
               if (faultCount > 10) {
                  reason = 9;
               } else if (playerSprite.roundsLeft == 0 && (stageFlags & 0x20) == 0) {
                  reason = 10;
               }

               if (reason != 13) {
                  // A pending round limit overrides the win. For example, flag 0x80 with
                  // roundIndex 0 turns reason 9 into 5, which endMatch treats as a loss.
                  if ((stageFlags & 0x40) != 0 && roundIndex != 0) {
                     reason = 4;
                  } else if ((stageFlags & 0x80) != 0 && roundIndex != 1) {
                     reason = 5;
                  } else if ((stageFlags & 0x100) != 0 && roundIndex != 2) {
                     reason = 6;
                  }
                  endMatch((byte) reason);
                  return;
               }
               break;
            }

         case 7:
            // Phase 7 ends in a loss on faults, on flag 0x10 or 0x08, or in every case in
            // gameMode 1; otherwise play continues.
            if (faultCount > 10) {
               endMatch((byte) 0);
               return;
            }
            if ((stageFlags & 0x10) != 0) {
               endMatch((byte) 3);
               return;
            }
            if ((stageFlags & 8) != 0) {
               endMatch((byte) 7);
               return;
            }
            if (gameMode == 1) {
               endMatch((byte) 0);
               return;
            }
            break;

         // Phase 11 always ends the match: on a round limit, on flag 0x20, on a stake below the
         // player's stakeLimit, or else with reason 11, a win.
         case 11:
            if ((stageFlags & 0x100) != 0 && roundIndex != 2) {
               endMatch((byte) 6);
               return;
            }
            if ((stageFlags & 0x20) != 0) {
               endMatch((byte) 8);
               return;
            }
            if (stake < playerSprite.data.stakeLimit) {
               endMatch((byte) 2);
               return;
            }
            endMatch((byte) 11);
            break;

         default:
            break;
      }
   }

   /**
    * Moves to phase 1 once phaseTime passes 2500, or earlier once it passes 250 while bit 0x10 of
    * pressed is set. Example: pressed = 0x10 at phaseTime 300 switches at once.
    */
   public static final void updateWaiting(int delta, int keys, int pressed) {
      if (phaseTime > 2500 || phaseTime > 250 && (pressed & 0x10) != 0) {
         setPhase((byte) 1);
      }
   }

   /**
    * After input and timers, outcomes are checked in a fixed order: a defeated fighter, then a
    * defeated player, then matchOver, then interrupted. Only the first that holds changes phase,
    * so if both characters fall in the same frame, phase 4 is chosen.
    */
   public static final void updateFighting(int delta, int keys, int pressed) {
      updateInput(delta, keys, pressed);
      updateTimers(delta);

      if (fighter.defeated) {
         setPhase((byte) 4);
         return;
      }
      if (playerSprite.defeated) {
         setPhase((byte) 5);
         return;
      }
      if (matchOver) {
         setPhase((byte) 11);
         return;
      }
      if (interrupted) {
         setPhase((byte) 2);
      }
   }

   /**
    * A zero delta opens both curtains. Up to 2500 the screen flashes; after that, round limits
    * may end the match, and otherwise the curtains close and phase 3 begins.
    */
   public static final void updateTransition(int delta, int keys, int pressed) {
      if (delta == 0) {
         curtainLeft = 0;
         curtainRight = 0;
      }

      // Fires only on the frame whose delta carries phaseTime from 500 or less to above 500.
      // Example: phaseTime 510 with delta 30 plays it, and the next frame at 540 does not.
      if (phaseTime > 500 && phaseTime - delta <= 500) {
         GameMidlet.playEffect(131075);
      }

      if (phaseTime > 2500) {
         if ((stageFlags & 0x40) != 0 && roundIndex == 1) {
            endMatch((byte) 4);
            return;
         }
         if ((stageFlags & 0x80) != 0 && roundIndex == 2) {
            endMatch((byte) 5);
            return;
         }

         // Curtains move two thirds of delta per frame: delta 30 gives 20.
         int step = (delta << 1) / 3;

         // clamp to 716 once the curtain passes it
         curtainLeft += step;
         // The sign test clamps once the curtain passes 716. At 700 plus 20 the curtain reaches
         // 720; 716 - 720 is negative while step is not, so it is set to 716. Landing exactly
         // on 716 keeps that value.
         if ((step & 0x80000000) != (716 - curtainLeft & 0x80000000)) {
            curtainLeft = 716;
         }
         curtainRight += step;
         if ((step & 0x80000000) != (716 - curtainRight & 0x80000000)) {
            curtainRight = 716;
         }

         setFlash(false);

         if (curtainLeft == 716 && curtainRight == 716) {
            scrollTo(0, 0);
            setPhase((byte) 3);
         }
         return;
      }

      // The flash toggles every 256 time units after 500: phaseTime 756 gives 256 and lights,
      // while 1012 gives 512 and does not.
      setFlash((phaseTime - 500 & 0x100) != 0);
   }

   /**
    * The setup call gives each side three rounds, prepares the round for roundIndex and may end
    * the match at once on a round limit. Later calls process fight input until ready holds after
    * 250; they then launch the fighter, start timeLeft at 180000 and switch to phase 8.
    */
   public static final void updateRoundStart(int delta, int keys, int pressed) {
      if (delta == 0) {
         // Makes updateRecovery apply one random hit after 500 of its phase time.
         pendingDamage = true;

         if ((stageFlags & 0x10) != 0) {
            // Under flag 0x10 the fighter starts with 1 health, and updateRecovery also skips
            // damaging it.
            fighter.health = 1;
         }

         playerSprite.roundsLeft = 3;
         fighter.roundsLeft = 3;
         resetRound();
         setupRound(roundIndex, activeCharacter());

         if ((stageFlags & 0x40) != 0 && roundIndex == 1) {
            // endMatch switches to phase 12, yet the rest of this setup still runs after it.
            endMatch((byte) 4);
         } else if ((stageFlags & 0x80) != 0 && roundIndex == 2) {
            endMatch((byte) 5);
         }

         Character.prepare(playerSprite);
         playTrack(0);
         hitCounter = 0;
         phaseChanged = true;
         return;
      }

      updateFightInput(delta, keys, pressed);

      if (phaseTime > 250 && ready) {
         // Uses the same speed scale as the cap in updateSlide; updateStrike later sets half of
         // this value with << 9.
         Character.setVelocityY(fighter, screenHeight << 10);
         timeLeft = 180000;
         Character.setAnimation(playerSprite, 3);
         setPhase((byte) 8);
      }
   }

   /**
    * Setup happens only when phaseTime and delta are both zero. After a 1000 delay the strike
    * track and animation start, the fighter plays out its attack, and 1000 after that the phase ends
    * in a loss or returns to phase 7.
    */
   public static final void updateStrike(int delta, int keys, int pressed) {
      if (phaseTime == 0 && delta == 0) {
         phaseFlag = false;
         hitCounter = 0;
         hitTimer = 0;
         resetCombo();
         return;
      }

      delayPhase(1000);

      if (phaseTime < 1000) {
         return;
      }

      // Runs while phaseFlag is false and then sets it. It picks track 16 instead of 15 when bit
      // 0 is set in word 0 or word 2 of the player's current frame entry.
      if (!phaseFlag) {
         Character player = playerSprite;
         CharacterData data = player.data;
         byte[] animation = data.animations[data.currentAnimation];
         short[] frames = player.frameData[resolveFrame(animation, animation[2])];
         int offset = frameOffset(frames, player.attributes[1]);
         int track = 15;

         if ((frames[offset + 0] & 1) != 0 || (frames[offset + 2] & 1) != 0) {
            track = 16;
         }

         playTrack(track);
         // Bit 0 of fighter attribute 5 is cleared here and set again before returning to phase 7;
         // updateResult also clears it.
         fighter.attributes[5] &= ~1;
         Character.setAnimation(player, 2);
         phaseFlag = true;
      }

      Character.update(playerSprite, delta);
      Character.update(fighter, delta);

      // attackTime shifts both deadlines: with attackTime 600, the fighter slows after 1600 and the
      // phase ends after 2600.
      int attackTime = animationLength(fighter.attributes);

      if (phaseTime > 1000 + attackTime) {
         Character.setVelocityY(fighter, screenHeight << 9);

         if (phaseTime > 2000 + attackTime) {
            if ((stageFlags & 8) != 0) {
               endMatch((byte) 7);
               return;
            }
            // A fighter with no rounds left ends the match with reason 1, a loss; otherwise play
            // resumes in phase 7.
            if (fighter.roundsLeft == 0) {
               endMatch((byte) 1);
               return;
            }

            setCamera((byte) 0);
            playTrack(14);
            fighter.attributes[5] |= 1;
            setPhase((byte) 7);
            Character.setAnimation(playerSprite, 2);
         }
      }
   }

   /**
    * Counts the shared timer down through tickTimer. Once timerValue is zero or below, the fighter
    * is knocked out, its health is reset to initialHealth() and play returns to phase 8.
    */
   public static final void updateFighterTimer(int delta, int keys, int pressed) {
      Character target = fighter;
      int expired = 0;

      tickTimer(delta, pressed);

      if (timerValue <= 0) {
         expired = 1;
      }

      if (expired != 0) {
         Character.knockOut(target);
         target.health = (short) initialHealth();
         setPhase((byte) 8);
      }
   }

   /**
    * Setup awards 3000 points, picks countdown and direction from arenaType, paints the
    * background bands and returns without moving anything. Later calls accelerate the rival along
    * direction and the fighter against it until both hit the speed cap, then phase 6 begins.
    */
   public static final void updateSlide(int delta, int keys, int pressed) {
      // Speed cap for either sign: with screenWidth 176 it is 180224.
      int limit = screenWidth << 10;
      Character rival = activeCharacter();

      if (phaseTime == 0 && delta == 0) {
         phaseFlag = false;
         addScore(3000);

         if (arenaType == 5) {
            countdown = 7000;
         } else {
            countdown = 500;
         }

         // arenaType 1 or 3 gives direction +1; every other type gives -1.
         if (arenaType != 1 && arenaType != 3) {
            direction = -1;
         } else {
            direction = 1;
         }

         // Here a bar counts only when its position equals barPosition, and a shown top bar
         // both shifts the area down and reduces its height.
         int topShown = topBarPosition == barPosition ? 1 : 0;
         int bottomShown = bottomBarPosition == barPosition ? 1 : 0;
         short top = 0;
         int height = screenHeight;

         if (topShown != 0) {
            top = topBarHeight;
            height -= topBarHeight;
         }
         if (bottomShown != 0) {
            height -= bottomBarHeight;
         }

         Graphics graphics = backBuffer.getGraphics();
         graphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());

         int width = backBuffer.getWidth();
         // Rounds up so six bands cover the area: height 208 gives bands of 35 rows, 210 rows
         // in total.
         int bandHeight = (height + 5) / 6;
         int y = top;

         // six gradient bands, blue or red depending on the player's rounds
         if (playerSprite.roundsLeft == 0) {
            // Each band fades between two colors and the next starts where the previous one
            // ended, so the six form a symmetric ramp whose middle rows hold the shared end
            // color.
            fillGradient(graphics, 255, 33023, 0, width, y, bandHeight);
            y += bandHeight;
            fillGradient(graphics, 33023, 65535, 0, width, y, bandHeight);
            y += bandHeight;
            fillGradient(graphics, 65535, 16777215, 0, width, y, bandHeight);
            y += bandHeight;
            fillGradient(graphics, 16777215, 65535, 0, width, y, bandHeight);
            y += bandHeight;
            fillGradient(graphics, 65535, 33023, 0, width, y, bandHeight);
            fillGradient(graphics, 33023, 255, 0, width, y + bandHeight, bandHeight);
            return;
         }

         fillGradient(graphics, 16711680, 16744448, 0, width, y, bandHeight);
         y += bandHeight;
         fillGradient(graphics, 16744448, 16776960, 0, width, y, bandHeight);
         y += bandHeight;
         fillGradient(graphics, 16776960, 16777215, 0, width, y, bandHeight);
         y += bandHeight;
         fillGradient(graphics, 16777215, 16776960, 0, width, y, bandHeight);
         y += bandHeight;
         fillGradient(graphics, 16776960, 16744448, 0, width, y, bandHeight);
         fillGradient(graphics, 16744448, 16711680, 0, width, y + bandHeight, bandHeight);
         return;
      }

      // Falls by delta each frame and is held at zero.
      countdown -= delta;

      if (countdown < 0) {
         countdown = 0;
      }

      // After 400 the speeds ramp each frame by delta * 80 for the rival and delta * 70 for the
      // fighter: delta 30 adds 2400 and 2100.
      if (phaseTime > 400) {
         int rivalSpeed = rival.velocityX + delta * 80 * direction;
         if (rivalSpeed < -limit) {
            rivalSpeed = -limit;
         }
         if (rivalSpeed > limit) {
            rivalSpeed = limit;
         }
         Character.setVelocityX(rival, rivalSpeed);

         int fighterSpeed = fighter.velocityX + delta * 70 * -direction;
         if (fighterSpeed < -limit) {
            fighterSpeed = -limit;
         }
         if (fighterSpeed > limit) {
            fighterSpeed = limit;
         }
         Character.setVelocityX(fighter, fighterSpeed);
      }

      int fighterAbs = fighter.velocityX;
      if (fighterAbs < 0) {
         fighterAbs = -fighterAbs;
      }

      int rivalAbs = rival.velocityX;
      if (rivalAbs < 0) {
         rivalAbs = -rivalAbs;
      }

      // Both speeds must sit exactly at the cap. The first such frame only sets phaseFlag, so
      // the switch to phase 6 comes one frame later.
      if (fighterAbs == limit && rivalAbs == limit) {
         if (!phaseFlag) {
            phaseFlag = true;
            return;
         }
         playTrack(0);
         setPhase((byte) 6);
      }
   }

   /**
    * Setup selects camera mode 1 and drops the player by the difference of bounds 7 and 5. It
    * sends the fighter off with the round-start vertical speed and stops its horizontal motion.
    * After 1000 the shared timer runs; at zero the player is knocked out, restored to
    * initialHealth() and play goes to phase 8.
    */
   public static final void updatePlayerTimer(int delta, int keys, int pressed) {
      if (phaseTime == 0 && delta == 0) {
         setCamera((byte) 1);
         Character.setAnimation(playerSprite, 0);
         // Scales the bounds difference by 512: a difference of 20 gives 10240.
         int drop = playerSprite.bounds[7] - playerSprite.bounds[5];
         Character.setVelocityY(playerSprite, drop << 9);
         Character.setVelocityY(fighter, screenHeight << 10);
         Character.setVelocityX(fighter, 0);
      }

      delayPhase(1000);

      if (phaseTime > 1000) {
         int expired = 0;

         tickTimer(delta, pressed);

         if (timerValue <= 0) {
            expired = 1;
         }

         if (expired != 0) {
            Character.knockOut(playerSprite);
            playerSprite.health = (short) initialHealth();
            setPhase((byte) 8);
         }
      }
   }

   /**
    * Applies any pending random damage and waits on the player's animation. It then brakes both
    * characters to a stop, shows text 465 in phase 12 and saves progress.
    */
   public static final void updateRecovery(int delta, int keys, int pressed) {
      int finished = 0;
      CharacterData data = playerSprite.data;

      if (delta == 0) {
         hitTimer = 0;
         // startAnimation records animation id 3. waitAnimation is true only if the player is
         // already in it, and it is dropped once that animation reports done.
         waitAnimation = data.currentAnimation == (startAnimation = data.animationIds[3]);
         flashTimer = -1;
      }

      tickTimer(delta, 0);
      Character.update(fighter, delta);
      Character.update(playerSprite, delta);

      if (pendingDamage && phaseTime > 500) {
         if (fighter.health != fighter.maxHealth && (stageFlags & 0x10) == 0) {
            // Damage is random(300) / 10, so a draw below 300 deals at most 29; a side at full
            // health is not damaged.
            Character.damage(fighter, (byte) (random(300) / 10));
            showDamage(true);
         }

         if (playerSprite.health != playerSprite.maxHealth) {
            Character.damage(playerSprite, (byte) (random(300) / 10));
            showDamage(false);
         }

         pendingDamage = false;
         // flashTimer goes from the -1 set at setup to 31 once the damage has been applied.
         flashTimer = 31;
      }

      waitAnimation &= !data.animationDone;

      // Proceeds when the awaited animation has moved on, or after 1000 when nothing is awaited.
      if (waitAnimation && data.currentAnimation != startAnimation || !waitAnimation && phaseTime > 1000) {
         byte idleAnimation = data.animationIds[5 + roundIndex];

         if (data.currentAnimation != idleAnimation) {
            Character.setAnimation(playerSprite, 5 + roundIndex);
         }

         // slow both characters down towards zero without overshooting
         int playerStep = delta * 120;

         int playerSpeedX = playerSprite.velocityX;
         int stepX = playerStep;
         if (0 < playerSpeedX) {
            stepX = -stepX;
         }
         int newPlayerX = playerSpeedX + stepX;
         // The sign test stops at zero. A speed of 500 with step -360 gives 140, which is kept;
         // the next frame gives 140 - 360 = -220, which flips sign and becomes 0. A zero speed
         // stays 0.
         if ((stepX & 0x80000000) != (0 - newPlayerX & 0x80000000)) {
            newPlayerX = 0;
         }
         Character.setVelocityX(playerSprite, newPlayerX);

         int playerSpeedY = playerSprite.velocityY;
         int stepY = playerStep;
         if (0 < playerSpeedY) {
            stepY = -stepY;
         }
         int newPlayerY = playerSpeedY + stepY;
         if ((stepY & 0x80000000) != (0 - newPlayerY & 0x80000000)) {
            newPlayerY = 0;
         }
         Character.setVelocityY(playerSprite, newPlayerY);

         // The fighter brakes faster than the player, 200 against 120 per unit of delta.
         int fighterStep = delta * 200;

         int fighterSpeedX = fighter.velocityX;
         int fighterStepX = fighterStep;
         if (0 < fighterSpeedX) {
            fighterStepX = -fighterStepX;
         }
         int newFighterX = fighterSpeedX + fighterStepX;
         if ((fighterStepX & 0x80000000) != (0 - newFighterX & 0x80000000)) {
            newFighterX = 0;
         }
         Character.setVelocityX(fighter, newFighterX);

         int fighterSpeedY = fighter.velocityY;
         int fighterStepY = fighterStep;
         if (0 < fighterSpeedY) {
            fighterStepY = -fighterStepY;
         }
         int newFighterY = fighterSpeedY + fighterStepY;
         if ((fighterStepY & 0x80000000) != (0 - newFighterY & 0x80000000)) {
            newFighterY = 0;
         }
         Character.setVelocityY(fighter, newFighterY);

         // Finishing needs all four speeds at zero and phaseTime at least the player's
         // animation duration.
         if (playerSprite.velocityX == 0 && playerSprite.velocityY == 0 && fighter.velocityY == 0 && fighter.velocityX == 0) {
            int duration = Character.animationDuration(playerSprite);
            if (phaseTime >= duration) {
               finished = 1;
            }
         }
      }

      if (finished != 0) {
         playTrack(0);
         hudText = null;
         messageType = 1;
         messageWait = false;

         // messageWait is set only while timeLeft still holds the 180000 assigned at round
         // start.
         if (timeLeft == 180000) {
            messageWait = true;
         }

         hudText = getText(465);
         setPhase((byte) 12);

         // Velocities are zeroed by direct field writes here, instead of through the setters
         // used above.
         fighter.velocityY = 0;
         fighter.velocityX = 0;
         playerSprite.velocityY = 0;
         playerSprite.velocityX = 0;

         fighter.idle = true;
         playerSprite.idle = true;

         Character.setAnimation(playerSprite, 5 + roundIndex);
         saveProgress();
      }
   }

   /**
    * Waits 1000 plus the fighter's attack time, then records the result by gameMode. Mode 0 saves
    * resume, progress and cleared-stage data and shows screen 60; mode 1 stores endless data and
    * starts the next step; mode 2 shows screen 61. The three reward flags are reset at the start
    * of every call.
    */
   public static final void updateResult(int delta, int keys, int pressed) {
      int saveNeeded = 0;
      finalStageCleared = false;
      firstProgress = false;
      rewardPending = false;
      // -4 means no screen change, the next step starts instead
      int screen = -4;
      int nextStep = stageStep;

      if (delta == 0) {
         playTrack(13);
         fighter.attributes[5] &= ~1;

         if (endReason == 11) {
            Character.setAnimation(playerSprite, 4);
         }
      }

      Character.update(fighter, delta);
      delayPhase(1000);

      int attackTime = animationLength(fighter.attributes);

      if (phaseTime < 1000 + attackTime) {
         return;
      }

      switch (gameMode) {
         case 0:
            {
               saveNeeded = 1;
               screen = 60;

               // Resume data is stored only while currentStage is below stageCount; reasons 9
               // and 10 also count a bonus win.
               if (currentStage < stageCount) {
                  resumeState = 3;
                  resumeTime = stageTime;
                  resumeStep = (byte) (stageStep + 1);
                  resumeStage = (byte) currentStage;

                  if (endReason == 9 || endReason == 10) {
                     bonusWins++;
                  }
               }

               // Steps in earlier stages count as row length / 4: stages of length 16 and 20
               // before step 2 give 4 + 5 + 2 = 11.
               int progress = stageStep;
               for (int stage = 0; stage < currentStage; stage++) {
                  progress += stageData[stage].length / 4;
               }

               // maxReached grows to progress + 1 only when progress reaches it;
               // firstProgress marks a win at overall step 0.
               if (maxReached <= progress) {
                  if (progress == 0) {
                     firstProgress = true;
                  }
                  maxReached = (byte) (progress + 1);
               }

               short[] steps = stageData[currentStage];

               // Last step of the stage: a row of length 18 holds (18 - 2) / 4 = 4 steps, so
               // stageStep 3 completes it.
               if (stageStep + 1 >= (steps.length - 2) / 4) {
                  int stageBit = 1 << currentStage;

                  // finalStageCleared is raised only the first time the last stage's bit
                  // gets set.
                  if ((clearedStages & stageBit) == 0) {
                     if (currentStage == stageCount - 1) {
                        finalStageCleared = true;
                     }
                     clearedStages |= stageBit;
                  }

                  resumeStage = -1;

                  // Sets limitReached when the cleared stage is at or past stageLimit - 1
                  // while limitActive holds.
                  if (currentStage >= GameMidlet.stageLimit - 1 && GameMidlet.limitActive) {
                     GameMidlet.limitReached = true;
                  }
               }
               break;
            }

         case 1:
            endlessStep = (short) (stageStep + 1);

            // Wraps after short overflow: endlessStep -5 with endlessLength 4 adds (5 / 4 + 1)
            // * 4 = 8, which gives 3.
            if (endlessStep < 0) {
               endlessStep += (-endlessStep / endlessLength + 1) * endlessLength;
            }

            endlessState = 3;
            endlessHealth = (byte) fighter.health;
            endlessTime = stageTime;
            saveNeeded = 1;
            nextStep++;
            break;

         case 2:
            screen = 61;
            break;

         default:
            break;
      }

      if (saveNeeded != 0) {
         saveGame(false);
      }

      // Modes 0 and 2 change screen. Otherwise startStep runs, with nextStep one higher in mode
      // 1.
      if (screen != -4) {
         if (screen == 1) {
            showMenu(20);
            return;
         }
         midlet.showScreen(screen);
         return;
      }

      startStep(nextStep);
   }

   /**
    * Plays the defeat animation, closes the curtains from 500 after it ends, and after duration +
    * 4000 takes the stake off the score and leaves by gameMode.
    */
   public static final void updateDefeat(int delta, int keys, int pressed) {
      if (delta == 0) {
         Character.setAnimation(playerSprite, 2);
         curtainRight = 0;
         curtainLeft = 0;
         hudText = getText(466);
      }

      int duration = Character.animationDuration(playerSprite);
      // With a 1200 animation, the curtains start after 1700 and the mode switch comes after
      // 5200.
      int endTime = duration + 4000;

      if (phaseTime < duration) {
         Character.update(playerSprite, delta);
      } else if (phaseTime > duration + 500) {
         int step = (delta << 1) / 3;

         curtainLeft += step;
         if ((step & 0x80000000) != (716 - curtainLeft & 0x80000000)) {
            curtainLeft = 716;
         }
         curtainRight += step;
         if ((step & 0x80000000) != (716 - curtainRight & 0x80000000)) {
            curtainRight = 716;
         }
      }

      if (phaseTime > endTime) {
         addScore(-stake);
         rewardPending = false;

         switch (gameMode) {
            case 0:
               {
                  // Each defeat spends a continue, and a count below zero clears the resume
                  // point; the game is saved in both cases.
                  if (--continues < 0) {
                     resumeStage = -1;
                  }
                  resumeState = 3;
                  saveGame(false);
                  midlet.showScreen(60);
                  break;
               }

            case 1:
               {
                  midlet.showScreen(63);
                  // Endless mode restarts from step 0 and saves it, while mode 2 leaves
                  // without saving.
                  endlessStep = 0;
                  saveGame(false);
                  return;
               }

            case 2:
               midlet.showScreen(61);
               return;

            default:
               break;
         }
      }
   }

   // fighter, banner phase, digit strip
   /*
    * Keeps static game state for one controlled actor, `fighter`, and runs its per-frame motion, input,
    * collision rules, digit-strip drawing and the loading of actor and stage data from
    * `DataInputStream`s. `advanceFrame` moves `fighter` vertically by `gameMode` and plays a banner made
    * of `barHeight`, `labelOffset` and `labelPause` before calling `setPhase`. `processKeys` ticks the
    * actor and, while idle, passes input to `chooseAction`. Every state change goes through
    * `setAction`, so `actionState` always names the frame `fighter` shows. `resolveCollision` compares
    * per-part bit flags in both actors' current frames to decide hits, blocks and stuns, and `power`
    * works as a power meter clamped to 0..100.
    */

   public static int currentMonth;
   public static int labelPause;
   public static boolean online;
   public static byte actionState;
   public static boolean attacking;
   public static boolean skillReady;
   public static boolean dodgeEnabled;
   public static boolean attackEnabled;
   public static boolean specialPending;
   public static short power;
   public static int bufferedKey;
   public static Image[] images;

   /**
    * A `dt` of 0 only sets up the banner; later calls step it. Positions are scaled by 1024
    * (shifted left by 10) against screen sizes.
    */
   public static final void advanceFrame(int dt, int keys, int pressed) {
      needsRedraw = true;
      if (dt == 0) {
         // `labelPause` is the pause, counted down by `dt`, that holds the label still between sliding
         // in and sliding out; `labelOffset` starts one screen width off the left edge.
         labelPause = 600;
         if (hudText != null) {
            labelOffset = -(screenWidth << 10);
         }
      } else {
         if (gameMode == 10) {
            int curY = fighter.yPos;
            int limY = screenHeight << 10;
            int spd = dt * 100;
            if (limY < curY) {
               spd = -spd;
            }
            int nextY = curY + spd;
            // stop at the limit once the step passes it
            if ((spd & 0x80000000) != ((limY - nextY) & 0x80000000)) {
               nextY = limY;
            }
            Character.setYPos(fighter, nextY);
            Character.tick(fighter, dt);
         }
         if (gameMode == 9) {
            int curY = fighter.yPos;
            int spd = dt * 100;
            if (0 < curY) {
               spd = -spd;
            }
            int nextY = curY + spd;
            if ((spd & 0x80000000) != ((0 - nextY) & 0x80000000)) {
               nextY = 0;
            }
            Character.setYPos(fighter, nextY);
         }
         // The first 500 ms give no chance to advance.
         if (elapsedTime > 500) {
            boolean advance = false;
            if (online) {
               // Fires only on the frame that crosses 1000 ms. With `dt` 50 at elapsed 1020, 970 is at
               // most 1000, so it sends; on the next frame 1070 minus 50 is 1020, so it doesn't.
               if (elapsedTime > 1000 && (elapsedTime - dt) <= 1000) {
                  GameMidlet.sendEvent(131075);
               }
               // Taken together this holds once `elapsedTime` reaches 2500.
               if (elapsedTime >= 500 && elapsedTime >= (500 + 2000)) {
                  advance = true;
               }
               // `-1` marks the start time as unset, so it is recorded once.
               if (GameMidlet.timingActive && GameMidlet.timingStart == -1L) {
                  GameMidlet.timingStart = nowMillis;
               }
            } else if (hudText == null && elapsedTime >= (500 + 2000)) {
               advance = true;
            }
            // Banner sequence, one mover per frame: the bar grows to `scrollTop` at `200*dt`, the
            // label slides from negative to 0 at `350*dt`, `labelPause` counts down to 0, the label
            // slides to `scrollBot` at `450*dt`, then the bar shrinks to 0. The conditions exclude
            // each other; when none holds, all three stay unchanged.
            if (hudText != null) {
               // Twice `(lineHeight + 1)` in scaled units. For example, `lineHeight` 15 gives 32768,
               // which is 32 pixels.
               int scrollTop = (lineHeight + 1) << 11;
               int scrollBot = screenWidth << 10;
               boolean moveBar = false;
               boolean moveLabel = false;
               boolean movePause = false;
               int moverValue = 0;
               int moverTarget = 0;
               int moverStep = 0;
               int spd2 = dt * 200;
               if (barHeight < scrollTop && labelOffset < 0) {
                  moveBar = true;
                  moverValue = barHeight;
                  moverTarget = scrollTop;
                  moverStep = spd2;
               }
               if (barHeight == scrollTop && labelOffset < 0) {
                  moveLabel = true;
                  moverValue = labelOffset;
                  moverTarget = 0;
                  moverStep = (dt * 350);
               } else if (barHeight == scrollTop && labelOffset < scrollBot) {
                  if (labelPause == 0) {
                     moveLabel = true;
                     moverValue = labelOffset;
                     moverTarget = scrollBot;
                     moverStep = (dt * 450);
                  } else {
                     movePause = true;
                     moverValue = labelPause;
                     moverTarget = 0;
                     moverStep = -dt;
                  }
               }
               if (labelOffset == scrollBot && barHeight > 0) {
                  moveBar = true;
                  moverValue = barHeight;
                  moverTarget = 0;
                  moverStep = -spd2;
               }
               // Same overshoot clamp as above, aimed at `moverTarget`, and the result goes only to the
               // variable chosen.
               int moverNext = moverValue + moverStep;
               if ((moverStep & 0x80000000) != ((moverTarget - moverNext) & 0x80000000)) {
                  moverNext = moverTarget;
               }
               if (moveBar) {
                  barHeight = moverNext;
               }
               if (moveLabel) {
                  labelOffset = moverNext;
               }
               if (movePause) {
                  labelPause = moverNext;
               }
               // The banner is done once the label has left and the bar is closed.
               if (labelOffset == scrollBot && barHeight == 0) {
                  advance = true;
               }
            }
            if (advance) {
               setPhase(gameMode);
            }
         }
      }
   }

   /**
    * Makes `sprite` the actor that every other static method acts on, and clears its power, flags
    * and state.
    */
   public static final void bindActor(Character sprite) {
      power = 0;
      skillReady = false;
      attacking = false;
      fighter = sprite;
      actionState = 0;
   }

   public static final void drawActor(Graphics g, short x, short y) {
      drawSprite(fighter, g, x, y);
   }

   /**
    * Returns a direction code, with `0x10` meaning none. Input that arrives during an action is
    * buffered in `bufferedKey` and replayed as the code once the actor is back in state 0 or 13.
    */
   public static final int processKeys(int dt, int heldKeys, int pressedKeys) {
      int directionCode = 0x10;
      if (power > 100) {
         power = 100;
      }
      // Spends the 33 points that `chooseAction` required before starting action 5.
      if (specialPending) {
         power -= 33;
         specialPending = false;
      }
      Character.tick(fighter, dt);

      // Bit `0x02` of `flags[5]` forces state 0 unless the actor is in the held action 8.
      if ((fighter.flags[5] & 0x02) != 0) {
         if (actionState != 8) {
            setAction(0);
            directionCode = 3;
         }
      }
      if ((fighter.flags[5] & 0x04) != 0) {
         short[] frame = fighter.frames[actionState];
         int i = getSpriteOffset(frame, fighter.flags[1]);
         // Part 9 of the current frame with bit `0x01` adds 2 power while the actor is active.
         if ((frame[i + 9] & 0x01) != 0) {

            markDirty();
            addPower(2);
         }
      }

      if (actionState == 0 || actionState == 13) {
         int decided = chooseAction(heldKeys,
               (bufferedKey != 0) ? bufferedKey : pressedKeys);

         bufferedKey = 0;
         if (decided != 0x10) {
            directionCode = decided;
         }
      } else if (actionState == 8) {
         // Action 8 lasts only while key bits `0x2000` or `0x2` stay held; releasing both
         // returns it to state 0.
         if ((heldKeys & (0x2000 | 0x2)) == 0) {
            requestAction(0);
            return 3;
         }
      } else if (pressedKeys != 0) {
         // States 10 to 12 are the hit reactions set in `resolveCollision`, and input is not
         // buffered during them or during 14.
         switch (actionState) {
         case 10:
         case 11:
         case 12:
         case 14:
            break;
         default:
            bufferedKey = pressedKeys;
            break;
         }
      }
      return directionCode;
   }

   /**
    * State 9 doesn't change the frame; it only sets a 20-tick timer on `fighter`.
    */
   public static final void requestAction(int state) {
      if (state == 9) {
         Character.setTimer(fighter, 20, true);
      } else {
         setAction(state);
      }
   }
   /**
    * `actionState` indexes `fighter.frames` everywhere else, so it must change together with the
    * actor's frame.
    */
   public static final void setAction(int state) {
      actionState = (byte) state;
      Character.setFrame(fighter, state);
   }
   public static final void addPower(int delta) {
      if (!specialPending && skillReady) {
         // The delta is cast to `byte` first, so values outside -128..127 wrap before the sum
         // is clamped. Example: 98 plus 5 gives 103, which clamps to 100.
         power += (byte) delta;
         if (power < 0) {
            power = 0;
         } else if (power > 100) {
            power = 100;
         }
         markDirty();
      }
   }

   public static final void reset() {
      power = 0;
      bufferedKey = 0;
      setSkillEnabled(true);
      setDodgeEnabled(true);
      setAttackEnabled(true);
      Character.reset(fighter);
      setAction(0);
   }

   /**
    * Each frame holds ten part entries from `getSpriteOffset`. Bit `0x01` marks a part that can
    * be struck and `0x02` a part that strikes. The first part that matches either way settles the
    * exchange and returns.
    */
   public static final void resolveCollision(Character other) {
      short[] myFrame = fighter.frames[actionState];
      Script sc = other.script;
      byte[] hitbox = sc.pages[sc.pageIndex];
      short[] otherFrame = other.frames[getSpriteValue(hitbox, hitbox[2])];
      int myBase = getSpriteOffset(myFrame, fighter.flags[1]);
      int theirBase = getSpriteOffset(otherFrame, other.flags[1]);
      int damage = 0;
      attacking = false;
      for (byte part = 0; part < 10;) {
         // The other actor lands a hit. The reaction depends on its struck-side parts: part 2
         // or 3 gives 12, part 0 gives 11, anything else gives 10. Its `frame[1]` sets the
         // progress, for example 3 times 70 is 210.
         if ((other.flags[5] & 0x04) != 0 && other.timer == 0
               && (otherFrame[theirBase + part] & 0x02) != 0
               && (myFrame[myBase + part] & 0x01) != 0) {
            Character.takeDamage(fighter, otherFrame, part, 0);
            attacking = true;
            fighter.flags[5] |= 1;

            damage = otherFrame[1];
            addProgress(damage * 70);
            markBarDirty(true);
            int anim = 10;
            if ((otherFrame[theirBase + 3] & 0x01) != 0
                  || (otherFrame[theirBase + 2] & 0x01) != 0) {
               anim = 12;
            } else if ((otherFrame[theirBase + 0] & 0x01) != 0) {
               anim = 11;
            }
            setAction(anim);
            addPower(-5);
            bufferedKey = 0;
            return;
         }
         if ((fighter.flags[5] & 0x04) != 0 && fighter.timer == 0
               && (myFrame[myBase + part] & 0x02) != 0
               && (otherFrame[theirBase + part] & 0x01) != 0) {
            boolean landed = true;
            boolean hitOverlap = canHitFrame(myFrame, myBase, otherFrame, theirBase);
            boolean grabOverlap = canGrab(myFrame, myBase, otherFrame, theirBase);
            // `trigger` can change the other actor's script page, so its frame and base are
            // read again before parts 5 to 8 are tested.
            Character.trigger(other, getActionCode());
            byte[] col = sc.pages[sc.pageIndex];
            otherFrame = other.frames[getSpriteValue(col, col[2])];
            theirBase = getSpriteOffset(otherFrame, other.flags[1]);
            // Part 7 on the other actor blocks outright. Parts 6 and 5 block only when the
            // matching part of this actor lacks bit `0x02`.
            if ((otherFrame[theirBase + 7] & 0x01) != 0) {
               landed = false;
               addPower(-3);
               Character.setTimer(fighter, 30, true);
               requestAction(9);
            } else if ((otherFrame[theirBase + 6] & 0x01) != 0
                  && (myFrame[myBase + 6] & 0x02) == 0) {
               landed = false;
               addPower(-3);
               Character.setTimer(fighter, 50, true);
            } else if ((otherFrame[theirBase + 5] & 0x01) != 0
                  && (myFrame[myBase + 5] & 0x02) == 0) {
               landed = false;
               addPower(-3);
               Character.setTimer(fighter, 50, true);
            }
            // The second operand lets part 8 force damage even after a block.
            if (landed || (otherFrame[theirBase + 8] & 0x01) != 0) {
               if (hitOverlap) {
                  addPower(34);
                  setPendingTime(200);
               }
               if (grabOverlap) {
                  other.hp = 0;
               }
               // `-1` goes with the `canGrab` case, and `1` when the hit came from action 5,
               // the special started in `chooseAction`.
               int side = grabOverlap ? -1
                     : actionState == 5 ? 1 : 0;
               Character.takeDamage(other, myFrame, part, side);
               markBarDirty(false);
               damage = myFrame[1];
               advanceTime(damage * 30);
               addProgress(damage * 70);
            }
            // `damage` stays 0 when none was dealt, so this adds nothing in that case.
            if ((myFrame[myBase + 4] & 0x01) == 0) {
               addPower(damage >> 1);
               markDirty();
            }
            return;
         }

         part++;
      }
      // No part touched. The remaining checks apply only when the other actor has no timer
      // running.
      if (other.timer != 0) {
         return;
      }

      // Part 7 of this actor, against any strike flag on the other actor's parts 0 to 3, moves
      // it to state 9 and gives the other actor a 30-tick timer unless that actor's part 4 is
      // set.
      if ((myFrame[myBase + 7] & 0x01) != 0) {
         if (actionState != 9) {
            if (
                  ((otherFrame[theirBase + 0] & 0x02) != 0
                        || (otherFrame[theirBase + 1] & 0x02) != 0
                        || (otherFrame[theirBase + 2] & 0x02) != 0 ||
                        (otherFrame[theirBase + 3] & 0x02) != 0)) {
               setAction(9);
               fighter.flags[5] |= 1;

               if ((otherFrame[theirBase + 4] & 0x01) == 0) {
                  Character.setTimer(other, 30, true);
               }
               addPower(-5);
            }
         }
      }
      boolean stunned = false;
      if ((myFrame[myBase + 6] & 0x01) != 0) {
         if (
               ((otherFrame[theirBase + 0] & 0x02) != 0 ||
                     (otherFrame[theirBase + 2] & 0x02) != 0)) {
            addPower(2);
            if ((otherFrame[theirBase + 4] & 0x01) == 0) {
               stunned = true;
            }
         }
      }

      if ((myFrame[myBase + 5] & 0x01) != 0) {
         if (
               ((otherFrame[theirBase + 1] & 0x02) != 0 ||
                     (otherFrame[theirBase + 3] & 0x02) != 0)) {
            addPower(2);
            if ((otherFrame[theirBase + 4] & 0x01) == 0) {
               stunned = true;
            }
         }
      }
      if (stunned) {
         Character.setTimer(other, 50, false);
      }
   }

   public static final void setSkillEnabled(boolean x) {
      skillReady = x;
   }

   public static final void setDodgeEnabled(boolean x) {
      dodgeEnabled = x;
   }

   public static final void setAttackEnabled(boolean x) {
      attackEnabled = x;
   }

   /**
    * The checks run in a fixed priority, so the first matching group of bits wins. Action 5 needs
    * `skillReady` and more than 33 power. Codes 1 and 2 leave bit 0 of `flags[5]` set; action 8
    * clears it.
    */
   public static final int chooseAction(long heldKeys, long code) {
      if ((code & 0x81L) != 0L) {
         if (randomInt(100) < 50) {
            setAction(1);
         } else {
            setAction(2);
         }
         fighter.flags[5] |= 1;
         return 0x10;
      }
      if ((code & 0x410L) != 0L) {
         if (randomInt(100) < 50) {
            requestAction(3);
         } else {
            setAction(4);
         }
         fighter.flags[5] |= 1;
         return 0x10;
      }
      if (skillReady) {
         if ((code & 65536L) != 0L) {
            if (power > 33) {
               requestAction(5);
               fighter.flags[5] |= 1;
               specialPending = true;
               return 0x10;
            }
         }
      }
      if (attackEnabled) {
         if ((code & (4L | 512L)) != 0L) {
            requestAction(6);
            fighter.flags[5] |= 1;
            return 0;
         }
         if ((code & (8L | 2048L)) != 0L) {
            requestAction(7);
            fighter.flags[5] |= 1;
            return 1;
         }
      }
      if (dodgeEnabled) {
         if ((code & (2L | 8192L)) != 0L) {
            requestAction(8);
            fighter.flags[5] &= ~1;
            return 2;
         }
      }
      if ((code & 0x40L) != 0L) {
         requestAction(13);
         fighter.flags[5] |= 1;
         return 14;
      }
      return 0x10;
   }

   /**
    * Maps the highest set part among 0 to 4 to that part number plus 4, because the loop doesn't
    * stop at a match. Example: parts 1 and 3 set gives 7; no part set gives `0x10`.
    */
   public static final int getActionCode() {
      short[] frame = fighter.frames[actionState];
      int base = getSpriteOffset(frame, fighter.flags[1]);
      int action = 0x10;
      for (int i = 0; i < 10;) {
         if ((frame[base + i] & 0x01) != 0) {
            switch (i) {
            case 0: {
               action = 4;
               break;
            }
            case 1: {
               action = 5;
               break;
            }
            case 2: {
               action = 6;
               break;
            }
            case 3: {
               action = 7;
               break;
            }
            case 4: {
               action = 8;
               break;
            }
            }
         }
         i++;
      }
      return action;
   }

   /**
    * True if any part struck on this actor meets bit 8 on the same part of the other frame.
    */
   public static final boolean canHitFrame(short[] myFrame, int myBase, short[] theirFrame,
         int theirBase) {
      for (int i = 0; i < 10; i++) {
         if ((myFrame[myBase + i] & 1) != 0
               && (theirFrame[theirBase + i] & 8) != 0) {
            return true;
         }
      }
      return false;
   }

   /**
    * Same scan as `canHitFrame` but for bit 4, which `resolveCollision` treats as zeroing the
    * target's hp.
    */
   public static final boolean canGrab(short[] myFrame, int myBase, short[] theirFrame,
         int theirBase) {
      for (int i = 0; i < 10; i++) {
         if ((myFrame[myBase + i] & 1) != 0
               && (theirFrame[theirBase + i] & 4) != 0) {
            return true;
         }
      }
      return false;
   }

   public static final void initFrame(short[] frame, int index, int pal,
         boolean wideFrame) {
      frame[0] = (short) index;
      frame[1] = (short) pal;
      setFrameImage(frame, getImageAt(index, pal), wideFrame);
   }

   /**
    * The image is a vertical strip of equal cells, 11 when wide and 10 otherwise, so the cell
    * height is the height divided by the row count. Example: 220 pixels over 11 rows is 20.
    */
   public static final void setFrameImage(short[] sprite, Image image, boolean wideFrame) {
      int eyes = wideFrame ? 1 : 0;
      sprite[4] = (short) eyes;
      int rows = (wideFrame ? 11 : 10);
      sprite[2] = (short) image.getWidth();
      sprite[3] = (short) (image.getHeight() / rows);
   }

   public static final void drawFrame(short[] frame, Graphics g, int x, int y, int p3,
         int p4, int p5) {
      drawTimer(frame, g, getImageAt(frame[0], frame[1]), x, y, p3, p4,
            p5);
   }

   /**
    * Splits `time` into `time/60` and `time%60`, then draws one cell, an optional cell 10, and
    * two cells. Example: 125 draws 2, then 10, then 0 and 5.
    */
   public static final void drawTimer(short[] frame, Graphics g, Image image, int x, int y,
         int time, int p5, int p6) {
      int x0 = x;
      int minutes = time / 60;
      int seconds = time - (minutes * 60);
      int w = frame[2];
      int h = frame[3];
      drawRegion(g, image, 0, minutes * h, w, h, 0, x0, y, Graphics.TOP | Graphics.LEFT);
      // The x position advances even when `frame[4]` is 0, so a gap of one cell is left.
      x0 += w;
      if (frame[4] != 0) {
         drawRegion(g, image, 0, 10 * h, w, h, 0, x0, y, Graphics.TOP | Graphics.LEFT);
      }
      x0 += w;
      drawRegion(g, image, 0, (seconds / 10) * h, w, h, 0, x0, y, Graphics.TOP | Graphics.LEFT);

      x0 += w;
      drawRegion(g, image, 0, (seconds % 10) * h, w, h, 0, x0, y, Graphics.TOP | Graphics.LEFT);

   }

   /**
    * Counts the digits first so it can place the lowest digit rightmost. Example: 407 has `len`
    * 3, so 7 goes at `x+2w`, 0 at `x+w` and 4 at `x`. Zero or negative numbers draw nothing.
    */
   public static final void drawNumber(short[] frame, Graphics g, Image image, int x, int y,
         int number) {
      int len = 0;
      for (int test = number; test > 0; test /= 10) {
         len++;
      }

      int pos = 0;
      int w = frame[2];
      int h = frame[3];
      while (number > 0) {
         int id = number % 10;
         drawRegion(g, image, 0, id * h, w, h, 0, x + w * (len - pos - 1),
               y, Graphics.TOP | Graphics.LEFT);
         number /= 10;
         pos++;
      }
   }

   // HUD, strings, byte records, item game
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

   /**
    * Sized from difficulty when the class is initialised, so it holds 2 entries, and a later
    * change to difficulty does not resize it.
    */
   public static int[] TIME_CHUNK = new int[difficulty];

   public static final String[] levelList;

   public static int stageNumber;

   public static int layoutX;
   public static int layoutY;
   public static int layoutMode;

   public static boolean flip;

   public static int playTime;

   public static byte gamemode2;

   public static short pendingLevel;

   public static byte activeLayer;
   public static byte overlayLayer;
   public static final byte UPPER_HUD_LAYER = 1;
   public static final byte LOWER_HUD_LAYER = 2;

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

   public static int hudOffset;

   public static short rectBarSize;
   public static short barX;
   public static short spriteNameXEp;
   public static short levelNameXEp;
   public static short liftBarXEnd;

   public static short level;

   public static byte blinksLeft;

   public static int blinkCounter;

   public static int rectBarSizeH;
   public static int rectBarSizeV;
   public static int barColor1;
   public static int barColor2;
   public static int barColor3;
   public static int barColor4;
   public static String tempString;
   public static String[] unlockMenuLabels;
   public static String[] unlockMenuLabelsAlt;
   public static String[] labels;
   public static int extraSlot;
   public static int s0v1;
   public static int s1v1;
   public static byte[] flagBytes;
   public static String[] ingameLabels;
   public static byte[] ingameFlags;
   public static String[] promptLabels;
   public static String[] answerLabels;
   public static String headerText;
   public static String emptyString;
   public static String noticeText;
   public static String[] strings;

   public static int angle;
   public static int scrollPos;
   public static int lapCount;

   public static short[] frameOffsets;
   public static short[] enemySprite2;
   public static short[] bulletSprite;
   public static short[] rightLayer;

   public static int markerHeight;
   public static int markerOffset;

   public static boolean lapPending;
   public static boolean fireHeld;

   public static short cursor;
   public static short activeCount;

   public static byte direction2;

   public static boolean dirty;

   public static byte difficulty2;

   /**
    * Each row holds at least three ints. Slots 0 and 1 are zeroed on reset, and bit 0 of slot 2
    * marks a row consumed by a key press or a successful roll.
    */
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
      blinksLeft = 0;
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
      if (blinksLeft > 0)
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
            blinksLeft--;
            frontChangedFlag |= 0x40;
            if (blinksLeft > 0)
            {
               blinkCounter = 500;
            }
            else
            {
               blinksLeft = 0;
            }
         }
      }

      // Keeps the level from before this update, so the threshold checks at the end can tell
      // which boundary was crossed.
      int oldLevel = level;
      timer += newtimer;

      final short newLevel = pendingLevel;
      final short newLiveHP = enemySprite.hp;
      final short newThemeHP = itemSprite.hp;

      // the warning text blinks with bits 8 and 9 of the timer.
      if (level >= 33 && ((timer & 0x300) != 0x300) != ((timer - newtimer & 0x300) != 0x300))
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

      if (liveHP != newLiveHP)
      {
         liveHP = newLiveHP;
         frontChangedFlag |= 4;
      }

      if (themeHP != newThemeHP)
      {
         themeHP = newThemeHP;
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
      if (oldLevel < 100 && level == 100)
      {
         blinksLeft = 3;
         blinkCounter = 500;
         return;
      }
      if (oldLevel < 67 && level >= 67)
      {
         blinksLeft = 3;
         blinkCounter = 500;
         return;
      }
      if (oldLevel < 33 && level >= 33)
      {
         blinksLeft = 3;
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
         final int timerY = 21 - barSprites[3] + 3;

         if (isUpper)
         {
            final int timerWidth = 4 * barSprites[2];
            g.fillRect(barX, timerY, timerWidth, upperHUDHeight - timerY);
         }

         if (timerVisible)
         {
            drawFrame(barSprites, g, barX, timerY, displayedTime, 0, 0);
         }
      }
      //bottom status text
      if ((frontChangedFlag & 0x80) != 0)
      {
         final int height = getImageAt(51, 0).getHeight();
         // Places the text below the lives row: panel top, plus the fixed-point offset in
         // hudOffset (10 fraction bits), plus the icon height and a 4 pixel gap.
         final int y = screenHeight - lowerHUDHeight + (hudOffset >> 10) + height + 4;

         if (isUnder)
         {
            g.setColor(0);
            g.fillRect(0, y, screenWidth, screenHeight - y);
         }

         String str = null;

         // At level 33 and above in gamemode2 1, string 396 blinks with the same timer bits
         // that updateGame watches; at 33 and above in other modes, str stays null and only the
         // blank area is left.
         if (level >= 33)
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
      hudOffset = 0;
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
      hudOffset = 0;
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
      final int filledWidth = (hp << 10) / maxHP * (rectBarSizeH - 7) >> 10;
      if(!isLeftImpl) fillx += (rectBarSizeH - 7) - filledWidth;
      gr.setColor(barColor1);
      gr.fillRect(fillx, y + 2, filledWidth, rectBarSizeV - 4);
      gr.setColor(barColor2);
      gr.fillRect(fillx, y + 2, filledWidth, 1);
   }

   public static final void drawLives(Graphics gr)
   {
      final int top = screenHeight - lowerHUDHeight + (hudOffset >> 10);

      Image image = null;

      // Between 250 and 500 of each blink period the icon at index 16 is shown, below 250 the
      // one at index 0; updateGame flags both switches.
      if (blinkCounter >= 250)
         image = getImageAt(51, 16);
      else
         image = getImageAt(51, 0);

      final int imageHeight = image.getHeight();
      final int iconWidth = image.getWidth();

      int y = top + 2;

      // Levels 33, 66 and 99 each turn one more icon from the index 17 image to the current
      // image; the image variable is reused, so a replaced icon stays replaced for the icons
      // after it.
      if (level < 33)
         image = getImageAt(51, 17);

      gr.drawImage(image, 4, y, Graphics.TOP | Graphics.LEFT);

      int x = 4 + (iconWidth + 4);

      if (level < 66)
         image = getImageAt(51, 17);

      gr.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
      x += iconWidth + 4;

      if (level < 99)
         image = getImageAt(51, 17);

      gr.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
      x += iconWidth + 4;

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
         extraSlot = 6;

         labels = new String[labels2.length];

         // an extra label is put at index extraSlot, replacing the blank one.
         for (int i = 0; i < labels.length; ++i)
         {
            boolean fromSource = true;
            if (GameMidlet.extraMode != 0 && i == extraSlot)
            {
               labels[i] = getString(546);
               fromSource = false;
               ++j;
            }
            if (fromSource)
            {
                labels[i] = labels2[j++];
            }
         }
      }

      final byte allEnemies[] = new byte[] {0, 2, 2, 0, 0, 0, 2, 0};

      flagBytes = new byte[allEnemies.length];

      {
         int j = 0;
         // Keeps flagBytes aligned with labels: the same slot extraSlot is replaced by 0 and the
         // source entry is skipped.
         for (int i = 0; i < flagBytes.length; ++i)
         {
            boolean fromSource = true;
            if (i == extraSlot)
            {
               if (GameMidlet.extraMode != 0)
               {
                  flagBytes[i] = 0;
                  fromSource = false;
                  ++j;
               }
            }
            if (fromSource)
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
      lapCount = 0;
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

   public final static void updateWave(int realDelta, final int keys)
   {
      int newDelta = realDelta;

      // Input is handled only while there are cells; direction2 picks the action or the
      // direction handler.
      if (cursor > 0)
      {
         if (direction2 == 0)
         {
            handleActionKey(realDelta, keys);
         }
         else if (direction2 == 1)
         {
            handleDirectionKey(realDelta, keys);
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
         ++lapCount;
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
         final boolean removed = ((flags & 2) != 0);
         if (removed == false)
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
      if (cursor > 0 && lapCount <= 10)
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
         final boolean removed = ((flags & 2) != 0);

         if (removed)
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

   // item game, table and frame loaders, camera offset, image remap
   /*
    * Loads the game's resource tables from data streams into static arrays, builds two partly blanked
    * images from one PNG, steps and draws animations stored as short arrays, and runs a timed
    * sequence driven by scrollPos. Almost all state is static, so every caller shares it.
    * loadResources must run before loadGroup or unloadGroup, because it fills groupInfo and sizes
    * spriteSequences for every group's range. resetState2 or setState must run before the key
    * handlers; the handlers latch fireHeld and jumpHeld, and only a reset clears those latches.
    */
   // Sprite animation helpers, resource and group loaders, and PNG recolouring.

   private static boolean loaded;
   public static int animTime;
   public static boolean jumpHeld;
   public static short cameraZ2;
   public static short cameraW;
   /**
    * Three shorts per group: the first index into spriteSequences, the sequence count, and a load
    * reference count.
    */
   public static short[] groupInfo;
   public static final int[] charMap;
   public static int currentVariant;

   /**
    * Resets the sequence and then prepares it. The cursor is loaded from the player's script, and
    * the marker geometry is sized from the frame height held in bulletSprite.
    */
   public static final void setState(byte direction) {
      resetState2();
      direction2 = direction;
      difficulty2 = 0;
      // Difficulty is 1 or 2 only for levels 1 and 2 in mode 0. Other in-range levels get 0, and
      // any other mode or level gets 2.
      if (mode == 0 && currentLevel < levelCount) {
         switch (currentLevel) {
            case 1:
               difficulty2 = 1;
               break;
            case 2:
               difficulty2 = 2;
               break;
         }
      } else {
         difficulty2 = 2;
      }
      markerHeight = bulletSprite[3];
      // A quarter of the height, rounded up. A height of 20 gives (23 >> 2) = 5.
      markerOffset = markerHeight + 3 >> 2;
      Script script = playerSprite.script;
      if (direction2 == 0) {
         // The stat table is indexed by the fighter's deathCount, so deathCount must be at least 1
         // here.
         cursor = (short) script.stats[fighter.deathCount - 1];
         if (difficulty2 < 2) {
            markerHeight += frameOffsets[3];
         }
      } else {
         cursor = (short) script.slots[playerSprite.deathCount - 1][0];
      }
      activeCount = cursor;
      // Pads the height by the offset on both sides. With 20 and no frameOffsets extra, the
      // result is 20 + 10 = 30.
      markerHeight += markerOffset << 1;
   }

   /**
    * Clears the timers and the key latches. direction2 is set to 4, which no setState argument is
    * needed to reach.
    */
   public static final void resetState2() {
      scrollPos = 0;
      lapCount = 0;
      dirty = false;
      direction2 = 4;
      animTime = 0;
      cursor = 0;
      fireHeld = false;
      jumpHeld = false;
      for (int row = cellFlags.length - 1; row > -1; row--) {
         int[] flags = cellFlags[row];
         flags[0] = 0;
         flags[1] = 0;
         // -4 clears only the two low bits, so the mark bit set by the key handlers goes away
         // while higher bits stay.
         flags[2] &= -4;
      }
   }

   /**
    * Fixed-point product of two falloff curves, each scaled by 1024. With lapCount 0 and
    * activeCount 0: part1 = 409600 / 399 = 1026, which gives 1026 * 100 >> 10 = 100; part2 =
    * 1024; the result is 100. With lapCount 10 and activeCount 10, part1 = 769 and the result
    * is 75.
    */
   public static final int computeEase() {
      int time = lapCount;
      int remaining = lapCount - activeCount;
      return ((400 - time * time << 10) / 399 * 100 >> 10) * ((2000 - remaining * remaining * remaining << 10) / 2000) >> 10;
   }

   /**
    * Draws the two layers mirrored about a common base. They sit apart while scrollPos is in
    * 0..800 or 1400..2200, and together between those windows.
    */
   public static final void paintParallax(Graphics graphics) {
      int left = viewLeft;
      int top = viewTop;
      int width = viewRight - left;
      int height = viewBottom - top;
      short spriteW = bulletSprite[2];
      int baseX;
      if (lapCount == 10) {
         baseX = centerX - spriteW;
      } else {
         // Centres within the view width only. viewLeft is not added, unlike top for baseY.
         baseX = width - spriteW >> 1;
      }
      int baseY = top + markerOffset + (height - markerHeight >> 1);
      int span = (width >> 1) + spriteW;
      int shift = 0;
      // The angle runs 0 to 90 as scrollPos goes 1400 to 2200; scrollPos 1800 gives 45. Below,
      // the angle runs 90 down to 0 as scrollPos goes 0 to 800. Outside both windows shift stays
      // 0.
      if (scrollPos <= 2200 && scrollPos >= 1400) {
         shift = span - (sine(90 * (scrollPos - 1400) / 800) * span >> 10);
      }
      if (scrollPos <= 800 && scrollPos >= 0) {
         shift = span - (sine(90 * (800 - scrollPos) / 800) * span >> 10);
      }
      // The left layer moves by -shift and the right layer by +shift, so they separate
      // symmetrically.
      drawNumber(bulletSprite, graphics, images[0], -shift + baseX, baseY, lapCount);
      drawNumber(rightLayer, graphics, images[1], shift + baseX, baseY, lapCount);
   }

   /**
    * Accepts the key only if one of the bits in 0x410 is set. The fireHeld latch makes a held key
    * count once per reset.
    */
   public static final void handleActionKey(int delta, int keys) {
      if ((keys & 0x410) != 0) {
         // A press inside scrollPos 800..1500 uses one cursor step and marks that row's bit 0.
         if (!fireHeld && scrollPos >= 800 && scrollPos <= 1500) {
            cursor--;
            cellFlags[cursor][2] |= 1;
            dirty = false;
         }
         fireHeld = true;
      }
   }

   /**
    * Handles two things. A key press in the 800..1400 window heals the fighter. Then, once per
    * reset, while scrollPos is in 1000..1200, it rolls a chance to consume a cursor step.
    */
   public static final void handleDirectionKey(int delta, int keys) {
      if ((inputMask & 0x10) == 0 && (keys & 0x410) != 0) {
         // Ignored while bit 0x10 of inputMask is set. jumpHeld limits the heal to one per
         // reset.
         if (!jumpHeld && scrollPos >= 800 && scrollPos <= 1400) {
            Character.heal(fighter, (byte) 2);
            markBarDirty(true);
         }
         jumpHeld = true;
      }
      // Runs whatever keys are passed. It shares the fireHeld latch with handleActionKey, so
      // whichever acts first blocks the other.
      if (scrollPos >= 1000 && scrollPos <= 1200 && !fireHeld) {
         Script script = playerSprite.script;
         int slot;
         if ((slot = playerSprite.deathCount - 1) > 5) {
            slot = 5;
         }
         // slots[slot][1] acts as a percentage: a value of 30 gives 300 in 1000 odds. slot is
         // capped at 5.
         if (randomInt(1000) < 10 * script.slots[slot][1]) {
            cursor--;
            cellFlags[cursor][2] |= 1;
         }
         fireHeld = true;
      }
   }

   // Builds two images from one PNG: each clears every other pixel of the
   // IDAT data (starting at an even or odd column), then rewrites the
   // Adler-32 and CRC-32 checksums.
   public static final void loadSpriteImages() {
      byte[] data = null;
      try {
         data = (byte[]) loadEntry(1, 56);
      } catch (Throwable ex) {
      }
      int length = data.length;
      byte[] buffer = new byte[length];
      for (int image = 0; image < 2; image++) {
         // Each pass starts from a fresh copy, so the second image does not inherit the first
         // image's cleared pixels.
         System.arraycopy(data, 0, buffer, 0, length);
         int width = 0;
         int height = 0;
         byte depth = 0;
         // Skips the 8-byte PNG signature to reach the first chunk's length field.
         int pos = 8;
         int more = 1;
         while (more != 0) {
            int chunkLen = readInt(buffer, pos);
            pos += 4;
            int chunkType = readInt(buffer, pos);
            pos += 4;
            switch (chunkType) {
               // "IHDR"
               case 1229472850:
                  width = readInt(buffer, pos);
                  pos += 4;
                  height = readInt(buffer, pos);
                  pos += 4;
                  depth = buffer[pos];
                  // Steps back to the start of the chunk data, so the common skip below
                  // lands on the next chunk.
                  pos -= 8;
                  break;
               // "IDAT"
               case 1229209940:
                  // Bytes per scanline, rounded up. A width of 10 at depth 2 gives (20 + 7)
                  // >> 3 = 3.
                  int rowBytes = width * depth + 7 >> 3;
                  int chunkStart;
                  // chunkStart is the type field, which the CRC covers. Data begins 4 bytes
                  // later, and dataStart sits 7 bytes into it. These offsets hold only when
                  // the compressed stream is a single stored block with 2 header bytes and 5
                  // block-header bytes before the raw rows.
                  int dataStart = (chunkStart = pos - 4) + 3 + 8;
                  int rowLen = rowBytes + 1;
                  int total = rowLen * height;
                  // Skips the filter byte of the first row.
                  int out = dataStart + 1;
                  for (int row = 0; row < height; row++) {
                     if (depth == 8) {
                        for (int col = image; col < width; col += 2) {
                           buffer[out + col] = 0;
                        }
                        out += rowLen;
                     } else {
                        int mask = (1 << depth) - 1;
                        int limit = width * depth;
                        for (int bit = image * depth; bit < limit; bit += depth << 1) {
                           // Pixels are packed from the high bit. At depth 2 with image
                           // 1, bit 2 lies in byte 0 with shift 8 - 2 - 2 = 4, which
                           // clears 0x30, the second pixel.
                           buffer[out + (bit >> 3)] &= ~((0xFF & mask) << 8 - depth - (bit & 0x7));
                        }
                        // Advances a whole row plus the next row's filter byte.
                        out += rowLen;
                     }
                  }
                  pos = dataStart + total;
                  // The Adler-32 of the raw rows follows them directly as the zlib trailer.
                  writeInt(buffer, pos, adler32(buffer, dataStart, total));
                  pos += 4;
                  // The CRC spans the type field and chunkLen data bytes, hence chunkLen + 4
                  // from chunkStart.
                  writeInt(buffer, pos, crc32(buffer, chunkStart, chunkLen + 4));
                  pos += 4;
                  // Only the first IDAT chunk is processed. Chunks after it are not scanned.
                  more = 0;
            }
            // Skips the chunk data and its 4-byte CRC.
            pos += chunkLen + 4;
         }
         images[image] = Image.createImage(buffer, 0, length);
      }
   }

   /**
    * Reads four bytes as a big-endian int. writeInt below is its inverse.
    */
   private static int readInt(byte[] data, int index) {
      return (data[index++] & 0xFF) << 24 | (data[index++] & 0xFF) << 16 | (data[index++] & 0xFF) << 8 | data[index] & 0xFF;
   }

   private static void writeInt(byte[] data, int index, int value) {
      data[index++] = (byte) (value >> 24);
      data[index++] = (byte) (value >> 16);
      data[index++] = (byte) (value >> 8);
      data[index] = (byte) value;
   }

   /**
    * Maps a flat entry number to a group, or to the entry within that group. With groups of 3 and
    * 4 entries, frame 5 gives remaining 5, then 2 with index 1, so group 1 and entry 2. A
    * negative frame returns -1 for the group.
    */
   public static final int resolveFrame(int frame, boolean wantGroup) {
      int index = -1;
      int size = 0;
      int remaining;
      for (remaining = frame % groupCount; remaining >= size; remaining -= size, size = (groupDims[++index].length - 2) / 4) {
      }
      if (wantGroup) {
         return index;
      }
      return remaining;
   }

   /**
    * Each group record is: entry count, name, two dimension bytes, and then per entry three
    * strings, four dimension values and five raw bytes.
    */
   public static final void loadTables(DataInputStream stream)
         throws IOException {
      byte count;
      levelNames2 = new String[count = stream.readByte()];
      groupDims = new short[count][];
      frameData = new byte[count][][];
      groupNames = new String[count][];
      for (int group = 0; group < count; group++) {
         byte entryCount = stream.readByte();
         levelNames2[group] = readString(stream);
         short[] dims = groupDims[group] = new short[2 + entryCount * 4];
         String[] names = groupNames[group] = new String[entryCount * 3];
         frameData[group] = new byte[entryCount][];
         dims[0] = (short) stream.readByte();
         dims[1] = (short) stream.readByte();
         int dimPos = 2;
         int namePos = 0;
         int entry = 0;
         while (entry < entryCount) {
            names[namePos + 0] = readString(stream);
            names[namePos + 1] = readString(stream);
            names[namePos + 2] = readString(stream);
            // Stream order differs from storage order: the stream's second value lands in slot
            // 2 and its int in slot 1, truncated to a short.
            dims[dimPos + 0] = (short) stream.readByte();
            dims[dimPos + 2] = (short) stream.readByte();
            dims[dimPos + 1] = (short) stream.readInt();
            dims[dimPos + 3] = (short) stream.readByte();
            byte[] bytes = frameData[group][entry] = new byte[5];
            for (int k = 0; k < 5; k++) {
               bytes[k] = stream.readByte();
            }
            entry++;
            dimPos += 4;
            namePos += 3;
         }
      }
      System.gc();
   }

   public static final void resetOffsets() {
      cameraW = 0;
      cameraZ2 = 0;
      cameraY2 = 0;
      cameraX2 = 0;
   }

   /**
    * Net effect: cameraX2 and cameraZ2 both become -offsetX, and cameraY2 and cameraW become
    * offsetY. For example, (5, 7) gives -5 and 7.
    */
   public static final void setOffset(int offsetX, int offsetY) {
      cameraZ2 = (short) offsetX;
      cameraW = (short) offsetY;
      cameraZ2 = (short) (-offsetX);
      cameraX2 = cameraZ2;
      cameraY2 = cameraW;
   }

   public static final void setVariant(int variant) {
      currentVariant = variant;
   }

   /**
    * Only codes 37..40 are shifted, and only when currentVariant is positive. If charMap[index - 1]
    * is 100, code 39 becomes 102. index must be at least 1.
    */
   public static final int remapChar(int ch, int index) {
      if (currentVariant > 0 && ch >= 37 && ch < 41) {
         ch += charMap[index - 1] - 37;
      }
      return ch;
   }

   /**
    * Reads only the three group headers, so their index ranges are known. Then it reads record
    * 4's tables, whose sequence table is sized to cover every group's range. Any exception
    * abandons the remaining reads silently.
    */
   public static final void loadResources() {
      groupInfo = new short[9];
      try {
         for (int group = 0; group < 3; group++) {
            DataInputStream stream = getResourceStream2(5, 1 + group);
            loadGroupHeader(group, stream);
            stream.close();
            selectRecord(5, 1 + group);
            System.gc();
         }
         DataInputStream stream;
         // The order is required: the three tables sit back to back in one stream.
         loadEntries(stream = getResourceStream2(5, 4));
         loadGroupTable(stream);
         loadIndexTable(stream);
         stream.close();
      } catch (Throwable ex) {
      }
      selectRecord(5, 4);
      System.gc();
   }

   /**
    * Reference-counted. Only the 0-to-1 transition reads the group. The count stays incremented
    * even if reading fails.
    */
   public static final void loadGroup(int group) {
      if (groupInfo[group * 3 + 2]++ == 0) {
         try {
            DataInputStream stream = getResourceStream2(5, 1 + group);
            loadGroupHeader(group, stream);
            loadGroupEntries(group, stream);
            stream.close();
            selectRecord(5, 1 + group);
            System.gc();
            return;
         } catch (Throwable ex) {
            return;
         }
      }
   }

   /**
    * When the count drops below 1, it frees the group's sequence slots and clamps the count to 0,
    * so extra unloads cannot leave it negative. A group loaded twice and unloaded once stays
    * loaded.
    */
   public static final void unloadGroup(int group) {
      if (--(groupInfo[group * 3 + 2]) < 1) {
         short start = groupInfo[group * 3 + 0];
         short count = groupInfo[group * 3 + 1];
         for (int k = 0; k < count; k++) {
            spriteSequences[k + start] = null;
         }
         System.gc();
         groupInfo[group * 3 + 2] = 0;
      }
   }

   /**
    * Stream order per record is short, byte, byte, then four shorts. They are stored in slots 0,
    * 1, 6, 2, 3, 4, 5.
    */
   public static final void loadEntries(DataInputStream stream)
         throws IOException {
      short count;
      entries = new short[(count = stream.readShort()) * 7];
      int pos = 0;
      int entry = 0;
      while (entry < count) {
         entries[pos + 0] = stream.readShort();
         entries[pos + 1] = (short) stream.readByte();
         entries[pos + 6] = (short) stream.readByte();
         entries[pos + 2] = stream.readShort();
         entries[pos + 3] = stream.readShort();
         entries[pos + 4] = stream.readShort();
         entries[pos + 5] = stream.readShort();
         entry++;
         pos += 7;
      }
   }

   /**
    * The count is a signed byte, so a sequence holds at most 127 triples.
    */
   public static final short[] readEntryData(DataInputStream stream)
         throws IOException {
      short count = (short) stream.readByte();
      short[] data = new short[1 + count * 3];
      data[0] = count;
      int pos = 1;
      int index = 0;
      while (index < count) {
         data[pos + 0] = stream.readShort();
         data[pos + 1] = stream.readShort();
         data[pos + 2] = stream.readShort();
         index++;
         pos += 3;
      }
      return data;
   }

   public static final short[] createSpriteData(int count) {
      return new short[3 + count * 10];
   }

   /**
    * The sprite argument is not read. Slot index starts after the 3-short header, in 10-short
    * strides; index 2 gives 23.
    */
   public static final int getSpriteOffset(short[] sprite, int index) {
      return 3 + 10 * index;
   }

   /**
    * Sizes the table to the larger of the stored count and every group's start + count. With
    * count 10 and groups (10,5), (15,3), (18,4), the size is 22, and slots 10..21 stay null until
    * loadGroup.
    */
   public static final void loadGroupTable(DataInputStream stream)
         throws IOException {
      short count;
      int total = count = stream.readShort();
      int offset = 0;
      int g = 0;
      while (g < 3) {
         int end = groupInfo[offset + 0] + groupInfo[offset + 1];
         if (total < end) {
            total = end;
         }
         g++;
         offset += 3;
      }
      spriteSequences = new short[total][];
      for (int k = 0; k < count; k++) {
         spriteSequences[k] = readEntryData(stream);
      }
      for (int k = count; k < total; k++) {
         spriteSequences[k] = null;
      }
   }

   public static final void loadIndexTable(DataInputStream stream)
         throws IOException {
      short count;
      actorTemplates = new short[count = stream.readShort()][];
      for (int index = 0; index < count; index++) {
         short pairs = stream.readShort();
         short[] data = new short[1 + pairs * 2];
         actorTemplates[index] = data;
         data[0] = pairs;
         int pos = 1;
         int p = 0;
         while (p < pairs) {
            data[pos + 0] = stream.readShort();
            data[pos + 1] = stream.readShort();
            p++;
            pos += 2;
         }
      }
   }

   /**
    * Sets only start and count. The reference count in the third slot is untouched.
    */
   public static final void loadGroupHeader(int group, DataInputStream stream)
         throws IOException {
      int base = group * 3;
      groupInfo[base + 0] = stream.readShort();
      groupInfo[base + 1] = stream.readShort();
   }

   /**
    * Needs spriteSequences sized by loadGroupTable to reach start + count.
    */
   public static final void loadGroupEntries(int group, DataInputStream stream)
         throws IOException {
      short start = groupInfo[group * 3 + 0];
      short count = groupInfo[group * 3 + 1];
      for (int k = 0; k < count; k++) {
         spriteSequences[k + start] = readEntryData(stream);
      }
   }
}
