// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientAdvancements: only what Polis calls.
// The host fills the progress the server would have sent.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementList;
import net.minecraft.advancements.AdvancementProgress;

public class ClientAdvancements {
    public final Map<Advancement, AdvancementProgress> progress = new LinkedHashMap<>();

    /** A new listener is told at once the progress held so far. */
    public void m_104397_(Listener listener) {
        // Unlike Minecraft, the listener is not stored.
        if (listener != null) progress.forEach(listener::m_7922_);
    }

    public interface Listener extends AdvancementList.Listener {
        void m_7922_(Advancement advancement, AdvancementProgress progress);

        void m_6896_(Advancement tab);
    }
}
