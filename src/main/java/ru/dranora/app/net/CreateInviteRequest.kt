/*
 * Invite request body whose section_id stays null unless a section is given.
 */
package ru.dranora.app.net

import com.google.gson.annotations.SerializedName

data class CreateInviteRequest(@SerializedName("section_id") val sectionId: Long? = null)
