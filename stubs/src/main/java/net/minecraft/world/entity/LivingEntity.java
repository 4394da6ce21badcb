// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.LivingEntity: only what Polis calls.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public abstract class LivingEntity extends Entity {
    private static final TagKey<Block> CLIMBABLE = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "climbable"));
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Attribute, Double> attributes = new HashMap<>();
    /**
     * Health is a plain field here: setHealth stores any value, without vanilla's clamp to between
     * 0 and max health.
     */
    private float health = 20.0F;
    /**
     * Holds only what setKillCredit last stored, null until then; vanilla works the kill credit
     * out from recent damage.
     */
    private LivingEntity killCredit;

    protected LivingEntity(EntityType<?> type, Level level) { super(type, level); }

    /** getAttributeValue: what was set, else the attribute's default. */
    public double m_21133_(Attribute attribute) { return attributes.getOrDefault(attribute, attribute.m_22082_()); }

    /** getHealth */
    public float m_21223_() { return health; }

    /** setHealth */
    public void m_21153_(float health) { this.health = health; }

    /** isDeadOrDying */
    public boolean m_21224_() { return health <= 0.0F; }

    /** getKillCredit: who gets the kill; null when nobody. */
    public LivingEntity m_21232_() { return killCredit; }

    public void setKillCredit(LivingEntity who) { this.killCredit = who; }

    /** onClimbable: standing in a block tagged minecraft:climbable. */
    public boolean m_6147_() { return level != null && level.m_8055_(m_20183_()).m_204336_(CLIMBABLE); }

    /** getItemBySlot */
    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }

    /** setItemSlot */
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    /** getMainHandItem */
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }

    /** getOffhandItem */
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }
}
