/*
 * Runs the game's lifecycle and its menu screens as a MIDlet. On the first startApp, onResume
 * loads the string table, builds the soft-key commands and calls initGame, which creates the
 * single GameScreen canvas, reads saved data and starts a thread that runs SpriteLoader.runLoader.
 * installFinished, when given code 0, then builds the rest of the game, and splashFinished brings
 * up the main menu. showScreen turns a numeric screen id into title, list or message text and a
 * set of commands on that one canvas, and commandAction maps each command on the current screen to
 * the next id or to a GameState action. Shared static fields such as display, gameCanvas,
 * installing and toggleStates link these paths, and saved data sits under "s.dat" at record
 * indexes 1 to 4.
 */
package com.ixvovio.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import unnamed.ImageLoader;
import unnamed.GameState;
import unnamed.FrameDataLoader;
import unnamed.GameTimer;
import unnamed.DemoManager;
import unnamed.StateBits;
import unnamed.Random;
import unnamed.SpriteLoader;
import unnamed.StringTable;
import unnamed.TableLoader;
import unnamed.PhysicsStep;
import unnamed.GameWorld;
import unnamed.SoundPlayer;
import unnamed.GameScreen;
import unnamed.EndingScreen;

public class GameMIDletPunch extends MIDlet implements CommandListener, Runnable {
    /**
     * While true, commandAction returns at once, so every command is dropped. The pause command
     * sets it.
     */
    public static boolean inputLocked = false;
    /**
     * Stays -1 until the pause command sets it to the current time plus 500 ms.
     */
    public static long inputLockUntil = -1L;
    /**
     * Stays null until initGame runs. onResume treats null as the first start and runs the
     * one-time setup.
     */
    public static Display display = null;
    public static boolean debugMode = false;
    /**
     * Defaults to 10. readAppProperties replaces it with Game-Tick-Rate only when that value is
     * positive.
     */
    public static int tickRate = 10;
    /**
     * Defaults to 2000. readAppProperties takes Tick-Based-Pause-MS only when it is above 200.
     */
    public static int pauseDurationMs = 2000;
    public static int maxStepTime = 100;
    /**
     * Set when JAD_SK_PLACEMENT parses to 1. initCommands then swaps the priorities given to the
     * two groups of commands.
     */
    public static boolean swapSoftKeys = false;
    /**
     * When set, the clear key (-8) acts as a soft key: left if clearKeyIsLeft, otherwise right.
     */
    public static boolean remapClearKey = false;
    public static boolean clearKeyIsLeft = false;
    /**
     * Starts at -4. commandAction ignores commands while it is -3 or -4. showScreen stores the
     * shown id here after building the screen, so its own comparisons still see the old id.
     */
    public int currentScreen = -4;
    /**
     * Target of the back command. showScreen records the old id here when the id changes, and many
     * cases then overwrite it with a fixed parent screen.
     */
    private int previousScreen;
    public static GameMIDletPunch instance = null;
    public static GameScreen gameCanvas = null;
    /**
     * The actor that loadTitleScene attaches for the title scene. unloadTitleScene releases it and
     * sets this back to null.
     */
    public static PhysicsStep titleSprite = null;
    public static String appVersion = null;
    /**
     * Set only when DISABLE_GAME_SOUND is exactly "true" after trimming. playSfx then plays sound
     * 131073 alone.
     */
    public static boolean soundDisabled = false;
    /**
     * Any capitalisation of "true" turns it on. It gives toggleStates four entries instead of two,
     * and the options screen lists one item per entry.
     */
    public static boolean cheatsEnabled = false;
    public static boolean backShown = false;
    /**
     * Built by initCommands after the string table loads. showScreen removes all ten of these from
     * the canvas and then adds the ones the screen needs.
     */
    public Command quitCommand;
    public Command startCommand;
    public Command okCommand;
    public Command backCommand;
    public Command pauseCommand;
    public Command nextCommand;
    public Command yesCommand;
    public Command noCommand;
    public Command changeCommand;
    public Command retryCommand;
    public GameTimer gameTimer;
    /**
     * Trial limit, checked by GameScreen.run. Created here so it exists before the game thread
     * runs.
     */
    public DemoManager demoManager;
    public boolean initialized = false;
    private boolean started = false;
    /**
     * True until installFinished runs. Before that, pauseApp suspends the sprite loader and
     * onResume resumes it.
     */
    public static boolean installing = true;
    /**
     * The last Displayable passed to setScreen. onResume makes it current again if the display
     * shows something else.
     */
    public Displayable pendingScreen = null;
    /**
     * Set by mapCommand. It picks between the level path, which uses GameState.handleAction(0,
     * index) and levelResumes, and the run path, which uses handleAction(1, -1) and runResumes.
     */
    private boolean careerChosen = true;
    /**
     * Set by screens 53 to 55 with the type-count offsets added, and read by screen 56 and by
     * handleAction(3, ...). In commandAction a local variable of the same name hides it, so that
     * code reaches it as this.selectedIndex.
     */
    public static int selectedIndex = -1;
    /**
     * Starts at 27. loadTitleScene sets a multiple of 55, and unloadTitleScene and splashFinished
     * set -1.
     */
    public static int tickerOffset = 27;
    /**
     * Message text for screens 34, 35 and 44 to 46. showMessage and showDialog fill it in.
     */
    public String titleText;
    public String[] itemNames;
    /**
     * Title text for screens 43 to 46. showDialog fills it in.
     */
    public String detailText;
    /**
     * Set when options is opened from the pause menu, and cleared when it is opened from the main
     * menu.
     */
    public boolean optionsFromPause = false;
    /**
     * Title of screen 0. commandAction compares it by reference with string 14 to decide whether
     * that screen ends play.
     */
    public String currentMenuTitle;
    /**
     * Entry 0 is sound and entry 1 is vibration. Entries 2 and 3 exist only with cheats on. Each
     * entry is saved as one boolean in record 3.
     */
    public static boolean[] toggleStates;
    /**
     * The 36 name and score pairs plus this name make up record 2, read and written in that order.
     */
    private String playerName;
    private String[] recordNames;
    private int[] recordScores;
    /**
     * installProgress and installTotal only change on every tenth setInstallProgress call.
     */
    public static int installTotal = 1;
    public static int installProgress = 0;
    /**
     * waitAndRepaint stores each loading step here before it repaints the canvas.
     */
    public static int loadTotal = 100;
    public static int loadProgress = 0;
    /**
     * Counts setInstallProgress calls and wraps back to 0 at 10.
     */
    public static int reportCount = 0;

    /*
     * Initialize the standard command set based on soft key preference
     */
    public final void initCommands() {
        // LCDUI treats a lower priority value as more important. The two ids are 1 and 2 and are
        // swapped when swapSoftKeys is set.
        int softKey1Id = 0;
        int softKey2Id = 0;

        // Command priorities
        if (swapSoftKeys) {
            softKey1Id = 2;
            softKey2Id = 1;
        } else {
            softKey1Id = 1;
            softKey2Id = 2;
        }

        new Command("", Command.SCREEN, softKey1Id);
        new Command("", Command.SCREEN, softKey2Id);

        // The labels come from StringTable, so this must run after StringTable.load. OK, pause,
        // next, yes, change and retry share softKey1Id, while start, quit, back and no share
        // softKey2Id.
        startCommand = new Command(StringTable.getString(124), Command.SCREEN, softKey2Id);
        quitCommand = new Command(StringTable.getString(138), Command.SCREEN, softKey2Id);
        okCommand = new Command(StringTable.getString(136), Command.SCREEN, softKey1Id);
        backCommand = new Command(StringTable.getString(115), Command.SCREEN, softKey2Id);
        pauseCommand = new Command(StringTable.getString(118), Command.SCREEN, softKey1Id);

        new Command(StringTable.getString(116), Command.SCREEN, softKey2Id);

        nextCommand = new Command("", Command.SCREEN, softKey1Id);
        yesCommand = new Command(StringTable.getString(151), Command.SCREEN, softKey1Id);
        noCommand = new Command(StringTable.getString(134), Command.SCREEN, softKey2Id);
        changeCommand = new Command(StringTable.getString(117), Command.SCREEN, softKey1Id);
        retryCommand = new Command(StringTable.getString(32), Command.SCREEN, softKey1Id);
    }


    /*
     * Default constructor - Initialize timer
     */
    public GameMIDletPunch() {
        // Set first because getProperty and the static helpers reach the MIDlet through instance.
        instance = this;
        // The demo manager gets this instance, so both exist before startApp.
        gameTimer = new GameTimer();
        demoManager = new DemoManager(this);
    }

