import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator headless, in this JVM (surefire gives every test class its own
 * JVM). The game's classes are loaded by the emulator's MIDlet class loader from target/classes,
 * so tests reach them by reflection through that loader.
 */
public final class Emu {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    private static MIDlet midlet;

    public static MIDlet start() throws Exception {
        String classes = new File("target/classes").getAbsolutePath();
        String jad = new File("src/main/jad/ShuiHu.jad").getAbsolutePath();
        Headless.main(new String[] {"--logCallLocation", "false", "--resizableDevice", "320", "240",
                "--appclasspath", classes, "shuiHuMIDlet", "--propertiesjad", jad});
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(50);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    public static Class<?> cls(String name) throws Exception {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    private static Field field(Class<?> c, String name) throws Exception {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of a game class. */
    public static Object get(String cls, String name) throws Exception {
        return field(cls(cls), name).get(null);
    }

    /** A field of a game object. */
    public static Object get(Object obj, String name) throws Exception {
        return field(obj.getClass(), name).get(obj);
    }

    public static int getInt(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    public static void set(String cls, String name, Object value) throws Exception {
        field(cls(cls), name).set(null, value);
    }

    public static void set(Object obj, String name, Object value) throws Exception {
        field(obj.getClass(), name).set(obj, value);
    }

    /** Calls a static method of a game class by name and argument count. */
    public static Object call(String cls, String name, Object... args) throws Exception {
        return invoke(cls(cls), null, name, args);
    }

    public static Object call(Object obj, String name, Object... args) throws Exception {
        return invoke(obj.getClass(), obj, name, args);
    }

    private static Object invoke(Class<?> c, Object obj, String name, Object[] args) throws Exception {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(obj, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Presses a key and follows the game's frames (GameCanvas.frameCounter counts paints; each
     * paint samples the keys first): holds it until a whole frame has been drawn after the press,
     * so the game has seen it, then lets it go and waits for a whole frame after the release, so a
     * next press is not merged with it. Released as soon as the first frame is over, so modes
     * where held keys repeat on every other frame also see it once.
     */
    public static void press(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        awaitFrame("press of key " + keyCode);
        display.keyReleased(keyCode);
        awaitFrame("release of key " + keyCode);
    }

    /**
     * Waits until a frame that began after this call has been drawn to its end, or the MIDlet
     * has been destroyed (then no frame comes).
     */
    private static void awaitFrame(String what) throws Exception {
        Field counter = field(cls("GameCanvas"), "frameCounter");
        long next = counter.getLong(null) + 2;
        long end = System.currentTimeMillis() + 10000;
        while (counter.getLong(null) < next && get("shuiHuMIDlet", "canvas") != null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game drew no frame for 10 s after the " + what);
            }
            Thread.sleep(2);
        }
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /** Waits up to ms for the check to hold; returns whether it did. */
    public static boolean waitFor(long ms, Check check) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (check.ok()) return true;
            Thread.sleep(50);
        }
        return check.ok();
    }

    /** Waits for the scene (and, if state >= 0, the sub-state); fails the test on timeout. */
    public static void awaitScene(int scene, int state) throws Exception {
        final int sc = scene, st = state;
        if (!waitFor(15000, () -> scene() == sc && (st < 0 || state() == st))) {
            throw new AssertionError("scene " + scene() + " state " + state() + ", wanted " + sc + "/" + st);
        }
    }

    /**
     * Starts the game and answers the sound prompt with the key given (FIRE: sound on, SOFT2: off),
     * then waits for the title menu.
     */
    public static MIDlet toTitle(int soundKey) throws Exception {
        start();
        Object canvas = get("shuiHuMIDlet", "canvas");
        if (!waitFor(15000, () -> ((Number) get(canvas, "logoState")).intValue() == 20)) {
            throw new AssertionError("no sound prompt");
        }
        press(soundKey);
        awaitScene(4, 1);
        return midlet;
    }

    /**
     * From the title, starts a new game in the first slot: the prologue (level file 3) and its
     * dialogue, then the first level (file 0). With keep, returns as soon as the first level's
     * opening dialogue is queued; else also closes it and the objectives with the fire key and
     * waits for the free cursor. Returns the GameScreen.
     */
    public static Object newGame(boolean keep) throws Exception {
        toTitle(SOFT2);
        press(FIRE);
        awaitScene(20, 1);
        press(FIRE);
        awaitScene(3, 1);
        Object screen = call("GameResources", "getGameState");
        for (int i = 0; i < 40 && getInt("GameScreen", "levelNumber") != 0; i++) {
            if ((Boolean) get("GameScreen", "dialoguePending")) {
                press(FIRE);
            } else {
                Thread.sleep(200);
            }
        }
        awaitScene(3, 1);
        if (!waitFor(5000, () -> (Boolean) get("GameScreen", "dialoguePending"))) {
            throw new AssertionError("no opening dialogue in the first level");
        }
        if (!keep) {
            for (int i = 0; i < 20 && (Boolean) get("GameScreen", "dialoguePending"); i++) {
                press(FIRE);
            }
            waitFor(2000, () -> ((Number) get(screen, "state")).intValue() == 18);
            press(FIRE);
            if (!waitFor(3000, () -> ((Number) get(screen, "state")).intValue() == 0)) {
                throw new AssertionError("no free cursor after the opening");
            }
        }
        return screen;
    }

    /** Moves the map cursor with the arrow keys onto cell (col, row) of 24 px cells. */
    public static void cursorTo(int col, int row) throws Exception {
        for (int i = 0; i < 40; i++) {
            int c = (getInt("GameScreen", "viewX") + getInt("GameScreen", "cursorX")) / 24;
            int r = (getInt("GameScreen", "viewY") + getInt("GameScreen", "cursorY")) / 24;
            if (c == col && r == row) return;
            press(c < col ? RIGHT : c > col ? LEFT : r < row ? DOWN : UP);
        }
        throw new AssertionError("cursor did not reach " + col + "," + row);
    }

    /** GameScreen.units[id]: actors are numbered from 1 in the order the level creates them. */
    public static Object unit(int id) throws Exception {
        return ((Object[]) get("GameScreen", "units"))[id];
    }

    public static int getInt(Object obj, String name) throws Exception {
        return ((Number) get(obj, name)).intValue();
    }

    public static int scene() throws Exception {
        return ((Number) call("Draw", "getSceneId")).intValue();
    }

    public static int state() throws Exception {
        return ((Number) call("Draw", "getState")).intValue();
    }
}
