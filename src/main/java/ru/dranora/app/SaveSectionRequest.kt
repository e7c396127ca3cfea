package ru.dranora.app

import ru.dranora.app.net.Api
import ru.dranora.app.net.SectionDto
import ru.dranora.app.net.SectionRequest
import ru.dranora.app.net.apiError

/**
 * Сохранить раздел (создать или переименовать).
 *
 * @param section null — создание, иначе переименование этого раздела
 */
suspend fun ChatActivity.saveSectionRequest(
    section: SectionDto?,
    name: String,
    icon: String,
    done: () -> Unit
) {
    try {
        val r = if (section == null) {
            Api.service.createSection(convId, SectionRequest(name, icon))
        } else {
            Api.service.updateSection(section.id, SectionRequest(name, icon))
        }
        // On success the dialog is closed before the sections are reloaded; on failure it stays
        // open for a retry.
        if (r.isSuccessful) {
            done()
            // после создания передаётся id нового раздела, иначе 0
            loadSections(if (section == null) r.body()?.section?.id ?: 0 else 0)
        } else toast(r.apiError())
    } catch (e: Exception) {
        toast("Сеть недоступна")
    }
}
