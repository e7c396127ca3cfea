/*
 * Member list reply, with the created_by id and can_delete flag renamed from snake_case keys.
 */
package ru.dranora.app.net

import com.google.gson.annotations.SerializedName

data class MembersResponse(
    val members: List<UserDto> = emptyList(),
    @SerializedName("created_by") val createdBy: Long? = null,
    @SerializedName("can_delete") val canDelete: Boolean = false,
)
