/*
 * Shows one page of leaderboard rankings in a list, loaded for a leaderboard type, an age filter
 * and optional exercise and format filters. Filters come from the saved state, or from the
 * creation arguments when there is none, and are saved again on recreation. Filter changes go up
 * to the parent LeaderboardScreenFragment, and reloading happens when updateFilters is called
 * here. At start, non-FRIENDS pages submit the user profile if needed, then fetch rankings,
 * holding the subscription in a container recreated each start. Success fills the adapter and
 * toolbar title. Failure empties the list and then shows an inline error, hands the error to the
 * activity, or drops the exercise filters after a 404.
 */
package com.pi.reperformance.leaderboard

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import com.pi.general.hide
import com.pi.general.show
import com.pi.reperformance.AbstractBaseFragment
import com.pi.reperformance.R
import com.pi.reperformance.home.HomeActivity
import com.pi.reperformance.leaderboard.tests.LeaderboardExerciseFiltersActivity
import com.pi.reperformance.managers.LeaderboardManager
import com.pi.reperformance.managers.UserManager
import com.pi.reperformance.models.Exercise
import com.pi.reperformance.models.LeaderboardType
import com.pi.reperformance.models.TestFormat
import com.pi.reperformance.network.NetworkManager
import com.pi.reperformance.network.models.responses.GetLeaderboardResponse
import com.pi.reperformance.utils.HtmlUtils
import com.pi.rx.disposeWith
import com.pi.views.recyclerview.DividerItemDecoration
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.fragment_leaderboard.*
import timber.log.Timber

