/*
 * Runs the game loop, draws the screen for the current state and hosts a custom soft-key menu on a
 * full-screen MIDP canvas. A worker thread running run() ticks GameState, advances menu animations
 * or the ending sequence according to state, and requests repaints. paintContent switches on the
 * same state to draw a splash, a loading bar, the game world, the menu or the ending, and then a
 * soft-key bar. During play, key events become bit masks in GameState; in the menu they become
 * navigation, and the two soft keys go to their stored commands. The menu list comes from
 * setItems, which needs init and setLayout to have run first; drawFlags records which layers need
 * redrawing between an update and the next paint.
 */
package unnamed;

import com.ixvovio.game.GameMIDletPunch;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runnable, so one object is the body of both the splash threads and the game-loop thread, which
 * all read state and the shared static screen values.
 */
public final class GameScreen extends Canvas implements Runnable {
    public static Image background;
    /**
     * Bit mask of layers to redraw: 0x8 is the header and ticker, 0x2 the background (or the game
     * picture in the top layout) and 0x4 the menu panel; 14 sets all three, and paintLayers clears
     * the mask after drawing.
     */
    public int drawFlags = 14;
    private GameMIDletPunch game;
    /**
     * The run loop keeps going only while its own thread equals this field, so replacing the field
     * or setting it to null stops a running loop; volatile makes that change visible to the
     * worker.
     */
    private volatile Thread thread = null;
    /**
     * Set by resetInput; while it is set, keyPressed ignores play keys and startIfPending will
     * start the loop.
     */
    public boolean startPending;
    /**
     * Set in the constructor after the switch to full screen; sizeChanged updates only the height
     * values.
     */
    public static int screenWidth, screenHeight, halfWidth, halfHeight;
    public Font font = null;
    /**
     * Selects behaviour in run, paintContent and keyPressed: 1 is a waiting splash, 2 gameplay, 3
     * the menu, 4 and 7 progress screens, and 6 the ending sequence.
     */
    public int state = 0;
    /**
     * In state 1 the splash loop keeps repainting while this is set; in state 6 the ending neither
     * advances nor repaints while it is set.
     */
    public boolean busy;
    /**
     * Row 0 holds the top-left corner (0, 0) and row 1 the bottom-right corner (width, height).
     */
    public static int[][] clipBounds = new int[2][2];
    private long startTime;
    /**
     * Length of the demo session in milliseconds, compared with the time since startTime.
     */
    private long demoTime = 1000;
    private boolean demoActive = true;
    /**
     * Set about every two seconds by the loop; the next paint that reaches the end of paintContent
     * sleeps 10 ms and clears it.
     */
    public static boolean slowFrame = false;
    public static long slowFrameDeadline = -1;
    // Three values per item: remaining animation time, speed, acceleration
    public int[] animData = new int[60];
    /**
     * Loaded lazily by the progress screens and dropped once loadProgress reaches 100.
     */
    public static Image logoImage = null;
    /**
     * soundId and waitMs are set by showLoading and read by the splash branch of run.
     */
    private int soundId;
    private int waitMs;
    /**
     * Title split into lines by setItems; null when the list has no title.
     */
    private String[] wrappedLines;
    public static int fontHeight;
    /**
     * True puts the panel in the middle half of the screen over the game picture; false puts it
     * under the header and ticker.
     */
    public boolean topLayout = true;
    /**
     * Only bits 0x1, 0x2 and 0x4 are tested, in paintItems.
     */
    public int alignFlags = 20;
    public int panelTop;
    private int menuX;
    private int panelWidth, panelHeight;
    /**
     * Number of rows the panel fits, computed by setItems; the scrolling bounds in
     * handleNavigation use it.
     */
    private int visibleRows;
    /**
     * Height of the title block, or 0 when there is no title.
     */
    private int textHeight;
    /**
     * Number of rows the list window shows; setItems sets both values from visibleRows.
     */
    public static int visibleItems = 3, maxVisibleItems = 3;
    public static BitmapFont textRenderer;
    public static Image normalFontImage;
    public static Image highlightFontImage;
    public static Image selectedFontImage;
    private Image arrowUpImage;
    private Image arrowDownImage;
    private String[] items;
    /**
     * Per-item bits: 0x2 hides an entry from both selection and display, and 0x1 draws it with the
     * third font atlas; null means every entry is plain.
     */
    public byte[] itemFlags;
    private byte disabledCount;
    public boolean hasMenu;
    /**
     * True for a non-selectable list that only scrolls, such as the one showMessage builds.
     */
    private boolean scrollOnly;
    private int scrollOffset;
    public int selected;
    /**
     * Counts paints while the soft-key bar slides off screen 24; addCommand resets it.
     */
    private int slideCounter = 0;
    private Command leftCommand;
    private Command rightCommand;
    private Command dispatchingCommand;
    private BitmapFont activeRenderer;

    /**
     * Caches the screen size and its halves right after the switch to full screen, so the values
     * cover the whole display, and starts the demo clock.
     */
    public GameScreen(GameMIDletPunch game) {
        this.game = game;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
        clipBounds[0][0] = 0;
        clipBounds[0][1] = 0;
        clipBounds[1][0] = screenWidth;
        clipBounds[1][1] = screenHeight;
        // demoTime becomes 1000 times the DEMO_TIME property and is compared with elapsed
        // milliseconds, so a property of 30 gives 30000 ms; a missing or non-numeric property
        // makes parseInt throw, and construction fails.
        this.demoTime *= Integer.parseInt(this.game.getAppProperty("DEMO_TIME"));
        this.startTime = System.currentTimeMillis();
        this.demoActive = true;
    }

    /**
     * Only the height-based values follow a size change; screenWidth, halfWidth and the panel
     * geometry keep their values until setLayout runs again.
     */
    public final void sizeChanged(int width, int height) {
        screenHeight = height;
        halfHeight = screenHeight >> 1;
        clipBounds[1][1] = screenHeight;
    }

