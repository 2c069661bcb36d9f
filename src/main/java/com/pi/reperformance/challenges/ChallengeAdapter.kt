/*
 * Shows each challenge as a card in a RecyclerView and opens a detail screen when the card or its
 * button is tapped. The adapter holds the host activity only through a weak reference. Each view
 * holder inflates its layout from that activity. On bind, the holder fills the title, the
 * joined-count text, the subtitle and the image, then points both click targets at one action
 * chosen by the challenge type.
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
import com.pi.reperformance.AbstractBaseAppCompatActivity
import com.pi.reperformance.R
import com.pi.reperformance.challenges.gyms.ChallengeGymsFragment
import com.pi.reperformance.challenges.leaderboard.ChallengeLeaderboardFragment
import com.pi.reperformance.models.Challenge
import java.lang.ref.WeakReference

class ChallengeAdapter(
    context: AbstractBaseAppCompatActivity,
    private val challenges: List<Challenge>
) : RecyclerView.Adapter<ChallengeAdapter.ViewHolder>() {

    /**
     * Held weakly so the adapter does not keep the activity alive; the text and navigation calls
     * use ?. so they do nothing once the activity has been collected.
     */
    private val context = WeakReference(context)

    override fun getItemCount() = challenges.size

    /**
     * viewType is ignored, so every row uses the same item_challenge layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindViewHolder(challenges[position])
    }

    inner class ViewHolder(parent: ViewGroup): RecyclerView.ViewHolder(
        LayoutInflater.from(context.get()!!).inflate(R.layout.item_challenge, parent, false)) {
        fun bindViewHolder(challenge: Challenge) {
            with(challenge) {
                itemView.findViewById<AppCompatTextView>(R.id.tvTitle).text = name
                itemView.findViewById<AppCompatTextView>(R.id.tvNumPeopleJoined).text = context.get()?.getString(R.string.challenges_num_joined, getNumJoinedStr())
                itemView.findViewById<AppCompatButton>(R.id.bAction).text = context.get()?.getString(R.string.challenges_see_details)

                // TextUtils.isEmpty treats both null and "" as empty, and GONE removes the row's
                // space. The else branch must reset VISIBLE because holders are recycled: a holder
                // that hid the subtitle for one challenge would otherwise stay hidden for the
                // next.
                if (TextUtils.isEmpty(challenge.subtitle)) {
                    itemView.findViewById<AppCompatTextView>(R.id.tvSubtitle).visibility = View.GONE
                } else {
                    itemView.findViewById<AppCompatTextView>(R.id.tvSubtitle).visibility = View.VISIBLE
                    itemView.findViewById<AppCompatTextView>(R.id.tvSubtitle).text = challenge.subtitle
                }
            }

            // The banner_logo thumbnail, centered inside, shows while the remote image loads. The
            // loaded image is center-cropped with no animation, and the request is tied to the
            // item view.
            Glide.with(itemView)
                .load(challenge.imageUrl)
                .thumbnail(Glide.with(itemView).load(R.drawable.banner_logo).apply(RequestOptions().centerInside()))
                .apply(RequestOptions().centerCrop().dontAnimate())
                .into(itemView.findViewById<AppCompatImageView>(R.id.ivImage))

            // One lambda serves both the button and the whole card. PERSONAL opens the
            // leaderboard, GYM opens the gym list, both into flContent, and any other type does
            // nothing.
            val openChallenge = {
                when(challenge.type) {
                    Challenge.Type.PERSONAL -> context.get()?.showFragmentSlide(
                        ChallengeLeaderboardFragment.newInstance(challenge),
                        R.id.flContent, true)
                    Challenge.Type.GYM -> context.get()?.showFragmentSlide(
                        ChallengeGymsFragment.newInstance(challenge),
                        R.id.flContent, true)
                    else -> {
                        // NOT SUPPORTED
                    }
                }
            }

            // Both listeners are set again on every bind, replacing the ones from the holder's
            // previous challenge, so a tap always opens the challenge bound last.
            itemView.findViewById<AppCompatButton>(R.id.bAction).setOnClickListener {
                openChallenge()
            }

            itemView.setOnClickListener {
                openChallenge()
            }
        }
    }
}
