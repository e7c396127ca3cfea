// Stand-in for the WebRTC engine (org.webrtc is native and Android-only): on the test classpath it
// takes the place of the real classes, so CallActivity runs under Robolectric without media. Offers
// and answers are SDP text built from the added tracks, each local description reports one local ICE
// candidate, remote descriptions and candidates are checked and kept; EglBase, renderers, cameras and
// codecs do nothing.
package org.webrtc

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

interface EglBase {
    interface Context

    val eglBaseContext: Context
    fun release()

    companion object {
        @JvmStatic fun create(): EglBase = object : EglBase {
            override val eglBaseContext = object : Context {}
            override fun release() {}
        }
    }
}

class RendererCommon { interface RendererEvents }

interface VideoSink

interface CapturerObserver

interface VideoEncoderFactory

interface VideoDecoderFactory

class DefaultVideoEncoderFactory(ctx: EglBase.Context?, intelVp8: Boolean, h264HighProfile: Boolean) : VideoEncoderFactory

class DefaultVideoDecoderFactory(ctx: EglBase.Context?) : VideoDecoderFactory

class SurfaceViewRenderer(context: Context, attrs: AttributeSet? = null) : SurfaceView(context, attrs), VideoSink {
    fun init(ctx: EglBase.Context?, events: RendererCommon.RendererEvents?) {}
    fun setEnableHardwareScaler(enabled: Boolean) {}
    fun setMirror(mirror: Boolean) {}
    fun release() {}
}

class SurfaceTextureHelper private constructor() {
    fun dispose() {}

    companion object {
        @JvmStatic fun create(threadName: String, ctx: EglBase.Context?) = SurfaceTextureHelper()
    }
}

interface VideoCapturer {
    fun initialize(helper: SurfaceTextureHelper?, ctx: Context?, observer: CapturerObserver?)
    fun startCapture(width: Int, height: Int, fps: Int)
    @Throws(InterruptedException::class) fun stopCapture()
    fun dispose()
    val isScreencast: Boolean
}

interface CameraVideoCapturer : VideoCapturer {
    interface CameraEventsHandler
    interface CameraSwitchHandler {
        fun onCameraSwitchDone(isFrontCamera: Boolean)
        fun onCameraSwitchError(error: String?)
    }
    fun switchCamera(handler: CameraSwitchHandler?)
}

/** No cameras here: a video call goes on with audio only, as CallActivity allows. */
class Camera2Enumerator(ctx: Context) {
    val deviceNames: Array<String> = emptyArray()
    fun isFrontFacing(name: String) = false
    fun createCapturer(name: String, events: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer? = null
}

open class MediaSource { fun dispose() {} }

class AudioSource : MediaSource()

class VideoSource : MediaSource() { val capturerObserver: CapturerObserver = object : CapturerObserver {} }

open class MediaStreamTrack(val kind: String) {
    private var on = true
    fun enabled() = on
    fun setEnabled(enable: Boolean): Boolean { on = enable; return true }
    fun dispose() {}
}

class AudioTrack(val id: String) : MediaStreamTrack("audio")

class VideoTrack(val id: String) : MediaStreamTrack("video") {
    val sinks = mutableListOf<VideoSink>()
    fun addSink(sink: VideoSink) { sinks.add(sink) }
}

class MediaStream

class DataChannel

class RtpSender(val track: MediaStreamTrack)

class RtpReceiver(private val track: MediaStreamTrack?) { fun track() = track }

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)
    @JvmField val mandatory: MutableList<KeyValuePair> = ArrayList()
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER, ROLLBACK }
}

