package ru.dranora.app.net

/** Общая группа: id и название. */
data class SharedGroupDto(
  val id: Long = 0,
  val title: String = ""
)
