/*
 * Wraps one section from a server reply about a single section.
 */
package ru.dranora.app.net

/**
 * Every field has a default, so a missing section becomes an empty SectionDto.
 */
data class SectionResponse(val section: SectionDto = SectionDto())
