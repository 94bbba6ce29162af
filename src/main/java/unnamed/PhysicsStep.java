package unnamed;

public final class PhysicsStep {

    public String label;
    
    public byte status;

    public short[][] actionFrames;

    public LevelData levelData = null;
    
    public static LevelData defaultScript = new LevelData();
    
    public short baseIndex;
    public short[] stats = new short[6];
    public short[] attributes = new short[6];
    public boolean mirrored = false;
    
    public short maxHp;
    public short hp;
    public short standing;
    
    public int posX;
    public int posY;
    
    public byte knockdowns;
    public byte livesLeft;
    
    public boolean knockedOut;
    
    public int tickAccumulator;
    public byte stunTimer;
    public short timerState;
    public boolean loops;    
    public boolean dirty = false;
    
    public short[] areaRects;
    public byte[] overrideSeq;
    
    public short[] boxes = new short[8]; 

    public int id;
    
    public static byte[] defaultFlags;

    static
    {
        byte[] groups = { 12, 12, 12, 12, 12 };
        defaultFlags = groups;
    }

    public static final void unload(PhysicsStep ld)
    {
        cacheImages(ld, false);
        FrameDataLoader.release(ld.status);
        System.gc();
    }

    public static final void attach(PhysicsStep ld, byte[] override)
    {
        ld.overrideSeq = override;        
        FrameDataLoader.retain(ld.status);
        cacheImages(ld, true);        
        System.gc();
    }

