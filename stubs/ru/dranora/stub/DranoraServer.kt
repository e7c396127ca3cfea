// Stand-in for the Dranora server (the real one can't be had): REST under /api/, uploaded files under
// /files/ and Socket.IO (protocol v4, Engine.IO polling) under /socket.io/ on one port, all data in
// memory. Sign-in codes go to the console, the server's "mailbox". Run: see README.
package ru.dranora.stub

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.socket.engineio.server.EngineIoServer
import io.socket.engineio.server.EngineIoServerOptions
import io.socket.socketio.server.SocketIoNamespace
import io.socket.socketio.server.SocketIoServer
import io.socket.socketio.server.SocketIoSocket
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import jakarta.servlet.MultipartConfigElement
import jakarta.servlet.http.HttpServlet
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletRequestWrapper
import jakarta.servlet.http.HttpServletResponse
import org.eclipse.jetty.server.Request
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.json.JSONObject

class DranoraServer(val port: Int = 8080, val hosts: List<String> = listOf("127.0.0.1", "127.0.0.2")) {
    private class Reply(val code: Int, val body: Any?, val cookie: String? = null)
    private class Update(val version: String, val bytes: ByteArray)

    private val gson = Gson()
    private val lock = Any()
    private var nextId = 1L
    private val users = mutableListOf<User>()
    private val sessions = mutableMapOf<String, Long>()
    private val codes = mutableMapOf<String, String>()
    private val convs = mutableListOf<Conv>()
    private val sections = mutableListOf<Section>()
    private val messages = mutableListOf<Message>()
    private val uploads = mutableMapOf<String, Upload>()
    private val invites = mutableListOf<Invite>()
    private val calls = mutableListOf<Call>()
    private var update: Update? = null

    /** The mailbox: the last code sent to each e-mail. */
    val mail = ConcurrentHashMap<String, String>()
    /** Crash reports received (api/app/crash). */
    val crashes = CopyOnWriteArrayList<String>()

    private val jetty = Server()
    private val connectors = hosts.map { h -> ServerConnector(jetty).also { it.host = h; it.port = port; jetty.addConnector(it) } }
    private val engine = EngineIoServer(EngineIoServerOptions.newFromDefault().setCorsHandlingDisabled(true))
    private val io: SocketIoNamespace = SocketIoServer(engine).namespace("/")

    fun start(): DranoraServer {
        val ctx = ServletContextHandler()
        ctx.addServlet(ServletHolder(object : HttpServlet() {
            // The client's address goes with the socket's initial headers, for the connection log.
            override fun service(req: HttpServletRequest, resp: HttpServletResponse) = engine.handleRequest(object : HttpServletRequestWrapper(req) {
                override fun getHeaderNames() = Collections.enumeration(req.headerNames.toList() + REMOTE_ADDR)
                override fun getHeaders(name: String) =
                    if (name == REMOTE_ADDR) Collections.enumeration(listOf(req.remoteAddr)) else req.getHeaders(name)
            }, resp)
        }), "/socket.io/*")
        ctx.addServlet(ServletHolder(object : HttpServlet() {
            override fun service(req: HttpServletRequest, resp: HttpServletResponse) = handle(req, resp)
        }), "/*")
        jetty.handler = ctx
        io.on("connection") { args -> onSocket(args[0] as SocketIoSocket) }
        jetty.start()
        return this
    }

    fun stop() { engine.shutdown(); jetty.stop() }

    /** Takes one site (index in [hosts]) down or brings it back, to show failover. */
    fun setSiteUp(index: Int, up: Boolean) { if (up) connectors[index].start() else connectors[index].stop() }

    /** Gives the server an update file that api/app/version offers. */
    fun setUpdate(version: String, bytes: ByteArray) = synchronized(lock) {
        update = Update(version, bytes)
        uploads["/files/update/dranora-$version.apk"] = Upload("dranora.apk", "application/vnd.android.package-archive", bytes)
    }

    fun userId(email: String): Long = synchronized(lock) { users.firstOrNull { it.email == email }?.id ?: 0L }

    /** FCM tokens the user's devices registered (api/push/register). */
    fun pushTokens(email: String): Set<String> = synchronized(lock) { users.firstOrNull { it.email == email }?.pushTokens?.toSet().orEmpty() }

