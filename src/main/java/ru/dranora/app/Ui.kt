package ru.dranora.app

import android.app.Activity
import android.content.Context
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun toast(ctx: Context, text: CharSequence) = Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()

fun Activity.toast(text: CharSequence) = toast(this, text)

/**
 * Formats are tried in order and the first that parses wins. The last one has no zone, so it is
 * read in the device time zone.
 */
private val ISO_FORMATS = listOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd HH:mm:ss")

/** Время с сервера (ISO 8601) → Date; null, если строка пустая или не разбирается. */
fun parseIso(s: String?): Date? {
    if (s.isNullOrBlank()) return null
    for (f in ISO_FORMATS) {
        // The return exits parseIso on the first success, and a parse error only moves on to the
        // next format. A new formatter is made each time because SimpleDateFormat is not
        // thread-safe.
        runCatching { return SimpleDateFormat(f, Locale.US).parse(s) }
    }
    return null
}

/** Время сообщения: сегодня — «ЧЧ:ММ», в этом году — «ДД.ММ», иначе «ДД.ММ.ГГ». */
fun messageTime(iso: String?): String {
    val d = parseIso(iso) ?: return ""
    val now = Calendar.getInstance()
    val c = Calendar.getInstance().apply { time = d }
    val sameYear = c.get(Calendar.YEAR) == now.get(Calendar.YEAR)
    val pattern = when {
        // Day of year alone would also match the same date in another year, hence the sameYear
        // check.
        sameYear && c.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) -> "HH:mm"
        sameYear -> "dd.MM"
        else -> "dd.MM.yy"
    }
    return SimpleDateFormat(pattern, Locale.getDefault()).format(d)
}

/** Размер файла по-русски: «512 Б», «1,5 МБ». */
fun humanSize(bytes: Long): String {
    // Below 1024 the count is shown as is. For example, 1536 gives 1,5 КБ, and since ГБ is the
    // last unit, larger sizes stay in it, such as 2048,0 ГБ.
    if (bytes < 1024) return "$bytes Б"
    var v = bytes.toDouble()
    for (unit in listOf("КБ", "МБ", "ГБ")) {
        v /= 1024
        if (v < 1024 || unit == "ГБ") return String.format(Locale.US, "%.1f %s", v, unit).replace('.', ',')
    }
    return "$bytes Б"
}

/** Хост без схемы, порта и «www.» — для журнала подключений. */
fun shortHost(host: String): String =
    host.substringAfter("://").substringBefore('/').substringBefore(':').removePrefix("www.")
