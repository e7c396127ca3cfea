package ru.dranora.app

import ru.dranora.app.net.AttachmentDto
import ru.dranora.app.net.AvatarDto
import ru.dranora.app.net.MessageDto
import ru.dranora.app.net.ReplyDto

/**
 * id, body and createdAt are var so the same object can be updated in place after an edit or a
 * server reply.
 */
data class Msg(
    var id: Long,
    val senderId: Long,
    val senderName: String,
    var body: String,
    val attachment: AttachmentDto?,
    var createdAt: String?,
    var isEdited: Boolean = false,
    var isDeleted: Boolean = false,
    val clientTempId: String? = null,
    // Цитата; replyExpanded — развёрнута ли цитата, replyFullText — загруженный
    // полный текст цитаты (кеш).
    val replyTo: ReplyDto? = null,
    var replyExpanded: Boolean = false,
    var replyFullText: String? = null,
    // Аватар отправителя; null → не задан.
    val senderAvatar: AvatarDto? = null,
    val bodyRich: String? = null,
) {
    companion object {
        /**
         * Local-only fields start empty: no clientTempId, reply collapsed and no cached reply
         * text.
         */
        fun from(d: MessageDto) = Msg(
            d.id, d.senderId, d.sender, d.body, d.attachment, d.createdAt,
            d.isEdited, d.isDeleted, null, d.replyTo, false, null, d.senderAvatar,
            d.bodyRich,
        )
    }
}
