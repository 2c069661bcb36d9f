@file:JvmName("MessageKt")

package com.pi.reperformance.core.models

import com.google.firebase.firestore.DocumentSnapshot

fun DocumentSnapshot.toMessage() : Message {
    return Message(
        id = id,
        text = getString("text") ?: "",
        timestamp = getTimestamp("timestamp"),
        unreadBy = get("unread_by") as? List<String> ?: emptyList(),
        userId = getString("owner_id")
    )
}
