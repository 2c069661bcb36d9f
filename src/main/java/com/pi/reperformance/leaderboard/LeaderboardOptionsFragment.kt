/*
 * Fragment offering two leaderboard routes: a comparison within the user's gym and a comparison
 * with others. The gym route opens the gym leaderboard when a gym is stored in preferences;
 * otherwise it launches the gym chooser for a result. The other route checks for a valid
 * subscription, falling back to conference mode. A true result opens the parent activity's
 * leaderboard, and a false one launches the upgrade screen for a result. onActivityResult resumes
 * either route when the launched screen returns RESULT_OK.
 */
package com.pi.reperformance.leaderboard

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout

import com.pi.reperformance.AbstractBaseFragment
import com.pi.reperformance.R
import com.pi.reperformance.gym.ChooseGymActivity
import com.pi.reperformance.home.HomeActivity
import com.pi.reperformance.leaderboard.gym.GymLeaderboardActivity
import com.pi.reperformance.managers.GymManager
import com.pi.reperformance.managers.UserManager
import com.pi.reperformance.network.NetworkManager
import com.pi.reperformance.rewards.RewardsFragment.REQUEST_CODE_PURCHASE_SUBSCRIPTION
import com.pi.reperformance.subscription.RepPurchaseManager
import com.pi.reperformance.subscription.UpgradeActivity
import com.pi.rx.disposeWith

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class LeaderboardOptionsFragment : AbstractBaseFragment<HomeActivity>() {

    companion object {
        /**
         * Must differ from REQUEST_CODE_PURCHASE_SUBSCRIPTION, the upgrade request code handled in
         * onActivityResult.
         */
        const val REQUEST_CODE_CHOOSE_GYM = 3
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_leaderboard_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
            val statusBar = requireView().findViewById<View>(R.id.vStatusBar)
            setNotificationBarColor(statusBar, statusBar.layoutParams as ConstraintLayout.LayoutParams, R.color.transparent)

        // With an incomplete profile the options container is hidden and the profile dialog is
        // shown, but both button listeners below are still attached.
        if (!UserManager.isProfileComplete) {
            requireView().findViewById<ConstraintLayout>(R.id.clLeaderboardOptions).visibility = GONE
            parentActivity.showProfileDialog(R.string.report_profile_warning)
        }

        requireView().findViewById<AppCompatButton>(R.id.bLeaderboardOptionsCompareGym).setOnClickListener {
            openGymLeaderboard()
        }
        requireView().findViewById<AppCompatButton>(R.id.bLeaderboardOptionsCompareOthers).setOnClickListener {
            checkSubscription()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request codes other than these two go to the superclass, so the two constants must stay
        // distinct.
        when(requestCode) {
            // The UpgradeActivity launch in checkSubscription; a successful upgrade goes straight to
            // the leaderboard.
            REQUEST_CODE_PURCHASE_SUBSCRIPTION -> {
                if(resultCode == RESULT_OK) {
                    openLeaderboard()
                }
            }
            // A successful return from the chooser re-runs openGymLeaderboard, which reads
            // preferences again; if no gym is stored even then, the chooser is launched again.
            REQUEST_CODE_CHOOSE_GYM -> {
                if(resultCode == RESULT_OK) {
                    openGymLeaderboard()
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun openGymLeaderboard() {
        // A stored gym skips the chooser entirely.
        if (GymManager.getGymFromPreferences() != null) {
            startActivity(Intent(context, GymLeaderboardActivity::class.java))
        } else {
            startActivityForResult(Intent(activity, ChooseGymActivity::class.java), REQUEST_CODE_CHOOSE_GYM)
        }
    }

    private fun checkSubscription() {
        // Work runs on the io scheduler and results arrive on the main thread, since onSuccess
        // starts activities. An error only passes to NetworkManager.getErrorMessage with the
        // connection-error string as fallback, and no screen is opened. The subscription is
        // disposed through onStopDisposable.
        RepPurchaseManager.isSubscriptionValid(parentActivity)
                .flatMap { isSubscriptionValid ->
                    if (isSubscriptionValid) {
                        // A valid subscription short-circuits, so conference mode is only queried
                        // when the subscription is invalid.
                        Single.just(isSubscriptionValid)
                    } else {
                        // Its result decides alone: for example, an invalid subscription with
                        // conference mode true still opens the leaderboard.
                        RepPurchaseManager.isConferenceModeEnabled()
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = {
                    NetworkManager.getErrorMessage(activity, it, getString(R.string.error_connection))
                }, onSuccess = {
                    if (it) {
                        openLeaderboard()
                    } else {
                        val intent = Intent(activity, UpgradeActivity::class.java)
                        // Its result is handled in onActivityResult, where RESULT_OK opens the
                        // leaderboard without a second subscription check.
                        startActivityForResult(intent, REQUEST_CODE_PURCHASE_SUBSCRIPTION)
                    }
                })
                .disposeWith(onStopDisposable)
    }

    private fun openLeaderboard() {
        parentActivity.openLeaderboard()
    }
}
