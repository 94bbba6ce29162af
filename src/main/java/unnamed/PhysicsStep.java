/*
 * Holds one fighter's pose, health and timers and drives it from its LevelData script. ActorReader
 * fills the frame data; attach loads a stage script into the shared defaultScript and caches the
 * images its frames use, and release undoes both. Each tick, advance counts the stun timer down in
 * steps of 10 delta units. Once the timer is zero, advance steps the pose state and may ask the
 * script for the next pose through applyAction, and setPose turns a chosen action frame into the
 * pose template and mirroring. applyHit, heal and knockOut change health and standing, setPosX and
 * setPosY move the fighter, and updateBoxes turns the pose into a screen box.
 */
package unnamed;

public final class PhysicsStep {

    public String label;
    
    /**
     * Passed to FrameDataLoader.retain and release as the key of this actor's frame data.
     */
    public byte status;

    /**
     * Per frame: entry 0 is a pairTable template id, entry 1 a byte from the stream, entry 2
     * nonzero when mirrored, then the ten-byte blocks.
     */
    public short[][] actionFrames;

    public LevelData levelData = null;
    
    /**
     * Shared by every actor attached through the slot overload of attach, so loading a slot
     * replaces the script of any actor already pointing here, and release clears it for all of
     * them.
     */
    public static LevelData defaultScript = new LevelData();
    
    /**
     * Template id for the stats state; cacheImages also walks it as the unmirrored frame at index
     * -1.
     */
    public short baseIndex;
    public short[] stats = new short[6];
    /**
     * Pose state: setPose loads templates into it, advance steps it, and the bit with value 2 in
     * element 5 makes applyFlags ask the script for the next pose.
     */
    public short[] attributes = new short[6];
    public boolean mirrored = false;
    
    public short maxHp;
    public short hp;
    public short standing;
    
    /**
     * Fixed point with 10 fraction bits; setPosX, setPosY and updateBoxes use only the value
     * shifted right by 10.
     */
    public int posX;
    public int posY;
    
    public byte knockdowns;
    public byte livesLeft;
    
    public boolean knockedOut;
    
    /**
     * Delta units not yet turned into stun ticks; advance keeps only the remainder below 10 after
     * each batch.
     */
    public int tickAccumulator;
    /**
     * Remaining stun ticks; while this is nonzero, advance does not step the pose.
     */
    public byte stunTimer;
    /**
     * Holds 0, 1 or 2 and is added to the box x in updateBoxes, so a change shifts the sprite
     * sideways.
     */
    public short timerState;
    public boolean loops;    
    public boolean dirty = false;
    
    /**
     * Five (start, length) image ranges, filled by ActorReader.
     */
    public short[] areaRects;
    /**
     * Optional record id per image range, indexed by range number, that replaces the id from
     * itemStats while loading.
     */
    public byte[] overrideSeq;
    
    /**
     * Entries 0 to 3 hold the previous box and 4 to 7 the current one, each as two corner points.
     */
    public short[] boxes = new short[8]; 

    public int id;
    
    public static byte[] defaultFlags;

    static
    {
        byte[] groups = { 12, 12, 12, 12, 12 };
        defaultFlags = groups;
    }

    /**
     * Evicts every image from 3 to 301 through cacheImages, which walks the FrameDataLoader
     * tables, before this actor's frame data is released.
     */
    public static final void unload(PhysicsStep actor)
    {
        cacheImages(actor, false);
        FrameDataLoader.release(actor.status);
        System.gc();
    }

    /**
     * overrideSeq has to be set before cacheImages, which reads it in its load pass.
     */
    public static final void attach(PhysicsStep actor, byte[] override)
    {
        actor.overrideSeq = override;        
        FrameDataLoader.retain(actor.status);
        cacheImages(actor, true);        
        System.gc();
    }

