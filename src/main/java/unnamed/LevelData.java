/*
 * Holds one stage's behaviour script and picks the next pose from it. loadStage clears the state,
 * then readStage fills it from resource kind 5 in this order: pages of header entries plus 29-byte
 * decision records, eight page targets, four label lists and six stat records. choose steps
 * through the current page's header entries with the cursor in page byte 2. On some categories it
 * scans the page's records for one whose type fits the category, that passes its percentage roll
 * and that meets any of its conditions, then jumps to or queues that record's target page. setPage
 * switches pages and rewinds the cursor, and the condition checks read live fight values from
 * Fighter, GameWorld and the stage clock.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class LevelData {

    public String label;
    
    /**
     * One byte array per page: byte 0 is the record count, byte 1 the header entry count and byte
     * 2 the play cursor, followed by headers and 29-byte records placed by ByteRecords.
     */
    public byte[][] scripts;
    /**
     * Stored as a byte, so setPage turns an index of 128 into -128.
     */
    public byte scriptIndex;

    /**
     * Page numbers that PhysicsStep.setAnim jumps to; readStage reads eight bytes into it and
     * loadStage zeroes it.
     */
    public byte[] targets = new byte[8];
    /**
     * Page queued by a match in choose on a category below 2 and entered on the next category 12
     * call; 80 means nothing is queued.
     */
    public byte lastChoice;
    public int targetScore;
    /**
     * Used by PhysicsStep.applyHit: when nonzero and the hit direction lacks at least one of its
     * bits, a lethal hit heals instead.
     */
    public byte mask;
    /**
     * Signed percentage used by PhysicsStep.applyHit; positive values shrink damage and negative
     * values enlarge it.
     */
    public byte defenseBonus;
    public String[][] labels = new String[4][];

    public byte[] limits = new byte[6];
    public byte[][] rates = new byte[6][2];

    /**
     * Set by choose when the cursor wraps past the last header entry; cleared at the start of each
     * choose call and by setPage.
     */
    public boolean ended = false;

    /**
     * Drops the pages and label lists but keeps targets, scores and stat records; choose needs
     * scripts, so a stage must be loaded again before it is used.
     */
    public static final void reset(LevelData levelData)
    {
        levelData.scripts = null;
        
        for (int i = 0; i < 4; i++)
        {
            levelData.labels[i] = null;
        }
    }

    /**
     * Returns the header entry to show next, or -1. With category 12, a queued page is entered and
     * its first entry returned; otherwise the cursor moves one step and, on reaching the header
     * count, wraps to 0, sets ended and turns the call into a category 13 scan. Example: with 3
     * header entries and cursor 2, the cursor becomes 3, equals the count, and resets to 0.
     */
    public static final int choose(LevelData levelData, int cat)
    {
        int choice = -1;
        byte[] page = levelData.scripts[levelData.scriptIndex];
        
        levelData.ended = false;
        
        if (cat == 12)
        {
            if (levelData.lastChoice != 80)
            {
                setPage(levelData, levelData.lastChoice);
                
                byte[] p = levelData.scripts[levelData.scriptIndex];
                choice = ByteRecords.readField(p, p[2]);        
                // A queued page is used once, then the queue goes back to empty.
                levelData.lastChoice = (byte)80;
            }
            else
            {
                byte idx = (byte)(page[2] + 1);                
                page[2] = idx;                               
                if (idx == page[1])
                {
                    cat = 13;             
                    idx = (byte)0;
                    page[2] = 0;
                    levelData.ended = true;
                }                               
                choice = ByteRecords.readField(page, idx);
            }    
        }
        
        // Records are scanned after a wrap, on an explicit category 13, or when no entry was
        // found; the first record that matches and is enabled decides the result.
        if (cat == 13 || choice < 0)
        {
            byte n = page[0];
        
            for (int i = 0; i < n; i++)
            {                
                int off = ByteRecords.recordOffset(page, i);
                int type = ByteRecords.readRecordField(page, i, 0);
                boolean match = false;
                // Besides an exact type match, type 9 covers categories 4 and 5, type 10 covers 6
                // and 7, and type 4 also covers 8.
                if (type == cat)
                {
                    match = true;
                }
                else if (type == 9 && (cat == 4 || cat == 5))
                {
                    match = true;
                }
                else if (type == 10 && (cat == 6 || cat == 7))
                {
                    match = true;                    
                }
                else if (type == 11 && (cat >= 9 || cat <= 8))
                {
                    match = true;
                }
                else if (type == 4 && cat == 8)
                {
                    match = true;
                }
                
                if (match && isEnabled(page, off))
                {
                    int target = ByteRecords.readRecordField(page, i, 1);
                    // Categories 2 and up jump at once and return the new page's first entry;
                    // lower ones only queue the target page for the next category 12 call and
                    // return the current choice.
                    if (cat >= 2)
                    {
                        setPage(levelData, target);
                        byte[] p = levelData.scripts[levelData.scriptIndex];
                        return ByteRecords.readField(p, p[2]);
                    }
                    
                    levelData.lastChoice = (byte)target;
                    return choice;
                }
            }
        }
        
        return choice;
    }

    public static final void setPage(LevelData levelData, int index)
    {
        byte[] r;
        
        levelData.scriptIndex = (byte)index;        
        r = levelData.scripts[levelData.scriptIndex];
        r[2] = 0;
        levelData.ended = false;        
    }

    /**
     * Byte 2 of the record is the percentage, byte 3 the condition count and the conditions
     * follow, as readStage stores them. The roll comes first, so it is taken even when every
     * condition would fail; with count 0 the roll alone decides, and otherwise any single true
     * condition is enough.
     */
    public static final boolean isEnabled(byte[] page, int offset)
    {
        int chance = page[offset + 2];
    
        if (!rollChance(chance))
        {
            return false;
        }
        
        // there is no online session, so the conditions always apply
        {
            int count = page[offset + 3];        
            if (count == 0)
            {            
                return true;
            }
            
            // each condition record is five bytes long
            int p = offset + 4;
            for (int i = 0; i < count; i++, p += 5)
            {
                if (evalCondition(page, p))
                {
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * Byte 0 of a five-byte condition picks the check: 0 time, 1 Fighter.player health, 2
     * GameWorld.player health, 3 Fighter.power, 4 Fighter.player knockdowns, 5 GameWorld.player
     * knockdowns. Any other type, such as the 7 that readStage puts in unused slots, is false.
     */
    public static final boolean evalCondition(byte[] page, int offset)
    {
        boolean match = false;
        int type = page[offset + 0];
        
        if (type == 0)
        {
            match = checkTime(page, offset);
        }
        else if (type == 1)
        {
            match = checkHealth(page, offset);
        }
        else if (type == 2)
        {
            match = checkOpponentHealth(page, offset);
        }
        else if (type == 4)
        {
            match = checkKnockdowns(page, offset);
        }
        else if (type == 5)
        {
            match = checkOpponentKnockdowns(page, offset);
        }
        else if (type == 3)
        {
            match = checkPower(page, offset);
        }
        
        return match;
    }
    
    /**
     * The percentage is scaled by 1024 to match the roll's bound of 100 << 10, which is 102400.
     * Example: 25 passes when the roll is below 25600.
     */
    public static final boolean rollChance(int percent)
    {
        int roll = Random.nextInt(100 << 10);

        if (roll < percent << 10)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Bytes 1 to 4 hold a stage operand, minutes, seconds and a mode. Elapsed time is 180000 minus
     * GameWorld.timeRemaining in milliseconds, and the stage is compared as GameWorld.stage + 1.
     */
    public static final boolean checkTime(byte[] page, int offset)
    {
        boolean match = false;
        
        int operand = page[offset + 1];
        byte t1 = page[offset + 2];
        byte t2 = page[offset + 3];
        byte mode = page[offset + 4];
        
        // Example: 1 minute 30 seconds gives (60 + 30) * 1000 = 90000.
        int target = (t1 * 60 + t2) * 1000;
        int elapsed = 180000 - GameWorld.timeRemaining;
        int current = GameWorld.stage + 1;
        
        // Mode 0 needs a stage at or past the operand and more time elapsed; mode 1 needs a stage
        // at or before it and less time elapsed; mode 2 compares the stage alone; other modes
        // never match.
        switch (mode)
        {
            case 0:
            {
                if (current >= operand && elapsed > target)
                {
                    match = true;
                }
                break;
            }
            case 1:
            {
                if (current <= operand && elapsed < target)
                {
                    match = true;
                }
                
                break;
            }
            
            case 2:
            {
                if (operand == current)
                {
                    match = true;
                }
                break;
            }
        }
        
        return match;
    }
    
    /**
     * Byte 1 is a signed operand and byte 2 the mode: 0 means greater than, 1 less than and 2
     * equal, and any other mode fails. The knockdown and power checks below use the same scheme.
     */
    public static final boolean checkHealth(byte[] page, int offset)
    {
        boolean match = false;
        
        int operand = page[offset + 1];
        int mode = page[offset + 2];
        
        int hp = Fighter.player.hp;
        
        switch (mode)
        {
            case 0:
            {
                if (hp > operand)
                {
                    match = true;
                }
                break;
            }
            case 1:
            {
                if (hp < operand)
                {
                    match = true;
                }
                break;
            }
            
            case 2:
            {
                if (operand == hp)
                {
                    match = true;
                }
                break;
            }
        }
        
        return match;
    }
    
    /**
     * Same comparison as checkHealth, but against GameWorld.player instead of Fighter.player.
     */
    public static final boolean checkOpponentHealth(byte[] page, int offset)
    {
        boolean match = false;
        
        int operand = page[offset + 1];
        int mode = page[offset + 2];
        
        int hp = GameWorld.player.hp;
        
        switch (mode)
        {
            case 0:
            {
                if (hp > operand)
                {
                    match = true;
                }
                break;
            }
            case 1:
            {
                if (hp < operand)
                {
                    match = true;
                }
                break;
            }
            
            case 2:
            {
                if (operand == hp)
                {
                    match = true;
                }
                break;
            }
        }
        
        return match;
    }
    
    /**
     * Compares GameWorld.player knockdowns using the checkHealth modes.
     */
    public static final boolean checkOpponentKnockdowns(byte[] page, int offset)
    {
        boolean match = false;
        
        int operand = page[offset + 1];
        int mode = page[offset + 2];
        
        int knockdowns = GameWorld.player.knockdowns;
        
        switch (mode)
        {
            case 0:
            {
                if (knockdowns > operand)
                {
                    match = true;
                }
                break;
            }
            case 1:
            {
                if (knockdowns < operand)
                {
                    match = true;
                }
                break;
            }
            
            case 2:
            {
                if (operand == knockdowns)
                {
                    match = true;
                }
                break;
            }
        }
        
        return match;
    }
    
    /**
     * Compares Fighter.player knockdowns using the checkHealth modes.
     */
    public static final boolean checkKnockdowns(byte[] data, int offset)
    {
        boolean match = false;
        
        int operand = data[offset + 1];
        int mode = data[offset + 2];
        
        int knockdowns = Fighter.player.knockdowns;
        
        switch (mode)
        {
            case 0:
            {
                if (knockdowns > operand)
                {
                    match = true;
                }
                break;
            }
            case 1:
            {
                if (knockdowns < operand)
                {
                    match = true;
                }
                break;
            }
            
            case 2:
            {
                if (operand == knockdowns)
                {
                    match = true;
                }
                break;
            }
        }
        
        return match;
    }
    
    /**
     * Compares the static Fighter.power using the checkHealth modes.
     */
    public static final boolean checkPower(byte[] data, int offset)
    {
        boolean match = false;
        
        int operand = data[offset + 1];
        int mode = data[offset + 2];
        
        int power = Fighter.power;
        
        switch (mode)
        {
            case 0:
            {
                if (power > operand)
                {
                    match = true;
                }
                break;
            }
            case 1:
            {
                if (power < operand)
                {
                    match = true;
                }
                break;
            }
            
            case 2:
            {
                if (operand == power)
                {
                    match = true;
                }
                break;
            }
        }
        
        return match;
    }

	/**
	 * Resets the pages, cursor, targets and queue before reading; 80 is the empty-queue value that
	 * choose tests.
	 */
	public static final void loadStage(LevelData levelData, int index) {
		levelData.scripts = null;
		levelData.scriptIndex = 0;
		for (int i = 0; i < levelData.targets.length; i++) {
			levelData.targets[i] = 0;
		}
		levelData.lastChoice = 80;
		// Any failure while reading is swallowed, leaving `levelData` cleared or partly filled, and
		// `flush` still runs.
		try {
			DataInputStream input = ImageLoader.getResourceStream(5, index);
			readStage(levelData, input);
			input.close();
		} catch (Throwable ex) {
		}
		ImageLoader.flush(5, index);
		System.gc();

	}

	/**
	 * Reads one stage in the exact field order of the stream. Counts are signed bytes, so a count
	 * above 127 comes out negative.
	 */
	public static final void readStage(LevelData levelData, DataInputStream input)
			throws IOException {
		levelData.targetScore = input.readByte();
		// Reads the byte as unsigned, then scales by 1000. Example: -56 becomes 200, then 200000.
		if (levelData.targetScore < 0) {
			levelData.targetScore += 256;
		}
		levelData.targetScore *= 1000;
		levelData.mask = input.readByte();
		levelData.defenseBonus = input.readByte();
		levelData.label = GameWorld.readString(input);
		int setNum = input.readByte();
		levelData.scripts = new byte[setNum][];
		for (int i = 0; i < setNum; i++) {
			byte header_count = input.readByte();
			byte block_count = input.readByte();
			byte[] d = (levelData.scripts[i] = ByteRecords.newRecords(header_count,
					block_count));
			// The block count goes at offset 0 and the header count at offset 1.
			d[1] = header_count;
			// Byte 0 and byte 1 are what choose reads as page[0] and page[1]; byte 2, the cursor,
			// is set to 0 by setPage before use.
			d[0] = block_count;
			int iHeader = ByteRecords.headerOffset(d);
			int iBase = ByteRecords.recordOffset(d, 0);

			for (int t = 0; t < header_count; t++) {
				d[iHeader++] = input.readByte();
			}
			// read the blocks
			for (int j = 0; j < block_count; j++) {
				// Bytes arrive in the order 0, 2, 1, so the second byte read is stored at offset
				// 2.
				d[iBase + 0] = input.readByte();
				d[iBase + 2] = input.readByte();
				// Byte 2, which isEnabled takes as the percentage, holds the second byte read;
				// byte 1 holds the third.
				d[iBase + 1] = input.readByte();
				// Byte 3 is the count that isEnabled loops over.
				int condition_count = d[iBase + 3] = input.readByte();
				int iData = iBase + 4;
				for (int k = 0; k < 5; k++) {
					// Always five slots of five bytes. Unused slots get 7,0,0,0,0, which keeps the
					// block stride fixed at 29.
					if (k < condition_count) {
						d[iData + 0] = input.readByte();
						d[iData + 1] = input.readByte();
						d[iData + 2] = input.readByte();
						d[iData + 3] = input.readByte();
						d[iData + 4] = input.readByte();
					} else {
						d[iData + 0] = 7;
						d[iData + 1] = 0;
						d[iData + 2] = 0;
						d[iData + 3] = 0;
						d[iData + 4] = 0;
					}
					iData += 5;
				}
				// Example: record 2 starts 58 bytes after record 0.
				iBase += 4 + 5 * 5;
			}
		}

		// Eight page numbers for PhysicsStep.setAnim.
		for (int i = 0; i < 8; i++) {
			levelData.targets[i] = input.readByte();
		}
		// four string lists, kept in labels
		for (int i = 0; i < 4; i++) {
			// A negative count makes the array allocation throw, which loadStage swallows.
			int cnt = input.readByte();
			levelData.labels[i] = new String[cnt];
			for (int j = 0; j < cnt; j++) {
				levelData.labels[i][j] = GameWorld.readString(input);
			}
		}
		// one more discarded string list
		int cnt = input.readByte();
		for (int i = 0; i < cnt; i++) {
			GameWorld.readString(input);
		}

		// Six records follow, each a stat and a two-byte slot pair.
		for (int i = 0; i < 6; i++) {
			levelData.limits[i] = input.readByte();
			levelData.rates[i][0] = input.readByte();
			levelData.rates[i][1] = input.readByte();
		}
	}
}
