/*
 * Implements ChatRepo on Firebase: Auth for sign-in, Firestore snapshot listeners for live
 * conversations and messages, and callable Cloud Functions for counts, sending and conversation
 * lookup. Callback-based Tasks and the Rx token request are bridged into suspend functions with
 * suspendCancellableCoroutine, and the suspend methods run on Dispatchers.IO. authenticate must
 * finish first, because every other public method calls assertAuthenticated and throws
 * SecurityException while no Firebase user is signed in. Each listener method returns a
 * ListenerRegistration that the caller keeps and removes to stop updates.
 */
package com.pi.reperformance.core.impl

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.functions.FirebaseFunctions
import com.pi.reperformance.core.ChatRepo
import com.pi.reperformance.core.OnConversationChangedCallback
import com.pi.reperformance.core.OnConversationsChangedCallback
import com.pi.reperformance.core.OnMessagesChangedCallback
import com.pi.reperformance.core.models.Message
import com.pi.reperformance.core.models.toMessage
import com.pi.reperformance.managers.UserManager
import com.pi.reperformance.network.REPerformanceAPI
import com.pi.reperformance.network.models.responses.GetAuthTokenResponse
import com.pi.rx.disposeWith
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import timber.log.Timber

/**
 * Firestore collection and field names read by the listeners below.
 */
private const val CONVERSATIONS = "conversations"
private const val CONVERSATIONS_FIELD_MESSAGES = "messages"
private const val CONVERSATIONS_FIELD_PARTICIPANTS = "participants"
private const val CONVERSATION_FIELD_USER_IDS = "user_ids"

private const val MESSAGES_FIELD_USER_IDS = "user_ids"

/**
 * Names of the callable Cloud Functions.
 */
private const val FUNCTION_CREATE_CONVERSATION = "createConversation"
private const val FUNCTION_GET_CONVERSATION = "getConversation"
private const val FUNCTION_GET_UNREAD_COUNT = "getUnreadCount"
private const val FUNCTION_MARK_MESSAGES_AS_READ = "markMessagesAsRead"
private const val FUNCTION_SEND_MESSAGE = "sendMessage"

/**
 * Keys of the data maps sent to those functions.
 */
private const val PARAM_CONVERSATION_ID = "conversation_id"
private const val PARAM_SEND_MESSAGE_TEXT = "text"
private const val PARAM_USER_ID = "userId"

