package ru.dranora.app

import android.net.Uri

/** Локальный (кэшированный) Uri для вложения. */
internal fun ChatActivity.cachedUriOf(m: Msg): Uri? = cachedUri(m)
