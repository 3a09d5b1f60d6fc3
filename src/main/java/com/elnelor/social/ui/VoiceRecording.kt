package com.elnelor.social.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.io.File

/**
 * The record lifecycle as a plain class. Its state is read through Compose's
 * State so the surface recomposes from it.
 */
internal class VoiceRecording(
  private val capture: VoiceCapture,
  private val scratch: Scratch,
  private val scope: CoroutineScope,
  private val now: () -> Long = System::currentTimeMillis,
) {
  var state by mutableStateOf<RecordState>(RecordState.Idle)
    private set

  /** Ms since capture started, as of the last tick, for the live timer's labels. */
  var elapsedMs by mutableLongStateOf(0L)
    private set

  /** Message key for the last refusal, failure or self-ended recording. */
  var notice by mutableStateOf<String?>(null)
    private set

  private var file: File? = null
  private var startedAt = 0L
  private var ticker: Job? = null

  /**
   * Begin capture. Refused (returning false, with the reason in notice) if
   * a blocking reason is given or the mic fails.
   */
  fun start(locked: Boolean, blocked: String? = null): Boolean {
    if (state != RecordState.Idle) return false
    // Setting notice first also clears any earlier notice on an allowed start.
    notice = blocked
    if (blocked != null) return false
    val out = scratch.newOutgoing("m4a")
    // Either callback ending the take for us freezes it into preview rather
    // than finishing it.
    if (!capture.start(
        out,
        onLimit = { scope.launch { stopToPreview("voice_limit") } },
        onInterrupted = { scope.launch { stopToPreview("voice_interrupted") } },
      )
    ) {
      // The scratch file is removed so a refused start leaves nothing behind.
      out.delete()
      notice = "voice_mic_failed"
      return false
    }
    file = out
    startedAt = now()
    elapsedMs = 0L
    state = RecordState.Recording(locked)
    ticker = scope.launch {
      while (isActive) {
        elapsedMs = now() - startedAt
        // The timer refreshes every 100 ms, so the label can lag the true elapsed time by up to
        // that much.
        delay(100)
      }
    }
    return true
  }

  fun lock() {
    val current = state
    if (current is RecordState.Recording && !current.locked) {
      state = RecordState.Recording(locked = true)
    }
  }

  /** Abort without sending, deleting any recorded or previewed file. */
  fun cancel() {
    // Only a live capture is stopped; in Preview the recorder has already been stopped.
    if (state is RecordState.Recording) capture.stop()
    ticker?.cancel()
    file?.delete()
    (state as? RecordState.Preview)?.file?.delete()
    file = null
    state = RecordState.Idle
  }

  /** Stop a recording and hand it to the caller, returning to idle. */
  fun finish(): RecordedVoice? {
    if (state !is RecordState.Recording) return null
    val out = stopCapture()
    state = RecordState.Idle
    return out
  }

  /** Stop in place, freezing the recording into preview. */
  fun stopToPreview(reason: String? = null) {
    // Callbacks can arrive after finish or cancel has already left Recording, so they do nothing
    // then.
    if (state is RecordState.Recording) {
      val out = stopCapture()
      state = out?.let { RecordState.Preview(it.file, it.durationMs) } ?: RecordState.Idle
      // The reason is only kept when a take survived; otherwise notice keeps stopCapture's
      // "voice_too_short".
      if (out != null && reason != null) notice = reason
    }
  }

  /** Hand the previewed take to the caller and reset to idle. */
  fun takePreview(): RecordedVoice? {
    val recorded = state as? RecordState.Preview ?: return null
    // Ownership of the file passes to the caller, so later cancel calls will not delete it.
    state = RecordState.Idle
    return RecordedVoice(recorded.file, recorded.durationMs)
  }

  fun clearNotice() {
    notice = null
  }

  private fun stopCapture(): RecordedVoice? {
    ticker?.cancel()
    // Duration is measured here rather than taken from the capture, and capped at 120000 ms. A
    // take stopped after 130 s reports 120000.
    val durationMs = (now() - startedAt).toInt().coerceAtMost(120000)
    val ok = capture.stop()
    val out = file
    file = null
    // Any failed, missing, empty or sub-second take is discarded, and notice is set to
    // "voice_too_short" even when the real cause was a failed stop.
    if (out == null || !ok || !out.exists() || out.length() == 0L || durationMs < 1000) {
      out?.delete()
      notice = "voice_too_short"
      return null
    }
    return RecordedVoice(out, durationMs)
  }
}
