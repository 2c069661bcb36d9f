package com.pi.reperformance.places.models.details;

/**
 * The "result" of a place details answer; nothing reads its fields.
 */
public class PlaceDetailsResult {
}
