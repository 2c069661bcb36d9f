/*
 * Shows one challenge's date span, format, exercise and description on a detail screen.
 * newInstance puts the challenge into the fragment arguments as a parcelable. onViewCreated reads
 * it back after onCreateView has inflated the layout. Each optional field either fills its text
 * view or hides the view with GONE, so no empty row is left.
 */
package com.pi.reperformance.challenges.details

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView

import com.pi.reperformance.R
import com.pi.reperformance.challenges.AbstractSingleChallengeFragment
import com.pi.reperformance.models.Challenge

class ChallengeDetailsFragment : AbstractSingleChallengeFragment() {

    /**
     * Stays null until onViewCreated runs, so an analytics name built before then puts the text
     * null into the string.
     */
    var challenge: Challenge? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_challenge_information, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        shouldOverrideActionBar = true

        // Parse arguments
        challenge = arguments?.getParcelable<Challenge>(EXTRA_CHALLENGE) as Challenge

        // Update the timespan
        challenge?.getDatespanWithTime(parentActivity)?.let { datespan ->
            requireView().findViewById<AppCompatTextView>(R.id.tvDate).text = datespan
        } ?: run {
            // The let block returns Unit after it sets the text, so this run branch only executes
            // when the challenge or its date span is null.
            requireView().findViewById<AppCompatTextView>(R.id.tvDate).visibility = View.GONE
        }

        // Update the challenge format
        val format = challenge?.format
        if (format != null) {
            // titleRes is a string resource id, and setText resolves it to text.
            requireView().findViewById<AppCompatTextView>(R.id.tvCategory).setText(format.titleRes)
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tvCategory).visibility = View.GONE
        }

        // Update the exercise
        val exercise = challenge?.exercise
        if (exercise != null) {
            requireView().findViewById<AppCompatTextView>(R.id.tvExercise).setText(exercise.titleRes)
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tvExercise).visibility = View.GONE
        }

        // Update the description
        requireView().findViewById<AppCompatTextView>(R.id.tvDescription).text = challenge?.description
    }

    override fun getFragmentTitle(context: Context) = context.getString(R.string.challenges_details_title)
    override fun getScreenNameForAnalytics() = "Challenge - Details - ${challenge?.name}"

    companion object {

        /**
         * newInstance and onViewCreated must both use this same key, or the lookup finds nothing.
         */
        const val EXTRA_CHALLENGE = "extra.Challenge"

        /**
         * Use this factory to pass the challenge, because the system restores the arguments Bundle
         * when it recreates the fragment, which it does not do for constructor parameters.
         */
        fun newInstance(challenge: Challenge) = ChallengeDetailsFragment().apply {
            arguments = Bundle().apply { putParcelable(EXTRA_CHALLENGE, challenge) }
        }

    }
}
