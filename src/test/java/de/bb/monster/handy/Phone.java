package de.bb.monster.handy;

import static org.junit.Assert.fail;

import de.bb.handy.graphics.Lcdui;
import de.bb.handy.gui.MainCanvas;
import de.bb.monster.handy.screens.SyncController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The game's MIDlet started under MicroEmulator in this JVM on a 240x320 device, with the
 * properties of monster.jad but no game server at its address, and its saved data in memory (kept
 * between the starts of one Phone); driven through the login form's commands and the canvas' keys.
 */
final class Phone {
    /** Key codes of the device's arrow and select keys; MainCanvas keeps their game actions. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /** The number keys' codes, as the fight's result dialog reads them. */
    static final int KEY_1 = '1', KEY_2 = '2', KEY_3 = '3';

    /** Colours of the placeholder art and the widgets, to tell from the canvas what it shows. */
    static final int POPUP = 0x8c7850, CURSOR = 0x6e50b4, PORTRAIT = 0x281838, QUEST = 0xdf6b9f,
            SKULL = 0xc0c0c0, HONOR = 0x473bdf, STRENGTH = 0xc04040;

    /** The entries of the main menu, in its order. */
    static final int ARENA = 0, DETAILS = 1, WEAPONS = 2, ARMOUR = 3, BAG = 4, MERCHANT = 5, HELP = 6, OPTIONS = 7,
            EXIT = 8;

    private static final long TIMEOUT = 5000;

    private final Common emulator = Lcdui.emulator("--propertiesjad", offlineJad(), "--resizableDevice", "240",
            "320", "--rms", "memory", "--usesystemclassloader", MonsterMidlet.class.getName());

    MonsterMidlet midlet;

    private Thread loop;
    private MainCanvas loopCanvas;

    /** The key last pressed and when it was released. */
    private int lastKey;
    private long lastRelease;

    /** The entry the main menu has selected; the menu keeps it between visits. */
    private int selected;

    /** monster.jad with the game server address pointed at a free port of this machine. */
    private static String offlineJad() {
        try {
            int port;
            ServerSocket socket = new ServerSocket(0);
            port = socket.getLocalPort();
            socket.close();
            File jad = File.createTempFile("monster", ".jad");
            jad.deleteOnExit();
            String text = new String(Files.readAllBytes(Paths.get("monster.jad")), "UTF-8");
            FileWriter out = new FileWriter(jad);
            out.write(text.replaceAll("Gameserver-Address: .*", "Gameserver-Address: 127.0.0.1:" + port));
            out.close();
            return jad.getPath();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the MIDlet as a fresh phone VM would: the game's static state starts over. */
    MonsterMidlet start() {
        stop();
        GameState.menuSelection = 0;
        GameState.online = false;
        GameState.loggedIn = false;
        GameState.ready = false;
        selected = 0;
        emulator.initMIDlet(true);
        midlet = (MonsterMidlet) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /** Ends a MIDlet still running, the way its own shutdown does. */
    void stop() {
        if (midlet == null || ended())
            return;
        if (midlet.canvas != null)
            midlet.canvas.stop();
        else
            midlet.notifyDestroyed();
        waitFor("the MIDlet to end", new Callable<Boolean>() {
            public Boolean call() {
                return ended();
            }
        });
    }

    /** True once the MIDlet notified its end and MicroEmulator went back to its launcher. */
    boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    Displayable current() {
        return MonsterMidlet.display.getCurrent();
    }

    /** The login form or its e-mail page, once the new player's defaults are set (200 ms after the start). */
    Form form() {
        waitFor("the login form", new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof Form && midlet.screen.game.configLoaded;
            }
        });
        return (Form) current();
    }

    /** Waits for the form with this title to show. */
    void page(final String title) {
        waitFor("the page " + title, new Callable<Boolean>() {
            public Boolean call() {
                return title.equals(form().getTitle());
            }
        });
    }

    TextField field(String label) {
        Form form = form();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (item instanceof TextField && label.equals(item.getLabel()))
                return (TextField) item;
        }
        throw new AssertionError("no field " + label + " on " + form.getTitle());
    }

    /** The form's message line. */
    String status() {
        Form form = form();
        for (int i = 0; i < form.size(); i++)
            if (form.get(i) instanceof StringItem && form.get(i).getLabel() == null)
                return ((StringItem) form.get(i)).getText();
        throw new AssertionError("no message on " + form.getTitle());
    }

    /** Fills the login page the way a player types it and chooses OK. */
    void login(String name, String password, String again) {
        field("Name of your MicroMonster:").setString(name);
        field("Password:").setString(password);
        field("Password again:").setString(again);
        command("OK");
    }

    /** Types on the keyboard: MicroEmulator's window hands each key to the input method with its keypad button. */
    void type(String text) {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (char c : text.toCharArray()) {
            J2SEButton button = null;
            for (Object each : DeviceFactory.getDevice().getButtons())
                if (button == null && ((J2SEButton) each).isChar(c, input.getInputMode()))
                    button = (J2SEButton) each;
            input.buttonPressed(button, c);
            input.buttonReleased(button, c);
        }
    }

    /** Chooses one of the commands the form shows. */
    void command(String label) {
        Displayable form = form();
        Vector commands = (Vector) call(form, Displayable.class, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                display().commandAction(c, form);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + ((Form) form).getTitle());
    }

    /**
     * Registers a new player, passes the splash by key and closes the first tutorial, so the main
     * menu shows.
     */
    void register(String name) {
        start();
        login(name, "secret", "secret");
        page("Email address");
        command("OK");
        screen("splash");
        key(FIRE);
        key(FIRE);
        screen("menu");
        showMenu();
    }