    // ───────── HTTP ─────────

    private fun handle(req: HttpServletRequest, resp: HttpServletResponse) {
        val path = req.requestURI
        if (path.startsWith("/files/")) {
            val f = synchronized(lock) { uploads[path] } ?: return resp.sendError(404)
            resp.contentType = f.mime.ifBlank { "application/octet-stream" }
            resp.setContentLengthLong(f.bytes.size.toLong())
            resp.outputStream.write(f.bytes)
            return
        }
        if (!path.startsWith("/api/")) return resp.sendError(404)
        val seg = path.removePrefix("/api/").trimEnd('/').split('/')
        val multipart = req.contentType.orEmpty().startsWith("multipart/")
        val body = if (multipart) JsonObject() else
            runCatching { JsonParser.parseString(req.reader.readText()).asJsonObject }.getOrElse { JsonObject() }
        var file: Upload? = null
        if (multipart) {
            req.setAttribute(Request.__MULTIPART_CONFIG_ELEMENT, MultipartConfigElement(System.getProperty("java.io.tmpdir")))
            req.getPart("file")?.let { p -> file = Upload(p.submittedFileName ?: "file", p.contentType.orEmpty(), p.inputStream.readBytes()) }
        }
        val r = if (seg == listOf("og")) og(req, seg) else synchronized(lock) {
            val me = cookie(req.getHeader("Cookie"))
            val open = seg.getOrNull(0) == "auth" && seg.getOrNull(1) != "logout"
            if (me == null && !open) err(401, "Нужно войти") else route(req, seg, body, me, file)
        }
        resp.status = r.code
        r.cookie?.let { resp.addHeader("Set-Cookie", it) }
        resp.contentType = "application/json; charset=utf-8"
        resp.writer.write(gson.toJson(r.body))
    }

    private fun cookie(header: String?): User? {
        val sid = header.orEmpty().split(';').map { it.trim() }.firstOrNull { it.startsWith("sid=") }?.removePrefix("sid=")
        return sessions[sid]?.let { id -> users.firstOrNull { it.id == id } }
    }

    private fun err(code: Int, text: String) = Reply(code, mapOf("error" to text))
    private fun ok(vararg pairs: Pair<String, Any?>) = Reply(200, mapOf("ok" to true, *pairs))
    private fun JsonObject.str(k: String) = get(k)?.takeIf { !it.isJsonNull }?.asString.orEmpty().trim()
    private fun JsonObject.long(k: String) = get(k)?.takeIf { !it.isJsonNull }?.asLong
    private fun code6() = (100000..999999).random().toString()
    private fun token() = List(24) { "abcdefghijklmnopqrstuvwxyz0123456789".random() }.joinToString("")
    private fun site(req: HttpServletRequest) = "https://${req.getHeader("Host") ?: hosts[0]}/"

