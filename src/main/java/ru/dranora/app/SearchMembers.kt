/*
 * Waits 250 ms, then replaces the shared result and nickname lists with the server's matches. If
 * the search is cancelled during the wait, no request is sent.
 */
package ru.dranora.app

import android.widget.ArrayAdapter

import kotlinx.coroutines.delay

import ru.dranora.app.net.Api
import ru.dranora.app.net.UserDto

internal suspend fun searchMembers(
    q: String, results: ArrayList<UserDto>,
    names: ArrayList<String>, adapter: ArrayAdapter<String>,
) {
    delay(250)  // debounce
    try {
        val r = Api.service.search(q)
        if (r.isSuccessful) {
            // A successful reply with no body empties both lists.
            results.clear(); results.addAll(r.body()?.users ?: emptyList())
            names.clear(); names.addAll(results.map { it.nickname })
            adapter.notifyDataSetChanged()
        }
    } catch (e: Exception) {}
}
