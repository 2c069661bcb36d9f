package com.pi.reperformance.places.models.search.nearby;

/**
 * The status of a Places answer, named as the service sends it.
 */
public enum PlaceStatus {
    OK,
    ZERO_RESULTS,
    OVER_QUERY_LIMIT,
    REQUEST_DENIED,
    INVALID_REQUEST,
    UNKNOWN_ERROR
}
