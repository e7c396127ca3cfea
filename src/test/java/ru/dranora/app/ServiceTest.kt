/*
 * Checks, under Robolectric, how the app behaves while no screen is showing. The foreground
 * ConnectionService keeps a socket open and turns incoming chat messages and calls into
 * notifications. The boot receiver starts that service once a session exists. The FCM service
 * registers its token and builds call, missed-call and message notifications from push data. Each
 * test starts from Env.reset and signs in a fresh user on the shared stand server, using Peer or
 * PeerSocket as the other party; notifications are found through the shadow NotificationManager by
 * tag and id.
 */
package ru.dranora.app

import android.app.NotificationManager
import android.content.Intent
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.dranora.app.net.Api
import ru.dranora.app.net.SendMessageRequest
import ru.dranora.app.net.Session
import ru.dranora.app.net.SocketBus

/** Фоновая связь и пуши FCM. */
@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    /**
     * Peer sockets opened by a test; tearDown closes each one so its polling client does not
     * outlive the test.
     */
    private val sockets = mutableListOf<PeerSocket>()

    @Before fun setUp() = Env.reset()
    @After fun tearDown() = sockets.forEach { it.close() }

    /**
     * A getter, so every use reads the NotificationManager of the current application instance.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Counts every notification on channel CHANNEL_ID whatever its tag or id, so zero means
     * nothing at all was posted for a message.
     */
    private fun messages() = nm.allNotifications.count { it.channelId == CHANNEL_ID }

    @Test fun connectionServiceNotifiesInBackground() {
        val me = Env.signIn("bg")
        val peer = Peer("bgpeer")
        // The peer opens a conversation with the signed-in user; its id is the chat id in request
        // paths and, as Int, the notification id under tag "message".
        val conv = peer.post("api/conversations", mapOf("user_id" to me.id))["id"].asLong
        // create() runs onCreate only, which must already have posted the foreground notification
        // checked next.
        val service = Robolectric.buildService(ConnectionService::class.java).create().get()
        assertEquals("На связи", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        // The peer posts only after the service's socket is connected, so the message reaches the
        // service over that socket.
        waitFor("сокета") { SocketBus.socket?.connected() == true }
        // client_temp_id reuses the text, so each distinct text gets its own temp id.
        fun peerSays(s: String) = peer.post("api/conversations/$conv/messages", mapOf("body" to s, "client_temp_id" to s))
        peerSays("в фоне")
        waitFor("уведомления") { nm.getNotification("message", conv.toInt()) != null }
        assertEquals("в фоне", nm.getNotification("message", conv.toInt()).extras.getString("android.text"))
        // Своё сообщение, заглушённый чат, приложение на экране — без уведомлений.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // Sent through the app's own Api as the signed-in user: a message from oneself must not
        // notify.
        runBlocking { Api.service.sendMessage(conv, SendMessageRequest("своё", "own")) }
        Muted.set(app, conv, true)
        peerSays("заглушено")
        // An absence cannot be waited for, so a fixed 1.5 s sleep gives the socket event time to
        // arrive before counting.
        Thread.sleep(1500)
        assertEquals(0, messages())
        Muted.set(app, conv, false)
        // A set-up MainActivity puts the app on screen, which must suppress the chat notification.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        peerSays("на экране")
        Thread.sleep(1500)
        assertEquals(0, messages())
        // Звонок в фоне — уведомление о входящем.
        val caller = PeerSocket(Peer("bgcaller")).also { sockets.add(it) }
        // The caller invites the signed-in user with a video offer; the server answers the caller
        // with call:ringing carrying the new call id.
        caller.emit("call:invite", mapOf("to_user" to me.id, "conversation_id" to 0, "call_type" to "video", "sdp" to sdp("offer")))
        val callId = caller.await("call:ringing").getLong("call_id")
        // The incoming-call notification has no tag and uses the call id as its id.
        waitFor("уведомления о звонке") { nm.getNotification(null, callId.toInt()) != null }
        assertEquals("Входящий видеозвонок", nm.getNotification(null, callId.toInt()).extras.getString("android.title"))
        caller.emit("call:hangup", mapOf("call_id" to callId))
        // Hanging up before an answer replaces it: a "missed" notification appears under the same
        // id and the untagged one is removed.
        waitFor("пропущенного") { nm.getNotification("missed", callId.toInt()) != null }
        assertNull(nm.getNotification(null, callId.toInt()))
    }

    /**
     * Without a saved session the boot broadcast starts nothing; with one, the alternate boot
     * action also starts ConnectionService.
     */
    @Test fun bootStartsServiceWithSession() {
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)
        Env.signIn("boot")
        // Only the in-memory id is zeroed, so the start must come from the session that signIn
        // saved with Session.save.
        Session.meId = 0
        BootReceiver().onReceive(app, Intent("android.intent.action.QUICKBOOT_POWERON"))
        assertEquals(ConnectionService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test fun fcmTokenCallsAndMessages() {
        val me = Env.signIn("fcm")
        // The service is built directly, and onNewToken and onMessageReceived are called on it as
        // Firebase would call them.
        val svc = Robolectric.buildService(DranoraMessagingService::class.java).create().get()
        svc.onNewToken("token-1")
        // The token reaches the server asynchronously, so the test waits until the server lists it
        // for this user's e-mail.
        waitFor("токена на сервере") { "token-1" in Env.server.pushTokens(me.email) }
        fun push(vararg d: Pair<String, String>) = svc.onMessageReceived(RemoteMessage.Builder("fcm").setData(mapOf(*d)).build())
        push("type" to "call", "call_id" to "77", "caller" to "Аня", "call_type" to "audio")
        assertNotNull(nm.getNotification(null, 77))
        // A call_cancel without "missed" removes the call notification; with "missed" set to "1"
        // it posts a "missed" one, even for a call id that was never shown (78).
        push("type" to "call_cancel", "call_id" to "77")
        assertNull(nm.getNotification(null, 77))
        push("type" to "call_cancel", "call_id" to "78", "missed" to "1")
        assertNotNull(nm.getNotification("missed", 78))
        // Data without a type is handled as a chat message: tag "message", id equal to
        // conversation_id, title equal to sender.
        push("conversation_id" to "5", "sender" to "Боб", "body" to "привет")
        assertEquals("Боб", nm.getNotification("message", 5).extras.getString("android.title"))
        // Чат открыт на экране — сообщение уходит ему, а не в уведомление.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        var refreshed = false
        // With MainActivity set up and a handler bound for conversation 6, the push for that
        // conversation goes to the handler instead.
        MessageHub.bind(6) { refreshed = true }
        push("conversation_id" to "6", "sender" to "Боб", "body" to "ещё")
        waitFor("обновления чата") { refreshed }
        assertTrue(nm.allNotifications.isEmpty())
    }
}
