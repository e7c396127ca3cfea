/*
 * Gson model of one conversation, single or group, with its peer, last message, unread count and
 * sections. SerializedName maps the snake_case JSON keys to camelCase fields. Absent numbers
 * default to zero, flags to false, and optional objects and timestamps to null.
 */
package ru.dranora.app.net

import com.google.gson.annotations.SerializedName

data class ConversationDto(
    val id: Long = 0,
    @SerializedName("is_group") val isGroup: Boolean = false,
    val title: String = "",
    val muted: Boolean = false,
    @SerializedName("muted_until") val mutedUntil: String? = null,
    val sections: List<SectionDto> = emptyList(),
    @SerializedName("can_manage") val canManage: Boolean = false,
    val members: Int = 0,
    // Последнее прочитанное собеседником сообщение.
    @SerializedName("peer_last_read") val peerLastRead: Long = 0,
    val peer: UserDto? = null,
    @SerializedName("last_message") val lastMessage: MessageDto? = null,
    val unread: Int = 0,
    @SerializedName("updated_at") val updatedAt: String? = null,
)
