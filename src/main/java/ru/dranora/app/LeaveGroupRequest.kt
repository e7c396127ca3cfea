/*
 * Removes the current user from this conversation's members; on success it toasts and finishes the
 * activity.
 */
package ru.dranora.app

import ru.dranora.app.net.Api
import ru.dranora.app.net.Session

/** Выйти из группы (удаляет себя из участников). */
internal suspend fun ChatActivity.leaveGroupRequest() {
    // If the call throws, the user sees a network toast and the function returns early.
    val resp = try { Api.service.removeMember(convId, Session.meId) } catch (e: Exception) { toast("Сеть недоступна"); return }
    try { if (resp.isSuccessful) { toast("Вы вышли из группы"); finish() } else toast("Не удалось выйти") } catch (_: Exception) { toast("Сеть недоступна") }
}
