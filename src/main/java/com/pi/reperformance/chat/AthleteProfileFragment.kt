/*
 * Shows an athlete's profile inside AthleteProfileActivity: a score list that is restored from
 * saved state or fetched by user ID, plus a message area that opens chats. The report-card base
 * class gets the banner, report card and personal details through the overridden getters, which
 * all read the parent activity's ranking. The scores field carries loaded data from setupRecycler
 * to onSaveInstanceState, and onViewCreated reads it back before deciding whether to request. The
 * network subscription lasts only until onDestroyView clears it.
 */
package com.pi.reperformance.chat

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pi.reperformance.R
import com.pi.reperformance.models.Gender
import com.pi.reperformance.models.Lifestyle
import com.pi.reperformance.models.Ranking
import com.pi.reperformance.models.scoredata.ScoreData
import com.pi.reperformance.network.NetworkManager
import com.pi.reperformance.network.models.responses.GetReportCardResponse
import com.pi.reperformance.reportcard.AbstractReportCardFragment
import com.pi.reperformance.reportcard.ScoresAdapter
import com.pi.rx.disposeWith
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class AthleteProfileFragment : AbstractReportCardFragment<AthleteProfileActivity>() {

    /**
     * Read from the parent activity on every access rather than cached, so it reflects whatever
     * ranking the activity holds at that moment.
     */
    private val ranking: Ranking get() = parentActivity.ranking
    /**
     * Stays null until a bundle restores it or a load succeeds. If state is saved while a request
     * is still pending, null is written and the next view requests again.
     */
    private var scores: ScoreData? = null
    /**
     * Cleared in onDestroyView, so a load that a stop interrupts still fills the list on return.
     */
    private val onDestroyViewDisposable = CompositeDisposable()

    companion object {
        private const val STATE_SCORES = "state.scores"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_athlete_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ConstraintLayout>(R.id.vReportMessage).setOnClickListener {
            openMessages()
        }
        // This assignment always overwrites the field. When a view is recreated with no bundle,
        // scores kept from an earlier view of this fragment are dropped and fetched again.
        scores = savedInstanceState?.getParcelable(STATE_SCORES)

        // Load scores from the network only when they were not restored from saved state
        val scores = this.scores
        // The local copy lets the else branch pass a non-null ScoreData, which the mutable field
        // could not be smart-cast to.
        if (scores == null) {
            // The subscription is added to onDestroyViewDisposable, and the progress bar is hidden
            // in doFinally whether the request succeeds or fails.
            NetworkManager.API.getAthleteScores(ranking.userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map { it.data }
                .doOnSubscribe { requireView().findViewById<ProgressBar>(R.id.pbLoading).visibility = View.VISIBLE }
                .doFinally { requireView().findViewById<ProgressBar>(R.id.pbLoading).visibility = View.GONE }
                .subscribeBy(
                    onError = parentActivity::showError,
                    onSuccess = {
                        setupRecycler(it)
                    }
                )
                .disposeWith(onDestroyViewDisposable)
        } else {
            // Restored data skips the progress bar and the request entirely.
            setupRecycler(scores)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear rather than dispose keeps the container usable, so a view created again can add a
        // new subscription to it.
        onDestroyViewDisposable.clear()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores null when nothing has loaded yet, which onViewCreated treats as a signal to
        // fetch.
        outState.putParcelable(STATE_SCORES, scores)
    }

    override fun setupBanner() {
        // With no image on the ranking, no profile picture is loaded.
        ranking.image?.let {
            loadProfilePicture(it)
        }
    }

    /**
     * Uses the same user ID as the scores request.
     */
    override fun getReportCardSingle(): Single<GetReportCardResponse> = NetworkManager.API.getAthleteReportCard(ranking.userId)
    override fun getDisplayName(): String? = ranking.name
    override fun getLifestyle(): Lifestyle? = ranking.lifestyleCategory
    override fun getGender(): Gender? = ranking.gender
    override fun getAge(): Int? = ranking.age
    override fun getWeight(): Int? = ranking.weight

    /**
     * Saves the data for onSaveInstanceState first, then installs a fresh layout manager and
     * adapter on every call.
     */
    private fun setupRecycler(scores: ScoreData) {
        this.scores = scores
        requireView().findViewById<RecyclerView>(R.id.rvAthleteProfileScores).let {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = ScoresAdapter(scores, false)
        }
    }

    private fun openMessages() {
        // On the user's own profile the message area opens the list of all conversations; on
        // anyone else's it opens a direct chat.
        when (parentActivity.ranking.isCurrentUser) {
            true -> openCurrentUserChatsList()
            false -> openChatWithUser()
        }
    }

    private fun openCurrentUserChatsList() {
        startActivity(Intent(activity, AllMessagesActivity::class.java))
    }

    /**
     * The chat screen receives the athlete's name and user ID as extras.
     */
    private fun openChatWithUser() {
        startActivity(
            Intent(parentActivity, ChatActivity::class.java)
                .putExtra(ChatActivity.EXTRA_USER_NAME, parentActivity.ranking.name)
                .putExtra(ChatActivity.EXTRA_USER_ID, parentActivity.ranking.userId)
        )
    }
}
