// Part of the replacement server (see ReplacementServer): Google Places' nearby gym search and place
// details, answered from the seed file of gyms, and the user's choice of gym.
package com.pi.reperformance.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pi.reperformance.stubs.ReplacementServer.Account;
import com.pi.reperformance.stubs.ReplacementServer.Call;
import com.pi.reperformance.stubs.ReplacementServer.Refusal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers Google Places nearby search and details from places.json, and stores the gym sent to
 * submit-gym/ on the caller's account.
 */
final class PlaceRoutes {
    /** Gyms farther than this from the point searched are not found. */
    static final double RADIUS_KM = 50;

    private final ReplacementServer server;
    private final List<JsonObject> gyms = new ArrayList<>();

    PlaceRoutes(ReplacementServer server) {
        this.server = server;
        for (JsonElement gym : ReplacementServer.seed("places.json").getAsJsonArray()) {
            gyms.add(gym.getAsJsonObject());
        }
    }

    void register() {
        server.route("GET", "/maps/api/place/nearbysearch/json", this::nearby);
        server.route("GET", "/maps/api/place/details/json", call -> {
            Map<String, Object> answer = places("OK");
            for (JsonObject gym : gyms) {
                if (gym.get("place_id").getAsString().equals(call.param("placeid"))) {
                    answer.put("result", result(gym));
                    return answer;
                }
            }
            return places(call.param("placeid") == null ? "INVALID_REQUEST" : "NOT_FOUND");
        });
        server.route("POST", "submit-gym/", call -> {
            Account account = server.user(call);
            Map<String, String> gym = new LinkedHashMap<>();
            for (String field : new String[]{"region", "place_id", "name"}) {
                if (call.param(field) == null) {
                    throw new Refusal(400, "The gym's " + field + " is missing.");
                }
                gym.put(field, call.param(field));
            }
            account.gym = gym;
            return ReplacementServer.answer(null, "");
        });
    }

    private static Map<String, Object> places(String status) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("html_attributions", new ArrayList<>());
        answer.put("status", status);
        return answer;
    }

    private static Map<String, Object> result(JsonObject gym) {
        Map<String, Object> location = new LinkedHashMap<>();
        location.put("lat", gym.get("lat").getAsDouble());
        location.put("lng", gym.get("lng").getAsDouble());
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("geometry", java.util.Collections.singletonMap("location", location));
        result.put("place_id", gym.get("place_id").getAsString());
        result.put("name", gym.get("name").getAsString());
        result.put("vicinity", gym.get("vicinity").getAsString());
        return result;
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The gyms near "lat,lng" (with the keyword in their name), nearest first. */
    private Object nearby(Call call) {
        // Only a non-empty key is required here, whereas Google Places also rejects keys it does
        // not recognise.
        if (call.param("key") == null || call.param("key").isEmpty()) {
            return places("REQUEST_DENIED");
        }
        String[] point = String.valueOf(call.param("location")).split(",");
        double lat, lng;
        try {
            lat = Double.parseDouble(point[0]);
            lng = Double.parseDouble(point[1]);
        } catch (RuntimeException e) {
            return places("INVALID_REQUEST");
        }
        if (!(Math.abs(lat) <= 90 && Math.abs(lng) <= 180)) {
            return places("INVALID_REQUEST");
        }
        String keyword = call.param("keyword") == null ? "" : call.param("keyword").toLowerCase();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject gym : gyms) {
            // The keyword is matched only against the name, and the radius is fixed at 50 km
            // whatever radius the request gives; Google Places matches the keyword against more
            // fields and takes the radius from the request.
            if (distanceKm(lat, lng, gym.get("lat").getAsDouble(), gym.get("lng").getAsDouble()) <= RADIUS_KM
                    && gym.get("name").getAsString().toLowerCase().contains(keyword)) {
                found.add(gym);
            }
        }
        found.sort(Comparator.comparingDouble(gym -> distanceKm(lat, lng, gym.get("lat").getAsDouble(), gym.get("lng").getAsDouble())));
        Map<String, Object> answer = places(found.isEmpty() ? "ZERO_RESULTS" : "OK");
        List<Object> results = new ArrayList<>();
        for (JsonObject gym : found.subList(0, Math.min(20, found.size()))) {
            results.add(result(gym));
        }
        answer.put("results", results);
        return answer;
    }
}
