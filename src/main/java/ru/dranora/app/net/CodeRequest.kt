package ru.dranora.app.net

/** Запрос кода входа на почту. */
data class CodeRequest(
    val email: String,
)
