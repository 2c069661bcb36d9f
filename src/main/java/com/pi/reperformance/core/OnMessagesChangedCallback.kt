/*
 * Receives each batch of newly added messages from a conversation listener.
 */
package com.pi.reperformance.core

import com.pi.reperformance.core.models.Message

interface OnMessagesChangedCallback {
    fun onAdded(messages: List<Message>)
}
