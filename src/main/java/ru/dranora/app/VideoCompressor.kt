package ru.dranora.app

import android.content.Context
import android.database.Cursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.container.Mp4LocationData
import androidx.media3.effect.Presentation
import androidx.media3.transformer.AudioEncoderSettings
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.InAppMp4Muxer
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File
import kotlin.concurrent.thread

/**
 * Перекодирует видео прямо на устройстве через Media3 Transformer в mp4 (H.264 + AAC).
 *
 * Уровень берётся из [VideoBudget.choose] либо задаётся ключом уровня. Если выход
 * больше обещанного размера с допуском [TOLERANCE] или больше 100 МБ, кодируем
 * заново с пересчитанным битрейтом (не более [MAX_SIZE_RETRIES] раз). GPS источника
 * пишется в выход через MetadataProvider [Mp4LocationData]. При ошибке экспорта —
 * один повтор в режиме совместимости (муксер по умолчанию, без MetadataProvider,
 * HDR сводится в SDR через OpenGL); если и он не удался — onFallback, клиент
 * пошлёт оригинал.
 */
class VideoCompressor(private val context: Context) {
    interface Callback {
        fun onProgress(percent: Int)          // 0..100
        fun onDone(file: File)                // готово
        fun onSkip()                          // уже хватает — шлём оригинал
        fun onFallback(reason: String)        // in-app не берётся — шлём оригинал
    }

    companion object {
        const val MAX_SIZE_RETRIES = 2
        const val TOLERANCE = 1.35     // допуск превышения обещанного размера
        // Выход меньше этого считаем пустым/битым → onFallback.
        const val MIN_OUTPUT_BYTES = 10 * 1024L

        /**
         * Только пробинг источника (без компрессии). null — метаданные нечитаемы.
         */
        fun probe(context: Context, uri: Uri): VideoBudget.Source? =
            VideoCompressor(context).readMeta(uri)?.source
    }

    /**
     * Every Callback method and every attempt runs on the main looper.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var transformer: Transformer? = null
    /**
     * This is written by cancel() from the caller's thread and read on the worker and main
     * threads.
     */
    @Volatile private var cancelled = false

    fun cancel() {
        cancelled = true
        // A transformer that has already finished or is in a bad state may throw here.
        // Cancellation proceeds either way.
        try { transformer?.cancel() } catch (_: Exception) {}
        transformer = null
    }

    /**
     * [levelKey] — если задан, кодируем именно этот уровень, без проверки
     * выгодности сжатия. null — автовыбор через [VideoBudget.choose]; если сжимать
     * невыгодно — onSkip.
     */
    fun compress(uri: Uri, outFile: File, cb: Callback, levelKey: String? = null) {
        // This is reset before the worker starts, so a cancel() from an earlier run does not
        // suppress this one.
        cancelled = false
        thread {
            val meta = readMeta(uri)
            handler.post {
                // The metadata read happens off the main thread, and cancel() may arrive
                // meanwhile. Checking here avoids starting an export after cancellation.
                if (cancelled) return@post
                val source = meta?.source
                if (meta == null || source == null || !source.usable) {
                    cb.onFallback("метаданные не прочитаны"); return@post
                }
                // при заданном уровне сжимаем всегда
                if (levelKey == null && !VideoBudget.worthCompressing(source)) {
                    cb.onSkip(); return@post
                }
                // An explicit level carries no bitrate override, and the plan then uses the
                // level's own values.
                val choice = if (levelKey != null) {
                    VideoBudget.Choice(VideoBudget.levelByKey(levelKey), null)
                } else {
                    VideoBudget.choose(source)
                }
                // Ожидаемый размер по плану — ориентир для проверки выхода.
                val promised = VideoBudget.estimateBytes(
                    VideoBudget.planFor(source, choice), source.durationSec
                )
                attempt(
                    uri, outFile, meta, cb, choice, promised,
                    kbpsOverride = choice.videoKbpsOverride, stepDown = 0, sizeRetries = 0,
                    compatMode = false
                )
            }
        }
    }

