/*
 * Stores the light, dark or auto theme choice in shared preferences and turns it into AppCompat's
 * default night mode.
 */
package ru.dranora.app

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import java.util.Calendar

object ThemeMode {             // светлая, тёмная или автоматическая тема
    private const val KEY = "theme"

    const val AUTO = "auto"
    const val LIGHT = "light"
    const val DARK = "dark"

    private fun prefs() =
        App.instance.getSharedPreferences("dranora_prefs", Context.MODE_PRIVATE)

    /**
     * A missing key or null value reads as AUTO.
     */
    fun get(): String = prefs().getString(KEY, AUTO) ?: AUTO

    fun set(mode: String) {
        // After the editor's apply() the in-memory value is updated at once, so the get() inside
        // apply() sees the new mode.
        prefs().edit().putString(KEY, mode).apply()
        apply()
    }

    // ночь по времени: с 20:00 до 07:00 — тёмная, иначе светлая
    private fun nightByTime(): Boolean {
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // For example, 19:59 gives light, 20:00 gives dark, 06:59 gives dark and 07:00 gives
        // light.
        return h >= 20 || h < 7
    }

    fun apply() {   // применяет выбранную тему
        // Any stored value other than light or dark, unknown strings included, uses the clock, and
        // the clock is read only when apply() runs.
        val night = when (get()) {
            LIGHT -> false
            DARK -> true
            else -> nightByTime()
        }
        AppCompatDelegate.setDefaultNightMode(
            if (night) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
        )
    }
}
