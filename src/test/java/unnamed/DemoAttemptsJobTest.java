package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The third game started from the menu ends the demo: its load finishes, then screen 35
 * shows string 157 and the game thread ends.
 */
public class DemoAttemptsJobTest {
    @Test
    public void thirdGameEndsTheDemo() throws Exception {
        Emulator.clearRecordStores();
        Emulator.start("600");
        assertTrue("main menu shown", Emulator.waitScreen(1, 30000));
        for (int i = 0; i < 2; i++) {
            Emulator.keys("SOFT1", 50);                         // Career
            Emulator.keys("SOFT1", 24);                         // a fight starts
            assertTrue(Emulator.waitWorldState(3, 15000));
            Emulator.keys("SOFT1", 25);                         // pause
            Emulator.keys("DOWN DOWN DOWN DOWN SOFT1", 0);      // Quit fight
            Emulator.keys("DOWN SOFT1", 1);                     // Yes
        }
        assertEquals(2, GameWorld.attempts);
        Emulator.keys("SOFT1", 50);
        Emulator.keys("SOFT1", 35);                             // the third game
        Thread.sleep(1000);                            // its load ends behind screen 35
        assertEquals(35, Emulator.game.currentScreen);
        assertEquals(StringTable.getString(157), Emulator.game.titleText);
        assertPlayStopped();
    }

    /** World updates are off and the game thread has ended (its frame counter stands still). */
    static void assertPlayStopped() throws InterruptedException {
        assertFalse(GameState.active);
        int frames = GameState.frameCount;
        Thread.sleep(300);
        assertEquals(frames, GameState.frameCount);
    }
}
