/*
 * Shows AthleteProfileFragment in flContent. It adds the fragment only on first creation, so a
 * recreated activity keeps the restored fragment.
 */
package com.pi.reperformance.chat

import android.os.Bundle
import com.pi.reperformance.AbstractBaseAppCompatActivity
import com.pi.reperformance.R
import com.pi.reperformance.models.Ranking

/**
 * An athlete's public profile, for the ranking it was opened from ("extra.ranking").
 */
class AthleteProfileActivity : AbstractBaseAppCompatActivity() {
    /**
     * Read from the intent on each access; !! throws when the extra is missing, so the activity
     * has to be started with EXTRA_RANKING.
     */
    val ranking: Ranking
        get() = intent.getParcelableExtra(EXTRA_RANKING)!!

    override fun getScreenNameForAnalytics(): String? = "Athlete Profile"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_athlete_profile)
        if (savedInstanceState == null) {
            showFragmentNoAnimation(AthleteProfileFragment(), R.id.flContent, false)
        }
    }

    companion object {
        const val EXTRA_RANKING = "extra.ranking"
    }
}
