package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import com.ixvovio.game.GameMIDletPunch;

/**
 * A fight result is saved in record 4 of s.dat (version 42); the start path reads it
 * back (the store passes loadSaveData's check, GameState.load restores the progress), and Career
 * then offers to continue.
 */
public class ProgressJobTest {
    @Test
    public void resultIsSavedAndReadBackOnStart() throws Exception {
        Emulator.start("600", "CHEATS_ENABLED: true");
        assertTrue("main menu shown", Emulator.waitScreen(1, 30000));
        assertEquals("nothing saved yet", 41, save().readInt());
        Emulator.keys("SOFT1", 50);
        Emulator.keys("SOFT1", 24);
        assertTrue(Emulator.waitWorldState(3, 15000));
        Emulator.keys("#", 60);                                // cheat key: win on points
        int points = GameState.score;
        assertTrue(points > 0);

        assertEquals(1186, record(4).length);
        DataInputStream in = save();
        assertEquals("version", 42, in.readInt());
        assertEquals("career table", 0, in.readByte());
        assertEquals("fights won in it", 1, in.readByte());
        in.readByte();
        assertEquals("resumes", 3, in.readByte());
        assertEquals("points", points, in.readInt());

        // Started again, the progress comes from the store alone.
        GameState.level = -1;
        GameState.levelStep = 0;
        GameState.score = 0;
        Method check = GameMIDletPunch.class.getDeclaredMethod("loadSaveData");
        check.setAccessible(true);
        assertTrue("the store passes the start check", (Boolean) check.invoke(Emulator.game));
        assertTrue(GameState.load(false));
        assertEquals(0, GameState.level);
        assertEquals(1, GameState.levelStep);
        assertEquals(points, GameState.score);
        Emulator.keys("SOFT2", 1);                             // No: back to the main menu
        Emulator.keys("SOFT1", 20);                            // Career offers the saved game
        assertEquals(StringTable.getString(26), Emulator.game.gameCanvas.getSelectedItem());
    }

    private static byte[] record(int id) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("s.dat", false);
        try {
            return rs.getRecord(id);
        } finally {
            rs.closeRecordStore();
        }
    }

    private static DataInputStream save() throws Exception {
        return new DataInputStream(new ByteArrayInputStream(record(4)));
    }
}
