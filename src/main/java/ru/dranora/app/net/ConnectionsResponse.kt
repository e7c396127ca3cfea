/*
 * Connection status plus its events; absent fields mean offline, empty strings and no events.
 */
package ru.dranora.app.net

data class ConnectionsResponse(
    val online: Boolean = false,
    val ip: String = "",
    val host: String = "",
    val provider: String = "",
    val since: String? = null,
    val events: List<ConnectionEventDto> = emptyList(),
)
