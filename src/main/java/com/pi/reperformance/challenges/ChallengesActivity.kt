package com.pi.reperformance.challenges

import android.os.Bundle

import androidx.appcompat.widget.Toolbar

import com.google.android.material.snackbar.Snackbar
import com.pi.reperformance.AbstractBaseAppCompatActivity
import com.pi.reperformance.R

class ChallengesActivity : AbstractBaseAppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_challenges)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Prevents the list fragment being replaced if the activity is being re-created because e.g.
        // the device has been rotated.
        if (savedInstanceState == null) {
            val fragment = ChallengeListFragment()
            showFragmentNoAnimation(fragment, R.id.flContent, false)
        }
    }

    /**
     * No screen name is supplied for this activity.
     */
    override fun getScreenNameForAnalytics(): String? = null

    /**
     * Shows a snackbar
     * @param message the [String] message to display in the snackbar
     * @param length one of Snackbar.LENGTH_SHORT, Snackbar.LENGTH_LONG or Snackbar.LENGTH_INDEFINITE.
     */
    fun showSnackbar(message: String, length: Int = Snackbar.LENGTH_LONG) {
        // The snackbar is anchored to R.id.coordinator, so that view must exist in
        // activity_challenges.
        Snackbar.make(findViewById(R.id.coordinator), message, length).show()
    }
}
