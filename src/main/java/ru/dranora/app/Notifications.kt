package ru.dranora.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/**
 * Уведомления: входящий звонок (id уведомления — call_id), пропущенный звонок и сообщения
 * (кроме заглушённых чатов).
 */
object Notifications {
    private fun nm(ctx: Context) = ctx.getSystemService(NotificationManager::class.java)

    private fun pi(ctx: Context, code: Int, i: Intent) = PendingIntent.getActivity(ctx, code, i,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    fun showIncomingCall(ctx: Context, d: Map<String, String>) {
        val callId = d["call_id"]?.toLongOrNull() ?: return
        val caller = d["caller"].orEmpty().ifBlank { "Кто-то" }
        val type = d["call_type"] ?: "audio"
        val open = Intent(ctx, CallActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("is_caller", false).putExtra("call_id", callId).putExtra("peer_name", caller)
            .putExtra("peer_id", d["caller_id"]?.toLongOrNull() ?: 0L).putExtra("call_type", type)
        // Its own action keeps it apart from the next call's tap intent, which has request code callId + 1 too.
        val accept = Intent(open).setAction("accept").putExtra("auto_accept", true)
        val n = NotificationCompat.Builder(ctx, CALLS_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(if (type == "video") "Входящий видеозвонок" else "Входящий звонок")
            .setContentText(caller)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setContentIntent(pi(ctx, callId.toInt(), open))
            .setFullScreenIntent(pi(ctx, callId.toInt(), open), true)
            .addAction(0, "Принять", pi(ctx, callId.toInt() + 1, accept))
            .build()
        n.flags = n.flags or Notification.FLAG_INSISTENT
        nm(ctx)?.notify(callId.toInt(), n)
    }

    /** Звонок отменён в другом месте: убрать уведомление и закрыть экран звонка. */
    fun cancelIncomingCall(ctx: Context, callId: Long) {
        nm(ctx)?.cancel(callId.toInt())
        CallActivity.cancelIfLive(callId)
    }

    fun showMissedCall(ctx: Context, callId: Long, caller: String) {
        cancelIncomingCall(ctx, callId)
        val n = NotificationCompat.Builder(ctx, CALLS_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Пропущенный звонок")
            .setContentText(caller.ifBlank { "Кто-то" })
            .setAutoCancel(true)
            .setContentIntent(pi(ctx, 0, Intent(ctx, SplashActivity::class.java)))
            .build()
        nm(ctx)?.notify("missed", callId.toInt(), n)
    }

    fun showMessage(ctx: Context, d: Map<String, String>) {
        val convId = d["conversation_id"]?.toLongOrNull() ?: 0L
        if (Muted.isMuted(ctx, convId)) return
        val n = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(d["sender"].orEmpty().ifBlank { "Новое сообщение" })
            .setContentText(d["body"].orEmpty())
            .setAutoCancel(true)
            .setContentIntent(pi(ctx, convId.toInt(), Intent(ctx, SplashActivity::class.java)))
            .build()
        nm(ctx)?.notify("message", convId.toInt(), n)
    }
}
