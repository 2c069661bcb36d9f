/*
 * Shows a report card, with subclasses supplying the profile fields, the banner and the Single
 * that fetches the card. onResume fetches the card once, or reuses the one held in memory or
 * restored from the bundle. setupGrades then fills in the texts and enables or disables each
 * exercise's views. When the texture surface is ready, it draws one colored line per graded
 * exercise, from the score point across to a bend and then through marker points on the body
 * figure. For the user's own card, it later captures a shareable bitmap. Subscriptions are tied to
 * onStopDisposable, and the card is saved to the instance state so it is not fetched again.
 */
package com.pi.reperformance.reportcard

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade
import com.pi.general.animation.AnimateViewVisibility
import com.pi.general.images.ImageUtils
import com.pi.general.getBitmapFromView
import com.pi.general.hide
import com.pi.general.show
import com.pi.reperformance.AbstractBaseAppCompatActivity
import com.pi.reperformance.AbstractBaseFragment
import com.pi.reperformance.GlideApp
import com.pi.reperformance.R
import com.pi.reperformance.managers.UserManager
import com.pi.reperformance.models.DrawablePoint
import com.pi.reperformance.models.Exercise
import com.pi.reperformance.models.Gender
import com.pi.reperformance.models.Lifestyle
import com.pi.reperformance.models.NormalizedPoint
import com.pi.reperformance.models.ReportCard
import com.pi.reperformance.network.models.responses.GetReportCardResponse
import com.pi.rx.disposeWith

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fragment_report_card.*

import timber.log.Timber

/**
 * Fade-in duration in milliseconds, shared by the header texts, the grade labels and the line
 * texture.
 */
const val ANIMATION_DURATION_MSEC = 200

abstract class AbstractReportCardFragment<A : AbstractBaseAppCompatActivity> : AbstractBaseFragment<A>() {

    companion object {
        /**
         * Fraction of vReportCard's width at which each line turns toward the figure; a card 800
         * px wide puts the bend at x = 800 * 0.625 = 500.
         */
        private const val RIGHT_BEND_X_PERCENTAGE = 0.625f
        /**
         * Bundle key under which the loaded ReportCard is saved and restored.
         */
        private const val EXTRA_REPORT_CARD = "extra.ReportCard"
    }

    /**
     * Called from every onStart, right after the grade labels are made invisible.
     */
    abstract fun setupBanner()
    /**
     * Set only for UserReportCardFragment, one second after the lines are drawn; it stays null
     * until then.
     */
    internal var appBarBitmap: Bitmap? = null

    /**
     * The app bar image stacked above the card and texture image; the share button is made visible
     * only after this is assigned.
     */
    protected var reportCardBitmap: Bitmap? = null
    /**
     * The name is shown only when this returns a non-null, non-empty string; otherwise
     * tvReportName keeps its current text.
     */
    abstract fun getDisplayName(): String?
    abstract fun getLifestyle(): Lifestyle?
    abstract fun getGender(): Gender?
    abstract fun getAge(): Int?
    abstract fun getWeight(): Int?

    private var reportCard: ReportCard? = null

    /**
     * Subscribed on the io scheduler only while no card is held; the response's data becomes the
     * ReportCard.
     */
    abstract fun getReportCardSingle(): Single<GetReportCardResponse>

    override fun getFragmentTitle(c: Context) = ""

    override fun getScreenNameForAnalytics()
            = "Home Page - Report Card"

    /**
     * The point, title and grade views of one exercise, which setExerciseState enables or disables
     * together.
     */
    private fun getMileRunViewList() = listOf<View>(
        ivReportMileRunPoint,
        tvReportMileRunTitle,
        tvReportMileRunGrade
    )

    private fun getFourtyYardDashViewList() = listOf<View>(
        ivReportDashPoint,
        tvReportDashTitle,
        tvReportDashGrade
    )

    private fun getBenchPressViewList() = listOf<View>(
        ivReportBenchPoint,
        tvReportBenchTitle,
        tvReportBenchGrade
    )

    private fun getMilitaryPressViewList() = listOf<View>(
        ivReportPressPoint,
        tvReportPressTitle,
        tvReportPressGrade
    )

