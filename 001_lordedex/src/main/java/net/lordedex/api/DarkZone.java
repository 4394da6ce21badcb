package net.lordedex.api;

import java.util.List;

/**
 * The Dark as one side sees it: which band a place lies in, and whether the land answers there.
 * The server's zone is {@link PolisApi#server()}, the client's {@link PolisApi#client()}.
 */
public interface DarkZone {

    /**
     * One word for each band of the Dark, nearest the line first; a band's index is its layer.
     * Data names things by these words (item tags {@code layer_goods/<word>}, triggers
     * {@code rift:<word>}), so they never change once published.
     */
    List<String> LAYER_WORDS = List.of("edge", "shallows", "wilds", "deep", "depths", "abyss", "core");

    /** No Dark anywhere: what the API answers while Polis is not running. */
    DarkZone NONE = new DarkZone() {
        @Override
        public int layerAt(String dimension, int blockX, int blockZ) {
            // -1 is "outside the Dark", so no place ever has a band.
            return -1;
        }

        @Override
        public boolean witnessed(String dimension, int blockX, int blockZ) {
            // Nothing is witnessed, since no Dark answers anywhere.
            return false;
        }

        @Override
        public boolean elsewhere(String dimension) {
            // Every dimension counts as outside the zone, which matches layerAt giving -1
            // everywhere.
            return true;
        }
    };

    /** The band at a place, an index into {@link #LAYER_WORDS}; -1 outside the Dark. */
    int layerAt(String dimension, int blockX, int blockZ);

    /** Whether what happens at the place is witnessed: the land answers there. */
    boolean witnessed(String dimension, int blockX, int blockZ);

    /** Whether the dimension lies outside the zone altogether. */
    boolean elsewhere(String dimension);
}
