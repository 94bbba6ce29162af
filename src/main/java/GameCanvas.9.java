/*
 * Loads the game's resource tables from data streams into static arrays, builds two partly blanked
 * images from one PNG, steps and draws animations stored as short arrays, and runs a timed
 * sequence driven by scrollPos. Almost all state is static, so every caller shares it.
 * loadResources must run before loadGroup or unloadGroup, because it fills groupInfo and sizes
 * spriteSequences for every group's range. resetState2 or setState must run before the key
 * handlers; the handlers latch fireHeld and jumpHeld, and only a reset clears those latches.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Sprite animation helpers, resource and group loaders, and PNG recolouring.
public final class GameCanvas
        extends Canvas
        implements Runnable {
    private GameApp engine;
    public boolean paused2;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public Font font = null;
    public int state = 0;
    public static String statusText;
    public static int difficulty = 2;
    public static int[] frameDurations = new int[difficulty];
    public static int score = 0;
    public static int lives = 0;
    public static int savedState;
    public static int maxLives = 3;
    private boolean paused;
    private static byte[][] fileIds;
    private static boolean initialized;
    private static Object cache;
    private static boolean loaded;
    public static GameCanvas activeCanvas;
    public static int lastTime;
    public static int unlockMask;
    public static int itemCount;
    public static int viewLeft;
    public static int viewRight;
    public static int viewTop;
    public static int viewBottom;
    public static byte groupCount;
    public static byte levelCount;
    public static Character playerSprite;
    public static short inputMask;
    public static short currentLevel;
    public static byte mode;
    public static Character ball;
    public static int animTime;
    public static int scrollPos;
    public static int levelTimer;
    public static short[] frameOffsets;
    public static short[] bulletSprite;
    public static short[] rightLayer;
    public static Image[] images;
    public static int markerHeight;
    public static int markerOffset;
    public static boolean jumpHeld;
    public static boolean fireHeld;
    public static short cursor;
    public static short activeCount;
    public static byte direction2;
    public static boolean dirty;
    public static byte difficulty2;
    /**
     * Each row holds at least three ints. Slots 0 and 1 are zeroed on reset, and bit 0 of slot 2
     * marks a row consumed by a key press or a successful roll.
     */
    public static int[][] cellFlags;
    public static String[] levelNames2;
    /**
     * Per group: two header values, then four shorts per entry. resolveFrame derives a group's
     * entry count as (length - 2) / 4.
     */
    public static short[][] groupDims;
    public static String[][] groupNames;
    /**
     * Five raw bytes per entry of each group, in stream order.
     */
    public static byte[][][] frameData;
    public static short cameraX2;
    public static short cameraY2;
    public static short cameraZ2;
    public static short cameraW;
    /**
     * Seven shorts per record, indexed from record * 7.
     */
    public static short[] entries;
    /**
     * Each sequence is [count, then count triples]. Slots of groups that are not loaded stay null.
     */
    public static short[][] spriteSequences;
    /**
     * Each template is [pairCount, then pairCount pairs of shorts].
     */
    public static short[][] actorTemplates;
    /**
     * Three shorts per group: the first index into spriteSequences, the sequence count, and a load
     * reference count.
     */
    public static short[] groupInfo;
    public static final int[] charMap;
    public static int scaleFactor;

    /**
     * Resets the sequence and then prepares it. The cursor is loaded from the player's script, and
     * the marker geometry is sized from the frame height held in bulletSprite.
     */
    public static final void setState(byte direction) {
        resetState2();
        direction2 = direction;
        difficulty2 = 0;
        // Difficulty is 1 or 2 only for levels 1 and 2 in mode 0. Other in-range levels get 0, and
        // any other mode or level gets 2.
        if (mode == 0 && currentLevel < levelCount) {
            switch (currentLevel) {
                case 1:
                    difficulty2 = 1;
                    break;
                case 2:
                    difficulty2 = 2;
                    break;
            }
        } else {
            difficulty2 = 2;
        }
        markerHeight = bulletSprite[3];
        // A quarter of the height, rounded up. A height of 20 gives (23 >> 2) = 5.
        markerOffset = markerHeight + 3 >> 2;
        Script script = playerSprite.script;
        if (direction2 == 0) {
            // The stat table is indexed by the ball's deathCount, so deathCount must be at least 1
            // here.
            cursor = (short) script.stats[ball.deathCount - 1];
            if (difficulty2 < 2) {
                markerHeight += frameOffsets[3];
            }
        } else {
            cursor = (short) script.slots[playerSprite.deathCount - 1][0];
        }
        activeCount = cursor;
        // Pads the height by the offset on both sides. With 20 and no frameOffsets extra, the
        // result is 20 + 10 = 30.
        markerHeight += markerOffset << 1;
    }

    /**
     * Clears the timers and the key latches. direction2 is set to 4, which no setState argument is
     * needed to reach.
     */
    public static final void resetState2() {
        scrollPos = 0;
        levelTimer = 0;
        dirty = false;
        direction2 = 4;
        animTime = 0;
        cursor = 0;
        fireHeld = false;
        jumpHeld = false;
        for (int row = cellFlags.length - 1; row > -1; row--) {
            int[] flags;
            (flags = cellFlags[row])[0] = 0;
            flags[1] = 0;
            // -4 clears only the two low bits, so the mark bit set by the key handlers goes away
            // while higher bits stay.
            flags[2] &= -4;
        }
    }

    /**
     * Fixed-point product of two falloff curves, each scaled by 1024. With levelTimer 0 and
     * activeCount 0: part1 = 409600 / 399 = 1026, which gives 1026 * 100 >> 10 = 100; part2 =
     * 1024; the result is 100. With levelTimer 10 and activeCount 10, part1 = 769 and the result
     * is 75.
     */
    public static final int computeEase() {
        int time = levelTimer;
        int remaining = levelTimer - activeCount;
        int num1;
        int part1;
        int num2;
        int part2;
        int result;
        return result = ((part1 = (num1 = 400 - time * time << 10) / 399) * 100 >> 10) * ((part2 = 2000 - remaining * remaining * remaining << 10) / 2000) >> 10;
    }

    /**
     * Draws the two layers mirrored about a common base. They sit apart while scrollPos is in
     * 0..800 or 1400..2200, and together between those windows.
     */
    public static final void paintParallax(Graphics graphics) {
        int left = viewLeft;
        int top = viewTop;
        int width = viewRight - left;
        int height = viewBottom - top;
        short spriteW = bulletSprite[2];
        int pad1 = 0;
        int pad2 = 0;
        int baseX;
        if (levelTimer == 10) {
            baseX = centerX - spriteW;
        } else {
            // Centres within the view width only. viewLeft is not added, unlike top for baseY.
            baseX = width - spriteW >> 1;
        }
        int baseY = top + markerOffset + (height - markerHeight >> 1);
        int pad3 = 0;
        int span = (width >> 1) + spriteW;
        int shift = 0;
        // The angle runs 0 to 90 as scrollPos goes 1400 to 2200; scrollPos 1800 gives 45. Below,
        // the angle runs 90 down to 0 as scrollPos goes 0 to 800. Outside both windows shift stays
        // 0.
        if (scrollPos <= 2200 && scrollPos >= 1400) {
            shift = span - (sine(90 * (scrollPos - 1400) / 800) * span >> 10);
        }
        if (scrollPos <= 800 && scrollPos >= 0) {
            shift = span - (sine(90 * (800 - scrollPos) / 800) * span >> 10);
        }
        // The left layer moves by -shift and the right layer by +shift, so they separate
        // symmetrically.
        drawNumber(bulletSprite, graphics, images[0], -shift + baseX, 0 + baseY, levelTimer);
        drawNumber(rightLayer, graphics, images[1], shift + baseX, 0 + baseY, levelTimer);
    }

    /**
     * Accepts the key only if one of the bits in 0x410 is set. The fireHeld latch makes a held key
     * count once per reset.
     */
    public static final void handleActionKey(int key, int keys) {
        if ((keys & 0x410) != 0) {
            // A press inside scrollPos 800..1500 uses one cursor step and marks that row's bit 0.
            if (!fireHeld && scrollPos >= 800 && scrollPos <= 1500) {
                cursor--;
                cellFlags[cursor][2] |= 1;
                dirty = false;
            }
            fireHeld = true;
        }
    }

    /**
     * Handles two things. A key press in the 800..1400 window heals the ball. Then, once per
     * reset, while scrollPos is in 1000..1200, it rolls a chance to consume a cursor step.
     */
    public static final void handleDirectionKey(int key, int keys) {
        if ((inputMask & 0x10) == 0 && (keys & 0x410) != 0) {
            // Ignored while bit 0x10 of inputMask is set. jumpHeld limits the heal to one per
            // reset.
            if (!jumpHeld && scrollPos >= 800 && scrollPos <= 1400) {
                Character.heal(ball, (byte) 2);
                markBarDirty(true);
            }
            jumpHeld = true;
        }
        // Runs whatever keys are passed. It shares the fireHeld latch with handleActionKey, so
        // whichever acts first blocks the other.
        if (scrollPos >= 1000 && scrollPos <= 1200 && !fireHeld) {
            Script script = (playerSprite).script;
            int slot;
            if ((slot = (playerSprite).deathCount - 1) > 5) {
                slot = 5;
            }
            // slots[slot][1] acts as a percentage: a value of 30 gives 300 in 1000 odds. slot is
            // capped at 5.
            if (randomInt(1000) < 10 * script.slots[slot][1]) {
                cursor--;
                cellFlags[cursor][2] |= 1;
            }
            fireHeld = true;
        }
    }

    // Builds two images from one PNG: each clears every other pixel of the
    // IDAT data (starting at an even or odd column), then rewrites the
    // Adler-32 and CRC-32 checksums.
    public static final void loadSpriteImages() {
        byte[] data = null;
        try {
            data = (byte[]) (byte[]) loadEntry(1, 56);
        } catch (Throwable ex) {
        }
        int length;
        byte[] buffer = new byte[length = data.length];
        for (int image = 0; image < 2; image++) {
            // Each pass starts from a fresh copy, so the second image does not inherit the first
            // image's cleared pixels.
            System.arraycopy(data, 0, buffer, 0, length);
            int width = 0;
            int height = 0;
            byte depth = 0;
            // Skips the 8-byte PNG signature to reach the first chunk's length field.
            int pos = 8;
            int more = 1;
            while (more != 0) {
                int chunkLen = readInt(buffer, pos);
                pos += 4;
                int chunkType = readInt(buffer, pos);
                pos += 4;
                switch (chunkType) {
                    // "IHDR"
                    case 1229472850:
                        width = readInt(buffer, pos);
                        pos += 4;
                        height = readInt(buffer, pos);
                        pos += 4;
                        depth = buffer[pos];
                        // Steps back to the start of the chunk data, so the common skip below
                        // lands on the next chunk.
                        pos -= 8;
                        break;
                    // "IDAT"
                    case 1229209940:
                        // Bytes per scanline, rounded up. A width of 10 at depth 2 gives (20 + 7)
                        // >> 3 = 3.
                        int rowBytes = width * depth + 7 >> 3;
                        int chunkStart;
                        // chunkStart is the type field, which the CRC covers. Data begins 4 bytes
                        // later, and dataStart sits 7 bytes into it. These offsets hold only when
                        // the compressed stream is a single stored block with 2 header bytes and 5
                        // block-header bytes before the raw rows.
                        int dataStart = (chunkStart = pos - 4) + 3 + 8;
                        int rowLen = rowBytes + 1;
                        int total = rowLen * height;
                        int filler = 0;
                        // Skips the filter byte of the first row.
                        int out = dataStart + 1;
                        for (int row = 0; row < height; row++) {
                            if (depth == 8) {
                                int zero = 0;
                                for (int col = image; col < width; col += 2) {
                                    buffer[out++] = 0;
                                }
                                out++;
                            } else {
                                int mask = (1 << depth) - 1;
                                int limit = width * depth;
                                for (int bit = image * depth; bit < limit; bit += depth << 1) {
                                    // Pixels are packed from the high bit. At depth 2 with image
                                    // 1, bit 2 lies in byte 0 with shift 8 - 2 - 2 = 4, which
                                    // clears 0x30, the second pixel.
                                    buffer[out + (bit >> 3)] &= ~((0xFF & mask) << 8 - depth - (bit & 0x7));
                                }
                                // Advances a whole row plus the next row's filter byte.
                                out += rowLen;
                            }
                        }
                        pos = dataStart + total;
                        // The Adler-32 of the raw rows follows them directly as the zlib trailer.
                        writeInt(buffer, pos, adler32(buffer, dataStart, total));
                        pos += 4;
                        // The CRC spans the type field and chunkLen data bytes, hence chunkLen + 4
                        // from chunkStart.
                        writeInt(buffer, pos, crc32(buffer, chunkStart, chunkLen + 4));
                        pos += 4;
                        // Only the first IDAT chunk is processed. Chunks after it are not scanned.
                        more = 0;
                }
                // Skips the chunk data and its 4-byte CRC.
                pos += chunkLen + 4;
            }
            images[image] = Image.createImage(buffer, 0, length);
        }
    }

    /**
     * Reads four bytes as a big-endian int. writeInt below is its inverse.
     */
    private static int readInt(byte[] data, int index) {
        int top;
        int second;
        int third;
        return ((third = (second = (top = (data[index++] & 0xFF) << 24) | (data[index++] & 0xFF) << 16) | (data[index++] & 0xFF) << 8) | data[index] & 0xFF);
    }

    private static void writeInt(byte[] data, int index, int value) {
        data[index++] = (byte) (value >> 24);
        data[index++] = (byte) (value >> 16);
        data[index++] = (byte) (value >> 8);
        data[index] = (byte) value;
    }

    /**
     * Maps a flat entry number to a group, or to the entry within that group. With groups of 3 and
     * 4 entries, frame 5 gives remaining 5, then 2 with index 1, so group 1 and entry 2. A
     * negative frame returns -1 for the group.
     */
    public static final int resolveFrame(int frame, boolean wantGroup) {
        int index = -1;
        int size = 0;
        int remaining;
        for (remaining = frame % groupCount; remaining >= size; remaining -= size, size = (groupDims[++index].length - 2) / 4) {
        }
        if (wantGroup) {
            return index;
        }
        return remaining;
    }

    /**
     * Each group record is: entry count, name, two dimension bytes, and then per entry three
     * strings, four dimension values and five raw bytes.
     */
    public static final void loadTables(DataInputStream stream)
            throws IOException {
        byte count;
        levelNames2 = new String[count = stream.readByte()];
        groupDims = new short[count][];
        frameData = new byte[count][][];
        groupNames = new String[count][];
        for (int group = 0; group < count; group++) {
            byte entryCount = stream.readByte();
            levelNames2[group] = readString(stream);
            short[] dims = groupDims[group] = new short[2 + entryCount * 4];
            String[] names = groupNames[group] = new String[entryCount * 3];
            frameData[group] = new byte[entryCount][];
            dims[0] = (short) stream.readByte();
            dims[1] = (short) stream.readByte();
            int dimPos = 2;
            int namePos = 0;
            int entry = 0;
            while (entry < entryCount) {
                names[namePos + 0] = readString(stream);
                names[namePos + 1] = readString(stream);
                names[namePos + 2] = readString(stream);
                // Stream order differs from storage order: the stream's second value lands in slot
                // 2 and its int in slot 1, truncated to a short.
                dims[dimPos + 0] = (short) stream.readByte();
                dims[dimPos + 2] = (short) stream.readByte();
                dims[dimPos + 1] = (short) stream.readInt();
                dims[dimPos + 3] = (short) stream.readByte();
                byte[] bytes = frameData[group][entry] = new byte[5];
                for (int k = 0; k < 5; k++) {
                    bytes[k] = stream.readByte();
                }
                entry++;
                dimPos += 4;
                namePos += 3;
            }
        }
        System.gc();
    }

    public static final void resetOffsets() {
        cameraW = 0;
        cameraZ2 = 0;
        cameraY2 = 0;
        cameraX2 = 0;
    }

    /**
     * Net effect: cameraX2 and cameraZ2 both become -offsetX, and cameraY2 and cameraW become
     * offsetY. For example, (5, 7) gives -5 and 7.
     */
    public static final void setOffset(int offsetX, int offsetY) {
        cameraZ2 = (short) offsetX;
        cameraW = (short) offsetY;
        cameraZ2 = (short) (-offsetX);
        cameraX2 = cameraZ2;
        cameraY2 = cameraW;
    }

    public static final void setVariant(int variant) {
        scaleFactor = variant;
    }

    /**
     * Only codes 37..40 are shifted, and only when scaleFactor is positive. If charMap[index - 1]
     * is 100, code 39 becomes 102. index must be at least 1.
     */
    public static final int remapChar(int ch, int index) {
        if (scaleFactor > 0 && ch >= 37 && ch < 41) {
            ch += charMap[index - 1] - 37;
        }
        return ch;
    }

    /**
     * Reads only the three group headers, so their index ranges are known. Then it reads record
     * 4's tables, whose sequence table is sized to cover every group's range. Any exception
     * abandons the remaining reads silently.
     */
    public static final void loadResources() {
        Object placeholder = null;
        groupInfo = new short[9];
        try {
            int index = 0;
            for (int group = 0; group < 3; group++) {
                DataInputStream stream = getResourceStream2(5, 1 + group);
                loadGroupHeader(group, stream);
                stream.close();
                selectRecord(5, 1 + group);
                System.gc();
            }
            DataInputStream stream;
            // The order is required: the three tables sit back to back in one stream.
            loadEntries(stream = getResourceStream2(5, 4));
            loadGroupTable(stream);
            loadIndexTable(stream);
            stream.close();
        } catch (Throwable ex) {
        }
        selectRecord(5, 4);
        System.gc();
    }

    /**
     * Reference-counted. Only the 0-to-1 transition reads the group. The count stays incremented
     * even if reading fails.
     */
    public static final void loadGroup(int group) {
        if (groupInfo[group * 3 + 2]++ == 0) {
            Object placeholder = null;
            try {
                DataInputStream stream = getResourceStream2(5, 1 + group);
                loadGroupHeader(group, stream);
                loadGroupEntries(group, stream);
                stream.close();
                selectRecord(5, 1 + group);
                System.gc();
                return;
            } catch (Throwable ex) {
                return;
            }
        }
    }

    /**
     * When the count drops below 1, it frees the group's sequence slots and clamps the count to 0,
     * so extra unloads cannot leave it negative. A group loaded twice and unloaded once stays
     * loaded.
     */
    public static final void unloadGroup(int group) {
        if (--(groupInfo[group * 3 + 2]) < 1) {
            short start = groupInfo[group * 3 + 0];
            short count = groupInfo[group * 3 + 1];
            for (int k = 0; k < count; k++) {
                spriteSequences[k + start] = null;
            }
            System.gc();
            groupInfo[group * 3 + 2] = 0;
        }
    }

    /**
     * Stream order per record is short, byte, byte, then four shorts. They are stored in slots 0,
     * 1, 6, 2, 3, 4, 5.
     */
    public static final void loadEntries(DataInputStream stream)
            throws IOException {
        short count;
        entries = new short[(count = stream.readShort()) * 7];
        int pos = 0;
        int entry = 0;
        while (entry < count) {
            entries[pos + 0] = stream.readShort();
            entries[pos + 1] = (short) stream.readByte();
            entries[pos + 6] = (short) stream.readByte();
            entries[pos + 2] = stream.readShort();
            entries[pos + 3] = stream.readShort();
            entries[pos + 4] = stream.readShort();
            entries[pos + 5] = stream.readShort();
            entry++;
            pos += 7;
        }
    }

    /**
     * The count is a signed byte, so a sequence holds at most 127 triples.
     */
    public static final short[] readEntryData(DataInputStream stream)
            throws IOException {
        short count = (short) stream.readByte();
        short[] data;
        (data = new short[1 + count * 3])[0] = count;
        int pos = 1;
        int index = 0;
        while (index < count) {
            data[pos + 0] = stream.readShort();
            data[pos + 1] = stream.readShort();
            data[pos + 2] = stream.readShort();
            index++;
            pos += 3;
        }
        return data;
    }

    public static final short[] createSpriteData(int count) {
        return new short[3 + count * 10];
    }

    /**
     * The sprite argument is not read. Slot index starts after the 3-short header, in 10-short
     * strides; index 2 gives 23.
     */
    public static final int getSpriteOffset(short[] sprite, int index) {
        return 3 + 10 * index;
    }

    /**
     * Sizes the table to the larger of the stored count and every group's start + count. With
     * count 10 and groups (10,5), (15,3), (18,4), the size is 22, and slots 10..21 stay null until
     * loadGroup.
     */
    public static final void loadGroupTable(DataInputStream stream)
            throws IOException {
        short count;
        int total = count = stream.readShort();
        int offset = 0;
        int g = 0;
        while (g < 3) {
            short start;
            int end = (start = groupInfo[offset + 0]) + groupInfo[offset + 1];
            if (total < end) {
                total = end;
            }
            g++;
            offset += 3;
        }
        spriteSequences = new short[total][];
        for (int k = 0; k < count; k++) {
            spriteSequences[k] = readEntryData(stream);
        }
        for (int k = count; k < total; k++) {
            spriteSequences[k] = null;
        }
    }

    public static final void loadIndexTable(DataInputStream stream)
            throws IOException {
        short count;
        actorTemplates = new short[count = stream.readShort()][];
        for (int index = 0; index < count; index++) {
            short pairs = stream.readShort();
            short[][] table = actorTemplates;
            short[] data = new short[1 + pairs * 2];
            table[index] = data;
            short[] target = data;
            data[0] = pairs;
            int pos = 1;
            int p = 0;
            while (p < pairs) {
                target[pos + 0] = stream.readShort();
                target[pos + 1] = stream.readShort();
                p++;
                pos += 2;
            }
        }
    }

    /**
     * Sets only start and count. The reference count in the third slot is untouched.
     */
    public static final void loadGroupHeader(int group, DataInputStream stream)
            throws IOException {
        int base = group * 3;
        groupInfo[base + 0] = stream.readShort();
        groupInfo[base + 1] = stream.readShort();
    }

    /**
     * Needs spriteSequences sized by loadGroupTable to reach start + count.
     */
    public static final void loadGroupEntries(int group, DataInputStream stream)
            throws IOException {
        short start = groupInfo[group * 3 + 0];
        short count = groupInfo[group * 3 + 1];
        for (int k = 0; k < count; k++) {
            spriteSequences[k + start] = readEntryData(stream);
        }
    }

    /**
     * Layout: 0 group, 1 image index, 2 frame count, 3 frame height, 4 width, 5 frame duration, 6
     * current frame, 7 countdown, 8 wrapped flag. The array needs at least 9 slots.
     */
    public static final void initAnimation(short[] sprite, int group, int index, int frames, int duration) {
        for (int k = 0; k < 9; k++) {
            sprite[k] = 0;
        }
        Image image = getImageAt(group, index);
        sprite[0] = (short) group;
        sprite[1] = (short) index;
        sprite[5] = (short) duration;
        sprite[2] = (short) frames;
        sprite[4] = (short) image.getWidth();
        // Frames are stacked vertically. A 64-pixel-high image with 4 frames gives 16, and 0
        // frames throws.
        sprite[3] = (short) (image.getHeight() / frames);
        sprite[7] = (short) duration;
    }

    public static final void drawAnimation(short[] sprite, Graphics graphics, int x, int y) {
        drawFrame(sprite, graphics, sprite[6], x, y);
    }

    public static final void drawFrame(short[] sprite, Graphics graphics, int frame, int x, int y) {
        short width = sprite[4];
        short height = sprite[3];
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the frame's top-left corner.
        drawRegion(graphics, getImageAt(sprite[0], sprite[1]), 0, frame * height, width, height, 0, x, y, 20);
    }

    /**
     * Counts the countdown down by elapsed and advances at most one frame per call. Slot 8 is 1
     * only on the call that wraps back to frame 0.
     */
    public static final void advanceAnimation(short[] sprite, int elapsed) {
        short timer = sprite[7] -= elapsed;
        sprite[8] = 0;
        if (timer <= 0) {
            short next = (short) (sprite[6] + 1);
            sprite[6] = next;
            short current = next;
            if (next >= sprite[2]) {
                sprite[6] = 0;
                sprite[8] = 1;
            }
            // Reloads the full duration and drops any overshoot. With duration 100, an elapsed of
            // 120 still advances just one frame.
            sprite[7] = sprite[5];
        }
    }
}
