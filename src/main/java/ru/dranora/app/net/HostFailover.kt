package ru.dranora.app.net

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Failover по двум сайтам: при сетевой ошибке пробуем переключиться на второй
 * хост и повторяем запрос.
 *
 * В авто-режиме подключение режется короткой 6-секундной фазой connect, чтобы
 * отказавший сайт отваливался быстро.
 */
class HostFailover : Interceptor {
    /**
     * Only requests to known hosts are rewritten; others pass through untouched.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        if (req.url.host !in Endpoint.HOSTS) return chain.proceed(req)

        val active = Endpoint.activeHost
        // Подставляем актуальный хост.
        val first = if (req.url.host == active) req
            else req.newBuilder().url(req.url.newBuilder().host(active).build()).build()

        // В авто-режиме — короткий connect, чтобы быстро падать на второй сайт.
        val call = if (Endpoint.isAuto) chain.withConnectTimeout(FAST_CONNECT_SECONDS, TimeUnit.SECONDS) else chain

        // Only IOException triggers failover; HTTP error responses return normally without a
        // retry.
        return try {
            call.proceed(first)
        } catch (e: IOException) {
            val other = Endpoint.other(active)
            // Если переключиться нельзя — пробрасываем исходную ошибку.
            if (!Endpoint.switchTo(other, e::class.java.simpleName)) throw e
            // Повтор на втором сайте — с обычным таймаутом цепочки.
            val retry = req.newBuilder().url(req.url.newBuilder().host(other).build()).build()
            // A second failure propagates; there is no third attempt.
            chain.proceed(retry)
        }
    }

    companion object {
        private const val FAST_CONNECT_SECONDS = 6
    }
}
