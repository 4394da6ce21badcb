// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.EquipmentSlot: only what Polis calls (vanilla's order).
package net.minecraft.world.entity;

public enum EquipmentSlot {
    /**
     * Minecraft gives OFFHAND index 1, not 0.
     */
    MAINHAND(0, "mainhand"), OFFHAND(0, "offhand"), FEET(0, "feet"), LEGS(1, "legs"), CHEST(2, "chest"), HEAD(3, "head");

    private final int index;
    private final String name;

    EquipmentSlot(int index, String name) {
        this.index = index;
        this.name = name;
    }

    /** getIndex: the armour slot for armour, 0 for the hands. */
    public int m_20749_() { return index; }

    /** getName */
    public String m_20751_() { return name; }
}
