package ru.dranora.app

import android.net.Uri

import java.io.File

/** Локальный файл для отправки по URI. */
suspend fun ChatActivity.sendPreparedSource(uri: Uri): Pair<File, Boolean> = localFile(uri)
