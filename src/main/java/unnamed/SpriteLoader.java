package unnamed;

import com.ixvovio.game.GameMIDletPunch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/*
 * Loads, caches and hands out game resources addressed by a type number and an index. init must
 * run first: it sizes resources and works out each type's starting slot in the per-entry flag
 * bytes of ResourceTable. Every getter then loads on demand. loadResource reads a standalone file,
 * and loadPackedResource reads a byte range of an .rpk file through one shared stream.
 */
public final class SpriteLoader {

    public static final String[] fileExtensions = new String[]{null, ".png", ".mid", null, null, ".dat", ".plt",
         ".gtf", ".mmf", ".mp3", ".wav", ".qcp", ".ott"};

    private static Object[][] resources;

    private static int[]  counts;

    private static byte[] resourceFlags;

    private static int[][] packOffsets;

    private static byte[][] fileIds;

    private static InputStream  inStream;

    private static DataInputStream dataIn;

    private static int lastFile;

    private static int streamPos;
    private static boolean keepStreamOpen;

    private static int[]     baseIndex;
    private static int       progress;
    private static Object    lock = new Object();
    private static boolean   suspended;
    private static GameMIDletPunch callback;
    private static Class     resourceClass;

    /**
     * Must run before any load or getter. counts and resourceFlags become the shared ResourceTable
     * sizes and flags arrays, so flag edits below also change ResourceTable.flags.
     */
    public static final void init(GameMIDletPunch parent) {
        callback = parent;
        resourceClass = parent.getClass();
        counts = ResourceTable.sizes;
        resourceFlags = ResourceTable.flags;
        int total = 0;
        int numTypes = counts.length;
        resources = new Object[numTypes][];
        baseIndex = new int[numTypes];
        // Type 0 is not a real type. With counts {0,3,2}, baseIndex[1] = 0 and baseIndex[2] = 3,
        // so flag slot baseIndex[t] + i belongs to entry i of type t.
        for (int i = 1; i < numTypes; i++) {
            int count = counts[i];
            if (count > 0) {
                resources[i] = new Object[count];
            }
            baseIndex[i] = total;
            total += count;
        }
        // Slot 0 holds the grand total (5 in the example), which loadAll uses as the progress
        // target.
        baseIndex[0] = total;
    }

