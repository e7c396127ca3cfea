package ru.dranora.app.net

/** Серверный ответ на создание сообщения. */
data class SendMessageResponse(
  val ok: Boolean = false,
  val message: MessageDto? = null
)
