/*
 * Sends one outbox item's message to its conversation through Api.service.
 */
package ru.dranora.app

import retrofit2.Response
import ru.dranora.app.net.Api
import ru.dranora.app.net.SendMessageRequest
import ru.dranora.app.net.SendMessageResponse

/**
 * The conversation id comes from the item; the raw Response is returned without checking.
 */
internal suspend inline fun sendMessage(item: OutItem, req: SendMessageRequest): Response<SendMessageResponse> =
    Api.service.sendMessage(item.convId, req)
