package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/**
 * The short[6] sprite state: [0] template, [1] frame, [2] countdown, [3] total time, [4] anchor,
 * [5] bits 1 loop, 2 ended, 4 frame changed (the last two for this call only).
 */
public class StateBitsTest {
    short[] r = new short[6];

    @Before
    public void templates() {
        // template 0: frames 7, 8, 9 for 100, 50, 30 ms; template 1: one frame for 40 ms
        FrameDataLoader.pairTable = new short[][] {{3, 7, 100, 8, 50, 9, 30}, {1, 7, 40}};
        StateBits.clearState(r);
    }

    static void step(short[] r, int ms, int frame, int countdown, int bits) {
        StateBits.stepBits(r, ms);
        assertEquals("frame", frame, r[1]);
        assertEquals("countdown", countdown, r[2]);
        assertEquals("bits", bits, r[5] & 6);
    }

    @Test
    public void stepBitsAdvancesOneFrameAtATimeAndMarksTheEnd() {
        StateBits.setTemplate(r, (short) 0);
        assertEquals(4, r[5] & 6);
        step(r, 60, 0, 40, 0);
        step(r, 500, 1, 50, 4);
        step(r, 50, 2, 30, 4);
        step(r, 30, 0, 100, 6);
        r[5] &= ~1;
        step(r, 100, 1, 50, 4);
        step(r, 50, 2, 30, 4);
        step(r, 30, 2, 30, 6);

        short[] none = {-1, -1, -1, 0, 0, 1};
        StateBits.stepBits(none, 1000);
        assertArrayEquals(new short[] {-1, -1, -1, 0, 0, 1}, none);
    }

    @Test
    public void resetBitsRestartsTheSameTemplateAndTotalDelayFollowsSetBit() {
        r[4] = 8;
        StateBits.setTemplate(r, (short) 0);
        // The uncached total is the sum less one, as in the other build ([3] starts at -1).
        assertEquals(179, StateBits.totalDelay(r));
        r[5] &= ~1;
        step(r, 100, 1, 50, 4);
        step(r, 50, 2, 30, 4);
        step(r, 30, 2, 30, 6);
        StateBits.resetBits(r);
        assertArrayEquals(new short[] {0, 0, 100, 179, 8, 0}, r);
        step(r, 100, 1, 50, 4);

        StateBits.setTemplate(r, (short) 1);
        assertEquals(39, StateBits.totalDelay(r));
        short[] none = {-1, -1, -1, 0, 0, 1};
        StateBits.resetBits(none);
        assertArrayEquals(new short[] {-1, -1, -1, 0, 0, 1}, none);
    }
}
