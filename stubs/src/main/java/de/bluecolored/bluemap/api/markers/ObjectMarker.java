// Stand-in for BlueMap's API (de.bluecolored.bluemap.api.markers.ObjectMarker): only what Polis calls.
package de.bluecolored.bluemap.api.markers;

public abstract class ObjectMarker extends DetailMarker {
    ObjectMarker(String type, String label) { super(type, label); }
}
