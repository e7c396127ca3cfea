/*
 * Body for creating a group: a title plus member ids under member_ids.
 */
package ru.dranora.app.net

import com.google.gson.annotations.SerializedName

data class CreateGroupRequest(val title: String, @SerializedName("member_ids") val memberIds: List<Long>)
