package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.Test;

/**
 * Challenges lists the classes (52), a class lists its tables (53/54/55), a table shows
 * its criteria (56), and OK starts the challenge fight in mode 3.
 */
public class ChallengeJobTest {
    @Test
    public void challengeShowsCriteriaAndStarts() throws Exception {
        Emulator.clearRecordStores();
        Emulator.start("600");
        assertTrue("main menu shown", Emulator.waitScreen(1, 30000));
        Emulator.keys("DOWN SOFT1", 52);
        assertEquals(StringTable.getString(36), Emulator.game.gameCanvas.getSelectedItem());
        Emulator.keys("DOWN SOFT1", 54);                       // Medium
        assertEquals("Medium Trial", Emulator.game.gameCanvas.getSelectedItem());
        Emulator.keys("SOFT1", 56);
        Field items = GameScreen.class.getDeclaredField("items");
        items.setAccessible(true);
        String shown = Arrays.toString((String[]) items.get(Emulator.game.gameCanvas));
        assertTrue(shown, shown.contains(StringTable.getString(94)));   // criterion bit 2
        Emulator.keys("SOFT2", 54);                            // Back
        Emulator.keys("SOFT1", 56);
        Emulator.keys("SOFT1", 24);
        assertEquals(2, Emulator.game.gameCanvas.state);
        assertEquals(3, GameWorld.mode);
        assertEquals(2, GameWorld.levelIndex);       // career table, Easy Trial, Medium Trial
        assertEquals(4, GameWorld.inputFlags);
    }
}
