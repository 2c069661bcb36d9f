/*
 * Makes notification builders titled with the app name, with the message as text and dismissed on
 * tap. On Android O and later, it first creates the channel with high importance. The channel is
 * named for messages when channelId is CHANNEL_MESSAGE, and as general for any other id.
 */
package com.pi.reperformance.managers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.pi.reperformance.R

/**
 * Builders for the app's notifications, each on its channel ("general" unless given).
 */
object AppNotificationManager {
    const val CHANNEL_GENERAL = "general"
    const val CHANNEL_MESSAGE = "message"

    @JvmStatic
    fun getNotificationBuilder(context: Context, message: String): NotificationCompat.Builder =
        getNotificationBuilder(context, message, CHANNEL_GENERAL)

    @JvmStatic
    fun getNotificationBuilder(context: Context, message: String, channelId: String): NotificationCompat.Builder {
        // Creating a channel that already exists keeps the importance already set for it, so this
        // runs before every notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = if (channelId == CHANNEL_MESSAGE) R.string.notification_channel_messages else R.string.notification_channel_general
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(channelId, context.getString(name), NotificationManager.IMPORTANCE_HIGH))
        }
        return NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(message)
            .setAutoCancel(true)
    }
}
