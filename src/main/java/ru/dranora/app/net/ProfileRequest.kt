package ru.dranora.app.net

import com.google.gson.annotations.SerializedName

/** Обновление своего профиля. */
data class ProfileRequest(
    val phone: String,
    val bio: String = "",
    val nickname: String? = null,
    @SerializedName("avatar_emoji") val avatarEmoji: String? = null,
    @SerializedName("avatar_color") val avatarColor: String? = null,
)
