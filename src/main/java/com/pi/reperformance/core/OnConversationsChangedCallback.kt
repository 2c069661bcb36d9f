/*
 * Receives conversation list changes: full conversations on add or modify, ids on removal.
 */
package com.pi.reperformance.core

import com.pi.reperformance.core.models.Conversation

interface OnConversationsChangedCallback {
    fun onAdded(conversation: Conversation)
    fun onModified(conversation: Conversation)
    fun onRemoved(conversationId: String)
}
