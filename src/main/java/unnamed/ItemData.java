package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The weapon catalogue (static: icons, names, descriptions, values, crafting) and one list of
 * weapons (instance: the hero's inventory, at most 18 entries).
 */
public final class ItemData {

    /** Most weapons a list holds: the list screens page through 18 slots (cursor 0..17). */
    static final int MAX_ITEMS = 18;

    /** 14 px icons, three per row; row = tier - 1, column = itemId % 3. */
    public static Image icons;

    /** Weapon names and descriptions by itemId, from /txt/weapon.data (18 names, then 18 descriptions). */
    public static String[] names;
    public static String[] descriptions;

    /**
     * Values by itemId: atk, def, spd, hit, mag, mdef, dodge, critical. Each row of three is one
     * tier: a staff (even), a saber (attack and critical) and a club (defence).
     */
    static final short[][] table = {
        {8, 3, 2, 3, 2, 2, 2, 2}, {10, 1, 3, 2, 1, 1, 3, 4}, {6, 5, 1, 2, 3, 4, 2, 1},
        {14, 6, 3, 5, 4, 4, 3, 3}, {17, 3, 5, 4, 2, 2, 4, 6}, {11, 9, 2, 4, 5, 7, 3, 2},
        {20, 9, 4, 7, 6, 6, 4, 4}, {24, 5, 6, 6, 3, 3, 6, 8}, {16, 13, 3, 6, 7, 10, 4, 3},
        {27, 12, 5, 9, 8, 8, 5, 5}, {32, 7, 8, 8, 4, 4, 7, 10}, {22, 17, 4, 8, 10, 13, 5, 4},
        {34, 15, 6, 11, 10, 10, 6, 6}, {40, 9, 10, 10, 5, 5, 8, 12}, {28, 21, 5, 10, 12, 16, 6, 5},
        {42, 18, 8, 13, 12, 12, 8, 8}, {50, 11, 12, 12, 6, 6, 10, 15}, {35, 26, 6, 12, 15, 20, 8, 6}
    };

    static {
        try {
            // When the sheet fails to load, icons stays null and the names and values still load.
            icons = Image.createImage("/menu/Icon_Weapon.png");
        } catch (Exception e) {
            Game.log("ItemData: " + e);
        }
        String[] lines = Game.resources.loadLines("/txt/weapon.data");
        names = new String[table.length];
        descriptions = new String[table.length];
        for (int i = 0; i < table.length; i++) {
            // A short file leaves the missing names and descriptions empty instead of failing.
            names[i] = i < lines.length ? lines[i] : "";
            descriptions[i] = table.length + i < lines.length ? lines[table.length + i] : "";
        }
    }

    /** The weapons of this list, in order (SkillEntry). */
    public Vector items = new Vector();

    /** Entry i, or null when there is none. */
    public SkillEntry get(int i) {
        // Out-of-range indexes, negative ones included, give null and never throw.
        if (i < 0 || i >= items.size()) {
            return null;
        }
        return (SkillEntry) items.elementAt(i);
    }

    /** Appends the weapon while the list has room. */
    public void add(SkillEntry entry) {
        // A weapon added to a full list of 18 is dropped silently.
        if (items.size() < MAX_ITEMS) {
            items.addElement(entry);
        }
    }

    public void remove(SkillEntry entry) {
        // Removes only the first matching entry. An entry not in the list is ignored.
        items.removeElement(entry);
    }

    /**
     * Forging two weapons gives the weapon of the first one's kind, one tier above the higher of
     * the two (at most tier 6).
     */
    public static SkillEntry craft(SkillEntry a, SkillEntry b) {
        // count is read as the tier, capped at table.length / 3 = 6. Tiers 2 and 4 give 5, and
        // tiers 6 and 6 stay at 6.
        int tier = Math.min(table.length / 3, Math.max(a.count, b.count) + 1);
        // The tier's row plus the kind column: tier 5 with a.itemId 7, a saber, gives 4 * 3 + 1 =
        // 13.
        return new SkillEntry((tier - 1) * 3 + a.itemId % 3);
    }
}
