/*
 * Shared helpers for the Robolectric tests: polling waits that keep the main looper moving,
 * lookups of the latest toast, dialog and started Activity, and launching a started Intent as a
 * real Activity. Env owns one lazily started DranoraServer and resets shared app state before each
 * test. Its signIn creates a user through the app's own Api, so cookies and Session are the ones
 * the app itself keeps. Peer is a second user with its own OkHttp client and cookie list;
 * PeerSocket gives it a Socket.IO connection that records call events, and sdp builds the minimal
 * description text such peers send.
 */
package ru.dranora.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.dranora.app.net.Api
import ru.dranora.app.net.CodeConfirmRequest
import ru.dranora.app.net.CodeRequest
import ru.dranora.app.net.Endpoint
import ru.dranora.app.net.Session
import ru.dranora.app.net.SocketBus
import ru.dranora.app.net.UserDto
import ru.dranora.stub.DranoraServer

/** Ждёт условия, прокручивая главный поток (и его часы): сеть и диск работают на своих потоках. */
fun waitFor(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        // Runs main-thread tasks due within the next 20 ms of looper time, so posted callbacks and
        // delayed work move on before each check.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        if (cond()) return
        // A real sleep lets background threads progress between rounds.
        Thread.sleep(20)
    }
    // Each wait fails after timeoutMs, 10 s by default, naming what was awaited.
    throw AssertionError("не дождались: $what")
}

val app get() = RuntimeEnvironment.getApplication() as App

/** Последний показанный диалог. */
fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

/**
 * The failure message includes the last toast seen, so a mismatch shows what was shown instead.
 */
fun toastSays(text: String) =
    waitFor("тоста «$text», был «${ShadowToast.getTextOfLatestToast()}»") { ShadowToast.getTextOfLatestToast() == text }

/** Следующий экран, который запустило приложение. */
fun nextActivity(): Intent {
    var next: Intent? = null
    // nextStartedActivity removes the Intent from the shadow's queue, so each call returns the
    // next start, not the same one again.
    waitFor("запуска экрана") { next = shadowOf(app).nextStartedActivity; next != null }
    return next!!
}

/** Запускает экран по интенту, как это сделала бы система. */
fun <T : Activity> launch(i: Intent): T {
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(i.component!!.className) as Class<T>
    return Robolectric.buildActivity(cls, i).setup().get()
}

/** Стенд-сервер (один на все тесты) на порту сайтов из настройки Endpoint. */
object Env {
    /**
     * The port comes from Endpoint.baseUrl and every host in HOSTS is served, so the app's own
     * requests reach the stand.
     */
    val server: DranoraServer by lazy { DranoraServer(Endpoint.baseUrl.toHttpUrl().port, Endpoint.HOSTS).start() }
    private var n = 0

    /** Оба сайта подняты, приложение на основном и в сети, сокет прошлого теста закрыт. */
    fun reset() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Gives the active network INTERNET and VALIDATED, so Netwatch, rechecked next, finds the
        // device online.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        Netwatch.recheck()
        // READ_CONTACTS is granted, so code that checks it finds it granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        // Экраны прошлых тестов не остановлены, а счётчик App общий: приложение начинает «в фоне».
        App::class.java.getDeclaredField("startedCount").apply { isAccessible = true }.setInt(null, 0)
        // FileProvider помнит корни прошлого экземпляра приложения, а у каждого теста свои папки.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        // Tests may take sites down with setSiteUp(false); both are brought back up here.
        server.setSiteUp(0, true)
        server.setSiteUp(1, true)
        SocketBus.shutdown()
        // Points the app at the first host, whatever a previous test switched it to.
        Endpoint.switchTo(Endpoint.HOSTS[0], "тест")
    }

    /** Новый пользователь, вошедший через вызовы приложения; сессия и cookie сохранены. */
    fun signIn(nick: String = "user"): UserDto = runBlocking {
        // n grows with each call, so repeated nicks still give distinct e-mails and nicknames:
        // signIn("bg") twice gives bg1 and bg2.
        val email = "$nick${++n}@test.example"
        Api.service.codeRequest(CodeRequest(email))
        // The code is read from the server's mail map; the !! fail the test if no code was sent or
        // the reply carries no user.
        val user = Api.service.codeConfirm(CodeConfirmRequest(email, server.mail[email]!!, "$nick$n")).body()!!.user!!
        // The user is saved as the app saves it after login, which the boot and restart tests read
        // back.
        Session.save(app, user)
        user
    }
}

