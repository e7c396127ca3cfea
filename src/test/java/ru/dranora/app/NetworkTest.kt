/*
 * Checks site failover for both REST and socket traffic, the Netwatch online flag, and the crash
 * file that CrashReporter keeps until it is sent. Socket connections are observed through the
 * server's connection log, and sites are taken down with Env.server.setSiteUp.
 */
package ru.dranora.app

import android.net.ConnectivityManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.dranora.app.net.Api
import ru.dranora.app.net.Endpoint
import ru.dranora.app.net.SocketBus

/** Переключение сайтов, офлайн и отчёты о падениях. */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    @Before fun setUp() = Env.reset()

    /**
     * Returns the host of every connect event in the server's connection log, in log order.
     */
    private fun socketHosts() = runBlocking { Api.service.connections().body()!!.events }
        .filter { it.event == "connect" }.map { it.host }

    @Test fun failoverMovesApiAndSocketAndReturns() {
        Env.signIn("failover")
        SocketBus.connect()
        waitFor("сокета на основном сайте") { Endpoint.HOSTS[0] in socketHosts() }
        Env.server.setSiteUp(0, false)
        // The call must succeed even though site 0 is down, by moving to the second site.
        assertTrue(runBlocking { Api.service.me() }.isSuccessful)
        assertEquals(Endpoint.HOSTS[1], Endpoint.activeHost)
        // The socket must follow the API to the new active host.
        waitFor("сокета на втором сайте") { Endpoint.HOSTS[1] in socketHosts() }
        // Основной ещё лежит — остаёмся на втором; поднялся — возвращаемся.
        Endpoint.maybeReturnToPrimary(true)
        assertEquals(Endpoint.HOSTS[1], Endpoint.activeHost)
        Env.server.setSiteUp(0, true)
        Endpoint.maybeReturnToPrimary(true)
        assertEquals(Endpoint.HOSTS[0], Endpoint.activeHost)
    }

    @Test fun netwatchReportsOffline() {
        val states = mutableListOf<Boolean>()
        // The listener gets the current state when it registers and then each change, which is why
        // the list reads true and then false.
        Netwatch.listen { states.add(it) }
        assertTrue(Netwatch.online)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        Netwatch.recheck()
        assertFalse(Netwatch.online)
        assertEquals(listOf(true, false), states)
    }

    @Test fun crashIsKeptUntilSent() {
        Env.signIn("crash")
        // An uncaught exception on a plain thread goes to the app's crash handler, which must
        // write crash.txt into filesDir.
        val t = Thread { throw IllegalStateException("упало здесь") }
        t.start(); t.join()
        val f = File(app.filesDir, "crash.txt")
        assertTrue(f.readText().contains("упало здесь"))
        // Сервер недоступен — отчёт остаётся до следующего запуска.
        Env.server.setSiteUp(0, false)
        Env.server.setSiteUp(1, false)
        CrashReporter.flush(app)
        // Gives the failed send time to finish before checking that the file is still there.
        Thread.sleep(1500)
        assertTrue(f.exists())
        Env.reset()
        // After Env.reset, a second flush is expected to reach the server and remove the file.
        CrashReporter.flush(app)
        waitFor("отчёта на сервере") { Env.server.crashes.any { "упало здесь" in it } }
        waitFor("удаления отчёта") { !f.exists() }
    }
}