    private fun route(req: HttpServletRequest, seg: List<String>, b: JsonObject, me: User?, file: Upload?): Reply {
        val m = req.method
        val id = seg.getOrNull(1)?.toLongOrNull() ?: 0L
        return when {
            seg[0] == "auth" -> auth(seg.drop(1).joinToString("/"), b, me)
            me == null -> err(401, "Нужно войти")
            seg == listOf("me") -> Reply(200, userJson(me))
            seg == listOf("me", "link") -> Reply(200, mapOf("invite" to mapOf("code" to me.linkCode,
                "url" to site(req) + "i/" + me.linkCode, "kind" to "user")))
            seg == listOf("profile") -> profile(me, b)
            seg == listOf("profile", "avatar") -> avatar(me, m, file)
            seg == listOf("avatars") -> Reply(200, mapOf("avatars" to EMOJI, "colors" to COLORS))
            seg == listOf("users", "search") -> {
                val q = req.getParameter("q").orEmpty().trim().lowercase()
                Reply(200, mapOf("users" to users.filter { it !== me && q.isNotEmpty() &&
                    (q in it.nickname.lowercase() || q in it.email.lowercase()) }.map { userJson(it) }))
            }
            seg[0] == "users" -> userCard(me, id)
            seg == listOf("contacts", "match") -> Reply(200, mapOf("matches" to b.getAsJsonArray("phones").orEmpty()
                .map { it.asString }.flatMap { p -> users.filter { it !== me && it.phone.isNotEmpty() && it.phone == p } }
                .map { mapOf("phone" to it.phone, "user" to userJson(it)) }))
            seg[0] == "conversations" -> conversations(req, seg, b, me, id)
            seg[0] == "messages" -> messages.firstOrNull { it.id == id && member(me, it.convId) }
                ?.let { Reply(200, messageJson(it)) } ?: err(404, "Сообщение не найдено")
            seg == listOf("upload") -> file?.let { Reply(200, store(it)) } ?: err(400, "Нет файла")
            seg == listOf("groups") -> createGroup(me, b)
            seg[0] == "sections" -> sections(req, seg, b, me, id)
            seg[0] == "invites" && seg.getOrNull(2) == "join" -> join(me, seg[1])
            seg[0] == "push" -> {
                if (seg.getOrNull(1) == "register") me.pushTokens.add(b.str("token")) else me.pushTokens.remove(b.str("token"))
                ok()
            }
            seg == listOf("turn") -> Reply(200, mapOf("iceServers" to listOf(mapOf("urls" to listOf("stun:${hosts[0]}:3478")))))
            seg[0] == "calls" -> calls.firstOrNull { it.id == id && (me.id == it.callerId || me.id == it.calleeId) }?.let { c ->
                if (seg.getOrNull(2) == "offer") Reply(200, mapOf("call_id" to c.id, "call_type" to c.type,
                    "caller" to user(c.callerId)?.nickname, "caller_id" to c.callerId, "sdp" to c.offer))
                else Reply(200, mapOf("call_id" to c.id, "status" to c.status))
            } ?: err(404, "Звонок не найден")
            seg == listOf("app", "crash") -> { crashes.add(b.str("text")); ok() }
            seg == listOf("app", "version") -> Reply(200, update?.let { u -> mapOf("version" to u.version,
                "url" to "files/update/dranora-${u.version}.apk", "size" to u.bytes.size, "sha256" to sha256(u.bytes))
            } ?: mapOf("version" to ""))
            seg == listOf("connections") -> Reply(200, mapOf("online" to (me.sockets > 0),
                "host" to me.events.lastOrNull()?.get("host"), "ip" to me.events.lastOrNull()?.get("ip"), "events" to me.events.reversed()))
            else -> err(404, "Нет такого вызова")
        }
    }

    // ───────── sign-in and profile ─────────

    private fun auth(what: String, b: JsonObject, me: User?): Reply {
        val email = b.str("email").lowercase()
        val known = users.firstOrNull { it.email == email }
        return when (what) {
            "logout" -> { sessions.values.removeAll { it == me?.id }; Reply(200, mapOf("ok" to true), "sid=; Path=/; Max-Age=0") }
            "register" -> when {
                email.isEmpty() || b.str("nickname").isEmpty() || b.str("password").isEmpty() -> err(400, "Заполните все поля")
                known != null -> err(409, "Этот e-mail уже зарегистрирован")
                else -> {
                    newUser(email, b.str("nickname")).apply { password = b.str("password"); phone = b.str("phone") }
                    sendCode(email)
                    ok("next" to "code", "email" to email)
                }
            }
            "code", "code/resend" -> if (!email.contains('@')) err(400, "Укажите e-mail")
                else { sendCode(email); ok("exists" to (known != null), "next" to "code") }
            "code/confirm" -> when {
                codes[email] == null || codes[email] != b.str("code") -> err(400, "Неверный код")
                known != null -> login(known)
                b.str("nickname").isEmpty() -> ok("next" to "nickname", "suggest_nickname" to email.substringBefore('@'))
                users.any { it.nickname.equals(b.str("nickname"), true) } -> err(409, "Этот ник уже занят")
                else -> login(newUser(email, b.str("nickname")))
            }
            else -> err(404, "Нет такого вызова")
        }
    }

    private fun sendCode(email: String) {
        val c = code6()
        codes[email] = c
        mail[email] = c
        println("[почта] код для $email: $c")
    }

    private fun newUser(email: String, nick: String) = User(nextId++, email, nick).also { it.linkCode = token().take(10); users.add(it) }

    private fun login(u: User): Reply {
        codes.remove(u.email)
        val t = token()
        sessions[t] = u.id
        return Reply(200, mapOf("ok" to true, "user" to userJson(u)), "sid=$t; Path=/; HttpOnly")
    }

