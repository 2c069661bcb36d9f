/*
 * Gson model of a place details reply: the result object, attribution strings and the status, kept
 * as a raw String.
 */
package com.pi.reperformance.places.models.details;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PlaceDetailsResponse {


    @SerializedName("result")
    public PlaceDetailsResult placeDetailsResult;

    @SerializedName("html_attributions")
    public List<String> htmlAttributions;

    @SerializedName("status")
    public String status;

}
