package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Records opens screen 30, then career (80), challenges (82, 83-85) and survival, each list on screen 46. */
public class RecordsJobTest {
    @Test
    public void recordsShowNumberedLists() throws Exception {
        Emulator.start("600");
        assertTrue("main menu shown", Emulator.waitScreen(1, 30000));
        // Saved results: one value per history row and survival counter, so each list tells its row.
        for (int r = 0; r < 4; r++) GameState.history[r][0] = 100 + r;
        GameState.counters[0] = 7;

        Emulator.keys("DOWN DOWN SOFT1", 30);                 // Career, Challenges, Records
        Emulator.keys("SOFT1", 80);
        Emulator.keys("SOFT1", 46);
        assertList(StringTable.hintsA[0] + "\nRecords", 100);
        Emulator.keys("SOFT2", 80);
        Emulator.keys("SOFT2", 30);
        Emulator.keys("DOWN SOFT1", 82);
        for (int c = 0; c < 3; c++) {
            Emulator.keys("DOWN DOWN ".substring(0, 5 * c) + "SOFT1", 83 + c);  // the list opens at Easy each time
            Emulator.keys("SOFT1", 46);
            assertList(new String[][] {StringTable.hintsB, StringTable.hintsC, StringTable.hintsD}[c][0] + "\nRecords", 101 + c);
            Emulator.keys("SOFT2", 83 + c);
            Emulator.keys("SOFT2", 82);
        }
        Emulator.keys("SOFT2", 30);
        Emulator.keys("SOFT2", 1);

        // Survival joins both menus once the career table is finished.
        GameState.bits = 1 << (GameWorld.zeroTypeCount - 1);
        GameState.syncTables();
        Emulator.keys("DOWN DOWN DOWN SOFT1", 30);            // Career, Challenges, Survival, Records
        Emulator.keys("DOWN DOWN SOFT1", 46);
        assertList("Survival\nRecords", 7);
    }


    private static void assertList(String title, int first) {
        assertEquals(title, Emulator.game.detailText);
        assertEquals("1. " + first + "\n2. 0\n3. 0\n4. 0\n5. 0\n", Emulator.game.titleText);
    }
}
