/*
 * Implements CallMedia on the WebRTC Android library. start creates the video renderers on the
 * caller's thread, then queues the build of the factory, peer connection, audio track and optional
 * camera track on one worker thread. Later calls such as offers, remote descriptions, candidates
 * and mic and camera toggles are queued on that same worker, so WebRTC state changes in call
 * order. Renderer work is posted to the main looper. Results flow out through the listener as JSON
 * candidates, SDP text, connection state and path type. release detaches the views and the
 * listener at once, then tears everything down on the worker.
 */
package com.elnelor.social.call

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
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
import org.webrtc.RendererCommon
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule
import java.util.concurrent.Executors

// Camera capture format: 1280×720 at 30 fps.
private const val CAPTURE_WIDTH = 1280
private const val CAPTURE_HEIGHT = 720
private const val CAPTURE_FPS = 30

// Un solo hilo de trabajo serializa las llamadas a WebRTC.
class WebRtcMedia(private val context: Context) : CallMedia {

    /**
     * Tasks run one at a time in submit order, so release's teardown runs after every task queued
     * before it.
     */
    private val worker = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "elnelor-call") }
    /**
     * Sink changes and renderer releases touch Android views, so they go through this main-looper
     * handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The two renderers, the codec factories and the camera texture helper share this one EGL
     * context. It is released last, on the main thread, after the renderers.
     */
    private val egl: EglBase = EglBase.create()

    private var factory: PeerConnectionFactory? = null
    private var audioModule: JavaAudioDeviceModule? = null
    private var connection: PeerConnection? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var capturer: CameraVideoCapturer? = null
    private var textureHelper: SurfaceTextureHelper? = null

    private var localRenderer: SurfaceViewRenderer? = null
    private var remoteRenderer: SurfaceViewRenderer? = null
    private var listener: CallMediaListener? = null
    private var frontCamera = true
    /**
     * This flag is true between startCapture and stopCapture. It keeps repeated setCameraOn(true)
     * calls from starting capture twice, and release only stops a capture that is running.
     */
    private var capturing = false
    /**
     * Set at the start of teardown. run() checks it and skips any block queued after that point.
     */
    private var released = false

    // Los candidatos remotos que llegan antes de la descripción remota se guardan hasta que esta se aplica.
    private var remoteSet = false
    private val waitingCandidates = mutableListOf<IceCandidate>()

    /**
     * SurfaceViewRenderer is a View, so the renderers are created here on the caller's thread.
     * Audio-only calls leave both null, so localView and remoteView return null.
     */
    override fun start(config: CallMediaConfig, listener: CallMediaListener) {
        this.listener = listener
        if (config.video) {
            // The local preview is mirrored and drawn as a media overlay so it stacks above the
            // remote surface.
            localRenderer = renderer(mirror = true, overlay = true)
            remoteRenderer = renderer(mirror = false, overlay = false)
        }
        // A RuntimeException during setup, such as the error() thrown for a null peer connection,
        // reaches the listener as onError.
        run { build(config) }
    }

    /**
     * Initializes the renderer on the shared EGL context without an event listener. It crops the
     * video to fill its bounds and scales in hardware.
     */
    private fun renderer(mirror: Boolean, overlay: Boolean) = SurfaceViewRenderer(context).apply {
        init(egl.eglBaseContext, null)
        setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        setMirror(mirror)
        setZOrderMediaOverlay(overlay)
        setEnableHardwareScaler(true)
    }

    /**
     * The block is skipped after release. A RuntimeException is caught and reported through
     * onError rather than escaping the task; other Throwables are not caught.
     */
    private fun run(block: () -> Unit) {
        worker.execute {
            if (released) {
                return@execute
            }
            try {
                block()
            } catch (_: RuntimeException) {
                listener?.onError()
            }
        }
    }

    /**
     * Builds in dependency order: the global initialize call, an audio module with hardware echo
     * cancelling and noise suppression, a factory that holds that module and EGL-backed codecs,
     * then the connection, then tracks under the stream id "elnelor".
     */
    private fun build(config: CallMediaConfig) {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext).createInitializationOptions(),
        )
        val module = JavaAudioDeviceModule.builder(context.applicationContext)
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule()
        audioModule = module

        val peerFactory = PeerConnectionFactory.builder()
            .setAudioDeviceModule(module)
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
        factory = peerFactory

        // Each configured server becomes one IceServer with its URL list, username and credential.
        val configuration = PeerConnection.RTCConfiguration(
            config.iceServers.map { server ->
                PeerConnection.IceServer.builder(server.urls)
                    .setUsername(server.username)
                    .setPassword(server.credential)
                    .createIceServer()
            },
        ).apply {
            // With Unified Plan, each addTrack gets its own transceiver, and remote tracks arrive
            // through onTrack.
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // Continual gathering keeps producing candidates as networks change, so onIceCandidate
            // can still fire after connecting.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
            // relayOnly limits the connection to TURN relay candidates. Otherwise every candidate
            // type is allowed.
            iceTransportsType = if (config.relayOnly) PeerConnection.IceTransportsType.RELAY else PeerConnection.IceTransportsType.ALL
        }
        // A null connection throws here. The factory and audio module are already stored, so
        // release still disposes them.
        val pc = peerFactory.createPeerConnection(configuration, observer) ?: error("no peer connection")
        connection = pc

        val source = peerFactory.createAudioSource(MediaConstraints())
        audioSource = source
        val audio = peerFactory.createAudioTrack("elnelor-audio", source)
        audioTrack = audio
        // Audio is added before video, so the audio section comes first in the SDP.
        pc.addTrack(audio, listOf("elnelor"))

        if (config.video) {
            // false marks the source as a camera rather than a screencast.
            val vSource = peerFactory.createVideoSource(false)
            videoSource = vSource
            val video = peerFactory.createVideoTrack("elnelor-video", vSource)
            videoTrack = video
            localRenderer?.let(video::addSink)
            pc.addTrack(video, listOf("elnelor"))

            val helper = SurfaceTextureHelper.create("elnelor-camera", egl.eglBaseContext)
            textureHelper = helper
            // Capture is only prepared here; setCameraOn(true) starts it. If no camera is found,
            // capturer stays null: the video track is still sent but carries no frames, and camera
            // toggles do nothing.
            val cam = camera(front = true)
            if (cam != null) {
                capturer = cam
                cam.initialize(helper, context.applicationContext, vSource.capturerObserver)
            }
        }
    }

    /**
     * Picks the first device whose facing matches front, else the first device of any facing. For
     * example, a device with only a back camera yields that back camera. Returns null when Camera2
     * lists no device.
     */
    private fun camera(front: Boolean): CameraVideoCapturer? {
        val enumerator = Camera2Enumerator(context)
        val device = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) == front } ?: enumerator.deviceNames.firstOrNull()
        return device?.let { enumerator.createCapturer(it, null) }
    }

    /**
     * WebRTC calls these callbacks on its own threads, not the worker, so view changes are posted
     * to the main looper.
     */
    private val observer = object : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) {
            // Sends the same JSON shape (sdpMid, sdpMLineIndex, candidate) that addRemoteCandidate
            // parses.
            listener?.onLocalCandidate(
                buildJsonObject {
                    put("sdpMid", candidate.sdpMid)
                    put("sdpMLineIndex", candidate.sdpMLineIndex)
                    put("candidate", candidate.sdp)
                }.toString(),
            )
        }

        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
            when (newState) {
                PeerConnection.PeerConnectionState.CONNECTED -> {
                    listener?.onConnection(MediaConnection.CONNECTED)
                    // Stats are read only when the state becomes CONNECTED.
                    readPath()
                }
                PeerConnection.PeerConnectionState.DISCONNECTED -> listener?.onConnection(MediaConnection.DISCONNECTED)
                PeerConnection.PeerConnectionState.FAILED -> listener?.onConnection(MediaConnection.FAILED)
                else -> {}
            }
        }

        override fun onTrack(transceiver: RtpTransceiver) {
            val track = transceiver.receiver.track()
            // Only video tracks get a sink. Remote audio plays through the audio device module.
            if (track is VideoTrack && track.kind() == MediaStreamTrack.VIDEO_TRACK_KIND) {
                // On the main thread the sink is added only if the remote renderer still exists,
                // so a track that arrives in an audio-only call or after release is ignored.
                main.post { remoteRenderer?.let(track::addSink) }
            }
        }

        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(channel: DataChannel) {}
        override fun onRenegotiationNeeded() {}
        override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {}
        override fun onSignalingChange(state: PeerConnection.SignalingState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
    }

    // Informa si el candidato local del par elegido es de tipo relay o no.
    private fun readPath() {
        val pc = connection ?: return
        // Follows three stats links: the transport's selectedCandidatePairId, then that pair's
        // localCandidateId, then that candidate's candidateType. Any missing link ends the
        // callback silently. A candidateType of "relay" yields RELAY, and any other type, such as
        // "host" or "srflx", yields DIRECT.
        pc.getStats { report ->
            val activePair = report.statsMap.values
                .firstOrNull { it.type == "transport" }
                ?.members?.get("selectedCandidatePairId") as? String
                ?: return@getStats
            val localId = (report.statsMap[activePair]?.members?.get("localCandidateId") as? String) ?: return@getStats
            val type = (report.statsMap[localId]?.members?.get("candidateType") as? String) ?: return@getStats
            listener?.onPath(if (type == "relay") CallPath.RELAY else CallPath.DIRECT)
        }
    }

    /**
     * The listener gets the type and SDP only after the local description is set, so the peer
     * never receives a description this side failed to apply. A failure in either step becomes
     * onError.
     */
    private fun createAndSend(offer: Boolean, restart: Boolean) {
        val pc = connection ?: return
        val constraints = MediaConstraints().apply {
            if (restart) {
                // IceRestart asks for new ICE credentials, which forces fresh gathering and
                // connectivity checks.
                mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
            }
        }
        val created = object : Sdp() {
            override fun onCreateSuccess(description: SessionDescription) {
                // Reads connection again because release may have cleared it while creation was
                // pending.
                val current = connection ?: return
                current.setLocalDescription(
                    object : Sdp() {
                        override fun onSetSuccess() {
                            listener?.onLocalDescription(if (offer) "offer" else "answer", description.description)
                        }

                        override fun onSetFailure(error: String) {
                            listener?.onError()
                        }
                    },
                    description,
                )
            }

            override fun onCreateFailure(error: String) {
                listener?.onError()
            }
        }
        if (offer) {
            pc.createOffer(created, constraints)
        } else {
            pc.createAnswer(created, constraints)
        }
    }

    override fun createOffer(iceRestart: Boolean) = run { createAndSend(true, iceRestart) }

    override fun applyRemoteDescription(kind: String, sdp: String) = run {
        // Any kind other than "offer" is applied as an answer.
        val type = if (kind == "offer") SessionDescription.Type.OFFER else SessionDescription.Type.ANSWER
        connection?.setRemoteDescription(
            object : Sdp() {
                override fun onSetSuccess() {
                    // After success, buffered candidates are added in arrival order and the buffer
                    // is cleared. An applied offer is answered at once, while an applied answer
                    // completes the exchange.
                    remoteSet = true
                    waitingCandidates.forEach { connection?.addIceCandidate(it) }
                    waitingCandidates.clear()
                    if (kind == "offer") {
                        createAndSend(offer = false, restart = false)
                    }
                }

                override fun onSetFailure(error: String) {
                    listener?.onError()
                }
            },
            SessionDescription(type, sdp),
        )
    }

    override fun addRemoteCandidate(payload: String) = run {
        // Expects the shape that onIceCandidate produces. Bad JSON, a missing key or a non-integer
        // index throws, and run() reports it as onError.
        val element = Json.parseToJsonElement(payload).jsonObject
        val candidate = IceCandidate(
            element.getValue("sdpMid").jsonPrimitive.content,
            element.getValue("sdpMLineIndex").jsonPrimitive.int,
            element.getValue("candidate").jsonPrimitive.content,
        )
        // remoteSet is never reset, so only candidates that arrive before the first remote
        // description are buffered.
        if (remoteSet) {
            connection?.addIceCandidate(candidate)
        } else {
            waitingCandidates.add(candidate)
        }
    }

    /**
     * A disabled audio track sends silence without renegotiation.
     */
    override fun setMicrophoneOn(on: Boolean) = run { audioTrack?.setEnabled(on) }

    /**
     * Starts capture at 1280x720 and 30 fps, or stops it, and sets the track's enabled flag to
     * match. Without a capturer the whole call does nothing.
     */
    override fun setCameraOn(on: Boolean) = run {
        val cam = capturer ?: return@run
        if (on) {
            if (!capturing) {
                cam.startCapture(CAPTURE_WIDTH, CAPTURE_HEIGHT, CAPTURE_FPS)
                capturing = true
            }
        } else if (capturing) {
            cam.stopCapture()
            capturing = false
        }
        videoTrack?.setEnabled(on)
    }

    /**
     * On success the preview is mirrored for the front camera and not for the back one, on the
     * main thread. A switch error leaves the mirror unchanged.
     */
    override fun switchCamera() = run {
        capturer?.switchCamera(
            object : CameraVideoCapturer.CameraSwitchHandler {
                override fun onCameraSwitchDone(front: Boolean) {
                    frontCamera = front
                    main.post { localRenderer?.setMirror(front) }
                }

                override fun onCameraSwitchError(error: String) {}
            },
        )
    }

    /**
     * Null for audio-only calls and after release.
     */
    override fun localView(): View? = localRenderer

    override fun remoteView(): View? = remoteRenderer

    /**
     * Phase one runs on the caller's thread and drops the views and the listener, so callbacks no
     * longer reach the UI. Phase two queues the teardown behind any pending worker tasks.
     */
    override fun release() {
        // Los renderers son vistas de Android: se sueltan aquí y se liberan después en el hilo principal.
        val local = localRenderer
        val remote = remoteRenderer
        localRenderer = null
        remoteRenderer = null
        listener = null
        worker.execute {
            released = true
            // Cada paso se aísla para que un fallo no impida liberar el resto.
            runCatching {
                // Capture stops before the capturer is disposed. The connection goes before the
                // tracks and sources it uses, and the factory goes before its audio module.
                if (capturing) {
                    capturer?.stopCapture()
                }
            }
            capturing = false
            runCatching { capturer?.dispose() }
            capturer = null
            runCatching { connection?.dispose() }
            connection = null
            runCatching { videoTrack?.dispose() }
            videoTrack = null
            runCatching { videoSource?.dispose() }
            videoSource = null
            runCatching { textureHelper?.dispose() }
            textureHelper = null
            runCatching { audioTrack?.dispose() }
            audioTrack = null
            runCatching { audioSource?.dispose() }
            audioSource = null
            runCatching { factory?.dispose() }
            factory = null
            runCatching { audioModule?.release() }
            audioModule = null
            // EGL is released after both renderers because they draw on its context.
            main.post {
                runCatching { local?.release() }
                runCatching { remote?.release() }
                runCatching { egl.release() }
            }
            // The worker thread can end once this teardown task finishes.
            worker.shutdown()
        }
    }

    /**
     * Empty SdpObserver base, so each use overrides only the callbacks it needs.
     */
    private abstract class Sdp : SdpObserver {
        override fun onSetSuccess() {}
        override fun onSetFailure(error: String) {}
        override fun onCreateSuccess(description: SessionDescription) {}
        override fun onCreateFailure(error: String) {}
    }
}
