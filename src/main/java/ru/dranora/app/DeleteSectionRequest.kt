/*
 * Deletes a section through the API, then runs the callback and reloads the section list, or
 * toasts the server's error text.
 */
package ru.dranora.app

import ru.dranora.app.net.Api
import ru.dranora.app.net.SectionDto
import ru.dranora.app.net.apiError

/** Удаляет раздел и перезагружает список разделов. */
internal suspend fun ChatActivity.deleteSectionRequest(s: SectionDto, done: () -> Unit) {
    val r = try { Api.service.deleteSection(s.id) } catch (_: Throwable) { null }
    if (r != null && r.isSuccessful) {
        done()
        // Clears the current selection when it pointed at the deleted section.
        if (sectionId == s.id) sectionId = 0L
        loadSections(0L)
    } else toast(r?.apiError() ?: "Не удалось удалить раздел")
}
