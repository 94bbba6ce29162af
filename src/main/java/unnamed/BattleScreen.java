/*
 * Drives a pre-fight screen as a static state machine: startStage chooses the opening state from
 * the round, update advances timers, wipe offsets, text slides and sprite scrolls by delta and
 * switches state when each settles, and paint draws what the current state needs. Round 0 runs the
 * Scene, optionally after intro text in state 0, and then the 5×5 grid. Later rounds wipe in, show
 * the opponent's panel, then the player's, wipe out and end on the grid. All state lives in static
 * fields, so reset must run first: it allocates tiles and panel and sets gridY, which startStage
 * reads for titleY.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Static state machine for this screen. State 0 is intro text and 1 is the scene. State 2 wipes
 * in, 3 shows opponent's line, 4 shows Fighter.player's line, 6 wipes out and 5 is the grid.
 */
public final class BattleScreen {
    /**
     * Selects the pattern drawn in state 5 and whether startStage wipes in; it is set only by
     * reset and startStage.
     */
    public static int round;
    public static PhysicsStep opponent;
    public static int state;
    /**
     * Time accumulated from delta at the end of every update; setState, prepareSlide, startStage
     * and the outgoing step of updateSlide zero it, and the 2000, 3000, 3500 and 6000 thresholds
     * compare against it.
     */
    public static int elapsed;
    /**
     * Wipe offsets passed to GameWorld.drawWipe: state 2 moves both from 614 down to 0, and state
     * 6 moves them up to 716.
     */
    public static int offsetX;
    public static int offsetY;
    public static String[] lines;
    /**
     * Sprite x in fixed point with 10 fraction bits, so 102400 (100 << 10) draws at x 100; it
     * moves toward scrollTarget in updateSlide.
     */
    public static int scrollPos;
    public static int scrollTarget;
    /**
     * Horizontal text offset in pixels, moving toward slideTarget; it positions the intro text in
     * state 0, while in states 3 and 4 it only paces the exchange because paintPanel draws lines
     * at x 0.
     */
    public static short slideX;
    public static short slideTarget;
    public static short spriteY;
    /**
     * Set once the outgoing slide has started in updateSlide; when that slide settles, the state
     * advances and the flag clears.
     */
    public static boolean pendingSwitch;
    public static short titleX;
    public static short titleY;
    public static short gridX;
    public static short gridY;
    /**
     * Width and height of one grid cell in pixels, used to step both columns and rows in
     * paintGrid.
     */
    public static short cellSize;
    public static short buttonX;
    public static short padding;
    public static boolean finished;
    /**
     * Nine-short sprite descriptor filled by SpriteDrawer2.init; index 6 is overwritten with each
     * cell value just before that cell is drawn.
     */
    public static short[] tiles;
    /**
     * Second descriptor; paintPanel uses index 3 as the vertical border size and index 4 as the
     * horizontal one.
     */
    public static short[] panel;
    /**
     * Indexed [round][row][column], one 5×5 pattern per round, so round must stay 0 to 2 when
     * state 5 paints.
     */
    public static byte[][][] pattern;
    
    /**
     * Zeroes the state and layout fields, loads both sprite descriptors, then derives cellSize and
     * the grid origin from them and the screen size; the grid origin must come after cellSize,
     * which it depends on.
     */
    public static final void reset() {
        opponent = null;
        state = 0;
        round = 0;
        finished = false;
        final int w = GameScreen.screenWidth;
        final int h = GameScreen.screenHeight;
        BattleScreen.pendingSwitch = false;
        BattleScreen.titleX = 0;
        BattleScreen.titleY = 0;
        BattleScreen.gridX = 0;
        BattleScreen.gridY = 0;
        BattleScreen.cellSize = 0;
        BattleScreen.buttonX = 0;
        BattleScreen.padding = 0;
        BattleScreen.slideTarget = 0;
        BattleScreen.slideX = 0;
        BattleScreen.tiles = new short[9];
        SpriteDrawer2.init(BattleScreen.tiles, 315, 0, 2, 500);
        // + binds tighter than >>, so this averages entries 3 and 4: 16 and 20 give 18.
        BattleScreen.cellSize = (short)(BattleScreen.tiles[4] + BattleScreen.tiles[3] >> 1);
        BattleScreen.panel = new short[9];
        SpriteDrawer2.init(BattleScreen.panel, 317, 0, 6, 500);
        Scene.setupBox();
        BattleScreen.padding = 10;
        // (10 + 10) << 1 is 40, so buttonX ends up as the screen height minus 40.
        BattleScreen.buttonX = (short)(h - (BattleScreen.padding + 10 << 1));
        BattleScreen.slideX = 0;
        // Centres the 5×5 grid: width 240 with cell 18 gives (240 - 90) >> 1 = 75, and gridY is
        // worked out the same way from the height.
        BattleScreen.gridX = (short)(w - BattleScreen.cellSize * 5 >> 1);
        BattleScreen.gridY = (short)(h - BattleScreen.cellSize * 5 >> 1);
    }
    
