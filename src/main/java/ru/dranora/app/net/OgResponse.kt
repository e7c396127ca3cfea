/*
 * Holds link-preview data; og marks a usable preview and site_name maps to siteName.
 */
package ru.dranora.app.net

import com.google.gson.annotations.SerializedName

data class OgResponse(
    val og: Boolean = false,
    val url: String = "",
    val title: String = "",
    val description: String = "",
    val image: String = "",
    @SerializedName("site_name") val siteName: String = "",
)
