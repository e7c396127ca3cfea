package ru.dranora.app.net

/** Тело api/invite; этот вызов приложение сейчас не делает. */
class InviteRequest
