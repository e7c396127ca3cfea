package ru.dranora.app

import kotlinx.coroutines.delay
import ru.dranora.app.net.Api
import ru.dranora.app.net.ConversationDto
import ru.dranora.app.net.UserDto
import ru.dranora.app.net.UsersResponse

/** Поиск пользователей на сервере с небольшой задержкой; найденные дописываются
 *  к локальному списку. */
internal suspend fun MainActivity.searchUsers(
    q: String,
    local: List<ConversationDto>,
    fromBook: List<UserDto>,
    shownIds: Set<Long>,
) {
    // This pause comes before the request, so each search waits 250 ms before reaching the server.
    delay(250)
    try {
        val resp = Api.service.search(q)
        if (resp.isSuccessful) {
            // Users already shown are skipped; found users get id 0 because no conversation with
            // them exists yet.
            val found = resp.body()!!.users
                .filter { it.id !in shownIds }                       // не повторяем видимые строки
                .map { ConversationDto(id = 0, peer = it) }
            // итог = беседы + адресная книга + найденные на сервере
            adapter.submit(local + fromBook.map { ConversationDto(id = 0, peer = it) } + found)
        }
    } catch (e: Exception) { }
}
