/*
 * Plays one audio file at a time through a single MediaPlayer. open discards any earlier player,
 * prepares the new one asynchronously and reports its duration through onReady. play, pause, seek
 * and position then act on that player, and release frees it. Before open or after release, the
 * controls do nothing and position returns 0.
 */
package com.elnelor.social.ui

import android.media.AudioAttributes
import android.media.MediaPlayer

import java.io.File

class AndroidAudioOut : AudioOut {
    private var player: MediaPlayer? = null

    override fun open(file: File, onReady: (Int) -> Unit, onDone: () -> Unit, onError: () -> Unit) {
        // Free the previous player first so that only one MediaPlayer is ever held.
        release()
        val mp = MediaPlayer()
        player = mp
        try {
            mp.setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
            )
            mp.setDataSource(file.absolutePath)
            // MediaPlayer reports a duration of -1 when none is known, so callers get 0 instead.
            mp.setOnPreparedListener { onReady(it.duration.coerceAtLeast(0)) }
            mp.setOnCompletionListener { onDone() }
            // Returning true marks the error as handled, so the completion listener does not also
            // fire.
            mp.setOnErrorListener { _, _, _ -> onError(); true }
            mp.prepareAsync()
        } catch (_: Exception) {
            onError()
        }
    }

    override fun play(speed: Float) {
        val mp = player ?: return
        // A failure from a call in the wrong player state is swallowed here.
        runCatching {
            mp.playbackParams = mp.playbackParams.setSpeed(speed)
            mp.start()
        }
    }

    override fun pause() {
        runCatching { player?.pause() }
    }

    override fun seek(ms: Int) {
        runCatching { player?.seekTo(ms) }
    }

    override fun position(): Int = runCatching { player?.currentPosition ?: 0 }.getOrDefault(0)

    override fun release() {
        player?.release()
        player = null
    }
}
