/*
 * Keeps the app reachable in the background: a foreground service with a quiet ongoing
 * notification holds the shared SocketBus connection and turns socket events into notifications.
 * onCreate must raise the foreground notification first, and only then attaches the event
 * listeners and connects. onDestroy detaches the same listeners from the shared socket.
 * onStartCommand reconnects a dropped socket and returns START_STICKY, and onTaskRemoved restarts
 * the service through startIfNeeded.
 */
package ru.dranora.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import io.socket.client.Socket
import io.socket.emitter.Emitter

import org.json.JSONObject

import ru.dranora.app.net.Session
import ru.dranora.app.net.SocketBus

/**
 * Фоновый сервис удержания связи с сервером без Google Play:
 *  - foreground service с тихим постоянным уведомлением (тип specialUse на Android 14+);
 *  - держит Socket.IO-соединение (SocketBus), им принимаются входящие звонки/сообщения;
 *  - START_STICKY + перезапуск по onTaskRemoved.
 */
class ConnectionService : Service() {

    /**
     * Incoming call: the first event argument must be a JSONObject, otherwise the event is
     * ignored. A missing call_id becomes "0" via optLong, a missing from_user object gives the
     * default caller name, and call_type defaults to audio.
     */
    private val onCall = Emitter.Listener { args ->
        (args.getOrNull(0) as? JSONObject)?.let { o ->
            Notifications.showIncomingCall(this, mapOf(
                "call_id" to o.optLong("call_id").toString(),
                "caller" to (o.optJSONObject("from_user")?.optString("nickname") ?: "Кто-то"),
                "call_type" to o.optString("call_type", "audio")
            ))
        }
    }
    /**
     * Message notifications are suppressed while the app is in the foreground and for the user's
     * own messages, where sender_id equals Session.meId.
     */
    private val onMessage = Emitter.Listener { args ->
        // Приложение на переднем плане — уведомление не показываем.
        if (App.foreground) return@Listener
        (args.getOrNull(0) as? JSONObject)?.let { o ->
            // Своё же сообщение не уведомляем.
            if (o.optLong("sender_id") == Session.meId) return@let
            // A blank body_rich is treated as absent, so the plain body is used; if RichText.plain
            // yields null, the plain body is used as well.
            val r = o.optString("body_rich").ifBlank { null }
            val body = r?.let { RichText.plain(it) } ?: o.optString("body")
            // An empty resulting text, for example from a message carrying only an attachment, is
            // shown as the attachment placeholder.
            Notifications.showMessage(this, mapOf(
                "conversation_id" to o.optLong("conversation_id").toString(),
                "sender" to o.optString("sender", "Новое сообщение"),
                "body" to (body.ifBlank { "Вложение" })
            ))
        }
    }

    override fun onCreate() {
        super.onCreate()
        PushTokens.ensureChannel(this)
        // The foreground notification has to be up before the socket is touched; on failure the
        // service stops itself without registering any of its listeners.
        if (!startForegroundNotif()) {
            // FGS не поднялся — самоостановка, сокет ещё не цепляли.
            runCatching { stopSelf() }
            return
        }
        val s = SocketBus.ensure()
        s.on("call:incoming", onCall)
        // Ended, rejected and busy all share onCallEnded, which only clears the incoming-call
        // notification.
        s.on("call:ended", onCallEnded)
        s.on("call:rejected", onCallEnded)
        s.on("call:busy", onCallEnded)
        s.on("call:missed", onCallMissed)
        s.on("message:new", onMessage)
        // ensure returns the shared socket; connect is skipped when that socket is already
        // connected.
        if (!s.connected()) s.connect()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The socket may be null or dropped when the system recreates the sticky service or
        // startIfNeeded is called again; connection errors are swallowed.
        if (SocketBus.socket?.connected() != true) runCatching { SocketBus.ensure().connect() }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    /** Приложение смахнули из «недавних» — поднимаем сервис заново. */
    override fun onTaskRemoved(rootIntent: Intent?) {
        runCatching { startIfNeeded(this) }
        super.onTaskRemoved(rootIntent)
    }

    /** Система исчерпала время FGS — снимаем уведомление и останавливаемся. */
    override fun onTimeout(startId: Int, fgsType: Int) {
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        runCatching { stopSelf() }
    }

    override fun onDestroy() {
        // Only this service's listeners are removed; the socket itself is not disconnected here.
        SocketBus.socket?.apply {
            off("call:incoming", onCall); off("call:ended", onCallEnded)
            off("call:rejected", onCallEnded); off("call:busy", onCallEnded)
            off("call:missed", onCallMissed); off("message:new", onMessage)
        }
        super.onDestroy()
    }

    /** Поднять FGS; true — startForeground прошёл (с типом или повторной попыткой без него). */
    private fun startForegroundNotif(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            // миграция с прежнего канала
            runCatching { nm?.deleteNotificationChannel("dranora_service") }
            nm?.createNotificationChannel(NotificationChannel(
                SERVICE_CHANNEL, "Соединение", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Приём звонков и сообщений в фоне без Google Play"
                setShowBadge(false)
            })
        }
        // Tapping the ongoing notification opens MainActivity; FLAG_IMMUTABLE is required for
        // PendingIntents on Android 12 and later.
        val pi = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(this, SERVICE_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("На связи")
            .setContentText("Приём звонков и сообщений в фоне")
            .setOngoing(true).setPriority(NotificationCompat.PRIORITY_LOW)
            // без числа на значке лаунчера
            .setNumber(0).setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
            .setContentIntent(pi).build()
        // On API 34 and later the specialUse type is passed. If that call throws, one retry
        // without a type is made, and false is returned only when both attempts fail.
        return try {
            if (Build.VERSION.SDK_INT >= 34)
                startForeground(ONGOING_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            else startForeground(ONGOING_ID, n)
            true
        } catch (e: Exception) {
            try { startForeground(ONGOING_ID, n); true }
            catch (e2: Exception) { false }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** Звонок завершён/отклонён/занят — снять уведомление о входящем. */
    private val onCallEnded = Emitter.Listener { args ->
        (args.getOrNull(0) as? JSONObject)?.let {
            // optLong gives 0 when call_id is missing, so such an event cancels by id 0.
            Notifications.cancelIncomingCall(this, it.optLong("call_id"))
        }
    }
    /** Пропущенный звонок — показать уведомление о нём. */
    private val onCallMissed = Emitter.Listener { args ->
        (args.getOrNull(0) as? JSONObject)?.let {
            // optString gives an empty caller name when the field is absent.
            Notifications.showMissedCall(this, it.optLong("call_id"), it.optString("caller"))
        }
    }


    companion object {
        private const val ONGOING_ID = 424242
        private const val SERVICE_CHANNEL = "dranora_service_v2"

        /** Поднять сервис (ошибки запуска глотаются). */
        fun startIfNeeded(ctx: Context) {
            // Any failure of the start request is swallowed, so callers get no signal that the
            // service did not start.
            runCatching {
                ContextCompat.startForegroundService(ctx, Intent(ctx, ConnectionService::class.java))
            }
        }
        /**
         * Stopping goes through stopService, which leads to onDestroy and the listener cleanup
         * when the service is running.
         */
        fun stop(ctx: Context) { runCatching { ctx.stopService(Intent(ctx, ConnectionService::class.java)) } }
    }
}
