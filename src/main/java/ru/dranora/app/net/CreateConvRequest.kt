/*
 * Request body that names one user under the JSON key user_id.
 */
package ru.dranora.app.net

import com.google.gson.annotations.SerializedName

data class CreateConvRequest(@SerializedName("user_id") val userId: Long)