    /**
     * States 0 and 1 cover the whole screen themselves, so only the other states get
     * paintBackground first; states 3 and 4 reach default, which draws the speaking fighter and
     * its panel.
     */
    public static final void paint(final Graphics g) {
        if (BattleScreen.state != 1 && BattleScreen.state != 0) {
            paintBackground(g);
        }
        switch (BattleScreen.state) {
            case 0: {
                g.setColor(0);
                g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                paintLines(g, BattleScreen.slideX, GameScreen.halfHeight);
                break;
            }
            case 1: {
                Scene.render(g);
                break;
            }
            case 2:
            case 6: {
                GameWorld.drawWipe(g, true, BattleScreen.offsetX, BattleScreen.offsetY, 0);
                break;
            }
            case 5: {
                paintGrid(g);
                break;
            }
            default: {
                // scrollPos carries 10 fraction bits, so shifting right by 10 gives the pixel x.
                final int spriteX = BattleScreen.scrollPos >> 10;
                final short spriteY = BattleScreen.spriteY;
                final short panelBorder = BattleScreen.panel[3];
                PhysicsStep fighter;
                int panelY;
                // In state 3 the panel sits above spriteY by its text height plus both borders;
                // otherwise it hangs below the player sprite.
                if (BattleScreen.state == 3) {
                    panelY = spriteY - ((panelBorder << 1) + BattleScreen.lines.length * (GameScreen.fontHeight + 3));
                    fighter = BattleScreen.opponent;
                }
                else {
                    fighter = Fighter.player;
                    panelY = spriteY + ((panelBorder << 1) + PhysicsStep.getExtent(fighter));
                }
                // The panel is painted before the body so the sprite overlaps it; the boolean
                // picks where the panel's tail frame is placed.
                paintPanel(g, panelY, fighter == Fighter.player);
                SpriteDrawer.drawBody(fighter, g, spriteX, spriteY, 8421601, 0);
                break;
            }
        }
    }
    
    /**
     * Advances the current state by delta, with each case testing its own end condition; elapsed
     * grows after the switch, so a state entered through setState here reads elapsed equal to
     * delta on its next check.
     */
    public static final void update(final int delta, final int heldKeys, final int pressedKeys) {
        switch (BattleScreen.state) {
            case 0: {
                if ((pressedKeys & 0x10) != 0x0) {
                    setState(1);
                }
                else if (BattleScreen.elapsed > 2000 && BattleScreen.slideX == BattleScreen.slideTarget) {
                    setSlideTarget();
                }
                // The text moves a quarter pixel per delta unit. Example: from -5 toward 0 with
                // step 10, slideX becomes 5, the remaining distance -5 has the opposite sign to
                // the step, and the test below snaps slideX to 0.
                int step = delta >> 2;
                if (BattleScreen.slideTarget < BattleScreen.slideX) {
                    step = -step;
                }
                BattleScreen.slideX += step;
                // stop at the target once the step has passed it
                if ((step & Integer.MIN_VALUE) != (BattleScreen.slideTarget - BattleScreen.slideX & Integer.MIN_VALUE)) {
                    BattleScreen.slideX = BattleScreen.slideTarget;
                }
                // Goes to the scene once more than 3000 has passed and the outgoing slide has also
                // come to rest.
                if (BattleScreen.elapsed > 3000 && BattleScreen.slideX == BattleScreen.slideTarget) {
                    setState(1);
                    break;
                }
                break;
            }
            case 1: {
                Scene.update(delta, heldKeys, pressedKeys);
                if (Scene.finished) {
                    setState(5);
                    break;
                }
                break;
            }
            case 2: {
                // Both offsets shrink by two thirds of delta, so delta 30 subtracts 20; each snaps
                // to 0 on overshoot with the same sign test as the text slide, and state 3 begins
                // only when both reach 0.
                final int step = -(delta << 1) / 3;
                BattleScreen.offsetX += step;
                if ((step & Integer.MIN_VALUE) != (0 - BattleScreen.offsetX & Integer.MIN_VALUE)) {
                    BattleScreen.offsetX = 0;
                }
                BattleScreen.offsetY += step;
                if ((step & Integer.MIN_VALUE) != (0 - BattleScreen.offsetY & Integer.MIN_VALUE)) {
                    BattleScreen.offsetY = 0;
                }
                if (BattleScreen.offsetX == 0 && BattleScreen.offsetY == 0) {
                    setState(3);
                    break;
                }
                break;
            }
            case 3:
            case 4: {
                updateSlide(delta, heldKeys, pressedKeys);
                break;
            }
            case 5: {
                finishOnInput(delta, heldKeys, pressedKeys);
                break;
            }
            case 6: {
                // Mirror of state 2: the offsets grow by two thirds of delta and snap at 716, and
                // then the grid state 5 begins.
                final int step = (delta << 1) / 3;
                BattleScreen.offsetX += step;
                if ((step & Integer.MIN_VALUE) != (716 - BattleScreen.offsetX & Integer.MIN_VALUE)) {
                    BattleScreen.offsetX = 716;
                }
                BattleScreen.offsetY += step;
                if ((step & Integer.MIN_VALUE) != (716 - BattleScreen.offsetY & Integer.MIN_VALUE)) {
                    BattleScreen.offsetY = 716;
                }
                if (BattleScreen.offsetX == 716 && BattleScreen.offsetY == 716) {
                    setState(5);
                    break;
                }
                break;
            }
            default: {
                break;
            }
        }
        BattleScreen.elapsed += delta;
    }
    
