// Stand-in for BlueMap's API (de.bluecolored.bluemap.api.markers.MarkerSet): only what Polis calls.
package de.bluecolored.bluemap.api.markers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MarkerSet {
    private final String label;
    private final boolean toggleable, defaultHidden;
    private final Map<String, Marker> markers = new ConcurrentHashMap<>();

    public MarkerSet(String label, boolean toggleable, boolean defaultHidden) {
        this.label = label;
        this.toggleable = toggleable;
        this.defaultHidden = defaultHidden;
    }

    public Marker put(String key, Marker marker) { return markers.put(key, marker); }

    /** The markers by key, as BlueMap's getMarkers answers them. */
    public Map<String, Marker> getMarkers() { return markers; }
}
