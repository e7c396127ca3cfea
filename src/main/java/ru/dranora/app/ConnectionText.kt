/*
 * Builds one log line for a connection event: a status dot, the formatted time or a dash, the
 * host, and the IP.
 */
package ru.dranora.app

import java.text.SimpleDateFormat
import ru.dranora.app.net.ConnectionEventDto

/** Форматирует строку одного события в журнале. */
internal fun MainActivity.connectionText(fmt: SimpleDateFormat, e: ConnectionEventDto): CharSequence {
    val connect = e.event == "connect"
    val icon    = if (connect) "🟢" else "🔴"
    val dt      = parseIso(e.createdAt)?.let { fmt.format(it) } ?: "—"
    val host    = if (e.host.isBlank()) "" else "  ·  ${shortHost(e.host)}"
    // The IP appears only for connect events, and a blank host or IP drops its whole separator
    // segment.
    val ip      = if (connect && e.ip.isNotBlank()) "  ·  ${e.ip}" else ""
    return "$icon  $dt$host$ip"
}
