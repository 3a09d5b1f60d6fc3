/*
 * Runs the broadcaster side of a live stream for a Compose screen: observable fields hold the
 * phase, media toggles, stream info and errors, and a LiveEngine does the camera preview and the
 * publishing. The flow is openPreview (creates the engine), then start (mints the server stream,
 * takes the exclusive hold, publishes through that same engine), then startLoops, whose heartbeat
 * and the chat callback both pass server replies to applyServer. The server decides the outcome: a
 * finished or missing stream leads to finishLocally, the single teardown path, which does nothing
 * once the phase is ENDED. Backgrounding releases the engine, and comeBack builds a new one
 * against the same stream id.
 */
package com.elnelor.social.live

import android.view.View
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.ApiException
import com.elnelor.social.data.GiftSummary
import com.elnelor.social.data.StreamInfo
import io.livekit.android.room.track.TrackException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Going live. The lifecycle is: SETUP -> STARTING (server mint) -> GOING_ON_AIR
// (connecting) -> LIVE -> ENDED. Backgrounding the app pauses the publish
// (AWAY); closing the app ends the stream.

internal class BroadcastViewModel(
    private val api: ApiClient,
    private val platform: LivePlatform,
    private val exclusive: LiveExclusive,
    private val callBusy: () -> Boolean,
    private val onUnauthorized: () -> Unit,
) : ViewModel() {
    /**
     * Besides the lifecycle above, the phase can be RECONNECTING while LIVE media drops and AWAY
     * while the publish is paused in the background.
     */
    var phase by mutableStateOf(BroadcastPhase.SETUP)
        private set
    var title by mutableStateOf("")
    var front by mutableStateOf(true)
        private set
    var microphoneOn by mutableStateOf(true)
        private set
    var cameraOn by mutableStateOf(true)
        private set
    /**
     * True while audio focus is denied; the mic is muted without touching microphoneOn, so the
     * user's choice returns with focus.
     */
    var onHold by mutableStateOf(false)
        private set
    var stream by mutableStateOf<StreamInfo?>(null)
        private set
    /**
     * Wall-clock millis the stream went live, recomputed from each server update.
     */
    var liveSince by mutableStateOf<Long?>(null)
        private set
    var errorCode by mutableStateOf<String?>(null)
        private set
    var endReason by mutableStateOf<String?>(null)
        private set
    /**
     * A stream still open from an earlier session, offered to endExisting; null when none was
     * found.
     */
    var existing by mutableStateOf<StreamInfo?>(null)
        private set
    /**
     * Bumped each time the engine is set or cleared, because localView reads a plain field that
     * Compose cannot observe.
     */
    var engineRevision by mutableStateOf(0)
        private set

    private var engine: LiveEngine? = null
    /**
     * Kept across a start until failStart clears it, so createStream gets the same value for that
     * attempt.
     */
    private var requestId: String? = null
    private var loops: Job? = null
    private var appInFront = true
    /**
     * Set once by endFor, so a user end and a call-triggered end send only one endStream.
     */
    private var ending = false

    val localView: View? get() = engine?.localView()

    /**
     * Chat reads the current stream id lazily, and its stream updates go through applyServer, so
     * chat traffic can move the phase too.
     */
    val chat = LiveChat(
        api = api,
        streamId = { stream?.id },
        onUnauthorized = onUnauthorized,
        onStream = { info, _ -> applyServer(info) },
        onClosed = {},
        scope = viewModelScope,
    )

    var giftSummary by mutableStateOf<GiftSummary?>(null)
        private set

    /**
     * Failures are swallowed and the previous summary stays.
     */
    fun refreshGiftSummary() {
        val id = stream?.id ?: return
        viewModelScope.launch { runCatching { giftSummary = api.giftSummary(id) } }
    }

    private val listener = object : LiveEngineListener {
        override fun onReconnecting() {
            if (phase == BroadcastPhase.LIVE) phase = BroadcastPhase.RECONNECTING
        }
        override fun onConnected() {
            if (phase == BroadcastPhase.RECONNECTING) phase = BroadcastPhase.LIVE
        }
        // Unless paused or ended, asks the server whether the stream still exists; a finished or
        // missing stream then ends locally.
        override fun onDisconnected(reason: LiveDisconnect) {
            if (phase != BroadcastPhase.AWAY && phase != BroadcastPhase.ENDED) {
                viewModelScope.launch { readServer() }
            }
        }
        override fun onNudge() { chat.nudge() }
        // The mic follows both the user toggle and focus: microphoneOn true but focus lost
        // publishes silence.
        override fun onFocus(granted: Boolean) {
            onHold = !granted
            viewModelScope.launch {
                runCatching { engine?.setMicrophone(microphoneOn && granted) }
            }
        }
    }

    /**
     * Errors other than 401 are dropped, leaving existing null.
     */
    init {
        // A stream left over from an earlier session is offered for ending.
        viewModelScope.launch {
            try {
                existing = api.myStream().stream
            } catch (e: ApiException) {
                if (e.status == 401) onUnauthorized()
            }
        }
    }

    /**
     * existing is cleared only after the server confirms, so a failed call can be retried.
     */
    fun endExisting() {
        val old = existing ?: return
        viewModelScope.launch {
            try {
                api.endStream(old.id)
                existing = null
            } catch (e: ApiException) {
                if (e.status == 401) onUnauthorized() else errorCode = e.code
            }
        }
    }

    /**
     * Only one engine at a time, only in SETUP, and only in the foreground; a failed preview
     * leaves engine null, so a later start fails in goOnAir.
     */
    fun openPreview() {
        if (phase != BroadcastPhase.SETUP || engine != null || !appInFront) return
        if (!platform.hasCamera()) return
        try {
            val next = platform.newBroadcast()
            next.startPreview(front)
            engine = next
            engineRevision++
        } catch (_: RuntimeException) {
            errorCode = "media_error"
        }
    }

    fun flipCamera() {
        front = !front
        engine?.switchCamera(front)
    }

    fun toggleMicrophone() {
        microphoneOn = !microphoneOn
        // SETUP has no publication yet; the value is applied by goOnAir.
        if (phase != BroadcastPhase.LIVE && phase != BroadcastPhase.RECONNECTING) return
        viewModelScope.launch { runCatching { engine?.setMicrophone(microphoneOn && !onHold) } }
    }

    /**
     * Applied at once even in preview, unlike the mic, and carried into goOnAir as the initial
     * camera state.
     */
    fun toggleCamera() {
        cameraOn = !cameraOn
        engine?.setCamera(cameraOn)
    }

    fun start() {
        val cleanTitle = title.trim()
        if (phase != BroadcastPhase.SETUP || cleanTitle.isEmpty()) return
        if (callBusy()) {
            errorCode = "call_active"
            return
        }
        // Reuses requestId if one is held, else mints one and stores it.
        val stableRequest = requestId ?: UUID.randomUUID().toString().also { requestId = it }
        phase = BroadcastPhase.STARTING
        errorCode = null
        viewModelScope.launch {
            try {
                val access = api.createStream(cleanTitle, stableRequest)
                stream = access.stream
                // A call taking the device over ends the broadcast.
                exclusive.hold(LiveKind.BROADCAST) { endFor("call") }
                goOnAir(access.url, access.token)
                // GOING_ON_AIR is set after goOnAir returns; the phase moves to LIVE only when the
                // server reports "live". Sent to the background meanwhile, it pauses at once as
                // appMoved does, and comeBack resumes it.
                phase = BroadcastPhase.GOING_ON_AIR
                // The app may have left the foreground during the suspend, so this repeats the
                // pause that appMoved would do.
                if (appInFront) startLoops() else { phase = BroadcastPhase.AWAY; releaseEngine() }
            } catch (e: ApiException) {
                failStart(e.code, unauthorized = e.status == 401)
            } catch (_: Exception) {
                failStart("connect_failed", unauthorized = false)
            }
        }
    }

    @Throws(TrackException.PublishException::class)
    private suspend fun goOnAir(url: String, token: String) {
        // No preview means no engine; the error reaches start's catch and becomes connect_failed.
        val e = engine ?: error("no engine")
        e.goOnAir(
            url = url,
            token = token,
            microphone = microphoneOn && platform.hasMicrophone(),
            camera = cameraOn,
            listener = listener,
        )
    }

    // A failed start must clean up its orphans: the mic hold, the server
    // stream, the media.
    private suspend fun failStart(code: String?, unauthorized: Boolean) {
        // The stream is cleared before the hold is released, so nothing else acts on it; the
        // server end is best effort.
        val orphan = stream
        stream = null
        exclusive.release()
        if (orphan != null) runCatching { api.endStream(orphan.id) }
        // A new start after a failure mints a fresh request id.
        requestId = null
        releaseEngine()
        phase = BroadcastPhase.SETUP
        if (unauthorized) onUnauthorized() else {
            errorCode = code
            // Phase is SETUP and the engine null at this point, which openPreview requires to
            // rebuild the preview.
            openPreview()
        }
    }

    /**
     * Cancels any earlier pair first, so one heartbeat loop and one chat loop run at most; both
     * are children of loops, so one cancel stops them.
     */
    private fun startLoops() {
        loops?.cancel()
        loops = viewModelScope.launch {
            launch {
                while (isActive && !stopped()) {
                    readServer()
                    // Polls faster while waiting for the server to report live, then drops to the
                    // heartbeat rate.
                    delay(if (phase == BroadcastPhase.GOING_ON_AIR) ON_AIR_POLL_MS else HEARTBEAT_EVERY_MS)
                }
            }
            launch {
                while (isActive && !stopped()) {
                    chat.nudge()
                    delay(SYNC_EVERY_MS)
                }
            }
        }
    }

    /**
     * Loops also stop when failStart returns the phase to SETUP.
     */
    private fun stopped() = phase == BroadcastPhase.ENDED || phase == BroadcastPhase.SETUP

    // Heartbeat the server: it owns the authoritative state, so the
    // broadcaster follows it.
    private suspend fun readServer() {
        val id = stream?.id ?: return
        try {
            // Other ApiException codes are ignored and the next tick tries again.
            applyServer(api.streamHeartbeat(id))
        } catch (e: ApiException) {
            when {
                e.status == 401 -> onUnauthorized()
                // The endStream reply supplies the server's end reason; if that call fails too,
                // the reason is hangup.
                e.code == "stream_ended" || e.status == 404 ->
                    runCatching { finishLocally(api.endStream(id).endReason) }
                        .onFailure { finishLocally("hangup") }
                e.code == "stream_on_other_session" -> finishLocally("session_ended")
            }
        }
    }

    private fun applyServer(info: StreamInfo) {
        val away = phase == BroadcastPhase.AWAY
        stream = info
        // For example, 90 live seconds gives liveSince equal to now minus 90000 ms.
        liveSeconds(info)?.let { liveSince = System.currentTimeMillis() - it * 1_000L }
        if (info.finished) {
            finishLocally(info.endReason)
            return
        }
        // A finished stream still ends while AWAY, but other states do not override the pause.
        if (away) return
        when (info.state) {
            "live" -> phase = BroadcastPhase.LIVE
            "reconnecting" -> if (phase == BroadcastPhase.LIVE) phase = BroadcastPhase.RECONNECTING
        }
    }

    fun end() = endFor(null)

    /**
     * The id is read before the ending check, and the server end runs after local teardown so the
     * UI shows ENDED at once.
     */
    private fun endFor(reason: String?) {
        val id = stream?.id
        if (ending) return
        ending = true
        finishLocally(reason ?: "broadcaster_ended")
        if (id != null) detached { api.endStream(id) }
    }

    // Teardown calls must outlive the screen's scope: leaving the screen must
    // not cancel the request that ends the stream.
    private fun detached(block: suspend () -> Unit) {
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch { runCatching { block() } }
    }

    private fun finishLocally(reason: String?) {
        if (phase == BroadcastPhase.ENDED) return
        loops?.cancel()
        endReason = reason
        exclusive.release()
        releaseEngine()
        phase = BroadcastPhase.ENDED
    }

    private fun releaseEngine() {
        engine?.release()
        engine = null
        onHold = false
        engineRevision++
    }

    /**
     * Repeated reports of the same state are ignored, so each transition runs once.
     */
    fun appMoved(inFront: Boolean) {
        if (appInFront == inFront) return
        appInFront = inFront
        val onAir = phase == BroadcastPhase.LIVE || phase == BroadcastPhase.RECONNECTING ||
            phase == BroadcastPhase.GOING_ON_AIR
        if (!inFront) {
            if (onAir) {
                loops?.cancel()
                phase = BroadcastPhase.AWAY
            }
            // A preview holds no server commitment; the camera follows the
            // app's foreground.
            if (onAir || phase == BroadcastPhase.SETUP) releaseEngine()
        } else when (phase) {
            BroadcastPhase.AWAY -> comeBack()
            BroadcastPhase.SETUP -> openPreview()
            else -> {}
        }
    }

    // Rejoin the same server stream with a fresh engine.
    private fun comeBack() {
        // With no stream to rejoin there is nothing to resume, so the broadcast ends.
        val id = stream?.id ?: return finishLocally("broadcaster_lost")
        viewModelScope.launch {
            try {
                val access = api.resumeStream(id)
                stream = access.stream
                val next = platform.newBroadcast()
                next.startPreview(front)
                engine = next
                engineRevision++
                goOnAir(access.url, access.token)
                // Stays RECONNECTING until a heartbeat reports live, which moves it to LIVE in
                // applyServer.
                phase = BroadcastPhase.RECONNECTING
                if (appInFront) startLoops() else { phase = BroadcastPhase.AWAY; releaseEngine() }
            } catch (e: ApiException) {
                if (e.status == 401) onUnauthorized() else finishLocally("broadcaster_lost")
            } catch (_: Exception) {
                finishLocally("broadcaster_lost")
            }
        }
    }

    /**
     * The end request is detached because viewModelScope is being cancelled here.
     */
    override fun onCleared() {
        // Leaving the screen without ending kills our own stream.
        val id = stream?.id
        if (id != null && phase != BroadcastPhase.ENDED) detached {
            api.endStream(id)
        }
        exclusive.release()
        releaseEngine()
    }
}
