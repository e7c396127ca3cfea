/*
 * Maps the JSON result of joining by invite, renaming snake_case keys through SerializedName;
 * conversationId falls back to 0 when missing.
 */
package ru.dranora.app.net

import com.google.gson.annotations.SerializedName

data class JoinInviteResponse(
    val ok: Boolean = false,
    @SerializedName("conversation_id") val conversationId: Long = 0,
    @SerializedName("section_id") val sectionId: Long? = null,
    val created: Boolean = false,
    @SerializedName("is_group") val isGroup: Boolean = false,
)
