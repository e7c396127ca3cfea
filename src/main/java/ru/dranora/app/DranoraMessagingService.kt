/*
 * Handles Firebase push traffic. A refreshed token is sent to the server in a background
 * coroutine, and any failure is discarded. Each incoming data payload is routed by its "type" key.
 * Calls and call cancellations go to Notifications. All other types are treated as messages: they
 * go to the open chat through MessageHub, or become a notification only while no activity is
 * started.
 */
package ru.dranora.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.launch
import ru.dranora.app.net.Api
import ru.dranora.app.net.TokenRequest

/** Приём FCM-пушей: звонки, отмены звонков и сообщения. */
class DranoraMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        pushScope.launch { runCatching { Api.service.pushRegister(TokenRequest(token)) } }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val d = message.data
        when (d["type"]) {
            "call" -> Notifications.showIncomingCall(this, d)
            "call_cancel" -> {
                // A missing or non-numeric call_id becomes 0.
                val callId = d["call_id"]?.toLongOrNull() ?: 0L
                val peer = d["caller"].orEmpty()
                // A missed flag or any caller name turns the cancel into a missed-call notice;
                // otherwise only the ringing notification is removed.
                if (d["missed"] == "1" || peer.isNotEmpty()) {
                    Notifications.showMissedCall(this, callId, peer)
                } else {
                    Notifications.cancelIncomingCall(this, callId)
                }
            }
            else -> {
                val cid = d["conversation_id"]?.toLongOrNull() ?: 0L
                // A missing conversation id gives 0, which never matches. So in the foreground
                // such a message is dropped; with chat 42 open, id "42" goes to
                // MessageHub.onConversation(42).
                if (App.foreground && cid != 0L && cid == MessageHub.activeConvId) {
                    // Открытый сейчас чат — не уведомляем, а сообщаем ему через MessageHub.
                    MessageHub.onConversation(cid)
                } else if (!App.foreground) {
                    Notifications.showMessage(this, d)
                }
                // Приложение на переднем плане, но чат не открыт — ничего не показываем.
            }
        }
    }
}
