/*
 * Shows the challenge list screen: it loads challenges from the network, shows them through
 * ChallengeAdapter and supports pull-to-refresh. The list lives in the challenges field. onCreate
 * restores it from saved state, and onViewCreated renders it if it is non-empty. onStart fetches
 * again only when the RecyclerView has no adapter yet. First load and refresh both go through
 * getChallenges, which shows either the swipe spinner or the progress bar and replaces the list
 * contents on success.
 */
package com.pi.reperformance.challenges

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pi.general.animateGone
import com.pi.general.animateVisible
import com.pi.reperformance.AbstractBaseFragment
import com.pi.reperformance.R
import com.pi.reperformance.models.Challenge
import com.pi.reperformance.network.NetworkManager
import com.pi.rx.disposeWith
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class ChallengeListFragment : AbstractBaseFragment<ChallengesActivity>() {
    companion object {
        /**
         * Bundle key under which the list is saved and restored.
         */
        const val EXTRA_CHALLENGES = "extra.Challenges"
    }

    /**
     * Kept as an ArrayList because putParcelableArrayList needs one.
     */
    private var challenges: ArrayList<Challenge> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no saved state or no entry, the list starts empty, which leads onStart to fetch.
        challenges = savedInstanceState?.getParcelableArrayList(EXTRA_CHALLENGES) ?: ArrayList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.fragment_challenge_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        shouldOverrideActionBar = true

        // A restored list is shown at once, which sets the adapter. For example, after a rotation
        // with 5 saved challenges, the cards appear here and onStart makes no network call.
        if (challenges.isNotEmpty()) {
            initChallenges(challenges)
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.srlRefresh).setOnRefreshListener {
            // A pull during a load that shows the progress bar starts no second request; the
            // spinner the gesture started is cleared by that load's doOnEvent.
            if (requireView().findViewById<ProgressBar>(R.id.pbLoading).visibility != View.VISIBLE) {
                // Set before the call so that doOnSubscribe sees it and does not also show the
                // progress bar.
                requireView().findViewById<SwipeRefreshLayout>(R.id.srlRefresh).isRefreshing = true
                getChallenges()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putParcelableArrayList(EXTRA_CHALLENGES, challenges)
    }

    override fun onStart() {
        super.onStart()

        // A fetch happens only when nothing is rendered. An empty list always leads to a fetch.
        if (requireView().findViewById<RecyclerView>(R.id.rvChallenges).adapter == null) {
            getChallenges()
        }
    }

    override fun onResume() {
        super.onResume()

        // Reapplied on every resume so the title and up arrow return after another fragment has
        // changed the action bar.
        parentActivity.supportActionBar?.title = getFragmentTitle(parentActivity)
        parentActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun getFragmentTitle(context: Context): String = context.getString(R.string.challenges)

    // region   Network Flow
    private fun getChallenges() {
        // The call runs on the io scheduler, and results arrive on the main thread because every
        // callback touches views. The subscription is added to onStopDisposable.
        NetworkManager.API.getChallenges()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // A pull-to-refresh already shows its own spinner, so the progress bar appears
                // only for loads not started by a pull.
                if (!requireView().findViewById<SwipeRefreshLayout>(R.id.srlRefresh).isRefreshing) {
                    requireView().findViewById<ProgressBar>(R.id.pbLoading).animateVisible()
                }
            }
            .doOnEvent { _, _ ->
                requireView().findViewById<SwipeRefreshLayout>(R.id.srlRefresh).isRefreshing = false
                // doOnEvent runs on both success and error, so both indicators are cleared either
                // way.
                requireView().findViewById<ProgressBar>(R.id.pbLoading).animateGone()
            }
            .map {
                // The payload list goes on from here. On success, it replaces the field's contents
                // in place, keeping the instance that onSaveInstanceState stores. Errors go to the
                // activity's showError.
                it.data
            }
            .subscribeBy(
                onError = parentActivity::showError,
                onSuccess = { challenges ->
                    this.challenges.clear()
                    this.challenges.addAll(challenges)
                    initChallenges(this.challenges)
                }
            )
            .disposeWith(onStopDisposable)
    }
    // endregion

    // region   Utils
    private fun initChallenges(challenges: List<Challenge>) {
        // A new layout manager and adapter are set on every call, so a refresh rebuilds the whole
        // list. The adapter set here also makes onStart skip its fetch.
        requireView().findViewById<RecyclerView>(R.id.rvChallenges).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.rvChallenges).adapter = ChallengeAdapter(parentActivity, challenges)
    }
    //endregion
}
