/*
 * Checks ResourceTable against the files in src/main/resources in both directions, then drives
 * SpriteLoader's getters to show how each entry's flag bits choose the result. Absent entries
 * return null, standalone ones return the file's bytes, and entries with 0x20 keep PNG bytes that
 * must match the file again after a palette swap. Bit 0x08 tracks whether an entry is loaded; the
 * tests set and clear it through loadData and release.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** How the ResourceTable flags decide what SpriteLoader's getters return, and the table's files. */
public class SpriteLoaderTest {
    static final File RES = new File("src/main/resources");

    @BeforeClass
    public static void setUp() throws Exception {
        Lcdui.loader();
    }

    static byte[] file(String name) throws Exception {
        return Files.readAllBytes(new File(RES, name).toPath());
    }

    /**
     * Flags is one flat array over all types, so an entry sits at its type's offset plus its
     * index, e.g. 5/13 at offsets[5] + 13.
     */
    static int flag(int type, int index) {
        return ResourceTable.flags[ImageLoader.offsets[type] + index];
    }

    /** Every entry flagged standalone (0x02) has its file, and every file has such an entry. */
    @Test
    public void resourceTableMatchesTheResourceFiles() {
        int total = 0;
        for (int t = 1; t < ResourceTable.sizes.length; t++) {
            total += ResourceTable.sizes[t];
            for (int i = 0; i < ResourceTable.sizes[t]; i++) {
                assertEquals("no .rpk ships, so no packed flag", 0, flag(t, i) & 0x40);
                // The file name is the index followed by the type's extension, such as 13.dat for
                // type 5, entry 13.
                String name = i + SpriteLoader.fileExtensions[t];
                assertEquals(name, (flag(t, i) & 2) != 0, new File(RES, name).exists());
            }
        }
        // Equal totals show that the flat array holds exactly the entries of types 1 and up.
        assertEquals(total, ResourceTable.flags.length);
        for (String name : RES.list()) {
            // lang.dat is not an indexed entry, so it has no flag to check.
            if (name.equals("lang.dat")) continue;
            int dot = name.indexOf('.');
            // An extension that no type uses gives -1, which fails the t > 0 check below.
            int t = java.util.Arrays.asList(SpriteLoader.fileExtensions).indexOf(name.substring(dot));
            int i = Integer.parseInt(name.substring(0, dot));
            assertTrue(name, t > 0 && i < ResourceTable.sizes[t] && (flag(t, i) & 2) != 0);
        }
    }

    /** 0 = absent; 0x02 reads "/index + type extension"; 0x22 keeps the PNG bytes for palette swaps. */
    @Test
    public void flagsDecideWhatTheGettersReturn() throws Exception {
        assertNull(SpriteLoader.loadData(5, 14));
        assertFalse(SpriteLoader.isLoaded(5, 14));
        assertEquals(0, flag(5, 14) & 8);

        assertArrayEquals(file("1.gtf"), SpriteLoader.loadData(7, 1));
        assertArrayEquals(file("54.plt"), SpriteLoader.loadData(6, 54));
        assertNotNull(SpriteLoader.loadIcon(302));

        byte[] font = file("341.png");
        assertArrayEquals(font, (byte[]) SpriteLoader.readResource(1, 341));
        Image plain = SpriteLoader.loadSprite(341, 0);
        Image yellow = SpriteLoader.loadSprite(341, 54);
        int[] a = new int[plain.getWidth() * plain.getHeight()];
        int[] b = new int[a.length];
        plain.getRGB(a, 0, plain.getWidth(), 0, 0, plain.getWidth(), plain.getHeight());
        yellow.getRGB(b, 0, plain.getWidth(), 0, 0, plain.getWidth(), plain.getHeight());
        int white = 0;
        while ((a[white] & 0xFFFFFF) != 0xFFFFFF) white++;
        assertEquals("palette 54 recolours the glyphs", 0xFFE040, b[white] & 0xFFFFFF);
        assertArrayEquals("a palette swap restores the cached bytes", font, (byte[]) SpriteLoader.readResource(1, 341));
    }

    /** release drops a loaded entry and clears its loaded bit, so the next getter reads it again. */
    @Test
    public void releaseLetsAnEntryLoadAgain() throws Exception {
        byte[] first = SpriteLoader.loadData(5, 13);
        assertTrue(SpriteLoader.isLoaded(5, 13));
        assertEquals(8, flag(5, 13) & 8);
        assertTrue(SpriteLoader.release(5, 13));
        assertFalse(SpriteLoader.isLoaded(5, 13));
        assertEquals(0, flag(5, 13) & 8);
        // A second release finds nothing loaded and returns false, and so does a negative index.
        assertFalse(SpriteLoader.release(5, 13));
        assertFalse(SpriteLoader.release(5, -1));
        assertArrayEquals(first, SpriteLoader.loadData(5, 13));
        assertArrayEquals(file("13.dat"), first);
    }
}
