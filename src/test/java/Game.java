import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

/**
 * Test driver: starts PetsApp in MicroEmulator's Headless mode (in-memory record store) and
 * presses keys the way GameCanvasView hands them on.
 */
public final class Game {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public static PetsApp app;

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static PetsApp start() throws Exception {
        Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320",
                "--propertiesjad", "simpets.jad", "PetsApp" });
        waitFor("the MIDlet starts", () -> GameApp.instance != null);
        app = (PetsApp) GameApp.instance;
        return app;
    }

    /** Skips the splash pages with the right soft key and answers the sound question. */
    public static void toTitleMenu(boolean sound) throws Exception {
        waitFor("the sound question", () -> {
            if (sceneId() == 77)
                return true;
            press(RIGHT_SOFT);
            return false;
        });
        idle();
        if (!sound)
            press(DOWN);
        press(FIRE);
        waitFor("the title menu", () -> sceneId() == 70 && idleNow());
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    public static boolean idleNow() {
        return app.activeScene == null && app.pendingScenes.size == 0 && app.suspendedScenes.size == 0
                && app.pendingAction == -1 && app.getCurrentScene() != null;
    }

    public static void idle() throws Exception {
        waitFor("the scenes to settle", Game::idleNow);
        Thread.sleep(60);
    }

    public static void press(int key) throws Exception {
        app.keyPressed(key);
        Thread.sleep(40);
        app.keyReleased(key);
        Thread.sleep(60);
    }

    /** Presses and waits until the scenes have settled again. */
    public static void tap(int key) throws Exception {
        press(key);
        idle();
    }

    public static SpriteGroup top() {
        return app.getCurrentScene();
    }

    public static int sceneId() {
        SpriteGroup top = top();
        return top instanceof LevelScene ? ((LevelScene) top).sceneId : -1;
    }
}
