/*
 * Runs a match as a sequence of numbered phases held in static fields. The updateX methods each
 * take a frame delta plus key masks, mostly treat a zero delta as a setup call, and move on
 * through setPhase, which resets phaseTime and fits the viewport around the status bars. Outcomes
 * go through checkPhaseEnd and endMatch, which store endReason, set won and the HUD text, and
 * switch to phase 12. updateResult and updateDefeat then save resume, progress or endless data
 * according to gameMode and change screen. manageLevel and releaseLevel attach and detach player
 * and ball resources under setVariant(currentTile).
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all match state is static, so the static update methods read and write it without an
 * instance; only fields such as font, state, speed and the hint arrays belong to the canvas
 * object.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Off-screen image that updateSlide paints its gradient bands into, after setting the clip to
     * the whole image.
     */
    public static Image backBuffer;

    public int lineSpacing = 14;

    private GameMidlet engine;

    private volatile Thread gameThread = null;

    public boolean active;

    public static boolean hidden;

    public static int screenWidth;

    public static int screenHeight;

    public static int centerX;

    public Font font = null;

    public int state = 0;

    public boolean suspended;

    public static int difficulty = 2;

    public static int score = 0;

    public static int lives = 0;

    public static int keyState;

    private String[] hintLines;

    public static int repeatKey;

    public int speed = 20;

    public int anchorX;

    public static int maxLives = 3;

    public static final Font smallFont = Font.getFont(0, 0, 8);

    private String[] extraLines;

    private byte drawMode;

    public boolean needsRepaint;

    private Font currentFont;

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

    /**
     * One more than the highest overall step won, counted across stages by updateResult.
     */
    public static byte maxReached;

    public static GameMidlet midlet;

    public static int scrollY;

    public static int scrollX;

    public static int targetX;

    public static int targetY;

    public static boolean ready;

    public static final byte[][] colorTable;

    public static StringBuffer textBuffer;

    public static int currentTile;

    public static byte endlessLength;

    public static byte stageCount;

    public static boolean pendingDamage;

    /**
     * Curtain positions advanced in the transition and defeat phases and clamped so they stop at
     * 716; both at 716 ends the transition.
     */
    public static int curtainLeft;

    public static int curtainRight;

    public static String hudText;

    public static byte messageType;

    public static boolean messageWait;

    /**
     * Set to 7000 or 500 at slide setup, then reduced by delta each frame and held at zero.
     */
    public static short countdown;

    /**
     * Either +1 or -1, taken from arenaType; the rival accelerates along it and the ball against
     * it.
     */
    public static short direction;

    public static Character playerSprite;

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
     * Bit flags read by the phase logic; for example 0x10 gives the ball 1 health at round start,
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
     * Changed only through setPhase, so phaseTime, phaseChanged and the viewport are updated
     * together with it.
     */
    public static byte phase;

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

    public static int bonusX;

    public static int bonusY;

    public static byte[] attachData;

    public static boolean waitAnimation;

    public static byte startAnimation;

    public static boolean rewardPending;

    public static boolean firstProgress;

    public static boolean finalStageCleared;

    public static Character ball;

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

    public static short bottomBarHeight;

    public static String[] formatArgs;

    /**
     * More than 10 faults ends phase 6 as a win with reason 9, but ends phase 7 as a loss with
     * reason 0.
     */
    public static int faultCount;

    public static short timerValue;

    /**
     * One row per stage; a row of length n holds (n - 2) / 4 steps for the last-step test in
     * updateResult.
     */
    public static short[][] stageData;

    /**
     * Runs resource work on the player and ball by operation code: 0 detaches a loaded player, 1
     * reloads the ball with no override data, and 2 attaches the player at bonusX, bonusY with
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
                    Character.loadWithOverride(ball, (byte[]) null);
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
     * held is set. Example: held = 0x10 at phaseTime 300 switches at once.
     */
    public static final void updateWaiting(int delta, int keys, int held) {
        if (phaseTime > 2500 || phaseTime > 250 && (held & 0x10) != 0) {
            setPhase((byte) 1);
        }
    }

    /**
     * After input and timers, outcomes are checked in a fixed order: a defeated ball, then a
     * defeated player, then matchOver, then interrupted. Only the first that holds changes phase,
     * so if both characters fall in the same frame, phase 4 is chosen.
     */
    public static final void updateFighting(int delta, int keys, int held) {
        updateInput(delta, keys, held);
        updateTimers(delta);

        if (ball.defeated) {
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
    public static final void updateTransition(int delta, int keys, int held) {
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
     * 250; they then launch the ball, start timeLeft at 180000 and switch to phase 8.
     */
    public static final void updateRoundStart(int delta, int keys, int held) {
        if (delta == 0) {
            // Makes updateRecovery apply one random hit after 500 of its phase time.
            pendingDamage = true;

            if ((stageFlags & 0x10) != 0) {
                // Under flag 0x10 the ball starts with 1 health, and updateRecovery also skips
                // damaging it.
                ball.health = 1;
            }

            playerSprite.roundsLeft = 3;
            ball.roundsLeft = 3;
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

        updateFightInput(delta, keys, held);

        if (phaseTime > 250 && ready) {
            // Uses the same speed scale as the cap in updateSlide; updateStrike later sets half of
            // this value with << 9.
            Character.setVelocityY(ball, screenHeight << 10);
            timeLeft = 180000;
            Character.setAnimation(playerSprite, 3);
            setPhase((byte) 8);
        }
    }

    /**
     * Setup happens only when phaseTime and delta are both zero. After a 1000 delay the strike
     * track and animation start, the ball plays out its attack, and 1000 after that the phase ends
     * in a loss or returns to phase 7.
     */
    public static final void updateStrike(int delta, int keys, int held) {
        if (phaseTime == 0 && delta == 0) {
            phaseFlag = true;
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
            // Bit 0 of ball attribute 5 is cleared here and set again before returning to phase 7;
            // updateResult also clears it.
            ball.attributes[5] &= ~1;
            Character.setAnimation(player, 2);
            phaseFlag = true;
        }

        Character.update(playerSprite, delta);
        Character.update(ball, delta);

        // attackTime shifts both deadlines: with attackTime 600, the ball slows after 1600 and the
        // phase ends after 2600.
        int attackTime = animationLength(ball.attributes);

        if (phaseTime > 1000 + attackTime) {
            Character.setVelocityY(ball, screenHeight << 9);

            if (phaseTime > 2000 + attackTime) {
                if ((stageFlags & 8) != 0) {
                    endMatch((byte) 7);
                    return;
                }
                // A ball with no rounds left ends the match with reason 1, a loss; otherwise play
                // resumes in phase 7.
                if (ball.roundsLeft == 0) {
                    endMatch((byte) 1);
                    return;
                }

                setCamera((byte) 0);
                playTrack(14);
                ball.attributes[5] |= 1;
                setPhase((byte) 7);
                Character.setAnimation(playerSprite, 2);
            }
        }
    }

    /**
     * Counts the shared timer down through tickTimer. Once timerValue is zero or below, the ball
     * is knocked out, its health is reset to initialHealth() and play returns to phase 8.
     */
    public static final void updateBallTimer(int delta, int keys, int held) {
        Character target = ball;
        int expired = 0;

        tickTimer(delta, held);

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
     * direction and the ball against it until both hit the speed cap, then phase 6 begins.
     */
    public static final void updateSlide(int delta, int keys, int held) {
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
        // ball: delta 30 adds 2400 and 2100.
        if (phaseTime > 400) {
            int rivalSpeed = rival.velocityX + delta * 80 * direction;
            if (rivalSpeed < -limit) {
                rivalSpeed = -limit;
            }
            if (rivalSpeed > limit) {
                rivalSpeed = limit;
            }
            Character.setVelocityX(rival, rivalSpeed);

            int ballSpeed = ball.velocityX + delta * 70 * -direction;
            if (ballSpeed < -limit) {
                ballSpeed = -limit;
            }
            if (ballSpeed > limit) {
                ballSpeed = limit;
            }
            Character.setVelocityX(ball, ballSpeed);
        }

        int ballAbs = ball.velocityX;
        if (ballAbs < 0) {
            ballAbs = -ballAbs;
        }

        int rivalAbs = rival.velocityX;
        if (rivalAbs < 0) {
            rivalAbs = -rivalAbs;
        }

        // Both speeds must sit exactly at the cap. The first such frame only sets phaseFlag, so
        // the switch to phase 6 comes one frame later.
        if (ballAbs == limit && rivalAbs == limit) {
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
     * sends the ball off with the round-start vertical speed and stops its horizontal motion.
     * After 1000 the shared timer runs; at zero the player is knocked out, restored to
     * initialHealth() and play goes to phase 8.
     */
    public static final void updatePlayerTimer(int delta, int keys, int held) {
        if (phaseTime == 0 && delta == 0) {
            setCamera((byte) 1);
            Character.setAnimation(playerSprite, 0);
            // Scales the bounds difference by 512: a difference of 20 gives 10240.
            int drop = playerSprite.bounds[7] - playerSprite.bounds[5];
            Character.setVelocityY(playerSprite, drop << 9);
            Character.setVelocityY(ball, screenHeight << 10);
            Character.setVelocityX(ball, 0);
        }

        delayPhase(1000);

        if (phaseTime > 1000) {
            int expired = 0;

            tickTimer(delta, held);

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
    public static final void updateRecovery(int delta, int keys, int held) {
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
        Character.update(ball, delta);
        Character.update(playerSprite, delta);

        if (pendingDamage && phaseTime > 500) {
            if (ball.health != ball.maxHealth && (stageFlags & 0x10) == 0) {
                // Damage is random(300) / 10, so a draw below 300 deals at most 29; a side at full
                // health is not damaged.
                Character.damage(ball, (byte) (random(300) / 10));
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

            // The ball brakes faster than the player, 200 against 120 per unit of delta.
            int ballStep = delta * 200;

            int ballSpeedX = ball.velocityX;
            int ballStepX = ballStep;
            if (0 < ballSpeedX) {
                ballStepX = -ballStepX;
            }
            int newBallX = ballSpeedX + ballStepX;
            if ((ballStepX & 0x80000000) != (0 - newBallX & 0x80000000)) {
                newBallX = 0;
            }
            Character.setVelocityX(ball, newBallX);

            int ballSpeedY = ball.velocityY;
            int ballStepY = ballStep;
            if (0 < ballSpeedY) {
                ballStepY = -ballStepY;
            }
            int newBallY = ballSpeedY + ballStepY;
            if ((ballStepY & 0x80000000) != (0 - newBallY & 0x80000000)) {
                newBallY = 0;
            }
            Character.setVelocityY(ball, newBallY);

            // Finishing needs all four speeds at zero and phaseTime at least the player's
            // animation duration.
            if (playerSprite.velocityX == 0 && playerSprite.velocityY == 0 && ball.velocityY == 0 && ball.velocityX == 0) {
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
            ball.velocityY = 0;
            ball.velocityX = 0;
            playerSprite.velocityY = 0;
            playerSprite.velocityX = 0;

            ball.idle = true;
            playerSprite.idle = true;

            Character.setAnimation(playerSprite, 5 + roundIndex);
            saveProgress();
        }
    }

    /**
     * Waits 1000 plus the ball's attack time, then records the result by gameMode. Mode 0 saves
     * resume, progress and cleared-stage data and shows screen 60; mode 1 stores endless data and
     * starts the next step; mode 2 shows screen 61. The three reward flags are reset at the start
     * of every call.
     */
    public static final void updateResult(int delta, int keys, int held) {
        int saveNeeded = 0;
        finalStageCleared = false;
        firstProgress = false;
        rewardPending = false;
        // -4 means no screen change, the next step starts instead
        int screen = -4;
        int nextStep = stageStep;

        if (delta == 0) {
            playTrack(13);
            ball.attributes[5] &= ~1;

            if (endReason == 11) {
                Character.setAnimation(playerSprite, 4);
            }
        }

        Character.update(ball, delta);
        delayPhase(1000);

        int attackTime = animationLength(ball.attributes);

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
                endlessHealth = (byte) ball.health;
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
    public static final void updateDefeat(int delta, int keys, int held) {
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
}
