/*
 * Turns chat push messages into one notification per conversation and keeps the unread count in
 * step. handle accepts a message only when a user is signed in and the payload targets the message
 * channel with a chat entry. It then parses that entry from JSON, posts a messaging-style
 * notification unless that conversation is already open, and sets the unread count either way.
 * Notification ids are kept per conversation in a shared in-memory map, so a newer message
 * replaces the conversation's earlier notification and cancelNotification can remove it.
 */
package com.pi.reperformance.pushnotifications

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.app.TaskStackBuilder
import androidx.core.graphics.drawable.IconCompat
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.pi.reperformance.chat.ChatActivity
import com.pi.reperformance.managers.AppNotificationManager
import com.pi.reperformance.managers.UnreadCountManager
import com.pi.reperformance.managers.UserManager
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

object MessageNotification {
    private const val KEY_CHAT = "chat"
    private const val KEY_CHANNEL_ID = "android_channel_id"

    /**
     * incrementAndGet is used on it, so the first id handed out is 1.
     */
    private val notificationIdCounter = AtomicInteger()
    /**
     * Maps conversation id to notification id; entries are never removed and live only as long as
     * this process.
     */
    private val notificationIds: MutableMap<String, Int> = mutableMapOf()

    fun cancelNotification(context: Context, conversationId: String) {
        // A conversation that got no notification since the process started has no id, so nothing
        // is cancelled.
        val notificationId = notificationIds[conversationId] ?: return
        NotificationManagerCompat.from(context).cancel(notificationId)
    }

    /**
     * Returns true once the payload passes canProcess, even if the chat entry is blank and nothing
     * is shown; false lets the caller treat the push as a generic one.
     */
    fun handle(context: Context, remoteMessage: RemoteMessage): Boolean {
        if (canProcess(remoteMessage)) {
            processMessageNotification(context, remoteMessage.data)
            return true
        }

        return false
    }

    private fun canProcess(remoteMessage: RemoteMessage): Boolean {
        val data = remoteMessage.data

        return UserManager.userId != null
                && data[KEY_CHANNEL_ID] == AppNotificationManager.CHANNEL_MESSAGE
                && data.containsKey(KEY_CHAT)
    }

    private fun generateNotificationId(conversationId: String): Int {
        // Example: conversation "a" gets 1, then "b" gets 2, and a later message in "a" reuses 1,
        // so notify replaces the old notification instead of adding one.
        val notificationId = notificationIds[conversationId] ?: notificationIdCounter.incrementAndGet()
        notificationIds[conversationId] = notificationId

        return notificationId
    }

    private fun processMessageNotification(context: Context, payload: Map<String, String>) {
        val messageDetails = getMessageDetailsFromPayload(payload)
        if (messageDetails != null) {
            if (shouldSendNotification(context, messageDetails)) {
                createAndSendNotification(context, messageDetails)
            }

            // Runs even when the notification is suppressed because the conversation is open, so
            // the count still follows the server value.
            UnreadCountManager.setUnreadCount(context, messageDetails.unreadMessagesCount)
        }
    }

    private fun getMessageDetailsFromPayload(payload: Map<String, String>): MessageDetails? {
        val chatJson = payload[KEY_CHAT]
        // A missing or blank chat entry yields null, and processMessageNotification then does
        // nothing.
        return if (chatJson.isNullOrBlank()) null else Gson().fromJson(chatJson, MessageDetails::class.java)
    }

    private fun shouldSendNotification(context: Context, messageDetails: MessageDetails): Boolean {
        // Suppresses the notification while ChatActivity is showing this same conversation.
        return !ChatActivity.isCurrentConversation(context, messageDetails.conversationId)
    }

    private fun createAndSendNotification(context: Context, messageDetails: MessageDetails) {
        val notificationId = generateNotificationId(messageDetails.conversationId)

        val pendingIntent = createChatIntent(context, messageDetails.conversationId)
        val messagingStyle = createNotificationStyle(messageDetails)

        val builder = AppNotificationManager.getNotificationBuilder(context, AppNotificationManager.CHANNEL_MESSAGE)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentIntent(pendingIntent)
            .setStyle(messagingStyle)
            .build()

        NotificationManagerCompat.from(context).notify(notificationId, builder)
    }

    private fun createChatIntent(context: Context, conversationId: String): PendingIntent? {
        val intent = Intent(context, ChatActivity::class.java)
            .putExtra(ChatActivity.EXTRA_CONVERSATION_ID, conversationId)

        return TaskStackBuilder.create(context).run {
            addNextIntentWithParentStack(intent)
            // Using the conversation's hash as request code gives each conversation its own
            // PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extras when one is reused.
            getPendingIntent(conversationId.hashCode(), PendingIntent.FLAG_UPDATE_CURRENT)
        }
    }

    private fun createNotificationStyle(messageDetails: MessageDetails): NotificationCompat.Style {
        val person = Person.Builder()
            .setKey(messageDetails.senderId)
            .setName("${messageDetails.senderFirstName} ${messageDetails.senderLastName}")
            .run {
                // Blank URLs skip the download; otherwise the image is fetched and decoded on the
                // calling thread before the person is built.
                messageDetails.senderProfileImage
                    .takeUnless { it.isNullOrBlank() }
                    // A picture that can't be downloaded leaves the sender without an icon.
                    ?.let { runCatching { URL(it).openStream().use(BitmapFactory::decodeStream) }.getOrNull() }
                    ?.let {
                        setIcon(IconCompat.createWithBitmap(it))
                    }
                        ?: Unit

                build()
            }

        var messagingStyle = NotificationCompat.MessagingStyle(person)
        // The timestamp is when the push was handled here, not a time taken from the payload.
        val message = NotificationCompat.MessagingStyle.Message(messageDetails.text, System.currentTimeMillis(), person)
        messagingStyle = messagingStyle.addMessage(message)

        return messagingStyle
    }

    /**
     * Filled by Gson from the chat JSON, with the snake_case keys mapped by SerializedName.
     */
    private data class MessageDetails(
        @SerializedName("conversation_id") val conversationId: String,
        @SerializedName("sender_id") val senderId: String,
        @SerializedName("sender_first_name") val senderFirstName: String?,
        @SerializedName("sender_last_name") val senderLastName: String?,
        @SerializedName("sender_profile_image") val senderProfileImage: String?,
        @SerializedName("text") val text: String,
        @SerializedName("unread_messages_count") val unreadMessagesCount: Int
    )
}
