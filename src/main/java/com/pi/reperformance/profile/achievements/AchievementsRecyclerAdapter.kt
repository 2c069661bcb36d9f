/*
 * Shows achievements as an expandable list in which each achievement becomes a header row, and
 * tapping a header with children splices its AchievementDataItem rows into the flat data list
 * right after it, or takes them out again. One dashed divider row sits at the end. getItemViewType
 * maps each ListItem class to a view type, and onBindViewHolder casts by holder class, so the two
 * mappings must stay in step. Expanding or collapsing scrolls through the RecyclerView captured in
 * onAttachedToRecyclerView, so that must have run before any header is tapped.
 */
package com.pi.reperformance.profile.achievements

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.pi.reperformance.R
import com.pi.reperformance.models.Achievement
import com.pi.reperformance.models.AchievementData
import com.pi.reperformance.models.Achievements
import com.pi.reperformance.models.ChallengeAchievement
import com.pi.reperformance.models.ExerciseAchievement
import com.pi.reperformance.models.LoyaltyAchievement

class AchievementsRecyclerAdapter(achievements: Achievements) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val data = mutableListOf<ListItem>()

    init {
        // Headers start collapsed, so the list begins with only headers plus the divider; three
        // achievements give four rows.
        data.addAll(achievements.asList.map { HeaderItem(it) })
        data.add(DashedDividerItem())
    }

    /**
     * Assigned only in onAttachedToRecyclerView; reading it before attachment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var recyclerView: RecyclerView

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_CHILD = 1
        private const val TYPE_DASHED_DIVIDER = 2
        /**
         * Arrow rotation used while a header's children are shown; 0f is the collapsed state.
         */
        private const val ROTATION_INVERT = -180f
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            when (viewType) {
                TYPE_HEADER -> ListHeaderViewHolder(parent)
                TYPE_CHILD -> ListItemViewHolder(parent)
                TYPE_DASHED_DIVIDER -> DashedDividerViewHolder(parent)
                else -> throw RuntimeException("onCreateViewHolder was not setup properly")
            }

    override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder,
            position: Int
    ) {
        // Divider holders have nothing to bind, so no branch handles them.
        when (holder) {
            is ListHeaderViewHolder -> holder.bindViewHolder(data[position] as HeaderItem)
            is ListItemViewHolder -> holder.bindViewHolder(data[position] as AchievementDataItem)
        }
    }

    override fun getItemViewType(position: Int) =
            when (data[position]) {
                is HeaderItem -> TYPE_HEADER
                is AchievementDataItem -> TYPE_CHILD
                is DashedDividerItem -> TYPE_DASHED_DIVIDER
                else -> throw IllegalStateException("`getItemViewType()` failed. Type not found. Adapter was not setup correctly.")
            }

    override fun getItemCount(): Int = data.size

    internal inner class ListHeaderViewHolder(parent: ViewGroup) :
            RecyclerView.ViewHolder(
                    LayoutInflater.from(parent.context)
                            .inflate(R.layout.cell_achievement_header, parent, false)
            ) {

        fun bindViewHolder(headerItem: HeaderItem) {
            itemView.findViewById<AppCompatTextView>(R.id.tvAchievementTitle)
                    .setText(headerItem.text)

            itemView.findViewById<AppCompatImageView>(R.id.ivAchievementIcon)
                    .setImageResource(headerItem.imageResource)

            // Icon and rotation are set on every bind because a recycled holder may still show
            // another header's arrow state.
            itemView.findViewById<AppCompatImageView>(R.id.ivAchievementExpand)
                    .setImageResource(
                            R.drawable.ic_down_arrow
                    )

            itemView.findViewById<AppCompatImageView>(R.id.ivAchievementExpand)
                    .rotation = if (headerItem.childrenShown) ROTATION_INVERT else 0f

            // The listener captures this headerItem; rebinding the holder replaces it with the new
            // item.
            itemView.setOnClickListener { expandOrHideChildren(headerItem) }
        }

        /**
         * The header's position comes from data.indexOf at click time, and its shown children are
         * taken to occupy the next childItems.size slots. With the header at 2 and 3 children,
         * expanding inserts rows 3 to 5 and scrolls to 5 so the last child is visible. Collapsing
         * removes 3 to 5 and scrolls back to 2.
         */
        fun expandOrHideChildren(headerItem: HeaderItem) {
            if (headerItem.childItems.isNotEmpty()) {
                val headerPosition = data.indexOf(headerItem)
                val numberOfChildren = headerItem.childItems.size
                if (headerItem.childrenShown) {
                    // AchievementDataItem is not a data class, so equality is identity and only
                    // this header's own child instances are removed.
                    data.removeAll(headerItem.childItems)
                    notifyItemRangeRemoved(headerPosition + 1, numberOfChildren)
                    recyclerView.scrollToPosition(headerPosition)

                    ViewCompat.animate(
                            itemView.findViewById<AppCompatImageView>(R.id.ivAchievementExpand)
                    ).withLayer()
                            .rotation(0f)
                } else {
                    // Children go directly after the header, and notifyItemRangeInserted reports
                    // the same range so RecyclerView can animate the rows.
                    data.addAll(headerPosition + 1, headerItem.childItems)
                    notifyItemRangeInserted(headerPosition + 1, numberOfChildren)
                    recyclerView.scrollToPosition(headerPosition + numberOfChildren)

                    ViewCompat.animate(
                            itemView.findViewById<AppCompatImageView>(R.id.ivAchievementExpand)
                    ).withLayer()
                            .rotation(ROTATION_INVERT)
                }

                // The flag flips only after the list changes, so the next tap does the reverse; a
                // header with no children never changes state.
                headerItem.childrenShown = !headerItem.childrenShown
            }
        }
    }

    private inner class ListItemViewHolder(parent: ViewGroup) :
            RecyclerView.ViewHolder(
                    LayoutInflater.from(parent.context)
                            .inflate(R.layout.cell_achievement_item, parent, false)
            ) {

        internal fun bindViewHolder(item: AchievementDataItem) {
            itemView.findViewById<AppCompatTextView>(R.id.tvAchievementItemTitle)
                    .setText(item.achievementData.name)

            // value both chooses the plural form and fills the number placeholder in the string.
            itemView.findViewById<AppCompatTextView>(R.id.tvAchievementItemSubtitle)
                    .setText(
                            itemView.context.resources.getQuantityString(
                                    R.plurals.achievements_worth_credits,
                                    item.achievementData.value,
                                    item.achievementData.value
                            )
                    )

            itemView.findViewById<AppCompatTextView>(R.id.tvAchievementItemRewards)
                    .setText(item.achievementData.amount.toString())
        }
    }

    private inner class DashedDividerViewHolder(parent: ViewGroup) :
            RecyclerView.ViewHolder(
                    LayoutInflater.from(parent.context)
                            .inflate(R.layout.item_dashed_divider, parent, false)
            )

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    /*
    Data Classes
     */

    internal abstract class ListItem

    /**
     * Child items are built once here, and these same instances are later inserted into and
     * removed from the adapter's data list.
     */
    internal class HeaderItem(achievement: Achievement) : ListItem() {
        val text = achievement.name
        val imageResource = achievement.icon
        val childItems =
                when (achievement) {
                    is ExerciseAchievement ->
                            listOf(
                                    achievement.submission,
                                    achievement.video,
                                    achievement.personalBest
                            )
                    is LoyaltyAchievement -> listOf(achievement.dailyVisit)
                    is ChallengeAchievement ->
                            listOf(
                                    achievement.joinChallengeStreak,
                                    achievement.joinChallenge
                            )
                    else ->
                            throw IllegalStateException("Achievement child items not set up correctly")
                }.map { AchievementDataItem(it) }
        /**
         * The expanded state lives in the item rather than the view, so it survives recycling and
         * drives the arrow rotation on rebind.
         */
        var childrenShown = false
    }

    internal class AchievementDataItem(val achievementData: AchievementData) : ListItem()

    private class DashedDividerItem :
            ListItem() // Used to mark list bottom
}
