package ru.dranora.app

import ru.dranora.app.net.Endpoint

/** Проверяет, можно ли снова работать через основной хост. */
internal suspend fun returnToPrimary() {
    // Whether the primary host is usable again is decided inside Endpoint.
    Endpoint.maybeReturnToPrimary()
}
