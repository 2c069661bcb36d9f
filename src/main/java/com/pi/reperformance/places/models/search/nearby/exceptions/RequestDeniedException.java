package com.pi.reperformance.places.models.search.nearby.exceptions;

/**
 * The Places service answered RequestDenied (see PlaceStatus).
 */
public class RequestDeniedException extends RuntimeException {
    public RequestDeniedException(String message) {
        super(message);
    }
}
