package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import com.ixvovio.game.GameMIDletPunch;

/** The Exit entry asks on screen 0; "Yes" ends the MIDlet (destroyApp, notifyDestroyed). */
public class ExitJobTest {
    @Test
    public void exitEntryConfirmsAndEndsTheMidlet() throws Exception {
        Emulator.start("600");
        assertTrue("main menu shown", Emulator.waitScreen(1, 30000));
        GameMIDletPunch game = Emulator.game;
        for (int i = 0; i < 7; i++) Emulator.key("DOWN");  // Exit is the last entry
        assertEquals(StringTable.getString(124), game.gameCanvas.getSelectedItem());
        Emulator.key("SOFT1");
        assertTrue(Emulator.waitScreen(0, 5000));
        assertEquals(StringTable.getString(12), game.currentMenuTitle);
        Emulator.key("DOWN");                               // Yes
        Emulator.key("SOFT1");
        Thread.sleep(500);
        assertNull(GameMIDletPunch.instance);               // destroyApp ran
        assertNull(MIDletBridge.getMIDletContext(game));    // the host dropped the MIDlet
    }
}
