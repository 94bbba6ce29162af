package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Survival (string 20) is hidden until unlocked; it starts the next stage at once, or asks
 * first on screen 20 when a run is saved.
 */
public class SurvivalJobTest {
    @Test
    public void survivalUnlocksStartsAndAsksToContinue() throws Exception {
        Emulator.clearRecordStores();
        Emulator.start("600", "CHEATS_ENABLED: true");
        assertTrue("main menu shown", Emulator.waitScreen(1, 30000));
        assertEquals(2, StringTable.stateFlags[2]);   // hidden
        Emulator.keys("DOWN DOWN DOWN SOFT1", 4);              // Options
        Emulator.keys("DOWN DOWN SOFT1 SOFT2", 1);             // the unlock toggle, then Back
        assertEquals(0, StringTable.stateFlags[2]);
        Emulator.keys("DOWN DOWN", 1);
        assertEquals(StringTable.getString(20), Emulator.game.gameCanvas.getSelectedItem());
        Emulator.keys("SOFT1", 24);                            // no saved run: the first stage starts
        assertEquals(2, Emulator.game.gameCanvas.state);
        assertEquals(1, GameWorld.mode);
        assertEquals(0, GameWorld.stepIndex);

        // A won stage is saved and the run goes straight on to the next one.
        assertTrue(Emulator.waitWorldState(3, 15000));
        Emulator.key("#");
        for (int i = 0; i < 300 && GameWorld.stepIndex != 1; i++) Thread.sleep(50);
        assertEquals(1, GameWorld.stepIndex);
        assertEquals(1, GameState.runStep);
        // The next stage's intro starts while loading screen 45 still shows; keys wait for 24.
        assertTrue(Emulator.waitWorldState(3, 15000) && Emulator.waitScreen(24, 15000));
        Emulator.keys("SOFT1", 25);                            // pause
        Emulator.keys("DOWN DOWN DOWN SOFT1", 0);              // Quit fight
        Emulator.keys("DOWN SOFT1", 1);                        // Yes
        Emulator.keys("DOWN DOWN SOFT1", 20);                  // Survival asks first
        assertEquals(StringTable.getString(26), Emulator.game.gameCanvas.getSelectedItem());
        Emulator.keys("SOFT1", 24);                            // Continue at the saved stage
        assertEquals(1, GameWorld.mode);
        assertEquals(1, GameWorld.stepIndex);
    }
}
