/*
 * Drives MainActivity under Robolectric against the Env test server, with Peer accounts acting as
 * the other side of each chat. Each test signs in a fresh user, seeds server data through Peer and
 * launches the activity. It then uses waitFor until the asynchronous load shows up in the adapter,
 * a dialog or a toast. Rows are read by binding a view holder directly instead of scrolling.
 * FakeContacts stands in for the phone book provider, so book names can be matched to server phone
 * numbers.
 */
package ru.dranora.app

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.View
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.dranora.app.net.Api
import ru.dranora.app.net.MuteRequest

/** Главный экран: список, удаление, поиск, контакты, журнал подключений, обновление; полоса «нет сети». */
@RunWith(RobolectricTestRunner::class)
class MainTest {
    /**
     * Runs before each test so that server data, site state and the session from an earlier test
     * do not carry over.
     */
    @Before fun setUp() = Env.reset()

    /**
     * Takes the activity through create, start and resume, so the loads started on creation are
     * running before the test inspects it.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Creates and binds a fresh view holder for position i, so a test can read or click a row even
     * when the RecyclerView has not laid it out.
     */
    private fun row(a: MainActivity, i: Int) = a.adapter.createViewHolder(a.b.list, 0).also { a.adapter.bindViewHolder(it, i) }



    /** Беседа, которую начал [peer], с одним его сообщением. */
    private fun chatFrom(peer: Peer, meId: Long): Long {
        // The peer, not the signed-in user, opens the conversation, so the message below arrives
        // as unread for the user.
        val conv = peer.post("api/conversations", mapOf("user_id" to meId))["id"].asLong
        // The temp id is built from the conversation id, so it differs between chats created in
        // one test.
        peer.post("api/conversations/$conv/messages", mapOf("body" to "привет", "client_temp_id" to "t$conv"))
        return conv
    }

    @Test fun listFromServerOpensChat() {
        val me = Env.signIn("list")
        val peer = Peer("bob")
        val conv = chatFrom(peer, me.id)
        // Muting through the API before the screen opens checks that the muted flag comes from the
        // server list and is copied into the local Muted set.
        runBlocking { Api.service.mute(conv, MuteRequest(60)) }
        val a = main()
        waitFor("строки беседы") { a.adapter.itemCount == 1 && row(a, 0).b.badge.text == "1" }
        val h = row(a, 0)
        assertEquals(peer.user["nickname"].asString, h.b.name.text.toString())
        assertEquals("привет", h.b.preview.text.toString())
        assertEquals(View.VISIBLE, h.b.mutedMark.visibility)
        assertEquals(setOf(conv), Muted.ids(app))
        waitFor("кэша бесед") { Cache.conversations().size == 1 }
        h.b.root.performClick()
        val chat = nextActivity()
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(conv, chat.getLongExtra("conv_id", 0))
        assertEquals(peer.id, chat.getLongExtra("peer_id", 0))
        assertEquals(peer.user["nickname"].asString, chat.getStringExtra("peer_name"))
    }

