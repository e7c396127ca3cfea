/*
 * Invite data: code, url, kind, and optional conversation and section ids.
 */
package ru.dranora.app.net

import com.google.gson.annotations.SerializedName

/**
 * Without other values, kind is "group" and isValid is true.
 */
data class InviteDto(
    val code: String = "",
    val url: String = "",
    val kind: String = "group",
    @SerializedName("conversation_id") val conversationId: Long? = null,
    @SerializedName("section_id") val sectionId: Long? = null,
    @SerializedName("is_valid") val isValid: Boolean = true
)
