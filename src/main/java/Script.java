public final class Script {

    public String title;
    
    public byte[][] pages;
    public byte pageIndex;

    public byte[] header = new byte[8];
    public byte lastChoice;
    public int cursor;
    public byte mask;
    public byte defenseBonus;
    public String[][] texts = new String[4][];

    public byte[] stats = new byte[6];
    public byte[][] slots = new byte[6][2];

    public boolean atEnd = false;

    public static final void reset(Script lc)
    {
        lc.pages = null;
        
        for (int i = 0; i < 4; i++)
        {
            lc.texts[i] = null;
        }
    }

    public static final int choose(Script lc, int cat)
    {
        int choice = -1;
        byte[] page = lc.pages[lc.pageIndex];
        
        lc.atEnd = false;
        
        if (cat == 12)
        {
            if (lc.lastChoice != 80)
            {
                setPage(lc, lc.lastChoice);
                
                byte[] p = lc.pages[lc.pageIndex];
                choice = GameCanvas.getSpriteValue(p, p[2]);        
                lc.lastChoice = (byte)80;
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
                    lc.atEnd = true;
                }                               
                choice = GameCanvas.getSpriteValue(page, idx);
            }    
        }
        
        if (cat == 13 || choice < 0)
        {
            byte n = page[0];
        
            for (int i = 0; i < n; i++)
            {                
                int off = GameCanvas.getSpriteOffset(page, i);
                int type = GameCanvas.getSpriteField(page, i, 0);
                boolean match = false;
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
                    int target = GameCanvas.getSpriteField(page, i, 1);
                    if (cat >= 2)
                    {
                        setPage(lc, target);
                        byte[] p = lc.pages[lc.pageIndex];
                        return GameCanvas.getSpriteValue(p, p[2]);
                    }
                    
                    lc.lastChoice = (byte)target;
                    return choice;
                }
            }
        }
        
        return choice;
    }

    public static final void setPage(Script lc, int index)
    {
        byte[] r;
        
        lc.pageIndex = (byte)index;        
        r = lc.pages[lc.pageIndex];
        r[2] = 0;
        lc.atEnd = false;        
    }

    public static final boolean isEnabled(byte[] page, int offset)
    {
        int age = page[offset + 2];
    
        if (!hasFreeMemory(age))
        {
            return false;
        }
        
        if (GameMidlet.session == null)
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
        else
        {
            return true;
        }
        
        return false;
    }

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
            match = checkMana(page, offset);
        }
        else if (type == 4)
        {
            match = checkCharges(page, offset);
        }
        else if (type == 5)
        {
            match = checkFunds(page, offset);
        }
        else if (type == 3)
        {
            match = checkLevel(page, offset);
        }
        
        return match;
    }
    
    public static final boolean hasFreeMemory(int minRequired)
    {
        int free = GameCanvas.randomInt(100 << 10);

        if (free < minRequired << 10)
        {
            return true;
        }
        return false;
    }
    
    public static final boolean checkTime(byte[] page, int offset)
    {
        boolean match = false;
        
        int operand = page[offset + 1];
        byte t1 = page[offset + 2];
        byte t2 = page[offset + 3];
        byte mode = page[offset + 4];
        
        int target = (t1 * 60 + t2) * 1000;
        int elapsed = 180000 - GameCanvas.elapsedMs;
        int current = GameCanvas.strikes + 1;
        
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
    
    public static final boolean checkHealth(byte[] page, int offset)
    {
        boolean match = false;
        
        int operand = page[offset + 1];
        int mode = page[offset + 2];
        
        int ballHp = GameCanvas.ball.hp;
        
        switch (mode)
        {
            case 0:
            {
                if (ballHp > operand)
                {
                    match = true;
                }
                break;
            }
            case 1:
            {
                if (ballHp < operand)
                {
                    match = true;
                }
                break;
            }
            
            case 2:
            {
                if (operand == ballHp)
                {
                    match = true;
                }
                break;
            }
        }
        
        return match;
    }
    
    public static final boolean checkMana(byte[] page, int offset)
    {
        boolean match = false;
        
        int operand = page[offset + 1];
        int mode = page[offset + 2];
        
        int ballHp = GameCanvas.playerSprite.hp;
        
        switch (mode)
        {
            case 0:
            {
                if (ballHp > operand)
                {
                    match = true;
                }
                break;
            }
            case 1:
            {
                if (ballHp < operand)
                {
                    match = true;
                }
                break;
            }
            
            case 2:
            {
                if (operand == ballHp)
                {
                    match = true;
                }
                break;
            }
        }
        
        return match;
    }
    
    public static final boolean checkFunds(byte[] page, int offset)
    {
        boolean match = false;
        
        int operand = page[offset + 1];
        int mode = page[offset + 2];
        
        int ballHp = GameCanvas.playerSprite.deathCount;
        
        switch (mode)
        {
            case 0:
            {
                if (ballHp > operand)
                {
                    match = true;
                }
                break;
            }
            case 1:
            {
                if (ballHp < operand)
                {
                    match = true;
                }
                break;
            }
            
            case 2:
            {
                if (operand == ballHp)
                {
                    match = true;
                }
                break;
            }
        }
        
        return match;
    }
    
    public static final boolean checkCharges(byte[] data, int offset)
    {
        boolean match = false;
        
        int operand = data[offset + 1];
        int mode = data[offset + 2];
        
        int ballHp = GameCanvas.ball.deathCount;
        
        switch (mode)
        {
            case 0:
            {
                if (ballHp > operand)
                {
                    match = true;
                }
                break;
            }
            case 1:
            {
                if (ballHp < operand)
                {
                    match = true;
                }
                break;
            }
            
            case 2:
            {
                if (operand == ballHp)
                {
                    match = true;
                }
                break;
            }
        }
        
        return match;
    }
    
    public static final boolean checkLevel(byte[] data, int offset)
    {
        boolean match = false;
        
        int operand = data[offset + 1];
        int mode = data[offset + 2];
        
        int ballHp = GameCanvas.moveX;
        
        switch (mode)
        {
            case 0:
            {
                if (ballHp > operand)
                {
                    match = true;
                }
                break;
            }
            case 1:
            {
                if (ballHp < operand)
                {
                    match = true;
                }
                break;
            }
            
            case 2:
            {
                if (operand == ballHp)
                {
                    match = true;
                }
                break;
            }
        }
        
        return match;
    }

}
