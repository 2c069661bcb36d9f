/*
 * Sets the launcher icon badge count to the value from UnreadCountManager each time this receiver
 * gets a broadcast, and does nothing when the context is null.
 */
package com.pi.reperformance.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.pi.reperformance.managers.UnreadCountManager

import me.leolin.shortcutbadger.ShortcutBadger

class UpdateMessagesCountBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        context?.let { ctx ->
            ShortcutBadger.applyCount(ctx, UnreadCountManager.getUnreadCount())
        }
    }
}
