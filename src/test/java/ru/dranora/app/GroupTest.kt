package ru.dranora.app

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import ru.dranora.app.net.Api
import ru.dranora.app.net.CreateGroupRequest

/** Группы: разделы, участники, новая группа, приглашения. */
@RunWith(RobolectricTestRunner::class)
class GroupTest {
    @Before fun setUp() = Env.reset()

    /**
     * Compares by identity, because the previous dialog can still be showing; a wait only ends on
     * a different dialog that is showing. Take `old` before the click that should open the new
     * one.
     */
    private fun newDialog(old: Any?) = waitFor("диалога") { ShadowDialog.getLatestDialog().let { it !== old && it?.isShowing == true } }

    /**
     * Flattens the view tree depth-first with the parent before its children, so index 0 of a type
     * is the first one in layout order.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /**
     * `window!!` needs a dialog that has been shown; the indexes used below (`[0]`, `[1]`) depend
     * on that layout order.
     */
    private inline fun <reified T : View> AlertDialog.all() = views(window!!.decorView).filterIsInstance<T>()

    private fun openGroup(id: Long) = launch<ChatActivity>(Intent(app, ChatActivity::class.java)
        .putExtra("conv_id", id).putExtra("is_group", true).putExtra("peer_name", "группа"))

    /**
     * Created through the signed-in user's API with only the given peers' ids. The creator still
     * counts as a member: the members list shows 2 with one peer. `body()!!` fails the test if
     * creation is refused.
     */
    private fun myGroup(title: String, vararg members: Peer) =
        runBlocking { Api.service.createGroup(CreateGroupRequest(title, members.map { it.id })).body()!!.id }

    private fun ChatActivity.sections(): SectionAdapter = b.sectionBar.adapter as SectionAdapter
    /**
     * Binds a fresh holder at position i instead of finding an attached view. With one section,
     * position 1 is the chip that opens the new-section dialog.
     */
    private fun ChatActivity.chip(i: Int) = sections().createViewHolder(b.sectionBar, 0).also { sections().bindViewHolder(it, i) }

    @Test fun sectionsCreateSwitchUnreadDelete() {
        Env.signIn("sect")
        val peer = Peer("sectp")
        val g = myGroup("Разделы", peer)
        val chat = openGroup(g)
        // The bar has to be visible with exactly the default section before any chip index means
        // anything.
        waitFor("разделов") { chat.sections().sections().size == 1 && chat.b.sectionBar.visibility == View.VISIBLE }
        val default = chat.sections().sections()[0]
        // Opening a group selects its default section.
        assertEquals(default.id, chat.sectionId)
        // «+ раздел» → название и значок → сохранить.
        var old = ShadowDialog.getLatestDialog()
        chat.chip(1).b.root.performClick()
        newDialog(old)
        // An empty title is rejected with a toast, and the same dialog stays open for the text set
        // next.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toastSays("Введите название")
        dialog().all<EditText>()[0].setText("Фото")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Saving a new section also switches the chat to it, so the chat leaves the default id.
        waitFor("нового раздела") { chat.sections().sections().size == 2 && chat.sectionId != default.id }
        assertTrue(!dialog().isShowing)
        // Сообщение в другом разделе поднимает его счётчик.
        peer.post("api/conversations/$g/messages", mapOf("body" to "в общий", "client_temp_id" to "s1"))
        waitFor("непрочитанного в «Общем»") { chat.sections().unreadOf(default.id) == 1 }
        // Счётчик группы в списке чатов — сумма счётчиков её разделов.
        val listed = { runBlocking { Api.service.conversations().body()!!.conversations.first { it.id == g }.unread } }
        // One unread in one section gives 1 for the whole group.
        assertEquals(1, listed())
        // Opening the section marks it read, and the group total in the list drops to 0 as well.
        chat.chip(0).b.root.performClick()
        waitFor("сообщений раздела") { (chat.b.list.adapter as MessageAdapter).items.map { it.body } == listOf("в общий") }
        waitFor("прочтения раздела") { chat.sections().unreadOf(default.id) == 0 }
        waitFor("счётчика группы в списке") { listed() == 0 }
        // Удаление раздела; основной удалить нельзя.
        old = ShadowDialog.getLatestDialog()
        // A long press on a section chip opens its dialog; the neutral button deletes the section.
        chat.chip(1).b.root.performLongClick()
        newDialog(old)
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        waitFor("удаления") { chat.sections().sections().map { it.id } == listOf(default.id) }
        assertTrue(!dialog().isShowing)
        // The default section is passed to the request directly; the refusal must come back as a
        // toast.
        runBlocking { chat.deleteSectionRequest(default) {} }
        toastSays("Основной раздел удалить нельзя")
    }

