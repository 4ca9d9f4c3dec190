package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulator.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The village: the stat screen spends free points, the shop sells, the forge crafts for gold, magic is learnt. */
public class VillageTest {
    // NPC slots of the village: the forge, the magic teacher, the stat screen, the pill shop.
    private static final int FORGE = 1, MAGIC = 2, STATS = 3, SHOP = 5;

    /**
     * Runs once for the class, so every test shares this hero and its story step.
     */
    @BeforeClass
    public static void heroExists() {
        toMainMenu();
        game.gameScreen.battleScene = new BattleScene(game); // the hero, as Continue makes it
        GameConfig.storyStep = 3; // past the village's first story scene
    }

    /** A new hero, then the village as the map opens it, the "press a key" prompt dismissed. */
    @Before
    public void enterVillage() {
        // Fresh stats for each test. Gold, points and items are set by the test itself afterwards.
        BattleScene.getCurrentActor().resetStats();
        switchTo(2);
        sceneIs(VillageScene2.class, 20000);
        key(FIRE);
        // Keys are held back until the overlay flag clears.
        until("the village takes keys", () -> !(Boolean) field(game.gameScreen, "showOverlay"), 5000);
    }

    @Test
    public void statScreenSpendsAFreePoint() {
        HeroActor.setPoints(2);
        int maxHp = HeroActor.getStats()[0];
        openPanel(STATS, "inStatMenu");
        // The point leaves the free points as soon as it is put on, before any confirmation: 2
        // becomes 1.
        key(RIGHT); // a point into the first row, max HP
        assertEquals("the point is taken", 1, HeroActor.getPoints());
        key(FIRE); // spend it?
        assertTrue("a confirmation is asked", flag("confirming"));
        key(FIRE);
        assertEquals("10 max HP a point", maxHp + 10, HeroActor.getStats()[0]);
        // Confirming spends the point already taken, so it is not taken twice.
        assertEquals(1, HeroActor.getPoints());
    }

    @Test
    public void leavingTheStatScreenReturnsUnspentPoints() {
        HeroActor.setPoints(2);
        int maxHp = HeroActor.getStats()[0];
        openPanel(STATS, "inStatMenu");
        key(RIGHT);
        key(FIRE);
        key(FIRE); // one point spent
        // The next RIGHT is sent only after the add effect has ended.
        until("the effect ends", () -> !flag("showingAddDone"), 10000);
        key(RIGHT); // another point put on, but not confirmed
        key(RIGHT_SOFT); // leave
        // Of 2 points, one was spent and kept and one was put on and returned, leaving 1.
        assertEquals("the unconfirmed point comes back", 1, HeroActor.getPoints());
        assertEquals(maxHp + 10, HeroActor.getStats()[0]);
    }

    @Test
    public void shopSellsAPotion() {
        HeroActor.setGold(1200);
        openPanel(SHOP, "inSkill");
        key(FIRE); // buy this potion?
        key(FIRE);
        assertEquals("one potion carried", 1, HeroActor.skillBook.getCount(0));
        // 1200 - 700 = 500, the potion's price.
        assertEquals("its price is paid", 700, HeroActor.getGold());
    }

    @Test
    public void forgeCraftsAWeaponFromTwoAndChargesGold() {
        // A second weapon beside the staff the new hero holds, so two can be chosen.
        HeroActor.inventory.add(new SkillEntry(1));
        HeroActor.setGold(1000);
        openPanel(FORGE, "inShop");
        key(FIRE); // choose the first weapon: the staff in hand
        key(FIRE);
        key(FIRE); // choose the second weapon: the saber
        key(FIRE);
        key(FIRE); // forge them
        assertEquals("a tier-2 weapon costs 2 * 2 * 200 gold", 200, HeroActor.getGold());
        until("the new weapon is placed", () -> flag("weaponCrafted") && !flag("placing"), 20000);
        key(FIRE);
        SkillEntry forged = HeroActor.equippedWeapon;
        assertEquals("a staff one tier up", 3, forged.itemId);
        // Two weapons go in and one comes out, so the list shrinks from 2 to 1.
        assertEquals("both weapons are used up", 1, HeroActor.inventory.items.size());
        assertSame("the new weapon is in hand and in the list", forged, HeroActor.inventory.get(0));
    }