    /**
     * Starts a stage for the given round and opponent. gridY must already be set by reset, because
     * titleY is derived from it, and for rounds above 0 the opponent must be non-null, since
     * prepareSlide reads its levelData.
     */
    public static final void startStage(final int round, final PhysicsStep opponent) {
        BattleScreen.round = round;
        BattleScreen.opponent = opponent;
        BattleScreen.finished = false;
        BattleScreen.elapsed = 0;
        BattleScreen.offsetX = 0;
        BattleScreen.offsetY = 0;
        BattleScreen.pendingSwitch = false;
        Scene.start();
        // Round 0 skips the wipe and panels. It goes to the scene, or to intro text when GameWorld
        // is in mode 0 at step 0 of a level whose table entry starts with 0.
        if (BattleScreen.round == 0) {
            BattleScreen.state = 5;
            Scene.start();
            BattleScreen.state = 1;
            if (GameWorld.mode == 0 && TableLoader.shortTable[GameWorld.levelIndex][0] == 0 && GameWorld.stepIndex == 0) {
                BattleScreen.state = 0;
                layoutText(TableLoader.names[GameWorld.levelIndex]);
                resetSlideTarget();
            }
        }
        else {
            final Graphics graphics;
            (graphics = GameScreen.background.getGraphics()).setClip(0, 0, GameScreen.background.getWidth(), GameScreen.background.getHeight());
            final int width = GameScreen.background.getWidth();
            // six colour bands from blue through white and back
            final int band = (GameScreen.screenHeight + 5) / 6;
            GameWorld.drawGradient(graphics, 0x0000FF, 0x0080FF, 0, width, 0, band);
            int y = band;
            GameWorld.drawGradient(graphics, 0x0080FF, 0x00FFFF, 0, width, y, band);
            y += band;
            GameWorld.drawGradient(graphics, 0x00FFFF, 0xFFFFFF, 0, width, y, band);
            y += band;
            GameWorld.drawGradient(graphics, 0xFFFFFF, 0x00FFFF, 0, width, y, band);
            y += band;
            GameWorld.drawGradient(graphics, 0x00FFFF, 0x0080FF, 0, width, y, band);
            GameWorld.drawGradient(graphics, 0x0080FF, 0x0000FF, 0, width, y + band, band);
            BattleScreen.state = 2;
            BattleScreen.offsetY = 614;
            BattleScreen.offsetX = 614;
            // prepareSlide runs while state is 2, so resetSlideTarget starts the opponent's text
            // at +screenWidth instead of -screenWidth.
            prepareSlide(false);
        }
        // Centres string 156 horizontally, and titleY places it midway between the top of the
        // screen and the grid: gridY 100 with line height 20 gives 40.
        BattleScreen.titleX = (short)(GameScreen.screenWidth - GameScreen.textRenderer.width(StringTable.getString(156)) >> 1);
        BattleScreen.titleY = (short)(BattleScreen.gridY - GameScreen.textRenderer.lineHeight >> 1);
    }
    
