package net.lordedex.client;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientAdvancements;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.resources.ResourceLocation;

/**
 * The advancements this player has earned, as the client knows them.
 */
public final class AdvancementBook {

    private AdvancementBook() {}

    /**
     * The earned advancements in the given namespace.
     *
     * <p>Setting a listener makes the client replay the progress it holds, which is
     * collected here; the listener is removed again right after.
     */
    public static Set<ResourceLocation> earned(String namespace) {
        Set<ResourceLocation> done = new HashSet<>();
        ClientPacketListener connection = Minecraft.m_91087_().m_91403_();
        // With no connection, such as outside a world, the result is empty.
        if (connection == null) return done;
        ClientAdvancements book = connection.m_105145_();
        // The replay runs inside this call, so the set is complete when it returns. Only ids whose
        // progress passes m_8193_ and whose namespace matches are kept.
        book.m_104397_(new ClientAdvancements.Listener() {
            public void m_7922_(Advancement advancement,
                                AdvancementProgress progress) {
                ResourceLocation id = advancement.m_138327_();
                if (progress.m_8193_() && id.m_135827_().equals(namespace)) done.add(id);
            }
            public void m_6896_(Advancement tab) {}
            public void m_5513_(Advancement advancement) {}
            public void m_5504_(Advancement advancement) {}
            public void m_5505_(Advancement advancement) {}
            public void m_5516_(Advancement advancement) {}
            public void m_7204_() {}
        });
        // Removed at once, so later progress updates do not keep adding to the set after it is
        // returned.
        book.m_104397_(null);
        return done;
    }
}