class ChatRepoImpl(
    private val api: REPerformanceAPI,
    private val auth: FirebaseAuth,
    private val db: FirebaseFirestore,
    private val functions: FirebaseFunctions
) : ChatRepo {

    override suspend fun authenticate(disposable: CompositeDisposable) {
        withContext(Dispatchers.IO) {
            // An existing Firebase session is reused, so the server token is fetched only when no
            // user is signed in.
            if(auth.currentUser != null) return@withContext

            // The custom token comes from the app's own API, requested with UserManager.token, and
            // must arrive before the Firebase sign-in can run.
            val authToken = getAuthTokenFromServer(disposable).authToken.token
            authenticateWithFirebase(authToken)
        }
    }

    private suspend fun getAuthTokenFromServer(disposable: CompositeDisposable): GetAuthTokenResponse {
        // The Rx Single's error or success resumes the coroutine. The subscription joins the
        // caller's CompositeDisposable, so it ends when that container is cleared.
        return suspendCancellableCoroutine { continuation ->
            api.getAuthToken(UserManager.token)
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                    onError = { continuation.resumeWithException(it) },
                    onSuccess = { continuation.resume(it) }
                )
                .disposeWith(disposable)
        }
    }

    private suspend fun authenticateWithFirebase(
        token: String
    ) {
        // Suspends until signInWithCustomToken succeeds, or rethrows its failure.
        suspendCancellableCoroutine<Unit> { continuation ->
            auth.signInWithCustomToken(token)
                .addOnSuccessListener { continuation.resume(Unit) }
                .addOnFailureListener { continuation.resumeWithException(it) }
        }
    }

    override fun createConversationsChangedListener(callback: OnConversationsChangedCallback): ListenerRegistration {
        assertAuthenticated()

        // Matches conversations whose user_ids array holds the current uid. The
        // assertAuthenticated call just above makes the !! hold at call time.
        return db.collection(CONVERSATIONS)
            .whereArrayContains(CONVERSATION_FIELD_USER_IDS, auth.currentUser!!.uid)
            .addSnapshotListener(EventListener { snapshot, e ->
                e?.let { Timber.e(it) }

                // On error the exception is logged and the snapshot is null, so no callback fires.
                // Otherwise each document change is dispatched in order.
                snapshot?.let {
                    for (docChange in it.documentChanges) {
                        when (docChange.type) {
                            DocumentChange.Type.ADDED ->
                                callback.onAdded(FirestoreUtils.createConversationFromDocument(docChange.document))
                            DocumentChange.Type.MODIFIED ->
                                callback.onModified(FirestoreUtils.createConversationFromDocument(docChange.document))
                            // Removed documents reach the callback as their id only, without
                            // parsing the participants.
                            DocumentChange.Type.REMOVED ->
                                callback.onRemoved(docChange.document.id)
                            else -> Unit
                        }
                    }
                }
            })
    }

    override fun createConversationChangedListener(
        conversationId: String,
        onConversationChangedCallback: OnConversationChangedCallback
    ): ListenerRegistration {
        assertAuthenticated()

        return db.collection(CONVERSATIONS)
            .document(conversationId)
            .addSnapshotListener(EventListener { snapshot, e ->
                e?.let { Timber.e(it) }

                // A missing document produces no callbacks. For participants {u1: {...}, u2:
                // {...}} with current uid u1, the first block sends u2's fields to
                // onTheirProfileChange and the second sends u1's fields to onMyProfileChange, in
                // that order. Absent fields become empty strings.
                snapshot?.let { document ->
                    if (!document.exists()) return@let

                    (document.get(CONVERSATIONS_FIELD_PARTICIPANTS) as? Map<*, *>)
                        ?.filterKeys { key -> key != FirebaseAuth.getInstance().uid }
                        ?.values
                        ?.firstOrNull()
                        ?.let {
                            // A participant value that is not a map throws ClassCastException
                            // here.
                            it as Map<String, *>

                            onConversationChangedCallback.onTheirProfileChange(
                                firstName = it["first_name"] as String? ?: "",
                                lastName = it["last_name"] as String? ?: "",
                                profileImage = it["profile_image"] as String? ?: ""
                            )
                        }

                    (document.get(CONVERSATIONS_FIELD_PARTICIPANTS) as? Map<*, *>)
                        ?.filterKeys { key -> key == FirebaseAuth.getInstance().uid }
                        ?.values
                        ?.firstOrNull()
                        ?.let {
                            it as Map<String, *>

                            onConversationChangedCallback.onMyProfileChange(
                                firstName = it["first_name"] as String? ?: "",
                                lastName = it["last_name"] as String? ?: "",
                                profileImage = it["profile_image"] as String? ?: ""
                            )
                        }
                }
            })
    }

    override fun createConversationMessagesListener(
        conversationId: String,
        onMessagesChangedCallback: OnMessagesChangedCallback
    ): ListenerRegistration {
        assertAuthenticated()

        return db.collection(CONVERSATIONS)
            .document(conversationId).collection(CONVERSATIONS_FIELD_MESSAGES)
            .whereArrayContains(MESSAGES_FIELD_USER_IDS, auth.currentUser!!.uid)
            .addSnapshotListener(EventListener { snapshot, e ->
                e?.let { Timber.e(it) }

                // Collects only ADDED changes; modified and removed messages are ignored.
                val messages = mutableListOf<Message>()

                snapshot?.let {
                    for (docChange in it.documentChanges) {
                        when (docChange.type) {
                            DocumentChange.Type.ADDED ->
                                messages.add(docChange.document.toMessage())
                            else -> Unit
                        }
                    }
                }

                // Example: added m2 (timestamp 5) and m1 (timestamp 3) reach the callback as [m1,
                // m2].
                if(messages.size > 1) messages.sortBy { it.timestamp }
                // Called on every snapshot, even with an empty list, such as after an error or a
                // change set with no additions.
                onMessagesChangedCallback.onAdded(messages)
            })
    }

    override suspend fun getConversationWith(userId: String): String {
        return withContext(Dispatchers.IO) {
            assertAuthenticated()

            // A null id means no conversation exists yet, so one is created through the
            // createConversation function.
            val id = lookupConversationIdWithUser(userId)
            id ?: createConversationFor(userId)
        }
    }

    override suspend fun getUnreadCount(): Int {
        return withContext(Dispatchers.IO) {
            assertAuthenticated()

            // The getUnreadCount function is called with no data.
            suspendCancellableCoroutine { continuation ->
                functions
                    .getHttpsCallable(FUNCTION_GET_UNREAD_COUNT)
                    .call()
                    .addOnSuccessListener {
                        // A result that is not an Int gives 0.
                        continuation.resume(it.data as? Int ?: 0)
                    }
                    .addOnFailureListener {
                        continuation.resumeWithException(it)
                    }
            }
        }
    }

    override suspend fun markAsRead(conversationId: String): Int {
        return withContext(Dispatchers.IO) {
            assertAuthenticated()

            suspendCancellableCoroutine { continuation ->
                val data = hashMapOf(
                    PARAM_CONVERSATION_ID to conversationId
                )

                // The function receives only the conversation id.
                functions
                    .getHttpsCallable(FUNCTION_MARK_MESSAGES_AS_READ)
                    .call(data)
                    .addOnSuccessListener {
                        // Returns the function's Int result, or 0 when the result is not an Int.
                        continuation.resume(it.data as? Int ?: 0)
                    }
                    .addOnFailureListener {
                        continuation.resumeWithException(it)
                    }
            }
        }
    }

    override suspend fun sendMessage(conversationId: String, text: String) {
        withContext(Dispatchers.IO) {
            assertAuthenticated()

            suspendCancellableCoroutine<Unit> { continuation ->
                val data = hashMapOf(
                    PARAM_CONVERSATION_ID to conversationId,
                    PARAM_SEND_MESSAGE_TEXT to text
                )

                functions
                    .getHttpsCallable(FUNCTION_SEND_MESSAGE)
                    .call(data)
                    .addOnSuccessListener {
                        // Completes with no value; the sent message is not returned here.
                        continuation.resume(Unit)
                    }.addOnFailureListener {
                        continuation.resumeWithException(it)
                    }
            }
        }
    }

    private fun assertAuthenticated() {
        // Checked before each Firestore or function call, so those calls run only with a signed-in
        // user.
        if(auth.currentUser == null)
            throw SecurityException("User is not authenticated")
    }

    private suspend fun lookupConversationIdWithUser(
        userId: String
    ): String? {
        return withContext(Dispatchers.IO) {
            suspendCancellableCoroutine<String?> { continuation ->
                val data = hashMapOf(
                    PARAM_USER_ID to userId
                )
                functions
                    .getHttpsCallable(FUNCTION_GET_CONVERSATION)
                    .call(data)
                    .continueWith {
                        // continueWith runs when the call completes. A missing or null result
                        // resumes with null, which getConversationWith reads as no existing
                        // conversation.
                        continuation.resume(it.result?.data as String?)
                    }
            }
        }
    }

    private suspend fun createConversationFor(
        userId: String
    ): String {
        // Not wrapped in withContext, because it is called from inside getConversationWith's IO
        // context.
        return suspendCancellableCoroutine<String> { continuation ->
            val data = hashMapOf<String, Any?>(
                PARAM_USER_ID to userId
            )

            functions
                .getHttpsCallable(FUNCTION_CREATE_CONVERSATION)
                .call(data)
                .continueWith { task ->
                    if (task.exception == null) {
                        // On success the result must be a String id; on failure the coroutine
                        // resumes with the task's exception.
                        continuation.resume(task.result?.data as String)
                    } else {
                        continuation.resumeWithException(task.exception as Exception)
                    }
                }
        }
    }

}
