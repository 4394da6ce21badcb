package net.lordedex.server;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.lordedex.Vanilla;

/**
 * The milestones Polis awards. Each is a vanilla advancement in the polis namespace, named after
 * the constant in lower case, with the single criterion {@link #CRITERION}.
 */
public enum Milestone {
    BLOOD_PAID,
    BORDER_CLOSED,
    BOUGHT,
    BOUNTY_COLLECTED,
    CACHE_OPENED,
    COIN_DEPOSITED,
    COIN_MINTED,
    COIN_SENT,
    COIN_WITHDRAWN,
    DARK_BOUGHT,
    DARK_ZONE_CROSSED,
    GROUP_FOUNDED,
    GROUP_JOINED,
    GUEST_NAMED,
    LOT_CONSIGNED,
    MANDATE_SET,
    MANHUNT_SURVIVED,
    NAMED_BLADE_HELD,
    OUTLASTED,
    REAPER_SEATED,
    RENEGADE_MARKED,
    RIFT_CLOSED,
    SOLD,
    TOLL_EARNED,
    TOLL_PAID,
    TREASURY_FUNDED,
    // One for each band of the Dark past the line, reached and charted.
    LAYER_1, LAYER_2, LAYER_3, LAYER_4, LAYER_5, LAYER_6,
    SEEP_1, SEEP_2, SEEP_3, SEEP_4, SEEP_5, SEEP_6;

    /** The criterion every Polis advancement is granted by. */
    public static final String CRITERION = "earned";

    private static final Milestone[] LAYERS = {LAYER_1, LAYER_2, LAYER_3, LAYER_4, LAYER_5, LAYER_6};
    private static final Milestone[] SEEPS = {SEEP_1, SEEP_2, SEEP_3, SEEP_4, SEEP_5, SEEP_6};

    /** The advancement behind this milestone. */
    public ResourceLocation advancement() {
        return Vanilla.id(name().toLowerCase(Locale.ROOT));
    }

    /** The milestone for reaching a band of the Dark; null for band 0 and past the last. */
    public static Milestone layer(int layer) {
        return layer >= 1 && layer <= LAYERS.length ? LAYERS[layer - 1] : null;
    }

    /** The milestone for charting a seep in a band; null where the band carries none. */
    public static Milestone seep(int layer) {
        return layer >= 1 && layer <= SEEPS.length ? SEEPS[layer - 1] : null;
    }
}
