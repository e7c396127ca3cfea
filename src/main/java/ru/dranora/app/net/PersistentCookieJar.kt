package ru.dranora.app.net

import android.content.Context
import android.content.SharedPreferences
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

// Хранит cookie между перезапусками (SharedPreferences).
class PersistentCookieJar(context: Context) : CookieJar {

    private val prefs = context.getSharedPreferences("dranora_cookies", Context.MODE_PRIVATE)
    private val cache = HashMap<String, MutableList<Cookie>>()  // ключ: общий пул хостов Endpoint.HOSTS или сам хост

    // Все хосты из Endpoint.HOSTS делят один пул cookie; остальные хосты — отдельные пулы.
    private fun key(host: String): String = if (host in Endpoint.HOSTS) "dranora" else host

    init {
        for ((host, v) in prefs.all) {
            @Suppress("UNCHECKED_CAST")
            val set = v as? Set<String> ?: continue
            // The shared pool's cookies are parsed against its own hosts, so a Domain attribute
            // still matches; the pool key itself is no host.
            val urls = (if (host == "dranora") Endpoint.HOSTS else listOf(host)).map { HttpUrl.Builder().scheme("https").host(it).build() }
            cache.getOrPut(key(host)) { mutableListOf() }.addAll(set.mapNotNull { c -> urls.firstNotNullOfOrNull { Cookie.parse(it, c) } })
        }
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val k = key(url.host)
        val list = cache.getOrPut(k) { mutableListOf() }
        for (c in cookies) {
            list.removeAll { it.name == c.name }   // свежая кука заменяет старую с тем же именем
            list.add(c)
        }
        prefs.edit().putStringSet(k, list.map { it.toString() }.toSet()).apply()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        val list = cache[key(url.host)] ?: return emptyList()
        // Для хостов из Endpoint.HOSTS домен не сверяем — только путь и Secure. Для остальных — строго.
        val relay = url.host in Endpoint.HOSTS
        return list.filter { it.expiresAt > now && if (relay) matchesPathAndScheme(it, url) else it.matches(url) }
    }

    /** Мягкое совпадение без проверки домена: путь подходит, а Secure не шлём по http. */
    private fun matchesPathAndScheme(c: Cookie, url: HttpUrl): Boolean {
        if (c.secure && !url.isHttps) return false
        val p = url.encodedPath
        return p == c.path || (p.startsWith(c.path) && (c.path.endsWith("/") || p[c.path.length] == '/'))
    }

    @Synchronized
    fun clear() { cache.clear(); prefs.edit().clear().apply() }
}
