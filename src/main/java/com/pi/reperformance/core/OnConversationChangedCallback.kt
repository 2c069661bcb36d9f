/*
 * Receives profile name and image updates for both sides of one conversation.
 */
package com.pi.reperformance.core

interface OnConversationChangedCallback {
    fun onMyProfileChange(firstName: String?, lastName: String?, profileImage: String?)
    fun onTheirProfileChange(firstName: String?, lastName: String?, profileImage: String?)
}
