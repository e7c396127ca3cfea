package ru.dranora.app

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import io.socket.emitter.Emitter
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import org.json.JSONObject
import ru.dranora.app.databinding.ActivityChatBinding
import ru.dranora.app.net.AddMemberRequest
import ru.dranora.app.net.Api
import ru.dranora.app.net.AttachmentDto
import ru.dranora.app.net.CreateInviteRequest
import ru.dranora.app.net.MessageDto
import ru.dranora.app.net.MuteRequest
import ru.dranora.app.net.OutAttachment
import ru.dranora.app.net.ReplyDto
import ru.dranora.app.net.SectionDto
import ru.dranora.app.net.Session
import ru.dranora.app.net.SocketBus
import ru.dranora.app.net.UserDto
import ru.dranora.app.net.absUrl
import ru.dranora.app.net.apiError

/** Экран чата: сообщения, отправка через Outbox, ответы, вложения, голосовые, разделы и участники группы. */
class ChatActivity : AppCompatActivity() {
    lateinit var b: ActivityChatBinding
    var convId = 0L
    var sectionId = 0L
    private var peerId = 0L
    private var peerName = ""
    private var isGroup = false
    private var replyTo: Msg? = null
    private var loadingOlder = false
    private var noOlder = false
    private var searchJob: Job? = null
    private var recorder: MediaRecorder? = null
    private var recFile: File? = null
    private var recStart = 0L
    private var player: MediaPlayer? = null
    private lateinit var adapter: MessageAdapter
    private lateinit var sectionAdapter: SectionAdapter

