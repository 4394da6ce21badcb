// Stand-in for the arms mod (polis_arms, another mod: named weapons issued in pieces, each piece stamped with its
// serial), which no registry serves: once loaded it hands Polis its Armoury, and its lines say which weapons a trigger
// issues and report to Polis's records what the mod reports: the arms seen in a player's hands, a stilled heart, a lost
// or kept arm, a commission. A weapon is an item polis_arms:WEAPON; no fighting is done with it here.
package net.lordedex.stubs.mods;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.lordedex.api.ArmSighting;
import net.lordedex.api.Armoury;
import net.lordedex.api.PolisApi;
import net.lordedex.stubs.Companion;

public final class Arms implements Armoury, Companion {

    private static final String MOD = "polis_arms";

    /** The weapons each trigger issues, and the pieces of each weapon, as the lines set them. */
    private final Map<String, List<String>> issued = new ConcurrentHashMap<>();
    private final Map<String, List<String>> pieces = new ConcurrentHashMap<>();
    private MinecraftServer server;
    private Consumer<String> out;

    @Override
    public String name() {
        return "arms";
    }

    @Override
    public String usage() {
        return "arms issue TRIGGER WEAPON [PIECE ...] | arms seen NAME (the arms in his hands) | arms heart NAME ..."
                + " | arms lost SERIAL HOW X Z | arms kept SERIAL NAME | arms commission WEAPON NAME";
    }

    @Override
    public void load(MinecraftServer server, Consumer<String> out) {
        this.server = server;
        this.out = out;
        PolisApi.armoury(this);
    }

    @Override
    public void line(String[] words) {
        PolisApi.Records records = PolisApi.records();
        switch (words[0]) {
            case "issue" -> issue(words[1], words[2], Arrays.asList(words).subList(3, words.length));
            case "seen" -> seen(player(words[1]));
            case "heart" -> records.heartStilled(Arrays.stream(words, 1, words.length).map(n -> player(n).m_20148_()).toList());
            case "lost" -> records.lost(Integer.parseInt(words[1]), words[2], "minecraft:overworld",
                    Integer.parseInt(words[3]), Integer.parseInt(words[4]));
            case "kept" -> {
                ServerPlayer by = player(words[2]);
                records.kept(Integer.parseInt(words[1]), by.m_20148_(), words[2], dimension(by), by.m_146903_(), by.m_146907_());
            }
            case "commission" -> {
                ServerPlayer smith = player(words[2]);
                int serial = records.commissioned(words[1], smith.m_20148_(), words[2], dimension(smith),
                        smith.m_146903_(), smith.m_146907_());
                // The smith holds what he made.
                if (serial > 0) smith.m_150109_().m_36054_(stack(words[1], serial, ""));
                out.accept("[arms] " + (serial > 0 ? words[2] + " made " + words[1] + " no. " + serial : words[1] + " is not commissioned"));
            }
            default -> throw new IllegalArgumentException(usage());
        }
    }

    private void issue(String trigger, String weapon, List<String> parts) {
        ResourceLocation id = ResourceLocation.m_135820_(MOD + ":" + weapon);
        if (id == null) throw new IllegalArgumentException("bad weapon id " + weapon);
        // A weapon does not stack; the game's registries live as long as the JVM.
        if (!BuiltInRegistries.f_257033_.m_7804_(id)) BuiltInRegistries.f_257033_.register(id, new Item(new Item.Properties().m_41487_(1)));
        List<String> weapons = issued.computeIfAbsent(trigger, t -> new ArrayList<>());
        if (!weapons.contains(weapon)) weapons.add(weapon);
        pieces.put(weapon, List.copyOf(parts));
        out.accept("[arms] " + trigger + " issues " + weapon + (parts.isEmpty() ? "" : " in " + parts));
    }

    /** Reports the arms in his hands, as the mod does when it sees them, and stamps each with the serial the book gives. */
    private void seen(ServerPlayer player) {
        List<ItemStack> held = new ArrayList<>();
        List<ArmSighting> sightings = new ArrayList<>();
        for (ItemStack stack : List.of(player.m_21205_(), player.m_21206_())) {
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
            if (stack.m_41619_() || !id.m_135827_().equals(MOD)) continue;
            held.add(stack);
            // The stand-in's arms take no damage, so none is worn out.
            sightings.add(new ArmSighting(id.m_135815_(), serialOf(stack), player.m_20148_(), player.m_36316_().getName(),
                    dimension(player), player.m_146903_(), player.m_146907_(), false));
        }
        List<ArmSighting.Stamp> stamps = PolisApi.records().seen(sightings);
        StringBuilder shown = new StringBuilder("[arms seen] " + player.m_36316_().getName() + (held.isEmpty() ? " holds no named arm" : ""));
        for (int i = 0; i < held.size(); i++) {
            ArmSighting.Stamp stamp = stamps.get(i);
            if (stamp != null) held.get(i).m_41784_().m_128405_("serial", stamp.stamp());
            shown.append("\n  ").append(sightings.get(i).weapon()).append(" serial ").append(sightings.get(i).serial()).append(": ")
                    .append(stamp == null ? "no stamp" : "stamp " + stamp.stamp() + (stamp.forged() ? ", forged" : ""));
        }
        out.accept(shown.toString());
    }

    @Override
    public List<String> issuedBy(String trigger) {
        return List.copyOf(issued.getOrDefault(trigger, List.of()));
    }

    @Override
    public List<String> parts(String weaponId) {
        return pieces.getOrDefault(weaponId, List.of());
    }

    /** The piece falls where it was issued, as an item stack carrying its serial. */
    @Override
    public boolean drop(String weaponId, int serial, String part, String dimension, double x, double y, double z) {
        for (ServerLevel level : server.m_129785_()) {
            if (level.m_46472_().m_135782_().toString().equals(dimension)) {
                return level.m_7967_(new ItemEntity(level, x, y, z, stack(weaponId, serial, part)));
            }
        }
        return false;
    }

    /** The stand-in has no lang file: the weapon's id is its key, and the host shows an untranslated key as it is. */
    @Override
    public String nameKey(String weaponId) {
        return weaponId;
    }

    @Override
    public int serialOf(ItemStack stack) {
        boolean ours = stack.m_41782_() && BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).m_135827_().equals(MOD);
        return ours ? stack.m_41784_().m_128451_("serial") : 0;
    }

    @Override
    public void close() {
        PolisApi.armoury(null);
    }

    private static ItemStack stack(String weapon, int serial, String part) {
        ItemStack stack = new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(MOD, weapon)));
        stack.m_41784_().m_128405_("serial", serial);
        if (!part.isEmpty()) stack.m_41784_().m_128359_("part", part);
        return stack;
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.m_6846_().m_11255_(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private static String dimension(ServerPlayer player) {
        return player.m_9236_().m_46472_().m_135782_().toString();
    }
}
