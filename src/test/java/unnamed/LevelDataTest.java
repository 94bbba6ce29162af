/*
 * Reads the level resource 5/29 once for the whole class, actors first and then tables, from one
 * stream, and keeps the byte after them so a test can demand the stream ended there. The tests
 * walk every table row to check its opponent index and that its script resource exists. They then
 * parse the first career fight's script and check its action sets, target pages, taunt lists and
 * rate divisors against that opponent.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The level (5/29: actors, then tables) and the opponent scripts (5/(13 + stageSlot)) must parse to
 * their last byte through the program's readers and keep the rules a fight rests on.
 */
public class LevelDataTest {
    static int levelNextByte;

    @BeforeClass
    public static void readLevel() throws Exception {
        Lcdui.loader();
        FrameDataLoader.loadAll();
        DataInputStream in = ImageLoader.getResourceStream(5, 29);
        GameWorld.readActors(in);
        TableLoader.load(in);
        // A value of -1 here means the two readers together used up the file exactly; a leftover
        // byte would show as 0..255.
        levelNextByte = in.read();
    }

    @Test
    public void levelParsesToTheEndWithEnoughPlayerSetsAndTableRows() {
        assertEquals("bytes left over", -1, levelNextByte);
        assertTrue(FrameDataLoader.pairTable.length >= 198);
        int careers = 0;
        for (int t = 0; t < TableLoader.shortTable.length; t++) {
            short[] table = TableLoader.shortTable[t];
            if (table[0] == 0) careers++;
            assertTrue("tables sorted by type", t == 0 || TableLoader.shortTable[t - 1][0] <= table[0]);
            assertTrue("rows", table.length > 2);
            // Rows start at index 2 and take four shorts each, so row + 2 is the script slot that
            // names resource 5/(13 + slot).
            for (int row = 2; row < table.length; row += 4) {
                // Index 0 is the player actor, so an opponent must be at least 1.
                assertTrue("opponent", table[row] > 0 && table[row] < GameWorld.actors.length);
                assertTrue("script", SpriteLoader.loadData(5, 13 + table[row + 2]) != null);
            }
        }
        assertEquals("table 0 is a career table", 0, TableLoader.shortTable[0][0]);
        assertTrue(careers >= 1 && careers <= 3);
        assertTrue("player sets: 18 + one final win per career table",
                GameWorld.actors[0].actionFrames.length >= 18 + careers);
    }

    @Test
    public void opponentScriptParsesToTheEndWithUsableActionsTauntsAndRates() throws Exception {
        LevelData sc = new LevelData();
        // the first career fight: table 0, row 0 (actor, flags, stageSlot, actorId)
        short[] row = {TableLoader.shortTable[0][2], TableLoader.shortTable[0][4]};
        DataInputStream in = ImageLoader.getResourceStream(5, 13 + row[1]);
        LevelData.readStage(sc, in);
        assertEquals(-1, in.read());
        int sets = GameWorld.actors[row[0]].actionFrames.length;
        for (int p = 0; p < sc.scripts.length; p++) {
            byte[] page = sc.scripts[p];
            // page[1] holds the action count, and each action's field is a set index into the
            // opponent's actionFrames.
            for (int a = 0; a < page[1]; a++) {
                assertTrue("action set", ByteRecords.readField(page, a) < sets);
            }
        }
        for (int i = 0; i < 8; i++) assertTrue("target page", sc.targets[i] < sc.scripts.length);
        for (int i = 0; i < 4; i++) assertTrue("taunts", sc.labels[i].length >= 1);
        for (int k = 0; k < 6; k++) assertTrue("rate divisor", sc.rates[k][0] >= 1 && sc.rates[k][0] <= 15);
    }
}
