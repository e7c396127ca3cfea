package ru.dranora.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.launch
import ru.dranora.app.net.Api
import ru.dranora.app.net.TokenRequest

/**
 * Регистрация FCM-токена на сервере для уведомлений о сообщениях и звонках.
 * Здесь же создаются каналы уведомлений.
 */
object PushTokens {

    /** Берёт FCM-токен и регистрирует его на сервере (бест-эффорт, ошибки глотаем). */
    fun register() {
        try {
            // Fetching the token is asynchronous, so register() returns before the server call; a
            // failed or empty token skips registration silently.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                val token = if (task.isSuccessful) task.result else null
                if (token.isNullOrEmpty()) return@addOnCompleteListener
                pushScope.launch {
                    // Network errors are swallowed by runCatching; nothing retries, so the next
                    // register() call is the only retry.
                    runCatching { Api.service.pushRegister(TokenRequest(token)) }
                }
            }
        } catch (_: Exception) {
            // push не критичен, ошибки игнорируем
        }
    }

    /** Отписка: убираем токен с сервера и удаляем локально. */
    fun unregister() {
        try {
            val fm = FirebaseMessaging.getInstance()
            // The server call is launched before deleteToken so the current token is read first;
            // once deleted, a later fetch would yield a different token.
            fm.token.addOnCompleteListener { task ->
                val token = if (task.isSuccessful) task.result else null
                if (!token.isNullOrEmpty()) {
                    pushScope.launch {
                        runCatching { Api.service.pushUnregister(TokenRequest(token)) }
                    }
                }
                // The local token is deleted even when fetching it failed, so the device stops
                // receiving pushes whether or not the server was told.
                runCatching { fm.deleteToken() }
            }
        } catch (_: Exception) {
        }
    }

    /** Создаёт каналы уведомлений (идемпотентно). Сообщения — обычные; звонки — со звуком рингтона. */
    fun ensureChannel(context: Context) {
        // Channels exist only from API 26; on older versions notifications use no channel, so
        // there is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Сообщения", NotificationManager.IMPORTANCE_HIGH)
        )
        // Старый канал звонков удаляем, вместо него используется новый.
        nm.deleteNotificationChannel("dranora_calls")
        val calls = NotificationChannel(CALLS_CHANNEL_ID, "Звонки", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Входящие звонки"
            setBypassDnd(true)              // пробиваемся сквозь «Не беспокоить»
            enableVibration(true)
            // Pattern is off/on pairs in ms: wait 0, vibrate 800, pause 800, vibrate 800.
            vibrationPattern = longArrayOf(0, 800, 800, 800)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // звук канала — рингтон, а если его нет — звук уведомления
            val ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            // With neither default sound available the channel keeps the system default sound.
            if (ring != null) {
                setSound(ring, AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())
            }
        }
        // Re-creating an existing channel does not overwrite user-changed settings, so repeated
        // calls are harmless.
        nm.createNotificationChannel(calls)
    }
}
