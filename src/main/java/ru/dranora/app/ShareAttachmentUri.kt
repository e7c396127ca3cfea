package ru.dranora.app

import android.net.Uri

/** URI для "Поделиться" вложения. */
suspend fun ChatActivity.shareAttachmentUri(msg: Msg): Uri = cachedUri(msg)
