/*
 * Controls the player's fighter through static state: bind attaches a PhysicsStep, reset restores
 * the flags and pose 0, and handleInput runs each frame to pay a pending special, advance physics
 * and turn fresh or buffered keys into actions, returning a code where 16 means none. updateCombat
 * then compares both fighters' current frame entries slot by slot, where flags 0x1 and 0x2 in each
 * of ten slots decide who struck whom. It applies reactions and changes to power, HP, score and
 * the HUD. setAction keeps action in step with the pose set on player, and power stays within 0 to
 * 100.
 */
package unnamed;

import com.ixvovio.game.GameMIDletPunch;

import javax.microedition.lcdui.Graphics;

public final class Fighter {
    public static PhysicsStep player;
    /**
     * Current action index; it also selects the player.actionFrames row read by handleInput,
     * getAttackFrame and updateCombat.
     */
    public static byte action;
    /**
     * Special meter, clamped to 0 to 100 by addPower and handleInput; decideAction needs more than
     * 33 for the special.
     */
    public static short power;
    public static boolean canMove;
    public static boolean canAttack;
    public static boolean canGuard;
    public static boolean specialPending;
    /**
     * A key pressed during an action that can't take new input, replayed by handleInput once
     * action returns to 0 or 13; being hit clears it.
     */
    public static int bufferedKey;
    /**
     * Cleared at the start of each updateCombat call and set only when the opponent's attack
     * reaches the player in that call.
     */
    public static boolean hitThisTurn;
    public static int stunTime;
    public static byte stunnedStage;
    
    /**
     * Restores control: power and the buffered key are cleared, all three permissions are granted,
     * physics is reset and pose 0 is set.
     */
    public static final void reset() {
        power = 0;
        bufferedKey = 0;
        setCanMove(true);
        setCanAttack(true);
        setCanGuard(true);
        PhysicsStep.reset(Fighter.player);
        setAction(0);
    }
    
    /**
     * Attaches the fighter without touching its physics; canMove starts false, so addPower has no
     * effect until reset or setCanMove(true).
     */
    public static final void bind(final PhysicsStep player) {
        power = 0;
        canMove = false;
        hitThisTurn = false;
        Fighter.player = player;
        Fighter.action = 0;
    }
    
    public static final void paintSprite(final Graphics graphics, final short x, final short y) {
        SpriteDrawer.draw(Fighter.player, graphics, x, y);
    }
    
    public static final void setCanMove(final boolean canMove) {
        Fighter.canMove = canMove;
    }
    
    public static final void setCanAttack(final boolean canAttack) {
        Fighter.canAttack = canAttack;
    }
    
    public static final void setCanGuard(final boolean canGuard) {
        Fighter.canGuard = canGuard;
    }
    
    /**
     * Per-frame driver; returns 16 when nothing happened, 3 when an action ended and pose 0 was
     * restored, or the code from decideAction.
     */
    public static final int handleInput(final int delta, final int heldKeys, final int pressedKeys) {
        int result = 16;
        if (Fighter.power > 100) {
            Fighter.power = 100;
        }
        // The special move pays its 33 here on the next call, so power 40 leaves 7. specialPending
        // also blocks addPower until cleared.
        if (Fighter.specialPending) {
            Fighter.power -= 33;
            Fighter.specialPending = false;
        }
        PhysicsStep.advance(Fighter.player, delta);
        // Bit 0x2 of attributes[5] after advance ends the current action, except the held action
        // 8, which ends only on release below.
        if ((Fighter.player.attributes[5] & 0x2) != 0x0 && Fighter.action != 8) {
            setAction(0);
            result = 3;
        }
        // With bit 0x4 set, flag 0x1 at slot 9 of the current frame entry grants 2 power on each
        // frame it is seen.
        if ((Fighter.player.attributes[5] & 0x4) != 0x0) {
            final short[] frames = Fighter.player.actionFrames[Fighter.action];
            final int flagIndex = EntryTable.entryOffset(frames, Fighter.player.attributes[1]) + 9;
            if ((frames[flagIndex] & 0x1) != 0x0) {
                HudPainter.markDirty();
                addPower(2);
            }
        }
        if (Fighter.action == 0 || Fighter.action == 13) {
            // A new action can start only from 0 or 13; a buffered key takes precedence over this
            // frame's key and is consumed either way.
            final int decided = decideAction(heldKeys, (Fighter.bufferedKey != 0) ? Fighter.bufferedKey : pressedKeys);
            Fighter.bufferedKey = 0;
            if (decided != 16) {
                result = decided;
            }
        }
        else if (Fighter.action == 8) {
            // Action 8 lasts while a key in mask 0x2002 is held; releasing it returns to pose 0
            // and reports 3.
            if ((heldKeys & 0x2002) == 0x0) {
                applyKey(0);
                result = 3;
            }
        }
        else if (pressedKeys != 0) {
            // Actions 10, 11 and 12, the reactions updateCombat sets when the player is hit, and
            // 14 drop presses instead of buffering them.
            switch (Fighter.action) {
                case 10:
                case 11:
                case 12:
                case 14: {
                    break;
                }
                default: {
                    // remember the key until the current action ends
                    Fighter.bufferedKey = pressedKeys;
                    break;
                }
            }
        }
        return result;
    }
    
