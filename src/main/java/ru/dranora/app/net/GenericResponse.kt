/*
 * Shared response shape with an ok flag, optional error, message, next and email, and an approval
 * flag.
 */
package ru.dranora.app.net

data class GenericResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val approved: Boolean = false,
    val next: String? = null,
    val email: String? = null
)
