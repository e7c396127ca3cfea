/*
 * Checks the HostFailover interceptor against two addresses from Endpoint.HOSTS, where a
 * MockWebServer listens only on the second. Every request is built with that server's port and a
 * host from HOSTS, so a request sent to the first address fails at connect. The interceptor
 * decides which host the call really reaches. Endpoint holds the active host and the change
 * callback globally, so start() resets both before each test.
 */
package ru.dranora.app

import java.net.InetAddress
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.dranora.app.net.Endpoint
import ru.dranora.app.net.HostFailover

/** Переключение сайтов: первый сайт (127.0.0.1) закрыт, второй (127.0.0.2) — MockWebServer. */
@RunWith(RobolectricTestRunner::class)
class HostFailoverTest {
    /**
     * Bound to HOSTS[1] on a random port in start(); nothing listens on the same port at HOSTS[0].
     */
    private val second = MockWebServer()
    private val client = OkHttpClient.Builder().addInterceptor(HostFailover()).build()
    /**
     * Counts Endpoint change callbacks; it is zeroed after a manual switchTo so only switches made
     * during the call are counted.
     */
    private var changes = 0

    @Before fun start() {
        second.start(InetAddress.getByName(Endpoint.HOSTS[1]), 0)
        Endpoint.switchTo(Endpoint.HOSTS[0], "тест")
        Endpoint.setOnChange { changes++ }
    }

    @After fun stop() = second.shutdown()

    private fun get(host: String) =
        client.newCall(Request.Builder().url("http://$host:${second.port}/api/me").build()).execute()

    /**
     * A call addressed to HOSTS[0] while HOSTS[1] is active must be sent to HOSTS[1] with its path
     * unchanged.
     */
    @Test fun rewritesToActiveHost() {
        Endpoint.switchTo(Endpoint.HOSTS[1], "тест")
        second.enqueue(MockResponse().setBody("ok"))
        assertEquals("ok", get(Endpoint.HOSTS[0]).body!!.string())
        assertEquals("/api/me", second.takeRequest().path)
    }

    /**
     * HOSTS[0] is active and refuses the connection, so the interceptor retries on HOSTS[1], makes
     * it active and fires the callback exactly once.
     */
    @Test fun switchesOnIoError() {
        second.enqueue(MockResponse().setBody("ok"))
        assertEquals("ok", get(Endpoint.HOSTS[0]).body!!.string())
        assertEquals(Endpoint.HOSTS[1], Endpoint.activeHost)
        assertEquals(1, changes)
    }

    /**
     * An HTTP 500 is a response, not an I/O error: it reaches the caller as is, with one request
     * to the server and no host switch.
     */
    @Test fun noRetryOnHttpError() {
        Endpoint.switchTo(Endpoint.HOSTS[1], "тест")
        changes = 0
        second.enqueue(MockResponse().setResponseCode(500))
        assertEquals(500, get(Endpoint.HOSTS[0]).code)
        assertEquals(1, second.requestCount)
        assertEquals(Endpoint.HOSTS[1], Endpoint.activeHost)
        assertEquals(0, changes)
    }

    @Test fun otherHostsPassUntouched() {
        // localhost не из HOSTS: ошибка доходит до вызывающего, сайт не меняется.
        val url = second.url("/x").newBuilder().host("localhost").build()
        assertThrows(java.io.IOException::class.java) { client.newCall(Request.Builder().url(url).build()).execute() }
        assertEquals(Endpoint.HOSTS[0], Endpoint.activeHost)
        assertEquals(0, changes)
    }
}
