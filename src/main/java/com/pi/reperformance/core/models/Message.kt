/*
 * Models a chat message and reads one from a Firestore document.
 */
package com.pi.reperformance.core.models

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot

data class Message(
    val id : String?,
    val userId : String?,
    val text : String?,
    val timestamp : Timestamp?,
    val unreadBy: List<String>
) {
    fun isUnread(): Boolean {
        // False when no user is signed in; otherwise, whether that user's uid is in unreadBy.
        return FirebaseAuth.getInstance().uid?.let { unreadBy.contains(it) } ?: false
    }
}

fun DocumentSnapshot.toMessage() : Message {
    // Absent text becomes empty; absent or non-list unread_by becomes an empty list.
    return Message(
        id = id,
        text = getString("text") ?: "",
        timestamp = getTimestamp("timestamp"),
        unreadBy = get("unread_by") as? List<String> ?: emptyList(),
        userId = getString("owner_id")
    )
}