    public static final void cacheImages(PhysicsStep ld, boolean load)
    {
        short[] areas = ld.areaRects;
        byte[] override = ld.overrideSeq;
        int areaCount = areas.length;

        for (int areaIdx = 0; areaIdx < areaCount; areaIdx += 2)
        {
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

                    for (int f = ld.actionFrames.length - 1; f > -2; f--)
                    {
                        short base = ld.baseIndex;
                        boolean flipped = false;

                        if (f > -1)
                        {
                            short[] fd = ld.actionFrames[f];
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
                                    recordId = override[areaIdx >> 1];
                                }

                                int recordIndex = 0;

                                if (recordId > -1)
                                {
                                    recordIndex = recordId + 1;
                                }
                            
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

    public static final void attach(PhysicsStep ld, int slot, int type, byte[] override)
    {
        LevelData.loadStage(defaultScript, 13 + slot);

        ImageLoader.flush(5, 13 + slot);

        System.gc();

        ld.levelData = defaultScript;
        ld.id = type;
        attach(ld, override);
    }

    public static final void release(PhysicsStep ld)
    {
        unload(ld);
        LevelData.reset(defaultScript);
        ld.levelData = null;
        ld.overrideSeq = null;
        System.gc();
    }

    public static final void advance(PhysicsStep ld, int delta)
    {
        if (ld.stunTimer != 0)
        {
            ld.tickAccumulator += delta;

            if (ld.tickAccumulator >= 10)
            {
                int units = ld.tickAccumulator / 10;

                int newTimer = ld.stunTimer - units;

                if (newTimer < 0)
                {
                    newTimer = 0;
                }

                ld.stunTimer = (byte)newTimer;
                ld.tickAccumulator = ld.tickAccumulator % 10;

                if (ld.loops && ld.timerState == 0)
                {
                    ld.timerState = 2;
                    ld.dirty = true;
                }
                else if (ld.timerState != 0)
                {
                    ld.dirty = true;
                    ld.timerState = 0;
                }
            }

            if (ld.stunTimer == 0)
            {
                ld.attributes[5] |= 1;
                ld.attributes[2] = 0;

                StateBits.stepBits(ld.attributes, delta);
                applyFlags(ld);
            }
        }
        else
        {
            StateBits.stepBits(ld.attributes, delta);
            applyFlags(ld);
        }
    }

    public static final void applyAction(PhysicsStep ld, int type)
    {
        if (type >= 16)
        {
            return;
        }

        int frame = LevelData.choose(ld.levelData, type);

        if (frame > -1)
        {
            setPose(ld, frame);
        }
    }

    public static final void goPage(PhysicsStep ld, int idx)
    {
        LevelData script = ld.levelData;

        if (script == null || script.scripts == null)
        {
            return;
        }

        LevelData.setPage(script, idx);

        byte[] p = script.scripts[script.scriptIndex];
        int spriteIdx = ByteRecords.readField(p, p[2]);

        setPose(ld, spriteIdx);
    }

    public static final void setAnim(PhysicsStep ld, int headerIdx)
    {
        LevelData s = ld.levelData;
        int destination = s.targets[headerIdx];
        goPage(ld, destination);
    }

    public static final void startMove(PhysicsStep ld, int value, boolean loops)
    {
        ld.tickAccumulator = 0;
        ld.stunTimer = (byte)value;
        ld.loops = loops;

        if (value != 0)
        {
            if (ld.timerState != 0)
            {
                ld.timerState = 0;
                ld.dirty = true;
            }
            else if (ld.timerState != 1)
            {
                ld.timerState = 1;
                ld.dirty = true;
            }
        }
    }

    public static final void reset(PhysicsStep ld)
    {
        ld.hp = ld.maxHp;
        ld.knockedOut = false;
        ld.knockdowns = 0;
        ld.livesLeft = 3;
        ld.standing = 20;
        ld.posY = 0;
        ld.posX = 0;
        ld.mirrored = false;        
        goPage(ld, 0);
    }

    public static final void activate(PhysicsStep ld)
    {
        goPage(ld, 0);
    }

    public static final void applyHit(PhysicsStep ld, short[] info, byte baseDamage, int dir)
    {
        int amount = info[1];

        if (ld.levelData != null)
        {
            int def = ld.levelData.defenseBonus;

            if (def > 0)
            {
                amount = (amount * (101 - def)) / 100;
            }
            else if (def < 0)
            {
                amount = amount * 100 / (101 + def);
            }
        }

        ld.hp -= amount;
        ld.standing -= amount;

        if (ld.hp <= 0)
        {
            LevelData s = ld.levelData;

            if (s != null && s.mask != 0 && (s.mask & dir) != s.mask)
            {
                heal(ld, (byte)10);
            }
            else
            {
                ld.hp = 0;
                knockOut(ld);
            }
        }
        ld.stunTimer = 0;
    }

    public static final void heal(PhysicsStep ld, byte amount)
    {
        ld.hp += amount;

        if (ld.hp <= 0)
        {
            ld.hp = 0;
            knockOut(ld);
        }
        else if (ld.hp > 100)
        {
            ld.hp = 100;
        }
    }

    public static final void knockOut(PhysicsStep ld)
    {
        ld.knockedOut = true;
        ld.standing -= 20;
        ld.hp = 0;
        ld.knockdowns++;
        ld.livesLeft--;
    }

    public static final void revive(PhysicsStep ld)
    {
        ld.knockedOut = false;
        ld.hp = ld.maxHp;
        goPage(ld, 0);
    }

    public static final void setPosX(PhysicsStep ld, int x)
    {
        if (x >> 10 != ld.posX >> 10)
        {
            ld.dirty = true;
        }
        ld.posX = x;
    }

    public static final void setPosY(PhysicsStep ld, int y)
    {
        if (y >> 10 != ld.posY >> 10)
        {
            ld.dirty = true;
        }
        ld.posY = y;
    }

    public static final void applyFlags(PhysicsStep ld)
    {
        if (ld.levelData == null)
        {
            return;
        }

        if ((ld.attributes[5] & 2) != 0)
        {
            applyAction(ld, 12);
        }
    
    }

    public static final void setPose(PhysicsStep ld, int index)
    {        
        short[] frameData = ld.actionFrames[index];
        
        StateBits.setTemplate(ld.attributes, frameData[0]);
        ld.mirrored = frameData[2] != 0;
    }

    public static final int getTimeLimit(PhysicsStep ld)
    {
        int total = 0;
        
        byte[] page = ld.levelData.scripts[ld.levelData.scriptIndex];
        byte n = page[1];
        
        for (int i = n - 1; i > -1; i--)
        {           
            int v = ByteRecords.readField(page, i);           
            short[] frameData = ld.actionFrames[v];
            short actorTemplateId = frameData[0];            
            short[] actorDescriptor = FrameDataLoader.pairTable[actorTemplateId];
            total += ShortTable.sumValues(actorDescriptor);
        }
        
        return total;
    }

    public static final void updateBoxes(PhysicsStep ld, int dx, int dy)
    {
        short[] r = ld.boxes;
        for (int i = 0; i < 4; i++)
        {
            r[0 + i] = r[4 + i];
        }

        Bounds.initBounds(r, 4);

        boolean mirror = StateBits.flipped;
        StateBits.flipped = ld.mirrored;

        if (!StateBits.computeSpriteBox(ld.attributes, r, 4))
        {
            StateBits.flipped = mirror;
            return;
        }
        StateBits.flipped = mirror;

        short camX = (short)(StateBits.left + StateBits.right >> 1);
        short spriteX = (short)(dx + (ld.posX >> 10) + ld.timerState + camX);
        short camY = (short)StateBits.bottom;
        short spriteY = (short)(dy + (ld.posY >> 10) + camY);

        r[4] += spriteX;
        r[5] += spriteY;

        r[6] += spriteX;
        r[7] += spriteY;
        
    }

    /**
     * Size in pixels of the body drawn by SpriteDrawer.drawBody (the state in stats, template
     * baseIndex): the larger side of its box, or 0 without a template.
     */
    public static final int getExtent(PhysicsStep ld)
    {
        short[] box = new short[4];

        if (!StateBits.computeSpriteBox(ld.stats, box, 0))
        {
            return 0;
        }

        int width = box[2] - box[0];
        int height = box[3] - box[1];

        return width > height ? width : height;
    }
}
