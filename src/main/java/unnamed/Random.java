package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * The shared random generator and the record-store helpers.
 */
public final class Random {

    private static java.util.Random random = null;

    /**
     * Random integer below the given bound; the generator is created on
     * first use.
     */
    public static final int nextInt(int bound) {
        if (random == null) {
            random = new java.util.Random(System.currentTimeMillis());
        }
        // A bound of 0 throws ArithmeticException.
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Random integer from lo up to but not including hi (half-open, like nextInt), taking one
     * value from the shared generator.
     */
    public static final int randomRange(int lo, int hi) {
        return lo + nextInt(hi - lo);
    }

    /**
     * Writes data as record recordId, creating the store if needed. Returns false on any failure,
     * and the store is then closed too.
     */
    public static final boolean writeRecord(String storeName, int recordId, byte[] data) {
        boolean ok = true;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            byte[] filler = new byte[]{0};
            // One-byte placeholder records are added until the store holds at least recordId
            // records, so setRecord has an entry to overwrite when IDs run from 1 upward.
            while (recordStore.getNumRecords() < recordId) {
                recordStore.addRecord(filler, 0, filler.length);
            }
            recordStore.setRecord(recordId, data, 0, data.length);
            recordStore.closeRecordStore();
        }
        catch (Exception e) {
            ok = false;
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
            catch (Exception x) {}
        }
        return ok;
    }

    /**
     * Returns a copy of the record, or null if the store or record cannot be read. A store that
     * does not exist is created empty, and the store is always closed.
     */
    public static final byte[] readRecord(String storeName, int recordId) {
        byte[] data = null;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            data = new byte[recordStore.getRecordSize(recordId)];
            byte[] record = recordStore.getRecord(recordId);
            System.arraycopy(record, 0, data, 0, data.length);
        }
        catch (InvalidRecordIDException e) {
        }
        catch (Exception e) {
        }
        finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
            catch (Exception e) {}
        }
        return data;
    }

    /**
     * Removes a record store; failures are ignored.
     */
    public static final void deleteStore(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
        }
        catch (Exception e) {
        }
    }

    /**
     * Returns null when readRecord yields no bytes; otherwise the stream reads from an in-memory
     * copy of those bytes.
     */
    public static final DataInputStream openStream(String storeName, int recordId) {
        DataInputStream ds = null;
        byte[] data = readRecord(storeName, recordId);
        if (data != null) {
            ds = new DataInputStream(new ByteArrayInputStream(data));
        }
        return ds;
    }

    /**
     * Opens the store only if it already exists (the false argument) and returns its free space.
     * Any failure, such as a missing store, gives -1.
     */
    public static final int sizeAvailable(String storeName) {
        int ret = -1;
        try {
            RecordStore recordStore = RecordStore.openRecordStore(storeName, false);
            ret = recordStore.getSizeAvailable();
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
        return ret;
    }
}
