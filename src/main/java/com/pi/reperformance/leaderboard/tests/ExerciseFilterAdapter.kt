/*
 * Feeds a RecyclerView list of exercise filters and reports the tapped one through ISelectFilter.
 * The constructor builds a fixed item list once: an optional header and all-tests row, then one
 * row per generated filter. getItemViewType maps each item's class to a view-type constant, and
 * onCreateViewHolder turns that constant into a holder. onBindViewHolder then casts the item at
 * the same position back to the class that chose that holder, so the three mappings must stay in
 * step.
 */
package com.pi.reperformance.leaderboard.tests

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.pi.reperformance.R
import com.pi.reperformance.models.ExerciseFilter
import com.pi.reperformance.utils.HtmlUtils

import java.lang.ref.WeakReference

class ExerciseFilterAdapter(context: Context, selectFilterInterface: ISelectFilter, shouldShowHeader: Boolean) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Built once at construction, so the list does not follow later changes to the generated
     * filters. With shouldShowHeader true and three generated filters, it holds five entries: the
     * header at 0, the all-tests row at 1 and the filters at 2 to 4.
     */
    private val items: List<AdapterItem> = getItems(shouldShowHeader)
    /**
     * Held weakly so the adapter does not keep the context alive; once it is cleared, title
     * lookups yield null.
     */
    private val activity: WeakReference<Context> = WeakReference(context)
    /**
     * Once this reference is cleared, taps on rows call nothing.
     */
    private val selectFilterInterface: WeakReference<ISelectFilter> = WeakReference(selectFilterInterface)

    interface ISelectFilter {
        fun selectFilter(filter: ExerciseFilter)
    }

    /**
     * A filter with a test format becomes a format row; any other becomes an exercise row, whose
     * binding later requires a non-null exercise.
     */
    private fun getItems(shouldShowHeader: Boolean): List<AdapterItem> {
        val items: MutableList<AdapterItem> = mutableListOf()
        if (shouldShowHeader) {
            items.add(HeaderItem())
            items.add(AllFiltersItem())
        }
        items.addAll(ExerciseFilter.generateFilters()
                .map { if (it.exerciseTestFormat != null) FilterFormatItem(it) else ExerciseFilterItem(it) })
        return items
    }

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_FILTER_ALL = 1
        private const val TYPE_FILTER_FORMAT = 2
        private const val TYPE_FILTER_EXERCISE = 3
    }

    private abstract inner class AdapterItem

    private inner class FilterFormatItem(val exerciseFilter: ExerciseFilter): AdapterItem()

    private inner class HeaderItem: AdapterItem()

    private inner class AllFiltersItem: AdapterItem()

    private inner class ExerciseFilterItem(val exerciseFilter: ExerciseFilter): AdapterItem()

    inner class HeaderHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_exercise_filter_header, parent, false))

    private inner class ExerciseHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_exercise_filter, parent, false)) {

        fun bindViewHolder(filter: ExerciseFilter) {
            // Throws if the filter's exercise is null, because exercise rows only exist for
            // filters without a test format and the exercise is force-unwrapped.
            itemView.findViewById<AppCompatTextView>(R.id.tvFilterTest).text = HtmlUtils.fromHtml(activity.get()?.getString(filter.exercise!!.titleRes))
            itemView.findViewById<AppCompatImageView>(R.id.ivFilterIcon).setImageResource(filter.exercise!!.iconFigureRes)
        }
    }

    internal inner class ExerciseFormatHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_exercise_filter_format, parent, false)) {

        fun bindViewHolder(filter: ExerciseFilter) {
            filter.exerciseTestFormat?.let {
                itemView.findViewById<AppCompatTextView>(R.id.tvFilterTestFormat).text = HtmlUtils.fromHtml(activity.get()?.getString(it.testFormat.titleRes))
            }

            // Rebinding replaces the previous listener, so a recycled row reports the filter of
            // its current position.
            itemView.setOnClickListener{
                selectFilterInterface.get()?.selectFilter(filter)
            }
        }
    }

    /**
     * Reuses the format row layout with a fixed label; a tap reports a newly constructed
     * ExerciseFilter() instead of any generated filter.
     */
    internal inner class AllFilterHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_exercise_filter_format, parent, false)) {

        fun bindViewHolder() {
            itemView.findViewById<AppCompatTextView>(R.id.tvFilterTestFormat).setText(R.string.filter_all_tests)

            itemView.setOnClickListener{
                selectFilterInterface.get()?.selectFilter(ExerciseFilter())
            }
        }
    }

    /**
     * Unknown view types throw, so every constant returned by getItemViewType needs a branch here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_HEADER -> HeaderHolder(parent)
            TYPE_FILTER_ALL -> AllFilterHolder(parent)
            TYPE_FILTER_FORMAT -> ExerciseFormatHolder(parent)
            TYPE_FILTER_EXERCISE -> ExerciseHolder(parent)
            else -> throw RuntimeException("onCreateViewHolder was not setup properly")
        }
    }

    /**
     * Header holders match no branch and stay unbound. The casts rely on getItemViewType having
     * picked the holder from the same item class; otherwise they throw ClassCastException.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is AllFilterHolder -> holder.bindViewHolder()
            is ExerciseHolder -> holder.bindViewHolder((items[position] as ExerciseFilterItem).exerciseFilter)
            is ExerciseFormatHolder -> holder.bindViewHolder((items[position] as FilterFormatItem).exerciseFilter)
        }
    }

    override fun getItemViewType(position: Int): Int = when (items[position]) {
        is HeaderItem -> TYPE_HEADER
        is AllFiltersItem -> TYPE_FILTER_ALL
        is ExerciseFilterItem -> TYPE_FILTER_EXERCISE
        is FilterFormatItem -> TYPE_FILTER_FORMAT
        else -> throw RuntimeException("getItemViewType was not set up correctly")
    }

    /**
     * With the header shown this is two more than the number of generated filters.
     */
    override fun getItemCount(): Int = items.size
}
