import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The shop's rules on one running MIDlet with a new pet: the price check and its messages,
 * stackable against flag items, and the goal chain (one goal met per visit).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopRulesTest {

    @BeforeClass
    public static void boot() throws Exception {
        ShopJobsTest.boot();
    }

    static int state(ShopScreen shop) throws Exception {
        return (Integer) Game.field(shop, "state");
    }

    static void assertMessage(ShopScreen shop, int id) throws Exception {
        assertEquals(1, state(shop));
        assertEquals(PetJobsTest.text(id), Game.text((Entity) Game.field(shop, "dialogText")));
        Game.tap(Game.FIRE);
        assertEquals(0, state(shop));
    }

    @Test
    public void a_priceCheck_ownedNotForSaleTooDear() throws Exception {
        int fish = CodeTables.entryRules[2][2];
        CodeTables.entryRules[2][2] = -fish;        // a negative price is listed but not sold
        try {
            Game.app.setXp(9);
            ShopScreen shop = ShopJobsTest.shop(0);
            ShopJobsTest.pick(shop, 2);
            assertMessage(shop, 186);
            ShopJobsTest.pick(shop, 1);             // meat at 10 xp
            assertMessage(shop, 94);
            assertEquals(9, Game.app.getXp());
            Game.tap(Game.RIGHT_SOFT);
            Game.tap(Game.DOWN);                    // toys: the toy mouse, owned meanwhile
            Game.tap(Game.FIRE);
            byte[] save = (byte[]) Game.field(Game.app, "saveData");
            GameApp.writeIntBE(GameApp.readIntBE(save, 198) | CodeTables.entryRules[10][4], save, 198);
            ShopJobsTest.pick(shop, 10);
            assertMessage(shop, 93);
            GameApp.writeIntBE(GameApp.readIntBE(save, 198) & ~CodeTables.entryRules[10][4], save, 198);
        } finally {
            CodeTables.entryRules[2][2] = fish;
        }
        ShopJobsTest.closeShop();
    }

    @Test
    public void b_stackableItemsAskHowManyFlagItemsYesOrNo() throws Exception {
        Game.app.setXp(2 * CodeTables.entryRules[3][2] + 5);
        int milk = Game.app.getItemCount(CodeTables.entryRules[3][5]);
        ShopScreen shop = ShopJobsTest.shop(0);
        ShopJobsTest.pick(shop, 3);
        assertEquals(2, state(shop));
        for (int i = 0; i < 3; i++)
            Game.tap(Game.UP);
        assertEquals(2, Game.field(shop, "quantity"));     // as many as the xp pays for
        Game.tap(Game.RIGHT_SOFT);
        assertEquals(0, state(shop));
        assertEquals(milk, Game.app.getItemCount(CodeTables.entryRules[3][5]));
        Game.tap(Game.RIGHT_SOFT);

        Game.app.setXp(60);
        Game.tap(Game.DOWN);                        // toys: the toy mouse is a flag item
        Game.tap(Game.FIRE);
        ShopJobsTest.pick(shop, 10);
        assertEquals(3, state(shop));
        Game.tap(Game.RIGHT);                       // no
        Game.tap(Game.FIRE);
        assertFalse(Game.app.hasItemFlag(CodeTables.entryRules[10][4]));
        assertEquals(60, Game.app.getXp());
        ShopJobsTest.pick(shop, 10);
        Game.tap(Game.FIRE);                        // yes
        assertTrue(Game.app.hasItemFlag(CodeTables.entryRules[10][4]));
        assertEquals(10, Game.app.getXp());
        assertNotEquals(10, ShopJobsTest.shown(shop));     // an owned flag item leaves the list
        ShopJobsTest.closeShop();
    }

    @Test
    public void c_goalChain_oneGoalPerVisit() throws Exception {
        Game.app.setXp(100);
        ShopScreen shop = ShopJobsTest.shop(0);
        ShopJobsTest.pick(shop, 0);                 // dry food meets goal 1
        Game.tap(Game.FIRE);
        Game.tap(Game.FIRE);
        assertTrue(Game.app.containsEquipped(0x10002));
        ShopJobsTest.pick(shop, 4);                 // the biscuit, goal 2, in the same visit
        Game.tap(Game.FIRE);
        Game.tap(Game.FIRE);
        assertTrue(Game.app.containsEquipped(0x10002));
        assertEquals(1, Game.app.getLevel());
        ShopJobsTest.closeShop();
        ShopJobsTest.pick(ShopJobsTest.shop(0), 4); // the next visit meets it
        Game.tap(Game.FIRE);
        Game.tap(Game.FIRE);
        assertFalse(Game.app.containsEquipped(0x10002));
        assertEquals(2, Game.app.getLevel());
        ShopJobsTest.closeShop();
    }
}
