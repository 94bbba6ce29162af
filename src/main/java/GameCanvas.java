/*
 * Runs a full-screen MIDP game screen whose behaviour is chosen by the integer state, with most
 * shared values held in static fields read by both this canvas and GameMidlet. start() creates the
 * thread that runs run(). Each pass of that loop calls updateLoading, which advances a loading
 * counter in state 1, runs gameLoop in state 2 or updateTimers in state 3. It then repaints
 * synchronously, sleeps, and stores the frame time in elapsedMs2, capped at 200. paint() goes
 * through drawScreen, which draws per state and then a bottom soft-key bar, with a wrapped message
 * overlay in state 8.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that run() serves as the body of the game thread; the same loop drives
 * both the per-frame logic and the synchronous repaints.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static Image backBuffer;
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
    * When true, run() returns at once if the thread starts while paused; during the loop it only
    * skips updateLoading, so repainting and frame timing keep going.
    */
   public boolean paused2;
   /**
    * Polled by the run loop each frame; handleReset clears it before it does anything else, so one
    * raise gives one reset.
    */
   public static boolean hidden;
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Half of screenHeight, and so half of the fixed 160 returned by getHeight.
    */
   public static int baseY;
   public static int centerX;
   public Font font = null;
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
    * Sized from difficulty when the class initialises, so it has 2 entries by default; a later
    * change to difficulty does not resize it. updateLoading reads each entry as the tick count for
    * one loading step.
    */
   public static int[] frameDurations = new int[difficulty];
   /**
    * updateLoading uses this as the index of the current loading step into frameDurations.
    */
   public static int score = 0;
   /**
    * updateLoading uses this as the tick counter within the current loading step; it resets to 0
    * each time the step advances.
    */
   public static int lives = 0;
   /**
    * Holds the state that was active before handleReset switched to the message state 8.
    */
   public static int savedState;
   /**
    * Filled lazily by drawMessage from hintText; while it stays non-null, the same wrapped lines
    * are reused.
    */
   public static String[] messageLines;
   /**
    * Read in strides of 3, giving 20 triples; updateTimers counts down the first int of each
    * triple by elapsedMs2 and stops it at 0.
    */
   public int[] animData = new int[60];
   public static Image logoImage = null;
   private String[] hintLines;
   public static int lineHeight;
   public boolean autoPlay = true;
   public int speed = 20;
   public int anchorX;
   private int marginX;
   private int touchStartY;
   private int touchEndX;
   private int touchEndY;
   private int dragDistance;
   public static int maxLives = 3;
   public static int pageSize = 3;
   /**
    * System face, plain style, small size, by the MIDP Font constants; used for the message
    * overlay.
    */
   public static final Font smallFont = Font.getFont(0, 0, 8);
   private Image backBuffer2;
   private Image backBuffer3;
   private String[] hintLines2;
   public byte[] inputBuffer;
   private byte mode2;
   public boolean active;
   private boolean paused;
   private int pendingAction;
   public int selected;
   private int resultPending = 0;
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
   public static int elapsedMs2;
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
   public static int phase;
   public static boolean menuChanged;
   public static int menuOffset;
   public static int menuCount;
   public static int cameraX;
   public static int cameraY;
   public static int bestTime;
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
      if (this.paused2) {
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

            if (!this.paused2) {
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

            elapsedMs2 = (int)elapsed;
            lastFrameTime = now;
            // In state 2, updateLoading also calls checkTimeout, but that call sees the previous
            // frame's stored value; this call sees the newly measured time.
            if (state == 2 && phase == 3) {
               this.checkTimeout();
            }

            // The cap comes after the timeout check, so a 350 ms stall can still trigger
            // checkTimeout while game logic on the next frame sees only 200.
            if (elapsedMs2 > 200) {
               elapsedMs2 = 200;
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
         // Loading advances only while score is below the last index. With 2 entries and
         // frameDurations[0] equal to 3, four calls push lives to 4, score becomes 1, and
         // onLoadingDone fires once; after that the guard stops further steps.
         if (score < frameDurations.length - 1) {
            try {
               // Each loading tick takes at least 50 ms, so a step lasts roughly
               // (frameDurations[score] + 1) times 50 ms.
               Thread.sleep(50L);
            } catch (Exception ignored) {
            }

            ++lives;
            if (lives > frameDurations[score]) {
               lives = 0;
               if (score < frameDurations.length - 1) {
                  ++score;
                  if (score >= frameDurations.length - 1) {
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
    * Reacts to the hidden flag: it clears the camera and best-time values, then either leaves the
    * game for screen 25 or saves the state and switches to the message overlay.
    */
   private void handleReset() {
      hidden = false;
      cameraX = 0;
      cameraY = 0;
      bestTime = 0;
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
            cameraX = 0;
            cameraY = 0;
            bestTime = 0;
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
      if (GameMidlet.maxFrameTime > 0 && elapsedMs2 > GameMidlet.maxFrameTime) {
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
    * bit 4 under autoPlay and bit 2 otherwise.
    */
   public final void updateTimers() {
      int flag = 2;
      int noFlags = 0;
      if (this.autoPlay) {
         flag = 4;
      }

      // Walks the triples from index 57 down to 0; for example, a remaining value of 30 with
      // elapsedMs2 at 45 becomes 0, not -15.
      for(int index = this.animData.length - 3; index > -1; index -= 3) {
         int remaining;
         if ((remaining = this.animData[index + 0]) > 0) {
            this.dirtyFlags |= flag;
            int next;
            if ((next = remaining - elapsedMs2) < 0) {
               next = 0;
            }

            this.animData[index + 0] = next;
         }
      }

      // Sprite ticking needs canScroll, manual play and a non-null active sprite; under autoPlay
      // only the countdowns run.
      if (this.canScroll() && !this.autoPlay && GameMidlet.activeSprite != null) {
         this.dirtyFlags |= flag;
         Sprite.tick(GameMidlet.activeSprite, elapsedMs2);
      }

      if (this.dirtyFlags != noFlags) {
         this.repaint();
      }

   }

   /**
    * The thread keeps looping and repainting; only updateLoading is skipped until resume.
    */
   public final void pause() {
      cameraX = 0;
      cameraY = 0;
      bestTime = 0;
      this.paused2 = true;
   }

   public final void resume() {
      this.paused2 = false;
   }

   /**
    * Resetting lastFrameTime keeps the pause from counting as one long frame. A thread is created
    * only when gameThread is null, and it runs activeCanvas.
    */
   public final void start() {
      this.paused2 = false;
      lastFrameTime = System.currentTimeMillis();
      if (this.gameThread == null) {
         this.paused2 = false;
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
            // resultPending counts paints while screen 24 is shown; after 5 paints the bar drops
            // one pixel per paint, so at 10 barTop is 160 - 18 + 5 = 147.
            if (this.resultPending > 5) {
               barTop += this.resultPending - 5;
            }

            // Counting stops once the bar is fully below the screen, which ends the slide.
            if (barTop <= screenHeight) {
               ++this.resultPending;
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
}
