package ru.dranora.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ru.dranora.app.net.Session

const val UPDATED_NOTIFICATION_ID = 910001

/**
 * Поднимает ConnectionService после загрузки телефона (включая quickboot-варианты),
 * если есть сохранённая сессия.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or action is ignored.
        val action = intent?.action ?: return
        val isBoot = action == Intent.ACTION_BOOT_COMPLETED
        // Варианты быстрой загрузки (в т.ч. HTC).
        val isHtcBoot = action == "android.intent.action.QUICKBOOT_POWERON" ||
            action == "com.htc.intent.action.QUICKBOOT_POWERON"
        if (!isBoot && !isHtcBoot) return
        // Сессия может быть ещё не прочитана — подгружаем её перед проверкой.
        if (Session.meId == 0L) runCatching { Session.load(context) }
        // The service is started only when a saved session exists.
        if (Session.meId != 0L) runCatching { ConnectionService.startIfNeeded(context) }
    }
}
