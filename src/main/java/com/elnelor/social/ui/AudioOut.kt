package com.elnelor.social.ui

import java.io.File

// Playback of a local audio file.
interface AudioOut {
    // Opens `file` for playback; the callbacks report readiness, completion
    // and errors.
    fun open(file: File, onReady: (Int) -> Unit, onDone: () -> Unit, onError: () -> Unit)

    /**
     * Playback rate multiplier, where 1.0 means normal speed.
     */
    fun play(speed: Float)
    fun pause()
    /**
     * Positions are in milliseconds, matching position().
     */
    fun seek(ms: Int)

    fun position(): Int
    /**
     * Frees the player; open must be called again before further playback.
     */
    fun release()
}
