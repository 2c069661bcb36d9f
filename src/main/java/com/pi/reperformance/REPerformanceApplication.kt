package com.pi.reperformance

import android.app.Application
import com.facebook.FacebookSdk
import com.pi.reperformance.analytics.REPerformanceAnalyticsManager
import com.pi.reperformance.managers.PreferencesManager
import com.pi.reperformance.network.NetworkManager

/**
 * The process-wide set-up that every screen relies on.
 */
class REPerformanceApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        PreferencesManager.init(this)
        REPerformanceAnalyticsManager.init(this)
        NetworkManager.init(this)
        @Suppress("DEPRECATION")
        FacebookSdk.sdkInitialize(this)
    }
}
