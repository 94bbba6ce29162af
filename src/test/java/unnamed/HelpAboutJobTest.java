/*
 * Opens Help and About from the main menu and checks them by reading the canvas's private fields
 * through reflection. Each screen must show its title string, and its body must carry the JAD's
 * value with no %U placeholder left in it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

/** Help (screen 5) shows string 108 with INPUT_NAME, About (screen 9) string 113 with the JAD version. */
public class HelpAboutJobTest {
    @Test
    public void helpAndAboutShowTheirTexts() throws Exception {
        // Reads target/punch.jad directly. Emulator.start changes only DEMO_TIME in its copy, so
        // INPUT_NAME and MIDlet-Version match what the game reads.
        String jad = new String(Files.readAllBytes(Paths.get("target/punch.jad")), "UTF-8");
        Emulator.start("600");
        assertTrue("main menu shown", Emulator.waitScreen(1, 30000));

        Emulator.keys("DOWN DOWN DOWN DOWN SOFT1", 5);         // Career, Challenges, Records, Options, Help
        assertEquals(StringTable.getString(23), shown()[0]);
        assertTrue(shown()[1].contains(jadValue(jad, "INPUT_NAME") + "!"));
        assertFalse(shown()[1].contains("%U"));
        Emulator.keys("SOFT2", 1);

        Emulator.keys("DOWN DOWN DOWN DOWN DOWN SOFT1", 9);    // About
        assertEquals(StringTable.getString(24), shown()[0]);
        // The body from shown() ends with an added space, so a version at the very end of the text
        // still matches "Version x ".
        assertTrue(shown()[1].contains("Version " + jadValue(jad, "MIDlet-Version") + " "));
        assertFalse(shown()[1].contains("%U"));
        Emulator.keys("SOFT2", 1);
    }

    private static String jadValue(String jad, String key) {
        // Takes the first "key: value" match in the text. trim drops trailing blanks or a carriage
        // return the line may carry.
        Matcher m = Pattern.compile(key + ": *(.*)").matcher(jad);
        assertTrue(m.find());
        return m.group(1).trim();
    }

    /** The canvas's title and its text lines joined by spaces, as drawn. */
    private static String[] shown() throws Exception {
        // items holds the body lines and wrappedLines the title lines, and each array is joined by
        // spaces.
        String[] lines = (String[]) field("items"), title = (String[]) field("wrappedLines");
        return new String[] {String.join(" ", title), String.join(" ", lines) + " "};
    }

    private static Object field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(Emulator.game.gameCanvas);
    }
}
