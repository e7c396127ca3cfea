/*
 * Fills an avatar slot made of a TextView and an ImageView. A photo avatar is loaded by Glide as a
 * circle into the image view. Otherwise the text view gets an oval background and shows an emoji
 * or an initial. The colour comes from a preset key or, when the key is unknown, from a hash of
 * the name. The original text size is cached in a view tag, so rebinding a recycled view always
 * scales from the same base.
 */
package ru.dranora.app

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import kotlin.math.abs
import ru.dranora.app.net.AvatarDto
import ru.dranora.app.net.absUrl

/** Аватар: фото → иначе пресет (эмодзи+цвет) → инициалы+цвет по имени. */
object Avatars {

    // Пресет-цвета аватаров (RGB).
    private val COLORS = linkedMapOf(
        "indigo" to 0x4F5BD5, "blue" to 0x2B7FD8, "teal" to 0x21908D, "green" to 0x3D9A5C,
        "amber" to 0xB98218, "orange" to 0xC26A25, "red" to 0xBD4340, "violet" to 0x7D4BC4,
    )

    /**
     * Uses the 31-multiplier string hash with Int overflow wrapping, for example "Ab" gives
     * 65*31+98 = 2113. abs(Int.MIN_VALUE) stays negative, so that value maps to 0 to keep the list
     * index non-negative.
     */
    private fun hash(s: String): Int {
        var h = 0
        for (c in s) h = h * 31 + c.code
        return if (h != Int.MIN_VALUE) abs(h) else 0
    }

    private fun colorOf(name: String, key: String?): Int {
        // A null or unknown key falls back to the hashed name, for example 2113 % 8 = 1 gives
        // "blue".
        val v = COLORS[key] ?: COLORS.values.toList()[hash(name) % COLORS.size]
        // Splits 0xRRGGBB into channels; Color.rgb makes the colour fully opaque.
        return Color.rgb((v shr 16) and 0xFF, (v shr 8) and 0xFF, v and 0xFF)
    }

    fun colorByName(key: String): Int {
        // Unlike colorOf, an unknown key here gives the first preset without hashing.
        val v = COLORS[key] ?: COLORS.values.first()
        return Color.rgb((v shr 16) and 0xFF, (v shr 8) and 0xFF, v and 0xFF)
    }

    private fun baseSizeSp(tv: TextView): Float {
        (tv.getTag(R.id.ava_base_size) as? Float)?.let { return it }
        // Runs only on the first bind; later calls read the tag, so the 1.2x emoji size never
        // compounds on a reused view.
        val sp = tv.textSize / tv.resources.displayMetrics.scaledDensity
        tv.setTag(R.id.ava_base_size, sp)
        return sp
    }

    fun initial(name: String?): String {
        val n = (name ?: "").trim()
        return if (n.isEmpty()) "?" else n.substring(0, 1).uppercase()
    }

    fun bind(tv: TextView, iv: ImageView, name: String?, av: AvatarDto?) {
        val n = name ?: ""
        // Only the "photo" kind with a resolvable URL takes the image path.
        val bg = if (av?.kind == "photo") absUrl(av.url) else null
        if (bg != null) {
            tv.visibility = View.INVISIBLE
            iv.visibility = View.VISIBLE
            Glide.with(iv).load(bg).circleCrop().into(iv)
            return
        }
        // Cancels any pending load and drops the old bitmap, so a recycled view cannot later show
        // a previous photo.
        Glide.with(iv).clear(iv)
        iv.setImageDrawable(null)
        iv.visibility = View.GONE
        tv.visibility = View.VISIBLE
        val d = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(colorOf(n, av?.color))
        }
        tv.background = d
        val base = baseSizeSp(tv)
        // A preset needs a non-blank emoji; a 16sp base becomes 19.2sp. Anything else shows the
        // initial at base size.
        if (av?.kind == "preset" && av.emoji.isNotBlank()) {
            tv.text = av.emoji
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, base * 1.2f)
        } else {
            tv.text = initial(n)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, base)
        }
    }

    /**
     * Group avatars ignore Glide and show a fixed blue circle with "#".
     */
    fun bindGroup(tv: TextView, iv: ImageView) {
        Glide.with(iv).clear(iv)
        iv.setImageDrawable(null)
        iv.visibility = View.GONE
        tv.visibility = View.VISIBLE
        val d = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.rgb(0x2B, 0x9A, 0xE8))
        }
        tv.background = d
        tv.text = "#"
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseSizeSp(tv))
    }
}
