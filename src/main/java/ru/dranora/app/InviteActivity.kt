package ru.dranora.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.dranora.app.databinding.ActivitySplashBinding
import ru.dranora.app.net.Api
import ru.dranora.app.net.Session
import ru.dranora.app.net.apiError

/**
 * Ссылка-приглашение https://<сайт>/i/<код>: вступление в группу или личный чат. Без входа код
 * запоминается, и SplashActivity отдаёт его сюда после входа ([consume]).
 */
class InviteActivity : AppCompatActivity() {
    companion object {
        private const val PREFS = "dranora_invite"

        /** Отложенный до входа код приглашения; забирается один раз. */
        fun consume(ctx: Context): String? {
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val code = p.getString("code", null)
            if (code != null) p.edit().remove("code").apply()
            return code
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ActivitySplashBinding.inflate(layoutInflater).root)
        val segments = intent.data?.pathSegments.orEmpty()
        val code = if (segments.size >= 2 && segments[0] == "i") segments[1] else null
        if (code.isNullOrBlank()) { toast("Неверная ссылка"); finish(); return }
        if (Session.meId == 0L) {
            getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("code", code).apply()
            toast("Войдите, чтобы принять приглашение")
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
            return
        }
        lifecycleScope.launch { join(code) }
    }

    private suspend fun join(code: String) {
        try {
            val r = Api.service.joinByInvite(code)
            val body = r.body()
            if (r.isSuccessful && body != null && body.conversationId != 0L) {
                val c = runCatching { Api.service.conversations().body()?.conversations }.getOrNull()
                    ?.firstOrNull { it.id == body.conversationId }
                startActivity(Intent(this, ChatActivity::class.java)
                    .putExtra("conv_id", body.conversationId)
                    .putExtra("is_group", body.isGroup)
                    .putExtra("section_id", body.sectionId ?: 0L)
                    .putExtra("peer_id", c?.peer?.id ?: 0L)
                    .putExtra("peer_name", if (body.isGroup) c?.title.orEmpty()
                        else c?.peer?.let { Contacts.display(it.nickname, it.phone) }.orEmpty())
                    .putExtra("peer_online", c?.peer?.online ?: false)
                    .putExtra("peer_last_seen", c?.peer?.lastSeen)
                    .putExtra("peer_last_read", c?.peerLastRead ?: 0L))
            } else toast(r.apiError())
        } catch (e: Exception) {
            toast("Сеть недоступна")
        }
        finish()
    }
}
