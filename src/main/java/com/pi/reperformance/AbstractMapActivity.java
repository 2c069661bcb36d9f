/*
 * Asks for the fine location permission, settles the map's point and loads a Google map into a
 * layout, emitting the model once the map is ready. getPermissionAndLoadMap requests the
 * permission once. A refusal ends the stream with LocationPermissionDeniedException. Otherwise a
 * missing point is filled from the newest last-known fix of the enabled providers, and loadMap
 * reuses or adds a SupportMapFragment in parentLayout. In the map callback it stores the map,
 * pushes it to maybeGoogleMapSubject and emits the model. moveMapToLatLng and updateViews do
 * nothing here.
 */
package com.pi.reperformance;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * A screen with a map around a point: the device's location, unless a point is given.
 */
public abstract class AbstractMapActivity extends AbstractBaseAppCompatActivity {

    /** The location permission was refused. */
    public static class LocationPermissionDeniedException extends RuntimeException {
        public LocationPermissionDeniedException() {
            super("Location permission denied");
        }
    }

    /** The device knows no location: location is off, or has no fix yet. */
    public static class LocationUnavailableException extends RuntimeException {
        public LocationUnavailableException() {
            super("Location unavailable");
        }
    }

    /**
     * Loads the map into parentLayout and emits this model once the map and its point are known.
     * Subclasses move the camera and update their views.
     */
    public static class AbstractMapActivityRxModel {
        public GoogleMap googleMap;
        protected LatLng latLng;
        protected boolean shouldAnimateMapTransition = false;
        /**
         * Keeps the latest map, so a subscriber that arrives after the map has loaded still
         * receives it at once.
         */
        protected final BehaviorSubject<GoogleMap> maybeGoogleMapSubject = BehaviorSubject.create();

        private final View parentLayout;
        private final FragmentManager fragmentManager;

        public AbstractMapActivityRxModel(View parentLayout, FragmentManager supportFragmentManager, LatLng latLng) {
            this.parentLayout = parentLayout;
            this.fragmentManager = supportFragmentManager;
            this.latLng = latLng;
        }

        public Observable<? extends AbstractMapActivityRxModel> getPermissionAndLoadMap(Activity activity) {
            // The cast needs a FragmentActivity, so any other Activity fails here with a
            // ClassCastException.
            return new RxPermissions((FragmentActivity) activity)
                    .request(Manifest.permission.ACCESS_FINE_LOCATION)
                    .take(1)
                    .flatMap(granted -> {
                        if (!granted) {
                            return Observable.error(new LocationPermissionDeniedException());
                        }
                        // A point given to the constructor wins. The device location is read only
                        // when none was given, and it is then kept in latLng for later calls.
                        if (latLng == null) {
                            // An exception thrown here inside flatMap reaches the subscriber as an
                            // error rather than crashing.
                            latLng = getDeviceLocation(activity);
                        }
                        return loadMap();
                    });
        }

        @SuppressLint("MissingPermission")
        private static LatLng getDeviceLocation(Context context) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            // getProviders(true) lists only enabled providers; with none enabled, or none with a
            // fix, best stays null and the method throws.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                // Keeps the fix with the latest time; for example, a gps fix at time 1000 and a
                // network fix at 2000 give the network one.
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            if (best == null) {
                throw new LocationUnavailableException();
            }
            return new LatLng(best.getLatitude(), best.getLongitude());
        }

        private Observable<AbstractMapActivityRxModel> loadMap() {
            return Observable.create(emitter -> {
                // The lookup is by container id, so a fragment already placed there, as after a
                // recreation, is reused rather than added twice.
                SupportMapFragment mapFragment = (SupportMapFragment) fragmentManager.findFragmentById(parentLayout.getId());
                if (mapFragment == null) {
                    mapFragment = SupportMapFragment.newInstance();
                    // commitNow finishes the transaction before getMapAsync is called below.
                    fragmentManager.beginTransaction().replace(parentLayout.getId(), mapFragment).commitNow();
                }
                // The stream never completes: each emission comes from this callback, and nothing
                // calls onComplete.
                mapFragment.getMapAsync(map -> {
                    googleMap = map;
                    maybeGoogleMapSubject.onNext(map);
                    emitter.onNext(this);
                });
            });
        }

        public void moveMapToLatLng() {
        }

        public void updateViews() {
        }
    }
}
