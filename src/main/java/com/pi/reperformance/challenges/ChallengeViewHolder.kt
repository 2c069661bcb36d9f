/*
 * Renders one challenge card in a RecyclerView and sends its actions back to the owning fragment.
 * The holder reaches the fragment only through a WeakReference, so every call into it is
 * null-tolerant and does nothing once the fragment has been released. bindViewHolder fills the
 * title, dates, countdown, joined count, subtitle and image, and wires the info icon and the
 * action button. The join and leave callbacks pass the updated Challenge to handleJoinLeave, which
 * rebinds only the button and the joined count rather than the whole card.
 */
package com.pi.reperformance.challenges

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.pi.reperformance.R
import com.pi.reperformance.challenges.details.ChallengeDetailsFragment
import com.pi.reperformance.managers.GymManager
import com.pi.reperformance.models.Challenge
import com.pi.reperformance.utils.hoursBetween

import java.lang.ref.WeakReference

import org.joda.time.DateTime

/**
 * The fragment is held weakly, so a holder kept by the RecyclerView does not by itself keep the
 * fragment alive.
 */
class ChallengeViewHolder(parent: ViewGroup, val fragment: WeakReference<AbstractSingleChallengeFragment>) :
    RecyclerView.ViewHolder(
        LayoutInflater.from(fragment.get()?.context).inflate(
            R.layout.item_challenge_detailed,
            parent,
            false
        )
    ) {
    /**
     * Binds a [Challenge] to the UI
     *
     * @param challenge the [Challenge] to bind
     */
    fun bindViewHolder(challenge: Challenge) {
        with (itemView.findViewById<AppCompatTextView>(R.id.tvTitle)) {
            text = challenge.name
        }
        with (itemView.findViewById<AppCompatTextView>(R.id.tvDates)) {
            text = getDatesText(challenge)
        }
        with (itemView.findViewById<AppCompatTextView>(R.id.tvNumDaysLeft)) {
            text = getDaysRemainingText(challenge)
        }
        with (itemView.findViewById<AppCompatTextView>(R.id.tvNumPeopleJoined)) {
            text = fragment.get()?.getString(R.string.challenges_num_joined, challenge.getNumJoinedStr())
        }
        // If the end date is before current date hide the join/leave bar
        if (challenge.endDate?.isBeforeNow == true) {
            itemView.findViewById<AppCompatButton>(R.id.bAction).visibility = View.GONE
        } else {
            handleJoinLeave(challenge)
        }
        itemView.findViewById<AppCompatImageView>(R.id.ivInfo).apply {
            setOnClickListener {
                this@ChallengeViewHolder.fragment.get()?.let { fragment ->
                    fragment.parentActivity?.showFragmentSlide(
                        ChallengeDetailsFragment.newInstance(challenge),
                        R.id.flContent,
                        true
                    )
                }
            }
        }
        if (TextUtils.isEmpty(challenge.subtitle)) {
            itemView.findViewById<AppCompatTextView>(R.id.tvSubtitle).visibility = View.GONE
        } else {
            itemView.findViewById<AppCompatTextView>(R.id.tvSubtitle).text = challenge.subtitle
        }
        // The bundled banner logo is drawn centre-inside as a thumbnail while the remote image
        // loads; the final image is centre-cropped with no fade animation.
        Glide.with(itemView)
            .load(challenge.imageUrl)
            .apply(RequestOptions().centerCrop().dontAnimate())
            .thumbnail(
                Glide.with(itemView)
                    .load(R.drawable.banner_logo)
                    .apply(RequestOptions().centerInside())
            )
            .into(itemView.findViewById<AppCompatImageView>(R.id.ivImage))
    }

    /**
     * Gets the spanned dates of a [Challenge] as a string
     * @return the spanned [Challenge] dates
     */
    private fun getDatesText(challenge: Challenge): String? {
        // Returns null when the fragment has been released, which leaves the dates view empty.
        return fragment.get()?.let {
            challenge.getDatespan(it.parentActivity)
        }
    }

    /**
     * Gets a string describing the days remaining in the challenge
     * @param challenge the [Challenge] to get days remaining in
     * @return a string describing the days remaining
     */
    private fun getDaysRemainingText(challenge: Challenge): String? {
        // The checks run in a fixed order: ended first, then not yet started, then goal-based, and
        // finally the time left before the end date. A challenge that has ended therefore shows
        // the ended text whatever its rule is.
        val resources = fragment.get()?.resources
        if (challenge.endDate?.isBeforeNow == true) {
            return resources?.getString(R.string.challenges_ended)
        }
        if (challenge.startDate?.isAfterNow == true) {
            val numDays = challenge.getNumDaysBefore()
            if (numDays > 0) {
                return resources?.getQuantityString(R.plurals.challenges_days_before, numDays, numDays)
            }
            // For example, if getNumDaysBefore gives 0 and hoursBetween gives 5, the hours-before
            // plural is used with 5. If it gives 0 or less, the no-hours text is used instead.
            val hours = challenge.startDate?.let {
                DateTime.now().hoursBetween(it)
            } ?: 0

            return if (hours > 0) {
                resources?.getQuantityString(R.plurals.challenges_hours_before, hours, hours)
            } else {
                resources?.getString(R.string.challenges_no_hours_before)
            }
        }
        // Running goal-based challenges show an empty countdown. Because this check comes after
        // the start and end checks, those cases still show their text.
        if (challenge.rule == Challenge.Rule.BY_GOAL) {
            return ""
        }

        val numDays = challenge.getNumDaysLeft()
        if (numDays > 0) {
            return resources?.getQuantityString(R.plurals.challenges_days_left, numDays, numDays)
        }
        // endDate can be null here, because the ended check only filters out past end dates. In
        // that case hours falls back to 0 and the no-hours-left text is shown.
        val hours = challenge.endDate?.let {
            DateTime.now().hoursBetween(it)
        } ?: 0

        return if (hours > 0) {
            resources?.getQuantityString(R.plurals.challenges_hours_left, hours, hours)
        } else {
            resources?.getString(R.string.challenges_no_hours_left)
        }
    }

    /**
     * Sets up the action button as either a join or a leave button depending on whether the user
     * has joined the challenge, and updates the number of people joined. After joining or leaving,
     * the button is set up again with the updated [Challenge].
     *
     * @param challenge the [Challenge]
     */
    internal fun handleJoinLeave(challenge: Challenge) {
        // Each call replaces the button's click listener. The button therefore always acts on the
        // latest Challenge handed back by the fragment's join or leave callback.
        if (challenge.hasJoined) {
            itemView.findViewById<AppCompatButton>(R.id.bAction).apply {
                text = fragment.get()?.getString(R.string.challenges_leave)
                setOnClickListener {
                    fragment.get()?.leaveChallenge(challenge) { newChallenge ->
                        handleJoinLeave(newChallenge)
                    }
                }
            }
        } else {
            itemView.findViewById<AppCompatButton>(R.id.bAction).apply {
                text = fragment.get()?.getString(R.string.challenges_join)
                setOnClickListener {
                    // A gym challenge needs a gym saved in preferences. Without one, the fragment
                    // shows its non-member error and no join request is made.
                    if (challenge.isGymChallenge && GymManager.getGymFromPreferences() == null) {
                        fragment.get()?.showNonMemberGymError()
                    } else {
                        fragment.get()?.joinChallenge(challenge) { newChallenge ->
                            handleJoinLeave(newChallenge)
                        }
                    }
                }
            }
        }
        // The count is refreshed here because bindViewHolder is not run again after a join or
        // leave, so this is the only place the new count reaches the view.
        itemView.findViewById<AppCompatTextView>(R.id.tvNumPeopleJoined).apply {
            text = fragment.get()?.getString(R.string.challenges_num_joined, challenge.getNumJoinedStr())
        }
    }
}
