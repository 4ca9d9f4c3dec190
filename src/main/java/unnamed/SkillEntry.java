package unnamed;

/**
 * One weapon of the hero's list. The values come from the weapon table in ItemData, row itemId.
 * The icon is cell itemId of ItemData.icons (14 px cells, three per row), and the name and the
 * description are ItemData.names[itemId] and ItemData.descriptions[itemId].
 */
public final class SkillEntry {

    /** Weapon id 0..17; the icon rows of the sheet are the six tiers, three weapons each. */
    public int itemId;

    /** Tier 1..6 (itemId / 3 + 1): drawn on the icon, and crafting costs count * count * 200. */
    public int count;

    public int atk;
    public int def;
    public int spd;
    public int hit;
    public int mag;
    public int mdef;
    public int dodge;
    public int critical;

    /**
     * The weapon with the given id, its values taken from the weapon table.
     */
    public SkillEntry(int itemId) {
        // itemId must index a row of ItemData.table, and the row needs at least 8 values.
        short[] row = ItemData.table[itemId];
        this.itemId = itemId;
        // Example: itemId 7 is tier 3, so crafting costs 3 * 3 * 200 = 1800.
        this.count = itemId / 3 + 1;
        // The table holds shorts; the stats are widened to int.
        this.atk = row[0];
        this.def = row[1];
        this.spd = row[2];
        this.hit = row[3];
        this.mag = row[4];
        this.mdef = row[5];
        this.dodge = row[6];
        this.critical = row[7];
    }
}