    /** Brings up the main menu: a key closes a popup or the title view. */
    void showMenu() {
        keyUntil(LEFT, "the main menu", new Callable<Boolean>() {
            public Boolean call() {
                return shows(CURSOR);
            }
        });
    }

    /** Chooses an entry of the main menu, which shows. */
    void open(int entry) {
        for (; selected != entry; selected = (selected + 1) % 9)
            key(DOWN);
        key(FIRE);
    }

    /** The state the canvas shows: the screen name MainCanvas hands each screen. */
    String screen() {
        return midlet.screen == null ? null : (String) midlet.screen.get("screenname");
    }

    /**
     * Waits for the canvas to show the named screen, and for the frame that entered it to end: a
     * screen's enter opens and closes the RMS store, and MicroEmulator keeps one open flag per
     * store, so a record read meanwhile would close it under the game or fail.
     */
    void screen(final String name) {
        waitFor("screen " + name + " (now " + screen() + ")", new Callable<Boolean>() {
            public Boolean call() {
                return current() == midlet.canvas && name.equals(screen());
            }
        });
        frameEnd(midlet.canvas);
    }

    /**
     * Presses and releases a key on the canvas; returns once the canvas loop has handed it to the
     * screen. A key cleared by a screen change before the loop read it is pressed again.
     */
    void key(int code) {
        final MainCanvas canvas = midlet.canvas;
        final long before = (Long) get(canvas, MainCanvas.class, "lastInputTime");
        // the same key again must wait until the loop has seen its release (a frame is 60 ms)
        sleep(code == lastKey ? Math.max(2, lastRelease + 80 - System.currentTimeMillis()) : 2);
        display().keyPressed(code);
        long end = System.currentTimeMillis() + TIMEOUT;
        while (true) {
            // the loop stamps lastInputTime before a handled key clears lastKey
            int held = (Integer) get(canvas, MainCanvas.class, "lastKey");
            if ((Long) get(canvas, MainCanvas.class, "lastInputTime") != before)
                break;
            if (held == 0) {
                display().keyReleased(code);
                display().keyPressed(code);
            }
            if (System.currentTimeMillis() > end)
                fail("key " + code + " not read on screen " + screen());
            sleep(5);
        }
        display().keyReleased(code);
        lastKey = code;
        lastRelease = System.currentTimeMillis();
        // the screen has handled the key by the end of the frame
        frameEnd(canvas);
    }

    /** Waits for the canvas loop to sleep at the end of a frame. */
    private void frameEnd(MainCanvas canvas) {
        final Thread loop = loop(canvas);
        waitFor("the frame to end", new Callable<Boolean>() {
            public Boolean call() {
                StackTraceElement[] stack = loop.getStackTrace();
                return !loop.isAlive() || stack.length > 1 && stack[0].getMethodName().startsWith("sleep")
                        && stack[1].getClassName().equals(MainCanvas.class.getName());
            }
        });
    }

    /** The thread that runs the canvas' loop. */
    private Thread loop(MainCanvas canvas) {
        if (loopCanvas != canvas) {
            loop = null;
            for (Thread thread : Thread.getAllStackTraces().keySet())
                for (StackTraceElement frame : thread.getStackTrace())
                    if (frame.getClassName().equals(MainCanvas.class.getName()) && frame.getMethodName().equals("run"))
                        loop = thread;
            loopCanvas = canvas;
        }
        return loop;
    }

    /** Presses the key until the condition holds, for keys a closing popup may swallow. */
    void keyUntil(int code, String what, Callable<Boolean> condition) {
        for (int i = 0; i < 5; i++) {
            try {
                if (condition.call())
                    return;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            key(code);
        }
        waitFor(what, condition);
    }

    /** True if the canvas as last drawn holds the colour (RGB). */
    boolean shows(int rgb) {
        Image buffer = (Image) get(midlet.canvas, GameCanvas.class, "offscreenBuffer");
        int[] pixels = new int[buffer.getWidth() * buffer.getHeight()];
        buffer.getRGB(pixels, 0, buffer.getWidth(), 0, 0, buffer.getWidth(), buffer.getHeight());
        for (int i = 0; i < pixels.length; i++)
            if ((pixels[i] & 0xffffff) == rgb)
                return true;
        return false;
    }

    /** Waits until the canvas shows the colour. */
    void showsSoon(final int rgb, String what) {
        waitFor(what, new Callable<Boolean>() {
            public Boolean call() {
                return shows(rgb);
            }
        });
    }

    /** The fight's controller, which FightScreen registers with the game's message handler. */
    SyncController fight() {
        Vector listeners = (Vector) get(midlet.screen.gameData, MessageGameHandler.class, "listeners");
        for (int i = 0; i < listeners.size(); i++)
            if (listeners.elementAt(i) instanceof SyncController)
                return (SyncController) listeners.elementAt(i);
        return null;
    }

    /** A record of the game's saved data as RMS holds it. */
    byte[] record(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore("mmcfg", false);
            try {
                return store.getRecord(id);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    void waitFor(String what, Callable<Boolean> condition) {
        waitFor(what, condition, TIMEOUT);
    }

    void waitFor(String what, Callable<Boolean> condition, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end)
                    fail("timed out waiting for " + what);
                sleep(10);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess((MIDlet) midlet).getDisplayAccess();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static Object get(Object owner, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Object call(Object owner, Class<?> type, String name) {
        try {
            Method method = type.getDeclaredMethod(name);
            method.setAccessible(true);
            return method.invoke(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
