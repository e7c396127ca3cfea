package ru.dranora.app

import ru.dranora.app.net.ConversationDto

/** Список чатов из кэша. */
internal fun ChatActivity.fetchConversations(): List<ConversationDto>? = Cache.conversations()
