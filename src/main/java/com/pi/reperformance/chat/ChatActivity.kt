/*
 * Shows one chat conversation and keeps it live. After authentication the activity gets a
 * conversation id, either from the intent or by asking the repository for the conversation with a
 * user. It then registers two Firestore listeners that feed new messages and profile changes into
 * ChatAdapter. Batches containing unread messages trigger markAsRead, which stores the returned
 * unread count through UnreadCountManager, guarded by an atomic flag. A companion-held id, set on
 * resume and cleared on pause, lets isCurrentConversation report which conversation is on screen.
 * Listeners are removed in onDestroy.
 */
package com.pi.reperformance.chat

import android.content.Context
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.firebase.firestore.ListenerRegistration
import com.pi.general.clear
import com.pi.general.getString
import com.pi.reperformance.FirebaseAuthenticateActivity
import com.pi.reperformance.R
import com.pi.reperformance.core.OnConversationChangedCallback
import com.pi.reperformance.core.OnMessagesChangedCallback
import com.pi.reperformance.core.models.Message
import com.pi.reperformance.managers.UnreadCountManager
import com.pi.reperformance.pushnotifications.MessageNotification
import com.pi.reperformance.utils.isCurrentActivity
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.android.synthetic.main.activity_chat.*
import kotlinx.coroutines.launch
import timber.log.Timber

class ChatActivity : FirebaseAuthenticateActivity() {

    private var conversationId: String? = null
    private var messagesChangedListener: ListenerRegistration? = null
    private var conversationChangedListener: ListenerRegistration? = null

    private lateinit var adapter: ChatAdapter
    private val updatingUnread = AtomicBoolean(false)

    companion object {
        const val EXTRA_USER_ID = "extra.userId"
        const val EXTRA_USER_NAME = "extra.userName"
        const val EXTRA_CONVERSATION_ID = "extra.conversation_id"

        // Shared by all instances; it holds an id only while a ChatActivity is resumed with a
        // resolved conversation, and it is null between onPause and the next onResume.
        private var currentConversationId: String? = null

        // Both checks must pass: ChatActivity has to be the current activity according to
        // isCurrentActivity, and its stored id has to equal the given one.
        fun isCurrentConversation(context: Context, conversationId: String): Boolean {
            return isCurrentActivity(context, ChatActivity::class.java) && currentConversationId == conversationId
        }

        private fun setCurrentConversation(conversationId: String?) {
            currentConversationId = conversationId
        }
    }

    private val conversationChangedCallback = object : OnConversationChangedCallback {
        override fun onTheirProfileChange(firstName: String?, lastName: String?, profileImage: String?) {
            supportActionBar?.title = "$firstName $lastName"
            adapter.theirProfileUrl = profileImage
            adapter.notifyDataSetChanged()
        }

        override fun onMyProfileChange(firstName: String?, lastName: String?, profileImage: String?) {
            adapter.myProfileUrl = profileImage
            adapter.notifyDataSetChanged()
        }
    }

    private val messagesChangedCallback = object : OnMessagesChangedCallback {
        override fun onAdded(messages: List<Message>) {
            // The batch is handed over in reverse order; the list itself uses reverseLayout, set
            // in onCreate.
            adapter.add(messages.reversed())
            // A batch with at least one unread message triggers a single read update. For example,
            // two read messages plus one unread message cause one markAsRead call.
            if (messages.any { it.isUnread() })
                markAsRead()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        setSupportActionBar(toolbar)
        supportActionBar?.title = intent.getStringExtra(EXTRA_USER_NAME)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        adapter = ChatAdapter()
        rvChat.adapter = adapter
        rvChat.layoutManager = LinearLayoutManager(this).apply { reverseLayout = true }

        bChatSend.setOnClickListener { sendMessage() }
    }

    override fun onResume() {
        super.onResume()
        // conversationId is still null on the first resume if the lookup has not finished, so this
        // can publish null. initializeConversationListener sets the shared id itself to cover that
        // case.
        setCurrentConversation(conversationId)

        clearNotifications()
    }

    override fun onPause() {
        super.onPause()
        setCurrentConversation(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the registrations stops callbacks from updating the adapter of a destroyed
        // activity.
        conversationChangedListener?.remove()
        messagesChangedListener?.remove()
    }

    override fun onAuthenticated() {
        // The messages listener serves as the initialized marker. The first authentication builds
        // the conversation; any later call only marks messages as read.
        if (messagesChangedListener == null)
            initializeConversation()
        else
            markAsRead()
    }

    override fun getScreenNameForAnalytics(): String? {
        return null
    }

    private fun initializeConversation() {
        if (intent.hasExtra(EXTRA_CONVERSATION_ID)) {
            initializeConversationWithConversationId()
        } else {
            initializeConversationWithUserId()
        }
    }

    /**
     * Runs in a coroutine because the repository lookup suspends. Cancellation is ignored, and any
     * other failure is shown to the user.
     */
    private fun initializeConversationWithUserId() = launch {
        try {
            val userId = intent.getStringExtra(EXTRA_USER_ID)
            val conversationId = repo.getConversationWith(userId)
            initializeConversationListener(conversationId)
        } catch (e: CancellationException) {
            // no-op
        } catch (e: Exception) {
            showError(e)
        }
    }

    private fun initializeConversationWithConversationId() {
        val conversationId = intent.getStringExtra(EXTRA_CONVERSATION_ID)
        initializeConversationListener(conversationId)
    }

    /**
     * The id is stored first because markAsRead and clearNotifications both return early while it
     * is null.
     */
    private fun initializeConversationListener(conversationId: String) {
        try {
            this.conversationId = conversationId
            setCurrentConversation(conversationId)
            messagesChangedListener = repo.createConversationMessagesListener(conversationId, messagesChangedCallback)
            conversationChangedListener = repo.createConversationChangedListener(conversationId, conversationChangedCallback)
            markAsRead()
            clearNotifications()
        } catch (e: CancellationException) {
            // no-op
        } catch (e: Exception) {
            showError(e)
        }
    }

    private fun clearNotifications() {
        conversationId?.also {
            MessageNotification.cancelNotification(this, it)
        }
    }

    private fun markAsRead() = launch {
        // Reads the field when the coroutine starts and does nothing if no conversation has been
        // resolved yet.
        val conversationId = this@ChatActivity.conversationId ?: return@launch

        try {
            // Skip if another update of the unread state is still running
            if (updatingUnread.get()) return@launch
            updatingUnread.set(true)
            val unreadCount = repo.markAsRead(conversationId)
            UnreadCountManager.setUnreadCount(this@ChatActivity, unreadCount)
            // The flag is cleared on success so the next batch of unread messages can update the
            // count.
            updatingUnread.set(false)
        } catch (e: CancellationException) {
            // no-op
        } catch (e: Exception) {
            Timber.e(e)
            // The flag is also cleared after a failure, so one failed call does not block later
            // updates.
            updatingUnread.set(false)
        }
    }

    private fun sendMessage() = launch {
        // Taps on send before the conversation is resolved are dropped.
        val conversationId = this@ChatActivity.conversationId ?: return@launch

        try {
            val message = etChatMessage.getString()
            // The input field is cleared before the check, so pressing send on an empty field
            // sends nothing and leaves the field empty.
            etChatMessage.clear()
            if (message.isNotEmpty())
                repo.sendMessage(conversationId, message)
        } catch (e: CancellationException) {
            // no-op
        } catch (e: Exception) {
            showError(e)
        }
    }
}
