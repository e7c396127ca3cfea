/*
 * Exercises attachments in ChatActivity, the video size choice and its compression fallback, voice
 * notes and MediaViewerActivity under Robolectric. Each chat test signs in, lets a Peer open a
 * conversation and launches the chat screen. It then feeds in files through the attach button and
 * a faked picker result. Results are checked on the server, as the peer sees them, and in the
 * local MessageAdapter items, whose id turns non-zero once the server confirms. PickedVideo and
 * FakeMedia stand in for the gallery source and MediaStore, and their state lives in companion
 * objects shared by all instances.
 */
package ru.dranora.app

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import ru.dranora.app.net.Api

/** Вложения, голосовые, просмотр медиа. */
@RunWith(RobolectricTestRunner::class)
class MediaTest {
    @Before fun setUp() {
        Env.reset()
        // Registers the png and mp4 types in the shadowed MimeTypeMap so the app can map these
        // extensions to image and video types.
        shadowOf(MimeTypeMap.getSingleton()).apply {
            addExtensionMimeTypeMapping("png", "image/png")
            addExtensionMimeTypeMapping("mp4", "video/mp4")
        }
    }

    /**
     * The chat's local message list, used to wait for the server-confirmed copy.
     */
    private val ChatActivity.msgs get() = (b.list.adapter as MessageAdapter).items
    /**
     * Binds a fresh view holder at position i so a test can click a message row without layout.
     */
    private fun ChatActivity.row(i: Int) = (b.list.adapter as MessageAdapter).let { a -> a.createViewHolder(b.list, 0).also { a.bindViewHolder(it, i) } }
    /**
     * Reads messages through the peer's account, so it shows only what the server stored.
     */
    private fun serverMessages(peer: Peer, conv: Long) =
        peer.get("api/conversations/$conv/messages").getAsJsonArray("messages").map { it.asJsonObject }

    private fun chat(nick: String): Triple<ChatActivity, Peer, Long> {
        val me = Env.signIn(nick)
        val peer = Peer("${nick}p")
        val conv = peer.post("api/conversations", mapOf("user_id" to me.id))["id"].asLong
        // These extras match the ones MainActivity sends when it opens a chat.
        val chat = launch<ChatActivity>(Intent(app, ChatActivity::class.java).putExtra("conv_id", conv)
            .putExtra("peer_id", peer.id).putExtra("peer_name", "p"))
        return Triple(chat, peer, conv)
    }

    /** Выбор файлов: кнопка «скрепка» и ответ системного выбора. */
    private fun pick(chat: ChatActivity, vararg files: File) {
        chat.b.attach.performClick()
        val request = nextActivity()
        // Only the first file is returned as the picked Uri.
        val data = Intent().setData(Uri.fromFile(files[0]))
        // Delivers the result to the chat as if the system picker had finished.
        shadowOf(chat).receiveResult(request, Activity.RESULT_OK, data)
    }

    /**
     * Writes size bytes counting up from 0 into cacheDir/picked/name, creating the folder first.
     */
    private fun picked(name: String, size: Int) = File(app.cacheDir, "picked").apply { mkdirs() }.resolve(name)
        .apply { writeBytes(ByteArray(size) { it.toByte() }) }

