/*
 * Renders the conversation list. submit replaces the whole item list and redraws it.
 * onBindViewHolder derives each row's name, avatar, time, preview and unread badge from a
 * ConversationDto, and clicks are passed back through the two constructor callbacks.
 */
package ru.dranora.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import ru.dranora.app.databinding.ItemConversationBinding
import ru.dranora.app.net.ConversationDto

/** Адаптер списка бесед (имя, аватар, последнее сообщение, время, непрочитанное). */
class ConversationAdapter(
    private val onClick: (ConversationDto) -> Unit,
    private val onLongClick: (ConversationDto) -> Unit = {}
) : RecyclerView.Adapter<ConversationAdapter.VH>() {

    private val items = mutableListOf<ConversationDto>()

    // Copies the list, so later changes to the caller's list do not affect rows until the next
    // submit; every submit rebinds all rows.
    fun submit(list: List<ConversationDto>) {
        items.clear(); items.addAll(list); notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val b = ItemConversationBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VH(b)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val c = items[position]
        // имя: у группы — её название, у ЛС — имя из телефонной книги, иначе никнейм
        val name =
            if (c.isGroup) c.title?.takeIf { it.isNotBlank() } ?: "Группа"
            else c.peer?.let { Contacts.display(it.nickname, it.phone) } ?: "Беседа"
        // Group avatars ignore the name; direct chats get the resolved name and the peer's avatar
        // info.
        if (c.isGroup) Avatars.bindGroup(holder.b.avatar, holder.b.avatarPhoto)
        else Avatars.bind(holder.b.avatar, holder.b.avatarPhoto, name, c.peer?.avatarInfo)
        holder.b.name.text = name
        holder.b.mutedMark.visibility = if (c.muted) View.VISIBLE else View.GONE
        val t = c.updatedAt
        holder.b.time.text = messageTime(t)
        // предпросмотр: в группе спереди имя автора
        val lm = c.lastMessage
        val atc = lm?.attachment
        // An attachment takes precedence over text: one named doc.pdf previews as the clip sign
        // plus doc.pdf whatever the body is, and a blank attachment name falls back to the
        // placeholder.
        val body =
            if (lm == null) ""
            else when {
                atc != null -> "📎 " + atc.name.ifBlank { "вложение" }
                // If the rich text cannot be flattened and plain returns null, the plain body is
                // used.
                lm.bodyRich != null -> RichText.plain(lm.bodyRich) ?: lm.body
                else -> lm.body
            }
        holder.b.preview.text =
            if (c.isGroup && lm != null && lm.sender.isNotEmpty()) "${lm.sender}: $body" else body
        // The badge shows the count, so 3 unread gives "3"; zero or a negative count hides it.
        if (c.unread > 0) {
            holder.b.badge.visibility = View.VISIBLE
            holder.b.badge.text = c.unread.toString()
        } else holder.b.badge.visibility = View.GONE
        // Listeners are set on every bind so a recycled row reports its current conversation; the
        // long click returns true to consume the event.
        holder.b.root.setOnClickListener { onClick(c) }
        holder.b.root.setOnLongClickListener { onLongClick(c); true }
    }

    inner class VH(val b: ItemConversationBinding) : RecyclerView.ViewHolder(b.root)
}
