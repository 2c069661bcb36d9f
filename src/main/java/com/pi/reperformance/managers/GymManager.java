/*
 * Tracks the user's gym in a static field and in shared preferences under three keys, and submits
 * a newly chosen gym to the server. The submit path sends the gym with the user's token, emits the
 * same gym on success and only then writes it to preferences. Reading back goes through updateGym,
 * which drops the cached gym when any stored value is missing. PreferencesManager.init must have
 * run before any preference method here.
 */
package com.pi.reperformance.managers;

import com.pi.reperformance.models.Gym;
import com.pi.reperformance.network.NetworkManager;
import com.pi.reperformance.network.models.requests.SubmitGymRequest;
import com.pi.reperformance.places.models.search.nearby.PlaceResult;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

public class GymManager {

    public static final String PREFERENCE_GYM_REGION = "PREFERENCE_GYM_REGION";
    public static final String PREFERENCE_GYM_PLACE_ID = "PREFERENCE_GYM_PLACE_ID";
    public static final String PREFERENCE_GYM_NAME = "PREFERENCE_GYM_NAME";

    /**
     * Cached gym; null after any updateGym call that gets a null argument.
     */
    private static Gym gym;

    /**
     * All three values must be non-null, e.g. region "A", placeId null, name "B" leaves gym null
     * and returns null.
     */
    public static Gym updateGym(String region, String placeId, String name) {
        if (region == null || placeId == null || name == null) {
            gym = null;
        } else {
            gym = new Gym(region, placeId, name);    // Carefully update the gym only if it is valid
        }
        return gym;
    }

    public static Gym getGymFromPreferences() {
        String region = PreferencesManager.getPreferences().getString(PREFERENCE_GYM_REGION, null);
        String placeId = PreferencesManager.getPreferences().getString(PREFERENCE_GYM_PLACE_ID, null);
        String name = PreferencesManager.getPreferences().getString(PREFERENCE_GYM_NAME, null);
        return updateGym(region, placeId, name);
    }

    /**
     * apply writes to disk asynchronously; gym must be non-null, and the static cached field is
     * left as it was.
     */
    public static void saveGymPreferences(Gym gym) {
        PreferencesManager.getPreferences().edit()
                .putString(PREFERENCE_GYM_NAME, gym.name)
                .putString(PREFERENCE_GYM_PLACE_ID, gym.placeId)
                .putString(PREFERENCE_GYM_REGION, gym.region)
                .apply();
    }

    /**
     * The server's response body is discarded and the given gym is emitted instead; on error
     * nothing is saved and the error reaches the subscriber. Work is subscribed on the io
     * scheduler.
     */
    public static Single<Gym> setUserGym(Gym gym) {
        return NetworkManager.API.submitGym(new SubmitGymRequest(gym, UserManager.INSTANCE.getToken()))
                .map(baseResponse -> gym)
                .doOnSuccess(GymManager::saveGymPreferences)
                .subscribeOn(Schedulers.io());
    }

    public static Single<Gym> setUserGym(PlaceResult place) {
        // The place's vicinity is stored as the gym's region.
        Gym gym = new Gym(place.vicinity, place.placeId, place.name);
        return setUserGym(gym);
    }

}
