/*
 * Re-syncs the device's push registration with the backend whenever Firebase issues a new token.
 */
package com.pi.reperformance.pushnotifications

import com.google.firebase.messaging.FirebaseMessagingService

open class InstanceIDListener: FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        updatePushNotificationsDevice()
    }
}
