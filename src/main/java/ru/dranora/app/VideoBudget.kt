package ru.dranora.app

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sqrt

/**
 * Модель размера видео: выбор пакета качества и оценка размера итогового файла.
 *
 *  — пользователь выбирает ПАКЕТ качества, а не задаёт MB/FPS;
 *  — размер в МБ он видит как следствие, а не как входную цифру;
 *  — при фиксированном битрейте кадр пересобирается под него, без раздувания
 *    мелкого источника.
 *
 * Чистый JVM (без android API).
 */
object VideoBudget {

  /** Мягкая цель: модель надёжно укладывается сюда с запасом. */
  const val TARGET_BYTES: Long = 30L * 1024 * 1024
  /** Жёсткий лимит размера файла. */
  const val HARD_LIMIT_BYTES: Long = 100L * 1024 * 1024
  /** Серверный потолок размера. */
  const val MAX_SERVER_BYTES: Long = 200L * 1024 * 1024

  /** Запас вокруг честного итога: целевой размер не ровно в цель, а с отступом. */
  const val SIZE_MARGIN = 0.95
  /** После полного mux контейнер обычно чуть больше чистого потока; держим запас. */
  const val MUX_FACTOR = 1.02

  const val DEFAULT_FPS = 30.0
  const val MIN_LONG_SIDE = 256
  const val MIN_VIDEO_KBPS = 64
  const val MAX_VIDEO_KBPS = 20000
  const val MIN_GAIN = 0.05

  /**
   * Пакет качества: размер кадра, плотность битрейта, потолок fps и аудиобитрейт.
   */
  data class Level(
    val key: String, val title: String, val hint: String,
    /** Целевая длинная сторона кадра (сохраняет ориентацию). */
    val longSide: Int,
    /** Бюджет битрейта: бит на пиксель на кадр. */
    val bpp: Double,
    /** Потолок fps. */
    val fpsCap: Double,
    /** Битрейт аудио, кбит/с. */
    val audioKbps: Int,
  )

  /** Порядок = порядок показа: сначала самый крупный пакет. */
  val LEVELS: List<Level> = listOf(
    Level("high", "Высокое", "почти как оригинал", 1920, 0.110, 60.0, 128),
    Level("medium", "Среднее", "разумная середина", 1280, 0.105, 30.0, 96),
    Level("light", "Лёгкое", "заметно легче", 854, 0.085, 30.0, 64),
  )

  /**
   * An unknown or null key falls back to LEVELS[1].
   */
  fun levelByKey(key: String?): Level = LEVELS.firstOrNull { it.key == key } ?: LEVELS[1]

  data class Source(
    val durationMs: Long,
    val width: Int,
    val height: Int,
    val rotation: Int = 0,
    val fps: Double = 30.0,
    val hasAudio: Boolean = true,
    val sizeBytes: Long = 0,
  ) {
    val durationSec: Double get() = durationMs / 1000.0
    /**
     * A rotation of 90 or 270 swaps width and height for display.
     */
    val displayWidth: Int get() = if (rotation % 180 != 0) height else width
    val displayHeight: Int get() = if (rotation % 180 != 0) width else height
    val kbps: Double get() = if (durationSec <= 0.0 || sizeBytes <= 0) 0.0
    else sizeBytes * 8 / durationSec / 1000.0

    val usable: Boolean get() = durationMs > 0 && width > 0 && height > 0
    /**
     * A frame with an aspect ratio of about 2:1 is treated as a 360 panorama, and longSideCap
     * doubles the long side for it.
     */
    fun is360(): Boolean = displayHeight > 0 &&
      kotlin.math.abs(displayWidth.toDouble() / displayHeight - 2.0) < 0.05
  }

  data class Plan(
    val levelKey: String,
    val width: Int, val height: Int,
    val outFps: Double,
    val videoKbps: Int, val audioKbps: Int,
  ) {
    val totalKbps: Int get() = videoKbps + audioKbps
    /** Аудио не кодируется (нулевой аудиобитрейт). */
    val dropAudio: Boolean get() = audioKbps == 0
  }

  data class Option(val level: Level, val plan: Plan, val estimateBytes: Long)

