package ru.dranora.app.net

/** Список номеров для сопоставления с пользователями. */
data class ContactsRequest(
    val phones: List<String>,
)
