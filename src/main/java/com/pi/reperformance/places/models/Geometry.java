/*
 * Gson model of a place's geometry: location goes through LatLngDeserializer, which reads its lat
 * and lng, while viewport uses default reflection.
 */
package com.pi.reperformance.places.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.pi.reperformance.utils.LatLngDeserializer;

public class Geometry {
    @SerializedName("location")
    @JsonAdapter(LatLngDeserializer.class)
    public LatLng location;

    @SerializedName("viewport")
    public Viewport viewport;
}