    private fun profile(me: User, b: JsonObject): Reply {
        val phone = b.str("phone")
        if (phone.isNotEmpty() && !Regex("\\+7\\d{10}").matches(phone)) return err(400, "Неверный формат телефона")
        val nick = b.str("nickname")
        if (nick.isNotEmpty() && users.any { it !== me && it.nickname.equals(nick, true) }) return err(409, "Этот ник уже занят")
        me.phone = phone
        me.bio = b.str("bio")
        if (nick.isNotEmpty()) me.nickname = nick
        if (b.str("avatar_emoji").isNotEmpty() || b.str("avatar_color").isNotEmpty()) {
            me.avatarKind = "preset"; me.emoji = b.str("avatar_emoji"); me.color = b.str("avatar_color")
        }
        return Reply(200, userJson(me))
    }

    private fun avatar(me: User, method: String, file: Upload?): Reply {
        if (method == "DELETE") { me.avatarKind = "none"; me.avatarUrl = "" } else {
            val f = file ?: return err(400, "Нет файла")
            me.avatarKind = "photo"; me.avatarUrl = store(f)["path"] as String
        }
        return ok("user" to userJson(me))
    }

    private fun userCard(me: User, id: Long): Reply {
        val u = user(id) ?: return err(404, "Пользователь не найден")
        val direct = convs.firstOrNull { !it.isGroup && it.members == mutableSetOf(me.id, u.id) }
        return Reply(200, mapOf("user" to userJson(u) + mapOf(
            "groups" to convs.filter { it.isGroup && me.id in it.members && u.id in it.members }.map { mapOf("id" to it.id, "title" to it.title) },
            "conversation_id" to (direct?.id ?: 0L))))
    }

    // ───────── conversations and messages ─────────

    private fun conversations(req: HttpServletRequest, seg: List<String>, b: JsonObject, me: User, id: Long): Reply {
        val m = req.method
        if (seg.size == 1 && m == "GET") return Reply(200, mapOf("conversations" to convs
            .filter { me.id in it.members && me.id !in it.hiddenFor }.sortedByDescending { it.updatedAt }.map { convJson(it, me) }))
        if (seg.size == 1) {
            val peer = user(b.long("user_id") ?: 0L) ?: return err(404, "Пользователь не найден")
            val c = direct(me, peer)
            c.hiddenFor.remove(me.id)
            return Reply(200, mapOf("id" to c.id, "peer" to userJson(peer)))
        }
        val c = convs.firstOrNull { it.id == id && me.id in it.members } ?: return err(404, "Чат не найден")
        return when (seg.getOrNull(2)) {
            null -> if (c.createdBy != me.id) err(403, "Удалить группу может только создатель")
                else { drop(c); Reply(200, mapOf("ok" to true, "deleted" to true)) }
            "delete" -> { c.hiddenFor.add(me.id); ok() }
            "read" -> {
                val last = messages.filter { it.convId == c.id }.maxOfOrNull { it.id } ?: 0L
                c.lastRead[me.id] = last
                sections.filter { it.convId == c.id }.forEach { it.lastRead[me.id] = last }
                emit(c.members - me.id, "conversation:read", mapOf("conversation_id" to c.id, "user_id" to me.id, "last_read_id" to last))
                ok()
            }
            "mute" -> if (m == "DELETE") { c.mutedUntil.remove(me.id); ok("muted" to false) } else {
                val min = b.long("minutes") ?: 0L
                c.mutedUntil[me.id] = if (min > 0) java.time.Instant.parse(now()).plusSeconds(min * 60).toString() else null
                ok("muted" to true, "muted_until" to c.mutedUntil[me.id])
            }
            "messages" -> if (m == "GET") page(msgsOf(c, defaultSection(c)?.id), req)
                else send(me, c, b)
            "search" -> search(msgsOf(c, null), req)
            "members" -> members(m, seg, b, me, c)
            "sections" -> if (m == "GET") Reply(200, sectionsJson(c, me)) else {
                if (c.createdBy != me.id) return err(403, "Разделами управляет создатель группы")
                if (b.str("title").isEmpty()) return err(400, "Введите название раздела")
                val s = Section(nextId++, c.id, b.str("title"), b.str("icon").ifEmpty { "💬" }, sections.count { it.convId == c.id }, false)
                sections.add(s)
                Reply(200, mapOf("section" to sectionJson(s, me)))
            }
            "invites" -> {
                val inv = Invite(token().take(10), c.id, b.long("section_id"))
                invites.add(inv)
                Reply(200, mapOf("invite" to mapOf("code" to inv.code, "url" to site(req) + "i/" + inv.code, "kind" to "group",
                    "conversation_id" to c.id, "section_id" to inv.sectionId)))
            }
            else -> err(404, "Нет такого вызова")
        }
    }

