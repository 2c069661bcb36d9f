package com.pi.reperformance.core

import com.google.firebase.firestore.ListenerRegistration

import io.reactivex.disposables.CompositeDisposable

interface ChatRepo {

    /**
     * Authenticates a user into Firebase.
     */
    suspend fun authenticate(disposable: CompositeDisposable)

    /**
     * Returns the unread count.
     */
    suspend fun getUnreadCount(): Int

    /**
     * Takes the conversation id that getConversationWith returns.
     */
    suspend fun markAsRead(conversationId: String): Int

    /**
     * Returns the id of the conversation between a single user and yourself
     *
     * @param userId the id of the other user
     *
     * @return The id of the conversation between a user and yourself
     */
    suspend fun getConversationWith(userId: String): String

    /**
     * Callbacks keep firing until the caller calls remove() on the returned ListenerRegistration.
     */
    fun createConversationsChangedListener(
        callback: OnConversationsChangedCallback
    ): ListenerRegistration

    fun createConversationMessagesListener(
        conversationId: String, onMessagesChangedCallback: OnMessagesChangedCallback
    ): ListenerRegistration

    fun createConversationChangedListener(
        conversationId: String, onConversationChangedCallback: OnConversationChangedCallback
    ): ListenerRegistration

    /**
     * Sends a message to the given conversation id.
     *
     * @param conversationId the conversation to send the message to
     * @param text the message to send
     */
    suspend fun sendMessage(conversationId: String, text: String)
}
