/*
 * Response that lists icons as strings and defaults to an empty list.
 */
package ru.dranora.app.net

data class IconsResponse(val icons: List<String> = emptyList())
