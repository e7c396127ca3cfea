/*
 * Gson model of one connection event; absent fields stay empty strings, and created_at maps to
 * createdAt.
 */
package ru.dranora.app.net

import com.google.gson.annotations.SerializedName

data class ConnectionEventDto(
    val event: String = "",
    val ip: String = "",
    val platform: String = "",
    val host: String = "",
    @SerializedName("created_at") val createdAt: String? = null,
)
