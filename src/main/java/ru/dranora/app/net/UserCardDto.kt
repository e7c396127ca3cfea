/*
 * Gson model of one user's profile card, with shared groups and a conversation id.
 */
package ru.dranora.app.net

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so the class has a no-argument constructor and JSON keys that are
 * absent keep these values.
 */
data class UserCardDto(
    val id: Long = 0,
    val nickname: String = "",
    val bio: String = "",
    val phone: String = "",
    val online: Boolean = false,
    // сервер отдаёт эти поля в snake_case.
    @SerializedName("last_seen") val lastSeen: String? = null,
    @SerializedName("avatar_info") val avatarInfo: AvatarDto? = null,
    val groups: List<SharedGroupDto> = emptyList(),
    @SerializedName("conversation_id") val conversationId: Long = 0,
)
