// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageSource: only what Polis calls. Its type is a
// holder (give it a key and tags: new Holder.Reference<>(key, type), then .tags.add(...)).
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity;

    /**
     * Drops directEntity, which Minecraft keeps for getDirectEntity.
     */
    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.causingEntity = causingEntity;
    }

    /** typeHolder */
    public Holder<DamageType> m_269150_() { return type; }

    /** is(tag) */
    public boolean m_269533_(TagKey<DamageType> tag) { return type.m_203656_(tag); }

    /** is(key) */
    public boolean m_276093_(ResourceKey<DamageType> key) { return type.m_203565_(key); }

    /** getEntity: who caused it (the shooter, not the arrow); null when nobody. */
    public Entity m_7639_() { return causingEntity; }

}