open class LeaderboardPageFragment : AbstractBaseFragment<HomeActivity>(),
        RankingsAdapter.IRankingFilter {
	companion object {
		/**
		 * Ties the filter screen launched in openExerciseFilters to its result in
		 * onActivityResult.
		 */
		private const val REQUEST_CODE_EXERCISE_FILTER = 1

		const val EXTRA_IS_FIRST_LOAD = "extra.IsFirstLoad"
		const val EXTRA_LEADERBOARD_TYPE = "extra.LeaderboardType"
		const val EXTRA_FILTER_AGE = "extra.FilterAge"
		const val EXTRA_FILTER_EXERCISE = "extra.FilterExercise"
		const val EXTRA_FILTER_EXERCISE_FORMAT = "extra.FilterExerciseFormat"

		/**
		 * The leaderboard type is read only from these arguments, never from saved state, so pages
		 * must be created with arguments present.
		 */
		fun newInstance(leaderboardType: LeaderboardType,
		                isAgeFiltered: Boolean,
		                exerciseFilter: Exercise?,
		                exerciseFormatFilter: TestFormat?): LeaderboardPageFragment {
			val bundle = Bundle()
			bundle.putBoolean(EXTRA_FILTER_AGE, isAgeFiltered)
			bundle.putSerializable(EXTRA_FILTER_EXERCISE, exerciseFilter)
			bundle.putSerializable(EXTRA_FILTER_EXERCISE_FORMAT, exerciseFormatFilter)
			bundle.putSerializable(EXTRA_LEADERBOARD_TYPE, leaderboardType)

			val fragment = LeaderboardPageFragment()
			fragment.arguments = bundle
			return fragment
		}
	}

	/**
	 * Chooses, in handleLoadRankingsFail, between the inline error views and the activity-level
	 * error; cleared after any load result.
	 */
	private var isFirstLoad: Boolean = false
	private lateinit var leaderboardType: LeaderboardType

	protected lateinit var adapter: RankingsAdapter

	var exerciseFilter: Exercise? = null
	var exerciseFormatFilter: TestFormat? = null

	private var isAgeFiltered = false
	override fun isAgeFiltered() = isAgeFiltered
	open fun setAgeFiltered(isAgeFiltered: Boolean) {
		this.isAgeFiltered = isAgeFiltered
	}

	/**
	 * Null when there is no parent fragment; a parent of another type makes the cast throw.
	 */
	private val leaderboardParentFragment: LeaderboardScreenFragment?
		get() {
			return parentFragment as LeaderboardScreenFragment?
		}


	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Starts hidden; a non-first-load error reaches the activity only while this hint is true.
		userVisibleHint = false
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_leaderboard, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Saved state wins over arguments so filters changed after creation survive recreation;
		// arguments!! throws if the fragment has none.
		restoreState(savedInstanceState ?: arguments!!)
		leaderboardType = arguments!!.getSerializable(EXTRA_LEADERBOARD_TYPE) as LeaderboardType
		setupRecycler()
	}

	/**
	 * Keeps the current age filter and passes the picked exercise and format to the parent; this
	 * page reloads only when updateFilters is called on it.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		when (requestCode) {
			REQUEST_CODE_EXERCISE_FILTER -> if (resultCode == Activity.RESULT_OK && data != null) {
				leaderboardParentFragment?.updateFilters(
						isAgeFiltered(),
						data.getSerializableExtra(EXTRA_FILTER_EXERCISE) as Exercise?,
						data.getSerializableExtra(EXTRA_FILTER_EXERCISE_FORMAT) as TestFormat?
				)
			}
			else -> super.onActivityResult(requestCode, resultCode, data)
		}
	}

	override fun onStart() {
		super.onStart()
		// A new container each start; every load subscription, including reload and filter
		// updates, is added to it.
		onStopDisposable = CompositeDisposable()

		// FRIENDS pages do not fetch rankings when started.
		if (leaderboardType != LeaderboardType.FRIENDS) {
			submitProfileAndLoadRanking()
					.disposeWith(onStopDisposable)
		}
	}

	/**
	 * Only filters are saved; the leaderboard type is read from arguments again.
	 */
	override fun onSaveInstanceState(outState: Bundle) {
		outState.putBoolean(EXTRA_FILTER_AGE, isAgeFiltered())
		outState.putSerializable(EXTRA_FILTER_EXERCISE, exerciseFilter)
		outState.putSerializable(EXTRA_FILTER_EXERCISE_FORMAT, exerciseFormatFilter)

		super.onSaveInstanceState(outState)
	}

	private fun setupRecycler() {
		rvLeaderboardRankings.layoutManager = LinearLayoutManager(context)
		rvLeaderboardRankings.addItemDecoration(
				DividerItemDecoration(context, R.drawable.decoration_white_divider))

		adapter = RankingsAdapter(requireContext(), exerciseFilter)
		rvLeaderboardRankings.adapter = adapter
	}

	/**
	 * EXTRA_IS_FIRST_LOAD is not put by newInstance or onSaveInstanceState, so the default makes
	 * isFirstLoad true after every restore.
	 */
	private fun restoreState(savedInstanceState: Bundle) {
		setAgeFiltered(savedInstanceState.getBoolean(EXTRA_FILTER_AGE, false))
		exerciseFilter = savedInstanceState.getSerializable(EXTRA_FILTER_EXERCISE) as Exercise?
		exerciseFormatFilter = savedInstanceState.getSerializable(EXTRA_FILTER_EXERCISE_FORMAT) as TestFormat?
		isFirstLoad = savedInstanceState.getBoolean(EXTRA_IS_FIRST_LOAD, true)
	}

	/**
	 * loadRankings already moves results to the main thread, so both handlers touch views safely.
	 */
	protected fun submitProfileAndLoadRanking(): Disposable =
			submitProfileAndLoadRankings()
					.subscribeBy(
			                 onError = ::handleLoadRankingsFail,
	                         onSuccess = ::handleLoadedRankings)


	private fun handleLoadedRankings(data: GetLeaderboardResponse.LeaderboardData) {
		// Clears error views left by an earlier failure.
		setErrorVisibility(View.GONE)
		// Passes this fragment as the adapter's IRankingFilter, along with the current exercise
		// filter.
		adapter.updateData(
				data.topRanking, data.localRanking, data.total, this, exerciseFilter, false)
		setupActionBar()
		isFirstLoad = false
	}

	private fun handleLoadRankingsFail(error: Throwable) {
		pbLoading.hide()

		// Setup error views to handle either the first load error (may have no other data to show)
		// or a non initial load error
		val errorMessage = NetworkManager.getErrorMessage(
				parentActivity,
				error,
				getString(R.string.error_leaderboard))
		tvLeaderboardError.text = errorMessage
		bLeaderboardReload.setText(R.string.reload)
		// Retries the whole submit-then-load chain, tracked like the start-time load.
		bLeaderboardReload.setOnClickListener { submitProfileAndLoadRanking().disposeWith(onStopDisposable) }

		when {
			// The leaderboard may not load for the exercise filters selected, so we want to clear the
			// exercise filters in this scenario
			isFailureDueToExerciseFilters(error) -> {
				Timber.e(error)
				// Keeps the age filter but hands the parent null exercise and format filters.
				leaderboardParentFragment?.updateFilters(isAgeFiltered(), null, null)
			}
			isFirstLoad -> {
				Timber.e(error)
				// Inline error only on a first load, when there may be nothing else on screen.
				if (parentActivity != null) setErrorVisibility(View.VISIBLE)
			}
			else -> if (this.userVisibleHint) parentActivity.showError(error)
		}

		// Runs after every error branch, so no stale rankings stay under an error.
		adapter.updateData(emptyList(), emptyList(), 0, this, null, true)
		isFirstLoad = false
	}

	private fun submitProfileAndLoadRankings(): Single<GetLeaderboardResponse.LeaderboardData> {
		// The profile is submitted at most once; otherwise the rankings request is chained after
		// submission.
		return if (UserManager.hasProfileHasBeenSubmitted()) {
			loadRankings()
		} else {
			pbLoading.show()

			// observeOn main before flatMap because loadRankings shows the progress view as soon
			// as it is called.
			UserManager.submitProfile()
					.observeOn(AndroidSchedulers.mainThread())
					.flatMap { loadRankings() }
		}
	}

	private fun loadRankings(): Single<GetLeaderboardResponse.LeaderboardData> {
		// Shown when the Single is built, not when subscribed; doOnEvent hides it on success and
		// error alike.
		pbLoading.show()

		return LeaderboardManager
				.getLeaderboard(leaderboardType, isAgeFiltered(), exerciseFilter, exerciseFormatFilter)
				.observeOn(AndroidSchedulers.mainThread())
				.doOnEvent { _, _ -> pbLoading.hide() }
	}

	protected fun setErrorVisibility(visibility: Int) {
		tvLeaderboardError.visibility = visibility
		bLeaderboardReload.visibility = visibility
	}

	private fun setupActionBar() {
		leaderboardParentFragment?.apply {
			getToolbar().apply {
				val exercise = this@LeaderboardPageFragment.exerciseFilter
				val exerciseFormat = this@LeaderboardPageFragment.exerciseFormatFilter
				// With an exercise filter the format must be non-null or the !! throws; with none
				// the title is cleared to empty.
				title = if (exercise != null) {
					getString(R.string.leaderboard_exercise_subtitle,
							getString(exercise.titleRes),
							HtmlUtils.fromHtml(getString(exerciseFormat!!.titleRes)))
				} else ""
			}
		}
	}

	/**
	 * A 404 with exerciseFilter set gives true; a 404 with both filters null gives false and falls
	 * to the first-load or later-error branch.
	 */
	private fun isFailureDueToExerciseFilters(error: Throwable): Boolean {
		return error is HttpException
				&& error.response().code() == 404
				&& (exerciseFilter != null || exerciseFormatFilter != null)
	}

	/**
	 * The chosen filters come back through onActivityResult under REQUEST_CODE_EXERCISE_FILTER.
	 */
	override fun openExerciseFilters() {
		startActivityForResult(
				Intent(activity, LeaderboardExerciseFiltersActivity::class.java),
				REQUEST_CODE_EXERCISE_FILTER)
		parentActivity.overridePendingTransition(R.anim.enter_from_bottom, R.anim.fade_out)
	}

	override fun setAgeFilter(isAgeFiltered: Boolean) {
		// Hand the new age filter to the parent fragment along with the current exercise filters
		leaderboardParentFragment?.updateFilters(
				isAgeFiltered, exerciseFilter, exerciseFormatFilter)
	}

	/**
	 * Stores all three filters before loading, since loadRankings reads them, then reloads at once
	 * into onStopDisposable.
	 */
	open fun updateFilters(
			isAgeFiltered: Boolean,
			exerciseFilter: Exercise?,
			exerciseFormatFilter: TestFormat?) {
		setAgeFiltered(isAgeFiltered)
		this.exerciseFilter = exerciseFilter
		this.exerciseFormatFilter = exerciseFormatFilter

		submitProfileAndLoadRanking().disposeWith(onStopDisposable)
	}
}
