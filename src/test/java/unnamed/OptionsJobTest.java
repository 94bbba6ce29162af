package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Method;
import org.junit.Test;
import com.ixvovio.game.GameMIDletPunch;

/**
 * Options toggles sound and vibration, saves them in s.dat record 3 and reads them back at
 * start; with CHEATS_ENABLED the "unlock" and "reset" toggles act on the save.
 */
public class OptionsJobTest {
    @Test
    public void togglesAreSavedRestoredAndCheatsAct() throws Exception {
        Emulator.start("600", "CHEATS_ENABLED: true");
        assertTrue("main menu shown", Emulator.waitScreen(1, 30000));
        Emulator.keys("DOWN DOWN DOWN SOFT1", 4);              // Career, Challenges, Records, Options
        assertEquals(StringTable.getString(145), Emulator.game.gameCanvas.getSelectedItem());
        Emulator.keys("SOFT1", 4);
        assertEquals(StringTable.getString(146), Emulator.game.gameCanvas.getSelectedItem());
        Emulator.keys("DOWN SOFT1", 4);
        assertEquals(StringTable.getString(150), Emulator.game.gameCanvas.getSelectedItem());
        Emulator.keys("DOWN SOFT1", 4);                        // unlock: survival shows on the main menu
        assertEquals(0, StringTable.stateFlags[2]);
        Emulator.keys("SOFT2", 1);
        assertArrayEquals(new byte[] {1, 1, 1, 0}, Random.readRecord("s.dat", 3));

        // A new start begins with every toggle off (initGame), then the loader reads record 3.
        boolean[] restored = GameMIDletPunch.toggleStates = new boolean[4];
        Method read = GameMIDletPunch.class.getDeclaredMethod("readSoundSettings");
        read.setAccessible(true);
        read.invoke(Emulator.game);
        assertArrayEquals(new boolean[] {true, true, true, false}, restored);

        Emulator.keys("DOWN DOWN DOWN DOWN SOFT1", 4);         // Survival now stands before Records
        assertEquals(StringTable.getString(146), Emulator.game.gameCanvas.getSelectedItem());
        Emulator.keys("DOWN DOWN DOWN SOFT1", 4);              // reset: the save is cleared
        assertEquals(2, StringTable.stateFlags[2]);
        DataInputStream save = Random.openStream("s.dat", 4);
        assertEquals(41, save.readInt());
    }
}