    @Test fun photoIsUploadedAndSent() {
        val (chat, peer, conv) = chat("photo")
        pick(chat, picked("cat.png", 4000))
        waitFor("сообщения с фото") { serverMessages(peer, conv).isNotEmpty() }
        val att = serverMessages(peer, conv)[0].getAsJsonObject("attachment")
        assertEquals("image", att["kind"].asString)
        assertEquals(4000, att["size"].asInt)
        // With one 4000-byte file the progress line ends at 1 of 1 and 100%.
        assertEquals("Загрузка 1/1 · 100%", chat.b.uploadText.text.toString())
        // The local id stays 0 until the server confirms the message.
        waitFor("подтверждения") { chat.msgs.size == 1 && chat.msgs[0].id != 0L }
        // Тап по фото открывает просмотр именно его.
        chat.row(0).b.mediaWrap.performClick()
        val viewer = nextActivity()
        // The viewer must receive the attachment's server url.
        assertEquals(att["url"].asString, viewer.getStringExtra("url"))
        val v = launch<MediaViewerActivity>(viewer)
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.image).visibility)
        assertEquals(View.GONE, v.findViewById<View>(R.id.video).visibility)
        // Registered under the media authority, which MediaStore uses, so the Save button writes
        // into FakeMedia.
        Robolectric.setupContentProvider(FakeMedia::class.java, "media")
        v.findViewById<View>(R.id.save).performClick()
        toastSays("Сохранено: Галерея")
        // The saved copy must hold all 4000 bytes of the upload.
        assertEquals(4000L, FakeMedia.written?.length())
        // Ответ с ошибкой — не файл.
        val missing = launch<MediaViewerActivity>(Intent(viewer).putExtra("url", att["url"].asString + "-gone"))
        missing.findViewById<View>(R.id.save).performClick()
        toastSays("Не удалось сохранить")
    }

    @Test fun uploadRefusedAndUnreadableFile() {
        val (chat) = chat("refused")
        // This file never existed, so reading it fails before any upload starts.
        pick(chat, File(app.cacheDir, "нет-такого.png"))
        toastSays("Не удалось прочитать файл")
        // Clearing cookies drops the session, so the next upload is refused by the server and no
        // message is added to the chat.
        Api.cookieJar.clear()
        pick(chat, picked("doc.png", 100))
        toastSays("Нужно войти")
        assertTrue(chat.msgs.isEmpty())
    }

    @Test fun bigVideoAsksSizeAndFallsBackToOriginal() {
        val (chat, peer, conv) = chat("video")
        // Видео из галереи, по content://.
        PickedVideo.file = picked("clip.mp4", 31 * 1024 * 1024)
        Robolectric.setupContentProvider(PickedVideo::class.java, "picked")
        val uri = Uri.parse("content://picked/clip.mp4")
        // Метаданные видео (пробинг идёт и по ссылке «оригинала» MediaStore).
        for (u in listOf(uri, android.provider.MediaStore.setRequireOriginal(uri))) {
            val source = DataSource.toDataSource(app, u)
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000")
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920")
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080")
        }
        chat.b.attach.performClick()
        shadowOf(chat).receiveResult(nextActivity(), Activity.RESULT_OK, Intent().setData(uri))
        // The dialog appears only after probing finishes, so the test waits for it.
        waitFor("выбора размера") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val rows = dialog().findViewById<LinearLayout>(R.id.choiceRows)!!
        val first = rows.getChildAt(0)
        // The first row must carry the recommended marker.
        assertTrue(first.findViewById<TextView>(R.id.choiceTitle).text.endsWith("· советуем"))
        first.performClick()
        // Кодеков здесь нет: сжатие заканчивается своим запасным путём — уходит оригинал.
        toastSays("Видео не удалось сжать — отправляем как есть")
        // Allows up to 30_000 for this wait, since the fallback path uploads the whole 31 MiB
        // file.
        waitFor("видео на сервере", 30_000) { serverMessages(peer, conv).isNotEmpty() }
        assertEquals(31 * 1024 * 1024, serverMessages(peer, conv)[0].getAsJsonObject("attachment")["size"].asInt)
        // Копия в папку приложения делается не на главном потоке.
        assertFalse(PickedVideo.readOnMain)
    }

    @Test fun keepRowOnlyWithin200Mb() {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A ten-minute 1080p source of 250 MiB, which is over the 200 MB limit.
        val src = VideoBudget.Source(600_000, 1920, 1080, sizeBytes = 250L * 1024 * 1024)
        // Shows the choice dialog directly with no-op callbacks, so only its rows are checked.
        VideoChoice.ask(a, "big.mp4", src, VideoBudget.options(src), 0, 1, {}, { _, _ -> })
        val rows = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<LinearLayout>(R.id.choiceRows)!!
        // The keep-as-is row is the last one.
        val keep = rows.getChildAt(rows.childCount - 1)
        assertEquals("Оставить как есть", keep.findViewById<TextView>(R.id.choiceTitle).text.toString())
        // Disabled because the source is too large to send unchanged.
        assertFalse(keep.isEnabled)
        assertEquals("не отправится: больше 200 МБ", keep.findViewById<TextView>(R.id.choiceExtra).text.toString())
    }

    @Test fun voiceRecordSendAndPlay() {
        val (chat, peer, conv) = chat("voice")
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        chat.b.mic.performClick()
        val asked = shadowOf(chat).lastRequestedPermission
        // -1 is PERMISSION_DENIED: the chat must show the toast and keep the record bar hidden.
        chat.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1))
        toastSays("Нужен доступ к микрофону")
        assertEquals(View.GONE, chat.b.recBar.visibility)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        chat.b.mic.performClick()
        assertEquals(View.VISIBLE, chat.b.recBar.visibility)
        // Sends the recording started by the mic button.
        chat.b.recSend.performClick()
        waitFor("голосового на сервере") { serverMessages(peer, conv).isNotEmpty() }
        assertEquals("audio", serverMessages(peer, conv)[0].getAsJsonObject("attachment")["kind"].asString)
        waitFor("подтверждения") { chat.msgs.size == 1 && chat.msgs[0].id != 0L }
        // Makes every shadow MediaPlayer report a 1000 ms track with no prepare delay, so playback
        // starts and ends within the waits.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        chat.row(0).b.audioPlay.performClick()
        // The button shows pause while playing and goes back to play when the track ends.
        waitFor("воспроизведения") { chat.row(0).b.audioPlay.text == "⏸" }
        waitFor("конца записи") { chat.row(0).b.audioPlay.text == "▶" }
    }
}

/** Видео, выбранное в галерее: помнит, читали ли его на главном потоке. */
class PickedVideo : ContentProvider() {
    /**
     * file must be set before the provider is opened; readOnMain records any open made on the main
     * thread.
     */
    companion object { lateinit var file: File; var readOnMain = false }
    override fun onCreate() = true
    /**
     * Flags a read on the main looper thread, then opens the file read-only either way.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (android.os.Looper.getMainLooper().isCurrentThread) readOnMain = true
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }
    override fun getType(uri: Uri) = "video/mp4"
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
}

/** MediaStore для тестов: вставленная строка пишется во временный файл. */
class FakeMedia : ContentProvider() {
    /**
     * Holds the file made by the last insert and stays null until then.
     */
    companion object { var written: File? = null }
    override fun onCreate() = true
    /**
     * Each insert creates a new temp file and returns the given Uri with 1 appended, which the app
     * then opens for writing.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        written = File.createTempFile("media", ".bin")
        return Uri.withAppendedPath(uri, "1")
    }
    /**
     * Opens whatever file the last insert made, in the mode the caller asks for, without checking
     * the Uri.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(written, ParcelFileDescriptor.parseMode(mode))
    /**
     * Reports one updated row, so an update after writing appears to succeed.
     */
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 1
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
}
