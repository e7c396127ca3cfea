package ru.dranora.app

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.dranora.app.databinding.ActivityNewGroupBinding
import ru.dranora.app.databinding.ItemUserSelectBinding
import ru.dranora.app.net.Api
import ru.dranora.app.net.CreateGroupRequest
import ru.dranora.app.net.UserDto
import ru.dranora.app.net.apiError

/** Новая группа: название и участники — собеседники из своих чатов и найденные поиском. */
class NewGroupActivity : AppCompatActivity() {
    private lateinit var b: ActivityNewGroupBinding
    private val selected = LinkedHashMap<Long, UserDto>()
    private var people = emptyList<UserDto>()
    private var known = emptyList<UserDto>()
    private var searchJob: Job? = null

    inner class Row(val b: ItemUserSelectBinding) : RecyclerView.ViewHolder(b.root)

    private val rows = object : RecyclerView.Adapter<Row>() {
        override fun getItemCount() = people.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Row(ItemUserSelectBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        override fun onBindViewHolder(h: Row, pos: Int) {
            val u = people[pos]
            val name = Contacts.display(u.nickname, u.phone)
            h.b.avatar.text = Avatars.initial(name)
            h.b.nick.text = name
            h.b.check.text = if (u.id in selected) "✓" else ""
            h.b.root.setOnClickListener {
                if (selected.remove(u.id) == null) selected[u.id] = u
                b.selectedCount.text = "Выбрано: ${selected.size}"
                notifyItemChanged(pos)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityNewGroupBinding.inflate(layoutInflater)
        setContentView(b.root)
        b.back.setOnClickListener { finish() }
        b.list.layoutManager = LinearLayoutManager(this)
        b.list.adapter = rows
        b.selectedCount.text = "Выбрано: 0"
        b.createBtn.setOnClickListener { create() }
        b.search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = search(s?.toString()?.trim().orEmpty())
        })
        show(peers(Cache.conversations()))
        lifecycleScope.launch {
            runCatching { Api.service.conversations().body()?.conversations }.getOrNull()?.let { show(peers(it)) }
        }
    }

    private fun peers(list: List<ru.dranora.app.net.ConversationDto>) =
        list.filter { !it.isGroup }.mapNotNull { it.peer }.also { known = it }

    /** Выбранные всегда вверху списка. */
    private fun show(list: List<UserDto>) {
        people = (selected.values + list).distinctBy { it.id }
        rows.notifyDataSetChanged()
    }

    private fun search(q: String) {
        searchJob?.cancel()
        if (q.length < 2) { show(known); return }
        show(known.filter { Contacts.display(it.nickname, it.phone).contains(q, true) })
        searchJob = lifecycleScope.launch {
            delay(250)
            runCatching { Api.service.search(q).body()?.users }.getOrNull()?.let { show(people + it) }
        }
    }

    private fun create() {
        val title = b.title.text.toString().trim()
        if (title.isEmpty()) { toast("Введите название группы"); return }
        if (selected.isEmpty()) { toast("Выберите участников"); return }
        b.createBtn.isEnabled = false
        lifecycleScope.launch {
            try {
                val r = Api.service.createGroup(CreateGroupRequest(title, selected.keys.toList()))
                val g = r.body()
                if (r.isSuccessful && g != null) {
                    startActivity(Intent(this@NewGroupActivity, ChatActivity::class.java)
                        .putExtra("conv_id", g.id).putExtra("is_group", true).putExtra("peer_name", g.title))
                    finish()
                } else toast(r.apiError())
            } catch (e: Exception) {
                toast("Сеть недоступна")
            }
            b.createBtn.isEnabled = true
        }
    }
}
