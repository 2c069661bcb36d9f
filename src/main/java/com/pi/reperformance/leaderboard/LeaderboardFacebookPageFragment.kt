/*
 * Shows the friends leaderboard page and decides what it displays from the Facebook session: a
 * not-logged-in message, a missing-permission prompt, an error with reload, or the ranking itself.
 * handleFacebookStates makes that choice and, once the friends permission is confirmed, calls
 * submitProfileAndLoadRanking from the base page. The permission button starts a Facebook login
 * whose result comes back through onActivityResult into callbackManager. The registered callback
 * then either trades the Facebook token for a backend login, stores it in UserManager and loads
 * the ranking, or re-runs the state check on cancel. hasAskedForPermission is kept across
 * recreation so onStart does not redraw the page while that login is still open.
 */
package com.pi.reperformance.leaderboard

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.Profile
import com.facebook.ProfileTracker
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.pi.general.hide
import com.pi.general.show
import com.pi.reperformance.R
import com.pi.reperformance.managers.FacebookManager
import com.pi.reperformance.managers.UserManager
import com.pi.reperformance.models.Exercise
import com.pi.reperformance.models.LeaderboardType
import com.pi.reperformance.models.TestFormat
import com.pi.reperformance.network.NetworkManager
import com.pi.reperformance.network.models.requests.PostFacebookLoginRequest
import com.pi.rx.disposeWith
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

class LeaderboardFacebookPageFragment : LeaderboardPageFragment() {
    /**
     * Set when the permission login is launched and cleared in onActivityResult; while it is true,
     * onStart skips handleFacebookStates.
     */
    private var hasAskedForPermission = false

    private lateinit var callbackManager: CallbackManager

