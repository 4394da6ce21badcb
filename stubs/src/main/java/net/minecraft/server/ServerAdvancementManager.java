// Stand-in for Minecraft 1.20.1's net.minecraft.server.ServerAdvancementManager: only what Polis calls. A host adds
// the advancements (vanilla loads them from data packs).
package net.minecraft.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, Advancement> byId = new ConcurrentHashMap<>();

    public void add(Advancement advancement) { byId.put(advancement.m_138327_(), advancement); }

    /** getAdvancement: null when unknown. */
    public Advancement m_136041_(ResourceLocation id) { return byId.get(id); }
}
