// A stand-in for the native WebRTC engine (org.webrtc, io.github.webrtc-sdk:android), whose libraries don't load on
// this JVM and which would need a camera and a microphone: Robolectric shadows of the org.webrtc classes WebRtcMedia
// calls, so that WebRtcMedia runs its own code. Offers and answers are opaque SDP text (exchanged by the app through
// the stand-in server), each local description brings one candidate (relay when the configuration is relay-only, else
// host), a connection reports CONNECTED once both its descriptions are set, and its stats then select that candidate. Tracks, sources, renderers and the camera do nothing: with `instrumentedPackages =
// ["org.webrtc"]` every native method of the library returns its default. Installed by the tests and the start with
//   @Config(instrumentedPackages = ["org.webrtc"], shadows = [ShadowSurfaceViewRenderer::class, ... the classes below])
// never by the app.
package com.elnelor.social.stubs

import java.lang.reflect.Proxy
import java.util.Collections
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStats
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport
import org.webrtc.RendererCommon
import org.webrtc.RtpSender
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/** Handles for the objects the native side would own; any non-zero value passes the library's checks. */
private val handles = AtomicLong(1)

/** Renderers draw nothing: no render thread, no EGL surface (EglBase itself runs on Robolectric's EGL14). */
@Implements(SurfaceViewRenderer::class)
class ShadowSurfaceViewRenderer : ShadowSurfaceView() {
    @Implementation
    fun init(sharedContext: EglBase.Context?, events: RendererCommon.RendererEvents?) = Unit
}

@Implements(SurfaceTextureHelper::class)
class ShadowSurfaceTextureHelper {
    @Implementation
    fun dispose() = Unit

    companion object {
        @JvmStatic @Implementation
        fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper = Shadow.newInstanceOf(SurfaceTextureHelper::class.java)
    }
}

/** One front camera whose capturer captures nothing; switching always succeeds. */
@Implements(Camera2Enumerator::class)
class ShadowCamera2Enumerator {
    @Implementation
    fun getDeviceNames(): Array<String> = arrayOf("front", "back")

    @Implementation
    fun isFrontFacing(name: String) = name == "front"

    @Implementation
    fun createCapturer(name: String, events: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer {
        var front = name == "front"
        // Every other method (initialize, start and stop capture, dispose...) does nothing; isScreencast is false.
        return Proxy.newProxyInstance(CameraVideoCapturer::class.java.classLoader, arrayOf(CameraVideoCapturer::class.java)) { _, method, args ->
            when (method.name) {
                "switchCamera" -> {
                    front = !front
                    (args[0] as CameraVideoCapturer.CameraSwitchHandler).onCameraSwitchDone(front)
                    null
                }
                "isScreencast" -> false
                else -> null
            }
        } as CameraVideoCapturer
    }
}

/** No native library to load; the factory and what it makes are plain objects. */
@Implements(PeerConnectionFactory::class)
class ShadowPeerConnectionFactory {
    /**
     * Never returns null, unlike the library, which gives null when the native side cannot create
     * the connection.
     */
    @Implementation
    fun createPeerConnection(configuration: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection =
        ReflectionHelpers.callConstructor(PeerConnection::class.java, ClassParameter.from(Long::class.javaPrimitiveType!!, handles.getAndIncrement()))
            .also { Shadow.extract<ShadowPeerConnection>(it).apply { this.observer = observer; relay = configuration.iceTransportsType == PeerConnection.IceTransportsType.RELAY } }

    @Implementation
    fun createAudioSource(constraints: MediaConstraints) = AudioSource(handles.getAndIncrement())

    @Implementation
    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(handles.getAndIncrement())

    @Implementation
    fun createVideoSource(isScreencast: Boolean) = VideoSource(handles.getAndIncrement())

    @Implementation
    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(handles.getAndIncrement())

    @Implementation
    fun dispose() = Unit

    companion object {
        @JvmStatic @Implementation
        fun initialize(options: PeerConnectionFactory.InitializationOptions) = Unit
    }
}

@Implements(PeerConnectionFactory.Builder::class)
class ShadowPeerConnectionFactoryBuilder {
    @Implementation
    fun createPeerConnectionFactory(): PeerConnectionFactory = Shadow.newInstanceOf(PeerConnectionFactory::class.java)
}

/** A track that only remembers whether it is enabled. */
@Implements(MediaStreamTrack::class)
class ShadowMediaStreamTrack {
    var on = true

