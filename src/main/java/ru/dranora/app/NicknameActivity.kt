package ru.dranora.app

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.dranora.app.databinding.ActivityNicknameBinding
import ru.dranora.app.net.Api
import ru.dranora.app.net.CodeConfirmRequest
import ru.dranora.app.net.apiError

/** Новый аккаунт: выбор ника (сервер предлагает свой), затем вход. */
class NicknameActivity : AppCompatActivity() {
    private lateinit var b: ActivityNicknameBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityNicknameBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.nickInput.setText(intent.getStringExtra("suggest_nickname").orEmpty())
        b.continueBtn.setOnClickListener { confirm() }
    }

    private fun confirm() {
        val nick = b.nickInput.text.toString().trim()
        if (nick.isEmpty()) { toast("Введите никнейм"); return }
        val email = intent.getStringExtra("email").orEmpty()
        val code = intent.getStringExtra("code").orEmpty()
        b.continueBtn.isEnabled = false
        lifecycleScope.launch {
            try {
                val r = Api.service.codeConfirm(CodeConfirmRequest(email, code, nick))
                val user = r.body()?.user
                if (r.isSuccessful && user != null) signedIn(user) else toast(r.body()?.error ?: r.apiError())
            } catch (e: Exception) {
                toast("Сеть недоступна")
            }
            b.continueBtn.isEnabled = true
        }
    }
}
