package ru.dranora.app

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.dranora.app.net.ConversationDto
import ru.dranora.app.net.MessageDto
import ru.dranora.app.net.Session

@RunWith(RobolectricTestRunner::class)
class CacheTest {
    private val dir get() = File(RuntimeEnvironment.getApplication().filesDir, "offline")

    @Test fun ownerIsolation() {
        Session.meId = 1
        Cache.saveConversations(listOf(ConversationDto(id = 5, title = "свои")))
        waitFor("запись кэша") { Cache.conversations().isNotEmpty() }
        Session.meId = 2
        assertTrue(Cache.conversations().isEmpty())
        Session.meId = 1
        assertTrue(Cache.conversations().isEmpty())
        Session.meId = 0
        assertTrue(Cache.conversations().isEmpty())
    }

    @Test fun keepsTailAndForgetsOneChat() {
        Session.meId = 7
        Cache.saveMessages(1, 0, (1L..250L).map { MessageDto(id = it) })
        Cache.saveMessages(12, 0, listOf(MessageDto(id = 1)))
        waitFor("запись сообщений") { Cache.messages(12, 0).isNotEmpty() && Cache.messages(1, 0).isNotEmpty() }
        val kept = Cache.messages(1, 0)
        assertEquals(200, kept.size)
        assertEquals(51L, kept.first().id)
        Cache.saveMessages(1, 0, emptyList())
        Cache.forget(1)
        waitFor("удаление чата 1") { !File(dir, "msgs_1_0.json").exists() }
        assertEquals(1, Cache.messages(12, 0).size)
    }
}
