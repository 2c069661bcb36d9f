/*
 * Builds a RecyclerView list of one header row followed by exercise score rows, all taken from a
 * single ScoreData. The fixed data list gives each row a ListItem subtype. getItemViewType maps
 * that subtype to a view-type constant, onCreateViewHolder maps the constant to a holder, and
 * onBindViewHolder gives the holder its scores cast to the holder's concrete type. Every content
 * holder shares one cell layout with four sections of type, date, score, status, weight and volume
 * views, and each holder picks which sections show. The isLatestScores flag switches the whole
 * list between latest mode (status icons and video legend shown, weight and volume hidden) and
 * best mode (the reverse).
 */
package com.pi.reperformance.reportcard

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.pi.reperformance.R
import com.pi.reperformance.models.Exercise
import com.pi.reperformance.models.TestFormat
import com.pi.reperformance.models.scoredata.DashScores
import com.pi.reperformance.models.scoredata.ExerciseScores
import com.pi.reperformance.models.scoredata.MileRunScores
import com.pi.reperformance.models.scoredata.Score
import com.pi.reperformance.models.scoredata.ScoreData
import com.pi.reperformance.models.scoredata.VideoUploadState
import com.pi.reperformance.models.scoredata.WeightliftingScores

/**
 * scoreData is only a constructor parameter: it is read once to build data, and the adapter keeps
 * no other reference to it. isLatestScores is read by every holder on each bind.
 */
