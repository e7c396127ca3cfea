/*
 * JSON body for addMember; Gson writes userId under the user_id key.
 */
package ru.dranora.app.net

import com.google.gson.annotations.SerializedName

data class AddMemberRequest(
  @SerializedName("user_id") val userId: Long,
)
