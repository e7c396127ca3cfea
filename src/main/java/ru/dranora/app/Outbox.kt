package ru.dranora.app

import android.content.Context
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import ru.dranora.app.net.MessageDto
import ru.dranora.app.net.OutAttachment
import ru.dranora.app.net.SendMessageRequest
import ru.dranora.app.net.apiError

/** Исходящее сообщение, ждущее отправки. */
data class OutItem(
    val convId: Long,
    val clientTempId: String,
    val body: String = "",
    val sectionId: Long? = null,
    val replyToId: Long? = null,
    val attachment: OutAttachment? = null,
)

/**
 * Очередь исходящих: сообщения уходят по порядку, очередь живёт на диске и переживает
 * перезапуск. Сетевая ошибка оставляет сообщение в очереди (повтор — при возврате сети или
 * через OutboxJob), отказ сервера убирает его.
 */
object Outbox {
    /** Итог отправки: message — принятое сервером сообщение, либо error — текст отказа. */
    fun interface Listener { fun onResult(item: OutItem, message: MessageDto?, error: String?) }

    private lateinit var appContext: Context
    private val items = mutableListOf<OutItem>()
    private val listeners = mutableListOf<Listener>()
    private val gson = Gson()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val lock = Mutex()
    @Volatile var flushing = false

    private fun file() = File(appContext.filesDir, "outbox.json")

    fun init(context: Context) {
        appContext = context.applicationContext
        val saved = runCatching { gson.fromJson<List<OutItem>>(file().readText(), OutItemListType().type) }.getOrNull()
        synchronized(items) { items.clear(); items.addAll(saved.orEmpty()) }
    }

    fun add(item: OutItem) {
        synchronized(items) { items.add(item); save() }
        flush()
    }

    fun has(tempId: String): Boolean = synchronized(items) { items.any { it.clientTempId == tempId } }

    fun isEmpty(): Boolean = synchronized(items) { items.isEmpty() }

    fun listen(l: Listener) = synchronized(listeners) { listeners.add(l) }

    fun unlisten(l: Listener) = synchronized(listeners) { listeners.remove(l) }

    fun flush() {
        if (!::appContext.isInitialized || isEmpty()) return
        scope.launch { flushOutbox() }
    }

    /** Отправляет очередь по порядку; вызывается под [lock] (flushOutbox). */
    suspend fun drain() {
        while (true) {
            val item = synchronized(items) { items.firstOrNull() } ?: return
            val req = SendMessageRequest(item.body, item.clientTempId, item.sectionId, item.replyToId, item.attachment)
            val r = try { sendMessage(item, req) } catch (e: Exception) { null }
            // Нет сети, сессии или сервер сбоит — ждём следующей попытки.
            if (r == null || r.code() == 401 || r.code() >= 500) { OutboxJob.schedule(appContext); return }
            synchronized(items) { items.remove(item); save() }
            val message = r.body()?.message?.takeIf { r.isSuccessful }
            val error = if (message == null) r.apiError() else null
            synchronized(listeners) { listeners.toList() }.forEach { it.onResult(item, message, error) }
        }
    }

    private fun save() { runCatching { file().writeText(gson.toJson(items)) } }
}
