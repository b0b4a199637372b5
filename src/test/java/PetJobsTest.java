/*
 * Plays one pet through the running MIDlet. The first test makes the pet through the new-pet
 * pages, and each later test relies on it still being on the pet screen. Private fields of
 * PetScreen are read through Game.field to follow tips, menus and mini games. What a key does
 * depends on the screen's mode, so the waits tap fire in mode 18, the tip box, whenever a tip gets
 * in the way. callPet is the shared way to reach the spot menu, and text() turns a string id into
 * its text up to the terminator.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 7, 8, 9, 12 and 15 on one running MIDlet, in order: the new pet made in the first test is
 * the one the later tests play with.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PetJobsTest {

    @BeforeClass
    public static void boot() throws Exception {
        // The property is set before Game.start so the emulator's AWT parts run without a screen.
        System.setProperty("java.awt.headless", "true");
        Game.start();
        Game.toTitleMenu(false);
    }

    /** Calls the pet with fire until the spot menu opens; a tip that opens first takes the key. */
    static void callPet() throws Exception {
        Game.waitFor("the spot menu", () -> {
            // Fire goes out only in mode 0 or mode 18; mode 15 with an empty queue means the spot
            // menu is open and no tip is waiting.
            if (Game.mode() == 0 || Game.mode() == 18)
                Game.tap(Game.FIRE);
            return Game.mode() == 15 && Game.app.queueCount == 0;
        });
    }

    static String text(int id) {
        byte[] b = GameApp.getStringBytes(id);
        // byteStringLength counts up to the zero terminator, so the terminator is left out of the
        // String.
        return new String(b, 0, GameApp.byteStringLength(b));
    }

    @Test
    public void a_job07_newPetFromTheTitleMenu() throws Exception {
        // With no pet, fire on the title's first item opens the new-pet pages.
        Game.tap(Game.FIRE);
        assertTrue(Game.top() instanceof PetRoomScreen);
        Game.tap(Game.RIGHT);                       // type 1
        Game.tap(Game.DOWN);
        Game.tap(Game.DOWN);
        Game.tap(Game.RIGHT);                       // pattern 1
        Game.tap(Game.DOWN);
        Game.tap(Game.FIRE);
        assertTrue(Game.top() instanceof SelectScreen);
        Game.tap(Game.RIGHT);                       // owner column 1
        Game.tap(Game.FIRE);
        Game.tap(Game.FIRE);
        Game.waitFor("the pet screen", () -> Game.sceneId() == 74 && Game.idleNow());
        // A fresh pet starts with stats 0 and 2 at 1, flag value 1 and asleep, and its sprite
        // comes from the first midTokens entry of the chosen type.
        assertEquals(1, Game.app.getStat(0));
        assertEquals(1, Game.app.getStat(2));
        assertEquals(1, Game.app.getFlagValue(0));
        assertTrue(Game.app.isSleeping());
        assertEquals(CodeTables.midTokens[1][0][0], Game.petScreen().pet.spriteId);
    }

    @Test
    public void b_job08_petScreenShowsTheWorldTipsAndDrainingStats() throws Exception {
        PetScreen ps = Game.petScreen();
        assertEquals(18, Game.mode());                   // the first tip waits in the message box
        TextField box = (TextField) Game.field(ps, "messageBox");
        // The first visit's pointers, in the order GameScene.update queues them, with their arguments.
        int[] pointers = { 26, 368, 369, 370, 155, 156, 157, 34, 211, 314 };
        for (int id : pointers) {
            Game.waitFor("pointer " + id, () -> Game.mode() == 18 && box.visible);
            // Pointer 368 fills %1 with 22; every other pointer fills it with text 375, the pet's
            // name.
            assertEquals(text(id).replace("%1", id == 368 ? "22" : text(375)), Game.text(box));
            Game.tap(Game.FIRE);
        }
        // Once the last pointer is gone, the screen settles in mode 0 with the world map loaded
        // and text 158 on the left key.
        Game.waitMode(0);
        assertNotNull(ps.world.map);
        assertEquals(text(158), new String(((TextField) ps.leftKeyLabel).text, 0, ((TextField) ps.leftKeyLabel).getTextLength()));
        PetController pet = ps.pet;
        // A stat and the position are saved first, so the waits see the drain and the walk as
        // changes.
        int stat = pet.stats[1], x = pet.worldX, y = pet.worldY;
        Game.waitFor("the stats to drain", () -> pet.stats[1] < stat);
        Game.waitFor("the pet to walk", () -> pet.worldX != x || pet.worldY != y);
        GaugeBar[] bars = (GaugeBar[]) Game.field(ps, "statBars");
        Game.waitFor("the bars to follow", () -> bars[1].value == pet.stats[1]);
    }

    @Test
    public void c_job09_playCallTheKeyGameTricksAndThrow() throws Exception {
        PetScreen ps = Game.petScreen();
        PetController pet = ps.pet;
        callPet();                                  // the spot menu opens when the pet comes
        assertTrue(!pet.isMoving() && ps.world.isInLimits(pet));    // it stops at the player spot
        Game.tap(Game.FIRE);                        // the four-key game
        Game.waitMode(7);
        int[] keys = { Game.UP, Game.RIGHT, Game.DOWN, Game.LEFT };
        // seqIds is read by reflection and holds the key order as indexes into keys.
        int[] steps = (int[]) Game.field(ps, "seqIds");
        for (int i = 0; i < 4; i++)
            Game.tap(keys[steps[i]]);
        assertTrue(pet.stats[2] > 409600 - 4096);   // a full game fills stat 2 to its cap
        Game.waitMode(0);
        callPet();
        Game.tap(Game.RIGHT);                       // the tricks
        Game.tap(Game.FIRE);
        Game.waitMode(16);
        Game.tap(Game.FIRE);
        Game.waitMode(8);
        steps = (int[]) Game.field(ps, "seqIds");
        // The trick sequence ends at the first negative id; before each key the loop clears tips
        // and waits until the pet is not annoyed and no tip is queued.
        for (int i = 0; steps[i] >= 0; i++) {
            Game.waitFor("the pet", () -> {
                if (Game.mode() == 18)
                    Game.tap(Game.FIRE);
                return !pet.isAnnoyed && Game.mode() == 8 && Game.app.queueCount == 0;
            });
            Game.tap(keys[steps[i]]);
        }
        // The praise/scold window is open while busyTimer is above 0 in mode 0; fire then enters
        // mode 11, and the answer changes happiness.
        Game.waitFor("the praise/scold window", () -> {
            if (Game.mode() == 18)
                Game.tap(Game.FIRE);
            return pet.busyTimer > 0 && Game.mode() == 0;
        });
        int happiness = Game.app.getHappiness();
        Game.tap(Game.FIRE);
        assertEquals(11, Game.mode());
        Game.waitFor("the answer", () -> Game.app.getHappiness() != happiness);
        Game.waitFor("the Actions key", () -> {
            if (Game.mode() == 18)
                Game.tap(Game.FIRE);
            return ps.leftKeyLabel != null && Game.mode() == 0;
        });
        Game.tap(Game.LEFT_SOFT);                   // home menu, items: put the throwable out
        Game.waitMode(2);
        Game.tap(Game.FIRE);
        // Down is tapped at most ten times, until the entry shown has item code 15.
        for (int i = 0; i < 10 && itemShown(ps) != 15; i++)
            Game.tap(Game.DOWN);
        Game.tap(Game.FIRE);
        Game.waitMode(0);
        // The actor of type 3 is the throwable that was just put out.
        PetActor throwable = ps.world.findPetOfType(3);
        assertTrue(throwable.visible && ps.world.isInBounds(throwable));
        // The first fire starts the power throw in mode 6, and the second releases it, back in
        // mode 0 with the throwable moving.
        Game.tap(Game.FIRE);
        assertEquals(6, Game.mode());                    // the power throw
        Game.tap(Game.FIRE);
        assertEquals(0, Game.mode());
        assertTrue(throwable.isMoving());
        // The wait also ends if the pet has caught it before it stops.
        Game.waitFor("the throwable to land", () -> !throwable.isMoving() || pet.heldActor == throwable);
        assertTrue(ps.world.isInLimits(throwable));
        Game.waitFor("the pet to fetch it", () -> {
            if (Game.mode() == 18)
                Game.tap(Game.FIRE);
            return pet.heldActor == throwable;
        });
    }

    static int itemShown(PetScreen ps) throws Exception {
        int[][] entries = (int[][]) Game.field(ps, "itemEntries");
        // The entry shown is itemIndex offset by itemScroll, and column 2 of that entry holds the
        // item code.
        return entries[(Integer) Game.field(ps, "itemIndex") + (Integer) Game.field(ps, "itemScroll")][2];
    }

    @Test
    public void d_job15_hidingTheCanvasOpensTheMenu() throws Exception {
        Game.waitMode(0);
        Display display = Display.getDisplay(Game.app);
        GameCanvasView canvas = (GameCanvasView) display.getCurrent();
        // hideNotify and showNotify are called on the canvas directly; after showing, dialog 35 is
        // on top and fire on its first line resumes the pet screen.
        canvas.hideNotify();
        assertTrue(Game.app.paused);
        canvas.showNotify();
        Game.idle();
        assertEquals(35, ((LevelScreen) Game.top()).levelId);
        Game.tap(Game.FIRE);                        // resume
        assertEquals(74, Game.sceneId());
    }

    @Test
    public void e_job12_menuOnBackAndNewPetDialog() throws Exception {
        Game.waitMode(0);
        // The right soft key opens dialog 35; three Downs reach the fourth line, which returns to
        // the title.
        Game.tap(Game.RIGHT_SOFT);
        assertEquals(35, ((LevelScreen) Game.top()).levelId);
        Game.tap(Game.DOWN);
        Game.tap(Game.DOWN);
        Game.tap(Game.DOWN);
        Game.tap(Game.FIRE);                        // back to the title
        assertEquals(70, Game.sceneId());
        // With a pet kept, fire on the title first asks dialog 362, and fire on its default No
        // returns to the title with the pet still asleep.
        Game.tap(Game.FIRE);                        // new pet, with a pet kept
        assertEquals(362, ((LevelScreen) Game.top()).levelId);
        Game.tap(Game.FIRE);                        // no
        assertEquals(70, Game.sceneId());
        assertTrue(Game.app.isSleeping());
    }
}
