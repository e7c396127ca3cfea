/*
 * Deletes a chat on the server, choosing the group or one-to-one endpoint, then reports the
 * outcome in a toast.
 */
package ru.dranora.app

import ru.dranora.app.net.Api
import ru.dranora.app.net.ConversationDto

/** Удаляет беседу на сервере.
 *  1:1-чат и группа удаляются разными эндпоинтами. */
internal suspend fun MainActivity.deleteConversation(c: ConversationDto) {
    try {
        val resp = if (c.isGroup) Api.service.deleteGroup(c.id)
                   else           Api.service.deleteConversation(c.id)
        if (resp.isSuccessful) {
            toast("Чат удалён")
            // On success, the cached entry is removed before the list is reloaded.
            Cache.forget(c.id)
            loadConversations()
        } else {
            toast("Не удалось удалить чат")
        }
    } catch (e: Exception) {
        toast("Сеть недоступна")
    }
}
