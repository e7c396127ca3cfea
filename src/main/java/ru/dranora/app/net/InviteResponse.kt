/*
 * Holds an invite call's outcome: success and already flags, user, message or error.
 */
package ru.dranora.app.net

data class InviteResponse(
    val ok: Boolean = false,
    val already: Boolean = false,
    val user: UserDto? = null,
    val message: String? = null,
    val error: String? = null,
)
