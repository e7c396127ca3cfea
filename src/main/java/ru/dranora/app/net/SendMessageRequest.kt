package ru.dranora.app.net

import com.google.gson.annotations.SerializedName

/** Запрос отправки сообщения. Всё, кроме clientTempId, — опционально. */
data class SendMessageRequest(
  val body: String = "",
  @SerializedName("client_temp_id") val clientTempId: String,
  @SerializedName("section_id") val sectionId: Long? = null,
  @SerializedName("reply_to_id") val replyToId: Long? = null,
  val attachment: OutAttachment? = null
)
