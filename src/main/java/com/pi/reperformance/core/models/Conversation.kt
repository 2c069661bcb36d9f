/*
 * Pairs a user with an optional last-message time and an unread count.
 */
package com.pi.reperformance.core.models

import org.joda.time.DateTime

data class Conversation (
    val id : String,
    val user : User,
    val lastMessageTimestamp : DateTime?,
    val unreadCount : Long,
)
