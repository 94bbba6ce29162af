package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game starts, loads, shows the intro and splash, and reaches the main menu. */
public class StartJobTest {
    @Test
    public void startReachesMainMenuAndTakesKeys() throws Exception {
        Emulator.clearRecordStores();                // a finished career would unlock survival
        Emulator.start("600");
        assertTrue("main menu shown", Emulator.waitScreen(1, 30000));
        assertEquals(3, Emulator.game.gameCanvas.state);
        assertEquals("Career", StringTable.menuItems[0]);
        assertEquals(2, StringTable.stateFlags[2]); // survival stays hidden until unlocked
        assertEquals(StringTable.getString(17), Emulator.game.gameCanvas.getSelectedItem());
        Emulator.key("DOWN");                        // the cursor moves past the hidden entry
        Emulator.key("DOWN");
        assertEquals(StringTable.getString(21), Emulator.game.gameCanvas.getSelectedItem());
        Emulator.shot("target/start-menu.png");
    }
}
