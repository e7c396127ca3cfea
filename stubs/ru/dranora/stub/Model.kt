// Stand-in for the Dranora server (the real one can't be had): its in-memory data.
package ru.dranora.stub

import java.time.Instant
import java.time.temporal.ChronoUnit

/** Every time in one full form with seconds, e.g. 2026-12-13T05:21:00Z. */
fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

class User(val id: Long, val email: String, var nickname: String) {
    var phone = ""
    var bio = ""
    var password: String? = null
    var avatarKind = "none"
    var avatarUrl = ""
    var emoji = ""
    var color = ""
    var lastSeen: String? = null
    var sockets = 0
    val pushTokens = mutableSetOf<String>()
    val events = mutableListOf<Map<String, Any?>>()
    var linkCode = ""
}

class Conv(val id: Long, val isGroup: Boolean, var title: String, val createdBy: Long, val members: MutableSet<Long>) {
    val hiddenFor = mutableSetOf<Long>()
    val mutedUntil = mutableMapOf<Long, String?>()
    val lastRead = mutableMapOf<Long, Long>()
    var updatedAt = now()
}

class Section(val id: Long, val convId: Long, var title: String, var icon: String, val position: Int, val isDefault: Boolean) {
    val lastRead = mutableMapOf<Long, Long>()
}

class Message(
    val id: Long, val convId: Long, val senderId: Long, val body: String, val sectionId: Long?,
    val attachment: Map<String, Any?>?, val replyToId: Long?, val clientTempId: String,
) {
    val createdAt = now()
}

class Upload(val name: String, val mime: String, val bytes: ByteArray)

class Invite(val code: String, val convId: Long, val sectionId: Long?)

class Call(val id: Long, val callerId: Long, val calleeId: Long, val convId: Long, val type: String, val offer: Any?) {
    var status = "ringing"
}
