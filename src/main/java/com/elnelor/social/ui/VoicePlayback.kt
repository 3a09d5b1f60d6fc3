package com.elnelor.social.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.elnelor.social.data.ApiClient
import com.elnelor.social.data.ApiException

import java.io.File
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The shared "tap play, get audio, play it" pipeline for voice notes.
 *
 * Two kinds of voice exist in a thread and they are loaded differently but played
 * identically. A note already saved on the server is fetched through [ApiClient.audio] and
 * cached in the scratch playback directory so it isn't re-fetched. A note still being
 * recorded exists only as a local file and is played straight from it.
 *
 * The caller supplies only **how to get a file**; state, the play/pause toggle, speed and
 * the position ticker all live here. A load that fails records the note in [failed] rather
 * than silently doing nothing.
 */
class VoicePlayback(
    private val api: ApiClient,
    private val kit: ChatMediaKit,
    private val scope: CoroutineScope,
) {
    /** Which bubble is playing (or loading). Keyed opaquely: the server id for an incoming
     *  note, the file path for one you just recorded. */
    var current by mutableStateOf<String?>(null)
        private set

    var playing by mutableStateOf(false)
        private set
    var loading by mutableStateOf(false)
        private set

    /** Position/length within the current note, for the scrubber. Both are in milliseconds. */
    var positionMs by mutableIntStateOf(0)
        private set
    var durationMs by mutableIntStateOf(0)
        private set

    /** Playback rate, cycled through 1x, 1.5x and 2x. */
    var speed by mutableFloatStateOf(1f)
        private set

    /** Messages whose audio couldn't be loaded. */
    var failed by mutableStateOf<Set<String>>(emptySet())
        private set

    private var out: AudioOut? = null
    private var ticker: Job? = null
    private var opening: Job? = null

    /** Toggle playback of a note that lives on the server. */
    fun toggleRemote(id: String) = toggle(id) {
        // The cache file is keyed by the server id, so a second play of the same note skips the
        // network entirely.
        val cache = File(kit.scratch.playback, "$id.m4a")
        if (cache.exists()) return@toggle cache
        val bytes = api.audio(id)
        withContext(Dispatchers.IO) { cache.writeBytes(bytes) }
        cache
    }

    /** Toggle playback of a note that exists only as a file on this device (a fresh
     *  recording). */
    fun toggleLocal(file: File) = toggle(file.absolutePath) { file }

    private fun toggle(key: String, source: suspend () -> File) {
        if (current == key) {
            when {
                playing -> pause()
                // While loading there is no player yet, so a tap on the same bubble is ignored
                // rather than starting playback early.
                !loading -> resume()   // paused mid-note: carry on from where it was
            }
            return
        }
        // stop() runs before current is reassigned, so any in-flight open is cancelled and the
        // previous player released first.
        stop()
        current = key
        loading = true
        positionMs = 0
        opening = scope.launch {
            // A failed download or cache write is recorded in failed.
            val file = try { source() } catch (_: ApiException) { fail(key); return@launch } catch (_: IOException) { fail(key); return@launch }
            val player = kit.audio()
            out = player
            player.open(
                file,
                onReady = { ms -> scope.launch { if (current == key) { durationMs = ms; loading = false; resume() } } },
                onDone = {
                    scope.launch {
                        // At the end the note rewinds to zero but stays current, so the next tap
                        // on it goes through resume() and replays from the start.
                        if (current == key) { playing = false; ticker?.cancel(); positionMs = 0; out?.seek(0) }
                    }
                },
                onError = { scope.launch { if (current == key) fail(key) } },
            )
        }
    }

    private fun resume() {
        val o = out ?: return
        o.play(speed)
        playing = true
        ticker?.cancel()
        ticker = scope.launch {
            // Position is polled every 100 ms; the loop lives only until the ticker is cancelled
            // by pause, stop or the end callback.
            while (isActive) { positionMs = o.position(); delay(100) }
        }
    }

    fun pause() {
        out?.pause()
        playing = false
        ticker?.cancel()
    }

    fun seek(ms: Int) {
        // coerceAtLeast(0) keeps the range valid before any duration arrives; with durationMs at
        // 0, every seek lands on 0.
        val clamped = ms.coerceIn(0, durationMs.coerceAtLeast(0))
        out?.seek(clamped)
        positionMs = clamped
    }

    fun cycleSpeed() {
        // Any speed outside the cycle falls back to 1x.
        speed = when (speed) { 1f -> 1.5f; 1.5f -> 2f; else -> 1f }
        if (playing) out?.play(speed)   // re-apply rate to the running stream
    }

    fun stop() {
        opening?.cancel()
        ticker?.cancel()
        out?.release()
        out = null
        current = null
        playing = false
        loading = false
        positionMs = 0
        durationMs = 0
    }

    private fun fail(key: String) {
        // A failed key stays in the set even if the same note later plays fine.
        failed = failed + key
        stop()
    }
}
