/*
 * Shows chat messages in a RecyclerView with two row layouts, one for the current user's messages
 * and one for the other participant's. getItemViewType picks the layout by comparing each
 * message's user id to UserManager.userId, and onCreateViewHolder inflates the matching holder.
 * Each holder then binds the text and the matching profile URL. New messages arrive only through
 * add, which needs the adapter to be attached first so it can read the layout manager.
 */
package com.pi.reperformance.chat

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pi.reperformance.GlideApp
import com.pi.reperformance.R
import com.pi.reperformance.core.models.Message
import com.pi.reperformance.managers.UserManager

import de.hdodenhof.circleimageview.CircleImageView

class ChatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val VIEW_TYPE_MINE = 0
        const val VIEW_TYPE_THEIRS = 1
    }

    /**
     * Set in onAttachedToRecyclerView; add throws UninitializedPropertyAccessException if it is
     * called before the adapter is attached.
     */
    private lateinit var recyclerView: RecyclerView

    private val messages = mutableListOf<Message>()
    /**
     * The holders read these at bind time. Setting them does not notify the adapter, so a new URL
     * shows only on rows bound afterwards.
     */
    var myProfileUrl: String? = null
    var theirProfileUrl: String? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun getItemCount(): Int {
        return messages.size
    }

    override fun getItemViewType(position: Int): Int {
        // A message whose userId equals UserManager.userId is mine (0); any other message is
        // theirs (1).
        return when (messages[position].userId != UserManager.userId) {
            false -> VIEW_TYPE_MINE
            true -> VIEW_TYPE_THEIRS
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_MINE -> MyChatHolder(parent)
            VIEW_TYPE_THEIRS -> TheirChatHolder(parent)
            else -> throw IllegalArgumentException("ChatAdapter not set up correctly")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is MyChatHolder -> holder.bindView(messages[position])
            is TheirChatHolder -> holder.bindView(messages[position])
        }
    }

    /**
     * Adds the new messages to the top of the existing messages, and scrolls back to the top
     * if the user was at the top before the insert.
     */
    fun add(newMessages: List<Message>) {
        // The cast throws ClassCastException unless the list uses a LinearLayoutManager.
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        // Read before the insert, since the first visible position shifts afterwards. With no
        // items it is NO_POSITION (-1), so the first batch does not trigger the scroll.
        val previousFirstVisibleItem = layoutManager.findFirstVisibleItemPosition()

        // The batch keeps its order ahead of the existing items: [A, B] plus [C, D] gives [C, D,
        // A, B].
        messages.addAll(0, newMessages)
        notifyItemRangeInserted(0, newMessages.size)

        if (previousFirstVisibleItem == 0) {
            layoutManager.scrollToPositionWithOffset(0, 0)
        }
    }

    inner class MyChatHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.cell_my_chat, parent, false)
    ) {
        fun bindView(message: Message) {
            itemView.findViewById<AppCompatTextView>(R.id.tvChatText).text = message.text

            GlideApp.with(itemView.findViewById<CircleImageView>(R.id.ivChatPicture))
                .load(myProfileUrl)
                .placeholder(R.drawable.profile_placeholder)
                .into(itemView.findViewById<CircleImageView>(R.id.ivChatPicture))
        }
    }

    inner class TheirChatHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.cell_their_chat, parent, false)
    ) {
        fun bindView(message: Message) {
            itemView.findViewById<AppCompatTextView>(R.id.tvChatText).text = message.text

            GlideApp.with(itemView.findViewById<CircleImageView>(R.id.ivChatPicture))
                .load(theirProfileUrl)
                .placeholder(R.drawable.profile_placeholder)
                .into(itemView.findViewById<CircleImageView>(R.id.ivChatPicture))
        }
    }
}
