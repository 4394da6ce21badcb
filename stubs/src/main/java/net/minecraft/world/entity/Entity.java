// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Entity: only what Polis calls. A host places one with
// setPos/setRot/setLevel (plain stand-in setters) and may add save data in extraSaveData.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike Minecraft's Entity, the eyes sit at the feet unless eyeHeight is overridden and playSound
 * is silent. Nothing sets onGround, removed, shiftKeyDown, vehicle or customName, so they stay
 * false or null.
 */
public abstract class Entity {
    private final EntityType<?> type;
    protected Level level;
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private boolean onGround, removed, shiftKeyDown;
    private Entity vehicle;
    private Component customName;
    private final RandomSource random = RandomSource.m_216327_();
    /** Extra keys saveWithoutId writes (what a real entity's own fields would). */
    public final CompoundTag extraSaveData = new CompoundTag();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRot(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void setLevel(Level level) { this.level = level; }

    /** Height of the eyes above the feet. */
    protected float eyeHeight() { return 0.0F; }

    /** getUUID */
    public UUID m_20148_() { return uuid; }

    /** level */
    public Level m_9236_() { return level; }

    /** getServer: null off the server. */
    public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); }

    public double m_20185_() { return x; }

    public double m_20186_() { return y; }

    public double m_20189_() { return z; }

    /** getBlockX */
    public int m_146903_() { return (int) Math.floor(x); }

    /** getBlockY */
    public int m_146904_() { return (int) Math.floor(y); }

    /** getBlockZ */
    public int m_146907_() { return (int) Math.floor(z); }

    /** blockPosition */
    public BlockPos m_20183_() { return new BlockPos(m_146903_(), m_146904_(), m_146907_()); }

    /** chunkPosition */
    public ChunkPos m_146902_() { return new ChunkPos(m_146903_() >> 4, m_146907_() >> 4); }

    /** getEyePosition */
    public Vec3 m_146892_() { return new Vec3(x, y + eyeHeight(), z); }

    /** getYRot */
    public float m_146908_() { return yRot; }

    /** getXRot */
    public float m_146909_() { return xRot; }

    /** onGround */
    public boolean m_20096_() { return onGround; }

    /** isShiftKeyDown */
    public boolean m_6144_() { return shiftKeyDown; }

    /** isRemoved */
    public boolean m_213877_() { return removed; }

    /** getRootVehicle */
    public Entity m_20201_() {
        Entity root = this;
        while (root.vehicle != null) root = root.vehicle;
        return root;
    }

    /** getRandom */
    public RandomSource m_217043_() { return random; }

    /** getType */
    public EntityType<?> m_6095_() { return type; }

    /** getName: the custom name, else the type's. */
    public Component m_7755_() { return customName != null ? customName : Component.m_237115_(type.m_20675_()); }

    /** getDisplayName */
    public Component m_5446_() { return m_7755_().m_6881_(); }

    /** isSpectator */
    public boolean m_5833_() { return false; }

    /** hasPermissions */
    public boolean m_20310_(int level) { return false; }

    /** sendSystemMessage: nobody reads an entity's messages but a player's. */
    public void m_213846_(Component message) {}

    /** playSound: there is no sound here. */
    public void m_5496_(SoundEvent sound, float volume, float pitch) {}

    /** addAdditionalSaveData */
    protected void m_7380_(CompoundTag tag) {}

    /** saveWithoutId */
    public CompoundTag m_20240_(CompoundTag tag) {
        // Minecraft also writes Motion, FallDistance, Fire, Air and more here; this writes only
        // these keys.
        ListTag pos = new ListTag();
        for (double d : new double[] {x, y, z}) pos.add(NumericTag.of(Tag.TAG_DOUBLE, d));
        tag.m_128365_("Pos", pos);
        ListTag rotation = new ListTag();
        rotation.add(NumericTag.of(Tag.TAG_FLOAT, yRot));
        rotation.add(NumericTag.of(Tag.TAG_FLOAT, xRot));
        tag.m_128365_("Rotation", rotation);
        tag.m_128379_("OnGround", onGround);
        tag.m_128362_("UUID", uuid);
        // Vanilla keeps a custom name as component JSON.
        if (customName != null) tag.m_128359_("CustomName", new com.google.gson.Gson().toJson(java.util.Map.of("text", customName.getString())));
        m_7380_(tag);
        for (String key : extraSaveData.m_128431_()) tag.m_128365_(key, extraSaveData.m_128423_(key).m_6426_());
        return tag;
    }
}
