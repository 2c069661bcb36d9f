/*
 * Turns a conversation document from a Firestore query into a Conversation. Every participant
 * entry becomes a User, the current Firebase user supplies the unread count, and the first other
 * participant becomes the conversation's user.
 */
package com.pi.reperformance.core.impl

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.QueryDocumentSnapshot
import com.pi.reperformance.core.models.Conversation
import com.pi.reperformance.core.models.User

import org.joda.time.DateTime

private const val CONVERSATION_FIELD_LAST_MESSAGE_TIMESTAMP = "last_message_timestamp"
private const val CONVERSATION_FIELD_PARTICIPANTS = "participants"
private const val CONVERSATION_FIELD_PARTICIPANTS_FIRST_NAME = "first_name"
private const val CONVERSATION_FIELD_PARTICIPANTS_LAST_NAME = "last_name"
private const val CONVERSATION_FIELD_PARTICIPANTS_PROFILE_IMAGE = "profile_image"
private const val CONVERSATION_FIELD_PARTICIPANTS_UNREAD_COUNT = "unread_count"

object FirestoreUtils {

    fun createConversationFromDocument(
        document: QueryDocumentSnapshot
    ): Conversation {
        // Requires a signed-in Firebase user; the !! throws NullPointerException otherwise.
        val uid = FirebaseAuth.getInstance().uid!!
        @Suppress("UNCHECKED_CAST")
        val participants = document.get(CONVERSATION_FIELD_PARTICIPANTS)
                as? Map<String, Map<String, Any>>
        // A missing participants field, or one that is not a map, gives an empty list.
        val users = createUsersFromParticipantsMap(participants)
        // If the current user is not among the participants, the unread count falls back to 0.
        val myUser = users.find { it.id == uid }

        val lastMessageTimestamp =
            document.getTimestamp(CONVERSATION_FIELD_LAST_MESSAGE_TIMESTAMP)?.let { timestamp ->
                DateTime(timestamp.toDate())
            }

        // Throws NoSuchElementException when no other participant exists; with several, the first
        // in map order wins.
        val theirUser = users.first { it.id != uid }
        return Conversation(
            id = document.id,
            lastMessageTimestamp = lastMessageTimestamp,
            unreadCount = myUser?.unreadCount ?: 0L,
            user = theirUser
        )
    }

    private fun createUsersFromParticipantsMap(
        data: Map<String, Map<String, Any>>?
    ): List<User> {
        // Entries with a null map are dropped by mapNotNull.
        return data?.mapNotNull {
            val userId = it.key
            val userMap = it.value
            createUserFromParticipantMap(userId, userMap)
        } ?: emptyList()
    }

    private fun createUserFromParticipantMap(
        userId: String, map: Map<String, Any>?
    ): User? {
        // Fields of the wrong type become null. unread_count must be a Long, the type Firestore
        // uses for integers, or it becomes 0.
        return when (map) {
            null -> null
            else -> User(
                id = userId,
                firstName = map[CONVERSATION_FIELD_PARTICIPANTS_FIRST_NAME] as? String,
                lastName = map[CONVERSATION_FIELD_PARTICIPANTS_LAST_NAME] as? String,
                profileImage = map[CONVERSATION_FIELD_PARTICIPANTS_PROFILE_IMAGE] as? String,
                unreadCount = map[CONVERSATION_FIELD_PARTICIPANTS_UNREAD_COUNT] as? Long ?: 0L
            )
        }
    }
}
