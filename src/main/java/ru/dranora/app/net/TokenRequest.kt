package ru.dranora.app.net

/** FCM-токен устройства для push/register и push/unregister. */
data class TokenRequest(
    val token: String,
)
