/*
 * Attachment record whose fields all have defaults, so any can be omitted.
 */
package ru.dranora.app.net

data class OutAttachment(
    val path: String = "",
    val thumb: String = "",
    val name: String = "",
    val mime: String = "",
    val size: Long = 0,
    val kind: String = "",
)
