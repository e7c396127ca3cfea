/*
 * Loads OpenGraph link previews and remembers each URL's result so a link is requested once. fetch
 * runs the request in a main-dispatcher coroutine and stores the outcome in done, null on failure
 * or when og is false, before calling back. cached then lets callers tell an unseen URL from a
 * known failure.
 */
package ru.dranora.app.net

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object OgCache {
    private val done = HashMap<String, OgResponse?>()
    private val inFlight = HashSet<String>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val urlRe = Regex("https?://[^\\s<]+")

    fun firstUrl(s: String): String? = urlRe.find(s)?.value?.trimEnd('.', ',', ';', ':', '!', '?', ')', ']')

    /**
     * First says whether the URL is resolved; second is null both for unresolved URLs and for
     * failed ones.
     */
    fun cached(url: String): Pair<Boolean, OgResponse?> = (url in done) to done[url]

    /** Загружает OG-превью один раз на URL; onDone вызывается только если превью получено. */
    fun fetch(url: String, onDone: () -> Unit) {
        // Skips URLs that are resolved or still loading, so repeated calls send one request.
        if (url in done || !inFlight.add(url)) return
        scope.launch {
            var res: OgResponse? = null
            try {
                val r = Api.service.ogPreview(url)
                if (r.isSuccessful) r.body()?.let { if (it.og) res = it }
            } catch (e: Exception) {}
            // Failures are stored too, so they are not fetched again.
            done[url] = res
            inFlight.remove(url)
            if (res != null) onDone()
        }
    }
}
