/*
 * Holds boxed Float coordinates, so x or y may be null, plus the same marker flag that
 * DrawablePoint carries.
 */
package com.pi.reperformance.models;

/**
 * Represents a point on a normalized grid.
 */
public class NormalizedPoint {

    public final Float x;
    public final Float y;
    public final boolean shouldDrawMarker;

    public NormalizedPoint(Float x, Float y, boolean shouldDrawMarker) {
        this.x = x;
        this.y = y;
        this.shouldDrawMarker = shouldDrawMarker;
    }
}
