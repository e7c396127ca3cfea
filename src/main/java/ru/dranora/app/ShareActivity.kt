/*
 * Handles a share from another app by sending its files and text into a conversation the user
 * picks. onCreate reads the stream URIs and trimmed text from the intent, and stops early if there
 * is nothing to send or nobody is logged in. It then loads the conversation list and shows it in a
 * dialog. Picking a conversation runs VideoPrep on any URIs, then opens ChatActivity with the
 * conversation details plus share_uris and share_text extras and finishes this activity.
 */
package ru.dranora.app

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.dranora.app.net.Api
import ru.dranora.app.net.ConversationDto
import ru.dranora.app.net.Session

/** «Поделиться» из другого приложения: файлы/текст уходят в выбранную беседу. */
class ShareActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ACTION_SEND gives at most one URI, ACTION_SEND_MULTIPLE gives a list, and any other
        // action gives none.
        val uris = extractUris(intent)
        // A missing extra becomes "", so absent text and whitespace-only text both count as empty
        // below.
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)?.trim().orEmpty()
        if (uris.isEmpty() && text.isEmpty()) {
            toast("Нечего отправить")
            finish()
            return
        }
        // A meId of 0 means no logged-in user, so the user is sent to SplashActivity, which routes
        // to login.
        if (Session.meId == 0L) {              // не залогинен — в приложение, надо войти
            toast("Сначала войдите в приложение")
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
            return
        }
        pickConversation(uris, text)
    }

    private fun extractUris(i: Intent): List<Uri> = when (i.action) {
        Intent.ACTION_SEND -> listOfNotNull(getParcelable(i, Intent.EXTRA_STREAM))
        Intent.ACTION_SEND_MULTIPLE -> getParcelableList(i, Intent.EXTRA_STREAM)
        else -> emptyList()
    }

    /**
     * On API 33 and later the typed getter is used; older versions need the deprecated untyped
     * one, hence the suppression.
     */
    @Suppress("DEPRECATION")
    private fun getParcelable(i: Intent, key: String): Uri? =
        if (Build.VERSION.SDK_INT >= 33) i.getParcelableExtra(key, Uri::class.java)
        else i.getParcelableExtra<Uri>(key)

    /**
     * A missing list becomes an empty list, so callers never see null.
     */
    @Suppress("DEPRECATION")
    private fun getParcelableList(i: Intent, key: String): List<Uri> =
        (if (Build.VERSION.SDK_INT >= 33) i.getParcelableArrayListExtra(key, Uri::class.java)
        else i.getParcelableArrayListExtra(key)) ?: emptyList()

    /** Список бесед → выбор → открываем чат с эфемерными share_uris/share_text. */
    private fun pickConversation(uris: List<Uri>, text: String) {
        lifecycleScope.launch {
            // An exception and a missing body both collapse to an empty list, so a network failure
            // shows the same "no conversations" toast.
            val convs = (try {
                Api.service.conversations().body()?.conversations
            } catch (e: Exception) {
                null
            }).orEmpty()
            if (convs.isEmpty()) {
                toast("Нет доступных бесед")
                finish()
                return@launch
            }
            // The labels keep the same order as convs, so the dialog's click index i maps straight
            // to convs[i].
            val labels = convs.map { c ->
                if (c.isGroup) c.title.ifBlank { "Группа" }
                else c.peer?.let { Contacts.display(it.nickname, it.phone) } ?: "Беседа"
            }
            // For example, 3 URIs give "Отправить 3 файла(ов) в…", and 0 URIs give the text-only
            // title.
            val title = when {
                uris.size > 1 -> "Отправить ${uris.size} файла(ов) в…"
                uris.isNotEmpty() -> "Отправить файл в…"
                else -> "Отправить в…"
            }
            // Cancelling the dialog finishes the activity, so an abandoned share does not leave a
            // blank screen behind.
            AlertDialog.Builder(this@ShareActivity)
                .setTitle(title)
                .setItems(labels.toTypedArray()) { _, i -> prepareAndOpen(convs[i], uris, text) }
                .setOnCancelListener { finish() }
                .show()
        }
    }

    /** Подготовка видео, затем URI в чат. */
    private fun prepareAndOpen(c: ConversationDto, uris: List<Uri>, text: String) {
        // A share with only text skips VideoPrep and opens the chat straight away.
        if (uris.isEmpty()) {
            openChat(c, uris, text)
            return
        }
        // A null result finishes without a message, an empty list shows a read-error toast, and
        // any other result replaces the original URIs.
        VideoPrep.prepare(this, uris, true) { prepared ->
            if (prepared == null) finish()
            else if (prepared.isEmpty()) {
                toast("Не удалось прочитать файл")
                finish()
            } else openChat(c, prepared, text)
        }
    }

    private fun openChat(c: ConversationDto, uris: List<Uri>, text: String) {
        // Unlike the dialog labels, a conversation with no peer falls back to c.title here, not to
        // "Беседа".
        val title = if (c.isGroup) c.title
        else c.peer?.let { Contacts.display(it.nickname, it.phone) } ?: c.title
        // With no peer, peer_id is 0, peer_online is false and peer_last_seen is null.
        startActivity(
            Intent(this, ChatActivity::class.java)
                .putExtra("conv_id", c.id)
                .putExtra("peer_id", c.peer?.id ?: 0L)
                .putExtra("peer_name", title)
                .putExtra("peer_online", c.peer?.online ?: false)
                .putExtra("is_group", c.isGroup)
                .putExtra("peer_last_read", c.peerLastRead)
                .putExtra("peer_last_seen", c.peer?.lastSeen)
                .putParcelableArrayListExtra("share_uris", ArrayList(uris))
                .putExtra("share_text", text)
        )
        // Finishing means Back from the chat does not return to this empty share screen.
        finish()
    }
}