    @Test fun deleteAfterConfirmAndItsRefusals() {
        val me = Env.signIn("del")
        val peer = Peer("del")
        chatFrom(peer, me.id)
        val a = main()
        waitFor("строки беседы") { a.adapter.itemCount == 1 }
        // A long press opens the confirmation dialog, and the positive button confirms the delete.
        fun deleteFirst() {
            row(a, 0).b.root.performLongClick()
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        deleteFirst()
        toastSays("Чат удалён")
        waitFor("пустого списка") { a.adapter.itemCount == 0 }
        // Чужую группу удалить нельзя.
        peer.post("api/groups", mapOf("title" to "чужая", "member_ids" to listOf(me.id)))
        // Reloads the list so the new group appears.
        a.loadConversations()
        waitFor("группы") { a.adapter.itemCount == 1 }
        deleteFirst()
        toastSays("Не удалось удалить чат")
        // With both sites down the request fails at the network level, which must give a different
        // toast from a server refusal.
        Env.server.setSiteUp(0, false)
        Env.server.setSiteUp(1, false)
        deleteFirst()
        toastSays("Сеть недоступна")
    }

    @Test fun searchFindsPeopleAndOpensChat() {
        Env.signIn("seeker")
        val peer = Peer("findme")
        val a = main()
        a.b.search.setText("findme")
        waitFor("найденного человека") { a.adapter.itemCount == 1 }
        assertEquals(peer.user["nickname"].asString, row(a, 0).b.name.text.toString())
        row(a, 0).b.root.performClick()
        val chat = nextActivity()
        assertEquals(peer.id, chat.getLongExtra("peer_id", 0))
        // Opening a search result also clears the search field.
        assertEquals("", a.b.search.text.toString())
    }

    @Test fun phoneBookAskedOnceAndNamesShown() {
        val me = Env.signIn("book")
        val peer = Peer("booked")
        // The server stores the peer's phone in +7 form while the book writes the same number with
        // 8 and separators, so a match needs the app's phone normalising.
        peer.post("api/profile", mapOf("phone" to "+79001112233"))
        chatFrom(peer, me.id)
        FakeContacts.rows.add("Борис из книги" to "8 900 111-22-33")
        Robolectric.setupContentProvider(FakeContacts::class.java, ContactsContract.AUTHORITY)
        // The permission starts denied, so the first launch must ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS)
        val first = main()
        val asked = shadowOf(first).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.READ_CONTACTS), asked.requestedPermissions)
        // A second launch must not ask again.
        assertNull(shadowOf(main()).lastRequestedPermission)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // The grant is delivered by hand with result 0 (PERMISSION_GRANTED), after which the first
        // activity must show the book name instead of the nickname.
        first.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        waitFor("имени из книги") { first.adapter.itemCount == 1 && row(first, 0).b.name.text == "Борис из книги" }
        // Совпадение по книге находится поиском и без беседы.
        first.b.search.setText("Борис")
        waitFor("строки из книги") { first.adapter.itemCount == 1 }
    }

    @Test fun connectionLogDialog() {
        Env.signIn("log")
        val a = main()
        // Waits until the server's connection log holds an event, meaning the socket has
        // connected, before opening the log dialog.
        waitFor("подключения сокета") { runBlocking { Api.service.connections().body()!!.events.isNotEmpty() } }
        a.b.menuBtn.performClick()
        val menu = dialog()
        // Item 3 of the menu dialog opens the connection log, which replaces the menu as the
        // latest dialog.
        menu.listView.performItemClick(null, 3, 0)
        waitFor("журнала") { dialog() !== menu }
        val line = dialog().listView.adapter.getItem(0).toString()
        // The first log line must start with the green marker and name the first site's address.
        assert(line.startsWith("🟢") && "127.0.0.1" in line) { line }
    }

    @Test fun updateIsVerifiedBeforeInstall() {
        Env.signIn("upd")
        // The server offers version 9.9 with a 5000-byte file whose bytes count up from 0.
        Env.server.setUpdate("9.9", ByteArray(5000) { it.toByte() })
        val a = main()
        waitFor("баннера обновления") { a.b.updateBanner.visibility == View.VISIBLE }
        a.b.updateBanner.performClick()
        val install = nextActivity()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The download lands in the cache as update.apk with all 5000 bytes.
        assertEquals(5000L, File(app.cacheDir, "update.apk").length())
        // Файл подменили после проверки версии — контрольная сумма не сходится.
        Env.server.setUpdate("9.9", ByteArray(10))
        a.b.updateBanner.performClick()
        toastSays("Файл обновления не прошёл проверку")
        // No install activity may be started for the rejected file.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun offlineBarFollowsNetwork() {
        Env.signIn("bar")
        val a = main()
        assertEquals(View.GONE, a.b.offlineBar.visibility)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // recheck reads the connectivity state at once, so the bar is already visible on the next
        // line.
        Netwatch.recheck()
        assertEquals(View.VISIBLE, a.b.offlineBar.visibility)
    }
}

/** Телефонная книга для тестов: строки имя → номер. */
class FakeContacts : ContentProvider() {
    /**
     * Static, so it is shared by every provider instance; tests add rows before registering the
     * provider.
     */
    companion object { val rows = mutableListOf<Pair<String, String>>() }
    override fun onCreate() = true
    /**
     * Ignores the projection, selection and sort order and returns every row as a name column and
     * a number column.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER)).apply { rows.forEach { addRow(arrayOf(it.first, it.second)) } }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}
