package net.lordedex.client;

import net.lordedex.api.DarkZone;
import net.lordedex.land.Veil;

/**
 * The dark zone as the client knows it, from the veil the server sent, for companion mods
 * asking on the client side.
 */
public final class ZoneOfClient implements DarkZone {

    /** The dark band at a spot, -1 where the land answers or in a dimension the veil leaves out. */
    @Override
    public int layerAt(String dimension, int blockX, int blockZ) {
        // A dimension the veil leaves out gives -1 before darkness is asked about it.
        Veil veil = ClientState.veil();
        if (veil.elsewhere(dimension) || !veil.dark(dimension, blockX, blockZ)) return -1;
        // Clamped to the last band, so a depth past the deepest bound still gives a valid layer
        // index.
        return Math.min(Veil.bands() - 1, Veil.bandOf(veil.depth(dimension, blockX, blockZ)));
    }

    /** Witnessed: on land that answers. */
    @Override
    public boolean witnessed(String dimension, int blockX, int blockZ) {
        return !ClientState.veil().dark(dimension, blockX, blockZ);
    }

    @Override
    public boolean elsewhere(String dimension) {
        return ClientState.veil().elsewhere(dimension);
    }
}
