// Stand-in for a gateway mod, another mod (gate pearls open gates that spawn waves), which no registry serves: once
// loaded its two gate entity types are in the game's registry, and its line opens a gate as the game adds it. No wave
// spawns; the gate only stands where it opened, with its gate's name in its save.
package net.lordedex.stubs.mods;

import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.lordedex.stubs.Companion;

public final class Gateways implements Companion {

    private static final ResourceLocation NORMAL = new ResourceLocation("gateways", "normal_gateway");
    private static final ResourceLocation ENDLESS = new ResourceLocation("gateways", "endless_gateway");

    private MinecraftServer server;
    private Consumer<String> out;

    /** A gate standing in the world: it saves the name of the gate it opens, as the mod's entity does. */
    private static final class Gate extends Entity {
        private final String gate;

        Gate(EntityType<?> type, Level level, String gate) {
            super(type, level);
            this.gate = gate;
        }

        @Override
        protected void m_7380_(CompoundTag tag) {
            tag.m_128359_("gate", gate);
        }
    }

    @Override
    public String name() {
        return "gateways";
    }

    @Override
    public String usage() {
        return "gateways open TYPE GATE X Y Z   (TYPE gateways:normal_gateway or gateways:endless_gateway, in the overworld)";
    }

    @Override
    public void load(MinecraftServer server, Consumer<String> out) {
        this.server = server;
        this.out = out;
        // The game's registries live as long as the JVM, so a later session finds the types there already.
        for (ResourceLocation id : new ResourceLocation[] {NORMAL, ENDLESS}) {
            if (!BuiltInRegistries.f_256780_.m_7804_(id)) BuiltInRegistries.f_256780_.register(id, new EntityType<>());
        }
    }

    @Override
    public void line(String[] words) {
        ResourceLocation type = words.length == 6 && words[0].equals("open") ? ResourceLocation.m_135820_(words[1]) : null;
        if (!NORMAL.equals(type) && !ENDLESS.equals(type)) throw new IllegalArgumentException(usage());
        Gate gate = new Gate(BuiltInRegistries.f_256780_.m_7745_(type), server.m_129783_(), words[2]);
        gate.setPos(Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5]));
        boolean added = server.m_129783_().m_7967_(gate);
        out.accept("[gateways] " + type + " (" + words[2] + ") at " + words[3] + " " + words[4] + " " + words[5]
                + (added ? " opened" : " was not added"));
    }

    @Override
    public void close() {
        // Nothing was handed in: the types stay registered, as the game's registries do.
    }
}
