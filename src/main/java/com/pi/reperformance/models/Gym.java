/*
 * Serializable gym record; SerializedName sets the JSON keys Gson uses, so placeId is read and
 * written as "place_id".
 */
package com.pi.reperformance.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Gym implements Serializable {

    @SerializedName("region")
    public String region;

    @SerializedName("place_id")
    public String placeId;

    @SerializedName("name")
    public String name;

    public Gym(String region, String placeId, String name) {
        this.region = region;
        this.placeId = placeId;
        this.name = name;
    }
}
