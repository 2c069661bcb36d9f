/*
 * Gson model of a nearby search answer: a PlaceStatus and the places found, read from "results".
 */
package com.pi.reperformance.places.models.search.nearby;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NearbyPlaceSearchResponse {
    @SerializedName("status")
    public PlaceStatus status;

    @SerializedName("results")
    public List<PlaceResult> places;
}
