/*
 * Runs one audio or video call screen over WebRTC, with signaling sent and received as call:*
 * events on the shared SocketBus socket. onCreate reads the call from the intent, drops a second
 * copy of the call that is already live, and registers the socket listeners. A caller then dials
 * at once, while an incoming call rings until accept(). Both paths go through the permission
 * request into beginCall, which gets ICE servers, builds the factory, local tracks and
 * PeerConnection, then makes an offer or an answer. ICE candidates on both sides are buffered
 * until the remote description is set, and every ending path sets ended first and then runs
 * cleanup.
 */
package ru.dranora.app

import android.Manifest
import android.app.NotificationManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.View
import android.view.WindowManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import io.socket.client.Socket
import io.socket.emitter.Emitter
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import ru.dranora.app.databinding.ActivityCallBinding
import ru.dranora.app.net.Api
import ru.dranora.app.net.Endpoint
import ru.dranora.app.net.SocketBus

/**
 * Полноэкранный звонок на WebRTC (org.webrtc).
 */
class CallActivity : AppCompatActivity() {

    private lateinit var b: ActivityCallBinding

    // ── состояние текущего звонка, общее для всех инстанций
    companion object {
        /** call_id текущего идущего звонка (0 — звонка нет). Нужен для дедупа повторного открытия. */
        @Volatile
        var liveCallId: Long = 0L
        /**
         * The instance that owns the live call. It is set in onCreate after the duplicate check
         * and cleared in onDestroy only by that same instance, so cancelIfLive reaches the screen
         * that holds the call.
         */
        @Volatile
        private var liveInstance: CallActivity? = null
        /**
         * PeerConnectionFactory.initialize must run once per process. This static flag outlives
         * instances, so a later call screen only builds a new factory.
         */
        @Volatile
        private var webrtcInitialized = false

        /**
         * Гасит идущий звонок извне.
         * Может вызываться с любого потока — рабочий код уходит
         * на UI-поток. [callId] == 0 означает «погасить любой текущий».
         */
        fun cancelIfLive(callId: Long) {
            // Example: cancelIfLive(7) while call 9 is live returns here on the next check, and
            // cancelIfLive(0) ends whatever call is live.
            val inst = liveInstance ?: return
            if (callId != 0L && liveCallId != callId) return
            // endRemote returns at once when ended is already set, so a cancel that arrives after
            // a local hangup does nothing.
            inst.runOnUiThread { inst.endRemote("Звонок завершён") }
        }
    }
    // общее
    private var callId = 0L
    /**
     * Recipient of call:invite, which only the caller sends.
     */
    private var peerId = 0L
    private var peerName = ""

    /**
     * Sent as conversation_id in call:invite.
     */
    private var convId = 0L
    /**
     * Starts from the intent, and an incoming call may overwrite it with the type from the offer
     * fetched in beginCall. It decides the permissions, the tracks, the visible buttons and the
     * speaker default.
     */
    private var callType = "audio"          // audio | video
    private var isCaller = false

    // входящий звонок ждёт Accept; Reject — только до принятия
    private var accepted = false

    /**
     * Set once by the first ending path (hangup, endRemote, ringTimeout through endRemote,
     * onDestroy). Every later ending path and pollCallStatus return early when it is true.
     */
    private var ended = false

    // сигналинг, пришедший до готовности pc
    private var remoteSet = false
    /**
     * Local candidates gathered before the remote description is set or before callId is known;
     * flushLocal sends them.
     */
    private val pendingLocal = ArrayList<IceCandidate>()
    /**
     * Remote candidates received before remoteSet. Both the add in onRemoteIce and the drain in
     * flushRemote hold this list's lock.
     */
    private val pendingRemote = ArrayList<IceCandidate>()

    /**
     * Only the exact string "video" counts, so any other callType, including one from the server,
     * is treated as audio.
     */
    private fun isVideo() = callType == "video"
    /** Offer из интента в исходном виде (JSON {type, sdp}). */
    private var offerSdp: String? = null
    /** SDP оффера, извлечённый из JSON {type, sdp}. */
    private var offerSdpRaw: String? = null

    // WebRTC
    private lateinit var eglBase: EglBase
    private var factory: PeerConnectionFactory? = null
    private var pc: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var videoCapturer: VideoCapturer? = null
    private var surfaceHelper: SurfaceTextureHelper? = null

    // фронтальная камера по умолчанию
    private var frontCamera = true

    // рингтон / вибро входящего
    private var ringtonePlayer: MediaPlayer? = null
    private var vibrator: Vibrator? = null

