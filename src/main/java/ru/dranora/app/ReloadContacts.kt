package ru.dranora.app

/** Перечитывает контакты устройства. */
internal suspend fun MainActivity.reloadContacts() {
    // Device contacts are read again, for example after access is granted.
    Contacts.load(this)
}
