package unnamed;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import javax.imageio.ImageIO;
import com.ixvovio.game.GameMIDletPunch;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless host inside this JVM (system class
 * loader, so tests see the game's static state) and presses the device's buttons.
 * As a program it reads key/shot/sleep/state/quit lines from stdin, for scripted tries.
 */
public class Emulator {
    public static GameMIDletPunch game;

    /** Starts the game with the built JAD, DEMO_TIME replaced by the given value. */
    public static void start(String demoTime, String... extraJadLines) throws Exception {
        String jad = new String(Files.readAllBytes(Paths.get("target/punch.jad")), "UTF-8");
        jad = jad.replaceAll("DEMO_TIME: .*", "DEMO_TIME: " + demoTime);
        for (String line : extraJadLines) jad += line + "\n";
        File f = File.createTempFile("punch", ".jad", new File("target"));
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write(jad);
        w.close();
        System.setProperty("user.home", new File("target/mehome-test").getAbsolutePath());
        org.microemu.app.Headless.main(new String[] {"--logCallLocation", "false", "--appclassloader", "system",
                "--propertiesjad", f.getPath(), "com.ixvovio.game.GameMIDletPunch"});
        game = GameMIDletPunch.instance;
    }

    /** Presses and releases a device button (SOFT1 SOFT2 SELECT UP DOWN LEFT RIGHT 0-9 * #). */
    public static void key(String name) throws InterruptedException {
        J2SEButton b = J2SEDeviceButtonsHelper.getButton(ButtonName.getButtonName(name));
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        im.buttonPressed(b, '\0');
        Thread.sleep(60);
        im.buttonReleased(b, '\0');
        Thread.sleep(250);
    }

    /**
     * Waits until the game shows the given screen id, then half a second more so that the thread
     * that showed it has finished (a key pressed at once can be lost); false on time-out.
     */
    public static boolean waitScreen(int screen, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (game != null && game.currentScreen == screen) {
                Thread.sleep(500);
                return true;
            }
            Thread.sleep(50);
            if (game == null) game = GameMIDletPunch.instance;
        }
        return false;
    }

    /** Presses the keys in turn (each once the game takes input again), then waits for the screen. */
    public static void keys(String names, int screen) throws Exception {
        for (String k : names.split(" ")) {
            for (int i = 0; i < 60 && GameMIDletPunch.inputLocked; i++) Thread.sleep(50);
            key(k);
        }
        org.junit.Assert.assertTrue("screen " + screen + ", " + state(), waitScreen(screen, 15000));
    }

    /** Skips the intro and the round banner with FIRE and waits for the fighting state. */
    public static void fight() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (GameWorld.state != 1 && System.currentTimeMillis() < end) {
            if (GameWorld.state == 3) key("SELECT");
            Thread.sleep(20);
        }
        org.junit.Assert.assertEquals("fighting", 1, GameWorld.state);
    }

    public static void shot(String file) throws Exception {
        MutableImage mi = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        java.awt.Image img = ((J2SEMutableImage) mi).getImage();
        BufferedImage out = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
        out.getGraphics().drawImage(img, 0, 0, null);
        ImageIO.write(out, "png", new File(file));
    }

    public static String state() {
        return "screen=" + (game == null ? "-" : "" + game.currentScreen) + " canvas=" + (GameMIDletPunch.gameCanvas == null ? "-" : "" + GameMIDletPunch.gameCanvas.state) + " world=" + GameWorld.state
                + " mode=" + GameWorld.mode;
    }

    /** Waits until the fight world reaches the given state (3: fighting); false on time-out. */
    public static boolean waitWorldState(int state, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (GameWorld.state == state) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** Deletes the record stores left by earlier runs; call before start. */
    public static void clearRecordStores() {
        deleteTree(new File("target/mehome-test"));
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }

    /** Presses (down true) or releases a device button, for keys that are held. */
    public static void holdKey(String name, boolean down) {
        J2SEButton b = J2SEDeviceButtonsHelper.getButton(ButtonName.getButtonName(name));
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        if (down) im.buttonPressed(b, '\0');
        else im.buttonReleased(b, '\0');
    }

    /** The host pauses (pause true) or resumes the MIDlet, as the window host does on iconify. */
    public static void hostPause(boolean pause) throws Exception {
        org.microemu.MIDletAccess access = org.microemu.MIDletBridge.getMIDletAccess(game);
        if (pause) access.pauseApp();
        else access.startApp();
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "600");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] p = line.trim().split("\\s+", 2);
            if (p[0].equals("key")) { for (String k : p[1].split(" ")) key(k); }
            else if (p[0].equals("shot")) shot(p[1]);
            else if (p[0].equals("sleep")) Thread.sleep(Long.parseLong(p[1]));
            else if (p[0].equals("quit")) break;
            System.out.println("> " + line + "  " + state());
        }
        System.exit(0);
    }
}
