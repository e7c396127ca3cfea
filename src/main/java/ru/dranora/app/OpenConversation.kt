/*
 * Asks the server for a one-to-one conversation with the chosen user and, on success, clears the
 * search and opens that chat with the peer's details.
 */
package ru.dranora.app

import ru.dranora.app.net.Api
import ru.dranora.app.net.CreateConvRequest
import ru.dranora.app.net.CreateConvResponse
import ru.dranora.app.net.UserDto

/** Создаёт (или возвращает существующую) 1:1-беседу и открывает её. */
internal suspend fun MainActivity.openConversation(peer: UserDto) {
    try {
        val resp = Api.service.createConversation(CreateConvRequest(peer.id))
        if (resp.isSuccessful) {
            b.search.setText("")
            searching = false
            // The conversation id comes from the response body, and Contacts builds the peer name
            // from the nickname and phone.
            startChat(
                convId = resp.body()!!.id,
                peerId = peer.id,
                peerName = Contacts.display(peer.nickname, peer.phone),
                peerOnline = peer.online,
                peerLastSeen = peer.lastSeen,
            )
        } else {
            toast("Не удалось открыть беседу")
        }
    } catch (e: Exception) {
        toast("Сеть недоступна")
    }
}
