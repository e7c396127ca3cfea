package ru.dranora.app

import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import java.util.concurrent.TimeUnit
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.dranora.app.net.Api
import ru.dranora.app.net.OgCache
import ru.dranora.app.net.Session

/** Чат: загрузка и прочтение, отправка, ответы, действия, карточки ссылок, поиск, карточка собеседника, «не беспокоить», «Поделиться» в чат. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @Before fun setUp() = Env.reset()


    private fun say(peer: Peer, conv: Long, body: String, extra: Map<String, Any> = emptyMap()) =
        peer.post("api/conversations/$conv/messages", mapOf("body" to body, "client_temp_id" to "p${System.nanoTime()}") + extra)
            .getAsJsonObject("message")["id"].asLong

    private fun open(conv: Long, peer: Peer? = null, group: Boolean = false, title: String = "") = launch<ChatActivity>(
        Intent(app, ChatActivity::class.java).putExtra("conv_id", conv).putExtra("peer_id", peer?.id ?: 0L)
            .putExtra("peer_name", peer?.user?.get("nickname")?.asString ?: title).putExtra("is_group", group))

    private val ChatActivity.msgs get() = (b.list.adapter as MessageAdapter).items
    private fun ChatActivity.row(i: Int) = (b.list.adapter as MessageAdapter).let { a -> a.createViewHolder(b.list, 0).also { a.bindViewHolder(it, i) } }

    /** Я и собеседник с беседой на двоих. */
    private fun pair(nick: String): Triple<Peer, Long, Long> {
        val me = Env.signIn(nick)
        val peer = Peer("${nick}p")
        val conv = peer.post("api/conversations", mapOf("user_id" to me.id))["id"].asLong
        return Triple(peer, conv, me.id)
    }

    @Test fun openLoadsLiveAndReadReceipts() {
        val (peer, conv) = pair("open")
        repeat(55) { say(peer, conv, "сообщение $it") }
        val chat = open(conv, peer)
        assertEquals(peer.user["nickname"].asString, chat.b.peerName.text.toString())
        waitFor("первой страницы") { chat.msgs.size == 50 }
        // Прочитано — собеседник видит отметку.
        waitFor("прочтения") { peer.get("api/conversations").getAsJsonArray("conversations")[0].asJsonObject["peer_last_read"].asLong > 0 }
        // Старые — при прокрутке вверх.
        chat.b.list.scrollBy(0, -100_000)
        waitFor("старой страницы") { chat.msgs.size == 55 }
        assertEquals("сообщение 0", chat.msgs.first().body)
        assertEquals(conv, MessageHub.activeConvId)
        say(peer, conv, "вживую")
        waitFor("нового сообщения по сокету") { chat.msgs.last().body == "вживую" }
        // Моё сообщение, затем собеседник прочитал — ✓✓.
        chat.b.input.setText("моё")
        chat.b.send.performClick()
        waitFor("подтверждения") { chat.msgs.last().id != 0L }
        peer.post("api/conversations/$conv/read")
        waitFor("отметки прочтения") { chat.row(chat.msgs.size - 1).b.time.text.endsWith("✓✓") }
        // Без сети — из кэша, и шапка по сохранённому списку чатов.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("кэша бесед") { Cache.conversations().isNotEmpty() }
        Env.server.setSiteUp(0, false); Env.server.setSiteUp(1, false)
        val offline = launch<ChatActivity>(Intent(app, ChatActivity::class.java).putExtra("conv_id", conv))
        waitFor("кэша") { offline.msgs.size >= 50 }
        assertEquals(peer.user["nickname"].asString, offline.b.peerName.text.toString())
    }

    @Test fun sendShowsPendingThenAckWithoutDoubles() {
        val (peer, conv) = pair("send")
        val chat = open(conv, peer)
        waitFor("сокета") { runBlocking { Api.service.connections().body()!!.online } }
        chat.b.input.setText("первое")
        chat.b.send.performClick()
        assertEquals(0L, chat.msgs.last().id)
        assertTrue(chat.row(0).b.time.text.endsWith("⏳"))
        waitFor("подтверждения") { chat.msgs.size == 1 && chat.msgs[0].id != 0L }
        Thread.sleep(500)
        waitFor("главного потока") { true }
        assertEquals(1, chat.msgs.count { it.body == "первое" })
        assertTrue(chat.row(0).b.time.text.endsWith("✓"))
        assertEquals("первое", peer.get("api/conversations/$conv/messages").getAsJsonArray("messages")[0].asJsonObject["body"].asString)
    }

    @Test fun replyQuotesAndExpands() {
        val (peer, conv) = pair("reply")
        val long = "длинный текст ".repeat(20).trim()
        val first = say(peer, conv, long)
        val chat = open(conv, peer)
        waitFor("сообщения") { chat.msgs.size == 1 }
        chat.row(0).b.replyLink.performClick()
        assertEquals(View.VISIBLE, chat.b.replyBar.visibility)
        chat.b.input.setText("ответ")
        chat.b.send.performClick()
        assertEquals(View.GONE, chat.b.replyBar.visibility)
        waitFor("ответа на сервере") { chat.msgs.size == 2 && chat.msgs[1].id != 0L }
        val sent = peer.get("api/messages/${chat.msgs[1].id}")
        assertEquals(first, sent.getAsJsonObject("reply_to")["id"].asLong)
        // Цитата раскрывается полным текстом.
        val again = open(conv, peer)
        waitFor("ответа в списке") { again.msgs.size == 2 && again.msgs[1].replyTo != null }
        again.row(1).b.replyPreview.performClick()
        waitFor("полного текста цитаты") { again.msgs[1].replyFullText == long }
    }

    @Test fun actionsCopyAndShare() {
        val (peer, conv) = pair("acts")
        say(peer, conv, "скопируй меня")
        val up = Peer.upload(peer, "doc.txt", "text/plain", "содержимое".toByteArray())
        say(peer, conv, "", mapOf("attachment" to up))
        val chat = open(conv, peer)
        waitFor("сообщений") { chat.msgs.size == 2 }
        chat.row(0).b.actionsLink.performClick()
        dialog().listView.performItemClick(null, 0, 0)
        assertEquals("скопируй меня", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        chat.row(1).b.actionsLink.performClick()
        dialog().listView.performItemClick(null, 2, 0)
        val chooser = nextActivity()
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        assertEquals("ru.dranora.app.fileprovider", uri.authority)
        assertEquals("содержимое", java.io.File(app.cacheDir, "attachments/${chat.msgs[1].id}_doc.txt").readText())
    }

    @Test fun linkPreviewCard() {
        val page = MockWebServer()
        page.enqueue(MockResponse().setBody("""<html><head><meta property="og:title" content="Заголовок страницы"/>
            <meta property="og:site_name" content="Сайт"/></head></html>"""))
        page.start()
        val (peer, conv) = pair("og")
        say(peer, conv, "смотри ${page.url("/статья")}.")
        val chat = open(conv, peer)
        waitFor("сообщения") { chat.msgs.size == 1 }
        waitFor("карточки") { chat.row(0).b.ogTitle.text == "Заголовок страницы" }
        assertEquals(View.VISIBLE, chat.row(0).b.ogCard.visibility)
        assertEquals("Сайт", chat.row(0).b.ogSite.text.toString())
        // Точка после ссылки — не часть адреса.
        assertTrue(OgCache.cached(page.url("/статья").toString()).first)
        // Моё сообщение со ссылкой: карточка приходит после ✓ и видна в открытом чате.
        page.enqueue(MockResponse().setHeadersDelay(500, TimeUnit.MILLISECONDS).setBody("""<meta property="og:title" content="Блины"/>"""))
        chat.b.input.setText("рецепт: ${page.url("/recept/bliny")}")
        chat.b.send.performClick()
        waitFor("подтверждения") { chat.msgs.last().id != 0L }
        val shown = { chat.b.list.findViewHolderForAdapterPosition(1) as MessageAdapter.VH }
        waitFor("карточки у моего сообщения") { shown().b.ogTitle.text == "Блины" && shown().b.ogCard.visibility == View.VISIBLE }
        assertTrue(shown().b.time.text.matches(Regex("\\d\\d:\\d\\d  ✓")))
        // Сообщение с разметкой правится: карточка — по ссылке нового текста.
        page.enqueue(MockResponse().setBody("""<meta property="og:title" content="Новое"/>"""))
        val adapter = chat.b.list.adapter as MessageAdapter
        adapter.add(Msg(-1, peer.id, "p", "было ${page.url("/old")}", null, null, bodyRich = "было ${page.url("/old")}"))
        adapter.editMessage(-1, "стало ${page.url("/new")}")
        chat.row(2)
        waitFor("карточки правки") { OgCache.cached(page.url("/new").toString()).second != null }
        page.shutdown()
    }

    @Test fun searchInChat() {
        val (peer, conv) = pair("find")
        say(peer, conv, "про кошек"); say(peer, conv, "про собак"); say(peer, conv, "ещё кошки")
        val chat = open(conv, peer)
        waitFor("сообщений") { chat.msgs.size == 3 }
        chat.b.searchBtn.performClick()
        assertEquals(View.VISIBLE, chat.b.searchBar.visibility)
        chat.b.searchInput.setText("кош")
        waitFor("найденного") { chat.msgs.map { it.body } == listOf("про кошек", "ещё кошки") }
        chat.b.searchClose.performClick()
        waitFor("всех сообщений") { chat.msgs.size == 3 }
    }

    @Test fun userCardOpensDirectChat() {
        val me = Env.signIn("card")
        val peer = Peer("cardp")
        peer.post("api/profile", mapOf("phone" to "", "bio" to "люблю чай"))
        val group = peer.post("api/groups", mapOf("title" to "Чайный клуб", "member_ids" to listOf(me.id)))["id"].asLong
        say(peer, group, "всем привет")
        val chat = open(group, group = true, title = "Чайный клуб")
        waitFor("сообщения") { chat.msgs.size == 1 }
        chat.row(0).b.avaBox.performClick()
        waitFor("карточки") { ShadowDialog.getLatestDialog() is AlertDialog && dialog().isShowing }
        val text = dialog().findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()
        assertTrue(text, "люблю чай" in text && "Чайный клуб" in text)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val direct = nextActivity()
        assertEquals(peer.id, direct.getLongExtra("peer_id", 0))
        assertTrue(direct.getLongExtra("conv_id", 0) != 0L)
    }

    @Test fun muteAndUnmute() {
        val (peer, conv) = pair("mute")
        val chat = open(conv, peer)
        chat.b.groupMenu.performClick()
        dialog().listView.performItemClick(null, 0, 0)
        dialog().listView.performItemClick(null, 0, 0)
        waitFor("«не беспокоить»") { Muted.isMuted(app, conv) }
        Notifications.showMessage(app, mapOf("conversation_id" to "$conv", "sender" to "x", "body" to "y"))
        assertTrue(shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.isEmpty())
        chat.b.groupMenu.performClick()
        dialog().listView.performItemClick(null, 0, 0)
        waitFor("снятия") { !Muted.isMuted(app, conv) }
    }

    @Test fun shareTextIntoChat() {
        val (peer, conv) = pair("share")
        launch<ShareActivity>(Intent(app, ShareActivity::class.java).setAction(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_TEXT, "поделился текстом"))
        waitFor("выбора беседы") { ShadowDialog.getLatestDialog()?.isShowing == true }
        dialog().listView.performItemClick(null, 0, 0)
        val open = nextActivity()
        assertEquals(conv, open.getLongExtra("conv_id", 0))
        launch<ChatActivity>(open)
        waitFor("сообщения на сервере") {
            peer.get("api/conversations/$conv/messages").getAsJsonArray("messages").any { it.asJsonObject["body"].asString == "поделился текстом" }
        }
        assertEquals(Session.meId, peer.get("api/conversations/$conv/messages").getAsJsonArray("messages")[0].asJsonObject["sender_id"].asLong)
    }
}