    @Test
    public void goldTeachesTheFirstMagicItsNextLevel() {
        HeroActor.setGold(1000);
        openPanel(MAGIC, "inCraft");
        // Pressed and held rather than sent through key(). It is released only after level 2 is
        // reached and the upgrade flag clears.
        game.keyPressed(FIRE); // fire held turns gold into magic experience
        until("the first magic reaches level 2", () -> HeroActor.getLevel(0) == 2 && !flag("upgrading"), 20000);
        game.keyReleased(FIRE);
        sleep(300);
        assertEquals("the level costs 200 gold", 800, HeroActor.getGold());
        // stats[13] ends at the same 200 the gold lost.
        assertEquals(200, HeroActor.getStats()[13]);
    }

    @Test
    public void forgeAndShopGiveNothingTheyCannotCharge() {
        HeroActor.inventory.add(new SkillEntry(1));
        HeroActor.setGold(100);
        openPanel(FORGE, "inShop");
        // Two choices with their confirmations, plus the forge press, make five.
        for (int i = 0; i < 5; i++) {
            key(FIRE); // the two weapons, then forge
        }
        assertTrue("the forge refuses", flag("craftFailed"));
        assertEquals(100, HeroActor.getGold());
        // Refused before anything is taken, so both weapons stay.
        assertEquals("no weapon is used up", 2, HeroActor.inventory.items.size());
        key(RIGHT_SOFT); // back to the second weapon
        key(RIGHT_SOFT); // back to the first
        key(RIGHT_SOFT); // leave the forge
        key(RIGHT_SOFT); // and its farewell
        assertFalse(flag("inOverlay"));

        openPanel(SHOP, "inSkill");
        key(FIRE);
        assertTrue(flag("skillLearning"));
        key(FIRE);
        // For no potion carried, getCount gives -1 here, not 0.
        assertEquals("no potion without the gold", -1, HeroActor.skillBook.getCount(0));
        assertEquals(100, HeroActor.getGold());
        HeroActor.setGold(5000);
        // Gold is plentiful, so this refusal comes from the limit of 9 alone.
        HeroActor.skillBook.counts[0] = 9;
        key(FIRE);
        assertTrue(flag("skillLearning"));
        key(FIRE);
        assertEquals("no tenth potion", 9, HeroActor.skillBook.getCount(0));
        assertEquals(5000, HeroActor.getGold());
    }

    /** Walks the last steps to the NPC, talks to it and skips its dialogue, which opens its panel. */
    private static void openPanel(int npc, String panel) {
        // playerX is placed 22 px before the NPC rect's x, shifted by scrollX. For example, rect x
        // 300 and scrollX 40 give 318.
        int[][] rects = (int[][]) field(scene(), "npcRects");
        set("playerX", rects[npc][0] - 10 - 12 + num("scrollX")); // a few steps before the NPC
        game.keyPressed(RIGHT);
        // RIGHT is held until the push prompt shows for this NPC and then released, so the hero
        // stops at it.
        until("the hero reaches NPC " + npc, () -> flag("showingPush") && num("selectedNpc") == npc, 5000);
        game.keyReleased(RIGHT);
        sleep(200);
        key(FIRE); // talk
        assertTrue("a dialogue opens", flag("inDialog"));
        key(RIGHT_SOFT); // skip it
        assertTrue(panel + " opens", flag(panel));
    }

    private static boolean flag(String name) {
        return (Boolean) field(scene(), name);
    }

    /**
     * Looks the field up on VillageScene2 itself, since getDeclaredField does not search
     * superclasses.
     */
    private static void set(String name, int value) {
        try {
            java.lang.reflect.Field f = VillageScene2.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(scene(), value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static int num(String name) {
        return (Integer) field(scene(), name);
    }
}
