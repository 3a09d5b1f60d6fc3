/*
 * Drives one LiveKit room for a single live session, either as broadcaster or as viewer, fixed by
 * the viewer flag at construction. A broadcaster calls startPreview to build the camera track and
 * local renderer, then goOnAir connects and publishes that track; a viewer calls watch, which only
 * connects. Both entry points store the listener, launch event collection on the main-thread scope
 * and hook audio focus before calling connect. Room events then update the remote renderer,
 * remoteVideo and the listener. release tears all of this down at most once.
 */
package com.elnelor.social.live

import android.content.Context
import android.media.AudioManager
import android.view.View
import io.livekit.android.AudioOptions
import io.livekit.android.AudioType
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import livekit.org.webrtc.RendererCommon.ScalingType

/** LiveKit tabanlı canlı yayın motoru. */
internal class LiveKitEngine(
    private val context: Context,
    private val viewer: Boolean,
) : LiveEngine {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Main.immediate runs
     * listener callbacks on the main thread; release cancels it, which ends event collection.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Viewers get adaptiveStream, so received video quality can follow the rendering view, while
     * broadcasters get dynacast, so layers nobody subscribes to can pause.
     */
    private val room: Room = LiveKit.create(
        context.applicationContext,
        RoomOptions(adaptiveStream = viewer, dynacast = !viewer),
        LiveKitOverrides(
            // Dinleyici: medya modu. Konuşmacı: iletişim oturumu.
            audioOptions = AudioOptions(
                audioOutputType = if (viewer) AudioType.MediaAudioType() else AudioType.CallAudioType(),
            ),
        ),
    )

    private var camera: LocalVideoTrack? = null
    private var localRenderer: TextureViewRenderer? = null
    private var remoteRenderer: TextureViewRenderer? = null
    /**
     * Holds the most recently subscribed remote video track, so unsubscribe events can be matched
     * against it and release can detach it.
     */
    internal var remoteVideo: VideoTrack? = null

    private var listener: LiveEngineListener? = null
    private var focusListener: AudioManager.OnAudioFocusChangeListener? = null
    private var released = false
    /**
     * Remembered so that audio tracks subscribed after setOutputMuted get the same volume in
     * subscribed.
     */
    private var muted = false

    /**
     * Remote video uses fit, which shows the whole frame, and the local preview uses fill; the
     * view is initialised through the room before any track renders into it.
     */
    private fun renderer(fit: Boolean, mirror: Boolean): TextureViewRenderer {
        val view = TextureViewRenderer(context)
        room.initVideoRenderer(view)
        view.setScalingType(if (fit) ScalingType.SCALE_ASPECT_FIT else ScalingType.SCALE_ASPECT_FILL)
        view.setMirror(mirror)
        return view
    }

    override fun startPreview(front: Boolean) {
        // The local renderer is created once and reused, so repeated previews keep the same view;
        // only the track is recreated, the earlier one stopped and freed first.
        val view = localRenderer ?: renderer(fit = false, mirror = front).also { localRenderer = it }
        camera?.let { old -> old.stopCapture(); old.removeRenderer(view); old.dispose() }
        val track = room.localParticipant.createVideoTrack(
            options = LocalVideoTrackOptions(
                position = if (front) CameraPosition.FRONT else CameraPosition.BACK,
            ),
        )
        camera = track
        track.addRenderer(view)
        track.startCapture()
    }

    override suspend fun goOnAir(
        url: String,
        token: String,
        microphone: Boolean,
        camera: Boolean,
        listener: LiveEngineListener,
    ) {
        observe(listener)
        watchFocus(listener)
        room.connect(url, token)

        // this.camera is the field, shadowed by the parameter; video is published only if
        // startPreview created a track beforehand.
        this.camera?.let { room.localParticipant.publishVideoTrack(it) }
        // The track is published first and then muted, so turning the camera off still leaves a
        // publication that setCamera can later unmute.
        if (!camera) setCamera(false)
        // A false microphone flag leaves the microphone untouched rather than disabling it.
        if (microphone) room.localParticipant.setMicrophoneEnabled(true)
    }

    override suspend fun watch(url: String, token: String, listener: LiveEngineListener) {
        observe(listener)
        watchFocus(listener)
        room.connect(url, token)
    }

    override suspend fun setMicrophone(on: Boolean) {
        room.localParticipant.setMicrophoneEnabled(on)
    }

    override fun setCamera(on: Boolean) {
        // Before goOnAir publishes, the publication is null, so only capture is toggled.
        val track = camera ?: return
        val publication = room.localParticipant.getTrackPublication(Track.Source.CAMERA)
        if (on) {
            track.startCapture()
            publication?.muted = false
        } else {
            track.stopCapture()
            publication?.muted = true
        }
    }

    override fun switchCamera(front: Boolean) {
        // The same track and publication are kept; only the capture source changes, and the mirror
        // follows the front camera.
        camera?.switchCamera(position = if (front) CameraPosition.FRONT else CameraPosition.BACK)
        localRenderer?.setMirror(front)
    }

    override fun setOutputMuted(muted: Boolean) {
        this.muted = muted
        // This reaches only audio tracks already present; tracks subscribed later pick up the
        // muted field in subscribed, and volume 0.0 silences local playback only.
        room.remoteParticipants.values.forEach { participant ->
            participant.audioTrackPublications.forEach { (_, track) ->
                (track as? RemoteAudioTrack)?.setVolume(if (muted) 0.0 else 1.0)
            }
        }
    }

    override fun localView(): View? = localRenderer
    override fun remoteView(): View? = remoteRenderer

    private fun observe(listener: LiveEngineListener) {
        this.listener = listener
        scope.launch {
            room.events.events.collect { event ->
                when (event) {
                    is RoomEvent.Connected,
                    is RoomEvent.Reconnected -> listener.onConnected()

                    is RoomEvent.Reconnecting -> listener.onReconnecting()

                    is RoomEvent.Disconnected -> listener.onDisconnected(
                        when (event.reason) {
                            // For example, DUPLICATE_IDENTITY means the same identity connected
                            // elsewhere and is reported as ELSEWHERE; any unmapped reason becomes
                            // OTHER.
                            DisconnectReason.PARTICIPANT_REMOVED -> LiveDisconnect.REMOVED
                            DisconnectReason.ROOM_DELETED,
                            DisconnectReason.ROOM_CLOSED -> LiveDisconnect.ROOM_CLOSED
                            DisconnectReason.DUPLICATE_IDENTITY -> LiveDisconnect.ELSEWHERE
                            else -> LiveDisconnect.OTHER
                        },
                    )

                    is RoomEvent.DataReceived -> {
                        // Messages with any other topic are ignored, and the payload is never
                        // read.
                        if (event.topic == "elnelor") listener.onNudge()
                    }

                    is RoomEvent.TrackSubscribed -> subscribed(event.track, listener)

                    is RoomEvent.TrackUnsubscribed -> {
                        // Only the track currently held in remoteVideo clears the peer video
                        // state; unsubscribing any other track changes nothing.
                        if (event.track == remoteVideo) {
                            remoteVideo = null
                            listener.onPeerVideo(false)
                        }
                    }

                    is RoomEvent.TrackMuted -> {
                        // Yalnız uzak katılımcının video izi kamera durumunu bildirir.
                        if (event.publication.kind == Track.Kind.VIDEO &&
                            event.participant !is LocalParticipant
                        ) listener.onPeerCamera(false)
                    }

                    is RoomEvent.TrackUnmuted -> {
                        // Local camera mute events from setCamera also arrive here and are
                        // filtered out by the participant check.
                        if (event.publication.kind == Track.Kind.VIDEO &&
                            event.participant !is LocalParticipant
                        ) listener.onPeerCamera(true)
                    }

                    else -> Unit
                }
            }
        }
    }

    /**
     * Every new video track becomes remoteVideo and draws into the single reused remote renderer,
     * and onPeerVideo(true) fires each time.
     */
    internal fun subscribed(track: Track, listener: LiveEngineListener) {
        when (track) {
            is VideoTrack -> {
                val view = remoteRenderer ?: renderer(fit = true, mirror = false)
                    .also { remoteRenderer = it }
                remoteVideo = track
                track.addRenderer(view)
                listener.onPeerVideo(true)
            }
            is RemoteAudioTrack -> track.setVolume(if (muted) 0.0 else 1.0)
            else -> Unit
        }
    }

    private fun watchFocus(listener: LiveEngineListener) {
        // Without an AudioSwitchHandler nothing is registered, so onFocus never fires.
        val handler = room.audioHandler as? AudioSwitchHandler ?: return
        // Only AUDIOFOCUS_GAIN reports true; transient gain, loss and ducking all report false.
        val focus = AudioManager.OnAudioFocusChangeListener { focus ->
            listener.onFocus(focus == AudioManager.AUDIOFOCUS_GAIN)
        }
        focusListener = focus
        handler.registerOnAudioFocusChangeListener(focus)
    }

    override fun release() {
        // The released flag makes repeated calls return at once.
        if (released) return
        released = true
        listener = null
        // Cancelling first stops event collection, so no listener callbacks run during teardown.
        scope.cancel()

        focusListener?.let { focus ->
            (room.audioHandler as? AudioSwitchHandler)?.unregisterOnAudioFocusChangeListener(focus)
        }

        // Each step is wrapped separately so one failure does not skip the rest. Renderers are
        // detached before the room disconnects, and the camera is disposed after the room is
        // released.
        runCatching { camera?.stopCapture() }
        runCatching { camera?.let { track -> localRenderer?.let(track::removeRenderer) } }
        runCatching { remoteVideo?.let { track -> remoteRenderer?.let(track::removeRenderer) } }
        runCatching { room.disconnect() }
        runCatching { room.release() }
        runCatching { camera?.dispose() }
        camera = null
        remoteVideo = null

        // The views are released last, after no track draws into them, and the nulled fields make
        // localView and remoteView return null afterwards.
        runCatching { localRenderer?.release() }
        runCatching { remoteRenderer?.release() }
        localRenderer = null
        remoteRenderer = null
    }
}
