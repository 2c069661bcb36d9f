/*
 * Gson deserializer, attached to Geometry.location, that builds a LatLng from an object's lat and
 * lng numbers.
 */
package com.pi.reperformance.utils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * Reads {"lat": .., "lng": ..} into a LatLng.
 */
public class LatLngDeserializer implements JsonDeserializer<LatLng> {
    @Override
    public LatLng deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject point = json.getAsJsonObject();
        // A missing lat or lng makes get return null and this line throw; a non-object input
        // already throws at getAsJsonObject.
        return new LatLng(point.get("lat").getAsDouble(), point.get("lng").getAsDouble());
    }
}