    /**
     * For loading, each of the five image ranges first gets a check pass that notes whether any
     * image used by the actor's frames is uncached; only then does a second pass prepare the
     * range, fetch each image and flush the range. For unloading, one release pass evicts every
     * used image from 3 to 301. Each pass walks all action frames and the base template through
     * their sequences to itemStats entries and skips images outside the range.
     */
    public static final void cacheImages(PhysicsStep actor, boolean load)
    {
        short[] areas = actor.areaRects;
        byte[] override = actor.overrideSeq;
        int areaCount = areas.length;

        for (int areaIdx = 0; areaIdx < areaCount; areaIdx += 2)
        {
            // Image numbers are offset by 3. Example: a stored pair (3, 5) gives images 6 to 10,
            // with endImage 11.
            int firstImage = 3 + areas[areaIdx];

            int endImage = firstImage + areas[areaIdx + 1];

            int startPhase = 0;
            int endPhase = 2;

            // unloading runs only the release phase, once, over a fixed range
            if (!load)
            {
                startPhase = 2;
                endPhase = 3;
                firstImage = 3;
                endImage = 302;
                // Setting areaIdx to the count makes this the only outer iteration.
                areaIdx = areaCount;
            }

            boolean needReload = false;

            for (int phase = startPhase; phase < endPhase; phase++)
            {
                if (firstImage < endImage)
                {
                    if (phase == 1)
                    {
                        if (!needReload)
                        {                            
                            continue;
                        }

                        ImageLoader.prepareObjects(null, 1, firstImage, endImage - firstImage);
                        System.gc();
                    }

                    // f runs down to -1, and the pass at -1 uses baseIndex unmirrored, so the base
                    // template's images are included.
                    for (int f = actor.actionFrames.length - 1; f > -2; f--)
                    {
                        short base = actor.baseIndex;
                        boolean flipped = false;

                        if (f > -1)
                        {
                            short[] fd = actor.actionFrames[f];
                            flipped = fd[2] != 0;
                            base = fd[0];
                        }

                        short[] descriptor = FrameDataLoader.pairTable[base];

                        int subCount = descriptor[0];
                        int byteIdx = 1;

                        for (int s = 0; s < subCount; s++)
                        {
                            short seqIdx = descriptor[byteIdx + 0];

                            short[] seq = FrameDataLoader.frames[seqIdx];

                            int stepCount = seq[0];
                            int seqPos = 1;

                            // each step takes three shorts in the sequence
                            for (int step = 0; step < stepCount; step++, seqPos += 3)
                            {
                                // Each itemStats entry spans seven shorts: 0 is the image number
                                // less 3, 1 the record id and 6 the mirror state.
                                int entryPos = seq[seqPos + 0] * 7;

                                short[] entries = FrameDataLoader.itemStats;
                                int image = entries[entryPos] + 3;

                                if (image >= endImage || image < firstImage)
                                {
                                    continue;
                                }

                                short recordId = entries[entryPos + 1];                    
                                short mirrorState = entries[entryPos + 6];

                                if (load && override != null)
                                {
                                    // An override replaces the record id for every image in this
                                    // range.
                                    recordId = override[areaIdx >> 1];
                                }

                                int recordIndex = 0;

                                // Any negative record id gives cache index 0; others shift up by
                                // one. Example: 4 gives 5.
                                if (recordId > -1)
                                {
                                    recordIndex = recordId + 1;
                                }
                            
                                // A mirrored frame swaps mirror states 0 and 2 and leaves other
                                // states as they are.
                                if (flipped)
                                {
                                    switch (mirrorState)
                                    {
                                        case 0:
                                        {
                                            mirrorState = 2;
                                            break;
                                        }
                                        case 2:
                                        {
                                            mirrorState = 0;
                                            break;
                                        }
                                    }
                                }

                                switch (phase)
                                {
                                    case 0:
                                    {
                                        // Writing the id back keeps an override in the shared
                                        // itemStats table for later reads.
                                        entries[entryPos + 1] = recordId;

                                        if (!ImageLoader.isCached(image, recordIndex, mirrorState))
                                        {
                                            needReload = true;
                                        }
                                        break;
                                    }
                                    case 1:
                                    {
                                        ImageLoader.getImageCached(image, recordIndex, mirrorState);
                                        break;
                                    }
                                    case 2:
                                    {
                                        ImageLoader.evict(image, recordIndex, mirrorState);
                                        ImageLoader.flush(1, image);
                                        break;
                                    }
                                }
                            }

                            byteIdx += 2;
                        }
                    }

                    if (phase == 1)
                    {
                        if (areaIdx > -1)
                        {
                            for (int i = firstImage; i < endImage; i++)
                            {
                                ImageLoader.flush(1, i);
                            }
                        }

                        System.gc();
                    }
                }
            }
        }
    }

