/*
 * Holds a southwest and northeast corner read from JSON, each turned into a LatLng by
 * LatLngDeserializer, and compares viewports by both corners.
 */
package com.pi.reperformance.places.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.pi.reperformance.utils.LatLngDeserializer;

import java.util.Objects;

public class Viewport {
    @SerializedName("southwest")
    @JsonAdapter(LatLngDeserializer.class)
    public LatLng southwest;

    @SerializedName("northeast")
    @JsonAdapter(LatLngDeserializer.class)
    public LatLng northeast;

    /**
     * Null corners are allowed; Objects.equals treats two null corners as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Viewport)) return false;
        Viewport viewport = (Viewport) o;
        return Objects.equals(southwest, viewport.southwest) &&
                Objects.equals(northeast, viewport.northeast);
    }

    @Override
    public int hashCode() {
        return Objects.hash(southwest, northeast);
    }
}
