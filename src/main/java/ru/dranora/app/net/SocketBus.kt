package ru.dranora.app.net

import android.util.Log
import io.socket.client.IO
import io.socket.client.Socket

/**
 * Глобальный реалтайм-клиент socket.io. Создаётся лениво на общем
 * OkHttp-клиенте Api.
 */
object SocketBus {
  private const val TAG = "SocketBus"

  @Volatile var socket: Socket? = null
    private set

  fun ensure(): Socket {
    // The check and assignment are not synchronized, so concurrent first calls can each build a
    // socket; the last one wins.
    socket?.let { return it }
    val opts = IO.Options().apply {
      callFactory = Api.okHttpClient
      webSocketFactory = Api.okHttpClient
      // Polling is listed first, so it connects over HTTP polling and then upgrades to websocket.
      transports = arrayOf("polling", "websocket")
      reconnection = true
      // forceNew gives this Socket its own manager instead of sharing a cached one.
      forceNew = true
    }
    return IO.socket(Endpoint.baseUrl, opts).also { s ->
      s.on(Socket.EVENT_CONNECT) { Log.i(TAG, "подключён к ${Endpoint.activeHost}") }
      s.on(Socket.EVENT_CONNECT_ERROR) {
        Log.w(TAG, "не подключился к ${Endpoint.activeHost}: ${it.joinToString { a -> a?.toString() ?: "" }}")
      }
      s.on(Socket.EVENT_DISCONNECT) {
        Log.i(TAG, "отключён: ${it.joinToString { a -> a?.toString() ?: "" }}")
      }
      socket = s
    }
  }

  fun connect() { ensure().connect() }

  /**
   * Смена сервера: если сокет уже создан, переподключаем его.
   */
  fun rebuild() {
    val old = socket
    Log.i(TAG, "смена сервера: сокет ${if (old == null) "ещё не создан" else "переподключаем"}")
    if (old == null) return
    // Reconnecting reuses the URL fixed at creation; its requests go through Api.okHttpClient,
    // whose HostFailover sends them to the new Endpoint.activeHost.
    old.disconnect()
    old.connect()
  }

  fun shutdown() {
    socket?.disconnect()
    // Clearing lets the next ensure() build a socket against the current baseUrl.
    socket = null
  }
}
