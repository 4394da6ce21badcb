// Stand-in for BlueMap's API (de.bluecolored.bluemap.api.markers.Marker): only what Polis calls.
// BlueMap keeps the position as a flow-math vector; the stand-in keeps plain doubles.
package de.bluecolored.bluemap.api.markers;

public abstract class Marker {
    private final String type;
    private String label;
    double x, y, z;

    Marker(String type, String label) {
        this.type = type;
        setLabel(label);
    }

    public String getLabel() { return label; }

    /** As BlueMap does, tags in a label are escaped. */
    public void setLabel(String label) {
        this.label = label.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public void setPosition(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
