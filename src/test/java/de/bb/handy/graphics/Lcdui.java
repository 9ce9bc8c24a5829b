package de.bb.handy.graphics;

import de.bb.handy.graphics.font.BitmapFont;
import de.bb.handy.gui.BaseScreen;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Sets up MicroEmulator's lcdui without a window, the way its Headless launcher does, and its
 * in-memory record store for RMS.
 */
public final class Lcdui {

    private static boolean ready;
    private static final MemoryRecordStoreManager STORES = new MemoryRecordStoreManager();
    private static MicroEmulator withStores;
    private static EmulatorContext context;

    private Lcdui() {
    }

    public static synchronized void setUp() {
        if (ready) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        final DisplayComponent component = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        final DeviceDisplay[] display = new DeviceDisplay[1];
        context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display[0]; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Lcdui.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        display[0] = new J2SEDeviceDisplay(context);
        J2SEDevice device = new J2SEDevice();
        device.init(context);
        DeviceFactory.setDevice(device);
        withStores = new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return STORES; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return null; }
            public InputStream getResourceAsStream(String name) { return Lcdui.class.getResourceAsStream(name); }
            public void notifyDestroyed(MIDletContext context) { }
            public void destroyMIDletContext(MIDletContext context) { }
            public int checkPermission(String permission) { return 1; }
            public boolean platformRequest(String url) { return false; }
        };
        MIDletBridge.setMicroEmulator(withStores);
        // Images are loaded through the current MIDlet's class; a MIDlet registers itself on creation.
        MIDletBridge.setCurrentMIDlet(new MIDlet() {
            protected void startApp() { }
            protected void pauseApp() { }
            protected void destroyApp(boolean unconditional) { }
        });
        ready = true;
    }

    /** Empties the record store, as on a phone where the game never ran. */
    public static void emptyRecordStore() {
        setUp();
        MIDletBridge.setMicroEmulator(withStores);
        STORES.deleteStores();
    }

    /**
     * MicroEmulator's launcher on this headless setup, configured with its command line options
     * (e.g. --propertiesjad, --resizableDevice, --rms, --usesystemclassloader, the MIDlet class);
     * initMIDlet(true) starts the MIDlet, and again after it ended.
     */
    public static Common emulator(String... options) {
        setUp();
        Common emulator = new Common(context);
        emulator.initParams(new ArrayList(Arrays.asList(options)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        return emulator;
    }

    /** The font shared by all screens, loaded as the first screen loads it. */
    public static BitmapFont font() {
        setUp();
        new BaseScreen(Image.createImage(1, 1).getGraphics()) {
            public boolean onKeyPress(int key) { return false; }
        };
        return BaseScreen.font;
    }

    /** A mutable black image, on which the font's light glyphs show. */
    public static Image black(int width, int height) {
        setUp();
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        return image;
    }

    public static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }
}