  /** План одного пакета: кадр под длинную сторону пакета (или под заданный битрейт) и битрейт. */
  fun plan(src: Source, level: Level, videoKbpsOverride: Int? = null, stepDown: Int = 0): Plan {
    /**
     * Each stepDown halves the long side (shift right), but it never drops below MIN_LONG_SIDE.
     * Example: a cap of 1280 with stepDown 2 gives 320.
     */
    val cap = (longSideCap(src, level) shr stepDown).coerceAtLeast(MIN_LONG_SIDE)
    val outFps = outputFps(src.fps, level.fpsCap)
    val audioKbps = if (src.hasAudio) level.audioKbps else 0
    val frame = if (videoKbpsOverride == null) {
      // Обычный план пакета под его целевую длинную сторону и битрейт на пиксель.
      fitLongSide(src.displayWidth, src.displayHeight, cap)
    } else {
      // Фиксированный битрейт: кадр уменьшается так, чтобы сохранялся bpp пакета.
      frameForBitrate(src, cap, videoKbpsOverride, outFps, level.bpp)
    }
    /**
     * With an override, the given bitrate is used as is, without the source-rate cap; only the
     * MIN/MAX range is applied below.
     */
    val kbps = videoKbpsOverride ?: videoKbps(frame.first, frame.second, outFps, level.bpp, src, audioKbps)
    return Plan(
      levelKey = level.key,
      width = frame.first,
      height = frame.second,
      outFps = outFps,
      videoKbps = kbps.coerceIn(MIN_VIDEO_KBPS, MAX_VIDEO_KBPS),
      audioKbps = audioKbps,
    )
  }

  fun longSideCap(src: Source, level: Level): Int =
    if (src.is360()) level.longSide * 2 else level.longSide

  /** Битрейт по bpp пакета, но не выше битрейта источника (с запасом) за вычетом аудио. */
  fun videoKbps(
    width: Int,
    height: Int,
    fps: Double,
    bpp: Double,
    src: Source,
    audioKbps: Int,
  ): Int {
    // The video bitrate is capped by the source bitrate times SIZE_MARGIN minus the audio bitrate,
    // so re-encoding does not exceed the source rate. If the source bitrate is unknown (0), there
    // is no cap.
    val computed = (bpp * width * height * fps / 1000.0)
      .coerceAtMost(if (src.kbps > 0.0) src.kbps * SIZE_MARGIN - audioKbps else Double.MAX_VALUE)
      .coerceAtLeast(MIN_VIDEO_KBPS.toDouble())
    return computed.roundToInt()
  }

  fun fitLongSide(srcW: Int, srcH: Int, cap: Int): Pair<Int, Int> {
    val w = srcW.coerceAtLeast(2)
    val h = srcH.coerceAtLeast(2)
    val long = max(w, h)
    // A source that already fits the cap is only rounded down to even sizes and is never enlarged.
    if (long <= cap) return even(w) to even(h)
    val f = cap.toDouble() / long
    return even((w * f).roundToInt()) to even((h * f).roundToInt())
  }

  /**
   * Кадр, при котором заданный битрейт даёт bpp пакета:
   * масштаб = sqrt(bitrate / (bpp * fps * площадь)).
   */
  fun frameForBitrate(
    src: Source,
    cap: Int,
    kbps: Int,
    fps: Double,
    bpp: Double,
  ): Pair<Int, Int> {
    val w = src.displayWidth.coerceAtLeast(2)
    val h = src.displayHeight.coerceAtLeast(2)
    // Scale = sqrt(bits per second / (bpp * fps * area)), so that bpp * fps * w*h*scale^2 equals
    // the given bitrate. Example: 1000 kbps, bpp 0.085, fps 30 and a 1920x1080 source give scale ≈
    // 0.44, so the long side is ≈ 847 before the cap and MIN_LONG_SIDE apply.
    val squareScale = sqrt(kbps * 1000.0 / (bpp * fps.coerceAtLeast(1.0)) / (w.toDouble() * h.toDouble()))
    // The long side is bounded by cap from above and by MIN_LONG_SIDE from below, so a small
    // source is never upscaled past the level cap.
    return fitLongSide(w, h, min(cap.toDouble(), max(w, h) * squareScale).roundToInt().coerceAtLeast(MIN_LONG_SIDE))
  }

  /** Оценка размера итогового файла с запасом на контейнер. */
  fun estimateBytes(plan: Plan, durationSec: Double): Long =
    if (durationSec <= 0.0) 0L
    else ((plan.totalKbps * 1000.0 * durationSec / 8.0) * MUX_FACTOR).roundToLong()

  /**
   * Подгонка под бюджет: берём крупнейший пакет, который влезает в мягкую цель;
   * иначе самый лёгкий пакет, а если и он не влезает в жёсткий лимит —
   * с битрейтом, рассчитанным под этот лимит.
   */
  fun choose(src: Source): Choice {
    for (l in LEVELS) {
      val p = plan(src, l)
      // LEVELS are checked from heaviest to lightest, so the first level that fits is the largest
      // one that fits.
      if (estimateBytes(p, src.durationSec) <= TARGET_BYTES) return Choice(l, null)
    }
    val light = LEVELS.last()
    val lightEstimate = estimateBytes(plan(src, light), src.durationSec)
    // Даже самый лёгкий пакет не влезает в 100 МБ — считаем точный видеобитрейт под лимит.
    if (lightEstimate <= HARD_LIMIT_BYTES) return Choice(light, null)
    // The light level's estimate exceeds HARD_LIMIT_BYTES here, so the video bitrate is fixed to
    // fit that limit.
    return Choice(light, kbpsForBytes(HARD_LIMIT_BYTES, src, light))
  }

