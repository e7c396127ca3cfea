/*
 * Prepares picked attachments for sending. A worker thread first sorts each URI by type and size:
 * small files and non-video files are passed through, or copied into the cache "uploads" folder,
 * while videos over the limit go into a queue. The queue is then walked on the UI thread one entry
 * at a time. askNext picks a quality, proceed either keeps the file or compresses it, and each
 * completion callback moves on to the next position. Output keeps the input order. The cancelled
 * flag stops the chain, and cancel reports null after deleting the uploads cache.
 */
package ru.dranora.app

import android.app.Activity
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.io.FileOutputStream
import kotlin.concurrent.thread

/**
 * Подготовка вложений к отправке:
 *  - видео до потолка (~30 МБ) и прочие файлы отправляются как есть;
 *  - видео выше него — спрашиваем качество ([VideoChoice]) и перекодируем.
 */
object VideoPrep {

    // ~30 МБ — выше этого размера видео предлагается пережать.
    const val MAX_VIDEO_BYTES = 30L * 1024 * 1024

    /**
     * Готовит выбранные файлы к отправке. Спрашивает качество только для видео
     * больше [MAX_VIDEO_BYTES]; по завершении вызывает [done] с готовыми URI
     * либо `null`, если пользователь отменил.
     */
    fun prepare(activity: Activity, uris: List<Uri>, copyToOwn: Boolean, done: (List<Uri>?) -> Unit) {
        // Each call gets its own Job, so the choice state and the dialog are never shared between
        // two preparations.
        Job(activity, uris, copyToOwn, done).start()
    }

