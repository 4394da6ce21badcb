// Stand-in for Minecraft 1.20.1's net.minecraft.advancements.AdvancementList: only what Polis calls.
package net.minecraft.advancements;

public class AdvancementList {
    public interface Listener {
        /** onAddAdvancementRoot */
        void m_5513_(Advancement advancement);

        /** onRemoveAdvancementRoot */
        void m_5504_(Advancement advancement);

        /** onAddAdvancementTask */
        void m_5505_(Advancement advancement);

        /** onRemoveAdvancementTask */
        void m_5516_(Advancement advancement);

        /** onAdvancementsCleared */
        void m_7204_();
    }
}
