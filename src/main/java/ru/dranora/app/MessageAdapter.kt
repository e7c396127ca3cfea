/*
 * Feeds a RecyclerView chat list from the mutable items list, which each mutator changes in place
 * and then reports with the matching notify call so rows stay in step with positions.
 * onBindViewHolder draws one row from a Msg plus adapter-wide state (groupMode, peerLastRead,
 * playingAudioId): side, reply preview, markup, link card, attachment kind and delivery mark.
 * Async work (link-card fetch, image ratio measurement, full reply text) finds its row again by
 * object identity, because positions shift and pending rows all share id 0. Outgoing messages
 * enter with id 0 and a clientTempId, then ack, replacePending or dropPending settle them.
 */
package ru.dranora.app

import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.target.Target
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import ru.dranora.app.databinding.ItemMessageBinding
import ru.dranora.app.net.Api
import ru.dranora.app.net.AttachmentDto
import ru.dranora.app.net.OgCache
import ru.dranora.app.net.OgResponse
import ru.dranora.app.net.ReplyDto
import ru.dranora.app.net.Session
import ru.dranora.app.net.absUrl

/**
 * Each callback receives the tapped row's Msg; onAttachmentClick is required, the others default
 * to doing nothing.
 */
class MessageAdapter(
    private val onAttachmentClick: (Msg) -> Unit,
    private val onReply: (Msg) -> Unit = {},
    private val onActions: (Msg) -> Unit = {},
    private val onAvatar: (Msg) -> Unit = {}
) : RecyclerView.Adapter<MessageAdapter.VH>() {
    // Public and mutable; changes made by callers directly, not through these methods, need their
    // own notify call.
    val items = mutableListOf<Msg>()
    // Main dispatcher so the reply fetch can write to Msg and notify on the UI thread;
    // SupervisorJob keeps one failed launch from cancelling the others.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    var groupMode: Boolean = false
    // Highest message id the peer has read; own messages with an id at or below it show a double
    // check.
    var peerLastRead: Long = 0
    // id аудио, которое сейчас проигрывается — по нему рисуем ⏸ на этом пузыре
    var playingAudioId: Long = 0
        private set

    // Redraws every row because both the previously playing and the newly playing bubble must
    // change; the same id again is a no-op. Passing 0 clears playback, since a row with id 0 never
    // counts as playing.
    fun setPlayingAudio(id: Long) {
        if (playingAudioId == id) return
        playingAudioId = id
        notifyDataSetChanged()
    }

    // Setting isEdited also makes bind ignore the stored markup, so the new plain body is shown;
    // unknown ids are ignored.
    fun editMessage(id: Long, body: String) {
        val idx = items.indexOfFirst { it.id == id }
        if (idx >= 0) {
            items[idx].body = body
            items[idx].isEdited = true
            notifyItemChanged(idx)
        }
    }

    fun removeById(id: Long) {
        val idx = items.indexOfFirst { it.id == id }
        if (idx >= 0) {
            items.removeAt(idx)
            notifyItemRemoved(idx)
        }
    }

    // Only moves forward: a lastId of 5 after 8 is ignored, so a late read receipt cannot turn ✓✓
    // back into ✓.
    fun setPeerRead(lastId: Long) {
        if (lastId <= peerLastRead) return
        peerLastRead = lastId
        notifyDataSetChanged()
    }

    // Id 0 marks pending rows, so it is never reported as present even when such rows exist.
    fun hasId(id: Long): Boolean = id != 0L && items.any { it.id == id }
    fun setAll(list: List<Msg>) {
        items.clear(); items.addAll(list); notifyDataSetChanged()
    }

    // Сверка со списком с сервера: список заменяется серверным,
    // локально-ожидающие записи (id==0, ещё не подтверждены сервером) сохраняются в конце.
    // Возвращает true, если набор id/порядок изменился.
    fun mergeServer(server: List<Msg>): Boolean {
        // Taken before replacement and includes pending zeros. Example: old [5, 6, 0] and server
        // [5, 6, 7] with the pending row gone from Outbox gives [5, 6, 7], so true; server [5, 6]
        // with it kept gives [5, 6, 0], so false.
        val oldServerIds = items.map { it.id }
        // сохраняем локально-ожидающие записи (id==0), которые ещё есть в Outbox
        val pendingTemp = items.filter {
            // A pending row survives only while Outbox still holds its temp id; any other id-0 row
            // is dropped here.
            it.id == 0L && it.clientTempId != null && Outbox.has(it.clientTempId)
        }
        val all = ArrayList<Msg>(server.size + pendingTemp.size)
        all.addAll(server)
        all.addAll(pendingTemp)
        items.clear()
        items.addAll(all)
        notifyDataSetChanged()
        val newServerIds = all.map { it.id }
        return oldServerIds != newServerIds
    }

    // Inserted at the front in the given order; every existing row's position shifts by list.size.
    fun prepend(list: List<Msg>) {
        items.addAll(0, list)
        notifyItemRangeInserted(0, list.size)
    }

    // Returns the new row's index, the last position.
    fun add(msg: Msg): Int {
        items.add(msg)
        notifyItemInserted(items.size - 1)
        return items.size - 1
    }

    fun ack(clientTempId: String, realId: Long, createdAt: String) {
        val idx = items.indexOfFirst { it.clientTempId == clientTempId }
        if (idx >= 0) {
            // The server's id and time replace the pending ones, so the row leaves the pending
            // state. The object stays the same, which keeps identity lookups working.
            items[idx].id = realId
            items[idx].createdAt = createdAt
            notifyItemChanged(idx)
        }
    }

    // Заменить локальное ожидающее сообщение на реальное
    fun replacePending(clientTempId: String, real: Msg) {
        // Unlike ack this swaps the object, so identity lookups started for the old Msg no longer
        // find it. With no pending match, the message is appended unless a row with its id already
        // exists, so one already delivered by a server refresh is not added twice.
        val idx = items.indexOfFirst { it.clientTempId == clientTempId }
        if (idx >= 0) {
            items[idx] = real
            notifyItemChanged(idx)
        } else if (!hasId(real.id)) {
            add(real)
        }
    }

    fun dropPending(clientTempId: String) {
        val idx = items.indexOfFirst { it.clientTempId == clientTempId }
        if (idx >= 0) {
            items.removeAt(idx)
            notifyItemRemoved(idx)
        }
    }

    inner class VH(val b: ItemMessageBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(ItemMessageBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    // Holders are recycled, so each visibility is set on both branches of a choice rather than
    // only when shown.
    override fun onBindViewHolder(holder: VH, position: Int) {
        val m = items[position]
        val mine = m.senderId == Session.meId
        holder.b.row.gravity = if (mine) Gravity.END else Gravity.START
        // аватар: для своих сообщений — мой
        Avatars.bind(
            holder.b.avaText, holder.b.avaPhoto,
            if (mine) Session.meNick else m.senderName,
            if (mine) Session.meAvatar else m.senderAvatar
        )
        holder.b.avaBox.setOnClickListener { onAvatar(m) }
        holder.b.bubble.setBackgroundResource(if (mine) R.drawable.bubble_out else R.drawable.bubble_in)
        // Clips the content, such as images, to the bubble background's outline.
        holder.b.bubble.clipToOutline = true
        val ctx = holder.b.root.context

        // Цитируемое сообщение — разворачиваем по тапу (полный текст лениво с сервера)
        val rep = m.replyTo
        if (rep != null) {
            holder.b.replyPreview.visibility = View.VISIBLE
            holder.b.replySender.text = rep.sender
            if (m.replyExpanded) {
                // Until the full text arrives, the expanded quote shows the short preview text
                // with no line limit.
                holder.b.replyText.text = m.replyFullText ?: rep.text
                holder.b.replyText.maxLines = Int.MAX_VALUE
                holder.b.replyText.ellipsize = null
            } else {
                holder.b.replyText.text = rep.text
                holder.b.replyText.maxLines = 1
                holder.b.replyText.ellipsize = android.text.TextUtils.TruncateAt.END
            }
            holder.b.replyPreview.setOnClickListener { toggleReply(m, rep) }
        } else {
            holder.b.replyPreview.visibility = View.GONE
        }

        // Цвет текста и ссылки «Ответ»/«Действия»
        holder.b.body.setTextColor(ctx.getColor(R.color.text))
        holder.b.replyLink.visibility = View.VISIBLE
        holder.b.replyLink.setOnClickListener { onReply(m) }
        holder.b.actionsLink.visibility = View.VISIBLE
        holder.b.actionsLink.setOnClickListener { onActions(m) }

        // Имя отправителя в группе (только чужие сообщения)
        if (groupMode && !mine && m.senderName.isNotEmpty()) {
            holder.b.senderName.visibility = View.VISIBLE
            holder.b.senderName.text = m.senderName
        } else {
            holder.b.senderName.visibility = View.GONE
        }

        // Текст: если есть разметка и сообщение не правлено/не удалено — рисуем её, иначе plain
        // Markup is shown only for an unedited, undeleted message. After an edit only the plain
        // body is updated, so the old markup would be stale.
        val rich = m.bodyRich?.takeIf { !m.isEdited && !m.isDeleted }
        // A blank body hides the text view, for example on an attachment-only message.
        if (m.body.isNotBlank()) {
            holder.b.body.visibility = View.VISIBLE
            if (rich != null) {
                holder.b.body.text = RichText.render(rich)
                holder.b.body.movementMethod = android.text.method.LinkMovementMethod.getInstance()
            } else {
                holder.b.body.text = m.body
            }
        } else {
            holder.b.body.visibility = View.GONE
        }

        // OG-карточка по первой ссылке в тексте (для разметки — по её plain-тексту)
        holder.b.ogCard.visibility = View.GONE
        // The link is searched in the plain text of the markup when the markup is shown, otherwise
        // in the body.
        val url = OgCache.firstUrl(rich?.let { RichText.plain(it) } ?: m.body)
        if (url != null) {
            // found with null data marks a known miss, which is neither drawn nor fetched again.
            val (found, data) = OgCache.cached(url)
            if (data != null) bindOg(holder, data, url)
            else if (!found) OgCache.fetch(url) {
                // Looked up by identity because by the time the fetch ends the row may have moved
                // or the holder been reused for another message.
                val i = items.indexOfFirst { x -> x === m }
                if (i >= 0) notifyItemChanged(i)
            }
        }

        // Вложение
        val att = m.attachment
        // Hidden up front; only the audio branch shows it.
        holder.b.attachAudio.visibility = View.GONE
        // Branch order matters: the specific kinds come before the catch-all att != null branch.
        when {
            att != null && att.kind == "image" -> {
                holder.b.mediaWrap.visibility = View.VISIBLE
                holder.b.playIcon.visibility = View.GONE
                holder.b.attachFile.visibility = View.GONE
                bindMedia(holder, m, att)
            }
            att != null && att.kind == "video" -> {
                holder.b.mediaWrap.visibility = View.VISIBLE
                holder.b.playIcon.visibility = View.VISIBLE
                holder.b.attachFile.visibility = View.GONE
                bindMedia(holder, m, att)
            }
            att != null && att.kind == "audio" -> {
                // Голосовое/аудио — кнопка ⏸/▶ в зависимости от текущего проигрывания
                holder.b.mediaWrap.visibility = View.GONE
                holder.b.attachFile.visibility = View.GONE
                holder.b.attachAudio.visibility = View.VISIBLE
                // A pending message (id 0) never shows as playing, matching how setPlayingAudio
                // treats 0.
                val playing = m.id != 0L && m.id == playingAudioId
                holder.b.audioPlay.text = if (playing) "⏸" else "▶"   // ⏸ : ▶
                holder.b.audioLabel.text = "Голосовое · ${humanSize(att.size)}"
                holder.b.audioPlay.setOnClickListener { onAttachmentClick(m) }
                // и тап по плашке тоже
                holder.b.attachAudio.setOnClickListener { onAttachmentClick(m) }
            }
            att != null -> {
                holder.b.mediaWrap.visibility = View.GONE
                holder.b.attachFile.visibility = View.VISIBLE
                holder.b.attachFile.text = "📄 ${att.name}  ${humanSize(att.size)}"
                holder.b.attachFile.setOnClickListener { onAttachmentClick(m) }
            }
            else -> {
                holder.b.mediaWrap.visibility = View.GONE
                holder.b.attachFile.visibility = View.GONE
            }
        }

        val edited = if (m.isEdited) "ред. " else ""
        // Example with peerLastRead 15: id 0 gives ⏳, id 12 gives ✓✓, id 20 gives ✓; other
        // people's messages get no mark.
        val status = if (mine) {
            // ожидает отправки: id ещё не подтверждён сервером (id==0)
            val pendingOut = m.id == 0L
            if (pendingOut) "  ⏳"
            else if (m.id <= peerLastRead) "  ✓✓" else "  ✓"
        } else ""
        holder.b.time.text = edited + messageTime(m.createdAt) + status
    }

    private fun bindMedia(holder: VH, m: Msg, att: AttachmentDto) {
        val ctx = holder.b.root.context
        // The thumbnail is preferred and also keys the stored ratio.
        val loadUrl = att.thumb.ifBlank { att.url }
        // Uses the ratio stored for this URL, or 4:3 until the image has been decoded once.
        val (w, h) = MediaRatios.box(ctx, MediaRatios.get(loadUrl) ?: 4f / 3f)
        holder.b.attachImage.layoutParams =
            (holder.b.attachImage.layoutParams as FrameLayout.LayoutParams).also { it.width = w; it.height = h }
        Glide.with(holder.b.attachImage).load(absUrl(loadUrl))
            .listener(object : com.bumptech.glide.request.RequestListener<Drawable> {
                override fun onResourceReady(r: Drawable, mo: Any, t: Target<Drawable>, ds: DataSource, fr: Boolean): Boolean {
                    // When put returns true, the row is rebound through post, outside the current
                    // layout pass, so the box takes the real ratio; returning false lets Glide set
                    // the drawable itself.
                    if (MediaRatios.put(loadUrl, r.intrinsicWidth, r.intrinsicHeight))
                        holder.b.root.post { val i = items.indexOfFirst { it === m }; if (i >= 0) notifyItemChanged(i) }
                    return false
                }
                // Returning false leaves failure handling to Glide.
                override fun onLoadFailed(e: GlideException?, mo: Any?, t: Target<Drawable>, fr: Boolean): Boolean = false
            })
            .into(holder.b.attachImage)
        holder.b.mediaWrap.setOnClickListener { onAttachmentClick(m) }
    }

    private fun toggleReply(m: Msg, rep: ReplyDto) {
        // Each tap flips the state; the server is asked only when expanding a quote whose full
        // text is still unknown.
        m.replyExpanded = !m.replyExpanded
        if (m.replyExpanded && m.replyFullText == null) {
            // полный текст цитируемого: загружаем его с сервера (лениво, по явному тапу)
            scope.launch {
                val full = try {
                    val r = Api.service.message(rep.id)
                    // An unsuccessful response, a null body or blank text all fall back to the
                    // preview, so replyFullText becomes non-null and the quote is not fetched
                    // again.
                    if (r.isSuccessful) r.body()?.body?.ifBlank { rep.text } ?: rep.text else rep.text
                } catch (e: Exception) { rep.text }
                m.replyFullText = full
                refresh(m)
            }
        }
        // Runs at once so the quote expands with the short text while the fetch is pending.
        refresh(m)
    }

    private fun refresh(m: Msg) {
        val idx = items.indexOfFirst { it === m }
        if (idx >= 0) notifyItemChanged(idx)
    }

    private fun bindOg(holder: VH, d: OgResponse, url: String) {
        holder.b.ogCard.visibility = View.VISIBLE
        holder.b.ogTitle.text = d.title
        holder.b.ogDesc.text = d.description
        holder.b.ogDesc.visibility = if (d.description.isBlank()) View.GONE else View.VISIBLE
        // Opens the card's own URL when it has one, else the link found in the message.
        val link = d.url.ifBlank { url }
        holder.b.ogSite.text = d.siteName.ifBlank {
            // Without a site name the host is shown; a parse failure or a missing host gives an
            // empty label.
            try { Uri.parse(link).host ?: "" } catch (e: Exception) { "" }
        }
        if (d.image.isNotBlank()) {
            holder.b.ogImage.visibility = View.VISIBLE
            Glide.with(holder.b.ogImage).load(d.image).into(holder.b.ogImage)
        } else holder.b.ogImage.visibility = View.GONE
        holder.b.ogCard.setOnClickListener {
            // Exceptions from starting the activity, such as no app to handle the link, are
            // swallowed so the tap does nothing.
            try { it.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link))) } catch (e: Exception) {}
        }
    }
}
