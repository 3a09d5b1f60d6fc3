package com.elnelor.social.live

import android.view.View
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.ApiException
import com.elnelor.social.data.StreamInfo
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Owns one watch connection: fetches credentials, connects, survives flaps, syncs, and cleans up.
 * Single-active through [exclusive]; a call evicts the watch.
 */
class WatchViewModel(
    private val api: ApiClient,
    private val platform: LivePlatform,
    private val exclusive: LiveExclusive,
    val streamId: String,
    private val callBusy: () -> Boolean,
    private val onUnauthorized: () -> Unit,
) : ViewModel() {

    var phase by mutableStateOf(WatchPhase.CONNECTING); private set
    var stream by mutableStateOf<StreamInfo?>(null); private set
    var liveSince by mutableStateOf<Long?>(null); private set
    var soundOn by mutableStateOf(true); private set             // watching starts with sound
    var peerCameraOn by mutableStateOf(true); private set
    var hasVideo by mutableStateOf(false); private set
    var errorCode by mutableStateOf<String?>(null); private set
    var engineRevision by mutableStateOf(0); private set
    private var appInFront = true
    val remoteView: View? get() = engine?.remoteView()

    private var engine: LiveEngine? = null
    private var loops: Job? = null
    private var attempts = 0
    /** True once a terminal state is reached. */
    val terminal get() = phase == WatchPhase.ENDED || phase == WatchPhase.KICKED ||
        phase == WatchPhase.GONE || phase == WatchPhase.LEFT_FOR_CALL

    val chat = LiveChat(api, { streamId }, onUnauthorized, { s, _ -> applyServer(s) }, ::closed, viewModelScope)
    val gifts = GiftSender(api, { streamId }, onUnauthorized, { chat.nudge() }, ::closed, viewModelScope)

    fun connect() {
        if (terminal) return
        if (!appInFront) return
        // A running call owns the live slot; watching fails fast instead of evicting it.
        if (callBusy()) {
            phase = WatchPhase.FAILED; errorCode = "call_active"; return
        }
        phase = WatchPhase.CONNECTING; errorCode = null
        viewModelScope.launch {
            try {
                val access = api.watchStream(streamId)
                // Paused or stopped while the request was out: that phase stands and nothing is bound.
                if (phase != WatchPhase.CONNECTING) return@launch
                stream = access.stream
                // Claim the single live slot first, then bind a fresh engine.
                exclusive.hold(LiveKind.WATCH) { leaveForCall() }
                val eng = platform.newViewer().also { engine = it; engineRevision++ }
                eng.watch(access.url, access.token, listener)
                if (phase != WatchPhase.CONNECTING) return@launch
                // A fresh engine starts unmuted, so a muted preference must be reapplied after
                // every reconnect.
                if (!soundOn) eng.setOutputMuted(true)
                attempts = 0
                // A watch joined on an already-reconnecting stream is "broadcaster away".
                phase = if (access.stream.state == "reconnecting") WatchPhase.BROADCASTER_AWAY
                    else WatchPhase.WATCHING
                startLoops()
            } catch (e: ApiException) {
                release(); closed(e)
            } catch (e: Exception) {
                release(); retryOrFail()
            }
        }
    }

    private val listener = object : LiveEngineListener {
        override fun onReconnecting() { if (phase == WatchPhase.WATCHING) phase = WatchPhase.RECONNECTING }
        override fun onConnected() { if (phase == WatchPhase.RECONNECTING) phase = WatchPhase.WATCHING }
        override fun onDisconnected(reason: LiveDisconnect) {
            // A disconnect after a terminal state or during pause comes from our own release, so
            // it must not trigger a reconnect.
            if (terminal || phase == WatchPhase.PAUSED) return
            loops?.cancel()
            release()
            when (reason) {
                // The publisher closed the room. Confirm the state with the server, and rejoin
                // when the stream is still reconnecting instead of showing it as ended.
                LiveDisconnect.ROOM_CLOSED -> viewModelScope.launch { confirmEnded() }
                // Same identity watching another device: a hard stop, never a retry loop.
                LiveDisconnect.ELSEWHERE -> { exclusive.release(); errorCode = "watching_elsewhere"; phase = WatchPhase.FAILED }
                else -> { phase = WatchPhase.RECONNECTING; connect() }
            }
        }
        override fun onNudge() { chat.nudge() }
        override fun onPeerCamera(on: Boolean) { peerCameraOn = on }
        override fun onPeerVideo(present: Boolean) { hasVideo = present }
        override fun onFocus(granted: Boolean) {
            // Audio focus was lost (or returned) mid-watch.
            engine?.setOutputMuted(!granted || !soundOn)
        }
    }

    // After the listener: a watch call that completes without suspending binds it at once.
    init { connect() }

    /** Fetch truth after a ROOM_CLOSED: ended stays ended; reconnecting rejoins the stream. */
    internal suspend fun confirmEnded() {
        try {
            // Long.MAX_VALUE is passed as the second argument so this sync is a one-shot state
            // read rather than an incremental fetch.
            val sync = api.streamSync(streamId, Long.MAX_VALUE)
            applyServer(sync.stream)
            // Rejoin only when applyServer left a non-terminal phase, so a finished stream stays
            // ENDED and never loops back into connect.
            if (!terminal) connect()
        } catch (e: ApiException) { closed(e) }
    }

    internal fun closed(e: ApiException) {
        when {
            e.status == 401 -> onUnauthorized()
            e.code == "stream_kicked" -> stop(WatchPhase.KICKED)
            e.code == "stream_ended" -> stop(WatchPhase.ENDED)
            e.status == 404 -> stop(WatchPhase.GONE)
            // Capacity full is not terminal: the slot is kept and connect() may be called again
            // later.
            e.code == "live_capacity_full" -> { release(); phase = WatchPhase.FULL }
            else -> { release(); exclusive.release(); errorCode = e.code; phase = WatchPhase.FAILED }
        }
    }

    private fun stop(end: WatchPhase) {
        // Order matters: loops stop before the engine is released, so no nudge or refresh runs
        // against a dead engine; the slot is freed last.
        loops?.cancel(); gifts.clear(); release(); exclusive.release(); phase = end
    }

    private fun retryOrFail() {
        attempts++
        if (attempts >= RECONNECT_ATTEMPTS) { exclusive.release(); phase = WatchPhase.FAILED; errorCode = "connect_failed"; return }
        // Backoff doubles per failed attempt: the first retry waits 2s (1000 shl 1), the second
        // 4s; the third failure stops at FAILED without scheduling another connect.
        viewModelScope.launch { delay(1000L shl attempts); connect() }
    }

    /** Heartbeat nudge every 5s + 60s status refresh. */
    private fun startLoops() {
        // Cancel any previous loops so reconnects never stack duplicate heartbeats.
        loops?.cancel()
        loops = viewModelScope.launch {
            launch {
                while (isActive) {
                    chat.nudge()
                    delay(SYNC_EVERY_MS)
                }
            }
            launch {
                while (isActive) {
                    // Delay first: connect() just fetched fresh state, so the first refresh waits
                    // a full minute.
                    delay(RENEW_EVERY_MS)
                    try {
                        val access = api.watchStream(streamId)
                        applyServer(access.stream)
                    } catch (e: ApiException) {
                        // Status 0 marks a transport failure: the refresh keeps watching and tries
                        // again next cycle instead of closing the watch.
                        if (e.status != 0) closed(e)    // transport failures: keep watching, retry later
                    }
                }
            }
        }
    }

    fun toggleSound() { soundOn = !soundOn; engine?.setOutputMuted(!soundOn) }

    internal fun applyServer(server: StreamInfo) {
        stream = server
        // Rebase the elapsed clock when the server reports how long the stream has been live.
        liveSeconds(server)?.let { seconds ->
            liveSince = System.currentTimeMillis() - seconds * 1000
        }
        if (server.finished) { stop(WatchPhase.ENDED); return }
        // PAUSED and CONNECTING own their phase; a server refresh may update stream and clock but
        // must not flip them to WATCHING or BROADCASTER_AWAY.
        if (phase == WatchPhase.PAUSED || phase == WatchPhase.CONNECTING) return
        if (server.state == "reconnecting") phase = WatchPhase.BROADCASTER_AWAY
        else if (server.state == "live" && phase == WatchPhase.BROADCASTER_AWAY) phase = WatchPhase.WATCHING
    }

    /** A call took the live slot: drop the watch. */
    private fun leaveForCall() {
        // The exclusive slot is not released here because the call now holds it.
        loops?.cancel(); gifts.clear(); release(); phase = WatchPhase.LEFT_FOR_CALL
    }

    /** Pauses when the app leaves the front; rejoins when it comes back. */
    fun appMoved(inFront: Boolean) {
        // Repeated signals for the same foreground state are ignored so a pause or rejoin runs
        // once.
        if (appInFront == inFront) return
        appInFront = inFront
        if (terminal) return
        if (!inFront) {
            // Pausing gives up the live slot so a call can take it while the app is in the
            // background.
            loops?.cancel(); release(); exclusive.release(); phase = WatchPhase.PAUSED
        } else if (phase == WatchPhase.PAUSED) {
            connect()
        }
    }

    /**
     * engineRevision changes on every release so observers drop the stale remoteView.
     */
    private fun release() { engine?.release(); engine = null; hasVideo = false; engineRevision++ }

    /**
     * The slot is freed on teardown even when no terminal state was reached.
     */
    override fun onCleared() {
        release(); exclusive.release()
    }
}
