package ru.dranora.app

import android.content.Context
import kotlin.math.roundToInt

/**
 * Кэш соотношений сторон медиа (ключ — идентификатор медиа). Пропорции хранятся в памяти
 * и дублируются в SharedPreferences, чтобы переживать перезапуск.
 */
object MediaRatios {

    private const val PREFS = "dranora_media"
    private var prefs: android.content.SharedPreferences? = null
    private val cache = java.util.HashMap<String, Float>()

    /** Загружаем закэшированные пропорции из диска в память; звать один раз при старте. */
    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Only Float entries are loaded; values of any other type in the same file are ignored.
        prefs!!.all.forEach { (k, v) -> (v as? Float)?.let { cache[k] = it } }
    }

    /** Пропорция (w/h) уже известного медиа, или null. */
    @Synchronized fun get(key: String): Float? = cache[key]

    /** Запомнить пропорцию; если изменилась — пишем и на диск. true — кэш обновлён. */
    @Synchronized fun put(key: String, w: Int, h: Int): Boolean {
        // Zero or negative sizes would give an infinite or negative ratio, so they are rejected.
        if (w <= 0 || h <= 0) return false
        val r = w.toFloat() / h.toFloat()
        val prev = cache[key]
        // Changes under 0.01 count as the same ratio, so repeated reports of one size never
        // rewrite SharedPreferences.
        if (prev != null && kotlin.math.abs(prev - r) < 0.01f) return false
        cache[key] = r
        // Before init prefs is null, so the ratio stays in memory only.
        prefs?.edit()?.putFloat(key, r)?.apply()
        return true
    }

    /**
     * Размер бокса превью (ширина, высота) по пропорции:
     *  - ширина не больше maxW, высота не больше MAX_H;
     *  - если ширина вышла меньше minW — закрепляем minW и пересчитываем высоту;
     *  - если высота вышла меньше minH — закрепляем minH и пересчитываем ширину.
     */
    fun box(context: Context, ratio: Float): Pair<Int, Int> {
        val m = context.resources.displayMetrics
        val density = m.density
        // At density 2 on a 1080 px screen the width cap is min(580, 669.6) = 580 px.
        val maxW = minOf(290f * density, m.widthPixels * 0.62f)
        val minW = 140f * density
        val MAX_H = 320f * density
        val minH = 90f * density
        var w = maxW
        var h = w / ratio
        if (h > MAX_H) { h = MAX_H; w = h * ratio }
        if (w < minW) { w = minW; h = minOf(MAX_H, maxOf(minH, w / ratio)) }
        // A very wide ratio can leave h below minH even after the width clamp; the box then keeps
        // minH and caps width at maxW, e.g. ratio 10 at density 1 gives 290 by 90.
        if (h < minH) { h = minH; w = minOf(maxW, maxOf(minW, ratio * h)) }
        return w.roundToInt() to h.roundToInt()
    }
}