    // гудки для звонящего
    private var ringback: ToneGenerator? = null

    // ── слушатели сокета (call:*), регистрируются в onCreate, снимаются в onDestroy ──
    private val onRinging = Emitter.Listener { a ->
        val data = (a.getOrNull(0) as? JSONObject) ?: return@Listener
        // The default of optLong is the current callId, so a missing call_id keeps the old value.
        // A caller whose intent had no call_id (0) learns it here and publishes it to liveCallId,
        // so the duplicate check and cancelIfLive can see it.
        callId = data.optLong("call_id", callId)
        if (callId != 0L) liveCallId = callId
    }
    private val onAnswered = Emitter.Listener { a ->
        val data = (a.getOrNull(0) as? JSONObject) ?: return@Listener
        // The same id handling as onRinging, in case answered arrives without a ringing event
        // before it.
        callId = data.optLong("call_id", callId)
        if (callId != 0L) liveCallId = callId
        // Removing ringTimeout here means the 45 s no-answer timer cannot fire once the callee has
        // answered.
        runOnUiThread { b.root.removeCallbacks(ringTimeout); stopRingback() }
        // An answered event without sdp only stops the ringback, and the remote description stays
        // unset.
        val sdp = data.optJSONObject("sdp") ?: return@Listener
        val ans = SessionDescription(SessionDescription.Type.ANSWER, sdp.optString("sdp"))
        pc?.setRemoteDescription(object : SdpAdapter() {
            override fun onSetSuccess() {
                // remoteSet is flipped before the buffers are drained, so candidates that arrive
                // during the drain go straight to the PeerConnection. flushLocal sends the
                // caller's candidates that were held while the answer was missing.
                remoteSet = true
                flushRemote()
                flushLocal()
                runOnUiThread { setState("Идёт разговор") }
            }
        }, ans)
    }
    private val onRemoteIce = Emitter.Listener { a ->
        val data = (a.getOrNull(0) as? JSONObject) ?: return@Listener
        val c = data.optJSONObject("candidate") ?: return@Listener
        // Missing fields become "" and 0 through optString/optInt. The JSON keys match what
        // sendLocalCandidate emits.
        val ice = IceCandidate(c.optString("sdpMid"), c.optInt("sdpMLineIndex"), c.optString("candidate"))
        // A remote candidate that arrives before setRemoteDescription succeeds cannot be added
        // yet. It waits in pendingRemote until flushRemote(); the lock keeps this check and add
        // apart from flushRemote on the WebRTC thread.
        synchronized(pendingRemote) { if (remoteSet) pc?.addIceCandidate(ice) else pendingRemote.add(ice) }
    }
    /**
     * These server-driven endings go through endRemote, which emits nothing, so no hangup is
     * echoed back.
     */
    private val onRejected = Emitter.Listener { endRemote("Звонок отклонён") }
    private val onEnded = Emitter.Listener { endRemote("Звонок завершён") }
    /**
     * Only posts a missed-call notification and leaves the screen open. The current callId and
     * peerName are the fallbacks.
     */
    private val onMissed = Emitter.Listener { a ->
        val data = (a.getOrNull(0) as? JSONObject) ?: return@Listener
        // показать уведомление о пропущенном звонке
        Notifications.showMissedCall(applicationContext,
            data.optLong("call_id", callId), data.optString("caller", peerName))
    }
    private val onBusy = Emitter.Listener { endRemote("Абонент занят") }
    private val onUnavailable = Emitter.Listener { endRemote("Абонент не в сети") }

    /**
     * Also fires on the first connect made in registerSignaling. pollCallStatus returns while
     * callId is still 0.
     */
    private val onSockConnect = Emitter.Listener {
        // сокет снова жив — спросить статус (вдруг peer уже сбросил звонок)
        pollCallStatus()
    }

