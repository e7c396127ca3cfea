package ru.dranora.app

import java.io.File

/** Скачать голосовое (для воспроизведения). */
suspend fun ChatActivity.downloadVoiceFile(url: String): File = downloadVoice(url)
