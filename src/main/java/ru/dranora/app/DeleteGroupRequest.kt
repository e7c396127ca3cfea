/*
 * Sends a delete-group call for convId and toasts the outcome; the activity finishes only when the
 * response is successful.
 */
package ru.dranora.app

import ru.dranora.app.net.Api

/** Удаляет группу; при успехе закрывает экран чата. */
internal suspend fun ChatActivity.deleteGroupRequest() {
    // If the call throws, the user sees a network toast and nothing else runs.
    val resp = try { Api.service.deleteGroup(convId) } catch (e: Exception) { toast("Сеть недоступна"); return }
    try { if (resp.isSuccessful) { toast("Группа удалена"); finish() } else toast("Не удалось удалить группу") } catch (_: Exception) { toast("Сеть недоступна") }
}
