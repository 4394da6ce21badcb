package net.lordedex.server;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.lordedex.market.OilGoods;

/**
 * Oil carried across the Line out of the Dark, on foot or by train: the week's counters, and the
 * haulers' tally under the name the carrier goes by in Polis.
 */
public final class Line {

    private final PolisState state;
    private final PartiesOfPolis parties;

    public Line(MinecraftServer server, PolisState state, PartiesOfPolis parties) {
        this.state = state;
        this.parties = parties;
    }

    /** Counts what crossed; false when the goods hold no oil. */
    public boolean crossed(UUID carrier, String carrierName, String itemId, int count, boolean byTrain) {
        int buckets = OilGoods.buckets(itemId, count);
        // Goods without oil change no counter, and the caller is told so.
        if (buckets <= 0) return false;
        state.oilCrossed += buckets;
        if (byTrain) state.oilByTrain += buckets;
        // The carrier's Polis name comes first so their tally is kept under that name; the given
        // name is used only when Polis has none.
        String known = parties.nameOf(carrier);
        Haulers.hauled(state, known != null ? known : carrierName, buckets);
        return true;
    }
}
