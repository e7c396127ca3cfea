/*
 * Carries a mute-state reply; the JSON key muted_until maps to mutedUntil.
 */
package ru.dranora.app.net

import com.google.gson.annotations.SerializedName

data class MuteResponse(val ok: Boolean = false, val muted: Boolean = false, @SerializedName("muted_until") val mutedUntil: String? = null)
