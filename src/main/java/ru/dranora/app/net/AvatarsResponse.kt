/*
 * Carries avatar and color string lists, each empty by default.
 */
package ru.dranora.app.net

data class AvatarsResponse(val avatars: List<String> = emptyList(), val colors: List<String> = emptyList())
