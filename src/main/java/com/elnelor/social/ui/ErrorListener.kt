package com.elnelor.social.ui

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

/**
 * Listens for playback failure, and only for that.
 */
internal class ErrorListener(
    private val onFailed: () -> Unit,
    private val stop: () -> Unit,
) : Player.Listener {

    /**
     * Failure is reported before stopping, so the handler sees the state as it was when playback
     * failed.
     */
    override fun onPlayerError(error: PlaybackException) {
        onFailed()
        stop()
    }
}