    /**
     * Called by paintContent while font is still null, so it runs on the first paint.
     */
    private void initFont(Graphics graphics) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    }

    /**
     * Each pass does the work for the current state and then sleeps 10 ms. A thread started by
     * showLoading is never stored in thread, so it makes a single pass; startThread, or a demo
     * expiry, makes an older loop exit after its current pass.
     */
    public final void run() {
        Thread current = Thread.currentThread();
        do {
            if (this.state == 1) {
                try {
                    // A negative soundId, as passed after the ending sequence, skips the preload.
                    if (this.soundId >= 0) {
                        GameMIDletPunch.preloadSound(this.soundId);
                    }
                    // Repaints and then waits up to waitMs; in state 1, keyPressed calls notifyAll
                    // and cuts the wait short. splashFinished runs only once busy is clear.
                    do {
                        repaint();
                        serviceRepaints();
                        synchronized (this) {
                            wait(this.waitMs);
                        }
                    } while (this.busy);
                    this.game.splashFinished();
                } catch (Exception ignored) {
                }
            } else if (this.state == 2 || this.state == 3 || this.state == 6) {
                try {
                    // Unlocks input once the previous frame started after inputLockUntil.
                    if (GameState.lastFrameTime > GameMIDletPunch.inputLockUntil) {
                        GameMIDletPunch.inputLocked = false;
                    }
                    ++GameState.frameCount;
                    long now;
                    // Marks one frame about every two seconds; paintContent then sleeps 10 ms and
                    // clears the flag.
                    if ((now = System.currentTimeMillis()) > slowFrameDeadline) {
                        slowFrameDeadline = now + 2000L;
                        slowFrame = true;
                    }
                    long elapsed = now - GameState.lastFrameTime;
                    // Menu and game states are throttled to tickRate per frame; the ending state
                    // (6) runs as fast as the loop allows.
                    if (((this.state == 2) || (this.state == 3)) && (elapsed < GameMIDletPunch.tickRate)) {
                        try {
                            // Sleeps off the rest of the tick and measures again: with tickRate 50
                            // and 30 ms elapsed, the thread sleeps 20 ms and frameTime comes out
                            // near 50.
                            Thread.sleep(GameMIDletPunch.tickRate - elapsed);
                            elapsed = (now = System.currentTimeMillis()) - GameState.lastFrameTime;
                        } catch (InterruptedException ignored) {
                        }
                    }
                    GameState.frameTime = (int) elapsed;
                    GameState.lastFrameTime = now;
                    // A gap longer than pauseDurationMs during play in phase 3 (for example
                    // after the device suspended the app) triggers the pause command.
                    if ((GameState.frameTime > GameMIDletPunch.pauseDurationMs) && (this.state == 2) && (GameState.phase == 3)) {
                        this.game.commandAction(this.game.pauseCommand, this);
                    }
                    // The clamp comes after the pause check, so that check sees the full gap while
                    // game logic never gets a step longer than 200 ms.
                    if (GameState.frameTime > 200) {
                        GameState.frameTime = 200;
                    }
                    if (this.state == 2) {
                        if (GameState.active) {
                            GameState.tick();
                        }
                    } else if (this.state == 6) {
                        if (!this.busy) {
                            EndingScreen.advance(GameState.frameTime);
                            repaint();
                            // Exact equality holds: advance clamps progress at maxProgress, which
                            // setMax made 3250.
                            if (EndingScreen.progress == 3250) {
                                EndingScreen.release();
                                // Returning ends this thread. showLoading starts a new splash
                                // thread because 2500 is positive, and -1 means no sound is
                                // preloaded.
                                showLoading(-1, 2500);
                                return;
                            }
                        }
                    } else {
                        updateFrame();
                    }
                    // In demo mode 0 the session ends once demoTime has passed since construction,
                    // or after more than two attempts. Clearing demoActive makes this happen only
                    // once, and setting thread to null stops this loop at the end of the pass.
                    if ((this.game.demoManager.settings.mode == 0) && (this.demoActive) && (((System.currentTimeMillis() - this.startTime >= this.demoTime) || (GameWorld.attempts > 2)))) {
                        this.demoActive = false;
                        this.startTime = 0L;
                        GameState.prevState = -1;
                        GameState.setRunning(false);
                        this.game.demoManager.expire();
                        this.thread = null;
                    }
                } catch (Exception ignored) {
                    // A failure inside a frame is swallowed, and the loop carries on with its next
                    // pass.
                    serviceRepaints();
                }
            }
            try {
                Thread.sleep(10L);
            } catch (Exception ignored) {
            }
        } while (current == this.thread);
    }

    /**
     * Per-frame update for the menu state. It counts down each item's animation time and marks the
     * list layer dirty (4 in the top layout, 2 otherwise) while anything still moves. In the other
     * layout it also advances the title sprite and the header ticker. It repaints only when some
     * layer is dirty.
     */
    public final void updateFrame() {
        int flag = 2;
        if (this.topLayout) {
            flag = 4;
        }
        // Walks the 20 triples from the last one down and changes only the time slot at offset 0,
        // clamping it at zero.
        for (int index = this.animData.length - 3; index > -1; index -= 3) {
            int remaining;
            if ((remaining = this.animData[(index + 0)]) > 0) {
                this.drawFlags |= flag;
                if ((remaining -= GameState.frameTime) < 0) {
                    remaining = 0;
                }
                this.animData[(index + 0)] = remaining;
            }
        }
        if (isMenuInteractive()) {
            if (!this.topLayout) {
                if (GameMIDletPunch.titleSprite != null) {
                    this.drawFlags |= flag;
                    PhysicsStep.advance(GameMIDletPunch.titleSprite, GameState.frameTime);
                }
            }
        }
        if (!this.topLayout) {
            if (GameMIDletPunch.tickerOffset > -1) {
                this.drawFlags |= 8;
                ImageLoader.getImage(308, 0).getWidth();
                // Moves the ticker by (330 * frameTime) >> 13, that is 330 units per 8192 ms, so a
                // 40 ms frame adds 1; the loop below wraps the offset back into 0 to 330.
                GameMIDletPunch.tickerOffset += 330 * GameState.frameTime >> 13;
                while (GameMIDletPunch.tickerOffset > 330) {
                    GameMIDletPunch.tickerOffset -= 330;
                }
            }
        }
        if (this.drawFlags != 0) {
            repaint();
        }
    }

    /**
     * Clears all three key masks and sets startPending, so keyPressed ignores play keys until
     * startIfPending or startThread clears it.
     */
    public final void resetInput() {
        GameState.keysPressed = 0;
        GameState.keysHeld = 0;
        GameState.keysReleased = 0;
        this.startPending = true;
    }

    public final void startIfPending() {
        if (this.startPending) {
            startThread();
        }
    }

    /**
     * Creates a new loop thread and stores it in thread, which makes any older loop exit after its
     * current pass.
     */
    public final void startThread() {
        this.startPending = false;
        serviceRepaints();
        // Resets the frame clock before the thread runs, so the first frame's delta does not
        // include the time before start.
        GameState.lastFrameTime = System.currentTimeMillis();
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Any exception from drawing is swallowed here, so a failing frame does not reach the
     * platform's paint call.
     */
    public final void paint(Graphics graphics) {
        try {
            paintContent(graphics);
        } catch (Exception ignored) {
        }
    }

    /**
     * States 1, 4 and 7 return early, so they get neither the soft-key bar nor the slow-frame
     * pause. States 2, 3 and 6, and any other value, go on to draw the soft-key bar. A
     * NullPointerException while drawing is printed, and painting continues with the slow-frame
     * check.
     */
    public final void paintContent(Graphics graphics) {
        int barY;
        int x;
        int height;
        try {
            if (this.font == null) {
                initFont(graphics);
            }
            if (this.state == 2) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                paintGame(graphics);
            } else {
                if (this.state == 1) {
                    paintLayers(graphics);
                    return;
                }
                if (this.state == 7) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (logoImage == null) {
                        logoImage = SpriteLoader.loadImage(2, 0);
                    }
                    if (logoImage != null) {
                        logoImage.getWidth();
                        height = logoImage.getHeight();
                        // Places the logo above the bar: with screenHeight 320 and a 100-pixel
                        // logo, barY is (420 >> 1) + 10 = 220, and the logo is centred at y 110.
                        barY = (screenHeight + height >> 1) + 10;
                        graphics.drawImage(logoImage, halfWidth, barY >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        graphics.setColor(0);
                        // The bar fill is loadProgress scaled to the bar width: 50 of a loadTotal
                        // of 100 on a 240-wide screen fills 110 pixels.
                        GameMIDletPunch.drawProgressBar(graphics, 10, barY, screenWidth - 20, 10, GameMIDletPunch.loadProgress * (screenWidth - 20) / GameMIDletPunch.loadTotal, new StringBuffer().append(StringTable.getString(107)).append(" ").append(GameMIDletPunch.loadProgress).append("%").toString());
                    }
                    // Drops the logo once loading reaches 100, so it is loaded again the next time
                    // a progress screen shows.
                    if (GameMIDletPunch.loadProgress == 100) {
                        logoImage = null;
                    }
                    return;
                } else {
                    if (this.state == 4) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        if (logoImage == null) {
                            logoImage = SpriteLoader.loadImage(2, 0);
                        }
                        if (logoImage != null) {
                            logoImage.getWidth();
                            height = logoImage.getHeight();
                            barY = (screenHeight + height >> 1) + 10;
                            graphics.drawImage(logoImage, halfWidth, barY >> 1, Graphics.HCENTER | Graphics.VCENTER);
                            // Same layout as state 7, but driven by installProgress and
                            // installTotal.
                            GameMIDletPunch.drawProgressBar(graphics, 10, barY, screenWidth - 20, 10, GameMIDletPunch.installProgress * (screenWidth - 20) / GameMIDletPunch.installTotal, StringTable.getString(6));
                        }
                        return;
                    }
                    if (this.state == 3) {
                        paintMenuScreen(graphics);
                    } else if (this.state == 6) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        EndingScreen.paint(graphics);
                    }
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            x = 0;
            int barWidth = screenWidth;
            int barTop = screenHeight - 18;
            // On screen 24 the bar slides away. slideCounter grows by one per paint, and after 20
            // paints barTop moves down one pixel per paint. Once slideCounter reaches 38, barTop
            // equals screenHeight and the bar is no longer drawn. HudPainter.dirtyFlags gets bits
            // 224 set while the bar slides.
            if (this.game.currentScreen == 24) {
                barTop = screenHeight - 18;
                if (this.slideCounter > 20) {
                    barTop += this.slideCounter - 20;
                }
                if (barTop <= screenHeight) {
                    this.slideCounter += 1;
                    HudPainter.dirtyFlags |= 224;
                }
            }
            if (barTop < screenHeight) {
                graphics.setClip(x, barTop, barWidth, 18);
                String leftLabel = null;
                String rightLabel = null;
                if (this.leftCommand != null) {
                    leftLabel = this.leftCommand.getLabel();
                }
                if (this.rightCommand != null) {
                    rightLabel = this.rightCommand.getLabel();
                }
                // Soft-key labels always use the normal atlas, whatever atlas the menu code left
                // set.
                this.activeRenderer.atlas = normalFontImage;
                // The bar background is filled only when at least one command has a label.
                if ((leftLabel != null) || (rightLabel != null)) {
                    graphics.setColor(16755200);
                    graphics.fillRect(x, barTop + 1, screenWidth, 18);
                }
                if (leftLabel != null) {
                    // Vertically centres the label in the 18-pixel bar.
                    this.activeRenderer.drawString(graphics, leftLabel, 3 + x, x + barTop + 1 + (18 - fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
                }
                if (rightLabel != null) {
                    this.activeRenderer.drawString(graphics, rightLabel, screenWidth - 3, x + barTop + 1 + (18 - fontHeight >> 1), Graphics.TOP | Graphics.RIGHT);
                }
            }
        } catch (NullPointerException exception) {
            exception.printStackTrace();
        }
        if (slowFrame) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException ignored) {
            }
            slowFrame = false;
        }
    }

    /**
     * Draws the world only when GameState.running is false and phase is neither -1 nor 20;
     * otherwise it fills the screen. Exceptions are swallowed.
     */
    public final void paintGame(Graphics graphics) {
        try {
            if (!GameState.running && GameState.phase != -1 && GameState.phase != 20) {
                GameWorld.paint(graphics);
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Switches to the menu state with phase -1, which paintGame draws as a blank screen. drawFlags
     * 14 makes the next paint redraw all three layers.
     */
    public final void resetToMenu() {
        this.startPending = false;
        GameState.phase = -1;
        this.state = 3;
        this.drawFlags = 14;
        System.gc();
    }

    public final void hideNotify() {
        // Setting the canvas current again while it is shown brings a hide after the show; the
        // canvas stays shown then, so nothing is paused.
        if (isShown()) {
            return;
        }
        SoundPlayer.stopPlayback();
        this.game.pauseApp();
    }

    /**
     * Restarts the application each time the canvas is shown, then calls SoundPlayer.stopPlayback.
     */
    public final void showNotify() {
        this.game.startApp();
        SoundPlayer.stopPlayback();
    }

    /**
     * When remapClearKey is set, code -8 becomes -6 or -7, the codes dispatchCommand treats as the
     * left and right soft keys. Input lock and states 4 and 7 drop the key, and state 1 wakes the
     * splash wait. Otherwise soft keys go to their command first, and only an unhandled key
     * becomes play bits in state 2 or navigation in state 3. The repaint at the end runs only
     * after a command was dispatched.
     */
    public final void keyPressed(int keyCode) {
        if ((keyCode == -8) && (GameMIDletPunch.remapClearKey)) {
            if (GameMIDletPunch.clearKeyIsLeft) {
                keyCode = -6;
            } else {
                keyCode = -7;
            }
        }
        if (GameMIDletPunch.inputLocked) {
            return;
        } else if ((this.state == 4) || (this.state == 7)) {
            return;
        }
        if (this.state == 1) {
            try {
                synchronized (this) {
                    notifyAll();
                }
            } catch (Exception ignored) {
            }
            return;
        } else {
            if (!dispatchCommand(keyCode, this)) {
                if (this.state == 2) {
                    if (this.startPending) {
                        return;
                    }
                    // Direction and fire bits are UP 1, DOWN 2, LEFT 4, RIGHT 8 and FIRE 16. A
                    // digit key that also maps to a game action sets both bits.
                    switch (getGameAction(keyCode)) {
                        case Canvas.UP:
                            GameState.keysPressed |= 1;
                            GameState.keysHeld |= 1;
                            break;
                        case Canvas.LEFT:
                            GameState.keysPressed |= 4;
                            GameState.keysHeld |= 4;
                            break;
                        case Canvas.RIGHT:
                            GameState.keysPressed |= 8;
                            GameState.keysHeld |= 8;
                            break;
                        case Canvas.DOWN:
                            GameState.keysPressed |= 2;
                            GameState.keysHeld |= 2;
                            break;
                        case Canvas.FIRE:
                            GameState.keysPressed |= 16;
                            GameState.keysHeld |= 16;
                            break;
                    }
                    if ((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9)) {
                        // Digits take bit 1 << (5 + digit), so key 0 sets 32 and key 9 sets 16384;
                        // pound and star follow at 32768 and 65536.
                        int bit = 1 << 5 + (keyCode - Canvas.KEY_NUM0);
                        GameState.keysPressed |= bit;
                        GameState.keysHeld |= bit;
                        return;
                    }
                    switch (keyCode) {
                        case Canvas.KEY_POUND:
                            GameState.keysPressed |= 32768;
                            GameState.keysHeld |= 32768;
                            break;
                        case Canvas.KEY_STAR:
                            GameState.keysPressed |= 65536;
                            GameState.keysHeld |= 65536;
                    }
                    return;
                }
                if (this.state == 3) {
                    handleKey(keyCode);
                }
                return;
            }
        }
        repaint();
    }

    /**
     * Works only in the play state and uses keyPressed's bit layout: the bit is added to
     * keysReleased and cleared from keysHeld with its complement mask, such as 0xFFFFFFFE for UP.
     */
    public final void keyReleased(int keyCode) {
        if (this.state == 2) {
            switch (getGameAction(keyCode)) {
            case Canvas.UP:
                GameState.keysReleased |= 1;
                GameState.keysHeld &= 0xFFFFFFFE;
                break;
            case Canvas.LEFT:
                GameState.keysReleased |= 4;
                GameState.keysHeld &= 0xFFFFFFFB;
                break;
            case Canvas.RIGHT:
                GameState.keysReleased |= 8;
                GameState.keysHeld &= 0xFFFFFFF7;
                break;
            case Canvas.DOWN:
                GameState.keysReleased |= 2;
                GameState.keysHeld &= 0xFFFFFFFD;
                break;
            case Canvas.FIRE:
                GameState.keysReleased |= 16;
                GameState.keysHeld &= 0xFFFFFFEF;
            }
            if ((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9)) {
                int bit = 1 << 5 + (keyCode - Canvas.KEY_NUM0);
                GameState.keysReleased |= bit;
                GameState.keysHeld &= ~bit;
                return;
            }
            switch (keyCode) {
            case Canvas.KEY_POUND:
                GameState.keysReleased |= 32768;
                GameState.keysHeld &= 0xFFFF7FFF;
                break;
            case Canvas.KEY_STAR:
                GameState.keysReleased |= 65536;
                GameState.keysHeld &= 0xFFFEFFFF;
            }
        }
    }

    /**
     * Makes this canvas current and enters the waiting splash state. A splash thread starts only
     * when waitMs is positive; with zero or less the state still becomes 1, but no loop runs to
     * call splashFinished.
     */
    public final void showLoading(int soundId, int waitMs) {
        Display.getDisplay(this.game).setCurrent(this);
        this.game.setScreen(this);
        this.soundId = soundId;
        this.waitMs = waitMs;
        this.state = 1;
        if (waitMs > 0) {
            new Thread(this).start();
        }
    }

    /**
     * Enters the ending state and starts the loop, which advances EndingScreen until its progress
     * reaches 3250.
     */
    public final void beginGame() {
        this.state = 6;
        if (GameMIDletPunch.toggleStates[0]) {
            GameMIDletPunch.playSfx(131073);
        }
        startThread();
    }

    /**
     * Redraws only the layers whose bits are set in drawFlags and then clears them, so the next
     * paint draws only what was marked since. In state 1 it draws the splash instead and leaves
     * drawFlags as it is.
     */
    public final void paintLayers(Graphics graphics) {
        if (this.state == 1) {
            int tileWidth = background.getWidth();
            // Tiles the background from x 0 in steps of its own width; the last tile may run past
            // the right edge.
            for (int x = 0; x < screenWidth; x += tileWidth) {
                graphics.drawImage(background, x, 0, Graphics.TOP | Graphics.LEFT);
            }
            graphics.drawImage(ImageLoader.getImage(307, 0), halfWidth, halfHeight, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        if (!this.topLayout) {
            if ((this.drawFlags & 0x8) != 0) {
                graphics.setColor(423618);
                graphics.fillRect(0, 0, screenWidth, this.panelTop);
                Image header;
                int tickerLeft = (header = ImageLoader.getImage(308, 0)).getWidth() >> 1;
                // Two 2-pixel rules, 39 pixels apart, frame the ticker strip, centred in the
                // header height: with panelTop 81 the strip top is (81 - 41) >> 1 = 20.
                int tickerTop = this.panelTop - 41 >> 1;
                graphics.setColor(16755200);
                graphics.fillRect(tickerLeft, tickerTop, screenWidth - tickerLeft, 2);
                graphics.fillRect(tickerLeft, tickerTop + 39, screenWidth - tickerLeft, 2);
                if (GameMIDletPunch.tickerOffset > -1) {
                    for (int part = 0; part < 6; part++) {
                        int imageId = 309 + part;
                        int offset;
                        // The six parts are spaced 55 apart over the 330-long cycle and wrapped
                        // into range. With tickerOffset 100, part 5 gets 375, wrapped to 45, and
                        // is drawn at screenWidth + 27 - 45 if that lies right of tickerLeft.
                        for (offset = GameMIDletPunch.tickerOffset + part * 55; offset > 330; offset -= 330) {
                        }
                        int partX;
                        Image partImage = ImageLoader.getImage(imageId, 0);
                        if ((partX = screenWidth + 27 - offset) > tickerLeft) {
                            graphics.drawImage(partImage, partX, tickerTop + 39, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    }
                }
                // The header image is drawn last, so it covers the left end of the ticker.
                graphics.drawImage(header, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
        if ((this.drawFlags & 0x2) != 0) {
            // In the top layout the game picture shows behind the menu, with a line drawn on every
            // other row. Setting bit 4 makes this same paint draw the panel over it.
            if (this.topLayout) {
                this.drawFlags |= 4;
                GameWorld.needsRepaint = true;
                paintGame(graphics);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                for (int y = 1; y < screenHeight; y += 2) {
                    graphics.drawLine(0, y, screenWidth, y);
                }
            } else {
                int tileWidth = background.getWidth();
                for (int x = 0; x < screenWidth; x += tileWidth) {
                    graphics.drawImage(background, x, this.panelTop, Graphics.TOP | Graphics.LEFT);
                }
                graphics.drawImage(ImageLoader.getImage(307, 53), halfWidth, this.panelTop + (this.panelHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
                // The title sprite is drawn only when the menu takes input.
                if (isMenuInteractive()) {
                    SpriteDrawer.draw(GameMIDletPunch.titleSprite, graphics, 0, 0);
                }
            }
        }
        if ((this.drawFlags & 0x4) != 0) {
            if (this.topLayout) {
                graphics.setColor(78943);
                graphics.fillRect(0, this.panelTop, this.panelWidth, this.panelHeight);
                graphics.setColor(16755200);
                graphics.fillRect(0, this.panelTop - 2, this.panelWidth, 2);
                graphics.fillRect(0, this.panelTop + this.panelHeight, this.panelWidth, 2);
            }
        }
        this.drawFlags = 0;
    }

    /**
     * Draws the layers under a full-screen clip, then the item list on top through paintItems.
     */
    public final void paintMenuScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        paintLayers(graphics);
        if ((this.hasMenu) && (this.drawFlags != 8)) {
            paintItems(graphics);
        }
    }

    /**
     * Ignores keys on screen 45 and in the splash state. When navigation used the key, it marks
     * the layer holding the list (4 in the top layout, 2 otherwise) and repaints; FIRE and other
     * keys report unused and cause no repaint here.
     */
    public final void handleKey(int keyCode) {
        if (this.game.currentScreen == 45) {
            return;
        }
        if (this.state == 1) {
            return;
        }
        if (handleNavigation(getGameAction(keyCode))) {
            if (this.topLayout) {
                this.drawFlags |= 4;
            } else {
                this.drawFlags |= 2;
            }
            repaint();
        }
    }

    /**
     * Returns false for a scrolling message, which sends paintItems down its plain branch and
     * stops the title sprite from moving or being drawn.
     */
    public final boolean isMenuInteractive() {
        if ((this.hasMenu) && (!this.scrollOnly)) {
            return true;
        }
        return false;
    }

    /**
     * Shows text as a scrolling, non-selectable list of wrapped lines. The wrap width leaves menuX
     * + 3 pixels on each side, so with menuX 3 on a 240-wide screen lines are at most 228 pixels
     * wide. itemFlags is cleared so that no line counts as hidden.
     */
    public final void showMessage(String title, String message) {
        showList(title,
                wrapText(message, screenWidth - (this.menuX + 3 << 1), textRenderer),
                true, false);
        this.hasMenu = true;
        this.scrollOnly = true;
        this.itemFlags = null;
    }

    public final void showList(String title, String[] items, boolean scrollOnly, boolean animate) {
        setItems(title, items, null, scrollOnly, animate);
    }

    /**
     * Stores the list and works out how many rows fit. The title takes the larger of its text
     * height and the cap height, plus one. The rows get panelHeight - 6, less the title block and
     * a 3-pixel gap, divided by fontHeight + 3; with panelHeight 200, fontHeight 12 and no title
     * that is 194 / 15 = 12 rows. init and setLayout must have run first.
     */
    public final void setItems(String title, String[] items, byte[] itemFlags, boolean scrollOnly, boolean animate) {
        int lineHeight = fontHeight + 3;
        this.textHeight = 0;
        this.wrappedLines = null;
        if (title != null) {
            Image cap = ImageLoader.getImage(305, 0);
            int wrapWidth = screenWidth - (cap.getWidth() << 1);
            int capHeight = cap.getHeight();
            this.wrappedLines = wrapText(title, wrapWidth, textRenderer);
            this.textHeight = this.wrappedLines.length * lineHeight;
            if (capHeight > this.textHeight) {
                this.textHeight = capHeight;
            }
            this.textHeight += 1;
        }
        this.items = items;
        this.itemFlags = itemFlags;
        this.hasMenu = true;
        this.scrollOnly = scrollOnly;
        int space = this.panelHeight - 6;
        if (this.textHeight > 0) {
            space -= this.textHeight + 3;
        }
        this.visibleRows = space / lineHeight;
        int count = this.items.length;
        int enabled = 0;
        if (this.itemFlags == null) {
            enabled = count;
        } else {
            for (int index = count - 1; index >= 0; index--) {
                // Bit 0x2 marks a hidden entry; disabledCount is the number of such entries.
                if ((this.itemFlags[index] & 0x2) == 0) {
                    enabled++;
                }
            }
        }
        this.disabledCount = ((byte) (count - enabled));
        // When the visible entries do not all fit, room for the arrow images is taken off before
        // the rows are counted again.
        if (this.visibleRows < count - this.disabledCount) {
            this.visibleRows = (space - (this.arrowUpImage.getHeight() + 1)) / lineHeight;
        }
        maxVisibleItems = this.visibleRows;
        visibleItems = maxVisibleItems;
        if (animate) {
            // Animated entries start off to the left and slide in at speed -(screenWidth << 10).
            // With screenWidth 240 and a 90-pixel item, the time is (150 << 20) / 245760 = 640 ms
            // and the start offset is about 154 pixels. animData holds 20 triples, so an animated
            // list can have at most 20 items.
            long span = (screenWidth << 10);
            for (int index = items.length - 1; index > -1; index--) {
                this.animData[(index * 3 + 2)] = 0;
                long duration = ((long) (textRenderer.width(items[index]) / 3 + halfWidth) << 20) / span;
                this.animData[(index * 3 + 1)] = ((int) -span);
                this.animData[(index * 3 + 0)] = ((int) duration);
            }
        }
    }

    /**
     * Sets the panel geometry and moves the selection, with the scroll position, to the first
     * entry without bit 0x2; when itemFlags is set, at least one such entry must exist. The top
     * layout uses the middle half of the screen. The other layout starts below the header image
     * and stops 18 pixels from the bottom, the height of the soft-key bar.
     */
    public final void setLayout(boolean topLayout) {
        this.topLayout = topLayout;
        this.selected = 0;
        this.scrollOffset = 0;
        if (this.itemFlags != null) {
            while ((this.itemFlags[this.selected] & 0x2) != 0) {
                this.scrollOffset = (++this.selected);
            }
        }
        this.menuX = 3;
        this.panelTop = 3;
        this.panelWidth = screenWidth;
        if (this.topLayout) {
            this.panelTop = screenHeight >> 2;
            this.panelHeight = screenHeight >> 1;
        } else {
            this.panelTop = ImageLoader.getImage(308, 0).getHeight();
            this.panelHeight = (screenHeight - this.panelTop - 18);
        }
        this.drawFlags |= 2;
    }

    /**
     * Returns the entry at selected; items must have been set by setItems.
     */
    public final String getSelectedItem() {
        return this.items[this.selected];
    }

    /**
     * Handles UP and DOWN and reports whether the key was used. In a scrollOnly list the keys move
     * scrollOffset between 0 and items.length - visibleRows. Otherwise the selection skips hidden
     * entries, stays put when no entry lies in that direction, and scrollOffset follows it. A
     * change of selection redirects the old item's animation and starts the new item's bump.
     */
    private boolean handleNavigation(int gameAction) {
        boolean handled = true;
        Command command = null;
        int rows = this.visibleRows;
        int previous = this.selected;
        int next = this.selected;
        switch (gameAction) {
            case Canvas.UP:
                if (this.scrollOnly) {
                    this.scrollOffset -= 1;
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }
                    break;
                }
                // The upward skip stops at index 0, so a hidden first entry fails the check below
                // and the selection stays where it was.
                next -= 1;
                while ((next > 0) && (this.itemFlags != null) && ((this.itemFlags[next] & 0x2) != 0)) {
                    next--;
                }
                if ((next >= 0) && ((this.itemFlags == null) || ((this.itemFlags[next] & 0x2) == 0))) {
                    this.selected = next;
                } else {
                    next = this.selected;
                }
                if (this.scrollOffset > this.selected) {
                    this.scrollOffset = this.selected;
                }
                break;
            case Canvas.DOWN: {
                if (this.scrollOnly) {
                    this.scrollOffset += 1;
                    // Caps the offset so the last window is full: 10 lines with 4 rows allow
                    // offsets 0 to 6.
                    if (this.scrollOffset >= this.items.length - rows + 1) {
                        this.scrollOffset -= 1;
                    }
                    break;
                }
                int length = this.items.length;
                do {
                    next++;
                } while ((next < length - 1) && (this.itemFlags != null) && ((this.itemFlags[next] & 0x2) != 0));
                if ((next < length) && ((this.itemFlags == null) || ((this.itemFlags[next] & 0x2) == 0))) {
                    this.selected = next;
                } else {
                    next = this.selected;
                }
                int end;
                // Counts visibleItems enabled entries from scrollOffset to find the window's end,
                // and scrolls down one step at a time until the selection falls inside it.
                do {
                    int counted = 0;
                    for (end = this.scrollOffset; (end < length && counted < visibleItems); end++) {
                        if ((this.itemFlags == null) || ((this.itemFlags[end] & 0x2) == 0)) {
                            counted++;
                        }
                    }
                    if (end <= this.selected) {
                        this.scrollOffset += 1;
                    }
                } while (end <= this.selected);
                break;
            }
            case Canvas.FIRE:
                command = this.game.okCommand;
            // FIRE falls through on purpose: it confirms like the OK soft key; the command is
            // stored but the key is reported as not handled, so no navigation redraw is requested.
            default:
                handled = false;
        }
        if (previous != next) {
            long time;
            // If the old selection is still moving, its current offset is computed and it returns
            // to zero at the constant speed screenWidth << 10, with the sign matching the offset.
            // An offset of 61440 (60 pixels) on a 240-wide screen gives 61440 * 1024 / 245760 =
            // 256 ms.
            if ((time = this.animData[(previous * 3 + 0)]) > 0L) {
                long speed = this.animData[(previous * 3 + 1)];
                long position = time * (time * this.animData[(previous * 3 + 2)] / 1000L) / 2000L + time * speed / 1000L;
                long newSpeed = screenWidth << 10;
                if (position < 0L) {
                    newSpeed = -(screenWidth << 10);
                }
                this.animData[(previous * 3 + 1)] = ((int) newSpeed);
                this.animData[(previous * 3 + 0)] = ((int) ((position << 10) / newSpeed));
                this.animData[(previous * 3 + 2)] = 0;
            }
            // The new selection gets a 500 ms bump: speed screenWidth << 11 and acceleration
            // -(screenWidth << 13) give an offset that is zero at 500 ms and at 0 ms and peaks at
            // screenWidth / 4 when 250 ms remain, 60 pixels on a 240-wide screen.
            this.animData[(next * 3 + 0)] = 500;
            this.animData[(next * 3 + 1)] = (screenWidth << 11);
            this.animData[(next * 3 + 2)] = (-(screenWidth << 11 << 2));
            int flag = 2;
            if (this.topLayout) {
                flag = 4;
            }
            this.drawFlags |= flag;
        }
        if (command != null) {
            this.game.commandAction(command, this);
        }
        return handled;
    }

    /**
     * Builds the shared bitmap font with its three atlas images, loads its glyph data, sets
     * fontHeight and the default layout, and loads the arrow images. It must run before setItems
     * or any paint of a list, since both read textRenderer, fontHeight and the arrow images.
     */
    public final void init() {
        textRenderer = new BitmapFont();
        normalFontImage = ImageLoader.getImage(341, 0);
        highlightFontImage = ImageLoader.getImage(341, 54);
        selectedFontImage = ImageLoader.getImage(341, 55);
        ImageLoader.release(341, 0);
        ImageLoader.release(341, 54);
        ImageLoader.release(341, 55);
        SpriteLoader.release(6, 54);
        SpriteLoader.release(6, 55);
        SpriteLoader.release(1, 341);
        textRenderer.atlas = normalFontImage;
        textRenderer.load(SpriteLoader.loadData(7, 1));
        SpriteLoader.release(7, 1);
        fontHeight = textRenderer.lineHeight;
        setLayout(false);
        this.activeRenderer = textRenderer;
        this.arrowUpImage = SpriteLoader.loadIcon(302);
        SpriteLoader.release(1, 302);
        this.arrowDownImage = SpriteLoader.loadIcon(303);
        SpriteLoader.release(1, 303);
    }

    /**
     * Draws the optional title and the visible part of the list inside the panel. A selectable
     * list skips hidden entries, picks an atlas for each entry, draws the cursor beside the
     * selection and offsets animated entries. A scrolling message draws plain lines from
     * scrollOffset. Arrows at the bottom centre of the panel show that more lies above or below.
     */
    private void paintItems(Graphics graphics) {
        graphics.setClip(this.menuX, this.panelTop, this.panelWidth, this.panelHeight);
        int y = this.panelTop;
        int first = this.scrollOffset;

        int x = this.menuX;

        if (this.topLayout) {
            y += 0;
        }
        int lineHeight = fontHeight + 3;
        if (this.wrappedLines != null) {
            textRenderer.atlas = highlightFontImage;
            int lineCount = this.wrappedLines.length;
            // Centres the title lines within textHeight; the two caps sit beside the widest line,
            // each overlapping it by a quarter of the cap width.
            int textY = y + 1 + (this.textHeight - lineCount * fontHeight >> 1) + 1;
            int maxWidth = 0;
            for (int line = 0; line < lineCount; line++) {
                int lineWidth;
                if ((lineWidth = textRenderer.width(this.wrappedLines[line])) > maxWidth) {
                    maxWidth = lineWidth;
                }
            }
            int left = screenWidth - maxWidth >> 1;
            int centerY = y + (this.textHeight + 1 >> 1);
            Image leftCap;
            int capOffset = (leftCap = ImageLoader.getImage(305, 0)).getWidth() >> 2;
            graphics.drawImage(leftCap, left + capOffset, centerY, Graphics.VCENTER | Graphics.RIGHT);
            int right = screenWidth + maxWidth >> 1;
            graphics.drawImage(ImageLoader.getImage(306, 0), right - capOffset, centerY, Graphics.VCENTER | Graphics.LEFT);
            for (int line = 0; line < lineCount; line++) {
                textRenderer.drawString(graphics, this.wrappedLines[line], screenWidth >> 1, textY, Graphics.HCENTER | Graphics.TOP);
                textY += lineHeight;
            }
            // Moves past the title block with the same 3-pixel gap that setItems took off.
            y += this.textHeight + 3;
        }
        int itemY = y + 1;
        int enabledCount = this.items.length - this.disabledCount;
        int available = this.panelHeight - (itemY - this.panelTop);
        if (isMenuInteractive()) {
            int shownCount = enabledCount;
            if (enabledCount > visibleItems) {
                shownCount = visibleItems;
                available -= this.arrowUpImage.getHeight() + 1;
            }
            if (this.scrollOffset > 0) {
                graphics.drawImage(this.arrowUpImage, halfWidth, this.panelTop + this.panelHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
            }
            textRenderer.atlas = normalFontImage;
            int index;
            int shownIndex = index = this.scrollOffset;
            int itemX = screenWidth >> 2;
            // Bit 0x2 centres the rows vertically in the space left, bit 0x1 centres each row
            // horizontally and bit 0x4 moves the selected row right by screenWidth / 16. The
            // default value 20 has only 0x4 of these set.
            if ((this.alignFlags & 0x2) == 2) {
                int space = available;
                if (enabledCount > visibleItems) {
                    space -= this.arrowDownImage.getHeight() + 1;
                }
                itemY += space - shownCount * lineHeight >> 1;
            }
            // shownIndex starts as the number of visible entries above the window, so after the
            // loop it holds how many visible entries have been passed.
            if (this.itemFlags != null) {
                for (int skipped = 0; skipped < index; skipped++) {
                    if ((this.itemFlags[skipped] & 0x2) != 0) {
                        shownIndex--;
                    }
                }
            }
            int row = 0;
            while ((row < visibleItems) && (index + row <= this.items.length - 1)) {
                boolean marked = false;
                item: {
                    if (this.itemFlags != null) {
                        if ((this.itemFlags[(index + row)] & 0x2) != 0) {
                            // Skip a run of hidden entries
                            while ((index + row < this.items.length) && ((this.itemFlags[(index + row)] & 0x2) != 0)) {
                                index++;
                            }
                            // Undoes the increments at the end of the block, so a skipped run
                            // takes no row.
                            row--;
                            shownIndex--;
                            break item;
                        }
                        if ((this.itemFlags[(index + row)] & 0x1) != 0) {
                            marked = true;
                        }
                    }
                    long animTime = this.animData[((index + row) * 3 + 0)];
                    // Each row starts from the left margin, so one row's shifts don't carry over.
                    itemX = screenWidth >> 2;
                    if ((this.alignFlags & 0x1) == 1) {
                        itemX = screenWidth - textRenderer.width(this.items[(index + row)]) >> 1;
                    }
                    // The selection uses the highlight atlas unless it carries bit 0x1, which
                    // always uses the third atlas. The cursor image sits screenWidth / 16 left of
                    // the text.
                    if (index + row == this.selected) {
                        int cursorX = itemX - (screenWidth >> 4);
                        if ((this.alignFlags & 0x4) == 4) {
                            itemX += (screenWidth >> 4);
                        }
                        if (!marked) {
                            textRenderer.atlas = highlightFontImage;
                        }
                        long startSpeed;
                        long delay;
                        // During the first 250 ms of a bump with positive speed the cursor is
                        // pushed right too: at 500 ms remaining on a 240-wide screen the push is
                        // (30000 - 15000) >> 10 = 14 pixels, and it falls to zero by 250 ms.
                        if ((startSpeed = this.animData[((index + row) * 3 + 1)]) > 0L && (delay = animTime - 250L) > 0L) {
                            int velocity = (screenWidth >> 1) * 1000;
                            long accel = delay * (velocity << 2) / 1000L;
                            long offset = -(accel * delay / 2000L);
                            cursorX += (int) (offset + velocity * delay / 1000L >> 10);
                        }
                        graphics.drawImage(ImageLoader.getImage(304, 0), cursorX, itemY + (fontHeight >> 1), Graphics.VCENTER | Graphics.RIGHT);
                    } else if (!marked) {
                        textRenderer.atlas = normalFontImage;
                    }
                    if (marked) {
                        textRenderer.atlas = selectedFontImage;
                    }
                    if (animTime > 0L) {
                        long speed = this.animData[((index + row) * 3 + 1)];
                        // Same motion formula as handleNavigation: for remaining time t the
                        // offset, in 1/1024 pixel, is t*(t*a/1000)/2000 + t*v/1000, shifted right
                        // by 10 bits.
                        itemX += (int) (animTime * (animTime * this.animData[((index + row) * 3 + 2)] / 1000L) / 2000L + animTime * speed / 1000L >> 10);
                    }
                    textRenderer.drawString(graphics, this.items[(index + row)], itemX, itemY, Graphics.TOP | Graphics.LEFT);
                    itemY += fontHeight + 3;
                }
                row++;
                shownIndex++;
            }
            graphics.setClip(0, this.panelTop, this.panelWidth, this.panelHeight);
            // A down arrow appears when fewer visible entries have been passed than there are
            // enabled ones.
            if (shownIndex < enabledCount) {
                graphics.drawImage(this.arrowDownImage, halfWidth, this.panelTop + this.panelHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
            }
        } else {
            // The plain branch ignores itemFlags and shows entries from first up to first +
            // maxVisibleItems, clamped to the end of the list.
            int end;
            if ((end = this.items.length) > maxVisibleItems + first) {
                end = maxVisibleItems + first;
            }
            int rows = this.items.length;
            if (rows > maxVisibleItems) {
                rows = maxVisibleItems;
            }
            if ((this.alignFlags & 0x2) == 2) {
                int space = available;
                if (enabledCount > visibleItems) {
                    space -= this.arrowDownImage.getHeight() + 1;
                }
                itemY += space - rows * lineHeight >> 1;
            }
            textRenderer.atlas = normalFontImage;
            for (int index = first; index < end; index++) {
                int itemX = x;
                int anchor = Graphics.TOP | Graphics.LEFT;
                if ((this.alignFlags & 0x1) == 1) {
                    anchor = Graphics.HCENTER | Graphics.TOP;
                    itemX = screenWidth >> 1;
                }
                textRenderer.drawString(graphics, this.items[index], itemX, itemY, anchor);
                itemY += lineHeight;
            }
            if (this.items.length > maxVisibleItems) {
                if (first > 0) {
                    graphics.drawImage(this.arrowUpImage, halfWidth, this.panelTop + this.panelHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
                }
                if (end < this.items.length) {
                    graphics.drawImage(this.arrowDownImage, halfWidth, this.panelTop + this.panelHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Maps a command to a soft key by its priority, 1 to the left and 2 to the right, replacing
     * any command already there; other priorities are dropped. Resetting slideCounter makes a
     * hidden soft-key bar show again.
     */
    public final void addCommand(Command command) {
        this.slideCounter = 0;
        if (command != null) {
            int priority;
            if ((priority = command.getPriority()) == 1) {
                this.leftCommand = command;
            } else if (priority == 2) {
                this.rightCommand = command;
            }
        }
    }

    /**
     * Clears a soft key only when it holds this same command object.
     */
    public final void removeCommand(Command command) {
        if (this.leftCommand == command) {
            this.leftCommand = null;
        }
        if (this.rightCommand == command) {
            this.rightCommand = null;
        }
    }

    /**
     * Commands go straight to the game's commandAction, so the listener is ignored.
     */
    public final void setCommandListener(CommandListener listener) {
    }

    /**
     * Sends the left command for key codes -6 or 6, and the right one for -7 or 7, to the game's
     * commandAction. While one command is being handled, dispatchingCommand blocks a nested
     * dispatch. Returns true only when a command was sent.
     */
    public final boolean dispatchCommand(int keyCode, Displayable displayable) {
        Command command = null;
        if ((keyCode == -6) || (keyCode == 6)) {
            command = this.leftCommand;
        } else if ((keyCode == -7) || (keyCode == 7)) {
            command = this.rightCommand;
        }
        if ((command != null) && (this.dispatchingCommand == null)) {
            this.dispatchingCommand = command;
            this.game.commandAction(this.dispatchingCommand, displayable);
            this.dispatchingCommand = null;
            return true;
        }
        return false;
    }

    /**
     * Splits text into lines no wider than maxWidth, breaking at the last space or at a newline.
     * Width is counted as 1 plus each character's width minus 1, and the space or newline at a
     * break is dropped. A maxWidth of zero makes the capacity division throw. With every character
     * 6 wide and maxWidth 20, "ab cd ef" reaches 21 at 'c', backs up to the space and gives "ab",
     * then "cd", then "ef".
     */
    public static final String[] wrapText(String text, int maxWidth, BitmapFont font) {
        int lineStart = 0;
        int next = 0;
        int width;
        int pos = 0;
        int length = text.length();
        Vector lines = new Vector(font.width(text) / maxWidth, 4);
        while (pos < length) {
            width = 1;
            // Stops when the width reaches maxWidth or at a newline, leaving pos on the first
            // character not taken.
            while ((width < maxWidth) && (pos < length)) {
                if (text.charAt(pos) == '\n') {
                    break;
                }
                width += font.charWidth(text.charAt(pos)) - 1;
                pos++;
            }
            next = pos;
            if (pos < length) {
                // Break at the last space unless the line ended at a newline
                if ((width > maxWidth) || (text.charAt(pos) != '\n')) {
                    pos--;
                    while ((pos >= lineStart) && (text.charAt(pos) != ' ')) {
                        pos--;
                    }
                }
                // No space was found in this line, so the word is cut before the character that
                // overflowed, unless that character is alone on the line.
                if (pos < lineStart) {
                    // A word that is cut keeps one fewer character than measured, because the last
                    // character pushed the width past maxWidth.
                    pos = next = width > maxWidth && next - 1 > lineStart ? next - 1 : next;
                } else {
                    next = pos + 1;
                }
            }
            // Two newlines in a row give an empty line, which is stored as an empty string.
            lines.addElement(lineStart == pos ? "" : text.substring(lineStart, pos));
            pos = next;
            lineStart = next;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
