package ru.dranora.app

import ru.dranora.app.net.SectionsResponse

/** Разделы группы из кэша. */
internal fun ChatActivity.fetchSections(): SectionsResponse? = Cache.sections(convId)
