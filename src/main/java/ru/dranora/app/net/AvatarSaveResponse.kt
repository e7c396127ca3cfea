/*
 * Pairs a default-false success flag with a default-constructed UserDto.
 */
package ru.dranora.app.net

data class AvatarSaveResponse(val ok: Boolean = false, val user: UserDto = UserDto())
