package ru.dranora.app.net

import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Два сайта сервера: основной и запасной. Оба берутся из системного свойства
 * `dranora.sites` («адрес1,адрес2»); по умолчанию — боевой сервер. Запросы идут на
 * [activeHost]; HostFailover переключает его при сетевой ошибке.
 */
object Endpoint {
    private const val TAG = "Endpoint"
    private const val RECHECK_MS = 60_000L

    private val sites = System.getProperty("dranora.sites", "https://msgapp.example/,https://msgapp2.example/")
        .split(',').map { it.trim().toHttpUrl() }

    /** Хосты сайтов; первый — основной. */
    val HOSTS: List<String> = sites.map { it.host }

    @Volatile var activeHost: String = HOSTS[0]
        private set

    /** Авто-режим: есть второй сайт, на который можно уйти. */
    val isAuto: Boolean get() = HOSTS.distinct().size > 1

    val baseUrl: String get() = sites[0].newBuilder().host(activeHost).build().toString()

    @Volatile private var onChange: (() -> Unit)? = null
    @Volatile private var lastCheck = 0L

    fun setOnChange(cb: () -> Unit) { onChange = cb }

    fun other(host: String): String = HOSTS.firstOrNull { it != host } ?: host

    /** Переключиться на [host]; false — переключаться некуда. */
    fun switchTo(host: String, reason: String): Boolean {
        if (!isAuto || host !in HOSTS) return false
        synchronized(this) {
            if (activeHost == host) return true
            Log.i(TAG, "сайт $activeHost → $host ($reason)")
            activeHost = host
        }
        onChange?.invoke()
        return true
    }

    /** Работаем через запасной сайт — проверить основной и вернуться на него, если он отвечает. */
    fun maybeReturnToPrimary(force: Boolean = false) {
        val primary = HOSTS[0]
        val now = System.currentTimeMillis()
        if (activeHost == primary || (!force && now - lastCheck < RECHECK_MS)) return
        lastCheck = now
        val up = runCatching {
            probe.newCall(Request.Builder().url(sites[0].resolve("api/app/version")!!).build()).execute().close()
        }.isSuccess
        if (up) switchTo(primary, "основной сайт снова доступен")
    }

    private val probe by lazy {
        OkHttpClient.Builder().connectTimeout(3, TimeUnit.SECONDS).readTimeout(3, TimeUnit.SECONDS).build()
    }
}
