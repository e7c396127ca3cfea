/*
 * Covers SplashActivity's routing at launch. With no session it opens LoginActivity; a stored
 * session the server accepts opens MainActivity and starts ConnectionService, and one the server
 * rejects is cleared both in memory and in preferences. When neither site answers, the session is
 * kept and MainActivity opens. An invite link opened before sign-in is kept, reopened by Splash
 * after sign-in and consumed then.
 */
package ru.dranora.app

import android.content.Intent
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.dranora.app.net.Api
import ru.dranora.app.net.Endpoint
import ru.dranora.app.net.Session

/** Запуск: сохранённая сессия, проверка на сервере, маршрут Splash. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before fun setUp() = Env.reset()

    private fun splash() = Robolectric.buildActivity(SplashActivity::class.java).setup()

    @Test fun noSessionOpensLogin() {
        splash()
        assertEquals(LoginActivity::class.java.name, nextActivity().component!!.className)
    }

    @Test fun acceptedSessionOpensMainAndService() {
        val me = Env.signIn("start")
        // Перезапуск: cookie сессии с атрибутом Domain снова читается с диска.
        val url = Endpoint.baseUrl.toHttpUrl()
        // Each stored cookie is reparsed with Domain set to the host and saved over the original
        // before Api.init runs again.
        Api.cookieJar.saveFromResponse(url, Api.cookieJar.loadForRequest(url).map { Cookie.parse(url, "$it; Domain=${url.host}")!! })
        Api.init(app)
        splash()
        assertEquals(MainActivity::class.java.name, nextActivity().component!!.className)
        assertEquals(ConnectionService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(me.id, Session.meId)
    }

    @Test fun refusedSessionIsCleared() {
        Env.signIn("gone")
        // Without cookies the server refuses the stored session.
        Api.cookieJar.clear()
        splash()
        assertEquals(LoginActivity::class.java.name, nextActivity().component!!.className)
        assertEquals(0L, Session.meId)
        // The stored me_id in the dranora_session preferences must be zeroed as well.
        assertEquals(0L, app.getSharedPreferences("dranora_session", 0).getLong("me_id", 0))
    }

    @Test fun unreachableServerKeepsSession() {
        val me = Env.signIn("offline")
        // With both sites down the check cannot reach the server, and that must not count as a
        // refusal.
        Env.server.setSiteUp(0, false)
        Env.server.setSiteUp(1, false)
        splash()
        assertEquals(MainActivity::class.java.name, nextActivity().component!!.className)
        assertEquals(me.id, Session.meId)
    }

    @Test fun pendingInviteOpensAfterSignIn() {
        // Ссылка открыта без входа: код сохранён, приложение ведёт на вход.
        launch<InviteActivity>(Intent(app, InviteActivity::class.java).setData(android.net.Uri.parse("https://msgapp.example/i/abc123")))
        assertEquals(SplashActivity::class.java.name, nextActivity().component!!.className)
        Env.signIn("invited")
        splash()
        val next = nextActivity()
        assertEquals(InviteActivity::class.java.name, next.component!!.className)
        assertTrue(next.data.toString().endsWith("/i/abc123"))
        // consume gives null now, because Splash already took the saved invite.
        assertEquals(null, InviteActivity.consume(app))
    }
}