    private fun attempt(
        uri: Uri, out: File, meta: Meta, cb: Callback, choice: VideoBudget.Choice,
        promised: Long, kbpsOverride: Int?, stepDown: Int, sizeRetries: Int,
        compatMode: Boolean
    ) {
        if (cancelled) return
        out.parentFile?.mkdirs()
        // The previous attempt's output is removed so out.length() below measures only this run.
        out.delete()
        // Each retry replans from the source with the new override and step-down instead of
        // adjusting the previous plan.
        val plan = VideoBudget.plan(
            meta.source, choice.level,
            videoKbpsOverride = kbpsOverride, stepDown = stepDown
        )
        val factoryBuilder = DefaultEncoderFactory.Builder(context)
            .setRequestedVideoEncoderSettings(
                VideoEncoderSettings.Builder().setBitrate(plan.videoKbps * 1000).build()
            )
        // No audio encoder settings are requested when the plan drops the audio track.
        if (!plan.dropAudio) {
            factoryBuilder.setRequestedAudioEncoderSettings(
                AudioEncoderSettings.Builder().setBitrate(plan.audioKbps * 1000).build()
            )
        }
        // This lets the factory pick supported encoder settings when the requested bitrate or
        // format is not accepted by the device encoder.
        factoryBuilder.setEnableFallback(true)

        val builder = Transformer.Builder(context)
            .setVideoMimeType(MimeTypes.VIDEO_H264)
            .setAudioMimeType(MimeTypes.AUDIO_AAC)
            .setEncoderFactory(factoryBuilder.build())
        if (compatMode) {
            // Режим совместимости: муксер по умолчанию, без MetadataProvider —
            // GPS в этом режиме не пишем.
        } else {
            // Only the in-app muxer takes the MetadataProvider, so GPS is written only outside
            // compatibility mode.
            builder.setMuxerFactory(
                InAppMp4Muxer.Factory { entries ->
                    // GPS источника → ©xyz выходного файла
                    meta.location?.let { (lat, lon) ->
                        entries.add(Mp4LocationData(lat, lon))
                    }
                }
            )
        }
        val tr = builder.addListener(object : Transformer.Listener {
            override fun onCompleted(composition: Composition, result: ExportResult) {
                // The reference is cleared first so that pollProgress sees the mismatch and stops,
                // and cancel() does not touch a finished transformer.
                transformer = null
                if (cancelled) return
                val produced = out.length()
                if (produced < MIN_OUTPUT_BYTES) {
                    // пустой/битый выход — шлём оригинал
                    out.delete()
                    cb.onFallback("пустой результат")
                } else if (promised > 0 && produced > promised * TOLERANCE ||
                    produced > 104_857_600L // 100 МБ
                ) {
                    // There are at most MAX_SIZE_RETRIES re-encodes for size, so up to three
                    // encodes in total, plus possibly one compatibility repeat.
                    if (sizeRetries < MAX_SIZE_RETRIES) {
                        // Битрейт пересчитываем по фактическому размеру выхода; если
                        // имя видеокодера неизвестно — дополнительно понижаем уровень.
                        val estimate = if (promised > 0) promised else 104_857_600L
                        // The target never exceeds 100 MB, so a large promise cannot set the retry
                        // goal above the hard cap.
                        val target = minOf(estimate, 104_857_600L)
                        attempt(
                            uri, out, meta, cb, choice, promised,
                            VideoBudget.retryKbps(plan.videoKbps, produced, target),
                            stepDown + if (result.videoEncoderName == null) 1 else 0,
                            sizeRetries + 1, compatMode
                        )
                    } else {
                        // Once retries are used up, the oversized file is still delivered rather
                        // than falling back.
                        cb.onDone(out)   // честно лучшее, что вышло
                    }
                } else {
                    cb.onDone(out)
                }
            }

            override fun onError(composition: Composition, result: ExportResult, exception: ExportException) {
                transformer = null
                if (cancelled) return
                if (!compatMode) {
                    // один повтор в режиме совместимости
                    attempt(
                        uri, out, meta, cb, choice, promised,
                        kbpsOverride, stepDown, sizeRetries, compatMode = true
                    )
                } else {
                    out.delete()
                    cb.onFallback(exception.message ?: "ошибка экспорта")
                }
            }
        }).build()
        transformer = tr

        // Масштабирование под размер плана (SCALE_TO_FIT).
        val video = EditedMediaItem.Builder(MediaItem.fromUri(uri))
            .setEffects(
                Effects(
                    /* no audio processors */ emptyList(),
                    listOf(Presentation.createForWidthAndHeight(
                        plan.width, plan.height, Presentation.LAYOUT_SCALE_TO_FIT
                    ))
                )
            )
            .setRemoveAudio(plan.dropAudio)
            .build()

        tr.start(
            Composition.Builder(EditedMediaItemSequence.Builder(video).build())
                .setHdrMode(
                    // HDR сводится в SDR: штатно через MediaCodec, в режиме
                    // совместимости — через OpenGL
                    if (compatMode) Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL
                    else Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_MEDIACODEC
                )
                .build(),
            out.absolutePath
        )
        pollProgress(tr, cb)
    }

    private fun pollProgress(t: Transformer, cb: Callback) {
        val holder = ProgressHolder()
        handler.post(object : Runnable {
            override fun run() {
                // This loop runs on the main thread and stops once a retry or cancel replaces or
                // clears the current transformer. Without the identity check, polling for a
                // finished attempt would keep reporting stale progress next to the new one.
                if (cancelled || transformer !== t) return
                if (t.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) {
                    cb.onProgress(holder.progress)
                }
                handler.postDelayed(this, 500)
            }
        })
    }

