package com.pi.reperformance.places.models.search.nearby.exceptions;

/**
 * The Places service answered OverQueryLimit (see PlaceStatus).
 */
public class OverQueryLimitException extends RuntimeException {
    public OverQueryLimitException(String message) {
        super(message);
    }
}
