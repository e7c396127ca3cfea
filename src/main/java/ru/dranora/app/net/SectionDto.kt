package ru.dranora.app.net

import com.google.gson.annotations.SerializedName

/** Раздел (вкладка) в чате. */
data class SectionDto(
    val id: Long = 0,
    @SerializedName("conversation_id") val conversationId: Long = 0,
    val title: String = "",
    val icon: String = "💬",
    val position: Int = 0,
    @SerializedName("is_default") val isDefault: Boolean = false,
    val unread: Int = 0,
    val messages: Int = 0,
)
