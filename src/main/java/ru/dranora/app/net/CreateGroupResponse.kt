/*
 * Result of creating a group: id, title and member count, with isGroup defaulting to true.
 */
package ru.dranora.app.net

import com.google.gson.annotations.SerializedName

data class CreateGroupResponse(
    val id: Long = 0,
    val title: String = "",
    @SerializedName("is_group") val isGroup: Boolean = true,
    val members: Int = 0
)
