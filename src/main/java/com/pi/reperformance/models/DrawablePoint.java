package com.pi.reperformance.models;

import android.graphics.Point;

/**
 * Represents a drawable point. It's basically a decorated Point with an extra field telling
 * whether a marker should be drawn at it.
 */
public class DrawablePoint extends Point {

    /**
     * Tells the drawing code whether to put a marker on this point.
     */
    public final boolean shouldDrawMarker;

    public DrawablePoint(int x, int y, boolean shouldDrawMarker) {
        super(x, y);
        this.shouldDrawMarker = shouldDrawMarker;
    }
}
