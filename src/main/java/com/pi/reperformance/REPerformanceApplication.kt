/*
 * Sets up, once per process before any screen, Firebase, the preference, analytics and network
 * singletons, the profile-update job and the Facebook SDK, and registers the chat repository.
 */
package com.pi.reperformance

import android.app.Application
import com.facebook.FacebookSdk
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.pi.reperformance.core.ChatRepo
import com.pi.reperformance.core.ServiceLocator
import com.pi.reperformance.core.impl.ChatRepoImpl
import com.pi.reperformance.analytics.REPerformanceAnalyticsManager
import com.pi.reperformance.managers.PreferencesManager
import com.pi.reperformance.network.NetworkManager
import com.pi.reperformance.reminders.UpdateProfileJob

/**
 * The process-wide set-up that every screen relies on.
 */
class REPerformanceApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Firebase is initialised before the Auth, Firestore and Functions instances are taken for
        // ChatRepoImpl below.
        FirebaseApp.initializeApp(this)
        PreferencesManager.init(this)
        REPerformanceAnalyticsManager.init(this)
        NetworkManager.init(this)
        UpdateProfileJob.init(this)
        // ChatRepo is registered under its interface class, so code looks the repository up
        // through ServiceLocator rather than building one.
        ServiceLocator.register(ChatRepo::class.java, ChatRepoImpl(NetworkManager.API, FirebaseAuth.getInstance(),
            FirebaseFirestore.getInstance(), FirebaseFunctions.getInstance()))
        @Suppress("DEPRECATION")
        FacebookSdk.sdkInitialize(this)
    }
}
