/*
 * Shows the leaderboard of rankings for one challenge, optionally limited to one gym, in a
 * RecyclerView with pull-to-refresh. newInstance puts the challenge and gym into the arguments,
 * and onCreate reads them back. The rankings list is kept in saved state, so a recreated fragment
 * can show it without fetching again. A fetch runs when no adapter is set or when the user swipes
 * to refresh. Each successful response replaces the shared rankings list, and initRankings then
 * builds a fresh adapter.
 */
package com.pi.reperformance.challenges.leaderboard

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.pi.general.animateGone
import com.pi.general.animateVisible
import com.pi.reperformance.R
import com.pi.reperformance.challenges.AbstractSingleChallengeFragment
import com.pi.reperformance.models.Challenge
import com.pi.reperformance.models.Ranking
import com.pi.reperformance.network.NetworkManager
import com.pi.rx.disposeWith
import com.pi.views.recyclerview.DividerItemDecoration
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_challenge_list.view.*

class ChallengeLeaderboardFragment : AbstractSingleChallengeFragment() {
    
    private var challenge: Challenge? = null
    private var gym: Challenge.Gym? = null
    private var rankings: ArrayList<Ranking> = arrayListOf()
    
    // The title is the gym name when a gym was passed, otherwise the generic leaderboard string.
    override fun getFragmentTitle(context: Context) = gym?.name ?: context.getString(R.string.leaderboard_title)
    
    override fun onCreate(savedInstanceState: Bundle?) {
        
        super.onCreate(savedInstanceState)
    
        // On first creation there is no saved state, so the list starts empty and onStart fetches
        // it.
        rankings = savedInstanceState?.getParcelableArrayList(EXTRA_RANKS) ?: arrayListOf()
        challenge = arguments?.getParcelable<Challenge>(EXTRA_CHALLENGE) as Challenge
        gym = arguments?.getParcelable(EXTRA_GYM)
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_challenge_list, container, false)
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        shouldOverrideActionBar = true
    
        // Restored rankings are shown at once, and the adapter this sets stops onStart from
        // fetching again.
        if (rankings.isNotEmpty()) {
            initRankings(rankings)
        }
        requireView().srlRefresh.setOnRefreshListener {
            // A swipe while the progress bar is showing is ignored, so two requests never overlap;
            // the swipe spinner is cleared when the running request ends.
            if (requireView().pbLoading.visibility == View.VISIBLE) return@setOnRefreshListener
            requireView().srlRefresh.isRefreshing = true
            getRankings()
        }
    }
    
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    
        // Saving the list lets onCreate restore it after recreation and skip the network.
        outState.putParcelableArrayList(EXTRA_RANKS, rankings)
    }
    
    override fun onStart() {
        super.onStart()
    
        // Fetching only when there is no adapter means a list already on screen is not reloaded on
        // every start.
        if (requireView().rvChallenges.adapter == null) {
            getRankings()
        }
    }
    
    private fun getRankings() {
        
        // The full progress bar shows only when the fetch was not started by a swipe, so only one
        // indicator is visible at a time. doOnEvent hides both indicators on success and on error.
        // A null gym id asks for the leaderboard without a gym filter.
        challenge?.let { challenge ->
            
            NetworkManager.API.getChallengeLeaderboard(challenge.id, gym?.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { if (!requireView().srlRefresh.isRefreshing) requireView().pbLoading.animateVisible() }
                .doOnEvent { _, _ ->
                    requireView().srlRefresh.isRefreshing = false
                    requireView().pbLoading.animateGone()
                }
                .subscribeBy(
                    onError = parentActivity::showError,
                    onSuccess = {
                        rankings.clear()
                        it.data?.let { rankings.addAll(it) }
                        initRankings(rankings)
                    }
                ).disposeWith(onStopDisposable)
        }
    }
    
    private fun initRankings(rankings: List<Ranking>) {
        // The layout manager is reset on every call, whether the list was restored or fetched.
        requireView().rvChallenges.layoutManager = LinearLayoutManager(activity)
        // A refresh comes back here with the divider already added.
        if (requireView().rvChallenges.itemDecorationCount == 0) {
            requireView().rvChallenges.addItemDecoration(DividerItemDecoration(parentActivity, R.drawable.decoration_white_divider))
        }
    
        challenge?.let {
            // A new adapter is built each time instead of updating the existing one; with no
            // challenge nothing is attached.
            requireView().rvChallenges.adapter = ChallengeLeaderboardAdapter(this, it, rankings)
        }
    }

    override fun getScreenNameForAnalytics() = "Challenge - Leaderboard - ${challenge?.name}"
    
    companion object {
        
        const val EXTRA_CHALLENGE = "extra.Challenge"
        const val EXTRA_GYM = "extra.Gym"
        const val EXTRA_RANKS = "extra.Ranks"
        
        /**
         * The gym defaults to null, and the bundle keys match the ones read in onCreate.
         */
        fun newInstance(challenge: Challenge, gym: Challenge.Gym? = null): ChallengeLeaderboardFragment {
            val fragment = ChallengeLeaderboardFragment()
            val bundle = Bundle()
            bundle.putParcelable(EXTRA_CHALLENGE, challenge)
            bundle.putParcelable(EXTRA_GYM, gym)
            fragment.arguments = bundle
            return fragment
        }
    }
}
