package net.lordedex.server;

import net.lordedex.api.DarkZone;
import net.lordedex.land.Veil;

/** The Dark as the server's land knows it: past the veil's line, banded by depth. */
public final class ZoneOfVeil implements DarkZone {

    private final LandService land;

    public ZoneOfVeil(LandService land) {
        this.land = land;
    }

    /** The band at a place, -1 where the land answers or in a dimension the veil leaves out. */
    @Override
    public int layerAt(String dimension, int blockX, int blockZ) {
        if (land.elsewhere(dimension) || land.answersAt(dimension, blockX, blockZ)) return -1;
        // Depths past the deepest band stay in it; there is one word per band.
        return Math.min(Math.min(Veil.bands(), LAYER_WORDS.size()) - 1,
                Veil.bandOf(land.depthPastLine(dimension, blockX, blockZ)));
    }

    /** Witnessed: on land that answers. */
    @Override
    public boolean witnessed(String dimension, int blockX, int blockZ) {
        return land.answersAt(dimension, blockX, blockZ);
    }

    @Override
    public boolean elsewhere(String dimension) {
        return land.elsewhere(dimension);
    }
}
