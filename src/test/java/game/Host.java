package game;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

import chess.game.ChessCanvas;

/**
 * Runs the MIDlet in MicroEmulator's headless host, in this JVM, and drives it as a player would:
 * keys go to the canvas through the host, and the tests read the game's state back.
 */
final class Host {
    /** URLs the MIDlet handed to the host's platformRequest, in order. */
    static final Vector<String> requests = new Vector<String>();
    static boolean destroyed;

    /** Starts the MIDlet with an empty record store; `soundKey` answers the sound question. */
    static void start(int soundKey) throws Exception {
        // A fresh user.home makes the record store start empty each run. The unique temp file name
        // is turned into a directory.
        File home = File.createTempFile("home", "");
        home.delete();
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
        // The system class loader lets the tests read the MIDlet's static fields directly, rather
        // than copies loaded separately.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "320", "240", "game.STA"});
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        // The proxy records every platformRequest and answers false, so no browser opens.
        // notifyDestroyed is noted, then still passed to the host.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        requests.add((String) args[0]);
                        return Boolean.FALSE;
                    }
                    if (method.getName().equals("notifyDestroyed")) {
                        destroyed = true;
                    }
                    return method.invoke(host, args);
                }));
        // STA.settings stays null until constructed. Stage 0 is the sound question.
        waitFor("the sound question", () -> STA.settings != null && field(STA.settings, "stage").equals(0));
        // A tap, because the frame count does not run on this screen.
        tap(soundKey);
        waitFor("the loading bar", () -> GameScreen2.currentMode == 5);
        waitFor("the cover", () -> GameScreen2.currentMode == 11);
        waitFor("the title", () -> GameScreen2.currentMode == 0);
        key(53);
        enter("the main menu", 2);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * Presses and releases a key as the host delivers it, and lets the game run a frame after each.
     * A press restarts the game's idle-frame count, which is how the test sees it arrive.
     */
    static void key(int code) throws Exception {
        // The count must first reach 3, or the drop a press causes could not be told from a count
        // that was already low.
        waitFor("a settled frame count", () -> idleFrames() >= 3);
        int before = idleFrames();
        display().keyPressed(code);
        waitFor("key " + code, () -> idleFrames() < before);
        // One frame with the key held and one after release, so the game sees both.
        frames(1);
        display().keyReleased(code);
        frames(1);
    }

    static int idleFrames() throws Exception {
        return (Integer) field(ChessCanvas.class, "idleFrames");
    }

    /** A key where the game loop does not count frames (the splash and the pause screen). */
    static void tap(int code) throws Exception {
        display().keyPressed(code);
        // Fixed sleeps, as there is no frame count to watch here.
        Thread.sleep(300);
        display().keyReleased(code);
        Thread.sleep(100);
    }

    /** Waits for a mode, then for its entry animation. */
    static void enter(String what, int mode) throws Exception {
        waitFor(what, () -> GameScreen2.currentMode == mode);
        frames(14);
    }

    /** Waits for n frames of the game loop (pressing a key restarts the count). */
    static void frames(int n) throws Exception {
        int start = idleFrames();
        waitFor(n + " frames", () -> idleFrames() >= start + n);
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        // Gives up after 30 seconds and reports the current mode.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (mode " + GameScreen2.currentMode + ")");
            }
            Thread.sleep(20);
        }
    }

    /** The game session (GameScreen2's board). */
    static GameScreen board() throws Exception {
        return (GameScreen) field(GameScreen2.class, "board");
    }

    static GameScreen2 menus() throws Exception {
        return (GameScreen2) field(ChessCanvas.class, "gs");
    }

    static Object field(Object owner, String name) throws Exception {
        // A Class owner means a static field. getDeclaredField looks only in that class, not its
        // superclasses.
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner instanceof Class ? null : owner, value);
    }
}