    /**
     * In the grid state the background is plain black; otherwise the background image is tiled
     * from x 0 at y 0 until the screen width is covered.
     */
    public static final void paintBackground(final Graphics graphics) {
        if (BattleScreen.state == 5) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            return;
        }
        final int width = GameScreen.background.getWidth();
        for (int i = 0; i < GameScreen.screenWidth; i += width) {
            graphics.drawImage(GameScreen.background, i, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Shared by states 3 and 4: the text moves half a pixel per delta unit and the sprite 400/1024
     * of a pixel, so delta 50 moves scrollPos by 20000, about 19.5 pixels, and both snap to their
     * targets on overshoot.
     */
    public static final void updateSlide(final int delta, final int heldKeys, final int pressedKeys) {
        int step = delta >> 1;
        if (BattleScreen.slideTarget < BattleScreen.slideX) {
            step = -step;
        }
        BattleScreen.slideX += step;
        if ((step & 0x80000000) != (BattleScreen.slideTarget - BattleScreen.slideX & 0x80000000)) {
            BattleScreen.slideX = BattleScreen.slideTarget;
        }
        int scrollStep = delta * 400;
        if (BattleScreen.scrollTarget < BattleScreen.scrollPos) {
            scrollStep = -scrollStep;
        }
        BattleScreen.scrollPos += scrollStep;
        if ((scrollStep & 0x80000000) != (BattleScreen.scrollTarget - BattleScreen.scrollPos & 0x80000000)) {
            BattleScreen.scrollPos = BattleScreen.scrollTarget;
        }
        // Nothing more happens until the text is at rest; the sprite may still be moving, and
        // paintPanel stays hidden until it stops too.
        if (BattleScreen.slideX != BattleScreen.slideTarget) {
            return;
        }
        // A settled slide with pendingSwitch set ends an outgoing slide: state 3 becomes 4 and
        // loads the player's line, and 4 becomes 6 and loads a fresh opponent line, with the text
        // re-entering from the left.
        if (BattleScreen.pendingSwitch) {
            if (BattleScreen.state == 3) {
                BattleScreen.state = 4;
            }
            else {
                BattleScreen.state = 6;
            }
            if (BattleScreen.state == 4) {
                prepareSlide(true);
            }
            else {
                prepareSlide(false);
            }
            BattleScreen.pendingSwitch = false;
        }
        // Once the incoming slide is at rest, key 0x10 or more than 6000 of waiting starts the
        // outgoing slide and arms pendingSwitch for the next time it settles.
        if ((pressedKeys & 0x10) != 0x0 || BattleScreen.elapsed > 6000) {
            BattleScreen.elapsed = 0;
            setSlideTarget();
            BattleScreen.pendingSwitch = true;
        }
    }
    
    /**
     * Sets finished on key 0x10 or after 3500 in the grid state; within this class only reset and
     * startStage clear it again.
     */
    public static final void finishOnInput(final int delta, final int heldKeys, final int pressedKeys) {
        if ((pressedKeys & 0x10) != 0x0 || BattleScreen.elapsed > 3500) {
            BattleScreen.finished = true;
        }
    }
    
    /**
     * Draws the title, then the round's pattern column by column: i walks x and j walks y, so
     * pattern is read as [row][column].
     */
    public static final void paintGrid(final Graphics graphics) {
        GameScreen.textRenderer.drawString(graphics, StringTable.getString(156), BattleScreen.titleX, BattleScreen.titleY, Graphics.TOP | Graphics.LEFT);
        int gridX = BattleScreen.gridX;
        for (int i = 0; i < 5; ++i) {
            int j = 0;
            int gridY = BattleScreen.gridY;
            while (j < 5) {
                byte cell = BattleScreen.pattern[BattleScreen.round][j][i];
                // Until 800, a cell is hidden in the first half of every 400: elapsed 150 and 450
                // draw 0, while 250 and 650 draw the pattern value.
                if (BattleScreen.elapsed < 800) {
                    // blink during the first 800 ms
                    if (BattleScreen.elapsed % 400 < 200) {
                        cell = 0;
                    }
                }
                else if (BattleScreen.elapsed < 1200) {
                    BattleScreen.tiles[6] = 0;
                }
                BattleScreen.tiles[6] = cell;
                SpriteDrawer2.draw(BattleScreen.tiles, graphics, gridX, gridY);
                ++j;
                gridY += BattleScreen.cellSize;
            }
            gridX += BattleScreen.cellSize;
        }
    }
    
    /**
     * Draws the speech box only once the sprite has stopped at an on-screen target; outgoing
     * targets lie below 0 or beyond screenWidth << 10, so the box vanishes as soon as an exit
     * begins.
     */
    public static final void paintPanel(final Graphics graphics, final int top, final boolean isPlayer) {
        final int screenWidth = GameScreen.screenWidth;
        if (scrollPos == scrollTarget && scrollTarget >= 0 && scrollTarget <= screenWidth << 10) {
            // Equals the wrap width in layoutText, so wrapped lines fit inside: width 240 gives
            // 225, and the box adds one horizontal border to that.
            final int maxWidth = screenWidth - (screenWidth >> 4);
            final int lineStep = GameScreen.fontHeight + 3;
            final int textHeight = lines.length * lineStep;
            final int boxWidth = maxWidth + panel[4];
            final int boxHeight = textHeight + panel[3];
            // The four corner frames go first, then three white fills cover the middle and the
            // strips between corners, then one-pixel edges in 0x5BFF close the sides.
            final int left = screenWidth - boxWidth >> 1;
            SpriteDrawer2.drawFrame(panel, graphics, 0, left, top);
            SpriteDrawer2.drawFrame(panel, graphics, 1, left + boxWidth - panel[4], top);
            SpriteDrawer2.drawFrame(panel, graphics, 2, left, top + boxHeight - panel[3]);
            SpriteDrawer2.drawFrame(panel, graphics, 3, left + boxWidth - panel[4], top + boxHeight - panel[3]);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(left + 1, top + panel[3], boxWidth - 2, boxHeight - (panel[3] << 1));
            graphics.fillRect(left + panel[4], top + 1, boxWidth - (panel[4] << 1), panel[3] - 1);
            graphics.fillRect(left + panel[4], top + boxHeight - panel[3] - 1, boxWidth - (panel[4] << 1), panel[3] - 1);
            graphics.setColor(0x5BFF);
            graphics.fillRect(left, top + panel[3], 1, boxHeight - (panel[3] << 1));
            graphics.fillRect(left + boxWidth - 1, top + panel[3], 1, boxHeight - (panel[3] << 1));
            graphics.fillRect(left + panel[4], top, boxWidth - (panel[4] << 1), 1);
            graphics.fillRect(left + panel[4], top + boxHeight - 1, boxWidth - (panel[4] << 1), 1);
            // The tail frame sits just above the top edge at the left for the player, whose panel
            // hangs below the sprite, and just below the bottom edge near the right for the
            // opponent.
            if (isPlayer) {
                SpriteDrawer2.drawFrame(panel, graphics, 5, left + panel[4], top - panel[3] + 1);
            }
            else {
                SpriteDrawer2.drawFrame(panel, graphics, 4, left + boxWidth - (panel[4] << 1), top + boxHeight - 1);
            }
            // x 0 makes paintLines centre each line on the middle of the screen; the text starts
            // half a border below the top of the box.
            paintLines(graphics, 0, top + (panel[3] >> 1));
            return;
        }
    }
    
    /**
     * Picks a random line for the side about to speak, wraps it, restarts the text slide and sets
     * where the sprite enters and stops; opponent must be non-null.
     */
    public static final void prepareSlide(final boolean playerSide) {
        int labelSet;
        BattleScreen.elapsed = 0;
        final LevelData data = BattleScreen.opponent.levelData;
        if (playerSide) {
            // Label sets 0 or 1 serve the player and 2 or 3 the opponent, chosen by comparing
            // standing.
            if (Fighter.player.standing <= BattleScreen.opponent.standing) {
                labelSet = 0;
            }
            else {
                labelSet = 1;
            }
        }
        else if (BattleScreen.opponent.standing <= Fighter.player.standing) {
            labelSet = 2;
        }
        else {
            labelSet = 3;
        }
        final int randomInt = Random.nextInt(data.labels[labelSet].length);
        layoutText(data.labels[labelSet][randomInt]);
        resetSlideTarget();
        // The player's sprite enters from just past the right edge and stops at extent/8 on both
        // axes: extent 64 stops it at x 8, y 8.
        if (playerSide) {
            final int extent = PhysicsStep.getExtent(Fighter.player);
            final int margin = extent >> 3;
            BattleScreen.scrollPos = GameScreen.screenWidth + 1 << 10;
            BattleScreen.scrollTarget = margin << 10;
            BattleScreen.spriteY = (short)margin;
            return;
        }
        // The opponent enters from just left of the screen and stops with 9/8 of its extent clear
        // of the right and bottom edges: extent 64 on a 240-wide screen gives offset 72, so x 168.
        final int extent2 = PhysicsStep.getExtent(BattleScreen.opponent);
        final int offset = extent2 + (extent2 >> 3);
        BattleScreen.scrollPos = -(extent2 + 1) << 10;
        BattleScreen.scrollTarget = GameScreen.screenWidth - offset << 10;
        BattleScreen.spriteY = (short)(GameScreen.screenHeight - offset);
    }
    
    /**
     * Wraps to the screen width minus one sixteenth, the same width paintPanel uses for the inside
     * of the box.
     */
    public static final void layoutText(final String s) {
        BattleScreen.lines = GameScreen.wrapText(s, GameScreen.screenWidth - (GameScreen.screenWidth >> 4), GameScreen.textRenderer);
    }
    
    /**
     * Text enters from the left, or from the right while the wipe-in state 2 is active, and always
     * comes to rest at 0.
     */
    public static final void resetSlideTarget() {
        BattleScreen.slideX = (short)(-GameScreen.screenWidth);
        if (BattleScreen.state == 2) {
            BattleScreen.slideX = (short)GameScreen.screenWidth;
        }
        BattleScreen.slideTarget = 0;
    }
    
    /**
     * Starts the outgoing slide: in state 3 the text leaves left and the opponent scrolls past the
     * right edge by its extent; in any other state the text leaves right and the player scrolls
     * past the left edge by its extent plus one.
     */
    public static final void setSlideTarget() {
        BattleScreen.slideTarget = (short)GameScreen.screenWidth;
        if (BattleScreen.state == 3) {
            BattleScreen.scrollTarget = GameScreen.screenWidth + PhysicsStep.getExtent(BattleScreen.opponent) << 10;
            BattleScreen.slideTarget = (short)(-GameScreen.screenWidth);
            return;
        }
        BattleScreen.scrollTarget = -PhysicsStep.getExtent(Fighter.player) - 1 << 10;
    }
    
    /**
     * Every transition through here restarts elapsed, which the time limits of the new state read.
     */
    public static final void setState(final int state) {
        BattleScreen.state = state;
        BattleScreen.elapsed = 0;
    }
    
    /**
     * Draws each wrapped line centred at x plus half the screen width, stepping fontHeight + 3
     * down from y + 1; it draws nothing before layoutText has run.
     */
    public static final void paintLines(final Graphics graphics, final int x, final int y) {
        if (BattleScreen.lines != null) {
            final int halfWidth = GameScreen.screenWidth >> 1;
            final int length = BattleScreen.lines.length;
            final int lineX = x + halfWidth;
            int lineY = y + 1;
            final int lineStep = GameScreen.fontHeight + 3;
            graphics.setColor(16744448);
            for (int i = 0; i < length; ++i) {
                GameScreen.textRenderer.drawString(graphics, BattleScreen.lines[i], lineX, lineY, Graphics.HCENTER | Graphics.TOP);
                lineY += lineStep;
            }
        }
    }
    
    static {
        (BattleScreen.pattern = new byte[3][][])[0] = new byte[][] { { 0, 0, 1, 0, 0 }, { 0, 1, 1, 0, 0 }, { 0, 0, 1, 0, 0 }, { 0, 0, 1, 0, 0 }, { 0, 1, 1, 1, 0 } };
        BattleScreen.pattern[1] = new byte[][] { { 0, 1, 1, 1, 0 }, { 0, 0, 0, 1, 0 }, { 0, 1, 1, 1, 0 }, { 0, 1, 0, 0, 0 }, { 0, 1, 1, 1, 0 } };
        BattleScreen.pattern[2] = new byte[][] { { 0, 1, 1, 1, 0 }, { 0, 0, 0, 1, 0 }, { 0, 1, 1, 1, 0 }, { 0, 0, 0, 1, 0 }, { 0, 1, 1, 1, 0 } };
    }
}
