// Stand-in for BlueMap's API (de.bluecolored.bluemap.api.BlueMapMap): only what Polis calls.
package de.bluecolored.bluemap.api;

import java.util.Map;

import de.bluecolored.bluemap.api.markers.MarkerSet;

public interface BlueMapMap {
    /** The map's marker sets by id; what is put here is what the web app shows. */
    Map<String, MarkerSet> getMarkerSets();
}
