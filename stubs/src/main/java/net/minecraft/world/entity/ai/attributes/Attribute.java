// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.Attribute: what LivingEntity needs.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final double defaultValue;

    /**
     * Drops descriptionId, which Minecraft keeps.
     */
    public Attribute(String descriptionId, double defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** getDefaultValue */
    public double m_22082_() { return defaultValue; }

}