    /**
     * Loads stage script 13 + slot into the shared defaultScript, for example index 15 for slot 2,
     * then records the type and caches images.
     */
    public static final void attach(PhysicsStep actor, int slot, int type, byte[] override)
    {
        LevelData.loadStage(defaultScript, 13 + slot);

        ImageLoader.flush(5, 13 + slot);

        System.gc();

        actor.levelData = defaultScript;
        actor.id = type;
        attach(actor, override);
    }

    /**
     * Frees images and frame data, clears the shared script and detaches it from this actor.
     */
    public static final void release(PhysicsStep actor)
    {
        unload(actor);
        LevelData.reset(defaultScript);
        actor.levelData = null;
        actor.overrideSeq = null;
        System.gc();
    }

    public static final void advance(PhysicsStep actor, int delta)
    {
        if (actor.stunTimer != 0)
        {
            actor.tickAccumulator += delta;

            if (actor.tickAccumulator >= 10)
            {
                // Example: an accumulator of 7 plus a delta of 25 is 32, so 3 ticks come off
                // stunTimer and 2 units remain.
                int units = actor.tickAccumulator / 10;

                int newTimer = actor.stunTimer - units;

                if (newTimer < 0)
                {
                    newTimer = 0;
                }

                actor.stunTimer = (byte)newTimer;
                actor.tickAccumulator = actor.tickAccumulator % 10;

                // With loops, each tick batch flips timerState between 0 and 2; without loops, a
                // nonzero state returns to 0.
                if (actor.loops && actor.timerState == 0)
                {
                    actor.timerState = 2;
                    actor.dirty = true;
                }
                else if (actor.timerState != 0)
                {
                    actor.dirty = true;
                    actor.timerState = 0;
                }
            }

            // When the timer runs out, the bit with value 1 in element 5 is set and element 2
            // cleared before the pose steps again.
            if (actor.stunTimer == 0)
            {
                actor.attributes[5] |= 1;
                actor.attributes[2] = 0;

                StateBits.stepBits(actor.attributes, delta);
                applyFlags(actor);
            }
        }
        else
        {
            StateBits.stepBits(actor.attributes, delta);
            applyFlags(actor);
        }
    }

    /**
     * Needs levelData to be set. Categories 16 and up are ignored, and a category that yields no
     * entry leaves the pose unchanged.
     */
    public static final void applyAction(PhysicsStep actor, int type)
    {
        if (type >= 16)
        {
            return;
        }

        int frame = LevelData.choose(actor.levelData, type);

        if (frame > -1)
        {
            setPose(actor, frame);
        }
    }

    /**
     * Enters page idx and shows its first entry; with no loaded script it does nothing.
     */
    public static final void goPage(PhysicsStep actor, int idx)
    {
        LevelData script = actor.levelData;

        if (script == null || script.scripts == null)
        {
            return;
        }

        LevelData.setPage(script, idx);

        byte[] p = script.scripts[script.scriptIndex];
        int spriteIdx = ByteRecords.readField(p, p[2]);

        setPose(actor, spriteIdx);
    }

