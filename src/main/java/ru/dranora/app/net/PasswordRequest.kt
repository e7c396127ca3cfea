/*
 * Carries a password change; the annotations map both fields to snake_case keys when serialized.
 */
package ru.dranora.app.net

import com.google.gson.annotations.SerializedName

data class PasswordRequest(
    @SerializedName("current_password") val currentPassword: String,
    @SerializedName("new_password") val newPassword: String
)