    @Test fun membersAddRemoveLeaveDelete() {
        Env.signIn("boss")
        val first = Peer("memone")
        val second = Peer("memtwo")
        val g = myGroup("Участники", first)
        val chat = openGroup(g)
        chat.showMembersDialog()
        waitFor("диалога участников") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val members = dialog()
        // Two rows: the creator and the one peer added at creation.
        assertEquals(2, members.all<ListView>()[0].adapter.count)
        // The first ListView holds members; search results by nickname fill the second.
        members.all<EditText>()[0].setText(second.user["nickname"].asString)
        waitFor("найденного") { members.all<ListView>()[1].adapter.count == 1 }
        members.all<ListView>()[1].performItemClick(null, 0, 0)
        toastSays("${second.user["nickname"].asString} добавлен(а)")
        // Adding a member reopens the dialog as a new instance, so `members` is stale from here
        // on.
        waitFor("нового диалога") { ShadowDialog.getLatestDialog() !== members && dialog().isShowing }
        val again = dialog()
        waitFor("трёх участников") { again.all<ListView>()[0].adapter.count == 3 }
        val list = again.all<ListView>()[0]
        // The row is found by nickname because the member order is not fixed.
        list.performItemClick(null, (0 until list.adapter.count).first { first.user["nickname"].asString in list.adapter.getItem(it).toString() }, 0)
        newDialog(again)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toastSays("Удалён(а) из группы")
        // The count is read as the other member: 2 remain after removing one of three.
        assertEquals(2, second.get("api/conversations/$g/members").getAsJsonArray("members").size())
        // Удаление группы создателем.
        chat.showMembersDialog()
        // The positive button (delete group) is visible only to the creator, so wait until it is.
        waitFor("диалога") { ShadowDialog.getLatestDialog() !== again && dialog().isShowing && dialog().getButton(AlertDialog.BUTTON_POSITIVE)?.visibility == View.VISIBLE }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toastSays("Группа удалена")
        // Deleting the group closes its chat.
        assertTrue(chat.isFinishing)
    }

    @Test fun leaveAndRefusedDelete() {
        val me = Env.signIn("guest")
        val owner = Peer("owner")
        val g = owner.post("api/groups", mapOf("title" to "Чужая", "member_ids" to listOf(me.id)))["id"].asLong
        val chat = openGroup(g)
        // A member who is not the creator cannot delete the group.
        runBlocking { chat.deleteGroupRequest() }
        toastSays("Не удалось удалить группу")
        chat.showMembersDialog()
        waitFor("диалога") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The non-creator does not get the delete button.
        assertTrue(dialog().getButton(AlertDialog.BUTTON_POSITIVE).visibility != View.VISIBLE)
        // Без сети — участники из кэша.
        Env.server.setSiteUp(0, false); Env.server.setSiteUp(1, false)
        val cached = dialog()
        chat.showMembersDialog()
        waitFor("диалога из кэша") { ShadowDialog.getLatestDialog() !== cached && dialog().isShowing }
        assertEquals(2, dialog().all<ListView>()[0].adapter.count)
        // The leave request below must reach the server, so the sites are brought back first.
        Env.reset()
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        toastSays("Вы вышли из группы")
        assertTrue(owner.get("api/conversations/$g/members").getAsJsonArray("members").none { it.asJsonObject["id"].asLong == me.id })
    }

    @Test fun newGroupFromChats() {
        val me = Env.signIn("creator")
        val peer = Peer("newmem")
        // The peer starts a conversation so the creator has exactly one person to pick.
        peer.post("api/conversations", mapOf("user_id" to me.id))
        val a = Robolectric.buildActivity(NewGroupActivity::class.java).setup().get()
        val list = a.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.list)
        waitFor("собеседников") { list.adapter!!.itemCount == 1 }
        // The title is checked before the member selection, so each toast appears only in this
        // order.
        a.findViewById<View>(R.id.createBtn).performClick()
        toastSays("Введите название группы")
        a.findViewById<EditText>(R.id.title).setText("Новая")
        a.findViewById<View>(R.id.createBtn).performClick()
        toastSays("Выберите участников")
        // Selecting through a freshly bound holder at position 0 toggles that person.
        list.adapter!!.let { ad -> ad.createViewHolder(list, 0).also { ad.bindViewHolder(it, 0) } }.itemView.performClick()
        assertEquals("Выбрано: 1", a.findViewById<android.widget.TextView>(R.id.selectedCount).text.toString())
        a.findViewById<View>(R.id.createBtn).performClick()
        val chat = nextActivity()
        assertTrue(chat.getBooleanExtra("is_group", false))
        // The title is checked through the peer's list, which shows the group really exists on the
        // server.
        assertEquals("Новая", peer.get("api/conversations").getAsJsonArray("conversations")
            .first { it.asJsonObject["id"].asLong == chat.getLongExtra("conv_id", 0) }.asJsonObject["title"].asString)
    }

    @Test fun inviteLinks() {
        Env.signIn("inviter")
        val owner = Peer("linkowner")
        // An empty member list leaves the signed-in user outside the group; the link is the only
        // way in.
        val g = owner.post("api/groups", mapOf("title" to "По ссылке", "member_ids" to emptyList<Long>()))["id"].asLong
        val url = owner.post("api/conversations/$g/invites").getAsJsonObject("invite")["url"].asString
        launch<InviteActivity>(Intent(app, InviteActivity::class.java).setData(Uri.parse(url)))
        val open = nextActivity()
        assertEquals(g, open.getLongExtra("conv_id", 0))
        assertEquals("По ссылке", open.getStringExtra("peer_name"))
        // An unknown invite code gives a toast instead of opening a chat.
        launch<InviteActivity>(Intent(app, InviteActivity::class.java).setData(Uri.parse("https://msgapp.example/i/nope")))
        toastSays("Приглашение недействительно")
        // Ссылка группы из меню чата и своя ссылка из главного меню уходят текстом.
        val chat = openGroup(g)
        chat.b.groupMenu.performClick()
        // Item 1 of the group menu shares the link; the text arrives wrapped in a chooser under
        // EXTRA_INTENT.
        dialog().listView.performItemClick(null, 1, 0)
        val share = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("/i/"))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.b.menuBtn.performClick()
        // Item 2 of the main menu shares the user's own link.
        dialog().listView.performItemClick(null, 2, 0)
        val mine = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The code is the last path segment; joining a personal link gives a conversation that is
        // not a group.
        val joined = owner.post("api/invites/${mine.substringAfterLast('/')}/join")
        assertEquals(false, joined["is_group"].asBoolean)
    }
}
