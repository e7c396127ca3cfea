// Stand-in for Android's part when the app is run here: Robolectric hosts it, App starts, then
// SplashActivity, and the screen that opens is reported. Run: see README.
package ru.dranora.stub

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import ru.dranora.app.SplashActivity
import ru.dranora.app.net.Endpoint

@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test fun launch() {
        println("Приложение запущено, сервер: ${Endpoint.baseUrl}")
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let {
                println("Открылся экран: ${it.component?.shortClassName}")
                return
            }
            Thread.sleep(50)
        }
        error("SplashActivity не открыла следующий экран")
    }
}
