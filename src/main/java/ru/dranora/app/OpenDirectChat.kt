/*
 * Resolves a one-to-one conversation id for a user card, creating the conversation when none
 * exists, then starts a new ChatActivity for it.
 */
package ru.dranora.app

import android.content.Intent
import ru.dranora.app.net.Api
import ru.dranora.app.net.CreateConvRequest
import ru.dranora.app.net.UserCardDto

/** Открывает (или создаёт) 1:1 чат с пользователем и запускает его. */
internal suspend fun ChatActivity.openDirectChat(u: UserCardDto) {
    var id = u.conversationId
    // Zero means no existing conversation; a failed create call or a missing body leaves it at
    // zero.
    if (id == 0L) {
        val resp = try { Api.service.createConversation(CreateConvRequest(u.id)) } catch (_: Throwable) { null }
        id = if (resp != null && resp.isSuccessful) resp.body()?.id ?: 0L else 0L
    }
    if (id == 0L) { toast("Не удалось открыть переписку"); return }
    // The extras identify the peer and mark the chat as not a group.
    startActivity(Intent(this@openDirectChat, ChatActivity::class.java)
        .putExtra("conv_id", id).putExtra("peer_id", u.id)
        .putExtra("peer_name", Contacts.display(u.nickname, u.phone)).putExtra("is_group", false))
}
