/*
 * Result of creating a conversation: its id and an optional peer user.
 */
package ru.dranora.app.net

data class CreateConvResponse(val id: Long = 0, val peer: UserDto? = null)
