/*
 * Drives member search from a text field: each edit cancels the pending search, and trimmed
 * queries of three or more characters launch a new one in the activity's lifecycle scope.
 */
package ru.dranora.app

import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import ru.dranora.app.net.UserDto

/** Поиск участников по нику (debounce через ссылку на корутину). */
class MemberSearchWatcher(
    private val results: ArrayList<UserDto>,
    private val names: ArrayList<String>,
    private val adapter: ArrayAdapter<String>,
    private val activity: ChatActivity,
) : TextWatcher {
    private var job: Job? = null

    override fun afterTextChanged(s: Editable?) {
        val q = s?.toString()?.trim() ?: ""
        // Cancelled first, so that a query cut below three characters also stops an earlier
        // search.
        job?.cancel()
        // A null Editable counts as an empty query.
        if (q.length < 3) { results.clear(); names.clear(); adapter.notifyDataSetChanged(); return }
        job = activity.lifecycleScope.launch { searchMembers(q, results, names, adapter) }
    }
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
