/*
 * Shows the user's achievements in a list and fetches them at most once per activity instance,
 * keeping them across recreation in the saved-instance Bundle. onCreate either restores the saved
 * value or starts a fetch. A successful fetch goes to setupRecycler, which stores the value so
 * that onSaveInstanceState can write it back.
 */
package com.pi.reperformance.profile.achievements

import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pi.reperformance.AbstractBaseAppCompatActivity
import com.pi.reperformance.R
import com.pi.reperformance.models.Achievements
import com.pi.rx.disposeWith

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class AchievementsActivity: AbstractBaseAppCompatActivity() {

    companion object {
        private const val STATE_ACHIEVEMENTS = "STATE_ACHIEVEMENTS"
    }

    /**
     * This stays null until a restore or a successful fetch. If the state is saved earlier, null
     * is saved and the next onCreate fetches again.
     */
    private var achievements: Achievements? = null
    private val onDestroyDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_achievements)

        // On first launch the Bundle is null, so the safe call yields null and the fetch path
        // runs.
        achievements = savedInstanceState?.getParcelable(STATE_ACHIEVEMENTS)

        // apply returns its non-null receiver, so the run block executes only when nothing was
        // restored.
        achievements?.apply { setupRecycler(this) } ?:
        run {

            // Disposed at onDestroy, because only onCreate starts this fetch: a stop leaves it
            // running.
            AchievementManager.getUserAchievements()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy (onError = {
                        showError(it)
                    },
                            onSuccess  = {

                                setupRecycler(it)
                            })
                    .disposeWith(onDestroyDisposable)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing ends a pending fetch, so its success callback cannot build views on a destroyed
        // activity.
        onDestroyDisposable.clear()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The current value is written even when it is null.
        outState.putParcelable(
                STATE_ACHIEVEMENTS,
                achievements
        )
    }

    private fun setupRecycler(achievements: Achievements) {

        // The value is stored before the views are set up, so state saved from now on includes the
        // fetched data.
        this.achievements = achievements

        //Show Accomplishments to the user
        this.findViewById<RecyclerView>(R.id.rvAchievements).layoutManager =
                LinearLayoutManager(
                        this)

        // Each call attaches a new adapter built from the given achievements and replaces any
        // earlier one.
        this.findViewById<RecyclerView>(R.id.rvAchievements).adapter =
                AchievementsRecyclerAdapter(
                        achievements)
    }

    override fun getScreenNameForAnalytics(): String {
        return "Achievements"
    }

}
