package com.pi.reperformance.home

import android.os.Bundle
import com.pi.reperformance.AbstractBaseAppCompatActivity
import com.pi.reperformance.R

/**
 * The signed-in user's main screen.
 */
class HomeActivity : AbstractBaseAppCompatActivity() {
    override fun getScreenNameForAnalytics(): String? = "Home"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
    }
}
