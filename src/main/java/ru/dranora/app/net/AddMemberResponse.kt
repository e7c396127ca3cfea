/*
 * Parsed result of addMember; fields absent from the JSON keep their false defaults.
 */
package ru.dranora.app.net

data class AddMemberResponse(
  val ok: Boolean = false,
  val already: Boolean = false,
)