    /**
     * Key 9 starts a physics move of 20 rather than setting a pose; every other value becomes a
     * plain action.
     */
    public static final void applyKey(final int key) {
        if (key == 9) {
            PhysicsStep.startMove(Fighter.player, 20, true);
            return;
        }
        setAction(key);
    }
    
    public static final void setAction(final int newAction) {
        Fighter.action = (byte)newAction;
        PhysicsStep.setPose(Fighter.player, newAction);
    }
    
    /**
     * Ignored while a special is pending or movement is locked. amount passes through a byte cast,
     * so only -128 to 127 arrive unchanged; power 80 plus 34 clamps to 100.
     */
    public static final void addPower(final int amount) {
        if (!Fighter.specialPending && Fighter.canMove) {
            Fighter.power += (byte)amount;
            if (Fighter.power < 0) {
                Fighter.power = 0;
            }
            else if (Fighter.power > 100) {
                Fighter.power = 100;
            }
            HudPainter.markDirty();
        }
    }
    
    /**
     * Tests key groups in a fixed priority, and the first match wins; a draw from
     * Random.nextInt(100) below 50 picks the first of two variants. Returns 16 when the chosen
     * action has no code, otherwise 0 or 1 for the two canGuard actions, 2 for action 8 or 14 for
     * action 13.
     */
    public static final int decideAction(final long heldKeys, final long pressedKeys) {
        if ((pressedKeys & 0x81L) != 0x0L) {
            if (Random.nextInt(100) < 50) {
                setAction(1);
            }
            else {
                setAction(2);
            }
            Fighter.player.attributes[5] |= 0x1;
            return 16;
        }
        if ((pressedKeys & 0x410L) != 0x0L) {
            if (Random.nextInt(100) < 50) {
                applyKey(3);
            }
            else {
                setAction(4);
            }
            Fighter.player.attributes[5] |= 0x1;
            return 16;
        }
        // The special needs power of at least 34; its cost is taken on the next handleInput call
        // through specialPending.
        if (Fighter.canMove && (pressedKeys & 0x10000L) != 0x0L && Fighter.power > 33) {
            applyKey(5);
            Fighter.player.attributes[5] |= 0x1;
            Fighter.specialPending = true;
            return 16;
        }
        if (Fighter.canGuard) {
            if ((pressedKeys & 0x204L) != 0x0L) {
                applyKey(6);
                Fighter.player.attributes[5] |= 0x1;
                return 0;
            }
            if ((pressedKeys & 0x808L) != 0x0L) {
                applyKey(7);
                Fighter.player.attributes[5] |= 0x1;
                return 1;
            }
        }
        // Action 8 is the one decision that clears bit 0x1 of attributes[5]; every other matched
        // decision sets it.
        if (Fighter.canAttack && (pressedKeys & 0x2002L) != 0x0L) {
            applyKey(8);
            Fighter.player.attributes[5] &= ~0x1;
            return 2;
        }
        if ((pressedKeys & 0x40L) != 0x0L) {
            applyKey(13);
            Fighter.player.attributes[5] |= 0x1;
            return 14;
        }
        return 16;
    }
    
