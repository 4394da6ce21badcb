package net.lordedex.server;

import java.util.List;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.lordedex.land.Airspace;
import net.lordedex.land.ChunkLine;

/**
 * Turns a player's movement into crossings: the chunks a move entered, the dimension, and whether
 * the player is overflying.
 */
public final class Whereabouts {
    /** A move longer than this many chunks is treated as a jump: only its end chunk is entered. */
    private static final int STRIDE_MAX = 2;

    public record Crossing(ServerPlayer player, String dimension, List<int[]> entered,
                              boolean aloft) {}

    private Whereabouts() {}

    /** Spectators cross no land. */
    private static boolean away(ServerPlayer player) {
        return player.m_5833_();
    }

    /**
     * The crossing for a move between two packed section positions, or null when the entity is not
     * a player, the chunk did not change, or the player is a spectator.
     */
    public static Crossing of(Entity entity, boolean chunkChanged, long was, long now) {
        if (!(entity instanceof ServerPlayer player) || !chunkChanged || away(player)) return null;
        int fromX = SectionPos.m_123213_(was);
        int fromZ = SectionPos.m_123230_(was);
        int toX = SectionPos.m_123213_(now);
        int toZ = SectionPos.m_123230_(now);
        // Up to STRIDE_MAX chunks the move is walked through every chunk on the line; beyond
        // that only the destination counts.
        List<int[]> entered = Math.abs(toX - fromX) + Math.abs(toZ - fromZ) > STRIDE_MAX
                ? List.of(new int[] {toX, toZ})
                : ChunkLine.between(fromX, fromZ, toX, toZ);
        // The landing chunk of a jump is still booked, so a teleport into claimed land is charged
        // for that chunk alone.
        return new Crossing(player, LandService.dimensionOf(player.m_9236_()), entered,
                Airspace.overflying(player));
    }

    /**
     * The crossing for a player placed in a chunk rather than walking into it; null for no player
     * or a spectator.
     */
    public static Crossing arrival(ServerPlayer player) {
        if (player == null || away(player)) return null;
        ChunkPos here = player.m_146902_();
        return new Crossing(player, LandService.dimensionOf(player.m_9236_()),
                List.of(new int[] {here.f_45578_, here.f_45579_}), Airspace.overflying(player));
    }
}
