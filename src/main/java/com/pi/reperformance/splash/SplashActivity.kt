/*
 * Decides where the app goes at launch. With no token, it waits one second and then opens login.
 * With a token and a complete profile that needs uploading, it submits the profile and goes home
 * whatever the result. Otherwise it goes home at once. Each route calls finish after starting the
 * next screen.
 */
package com.pi.reperformance.splash

import android.content.Intent

import com.pi.reperformance.AbstractBaseAppCompatActivity
import com.pi.reperformance.R
import com.pi.reperformance.home.HomeActivity
import com.pi.reperformance.login.LoginActivity
import com.pi.reperformance.managers.UserManager
import com.pi.reperformance.network.NetworkManager
import com.pi.reperformance.network.models.requests.PostSubmitProfileRequest
import com.pi.rx.disposeWith

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import android.os.Bundle

import timber.log.Timber

class SplashActivity : AbstractBaseAppCompatActivity() {
    /**
     * Holds only the one-second login timer and is cleared in onDestroy.
     */
    private val onDestroyDisposable = CompositeDisposable()

    override fun getScreenNameForAnalytics(): String? {
        return null
    }

    /**
     * An upload happens only when the profile is complete and UserManager also reports that an
     * upload is needed.
     */
    private fun isProfileUploadRequired() =
        UserManager.isProfileComplete && UserManager.isProfileUploadRequired()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        // An empty token sends the user to login.
        if (UserManager.token.isEmpty()) {
            // This is disposed in onDestroy, so leaving within that second still opens login.
            Completable.timer(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = { Timber.e(it) },
                    onComplete = {
                        startActivity(Intent(this, LoginActivity::class.java))
                        finish()
                    }
                )
                .disposeWith(onDestroyDisposable)
        } else {
            if (isProfileUploadRequired()) {
                //upload the saved changes in the background
                uploadSavedProfile()
            } else {
                navigateToMain()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        onDestroyDisposable.clear()
    }

    private fun navigateToMain() {
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }


    /**
     * On success it records the uploaded profile version, and on error it only logs. doFinally
     * then navigates home after success or error, and also when onStopDisposable disposes the
     * request.
     */
    private fun uploadSavedProfile() {
        NetworkManager.API.submitProfile(PostSubmitProfileRequest())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                navigateToMain()
            }
            .subscribeBy(
                onSuccess = {
                    UserManager.setLastUploadedProfileVersion()
                },
                onError = { Timber.e(it) }
            ).disposeWith(onStopDisposable)
    }
}
