/*
 * Tracks whether the default network is usable and tells listeners when that state flips. start
 * keeps the ConnectivityManager and registers a callback whose events all go to recheck. recheck
 * compares the new state with the last one, notifies a copy of the listener list, and flushes
 * Outbox when the network comes back. Until start gets a manager, online reports true.
 */
package ru.dranora.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

// Мониторинг сети через NetworkCallback: при смене онлайн/офлайн оповещает
// слушателей.
object Netwatch {
    private var cm: ConnectivityManager? = null
    private val listeners = mutableListOf<(Boolean) -> Unit>()
    @Volatile private var lastKnown = true

    fun start(context: Context) {
        val cm = context.applicationContext.getSystemService(ConnectivityManager::class.java)
            ?: return
        this.cm = cm
        lastKnown = online
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = recheck()
            override fun onLost(network: Network) = recheck()
            override fun onCapabilitiesChanged(n: Network, c: NetworkCapabilities) = recheck()
        }
        runCatching { cm.registerDefaultNetworkCallback(cb) }
    }

    // Регистрация тоже шлёт текущее состояние (вкл. начальное).
    @Synchronized
    fun listen(listener: (Boolean) -> Unit) {
        listeners.add(listener)
        listener(online)
    }

    @Synchronized
    fun unlisten(listener: (Boolean) -> Unit) {
        listeners.remove(listener)
    }

    fun recheck() {
        val now = online
        if (now == lastKnown) return
        lastKnown = now
        // The copy is taken under the lock so a listener can unlisten during notification; each
        // listener's exception is caught so the rest still run.
        val snapshot = synchronized(this) { listeners.toList() }
        snapshot.forEach { runCatching { it(now) } }
        if (now) Outbox.flush() // сеть вернулась — добиваем неотправленные
    }

    val online: Boolean
        get() {
            val cm = cm ?: return true
            val net = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(net) ?: return false
            // Both checks must pass, so a connected network that has not been validated counts as
            // offline.
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
}
