/*
 * Requires email and code; nickname is optional and defaults to null.
 */
package ru.dranora.app.net

data class CodeConfirmRequest(
    val email: String,
    val code: String,
    val nickname: String? = null,
)
