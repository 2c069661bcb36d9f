package com.pi.reperformance.core.models

import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth

data class Message(
    val id : String?,
    val userId : String?,
    val text : String?,
    val timestamp : Timestamp?,
    val unreadBy: List<String>
) {
    fun isUnread(): Boolean {
        return FirebaseAuth.getInstance().uid?.let { unreadBy.contains(it) } ?: false
    }
}