    /**
     * Looks the page number up in targets, so headerIdx must be 0 to 7; unlike goPage, it needs
     * levelData to be set.
     */
    public static final void setAnim(PhysicsStep actor, int headerIdx)
    {
        LevelData s = actor.levelData;
        int destination = s.targets[headerIdx];
        goPage(actor, destination);
    }

    /**
     * Starts a stun of value ticks, stored as a byte. When value is nonzero, a nonzero timerState
     * becomes 0, a zero one becomes 1, and dirty is set either way.
     */
    public static final void startMove(PhysicsStep actor, int value, boolean loops)
    {
        actor.tickAccumulator = 0;
        actor.stunTimer = (byte)value;
        actor.loops = loops;

        if (value != 0)
        {
            if (actor.timerState != 0)
            {
                actor.timerState = 0;
                actor.dirty = true;
            }
            else if (actor.timerState != 1)
            {
                actor.timerState = 1;
                actor.dirty = true;
            }
        }
    }

    /**
     * Restores health to maxHp, three lives and standing 20 at the origin, unmirrored, then shows
     * page 0.
     */
    public static final void reset(PhysicsStep actor)
    {
        actor.hp = actor.maxHp;
        actor.knockedOut = false;
        actor.knockdowns = 0;
        actor.livesLeft = 3;
        actor.standing = 20;
        actor.posY = 0;
        actor.posX = 0;
        actor.mirrored = false;        
        goPage(actor, 0);
    }

    public static final void activate(PhysicsStep actor)
    {
        goPage(actor, 0);
    }

    /**
     * Damage comes from info[1] and, when a script is attached, is scaled by its defenseBonus with
     * integer division. Example: 20 damage with bonus 21 gives 20 * 80 / 100 = 16; with bonus -21
     * it gives 20 * 100 / 80 = 25.
     */
    public static final void applyHit(PhysicsStep actor, short[] info, byte baseDamage, int dir)
    {
        int amount = info[1];

        if (actor.levelData != null)
        {
            int def = actor.levelData.defenseBonus;

            if (def > 0)
            {
                amount = (amount * (101 - def)) / 100;
            }
            else if (def < 0)
            {
                amount = amount * 100 / (101 + def);
            }
        }

        actor.hp -= amount;
        actor.standing -= amount;

        if (actor.hp <= 0)
        {
            LevelData s = actor.levelData;

            // If the stage mask is set and dir lacks at least one of its bits, the actor gets 10
            // health back instead of a knockout; heal still knocks out when health stays at 0 or
            // below. Example: health -15 becomes -5 and knocks out.
            if (s != null && s.mask != 0 && (s.mask & dir) != s.mask)
            {
                heal(actor, (byte)10);
            }
            else
            {
                actor.hp = 0;
                knockOut(actor);
            }
        }
        // Any hit ends a running stun.
        actor.stunTimer = 0;
    }

    /**
     * A negative amount drains health, and the upper clamp is 100 whatever maxHp is.
     */
    public static final void heal(PhysicsStep actor, byte amount)
    {
        actor.hp += amount;

        if (actor.hp <= 0)
        {
            actor.hp = 0;
            knockOut(actor);
        }
        else if (actor.hp > 100)
        {
            actor.hp = 100;
        }
    }

    /**
     * Each knockout costs 20 standing and one life and counts one knockdown.
     */
    public static final void knockOut(PhysicsStep actor)
    {
        actor.knockedOut = true;
        actor.standing -= 20;
        actor.hp = 0;
        actor.knockdowns++;
        actor.livesLeft--;
    }

    /**
     * Keeps knockdowns, lives and standing; only the flag, health and pose are restored.
     */
    public static final void revive(PhysicsStep actor)
    {
        actor.knockedOut = false;
        actor.hp = actor.maxHp;
        goPage(actor, 0);
    }

