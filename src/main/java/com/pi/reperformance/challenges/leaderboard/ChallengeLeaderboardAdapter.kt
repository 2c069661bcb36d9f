/*
 * Builds the rows of a RecyclerView leaderboard for one challenge from a list of rankings, mixing
 * three row kinds: the challenge itself as a header, one row per ranking, and a single message row
 * when there are no rankings. The row list is fixed at construction by generateData.
 * getItemViewType maps each entry's class to a view-type constant, onCreateViewHolder turns that
 * constant into a holder, and onBindViewHolder casts the entry back according to the holder's
 * type. The owning fragment is held weakly and is used both by the challenge header holder and for
 * the empty-leaderboard text. Tapping a ranking row opens an athlete profile only when that
 * ranking is public.
 */
package com.pi.reperformance.challenges.leaderboard

import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.pi.reperformance.GlideApp
import com.pi.reperformance.R
import com.pi.reperformance.challenges.AbstractSingleChallengeFragment
import com.pi.reperformance.challenges.ChallengeViewHolder
import com.pi.reperformance.chat.AthleteProfileActivity
import com.pi.reperformance.managers.UserManager
import com.pi.reperformance.models.Challenge
import com.pi.reperformance.models.Ranking

import de.hdodenhof.circleimageview.CircleImageView

import java.lang.ref.WeakReference
import java.util.Locale

class ChallengeLeaderboardAdapter(
    parent: AbstractSingleChallengeFragment,
    val challenge: Challenge,
    rankings: List<Ranking>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Held weakly so the adapter does not keep the fragment alive; fragment.get() can return null,
     * in which case the message row gets no text.
     */
    private val fragment = WeakReference(parent)
    /**
     * Computed once when the adapter is built and never changed afterwards, so a changed set of
     * rankings needs a new adapter.
     */
    private val data: List<Any> = generateData(rankings)

    // Gym challenges show no challenge header; an empty leaderboard shows a message row.
    private fun generateData(rankings: List<Ranking>): List<Any> {
        // For example, a non-gym challenge with three rankings gives [challenge, r1, r2, r3],
        // which is four rows, while an empty gym challenge gives only [Message].
        return if (rankings.isEmpty()) {
            if (challenge.isGymChallenge) {
                listOf(Message())
            } else {
                listOf(challenge, Message())
            }
        } else {
            if (!challenge.isGymChallenge) {
                listOf(challenge) + rankings
            } else {
                rankings
            }
        }
    }

    /**
     * The view-type constants are 0, 1 and 2, and getItemViewType and onCreateViewHolder must
     * agree on them.
     */
    companion object {
        const val CHALLENGE = 0
        const val RANKING = CHALLENGE + 1
        const val MESSAGE = RANKING + 1
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * The type comes from the runtime class of each entry, so the order of entries in data decides
     * which holder each position gets.
     */
    override fun getItemViewType(position: Int): Int {
        return when (data[position]) {
            is Challenge -> CHALLENGE
            is Ranking -> RANKING
            is Message -> MESSAGE
            else -> super.getItemViewType(position)
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return when (viewType) {
            CHALLENGE -> {
                ChallengeViewHolder(parent, fragment)
            }
            RANKING -> {
                RankingViewHolder(parent)
            }
            MESSAGE -> {
                MessageViewHolder(parent)
            }
            else -> {
                throw IllegalStateException("onCreateViewHolder was not setup properly")
            }
        }
    }

    /**
     * The casts hold because each holder was created for the view type of the entry at that same
     * position, and the holder classes match the entry classes one to one.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ChallengeViewHolder -> {
                holder.bindViewHolder(data[position] as Challenge)
            }
            is RankingViewHolder -> {
                holder.bindViewHolder(data[position] as Ranking)
            }
            is MessageViewHolder -> {
                holder.bindViewHolder()
            }
            else -> {
                throw IllegalStateException("onBindViewHolder was not setup properly")
            }
        }
    }

    inner class RankingViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.cell_leaderboard_ranking, parent, false)
    ) {

        fun bindViewHolder(ranking: Ranking) {
            itemView.findViewById<AppCompatTextView>(R.id.tvRankPosition).text =
                String.format(Locale.getDefault(), "%d", ranking.rank)
            itemView.findViewById<AppCompatTextView>(R.id.tvRankName).text = ranking.name
            itemView.findViewById<AppCompatImageView>(R.id.ivRankMedal).visibility =
                if (ranking.verified) View.VISIBLE else View.GONE
            itemView.findViewById<AppCompatImageView>(R.id.ivPublicProfile).visibility =
                if (ranking.public) View.VISIBLE else View.GONE
            if (ranking.public) {
                // A listener is set on every bind, and private rankings get an empty one, so a
                // recycled row does not keep the listener of a public ranking it showed before.
                itemView.setOnClickListener {
                    val intent = Intent(itemView.context, AthleteProfileActivity::class.java)
                        .putExtra(AthleteProfileActivity.EXTRA_RANKING, ranking)
                    itemView.context.startActivity(intent)
                }
            } else {
                itemView.setOnClickListener { }
            }
            // Any pending Glide load on the avatar is cleared first, so a load started for an
            // earlier ranking in this recycled row cannot finish into it later.
            Glide.with(itemView).clear(itemView.findViewById<CircleImageView>(R.id.ivRankUserIcon))
            // TextUtils.isEmpty treats null and "" alike, so both cases show the placeholder.
            if (!TextUtils.isEmpty(ranking.image)) {
                GlideApp.with(itemView.findViewById<CircleImageView>(R.id.ivRankUserIcon))
                    .load(ranking.image)
                    .placeholder(R.drawable.profile_placeholder)
                    .into(itemView.findViewById<CircleImageView>(R.id.ivRankUserIcon))
            } else {
                itemView.findViewById<CircleImageView>(R.id.ivRankUserIcon)
                    .setImageResource(R.drawable.profile_placeholder)
            }
            // These are copied to locals so the null checks smart-cast. The score takes priority,
            // and the category title is used only when the score is null.
            val score = ranking.score
            val category = ranking.lifestyleCategory
            if (null != score) {
                itemView.findViewById<AppCompatTextView>(R.id.tvRankCategory).text =
                    challenge.exercise.formatScore(score.toLong())
            } else if (null != category) {
                itemView.findViewById<AppCompatTextView>(R.id.tvRankCategory).setText(category.title)
            }

            // The current user's own row shows its name and category in the userInGym colour.
            if (ranking.userId == UserManager.userId) {
                val color = ContextCompat.getColor(itemView.context, R.color.userInGym)
                itemView.findViewById<AppCompatTextView>(R.id.tvRankName).setTextColor(color)
                itemView.findViewById<AppCompatTextView>(R.id.tvRankCategory).setTextColor(color)
            } else {
                // a recycled row takes back the row's own colour
                val rowColors = itemView.findViewById<AppCompatTextView>(R.id.tvRankPosition).textColors
                itemView.findViewById<AppCompatTextView>(R.id.tvRankName).setTextColor(rowColors)
                itemView.findViewById<AppCompatTextView>(R.id.tvRankCategory).setTextColor(rowColors)
            }
        }
    }

    /**
     * A marker entry with no data, whose presence in data produces the single empty-leaderboard
     * row.
     */
    inner class Message

    inner class MessageViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false)
    ) {

        /**
         * The root of item_message is cast to TextView, so that layout's root view must be a
         * TextView.
         */
        fun bindViewHolder() {
            (itemView as TextView).text =
                fragment.get()?.getString(R.string.challenges_empty_leaderboard_message)
        }
    }
}