    private fun getDeadliftViewList() = listOf<View>(
        ivReportDeadliftPoint,
        tvReportDeadliftTitle,
        tvReportDeadliftGrade
    )

    private fun getSquatViewList() = listOf<View>(
        tvReportSquatTitle,
        tvReportSquatGrade,
        ivReportSquatPoint
    )

    /**
     * The six grade labels, hidden in onStart and faded back in after the lines are drawn.
     */
    internal fun getGradeViewsList(): List<View> =
        listOf(
            tvReportMileRunGrade,
            tvReportDashGrade,
            tvReportBenchGrade,
            tvReportPressGrade,
            tvReportDeadliftGrade,
            tvReportSquatGrade
        )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setNotificationBarColor(
            vReportStatusBar,
            vReportStatusBar.layoutParams as ConstraintLayout.LayoutParams,
            R.color.transparent
        )


        // Restoring the card here makes onResume redraw from it instead of fetching again.
        savedInstanceState?.let {
            if (it.containsKey(EXTRA_REPORT_CARD)) {
                reportCard = it.getParcelable(EXTRA_REPORT_CARD)
            }
        }

        // A null age sets the text to null, so the field shows empty.
        tvReportAge.text = getAge()?.toString()
        tvReportWeight.text = getString(R.string.report_weight, getWeight())
    }

    /**
     * The grades are hidden on every start, so each return to the screen fades them in again once
     * setupGrades redraws.
     */
    override fun onStart() {
        super.onStart()
        for (grade in getGradeViewsList()) {
            grade.alpha = 0f
        }

        setupBanner()
    }

    override fun onResume() {
        super.onResume()

        // A null gender shows the male figure; getMarkerPoints applies the same rule, so the lines
        // land on the figure that is displayed.
        ivReportFigure.setImageResource(
            if (getGender() == null || getGender() == Gender.MALE)
                R.drawable.report_man
            else
                R.drawable.report_woman
        )

        // if we already have a report card, we never want to refetch.
        if (reportCard == null) {
            // The loading indicator is hidden in doFinally, which runs after success, after error,
            // or on disposal in onStop.
            pbLoading.show()
            // The work runs on io and the result is handled on the main thread; errors go to the
            // parent activity's showError and the unwrapped data goes to setupGrades.
            getReportCardSingle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map { it.data }
                .doFinally { pbLoading.hide() }
                .subscribeBy(
                    onError = parentActivity::showError,
                    onSuccess = ::setupGrades
                )
                .disposeWith(onStopDisposable)
        } else {
            // reportCard was checked just above on the main thread, so the cached card is redrawn
            // without a network call.
            setupGrades(reportCard!!)
        }
    }

    /**
     * Before any load finishes, this stores null under the key; containsKey is then true,
     * getParcelable gives null, and onResume fetches again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(
            EXTRA_REPORT_CARD,
            reportCard
        )

        super.onSaveInstanceState(outState)
    }

    /**
     * post queues the Glide load on the banner's message queue, so it runs on the main thread
     * after the view's pending work.
     */
    protected fun loadProfilePicture(url: String) {
        ivReportBanner.post {
            GlideApp.with(ivReportBanner)
                .load(url)
                .centerInside()
                .transition(withCrossFade())
                .into(ivReportBanner)
        }
    }

    /**
     * Stores the card for reuse, fills the header texts with fades, and sets each exercise's
     * enabled state and grade. Every time the texture reports true, it clears the canvas and
     * redraws all six lines, then fades in the texture and the grades.
     */
    private fun setupGrades(reportCard: ReportCard) {
        this.reportCard = reportCard

        tvReportRank.showTextView(reportCard.rank.toString())

        tvReportTotalRankUsers.showTextView(
            getString(
                R.string.rank_out_of,
                reportCard.rankOutOf
            )
        )

        // Uses the lifestyle's title string resource, or the not-applicable string when there is
        // no lifestyle.
        tvReportCategory.showTextView(
            getString(
                getLifestyle()?.title ?: R.string.not_applicable
            )
        )

        tvReportTotalReps.text =
            getString(R.string.report_total_reps, reportCard.totalReps)

        tvReportTotalVolume.text =
            getString(R.string.report_total_volume, reportCard.totalVolume)

        if (!TextUtils.isEmpty(getDisplayName())) {
            tvReportName.showTextView(getDisplayName())
        }

        // These six calls cover every exercise the card has; each one only enables views and sets
        // text, so their order does not matter.
        setExerciseState(
            reportCard.mileRun,
            getMileRunViewList(),
            tvReportMileRunGrade
        )

        setExerciseState(
            reportCard.fourtyYardDash,
            getFourtyYardDashViewList(),
            tvReportDashGrade
        )

        setExerciseState(
            reportCard.benchPress,
            getBenchPressViewList(),
            tvReportBenchGrade
        )

        setExerciseState(
            reportCard.deadlift,
            getDeadliftViewList(),
            tvReportDeadliftGrade
        )

        setExerciseState(
            reportCard.squat,
            getSquatViewList(),
            tvReportSquatGrade
        )

        setExerciseState(
            reportCard.militaryPress,
            getMilitaryPressViewList(),
            tvReportPressGrade
        )

        // only draw when the surface texture is ready
        vReportTexture.isSurfaceTextureAvailable
            .filter { ready -> ready}
            .subscribeBy(
                onError = {Timber.e(it)},
                onNext = {
                    val canvas = vReportTexture.initCanvas()
                    vReportTexture.clearCanvas(canvas)

                    drawExerciseLine(
                        canvas,
                        ivReportMileRunPoint,
                        Exercise.MILE_RUN,
                        reportCard.mileRun
                    )

                    drawExerciseLine(
                        canvas,
                        ivReportDashPoint,
                        Exercise.FOURTY_YARD_DASH,
                        reportCard.fourtyYardDash
                    )

                    drawExerciseLine(
                        canvas,
                        ivReportBenchPoint,
                        Exercise.BENCH_PRESS,
                        reportCard.benchPress
                    )

                    drawExerciseLine(
                        canvas,
                        ivReportDeadliftPoint,
                        Exercise.DEADLIFT,
                        reportCard.deadlift
                    )

                    drawExerciseLine(
                        canvas,
                        ivReportSquatPoint,
                        Exercise.SQUAT,
                        reportCard.squat
                    )

                    drawExerciseLine(
                        canvas,
                        ivReportPressPoint,
                        Exercise.MILITARY_PRESS,
                        reportCard.militaryPress
                    )

                    vReportTexture.drawCanvas(canvas)

                    vReportTexture.alpha = 0f
                    AnimateViewVisibility.animateViewVisible(vReportTexture, ANIMATION_DURATION_MSEC)

                    for (grade in getGradeViewsList()) {
                        // The alpha is reset to 0 before fading, so each redraw animates from
                        // invisible even if an earlier draw left the label visible.
                        grade.alpha = 0f
                        AnimateViewVisibility.animateViewVisible(grade, ANIMATION_DURATION_MSEC)
                    }

                    // the user's own report card gets a shareable bitmap
                    if (this is UserReportCardFragment) {
                       // Waits 1000 ms, which is longer than the 200 ms fades, and then on the
                       // main thread captures the app bar. It also merges the card view with the
                       // texture bitmap, stacks both images with combineBitmaps and shows the
                       // share button.
                       Observable.timer(1000, TimeUnit.MILLISECONDS)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeBy(
                                onError = { Timber.e(it) },
                                onNext = {
                                    appBarBitmap = appBarReportCard.getBitmapFromView()

                                    reportCardBitmap = combineBitmaps(
                                        appBarBitmap!!,
                                        ImageUtils.combineBitmaps(
                                            vReportCard.getBitmapFromView(),
                                            vReportTexture.bitmap
                                        )
                                    )

                                    ivReportShare.visibility = View.VISIBLE
                                }
                            )
                    }
                }
            )
            .disposeWith(onStopDisposable)
    }

    /**
     * The result is as wide as the wider input and as tall as both heights added together, with
     * bitmap2 drawn directly under bitmap1. For example, 720x200 and 600x1000 give 720x1200, with
     * the second image drawn at y = 200.
     */
    internal fun combineBitmaps(bitmap1: Bitmap, bitmap2: Bitmap): Bitmap {
        val widths = listOf(bitmap1, bitmap2).map { it.width }
        val result = Bitmap.createBitmap(
            widths.max(),
            bitmap1.height + bitmap2.height,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(result)
        // Fills the canvas with colorPrimary, so the strip beside the narrower bitmap is not
        // transparent; requireContext throws if the fragment is detached.
        canvas.drawColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
        canvas.drawBitmap(bitmap1, 0f, 0f, null)
        canvas.drawBitmap(bitmap2, 0f, bitmap1.height.toFloat(), null)
        return result
    }

    /**
     * The views are enabled only for a real score. A null score shows the not-applicable string
     * resource, while a score of "N/A" is shown as it is, with the views disabled.
     */
    private fun setExerciseState(
        exerciseScore: String?,
        viewGroup: List<View>,
        gradeTextView: TextView
    ) {
        for (view in viewGroup) {
            view.isEnabled = (exerciseScore != null && exerciseScore != "N/A")
        }

        if (exerciseScore != null) {
            gradeTextView.text = exerciseScore
        } else {
            gradeTextView.setText(R.string.not_applicable)
        }
    }

    /**
     * Skips exercises with no grade, using the same null or "N/A" test as setExerciseState, so
     * lines appear only for enabled exercises.
     */
    internal fun drawExerciseLine(
        canvas: Canvas,
        scorePoint: View,
        exercise: Exercise,
        exerciseGrade: String?
    ) {
        if (exerciseGrade == null || exerciseGrade == "N/A") {
           return
        }

        // The bend x is integer-truncated; a card 1079 px wide gives (1079 * 0.625).toInt() = 674.
        val rightBend =
            (vReportCard.width * RIGHT_BEND_X_PERCENTAGE).toInt()
        val scorePointCenter = getViewCenter(scorePoint)

        vReportTexture.drawLines(
            canvas,
            getLinePoints(
                exercise,
                rightBend,
                scorePointCenter
            ),
            exercise.color
        )
    }

    /**
     * The line starts at the score point's center and runs horizontally to the bend at the same y.
     * It then continues through the figure markers. Only the marker points can have
     * shouldDrawMarker set, because the first two are false.
     */
    private fun getLinePoints(
        exercise: Exercise,
        rightBend: Int,
        scorePointCenter: DrawablePoint
    ) =
        listOf(
            scorePointCenter,
            DrawablePoint(rightBend, scorePointCenter.y, false)
        ) + getMarkerPoints(exercise).map { point -> getPointFromNormalizedCoordinate(point) }

    private fun getMarkerPoints(exercise: Exercise): List<NormalizedPoint> {
        // The marker set follows the card's gender, as the figure does. Null is treated as male,
        // as for the figure image.
        return if (getGender() == null || getGender() == Gender.MALE) {
            exercise.markerPointMale
        } else {
            exercise.markerPointFemale
        }
    }

    /**
     * Maps normalized marker coordinates onto the figure: x scales from 0 to the figure's right
     * edge, and y is offset from its top by a fraction of its height. With right = 600, top = 100,
     * height = 1000 and the point (0.5, 0.3), the result is (300, 400).
     */
    private fun getPointFromNormalizedCoordinate(point: NormalizedPoint): DrawablePoint {
        return DrawablePoint(
            (ivReportFigure.right.toFloat() * point.x).toInt(),
            (ivReportFigure.top.toFloat() + point.y * ivReportFigure.height.toFloat()).toInt(),
            point.shouldDrawMarker
        )
    }

    /**
     * Integer division truncates: left = 10 and width = 41 give a center x of 10 + 20 = 30.
     */
    private fun getViewCenter(view: View): DrawablePoint {
        return DrawablePoint(
            view.left + view.width / 2,
            view.top + view.height / 2,
            false
        )
    }

    /**
     * Makes the view invisible, sets the text, then animates the alpha to 1 over
     * ANIMATION_DURATION_MSEC.
     */
    private fun TextView.showTextView(text: String?) {
        alpha = 0f
        this.text = text
        ViewCompat.animate(this).alpha(1f).setDuration(ANIMATION_DURATION_MSEC.toLong())
    }
}
