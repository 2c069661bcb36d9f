/*
 * Lets the user pick a gym from nearby places shown both as map markers and as a list. onCreate
 * builds the views and starts loadGymMap, a reactive chain that gets the map ready, watches the
 * search box, queries nearby places and pushes each result list into placesSubject. placesSubject
 * is the shared state: the adapter, the markers and the camera all read it, a marker click narrows
 * it to one place, and back restores the cached full list. A map click restarts the chain around
 * the clicked point. Choosing a row saves the gym through GymManager and returns RESULT_OK.
 */
package com.pi.reperformance.gym;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxSearchView;
import com.pi.general.DisplayUtils;
import com.pi.reperformance.AbstractMapActivity;
import com.pi.reperformance.R;
import com.pi.reperformance.managers.GymManager;
import com.pi.reperformance.places.PlacesManager;
import com.pi.reperformance.places.models.search.nearby.NearbyPlaceSearchResponse;
import com.pi.reperformance.places.models.search.nearby.PlaceResult;
import com.pi.reperformance.utils.LocationErrorHandler;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static com.annimon.stream.Collectors.toMap;
import static com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds;
import static com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom;
import static com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker;
import static com.pi.general.KeyboardUtils.hideKeyboard;
import static com.pi.general.animation.AnimateViewVisibility.animateViewGone;
import static com.pi.general.animation.AnimateViewVisibility.animateViewVisible;
import static com.pi.reperformance.utils.DisposableUtils.safeDispose;

public class ChooseGymActivity extends AbstractMapActivity {

    /**
     * BehaviorSubject keeps the latest list, so moveMapToLatLng and addMapMarkers can read it
     * synchronously with getValue(). A new subscriber also gets the current list at once.
     */
    BehaviorSubject<List<PlaceResult>> placesSubject = BehaviorSubject.create();

    private ViewModel viewModel;
    private ChooseGymRecyclerViewAdapter chooseGymRecyclerViewAdapter;

    /**
     * The subscription of the current map chain. loadGymMap replaces it on the first load and on
     * each map click, and onDestroy disposes it.
     */
    private @Nullable
    Disposable mapDisposable;
    private CompositeDisposable onDestroyDisposable;
    /**
     * Lets a marker click find its PlaceResult. addMapMarkers rebuilds it from the current list
     * each time.
     */
    private Map<Marker, PlaceResult> mapMarkers;

    /**
     * The unfiltered result of the last search, kept so onBackPressed can restore it after a
     * marker click narrowed the list to one place.
     */
    private List<PlaceResult> placesCached;

