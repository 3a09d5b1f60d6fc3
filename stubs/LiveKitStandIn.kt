// Stand-in for the LiveKit media engine, for tests and the start runner (src/test/resources/robolectric.properties
// installs these shadows and instruments the classes they shadow; the app never does). LiveKit loads native WebRTC
// libraries that don't load on this JVM, and its media server can't be had, so the LiveKit classes
// LiveKitEngine calls are Robolectric shadows here: LiveKit.create hands out a Room made without its
// native parts, and Room.connect opens a websocket to the URL the stand-in server handed out
// (`<url>/rtc?access_token=<token>`, see BroadcastRoutes.kt), which refuses tokens it did not issue.
// Over that socket the server reports the room's events ({"type":"track"} when the broadcaster's camera
// is published, {"type":"mute","muted":true|false} when the broadcaster mutes or unmutes it,
// {"type":"leave","reason":"ROOM_DELETED"} when the stream ends), posted as RoomEvents.
// Tracks, cameras and renderers do nothing.
package com.elnelor.social.stubs

import android.content.Context
import com.elnelor.social.data.applyDeviceTls
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioHandler
import io.livekit.android.audio.NoAudioHandler
import io.livekit.android.events.BroadcastEventBus
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.participant.VideoTrackPublishOptions
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.RemoteVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import java.io.IOException
import livekit.LivekitModels
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import livekit.org.webrtc.VideoProcessor
import livekit.org.webrtc.VideoSink
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.TlsVersion
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow

/** An instance of a LiveKit class made without its constructor (which would build the native parts), with its shadow attached when it is instrumented. */
private fun <T> made(type: Class<T>): T {
    val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
    val made = type.cast(unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, type))
    generateSequence<Class<*>>(type) { it.superclass }.firstNotNullOfOrNull { c -> c.declaredMethods.firstOrNull { it.name == "\$\$robo\$init" } }
        ?.apply { isAccessible = true }?.invoke(made)
    return made
}

@Implements(LiveKit::class)
class ShadowLiveKit {
    @Implementation
    fun create(appContext: Context, options: RoomOptions, overrides: LiveKitOverrides): Room =
        made(Room::class.java).also { Shadow.extract<ShadowRoom>(it).context = appContext }
}

@Implements(Room::class)
class ShadowRoom {
    @RealObject
    private lateinit var room: Room
    lateinit var context: Context
    private val bus = BroadcastEventBus<RoomEvent>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val local by lazy { made(LocalParticipant::class.java).also { Shadow.extract<ShadowLocalParticipant>(it).room = this } }
    private var socket: WebSocket? = null

    @Implementation
    fun getEvents(): EventListenable<RoomEvent> = bus

    @Implementation
    fun getLocalParticipant(): LocalParticipant = local

    /**
     * Always empty here, so the broadcaster never appears in this map; in LiveKit it holds the
     * remote participants in the room.
     */
    @Implementation
    fun getRemoteParticipants(): Map<Participant.Identity, RemoteParticipant> = emptyMap()

    @Implementation
    fun getAudioHandler(): AudioHandler = NoAudioHandler()

    @Implementation
    fun initVideoRenderer(renderer: TextureViewRenderer) {}

