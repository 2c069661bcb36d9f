/*
 * Shows the gym leaderboard rankings for one optional exercise and one optional test format. The
 * two filters arrive as serializable arguments from newInstance, are restored in onViewCreated
 * from saved state or from those arguments, and are written back in onSaveInstanceState. Each
 * onStart builds a Single that first submits the user's profile if it has not been submitted, then
 * fetches the GYM leaderboard. A success updates the rankings adapter, the host's toolbar and its
 * gym header. A failure shows an error and, for filter-caused failures, an inline message.
 */
package com.pi.reperformance.leaderboard.gym

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import com.pi.general.hide
import com.pi.general.show
import com.pi.reperformance.AbstractBaseFragment
import com.pi.reperformance.R
import com.pi.reperformance.leaderboard.RankingsAdapter
import com.pi.reperformance.managers.GymManager
import com.pi.reperformance.managers.LeaderboardManager
import com.pi.reperformance.managers.UserManager
import com.pi.reperformance.models.Exercise
import com.pi.reperformance.models.LeaderboardType
import com.pi.reperformance.models.TestFormat
import com.pi.reperformance.network.models.responses.GetLeaderboardResponse
import com.pi.rx.disposeWith
import com.pi.views.recyclerview.DividerItemDecoration
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class GymLeaderboardFragment : AbstractBaseFragment<GymLeaderboardActivity>(){

	companion object {
		/**
		 * The same keys are used for the arguments and the saved state, so restoreState reads
		 * either bundle the same way.
		 */
		private const val EXTRA_FILTER_EXERCISE = "extra.FilterExercise"
		private const val EXTRA_FILTER_EXERCISE_FORMAT = "extra.FilterExerciseFormat"

		/**
		 * Null filters are stored as null entries and read back as null, which means the
		 * leaderboard is unfiltered.
		 */
		fun newInstance(exerciseFilter: Exercise?, exerciseFormatFilter: TestFormat?): GymLeaderboardFragment{
			val bundle = Bundle().also {
				it.putSerializable(EXTRA_FILTER_EXERCISE, exerciseFilter)
				it.putSerializable(EXTRA_FILTER_EXERCISE_FORMAT, exerciseFormatFilter)
			}
			return GymLeaderboardFragment().also { it.arguments = bundle }
		}
	}

    private var exerciseFilter: Exercise? = null
    private var exerciseFormatFilter: TestFormat? = null

    private lateinit var adapter: RankingsAdapter

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// Inflate the layout for this container_fragment
		return inflater.inflate(R.layout.fragment_leaderboard, container, false)
	}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Saved state takes priority over arguments because it holds the same keys. arguments!!
        // throws if there is no saved state and the fragment was not built by newInstance. This
        // must run before setupRecycler, which passes exerciseFilter to the adapter.
        restoreState(savedInstanceState ?: arguments!!)
        setupRecycler()

        // The error text and reload button stay hidden until a load fails.
        requireView().findViewById<AppCompatTextView>(R.id.tvLeaderboardError).isGone = true
        requireView().findViewById<AppCompatButton>(R.id.bLeaderboardReload).isGone = true

	    parentActivity.updateActionBar(exerciseFilter, exerciseFormatFilter)
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, so coming back to this fragment loads the rankings again. The
        // subscription's lifetime follows onStopDisposable.
        submitProfileAndLoadRanking()
                .disposeWith(onStopDisposable)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putSerializable(EXTRA_FILTER_EXERCISE, exerciseFilter)
        outState.putSerializable(EXTRA_FILTER_EXERCISE_FORMAT, exerciseFormatFilter)
        super.onSaveInstanceState(outState)
    }

    private fun setupRecycler(){
        requireView().findViewById<RecyclerView>(R.id.rvLeaderboardRankings).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rvLeaderboardRankings).addItemDecoration(DividerItemDecoration(context, R.drawable.decoration_white_divider))

        adapter = RankingsAdapter(requireContext(), exerciseFilter)
        requireView().findViewById<RecyclerView>(R.id.rvLeaderboardRankings).adapter = adapter
    }

    private fun restoreState(savedInstanceState: Bundle){
        savedInstanceState.apply{
            exerciseFilter = getSerializable(EXTRA_FILTER_EXERCISE) as Exercise?
            exerciseFormatFilter = getSerializable(EXTRA_FILTER_EXERCISE_FORMAT) as TestFormat?
        }
    }

    private fun submitProfileAndLoadRanking(): Disposable {
        // Errors from either the profile submission or the leaderboard request end up in
        // handleLoadRankingsFail.
        return submitProfileAndLoadRankings().subscribeBy(
                onError = ::handleLoadRankingsFail,
                onSuccess = ::handleLoadedRankings
        )
    }

    private fun submitProfileAndLoadRankings(): Single<GetLeaderboardResponse.LeaderboardData> {
        return if(UserManager.hasProfileHasBeenSubmitted()){
            loadRankings()
        }else{
            // The switch to the main thread comes before flatMap because loadRankings touches the
            // progress bar as soon as it is called.
            UserManager.submitProfile()
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap { loadRankings() }
        }
    }

    private fun loadRankings(): Single<GetLeaderboardResponse.LeaderboardData> {
        // The spinner is shown when the Single is built, not when it is subscribed. On the profile
        // path that happens only once the submission succeeds.
        requireView().findViewById<ProgressBar>(R.id.pbLoading).show()
        return LeaderboardManager.getLeaderboard(LeaderboardType.GYM, false, exerciseFilter, exerciseFormatFilter)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnEvent { _, _ ->
                    requireView().findViewById<ProgressBar>(R.id.pbLoading).hide()
                }
    }

    private fun handleLoadedRankings(response: GetLeaderboardResponse.LeaderboardData){
	    // The response's gym feeds both this save and updateGymBar below, so the header follows
	    // the server's gym rather than the one read when the activity was constructed.
	    GymManager.saveGymPreferences(response.gym)

        requireView().findViewById<AppCompatTextView>(R.id.tvLeaderboardError).isGone = true
        requireView().findViewById<AppCompatButton>(R.id.bLeaderboardReload).isGone = true

        // The adapter gets the top ranking, the user's local ranking and the total, along with the
        // current exercise filter.
        adapter.updateData(response.topRanking, response.localRanking, response.total, null, exerciseFilter, false)
        requireView().findViewById<RecyclerView>(R.id.rvLeaderboardRankings).adapter = adapter

	    parentActivity.updateActionBar(exerciseFilter, exerciseFormatFilter)
	    parentActivity.updateGymBar(response.gym)
    }

    private fun handleLoadRankingsFail(error: Throwable){
        parentActivity.showError(error)

        // The general error is always shown. The inline text is added only when the failure is
        // blamed on the filters.
        if(isFailureDueToExerciseFilters(error)){
            requireView().findViewById<AppCompatTextView>(R.id.tvLeaderboardError).setText(R.string.error_user_not_exist)
            requireView().findViewById<AppCompatTextView>(R.id.tvLeaderboardError).isVisible = true
        }
    }

    private fun isFailureDueToExerciseFilters(error: Throwable): Boolean{
        // A filter-caused failure needs all three conditions. Example: HTTP 404 with an exercise
        // filter set gives true. A 404 with no filters, or a 500 with a filter, gives false.
        return (error is HttpException) &&
                (error.response().code() == 404) &&
                (exerciseFilter != null || exerciseFormatFilter != null)
    }
}
