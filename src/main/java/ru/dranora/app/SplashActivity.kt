/*
 * Decides at launch whether the user goes to the main screen, login, or a pending invite. It first
 * tries to switch back to the primary server on the IO dispatcher, then asks the server for the
 * current user. A success saves the session and cache, and a 401 or 403 clears the cookies and the
 * session. Any other failure keeps the stored session.
 */
package ru.dranora.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.dranora.app.databinding.ActivitySplashBinding
import ru.dranora.app.net.Api
import ru.dranora.app.net.Endpoint
import ru.dranora.app.net.Session

class SplashActivity : AppCompatActivity() {   // экран-заставка входа

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ActivitySplashBinding.inflate(layoutInflater).root)

        // All steps run in order in one coroutine, so the endpoint switch finishes before me() is
        // called.
        lifecycleScope.launch {
            // по возможности вернуться на основной сервер (в фоне)
            withContext(Dispatchers.IO) { Endpoint.maybeReturnToPrimary(true) }

            // Starts from the stored session: with meId 42 and no network, success stays true; a
            // 500 response also leaves it unchanged.
            var success = Session.meId != 0L
            try {
                val response = Api.service.me()
                if (response.isSuccessful && response.body() != null) {
                    Session.save(this@SplashActivity, response.body()!!)
                    Cache.saveMe(response.body()!!)
                    success = true
                } else if (response.code() == 401 || response.code() == 403) {
                    // The cookies are cleared along with the saved session, so a rejected login
                    // leaves no credentials for later requests.
                    Api.cookieJar.clear()
                    Session.clear(this@SplashActivity)
                    success = false
                }
            } catch (e: Exception) {
                // нет сети — остаёмся с сохранённой сессией
            }

            if (success) ConnectionService.startIfNeeded(this@SplashActivity)

            // приглашение, отложенное до входа, — ведём на InviteActivity,
            // как при тапе по ссылке
            val invite = if (success) InviteActivity.consume(this@SplashActivity) else null
            if (invite != null) {
                startActivity(
                    Intent(this@SplashActivity, InviteActivity::class.java)
                        .setData(Uri.parse("${Endpoint.baseUrl}i/$invite"))
                )
                finish()
                return@launch
            }
            // Finishing removes the splash screen from the back stack.
            val next = if (success) MainActivity::class.java else LoginActivity::class.java
            startActivity(Intent(this@SplashActivity, next))
            finish()
        }
    }
}
