/*
 * Shows the gyms taking part in one challenge as a ranked vertical list with dividers between
 * rows. newInstance stores the challenge as a parcelable argument, and onViewCreated reads it
 * back. It then sets up the RecyclerView and hands the challenge to ChallengeGymsAdapter, which
 * supplies a header row followed by the ranked gym rows.
 */
package com.pi.reperformance.challenges.gyms

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pi.reperformance.R
import com.pi.reperformance.challenges.AbstractSingleChallengeFragment
import com.pi.reperformance.models.Challenge

class ChallengeGymsFragment : AbstractSingleChallengeFragment() {

    /**
     * Stays null until onViewCreated reads the argument, and the analytics screen name uses it.
     */
    var challenge: Challenge? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_challenge_gym, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        shouldOverrideActionBar = true

        // Parse arguments
        challenge = arguments?.getParcelable<Challenge>(EXTRA_CHALLENGE) as Challenge

        // Update the recyclerview
        requireView().findViewById<RecyclerView>(R.id.rvChallengeDetails).layoutManager = LinearLayoutManager(requireActivity())
        // VERTICAL matches the default orientation of the LinearLayoutManager, so the dividers
        // draw between rows.
        requireView().findViewById<RecyclerView>(R.id.rvChallengeDetails).addItemDecoration(DividerItemDecoration(requireActivity(), DividerItemDecoration.VERTICAL))
        // The adapter is attached only for a non-null challenge, and let passes it on as a
        // non-null value.
        challenge?.let {
            requireView().findViewById<RecyclerView>(R.id.rvChallengeDetails).adapter = ChallengeGymsAdapter(this, it)
        }
    }


    override fun getFragmentTitle(context: Context) = context.getString(R.string.challenges_gym_leaderboard)
    override fun getScreenNameForAnalytics() = "Challenge - Gyms - ${challenge?.name}"

    companion object {

        /**
         * The value is the same as the key in ChallengeDetailsFragment, but each fragment reads
         * only its own constant.
         */
        const val EXTRA_CHALLENGE = "extra.Challenge"

        /**
         * Build this fragment only through the factory, so the challenge lives in the arguments
         * Bundle and comes back when the fragment is recreated.
         */
        fun newInstance(challenge: Challenge) = ChallengeGymsFragment().apply {
            arguments = Bundle().apply { putParcelable(EXTRA_CHALLENGE, challenge) }
        }

    }
}
