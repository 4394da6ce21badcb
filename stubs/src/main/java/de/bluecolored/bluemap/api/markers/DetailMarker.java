// Stand-in for BlueMap's API (de.bluecolored.bluemap.api.markers.DetailMarker): only what Polis calls.
package de.bluecolored.bluemap.api.markers;

public abstract class DetailMarker extends Marker {
    private String detail;

    DetailMarker(String type, String label) {
        super(type, label);
        this.detail = getLabel();
    }

    public void setDetail(String detail) { this.detail = detail; }
}
