package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Career lists the career tables on screen 50 (locked ones refused) and starts a fight;
 * with a career in progress screen 20 offers to continue or to start again (confirmed on 21);
 * finishing the table opens Survival.
 */
public class CareerJobTest {
    @Test
    public void careerStartsContinuesAndStartsAgain() throws Exception {
        Emulator.clearRecordStores();
        Emulator.start("600", "CHEATS_ENABLED: true");
        assertTrue("main menu shown", Emulator.waitScreen(1, 30000));
        Emulator.game.demoManager.settings.mode = 1;  // three games are started from the menu

        Emulator.keys("SELECT", 50);                           // FIRE acts as OK: Career opens, not Loading
        assertEquals("Rookie Circuit", Emulator.game.gameCanvas.getSelectedItem());
        TableLoader.shortTable[0][1] = 30;            // the table now needs an unearned bit
        GameState.syncTables();
        Emulator.keys("SOFT1", 50);                            // a locked table is refused
        Thread.sleep(500);
        assertEquals(50, Emulator.game.currentScreen);
        assertEquals(0, GameWorld.attempts);
        TableLoader.shortTable[0][1] = -1;
        GameState.syncTables();
        Emulator.keys("SOFT1", 24);
        assertEquals(2, Emulator.game.gameCanvas.state);
        assertEquals(0, GameWorld.mode);
        assertEquals(0, GameWorld.levelIndex);
        assertEquals(0, GameWorld.stepIndex);

        // Winning the first fight leaves a career in progress; "No" on the result goes to the menu.
        assertTrue(Emulator.waitWorldState(3, 15000));
        Emulator.keys("#", 60);
        assertEquals(0, GameState.level);
        Emulator.keys("SOFT2", 1);
        Emulator.keys("SOFT1", 20);                            // Career now asks first
        assertEquals(StringTable.getString(26), Emulator.game.gameCanvas.getSelectedItem());
        Emulator.keys("SOFT1", 24);                            // Continue: the second fight of the table
        assertEquals(1, GameWorld.stepIndex);

        // Starting again: screen 21 confirms, the progress is dropped, screen 50 picks the table.
        assertTrue(Emulator.waitWorldState(3, 15000));
        Emulator.keys("SOFT1", 25);                            // pause
        Emulator.keys("DOWN DOWN DOWN DOWN SOFT1", 0);         // Quit fight
        Emulator.keys("DOWN SOFT1", 1);                        // Yes
        Emulator.keys("SOFT1 DOWN", 20);
        assertEquals(StringTable.getString(25), Emulator.game.gameCanvas.getSelectedItem());
        Emulator.keys("SOFT1", 21);
        Emulator.keys("SOFT2", 20);                            // No goes back
        Emulator.keys("DOWN SOFT1", 21);
        Emulator.keys("SOFT1", 50);                            // Yes
        assertEquals(-1, GameState.level);
        Emulator.keys("SOFT1", 24);
        assertEquals(0, GameWorld.stepIndex);

        // Finishing the table clears the progress and opens Survival (bit 0 of the save's bits).
        assertEquals(2, StringTable.stateFlags[2]);
        assertTrue(Emulator.waitWorldState(3, 15000));
        Emulator.keys("#", 60);
        Emulator.keys("SOFT1", 24);
        assertTrue(Emulator.waitWorldState(3, 15000));
        Emulator.keys("#", 60);
        Emulator.keys("SOFT1", 72);                            // first table won
        Emulator.keys("SOFT1", 73);                            // last table won
        Emulator.keys("SOFT1", 1);
        assertEquals(-1, GameState.level);
        assertEquals(0, StringTable.stateFlags[2]);
    }
}
