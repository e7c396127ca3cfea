/*
 * Tests Outbox, the queue of outgoing chat messages. It checks that order holds across failed
 * sends and a reload from disk. It also checks that server refusals are removed from the queue and
 * reported to listeners.
 */
package ru.dranora.app

import android.app.job.JobScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Правила очереди исходящих: порядок, повтор после сбоя, диск, отказ сервера. */
@RunWith(RobolectricTestRunner::class)
class OutboxTest {
    @Before fun setUp() = Env.reset()

    private fun chat(): Pair<Peer, Long> {
        val me = Env.signIn("out")
        val peer = Peer("outp")
        // The peer opens the conversation with the signed-in user, and its id is returned.
        return peer to peer.post("api/conversations", mapOf("user_id" to me.id))["id"].asLong
    }

    /**
     * Message bodies as the server stores them, in server order.
     */
    private fun bodies(peer: Peer, conv: Long) =
        peer.get("api/conversations/$conv/messages").getAsJsonArray("messages").map { it.asJsonObject["body"].asString }

    @Test fun keepsOrderOverFailureAndRestart() {
        val (peer, conv) = chat()
        Env.server.setSiteUp(0, false)
        Env.server.setSiteUp(1, false)
        // The temp ids t0, t1 and t2 let the test find each item with Outbox.has.
        listOf("один", "два", "три").forEachIndexed { i, s -> Outbox.add(OutItem(conv, "t$i", s)) }
        // Waits until the failed flush is over and a retry job with id 4243 is pending.
        waitFor("попытки отправки") { !Outbox.flushing && app.getSystemService(JobScheduler::class.java).getPendingJob(4243) != null }
        // Перезапуск: очередь читается с диска.
        Outbox.init(app)
        assertTrue(Outbox.has("t0") && Outbox.has("t2"))
        Env.reset()
        Netwatch.recheck()
        // With the sites back and the network rechecked, flush sends the queue reloaded from disk.
        Outbox.flush()
        waitFor("пустой очереди") { Outbox.isEmpty() }
        assertEquals(listOf("один", "два", "три"), bodies(peer, conv))
    }

    @Test fun refusalIsDroppedAndReported() {
        val (_, conv) = chat()
        val errors = mutableListOf<String?>()
        // Refusals arrive with a null message and the server's error text.
        Outbox.listen { _, message, error -> if (message == null) errors.add(error) }
        Outbox.add(OutItem(conv, "empty", ""))
        // Conversation 999_999 does not exist on the server.
        Outbox.add(OutItem(999_999, "nowhere", "текст"))
        waitFor("отказов") { errors.size == 2 }
        assertEquals(listOf("Пустое сообщение", "Чат не найден"), errors)
        assertTrue(Outbox.isEmpty())
    }
}
