package com.pi.reperformance.places.models.search.nearby.exceptions;

/**
 * The Places service answered InvalidRequest (see PlaceStatus).
 */
public class InvalidRequestException extends RuntimeException {
    public InvalidRequestException(String message) {
        super(message);
    }
}
