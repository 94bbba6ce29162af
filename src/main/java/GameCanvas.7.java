/*
 * Keeps static game state for one controlled actor, `ball`, and runs its per-frame motion, input,
 * collision rules, digit-strip drawing and the loading of actor and stage data from
 * `DataInputStream`s. `advanceFrame` moves `ball` vertically by `gameMode` and plays a banner made
 * of `barHeight`, `labelOffset` and `offsetZ` before calling `setPhase`. `processKeys` ticks the
 * actor and, while idle, passes input to `chooseAction`. Every state change goes through
 * `setState2`, so `actionState` always names the frame `ball` shows. `resolveCollision` compares
 * per-part bit flags in both actors' current frames to decide hits, blocks and stuns, and `moveX`
 * works as a power meter clamped to 0..100.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	public static Image backBuffer;
	public int dirtyFlags = 14;

	private GameMidlet engine;

	private volatile Thread gameThread = null;
	public boolean paused2;
	public static boolean hidden;
	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;
	public Font font = null;
	public int state = 0;
	public static String appTitle;
	public static String statusText;
	public static int difficulty = 2;
	public static int[] frameDurations = new int[difficulty];
	public int[] animData = new int[60];

	public static Image logoImage = null;
	private String[] hintLines;
	public static int lineHeight;
	public boolean autoPlay = true;
	public int speed = 20;
	private Image backBuffer3;
	private String[] hintLines2;
	public static int[] crcTable;
	public final static String[] levelNames;
	public static int currentMonth;
	public static long nowMillis;
	public static int cameraX;
	public static int bestTime;
	public static StringBuffer textBuffer;
	public static Character[] sprites;
	public static int barHeight;
	public static int labelOffset;
	public static int offsetZ;
	public static String hudText;
	public static byte gameMode;
	public static boolean online;
	public static Character playerSprite;
	public static int elapsedTime;
	public static boolean needsRedraw;
	public static Character ball;
	public static byte actionState;
	public static boolean attacking;
	public static boolean skillReady;
	public static boolean dodgeEnabled;
	public static boolean attackEnabled;
	public static boolean specialPending;
	public static short moveX;
	public static int idleTimer;
	public static Image[] images;
	public static byte[][][] frameData;
	public static short[][] actorTemplates;

	/**
	 * A `dt` of 0 only sets up the banner; later calls step it. Positions are scaled by 1024
	 * (shifted left by 10) against screen sizes.
	 */
	public static final void advanceFrame(int dt, int p2, int p3) {
    needsRedraw = true;
    if (dt == 0) {
      // `offsetZ` is the pause, counted down by `dt`, that holds the label still between sliding
      // in and sliding out; `labelOffset` starts one screen width off the left edge.
      offsetZ = 600;
      if (hudText != null) {
        labelOffset = -(screenWidth << 10);
      }
    } else {
      if (gameMode == 10) {
        int curY = ball.yPos;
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
        Character.setYPos(ball, nextY);
        Character.tick(ball, dt);
      }
      if (gameMode == 9) {
        int curY = ball.yPos;
        int spd = dt * 100;
        if (0 < curY) {
          spd = -spd;
        }
        int nextY = curY + spd;
        if ((spd & 0x80000000) != ((0 - nextY) & 0x80000000)) {
          nextY = 0;
        }
        Character.setYPos(ball, nextY);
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
        // label slides from negative to 0 at `350*dt`, `offsetZ` counts down to 0, the label
        // slides to `scrollBot` at `450*dt`, then the bar shrinks to 0. The conditions exclude
        // each other; when none holds, all three stay unchanged.
        if (hudText != null) {
          // Twice `(lineHeight + 1)` in scaled units. For example, `lineHeight` 15 gives 32768,
          // which is 32 pixels.
          int scrollTop = ((lineHeight + 1) << 11) + 0;
          int scrollBot = screenWidth << 10;
          boolean movX = false;
          boolean movY = false;
          boolean movZ = false;
          int varX = 0;
          int varY = 0;
          int varZ = 0;
          int spd2 = dt * 200;
          if (barHeight < scrollTop && labelOffset < (0 + 0)) {
            movX = true;
            varX = barHeight;
            varY = scrollTop;
            varZ = spd2;
          }
          if (barHeight == scrollTop && labelOffset < (0 + 0)) {
            movY = true;
            varX = labelOffset;
            varY = (0 + 0);
            varZ = (dt * 350);
          } else if (barHeight == scrollTop && labelOffset < scrollBot) {
            if (offsetZ == 0) {
              movY = true;
              varX = labelOffset;
              varY = scrollBot;
              varZ = (dt * 450);
            } else {
              movZ = true;
              varX = offsetZ;
              varY = 0;
              varZ = -dt;
            }
          }
          if (labelOffset == scrollBot && barHeight > 0) {
            movX = true;
            varX = barHeight;
            varY = 0;
            varZ = -spd2;
          }
          // Same overshoot clamp as above, aimed at `varY`, and the result goes only to the
          // variable chosen.
          int nextX = varX + varZ;
          if ((varZ & 0x80000000) != ((varY - nextX) & 0x80000000)) {
            nextX = varY;
          }
          if (movX) {
            barHeight = nextX;
          }
          if (movY) {
            labelOffset = nextX;
          }
          if (movZ) {
            offsetZ = nextX;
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
		moveX = 0;
		skillReady = false;
		attacking = false;
		ball = sprite;
		actionState = 0;
	}

	public static final void drawActor(Graphics g, short x, short y) {
		drawSprite(ball, g, x, y);
	}

	/**
	 * Returns a direction code, with `0x10` meaning none. Input that arrives during an action is
	 * buffered in `idleTimer` and replayed as the code once the actor is back in state 0 or 13.
	 */
	public static final int processKeys(int dt, int keyPressed, int p3) {
		int ball_dirOfKey = 0x10;
		if (moveX > 100) {
			moveX = 100;
		}
		// Spends the 33 points that `chooseAction` required before starting action 5.
		if (specialPending) {
			moveX -= 33;
			specialPending = false;
		}
		Character.tick(ball, dt);

		// Bit `0x02` of `flags[5]` forces state 0 unless the actor is in the held action 8.
		if ((ball.flags[5] & 0x02) != 0) {
			if (actionState != 8) {
				setState2(0);
				ball_dirOfKey = 3;
			}
		}
		if ((ball.flags[5] & 0x04) != 0) {
			short[] frame = ball.frames[actionState];
			int i = getSpriteOffset(frame, ball.flags[1]);
			// Part 9 of the current frame with bit `0x01` adds 2 power while the actor is active.
			if ((frame[i + 9] & 0x01) != 0) {

				markDirty();
				addPower(+2);
			}
		}

		if (actionState == 0 || actionState == 13) {
			int ball_dirOfAnalog = chooseAction(keyPressed,
					(idleTimer != 0) ? idleTimer : p3);

			idleTimer = 0;
			if (ball_dirOfAnalog != 0x10) {
				ball_dirOfKey = ball_dirOfAnalog;
			}
		} else if (actionState == 8) {
			// Action 8 lasts only while key bits `0x2000` or `0x2` stay held; releasing both
			// returns it to state 0.
			if ((keyPressed & (0x2000 | 0x2)) == 0) {
				requestAction(0);
				return 3;
			}
		} else if (p3 != 0) {
			// States 10 to 12 are the hit reactions set in `resolveCollision`, and input is not
			// buffered during them or during 14.
			switch (actionState) {
      case 10:
      case 11:
      case 12:
      case 14:
        break;
      default:
        idleTimer = p3;
        break;
			}
		}
		return ball_dirOfKey;
	}

	/**
	 * State 9 doesn't change the frame; it only sets a 20-tick timer on `ball`.
	 */
	public static final void requestAction(int state) {
		if (state == 9) {
			Character.setTimer(ball, 20, true);
		} else {
			setState2(state);
		}
	}
	/**
	 * `actionState` indexes `ball.frames` everywhere else, so it must change together with the
	 * actor's frame.
	 */
	public static final void setState2(int state) {
		actionState = (byte) state;
		Character.setFrame(ball, state);
	}
	public static final void addPower(int delta) {
		if (!specialPending && skillReady) {
			// The delta is cast to `byte` first, so values outside -128..127 wrap before the sum
			// is clamped. Example: 98 plus 5 gives 103, which clamps to 100.
			moveX += (byte) delta;
			if (moveX < 0) {
				moveX = 0;
			} else if (moveX > 100) {
				moveX = 100;
			}
			markDirty();
		}
	}

	public static final void reset() {
		moveX = 0;
		idleTimer = 0;
		setSkillEnabled(true);
		setDodgeEnabled(true);
		setAttackEnabled(true);
		Character.reset(ball);
		setState2(0);
	}

	/**
	 * Each frame holds ten part entries from `getSpriteOffset`. Bit `0x01` marks a part that can
	 * be struck and `0x02` a part that strikes. The first part that matches either way settles the
	 * exchange and returns.
	 */
	public static final void resolveCollision(Character other) {
		short[] myFrame = ball.frames[actionState];
		Script sc = other.script;
		byte[] hitbox = sc.pages[sc.pageIndex];
		short[] otherFrame = other.frames[getSpriteValue(hitbox, hitbox[2])];
		int myBase = getSpriteOffset(myFrame, ball.flags[1]);
		int theirBase = getSpriteOffset(otherFrame, other.flags[1]);
		int power = 0;
		attacking = false;
		for (byte part = 0; part < 10;) {
			// The other actor lands a hit. The reaction depends on its struck-side parts: part 2
			// or 3 gives 12, part 0 gives 11, anything else gives 10. Its `frame[1]` sets the
			// progress, for example 3 times 70 is 210.
			if ((other.flags[5] & 0x04) != 0 && other.timer == 0
					&& (otherFrame[theirBase + part] & 0x02) != 0
					&& (myFrame[myBase + part] & 0x01) != 0) {
				Character.takeDamage(ball, otherFrame, part, 0);
				attacking = true;
				ball.flags[5] |= 1;

				power = otherFrame[1];
				addProgress(power * (70));
				markBarDirty(true);
				int anim = 10;
				if ((otherFrame[theirBase + 3] & 0x01) != 0
						|| (otherFrame[theirBase + 2] & 0x01) != 0) {
					anim = 12;
				} else if ((otherFrame[theirBase + 0] & 0x01) != 0) {
					anim = 11;
				}
				setState2(anim);
				addPower(-5);
				idleTimer = 0;
				return;
			}
			if ((ball.flags[5] & 0x04) != 0 && ball.timer == 0
					&& (myFrame[myBase + part] & 0x02) != 0
					&& (otherFrame[theirBase + part] & 0x01) != 0) {
				boolean spike = true;
				boolean resistYM = canHitFrame(myFrame, myBase, otherFrame, theirBase);
				boolean resistGE = canGrab(myFrame, myBase, otherFrame, theirBase);
				// `trigger` can change the other actor's script page, so its frame and base are
				// read again before parts 5 to 8 are tested.
				Character.trigger(other, getActionCode());
				byte[] col = sc.pages[sc.pageIndex];
				otherFrame = other.frames[getSpriteValue(col, col[2])];
				theirBase = getSpriteOffset(otherFrame, other.flags[1]);
				// Part 7 on the other actor blocks outright. Parts 6 and 5 block only when the
				// matching part of this actor lacks bit `0x02`.
				if ((otherFrame[theirBase + 7] & 0x01) != 0) {
					spike = false;
					addPower(-3);
					Character.setTimer(ball, 30, true);
					requestAction(9);
				} else if ((otherFrame[theirBase + 6] & 0x01) != 0
						&& (myFrame[myBase + 6] & 0x02) == 0) {
					spike = false;
					addPower(-3);
					Character.setTimer(ball, 50, true);
				} else if ((otherFrame[theirBase + 5] & 0x01) != 0
						&& (myFrame[myBase + 5] & 0x02) == 0) {
					spike = false;
					addPower(-3);
					Character.setTimer(ball, 50, true);
				}
				// The second operand lets part 8 force damage even after a block.
				if (spike || (otherFrame[theirBase + 8] & 0x01) != 0) {
					int dmg = 0;
					if (resistYM) {
						addPower(34);
						setPendingTime(0x00C8);
					}
					if (resistGE) {
						other.hp = 0;
					}
					// `-1` goes with the `canGrab` case, and `1` when the hit came from action 5,
					// the special started in `chooseAction`.
					int side = resistGE ? -1
							: actionState == 5 ? 1 : 0;
					Character.takeDamage(other, myFrame, part, side);
					markBarDirty(false);
					power = myFrame[1];
					advanceTime(power * (30));
					addProgress(power * (70));
				}
				// `power` stays 0 when no damage was dealt, so this adds nothing in that case.
				if ((myFrame[myBase + 4] & 0x01) == 0) {
					addPower(power >> 1);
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
					setState2(9);
					ball.flags[5] |= 1;

					if ((otherFrame[theirBase + 4] & 0x01) == 0) {
						Character.setTimer(other, 0x001E, true);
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
	public static final int chooseAction(long last, long code) {
		Object me = null;
		if ((code & 0x81L) != 0L) {
			if (randomInt(100) < 50) {
				setState2(1);
			} else {
				setState2(2);
			}
			ball.flags[5] |= 1;
			return 0x10;
		}
		if ((code & 0x410L) != 0L) {
			if (randomInt(100) < 50) {
				requestAction(3);
			} else {
				setState2(4);
			}
			ball.flags[5] |= 1;
			return 0x10;
		}
		if (skillReady) {
			if ((code & 65536L) != 0L) {
				if (moveX > 33) {
					requestAction(5);
					ball.flags[5] |= 1;
					specialPending = true;
					return 0x10;
				}
			}
		}
		if (attackEnabled) {
			if ((code & (4L | 512L)) != 0L) {
				requestAction(6);
				ball.flags[5] |= 1;
				return 0;
			}
			if ((code & (8L | 2048L)) != 0L) {
				requestAction(7);
				ball.flags[5] |= 1;
				return 1;
			}
		}
		if (dodgeEnabled) {
			if ((code & (2L | 8192L)) != 0L) {
				requestAction(8);
				ball.flags[5] &= ~1;
				return 2;
			}
		}
		if ((code & 0x40L) != 0L) {
			requestAction(13);
			ball.flags[5] |= 1;
			return 14;
		}
		return 0x10;
	}

	/**
	 * Maps the highest set part among 0 to 4 to that part number plus 4, because the loop doesn't
	 * stop at a match. Example: parts 1 and 3 set gives 7; no part set gives `0x10`.
	 */
	public static final int getActionCode() {
		short[] frame = ball.frames[actionState];
		int base = getSpriteOffset(frame, ball.flags[1]);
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

	public static final void initFrame(short[] frame, int image_index, int frame_id,
			boolean version) {
		frame[0] = (short) image_index;
		frame[1] = (short) frame_id;
		setFrameImage(frame, getImageAt(image_index, frame_id), version);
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
	 * two cells. Example: 125 draws 2, then 10, then 0 and 5. Anchor 20 is TOP|LEFT.
	 */
	public static final void drawTimer(short[] frame, Graphics g, Image image, int x, int y,
			int time, int p5, int p6) {
		int x0 = x;
		int ne = time / 60;
		int nx = time - (ne * 60);
		int w = frame[2];
		int h = frame[3];
		drawRegion(g, image, 0, ne * h, w, h, 0, x0, y, 20);
		// The x position advances even when `frame[4]` is 0, so a gap of one cell is left.
		x0 += w;
		if (frame[4] != 0) {
			drawRegion(g, image, 0, 10 * h, w, h, 0, x0, y, 20);
		}
		x0 += w;
		drawRegion(g, image, 0, (nx / 10) * h, w, h, 0, x0, y, 20);

		x0 += w;
		drawRegion(g, image, 0, (nx % 10) * h, w, h, 0, x0, y, 20);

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
					y, 20);
			number /= 10;
			pos++;
		}
	}

	public static final void loadActor(Character player,
			DataInputStream input) throws IOException {
		player.name = null;
		player.frames = (short[][]) null;
		player.shadowHp = 0;
		player.hp = 0;
		player.yPos = 0;
		player.xPos = 0;
		player.dirty = true;
		player.deathCount = 0;
		player.dead = false;
		player.frames = (short[][]) null;
		player.maxHp = 100;
		readActorData(player, input);
		resetSprite(player.flags);
		resetSprite(player.stats);

		// Written after `resetSprite` so that `initSprite` sees it.
		player.stats[4] = 5;

		initSprite(player.stats, player.baseIndex);

		Character.reset(player);
	}

	/**
	 * Fields must be read in this exact order. Counts are signed bytes, so a count above 127 comes
	 * out negative.
	 */
	public static final void readActorData(Character player,
			DataInputStream input) throws IOException {
		player.name = readString(input);
		short[] bones = player.areaRects;
		// Reuses an existing `areaRects` array; the ten shorts hold five (start, length) pairs.
		if (bones == null) {
			bones = player.areaRects = new short[10];
		}
		for (int i = 0; i < 5;) {
			short left = input.readShort();
			short top = input.readShort();

			bones[i << 1] = left;
			// Stores a length, not an end. Example: 3 and 7 give 3 and 5.
			bones[(i << 1) + 1] = (short) (top - left + 1);
			i++;
		}
		player.baseIndex = input.readShort();
		player.status = input.readByte();
		int image_id;
		short[] sprite;
		byte flip;
		int version;
		int setNum = input.readByte();
		player.frames = new short[setNum][];
		for (int i = 0; i < setNum;) {
			flip = input.readByte();
			image_id = input.readShort();
			sprite = actorTemplates[image_id];
			// The template's first entry gives the number of ten-byte blocks that follow the three
			// header entries.
			version = sprite[0];
			short[] data = createSpriteData(version);
			player.frames[i] = data;
			data[0] = (short) image_id;
			data[2] = (short) flip;
			data[1] = (short) input.readByte();

			int iBase = 3;
			for (int j = 0; j < version; j++) {
				for (int k = 0; k < 10; k++) {
					data[iBase++] = (short) input.readByte();
				}
			}
			i++;
		}
		System.gc();
	}

	public static final void loadStage(Script sc, int index) {
		sc.pages = (byte[][]) null;
		sc.pageIndex = 0;
		for (int i = 0; i < sc.header.length; i++) {
			sc.header[i] = 0;
		}
		sc.lastChoice = 80;
		Object me = null;
		// Any failure while reading is swallowed, leaving `sc` cleared or partly filled, and
		// `selectRecord` still runs.
		try {
			DataInputStream input = getResourceStream2(5, index);
			readStage(sc, input);
			input.close();
		} catch (Throwable ex) {
		}
		selectRecord(5, index);
		System.gc();

	}

	public static final void readStage(Script sc, DataInputStream input)
			throws IOException {
		sc.cursor = input.readByte();
		// Reads the byte as unsigned, then scales by 1000. Example: -56 becomes 200, then 200000.
		if (sc.cursor < 0) {
			sc.cursor += 256;
		}
		sc.cursor *= 1000;
		sc.mask = (byte) input.readByte();
		sc.defenseBonus = (byte) input.readByte();
		sc.title = readString(input);
		int setNum = (byte) input.readByte();
		sc.pages = new byte[setNum][];
		for (int i = 0; i < setNum; i++) {
			byte header_count = input.readByte();
			byte block_count = input.readByte();
			byte[] d = (sc.pages[i] = newSpriteBuffer(header_count,
					block_count));
			// The block count goes at offset 0 and the header count at offset 1.
			d[1] = header_count;
			d[0] = block_count;
			int iHeader = getHeaderSize(d);
			int iBase = getBlockOffset(d, 0);
			Object me = null;

			for (int t = 0; t < header_count; t++) {
				d[iHeader++] = (byte) input.readByte();
			}
			// read hitboxes
			for (int j = 0; j < block_count; j++) {
				// Bytes arrive in the order 0, 2, 1, so the second byte read is stored at offset
				// 2.
				d[iBase + 0] = (byte) input.readByte();
				d[iBase + 2] = (byte) input.readByte();
				d[iBase + 1] = (byte) input.readByte();
				int actor_count = d[iBase + 3] = (byte) input.readByte();
				int iData = iBase + 4;
				for (int k = 0; k < 5; k++) {
					// Always five slots of five bytes. Unused slots get 7,0,0,0,0, which keeps the
					// block stride fixed at 29.
					if (k < actor_count) {
						d[iData + 0] = (byte) input.readByte();
						d[iData + 1] = (byte) input.readByte();
						d[iData + 2] = (byte) input.readByte();
						d[iData + 3] = (byte) input.readByte();
						d[iData + 4] = (byte) input.readByte();
					} else {
						d[iData + 0] = 7;
						d[iData + 1] = 0;
						d[iData + 2] = 0;
						d[iData + 3] = 0;
						d[iData + 4] = 0;
					}
					iData += 5;
				}
				iBase += 4 + 5 * 5;
			}
		}

		for (int i = 0; i < 8; i++) {
			sc.header[i] = (byte) input.readByte();
		}
		// four string lists that are read and discarded
		for (int i = 0; i < 4; i++) {
			int cnt = input.readByte();
			for (int j = 0; j < cnt; j++) {
				readString(input);
			}
		}
		// one more discarded string list
		int cnt = input.readByte();
		Object me = null;
		for (int i = 0; i < cnt; i++) {
			readString(input);
		}

		// Six records follow, each a stat and a two-byte slot pair.
		for (int i = 0; i < 6; i++) {
			sc.stats[i] = input.readByte();
			sc.slots[i][0] = (byte) input.readByte();
			sc.slots[i][1] = (byte) input.readByte();
		}
	}

}
