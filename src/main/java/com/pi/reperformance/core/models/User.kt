/*
 * Holds nullable user identity and profile fields plus an unread count.
 */
package com.pi.reperformance.core.models

data class User (
    val id : String?,
    val firstName : String?,
    val lastName : String?,
    val profileImage : String?,
    val unreadCount : Long,
)