    /**
     * Maps the last of slots 0 to 4 whose flag 0x1 is set to frame slot + 4; slots 5 to 9 are
     * ignored and 16 means none, so slots 1 and 3 both set give 7.
     */
    public static final int getAttackFrame() {
        final short[] frames = Fighter.player.actionFrames[Fighter.action];
        final int entryOffset = EntryTable.entryOffset(frames, Fighter.player.attributes[1]);
        int frame = 16;
        for (int i = 0; i < 10; ++i) {
            if ((frames[entryOffset + i] & 0x1) != 0x0) {
                switch (i) {
                    case 0: {
                        frame = 4;
                        break;
                    }
                    case 1: {
                        frame = 5;
                        break;
                    }
                    case 2: {
                        frame = 6;
                        break;
                    }
                    case 3: {
                        frame = 7;
                        break;
                    }
                    case 4: {
                        frame = 8;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        return frame;
    }
    
    /**
     * True when some slot has attacker flag 0x1 and defender flag 0x8; each offset locates the
     * entry inside its frame array.
     */
    public static final boolean hasHitOverlap(final short[] attacker, final int attackerOffset, final short[] defender, final int defenderOffset) {
        for (int i = 0; i < 10; ++i) {
            if ((attacker[attackerOffset + i] & 0x1) != 0x0 && (defender[defenderOffset + i] & 0x8) != 0x0) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Same scan as hasHitOverlap but tests defender flag 0x4.
     */
    public static final boolean hasGuardOverlap(final short[] attacker, final int attackerOffset, final short[] defender, final int defenderOffset) {
        for (int i = 0; i < 10; ++i) {
            if ((attacker[attackerOffset + i] & 0x1) != 0x0 && (defender[defenderOffset + i] & 0x4) != 0x0) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Resolves contact with the given opponent for one frame. The opponent's frame row comes from
     * the field of its current script record found at the offset stored in byte 2. Slots 0 to 9
     * are scanned, and the first slot where either side connects ends the call, with the opponent
     * checked first within a slot; the rules after the loop run only when no slot connects.
     */
    public static final void updateCombat(final PhysicsStep physicsStep) {
        final short[] myFrames = Fighter.player.actionFrames[Fighter.action];
        final LevelData data = physicsStep.levelData;
        final byte[] frameEntry = data.scripts[data.scriptIndex];
        final short[] foeFrames = physicsStep.actionFrames[ByteRecords.readField(frameEntry, frameEntry[2])];
        final int myOffset = EntryTable.entryOffset(myFrames, Fighter.player.attributes[1]);
        final int foeOffset = EntryTable.entryOffset(foeFrames, physicsStep.attributes[1]);
        Fighter.hitThisTurn = false;
        short damage = 0;
        for (byte slot = 0; slot < 10; ++slot) {
            // the opponent's attack reaches us
            if ((physicsStep.attributes[5] & 0x4) != 0x0 && physicsStep.stunTimer == 0 && (foeFrames[foeOffset + slot] & 0x2) != 0x0 && (myFrames[myOffset + slot] & 0x1) != 0x0) {
                PhysicsStep.applyHit(Fighter.player, foeFrames, slot, 0);
                Fighter.hitThisTurn = true;
                Fighter.player.attributes[5] |= 0x1;
                final short foeDamage = foeFrames[1];
                Backdrop.advance(foeDamage * 70);
                HudPainter.markSideDirty(true);
                int reaction = 10;
                // The reaction pose depends on the foe's slots: slot 2 or 3 gives 12, otherwise
                // slot 0 gives 11, otherwise 10.
                if ((foeFrames[foeOffset + 3] & 0x1) != 0x0 || (foeFrames[foeOffset + 2] & 0x1) != 0x0) {
                    reaction = 12;
                }
                else if ((foeFrames[foeOffset + 0] & 0x1) != 0x0) {
                    reaction = 11;
                }
                setAction(reaction);
                addPower(-5);
                Fighter.bufferedKey = 0;
                GameMIDletPunch.vibrate(100);
                return;
            }
            // our attack reaches the opponent
            if ((Fighter.player.attributes[5] & 0x4) != 0x0 && Fighter.player.stunTimer == 0 && (myFrames[myOffset + slot] & 0x2) != 0x0 && (foeFrames[foeOffset + slot] & 0x1) != 0x0) {
                // Stays 1 unless the opponent's new frame shows slot 7, or shows slot 6 or 5
                // without our flag 0x2 in the same slot; each such case costs 3 power and starts a
                // player move of 30 or 50.
                int landed = 1;
                // Overlaps are taken against the struck frame before applyAction replaces it.
                final boolean hasHitOverlap = hasHitOverlap(myFrames, myOffset, foeFrames, foeOffset);
                final boolean hasGuardOverlap = hasGuardOverlap(myFrames, myOffset, foeFrames, foeOffset);
                PhysicsStep.applyAction(physicsStep, getAttackFrame());
                // applyAction changed the opponent's frame, so its entry is read again; foeFrames is
                // stale here.
                final byte[] reactEntry = data.scripts[data.scriptIndex];
                final short[] reactFrames = physicsStep.actionFrames[ByteRecords.readField(reactEntry, reactEntry[2])];
                final int reactOffset = EntryTable.entryOffset(reactFrames, physicsStep.attributes[1]);
                if ((reactFrames[reactOffset + 7] & 0x1) != 0x0) {
                    landed = 0;
                    addPower(-3);
                    PhysicsStep.startMove(Fighter.player, 30, true);
                    applyKey(9);
                }
                else if ((reactFrames[reactOffset + 6] & 0x1) != 0x0 && (myFrames[myOffset + 6] & 0x2) == 0x0) {
                    landed = 0;
                    addPower(-3);
                    PhysicsStep.startMove(Fighter.player, 50, true);
                }
                else if ((reactFrames[reactOffset + 5] & 0x1) != 0x0 && (myFrames[myOffset + 5] & 0x2) == 0x0) {
                    landed = 0;
                    addPower(-3);
                    PhysicsStep.startMove(Fighter.player, 50, true);
                }
                // Damage applies when landed is 1, or when the new frame has slot 8 set; otherwise
                // damage stays 0.
                if (landed != 0 || (reactFrames[reactOffset + 8] & 0x1) != 0x0) {
                    boolean impact = false;
                    if (hasHitOverlap) {
                        addPower(34);
                        HudPainter.initParticles();
                        GameWorld.setCountdown(200);
                        impact = true;
                    }
                    if (hasGuardOverlap) {
                        physicsStep.hp = 0;
                        impact = true;
                    }
                    if (impact) {
                        GameMIDletPunch.playSfx(131085);
                    }
                    // Knockback is -1 with a guard overlap, 1 when our action is the special
                    // action 5, and 0 otherwise.
                    int knockback = 0;
                    if (hasGuardOverlap) {
                        knockback = -1;
                    }
                    else if (Fighter.action == 5) {
                        knockback = 1;
                    }
                    PhysicsStep.applyHit(physicsStep, myFrames, slot, knockback);
                    HudPainter.markSideDirty(false);
                    // myFrames[1] of 10 adds 300 to the score and advances Backdrop by 700.
                    damage = myFrames[1];
                    GameWorld.addScore(damage * 30);
                    Backdrop.advance(damage * 70);
                }
                // Unless our slot 4 has flag 0x1, half the damage goes to power: 10 gives 5, and a
                // blocked strike adds 0 but still marks the HUD.
                if ((myFrames[myOffset + 4] & 0x1) == 0x0) {
                    addPower(damage >> 1);
                    HudPainter.markDirty();
                }
                return;
            }
        }
        // Reached only when no slot connected, and these rules apply only while the opponent's
        // stunTimer is 0.
        if (physicsStep.stunTimer == 0) {
            // Our slot 7 flag 0x1 against flag 0x2 in any of the foe's slots 0 to 3 switches to
            // action 9 once, costs 5 power and starts a foe move of 30 unless the foe's slot 4
            // flag 0x1 is set.
            if ((myFrames[myOffset + 7] & 0x1) != 0x0 && Fighter.action != 9 && ((foeFrames[foeOffset + 0] & 0x2) != 0x0 || (foeFrames[foeOffset + 1] & 0x2) != 0x0 || (foeFrames[foeOffset + 2] & 0x2) != 0x0 || (foeFrames[foeOffset + 3] & 0x2) != 0x0)) {
                setAction(9);
                Fighter.player.attributes[5] |= 0x1;
                if ((foeFrames[foeOffset + 4] & 0x1) == 0x0) {
                    PhysicsStep.startMove(physicsStep, 30, true);
                }
                addPower(-5);
            }
            boolean pushBack = false;
            // Our slot 6 answers foe slots 0 and 2, and slot 5 answers foe slots 1 and 3; each
            // match gives 2 power, and a single foe move of 50 starts if any match found the foe's
            // slot 4 clear.
            if ((myFrames[myOffset + 6] & 0x1) != 0x0) {
                if ((foeFrames[foeOffset + 0] & 0x2) != 0x0 || (foeFrames[foeOffset + 2] & 0x2) != 0x0) {
                    addPower(2);
                    if ((foeFrames[foeOffset + 4] & 0x1) == 0x0) {
                        pushBack = true;
                    }
                }
            }
            if ((myFrames[myOffset + 5] & 0x1) != 0x0) {
                if ((foeFrames[foeOffset + 1] & 0x2) != 0x0 || (foeFrames[foeOffset + 3] & 0x2) != 0x0) {
                    addPower(2);
                    if ((foeFrames[foeOffset + 4] & 0x1) == 0x0) {
                        pushBack = true;
                    }
                }
            }
            if (pushBack) {
                PhysicsStep.startMove(physicsStep, 50, false);
            }
        }
    }
}