    private fun direct(me: User, peer: User): Conv = convs.firstOrNull { !it.isGroup && it.members == mutableSetOf(me.id, peer.id) }
        ?: Conv(nextId++, false, "", me.id, mutableSetOf(me.id, peer.id)).also { convs.add(it) }

    private fun drop(c: Conv) {
        convs.remove(c)
        messages.removeAll { it.convId == c.id }
        sections.removeAll { it.convId == c.id }
    }

    private fun defaultSection(c: Conv) = sections.firstOrNull { it.convId == c.id && it.isDefault }

    /** Messages of a chat; in a group, of one section (the default one holds those without a section). */
    private fun msgsOf(c: Conv, sectionId: Long?) = messages.filter { it.convId == c.id &&
        (sectionId == null || it.sectionId == sectionId || (it.sectionId == null && defaultSection(c)?.id == sectionId)) }

    private fun page(list: List<Message>, req: HttpServletRequest): Reply {
        val before = req.getParameter("before")?.toLongOrNull()
        return Reply(200, mapOf("messages" to list.filter { before == null || it.id < before }.takeLast(50).map { messageJson(it) }))
    }

    private fun search(list: List<Message>, req: HttpServletRequest): Reply {
        val q = req.getParameter("q").orEmpty().trim().lowercase()
        return Reply(200, mapOf("messages" to list.filter { q.isNotEmpty() && q in it.body.lowercase() }.map { messageJson(it) }))
    }

    private fun send(me: User, c: Conv, b: JsonObject): Reply {
        val temp = b.str("client_temp_id")
        messages.firstOrNull { it.clientTempId == temp && it.senderId == me.id && temp.isNotEmpty() }
            ?.let { return ok("message" to messageJson(it)) }
        val att = b.getAsJsonObject("attachment")?.let { a -> mapOf("url" to a.str("path"), "thumb" to a.str("thumb"),
            "name" to a.str("name"), "mime" to a.str("mime"), "size" to (a.long("size") ?: 0L), "kind" to a.str("kind")) }
        if (b.str("body").isEmpty() && att == null) return err(400, "Пустое сообщение")
        val section = b.long("section_id")?.takeIf { s -> sections.any { it.id == s && it.convId == c.id } }
            ?: if (c.isGroup) defaultSection(c)?.id else null
        val msg = Message(nextId++, c.id, me.id, b.str("body"), section, att, b.long("reply_to_id"), temp)
        messages.add(msg)
        c.updatedAt = msg.createdAt
        c.hiddenFor.clear()
        c.lastRead[me.id] = msg.id
        sections.firstOrNull { it.id == section }?.lastRead?.set(me.id, msg.id)
        emit(c.members, "message:new", messageJson(msg))
        return ok("message" to messageJson(msg))
    }

    private fun members(m: String, seg: List<String>, b: JsonObject, me: User, c: Conv): Reply {
        val membersJson = { mapOf("members" to c.members.mapNotNull { user(it) }.map { userJson(it) },
            "created_by" to c.createdBy, "can_delete" to (c.createdBy == me.id)) }
        return when (m) {
            "GET" -> Reply(200, membersJson())
            "POST" -> {
                val u = user(b.long("user_id") ?: 0L) ?: return err(404, "Пользователь не найден")
                ok("already" to !c.members.add(u.id))
            }
            else -> {
                val uid = seg.getOrNull(3)?.toLongOrNull() ?: 0L
                if (uid != me.id && c.createdBy != me.id) return err(403, "Удалять участников может только создатель")
                val removed = c.members.remove(uid)
                ok("removed" to removed, "members" to c.members.size)
            }
        }
    }

