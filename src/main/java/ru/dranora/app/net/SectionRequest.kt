package ru.dranora.app.net

/** Создание / редактирование раздела. */
data class SectionRequest(
    val title: String? = null,
    val icon: String? = null,
)