    /**
     * Marks dirty only when the whole-pixel part changes. Example: from 1024 to 2047 it stays 1
     * and is not dirty; 2048 reaches 2 and is.
     */
    public static final void setPosX(PhysicsStep actor, int x)
    {
        if (x >> 10 != actor.posX >> 10)
        {
            actor.dirty = true;
        }
        actor.posX = x;
    }

    public static final void setPosY(PhysicsStep actor, int y)
    {
        if (y >> 10 != actor.posY >> 10)
        {
            actor.dirty = true;
        }
        actor.posY = y;
    }

    /**
     * The bit with value 2 in attributes[5] asks the script for its next entry through category
     * 12.
     */
    public static final void applyFlags(PhysicsStep actor)
    {
        if (actor.levelData == null)
        {
            return;
        }

        if ((actor.attributes[5] & 2) != 0)
        {
            applyAction(actor, 12);
        }
    
    }

    /**
     * index must be a valid actionFrames index; the frame's template id goes into attributes and
     * its flip byte decides mirrored.
     */
    public static final void setPose(PhysicsStep actor, int index)
    {        
        short[] frameData = actor.actionFrames[index];
        
        StateBits.setTemplate(actor.attributes, frameData[0]);
        actor.mirrored = frameData[2] != 0;
    }

    /**
     * Adds ShortTable.sumValues of the template behind every header entry on the current page,
     * from the last entry to the first.
     */
    public static final int getTimeLimit(PhysicsStep actor)
    {
        int total = 0;
        
        byte[] page = actor.levelData.scripts[actor.levelData.scriptIndex];
        byte n = page[1];
        
        for (int i = n - 1; i > -1; i--)
        {           
            int v = ByteRecords.readField(page, i);           
            short[] frameData = actor.actionFrames[v];
            short actorTemplateId = frameData[0];            
            short[] actorDescriptor = FrameDataLoader.pairTable[actorTemplateId];
            total += ShortTable.sumValues(actorDescriptor);
        }
        
        return total;
    }

    /**
     * Keeps the old box in entries 0 to 3 and rebuilds entries 4 to 7 from the pose in attributes.
     */
    public static final void updateBoxes(PhysicsStep actor, int dx, int dy)
    {
        short[] r = actor.boxes;
        for (int i = 0; i < 4; i++)
        {
            r[0 + i] = r[4 + i];
        }

        Bounds.initBounds(r, 4);

        // StateBits.flipped is shared, so it is set to this actor's mirroring for computeSpriteBox
        // and restored on both paths.
        boolean mirror = StateBits.flipped;
        StateBits.flipped = actor.mirrored;

        if (!StateBits.computeSpriteBox(actor.attributes, r, 4))
        {
            StateBits.flipped = mirror;
            // Without a box, entries 4 to 7 keep what initBounds set.
            return;
        }
        StateBits.flipped = mirror;

        // Shift binds more loosely than addition, so this is the midpoint. Example: left 10 and
        // right 30 give 20.
        short camX = (short)(StateBits.left + StateBits.right >> 1);
        // Adds the caller's dx, the whole-pixel position and the sideways shift from timerState.
        short spriteX = (short)(dx + (actor.posX >> 10) + actor.timerState + camX);
        short camY = (short)StateBits.bottom;
        short spriteY = (short)(dy + (actor.posY >> 10) + camY);

        r[4] += spriteX;
        r[5] += spriteY;

        r[6] += spriteX;
        r[7] += spriteY;
        
    }

    /**
     * Size in pixels of the body drawn by SpriteDrawer.drawBody (the state in stats, template
     * baseIndex): the larger side of its box, or 0 without a template.
     */
    public static final int getExtent(PhysicsStep actor)
    {
        short[] box = new short[4];

        if (!StateBits.computeSpriteBox(actor.stats, box, 0))
        {
            return 0;
        }

        int width = box[2] - box[0];
        int height = box[3] - box[1];

        // Example: a box of 2, 4, 12, 30 is 10 wide and 26 high, so the result is 26.
        return width > height ? width : height;
    }
}
