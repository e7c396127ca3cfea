package ru.dranora.app.net

/** Avatar descriptor; kind defaults to "none". */
data class AvatarDto(
    val kind: String = "none",
    val url: String = "",
    val emoji: String = "",
    val color: String = "",
)
