/*
 * Describes a stored file's path, thumbnail, name, MIME type, size and kind.
 */
package ru.dranora.app.net

data class UploadResponse(
  val path: String = "",
  val thumb: String = "",
  val name: String = "",
  val mime: String = "",
  val size: Long = 0,
  val kind: String = ""
)