    /** Joins the room: the server answers the upgrade only for a token it issued for a stream still on. */
    @Implementation
    suspend fun connect(url: String, token: String, options: ConnectOptions) = suspendCancellableCoroutine { joined ->
        // TLS 1.2: a request sent with a TLS 1.3 client certificate can sit unread in the stand-in server's engine.
        val client = OkHttpClient.Builder().apply {
            context.assets.open("ca.pem").use { ca -> context.assets.open("client.p12").use { identity -> applyDeviceTls(this, ca, identity) } }
        }.connectionSpecs(listOf(ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(TlsVersion.TLS_1_2).build())).build()
        val request = Request.Builder().url("${url.trimEnd('/')}/rtc?access_token=$token").build()
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                post(RoomEvent.Connected(room))
                joined.resume(Unit)
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val frame = Json.parseToJsonElement(text) as JsonObject
                when (frame["type"]?.jsonPrimitive?.content) {
                    "track" -> post(RoomEvent.TrackSubscribed(room, made(RemoteVideoTrack::class.java), made(TrackPublication::class.java), made(RemoteParticipant::class.java)))
                    "mute" -> {
                        val broadcaster = made(RemoteParticipant::class.java)
                        val camera = TrackPublication(LivekitModels.TrackInfo.newBuilder().setType(LivekitModels.TrackType.VIDEO).build(), null, broadcaster)
                        post(if (frame["muted"]!!.jsonPrimitive.boolean) RoomEvent.TrackMuted(room, camera, broadcaster) else RoomEvent.TrackUnmuted(room, camera, broadcaster))
                    }
                    "leave" -> {
                        webSocket.close(1000, null)
                        post(RoomEvent.Disconnected(room, null, DisconnectReason.valueOf(frame["reason"]!!.jsonPrimitive.content)))
                    }
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (joined.isActive) joined.resumeWithException(IOException("could not join the room: ${response?.code ?: t}", t))
                else post(RoomEvent.Disconnected(room, t as? Exception, DisconnectReason.SIGNAL_CLOSE))
            }
        })
    }

    /** Sends a frame to the server over the room's socket. */
    fun send(frame: String) {
        socket?.send(frame)
    }

    private fun post(event: RoomEvent) {
        bus.postEvent(event, scope)
    }

    /**
     * Closes the socket without posting a Disconnected event, unlike LiveKit, which posts one when
     * the client leaves the room.
     */
    @Implementation
    fun disconnect() {
        socket?.close(1000, null)
        socket = null
    }

    @Implementation
    fun release() {
        disconnect()
    }
}

@Implements(LocalParticipant::class)
class ShadowLocalParticipant {
    lateinit var room: ShadowRoom
    private var camera: LocalTrackPublication? = null

    @Implementation
    fun createVideoTrack(name: String?, options: LocalVideoTrackOptions, videoProcessor: VideoProcessor?): LocalVideoTrack =
        made(LocalVideoTrack::class.java).also { Shadow.extract<ShadowLocalVideoTrack>(it).trackOptions = options }

    @Implementation
    fun getVideoTrackPublishDefaults(): VideoTrackPublishDefaults = VideoTrackPublishDefaults()

    @Implementation
    suspend fun publishVideoTrack(track: LocalVideoTrack, options: VideoTrackPublishOptions, publishListener: LocalParticipant.PublishListener?): Boolean {
        room.send("""{"type":"publish","source":"camera"}""")
        camera = made(LocalTrackPublication::class.java).also { Shadow.extract<ShadowLocalTrackPublication>(it).room = room }
        return true
    }

    /**
     * Publishes nothing and always reports success, where LiveKit publishes a microphone track
     * when this is enabled.
     */
    @Implementation
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean = true

    /**
     * Returns only the camera publication. With no microphone track published, every other source
     * gives null.
     */
    @Implementation
    fun getTrackPublication(source: Track.Source): LocalTrackPublication? = camera?.takeIf { source == Track.Source.CAMERA }
}

/** The published camera: muting or unmuting it sends a mute frame over the room's socket. */
@Implements(LocalTrackPublication::class)
class ShadowLocalTrackPublication {
    lateinit var room: ShadowRoom
    @Implementation fun setMuted(muted: Boolean) = room.send("""{"type":"mute","muted":$muted}""")
}

/** The camera track: capture and rendering do nothing. */
@Implements(LocalVideoTrack::class)
class ShadowLocalVideoTrack {
    lateinit var trackOptions: LocalVideoTrackOptions
    @Implementation fun getOptions(): LocalVideoTrackOptions = trackOptions
    @Implementation fun startCapture() {}
    @Implementation fun stopCapture() {}
    @Implementation fun dispose() {}
    @Implementation fun addRenderer(renderer: VideoSink) {}
    @Implementation fun removeRenderer(renderer: VideoSink) {}
    @Implementation fun switchCamera(deviceId: String?, position: CameraPosition?) {}
}

/** The broadcaster's video as a viewer receives it: rendering does nothing. */
@Implements(RemoteVideoTrack::class)
class ShadowRemoteVideoTrack {
    @Implementation fun addRenderer(renderer: VideoSink) {}
    @Implementation fun removeRenderer(renderer: VideoSink) {}
}
