package ru.dranora.app

import ru.dranora.app.net.ConversationDto

/** Возвращает сохранённый кэш бесед. */
internal suspend fun cachedConversations(): List<ConversationDto> = Cache.conversations()