    private fun createGroup(me: User, b: JsonObject): Reply {
        if (b.str("title").isEmpty()) return err(400, "Введите название группы")
        val ids = b.getAsJsonArray("member_ids").orEmpty().map { it.asLong }.filter { user(it) != null }
        val c = Conv(nextId++, true, b.str("title"), me.id, (ids + me.id).toMutableSet())
        convs.add(c)
        sections.add(Section(nextId++, c.id, "Общий", "💬", 0, true))
        return Reply(200, mapOf("id" to c.id, "title" to c.title, "is_group" to true, "members" to c.members.size))
    }

    // ───────── sections and invites ─────────

    private fun sections(req: HttpServletRequest, seg: List<String>, b: JsonObject, me: User, id: Long): Reply {
        if (seg.getOrNull(1) == "icons") return Reply(200, mapOf("icons" to ICONS))
        val s = sections.firstOrNull { it.id == id } ?: return err(404, "Раздел не найден")
        val c = convs.firstOrNull { it.id == s.convId && me.id in it.members } ?: return err(404, "Раздел не найден")
        return when (seg.getOrNull(2)) {
            "read" -> { s.lastRead[me.id] = msgsOf(c, s.id).maxOfOrNull { it.id } ?: 0L; ok() }
            "messages" -> page(msgsOf(c, s.id), req)
            "search" -> search(msgsOf(c, s.id), req)
            else -> when {
                req.method == "GET" -> Reply(200, mapOf("section" to sectionJson(s, me)))
                c.createdBy != me.id -> err(403, "Разделами управляет создатель группы")
                req.method == "DELETE" -> if (s.isDefault) err(400, "Основной раздел удалить нельзя") else {
                    sections.remove(s); messages.removeAll { it.sectionId == s.id }; ok()
                }
                else -> {
                    b.str("title").takeIf { it.isNotEmpty() }?.let { s.title = it }
                    b.str("icon").takeIf { it.isNotEmpty() }?.let { s.icon = it }
                    Reply(200, mapOf("section" to sectionJson(s, me)))
                }
            }
        }
    }

    private fun join(me: User, code: String): Reply {
        users.firstOrNull { it.linkCode == code }?.let { owner ->
            if (owner === me) return err(400, "Это ваша собственная ссылка")
            val existed = convs.any { !it.isGroup && it.members == mutableSetOf(me.id, owner.id) }
            val c = direct(me, owner).also { it.hiddenFor.remove(me.id) }
            return ok("conversation_id" to c.id, "section_id" to null, "created" to !existed, "is_group" to false)
        }
        val inv = invites.firstOrNull { it.code == code } ?: return err(404, "Приглашение недействительно")
        val c = convs.firstOrNull { it.id == inv.convId } ?: return err(404, "Приглашение недействительно")
        val created = c.members.add(me.id)
        return ok("conversation_id" to c.id, "section_id" to inv.sectionId, "created" to created, "is_group" to true)
    }

    // ───────── files and link previews ─────────

    private fun store(f: Upload): Map<String, Any?> {
        val path = "/files/${nextId++}/${f.name.replace(Regex("[^\\p{L}\\p{N}._-]"), "_")}"
        uploads[path] = f
        val kind = when {
            f.mime.startsWith("image/") -> "image"
            f.mime.startsWith("video/") -> "video"
            f.mime.startsWith("audio/") -> "audio"
            else -> "file"
        }
        return mapOf("path" to path.removePrefix("/"), "thumb" to if (kind == "image") path.removePrefix("/") else "",
            "name" to f.name, "mime" to f.mime, "size" to f.bytes.size, "kind" to kind)
    }

