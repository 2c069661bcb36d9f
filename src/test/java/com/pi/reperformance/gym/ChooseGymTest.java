/*
 * Robolectric tests that drive the gym-choosing screen against the replacement server and check
 * the list it shows, its map and what it stores. Each test signs in, grants fine location and
 * fakes a GPS fix. It then builds the activity and waits for the gym list's adapter to reach an
 * exact count before reading rows or markers. openAt must run first, because it sets screen, list
 * and account, which the other helpers and assertions read. A search, a map tap or a marker click
 * is judged by the list dropping to one gym. Selection is judged by the gym stored on the server
 * account and in preferences, and failures by the dialogs shown.
 */
package com.pi.reperformance.gym;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pi.reperformance.AppTest;
import com.pi.reperformance.R;
import com.pi.reperformance.managers.GymManager;
import com.pi.reperformance.models.Gym;
import com.pi.reperformance.stubs.ReplacementServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class ChooseGymTest extends AppTest {
    private ChooseGymActivity screen;
    private RecyclerView list;
    private ReplacementServer.Account account;

    /**
     * The permission grant and the last known location are set before the activity is built, so
     * both are already in place when setup() starts the screen. account keeps the signed-in server
     * account so a test can later read the gym the server stored for it.
     */
    private void openAt(double lat, double lng) {
        account = signIn();
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = context.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        screen = Robolectric.buildActivity(ChooseGymActivity.class).setup().get();
        list = screen.findViewById(R.id.acg_rv_gyms);
    }

    /**
     * getMapAsync hands the map to a callback, so a one-slot array carries it out of the lambda
     * and waitFor polls until the slot is filled.
     */
    private GoogleMap map() {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.content_layout)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    private String name(int position) {
        return ((TextView) row(list, position).findViewById(R.id.tv_gym_title)).getText().toString();
    }

    /**
     * Waits until the adapter exists and holds exactly count items. Waiting on an exact count
     * makes the caller read the rows of the answer it expects rather than an earlier list.
     */
    private void waitForGyms(int count) {
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
    }

    /**
     * From a point in downtown Toronto the server's four gyms must come back nearest first, each
     * gets a map marker, and the device's own location layer is on.
     */
    @Test
    public void theGymsNearTheDeviceAreListedNearestFirstAndMarkedOnTheMap() {
        openAt(43.6530, -79.3750);
        waitForGyms(4);
        assertEquals("Iron Works Gym", name(0));
        assertEquals("Core Fitness Toronto", name(1));
        assertEquals("Flex Athletics", name(3));
        assertEquals(4, map().getMarkers().size());
        assertTrue(map().isMyLocationEnabled());
    }

    @Test
    public void searchingByNameSearchesAgainWithTheKeyword() {
        openAt(43.6530, -79.3750);
        waitForGyms(4);
        ((SearchView) screen.findViewById(R.id.aph_sv_search)).setQuery("peak", false);
        // The query is set without submitting, yet the list must still fall to one gym, so typing
        // alone starts a new search.
        waitForGyms(1);
        assertEquals("Peak Performance Club", name(0));
        // The last recorded request must carry the typed text as its keyword, which shows the
        // filtering was done by asking the server again.
        assertEquals("peak", server.requests.get(server.requests.size() - 1).query.get("keyword"));
    }

    /**
     * A marker click narrows the list to that marker's gym. A tap elsewhere on the map searches
     * around the tapped point.
     */
    @Test
    public void tappingTheMapSearchesThereAndAMarkerShowsOnlyItsGym() {
        openAt(43.6530, -79.3750);
        waitForGyms(4);
        GoogleMap map = map();
        // The Flex Athletics marker is picked by an exact latitude match with the coordinate the
        // server returns for that gym.
        Marker flex = map.getMarkers().stream().filter(marker -> marker.getPosition().latitude == 43.5890).findFirst().get();
        map.click(flex);
        waitForGyms(1);
        assertEquals("Flex Athletics", name(0));
        // Back from the single-gym view must bring the four-gym list back before the map tap is
        // tried.
        screen.onBackPressed();
        waitForGyms(4);
        // The tapped point is far from the device, so the one gym in the new list can only come
        // from a search around that point.
        map.click(new LatLng(50.4452, -104.6189));
        waitForGyms(1);
        assertEquals("Prairie Strength", name(0));
    }

    /**
     * Row 1 is Core Fitness Toronto, the second nearest gym, so its place id, name and address
     * must be what the server account and GymManager's preferences end up holding.
     */
    @Test
    public void selectingAGymStoresItAndReturnsOk() {
        openAt(43.6530, -79.3750);
        waitForGyms(4);
        row(list, 1).findViewById(R.id.btn_select).performClick();
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("gym-toronto-core", account.gym.get("place_id"));
        Gym saved = GymManager.getGymFromPreferences();
        assertNotNull(saved);
        assertEquals("Core Fitness Toronto", saved.name);
        assertEquals("100 King St W, Toronto", saved.region);
        assertEquals("gym-toronto-core", saved.placeId);
    }

    /**
     * A latitude of 200 is outside the valid range of -90 to 90. The search is refused, the
     * generic server error is shown, and confirming it finishes the screen.
     */
    @Test
    public void aRefusedSearchShowsTheErrorDialog() {
        openAt(200, 0);
        assertEquals(screen.getString(R.string.error_server_generic), dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitFor(screen::isFinishing);
    }

    /**
     * No permission is granted here, so the screen asks for it through an RxPermissions fragment,
     * and the test answers that fragment directly.
     */
    @Test
    public void aRefusedLocationPermissionShowsItsDialogs() {
        signIn();
        screen = Robolectric.buildActivity(ChooseGymActivity.class).setup().get();
        // The permission request adds a fragment, so this waits until one exists before looking it
        // up by its tag.
        waitFor(() -> !screen.getSupportFragmentManager().getFragments().isEmpty());
        androidx.fragment.app.Fragment asking = screen.getSupportFragmentManager().findFragmentByTag("RxPermissions");
        // The grant value -1 is PackageManager.PERMISSION_DENIED, so this reports the
        // fine-location permission as refused.
        asking.onRequestPermissionsResult(42, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{-1});
        // The returned text is dropped. Instead, every shown dialog is searched for the
        // location-permission message, because the refusal may bring up more than one dialog.
        dialogMessage();
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.findViewById(android.R.id.message) != null
                && screen.getString(R.string.error_location_permission).equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString())));
    }
}
