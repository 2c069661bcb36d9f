/*
 * Keeps a live, sorted list of the user's conversations and refreshes the stored unread count once
 * onAuthenticated is called. onAuthenticated loads the unread count in a coroutine and registers
 * one conversations listener. Each add, modify or remove goes through update, which changes the
 * list, sorts it by last message time, redraws the list and toggles the empty label. The adapter
 * reads the same list by position, and the listener is removed in onDestroy.
 */
package com.pi.reperformance.chat

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.ListenerRegistration
import com.pi.reperformance.FirebaseAuthenticateActivity
import com.pi.reperformance.GlideApp
import com.pi.reperformance.R
import com.pi.reperformance.core.OnConversationsChangedCallback
import com.pi.reperformance.core.models.Conversation
import com.pi.reperformance.managers.UnreadCountManager
import java.util.concurrent.CancellationException
import kotlinx.android.synthetic.main.activity_all_messages.*
import kotlinx.android.synthetic.main.item_conversation.view.*
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The user's conversations, latest first, each with the other athlete, the last message's time and
 * the unread count; a conversation opens in ChatActivity.
 */
class AllMessagesActivity : FirebaseAuthenticateActivity() {
    /**
     * Only update changes this list, and the adapter reads it directly.
     */
    private val conversations = mutableListOf<Conversation>()
    private var conversationsListener: ListenerRegistration? = null

    override fun getScreenNameForAnalytics(): String? = "All Messages"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_messages)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        rvConversations.layoutManager = LinearLayoutManager(this)
        rvConversations.adapter = adapter
    }

    override fun onAuthenticated() {
        launch {
            try {
                // A cancelled load is ignored; any other failure is only logged, and the stored
                // count stays as it was.
                UnreadCountManager.setUnreadCount(this@AllMessagesActivity, repo.getUnreadCount())
            } catch (e: CancellationException) {
                // no-op
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
        // The count is refreshed on every call, but only the first call registers a listener, so
        // changes are never applied twice.
        if (conversationsListener != null) return
        conversationsListener = repo.createConversationsChangedListener(object : OnConversationsChangedCallback {
            override fun onAdded(conversation: Conversation) = update { add(conversation) }

            override fun onModified(conversation: Conversation) = update {
                // A change is applied as remove-then-add by id, so a conversation never seen
                // before is simply added, and the sort in update puts it back in place.
                removeAll { it.id == conversation.id }
                add(conversation)
            }

            // Removing an unknown id leaves the list unchanged.
            override fun onRemoved(conversationId: String) = update { removeAll { it.id == conversationId } }
        })
    }

    private fun update(change: MutableList<Conversation>.() -> Unit) {
        conversations.change()
        // A conversation without a timestamp sorts as time 0 and goes last; for example, times
        // 500, null and 900 order as 900, 500, null.
        conversations.sortByDescending { it.lastMessageTimestamp?.millis ?: 0L }
        // The whole list is redrawn because a sort may move every row.
        adapter.notifyDataSetChanged()
        tvNoConversations.visibility = if (conversations.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onDestroy() {
        super.onDestroy()
        // The listener is null when onAuthenticated never ran, and then there is nothing to
        // remove.
        conversationsListener?.remove()
    }

    private val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_conversation, parent, false)) {}

        override fun getItemCount() = conversations.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val conversation = conversations[position]
            // Missing name parts are dropped, so a user with only a first name shows it without a
            // trailing space.
            val name = listOfNotNull(conversation.user.firstName, conversation.user.lastName).joinToString(" ")
            holder.itemView.tvConversationName.text = name
            // With no timestamp the text is set to null, and the time shows empty.
            holder.itemView.tvConversationTime.text = conversation.lastMessageTimestamp?.toString("MMM d, h:mm a")
            GlideApp.with(holder.itemView.ivConversationPicture)
                .load(conversation.user.profileImage)
                .placeholder(R.drawable.profile_placeholder)
                .into(holder.itemView.ivConversationPicture)
            holder.itemView.tvConversationUnread.text = conversation.unreadCount.toString()
            // The badge text is always set, but the badge is hidden at zero.
            holder.itemView.tvConversationUnread.visibility = if (conversation.unreadCount > 0) View.VISIBLE else View.GONE
            holder.itemView.setOnClickListener {
                // The chat screen gets the conversation id and the same name shown in the row.
                startActivity(Intent(this@AllMessagesActivity, ChatActivity::class.java)
                    .putExtra(ChatActivity.EXTRA_CONVERSATION_ID, conversation.id)
                    .putExtra(ChatActivity.EXTRA_USER_NAME, name))
            }
        }
    }
}
