/*
 * Pairs a call id from key call_id with a status string.
 */
package ru.dranora.app.net

import com.google.gson.annotations.SerializedName

data class CallStatusResponse(
    @SerializedName("call_id") val callId: Long = 0L,
    val status: String = "",
)
