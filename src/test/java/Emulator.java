import java.lang.reflect.Method;

import org.microemu.app.Headless;

// Starts CTmidlet in MicroEmulator's headless launcher, as the phone does, and works its keys.
// Frozen, the game thread waits as when the MIDlet is hidden, and the test runs the frames itself.
final class Emulator {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, FIVE = 53;

    static boolean frozen;

    interface Condition {
        boolean holds() throws Exception;
    }

    // Starts the MIDlet ("memory" or "file" record stores), up to a frame of its first loading screen
    static RaceCanvas launch(String rms, int frame) throws Exception {
        // A MIDlet still running from before is destroyed first, as the host does
        if (CTmidlet.screen != null) {
            RaceCanvas.instance.showNotify();
            CTmidlet.midlet.destroyApp(true);
        }
        waitFor(() -> gameThread() == null, 5000);
        CTmidlet.midlet = null;
        CTmidlet.screen = null;
        RaceCanvas.instance = null;
        frozen = false;
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "CTmidlet"});
        waitFor(() -> RaceCanvas.instance != null && RaceCanvas.instance.frameNumber >= frame, 20000);
        return RaceCanvas.instance;
    }

    // Starts the MIDlet and keys through the loading screens to the main menu
    static RaceCanvas start(String rms) throws Exception {
        RaceCanvas rc = launch(rms, 4);
        while (rc.screenMode != 1) {
            press(SELECT);
        }
        waitFor(() -> rc.menuReady, 5000);
        return rc;
    }

    static void waitFor(Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
        }
    }

    // Parks the game thread where hideNotify parks it
    static void freeze() throws Exception {
        RaceCanvas rc = RaceCanvas.instance;
        boolean paused = rc.pausedFlag;
        rc.hideNotify();
        rc.pausedFlag = paused;
        waitFor(() -> gameThread().getState() == Thread.State.WAITING, 5000);
        frozen = true;
    }

    // The thread in RaceCanvas.run, until the MIDlet has notified its end
    static Thread gameThread() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getMethodName().equals("run") && e.getClassName().equals("RaceCanvas")) {
                    return t;
                }
            }
        }
        return null;
    }

    // n frames: the game thread's or, frozen, the test's, with the game loop's input timeout
    static void frames(int n) throws Exception {
        RaceCanvas rc = RaceCanvas.instance;
        if (!frozen) {
            int until = rc.frameNumber + n;
            waitFor(() -> rc.frameNumber >= until || rc.quitting, 20000);
            return;
        }
        for (int i = 0; i < n; i++) {
            call(rc, "tick");
            rc.frameNumber++;
            if (!rc.inputReady) {
                Thread.sleep(Math.max(0, rc.nextTimeout - System.currentTimeMillis()));
                rc.inputReady = true;
            }
        }
    }

    static void framesUntil(Condition c, int most) throws Exception {
        for (int i = 0; !c.holds(); i++) {
            if (i == most) {
                throw new AssertionError("not within " + most + " frames");
            }
            frames(1);
        }
    }

    // A press and release, then the frames that take it in
    static void press(int key) throws Exception {
        RaceCanvas.instance.keyPressed(key);
        RaceCanvas.instance.keyReleased(key);
        frames(3);
    }

    // Moves the menu highlight down to an item and selects it
    static void choose(int item) throws Exception {
        while (RaceCanvas.instance.menuIndex != item) {
            press(DOWN);
        }
        press(SELECT);
    }

    static void hold(int key) {
        RaceCanvas.instance.keyPressed(key);
    }

    static void letGo(int key) throws Exception {
        RaceCanvas.instance.keyReleased(key);
        frames(1);
    }

    // Calls a method of the game's own by name
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
