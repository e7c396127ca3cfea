/*
 * Registration screen: the fields are checked locally, the request runs in a lifecycle coroutine,
 * and a successful body with ok opens VerifyActivity with the email and closes this screen.
 */
package ru.dranora.app

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.dranora.app.databinding.ActivityRegisterBinding
import ru.dranora.app.net.Api
import ru.dranora.app.net.RegisterRequest
import ru.dranora.app.net.apiError

class RegisterActivity : AppCompatActivity() {
    private lateinit var binding: ActivityRegisterBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRegisterBinding.inflate(layoutInflater)
        setContentView(binding.root)
        PasswordToggle.attach(binding.password)

        // Going back to login just closes this screen.
        binding.toLogin.setOnClickListener { finish() }
        binding.registerBtn.setOnClickListener { doRegister() }

        // Живое форматирование телефона при вводе
        binding.phone.addTextChangedListener(PhoneInputWatcher(binding.phone))
    }

    private fun doRegister() {
        val email = binding.email.text.toString().trim()
        val nick = binding.nickname.text.toString().trim()
        val pass = binding.password.text.toString()
        val rawPhone = binding.phone.text.toString()
        val normalized = PhoneFmt.normalize(rawPhone)

        if (email.isEmpty() || nick.isEmpty() || pass.isEmpty()) {
            toast(this, "Заполните все поля"); return
        }
        // The phone is optional: blank or digitless input passes, but input containing digits that
        // normalizes to empty is rejected.
        if (rawPhone.any { it.isDigit() } && normalized.isEmpty()) {
            toast(this, "Неверный формат телефона. Пример: +79991234567"); return
        }

        // Disabling the button prevents double submissions while the request runs; it is
        // re-enabled after either outcome.
        binding.registerBtn.isEnabled = false
        lifecycleScope.launch {
            try {
                val r = Api.service.register(RegisterRequest(email, nick, pass, normalized))
                val body = r.body()
                if (r.isSuccessful && body?.ok == true) {
                    startActivity(Intent(this@RegisterActivity, VerifyActivity::class.java)
                        .putExtra("email", email))
                    finish()
                } else {
                    toast(this@RegisterActivity, r.apiError())
                }
            } catch (e: Exception) {
                toast(this@RegisterActivity, "Сеть недоступна")
            }
            binding.registerBtn.isEnabled = true
        }
    }
}
