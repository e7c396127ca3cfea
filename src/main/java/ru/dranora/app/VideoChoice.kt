package ru.dranora.app

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.util.Locale
import kotlin.math.roundToLong

/** The "pick a size" dialog for a video about to be sent.
 *
 *  Rows:
 *   · one row per candidate downscale level, with an estimated size and
 *     an upload-time note; the level from `VideoBudget.recommended` is
 *     stamped "recommended" and highlighted;
 *   · "Keep as is" — the untouched file, only selectable when it is
 *     non-empty and within the 200 MB ceiling.
 *
 *  The dialog only reports the pick through `onChoice`. The "apply to the
 *  rest" toggle is shown whenever more than one video is being chosen.
 */
object VideoChoice {
    /** Outcome key for the untouched-send row. */
    const val KEEP = "keep"

    /** Upload speed the time estimates are counted against. */
    private const val MOBILE_UPLOAD_KBPS = 5000

    fun ask(
        activity: Activity,
        name: String,
        source: VideoBudget.Source,
        options: List<VideoBudget.Option>,
        index: Int,
        total: Int,
        onCancel: () -> Unit,
        onChoice: (levelKey: String, applyToAll: Boolean) -> Unit
    ) {
        val root = LayoutInflater.from(activity).inflate(R.layout.dialog_video_choice, null)
        val rows = root.findViewById<LinearLayout>(R.id.choiceRows)
        val applyAll = root.findViewById<CheckBox>(R.id.applyAll)
        applyAll.visibility = if (total > 1) View.VISIBLE else View.GONE
        root.findViewById<TextView>(R.id.choiceFile).text =
            if (total > 1) "Видео ${index + 1} из $total · $name" else name

        val dialog = AlertDialog.Builder(activity)
            .setTitle("Выберите размер")
            .setView(root)
            .setNegativeButton("Отмена") { _, _ -> onCancel() }
            .setOnCancelListener { onCancel() }
            .create()

        val recommended = VideoBudget.recommended(options)
        for (o in options) {
            // Matching uses identity (===), so only the exact instance returned by recommended is
            // stamped, even if another option compares equal.
            rows.addView(row(activity, rows,
                o.level.title + (if (o === recommended) " · советуем" else ""),
                "${o.plan.width}×${o.plan.height} · ${o.level.hint}",
                humanSize(o.estimateBytes),
                sendNote(o.estimateBytes),
                highlight = o === recommended,
                enabled = true
            ) { dialog.dismiss(); onChoice(o.level.key, applyAll.isChecked) })
        }

        // Untouched send — only offered when it's non-empty and within the
        // 200 MB ceiling (the copy could not leave otherwise).
        val keepable = source.sizeBytes in 1L..VideoBudget.MAX_SERVER_BYTES
        rows.addView(row(activity, rows,
            "Оставить как есть",
            "${source.displayWidth}×${source.displayHeight} · без перекодирования",
            humanSize(source.sizeBytes),
            sendNote(source.sizeBytes),
            false, keepable
        ) { dialog.dismiss(); onChoice(KEEP, applyAll.isChecked) })

        dialog.show()
    }

    private fun row(
        activity: Activity,
        parent: LinearLayout,
        title: String,
        hint: String,
        size: String,
        extra: String,
        highlight: Boolean,
        enabled: Boolean,
        onClick: () -> Unit
    ): View {
        // Inflating against the parent with attachToRoot false keeps the row's layout params while
        // leaving addView to the caller.
        val row = LayoutInflater.from(activity).inflate(R.layout.item_video_choice, parent, false)
        row.findViewById<TextView>(R.id.choiceTitle).apply {
            text = title
            if (highlight) setTextColor(activity.getColor(R.color.accent))
        }
        row.findViewById<TextView>(R.id.choiceHint).text = hint
        row.findViewById<TextView>(R.id.choiceSize).text = size
        row.findViewById<TextView>(R.id.choiceExtra).text = extra
        // A disabled row gets no click listener at all; dimming and isEnabled only signal that to
        // the user.
        if (enabled) row.setOnClickListener { onClick() } else {
            row.isEnabled = false
            row.alpha = 0.45f
        }
        return row
    }

    /** Note for a (possibly estimated) size: quick / slow / at the limit /
     *  over the 200 MB ceiling, with an upload-time estimate. */
    fun sendNote(bytes: Long): String = when {
        // Unknown or empty sizes get no note at all, so the row's extra line stays blank instead
        // of claiming a quick send.
        bytes <= 0L -> ""
        // The ceiling check comes before the speed tiers, so an oversized estimate is never
        // labelled quick or slow.
        bytes > VideoBudget.MAX_SERVER_BYTES -> "не отправится: больше 200 МБ"
        bytes <= VideoBudget.TARGET_BYTES -> "уйдёт быстро · ${uploadShort(bytes)}"
        bytes <= VideoBudget.HARD_LIMIT_BYTES -> "отправка займёт время · ${uploadShort(bytes)}"
        else -> "на пределе · ${uploadShort(bytes)}"
    }

    fun uploadShort(bytes: Long): String {
        val kbps = MOBILE_UPLOAD_KBPS
        // Seconds are bits over kbps×1000: 30 MB (31457280 bytes) × 8 / 1000 / 5000 ≈ 50 s. Zero
        // or negative sizes skip the division and read as instant.
        val secs = if (bytes <= 0L) 0L else (bytes * 8.0 / 1000 / kbps).roundToLong()
        if (secs < 1) return "мгновенно"
        val d = when {
            secs < 60 -> "$secs с"
            // Rounds to the nearest minute rather than down, so 89 s shows "1 мин" and 90 s shows
            // "2 мин".
            secs < 3600 -> "${(secs + 30) / 60} мин"
            else -> String.format(Locale.US, "%.1f ч", secs / 3600.0).replace('.', ',')
        }
        return "≈ $d по мобильной"
    }
}
