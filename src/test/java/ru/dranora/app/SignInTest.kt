/*
 * Walks the sign-in screens under Robolectric against the stand server. It covers e-mail code
 * login for a new account through VerifyActivity and NicknameActivity, registration with nickname,
 * phone and password, and logout from MainActivity's menu. Screens are not chained automatically:
 * each test takes the Intent the app started with nextActivity and opens it with launch, so every
 * transition is asserted. Confirmation codes are read from the server's mail map, and error texts
 * are checked through the latest toast.
 */
package ru.dranora.app

import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.dranora.app.net.Api
import ru.dranora.app.net.Session
import ru.dranora.app.net.SocketBus

/** Вход по коду, регистрация с паролем, выход. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Before fun setUp() = Env.reset()


    @Test fun newAccountByCode() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // A click with an empty e-mail must stop at a toast asking for one.
        login.findViewById<android.view.View>(R.id.loginBtn).performClick()
        toastSays("Введите e-mail")
        login.findViewById<android.widget.EditText>(R.id.email).setText("new-one@test.example")
        login.findViewById<android.view.View>(R.id.loginBtn).performClick()
        // Неверный код отклоняется текстом сервера, верный ведёт к выбору ника.
        val v = launch<VerifyActivity>(nextActivity())
        v.findViewById<android.widget.EditText>(R.id.code).setText("000")
        v.findViewById<android.view.View>(R.id.verifyBtn).performClick()
        toastSays("Неверный код")
        v.findViewById<android.view.View>(R.id.resend).performClick()
        toastSays("Код отправлен ещё раз")
        // The right code is the one the stand server recorded for this address.
        v.findViewById<android.widget.EditText>(R.id.code).setText(Env.server.mail["new-one@test.example"])
        v.findViewById<android.view.View>(R.id.verifyBtn).performClick()
        val n = launch<NicknameActivity>(nextActivity())
        // The nickname field is prefilled from the part of the e-mail before '@': "new-one@…"
        // gives "new-one".
        assertEquals("new-one", n.findViewById<android.widget.EditText>(R.id.nickInput).text.toString())
        n.findViewById<android.view.View>(R.id.continueBtn).performClick()
        // Confirming the nickname leads back to SplashActivity, stores the nick in Session and
        // Cache and starts ConnectionService, as the next asserts check.
        assertEquals(SplashActivity::class.java.name, nextActivity().component!!.className)
        assertEquals("new-one", Session.meNick)
        assertEquals("new-one", Cache.me()?.nickname)
        assertEquals(ConnectionService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // With the session now in place, Splash routes on to MainActivity.
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals(MainActivity::class.java.name, nextActivity().component!!.className)
    }

    @Test fun registerWithPassword() {
        val r = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        fun fill(id: Int, s: String) = r.findViewById<android.widget.EditText>(id).setText(s)
        fill(R.id.email, "reg@test.example"); fill(R.id.nickname, "reg"); fill(R.id.password, "secret")
        fill(R.id.phone, "89001234567")
        // The phone field rewrites a leading 8 as +7: 89001234567 reads back as +79001234567.
        assertEquals("+79001234567", r.findViewById<android.widget.EditText>(R.id.phone).text.toString())
        r.findViewById<android.view.View>(R.id.registerBtn).performClick()
        val v = launch<VerifyActivity>(nextActivity())
        // Clicking verify with no code gives a toast asking for it.
        v.findViewById<android.view.View>(R.id.verifyBtn).performClick()
        toastSays("Введите код")
        v.findViewById<android.widget.EditText>(R.id.code).setText(Env.server.mail["reg@test.example"])
        v.findViewById<android.view.View>(R.id.verifyBtn).performClick()
        // Registration skips the nickname screen, since the nickname was given in the form.
        assertEquals(SplashActivity::class.java.name, nextActivity().component!!.className)
        assertEquals("reg", Session.meNick)
        // Тот же e-mail второй раз — отказ сервера.
        r.findViewById<android.view.View>(R.id.registerBtn).performClick()
        toastSays("Этот e-mail уже зарегистрирован")
    }

    @Test fun logoutFromMenu() {
        Env.signIn("bye")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<android.view.View>(R.id.menuBtn).performClick()
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        // Position 4, the fifth menu entry, is the one this test expects to log out.
        menu.listView.performItemClick(null, 4, 0)
        val next = nextActivity()
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // Logout must stop the service, zero the id, drop the socket and empty the cookie jar for
        // the main host.
        assertEquals(ConnectionService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(0L, Session.meId)
        assertNull(SocketBus.socket)
        assertTrue(Api.cookieJar.loadForRequest(okhttp3.HttpUrl.Builder().scheme("http").host(ru.dranora.app.net.Endpoint.HOSTS[0]).build()).isEmpty())
        // После перезапуска сессии нет.
        Session.load(app)
        assertEquals(0L, Session.meId)
    }
}
