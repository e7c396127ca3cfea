/*
 * Wraps the message list, which stays empty when the key is absent.
 */
package ru.dranora.app.net

data class MessagesResponse(val messages: List<MessageDto> = emptyList())
