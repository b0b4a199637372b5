import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 10 and 11 on one running MIDlet, in order: the home menu of a new pet, then the shop, then
 * the wheel throw of the toy bought there.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopJobsTest {

    @BeforeClass
    public static void boot() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Game.start();
        Game.toTitleMenu(false);
        Game.tap(Game.FIRE);                        // new pet, as PetJobsTest makes it
        for (int key : new int[] { Game.RIGHT, Game.DOWN, Game.DOWN, Game.RIGHT, Game.DOWN, Game.FIRE, Game.RIGHT, Game.FIRE, Game.FIRE })
            Game.tap(key);
        Game.waitFor("the pet screen", () -> Game.sceneId() == 74 && Game.idleNow());
    }

    /** Opens the home menu (left soft key) and moves to the entry with this id. */
    static void home(int entry) throws Exception {
        Game.waitFor("the home menu", () -> {
            if (Game.sceneId() == 77 && ((LevelScreen) Game.top()).levelId == 2000)
                Game.tap(Game.FIRE);
            else if (Game.sceneId() == 74 && Game.mode() == 18)
                Game.tap(Game.FIRE);
            else if (Game.sceneId() == 74 && Game.mode() == 0 && Game.petScreen().leftKeyLabel != null)
                Game.tap(Game.LEFT_SOFT);
            return Game.sceneId() == 74 && Game.mode() == 2;
        });
        for (int i = 0; i < 5 && listed(Game.petScreen(), "listEntries", "listSelection", "listScroll") != entry; i++)
            Game.tap(Game.RIGHT);
        assertEquals(entry, listed(Game.petScreen(), "listEntries", "listSelection", "listScroll"));
    }

    /** The id of the selected row of a PetScreen list. */
    static int listed(PetScreen ps, String entries, String selection, String scroll) throws Exception {
        Object sel = Game.field(ps, selection), scr = Game.field(ps, scroll);
        int row = sel instanceof int[] ? ((int[]) sel)[0] + ((int[]) scr)[0] : (Integer) sel + (Integer) scr;
        return ((int[][]) Game.field(ps, entries))[row][2];
    }

    /** Opens the items view and selects the entry with this table row (1000: put away). */
    static void item(int row) throws Exception {
        Game.waitFor("item row " + row, () -> {    // a tip that opens on the way takes a key
            if (Game.sceneId() != 74 || Game.mode() != 3) {
                home(112);
                Game.tap(Game.FIRE);
            } else if (listed(Game.petScreen(), "itemEntries", "itemIndex", "itemScroll") != row)
                Game.tap(Game.DOWN);
            return Game.sceneId() == 74 && Game.mode() == 3 && listed(Game.petScreen(), "itemEntries", "itemIndex", "itemScroll") == row;
        });
    }

    @Test
    public void a_job10_homeMenuItemsSkillsProfileAndPlace() throws Exception {
        int food = Game.app.getItemCount(0);
        item(0);                                    // dry food: feeding uses one up
        Game.tap(Game.FIRE);
        assertEquals(food - 1, Game.app.getItemCount(0));
        item(1000);                                 // put away closes the views
        Game.tap(Game.FIRE);
        assertEquals(0, Game.mode());

        home(122);                                  // skill levels, paged by up/down
        Game.tap(Game.FIRE);
        assertEquals(4, Game.mode());
        Game.tap(Game.DOWN);
        assertEquals(4, Game.field(Game.petScreen(), "itemScroll"));
        Game.tap(Game.RIGHT_SOFT);
        assertEquals(2, Game.mode());

        Game.tap(Game.LEFT);                        // profile: owner view, pet view, back
        Game.tap(Game.FIRE);
        assertEquals(71, Game.sceneId());
        Entity petView = Game.entity(605);
        Game.tap(Game.DOWN);
        assertTrue(petView.visible);
        assertEquals(new String(Game.app.getPetName(), 0, GameApp.byteStringLength(Game.app.getPetName())),
                Game.text(Game.entity(603)));
        Game.tap(Game.UP);
        assertFalse(petView.visible);
        Game.tap(Game.RIGHT_SOFT);
        assertEquals(74, Game.sceneId());

        PetScreen before = Game.petScreen();                // change place: the other world
        home(175);
        Game.tap(Game.FIRE);
        Game.waitFor("the pet screen", () -> Game.sceneId() == 74 && Game.petScreen() != before && Game.idleNow());
        assertEquals(1, Game.app.getAge());
        assertEquals(68, Game.field(Game.petScreen().world.map, "imageId"));
    }

    /** Opens the shop from the home menu, then the category at this place. */
    static ShopScreen shop(int category) throws Exception {
        home(91);
        Game.tap(Game.FIRE);
        assertEquals(78, Game.sceneId());
        for (int i = 0; i < category; i++)
            Game.tap(Game.DOWN);
        Game.tap(Game.FIRE);
        return (ShopScreen) Game.top();
    }

    /** Moves the shop's cursor to the row of entryRules row, then confirms. */
    static void pick(ShopScreen shop, int row) throws Exception {
        for (int i = 0; i < 8 && shown(shop) != row; i++)
            Game.tap(Game.DOWN);
        assertEquals(row, shown(shop));
        Game.tap(Game.FIRE);
    }

    static int shown(ShopScreen shop) throws Exception {
        int[][] items = (int[][]) Game.field(shop, "m_iItems");
        return items[((int[]) Game.field(shop, "m_iCurItem"))[1] + ((int[]) Game.field(shop, "pageIndex"))[1]][2];
    }

    static void closeShop() throws Exception {
        Game.tap(Game.RIGHT_SOFT);
        Game.tap(Game.RIGHT_SOFT);
        assertEquals(74, Game.sceneId());
    }

    @Test
    public void b_job11_shopBuysWithXpAndCompletesGoals() throws Exception {
        int xp = Game.app.getXp(), food = Game.app.getItemCount(0);
        assertTrue(Game.app.containsEquipped(0x10001));
        ShopScreen shop = shop(0);                  // food: dry food, 2 of it
        pick(shop, 0);
        assertEquals(2, Game.field(shop, "state"));
        Game.tap(Game.UP);
        Game.tap(Game.FIRE);
        assertEquals(3, Game.field(shop, "state"));
        Game.tap(Game.FIRE);                        // yes
        assertEquals(xp - 2 * CodeTables.entryRules[0][2], Game.app.getXp());
        assertEquals(food + 28, Game.app.getItemCount(0));
        assertFalse(Game.app.containsEquipped(0x10001));   // the goal is met, the next one set
        assertTrue(Game.app.containsEquipped(0x10002));
        assertEquals(1, Game.app.getLevel());
        closeShop();

        Game.app.setXp(100);
        pick(shop(0), 4);                           // the biscuit meets the next goal
        Game.tap(Game.FIRE);
        Game.tap(Game.FIRE);
        closeShop();
        assertTrue(Game.app.containsEquipped(0x10004));

        shop = shop(1);                             // toys: the toy, a flag item, goes to yes/no
        pick(shop, 16);
        assertEquals(3, Game.field(shop, "state"));
        Game.tap(Game.FIRE);
        assertTrue(Game.app.hasItemFlag(CodeTables.entryRules[16][4]));
        assertEquals(3, Game.app.getLevel());
        assertEquals(1, Game.app.getLevelIndex());
        closeShop();
        Game.waitFor("the new title and its reward", () -> {
            if (Game.sceneId() == 74 && Game.mode() == 18)
                Game.tap(Game.FIRE);
            return Game.sceneId() == 77;
        });
        assertEquals(2000, ((LevelScreen) Game.top()).levelId);
        assertEquals(100 - 10 - 25 + CodeTables.levelSpecs[1][2], Game.app.getXp());
        Game.tap(Game.FIRE);
    }

    @Test
    public void c_job09_wheelThrowOfTheBoughtToy() throws Exception {
        item(16);
        Game.tap(Game.FIRE);
        PetScreen ps = Game.petScreen();
        PetActor toy = ps.world.findPetOfType(0);
        assertTrue(toy.visible);
        Game.waitFor("the wheel", () -> {
            if (Game.mode() == 18)
                Game.tap(Game.FIRE);
            else if (Game.mode() == 0 && Game.app.queueCount == 0 && ps.world.isInLimits(ps.pet) && !toy.isMoving())
                Game.tap(Game.FIRE);
            return Game.mode() == 5;
        });
        Game.tap(Game.FIRE);
        assertEquals(0, Game.mode());
        assertTrue(toy.isMoving());
    }
}
