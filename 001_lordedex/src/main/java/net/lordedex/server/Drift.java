package net.lordedex.server;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.lordedex.land.Veil;

/**
 * The gate of personal loot renewal: decides, per player and box, whether a
 * reach only records a first roll, renews the box, or does nothing, leaving
 * the actual refill to {@link PersonalLoot}.
 */
public final class Drift {

    private final PolisState state;
    private final LandService land;
    private final DarkCache caches; // registered caches drift on their fixed form
    private final DriftBook book; // per-player rolls and weekly spending

    public Drift(PolisState state, LandService land, DarkCache caches, DriftBook book) {
        this.state = state;
        this.land = land;
        this.caches = caches;
        this.book = book;
    }

    /** {@code true} when the reach renewed a personal box. */
    public boolean reachedFor(ServerPlayer from, Level level, BlockPos origin) {
        PersonalLoot personal;
        // Without personal loot installed nothing drifts.
        if (!(personal = PersonalLoot.installed()).present()) {
            return false;
        }
        BlockEntity bytes;
        if ((bytes = level.m_7702_(origin)) == null) {
            return false;
        }
        PersonalLoot.Box box = personal.boxOf(bytes);
        // A registered cache is rolled on its fixed form.
        return box != null && reach(from, level, caches.isSite(level, origin) ? box.fixed() : box, personal);
    }

    /** {@code true} when reaching for {@code entity} renewed its personal box. */
    public boolean reachedForEntity(ServerPlayer from, Entity entity) {
        PersonalLoot personal;
        if (!(personal = PersonalLoot.installed()).present()) {
            return false;
        }
        PersonalLoot.Box box = personal.boxOf(entity);
        return box != null && reach(from, entity.m_9236_(), box, personal);
    }

    private boolean reach(ServerPlayer from, Level level, PersonalLoot.Box box, PersonalLoot personal) {
        // Same reach filter as the caches: spectators and sneaking players holding an item are
        // ignored.
        if (from.m_5833_() || from.m_36341_() && !from.m_21205_().m_41619_()) {
            return false;
        }
        // Boxes only drift outside charted land.
        String dimension = LandService.dimensionOf(level);
        BlockPos origin = box.origin();
        if (!land.answersAt(dimension, origin.m_123341_(), origin.m_123343_())
                && !land.elsewhere(dimension)) {
            long wall = System.currentTimeMillis();
            // No renewal during a calm.
            boolean renewable = box.renewable() && !state.drift.calm(wall);

            long now = state.drift.now(wall);
            Rules.Clocks clocks = Presence.clocks();
            long period = clocks.driftMillis(layerAt(dimension, origin));
            UUID player = from.m_20148_();
            int weekly = clocks.driftWeeklyCap();
            long spent = book.spentUntil(player);
            DriftRule.Verdict verdict = DriftRule.verdict(
                    book.rolledAt(box.id(), player),
                    () -> personal.holdsCopy(box, from),
                    () -> Trust.seasoned(state, player, wall),
                    renewable,
                    book.since(), now, period, spent, weekly);
            if (verdict == DriftRule.Verdict.FIRST) {
                // The first look only records the roll.
                book.rolled(box.id(), player, now, now);
                return false;
            }
            // Book entries and spending are written only when the renewal actually succeeds.
            if (verdict == DriftRule.Verdict.RENEW && personal.renew(box, from)) {
                book.rolled(box.id(), player, now, now);
                book.spent(player, DriftRule.spend(spent, now, weekly));
                state.counted("drifted", wall);
                from.m_5661_(
                        Component.m_237115_("polis.chat.drift_renewed").m_130940_(ChatFormatting.GOLD), true);
                return true;
            }
        }
        return false;
    }

    /** The depth band owning {@code origin}, for the drift clock. */
    private int layerAt(String dimension, BlockPos origin) {
        // Depth bands beyond the deepest are clamped to the last band.
        return Math.min(Veil.bands() - 1,
                Veil.bandOf(land.depthPastLine(dimension, origin.m_123341_(), origin.m_123343_())));
    }

    /** Close the drift book. */
    public void close() {
        book.close();
    }
}
