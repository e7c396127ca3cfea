/*
 * Describes one attachment; every field defaults to empty or zero.
 */
package ru.dranora.app.net

data class AttachmentDto(
    val url: String = "",
    val thumb: String = "",
    val name: String = "",
    val mime: String = "",
    val size: Long = 0,
    val kind: String = "",
)
