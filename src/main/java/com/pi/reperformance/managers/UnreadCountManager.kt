package com.pi.reperformance.managers

import android.content.Context
import android.content.Intent
import com.pi.reperformance.receivers.UpdateMessagesCountBroadcastReceiver

/**
 * The user's count of unread chat messages: stored, and announced to the open screens and the
 * launcher badge whenever it is set.
 */
object UnreadCountManager {
    const val ACTION_UNREAD_COUNT_UPDATE = "com.pi.reperformance.broadcast.UNREAD_COUNT_UPDATE"
    private const val PREFERENCE_UNREAD_COUNT = "PREFERENCE_UNREAD_COUNT"

    @JvmStatic
    fun getUnreadCount(): Int = PreferencesManager.getPreferences().getInt(PREFERENCE_UNREAD_COUNT, 0)

    @JvmStatic
    fun setUnreadCount(context: Context, count: Int) {
        putInt(PreferencesManager.getPreferences(), PREFERENCE_UNREAD_COUNT, count)
        context.sendBroadcast(Intent(ACTION_UNREAD_COUNT_UPDATE))
        context.sendBroadcast(Intent(ACTION_UNREAD_COUNT_UPDATE).setClass(context, UpdateMessagesCountBroadcastReceiver::class.java))
    }
}
