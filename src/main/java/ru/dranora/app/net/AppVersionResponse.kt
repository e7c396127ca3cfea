/*
 * Parsed result of appVersion; fields absent from the JSON keep their declared defaults.
 */
package ru.dranora.app.net

data class AppVersionResponse(
  val version: String = "",
  val url: String = "",
  val page: String = "",
  val size: Long = 0,
  val sha256: String = "",
)
