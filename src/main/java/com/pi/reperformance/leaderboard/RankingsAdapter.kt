/*
 * Adapter that shows a leaderboard as a flat list of ranking rows, an optional ellipsis divider
 * and a closing compare footer. updateData stores the filter state, rebuilds the list through
 * generateData and refreshes everything. getItemViewType maps each item class to a view type,
 * onCreateViewHolder inflates the matching holder and onBindViewHolder fills it. The holders read
 * the adapter's shared fields (exerciseFilter, rankingFilterInterface, serverRankingsCount) while
 * binding, so those fields must be set before the refresh is posted.
 */
package com.pi.reperformance.leaderboard

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.pi.reperformance.GlideApp
import com.pi.reperformance.R
import com.pi.reperformance.chat.AthleteProfileActivity
import com.pi.reperformance.managers.UserManager
import com.pi.reperformance.models.Exercise
import com.pi.reperformance.models.Ranking
import de.hdodenhof.circleimageview.CircleImageView
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * The context is kept only as a weak reference; the constructor's exerciseFilter is replaced on
 * each updateData call.
 */
class RankingsAdapter(
    context: Context,
    private var exerciseFilter: Exercise?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Each ListItem subclass maps to exactly one of these view types.
     */
    companion object {
        private const val TYPE_RANKING = 0
        private const val TYPE_RANKINGS_DIVIDER = 1
        private const val TYPE_COMPARE = 2
    }

    /**
     * Callbacks for the footer's buttons. Whether an implementation was passed also changes the
     * medal rule and which footer controls are visible.
     */
    interface IRankingFilter {
        fun openExerciseFilters()
        fun isAgeFiltered(): Boolean
        fun setAgeFilter(isAgeFiltered: Boolean)
    }

    /**
     * Rebuilt in full on each updateData; adapter positions index straight into it.
     */
    private val data: MutableList<ListItem> = mutableListOf()
    /**
     * Binding calls get()!! on this, so binding after the context has been collected throws.
     */
    private val context: WeakReference<Context> = WeakReference(context)
    /**
     * Total count from the server, shown in the footer's "out of" text.
     */
    private var serverRankingsCount: Int = 0
    /**
     * Null when updateData received no filter interface; that hides the footer's filter controls
     * and limits medals to the top ranks.
     */
    private var rankingFilterInterface: WeakReference<IRankingFilter>? = null
    /**
     * When true, the list holds nothing but the compare footer.
     */
    private var shouldOnlyShowCompare: Boolean = false

    open inner class ListItem()
    inner class RankingItem(val ranking: Ranking) : ListItem()
    inner class DividerItem(): ListItem()
    inner class CompareItem() : ListItem()

    inner class RankingHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_leaderboard_ranking, parent, false)) {
        /**
         * Views are recycled, so every property set here is written in both branches to clear what
         * an earlier row left.
         */
        fun bindViewHolder(rankingItem: RankingItem) {
            rankingItem.ranking.let { ranking ->

                itemView.findViewById<AppCompatTextView>(R.id.tvRankPosition).text =
                    String.format(Locale.getDefault(), "%d", ranking.rank)

                itemView.findViewById<AppCompatTextView>(R.id.tvRankName).text =
                    ranking.name

                itemView.findViewById<AppCompatImageView>(R.id.ivPublicProfile).visibility =
                    if (ranking.public) View.VISIBLE else View.GONE

                // A listener is set in both branches so a recycled row never keeps a previous
                // public row's click action.
                if (ranking.public) {
                    itemView.setOnClickListener {
                        itemView.context.startActivity(Intent(itemView.context, AthleteProfileActivity::class.java).putExtra(AthleteProfileActivity.EXTRA_RANKING, ranking))
                    }
                } else {
                    // Private profiles can't be opened
                    itemView.setOnClickListener { }
                }

                // With a filter interface every verified ranking gets a medal; without one a
                // verified rank 9 shows none, while rank 8 does.
                if (rankingFilterInterface != null) {
                    itemView.findViewById<AppCompatImageView>(R.id.ivRankMedal).visibility =
                        if (ranking.verified) View.VISIBLE else View.GONE
                } else {
                    itemView.findViewById<AppCompatImageView>(R.id.ivRankMedal).visibility =
                        if (ranking.verified && ranking.rank <= 8) View.VISIBLE else View.GONE
                }

                // Clears any pending load on this view so an image requested for the row's earlier
                // content cannot land after rebinding.
                Glide.with(context.get()!!).clear(itemView.findViewById<CircleImageView>(R.id.ivRankUserIcon))
                // TextUtils.isEmpty treats a null image and an empty string alike, so both fall
                // back to the placeholder.
                if (!TextUtils.isEmpty(ranking.image)) {
                    GlideApp.with(itemView.findViewById<CircleImageView>(R.id.ivRankUserIcon))
                        .load(ranking.image)
                        .placeholder(R.drawable.profile_placeholder)
                        .into(itemView.findViewById<CircleImageView>(R.id.ivRankUserIcon))
                } else {
                    itemView.findViewById<CircleImageView>(R.id.ivRankUserIcon).setImageResource(
                        R.drawable.profile_placeholder)
                }

                val score = ranking.score
                val exercise = exerciseFilter
                val category = ranking.lifestyleCategory

                // A score is shown only when an exercise filter is set, formatted by that
                // exercise; otherwise the lifestyle category's title is used.
                if (score != null && exercise != null) {
                    itemView.findViewById<AppCompatTextView>(R.id.tvRankCategory).text =
                        exercise.formatScore(score.toLong())
                } else if (category != null) {
                    itemView.findViewById<AppCompatTextView>(R.id.tvRankCategory).setText(category.title)
                }

                // The signed-in user's own row is highlighted in the userInGym colour.
                if (ranking.userId == UserManager.userId) {
                    val inGymColor = ContextCompat.getColor(context.get()!!, R.color.userInGym)
                    itemView.findViewById<AppCompatTextView>(R.id.tvRankName).setTextColor(inGymColor)
                    itemView.findViewById<AppCompatTextView>(R.id.tvRankCategory).setTextColor(inGymColor)
                } else {
                    // a recycled row takes back the row's own colour
                    val rowColors = itemView.findViewById<AppCompatTextView>(R.id.tvRankPosition).textColors
                    itemView.findViewById<AppCompatTextView>(R.id.tvRankName).setTextColor(rowColors)
                    itemView.findViewById<AppCompatTextView>(R.id.tvRankCategory).setTextColor(rowColors)
                }
            }
        }
    }

    /**
     * The divider has no data to bind; it is only inflated.
     */
    inner class RankingsDividerHolder(parent: ViewGroup) :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_leaderboard_ellipses, parent, false))

    inner class CompareViewHolder (parent: ViewGroup) :
        RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_leaderboard_footer, parent, false)) {
        /**
         * Reads serverRankingsCount and rankingFilterInterface at bind time, so it reflects the
         * most recent updateData call.
         */
        fun bindViewHolder() {
            itemView.findViewById<AppCompatTextView>(R.id.tvFooterOutOf).text =
                itemView.context.getString(R.string.rank_out_of, serverRankingsCount)

            rankingFilterInterface?.let { filterInterface ->
                itemView.findViewById<AppCompatButton>(R.id.bFooterFilterTest).setOnClickListener { filterInterface.get()?.openExerciseFilters() }
                itemView.findViewById<AppCompatButton>(R.id.bFooterFilterAge).setOnClickListener {
                    // Toggles the filter by reading the current state and setting its opposite.
                    val isAgeFiltered = filterInterface.get()!!.isAgeFiltered()
                    filterInterface.get()?.setAgeFilter(!isAgeFiltered)
                }
                // The label names the other option: while filtered by age it offers all ages.
                if (filterInterface.get()!!.isAgeFiltered()) {
                    itemView.findViewById<AppCompatButton>(R.id.bFooterFilterAge).setText(R.string.leaderboard_all_ages)
                } else {
                    itemView.findViewById<AppCompatButton>(R.id.bFooterFilterAge).setText(R.string.leaderboard_compare_ages)
                }
            }

            // Without a filter interface, the medal legend, the compare text and both filter
            // buttons are hidden.
            if (rankingFilterInterface == null) {
                arrayOf<View>(
                    itemView.findViewById<AppCompatImageView>(R.id.ivFooterMedal),
                    itemView.findViewById<AppCompatTextView>(R.id.tvFooterVerified),
                    itemView.findViewById<AppCompatTextView>(R.id.tvFooterCompare),
                    itemView.findViewById<AppCompatButton>(R.id.bFooterFilterTest),
                    itemView.findViewById<AppCompatButton>(R.id.bFooterFilterAge)
                ).forEach { it.visibility = View.GONE }
            }
        }
    }


    /**
     * Fields are assigned before generateData because it reads shouldOnlyShowCompare. Omitted
     * parameters fall back to their defaults, so leaving out the interface or the exercise clears
     * them.
     */
    fun updateData(topRanking: List<Ranking>, localRanking: List<Ranking>, totalRanking: Int, rankingFilterInterface: IRankingFilter? = null, exerciseFilter: Exercise? = null, shouldOnlyShowCompare: Boolean = false) {
        this.serverRankingsCount = totalRanking
        this.rankingFilterInterface = rankingFilterInterface?.let { WeakReference(rankingFilterInterface) }
        this.exerciseFilter = exerciseFilter
        this.shouldOnlyShowCompare = shouldOnlyShowCompare
        data.clear()
        data.addAll(generateData(topRanking, localRanking))
        notifyDataSetChanged()
    }

    // region generate data

    private fun generateData(topRanking: List<Ranking>, localRanking: List<Ranking>): List<ListItem> {
        // Its result decides both whether the divider appears and whether the local rankings are
        // added.
        val isUserInTopRankingList = Ranking.isUserInRankingList(topRanking)
        // With three top rankings that include the user and two local ones, this yields
        // R,R,R,divider,footer. If the user is not among them, it yields R,R,R,L,L,footer.
        return if (shouldOnlyShowCompare) {
            listOf(CompareItem())
        } else {
            mutableListOf<ListItem>().apply {
                addAll(getAsListItems(topRanking))
                getDividerItem(topRanking, isUserInTopRankingList)?.let { add(it) }
                if (!isUserInTopRankingList) {
                    addAll(getAsListItems(localRanking))
                }
                add(CompareItem())
            }
        }
    }

    /**
     * A divider is returned only when the top list is non-empty and contains the user.
     */
    private fun getDividerItem(topRanking: List<Ranking>, isUserInTopRankingList: Boolean): DividerItem? {
        return if (topRanking.isNotEmpty() && isUserInTopRankingList) DividerItem() else null
    }

    private fun getAsListItems(rankings: List<Ranking>): List<ListItem> {
        return rankings.map { RankingItem(it) }
    }

    // endregion

    // region RecyclerView.Adapter methods
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than the three constants throws.
        return when (viewType) {
            TYPE_RANKING -> RankingHolder(parent)
            TYPE_RANKINGS_DIVIDER -> RankingsDividerHolder(parent)
            TYPE_COMPARE -> CompareViewHolder(parent)
            else -> throw RuntimeException("onCreateViewHolder was not setup properly")
        }
    }

    /**
     * The divider holder needs no binding. The RankingItem cast holds because the view type came
     * from the same position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is RankingHolder -> holder.bindViewHolder(data[position] as RankingItem)
            is CompareViewHolder -> holder.bindViewHolder()
        }
    }

    /**
     * ListItem is open, so an else branch is required; any other subclass throws.
     */
    override fun getItemViewType(position: Int): Int {
        return when (data[position]) {
            is RankingItem -> TYPE_RANKING
            is DividerItem -> TYPE_RANKINGS_DIVIDER
            is CompareItem -> TYPE_COMPARE
            else -> throw RuntimeException("getItemViewType was not set up correctly")
        }
    }

    /**
     * In compare-only mode this is 1.
     */
    override fun getItemCount(): Int {
        return data.size
    }

    // endregion
}
