/*
 * Shared join and leave logic for challenge screens hosted in ChallengesActivity. Each action
 * calls the network API on an io thread and observes the result on the main thread. While a
 * request runs, it disables the action button and shows the progress bar, and it reports the
 * action to analytics when subscribed. On success it changes the Challenge's joined flag and count
 * in place and passes the same object to the caller's resultHandler. Errors go to the activity's
 * showError. Leaving asks for confirmation first, while joining starts at once.
 */
package com.pi.reperformance.challenges

import android.content.Intent
import android.widget.Button
import android.widget.ProgressBar
import com.pi.general.DialogController
import com.pi.general.SimpleDialogFragment
import com.pi.general.animateGone
import com.pi.general.animateVisible
import com.pi.reperformance.AbstractBaseFragment
import com.pi.reperformance.R
import com.pi.reperformance.analytics.REPerformanceAnalyticsManager
import com.pi.reperformance.gym.ChooseGymActivity
import com.pi.reperformance.models.Challenge
import com.pi.reperformance.network.NetworkManager
import com.pi.rx.disposeWith
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

/**
 * The button and progress bar are found by the ids bAction and progress_bar in the current view at
 * each event; the safe calls skip them when there is no view.
 */
abstract class AbstractSingleChallengeFragment : AbstractBaseFragment<ChallengesActivity>() {

    /**
     * The Join button opens ChooseGymActivity, and Cancel only dismisses; the dialog is shown
     * through DialogController under a fixed tag.
     */
    fun showNonMemberGymError() {
        val fragment = SimpleDialogFragment().apply {
            getDialogBuilder(this@AbstractSingleChallengeFragment.parentActivity)
                    .setPositiveButton(R.string.join) { _, _ ->
                        this@AbstractSingleChallengeFragment.startActivity(Intent(this@AbstractSingleChallengeFragment.parentActivity, ChooseGymActivity::class.java))
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .setMessage(R.string.challenges_gym_non_member_error)
        }
        DialogController.instance.show(fragment, parentActivity.supportFragmentManager, "GYM_CHALLENGE_ERROR")
    }

    /**
     * The challenge is changed only in onSuccess, so after an error its hasJoined and numJoined
     * keep their old values.
     */
    fun joinChallenge(challenge: Challenge, resultHandler: (Challenge) -> Unit) {
        NetworkManager.API.joinChallenge(challenge.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    view?.findViewById<Button>(R.id.bAction)?.isEnabled = false
                    view?.findViewById<ProgressBar>(R.id.progress_bar)?.animateVisible()
                    // doOnSubscribe runs before the request is made, so the analytics event is
                    // sent even when the join later fails.
                    sendJoinLeaveToAnalytics(challenge, "Join")
                }
                .doOnEvent { _, _ ->
                    view?.findViewById<Button>(R.id.bAction)?.isEnabled = true
                    // doOnEvent fires for both success and error, so the button is enabled again
                    // and the spinner hidden either way.
                    view?.findViewById<ProgressBar>(R.id.progress_bar)?.animateGone()
                }
                .map { it.message }
                .subscribeBy(
                        onError = parentActivity::showError,
                        onSuccess = {
                            challenge.hasJoined = true
                            challenge.numJoined = challenge.numJoined + 1
                            // The joined snackbar appears only once the server has answered.
                            showChallengeJoinedAlert(challenge)
                            resultHandler(challenge)
                        }
                )
                .disposeWith(onStopDisposable)
    }

    /**
     * The request is only wrapped in a lambda here and runs when the dialog's positive button is
     * clicked. On success the count drops by one but never below zero, so 3 becomes 2 and 0 stays
     * 0.
     */
    fun leaveChallenge(challenge: Challenge, resultHandler: (Challenge) -> Unit) {
        val leave = {
            NetworkManager.API.leaveChallenge(challenge.id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe {
                        view?.findViewById<Button>(R.id.bAction)?.isEnabled = false
                        view?.findViewById<ProgressBar>(R.id.progress_bar)?.animateVisible()
                        sendJoinLeaveToAnalytics(challenge, "Leave")
                    }
                    .doOnEvent { _, _ ->
                        view?.findViewById<Button>(R.id.bAction)?.isEnabled = true
                        view?.findViewById<ProgressBar>(R.id.progress_bar)?.animateGone()
                    }
                    .map { it.message }
                    .subscribeBy(
                            onError = parentActivity::showError,
                            onSuccess = {
                                challenge.hasJoined = false
                                challenge.numJoined = if (challenge.numJoined != 0) challenge.numJoined - 1 else 0
                                resultHandler(challenge)
                            }
                    )
                    .disposeWith(onStopDisposable)
        }
        val fragment = SimpleDialogFragment().apply {
            getDialogBuilder(this@AbstractSingleChallengeFragment.parentActivity)
                    .setPositiveButton(R.string.challenges_leave) { _, _ -> leave() }
                    .setNegativeButton(android.R.string.cancel, null)
                    .setMessage(R.string.challenges_gym_leave_confirmation)
        }
        DialogController.instance.show(fragment, parentActivity.supportFragmentManager, "GYM_CHALLENGE_ERROR")
    }

    /**
     * Chooses the message by whether format is null: with a format both titles fill the
     * two-argument string, without one only the exercise title is used.
     */
    private fun showChallengeJoinedAlert(challenge: Challenge) {
        val exerciseString = getString(challenge.exercise.titleRes)
        challenge.format?.let {
            val formatString = getString(it.titleRes)
            parentActivity.showSnackbar(getString(R.string.challenges_join_message, exerciseString, formatString))
        } ?: run {
            parentActivity.showSnackbar(getString(R.string.challenges_join_message_single, exerciseString))
        }
    }

    /**
     * category is the action name passed by the callers ("Join" or "Leave"), the label depends on
     * isGymChallenge, and the challenge name is sent as the value.
     */
    internal fun sendJoinLeaveToAnalytics(challenge: Challenge, category: String) {
        REPerformanceAnalyticsManager.instance.reportAction(
                category,
                if(challenge.isGymChallenge) { "Gym Challenge" } else { "Personal Challenge" },
                challenge.name
        )
    }
}