    /*
     * Resume game state
     */
    public final void onResume() {
        // The font lookups and property reads run before initCommands and initGame, which need
        // swapSoftKeys and cheatsEnabled.
        if (!initialized) {
            // Touch default fonts before displaying
            Font.getDefaultFont();
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

            // A property that is not an integer makes parseInt throw NumberFormatException. This
            // call sits outside the try below, so that exception leaves onResume.
            readAppProperties();
        }

        // display is null only until initGame assigns it, so this branch runs once, on the first
        // start.
        if (display == null) {
            // Kept so the rest of the game can show the version string.
            appVersion = getProperty("MIDlet-Version");
            try {
                InputStream stream = null;
                DataInputStream dataStream = null;
                
                // Try to open the language file
                stream = getClass().getResourceAsStream("/lang.dat");
                
                // Get the input name
                StringTable.savedTitle = getProperty("INPUT_NAME");
                
                // Load the string table
                StringTable.load(dataStream = new DataInputStream(stream));
                // The stream is closed here because StringTable.load has already consumed it.
                dataStream.close();
            } catch (Exception e) {
            }
            
            // Needs the strings loaded above and swapSoftKeys read by readAppProperties.
            initCommands();
            
            // Assigns display. Later resumes take the branches below.
            initGame();
        } else if (installing) {
            // Resume the sprite loader
            SpriteLoader.setSuspended(false);
        } else if (gameCanvas != null && display.getCurrent() == gameCanvas) {
            // With the canvas current and neither a pending start nor busy set, there is nothing
            // to do. Returning here also skips the pendingScreen and repaint steps below.
            if (!gameCanvas.startPending && !gameCanvas.busy) {
                return;
            }

            // pauseApp sets busy in canvas states 7, 6 and 1. Clearing it and calling notifyAll
            // releases a thread parked in waitAndRepaint.
            if (gameCanvas.busy) {
                synchronized (this) {
                    // Wake threads waiting in waitAndRepaint
                    gameCanvas.busy = false;

                    notifyAll();
                }

                return;
            }

            // Start the level load
            gameCanvas.startIfPending();
            // Screen 24 is the in-game screen, so the canvas is set current again once the pending
            // start begins.
            if (currentScreen == 24) {
                setScreen(gameCanvas);
            }
        }

        // The canvas calls this from its own showNotify, before the display reports it as
        // current; setting it current again there would hide it right after, so it is skipped.
        if (pendingScreen != null && pendingScreen != gameCanvas) {
            if (Display.getDisplay(this).getCurrent() != pendingScreen) {
                setScreen(pendingScreen);
            }
        }

        if (gameCanvas != null) {
            // ORs in bits 2, 4 and 8 of drawFlags, the same value showScreen(1) sets. This marks
            // the canvas for redraw after the resume.
            gameCanvas.drawFlags |= 14;
        }

        GameWorld.needsRepaint = true;
    }

    /*
     * Start game state
     */
    public final void startApp() {
        // The first call marks started. onResume runs on every call; the first one initializes
        // the game.
        if (!started) {
            started = true;
        }
        onResume();
    }

    /*
     * Load game configuration from JAR attributes
     */
    public static final void readAppProperties() {
        // Read the Carrier ID
        String carrierId = getProperty("SWP-Carrier-Id");
        if (carrierId != null) {
            Integer.parseInt(carrierId);
        }

        // Read the Device ID
        String deviceId = getProperty("SWP-Device-Id");
        if (deviceId != null) {
            Integer.parseInt(deviceId);
        }

        // Set the tick rate
        tickRate = 10;
        // Reset to the default first, so the property alone decides the result. For example, "0"
        // or "-5" leaves 10, and "25" gives 25.
        String rateStr = getProperty("Game-Tick-Rate");
        if (rateStr != null) {
            int value = Integer.parseInt(rateStr);
            if (value > 0) {
                tickRate = value;
            }
        }

        // Set the pause time
        pauseDurationMs = 2000;
        // For example, "150" keeps 2000 and "500" gives 500.
        String pauseStr = getProperty("Tick-Based-Pause-MS");
        if (pauseStr != null) {
            int value = Integer.parseInt(pauseStr);
            if (value > 200) {
                pauseDurationMs = value;
            }
        }
        
        // Swap the softkeys
        String placement = getProperty("JAD_SK_PLACEMENT");
        // Only the value 1 sets the swap. Any other integer leaves swapSoftKeys as it was.
        if (placement != null) {
            if (Integer.parseInt(placement) == 1)
                swapSoftKeys = true;
        }

        // Enable/disable cheats
        String cheats = getProperty("CHEATS_ENABLED");
        // Absent gives false. "TRUE" and "True" both count, because the value is lowered first.
        // The sound flag below needs exactly "true".
        cheatsEnabled = (cheats == null) ? false : cheats.toLowerCase().equals("true");

        String sound = getProperty("DISABLE_GAME_SOUND");
        if (sound != null) {
            if (sound.equals("true")) {
                soundDisabled = true;
            }
        }
    }

    /*
     * Retrieve an application JAR attribute
     */
    public static final String getProperty(String key) {
        // Relies on instance being set by the constructor. Surrounding spaces are trimmed, and an
        // absent key gives null.
        String value = instance.getAppProperty(key);
        if (value != null) {
            value = value.trim();
        }

        return value;
    }

    /*
     * Initialize the game
     */
    public final void initGame() {
        // From here on display is non-null, so onResume no longer takes the first-start branch.
        display = Display.getDisplay(this);
        SoundPlayer.setDisplay(display);
        
        // With cheats, two extra toggles follow sound and vibration. Their labels come from
        // StringTable.unlockLabels and unlockAltLabels.
        if (cheatsEnabled) {
            toggleStates = new boolean[] {
                false, false, false, false
            };
        } else {
            toggleStates = new boolean[] {
                false, false
            };
        }
        
        // The canvas exists before SpriteLoader.init, which receives this MIDlet. It is shown in
        // state 4 before any data loads.
        gameCanvas = new GameScreen(this);
        SpriteLoader.init(this);
        gameCanvas.state = 4;
        setScreen(gameCanvas);
        
        // These arrays must exist before loadSaveData, whose reset path fills them and writes them
        // out.
        recordNames = new String[36];
        recordScores = new int[36];
        
        // loadSaveData may delete the store and write defaults to record 2, so readSaveData then
        // reads either the old entries or those defaults.
        loadSaveData();
        
        readSaveData();
        ImageLoader.initCache();
        
        // Started last, so the canvas, settings and caches above exist when SpriteLoader.runLoader
        // starts on this thread.
        new Thread(instance).start();
    }

    /*
     * Set the active screen
     */
    public final void setScreen(Displayable displayable) {
        // Before initGame sets display, the Display for this MIDlet is looked up directly.
        if (display != null) {
            display.setCurrent(displayable);
        } else {
            Display.getDisplay(this).setCurrent(displayable);
        }

        // Remembered so onResume can bring this screen back after a pause.
        pendingScreen = displayable;
    }

    /*
     * Pause game state
     */
    public final void pauseApp() {
        // Nothing is done until the canvas exists, or while a start is pending or the canvas is
        // already busy.
        if (gameCanvas == null || gameCanvas.startPending || gameCanvas.busy) return;
        
        if (installing) {
            // Suspends the sprite loader while installing. onResume resumes it.
            SpriteLoader.setSuspended(true);
        }
        
        // In these states busy is set instead of showing a menu. waitAndRepaint then blocks until
        // onResume clears it.
        if (gameCanvas.state == 7 || gameCanvas.state == 6 || gameCanvas.state == 1) {
            gameCanvas.busy = true;
            return;
        }

        // Clears the key bits so a key held when the app paused does not act after resume.
        GameState.keysPressed = 0;
        GameState.keysHeld = 0;
        GameState.keysReleased = 0;
        
        // A GameState.phase of 20 returns without the pause menu.
        if (GameState.phase == 20) return;

        if (gameCanvas != null && !gameCanvas.startPending) {
            // State 2 is the in-game state that showScreen(24) sets, so pausing there opens pause
            // menu 25. State 3, the menu state, only resets input.
            if (gameCanvas.state == 2) {
                gameCanvas.resetInput();
                showScreen(25);
            } else if (gameCanvas.state == 3) {
                gameCanvas.resetInput();
            }
        }
    }

    /*
     * Shutdown the game
     */
    public final void destroyApp(boolean unconditional) {
        // The timer is stopped before notifyDestroyed. Clearing instance leaves getProperty with
        // nothing to read from.
        gameTimer.stop();
        instance.notifyDestroyed();
        instance = null;
    }

    /*
     * Draw the menu background
     */
    public static final void drawMenuBackground(boolean hasHeader) {
        // Draws into GameScreen.background, which installFinished creates, so this must not run
        // before that point.
        Graphics g = GameScreen.background.getGraphics();
        g.setClip(0, 0, GameScreen.background.getWidth(), GameScreen.background.getHeight());
        
        int screenHeight = GameScreen.screenHeight;
        
        if (hasHeader) {
            // Called for their effect. The returned images are not kept here, and unloadTitleScene
            // releases 308/0 and 307/53.
            ImageLoader.getImage(308, 0);
            ImageLoader.getImage(307, 53);
            // With the header, the gradient area is shorter by the height of image 308/0.
            screenHeight -= ImageLoader.getImage(308, 0).getHeight();
        } else {
            ImageLoader.getImage(307, 0);
        }
        
        // The gradient splits at the midpoint, and the second half reverses the first. For
        // example, a height of 201 gives a first band of 101 rows starting at 0 and a second band
        // of 100 rows starting at 101.
        GameWorld.drawGradient(g, 423618, 1543643, 0, GameScreen.background.getWidth(), 0, screenHeight + 1 >> 1);
        GameWorld.drawGradient(g, 1543643, 423618, 0, GameScreen.background.getWidth(), screenHeight + 1 >> 1, screenHeight - (screenHeight + 1 >> 1));
    }

