/*
 * Downloads an attachment over HTTP and writes it into a dranora subfolder of the device's shared
 * Pictures, Movies or Downloads storage, returning the user-facing folder label. save fetches the
 * bytes, sanitizes the name and ensures an extension, then uses MediaStore on API 29+ or a direct
 * file write plus media scan below that. A failed request, error status, missing body or thrown
 * exception yields null, and the response is closed in each case.
 */
package ru.dranora.app

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import okhttp3.Request
import ru.dranora.app.net.Api

/**
 * Скачать вложение (фото/видео/файл/аудио) в общие папки устройства в подпапку dranora —
 * напрямую в файл на API < 29 и через MediaStore на 29+.
 */
object MediaSaver {

    /**
     * True below API 29, where saveLegacy writes straight into public directories instead of going
     * through MediaStore.
     */
    fun needsLegacyPermission(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    /** Возвращает подпись папки («Галерея» / «Загрузки») или null при ошибке. Выполняет сетевой запрос. */
    fun save(ctx: Context, url: String, name: String, kind: String, mime: String): String? {
        // execute() is synchronous, so save blocks the calling thread until the response arrives.
        val resp = try { Api.okHttpClient.newCall(Request.Builder().url(url).build()).execute() } catch (e: Exception) { return null }
        try {
            // An error status is a failure too: its page is not the file.
            if (!resp.isSuccessful) return null
            // The whole body is read into memory before anything is written.
            val bytes = resp.body?.bytes() ?: return null
            val fileName = ensureExt(sanitize(name), kind, mime)
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) saveScoped(ctx, bytes, fileName, kind, mime)
            else saveLegacy(ctx, bytes, fileName, kind)
        } catch (e: Exception) {
            return null
        } finally {
            resp.close()
        }
    }

    /** MediaStore (API 29+): изображение/видео — в галерею, остальное — в «Загрузки». */
    private fun saveScoped(ctx: Context, bytes: ByteArray, fileName: String, kind: String, mime: String): String? {
        // Only "image" and "video" go to gallery collections; every other kind, including "audio",
        // lands in Downloads.
        val (uri, relPath, folder) = when (kind) {
            "image" -> Triple(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_PICTURES + "/dranora", "Галерея")
            "video" -> Triple(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_MOVIES + "/dranora", "Галерея")
            else -> Triple(MediaStore.Downloads.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_DOWNLOADS + "/dranora", "Загрузки")
        }
        val resolver = ctx.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            if (mime.isNotBlank()) put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relPath)
            // A pending entry stays hidden from other apps until the bytes are written and the
            // flag is reset to 0 below.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val dest = resolver.insert(uri, values) ?: return null
        resolver.openOutputStream(dest)?.use { it.write(bytes) } ?: return null
        values.clear()
        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
        resolver.update(dest, values, null, null)
        return folder
    }

    /** Legacy (API < 29): прямой файл в публичных директориях + медиа-сканер. */
    private fun saveLegacy(ctx: Context, bytes: ByteArray, fileName: String, kind: String): String {
        val (type, folder) = when (kind) {
            "image" -> Pair(Environment.DIRECTORY_PICTURES, "Галерея")
            "video" -> Pair(Environment.DIRECTORY_MOVIES, "Галерея")
            else -> Pair(Environment.DIRECTORY_DOWNLOADS, "Загрузки")
        }
        val dir = File(Environment.getExternalStoragePublicDirectory(type), "dranora")
        if (!dir.exists()) dir.mkdirs()
        val out = File(dir, fileName)
        out.outputStream().use { it.write(bytes) }
        // Scanning registers the new file so gallery and file apps can see it.
        MediaScannerConnection.scanFile(ctx, arrayOf(out.absolutePath), null, null)
        return folder
    }

    private fun sanitize(name: String): String {
        // Only the last path segment is kept, so a name cannot point outside the dranora folder.
        val base = name.substringAfterLast('/').substringAfterLast('\\').ifBlank { "file" }
        // For example "a/b:c?.png" keeps "b:c?.png", which becomes "b_c_.png"; the result is
        // capped at 120 characters.
        return base.replace(Regex("[\\\\/:*?\"<>|]"), "_").take(120)
    }

    private fun ensureExt(name: String, kind: String, mime: String): String {
        // Any dot counts, so "photo.v2" is returned unchanged.
        if (name.contains('.')) return name
        val ext = when {
            // "image/png" gives "png", while "application/octet-stream" is cut to "octet-st".
            mime.contains('/') -> mime.substringAfterLast('/').take(8)
            kind == "image" -> "jpg"
            kind == "video" -> "mp4"
            kind == "audio" -> "m4a"
            else -> "bin"
        }
        return "$name.$ext"
    }
}
