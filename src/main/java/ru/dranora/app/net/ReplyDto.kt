package ru.dranora.app.net

/** Цитируемое сообщение в ответе. */
data class ReplyDto(val id: Long = 0, val sender: String = "", val text: String = "")
