import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Test helper: starts the MIDlet in MicroEmulator with the handset profile, each launch with fresh
 * classes as a new VM on the phone, and drives it as the emulator does.
 */
abstract class Handset {
    static MIDlet midlet;

    /** Starts the MIDlet; a new store makes it a first launch. */
    static void launch(boolean newStore) throws Exception {
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        if (emulator == null) {
            Headless.main(new String[] {"--device", "nokia5800/device.xml", "--appclasspath", "target/classes", "ShanghaiMJ"});
        } else {
            if (newStore) newStore();
            emulator.initMIDlet(true);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** Ends the running MIDlet and deletes its record store; starts the emulator if none runs. */
    static void newStore() throws Exception {
        if (MIDletBridge.getMicroEmulator() == null) launch(true);
        closeMidlet();
        try {
            RecordStore.deleteRecordStore("shanghai_mahjong");
        } catch (RecordStoreNotFoundException none) {
        }
    }

    /** Ends the running MIDlet as the host does, so its store is closed. */
    static void closeMidlet() throws Exception {
        if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
    }

    /** A first launch, the disclaimer accepted, up to the menu. */
    static Object toMenu() throws Exception {
        launch(true);
        await("disclaimer", () -> state() == 1);
        tap(40, 330);
        await("menu", () -> state() == 4);
        return canvas();
    }

    /** From the menu, Start: a new game. */
    static Object startGame() throws Exception {
        Object canvas = toMenu();
        tapMenu(1);
        await("game", () -> state() == 8);
        return canvas;
    }

    /** Taps menu row 0 (Continue) to 5 (high scores) once a paint has laid the rows out. */
    static void tapMenu(int row) throws Exception {
        Object canvas = canvas();
        int top = (Boolean) get(canvas, "hasSavedGame") ? 139 : 104;
        await("menu layout", () -> (Integer) get(canvas, "menuTop") == top);
        tap(320, top + row * 35);
    }

    /** A tap as the emulator queues it, waited for until it is handled. */
    static void tap(int x, int y) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.pointerPressed(x, y);
        display.pointerReleased(x, y);
        settle(display);
    }

    /** Waits until the emulator's event thread has handled what was queued before, or the MIDlet ended. */
    static void settle(DisplayAccess display) throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        display.getDisplay().callSerially(() -> done.set(true));
        await("the event queue", () -> done.get() || MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /** Runs the work on the emulator's event thread, between its paints and taps. */
    static void serially(Callable<?> work) throws Exception {
        Exception[] failure = new Exception[1];
        AtomicBoolean done = new AtomicBoolean();
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getDisplay().callSerially(() -> {
            try {
                work.call();
            } catch (Exception e) {
                failure[0] = e;
            }
            done.set(true);
        });
        await("the event thread", done::get);
        if (failure[0] != null) throw failure[0];
    }

    /** Taps the top-left (1) and bottom-left (2) corners in that order. */
    static void tapCorners(int... corners) throws Exception {
        for (int corner : corners) tap(20, corner == 1 ? 20 : 340);
    }

    /** Taps the centre of the tile at layer z, row y, column x. */
    static void tapTile(int z, int y, int x) throws Exception {
        tap(62 + 9 + x * 36 + z * 9 + 18, -1 + y * 44 - z * 9 + 22);
    }

    /** Waits up to a minute for the condition. */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    static Object canvas() throws Exception {
        return get(midlet, "game");
    }

    static int state() throws Exception {
        return (Integer) get("MahjongCanvas", "state");
    }

    static int[][][] board() throws Exception {
        return (int[][][]) get("MahjongCanvas", "board");
    }

    static int tiles() throws Exception {
        int count = 0;
        for (int[][] layer : board()) for (int[] row : layer) for (int face : row) if (face > 0) count++;
        return count;
    }

    /** An empty board holding only the given {layer, row, column, face} tiles. */
    static void setBoard(int[]... tiles) throws Exception {
        for (int[][] layer : board()) for (int[] row : layer) java.util.Arrays.fill(row, 0);
        for (int[] t : tiles) board()[t[0]][t[1]][t[2]] = t[3];
    }

    /** The MIDlet's own class of that name (a fresh one each launch). */
    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    /** A field of an object, or the static field of a class named by a String. */
    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner instanceof String ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof String ? null : owner, value);
    }

    static Object call(Object owner, String name, Object... args) throws Exception {
        for (Method m : (owner instanceof String ? type((String) owner) : owner.getClass()).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(owner instanceof String ? null : owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Object owner, String name) throws Exception {
        Field f = (owner instanceof String ? type((String) owner) : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
