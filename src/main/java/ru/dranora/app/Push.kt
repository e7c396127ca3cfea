package ru.dranora.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

// Идентификаторы каналов уведомлений: отдельно для звонков и для сообщений.
const val CALLS_CHANNEL_ID = "dranora_calls_v2"
/**
 * Message notifications use this channel; calls use CALLS_CHANNEL_ID.
 */
const val CHANNEL_ID = "dranora_messages"
val pushScope = CoroutineScope(Dispatchers.IO)
