/*
 * Builds a windowless MicroEmulator environment once per JVM so unit tests can create Images and
 * RecordStores. install registers a J2SE device on a no-UI context, then a MicroEmulator with
 * in-memory record stores, with MIDletBridge. loader builds on that with a MIDlet and the sprite
 * and image start-up.
 */
package unnamed;

import java.io.InputStream;
import com.ixvovio.game.GameMIDletPunch;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: a MicroEmulator device without a window and in-memory record stores, so that
 * Image and RecordStore work in unit tests. loader() also makes the
 * MIDlet and runs the start-up steps the resource getters need.
 */
public class Lcdui {
    private static boolean installed;

    /**
     * Being synchronized, with the flag set first, makes repeated or concurrent calls set up the
     * device and bridge only once.
     */
    public static synchronized void install() throws Exception {
        if (installed) return;
        installed = true;
        EmulatorContext ctx = new EmulatorContext() {
            final DisplayComponent dc = new NoUiDisplayComponent();
            final InputMethod im = new J2SEInputMethod();
            final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            // Resources are looked up through Lcdui's class on the test classpath.
            public InputStream getResourceAsStream(String n) { return Lcdui.class.getResourceAsStream(n); }
            public boolean platformRequest(String u) { return false; }
        };
        // Registers a J2SEDevice from the default device location, loaded with the test class
        // loader, as the global device.
        DeviceFactory.setDevice(DeviceImpl.create(ctx, Lcdui.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        // Record stores are kept in memory, so nothing survives the JVM, unlike Emulator's
        // target/mehome-test directory.
        final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        MicroEmulator emu = new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return stores; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return null; }
            public InputStream getResourceAsStream(String n) { return Lcdui.class.getResourceAsStream(n); }
            public void notifyDestroyed(MIDletContext c) { }
            public void destroyMIDletContext(MIDletContext c) { }
            // Every permission check is granted and platform requests are refused. Destroy
            // notifications do nothing, and getAppProperty gives null for any key.
            public int checkPermission(String p) { return 1; }
            public boolean platformRequest(String u) { return false; }
        };
        // The store manager is given the emulator before the emulator is installed in
        // MIDletBridge.
        stores.init(emu);
        MIDletBridge.setMicroEmulator(emu);
    }

    /** The device, the MIDlet, SpriteLoader.init and ImageLoader.initCache, as startup runs them. */
    public static synchronized void loader() throws Exception {
        install();
        // If a MIDlet instance already exists, it returns without creating another or repeating
        // the set-up.
        if (GameMIDletPunch.instance != null) return;
        // The new MIDlet goes to SpriteLoader.init, and only after that does ImageLoader.initCache
        // run.
        SpriteLoader.init(new GameMIDletPunch());
        ImageLoader.initCache();
    }
}
