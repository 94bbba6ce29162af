package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import com.ixvovio.game.GameMIDletPunch;

/**
 * When the DEMO_TIME allowance (seconds) runs out, play stops, the game thread ends and
 * screen 35 shows string 157; its Start soft key ends the MIDlet. (Attempts: DemoAttemptsJobTest.)
 */
public class DemoLimitJobTest {
    @Test
    public void allowanceRunsOutDuringAFight() throws Exception {
        Emulator.clearRecordStores();
        long started = System.currentTimeMillis();
        Emulator.start("20");
        assertTrue("main menu shown", Emulator.waitScreen(1, 30000));
        Emulator.key("SOFT1");                         // Career
        assertTrue(Emulator.waitScreen(50, 5000));
        Emulator.key("SOFT1");                         // the first table: a fight starts
        assertTrue(Emulator.waitScreen(24, 5000));
        assertTrue("limit reached", Emulator.waitScreen(35, 30000));
        assertTrue(System.currentTimeMillis() - started >= 20000);
        assertEquals(StringTable.getString(157), Emulator.game.titleText);
        DemoAttemptsJobTest.assertPlayStopped();
        Emulator.key("SOFT2");                         // Start
        Thread.sleep(500);
        assertNull(GameMIDletPunch.instance);          // destroyApp ran
    }
}
