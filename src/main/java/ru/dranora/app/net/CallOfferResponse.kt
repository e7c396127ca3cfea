/*
 * Describes a call offer; Gson maps snake_case keys onto these fields.
 */
package ru.dranora.app.net

import com.google.gson.annotations.SerializedName

/**
 * callType defaults to "audio"; sdp may be null.
 */
data class CallOfferResponse(
    @SerializedName("call_id") val callId: Long = 0L,
    @SerializedName("call_type") val callType: String = "audio",
    val caller: String = "",
    @SerializedName("caller_id") val callerId: Long = 0L,
    val sdp: SdpDto? = null,
)
