/*
 * Loads, caches and hands out game resources addressed by a type number and an index, and adds
 * fixed-point trigonometry and PNG checksum helpers. init must run first: it sizes frameTable and
 * works out each type's starting slot in the per-entry flag bytes. Every getter then loads on
 * demand. loadResource reads a standalone file, and loadPackedResource reads a byte range of an
 * .rpk file through one shared stream. Images kept as raw PNG bytes can be recoloured with a
 * type-6 resource, or flipped in place with decodePng and then restored. getCachedImage also needs
 * initOffsets to have run, because it stores each variant in classCache.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class GameCanvas 
extends Canvas 
implements Runnable {

    private GameMidlet midlet;
    public static boolean hidden;
    public static int   screenWidth, screenHeight;
    public boolean      dirty2;
    public static String    appTitle;
    public static int[][]   rotationMatrix = new int[2][2];

    public static int[] frameDurations = new int[difficulty];
    public static int   lives = 0;
    public static int   savedState;
    public static String[] messageLines  = null;
    public static int      lineHeight    = 0;
    public boolean         autoPlay      = true;
    private Image          backBuffer2;
    public byte[]          inputBuffer;

    /**
     * Returns null when loadRecord yields no bytes; otherwise the stream reads from an in-memory
     * copy of those bytes.
     */
    public static final DataInputStream openDataStream(String resourceName, int offset) {
        DataInputStream ds = null;
        byte[] data = loadRecord(resourceName, offset);
        if (data != null) {
            ds = new DataInputStream(new ByteArrayInputStream(data));
        }
        return ds;
    }

    /**
     * Opens the store only if it already exists (the false argument) and returns its free space.
     * Any failure, such as a missing store, gives -1.
     */
    public static final int getRecordSize2(String rs) {
        int ret = -1;
        try {
            RecordStore r = RecordStore.openRecordStore(rs, false);
            ret = r.getSizeAvailable();
            r.closeRecordStore();
        } catch (Exception e) {
        }
        return ret;
    }

    // Flips the pixel rows of a PNG in place (bit 2: mirror each row, bit 1: reverse row order)
    // and rewrites the IDAT checksums so the data can be decoded again.
    public static final void decodePng(byte[] pngData, int offset, int colorMode) {
        // A colorMode of 0 leaves the bytes untouched. Bit 2 mirrors each row and bit 1 reverses
        // the row order, so 3 does both.
        if (0 != colorMode) {
            int width    = 0;
            int height   = 0;
            byte bitDepth = 0;
            data    = pngData;
            // The chunk walk starts 8 bytes past offset, skipping the PNG signature. readInt and
            // writeInt work through the shared data and dataPos fields.
            dataPos = offset + 8;
            while (true) {
                int chunkLen = readInt();
                int chunkType = readInt();
                switch (chunkType) {
                case 1229472850:  // IHDR
                    width    = readInt();
                    height   = readInt();
                    bitDepth = pngData[dataPos];
                    // After width and height dataPos is 8 bytes into the IHDR data; stepping back
                    // lets the common skip below pass over the whole data and its CRC.
                    dataPos -= 8;
                    break;

                case 1229209940:  // IDAT
                    // Bytes per row, rounded up: for example, bitDepth 4 and width 3 give (12 + 7)
                    // >> 3 = 2. Each stored row is a filter byte plus these, so rowStride is 3.
                    int lineBytes    = (bitDepth * width + 7 >> 3);
                    int pixelStart   = dataPos;
                    // Rows are read directly from 7 bytes into the IDAT data. Each row's first
                    // byte is its filter byte, which is why every row pointer starts one byte
                    // further on.
                    int bufStart     = 7 + pixelStart;
                    int rowStride    = 1 + lineBytes;
                    int totalData    = rowStride * height;
                    byte[] tempRow   = new byte[lineBytes];
                    if ((colorMode & 2) != 0) {
                        // At depth 8 a pixel is one byte, so mirroring a row just writes the saved
                        // copy back in reverse order. The extra increment steps over the next
                        // row's filter byte.
                        if (bitDepth == 8) {
                            int rowStart = bufStart + 1;
                            for (int y = 0; y < height; y++) {
                                int x = lineBytes;
                                System.arraycopy(pngData, rowStart, tempRow, 0, lineBytes);
                                for (int i = 0; i < width; i++) {
                                    pngData[rowStart++] = tempRow[--x];
                                }
                                rowStart++;
                            }
                        } else {
                            int rowStart      = bufStart + 1;
                            // For depths below 8, pixels are packed most-significant first. srcBit
                            // walks backward from the last pixel while dstBit walks forward, and
                            // mask picks out one pixel.
                            int mask          = (1 << bitDepth) - 1;
                            int pixelBitsTotal = width * bitDepth;
                            for (int y = 0; y < height; y++) {
                                System.arraycopy(pngData, rowStart, tempRow, 0, lineBytes);
                                if (pixelBitsTotal > 0) {
                                    pngData[rowStart] = 0;
                                }
                                // With bitDepth 4 and width 3, srcBit starts at 8, so pixel 2
                                // lands at bit 0, pixel 1 at bit 4 and pixel 0 at bit 8.
                                int srcBit  = pixelBitsTotal - 0 - bitDepth;
                                int dstBit  = 0;
                                while (dstBit < pixelBitsTotal) {
                                    int dstShift = 8 - bitDepth - (dstBit & 7);
                                    int dstByte  = dstBit >> 3;
                                    int srcShift = 8 - bitDepth - (srcBit & 7);
                                    // A destination byte is cleared when the first pixel enters
                                    // it, so the OR below never mixes in the old row contents.
                                    if ((dstBit & 7) == 0) {
                                        pngData[rowStart + dstByte] = 0;
                                    }
                                    int pixel = tempRow[srcBit >> 3] >> srcShift & mask;
                                    pngData[rowStart + dstByte] |= (pixel << dstShift);
                                    dstBit += bitDepth;
                                    srcBit -= bitDepth;
                                }
                                rowStart += rowStride;
                            }
                        }
                    }
                    if ((colorMode & 1) != 0) {
                        int rowStart = bufStart + 1;
                        int rowEnd   = rowStart + height * rowStride;
                        // Swaps row y with row height-1-y, copying only the pixel bytes so filter
                        // bytes stay in place. With an odd height the middle row is left alone.
                        for (int y = 0; y < height >> 1; y++) {
                            rowEnd -= rowStride;
                            System.arraycopy(pngData, rowEnd, tempRow, 0, lineBytes);
                            System.arraycopy(pngData, rowStart, pngData, rowEnd, lineBytes);
                            System.arraycopy(tempRow, 0, pngData, rowStart, lineBytes);
                            rowStart += rowStride;
                        }
                    }
                    // The last 4 bytes of the chunk data take the Adler-32 of the rewritten rows.
                    // The CRC that follows covers the chunk type (4 bytes before pixelStart) plus
                    // the data, so the edited image still decodes.
                    dataPos = pixelStart + chunkLen - 4;
                    writeInt(adler32(pngData, bufStart, totalData));
                    writeInt(crc32(pngData, pixelStart - 4, 4 + chunkLen));
                    return;
                }
                // Any other chunk is skipped: its data plus its 4-byte CRC.
                dataPos += chunkLen + 4;
            }
        }
    }

    private static int readInt() {
        return ((255 & data[dataPos++]) << 24) | ((255 & data[dataPos++]) << 16) | ((255 & data[dataPos++]) << 8) | (255 & data[dataPos++]);
    }

    private static void writeInt(int i) {
        data[dataPos++] = (byte) (i >> 24);
        data[dataPos++] = (byte) (i >> 16);
        data[dataPos++] = (byte) (i >> 8);
        data[dataPos++] = (byte) i;
    }

    private static Random random = null;

    private static byte[] data;

    private static int     dataPos;
    public static int[]    crcTable;
    public static final String[] levelNames;

    private static Object[][] frameTable;

    private static int[]  counts;

    private static byte[] resourceFlags;

    private static int[][] colorTable2;

    private static byte[][] fileIds;

    private static InputStream  inStream;

    private static DataInputStream dataIn;

    private static int lastFile;

    private static int streamPos;
    private static boolean initialized;

    private static int[]     baseIndex;
    private static int       progress;
    private static Object    cache;
    private static boolean   loaded;
    private static GameMidlet callback;
    private static Class     resourceClass;
    private static Hashtable classCache;
    public static int[]    indexOffsets;             
    public static final byte[] savedBytes;
    public static int     loadProgress;
    public static int     counter;
    public static final int[] rangeTable;
    public static final byte[] defaultFlags;
    /**
     * Standard CRC-32 as used by PNG. The 256-entry table is built on the first call and reused,
     * and the register starts at -1 with a final inversion.
     */
    public static final int crc32(byte[] data, int offset, int length) {
        if (crcTable == null) {
            int entry = 0;
            for (crcTable = new int[256]; entry < 256; entry++) {
                int crc = entry;
                for (int bit = 8; --bit >= 0;) {
                    if ((1 & crc) != 0) {
                        crc = -306674912 ^ (crc >>> 1);
                    } else {
                        crc >>>= 1;
                    }
                }
                crcTable[entry] = crc;
            }
        }
        int crc = -1;
        while (--length >= 0) {
            crc = crcTable[255 & (crc ^ data[offset++])] ^ (crc >>> 8);
        }
        return crc ^ -1;
    }

    /**
     * Standard Adler-32 sums starting at 1 and 0. Reducing modulo 65521 only every 5552 bytes
     * keeps the running sums from overflowing an int.
     */
    public static final int adler32(byte[] data, int offset, int length) {
        int i = 1;
        int sum = 0;
        while (length > 0) {
            int block = length < 5552 ? length : 5552;
            length -= block;
            while (block-- > 0) {
                i += (255 & data[offset++]);
                sum += i;
            }
            i %= 65521;
            sum %= 65521;
        }
        return (sum << 16) | i;
    }

    /**
     * Folds the angle into 0..90 and reads sineTable there, with 90 itself mapped to 256. The
     * result is shifted left by 2, so 90 gives 1024. For example, -200 becomes 200 with neg set,
     * then 160 with sine set, then 20. The two sign flips cancel, giving unsigned(sineTable[20])
     * << 2.
     */
    public static final int cosine(int angleDeg) {
        int sine = 0;
        int neg  = 0;
        if (angleDeg < 0) {
            angleDeg = -angleDeg;
            neg      = 1;
        }
        if (angleDeg >= 360) {
            angleDeg %= 360;
        }
        // Angles above 180 are mirrored to 360 - angle and flagged so the value is negated.
        if (angleDeg > 180) {
            angleDeg = 360 - angleDeg;
            sine     = 1;
        }
        // Angles in 91..180 map to 180 - angle with no sign change.
        if (angleDeg > 90 && angleDeg <= 180) {
            angleDeg = 180 - angleDeg;
        }
        int idx = angleDeg * 90 / 90;
        int val;
        if (idx < 90) {
            val = unsigned(sineTable[idx]);
        } else {
            val = 256;
        }
        if (0 != sine) {
            val *= -1;
        }
        if (neg != 0) {
            val *= -1;
        }
        return val << 2;
    }

    /**
     * Shifts the angle by 90 and reuses cosine's folding.
     */
    public static final int sine(int angleDeg) {
        return cosine(90 + angleDeg);
    }

    /**
     * Fixed-point scaling with 10 fraction bits. For example, 100 gives (18000 << 10) / 3216 =
     * 5731, and 5731 >> 10 = 5.
     */
    public static final int toDegrees(int deg) {
        return (deg * 180 << 10) / 3216 >> 10;
    }

    /**
     * Turns a signed byte into 0..255; for example, -1 gives 255.
     */
    public static final int unsigned(byte b) {
        return (256 + (int) b) % 256;
    }

    /**
     * Must run before any load or getter. counts and resourceFlags become the shared rangeTable
     * and defaultFlags arrays, so flag edits below also change defaultFlags.
     */
    public static final void init(GameMidlet parent) {
        callback = parent;
        resourceClass = parent.getClass();
        counts = rangeTable;
        resourceFlags = defaultFlags;
        int total = 0;
        int numTypes = counts.length;
        frameTable = new Object[numTypes][];
        baseIndex = new int[numTypes];
        // Type 0 is not a real type. With counts {0,3,2}, baseIndex[1] = 0 and baseIndex[2] = 3,
        // so flag slot baseIndex[t] + i belongs to entry i of type t.
        for (int i = 1; i < numTypes; i++) {
            int count = counts[i];
            if (count > 0) {
                frameTable[i] = new Object[count];
            }
            baseIndex[i] = total;
            total += count;
        }
        // Slot 0 holds the grand total (5 in the example), which loadAll uses as the progress
        // target.
        baseIndex[0] = total;
    }

    /**
     * Walks every entry in flag order, pausing while setPaused(true) is in force. Only entries
     * with bit 4 set that are not yet loaded (bit 8 clear) are read, through a standalone file
     * (bit 2) or a packed file (bit 0x40). The shared packed stream is closed at the end even on
     * failure.
     */
    private static int loadAll() throws IOException, RecordStoreException {
        try {
            int offset = 0;
            for (int t = 1; t < counts.length; ++t) {
                int count = counts[t];
                if (count < 1) {
                    continue;
                }
                for (int i = 0; i < count; ++i) {
                    waitWhilePaused();
                    byte flag = resourceFlags[offset + i];
                    // Zero flags and already loaded entries still advance progress, so the count
                    // can reach baseIndex[0].
                    if (0 != flag && (flag & 8) == 0) {
                        if ((flag & 4) != 0) {
                            if ((flag & 2) != 0) {
                                loadResource(t, i);
                            } else if ((flag & 0x40) != 0) {
                                loadPackedResource(t, i);
                            }
                        }
                        GameMidlet.reportProgress(++progress, baseIndex[0]);
                        Thread.yield();
                    } else {
                        ++progress;
                    }
                }
                offset += count;
            }
        } finally {
            closeStreams((OutputStream) null);
        }
        return 0;
    }

    /**
     * Polls every 100 ms while the loaded flag set by setPaused is true. The flag is read under
     * the cache lock so setPaused's change is seen.
     */
    private static void waitWhilePaused() {
        while (true) {
            synchronized (cache) {
                if (!loaded) {
                    break;
                }
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Ignores its argument. Clearing initialized makes the next packed load close its stream after
     * reading.
     */
    private static void closeStreams(OutputStream out) {
        try {
            if (inStream != null) {
                inStream.close();
            }
        } catch (Exception e) {
        }
        inStream = null;
        dataIn = null;
        initialized = false;
    }

    /**
     * Loads count consecutive entries of one type, optionally dropping each from the cache
     * straight after copying its reference. A null arr is replaced by a new array of count.
     */
    public static final Object[] loadResources(Object[] arr, int type, int startIndex, int count, boolean unloadAfter) {
        Object[] result = arr;
        if (result == null) {
            result = new Object[count];
        }
        // While initialized is true, loadPackedResource keeps its file stream open, so consecutive
        // entries in the same .rpk are read with forward skips instead of reopening.
        initialized = true;
        for (int i = 0; i < count; i++) {
            waitWhilePaused();
            // Cleared before the last entry so that load closes the shared stream.
            if (i == count - 1) {
                initialized = false;
            }
            // The slot is cleared first so the previous object is not referenced while the new one
            // loads.
            result[i] = null;
            result[i] = getBytes(type, startIndex);
            if (unloadAfter) {
                unload(type, startIndex);
            }
            startIndex++;
            Thread.yield();
            GameMidlet.reportProgress(i, count);
        }
        return result;
    }

    /**
     * -1 means no image. The low 16 bits are the image index and the high bits are the variant:
     * 0x00030005 gives image 5, variant 3.
     */
    public static final Image getImageByCode(int imageCode) {
        if (imageCode == -1) {
            return null;
        }
        return getImageVariant(imageCode & 0xFFFF, imageCode >> 16);
    }

    /**
     * Type 1 is the image type. Entries flagged 0x20 are kept as PNG bytes and decoded on every
     * call. A non-zero variant overwrites the bytes from offset 41 with the type-6 resource of
     * that number, then restores them after createImage so the cached bytes stay unchanged.
     */
    public static final Image getImageVariant(int imageId, int variantIndex) {
        Object colorData = null;
        if (imageId == -1) {
            return null;
        }
        if (frameTable[1][imageId] == null) {
            loadResource(1, imageId);
        }
        Object img;
        if ((resourceFlags[baseIndex[1] + imageId] & 0x20) != 0) {
            byte[] imgData  = (byte[]) frameTable[1][imageId];
            Object originPal = null;
            int palLen       = 0;
            if (variantIndex != 0) {
                originPal     = (byte[]) getBytes(6, variantIndex);
                palLen        = ((byte[]) originPal).length;
                colorData     = new byte[palLen];
                System.arraycopy(imgData, 41, colorData, 0, palLen);
                System.arraycopy((byte[]) originPal, 0, imgData, 41, palLen);
            }
            img = Image.createImage(imgData, 0, imgData.length);
            if (variantIndex != 0) {
                System.arraycopy((byte[]) colorData, 0, imgData, 41, palLen);
            }
        } else {
            img = (Image) frameTable[1][imageId];
        }
        return (Image) img;
    }

    /**
     * Loads on first use. If loading fails the slot stays null, so the cast returns null.
     */
    public static final byte[] getBytes(int type, int index) {
        if (frameTable[type][index] == null) {
            loadResource(type, index);
        }
        return (byte[]) frameTable[type][index];
    }

    public static final DataInputStream openResourceStream(int type, int index) {
        InputStream stream = getResourceStream(type, index);
        DataInputStream ds = new DataInputStream(stream);
        return ds;
    }

    /**
     * Unloaded standalone entries stream straight from their file. Unloaded packed entries open
     * their .rpk and skip to the entry's offset, without an end limit. Anything else, including
     * loaded entries, is served from the in-memory bytes.
     */
    public static final InputStream getResourceStream(int type, int index) {
        InputStream stream = null;
        byte flag = resourceFlags[baseIndex[type] + index];
        if ((flag & 8) == 0 && (flag & 2) != 0) {
            StringBuffer sb = new StringBuffer();
            sb.append("/");
            sb.append(index);
            sb.append(levelNames[type]);
            stream = resourceClass.getResourceAsStream(sb.toString());
        } else if ((flag & 8) == 0 && (flag & 0x40) != 0) {
            stream = resourceClass.getResourceAsStream(new StringBuffer().append("/").append(fileIds[type][index]).append(".rpk").toString());
            try {
                if (colorTable2[type][index] > 0) {
                    stream.skip(colorTable2[type][index]);
                }
            } catch (Exception e) {
            }
        } else {
            stream = new ByteArrayInputStream(getBytes(type, index));
            return stream;
        }
        return stream;
    }

    /**
     * Reads the packed-file index "/1.rpk": for each type from 1 up, a count, then count pairs of
     * an int offset and a byte file number. These are stored at positions 1..count, so slot 0 is
     * unused.
     */
    public static final void loadIndex() throws IOException {
        InputStream stream = resourceClass.getResourceAsStream(new StringBuffer().append("/").append(1).append(".rpk").toString());
        DataInputStream ds = new DataInputStream(stream);
        colorTable2 = new int[counts.length][];
        fileIds    = new byte[counts.length][];
        for (int type = 1; type < counts.length; ++type) {
            int count = ds.readInt();
            colorTable2[type] = new int[count + 1];
            fileIds[type] = new byte[count + 1];
            for (int i = 1; i <= count; ++i) {
                colorTable2[type][i] = ds.readInt();
                fileIds[type][i] = ds.readByte();
            }
        }
        ds.close();
    }

    public static final void loadPackedResource(int type, int index) {
        try {
            int  base = baseIndex[type];
            byte flag = resourceFlags[base + index];
            if ((flag & 8) == 0) {
                if ((flag & 0x40) == 0) {
                    throw new IOException(new StringBuffer().append("err res:").append(type).append(",").append(index).toString());
                }
                if (colorTable2 == null) {
                    loadIndex();
                }
                // A negative start offset means read from the file's beginning; its length then
                // comes from the next entry's offset as is.
                int rawOffset   = colorTable2[type][index];
                int startOffset = rawOffset;
                if (startOffset < 0) {
                    startOffset = 0;
                }
                int endOffset = colorTable2[type][index + 1];
                // The open stream is reused only for the same file when the target lies at or
                // after the current position, because it can only skip forward. Otherwise the file
                // is reopened and skipped from its start.
                if (inStream == null || lastFile != fileIds[type][index]
                        || streamPos > startOffset) {
                    if (inStream != null) {
                        inStream.close();
                        inStream = null;
                    }
                    inStream = resourceClass.getResourceAsStream(new StringBuffer().append("/").append(fileIds[type][index]).append(".rpk").toString());
                    dataIn      = new DataInputStream(inStream);
                    streamPos = dataIn.skipBytes(startOffset);
                } else {
                    streamPos += dataIn.skipBytes(startOffset - streamPos);
                }
                int i;
                lastFile = fileIds[type][index];
                // A negative next offset stores minus the length. For example, start 100 and end
                // 250 give 150 bytes, and end -40 gives 40.
                if (endOffset < 0) {
                    i = -endOffset;
                } else if (rawOffset < 0) {
                    i = endOffset;
                } else {
                    i = endOffset - startOffset;
                }
                byte[] data = new byte[i];
                streamPos += dataIn.read(data, 0, i);
                // Outside a loadResources batch the stream is closed after every entry.
                if (!initialized) {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                    }
                    dataIn      = null;
                    inStream = null;
                }
                int cat = type;
                // Flag 0x20 keeps even an image-type entry as raw bytes, which palette swaps and
                // flips need.
                if ((flag & 0x20) != 0) {
                    cat = 0;
                }
                switch (cat) {
                case 1:
                    frameTable[type][index] = Image.createImage(data, 0, data.length);
                    break;

                default:
                    frameTable[type][index] = data;
                    break;
                }
                // Bit 8 marks the entry as loaded. Any exception above is swallowed before this
                // point, so the bit stays clear and the next request tries again.
                resourceFlags[base + index] |= 8;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Standalone entries (bit 2) come from the path "/" + index + levelNames[type]; for example,
     * index 7 gives "/7" followed by that suffix. Image-type entries become Images unless flagged
     * 0x20. Packed entries go to loadPackedResource, and already loaded ones are left as they are.
     */
    public static final void loadResource(int type, int index) {
        try {
            int  base = baseIndex[type];
            byte flag = resourceFlags[base + index];
            if ((flag & 8) == 0) {
                if ((flag & 2) != 0) {
                    StringBuffer sb = new StringBuffer(8);
                    sb.append("/");
                    sb.append(index);
                    sb.append(levelNames[type]);
                    int cat = type;
                    if ((flag & 0x20) != 0) {
                        cat = 0;
                    }
                    switch (cat) {
                    case 1:
                        frameTable[1][index] = Image.createImage(sb.toString());
                        break;

                    default:
                        frameTable[type][index] = readFully(sb.toString());
                        break;
                    }
                } else if ((flag & 0x40) != 0) {
                    loadPackedResource(type, index);
                } else {
                    throw new IOException(new StringBuffer().append("err res:").append(type).append(",").append(index).toString());
                }
                // Set even after the packed branch, which sets it itself on success.
                resourceFlags[base + index] |= 8;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the whole resource through a 5120-byte buffer into a growing byte array until read
     * returns 0 or -1.
     */
    public static final byte[] readFully(String name) throws IOException {
        byte[] buf = new byte[5120];
        InputStream input = resourceClass.getResourceAsStream(name);
        DataInputStream dataInput    = new DataInputStream(input);
        ByteArrayOutputStream baos  = new ByteArrayOutputStream();
        int bytesRead;
        int bufCount = buf.length;
        while ((bytesRead = dataInput.read(buf, 0, bufCount)) > 0) {
            baos.write(buf, 0, bytesRead);
        }
        input.close();
        return baos.toByteArray();
    }

    /**
     * Checks every array bound first, so it returns false instead of throwing before init or for
     * out-of-range arguments.
     */
    public static final boolean isLoaded(int type, int index) {
        return frameTable != null && frameTable.length > type
               && frameTable[type] != null && frameTable[type].length > index && frameTable[type][index] != null;
    }

    /**
     * -1 is treated as no entry.
     */
    public static final boolean unload(int type, int index) {
        if (index == -1) {
            return false;
        }
        if (frameTable[type][index] != null) {
            int base = baseIndex[type];
            frameTable[type][index] = null;
            // Clearing bit 8 lets a later getter or loadAll read the entry again.
            resourceFlags[base + index] &= ~8;
            return true;
        }
        return false;
    }

    /**
     * Reports 0 on success, 4 when the record store is full, 3 for other record store errors and 2
     * for anything else. The full-store catch must come first because it is the subclass.
     */
    public static final void loadAllNotify() {
        try {
            int result = 0;
            result = loadAll();
            callback.notifyResult(result, (Object) null);
        } catch (RecordStoreFullException fe) {
            callback.notifyResult(4, (Object) null);
        } catch (RecordStoreException re) {
            callback.notifyResult(3, (Object) null);
        } catch (Exception e) {
            callback.notifyResult(2, (Object) null);
        }
    }

    /**
     * Any loader waiting in waitWhilePaused resumes once this is set to false.
     */
    public static final void setPaused(boolean val) {
        synchronized (cache) {
            loaded = val;
        }
    }

    /**
     * Prefix sums over rangeTable including slot 0: {0,3,2} gives {0,0,3}. It also creates the
     * variant cache that getCachedImage needs.
     */
    public static final void initOffsets() {
        int offset = 0;
        indexOffsets = new int[rangeTable.length];
        for (int i = 0; i < rangeTable.length; i++) {
            indexOffsets[i] = offset;
            offset += rangeTable[i];
        }
        classCache = new Hashtable(100);
    }

    /**
     * Draws only the region (xScr, yScr, width, height) of img by moving the whole image and
     * clipping to the region.
     */
    public static final void drawRegion(Graphics g, Image img, int xScr, int yScr, int width, int height, int transform, int x, int y, int anchor) {
        int srcX = xScr;
        int srcY = yScr;
        int srcW = width;
        int srcH = height;
        int clipX = g.getClipX(), clipY = g.getClipY();
        int clipR = clipX + g.getClipWidth(), clipB = clipY + g.getClipHeight();
        int imgW  = img.getWidth(),
            imgH  = img.getHeight();
        // Transforms 1, 2 and 3 mirror the source rectangle vertically, horizontally or both. This
        // matches an image that has already been flipped the same way.
        switch (transform) {
        case 1:
            srcY = imgH - (yScr + height);
            break;

        case 2:
            srcX = imgW - (xScr + width);
            break;

        case 3:
            srcX = imgW - (xScr + width);
            srcY = imgH - (yScr + height);
            break;
        }
        // When the region is the whole image no clip is needed, so the clip is never changed.
        boolean fullMode = imgW != width
                           || imgH != height;
        // Anchor bits follow the MIDP Graphics values: 1 centres horizontally, 8 right-aligns, 2
        // centres vertically and 32 bottom-aligns. For example, width 16 at x 50 centred gives x
        // 42.
        if ((anchor & 1) != 0) {
            x -= srcW >> 1;
        } else if ((anchor & 8) != 0) {
            x -= srcW;
        }
        if ((anchor & 2) != 0) {
            y -= srcH >> 1;
        } else if ((anchor & 32) != 0) {
            y -= srcH;
        }

        int dx1 = x, dy1 = y, dx2 =
                x + srcW, dy2 = y + srcH;
        // The clip is the intersection of the destination rectangle and the current clip. An empty
        // intersection draws nothing.
        if (fullMode) {
            if (dx1 < clipX) {
                dx1 = clipX;
            }
            if (dy1 < clipY) {
                dy1 = clipY;
            }
            if (dx2 > clipR) {
                dx2 = clipR;
            }
            if (dy2 > clipB) {
                dy2 = clipB;
            }
            if (dy2 <= dy1) {
                return;
            }
            if (dx2 <= dx1) {
                return;
            }
            g.setClip(dx1, dy1, dx2 - dx1, dy2 - dy1);
        }
        // 20 is TOP|LEFT, so the region's corner lands at (x, y).
        g.drawImage(img, x - srcX, y - srcY, 20);
        // Restores the caller's clip after the draw.
        if (fullMode) {
            g.setClip(clipX, clipY, clipR - clipX, clipB - clipY);
        }
    }

    public static final Image getImageAt(int index, int pal) {
        return getCachedImage(index, pal, 0);
    }

    /**
     * Images kept as bytes (flag 0x20) are built once per palette and transform combination and
     * then cached. Other images come straight from the shared cache without palette or transform.
     * Any exception gives null.
     */
    public static final Image getCachedImage(int index, int pal, int transform) {
        try {
            Image img = null;
            if ((defaultFlags[indexOffsets[1] + (index & 65535)] & 0x20) != 0) {
                // Packs the variant into one key: index 5, palette 2 and transform 1 give
                // 0x01020005. This holds only while the index fits in 16 bits and the palette in
                // 8.
                Integer key = new Integer(index | pal << 16 | transform << 24);
                Image   val = null;
                img = (val = (Image) classCache.get(key));
                if (val == null) {
                    img = transform == 0 ? getImageVariant(index, pal) : createTintedImage(index, pal, transform);
                    if (img != null) {
                        classCache.put(key, img);
                    }
                }
            } else {
                img = getImageVariant(index, 0);
            }
            return img;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a recoloured, flipped image from the cached PNG bytes and then restores those bytes,
     * so later calls see the unmodified data.
     */
    private static Image createTintedImage(int index, int pal, int transform) {
        byte[]   origPal = null;
        byte[]   imgData = (byte[]) getBytes(1, index);
        int palSize = 0;
        if (pal != 0) {
            origPal = (byte[]) getBytes(6, pal);
            palSize    = origPal.length;
            // The original bytes from offset 41 are kept in savedBytes, which must be at least as
            // long as the type-6 resource.
            System.arraycopy(imgData, 41, savedBytes, 0, palSize);
            System.arraycopy(origPal, 0, imgData, 41, palSize);
        }
        int type = 0;
        switch (transform) {
        case 1:
            type = 1;
            break;

        case 2:
            type = 2;
            break;

        case 3:
            type = 3;
            break;
        }
        // Transform 1 gives decodePng mode 1 (row order reversed), 2 mirrors each row, and 3 does
        // both.
        decodePng(imgData, 0, type);
        Image img = Image.createImage(imgData, 0, imgData.length);
        // Each flip undoes itself, so a second identical pass puts the pixel bytes and checksums
        // back as they were.
        decodePng(imgData, 0, type);
        if (pal != 0) {
            System.arraycopy(savedBytes, 0, imgData, 41, palSize);
        }
        return img;
    }

    public static final void preload(int table, int index) {
        removeEntry(table, index, 0);
    }
}