    /**
     * Set by a marker click and cleared by back. It decides whether back restores the list or
     * leaves the screen.
     */
    public boolean isSingleItemShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_gym);

        viewModel = new ViewModel();
        onDestroyDisposable = new CompositeDisposable();

        setSupportActionBar(viewModel.toolbar);
        Optional.ofNullable(getSupportActionBar()).ifPresent(actionBar -> actionBar.setDisplayHomeAsUpEnabled(true));

        setupRecycler();

        mapMarkers = new HashMap<>();
        // Starts with no explicit location. A map click later calls loadGymMap again with the
        // clicked point.
        mapDisposable = loadGymMap(null);

        hideKeyboardOnTouch();
    }

    @Override
    protected String getScreenNameForAnalytics(){
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The map chain is held outside onDestroyDisposable, so it needs its own dispose.
        safeDispose(mapDisposable);
        onDestroyDisposable.clear();
    }

    private void hideKeyboardOnTouch() {
        viewModel.flContentLayout.setOnTouchListener((v, event) -> {
            hideKeyboard(ChooseGymActivity.this);
            // Returning false leaves the touch unconsumed, so the layout still handles it
            // normally.
            return false;
        });
    }

    private Disposable loadGymMap(@Nullable LatLng latLng) {
        // Disposes any previous chain first, so only one map pipeline is ever subscribed.
        // handleMapClick relies on this when it reloads.
        safeDispose(mapDisposable);

        // Each debounced search text triggers one nearby query. The first switchMap subscribes to
        // placesSubject, so every later list change (marker click, back) reruns the markers,
        // padding, camera and listener steps without a new query. The second switchMap re-emits on
        // each list layout. throttleFirst then lets at most one camera move through per second and
        // drops the rest of a burst.
        return new GymMapRxModel(viewModel.flContentLayout, getSupportFragmentManager(), latLng).getPermissionAndLoadMap(this).cast(GymMapRxModel.class)
                .doOnNext(this::showUserLocationOnMap)
                .flatMap(this::observeSearchText)
                .flatMapSingle(GymMapRxModel::getGymsNearby)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(model -> viewModel.setProgressBarVisibility(View.GONE))
                .switchMap(placeModel -> setGymsOnPlacesChange().map(placesResponse -> placeModel))
                .doOnNext(GymMapRxModel::addMapMarkers)
                .switchMap(placeModel -> updateMapPaddingOnGlobalLayoutChange(placeModel).map(globalLayout -> placeModel))
                .throttleFirst(1000, TimeUnit.MILLISECONDS)
                .doOnNext(GymMapRxModel::moveMapToLatLng)
                .subscribe(GymMapRxModel::updateViews, e -> {
                    // Any error ends the whole chain. Dismissing this dialog finishes the
                    // activity, and location problems also get their own dialogs.
                    showError(e, (dialog, which) -> ChooseGymActivity.this.finish());
                    LocationErrorHandler.handleLocationErrorWithDialogs(ChooseGymActivity.this, e);
                });
    }

    private Observable<List<PlaceResult>> setGymsOnPlacesChange() {
        // Moves to the main thread before touching the adapter, because setPlacesResponse may
        // publish from the thread the nearby request finished on.
        return placesSubject.observeOn(AndroidSchedulers.mainThread())
                .doOnNext(placeResults -> chooseGymRecyclerViewAdapter.setGyms(placeResults));
    }

    public Observable<Object> updateMapPaddingOnGlobalLayoutChange(GymMapRxModel model) {
        // Keeps the map's bottom padding equal to the list's height, so the camera fits places in
        // the area above the list. At most one padding update passes per 200 ms burst of layouts.
        return RxView.globalLayouts(viewModel.rvGymsList)
                .throttleFirst(200, TimeUnit.MILLISECONDS)
                .doOnNext(globalLayoutResult -> model.googleMap
                        .setPadding(0, 0, 0, viewModel.rvGymsList.getHeight()));
    }

    private void showUserLocationOnMap(AbstractMapActivity.AbstractMapActivityRxModel model) {
        // Runs right after getPermissionAndLoadMap in the chain, so the permission step has
        // already happened.
        model.googleMap.setMyLocationEnabled(true);
    }

    private Observable<GymMapRxModel> observeSearchText(GymMapRxModel model) {
        // RxBinding emits the current query on subscribe, so a first search runs even without
        // typing. The spinner appears on every keystroke, but the query waits for one quiet
        // second: typing "gym" quickly yields a single search.
        return RxSearchView.queryTextChanges(viewModel.svSearchView)
                .doOnNext(searchText -> viewModel.setProgressBarVisibility(View.VISIBLE))
                .debounce(1, TimeUnit.SECONDS)
                .map(CharSequence::toString)
                .map(model::setSearchText);
    }

    private void setupRecycler() {
        chooseGymRecyclerViewAdapter = new ChooseGymRecyclerViewAdapter(this);
        viewModel.rvGymsList.setLayoutManager(new LinearLayoutManager(this));
        viewModel.rvGymsList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        viewModel.rvGymsList.setAdapter(chooseGymRecyclerViewAdapter);
    }

    @Override
    public void onBackPressed() {
        // After a marker click, the first back press re-publishes the cached full list instead of
        // leaving. The next back press cancels the screen.
        if (isSingleItemShown) {
            isSingleItemShown = false;
            placesSubject.onNext(placesCached);
        } else {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    public void setUsersGym(PlaceResult placeResult) {
        // Added to onDestroyDisposable, so the save is dropped if the activity is destroyed.
        // Success closes with RESULT_OK, and failure shows the error and stays open.
        onDestroyDisposable.add(GymManager.setUserGym(placeResult)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(gym -> {
                    setResult(RESULT_OK);
                    finish();
                },
                this::showError));
    }

    /**
     * Looks up every view in field initializers, so it must be created after setContentView, as
     * onCreate does.
     */
    class ViewModel {
        private final View clCoordinator = findViewById(R.id.cl_coordinator);
        private final View ablAppbar = findViewById(R.id.appbar);
        private final Toolbar toolbar = findViewById(R.id.toolbar);
        private final FrameLayout flContentLayout = findViewById(R.id.content_layout);
        private final RecyclerView rvGymsList = findViewById(R.id.acg_rv_gyms);
        private final SearchView svSearchView = findViewById(R.id.aph_sv_search);
        private final ProgressBar pbProgress = findViewById(R.id.pb_progress);
        private final View vLoadingBackground = findViewById(R.id.v_loading_background);

        /**
         * Animates only on a real change. VISIBLE shows the bar only if it is not already visible,
         * and GONE or INVISIBLE hides it only if it is visible. Any other value does nothing.
         */
        void setProgressBarVisibility(int visibility) {
            if (visibility == View.VISIBLE && pbProgress.getVisibility() != View.VISIBLE) {
                animateViewVisible(pbProgress);
            } else if ((visibility == View.GONE || visibility == View.INVISIBLE) && pbProgress.getVisibility() == View.VISIBLE) {
                animateViewGone(pbProgress);
            }
        }

        /**
         * Same rule keyed on the loading background, toggling the background and the spinner
         * together. updateViews hides it once the chain first completes.
         */
        void setProgressLayerVisibility(int visibility) {
            if (visibility == View.VISIBLE && vLoadingBackground.getVisibility() != View.VISIBLE) {
                animateViewVisible(vLoadingBackground);
                animateViewVisible(pbProgress);
            } else if ((visibility == View.GONE || visibility == View.INVISIBLE) && vLoadingBackground.getVisibility() == View.VISIBLE) {
                animateViewGone(vLoadingBackground);
                animateViewGone(pbProgress);
            }
        }
    }

    /**
     * Carries one chain's state: the search text and last response here, plus the map, location
     * and animation flag from the base model. Each loadGymMap call creates a new instance.
     */
    private class GymMapRxModel extends AbstractMapActivity.AbstractMapActivityRxModel {
        private String searchText;
        public NearbyPlaceSearchResponse nearbyPlaceSearchResponse;

        public GymMapRxModel(View parentLayout, FragmentManager supportFragmentManager, LatLng latLng) {
            super(parentLayout, supportFragmentManager, latLng);
        }

        @Override
        public void moveMapToLatLng() {
            // Padding is applied before the camera update is built, so fitted bounds land above
            // the list.
            googleMap.setPadding(0, 0, 0, viewModel.rvGymsList.getHeight());

            CameraUpdate cu;
            // An empty or missing list centres on the model's own location at zoom 14, and one gym
            // centres on that gym at zoom 14. Two or more gyms fit all their locations with a 56
            // dp margin; for example, three results give a box holding all three points.
            List<PlaceResult> gyms = placesSubject.getValue();
            if (gyms != null && !gyms.isEmpty()) {
                if (gyms.size() == 1) {
                    cu = newLatLngZoom(gyms.get(0).geometry.location, 14);
                } else {
                    LatLngBounds.Builder builder = Stream.of(gyms)
                            .map(place -> place.geometry.location)
                            .collect(LatLngBounds::builder, LatLngBounds.Builder::include);
                    cu = newLatLngBounds(builder.build(), DisplayUtils.dpToPx(56));
                }

            } else {
                cu = newLatLngZoom(latLng, 14);
            }

            // The flag is set true after every move, so only a call made while it is still false
            // jumps without animation.
            if (shouldAnimateMapTransition) {
                googleMap.animateCamera(cu);
            } else {
                googleMap.moveCamera(cu);
            }
            shouldAnimateMapTransition = true;
        }

        public void addMapMarkers() {
            // Removes the old pins first, so a narrowed or new list leaves no stale markers.
            clearMapMarkers();

            // Each place gets a freshly added Marker as its key, so even identical places map to
            // separate markers.
            Map<Marker, PlaceResult> markerPlaceResultMap = Stream.of(placesSubject.getValue())
                    .collect(toMap(placeResult -> maybeGoogleMapSubject.getValue()
                            .addMarker(new MarkerOptions()
                                    .position(placeResult.geometry.location)
                                    .icon(defaultMarker(30))), mapPlace -> mapPlace));
            mapMarkers.putAll(markerPlaceResultMap);
        }

        private void clearMapMarkers() {
            Stream.of(mapMarkers).map(Map.Entry::getKey).forEach(Marker::remove);
            mapMarkers.clear();
        }

        @Override
        public void updateViews() {
            viewModel.setProgressLayerVisibility(View.GONE);

            googleMap.setOnMapClickListener(this::handleMapClick);
            googleMap.setOnMarkerClickListener(marker -> {
                isSingleItemShown = true;
                // Publishing the single place reruns the chain, which redraws one marker, shows
                // one row and zooms to it. Returning false keeps the map's default marker-click
                // behaviour.
                PlaceResult mapPlace = mapMarkers.get(marker);
                placesSubject.onNext(Collections.singletonList(mapPlace));
                return false;
            });
        }

        void handleMapClick(LatLng latLng) {
            // Detaches both listeners so clicks do nothing during the reload. updateViews installs
            // them again when the new chain reaches it.
            googleMap.setOnMapClickListener(ignored -> {});
            googleMap.setOnMarkerClickListener(marker -> false);
            mapDisposable = loadGymMap(latLng);
            hideKeyboard(ChooseGymActivity.this);
        }

        Single<GymMapRxModel> getGymsNearby() {
            // Queries around the model's location with the latest search text, then publishes the
            // result before the chain continues.
            return PlacesManager.getPlaceNearby(latLng, searchText)
                    .map(this::setPlacesResponse);
        }

        GymMapRxModel setPlacesResponse(NearbyPlaceSearchResponse placesResponse) {
            nearbyPlaceSearchResponse = placesResponse;
            // Publishing before caching means subscribers see the list first. The cache is what
            // back restores later.
            placesSubject.onNext(nearbyPlaceSearchResponse.places);
            placesCached = nearbyPlaceSearchResponse.places;
            return this;
        }

        GymMapRxModel setSearchText(String searchText) {
            this.searchText = searchText;
            // Returns the same model, so it can sit inside a map step of the chain.
            return this;
        }
    }
}
