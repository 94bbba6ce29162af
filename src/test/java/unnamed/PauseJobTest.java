package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The pause soft key, or the host's pause, stops the fight on screen 25, which resumes,
 * shows help and options and comes back, retries the fight for a continue, and quits through
 * screen 0 to the main menu.
 */
public class PauseJobTest {
    @Test
    public void pauseMenuResumesRetriesAndQuits() throws Exception {
        Emulator.start("600");
        assertTrue("main menu shown", Emulator.waitScreen(1, 30000));
        Emulator.keys("SOFT1", 50);
        Emulator.keys("SOFT1", 24);
        Emulator.fight();

        Emulator.keys("SOFT1", 25);                            // the pause soft key
        assertEquals(StringTable.getString(140), Emulator.game.gameCanvas.getSelectedItem());
        int clock = GameWorld.timeRemaining;
        Thread.sleep(1000);
        assertEquals("the fight stands still", clock, GameWorld.timeRemaining);
        Emulator.keys("DOWN DOWN SOFT1", 5);                   // Help
        Emulator.keys("SOFT2", 25);
        Emulator.keys("DOWN DOWN DOWN SOFT1", 4);              // Options
        Emulator.keys("SOFT2", 25);
        Emulator.keys("SOFT1", 24);                            // Resume
        Thread.sleep(1000);
        assertTrue("the fight goes on", GameWorld.timeRemaining < clock);

        Emulator.hostPause(true);                     // the host pauses the MIDlet
        assertTrue(Emulator.waitScreen(25, 5000));
        Emulator.hostPause(false);
        Thread.sleep(500);
        assertEquals("resuming the host keeps the pause menu", 25, Emulator.game.currentScreen);

        int continues = GameState.retries;
        Emulator.keys("DOWN SOFT1", 0);                        // Retry fight
        assertEquals(StringTable.getString(49), Emulator.game.currentMenuTitle);
        Emulator.keys("DOWN SOFT1", 24);                       // Yes
        assertTrue(Emulator.waitWorldState(3, 15000));
        assertEquals("a retry costs a continue", continues - 1, GameState.retries);
        assertEquals(180000, GameWorld.timeRemaining);

        Emulator.fight();
        Emulator.keys("SOFT1", 25);
        Emulator.keys("DOWN DOWN DOWN DOWN SOFT1", 0);         // Quit fight
        assertEquals(StringTable.getString(14), Emulator.game.currentMenuTitle);
        Emulator.keys("SOFT1", 25);                            // No goes back
        Emulator.keys("DOWN DOWN DOWN DOWN SOFT1", 0);
        Emulator.keys("DOWN SOFT1", 1);                        // Yes
        assertEquals(-1, GameState.phase);
    }
}
