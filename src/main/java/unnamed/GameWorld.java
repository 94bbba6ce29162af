/*
 * Runs the play screen as a timed state machine over static fields shared with HudPainter,
 * ViewCamera, Fighter, WorldState and GameState. loadLevel reads the actors and step tables. A
 * start method picks mode 0, 1 or 3 and hands a step to GameState.continueFrom, and enterState
 * prepares that step in phases 0 to 3, swapping actor assets only when the step index changes.
 * Each tick, update advances the clocks and, once countdown is zero, runs the handler for state
 * and then checkTransitions; setState switches state and runs the new handler once with dt 0 as
 * its entry step. paint draws the frame for the same state, and updateBattle and updateRecover
 * write results and resume points back to GameState.
 */
package unnamed;

import com.ixvovio.game.GameMIDletPunch;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GameWorld
{
    /**
     * Scratch buffer shared by every readString call. A one-byte length caps a string at 255
     * characters, so the fixed capacity of 256 is enough and the buffer never has to grow.
     */
    public static StringBuffer textBuffer = new StringBuffer(256);
    /**
     * Sum of length / 4 over the first zeroTypeCount step tables, built up in loadLevel.
     * updateBattle uses it as the period when it wraps a negative runStep back into range.
     */
    public static byte stepTotal;
    /**
     * Games started from a menu since the MIDlet started; GameScreen.run ends the demo above 2.
     */
    public static int attempts;
    /**
     * Number of step tables whose first short is 0, 1, 2 or 3, set by countLevelTypes. Several
     * loops treat the first zeroTypeCount entries of TableLoader.shortTable as the type-0 tables,
     * and startCutscene indexes cutscene tables just after them.
     */
    public static byte zeroTypeCount;
    public static byte oneTypeCount;
    public static byte twoTypeCount;
    public static byte threeTypeCount;
    /**
     * One PhysicsStep per actor record from the level stream. Entry 0 is bound to Fighter in
     * loadLevel, and each step's sprite index picks the current player from this array.
     */
    public static PhysicsStep[] actors;
    /**
     * Set on entry to state 3. State 8 uses it to heal both actors once after 500 ms and then
     * clears it.
     */
    public static boolean pendingRedraw;
    /**
     * Six-short block driven by StateBits. Element 4 is set to 8 and bit 0x1 of element 5 is
     * cleared after each template load; bit 0x2 of element 5 decides whether the layer is still
     * stepped and drawn in states 2, 3 and 12.
     */
    public static short[] heroState = new short[6];
    /**
     * Second StateBits block, laid out like heroState. Its template is switched between 89, 90, 92
     * and 197 by startPhase, updateSettle and updateRecover, so it draws whichever layer the
     * current outcome needs.
     */
    public static short[] secondaryState = new short[6];
    /**
     * Widths of the two wipe bars in 1/1024 of the screen width. They run from 0 up to 716, and
     * drawWipe turns them into pixels.
     */
    public static int wipeLeft;
    public static int wipeRight;
    /**
     * Milliseconds to wait, set through setCountdown. While it is above zero, update keeps the
     * backdrop and HUD moving but skips the state handler and transition checks.
     */
    public static int countdown;
    /**
     * Extra height of the message box in 1/1024 pixel. It grows to (fontHeight + 3) << 11 and
     * shrinks back to 0, so a new message opens from nothing.
     */
    public static int boxHeight;
    /**
     * Horizontal slide of the message text in 1/1024 pixel. It runs from minus one screen width,
     * through 0 where the text is centred, to plus one screen width.
     */
    public static int scrollOffset;
    /**
     * Milliseconds the message stays centred before it slides out. It counts down to 0 in state
     * 12.
     */
    public static int holdTime;
    /**
     * Text shown in state 12, or null for no message box. messageLines holds it wrapped to the
     * screen width, and it is rewrapped whenever a handler may have changed it.
     */
    public static String messageText;
    public static String[] messageLines;
    /**
     * State that state 12 enters when its layers and message finish. It is set to 10 or 9 by
     * startPhase and to 1 by updateSettle.
     */
    public static byte nextState;
    
    /**
     * In state 12 and drawMessage, true makes the heroState layer play first and the secondary
     * layer after it. updateSettle sets it only when timeRemaining is still at its full 180000.
     */
    public static boolean bonusLevel;
    /**
     * Milliseconds of title flashing left in state 5, counted down to 0. It starts at 7000 or 500
     * depending on Fighter.stunnedStage.
     */
    public static short flashTimer;
    /**
     * +1 or -1. It decides which way the two actors leave the title screen and which side the
     * burst streaks start from.
     */
    public static short direction;
    
    /**
     * Actor of the current step, taken from actors in enterState phase 2. releasePlayer sets it to
     * null.
     */
    public static PhysicsStep player;
    public static int spriteIndex;
    
    /**
     * Round clock in milliseconds. It is reset to 180000 and tickTimeLimit removes twice dt per
     * tick, so a full clock lasts 90000 ms of real time.
     */
    public static int timeRemaining;
    /**
     * Number of clock expiries this round, kept between 0 and 2. Input flags 0x40, 0x80 and 0x100
     * compare against it to pick phases 4, 5 and 6.
     */
    public static int stage;
    /**
     * True only on the tick where the clock expired without ending the game. gameOver is set on
     * the third expiry and by startPhase.
     */
    public static boolean lifeLost;
    public static boolean gameOver;
    /**
     * True after startPhase with code 9, 10 or 11, the codes that add score and lead to state 9.
     */
    public static boolean bonusPhase;
    /**
     * Per-step behaviour bits. 0x1, 0x2 and 0x4 turn off moving, attacking and guarding. 0x8 to
     * 0x100 steer which phase checkTransitions and the handlers start. Mode 3 loads them from the
     * step table, startNextStage sets 0x8, and startLevel clears them.
     */
    public static short inputFlags;
    public static byte phaseCode;
    /**
     * Sum of the points passed to addScore since it was last zeroed in enterState phase 0 or
     * startCutscene. updateRecover subtracts it, so a failed attempt earns nothing.
     */
    public static int phaseTimer;
    /**
     * Row of TableLoader.shortTable being played. It is -1 in mode 1, where enterState finds the
     * table through TableLoader.locate instead.
     */
    public static short levelIndex;
    /**
     * Step currently committed by enterState phase 3, or -1 before the first one. Phases 0 to 2
     * compare against it to detect a step change.
     */
    public static int stepIndex;
    public static int score;
    /**
     * Current handler number for updateState and paint. loadLevel sets -1, which matches no
     * handler.
     */
    public static byte state;
    /**
     * Milliseconds since the last setState. update adds dt before it checks countdown, so time
     * spent waiting on countdown counts too.
     */
    public static int elapsedTicks;
    /**
     * 0 after startLevel, 1 after startNextStage, 3 after startCutscene. It decides how steps are
     * looked up and how results are saved.
     */
    public static byte mode;
    
    /**
     * Forces a full repaint of the play area and every HUD region on the next paint.
     */
    public static boolean needsRepaint;
    /**
     * One-shot flag reused by states 4 and 5 for work that must happen once after their entry
     * step.
     */
    public static boolean initialized;
    
    /**
     * Step fields read in enterState phase 2 and passed to PhysicsStep.attach in handleTransition.
     * actorId also picks the sound id to preload.
     */
    public static int stageSlot;
    public static int actorId;
    public static byte[] overrideSeq;
    /**
     * Retries granted by a fresh startLevel, indexed by levelIndex, so a fresh level index must be
     * 0, 1 or 2.
     */
    public static final byte[] startingRetries = {
        2, 3, 5
    };
    /**
     * Four title streaks of 8 ints each: 0 is x and 1 is y in 1/1024 of the screen, and 2 is the
     * speed fed to MotionSolver.
     */
    public static int[] particles = new int[32];
    public static int particleCount = 0;
    /**
     * Up to 16 falling effects of 11 ints each, 176 in all. Fields 0 and 1 are x and y in 1/1024
     * of the play area, 6 holds frame bits and 10 is the tile spacing.
     */
    public static int[] effects = new int[176];
    public static int effectCount = 0;
    /**
     * Sprite strips built by loadLevel. Effect tiles alternate between them by position.
     */
    public static short[] tileRowA;
    public static short[] tileRowB;
    /**
     * hideFrame is set during paint when the play area is blanked. prevHidden keeps the last
     * paint's value, so the first visible frame after a blank one repaints everything.
     */
    public static boolean prevHidden = false;
    public static boolean hideFrame = false;
    /**
     * Banner text and the state to return to, both used by state 13 through showMessage.
     */
    public static String pendingMessage = null;
    public static byte savedState = 0;
    /**
     * Used by state 8. targetIndex is the script index in levelData.targets[3], and atDestination
     * says the player's script was on it when the state began.
     */
    public static boolean atDestination;
    public static byte targetIndex;
    /**
     * Cleared at each updateBattle call. firstLevelDone and lastLevelDone become true only when
     * level 0 or the last type-0 level is completed for the first time.
     */
    public static boolean tookHit;
    public static boolean lastLevelDone;
    public static boolean firstLevelDone;
    
    /**
     * Reads a string with a one-byte length prefix and one byte per character. A negative length
     * byte is turned back into 0 to 255, so for example -56 reads 200 characters.
     */
    public static final String readString(final DataInputStream in) throws IOException {
        int len = in.readByte();
        if (len < 0) {
            len += 256;
        }
        textBuffer.delete(0, 256);
        for (int i = 0; i < len; ++i) {
            textBuffer.append((char)in.readByte());
        }
        // toString returns a separate String, so the shared buffer can be cleared by the next call
        // without changing earlier results.
        return textBuffer.toString();
    }
    
    /**
     * Maps a single-bit mask to a string id that rises with the bit: mask 1 << n gives id 92 + n.
     * For example 64 is 1 << 6 and gives 98. Any other value leaves strId at -1 for StringTable.
     */
    public static final String getMaskLabel(final short mask) {
        int strId = -1;
        switch (mask) {
            case 256: {
                strId = 100;
                break;
            }
            case 128: {
                strId = 99;
                break;
            }
            case 64: {
                strId = 98;
                break;
            }
            case 32: {
                strId = 97;
                break;
            }
            case 16: {
                strId = 96;
                break;
            }
            case 8: {
                strId = 95;
                break;
            }
            case 4: {
                strId = 94;
                break;
            }
            case 2: {
                strId = 93;
                break;
            }
            case 1: {
                strId = 92;
                break;
            }
        }
        return StringTable.getString(strId);
    }
    
    /**
     * Indices 3 to 8 are turned into a mask and labelled through getMaskLabel; for example 6
     * becomes 256 and then id 100. Indices 9 to 11 reuse the labels of 0 to 2, and anything else
     * passes -1 to StringTable.
     */
    public static final String getIndexLabel(final int idx) {
        String label = null;
        if (idx >= 3 && idx <= 8) {
            int mask = -1;
            switch (idx) {
                case 8: {
                    mask = 32;
                    break;
                }
                case 7: {
                    mask = 8;
                    break;
                }
                case 6: {
                    mask = 256;
                    break;
                }
                case 5: {
                    mask = 128;
                    break;
                }
                case 4: {
                    mask = 64;
                    break;
                }
                case 3: {
                    mask = 16;
                    break;
                }
            }
            if (mask > -1) {
                label = getMaskLabel((short)mask);
            }
        }
        else {
            int strId = -1;
            switch (idx) {
                case 11:
                case 2: {
                    strId = 90;
                    break;
                }
                case 10:
                case 1: {
                    strId = 89;
                    break;
                }
                case 0:
                case 9: {
                    strId = 88;
                    break;
                }
            }
            label = StringTable.getString(strId);
        }
        return label;
    }
    
    /**
     * Loads a level resource: actors first, then the step tables from the same stream, so that
     * order must match the data. It then counts table types, binds actor 0 to Fighter, resets the
     * HUD, backdrop, world and battle screen, and prepares both StateBits blocks and the effect
     * tile strips.
     */
    public static final void loadLevel(final int resourceId) {
        // State -1 matches no case in updateState or paint, so no handler runs while loading.
        state = -1;
        try {
            DataInputStream in;
            readActors(in = ImageLoader.getResourceStream(5, resourceId));
            TableLoader.load(in);
            in.close();
            // A failure anywhere in the read ends the try block, and the setup below still runs.
            FrameDataLoader.retain(11);
        }
        catch (Throwable t) {}
        ViewCamera.snapTo(0, 0);
        // The stream is already closed here, so the cached resource can be flushed.
        ImageLoader.flush(5, resourceId);
        GameState.midlet.waitAndRepaint(30);
        System.gc();
        // This must come after TableLoader.load and before the stepTotal loop below, which depends
        // on zeroTypeCount.
        countLevelTypes();
        Fighter.bind(actors[0]);
        GameState.midlet.waitAndRepaint(40);
        HudPainter.reset();
        GameState.midlet.waitAndRepaint(70);
        Backdrop.init();
        GameState.midlet.waitAndRepaint(80);
        WorldState.startLevel(329);
        BattleScreen.reset();
        // Both blocks are cleared. The hero gets template 88, and each has bit 0x1 of element 5
        // cleared and element 4 set to 8, the same finishing step handleTransition uses after
        // loading templates.
        StateBits.clearState(heroState);
        StateBits.setTemplate(heroState, (short)88);
        GameWorld.heroState[5] &= ~1;
        GameWorld.heroState[4] = 8;
        StateBits.clearState(secondaryState);
        GameWorld.secondaryState[5] &= ~1;
        GameWorld.secondaryState[4] = 8;
        // Nine-short buffers that SpriteDrawer2.init fills. The two strips differ only in their
        // third argument.
        GameWorld.tileRowA = new short[9];
        GameWorld.tileRowB = new short[9];
        SpriteDrawer2.init(GameWorld.tileRowA, 340, 0, 4, 100);
        SpriteDrawer2.init(GameWorld.tileRowB, 340, 52, 4, 100);
        // stepTotal adds length / 4 for each type-0 table.
        for (int i = 0; i < zeroTypeCount; ++i) {
            GameWorld.stepTotal += TableLoader.shortTable[i].length / 4;
        }
        System.gc();
    }
    
    /**
     * Starts a mode-0 game, either fresh from level or resumed from GameState's saved level and
     * step, then hands the step to GameState.continueFrom.
     */
    public static final void startLevel(final int level) {
        GameWorld.mode = 0;
        GameWorld.inputFlags = 0;
        GameWorld.stepIndex = -1;
        byte step;
        // A negative saved level means nothing to resume, so everything starts fresh. levelIndex
        // must be 0 to 2 to index startingRetries.
        if (GameState.level < 0) {
            GameWorld.levelIndex = (short)level;
            GameWorld.score = 0;
            GameState.score = 0;
            // Example: level 1 starts with 3 retries.
            GameState.retries = GameWorld.startingRetries[GameWorld.levelIndex];
            GameState.levelResumes = 3;
            GameState.lives = 0;
            step = 0;
        }
        else {
            GameWorld.levelIndex = GameState.level;
            step = GameState.levelStep;
            // Resuming costs one resume; below zero the saved level is cleared, so the next start
            // is fresh. step holds the finished step plus one, as stored by updateBattle.
            GameWorld.score = GameState.score;
            if (--GameState.levelResumes < 0) {
                GameState.level = -1;
            }
            // The lowered resume count is written at once, so quitting mid-level still costs the
            // resume.
            GameState.save(false);
        }
        GameState.continueFrom(step);
    }
    
    /**
     * Starts a mode-1 run with input flag 0x8 set. That flag makes states 4 and 7 end in phase 7,
     * and a mode-1 run is tracked through runStep, runScore and runResumes instead of the level
     * fields.
     */
    public static final void startNextStage() {
        GameWorld.levelIndex = -1;
        GameWorld.mode = 1;
        GameWorld.inputFlags = 8;
        GameWorld.stepIndex = -1;
        short step;
        // runStep below 1 means no saved mode-1 run, so it starts fresh.
        if (GameState.runStep < 1) {
            step = 0;
            GameWorld.score = 0;
            GameState.runScore = 0;
            GameState.runResumes = 3;
        }
        else {
            step = GameState.runStep;
            GameWorld.score = GameState.runScore;
            // Same resume rule as startLevel: a run resumed more than three times loses its saved
            // step.
            if (--GameState.runResumes < 0) {
                GameState.runStep = -1;
            }
            GameState.save(false);
        }
        GameState.continueFrom(step);
    }
    
    /**
     * Cutscene tables follow the type-0 tables in TableLoader.shortTable, so cutscene 0 uses row
     * zeroTypeCount. Input flags are read per step in enterState phase 0.
     */
    public static final void startCutscene(final int cutscene) {
        GameWorld.levelIndex = (short)(cutscene + zeroTypeCount);
        GameWorld.stepIndex = -1;
        GameWorld.score = 0;
        GameWorld.mode = 3;
        GameWorld.phaseTimer = 0;
        GameState.continueFrom(0);
    }
    
    /**
     * Prepares a step in four phases. Phase 0 resets round fields, phase 2 reads the step record,
     * phases 1 and 2 swap assets, and phase 3 commits the step and enters state 3. stepIndex
     * changes only in phase 3, so the earlier phases compare against the previous step and call
     * handleTransition only on a real change.
     */
    public static final void enterState(final int stepIndex, final int phase) {
        int tableStep = stepIndex;
        int idx = GameWorld.levelIndex;
        switch (phase) {
            case 0: {
                GameMIDletPunch.stopAllSound();
                if (GameWorld.mode == 3) {
                    // 3 + stepIndex * 4 is base + 1 in the layout below, the step's input-flags
                    // field.
                    GameWorld.inputFlags = TableLoader.shortTable[GameWorld.levelIndex][3 + stepIndex * 4];
                }
                GameWorld.stage = 0;
                GameWorld.gameOver = false;
                GameWorld.bonusPhase = false;
                GameWorld.lifeLost = false;
                GameWorld.timeRemaining = 180000;
                GameWorld.needsRepaint = true;
                GameWorld.phaseTimer = 0;
                if (GameWorld.stepIndex != stepIndex) {
                    // With phase 0, handleTransition releases the previous player and its sound.
                    handleTransition(phase);
                }
                boolean bonus = false;
                if (GameWorld.mode == 0) {
                    // Only the last step of a mode-0 table counts as the bonus step. Example: a
                    // table of 18 shorts holds (18 - 2) / 4 = 4 steps, so step 3 qualifies.
                    bonus = (stepIndex == (TableLoader.shortTable[GameWorld.levelIndex].length - 2) / 4 - 1);
                }
                Backdrop.reset(bonus);
                return;
            }
            case 2: {
                short[] array = null;
                switch (GameWorld.mode) {
                    case 0:
                    case 3: {
                        array = TableLoader.shortTable[idx];
                        break;
                    }
                    case 1: {
                        idx = TableLoader.locate(stepIndex, true);
                        array = TableLoader.shortTable[idx];
                        tableStep = TableLoader.locate(stepIndex, false);
                        break;
                    }
                }
                // A step is four shorts after a two-short header: sprite index, input flags, stage
                // slot, actor id. In mode 1, locate maps the running step index to a table and a
                // position inside that table.
                final int base = 2 + tableStep * 4;
                GameWorld.spriteIndex = array[base + 0];
                GameWorld.stageSlot = array[base + 2];
                GameWorld.actorId = array[base + 3];
                // Per-step sequence passed to PhysicsStep.attach with the slot and actor id.
                GameWorld.overrideSeq = TableLoader.byteTable[idx][tableStep];
                GameWorld.player = GameWorld.actors[GameWorld.spriteIndex];
            }
            // falls through: load the new step's assets if the step changed
            case 1: {
                // Phase 1 detaches the fighter's attachment. When phase 2 falls through here,
                // handleTransition gets phase 2 and attaches the new player.
                if (GameWorld.stepIndex != stepIndex) {
                    handleTransition(phase);
                    return;
                }
                break;
            }
            case 3: {
                // The step is committed only now, so repeated phase calls for the same step skip
                // the asset swap.
                GameWorld.stepIndex = stepIndex;
                ViewCamera.reset();
                PhysicsStep.reset(GameWorld.player);
                Fighter.reset();
                // A set bit disables the ability, so inputFlags 0 leaves moving, attacking and
                // guarding all enabled.
                Fighter.setCanMove((GameWorld.inputFlags & 0x1) == 0x0);
                Fighter.setCanAttack((GameWorld.inputFlags & 0x2) == 0x0);
                Fighter.setCanGuard((GameWorld.inputFlags & 0x4) == 0x0);
                setState((byte)3);
                HudPainter.start();
                HudPainter.bindPlayers(Fighter.player, GameWorld.player);
                WorldState.clearState();
                break;
            }
        }
    }
    
    /**
     * While countdown is above zero, update skips state handlers.
     */
    public static final void setCountdown(final int ms) {
        countdown = ms;
    }
    
    /**
     * Per-tick entry point. When GameMIDletPunch.cheatsEnabled is set, at most one shortcut acts,
     * checked in this order: phase 11, clock cut to 1000 ms, player knocked out into state 5,
     * phase 0, fighter knocked out into state 4. Timers then advance, the state handler and
     * transition checks run only when countdown is zero, and the backdrop and HUD always update.
     */
    public static final void update(final int dt, final int heldKeys, final int pressedKeys) {
        if (GameMIDletPunch.cheatsEnabled) {
            if ((pressedKeys & 0x8000) != 0x0) {
                startPhase((byte)11);
            }
            else if ((pressedKeys & 0x20) != 0x0) {
                if (timeRemaining > 1000) {
                    timeRemaining = 1000;
                }
            }
            else if ((pressedKeys & 0x1000) != 0x0) {
                PhysicsStep.knockOut(GameWorld.player);
                setState((byte)5);
            }
            else if ((pressedKeys & 0x4000) != 0x0) {
                startPhase((byte)0);
            }
            else if ((pressedKeys & 0x100) != 0x0) {
                PhysicsStep.knockOut(Fighter.player);
                Fighter.setAction(11);
                setState((byte)4);
            }
        }
        elapsedTicks += dt;
        countdown -= dt;
        // countdown is clamped at zero, so handlers run on the same tick it runs out. Example:
        // countdown 20 and dt 30 give -10, then 0, and the handler runs.
        if (countdown < 0) {
            countdown = 0;
        }
        if (countdown == 0) {
            updateState(dt, heldKeys, pressedKeys);
            // Transitions are checked after the handler, so a state a handler just entered is
            // tested on the same tick. State 11 has no handler and relies on this to move on at
            // once.
            checkTransitions();
        }
        Backdrop.update(dt);
        HudPainter.update(dt);
    }
    
    /**
     * Dispatches one tick to the handler for state. Values with no case, such as -1 during
     * loading, do nothing.
     */
    public static final void updateState(final int dt, final int heldKeys, final int pressedKeys) {
        switch (state) {
            case 0: {
                updateIdle(dt, heldKeys, pressedKeys);
                return;
            }
            case 1: {
                updateRunning(dt, heldKeys, pressedKeys);
                return;
            }
            case 2: {
                updateSliding(dt, heldKeys, pressedKeys);
                return;
            }
            case 3: {
                updateAiming(dt, heldKeys, pressedKeys);
                return;
            }
            case 4: {
                updateChase(dt, heldKeys, pressedKeys);
                return;
            }
            case 5: {
                updateTitle(dt, heldKeys, pressedKeys);
                return;
            }
            case 6: {
                updateLaunch(dt, heldKeys, pressedKeys);
                return;
            }
            case 7: {
                updateDash(dt, heldKeys, pressedKeys);
                return;
            }
            case 8: {
                updateSettle(dt, heldKeys, pressedKeys);
                return;
            }
            case 9: {
                updateBattle(dt, heldKeys, pressedKeys);
                return;
            }
            case 10: {
                updateRecover(dt, heldKeys, pressedKeys);
                return;
            }
            case 11: {
                return;
            }
            case 12: {
                updateScroll(dt, heldKeys, pressedKeys);
                return;
            }
            case 13: {
                if (dt == 0) {
                    return;
                }
                // Fires once, on the tick that crosses 750 ms; dt == 0 is the entry call from
                // setState and is skipped.
                if (elapsedTicks >= 750 && elapsedTicks - dt < 750) {
                    GameState.showMessage(GameWorld.pendingMessage, false, null, false);
                    GameWorld.pendingMessage = null;
                    return;
                }
                // State 13 restores savedState directly rather than through setState, so
                // elapsedTicks keeps counting and the restored handler's entry step does not run
                // again.
                if (elapsedTicks - dt > 1250) {
                    GameWorld.state = GameWorld.savedState;
                }
                break;
            }
        }
    }
    
    // Fills two bars from opposite screen edges; sizes are in 1/1024 of the screen
    public static final void drawWipe(final Graphics graphics, final boolean vertical, final int firstSize, final int secondSize, final int background) {
        // Example: width 240 and firstSize 716 give 240 * 716 >> 10 = 167 pixels. vertical chooses
        // bars from top and bottom instead of left and right.
        final int screenWidth = GameScreen.screenWidth;
        // With both sizes at 716 the bars together cover 1432/1024 of the screen, so they overlap
        // and the screen is fully covered. A size of 0 draws nothing.
        final int screenHeight = GameScreen.screenHeight;
        int fillX = 0;
        int fillY = 0;
        int fillW = screenWidth;
        int fillH = screenHeight;
        graphics.setColor(background);
        if (vertical) {
            fillH = screenHeight * firstSize >> 10;
        }
        else {
            fillW = screenWidth * firstSize >> 10;
        }
        graphics.fillRect(0, 0, fillW, fillH);
        if (vertical) {
            fillH = screenHeight * secondSize >> 10;
            // The second bar is anchored to the far edge. Example: height 320 and secondSize 512
            // give a 160-pixel bar starting at y 160.
            fillY = screenHeight - fillH;
        }
        else {
            fillW = screenWidth * secondSize >> 10;
            fillX = screenWidth - fillW;
        }
        graphics.fillRect(fillX, fillY, fillW, fillH);
    }
    
    /**
     * Draws one frame. State 3 is left entirely to BattleScreen. Other states clip to the area
     * between the HUD bars, draw the backdrop and actors in depth order, add state overlays, paint
     * dirty HUD regions, and then draw wipes and layers over the whole screen.
     */
    public static final void paint(final Graphics graphics) {
        GameScreen.textRenderer.atlas = GameScreen.highlightFontImage;
        GameWorld.hideFrame = false;
        if (GameWorld.state == 3) {
            BattleScreen.paint(graphics);
            GameWorld.prevHidden = GameWorld.hideFrame;
            return;
        }
        short clipY = 0;
        int clipH = GameScreen.screenHeight;
        // A bar is shown when its mode is barShown, or barAuto in any state but 5. setState and
        // drawBackground use the same rule to size the play area.
        final boolean topBarShown = HudPainter.topBarMode == HudPainter.barShown || (HudPainter.topBarMode == HudPainter.barAuto && GameWorld.state != 5);
        final boolean bottomBarShown = HudPainter.bottomBarMode == HudPainter.barShown || (HudPainter.bottomBarMode == HudPainter.barAuto && GameWorld.state != 5);
        if (topBarShown) {
            clipY = HudPainter.topBarHeight;
            clipH -= HudPainter.topBarHeight;
        }
        if (bottomBarShown) {
            clipH -= HudPainter.bottomBarHeight;
        }
        graphics.setClip(0, clipY, GameScreen.screenWidth, clipH);
        switch (GameWorld.state) {
            case 4: {
                // State 4 blanks the play area for 50 ms of every 100 during its first 500 ms.
                // Example: at 120 ms, 120 % 100 = 20 is below 50, so the frame is hidden.
                if (GameWorld.elapsedTicks < 500 && GameWorld.elapsedTicks % 100 < 50) {
                    GameWorld.hideFrame = true;
                    GameWorld.needsRepaint = true;
                }
                break;
            }
            case 13: {
                GameWorld.needsRepaint = true;
                break;
            }
        }
        // While WorldState.level is 1 to 10, every frame is repainted in full.
        if (WorldState.level > 0 && WorldState.level <= 10) {
            GameWorld.needsRepaint = true;
        }
        // The first visible frame after a blanked one must redraw everything the blank fill
        // covered.
        if (GameWorld.prevHidden && !GameWorld.hideFrame) {
            GameWorld.needsRepaint = true;
        }
        if (HudPainter.particlesActive) {
            GameWorld.needsRepaint = true;
        }
        drawBackground(graphics);
        if (!GameWorld.hideFrame) {
            if (WorldState.mode == 1) {
                // In world mode 1, obstacles are drawn around the player in state 8, or in state 6
                // after 1000 ms once the camera has reached its target. renderObstacles is called
                // with true before the sprite and false after it.
                final boolean behind = GameWorld.state == 8 | (GameWorld.state == 6 && GameWorld.elapsedTicks > 1000 && ViewCamera.targetX == ViewCamera.offsetX);
                if (behind) {
                    WorldState.renderObstacles(graphics, true);
                }
                // The player scrolls at one fifth of the camera offset and the fighter at one
                // half, which matches the divisors used for their boxes in drawBackground.
                SpriteDrawer.draw(GameWorld.player, graphics, ViewCamera.scrollX / 5, ViewCamera.scrollY / 5);
                if (behind) {
                    WorldState.renderObstacles(graphics, false);
                }
            }
            else {
                SpriteDrawer.draw(GameWorld.player, graphics, ViewCamera.scrollX / 5, ViewCamera.scrollY / 5);
            }
            if (WorldState.mode == 0) {
                if (GameWorld.state == 7 || GameWorld.state == 8) {
                    WorldState.renderObstacles(graphics, true);
                }
                Fighter.paintSprite(graphics, (short)(ViewCamera.scrollX / 2), (short)(ViewCamera.scrollY / 2));
                if (GameWorld.state == 7 || GameWorld.state == 8) {
                    WorldState.renderObstacles(graphics, false);
                }
            }
            else {
                Fighter.paintSprite(graphics, (short)(ViewCamera.scrollX / 2), (short)(ViewCamera.scrollY / 2));
            }
            switch (GameWorld.state) {
                case 6:
                case 7:
                case 8: {
                    WorldState.render(graphics);
                    break;
                }
                case 12: {
                    drawMessage(graphics);
                    break;
                }
                case 13: {
                    // banner grows for 500 ms, holds, then shrinks until 1250 ms
                    final int screenWidth = GameScreen.screenWidth;
                    final int halfHeight = GameScreen.halfHeight;
                    int h = halfHeight;
                    // Example: at 250 ms the banner is half of halfHeight tall.
                    if (GameWorld.elapsedTicks < 500) {
                        h = h * GameWorld.elapsedTicks / 500;
                    }
                    else if (GameWorld.elapsedTicks > 750) {
                        h = h * (1250 - GameWorld.elapsedTicks) / 500;
                    }
                    // Below 5 pixels nothing is drawn, since the two 2-pixel borders and the fill
                    // of h - 4 need room.
                    if (h > 4) {
                        // Centres the banner on halfHeight. Example: halfHeight 160 and h 80 give
                        // bannerY 80 + 40 = 120, so the banner spans 120 to 200 around 160.
                        final int bannerY = (halfHeight >> 1) + (halfHeight - h >> 1);
                        graphics.setColor(16755200);
                        graphics.fillRect(0, bannerY, screenWidth, 2);
                        graphics.fillRect(0, bannerY + h - 2, screenWidth, 2);
                        graphics.setColor(78943);
                        graphics.fillRect(0, bannerY + 2, screenWidth, h - 4);
                    }
                    break;
                }
            }
        }
        else {
            // A blanked frame fills the clipped play area with white.
            graphics.setClip(0, clipY, GameScreen.screenWidth, clipH);
            graphics.setColor(16777215);
            graphics.fillRect(0, clipY, GameScreen.screenWidth, clipH);
        }
        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // When a bar is hidden the play area may have drawn over it, so its HUD regions are marked
        // dirty: 0x1F with the top bar and 0xE0 with the bottom bar.
        if (!topBarShown) {
            HudPainter.dirtyFlags |= 0x1F;
        }
        if (!bottomBarShown) {
            HudPainter.dirtyFlags |= 0xE0;
        }
        if (GameWorld.needsRepaint) {
            HudPainter.dirtyFlags |= 0xFFFFFFFF;
        }
        if (HudPainter.dirtyFlags != 0) {
            HudPainter.paint(graphics);
        }
        GameWorld.needsRepaint = false;
        GameWorld.needsRepaint = true;
        // Layers and wipes are drawn after the HUD with the clip reset, so they cover the whole
        // screen. In state 10, secondaryState appears only once both bars reach 716 and the screen
        // is covered.
        switch (GameWorld.state) {
            case 2:
            case 3: {
                StateBits.drawBits(GameWorld.heroState, graphics, 0, 0);
                drawWipe(graphics, false, GameWorld.wipeLeft, GameWorld.wipeRight, 0);
                break;
            }
            case 10: {
                drawWipe(graphics, false, GameWorld.wipeLeft, GameWorld.wipeRight, 0);
                if (GameWorld.wipeLeft == 716 && GameWorld.wipeRight == 716) {
                    StateBits.drawBits(GameWorld.secondaryState, graphics, 0, 0);
                }
                break;
            }
        }
        // Clearing the camera flag lets the next drawBackground take the partial path unless the
        // camera moves again.
        ViewCamera.dirty = false;
        GameWorld.prevHidden = GameWorld.hideFrame;
    }
    
    /**
     * phaseTimer gets the same points, so updateRecover can undo everything scored since it was
     * last zeroed. Negative points are allowed and are subtracted from both.
     */
    public static final void addScore(final int points) {
        GameWorld.score += points;
        GameWorld.phaseTimer += points;
    }
    
    /**
     * Shows a banner in state 13 and then returns to the state that was current here.
     */
    public static final void showMessage(final String pendingMessage) {
        GameWorld.pendingMessage = pendingMessage;
        GameWorld.savedState = GameWorld.state;
        setState((byte)13);
    }
    
    public static final PhysicsStep getPlayer() {
        return GameWorld.player;
    }
    
    /**
     * Reads a signed count byte, discards the byte after it, and then reads that many actor
     * records in order.
     */
    public static final void readActors(final DataInputStream in) throws IOException {
        final byte actorCount = in.readByte();
        GameWorld.actors = new PhysicsStep[actorCount];
        in.readByte();
        for (int i = 0; i < actorCount; ++i) {
            GameWorld.actors[i] = new PhysicsStep();
            ActorReader.readInto(GameWorld.actors[i], in);
        }
        System.gc();
    }
    
    /**
     * Counts step tables by their first short. Values other than 0 to 3 are not counted. It also
     * totals the steps of the type-0 tables into GameState.zeroTypeSteps.
     */
    public static final void countLevelTypes() {
        final int length = TableLoader.shortTable.length;
        GameWorld.threeTypeCount = 0;
        GameWorld.twoTypeCount = 0;
        GameWorld.oneTypeCount = 0;
        GameWorld.zeroTypeCount = 0;
        for (int i = 0; i < length; ++i) {
            switch (TableLoader.shortTable[i][0]) {
                case 0: {
                    ++GameWorld.zeroTypeCount;
                    break;
                }
                case 1: {
                    ++GameWorld.oneTypeCount;
                    break;
                }
                case 2: {
                    ++GameWorld.twoTypeCount;
                    break;
                }
                case 3: {
                    ++GameWorld.threeTypeCount;
                    break;
                }
            }
        }
        GameState.zeroTypeSteps = 0;
        for (int i = 0; i < GameWorld.zeroTypeCount; ++i) {
            // zeroTypeSteps becomes the total number of steps in all type-0 tables.
            GameState.zeroTypeSteps += (TableLoader.shortTable[i].length - 2) / 4;
        }
    }
    
    /**
     * One tick of normal play. Fighter turns keys into an action, which is applied to the player
     * unless it is 16. Both the player and combat advance, and the camera then shakes into mode 2
     * after a hit or otherwise pans: action 0 half a screen left, 1 half a screen right, and 2, 3
     * or 14 back to centre.
     */
    public static final void handleInput(final int dt, final int heldKeys, final int pressedKeys) {
        final int action = Fighter.handleInput(dt, heldKeys, pressedKeys);
        if (action != 16) {
            PhysicsStep.applyAction(GameWorld.player, action);
        }
        PhysicsStep.advance(GameWorld.player, dt);
        Fighter.updateCombat(GameWorld.player);
        if (Fighter.hitThisTurn) {
            ViewCamera.setMode((byte)2);
        }
        else {
            final int halfWidth = GameScreen.halfWidth;
            switch (action) {
                case 0: {
                    ViewCamera.setTarget(-halfWidth, 0);
                    break;
                }
                case 1: {
                    ViewCamera.setTarget(halfWidth, 0);
                    break;
                }
                case 2:
                case 3:
                case 14: {
                    ViewCamera.setTarget(0, 0);
                    break;
                }
            }
        }
        ViewCamera.update(dt);
    }
    
    /**
     * Runs the round clock at twice real time. Example: dt 30 removes 60 ms. On expiry, stage
     * rises; the first two expiries set lifeLost for this tick only, and the third holds stage at
     * 2 and sets gameOver.
     */
    public static final void tickTimeLimit(final int dt) {
        GameWorld.lifeLost = false;
        GameWorld.timeRemaining -= dt << 1;
        if (GameWorld.timeRemaining <= 0) {
            ++GameWorld.stage;
            GameWorld.timeRemaining = 0;
            if (GameWorld.stage < 3) {
                GameWorld.lifeLost = true;
                return;
            }
            GameWorld.stage = 2;
            GameWorld.gameOver = true;
        }
    }
    
    // Draws a vertical gradient of lineCount horizontal lines from color to endColor
    public static final void drawGradient(final Graphics graphics, int color, final int endColor, final int x, final int width, int y, final int lineCount) {
        // Each channel moves by delta / lineCount per line, and the remainder is carried in an
        // error term that starts at half of lineCount, so the steps are spread evenly. Example:
        // red 0 to 10 over 4 lines gives step 2 and remainder 2, and draws red 0, 3, 5 and 8. The
        // end colour is reached after the last line and is not drawn.
        if (lineCount < 1) {
            return;
        }
        int red = color >> 16 & 0xFF;
        int green = color >> 8 & 0xFF;
        int blue = color & 0xFF;
        int redError = 0;
        int greenError = 0;
        int blueError = 0;
        int redStep = 0;
        int greenStep = 0;
        int blueStep = 0;
        int redSign = 1;
        int greenSign = 1;
        int blueSign = 1;
        int redRemainder = 0;
        int greenRemainder = 0;
        int blueRemainder = 0;
        // A single line has no steps and draws only the start colour.
        if (lineCount > 1) {
            final int endRed = endColor >> 16 & 0xFF;
            final int endGreen = endColor >> 8 & 0xFF;
            final int endBlue = endColor & 0xFF;
            int redDelta = endRed - red;
            int greenDelta = endGreen - green;
            int blueDelta = endBlue - blue;
            redStep = redDelta / lineCount;
            greenStep = greenDelta / lineCount;
            blueStep = blueDelta / lineCount;
            if (redDelta < 0) {
                redDelta = -redDelta;
                redSign = -1;
            }
            if (greenDelta < 0) {
                greenDelta = -greenDelta;
                greenSign = -1;
            }
            if (blueDelta < 0) {
                blueDelta = -blueDelta;
                blueSign = -1;
            }
            if (redDelta > 0) {
                redRemainder = redDelta % lineCount;
                redError = lineCount >> 1;
            }
            if (greenDelta > 0) {
                greenRemainder = greenDelta % lineCount;
                greenError = lineCount >> 1;
            }
            if (blueDelta > 0) {
                blueRemainder = blueDelta % lineCount;
                blueError = lineCount >> 1;
            }
        }
        // Starting from the complement forces setColor on the first line. After that, setColor is
        // called only when the colour changes.
        int lastColor = ~color;
        for (int i = 0; i < lineCount; ++i) {
            if (lastColor != color) {
                graphics.setColor(color);
                lastColor = color;
            }
            // drawLine includes both end points, so each line covers width + 1 pixels from x.
            graphics.drawLine(x, y, x + width, y);
            ++y;
            red += redStep;
            redError += redRemainder;
            green += greenStep;
            greenError += greenRemainder;
            blue += blueStep;
            blueError += blueRemainder;
            if (redError >= lineCount) {
                redError -= lineCount;
                red += redSign;
            }
            if (greenError >= lineCount) {
                greenError -= lineCount;
                green += greenSign;
            }
            if (blueError >= lineCount) {
                blueError -= lineCount;
                blue += blueSign;
            }
            color = (red << 16 | green << 8 | blue);
        }
    }
    
    /**
     * Draws the play-area background. State 5 gets the flashing or tiled title with streaks. Other
     * states redraw the backdrop either fully or only around moved actors, then draw the falling
     * effects on top.
     */
    public static final void drawBackground(final Graphics graphics) {
        final boolean bottomBarShown = HudPainter.bottomBarMode == HudPainter.barShown || (HudPainter.bottomBarMode == HudPainter.barAuto && GameWorld.state != 5);
        final int screenWidth = GameScreen.screenWidth;
        // Play-area height from the bounds setState gave StateBits, used to scale the streaks and
        // effects.
        final int height = StateBits.bottom - StateBits.top;
        if (GameWorld.state == 5) {
            // While flashTimer runs, the title flashes white for 100 ms of every 200.
            if (GameWorld.flashTimer > 0 && GameWorld.flashTimer % 200 < 100) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, height);
            }
            else {
                final int width = GameScreen.background.getWidth();
                for (int x = 0; x < GameScreen.screenWidth; x += width) {
                    // The image is repeated across the screen width.
                    graphics.drawImage(GameScreen.background, x, 0, Graphics.TOP | Graphics.LEFT);
                }
                int offset = 0;
                graphics.setColor(16777215);
                // Streaks are half the screen wide and (width + 63) >> 6 tall, which is width / 64
                // rounded up. Example: screen 240 gives a 120 by 2 streak centred on its x.
                final int streakWidth = 512 * screenWidth >> 10;
                for (int i = 0; i < GameWorld.particleCount; ++i, offset += 8) {
                    graphics.fillRect((int)(((long)GameWorld.particles[offset + 0] * screenWidth >> 10) - (streakWidth >> 1)), (int)((long)GameWorld.particles[offset + 1] * height >> 10), streakWidth, streakWidth + 63 >> 6);
                }
            }
            return;
        }
        final PhysicsStep fighter = Fighter.player;
        boolean dirty = GameWorld.needsRepaint;
        if (ViewCamera.dirty) {
            dirty = true;
        }
        final short scrollX = ViewCamera.scrollX;
        final short scrollY = ViewCamera.scrollY;
        // A dirty frame moves both actors and repaints the whole play area. Otherwise only the
        // boxes of actors that are dirty or have bit 2 of state field 5 set get repainted.
        if (dirty) {
            PhysicsStep.updateBoxes(GameWorld.player, (short)(scrollX / 5), (short)(scrollY / 5));
            PhysicsStep.updateBoxes(Fighter.player, (short)(scrollX / 2), (short)(scrollY / 2));
            // Boxes are updated before returning, so they stay current while the frame is blanked.
            if (GameWorld.hideFrame) {
                return;
            }
            graphics.setClip(StateBits.left, StateBits.top, StateBits.right - StateBits.left, StateBits.bottom - StateBits.top);
            Backdrop.draw(graphics, scrollX, scrollY, null, 0);
        }
        else {
            final boolean playerMoved = GameWorld.player.dirty || (GameWorld.player.attributes[5] & 0x4) != 0x0;
            final boolean fighterMoved = fighter.dirty || (fighter.attributes[5] & 0x4) != 0x0;
            Bounds.initBounds(Bounds.bounds, 0);
            if (playerMoved) {
                PhysicsStep.updateBoxes(GameWorld.player, (short)(scrollX / 5), (short)(scrollY / 5));
                Bounds.expandBounds(Bounds.bounds, 0, GameWorld.player.boxes, 0);
                Bounds.expandBounds(Bounds.bounds, 0, GameWorld.player.boxes, 4);
            }
            if (fighterMoved) {
                PhysicsStep.updateBoxes(fighter, (short)(scrollX / 2), (short)(scrollY / 2));
                Bounds.expandBounds(Bounds.bounds, 0, fighter.boxes, 0);
                Bounds.expandBounds(Bounds.bounds, 0, fighter.boxes, 4);
            }
            // Bounds holds left, top, right and bottom, clamped here to the play area.
            if (Bounds.bounds[3] > StateBits.bottom) {
                Bounds.bounds[3] = (short)StateBits.bottom;
            }
            if (Bounds.bounds[1] < StateBits.top) {
                Bounds.bounds[1] = (short)StateBits.top;
            }
            if (Bounds.bounds[2] > screenWidth) {
                Bounds.bounds[2] = (short)screenWidth;
            }
            if (Bounds.bounds[0] < 0) {
                Bounds.bounds[0] = 0;
            }
            // Without a bottom bar the dirty band is widened to the full screen width.
            if (!bottomBarShown) {
                Bounds.bounds[0] = 0;
                Bounds.bounds[2] = (short)GameScreen.screenWidth;
            }
            Backdrop.computeBounds(Bounds.bounds, 0, scrollX, scrollY);
            graphics.setClip(Bounds.bounds[0], Bounds.bounds[1], Bounds.bounds[2] - Bounds.bounds[0], Bounds.bounds[3] - Bounds.bounds[1]);
            Backdrop.draw(graphics, scrollX, scrollY, Bounds.bounds, 0);
        }
        // Each effect draws a column of four tiles spaced by field 10, starting at frame bits 7
        // and 8 of field 6. Example: flags 0x180 give first frame 3, so the tiles show frames 3,
        // 0, 1 and 2. Products are taken as long so field times screen size does not overflow int.
        int j = 0;
        int offset = 0;
        while (j < GameWorld.effectCount) {
            final long effectX = GameWorld.effects[offset + 0];
            final long effectY = GameWorld.effects[offset + 1];
            final long spacing = GameWorld.effects[offset + 10];
            final int flags = GameWorld.effects[offset + 6];
            final long screenX = effectX * screenWidth >> 10;
            long screenY = effectY * height >> 10;
            final long screenSpacing = spacing * height >> 10;
            final int firstFrame = flags >> 7 & 0x3;
            for (int k = 0; k < 4; ++k, screenY += screenSpacing) {
                int frame = firstFrame + k;
                if (frame >= 4) {
                    // Same as frame % 4. The four tiles cycle through the frames, and rows alternate
                    // by the parity of j + k.
                    frame -= frame / 4 * 4;
                }
                final short[] tileRow = ((j + k & 0x1) == 0x0) ? GameWorld.tileRowB : GameWorld.tileRowA;
                SpriteDrawer2.drawFrame(tileRow, graphics, frame, (int)screenX, (int)screenY);
            }
            ++j;
            offset += 11;
        }
    }
    
    /**
     * Draws the state-12 overlay. In bonus mode the hero layer shows after 500 ms until bit 0x2 of
     * its element 5 is set, then the secondary layer shows when there is no message. Otherwise the
     * secondary layer shows while unfinished and no message is set. A message box is drawn over
     * the layers when text is present.
     */
    public static final void drawMessage(final Graphics graphics) {
        boolean drawSecondary = false;
        final int halfHeight = GameScreen.halfHeight;
        StateBits.totalDelay(GameWorld.secondaryState);
        if (GameWorld.bonusLevel) {
            StateBits.totalDelay(GameWorld.heroState);
            if (GameWorld.elapsedTicks > 500) {
                if ((GameWorld.heroState[5] & 0x2) == 0x0) {
                    StateBits.drawBits(GameWorld.heroState, graphics, 0, 0);
                }
                else if ((GameWorld.secondaryState[5] & 0x2) == 0x0 && GameWorld.messageText == null) {
                    drawSecondary = true;
                }
            }
        }
        else if (GameWorld.messageText == null && (GameWorld.secondaryState[5] & 0x2) == 0x0) {
            drawSecondary = true;
        }
        if (drawSecondary) {
            StateBits.drawBits(GameWorld.secondaryState, graphics, 0, 0);
        }
        if (GameWorld.messageText != null) {
            int lineY = 0;
            final int lineHeight = GameScreen.fontHeight + 3;
            final int length = GameWorld.messageLines.length;
            graphics.setColor(0);
            // boxHeight is the extra box height in 1/1024 pixel. Shifting by 11 instead of 10
            // moves the top up by half of that height.
            graphics.fillRect(0, halfHeight - (GameWorld.boxHeight >> 11), GameScreen.screenWidth, (GameWorld.boxHeight >> 10) + (GameScreen.fontHeight * length - 1));
            // Lines are laid out lineHeight apart, starting half a line above the screen centre.
            for (int l = 0; l < length; ++l) {
                // scrollOffset is the horizontal slide in 1/1024 pixel.
                GameScreen.textRenderer.drawString(graphics, GameWorld.messageLines[l], GameScreen.halfWidth + (GameWorld.scrollOffset >> 10) + 1, lineY + halfHeight - (lineHeight >> 1), Graphics.HCENTER | Graphics.TOP);
                lineY += lineHeight;
            }
        }
    }
    
    /**
     * Swaps step assets. Phase 0 releases the old player and its sound, and phase 1 detaches the
     * fighter. Phase 2 attaches the new player, preloads its sound, and loads images for the hero
     * template and for each secondary template that startPhase, updateSettle and updateRecover
     * select later. Any Throwable is printed and swallowed, so callers go on regardless.
     */
    public static final void handleTransition(final int phase) {
        try {
            switch (phase) {
                case 1: {
                    PhysicsStep.attach(Fighter.player, null);
                    break;
                }
                case 2: {
                    PhysicsStep.attach(GameWorld.player, GameWorld.stageSlot, GameWorld.actorId, GameWorld.overrideSeq);
                    // A loaded actor's sound id is 131074 plus actorId; releasing uses the same base
                    // plus player.id.
                    GameMIDletPunch.preloadSound(131074 + GameWorld.actorId);
                    // heroState still holds template 88 from loadLevel.
                    StateBits.loadImages(GameWorld.heroState);
                    // Each template is set and its images loaded before the next one is set. The working
                    // bits are then reset, and field 4 returns to 8, as in loadLevel.
                    StateBits.setTemplate(GameWorld.secondaryState, (short)89);
                    StateBits.loadImages(GameWorld.secondaryState);
                    StateBits.setTemplate(GameWorld.secondaryState, (short)90);
                    StateBits.loadImages(GameWorld.secondaryState);
                    StateBits.setTemplate(GameWorld.secondaryState, (short)92);
                    StateBits.loadImages(GameWorld.secondaryState);
                    StateBits.setTemplate(GameWorld.secondaryState, (short)197);
                    StateBits.loadImages(GameWorld.secondaryState);
                    StateBits.resetBits(GameWorld.secondaryState);
                    GameWorld.secondaryState[4] = 8;
                    PhysicsStep.reset(GameWorld.player);
                    break;
                }
                case 0: {
                    if (GameWorld.player != null) {
                        GameMIDletPunch.releaseSound(131074 + GameWorld.player.id);
                        PhysicsStep.release(GameWorld.player);
                        System.gc();
                    }
                    break;
                }
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    /**
     * Releases the current player's sound and assets. player must be non-null, since its id is
     * read without a check.
     */
    public static final void releasePlayer() {
        GameMIDletPunch.releaseSound(131074 + GameWorld.player.id);
        PhysicsStep.release(GameWorld.player);
        GameWorld.player = null;
    }
    
    /**
     * Switches state. The StateBits bounds span the full screen for state 3, which BattleScreen
     * draws, and the area between the shown bars otherwise. The clock is then zeroed and a full
     * repaint requested.
     */
    public static final void setState(final byte newState) {
        final boolean topBarShown = HudPainter.topBarMode == HudPainter.barShown || (HudPainter.topBarMode == HudPainter.barAuto && newState != 5);
        final boolean bottomBarShown = HudPainter.bottomBarMode == HudPainter.barShown || (HudPainter.bottomBarMode == HudPainter.barAuto && newState != 5);
        short top = 0;
        int screenHeight = GameScreen.screenHeight;
        switch (newState) {
            case 3: {
                break;
            }
            default: {
                if (topBarShown) {
                    top = HudPainter.topBarHeight;
                }
                if (bottomBarShown) {
                    screenHeight -= HudPainter.bottomBarHeight;
                }
                break;
            }
        }
        StateBits.setBounds(0, top, GameScreen.screenWidth, screenHeight);
        GameWorld.state = newState;
        GameWorld.elapsedTicks = 0;
        GameWorld.needsRepaint = true;
        // Every state handler treats a call with dt == 0 as its entry step and initialises there.
        // This call comes right after elapsedTicks is zeroed, so entry work runs before the first
        // real tick. An entry step may itself call setState (updateAiming can start a phase),
        // which nests a second switch.
        updateState(0, 0, 0);
    }
    
    /**
     * Ends play for the step with an outcome code. Codes 9, 10 and 11 add score (11 gives 3000,
     * the others 10000) and lead through state 12 to state 9. Every other code leads through state
     * 12 to state 10; codes 4, 5 and 6 first lower stage. The message and secondary template
     * depend on the code.
     */
    public static final void startPhase(final byte phaseCode) {
        GameWorld.gameOver = true;
        GameWorld.phaseCode = phaseCode;
        GameWorld.bonusLevel = true;
        GameWorld.messageText = null;
        ViewCamera.setMode((byte)1);
        if (phaseCode != 9 && phaseCode != 10 && phaseCode != 11) {
            GameWorld.bonusPhase = false;
            if (phaseCode == 4 || phaseCode == 5 || phaseCode == 6) {
                --GameWorld.stage;
            }
            switch (phaseCode) {
                case 0:
                case 3:
                case 7: {
                    StateBits.setTemplate(GameWorld.secondaryState, (short)90);
                    break;
                }
                case 1: {
                    StateBits.setTemplate(GameWorld.secondaryState, (short)92);
                    break;
                }
                case 2: {
                    // tempStrings[0] is cleared after formatting, so the player label is held only
                    // for the call.
                    StringTable.tempStrings[0] = GameWorld.player.label;
                    GameWorld.messageText = StringTable.getFormatted(85, StringTable.tempStrings);
                    StringTable.tempStrings[0] = null;
                    break;
                }
                default: {
                    GameWorld.messageText = StringTable.getString(91);
                    break;
                }
            }
            // messageText must already be set when setState(12) runs, because the entry step
            // checks it to move the text off-screen.
            GameWorld.nextState = 10;
            // Example: posX 2048 gives a camera target of 2048 * 5 >> 10 = 10.
            ViewCamera.setTarget(GameWorld.player.posX * 5 >> 10, 0);
            setState((byte)12);
        }
        else {
            if (phaseCode == 11) {
                addScore(3000);
            }
            else {
                addScore(10000);
            }
            GameWorld.bonusPhase = true;
            if (phaseCode == 11) {
                GameWorld.messageText = StringTable.getString(84);
            }
            else {
                int bit = 92;
                if (phaseCode == 9) {
                    bit = 90;
                }
                StateBits.setTemplate(GameWorld.secondaryState, (short)bit);
            }
            GameWorld.nextState = 9;
            ViewCamera.setMode((byte)1);
            // Example: fighter posX 2048 gives a camera target of 2048 >> 9 = 4.
            ViewCamera.setTarget(Fighter.player.posX >> 9, 0);
            setState((byte)12);
            // On the last step of a mode-0 table, the falling effects start for states 12 and 9.
            if (GameWorld.mode == 0 && GameWorld.stepIndex + 1 == (TableLoader.shortTable[GameWorld.levelIndex].length - 2) / 4) {
                initEffects();
            }
        }
        if (GameWorld.messageText != null) {
            GameWorld.messageLines = GameScreen.wrapText(GameWorld.messageText, GameScreen.screenWidth, GameScreen.textRenderer);
        }
    }
    
    /**
     * Picks an outcome after the handler has run. State 6 ends with code 9 when WorldState.level
     * is above 10, or 10 when the player has no lives left and flag 0x20 is clear, and flags 0x40,
     * 0x80 or 0x100 can turn that into 4, 5 or 6. State 7 and state 11 each test their conditions
     * in the order shown.
     */
    public static final void checkTransitions() {
        switch (GameWorld.state) {
            case 6: {
                byte code = 13;
                if (WorldState.level > 10) {
                    code = 9;
                }
                else if (GameWorld.player.livesLeft == 0 && (GameWorld.inputFlags & 0x20) == 0x0) {
                    code = 10;
                }
                if (code != 13) {
                    // Example: flag 0x80 set and stage 0 turn the code into 5.
                    if ((GameWorld.inputFlags & 0x40) != 0x0 && GameWorld.stage != 0) {
                        code = 4;
                    }
                    else if ((GameWorld.inputFlags & 0x80) != 0x0 && GameWorld.stage != 1) {
                        code = 5;
                    }
                    else if ((GameWorld.inputFlags & 0x100) != 0x0 && GameWorld.stage != 2) {
                        code = 6;
                    }
                    startPhase(code);
                    return;
                }
                break;
            }
            case 7: {
                if (WorldState.level > 10) {
                    startPhase((byte)0);
                    return;
                }
                if ((GameWorld.inputFlags & 0x10) != 0x0) {
                    startPhase((byte)3);
                    return;
                }
                if ((GameWorld.inputFlags & 0x8) != 0x0) {
                    startPhase((byte)7);
                    return;
                }
                if (GameWorld.mode == 1) {
                    startPhase((byte)0);
                    return;
                }
                break;
            }
            case 11: {
                if ((GameWorld.inputFlags & 0x100) != 0x0 && GameWorld.stage != 2) {
                    startPhase((byte)6);
                    return;
                }
                if ((GameWorld.inputFlags & 0x20) != 0x0) {
                    startPhase((byte)8);
                    return;
                }
                // State 11 ends in phase 2 when score is below the level's target score,
                // otherwise in phase 11.
                if (GameWorld.score < GameWorld.player.levelData.targetScore) {
                    startPhase((byte)2);
                    return;
                }
                startPhase((byte)11);
                break;
            }
        }
    }
    
    // Inserts the current result into a descending high-score table
    public static final void insertSorted() {
        // Walks from the end, shifting every entry smaller than the new value down one slot, so
        // the last slot falls off. The value is then written into the gap. Example: [9, 5, 2] with
        // 6 becomes [9, 6, 5]. A value not greater than the last entry leaves the table untouched,
        // and an equal value lands after the existing one. Mode 1 records the step index instead
        // of score; other modes record nothing.
        int value = GameWorld.score;
        // Mode 0 and mode 3 use the history row of levelIndex, so it must be a valid row there.
        int[] array;
        switch (GameWorld.mode) {
            case 0:
            case 3: {
                array = GameState.history[GameWorld.levelIndex];
                break;
            }
            case 1: {
                array = GameState.counters;
                value = GameWorld.stepIndex;
                break;
            }
            default: {
                return;
            }
        }
        final int length = array.length;
        int slot = length;
        while (slot > -1) {
            int entry = 0;
            // At slot 0 there is no entry above, so the value is written into the first slot.
            if (slot > 0) {
                entry = array[slot - 1];
            }
            if (slot > 0 && entry < value) {
                if (slot < length) {
                    array[slot] = entry;
                }
                --slot;
                continue;
            }
            if (slot < length) {
                array[slot] = value;
                return;
            }
            break;
        }
    }
    
    /**
     * Fills all 16 effect records, 16 × 11 = 176 ints, which is the whole effects array.
     */
    public static final void initEffects() {
        GameWorld.effectCount = 16;
        int offset = 0;
        for (int i = 0; i < GameWorld.effectCount; ++i, offset += 11) {
            initParticle(GameWorld.effects, offset);
        }
    }
    
    public static final void initParticle(final int[] array, final int offset) {
        Random.randomRange(1024, 4096);
        Random.nextInt(2048);
        // Spacing is 6 to 8 shifted left by 5. Example: 6 gives 192 and a fall span of 768.
        final int spacing = Random.randomRange(6, 8) << 5;
        array[offset + 10] = spacing;
        final int fallSpan = spacing * 4;
        int speed = Random.randomRange(-4, 3);
        // A zero speed is replaced by 1, so no effect stands still.
        if (speed == 0) {
            ++speed;
        }
        array[offset + 2] = speed << 6;
        array[offset + 0] = Random.nextInt(16) << 6;
        // y starts at least fallSpan, four spacings, above 0, so even the fourth tile at y + 3 ×
        // spacing begins above the top edge. States 9 and 12 respawn an effect once its y passes
        // 1024.
        array[offset + 1] = -(Random.nextInt(fallSpan >> 4) + fallSpan);
        array[offset + 3] = Random.randomRange(256, 512);
        array[offset + 9] = 0;
        array[offset + 5] = 0;
        array[offset + 4] = 0;
        array[offset + 6] = Random.nextInt(128);
        array[offset + 7] = 1;
        array[offset + 8] = array[offset + 0] + (Random.randomRange(1, 4) << 5);
    }
    
    /**
     * Starts four title streaks past one edge of the screen. By default they move left with
     * positive x. A negative direction flips both, so they start left and move right. The unused
     * record fields are zeroed for MotionSolver.
     */
    public static final void initBurst() {
        GameWorld.particleCount = 4;
        int offset = 0;
        for (int i = 0; i < 4; ++i, offset += 8) {
            int speed = -Random.randomRange(1024, 4096);
            int startX = Random.nextInt(2048);
            if (GameWorld.direction < 0) {
                speed = -speed;
                startX = -startX;
            }
            GameWorld.particles[offset + 2] = speed;
            GameWorld.particles[offset + 0] = startX;
            // y is a multiple of 64 within the 1024-unit play height.
            GameWorld.particles[offset + 1] = Random.nextInt(16) << 6;
            GameWorld.particles[offset + 7] = (GameWorld.particles[offset + 6] = (GameWorld.particles[offset + 5] = (GameWorld.particles[offset + 4] = (GameWorld.particles[offset + 3] = 0))));
        }
    }
    
    /**
     * Leaves the opening pause for state 1 after 2500 ms, or earlier on key bit 0x10 once 250 ms
     * have passed.
     */
    public static final void updateIdle(final int dt, final int heldKeys, final int pressedKeys) {
        if (GameWorld.elapsedTicks > 2500 || (GameWorld.elapsedTicks > 250 && (pressedKeys & 0x10) != 0x0)) {
            setState((byte)1);
        }
    }
    
    /**
     * Plays one tick and then checks outcomes by priority: fighter knocked out into state 4,
     * player knocked out into state 5, clock finished into state 11, and a clock expiry into state
     * 2.
     */
    public static final void updateRunning(final int dt, final int heldKeys, final int pressedKeys) {
        handleInput(dt, heldKeys, pressedKeys);
        tickTimeLimit(dt);
        if (Fighter.player.knockedOut) {
            setState((byte)4);
            return;
        }
        if (GameWorld.player.knockedOut) {
            setState((byte)5);
            return;
        }
        if (GameWorld.gameOver) {
            setState((byte)11);
            return;
        }
        if (GameWorld.lifeLost) {
            setState((byte)2);
        }
    }
    
    /**
     * Handles the pause after a clock expiry. The entry step resets the wipe and hero layer. A
     * sound plays once at 500 ms, and the HUD counter blinks. After 2000 ms plus the layer's
     * delay, flags 0x40 or 0x80 may start phase 4 or 5; otherwise the wipe closes and state 3
     * begins.
     */
    public static final void updateSliding(final int dt, final int heldKeys, final int pressedKeys) {
        final int totalDelay = StateBits.totalDelay(GameWorld.heroState);
        final int waitTime = 500 + totalDelay;
        if (dt == 0) {
            GameWorld.wipeLeft = 0;
            GameWorld.wipeRight = 0;
            StateBits.resetBits(GameWorld.heroState);
        }
        StateBits.stepBits(GameWorld.heroState, dt);
        if (GameWorld.elapsedTicks > 500 && GameWorld.elapsedTicks - dt <= 500) {
            GameMIDletPunch.playSfx(131086);
        }
        if (GameWorld.elapsedTicks > 2000 + waitTime) {
            // tickTimeLimit has already raised stage, so stage 1 here means the first expiry.
            if ((GameWorld.inputFlags & 0x40) != 0x0 && GameWorld.stage == 1) {
                startPhase((byte)4);
                return;
            }
            if ((GameWorld.inputFlags & 0x80) != 0x0 && GameWorld.stage == 2) {
                startPhase((byte)5);
                return;
            }
            // wipe both bars in until they reach 716/1024 of the screen
            final int step = (dt << 1) / 3;
            GameWorld.wipeLeft += step;
            // With wipeLeft 700 and dt 30 the step is 20, giving 720. 716 - 720 is negative against a
            // positive step, so wipeLeft is pinned at 716. At two thirds of dt per tick, the wipe takes
            // about 1074 ms to close.
            if ((step & 0x80000000) != (716 - GameWorld.wipeLeft & 0x80000000)) {
                GameWorld.wipeLeft = 716;
            }
            GameWorld.wipeRight += step;
            if ((step & 0x80000000) != (716 - GameWorld.wipeRight & 0x80000000)) {
                GameWorld.wipeRight = 716;
            }
            HudPainter.setCounterVisible(false);
            if (GameWorld.wipeLeft == 716 && GameWorld.wipeRight == 716) {
                ViewCamera.snapTo(0, 0);
                setState((byte)3);
            }
            return;
        }
        // Bit 0x100 of the time flips every 256 ms, so the counter blinks on and off in 256 ms
        // halves.
        HudPainter.setCounterVisible((GameWorld.elapsedTicks - waitTime & 0x100) != 0x0);
    }
    
    /**
     * State 3 entry refills lives, starts the HUD and battle screen for the current stage, and may
     * start phase 4 or 5 straight away from the flags. Later ticks run BattleScreen, and after 250
     * ms, once it reports finished, the state moves to 8 with the clock reset.
     */
    public static final void updateAiming(final int dt, final int heldKeys, final int pressedKeys) {
        if (dt == 0) {
            GameWorld.pendingRedraw = true;
            if ((GameWorld.inputFlags & 0x10) != 0x0) {
                // Flag 0x10 leaves the fighter with 1 hp for this step.
                Fighter.player.hp = 1;
            }
            GameWorld.player.livesLeft = 3;
            Fighter.player.livesLeft = 3;
            HudPainter.start();
            ViewCamera.setTarget(0, 0);
            BattleScreen.startStage(GameWorld.stage, getPlayer());
            if ((GameWorld.inputFlags & 0x40) != 0x0 && GameWorld.stage == 1) {
                startPhase((byte)4);
            }
            else if ((GameWorld.inputFlags & 0x80) != 0x0 && GameWorld.stage == 2) {
                startPhase((byte)5);
            }
            PhysicsStep.activate(GameWorld.player);
            Fighter.applyKey(0);
            Fighter.stunTime = 0;
            GameWorld.needsRepaint = true;
            return;
        }
        BattleScreen.update(dt, heldKeys, pressedKeys);
        if (GameWorld.elapsedTicks > 250 && BattleScreen.finished) {
            PhysicsStep.setPosY(Fighter.player, GameScreen.screenHeight << 10);
            GameWorld.timeRemaining = 180000;
            PhysicsStep.setAnim(GameWorld.player, 3);
            setState((byte)8);
            GameMIDletPunch.playSfx(131074 + GameWorld.player.id);
        }
    }
    
    /**
     * Plays out the fighter's knockout. It waits 1000 ms, then once picks key 15 or 16 from bit
     * 0x1 of the player's current action frame entry. After 1000 ms plus the fighter's delay it
     * places the fighter. After 2000 ms plus that delay it starts phase 7 or 1, or begins round 0
     * in state 7.
     */
    public static final void updateChase(final int dt, final int heldKeys, final int pressedKeys) {
        if (GameWorld.elapsedTicks == 0 && dt == 0) {
            GameWorld.initialized = false;
            ViewCamera.setTarget(0, 0);
            Fighter.stunTime = 0;
            Fighter.bufferedKey = 0;
            HudPainter.markDirty();
            return;
        }
        Backdrop.advance(1000);
        if (GameWorld.elapsedTicks < 1000) {
            return;
        }
        if (!GameWorld.initialized) {
            final PhysicsStep physicsStep = GameWorld.player;
            final LevelData levelData = physicsStep.levelData;
            final byte[] script = levelData.scripts[levelData.scriptIndex];
            final short[] shape = physicsStep.actionFrames[ByteRecords.readField(script, script[2])];
            final int entryOffset = EntryTable.entryOffset(shape, physicsStep.attributes[1]);
            int key = 15;
            if ((shape[entryOffset + 0] & 0x1) != 0x0 || (shape[entryOffset + 2] & 0x1) != 0x0) {
                key = 16;
            }
            Fighter.applyKey(key);
            Fighter.player.attributes[5] &= ~1;
            PhysicsStep.setAnim(physicsStep, 2);
            GameWorld.initialized = true;
        }
        ViewCamera.update(dt);
        PhysicsStep.advance(GameWorld.player, dt);
        PhysicsStep.advance(Fighter.player, dt);
        final int totalDelay = StateBits.totalDelay(Fighter.player.attributes);
        if (GameWorld.elapsedTicks > 1000 + totalDelay) {
            // screenHeight << 9 is half the screenHeight << 10 that states 3 and 12 move the
            // fighter to.
            PhysicsStep.setPosY(Fighter.player, GameScreen.screenHeight << 9);
            if (GameWorld.elapsedTicks > 2000 + totalDelay) {
                if ((GameWorld.inputFlags & 0x8) != 0x0) {
                    startPhase((byte)7);
                    return;
                }
                if (Fighter.player.livesLeft == 0) {
                    startPhase((byte)1);
                    return;
                }
                WorldState.initRound((byte)0);
                Fighter.applyKey(14);
                Fighter.player.attributes[5] |= 0x1;
                setState((byte)7);
                PhysicsStep.setAnim(GameWorld.player, 2);
            }
        }
    }
    
    /**
     * Runs state 7. Both actors and the world advance, with the camera at double speed. The
     * fighter moves 20 units per ms toward a height set by the items left, snapping when it
     * overshoots. When no items remain it is revived, its hp set from the world's speed factor,
     * and the state moves to 8.
     */
    public static final void updateDash(final int dt, final int heldKeys, final int pressedKeys) {
        final PhysicsStep fighter = Fighter.player;
        boolean done = false;
        PhysicsStep.advance(GameWorld.player, dt);
        PhysicsStep.advance(Fighter.player, dt);
        ViewCamera.update(dt << 1);
        WorldState.update(dt, pressedKeys);
        if (WorldState.itemsAvailable <= 0) {
            done = true;
        }
        // The target position scales with the items left, capped at a sixth of top + bottom in 1/1024
        // units; initialItems must not be zero. Example: cap 100000 with 5 of 10 items left gives
        // 50000.
        final int maxPosY = (StateBits.bottom + StateBits.top << 10) / 6;
        int targetPosY = maxPosY * WorldState.itemsAvailable / WorldState.initialItems;
        if (targetPosY > maxPosY) {
            targetPosY = maxPosY;
        }
        final int posY = fighter.posY;
        int step = dt * 20;
        if (targetPosY < posY) {
            step = -step;
        }
        int newPosY = posY + step;
        if ((step & 0x80000000) != (targetPosY - newPosY & 0x80000000)) {
            newPosY = targetPosY;
        }
        PhysicsStep.setPosY(fighter, newPosY);
        if (done) {
            PhysicsStep.revive(fighter);
            fighter.hp = (short)WorldState.computeSpeedFactor();
            setState((byte)8);
        }
    }
    
    /**
     * Runs state 5. The entry step scores 3000, sets the flash length and direction, starts the
     * streaks, and paints six gradient bands into the background image that drawBackground tiles.
     * Later ticks move the streaks, count down the flash, and after 400 ms drive the two actors
     * apart until both reach the screen-width clamp.
     */
    public static final void updateTitle(final int dt, final int heldKeys, final int pressedKeys) {
        final int maxPosX = GameScreen.screenWidth << 10;
        final PhysicsStep player = getPlayer();
        if (GameWorld.elapsedTicks == 0 && dt == 0) {
            GameWorld.initialized = false;
            addScore(3000);
            ViewCamera.setTarget(0, 0);
            if (Fighter.stunnedStage == 5) {
                GameWorld.flashTimer = 7000;
            }
            else {
                GameWorld.flashTimer = 500;
            }
            if (Fighter.stunnedStage != 1 && Fighter.stunnedStage != 3) {
                GameWorld.direction = -1;
            }
            else {
                GameWorld.direction = 1;
            }
            initBurst();
            final boolean topBarShown = HudPainter.topBarMode == HudPainter.barShown;
            final boolean bottomBarShown = HudPainter.bottomBarMode == HudPainter.barShown;
            short top = 0;
            int screenHeight = GameScreen.screenHeight;
            if (topBarShown) {
                top = HudPainter.topBarHeight;
                screenHeight -= HudPainter.topBarHeight;
            }
            if (bottomBarShown) {
                screenHeight -= HudPainter.bottomBarHeight;
            }
            final Graphics graphics = GameScreen.background.getGraphics();
            graphics.setClip(0, 0, GameScreen.background.getWidth(), GameScreen.background.getHeight());
            final int width = GameScreen.background.getWidth();
            int bandY = top;
            // Each band is a sixth of the height, rounded up. Example: height 280 gives (280 + 5)
            // / 6 = 47 lines.
            final int bandHeight = (screenHeight + 5) / 6;
            if (GameWorld.player.livesLeft == 0) {
                drawGradient(graphics, 255, 33023, 0, width, bandY, bandHeight);
                bandY += bandHeight;
                drawGradient(graphics, 33023, 65535, 0, width, bandY, bandHeight);
                bandY += bandHeight;
                drawGradient(graphics, 65535, 16777215, 0, width, bandY, bandHeight);
                bandY += bandHeight;
                drawGradient(graphics, 16777215, 65535, 0, width, bandY, bandHeight);
                bandY += bandHeight;
                drawGradient(graphics, 65535, 33023, 0, width, bandY, bandHeight);
                // The sixth band is drawn at bandY + bandHeight because bandY was not advanced
                // after the fifth.
                drawGradient(graphics, 33023, 255, 0, width, bandY + bandHeight, bandHeight);
                return;
            }
            drawGradient(graphics, 16711680, 16744448, 0, width, bandY, bandHeight);
            bandY += bandHeight;
            drawGradient(graphics, 16744448, 16776960, 0, width, bandY, bandHeight);
            bandY += bandHeight;
            drawGradient(graphics, 16776960, 16777215, 0, width, bandY, bandHeight);
            bandY += bandHeight;
            drawGradient(graphics, 16777215, 16776960, 0, width, bandY, bandHeight);
            bandY += bandHeight;
            drawGradient(graphics, 16776960, 16744448, 0, width, bandY, bandHeight);
            drawGradient(graphics, 16744448, 16711680, 0, width, bandY + bandHeight, bandHeight);
            return;
        }
        ViewCamera.update(dt);
        int offset = 0;
        for (int i = 0; i < GameWorld.particleCount; ++i, offset += 8) {
            MotionSolver.step(GameWorld.particles, offset, dt);
            final int speed = GameWorld.particles[offset + 2];
            boolean offScreen;
            if (speed > 0) {
                offScreen = GameWorld.particles[offset + 0] > 1280;
            }
            else {
                offScreen = GameWorld.particles[offset + 0] < -256;
            }
            // A streak past 1280 moving right restarts between -2304 and -1280, still moving
            // right. One past -256 moving left restarts between 1280 and 2304, still moving left.
            if (offScreen) {
                int newSpeed = -Random.randomRange(1024, 4096);
                int newX = Random.randomRange(1024, 2048) + 256;
                if (speed > 0) {
                    newSpeed = -newSpeed;
                    newX = -newX;
                }
                GameWorld.particles[offset + 2] = newSpeed;
                GameWorld.particles[offset + 0] = newX;
                GameWorld.particles[offset + 1] = Random.nextInt(16) << 6;
            }
        }
        GameWorld.flashTimer -= dt;
        if (GameWorld.flashTimer < 0) {
            GameWorld.flashTimer = 0;
        }
        if (GameWorld.elapsedTicks > 400) {
            // After 400 ms the two actors move in opposite directions, each clamped to
            // ±screenWidth << 10.
            int playerPosX = player.posX + dt * 80 * GameWorld.direction;
            if (playerPosX < -maxPosX) {
                playerPosX = -maxPosX;
            }
            if (playerPosX > maxPosX) {
                playerPosX = maxPosX;
            }
            PhysicsStep.setPosX(player, playerPosX);
            int fighterPosX = Fighter.player.posX + dt * 70 * -GameWorld.direction;
            // Example: on a 240-pixel screen the clamp is 245760, which the player reaches from 0
            // in about 3072 ms at 80 per ms.
            if (fighterPosX < -maxPosX) {
                fighterPosX = -maxPosX;
            }
            if (fighterPosX > maxPosX) {
                fighterPosX = maxPosX;
            }
            PhysicsStep.setPosX(Fighter.player, fighterPosX);
        }
        int fighterAbs = Fighter.player.posX;
        if (fighterAbs < 0) {
            fighterAbs = -fighterAbs;
        }
        int playerAbs = player.posX;
        if (playerAbs < 0) {
            playerAbs = -playerAbs;
        }
        // Both at the clamp: the first time starts camera mode 2 and the music, and the state
        // moves on once the camera leaves mode 2.
        if (fighterAbs == maxPosX && playerAbs == maxPosX) {
            if (!GameWorld.initialized) {
                GameWorld.initialized = true;
                ViewCamera.setMode((byte)2);
                GameMIDletPunch.vibrate(500);
                return;
            }
            if (ViewCamera.mode != 2) {
                Fighter.applyKey(0);
                setState((byte)6);
            }
        }
    }
    
    /**
     * Runs state 6. The entry step starts world round 1 and lifts the player by half its box
     * height. The player advances at half speed. After 1000 ms the camera is aimed at the player
     * once, and once it arrives the item count drives the player's height down toward 30720 scaled
     * by items left. With no items left the player is revived and the state moves to 8.
     */
    public static final void updateLaunch(final int dt, final int heldKeys, final int pressedKeys) {
        if (GameWorld.elapsedTicks == 0 && dt == 0) {
            WorldState.initRound((byte)1);
            ViewCamera.setMode((byte)2);
            PhysicsStep.setAnim(GameWorld.player, 0);
            final int height = GameWorld.player.boxes[7] - GameWorld.player.boxes[5];
            PhysicsStep.setPosY(GameWorld.player, height << 9);
        }
        Backdrop.advance(1000);
        ViewCamera.update(dt);
        PhysicsStep.advance(GameWorld.player, dt >> 1);
        PhysicsStep.advance(Fighter.player, dt);
        if (GameWorld.elapsedTicks > 1000) {
            boolean settled = false;
            if (ViewCamera.targetX == 0 && ViewCamera.targetY == 0) {
                ViewCamera.setTarget(GameWorld.player.posX * 5 >> 10, 0);
            }
            if (ViewCamera.targetX == ViewCamera.offsetX) {
                settled = true;
            }
            if (settled) {
                boolean done = false;
                WorldState.update(dt, pressedKeys);
                if (WorldState.itemsAvailable <= 0) {
                    done = true;
                }
                // Division happens first. Example: 10 initial items and 5 left give 30720 / 10 × 5
                // = 15360.
                int targetPosY = 30720 / WorldState.initialItems * WorldState.itemsAvailable;
                if (targetPosY > 30720) {
                    targetPosY = 30720;
                }
                final int posY = GameWorld.player.posY;
                // The position drops by 20 per ms. If the target is above the current value, the
                // overshoot test snaps straight to it.
                final int step = -dt * 20;
                int newPosY = posY + step;
                if ((step & 0x80000000) != (targetPosY - newPosY & 0x80000000)) {
                    newPosY = targetPosY;
                }
                PhysicsStep.setPosY(GameWorld.player, newPosY);
                if (done) {
                    PhysicsStep.revive(GameWorld.player);
                    GameWorld.player.hp = (short)WorldState.computeSpeedFactor();
                    setState((byte)8);
                }
            }
        }
    }
    
    /**
     * Runs state 8. After 500 ms both actors may heal once. When the player's script leaves the
     * target it held at entry, or after 1000 ms if it was not there, both actors slide back to 0:
     * the player at 120 per ms and the fighter at 200. Once all four coordinates are 0 and the
     * time limit has passed, state 12 starts with nextState 1.
     */
    public static final void updateSettle(final int dt, final int heldKeys, final int pressedKeys) {
        boolean done = false;
        final LevelData levelData = GameWorld.player.levelData;
        if (dt == 0) {
            Fighter.bufferedKey = 0;
            // The player starts at its destination when its current script index equals
            // targets[3].
            GameWorld.atDestination = (levelData.scriptIndex == (GameWorld.targetIndex = levelData.targets[3]));
            HudPainter.dirtyFlags = -1;
        }
        WorldState.update(dt, 0);
        PhysicsStep.advance(Fighter.player, dt);
        PhysicsStep.advance(GameWorld.player, dt);
        if (GameWorld.pendingRedraw && GameWorld.elapsedTicks > 500) {
            if (Fighter.player.hp != Fighter.player.maxHp && (GameWorld.inputFlags & 0x10) == 0x0) {
                PhysicsStep.heal(Fighter.player, (byte)(Random.nextInt(300) / 10));
                HudPainter.markSideDirty(true);
            }
            if (GameWorld.player.hp != GameWorld.player.maxHp) {
                PhysicsStep.heal(GameWorld.player, (byte)(Random.nextInt(300) / 10));
                HudPainter.markSideDirty(false);
            }
            GameWorld.pendingRedraw = false;
            HudPainter.dirtyFlags = 31;
        }
        // Once the level data reports ended, the actor no longer counts as at its destination, so
        // the timed return can begin.
        GameWorld.atDestination &= !levelData.ended;
        if ((GameWorld.atDestination && levelData.scriptIndex != GameWorld.targetIndex) || (!GameWorld.atDestination && GameWorld.elapsedTicks > 1000)) {
            // The end animation 5 + stage is started only when the script is not already on it.
            final byte endScript = levelData.targets[5 + GameWorld.stage];
            if (levelData.scriptIndex != endScript) {
                PhysicsStep.setAnim(GameWorld.player, 5 + GameWorld.stage);
            }
            ViewCamera.setTarget(0, 0);
            // bring both actors back to rest at 0
            final int playerStep = dt * 120;
            final int posX = GameWorld.player.posX;
            int stepX = playerStep;
            if (0 < posX) {
                stepX = -stepX;
            }
            int newPosX = posX + stepX;
            if ((stepX & 0x80000000) != (0 - newPosX & 0x80000000)) {
                newPosX = 0;
            }
            PhysicsStep.setPosX(GameWorld.player, newPosX);
            final int posY = GameWorld.player.posY;
            int stepY = playerStep;
            if (0 < posY) {
                stepY = -stepY;
            }
            int newPosY = posY + stepY;
            if ((stepY & 0x80000000) != (0 - newPosY & 0x80000000)) {
                newPosY = 0;
            }
            PhysicsStep.setPosY(GameWorld.player, newPosY);
            final int fighterStep = dt * 200;
            final int fighterPosX = Fighter.player.posX;
            int fighterStepX = fighterStep;
            if (0 < fighterPosX) {
                fighterStepX = -fighterStepX;
            }
            int newFighterPosX = fighterPosX + fighterStepX;
            if ((fighterStepX & 0x80000000) != (0 - newFighterPosX & 0x80000000)) {
                newFighterPosX = 0;
            }
            PhysicsStep.setPosX(Fighter.player, newFighterPosX);
            final int fighterPosY = Fighter.player.posY;
            int fighterStepY = fighterStep;
            if (0 < fighterPosY) {
                fighterStepY = -fighterStepY;
            }
            int newFighterPosY = fighterPosY + fighterStepY;
            if ((fighterStepY & 0x80000000) != (0 - newFighterPosY & 0x80000000)) {
                newFighterPosY = 0;
            }
            PhysicsStep.setPosY(Fighter.player, newFighterPosY);
            ViewCamera.update(dt);
            if (GameWorld.player.posX == 0 && GameWorld.player.posY == 0 && Fighter.player.posY == 0 && Fighter.player.posX == 0) {
                final int timeLimit = PhysicsStep.getTimeLimit(GameWorld.player);
                // Finishes only when all four coordinates are zero and the player's time limit has
                // passed.
                if (GameWorld.elapsedTicks >= timeLimit) {
                    done = true;
                }
            }
        }
        if (done) {
            Fighter.applyKey(0);
            GameWorld.messageText = null;
            GameWorld.nextState = 1;
            GameWorld.bonusLevel = false;
            // bonusLevel is set only when the clock is still untouched at 180000.
            if (GameWorld.timeRemaining == 180000) {
                GameWorld.bonusLevel = true;
            }
            StateBits.setTemplate(GameWorld.secondaryState, (short)89);
            setState((byte)12);
            // Positions are zeroed again after setState and both actors marked dirty, so the next
            // paint redraws them at rest.
            Fighter.player.posY = 0;
            Fighter.player.posX = 0;
            GameWorld.player.posY = 0;
            GameWorld.player.posX = 0;
            Fighter.player.dirty = true;
            GameWorld.player.dirty = true;
            PhysicsStep.setAnim(GameWorld.player, 5 + GameWorld.stage);
            WorldState.clearState();
        }
        if (GameWorld.messageText != null) {
            GameWorld.messageLines = GameScreen.wrapText(GameWorld.messageText, GameScreen.screenWidth, GameScreen.textRenderer);
        }
    }
    
    /**
     * Runs state 9. The entry step picks the fighter's key, with 18 + levelIndex on the last step
     * of a plain mode-0 table. Effects fall until 1000 ms plus the fighter's delay, and then the
     * result is saved for the mode. Mode 0 and mode 3 end on a screen, and mode 1 continues with
     * the next step.
     */
    public static final void updateBattle(final int dt, final int heldKeys, final int pressedKeys) {
        boolean save = false;
        boolean finished = false;
        GameWorld.firstLevelDone = false;
        GameWorld.lastLevelDone = false;
        GameWorld.tookHit = false;
        int screenId = -4;
        int nextStep = GameWorld.stepIndex;
        if (dt == 0) {
            int key = 17;
            if (GameWorld.inputFlags == 0 && GameWorld.mode == 0) {
                final int stepCount = (TableLoader.shortTable[GameWorld.levelIndex].length - 2) / 4;
                if (GameWorld.stepIndex == stepCount - 1) {
                    key = 18 + GameWorld.levelIndex;
                }
            }
            Fighter.applyKey(key);
            Fighter.player.attributes[5] &= ~1;
            if (GameWorld.phaseCode == 11) {
                PhysicsStep.setAnim(GameWorld.player, 4);
            }
        }
        ViewCamera.update(dt);
        PhysicsStep.advance(Fighter.player, dt);
        Backdrop.advance(1000);
        int offset = 0;
        for (int i = 0; i < GameWorld.effectCount; ++i, offset += 11) {
            MotionSolver.step(GameWorld.effects, offset, dt);
            if (GameWorld.effects[offset + 1] > 1024L) {
                initParticle(GameWorld.effects, offset);
            }
        }
        if (GameWorld.elapsedTicks < 1000 + StateBits.totalDelay(Fighter.player.attributes)) {
            return;
        }
        GameWorld.effectCount = 0;
        switch (GameWorld.mode) {
            case 0: {
                save = true;
                screenId = 60;
                // Resume progress is stored only for type-0 levels.
                if (GameWorld.levelIndex < GameWorld.zeroTypeCount) {
                    GameState.levelResumes = 3;
                    GameState.score = GameWorld.score;
                    GameState.levelStep = (byte)(GameWorld.stepIndex + 1);
                    GameState.level = (byte)GameWorld.levelIndex;
                    if (GameWorld.phaseCode == 9 || GameWorld.phaseCode == 10) {
                        ++GameState.lives;
                    }
                }
                int stepNumber = GameWorld.stepIndex;
                // stepNumber becomes the step's number counted across all tables; stepsReached keeps the
                // highest one reached plus one.
                for (int j = 0; j < GameWorld.levelIndex; ++j) {
                    stepNumber += TableLoader.shortTable[j].length / 4;
                }
                if (GameState.stepsReached <= stepNumber) {
                    GameState.stepsReached = (byte)(stepNumber + 1);
                }
                final short[] steps = TableLoader.shortTable[GameWorld.levelIndex];
                if (GameWorld.stepIndex + 1 >= (steps.length - 2) / 4) {
                    finished = true;
                    // Each level has one completion bit. The first-level and last-level flags fire
                    // only when that bit was clear.
                    final int bit = 1 << GameWorld.levelIndex;
                    if ((GameState.bits & bit) == 0x0) {
                        if (GameWorld.levelIndex == 0) {
                            GameWorld.firstLevelDone = true;
                        }
                        if (GameWorld.levelIndex == GameWorld.zeroTypeCount - 1) {
                            GameWorld.lastLevelDone = true;
                        }
                        GameState.bits |= bit;
                    }
                    // A finished level leaves no resume point.
                    GameState.level = -1;
                }
                break;
            }
            case 1: {
                GameState.runStep = (short)(GameWorld.stepIndex + 1);
                if (GameState.runStep < 0) {
                    // A negative runStep is raised by whole multiples of stepTotal. Example: -5
                    // with stepTotal 20 adds (5 / 20 + 1) × 20 = 20, giving 15.
                    GameState.runStep += (-GameState.runStep / GameWorld.stepTotal + 1) * GameWorld.stepTotal;
                }
                GameState.runResumes = 3;
                GameState.runHealth = (byte)Fighter.player.hp;
                GameState.runScore = GameWorld.score;
                save = true;
                ++nextStep;
                break;
            }
            case 3: {
                finished = true;
                save = true;
                screenId = 62;
                GameState.bits |= 1 << GameWorld.levelIndex;
                break;
            }
        }
        if (finished) {
            insertSorted();
            save = true;
        }
        if (save) {
            GameState.save(false);
        }
        if (screenId != -4) {
            if (screenId == 1) {
                GameState.setState(20);
                return;
            }
            GameState.midlet.showScreen(screenId);
            return;
        }
        GameState.continueFrom(nextStep);
    }
    
    /**
     * Runs state 10. The entry step sets the recover animation and layer. The player animates
     * until its time limit, the wipe closes from 500 ms later, and the layer plays once the wipe
     * is complete. After timeLimit + 4000 ms plus the layer delay, or on key bit 0x10, the
     * attempt's points are removed and a screen is shown for the mode.
     */
    public static final void updateRecover(final int dt, final int heldKeys, final int pressedKeys) {
        if (dt == 0) {
            PhysicsStep.setAnim(GameWorld.player, 2);
            GameWorld.wipeRight = 0;
            GameWorld.wipeLeft = 0;
            StateBits.setTemplate(GameWorld.secondaryState, (short)197);
            GameWorld.secondaryState[5] &= ~1;
        }
        final int timeLimit = PhysicsStep.getTimeLimit(GameWorld.player);
        final int endTime = timeLimit + 4000 + StateBits.totalDelay(GameWorld.secondaryState);
        if (GameWorld.elapsedTicks < timeLimit) {
            PhysicsStep.advance(GameWorld.player, dt);
        }
        else if (GameWorld.elapsedTicks > timeLimit + 500) {
            final int step = (dt << 1) / 3;
            GameWorld.wipeLeft += step;
            if ((step & 0x80000000) != (716 - GameWorld.wipeLeft & 0x80000000)) {
                GameWorld.wipeLeft = 716;
            }
            GameWorld.wipeRight += step;
            if ((step & 0x80000000) != (716 - GameWorld.wipeRight & 0x80000000)) {
                GameWorld.wipeRight = 716;
            }
            if (GameWorld.wipeLeft == 716 && GameWorld.wipeRight == 716) {
                StateBits.stepBits(GameWorld.secondaryState, dt);
            }
        }
        if (GameWorld.elapsedTicks > endTime || (pressedKeys & 0x10) != 0x0) {
            // Removes the points added during the phase, so score returns to its earlier value.
            addScore(-GameWorld.phaseTimer);
            GameWorld.tookHit = false;
            switch (GameWorld.mode) {
                case 0: {
                    // Mode 0 spends a retry; below zero the result is recorded and the resume point
                    // cleared.
                    if (--GameState.retries < 0) {
                        insertSorted();
                        GameState.level = -1;
                    }
                    GameState.levelResumes = 3;
                    GameState.save(false);
                    GameState.midlet.showScreen(60);
                    break;
                }
                case 1: {
                    // A failed run is recorded and its saved step is reset to 0.
                    insertSorted();
                    GameState.midlet.showScreen(63);
                    GameState.runStep = 0;
                    GameState.save(false);
                    break;
                }
                case 3: {
                    GameState.midlet.showScreen(62);
                    break;
                }
            }
        }
        if (GameWorld.messageText != null) {
            GameWorld.messageLines = GameScreen.wrapText(GameWorld.messageText, GameScreen.screenWidth, GameScreen.textRenderer);
        }
    }
    
    /**
     * Runs state 12. It moves the effects, lowers the fighter before a recover, and after 500 ms
     * plays the layers and the message box. It enters nextState once the layers finish, or once
     * the message box has closed after its text slid out.
     */
    public static final void updateScroll(final int dt, final int heldKeys, final int pressedKeys) {
        boolean hasNoneFlag = false;
        GameWorld.needsRepaint = true;
        if (dt == 0) {
            // holdTime holds the text for 1400 ms before it slides out. The text starts one
            // screen width to the left.
            GameWorld.holdTime = 1400;
            if (GameWorld.messageText != null) {
                GameWorld.scrollOffset = -(GameScreen.screenWidth << 10);
            }
            StateBits.resetBits(GameWorld.heroState);
            StateBits.resetBits(GameWorld.secondaryState);
            return;
        }
        ViewCamera.update(dt);
        int offset = 0;
        for (int i = 0; i < GameWorld.effectCount; ++i, offset += 11) {
            MotionSolver.step(GameWorld.effects, offset, dt);
            // Same respawn rule as state 9, so the effects keep falling through the transition.
            if (GameWorld.effects[offset + 1] > 1024L) {
                initParticle(GameWorld.effects, offset);
            }
        }
        if (GameWorld.nextState == 10) {
            // Before a recover, the fighter's vertical position moves toward screenHeight << 10 at
            // 100 per ms.
            final int posY = Fighter.player.posY;
            final int targetPosY = GameScreen.screenHeight << 10;
            int step = dt * 100;
            if (targetPosY < posY) {
                step = -step;
            }
            int newPosY = posY + step;
            if ((step & 0x80000000) != (targetPosY - newPosY & 0x80000000)) {
                newPosY = targetPosY;
            }
            PhysicsStep.setPosY(Fighter.player, newPosY);
            PhysicsStep.advance(Fighter.player, dt);
        }
        if (GameWorld.elapsedTicks > 500) {
            StateBits.totalDelay(GameWorld.heroState);
            StateBits.totalDelay(GameWorld.secondaryState);
            if (GameWorld.bonusLevel) {
                // The sound plays once, on the tick that crosses 1000 ms.
                if (GameWorld.elapsedTicks > 1000 && GameWorld.elapsedTicks - dt <= 1000) {
                    GameMIDletPunch.playSfx(131086);
                }
                if ((GameWorld.heroState[5] & 0x2) == 0x0) {
                    StateBits.stepBits(GameWorld.heroState, dt);
                }
                else if ((GameWorld.secondaryState[5] & 0x2) == 0x0) {
                    if (GameWorld.messageText == null) {
                        StateBits.stepBits(GameWorld.secondaryState, dt);
                    }
                }
                else {
                    hasNoneFlag = true;
                }
            }
            else if (GameWorld.messageText == null) {
                if ((GameWorld.secondaryState[5] & 0x2) == 0x0) {
                    StateBits.stepBits(GameWorld.secondaryState, dt);
                }
                else {
                    hasNoneFlag = true;
                }
            }
            if (GameWorld.messageText != null) {
                // message box opens, text slides in, holds, slides out, box closes
                final int lineHeight = GameScreen.fontHeight + 3;
                // Example: fontHeight 12 gives (12 + 3) << 11 = 30720, which opens in about 154 ms
                // at 200 per ms.
                final int fullHeight = lineHeight << 11;
                final int slideEnd = GameScreen.screenWidth << 10;
                boolean moveBox = false;
                boolean moveText = false;
                boolean holding = false;
                int current = 0;
                int target = 0;
                int delta = 0;
                final int boxStep = dt * 200;
                // Stages in order: box opens at 200 per ms, text slides in to 0 at 350, holds for
                // holdTime ms, slides out to a screen width at 450, box closes. Each tick
                // moves one stage through the shared snap below.
                if (GameWorld.boxHeight < fullHeight && GameWorld.scrollOffset < 0) {
                    moveBox = true;
                    current = GameWorld.boxHeight;
                    target = fullHeight;
                    delta = boxStep;
                }
                if (GameWorld.boxHeight == fullHeight && GameWorld.scrollOffset < 0) {
                    moveText = true;
                    current = GameWorld.scrollOffset;
                    target = 0;
                    delta = dt * 350;
                }
                else if (GameWorld.boxHeight == fullHeight && GameWorld.scrollOffset < slideEnd) {
                    if (GameWorld.holdTime == 0) {
                        moveText = true;
                        current = GameWorld.scrollOffset;
                        target = slideEnd;
                        delta = dt * 450;
                    }
                    else {
                        holding = true;
                        current = GameWorld.holdTime;
                        target = 0;
                        delta = -dt;
                    }
                }
                if (GameWorld.scrollOffset == slideEnd && GameWorld.boxHeight > 0) {
                    moveBox = true;
                    current = GameWorld.boxHeight;
                    target = 0;
                    delta = -boxStep;
                }
                int next = current + delta;
                // Overshoot test used by every approach step in this file. The step and the
                // remaining distance to the target normally share a sign, so differing sign bits
                // mean the step has passed the target and the value snaps onto it. Example:
                // boxHeight 29000, target 30720, step 2000 gives 31000; 30720 - 31000 is negative
                // against a positive step, so the value becomes 30720.
                if ((delta & 0x80000000) != (target - next & 0x80000000)) {
                    next = target;
                }
                if (moveBox) {
                    GameWorld.boxHeight = next;
                }
                if (moveText) {
                    GameWorld.scrollOffset = next;
                }
                if (holding) {
                    GameWorld.holdTime = next;
                }
                // Finished only when the text has fully left and the box has closed to 0, which
                // also leaves boxHeight ready for the next message.
                if (GameWorld.scrollOffset == slideEnd && GameWorld.boxHeight == 0) {
                    hasNoneFlag = true;
                }
            }
        }
        // Enters nextState, set by startPhase or updateSettle, once the layers and message are
        // done.
        if (hasNoneFlag) {
            setState(GameWorld.nextState);
        }
    }
}
