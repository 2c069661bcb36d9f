/*
 * Keeps the backend's record of this device's Firebase token in step with the token stored in
 * UserManager. updatePushNotificationsDevice fetches the current token and stops if it matches the
 * stored one. Otherwise it registers it directly or, when an old token is stored, unregisters that
 * one and registers the new one only after that succeeds. Calls run on the io scheduler and report
 * back on the main thread; failures are only logged and leave the stored token as it was.
 */
package com.pi.reperformance.pushnotifications

import com.google.firebase.iid.FirebaseInstanceId
import com.pi.reperformance.managers.UserManager
import com.pi.reperformance.network.NetworkManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

fun updatePushNotificationsDevice() {
    FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener { task ->
        if (task.isSuccessful) {
            val firebaseToken = task.result?.token
            if (firebaseToken != null) {
                val currentToken = UserManager.deviceToken
                if (currentToken != firebaseToken) {
                    if (currentToken != null) {
                        // Example: stored "A", Firebase now "B": A is unregistered, the stored
                        // token cleared, then B registered.
                        modifyDevice(currentToken, firebaseToken)
                    } else {
                        registerDevice(firebaseToken)
                    }
                }
            }
        } else {
            Timber.e(task.exception)
        }
    }
}

/**
 * A null currentToken only unregisters the previous token.
 */
fun modifyDevice(previousToken: String, currentToken: String?) {
    NetworkManager.API.unregisterDevice(previousToken)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeBy(
            onError = Timber::e,
            onSuccess = {
                UserManager.deviceToken = null

                if (currentToken != null) {
                    // The stored token was cleared first, so if this registration fails the next
                    // update takes the registerDevice path instead of unregistering again.
                    registerDevice(currentToken)
                }
            }
        )
}

fun registerDevice(deviceToken: String) {
    NetworkManager.API.registerDevice(deviceToken)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeBy(
            onError = Timber::e,
            onSuccess = {
                UserManager.deviceToken = deviceToken
            }
        )
}
