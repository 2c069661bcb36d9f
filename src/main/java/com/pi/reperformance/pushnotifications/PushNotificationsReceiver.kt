/*
 * Receives incoming Firebase messages: chat payloads are handed to MessageNotification first, and
 * any other payload with a message field becomes a plain notification. Token refreshes reach this
 * class too, through InstanceIDListener.
 */
package com.pi.reperformance.pushnotifications

import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pi.reperformance.managers.AppNotificationManager

class PushNotificationsReceiver: InstanceIDListener() {

    companion object {
        private var PUSH_NOTIFICATION_CODE: Int = 0
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        PUSH_NOTIFICATION_CODE++

        // Check if message contains a chat message payload
        if (MessageNotification.handle(this, remoteMessage)) {
            // Don't continue
            return
        }

        // Check if message contains a data payload
        remoteMessage.data?.let {
            processMessage(it)
        }
    }

    private fun processMessage(payload: Map<String, String>) {
        val message = payload["message"]
        val title = payload["title"]
        val channelId = payload["android_channel_id"]

        // Without a message field nothing is shown; the title stays optional.
        message?.let {
            sendMessage(title, it, channelId)
        }
    }

    private fun sendMessage(title: String?, message: String, channelId: String?) {
        // The id comes from the clock rather than the payload, so a later push is not keyed to an
        // earlier one the way chat notifications are.
        val notificationId = (System.currentTimeMillis().toInt() / 1000)

        // Uses the channel named in the payload when there is one, otherwise the builder overload
        // without a channel.
        val builder = if (channelId != null) {
            AppNotificationManager.getNotificationBuilder(this, message, channelId)
        } else {
            AppNotificationManager.getNotificationBuilder(this, message)
        }

        title?.let(builder::setContentTitle)

        val notificationMgrCompat = NotificationManagerCompat.from(this)
        notificationMgrCompat.notify(notificationId, builder.build())
    }
}
