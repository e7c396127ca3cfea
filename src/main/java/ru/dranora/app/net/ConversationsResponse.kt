/*
 * Wraps the conversation list; a missing conversations field yields an empty list.
 */
package ru.dranora.app.net

data class ConversationsResponse(val conversations: List<ConversationDto> = emptyList())
