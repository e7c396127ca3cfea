package ru.dranora.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.widget.TextView
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.webrtc.PeerConnection
import ru.dranora.app.net.UserDto

/** Звонки: исходящий и входящий; собеседник — Socket.IO-клиент стенд-сервера. */
@RunWith(RobolectricTestRunner::class)
class CallTest {
    private val sockets = mutableListOf<PeerSocket>()
    private lateinit var me: UserDto

    @Before fun setUp() {
        Env.reset()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        me = Env.signIn("call")
    }

    @After fun tearDown() = sockets.forEach { it.close() }

    private fun online(peer: Peer) = PeerSocket(peer).also { sockets.add(it) }
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private fun CallActivity.state() = findViewById<TextView>(R.id.state).text.toString()

    /** Звонок из чата с [peer]: кнопка «трубка» открывает CallActivity. */
    private fun dial(peer: Peer): CallActivity {
        val conv = peer.post("api/conversations", mapOf("user_id" to me.id))["id"].asLong
        val chat = launch<ChatActivity>(Intent(app, ChatActivity::class.java).putExtra("conv_id", conv)
            .putExtra("peer_id", peer.id).putExtra("peer_name", "собеседник"))
        chat.b.callAudio.performClick()
        val intent = nextActivity()
        assertTrue(intent.getBooleanExtra("is_caller", false))
        return launch(intent)
    }

    @Test fun outgoingAnsweredIceAndHangup() {
        val peer = Peer("callee")
        val ps = online(peer)
        val call = dial(peer)
        val incoming = ps.await("call:incoming")
        val callId = incoming.getLong("call_id")
        assertTrue(incoming.getJSONObject("sdp").getString("sdp").contains("m=audio"))
        assertEquals("Звоним…", call.state())
        ps.emit("call:answer", mapOf("call_id" to callId, "sdp" to sdp("answer")))
        waitFor("разговора") { call.state() == "Идёт разговор" }
        assertTrue(ps.await("call:ice").getJSONObject("candidate").getString("candidate").contains("typ host"))
        ps.emit("call:ice", mapOf("call_id" to callId, "candidate" to mapOf("candidate" to "candidate:2 1 udp 1 127.0.0.2 5 typ host", "sdpMid" to "0", "sdpMLineIndex" to 0)))
        waitFor("кандидата собеседника") { PeerConnection.latest!!.remoteCandidates.size == 1 }
        call.findViewById<android.view.View>(R.id.hangupBtn).performClick()
        assertEquals(callId, ps.await("call:ended").getLong("call_id"))
        assertTrue(call.isFinishing)
    }