    private val onNew = Emitter.Listener { args ->
        val o = args.getOrNull(0) as? JSONObject ?: return@Listener
        val m = Gson().fromJson(o.toString(), MessageDto::class.java)
        runOnUiThread { onIncoming(m) }
    }
    private val onRead = Emitter.Listener { args ->
        val o = args.getOrNull(0) as? JSONObject ?: return@Listener
        // Read receipts from other conversations and the user's own receipts are ignored; only the
        // peer's last read id moves the read marks.
        if (o.optLong("conversation_id") != convId || o.optLong("user_id") == Session.meId) return@Listener
        runOnUiThread { adapter.setPeerRead(o.optLong("last_read_id")) }
    }
    private val onSent = Outbox.Listener { item, message, error ->
        runOnUiThread {
            if (item.convId != convId) return@runOnUiThread
            when {
                // A null message means the send failed, so the placeholder row is removed; the
                // generic text is shown when Outbox gives no error.
                message == null -> { adapter.dropPending(item.clientTempId); toast(error ?: "Сообщение не отправлено") }
                // The socket can deliver the server copy before Outbox answers. When that row is
                // already listed, the placeholder is dropped so the message does not show twice.
                adapter.hasId(message.id) -> adapter.dropPending(item.clientTempId)
                // The row keeps its object, so a link card fetched for it still finds it.
                adapter.items.any { it.clientTempId == item.clientTempId } ->
                    adapter.ack(item.clientTempId, message.id, message.createdAt.orEmpty())
                else -> adapter.replacePending(item.clientTempId, Msg.from(message))
            }
        }
    }
    private val pickFiles = registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) VideoPrep.prepare(this, uris, true) { prepared ->
            if (prepared?.isEmpty() == true) toast("Не удалось прочитать файл") else if (prepared != null) sendFiles(prepared)
        }
    }
    private val micPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording() else toast("Нужен доступ к микрофону")
    }
    private var pendingSave: Msg? = null
    private val storagePermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val m = pendingSave ?: return@registerForActivityResult
        if (granted) save(m) else toast("Нет доступа к памяти")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityChatBinding.inflate(layoutInflater)
        setContentView(b.root)
        convId = intent.getLongExtra("conv_id", 0L)
        sectionId = intent.getLongExtra("section_id", 0L)
        peerId = intent.getLongExtra("peer_id", 0L)
        peerName = intent.getStringExtra("peer_name").orEmpty()
        isGroup = intent.getBooleanExtra("is_group", false)
        // Открыт без шапки (уведомление, приглашение) — имя из сохранённого списка чатов.
        if (peerName.isBlank()) fetchConversations()?.firstOrNull { it.id == convId }?.let { c ->
            peerName = if (c.isGroup) c.title else c.peer?.let { Contacts.display(it.nickname, it.phone) } ?: c.title
            // peerId from the intent is kept; the cached chat fills it only when it is missing.
            if (peerId == 0L) peerId = c.peer?.id ?: 0L
        }

        b.peerName.text = peerName
        b.peerStatus.text = if (isGroup) "группа" else status(intent.getBooleanExtra("peer_online", false), intent.getStringExtra("peer_last_seen"))
        b.back.setOnClickListener { finish() }
        // Call buttons appear only in direct chats with a known peer id.
        val direct = !isGroup && peerId != 0L
        b.callAudio.visibility = if (direct) View.VISIBLE else View.GONE
        b.callVideo.visibility = if (direct) View.VISIBLE else View.GONE
        b.callAudio.setOnClickListener { call("audio") }
        b.callVideo.setOnClickListener { call("video") }
        b.groupMenu.setOnClickListener { menu() }

        adapter = MessageAdapter(::onAttachment, ::startReply, ::actions, ::userCard)
        adapter.groupMode = isGroup
        adapter.peerLastRead = intent.getLongExtra("peer_last_read", 0L)
        // stackFromEnd keeps a short conversation anchored to the bottom, next to the input.
        b.list.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        b.list.adapter = adapter
        b.list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // dy < 0 means scrolling up; older history is requested when the first row becomes
                // visible.
                if (dy < 0 && (rv.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() == 0) loadOlder()
            }
        })
        sectionAdapter = SectionAdapter(::pickSection, { sectionDialog(it) }, { sectionDialog(null) })
        b.sectionBar.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        b.sectionBar.adapter = sectionAdapter

        b.send.setOnClickListener { sendText() }
        b.replyCancel.setOnClickListener { clearReply() }
        b.attach.setOnClickListener { pickFiles.launch("*/*") }
        b.mic.setOnClickListener {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) startRecording()
            else micPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
        b.recCancel.setOnClickListener { stopRecording(send = false) }
        b.recSend.setOnClickListener { stopRecording(send = true) }
        b.searchBtn.setOnClickListener { b.searchBar.visibility = View.VISIBLE; b.searchInput.requestFocus() }
        b.searchClose.setOnClickListener {
            searchJob?.cancel()
            b.searchInput.setText("")
            b.searchBar.visibility = View.GONE
            loadMessages()
        }
        b.searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = search(s?.toString()?.trim().orEmpty())
        })

        // Listeners are stored in fields so onDestroy can pass the same instances to off().
        SocketBus.ensure().apply { on("message:new", onNew); on("conversation:read", onRead) }
        SocketBus.connect()
        Outbox.listen(onSent)
        if (isGroup) loadSections(sectionId) else loadMessages()

        // Shared text is queued as an ordinary message; shared URIs are uploaded like picked
        // files.
        intent.getStringExtra("share_text")?.takeIf { it.isNotBlank() }?.let { enqueue(it, null) }
        @Suppress("DEPRECATION")
        intent.getParcelableArrayListExtra<Uri>("share_uris")?.takeIf { it.isNotEmpty() }?.let { sendFiles(it) }
    }

    override fun onResume() {
        super.onResume()
        // The refresh hook is bound only while the screen is in the foreground and removed in
        // onPause.
        MessageHub.bind(convId) { loadMessages() }
    }

    override fun onPause() {
        MessageHub.unbind(convId)
        super.onPause()
    }

    override fun onDestroy() {
        SocketBus.socket?.apply { off("message:new", onNew); off("conversation:read", onRead) }
        Outbox.unlisten(onSent)
        runCatching { recorder?.release() }
        player?.release()
        super.onDestroy()
    }

    /**
     * An unparsable or missing last-seen time gives an empty status line.
     */
    private fun status(online: Boolean, lastSeen: String?): String =
        if (online) "в сети" else parseIso(lastSeen)?.let { "был(а) ${messageTime(lastSeen)}" } ?: ""

    // ── сообщения ──

    private fun loadMessages() {
        val cached = Cache.messages(convId, sectionId)
        // Cached messages are shown at once; the server list then replaces the cache. On a network
        // error only the cached rows stay.
        if (cached.isNotEmpty()) { adapter.setAll(cached.map(Msg::from)); scrollToEnd() }
        noOlder = false
        lifecycleScope.launch {
            try {
                val r = if (isGroup && sectionId != 0L) Api.service.sectionMessages(sectionId) else Api.service.messages(convId)
                val list = r.body()?.messages
                if (r.isSuccessful && list != null) {
                    Cache.saveMessages(convId, sectionId, list)
                    // The list scrolls to the end only when mergeServer returns true.
                    if (adapter.mergeServer(list.map(Msg::from))) scrollToEnd()
                    markRead()
                }
            } catch (e: Exception) { /* нет сети — остаётся кэш */ }
        }
    }

    private fun loadOlder() {
        // The cursor is the oldest server id in the list. Pending rows have id 0 and are skipped,
        // and nothing is requested until at least one row is confirmed.
        val before = adapter.items.firstOrNull { it.id != 0L }?.id ?: return
        // loadingOlder stops repeated scroll events from starting parallel requests; noOlder is
        // set by an empty page and cleared again in loadMessages.
        if (loadingOlder || noOlder) return
        loadingOlder = true
        lifecycleScope.launch {
            try {
                val r = if (isGroup && sectionId != 0L) Api.service.sectionMessages(sectionId, before) else Api.service.messages(convId, before)
                val list = r.body()?.messages.orEmpty()
                if (list.isEmpty()) noOlder = true else adapter.prepend(list.map(Msg::from))
            } catch (e: Exception) { }
            loadingOlder = false
        }
    }

    private suspend fun markRead() {
        runCatching {
            // Reading a section also clears its local unread badge. runCatching drops every
            // failure, including network errors.
            if (isGroup && sectionId != 0L) { Api.service.readSection(sectionId); sectionAdapter.setUnread(sectionId, 0) }
            else Api.service.markRead(convId)
        }
    }

    private fun scrollToEnd() { if (adapter.itemCount > 0) b.list.scrollToPosition(adapter.itemCount - 1) }

    private fun onIncoming(m: MessageDto) {
        if (m.conversationId != convId) return
        val mine = m.senderId == Session.meId
        // A group message for another section only raises that section's unread badge (never for
        // own messages) and is not shown here. Messages without a section id fall through to the
        // current list.
        if (isGroup && m.sectionId != null && m.sectionId != sectionId) {
            if (!mine) sectionAdapter.setUnread(m.sectionId, sectionAdapter.unreadOf(m.sectionId) + 1)
            return
        }
        // Своё сообщение, ещё ждущее ответа Outbox, займёт свою строку, когда тот ответит.
        if (adapter.hasId(m.id) || (mine && adapter.items.any { it.id == 0L && it.clientTempId != null })) return
        adapter.add(Msg.from(m))
        scrollToEnd()
        if (!mine) lifecycleScope.launch { markRead() }
    }

    private fun sendText() {
        val text = b.input.text.toString().trim()
        if (text.isEmpty()) return
        b.input.setText("")
        enqueue(text, null)
    }

    /** Строка «⏳» сразу, отправка — через Outbox. */
    private fun enqueue(body: String, att: OutAttachment?) {
        // The random temp id links the placeholder row to the Outbox result in onSent, where it is
        // acknowledged, replaced or dropped.
        val temp = UUID.randomUUID().toString()
        // The reply target is read before clearReply() resets it, so both the row and the queued
        // item keep it.
        val reply = replyTo
        adapter.add(Msg(0, Session.meId, Session.meNick, body,
            att?.let { AttachmentDto(it.path, it.thumb, it.name, it.mime, it.size, it.kind) }, null,
            clientTempId = temp, replyTo = reply?.let { ReplyDto(it.id, it.senderName, it.body) }))
        clearReply()
        scrollToEnd()
        // A section id is sent only for groups with a selected section; direct chats always send
        // null.
        Outbox.add(OutItem(convId, temp, body, sectionId.takeIf { isGroup && it != 0L }, reply?.id, att))
    }

    // ── ответ, действия, карточка ──

    private fun startReply(m: Msg) {
        // Pending rows have no server id yet, so they cannot be replied to.
        if (m.id == 0L) return
        replyTo = m
        b.replyBarText.text = "${m.senderName}: ${m.body.ifBlank { m.attachment?.name.orEmpty() }}"
        b.replyBar.visibility = View.VISIBLE
        b.input.requestFocus()
    }

    private fun clearReply() {
        replyTo = null
        b.replyBar.visibility = View.GONE
    }

    /**
     * Reply, save and share are offered only for server-confirmed messages; copy only when there
     * is text.
     */
    private fun actions(m: Msg) {
        val acts = mutableListOf<Pair<String, () -> Unit>>()
        if (m.body.isNotBlank()) acts += "Копировать" to {
            getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("message", m.body))
            toast("Скопировано")
        }
        if (m.id != 0L) acts += "Ответить" to { startReply(m) }
        if (m.attachment != null && m.id != 0L) {
            acts += "Сохранить" to { save(m) }
            acts += "Поделиться" to { share(m) }
        }
        AlertDialog.Builder(this).setItems(acts.map { it.first }.toTypedArray()) { _, i -> acts[i].second() }.show()
    }

    private fun save(m: Msg) {
        val att = m.attachment ?: return
        // On older storage rules the message is kept in pendingSave so the permission callback can
        // retry the save.
        if (MediaSaver.needsLegacyPermission() && ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingSave = m
            storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return
        }
        lifecycleScope.launch {
            val place = withContext(Dispatchers.IO) { saveAttachmentPlace(absUrl(att.url)!!, att) }
            toast(if (place != null) "Сохранено: $place" else "Не удалось сохранить")
        }
    }

    private fun share(m: Msg) {
        val att = m.attachment ?: return
        lifecycleScope.launch {
            try {
                download(att.url, cacheFile(m))
                startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType(att.mime.ifBlank { "*/*" })
                    .putExtra(Intent.EXTRA_STREAM, shareAttachmentUri(m))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Поделиться"))
            } catch (e: Exception) {
                toast("Не удалось скачать файл")
            }
        }
    }

    private fun userCard(m: Msg) {
        // No card is shown for the user's own messages or for messages without a sender id.
        if (m.senderId == Session.meId || m.senderId == 0L) return
        lifecycleScope.launch {
            val u = try { Api.service.userCard(m.senderId).body()?.user } catch (e: Exception) { null }
            if (u == null) { toast("Не удалось загрузить профиль"); return@launch }
            val text = listOfNotNull(u.bio.ifBlank { null }, u.phone.ifBlank { null },
                u.groups.takeIf { it.isNotEmpty() }?.let { g -> "Общие группы: " + g.joinToString(", ", transform = SharedGroupTitle) })
            AlertDialog.Builder(this@ChatActivity)
                .setTitle(Contacts.display(u.nickname, u.phone))
                .setMessage(text.joinToString("\n"))
                .setPositiveButton("Написать") { _, _ -> lifecycleScope.launch { openDirectChat(u) } }
                .setNegativeButton("Закрыть", null)
                .show()
        }
    }

    // ── поиск ──

    private fun search(q: String) {
        searchJob?.cancel()
        // Each keystroke cancels the previous search so a slow reply cannot overwrite newer
        // results. Queries shorter than two characters keep the current list.
        if (q.length < 2) return
        searchJob = lifecycleScope.launch {
            try {
                val r = if (isGroup && sectionId != 0L) Api.service.searchSection(sectionId, q) else Api.service.searchMessages(convId, q)
                // Results replace the message list; closing search reloads the normal history.
                if (r.isSuccessful) adapter.setAll(r.body()?.messages.orEmpty().map(Msg::from))
            } catch (e: Exception) { toast("Сеть недоступна") }
        }
    }

    // ── меню чата: участники, приглашение, «не беспокоить» ──

    private fun menu() {
        val acts = mutableListOf<Pair<String, () -> Unit>>()
        if (isGroup) {
            acts += "Участники" to ShowMembersDialogAction(this)
            acts += "Ссылка-приглашение" to { shareInvite() }
        }
        if (Muted.isMuted(this, convId)) acts += "Включить уведомления" to { mute(null) }
        else acts += "Не беспокоить" to {
            // Values are minutes: 8 hours = 8 × 60 = 480, one day = 1440. "Forever" sends 0.
            val options = listOf("1 час" to 60, "8 часов" to 480, "1 день" to 1440, "Навсегда" to 0)
            AlertDialog.Builder(this).setItems(options.map { it.first }.toTypedArray()) { _, i -> mute(options[i].second) }.show()
        }
        AlertDialog.Builder(this).setItems(acts.map { it.first }.toTypedArray()) { _, i -> acts[i].second() }.show()
    }

    /** minutes == null — снять «не беспокоить». */
    private fun mute(minutes: Int?) {
        lifecycleScope.launch {
            try {
                val r = if (minutes == null) Api.service.unmute(convId) else Api.service.mute(convId, MuteRequest(minutes))
                if (!r.isSuccessful) { toast(r.apiError()); return@launch }
                // The local flag follows the server's muted field rather than the button that was
                // pressed.
                Muted.set(this@ChatActivity, convId, r.body()?.muted == true)
                toast(if (minutes == null) "Уведомления включены" else "Уведомления выключены")
            } catch (e: Exception) { toast("Сеть недоступна") }
        }
    }

    private fun shareInvite() {
        lifecycleScope.launch {
            val url = try { Api.service.createInvite(convId, CreateInviteRequest(sectionId.takeIf { it != 0L })).body()?.invite?.url }
                catch (e: Exception) { null }
            if (url.isNullOrBlank()) { toast("Не удалось создать ссылку"); return@launch }
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, url), "Ссылка-приглашение"))
        }
    }

    fun showMembersDialog() {
        lifecycleScope.launch {
            // On success the member list is also cached; on a network error or empty body the
            // cached list is used.
            val body = try { Api.service.members(convId).body()?.also { Cache.saveMembers(convId, it) } } catch (e: Exception) { null }
                ?: fetchGroupMembers()
            if (body == null) { toast("Сеть недоступна"); return@launch }
            val members = body.members
            val box = LinearLayout(this@ChatActivity).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 16, 32, 0) }
            val list = ListView(this@ChatActivity)
            list.adapter = ArrayAdapter(this@ChatActivity, android.R.layout.simple_list_item_1,
                members.map { Contacts.display(it.nickname, it.phone) + if (it.id == body.createdBy) " · создатель" else "" })
            val field = EditText(this@ChatActivity).apply { hint = "Добавить: ник" }
            val results = ArrayList<UserDto>()
            val names = ArrayList<String>()
            val found = ArrayAdapter(this@ChatActivity, android.R.layout.simple_list_item_1, names)
            val foundList = ListView(this@ChatActivity).apply { adapter = found }
            field.addTextChangedListener(MemberSearchWatcher(results, names, found, this@ChatActivity))
            box.addView(list); box.addView(field); box.addView(foundList)
            val builder = AlertDialog.Builder(this@ChatActivity)
                .setTitle("Участники (${members.size})")
                .setView(box)
                .setNegativeButton("Закрыть", null)
                .setNeutralButton("Выйти из группы") { _, _ -> lifecycleScope.launch { leaveGroupRequest() } }
            if (body.canDelete) builder.setPositiveButton("Удалить группу") { _, _ -> lifecycleScope.launch { deleteGroupRequest() } }
            val dlg = builder.show()
            // The index into results relies on MemberSearchWatcher filling results and names in
            // the same order.
            foundList.setOnItemClickListener { _, _, i, _ -> dlg.dismiss(); addMember(results[i]) }
            list.setOnItemClickListener { _, _, i, _ ->
                val u = members[i]
                // Tapping a member removes them only when the user may delete the group, and never
                // removes the user themself.
                if (body.canDelete && u.id != Session.meId) { dlg.dismiss(); removeMember(u) }
            }
        }
    }

    private fun addMember(u: UserDto) {
        lifecycleScope.launch {
            try {
                val r = Api.service.addMember(convId, AddMemberRequest(u.id))
                toast(if (!r.isSuccessful) r.apiError() else if (r.body()?.already == true) "Уже в группе" else "${u.nickname} добавлен(а)")
            } catch (e: Exception) { toast("Сеть недоступна") }
            ShowMembersDialogAction(this@ChatActivity)()
        }
    }

    private fun removeMember(u: UserDto) {
        AlertDialog.Builder(this).setTitle("Удалить ${u.nickname} из группы?")
            .setPositiveButton("Удалить") { _, _ ->
                lifecycleScope.launch {
                    try {
                        val r = Api.service.removeMember(convId, u.id)
                        toast(if (r.isSuccessful) "Удалён(а) из группы" else r.apiError())
                    } catch (e: Exception) { toast("Сеть недоступна") }
                }
            }
            .setNegativeButton("Отмена", null).show()
    }

    // ── разделы группы ──

    fun loadSections(selectId: Long) {
        lifecycleScope.launch {
            val body = try { Api.service.sections(convId).body()?.also { Cache.saveSections(convId, it) } } catch (e: Exception) { null }
                ?: fetchSections()
            val list = body?.sections.orEmpty()
            // Selection order is the requested id, then the current one, then the default section,
            // then the first; an empty list leaves sectionId at 0.
            val pick = list.firstOrNull { it.id == selectId } ?: list.firstOrNull { it.id == sectionId }
                ?: list.firstOrNull { it.isDefault } ?: list.firstOrNull()
            sectionId = pick?.id ?: 0L
            sectionAdapter.submit(list, body?.canManage == true, sectionId)
            // The bar is hidden only when there is a single section and the user cannot manage
            // sections.
            b.sectionBar.visibility = if (list.size > 1 || body?.canManage == true) View.VISIBLE else View.GONE
            loadMessages()
        }
    }

    private fun pickSection(s: SectionDto) {
        if (s.id == sectionId) return
        sectionId = s.id
        sectionAdapter.select(s.id)
        // The old section's rows are cleared first, so nothing from it stays on screen while the
        // new section has no cache.
        adapter.setAll(emptyList())
        loadMessages()
    }

    private fun sectionDialog(section: SectionDto?) {
        lifecycleScope.launch {
            // A failed or empty icon request falls back to a single icon: the section's own icon,
            // or the default one.
            val icons = try { Api.service.sectionIcons().body()?.icons } catch (e: Exception) { null }.orEmpty()
                .ifEmpty { listOf(section?.icon ?: "💬") }
            var icon = section?.icon ?: icons.first()
            val box = LinearLayout(this@ChatActivity).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 16, 32, 0) }
            val name = EditText(this@ChatActivity).apply { hint = "Название раздела"; setText(section?.title.orEmpty()) }
            val row = LinearLayout(this@ChatActivity)
            val chips = icons.map { ic ->
                TextView(this@ChatActivity).apply {
                    text = ic; textSize = 22f; setPadding(12, 8, 12, 8)
                    setOnClickListener { icon = ic; row.children().forEach { c -> c.isSelected = c === this }; }
                    setBackgroundResource(R.drawable.chip_bg)
                    isSelected = ic == icon
                }
            }
            chips.forEach { row.addView(it) }
            box.addView(name); box.addView(row)
            val builder = AlertDialog.Builder(this@ChatActivity)
                .setTitle(if (section == null) "Новый раздел" else "Раздел")
                .setView(box)
                .setPositiveButton("Сохранить", null)
                .setNegativeButton("Отмена", null)
            if (section != null && !section.isDefault) builder.setNeutralButton("Удалить", null)
            val dlg = builder.show()
            // The click listener replaces the one given to the builder after show(), so a blank
            // title keeps the dialog open; the dialog is closed only through SectionSavedDismiss.
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val title = name.text.toString().trim()
                if (title.isEmpty()) toast("Введите название")
                else lifecycleScope.launch { saveSectionRequest(section, title, icon, SectionSavedDismiss(dlg)) }
            }
            // The neutral button exists only for a non-default section, the same condition used
            // when building the dialog.
            if (section != null && !section.isDefault) dlg.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                lifecycleScope.launch { deleteSectionRequest(section, SectionDeletedDismiss(dlg)) }
            }
        }
    }

    private fun LinearLayout.children() = (0 until childCount).map { getChildAt(it) }

    // ── звонки ──

    private fun call(type: String) {
        startActivity(Intent(this, CallActivity::class.java)
            .putExtra("is_caller", true).putExtra("peer_id", peerId).putExtra("peer_name", peerName)
            .putExtra("conv_id", convId).putExtra("call_type", type))
    }

    // ── вложения ──

    private fun onAttachment(m: Msg) {
        val att = m.attachment ?: return
        // Audio is played inline, images and videos open the viewer, and other kinds get the
        // action menu.
        when (att.kind) {
            "audio" -> playVoice(m)
            "image", "video" -> startActivity(Intent(this, MediaViewerActivity::class.java)
                .putExtra("url", att.url).putExtra("kind", att.kind).putExtra("name", att.name).putExtra("mime", att.mime))
            else -> actions(m)
        }
    }

    fun setUpload(text: String, percent: Int) {
        b.uploadBar.visibility = View.VISIBLE
        b.uploadText.text = text
        b.progress.progress = percent
    }

    /**
     * The name comes from the file path, then the provider's DISPLAY_NAME, then the last path
     * segment, and finally "file".
     */
    private fun fileName(uri: Uri): String = if (uri.scheme == "file") File(uri.path!!).name
        else runCatching {
            contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment ?: "file"

    /**
     * A generic octet-stream type from the resolver is ignored in favour of the extension:
     * "IMG.JPG" is looked up as "jpg". A name without a dot gives an empty extension and ends at
     * octet-stream.
     */
    private fun mimeOf(uri: Uri, name: String): String = contentResolver.getType(uri)?.takeIf { it != "application/octet-stream" }
        ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
        ?: "application/octet-stream"

    /** Загрузка файлов по одному, каждый — сообщением с вложением. */
    private fun sendFiles(uris: List<Uri>) {
        // Files are uploaded one at a time. A failed file shows a toast and the loop moves on; the
        // upload bar is hidden once after all of them.
        lifecycleScope.launch {
            uris.forEachIndexed { i, uri ->
                val name = fileName(uri)
                val mime = mimeOf(uri, name)
                try {
                    val (file, temp) = sendPreparedSource(uri)
                    val r = uploadPart(MultipartBody.Part.createFormData("file", name,
                        ProgressBody(mime.toMediaTypeOrNull(), file.length(), { file.inputStream() }, SendPreparedProgress(this@ChatActivity, i, uris.size))))
                    if (temp) file.delete()
                    val u = r.body()
                    if (r.isSuccessful && u != null) enqueue("", OutAttachment(u.path, u.thumb, u.name, u.mime, u.size, u.kind))
                    else toast(r.apiError())
                } catch (e: Exception) {
                    toast("Не удалось отправить $name")
                }
            }
            b.uploadBar.post { b.uploadBar.visibility = View.GONE }
        }
    }

    /** Скачать файл по адресу сервера в [dest]. */
    private suspend fun download(url: String, dest: File): File = withContext(Dispatchers.IO) {
        Api.okHttpClient.newCall(Request.Builder().url(absUrl(url)!!).build()).execute().use { r ->
            if (!r.isSuccessful) throw java.io.IOException("HTTP ${r.code}")
            dest.outputStream().use { out -> r.body!!.byteStream().copyTo(out) }
        }
        dest
    }

    /** Файл вложения в кэше приложения. */
    private fun cacheFile(m: Msg): File =
        File(File(cacheDir, "attachments").apply { mkdirs() }, "${m.id}_${m.attachment?.name ?: "file"}")

    /** Uri скачанного вложения для других приложений (через FileProvider). */
    fun cachedUri(m: Msg): Uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", cacheFile(m))

    suspend fun downloadVoice(url: String): File =
        download(url, File(File(cacheDir, "voice").apply { mkdirs() }, url.substringAfterLast('/')))

    /** Локальный файл для отправки: file:// как есть, остальное копируется в кэш (true — копия). */
    suspend fun localFile(uri: Uri): Pair<File, Boolean> = withContext(Dispatchers.IO) {
        if (uri.scheme == "file") return@withContext File(uri.path!!) to false
        val f = File(File(cacheDir, "uploads").apply { mkdirs() }, "up_${System.nanoTime()}")
        contentResolver.openInputStream(uri)!!.use { input -> f.outputStream().use { input.copyTo(it) } }
        f to true
    }

    // ── голосовые ──

    private val recTick = object : Runnable {
        override fun run() {
            // Elapsed whole seconds shown as minutes and seconds: 75 s gives "● 1:15". The
            // runnable posts itself again every second until stopRecording removes it.
            val s = (SystemClock.elapsedRealtime() - recStart) / 1000
            b.recTime.text = "● %d:%02d".format(s / 60, s % 60)
            b.recTime.postDelayed(this, 1000)
        }
    }

    private fun startRecording() {
        val f = File(File(cacheDir, "voice").apply { mkdirs() }, "rec_${System.currentTimeMillis()}.m4a")
        try {
            f.createNewFile()
            @Suppress("DEPRECATION")
            recorder = (if (Build.VERSION.SDK_INT >= 31) MediaRecorder(this) else MediaRecorder()).apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(f.absolutePath)
                prepare()
                start()
            }
        } catch (e: Exception) {
            // On a failed start the recorder and the empty file are released and deleted, and
            // recFile stays null.
            recorder?.release(); recorder = null; f.delete()
            toast("Не удалось начать запись")
            return
        }
        recFile = f
        recStart = SystemClock.elapsedRealtime()
        b.composerBar.visibility = View.GONE
        b.recBar.visibility = View.VISIBLE
        recTick.run()
    }

    private fun stopRecording(send: Boolean) {
        b.recTime.removeCallbacks(recTick)
        // stop() throws when no audio data was captured, for example after a very short tap; the
        // recorder is released anyway.
        runCatching { recorder?.stop() }
        recorder?.release()
        recorder = null
        b.recBar.visibility = View.GONE
        b.composerBar.visibility = View.VISIBLE
        // Without a started recording there is nothing to send or delete, but the bars are still
        // reset.
        val f = recFile ?: return
        recFile = null
        if (!send) { f.delete(); return }
        lifecycleScope.launch {
            try {
                val bytes = withContext(Dispatchers.IO) { readVoiceBytes(f) }
                val r = uploadPart(MultipartBody.Part.createFormData("file", f.name,
                    ProgressBody("audio/mp4".toMediaTypeOrNull(), bytes.size.toLong(), { bytes.inputStream() }, VoiceUploadProgress(this@ChatActivity))))
                val u = r.body()
                if (r.isSuccessful && u != null) enqueue("", OutAttachment(u.path, u.thumb, u.name, u.mime, u.size, "audio"))
                else toast(r.apiError())
            } catch (e: Exception) {
                toast("Не удалось отправить голосовое")
            }
            // The recording is deleted after the attempt, whether or not the upload succeeded.
            f.delete()
            b.uploadBar.post { b.uploadBar.visibility = View.GONE }
        }
    }

    private fun playVoice(m: Msg) {
        // Any current playback is released first; tapping the message that is playing just stops
        // it.
        player?.release()
        player = null
        if (adapter.playingAudioId == m.id) { adapter.setPlayingAudio(0); return }
        val att = m.attachment ?: return
        lifecycleScope.launch {
            try {
                val f = downloadVoiceFile(att.url)
                player = MediaPlayer().apply {
                    setDataSource(f.absolutePath)
                    // On completion the player releases itself and clears the playing mark.
                    setOnCompletionListener { release(); player = null; adapter.setPlayingAudio(0) }
                    prepare()
                    start()
                }
                adapter.setPlayingAudio(m.id)
            } catch (e: Exception) {
                toast("Не удалось воспроизвести")
            }
        }
    }

    /** Тело загрузки, сообщающее, сколько байт ушло. */
    private class ProgressBody(
        private val type: MediaType?, private val length: Long,
        private val open: () -> java.io.InputStream, private val progress: (Long, Long) -> Unit,
    ) : RequestBody() {
        override fun contentType() = type
        override fun contentLength() = length
        /**
         * open() is called on every write, so the body can be written more than once. Progress
         * fires after each chunk of up to 64 KiB: a 150 KiB file reports 64, 128 and 150 KiB.
         */
        override fun writeTo(sink: BufferedSink) {
            open().use { input ->
                val buf = ByteArray(64 * 1024)
                var sent = 0L
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    sink.write(buf, 0, n)
                    sent += n
                    progress(sent, length)
                }
            }
        }
    }
}