    // ───────── метаданные источника ─────────

    /** Всё, что пайплайн вынимает с источника: параметры + GPS. */
    private data class Meta(val source: VideoBudget.Source, val location: Pair<Float, Float>?)

    private fun readMeta(uri: Uri): Meta? {
        // Сначала пробуем оригинал (с геотегом) через setRequireOriginal,
        // при неудаче — ссылку как есть.
        return readMetaFrom(requireOriginalOrSelf(uri)) ?: readMetaFrom(uri)
    }

    private fun readMetaFrom(uri: Uri): Meta? {
        val r = MediaMetadataRetriever()
        try {
            r.setDataSource(context, uri)
            val duration = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
            // Unreadable fields become 0. Whether the source can be compressed is decided by
            // source.usable in compress().
            val source = VideoBudget.Source(
                duration,
                r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    ?.toIntOrNull() ?: 0,
                r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    ?.toIntOrNull() ?: 0,
                r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
                    ?.toIntOrNull() ?: 0,
                frameRate(r, duration),
                r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO) == "yes",
                sizeOf(uri)
            )
            val location = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION)
                ?.let(::parseIso6709)
            return Meta(source, location)
        } catch (_: Exception) {
            // Any failure of the retriever leads to null, which compress() turns into onFallback.
            return null
        } finally {
            try { r.release() } catch (_: Exception) {}
        }
    }

    /**
     * Частота кадров: число кадров / длительность → CAPTURE_FRAMERATE → 30.
     * Значения вне 1..240 отбрасываются.
     */
    private fun frameRate(r: MediaMetadataRetriever, durationMs: Long): Double {
        // This guards the division below. An unknown duration gives the default 30 fps.
        if (durationMs <= 0L) return 30.0
        val frameCount =
            r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)?.toIntOrNull()
        // A single frame gives no meaningful rate. For example, 900 frames over 30000 ms gives
        // 30.0 fps.
        if (frameCount != null && frameCount > 1) {
            val fps = frameCount * 1000.0 / durationMs
            if (fps in 1.0..240.0) return fps
        }
        val captured =
            r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE)?.toDoubleOrNull()
        return if (captured != null && captured in 1.0..240.0) captured else 30.0
    }

    /** Размер источника: statSize дескриптора, иначе OpenableColumns.SIZE; 0 — неизвестен. */
    private fun sizeOf(uri: Uri): Long {
        try {
            context.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
                val size = pfd.statSize
                // A statSize of 0 or less, for example -1 for a pipe, falls through to the
                // provider's SIZE column.
                if (size > 0) return size
            }
        } catch (_: Exception) {}
        // A SIZE column that is null or not positive becomes 0, meaning unknown.
        return query(uri, OpenableColumns.SIZE) { c ->
            if (c.isNull(0)) null else c.getLong(0)
        }?.takeIf { it > 0 } ?: 0L
    }

    private fun <T> query(uri: Uri, column: String, read: (Cursor) -> T?): T? {
        return try {
            context.contentResolver.query(uri, arrayOf(column), null, null, null)
                ?.use { c -> if (c.moveToFirst()) read(c) else null }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Ссылка на оригинал медиа (с геотегом) через MediaStore.setRequireOriginal.
     * Если что-то не удалось — возвращается исходная ссылка.
     */
    @Suppress("ReturnCount")
    private fun requireOriginalOrSelf(uri: Uri): Uri {
        // setRequireOriginal exists only from Q onward, and older versions use the URI unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return uri
        // чужой authority: getMediaUri кинет или отдаст null — тогда исходная ссылка
        val media = try {
            // A document or other non-MediaStore URI is converted to its MediaStore form where
            // possible.
            MediaStore.getMediaUri(context, uri) ?: uri
        } catch (_: Exception) {
            uri
        }
        return try {
            // Any failure returns the caller's original URI, not the converted one.
            MediaStore.setRequireOriginal(media)
        } catch (_: Exception) {
            uri
        }
    }

    /** ©xyz из moov.udta: «±ШШ.ШШШ±ДДД.ДДД[±алт]/». */
    private fun parseIso6709(location: String): Pair<Float, Float>? {
        // Only the first two signed numbers are taken, so altitude and the trailing slash are
        // ignored. For example, "+12.5-045.25+10/" gives (12.5, -45.25).
        val match = Regex("""([+-]\d+(?:\.\d+)?)([+-]\d+(?:\.\d+)?)""").find(location)
            ?: return null
        val lat = match.groupValues[1].toFloatOrNull() ?: return null
        val lon = match.groupValues[2].toFloatOrNull() ?: return null
        return lat to lon
    }
}
