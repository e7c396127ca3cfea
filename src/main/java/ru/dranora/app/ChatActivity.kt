package ru.dranora.app

import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import ru.dranora.app.databinding.ActivityChatBinding
import ru.dranora.app.net.Api
import ru.dranora.app.net.absUrl

/** Экран чата. */
class ChatActivity : AppCompatActivity() {
    lateinit var b: ActivityChatBinding
    var convId = 0L
    var sectionId = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityChatBinding.inflate(layoutInflater)
        setContentView(b.root)
        convId = intent.getLongExtra("conv_id", 0L)
        sectionId = intent.getLongExtra("section_id", 0L)
        b.peerName.text = intent.getStringExtra("peer_name").orEmpty()
        b.back.setOnClickListener { finish() }
    }

    fun loadSections(selectId: Long) {}

    fun showMembersDialog() {}

    fun setUpload(text: String, percent: Int) {
        b.uploadBar.visibility = View.VISIBLE
        b.uploadText.text = text
        b.progress.progress = percent
    }

    /** Файл вложения в кэше приложения. */
    private fun cacheFile(m: Msg): File =
        File(File(cacheDir, "attachments").apply { mkdirs() }, "${m.id}_${m.attachment?.name ?: "file"}")

    /** Uri скачанного вложения для других приложений (через FileProvider). */
    fun cachedUri(m: Msg): Uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", cacheFile(m))

    /** Скачать файл по адресу сервера в [dest]. */
    private suspend fun download(url: String, dest: File): File = withContext(Dispatchers.IO) {
        Api.okHttpClient.newCall(Request.Builder().url(absUrl(url)!!).build()).execute().use { r ->
            if (!r.isSuccessful) throw java.io.IOException("HTTP ${r.code}")
            dest.outputStream().use { out -> r.body!!.byteStream().copyTo(out) }
        }
        dest
    }

    suspend fun downloadVoice(url: String): File =
        download(url, File(File(cacheDir, "voice").apply { mkdirs() }, url.substringAfterLast('/')))

    /** Локальный файл для отправки: file:// как есть, остальное копируется в кэш (true — копия). */
    suspend fun localFile(uri: Uri): Pair<File, Boolean> = withContext(Dispatchers.IO) {
        if (uri.scheme == "file") return@withContext File(uri.path!!) to false
        val f = File(File(cacheDir, "uploads").apply { mkdirs() }, "up_${System.nanoTime()}")
        contentResolver.openInputStream(uri)!!.use { input -> f.outputStream().use { input.copyTo(it) } }
        f to true
    }
}