    @Implementation
    fun setEnabled(enabled: Boolean): Boolean {
        on = enabled
        // Always true, where the library returns what the native track reports.
        return true
    }

    @Implementation
    fun enabled() = on
}

/**
 * The negotiation without the network: offers and answers are SDP text naming the tracks, setting a local description
 * brings one candidate of the configured kind, and the connection is CONNECTED once both descriptions are set. [connections] lists the
 * connections made since a test last cleared it.
 */
@Implements(PeerConnection::class)
class ShadowPeerConnection {
    var observer: PeerConnection.Observer? = null
    /** Only relayed candidates, as a relay-only configuration asks. */
    var relay = false
    val tracks = mutableListOf<MediaStreamTrack>()
    val candidates = mutableListOf<IceCandidate>()
    var local: SessionDescription? = null; private set
    var remote: SessionDescription? = null; private set
    private val session = handles.getAndIncrement()
    private var version = 0
    private var connected = false

    init {
        connections += this
    }

    private fun describe(type: SessionDescription.Type) = SessionDescription(
        type,
        "v=0\r\no=- $session ${++version} IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" +
            tracks.joinToString("") { "m=${if (it is VideoTrack) "video" else "audio"} 9 UDP/TLS/RTP/SAVPF 96\r\n" },
    )

    /**
     * Calls the observer at once on the caller's thread, where the library answers later on its
     * signaling thread.
     */
    @Implementation
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = observer.onCreateSuccess(describe(SessionDescription.Type.OFFER))

    @Implementation
    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = observer.onCreateSuccess(describe(SessionDescription.Type.ANSWER))

    @Implementation
    fun setLocalDescription(observer: SdpObserver, description: SessionDescription) {
        local = description
        observer.onSetSuccess()
        // One candidate, delivered synchronously; the library gathers any number later, and here
        // CONNECTED follows with no connectivity check.
        this.observer?.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 ${40000 + session % 20000} typ ${type()}"))
        connectWhenDescribed()
    }

    @Implementation
    fun setRemoteDescription(observer: SdpObserver, description: SessionDescription) {
        remote = description
        observer.onSetSuccess()
        connectWhenDescribed()
    }

    private fun connectWhenDescribed() {
        if (connected || local == null || remote == null) return
        connected = true
        observer?.onConnectionChange(PeerConnection.PeerConnectionState.CONNECTED)
    }

    /**
     * True even before a remote description is set, when the library's call fails.
     */
    @Implementation
    fun addIceCandidate(candidate: IceCandidate): Boolean = candidates.add(candidate)

    @Implementation
    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender? {
        tracks += track
        // The library returns a sender here and throws when adding fails.
        return null
    }

    private fun type() = if (relay) "relay" else "host"

    /** Once connected, the transport's selected candidate pair leads to the local candidate this side gathered. */
    @Implementation
    fun getStats(callback: RTCStatsCollectorCallback) {
        val stats = if (!connected) emptyList() else listOf(
            RTCStats(0, "transport", "T1", mapOf("selectedCandidatePairId" to "P1")),
            RTCStats(0, "candidate-pair", "P1", mapOf("localCandidateId" to "L1")),
            RTCStats(0, "local-candidate", "L1", mapOf("candidateType" to type())),
        )
        callback.onStatsDelivered(RTCStatsReport(0, stats.associateBy { it.id }))
    }

    companion object {
        @JvmStatic
        val connections: MutableList<ShadowPeerConnection> = Collections.synchronizedList(mutableListOf())
    }
}