interface SdpObserver {
    fun onCreateSuccess(desc: SessionDescription?)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class PeerConnection(private val observer: Observer) {
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    class IceServer(val urls: List<String>, val username: String, val password: String) {
        class Builder(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(u: String) = apply { username = u }
            fun setPassword(p: String) = apply { password = p }
            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic fun builder(url: String) = Builder(listOf(url))
            @JvmStatic fun builder(urls: List<String>) = Builder(urls)
        }
    }

    class RTCConfiguration(@JvmField val iceServers: List<IceServer>) {
        @JvmField var sdpSemantics = SdpSemantics.PLAN_B
        @JvmField var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
    }

    interface Observer {
        fun onSignalingChange(state: SignalingState?)
        fun onIceConnectionChange(state: IceConnectionState?)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState?)
        fun onIceCandidate(candidate: IceCandidate?)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?)
        fun onAddStream(stream: MediaStream?)
        fun onRemoveStream(stream: MediaStream?)
        fun onDataChannel(channel: DataChannel?)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?)
    }

    private val tracks = mutableListOf<MediaStreamTrack>()
    private var signaling = SignalingState.STABLE
    var localDescription: SessionDescription? = null
        private set
    var remoteDescription: SessionDescription? = null
        private set
    /** Remote candidates accepted so far. */
    val remoteCandidates = mutableListOf<IceCandidate>()

    init { latest = this }

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender {
        tracks.add(track)
        return RtpSender(track)
    }

    private fun sdp(type: String, kinds: List<String>) = buildString {
        append("v=0\r\no=- ${System.nanoTime()} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=type:$type\r\n")
        kinds.forEachIndexed { i, k -> append("m=$k 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:$i\r\n") }
    }

    private fun kinds(sdp: String) = sdp.lines().filter { it.startsWith("m=") }.map { it.removePrefix("m=").substringBefore(' ') }

    /**
     * The library reports SDP results later on its signaling thread; this stub calls the observer
     * synchronously before createOffer returns, and the constraints are ignored.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints?) =
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp("offer", tracks.map { it.kind })))

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints?) {
        val offer = remoteDescription
        if (signaling != SignalingState.HAVE_REMOTE_OFFER || offer == null) observer.onCreateFailure("no remote offer")
        else observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp("answer", kinds(offer.description))))
    }

    fun setLocalDescription(observer: SdpObserver, desc: SessionDescription) {
        localDescription = desc
        signaling = if (desc.type == SessionDescription.Type.OFFER) SignalingState.HAVE_LOCAL_OFFER else SignalingState.STABLE
        observer.onSetSuccess()
        this.observer.onSignalingChange(signaling)
        this.observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 ${40000 + tracks.size} typ host"))
    }

    fun setRemoteDescription(observer: SdpObserver, desc: SessionDescription) {
        val ok = when (desc.type) {
            SessionDescription.Type.OFFER -> signaling == SignalingState.STABLE
            SessionDescription.Type.ANSWER -> signaling == SignalingState.HAVE_LOCAL_OFFER
            else -> false
        }
        if (!ok || kinds(desc.description).isEmpty()) { observer.onSetFailure("description does not fit state $signaling"); return }
        remoteDescription = desc
        signaling = if (desc.type == SessionDescription.Type.OFFER) SignalingState.HAVE_REMOTE_OFFER else SignalingState.STABLE
        observer.onSetSuccess()
        this.observer.onSignalingChange(signaling)
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (remoteDescription == null) return false
        remoteCandidates.add(candidate)
        return true
    }

    fun dispose() { signaling = SignalingState.CLOSED }

    companion object {
        /** The last connection made, for a run or test to look at. */
        @JvmStatic var latest: PeerConnection? = null
    }
}

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder(ctx: Context) { fun createInitializationOptions() = InitializationOptions() }

        companion object { @JvmStatic fun builder(ctx: Context) = Builder(ctx) }
    }

    class Builder {
        fun setVideoEncoderFactory(f: VideoEncoderFactory?) = this
        fun setVideoDecoderFactory(f: VideoDecoderFactory?) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createAudioSource(constraints: MediaConstraints?) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource?) = AudioTrack(id)
    fun createVideoSource(isScreencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource?) = VideoTrack(id)
    /**
     * The configuration is ignored, so ICE servers, SDP semantics and gathering policy have no
     * effect. The result is never null, unlike the library, which returns null when it cannot
     * create the connection.
     */
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)
    fun dispose() {}

    companion object {
        @JvmStatic fun initialize(options: InitializationOptions) {}
        @JvmStatic fun builder() = Builder()
    }
}
