package ru.dranora.app.net

/** Совпадение контакта: номер + найденный пользователь DranoRa. */
data class ContactMatchDto(
    val phone: String = "",
    val user: UserDto = UserDto(),
)
