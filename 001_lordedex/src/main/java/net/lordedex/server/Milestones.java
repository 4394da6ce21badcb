package net.lordedex.server;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.lordedex.Vanilla;

/** Awards {@link Milestone}s as vanilla advancements. */
public final class Milestones {

    private Milestones() {}

    public static void award(ServerPlayer player, Milestone milestone) {
        if (player != null && milestone != null) {
            Vanilla.award(player, milestone.advancement(), Milestone.CRITERION);
        }
    }

    /**
     * Awards a party: a player, or every member of a group. Advancements are granted only to
     * players online now; those away miss this one.
     */
    public static void award(MinecraftServer server, UUID party, Milestone milestone) {
        if (server == null || party == null) {
            return;
        }
        for (UUID person : Herald.audienceFor(party)) {
            award(server.m_6846_().m_11259_(person), milestone);
        }
    }
}
