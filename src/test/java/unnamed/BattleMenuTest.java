package unnamed;

import static org.junit.Assert.*;
import static unnamed.BattleTest.*;
import static unnamed.Emulator.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** In-battle menu: the right soft key opens it over the battle, it shows every tab, and leaving it the battle goes on. */
public class BattleMenuTest {
    @Test
    public void theRightSoftKeyOpensTheMenuAndLeavingItTheBattleGoesOn() {
        BattleScene battle = toBattle(1);
        key(RIGHT_SOFT);
        sceneIs(MainMenuScreen.class, 20000);
        Image screen = Image.createImage(640, 360);
        // There are five tabs and '#' moves to the next. Rendering each tab checks that every tab
        // draws.
        for (int tab = 0; tab < 5; tab++) {
            assertEquals(tab, field(scene(), "tabIndex"));
            scene().render(screen.getGraphics()); // status, weapons, magic, items, system
            key('#');
        }
        assertEquals("# wraps round to the status tab", 0, field(scene(), "tabIndex"));
        key(RIGHT_SOFT);
        sceneIs(BattleScene.class, 20000);
        // The same instance means the battle was resumed, not reloaded.
        assertSame("the same battle goes on", battle, scene());
        HeroActor hero = BattleScene.getCurrentActor();
        int x = hero.x;
        // Holding RIGHT must move the hero; if it reopened the menu, the battle would not be the
        // current scene.
        hold(RIGHT, 600);
        assertSame("the menu does not open again", battle, scene());
        assertTrue("the hero walks again", hero.x > x);
        battle.render(screen.getGraphics()); // the map is back
    }

    @Test
    public void theWeaponConfirmedOnTheWeaponsTabIsTheOneThatGoesInHand() {
        toBattle(1);
        for (int id = 1; id < 8; id++) {
            HeroActor.inventory.add(new SkillEntry(id)); // two pages of weapons
        }
        key(RIGHT_SOFT);
        sceneIs(MainMenuScreen.class, 20000);
        key('#'); // the weapons tab
        key(RIGHT); // the second weapon
        key(FIRE); // equip it?
        int[][] arrows = (int[][]) field(scene(), "pageRects");
        // The tap lands under the open dialog. The weapon asserted at the end shows it must not
        // change the weapon being confirmed.
        game.pointerPressed(arrows[1][0] + 2, arrows[1][1] + 2); // the next page's arrow, under the dialog
        // Gives the tap time to be handled before the dialog is answered.
        sleep(250);
        key(FIRE); // yes: its icon flies to the hand
        // A key pressed during the flight must not change which weapon lands in hand.
        key(RIGHT); // while it flies
        until("the icon lands", () -> !(Boolean) field(scene(), "skillDragging"), 5000);
        assertEquals("the weapon confirmed is in hand", 1, HeroActor.equippedWeapon.itemId);
    }
}
