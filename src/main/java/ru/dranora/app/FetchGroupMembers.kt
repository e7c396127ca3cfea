package ru.dranora.app

import ru.dranora.app.net.MembersResponse

/** Участники группы из кэша. */
internal fun ChatActivity.fetchGroupMembers(): MembersResponse? = Cache.members(convId)
