package ru.dranora.app

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.reflect.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import ru.dranora.app.net.ConversationDto
import ru.dranora.app.net.MembersResponse
import ru.dranora.app.net.MessageDto
import ru.dranora.app.net.SectionsResponse
import ru.dranora.app.net.Session
import ru.dranora.app.net.UserDto

/**
 * Лёгкий кэш/оффлайн: последние чаты, сообщения и разделы живут на диске и отдаются
 * без обращения к сети. Данные изолированы под пользователя:
 * при смене аккаунта кэш сам очищается (см. [ensureOwner]) — чужое не протечёт.
 *
 * Запись на диск — на фоновом потоке.
 */
object Cache {
    private const val PREFS = "dranora_cache"
    private const val KEY_OWNER = "owner"
    /**
     * At most this many newest messages are kept per chat and section; a longer list keeps only
     * its last 200.
     */
    private const val KEEP = 200
    private lateinit var appContext: Context

    private val gson = Gson()
    private val CONVS_TYPE = object : TypeToken<List<ConversationDto>>() {}.type
    private val MSGS_TYPE = object : TypeToken<List<MessageDto>>() {}.type

    /** Папка кэша на диске (создаётся при необходимости). */
    private fun getDir(): File = File(appContext.filesDir, "offline").also { it.mkdirs() }

    // Фоновая запись. SupervisorJob: упавшая запись не убивает остальные. Один поток за раз:
    // записи одного файла идут по очереди, и более новая не перезаписывается старой.
    @OptIn(ExperimentalCoroutinesApi::class)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    // ── Чаты ──

    fun saveConversations(list: List<ConversationDto>) = write("convs.json", list)

    fun conversations(): List<ConversationDto> = read("convs.json", CONVS_TYPE) ?: emptyList()

    // ── Сообщения (по чату и разделу; храним только хвост) ──

    fun saveMessages(convId: Long, sectionId: Long, list: List<MessageDto>) {
        // An empty list never overwrites the stored tail, so an empty response keeps the last
        // cached messages.
        if (list.isEmpty()) return
        write(msgsName(convId, sectionId), list.takeLast(KEEP))
    }

    fun messages(convId: Long, sectionId: Long): List<MessageDto> =
        read(msgsName(convId, sectionId), MSGS_TYPE) ?: emptyList()

    private fun msgsName(convId: Long, sectionId: Long) = "msgs_${convId}_${sectionId}.json"

    // ── Разделы ──

    fun saveSections(convId: Long, body: SectionsResponse) = write("sections_$convId.json", body)

    fun sections(convId: Long): SectionsResponse? = read("sections_$convId.json", SectionsResponse::class.java)

    // ── Участники чата ──

    fun saveMembers(convId: Long, body: MembersResponse) = write("members_$convId.json", body)

    fun members(convId: Long): MembersResponse? = read("members_$convId.json", MembersResponse::class.java)

    // ── Мой профиль ──

    fun saveMe(user: UserDto) = write("me.json", user)

    fun me(): UserDto? = read("me.json", UserDto::class.java)

    /** Сбросить кэш конкретного чата. */
    fun forget(convId: Long) {
        // Before init there is no directory to clean, so the call does nothing.
        if (!::appContext.isInitialized) return
        scope.launch {
            runCatching {
                getDir().listFiles()?.forEach { f ->
                    val n = f.name
                    // The trailing underscore limits the match to this chat, so chat 1 does not
                    // also delete files of chat 12.
                    if (n.startsWith("msgs_${convId}_") || n == "sections_$convId.json" || n == "members_$convId.json") {
                        f.delete()
                    }
                }
            }
        }
    }

    /** Стереть весь кэш вместе с отметкой владельца. */
    fun clear() {
        if (!::appContext.isInitialized) return
        wipe()
        // Clearing the owner mark makes the next read or write register the current user afresh.
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    // ── внутреннее ──

    /** Кэш привязан к текущему пользователю: при смене владельца всё стирается. Без входа кэша нет. */
    private fun ensureOwner(): Boolean {
        if (!::appContext.isInitialized) return false
        val uid = Session.meId
        // Zero means nobody is signed in, so nothing is read or written.
        if (uid == 0L) return false
        val p = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored owner other than the signed-in user means the files belong to another account,
        // so they are wiped before the new id is recorded.
        if (p.getLong(KEY_OWNER, 0L) != uid) {
            wipe()
            p.edit().putLong(KEY_OWNER, uid).apply()
        }
        return true
    }

    private fun wipe() { runCatching { getDir().listFiles()?.forEach { it.delete() } } }

    private fun <T> read(name: String, type: Type): T? {
        if (!ensureOwner()) return null
        val f = File(getDir(), name)
        if (!f.exists()) return null
        // Corrupt or incompatible JSON yields null, the same as a missing file.
        return runCatching { gson.fromJson<T>(f.readText(), type) }.getOrNull()
    }

    private fun write(name: String, value: Any) {
        if (!ensureOwner()) return
        // Serialising on the caller's thread captures the data as it is now; a failure here
        // silently drops the write.
        val json = runCatching { gson.toJson(value) }.getOrElse { return }
        scope.launch {
            runCatching {
                val tmp = File(getDir(), "$name.tmp")
                tmp.writeText(json)
                // Writing to a temporary file and renaming keeps readers from seeing half-written
                // JSON; if the rename fails, the file is written in place instead.
                if (!tmp.renameTo(File(getDir(), name))) { File(getDir(), name).writeText(json); tmp.delete() }
            }
        }
    }
}
