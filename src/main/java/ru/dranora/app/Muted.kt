/*
 * Keeps the set of muted conversation ids as a comma-joined string in private SharedPreferences,
 * with a parsed copy held in memory after the first read. Reads go through ids, which parses only
 * once; set and replace rewrite the cache and the stored string together.
 */
package ru.dranora.app

import android.content.Context
import android.content.SharedPreferences

// «Не беспокоить» по конкретным диалогам: набор id диалогов в SharedPreferences
// с кешем в памяти.
object Muted {
    private const val PREFS = "dranora_muted"
    private const val KEY = "ids"

    @Volatile
    private var cache: Set<Long>? = null

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun ids(ctx: Context): Set<Long> {
        cache?.let { return it }
        val raw = prefs(ctx).getString(KEY, "") ?: ""
        // Blank or unparsable pieces are dropped, so a missing key gives an empty set; "3, 7,x"
        // gives {3, 7}.
        val s = raw.split(',').mapNotNull { it.trim().toLongOrNull() }.toSet()
        cache = s
        return s
    }

    /**
     * Id 0 is never reported muted.
     */
    fun isMuted(ctx: Context, convId: Long): Boolean =
        convId != 0L && ids(ctx).contains(convId)

    fun set(ctx: Context, convId: Long, muted: Boolean) {
        val next = ids(ctx).toMutableSet()
        if (muted) next.add(convId) else next.remove(convId)
        replace(ctx, next)
    }

    /** Перезаписывает набор целиком — и кеш, и сохранённое значение. */
    fun replace(ctx: Context, ids: Collection<Long>) {
        val s = ids.toSet()
        cache = s
        prefs(ctx).edit().putString(KEY, s.joinToString(",")).apply()
    }
}
