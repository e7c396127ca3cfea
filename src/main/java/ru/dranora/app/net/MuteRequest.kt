/*
 * Request body giving a mute length in minutes, zero by default.
 */
package ru.dranora.app.net

data class MuteRequest(val minutes: Int = 0)
