/*
 * Wraps one InviteDto, which falls back to an empty InviteDto when absent.
 */
package ru.dranora.app.net

data class InviteResponseDto(
    val invite: InviteDto = InviteDto(),
)