class ScoresAdapter(scoreData: ScoreData, val isLatestScores: Boolean) :
  RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  /**
   * getItemViewType and onCreateViewHolder both switch on these view-type constants, so each value
   * must stay distinct and both methods must agree on them.
   */
  companion object {
    const val VIEW_TYPE_HEADER = 1
    const val VIEW_TYPE_MILE_RUN = 2
    const val VIEW_TYPE_DASH = 3
    const val VIEW_TYPE_WEIGHTLIFTING = 4
    /**
     * This pattern is passed to the score date's toString in setSectionValues: two-digit month,
     * two-digit day, four-digit year.
     */
    private const val SCORE_DATE_FORMAT = "MM/dd/yyyy"
  }

  /**
   * The holder is inner so it can read the adapter's isLatestScores; it has no data of its own to
   * bind.
   */
  private inner class HeaderHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.header_scores, parent, false)) {
    fun bindViewHolder() {
      itemView.findViewById<AppCompatTextView>(R.id.tvScoresHeaderTitle)
        .setText(if (isLatestScores) R.string.scores_last_submitted else R.string.scores_best)
      // The video legend shows only in latest mode, the same mode in which content rows show their
      // status icons.
      itemView.findViewById<ConstraintLayout>(R.id.vVideoLegend).visibility =
        if (isLatestScores) View.VISIBLE else View.GONE
    }
  }

  private inner class MileRunContentHolder(parent: ViewGroup) :
    ContentHolder(parent) {
    /**
     * A mile run fills three sections (track, outdoor, treadmill) and hides the fourth. Visibility
     * is set on every bind, so the layout's defaults never decide it.
     */
    fun bindViewHolder(scores: MileRunScores) {
      val exercise = Exercise.MILE_RUN
      itemView.findViewById<AppCompatTextView>(R.id.tvScoresTitle).setText(exercise.titleRes)
      itemView.findViewById<AppCompatTextView>(R.id.tvScoresTitle)
        .setCompoundDrawablesWithIntrinsicBounds(exercise.iconFigureRes, 0, 0, 0)
      itemView.findViewById<AppCompatTextView>(R.id.tvScoresScoreTitle).setText(R.string.score)
      setThirdSectionVisibility(View.VISIBLE)
      setFourthSectionVisibility(View.GONE)
      setFirstSectionValues(exercise, TestFormat.TRACK_RUNNING, scores.trackRunning)
      setSecondSectionValues(exercise, TestFormat.OUTDOOR, scores.outdoor)
      setThirdSectionValues(exercise, TestFormat.TREADMILL, scores.treadmill)
      // The status column and the weight and volume columns never show together. For example,
      // latest mode gives status VISIBLE while weight and volume are GONE.
      setStatusVisibility(if (isLatestScores) View.VISIBLE else View.GONE)
      setWeightVisibility(if (isLatestScores) View.GONE else View.VISIBLE)
      setVolumeVisibility(if (isLatestScores) View.GONE else View.VISIBLE)
    }
  }

  private inner class DashContentHolder(parent: ViewGroup) : ContentHolder(parent) {
    /**
     * The dash uses only two sections, so sections three and four are hidden and their value
     * setters are never called here.
     */
    fun bindViewHolder(scores: DashScores) {
      val exercise = Exercise.FOURTY_YARD_DASH
      itemView.findViewById<AppCompatTextView>(R.id.tvScoresTitle).setText(exercise.titleRes)
      itemView.findViewById<AppCompatTextView>(R.id.tvScoresTitle)
        .setCompoundDrawablesWithIntrinsicBounds(exercise.iconFigureRes, 0, 0, 0)
      itemView.findViewById<AppCompatTextView>(R.id.tvScoresScoreTitle).setText(R.string.score)
      setThirdSectionVisibility(View.GONE)
      setFourthSectionVisibility(View.GONE)
      setFirstSectionValues(exercise, TestFormat.SELF_TIMED, scores.selfTimed)
      setSecondSectionValues(exercise, TestFormat.CUED_TIMED, scores.cuedTime)
      setStatusVisibility(if (isLatestScores) View.VISIBLE else View.GONE)
      setWeightVisibility(if (isLatestScores) View.GONE else View.VISIBLE)
      setVolumeVisibility(if (isLatestScores) View.GONE else View.VISIBLE)
    }
  }

  private inner class WeightliftingContentHolder(parent: ViewGroup) :
    ContentHolder(parent) {
    /**
     * The exercise is passed in because one view type serves all four lifts, unlike the mile and
     * dash holders, which fix their exercise. The score column header reads reps instead of score,
     * and all four sections are shown.
     */
    fun bindViewHolder(exercise: Exercise, scores: WeightliftingScores) {
      itemView.findViewById<AppCompatTextView>(R.id.tvScoresTitle).setText(exercise.titleRes)
      itemView.findViewById<AppCompatTextView>(R.id.tvScoresTitle)
        .setCompoundDrawablesWithIntrinsicBounds(exercise.iconFigureRes, 0, 0, 0)
      itemView.findViewById<AppCompatTextView>(R.id.tvScoresScoreTitle).setText(R.string.reps)
      setThirdSectionVisibility(View.VISIBLE)
      setFourthSectionVisibility(View.VISIBLE)
      setFirstSectionValues(exercise, TestFormat.STAMINA, scores.stamina)
      setSecondSectionValues(exercise, TestFormat.ENDURANCE, scores.endurance)
      setThirdSectionValues(exercise, TestFormat.STRENGTH, scores.strength)
      setFourthSectionValues(exercise, TestFormat.POWER, scores.power)
      setStatusVisibility(if (isLatestScores) View.VISIBLE else View.GONE)
      setWeightVisibility(if (isLatestScores) View.GONE else View.VISIBLE)
      setVolumeVisibility(if (isLatestScores) View.GONE else View.VISIBLE)
    }
  }

  /**
   * Every subclass inflates the same cell_scores layout. The helpers look views up by id on each
   * call instead of caching them.
   */
  private abstract inner class ContentHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(
      LayoutInflater.from(parent.context).inflate(R.layout.cell_scores, parent, false)) {

    /**
     * Hides or shows all six views of section three at once. The whole-column containers are
     * toggled separately by the status, volume and weight methods.
     */
    protected fun setThirdSectionVisibility(visibility: Int) {
      setViewsVisibility(visibility,
        itemView.findViewById(R.id.tvScoresThirdType), itemView.findViewById(R.id.tvScoresThirdDate),
        itemView.findViewById(R.id.tvScoresThirdScore), itemView.findViewById(R.id.ivScoresThirdStatus),
        itemView.findViewById(R.id.tvScoresThirdWeight), itemView.findViewById(R.id.tvScoresThirdVolume))
    }

    protected fun setFourthSectionVisibility(visibility: Int) {
      setViewsVisibility(visibility,
        itemView.findViewById(R.id.tvScoresFourthType), itemView.findViewById(R.id.tvScoresFourthDate),
        itemView.findViewById(R.id.tvScoresFourthScore), itemView.findViewById(R.id.ivScoresFourthStatus),
        itemView.findViewById(R.id.tvScoresFourthWeight), itemView.findViewById(R.id.tvScoresFourthVolume))
    }

    /**
     * The four section-value methods differ only in the view ids they pass to setSectionValues.
     */
    protected fun setFirstSectionValues(exercise: Exercise, type: TestFormat, score: Score?) {
      setSectionValues(exercise, type, score,
        itemView.findViewById(R.id.tvScoresFirstType), itemView.findViewById(R.id.tvScoresFirstDate),
        itemView.findViewById(R.id.tvScoresFirstScore), itemView.findViewById(R.id.ivScoresFirstStatus),
        itemView.findViewById(R.id.tvScoresFirstWeight), itemView.findViewById(R.id.tvScoresFirstVolume))
    }

    protected fun setSecondSectionValues(exercise: Exercise, type: TestFormat, score: Score?) {
      setSectionValues(exercise, type, score,
        itemView.findViewById(R.id.tvScoresSecondType), itemView.findViewById(R.id.tvScoresSecondDate),
        itemView.findViewById(R.id.tvScoresSecondScore), itemView.findViewById(R.id.ivScoresSecondStatus),
        itemView.findViewById(R.id.tvScoresSecondWeight), itemView.findViewById(R.id.tvScoresSecondVolume))
    }

    protected fun setThirdSectionValues(exercise: Exercise, type: TestFormat, score: Score?) {
      setSectionValues(exercise, type, score,
        itemView.findViewById(R.id.tvScoresThirdType), itemView.findViewById(R.id.tvScoresThirdDate),
        itemView.findViewById(R.id.tvScoresThirdScore), itemView.findViewById(R.id.ivScoresThirdStatus),
        itemView.findViewById(R.id.tvScoresThirdWeight), itemView.findViewById(R.id.tvScoresThirdVolume))
    }

    protected fun setFourthSectionValues(exercise: Exercise, type: TestFormat, score: Score?) {
      setSectionValues(exercise, type, score,
        itemView.findViewById(R.id.tvScoresFourthType), itemView.findViewById(R.id.tvScoresFourthDate),
        itemView.findViewById(R.id.tvScoresFourthScore), itemView.findViewById(R.id.ivScoresFourthStatus),
        itemView.findViewById(R.id.tvScoresFourthWeight), itemView.findViewById(R.id.tvScoresFourthVolume))
    }

    /**
     * These three methods act on whole column containers, whatever the per-section visibility.
     */
    protected fun setStatusVisibility(visibility: Int) {
      itemView.findViewById<LinearLayout>(R.id.vScoresStatus).visibility = visibility
    }

    protected fun setVolumeVisibility(visibility: Int) {
      itemView.findViewById<LinearLayout>(R.id.vScoresVolume).visibility = visibility
    }

    protected fun setWeightVisibility(visibility: Int) {
      itemView.findViewById<LinearLayout>(R.id.vScoresWeight).visibility = visibility
    }

    /**
     * Applies one visibility value to each view passed in.
     */
    private fun setViewsVisibility(visibility: Int, vararg views: View) {
      views.forEach {
        it.visibility = visibility
      }
    }

    // A score without a date is shown as dashes with the declined icon
    private fun setSectionValues(exercise: Exercise, type: TestFormat, score: Score?,
      tvType: AppCompatTextView, tvDate: AppCompatTextView, tvScore: AppCompatTextView,
      ivStatus: AppCompatImageView, tvWeight: AppCompatTextView, tvVolume: AppCompatTextView) {
      // The test-format label is set before the null check, so an empty section still names its
      // format.
      tvType.setText(type.titleRes)
      // The safe call sends a null Score down the same dash branch as a Score with a null date.
      // For example, a Score with a value but no date still shows as dashes.
      if (score?.date == null) {
        tvDate.setText(R.string.dash)
        tvScore.setText(R.string.dash)
        tvVolume.setText(R.string.dash)
        tvWeight.setText(R.string.dash)
        ivStatus.setImageResource(R.drawable.ic_declined)
      } else {
        // In this branch score and its date are known to be non-null.
        tvDate.text = score.date.toString(SCORE_DATE_FORMAT)
        // Formatting is handed to the exercise, so each Exercise decides how its raw score reads.
        tvScore.text = exercise.formatScore(score.score)
        // A weight of zero is treated like a missing one. For example, weight 0 shows a dash,
        // while 135 is placed into the scores_weight string.
        if (score.weight != null && score.weight != 0) {
          tvWeight.text = itemView.context.getString(R.string.scores_weight, score.weight)
        } else {
          tvWeight.setText(R.string.dash)
        }
        // Volume follows the same rule as weight: null or zero shows a dash.
        if (score.volume != null && score.volume != 0) {
          tvVolume.text = itemView.context.getString(R.string.scores_volume, score.volume)
        } else {
          tvVolume.setText(R.string.dash)
        }
        // A dated score with no video shows the NONE upload-state icon. Otherwise the video's own
        // state supplies the icon.
        if (score.video == null) {
          ivStatus.setImageResource(VideoUploadState.NONE.iconRes)
        } else {
          ivStatus.setImageResource(score.video!!.iconRes)
        }
      }
    }
  }

  /**
   * The class is open so the mile-run and dash items can subclass it, and the weightlifting rows
   * use it directly.
   */
  private open inner class ExerciseListItem(val exercise: Exercise, val scores: ExerciseScores) : ListItem()

  private inner class MileRunListItem(scores: ExerciseScores)
    : ExerciseListItem(Exercise.MILE_RUN, scores)

  private inner class DashListItem(scores: ExerciseScores)
    : ExerciseListItem(Exercise.FOURTY_YARD_DASH, scores)

  /**
   * The header row carries no data, and its type alone selects HeaderHolder.
   */
  private inner class HeaderListItem : ListItem()

  private abstract inner class ListItem

  /**
   * This order sets the rows: the header at position 0, then four lifts, the mile run and the
   * dash, which is seven items. onBindViewHolder relies on every position except the header
   * holding an ExerciseListItem.
   */
  private val data: List<ListItem> = listOf(
    HeaderListItem(),
    ExerciseListItem(Exercise.BENCH_PRESS, scoreData.benchPress),
    ExerciseListItem(Exercise.DEADLIFT, scoreData.deadlift),
    ExerciseListItem(Exercise.SQUAT, scoreData.squat),
    ExerciseListItem(Exercise.MILITARY_PRESS, scoreData.militaryPress),
    MileRunListItem(scoreData.mileRun),
    DashListItem(scoreData.fortyYardDash))

  override fun getItemCount(): Int {
    return data.size
  }

  override fun getItemViewType(position: Int): Int {
    // Branch order matters. MileRunListItem and DashListItem are both ExerciseListItems, so
    // checking ExerciseListItem first would give them the weightlifting type.
    return when (data[position]) {
      is HeaderListItem -> VIEW_TYPE_HEADER
      is MileRunListItem -> VIEW_TYPE_MILE_RUN
      is DashListItem -> VIEW_TYPE_DASH
      is ExerciseListItem -> VIEW_TYPE_WEIGHTLIFTING
      else -> throw RuntimeException("getItemViewType was not set up correctly")
    }
  }

  /**
   * Each view type gets its own holder class, so a recycled holder is only ever rebound to a row
   * of the same kind.
   */
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return when (viewType) {
      VIEW_TYPE_HEADER -> HeaderHolder(parent)
      VIEW_TYPE_MILE_RUN -> MileRunContentHolder(parent)
      VIEW_TYPE_DASH -> DashContentHolder(parent)
      VIEW_TYPE_WEIGHTLIFTING -> WeightliftingContentHolder(parent)
      else -> throw RuntimeException("onCreateViewHolder was not setup properly")
    }
  }

  /**
   * position indexes data directly. The scores cast must match the holder type, so
   * scoreData.mileRun must be MileRunScores, fortyYardDash must be DashScores and each lift must
   * be WeightliftingScores, or the cast throws ClassCastException.
   */
  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    if (holder is HeaderHolder) {
      holder.bindViewHolder()
    } else if (holder is ContentHolder) {
      val item = data[position] as ExerciseListItem
      val scores = item.scores
      // The subclass checks pick the bind signature. Only the weightlifting holder also needs the
      // item's exercise.
      if (holder is MileRunContentHolder) {
        holder.bindViewHolder(scores as MileRunScores)
      } else if (holder is DashContentHolder) {
        holder.bindViewHolder(scores as DashScores)
      } else if (holder is WeightliftingContentHolder) {
        holder.bindViewHolder(item.exercise, scores as WeightliftingScores)
      }
    }
  }
}
