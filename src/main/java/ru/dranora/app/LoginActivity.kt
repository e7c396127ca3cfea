package ru.dranora.app

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.dranora.app.databinding.ActivityLoginBinding
import ru.dranora.app.net.Api
import ru.dranora.app.net.CodeRequest
import ru.dranora.app.net.apiError

/** Вход по e-mail: запрашивает код и ведёт на VerifyActivity. */
class LoginActivity : AppCompatActivity() {
    private lateinit var b: ActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.loginBtn.setOnClickListener { requestCode() }
    }

    private fun requestCode() {
        val email = b.email.text.toString().trim()
        if (email.isEmpty()) { toast("Введите e-mail"); return }
        b.loginBtn.isEnabled = false
        lifecycleScope.launch {
            try {
                val r = Api.service.codeRequest(CodeRequest(email))
                if (r.isSuccessful && r.body()?.ok == true) {
                    startActivity(Intent(this@LoginActivity, VerifyActivity::class.java).putExtra("email", email))
                } else toast(r.apiError())
            } catch (e: Exception) {
                toast("Сеть недоступна")
            }
            b.loginBtn.isEnabled = true
        }
    }
}
