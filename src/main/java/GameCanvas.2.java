/*
 * Draws a game screen and an option list on a MIDP canvas, turns key events into bit masks, and
 * reads and writes byte records in record stores. In state 2, key presses set pressed and held
 * bits and releases set released bits, always under the shared lock; moveSelection clears the
 * pressed and released bits as it moves through the list. setTopAligned fixes the list area, then
 * showOptions or showMessage fill it and work out how many rows fit. paintAll draws the background
 * or box through paintMenu and then the entries through paintOptions, and all of these share the
 * list state held in instance fields.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that paints the menu and option list and collects key input into static bit masks that
 * the rest of the game can poll.
 */
public final
class GameCanvas
extends Canvas
implements Runnable {

    /**
     * Background image, tiled from the left edge across the whole screen width by paintMenu.
     */
    public static Image backBuffer;

    /**
     * Repaint bits read by paintMenu: 2 redraws the background or dimmed scene, 4 redraws the box
     * when autoPlay is set; paintMenu resets the value to 0 after each paint. The start value 14
     * is 2|4|8.
     */
    public int dirtyFlags = 14;

    private GameMidlet engine;

    private volatile Thread gameThread = null;

    /**
     * While set, keyPressed drops every key in state 2; reset2 clears it.
     */
    public boolean paused2;

    public static boolean hidden;
    public static int screenWidth;
    public static int screenHeight;
    public static int baseY;
    public static int centerX;

    public Font font = null;

    /**
     * Input state. 1 ignores list keys, 2 records key bits, 3 routes keys to the option list, 4
     * and 7 ignore keys, and in 8 any key restores savedState.
     */
    public int state = 0;
    public boolean dirty2;
    public static String appTitle;
    public static String statusText;

    public static int difficulty = 2;
    /**
     * One entry per difficulty level, filled by initSession.
     */
    public static int[] frameDurations = new int[difficulty];

    public static int score = 0;

    public static int savedState;

    public static String[] messageLines;

    // Three ints per option: animation time, velocity and acceleration.
    public int[] animData = new int[60];

    /**
     * Title of the current list, already wrapped to the box width; null when the list has no
     * title.
     */
    private String[] hintLines;

    public static int lineHeight;
    /**
     * When set, the list is drawn as a box over a dimmed scene in the middle of the screen;
     * otherwise it covers nearly the full screen over the tiled background.
     */
    public boolean autoPlay = true;
    /**
     * Layout bits used by paintOptions. 1 centres each entry, 2 centres the rows vertically, and 4
     * shifts the selected entry right by a sixteenth of the screen width. The start value 20 has
     * bit 4 set and bits 1 and 2 clear.
     */
    public int speed = 20;

    /**
     * Top y of the list area.
     */
    public int anchorX;
    private int marginX;
    /**
     * Width of the list area; setTopAligned always sets it to the full screen width.
     */
    private int touchStartY;
    /**
     * Height of the list area, in pixels.
     */
    private int touchEndX;
    /**
     * Number of entry rows that fit on one page under the title.
     */
    private int touchEndY;
    /**
     * Height of the wrapped title block plus one pixel, or 0 when there is no title.
     */
    private int dragDistance;

    /**
     * Rows per page, mirrored from touchEndY; paintOptions and the downward scroll use it as the
     * page size.
     */
    public static int maxLives = 3;
    public static int pageSize = 3;

    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Arrow images loaded by initLayout. The first is drawn left of centre while the page is
     * scrolled past the top, the second right of centre while more entries lie below.
     */
    private Image backBuffer2;
    private Image backBuffer3;

    /**
     * Entries of the current list.
     */
    private String[] hintLines2;
    // Per-option flags: bit 2 hides the entry, bit 1 greys it out.
    public byte[] inputBuffer;
    /**
     * Count of entries hidden by their flag, so the shown count is hintLines2.length minus this.
     */
    private byte mode2;
    public boolean active;
    /**
     * Set for scroll-only lists such as showMessage pages: up and down then move the page, not the
     * selection.
     */
    private boolean paused;
    /**
     * Index of the first entry on the current page, that is, the scroll position.
     */
    private int pendingAction;
    public int selected;

    private int resultPending = 0;
    private Font currentFont;

    private static Random random = null;

    public static boolean inLevel;
    public static int elapsedMs2;
    /**
     * Monitor held by the key handlers while they change the key bit masks.
     */
    public static Object lock;
    public static int phase;

    // Key bits: pressed since last check, currently held, released since last check.
    public static int cameraX;
    public static int cameraY;
    public static int bestTime;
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
        this.paused2 = false;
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
        if ((cameraX & mask) != 0) {
            cameraX = 0;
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
            if (this.paused2) {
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
                        cameraX = cameraX | 1;
                        cameraY = cameraY | 1;
                        break;
                    }
                    case 2: {
                        cameraX = cameraX | 4;
                        cameraY = cameraY | 4;
                        break;
                    }
                    case 6: {
                        cameraX = cameraX | 2;
                        cameraY = cameraY | 2;
                        break;
                    }
                    case 5: {
                        cameraX = cameraX | 8;
                        cameraY = cameraY | 8;
                        break;
                    }
                    case 8: {
                        cameraX = cameraX | 16;
                        cameraY = cameraY | 16;
                    }
                }
                // Digit keys 0-9 map to bits 5..14.
                if (keyCode >= 48 && keyCode <= 57) {
                    // The shift binds after the addition: key '3' (51) gives 1 << 8 = 256. The
                    // early return means a digit never reaches the '*', '#' or -6/-7 handling.
                    int bit = 1 << 5 + (keyCode - 48);
                    cameraX = cameraX | bit;
                    cameraY = cameraY | bit;
                    return;
                }
                switch (keyCode) {
                    // '*' (42) sets bit 65536 and '#' (35) sets bit 32768, both just above the
                    // digit bits.
                    case 42: {
                        cameraX = cameraX | 65536;
                        cameraY = cameraY | 65536;
                        break;
                    }
                    case 35: {
                        cameraX = cameraX | 32768;
                        cameraY = cameraY | 32768;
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
                    bestTime = bestTime | 1;
                    cameraY = cameraY & -2;
                    break;
                }
                case 2: {
                    bestTime = bestTime | 4;
                    cameraY = cameraY & -5;
                    break;
                }
                case 6: {
                    bestTime = bestTime | 2;
                    cameraY = cameraY & -3;
                    break;
                }
                case 5: {
                    bestTime = bestTime | 8;
                    cameraY = cameraY & -9;
                    break;
                }
                case 8: {
                    bestTime = bestTime | 16;
                    cameraY = cameraY & -17;
                }
            }
            // Same digit mapping as keyPressed, so a press and its release touch the same bit.
            if (keyCode >= 48 && keyCode <= 57) {
                int bit = 1 << 5 + (keyCode - 48);
                bestTime = bestTime | bit;
                cameraY = cameraY & ~bit;
                return;
            }
            switch (keyCode) {
                case 42: {
                    bestTime = bestTime | 65536;
                    cameraY = cameraY & -65537;
                    break;
                }
                case 35: {
                    bestTime = bestTime | 32768;
                    cameraY = cameraY & -32769;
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
            if (this.autoPlay) {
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
                // vertically in the list area, at anchorX plus half its height.
                int tileWidth = backBuffer.getWidth();
                int x = 0;
                while (x < screenWidth) {
                    graphics.drawImage(backBuffer, x, this.anchorX, 20);
                    x += tileWidth;
                }
                graphics.drawImage(GameCanvas.getImageAt(52, 15), centerX, this.anchorX + (this.touchEndX >> 1), 3);
            }
        }
        // Fills the box and draws 2-pixel bars just above and just below it, all spanning the list
        // width.
        if ((this.dirtyFlags & 4) != 0 && this.autoPlay) {
            graphics.setColor(78943);
            graphics.fillRect(0, this.anchorX, this.touchStartY, this.touchEndX);
            graphics.setColor(16755200);
            graphics.fillRect(0, this.anchorX - 2, this.touchStartY, 2);
            graphics.fillRect(0, this.anchorX + this.touchEndX, this.touchStartY, 2);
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
            this.dirtyFlags |= this.autoPlay ? 4 : 2;
            this.repaint();
        }
    }

    /**
     * True for a list whose entries can be selected, that is, active and not scroll-only;
     * paintOptions picks its drawing branch on this.
     */
    public final boolean canScroll() {
        if (this.active && !this.paused) {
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
        this.paused = true;
        this.inputBuffer = null;
    }

    /**
     * Same as showOptionsWithFlags with no per-entry flags.
     */
    public final void showOptions(String title, String[] options, boolean scrollOnly, boolean animate) {
        this.showOptionsWithFlags(title, options, null, scrollOnly, animate);
    }

    /**
     * Installs the entries and works out rows per page from touchEndX, the height set by the
     * latest setTopAligned. A flags array, when given, must be at least as long as options.
     */
    public final void showOptionsWithFlags(String title, String[] options, byte[] flags, boolean scrollOnly, boolean animate) {
        int rowHeight = lineHeight + 1;
        this.dragDistance = 0;
        this.hintLines = null;
        if (title != null) {
            int width;
            // The title is wrapped to the screen width less an eighth and 2 pixels: 176 - (2 + 22)
            // = 152 on a 176-pixel screen.
            this.hintLines = GameCanvas.wrapText(title, (width = screenWidth) - (2 + (width >> 3)), smallFont);
            this.dragDistance = this.hintLines.length * rowHeight;
            if (0 > this.dragDistance) {
                this.dragDistance = 0;
            }
            ++this.dragDistance;
        }
        this.hintLines2 = options;
        this.inputBuffer = flags;
        this.active = true;
        this.paused = scrollOnly;
        // Space for rows is the area height less 2, less the title block and a 1-pixel gap when
        // there is a title.
        int listHeight = this.touchEndX - 2;
        if (this.dragDistance > 0) {
            listHeight -= this.dragDistance + 1;
        }
        this.touchEndY = listHeight / rowHeight + 0;
        int count = this.hintLines2.length;
        int visible = 0;
        if (this.inputBuffer == null) {
            visible = count;
        } else {
            // Counts entries whose hide bit is clear; mode2 then holds the hidden count.
            for (int i = count - 1; i >= 0; --i) {
                if ((this.inputBuffer[i] & 2) != 0) continue;
                ++visible;
            }
        }
        this.mode2 = (byte)(count - visible);
        // Leave room for the scroll arrow when not all entries fit.
        if (this.touchEndY < count - this.mode2) {
            // The page shrinks by the arrow image height plus one, so backBuffer2 must already be
            // loaded by initLayout.
            this.touchEndY = (listHeight - (this.backBuffer2.getHeight() + 1)) / rowHeight + 0;
        }
        pageSize = maxLives = this.touchEndY;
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
     * autoPlay is set, and selects the first shown entry.
     */
    public final void setTopAligned(boolean autoPlay) {
        // Selection starts on the first entry whose hide bit is clear, using the flags from the
        // latest showOptions, and the page starts there too. At least one entry must be shown, or
        // the scan runs past the array.
        this.autoPlay = autoPlay;
        this.selected = 0;
        this.pendingAction = 0;
        if (this.inputBuffer != null) {
            while ((this.inputBuffer[this.selected] & 2) != 0) {
                this.pendingAction = ++this.selected;
            }
        }
        this.marginX = 1;
        this.anchorX = 1;
        this.touchStartY = screenWidth;
        // Box mode takes the middle half of the screen: on a 208-pixel screen the top is 52 and
        // the height 104. Otherwise the area starts at y 1 and is 18 pixels shorter than the rest
        // of the screen.
        if (autoPlay) {
            this.anchorX = (screenHeight >> 2) - 0;
            this.touchEndX = (screenHeight >> 1) + 0;
        } else {
            this.touchEndX = screenHeight - this.anchorX - 18;
        }
        this.dirtyFlags |= 2;
    }

    /**
     * Returns the text of the selected entry, taken from the list passed to showOptions.
     */
    public final String getSelectedOption() {
        return this.hintLines2[this.selected];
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
        int visibleRows = this.touchEndY;
        int oldSelected = this.selected;
        int newSelected = this.selected;
        cameraX = 0;
        bestTime = 0;
        switch (keyCode) {
            case -6: 
            case -7: {
                confirm = 1;
            }
        }
        switch (action) {
            case 1: {
                // In a scroll-only list, UP moves the page up by one row, stopping at 0.
                if (this.paused) {
                    --this.pendingAction;
                    if (this.pendingAction < 0) {
                        this.pendingAction = 0;
                    }
                    break;
                }
                // Steps back over hidden entries. The loop stops at index 0 without testing it, so
                // the check below rejects a hidden first entry and keeps the old selection.
                while (--newSelected > 0 && this.inputBuffer != null && (this.inputBuffer[newSelected] & 2) != 0) {
                }
                if (newSelected >= 0 && (this.inputBuffer == null || (this.inputBuffer[newSelected] & 2) == 0)) {
                    this.selected = newSelected;
                } else {
                    newSelected = this.selected;
                }
                // Scrolls up so the new selection is not above the page.
                if (this.pendingAction > this.selected) {
                    this.pendingAction = this.selected;
                }
                break;
            }
            case 6: {
                if (this.paused) {
                    ++this.pendingAction;
                    if (this.pendingAction >= this.hintLines2.length - visibleRows + 1) {
                        --this.pendingAction;
                    }
                    break;
                }
                int count = this.hintLines2.length;
                do {
                    ++newSelected;
                } while (newSelected < count - 1 && this.inputBuffer != null && (this.inputBuffer[newSelected] & 2) != 0);
                if (newSelected < count && (this.inputBuffer == null || (this.inputBuffer[newSelected] & 2) == 0)) {
                    this.selected = newSelected;
                } else {
                    newSelected = this.selected;
                }
                // Scroll down until the selected entry is on the page.
                int end;
                // Counts up to maxLives shown entries from the page top to find where the page
                // ends, and advances the page by one until the selection falls before that end.
                do {
                    int shown = 0;
                    for (end = this.pendingAction; end < count && shown < maxLives; ++end) {
                        if (this.inputBuffer == null || (this.inputBuffer[end] & 2) == 0) {
                            ++shown;
                        }
                    }
                    if (end <= this.selected) {
                        ++this.pendingAction;
                    }
                } while (end <= this.selected);
                break;
            }
            case 8: {
                // FIRE confirms, like key codes -6 and -7, and sets bit 131072 in the pressed and
                // held masks.
                confirm = 1;
                cameraX = cameraX | 131072;
                cameraY = cameraY | 131072;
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
            if (this.autoPlay) {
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
        this.backBuffer2 = GameCanvas.getImageByCode(49);
        GameCanvas.unload(1, 49);
        this.backBuffer3 = GameCanvas.getImageByCode(50);
        GameCanvas.unload(1, 50);
    }

    /**
     * Draws the title and then the visible page of entries inside the list area. The selectable
     * branch handles hidden and greyed entries, the marker and the animations; the scroll-only
     * branch draws plain lines from the page top.
     */
    private void paintOptions(Graphics graphics) {
        graphics.setFont(smallFont);
        graphics.setClip(this.marginX, this.anchorX, this.touchStartY, this.touchEndX);
        int top = this.anchorX;
        int scroll = this.pendingAction;
        int left = this.marginX;
        if (this.autoPlay) {
            top += 0;
        }
        int rowHeight = lineHeight + 1;
        if (this.hintLines != null) {
            graphics.setColor(16771840);
            int count = this.hintLines.length;
            // Centres the title lines vertically inside the title block.
            int y = top + 1 + (this.dragDistance - count * lineHeight >> 1) + 0;
            for (int i = 0; i < count; ++i) {
                smallFont.stringWidth(this.hintLines[i]);
            }
            for (int i = 0; i < count; ++i) {
                graphics.drawString(this.hintLines[i], screenWidth >> 1, y, 17);
                y += rowHeight;
            }
            top += this.dragDistance + 1;
        }
        int y = top + 0;
        int shownCount = this.hintLines2.length - this.mode2;
        // Pixels left for entries below the title, inside the list area.
        int space = this.touchEndX - (y - this.anchorX);
        if (this.canScroll()) {
            int rows = shownCount;
            if (shownCount > maxLives) {
                rows = maxLives;
                space -= this.backBuffer2.getHeight() + 1;
            }
            if (this.pendingAction > 0) {
                graphics.drawImage(this.backBuffer2, screenWidth >> 1, this.anchorX + this.touchEndX - 2, 40);
            }
            graphics.setColor(11983344);
            int first;
            // drawn starts as the number of shown entries before the page. After the loop it
            // counts every shown entry up to the page end, so drawn < shownCount means more
            // entries lie below.
            int drawn = first = this.pendingAction;
            int x = screenWidth >> 2;
            if ((this.speed & 2) == 2) {
                int free = space;
                if (shownCount > maxLives) {
                    free -= this.backBuffer3.getHeight() + 1;
                }
                // With layout bit 2, the rows are centred vertically in the free space, which
                // excludes the arrow height when the list overflows.
                y += free - rows * rowHeight >> 1;
            }
            if (this.inputBuffer != null) {
                for (int i = 0; i < first; ++i) {
                    if ((this.inputBuffer[i] & 2) != 0) {
                        --drawn;
                    }
                }
            }
            int row = 0;
            while (row < maxLives && first + row <= this.hintLines2.length - 1) {
                boolean greyed = false;
                drawRow: {
                    if (this.inputBuffer != null) {
                        if ((this.inputBuffer[first + row] & 2) != 0) {
                            // Skip hidden entries without using up a row.
                            while (first + row < this.hintLines2.length && (this.inputBuffer[first + row] & 2) != 0) {
                                ++first;
                            }
                            --row;
                            --drawn;
                            break drawRow;
                        }
                        if ((this.inputBuffer[first + row] & 1) != 0) {
                            greyed = true;
                        }
                    }
                    long time = this.animData[(first + row) * 3 + 0];
                    if ((this.speed & 1) == 1) {
                        x = screenWidth - smallFont.stringWidth(this.hintLines2[first + row]) >> 1;
                    }
                    if (first + row == this.selected) {
                        // The marker image is drawn right-aligned a sixteenth of the screen width
                        // left of the text and vertically centred on the row.
                        int markerX = x - (screenWidth >> 4);
                        if ((this.speed & 4) == 4) {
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
                    graphics.drawString(this.hintLines2[first + row], x, y + 0, 20);
                    y += lineHeight + 1;
                }
                ++row;
                ++drawn;
            }
            // Widens the clip to the full list area so the lower arrow can be drawn over the
            // border region.
            graphics.setClip(0, this.anchorX + 0, this.touchStartY, this.touchEndX);
            if (drawn < shownCount) {
                graphics.drawImage(this.backBuffer3, screenWidth >> 1, this.anchorX + this.touchEndX - 2, 36);
            }
            return;
        }
        int end;
        // Scroll-only pages show entries scroll to min(length, scroll + pageSize) and ignore the
        // hide and grey flags.
        if ((end = this.hintLines2.length) > pageSize + scroll) {
            end = pageSize + scroll;
        }
        int rows = this.hintLines2.length;
        if (rows > pageSize) {
            rows = pageSize;
        }
        if ((this.speed & 2) == 2) {
            int free = space;
            if (shownCount > maxLives) {
                free -= this.backBuffer3.getHeight() + 1;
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
            if ((this.speed & 1) == 1) {
                anchor = 17;
                x = (screenWidth >> 1) - 0;
            }
            graphics.drawString(this.hintLines2[index], x, y, anchor);
            ++index;
            y += rowHeight;
        }
        if (this.hintLines2.length > pageSize) {
            if (scroll > 0) {
                graphics.drawImage(this.backBuffer2, screenWidth >> 1, this.anchorX + this.touchEndX - 2, 40);
            }
            if (end < this.hintLines2.length) {
                graphics.drawImage(this.backBuffer3, screenWidth >> 1, this.anchorX + this.touchEndX - 2, 36);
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
                    // With no space in the line, the break stays at the scan position, splitting
                    // the word.
                    pos = next;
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
        this.resultPending = 0;
        if (GameMidlet.swapKeys) {
            appTitle = labels[1];
            statusText = labels[0];
            return;
        }
        appTitle = labels[0];
        statusText = labels[1];
    }

    /**
     * Random integer below the given bound; the generator is created on
     * first use.
     */
    public static final int randomInt(int bound) {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        // A bound of 0 throws ArithmeticException.
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Writes data as record recordId, creating the store if needed. Returns false on any failure,
     * and the store is then left open.
     */
    public static final boolean saveRecord(String storeName, int recordId, byte[] data) {
        boolean ok = true;
        try {
            RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
            byte[] filler = new byte[]{0};
            // One-byte placeholder records are added until the store holds at least recordId
            // records, so setRecord has an entry to overwrite when IDs run from 1 upward.
            while (recordStore.getNumRecords() < recordId) {
                recordStore.addRecord(filler, 0, filler.length);
            }
            recordStore.setRecord(recordId, data, 0, data.length);
            recordStore.closeRecordStore();
        }
        catch (Exception e) {
            ok = false;
        }
        return ok;
    }

    /**
     * Returns a copy of the record, or null if the store or record cannot be read. A store that
     * does not exist is created empty, and the store is always closed.
     */
    public static final byte[] loadRecord(String storeName, int recordId) {
        byte[] data = null;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            data = new byte[recordStore.getRecordSize(recordId)];
            byte[] record = recordStore.getRecord(recordId);
            System.arraycopy(record, 0, data, 0, data.length);
        }
        catch (InvalidRecordIDException e) {
        }
        catch (Exception e) {
        }
        finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
            catch (Exception e) {}
        }
        return data;
    }

    /**
     * Removes a record store; failures are ignored.
     */
    public static final void deleteStore(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
        }
        catch (Exception e) {
        }
    }
}
