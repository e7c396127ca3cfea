/*
 * Holds a login reply; every field has a default, so it can be built with no arguments.
 */
package ru.dranora.app.net

data class LoginResponse(
    val ok: Boolean = false, val user: UserDto? = null,
    val error: String? = null, val reason: String? = null,
    val email: String? = null
)
