/*
 * Checks pet rules by calling game methods directly on the pet made in boot(), inside
 * Game.betweenFrames so no frame runs between a call and its asserts. Stats are scaled so 409600
 * is the full value and 0 is empty, and changeStat clamps to that range. The tests cover stat
 * clamping and decay, the event tip queue, equipment and levels, selection with nothing visible,
 * and the four-key game's score.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the pet jobs rest on, on a new pet in the running MIDlet.
 */
public class PetRulesTest {

    /**
     * Set once in boot and shared by every test, each of which restores or ignores what it
     * changes.
     */
    static PetScreen screen;

    @BeforeClass
    public static void boot() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Game.start();
        Game.toTitleMenu(false);
        for (int i = 0; i < 7; i++)                 // new pet: four pages, two owner levels
            Game.tap(Game.FIRE);
        Game.waitFor("the pet screen", () -> Game.sceneId() == 74 && Game.idleNow());
        screen = (PetScreen) Game.top();
    }

    @Test
    public void statsDecayByTheirRatesAndStayWithin0And100() throws Exception {
        PetController pet = screen.pet;
        Game.betweenFrames(() -> {
            pet.changeStat(1, 409600 * 2);
            assertEquals(409600, pet.stats[1]);
            pet.changeStat(3, -409600 * 2);
            assertEquals(0, pet.stats[3]);
            // applyStatRate(1) sets stat 1's rate per frame to -153.
            pet.applyStatRate(1);
            assertEquals(-153, pet.statRates[1]);
        });
        Game.waitFor("stat 1 to decay", () -> {
            if ((Integer) Game.field(screen, "mode") == 18)
                Game.tap(Game.FIRE);                // the world stands still under a tip
            return pet.stats[1] < 409600;
        });
        // After 200 ms of frames, stat 3 is still at 0 and has not gone below it.
        Thread.sleep(200);
        assertEquals(0, pet.stats[3]);              // an empty stat stays at 0
    }

    @Test
    public void anEventTipIsQueuedOnlyUntilItHasBeenShown() throws Exception {
        Game.betweenFrames(() -> {
            // Both tip queues are emptied first, so the counts below start from 0.
            while (Game.app.dequeuePositive() != null || Game.app.dequeueNegative() != null) {
            }
            int code = 1 << 2;                      // group 0, bit 2: text 302
            Game.app.triggerEvent(code);
            assertEquals(1, Game.app.queueCount);
            byte[] tip = Game.app.dequeuePositive();
            byte[] text = GameApp.getStringBytes(CodeTables.eventMessages[0][2]);
            assertEquals(new String(text, 0, GameApp.byteStringLength(text)), new String(tip, 0, GameApp.byteStringLength(tip)));
            // A code whose tip has already been shown queues nothing the second time.
            Game.app.triggerEvent(code);
            assertEquals(0, Game.app.queueCount);
            Game.app.triggerEvent(1 << 13);         // bit 13 has no text (-1): nothing queued
            assertEquals(0, Game.app.queueCount);
            Game.app.triggerEvent(1 << 26);         // bit 26 (bar 1 low): text 325 takes the pet's name
            byte[] named = Game.app.dequeuePositive();
            assertEquals(PetJobsTest.text(325).replace("%1", PetJobsTest.text(375)),
                    new String(named, 0, GameApp.byteStringLength(named)));
        });
    }

    @Test
    public void usingAnEquippedItemRaisesTheLevelAndUnknownCodesAreRefused() throws Exception {
        Game.betweenFrames(() -> {
            // Record value 0 holds the equipped item's code, which useEquipment checks and then
            // replaces.
            int code = Game.app.getRecordValue(0);
            assertTrue(code != 0);                  // the new pet starts equipped
            int level = Game.app.getLevel();
            assertFalse(Game.app.useEquipment(0x7fff0001));
            assertTrue(Game.app.useEquipment(code));
            assertEquals(level + 1, Game.app.getLevel());
            assertNotEquals(code, Game.app.getRecordValue(0));
            int index = 0;
            // The expected index is the first levelSpecs row whose column 3 is -1 or above the new
            // level.
            while (CodeTables.levelSpecs[index][3] != -1 && level + 1 >= CodeTables.levelSpecs[index][3])
                index++;
            assertEquals(index, Game.app.getLevelIndex());
        });
    }

    @Test(timeout = 20000)
    public void withNoSelectableActorTheSelectionIsEmpty() throws Exception {
        GameScene world = screen.world;
        Game.betweenFrames(() -> {
            Actor selected = world.selected;
            // Every actor is hidden so none can be selected, and the finally block puts back each
            // visibility and the old selection.
            boolean[] shown = new boolean[world.activeEntities.size];
            for (int i = 0; i < shown.length; i++) {
                Actor actor = (Actor) world.activeEntities.items[i];
                shown[i] = actor.visible;
                actor.visible = false;
            }
            try {
                world.selectNext();
                assertNull(world.selected);
                world.selectPrevious();
                assertNull(world.selected);
            } finally {
                for (int i = 0; i < shown.length; i++)
                    ((Actor) world.activeEntities.items[i]).visible = shown[i];
                world.selected = selected;
            }
        });
    }

    @Test
    public void theFourKeyGameScoresInQuartersOfItsReward() throws Exception {
        PetController pet = screen.pet;
        Game.betweenFrames(() -> {
            // Stat 2 is emptied before each score: resolveAction(2) gives 307200 × 2/4 = 153600
            // with marker 2, and resolveAction(4) gives the full 307200 with marker 3.
            pet.changeStat(2, -409600);
            pet.scoredActionKind = 1;                     // set by handleCommand(0) when the game starts
            screen.world.resolveAction(2);
            assertEquals(307200 / 2, pet.stats[2]);
            assertEquals(2, pet.markerBubble);
            pet.changeStat(2, -409600);
            pet.scoredActionKind = 1;
            screen.world.resolveAction(4);
            assertEquals(307200, pet.stats[2]);
            assertEquals(3, pet.markerBubble);
            assertEquals(0, pet.scoredActionKind);        // the game's state ends with the score
        });
    }
}
