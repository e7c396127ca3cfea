/*
 * Describes one message as read from JSON, renaming snake_case keys through SerializedName; the
 * nested attachment, reply and avatar objects stay null when absent.
 */
package ru.dranora.app.net

import com.google.gson.annotations.SerializedName

/**
 * Ids default to 0 and sender and body to empty strings, so a missing key reads as 0 or "" rather
 * than null.
 */
data class MessageDto(
    val id: Long = 0,
    @SerializedName("conversation_id") val conversationId: Long = 0,
    @SerializedName("sender_id") val senderId: Long = 0,
    val sender: String = "",
    val body: String = "",
    @SerializedName("body_rich") val bodyRich: String? = null,
    @SerializedName("is_deleted") val isDeleted: Boolean = false,
    @SerializedName("is_edited") val isEdited: Boolean = false,
    @SerializedName("created_at") val createdAt: String? = null,
    val attachment: AttachmentDto? = null,
    @SerializedName("reply_to") val replyTo: ReplyDto? = null,
    @SerializedName("section_id") val sectionId: Long? = null,
    @SerializedName("sender_avatar") val senderAvatar: AvatarDto? = null,
)
