package com.pi.reperformance.places;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.pi.reperformance.network.NetworkManager;
import com.pi.reperformance.places.models.search.nearby.NearbyPlaceSearchResponse;
import com.pi.reperformance.places.models.search.nearby.PlaceStatus;
import com.pi.reperformance.places.models.search.nearby.exceptions.InvalidRequestException;
import com.pi.reperformance.places.models.search.nearby.exceptions.OverQueryLimitException;
import com.pi.reperformance.places.models.search.nearby.exceptions.RequestDeniedException;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;

/**
 * Convenience methods for using Google Places API to return a list of gyms near a location.
 */
public class PlacesManager {
    /**
     * The location is sent as "lat,lng", e.g. 40.7 and -74.0 give "40.7,-74.0". A null or empty
     * search text finds every gym nearby. Otherwise it is sent as the search's keyword.
     */
    public static Single<NearbyPlaceSearchResponse> getPlaceNearby(@NonNull LatLng currentLocation, @Nullable String searchText) {
        if (TextUtils.isEmpty(searchText)) {
            return NetworkManager.API
                    .getPlacesGymsNearby(currentLocation.latitude + "," + currentLocation.longitude)
                    .flatMap(checkStatusCodes());
        } else {
            return NetworkManager.API
                    .getPlacesGymsNearby(currentLocation.latitude + "," + currentLocation.longitude, searchText)
                    .flatMap(checkStatusCodes());
        }
    }

    //maps error statuses of the response to failed Singles
    private static Function<NearbyPlaceSearchResponse, SingleSource<? extends NearbyPlaceSearchResponse>> checkStatusCodes() {
        // Only these three statuses become errors. Any other status passes through as a successful
        // response for the caller to inspect.
        return (nearbyPlaceSearchResponse) -> {
            if (nearbyPlaceSearchResponse.status == PlaceStatus.OVER_QUERY_LIMIT) {
                return Single.error(new OverQueryLimitException("You are over your Google Places quota"));
            } else if (nearbyPlaceSearchResponse.status == PlaceStatus.INVALID_REQUEST) {
                return Single.error(new InvalidRequestException("Your request was invalid"));
            } else if (nearbyPlaceSearchResponse.status == PlaceStatus.REQUEST_DENIED) {
                return Single.error(new RequestDeniedException("Your request was denied"));
            } else {
                return Single.just(nearbyPlaceSearchResponse);
            }
        };
    }


}