    /**
     * Walks every entry in flag order, pausing while setSuspended(true) is in force. Only entries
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
                        GameMIDletPunch.setInstallProgress(++progress, baseIndex[0]);
                        Thread.yield();
                    } else {
                        ++progress;
                    }
                }
                offset += count;
            }
        } finally {
            closeStreams(null);
        }
        return 0;
    }

    /**
     * Polls every 100 ms while the suspended flag set by setSuspended is true. The flag is read
     * under the lock so setSuspended's change is seen.
     */
    private static void waitWhilePaused() {
        while (true) {
            synchronized (lock) {
                if (!suspended) {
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
     * Ignores its argument. Clearing keepStreamOpen makes the next packed load close its stream
     * after reading.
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
        keepStreamOpen = false;
    }

    /**
     * Loads count consecutive entries of one type, optionally dropping each from the cache
     * straight after copying its reference. A null arr is replaced by a new array of count.
     */
    public static final Object[] prepare(Object[] arr, int type, int startIndex, int count, boolean unloadAfter) {
        Object[] result = arr;
        if (result == null) {
            result = new Object[count];
        }
        // While keepStreamOpen is true, loadPackedResource keeps its file stream open, so
        // consecutive entries in the same .rpk are read with forward skips instead of reopening.
        keepStreamOpen = true;
        for (int i = 0; i < count; i++) {
            waitWhilePaused();
            // Cleared before the last entry so that load closes the shared stream.
            if (i == count - 1) {
                keepStreamOpen = false;
            }
            // The slot is cleared first so the previous object is not referenced while the new one
            // loads.
            result[i] = null;
            result[i] = loadData(type, startIndex);
            if (unloadAfter) {
                release(type, startIndex);
            }
            startIndex++;
            Thread.yield();
            GameMIDletPunch.setInstallProgress(i, count);
        }
        return result;
    }

    /**
     * -1 means no image. The low 16 bits are the image index and the high bits are the variant:
     * 0x00030005 gives image 5, variant 3.
     */
    public static final Image loadIcon(int imageCode) {
        if (imageCode == -1) {
            return null;
        }
        return loadSprite(imageCode & 0xFFFF, imageCode >> 16);
    }

    /**
     * Type 1 is the image type. Entries flagged 0x20 are kept as PNG bytes and decoded on every
     * call. A non-zero variant overwrites the bytes from offset 41 with the type-6 resource of
     * that number, then restores them after createImage so the cached bytes stay unchanged.
     */
    public static final Image loadSprite(int imageId, int variantIndex) {
        byte[] savedPalette = null;
        if (imageId == -1) {
            return null;
        }
        if (resources[1][imageId] == null) {
            loadResource(1, imageId);
        }
        Image img;
        if ((resourceFlags[baseIndex[1] + imageId] & 0x20) != 0) {
            byte[] imgData  = (byte[]) resources[1][imageId];
            byte[] palette = null;
            int palLen       = 0;
            if (variantIndex != 0) {
                palette       = loadData(6, variantIndex);
                palLen        = palette.length;
                savedPalette  = new byte[palLen];
                System.arraycopy(imgData, 41, savedPalette, 0, palLen);
                System.arraycopy(palette, 0, imgData, 41, palLen);
            }
            img = Image.createImage(imgData, 0, imgData.length);
            if (variantIndex != 0) {
                System.arraycopy(savedPalette, 0, imgData, 41, palLen);
            }
        } else {
            img = (Image) resources[1][imageId];
        }
        return img;
    }

    public static final Image loadImage(int imageId, int variantIndex) { return loadSprite(imageId, variantIndex); }

    /**
     * Loads on first use. If loading fails the slot stays null, so the cast returns null.
     */
    public static final byte[] loadData(int type, int index) {
        if (resources[type][index] == null) {
            loadResource(type, index);
        }
        return (byte[]) resources[type][index];
    }

    public static final Object readResource(int type, int index) { return loadData(type, index); }

    public static final DataInputStream openStream(int type, int index) {
        InputStream stream = getResourceStream(type, index);
        return new DataInputStream(stream);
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
            sb.append(fileExtensions[type]);
            stream = resourceClass.getResourceAsStream(sb.toString());
        } else if ((flag & 8) == 0 && (flag & 0x40) != 0) {
            stream = resourceClass.getResourceAsStream(new StringBuffer().append("/").append(fileIds[type][index]).append(".rpk").toString());
            try {
                if (packOffsets[type][index] > 0) {
                    stream.skip(packOffsets[type][index]);
                }
            } catch (Exception e) {
            }
        } else {
            stream = new ByteArrayInputStream(loadData(type, index));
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
        packOffsets = new int[counts.length][];
        fileIds    = new byte[counts.length][];
        for (int type = 1; type < counts.length; ++type) {
            int count = ds.readInt();
            packOffsets[type] = new int[count + 1];
            fileIds[type] = new byte[count + 1];
            for (int i = 1; i <= count; ++i) {
                packOffsets[type][i] = ds.readInt();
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
                if (packOffsets == null) {
                    loadIndex();
                }
                // A negative start offset means read from the file's beginning; its length then
                // comes from the next entry's offset as is.
                int rawOffset   = packOffsets[type][index];
                int startOffset = rawOffset;
                if (startOffset < 0) {
                    startOffset = 0;
                }
                int endOffset = packOffsets[type][index + 1];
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
                int length;
                lastFile = fileIds[type][index];
                // A negative next offset stores minus the length. For example, start 100 and end
                // 250 give 150 bytes, and end -40 gives 40.
                if (endOffset < 0) {
                    length = -endOffset;
                } else if (rawOffset < 0) {
                    length = endOffset;
                } else {
                    length = endOffset - startOffset;
                }
                byte[] data = new byte[length];
                // read may return fewer bytes than asked; readFully fills the entry or throws.
                dataIn.readFully(data, 0, length);
                streamPos += length;
                // Outside a prepare batch the stream is closed after every entry.
                if (!keepStreamOpen) {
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
                    resources[type][index] = Image.createImage(data, 0, data.length);
                    break;

                default:
                    resources[type][index] = data;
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
     * Standalone entries (bit 2) come from the path "/" + index + fileExtensions[type]; for example,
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
                    sb.append(fileExtensions[type]);
                    int cat = type;
                    if ((flag & 0x20) != 0) {
                        cat = 0;
                    }
                    switch (cat) {
                    case 1:
                        resources[1][index] = Image.createImage(sb.toString());
                        break;

                    default:
                        resources[type][index] = readFully(sb.toString());
                        break;
                    }
                } else if ((flag & 0x40) != 0) {
                    loadPackedResource(type, index);
                } else {
                    throw new IOException(new StringBuffer().append("err res:").append(type).append(",").append(index).toString());
                }
                // The packed branch sets it itself, on success only, so a failed entry is retried.
                if ((flag & 2) != 0) {
                    resourceFlags[base + index] |= 8;
                }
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
        return resources != null && resources.length > type
               && resources[type] != null && resources[type].length > index && resources[type][index] != null;
    }

    /**
     * -1 is treated as no entry.
     */
    public static final boolean release(int type, int index) {
        if (index == -1) {
            return false;
        }
        if (resources[type][index] != null) {
            int base = baseIndex[type];
            resources[type][index] = null;
            // Clearing bit 8 lets a later getter or loadAll read the entry again.
            resourceFlags[base + index] &= ~8;
            return true;
        }
        return false;
    }

    public static final boolean flush(int type, int index) { return release(type, index); }

    /**
     * Reports 0 on success, 4 when the record store is full, 3 for other record store errors and 2
     * for anything else. The full-store catch must come first because it is the subclass.
     */
    public static final void runLoader() {
        try {
            int result = loadAll();
            callback.installFinished(result, null);
        } catch (RecordStoreFullException fe) {
            callback.installFinished(4, null);
        } catch (RecordStoreException re) {
            callback.installFinished(3, null);
        } catch (Exception e) {
            callback.installFinished(2, null);
        }
    }

    /**
     * Any loader waiting in waitWhilePaused resumes once this is set to false.
     */
    public static final void setSuspended(boolean val) {
        synchronized (lock) {
            suspended = val;
        }
    }
}