    @Test fun outgoingBusyUnavailableRejectedAndTimeout() {
        val offline = Peer("offline")
        val nobody = dial(offline)
        waitFor("«не в сети»") { nobody.state() == "Абонент не в сети" }
        val peer = Peer("busy")
        val ps = online(peer)
        val other = online(Peer("first"))
        other.emit("call:invite", mapOf("to_user" to peer.id, "conversation_id" to 0, "call_type" to "audio", "sdp" to sdp("offer")))
        ps.await("call:incoming")
        val busy = dial(peer)
        waitFor("«занят»") { busy.state() == "Абонент занят" }
        val free = Peer("rejecter")
        val fs = online(free)
        val rejected = dial(free)
        fs.emit("call:reject", mapOf("call_id" to fs.await("call:incoming").getLong("call_id")))
        waitFor("«отклонён»") { rejected.state() == "Звонок отклонён" }
        val silent = Peer("silent")
        val ss = online(silent)
        val timeout = dial(silent)
        ss.await("call:incoming")
        Thread.sleep(1000) // call:ringing с номером звонка доходит до приложения
        waitFor("главного потока") { true }
        ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS)
        waitFor("«нет ответа»") { timeout.state() == "Нет ответа" }
        ss.await("call:missed")
    }

    /** Входящий от [caller]: приглашение по сокету, CallLauncher главного экрана открывает звонок. */
    private fun ring(caller: PeerSocket): Intent {
        while (shadowOf(app).nextStartedActivity != null) Unit
        caller.emit("call:invite", mapOf("to_user" to me.id, "conversation_id" to 0, "call_type" to "audio", "sdp" to sdp("offer")))
        return nextActivity()
    }

    @Test fun incomingAcceptedAnswers() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val caller = online(Peer("ringer"))
        waitFor("сокета приложения") { ru.dranora.app.net.SocketBus.socket?.connected() == true }
        val intent = ring(caller)
        val callId = intent.getLongExtra("call_id", 0)
        assertNotNull(nm.getNotification(null, callId.toInt()))
        val call = launch<CallActivity>(intent)
        assertEquals("Входящий звонок", call.state())
        // Тот же звонок второй раз не открывается, и закрытый дубль не трогает идущий.
        val dup = Robolectric.buildActivity(CallActivity::class.java, intent).setup()
        assertTrue(dup.get().isFinishing)
        dup.destroy()
        assertEquals(callId, CallActivity.liveCallId)
        call.findViewById<android.view.View>(R.id.acceptBtn).performClick()
        val answered = caller.await("call:answered")
        assertTrue(caller.events.none { it.first == "call:rejected" })
        assertEquals("answer", answered.getJSONObject("sdp").getString("type"))
        waitFor("разговора") { call.state() == "Идёт разговор" }
        assertNull(nm.getNotification(null, callId.toInt()))
    }

    @Test fun incomingRejectedMissedAndCancelled() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val caller = online(Peer("misser"))
        waitFor("сокета приложения") { ru.dranora.app.net.SocketBus.socket?.connected() == true }
        val firstIntent = ring(caller)
        val first = launch<CallActivity>(firstIntent)
        first.findViewById<android.view.View>(R.id.hangupBtn).performClick()
        val rejectedId = caller.await("call:rejected").getLong("call_id")
        // Звонящий сбросил до ответа: пропущенный и закрытый экран.
        val intent = ring(caller)
        val second = launch<CallActivity>(intent)
        caller.emit("call:hangup", mapOf("call_id" to intent.getLongExtra("call_id", 0)))
        waitFor("пропущенного") { nm.getNotification("missed", intent.getLongExtra("call_id", 0).toInt()) != null }
        waitFor("закрытия") { second.state() == "Звонок завершён" }
        // Открытый позже экран уже отклонённого звонка закрывается по статусу с сервера.
        assertEquals(rejectedId, firstIntent.getLongExtra("call_id", 0))
        val late = launch<CallActivity>(Intent(app, CallActivity::class.java).putExtra("call_id", rejectedId))
        waitFor("закрытия по статусу") { late.isFinishing }
    }

    @Test fun notificationAcceptFetchesOffer() {
        val caller = online(Peer("offerer"))
        // Экраны приложения закрыты, сокет держит фоновая связь; звонок известен только по id, offer — с сервера.
        ru.dranora.app.net.SocketBus.connect()
        waitFor("сокета приложения") { ru.dranora.app.net.SocketBus.socket?.connected() == true }
        caller.emit("call:invite", mapOf("to_user" to me.id, "conversation_id" to 0, "call_type" to "audio", "sdp" to sdp("offer")))
        val callId = caller.await("call:ringing").getLong("call_id")
        Notifications.showIncomingCall(app, mapOf("call_id" to "$callId", "caller" to "Звонящий", "call_type" to "audio"))
        // Следующий звонок: его уведомление открывает его самого без ответа, «Принять» первого — первый.
        Notifications.showIncomingCall(app, mapOf("call_id" to "${callId + 1}", "caller" to "Второй", "call_type" to "audio"))
        val tap = shadowOf(nm.getNotification(null, callId.toInt() + 1)!!.contentIntent).savedIntent
        assertEquals(callId + 1, tap.getLongExtra("call_id", 0))
        assertFalse(tap.getBooleanExtra("auto_accept", false))
        val n = nm.getNotification(null, callId.toInt())!!
        val accept = shadowOf(n.actions[0].actionIntent).savedIntent
        assertTrue(accept.getBooleanExtra("auto_accept", false))
        assertEquals(callId, accept.getLongExtra("call_id", 0))
        val call = launch<CallActivity>(accept)
        assertEquals("answer", caller.await("call:answered").getJSONObject("sdp").getString("type"))
        waitFor("разговора") { call.state() == "Идёт разговор" }
    }
}