  /** План для результата [choose] с заданным понижением кадра. */
  fun planFor(src: Source, choice: Choice, stepDown: Int = 0): Plan =
    plan(src, choice.level, choice.videoKbpsOverride, stepDown)

  /** Видеобитрейт, при котором файл с аудио пакета укладывается в заданный размер. */
  fun kbpsForBytes(bytes: Long, src: Source, level: Level): Int {
    // When the duration is zero, the bitrate cannot be derived, so the minimum is returned.
    if (src.durationSec <= 0.0) return MIN_VIDEO_KBPS
    val audioKbps = if (src.hasAudio) level.audioKbps else 0
    // This inverts estimateBytes with an extra SIZE_MARGIN. Example: 100 MiB over 600 s gives ≈
    // 1303 kbps in total, and the level audio is subtracted from that.
    val totalKbps = bytes * 8 * SIZE_MARGIN / MUX_FACTOR / 1000.0 / src.durationSec
    return (totalKbps - audioKbps).roundToInt().coerceIn(MIN_VIDEO_KBPS, MAX_VIDEO_KBPS)
  }

  /** Имеет ли смысл сжимать: оценка выбранного плана заметно меньше исходного файла. */
  fun worthCompressing(src: Source): Boolean {
    if (!src.usable) return false
    // When the source size is unknown, it cannot be compared, so compression is treated as
    // worthwhile.
    if (src.sizeBytes <= 0L) return true
    // Compression pays off only if the estimate is at least 5% smaller than the source.
    return estimateBytes(planFor(src, choose(src)), src.durationSec) <= src.sizeBytes * SIZE_MARGIN
  }

  /**
   * Пакеты с оценкой размера для выбора пользователем. В отличие от [choose]
   * битрейт под лимит не подгоняется.
   *
   * Лестница:
   *  — пакет, не легче исходного файла с запасом, не показывается;
   *  — пакет, почти не легче предыдущего показанного, не показывается.
   */
  fun options(src: Source): List<Option> {
    if (!src.usable) return emptyList()
    // When the source size is unknown (0), there is no source-size filter.
    val sourceCap = if (src.sizeBytes > 0L) src.sizeBytes * SIZE_MARGIN else null
    return LEVELS
      .mapNotNull { level ->
        val plan = plan(src, level)
        val estimate = estimateBytes(plan, src.durationSec)
        // Пакет, который не легче исходника хотя бы на запас SIZE_MARGIN, пропускаем.
        if (sourceCap != null && estimate > sourceCap) null else Option(level, plan, estimate)
      }
      .fold(mutableListOf<Option>()) { kept, option ->
        val previous = kept.lastOrNull()
        // Оставляем пакет, только если он хотя бы на 10% легче предыдущего оставленного.
        if (previous == null || option.estimateBytes <= previous.estimateBytes * 0.9) {
          // Each option is compared with the last kept option, not with its neighbour in LEVELS,
          // so several close levels in a row collapse into one.
          kept.add(option)
        }
        kept
      }
  }

  /** Авто-выбор: первый пакет, укладывающийся в мягкую цель, иначе последний. */
  fun recommended(options: List<Option>): Option? =
    options.firstOrNull { it.estimateBytes <= TARGET_BYTES } ?: options.lastOrNull()

  /** Выбор пользователя по ключу пакета; неизвестный ключ → авто-рекомендация. */
  fun optionByKey(options: List<Option>, key: String?): Option? =
    options.firstOrNull { it.level.key == key } ?: recommended(options)

  /**
   * Битрейт повторной попытки: предыдущий, масштабированный по отношению цели
   * к фактическому размеру, с дополнительным запасом.
   */
  fun retryKbps(previousKbps: Int, actualBytes: Long, targetBytes: Long): Int {
    // With a zero or negative size, the ratio is meaningless, so the previous bitrate is kept.
    if (actualBytes <= 0 || targetBytes <= 0) return previousKbps
    // The extra factor of 0.93 aims below the target so the next attempt does not overshoot again.
    // Example: 2000 kbps, 120 MB actual and a 100 MB target give ≈ 1550.
    return (previousKbps * targetBytes.toDouble() / actualBytes * 0.93)
      .roundToInt()
      .coerceIn(MIN_VIDEO_KBPS, MAX_VIDEO_KBPS)
  }

  /**
   * Rounds down to an even number with a floor of 2. Example: 853 gives 852, and 1 gives 2.
   */
  fun even(n: Int): Int = max(2, n - (n % 2))
  fun outputFps(srcFps: Double, capFps: Double): Double {
    val fps = if (srcFps > 0.0) srcFps else DEFAULT_FPS
    // A 0.5 tolerance keeps source rates such as 30.0 or 29.97 under a 30 cap, while 60 under a 30
    // cap becomes 30.
    return if (fps <= capFps + 0.5) fps else capFps
  }

  data class Choice(val level: Level, val videoKbpsOverride: Int?)
}
