/*
 * Wraps the contact matches; a missing matches field yields an empty list.
 */
package ru.dranora.app.net

data class ContactsMatchResponse(
    val matches: List<ContactMatchDto> = emptyList(),
)
