package ru.dranora.app

import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog

/** Прогресс загрузки обновления (0..1): при отрицательном значении индикатор
 *  неопределённый, иначе процент показывается в полоске и в заголовке. */
internal fun MainActivity.updateProgress(f: Float, bar: ProgressBar, dialog: AlertDialog) = runOnUiThread {
    // Any negative value switches to indeterminate mode; 0.5 shows as 50 percent in bar and title.
    if (f < 0) {
        bar.isIndeterminate = true
    } else {
        bar.isIndeterminate = false
        val pct = (f * 100).toInt()
        bar.progress = pct
        dialog.setTitle("Загрузка обновления — $pct%")
    }
}
