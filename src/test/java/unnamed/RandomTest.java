package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

/** The record-store helpers the save data rests on, and the shared generator's draws. */
public class RandomTest {

    /** writeRecord fills the store with 1-byte records up to the id; deleteStore drops the whole store. */
    @Test
    public void recordHelpersFillReadAndDelete() throws Exception {
        Lcdui.install();
        assertTrue(Random.writeRecord("t.dat", 3, new byte[] {7, 8}));
        assertArrayEquals(new byte[] {0}, Random.readRecord("t.dat", 1));
        assertArrayEquals(new byte[] {0}, Random.readRecord("t.dat", 2));
        assertTrue(Random.writeRecord("t.dat", 1, new byte[] {1, 1, 1, 1}));
        assertArrayEquals(new byte[] {7, 8}, Random.readRecord("t.dat", 3));
        assertEquals(7, Random.openStream("t.dat", 3).readByte());
        assertNull("no fourth record was added", Random.readRecord("t.dat", 4));

        Random.deleteStore("t.dat");
        assertNull(Random.readRecord("t.dat", 1));
        assertNull(Random.openStream("t.dat", 3));
        assertNull(Random.readRecord("none.dat", 1));
    }

    /** randomRange(lo, hi) is lo + nextInt(hi - lo): one draw of the shared generator, hi excluded. */
    @Test
    public void randomRangeTakesOneDrawBelowHi() throws Exception {
        Field f = Random.class.getDeclaredField("random");
        f.setAccessible(true);
        f.set(null, new java.util.Random(5));
        java.util.Random same = new java.util.Random(5);
        for (int i = 0; i < 2000; i++) {
            assertEquals(-768 + Math.abs(same.nextInt()) % 1536, Random.randomRange(-768, 768));
        }
        assertEquals(Math.abs(same.nextInt()) % 10, Random.nextInt(10));
    }
}