    /*
     * Set up the title scene around a randomly chosen fighter
     */
    public static final void loadTitleScene() {
        drawMenuBackground(true);
        // Images 309 to 314 are loaded here, and unloadTitleScene releases the same six.
        for (int i = 0; i < 6; i++) {
            ImageLoader.getImage(309 + i, 0);
        }
        
        // A multiple of 55, from 0 to 275 when nextInt(6) yields 0 to 5. unloadTitleScene resets it
        // to -1.
        tickerOffset = Random.nextInt(6) * 55;
        
        // The table holds two header entries followed by groups of four. For example, a length of
        // 26 gives (26 - 2) / 4 = 6 groups, so startIndex is 2, 6, 10, 14, 18 or 22.
        short[] level = TableLoader.shortTable[0];
        int startIndex = 2 + Random.nextInt((level.length - 2) / 4) * 4;
        
        // Entry 0 of the chosen group is an actor index. Entries 2 and 3 are the values passed to
        // attach.
        titleSprite = GameWorld.actors[level[startIndex + 0]];
        PhysicsStep.attach(titleSprite, level[startIndex + 2], level[startIndex + 3], PhysicsStep.defaultFlags);
        PhysicsStep.activate(titleSprite);
        
        // Bounds cover the whole screen for the title scene.
        StateBits.setBounds(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /*
     * Release the title scene
     */
    public static final void unloadTitleScene() {
        // A second call finds titleSprite null and skips this release.
        if (titleSprite != null) {
            PhysicsStep.release(titleSprite);
            titleSprite = null;
        }
        
        // Releases the six images that loadTitleScene loaded.
        for (int i = 0; i < 6; i++) {
            ImageLoader.release(309 + i, 0);
        }
        
        tickerOffset = -1;
        ImageLoader.release(308, 0);
        ImageLoader.release(307, 53);
        
        // Asks for a collection once the title images are released.
        System.gc();
    }

    /*
     * Map a selected main menu entry to the next screen
     */
    private int mapCommand(int index, String text) {
        // Returns -1 when no label matches. The label comparisons use ==, so they match only when
        // text is the same String object that getString returns.
        int nextState = -1;
        
        if (text == StringTable.getString(17)) {
            // Choosing string 17 picks the level path. A level below 0 goes to list 50, and any
            // other level goes to resume prompt 20.
            careerChosen = true;
            if (GameState.level < 0) {
                nextState = 50;
            } else {
                nextState = 20;
            }
        } else if (text == StringTable.getString(20)) {
            // The run path shows resume prompt 20 when runStep is above 0. Otherwise it starts a
            // run at once and returns -4, which commandAction treats as quit.
            careerChosen = false;
            if (GameState.runStep > 0) {
                nextState = 20;
            } else {
                GameState.handleAction(1, -1);
                nextState = -4;
            }
        } else if (text == StringTable.getString(19)) {
            nextState = 52;
        } else if (text == StringTable.getString(21)) {
            nextState = 30;
        } else if (text == StringTable.getString(22)) {
            optionsFromPause = false;
            nextState = 4;
        } else if (text == StringTable.getString(24)) {
            nextState = 9;
        } else if (text == StringTable.getString(23)) {
            nextState = 5;
        } else if (text == StringTable.getString(124)) {
            nextState = 0;
        }
        
        return nextState;
    }

    /*
     * Display an informational message
     */
    public final void showMessage(int screenId, String text) {
        // Screens 34, 35, 44, 45 and 46 show titleText as their message.
        titleText = text;
        
        showScreen(screenId);
    }

    /*
     * Display a dialog with options
     */
    public final void showDialog(int screenId, String message, boolean enabled, String title) {
        // The message goes into titleText and the title into detailText, which screens 43 to 46
        // read.
        titleText = message;
        detailText = title;
        
        showScreen(screenId);
    }

    /*
     * Format an index together with a time given in milliseconds
     */
    public static final String formatTime(int index, int totalTime) {
        // Milliseconds under a second are dropped. For example, 125500 gives 2 minutes and 5500
        // left over, so 5 seconds, padded to "05".
        int minutes = totalTime / 60000;
        int milliseconds = totalTime - minutes * 60000;
        int seconds = milliseconds / 1000;
        
        String timePattern;
        
        // Pattern 57 gets the index, the minutes and the two-digit seconds in tempStrings 0 to 2.
        StringTable.tempStrings[0] = Integer.toString(index);
        StringTable.tempStrings[1] = Integer.toString(minutes);
        
        if (seconds < 10) {
            StringTable.tempStrings[2] = new StringBuffer()
                .append("0").append(seconds)
                .toString();
        } else {
            StringTable.tempStrings[2] = Integer.toString(seconds);
        }
        
        timePattern = StringTable.getFormatted(57, StringTable.tempStrings);
        
        // Cleared so later formats do not pick up these values.
        StringTable.tempStrings[0] = null;
        StringTable.tempStrings[1] = null;
        StringTable.tempStrings[2] = null;
        
        return timePattern;
    }

    /*
     * Transition to the specified screen
     */
    public final void showScreen(int screenState) {
        String title = null;
        String[] items = null;
        String description = null;
        byte[] flags = null;
        // Lists always use 3. Message screens use this value, which cases 5, 9, 44 and 46 change
        // to 6.
        int alignFlags = 3;
        boolean showPause = false;
        boolean showStart = false;
        boolean showOk = false;
        boolean showSelect = true;
        boolean showNo = false;
        boolean showYes = false;
        boolean showQuit = false;
        boolean showRetry = false;
        boolean updateLayout = true;

        // Every screen starts in canvas state 3, and case 24 changes it to 2.
        gameCanvas.state = 3;
        // Showing the same id again keeps the old back target. Many cases below set a fixed parent
        // instead.
        if (screenState != currentScreen) {
            previousScreen = currentScreen;
        }

        switch (screenState) {
        case -3:
            description = StringTable.titleText;
            break;
        case 0:
            title = currentMenuTitle;
            items = StringTable.labelsL;
            showOk = true;
            break;
        case 1:
            title = StringTable.getString(148);
            items = StringTable.menuItems;
            flags = StringTable.stateFlags;
            showOk = true;
            showStart = true;
            showSelect = false;
            gameCanvas.drawFlags |= 14;
            break;
        case 4:
            title = StringTable.getString(22);
            // One label per toggle. unlockLabels is used when the toggle is on and unlockAltLabels
            // when it is off. Screen 4 gets changeCommand in place of OK.
            items = new String[toggleStates.length];
            for (int i = 0; i < items.length; i++) {
                items[i] = toggleStates[i] ? 
                    StringTable.unlockLabels[i] : 
                    StringTable.unlockAltLabels[i];
            }
            showOk = true;
            break;
        case 5:
            title = StringTable.getString(23);
            description = StringTable.getString(108);
            alignFlags = 6;
            break;
        case 9:
            title = StringTable.getString(24);
            description = StringTable.getString(113);
            alignFlags = 6;
            break;
        case 20:
            title = StringTable.getString(31);
            items = StringTable.labelsM;
            // The resume prompt always goes back to main menu 1.
            previousScreen = 1;
            showSelect = true;
            showOk = true;
            break;
        case 21:
            // Screens 21 and 22 are yes/no confirmations whose back target is prompt 20.
            // commandAction maps yes to OK and no to back.
            previousScreen = 20;
            title = StringTable.getString(28);
            description = StringTable.getString(29);
            showSelect = false;
            showNo = true;
            showYes = true;
            break;
        case 22:
            previousScreen = 20;
            title = StringTable.getString(28);
            description = StringTable.getString(30);
            showSelect = false;
            showNo = true;
            showYes = true;
            break;
        case 24:
            // GameState.phase of -1 skips the start. Otherwise a pending start begins and the
            // world is flagged for repaint.
            if (GameState.phase != -1) {
                gameCanvas.startIfPending();
                GameWorld.needsRepaint = true;
            }
            gameCanvas.state = 2;
            showPause = true;
            showSelect = false;
            break;
        case 25:
            items = StringTable.listItems;
            flags = StringTable.listFlags;
            boolean lifeDisabled = false;
            switch (GameWorld.mode) {
            case 0:
                if (GameState.retries < 1) lifeDisabled = true;
                break;
            case 1:
                lifeDisabled = true;
                break;
            }
            // Writes into StringTable.listFlags itself, so the value stays until screen 25 is
            // shown again. Mode 0 sets 2 when retries < 1, mode 1 always sets 2, and other modes
            // set 0.
            flags[1] = (byte) (lifeDisabled ? 2 : 0);
            title = StringTable.getString(118);
            previousScreen = 24;
            showOk = true;
            break;
        case 30:
            title = StringTable.getString(21);
            items = StringTable.optionsB;
            flags = StringTable.optionFlagsB;
            showOk = true;
            updateLayout = false;
            previousScreen = 1;
            break;
        case 34:
            previousScreen = 1;
            description = titleText;
            break;
        case 35:
            description = titleText;
            showSelect = false;
            showStart = true;
            break;
        case 43:
            items = itemNames;
            title = detailText;
            showOk = true;
            showSelect = false;
            updateLayout = false;
            break;
        case 44:
        case 45:
        case 46:
            description = titleText;
            title = detailText;
            if (screenState == 45) {
                showSelect = false;
            } else if (screenState == 46) {
                alignFlags = 6;
            } else if (screenState == 44) {
                alignFlags = 6;
                showOk = true;
                showSelect = false;
            }
            break;
        case 50:
            title = StringTable.getString(17);
            items = StringTable.hintsA;
            flags = StringTable.hintFlagsA;
            previousScreen = 1;
            showOk = true;
            break;
        case 52:
            title = StringTable.getString(19);
            items = StringTable.optionsA;
            flags = StringTable.optionFlags;
            previousScreen = 1;
            showOk = true;
            break;
        case 53:
            title = StringTable.getString(36);
            items = StringTable.hintsB;
            flags = StringTable.hintFlagsB;
            previousScreen = 52;
            showOk = true;
            break;
        case 54:
            title = StringTable.getString(37);
            items = StringTable.hintsC;
            flags = StringTable.hintFlagsC;
            previousScreen = 52;
            showOk = true;
            break;
        case 55:
            title = StringTable.getString(38);
            items = StringTable.hintsD;
            flags = StringTable.hintFlagsD;
            previousScreen = 52;
            showOk = true;
            break;
        case 56:
            // The index from screens 53 to 55 already has the type-count offsets added. Adding
            // zeroTypeCount makes it an index into TableLoader.names and shortTable.
            int levelIndex = selectedIndex;
            
            levelIndex += GameWorld.zeroTypeCount;
            title = TableLoader.names[levelIndex];
            description = "Criteria List\n";
            
            // Entry 3 is read as a bit mask over bits 0 to 8. For example, a mask of 5 has bits 1
            // and 4 set, so two lines are appended, labelled by getMaskLabel(1) and
            // getMaskLabel(4).
            int mask = TableLoader.shortTable[levelIndex][3];
            for (int i = 0; i < 9; i++) {
                short mbits = 0;
                
                if ((mbits = (short) (mask & (1 << i))) != 0) {
                    description = new StringBuffer().append(description).append("\n").append(GameWorld.getMaskLabel(mbits)).toString();
                }
            }
            
            showOk = true;
            break;
        case 60:
            String timeText = null;
            String phaseTimerText = null;
            String scoreText = null;
            String levelText = null;

            // Elapsed time is 180000 minus timeRemaining. For example, a timeRemaining of 95000
            // gives 85000, shown as 1:25.
            int ticks = 180000 - GameWorld.timeRemaining;
            
            timeText = formatTime(GameWorld.stage + 1, ticks);
            
            StringTable.tempStrings[0] = Integer.toString(GameWorld.phaseTimer);
            phaseTimerText = StringTable.getFormatted(58, StringTable.tempStrings);
            
            StringTable.tempStrings[0] = Integer.toString(GameWorld.score);
            scoreText = StringTable.getFormatted(59, StringTable.tempStrings);
            
            levelText = TableLoader.names[GameWorld.levelIndex];
            
            short[] level = TableLoader.shortTable[GameWorld.levelIndex];
            // Steps are counted as in loadTitleScene, and numEnemies is the number of steps after
            // the current one. For example, 5 steps at stepIndex 3 gives 2.
            int stepCount = (level.length - 2) / 4;
            int numEnemies = stepCount - GameWorld.stepIndex;
            
            if (GameWorld.bonusPhase) {
                title = StringTable.getString(52);
                
                StringTable.tempStrings[0] = GameWorld.getIndexLabel(GameWorld.phaseCode);
                String result = StringTable.getFormatted(55, StringTable.tempStrings);
                
                StringTable.tempStrings[0] = TableLoader.names[GameWorld.levelIndex];
                StringTable.tempStrings[1] = Integer.toString(numEnemies);
                String stats = StringTable.getFormatted(60, StringTable.tempStrings);
                
                showSelect = false;
                showNo = true;
                showYes = true;
                
                // On the final step the title changes, and the level name goes through pattern 71.
                if (GameWorld.stepIndex == stepCount - 1) {
                    title = StringTable.getString(54);
                    
                    StringTable.tempStrings[0] = levelText;
                    levelText = StringTable.getFormatted(71, StringTable.tempStrings);
                    
                    // On the last level there is no next name to show, so OK replaces yes and
                    // no.
                    if (GameWorld.levelIndex == GameWorld.zeroTypeCount - 1) {
                        description = new StringBuffer()
                            .append(levelText).append("\n\n")
                            .append(result).append("\n")
                            .append(timeText)
                            .append("\n").append(phaseTimerText)
                            .append("\n").append(scoreText)
                            .append("\n").append(stats)
                            .toString();
                        
                        showNo = false;
                        showYes = false;
                        showOk = true;
                    } else {
                        StringTable.tempStrings[0] = TableLoader.names[GameWorld.levelIndex + 1];
                        String nextLevel = StringTable.getFormatted(64, StringTable.tempStrings);
                        description = new StringBuffer()
                            .append(levelText).append("\n\n")
                            .append(result).append("\n")
                            .append(timeText)
                            .append("\n").append(phaseTimerText)
                            .append("\n").append(scoreText)
                            .append("\n").append(stats)
                            .append("\n\n").append(nextLevel)
                            .toString();
                    }
                } else if (GameWorld.stepIndex == stepCount - 2) {
                    StringTable.tempStrings[0] = levelText;
                    levelText = StringTable.getFormatted(63, StringTable.tempStrings);
                    description = new StringBuffer()
                        .append(result).append("\n")
                        .append(timeText)
                        .append("\n").append(phaseTimerText)
                        .append("\n").append(scoreText)
                        .append("\n").append(stats)
                        .append("\n\n").append(levelText)
                        .toString();
                } else {
                    description = new StringBuffer()
                        .append(result).append("\n")
                        .append(timeText)
                        .append("\n").append(phaseTimerText)
                        .append("\n").append(scoreText)
                        .append("\n").append(stats)
                        .append("\n\n").append(StringTable.getString(61))
                        .toString();
                }
            } else {
                title = StringTable.getString(53);
                
                StringTable.tempStrings[0] = GameWorld.getIndexLabel(GameWorld.phaseCode);
                String result = StringTable.getFormatted(56, StringTable.tempStrings);
                
                // The current step is counted too, because it was not cleared.
                numEnemies = numEnemies + 1;
                StringTable.tempStrings[0] = levelText;
                StringTable.tempStrings[1] = Integer.toString(numEnemies);
                String stats = StringTable.getFormatted(60, StringTable.tempStrings);
                
                // A retries value of -1 means none are left. Otherwise the hint is entry stepIndex
                // * 3 of the level's string row, the stock shown is retries + 1, and the screen
                // offers quit and retry.
                if (GameState.retries > -1) {
                    StringTable.tempStrings[0] = TableLoader.stringTable[GameWorld.levelIndex][GameWorld.stepIndex * 3];
                    String hint = StringTable.getFormatted(65, StringTable.tempStrings);
                    
                    StringTable.tempStrings[0] = Integer.toString(GameState.retries + 1);
                    String stockText = StringTable.getFormatted(69, StringTable.tempStrings);
                    
                    description = new StringBuffer()
                        .append(result).append("\n")
                        .append(timeText)
                        .append("\n").append(phaseTimerText)
                        .append("\n").append(scoreText)
                        .append("\n").append(stats)
                        .append("\n\n").append(hint)
                        .append("\n\n").append(stockText)
                        .toString();
                    
                    showSelect = false;
                    showQuit = true;
                    showRetry = true;
                } else {
                    description = new StringBuffer()
                        .append(result).append("\n")
                        .append(timeText)
                        .append("\n").append(phaseTimerText)
                        .append("\n").append(scoreText)
                        .append("\n").append(stats)
                        .append("\n\n").append(StringTable.getString(67))
                        .toString();
                    
                    showSelect = false;
                    showOk = true;
                }
            }

            // Both slots used above are cleared so later formats start empty.
            StringTable.tempStrings[0] = null;
            StringTable.tempStrings[1] = null;
            break;
        case 62:
            String finishTime = null;
            
            // Uses the same 180000 base as screen 60 for the elapsed time.
            int stepTime = 180000 - GameWorld.timeRemaining;
            finishTime = formatTime(GameWorld.stage + 1, stepTime);
            
            if (GameWorld.bonusPhase) {
                title = StringTable.getString(74);
                
                StringTable.tempStrings[0] = TableLoader.names[GameWorld.levelIndex];
                String levelName = StringTable.getFormatted(76, StringTable.tempStrings);
                
                StringTable.tempStrings[0] = Integer.toString(GameWorld.phaseTimer);
                String extraTime = StringTable.getFormatted(58, StringTable.tempStrings);
                
                description = new StringBuffer()
                    .append(levelName).append("\n")
                    .append(finishTime).append("\n")
                    .append(extraTime)
                    .toString();
                
                showSelect = false;
                showOk = true;
            } else {
                title = StringTable.getString(75);
                
                StringTable.tempStrings[0] = TableLoader.names[GameWorld.levelIndex];
                String levelName = StringTable.getFormatted(77, StringTable.tempStrings);
                
                StringTable.tempStrings[0] = GameWorld.getIndexLabel(GameWorld.phaseCode);
                String clearText = null;
                
                // Phase codes 0 to 2 use pattern 56, the same one as screen 60. Any other code
                // uses pattern 78.
                switch (GameWorld.phaseCode) {
                case 0:
                case 1:
                case 2:
                    clearText = StringTable.getFormatted(56, StringTable.tempStrings);
                    break;
                default:
                    clearText = StringTable.getFormatted(78, StringTable.tempStrings);
                    break;
                }
                
                description = new StringBuffer()
                    .append(levelName).append("\n\n")
                    .append(clearText).append("\n")
                    .append(finishTime).append("\n\n")
                    .append(StringTable.getString(80))
                    .toString();
                
                showSelect = false;
                showQuit = true;
                showRetry = true;
            }
            
            StringTable.tempStrings[0] = null;
            StringTable.tempStrings[1] = null;
            break;
        case 63:
            // The step index is shown as it is, with no + 1.
            StringTable.tempStrings[0] = new StringBuffer().append("").append(GameWorld.stepIndex).toString();
            title = StringTable.getString(39);
            description = StringTable.getFormatted(40, StringTable.tempStrings);
            StringTable.tempStrings[0] = null;
            showOk = true;
            showSelect = false;
            break;
        case 72:
        case 73:
            title = StringTable.getString(41);
            // The offset maps screen 72 to string 43 and screen 73 to string 44.
            description = StringTable.getString(42 + (screenState - 71));
            showSelect = false;
            showOk = true;
            break;
        case 80:
            // Screens 80 to 85 reuse the lists of screens 50 and 52 to 55, with string 21 added to
            // each title. Their back targets are 30 or 82.
            title = new StringBuffer().append(StringTable.getString(17)).append("\n").append(StringTable.getString(21)).toString();
            items = StringTable.hintsA;
            flags = StringTable.hintFlagsA;
            showOk = true;
            previousScreen = 30;
            break;
        case 82:
            title = new StringBuffer().append(StringTable.getString(19)).append("\n").append(StringTable.getString(21)).toString();
            items = StringTable.optionsA;
            flags = StringTable.optionFlags;
            showOk = true;
            previousScreen = 30;
            break;
        case 83:
            title = new StringBuffer().append(StringTable.getString(36)).append(" ").append(StringTable.getString(19)).append("\n").append(StringTable.getString(21)).toString();
            items = StringTable.hintsB;
            flags = StringTable.hintFlagsB;
            showOk = true;
            previousScreen = 82;
            break;
        case 84:
            title = new StringBuffer().append(StringTable.getString(37)).append(" ").append(StringTable.getString(19)).append("\n").append(StringTable.getString(21)).toString();
            items = StringTable.hintsC;
            flags = StringTable.hintFlagsC;
            showOk = true;
            previousScreen = 82;
            break;
        case 85:
            title = new StringBuffer().append(StringTable.getString(38)).append(" ").append(StringTable.getString(19)).append("\n").append(StringTable.getString(21)).toString();
            items = StringTable.hintsD;
            flags = StringTable.hintFlagsD;
            showOk = true;
            previousScreen = 82;
            break;
        }

        // All screens are drawn on the single canvas. Only its content and commands change.
        Displayable canvas = gameCanvas;
        
        // Screens with neither items nor a message, such as 24, leave the canvas content as it
        // was.
        if (items != null || description != null) {
            // Reset the layout when the screen changes, and always for screens 44 and 45
            if (screenState != currentScreen || screenState == 44 || screenState == 45) {
                // The argument is whether GameState.phase differs from -1, the same test that
                // picks screen 1 or 25 when options is closed.
                gameCanvas.setLayout(GameState.phase != -1);
            }
            
            int lflags = 3;
            if (items == null) {
                lflags = alignFlags;
            }
            
            gameCanvas.alignFlags = lflags;
            if (items != null) {
                // The last argument is whether the screen id changed, so repeating a list screen
                // passes false.
                gameCanvas.setItems(title, items, flags, false, currentScreen != screenState);
            } else {
                gameCanvas.showMessage(title, description);
            }
        }

        // LCDUI ignores removing a command that is not present, so all ten can be removed before
        // the chosen ones are added.
        canvas.removeCommand(pauseCommand);
        canvas.removeCommand(okCommand);
        canvas.removeCommand(backCommand);
        canvas.removeCommand(startCommand);
        canvas.removeCommand(nextCommand);
        canvas.removeCommand(quitCommand);
        canvas.removeCommand(changeCommand);
        canvas.removeCommand(retryCommand);
        canvas.removeCommand(yesCommand);
        canvas.removeCommand(noCommand);
        
        backShown = false;
        if (showPause) {
            canvas.addCommand(pauseCommand);
        }
        
        if (showOk) {
            // Screen 4 gets changeCommand in place of okCommand.
            if (screenState == 4) {
                canvas.addCommand(changeCommand);
            } else {
                canvas.addCommand(okCommand);
            }
        }
        
        if (showSelect) {
            // backShown ends up true exactly when backCommand is shown.
            backShown = true;
            canvas.addCommand(backCommand);
        }
        
        if (showStart) {
            canvas.addCommand(startCommand);
        }
        // nextCommand appears only when back is the sole one of these four shown.
        if (showSelect && !showStart && !showOk && !showPause) {
            canvas.addCommand(nextCommand);
        }
        
        if (showQuit) {
            canvas.addCommand(quitCommand);
        }
        if (showRetry) {
            canvas.addCommand(retryCommand);
        }
        if (showYes) {
            canvas.addCommand(yesCommand);
        }
        if (showNo) {
            canvas.addCommand(noCommand);
        }
        
        // Repaints even when gameTimer.idle is set. currentScreen is still updated then, but the
        // display change and the listener are skipped.
        gameCanvas.repaint();
        if (!gameTimer.idle) {
            if (updateLayout) {
                // Screens 30 and 43 clear updateLayout and so skip showDisplayable.
                showDisplayable(canvas, screenState);
            }
            
            gameCanvas.setCommandListener(this);
        }
        
        currentScreen = screenState;
    }

    /*
     * Transition to a new Displayable
     */
    private void showDisplayable(Displayable displayable, int newScreen) {
        // Set here before the display change as well as at the end of showScreen.
        currentScreen = newScreen;
        
        // Setting the same Displayable current again is avoided.
        if (displayable != display.getCurrent()) {
            setScreen(displayable);
        }
        
        if (displayable == gameCanvas) {
            // serviceRepaints makes the canvas draw now, before the caller goes on.
            gameCanvas.serviceRepaints();
        }
    }

    /*
     * Handle user input events
     */
    public final synchronized void commandAction(Command command, Displayable d) {
        // Synchronized on this, the same monitor that waitAndRepaint waits on and onResume
        // notifies.
        if (inputLocked) return;
        
        boolean handled = false;
        boolean quit = false;
        // Defaults to the current screen. The final showScreen call shows whatever is left here
        // unless quit is set.
        int nextScreen = currentScreen;

        // Process command
        try {
            // Covers the initial -4 and screen -3. The return sits inside the try, so nothing else
            // runs.
            if (currentScreen == -3 || currentScreen == -4) return;
            
            int count = 0;
            // This local hides the static field, which the code below reaches as
            // this.selectedIndex.
            int selectedIndex = gameCanvas.selected;

            String selected = gameCanvas.getSelectedItem();

            // The first switch handles the yes/no screens and the end-of-step screens 60, 62 and
            // 63.
            switch (currentScreen) {
            case 21:
            case 22:
                // On screens 21 and 22, yes acts as OK and no acts as back.
                if (command == yesCommand) {
                    command = okCommand;
                }
                
                if (command == noCommand) {
                    command = backCommand;
                }
                break;
                
            case 60:
            case 72:
            case 73:
                if (currentScreen == 60) {
                    // Confirming screen 60 with OK, yes or retry marks the hit, which allows
                    // continuing below.
                    if (command == okCommand || command == yesCommand || command == retryCommand) {
                        GameWorld.tookHit = true;
                    }
                }

                // -4 marks that no level message is due.
                int messageScreen = -4;

                // Each flag is cleared as it is read, so its message shows once. Confirming screen
                // 72 or 73 runs this same case again and then takes the continue path.
                if (GameWorld.firstLevelDone) {
                    GameWorld.firstLevelDone = false;
                    messageScreen = 72;
                } else if (GameWorld.lastLevelDone) {
                    GameWorld.lastLevelDone = false;
                    messageScreen = 73;
                }

                if (messageScreen != -4) {
                    nextScreen = messageScreen;
                } else {
                    // Continuing needs retries > -1 or a bonus phase. The next step is taken within
                    // the level while nextStep < stepCount. Otherwise play moves to the next
                    // level, unless this is the last level (zeroTypeCount - 1), in which case
                    // state 20 and screen 24 follow.
                    if (GameWorld.tookHit) {
                        // For example, with 5 steps a bonus phase at stepIndex 3 gives nextStep 4,
                        // which is under 5, so play continues from step 4. At stepIndex 4 the next
                        // level starts, unless this is the last level.
                        int nextStep = GameWorld.stepIndex;
                        
                        if (GameWorld.bonusPhase) {
                            nextStep++;
                        }
                        
                        if (GameState.retries > -1 || GameWorld.bonusPhase) {
                            if (nextStep < (TableLoader.shortTable[GameWorld.levelIndex].length - 2) / 4) {
                                GameState.continueFrom(nextStep);
                                // quit skips the final showScreen call, so the game carries on
                                // without a menu.
                                quit = true;
                            } else {
                                if (GameWorld.levelIndex < GameWorld.zeroTypeCount - 1) {
                                    GameWorld.releasePlayer();
                                    GameWorld.startLevel(GameWorld.levelIndex + 1);
                                    quit = true;
                                } else {
                                    GameState.setState(20);
                                    nextScreen = 24;
                                }
                            }
                        } else {
                            GameState.setState(20);
                            nextScreen = 24;
                        }
                    } else {
                        GameState.setState(20);
                        nextScreen = 24;
                    }
                }
                
                handled = true;
                command = null;
                break;
                
            case 62:
                boolean close = false;
                boolean finished = false;
                
                // Yes, OK and retry close the screen. In a bonus phase, closing finishes to state
                // 20. Otherwise closing retries the current step, and quit finishes.
                if (command == yesCommand || command == okCommand || command == retryCommand) {
                    close = true;
                }
                
                if (GameWorld.bonusPhase) {
                    if (close) {
                        GameState.setState(20);
                        finished = true;
                    }
                } else {
                    if (close) {
                        GameState.continueFrom(GameWorld.stepIndex);
                    } else {
                        GameState.setState(20);
                        finished = true;
                    }
                }
                
                // Finished play goes to screen 24. A retry only sets quit, so no screen is shown
                // here.
                if (finished) {
                    nextScreen = 24;
                } else {
                    quit = true;
                }
                handled = true;
                command = null;
                break;
                
            case 63:
                // OK ends play on screen 24. Any other command only sets quit.
                if (command == okCommand) {
                    GameState.setState(20);
                    nextScreen = 24;
                } else {
                    quit = true;
                }
                
                handled = true;
                command = null;
                break;
            }

            // && binds tighter than ||, so changeCommand and List.SELECT_COMMAND enter this block
            // whatever quit holds, while okCommand needs quit false. Screens 60, 62 and 63 set
            // command to null above, which keeps them out of it.
            if (!quit && command == okCommand || command == changeCommand || command == List.SELECT_COMMAND) {
                handled = true;
                
                switch (currentScreen) {
                case 0:
                    // Item 0 acts as back. Otherwise, from pause menu 25, a title
                    // of string 14 ends play. Any other title spends a retry in mode 0, restores
                    // levelResumes to 3, saves and continues the current step. Outside the pause
                    // menu this entry exits the app.
                    if (selectedIndex == 0) {
                        command = backCommand;
                    } else {
                        if (previousScreen == 25) {
                            if (currentMenuTitle == StringTable.getString(14)) {
                                GameState.setState(20);
                                nextScreen = 24;
                            } else {
                                if (GameWorld.mode == 0) {
                                    GameState.retries--;
                                    GameState.levelResumes = 3;
                                    GameState.save(false);
                                }
                                GameWorld.addScore(-GameWorld.phaseTimer);
                                GameState.continueFrom(GameWorld.stepIndex);
                                nextScreen = 24;
                            }
                        } else {
                            destroyApp(true);
                            quit = true;
                        }
                    }
                    break;
                    
                // Playback stops before the menu choice acts, including when it starts play.
                case 1:
                    SoundPlayer.stopPlayback();
                    
                    nextScreen = mapCommand(selectedIndex, selected);
                    if (nextScreen == -4) {
                        quit = true;
                    } else if (nextScreen == 0) {
                        currentMenuTitle = StringTable.getString(12);
                    }
                    break;
                    
                // The options screen stays up after the toggle. With topLayout the redraw bit is
                // 4, otherwise 2.
                case 4:
                    nextScreen = 4;
                    toggleOption(selectedIndex);
                    
                    int updateFlags = 2;
                    if (gameCanvas.topLayout) {
                        updateFlags = 4;
                    }
                    gameCanvas.drawFlags |= updateFlags;
                    break;
                    
                case 20:
                    // Choosing string 26 resumes. Any other item asks for confirmation on screen
                    // 21.
                    if (selected == StringTable.getString(26)) {
                        count = GameState.levelResumes;
                        if (!careerChosen) {
                            count = GameState.runResumes;
                        }
                        
                        // The count checked is levelResumes for careerChosen and runResumes
                        // otherwise. Below 1 it shows screen 22 and does not start.
                        if (count < 1) {
                            nextScreen = 22;
                        } else {
                            quit = true;
                            GameState.restoring = false;
                            
                            if (careerChosen) {
                                GameState.handleAction(0, selectedIndex);
                            } else {
                                GameState.handleAction(1, -1);
                            }
                        }
                    } else {
                        nextScreen = 21;
                    }
                    break;
                    
                // Confirming on the level path sets level to -1 and saves, then opens list 50. On
                // the run path it resets runStep to 0, saves and starts a new run.
                case 21:
                    nextScreen = previousScreen;
                    if (careerChosen) {
                        nextScreen = 50;
                        GameState.level = -1;
                        GameState.save(false);
                    } else {
                        GameState.runStep = 0;
                        GameState.save(false);
                        GameState.handleAction(1, -1);
                        quit = true;
                    }
                    break;
                    
                // Starts without checking the resume count that screen 20 checks.
                case 22:
                    GameState.restoring = false;
                    
                    if (careerChosen) {
                        GameState.handleAction(0, selectedIndex);
                    } else {
                        GameState.handleAction(1, -1);
                    }
                    
                    quit = true;
                    break;
                    
                // Unlike the other menus, these labels are compared with equals. The options
                // choice sets optionsFromPause so back returns here, and the two other choices
                // open screen 0 with a title chosen here.
                case 25:
                    if (selected.equals(StringTable.getString(140))) {
                        command = backCommand;
                    } else if (selected.equals(StringTable.getString(22))) {
                        optionsFromPause = true;
                        nextScreen = 4;
                    } else if (selected.equals(StringTable.getString(126))) {
                        currentMenuTitle = StringTable.getString(14);
                        nextScreen = 0;
                    } else if (selected.equals(StringTable.getString(23))) {
                        nextScreen = 5;
                    } else if (selected.equals(StringTable.getString(139))) {
                        // Mode 0 uses title 49 and other modes use 47. The screen 0 handler then
                        // compares the title with string 14 to choose between ending play and
                        // retrying.
                        int menuTitleId = 47;
                        if (GameWorld.mode == 0) {
                            menuTitleId = 49;
                        }
                        
                        currentMenuTitle = StringTable.getString(menuTitleId);
                        nextScreen = 0;
                    }
                    break;
                    
                // Choosing string 17 or 19 opens list 80 or 82. Choosing string 20 shows dialog 46
                // with the counters.
                case 30:
                    if (selected == StringTable.getString(17)) {
                        nextScreen = 80;
                    }
                    
                    if (selected == StringTable.getString(19)) {
                        nextScreen = 82;
                    }
                    
                    if (selected == StringTable.getString(20)) {
                        showDialog(46, buildList(true, 1, -1), false,
                            new StringBuffer().append(StringTable.getString(20)).append("\n").append(StringTable.getString(21)).toString());
                        
                        // showDialog has already shown screen 46, and quit keeps the final
                        // showScreen call from replacing it.
                        quit = true;
                    }
                    break;
                    
                case 43:
                    // Only 24 is shown from here. Any other value ends the handling without a
                    // showScreen call.
                    nextScreen = GameState.tryLoad(selectedIndex);
                    if (nextScreen != 24) quit = true;
                    break;
                    
                case 44:
                    nextScreen = previousScreen;
                    break;
                    
                case 50:
                    // Only items with flag 0 start a level. Any other flag leaves the screen as it
                    // is.
                    if (gameCanvas.itemFlags[selectedIndex] == 0) {
                        GameState.restoring = false;
                        GameState.handleAction(0, selectedIndex);
                    }
                    quit = true;
                    break;
                    
                case 52:
                    if (gameCanvas.itemFlags[selectedIndex] == 0) {
                        // For example, item 2 opens screen 55.
                        nextScreen = 53 + selectedIndex;
                    } else {
                        quit = true;
                    }
                    break;
                    
                case 53:
                case 54:
                case 55:
                    if (gameCanvas.itemFlags[selectedIndex] == 0) {
                        this.selectedIndex = selectedIndex;
                        
                        // Case 55 falls through into 54. For example, with oneTypeCount 4 and
                        // twoTypeCount 3, item 1 on screen 55 gives 1 + 3 + 4 = 8. Screen 53 adds
                        // nothing.
                        switch (currentScreen) {
                        case 55:
                            this.selectedIndex += GameWorld.twoTypeCount;
                        case 54:
                            this.selectedIndex += GameWorld.oneTypeCount;
                            break;
                        }
                        
                        nextScreen = 56;
                    } else {
                        quit = true;
                    }
                    break;
                    
                case 56:
                    // Uses the offset index stored from screens 53 to 55.
                    GameState.handleAction(3, this.selectedIndex);
                    quit = true;
                    break;
                    
                case 80:
                    if (gameCanvas.itemFlags[selectedIndex] == 0) {
                        // Shows the history row for the selected item as dialog 46. quit keeps
                        // that dialog up.
                        showDialog(46, buildList(true, 0, selectedIndex), false,
                            new StringBuffer().append(StringTable.hintsA[selectedIndex]).append("\n").append(StringTable.getString(21)).toString());
                    }
                    quit = true;
                    break;
                    
                case 82:
                    if (gameCanvas.itemFlags[selectedIndex] == 0) {
                        nextScreen = 83 + selectedIndex;
                    } else {
                        quit = true;
                    }
                    break;
                    
                case 83:
                case 84:
                case 85:
                    if (gameCanvas.itemFlags[selectedIndex] == 0) {
                        int index = selectedIndex;
                        String[] list = null;
                        
                        // These are the same offsets as screens 53 to 55, added without
                        // fall-through. buildList type 3 then adds zeroTypeCount.
                        switch (currentScreen) {
                        case 83:
                            list = StringTable.hintsB;
                            break;
                            
                        case 84:
                            index += GameWorld.oneTypeCount;
                            list = StringTable.hintsC;
                            break;
                            
                        case 85:
                            index += GameWorld.twoTypeCount + GameWorld.oneTypeCount;
                            list = StringTable.hintsD;
                            break;
                        }
                        
                        showDialog(46, buildList(true, 3, index), false,
                            new StringBuffer().append(list[selectedIndex]).append("\n").append(StringTable.getString(21)).toString());
                    }
                    quit = true;
                    break;
                    
                // Any other screen, such as 5 or 9, ends without a screen change.
                default:
                    quit = true;
                    break;
                }
            }

            if (!quit && command == backCommand) {
                // Back goes to the recorded parent. For screen 4 it is worked out below.
                nextScreen = previousScreen;
                
                if (currentScreen == 4) {
                    if (optionsFromPause) {
                        nextScreen = 25;
                    } else {
                        nextScreen = 1;
                    }
                }
                
                // Decides the return screen from GameState.phase. It runs after the
                // optionsFromPause choice above, so this choice is the one that takes effect.
                if (currentScreen == 4) {
                    if (GameState.phase == -1) {
                        nextScreen = 1;
                    } else {
                        nextScreen = 25;
                    }
                    
                    // Leaving options saves the toggles and applies sound and vibration.
                    saveSoundSettings();
                    SoundPlayer.setVibrationEnabled(toggleStates[1]);
                    SoundPlayer.setSoundEnabled(toggleStates[0]);
                }
            } else if (!quit && command == pauseCommand) {
                nextScreen = 25;
                // Set together with inputLockUntil 500 ms ahead. commandAction ignores input
                // while inputLocked is set.
                inputLocked = true;
                inputLockUntil = System.currentTimeMillis() + 500;
            } else if (!quit && command == startCommand) {
                // Screen 35 shows an installFinished error, and start there exits the app.
                // Elsewhere start opens screen 0 with title 12.
                if (currentScreen == 35) {
                    quit = true;
                    destroyApp(true);
                } else {
                    nextScreen = 0;
                    currentMenuTitle = StringTable.getString(12);
                }
            } else if (false == handled) {
                quit = true;
            }

            // Screens that already showed something, or that ended play, set quit and skip this
            // call.
            if (!quit) {
                showScreen(nextScreen);
            }

        } catch (Exception e) {}
    }

    /*
     * Build a list of item values for display
     */
    private String buildList(boolean numbered, int type, int index) {
        // Each value is written on its own numbered line. For example, {7, 3} gives "1. 7\n2.
        // 3\n".
        StringBuffer buffer = new StringBuffer();
        int[] values = null;
        
        switch (type) {
        case 0:
            values = GameState.history[index];
            break;
        case 1:
            values = GameState.counters;
            break;
        case 3:
            // Type 3 indexes past the first zeroTypeCount history rows.
            values = GameState.history[index + GameWorld.zeroTypeCount];
            break;
        }
        
        int count = values.length;
        for (int i = 0; i < count; i++) {
            buffer.append(new StringBuffer()
                .append(i + 1).append(". ")
                .append(values[i]).append("\n")
                .toString());
        }
        
        return buffer.toString();
    }

    /*
     * Toggle sound effects
     */
    public final void toggleSound(boolean flip) {
        // true flips the flag and applies it without saving. false saves the current value without
        // flipping it.
        if (flip) {
            toggleStates[0] = !toggleStates[0];
        } else {
            saveSoundSettings();
        }

        // Turning sound off also stops what is already playing.
        if (!toggleStates[0]) {
            SoundPlayer.stopPlayback();
        }
        
        SoundPlayer.setSoundEnabled(toggleStates[0]);
    }

    /*
     * Toggle vibration
     */
    public final void toggleVibration(boolean flip) {
        // Same rule as toggleSound: a flip is not saved, and a save does not flip.
        if (flip) {
            toggleStates[1] = !toggleStates[1];
        } else {
            saveSoundSettings();
        }

        SoundPlayer.setVibrationEnabled(toggleStates[1]);
    }

    /*
     * Check the record store and reset it when its version record is missing or invalid
     */
    private boolean loadSaveData() {
        boolean success = false;
        byte[] versionRecord = null;

        // Read the version record
        versionRecord = Random.readRecord("s.dat", 1);
        // The store counts as valid only when record 1 is exactly four bytes, each equal to 1.
        if (versionRecord != null && versionRecord.length == 4 && versionRecord[0] == 1 && versionRecord[1] == 1 && versionRecord[2] == 1 && versionRecord[3] == 1) {
            success = true;
        } else {
            // Otherwise the store is deleted and rebuilt with 36 "XXX" entries at score 0 and an
            // empty name.
            Random.deleteStore("s.dat");
            versionRecord = new byte[1];
            versionRecord[0] = 0;
            
            for (int i = 0; i < 36; i++) {
                recordNames[i] = new String("XXX");
                recordScores[i] = 0;
            }
            
            playerName = "";
            
            // Records 2 and 3 come first, then 2048 bytes for record 4. The marker in record 1 is
            // written last, so a rebuild that stops part way leaves no marker and runs again on
            // the next start.
            if (writeSaveData() && saveSoundSettings()) {
                versionRecord = new byte[2048];

                if (Random.writeRecord("s.dat", 4, versionRecord)) {
                    versionRecord = new byte[4];
                    
                    versionRecord[3] = 1;
                    versionRecord[2] = 1;
                    versionRecord[1] = 1;
                    versionRecord[0] = 1;

                    if (Random.writeRecord("s.dat", 1, versionRecord)) success = true;
                }
            }
        }

        // Less than 5120 bytes of free space left in the store counts as a failure even after a
        // successful check or rebuild.
        if (success && Random.sizeAvailable("s.dat") < 5120) {
            success = false;
        }

        return success;
    }

    /*
     * Read high score data
     */
    private void readSaveData() {
        try {
            // Reads in the order writeSaveData writes: 36 UTF name and int score pairs, then the
            // player name. If any read throws, the entries not yet read keep their current values.
            DataInputStream dataStream = Random.openStream("s.dat", 2);
            for (int i = 0; i < 36; i++) {
                recordNames[i] = new String(dataStream.readUTF());
                recordScores[i] = dataStream.readInt();
            }
            
            playerName = dataStream.readUTF();
            dataStream.close();
        } catch (Exception e) {}
    }

    /*
     * Write high score data
     */
    private boolean writeSaveData() {
        boolean success = false;
        
        try {
            // The whole record is built in memory and then written in one call to record 2.
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            
            for (int i = 0; i < 36; i++) {
                dataStream.writeUTF(recordNames[i]);
                dataStream.writeInt(recordScores[i]);
            }
            
            dataStream.writeUTF(playerName);
            success = Random.writeRecord("s.dat", 2, byteStream.toByteArray());
        } catch (Exception e) {}
        
        return success;
    }

    /*
     * Write option settings to the record store
     */
    public final boolean saveSoundSettings() {
        ByteArrayOutputStream byteStream = null;
        DataOutputStream dataStream = null;
        
        boolean success = false;
        
        try {
            byteStream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream(byteStream);
            
            // One boolean per toggle, so two or four bytes depending on cheatsEnabled.
            for (int i = 0; i < toggleStates.length; i++) {
                dataStream.writeBoolean(toggleStates[i]);
            }
            
            success = Random.writeRecord("s.dat", 3, byteStream.toByteArray());
        } catch (Exception e) {
        } finally {
            try {
                if (byteStream != null) {
                    byteStream.close();
                }
                
                if (dataStream != null) {
                    dataStream.close();
                }
            } catch (Exception e) {}
        }
        
        return success;
    }

    /*
     * Read option settings from the record store
     */
    private void readSoundSettings() {
        DataInputStream dataStream = null;
        
        try {
            // Reads as many entries as toggleStates holds. A two-entry record read into four
            // entries fills the first two, then readBoolean throws EOFException, which is caught,
            // so entries 2 and 3 keep false.
            if ((dataStream = Random.openStream("s.dat", 3)) != null) {
                for (int i = 0; i < toggleStates.length; i++) {
                    toggleStates[i] = dataStream.readBoolean();
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (dataStream != null) {
                    dataStream.close();
                }
            } catch (Exception e) {}
        }
    }

    /*
     * Toggle an option
     */
    private void toggleOption(int index) {
        // Only indexes within toggleStates are flipped. The switch below still runs for any index.
        if (index < toggleStates.length) {
            toggleStates[index] = !toggleStates[index];
        }

        switch (index) {
        // The flag was already flipped above. Passing false makes toggleSound and toggleVibration
        // save and apply rather than flip a second time.
        case 0: // Sound
            toggleSound(false);
            
            if (toggleStates[index]) {
                // Playing the sound confirms that sound was turned on.
                playSfx(131086);
            }
            break;
            
        case 1: // Vibration
            toggleVibration(false);

            if (toggleStates[index]) {
                // Playback stops before the 500 ms vibration that confirms it was turned on.
                SoundPlayer.stopPlayback();
                SoundPlayer.vibrate(500);
            }
            break;
            
        case 2:
            // Sets one bit per shortTable row. For example, 5 rows give (1 << 5) - 1 = 31.
            GameState.bits = (1 << TableLoader.shortTable.length) - 1;
            GameState.stepsReached = GameWorld.stepTotal;
            GameState.save(false);
            break;
            
        case 3:
            GameState.save(true);
            break;
        }

        // Saves the toggles on every path, including the ones above that already saved.
        saveSoundSettings();
    }

    /*
     * Apply sound settings from saved options
     */
    public final void applySoundSettings() {
        // Pushes the loaded or toggled flags into SoundPlayer without saving them.
        SoundPlayer.setSoundEnabled(toggleStates[0]);
        SoundPlayer.setVibrationEnabled(toggleStates[1]);
    }

    /*
     * Wait while the canvas is busy, then repaint with the given progress
     */
    public final void waitAndRepaint(int progress) {
        // Parks only while busy is set, which pauseApp does in canvas states 7, 6 and 1. onResume
        // clears busy and calls notifyAll.
        synchronized (this) {
            if (gameCanvas.busy) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }

        // Progress is stored before the repaint, so the frame shows the new value.
        loadProgress = progress;
        gameCanvas.repaint();
        gameCanvas.serviceRepaints();
    }

    /*
     * Finish loading when the code is 0, otherwise show an error message
     */
    public final void installFinished(int errorCode, String message) {
        // Cleared first, so later pauses stop suspending the sprite loader.
        installing = false;
        int progress = 0;
        String error = null;
        
        // Code 0 is the loading path. Each waitAndRepaint publishes a progress of 0, 10, 20, 90
        // and then 100, and it parks while the app is paused. The background image must exist
        // before drawMenuBackground, and settings must be read before applySoundSettings and the
        // first sound preload.
        if (errorCode == 0) {
            gameCanvas.state = 7;
            waitAndRepaint(progress);
            
            SpriteLoader.release(1, 2);
            progress = 10;
            
            waitAndRepaint(progress);
            gameCanvas.init();
            FrameDataLoader.loadAll();
            progress = 20;
            
            waitAndRepaint(progress);
            GameState.init(this);
            progress = 90;
            
            waitAndRepaint(progress);
            GameState.displayable = gameCanvas;
            
            // The background is a quarter of the screen width, rounded up. For example, 240 gives
            // 60 and 241 gives 61.
            GameScreen.background = Image.createImage(GameScreen.screenWidth + 3 >> 2, GameScreen.screenHeight);
            readSoundSettings();
            applySoundSettings();
            preloadSound(131073);
            drawMenuBackground(false);
            
            progress = 100;
            waitAndRepaint(progress);
            EndingScreen.init();
            EndingScreen.setMax(3250);
            gameCanvas.beginGame();
            return;
        }
        
        // Codes 1, 3 and 4 share string 141, code 2 uses string 2, and any other non-zero code
        // uses string 5. Screen 35 offers start, which exits the app.
        switch (errorCode) {
        case 1:
            error = StringTable.getString(141);
            break;
        case 2:
            error = StringTable.getString(2);
            break;
        case 3:
            error = StringTable.getString(141);
            break;
        case 4:
            error = StringTable.getString(141);
            break;
        default:
            error = StringTable.getString(5);
            break;
        }
        
        showMessage(35, error);
    }

    /*
     * Preload a sound effect
     */
    public static final void preloadSound(int soundId) {
        SoundPlayer.preload(soundId);
    }

    /*
     * Release a sound effect
     */
    public static final void releaseSound(int soundId) {
        SoundPlayer.release(soundId);
    }

    /*
     * Play a sound effect
     */
    public static final void playSfx(int soundId) {
        // Negative ids are ignored. Sound must be on, and with soundDisabled only 131073 plays.
        if (soundId >= 0) {
            if (toggleStates[0]) { // Sound enabled
                if (!soundDisabled || soundId == 131073) {
                    SoundPlayer.play(soundId, 0);
                }
            }
        }
    }

    /*
     * Stop all sound
     */
    public static final void stopAllSound() {
        // Stops playback whatever toggleStates holds.
        SoundPlayer.stopPlayback();
    }

    /*
     * Vibrate if vibration is enabled
     */
    public static final void vibrate(int duration) {
        // Skipped while the vibration toggle is off.
        if (toggleStates[1]) {
            SoundPlayer.vibrate(duration);
        }
    }

    /*
     * Leave the splash screen for the main menu
     */
    public final void splashFinished() {
        // Releases image 307/0 and sound 131073, which the loading path acquired, before loading
        // the title scene.
        ImageLoader.release(307, 0);
        SoundPlayer.release(131073);
        // loadTitleScene sets it again to a multiple of 55.
        tickerOffset = -1;
        System.gc();
        
        // Sounds 131085 and 131086 are preloaded for the menus, and toggleOption plays 131086.
        SoundPlayer.preload(131085);
        SoundPlayer.preload(131086);
        drawMenuBackground(true);
        
        // Screen 45 is put up before loadTitleScene, so its text shows while the scene loads.
        showDialog(45, StringTable.getString(107), false, null);
        
        loadTitleScene();
        System.gc();
        Thread.yield();
        // The canvas thread starts before main menu 1 is shown.
        gameCanvas.startThread();
        showScreen(1);
    }

    public final void run() {
        // Body of the thread started at the end of initGame.
        SpriteLoader.runLoader();
    }

    /*
     * Store both values and repaint on every tenth call
     */
    public static final void setInstallProgress(int progress, int total) {
        // Only every tenth call stores and repaints. The first nine calls drop their values, so
        // the shown progress lags behind by up to nine reports.
        reportCount++;
        
        if (reportCount >= 10) {
            reportCount = 0;
            
            installProgress = progress;
            installTotal = total;
            
            gameCanvas.repaint();
            gameCanvas.serviceRepaints();
        }
    }

    /*
     * Draw a filled bar with a label below it
     */
    public static final void drawProgressBar(Graphics g, int x, int y, int width, int height, int fillWidth, String text) {
        // The full-width bar is drawn first, so the filled part is drawn over it.
        g.setColor(2237081);
        // Both bars extend 1 px past x and y, with an arc equal to the height. The filled part is
        // fillWidth + 2 wide. The text is centred on the screen 5 px below and keeps the fill colour.
        g.fillRoundRect(x - 1, y - 1, width + 2, height + 2, height, height);
        
        g.setColor(15906560);
        g.fillRoundRect(x - 1, y - 1, fillWidth + 2, height + 2, height, height);
        
        g.drawString(text, GameScreen.screenWidth / 2, y + height + 5, Graphics.HCENTER | Graphics.TOP);
    }
}
