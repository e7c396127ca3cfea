package ru.dranora.app

import java.io.File

/** Байты записанного голосового для отправки. */
suspend fun readVoiceBytes(file: File): ByteArray = file.readBytes()
