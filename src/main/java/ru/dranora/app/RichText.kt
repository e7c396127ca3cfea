package ru.dranora.app

import android.content.Intent
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/**
 * Лёгкое богатое форматирование сообщений: markdown-ссылки `[текст](https://url)`.
 * `[текст](url)` показывается кликабельным текстом, без сторонних библиотек.
 */
object RichText {
    /**
     * Caption is limited to 1..80 chars without ']' or newline, URL to http/https up to 500 chars
     * without spaces or ')'; longer or other links stay as plain text.
     */
    private val link = Regex("""\[([^\]\n]{1,80})\]\((https?://[^\s)]{1,500})\)""")

    /** Текст без разметки: ссылки — только их подпись без url-хвоста. */
    fun plain(rich: String): String = link.replace(rich) { it.groupValues[1] }

    /** Текст со ссылками, кликабельными по подписи. */
    fun render(rich: String): CharSequence {
        val out = SpannableStringBuilder()
        var last = 0
        for (m in link.findAll(rich)) {
            // Copies text between matches unchanged; last points just past the previous match.
            out.append(rich, last, m.range.first)
            val start = out.length
            out.append(m.groupValues[1])
            // EXCLUSIVE_EXCLUSIVE keeps text appended later from joining the link span.
            out.setSpan(OpenLink(m.groupValues[2]), start, out.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            last = m.range.last + 1
        }
        // Appends the tail after the last match; with no matches this is the whole string.
        out.append(rich, last, rich.length)
        return out
    }

    private class OpenLink(private val url: String) : ClickableSpan() {
        override fun onClick(widget: View) {
            try {
                // Fails if no app handles the URL; the exception is ignored so a tap never
                // crashes.
                widget.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (_: Exception) {}
        }
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.isUnderlineText = true   // ссылка визуально отличима от обычного текста
        }
    }
}
