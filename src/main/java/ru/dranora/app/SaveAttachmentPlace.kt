package ru.dranora.app

import ru.dranora.app.net.AttachmentDto

/** Сохраняет вложение по URL с его именем, типом и MIME. */
internal fun ChatActivity.saveAttachmentPlace(downloadUrl: String, att: AttachmentDto): String? =
    MediaSaver.save(this, downloadUrl, att.name, att.kind, att.mime)
