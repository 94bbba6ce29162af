public final class Character {

    public String name;
    
    public byte status;

    public short[][] frames;

    public Script script = null;
    
    public static Script defaultScript = new Script();
    
    public short baseIndex;
    public short[] stats = new short[6];
    public short[] flags = new short[6];
    public boolean mirrored = false;
    
    public short maxHp;
    public short hp;
    public short shadowHp;
    
    public int xPos;
    public int yPos;
    
    public byte deathCount;
    public byte livesLeft;
    
    public boolean dead;
    
    public int tickAccumulator;
    public byte timer;
    public short timerState;
    public boolean loops;    
    public boolean dirty = false;
    
    public short[] areaRects;
    public byte[] overrideSeq;
    
    public short[] rect = new short[8]; 
    
    static
    {
        byte[] groups = { 12, 12, 12, 12, 12 };
    }

    public static final void unload(Character ld)
    {
        paint(ld, false);
        GameCanvas.unloadGroup(ld.status);
        System.gc();
    }

    public static final void loadWithOverride(Character ld, byte[] override)
    {
        ld.overrideSeq = override;        
        GameCanvas.loadGroup(ld.status);
        paint(ld, true);        
        System.gc();
    }

    public static final void paint(Character ld, boolean load)
    {
        short[] areas = ld.areaRects;
        byte[] override = ld.overrideSeq;
        int areaCount = areas.length;

        for (int areaIdx = 0; areaIdx < areaCount; areaIdx += 2)
        {
            int currentX = 3 + areas[areaIdx];

            if (GameCanvas.scaleFactor > 0)
            {
                currentX = GameCanvas.remapChar(currentX, GameCanvas.scaleFactor);
            }

            int currentY = currentX + areas[areaIdx + 1];

            int startPhase = 0;
            int endPhase = 2;

            // unloading runs only the release phase, once, over a fixed range
            if (!load)
            {
                startPhase = 2;
                endPhase = 3;
                currentX = 3;
                currentY = 10 + 65;
                areaIdx = areaCount;
            }

            boolean needReload = false;

            for (int phase = startPhase; phase < endPhase; phase++)
            {
                if (currentX < currentY)
                {
                    if (phase == 1)
                    {
                        if (!needReload)
                        {                            
                            continue;
                        }

                        GameCanvas.storeEntry(null, 1, currentX, currentY - currentX);
                        System.gc();
                    }

                    for (int f = ld.frames.length - 1; f > -2; f--)
                    {
                        short base = ld.baseIndex;
                        boolean flipped = false;

                        if (f > -1)
                        {
                            short[] fd = ld.frames[f];
                            flipped = fd[2] != 0;
                            base = fd[0];
                        }

                        short[] descriptor = GameCanvas.actorTemplates[base];

                        int subCount = descriptor[0];
                        int byteIdx = 1;

                        for (int s = 0; s < subCount; s++)
                        {
                            short seqIdx = descriptor[byteIdx + 0];

                            short[] seq = GameCanvas.spriteSequences[seqIdx];

                            int stepCount = seq[0];
                            int seqPos = 1;

                            // each step takes three shorts in the sequence
                            for (int step = 0; step < stepCount; step++, seqPos += 3)
                            {
                                int entryPos = seq[seqPos + 0] * 7;

                                short[] entries = GameCanvas.entries;
                                int actorX = entries[entryPos] + 3;

                                if (GameCanvas.scaleFactor > 0)
                                {
                                    actorX = GameCanvas.remapChar(actorX, GameCanvas.scaleFactor);
                                }

                                if (actorX >= currentY || actorX < currentX)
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
                                    recordIndex = (int)(recordId + 1);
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

                                        if (!GameCanvas.hasEntry(actorX, recordIndex, mirrorState))
                                        {
                                            needReload = true;
                                        }
                                        break;
                                    }
                                    case 1:
                                    {
                                        GameCanvas.getCachedImage(actorX, recordIndex, mirrorState);
                                        break;
                                    }
                                    case 2:
                                    {
                                        GameCanvas.removeEntry(actorX, recordIndex, mirrorState);
                                        GameCanvas.selectRecord(1, actorX);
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
                            for (int i = currentX; i < currentY; i++)
                            {
                                GameCanvas.selectRecord(1, i);
                            }
                        }

                        System.gc();
                    }
                }
            }
        }
    }

    public static final void attach(Character ld, int slot, int type, byte[] override)
    {
        GameCanvas.loadStage(defaultScript, 6 + slot);

        GameCanvas.selectRecord(5, 6 + slot);

        System.gc();

        ld.script = defaultScript;
        loadWithOverride(ld, override);
    }

    public static final void detach(Character ld)
    {
        unload(ld);
        Script.reset(defaultScript);
        ld.script = null;
        ld.overrideSeq = null;
        System.gc();
    }

    public static final void tick(Character ld, int delta)
    {
        if (ld.timer != 0)
        {
            ld.tickAccumulator += delta;

            if (ld.tickAccumulator >= 10)
            {
                int units = ld.tickAccumulator / 10;

                int newTimer = ld.timer - units;

                if (newTimer < 0)
                {
                    newTimer = 0;
                }

                ld.timer = (byte)newTimer;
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

            if (ld.timer == 0)
            {
                ld.flags[5] |= 1;
                ld.flags[2] = 0;

                GameCanvas.advanceSprite(ld.flags, delta);
                applyFlags(ld);
            }
        }
        else
        {
            GameCanvas.advanceSprite(ld.flags, delta);
            applyFlags(ld);
        }
    }

    public static final void trigger(Character ld, int type)
    {
        if (type >= 16)
        {
            return;
        }

        int frame = Script.choose(ld.script, type);

        if (frame > -1)
        {
            setFrame(ld, frame);
        }
    }

    public static final void goPage(Character ld, int idx)
    {
        Script script = ld.script;

        if (script == null || script.pages == null)
        {
            return;
        }

        Script.setPage(script, idx);

        byte[] p = script.pages[script.pageIndex];
        int spriteIdx = GameCanvas.getSpriteValue(p, p[2]);

        setFrame(ld, spriteIdx);
    }

    public static final void goToIndexed(Character ld, int headerIdx)
    {
        Script s = ld.script;
        int destination = s.header[headerIdx];
        goPage(ld, destination);
    }

    public static final void setTimer(Character ld, int value, boolean once)
    {
        ld.tickAccumulator = 0;
        ld.timer = (byte)value;
        ld.loops = once;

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

    public static final void reset(Character ld)
    {
        ld.hp = ld.maxHp;
        ld.dead = false;
        ld.deathCount = 0;
        ld.livesLeft = 3;
        ld.shadowHp = 20;
        ld.yPos = 0;
        ld.xPos = 0;
        ld.mirrored = false;        
        goPage(ld, 0);
    }

    public static final void restart(Character ld)
    {
        goPage(ld, 0);
    }

    public static final void takeDamage(Character ld, short[] info, byte baseDamage, int dir)
    {
        int amount = info[1];

        if (ld.script != null)
        {
            int def = ld.script.defenseBonus;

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
        ld.shadowHp -= amount;

        if (ld.hp <= 0)
        {
            Script s = ld.script;

            if (s != null && s.mask != 0 && (s.mask & dir) != s.mask)
            {
                heal(ld, (byte)10);
            }
            else
            {
                ld.hp = 0;
                die(ld);
            }
        }
        ld.timer = 0;
    }

    public static final void heal(Character ld, byte amount)
    {
        ld.hp += amount;

        if (ld.hp <= 0)
        {
            ld.hp = 0;
            die(ld);
        }
        else if (ld.hp > 100)
        {
            ld.hp = 100;
        }
    }

    public static final void die(Character ld)
    {
        ld.dead = true;
        ld.shadowHp -= 20;
        ld.hp = 0;
        ld.deathCount++;
        ld.livesLeft--;
    }

    public static final void revive(Character ld)
    {
        ld.dead = false;
        ld.hp = ld.maxHp;
        goPage(ld, 0);
    }

    public static final void setXPos(Character ld, int x)
    {
        if (x >> 10 != ld.xPos >> 10)
        {
            ld.dirty = true;
        }
        ld.xPos = x;
    }

    public static final void setYPos(Character ld, int y)
    {
        if (y >> 10 != ld.yPos >> 10)
        {
            ld.dirty = true;
        }
        ld.yPos = y;
    }

    public static final void applyFlags(Character ld)
    {
        if (ld.script == null)
        {
            return;
        }

        if ((ld.flags[5] & 2) != 0)
        {
            trigger(ld, 12);
        }
    
    }

    public static final void setFrame(Character ld, int index)
    {        
        short[] frameData = ld.frames[index];
        
        GameCanvas.advanceSprite(ld.flags, frameData[0]);
        ld.mirrored = frameData[2] != 0;
    }

    public static final int totalCost(Character ld)
    {
        int total = 0;
        
        byte[] page = ld.script.pages[ld.script.pageIndex];
        byte n = page[1];
        
        for (int i = n - 1; i > -1; i--)
        {           
            int v = GameCanvas.getSpriteValue(page, i);           
            short[] frameData = ld.frames[v];
            short actorTemplateId = frameData[0];            
            short[] actorDescriptor = GameCanvas.actorTemplates[actorTemplateId];
            total += GameCanvas.sumDurations(actorDescriptor);
        }
        
        return total;
    }

    public static final void updateRect(Character ld, int dx, int dy)
    {
        short[] r = ld.rect;
        for (int i = 0; i < 4; i++)
        {
            r[0 + i] = r[4 + i];
        }

        GameCanvas.resetBounds(r, 4);

        boolean mirror = GameCanvas.flipped;
        GameCanvas.flipped = ld.mirrored;

        if (!GameCanvas.computeSpriteBox(ld.flags, r, 4))
        {
            GameCanvas.flipped = mirror;
            return;
        }
        GameCanvas.flipped = mirror;

        short camX = (short)(GameCanvas.viewLeft + GameCanvas.viewRight >> 1);
        short spriteX = (short)(dx + (ld.xPos >> 10) + ld.timerState + camX);
        short camY = (short)GameCanvas.viewBottom;
        short spriteY = (short)(dy + (ld.yPos >> 10) + camY);

        r[4] += spriteX;
        r[5] += spriteY;

        r[6] += spriteX;
        r[7] += spriteY;
        
    }
}
