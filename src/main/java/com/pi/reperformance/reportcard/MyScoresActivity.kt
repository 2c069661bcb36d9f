/*
 * Lists scores in a RecyclerView. On resume, if no adapter exists yet, it fetches either the
 * user's latest scores using the token or the athlete scores for the user id, chosen by
 * EXTRA_LATEST_SCORE, and gives the data to ScoresAdapter. Loaded data is saved in the instance
 * state and restored before onResume, so recreating the activity does not fetch again. A failed
 * fetch shows an error, and dismissing it finishes the activity.
 */
package com.pi.reperformance.reportcard

import android.content.DialogInterface
import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager

import com.pi.general.hide
import com.pi.general.show
import com.pi.reperformance.AbstractBaseAppCompatActivity
import com.pi.reperformance.R
import com.pi.reperformance.managers.UserManager
import com.pi.reperformance.models.scoredata.ScoreData
import com.pi.reperformance.network.NetworkManager
import com.pi.rx.disposeWith

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_my_latest_scores.*

class MyScoresActivity : AbstractBaseAppCompatActivity() {
    private var adapter: ScoresAdapter? = null
    private var scoreData: ScoreData? = null

    override fun getScreenNameForAnalytics(): String? {
        return "My Scores"
    }

    companion object {
        private const val EXTRA_SCORE_DATA = "extra.ScoreData"
        /**
         * A boolean intent extra; when it is absent it reads as false, which selects the athlete
         * scores for UserManager.userId.
         */
        const val EXTRA_LATEST_SCORE = "extra.latestScore"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_latest_scores)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    // This runs before onResume, so restored data creates the adapter and the adapter check there
    // skips the fetch.
    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        savedInstanceState?.let { bundle ->
            if (bundle.containsKey(EXTRA_SCORE_DATA)) {
                scoreData = bundle.getParcelable(EXTRA_SCORE_DATA)
                // Data is saved only after handleLoadedScore has set both fields, so a key that is
                // present holds data that is not null.
                handleLoadedScore(scoreData!!)
            }
        }
        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // The fetch happens only until an adapter exists; later resumes keep the current list.
        if (adapter == null) {
            (if (isLatestScores()) NetworkManager.API.getMyScores(UserManager.token)
            else NetworkManager.API.getAthleteScores(UserManager.userId!!))
                .map { scores -> scores.data }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    pbLoading.show()
                }
                .doFinally {
                    pbLoading.hide()
                }
                .subscribeBy(
                    onError = { throwable ->
                        showError(throwable, DialogInterface.OnClickListener { _, _ -> finish() })
                    },
                    onSuccess = { scoreData ->
                        handleLoadedScore(scoreData)
                    })
                .disposeWith(onStopDisposable)

        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nothing is saved until data has loaded, so an activity recreated early fetches again.
        if (adapter != null) {
            outState.putParcelable(EXTRA_SCORE_DATA, scoreData)
        }
    }

    private fun handleLoadedScore(scoreData: ScoreData) {
        this.scoreData = scoreData
        // A new adapter is built on each load and replaces the one in the list.
        adapter = ScoresAdapter(scoreData, isLatestScores())
        rvMyScores.setHasFixedSize(true)
        rvMyScores.layoutManager = LinearLayoutManager(this)
        rvMyScores.adapter = adapter
    }

    private fun isLatestScores() = intent.getBooleanExtra(EXTRA_LATEST_SCORE, false)
}
