// Stand-in for BlueMap's API (de.bluecolored.bluemap.api.markers.ShapeMarker): only what Polis calls.
package de.bluecolored.bluemap.api.markers;

import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;

/**
 * Holds a shape at a height with line, fill and depth settings, which the setters only store.
 */
public class ShapeMarker extends ObjectMarker {
    private final Shape shape;
    private final float shapeY;
    private boolean depthTest = true;
    private int lineWidth = 2;
    private Color lineColor = new Color(255, 0, 0, 1f);
    private Color fillColor = new Color(200, 0, 0, 0.3f);

    /** The marker sits at the middle of the shape's bounds. */
    public ShapeMarker(String label, Shape shape, float shapeY) {
        super("shape", label);
        this.shape = shape;
        this.shapeY = shapeY;
        setPosition((shape.minX() + shape.maxX()) / 2, shapeY, (shape.minZ() + shape.maxZ()) / 2);
    }

    public void setDepthTestEnabled(boolean enabled) { this.depthTest = enabled; }

    public void setLineWidth(int width) { this.lineWidth = width; }

    public void setLineColor(Color color) { this.lineColor = color; }

    public void setFillColor(Color color) { this.fillColor = color; }
}
