/*
 * Handles an incoming call offer from the socket: it reads the first argument as JSON, shows an
 * incoming-call notification, then starts CallActivity as the callee with the caller and SDP offer
 * as extras.
 */
package ru.dranora.app

import android.content.Context
import android.content.Intent
import io.socket.emitter.Emitter
import org.json.JSONObject

/**
 * Входящий звонок: показывает уведомление через Notifications.showIncomingCall
 * и запускает CallActivity с полученным оффером.
 */
object CallLauncher {

    /** Слушатель события входящего оффера звонка. Требуется контекст — для запуска CallActivity. */
    fun listener(context: Context): Emitter.Listener = Emitter.Listener { args ->
        val o = args.getOrNull(0) as? JSONObject ?: return@Listener
        val callId = o.optLong("call_id")
        val fromUser = o.optJSONObject("from_user")
        // Payloads that are not a JSON object or have no "sdp" object are dropped before any
        // notification; a missing call_id becomes 0.
        val sdp = o.optJSONObject("sdp") ?: return@Listener
        val sdpJson = sdp.toString()
        val caller = fromUser?.optString("nickname").orEmpty()
        val callType = o.optString("call_type", "audio")
        Notifications.showIncomingCall(context, mapOf(
            "call_id" to callId.toString(),
            "caller" to caller.ifBlank { "Кто-то" },
            "call_type" to callType,
        ))
        val intent = Intent(context, CallActivity::class.java).apply {
            // Android needs NEW_TASK to start an activity from a non-activity context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("is_caller", false)
            putExtra("call_id", callId)
            // Without from_user or its id, the peer id falls back to 0.
            putExtra("peer_id", fromUser?.optLong("id") ?: 0L)
            putExtra("peer_name", caller)
            putExtra("call_type", callType)
            putExtra("offer_sdp", sdpJson)
        }
        context.startActivity(intent)
    }
}
