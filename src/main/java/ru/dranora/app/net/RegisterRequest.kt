/*
 * Carries sign-up fields; only phone is optional and takes a default when omitted.
 */
package ru.dranora.app.net

data class RegisterRequest(
    val email: String,
    val nickname: String,
    val password: String,
    val phone: String = ""
)
