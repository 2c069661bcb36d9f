/*
 * Shows the user's profile as a list inside HomeActivity, uploads the stored profile when the
 * fragment starts, and handles the result of the profile-editing screen. onViewCreated must run
 * before onStart, because it creates the adapter that onStart refreshes. UserManager holds the
 * shared flags for submitted, completed and first-completed. onActivityResult and the upload
 * callbacks update those flags, and onStart reads them. createRandomProfile writes a fixed set of
 * answers into preferences and sets the same flags directly.
 */
package com.pi.reperformance.profile

import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pi.reperformance.AbstractBaseFragment
import com.pi.reperformance.R
import com.pi.reperformance.home.HomeActivity
import com.pi.reperformance.managers.PreferencesManager
import com.pi.reperformance.managers.UserManager
import com.pi.reperformance.network.NetworkManager
import com.pi.reperformance.network.models.requests.PostSubmitProfileRequest
import com.pi.rx.disposeWith

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class ProfileFragment: AbstractBaseFragment<HomeActivity>() {

    companion object {
        /**
         * Only results that arrive with this request code are handled here, and every other code
         * is passed on to the superclass.
         */
        const val REQUEST_CODE_PROFILE = 1
    }

    /**
     * This is assigned in onViewCreated and read in onStart, which relies on the fragment
     * lifecycle creating the view before the fragment starts.
     */
    private lateinit var adapter: ProfileRecyclerAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View,
                               savedInstanceState: Bundle?) {
        super.onViewCreated(view,
                savedInstanceState)

        val statusBar: View = requireView().findViewById(R.id.vStatusBar)
        // The cast throws if vStatusBar's parent is not a ConstraintLayout, because only
        // ConstraintLayout gives its children this params type.
        val layoutParams = statusBar.layoutParams as ConstraintLayout.LayoutParams

        setNotificationBarColor(statusBar, layoutParams)

        // The adapter receives the fragment itself rather than a Context.
        adapter =
                ProfileRecyclerAdapter(
                        this)

        // Both lookups find the same RecyclerView, and the layout manager is set before the
        // adapter so the list can lay out as soon as it has data.
        requireView().findViewById<RecyclerView>(R.id.rvProfile).layoutManager =
                LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.rvProfile).adapter =
                adapter

    }

    override fun onActivityResult(requestCode: Int,
                                  resultCode: Int,
                                  data: Intent?) {

        when(requestCode) {
            REQUEST_CODE_PROFILE -> {

                // The submitted flag is cleared on every return from the profile screen, including
                // a cancel, before the result code is checked.
                UserManager.setProfileHasBeenSubmitted(
                        false)

                if(resultCode == RESULT_OK) {
                    // Completion is recorded only when the result is RESULT_OK and
                    // hasFirstCompletedProfile is true; when both hold, the parent activity moves
                    // to the tests tab.
                    if(UserManager.hasFirstCompletedProfile()) {

                        UserManager.setProfileHasBeenCompleted()

                        getParentActivity().showTestsTabOnProfileCompletion()
                    }
                }
            }

            else -> {

                // Request codes that do not belong to this fragment are left to the base class.
                super.onActivityResult(requestCode,
                        resultCode,
                        data)
            }
        }
    }

    override fun onStart() {
        super.onStart()

        //Upload profile data to the server when lifestyle data is stored locally and the profile is complete
        if(UserManager.lifestyle != null && UserManager.isProfileComplete) {

                // The submitted flag is not checked here, so every start with lifestyle data and a
                // complete profile sends the request again. The call runs on the io scheduler, and
                // its result comes back on the main thread. On success the profile is marked
                // submitted and the uploaded version is recorded, while an error is shown through
                // the parent activity. The subscription is added to onStopDisposable, which the
                // base class holds.
                NetworkManager.API.submitProfile(PostSubmitProfileRequest())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy (onError = {
                                    getParentActivity().showError(
                                            it)
                                },
                                onSuccess  = {

                                    UserManager.setProfileHasBeenSubmitted(
                                            true)
                                    UserManager.setLastUploadedProfileVersion()
                                })
                        .disposeWith(
                                onStopDisposable)
        }

        // The rows are refreshed on every start so that answers changed on other screens appear.
        // This runs straight away and does not wait for the upload to finish.
        adapter.notifyDataSetChanged()
    }

    override fun getScreenNameForAnalytics(): String {
        return "Home Page - Profile"
    }

    /**
     * The title is read from the Context passed in, not from the fragment's own context.
     */
    override fun getFragmentTitle(c: Context): String {
        return c.getString(R.string.profile)
    }

    //region Debug
    fun createRandomProfile() {

        // All of the writes below are queued on this single editor and take effect only when apply
        // is called at the end.
        val editor = PreferencesManager.getPreferences().edit()
        editor.putString(UserManager.PREFERENCE_PROFILE_BASIC_INFO_HEIGHT, "6\'0\"")
        editor.putString(UserManager.PREFERENCE_PROFILE_BASIC_INFO_HEIGHT_UNITS, "in")
        editor.putString(UserManager.PREFERENCE_PROFILE_BASIC_INFO_WEIGHT, "150")
        editor.putString(UserManager.PREFERENCE_PROFILE_BASIC_INFO_WEIGHT_UNITS, "lbs")
        editor.putString(UserManager.PREFERENCE_PROFILE_BASIC_INFO_AGE, "20")
        editor.putString(UserManager.PREFERENCE_PROFILE_BASIC_INFO_GENDER, "male")
        editor.putString(UserManager.PREFERENCE_PROFILE_BASIC_INFO_WORKOUT_LOCATION, "Commercial Gym")
        // Country and state are stored as JSON-like strings with name, points and value keys,
        // unlike the plain strings used for height, weight and age.
        editor.putString(UserManager.PREFERENCE_PROFILE_BASIC_INFO_COUNTRY, "{ \"name\":\"Canada\", \"points\":\"0\", value:\"CA\" }")
        editor.putString(UserManager.PREFERENCE_PROFILE_BASIC_INFO_STATE_PROVINCE, "{ \"name\":\"Saskatchewan\", \"points\":\"0\", value:\"SK\" }")

        // These local functions capture the same editor and only queue writes, so calling them
        // does nothing until apply runs.
        fun createExerciseProfileAnswers() {
            editor.putString(UserManager.PREFERENCE_PROFILE_EXERCISE_HOW_LONG, "{ \"name\":\"0\u20133 months\", \"points\":\"0\" }")
            editor.putString(UserManager.PREFERENCE_PROFILE_EXERCISE_TIMES_PER_WEEK, "{ \"name\":\"1\", \"points\":\"0\" }")
            editor.putString(UserManager.PREFERENCE_PROFILE_EXERCISE_INTENSITY, "{ \"name\":\"I don\\\'t generally sweat\", \"points\":\"10\" }")
            editor.putString(UserManager.PREFERENCE_PROFILE_EXERCISE_LENGTH, "{ \"name\":\"0 to 20 minutes\", \"points\":\"2\" }")
            editor.putString(UserManager.PREFERENCE_PROFILE_EXERCISE_INCLUDES, "{ \"name\":\"A personal trainer\", \"points\":\"3\" }")
            editor.putString(UserManager.PREFERENCE_PROFILE_EXERCISE_DESCRIBE, "{ \"name\":\"Steady state/interval based cardio\", \"points\":\"2\" }")
        }
        createExerciseProfileAnswers()

        fun createLifestyleProfileAnswers() {
            editor.putString(UserManager.PREFERENCE_PROFILE_LIFESTYLE_SLEEP, "{ \"name\":\"I sleep okay\", \"points\":\"4\" }")
            editor.putString(UserManager.PREFERENCE_PROFILE_LIFESTYLE_STRESSED, "{ \"name\":\"Rarely\", \"points\":\"12\" }")
            editor.putString(UserManager.PREFERENCE_PROFILE_LIFESTYLE_ALCOHOL, "{ \"name\":\"0\u20132\", \"points\":\"12\" }")
            editor.putString(UserManager.PREFERENCE_PROFILE_LIFESTYLE_SPORTS, "{ \"name\":\"Yes\", \"points\":\"8\" }")
            editor.putString(UserManager.PREFERENCE_PROFILE_LIFESTYLE_SMOKE, "{ \"name\":\"Yes\", \"points\":\"0\" }")
            editor.putString(UserManager.PREFERENCE_PROFILE_LIFESTYLE_SPORT_PROFESSIONAL, "{ \"name\":\"Yes\", \"points\":\"12\" }")
        }
        createLifestyleProfileAnswers()

        fun createNutritionProfileAnswers() {
            editor.putString(UserManager.PREFERENCE_PROFILE_NUTRITION_PACK_FOOD, "{ \"name\":\"1\", \"points\":\"0\" }")
            editor.putString(UserManager.PREFERENCE_PROFILE_NUTRITION_NUTRITIONAL_INTAKE, "{ \"name\":\"I eat a balanced diet\", \"points\":\"6\" }")
            editor.putString(UserManager.PREFERENCE_PROFILE_NUTRITION_PROTEIN, "{ \"name\":\"1\", \"points\":\"0\" }")
            editor.putString(UserManager.PREFERENCE_PROFILE_NUTRITION_DESSERT, "{ \"name\":\"0\", \"points\":\"12\" }")
            editor.putString(UserManager.PREFERENCE_PROFILE_NUTRITION_APPETITE, "{ \"name\":\"I eat big meals\", \"points\":\"4\" }")
            editor.putString(UserManager.PREFERENCE_PROFILE_NUTRITION_EAT_OUT, "{ \"name\":\"0\u20131\", \"points\":\"10\" }")
            editor.putString(UserManager.PREFERENCE_PROFILE_NUTRITION_WATER_INTAKE, "{ \"name\":\"I don\\\'t really like water\", \"points\":\"2\" }")

        }
        createNutritionProfileAnswers()

        // apply updates the in-memory preferences at once and writes them to disk in the
        // background, so later reads in this process see the new values.
        editor.apply()


        //Update user profile:

        UserManager.setProfileHasBeenSubmitted(false)


        // After these calls the profile is marked unsubmitted and completed.
        UserManager.setProfileHasBeenCompleted()

    }
    //endregion
}
