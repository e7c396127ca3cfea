/*
 * Result of deleting a group, where both flags default to false.
 */
package ru.dranora.app.net

data class DeleteGroupResponse(val ok: Boolean = false, val deleted: Boolean = false)
