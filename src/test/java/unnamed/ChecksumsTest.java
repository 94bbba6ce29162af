/*
 * Checks Checksums.crc32 and adler32 against the JDK's CRC32 and Adler32 over an 11000-byte slice
 * at offset 5.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.zip.Adler32;
import java.util.zip.CRC32;
import org.junit.Test;

/** Image 329 is re-checksummed after its rows are rewritten: both sums must match zlib's. */
public class ChecksumsTest {
    @Test
    public void crcAndAdlerMatchZlibOverLongRuns() {
        byte[] data = new byte[12000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31 + 7);
        CRC32 crc = new CRC32();
        crc.update(data, 5, 11000);
        Adler32 adler = new Adler32();
        adler.update(data, 5, 11000);
        // getValue returns a long with the 32-bit sum in its low bits, so it is narrowed to int.
        assertEquals((int) crc.getValue(), Checksums.crc32(data, 5, 11000));
        assertEquals((int) adler.getValue(), Checksums.adler32(data, 5, 11000));
        // An empty range leaves the CRC at 0.
        assertEquals(0, Checksums.crc32(data, 0, 0));
    }
}
