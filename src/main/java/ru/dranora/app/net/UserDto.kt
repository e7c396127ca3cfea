/*
 * Gson model of one user entry, with both a plain avatar string and a structured avatar object.
 */
package ru.dranora.app.net

import com.google.gson.annotations.SerializedName

data class UserDto(
    val id: Long = 0,
    val nickname: String = "",
    val phone: String = "",
    val avatar: String = "",
    @SerializedName("avatar_info") val avatarInfo: AvatarDto? = null,
    val online: Boolean = false,
    @SerializedName("last_seen") val lastSeen: String? = null,
    val email: String = "",
    val bio: String = "",
)