    companion object {
        /**
         * Bundle key under which hasAskedForPermission is saved and restored.
         */
        const val EXTRA_PERMISSION_STATE = "EXTRA_PERMISSION_STATE"

        @JvmStatic
        fun newInstance(isAgeFiltered: Boolean, exerciseFilter: Exercise?, exerciseFormatFilter: TestFormat?): LeaderboardFacebookPageFragment {
            val bundle = Bundle()
            bundle.putBoolean(EXTRA_FILTER_AGE, isAgeFiltered)
            bundle.putSerializable(EXTRA_FILTER_EXERCISE, exerciseFilter)
            bundle.putSerializable(EXTRA_FILTER_EXERCISE_FORMAT, exerciseFormatFilter)
            bundle.putSerializable(EXTRA_LEADERBOARD_TYPE, LeaderboardType.FRIENDS)
            val fragment = LeaderboardFacebookPageFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // Restores the flag, so a fragment recreated while the permission login is open does
            // not re-check state in onStart.
            hasAskedForPermission = savedInstanceState.getBoolean(EXTRA_PERMISSION_STATE)
        }

        // Must exist before registerFacebookCallback uses it and before onActivityResult forwards
        // results to it.
        callbackManager = CallbackManager.Factory.create()

        registerFacebookCallback()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so coming back to the page refreshes it, unless a permission login
        // is still pending.
        if (!hasAskedForPermission) {
            handleFacebookStates()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cleared before forwarding, so handleFacebookStates, which the callback calls on cancel,
        // runs with the flag already reset.
        hasAskedForPermission = false
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(EXTRA_PERMISSION_STATE, hasAskedForPermission)
        super.onSaveInstanceState(outState)
    }

    override fun updateFilters(isAgeFiltered: Boolean, exerciseFilter: Exercise?, exerciseFormatFilter: TestFormat?) {
        setAgeFiltered(isAgeFiltered)
        this.exerciseFilter = exerciseFilter
        this.exerciseFormatFilter = exerciseFormatFilter
        // The filters are assigned first, so any ranking load started here uses the new values.
        handleFacebookStates()
    }

    internal fun handleFacebookStates() {
        if (!FacebookManager.isLoggedIn()) {
            showFacebookNotLoggedIn()
        } else {
            requireView().findViewById<ProgressBar>(R.id.pbLoading).show()
            FacebookManager.checkIfFriendsPermissionEnabled(
                { isEnabled ->
                    if (!isEnabled) {
                        showFacebookMissingPermission()
                    } else {
                        // Kept in onStopDisposable along with this fragment's other subscriptions.
                        onStopDisposable.add(submitProfileAndLoadRanking())
                    }
                },
                { error ->
                    Timber.e(error)
                    // The error is logged, then the page shows an error message with a reload
                    // label.
                    showFacebookError()
                })
        }
    }

    private fun showFacebookError() {
        requireView().findViewById<ProgressBar>(R.id.pbLoading).hide()
        setErrorVisibility(View.VISIBLE)
        requireView().findViewById<AppCompatTextView>(R.id.tvLeaderboardError).setText(R.string.error_facebook_dialog_title)
        requireView().findViewById<AppCompatButton>(R.id.bLeaderboardReload).setText(R.string.reload)
    }

    private fun showFacebookNotLoggedIn() {
        requireView().findViewById<ProgressBar>(R.id.pbLoading).hide()

        requireView().findViewById<AppCompatTextView>(R.id.tvLeaderboardError).setText(R.string.error_facebook_account)
        requireView().findViewById<AppCompatTextView>(R.id.tvLeaderboardError).visibility = View.VISIBLE
        // INVISIBLE rather than GONE, so the button keeps its layout space while offering no
        // action.
        requireView().findViewById<AppCompatButton>(R.id.bLeaderboardReload).visibility = View.INVISIBLE

        // Clears any earlier rankings from the list so they don't stay on screen under the
        // message.
        adapter.updateData(listOf(), listOf(), 0, this, null, true)
    }

    private fun showFacebookMissingPermission() {
        requireView().findViewById<ProgressBar>(R.id.pbLoading).hide()

        setErrorVisibility(View.VISIBLE)
        requireView().findViewById<AppCompatTextView>(R.id.tvLeaderboardError).setText(R.string.error_facebook_friends)
        requireView().findViewById<AppCompatButton>(R.id.bLeaderboardReload).setText(R.string.facebook_update_permissions)
        // Setting the flag before launching the login stops onStart from resetting the screen when
        // the fragment restarts after the login screen closes.
        requireView().findViewById<AppCompatButton>(R.id.bLeaderboardReload).setOnClickListener {
            hasAskedForPermission = true
            LoginManager.getInstance().logInWithReadPermissions(this@LeaderboardFacebookPageFragment, FacebookManager.FACEBOOK_PERMISSIONS)
        }

        adapter.updateData(listOf(), listOf(), 0, this, null, true)
    }

    private fun registerFacebookCallback() {
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                // The access token can arrive before the profile does, so handling waits for the
                // first profile change and then stops tracking, which means it runs only once.
                if (Profile.getCurrentProfile() == null) {
                    // Wait until the profile has been loaded before handling the login
                    object : ProfileTracker() {
                        override fun onCurrentProfileChanged(oldProfile: Profile?, newProfile: Profile?) {
                            handleSuccessfulFacebookLogin(loginResult)
                            stopTracking()
                        }
                    }
                } else {
                    handleSuccessfulFacebookLogin(loginResult)
                }
            }

            override fun onCancel() {
                handleFacebookStates()
            }

            // Errors only show a connection error dialog; the page state is not re-checked.
            override fun onError(error: FacebookException) {
                FacebookManager.showFacebookConnectionError(context, childFragmentManager, error)
            }
        })
    }

    /**
     * Exchanges the Facebook user id and access token for a backend session, then loads the
     * ranking.
     */
    fun handleSuccessfulFacebookLogin(loginResult: LoginResult) {
        val userId = loginResult.accessToken.userId
        val accessToken = loginResult.accessToken.token

        requireView().findViewById<ProgressBar>(R.id.pbLoading).show()

        // The request runs on the io scheduler and its result is handled on the main thread.
        // doOnEvent hides the spinner on both success and failure. On success the token, user id
        // and names are stored in UserManager before the ranking load starts.
        NetworkManager.API.login(PostFacebookLoginRequest(userId, accessToken))
                .subscribeOn(Schedulers.io())
                .map { it.response }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnEvent { _, _ ->
                    requireView().findViewById<ProgressBar>(R.id.pbLoading).hide()
                }
                .subscribeBy(
                        onError = {
                            requireView().findViewById<ProgressBar>(R.id.pbLoading).hide()

                            parentActivity.showError(it)
                        },
                        onSuccess = {
                            UserManager.token = it.token
                            UserManager.userId = it.userId
                            UserManager.firstName = it.firstName
                            UserManager.lastName = it.lastName


                            onStopDisposable.add(submitProfileAndLoadRanking())
                        }
                )
                .disposeWith(onStopDisposable)
    }
}
