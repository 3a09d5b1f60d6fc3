/*
 * Records microphone speech to a file as mono AAC in an MPEG-4 container. start first takes
 * transient exclusive audio focus, then configures and starts a MediaRecorder. If focus is refused
 * or the recorder fails, start releases what it took and returns false. stop ends the recording
 * and always frees both the recorder and the focus. Focus loss and recorder errors are reported
 * through onInterrupted, and the duration and size caps through onLimit.
 */
package com.elnelor.social.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Build

import java.io.File

class AndroidVoiceCapture(private val context: Context) : VoiceCapture {
    private val audio = context.getSystemService(AudioManager::class.java)
    private var recorder: MediaRecorder? = null
    private var focus: AudioFocusRequest? = null
    private var startedAt = 0L

    override fun start(file: File, onLimit: () -> Unit, onInterrupted: () -> Unit): Boolean {
        val listener = AudioManager.OnAudioFocusChangeListener { change ->
            if (change < 0) onInterrupted()
        }
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setOnAudioFocusChangeListener(listener)
            .build()
        // Stored before the request so that releaseFocus can abandon it if the request is denied.
        focus = request
        if (audio.requestAudioFocus(request) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            releaseFocus()
            return false
        }
        // The Context constructor exists from Android 12, and the no-argument one is used below
        // it.
        val next = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            MediaRecorder()
        }
        return try {
            // MediaRecorder requires this order: the source before the output format, and the
            // format before the encoder settings.
            next.setAudioSource(MediaRecorder.AudioSource.MIC)
            next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            next.setAudioChannels(1)
            next.setAudioSamplingRate(44_100)
            next.setAudioEncodingBitRate(64_000)
            // The cap is 120 000 ms, which is two minutes.
            next.setMaxDuration(120_000)
            next.setMaxFileSize(3_129_344L)
            next.setOutputFile(file.absolutePath)
            next.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED ||
                    what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED
                ) onLimit()
            }
            next.setOnErrorListener { _, _, _ -> onInterrupted() }
            next.prepare()
            next.start()
            // Assigned only once start succeeds, so a failed start leaves stop returning false.
            recorder = next
            startedAt = System.currentTimeMillis()
            true
        } catch (_: Exception) {
            next.release()
            releaseFocus()
            false
        }
    }

    override fun stop(): Boolean {
        val active = recorder ?: return false
        // Cleared before stopping, so a second call returns false instead of stopping again.
        recorder = null
        return try {
            active.stop()
            true
        } catch (_: RuntimeException) {
            false
        } finally {
            active.release()
            releaseFocus()
        }
    }

    private fun releaseFocus() {
        focus?.let(audio::abandonAudioFocusRequest)
        focus = null
    }
}