    // ── PeerConnection ──
    private val pcObserver = object : PeerConnection.Observer {
        override fun onSignalingChange(s: PeerConnection.SignalingState?) {}
        override fun onIceConnectionChange(s: PeerConnection.IceConnectionState?) {
            // Only FAILED ends the call; DISCONNECTED and the other states are ignored here.
            if (s == PeerConnection.IceConnectionState.FAILED) endRemote("Соединение прервано")
        }
        override fun onIceConnectionReceivingChange(r: Boolean) {}
        override fun onIceGatheringChange(s: PeerConnection.IceGatheringState?) {}
        override fun onIceCandidate(c: IceCandidate?) {
            if (c == null) return
            // A candidate is sent at once only when the remote description is set and callId is
            // known. Otherwise it waits in pendingLocal.
            if (remoteSet && callId != 0L) sendLocalCandidate(c) else pendingLocal.add(c)
        }
        override fun onIceCandidatesRemoved(c: Array<out IceCandidate>?) {}
        override fun onAddStream(stream: MediaStream?) {}
        override fun onRemoveStream(stream: MediaStream?) {}
        override fun onDataChannel(d: DataChannel?) {}
        override fun onRenegotiationNeeded() {}
        override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
            val track = receiver?.track()
            // Only remote video needs a sink (the remote view); audio tracks get no handling here.
            // The sink is added on the UI thread because the view is touched.
            if (track is VideoTrack) runOnUiThread { track.addSink(b.remoteView) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView, so the lock-screen and wake flags are on the window as it is
        // shown.
        wakeScreenForCall()
        b = ActivityCallBinding.inflate(layoutInflater)
        setContentView(b.root)

        isCaller = intent.getBooleanExtra("is_caller", false)
        peerId = intent.getLongExtra("peer_id", 0L)
        peerName = intent.getStringExtra("peer_name") ?: ""
        convId = intent.getLongExtra("conv_id", 0L)
        callType = intent.getStringExtra("call_type") ?: "audio"
        callId = intent.getLongExtra("call_id", 0L)
        // дедуп по call_id: этот звонок уже открыт в другой инстанции
        if (callId != 0L && liveCallId == callId) {
            // The live call belongs to the other instance, so this copy's onDestroy must neither
            // signal nor clean up.
            ended = true
            finish()
            return
        }
        // The id and instance are published only after the duplicate check, so a finished
        // duplicate leaves them pointing at the first instance.
        if (callId != 0L) liveCallId = callId
        liveInstance = this
        offerSdp = intent.getStringExtra("offer_sdp")
        // offer приходит как JSON {type, sdp}; битый JSON — считаем, что offer нет
        offerSdpRaw = offerSdp?.let {
            // optString returns "" when sdp is absent. beginCall and makeAnswer check with
            // isNullOrEmpty, so "" counts as no offer, the same as broken JSON.
            try { org.json.JSONObject(it).optString("sdp") } catch (_: Throwable) { null }
        }

        // One EglBase is shared by both renderers, the codec factories and the capture helper;
        // cleanup releases it last.
        eglBase = EglBase.create()
        b.remoteView.init(eglBase.eglBaseContext, null)
        b.remoteView.setEnableHardwareScaler(true)
        b.localView.init(eglBase.eglBaseContext, null)
        b.localView.setMirror(true)
        // Puts the local preview surface above the remote one.
        b.localView.setZOrderMediaOverlay(true)

        b.localView.visibility = if (isVideo()) View.VISIBLE else View.GONE
        // аудиозвонок: кнопки камеры скрыты
        b.camBtn.visibility = if (isVideo()) View.VISIBLE else View.GONE
        b.switchCamBtn.visibility = if (isVideo()) View.VISIBLE else View.GONE
        b.who.text = peerName

        // ── управление ──
        b.hangupBtn.setOnClickListener { hangup(true) }
        b.micBtn.setOnClickListener { toggleMic() }
        b.camBtn.setOnClickListener { toggleCam() }
        b.switchCamBtn.setOnClickListener { switchCamera() }
        b.acceptBtn.setOnClickListener { accept() }

        // запустить фоновый сервис соединения, если он ещё не запущен
        ConnectionService.startIfNeeded(this)
        // Listeners are in place before any offer is sent, so call:ringing and call:answered for
        // this call are not missed.
        registerSignaling()
        // входящий: сверить статус звонка с сервером
        if (!isCaller) pollCallStatus()

        if (isCaller) {
            setState(if (isVideo()) "Видеозвонок…" else "Звоним…")
            b.acceptBtn.visibility = View.GONE
            // The caller goes straight to permissions, while an incoming call waits for accept().
            requestPermsThenBegin()
        } else {
            setState(if (isVideo()) "Входящий видеозвонок" else "Входящий звонок")
            b.acceptBtn.visibility = View.VISIBLE
            startRinging()
            // звонок уже принят снаружи — стартуем сразу
            if (intent.getBooleanExtra("auto_accept", false)) accept()
        }
    }

    /** Будит экран и показывает звонок поверх экрана блокировки. */
    private fun wakeScreenForCall() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // API 27 and later use the activity methods; older versions use the window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true); setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        // кратковременный wake lock, чтобы включить экран
        try {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            @Suppress("DEPRECATION")
            val wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
                    PowerManager.ACQUIRE_CAUSES_WAKEUP, "dranora:call")
            // The 10 s timeout lets the lock release itself, since no reference to it is kept.
            wl.acquire(10_000)
        } catch (_: Throwable) {}
    }

    /** Подписка на call:* через общий сокет SocketBus. */
    private fun registerSignaling() {
        // The same listener objects are passed to off() in onDestroy, which removes exactly these
        // registrations.
        val s = SocketBus.ensure()
        s.on("call:ringing", onRinging)
        s.on("call:answered", onAnswered)
        s.on("call:ice", onRemoteIce)
        s.on("call:rejected", onRejected)
        s.on("call:ended", onEnded)
        s.on("call:missed", onMissed)
        s.on("call:busy", onBusy)
        s.on("call:unavailable", onUnavailable)
        s.on(Socket.EVENT_CONNECT, onSockConnect)
        // Connects only when needed, so an already connected shared socket is left as it is.
        if (!s.connected()) s.connect()
    }

    private fun pollCallStatus() {
        if (callId == 0L || ended) return
        // Runs on lifecycleScope, so it is cancelled with the activity. ended is checked again
        // after the request returns. A network error gives null, and any status other than ended,
        // rejected or missed leaves the call running.
        lifecycleScope.launch {
            val status = try {
                Api.service.callStatus(callId).body()?.status
            } catch (_: Exception) { null }
            // звонок уже завершён на сервере → закрыть экран
            if (!ended && (status == "ended" || status == "rejected" || status == "missed")) {
                runOnUiThread { endRemote("Звонок завершён") }
            }
        }
    }

    private fun accept() {
        // accepted switches the event sent on a local ending from call:reject to call:hangup, in
        // hangup and in onDestroy.
        accepted = true
        stopRinging()
        dismissCallNotification()   // убираем уведомление «Входящий звонок» из шторки сразу
        b.acceptBtn.visibility = View.GONE
        setState("Соединение…")
        requestPermsThenBegin()
    }

    /** Убрать уведомление входящего звонка (id уведомления — call_id). */
    private fun dismissCallNotification() {
        try {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // The notification id is callId truncated to Int, so only a notification posted under
            // that same Int value is removed; with callId 0 it cancels id 0.
            nm.cancel(callId.toInt())
        } catch (_: Throwable) {}
    }

    // ── разрешения → поток звонка ───────────────────────────────────────────
    private val permLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        if (grants.values.all { it }) beginCall()
        else {
            // A single denied permission ends the call. hangup(true) sends call:hangup for a
            // caller or an accepted incoming call, since accept() set accepted before asking.
            toast("Нужен доступ к микрофону/камере")
            hangup(true)
        }
    }

    private fun requestPermsThenBegin() {
        // For an incoming call, callType here is still the one from the intent, before beginCall
        // may replace it with the type from the fetched offer.
        val need = if (isVideo())
            arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        else arrayOf(Manifest.permission.RECORD_AUDIO)
        permLauncher.launch(need)
    }

    /**
     * Общий запуск после разрешений: WebRTC.
     */
    private fun beginCall() {
        // The order matters. The offer must be known before makeAnswer, createLocalTracks needs
        // the factory, and createPeerConnection adds the tracks just made.
        lifecycleScope.launch {
            setCommAudio()
            // входящий без offer в интенте добирает его по HTTP
            if (!isCaller && offerSdpRaw.isNullOrEmpty()) {
                val offered = try {
                    // On success the offer SDP, the call type and a non-empty caller name replace
                    // what the intent gave. A failed response or a missing sdp ends with the
                    // unavailable message, and an exception ends with the network message.
                    val resp = Api.service.callOffer(callId)
                    val body = resp.body()
                    if (resp.isSuccessful && body?.sdp != null) {
                        offerSdpRaw = body.sdp.sdp
                        callType = body.callType
                        if (body.caller.isNotEmpty()) runOnUiThread { b.who.text = body.caller }
                        true
                    } else false
                } catch (_: Exception) {
                    endRemote("Сеть недоступна")
                    return@launch
                }
                if (!offered) {
                    endRemote("Звонок недоступен")
                    return@launch
                }
            }
            // Never throws; with no usable servers it returns a single STUN entry.
            val iceServers = fetchIceServers()
            initFactory()
            createLocalTracks()
            createPeerConnection(iceServers)
            if (isCaller) makeOffer() else makeAnswer()
        }
    }

    // ── WebRTC инициализация ────────────────────────────────────────────────

    private suspend fun fetchIceServers(): List<PeerConnection.IceServer> {
        val servers = ArrayList<PeerConnection.IceServer>()
        // ответ: {"iceServers":[{urls,username,credential},...]}
        try {
            val resp = Api.service.turn()
            if (resp.isSuccessful) {
                // A null body makes !! throw, which the catch below swallows, so the fallback
                // applies.
                val body = JSONObject(resp.body()!!.string())
                val arr = body.optJSONArray("iceServers")
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        // urls — массив или одна строка. Разворачиваем
                        // в List<String>, как ждёт PeerConnection.IceServer.builder.
                        val urls = ArrayList<String>()
                        // A JSON array of two strings gives two URLs, and a single string gives
                        // one.
                        when (val u = obj.get("urls")) {
                            is JSONArray -> for (j in 0 until u.length()) urls.add(u.getString(j))
                            else -> urls.add(u.toString())
                        }
                        val builder = PeerConnection.IceServer.builder(urls)
                        // An empty or absent username or credential leaves the builder without it,
                        // as for a plain STUN entry.
                        obj.optString("username").takeIf { it.isNotEmpty() }
                            ?.let { builder.setUsername(it) }
                        obj.optString("credential").takeIf { it.isNotEmpty() }
                            ?.let { builder.setPassword(it) }
                        servers.add(builder.createIceServer())
                    }
                }
            }
        } catch (_: Exception) {}
        // This also covers a partial parse: servers read before an error are kept, and the STUN
        // fallback is added only when none were read.
        if (servers.isEmpty()) {
            // нет серверов — STUN на том же хосте, что и API
            servers.add(
                PeerConnection.IceServer.builder("stun:${Endpoint.activeHost}:3478")
                    .createIceServer()
            )
        }
        return servers
    }

    private fun initFactory() {
        // Returns when a factory already exists. cleanup nulls it, so a later call builds a fresh
        // one.
        if (factory != null) return
        if (!webrtcInitialized) {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(applicationContext)
                    .createInitializationOptions()
            )
            webrtcInitialized = true
        }
        // The encoder and decoder factories share the eglBase context used by the renderers.
        factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(
                DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .setVideoDecoderFactory(
                DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()
    }

    private fun createLocalTracks() {
        // Without a factory no tracks are made, and createPeerConnection then adds nothing.
        val f = factory ?: return
        val aSrc = f.createAudioSource(MediaConstraints())
        audioSource = aSrc
        audioTrack = f.createAudioTrack("audio0", aSrc)

        if (isVideo()) {
            // With no camera the call goes on audio-only: videoTrack stays null, so toggleCam does
            // nothing and no video track is added.
            val capturer = createCameraCapturer() ?: return
            videoCapturer = capturer
            surfaceHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.eglBaseContext)
            val vSrc = f.createVideoSource(capturer.isScreencast)
            videoSource = vSrc
            // Frames go through surfaceHelper's thread into the video source's observer; the
            // request is 1280×720 at 30 fps.
            capturer.initialize(surfaceHelper, this, vSrc.capturerObserver)
            capturer.startCapture(1280, 720, 30)
            val vt = f.createVideoTrack("video0", vSrc)
            videoTrack = vt
            vt.addSink(b.localView)
            // The mirror follows the facing that createCameraCapturer recorded in frontCamera.
            b.localView.setMirror(frontCamera)
        }
    }

    private fun createCameraCapturer(): VideoCapturer? {
        val enumerator = Camera2Enumerator(this)
        val names = enumerator.deviceNames
        // берём фронтальную; если нет — любую доступную
        val front = names.firstOrNull { enumerator.isFrontFacing(it) }
        if (front != null) {
            frontCamera = true
            return enumerator.createCapturer(front, null)
        }
        names.firstOrNull()?.let {
            frontCamera = false
            return enumerator.createCapturer(it, null)
        }
        return null
    }

    /**
     * Only a CameraVideoCapturer can switch, so an audio call does nothing. The callbacks are not
     * on the UI thread, so the view and toast updates are posted.
     */
    private fun switchCamera() {
        (videoCapturer as? CameraVideoCapturer)?.switchCamera(
            object : CameraVideoCapturer.CameraSwitchHandler {
                override fun onCameraSwitchDone(isFront: Boolean) {
                    frontCamera = isFront
                    runOnUiThread { b.localView.setMirror(isFront) }
                }
                override fun onCameraSwitchError(err: String?) {
                    runOnUiThread { toast("Не удалось переключить камеру") }
                }
            })
    }

    private fun createPeerConnection(iceServers: List<PeerConnection.IceServer>) {
        val cfg = PeerConnection.RTCConfiguration(iceServers).apply {
            // addTrack with stream ids needs Unified Plan. Continual gathering lets onIceCandidate
            // keep firing during the call.
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        // Precondition: initFactory ran and left a non-null factory, or the !! throws.
        pc = factory!!.createPeerConnection(cfg, pcObserver)
        // Both tracks share one stream id, so the remote side groups them.
        val stream = listOf("stream0")
        audioTrack?.let { pc!!.addTrack(it, stream) }
        videoTrack?.let { pc!!.addTrack(it, stream) }
    }

    /**
     * The chain is createOffer, then setLocalDescription, then emit call:invite, then the timer
     * and ringback. call:invite carries no call_id; the id arrives later in call:ringing or
     * call:answered.
     */
    private fun makeOffer() {
        val p = pc ?: return
        p.createOffer(object : SdpAdapter() {
            override fun onCreateSuccess(desc: SessionDescription?) {
                desc ?: return
                p.setLocalDescription(object : SdpAdapter() {
                    override fun onSetSuccess() {
                        // отправить приглашение с offer собеседнику
                        SocketBus.socket?.emit("call:invite", JSONObject().apply {
                            put("to_user", peerId)
                            put("conversation_id", convId)
                            put("call_type", callType)
                            put("sdp", JSONObject().put("type", "offer").put("sdp", desc.description))
                        })
                        runOnUiThread {
                            // ждём ответа 45с, пока играют гудки
                            b.root.postDelayed(ringTimeout, 45_000L)
                            startRingback()
                        }
                    }
                }, desc)
            }
        }, sdpConstraints())
    }

    private fun makeAnswer() {
        val p = pc ?: return
        // The chain is set remote offer, then remoteSet and flushRemote, then createAnswer,
        // setLocalDescription and emit call:answer. Candidates gathered after that see remoteSet
        // true and go out directly.
        val raw = offerSdpRaw
        if (raw.isNullOrEmpty()) {
            endRemote("Звонок недоступен"); return
        }
        val offer = SessionDescription(SessionDescription.Type.OFFER, raw)
        p.setRemoteDescription(object : SdpAdapter() {
            override fun onSetSuccess() {
                remoteSet = true
                // Buffered remote candidates can be added now that the remote description is in
                // place.
                flushRemote()
                p.createAnswer(object : SdpAdapter() {
                    override fun onCreateSuccess(desc: SessionDescription?) {
                        desc ?: return
                        p.setLocalDescription(object : SdpAdapter() {
                            override fun onSetSuccess() {
                                // отправить answer звонящему
                                SocketBus.socket?.emit("call:answer", JSONObject().apply {
                                    put("call_id", callId)
                                    put("sdp", JSONObject().put("type", "answer").put("sdp", desc.description))
                                })
                                runOnUiThread { setState("Идёт разговор") }
                            }
                        }, desc)
                    }
                }, sdpConstraints())
            }
        }, offer)
    }

    /**
     * Audio is always requested. Video is requested only in a video call, so an audio call offers
     * to receive no video.
     */
    private fun sdpConstraints() = MediaConstraints().apply {
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        // видео принимаем только в видеозвонке
        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (isVideo()) "true" else "false"))
    }

    // ── ICE буфер ───────────────────────────────────────────────────────────

    private fun sendLocalCandidate(c: IceCandidate) {
        // без call_id слать некуда — копим до flushLocal
        if (callId == 0L) {
            pendingLocal.add(c)
            return
        }
        // The key names candidate, sdpMid and sdpMLineIndex match what onRemoteIce reads on the
        // other side.
        SocketBus.socket?.emit("call:ice", JSONObject().apply {
            put("call_id", callId)
            put("candidate", JSONObject().apply {
                put("candidate", c.sdp)
                put("sdpMid", c.sdpMid)
                put("sdpMLineIndex", c.sdpMLineIndex)
            })
        })
    }

    private fun flushLocal() {
        // The copy is cleared before sending because sendLocalCandidate re-adds to pendingLocal
        // while callId is 0. That keeps such candidates buffered without changing the list being
        // iterated.
        ArrayList(pendingLocal).also { pendingLocal.clear() }.forEach { sendLocalCandidate(it) }
    }

    private fun flushRemote() {
        // The copy is taken under the lock and the candidates are added outside it, in arrival
        // order.
        synchronized(pendingRemote) { ArrayList(pendingRemote).also { pendingRemote.clear() } }.forEach { pc?.addIceCandidate(it) }
    }

    // ── управление во время разговора ───────────────────────────────────────

    private fun toggleMic() {
        val t = audioTrack ?: return
        // Disabling keeps the track in the connection. The button dims to 0.4 alpha while the
        // track is off.
        t.setEnabled(!t.enabled())
        b.micBtn.alpha = if (t.enabled()) 1f else 0.4f
    }

    private fun toggleCam() {
        val t = videoTrack ?: return
        t.setEnabled(!t.enabled())
        b.camBtn.alpha = if (t.enabled()) 1f else 0.4f
    }

    /**
     * Touches a view, so calls from socket or WebRTC callbacks are wrapped in runOnUiThread.
     */
    private fun setState(s: String) { b.state.text = s }

    // ── аудио/рингтон/гудки ─────────────────────────────────────────────────

    private fun setCommAudio() {
        try {
            val am = getSystemService(AUDIO_SERVICE) as AudioManager
            // cleanup sets these back to MODE_NORMAL with the speaker off.
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            am.isSpeakerphoneOn = isVideo() // видео → спикер по умолчанию
        } catch (_: Exception) {}
    }

    private fun startRinging() {
        // Normal ringer mode gets ringtone and vibration, vibrate mode gets vibration only, and
        // silent mode gets neither.
        if (isCaller) return
        val am = getSystemService(AUDIO_SERVICE) as AudioManager
        val mode = am.ringerMode
        if (mode == AudioManager.RINGER_MODE_NORMAL) {
            try {
                val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                if (uri != null) {
                    ringtonePlayer = MediaPlayer().apply {
                        setDataSource(this@CallActivity, uri)
                        setAudioAttributes(AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                        isLooping = true
                        // Prepared synchronously. Any failure in the block leaves ringtonePlayer
                        // null.
                        prepare()
                        start()
                    }
                }
            } catch (_: Exception) { ringtonePlayer = null }
        }
        if (mode != AudioManager.RINGER_MODE_SILENT) {
            @Suppress("DEPRECATION")
            val v = currentVibrator() ?: return
            // No initial delay, 800 ms on, 800 ms off. Repeat index 0 loops from the start until
            // cancel().
            val pattern = longArrayOf(0, 800, 800)
            try {
                if (Build.VERSION.SDK_INT >= 26)
                    v.vibrate(VibrationEffect.createWaveform(pattern, 0))
                else v.vibrate(pattern, 0)
                // Stored only after vibrate succeeded, so stopRinging cancels only a vibration
                // that was started.
                vibrator = v
            } catch (_: Exception) {}
        }
    }

    private fun stopRinging() {
        // stop() may throw when the player is not started; release() still runs. Nulling both
        // fields lets stopRinging run again safely from accept and cleanup.
        ringtonePlayer?.let { try { it.stop() } catch (_: Exception) {} ; it.release() }
        ringtonePlayer = null
        try { vibrator?.cancel() } catch (_: Exception) {}
        vibrator = null
    }

    private fun startRingback() {
        // Caller only. A second call returns while a generator already exists.
        if (!isCaller || ringback != null) return
        ringback = try {
            // Volume is 70 on ToneGenerator's 0–100 scale, on the voice-call stream. The tone
            // plays until stopTone.
            ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70).also {
                it.startTone(ToneGenerator.TONE_SUP_RINGTONE)
            }
        } catch (_: Exception) { null }
    }

    private fun stopRingback() {
        ringback?.let {
            try { it.stopTone() } catch (_: Exception) {}
            try { it.release() } catch (_: Throwable) {}
        }
        ringback = null
    }

    @Suppress("DEPRECATION")
    private fun currentVibrator(): Vibrator? = try {
        // API 31 and later get the vibrator through VibratorManager.
        if (Build.VERSION.SDK_INT >= 31) {
            (getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            getSystemService(VIBRATOR_SERVICE) as? Vibrator
        }
    } catch (_: Exception) { null }

    // ── завершение ──────────────────────────────────────────────────────────

    /** Таймаут без ответа: сбросить исходящий звонок. */
    private val ringTimeout = Runnable {
        // remoteSet still false means no answer was applied. call:hangup is sent here because
        // endRemote itself emits nothing.
        if (!remoteSet && !ended) {
            SocketBus.socket?.emit("call:hangup", JSONObject().put("call_id", callId))
            endRemote("Нет ответа")
        }
    }

    /** Локальный hangup. */
    private fun hangup(notifyRemote: Boolean) {
        // Example: an incoming call not yet accepted sends call:reject; after accept, or from the
        // caller, it sends call:hangup.
        if (ended) return
        ended = true
        // входящий до приёма — отклонение, иначе — завершение
        if (notifyRemote) {
            val event = if (isCaller || accepted) "call:hangup" else "call:reject"
            SocketBus.socket?.emit(event, JSONObject().put("call_id", callId))
        }
        cleanup()
        // Finishes at once, unlike endRemote, which keeps the message on screen for 800 ms.
        finish()
    }

    /** Завершение по событию от сервера — без дубля hangup. */
    private fun endRemote(msg: String) {
        if (ended) return
        // Set on the calling thread before posting, so other endings return even before the UI
        // work below runs.
        ended = true
        runOnUiThread {
            setState(msg)
            toast(msg)
            cleanup()
            // onDestroy then finds ended set and sends nothing.
            b.root.postDelayed({ finish() }, 800)
        }
    }

    private fun cleanup() {
        // Capture stops before the capturer is disposed, the PeerConnection goes before its tracks
        // and sources, the factory after what it created, and the EGL context after both renderers
        // that use it.
        try { b.root.removeCallbacks(ringTimeout) } catch (_: Throwable) {}
        dismissCallNotification()   // убрать уведомление входящего
        stopRinging()
        stopRingback()
        try { videoCapturer?.stopCapture() } catch (_: Exception) {}
        // каждый шаг в своём try: сбой одного не мешает освободить остальное
        try { videoCapturer?.dispose() } catch (_: Throwable) {}
        try { videoSource?.dispose() } catch (_: Throwable) {}
        try { surfaceHelper?.dispose() } catch (_: Throwable) {}
        try { pc?.dispose() } catch (_: Throwable) {}
        try { audioTrack?.dispose() } catch (_: Throwable) {}
        try { videoTrack?.dispose() } catch (_: Throwable) {}
        try { audioSource?.dispose() } catch (_: Throwable) {}
        try { factory?.dispose() } catch (_: Throwable) {}
        try { b.localView.release() } catch (_: Throwable) {}
        try { b.remoteView.release() } catch (_: Throwable) {}
        try { eglBase.release() } catch (_: Throwable) {}
        try {
            val am = getSystemService(AUDIO_SERVICE) as AudioManager
            // Undoes setCommAudio.
            am.mode = AudioManager.MODE_NORMAL
            am.isSpeakerphoneOn = false
        } catch (_: Throwable) {}
        // The factory is cleared so that initFactory() would build a new one, since it skips the
        // work while factory is non-null. The disposed tracks are dropped, so toggleMic and
        // toggleCam do nothing.
        factory = null; pc = null; audioTrack = null; videoTrack = null
    }

    override fun onDestroy() {
        // A duplicate that finished in onCreate never registered listeners, and off() removes only
        // this instance's listener objects, so the live instance keeps its own.
        super.onDestroy()
        // снять call:*-слушатели, не разрывая сокет: он живёт у SocketBus и переживает инстанции.
        SocketBus.socket?.apply {
            off("call:ringing", onRinging)
            off("call:answered", onAnswered)
            off("call:ice", onRemoteIce)
            off("call:rejected", onRejected)
            off("call:ended", onEnded)
            off("call:missed", onMissed)
            off("call:busy", onBusy)
            off("call:unavailable", onUnavailable)
            off(Socket.EVENT_CONNECT, onSockConnect)
        }
        // Covers destruction with no ending path taken yet. It picks the event the same way hangup
        // does, but does not call finish, since the activity is already going away.
        if (!ended) {
            ended = true
            val event = if (isCaller || accepted) "call:hangup" else "call:reject"
            try { SocketBus.socket?.emit(event, JSONObject().put("call_id", callId)) } catch (_: Throwable) {}
            cleanup()
        }
        // Clear the shared call id only when this instance is the live one and the id is its own
        // call. An instance that finished early on a duplicate call id has the same callId, but
        // liveInstance still points at the other instance, so both fields are left alone.
        if (liveInstance === this && liveCallId == callId) liveCallId = 0L
        if (liveInstance === this) liveInstance = null
    }

    /**
     * hangup already calls finish(); super.onBackPressed still runs afterwards.
     */
    override fun onBackPressed() { hangup(true); super.onBackPressed() }
}
