/*
 * Pairs an email with a code; both are required and read-only.
 */
package ru.dranora.app.net

data class VerifyRequest(
    val email: String,
    val code: String
)
