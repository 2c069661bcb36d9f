/*
 * Gson fields of one search hit: its geometry, place id, name and vicinity text, each under the
 * service's key.
 */
package com.pi.reperformance.places.models.search.nearby;

import com.google.gson.annotations.SerializedName;
import com.pi.reperformance.places.models.Geometry;

/**
 * A place found by a nearby search.
 */
public class PlaceResult {
    @SerializedName("geometry")
    public Geometry geometry;

    @SerializedName("place_id")
    public String placeId;

    @SerializedName("name")
    public String name;

    @SerializedName("vicinity")
    public String vicinity;
}