    /** Reads the page's og: tags; only this machine is reachable here. */
    private fun og(req: HttpServletRequest, seg: List<String>): Reply {
        if (synchronized(lock) { cookie(req.getHeader("Cookie")) } == null) return err(401, "Нужно войти")
        val url = req.getParameter("url").orEmpty()
        val html = runCatching {
            (URL(url).openConnection() as HttpURLConnection).run {
                connectTimeout = 3000; readTimeout = 3000
                inputStream.use { String(it.readNBytes(512 * 1024)) }
            }
        }.getOrNull() ?: return Reply(200, mapOf("og" to false))
        val tags = Regex("""<meta\s+(?:property|name)="og:(\w+)"\s+content="([^"]*)"""").findAll(html)
            .associate { it.groupValues[1] to it.groupValues[2] }
        if (tags.isEmpty()) return Reply(200, mapOf("og" to false))
        return Reply(200, mapOf("og" to true, "url" to (tags["url"] ?: url), "title" to tags["title"].orEmpty(),
            "description" to tags["description"].orEmpty(), "image" to tags["image"].orEmpty(), "site_name" to tags["site_name"].orEmpty()))
    }

    // ───────── Socket.IO ─────────

    private fun onSocket(s: SocketIoSocket) {
        val headers = s.initialHeaders.entries.associate { it.key.lowercase() to it.value.joinToString("; ") }
        val me = synchronized(lock) { cookie(headers["cookie"]) } ?: return s.disconnect(true)
        val event = { kind: String -> mapOf("event" to kind, "ip" to headers[REMOTE_ADDR],
            "host" to headers["host"].orEmpty().substringBefore(':'), "created_at" to now()) }
        synchronized(lock) { me.sockets++; me.events.add(event("connect")) }
        s.joinRoom("u${me.id}")
        s.on("disconnect") {
            synchronized(lock) { me.sockets--; me.lastSeen = now(); me.events.add(event("disconnect")) }
        }
        s.on("call:invite") { a -> synchronized(lock) { invite(me, json(a)) } }
        s.on("call:answer") { a -> synchronized(lock) { call(json(a))?.takeIf { it.calleeId == me.id }?.let { c ->
            c.status = "active"
            emit(setOf(c.callerId), "call:answered", mapOf("call_id" to c.id, "sdp" to json(a).get("sdp")))
        } } }
        s.on("call:ice") { a -> synchronized(lock) { call(json(a))?.let { c ->
            emit(setOf(if (me.id == c.callerId) c.calleeId else c.callerId), "call:ice",
                mapOf("call_id" to c.id, "candidate" to json(a).get("candidate")))
        } } }
        s.on("call:reject") { a -> synchronized(lock) { call(json(a))?.takeIf { it.status == "ringing" }?.let { c ->
            c.status = "rejected"
            emit(setOf(c.callerId), "call:rejected", mapOf("call_id" to c.id))
        } } }
        s.on("call:hangup") { a -> synchronized(lock) { call(json(a))?.let { c ->
            val other = if (me.id == c.callerId) c.calleeId else c.callerId
            if (c.status == "ringing" && me.id == c.callerId) {
                c.status = "missed"
                emit(setOf(c.calleeId), "call:missed", mapOf("call_id" to c.id, "caller" to me.nickname))
            } else if (c.status == "ringing" || c.status == "active") {
                c.status = "ended"
                emit(setOf(other), "call:ended", mapOf("call_id" to c.id))
            }
        } } }
    }

    private fun json(a: Array<Any?>): JsonObject =
        runCatching { JsonParser.parseString(a.getOrNull(0).toString()).asJsonObject }.getOrElse { JsonObject() }

    private fun call(o: JsonObject) = calls.firstOrNull { it.id == o.long("call_id") }

    private fun invite(me: User, o: JsonObject) {
        val to = user(o.long("to_user") ?: 0L)
        val c = Call(nextId++, me.id, to?.id ?: 0L, o.long("conversation_id") ?: 0L, o.str("call_type").ifEmpty { "audio" },
            o.get("sdp")?.let { gson.fromJson(it, Map::class.java) })
        calls.add(c)
        val busy = calls.any { it !== c && it.status in setOf("ringing", "active") && to?.id in setOf(it.callerId, it.calleeId) }
        when {
            to == null || to.sockets == 0 -> { c.status = "ended"; emit(setOf(me.id), "call:unavailable", mapOf("call_id" to c.id)) }
            busy -> { c.status = "ended"; emit(setOf(me.id), "call:busy", mapOf("call_id" to c.id)) }
            else -> {
                emit(setOf(to.id), "call:incoming", mapOf("call_id" to c.id, "call_type" to c.type,
                    "from_user" to mapOf("id" to me.id, "nickname" to me.nickname), "sdp" to c.offer))
                emit(setOf(me.id), "call:ringing", mapOf("call_id" to c.id))
            }
        }
    }

    private fun emit(to: Set<Long>, event: String, data: Any?) {
        val payload = JSONObject(gson.toJson(data))
        to.forEach { io.broadcast("u$it", event, payload) }
    }

    // ───────── JSON shapes (as the app's DTOs name them) ─────────

    private fun user(id: Long) = users.firstOrNull { it.id == id }

    private fun member(me: User, convId: Long) = convs.any { it.id == convId && me.id in it.members }

    private fun userJson(u: User) = mapOf("id" to u.id, "nickname" to u.nickname, "phone" to u.phone, "avatar" to u.avatarUrl,
        "avatar_info" to mapOf("kind" to u.avatarKind, "url" to u.avatarUrl, "emoji" to u.emoji, "color" to u.color),
        "online" to (u.sockets > 0), "last_seen" to u.lastSeen, "email" to u.email, "bio" to u.bio)

    private fun messageJson(m: Message): Map<String, Any?> {
        val sender = user(m.senderId)
        val reply = m.replyToId?.let { r -> messages.firstOrNull { it.id == r } }
        return mapOf("id" to m.id, "conversation_id" to m.convId, "sender_id" to m.senderId, "sender" to sender?.nickname.orEmpty(),
            "body" to m.body, "created_at" to m.createdAt, "attachment" to m.attachment, "section_id" to m.sectionId,
            "reply_to" to reply?.let { mapOf("id" to it.id, "sender" to user(it.senderId)?.nickname, "text" to it.body.take(100)) },
            "sender_avatar" to sender?.let { (userJson(it)["avatar_info"]) })
    }

    private fun convJson(c: Conv, me: User): Map<String, Any?> {
        val peer = if (c.isGroup) null else c.members.firstOrNull { it != me.id }?.let { user(it) }
        val read = c.lastRead[me.id] ?: 0L
        @Suppress("UNCHECKED_CAST")
        val groupSections = if (c.isGroup) sectionsJson(c, me)["sections"] as List<Map<String, Any?>> else emptyList()
        return mapOf("id" to c.id, "is_group" to c.isGroup, "title" to c.title, "muted" to c.mutedUntil.containsKey(me.id),
            "muted_until" to c.mutedUntil[me.id], "can_manage" to (c.createdBy == me.id), "members" to c.members.size,
            "peer_last_read" to (c.members - me.id).maxOfOrNull { c.lastRead[it] ?: 0L },
            "peer" to peer?.let { userJson(it) }, "last_message" to messages.lastOrNull { it.convId == c.id }?.let { messageJson(it) },
            // A group's messages are read section by section.
            "unread" to if (c.isGroup) groupSections.sumOf { it["unread"] as Int }
                else messages.count { it.convId == c.id && it.id > read && it.senderId != me.id },
            "updated_at" to c.updatedAt, "sections" to groupSections)
    }

    private fun sectionJson(s: Section, me: User): Map<String, Any?> {
        val list = messages.filter { it.sectionId == s.id }
        return mapOf("id" to s.id, "conversation_id" to s.convId, "title" to s.title, "icon" to s.icon, "position" to s.position,
            "is_default" to s.isDefault, "messages" to list.size,
            "unread" to list.count { it.senderId != me.id && it.id > (s.lastRead[me.id] ?: 0L) })
    }

    private fun sectionsJson(c: Conv, me: User) = mapOf("sections" to sections.filter { it.convId == c.id }.map { sectionJson(it, me) },
        "can_manage" to (c.createdBy == me.id))

    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    private fun com.google.gson.JsonArray?.orEmpty(): List<JsonElement> = this?.toList() ?: emptyList()

    companion object {
        private const val REMOTE_ADDR = "x-remote-addr"
        val EMOJI = listOf("🦊", "🐼", "🐱", "🐶", "🦉", "🐸", "🐙", "🦄")
        val COLORS = listOf("indigo", "blue", "teal", "green", "amber", "orange", "red", "violet")
        val ICONS = listOf("💬", "📌", "📷", "📎", "🎉", "🛠", "📚", "🎵")

        @JvmStatic fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toIntOrNull() ?: 8080
            DranoraServer(port).start()
            println("Dranora stand-in server on http://127.0.0.1:$port/ and http://127.0.0.2:$port/")
        }
    }
}
