/*
 * Envelope for a list of users under the key users; an absent key gives an empty list.
 */
package ru.dranora.app.net

data class UsersResponse(val users: List<UserDto> = emptyList())
