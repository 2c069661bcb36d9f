/*
 * Feeds a RecyclerView with one header row for the challenge, followed by one row for each ranked
 * gym. The list is built once, at construction, from the challenge and getGymsWithRanking.
 * getItemViewType picks the row kind from the runtime type of each element, onCreateViewHolder
 * builds the matching holder, and onBindViewHolder casts the element back. The owning fragment is
 * held weakly, and the gym rows use it to inflate views, to format plural strings and to open the
 * gym's leaderboard when tapped.
 */
package com.pi.reperformance.challenges.gyms

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.pi.reperformance.R
import com.pi.reperformance.challenges.AbstractSingleChallengeFragment
import com.pi.reperformance.challenges.ChallengeViewHolder
import com.pi.reperformance.challenges.leaderboard.ChallengeLeaderboardFragment
import com.pi.reperformance.models.Challenge

import java.lang.ref.WeakReference

class ChallengeGymsAdapter(parent: AbstractSingleChallengeFragment, val challenge: Challenge) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * get() returns null once the fragment has been collected, which is why callers reach it
     * through ?. chains.
     */
    val fragment = WeakReference(parent)

    /**
     * The header sits at index 0 and the gyms start at index 1, so two gyms give a size of 3, with
     * positions 1 and 2 as GYM rows.
     */
    private val data = listOf<Any>(challenge) + challenge.getGymsWithRanking()

    override fun getItemCount() = data.size

    /**
     * Generic arguments are erased at runtime, so only the raw Pair class can be checked here.
     */
    override fun getItemViewType(position: Int) = when (data[position]) {
        is Challenge -> CHALLENGE
        is Pair<*, *> -> GYM
        else -> super.getItemViewType(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        CHALLENGE -> ChallengeViewHolder(parent, fragment)
        GYM -> GymViewHolder(parent)
        else -> throw IllegalStateException("onCreateViewHolder was not setup properly")
    }

    /**
     * The Pair cast is unchecked, so it relies on getGymsWithRanking supplying Int and Gym pairs.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ChallengeViewHolder -> holder.bindViewHolder(data[position] as Challenge)
            is GymViewHolder -> holder.bindViewHolder(data[position] as Pair<Int, Challenge.Gym>)
            else -> throw IllegalStateException("onBindViewHolder was not setup properly")
        }

    }

    /**
     * !! throws when the fragment is gone or has no context at the time the holder is created.
     */
    inner class GymViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(fragment.get()?.context!!).inflate(R.layout.item_challenge_gym, parent, false)) {

        fun bindViewHolder(rankedGyms: Pair<Int, Challenge.Gym>) {

            itemView.findViewById<AppCompatTextView>(R.id.tvRank).text = rankedGyms.first.toString()
            itemView.findViewById<AppCompatTextView>(R.id.tvGym).text = rankedGyms.second.name
            // getQuantityString picks the plural form from totalReps and also formats the number
            // in, so 1 and 12 can give different wording.
            itemView.findViewById<AppCompatTextView>(R.id.tvReps).text = fragment.get()?.context?.resources?.getQuantityString(R.plurals.challenges_gym_reps, rankedGyms.second.totalReps, rankedGyms.second.totalReps)
            itemView.setOnClickListener {
                // Does nothing if the fragment has been collected or parentActivity is null.
                fragment.get()?.apply { parentActivity?.showFragmentSlide(ChallengeLeaderboardFragment.newInstance(challenge, rankedGyms.second), R.id.flContent, true) }
            }
        }

    }

    companion object {
        /**
         * These view type ids only need to be distinct from each other.
         */
        private const val CHALLENGE = 0
        private const val GYM = 1
    }

}