/** Другой пользователь стенд-сервера со своим HTTP-клиентом (не через приложение). */
class Peer(nick: String) {
    private val cookies = mutableListOf<Cookie>()
    /**
     * Cookies are not matched to URLs: every cookie received is kept and sent with every request.
     */
    val http: OkHttpClient = OkHttpClient.Builder().cookieJar(object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) { this@Peer.cookies.addAll(cookies) }
        override fun loadForRequest(url: HttpUrl) = cookies.toList()
    }).build()
    /**
     * Always the first host, even if the app has switched to another.
     */
    val base = Endpoint.baseUrl.toHttpUrl().newBuilder().host(Endpoint.HOSTS[0]).build().toString()
    val user: JsonObject
    val id get() = user["id"].asLong

    init {
        val email = "$nick${System.nanoTime()}@peer.example"
        post("api/auth/code", mapOf("email" to email))
        // nanoTime makes the e-mail unique; the nickname keeps only the last five digits of a
        // second nanoTime reading (% 100000).
        user = post("api/auth/code/confirm", mapOf("email" to email, "code" to Env.server.mail[email], "nickname" to "$nick${System.nanoTime() % 100000}"))
            .getAsJsonObject("user")
    }

    /**
     * The body is parsed as a JSON object, and use closes the response.
     */
    private fun call(r: Request.Builder): JsonObject = http.newCall(r.build()).execute().use {
        JsonParser.parseString(it.body!!.string()).asJsonObject
    }

    /**
     * The body goes through Gson, so a Map becomes a JSON object; the default sends {}.
     */
    fun post(path: String, body: Any = emptyMap<String, Any>()): JsonObject =
        call(Request.Builder().url(base + path).post(Gson().toJson(body).toRequestBody("application/json".toMediaType())))

    fun get(path: String): JsonObject = call(Request.Builder().url(base + path))

    /**
     * Lets upload below be called as Peer.upload(...).
     */
    companion object
}

/** Загрузка файла от имени [Peer]; ответ — вложение для сообщения. */
fun Peer.Companion.upload(peer: Peer, name: String, mime: String, bytes: ByteArray): Map<String, Any> {
    // Sends one multipart part named "file" with the given name and MIME type over the peer's
    // client, so its cookies go along; the JSON reply comes back as a plain map.
    val body = okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
        .addFormDataPart("file", name, bytes.toRequestBody(mime.toMediaType())).build()
    val r = peer.http.newCall(Request.Builder().url(peer.base + "api/upload").post(body).build()).execute().use { it.body!!.string() }
    @Suppress("UNCHECKED_CAST")
    return Gson().fromJson(r, Map::class.java) as Map<String, Any>
}

/** Socket.IO-клиент [Peer]: второй участник звонков и событий. */
class PeerSocket(peer: Peer) {
    /**
     * Socket callbacks append from the client's own threads while await reads on the test thread,
     * hence a thread-safe list.
     */
    val events = java.util.concurrent.CopyOnWriteArrayList<Pair<String, org.json.JSONObject>>()
    val socket: io.socket.client.Socket = io.socket.client.IO.socket(peer.base, io.socket.client.IO.Options().apply {
        // Polling only, over the peer's OkHttp client so its session cookies go with the
        // handshake; forceNew keeps each PeerSocket on its own connection.
        callFactory = peer.http; webSocketFactory = peer.http; transports = arrayOf("polling"); forceNew = true
    })

    init {
        listOf("call:incoming", "call:ringing", "call:answered", "call:ice", "call:rejected", "call:ended", "call:missed",
            "call:busy", "call:unavailable").forEach { e -> socket.on(e) { a -> events.add(e to a[0] as org.json.JSONObject) } }
        socket.connect()
        // The constructor blocks until connected, so emit can follow at once.
        waitFor("сокета собеседника") { socket.connected() }
    }

    /** Ждёт события и забирает его. */
    fun await(event: String): org.json.JSONObject {
        waitFor("события $event") { events.any { it.first == event } }
        // Only the earliest matching event is removed, so two events of the same name are awaited
        // one after the other.
        return events.first { it.first == event }.also { events.remove(it) }.second
    }

    /**
     * The map goes through Gson to JSON text and then into an org.json object before it is
     * emitted.
     */
    fun emit(event: String, data: Map<String, Any?>) { socket.emit(event, org.json.JSONObject(Gson().toJson(data))) }

    fun close() = socket.close()
}

/** SDP, как его шлёт собеседник: одна аудиодорожка. */
fun sdp(type: String) = mapOf("type" to type, "sdp" to "v=0\r\ns=-\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\n")
