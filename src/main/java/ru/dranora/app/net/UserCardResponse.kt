/*
 * Envelope holding the card under the JSON key user, which becomes an empty card when the key is
 * absent.
 */
package ru.dranora.app.net

data class UserCardResponse(val user: UserCardDto = UserCardDto())
