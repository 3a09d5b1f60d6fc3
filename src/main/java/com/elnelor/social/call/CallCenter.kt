package com.elnelor.social.call

import android.os.SystemClock
import android.view.View
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.ApiException
import com.elnelor.social.data.CallInfo
import com.elnelor.social.data.CallSignal
import com.elnelor.social.data.PostAuthor
import com.elnelor.social.live.LiveExclusive
import com.elnelor.social.ui.MessagingCenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Delays in milliseconds from the start of a reconnect for each restart attempt: 3 s, 9 s, then 18
 * s.
 */
internal val RESTART_AT_MS = listOf(3_000L, 9_000L, 18_000L)

internal const val SEND_ATTEMPTS = 5
internal const val SEND_RETRY_MS = 1_000L

internal const val HEARTBEAT_MS = 15_000L
internal const val GIVE_UP_AFTER_MS = 30_000L
/**
 * How long the ended state stays visible before returning to idle.
 */
internal const val ENDED_SHOWN_MS = 2_500L

val LocalCalls = compositionLocalOf<CallCenter?> { null }

/**
 * One-to-one calling: one session at a time, driven by the server's call state,
 * with signalling, media and platform resources held for its duration.
 * Messaging is held while a call is in progress.
 */
class CallCenter(
    private val api: ApiClient,
    private val messaging: MessagingCenter,
    val platform: CallPlatform,
    private val onUnauthorized: () -> Unit,
) {
    var phase by mutableStateOf(CallPhase.IDLE)
        private set
    var call by mutableStateOf<CallInfo?>(null)
        private set
    var placingPeer by mutableStateOf<PostAuthor?>(null)
        private set
    var placingVideo by mutableStateOf(false)
        private set
    var endReason by mutableStateOf<String?>(null)
        private set
    var microphoneOn by mutableStateOf(true)
        private set
    var speakerOn by mutableStateOf(false)
        private set
    var cameraOn by mutableStateOf(false)
        private set

    /** The OTHER party's camera intent, relayed over signalling. Starts optimistic. */
    var peerCameraOn by mutableStateOf(true)
        private set
    var onHold by mutableStateOf(false)
        private set
    var path by mutableStateOf<CallPath?>(null)
        private set
    var connectedAt by mutableStateOf<Long?>(null)
        private set

    /** Bumped each time media is wired up or released, so the surface rebinds
     *  its local/remote views. */
    var mediaRevision by mutableStateOf(0)
        private set

    /** True when video was wanted but no usable camera is available. Drives a
     *  "camera unavailable" notice and keeps the toggle honest. */
    var cameraRefused by mutableStateOf(false)
        private set

    /** Real pixels for the in-call video surface, bound in composition. */
    val localView: View? get() = media?.localView()
    val remoteView: View? get() = media?.remoteView()

    private var media: CallMedia? = null
    private var mediaStarted = false
    private var audioHeld = false
    private var foregroundHeld = false

    /** Suppresses the ringtone without touching anything else, so every ring
     *  site is policed at once. */
    var quietCalls: () -> Boolean = { false }

    /** The live session to leave when a call is accepted. */
    var live: LiveExclusive? = null
    private var closed = false

    /**
     * Main.immediate keeps every state change on the main thread. SupervisorJob keeps one failed
     * coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val finished = mutableSetOf<String>()
    private val seenSignals = mutableSetOf<Long>()
    private var perCall = mutableListOf<Job>()
    private var outgoing: Channel<Pair<String, String>>? = null
    private var reconnecting: Job? = null
    private var endedJob: Job? = null

    /** Set when the user hangs up before the placed call exists: the call is
     *  ended as soon as the server hands it back. */
    private var endWhenPlaced = false

    /** An invite that arrived while placing; adopted if placing fails. */
    private var incomingWhilePlacing: CallInfo? = null

    /** Kept current via appMoved(); video is only sent while the app is in front. */
    private var appInFront = true

    /**
     * ENDED counts as not busy, so a new call may start while the ended notice is still shown.
     */
    val busy: Boolean get() = phase != CallPhase.IDLE && phase != CallPhase.ENDED
    val canPlace: Boolean get() = !busy && messaging.connected

    init {
        // Call events from the realtime layer bring the held call up to date.
        scope.launch { messaging.events.collect(CallCenterEventCollector(this@CallCenter)) }
    }

    private fun ring() {
        if (!quietCalls()) platform.ringer.start()
    }

    /** Place an audio or video call to the conversation's peer. */
    fun place(conversationId: String, peer: PostAuthor, video: Boolean) {
        // A second call is never placed while one is busy or messaging is down, nor while a cancelled
        // placement's call is still to be ended, as the next placement's call could be taken for it.
        if (!canPlace || closed || endWhenPlaced) return
        // Clears the previous call's ended screen and per-call flags before the new phase is
        // shown.
        reset()
        phase = CallPhase.PLACING
        placingPeer = peer
        placingVideo = video
        hold()
        startForeground()
        scope.launch {
            try {
                apply(api.startCall(conversationId, if (video) "video" else "audio"))
            } catch (error: ApiException) {
                // Cleared so a hang-up during a failed placement does not end some later call.
                endWhenPlaced = false
                if (error.status == 401) return@launch onUnauthorized()
                // If the user already hung up, phase has left PLACING and the ended screen is
                // already showing.
                if (phase != CallPhase.PLACING) return@launch
                val adopted = incomingWhilePlacing
                incomingWhilePlacing = null
                teardown()
                // Out of PLACING, so the invite is taken up instead of kept aside again.
                if (adopted != null) { phase = CallPhase.IDLE; apply(adopted) } else showEnded(error.code)
            }
        }
    }

    /** Takes over a call surfaced outside the app (e.g. from a notification),
     *  optionally asking to answer it. The fetch reuses the handling of every
     *  recovery path. */
    fun adopt(id: String, answer: Boolean) {
        if (closed) return
        platform.clearNotice(id)
        // Already holding this call: only a pending answer needs recording.
        if (call?.id == id) {
            if (answer && phase == CallPhase.INCOMING) answerRequested = true
            return
        }
        // A call this device already finished is never taken over again.
        if (busy || id in finished) return
        scope.launch {
            val info = try {
                api.call(id)
            } catch (error: ApiException) {
                if (error.status == 401) onUnauthorized()
                return@launch
            }
            // Re-check after the await so a call started meanwhile is not preempted.
            if (busy || info.isCaller || !info.here || (info.state != "inviting" && info.state != "ringing")) return@launch
            reset()
            hold()
            call = info
            phase = CallPhase.INCOMING
            beginPerCall(info.id)
            if (answer) answerRequested = true else ring()
            // Acknowledge the ring like every other surfacing of an invite;
            // a failure here is ignored.
            if (info.state == "inviting") runCatching { api.callRinging(info.id) }
        }
    }

    /** Set when a hand-off asked to answer; cleared by answerHandled(). */
    var answerRequested by mutableStateOf(false)
        private set

    fun answerHandled() {
        answerRequested = false
    }

    fun accept() {
        val current = call ?: return
        if (phase != CallPhase.INCOMING) return
        // Leave any live session before the call takes over.
        live?.leave()
        platform.ringer.stop()
        phase = CallPhase.CONNECTING
        startForeground()
        scope.launch {
            try {
                apply(api.acceptCall(current.id))
            } catch (error: ApiException) {
                if (error.status == 401) return@launch onUnauthorized()
                // "The call already resolved" means another surface got there
                // first: bring the truth in instead of showing a failure.
                // Anything else ends as an ordinary accept failure.
                when (error.code) {
                    "call_answered_elsewhere", "call_ended" -> sync()
                    else -> finishLocally(current.id, error.code)
                }
            }
        }
    }

    /** One action whose meaning follows the publicly visible state: decline an
     *  incoming ring, cancel an outgoing one, or hang up an answered call. */
    fun hangUp(failure: String? = null) {
        val current = call ?: run {
            if (phase == CallPhase.PLACING) {
                // No call id exists yet, so the end is deferred until apply() receives the placed
                // call.
                endWhenPlaced = true
                teardown()
                showEnded("cancelled")
            }
            return
        }
        // An explicit failure reason wins over the one derived from the call state.
        val reason = failure ?: localReason(current)
        finishLocally(current.id, reason)
        tellServerEnded(current.id, failure)
    }

    private fun localReason(current: CallInfo): String = when {
        current.state != "inviting" && current.state != "ringing" -> "hangup"
        current.isCaller -> "cancelled"
        else -> "declined"
    }

    /** The UI closes immediately; the end request is retried a few times behind it. */
    private fun tellServerEnded(id: String, failure: String?) {
        scope.launch {
            // At most five attempts, one second apart. After the fifth failure nothing more is
            // sent.
            repeat(SEND_ATTEMPTS) {
                try {
                    api.endCall(id, failure)
                    return@launch
                } catch (error: ApiException) {
                    // A 4xx never heals on retry.
                    if (error.status == 0 || error.status >= 500) delay(SEND_RETRY_MS)
                    else return@launch
                }
            }
        }
    }

    fun toggleMicrophone() {
        microphoneOn = !microphoneOn
        // A held call keeps the microphone muted whatever the toggle says.
        media?.setMicrophoneOn(microphoneOn && !onHold)
    }

    fun toggleSpeaker() {
        speakerOn = !speakerOn
        // Before audio is acquired only the flag changes. beginMedia then sets the route itself.
        if (audioHeld) platform.audio.setSpeaker(speakerOn)
    }

    /** Turn the camera on/off. Refused — and the toggle left as it was — when the
     *  device has no usable camera or permission. The on/off intent is also relayed
     *  to the peer. */
    fun toggleCamera() {
        if (!platform.hasCamera()) {
            cameraRefused = true
            return
        }
        cameraRefused = false
        cameraOn = !cameraOn
        applyCamera()
    }

    /** Camera permission came through for a video call: take it if still off. */
    fun cameraPermissionGranted() {
        cameraRefused = false
        if (!cameraOn) toggleCamera()
    }

    /** The user read the refusal notice — clear it. */
    fun dismissCameraRefused() {
        cameraRefused = false
    }

    /** Front↔back. A no-op while the camera is off. */
    fun switchCamera() {
        if (cameraOn) media?.switchCamera()
    }

    /** Drive the capture and tell the peer in one step. Video is only sent while
     *  the camera is on AND the app is in front. */
    private fun applyCamera() {
        // The peer is told what is actually sent, not the user's intent, so backgrounding reads as
        // camera off.
        val sending = cameraOn && appInFront
        media?.setCameraOn(sending)
        queueSignal("media", buildJsonObject { put("camera", sending) }.toString())
    }

    /** The activity reports app lifecycle. Backgrounding flows the camera off and
     *  tells the peer; foregrounding restores the user's intent. Also rings a still
     *  pending incoming call when the app comes to the front. No-op when nothing
     *  changes. */
    fun appMoved(inFront: Boolean) {
        if (appInFront == inFront) return
        appInFront = inFront
        val current = call
        // Coming to the front with a call still incoming: ring here.
        if (inFront && phase == CallPhase.INCOMING && current != null) {
            platform.clearNotice(current.id)
            ring()
        }
        // Camera state only matters for a video call whose media has started.
        if (!mediaStarted || current?.isVideo != true) return
        // Only an ON camera changes state on a move.
        if (cameraOn) applyCamera()
    }

    private fun hold() {
        messaging.hold(true)
    }

    private fun startForeground() {
        // Starting the foreground service is idempotent, so place, accept and beginMedia can all
        // call it.
        if (foregroundHeld) return
        foregroundHeld = true
        // Stopping the call from the foreground notification hangs up like the in-app button.
        platform.foreground.start { hangUp() }
    }

    private fun reset() {
        answerRequested = false
        endedJob?.cancel()
        endReason = null
        call = null
        placingPeer = null
        microphoneOn = true
        speakerOn = false
        cameraOn = false
        peerCameraOn = true   // optimistic: the peer renders at once unless it says otherwise
        onHold = false
        path = null
        connectedAt = null
        cameraRefused = false
        seenSignals.clear()
    }

    /** State is applied, never inferred: versions are monotonic, and the server's
     *  truth (here/state/reason) drives every surface. */
    internal fun apply(update: CallInfo) {
        // Ids in finished are never revived, whatever the server later says about them.
        if (closed || update.id in finished) return
        val current = call
        when {
            current != null -> {
                // Updates for another call, or not newer than the held version, are dropped, so a
                // late response can never roll the state back.
                if (current.id != update.id || update.version <= current.version) return
                call = update
            }
            // The placed call was cancelled before the server returned it: end it now.
            endWhenPlaced && update.isCaller && update.here -> {
                endWhenPlaced = false
                finished += update.id
                tellServerEnded(update.id, null)
                return
            }
            // The call this device is placing has arrived.
            phase == CallPhase.PLACING && update.isCaller && update.here -> {
                call = update
                beginPerCall(update.id)
            }
            // An invite from the peer while placing is kept aside rather than shown, and is
            // adopted only if placing fails.
            phase == CallPhase.PLACING && !update.isCaller && update.state == "inviting" -> {
                incomingWhilePlacing = update
                return
            }
            // Otherwise only a fresh invite to this device, while idle, becomes an incoming call.
            busy || update.isCaller || !update.here || update.state != "inviting" -> return
            else -> {
                reset()
                hold()
                call = update
                phase = CallPhase.INCOMING
                // In front, or with no push to ring for us: ring here. Otherwise the push does.
                if (appInFront || !platform.pushRings) ring()
                beginPerCall(update.id)
                // Acknowledge the invite so the caller sees it ringing.
                scope.launch {
                    try {
                        api.callRinging(update.id)
                    } catch (error: ApiException) {
                        // A dead invite surfaces via the sync it triggers; 401 signs out.
                        if (error.status == 401) onUnauthorized() else sync()
                    }
                }
            }
        }
        when {
            // Runs for every accepted update, including the one just adopted above. Ended or
            // moved-elsewhere states close the call here.
            update.state == "ended" -> finishLocally(update.id, update.endReason ?: "hangup")
            !update.here -> finishLocally(update.id, "answered_elsewhere")
            update.state == "inviting" && update.isCaller -> phase = CallPhase.INVITING
            update.state == "ringing" && update.isCaller -> phase = CallPhase.RINGING
            update.state == "accepted" || update.state == "connected" -> beginMedia(update)
        }
    }

    /** Per-call signal pipe with a single consumer, so signals go out in order,
     *  plus a periodic state sync. */
    private fun beginPerCall(id: String) {
        // With an unlimited buffer, trySend never fails while the channel is open.
        val signals = Channel<Pair<String, String>>(Channel.UNLIMITED)
        outgoing = signals
        perCall += scope.launch { sendLoop(id, signals) }
        perCall += scope.launch {
            while (isActive) {
                // Every 15 seconds the state is synced, covering any missed realtime event.
                delay(HEARTBEAT_MS)
                sync()
            }
        }
    }

    private suspend fun sendLoop(id: String, signals: Channel<Pair<String, String>>) {
        for ((kind, payload) in signals) {
            for (attempt in 1..SEND_ATTEMPTS) {
                try {
                    api.sendCallSignal(id, kind, payload)
                    break
                } catch (error: ApiException) {
                    // 401 signs out; conflicts mean the call moved on via another
                    // path, so retries are futile.
                    if (error.status == 401) return onUnauthorized()
                    // Retries only on no response (status 0), 429 or 5xx. Any other status means
                    // the call moved on, so the state is synced and the signal is dropped.
                    if (error.status != 0 && error.status != 429 && error.status < 500) {
                        sync()
                        break
                    }
                    // The backoff grows linearly: 1 s, 2 s, 3 s, 4 s, then the signal is abandoned
                    // after the fifth failure.
                    delay(SEND_RETRY_MS * attempt)
                }
            }
        }
    }

    private fun queueSignal(kind: String, payload: String) {
        outgoing?.trySend(kind to payload)
    }

    private fun beginMedia(current: CallInfo) {
        // Repeated accepted or connected updates must not start a second engine.
        if (mediaStarted) return
        mediaStarted = true
        if (phase != CallPhase.ACTIVE && phase != CallPhase.RECONNECTING) {
            phase = CallPhase.CONNECTING
        }
        startForeground()
        scope.launch {
            val servers = try {
                api.callIce(current.id).servers
            } catch (error: ApiException) {
                if (error.status == 401) return@launch onUnauthorized()
                if (call?.id == current.id) hangUp("connect_failed")
                return@launch
            }
            // Re-checked after the ICE fetch, because the call may have ended or been replaced
            // while waiting.
            if (call?.id != current.id || phase == CallPhase.ENDED) return@launch
            try {
                val engine = platform.newMedia()
                media = engine
                // Audio is acquired before the speaker is routed. audioHeld makes sure teardown
                // releases it exactly once.
                platform.audio.acquire(current.isVideo) { focusChanged(it) }
                audioHeld = true
                // Video calls start on the speaker and audio calls on the earpiece. This overrides
                // any toggle made before media began.
                speakerOn = current.isVideo
                platform.audio.setSpeaker(speakerOn)
                engine.start(CallMediaConfig(current.isVideo, servers, platform.relayOnly), listener(current.id))
                // Video needs both a video call and a usable camera; without a camera
                // the call downgrades to audio and says so.
                val wantsCamera = current.isVideo && platform.hasCamera()
                cameraOn = wantsCamera
                cameraRefused = current.isVideo && !wantsCamera
                engine.setCameraOn(wantsCamera && appInFront)
                // Relay a video call's real starting state so the peer doesn't keep
                // its optimistic default when our camera starts off.
                if (current.isVideo && (!wantsCamera || !appInFront)) {
                    queueSignal("media", buildJsonObject { put("camera", false) }.toString())
                }
                // Only the caller creates the first offer, so both sides never offer at once.
                if (current.isCaller) engine.createOffer(iceRestart = false)
                // Tells the surface that new local and remote views exist.
                mediaRevision++
                readSignals(current.id)
            } catch (failure: RuntimeException) {
                if (call?.id == current.id) hangUp("media_error")
            }
        }
    }

    private fun listener(id: String) = object : CallMediaListener {
        private fun onMain(block: () -> Unit) {
            scope.launch(Dispatchers.Main) {
                // Only the call this listener belongs to may act, and never after close.
                if (closed) return@launch
                // Callbacks from an engine of an earlier call are ignored once another call is
                // held.
                if (call?.id == id) block()
            }
        }

        override fun onLocalDescription(kind: String, sdp: String) = onMain { queueSignal(kind, sdp) }
        override fun onLocalCandidate(payload: String) = onMain { queueSignal("ice", payload) }
        override fun onConnection(state: MediaConnection) = onMain { connection(id, state) }
        override fun onPath(path: CallPath) = onMain { this@CallCenter.path = path }
        override fun onError() = onMain { hangUp("media_error") }
    }

    private fun connection(id: String, state: MediaConnection) {
        when (state) {
            MediaConnection.CONNECTED -> {
                reconnecting?.cancel()
                reconnecting = null
                // Set only on the first connect, so the call duration survives reconnects.
                if (connectedAt == null) connectedAt = SystemClock.elapsedRealtime()
                phase = CallPhase.ACTIVE
                // The server is authoritative for the connected state.
                scope.launch {
                    try {
                        apply(api.callConnected(id))
                    } catch (error: ApiException) {
                        if (error.status == 401) onUnauthorized()
                    }
                }
            }
            MediaConnection.DISCONNECTED, MediaConnection.FAILED -> {
                // Before the first connect the phase stays CONNECTING. Only a call that was up
                // shows RECONNECTING.
                if (connectedAt != null) phase = CallPhase.RECONNECTING
                // A single retry job runs per outage, and repeated failure states do not restart
                // its timer.
                if (reconnecting == null) reconnecting = scope.launch { retryConnection(id) }
            }
        }
    }

    private suspend fun retryConnection(id: String) {
        var elapsed = 0L
        for (at in RESTART_AT_MS) {
            // RESTART_AT_MS holds offsets from the first failure, not gaps between attempts.
            // Offsets of 2000 and 6000, for example, wait 2000 ms and then 4000 ms.
            delay(at - elapsed)
            elapsed = at
            // Only the caller makes offers. The callee asks for a restart over signalling, and the
            // caller answers it in handleSignal.
            if (call?.isCaller == true) media?.createOffer(iceRestart = true) else queueSignal("media", buildJsonObject { put("restart", true) }.toString())
        }
        // Waits out the rest of a 30-second budget counted from the first failure, so the last
        // offset must not exceed 30000. A CONNECTED state cancels this job before it hangs up.
        delay(GIVE_UP_AFTER_MS - elapsed)
        if (call?.id == id) hangUp("connection_lost")
    }

    private fun focusChanged(granted: Boolean) {
        onHold = !granted
        // While audio focus is lost, the microphone is muted without changing the user's
        // microphoneOn choice.
        media?.setMicrophoneOn(microphoneOn && granted)
    }

    /** Each signal is handled once: a signal with no media to apply to is forgotten
     *  again, so a later fetch can still apply it. */
    internal fun handleSignal(signal: CallSignal) {
        // Each signal sequence number is handled once. A description or candidate that arrives
        // before media exists is removed from the set again, so the next full fetch from sequence
        // 0 can apply it.
        if (!seenSignals.add(signal.seq)) return
        when (signal.kind) {
            "answer", "offer" -> {
                val engine = media
                if (engine != null) engine.applyRemoteDescription(signal.kind, signal.payload)
                else seenSignals.remove(signal.seq)
            }
            "ice" -> {
                val engine = media
                if (engine != null) engine.addRemoteCandidate(signal.payload)
                else seenSignals.remove(signal.seq)
            }
            "media" -> {
                // Tolerant of malformed payloads — an unparseable media signal is ignored.
                val payload = runCatching { Json.parseToJsonElement(signal.payload).jsonObject }.getOrNull()
                (payload?.get("camera") as? JsonPrimitive)?.booleanOrNull?.let { peerCameraOn = it }
                // The far side asks for a fresh negotiation.
                if (payload?.get("restart")?.jsonPrimitive?.booleanOrNull == true) {
                    if (call?.isCaller == true) media?.createOffer(iceRestart = true)
                }
            }
        }
    }

    private suspend fun readSignals(id: String) {
        try {
            // Signals are fetched from 0 each time. seenSignals filters out the ones already
            // applied.
            api.callSignals(id, 0).items.forEach { if (call?.id == id) handleSignal(it) }
        } catch (error: ApiException) {
            if (error.status == 401) onUnauthorized()
        }
    }

    internal fun sync() {
        val id = call?.id ?: return
        scope.launch {
            try {
                apply(api.call(id))
                // Signals are only read once media exists to apply them to.
                if (call?.id != id || !mediaStarted) return@launch
                readSignals(id)
            } catch (error: ApiException) {
                if (error.status == 401) onUnauthorized()
                // The call no longer exists for this account.
                else if (error.status == 404 && call?.id == id) finishLocally(id, "hangup")
            }
        }
    }

    private fun finishLocally(id: String, reason: String) {
        // The notice is cleared even for a call no longer held, so stale notifications go away.
        platform.clearNotice(id)
        if (call?.id != id) return
        // Recorded before teardown so late updates for this id are ignored.
        finished += id
        teardown()
        showEnded(reason)
    }

    private fun showEnded(reason: String) {
        // The peer is kept for the ended screen after the call itself is cleared.
        call?.let {
            placingPeer = it.peer
            placingVideo = false
        }
        call = null
        endReason = reason
        phase = CallPhase.ENDED
        endedJob?.cancel()
        endedJob = scope.launch {
            delay(ENDED_SHOWN_MS)
            // A new call started within the 2.5 seconds keeps its own phase.
            if (phase == CallPhase.ENDED) {
                phase = CallPhase.IDLE
                endReason = null
                placingPeer = null
            }
        }
    }

    /** Releases everything a call held; safe to call repeatedly. */
    private fun teardown() {
        perCall.forEach { it.cancel() }
        perCall = mutableListOf()
        // Closing the channel ends sendLoop's iteration. Later queueSignal calls find no channel
        // and drop the signal.
        outgoing?.close()
        outgoing = null
        reconnecting?.cancel()
        reconnecting = null
        incomingWhilePlacing = null
        platform.ringer.stop()
        media?.release()
        media = null
        mediaStarted = false
        mediaRevision++
        cameraOn = false
        if (audioHeld) {
            audioHeld = false
            platform.audio.release()
        }
        if (foregroundHeld) {
            foregroundHeld = false
            platform.foreground.stop()
        }
        // Messaging is released on every teardown, including a failed placement.
        messaging.hold(false)
    }

    fun close() {
        if (closed) return
        teardown()
        // closed is set after teardown, and the scope is cancelled last, so teardown runs with
        // everything still live.
        closed = true
        call = null
        phase = CallPhase.IDLE
        scope.cancel()
    }
}
