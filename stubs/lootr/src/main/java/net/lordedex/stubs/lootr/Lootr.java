// Stand-in for Lootr, another mod (every player gets his own copy of a loot box), which no registry serves. Polis finds
// Lootr by its class names (noobanidus.mods.lootr.*, here), so this stand-in is on the classpath only when asked for
// (the start's lootr profile, the Lootr job tests); loading it registers its boxes, into which Polis turns dark caches.
// Its lines make a box as Lootr makes one of a loot chest the world generated, and show a box's copies.
package net.lordedex.stubs.lootr;

import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.lordedex.stubs.Companion;
import noobanidus.mods.lootr.data.DataStorage;

public final class Lootr implements Companion {

    private MinecraftServer server;
    private Consumer<String> out;

    @Override
    public String name() {
        return "lootr";
    }

    @Override
    public String usage() {
        return "lootr chest X Y Z TABLE   (a loot chest the world made, a Lootr chest) | lootr box X Y Z   (its copies)";
    }

    @Override
    public void load(MinecraftServer server, Consumer<String> out) {
        this.server = server;
        this.out = out;
        // The game's registries live as long as the game, as here the JVM: the boxes are registered once.
        for (String box : new String[] {"lootr_chest", "lootr_trapped_chest", "lootr_barrel", "lootr_shulker"}) {
            ResourceLocation id = new ResourceLocation("lootr", box);
            if (!BuiltInRegistries.f_256975_.m_7804_(id)) BuiltInRegistries.f_256975_.register(id, new LootBox());
        }
    }

    @Override
    public void line(String[] words) {
        ServerLevel level = server.m_129783_();
        BlockPos pos = new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
        switch (words[0]) {
            case "chest" -> {
                ResourceLocation table = ResourceLocation.m_135820_(words[4]);
                if (table == null) throw new IllegalArgumentException("bad loot table id " + words[4]);
                level.m_7731_(pos, BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation("lootr", "lootr_chest")).m_49966_(), 3);
                ((LootBox.Entity) level.m_7702_(pos)).m_59626_(table, 0L);
                out.accept("[lootr] a Lootr chest of " + table + " at " + words[1] + " " + words[2] + " " + words[3]);
            }
            case "box" -> {
                if (!(level.m_7702_(pos) instanceof LootBox.Entity box)) throw new IllegalArgumentException("no Lootr box there");
                StringBuilder shown = new StringBuilder("[lootr box " + level.m_8055_(pos).m_60734_() + ", table " + box.getTable() + "]");
                Map<UUID, Copies.Copy> copies = DataStorage.getInstanceUuid(level, pos, box.getTileId()).all();
                copies.forEach((who, copy) -> shown.append("\n  ").append(nameOf(who)).append(": ").append(copy));
                if (copies.isEmpty()) shown.append("\n  (no copies)");
                out.accept(shown.toString());
            }
            default -> throw new IllegalArgumentException(usage());
        }
    }

    @Override
    public void close() {
        // Nothing was handed in: the boxes stay registered, and their copies go with the world.
    }

    private String nameOf(UUID player) {
        ServerPlayer online = server.m_6846_().m_11259_(player);
        return online == null ? player.toString() : online.m_36316_().getName();
    }
}
