package ru.dranora.app.net

/** Удаление участника из группы. */
data class RemoveMemberResponse(val ok: Boolean = false, val removed: Boolean = false, val members: Int = 0)
