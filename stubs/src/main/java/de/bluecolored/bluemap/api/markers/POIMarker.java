// Stand-in for BlueMap's API (de.bluecolored.bluemap.api.markers.POIMarker): only what Polis calls.
// BlueMap's builder is generic over its marker types; the stand-in's answers the same calls.
package de.bluecolored.bluemap.api.markers;

public class POIMarker extends DetailMarker {

    POIMarker(String label) { super("poi", label); }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private String label, detail;
        private double x, y, z;

        public Builder label(String label) { this.label = label; return this; }

        public Builder position(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public Builder detail(String detail) { this.detail = detail; return this; }

        /**
         * Here an unset position stays 0, 0, 0; BlueMap's build rejects it, as it rejects a
         * missing label.
         */
        public POIMarker build() {
            if (label == null) throw new IllegalStateException("label has to be set and cannot be null");
            POIMarker marker = new POIMarker(label);
            marker.setPosition(x, y, z);
            if (detail != null) marker.setDetail(detail);
            return marker;
        }
    }
}
