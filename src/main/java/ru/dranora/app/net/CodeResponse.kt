/*
 * Bundles two false-by-default flags with nullable fields, including suggestNickname from key
 * suggest_nickname, that default to null.
 */
package ru.dranora.app.net

import com.google.gson.annotations.SerializedName

data class CodeResponse(
    val ok: Boolean = false,
    val exists: Boolean = false,
    val next: String? = null,
    @SerializedName("suggest_nickname") val suggestNickname: String? = null,
    val user: UserDto? = null,
    val error: String? = null,
)
