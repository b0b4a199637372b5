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
        return start(new String[0]);
    }

    /** Starts with extra MicroEmulator options, e.g. "--rms", "file" (later options win). */
    public static PetsApp start(String... extra) throws Exception {
        java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList("--appclassloader", "system",
                "--resizableDevice", "240", "320", "--propertiesjad", "simpets.jad"));
        args.addAll(java.util.Arrays.asList(extra));
        args.add("PetsApp");
        Headless.main(args.toArray(new String[0]));
        waitFor("the MIDlet starts", () -> GameApp.instance != null);
        app = (PetsApp) GameApp.instance;
        return app;
    }

    /** Skips the splash pages with the right soft key until the sound question shows. */
    public static void toSoundQuestion() throws Exception {
        waitFor("the sound question", () -> {
            if (sceneId() == 77)
                return true;
            press(RIGHT_SOFT);
            return false;
        });
        idle();
    }

    /** Skips the splash pages and answers the sound question. */
    public static void toTitleMenu(boolean sound) throws Exception {
        toSoundQuestion();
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
        return app.loadingScene == null && app.pendingScenes.size == 0 && app.removalQueue.size == 0
                && app.pendingAction == -1 && app.getCurrentScene() != null;
    }

    public static void idle() throws Exception {
        waitFor("the scenes to settle", Game::idleNow);
        Thread.sleep(60);
    }

    public interface Steps {
        void run() throws Exception;
    }

    /** Runs the steps between frames, while the game loop stands still. */
    public static void betweenFrames(Steps steps) throws Exception {
        boolean paused = app.paused;
        app.paused = true;
        Thread.sleep(40);
        try {
            steps.run();
        } finally {
            app.paused = paused;
        }
    }

    /** Holds the key until a frame has handled it (at most half a second), then lets it go. */
    public static void press(int key) throws Exception {
        // The key goes down between frames: a press landing while a frame handles the keys
        // before it is cleared with them.
        betweenFrames(() -> app.keyPressed(key));
        Thread.sleep(20);
        for (long end = System.currentTimeMillis() + 500; app.keyEdgeState != 0 && System.currentTimeMillis() < end;)
            Thread.sleep(10);
        app.keyReleased(key);
        Thread.sleep(30);
    }

    /** Presses and waits until the scenes have settled again. */
    public static void tap(int key) throws Exception {
        press(key);
        idle();
    }

    /** Reads a field of the game's own object, private ones included. */
    public static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null)
                    throw e;
            }
        }
    }

    public static PetScreen petScreen() {
        return (PetScreen) top();
    }

    /** The pet screen's mode. */
    public static int mode() throws Exception {
        return (Integer) field(top(), "mode");
    }

    /** Waits for a mode of the pet screen, closing the tips that open over it. */
    public static void waitMode(int m) throws Exception {
        waitFor("mode " + m, () -> {
            if (sceneId() == 74 && mode() == 18)
                tap(FIRE);
            return sceneId() == 74 && mode() == m && app.queueCount == 0;
        });
    }

    public static SpriteGroup top() {
        return app.getCurrentScene();
    }

    public static int sceneId() {
        SpriteGroup top = top();
        return top instanceof LevelScene ? ((LevelScene) top).sceneId : -1;
    }

    /** Starts PetsApp with another descriptor file. */
    public static PetsApp start(String jad) throws Exception {
        Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320",
                "--propertiesjad", jad, "PetsApp" });
        waitFor("the MIDlet starts", () -> GameApp.instance != null);
        app = (PetsApp) GameApp.instance;
        return app;
    }

    /** Moves down the top menu until the item with this command is selected, then confirms it. */
    public static void choose(int command) throws Exception {
        for (int i = 0; i < 16 && ((MenuScreen) top()).selected.param != command; i++)
            tap(DOWN);
        assertTrue("no item " + command, ((MenuScreen) top()).selected.param == command);
        tap(FIRE);
    }

    /** The top scene's entity with this tag (layout tag). */
    public static Entity entity(int tag) {
        SpriteGroup top = top();
        for (int i = 0; i < top.sprites.size; i++)
            if (((Entity) top.sprites.items[i]).tag == tag)
                return (Entity) top.sprites.items[i];
        return null;
    }

    /** The text a TextField shows. */
    public static String text(Entity field) {
        byte[] text = ((TextField) field).text;
        return text == null ? "" : new String(text, 0, GameApp.byteStringLength(text), java.nio.charset.StandardCharsets.UTF_8);
    }
}
