/*
 * Confirms the emailed code for the address given in the email extra and routes the user by the
 * server's reply. confirm() sends the email and code. A reply asking for a nickname opens
 * NicknameActivity with the email, the code and the suggested nickname. A reply carrying a user
 * signs in through signedIn(), and anything else shows an error. resend() asks for a new code for
 * the same address. signedIn() is an Activity extension: it saves the user, registers for push,
 * starts the connection service and restarts from SplashActivity in a fresh task.
 */
package ru.dranora.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.dranora.app.databinding.ActivityVerifyBinding
import ru.dranora.app.net.Api
import ru.dranora.app.net.CodeConfirmRequest
import ru.dranora.app.net.CodeRequest
import ru.dranora.app.net.Session
import ru.dranora.app.net.UserDto
import ru.dranora.app.net.apiError

/** Код из письма: новый аккаунт уходит выбирать ник, известный — входит. */
class VerifyActivity : AppCompatActivity() {
    private lateinit var b: ActivityVerifyBinding
    private var email = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityVerifyBinding.inflate(layoutInflater)
        setContentView(b.root)
        email = intent.getStringExtra("email").orEmpty()
        b.subtitle.text = "Код отправлен на $email"
        b.verifyBtn.setOnClickListener { confirm() }
        b.resend.setOnClickListener { resend() }
    }

    private fun confirm() {
        val code = b.code.text.toString().trim()
        if (code.isEmpty()) { toast("Введите код"); return }
        // Disabled while the request runs so repeated taps do not send the code twice.
        b.verifyBtn.isEnabled = false
        lifecycleScope.launch {
            try {
                val r = Api.service.codeConfirm(CodeConfirmRequest(email, code))
                val body = r.body()
                // Order matters: the nickname step is checked before the user, so a reply carrying
                // both goes to NicknameActivity. On failure the body's own error text is preferred
                // over apiError().
                when {
                    r.isSuccessful && body?.next == "nickname" -> startActivity(
                        Intent(this@VerifyActivity, NicknameActivity::class.java)
                            .putExtra("email", email).putExtra("code", code)
                            .putExtra("suggest_nickname", body.suggestNickname))
                    r.isSuccessful && body?.user != null -> signedIn(body.user)
                    else -> toast(body?.error ?: r.apiError())
                }
            } catch (e: Exception) {
                toast("Сеть недоступна")
            }
            // Re-enabled after every outcome, including network errors and a successful move to
            // the next screen.
            b.verifyBtn.isEnabled = true
        }
    }

    private fun resend() {
        lifecycleScope.launch {
            try {
                val r = Api.service.codeResend(CodeRequest(email))
                toast(if (r.isSuccessful) "Код отправлен ещё раз" else r.apiError())
            } catch (e: Exception) {
                toast("Сеть недоступна")
            }
        }
    }
}

/** Вход состоялся: сессия, кэш, push, фоновая связь — и дальше как при запуске (SplashActivity). */
internal fun Activity.signedIn(user: UserDto) {
    Session.save(this, user)
    Cache.saveMe(user)
    PushTokens.register()
    ConnectionService.startIfNeeded(this)
    // NEW_TASK together with CLEAR_TASK removes every activity in the task before SplashActivity
    // starts. finish() also ends the calling screen.
    startActivity(Intent(this, SplashActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    finish()
}