    private class Job(
        val activity: Activity,
        val uris: List<Uri>,
        val copyToOwn: Boolean,
        val done: (List<Uri>?) -> Unit
    ) {
        /**
         * One slot per input URI, filled by index. A slot stays null when copying fails, and
         * finish drops those, so the list handed to done can be shorter than uris.
         */
        private val result = arrayOfNulls<Uri>(uris.size)

        // Результаты probe для крупных видео, по индексу в [uris].
        private val sources = HashMap<Int, VideoBudget.Source>()
        /**
         * Once set, every later video in the queue skips the choice dialog and reuses this key.
         */
        private var applyAllKey: String? = null
        private var dialog: AlertDialog? = null
        private var compressor: VideoCompressor? = null
        /**
         * Checked at each step, so callbacks and posted work that arrive after cancel do nothing.
         */
        private var cancelled = false

        fun start() {
            // Type and size lookups and file copies go through the content resolver and disk, so
            // this pass runs off the UI thread and returns to it only once at the end.
            thread {
                val toCompress = mutableListOf<Int>()
                uris.forEachIndexed { i, uri ->
                    val mime = mimeOf(uri)
                    val size = sizeOf(uri)
                    // An unknown size comes back as -1 and fails this test, so such a video is
                    // treated as an ordinary file. A 31 MB video, 32505856 bytes against a limit
                    // of 31457280, is queued.
                    if (mime.startsWith("video/") && size > MAX_VIDEO_BYTES) {
                        // The index is queued even when probe returns null; askNext then sends
                        // that video as is.
                        VideoCompressor.probe(activity, uri)?.let { sources[i] = it }
                        toCompress.add(i)
                    } else {
                        result[i] = if (copyToOwn) copy(uri) else uri
                    }
                }
                activity.runOnUiThread {
                    if (cancelled) return@runOnUiThread
                    if (toCompress.isEmpty()) finish() else askNext(toCompress, 0)
                }
            }
        }

        /**
         * queue[pos] — индекс в [uris], а не позиция в самой очереди.
         */
        private fun askNext(queue: List<Int>, pos: Int) {
            if (cancelled) return
            if (pos >= queue.size) { finish(); return }
            val i = queue[pos]
            val src = sources[i]
            // An unprobed video yields an empty option list, which is handled the same way as
            // having no choices.
            val options = src?.let(VideoBudget::options).orEmpty()
            // probe() не смог разобрать файл или вариантов нет — пересылаем как есть.
            if (src == null || options.isEmpty()) {
                keepAsIs(i) { askNext(queue, pos + 1) }
                return
            }
            val cached = applyAllKey
            if (cached != null) {
                // The remembered key is matched against this video's own options. If optionByKey
                // finds a match, its level key is used; otherwise the raw remembered key passes
                // through unchanged.
                val key = VideoBudget.optionByKey(options, cached)?.level?.key ?: cached
                proceed(queue, pos, key)
                return
            }
            // The first callback aborts the whole job, not just this video. The second callback
            // may store the key for the rest of the queue before continuing.
            VideoChoice.ask(
                activity, displayName(uris[i]), src, options, pos, queue.size,
                { cancel() },
                { key, applyAll ->
                    if (applyAll) applyAllKey = key
                    proceed(queue, pos, key)
                }
            )
        }

        private fun proceed(queue: List<Int>, pos: Int, key: String) {
            if (key == VideoChoice.KEEP) {
                keepAsIs(queue[pos]) { askNext(queue, pos + 1) }
            } else {
                compressNext(queue, pos, key)
            }
        }

        private fun keepAsIs(i: Int, next: () -> Unit) {
            // Without copying, the original URI is used, and next runs synchronously on the same
            // call stack.
            if (!copyToOwn) { result[i] = uris[i]; next(); return }
            // A video above the limit takes a while to copy, so the copy runs off the UI thread and
            // the next step comes back to it.
            thread { result[i] = copy(uris[i]); activity.runOnUiThread(next) }
        }

        private fun compressNext(queue: List<Int>, pos: Int, levelKey: String) {
            if (cancelled) return
            val i = queue[pos]
            // A name with no dot falls back to "video", so "clip.mov" becomes "clip.mp4" and
            // "clip" becomes "video.mp4". Each file gets a fresh slot directory, so equal names do
            // not collide.
            val out = File(slot(), displayName(uris[i]).substringBeforeLast('.', "video") + ".mp4")
            // The position is shown 1-based and starts at 0%, before the encoder reports any
            // progress.
            showProgress(pos + 1, queue.size, 0)
            // Kept so that cancel can stop the running compression; dismiss clears it.
            val comp = VideoCompressor(activity).also { compressor = it }
            comp.compress(uris[i], out, object : VideoCompressor.Callback {
                override fun onProgress(percent: Int) { if (!cancelled) showProgress(pos + 1, queue.size, percent) }
                override fun onDone(file: File) {
                    if (cancelled) return
                    result[i] = Uri.fromFile(file)
                    askNext(queue, pos + 1)
                }
                override fun onSkip() {
                    if (cancelled) return
                    keepAsIs(i) { askNext(queue, pos + 1) }
                }
                // The original video is sent instead and the user is told with a toast.
                // Compression is not retried.
                override fun onFallback(reason: String) {
                    if (cancelled) return
                    keepAsIs(i) { askNext(queue, pos + 1) }
                    toast(activity, "Видео не удалось сжать — отправляем как есть")
                }
            }, levelKey)
        }

        private fun finish() {
            dismiss()
            done(result.filterNotNull())
        }

        private fun cancel() {
            cancelled = true
            compressor?.cancel()
            dismiss()
            // Removes every slot under uploads, including copies already made earlier in this job.
            File(activity.cacheDir, "uploads").listFiles()?.forEach { it.deleteRecursively() }
            done(null)
        }

        private fun showProgress(index: Int, total: Int, percent: Int) {
            // The dialog is built on the first progress call and reused afterwards. The screen is
            // kept on until dismiss clears the flag.
            val d = dialog ?: AlertDialog.Builder(activity)
                .setTitle("Сжатие видео")
                .setView(activity.layoutInflater.inflate(R.layout.dialog_compress, null))
                .setCancelable(false)
                .setNegativeButton("Отмена") { _, _ -> cancel() }
                .create().also {
                    it.show()
                    activity.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    dialog = it
                }
            // With three videos this gives "Видео 2 из 3 · 45%"; a single video shows only "45%".
            val prefix = if (total > 1) "Видео $index из $total · " else ""
            d.findViewById<TextView>(R.id.compressText)?.text = "$prefix$percent%"
            d.findViewById<ProgressBar>(R.id.compressBar)?.progress = percent
        }

        private fun dismiss() {
            // Wrapped so that an exception from dismissing cannot skip the remaining cleanup.
            runCatching { dialog?.dismiss() }
            dialog = null
            compressor = null
            activity.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        private fun mimeOf(uri: Uri): String {
            val resolved = runCatching { activity.contentResolver.getType(uri) }.getOrNull().orEmpty()
            // A generic binary type counts as unknown, so the file-name extension decides instead.
            if (resolved.isNotBlank() && resolved != "application/octet-stream") return resolved
            val ext = displayName(uri).substringAfterLast('.', "").lowercase()
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext).orEmpty()
        }

        private fun sizeOf(uri: Uri): Long {
            // The descriptor size is tried first. A result of 0 or -1 falls back to the SIZE
            // column, and -1 means neither source gave a value.
            val fromFd = runCatching {
                activity.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: -1L
            }.getOrDefault(-1L)
            if (fromFd > 0) return fromFd
            return runCatching {
                activity.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use {
                    if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else -1L
                } ?: -1L
            }.getOrDefault(-1L)
        }

        private fun slot(): File {
            val root = File(activity.cacheDir, "uploads")
            // A nanoTime-named subfolder per file keeps two files with the same display name from
            // overwriting each other.
            return File(root, System.nanoTime().toString()).apply { mkdirs() }
        }

        private fun copy(uri: Uri): Uri? {
            val out = File(slot(), displayName(uri))
            // Returns null when the stream cannot be opened or the copy is empty. After an
            // exception, the partial file is deleted.
            return runCatching {
                activity.contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(out).use { input.copyTo(it) }
                } ?: return null
                if (out.length() == 0L) { out.delete(); null } else Uri.fromFile(out)
            }.getOrElse {
                out.delete()
                null
            }
        }

        private fun displayName(uri: Uri): String {
            val name = runCatching {
                activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                    if (it.moveToFirst()) it.getString(0) else null
                }
            }.getOrNull() ?: uri.lastPathSegment ?: "file"
            // Anything other than letters, digits, dot, underscore or hyphen becomes "_", so "my
            // clip (1).mp4" becomes "my_clip__1_.mp4". The result is capped at 120 characters.
            return name.replace(Regex("[^\\p{L}\\p{N}._-]"), "_").take(120)
        }
    }

}
